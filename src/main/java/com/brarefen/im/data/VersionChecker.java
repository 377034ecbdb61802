/*
 * Downloads a JSON file holding the newest and the minimum build numbers from the server and
 * compares them with the installed versionCode. From that it either waits to show an update prompt
 * or locks the app. The check task reposts itself daily on the "misc_workline" worker while the
 * network is up and the app is not locked. A newer build is offered only after two days have
 * passed since its stored timestamp, which a second task polls every minute. The lock flag and
 * required build are stored in settings and read or changed under mSync, and checkAppVerIfUpdated
 * clears the lock once the installed build reaches that minimum.
 */
package com.brarefen.im.data;

import android.app.Activity;

import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.LauncherBadgeManager;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.main.service.NotificationsManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.OldVersionWarnActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.activities.UpdateAvailableActivity;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.IOException;

import org.json.JSONObject;

public class VersionChecker
{
	private static final String TAG = "VersionChecker";
	
	private static final long DIALOG_SHOW_TIMEOUT = 2 * 24 * 60 * 60 * 1000L;
	private static final long DIALOG_CHECK_TIMEOUT = 60 * 1000L;
	private static final long CHECK_DELAY = 24 * 60 * 60 * 1000L;
	
	private static final String DIALOG_CHECK_TIME_SETTING = "update_dialog_check_time";
	
	private static final String CURBUILD_SETTING = "curbuild";
	
	private static final String SETTING_KEY_LOCK_ENABLED = "version_checker_lockdown_enabled";
	private static final String SETTING_KEY_REQUIRED_VERSION = "version_checker_required_version";
	
	private static final Object mSync = new Object();
	
	/**
	 * Returns false when the stored time is 0, so no prompt is due until reset2Days has stored a
	 * time; otherwise it is true only after more than two full days.
	 */
	private static boolean checkFor2Days()
	{
		boolean check = false;
		long last_check_time = SettingsManager.getLong(DIALOG_CHECK_TIME_SETTING);
		if (last_check_time != 0)
		{
			long now = TimeUtils.currentUTCNotAutoReset();
			check = now - last_check_time > DIALOG_SHOW_TIMEOUT;
		}
		return check;
	}
	
	public static void reset2Days()
	{
		SettingsManager.putLong(DIALOG_CHECK_TIME_SETTING, TimeUtils.currentUTCNotAutoReset());
	}
	
	/**
	 * Restarts the two-day wait only when the announced build differs from the recorded one, so
	 * rechecking the same newer build does not keep postponing the prompt.
	 */
	private static void reset2DaysIfCurbuildChanged(int curbuild)
	{
		int prevbuild = SettingsManager.getInteger(CURBUILD_SETTING);
		if (curbuild != prevbuild)
		{
			SettingsManager.putInteger(CURBUILD_SETTING, curbuild);
			reset2Days();
		}
	}
	
	private static void showUpdateDialog()
	{
		if (!isAppVersionLocked()) UpdateAvailableActivity.launch();
	}
	
	
	private static final MTTask mVersionCheckTask = new MTTask()
	{
		@Override
		public void execute()
		{
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Checking actual version of app ...");
			String url = "https://" + Addresses.getNewHost() + "/updand.json";
			NetTools.CloseableResponse resp = null;
			try
			{
				resp = NetTools.buildSecuredGETConnection(url, false);
				if (resp == null)
				{
					throw new IOException("Can't download version info");
				}
				String json = NetTools.readContentCompletely(resp.mResponse.getEntity().getContent());
				if (LOG.isLogEnabled()) LOG.DO(TAG, "Got answer: " + json);
				JSONObject jo = new JSONObject(json);
				int curbuild = jo.getInt("curbuild");
				int minbuild = jo.getInt("minbuild");
				
				// Holding mSync makes the lock flag and required version change together, as seen
				// by startChecking, isAppVersionLocked and checkAppVerIfUpdated.
				synchronized(mSync)
				{
					int appBuild = getAppBuild();
					// Returning here still closes the response in finally, but it skips the daily
					// repost at the end, so checking stops until startChecking runs again.
					if (appBuild == 0)
					{
						if (LOG.isLogEnabled()) LOG.DO(TAG, "Can't detect application build number!");
						return;
					}
					if (LOG.isLogEnabled()) LOG.DO(TAG, "App build number is " + appBuild + ", minimum required build is " + minbuild + " and available build is " + curbuild);
				
					// Example: installed 10 and available 12 goes to the prompt path; installed 12
					// records 12 and restarts the timestamp.
					if (appBuild < curbuild)
					{
						reset2DaysIfCurbuildChanged(curbuild);
						if (!checkFor2Days())
						{
							startUpdateDialogChecking();
						}
						else
						{
							showUpdateDialog();
						}
					}
					else
					{
						SettingsManager.putInteger(CURBUILD_SETTING, curbuild);
						reset2Days();
					}
					
					// Independent of the check above. Example: minbuild 11 with installed 10 locks
					// the app even when no prompt is due.
					if (appBuild < minbuild)
					{
						if (LOG.isLogEnabled()) LOG.DO(TAG, "App now is locked");
						//lock app logic
						LongPollConnection.disconnect(); // disconnect server
						NotificationsManager.clear(); // clear all notifications
						LauncherBadgeManager.forceClearBadge(); // clear 4talk launcher badge
						SettingsManager.putBoolean(SETTING_KEY_LOCK_ENABLED, true);
						SettingsManager.putInteger(SETTING_KEY_REQUIRED_VERSION, minbuild);
						
						Activity topmost = TalkActivity.getTopmostActivity();
						if (topmost != null)
						{
							OldVersionWarnActivity.launch(topmost);
						}
					}
					else
					{
						if (LOG.isLogEnabled()) LOG.DO(TAG, "All is fine!");
					}
				}
			}
			catch (Throwable e)
			{
				if (LOG.isLogEnabled()) LOG.DO(TAG, "Error occured while parsing server answer", e);
			}
			finally
			{
				if (resp != null) resp.close();
			}
			
			// Once locked, the daily loop ends, and startChecking also refuses to restart it while
			// the flag is set.
			if (Network.isNetworkAvailable() && !isAppVersionLocked())
			{
				MT.post("misc_workline", mVersionCheckTask, CHECK_DELAY);
			}
		}
	};
	
