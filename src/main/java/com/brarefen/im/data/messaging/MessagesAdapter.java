/*
 * Supplies the rows of one partner's chat to a MessagesView list. The row list is rebuilt from
 * ChatManager with a MoreHistoryButton first and a BottomPanel last. Each getView call re-arms a
 * delayed read dispatcher that advances the partner's read sid to the newest visible incoming
 * message. Binding rows near the top starts loading older local or remote history. Layout choices
 * depend on the neighbouring rows and on whether the partner id is a conference. EditHelper keeps
 * the edit-mode selection and saves it to a Bundle. setHolder must be called before any method
 * that reads mHolder.
 */
package com.brarefen.im.data.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.messaging.history.HistoryRequestsManager;
import com.brarefen.im.data.messaging.messages.BottomPanel;
import com.brarefen.im.data.messaging.messages.ChatDeviceMessage;
import com.brarefen.im.data.messaging.messages.ChatReadedMessage;
import com.brarefen.im.data.messaging.messages.ChatTimedSeparator;
import com.brarefen.im.data.messaging.messages.FriendJoinedMessage;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.messaging.messages.MoreHistoryButton;
import com.brarefen.im.data.messaging.messages.TextMessage;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.ui.controls.AvatarViewer;
import com.brarefen.im.ui.controls.BubbleView;
import com.brarefen.im.ui.controls.MessageStateMonitor;
import com.brarefen.im.ui.controls.MessagesView;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.StickerView;
import com.brarefen.im.utils.DrawingCacheSwitcher;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;

/**
 * Acts as a SectionListView.SectionProvider so ChatTimedSeparator rows can be shown as floating
 * date sections.
 */
public class MessagesAdapter extends BaseAdapter implements SectionListView.SectionProvider {
	
	private static final String TAG = "MessagesAdapter";
	private String mPartnerId;
	private Context mContext;
	/**
	 * Set by getView when it posts a history load, so binding more rows does not queue more loads
	 * until mHistoryLoadingFlagResetter, posted right after that load task, clears it.
	 */
	private boolean mHistoryLoadingLocked;
	private EditHelper mEditHelper;
	private MTTask mHistoryLoadingFlagResetter = new MTTask() {					
		@Override
		public void execute() {
			mHistoryLoadingLocked = false;
		}
	};
	
