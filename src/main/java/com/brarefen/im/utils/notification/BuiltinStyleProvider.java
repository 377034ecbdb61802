/*
 * Picks notification icons and styling that fit the platform's notification theme. A static
 * initializer inflates the device notification layout once and walks its view tree, keeping the
 * text colors of the title and subtitle views in two static fields. The title color decides
 * whether the background counts as light, and with it the dark or light icon variant. The subtitle
 * color tints the cloud bitmap that applyStyle puts into message notifications. Below API level
 * 11, grey icon resources are used instead.
 */
package com.brarefen.im.utils.notification;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;

import java.lang.reflect.Field;

public class BuiltinStyleProvider {
	static {
		try {
			// The layout is inflated with no parent and is never shown; it exists only to read the
			// text colors the theme gives its title and subtitle views. Any exception is
			// swallowed, so the color fields stay unset.
			ViewGroup notification_view = (ViewGroup)View.inflate(TalkApplication.INSTANCE, R.layout.ft_device_notification, null);
			parseViewTree(notification_view);
		} catch (Exception e) {}
	}

	/**
	 * Set only by the static tree walk; getColoredCloudIcon derives the cloud tint from it.
	 */
	private static ColorStateList mSubtitleColors;
	/**
	 * Set only by the static tree walk; lightThemeUsed reads it to tell the theme.
	 */
	private static ColorStateList mTitleColors;
	
	private static boolean lightThemeUsed() {
		// An empty state array asks for the default-state color; the yellow fallback (255, 255, 0)
		// has red above 127, so it counts as a dark theme.
		int title_color = mTitleColors.getColorForState(new int[0], Color.YELLOW);
		int red = Color.red(title_color);
		int green = Color.green(title_color);
		int blue = Color.blue(title_color);
		// Dark title text means a light background, for example 0xFF333333 gives 51 on each
		// channel and returns true; every channel must be below 127.
		return red < 127 && green < 127 && blue < 127;
	}
	
	public static int getDeviceActivatedBigIcon() {
		return lightThemeUsed() ? R.drawable.ft_ic_notification_activate_black : R.drawable.ft_ic_notification_activate_white;
	}
	
	public static int getDeviceDeactivatedBigIcon() {
		return lightThemeUsed() ? R.drawable.ft_ic_notification_deactivate_black : R.drawable.ft_ic_notification_deactivate_white;
	}
	
	public static int getDeviceActivatedBar() {
		// Below API 11 the grey variant is returned whatever the theme; otherwise the white one.
		return Build.VERSION.SDK_INT < 11 ? R.drawable.ft_ic_notification_activate_grey : R.drawable.ft_ic_notification_activate_white;
	}

	public static int getDeviceDeactivatedBar() {
		return Build.VERSION.SDK_INT < 11 ? R.drawable.ft_ic_notification_deactivate_grey : R.drawable.ft_ic_notification_deactivate_white;
	}
	
	public static int getMessageIconBar() {
		return Build.VERSION.SDK_INT < 11 ? R.drawable.ft_ic_notification_message_grey : R.drawable.ft_ic_notification_message_light;
	}
	
	public static int getMessageIcon() {
		// Combines both checks: grey below API 11, otherwise dark or light by the title color.
		return Build.VERSION.SDK_INT < 11 ? R.drawable.ft_ic_notification_message_grey : (lightThemeUsed() ? R.drawable.ft_ic_notification_message_dark : R.drawable.ft_ic_notification_message_light);
	}
	
	public static int getMucInviteIconBar() {
		return Build.VERSION.SDK_INT < 11 ? R.drawable.ft_ic_notification_conference_grey : R.drawable.ft_ic_notification_conference_light;
	}
	
	public static int getFriendJoinedIconBar() {
		return Build.VERSION.SDK_INT < 11 ? R.drawable.ft_ic_notification_friend_joined_grey : R.drawable.ft_ic_notification_friend_joined_light;
	}
	
