/*
 * Runs a Message through a fixed, ordered chain of shared static filters that decorate its spanned
 * text. Each filter class is recorded once it takes effect, so later calls tell that filter it
 * already ran.
 */
package com.brarefen.im.data.messaging;

import android.text.SpannableStringBuilder;

import com.brarefen.im.data.messaging.messages.LinksMessageFilter;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.utils.BBTools.BBMessageFilter;
import com.brarefen.im.utils.BBTools.StyleMessageFilter;
import com.brarefen.im.utils.BBTools.UserNameMessageFilter;
import com.brarefen.im.utils.smileys.SmileysMessageFilter;

import java.util.ArrayList;

public class MessagesFilters {

	private static final ArrayList<MessageFilter> mFilters = new ArrayList<MessageFilter>();

	static {
		mFilters.add(new BBMessageFilter());
		mFilters.add(new UserNameMessageFilter());
		mFilters.add(new StyleMessageFilter());
		mFilters.add(new LinksMessageFilter());
		mFilters.add(new SmileysMessageFilter());
	}

	public interface MessageFilter {
		boolean filter(Message message, boolean filter);
	}

	public static final void filter(Message object) {
		if (!object.allowFilters()) {
			return;
		}

		// Filters work on a spannable copy; null text becomes an empty builder.
		if (!object.isSpanned()) {
			String text = object.getText();
			if (text == null)
				text = "";
			object.setSpannedText(new SpannableStringBuilder(text));
		}

		final int length = mFilters.size();

		// Filters run in registration order. Returning true records a filter once; returning false
		// never clears an earlier record.
		for (int i = 0; i < length; i++) {
			MessageFilter filter = mFilters.get(i);

			final boolean previously_filtered = object.checkFilterIsApplied(filter
					.getClass());
			final boolean filter_now = filter.filter(object,
					previously_filtered);

			if (filter_now && !previously_filtered) {
				object.markFilterAsApplied(filter.getClass());
			}

		}
	}

}
