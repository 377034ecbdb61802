/*
 * A date separator row whose label gives the message's day relative to now. The label is cached
 * and recomputed at most once a minute when the row is drawn. A static factory also supplies the
 * view for the floating date bubble.
 */
package com.brarefen.im.data.messaging.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.utils.TimeUtils;

public class ChatTimedSeparator extends Message {

	protected String mLabel;
	/**
	 * Starts at zero, so the first computeLabel call always computes, because now - 0 exceeds
	 * UPDATE_DELAY.
	 */
	private long mLastComputeTime;
	public static final int UPDATE_DELAY = 60000; // 1 минута

	protected void computeLabel()
	{
		long now = TimeUtils.currentUTCNotAutoReset();
		// Within 60000 ms of the last computation the cached label is reused; e.g. drawn at t and
		// again at t+30 s it is reused, and at t+61 s it is recomputed, so a day change shows
		// within about a minute.
		if (now-mLastComputeTime < UPDATE_DELAY) return;
		mLastComputeTime = now;
		mLabel = TimeUtils.computeDaysOffsetLabelForChatUTC(getUTCTimestamp(), now);
	}
	
	public ChatTimedSeparator(String partner_id, long timestamp_utc)
	{
		super(partner_id, timestamp_utc);
	}

	@Override
	public int getItemViewType()
	{
		return 5;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public View getView(Context context, int position, final View convertView, View parent, Object extra)
	{
		View convert = (convertView != null) ? convertView : View.inflate(context, R.layout.ft_chat_date_marker, null);
		TextView label = (TextView)convert.findViewById(R.id.ft_name_label);
		computeLabel();
		label.setText(mLabel);
		return (convert);
	}
	
	@SuppressLint("NewApi")
	public static View getFlyingDateView(Context context, int position, View convertView, View parent, Object extra)
	{
		View convert = convertView;
		if (convert == null) {
			convert = View.inflate(context, R.layout.ft_flying_date_bubble, null);
			// setLayerType exists only from HONEYCOMB on, hence the version guard; the
			// SuppressLint annotation silences lint for this guarded call. The layer type is set
			// only when the view is first inflated, and a reused view keeps it.
			if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
				convert.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		return convert;
	}

	@Override
	public char firstCharOfName()
	{
		return 0;
	}

	@Override
	public int getMessageType()
	{
		return 5;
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
		return -5915951;
	}

}
