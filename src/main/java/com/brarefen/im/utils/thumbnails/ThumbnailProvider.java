/*
 * Lets an object supply the ThumbnailSource that identifies its thumbnail.
 */
package com.brarefen.im.utils.thumbnails;

public interface ThumbnailProvider {
	public ThumbnailSource getThumbnailSource();
}
