/*
 * Shows a list of friend requests and lets the user act on them. Incoming requests can be accepted
 * or rejected, rows the user accepted or rejected during this visit stay on screen, and requests
 * of type 2 and 3 appear in a second section with send and cancel buttons. Button taps go to the
 * handlers, which check the network, record the choice in mAccepted or mRejected, and call
 * TalkContacts. Handlers and signals all end in ItemsAdapter.fill, which throttles rebuilds; the
 * rebuild merges both sets with TalkContacts.getFriendRequestsMap, sorts the rows and swaps them
 * into the adapter. Both sets and the list scroll state are kept across recreation through the
 * instance Bundle.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.utils.ArrayUtils;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookManager;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FriendsRequestsActivity extends TalkActivity {	
    
    /**
     * The list that shows ItemsAdapter's rows; it is set only when onCreate gets past the
     * mLoadingInterrupted check.
     */
    private ListView mList;
    /**
     * Used both as the adapter and as the lock that guards mAccepted and mRejected, since the set
     * copy in fillImpl and the handlers synchronize on this one object.
     */
    private ItemsAdapter mAdapter;
    /**
     * Requests accepted on this screen, kept so their rows stay visible as "accepted" even after
     * TalkContacts drops them from the requests map; equality is by jid.
     */
    private Set<AcceptedRequestInfo> mAccepted = new HashSet<AcceptedRequestInfo>();
    /**
     * Requests rejected on this screen, shown as rows with an ignore button until addToIgnored
     * removes them; equality is by jid.
     */
    private Set<RejectedRequestInfo> mRejected = new HashSet<RejectedRequestInfo>();
    /**
     * Scroll state read from the saved Bundle, applied once after the first data swap and then
     * cleared so later refills don't jump back.
     */
    private Parcelable mListViewState;
    /**
     * Last-visit time from before this visit started; incoming rows created after it are
     * highlighted.
     */
    private long mLastVisitTime;
    
    
    public static void launch(Activity parent) {
        parent.startActivity(new Intent(parent, FriendsRequestsActivity.class));
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saving the old visit time keeps the same rows highlighted after recreation, because
        // onCreate has already moved the stored time forward.
        state.putLong("last_visit_time", mLastVisitTime);
        state.putParcelable("list_view_state", mList.onSaveInstanceState());
        // The sets are copied into arrays under the adapter lock so a handler or fillImpl can't
        // change them during iteration.
        synchronized (mAdapter) {
            {
                AcceptedRequestInfo[] accepted_ = new AcceptedRequestInfo[mAccepted.size()];
                int index = 0;
                for (AcceptedRequestInfo info : mAccepted) accepted_[index++] = info;
                state.putParcelableArray("accepted", accepted_);
            }{
                RejectedRequestInfo[] rejected_ = new RejectedRequestInfo[mRejected.size()];
                int index = 0;
                for (RejectedRequestInfo info : mRejected) rejected_[index++] = info;
                state.putParcelableArray("rejected", rejected_);
            }
        }
    }


    /**
     * Rebuilds mListViewState and both sets from a Bundle written by onSaveInstanceState. onCreate
     * calls it before prepareUI, so the first fill already includes the restored accepted and
     * rejected rows.
     */
    public void onRestoreInstanceStateA(Bundle state) {        
        mListViewState = state.getParcelable("list_view_state");{
            Parcelable[] accepted_parcelable = state.getParcelableArray("accepted");
            
            // The Bundle returns Parcelable[], so each element is cast one by one into a typed
            // array before it is added to the set.
            AcceptedRequestInfo[] accepted = new AcceptedRequestInfo[accepted_parcelable.length];
            int i;
            for (i = 0; i < accepted.length; ++i) accepted[i] = (AcceptedRequestInfo)accepted_parcelable[i];
            
            for (AcceptedRequestInfo info : accepted) mAccepted.add(info);
        }{
            Parcelable[] rejected_parcelable = state.getParcelableArray("rejected");
            
            RejectedRequestInfo[] rejected = new RejectedRequestInfo[rejected_parcelable.length];
            for (int i = 0; i < rejected.length; ++i) rejected[i] = (RejectedRequestInfo)rejected_parcelable[i];
            
            for (RejectedRequestInfo info : rejected) mRejected.add(info);
        }
    }
    
    
    @Override
    public void onCreate(Bundle state) {
        // Subscribes this screen to the three signals that onSignal answers with a refill.
        super.onCreate(state, new int[] {Signals.SIGNAL_FRIEND_REQUESTS_UPDATED, Signals.SIGNAL_PRIVACY_UPDATED, Signals.SIGNAL_XMPP_VCARD_UPDATED});
        // On a fresh start the last-visit time is read before updateLastFriendReqVisitTime below
        // overwrites it; on recreation the saved value is used instead.
        if (state == null) {
            mLastVisitTime = TalkContacts.getLastFriendReqVisitTime();
        }
        else {
            mLastVisitTime = state.getLong("last_visit_time");
        }
        // These window flags let the screen show and wake the device over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // When loading was interrupted no views are set up and mAdapter stays null, which onSignal
        // checks for.
        if (!mLoadingInterrupted) {
            setContentView(R.layout.ft_friends_requests_window);
            findViews();
            // Notifications are cleared only on a fresh start, not when the activity is recreated
            // from saved state.
            if (state != null) onRestoreInstanceStateA(state);
            else clearIncomingNotifications();
            prepareUI();
            TalkContacts.updateLastFriendReqVisitTime();
        }
    }

    
    @Override
    protected void onSignal(int signal, Object... args) {
        // All three signals lead to the same throttled refill.
        switch (signal) {
            case Signals.SIGNAL_XMPP_VCARD_UPDATED:
            case Signals.SIGNAL_FRIEND_REQUESTS_UPDATED:
            case Signals.SIGNAL_PRIVACY_UPDATED:
                if (mAdapter != null) {
                    mAdapter.fill();
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records the visit again on exit, so requests that arrived while the screen was open
        // aren't highlighted on the next visit.
        TalkContacts.updateLastFriendReqVisitTime();
    }

        
    private void findViews() {
        mList = (ListView)findViewById(R.id.ft_list);
    }
    
    
    private void prepareUI() {
        mAdapter = new ItemsAdapter();
        mAdapter.fill();
        mList.setAdapter(mAdapter);        
    }

    
    private void openChat(String jid) {
        MainActivity.launch(jid);
    }

    
    /**
     * Removes the rejected row for jid under the adapter lock, refills, and then marks the contact
     * as ignored. Connectivity is checked with LongPollConnection here, while the other handlers
     * use Network.
     */
    private void addToIgnored(String jid, String first_name, String last_name) {
        if (!LongPollConnection.isConnected()) {
            ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
        }
        else {
            synchronized (mAdapter) {
                RejectedRequestInfo info_to_remove = null;
                // RejectedRequestInfo.equals accepts a String, so the loop can match the jid
                // directly; if nothing matches, remove(null) does nothing.
                for (RejectedRequestInfo info : mRejected) {
                    if (info.equals(jid)) {
                        info_to_remove = info;
                        break;
                    }
                }
                mRejected.remove(info_to_remove);
                mAdapter.fill();
            }
            TalkContacts.setIgnored(jid, first_name, last_name);
        }
    }

    
    /**
     * The request is recorded as accepted before the server call, so the row turns into an
     * "accepted" row on the next fill. Because the set compares by jid, a second accept for the
     * same jid keeps the first entry.
     */
    private void acceptRequest(String jid, String[] raw_name, long created) {
        if(!Network.isNetworkAvailable()) {
            ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
        }
        else {
            synchronized (mAdapter) {
                mAccepted.add(new AcceptedRequestInfo(jid, raw_name, created));
                mAdapter.fill();
            }            
            TalkContacts.sendInviteAff(jid);
        }
    }

    
    /**
     * Works like acceptRequest, but the row becomes a "rejected" row and sendInviteNeg is called.
     */
    private void rejectRequest(String jid, String[] raw_name, long created) {
        if(!Network.isNetworkAvailable()) {
            ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
        }
        else {
            synchronized (mAdapter) {
                mRejected.add(new RejectedRequestInfo(jid, raw_name, created));
                mAdapter.fill();
            }            
            TalkContacts.sendInviteNeg(jid);
        }
    }

    
    private void sendRequest(String jid) {
        if(!Network.isNetworkAvailable()) {
            ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
        }
        else {
            TalkContacts.sendInvite(jid);
        }
    }

    
    private void cancelRequest(String jid) {
        if(!Network.isNetworkAvailable()) {
            ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
        }
        else {
            TalkContacts.sendInviteCancel(jid);
        }
    }

    
    /**
     * For each jid that has a pending request, sends a signal to clear its notification, then one
     * more signal to clear the combined notification.
     */
    private void clearIncomingNotifications() {
        final Set<String> jids = TalkContacts.getFriendRequestsJids();
    
        for (String jid : jids) {
            Signals.sendSignal(Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY, jid);
        }
        Signals.sendSignal(Signals.SIGNAL_CLEAR_COMPLEX_FRIEND_REQUEST);
    }
    
    
    private class ItemsAdapter extends BaseAdapter {
        
        /**
         * Throttle window in milliseconds, checked against SystemClock.elapsedRealtime in fill.
         */
        private static final long DELICATE_UPDATE_DELAY = 500L;
        
        /**
         * Rows currently shown; they are replaced only inside the task posted at the end of
         * fillImpl, while holding this adapter's lock.
         */
        private ArrayList<AdapterRenderable> mItems = new ArrayList<AdapterRenderable>();
        
        /**
         * Time of the last fill request or last delayed fill, which fill compares against to
         * decide whether the adapter has been idle.
         */
        private long mLastFillTime;
        /**
         * True while a delayed mDelicateFiller is pending, so that at most one is queued at a
         * time.
         */
        private boolean mFillRequested;
        
        /**
         * Runs the full rebuild on the "adapter_builders" MT queue and logs how long it took.
         */
        private MTTask mFillTask = new MTTask() {
            @Override
            public void execute() {
                long start_ms = SystemClock.uptimeMillis();
                
                fillImpl();
                
                if (LOG.isLogEnabled()) LOG.DO("FriendsRequests", "Fill time: " + (SystemClock.uptimeMillis() - start_ms));
            }
        };
        
        /**
         * Clears the pending flag, queues the rebuild, and restarts the idle timer.
         */
        private MTTask mDelicateFiller = new MTTask() {
            @Override
            public void execute() {
                mFillRequested = false;
                MT.post("adapter_builders", mFillTask);
                mLastFillTime = SystemClock.elapsedRealtime();
            }
        };
        
        
        // Fills at once if idle long enough, otherwise coalesces requests into one delayed fill.
        private void fill() {
            // Example: a call at t=0 after a quiet period runs a fill at once and also queues a
            // delayed one for t=500. A call at t=100 is not more than 500 after the last call, and
            // a fill is already pending, so nothing new is queued. At t=500 the delayed fill
            // covers the t=100 change.
            long now = SystemClock.elapsedRealtime();
            if (now - mLastFillTime > DELICATE_UPDATE_DELAY) {
                mDelicateFiller.run();
            }
            // The timer moves forward on every call, so a steady stream of calls keeps getting
            // folded into the pending delayed fill instead of triggering immediate ones.
            mLastFillTime = now;
            if (!mFillRequested) {
                MT.post(mDelicateFiller, DELICATE_UPDATE_DELAY);
            }
            mFillRequested = true;
        }

        
        /**
         * Builds a new row list from copies of the local sets and the current requests map, then
         * posts a task that swaps it in. Only the swap step touches mItems and the views.
         */
        private void fillImpl() {
            final Set<AcceptedRequestInfo> accepted;
            final Set<RejectedRequestInfo> rejected;
            // Works from copies taken under the lock, so taps that change the sets while the list
            // is being built don't affect this pass.
            synchronized (mAdapter) {
                accepted = new HashSet<AcceptedRequestInfo>(mAccepted);
                rejected = new HashSet<RejectedRequestInfo>(mRejected);
            }
            
            final Map<String, TalkContacts.FriendReqInfo> all_requests = TalkContacts.getFriendRequestsMap();
            
            final ArrayList<Item> requests = new ArrayList<Item>();
            final ArrayList<Item> known = new ArrayList<Item>();
            
            if (accepted != null) {
            	String[] src_name;
            	String sort_name;
            	CharSequence display_name;
                for (AcceptedRequestInfo info : accepted) {
                	src_name = info.getRawName();
                	sort_name = info.getSortName();
                	display_name = info.getDisplayName();
                    // Accepted rows come from the saved name and creation time, not from the
                    // requests map, so they stay even after the server no longer lists the
                    // request.
                    requests.add(new Item(info.mJid, src_name, sort_name, display_name, Item.TYPE_IN_ACCEPTED, info.mCreated));
                }
            }
            
            for (TalkContacts.FriendReqInfo info : all_requests.values()) {
                // A jid the user already acted on is shown only as its accepted or rejected row,
                // never also as a live request.
                if (ArrayUtils.contains(accepted, info.getJID()) || ArrayUtils.contains(rejected, info.getJID())) continue;
                
                // Type 1 entries become incoming rows; types 2 and 3 go to the second section, and
                // any other type is left out.
                if (info.getType() == 1) {
                    requests.add(new Item(info, Item.TYPE_IN));
                }
                if (info.getType() == 2 || info.getType() == 3) {
                    known.add(new Item(info, Item.TYPE_OUT));
                }
            }
            
            if (rejected != null) {
            	String[] src_name;
            	String sort_name;
            	CharSequence display_name;
                for (RejectedRequestInfo info : rejected) {
                	src_name = info.getRawName();
                	sort_name = info.getSortName();
                	display_name = info.getDisplayName();
                    requests.add(new Item(info.mJid, src_name, sort_name, display_name, Item.TYPE_IN_REJECTED, info.mCreated));
                }
            }
            
            boolean at_least_one_present = false;

            // Accepted, rejected and incoming rows are sorted together by Item.compareTo, so they
            // mix by creation time instead of staying grouped.
            Collections.sort(requests);
            Collections.sort(known);
            
            final ArrayList<AdapterRenderable> items = new ArrayList<AdapterRenderable>();
            
            if (requests.size() == 0) {
                // The placeholder's null jid means its sort name stays unset; it is added after
                // sorting, so compareTo never sees it.
                items.add(new Item(null, null, "_", "_", Item.TYPE_IN_EMPTY, 0));
            } else {
                items.addAll(requests);
                at_least_one_present = true;
            }
            
            if (known.size() > 0) {
                // The separator comes before the second section; ItemsAdapter.isEnabled makes it
                // non-clickable.
                items.add(new LabelSeparatorPadd(FastResources.getString(R.string.ft_friends_requests_screen_additional_section)));
                items.addAll(known);
                at_least_one_present = true;
            }
            
            // When both sections are empty the placeholder is dropped and the list is hidden; the
            // placeholder only shows when the second section has rows.
            if (!at_least_one_present) {
                items.clear();
            }
            
            // A final copy is needed because the anonymous task below captures it.
            final boolean at_least_one_present_wrapper = at_least_one_present;
            
            MT.post(new MTTask() {
                @Override
                public void execute() {
                    // This lock is the same object as mAdapter, so the swap can't overlap with the
                    // set copy at the top of fillImpl.
                    synchronized (ItemsAdapter.this) {
                        mItems.clear();
                        mItems.addAll(items);

                        mList.setVisibility(at_least_one_present_wrapper? View.VISIBLE : View.GONE);

                        notifyDataSetChanged();

                        // Restored scroll state is applied only after real data is in place, and
                        // only once.
                        if (mListViewState != null) {
                            mList.onRestoreInstanceState(mListViewState);
                            mListViewState = null;
                        }
                    }
                }
            });
            
        }
        

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, which is how separators
            // become non-clickable.
            return false;
        }


        @Override
        public boolean isEnabled(int position) {
            return !(getItem(position) instanceof LabelSeparatorPadd);
        }

        
        @Override
        public int getCount() {
            return mItems.size();
        }

            
        @Override
        public AdapterRenderable getItem(int position) {
            return mItems.get(position);
        }

            
        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids change whenever rows move after a refill.
            return position;
        }        

        
        @Override
        public int getViewTypeCount() {
            return 6;
        }
        
        
        @Override
        public int getItemViewType(int position) {
            // Each row reports its own type: an Item returns its mType (0, 1, 3, 4 or 5).
            return getItem(position).getItemViewType();
        }

        
        @Override
        public View getView(int position, View cached_view, ViewGroup parent) {
            // Each row builds its own view, using the application context.
            return getItem(position).getView(TalkApplication.INSTANCE, position, cached_view, parent, this);
        }
        
    }
    
    
    /**
     * One list row: an incoming request (live, accepted or rejected), an entry in the second
     * section, or the empty placeholder. It carries the names used for display and sorting, and
     * its jid and creation time for the button handlers.
     */
    private class Item implements AdapterRenderable, Comparable<Item> {
        private String mJid;
        private int mType;
        private String[] mSrcName = new String[2];
        private String mSortName;
        private CharSequence mDisplayName;
        /**
         * For a TYPE_OUT row: true shows the "sent" label and the cancel button, false shows the
         * send button.
         */
        private boolean mHasAsk;
        private long mCreationTime;

        private static final int TYPE_OUT = 0;
        private static final int TYPE_IN = 1;
        private static final int TYPE_IN_ACCEPTED = 3;
        private static final int TYPE_IN_REJECTED = 4;
        private static final int TYPE_IN_EMPTY = 5;
        
        
        /**
         * Builds a row from a TalkContacts entry. Incoming rows take their names from the entry,
         * while TYPE_OUT rows prefer the phone-book name for the jid's phone part and fall back to
         * the entry's raw name. Either way an empty display name falls back to the formatted
         * phone, and an empty sort name falls back to the jid.
         */
        private Item(TalkContacts.FriendReqInfo info, int type) {
            mType = type;
            mJid = info.getJID();
            // Request type 2 sets the flag and type 3 clears it, so type 3 rows show the send
            // button instead of the "sent" label.
            mHasAsk = (type == TYPE_OUT) && info.getType() != 3;
            mCreationTime = info.getCreationTime();
            if (type != TYPE_OUT) {
            	mSrcName = info.getRawName();
                mDisplayName = info.getDisplayName();
                if (StringUtils.isEmpty(mDisplayName))
                {
                    mDisplayName = PhoneFormatter.formatPhone(JID.getNameFromFullID(mJid));
                }
                mSortName = info.getSortName();
                if (StringUtils.isEmpty(mSortName)) {
                    mSortName = mJid;
                }
            }
            else {
            	String[] full_name = PhoneBookManager.getFullNameByPhoneIncludeDesktop(JID.getNameFromFullID(mJid));
            	if (full_name == null) {
            		full_name = info.getRawName();
            	}
            	mSrcName = full_name;
                mDisplayName = NameFormatter.getForDisplay(mSrcName);
                if (StringUtils.isEmpty(mDisplayName)) {
                   mDisplayName = PhoneFormatter.formatPhone(JID.getNameFromFullID(mJid));
                }
                mSortName = NameFormatter.getForSort(mSrcName[0], mSrcName[1]);
                if (StringUtils.isEmpty(mSortName)) {
                    mSortName = mJid;
                }
            }
        }

        /**
         * Builds a row from stored values; the accepted, rejected and placeholder rows use this
         * constructor. The sort name is set only when jid is non-null, so the placeholder's "_" is
         * ignored.
         */
        private Item(String jid, String[] src_name, String sort_name, CharSequence display_name, int type, long created) {
        	mType = type;
        	mJid = jid;
        	mCreationTime = created;
        	mSrcName = src_name;
            mDisplayName = display_name;
            if (StringUtils.isEmpty(mDisplayName)) {
                mDisplayName = PhoneFormatter.formatPhone(JID.getNameFromFullID(mJid));
            }
            if (jid != null) {
                mSortName = sort_name;
                if (StringUtils.isEmpty(mSortName)) {
                    mSortName = mJid;
                }
            }
        }

        
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        
        @Override
        public char firstCharOfName() {
            return 0;
        }
        
        
        @Override
        public int getItemViewType() {
            return mType;
        }
        

        @Override
        public View getView(Context context, int position, View cached_view, View parent, final Object adapter) {
        	// Every row type inflates a new layout; the button listeners capture this row's jid,
        	// names and creation time.
        	View view = cached_view;
        	switch (mType) {
            	case TYPE_OUT : {
                    view = View.inflate(context, R.layout.ft_friend_request_item_out, null);
                    String phone_number = JID.getNameFromFullID(mJid);
                    final AvatarViewer avatar = (AvatarViewer)view.findViewById(R.id.ft_avatar);
                    final TextView name = (TextView)view.findViewById(R.id.ft_name);
                    final TextView phone = (TextView)view.findViewById(R.id.ft_phone);
                    name.setText(mDisplayName);
                    phone.setText(PhoneFormatter.formatPhone(phone_number));
                    avatar.setPartnerId(mJid, false, false);
                    // The phone line is shown only when PhoneBookCache knows a contact for that
                    // number.
                    phone.setVisibility(PhoneBookCache.getContactByPhone(phone_number) == null? View.GONE : View.VISIBLE);
                    
                    final View sent_label = view.findViewById(R.id.ft_friend_request_sent_label);
                    final View send_btn = view.findViewById(R.id.ft_friend_request_send);
                    final View cancel_btn = view.findViewById(R.id.ft_friend_request_cancel);
                    final boolean has_ask = mHasAsk;
                    sent_label.setVisibility(has_ask ? View.VISIBLE : View.GONE);
                    send_btn.setVisibility(has_ask ? View.GONE : View.VISIBLE);
                    // The cancel button follows the "sent" label: both show when a request was
                    // sent, and both hide when the send button shows.
                    cancel_btn.setVisibility(sent_label.getVisibility());
                    send_btn.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 sendRequest(mJid);
                             }
                    });
                    cancel_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelRequest(mJid);
                            }
                    });
                    }
                    break;
                case Item.TYPE_IN : {
                    view = View.inflate(context, R.layout.ft_friend_request_item_in, null);
                    final AvatarViewer avatar = (AvatarViewer)view.findViewById(R.id.ft_avatar);
                    final TextView name = (TextView)view.findViewById(R.id.ft_name);
                    final TextView phone = (TextView)view.findViewById(R.id.ft_phone);
                    name.setText(mDisplayName);
                    phone.setText(PhoneFormatter.formatPhone(JID.getNameFromFullID(mJid)));
                    avatar.setPartnerId(mJid, false, false);
                    final View accept_btn = view.findViewById(R.id.ft_friend_request_accept);
                    // The reject action is bound to the view with id ft_friend_request_cancel in
                    // the incoming layout.
                    final View reject_btn = view.findViewById(R.id.ft_friend_request_cancel);
                    accept_btn.setOnClickListener(new View.OnClickListener() {
                    	@Override
                         public void onClick(View v) {
                             acceptRequest(mJid, mSrcName, mCreationTime);
                        }
                    });
                    reject_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                             rejectRequest(mJid, mSrcName, mCreationTime);
                        }
                    });
                    // A row is highlighted when it was created after the previous visit; a
                    // last-visit time of 0 turns highlighting off.
                    if (mCreationTime > mLastVisitTime && mLastVisitTime != 0) {
                    	view.setBackgroundColor(0xffe5ecf2); 
                    }
                    else {
                    	view.setBackgroundResource(0);
                    }
                    }
                    break;
                case Item.TYPE_IN_ACCEPTED : {
                	view = View.inflate(context, R.layout.ft_friend_request_item_accepted, null);
                	final AvatarViewer avatar = (AvatarViewer)view.findViewById(R.id.ft_avatar);
                    final TextView name = (TextView)view.findViewById(R.id.ft_name);
                    final TextView phone = (TextView)view.findViewById(R.id.ft_phone);
                    name.setText(mDisplayName);
                    phone.setText(PhoneFormatter.formatPhone(JID.getNameFromFullID(mJid)));
                    avatar.setPartnerId(mJid, false, false);
                    final View goto_chat_btn = view.findViewById(R.id.ft_friend_request_gotochat);
                    goto_chat_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                         public void onClick(View v) {
                             openChat(mJid);
                        }
                    });
                    }
	                break;           		
                case Item.TYPE_IN_REJECTED : {
                    view = View.inflate(context, R.layout.ft_friend_request_item_rejected, null);
                    final AvatarViewer avatar = (AvatarViewer)view.findViewById(R.id.ft_avatar);
                    final TextView name = (TextView)view.findViewById(R.id.ft_name);
                    final TextView phone = (TextView)view.findViewById(R.id.ft_phone);
                    name.setText(mDisplayName);
                    phone.setText(PhoneFormatter.formatPhone(JID.getNameFromFullID(mJid)));
                    avatar.setPartnerId(mJid, false, false);
                    final View ignore_btn = view.findViewById(R.id.ft_friend_request_ignore);
                    ignore_btn.setOnClickListener(new View.OnClickListener() {
                    	@Override
                         public void onClick(View v) {
                             // The ignore action passes the stored first and last name, taken from
                             // the two-slot raw name array.
                             addToIgnored(mJid, mSrcName[0], mSrcName[1]);
                        }
                    });
                    }
                    break;
                case Item.TYPE_IN_EMPTY :
                	view = View.inflate(context, R.layout.ft_friend_request_item_empty, null);
            }
            ((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            return view;
        }
        

        @Override
        public int compareTo(Item another) {
            int name_compare;
            if (mCreationTime < another.mCreationTime) {
                name_compare = 1;
            } 
            else if (mCreationTime  > another.mCreationTime) {
                name_compare = -1;
            }
            else {
                name_compare = mSortName.compareToIgnoreCase(another.mSortName);
                if (name_compare == 0) {
                    name_compare = mJid.compareToIgnoreCase(another.mJid);
                }
            }
            return name_compare;
        }

    }

    
	/**
	 * The locally saved record of a rejected request: jid, first and last name, and creation time,
	 * enough to redraw the row and to parcel it into the instance Bundle.
	 */
	private static class RejectedRequestInfo implements Parcelable {
            
        private String mJid;
        private String mFirstName;
        private String mLastName;
        private long mCreated;
        
        private RejectedRequestInfo(){}

        /**
         * raw_name must have at least two slots: index 0 is the first name and index 1 the last
         * name.
         */
        private RejectedRequestInfo(String jid, String[] raw_name, long created) {
            mJid = jid;
            mFirstName = raw_name[0];
            mLastName = raw_name[1];
            mCreated = created;
        }

        
        private String[] getRawName() {
            return new String[] {mFirstName, mLastName};
        }

        
        private String getSortName() {
            return NameFormatter.getForSort(mFirstName, mLastName);
        }

        
        private CharSequence getDisplayName() {
            return NameFormatter.getForDisplay(mFirstName, mLastName);
        }

        
        /**
         * hashCode and equals use only the jid, so the set holds at most one record per jid.
         */
        @Override
        public int hashCode() {
            return mJid.hashCode();
        }

        
        @Override
        public boolean equals(Object object) {
            if (object instanceof RejectedRequestInfo) {
                return ((RejectedRequestInfo)object).mJid.equals(mJid);
            }
            // Matching a plain String jid lets addToIgnored find the record by jid.
            if (object instanceof String) {
                return ((String)object).equals(mJid);
            }
            return false;
        }
        
        @Override
    	public int describeContents() {
    		return 0;
    	}

    	/**
    	 * The field order here must match createFromParcel: jid, first name, last name, creation
    	 * time.
    	 */
    	@Override
    	public void writeToParcel(Parcel parcel, int flags) {
    		parcel.writeString(mJid);
    		parcel.writeString(mFirstName);
    		parcel.writeString(mLastName);
    		parcel.writeLong(mCreated);
    	}
    	
    	public static final Parcelable.Creator<RejectedRequestInfo> CREATOR = 
    			new Parcelable.Creator<FriendsRequestsActivity.RejectedRequestInfo>()
    	{
    		public RejectedRequestInfo createFromParcel(Parcel source) {
    			RejectedRequestInfo info = new RejectedRequestInfo();
    			info.mJid = source.readString();
    			info.mFirstName = source.readString();
    			info.mLastName = source.readString();
    			info.mCreated = source.readLong();
    			return info;
    		}
    		
    		public RejectedRequestInfo[] newArray(int size) {
    			return new RejectedRequestInfo[size];
    		}
    	};
        
    }

    
	/**
	 * The locally saved record of an accepted request, with the same fields and parceling as
	 * RejectedRequestInfo; it keeps the accepted row on screen.
	 */
	private static class AcceptedRequestInfo implements Parcelable {
            
        private String mJid;
        private String mFirstName;
        private String mLastName;
        private long mCreated;

        private AcceptedRequestInfo() {}
        
        
        /**
         * raw_name must have at least two slots: index 0 is the first name and index 1 the last
         * name.
         */
        private AcceptedRequestInfo(String jid, String[] raw_name, long created) {
            mJid = jid;
            mFirstName = raw_name[0];
            mLastName = raw_name[1];
            mCreated = created;
        }
        
        
        private String[] getRawName() {
            return new String[] {mFirstName, mLastName};
        }

        
        private String getSortName() {
            return NameFormatter.getForSort(mFirstName, mLastName);
        }

        
        private CharSequence getDisplayName() {
            return NameFormatter.getForDisplay(mFirstName, mLastName);
        }

        
        /**
         * Identity is the jid alone, so accepting the same jid twice keeps only the first record
         * in mAccepted.
         */
        @Override
        public int hashCode() {
            return mJid.hashCode();
        }

        
        @Override
        public boolean equals(Object object) {
            if (object instanceof AcceptedRequestInfo) {
                return ((AcceptedRequestInfo)object).mJid.equals(mJid);
            }
            if (object instanceof String) {
                return ((String)object).equals(mJid);
            }
            return false;
        }
        
        @Override
    	public int describeContents() {
    		return 0;
    	}

    	/**
    	 * The field order here must match createFromParcel below.
    	 */
    	@Override
    	public void writeToParcel(Parcel parcel, int flags) {
    		parcel.writeString(mJid);
    		parcel.writeString(mFirstName);
    		parcel.writeString(mLastName);
    		parcel.writeLong(mCreated);
    	}
    	
    	public static final Parcelable.Creator<AcceptedRequestInfo> CREATOR = 
    			new Parcelable.Creator<FriendsRequestsActivity.AcceptedRequestInfo>()
    	{
    		public AcceptedRequestInfo createFromParcel(Parcel source) {
    			AcceptedRequestInfo info = new AcceptedRequestInfo();
    			info.mJid = source.readString();
    			info.mFirstName = source.readString();
    			info.mLastName = source.readString();
    			info.mCreated = source.readLong();
    			return info;
    		}
    		
    		public AcceptedRequestInfo[] newArray(int size) {
    			return new AcceptedRequestInfo[size];
    		}
    	};
        
    }

    
}
