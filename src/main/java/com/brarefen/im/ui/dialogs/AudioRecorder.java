/*
 * Runs a voice message dialog that records AMR-NB audio to a file, plays it back, and then sends
 * it to one partner or throws it away. show checks the RECORD_AUDIO permission, optionally resets
 * state and builds the dialog. The main button then calls recordingAction or playingAction
 * depending on mMode, while the retry, send and close buttons call proceedRetry, proceedSend and
 * proceedCancel. mRecPlayStartStamp is the shared clock: while recording it marks the start, while
 * playing it is set back by the position, and calculateProcessingLength turns it into remaining or
 * elapsed milliseconds. The mUpdater task refreshes the timer while recording or playing and ends
 * recording at the 120 s limit.
 */
package com.brarefen.im.ui.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.files.FilesProcessor;
import com.brarefen.im.data.files.VoicePlayer;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.PermissionsDialog;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.PlaybackTrack;
import com.brarefen.im.ui.controls.PlaybackTrackInterface;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.FileUtils;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.File;
import java.io.FileInputStream;

/**
 * Audio recorder dialog
 *
 * Simple voice recorder + playback facility
 */
public class AudioRecorder {

	/**
	 * Status param
	 */
	public static boolean mDialogIsShowing = false;

	/**
	 * Static instance
	 */
	public static AudioRecorder INSTANCE = null;

	/**
	 * Timer update frequency
	 */
	private final static int TIMER_UPDATE_DELAY = 100;

	/**
	 * Maximum audio length
	 */
	private static int MAX_AUDIO_LENGTH = 120 * 1000;

	/**
	 * Minimum audio length
	 */
	private static int MIN_AUDIO_LENGTH = 1500;

	/**
	 * Currently recording flag
	 */
	private boolean mRecording;

	/**
	 * Currently playing flag
	 */
	private boolean mPlaying;

	/**
	 * Recorder instance
	 */
	private MediaRecorder mMediaRecorder;

	/**
	 * Player instance
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Recording / playback initial stamp
	 */
	private long mRecPlayStartStamp;

	/**
	 * Paused position - then current position
	 */
	private long mPlayingPausedPosition;

	/**
	 * Recorded length
	 */
	private long mRecordedLength;

	/**
	 * Dialog
	 */
	private Dialog mDialog;

	/**
	 * Content view
	 */
	private View mContent;

	/**
	 * Audio working file
	 */
	private String mWorkFile;

	/**
	 * WakeLock to hold locked while
	 * recording
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Fast recorder mode flag
	 */
	private boolean mFast;

	/**
	 * Primary partner id
	 */
	private String mPartnerId;

	/**
	 * Flashing title while recording
	 */
	private ViewFlinger mFlinger;

	/**
	 * Current UI mode
	 */
	private Mode mMode;

	/**
	 * Lock show
	 */
	private boolean mLockShowing;

	/**
	 * Audio focus listener
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;

	/**
	 * Timer
	 */
	private MTTask mUpdater = new MTTask() {
		@Override
		public void execute() {
			updateTimer();

			// Hands itself back to MT.post with the 100 ms TIMER_UPDATE_DELAY only while a flag is
			// set, so the loop ends once stopRecording or stopPlaying clears the flags; both also
			// remove any pending run.
			if (mRecording || mPlaying) {
				MT.post(this, TIMER_UPDATE_DELAY);
			}
		}
	};

	/**
	 * Listen for seek
	 */
	private PlaybackTrackInterface.SeekListener mSeekListener = new PlaybackTrackInterface.SeekListener() {
		@Override
		public void onSeek(long current, long seek_pos, long max) {
			// Sets the stamp back so that the elapsed time equals the seek position: seeking to
			// 5000 ms makes calculateProcessingLength return 5000 at once in PLAYBACK, and that
			// becomes the resume position.
			mRecPlayStartStamp = SystemClock.elapsedRealtime() - seek_pos;
			mMediaPlayer.seekTo((int)seek_pos);
			mPlayingPausedPosition = calculateProcessingLength();

			updateTimer();
		}
	};

