/*
 * Shows the chat list as a two-page pager, recent chats and favorites, whose lists are backed by
 * adapters obtained from ChatManager. onCreate builds the search bar listener, the empty-state
 * hints and the pager adapter, and onCreateView later binds that adapter to the pager and picks
 * the starting page. Tapping a row opens the chat; long-pressing opens a MenuDialog whose choice
 * returns through onMenuItemClick, and the remove-data item asks for confirmation through
 * OkCancelDialog before onOk sends the request. onDestroy undoes the adapter and search listener
 * bindings made in onCreate.
 */
package com.brarefen.im.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.history.HistoryRequestsManager;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.PinnedWrapper;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.AdvancedSettingsActivity;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.CreateMucActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.ViewPagerTabs;
import com.brarefen.im.ui.dialogs.MenuDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.ToastHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class ChatsFragment extends TalkFragment implements MenuDialog.OnMenuDialogListener, OkCancelDialog.OnDialogActionListener {
    /**
     * Page index of the recent chats list; the favorites page is this index plus one.
     */
    private static final int PAGER_POSITION_RECENT = 0;
    /**
     * SettingsManager key holding the last selected page, read when the view is created fresh.
     */
    private static final String SETTINGS_KEY_PAGER_POSITION = "chats_pager_position";
    
    /**
     * Bundle key that carries a chat partner's JID from the long-press menu and the confirmation
     * dialog back to their callbacks.
     */
    private static final String KEY_PARTNER_ID = "partner_id";
    
    /**
     * Request codes that tell onOk which confirmation was accepted.
     */
    private static final int REQUEST_REMOVE_CHAT_HISTORY = 1; 
    private static final int REQUEST_REMOVE_MUC_HISTORY = 2;
    
    private ViewPager mPager;
    private ChatsPagerAdapter mPageAdapter;
    
    private View mNoChatsHint;
    private View mNoFavoritesHint;
    
    public static ChatsFragment getInstance() {
        ChatsFragment fragment = new ChatsFragment();
        return fragment;
    }

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private TalkActivity.SearchBarListener mSearchBarListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final TalkActivity activity = (TalkActivity)getActivity();

        // Search calls are forwarded to both adapters, so the recent and favorites pages filter
        // together.
        mSearchBarListener = new TalkActivity.SearchBarListener() {
            public void onSearchStop() {
                ChatManager.asAdapter().onSearchStop();
                ChatManager.asFavoritesAdapter().onSearchStop();
                
                if (mPageAdapter != null) {
                    // Restore empty views.
                    ListView listView = mPageAdapter.mFirstList;
                    if (listView != null) {
                        listView.setEmptyView(mNoChatsHint);
                    }
                    
                    listView = mPageAdapter.mSecondList;
                    if (listView != null) {
                        listView.setEmptyView(mNoFavoritesHint);
                    }
                }
            }
            
            public void onSearchStart() {
                if (mPageAdapter != null) {
                    // Detach empty views while searching.
                    ListView listView = mPageAdapter.mFirstList;
                    if (listView != null) {
                        listView.setEmptyView(null);
                    }
                    
                    listView = mPageAdapter.mSecondList;
                    if (listView != null) {
                        listView.setEmptyView(null);
                    }
                    
                    // The adapters are told about search start only when the pager adapter exists,
                    // whereas onSearchStop notifies them in every case.
                    ChatManager.asAdapter().onSearchStart();
                    ChatManager.asFavoritesAdapter().onSearchStart();
                }
            }
            
            public void onSearch(String text) {
                ChatManager.asAdapter().performSearch(text);
                ChatManager.asFavoritesAdapter().performSearch(text);
            }
        };
        
        ChatManager.asAdapter().setServiceContactVisibility(true);
        ChatManager.asFavoritesAdapter().setServiceContactVisibility(true);
        
        activity.setSearchBarListener(mSearchBarListener);
        
        // Create empty hint views.
        mNoChatsHint = buildEmptyHint(R.string.ft_chats_fragment_no_chats_hint, R.drawable.ft_ic_watermark_recent);
        mNoFavoritesHint = buildEmptyHint(R.string.ft_chats_fragment_no_favorites_hint, R.drawable.ft_ic_watermark_favorites);
        
        // The hints must exist before the pager adapter is constructed, because its constructor
        // sets them as empty views and adds them to the page layouts; the adapter is built here so
        // onCreateView can bind it to the pager.
        mPageAdapter = new ChatsPagerAdapter();
        mPageAdapter.mFirstList.setAdapter(ChatManager.asAdapter());
        mPageAdapter.mSecondList.setAdapter(ChatManager.asFavoritesAdapter());
    }
    
    /**
     * Builds a centred text view with an icon above the text, used as a list's empty view.
     */
    private View buildEmptyHint(int idText, int idImage) {
        TextView info = new TextView(getActivity());
        
        Drawable iconImage = FastResources.getDrawable(idImage);
        // setCompoundDrawables draws with the drawable's current bounds, so they are set to its
        // intrinsic size first; without this the icon would have no size.
        iconImage.setBounds(0, 0, iconImage.getIntrinsicWidth(), iconImage.getIntrinsicHeight());
        info.setCompoundDrawables(null, iconImage, null, null);
        info.setCompoundDrawablePadding(FastResources.intByDensity(10));
        
        info.setText(idText);
        // Size 16 is in scaled pixels, the default unit of setTextSize.
        info.setTextSize(16);
        info.setTextColor(0xff9fb3c8);
        info.setGravity(Gravity.CENTER);
        // The light sans-serif family is requested only on Ice Cream Sandwich and later; older
        // devices keep the default typeface.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            info.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
        // The extra bottom padding makes the wrapped view taller with empty space below the text,
        // so when the view is centred the icon and text sit above the page centre.
        info.setPadding(0, 0, 0, FastResources.intByDensity(40));
        return info;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the pager adapter and the ChatManager adapters from their views before the
        // adapter reference is dropped.
        mPager.setAdapter(null);
        
        mPageAdapter.mFirstList.setAdapter(null);
        mPageAdapter.mSecondList.setAdapter(null);
        mPageAdapter = null;
        
        final TalkActivity activity = (TalkActivity)getActivity();
        activity.removeSearchBarListener(mSearchBarListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ft_chats_fragment, null);
        
        layout.findViewById(R.id.ft_chats_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateMucActivity.launch(getActivity(), null);
            }
        });
        
        layout.findViewById(R.id.ft_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvancedSettingsActivity.launch(getActivity());
            }
        });
        
        layout.findViewById(R.id.ft_chats_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkActivity activity = (TalkActivity) getActivity();
                activity.showActionSearch();
            }
        });
        
        mPager = (ViewPager) layout.findViewById(R.id.ft_chats_pager);
        mPager.setAdapter(mPageAdapter);
        // Only on a fresh start; after recreation the ViewPager restores its own saved page.
        if (savedInstanceState == null) {
            int pagerPosition = PAGER_POSITION_RECENT;

            // Unread chats outside favorites force the recent page; otherwise the last selected
            // page is reopened. For example, a non-pinned contact with 3 unread messages opens
            // page 0 even if the stored position is 1.
            if (hasUnreadNotPinnedPartners()) {
                pagerPosition = PAGER_POSITION_RECENT;
            }
            else {
                pagerPosition = SettingsManager.getInteger(SETTINGS_KEY_PAGER_POSITION);
            }
            
            mPager.setCurrentItem(pagerPosition);
        }
            
        ViewPagerTabs tabs = (ViewPagerTabs) layout.findViewById(R.id.ft_chats_tabs);
        // Labels are added in page order: recent first, then favorites.
        tabs.addPageLabel(R.string.ft_chats_category_recent);
        tabs.addPageLabel(R.string.ft_chats_category_favorites);
        tabs.bindViewPager(mPager);
        
        // Every page change is saved so the next fresh view can reopen that page.
        tabs.setOnPageSelectedListener(new ViewPagerTabs.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                SettingsManager.putInteger(SETTINGS_KEY_PAGER_POSITION, position);
            }
        });
        
        return layout;
    }
    
    /**
     * Only ChatPairInfo rows open a chat; other row types are ignored.
     */
    private void onItemClicked(Object item) {
        if (item instanceof ChatManager.ChatPairInfo) {
            ChatManager.ChatPairInfo chatPairInfo = (ChatManager.ChatPairInfo) item;
            onChatInfoClicked(chatPairInfo.getPartnerId());
        }
    }
    
    /**
     * Opens the chat only if the partner is still known, as a room for a conference JID or as a
     * contact otherwise; an unknown JID does nothing.
     */
    private void onChatInfoClicked(String jid) {
        if (JID.itIsConference(jid)) {
            if (Rooms.hasRoomWithJid(jid)) {
                ChatHolderActivity.launch(TalkActivity.getTopmostActivity(), jid);
            }
        }
        else {
            if (TalkContacts.hasContactWithJid(jid)) {
                ChatHolderActivity.launch(TalkActivity.getTopmostActivity(), jid);
            }
        }
    }

    private void onItemLongClicked(Object item) {
        if (item instanceof ChatManager.ChatPairInfo) {
            ChatManager.ChatPairInfo chatPairInfo = (ChatManager.ChatPairInfo) item;

            // The menu is a dialog fragment, so it is not shown while the activity is saving its
            // state.
            if (!((TalkActivity)getActivity()).isSavingState()) {
                String jid = chatPairInfo.getPartnerId();
                
                LinkedHashMap<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
                // The partner JID rides in args and comes back to onMenuItemClick together with
                // the selected item id.
                Bundle args = new Bundle();
                args.putString(KEY_PARTNER_ID, jid);
                
                buildChatMenu(jid, items);
                
                MenuDialog.show(this, FastResources.getString(R.string.ft_chats_fragment_chat_menu_title), items, args);
            }
        }
    }
    
    /**
     * Fills items with pairs of string resource id and action id, where 1 removes from favorites,
     * 2 adds to favorites and 0 removes all data. LinkedHashMap keeps insertion order, so the
     * favorites toggle is listed before the remove-data item.
     */
    private void buildChatMenu(String jid, LinkedHashMap<Integer, Integer> items) {
        if (PinnedWrapper.isPinned(jid)) {
            items.put(R.string.ft_chats_remove_from_favorites, 1);
        }
        else {
            items.put(R.string.ft_chats_add_to_favorites, 2);
        }
        
        // The remove-data label differs for conferences and one-to-one chats, but both map to
        // action 0.
        items.put((JID.itIsConference(jid) ? R.string.ft_muc_remove_all_data : R.string.ft_chat_remove_all_data), 0);
    }

    @Override
    public void onMenuItemClick(long id, Bundle args) {
        String jid = args.getString(KEY_PARTNER_ID);
        
        switch ((int)id) {
        case 0: // remove all data
            // The JID is passed on as payload so onOk can read it under the same key.
            Bundle payload = new Bundle();
            payload.putString(KEY_PARTNER_ID, jid);
            
            // Conference and chat removal use different warnings and request codes, and onOk
            // branches on the request code.
            if (JID.itIsConference(jid)) {
                new OkCancelDialog.Builder(this, true)
                    .setMessage(R.string.ft_remove_muc_history_warning)
                    .setRequestCode(REQUEST_REMOVE_MUC_HISTORY)
                    .setPayload(payload)
                    .show();
            }
            else {
                new OkCancelDialog.Builder(this, true)
                    .setMessage(R.string.ft_remove_chat_history_warning)
                    .setRequestCode(REQUEST_REMOVE_CHAT_HISTORY)
                    .setPayload(payload)
                    .show();
            }
            break;
            
        case 1: // Remove from favorites
            // Case 1 checks connectivity and, when connected, falls into case 2; because id is
            // still 1 there, setPinned receives false and unpins. When offline, this break keeps
            // the toast from showing twice.
            if (!LongPollConnection.isConnected()) {
                ToastHelper.showShort(R.string.ft_error_internet_is_unavailable);
                break;
            }
            // ! Fall-through ! //
        case 2: // add to favorites
            if (!LongPollConnection.isConnected()) {
                ToastHelper.showShort(R.string.ft_error_internet_is_unavailable);
                break;
            }
            // The flag is true only for id 2: adding gives setPinned(jid, true), removing gives
            // setPinned(jid, false).
            TalkProto.setPinned(jid, 2 == id);
            break;
        }
    }

    @Override
    public void onOk(int request, Bundle args) {
        switch (request) {
            case REQUEST_REMOVE_CHAT_HISTORY:
                // Both removals need the long-poll connection; when offline only a toast is shown
                // and nothing is sent.
                if (!LongPollConnection.isConnected()) {
                    ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
                } else {
                    // Show indeterminate progress.
                    final TalkActivity activity = (TalkActivity)getActivity();
                    activity.showIndProgress();

                    final String jid = args.getString(KEY_PARTNER_ID);
                    
                    // The callback hides the progress indicator in both outcomes; on success it
                    // also closes the local chat, on failure it shows an OK dialog with the error.
                    HistoryRequestsManager.RequestCallback requestCallback = new HistoryRequestsManager.RequestCallback() {
                        public void onResult(boolean success, String data) {
                            if (!success) {
                                activity.hideIndProgress();
                                OkCancelDialog.showOkDialog(ChatsFragment.this, R.string.ft_history_removal_error);
                            }
                            else {
                                ChatManager.close(jid, true);
                                activity.hideIndProgress();
                            }
                        }
                    };
                    
                    HistoryRequestsManager.performChatAllMessagesRemovalRequest(jid, requestCallback);
                }
                break;
                
            case REQUEST_REMOVE_MUC_HISTORY:
                if (!LongPollConnection.isConnected()) {
                    ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
                } else {
                    final String jid = args.getString(KEY_PARTNER_ID);
                    // Without a room entry only the local chat is closed; otherwise the room is
                    // left through Rooms.leaveRoom, and this path shows no progress indicator.
                    Rooms.Room room = Rooms.getRoom(jid);
                    if (room == null) {
                        // No such room; just close the local chat.
                        ChatManager.close(jid, true);
                    } else {
                        Rooms.leaveRoom(jid);
                    }
                }
                break;
            }
    }

    /**
     * Cancelling either confirmation needs no action.
     */
    @Override
    public void onCancel(int request, Bundle args) {
    }
    
    /**
     * Returns true at the first chat that has unread messages, is not pinned and whose partner is
     * not ignored, with conference JIDs counting even when listed as ignored. For example, an
     * ignored contact with 5 unread messages is skipped, while an unpinned conference with 1
     * unread message returns true.
     */
    private static boolean hasUnreadNotPinnedPartners() {
        ArrayList<ChatManager.ChatPair> allChats = ChatManager.getAllChats();
        Set<String> pinnedJids = PinnedWrapper.getPinned();
        Set<String> ignoredJids = TalkContacts.getIgnoredJids();
        for (ChatManager.ChatPair chatPair : allChats) {
            String partnerId = chatPair.getPartnerId();
            // Unread chat that is not pinned and not an ignored contact.
            if (chatPair.mUnreadedCount > 0 
                    && !pinnedJids.contains(partnerId) 
                    && (!ignoredJids.contains(partnerId) || JID.itIsConference(partnerId))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Serves two fixed pages, each a FrameLayout holding a list and its empty hint; the pages are
     * built once in the constructor and reused whenever the pager instantiates them.
     */
    private class ChatsPagerAdapter extends PagerAdapter {
        private FrameLayout mFirst;
        private ListView mFirstList;
        private FrameLayout mSecond;
        private ListView mSecondList;
        private CharSequence mFirstTitle;
        private CharSequence mSecondTitle;
        
        private ChatsPagerAdapter() {
            // Uses getActivity, so the adapter can only be constructed while the fragment is
            // attached, as it is in onCreate.
            Context context = getActivity();
            
            mFirstTitle = FastResources.getText(R.string.ft_contacts_online_section);
            mSecondTitle = FastResources.getText(R.string.ft_contacts_all_section);
            
            SectionListView listView1 = (SectionListView) View.inflate(context, R.layout.ft_styled_section_list_view, null);
            SectionListView listView2 = (SectionListView) View.inflate(context, R.layout.ft_styled_section_list_view, null);
            
            // Only the recent list uses floating section headers; the favorites list enables a
            // scroll bar instead.
            listView1.setUseFloatingCategories(true);
            listView2.setUseFloatingCategories(false);
            listView2.setScrollBarEnabled();
            
            // setEmptyView only toggles the hint's visibility, so each hint is also added to its
            // page below, and both hints must already exist at this point.
            listView1.setEmptyView(mNoChatsHint);
            listView2.setEmptyView(mNoFavoritesHint);
            
            // Each handler reads the item from the adapter of the list that was touched, which
            // lets both lists share one pair of listeners.
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    ((TalkActivity) getActivity()).hideActionSearch();
                    ChatsFragment.this.onItemClicked(parent.getAdapter().getItem(position));
                }
            };
            
            AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    ((TalkActivity) getActivity()).hideActionSearch();
                    ChatsFragment.this.onItemLongClicked(parent.getAdapter().getItem(position));
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            };
            
            listView1.setOnItemClickListener(onItemClickListener);
            listView1.setOnItemLongClickListener(onItemLongClickListener);
            
            listView2.setOnItemClickListener(listView1.getOnItemClickListener());
            listView2.setOnItemLongClickListener(listView1.getOnItemLongClickListener());
            
            mFirstList = listView1;
            mSecondList = listView2;
            
            // In each page the list fills the FrameLayout and the hint, added after it, is centred
            // on top.
            FrameLayout first = new FrameLayout(context);
            FrameLayout second = new FrameLayout(context);

            first.addView(mFirstList, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            second.addView(mSecondList, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            
            FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            first.addView(mNoChatsHint, layoutParams1);
            
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            second.addView(mNoFavoritesHint, layoutParams2);
            
            mFirst = first;
            mSecond = second;
        }
        
        /**
         * Saves each list's scroll state in a Bundle under its own key; restoreState expects that
         * same Bundle back.
         */
        public Parcelable saveState() { 
            Bundle pages = new Bundle();
            pages.putParcelable("first_page", mFirstList.onSaveInstanceState());
            pages.putParcelable("second_page", mSecondList.onSaveInstanceState());
            
            return pages; 
        }

        public void restoreState(Parcelable savedState, ClassLoader loader) {
            Bundle pages = (Bundle)savedState;
            mFirstList.onRestoreInstanceState(pages.getParcelable("first_page"));
            mSecondList.onRestoreInstanceState(pages.getParcelable("second_page"));
        }
        
        @Override
        public int getCount() {
            // Always two pages, recent and favorites.
            return PAGER_POSITION_RECENT + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a view matches only its
            // own key.
            return view.equals(object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            FrameLayout view = null;

            // Positions other than the two pages add nothing and return null.
            switch (position) {
                case PAGER_POSITION_RECENT:
                    collection.addView(mFirst);
                    view = mFirst;
                    break;
                
                case PAGER_POSITION_RECENT + 1:
                    collection.addView(mSecond);
                    view = mSecond;
                    break;
            }
            
            return view;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only removes the page from the pager; the FrameLayout stays in its field and is
            // added again the next time the page is instantiated.
            container.removeView((View)object);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are the strings read in the constructor; any other position gets null.
            CharSequence title = null;
            switch (position) {
                case PAGER_POSITION_RECENT:
                    title = mFirstTitle;
                    break;
                
                case PAGER_POSITION_RECENT + 1:
                    title = mSecondTitle;
                    break;
            }
            return title;
        }
    }
}
