/*
 * Plays recorded voice messages, keeping one controller per message id in a static map. attach
 * binds a row view to that controller; the controller holds the view weakly and redraws it. The
 * play button toggles playback, and starting always stops every controller first, so at most one
 * message plays. While playing, a task repeating every 70 ms works out the position from a start
 * timestamp and refreshes the view. A proximity sensor moves playback to the earpiece stream when
 * the phone is near the ear and stops it when moved away.
 */
package com.brarefen.im.data.files;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.talkproto.TalkProto;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.controls.PlaybackTrack;
import com.brarefen.im.ui.controls.PlaybackTrackInterface;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ThreadUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class VoicePlayer {
	private final static Map<String, PlaybackController> mControllers = new HashMap<String, PlaybackController>();
	/**
	 * Shared by all controllers; it is non-null only while focus has been requested and not yet
	 * abandoned.
	 */
	private static AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
	
	private static class PlaybackController {
		/**
		 * Milliseconds between timer and track refreshes while playing.
		 */
		private final static int UPDATE_DELAY = 70;
		
		private String mJid;
		private long mSid;
		private String mVoiceFile;
		/**
		 * Set to elapsedRealtime minus the played position, so the current position is simply now
		 * minus this stamp.
		 */
		private long mPlayingStartStamp;
		/**
		 * Playback position in milliseconds; kept after a pause so the next start resumes from it.
		 */
		private int mPlayedTime;
		private int mLength;
		private boolean mPlaying;
		private boolean isNearEar = false;
	
		private MediaPlayer mMediaPlayer;
		private PowerManager.WakeLock mWakeLock;
		private PowerManager mPowerManager;
		private SensorManager mSensorManager;
		private Sensor mProximitySensor;
		private MediaPlayer.OnCompletionListener mOnCompletionListener;
		private SensorEventListener mSensorListener;
		
		private float mSensorMaximum;
		private float mSensorValue;
		
		/**
		 * Held weakly so a controller does not keep a discarded row view alive.
		 */
		private WeakReference<View> mMonitor;
		
		/**
		 * length arrives in seconds and is stored in milliseconds, e.g. 7 becomes 7000. The view
		 * is redrawn at once to show the new values.
		 */
		private void set(View monitor, String voice_file, int length, String jid, long sid) {
			mJid = jid;
			mSid = sid;
			mMonitor = new WeakReference<View>(monitor);
			mVoiceFile = voice_file;
			mLength = length * 1000;
			updateMonitor();
		}
		
		/**
		 * Only drops the view when it is this controller's own; the return value lets the caller
		 * stop searching.
		 */
		private boolean clear(View monitor) {
			boolean cleared = false;
			if (itIsSameMonitor(monitor)) {
				mMonitor = null;
				cleared = true;	
			}
			return cleared;
		}
		
		/**
		 * View changes must happen on the UI thread, so calls from other threads are posted
		 * through MT.
		 */
		private void updateMonitor() {
			if (ThreadUtils.itIsUI()) {
				updateMonitorImpl();
			} else {
				MT.post(new MTTask() {
					@Override
					public void execute() {
						updateMonitorImpl();
					}});
			}
		}
		
		/**
		 * The click and seek listeners are set again on every redraw, so the row drives whichever
		 * controller last refreshed it.
		 */
		private void updateMonitorImpl() {
			View monitor = getMonitor();
			if (monitor != null) {
				View action_button = monitor.findViewById(R.id.ft_voice_play_button);
				action_button.setOnClickListener(mActionButtonListener);
				((ImageView) monitor.findViewById(R.id.ft_voice_play_button)).setImageResource(
						mPlaying ? R.drawable.ft_ic_voice_pause : R.drawable.ft_ic_voice_play);
				TextView timer = (TextView) monitor.findViewById(R.id.ft_voice_playback_timer);
				TextView length =  (TextView) monitor.findViewById(R.id.ft_voice_playback_length);
				PlaybackTrack track = (PlaybackTrack) monitor.findViewById(R.id.ft_voice_playback_track);
				length.setText(StringUtils.secondsToString(mLength / 1000));
				timer.setText(StringUtils.secondsToString(mPlayedTime / 1000));
				track.setMax(mLength);
				track.setProgress(mPlayedTime);
				track.setSeekListener(mSeekListener);
			}
		}
		
		/**
		 * Compares by reference and is false when either view is missing.
		 */
		private boolean itIsSameMonitor(View monitor) {
			View monitor_ = getMonitor();
			return (monitor != null && monitor_ != null && monitor == monitor_);
		}
		
		private View getMonitor() {
			return (mMonitor == null ? null : mMonitor.get());
		}
		
		/**
		 * Pausing keeps mPlayedTime for resuming. Each start sends a listened notice, but only
		 * when a jid is present.
		 */
		private void togglePlaying() {
			if (mPlaying) {
				releaseSensor();
				stopAndClean(false);
			} else {
				prepareAndStart();
				if (!StringUtils.isEmpty(mJid)) {
				    TalkProto.sendMessageListened(mJid, mSid);
				}
			}
		}
		
		/**
		 * stopAll also stops this controller, which clears any earlier player before a new one is
		 * made. Errors are logged, and the steps after the try still run.
		 */
		private void prepareAndStart() {
			VoicePlayer.stopAll();
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				FileInputStream file = new FileInputStream(mVoiceFile);
				mMediaPlayer.setDataSource(file.getFD());
				file.close();
				mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						releaseSensor();
						stopAndClean(true);
					}
				};
				mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
				mMediaPlayer.prepare();
				mMediaPlayer.seekTo(mPlayedTime);
				mMediaPlayer.start();
				VoicePlayer.requestAudioFocus();
			} catch (Throwable t) {
				LOG.DO("VoicePlayer","Playing error '" + mVoiceFile + "' size is " + new File(mVoiceFile).length());
				t.printStackTrace();
			}
			// A finished message starts again from zero, e.g. a position of 7000 with a length of
			// 7000 becomes 0.
			if (mPlayedTime >= mLength) {
				mPlayedTime = 0;
			}
			mPlayingStartStamp = SystemClock.elapsedRealtime() - mPlayedTime;
			mPlaying = true;

			// Used as the wake lock flag when the reflective lookup below throws.
			int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
			try {
				PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
			} catch (Throwable t) {
			}
			mPowerManager = (PowerManager) TalkApplication.INSTANCE.getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "VoicePlayer");
			mSensorManager = (SensorManager)TalkApplication.INSTANCE.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager != null) {
				mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (mProximitySensor != null) {
				    mSensorMaximum = mProximitySensor.getMaximumRange();
     				mSensorListener = new SensorEventListener() {
    					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    					public void onSensorChanged(SensorEvent event) {
    						// A reading below the sensor's maximum range is taken to mean
    						// something is near.
    						mSensorValue = event.values[0];
    						if(mSensorValue < mSensorMaximum) {
    							// Near the ear: restart playback through the earpiece stream
    							if (mPlaying) {
    								isNearEar = true;
    								if (mWakeLock != null && !mWakeLock.isHeld()) {
    									mWakeLock.acquire();
    								}
    								try{
   								 	   	// The old completion listener is detached first so the old
   								 	   	// player cannot run the reset-to-zero completion path.
   								 	   	mOnCompletionListener = null;
   								 		mMediaPlayer.setOnCompletionListener(null);
	   									stopAndClean(false);
	   									mMediaPlayer = new MediaPlayer();
	   									mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
										FileInputStream file = new FileInputStream(mVoiceFile);
										mMediaPlayer.setDataSource(file.getFD());
										file.close();
	   									mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		   									@Override
											public void onCompletion(MediaPlayer mp) {
		   									stopAndClean(true);
		   									}
	   									};
	   									mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
	   									mMediaPlayer.prepare();
										// Rewinds two seconds when switching to the earpiece, e.g.
										// 5300 becomes 3300; positions under 2000 start at 0.
										if (mPlayedTime - 2000 > 0) {
		   									mMediaPlayer.seekTo(mPlayedTime - 2000);
		   								} else {
                                            mMediaPlayer.seekTo(0);
		   								}
		   								// Reads the position back from the player so the timer and
		   								// timestamp match the actual seek.
		   								mPlayedTime = mMediaPlayer.getCurrentPosition();
		   								mPlayingStartStamp = SystemClock.elapsedRealtime() - mPlayedTime;
	   									mMediaPlayer.start();
										VoicePlayer.requestAudioFocus();
   								} catch (Throwable t) {
									LOG.DO("VoicePlayer","Playing error '" + mVoiceFile + "' size is " + new File(mVoiceFile).length());
   									t.printStackTrace();
           			            }
    							}
    						} else {
    							// Acts only on a far reading that follows a near one, so an
    							// initial far reading does not stop speaker playback.
    							if (isNearEar) {
    								isNearEar = false;
    								if (mMediaPlayer != null) {
    									// The position is saved before stopping, and
    									// stopAndClean(false) keeps it, so the next start resumes
    									// here.
    									mPlayedTime = mMediaPlayer.getCurrentPosition();
   										mPlayingStartStamp = SystemClock.elapsedRealtime() - mPlayedTime;
    								}
    								releaseSensor();
       								stopAndClean(false);
    							}
    						}
    					}
    				};
    				if (mProximitySensor != null) {
                        mSensorManager.registerListener(mSensorListener, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
    				}
				}
			}
			updateMonitor();
			MT.post(mUpdateTask, UPDATE_DELAY);
		}
		
		/**
		 * Frees the wake lock, unregisters the listener and clears every sensor field.
		 */
		private void releaseSensor() {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
			if (mSensorListener != null) {
				mSensorManager.unregisterListener(mSensorListener);
			}
			mSensorListener = null;
			mSensorManager = null;
			mPowerManager = null;
			mProximitySensor = null;			
		}
		
		/**
		 * Failures from stop or release are ignored. When reset_timing is true, as on completion,
		 * the next play starts at zero. Removing the update task ends the refresh loop.
		 */
		private void stopAndClean(boolean reset_timing) {
			VoicePlayer.releaseAudioFocusIfAny();
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			} catch (Throwable t) {}
			if (reset_timing) {
				mPlayedTime = 0;
			}
			MT.remove(mUpdateTask);
			mMediaPlayer = null;
			mPlaying = false;
			if (mPlayedTime < 0) {
				mPlayedTime = 0;
			}
			updateMonitor();
		}
		
		private View.OnClickListener mActionButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (LOG.isLogEnabled()) {
					LOG.DO("PlaybackController","Action button pressed");
				}
				togglePlaying();
			}
		};
		
		/**
		 * Reposts itself after each run until stopAndClean removes it.
		 */
		private MTTask mUpdateTask = new MTTask() {
			
			@Override
			public void execute() {
				calculatePlayingTime();
				updateMonitor();
				MT.post(this, UPDATE_DELAY);
			}
		};
		
		/**
		 * While playing, a seek moves both the player and the timestamp. While stopped, it only
		 * stores the position, which the next prepareAndStart seeks to.
		 */
		private PlaybackTrackInterface.SeekListener mSeekListener = new PlaybackTrackInterface.SeekListener() {
			
			@Override
			public void onSeek(long current, long seek_pos, long max) {
				if (mMediaPlayer != null) {
					mMediaPlayer.seekTo((int) seek_pos);
					mPlayedTime = (int) seek_pos;
					mPlayingStartStamp = SystemClock.elapsedRealtime() - seek_pos;
				} else {
					mPlayedTime = (int) seek_pos;
					updateMonitor();
				}
			}
		};
		
		
		/**
		 * Based on the clock, not the player, e.g. a stamp of 1000 and a now of 4500 give 3500.
		 */
		private void calculatePlayingTime() {
			mPlayedTime = (int) (SystemClock.elapsedRealtime() - mPlayingStartStamp);
		}
	}
	
	/**
	 * Creates at most one controller per id and reuses it when the row is bound again. The view is
	 * first detached from any other controller, so only one controller drives it.
	 */
	public static void attach(View monitor, String id, String voice_file, int length, String jid, long sid) {
		PlaybackController controller = mControllers.get(id);
		if (controller == null) {
			controller = new PlaybackController();
			mControllers.put(id, controller);
		}
		dettachMonitor(monitor);
		controller.set(monitor, voice_file, length, jid, sid);
	}
	
	/**
	 * A view belongs to at most one controller, so the search ends at the first match.
	 */
	private static void dettachMonitor(View monitor) {
		for(PlaybackController controller : mControllers.values()) {
			if (controller.clear(monitor)) {
				break;
			}
		}
	}
	
	public static void stopAll() {
		for (PlaybackController controller : mControllers.values()) {
			controller.releaseSensor();
			controller.stopAndClean(false);
		}
	}
	
	/**
	 * Any earlier focus request is abandoned first. Any loss of focus, even a transient or
	 * duckable one, stops all playback.
	 */
	private static void requestAudioFocus() {
		releaseAudioFocusIfAny();
		mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {					
			@Override
			public void onAudioFocusChange(int focus_change) {
				switch (focus_change) {
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					stopAll();
					break;
				}
			}
		};
		AudioManager audio_manager = (AudioManager)TalkApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE);
		audio_manager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}
	
	private static void releaseAudioFocusIfAny() {
		if (mAudioFocusChangeListener != null) {
			AudioManager am = ((AudioManager)TalkApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE));
			am.abandonAudioFocus(mAudioFocusChangeListener);
			mAudioFocusChangeListener = null;
		}
	}
}
