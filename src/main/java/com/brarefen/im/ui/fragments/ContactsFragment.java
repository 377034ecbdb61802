/*
 * Shows the contact list as a two-page swipeable pager, with online contacts on the first page and
 * all contacts on the second, each page a SectionListView backed by a Contactlist adapter.
 * onCreate builds the pager adapter, attaches both list adapters and registers a search bar
 * listener that forwards every search start, stop and query to both lists at once. onCreateView
 * binds the pager to tab labels and stores the selected page in settings. Taps open a chat or a
 * phone-book profile, while long taps build a context menu whose chosen action code returns
 * through onMenuItemClick. onDestroy detaches the adapters and the search listener that onCreate
 * set up.
 */
package com.brarefen.im.ui.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Contacts;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.AdvancedSettingsActivity;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.InviteActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.activities.UserInfoActivity;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.ViewPagerTabs;
import com.brarefen.im.ui.dialogs.MenuDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookContact;

import java.util.LinkedHashMap;

public class ContactsFragment extends TalkFragment implements MenuDialog.OnMenuDialogListener {

    /**
     * Returns a fresh instance on each call; no arguments are stored.
     */
    public static ContactsFragment getInstance() {
        return new ContactsFragment();
    }

    // Settings keys.
    private static final String SETTINGS_KEY_PAGER_POSITION = "contacts_pager_position";

    // State keys.
    private static final String KEY_CONTACT_ID            = "contact_id";
    /**
     * Payload key for the phone-book local id. It is present only when the long-pressed contact's
     * name part matched a phone-book entry, and action 3 reads it.
     */
    private static final String KEY_CONTACT_BY_PHONE_LOCAL_ID = "contact_by_phone_local_id";

    private ViewPager                       mPager;
    private ContactsPagerAdapter            mPageAdapter;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that onCreate
     * registered.
     */
    private TalkActivity.SearchBarListener  mSearchBarListener;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // The cast assumes the host is a TalkActivity; the search wiring here and the cleanup in
        // onDestroy both depend on it.
        final TalkActivity activity = (TalkActivity) getActivity();
        // Each event goes to both lists, so switching pages during a search still shows results
        // filtered by the same tag.
        mSearchBarListener = new TalkActivity.SearchBarListener() {
            @Override
            public void onSearchStop() {
                Contactlist.asOnlineContactsMain().onSearchStop();
                Contactlist.asAllContactsMain().onSearchStop();
            }
            @Override
            public void onSearchStart() {
                Contactlist.asOnlineContactsMain().onSearchStart();
                Contactlist.asAllContactsMain().onSearchStart();
            }
            @Override
            public void onSearch(String tag) {
                Contactlist.asOnlineContactsMain().performSearch(tag);
                Contactlist.asAllContactsMain().performSearch(tag);
            }
        };
        activity.setSearchBarListener(mSearchBarListener);

        // Created before any view exists because the lines below reach into its list views, and
        // onCreateView later hands it to the pager.
        mPageAdapter = new ContactsPagerAdapter();

        // Service contacts are made visible in both lists.
        Contactlist.asOnlineContactsMain().setServiceContactVisibility(true);
        Contactlist.asAllContactsMain().setServiceContactVisibility(true);

        // Attach adapters right away.
        mPageAdapter.mFirst.setAdapter(Contactlist.asOnlineContactsMain());
        mPageAdapter.mSecond.setAdapter(Contactlist.asAllContactsMain());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View layout = inflater.inflate(R.layout.ft_contacts_fragment, null);

