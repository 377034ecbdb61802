/*
 * Describes a chat partner: id, avatar, nickname, online state, status, and whether it is a
 * conference or chatting.
 */
package com.brarefen.im.data.interfaces;

import android.graphics.Bitmap;

public interface ChatAbility {
	public String getID();
	public Bitmap getAvatar();
	public String getNickname();
	boolean isOnline();

	boolean isConference();
	boolean isChating();

	int getStatus();
	String getStatusText();
}
