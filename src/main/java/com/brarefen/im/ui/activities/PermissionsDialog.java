/*
 * Routes runtime permission requests through a dedicated activity and reports the outcome to a
 * caller-supplied handler. The static checkPermissions checks grants against the application
 * context. If any permission is missing and no request is already running, it stores the handler
 * in a weak reference, raises the shared inProgress flag and starts this activity in a new task.
 * The activity asks the system for the permissions while the system will still prompt. Otherwise
 * it shows an alert offering to retry or to open the app settings screen. onDestroy clears
 * inProgress, so only one request flow runs at a time.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;

import java.lang.ref.WeakReference;

public class PermissionsDialog extends Activity {

	private static final String ARG_FOR_OPERATION = "arg1";
	private static final String ARG_PERMISSIONS = "arg2";
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST = 1;
	/**
	 * Preferences file where markPermissionAsked stores a true flag keyed by each permission name.
	 */
	private static final String PREFERENCES_NAME = "PermissionsDialog";
	
	public interface PermissionsGrantResult {
		void onPermissionGranted();
	}
	
	public interface PermissionsGrantDenyResult extends PermissionsGrantResult {
		void onPermissionDenied();
	}
	
	/**
	 * Shared by all callers: set in checkPermissions and cleared in onDestroy, so while this
	 * activity exists further requests return false without launching a second one.
	 */
	private static boolean inProgress = false;
	/**
	 * Weak so a waiting request does not keep the caller alive; once it is collected, get() yields
	 * null and both callbacks are skipped.
	 */
	@Nullable private static WeakReference<PermissionsGrantResult> resultHandler = null;
	/**
	 * True between onStop and onStart; a denial arriving while stopped ends the flow instead of
	 * showing the rationale dialog.
	 */
	private boolean isStopped = false;
	@NonNull private String[] requiredPermissions = new String[0];
	
	public static boolean hasPermission(@NonNull String permission) {
		Context application = TalkApplication.INSTANCE;
		return application.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Returns true for an empty array.
	 */
	public static boolean hasPermissions(@NonNull String[] requiredPermissions) {
		Context application = TalkApplication.INSTANCE;
		for (String p : requiredPermissions) {
			if (application.checkPermission(p, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
	
	/**
	 * Returns true at once when everything is granted; otherwise the answer arrives later through
	 * the handler and this returns false. A call made while a request is in progress gets false
	 * and its handler is not stored.
	 */
	public static boolean checkPermissions(@Nullable PermissionsGrantResult resultHandler, boolean forOperation, @NonNull String ... permissions) {
		if (hasPermissions(permissions))
			return true;
		if (inProgress)
			return false;
		Context application = TalkApplication.INSTANCE;
		PermissionsDialog.resultHandler = new WeakReference<>(resultHandler);
		inProgress = true;
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an activity.
		Intent intent = new Intent(application, PermissionsDialog.class)
				.putExtra(ARG_FOR_OPERATION, forOperation)
				.putExtra(ARG_PERMISSIONS, permissions)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		application.startActivity(intent);
		return false;
	}

	/**
	 * Always false below API 23. A permission never recorded as asked gives true; after that it
	 * follows shouldShowRequestPermissionRationale, where false means the system dialog is not
	 * expected to appear again.
	 */
	public static boolean willAskPermission(@NonNull Activity activity, @NonNull String permission) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context application = TalkApplication.INSTANCE;
			SharedPreferences prefs = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (!prefs.getBoolean(permission, false)) {
				result = true;
			} else {
				result = activity.shouldShowRequestPermissionRationale(permission);
			}
		}
		return result;
	}
	
	public static void markPermissionAsked(@NonNull String ... permissions) {
		Context application = TalkApplication.INSTANCE;
		SharedPreferences prefs = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (String p : permissions)
			editor.putBoolean(p, true);
		editor.apply();
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the empty default with the permissions passed by checkPermissions.
		requiredPermissions = getIntent().getStringArrayExtra(ARG_PERMISSIONS);
		// Permissions granted between launch and creation close the activity without calling
		// onPermissionGranted.
		if (hasPermissions())
			finish();
		else
			promptPermissions();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		inProgress = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isStopped = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isStopped = true;
	}
	
	private void promptPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (willAskPermissions()) {
				// Recording before the request makes later checks consult the rationale flag
				// instead of treating the permission as new.
				markPermissionAsked(requiredPermissions);
				requestPermissions(requiredPermissions, PERMISSIONS_REQUEST);
			} else
				showPermissionsRationale();
		}
	}

	/**
	 * Before API 23 permissions count as granted, so onCreate finishes immediately there.
	 */
	private boolean hasPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String p : requiredPermissions) {
				if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
					return false;
			}
			return true;
		} else
			return true;
	}
	
	/**
	 * True only when at least one permission is missing and every missing one would still be
	 * prompted. Example: A missing and never asked, B missing with no rationale, gives false.
	 */
	private boolean willAskPermissions() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean hasPermissions = true;
			boolean willAsk = true;
			for (String p : requiredPermissions) {
				if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
					hasPermissions = false;
					if (willAsk && willAskPermission(this, p))
						willAsk = true;
					else
						willAsk = false;
				}
			}
			result = !hasPermissions && willAsk;
		}
		return result;
	}
	
	/**
	 * Label is retry when a system prompt is still possible, otherwise the settings title;
	 * forOperation chooses the optional or required message. Not cancelable, so the dialog closes
	 * only through its buttons.
	 */
	private void showPermissionsRationale() {
		@StringRes int positiveButton;
		if (willAskPermissions())
			positiveButton = R.string.ft_transfering_try_again;
		else
			positiveButton = R.string.ft_settings_screen_title;
		
		final boolean forOperation = getIntent().getBooleanExtra(ARG_FOR_OPERATION, false);
		@StringRes int messageId = forOperation ? R.string.missing_optional_permissions : R.string.missing_required_permissions;
		new AlertDialog.Builder(this)
				.setMessage(messageId)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						onPermissionDenied();
					}
				})
				.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-evaluated at click time, so a retry falls through to the settings
						// screen once prompting is no longer possible.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							dialog.dismiss();
							if (willAskPermissions())
								promptPermissions();
							else
								showAppSettings();
						}
					}
				})
				.show();
	}
	
	/**
	 * This activity is not finished here, so inProgress stays true while the user is in the
	 * settings screen.
	 */
	private void showAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))
				.addCategory(Intent.CATEGORY_DEFAULT)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty grantResults (an interrupted request) is ignored.
		if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
			if (hasPermissions()) {
				finish();
				onPermissionGranted();
			} else if (isStopped) {
				finish();
				onPermissionDenied();
			} else {
				showPermissionsRationale();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	private void onPermissionGranted() {
		PermissionsGrantResult result;
		if (resultHandler != null)
			result = resultHandler.get();
		else
			result = null;
		if (result != null)
			result.onPermissionGranted();
	}
	
	/**
	 * A denial reaches the handler only if it implements PermissionsGrantDenyResult.
	 */
	private void onPermissionDenied() {
		PermissionsGrantResult result;
		if (resultHandler != null)
			result = resultHandler.get();
		else
			result = null;
		if (result instanceof PermissionsGrantDenyResult)
			((PermissionsGrantDenyResult) result).onPermissionDenied();
	}
	
}
