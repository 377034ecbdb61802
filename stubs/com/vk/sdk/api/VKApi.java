/*
 * Stand-in for the VK SDK's (1.3-era API) VKApi: the requests the app makes (see VKRequest for how
 * they are answered).
 */
package com.vk.sdk.api;

import java.io.File;

public final class VKApi {

	public static final class Users {
		private Users() {
		}

		public VKRequest get() {
			return new VKRequest("users.get", null, VKRequest.HttpMethod.GET);
		}
	}

	public static final class Wall {
		private Wall() {
		}

		public VKRequest post(VKParameters params) {
			return new VKRequest("wall.post", params, VKRequest.HttpMethod.POST);
		}
	}

	private VKApi() {
	}

	public static Users users() {
		return new Users();
	}

	public static Wall wall() {
		return new Wall();
	}

	/** Uploads a photo to the wall of a user (userId) or group (groupId). */
	public static VKRequest uploadWallPhotoRequest(File image, long userId, int groupId) {
		return new VKRequest("photos.saveWallPhoto", VKParameters.from("file", image, "user_id", userId, "group_id", groupId),
				VKRequest.HttpMethod.POST);
	}
}
