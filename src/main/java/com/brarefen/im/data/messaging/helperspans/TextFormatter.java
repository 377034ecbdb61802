/*
 * Converts user input with spans into bb-code text for sending. format copies the Editable, turns
 * each HighlightSpan into a user tag around the partner's name and each QuoteMarkSpan into a quote
 * block, then replaces old-style smileys; textIsEmpty checks whether a message still has content
 * after bb parsing.
 */
package com.brarefen.im.data.messaging.helperspans;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.utils.BBTools.BBMessageFilter;
import com.brarefen.im.utils.BBTools.BBParser;
import com.brarefen.im.utils.BBTools.QuoteMarkSpan;
import com.brarefen.im.utils.BBTools.QuoteMarkSpanRemovableRegion;
import com.brarefen.im.utils.ObjectHolder;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.smileys.SmileysManager;

public class TextFormatter {
	
	private final static String TAG = "TextFormatter";

	
	public static boolean textIsEmpty(String str) {
		// Emptiness is judged on the holder's content after BBParser.parse, not on the original
		// string.
		ObjectHolder<String> str_ref = new ObjectHolder<String>(str);
		BBParser.parse(str_ref, BBMessageFilter.KNOWN_TAGS); 
		if (StringUtils.isEmpty(str_ref.mObject)) {
			return true; //empty
		}
		return false;
	}
	
	public static String format(Editable input) {
		
		// Working on a copy keeps the caller's Editable and its spans unchanged.
		SpannableStringBuilder buf = new SpannableStringBuilder(input);
		//buf now contains text with spans
		
		//check for user spans:
		HighlightSpan[] highlights = buf.getSpans(0, buf.length(), HighlightSpan.class);
		
		for (HighlightSpan span : highlights) {
			int start = buf.getSpanStart(span);
			int end = buf.getSpanEnd(span);
			
			String[] vcard_data = VCardsBaseA.getNameForPartner(span.getJid(), false);
			String name_to_include = vcard_data[0] + " " + vcard_data[1];
			name_to_include = name_to_include.trim();

			buf.replace(start, end, name_to_include);
			
			// Bounds are read again because the name replacement changes the text length under the
			// span.
			start = buf.getSpanStart(span);
			end = buf.getSpanEnd(span);
			buf.removeSpan(span);
			
			// The closing tag goes in first so start stays valid; e.g. a name at 5..8 gets [/user]
			// at 8, then the opening tag at 5.
			buf.insert(end, "[/user]");
			buf.insert(start, "[user=\"" + span.getJid() + "\"]");		
		}
		
		QuoteMarkSpan[] quotes = buf.getSpans(0, buf.length(), QuoteMarkSpan.class);
		for (QuoteMarkSpan quote : quotes) {
			int start = buf.getSpanStart(quote);
			int end = buf.getSpanEnd(quote);
			
			buf.insert(end, "[/quote]");
			
			QuoteMarkSpanRemovableRegion removable_region = quote.mRemovableRegion;
			int removable_region_start = buf.getSpanStart(removable_region);
			int removable_region_end = buf.getSpanEnd(removable_region);
			
			// getSpanStart and getSpanEnd return -1 when the region span is not in the buffer.
			if ((removable_region_start >= 0) || (removable_region_end >= 0)) {
				buf.replace(removable_region_start, removable_region_end, "");
				buf.insert(start, "[quote]" + quote.mFormattedTime + " [user=\"" + quote.mUserId + "\"]" + quote.mUserName + "[/user]\n");			
			}
		}
		
		//buf now contains bb text:
		String prefinal = buf.toString();
		
		//replace old-style smileys:
		return SmileysManager.replaceOldStyleSmileys(prefinal);
	}
}
