/*
 * A non-interactive list row that only inflates the bottom-panel layout. It has no partner, no
 * preview and nothing to save, and returns fixed placeholder values for view type, message type,
 * colour and name initial.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager;

public class BottomPanel extends Message {

	public BottomPanel()
	{
		super(null);
	}

	@Override
	public int getItemViewType()
	{
		return 34;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public View getView(Context context, int position, View convertView, View parent, Object extra)
	{
		// Nothing is bound to the view, so a recycled convertView is returned as it is.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.ft_chat_list_bottom_panel, null);
		}
		return (convertView);
	}

	@Override
	public char firstCharOfName()
	{
		return 0;
	}

	@Override
	public int getMessageType()
	{
		return -1;
	}

	@Override
	public boolean hasPreview()
	{
		return false;
	}

	@Override
	public String getPreview()
	{
		return null;
	}

	@Override
	public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer message_container)
	{
		return false;
	}

	@Override
	public int getBubbleColor()
	{
		return 0;
	}

}
