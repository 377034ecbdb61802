/*
 * Bold span that carries a partner jid; TextFormatter turns each one into a user tag.
 */
package com.brarefen.im.data.messaging.helperspans;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class HighlightSpan extends StyleSpan {
	
	private String mJid;
	
	public HighlightSpan(String jid) {
		super(Typeface.BOLD);
		mJid = jid;
	}
	
	public String getJid() {
		return mJid;
	}
}
