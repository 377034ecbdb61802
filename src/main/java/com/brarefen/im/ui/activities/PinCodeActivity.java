/*
 * Shows a four-digit PIN pad used to set a new PIN or to check the stored one. The mode comes from
 * the LAUNCH_TYPE extra and lives in mLaunchType, which the pad listener changes while the screen
 * is open. Digits collect in mEnteredPinCode. At the fourth digit the listener acts by mode: a new
 * code moves to confirmation; a confirmation saves the PIN or restarts on mismatch; the two check
 * modes compare against the stored PIN. The check modes clear TalkApplication's two lock flags on
 * success and vibrate on failure. UpdateUI redraws the indicators, header and cancel button from
 * mLaunchType and the entered length after each change.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.StringUtils;

public class PinCodeActivity extends TalkActivity{
    /**
     * Key of the stored PIN in SettingsManager, read by both check modes.
     */
    public static final String PINCODE = "PINCODE";
    private  static final String LAUNCH_TYPE = "LAUNCH_TYPE";

    /**
     * Launch modes; TYPE_ENTER_CONFIRM_CODE is also entered internally after a new code is typed.
     */
    public static final int TYPE_ENTER_NEW_CODE = 0;
    public static final int TYPE_ENTER_CONFIRM_CODE = 1;
    public static final int TYPE_ENTER_CURRENT_CODE = 2;
    public static final int TYPE_ENTER_CODE = 3;

    /**
     * Stays -1 if the intent has no extras, in which case no mode branch matches and back presses
     * are ignored.
     */
    private int mLaunchType = -1;

    ImageButton mBtnBackspace;
    private Button mBtnCancel;
    private Button mBtnOne;
    private Button mBtnTwo;
    private Button mBtnThree;
    private Button mBtnFour;
    private Button mBtnFive;
    private Button mBtnSix;
    private Button mBtnSeven;
    private Button mBtnEight;
    private Button mBtnNine;
    private Button mBtnZero;

    /**
     * Digits typed so far, at most four; the new code is kept in mNewPinCode across the confirm
     * step.
     */
    private String mEnteredPinCode = "";
    private String mNewPinCode = "";
    private String mConfirmPinCode = "";

    private TextView mForgotLink;
    private TextView mHeaderText;

    private ImageView mFirstPin;
    private ImageView mSecondPin;
    private ImageView mThirdPin;
    private ImageView mFourthPin;

    /**
     * Static, so it outlives the activity; the two-argument launch does not replace it, leaving
     * any earlier callback in place. It is invoked only on back press in TYPE_ENTER_CURRENT_CODE
     * mode.
     */
    private static Callback sCallback;

    public static void launch(Activity parent, int action, Callback callback) {
        sCallback = callback;
        launch(parent, action);
    }

    public static void launch(Activity parent, int action) {

        Intent intent = new Intent(parent, PinCodeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(LAUNCH_TYPE, action);
        intent.putExtras(bundle);
        parent.startActivity(intent);
    }

    /**
     * New and confirm modes go back normally. TYPE_ENTER_CODE calls finishAllActivities.
     * TYPE_ENTER_CURRENT_CODE notifies the callback, clears both lock flags and finishes.
     */
    @Override
    public void onBackPressed(){
        if (mLaunchType == TYPE_ENTER_NEW_CODE || mLaunchType == TYPE_ENTER_CONFIRM_CODE) {
            super.onBackPressed();
        }
        else if (mLaunchType == TYPE_ENTER_CODE){
            finishAllActivities();
        }
        else if (mLaunchType == TYPE_ENTER_CURRENT_CODE){
            sCallback.onFinish();
            TalkApplication.mAppLocked = false;
            TalkApplication.mAppLockedByScreen = false;
            finish();
        }
    }

    /**
     * Lights as many indicators as digits entered, from the first; for example, length 2 lights
     * the first two.
     */
    private void UpdatePinIndicator() {
        switch (mEnteredPinCode.length()) {
            case 0:
                mFirstPin.setImageResource(R.drawable.ft_ic_pin);
                mSecondPin.setImageResource(R.drawable.ft_ic_pin);
                mThirdPin.setImageResource(R.drawable.ft_ic_pin);
                mFourthPin.setImageResource(R.drawable.ft_ic_pin);
                break;
            case 1:
                mFirstPin.setImageResource(R.drawable.ft_ic_pin_active);
                mSecondPin.setImageResource(R.drawable.ft_ic_pin);
                mThirdPin.setImageResource(R.drawable.ft_ic_pin);
                mFourthPin.setImageResource(R.drawable.ft_ic_pin);
                break;
            case 2:
                mFirstPin.setImageResource(R.drawable.ft_ic_pin_active);
                mSecondPin.setImageResource(R.drawable.ft_ic_pin_active);
                mThirdPin.setImageResource(R.drawable.ft_ic_pin);
                mFourthPin.setImageResource(R.drawable.ft_ic_pin);
                break;
            case 3:
                mFirstPin.setImageResource(R.drawable.ft_ic_pin_active);
                mSecondPin.setImageResource(R.drawable.ft_ic_pin_active);
                mThirdPin.setImageResource(R.drawable.ft_ic_pin_active);
                mFourthPin.setImageResource(R.drawable.ft_ic_pin);
                break;
            case 4:
                mFirstPin.setImageResource(R.drawable.ft_ic_pin_active);
                mSecondPin.setImageResource(R.drawable.ft_ic_pin_active);
                mThirdPin.setImageResource(R.drawable.ft_ic_pin_active);
                mFourthPin.setImageResource(R.drawable.ft_ic_pin_active);
                break;
            default:
                break;
        }

    }

    /**
     * Cancel is hidden in the two check modes, so leaving them goes through onBackPressed or a
     * correct code.
     */
    private void UpdateUI() {
        UpdatePinIndicator();
        if (mLaunchType == TYPE_ENTER_CODE) {
            mHeaderText.setText(R.string.ft_lock_enter_pin_code);
            mBtnCancel.setVisibility(View.GONE);
        } else if (mLaunchType == TYPE_ENTER_CURRENT_CODE) {
            mHeaderText.setText(R.string.ft_lock_enter_current_code);
            mBtnCancel.setVisibility(View.GONE);
        } else if (mLaunchType == TYPE_ENTER_NEW_CODE) {
            mHeaderText.setText(R.string.ft_lock_enter_new_code);
            mBtnCancel.setVisibility(View.VISIBLE);
        } else if (mLaunchType == TYPE_ENTER_CONFIRM_CODE) {
            mHeaderText.setText(R.string.ft_lock_confirm_new_code);
            mBtnCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Vibrates for 300 milliseconds to signal a wrong or mismatched code.
     */
    private void Vibrate() {
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(300);

    }

    /**
     * Reparses the button label so the stored PIN holds ASCII digits even if the label uses other
     * Unicode decimal digits; for example, label "7" gives "7".
     */
    private String convertToDigit(String s){
        return String.valueOf(Integer.parseInt(s));
    }

    /**
     * Drives the whole mode state machine; each digit button shares this listener.
     */
    View.OnClickListener PinPadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Presses after the fourth digit are ignored until a branch below clears the entry.
            if (mEnteredPinCode.length() < 4) {
                mEnteredPinCode = mEnteredPinCode + convertToDigit(((Button) v).getText()
                        .toString());
                UpdatePinIndicator();
                if (mEnteredPinCode.length() == 4) {
                    // For example, typing 1234 stores "1234" as the new code, clears the entry and
                    // switches to confirmation; the final UpdateUI shows the confirm header.
                    if (mLaunchType == TYPE_ENTER_NEW_CODE) {
                        mNewPinCode = mEnteredPinCode;
                        mEnteredPinCode = "";
                        mLaunchType = TYPE_ENTER_CONFIRM_CODE;
                    } else if (mLaunchType == TYPE_ENTER_CONFIRM_CODE) {
                        mConfirmPinCode = mEnteredPinCode;
                        // On a match the PIN and a lock type of "1" are saved and both lock flags
                        // cleared before finishing.
                        if (!mConfirmPinCode.isEmpty()
                                && mConfirmPinCode.equals(mNewPinCode)) {
                            TalkApplication.mAppLocked = false;
                            TalkApplication.mAppLockedByScreen = false;
                            SettingsManager.putString(PINCODE, mConfirmPinCode);
                            SettingsManager.putString(R.string.ft_privacy_lock_type_int, String.valueOf(1));
                            finish();
                        } else {
                            // On a mismatch both codes must be typed again, starting from the
                            // new-code step.
                            UpdateUI();
                            Vibrate();
                            Toast.makeText(TalkActivity.getTopmostActivity(), getString(R.string.ft_lock_codes_dont_match), Toast.LENGTH_LONG).show();
                            mEnteredPinCode = "";
                            mLaunchType = TYPE_ENTER_NEW_CODE;
                            UpdateUI();
                        }
                    } else if (mLaunchType == TYPE_ENTER_CURRENT_CODE) {
                        // A correct code clears both lock flags and finishes; the callback is not
                        // invoked on this path.
                        if (mEnteredPinCode.equals(SettingsManager.getStringSetting(PINCODE))){
                            TalkApplication.mAppLocked = false;
                            TalkApplication.mAppLockedByScreen = false;
                            finish();
                        }
                        else {
                            UpdateUI();
                            Vibrate();
                            // A wrong code reveals the forgot link, which stays visible for the
                            // rest of this screen.
                            mForgotLink.setVisibility(View.VISIBLE);
                            mEnteredPinCode = "";
                            UpdateUI();
                        }
                    } else if (mLaunchType == TYPE_ENTER_CODE) {
                        // Same check as the current-code mode.
                        if (mEnteredPinCode.equals(SettingsManager.getStringSetting(PINCODE))){
                            TalkApplication.mAppLocked = false;
                            TalkApplication.mAppLockedByScreen = false;
                            finish();
                        }
                        else {
                            UpdateUI();
                            Vibrate();
                            mForgotLink.setVisibility(View.VISIBLE);
                            mEnteredPinCode = "";
                            UpdateUI();
                        }
                    }

                }
            }
            // Runs after every press, including ignored ones, so the display always matches the
            // current state.
            UpdateUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ft_pincode_window);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mLaunchType = bundle.getInt(LAUNCH_TYPE);
        }
        // Check modes raise the lock flag at creation; it is cleared by a correct code or, in
        // TYPE_ENTER_CURRENT_CODE, by back press.
        if (mLaunchType == TYPE_ENTER_CODE || mLaunchType == TYPE_ENTER_CURRENT_CODE){
            TalkApplication.mAppLocked = true;
        }
        mHeaderText = (TextView) findViewById(R.id.headerText);
        mForgotLink = (TextView) findViewById(R.id.forgotLink);
        // Hidden until the first wrong code.
        mForgotLink.setVisibility(View.GONE);
        mForgotLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(TalkActivity.getTopmostActivity(), PinCodeActivity.this.getString(R.string.ft_lock_regain_access_info), Toast.LENGTH_LONG).show();
                    }
                }
        );


        mFirstPin = (ImageView) findViewById(R.id.ft_first_pin);
        mSecondPin = (ImageView) findViewById(R.id.ft_second_pin);
        mThirdPin = (ImageView) findViewById(R.id.ft_third_pin);
        mFourthPin = (ImageView) findViewById(R.id.ft_fourth_pin);

        // Cancel closes without saving; it is visible only while setting a new code.
        mBtnCancel = (Button) findViewById(R.id.ft_btn_cancel);
        mBtnCancel.setSoundEffectsEnabled(false);
        mBtnCancel.setHapticFeedbackEnabled(false);
        mBtnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PinCodeActivity.this.finish();
                    }
                }
        );

        // Labels set here are what convertToDigit reads back when the button is pressed.
        mBtnZero = (Button) findViewById(R.id.ft_btn_zero);
        mBtnZero.setOnClickListener(PinPadClickListener);
        mBtnZero.setText(StringUtils.intToString(0));
        mBtnZero.setSoundEffectsEnabled(false);
        mBtnZero.setHapticFeedbackEnabled(false);

        mBtnOne = (Button) findViewById(R.id.ft_btn_one);
        mBtnOne.setOnClickListener(PinPadClickListener);
        mBtnOne.setText(StringUtils.intToString(1));
        mBtnOne.setSoundEffectsEnabled(false);
        mBtnOne.setHapticFeedbackEnabled(false);

        mBtnTwo = (Button) findViewById(R.id.ft_btn_two);
        mBtnTwo.setOnClickListener(PinPadClickListener);
        mBtnTwo.setText(StringUtils.intToString(2));
        mBtnTwo.setSoundEffectsEnabled(false);
        mBtnTwo.setHapticFeedbackEnabled(false);

        mBtnThree = (Button) findViewById(R.id.ft_btn_three);
        mBtnThree.setOnClickListener(PinPadClickListener);
        mBtnThree.setText(StringUtils.intToString(3));
        mBtnThree.setSoundEffectsEnabled(false);
        mBtnThree.setHapticFeedbackEnabled(false);

        mBtnFour = (Button) findViewById(R.id.ft_btn_four);
        mBtnFour.setOnClickListener(PinPadClickListener);
        mBtnFour.setText(StringUtils.intToString(4));
        mBtnFour.setSoundEffectsEnabled(false);
        mBtnFour.setHapticFeedbackEnabled(false);

        mBtnFive = (Button) findViewById(R.id.ft_btn_five);
        mBtnFive.setOnClickListener(PinPadClickListener);
        mBtnFive.setText(StringUtils.intToString(5));
        mBtnFive.setSoundEffectsEnabled(false);
        mBtnFive.setHapticFeedbackEnabled(false);

        mBtnSix = (Button) findViewById(R.id.ft_btn_six);
        mBtnSix.setOnClickListener(PinPadClickListener);
        mBtnSix.setText(StringUtils.intToString(6));
        mBtnSix.setSoundEffectsEnabled(false);
        mBtnSix.setHapticFeedbackEnabled(false);

        mBtnSeven = (Button) findViewById(R.id.ft_btn_seven);
        mBtnSeven.setOnClickListener(PinPadClickListener);
        mBtnSeven.setText(StringUtils.intToString(7));
        mBtnSeven.setSoundEffectsEnabled(false);
        mBtnSeven.setHapticFeedbackEnabled(false);

        mBtnEight = (Button) findViewById(R.id.ft_btn_eight);
        mBtnEight.setOnClickListener(PinPadClickListener);
        mBtnEight.setText(StringUtils.intToString(8));
        mBtnEight.setSoundEffectsEnabled(false);
        mBtnEight.setHapticFeedbackEnabled(false);

        mBtnNine = (Button) findViewById(R.id.ft_btn_nine);
        mBtnNine.setOnClickListener(PinPadClickListener);
        mBtnNine.setText(StringUtils.intToString(9));
        mBtnNine.setSoundEffectsEnabled(false);
        mBtnNine.setHapticFeedbackEnabled(false);

        // Backspace removes the last digit and does nothing on an empty entry.
        mBtnBackspace = (ImageButton) findViewById(R.id.btn_backspace);
        mBtnBackspace.setSoundEffectsEnabled(false);
        mBtnBackspace.setHapticFeedbackEnabled(false);
        mBtnBackspace.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mEnteredPinCode.length() > 0){
                            mEnteredPinCode = mEnteredPinCode.substring(0,mEnteredPinCode.length() - 1);
                        }
                        UpdateUI();
                    }
                }
        );
        // Initial draw for the mode read from the intent.
        UpdateUI();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Invoked only when back is pressed in TYPE_ENTER_CURRENT_CODE mode.
     */
    public interface Callback {
        void onFinish();
    }
}
