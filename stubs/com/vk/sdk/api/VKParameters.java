/*
 * Stand-in for the VK SDK's (1.3-era API) VKParameters: a request's named arguments.
 */
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {

	/** Alternating names and values. */
	public static VKParameters from(Object... args) {
		VKParameters params = new VKParameters();
		for (int i = 0; i + 1 < args.length; i += 2)
			params.put(String.valueOf(args[i]), args[i + 1]);
		return params;
	}
}
