/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. The Play services this app uses are the
 * stand-ins in com.google.android.gms.*, which are always present, so the check answers SUCCESS and
 * the map screen runs over the maps stand-in.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** A plain dialog naming the error code; cancelling it calls the given listener. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		if (errorCode == ConnectionResult.SUCCESS)
			return null;
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage("Google Play services are unavailable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
