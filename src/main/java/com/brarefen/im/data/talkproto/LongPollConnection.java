/*
 * Keeps a long-poll session with the messaging server on one background ring thread. connect()
 * either logs in or resumes from a stored sid, fetches missed offline events once, then loops
 * requesting events after the last seen sid until the thread is no longer the current ring.
 * Connection flags are static and guarded by mConnectionSync. The ring compares itself with
 * mMainRing after each blocking step, so disconnect() and reconnect() retire it simply by clearing
 * that field. Failures go to reconnect(), which leaves restarting to Reconnector, and
 * tryFirstLoginSync() can log in ahead of connect() so that the ring skips its own login.
 */
package com.brarefen.im.data.talkproto;

import android.graphics.Bitmap;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.avatars_presets.PresetsAdapter;
import com.brarefen.im.utils.phonebook.PachedApache;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class LongPollConnection {
	private static final String TAG = "LongPollConnection";

	private static final String LAST_SID_SETTING = "long_poll_last_sid";
	private static final String OFFLINE_EVENTS_SID_SETTING = "offline_events_sid";

	/**
	 * Holds the poll Method that is currently executing. It is set only for the duration of
	 * executeSync in grabPacket and is guarded by this lock.
	 */
	private static final Object mRunningPollRequestSync = new Object();
	private static Method mRunningPollRequest = null;

	/**
	 * Returns true in every case, so grabPacket never throws its paused exception and the ring's
	 * catch always takes the reconnect branch.
	 */
	private static boolean isPollingActive() {
		return true;
	}

	/**
	 * Sid of the last event received, loaded from settings so a restarted process can resume
	 * polling without logging in. A value of 0 forces a login in connect().
	 */
	private static long mRequestsId = SettingsManager.getLong(LAST_SID_SETTING, 0);

	/**
	 * Resets the login-skip flags and the sid, both in memory and in settings, so the next
	 * connect() performs a full login.
	 */
	public static void clean() {
		mMustSkipLogin = false;
		mDoNotDownloadAvatar = false;
		mRequestsId = 0;
		SettingsManager.putLong(LAST_SID_SETTING, 0);
	}

	/**
	 * mConnecting and mConnected are read and written only under mConnectionSync. mMainRing is the
	 * one ring thread allowed to run; any other value, null included, makes a running ring stop at
	 * its next check.
	 */
	private static boolean mConnecting = false;
	private static boolean mConnected = false;
	private static Thread mMainRing = null;
	

	private static final Object mConnectionSync = new Object();
	

	public static boolean isConnecting() {
		synchronized (mConnectionSync) {
			return mConnecting;
		}
	}

	public static boolean isConnected() {
		synchronized (mConnectionSync) {
			return mConnected;
		}
	}
	
	/**
	 * True only when no connect attempt is in progress and no session is up.
	 */
	public static boolean isTotalyDisconnected() {
		synchronized (mConnectionSync) {
			return !mConnecting && !mConnected;
		}
	}

	/**
	 * Time when the ring last entered its polling loop. It stays at Long.MAX_VALUE until the first
	 * connect gets that far.
	 */
	public static long mLastConnectTime = Long.MAX_VALUE;

	/**
	 * Starts a ring unless the network is unavailable or a ring is already connecting or
	 * connected. The check and the state change share one lock, so concurrent callers cannot both
	 * start a thread. The foreground listener is registered on every call, before those checks.
	 */
	public static void connect() {
		TalkActivity.registerForegroundListener(mForegroundListener);

		synchronized (mConnectionSync) {
			if (!Network.isNetworkAvailable())
				return;

			if (mConnecting || mConnected)
				return;

			LOG.DO(TAG, "Connecting");

			// Marks the connection as connecting before the thread starts, so
			// isTotalyDisconnected() turns false at once. The ring switches to connected only
			// after login or after its first successful poll.
			mConnecting = true;
			mConnected = false;

			Thread main_ring = new Thread("LongPollRing") {
				public void run() {
					// A newer connect, disconnect or reconnect may have replaced mMainRing before
					// this thread ran; in that case it exits without doing anything.
					if (!equals(mMainRing))
						return;
					
					long last_sid = 0;
					boolean first_time = true;
					boolean restored = false;
					
					boolean splash_is_displayed = FastResources.isSplashDisplayed();
					boolean vcards_requested = SettingsManager
							.getBooleanSetting("initial_vcards_requested17");
					// In the condition below, && binds tighter than ||, so mMustSkipLogin alone
					// skips the login. Otherwise the login is skipped only when a stored sid
					// exists and the splash is displayed and the initial vcards were requested.
					// For example, sid 0 with a true flag gives false, which means a login.
					boolean instant_connect = splash_is_displayed && vcards_requested;

					if (mMustSkipLogin) {
						LOG.DO(TAG, "Trying to connect without login (first login is already done)");
						
						// After tryFirstLoginSync the profile and sid are already stored, so only
						// the initial data request is issued before polling.
						TalkProto.handleInitialDataRequired();
					}

					if (mMustSkipLogin || (mRequestsId != 0) && instant_connect) {
						LOG.DO(TAG, "Trying to connect without login");
						// restored is passed to handleProtoConnected once the first poll of this
						// resumed session succeeds.
						restored = true;
					} else {
						LOG.DO(TAG, "Trying to connect with login (req_id is "
								+ mRequestsId + "   splash_is_displayed: "
								+ splash_is_displayed + ")");
						
						TalkProto.handleLoginWillBePerformed();

						Method login_method = new Method(
								Addresses.getMethodLogin());
						
						login_method.putArgumentAsString("status", StatusManager.getUserStatus());
						login_method.putArgument("textStatus", StatusManager.getUserStatusText(false));

						TalkPacket login_result = login_method.executeSync(true);

						LOG.DO(TAG, "LogIn result: " + login_result.getStatusCode()
								+ "; " + login_result.getData());

						int response_code = login_result.getStatusCode();
						// A 503 response schedules a non-instant reconnect that keeps the stored
						// sid. Any other non-200 code drops the session with Reconnector stopped,
						// and the invalid-key code also triggers the application's invalid-key
						// handling.
						if (response_code == 503) {
							reconnect(false, false);
							LOG.DO(TAG, "Looks like service unavailable. "
									+ "Executing reconnect with login");
							return;
						} else if (response_code != 200) {
							disconnect();
							if(response_code == 3001) {
								TalkApplication.handleLoginKeyBecameInvalid();
								return;
							}
							LOG.DO(TAG, "Something went wrong ...");
							return;
						}

						// The login's lastSid is persisted now, but it becomes mRequestsId only
						// when the polling loop starts, and only if it is positive.
						last_sid = Long.parseLong(login_result.getData()
								.optString("lastSid"));
						SettingsManager.putLong(LAST_SID_SETTING, last_sid);

						try {
							String public_root = login_result.getData().optString("publicRoot");
							if(!StringUtils.isEmpty(public_root)) {
								Addresses.setPublicRoot(public_root);
							}
							
							JSONObject user_info = login_result.getData().getJSONObject("user");
							
							// The limit is also stored divided by 1024 twice for the UI. For
							// example, 52428800 gives 50, with integer division dropping any
							// remainder.
							long upload_limit = Long.parseLong(user_info.getString("diskSpaceLimit"));
							SettingsManager.putLong("content_to_upload_limit", upload_limit);
							FilesProcessor.FILE_SIZE_LIMIT = upload_limit;
							FilesProcessor.FILE_SIZE_LIMIT_UI = upload_limit / 1024 / 1024;
							

							String first_name = user_info.optString("firstName");
							String last_name = user_info.optString("lastName");
							Bitmap avatar = null;
							String avatar_id = user_info.optString("avatar");

							// A profile missing either name is stored with empty names and only
							// the avatar id. When both names are present the avatar is downloaded,
							// unless tryFirstLoginSync already stored a default one, in which case
							// the cached bitmap is reused.
							if (StringUtils.isEmpty(first_name) || StringUtils.isEmpty(last_name)) {
								if (LOG.isLogEnabled())
									LOG.DO(TAG, "VCard is empty or partly empty");
								
								ProfileDataManager.resetVCardData();
								ProfileDataManager.setProfileData("", "", null, avatar_id);
								
							} else {
								if (!StringUtils.isEmpty(first_name) && !StringUtils.isEmpty(last_name)) {
									if(mDoNotDownloadAvatar) {
										avatar = ProfileDataManager.getAvatar();
									}
									else {
										avatar = VCardsBaseA.retrieveAvatarSync(ProfileDataManager.getJID(), avatar_id);
									}
									if (avatar == null && LOG.isLogEnabled()) {
										LOG.DO(TAG, "VCard is not empty but avatar is null");
									}
									ProfileDataManager.setProfileData(first_name, last_name,
											avatar, avatar_id);
								}
							}
							
						} catch (Throwable e) {
							if (LOG.isLogEnabled())
								LOG.DO(TAG, "Error occurred while parsing user info", e);
							// Any failure while parsing user info or fetching the avatar restarts
							// the connection with a full login, because with_login is true.
							reconnect(false, true);
							return;
						}
						
						// Reusing the cached avatar applies to only one login.
						mDoNotDownloadAvatar = false;
						
					
						//check if main ring is still the same
						if (!equals(mMainRing))
							return;

						// A positive marker means events were received earlier, and those missed
						// since then are fetched once and passed to TalkProto. On success the
						// marker moves to this login's lastSid; a parse failure leaves it
						// unchanged, so the same range is requested at the next login.
						long offline_events_sid = SettingsManager.getLong(OFFLINE_EVENTS_SID_SETTING);
						if (offline_events_sid > 0) {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Requesting offline events from sid "
										+ offline_events_sid);
							}

							Method offline_events_method = new Method(Addresses.getMethodOfflineEvents());
							offline_events_method.putArgumentAsString("sid", offline_events_sid);

							TalkPacket offline_events_packet = offline_events_method.executeSync(true);
							
							
							//check if main ring is still the same
							if (!equals(mMainRing))
								return;
							
							try {
								TalkProto.proceedOfflineEvent(offline_events_packet);

								SettingsManager.putLong(OFFLINE_EVENTS_SID_SETTING, last_sid);
								if (LOG.isLogEnabled()) {
									LOG.DO(TAG, "Updating offline events sid to " + last_sid);
								}
							} catch (Throwable e) {
								if (LOG.isLogEnabled()) {
									LOG.DO(TAG,
											"Error occured when parsing offline events",
											e);
								}
							}
						} else {
							if (LOG.isLogEnabled()) {
								LOG.DO(TAG, "Offline events are not required");
							}
						}
						
						TalkProto.handleInitialDataRequired();
						
						//check if main ring is still the same
						if (!equals(mMainRing))
							return;

						// Only the first switch to connected notifies TalkProto and stops
						// Reconnector, so nothing is repeated if another path already set
						// mConnected.
						boolean is_new_connection = false;
						synchronized (mConnectionSync) {
							if (!mConnected) {
								mConnected = true;
								mConnecting = false;
								is_new_connection = true;
							}
						}

						if (is_new_connection) {
							Reconnector.stop();
							TalkProto.handleProtoConnected(false);
							LOG.DO(TAG, "Connected with login");
						}
					}

					try {
						// On the resume path last_sid stays 0, so polling continues from the
						// stored mRequestsId.
						if (last_sid > 0)
							mRequestsId = last_sid;
						mLastConnectTime = TimeUtils.currentUTCNotAutoReset();
						
						while (equals(mMainRing)) {
							if (LOG.isLogEnabled())
								LOG.DO(TAG, "Starting grab of packet");
							
							
							// The first request asks the server not to wait, so the connection is
							// confirmed quickly. Later requests block with a long read timeout
							// until events arrive.
							grabPacket(first_time);

							// The sid is persisted after every poll, so a restart resumes from the
							// last processed event. The offline-events marker follows it while the
							// sid is positive.
							SettingsManager.putLong(LAST_SID_SETTING, mRequestsId);
							
							if (mRequestsId > 0) {
								SettingsManager.putLong(OFFLINE_EVENTS_SID_SETTING,
										mRequestsId);
								if (LOG.isLogEnabled()) {
									LOG.DO(TAG, "Updating offline events sid to " + mRequestsId);
								}
							}
							
							if (!equals(mMainRing))
								return;

							first_time = false;
							// On the resume path the session becomes connected only here, after
							// the first successful poll, and handleProtoConnected receives
							// restored=true.
							boolean is_reconnected = false;
							synchronized (mConnectionSync) {
								if (!mConnected) {
									mConnected = true;
									mConnecting = false;
									is_reconnected = true;
								}
							}
							if (is_reconnected) {
								LOG.DO(TAG, "Connected. Restored=" + restored);
								Reconnector.stop();
								TalkProto.handleProtoConnected(restored);
							}
						}
					} catch (Throwable e) {
						if (LOG.isLogEnabled())
							LOG.DO(TAG, "Error happened in main ring", e);
						// Any exception, including the IOException thrown for unhandled error
						// codes, ends the loop and schedules a reconnect that keeps the sid.
						if (isPollingActive()) {
							reconnect(false, false);
						} else {
							// just disconnect
							synchronized (mConnectionSync) {
								mConnected = false;
								mConnecting = false;
							}
						}
					}
				}

				// Runs one poll for events after mRequestsId. On a 200 response the packet goes to
				// TalkProto before mRequestsId advances to the returned lastSid, so a failure
				// while handling the packet leaves the sid unchanged and those events are
				// requested again.
				private void grabPacket(boolean firstTime) throws Throwable {
					if(!isPollingActive()) {
						throw new IOException("Polling is paused");
					}
					JSONObject json = new JSONObject();
					json.put("lastSid", String.valueOf(mRequestsId));
					
					if (firstTime)
						json.put("nowait", "1");

					Method request_method = new Method(
							Addresses.getMethodPollEvents());
					request_method.putArgumentAsString("lastSid", mRequestsId);
					if (firstTime) {
						request_method.putArgument("nowait", "1");
					} else {
						request_method.setUseLongReadTimeout(true);
					}

					TalkPacket res = null;

					// The running request is published while it executes and is cleared in
					// finally, even when execution throws.
					synchronized (mRunningPollRequestSync) {
						mRunningPollRequest = request_method;
					}

					try {
						res = request_method.executeSync(true);
					} finally {
						synchronized (mRunningPollRequestSync) {
							mRunningPollRequest = null;
						}
					}

					//check if main ring is still the same
					if (!equals(mMainRing))
						return;

					// This point is reached only while this thread is still the current ring. A
					// non-200 response never advances the sid; the invalid-key code goes to the
					// application handler, and every other code goes to
					// doSomethingWithConnectionOrThrow.
					int response_code = res.getStatusCode();
					if (response_code != 200) {
						if(response_code == 3001) {
							TalkApplication.handleLoginKeyBecameInvalid();
						} else {
							doSomethingWithConnectionOrThrow(response_code, request_method.getMethod(), res.getSource());
						}
						
					} else {
						TalkProto.proceedPacket(res);
						mRequestsId = Long
								.parseLong(res.getData().getString("lastSid"));
						// Mute is set by the mere presence of the key, whatever its value.
						NotifyManager.mMute = res.getData().has("mute");
					}

				}

			};

			mMainRing = main_ring;

			main_ring.start();
		}
	}

	/**
	 * Set by a successful tryFirstLoginSync so the next connect() skips its login. It is cleared
	 * by clean(), by a reconnect with login and by requestFutureConnectWithLogin.
	 */
	public static boolean mMustSkipLogin = false;
	/**
	 * Set when tryFirstLoginSync stored a default avatar, so the ring's next login reuses it
	 * instead of downloading it. That login clears it afterwards.
	 */
	private static boolean mDoNotDownloadAvatar = false;
	

	/**
	 * Logs in synchronously on the caller's thread and returns true only for a 200 response whose
	 * user info parses. On success it stores the sid and profile and sets mMustSkipLogin. Failures
	 * are only logged, and no reconnect is scheduled.
	 */
	public static boolean tryFirstLoginSync() {
		boolean login_was_ok = false;

		LOG.DO(TAG, "Trying to connect with login");
		TalkProto.handleLoginWillBePerformed();
		Method login_method = new Method(Addresses.getMethodLogin());
		
		login_method.putArgumentAsString("status", StatusManager.getUserStatus());
		login_method.putArgument("textStatus", StatusManager.getUserStatusText(false));

		TalkPacket login_result = login_method.executeSync(true);

		LOG.DO(TAG, "First LogIn result: " + login_result.getStatusCode()
				+ "; " + login_result.getData());

		int response_code = login_result.getStatusCode();
		
		if (response_code == 503) {
			LOG.DO(TAG, "Looks like service unavailable. So, ERROR");
		} else if (response_code != 200) {
			if(response_code == 3001) {
				LOG.DO(TAG, "Password is incorrect at first login! Whatta hell? ...");
			} else {
				LOG.DO(TAG, "Something went wrong ... ERROR");
			}
			
		} else {
			mRequestsId = Long.parseLong(login_result.getData().optString("lastSid"));
			SettingsManager.putLong(LAST_SID_SETTING, mRequestsId);

			try {
				JSONObject user_info = login_result.getData().getJSONObject("user");
				
				long upload_limit = Long.parseLong(user_info.getString("diskSpaceLimit"));
				SettingsManager.putLong("content_to_upload_limit", upload_limit);
				FilesProcessor.FILE_SIZE_LIMIT = upload_limit;
				FilesProcessor.FILE_SIZE_LIMIT_UI = upload_limit / 1024 / 1024;
				
				String first_name = user_info.optString("firstName");
				String last_name = user_info.optString("lastName");
				Bitmap avatar = null;
				String avatar_id = user_info.optString("avatar");

				if (StringUtils.isEmpty(first_name) || StringUtils.isEmpty(last_name)) {
					if (LOG.isLogEnabled())
						LOG.DO(TAG, "VCard is empty or partly empty");
					
					// With a missing name, a default avatar must be set on the server and
					// downloaded; if that yields null the login counts as failed, even though the
					// sid was already stored.
					avatar = setDefaultAvatar(avatar_id);
					ProfileDataManager.resetVCardData();
					if(avatar == null) {
						return false;
					}
					ProfileDataManager.setProfileData("", "", avatar, avatar_id);
					mDoNotDownloadAvatar = true;
	
				} else {
					if (!StringUtils.isEmpty(first_name) && !StringUtils.isEmpty(last_name)) {
						// Here the avatar is fetched for the first element of the temporary login,
						// where the ring uses getJID().
						avatar = VCardsBaseA.retrieveAvatarSync(ProfileDataManager.getTemporaryUsedLogin()[0], avatar_id);
						if (avatar == null && LOG.isLogEnabled()) {
							LOG.DO(TAG, "VCard is not empty but avatar is null");
						}
						ProfileDataManager.setProfileData(first_name, last_name, avatar, avatar_id);
					}
				}
				
				mMustSkipLogin = true;

				login_was_ok = true;
			} catch (Throwable e) {
				if (LOG.isLogEnabled())
					LOG.DO(TAG, "Error occurred while parsing user info. ERROR",
							e);
			}
		}
		
		return login_was_ok;
	}
	
	/**
	 * Picks a random preset, asks the files host to apply it, then downloads the avatar for
	 * avatar_id. It returns null on a null response, a non-200 code, a missing avatar or any
	 * exception. The response and client are closed in finally on every path.
	 */
	private static Bitmap setDefaultAvatar(String avatar_id) {
		Bitmap avatar = null;
		HttpClient client = PachedApache.getNewHttpClient();
		HttpResponse set_avatar_response = null;
		try {
			PresetsAdapter.getRandomAvatar(false);

			HttpPost request = NetTools.buildSecuredPOSTRequest(
					"https://" + Addresses.getFilesDevHost() +
					"/set_def_avatar.php?avatar_id=" + PresetsAdapter.getAvatarForServer());

			set_avatar_response = client.execute(request);
			
			if(set_avatar_response == null) {
				if(LOG.isLogEnabled())
            		LOG.DO(TAG, "Error while setting default avatar. Response is null");
				return null;
			}
            
            int code = set_avatar_response.getStatusLine().getStatusCode();

			if (code != 200) {
				if(LOG.isLogEnabled()) {
					LOG.DO(TAG, "Error while setting default avatar. Response code is " + code
							+ "; Text: " + NetTools.readContentPossibleGZip(set_avatar_response));
				}
				return null;
			}
			else {
				avatar = VCardsBaseA.retrieveAvatarSync(ProfileDataManager.getJID(), avatar_id);
				if (avatar == null) {
					return null;
				}
			}
		}
		catch (Throwable e) {
			if (LOG.isLogEnabled()) {
				LOG.DO(TAG, "Error while setting default avatar", e);
			}
			return null;
		}
		finally {
			NetTools.consumeAndClose(set_avatar_response);
	        NetTools.closeClient(client);
		}
		return avatar;

	}
	

	/**
	 * Reacts to a poll error by scheduling a reconnect, or throws if the error code is not handled
	 */
	protected static void doSomethingWithConnectionOrThrow(int responseCode, String methodName, String errorText) throws IOException {

		// The error code comes from the statusCode field of the JSON body, and falls back to
		// responseCode only when the body fails to parse. With a null body, error_code stays -1
		// and the default branch throws.
		synchronized (mConnectionSync) {
			int error_code = -1;
			String error_text = null;
			if(errorText != null) {
				JSONObject error_json;
				try {
					error_json = new JSONObject(errorText);
					error_code = Integer.parseInt(error_json.getString("statusCode"));
					error_text = error_json.getString("data");
				} catch (Throwable e) {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Can not extract error code from json. Trying response_code.");
					}
					error_code = responseCode;
				}
			}

			switch (error_code) {
			case 502:
			case 503:
				long reconnect_delay = 0;

				try {
					if(!StringUtils.isEmpty(error_text)) {
						JSONObject retry_timeout_json = new JSONObject(error_text);
						if(retry_timeout_json.has("retryTimeout")) {
							// retryTimeout is given in seconds, so "30" becomes 30000 ms. A
							// missing, empty or unparsable value leaves 0, which means a
							// non-instant reconnect through Reconnector.start().
							reconnect_delay = Long.parseLong(retry_timeout_json.getString("retryTimeout")) * 1000;
						}
					}
				} catch (Throwable e) {}
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG,
							"Error happened in main ring. Reacting to code "
									+ error_code
									+ " -- executing reconnect without login"
									+ " after " + reconnect_delay + " ms.");
				}
				if(reconnect_delay == 0) {
					reconnect(false, false);
				} else {
					reconnect(reconnect_delay, false);
				}
				break;

			// These two codes drop the session, clear the sid and log in again after 2000 ms.
			case 4008:
			case 4009:
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG,
							"Error happened in main ring. Reacting to code "
									+ error_code
									+ " -- executing reconnect with login after 2 s.");
				}
				reconnect(2000, true);
				break;
				
			
			// Unhandled codes throw, and the ring's catch turns that into a reconnect that keeps
			// the sid.
			default:
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG,
							"Error happened in main ring. Can not react to code "
									+ error_code + "! (response_code is " + responseCode + ")");
				}
				throw new IOException("Invalid response code for method ["
						+ methodName + "]: " + responseCode
						+ "\nError text: " + error_text);
			}
		}
	}

	/**
	 * Clearing mMainRing retires the ring at its next identity check. Reconnector is stopped, so
	 * no retry follows.
	 */
	public static void disconnect() {
		synchronized (mConnectionSync) {
			mConnected = false;
			mConnecting = false;

			mMainRing = null;
			
			TalkProto.handleProtoDisconnected();

			Reconnector.stop();
		}
	}
	
	/**
	 * Same as disconnect(), but Reconnector keeps running so that its cycle can continue.
	 */
	public static void disconnectFromReconnector() {
		synchronized (mConnectionSync) {
			mConnected = false;
			mConnecting = false;
			mMainRing = null;
			TalkProto.handleProtoDisconnected();
		}
	}

	/**
	 * Drops the current session and restarts through Reconnector, immediately when instant is
	 * true. with_login also clears the stored sid and the skip-login flag, so the next connect()
	 * logs in.
	 */
	public static void reconnect(boolean instant, boolean with_login) {
		synchronized (mConnectionSync) {
			if (with_login) {
				mMustSkipLogin = false;
				mRequestsId = 0;
				SettingsManager.putLong(LAST_SID_SETTING, 0);
			}
			mConnected = false;
			mConnecting = false;
			mMainRing = null;
			TalkProto.handleProtoDisconnected();
			if(instant) {
				Reconnector.reconnectNow();
			} else {
				Reconnector.start();
			}
		}
	}

	/**
	 * Delayed variant of reconnect: Reconnector.reconnectLater receives the delay in milliseconds,
	 * such as the retryTimeout-derived or 2000 ms values from doSomethingWithConnectionOrThrow.
	 */
	public static void reconnect(long delay, boolean with_login) {
		synchronized (mConnectionSync) {
			if (with_login) {
				mMustSkipLogin = false;
				mRequestsId = 0;
				SettingsManager.putLong(LAST_SID_SETTING, 0);
			}
			mConnected = false;
			mConnecting = false;
			mMainRing = null;
			TalkProto.handleProtoDisconnected();
			Reconnector.reconnectLater(delay);
		}
	}
	
	/**
	 * Takes effect only while fully disconnected, so a live or starting session keeps its sid.
	 */
	public static void requestFutureConnectWithLogin() {
		synchronized (mConnectionSync) {
			if (!mConnected && !mConnecting) {
				mMustSkipLogin = false;
				mRequestsId = 0;
				SettingsManager.putLong(LAST_SID_SETTING, 0);
			}
		}
	}

	/**
	 * Registered on every connect(); both callbacks have empty bodies.
	 */
	private static TalkActivity.TalkActivityForegroundListener mForegroundListener = new TalkActivity.TalkActivityForegroundListener() {
		
		@Override
		public void onBecameForeground() {
		}

		@Override
		public void onBecameBackground() {
		}
	};

}
