/*
 * Plays notification sounds and vibrations for chat events, gated by user settings, ringer mode
 * and app state. init() must run first: it starts a background HandlerThread and creates the
 * shared MediaPlayer and Vibrator. doNotify() runs its cheap checks on the caller's thread and
 * then posts the work to that thread, where doNotifyImpl() applies a 300 ms throttle.
 * doNotifyImpl() then resolves the per-type sound and vibration settings, picks an audio stream
 * from the current routing, and plays either a bundled asset, the system default notification
 * sound or a user-chosen URI.
 */
package com.brarefen.im.main.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.dialogs.AudioRecorder;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.settings.silence_manager.SilenceManager;

public class NotifyManager {
	/**
	 * When true, every sound type except SOUND_ID_OUTGOING_MESSAGE is suppressed in doNotify.
	 */
	public static boolean mMute;
	
	public static final int SOUND_ID_INCOMING_MESSAGE = 0;
	public static final int SOUND_ID_OUTGOING_MESSAGE = 1;
	public static final int SOUND_ID_SERVICE_MESSAGE = 2;
	public static final int SOUND_ID_INCOMING_MUC_MESSAGE = 3;
	public static final int SOUND_ID_INCHAT_INCOMING_MESSAGE = 4;
	
	private static final long VIBRO_LENGTH = 200;

	private static MediaPlayer mMediaPlayer;
	private static Vibrator mVibrator;

	private static long mLastNotifyTime;
	
	private static HandlerThread mNotifyThread = null;
	private static Handler mNotifyHandler = null;
	
	public static final void init() {
		mNotifyThread = new HandlerThread("Media notification thread");
		mNotifyThread.start();
		mNotifyHandler = new Handler(mNotifyThread.getLooper());
		mVibrator = (Vibrator)TalkApplication.INSTANCE.getSystemService(Context.VIBRATOR_SERVICE);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setWakeMode(TalkApplication.INSTANCE, PowerManager.PARTIAL_WAKE_LOCK);
	}
	
	/**
	 * Returns false whenever the master notification switch is off. The three incoming types also
	 * need their own sound setting not equal to "none" and their category enabled. Outgoing and
	 * in-chat ids each depend on a single boolean, and any unknown id yields false.
	 */
	private static boolean getAdditionalSoundParamFor(int sound_id) {
		boolean result = true;
		if(!SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) result = false;
		else if(sound_id==SOUND_ID_SERVICE_MESSAGE) {
			if(SettingsManager.getStringSetting(R.string.ft_sys_sound_notify_string).equals("none") ||
					!SettingsManager.getBooleanSetting(R.string.ft_enable_sys_notifications_bool))
				result = false;
		} else if(sound_id==SOUND_ID_INCOMING_MESSAGE) {
			if(SettingsManager.getStringSetting(R.string.ft_sound_notify_string).equals("none") ||
					!SettingsManager.getBooleanSetting(R.string.ft_enable_contacts_notifications_bool))
				result = false;
		} else if(sound_id==SOUND_ID_INCOMING_MUC_MESSAGE) {
			if(SettingsManager.getStringSetting(R.string.ft_muc_sound_notify_string).equals("none") ||
					!SettingsManager.getBooleanSetting(R.string.ft_enable_muc_notifications_bool))
				result = false;
		} else {
			result = (sound_id == SOUND_ID_OUTGOING_MESSAGE) ? SettingsManager.getBooleanSetting(R.string.ft_send_message_sound_bool) :
					(sound_id == SOUND_ID_INCHAT_INCOMING_MESSAGE) ? SettingsManager.getBooleanSetting(R.string.ft_enable_notify_in_opened_chat_bool) : false;
		}
		return result;
	}
	
	/**
	 * Only service, contact and group-chat ids can ever vibrate; outgoing, in-chat and unknown ids
	 * always return false.
	 */
	private static boolean getAdditionalVibroParamFor(int sound_id) {
		boolean result = false;
		if(SettingsManager.getBooleanSetting(R.string.ft_enable_notifications_bool)) {
			if(sound_id==SOUND_ID_SERVICE_MESSAGE) {
				result = SettingsManager.getBooleanSetting(R.string.ft_sys_vibro_notify_bool) && 
							SettingsManager.getBooleanSetting(R.string.ft_enable_sys_notifications_bool);
			} else if(sound_id==SOUND_ID_INCOMING_MESSAGE) {
				result = SettingsManager.getBooleanSetting(R.string.ft_vibro_notify_bool) && 
							SettingsManager.getBooleanSetting(R.string.ft_enable_contacts_notifications_bool);
			} else if(sound_id==SOUND_ID_INCOMING_MUC_MESSAGE) {
				result = SettingsManager.getBooleanSetting(R.string.ft_muc_vibro_notify_bool) && 
							SettingsManager.getBooleanSetting(R.string.ft_enable_muc_notifications_bool);
			}
		}
		return result;
	}
	
