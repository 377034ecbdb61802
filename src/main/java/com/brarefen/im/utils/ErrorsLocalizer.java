/*
 * Turns an error id string into a localized message. A static table, built once when the class
 * loads, maps known ids to string resources; the ids are either the public constants or raw keys
 * such as "api601". getText looks the id up and returns the resource text.
 */
package com.brarefen.im.utils;

import com.brarefen.im.R;

import java.util.HashMap;

public class ErrorsLocalizer {
	public static final String ERR_NETWORK_UNAVAILABLE = "NetworkUnavailable";

	public static final String ERR_REGSERV_403 = "RegServ403";
	public static final String ERR_REGSERV_404= "RegServ404";
	public static final String ERR_REGSERV_500= "RegServ500";

	private static final HashMap<String, Integer> mStrings;
	static {
		mStrings = new HashMap<>();
		mStrings.put(ERR_NETWORK_UNAVAILABLE, R.string.ft_error_internet_is_unavailable);

		mStrings.put(ERR_REGSERV_403, R.string.ft_error_server_unavailable);
		mStrings.put("api601", R.string.ft_error_invite_empty_code);
		mStrings.put("api602", R.string.ft_error_invite_invalid_code);
		mStrings.put("api603", R.string.ft_error_invalid_sms_code);
		mStrings.put("api605", R.string.ft_error_invalid_sms_code_new);

		mStrings.put(ERR_REGSERV_404, R.string.ft_error_server_404);
		mStrings.put(ERR_REGSERV_500, R.string.ft_error_server_500);
	}

	/**
	 * A zero-length id and an id missing from the table (for example "api999") both yield the
	 * unknown-error text rather than null.
	 */
	public static final String getText(String id) {
		if (StringUtils.isZeroLength(id)) {
			return FastResources.getText(R.string.ft_error_unknown_error).toString();
		}
		Integer string_id = mStrings.get(id);
		return (string_id == null) ? FastResources.getText(R.string.ft_error_unknown_error).toString() : FastResources.getString(string_id);
	}
}
