/*
 * For messages of type MessageInfo.TYPE_NORMAL, turns web URLs and phone numbers in the available
 * text into clickable spans and stores the result back on the message. Messages of other types
 * pass through unchanged, and the method returns true in every case.
 */
package com.brarefen.im.data.messaging.messages;

import android.text.Spannable;
import android.text.util.Linkify;

import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.MessagesFilters;

public class LinksMessageFilter implements MessagesFilters.MessageFilter
{
    @Override
    public boolean filter(Message message, boolean already_applied)
    {
        if(message.getMessageType() == MessageInfo.TYPE_NORMAL)
        {
        	CharSequence seq = message.getAvailableText();

        	// Linkify needs a Spannable. Plain text is first copied into a new Spannable, while
        	// text that is already Spannable is modified in place.
        	if(!(seq instanceof Spannable))
            {
                seq = Spannable.Factory.getInstance().newSpannable(seq);
            }

            Linkify.addLinks((Spannable)seq, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            
            message.setSpannedText(seq);
        }

        return true;
    }
}
