package com.brarefen.im.utils.BBTools;

import android.net.Uri;
import android.text.style.URLSpan;

/**
 * Link of a [url=...] tag. People write such links without a scheme ("www.example.com"), which no
 * activity opens as a view intent; those get "http://" in front, as Linkify does for plain links.
 */
public class FT_URLSpan extends URLSpan {

	public FT_URLSpan(String url) {
		super(Uri.parse(url.trim()).getScheme() == null ? "http://" + url.trim() : url.trim());
	}
}
