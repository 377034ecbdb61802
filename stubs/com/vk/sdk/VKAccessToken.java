/*
 * Stand-in for the VK SDK's (1.3-era API) access token: issued to the signed-in user by
 * VKSdk.authorize.
 */
package com.vk.sdk;

public class VKAccessToken {

	public final String accessToken;
	public final String userId;

	public VKAccessToken(String accessToken, String userId) {
		this.accessToken = accessToken;
		this.userId = userId;
	}
}
