/*
 * Collects a country code and phone number, asks for confirmation, then runs phone registration on
 * a background thread and hands off to the SMS screen. The form is built only when the app state,
 * read in onCreate or delivered by the app-state signal, calls for login. Its widgets start hidden
 * until hideProgress reveals them. showProgress and hideProgress swap the form and a progress
 * panel on the UI thread. A successful request stores sms_catcher_* settings, which onResume reads
 * to relaunch the SMS screen. The country spinner, country button and code field keep each other
 * in sync.
 */
package com.brarefen.im.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.Signals;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.Network;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.controls.CustomSpinner;
import com.brarefen.im.ui.controls.RootLayout;
import com.brarefen.im.ui.dialogs.LoginPhoneConfirmDialog;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.cellular.CountryCodes;
import com.brarefen.im.utils.cellular.MobileRegUtils;
import com.brarefen.im.utils.phonebook.PhoneFormatter;

public class LoginFormActivity extends TalkActivity 
		implements LoginPhoneConfirmDialog.OnDialogActionListener,
		OkCancelDialog.OnDialogActionListener {
	private CustomSpinner mCountries;
	private Button mCountriesButton;
	private EditText mCountryCode;
	private EditText mPhoneNumber;
	private Button mLoginButton;
	private View mLoginForm;
	private View mProgress;
	private CountryCodes.CodesAdapter mCodesAdapter;
	/**
	 * Set once by buildViews; every widget field stays null until then, so saving and restoring
	 * state check it first.
	 */
	private boolean mViewsInitialized;
	
    public final static void launch(Context parent){
        Intent i = new Intent();
        i.setClass(parent, LoginFormActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
        parent.startActivity(i);
    }

	
	/**
	 * May be called from the registration thread, so the view changes are posted to the UI thread.
	 * A resource id of 0 selects the default please-wait text. The form becomes INVISIBLE rather
	 * than GONE, so it keeps its place in the layout.
	 */
	private synchronized void showProgress(
			final int desc_res_id) {
		runOnUiThread(
				new Runnable() {

					public void run() {
						if (desc_res_id == 0) {
							((TextView)findViewById(R.id.ft_progress_desc)).setText(R.string.ft_progress_please_wait);							
						} else {
							((TextView)findViewById(R.id.ft_progress_desc)).setText(desc_res_id);
						}
						mProgress.setVisibility(View.VISIBLE);
						mProgress.requestFocus();
						mLoginForm.setVisibility(View.INVISIBLE) ;						
					}
					
				});
	}
	

	/**
	 * Posted to the UI thread like showProgress; focus goes back to the phone field so the user
	 * can keep typing.
	 */
	private synchronized void hideProgress() {
		runOnUiThread(
				new Runnable() {

					public void run() {
						mProgress.setVisibility(View.GONE);
						mLoginForm.setVisibility(View.VISIBLE) ;
						mPhoneNumber.requestFocus();
					}
					
				});		
	}
	
	
	@Override
	public void onActivityResult(int request_code, int result_code, Intent result){
		super.onActivityResult(request_code, result_code, result);
		if (result_code == RESULT_OK) {
			if (request_code == 123) {
				TalkApplication.performFirstLogin(
						result.getStringExtra("RESULT_EXTRA_LOGIN"), 
						result.getStringExtra("RESULT_EXTRA_PASS")
					);  
				if (!ProfileDataManager.isVCardNamePresent()) {
					ProfileVCardActivity.launch(this, true);
				} else {
					MainActivity.launch();
				}					
				finish();
			} else if (request_code == 11) {
				String code_iso = result.getStringExtra("EXTRA_RESULT_COUNTRY_ISO_CODE");
				fillCountryInfo(code_iso);
				mCountriesButton.setText(CountryCodes.getLocalizedCountry(code_iso));
            }
		}
		hideProgress();		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TalkApplication.LOGIN_ACTIVITY_PASSED = true;
		super.onCreate(savedInstanceState, new int [] {
				Signals.SIGNAL_APP_STATE_CHANGED
				});				
		if (proceedAppState(TalkApplication.getState(), true)) {
			if (savedInstanceState != null) {
				restoreInstanceState(savedInstanceState);
			}
		}
	}
	
	
	/**
	 * The new AppState arrives as the first param. It may arrive many times, which buildViews
	 * tolerates.
	 */
	protected void onSignal(int signal_id, Object ... params) {
		if (signal_id == Signals.SIGNAL_APP_STATE_CHANGED) {
			proceedAppState((TalkApplication.AppState) params [0], false);
		}		
	}

	
	/**
	 * Guarded because every login-related state change calls it again; the layout is inflated and
	 * wired only once, however often that happens.
	 */
	private void buildViews() {
		if (!mViewsInitialized) {
			mViewsInitialized = true;
			setContentView(R.layout.ft_login_window_layout);
			findViews();
			prepareUI();
	        // Hides the logo and its spacer while the soft keyboard is up to leave room for the
	        // form, and shows them again when it is dismissed.
	        setKeyboardListener(new RootLayout.OnKeyboardShownListener() {
				@Override
				public void onKeyboardShown(final int keyboardHeight) {
					findViewById(R.id.login_window_logo).setVisibility(View.GONE);
					findViewById(R.id.login_window_logo_space).setVisibility(View.GONE);
				}
				
				@Override
				public void onKeyboardHeightUpdated(final int keyboardHeight) {
				}
				
				@Override
				public void onKeyboardDismissed() {
					findViewById(R.id.login_window_logo).setVisibility(View.VISIBLE);
					findViewById(R.id.login_window_logo_space).setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	
	@Override
	public void finalize() {
		if (LOG.isLogEnabled()) {
			LOG.DO("TalkActivity", "Finalized: " + this);
		}
	}


	/**
	 * Only LOGIN_NEEDED and INVALID_KEY change anything; other states leave the screen as it is.
	 * INVALID_KEY is turned into LOGIN_NEEDED before the error dialog is posted, and any failure
	 * while showing that dialog is swallowed.
	 */
	private final boolean proceedAppState(TalkApplication.AppState app_state, boolean from_oncreate) {
		if (app_state == TalkApplication.AppState.LOGIN_NEEDED) {
			buildViews();
			hideProgress();
		} else if (app_state == TalkApplication.AppState.INVALID_KEY) {
			buildViews();
			TalkApplication.setState(TalkApplication.AppState.LOGIN_NEEDED);
			runOnUiThread(
					new Runnable() {

						@Override
						public void run() {
							try {
								OkCancelDialog.showOkDialog(LoginFormActivity.this, R.string.ft_error_wrong_auth_key_title, 
										R.string.ft_error_wrong_auth_key);
							} catch (Throwable ignored) {
								// just ignoring errors here..
							}
						}
						
					});
		}
		return true;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Must run after setContentView in buildViews, or every lookup returns null.
	 */
	private final void findViews() {
		mCountries = (CustomSpinner)findViewById(R.id.login_window_countries);
		mCountriesButton = (Button)findViewById(R.id.login_window_countries_button);
		mCountryCode = (EditText)findViewById(R.id.login_window_country_code); 
		mPhoneNumber = (EditText)findViewById(R.id.login_window_phone_number);
		mLoginButton = (Button) findViewById(R.id.login_window_login_btn); 
		mLoginForm = findViewById(R.id.login_window_login_form);
		mProgress = findViewById(R.id.ft_login_progress);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (SettingsManager.getBooleanSetting("sms_catcher_needed")) {
			mBackedUpPhone = SettingsManager.getStringSetting("sms_catcher_phone") ;
			mBackedUpCountryCode = SettingsManager.getInteger("sms_catcher_country_code");
			SmsCatcherActivity.launch(this, mBackedUpPhone, mBackedUpCountryCode,
					true, SettingsManager.getBooleanSetting("sms_catcher_use_ring")) ;
		}
	}
	
	
	/**
	 * Runs after findViews. The form starts INVISIBLE and is revealed by hideProgress. The initial
	 * country comes from CountryCodes.getActualCountryISO and is both selected in the spinner and
	 * shown on the button.
	 */
	private final void prepareUI() {
		mPhoneNumber.setImeActionLabel(FastResources.getText(R.string.ft_login_screen_ime_enter_label), 
				EditorInfo.IME_ACTION_DONE);
		mPhoneNumber.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int action_id, KeyEvent event) {
			            if (action_id == EditorInfo.IME_ACTION_DONE) {
			            	// performLogin returns false in both branches, so this returns true
			            	// and the Done action is always consumed.
			            	return !performLogin();
			            }
			            return false;
					}							
				});
		mLoginForm.setVisibility(View.INVISIBLE);
        mCodesAdapter = new CountryCodes.CodesAdapter(this);
        mCountries.setAdapter(mCodesAdapter);
        mCountries.setOnItemSelectedListener(
        		new CustomSpinner.OnItemSelectedListener() {
                    public void onItemSelected(CustomSpinner spinner, int selected_index) {
                    	// Picking a country rewrites the code field through fillCountryInfo, which
                    	// in turn fires the code-field watcher below.
                    	String code_iso = mCodesAdapter.getItem(selected_index).mISO;
                    	fillCountryInfo(code_iso);
                    	mCountriesButton.setText(CountryCodes.getLocalizedCountry(code_iso));
                    }
                    public void onSelectionCanceled(CustomSpinner spinner, int what_is_selected_index) {
                    }
        		});
        mLoginButton.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performLogin();
					}
				});
        
        String actual_code_iso = CountryCodes.getActualCountryISO();
        int actual_code_index = mCodesAdapter.indexForISO(actual_code_iso);
        mCountries.setSelectedPosition(actual_code_index);
        mCountriesButton.setText(CountryCodes.getLocalizedCountry(actual_code_iso));
        mCountriesButton.setOnClickListener(
        		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DevToDev.customEvent("Reg country button pressed");
						SelectCountryActivity.launch(LoginFormActivity.this, 
								mCountries.getSelectedPosition());
					}
        		});
        
        mCountryCode.addTextChangedListener(
        		new TextWatcher() {
        			
        			// Last text handled, so afterTextChanged reacts only to a real change; it
        			// starts empty, so the first non-empty text is looked up.
        			private String mOldCode = "";

        			@Override
					public void afterTextChanged(Editable s) {
        				String new_code = s.toString();
        				if (!mOldCode.equals(new_code)) {
        					mOldCode = new_code;
							// Only the numeric part goes to indexForCode; -1 means no country
							// matches, and the spinner then keeps its current selection.
							String code = StringUtils.extractNumbers(s.toString());
							int matched_index = mCodesAdapter.indexForCode(code);
	                        if (matched_index != -1) {
	                        	mCountries.setSelectedPosition(matched_index);
	                        }        					
        				}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Removes itself while rewriting so that setText does not re-enter this
						// method, and re-adds itself at the end. Empty text becomes '+' with the
						// caret after it. Otherwise one leading '0' is dropped from the formatted
						// text and a '+' is put in front: if formatting yields '044', the field
						// becomes '+44' with the caret at the end. Text that already equals the
						// result is left alone, so the caret does not jump while typing.
						mCountryCode.removeTextChangedListener(this);
                        if (s.length() == 0) {
                                mCountryCode.setText("+");
                                mCountryCode.setSelection(1);
                        } else {
                                final String original = s.toString();
                                String formatted = MobileRegUtils.formatPhone(original);
                                if (formatted.length() > 0 && formatted.charAt(0) == '0') {
                                        formatted = formatted.substring(1);
                                }
                                final String result = "+" + formatted;
                                if (!result.equals(original)) {
                                        mCountryCode.setText(result);
                                        mCountryCode.setSelection(mCountryCode.length());
                                }
                        }
                        mCountryCode.addTextChangedListener(this);						
					}
        		});	
	}		

	
	@Override
	public boolean onKeyDown(final int key_code, final KeyEvent event) {
		return super.onKeyDown(key_code, event);
	}
	
	
	private final void fillCountryInfo(String code_iso) {
		
		// Keeps the caret where it was, clamped to the new length: a caret at 4 with the new
		// prefix '+7' ends up at 2.
		int selection = mCountryCode.getSelectionStart();
		mCountryCode.setText(CountryCodes.getPrefix(code_iso));
		if (selection > mCountryCode.length()) {
			selection = mCountryCode.length();
		}
		mCountryCode.setSelection(selection);
	}
	
	
	private final boolean performLogin() {
		// The watcher keeps a '+' at the front of the code field, so a length above 1 means at
		// least one digit, and substring(1) drops that first character before the length check.
		// With code '+44' and a number formatted as 7700900123, phone is '+447700900123' and the
		// check gets '447700900123'.
		final String country_code = mCountryCode.getText().toString();
		final String phone = country_code + 
				MobileRegUtils.formatPhone(mPhoneNumber.getText().toString().trim());
		// Valid input only opens the confirmation dialog, or a no-network message; registration
		// itself starts from onLoginPhoneConfirmOk.
		if (country_code.length() > 1 &&
				PhoneFormatter.verifyPhoneLength(country_code, phone.substring(1))) {	
			if (!Network.isNetworkAvailable()) {
				OkCancelDialog.showOkDialog(this, R.string.ft_error_internet_is_unavailable);
			} else {
				LoginPhoneConfirmDialog.show(LoginFormActivity.this, phone);
			}
			return false;
		}
		OkCancelDialog.showOkDialog(
				LoginFormActivity.this, 
				R.string.ft_error_phone_register_invalid_phone);
		return false;
	}
	

	/**
	 * Registration runs off the UI thread because its ExecInfo result is read right after the call
	 * returns. A pending app clean is finished first with performCleanSync. A failure that has a
	 * description logs the error code and shows the description in a dialog, and any failure hides
	 * the progress. Success continues on the UI thread.
	 */
	private final boolean performLoginImpl(final String phone) {

	    Thread login_thread = 
	    	new Thread() {
	    		public void run() {
	    			showProgress(0);
	    			if (!TalkApplication.checkIsAppCleanCompleted()) {
	    				TalkApplication.performCleanSync();
	    			}	    			
	    			MobileRegUtils.ExecInfo info = MobileRegUtils.executeRegistration(
	    					phone, false
	    				);
	    			final boolean has_ring = info.mHasRing;
	    	        if (LOG.isLogEnabled()) {
	    	        	LOG.DO("LoginActivity", "Success:" + info.mSuccess);
	    	        }
                	if (!info.mSuccess && !StringUtils.isEmpty(info.mDesc)) {
                		final CustomEventParams params = new CustomEventParams();
            			params.putInteger("ErrorCode", info.mErrorCode);
            			DevToDev.customEvent("Reg code request fail", params);
                		LoginFormActivity.this.showToast(info.mDesc);                		
                	}
	    	        if (info.mSuccess) {
	    	        	runOnUiThread(
	    	        			new Runnable() {
									@Override
									public void run() {
										// The '+' is stripped so the code parses as an integer for
										// the analytics event and the stored settings. The stored
										// sms_catcher_* values let onResume relaunch the SMS
										// screen if the user comes back here.
										String code = mCountryCode.getText().toString();
										if (code.startsWith("+")) {
											code = code.substring(1);
										}
										CustomEventParams params = new CustomEventParams();
										params.putInteger("CountryCode", Integer.valueOf(code));
										DevToDev.customEvent("Reg code request done", params);
		    	        				SettingsManager.putLong("signin_timer_start", 
			    	        					TimeUtils.currentUTC());
		    	        				SettingsManager.putBoolean("sms_catcher_needed", true);
		    	        				SettingsManager.putString("sms_catcher_phone", phone);
		    	        				SettingsManager.putInteger("sms_catcher_country_code", Integer.valueOf(code));
		    	        				SettingsManager.putBoolean("sms_catcher_use_ring", has_ring);
		    	        				SmsCatcherActivity.launch(LoginFormActivity.this, phone, Integer.valueOf(code),
		    	        						false, has_ring);
				    	    	        if (LOG.isLogEnabled()) {
				    	    	        	LOG.DO("LoginActivity", "SMS Activity started");
				    	    	        }
									}
	    	        				
	    	        			});
	    	        	
	    	        	
	    	        } else {
	    	        	hideProgress();
	    	        }
	    		}
	    	};
	    login_thread.start();
		return true;
	}
	
	
	/**
	 * Shows the text in an OK dialog, posted to the UI thread so that the registration thread can
	 * call it; errors are printed, not thrown.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run(){
				try {
					OkCancelDialog.showOkDialog(LoginFormActivity.this, text);					
				} catch (Throwable t) {
					t.printStackTrace();
				}
	        } 
	    });
	}
	

	/**
	 * Copies of the stored SMS-screen phone and country code, filled in onResume just before
	 * relaunching that screen.
	 */
	private String mBackedUpPhone;
	private int mBackedUpCountryCode;
	private String mBackedUpInviteCode;
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mViewsInitialized) {
			outState.putParcelable("countries", mCountries.onSaveInstanceState());
			outState.putParcelable("country_code", mCountryCode.onSaveInstanceState());
			outState.putParcelable("phone_number", mPhoneNumber.onSaveInstanceState());
			outState.putInt("progress_visible", mProgress.getVisibility());
			outState.putInt("login_form_visible", mLoginForm.getVisibility());
		}
	}
	
	
	/**
	 * Runs after proceedAppState in onCreate, so the widgets exist whenever the state asked for
	 * login.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (mViewsInitialized) {
			mCountries.onRestoreInstanceState(savedInstanceState.getParcelable("countries"));
			mCountryCode.onRestoreInstanceState(savedInstanceState.getParcelable("country_code"));
			mPhoneNumber.onRestoreInstanceState(savedInstanceState.getParcelable("phone_number"));
			// A running registration reports to the previous instance, so the form is shown
			// rather than the saved progress.
			mProgress.setVisibility(View.GONE);
			mLoginForm.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onOk(int requestCode, Bundle payload) {
	}


	@Override
	public void onCancel(int requestCode, Bundle payload) {
	}


	@Override
	public void onLoginPhoneConfirmOk(String phone) {
        performLoginImpl(phone);
        ((InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPhoneNumber.getWindowToken(),
				0);
	}


	@Override
	public void onLoginPhoneConfirmCancel(String phone) {
		DevToDev.customEvent("Reg phone edit button pressed");
	}	
	
}
