/*
 * Shows one contact's profile screen: avatar, name, presence, phone and email rows, plus
 * add-to-phonebook, friend-request and invite controls. A contact reaches it in one of three ways:
 * a messaging jid, a transferred contact object, or a local phonebook id. fillData picks one of
 * three branches from which of these is set, and the branch rebuilds the views and the InfoStack
 * list adapter. fillData runs again on each subscribed signal, so every branch must be safe to
 * repeat. Call, SMS and invite actions may first show a warning dialog; its confirmation arrives
 * in onOk with the phone number in the payload.
 */
package com.brarefen.im.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.brarefen.im.R;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.dialogs.InviteListDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.BundleIntentTools;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.InviteHelper;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookContact;
import com.brarefen.im.utils.phonebook.PhoneBookManager;
import com.brarefen.im.utils.phonebook.PhoneFormatter;
import com.brarefen.im.utils.phonebook.PhotoLoader;
import com.brarefen.im.utils.phonebook.TransferredContact;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;
import com.brarefen.im.utils.thumbnails.ThumbnailsCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Listens for OkCancelDialog results to finish confirmed calls, SMS and invites, and for
 * InviteListDialog picks when a local contact has several addresses.
 */
public class UserInfoActivity extends TalkActivity implements OkCancelDialog.OnDialogActionListener, InviteListDialog.OnItemClickListener {
    
    /**
     * Set only when launched by jid; when non-empty it wins over the other two sources in
     * fillData.
     */
    private String mJid;
    /**
     * Phonebook local id; used only when neither a jid nor a transferred contact is present, and
     * also at edit-click time to re-query the contact URI.
     */
    private String mLocalId;
    private AvatarViewer mAvatar;
    private TextView mName;
    private TextView mStatusText;
    private ImageView mStatusIcon;
    private ListView mInfoEntries;
    private Button mInviteButton;
    private View mEditButton;
    private View mStatusArea;
    /**
     * Comes from the intent or the saved state; in the jid branch fillData replaces it with one
     * built from the jid, so the add button always inserts the shown messaging contact.
     */
    private TransferredContact mTransferredContact;
    
    /**
     * True once the user pressed add in the jid branch; it lets the exist label survive fillData
     * reruns and, through the saved state, activity recreation.
     */
    private boolean mKeepAddedLabel;
    
    /**
     * Bundle key for the phone number carried by a warning dialog's payload back to onOk.
     */
    private static final String KEY_PHONE = "phone";
    /**
     * Request codes tell onOk which deferred action a confirmed warning dialog belongs to; each
     * one is handed to the dialog builder with setRequestCode.
     */
    private static final int REQUEST_CONFIRM_CALL = 1;
    private static final int REQUEST_CONFIRM_SMS = 2;
    private static final int REQUEST_CONFIRM_INVITE = 3;
    
    
    /** Launches the user info Activity with given local contact Id */
    public static void launchFromLocalId(Context parent, String local_id) {
        // Only the local_id extra is set, so fillData reaches the local phonebook branch unless a
        // saved transferred contact is restored.
        final Intent i = new Intent(parent, UserInfoActivity.class);
        i.putExtra("local_id", local_id);
        parent.startActivity(i);
    }
    
    /**
     * A jid extra takes priority over every other source in fillData.
     */
    public static void launchFromJid(Context parent, String jid) {
        final Intent i = new Intent(parent, UserInfoActivity.class);
        i.putExtra("jid", jid);
        parent.startActivity(i);
    }

    /**
     * The contact travels through BundleIntentTools rather than a plain extra; onCreate reads it
     * back under the same "contact" key and then removes it.
     */
    public static void launchFromTransferred(Context parent, TransferredContact contact) {
        final Intent i = new Intent(parent, UserInfoActivity.class);
        BundleIntentTools.putObjectExtra(i, "contact", contact);
        parent.startActivity(i);
    }
    
    
    
