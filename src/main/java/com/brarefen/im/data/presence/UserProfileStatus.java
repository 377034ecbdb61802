/*
 * UserProfileStatus holds the user's own presence code with a chosen status-text id. The text is
 * resolved through StatusTextManager when the object is built and on each setStatusText, then
 * cached. A negative id means no text, and the localized label of the status code is used instead.
 */
package com.brarefen.im.data.presence;

import android.graphics.drawable.Drawable;

import com.brarefen.im.data.talkproto.TalkStatus;

public class UserProfileStatus {

	private String mStatusText;
	private int mStatusTextId;
	private int mStatus;

	public UserProfileStatus(int status, int statusTextId) {
		// Codes that TalkStatus does not accept are replaced with visible.
		mStatus = TalkStatus.isCompatible(status) ? status : TalkStatus.SRV_STATUS_VISIBLE;
		mStatusText = StatusTextManager.getStatusText(statusTextId);
		mStatusTextId = statusTextId;
	}

	public synchronized UserProfileStatus setStatus(int status) {
		mStatus = status;
		return this;
	}

	public synchronized void setStatusText(int statusTextId) {
		mStatusText = StatusTextManager.getStatusText(statusTextId);
		mStatusTextId = statusTextId;
	}

	public synchronized int getStatus() {
		return mStatus;
	}

	public synchronized Drawable asIcon() {
		return Status.getStatusIcon(mStatus);
	}

	public synchronized String asText() {
		return Status.toLocalizedString(mStatus);
	}

	public synchronized int asIconResource() {
		return Status.getStatusIconResource(mStatus);
	}

	public synchronized boolean hasStatusText() {
		// Only a negative id means no text; id 0 is a real text.
		return (mStatusTextId >= 0);
	}

	public synchronized String getStatusText() {
		return hasStatusText() ? mStatusText : Status.toLocalizedString(mStatus);
	}

	public synchronized String getOnlyStatusText() {
		return hasStatusText() ? mStatusText : "";
	}

	public synchronized int getStatusTextId() {
		return mStatusTextId;
	}
}