	/**
	 * Main button action
	 */
	private View.OnClickListener mMainActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			proceedMainAction();
		}
	};

	/**
	 * Retry button action
	 */
	private View.OnClickListener mRetryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			proceedRetry();
		}
	};

	/**
	 * Send button action
	 */
	private View.OnClickListener mSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			proceedSend();
		}
	};

	/**
	 * Close button action
	 */
	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			proceedCancel();
		}
	};

	/**
	 * Chooses both the layout and what calculateProcessingLength measures: REC counts down the
	 * time left, PLAYBACK counts up the played position.
	 */
	private enum Mode {
		REC,
		PLAYBACK
	}

	/**
	 * Reopens the dialog once the permission is granted
	 */
	@Nullable
	private PermissionsDialog.PermissionsGrantResult permissionsHandler = null;

	/**
	 * Static method to check, whether recording or not
	 *
	 * @return <code>true</code> if recording is active
	 */
	public static boolean isInRecording() {
		// Reads the flag of the last recorder constructed; it is false when none exists or destroy
		// has cleared INSTANCE.
		return INSTANCE == null ? false : INSTANCE.mRecording;
	}

	/**
	 * Constructor
	 *
	 * @param partner_id primary partner id
	 */
	public AudioRecorder(String partner_id) {
		mPartnerId = partner_id;

		// Each new recorder replaces the static INSTANCE that isInRecording reads.
		INSTANCE = this;

		// mContent is still null here, so updateUI returns at once and only the mode is stored.
		setMode(Mode.REC);
	}

	/**
	 * Calculate processing length
	 *
	 * @return calculated length
	 */
	private int calculateProcessingLength() {
		int value;

		if (mMode == Mode.REC) {
			// In REC the value is the time remaining: 30000 ms after the start it is 120000 -
			// 30000 = 90000. In PLAYBACK it is the position since the stamp that playRecorded set
			// back.
			value = MAX_AUDIO_LENGTH - (int)(SystemClock.elapsedRealtime() - mRecPlayStartStamp);
		} else {
			value = (int)(SystemClock.elapsedRealtime() - mRecPlayStartStamp);
		}

		// Clamps the value to 0..MAX_AUDIO_LENGTH, so a recording that runs over gives 0, which
		// updateTimer takes as the limit being reached.
		if (value < 0) {
			value = 0;
		}
		if (value > MAX_AUDIO_LENGTH) {
			value = MAX_AUDIO_LENGTH;
		}

		return value;
	}

	/**
	 * Record action
	 */
	private void recordingAction() {
		if (mRecording) {
			// Fast mode has no playback step and goes straight to proceedSend, which still rejects
			// clips under MIN_AUDIO_LENGTH.
			if (mFast) {
				stopRecording();
				proceedSend();

			} else {
				stopRecording();
				// Clips shorter than 1500 ms stay in REC mode with a toast, so the next press
				// records a new take.
				if (mRecordedLength >= MIN_AUDIO_LENGTH) {
					mMode = Mode.PLAYBACK;

				} else {
					ToastHelper.showLong(R.string.ft_audio_recording_recorded_too_small);
				}
				updateUI();
			}
		} else {
			startRecording();
		}
	}

	/**
	 * Playback action
	 */
	private void playingAction() {
		if (mPlaying) {
			stopPlaying(false);
		} else {
			playRecorded();
		}
	}

	/**
	 * Main button action
	 */
	private void proceedMainAction() {
		if (mMode == Mode.REC) {
			recordingAction();
		} else {
			playingAction();
		}
	}

	/**
	 * Retry button action
	 */
	private void proceedRetry() {
		// Stops any playback before the file is deleted; the next recording gets a new file name
		// from setupRecorder.
		stopPlaying(true);

		FileUtils.delete(mWorkFile);

		mMode = Mode.REC;
		updateUI();
	}

	/**
	 * Send button
	 */
	private void proceedSend() {
		// Clips that are too short go through proceedCancel, which deletes the file and closes the
		// dialog.
		if (mRecordedLength < MIN_AUDIO_LENGTH) {
			ToastHelper.showLong(R.string.ft_audio_recording_recorded_too_small);
			proceedCancel();

		} else {
			NotifyManager.doNotify(1, false, mPartnerId);

			// The cast applies before the division, which truncates to whole seconds: 2900 ms is
			// sent as 2.
			FilesProcessor.sendVoice(mWorkFile, (int)mRecordedLength / 1000, mPartnerId);

			// Unlike proceedCancel, this path does not delete the work file after handing its path
			// to sendVoice.
			hide(true);
		}
	}

	/**
	 * Close button
	 */
	private void proceedCancel() {
		// Stops the recorder before the file is deleted; stopRecording does nothing when no
		// recording is running.
		stopRecording();
		FileUtils.delete(mWorkFile);

		hide(true);
	}

	/**
	 * Process preparing of recording
	 */
	private void prepareMedia() {
		// Creates a new MediaRecorder for each take. The previous player is released and replaced,
		// so later playback uses a new player.
		mMediaRecorder = new MediaRecorder();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Prepare recorder
	 */
	private void setupRecorder() {
		String ext = "amr";

		// Android's MediaRecorder needs this order: audio source, then output format, then encoder
		// and output file, then prepare.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mWorkFile = FastResources.AUDIO_RECS_PATH + FilesProcessor.generateVoiceFileName(ext);

		if (LOG.isLogEnabled()) {
			LOG.DO("AudioRecorder", "Created new file: '" + mWorkFile + "'");
		}

		mMediaRecorder.setOutputFile(mWorkFile);

		// A failed prepare is only logged; the start call that follows then throws
		// IllegalStateException, which startRecording turns into the microphone-unavailable toast.
		try {
			mMediaRecorder.prepare();

			if (LOG.isLogEnabled()) {
				LOG.DO("AudioRecorder", "MediaRecorder prepared");
			}

		} catch (Throwable t) {
			if (LOG.isLogEnabled()) {
				LOG.DO("AudioRecorder", "Error occured while preparing", t);
			}
		}
	}

	/**
	 * Start recording
	 */
	private void startRecording() {
		// Devices without the microphone feature only get a toast, and nothing is prepared.
		final boolean mic_present = TalkApplication.INSTANCE.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
		if (!mic_present) {
			ToastHelper.showLong(R.string.ft_mic_is_unavailable);

		} else if (!mRecording) {
			// The flag is set before setup and cleared on both failure paths, so mRecording stays
			// true only when start succeeded.
			mRecording = true;

			prepareMedia();
			setupRecorder();

			// Start
			try {
				mMediaRecorder.start();
				// Focus is requested only after start succeeds, so a failed start registers no
				// focus listener.
				requestAudioFocus();

			} catch (IllegalStateException e) {
				ToastHelper.showLong(R.string.ft_mic_is_unavailable);
				mRecording = false;
				return;

			} catch (Throwable t) {
				if (LOG.isLogEnabled()) {
					LOG.DO("AudioRecorder", "Error occured while starting", t);
				}

				mRecording = false;
				return;
			}

			// Reset
			mRecPlayStartStamp = SystemClock.elapsedRealtime();

			// Process UI
			mFlinger = new ViewFlinger(mContent.findViewById(R.id.ft_audio_recording_title));

			// Starts the timer loop; the start stamp must be set before this, or the first
			// countdown value would be wrong.
			MT.post(mUpdater);

			updateUI();
		}
	}

	/**
	 * Requests audio focus
	 */
	private void requestAudioFocus() {
		// Abandons any earlier request first, so at most one listener is held at a time.
		releaseAudioFocusIfAny();

		mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focus_change) {
				switch (focus_change) {
				// Every kind of focus loss, including the duckable one, pauses playback through
				// stopPlaying(false), which keeps the position. During recording this has no
				// effect, because stopPlaying acts only while mPlaying is set.
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					MT.post(new MTTask() {
						@Override
						public void execute() {
							stopPlaying(false);
						}
					});
					break;
				}
			}
		};

		AudioManager am = (AudioManager)TalkApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE);
		// Requests transient focus on the music stream, the same stream the player is set to.
		am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	/**
	 * Release audio focus
	 */
	private void releaseAudioFocusIfAny() {
		// The null check turns repeated calls into no-ops.
		if (mAudioFocusChangeListener != null) {
			AudioManager am = (AudioManager)TalkApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(mAudioFocusChangeListener);

			mAudioFocusChangeListener = null;
		}
	}

	/**
	 * Stop recording
	 */
	private void stopRecording() {

		if (mRecording) {

			releaseAudioFocusIfAny();

			// The recorded length below is measured from the start stamp to now, not from the
			// file; MIN_AUDIO_LENGTH checks and the sent duration both use it.
			mRecording = false;

			// Calculate recorded size
			mRecordedLength = SystemClock.elapsedRealtime() - mRecPlayStartStamp;

			// Stop recorder...
			if (mMediaRecorder != null) {
				// Failures in stop and release are swallowed, so the recorder reference is still
				// dropped and the reset below still runs.
				try {
					mMediaRecorder.stop();
				} catch (Throwable t) {
				}
				try {
					mMediaRecorder.release();
				} catch (Throwable t) {
				}

				mMediaRecorder = null;
			}

			if (LOG.isLogEnabled()) {
				LOG.DO("AudioRecorder", "Recorded file size: " + new File(mWorkFile).length());
			}

			// UI Processing
			if (mFlinger != null) {
				mFlinger.destroy();
			}
			mFlinger = null;

			// Reset recording stamp
			mRecPlayStartStamp = 0;
			// Zeroing both makes the first playback of the new clip start at position 0.
			mPlayingPausedPosition = 0;

			MT.remove(mUpdater);
		}
	}

	/**
	 * Playback recorded message
	 */
	private void playRecorded() {
		if (!mPlaying) {

			try {
				// The player is reset and set up in full on every play, because stopPlaying uses
				// stop rather than pause; resuming works by seeking to mPlayingPausedPosition.
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				FileInputStream file = new FileInputStream(mWorkFile);
				mMediaPlayer.setDataSource(file.getFD());
				// setDataSource takes the descriptor, and the player does not need the stream kept
				// open once that call returns.
				file.close();

				mMediaPlayer.prepare();
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// A natural end rewinds to 0, so the next play starts from the beginning.
						stopPlaying(true);
					}
				});
				mMediaPlayer.seekTo((int)mPlayingPausedPosition);
				mMediaPlayer.start();

				requestAudioFocus();

				mPlaying = true;
				// Sets the stamp back by the resume position: resuming at 4000 ms makes
				// calculateProcessingLength return 4500 half a second later.
				mRecPlayStartStamp = SystemClock.elapsedRealtime() - mPlayingPausedPosition;

				MT.post(mUpdater);

				updateUI();

			} catch (Throwable t) {
				// Any failure leaves mPlaying false and does not start the updater.
				LOG.DO("AudioRecorder", "Error while playing", t);
				mPlaying = false;
			}
		}
	}

	/**
	 * Stop playing
	 */
	private void stopPlaying(boolean end) {

		if (mPlaying) {

			releaseAudioFocusIfAny();

			mMediaPlayer.stop();
			// A pause stores the current position for the next playRecorded; end resets it to 0
			// and restarts the stamp.
			mPlayingPausedPosition = end ? 0 : calculateProcessingLength();
			mPlaying = false;
			if (end) {
				mRecPlayStartStamp = SystemClock.elapsedRealtime();
			}

			MT.remove(mUpdater);

			updateUI();
		}
	}

	/**
	 * Update UI elements
	 */
	private void updateUI() {
		// There is nothing to update before show has inflated the content view.
		if (mContent != null) {
			final TextView title = ((TextView)mContent.findViewById(R.id.ft_audio_recording_title));
			final TextView timer = ((TextView)mContent.findViewById(R.id.ft_audio_recording_timer));
			final PlaybackTrack track = (PlaybackTrack)mContent.findViewById(R.id.ft_audio_recording_track);
			final ImageButton retry_btn = (ImageButton)mContent.findViewById(R.id.ft_audio_recording_retry);
			final ImageButton main_action_btn = (ImageButton)mContent.findViewById(R.id.ft_audio_recording_main_action);
			final ImageButton send_btn = (ImageButton)mContent.findViewById(R.id.ft_audio_recording_send);

			// Listeners are bound again on every call, so content that show inflates anew gets
			// wired up without a separate step.
			track.setSeekListener(mSeekListener);
			mContent.findViewById(R.id.ft_audio_recording_close).setOnClickListener(mCancelListener);
			retry_btn.setOnClickListener(mRetryListener);
			main_action_btn.setOnClickListener(mMainActionListener);
			send_btn.setOnClickListener(mSendListener);

			// Fast mode hides retry and send, because the clip is sent when recording stops.
			if (mFast) {
				retry_btn.setVisibility(View.INVISIBLE);
				send_btn.setVisibility(View.INVISIBLE);
			}

			if (mMode == Mode.REC) {
				track.setVisibility(View.INVISIBLE);
				track.setProgress(0);

				retry_btn.setEnabled(false);
				send_btn.setEnabled(false);

				if (mRecording) {
					main_action_btn.setImageResource(mFast ?
							R.drawable.ft_ic_audio_mic_active_fast : R.drawable.ft_ic_audio_mic_active);
					title.setText(FastResources.getString(R.string.ft_audio_recording_recording_title));
					// The title turns red while recording, and ViewFlinger blinks it.
					title.setTextColor(0xFFFF0000);

					updateTimer();

				} else {
					main_action_btn.setImageResource(R.drawable.ft_ic_audio_mic_normal);
					title.setText(FastResources.getString(R.string.ft_audio_recording_standby_title));
					title.setTextColor(0xFF777777);
					// The standby text is fixed and matches the 120 s MAX_AUDIO_LENGTH.
					timer.setText("02:00");
				}

			} else {
				title.setTextColor(0xFF777777);
				track.setVisibility(View.VISIBLE);
				retry_btn.setEnabled(true);
				send_btn.setEnabled(true);
				// The title shows the recorded length in whole seconds taken from mRecordedLength.
				title.setText(FastResources.getString(R.string.ft_audio_recording_recorded_title,
						StringUtils.secondsToString((int)mRecordedLength / 1000)));

				updateTimer();

				if (mPlaying) {
					main_action_btn.setImageResource(R.drawable.ft_ic_audio_pause);
				} else {
					main_action_btn.setImageResource(R.drawable.ft_ic_audio_play);
				}
			}
		}
	}

	/**
	 * Update timer
	 */
	private void updateTimer() {
		// Calculate timer
		final int processing_length = calculateProcessingLength();

		// Exceeding limit?
		if (mRecording && processing_length <= 0) {
			// A countdown of 0 means the 120 s limit: recordingAction stops the recording, then
			// sends it in fast mode or switches to PLAYBACK.
			recordingAction();
		}

		// Update timer
		if (mContent != null) {
			final TextView timer = ((TextView)mContent.findViewById(R.id.ft_audio_recording_timer));
			final PlaybackTrack track = (PlaybackTrack)mContent.findViewById(R.id.ft_audio_recording_track);

			// This is true after playback has ended or before the first play, so the timer and
			// track show the start instead of a stale clock value.
			final boolean resetted_playback = (
					!mPlaying && mPlayingPausedPosition == 0 && mMode == Mode.PLAYBACK);

			timer.setText(resetted_playback ? "00:00" :
					StringUtils.secondsToString((int)processing_length / 1000));

			// The track spans the recorded length, and progress uses the same milliseconds.
			track.setMax(mRecordedLength);

			if (!resetted_playback) {
				track.setProgress(processing_length);

			} else {
				track.setProgress(0);
			}
		}
	}

	/**
	 * Switch UI mode
	 *
	 * @param mode new mode
	 */
	private void setMode(Mode mode) {
		mMode = mode;
		updateUI();
	}

	/**
	 * Show dialog
	 */
	public void show(final TalkActivity holder) {
		// Shows the last built dialog again without resetting any state; it does nothing if no
		// dialog was built.
		MT.post(new MTTask() {
			@Override
			public void execute() {
				if (mDialog != null) {
					mDialog.show();
				}
			}
		});
	}

	/**
	 * Show dialog
	 */
	public void show(final TalkActivity holder, boolean fast) {
		show(holder, fast, true);
	}

	/**
	 * Show dialog
	 */
	public void show(final TalkActivity holder, final boolean fast, final boolean reset) {

		// If the permission is missing, the handler runs this call again with the same arguments
		// once it is granted.
		permissionsHandler = new PermissionsDialog.PermissionsGrantResult() {
			@Override
			public void onPermissionGranted() {
				show(holder, fast, reset);
			}
		};
		if (!PermissionsDialog.checkPermissions(permissionsHandler,
				true,
				Manifest.permission.RECORD_AUDIO)) {
			return;
		}

		// Already shown and a fresh start was requested
		if (mLockShowing && reset) {
			// A reset show is ignored while a dialog is already up; a call without reset still
			// rebuilds the dialog around the existing content.
			return;
		}

		// Stop all previously played files
		VoicePlayer.stopAll();

		mLockShowing = true;

		// Show main dialog
		mDialogIsShowing = true;

		// A reset clears all timing state and drops the content view, so a new layout is inflated
		// below.
		if (reset) {
			mRecording = false;
			mPlaying = false;
			mRecPlayStartStamp = 0;
			mRecordedLength = 0;
			mPlayingPausedPosition = 0;
			mContent = null;
		}

		// Enable wake lock
		if (mWakeLock == null) {
			// The wake lock is taken at most once per showing and released in hide.
			PowerManager pm = (PowerManager)holder.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"com.brarefen.im.RECORDER");
			mWakeLock.acquire();
		}

		// Mode
		mFast = fast;

		mDialog = new Dialog(holder, R.style.ft_DialogStyle);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mLockShowing = false;

				mDialogIsShowing = false;
			}
		});

		// A back press cancels, which stops recording and playback through hide(true); a plain
		// dismissal only clears the showing flags.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hide(true);
			}
		});

		// Create content view
		if (mContent == null) {
			mContent = View.inflate(holder, R.layout.ft_audio_recording_full, null);

		} else {
			// Content that was kept is first detached from its previous dialog, since an Android
			// view can have only one parent.
			ViewGroup parent = ((ViewGroup)mContent.getParent());
			if (parent != null) {
				parent.removeView(mContent);
			}
		}

		// Update UI
		updateUI();

		mDialog.setContentView(mContent);

		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(params);
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.getWindow().setBackgroundDrawableResource(R.drawable.abs__dialog_full_holo_light);

		// Set default state
		if (reset) {
			// Set default options
			setMode(Mode.REC);
		}

		// In fast mode, just start recording
		if (mFast) {
			// Fast mode starts recording at once, before the dialog is shown.
			startRecording();
		}

		mDialog.show();
	}

	/**
	 * Hide dialog
	 */
	public void hide(boolean interrupt) {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		// With interrupt false, recording and playback keep running while the wake lock is
		// released and the dialog is dismissed.
		if (interrupt) {
			stopRecording();
			stopPlaying(true);
		}

		if (mDialog != null) {
			// Dismissal fires the listener set in show, which clears mLockShowing and
			// mDialogIsShowing.
			mDialog.dismiss();
		}
	}

	/**
	 * Destroy dialog
	 */
	public void destroy() {
		// Clears the static reference, stops playback and releases the player; unlike hide, it
		// neither stops recording nor dismisses the dialog.
		INSTANCE = null;
		mDialog = null;

		stopPlaying(true);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Returns <code>true</code>, if dialog is currently shown
	 *
	 * @return <code>true</code> if dialog is shown
	 */
	public boolean isShowing() {
		return (mDialog != null && mDialog.isShowing());
	}

	/**
	 * Returns <code>true</code>, if fast recording is enabled
	 * in application settings
	 *
	 * @return <code>true</code> if fast recording activated
	 */
	public static boolean isFastRecordingEnabled() {
		return SettingsManager.getBooleanSetting(R.string.ft_fast_voice_bool);
	}

	/**
	 * Flashing view flipper
	 */
	private class ViewFlinger {
		/**
		 * Time to show/hide
		 */
		private final static int SHOW_DELAY = 1000, HIDE_DELAY = 500;

		/**
		 * View to flash
		 */
		private View mView;

		/**
		 * Switch task
		 */
		private MTTask mSwitcher = new MTTask() {
			@Override
			public void execute() {
				computeAndPost();
			}
		};

		/**
		 * Constructor
		 * @param label view to flash
		 */
		private ViewFlinger(View label) {
			// Shows the label at once, then switches between 1000 ms visible and 500 ms hidden.
			mView = label;
			mView.setVisibility(View.VISIBLE);

			MT.post(mSwitcher, SHOW_DELAY);
		}

		/**
		 * Compute switching and set
		 */
		private void computeAndPost() {
			if (mView.getVisibility() == View.VISIBLE) {
				mView.setVisibility(View.INVISIBLE);
				MT.post(mSwitcher, HIDE_DELAY);
			} else {
				mView.setVisibility(View.VISIBLE);
				MT.post(mSwitcher, SHOW_DELAY);
			}
		}

		/**
		 * Destroy, show label
		 */
		private void destroy() {
			// Cancels the pending switch and leaves the label visible, so it does not stay hidden
			// after recording stops.
			MT.remove(mSwitcher);
			mView.setVisibility(View.VISIBLE);
			mView = null;
		}
	}
}
