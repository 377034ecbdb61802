package com.brarefen.im.testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.activities.LaunchActivity;

/** The host's part: what the system tells the app about the device (permissions, the network, the task in front) and its notifications. */
public final class Device {
	/** Grants the permissions, as the user does (or, for INTERNET, the install; Robolectric grants none by itself). */
	public static void grant(String... permissions) {
		shadowOf(TalkApplication.INSTANCE).grantPermissions(permissions);
	}

	/** The network comes or goes: the active network changes and the system broadcasts it. */
	public static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) TalkApplication.INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		TalkApplication.INSTANCE.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestApp.idle();
	}

	/** The notifications the app shows, as the system lists them. */
	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) TalkApplication.INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The system lists the app's task first (getRunningTasks), as when one of its screens is in front. */
	public static void appInFront() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(TalkApplication.INSTANCE, LaunchActivity.class);
		shadowOf((ActivityManager) TalkApplication.INSTANCE.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}
}
