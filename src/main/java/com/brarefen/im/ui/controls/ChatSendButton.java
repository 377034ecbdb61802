package com.brarefen.im.ui.controls;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.brarefen.im.R;

/**
 * Chat send button switching between text and voice sending modes
 *
 */
public class ChatSendButton extends ImageButton {

	private Mode mMode;

	private View.OnClickListener mTextSendListener;

	private View.OnClickListener mRecSendListener;

	private View.OnClickListener mFastRecSendListener;

	private View.OnClickListener mListener;

	private boolean mFastRecEnabled;

	/**
	 * Send button mode
	 */
	private static enum Mode {
		SEND, REC;
	}

	public ChatSendButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setTextMode();

		// This is the only click listener. It routes by mode and drops clicks within 500 ms of the
		// last accepted one. A dropped-through click with a null target listener still restarts
		// that window.
		mListener = new View.OnClickListener() {

			private long mLastClickTime = 0;
			private final static long CLICK_DELAY = 500;

			@Override
			public void onClick(View v) {
				long ct = SystemClock.elapsedRealtime();
				if (ct - mLastClickTime > CLICK_DELAY) {
					mLastClickTime = ct;
					if (mMode == Mode.REC) {
						if (mFastRecEnabled) {
							if (mFastRecSendListener != null) {
								mFastRecSendListener.onClick(v);
							}
						} else {
							if (mRecSendListener != null) {
								mRecSendListener.onClick(v);
							}
						}
					} else {
						if (mTextSendListener != null)
							mTextSendListener.onClick(v);
					}
				}
			}
		};
		// Calling setOnClickListener again would replace this dispatcher and its debounce. Use the
		// set*SendListener methods instead.
		setOnClickListener(mListener);

	}

	/**
	 * Sets text sending mode
	 */
	public void setTextMode() {
		mMode = Mode.SEND;
		setImageResource(R.drawable.ft_ic_chat_send);
	}

	/**
	 * Sets voice sending mode
	 */
	public void setRecMode() {
		mMode = Mode.REC;
		setRecIcon();
	}

	public boolean isInTextMode() {
		return mMode == Mode.SEND;
	}

	/**
	 * The voice icon is set here only when the button is in voice mode.
	 */
	public void setFastRecEnabled(final boolean enabled) {
		mFastRecEnabled = enabled;
		if (mMode == Mode.REC) {
			setRecIcon();
		}
	}

	private void setRecIcon() {
		setImageResource(mFastRecEnabled ? R.drawable.ft_ic_add_voice_fast
				: R.drawable.ft_ic_add_voice_slow);
	}

	/**
	 * Sets text message sending button listener
	 * @param listener {@link android.view.View.OnClickListener}, if listener is null then
	 *                 clicks in text mode do nothing
	 */
	public void setTextSendListener(OnClickListener listener) {
		this.mTextSendListener = listener;
	}

	/**
	 * Sets slow voice record button listener
	 * @param listener {@link android.view.View.OnClickListener}, if listener is null then
	 *                 voice sending disabled
	 */
	public void setRecSendListener(OnClickListener listener) {
		this.mRecSendListener = listener;
	}

	/**
	 * Sets fast voice record button listener
	 * @param listener {@link android.view.View.OnClickListener}, if listener is null then
	 *                 voice sending disabled
	 */
	public void setFastRecSendListener(OnClickListener listener) {
		this.mFastRecSendListener = listener;
	}

}
