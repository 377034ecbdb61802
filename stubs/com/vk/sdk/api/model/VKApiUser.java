/*
 * Stand-in for the VK SDK's (1.3-era API) VKApiUser: a user read from the API's JSON.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUser {

	public int id;
	public String first_name;
	public String last_name;

	public VKApiUser(JSONObject from) {
		id = from.optInt("id");
		first_name = from.optString("first_name");
		last_name = from.optString("last_name");
	}
}
