/*
 * On a message's first filtering pass, replaces its text with a version where detected smileys are
 * sized by FastResources.intBySP(24); returns true on that pass and false once already applied.
 */
package com.brarefen.im.utils.smileys;

import com.brarefen.im.data.messaging.MessagesFilters;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.utils.FastResources;

public class SmileysMessageFilter implements MessagesFilters.MessageFilter
{
	@Override
	public boolean filter(Message message, boolean alreadyApplied)
	{
		boolean result = true;
		
		if (!alreadyApplied)
		{
			if (message.needSmileys())
			{
				CharSequence text = message.getAvailableText();
				text = SmileysManager.detectSmileys(text, true, FastResources.intBySP(24));
				message.setSpannedText(text);
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
}