	/**
	 * Set on the first execution and never cleared in this class, so startUpdateDialogChecking
	 * starts the minute timer at most once per process.
	 */
	private static boolean mDialogTimerLaunched = false;
	private static MTTask mDialogTimeoutChecker = new MTTask()
	{
		@Override
		public void execute()
		{
			mDialogTimerLaunched = true;
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Checking for update dialog");
			if (checkFor2Days())
			{
				showUpdateDialog();
				if (LOG.isLogEnabled()) LOG.DO(TAG, "Showing dialog");
			}
			else if(getAppBuild() < SettingsManager.getInteger(CURBUILD_SETTING))
			{
				MT.post(this, DIALOG_CHECK_TIMEOUT);
				if (LOG.isLogEnabled()) LOG.DO(TAG, "Continuing checking");
			}
			else
			{
				if (LOG.isLogEnabled()) LOG.DO(TAG, "Checking stopped. Version is actual");
			}
		}
	};
	
	public static void startUpdateDialogChecking()
	{
		synchronized(mDialogTimeoutChecker)
		{
			if (!mDialogTimerLaunched) mDialogTimeoutChecker.run();
		}
	}
	
	public static void startChecking()
	{
		synchronized(mSync)
		{
			if (!SettingsManager.getBooleanSetting(SETTING_KEY_LOCK_ENABLED))
			{
				// Removing first leaves at most one pending check, so repeated calls push the
				// first run back to one second instead of stacking tasks.
				MT.remove("misc_workline", mVersionCheckTask);
				MT.post("misc_workline", mVersionCheckTask, 1000L);
			}
		}
	}
	
	public static boolean isAppVersionLocked()
	{
		synchronized(mSync)
		{
			return SettingsManager.getBooleanSetting(SETTING_KEY_LOCK_ENABLED);
		}
	}
	
	/**
	 * Returns 0 when the package info can't be read; callers treat 0 as an unknown build and stop.
	 */
	private static int getAppBuild()
	{
		int appBuild = 0;
		try
		{
			appBuild = TalkApplication.INSTANCE.getPackageManager().getPackageInfo(TalkApplication.INSTANCE.getPackageName(), 0).versionCode;
		}
		catch (Throwable e)
		{}
		return appBuild;
	}

	/**
	 * Example: stored required 11 and installed 11 clears the lock; this does not restart the
	 * check loop, which needs startChecking.
	 */
	public static void checkAppVerIfUpdated()
	{
		int appBuild = getAppBuild();
		if (appBuild == 0)
		{
			if (LOG.isLogEnabled()) LOG.DO(TAG, "Can't detect application build number!");
			return;
		}
		synchronized(mSync)
		{
			boolean appLocked = SettingsManager.getBooleanSetting(SETTING_KEY_LOCK_ENABLED);
			if (appLocked)
			{
				int requiredVersion = SettingsManager.getInteger(SETTING_KEY_REQUIRED_VERSION);
				if (appBuild >= requiredVersion)
				{
					if (LOG.isLogEnabled()) LOG.DO(TAG, "App is now updated and unlocked. App build number is " + appBuild + ", required minimum is " + requiredVersion);
					SettingsManager.putBoolean(SETTING_KEY_LOCK_ENABLED, false);
				}
			}
		}
	}
}
