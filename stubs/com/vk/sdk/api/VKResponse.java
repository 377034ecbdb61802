/*
 * Stand-in for the VK SDK's (1.3-era API) VKResponse: a request's answer as JSON, and as a model
 * object where the request makes one.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

	public JSONObject json;
	public Object parsedModel;
}
