/*
 * Receives a search pattern, plus notices when searching starts and stops.
 */
package com.brarefen.im.data.interfaces;

public interface Searchable {
	void performSearch(String pattern);
	void onSearchStart();
	void onSearchStop();
}
