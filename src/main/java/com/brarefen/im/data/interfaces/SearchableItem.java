/*
 * An item that tests itself against a search pattern string.
 */
package com.brarefen.im.data.interfaces;

public interface SearchableItem {
	boolean matches(String pattern);
}
