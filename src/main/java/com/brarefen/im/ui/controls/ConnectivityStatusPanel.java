/*
 * Shows a red strip with a spinner and a label while TalkProto reports no connection, and hides it
 * while connected. On attach and whenever the window gains focus, the state is applied at once.
 * Connect and disconnect signals received while attached apply it through a 250ms fade.
 * mWasConnected holds the last state applied, so a signal that brings no change does nothing.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;

/**
 * Connectivity status indicator panel
 *
 */
public class ConnectivityStatusPanel extends LinearLayout {

	private static final String TAG = "ConnectivityStatusPanel";

	private Signals.SignalCatcher mSignalCatcher;

	/**
	 * Connection state last applied to the view; a fade runs only when the current state differs
	 * from it.
	 */
	private boolean mWasConnected;

	public ConnectivityStatusPanel(final Context context,
								   final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFFF4444);
		setMinimumHeight(FastResources.intByDensity(22));
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.ft_ic_loader_white_animated));
		int size = FastResources.intByDensity(11);
		addView(progressBar, size, size);
		TextView text = new TextView(context);
		text.setTextColor(0xffffffff);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, FastResources
				.floatByDensity(14));
		text.setText(R.string.ft_connectivity_status_label);
		text.setPadding(FastResources.intByDensity(7), 0, 0,
				FastResources.intByDensity(1));
		text.setIncludeFontPadding(false);		
		addView(text);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (LOG.isLogEnabled())
			LOG.DO(TAG, "onAttachedToWindow");
		mSignalCatcher = new Signals.SignalCatcher() {
			@Override
			public void onSignal(int signal, Object... params) {
				switch (signal) {
				case Signals.SIGNAL_PROFILE_CONNECTED:
				case Signals.SIGNAL_PROFILE_DISCONNECTED:
					// isShown() is false while the panel itself is INVISIBLE or an ancestor is
					// hidden, and in those cases the change is applied at once without a fade.
					updateVisibility(isShown());
					break;
				}
			}
		};
		Signals.addCatcher(mSignalCatcher, Signals.SIGNAL_PROFILE_DISCONNECTED, Signals.SIGNAL_PROFILE_CONNECTED);
		// Syncs with the current state right after subscribing, without animation.
		updateVisibility(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (LOG.isLogEnabled())
			LOG.DO(TAG, "onWindowFocusChanged = " + hasWindowFocus);
		// Resyncs the panel with the current state, without animation, whenever the window gains
		// focus.
		if (hasWindowFocus) {
			updateVisibility(false);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (LOG.isLogEnabled())
			LOG.DO(TAG, "onDetachedFromWindow");
		Signals.removeCatcher(mSignalCatcher);
		mSignalCatcher = null;
	}

	private void updateVisibility(boolean animate) {
		if (!animate) {
			// no animation
			mWasConnected = TalkProto.mProtoConnected;
			setAnimation(null);
			// INVISIBLE rather than GONE keeps the strip's height in the layout while connected.
			setVisibility(TalkProto.mProtoConnected ? View.INVISIBLE
					: View.VISIBLE);
		} else if (mWasConnected && !TalkProto.mProtoConnected) {
			// make visible animation
			AlphaAnimation a = new AlphaAnimation(0, 1);
			a.setInterpolator(new LinearInterpolator());
			a.setDuration(250);
			// Fill-before applies the starting alpha before the animation's first frame.
			a.setFillBefore(true);
			setVisibility(View.VISIBLE);
			startAnimation(a);
			mWasConnected = false;
		} else if (!mWasConnected && TalkProto.mProtoConnected) {
			// make invisible animation
			AlphaAnimation a = new AlphaAnimation(1, 0);
			a.setInterpolator(new LinearInterpolator());
			a.setDuration(250);
			a.setFillBefore(true);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The view stays VISIBLE during the fade-out and is hidden only when the fade
					// ends.
					setVisibility(View.INVISIBLE);
				}
			});
			startAnimation(a);
			// mWasConnected is updated when the fade starts, so a second identical signal during
			// the fade is ignored.
			mWasConnected = true;
		}
	}

}
