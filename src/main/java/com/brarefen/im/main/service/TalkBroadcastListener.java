/*
 * Routes system and app broadcasts into app state and signals. Connectivity changes go to Network
 * listeners, and scheduled task intents go to AlarmSheduler. Screen-off locks the app, and ringer
 * changes refresh the RingerMode cache. An SMS carrying the app's code prefix is consumed and its
 * code signalled. Friend-request accept or reject actions clear the request notification and
 * either send the reply or open the requests screen when offline.
 */
package com.brarefen.im.main.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkContacts;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.activities.MainActivity;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;

public class TalkBroadcastListener extends BroadcastReceiver {
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	private static boolean mLastNetworkPresent;
	
	/**
	 * Starts true so the screen counts as on until the first ACTION_SCREEN_OFF arrives.
	 */
	private static boolean mScreenEnabled = true;
	
	public TalkBroadcastListener() {
		mLastNetworkPresent = Network.isNetworkAvailable();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			boolean is_network_now_present = Network.isNetworkAvailable();
			
			if (LOG.isLogEnabled()) LOG.DO("Network","Broadcast handled: " + action + "   network present: " + is_network_now_present);
			
			if (is_network_now_present) {
					Network.dispatchOnNetworkChangedEvent(true);
			} else if (!is_network_now_present) {
					Network.dispatchOnNetworkChangedEvent(false);
			}
		} else if ("com.brarefen.im.ACTION_TASK_FIRED".equals(action)) {
			AlarmSheduler.proceedTask(intent);
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			mScreenEnabled = true;
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			// Both lock flags are set on every screen-off; nothing here clears them on screen-on.
			TalkApplication.mAppLocked = true;
			TalkApplication.mAppLockedByScreen = true;
			mScreenEnabled = false;
		} else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
			// If the extra is missing, the mode defaults to normal.
			RingerMode.mCurrentRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
		} else if (SMS_RECEIVED_ACTION.equals(action)) {
			String sms_code = parseSMSCode(intent);
			if (!StringUtils.isEmpty(sms_code)) {
				// abortBroadcast stops this ordered SMS broadcast from reaching lower-priority
				// receivers, and it happens only when a code was found.
				abortBroadcast();
				Signals.sendSignal(Signals.SIGNAL_SMS_CODE_RECEIVED,sms_code);
			}
		} else if ("com.brarefen.im.ACTION_ACCEPT_FRIEND_OPERATION".equals(action)) {
			String partner_id = intent.getStringExtra("partner_id");
			Signals.sendSignal(Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY, partner_id);
			
			// Offline, the reply cannot be sent. The requests screen is opened in a new task,
			// system dialogs such as the notification shade are closed, and an error toast is
			// shown.
			if (!LongPollConnection.isConnected()) {
               	Intent main_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
               	main_intent.setAction("com.brarefen.im.ACTION_OPEN_FRIENDS_REQUESTS");
               	main_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               	TalkApplication.INSTANCE.startActivity(main_intent);
               	TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
               	ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
			} else {
				TalkContacts.sendInviteAff(partner_id);
			}
		} else if ("com.brarefen.im.ACTION_REJECT_FRIEND_OPERATION".equals(action)) {
			String partner_id = intent.getStringExtra("partner_id");
			Signals.sendSignal(Signals.SIGNAL_CLEAR_FRIEND_REQ_NOTIFY, partner_id);
			
			if (!LongPollConnection.isConnected()) {
               	Intent main_intent = new Intent(TalkApplication.INSTANCE, MainActivity.class);
               	main_intent.setAction("com.brarefen.im.ACTION_OPEN_FRIENDS_REQUESTS");
               	main_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               	TalkApplication.INSTANCE.startActivity(main_intent);
               	TalkApplication.INSTANCE.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
               	ToastHelper.showLong(R.string.ft_error_internet_is_unavailable);
			} else {
				TalkContacts.sendInviteNeg(partner_id);
			}
		} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			TimeUtils.recalculateTimeZone(true);
		} else if (Intent.ACTION_TIME_TICK.equals(action)) {
			Signals.sendSignal(Signals.SIGNAL_SYSTEM_TIME_TICK);
		} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
			Signals.sendSignal(Signals.SIGNAL_DEVICE_LOCALE_CHANGED);
		}
	}

	/**
	 * Scans each PDU in order and returns the digits extracted from the first body that starts
	 * with the prefix. With no bundle, no matching message, or any parsing exception, it returns
	 * "", which onReceive treats as no code.
	 */
	private static String parseSMSCode(Intent intent) {
		final String action = intent.getAction();
		final String prefix = "4talk:";
		
		if (action.equals(SMS_RECEIVED_ACTION)) {
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			if (bundle != null){
				try{
					Object[] pdus = (Object[])bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];
					for (int i=0; i<msgs.length; i++){
						msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

						String messageBody = msgs[i].getMessageBody();
						
						if (!StringUtils.isEmpty(messageBody)) {
							if (messageBody.startsWith(prefix)) {
								return StringUtils.extractNumbers(messageBody.substring(1));
							}
						}
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Only writes mLastNetworkPresent; nothing in this class reads it back.
	 */
	public static void switchNetworkStateToUnavailable() {
		mLastNetworkPresent = false;
	}
	
	public static boolean isScreenEnabled() {
		return mScreenEnabled;
	}
}
