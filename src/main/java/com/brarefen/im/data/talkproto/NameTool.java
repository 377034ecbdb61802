/*
 * Resolves a display name and surname pair for a chat identifier. Conference identifiers get a
 * fixed placeholder, and the signed-in user's own identifier uses the profile name. Any other
 * identifier tries the phone book, then the stored contact name, then the vCard store, and takes
 * the first source whose first name is not empty; otherwise it falls back to the formatted phone
 * number or null.
 */
package com.brarefen.im.data.talkproto;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.PhoneBookManager;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

public class NameTool {


     /**
      * Safe to index: with null_if_not_present false every branch below assigns a pair, so the
      * array is never null here.
      */
     @Deprecated
     public static final String getFirstNameForChatAbility(String chat_ability_id) {
          return getFullNameForChatAbility(chat_ability_id)[0];
     }

     public static final String[] getFullNameForChatAbility(String chat_ability_id) {
          return getFullNameForChatAbility(chat_ability_id, false);
     } // имя  и фамилия (name and surname)

     /**
      * A null identifier throws NullPointerException at the first contains check. With
      * null_if_not_present true, a missing name yields null instead of the formatted phone.
      */
     public static final String[] getFullNameForChatAbility(String chat_ability_id, boolean null_if_not_present) {
          String[] name_surname = null;

          if (chat_ability_id.contains("@conference.im-service.example")) {
               name_surname = new String[]{"MUC can't have a name", ""};

          } else {
               // entered_id keeps the bare form for phone-book and vCard lookups, while
               // chat_ability_id gains the default domain for JID comparisons; for example "12345"
               // is compared as "12345@im-service.example" but looked up as "12345".
               String entered_id = chat_ability_id;

               if (!chat_ability_id.contains("@")) {
                    chat_ability_id += "@im-service.example";
               }

               if (entered_id.contains("@")) {
                    entered_id = JID.getNameFromFullID(entered_id);
               }
               if (chat_ability_id.equals(ProfileDataManager.getJID())) {
                    if (ProfileDataManager.isVCardNamePresent()) {
                         name_surname = new String[]{ProfileDataManager.getName(), ProfileDataManager.getSurname()};
                    } else {
                         name_surname = new String[]{PhoneFormatter.formatPhone(entered_id), ""};
                    }

               } else {

                    // The phone-book and contact lookups return early, so a pair found here is
                    // used as is, even with a null surname.
                    String[] full_name_from_pb = PhoneBookManager.getFullNameByPhoneIncludeDesktop(
                            entered_id);
                    if (full_name_from_pb != null) {
                         String name_ = full_name_from_pb[0];
                         String surname_ = full_name_from_pb[1];
                         if (!StringUtils.isEmpty(name_)) {
                              return new String[]{name_, surname_};
                         }
                    }

                    String[] full_name_from_contact = TalkContacts.getContactRawName(chat_ability_id);
                    if (full_name_from_contact != null) {
                         String name_ = full_name_from_contact[0];
                         String surname_ = full_name_from_contact[1];
                         if (!StringUtils.isEmpty(name_)) {
                              return new String[]{name_, surname_};
                         }
                    }

                    String[] _name_surname = VCardsBaseA.getNameForPartner(entered_id, null_if_not_present);
                    if (_name_surname != null && !StringUtils.isEmpty(_name_surname[0])) {
                         // When null is wanted, a vCard name that only echoes the identifier back
                         // counts as no name and leaves the result null.
                         if (!null_if_not_present || !_name_surname[0].equals(entered_id)) {
                              name_surname = new String[]{_name_surname[0], _name_surname[1]};
                         }
                    } else if (!null_if_not_present) {
                         name_surname = new String[]{PhoneFormatter.formatPhone(entered_id), ""};
                    }
               }
          }

          return name_surname;
     }
}
