/*
 * Forwards every invite request to ShareLinkActivity's invite mode; when started directly, it
 * forwards and finishes at once.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.os.Bundle;

public class InviteFriendsActivity extends TalkActivity 
{
	public static void launch(Activity parent_sa)
	{
		ShareLinkActivity.launchInvite(parent_sa);
	}
	
	@Override
	public void onCreate(Bundle st) 
	{
		super.onCreate(st);
		ShareLinkActivity.launchInvite(this);
		finish();
	}
}