	/**
	 * Delay in milliseconds used both for the normal read dispatch and for the retry when the list
	 * and adapter are out of step.
	 */
	private static final long READ_DISPATCHER_DELAY = 250L;
	/**
	 * getView removes and re-posts this task on every call, so it runs only once binding has
	 * paused for READ_DISPATCHER_DELAY.
	 */
	private MTTask mReadDispatcher = new MTTask() {					
		@Override
		public void execute() 
		{
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Read dispatcher executed");
			}
			int latest_visible_index = mHolder.getLastVisiblePosition();
			// The list can report positions past the end after mStack has been rebuilt but before
			// the list relaid out, so the task retries instead of indexing out of range.
			if (latest_visible_index >= getCount()) {
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Read dispatcher is exiting. ListView is not synchronized with adapter. Trying to post read dispatcher.");
				}
				MT.post(mReadDispatcher, READ_DISPATCHER_DELAY);
				return;
			} else if (latest_visible_index < 0) {
				return;
			}
			// Walks up from the last visible row and acts only on the first row with direction 1
			// and a valid sid, the newest visible incoming message; older rows are never examined
			// past it.
			for (int i = latest_visible_index; i >= 0; i--) {				
				Message m = getItem(i);
				if (m != null && m.getDirection() == 1 && m.hasCorrectSid()) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Found suitable message");
					}
					long message_sid = m.getSid();
					// Example: a saved read sid of 120 and a found message sid of 110 stop here,
					// while a found sid of 130 moves the read sid forward to 130.
					if (SidManager.getReadSid(mPartnerId) >= message_sid) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Saved read sid is >= than message sid");
						}
						break;
					}
					ChatManager.updateUnreadedCoundFromReadSid(mPartnerId, message_sid, true);					
					// Recomputes the unread marker against the new read sid, so it moves below the
					// message just read.
					matchReadSidToPosition(message_sid);
					notifyDataSetChanged();					
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Read sid updated to " + message_sid + ". Messages list updated.");
					}
					break;
				}
			}
		}
	};		
	
	private BottomPanel mBottomPanel = new BottomPanel();
	private MoreHistoryButton mMoreHistoryButton = new MoreHistoryButton();	
	
	/**
	 * Index 0 always holds mMoreHistoryButton and the last index mBottomPanel, with the chat's
	 * messages between; getNextItemFor, the layout rules and updateMoreMessagesButton rely on this
	 * layout.
	 */
	private final ArrayList<Message> mStack = new ArrayList<Message>();	
	
	private MessagesView mHolder;
	/**
	 * Holds the read sid passed to matchReadSidToPosition when it found an unread row, and -1
	 * otherwise; requestMoreMessages uses it to place the marker again after positions shift.
	 */
	public long mFirstUnreadItemSid;
	
	/**
	 * Top offset in pixels for the floating date section, derived from 6 density units.
	 */
	private int mFloatingDateOffset;
	
	public MessagesAdapter(Context context, String partner_id)
	{
		mPartnerId = partner_id;
		mContext = context;
	    // Both calls run with refresh off because no list is attached yet and mHolder is still
	    // null.
	    updateMessages(false, -1);
	    updateMoreMessagesButton(false);
	    mEditHelper = new EditHelper();
	    mFloatingDateOffset = FastResources.intByDensity(6);
	}	
	
	/**
	 * Cancels a pending read dispatch and drops cached spanned text and filter marks from each
	 * message; mStack itself keeps its rows.
	 */
	public void clear() {
		MT.remove(mReadDispatcher);		
		for (Message message : mStack) {
			message.setSpannedText(null);
			message.removeFiltersMarks();
		}
	}
	
	public final void setHolder(MessagesView holder) {
		mHolder = holder;
	}
	
	/**
	 * Returns the index of the first incoming row with a valid sid above the read sid, and tells
	 * mHolder where the unread section starts. Example: rows [button, in 90, out 95, in 110,
	 * panel] with sid 100 give index 3. A sid of 0 or less, or no match, clears the marker and
	 * returns -1.
	 */
	public int matchReadSidToPosition(long sid)
	{
		mFirstUnreadItemSid = -1;
		if (sid <= 0) {
			mHolder.setUnreadSinceIndex(-1);
			return -1;
		}
		int count = getCount();
		for (int i = 0; i < count; i ++) {
			Message message = getItem(i);
			if (message.hasCorrectSid() && message.getSid() > sid && message.isIncoming()) {
				mHolder.setUnreadSinceIndex(i);
				mFirstUnreadItemSid = sid;
				return i;
			}
		}
		
		mHolder.setUnreadSinceIndex(-1);
		return -1;
	}
	
	private final void loadPreviousMessages()
	{
		// Local rows still waiting to be paged in are loaded first; only when local storage is
		// exhausted is the server asked, and only if the network is up and no request for this
		// partner is already pending.
		if (!isAllLocalMessagesLoaded())
					requestMoreMessages(ChatManager.getChatFromId(mPartnerId));
		else {
			if (!Network.isNetworkAvailable() || HistoryRequestsManager.checkID(mPartnerId)) {
				return;
			} else {
				ChatManager.ChatPair pair = ChatManager.getChatFromId(mPartnerId);
				long eldest_timestamp = pair.getEldestMessageInHistorySid();
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Eldest time: " + eldest_timestamp);
				}
				// Asks the server for up to 20 messages ending at the eldest sid known locally,
				// then issues the general history request for the partner.
				int HISTORY_REQUEST_LIMIT = 20;
				HistoryRequestsManager.requestHistoryToSid(mPartnerId, eldest_timestamp, HISTORY_REQUEST_LIMIT);
				HistoryRequestsManager.requestHistory(mPartnerId);
			}
		}
	}
	
	private boolean isAllLocalMessagesLoaded() {
		long start_ms = SystemClock.elapsedRealtime();
		ChatManager.ChatPair pair = ChatManager.getChatFromId(mPartnerId);
		// With no chat pair the history counts as fully loaded, so no loading is started.
		if (pair != null)
		{
			boolean result = !pair.checkIsMoreMessagesAvailable();
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "isAllLocalMessagesLoaded done in " + (SystemClock.elapsedRealtime() - start_ms));
			}
			return result;
		} else
			return true;
	}
	
	private boolean isAllRemoteMessagesLoaded() {
		ChatManager.ChatPair pair = ChatManager.getChatFromId(mPartnerId);
		if (pair != null) {
			return pair.checkIsHistoryTotalyLoaded();
		} else
			return true;
	}
	
	/**
	 * Called when a history request for this partner finishes, so the received messages are paged
	 * into the list with the scroll position kept.
	 */
	public void handleHistoryRequestDone()
	{
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "handleHistoryRequestDone");
		}
		ChatManager.ChatPair pair = ChatManager.getChatFromId(mPartnerId);
		if (pair != null) {
			requestMoreMessages(pair);
		}
	}
	
	/**
	 * Grows the chat by one page of older messages and rebuilds the rows while keeping the bottom
	 * visible row at the same screen offset. Example: 30 rows, first visible 10, 5 children give
	 * an anchor index of 15 and a depth of 14. After the load, 50 rows give a new index of 50 - 14
	 * - 2 = 34. With fewer than 3 children the rows are rebuilt without restoring the scroll
	 * position.
	 */
	private final void requestMoreMessages(ChatManager.ChatPair pair)
	{
		// Must run before updateMessages, which copies the chat's current message list into
		// mStack.
		pair.loadPreviousMessages();
		if (mHolder.getChildCount() >= 3) {
    		int visible_top = mHolder.getChildAt(mHolder.getChildCount() - 1).getTop();
    		int anchor_visible_index = mHolder.getFirstVisiblePosition() + mHolder.getChildCount();
    		int anchor_depth = getCount() - (anchor_visible_index + 1);
    		updateMessages(false, -1);
    		updateMoreMessagesButton(false);
    		notifyDataSetChanged();    	
    		int new_messages_count = getCount();
    		int anchor_new_index = new_messages_count - anchor_depth - 2;
    		// Older rows were prepended, so the unread marker index is computed again from the
    		// stored read sid.
    		if (mFirstUnreadItemSid >= 0) {
    			matchReadSidToPosition(mFirstUnreadItemSid);
    		}    		 
    		if (LOG.isLogEnabled())	{
    			LOG.DO(TAG, "Old index: " + (anchor_depth - 1) + "     New index: " + anchor_new_index + "     Total count: " + new_messages_count);
    		}
    		mHolder.setSelectionFromTop(anchor_new_index, visible_top);
    	} else {
        	updateMessages(false, -1);
        	updateMoreMessagesButton(false);
        	notifyDataSetChanged();
    	}
	}
	
	/**
	 * Enables the history button while the server still has history, and returns that flag.
	 */
	public final boolean updateMoreMessagesButton(boolean refresh_list)
	{				
		boolean possible_to_load_more = !isAllRemoteMessagesLoaded();
		if (possible_to_load_more) {
			mMoreHistoryButton.mEnabled = true;
		} else {
			mMoreHistoryButton.mEnabled = false;
		}
		// Leaves out the button and bottom panel rows.
		mMoreHistoryButton.mMessagesPresent = mStack.size() > 2;
		// Rebinds only the button row in place when it is on screen, instead of notifying the
		// whole list.
		if (refresh_list) {
			refreshHistoryButton();
		}
		return possible_to_load_more;
	}
	
	/**
	 * signal is used only in the log line.
	 */
	public final void updateMessages(boolean refresh_list, int signal)
	{
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "updateMessages from " + signal);
		}
		long start_ms = SystemClock.elapsedRealtime();
		
		// Rebuilding from scratch keeps the button-first and panel-last order on every update.
		mStack.clear();
		mStack.add(mMoreHistoryButton);
		ChatManager.getMessages(mStack, mPartnerId);		
		mStack.add(mBottomPanel);
	    
	    if (refresh_list) {
	    	notifyDataSetChanged();
	    }
	    if (LOG.isLogEnabled()) {
	    	LOG.DO(TAG, "updateMessages done in (refreshed: " + refresh_list + ") " + (SystemClock.elapsedRealtime() - start_ms));
	    }
	}
	
	/**
	 * Makes the chat pair reload its messages, then rebuilds rows and button state; it does
	 * nothing when no pair exists for the partner.
	 */
	public final void reloadMessages() {
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "reloadMessages");
		}
		ChatManager.ChatPair pair = ChatManager.getChatFromId(mPartnerId);
		if (pair != null) {
			pair.reloadMessages();
			updateMessages(false, -1);
	        updateMoreMessagesButton(false);
	        notifyDataSetChanged();
		}
	}
	
	/**
	 * Tracks which outgoing messages are selected in edit mode, keyed by a Long sid or, without
	 * one, by the message UUID.
	 */
	public class EditHelper {
		
		private static final String STATE_MODE = "mode";
		private static final String STATE_SELECTED_SIDS = "selected_sids";
		
		private boolean mEditMode;
		/**
		 * Holds both Long and UUID keys; contains and remove compare with equals, so a newly boxed
		 * Long matches a stored one of the same value.
		 */
		private ArrayList<Object> mSelectedSids = new ArrayList<Object>();
		
		public boolean isEditMode() {
			return mEditMode;
		}
		
		public void setEditMode(boolean value) {
			mEditMode = value;
			// Leaving edit mode drops the whole selection, so it never survives into the next edit
			// session.
			if (!mEditMode) {
				mSelectedSids.clear();
			}			 
			notifyDataSetChanged();
		}
		
		/**
		 * Toggles the row at the given adapter index, and only while in edit mode and only for
		 * rows with direction 2.
		 */
		public void toggleSid(int index) {
			if (mEditMode) {
				Message message = getItem(index);
				if (message.getDirection() == 2) {
					Object sid = message.hasSid() ? Long.valueOf(message.getSid()) : message.getUUID();
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Toggle message: " + sid);
					}
					if (mSelectedSids.contains(sid)) {
						mSelectedSids.remove(sid);
					} else {
						mSelectedSids.add(sid);
					}					
					notifyDataSetChanged();
				}
			}
		}
		
		public boolean hasSid(Object sid) {
			return mSelectedSids.contains(sid);
		}
		
		public boolean hasSids() {
			return mSelectedSids.size() > 0;
		}
		
		/**
		 * Sends the selected keys to TalkProto for deletion; the selection list itself is left as
		 * is.
		 */
		public void removeSelectedMessages() {
			if (mSelectedSids.size() > 0) {
				TalkProto.deleteMessages(mPartnerId, mSelectedSids);
			}			
		}
		
		public int getSelectedCount() {
			return mSelectedSids.size();
		}
		
		/**
		 * Stores the mode and the selection list under the two keys so restoreInstanceState can
		 * read them back.
		 */
		private void saveInstanceState(Bundle state) {
			state.putBoolean(STATE_MODE, mEditMode);
			state.putSerializable(STATE_SELECTED_SIDS, mSelectedSids);
		}
		
		public void restoreInstanceState(Bundle state) {
			mEditMode = state.getBoolean(STATE_MODE);
			// Replaces the selection list with the one read back from the bundle.
			mSelectedSids = (ArrayList<Object>) state.getSerializable(STATE_SELECTED_SIDS);
		}		
	}
	
	public EditHelper getEditHelper() {
		return mEditHelper;
	}

	@Override
	public int getCount()
	{
		return mStack.size();
	}

	/**
	 * Positions run from 0 to getCount() - 1; an index outside that range throws from
	 * ArrayList.get.
	 */
	@Override
	public Message getItem(int position)
	{
		return mStack.get(position);
	}
	
	/**
	 * Returns null for the first row, which is always the history button.
	 */
	private Message getPrevItemFor(int position) {
		int target = position - 1;
		return target >= 0 ? mStack.get(target) : null;
	}
	
	/**
	 * Returns null for the last row, which is always the bottom panel.
	 */
	private Message getNextItemFor(int position) {
		int target = position + 1;
		return target <= mStack.size() - 1 ? mStack.get(target) : null; 
	}
	
	/**
	 * Re-renders the history button into the existing child 0, and only when list position 0 is on
	 * screen.
	 */
	public void refreshHistoryButton() {
		long start_ms = SystemClock.elapsedRealtime();
		ListView holder = mHolder;
		int child_count = holder.getChildCount();
		if (child_count == 0) {
		    return;
		}
		int first_visible_idx = holder.getFirstVisiblePosition();
		if (first_visible_idx == 0) {
			mMoreHistoryButton.getView(mContext, 0, holder.getChildAt(0), holder, this);
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "History button refreshed in " + (SystemClock.elapsedRealtime() - start_ms));
			}
		}
	}
	
	/**
	 * Rebinds each visible child by passing it to getView as the cached view; the returned view is
	 * not used, so only changes made to that child show.
	 */
	public void refreshDisplayingViews() {
		long start_ms = SystemClock.elapsedRealtime();
		ListView holder = mHolder;
		int child_count = holder.getChildCount();
		if (child_count == 0) {
		    return;
		}
		int first_visible_idx = holder.getFirstVisiblePosition();
		for (int i = 0; i < child_count; i++) {
			getView(first_visible_idx + i, holder.getChildAt(i), holder); 
		}
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Views refreshed in " + (SystemClock.elapsedRealtime() - start_ms));
		}
	}
	/**
	 * Refreshes only the author names and avatars of the visible rows, for example after contact
	 * details change.
	 */
	public void refreshDisplayingViewsVcardInfo() {
		long start_ms = SystemClock.elapsedRealtime();
		ListView holder = mHolder;
		int child_count = holder.getChildCount();
		if (child_count == 0) {
		    return;
		}
		int first_visible_idx = holder.getFirstVisiblePosition();
		for (int i = 0; i < child_count; i++) {
			updateMessageVcardInfo(first_visible_idx + i, holder.getChildAt(i)); 
		}
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Views vcard info refreshed in " + (SystemClock.elapsedRealtime() - start_ms));
		}
	}
	private void updateMessageVcardInfo(int position, View view) {
		if (position < 0 || position >= getCount()) {
			return;
		}
		Message message = getItem(position);
		if (message instanceof TextMessage) {
			View author = view.findViewById(R.id.ft_msg_author);
			AvatarViewer avatar = (AvatarViewer) view.findViewById(R.id.ft_avatar);
			// The author label is rewritten only when it is already visible and the chat is a
			// conference.
			if (author != null && ((TextView)author).getVisibility() == View.VISIBLE) {
				if (JID.itIsConference(((TextMessage) message).getPartnerId())) {
					((TextView)author).setText(NameFormatter.getForDisplay(NameTool.getFullNameForChatAbility(((TextMessage) message).getAuthor())));
				}				
			}
			// In a conference incoming avatars show the author and outgoing ones the own JID from
			// ProfileDataManager; in a one-to-one chat only incoming avatars are set, to the
			// partner.
			if (avatar != null && avatar.getVisibility() == View.VISIBLE) {
				if (JID.itIsConference(((TextMessage) message).getPartnerId())) {
					if (((TextMessage) message).getDirection() == 1) {
						avatar.setPartnerId(((TextMessage) message).getAuthor(), false, false);
					}
					else {
						avatar.setPartnerId(ProfileDataManager.getJID(), false, false);
					}
				} else {
					if (((TextMessage) message).getDirection() == 1) {
						avatar.setPartnerId(((TextMessage) message).getPartnerId(), false, false);
					}
				}
				
				
			}
			
		}
		
	}
	
	/**
	 * Updates only the sent and delivered indicators of the visible rows.
	 */
	public void refreshDisplayingViewsMessageState() {
		long start_ms = SystemClock.elapsedRealtime();
		ListView holder = mHolder;
		int child_count = holder.getChildCount();
		if (child_count == 0) {
		    return;
		}
		int first_visible_idx = holder.getFirstVisiblePosition();
		for (int i = 0; i < child_count; i++) {
			updateMessageState(first_visible_idx + i, holder.getChildAt(i)); 
		}
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Views message state refreshed in " + (SystemClock.elapsedRealtime() - start_ms));
		}
	}
	private void updateMessageState(int position, View view) {
		if (position < 0 || position >= getCount()) {
			return;
		}
		Message message = getItem(position);
			MessageStateMonitor state_monitor = 
					(MessageStateMonitor) view.findViewById(R.id.ft_message_state);		
		if (state_monitor != null) {
			state_monitor.setState(message.isSent(), message.isDelivered());	
		}		
	}
	
	/**
	 * Each visible sticker view decides for itself whether it shows the given gallery and sticker
	 * pair and reloads if so.
	 */
	public void updateSticker(int gallery_id, int sticker_id, Bitmap opt_sticker) {
		ListView holder = mHolder;
		int child_count = holder.getChildCount();
		if (child_count == 0) {
		    return;
		}
		StickerView v;
		for (int i = 0; i < child_count; i++) {
			v = (StickerView) holder.getChildAt(i).findViewById(R.id.ft_sticker);
			if ((v != null) && v.reloadStickerIfMatched(gallery_id, sticker_id, opt_sticker)) {

			}			 
		}
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so the same message gets a new id when older rows are prepended.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// BaseAdapter requires each getItemViewType result to lie in 0 to this count minus 1, so
		// every message type's view type must stay below it.
		return 41;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getItemViewType();
	}

	@Override
	public View getView(int position, View cached_view, ViewGroup parent) {
						
		// Re-arms the read dispatcher, so marking as read waits until binding settles.
		MT.remove(mReadDispatcher);
		MT.post(mReadDispatcher, READ_DISPATCHER_DELAY);
		
		if (!mHistoryLoadingLocked) {
			// A row within the top five starts a local page load while local rows remain and no
			// remote request is pending. Once local rows are exhausted, only row 0 starts a load,
			// and only while the server still has history.
			if (position < 5 && !HistoryRequestsManager.checkID(mPartnerId) && !isAllLocalMessagesLoaded()) {
				// The load is posted rather than run here because it clears and rebuilds mStack,
				// which getView is reading for this row.
				MT.post(new MTTask() {					
					@Override
					public void execute() {
						loadPreviousMessages();
					}
				});
				MT.post(mHistoryLoadingFlagResetter);
				mHistoryLoadingLocked = true;
			} else if (position == 0 && !HistoryRequestsManager.checkID(mPartnerId) && !isAllRemoteMessagesLoaded()) {
				MT.post(new MTTask() {					
					@Override
					public void execute() {
						loadPreviousMessages();
					}
				});
				MT.post(mHistoryLoadingFlagResetter);
				mHistoryLoadingLocked = true;
			}
		}
		
		Message message = getItem(position);
		Message prev_message = getPrevItemFor(position);
		Message next_message = getNextItemFor(position);
		final int item_view_type = message.getItemViewType();

		// Filters start
			
		MessagesFilters.filter(message);
		
		// Filters end
		
		long start_ms = SystemClock.elapsedRealtime();
		
		// Each Message type builds or recycles its own view from cached_view; the code below only
		// adjusts shared child views found by id.
		ViewGroup message_renderer = (ViewGroup) message.getView(mContext, position, cached_view, parent, this);				
		
		// Drawing caches are turned off for the whole row when FastResources reports
		// MAX_AVAILABLE_MEMORY of 64 or less.
		if (FastResources.MAX_AVAILABLE_MEMORY <= 64L) {
			DrawingCacheSwitcher.disableDrawingCacheHierarchical(message_renderer);
		}						
		
		message_renderer.setId(item_view_type);
		// Blocking descendant focus keeps focusable children from taking focus from the list row.
		message_renderer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		TextView time = (TextView) message_renderer.findViewById(R.id.ft_msg_time);		
		View author = message_renderer.findViewById(R.id.ft_msg_author);
		BubbleView bubble = (BubbleView) message_renderer.findViewById(R.id.ft_msg_bubble);
		AvatarViewer avatar = (AvatarViewer) message_renderer.findViewById(R.id.ft_avatar);
		MessageStateMonitor state_monitor = 
				(MessageStateMonitor) message_renderer.findViewById(R.id.ft_message_state);		

		// Only incoming messages that expose an author get their avatar made visible here; in a
		// conference it shows the author, otherwise the partner.
		if (message.isIncoming() && 
			message instanceof AuthorProvider &&
			avatar != null) 
		{
			avatar.setVisibility(View.VISIBLE);
			String partner_id = message.getPartnerId();
			if (JID.itIsConference(partner_id)) {
				avatar.setPartnerId(((AuthorProvider)message).getAuthor(), false, false);
			} else {
				avatar.setPartnerId(partner_id, false, false);
			}				
		}
		
		if (time != null)
			time.setText(message.getFormattedTime());
		
		if (state_monitor != null)
			state_monitor.setState(message.isSent(), message.isDelivered());
		
		// Recycled rows may carry a listener from an earlier message, so it is cleared before a
		// new one is set.
		if (avatar != null) {
			avatar.setOnClickListener(null);
		}
		
		if (avatar != null)
		{											
			// A conference avatar signals the author's id and a one-to-one avatar the partner's
			// id, both through SIGNAL_HIGHLIGHT_FROM_AVATAR.
			if (JID.itIsConference(message.getPartnerId())) {
				final String author_ = ((TextMessage)message).getAuthor();
				avatar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Signals.sendSignal(Signals.SIGNAL_HIGHLIGHT_FROM_AVATAR, author_);
					}
				});
			} else {				
				final String partner_ = message.getPartnerId();
				avatar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Signals.sendSignal(Signals.SIGNAL_HIGHLIGHT_FROM_AVATAR, partner_);
					}
				});
				
			}
		}
		
		if (author != null && message instanceof TextMessage) {
			TextView author_ = (TextView) author;
			TextMessage text_message = (TextMessage) message;			
			// The author name is shown in text only for incoming conference messages.
			if (message.isIncoming() && JID.itIsConference(message.getPartnerId())) {
				author_.setText(NameFormatter.getForDisplay(NameTool.getFullNameForChatAbility(text_message.getAuthor())));
			}			
		}				
		
		if (bubble != null) {
			bubble.setDirection(message.getDirection());
		}
		
		String partner_id = message.getPartnerId();
		// Conference rows show an author label at the start of each run from one author and add
		// extra top space when the direction changes.
		if (JID.itIsConference(partner_id)) {
						
			boolean need_author = false;
			boolean need_margin_at_top = false;
			if (prev_message != null && (prev_message instanceof TextMessage))
			{										
				if (!(message instanceof TextMessage))
				{
					if (prev_message != null && prev_message.isOutgoing())
						need_margin_at_top = true;
				} else {
					TextMessage current = (TextMessage) message;
					TextMessage prev = (TextMessage) prev_message;
					if (current.getDirection() != prev.getDirection())
					{
						need_author = true;
						need_margin_at_top = true;
					} else if (!objectsEquals(current.getAuthor(), prev.getAuthor())) {
						need_author = true;
					}
				}								
			} else {
				// After a non-text row or at the top, the author is always shown; extra space is
				// added only after a direction 0 row that is not a ChatDeviceMessage.
				need_author = true;
				if (prev_message != null && 
					prev_message.getDirection() == 0 &&
					!(prev_message instanceof ChatDeviceMessage))
				{
					need_margin_at_top = true;
				}
			}
			
			if (author != null) {
				if (need_author) {
					author.setVisibility(View.VISIBLE);
				} else {
					author.setVisibility(View.GONE);
				}
			}						
			
			// The avatar and bubble tail go only on the last row of a run. Example: incoming A,
			// incoming A, incoming B puts them on the second A and on B. A change of author ends a
			// run only for incoming rows.
			boolean need_direction_and_avatar = false;		
			if (next_message == null || !(next_message instanceof TextMessage)) { 
				need_direction_and_avatar = true;					
			} else if (!(message instanceof TextMessage)) {
				need_direction_and_avatar = false;
			} else {
				TextMessage current = (TextMessage) message;
				TextMessage next = (TextMessage) next_message;
				if (current.getDirection() != next.getDirection()) {
					need_direction_and_avatar = true;
				} else if (	!objectsEquals(current.getAuthor(), next.getAuthor()) && 
							current.getDirection() == 1) {
					need_direction_and_avatar = true;
				}
				
			}
			
			// Conference rows never get bottom padding; only the top padding varies between the
			// two bubble margins.
			message_renderer.setPadding(message_renderer.getPaddingLeft(),
					need_margin_at_top ? FastResources.getSize(R.dimen.ft_chat_bubble_vertical_additional_margin) : FastResources.getSize(R.dimen.ft_chat_bubble_vertical_margin),
					message_renderer.getPaddingRight(),
					0);
			if (avatar != null)
				avatar.setVisibility(need_direction_and_avatar ? View.VISIBLE : View.INVISIBLE);
			if (bubble != null)
				bubble.setBubbleState(message.getDirection(), need_direction_and_avatar, message.getBubbleColor(), message.useCachedBubbleScheme());
		} else {						
			// One-to-one rows show no author label and mark the end of each same-direction run
			// with the avatar, tail and, where needed, extra bottom space.
			boolean need_margin_at_top = false;								
			boolean need_margin_at_bottom = false;							
			boolean need_direction_and_avatar = false;
			
			// Extra top space follows service rows, but not read markers, device messages or timed
			// separators, which sit close to the bubbles.
			if (prev_message != null && 
				!(prev_message instanceof TextMessage) && 
				!(prev_message instanceof ChatReadedMessage) &&
				!(prev_message instanceof ChatDeviceMessage) &&
				!(prev_message instanceof ChatTimedSeparator))
			{
				need_margin_at_top = true;
			}
			
			if (message instanceof FriendJoinedMessage) {
				need_margin_at_top = true;
			}
							
			// With the stack layout only the BottomPanel row has no next row; it is given the tail
			// here, but its paddings are zeroed below.
			if (next_message == null) {
				need_direction_and_avatar = true;
				if (message.getDirection() != 1) {
					need_margin_at_bottom = true;
				}
			} else {
				// Same direction as the next row means the run goes on, so this row gets no avatar
				// or tail.
				if (next_message.getDirection() == message.getDirection()) {
					need_direction_and_avatar = false;
				} else {					
					// Above the bottom panel, only rows that are not incoming (direction not 1)
					// get extra bottom space.
					if (next_message instanceof BottomPanel) {
						if (message.getDirection() != 1) {
							need_margin_at_bottom = true;
						}
					} else if (
							!(message instanceof ChatReadedMessage) &&
							!(next_message instanceof ChatReadedMessage) &&
							!(next_message instanceof ChatDeviceMessage))
					{
						need_margin_at_bottom = true;
					}										
					need_direction_and_avatar = true;
				}
			}
			
			int top_margin; 
			// Read markers get no top padding, and the bottom panel gets no padding at either
			// edge.
			if (message instanceof ChatReadedMessage) {
				top_margin = 0;
			} else if (need_margin_at_top) {
				top_margin = FastResources.getSize(R.dimen.ft_chat_bubble_vertical_additional_margin);
			} else {
				top_margin = FastResources.getSize(R.dimen.ft_chat_bubble_vertical_margin);
			}
			
			if (message instanceof BottomPanel) {
				top_margin = 0;
				need_margin_at_bottom = false;
			}							
									
			message_renderer.setPadding(message_renderer.getPaddingLeft(),
					top_margin,
					message_renderer.getPaddingRight(),
					need_margin_at_bottom ? FastResources.getSize(R.dimen.ft_chat_bubble_vertical_additional_margin) : 0);
			if (author != null)
				author.setVisibility(View.GONE);
			if (avatar != null)
				avatar.setVisibility(need_direction_and_avatar ? View.VISIBLE : View.INVISIBLE);			
			if (bubble != null)
				bubble.setBubbleState(message.getDirection(), need_direction_and_avatar, message.getBubbleColor(), message.useCachedBubbleScheme());
		}
		
		long result_ms = SystemClock.elapsedRealtime() - start_ms;
		if (result_ms > 10 && LOG.isLogEnabled()) {
			LOG.DO(TAG, "View " + message.getClass().getName() + " build passed in " + result_ms);
		}
		
		// Only outgoing rows carry a selection checkbox. Its key uses the sid when it is valid,
		// else the UUID, matching the keys EditHelper stores.
		if (message.isOutgoing()) {
			CheckBox selector = (CheckBox) message_renderer.findViewById(R.id.ft_msg_selection);
			if (selector != null) {
				EditHelper edit_helper = getEditHelper();
				Object message_uuid_of_sid = message.hasCorrectSid() ? Long.valueOf(message.getSid()) : message.getUUID();				
				selector.setChecked(edit_helper.hasSid(message_uuid_of_sid));
				selector.setVisibility(edit_helper.isEditMode() ? View.VISIBLE : View.GONE);
			}
		}
		
		// Rows that are neither outgoing nor incoming get a direction 0 bubble without a tail,
		// overriding the state set above.
		if (!message.isOutgoing() && !message.isIncoming() && bubble != null) {
			bubble.setBubbleState(0, false, message.getBubbleColor(), message.useCachedBubbleScheme());
		}
		
		return message_renderer;
	}
	
	/**
	 * Returns false when either argument or both are null, otherwise o1.equals(o2); two null
	 * authors therefore count as different and start a new run.
	 */
	private static boolean objectsEquals(Object o1, Object o2) {
		return (o1 == null && o2 == null) ||
				(o1 == null && o2 != null) ? false :
				(o1 != null && o2 == null) ? false :
						o1.equals(o2);
	}
	
	/**
	 * Only the edit-mode state is saved; rows are rebuilt from ChatManager.
	 */
	public void saveInstanceState(Bundle state) {
		mEditHelper.saveInstanceState(state);
	}	
	
	public void restoreInstanceState(Bundle state) {
		mEditHelper.restoreInstanceState(state);
	}

	@Override
	public boolean hasSections() {
		return true;
	}

	@Override
	public String getSectionLabel(int index) {		
		return null;
	}

	@Override
	public boolean itIsSection(int index) {
		// Marks only ChatTimedSeparator rows as sections, and returns false for indexes at or past
		// the end.
		return (mStack != null && mStack.size() > 0 && index < mStack.size() && mStack.get(index) instanceof ChatTimedSeparator);
	}

	@Override
	public int useCategoriesFromAdapter() {
		// Gives SectionListView the bubble view id.
		return R.id.ft_msg_bubble;
	}
	
	@Override
	public View getSectionView(int position, View cached_view,
			ViewGroup parent) {

		Message message = getItem(position);
		
		// Builds or recycles the floating date view; if the time check below fails, the method
		// returns null in place of the view.
		View view = ChatTimedSeparator.getFlyingDateView(mContext, position, cached_view, parent, this);
			
		if (message != null && view != null) {
					
			TextView label = (TextView) view.findViewById(R.id.ft_name_label);					
			long currentTime = TimeUtils.currentUTCNotAutoReset();
			long lastComputeTime = 0;
			
			if (currentTime - lastComputeTime < 60000L) {
				view = null;
			} else {
				// The label shows the day offset of the message's UTC timestamp relative to the
				// current UTC time.
				label.setText(TimeUtils.computeDaysOffsetLabelForChatUTC(message.getUTCTimestamp(), currentTime));
				label.invalidate();
				view.invalidate();
			}
		}
		
		return view;
	}

	@Override
	public int getCategoryTopOffset() {
		// Returns the offset computed in the constructor from 6 density units.
		return mFloatingDateOffset;
	}	
}
