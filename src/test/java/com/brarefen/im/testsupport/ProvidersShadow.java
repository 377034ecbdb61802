package com.brarefen.im.testsupport;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's part: Robolectric's queryContentProviders answers null; answer from the manifest's providers. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ProvidersShadow extends ShadowApplicationPackageManager {
	@Implementation
	protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
		List<ProviderInfo> result = new ArrayList<>();
		try {
			PackageInfo info = getPackageInfo("com.brarefen.im", PackageManager.GET_PROVIDERS);
			if (info.providers != null) result.addAll(Arrays.asList(info.providers));
		} catch (Exception e) {
		}
		return result;
	}
}