	public static int getFriendRequestIconBar() {
		return Build.VERSION.SDK_INT < 11 ? R.drawable.ft_ic_notification_friend_grey : R.drawable.ft_ic_notification_friend_light;
	}
	
	
	private static void parseViewTree(ViewGroup view_group) {
		int child_count = view_group.getChildCount();
		// Depth-first walk of the whole tree, so title and subtitle views are found however deeply
		// they are nested.
		for (int i = 0; i < child_count; i += 1) {
			View child = view_group.getChildAt(i);
			if (child instanceof TextView) {
				proceedTextView((TextView)child);
			}
			if (child instanceof ViewGroup) {
				parseViewTree((ViewGroup)child);
			}
		}
	}
	
	private static void proceedTextView(TextView text_view) {
		// Views are matched by id, so if several views share an id, the last one visited wins.
		if (text_view.getId() == R.id.ft_notification_title) {
			mTitleColors = text_view.getTextColors();
		} else if (text_view.getId() == R.id.ft_notification_subtitle) {
			mSubtitleColors = text_view.getTextColors();
		}
	}

	private static Bitmap getColoredCloudIcon() {
		Bitmap cloud_source = FastResources.fromResource(R.drawable.ft_ic_notification_message_light);
		// The target has the source's size and full ARGB so the tinted result keeps per-pixel
		// alpha.
		Bitmap colored_cloud = Bitmap.createBitmap(cloud_source.getWidth(), cloud_source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(colored_cloud);
		
		
		Paint filter = new Paint();
		int colors[] = new int[0];
		// reads the raw color list of the subtitle style through reflection
		try {
			Field f;
			f = ColorStateList.class.getDeclaredField("mColors");
			f.setAccessible(true);
			colors = (int[])f.get(mSubtitleColors);  
		} catch (Throwable t) {
			LOG.DO("Colors", "Error", t);
		}
		int bubble_color;
		// If reflection failed or gave an empty array, the default-state color is used, with
		// opaque black as its fallback.
		if (colors.length < 1) {
			bubble_color = mSubtitleColors.getColorForState(new int [0], 0xFF000000);
		} else {
			bubble_color = colors[colors.length - 1];
		}
		// Each RGB channel of the source is multiplied by the matching channel of bubble_color
		// divided by 255 and nothing is added, so a white pixel takes exactly bubble_color's RGB;
		// the filter leaves bubble_color's alpha out.
		filter.setColorFilter(new LightingColorFilter(bubble_color, 0));
		LOG.DO("Colors", "Alpha: " + Color.alpha(bubble_color));
		// The alpha the filter drops is applied through this layer: with alpha 138 the drawn cloud
		// is blended at 138/255, about 54 percent opacity.
		int save = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight()
				, Color.alpha(bubble_color)
				, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
			);
		canvas.drawBitmap(cloud_source, 0, 0, filter);
		// Restoring to the saved count composites the layer onto the bitmap at the layer's alpha.
		canvas.restoreToCount(save);
		
		return colored_cloud;
	}
	
	public static void applyStyle(RemoteViews notification_layout, boolean show_bubble) {
		boolean used_light_background = lightThemeUsed();
		if (Build.VERSION.SDK_INT < 11) {
		} else if (used_light_background) {
		} else {
		}
		
		if (!show_bubble) {
			// Without a bubble the cloud view is removed from the layout, not just left blank.
			notification_layout.setViewVisibility(R.id.ft_notification_cloud_icon, View.GONE);
		} else {
			// A fresh tinted bitmap is built on each call.
			notification_layout.setImageViewBitmap(R.id.ft_notification_cloud_icon, getColoredCloudIcon());
		}
	}
	
	public static void applyStyleFriendJoined(RemoteViews notification_layout) {
		
	}
	
	public static void applyStyleDevice(RemoteViews notification_layout) {
		
	}
	
	public static void applyStyleFriendComplex(RemoteViews notification_layout) {
		
	}
	public static void applyStyleFriend(RemoteViews notification_layout) {
		
	}
	public static void applyStyleFriendBig(RemoteViews notification_layout) {
		
	}

}
