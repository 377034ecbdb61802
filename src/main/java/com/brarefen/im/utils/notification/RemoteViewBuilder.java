/*
 * Builds the custom RemoteViews layouts for the app's notifications and attaches them to a given
 * Notification. Each builder makes a layout from the app package, fills its title, subtitle, time,
 * avatar or icon views, and passes it to the matching BuiltinStyleProvider style method. The last
 * step assigns it to n.contentView, or to n.bigContentView for the expanded friend request.
 * Message styling and the device icon choice read the text colors BuiltinStyleProvider captured
 * when it loaded.
 */
package com.brarefen.im.utils.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;

public class RemoteViewBuilder {

	@SuppressLint("InlinedApi")
	public static void build(Notification n, String title, CharSequence subtitle, String time, int unreaded_count, Bitmap avatar, boolean show_bubble) {
		RemoteViews notification_layout = new RemoteViews(TalkApplication.INSTANCE.getPackageName(), R.layout.ft_message_notification);
		
		notification_layout.setTextViewText(R.id.ft_notification_title, title);
		notification_layout.setTextViewText(R.id.ft_notification_subtitle, subtitle);
		notification_layout.setTextViewText(R.id.ft_notification_time, time);
		// A zero count hides the counter view entirely instead of showing "0".
		if (unreaded_count == 0) {
			notification_layout.setViewVisibility(R.id.ft_notification_msg_count, View.GONE);
		} else {
			// The count is not capped: 42 shows "42", while 150 shows "150+", since any value
			// above 99 gets a plus sign after its full number.
			notification_layout.setTextViewText(R.id.ft_notification_msg_count, unreaded_count > 99 ? StringUtils.intToString(unreaded_count) + "+" : StringUtils.intToString(unreaded_count));
		}
		notification_layout.setImageViewBitmap(R.id.ft_notification_avatar, avatar);
		
		// Styling runs after the text is set, and for show_bubble it puts a freshly tinted cloud
		// bitmap into the layout.
		BuiltinStyleProvider.applyStyle(notification_layout, show_bubble);
		n.contentView = notification_layout;
	}
	
	/**
	 * Same message layout, but the counter is always hidden and the bubble is always shown.
	 */
	public static void buildDummyUnreaded(Notification n, String title, CharSequence subtitle, String time, Bitmap avatar) {
		RemoteViews notification_layout = new RemoteViews(TalkApplication.INSTANCE.getPackageName(), R.layout.ft_message_notification);
		
		notification_layout.setTextViewText(R.id.ft_notification_title, title);
		notification_layout.setTextViewText(R.id.ft_notification_subtitle, subtitle);
		notification_layout.setTextViewText(R.id.ft_notification_time, time);
		notification_layout.setViewVisibility(R.id.ft_notification_msg_count, View.GONE);
		notification_layout.setImageViewBitmap(R.id.ft_notification_avatar, avatar);
		
		BuiltinStyleProvider.applyStyle(notification_layout, true);
		n.contentView = notification_layout;
	}
	
	public static void buildFriendJoined(Notification n, String title, CharSequence subtitle, String time, Bitmap avatar) {
		// Uses its own friend-joined layout; there is no unread counter here.
		RemoteViews notification_layout = new RemoteViews(TalkApplication.INSTANCE.getPackageName(), R.layout.ft_friend_joined_notification);
		
		notification_layout.setTextViewText(R.id.ft_notification_title, title);
		notification_layout.setTextViewText(R.id.ft_notification_subtitle, subtitle);
		notification_layout.setTextViewText(R.id.ft_notification_time, time);
		notification_layout.setImageViewBitmap(R.id.ft_notification_avatar, avatar);
		
		BuiltinStyleProvider.applyStyleFriendJoined(notification_layout);
		n.contentView = notification_layout;
	}
	
	public static void buildDevice(Notification n, String title, CharSequence subtitle, String time, boolean is_activated) {
		RemoteViews notification_layout = new RemoteViews(TalkApplication.INSTANCE.getPackageName(), R.layout.ft_device_notification);
		
		notification_layout.setTextViewText(R.id.ft_notification_title, title);
		notification_layout.setTextViewText(R.id.ft_notification_subtitle, subtitle);
		notification_layout.setTextViewText(R.id.ft_notification_time, time);
		// The device state chooses between the activated and deactivated icons, and the theme
		// check chooses the black or white variant of each.
		notification_layout.setImageViewResource(R.id.ft_notification_icon, is_activated ? BuiltinStyleProvider.getDeviceActivatedBigIcon() : BuiltinStyleProvider.getDeviceDeactivatedBigIcon());
		
		BuiltinStyleProvider.applyStyleDevice(notification_layout);
		n.contentView = notification_layout;
	}
	
	public static void buildComplexFriend(Notification n) {
		// Only the layout is created; no text or images are set before styling and attaching.
		RemoteViews notification_layout = new RemoteViews(TalkApplication.INSTANCE.getPackageName(), R.layout.ft_friends_notification);
		
		BuiltinStyleProvider.applyStyleFriendComplex(notification_layout);
		n.contentView = notification_layout;
	}
	
	public static void buildFriend(Notification n, String name, String time, Bitmap avatar) {
		RemoteViews notification_layout = new RemoteViews(TalkApplication.INSTANCE.getPackageName(), R.layout.ft_friend_notification);
		
		// No title is set; the subtitle is a formatted string resource with the name filled in.
		notification_layout.setTextViewText(R.id.ft_notification_subtitle, FastResources.getString(R.string.ft_friend_request_notify_desc, name));
		notification_layout.setTextViewText(R.id.ft_notification_time, time);
		notification_layout.setImageViewBitmap(R.id.ft_notification_avatar, avatar);

		BuiltinStyleProvider.applyStyleFriend(notification_layout);
		n.contentView = notification_layout;
	}
	
	public static void buildFriendBig(Notification n, String name, PendingIntent accept, PendingIntent reject, String time, Bitmap avatar) {
		// The expanded layout is built only on API 16 and above; on older versions the
		// notification is left unchanged.
		if (Build.VERSION.SDK_INT >= 16) {
			RemoteViews notification_layout = new RemoteViews(TalkApplication.INSTANCE.getPackageName(), R.layout.ft_friend_big_notification);
			
			notification_layout.setTextViewText(R.id.ft_notification_subtitle, FastResources.getString(R.string.ft_friend_request_notify_desc, name));
			notification_layout.setTextViewText(R.id.ft_notification_time, time);
			notification_layout.setImageViewBitmap(R.id.ft_notification_avatar, avatar);
			
			// The accept and reject buttons fire the pending intents passed in by the caller.
			notification_layout.setOnClickPendingIntent(R.id.ft_notification_accept, accept);
			notification_layout.setOnClickPendingIntent(R.id.ft_notification_reject, reject);
			
			BuiltinStyleProvider.applyStyleFriendBig(notification_layout);
			// Stored as the expanded view, so any collapsed content view set earlier is kept.
			n.bigContentView = notification_layout;
		}
	}

}