	/**
	 * The caller's vibro flag is only a request; doNotifyImpl also requires
	 * getAdditionalVibroParamFor to agree. Calling this before init() leaves mNotifyHandler null.
	 */
	public static final synchronized void doNotify(final int sound_id, boolean vibro, String initiator) {
		if(sound_id!=SOUND_ID_OUTGOING_MESSAGE && mMute) {
			if (LOG.isLogEnabled()) LOG.DO("NotifyManager", "Can not notify. Mute flag is set.");
			return;
		}

		if(!FastResources.isSplashDisplayed() ||
				!SilenceManager.allowNotifications() ||
				AudioRecorder.isInRecording() ||
				Network.isInCall()) {
			return;
		}
		
		
		if (LOG.isLogEnabled()) LOG.DO("NotifyManager", "Notifying: " + sound_id + "; " + vibro + "; " + initiator);
		// While the blacklist screen is showing, vibration is dropped and playback volume is later
		// cut to 0.3.
		final boolean silent_notify = TalkActivity.isBlacklistActivityShowing();
		final boolean vibro_ = silent_notify ? false : vibro;
		
		mNotifyHandler.post(new Runnable() {
			
			@Override
			public void run() {
				doNotifyImpl(sound_id,vibro_,silent_notify);
			}
		});
	}
	
	/**
	 * Shares the class lock with doNotify, so a post and a playback never interleave.
	 */
	private static final synchronized void doNotifyImpl(int sound_id, boolean vibro, boolean reduce_volume) {
		long current_time = SystemClock.elapsedRealtime();
		// Throttle example: a call at 1000 ms stores 1000, a call at 1200 ms (difference 200) is
		// dropped, and a call at 1301 ms plays. The timestamp is stored before the silent-mode and
		// settings checks, so a suppressed call still starts a new 300 ms window.
		if ( current_time - mLastNotifyTime > 300 ) {
			mLastNotifyTime = current_time;
		} else {
			return;
		}
		
		if(RingerMode.isSilent()) return;
		
		boolean additional_sound = getAdditionalSoundParamFor(sound_id);
		boolean additional_vibro = getAdditionalVibroParamFor(sound_id);
		
		if(vibro && additional_vibro) {
			// In vibrate mode the phone always buzzes; in other non-silent modes it buzzes only
			// when ft_vibro_vm_notify_bool is off.
			if (RingerMode.isVibro()) {
				mVibrator.vibrate(VIBRO_LENGTH);
			} else 

			if (!SettingsManager.getBooleanSetting(R.string.ft_vibro_vm_notify_bool)) {
				mVibrator.vibrate(VIBRO_LENGTH);
			}
		}
		
		if(!additional_sound || !RingerMode.isNormal()) return;
		
		AudioManager am = (AudioManager)TalkApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE);
		// reset() returns the player to its idle state, which setAudioStreamType and setDataSource
		// require. It also recovers a player left mid-state by an earlier failed attempt.
		mMediaPlayer.reset();
		// Headset or A2DP output plays on the music stream, SCO on the voice-call stream, and
		// otherwise the notification stream is used.
		if(am.isWiredHeadsetOn() ||
			am.isBluetoothA2dpOn()) {

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		} else if(am.isBluetoothScoOn()) {
			
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			
		} else {
			
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		}
		try {
			String value = getValueForSound(sound_id);
			// "4talk" selects a bundled asset under Sounds/, "system" selects the device default
			// notification sound, and any other value is parsed as a URI.
			if("4talk".equals(value)) {
				String sound_path = "Sounds/"+getSoundNameFromId(sound_id);
				AssetFileDescriptor descriptor = FastResources.getAssets().openFd(sound_path);
				try {
					mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else if ("system".equals(value)) {
				Uri uri = (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				mMediaPlayer.setDataSource(TalkApplication.INSTANCE, uri);
			} else {
				Uri uri = Uri.parse(value);
				mMediaPlayer.setDataSource(TalkApplication.INSTANCE, uri);
			}
			
			if(reduce_volume)
				mMediaPlayer.setVolume(0.3f,0.3f);
			else
				mMediaPlayer.setVolume(1f,1f);
			
			mMediaPlayer.prepare();
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Only the three incoming types read a user setting; outgoing, in-chat and any other id always
	 * fall back to the bundled "4talk" sound.
	 */
	private static String getValueForSound(int sound_id) {
		String value;
		if(sound_id==SOUND_ID_SERVICE_MESSAGE) {
			value = SettingsManager.getStringSetting(R.string.ft_sys_sound_notify_string);
		} else if(sound_id==SOUND_ID_INCOMING_MESSAGE) {
			value = SettingsManager.getStringSetting(R.string.ft_sound_notify_string);
		} else if(sound_id==SOUND_ID_INCOMING_MUC_MESSAGE) {
			value = SettingsManager.getStringSetting(R.string.ft_muc_sound_notify_string);
		} else {
			value = "4talk";
		}
		return value;
	}
	
	/**
	 * Any id not matched here, including SOUND_ID_SERVICE_MESSAGE, maps to ft_service_msg.ogg.
	 */
	public static final String getSoundNameFromId(int sound_id) {
		return sound_id==SOUND_ID_INCOMING_MESSAGE ? "ft_inc_msg.ogg" :
				sound_id==SOUND_ID_OUTGOING_MESSAGE ? "ft_out_msg.ogg" :
				sound_id==SOUND_ID_INCOMING_MUC_MESSAGE ? "ft_muc_msg.ogg" :
				sound_id==SOUND_ID_INCHAT_INCOMING_MESSAGE ? "ft_inchat_msg.ogg" :
					"ft_service_msg.ogg";
	}
}
