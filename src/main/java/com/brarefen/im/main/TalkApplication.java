package com.brarefen.im.main;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.brarefen.im.R;
import com.brarefen.im.data.Contactlist;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.MediaDatabase;
import com.brarefen.im.data.files.MultiFileMonitors;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.MessagesOfflineQueue;
import com.brarefen.im.data.messaging.TypingProcessor;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.presence.StatusTextManager;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Reconnector;
import com.brarefen.im.data.talkproto.Rooms;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.service.AlarmSheduler;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.main.service.NotificationsManager;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.main.service.TalkBroadcastListener;
import com.brarefen.im.main.service.TalkService;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.DataEraseActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.FriendsRequestsTool;
import com.brarefen.im.utils.GoogleMapsCache;
import com.brarefen.im.utils.InviteBuffer;
import com.brarefen.im.utils.InviteHelper;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.debug;
import com.brarefen.im.utils.gcm.GCM;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.DevicesManager;
import com.brarefen.im.utils.phonebook.PhoneBookCache;
import com.brarefen.im.utils.phonebook.PhoneBookCached;
import com.brarefen.im.utils.phonebook.PhoneBookManager;
import com.brarefen.im.utils.phonebook.PhoneFormatter;
import com.brarefen.im.utils.smileys.RecentContent;
import com.brarefen.im.utils.smileys.SmileysManager;
import com.brarefen.im.utils.social.TwitterHelper;
import com.brarefen.im.utils.thumbnails.ThumbnailsWrapperDatabase;

import java.io.File;

/**
 * The application object: the Context every part of the app reaches through INSTANCE, the login
 * state and the lock flags shared by the screens.
 */
public class TalkApplication extends Application {
	private static final String TAG = "TalkApplication";

	public static TalkApplication INSTANCE;

	public enum AppState { LOGIN_NEEDED, INVALID_KEY, LOGGING, STARTUP_LOGIN_FAILED, LOGGED }

	/** Request code for other apps whose return must not ask for the PIN. */
	public static final int DONT_NEED_LOCK_APP = 0x0fff;

	public static long mPauseTime;
	public static boolean mAppLocked;
	public static boolean mAppLockedByScreen;
	public static boolean mRemoveLogs;
	public static boolean LOGIN_ACTIVITY_PASSED;

	private static AppState mState = AppState.LOGIN_NEEDED;

	/**
	 * The static modules below keep their state for the life of the process, so they are started
	 * once even if the platform creates the application object again in the same process.
	 */
	private static boolean mModulesStarted;

	/** True from the start of a data wipe until its clean-up has finished. */
	private static volatile boolean mErasing;

	private static final Object mCleanSync = new Object();

	/**
	 * Exists while a data wipe is pending, so a wipe cut short by the process dying is finished
	 * later (LoginFormActivity runs performCleanSync when checkIsAppCleanCompleted is false).
	 */
	private static final String CLEAN_PENDING_MARKER = "CleanPending.marker";

	/**
	 * Network back: the server time and the version check are retried, listened-voice receipts
	 * are resent and, when the app is in front, the long poll comes back at once.
	 */
	private static final Network.OnNetworkChangedListener mNetworkListener = new Network.OnNetworkChangedListener() {

		@Override
		public void onNetworkChanged(boolean network_present) {
			if (network_present) {
				TimeUtils.requestTimeFromServer();
				VersionChecker.startChecking();
				if (ProfileDataManager.isProfileDataPresent()) {
					TalkProto.handleNetworkConnected();
					if (TalkActivity.shouldReconnect()) {
						Reconnector.reconnectNow();
					}
				}
			}
		}
	};

