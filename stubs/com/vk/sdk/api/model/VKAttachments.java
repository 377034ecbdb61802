/*
 * Stand-in for the VK SDK's (1.3-era API) VKAttachments: the things attached to a wall post.
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;
import java.util.Arrays;

public class VKAttachments extends ArrayList<VKAttachments.VKApiAttachment> {

	/** Something that can be attached to a post. */
	public abstract static class VKApiAttachment {
	}

	public VKAttachments(VKApiAttachment... attachments) {
		super(Arrays.asList(attachments));
	}
}
