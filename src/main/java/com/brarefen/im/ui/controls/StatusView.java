/*
 * An ImageView that shows a presence status icon and keeps the last status, so calling setStatus
 * again with the same value skips reloading the drawable.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brarefen.im.R;
import com.brarefen.im.data.presence.Status;

public class StatusView extends ImageView {

	private int mStatus = -1;
	
	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (isInEditMode()) setImageResource(R.drawable.ft_ic_status_online);
	}
	
	
	public void setStatus(int status) {
		if (mStatus != status) {
			mStatus = status;
			setImageDrawable(Status.getStatusIcon(status));
		}
		
	}

	@Override
	public void setImageResource(int resId) {
		// Clears the kept status so a later setStatus always applies its icon again.
		mStatus = -1;
		super.setImageResource(resId);
	}

	public int getStatus() {
		return mStatus;
	}

	
}
