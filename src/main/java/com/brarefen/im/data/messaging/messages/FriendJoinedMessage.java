/*
 * A text-message variant that displays a notice that a contact has joined. getText,
 * getAvailableText and getView all take the text from the ft_friend_joined_hint string resource,
 * ignoring the stored text. getView shows it in its own layout, with a fixed view type and bubble
 * colour.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.utils.FastResources;

public class FriendJoinedMessage extends TextMessage {

	public FriendJoinedMessage(MessageInfo msg) {
		super(msg);
	}
	
    /**
     * Built with an empty author and text and a direction of 0; the empty text is never displayed
     * because getText() is overridden.
     */
    public FriendJoinedMessage(String partner_id, long timestamp)
    {
        super(partner_id, "", "", timestamp, 0);
    }

	@Override
	public int getMessageType() 
	{
		return 14;
	}
	
	@Override
	public boolean hasPreview() 
	{
		return true;
	}
	
	@Override
	public boolean allowFilters()
	{
	    return false;
	}

	@Override
    public String getText() 
    {
       return FastResources.getString(R.string.ft_friend_joined_hint);
    }
	
	@Override
	public CharSequence getAvailableText()
	{
	    return FastResources.getString(R.string.ft_friend_joined_hint);
	}

	@Override
	public int getItemViewType()
	{
		// This view type is fixed whatever the direction, unlike the voice and video messages,
		// which offset theirs by direction.
		return 33;
	}

	@Override
	public View getView(Context context, int position, View cached_view, View parent, Object explicitObj) 
	{
		if(cached_view == null) 
		{
			cached_view = View.inflate(context, R.layout.ft_chat_contact_available, null);
		}
		
		TextView textview = (TextView)cached_view.findViewById(R.id.ft_label);
		// The label is set on every bind because a recycled view may still hold another row's
		// text.
		textview.setText(FastResources.getString(R.string.ft_friend_joined_hint));
		
        return cached_view;
	}

    @Override
    public int getBubbleColor()
    {
        return 0xFFDAE4F2;
    }
}
