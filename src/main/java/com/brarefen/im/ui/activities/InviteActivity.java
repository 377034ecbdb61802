/*
 * Shows an invite screen whose buttons lead to other ways of inviting people: a contact picker, a
 * generic share screen, Facebook or Twitter. Each button logs an analytics event before acting.
 * The two social buttons send the invite text to the installed app with an ACTION_SEND intent, and
 * open a browser URL when the app is missing or the intent fails. The can_go_back extra decides
 * whether back navigation works or a Skip button is the way out. Showing the screen clears the
 * need_to_show_invite setting.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.InviteHelper;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.ToastHelper;

import java.util.List;

/**
 * Экран приглашения пользователей из соц. сетей и телефонной книги
 */
public class InviteActivity extends TalkActivity 
{
	/**
	 * Pass can_go_back=false to make the screen modal: back presses are then ignored and Skip is
	 * shown instead.
	 */
	public static void launch(Activity parent_sa, boolean can_go_back)
	{
		Intent i = new Intent(parent_sa, InviteActivity.class);
		i.putExtra("can_go_back", can_go_back);
		parent_sa.startActivity(i);
	}
	
	// UI
	private View mBtnSkip;
	private View mBtnFacebook;
	private View mBtnTwitter;
	private View mBtnContacts;
	private View mBtnOther;
	
	// param
	private boolean mCanGoBack;
	
		
	@Override
	public void onCreate(Bundle st) 
	{
		super.onCreate(st);
		
		setContentView(R.layout.ft_invite_window);
		
		// Defaults to true when the extra is absent, so a plain launch behaves like an ordinary
		// screen you can leave with back.
		mCanGoBack = getIntent().getBooleanExtra("can_go_back", true);
		
		mBtnSkip = findViewById(R.id.ft_btn_invite_skip);
		mBtnFacebook = findViewById(R.id.ft_btn_invite_facebook);
		mBtnTwitter = findViewById(R.id.ft_btn_invite_twitter);
		mBtnContacts = findViewById(R.id.ft_btn_invite_contacts);
		mBtnOther = findViewById(R.id.ft_btn_invite_other);
		
		setBackActionEnabled(mCanGoBack);
		// Skip and back exclude each other: with can_go_back true Skip is hidden, and with false
		// Skip is the visible exit.
		mBtnSkip.setVisibility(mCanGoBack ? View.GONE: View.VISIBLE);
		
		mBtnSkip.setOnClickListener
		(
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			}
		);
		
		mBtnContacts.setOnClickListener
		(
			new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					CustomEventParams ev_params = new CustomEventParams();
					ev_params.putString("ButtonInfo", "btn_Contacts");
					DevToDev.customEvent("Invite window button pressed", ev_params);
					InviteContactsActivity.launch(InviteActivity.this);
				}
			}
		);
		
		mBtnOther.setOnClickListener
		(
			new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					CustomEventParams ev_params = new CustomEventParams();
					ev_params.putString("ButtonInfo", "btn_Other");
					DevToDev.customEvent("Invite window button pressed", ev_params);
					InviteHelper.showShareInviteScreen(InviteActivity.this);
				}
			}
		);
		
		mBtnFacebook.setOnClickListener
		(
			new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					CustomEventParams ev_params = new CustomEventParams();
					ev_params.putString("ButtonInfo", "btn_Facebook");
					DevToDev.customEvent("Invite window button pressed", ev_params);
					// An installed app gets a direct text share. If starting it throws, for
					// example because no matching activity exists, the web feed dialog opens
					// instead, the same as when the app is absent.
					if (isPackageInstalled("com.facebook.katana"))
					{
						try
						{
							openPackage("com.facebook.katana");
						}
						catch (Throwable e)
						{
							openUrl("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=page&link=http%3A%2F%2Fwww.messenger.example&redirect_uri=http%3A%2F%2Fwww.facebook.com");
						}
					}
					else
					{
						openUrl("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=page&link=http%3A%2F%2Fwww.messenger.example&redirect_uri=http%3A%2F%2Fwww.facebook.com");
					}
				}
			}
		);
		
		mBtnTwitter.setOnClickListener
		(
			new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					CustomEventParams ev_params = new CustomEventParams();
					ev_params.putString("ButtonInfo", "btn_Twitter");
					DevToDev.customEvent("Invite window button pressed", ev_params);
					if (isPackageInstalled("com.twitter.android"))
					{
						try
						{
							openPackage("com.twitter.android");
						}
						catch (Throwable e)
						{
							// The invite text is URI-encoded so spaces and symbols survive inside
							// the tweet query parameter.
							openUrl("https://twitter.com/intent/tweet?text=" + Uri.encode(InviteHelper.getInviteTextForSOCIAL()) + "&url=http%3A%2F%2Fwww.messenger.example");
						}
					}
					else
					{
						openUrl("https://twitter.com/intent/tweet?text=" + Uri.encode(InviteHelper.getInviteTextForSOCIAL()) + "&url=http%3A%2F%2Fwww.messenger.example");
					}
				}
			}
		);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs on every resume, so even a brief visit marks the invite prompt as already shown.
		SettingsManager.putBoolean("need_to_show_invite", false);
	}
	
	/**
	 * Scans every installed package name in turn. Any failure while listing is logged, and the
	 * package is then treated as not installed.
	 */
	private boolean isPackageInstalled(String package_name_s)
	{
		boolean installed = false;
			
		try
		{
			List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
			
			for (PackageInfo package_info : packages)
			{
				if (package_name_s.equals(package_info.packageName))
				{
					installed = true;
					break;
				}
			}
		}
		catch (Throwable e)
		{
			if (LOG.isLogEnabled()) LOG.DO("InviteActivity", "Error while checking package '" + package_name_s + "'", e);
		}
		
		return installed;
	}
	
	/**
	 * Expects an already encoded URL. When no activity can handle it, a toast is shown instead of
	 * the exception escaping.
	 */
	private void openUrl(String encoded_url_s)
	{
		try
		{
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(encoded_url_s));
			startActivity(it);
		}
		catch (Throwable e)
		{
			ToastHelper.showLong(R.string.ft_error_activity_not_found);
		}
	}
	
	/**
	 * Catches nothing: a failure from startActivity propagates to the click handlers, which fall
	 * back to openUrl.
	 */
	private void openPackage(String package_name_s)
	{
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, InviteHelper.getInviteTextForSOCIAL());
        intent.setPackage(package_name_s);
        startActivity(intent);
	}
			
	@Override
	public void onBackPressed() 
	{
		// When back is disabled the press is swallowed, so Skip or one of the invite buttons is
		// the only way off the screen.
		if (mCanGoBack)
		{
			super.onBackPressed();
		}
	}
}
