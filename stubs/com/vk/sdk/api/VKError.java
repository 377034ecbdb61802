/*
 * Stand-in for the VK SDK's (1.3-era API) VKError: why a sign-in or request failed. For an error of
 * the VK API itself (VK_API_ERROR), apiError holds the API's error code and message.
 */
package com.vk.sdk.api;

public class VKError {

	public static final int VK_API_ERROR = -101;
	public static final int VK_CANCELED = -102;
	public static final int VK_REQUEST_HTTP_FAILED = -105;

	public int errorCode;
	public VKError apiError;
	public String errorMessage;
	public Exception httpError;

	public VKError(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "VKError (" + errorCode + ") " + errorMessage + (apiError != null ? "; " + apiError : "")
				+ (httpError != null ? "; " + httpError : "");
	}
}
