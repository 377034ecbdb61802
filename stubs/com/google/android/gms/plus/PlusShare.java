/*
 * Stand-in for Google Play services' PlusShare: builds the intent that hands a share to the
 * Google+ app. Where that app is not installed, starting the intent finds no activity.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

	private PlusShare() {
	}

	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
			return this;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
