/*
 * Stand-in for the VK SDK's (1.3-era API) VKPhotoArray: the photos a photo upload returns.
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKApiPhoto> {
}
