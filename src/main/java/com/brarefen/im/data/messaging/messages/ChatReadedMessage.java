/*
 * A non-interactive row telling when the chat was read, at the timestamp given to the constructor.
 * getView shows only hours and minutes when that moment falls on today's date, and a fuller
 * date-time format otherwise, placed inside a localized notice. The other overrides give no
 * preview, and fillMessageContainer returns false.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;

public class ChatReadedMessage extends Message {

	public ChatReadedMessage(String partnerId, long utcTimestamp)
	{
		super(partnerId, utcTimestamp);
	}

	@Override
	public int getItemViewType()
	{
		return 35;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public View getView(Context context, int position, final View convertView, View parent, Object extra)
	{
		View convert = (convertView != null) ? convertView : View.inflate(context, R.layout.ft_chat_readed_message, null);
		TextView label = (TextView)convert.findViewById(R.id.ft_label);
		long utc_time = getUTCTimestamp();
		long local_time = TimeUtils.toLocal(utc_time);
		// The same-day test compares UTC values, while the text is formatted from the local time
		// given by TimeUtils.toLocal.
		String time_string = (TimeUtils.isDifferentDaysUTC(utc_time, TimeUtils.currentUTCNotAutoReset()))
				? StringUtils.getFastMessageTimeFormattedString(local_time)
				: StringUtils.getHMTimeFormattedString(local_time);
		label.setText(FastResources.getString(R.string.ft_chat_readed_notify, time_string));
		return (convert);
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
