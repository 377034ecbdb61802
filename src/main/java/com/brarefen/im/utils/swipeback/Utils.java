package com.brarefen.im.utils.swipeback;

import android.app.Activity;

import com.brarefen.im.utils.LOG;

import java.lang.reflect.Method;

public class Utils {

	private static final String TAG = "SwipeBackUtils";

	/**
	 * Makes the activity's window translucent, so the activity below is drawn while this one slides
	 * away. The platform keeps Activity.convertToTranslucent hidden (its parameters differ between
	 * versions, and null is valid for each), so it is reached by reflection; where it is missing or
	 * refused, the window stays as it is.
	 */
	public static void convertActivityToTranslucent(Activity activity) {
		try {
			for (Method method : Activity.class.getDeclaredMethods()) {
				if (method.getName().equals("convertToTranslucent")) {
					method.setAccessible(true);
					method.invoke(activity, new Object[method.getParameterTypes().length]);
					return;
				}
			}
		} catch (Throwable t) {
			if (LOG.isLogEnabled()) LOG.DO(TAG, "convertToTranslucent failed", t);
		}
	}
}