    /**
     * Subscribes to the listed signals through the base class; each one is dispatched to onSignal
     * and usually triggers a full fillData rerun.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, new int[] {Signals.SIGNAL_PHONEBOOK_CACHE_UPDATED, Signals.SIGNAL_PHONEBOOK_SYNC_RESULT, Signals.SIGNAL_XMPP_ROSTER_UPDATED, Signals.SIGNAL_XMPP_CONTACT_UPDATED, Signals.SIGNAL_THUMBNAIL_LOADED, Signals.SIGNAL_SYSTEM_TIME_TICK, Signals.SIGNAL_ONLINE_TIME_DB_UPDATED, Signals.SIGNAL_FRIEND_REQUESTS_UPDATED, Signals.SIGNAL_XMPP_VCARD_UPDATED, Signals.SIGNAL_BIG_AVATAR_LOADED, Signals.SIGNAL_CHAT_CLOSED});
        
        
        // The base onCreate can flag that loading was interrupted; no layout or data is set up
        // then, so no other method may assume the views exist.
        if (this.mLoadingInterrupted) return;
        
        setContentView(R.layout.ft_user_info);
        
        this.mJid = this.getIntent().getStringExtra("jid");
        this.mLocalId = this.getIntent().getStringExtra("local_id");
        // Read and then removed from the intent under the "contact" key, so the stored object is
        // not read a second time from the same intent.
        this.mTransferredContact = (TransferredContact) BundleIntentTools.getObjectExtra(getIntent(), "contact");
        BundleIntentTools.removeObjectExtra(this.getIntent(), "contact");
        
        // Saved state is read after the intent, so a contact saved in onSaveInstanceState replaces
        // the one from the intent when the activity is recreated.
        if (savedInstanceState != null) {
            this.mTransferredContact = (TransferredContact) BundleIntentTools.getObject(savedInstanceState, "contact");
            BundleIntentTools.removeObject(savedInstanceState, "contact");
            this.mKeepAddedLabel = savedInstanceState.getBoolean("keep_added_label");
        }
        
        // Order matters: findViews must fill the view fields before fillData uses them, and
        // fillData may call finish when the contact no longer exists.
        findViews();
        fillData();
        prepareActionBar();
    }
    

    /**
     * Repaints the whole screen for global changes; for per-contact signals the first payload
     * element is compared with mJid, so only events about this jid count.
     */
    @Override
    protected void onSignal(int signal_id, Object... signal_data) {
        switch (signal_id) {
            case Signals.SIGNAL_PHONEBOOK_SYNC_RESULT:
            case Signals.SIGNAL_XMPP_ROSTER_UPDATED:
            case Signals.SIGNAL_XMPP_CONTACT_UPDATED:
            case Signals.SIGNAL_THUMBNAIL_LOADED:
            case Signals.SIGNAL_SYSTEM_TIME_TICK:
            case Signals.SIGNAL_ONLINE_TIME_DB_UPDATED:
            case Signals.SIGNAL_PHONEBOOK_CACHE_UPDATED:
            case Signals.SIGNAL_FRIEND_REQUESTS_UPDATED:
                
                fillData();
                break;

            case Signals.SIGNAL_XMPP_VCARD_UPDATED:
            case Signals.SIGNAL_BIG_AVATAR_LOADED:
                
                // Example: a vCard update for another jid leaves the screen untouched, while one
                // for mJid reruns fillData and refetches the HD avatar.
                if (signal_data[0].equals(this.mJid)) {
                    fillData();
                }
                break;
                
            // Closing this jid's chat also closes its info screen. For local or transferred
            // contacts mJid is null, so equals never matches.
            case Signals.SIGNAL_CHAT_CLOSED:
                
                if (signal_data[0].equals(this.mJid)) {
                    this.finish();
                }
                break;
                
            default: break;
        }
    }

    
    

    

    
    
