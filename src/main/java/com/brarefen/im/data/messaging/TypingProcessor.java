/*
 * Tracks which remote ids are typing and reports the local user's typing to a partner. Incoming
 * events go through handleIdComposing, which marks an id and schedules a 10-second timeout that
 * calls handleIdStandby; both send start or stop signals, and all shared state is guarded by the
 * lock on mComposingJids. TypingSender watches an EditText and sends one start notify per burst,
 * then a stop notify 3 s after the last change, or at once when the text is cleared.
 */
package com.brarefen.im.data.messaging;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TypingProcessor {
	
	private final static String CHATSTATES_NAMESPACE = "http://jabber.org/protocol/chatstates";
	
	/**
	 * Ids shown as typing; also the lock for every access to both collections.
	 */
	private static final Set<String> mComposingJids = new HashSet<String>();
	
	private static final Map<String, MTTask> mComposingWatchers = new HashMap<String, MTTask>();
	
	public static void init() {
	}
	
	public static void dropAll() {
		synchronized (mComposingJids) {
			for (String id : mComposingJids) {
				MTTask watcher = mComposingWatchers.remove(id);
				if (watcher != null) {
					MT.remove(watcher);
				}
				// signal 41: partner is not typing
				Signals.sendSignal(Signals.SIGNAL_COMPOSING_STOP, id);
			}
			mComposingJids.clear();
		}
	}
	
	public static void handleIdComposing(final String id) {
		synchronized (mComposingJids) {
			// A repeat call for an id already typing does nothing, so the timeout runs from the
			// first call, not the latest.
			if (!mComposingJids.contains(id)) {
				mComposingJids.add(id);
				
				MTTask watcher = mComposingWatchers.remove(id); //remove previous watcher
				if (watcher != null) {
					MT.remove(watcher);
				}
				
				watcher = new MTTask() {
					@Override
					public void execute() {
						// Java monitors are reentrant, so handleIdStandby can take this lock
						// again; it finds no watcher left to cancel.
						synchronized (mComposingJids) {
							mComposingWatchers.remove(id);
							handleIdStandby(id);
						}
					}
				};
				
				mComposingWatchers.put(id, watcher);
				MT.post(watcher, 1000 * 10);
				
				// signal 40: partner is typing
				Signals.sendSignal(Signals.SIGNAL_COMPOSING_START, id);
			}
		}
	}
	
	public static void handleIdStandby(String id) {
		synchronized (mComposingJids) {
			if (mComposingJids.contains(id)) {
				mComposingJids.remove(id);
				MTTask watcher = mComposingWatchers.remove(id);
				if (watcher != null) {
					MT.remove(watcher);
				}
				Signals.sendSignal(Signals.SIGNAL_COMPOSING_STOP, id);
			}
		}
	}
	
	/**
	 * Returns a new set that callers can iterate without the lock; matching is by prefix, so
	 * partner "ab" also matches "abc".
	 */
	public static Set<String> getComposingList(String partner_id) {
		Set<String> result = new HashSet<String>();
		synchronized (mComposingJids) {
			for (String id : mComposingJids) {
				if (id.startsWith(partner_id)) {
					result.add(id);
				}
			}
		}
		return result;
	}
	
	public static class TypingSender {
		
		private static final long TYPING_DELAY = 3000; 
		
		private boolean mTyping;
		
		private String mPartnerId;
		
		public TypingSender(String partner_id, EditText input) {
			mPartnerId = partner_id;
			if (SettingsManager.getBooleanSetting(R.string.ft_send_typing_notify_bool)) {
				input.addTextChangedListener(new TextWatcher() {
					
					private String mOldText;
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String now = s.toString();
						// Skips callbacks that leave the text unchanged, which would otherwise
						// reschedule the stop timer.
						if (!now.equals(mOldText)) {
							mOldText = now;
							if (now.length() != 0) {
								//text present:
								startDelayWatcher();
								if (!mTyping) {
									TalkProto.sendTypingNotify(mPartnerId, false);
								}
								mTyping = true;
							} else {
								//text empty: stop typing immediately
								forceStop(); //drop
							}
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
					}
					
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
		}
		
		/**
		 * Fires 3000 ms after the last change because startDelayWatcher reposts it on each change;
		 * the second sendTypingNotify argument is true for stop, false for start.
		 */
		private MTTask mDelayWatcher = new MTTask() {
			@Override
			public void execute() {
				if (mTyping) {
					mTyping = false;
					TalkProto.sendTypingNotify(mPartnerId, true);
				}
			}
		};
		
		private void startDelayWatcher() {
			removeDelayWatcher();
			MT.post(mDelayWatcher, TYPING_DELAY);
		}
		
		private void removeDelayWatcher() {
			MT.remove(mDelayWatcher);
		}
		
		public void forceStop() {
			removeDelayWatcher();
			if (mTyping) {
				TalkProto.sendTypingNotify(mPartnerId, true);
			}
			mTyping = false;
		}
	}
}
