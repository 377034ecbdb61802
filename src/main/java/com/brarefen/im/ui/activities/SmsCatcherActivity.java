/*
 * Collects a verification code for a phone number, either typed by the user or delivered through
 * SIGNAL_SMS_CODE_RECEIVED, and confirms it on a background thread through MobileRegUtils. On
 * success it performs a first login and returns the phone and password to the launching activity
 * with RESULT_OK. A five-minute CountDownTimer hides the retry button; retry re-requests an SMS
 * or, when use_ring was passed, a call. The timer start time is persisted so a restored screen
 * resumes the remaining time. Dialogs raised from worker threads are parked in a static bundle
 * when they cannot be shown, and onCreate replays them.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.ErrorsLocalizer;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.cellular.MobileRegUtils;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

public class SmsCatcherActivity
		extends TalkActivity
		implements OkCancelDialog.OnDialogActionListener {

	/**
	 * Keys in SettingsManager; this class resets all five on back press and on success, and only
	 * ever sets WAITING_FOR_CALL to true (in performCallRequest).
	 */
	public static final String SMS_STATE_SETTING_FLAG = "sms_catcher_needed";
	public static final String SMS_STATE_SETTING_PHONE = "sms_catcher_phone";
	public static final String SMS_STATE_SETTING_COUNTRY_CODE = "sms_catcher_country_code";
	public static final String SMS_STATE_SETTING_USE_RING = "sms_catcher_use_ring";
	public static final String SMS_STATE_SETTING_WAITING_FOR_CALL = "sms_catcher_waiting_for_call";
	/**
	 * Result extras, set only together with RESULT_OK after a confirmed code and successful first
	 * login.
	 */
	public static final String RESULT_EXTRA_LOGIN = "RESULT_EXTRA_LOGIN";
	public static final String RESULT_EXTRA_PASS = "RESULT_EXTRA_PASS";

	/**
	 * Passed to startActivityForResult by launch, so the caller can match the result.
	 */
	public static final int REQUEST_CODE = 123;
	/**
	 * Dialog request code; onOk and onCancel both finish the activity for it.
	 */
	private static final int RC_CLOSE_ACTIVITY = 0;

	/**
	 * 5 * 60 = 300 seconds, which matches the progress bar maximum set in prepareUI; the timer
	 * itself runs on 300000 ms.
	 */
	public static final int TIMEOUT_MINS = 5;
	public static final int TIMEOUT_SECONDS_MULTIPLIER = 60;

	private Button mDoneButton;
	private Button mRetryButton;
	private EditText mCodeInput;
	private View mTimerLayout;
	private ProgressBar mTimerLine;

	private CountDownTimer mTimer;
	/**
	 * True while a countdown is running; updateTimerPanel hides the retry button and shows the
	 * timer panel while it is set.
	 */
	private boolean mRetryLocked;
	private boolean mHasRing;
	private boolean mWaitingForCall;
	private String mTargetPhone;
	private int mCountryCode;
	/**
	 * When true, spawnTimer(false) resumes from the stored spawn time instead of starting a full
	 * countdown.
	 */
	private boolean mRestored;

	/**
	 * Static so a pending dialog survives activity recreation; holds "text" and "close", and is
	 * consumed once by restoreStaticState.
	 */
	private static Bundle sActionShowMessage;

	public static void launch(Activity parent, String phone, int code, boolean restored, boolean use_ring) {
		Intent intent = new Intent(parent, SmsCatcherActivity.class);
		intent.putExtra("phone_number", phone);
		intent.putExtra("country_code", code);
		intent.putExtra("restored", restored);
		intent.putExtra("use_ring", use_ring);
		parent.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onCreate(Bundle state) {
		// Registering the signal makes the base class deliver received codes to onSignal.
		super.onCreate(state, new int[]{
				Signals.SIGNAL_SMS_CODE_RECEIVED
		});

		// When the base class sets mLoadingInterrupted, the rest of setup is skipped.
		if (!mLoadingInterrupted) {
			setContentView(R.layout.ft_sms_catcher_window_layout);

			Intent intent = getIntent();
			mTargetPhone = intent.getStringExtra("phone_number");
			// -1 when the extra is absent; it is only sent as an analytics parameter.
			mCountryCode = intent.getIntExtra("country_code", -1);
			mRestored = intent.getBooleanExtra("restored", false);
			mHasRing = intent.getBooleanExtra("use_ring", false);
			mWaitingForCall = SettingsManager.getBooleanSetting(SMS_STATE_SETTING_WAITING_FOR_CALL);

			findViews();
			prepareUI();

			// Runs after prepareUI so the saved input text replaces the empty field.
			if (state != null) {
				restoreInstanceState(state);
			}

			restoreStaticState();

			// Default result, so leaving by back or a closing dialog reports RESULT_CANCELED until
			// success replaces it.
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	protected void onSignal(int signalCode, Object... data) {
		switch (signalCode) {
			case Signals.SIGNAL_SMS_CODE_RECEIVED: {
				// data[0] must be a String; the received code is submitted immediately, as if the
				// user pressed Done.
				mCodeInput.setText((String) data[0]);
				proceedCode();
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling stops further ticks from updating views of a destroyed activity.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Clears the persisted registration state after the default back handling.
		SettingsManager.putBoolean(SMS_STATE_SETTING_FLAG, false);
		SettingsManager.putString(SMS_STATE_SETTING_PHONE, "");
		SettingsManager.putInteger(SMS_STATE_SETTING_COUNTRY_CODE, -1);
		SettingsManager.putBoolean(SMS_STATE_SETTING_USE_RING, false);
		SettingsManager.putBoolean(SMS_STATE_SETTING_WAITING_FOR_CALL, false);
	}

	private void showProgressOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showIndProgress();
			}
		});
	}

	private void hideProgressOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideIndProgress();
			}
		});
	}

	private void findViews() {
		mCodeInput = (EditText) findViewById(R.id.ft_sms_catcher_input);
		mDoneButton = (Button) findViewById(R.id.ft_sms_catcher_done_btn);
		mRetryButton = (Button) findViewById(R.id.ft_sms_catcher_retry_btn);
		mTimerLayout = findViewById(R.id.ft_sms_catcher_timer_layout);
		mTimerLine = (ProgressBar) findViewById(R.id.ft_sms_catcher_timer_line);
	}

	private void prepareUI() {
		mTimerLine.setProgress(0);
		// Progress counts elapsed seconds, from 0 to 300.
		mTimerLine.setMax(300);

		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry action depends on use_ring: a call request when true, another SMS
				// otherwise.
				if (mHasRing) {
					performCallRequest();
				} else {
					performSMSRequest();
				}
			}
		});

		if (mHasRing) {
			mRetryButton.setText(R.string.ft_sms_screen_do_call);
			if (mWaitingForCall) {
				((TextView) findViewById(R.id.ft_sms_catcher_hint)).setText(R.string.ft_sms_screen_hint_3);
			}
		}

		// On a fresh screen this starts a full countdown; on a restored one it continues from the
		// stored spawn time.
		spawnTimer(false);

		mCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int action_id, KeyEvent event) {
				// Consumes the Done action only when proceedCode rejects empty input; with a valid
				// code it returns false so default IME handling still runs.
				return (action_id == EditorInfo.IME_ACTION_DONE) && !proceedCode();
			}
		});

		TextView hint = (TextView) findViewById(R.id.ft_sms_catcher_phone_hint);
		hint.setText(PhoneFormatter.formatPhone(mTargetPhone));

		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proceedCode();
			}
		});
	}

	private void proceedCodeImpl(final String code) {
		// Copied into a final local because the worker thread reads it.
		final String phone = mTargetPhone;

		Thread confirmator = new Thread("confirmator") {
			@Override
			public void run() {
				showProgressOnUiThread();
				MobileRegUtils.ExecInfo info = MobileRegUtils.executeSMSConfirmation(phone, code);
				// A failure with a description shows a dialog; response code 605 makes that dialog
				// finish the activity when dismissed.
				if (!StringUtils.isEmpty(info.mDesc) && !info.mSuccess) {
					showOkDialogOnUiThread(info.mDesc, info.mJsonResponseCode == 605);
				}

				if (!info.mSuccess && info.mErrorCode > 0) {
					CustomEventParams params = new CustomEventParams();
					params.putInteger("ErrorCode", info.mErrorCode);
					DevToDev.customEvent("Reg sign in fail", params);
				}

				if (info.mSuccess) {
					long time_now = TimeUtils.currentUTC();
					long continue_timer_start = SettingsManager.getLong("signin_timer_start");
					// Seconds since signin_timer_start, truncated; for example 90500 ms gives 90.
					int time_difference = (int) ((time_now - continue_timer_start) / 1000);

					CustomEventParams params = new CustomEventParams();
					params.putInteger("CountryCode", mCountryCode);
					params.putInteger("Seconds", time_difference);
					DevToDev.customEvent("Reg sign in done", params);

					// The credentials are stored temporarily for tryFirstLoginSync and cleared
					// only after it succeeds; on failure the thread returns with them still set.
					ProfileDataManager.saveTemporaryUsedLogin(phone, info.mPassword);
					boolean login_result = LongPollConnection.tryFirstLoginSync();
					if (!login_result) {
						// first login with the confirmed credentials failed
						showOkDialogOnUiThread(ErrorsLocalizer.getText("RegServ500"), false);
						hideProgressOnUiThread();
						return;
					}
					ProfileDataManager.saveTemporaryUsedLogin(null, null);

					// Timer cancel, settings reset, setResult and finish all run on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mTimer != null) {
								mTimer.cancel();
							}

							if (LOG.isLogEnabled()) {
								LOG.DO("LoginActivity", "Registered (phone: " + phone + ")");
							}
							SettingsManager.putBoolean(SMS_STATE_SETTING_FLAG, false);
							SettingsManager.putString(SMS_STATE_SETTING_PHONE, "");
							SettingsManager.putInteger(SMS_STATE_SETTING_COUNTRY_CODE, -1);
							SettingsManager.putBoolean(SMS_STATE_SETTING_USE_RING, false);
							SettingsManager.putBoolean(SMS_STATE_SETTING_WAITING_FOR_CALL, false);

							Intent result = new Intent();
							result.putExtra(RESULT_EXTRA_LOGIN, phone);
							result.putExtra(RESULT_EXTRA_PASS, info.mPassword);
							setResult(RESULT_OK, result);
							finish();
						}
					});
				}

				// Also reached after success, because the success branch only posts its work.
				hideProgressOnUiThread();
			}
		};

		confirmator.start();
	}

	private void spawnTimer(final boolean force_restart) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long difference;
				long time_now = TimeUtils.currentUTC();
				if (mRestored && !force_restart) {
					long last_spawn_time = SettingsManager.getLong("last_timer_spawn_time");
					// Remaining time; for example 120 s after the stored spawn time, 300000 −
					// 120000 = 180000 ms remain.
					difference = TIMEOUT_MINS * TIMEOUT_SECONDS_MULTIPLIER * 1000 - (time_now - last_spawn_time);
				} else {
					difference = TIMEOUT_MINS * TIMEOUT_SECONDS_MULTIPLIER * 1000;
				}

				// Only a stored spawn time later than now yields more than the full timeout, and
				// then no timer is created.
				if (difference <= TIMEOUT_MINS * TIMEOUT_SECONDS_MULTIPLIER * 1000) {
					if (mTimer != null) {
						mTimer.cancel();
					}

					// Ticks every second; onTick converts remaining milliseconds to whole seconds
					// for the panel.
					mTimer = new CountDownTimer(difference, 1000) {
						@Override
						public void onFinish() {
							mRetryLocked = false;
							updateTimerPanel(0);
							CustomEventParams err_params = new CustomEventParams();
							err_params.putInteger("CountryCode", mCountryCode);
							DevToDev.customEvent("Reg code wait timeout", err_params);
						}

						@Override
						public void onTick(long millis_until_finished) {
							updateTimerPanel((int) (millis_until_finished / 1000));
						}
					}.start();

					// Retry stays hidden while the countdown runs.
					mRetryLocked = true;
				}

				// Only fresh or forced timers record their start, so a restored screen keeps
				// measuring from the original spawn.
				if (!mRestored || force_restart) {
					SettingsManager.putLong("last_timer_spawn_time", time_now);
				}
			}
		});
	}

	private void performSMSRequest() {
		// The network check runs on the UI thread before any worker thread is started.
		if (!Network.isNetworkAvailable()) {
			OkCancelDialog.showOkDialog(this, R.string.ft_error_internet_is_unavailable);
			return;
		}

		Thread request_thread = new Thread() {
			@Override
			public void run() {
				showProgressOnUiThread();

				// The second argument is false for an SMS; the call path passes mHasRing instead.
				MobileRegUtils.ExecInfo info = MobileRegUtils.executeRegistration(MobileRegUtils.formatPhone(mTargetPhone), false);

				if (LOG.isLogEnabled()) {
					LOG.DO("SmsCatcherActivity", "SMS Success:" + info.mSuccess);
				}

				if (!info.mSuccess && !StringUtils.isEmpty(info.mDesc)) {
					CustomEventParams params = new CustomEventParams();
					params.putInteger("ErrorCode", info.mErrorCode);
					DevToDev.customEvent("Reg code resent fail", params);

					showOkDialogOnUiThread(info.mDesc, false);
				}

				if (info.mSuccess) {
					CustomEventParams params = new CustomEventParams();
					params.putInteger("CountryCode", mCountryCode);
					DevToDev.customEvent("Reg code resent done", params);

					// A successful resend restarts a full countdown and records a new spawn time.
					spawnTimer(true);
				}

				hideProgressOnUiThread();
			}
		};

		request_thread.start();
	}

	private void performCallRequest() {
		if (!Network.isNetworkAvailable()) {
			OkCancelDialog.showOkDialog(this, R.string.ft_error_internet_is_unavailable);
			return;
		}

		// Set before the request is made, so the waiting-for-call hint appears even if the request
		// later fails.
		SettingsManager.putBoolean(SMS_STATE_SETTING_WAITING_FOR_CALL, true);
		mWaitingForCall = true;

		Thread request_thread = new Thread() {

			@Override
			public void run() {
				showProgressOnUiThread();

				MobileRegUtils.ExecInfo info = MobileRegUtils.executeRegistration(MobileRegUtils.formatPhone(mTargetPhone), mHasRing);
				if (LOG.isLogEnabled()) {
					LOG.DO("SmsCatcherActivity", "RING Success:" + info.mSuccess);
				}

				if (!info.mSuccess && !StringUtils.isEmpty(info.mDesc)) {
					CustomEventParams params = new CustomEventParams();
					params.putInteger("ErrorCode", info.mErrorCode);
					DevToDev.customEvent("Reg call request fail", params);
					showOkDialogOnUiThread(info.mDesc, false);
				}

				if (info.mSuccess) {
					CustomEventParams params = new CustomEventParams();
					params.putInteger("CountryCode", mCountryCode);
					DevToDev.customEvent("Reg call requested", params);
					spawnTimer(true);
				}

				hideProgressOnUiThread();
			}
		};

		request_thread.start();
	}

	private void showOkDialogOnUiThread(final String text, final boolean close_activity_by_ok) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TalkActivity activity = getCurrentActivity();
				// When there is no current activity or it is saving state, the dialog is deferred
				// into sActionShowMessage for the next onCreate.
				if (activity != null && !activity.isSavingState()) {
					((SmsCatcherActivity) activity).showOkDialog(text, close_activity_by_ok);
				} else {
					sActionShowMessage = new Bundle();
					sActionShowMessage.putString("text", text);
					sActionShowMessage.putBoolean("close", close_activity_by_ok);
				}
			}
		});
	}

	private void showOkDialog(String text, boolean close_activity_by_ok) {
		// Only the closing variant carries RC_CLOSE_ACTIVITY, so that dismissing it finishes the
		// activity.
		if (close_activity_by_ok) {
			(new OkCancelDialog.Builder(this))
					.setRequestCode(RC_CLOSE_ACTIVITY)
					.setMessage(text)
					.show();
		} else {
			OkCancelDialog.showOkDialog(this, text);
		}
	}

	private void restoreStaticState() {
		// Shows the deferred dialog once, then clears it so it is not repeated.
		if (sActionShowMessage != null) {
			showOkDialog(sActionShowMessage.getString("text"), sActionShowMessage.getBoolean("close", false));
			sActionShowMessage = null;
		}
	}

	private void updateTimerPanel(int seconds_to_wait) {
		// For example, 180 seconds remaining gives progress 300 − 180 = 120.
		mTimerLine.setProgress(TIMEOUT_MINS * TIMEOUT_SECONDS_MULTIPLIER - seconds_to_wait);
		mRetryButton.setVisibility(mRetryLocked ? View.GONE : View.VISIBLE);
		mTimerLayout.setVisibility(mRetryLocked ? View.VISIBLE : View.GONE);

		TextView hint = (TextView) findViewById(R.id.ft_sms_catcher_hint);

		// The hint depends on ring mode, the lock, and whether a call was already requested.
		if (mHasRing) {
			hint.setVisibility(View.VISIBLE);

			if (mRetryLocked) {
				if (mWaitingForCall) {
					hint.setText(R.string.ft_sms_screen_hint_3);
				} else {
					hint.setText(R.string.ft_sms_screen_hint_2);
				}
			} else {
				hint.setText(R.string.ft_sms_screen_hint_4);
			}
		} else {
			if (mRetryLocked) {
				hint.setText(R.string.ft_sms_screen_hint_2);
				hint.setVisibility(View.VISIBLE);
			} else {
				hint.setVisibility(View.GONE);
			}
		}
	}

	private boolean proceedCode() {
		boolean result;

		// Trimmed, so input made only of whitespace counts as empty.
		String sms_code = mCodeInput.getText().toString().trim();
		result = true;
		if (StringUtils.isEmpty(sms_code)) {
			OkCancelDialog.showOkDialog(this, R.string.ft_error_invalid_pin_code);
			result = false;
		} else {
			proceedCodeImpl(sms_code);
		}

		// False only for empty input; the editor listener relies on this value.
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the input field state under "code_input"; restoreInstanceState reads it back in
		// onCreate.
		state.putParcelable("code_input", mCodeInput.onSaveInstanceState());
	}

	private void restoreInstanceState(Bundle state) {
		mCodeInput.onRestoreInstanceState(state.getParcelable("code_input"));
	}

	@Override
	public void onOk(int requestCode, Bundle payload) {
		switch (requestCode) {
			case RC_CLOSE_ACTIVITY: {
				finish();
				break;
			}
		}
	}

	@Override
	public void onCancel(int requestCode, Bundle payload) {
		switch (requestCode) {
			// Cancelling the closing dialog also finishes the activity, just like OK.
			case RC_CLOSE_ACTIVITY: {
				finish();
				break;
			}
		}
	}
}