    /**
     * Stores the transferred contact under the same key that onCreate reads from saved state, plus
     * the keep-added flag, so the add/exist buttons look the same after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.mTransferredContact != null) BundleIntentTools.putObject(outState, "contact", this.mTransferredContact); // if activity was killed we add contact to bundle, to be able to restore it
        outState.putBoolean("keep_added_label", this.mKeepAddedLabel);
    }





    private void prepareActionBar() {
        setWindowTitle(R.string.ft_user_info_screen_title);
    }
    
    /**
     * Drops view and id references after the base teardown; any callback that runs later must not
     * touch these fields.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        this.mJid = null;
        this.mLocalId = null;
        this.mAvatar = null;
        this.mName = null;
        this.mStatusText = null;
        this.mStatusIcon = null;
        this.mInfoEntries = null;
        this.mInviteButton = null;
        this.mEditButton = null;
        this.mStatusArea = null;
    }





    /**
     * Looks up all views once. The friend-request panel starts hidden; only
     * fillDataForLocalContact makes it visible again.
     */
    private void findViews() {
        this.mAvatar = (AvatarViewer) findViewById(R.id.ft_user_info_avatar);
        this.mName = (TextView) findViewById(R.id.ft_user_info_name);
        this.mStatusText = (TextView) findViewById(R.id.ft_user_info_status_text);
        this.mStatusIcon = (ImageView) findViewById(R.id.ft_user_info_status_icon);
        this.mInfoEntries = (ListView) findViewById(R.id.ft_user_info_entries);
        this.mInviteButton = (Button) findViewById(R.id.ft_user_info_invite_btn);
        this.mEditButton = findViewById(R.id.ft_edit_btn);
        this.mStatusArea = findViewById(R.id.ft_user_info_status_area);
        
        // Hidden here so that the jid and transferred branches, which never touch this panel, do
        // not show it.
        findViewById(R.id.ft_friends_req_layout).setVisibility(View.GONE);
        // Add click for InChatViewer
        this.mInfoEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter_view, View child, int index,long id) {
                // Rows are AdapterRenderable objects from InfoStack; separators are ignored
                // because only the two entry types are handled.
                Object item = adapter_view.getAdapter().getItem(index);
                
                // Phone rows act through their own call and SMS buttons, so a row tap acts only on
                // email rows (mPhoneOrEmail false), opening the mail chooser with the stored
                // address.
                if (item instanceof InfoStack.InfoEntry) {
                    InfoStack.InfoEntry entry = (InfoStack.InfoEntry) item;
                    // TODO почта
                    if (!entry.mPhoneOrEmail) UserInfoActivity.this.sendEmail(entry.mData);
                    
                } else if (item instanceof InfoStack.InChatMediaEntry) {
                    // The media row exists only when the chat history holds media for mJid, so
                    // mJid is set whenever this is reached.
                    InChatViewer.launch(UserInfoActivity.this, UserInfoActivity.this.mJid);
                }
            }
        });
    }

    
    
    
    
    /**
     * Chooses the data source in fixed priority: jid, then transferred contact, then local id.
     * Signals call it again and again, so each branch resets the visibility of every control it
     * uses.
     */
    private void fillData() {
        if (!StringUtils.isEmpty(this.mJid)) {
            // Rebuilt from the jid with the full chat-ready name each time, which gives the add
            // button and the existing-contact check a fresh name and phone.
            this.mTransferredContact = new TransferredContact(this.mJid, NameTool.getFullNameForChatAbility(this.mJid));
            fillDataForTalkContact();
        } else if (this.mTransferredContact != null) {
            fillDataForTransferredContact();
        } else {
            fillDataForLocalContact();
        }
    }


    /**
     * Shows a contact received from elsewhere: no invite or edit, no presence area. Its phones and
     * emails are listed without a bound phone, so no phone row is ever drawn in bold.
     */
    private void fillDataForTransferredContact() {
        this.mInviteButton.setVisibility(View.GONE);
        this.mEditButton.setVisibility(View.GONE);
  
        // The avatar comes from the thumbnail cache keyed by the contact's URL. Without an avatar
        // the viewer is left unchanged.
        if (this.mTransferredContact.hasAvatar()) {
            this.mAvatar.setImageBitmap(ThumbnailsCache.getThumbnail(new ThumbnailSource(this.mTransferredContact.mAvatarUrl, ThumbnailSource.TYPE_URL)));
        }
        
        final View add_button = findViewById(R.id.ft_user_info_add_btn);
        final View exist_button = findViewById(R.id.ft_user_info_exist_btn);
        
        add_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The add button switches to the exist label at once, before the phonebook insert
                // runs on the misc_workline thread.
                v.setVisibility(View.GONE);
                exist_button.setVisibility(View.VISIBLE);
                MT.post("misc_workline", new MTTask() { @Override public void execute() {

                    // TODO add address book data
                    
                    final TransferredContact contact = UserInfoActivity.this.mTransferredContact;
                    // The partial match is preferred, so an insert with only some fields matching
                    // updates that existing entry instead of creating a new one.
                    final PhoneBookContact partial_match = PhoneBookCache.checkIsPartialDataPresent(contact); // is phone or name are present
                    final PhoneBookContact full_match = PhoneBookCache.checkIsAllDataPresent(contact); // is both phone and name are present
                    
                    PhoneBookContact found = partial_match;
                    if (found == null) found = full_match;
                    
                    try {
                        // Only a full match, same name and phone, counts as a duplicate and shows
                        // the error dialog. Example: the name matches but the phone does not, so
                        // the insert gets the partial match and the toast names that entry as
                        // updated.
                        if (full_match == null) {
                            PhoneBookManager.insertContact(contact, found);
                            // Without a match the contact is new: there is no name to update.
                            ToastHelper.showLong(found == null ? FastResources.getString(R.string.ft_user_info_screen_contact_added)
                                    : FastResources.getString(R.string.ft_user_info_screen_contact_updated, found.getFullName()));
                            
                        } else OkCancelDialog.showOkDialog(UserInfoActivity.this, 
                                R.string.ft_error, 
                                R.string.ft_transfering_donwload_contact_duplicate);
                    } catch (Throwable t) {
                    	// do nothing
                    }
                    
                }});
            }
        });
        
        // Getting info about current contact
        PhoneBookContact found = PhoneBookCache.checkIsAllDataPresent(this.mTransferredContact);
        // Computed on every fillData pass: a full match shows the exist label, anything less
        // offers the add button.
        boolean exist = found != null;
       
        add_button.setVisibility(exist ? View.GONE : View.VISIBLE);
        exist_button.setVisibility(exist ? View.VISIBLE : View.GONE);
        
        
        this.mName.setText(NameFormatter.getForDisplayString(
                this.mTransferredContact.first_name, 
                this.mTransferredContact.last_name));
        
        this.mStatusArea.setVisibility(View.GONE);
        // Uses the TransferredContact constructor of InfoStack, which adds no in-chat media row
        // because there is no jid.
        this.mInfoEntries.setAdapter(new InfoStack(this.mTransferredContact));
    }


    /**
     * Builds the screen from a phonebook entry. Each of its phones is mapped to a messaging jid
     * and checked against pending friend requests, which decide between the friend-request panel
     * and the invite button.
     */
    private void fillDataForLocalContact() {
        Map<String, TalkContacts.FriendReqInfo> friends_requests = TalkContacts.getFriendRequestsMap();
        final PhoneBookContact contact = PhoneBookCache.getContactByLocalId(this.mLocalId);
        
        // Если контакт удален - закрываемся
        if (contact == null) {
            // Signals rerun this method, so a contact deleted while the screen is open closes it
            // on the next update.
            finish();
            return;
        }

        boolean should_show_add_friend = true;
        List<TalkContacts.FriendReqInfo> covered_requests = new ArrayList<TalkContacts.FriendReqInfo>();
        List<String> covered_phones = new ArrayList<String>();
        List<String> phones = contact.getAllPhones();
        String jid;
        // Если есть что-то среди phones, то приходит запрос или типа
        for (String phone : phones) {
            // Each raw phone plus the service domain suffix forms the jid used as the
            // friend-request map key.
            jid = phone.concat("@im-service.example");
            TalkContacts.FriendReqInfo info = friends_requests.get(jid);
            if (info != null) {
                covered_requests.add(info);
                covered_phones.add(phone);
                // A single covered request of type 2 turns off the add-friend choice for the whole
                // contact, whatever order the phones come in.
                if (info.getType() == 2) {
                    should_show_add_friend = false;
                }
            }
        }
        findViewById(R.id.ft_friends_req_layout).setVisibility(View.GONE);
        if (covered_requests.size() > 0) {
            // Sorting makes the avatar choice below stable. Example: requests on phones "222" and
            // "111" sort to ["111","222"], so the avatar is always taken for "111".
            Collections.sort(covered_phones);
            final List<String> operating_jids = new ArrayList<String>();
            // Without a type-2 request, the add-friend button is shown for type-3 requests and
            // invites go to all those jids at once. With a type-2 request, the sent label and
            // cancel button are shown for type-2 jids. If no request has the needed type, the
            // panel stays hidden.
            if (should_show_add_friend) {
                for (TalkContacts.FriendReqInfo info : covered_requests) {
                    if (info.getType() == 3)
                        operating_jids.add(info.getJID());
                }
                if (operating_jids.size() > 0) {
                    findViewById(R.id.ft_friends_req_layout).setVisibility(View.VISIBLE);
                    View add_friend = findViewById(R.id.ft_btn_add_friend);
                    View request_sent = findViewById(R.id.ft_btn_req_sent);
                    View cancel_request = findViewById(R.id.ft_btn_cancel_request);
                    
                    add_friend.setVisibility(View.VISIBLE);
                    request_sent.setVisibility(View.GONE);
                    request_sent.setEnabled(false);
                    cancel_request.setVisibility(View.GONE);
                    add_friend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Network use is checked at click time; offline, a short toast appears
                            // instead of sending.
                            if (Network.isNetworkAvailable()) {
                                for (String jid : operating_jids) TalkContacts.sendInvite(jid);
                            }
                            else ToastHelper.showShort(R.string.ft_error_internet_is_unavailable);
                        }
                    });
                }
            } else {
                for (TalkContacts.FriendReqInfo info : covered_requests) {
                    if (info.getType() == 2)
                        operating_jids.add(info.getJID());
                }
                
                if (operating_jids.size() > 0) {
                    findViewById(R.id.ft_friends_req_layout).setVisibility(View.VISIBLE);
                    View add_friend = findViewById(R.id.ft_btn_add_friend);
                    View request_sent = findViewById(R.id.ft_btn_req_sent);
                    View cancel_request = findViewById(R.id.ft_btn_cancel_request);

                    add_friend.setVisibility(View.GONE);
                    request_sent.setVisibility(View.VISIBLE);
                    request_sent.setEnabled(false);
                    cancel_request.setVisibility(View.VISIBLE);
                    cancel_request.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (Network.isNetworkAvailable()) {
                                for (String jid : operating_jids) TalkContacts.sendInviteCancel(jid);
                            }
                            else ToastHelper.showShort(R.string.ft_error_internet_is_unavailable);
                        }
                    });
                }
            }
        }

        // The contact URI is queried when clicked, not when the screen is built. A null URI makes
        // the click do nothing.
        this.mEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = PhoneBookCache.queryActualContactURI(UserInfoActivity.this.mLocalId);
                if (uri != null) {
                    Intent intent = new Intent(android.content.Intent.ACTION_EDIT); 
                    intent.setDataAndType(uri, "vnd.android.cursor.item/contact"); 
                    // Asks the system contact editor to return here once the save is done.
                    intent.putExtra("finishActivityOnSaveCompleted", true); 
                    
                    try {
                        view.getContext().startActivity(intent);
                        
                    } catch (ActivityNotFoundException e) {
                        ToastHelper.showLong(R.string.ft_error_activity_not_found);
                    }
                }
                
            }}
        );
        
        // With a friend request the avatar comes from the first sorted covered phone; otherwise
        // the phonebook photo for the local id is loaded.
        if (covered_requests.size() > 0) {
            this.mAvatar.setPartnerId(covered_phones.get(0) ,false, false);
        }
        else {
            PhotoLoader.getPhoto(
                PhoneBookCache.getPhotoUriByLocalId(contact.localId), 
                this.mAvatar, 
                null);
        }
        
        this.mName.setText(NameFormatter.getForDisplayString(contact.first_name, contact.last_name));
        this.mStatusArea.setVisibility(View.GONE);
        // A null bound phone means no in-chat media row and no bold phone row.
        this.mInfoEntries.setAdapter(new InfoStack(contact, null));

        // A pending friend request means the contact is already reachable in the service, so the
        // invite button is hidden.
        if (covered_requests.size() > 0) {
            this.mInviteButton.setVisibility(View.GONE);
        } else {
            if (contact.hasPhones() || contact.hasEmails()) {
                this.mInviteButton.setVisibility(View.VISIBLE);
                this.mInviteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DevToDev.customEvent("Invite personal button pressed");
                        if (contact.hasPhones() || contact.hasEmails()) {
                            // A single address goes straight to an SMS invite, several open a
                            // picker. Examples: 1 phone and 0 emails invites by SMS; 2 phones, 2
                            // emails, or 1 phone plus 1 email open InviteListDialog.
                            if (contact.getAllPhones().size() > 1 ||
                                contact.email.size() > 1 ||
                               (contact.getAllPhones().size() == 1 &&
                                contact.email.size() == 1)) {
                                InviteListDialog.show(
                                   UserInfoActivity.this,
                                   R.string.ft_muc_fragment_invite, UserInfoActivity.this.mLocalId);
                            } else {
                                sendInvite(contact.getFirstPhone());
                            }
                            
                        }
                    }
                });
            } else {
                this.mInviteButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Receives the pick from InviteListDialog: a phone starts the SMS invite flow, an email opens
     * mail with the invite text as a mailto body.
     */
    @Override
    public void onItemClick(Object item) {
        if (item instanceof InviteListDialog.InviteInfo.InviteEntry) {
            InviteListDialog.InviteInfo.InviteEntry entry = (InviteListDialog.InviteInfo.InviteEntry) item;
            if (entry.mIsPhone) {
                sendInvite(entry.mData);
            } else {
                // Example: address a@b plus body text T becomes "mailto:a@b?body=T", which
                // sendEmail parses as one URI.
                sendEmail(entry.mData + "?body=" + InviteHelper.getInviteTextForMAIL());
            }
        }
    }
    
    
    /**
     * Builds the screen for a messaging contact: presence from the contact info, HD avatar, phone
     * rows matched by the jid's name part, and the add/exist controls driven by
     * mTransferredContact, which fillData has just rebuilt from the jid.
     */
    private void fillDataForTalkContact() {
        final TalkContacts.TalkContact.TalkContactInfo talk_contact = TalkContacts.getContactInfo(this.mJid);
        
        // No contact info for the jid closes the screen, also when a later signal finds the
        // contact gone.
        if (talk_contact == null) {
            finish();
            return;
        }
        
        // The name part of the jid serves as the phone number for every phonebook lookup below.
        String phone = JID.getNameFromFullID(this.mJid);
        // This lookup includes desktop entries and decides only whether the edit button appears.
        // The info rows below use a separate cache lookup.
        final PhoneBookContact matched_contact = PhoneBookManager.getContactByPhoneIncludeDesktop(phone);
        
        if (matched_contact == null) {
            this.mEditButton.setVisibility(View.GONE);
            
        } else {
            this.mEditButton.setVisibility(View.VISIBLE);
            this.mEditButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Uri uri = PhoneBookCache.queryActualContactURI(matched_contact.localId);
                    if (uri != null) {
                        Intent intent = new Intent(android.content.Intent.ACTION_EDIT); 
                        intent.setDataAndType(uri, "vnd.android.cursor.item/contact"); 
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        
                        try {
                            // Started from the topmost TalkActivity rather than the clicked view's
                            // context.
                            TalkActivity.getTopmostActivity().startActivity(intent);
                            
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.showLong(R.string.ft_error_activity_not_found);
                        }
                    }
                }
            });
        }
        
        int status = talk_contact.getStatus();
        String status_text = talk_contact.getTextStatus();
        // Status.toString merges the numeric status with the custom text to form the line shown.
        // For offline contacts it may be replaced below.
        status_text = Status.toString(status, status_text);
        
        this.mName.setText(NameFormatter.getForDisplayString(this.mJid));
        
        // TODO: make status constants enumerator
        if (status == TalkStatus.SRV_STATUS_OFFLINE) {
            boolean was_online_from_mobile = talk_contact.wasOnlineFromMobile();
            
            // A last online time of 0 means no timestamp, which keeps the generic offline text;
            // any other value asks TalkContacts for a time-based line, used only if non-empty.
            String special_status = (talk_contact.getLastOnlineTime() == 0) ? null : TalkContacts
                    .getStatusTextForContacts(talk_contact.getLastOnlineTime());
            
            if (!StringUtils.isEmpty(special_status)) status_text = special_status;
            
            // Offline contacts last seen on mobile get a separate mobile-offline icon; every other
            // status takes the icon that Status maps.
            if (was_online_from_mobile) {
                this.mStatusIcon.setImageResource(R.drawable.ft_ic_status_offline_mobile);
                
            } else {
                this.mStatusIcon.setImageDrawable(Status.getStatusIcon(status));
            }

        } else {
            this.mStatusIcon.setImageDrawable(Status.getStatusIcon(status));
        }
        
        this.mStatusText.setText(status_text);

        // The HD avatar is requested on every pass. Its arrival sends SIGNAL_BIG_AVATAR_LOADED for
        // this jid, which reruns fillData to show it.
        this.mAvatar.setImageBitmap(VCardsBaseA.requestHDAvatar(this.mJid));
        
        PhoneBookContact contact = PhoneBookCache.getContactByPhone(phone); 
        
        if (contact != null) {
            // With a phonebook match, all its numbers are listed and the one equal to the jid
            // phone may be bold. Without one, a single "other" row shows the raw phone.
            this.mInfoEntries.setAdapter(new InfoStack(contact, phone));
            
        } else {
            this.mInfoEntries.setAdapter(new InfoStack(phone, phone));
        }
        
        this.mInviteButton.setVisibility(View.GONE); // Never show invite button when going to chat with real contact
        
        final View add_button = findViewById(R.id.ft_user_info_add_btn);
        final View exist_button = findViewById(R.id.ft_user_info_exist_btn);
        
        add_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                exist_button.setVisibility(View.VISIBLE);
                // Setting the flag before the insert lets the next fillData pass, often started by
                // the phonebook update itself, keep showing the exist label.
                UserInfoActivity.this.mKeepAddedLabel = true;
                MT.post("misc_workline", new MTTask() { @Override public void execute() {

                    // TODO add address book data
                    
                    final TransferredContact contact = UserInfoActivity.this.mTransferredContact;
                    // Same matching as the transferred-contact branch: the partial match is
                    // preferred for updating, and a full match is reported as a duplicate instead
                    // of inserted.
                    final PhoneBookContact partial_match = PhoneBookCache.checkIsPartialDataPresent(contact); // is phone or name are present
                    final PhoneBookContact full_match = PhoneBookCache.checkIsAllDataPresent(contact); // is both phone and name are present
                    
                    PhoneBookContact found = partial_match;
                    if (found == null) found = full_match;
                    
                    try {
                        if (full_match == null) {
                            PhoneBookManager.insertContact(contact, found);
                            ToastHelper.showLong(found == null ? FastResources.getString(R.string.ft_user_info_screen_contact_added)
                                    : FastResources.getString(R.string.ft_user_info_screen_contact_updated, found.getFullName()));
                            
                        } else OkCancelDialog.showOkDialog(UserInfoActivity.this,
                                FastResources.getString(R.string.ft_error),
                                FastResources.getString(R.string.ft_transfering_donwload_contact_duplicate));
                    } catch (Throwable t) {
                    	// do nothing
                    }

                }});
            }
        });
        
        // Getting info about current contact
        PhoneBookContact found = PhoneBookCache.checkIsAllDataPresent(this.mTransferredContact);
        boolean exist = found != null;
       
        add_button.setVisibility(exist ? View.GONE : View.VISIBLE);
        // For jid contacts the exist label appears only after the user pressed add. A contact that
        // was already in the phonebook shows neither button.
        if (this.mKeepAddedLabel) exist_button.setVisibility(exist ? View.VISIBLE : View.GONE);
        else exist_button.setVisibility(View.GONE);
    }

    /**
     * With the call warning on, the number rides in the dialog payload and the call is placed only
     * after confirmation in onOk. Otherwise the dialer opens right away, e.g. "12345" becomes
     * "tel:+12345".
     */
    private void performCall(String phone) {
        if (SettingsManager.getBooleanSetting(R.string.ft_show_call_warning_bool)) {
            new OkCancelDialog.Builder(this, true)
                .setTitle(R.string.ft_warning_dialog_title)
                .setMessage(R.string.ft_call_warning)
                .setRequestCode(REQUEST_CONFIRM_CALL)
                .setPayload(bundlePhone(phone))
                .show();
           
        } else {
            Intent call_intent = new Intent(Intent.ACTION_VIEW);
            call_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            call_intent.setData(Uri.parse("tel:+" + phone));
            TalkApplication.safeLaunch(call_intent, null);
        }
    }
    
    /**
     * Same pattern as performCall, using the SMS warning setting and an sms: URI with a leading
     * plus.
     */
    private void sendSms(String phone) {
        if (SettingsManager.getBooleanSetting(R.string.ft_show_sms_send_warning_bool)) {
            new OkCancelDialog.Builder(this, true)
                .setTitle(R.string.ft_warning_dialog_title)
                .setMessage(R.string.ft_send_sms_warning)
                .setRequestCode(REQUEST_CONFIRM_SMS)
                .setPayload(bundlePhone(phone))
                .show();
            
        } else {
            Intent send_intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "+" + phone, null));
            send_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TalkApplication.safeLaunch(send_intent, null);
        }
    }
    
    /**
     * Shares the SMS warning setting with sendSms, so confirming either dialog turns the warning
     * off for both. The invite text is added as the sms_body extra.
     */
    private void sendInvite(String phone) {
        if (SettingsManager.getBooleanSetting(R.string.ft_show_sms_send_warning_bool)) {
            new OkCancelDialog.Builder(this, true)
                .setTitle(R.string.ft_warning_dialog_title)
                .setMessage(R.string.ft_send_sms_warning)
                .setRequestCode(REQUEST_CONFIRM_INVITE)
                .setPayload(bundlePhone(phone))
                .show();
            
        } else {
            Intent send_intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "+" + phone, null));
            send_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            send_intent.putExtra("sms_body", InviteHelper.getInviteTextForSMS());
            TalkApplication.safeLaunch(send_intent, null);
        }
    }
    
    /**
     * Wraps the number under KEY_PHONE so onOk can read it back from the dialog payload.
     */
    private static Bundle bundlePhone(String phone) {
        Bundle payload = new Bundle();
        payload.putString(KEY_PHONE, phone);
        return payload;
    }
    
    private void sendEmail(String email) {
        // TODO Нужно поправить когда будет готова Activity выбора email
        Intent send_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
        Intent chooser_intent = Intent.createChooser(send_intent, FastResources.getText(R.string.ft_user_info_screen_send_email_title));
        chooser_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added to
        // the chooser.
        TalkApplication.INSTANCE.startActivity(chooser_intent);
    }

    /**
     * Confirming a warning stores false for its setting, so later actions skip the dialog, then
     * repeats the intent the direct path would have built from the payload phone.
     */
    @Override
    public void onOk(int request_code, Bundle payload) {
        switch (request_code) {
            case REQUEST_CONFIRM_CALL:
                SettingsManager.putBoolean(R.string.ft_show_call_warning_bool, false);
                Intent call_intent = new Intent(Intent.ACTION_VIEW);
                String phone = payload.getString(KEY_PHONE);
                call_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                call_intent.setData(Uri.parse("tel:+" + phone));
                TalkApplication.safeLaunch(call_intent, null);
                break;
                
            case REQUEST_CONFIRM_SMS:
                SettingsManager.putBoolean(R.string.ft_show_sms_send_warning_bool, false);
                phone = payload.getString(KEY_PHONE);
                Intent sms_intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "+" + phone, null));
                sms_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TalkApplication.safeLaunch(sms_intent, null);
                break;
            case REQUEST_CONFIRM_INVITE:
                SettingsManager.putBoolean(R.string.ft_show_sms_send_warning_bool, false);
                phone = payload.getString(KEY_PHONE);
                Intent invite_intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "+" + phone, null));
                invite_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                invite_intent.putExtra("sms_body", InviteHelper.getInviteTextForSMS());
                TalkApplication.safeLaunch(invite_intent, null);
                break;
        }
    }

    /**
     * Cancelling changes no setting, so the warning appears again on the next attempt.
     */
    @Override
    public void onCancel(int request_code, Bundle payload) {
        
    }
    
    

    /**
     * List adapter over a flat list of rows: separators, the optional in-chat media row, phone
     * rows and email rows. Each row draws itself and reports its own enabled state and view type;
     * the adapter only delegates.
     */
    private class InfoStack extends BaseAdapter {
        
        private ArrayList<AdapterRenderable> mList;
        /**
         * A 26dp margin scaled to pixels, passed to every section separator.
         */
        private final int CONTENT_MARGIN = FastResources.intByDensity(26); 
        /**
         * Decides whether the bound phone row is drawn in bold, based on how long the list was
         * after the phone section.
         */
        private boolean mUseBoldPhone;
        
        
        /**
         * A non-null bound phone marks a messaging contact: it adds the media row and lets the
         * phone row equal to it be bolded.
         */
        private InfoStack(PhoneBookContact contact, String binded_phone) {
            this.mList = new ArrayList<AdapterRenderable>();
            
            if (binded_phone != null) {
                addInChatMediaEntry();
            }

            if (contact.hasPhones()) {
                this.mList.add(new LabelSeparatorPadd(FastResources.getText(R.string.ft_user_info_screen_phones_category).toString(), CONTENT_MARGIN, 0xffa8b7c9));
                
                String category_name;
                
                ArrayList<String> phones = contact.mobile;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_mobile).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), binded_phone));

                phones = contact.home;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_home).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), binded_phone));
                
                phones = contact.work;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_work).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), binded_phone));
                
                phones = contact.other;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_other).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), binded_phone));
            }
           
            // Counts every row so far, including separators. Examples: phone label plus one phone
            // is 2, not bold; with a media separator and media row it is 4, bold; two phones
            // without media is 3, bold.
            this.mUseBoldPhone = this.mList.size() > 2;
           
            if (contact.hasEmails()) {
                this.mList.add(new LabelSeparatorPadd(FastResources.getText(R.string.ft_user_info_screen_emails_category).toString(), CONTENT_MARGIN, 0xffa8b7c9));
                ArrayList<String> emails = contact.email;
                for (int i = 0; i < emails.size(); i++) this.mList.add(new InfoEntry(emails.get(i), emails.get(i)));
            }
            
            notifyDataSetChanged();
        }
        
        /**
         * Same layout without media row or bound phone, since a transferred contact has no chat.
         */
        private InfoStack(TransferredContact contact) {
            this.mList = new ArrayList<AdapterRenderable>();
            
            if (contact.hasPhones()) {
                this.mList.add(new LabelSeparatorPadd(FastResources.getText(R.string.ft_user_info_screen_phones_category).toString(), CONTENT_MARGIN, 0xffa8b7c9));
                
                String category_name;
                ArrayList<String> phones = contact.mobile;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_mobile).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), null));

                phones = contact.home;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_home).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), null));
                
                phones = contact.work;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_work).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), null));
                
                phones = contact.other;
                category_name = FastResources.getText(R.string.ft_user_info_screen_phone_type_other).toString();
                for (int i = 0; i < phones.size(); i++) this.mList.add(new InfoEntry(category_name, PhoneFormatter.formatPhone(phones.get(i)),  phones.get(i), null));
            }

            if (contact.hasEmails()) {
                this.mList.add(new LabelSeparatorPadd(FastResources.getText(R.string.ft_user_info_screen_emails_category).toString(), CONTENT_MARGIN, 0xffa8b7c9));
                ArrayList<String> emails = contact.email;
                for (int i = 0; i < emails.size(); i++) this.mList.add(new InfoEntry(emails.get(i), emails.get(i)));
            }
            
            notifyDataSetChanged();
        }
        
        // by raw phone
        private InfoStack(String raw_phone, String binded_phone) {
            this.mList = new ArrayList<AdapterRenderable>();
            
            addInChatMediaEntry();
            
            this.mList.add(new LabelSeparatorPadd(FastResources.getText(R.string.ft_user_info_screen_phones_category).toString(), CONTENT_MARGIN, 0xffa8b7c9));
            this.mList.add(new InfoEntry(FastResources.getText(R.string.ft_user_info_screen_phone_type_other).toString(), PhoneFormatter.formatPhone(raw_phone), raw_phone, binded_phone));
        }
        
        private void addInChatMediaEntry() {
            // Opens a history provider under a key made from this class name and the jid. It must
            // be closed with the same key right after counting, which the next two lines do.
            final HistoryManager.HistoryProvider provider = HistoryManager.getHistoryProvider(UserInfoActivity.this.mJid, getClass().getName() + UserInfoActivity.this.mJid); 
            int media = provider.getVisibleMediaEntities(UserInfoActivity.this.mJid).size();
            HistoryManager.closeHistoryProvider(provider, getClass().getName() + UserInfoActivity.this.mJid, false);
            
            // A chat with no visible media adds nothing, so no empty media row or separator is
            // shown.
            if (media != 0) {
                this.mList.add(new LabelSeparatorPadd());
                this.mList.add(new InChatMediaEntry(media));
            }
        }
    
        
        /**
         * Returning false makes the ListView ask isEnabled per row, so rows can disable
         * themselves.
         */
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int position) { return this.mList.get(position).isEnabled(position); }

        @Override public int getCount() { return this.mList.size(); }
        @Override public AdapterRenderable getItem(int position) { return this.mList.get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * View recycling relies on each row's getItemViewType staying below this count.
         */
        @Override public int getViewTypeCount() { return 3; }
        @Override public int getItemViewType(int position) { return getItem(position).getItemViewType(); }
        @Override public View getView(int position, View cached_view, ViewGroup parent) {
            return getItem(position).getView(TalkApplication.INSTANCE, position, cached_view, parent, this);
        }
        
        
        /**
         * One row type for both phones and emails. The phone constructor sets name, bound phone
         * and button listeners; the email constructor leaves them null, and getView hides the
         * parts email rows lack.
         */
        private class InfoEntry implements AdapterRenderable {
            private View.OnClickListener mCallListener;
            private View.OnClickListener mSendEmailListener;
            private String          mValue;
            private String          mData;
            private String          mBindedPhone;
            private String          mName;
            private boolean         mPhoneOrEmail;
            
            /**
             * value is the formatted number shown; data is the raw number passed to call, SMS and
             * the bold comparison.
             */
            private InfoEntry(String name, String value, String data, String binded_phone) {
                this.mName = name;
                this.mValue = value;
                this.mData = data;
                this.mBindedPhone = binded_phone;
                this.mPhoneOrEmail = true;
                
                this.mCallListener = new View.OnClickListener() {
                    // Reads mData when clicked and hands the raw number to the call flow.
                    public void onClick(View v) { performCall(mData); }
                };
                
                this.mSendEmailListener = new View.OnClickListener() {
                    // Despite the field name, this button starts the SMS flow for the raw number.
                    public void onClick(View v) { sendSms(mData); }
                };
            }
            
            private InfoEntry(String value, String data) {
                this.mValue = value;
                this.mData = data;
                this.mPhoneOrEmail = false;
            }
            
            @Override public boolean isEnabled(int position) { return true; }
            @Override public char firstCharOfName() { return '\0'; }
            
            
            /**
             * Phone and email rows share view type 0, so one recycled view can serve either;
             * getView therefore resets visibility, height and listeners on every bind.
             */
            @Override public int getItemViewType() { return 0; }

            @Override
            public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
                View view = cached_view;
                if (view == null) view = View.inflate(context, R.layout.ft_user_info_entry, null);
                
                TextView name = (TextView) view.findViewById(R.id.ft_name_label);
                TextView value = (TextView) view.findViewById(R.id.ft_value_label);
                ImageButton call_btn = (ImageButton) view.findViewById(R.id.ft_call_btn);
                // TODO Test
                ImageButton send_email_btn = (ImageButton) view.findViewById(R.id.ft_send_email_btn);
                View action_buttons = view.findViewById(R.id.ft_action_buttons);
                
                // Phone rows show the type label and action buttons at 56dp; email rows hide both
                // at 42dp.
                if (this.mPhoneOrEmail) {
                 // TODO Test
                    action_buttons.setVisibility(View.VISIBLE);
                    name.setVisibility(View.VISIBLE);
                    view.setMinimumHeight(FastResources.intByDensity(56));
                } else {
                    // TODO Test
                    action_buttons.setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                    view.setMinimumHeight(FastResources.intByDensity(42));
                }
                
                name.setText(this.mName);
                value.setText(this.mValue);
                // Email rows have a null bound phone, so equals is false and they are never bold.
                value.setTypeface((this.mData.equals(this.mBindedPhone) && InfoStack.this.mUseBoldPhone) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                
                // TODO Test
                call_btn.setOnClickListener(this.mCallListener);
                send_email_btn.setOnClickListener(this.mSendEmailListener);
                
                return view;
            }
        }
        
        
        /**
         * Row showing how many media items the chat holds; tapping it is handled by the list click
         * listener in findViews.
         */
        private class InChatMediaEntry implements AdapterRenderable {
            int mCount;
            
            private InChatMediaEntry(int count) {
                this.mCount = count;
            }
            
            @Override public boolean isEnabled(int position) { return true; }
            @Override public char firstCharOfName() { return '\0'; }
            
            
            @Override public int getItemViewType() { return 1; }
            
            @Override
            public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
                View view = cached_view;
                // The label typeface is set only when the view is inflated. The count is set on
                // every bind because recycled views keep old text.
                if (view == null) {
                    view = View.inflate(context,  R.layout.ft_user_info_inchat_media_entry, null);
                    ((TextView) view.findViewById(R.id.ft_user_info_inchat_media_label)).setTypeface(Typeface.DEFAULT);
                }
                
                TextView count = (TextView) view.findViewById(R.id.ft_user_info_inchat_media_count);
                count.setText(String.valueOf(this.mCount));
            
                // Matches the 42dp height of email rows.
                view.setMinimumHeight(FastResources.intByDensity(42));
                
                return view;
            }
        }
    }
}
