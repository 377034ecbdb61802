/*
 * Drives the client side of the long-poll messaging protocol. It runs the post-login steps, turns
 * server push events into updates of contacts, rooms, messages, devices and sticker galleries, and
 * sends outgoing notifies such as read, delivered, typing, listened and deletions. Login runs in
 * order: handleLoginWillBePerformed marks everyone offline, handleInitialDataRequired blocks on
 * mContinueTrigger until the devices request and the execute request with its history follow-up
 * have both reported, and handleProtoConnected then flushes buffered work and raises the connected
 * flags. Server pushes arrive as a "history" array and are handled entry by entry, in
 * proceedPacket for numeric types and in proceedOfflineEvent for string types. Outgoing state that
 * must outlive a failed request, such as read sids, listened marks and deletions, is stored first
 * and cleared only on an OK answer, so the reconnect handlers can send it again.
 */
package com.brarefen.im.data.talkproto;

import android.graphics.Bitmap;

import com.brarefen.im.R;
import com.brarefen.im.billing.IabHelper;
import com.brarefen.im.billing.IabResult;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.SidManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.VCardsBaseA.FastFillContainer;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.MediaDatabase;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.ChatManager.ChatPair;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.MessagesOfflineQueue;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.messaging.TypingProcessor;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.messaging.history.HistoryManager.HistoryProvider;
import com.brarefen.im.data.messaging.history.HistoryRequestsManager;
import com.brarefen.im.data.messaging.history.RemovedMessagesDatabase;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.talkproto.Rooms.Room;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.ObjectHolder;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.gcm.GCM;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.DevicesManager;
import com.brarefen.im.utils.phonebook.PhoneBookManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkProto {
	
	private static final String TAG = "TalkProto";
	
	/**
	 * Set true in handleProtoConnected just before the connected signal and false in
	 * handleProtoDisconnected; volatile so readers on other threads see the change without
	 * locking.
	 */
	public static volatile boolean mProtoConnected;
	/**
	 * Set true only near the end of handleProtoConnected, after buffered work has been dispatched,
	 * so the splash update that follows sees a completed login; cleared on disconnect.
	 */
	public static boolean mProtoLoggedInCompletely;
	/**
	 * Raised in handleProtoConnected after rooms are marked logged in, and cleared again in
	 * handleProtoDisconnected.
	 */
	public static boolean mCanSendMessagesDirectly;
	
	/**
	 * Settings key for the last time the client was active; the same string literal also serves as
	 * the monitor that serializes the read and the write of that time.
	 */
	private static final String LAST_ACTIVITY_TIME_TO_CHECK_HISTORY_REMOVAL = "last_activity_time_to_check_history_removal";
	
	/**
	 * Stores the current UTC time under the key. Called on every connect and on every realtime
	 * message, and read back by checkForHistoryRemoval to measure how long the client was away.
	 */
	public static void updateLastActivityTime() {
		synchronized (LAST_ACTIVITY_TIME_TO_CHECK_HISTORY_REMOVAL) {
			long time = TimeUtils.currentUTCNotAutoReset(); 
			SettingsManager.putLong(LAST_ACTIVITY_TIME_TO_CHECK_HISTORY_REMOVAL, time);
		}
	}
	
	private static long getLastActivityTime() {
		synchronized (LAST_ACTIVITY_TIME_TO_CHECK_HISTORY_REMOVAL) {
			return SettingsManager.getLong(LAST_ACTIVITY_TIME_TO_CHECK_HISTORY_REMOVAL);
		}
	}
	
	/**************************************************************
	 * Main flow
	 **************************************************************/
	
	protected static void handleLoginWillBePerformed() {
		//Devices await
		DevicesManager.checkDeviceNameIsPresent();
		// Statuses are reset before login, so devices, contacts and room members only show online
		// again once fresh data arrives after it.
		DevicesManager.resetDevicesStatuses();
		TalkContacts.setAllOffline();
		Rooms.setAllMembersOffline();
	}
	
	public static void handleNetworkConnected() {		
		// Sends again the voice-listened marks still buffered in MediaDatabase from earlier failed
		// attempts.
		checkForUnsentListenedMessages();
	}
	
	/**
	 * Monitor that handleInitialDataRequired waits on. ContinueTriggerChecklist notifies it when
	 * both startup branches have reported, or at once when the execute answer cannot be parsed.
	 */
	private final static Object mContinueTrigger = new Object();
	
	/**
	 * Sends the devices-info request and the execute request, then blocks the calling thread until
	 * both have reported through ContinueTriggerChecklist. The requests are issued while
	 * mContinueTrigger is held, and wait() releases it only once waiting has begun, so a callback
	 * on another thread cannot notify before the wait starts. Any failure along the way nulls
	 * requests_success, and after wake-up that schedules a reconnect in 5 seconds.
	 */
	protected static void handleInitialDataRequired() {
		synchronized (mContinueTrigger) {
			// Runs before the requests because it may clear all chats and restart the connection
			// when the client was away for two days or more.
			checkForHistoryRemoval();
			// Starts non-null; any failing step sets it to null, and that null is the only failure
			// signal checked after the wait.
			final ObjectHolder<Object> requests_success = new ObjectHolder<Object>(new Object());
			// Collects the two completion flags; the wait is released only when both the devices
			// and the execute branches have reported.
			final ContinueTriggerChecklist trigger = new ContinueTriggerChecklist();
			Method devices_info_method = new Method(Addresses.getMethodDevicesInfo());
			devices_info_method.execute(new Method.Callback() {

				@Override
				public void onResult(final TalkPacket packet) {
					// A failed devices request still marks its branch done, so the wait can end;
					// the null result makes the caller reconnect.
					if (!packet.itIsOk()) {
						requests_success.set(null);
						trigger.handleDevicesUpdated();
					} else {
						try {
							// Each entry carries a global_id and a status sent as a string and
							// parsed with Integer.parseInt. A bad entry throws into the catch
							// below, which skips the rest of the list and the save.
							JSONArray devices = packet.getDataAsArray();
							for (int i = 0; i < devices.length(); ++i) {
								JSONObject device = devices.getJSONObject(i);
								DevicesManager.updateDeviceStatus(
										device.getString("global_id"), 
										Integer.parseInt(device.getString("status")));
							}
							// Saved once, after the whole list has been applied.
							DevicesManager.saveA();
						} catch (Throwable t) {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Error occured while reading devices statuses", t);
							}
						}
						
						// Reached on success even when parsing failed above, so a malformed
						// devices list is logged but does not lead to a reconnect.
						trigger.handleDevicesUpdated();
					}
				}
			});
			
			final Method exec_method = new Method(Addresses.getMethodExecute());
			JSONArray exec_params = new JSONArray();
			exec_params.put("roster");
			exec_params.put("requests");
			exec_params.put("privacy");
			exec_params.put("chats");
			
			// Full vcards are fetched only until one execute answer has carried them; later logins
			// ask only for avatars through withAvatars.
			boolean vcards_requested = SettingsManager.getBooleanSetting("initial_vcards_requested17");
			
			if (! vcards_requested) {
				exec_params.put("vcards");
			} else {
				exec_method.putArgument("withAvatars", "1");
			}
	
			
			// The server answers with one array per requested key, read back below as roster,
			// requests, privacy, chats and the optional vcards.
			exec_method.putArgument("get-data", exec_params);
			exec_method.execute(new Method.Callback() {
	
				@Override
				public void onResult(TalkPacket packet) {
					if (!packet.itIsOk()) {
						// Lets the connection react to the error status. If that throws an
						// IOException the connection is reconnected right here, and either way the
						// execute branch is marked done with a failed result.
						try {
							LongPollConnection.doSomethingWithConnectionOrThrow(
								packet.getStatusCode(), 
								exec_method.getMethod(),
								packet.getSource());
						} catch (IOException e) {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Error happened when reading execute results", e);
							}
							
							LongPollConnection.reconnect(false, true);
						}
						
						requests_success.set(null);
						
						trigger.handleExecuteReceived();
					} else {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Execute results received.");
						}
						
						// A zero visit time is taken as never set and is initialised now; later
						// logins keep the stored value.
						if (TalkContacts.getLastFriendReqVisitTime() == 0) {
							TalkContacts.updateLastFriendReqVisitTime();
						}
						
						JSONObject data = packet.getData();
						
						try {
							// Filled from the vcards array and keyed by jid. It is handed to the
							// roster, request and room handlers, and appended to VCardsBaseA only
							// once history is done.
							Map<String, FastFillContainer> catched_vcards = new HashMap<String, FastFillContainer>();
							
							JSONArray roster = data.getJSONArray("roster");
							JSONArray requests = data.getJSONArray("requests");
							JSONArray privacy = data.getJSONArray("privacy");
							JSONArray chats = data.getJSONArray("chats");
							// optJSONArray yields null when vcards were not requested, so the flag
							// is set only after an answer that actually contained them.
							JSONArray vcards = data.optJSONArray("vcards");
							if (vcards != null) {
								grabVCards(vcards, catched_vcards);
								SettingsManager.putBoolean("initial_vcards_requested17", true);
							}
							
							// These handlers run before any history is requested, so history
							// processing sees the updated roster and rooms.
							TalkContacts.handleRosterReceived(roster, catched_vcards);
							TalkContacts.handleRequestsReceived(requests, catched_vcards);
							TalkContacts.handlePrivacyReceived(privacy);
							Rooms.handleRoomsReceived(chats, catched_vcards);
							
							// Fires once, after both the roster and the rooms history requests
							// have finished, whether they succeeded or not. Only then is the
							// execute branch reported done, so the login wait also covers the
							// history download.
							HistoryReceivedController history_received_controller = new HistoryReceivedController() {
								
								@Override
								protected void onHistoryDone() {
									FilesProcessor.restartErrorUploaders();
									trigger.handleExecuteReceived();
									
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, catched_vcards.size() + " vcard entries are catched");
									}
									
									if (catched_vcards.size() > 0) {
										VCardsBaseA.appendGrabbedData(catched_vcards);
									}
								}
							};
							
							// Read once; the callbacks compare against these values, so the splash
							// signal is raised only on the first completed initial download.
							final boolean contacts_initial_history_received = SettingsManager.getBooleanSetting("contacts_initial_history_received");
							final boolean chats_initial_history_received = SettingsManager.getBooleanSetting("chats_initial_history_received");
							
							// A failure still reports the roster side done so the controller can
							// complete; the null result leads to a reconnect after the wait.
							HistoryRequestsManager.RequestCallback contacts_callback = new HistoryRequestsManager.RequestCallback() {
								@Override
								public void onResult(boolean success, String tag) {
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, "handleProtoConnected(): contacts initial history request done. Success: " + success);
									}
									
									if (! success) {
										requests_success.set(null);
										history_received_controller.onRosterHisoryDone();
									} else {
										// After a successful roster history, the unread count of
										// every contact is recomputed from its stored read sid.
										Set<String> jids = new HashSet<String>();
										
										TalkContacts.grabContactsJids(jids);
										
										for (String jid : jids) {
											long read_sid = SidManager.getReadSid(jid);
											ChatManager.updateUnreadedCoundFromReadSid(jid, read_sid, false);
										}
										
										// The first-time flag is set only when the answer is
										// tagged contacts, so a callback carrying another tag does
										// not end the initial stage.
										if (! contacts_initial_history_received &&
											"contacts".equals(tag)) {
										
											SettingsManager.putBoolean("contacts_initial_history_received", true);
											
											if (LOG.isLogEnabled()) {
												LOG.DO(TAG, "handleProtoConnected(): Updating splash state");
											}
											
											Signals.sendSignal(Signals.SIGNAL_UPDATE_SPLASH_STATE);
										}
										
										history_received_controller.onRosterHisoryDone();
									}
								}
							};
							
							HistoryRequestsManager.RequestCallback chats_callback = new HistoryRequestsManager.RequestCallback() {
								@Override
								public void onResult(boolean success, String tag) {
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, "handleProtoConnected(): chats initial history request done. Success: " + success);
									}
									
									if (! success) {
										requests_success.set(null);
										history_received_controller.onRoomsHistoryDone();
									} else {
										// Mirrors the contacts callback: the chats flag and the
										// splash signal are set only on the first successful
										// answer tagged chats.
										if (!chats_initial_history_received &&
											"chats".equals(tag)) {
										
											SettingsManager.putBoolean("chats_initial_history_received", true);
											
											if (LOG.isLogEnabled()) {
												LOG.DO(TAG, "handleProtoConnected(): Updating splash state");
											}
											
											Signals.sendSignal(Signals.SIGNAL_UPDATE_SPLASH_STATE);
										}
										
										history_received_controller.onRoomsHistoryDone();
									}
								}
							};
							
							// Roster history starts from scratch when it was never fully received
							// or when no roster sid is stored; otherwise it continues from the
							// stored roster sid.
							if (! contacts_initial_history_received) {
								HistoryRequestsManager.requestInitialHistory(contacts_callback, true);
								if (LOG.isLogEnabled()) {
									LOG.DO(TAG, "handleProtoConnected(): requesting initial history for roster");
								}
							} else {
								long roster_sid = SidManager.getRosterSid();
								
								if (roster_sid == 0) {
									HistoryRequestsManager.requestInitialHistory(contacts_callback, true);
									
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, "handleProtoConnected(): requesting initial history for roster");
									}
								} else {
								
									HistoryRequestsManager.requestHistoryFromSid("contacts", roster_sid, contacts_callback);
								
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, "handleProtoConnected(): requesting history for roster with sid " + roster_sid);
									}
								}
							}
							
							if (! chats_initial_history_received) {
								HistoryRequestsManager.requestInitialHistory(chats_callback, false);
								
								if (LOG.isLogEnabled()) {
									LOG.DO(TAG, "handleProtoConnected(): requesting initial history for chats");
								}
							} else {
								// Room history continues from the highest sid among online rooms;
								// for example sids 10, 42 and 0 give 42. A maximum of 0 means
								// nothing was synced, so the initial history is requested instead.
								Set<String> jids = new HashSet<String>();
								
								Rooms.grabRoomsOnlineJids(jids);
								
								if (jids.size() > 0) {
									long max_sid = 0;
									
									for (String jid : jids) {
										long sid = SidManager.getSid(jid);
										
										if (max_sid < sid) {
											max_sid = sid;
										}
									}
									
									if (max_sid == 0) {
										HistoryRequestsManager.requestInitialHistory(chats_callback, false);
										
										if (LOG.isLogEnabled()) {
											LOG.DO(TAG, "handleProtoConnected(): requesting initial history for chats");
										}
									} else {
										HistoryRequestsManager.requestHistoryFromSid("chats", max_sid, chats_callback);
										
										if (LOG.isLogEnabled()) {
											LOG.DO(TAG, "handleProtoConnected(): requesting history for chats with sid " + max_sid);
										}
									}
								} else {
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, "handleProtoConnected(): there is no chats for seq history requesting");
									}
									
									// With no online rooms no chats request is sent. Every room,
									// not only online ones, gets its unread count recomputed here,
									// and the rooms side is marked done directly so the controller
									// can still fire.
									Set<String> rooms_jids = new HashSet<String>();
									Rooms.grabRoomsJids(rooms_jids);
									for (String jid : rooms_jids) {
										long read_sid = SidManager.getReadSid(jid);
										ChatManager.updateUnreadedCoundFromReadSid(jid, read_sid, false);
										
										//if not connected will be pulled out after initial history will be received
										if (LongPollConnection.isConnected()) {
											if (LOG.isLogEnabled()) {
												LOG.DO(TAG, "handleProtoConnected(): Pulling out chat messages for " + jid);
											}

											MessagesOfflineQueue.handleRoomConnected(jid);
										}
									}
									
									history_received_controller.onRoomsHistoryDone();
								}
							}
							
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Execute results parsed. Roster=" + roster.length() + " Requests=" + requests.length() + " Privacy=" + privacy.length() + " Chats=" + chats.length() + " Grabbed vcards=" + catched_vcards.size());
							}
							
						} catch (Throwable t) {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Error while parsing main execute results", t);
							}
							
							// A parse error, such as a missing roster key, bypasses the checklist
							// with forceCheck, so the wait ends even if the devices branch has not
							// reported yet.
							requests_success.set(null);
							trigger.forceCheck();
						}
					}
				}
			});
			
			try {
				// Releases mContinueTrigger while waiting, which lets the callbacks enter their
				// synchronized blocks and notify.
				mContinueTrigger.wait();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// A null set by any branch, whether devices, execute or history, leads to a single
			// delayed reconnect.
			if (requests_success.get() == null) {
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Requests is not successfull. Reconnecting in 5 s.");
				}
				
				LongPollConnection.reconnect(5000L, true);
			}
		}
	}
	
	/**
	 * Joins the two history callbacks. Each setter marks its side done under the object lock, and
	 * onHistoryDone runs exactly once when both sides are done; mHistoryDone stops a repeated
	 * callback from firing it again.
	 */
	private abstract static class HistoryReceivedController {
		private boolean mRosterHistoryDone;
		private boolean mRoomsHistoryDone;
		private boolean mHistoryDone;
		
		protected synchronized void onRosterHisoryDone() {
			mRosterHistoryDone = true;
			check();
		}
		
		protected synchronized void onRoomsHistoryDone() {
			mRoomsHistoryDone = true;
			check();
		}
		
		/**
		 * Called only from the synchronized setters, so the flags are read under the same lock
		 * that wrote them.
		 */
		private void check() {
			if (mRosterHistoryDone && mRoomsHistoryDone &&
				! mHistoryDone) {
				
				mHistoryDone = true;
				onHistoryDone();
			}
		}
		
		protected abstract void onHistoryDone();
	}
	
	/**
	 * Clears all chats and reconnects with a fresh login when the last activity is at least two
	 * days old and the splash screen is shown. For example a 50-hour gap is 180,000,000 ms, above
	 * the 172,800,000 ms limit, so history is reloaded; a 47-hour gap of 169,200,000 ms keeps it.
	 */
	private static void checkForHistoryRemoval() {
		final long last_activity = getLastActivityTime();
		final long current_time = TimeUtils.currentUTCNotAutoReset();
		// 2 * 24 * 60 * 60 * 1000 evaluates to 172,800,000 in int arithmetic, within int range,
		// before it is widened to long.
		final long two_days = 2 * 24 * 60 * 60 * 1000;
		
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Last connection interval is " + (current_time - last_activity) / 1000 / 60 / 60 + " hours (" + (current_time - last_activity) + " millis)");
		}
		
		if ((current_time - last_activity) >= two_days &&
			FastResources.isSplashDisplayed()) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Its a good time to clean up the history and reload it again");
			}
			
			LongPollConnection.requestFutureConnectWithLogin();
			ChatManager.clearChats();
			LongPollConnection.reconnect(true, true);
		} else {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "History realoding is not needed at now");
			}
		}
	}
	
	/**
	 * Tracks the two startup branches. Each handler sets its flag under mLock, and
	 * checkForCompletion, still holding mLock, takes mContinueTrigger and notifies it once both
	 * flags are set.
	 */
	private static class ContinueTriggerChecklist {
		private final Object mLock = new Object();
		private boolean mDevicesUpdated;
		private boolean mExecuteReceived;
		
		private void handleDevicesUpdated() {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "handleDevicesUpdated");
			}
			
			synchronized (mLock) {
				mDevicesUpdated = true;
				checkForCompletion();
			}
		}
		
		private void handleExecuteReceived() {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "handleExecuteReceived");
			}
			
			synchronized (mLock) {
				mExecuteReceived = true;
				checkForCompletion();
			}
		}
		
		/**
		 * Both flags are required, so one branch reporting twice does not release the wait.
		 */
		private void checkForCompletion() {
			if (mDevicesUpdated &&
				mExecuteReceived) {
				synchronized (mContinueTrigger) {
					mContinueTrigger.notifyAll();
					
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Trigger notified!");
					}
				}
			}
		}
		
		/**
		 * Notifies without looking at the flags; it is used when the execute answer could not be
		 * parsed and the flags might never both be set.
		 */
		private void forceCheck() {
			synchronized (mContinueTrigger) {
				mContinueTrigger.notifyAll();
				
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Trigger forced!");
				}
			}
		}
	}
	
	/**
	 * @param restored is session restored
	 */
	protected static void handleProtoConnected(boolean restored) {
		LOG.DO("Galleries","Restored: " + restored + "   Need to be updated: " + Galleries.checkIsGalleriesNeedToBeUpdated());
		
		// Only a restored session checks avatars and the friend-request visit time here; on a
		// fresh login the execute answer in handleInitialDataRequired handles the visit time.
		if (restored) {
			VCardsBaseA.checkIfAnyAvatarsNeedToBeRequested();
			
			if (TalkContacts.getLastFriendReqVisitTime() == 0) {
				TalkContacts.updateLastFriendReqVisitTime();
			}
		}
		
		// A fresh login, or the flag left by an unparsed purchase event, forces a full gallery
		// update; otherwise only a pending user sort order is sent.
		if (! restored ||
			Galleries.checkIsGalleriesNeedToBeUpdated()) {
			Galleries.updateUserGalleries();	
		} else {
			//galleries were updated successfully before
			if (Galleries.checkIsUserSortNeedToBeSent()) {
				Galleries.resortUserGalleries();
			}
		}
		
		// true lets purchased galleries be consumed before the prices are requested.
		updateGalleriesIab(true);
		
		mProtoConnected = true;
		
		Signals.sendSignal(Signals.SIGNAL_PROFILE_CONNECTED);
		
		// Checked before updateLastActivityTime below, because the check reads the stored time
		// that the update overwrites.
		if (restored) {
			checkForHistoryRemoval();
		}
		
		updateLastActivityTime();
		
		// Only the logging and failed-startup states move to LOGGED; any other state is left as it
		// is.
		if ((TalkApplication.getState() == TalkApplication.AppState.LOGGING) ||
			(TalkApplication.getState() == TalkApplication.AppState.STARTUP_LOGIN_FAILED)) {
			TalkApplication.setState(TalkApplication.AppState.LOGGED);
		}
		
		MessagesOfflineQueue.pullOutRosterMessages();
		
		Set<String> jids = new HashSet<String>();
		
		// For each online room, the unread count is recomputed, and queued offline messages are
		// pulled out if the long poll is connected.
		Rooms.grabRoomsOnlineJids(jids);
		
		for (String jid : jids) {
			long read_sid = SidManager.getReadSid(jid);
			ChatManager.updateUnreadedCoundFromReadSid(jid, read_sid, false);
			
			if (LongPollConnection.isConnected()) {
				MessagesOfflineQueue.handleRoomConnected(jid);
			}
		}
		
		// Sends again the deletions still held in RemovedMessagesDatabase from earlier attempts.
		checkForRemovedMessagesBuffer();
		
		// Each buffered read notify is sent again. An OK answer stores sid 0 for the partner,
		// which clears the buffer, while a failure keeps it for the next connect.
		List<SidManager.SidTimeInfo> unsent_read_nitifies = SidManager.getUnsentReadSid();
		
		for (SidManager.SidTimeInfo info : unsent_read_nitifies) {
			final Method method = new Method(Addresses.getMethodNotifyRead());
			
			final String partner_id = info.mPartnerId;
			final long sid = info.mSid;
			
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Sending buffered read notify " + sid + " for " + partner_id + " is sent");
			}
			
			method.putArgument("jid", partner_id);
			method.putArgumentAsString("sid", sid);
			
			method.execute(new Method.Callback() {
				
				@Override
				public void onResult(TalkPacket packet) {
					if (packet.itIsOk()) {
						SidManager.saveUnsentReadSid(partner_id, 0);
						
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Buffered read notify " + sid + " for " + partner_id + " is sent");
						}
					} else {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Buffered read notify " + sid + " for " + partner_id + " was not sent");
						}
					}
				}
			});
		}
		
		Rooms.setLoggegIn(true);
		
		mCanSendMessagesDirectly = true;
		
		// Only restored sessions reload contact and member statuses from the database.
		if (restored) {
			TalkContacts.pickAllStatusesFromDB();
			Rooms.pickMembersStatusesFromDB();
		}
		
		// Forces the token to be sent again when the push token of this device is not marked
		// active.
		GCM.retrieveActualIdAndSend(! DevicesManager.checkIsDevicePushTokenActive(FastResources.getDeviceUID()));
		
		DevicesManager.requestDevices();
		
		// Retries a phonebook sync that failed earlier.
		if (PhoneBookManager.mPhoneBookSyncFailed) {
			PhoneBookManager.performSync(true);
		}
		
		// Set just before the splash signal, so the splash sees the login as complete.
		mProtoLoggedInCompletely = true;
		
		FilesProcessor.restartErrorUploaders();
		
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "handleProtoConnected(): Updating splash state (connected=" + mProtoLoggedInCompletely + ")");
		}
		
		Signals.sendSignal(Signals.SIGNAL_UPDATE_SPLASH_STATE);
	}
	
	/**
	 * The database maps each jid to its pending ids, local id strings or sids, and each jid is
	 * sent again in one request through sendDeleted.
	 */
	private static void checkForRemovedMessagesBuffer() {
		Map<String, ArrayList<Object>> ids_map = RemovedMessagesDatabase.getLIDsSIDsSheduledForDelete();
		for (Entry<String, ArrayList<Object>> entry : ids_map.entrySet()) {
			String jid = entry.getKey();
			ArrayList<Object> ids = entry.getValue();
			sendDeleted(jid, ids);
		}
	}
	
	/**
	 * Keeps the first entry seen for each jid and ignores later duplicates. A missing jid key
	 * throws, which aborts the whole execute parse in the caller.
	 */
	private static void grabVCards(JSONArray items, Map<String, FastFillContainer> catched_vcards) throws Throwable {
		final int length = items.length();
		
		for (int i = 0; i < length; ++i) {
			JSONObject item = items.getJSONObject(i);
			
			String jid = item.getString("jid");
			
			FastFillContainer container = catched_vcards.get(jid);
			
			if (container == null) {
				FastFillContainer new_container = new FastFillContainer(item);
				catched_vcards.put(jid, new_container);
			}
		}
	}
	
	/**
	 * Sets up in-app billing asynchronously. On success a worker thread optionally consumes
	 * purchased galleries and then requests all SKU prices, and disposal is handed to MT.post in a
	 * finally block, so the helper is disposed even when those calls throw. When setup fails the
	 * method only logs and returns.
	 */
	private static void updateGalleriesIab(final boolean consume) {
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Creating IAB helper.");
		}
		final String base_64_key = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";
		
		final IabHelper helper = new IabHelper(TalkApplication.INSTANCE, base_64_key);
		
		helper.enableDebugLogging(false);

		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Starting setup.");
		}
		
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {							
				if (!result.isSuccess()) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Problem setting up in-app billing: " + result);
					}
					return;
				}
				
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Setup finished.");
				}
				
				Thread t = new Thread("updateGalleriesIabThread"){

					@Override
					public void run() {
						try {
							if (consume) {
								Galleries.consumePurchasedGalleries(helper);
							}
							Galleries.requestAllSkuPrices(helper, false);
						} finally {
							MT.post(new MTTask() {
								
								@Override
								public void execute() {
									helper.dispose(); 
								}
							});
						}
					}
				};
				
				t.start();
			}
		});
	}
	
	/**
	 * Mirrors handleProtoConnected: clears all three flags, signals listeners, marks rooms logged
	 * out and drops the typing state.
	 */
	protected static void handleProtoDisconnected() {
		mProtoConnected = false;
		
		Signals.sendSignal(Signals.SIGNAL_PROFILE_DISCONNECTED);
		
		Rooms.setLoggegIn(false);
		
		mProtoLoggedInCompletely = false;
		mCanSendMessagesDirectly = false;
		
		TypingProcessor.dropAll();
	}
	
	/**
	 * Sends the user status and text status fire-and-forget. Without a connection nothing is sent
	 * or queued, and the method simply returns.
	 */
	public static void sendStatus() {
		if (!LongPollConnection.isConnected()) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Can't change status. Connection does not exist.");
			}
			
			return;
		}
		
			Method method = new Method(Addresses.getMethodChangeStatus());
			method.putArgumentAsString("status", StatusManager.getUserStatus());
			method.putArgument("textStatus", StatusManager.getUserStatusText(false));
			method.execute(null);
			
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Changing status is done.");
			}
	}
	
	/**
	 * Deletes messages locally, then asks the server to delete them. Each id is either a local id
	 * String or a sid Long, and other types are skipped locally; an empty list or an empty jid
	 * does nothing. Every id is marked in RemovedMessagesDatabase before sending, so a deletion
	 * that cannot go out now is sent by checkForRemovedMessagesBuffer on the next connect.
	 */
	public static void deleteMessages(final String jid, ArrayList<Object> uuids_or_sids) {
		if ((uuids_or_sids.size() != 0) && !StringUtils.isEmpty(jid)) {
			List<String> uuids = new ArrayList<String>();
			for (int i = 0; i < uuids_or_sids.size(); i++) {
				Object id = uuids_or_sids.get(i);
				// A history provider is opened and closed for each id under the same holder tag.
				HistoryProvider provider = HistoryManager.getHistoryProvider(jid, "local_messages_removing");
				if (id instanceof String) {
					final String uuid = (String) id;
					long sid = provider.getSidByLid(uuid);
					provider.removeFromDatabase(new String[] { uuid });
					// The transfer is keyed by sid when the local id already has one, otherwise by
					// the local id itself; a sid of 0 means the uuid is used.
					FilesProcessor.unegisterTransfer(sid == 0 ? uuid : Long.valueOf(sid));
					RemovedMessagesDatabase.markAsRemoveLid(jid, uuid);
					uuids.add(uuid);
				} else if (id instanceof Long) {
					final long sid = (Long) id;
					provider.removeFromDatabase(new Long[] { sid });
					FilesProcessor.unegisterTransfer(sid);
					RemovedMessagesDatabase.markAsRemoveSid(jid, sid);
				}
				HistoryManager.closeHistoryProvider(provider, "local_messages_removing", false);
			}
			
			// Only local ids can still sit in the offline send queue, so only they are removed
			// from it.
			if (uuids.size() > 0) {
				MessagesOfflineQueue.removeMessagesForPartner(jid, uuids.toArray(new String[0]));
			}
			
			sendDeleted(jid, uuids_or_sids);
			
			ChatPair pair = ChatManager.getChatFromId(jid);
			// An open chat is reloaded so the removed messages disappear from view.
			if (pair != null) {
				pair.reloadMessages();
			}
		}
	}
	
	/**
	 * Sends one removeGroup request that lists every id for the jid, only while connected;
	 * otherwise nothing is sent and the marks stay for a later retry. An id that fails to
	 * serialise is left out of the request. On an OK answer each id is unmarked, Long sids by
	 * their decimal string.
	 */
	private static void sendDeleted(String jid, List<Object> uuids_or_sids) {
		final boolean proto_connected = LongPollConnection.isConnected();
		if (proto_connected) {
			Method method = new Method(Addresses.getMethodMessageRemoveGroup());
			JSONArray messages = new JSONArray();
			for (Object id : uuids_or_sids) {
				JSONObject message = new JSONObject();
				try {
					message.put("jid", jid);
					// String ids are sent as localId; any other id is cast to Long and sent as a
					// sid string next to a fixed localId.
					if (id instanceof String) {
						message.put("localId", (String) id);
					} else {
						message.put("localId", "00000000000000000000000000000000");
						message.put("sid", String.valueOf((Long) id));
					}
					messages.put(message);
				} catch (Throwable e) {
				}
			}
			method.putArgument("messages", messages);
			method.execute(new Method.Callback() {
				@Override
				public void onResult(TalkPacket packet) {
					if (packet.itIsOk()) {
						try {
							for (Object o : uuids_or_sids) {
								if (o instanceof String) {
									RemovedMessagesDatabase.removeFromDatabase(jid, (String) o);
								} else if (o instanceof Long) {
									RemovedMessagesDatabase.removeFromDatabase(jid, String.valueOf(((Long) o).longValue()));
								}
							}
						} catch (Throwable t) {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Error while processing removeGroup response", t);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Handles offline events keyed by a string type, and ignores unknown types. A missing required
	 * key throws out of the method, leaving the later entries unprocessed.
	 */
	protected static void proceedOfflineEvent(final TalkPacket packet) throws Throwable {
		if (LOG.isLogEnabled()) {
			LOG.DO("OfflineEvents", packet.getData().toString());
		}
		
		JSONArray history = packet.getData().getJSONArray("history");
		int length = history.length();
		for (int i = 0; i < length; ++i) {
			JSONObject sub_packet = history.getJSONObject(i);
			
			String type = sub_packet.getString("type");
			
			if ("nick-update".equals(type)) {
				
				String jid = sub_packet.getString("talker");
				FastFillContainer vcard_container = new FastFillContainer(sub_packet);
				String first_name = sub_packet.getString("firstName");
				String last_name = sub_packet.getString("lastName");
				
				// An empty name container is only logged, leaving the stored vcard and names
				// untouched.
				if (vcard_container.mEmpty) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Offline nick-update event has empty name for " + jid);
					}
				} else {
					if (StringUtils.isEmpty(first_name) &&
						! StringUtils.isEmpty(last_name)) {
						//TODO decode from vcard
					}
					
					VCardsBaseA.appendGrabbedData(jid, vcard_container);
					
					TalkContacts.proceedNewName(sub_packet, "talker");
					Rooms.proceedNewName(sub_packet, "talker");
				}
			} else
			if ("avatar-update".equals(type)) {
				
				String jid = sub_packet.getString("talker");
				
				VCardsBaseA.updateAvatarForJid(jid);
			} else
			if ("file".equals(type)) {
				
				// For a file event the body holds the local id of the message, which is dropped
				// from the offline queue, the transfer registry and the partner's history.
				String partner_id = sub_packet.getString("talker");
	            String uuid = sub_packet.getString("body");
	            MessagesOfflineQueue.removeMessagesForPartner(partner_id, uuid);
				
				HistoryProvider provider = HistoryManager.getHistoryProvider(partner_id, "offline_events_sync");
				
				FilesProcessor.unegisterTransfer(uuid);

				provider.removeFromDatabase(new String[] {uuid});
				HistoryManager.closeHistoryProvider(provider, "offline_events_sync", false);
				
			} else
			if ("message-listened".equals(type)) {
				// Offline listened events carry the time in stime, while the realtime variant uses
				// ts.
				String jid = sub_packet.getString("talker");
				String extra = sub_packet.getString("body");
				long sid = Long.parseLong(sub_packet.getString("messageSid"));
				long time = sub_packet.getLong("stime");
				proceedVoiceListened(jid, extra, sid, time);
			}
		}
	}
	
	/**
	 * Dispatches each realtime entry by its numeric type, which is sent as a string and parsed
	 * with Integer.parseInt; types without a case are ignored. An exception from any entry stops
	 * the loop and propagates to the caller.
	 */
	protected static void proceedPacket(final TalkPacket packet) throws Throwable {
		JSONArray history = packet.getData().getJSONArray("history");
		int length = history.length();
		for (int i = 0; i < length; ++i) {
			JSONObject sub_packet = history.getJSONObject(i);
			
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "proceedPacked: processing message type " + sub_packet.getString("type"));
			}
			
			switch (Integer.parseInt(sub_packet.getString("type"))) {
				case RESPONSE_TYPE_STATUS: {
					proceedStatusEvent(sub_packet);
				}; break;
				case RESPONSE_TYPE_NICK_UPDATE: {
					// Without from_global_id the update applies to the own vcard and names. With
					// it, only changes from another device are applied, and these also update the
					// stored profile name; updates stamped with this device's id are ignored.
					if (! sub_packet.has("from_global_id")) {
						String vcard_jid = ProfileDataManager.getJID();
						VCardsBaseA.appendGrabbedData(vcard_jid, new FastFillContainer(sub_packet));
						TalkContacts.proceedNewName(sub_packet, "jid");
						Rooms.proceedNewName(sub_packet, "jid");
					} else {
						//we have multi-device
						if (! FastResources.getDeviceUID().equals(sub_packet.getString("from_global_id"))) {
							String vcard_jid = ProfileDataManager.getJID();
							VCardsBaseA.appendGrabbedData(vcard_jid, new FastFillContainer(sub_packet));
							TalkContacts.proceedNewName(sub_packet, "jid");
							Rooms.proceedNewName(sub_packet, "jid");
							
							ProfileDataManager.setProfileNameData(sub_packet.getString("firstName"), sub_packet.optString("lastName"));
						}
					}
				}; break;
				case RESPONSE_TYPE_AVATAR_UPDATE: {
					// Without from_global_id only the avatar of the sender in from is stored. A
					// change from another device requests the own vcard again and keeps the
					// current name and surname, taking only the new avatar and hash.
					if (! sub_packet.has("from_global_id")) {
						VCardsBaseA.appendGrabbedAvatarOnlyData(sub_packet.getString("from"), new FastFillContainer(sub_packet, true), true);
					} else {
						//we have multi-device
						if (! FastResources.getDeviceUID().equals(sub_packet.getString("from_global_id"))) {
							VCardsBaseA.requestVCard(ProfileDataManager.getJID(), new VCardsBaseA.OnVCardResultListener() {
								@Override
								public void onVCardResultFailed(int error_code) {
									if (LOG.isLogEnabled()) {
										LOG.DO(TAG, "Can not receive self vcard. Error code: " + error_code);
									}
								}
								
								@Override
								public void onVCardEmpty() {
								}
								
								@Override
								public void onVCardResult(Bitmap avatar, String avatar_hash, String avatar_path, String name, String surname) {
									ProfileDataManager.setProfileData(ProfileDataManager.getName(), ProfileDataManager.getSurname(), avatar, avatar_hash);
								}
							});
						}
					}
				}; break;
				case RESPONSE_TYPE_PRIVACY_RULE: {
					TalkContacts.proceedPrivacySync(sub_packet);
				}; break;
				case RESPONSE_TYPE_ROSTER_INVITE: {
					TalkContacts.proceedInvite(sub_packet);
				}; break;
				case RESPONSE_TYPE_ROSTER_INVITE_AFF: {
					TalkContacts.proceedInviteAff(sub_packet);
				}; break;
				case RESPONSE_TYPE_ROSTER_INVITE_NEG: {
					TalkContacts.proceedInviteNeg(sub_packet);
				}; break;
				case RESPONSE_TYPE_ROSTER_REMOVE: {
					TalkContacts.proceedRemove(sub_packet);
				}; break;
				case RESPONSE_TYPE_ROSTER_CANCEL: {
					TalkContacts.proceedInviteCancel(sub_packet);
				}; break;
				case RESPONSE_TYPE_ROSTER_UPDATE: {
					TalkContacts.proceedRosterUpdate(sub_packet);
				}; break;
				case RESPONSE_TYPE_MESSAGE: {
					proceedMessage(sub_packet);
				}; break;
				case RESPONSE_TYPE_MESSAGE_DELETED:
				case RESPONSE_TYPE_MESSAGE_DELETED_ALL: {
					// A chatsRemoved flag drops all rooms and chats; the break leaves only the
					// switch, so the loop goes on with the next entry.
					if (sub_packet.has("chatsRemoved")) {
						Rooms.dropAllRooms();
						ChatManager.clearChats();
						break;
					}
					MessageInfo info = MessageInfo.parseRealtimeDeleteMessage(sub_packet);
					// A deleted range closes the talker's chat, while a single deletion is synced
					// through the realtime path.
					if (info.mItIsDeletedRange) {
						ChatManager.close(info.mTalker, true);
					} else {
						MessagesProcessor.checkForRealtimeSync(info.mTalker, info, false);
					}
				}; break;
				case RESPONSE_TYPE_NOTIFY_TYPING: {
					String jid = sub_packet.getString("from");
					// Room typing is keyed as chatJid/from; for example chatJid room1 and from u2
					// give room1/u2. Keys that contain the own phone number are skipped.
					if (sub_packet.has("chatJid")) {
						jid = sub_packet.getString("chatJid").concat("/").concat(jid); 
					}
					if (! jid.contains(ProfileDataManager.getPhone())) {
						TypingProcessor.handleIdComposing(jid);
					}
				}; break;
				case RESPONSE_TYPE_NOTIFY_TYPING_FINISHED: {
					String jid = sub_packet.getString("from");
					if (sub_packet.has("chatJid")) {
						jid = sub_packet.getString("chatJid").concat("/").concat(jid);
					}
					if (! jid.contains(ProfileDataManager.getPhone())) {
						TypingProcessor.handleIdStandby(jid);
					}
				}; break;
				// With from_global_id the sid goes to proceedNewSyncReadSid; without it, it goes
				// to proceedMyMessagesReaded together with the ts field, which is sent as a
				// string.
				case RESPONSE_TYPE_MESSAGE_READ: {
					String jid = sub_packet.getString("with");
					long sid = Long.parseLong(sub_packet.getString("sid"));
					
					if (sub_packet.has("from_global_id")) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "MessagesProcessor.proceedNewSyncReadSid " + jid + " " + sid);
						}
						
						MessagesProcessor.proceedNewSyncReadSid(jid, sid);
					} else {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "MessagesProcessor.proceedMyMessagesReaded " + jid + " " + sid);
						}
						MessagesProcessor.proceedMyMessagesReaded(jid, sid, Long.parseLong(sub_packet.getString("ts")));
					}
				}; break;
				case RESPONSE_TYPE_MESSAGE_DELIVERED: {
					String jid = sub_packet.getString("with");
					long sid = Long.parseLong(sub_packet.getString("sid"));
					
					MessagesProcessor.proceedNewDeliveredSid(jid, sid);
				}; break;
				case RESPONSE_TYPE_MESSAGE_LISTENED: {
					String jid = sub_packet.getString("with");
					String extra = sub_packet.getString("body");
					long sid = Long.parseLong(sub_packet.getString("sid"));
					long time = sub_packet.getLong("ts");
					proceedVoiceListened(jid, extra, sid, time);
				}; break;
				// Room events for an unknown chatJid are only logged and dropped, here and in the
				// room cases below.
				case RESPONSE_TYPE_NOTIFY_CHAT_UPDATE: {
					String jid = sub_packet.getString("chatJid");
					Room room = Rooms.getRoom(jid);
					if (room == null) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Received CHAT_UPDATE, but room " + jid + " does not exist");
						}
					} else {
						room.proceedInfoUpdate(sub_packet);
					}
				}; break;
				case RESPONSE_TYPE_CHAT_INVITE: {
					Rooms.handleInviteReceived(sub_packet);
				}; break;
				case RESPONSE_TYPE_CHAT_JOINED: {
					String jid = sub_packet.getString("chatJid");
					Room room = Rooms.getRoom(jid);
					if (room == null) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Received CHAT_JOINED, but room " + jid + " does not exist");
						}
					} else {
						room.proceedNewMembers(sub_packet);
					}
				}; break;
				case RESPONSE_TYPE_CHAT_KICK: {
					String jid = sub_packet.getString("chatJid");
					Room room = Rooms.getRoom(jid);
					if (room == null) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Received CHAT_KICK, but room " + jid + " does not exist");
						}
					} else {
						room.proceedKickedMembers(sub_packet);
					}
				}; break;
				case RESPONSE_TYPE_CHAT_OFFLINE: {
					String jid = sub_packet.getString("chatJid");
					Room room = Rooms.getRoom(jid);
					if (room == null) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Received CHAT_OFFLINE, but room " + jid + " does not exist");
						}
					} else {
						room.proceedPowerOff(sub_packet);
					}
				}; break;
				case RESPONSE_TYPE_CHAT_ONLINE: {
					String jid = sub_packet.getString("chatJid");
					Room room = Rooms.getRoom(jid);
					if (room == null) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "Received CHAT_ONLINE, but room " + jid + " does not exist");
						}
					} else {
						room.proceedPowerOn(sub_packet);
					}
				}; break;
				case RESPONSE_TYPE_NOTIFY_JUST_REGISTERED: {
					// Join notifications are parsed into a message and fed through the normal
					// message path.
					MessageInfo joined_info = MessageInfo.parseJoinedRealtimeMessage(sub_packet);
					MessagesProcessor.proceedMessage(joined_info);
				}; break;
				case RESPONSE_TYPE_NOTIFY_PHONEBOOK_UPDATE: {
					proceedPBEvent(sub_packet);
				}; break;
				// A store change resets cached SKU prices, reloads them without consuming
				// purchases and refreshes the galleries.
				case RESPONSE_TYPE_STICKER_STORE: {
					Galleries.cleanSkuPrices(); //reset prices
					
					updateGalleriesIab(false);
					
					Galleries.updateUserGalleries();
				}; break;
				// If the id or ts cannot be read, the galleries are flagged, so the next
				// handleProtoConnected runs a full update.
				case RESPONSE_TYPE_PURCHASE_STICKER: {
					try {
						int gallery_id = sub_packet.getInt("id");
						
						Galleries.onGalleryPurchased(gallery_id,sub_packet.getLong("ts"));
					} catch (Throwable t) {
						if (LOG.isLogEnabled()) {
							LOG.DO(TAG, "RESPONSE_TYPE_PURCHASE_STICKER received but not parsed", t);
						}
						
						Galleries.setGalleriesNeedToBeUpdated();
					}
				}; break;
				case RESPONSE_TYPE_STICKER_SERVICE_UPDATED: {
					// Only the add and price actions are handled; price drops the cached price of
					// that gallery's SKU.
					String type = sub_packet.getString("action");
					if ("add".equals(type)) {
						Galleries.onGalleryAdded(sub_packet.getJSONObject("gallery"),sub_packet.getLong("ts"));
					} else if ("price".equals(type)) {
						Galleries.eraseSkuPrice(Galleries.constructGallerySKU(sub_packet.getJSONObject("gallery").getInt("id")));
					}
				}; break;
				case RESPONSE_TYPE_STICKER_GALLERY_SORTED: {
					Galleries.onPromoOrStoreOrderChanged(sub_packet.optJSONArray("promo"),sub_packet.optJSONArray("gallery"),sub_packet.getLong("ts"));
				}; break;
				case RESPONSE_TYPE_STICKER_SORTED: {
					// The ids array is flattened to text without quotes; for example ["3","7"]
					// becomes [3,7].
					Galleries.onUserOrderChanged(sub_packet.getJSONArray("ids").toString().replace("\"", ""),sub_packet.getLong("ts"));
				};
			}
		}
	}
	
	/**
	 * Patches the stored voice message with the listener data, then the open chat if there is one.
	 * The holder tag includes the jid, so each partner's provider is held under its own tag.
	 */
	private static void proceedVoiceListened(String jid, String extra, long sid, long time) {
		String holder_id = "voice_message_patcher".concat(jid);
		HistoryProvider provider = HistoryManager.getHistoryProvider(jid, holder_id);
		provider.patchVoiceMessage(extra, sid, time);
		HistoryManager.closeHistoryProvider(provider, holder_id, false);
		ChatPair pair = ChatManager.getChatFromId(jid);
		if (pair != null) {
			pair.patchVoiceListeners(extra, sid);
		}
	}
	
	/**
	 * removedRequests are applied whoever sent the event, while the device and phonebook actions
	 * are ignored when they come from this device.
	 */
	private static void proceedPBEvent(JSONObject event) throws Throwable {
		if (event.has("removedRequests")) {
			JSONArray removed_frs = event.getJSONArray("removedRequests");
			TalkContacts.proceedFriendReqRemoved(removed_frs);
		}
		
		// Unlike proceedStatusEvent, a missing from_global_id throws here.
		String from_global_id = event.getString("from_global_id");
		if (FastResources.getDeviceUID().equals(from_global_id)) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Ignoring self notify from PB change");
			}
		} else {
			String action = event.getString("action");
			
			if ("added".equals(action)) {
				
				String device_id = event.getString("deviceid");
				
				String device_name = event.getString("deviceName");
				
                // The activation signal is sent only when insertDevice reports a change.
                if (DevicesManager.insertDevice(device_name, device_id)) {
                    Signals.sendSignal(Signals.SIGNAL_DEVICE_ACTIVATED, device_id, device_name);
                }
				
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "proceedPBEvent: added=" + device_id + "/" + device_name);
				}
				
			} else 
			if ("updated".equals(action)) {
				
				PhoneBookManager.performSync(false);
				
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "proceedPBEvent: updated");
				}
				
			} else
			if ("removed".equals(action)) {
				
				String device_id = event.getString("deviceid");
				
				String device_name = event.getString("deviceName");
				
                boolean changed = DevicesManager.removeDevice(device_id);
                
                // Removing this very device invalidates the login key, and that happens before the
                // deactivation signal.
                if (device_id.equals(FastResources.getDeviceUID())) {
                	TalkApplication.handleLoginKeyBecameInvalid();
                }
                
				if (changed) {
				    Signals.sendSignal(Signals.SIGNAL_DEVICE_DEACTIVATED, device_id, device_name);
                }
				
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "proceedPBEvent: removed=" + device_id + "/" + device_name);
				}
			}
		}
	}
	
	/**
	 * A non-empty from_global_id means the event also carries a device status, read as a string
	 * from the nested device object. It is stored and saved before the contact and room statuses
	 * are updated.
	 */
	private static void proceedStatusEvent(JSONObject event) throws Throwable {
		String from_global_id = event.optString("from_global_id");
		if (! StringUtils.isEmpty(from_global_id)) {
			int status = Integer.parseInt(event.getJSONObject("device").getString("status"));
			DevicesManager.updateDeviceStatus(from_global_id, status);
			DevicesManager.saveA();
		}
		
		TalkContacts.proceedNewStatus(event);
		Rooms.proceedNewStatus(event);
	}
	
	/**
	 * Drops realtime messages whose sid is not newer than the last synced one, using the per-room
	 * sid for conferences and the roster sid for everything else. For example, with roster sid
	 * 120, sids 118 and 120 are skipped and 121 is processed.
	 */
	private static void proceedMessage(JSONObject object) throws Throwable {
		updateLastActivityTime();
		
		String partner_id = object.getString("with");
		long sid = Long.parseLong(object.getString("sid"));
		
		if (JID.itIsConference(partner_id)) {
			long last_sync_sid = SidManager.getSid(partner_id);
			if (last_sync_sid >= sid) {
				return;
			}
		} else {
			long last_sync_sid = SidManager.getRosterSid();
			if (last_sync_sid >= sid) {
				return;
			}
		}
		
		MessageInfo info = MessageInfo.parseRealtimeTextMessage(object);
		
		// Messages from another device are processed like incoming ones. Echoes from this device
		// are skipped while still marked just sent; otherwise they are synced, passing whether
		// they are content messages that convert to a Message.
		if (object.has("from_global_id")) {
			boolean my_device = FastResources.getDeviceUID().equals(object.getString("from_global_id"));
			
			if (!my_device) {
				MessagesProcessor.proceedMessage(info);
			} else {
				if (!MessagesProcessor.isJustSent(info.mUUID)) {
					boolean it_is_sent_content = MessageInfo.itIsContentMessage(info.mMessageType);
					Message content_message = MessagesProcessor.infoToMessage(info);
					MessagesProcessor.checkForRealtimeSync(partner_id, info, it_is_sent_content && (content_message != null));
				} else {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Skipping just sent message " + info.mUUID);
					}
				}
			}
		} else {
			MessagesProcessor.proceedMessage(info);
		}
		
	}
	
	/**
	 * Sends a messages object with one entry, mapping to_jid to the sid as a string,
	 * fire-and-forget; errors are only logged.
	 */
	public static void sendDeliveredNotify(String to_jid, long sid) {
		try {
			Method method = new Method(Addresses.getMethodNotifyDelivered());
			
			JSONObject messages = new JSONObject();
			
			messages.put(to_jid, String.valueOf(sid));
			
			method.putArgument("messages", messages);
			
			method.execute(null);
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while sending single delivery notify", t);
			}
		}
	}
	
	/**
	 * Same request as sendDeliveredNotify with one entry per partner; for example a=5 and b=9
	 * become {"a":"5","b":"9"}.
	 */
	public static void sendDeliveredNotifyMultiple(Map<String, Long> sids) {
		try {
			Method method = new Method(Addresses.getMethodNotifyDelivered());
			
			JSONObject messages = new JSONObject();
			
			for (Entry<String, Long> entry : sids.entrySet()) {
				messages.put(entry.getKey(), String.valueOf((long) entry.getValue()));
			}
			
			method.putArgument("messages", messages);
			
			method.execute(null);
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while sending single delivery notify", t);
			}
		}
	}
	
	/**
	 * Buffers the sid before sending, so a failed request or a closed app leaves it for
	 * handleProtoConnected to send again; an OK answer clears the buffer by saving 0. Sent
	 * whatever the connection state.
	 */
	public static void sendReadNotify(String to_jid, long sid) {
		SidManager.saveUnsentReadSid(to_jid, sid);
		
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Buffering read notify " + sid + " for " + to_jid);
		}
		
		final Method method = new Method(Addresses.getMethodNotifyRead());
		
		method.putArgument("jid", to_jid);
		method.putArgumentAsString("sid", sid);
		
		method.execute(new Method.Callback() {
			
			@Override
			public void onResult(TalkPacket packet) {
				if (packet.itIsOk()) {
					SidManager.saveUnsentReadSid(to_jid, 0);
					
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Read notify " + sid + " for " + to_jid + " is sent");
					}
				} else {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Read notify " + sid + " for " + to_jid + " was not sent");
					}
				}
			}
		});
	}
	
	/**
	 * Sends nothing when disconnected; a finished notify adds finished=1, while a start notify has
	 * no such argument.
	 */
	public static void sendTypingNotify(String jid, boolean finished) {
		if (LongPollConnection.isConnected()) {
			Method method = new Method(Addresses.getMethodMessageNotifyTyping());
			method.putArgument("to", jid);
			if (finished) {
				method.putArgument("finished", "1");
			}
			method.execute(null);
		}
	}
	
	private static void checkForUnsentListenedMessages() {
		MediaDatabase.ListenedInfo[] infos = MediaDatabase.getUnsentListenedMessages();
		for (MediaDatabase.ListenedInfo info : infos) {
			sendMessageListened(info.mJid, info.mSid);
		}
	}
	
	/**
	 * Marks the message listened in MediaDatabase first. On OK or status code 1007 the unsent
	 * entry is removed; otherwise it is left for checkForUnsentListenedMessages on the next
	 * network connect.
	 */
	public static void sendMessageListened(final String jid, final long sid) {
		MediaDatabase.saveAsListened(jid, sid);
		Method method = new Method(Addresses.getMethodMessageListened());
		method.putArgumentAsString("sid", sid);
		method.execute(new Method.Callback() {
			@Override
			public void onResult(TalkPacket packet) {
				if (packet.itIsOk() || (packet.getStatusCode() == 1007)) {
					MediaDatabase.removeUnsentListenedMessage(jid, sid);
				}
			}
		});
	}
	
	/**
	 * Rooms handle their own pinning. For a contact the roster edit is sent only if the contact is
	 * known, with pinned as 1 or 0.
	 */
	public static void setPinned(String jid, boolean pinned) {
		if (JID.itIsConference(jid)) {
			Rooms.setPinned(jid, pinned);
		} else {
			TalkContacts.TalkContact contact = TalkContacts.getContact(jid);
			if (contact == null) {
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Attempt to pin/unpin non existing contact " + jid);
				}
			} else {
				Method method = new Method(Addresses.getMethodRosterEdit());
				method.putArgument("jid", jid);
				method.putArgumentAsString("pinned", pinned ? 1L : 0L);
				method.execute(null);
			}
		}
	}
	
	/*
	 * bit0 - contacts notifications
	 * bit2 - conference room notifications
	 * bit8, bit9, bit10 - set unconditionally, when friend requests are off,
	 * when friend joined notifications are off
	 */

	public static void sendGCMParams() {
		// Only sends while connected and with a push id present. Example: contacts on, rooms off,
		// friend-joined off and friend requests on give 1 | 1024 | 256 = 1281.
		if (LongPollConnection.isConnected() && GCM.isIdPresent()) {
			Method method = new Method(Addresses.getMethodSetToken());
			
			int flags = 0;
			
			if (SettingsManager.getBooleanSetting(R.string.ft_enable_contacts_notifications_bool)) {
				flags |= 1;
			}
			
			boolean muc_notifications_enabled = SettingsManager.getBooleanSetting(R.string.ft_enable_muc_notifications_bool);
			
			if (muc_notifications_enabled) {
				flags |= 4;
			}
			
			if (! SettingsManager.getBooleanSetting(R.string.ft_enable_friend_joined_notification_bool)) {
				flags |= 1024;
			}
			
			if (! SettingsManager.getBooleanSetting(R.string.ft_enable_friend_req_notifications_bool)) {
				flags |= 512;
			}
			
			flags |= 256;
			
			method.putArgumentAsString("platform", 6L);
			
			method.putArgument("token", GCM.retrieveId());
			
			method.putArgumentAsString("flags", flags);
			
			method.execute(null);
		}
	}
	
	/**
	 * Sends an empty token with zero flags. Unlike sendGCMParams it does not check the connection,
	 * and the caller's callback receives the answer.
	 */
	public static void sendEmptyToken(Method.Callback callback) {
		Method method = new Method(Addresses.getMethodSetToken());
		
		int flags = 0;
		
		method.putArgumentAsString("platform", 6L);
		
		method.putArgument("token", "");
		
		method.putArgumentAsString("flags", flags);
		
		method.execute(callback);
	}
	
	/**
	 * Numeric type values dispatched in proceedPacket, grouped by hundreds: 1xx status and
	 * profile, 2xx rooms, 3xx roster and phonebook, 4xx messages, 5xx stickers.
	 */
	private static final int RESPONSE_TYPE_STATUS = 101;
	
	private static final int RESPONSE_TYPE_NICK_UPDATE = 102;
	
	private static final int RESPONSE_TYPE_AVATAR_UPDATE = 103;
	
	private static final int RESPONSE_TYPE_PRIVACY_RULE = 104;
	
	private static final int RESPONSE_TYPE_ROSTER_INVITE = 301;

	private static final int RESPONSE_TYPE_ROSTER_INVITE_AFF = 302;

	private static final int RESPONSE_TYPE_ROSTER_INVITE_NEG = 303;
	
	private static final int RESPONSE_TYPE_ROSTER_REMOVE = 304;
	
	private static final int RESPONSE_TYPE_ROSTER_CANCEL = 305;
	
	private static final int RESPONSE_TYPE_ROSTER_UPDATE = 306;
	
	private static final int RESPONSE_TYPE_NOTIFY_JUST_REGISTERED = 307;
	
	private static final int RESPONSE_TYPE_NOTIFY_PHONEBOOK_UPDATE = 308;
	
	private static final int RESPONSE_TYPE_MESSAGE = 401;
	
	private static final int RESPONSE_TYPE_MESSAGE_DELETED = 403;
	
	private static final int RESPONSE_TYPE_MESSAGE_DELETED_ALL = 404;
	
	private static final int RESPONSE_TYPE_MESSAGE_DELIVERED = 405;
	
	private static final int RESPONSE_TYPE_MESSAGE_READ = 406;
	    
	private static final int RESPONSE_TYPE_NOTIFY_TYPING = 407;
	
	private static final int RESPONSE_TYPE_NOTIFY_TYPING_FINISHED = 408;
	
	private static final int RESPONSE_TYPE_MESSAGE_LISTENED = 409;
	
	private static final int RESPONSE_TYPE_STICKER_SORTED = 502;
	
	private static final int RESPONSE_TYPE_STICKER_SERVICE_UPDATED = 503;
	
	private static final int RESPONSE_TYPE_STICKER_GALLERY_SORTED = 504;
	
	private static final int RESPONSE_TYPE_STICKER_STORE = 505;

	private static final int RESPONSE_TYPE_PURCHASE_STICKER = 506;
	  
	private static final int RESPONSE_TYPE_CHAT_INVITE = 201;
	
	private static final int RESPONSE_TYPE_CHAT_JOINED = 202;
	
	private static final int RESPONSE_TYPE_CHAT_KICK = 203;
	
	private static final int RESPONSE_TYPE_CHAT_OFFLINE = 204;
	
	private static final int RESPONSE_TYPE_CHAT_ONLINE = 205;
	
	private static final int RESPONSE_TYPE_NOTIFY_CHAT_UPDATE = 206;
}
