/*
 * Stand-in for the VK SDK's (1.3-era API) VKApiPhoto: an uploaded photo, attachable to a post.
 */
package com.vk.sdk.api.model;

public class VKApiPhoto extends VKAttachments.VKApiAttachment {
}
