/*
 * Stand-in for the VK SDK's (1.3-era API) VKApiLink: a link attachable to a post.
 */
package com.vk.sdk.api.model;

public class VKApiLink extends VKAttachments.VKApiAttachment {

	public String url;

	public VKApiLink(String url) {
		this.url = url;
	}
}