        layout.findViewById(R.id.ft_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvancedSettingsActivity.launch(getActivity());
            }
        });

        layout.findViewById(R.id.ft_contacts_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkActivity activity = (TalkActivity) getActivity();
                activity.showActionSearch();
            }
        });

        layout.findViewById(R.id.ft_contacts_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system insert-contact screen through the Contacts.People URI;
                // safeLaunch is given the activity to start it from.
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
                TalkApplication.safeLaunch(addContactIntent, getActivity());
            }
        });

        mPager = (ViewPager) layout.findViewById(R.id.ft_contacts_pager);
        mPager.setAdapter(mPageAdapter);
        // On first creation the page index written by the tab listener below is restored: 0 opens
        // the online page and 1 the all-contacts page.
        if (state == null)
            // If there is a saved state, ViewPager will handle
            // restoring it using mPageAdapter.
            mPager.setCurrentItem(SettingsManager.getInteger(SETTINGS_KEY_PAGER_POSITION));

        // Labels are added in pager order, so label index matches page position: 0 online, 1 all.
        ViewPagerTabs tabs = (ViewPagerTabs) layout.findViewById(R.id.ft_contacts_tabs);
        tabs.addPageLabel(R.string.ft_contacts_online_section_new);
        tabs.addPageLabel(R.string.ft_contacts_all_section_new);
        tabs.bindViewPager(mPager);
        tabs.setOnPageSelectedListener(new ViewPagerTabs.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // Saving on each selection lets the next fresh onCreateView reopen the same page.
                SettingsManager.putInteger(SETTINGS_KEY_PAGER_POSITION, position);
            }
        });

        if (state != null)
            restoreState(layout, state);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle state)
    {
        super.onActivityCreated(state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the adapter attachment made in onCreate before the views are dropped.
        mPageAdapter.mFirst.setAdapter(null);
        mPageAdapter.mSecond.setAdapter(null);

        mPager.setAdapter(null);
        mPageAdapter = null;

        // getActivity() must still return the TalkActivity here; the listener removed is the
        // instance registered in onCreate.
        TalkActivity activity = (TalkActivity) getActivity();
        activity.removeSearchBarListener(mSearchBarListener);
        mSearchBarListener = null;

        mPageAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
    }

    private void restoreState(View layout, Bundle state) {
        // Not yet.
    }

    /**
     * Chooses the screen by the item's runtime type. Talk contacts open a chat by JID, phone-book
     * entries open the profile by local id, and any other item, including null, does nothing.
     */
    private void onContactClicked(AdapterRenderable contact)
    {
        if (contact instanceof TalkContacts.TalkContact.TalkContactInfo)
        {
            ChatHolderActivity.launch(
                getActivity(),
                ((TalkContacts.TalkContact.TalkContactInfo) contact).getJID()
            );
        }
        else if (contact instanceof PhoneBookContact.ContactInfo)
        {
            UserInfoActivity.launchFromLocalId(
                getActivity(),
                ((PhoneBookContact.ContactInfo) contact).mLocalId
            );
        }
    }

    /**
     * Only Talk contacts get a menu. The user's own JID and one fixed service JID return early
     * without showing anything.
     */
    private void onContactLongClicked(AdapterRenderable contact)
    {
        if (contact instanceof TalkContacts.TalkContact.TalkContactInfo)
        {
            TalkContacts.TalkContact.TalkContactInfo talk_contact = (TalkContacts.TalkContact.TalkContactInfo) contact;
            String contactJid = talk_contact.getJID();

            if (ProfileDataManager.getJID().equals(contactJid)
                || "0001@4talk.im".equals(contactJid))
            {
                return;
            }

            // LinkedHashMap keeps insertion order, so iteration follows the order in which
            // buildContactMenu adds entries. Each key is a label string resource, and each value
            // is the action code that onMenuItemClick switches on.
            LinkedHashMap<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
            Bundle payload = new Bundle();

            buildContactMenu(contactJid, items, payload);

            MenuDialog.show(this, talk_contact.getDisplayName().toString(), items, payload);
        }
    }

    /**
     * Fills items and payload in place. Show info (code 2) is always added, edit (code 3) only on
     * a phone-book match, and the visibility and ignore toggles only for another user's known
     * contact while the long-poll connection is up. For example, an online contact that is ignored
     * but not visible yields show info, add to visible (0) and remove from ignore (4).
     */
    private void buildContactMenu(String contactJid,
                                  LinkedHashMap<Integer, Integer> items, Bundle payload)
    {
        payload.putString(KEY_CONTACT_ID, contactJid);

        // An empty JID gives a null contact, which suppresses the visibility and ignore entries
        // below.
        final TalkContacts.TalkContact contact = StringUtils.isEmpty(contactJid) ? null :
                                    TalkContacts.getContact(contactJid);
        items.put(R.string.ft_contact_operation_show_info, 2);

        // The name part of the full JID is looked up as a phone number. A match also stores the
        // phone-book local id so that action 3 can find the contact again.
        PhoneBookContact matched_contact = PhoneBookCache.getContactByPhone(JID.getNameFromFullID(contactJid));
        if (matched_contact != null)
        {
            items.put(R.string.ft_edit_contact, 3);
            payload.putString(KEY_CONTACT_BY_PHONE_LOCAL_ID, matched_contact.localId);
        }

        // User can't add himself to his own visible list.
        if (ProfileDataManager.getJID().equals(contactJid) == false
            && contact != null && LongPollConnection.isConnected())
        {
            if (TalkContacts.isVisible(contactJid))
            {
                // Both removal entries use code 4, which onMenuItemClick handles with a single
                // setFree call.
                items.put(R.string.ft_contact_operation_rem_from_visible,  4);
            }
            else
            {
                items.put(R.string.ft_contact_operation_add_to_visible, 0);
            }

            if (TalkContacts.isIgnored(contactJid))
            {
                items.put(R.string.ft_contact_operation_rem_from_ignore,  4);
            }
            else
            {
                items.put(R.string.ft_contact_operation_add_to_ignore, 1);
            }
        }
    }

    @Override
    public void onMenuItemClick(long id, Bundle payload) {
        // The JID saved by buildContactMenu. Every action below uses it except 3, which reads the
        // phone-book id instead.
        String jid = payload.getString(KEY_CONTACT_ID);
        switch((int) id)
        {
            case 2:
                UserInfoActivity.launchFromJid(getActivity(), jid);
                break;

            case 3:
                // Resolves the stored local id to a current contact URI; a null URI makes this
                // action do nothing.
                Uri uri = PhoneBookCache.queryActualContactURI(payload.getString(KEY_CONTACT_BY_PHONE_LOCAL_ID));
                if (uri != null)
                {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setDataAndType(uri, "vnd.android.cursor.item/contact");
                    // Asks the contacts editor to finish after saving, which returns the user
                    // here.
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    try
                    {
                        // Started from the topmost activity rather than getActivity(). If no app
                        // handles the edit intent, a toast reports it instead of the exception
                        // propagating.
                        TalkActivity.getTopmostActivity().startActivity(intent);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        ToastHelper.showLong(R.string.ft_error_activity_not_found);
                    }
                }
                break;

            case 0:
                TalkContacts.setVisible(jid);
                break;

            case 1:
                // setIgnored receives the first two entries of the returned array, so the array
                // must hold at least two.
                String[] lbl = NameTool.getFullNameForChatAbility(jid);
                TalkContacts.setIgnored(jid, lbl[0], lbl[1]);
                break;

            case 4:
                TalkContacts.setFree(jid);
                break;
        }
    }

    /**
     * Serves two fixed pages from views built once in the constructor; instantiateItem re-adds the
     * same view each time rather than inflating a new one.
     */
    private class ContactsPagerAdapter extends PagerAdapter {

        private CharSequence mFirstTitle;
        private CharSequence mSecondTitle;

        private SectionListView mFirst;
        private SectionListView mSecond;

        @SuppressLint("NewApi")
        private ContactsPagerAdapter()
        {
            mFirstTitle   = FastResources.getText(R.string.ft_contacts_online_section);
            mSecondTitle  = FastResources.getText(R.string.ft_contacts_all_section);
            // Both pages inflate the same styled layout. Only the first gets footer dividers and
            // the invite header, and only the second gets floating category headers.
            mFirst        = (SectionListView) View.inflate(getActivity(), R.layout.ft_styled_section_list_view, null);
            mSecond       = (SectionListView) View.inflate(getActivity(), R.layout.ft_styled_section_list_view, null);
            mFirst.setScrollBarEnabled();
            mFirst.setFooterDividersEnabled(true);
            mSecond.setScrollBarEnabled();
            mSecond.setUseFloatingCategories(true);

            // Add the 'invite' item
            View invite_item = View.inflate(getActivity(), R.layout.ft_invite_cl_item_layout, null);
            // The tag is how the click listener recognises this header, since it is added with
            // null data.
            invite_item.setTag("invite_footer");
            mFirst.addHeaderView(invite_item, null/*data*/, true/*isSelectable*/);

            mFirst.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // The check compares view tags rather than positions, so the invite header is
                    // detected whatever its index.
                    final String footer = "invite_footer";
                    if (footer.equals(view.getTag()))
                    {
                        // Logs a custom analytics event with the button location before opening
                        // the invite screen.
                        CustomEventParams params = new CustomEventParams();
                        params.putString("ButtonLocation", "tab_Contacts");
                        DevToDev.customEvent("Invite friends button pressed", params);
                        InviteActivity.launch(getActivity(), true);
                    }
                    else
                    {
                        // For a list with header views, getAdapter() returns a wrapping adapter
                        // whose positions count the header, so position selects the right item.
                        onContactClicked((AdapterRenderable) adapterView.getAdapter().getItem(position));
                        TalkActivity activity = (TalkActivity) getActivity();
                        activity.hideActionSearch();
                    }
                }
            });
            mFirst.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // Returning true consumes the long press, so no regular click follows it.
                    onContactLongClicked((AdapterRenderable) adapterView.getAdapter().getItem(position));
                    TalkActivity activity = (TalkActivity) getActivity();
                    activity.hideActionSearch();
                    return true;
                }
            });
            // The second page reuses the first page's listeners. It has no invite header, so its
            // taps are meant to reach the contact branch of the shared tag check.
            mSecond.setOnItemClickListener(mFirst.getOnItemClickListener());
            mSecond.setOnItemLongClickListener(mFirst.getOnItemLongClickListener());
        }

        @Override
        public Parcelable saveState()
        {
            // Saves each list's own instance state under fixed keys; restoreState reads the same
            // keys back.
            Bundle state = new Bundle();
            state.putParcelable("first_page",  mFirst.onSaveInstanceState());
            state.putParcelable("second_page", mSecond.onSaveInstanceState());
            return state;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
            // Assumes the Parcelable is the Bundle built by saveState.
            Bundle bundle = (Bundle) state;
            mFirst.onRestoreInstanceState(bundle.getParcelable("first_page"));
            mSecond.onRestoreInstanceState(bundle.getParcelable("second_page"));
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Page objects are the views themselves, because instantiateItem returns them.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            switch (position)
            {
                case 0:  container.addView(mFirst);  return mFirst;
                case 1:  container.addView(mSecond); return mSecond;
            }

            return null;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the view from the container but keeps it in the adapter's fields, so a later
            // instantiateItem re-adds the same list view.
            collection.removeView((View) view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position)
            {
                case 0:  return mFirstTitle;
                case 1:  return mSecondTitle;
            }

            return null;
        }
    }
}
