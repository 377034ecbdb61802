/*
 * Stand-in for the VK SDK's (1.3-era API) listener of sign-in events, set with VKSdk.initialize.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {

	public abstract void onReceiveNewToken(VKAccessToken newToken);

	public abstract void onAcceptUserToken(VKAccessToken token);

	public abstract void onTokenExpired(VKAccessToken expiredToken);

	public abstract void onCaptchaError(VKError captchaError);

	public abstract void onAccessDenied(VKError authError);
}