	/**
	 * INSTANCE is usable as soon as the context is attached: a host may build the manifest's
	 * receivers (TalkBroadcastListener reads the network state through INSTANCE) before onCreate.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		INSTANCE = this;
	}

	@Override
	public void onCreate() {
		INSTANCE = this;
		super.onCreate();

		if (!mModulesStarted) {
			mModulesStarted = true;
			startModules();
		}

		// Screen on/off and the minute tick reach only receivers registered from code.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(new TalkBroadcastListener(), filter);

		try {
			startService(new Intent(this, TalkService.class));
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) LOG.DO(TAG, "TalkService not started", t);
		}

		if (ProfileDataManager.isProfileDataPresent() && checkIsAppCleanCompleted()) {
			mState = AppState.LOGGING;
			if (!VersionChecker.isAppVersionLocked()) {
				LongPollConnection.connect();
				// connect() does nothing without network: the startup login could not run.
				if (LongPollConnection.isTotalyDisconnected()) {
					setState(AppState.STARTUP_LOGIN_FAILED);
					Signals.sendSignal(Signals.SIGNAL_STARTUP_LOGIN_FAILED);
				}
			}
		} else {
			mState = AppState.LOGIN_NEEDED;
		}

		if (LOG.isLogEnabled()) LOG.DO(TAG, "Application started. State: " + mState.name());
	}

	/**
	 * Paths come first (the static blocks of ProfileDataManager, Rooms, Galleries... read them),
	 * the message queues before anything posts or sends a signal, the history before the chats
	 * that Rooms and TalkContacts open.
	 */
	private void startModules() {
		MT.init();
		debug.mAppStartTime = SystemClock.elapsedRealtime();
		FastResources.init();
		debug.init();
		debug.checkAndCopyLogs();
		LOG.init((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		NotificationsManager.init(this);
		NotifyManager.init();
		AlarmSheduler.init();

		HistoryManager.init();
		HistoryManager.checkVersion();
		VCardsBaseA.init();
		TalkContacts.init();
		Rooms.init();
		ChatManager.init();
		Galleries.init();
		FilesProcessor.init();
		TypingProcessor.init();
		Contactlist.init();

		DevicesManager.init();
		PhoneFormatter.init();
		PhoneBookManager.init();
		PhoneBookCached.init();
		PhoneBookCache.init();
		// The last book read comes back at once and the book is read again, so the sync at
		// connect never takes an unread book for an empty one.
		PhoneBookCached.loadCache();
		PhoneBookCache.fillCache();
		GoogleMapsCache.init();
		SmileysManager.init();
		TwitterHelper.init(this);

		VersionChecker.checkAppVerIfUpdated();
		VersionChecker.startChecking();
		InviteHelper.updateInvites();
		TimeUtils.requestTimeFromServer();

		Network.putOnNetworkChangedListener(mNetworkListener);
	}

	public static AppState getState() {
		return mState;
	}

	/** Stores the state and sends signal 19 with it. */
	public static void setState(AppState state) {
		mState = state;
		Signals.sendSignal(Signals.SIGNAL_APP_STATE_CHANGED, state);
	}

	/**
	 * Called on the UI thread once the SMS code screen has logged in (tryFirstLoginSync, which
	 * leaves LongPollConnection set to skip the login): keeps the credentials and starts the long
	 * poll.
	 */
	public static void performFirstLogin(String login, String password) {
		// the phone book is watched again after a data wipe in this process
		PhoneBookCache.init();
		ProfileDataManager.setProfileData(login, password);
		// and read again: the wipe emptied it, and the sync at connect must not take it for empty
		PhoneBookCache.fillCache();
		setState(AppState.LOGGING);
		LongPollConnection.connect();
	}

	public static boolean checkIsAppCleanCompleted() {
		return !new File(FastResources.APP_DATA_PATH + CLEAN_PENDING_MARKER).exists();
	}

	private static void markCleanPending() {
		try {
			new File(FastResources.APP_DATA_PATH + CLEAN_PENDING_MARKER).createNewFile();
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Clean marker not created", t);
		}
	}

	/**
	 * Wipes every local store of the profile on the calling thread, then sends signal 62. The
	 * profile goes first, so nothing reconnects with it while the rest is erased; the settings go
	 * before the modules that write their own reset values into them.
	 */
	public static void performCleanSync() {
		synchronized (mCleanSync) {
			try {
				performClean();
			} finally {
				// A wipe cut short keeps its marker and is run again before the next
				// registration; the waiting screen is released in any case.
				Signals.sendSignal(Signals.SIGNAL_DATA_ERASING_COMPLETED);
			}
		}
	}

	private static void performClean() {
		markCleanPending();
		if (LOG.isLogEnabled()) LOG.DO(TAG, "Data erasing started");

		ProfileDataManager.reset();
		// The server the app is pointed at (Addresses' host settings) outlives the wipe.
		String[] host_keys = { "api_host", "files_host", "new_host", "www_host", "maps_host" };
		String[] hosts = new String[host_keys.length];
		for (int i = 0; i < host_keys.length; i++) hosts[i] = SettingsManager.getStringSetting(host_keys[i]);
		SettingsManager.reset();
		for (int i = 0; i < host_keys.length; i++) if (hosts[i] != null) SettingsManager.putString(host_keys[i], hosts[i]);
		LongPollConnection.clean();
		NotificationsManager.clear();

		TalkContacts.clear();
		ChatManager.clearChats();
		HistoryManager.eraseAllHistory();
		Rooms.clear();
		MessagesOfflineQueue.clear();
		MediaDatabase.clean();
		ThumbnailsWrapperDatabase.clean();
		VCardsBaseA.clear();
		FilesProcessor.clear();
		MultiFileMonitors.clear();
		Galleries.clean();

		StatusManager.reset();
		StatusTextManager.reset();
		DevicesManager.clean();
		PhoneBookCache.clean();
		PhoneBookCached.clear();
		PhoneBookManager.clear();
		FriendsRequestsTool.reset();
		InviteBuffer.clean();
		RecentContent.clear();
		GCM.erase();
		NameFormatter.reset();

		FileUtils.delete(FastResources.APP_DATA_PATH + CLEAN_PENDING_MARKER);
		if (LOG.isLogEnabled()) LOG.DO(TAG, "Data erasing completed");
	}

	/**
	 * Server code 3001 or this device removed: the data is wiped and the login screen shows the
	 * "wrong auth key" notice (AppState.INVALID_KEY). Callable from any thread.
	 */
	public static void handleLoginKeyBecameInvalid() {
		// Clears the poll ring at once, so the polling loop stops at its next check.
		LongPollConnection.disconnect();
		eraseProfile(AppState.INVALID_KEY);
	}

	/** After log-out or account removal. Callable from any thread. */
	public static void handleProfileDeleted() {
		eraseProfile(AppState.LOGIN_NEEDED);
	}

	/** The user deactivated this very device: a local log-out. */
	public static void handleDeviceDeactivatedSelf() {
		eraseProfile(AppState.LOGIN_NEEDED);
	}

	/**
	 * The screens close behind DataEraseActivity, which waits for signal 62 and then starts
	 * LaunchActivity, which opens the login form. Without any screen the wipe runs alone and the
	 * login form comes with the next start of the UI.
	 */
	private static void eraseProfile(final AppState state_after) {
		MT.post(new MTTask() {

			@Override
			public void execute() {
				if (mErasing) {
					return;
				}
				mErasing = true;
				if (LOG.isLogEnabled()) LOG.DO(TAG, "Erasing profile, next state: " + state_after.name());

				markCleanPending();
				LongPollConnection.disconnect();
				// No screen resumed from now on may reconnect with the old profile.
				ProfileDataManager.reset();
				setState(state_after);

				Activity topmost = TalkActivity.getTopmostActivity();
				if (topmost != null) {
					DataEraseActivity.launch(topmost);
				}

				new Thread("DataErase") {

					@Override
					public void run() {
						try {
							performCleanSync();
						} finally {
							mErasing = false;
						}
					}
				}.start();
			}
		});
	}

	/** The confirmed "quit" of the settings screens: closes the UI and stops the connection. */
	public static void exitApplicationFromActivity(Activity activity) {
		TalkActivity.finishAllActivities();
		activity.finish();
		LongPollConnection.disconnect();
		NotificationsManager.clear();
		INSTANCE.stopService(new Intent(INSTANCE, TalkService.class));
		LOG.PrintAppEnd();
	}

	/**
	 * Starts another app's screen from the given context (the application when null); a missing
	 * app is reported by a toast.
	 */
	public static void safeLaunch(Intent intent, Context context) {
		Context launcher = context == null ? INSTANCE : context;
		if (!(launcher instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			launcher.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastHelper.showLong(R.string.ft_error_activity_not_found);
		}
	}

	public static void safeLaunchForResult(Intent intent, TalkActivity activity, int request_code) {
		try {
			activity.startActivityForResult(intent, request_code);
		} catch (ActivityNotFoundException e) {
			ToastHelper.showLong(R.string.ft_error_activity_not_found);
		}
	}
}
