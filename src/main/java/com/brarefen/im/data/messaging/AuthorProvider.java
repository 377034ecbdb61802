/*
 * Exposes an author string for an object that has one.
 */
package com.brarefen.im.data.messaging;

public interface AuthorProvider {
	String getAuthor();
}
