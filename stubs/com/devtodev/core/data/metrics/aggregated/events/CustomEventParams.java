/*
 * Stand-in for the devtodev analytics SDK's custom event parameters: the named values the app
 * attaches to an event, kept in the order they were put.
 */
package com.devtodev.core.data.metrics.aggregated.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEventParams {

	private final LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

	public CustomEventParams() {
	}

	public void putString(String key, String value) {
		mParams.put(key, value);
	}

	public void putInteger(String key, int value) {
		mParams.put(key, value);
	}

	/** A copy of the values put so far. */
	public Map<String, Object> getParams() {
		return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(mParams));
	}
}
