/*
 * Shows Android toasts from any thread. The public methods choose the text (a string or a resource
 * id), the duration and an optional gravity. The private show overloads call showImpl directly
 * when already on the main Looper thread; otherwise they post an MTTask to the "ui" queue of MT,
 * which calls showImpl later. showImpl builds the Toast from the application instance and silently
 * does nothing when that instance is null.
 */
package com.brarefen.im.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

/**
 * ToastHelper - utility for display toasts in multithreading environment.
 *
 */
public class ToastHelper {
	public static final void showShort(final String content) {
		show(content, Toast.LENGTH_SHORT, 0);
	}

	public static final void showLong(final String content) {
		show(content, Toast.LENGTH_LONG, 0);
	}

	/**
	 * Top edge, horizontally centred. Every other entry point passes 0, which keeps the system's
	 * default placement.
	 */
	public static final void showShortAtTop(final int res_id) {
		show(res_id, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	}
	
	public static final void showShort(final int res_id) {
		show(res_id, Toast.LENGTH_SHORT, 0);
	}

	public static final void showLong(final int res_id) {
		show(res_id, Toast.LENGTH_LONG, 0);
	}
	
	private static final synchronized void show(final String content, final int how_long, final int gravity) {
		// On the UI thread the toast is shown synchronously, while the class lock is still held.
		if (ThreadUtils.itIsUI())
			showImpl(content, how_long, gravity);
		else {
			// Off the UI thread, the method returns once the task is posted; the toast appears
			// only when the "ui" queue runs it.
			MT.post("ui", new MTTask() {
				@Override
				public void execute() {
					showImpl(content, how_long, gravity);
				}
			});
		}
	}
	
	private static final synchronized void showImpl(final String content, final int how_long, final int gravity) {
		Context context = TalkApplication.INSTANCE;
		if (context != null)
		{
			Toast t = Toast.makeText(context, content, how_long);
		    // A gravity of 0 means the placement is left unchanged; both offsets are 0.
		    if (gravity != 0)
		    	t.setGravity(gravity, 0, 0);
		    t.show();
		}
	}
	
	private static final synchronized void show(final int res_id, final int how_long, final int gravity) {
		if (ThreadUtils.itIsUI())
			showImpl(res_id, how_long, gravity);
		else {
			MT.post("ui", new MTTask() {
				@Override
				public void execute() {
					showImpl(res_id, how_long, gravity);
				}
			});
		}
	}

	private static final synchronized void showImpl(final int res_id, final int how_long, final int gravity) {
		final Context context = TalkApplication.INSTANCE;
		if (context != null) {
			// The resource text is resolved at display time through the application context, so it
			// follows that context's current configuration.
			Toast t = Toast.makeText(context, context.getText(res_id), how_long);
		    if (gravity != 0)
		    	t.setGravity(gravity, 0, 0);
		    t.show();
		}
	}
}
