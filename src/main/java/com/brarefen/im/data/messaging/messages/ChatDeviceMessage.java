/*
 * Builds a chat row showing which device a message was sent from, using a source TextMessage and a
 * split of device type, device ID and label. The constructor works out the author ID and turns
 * placeholder labels and known device types into a localized label and an icon. getView binds them
 * and, when a device ID is present, makes the label open a browser link for that device. The other
 * overrides mark the row as disabled, with no preview, and fillMessageContainer returns false.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.data.talkproto.JID;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;

public class ChatDeviceMessage extends Message {

	private String mLabel;
	public String mAuthorId;
	public int mDeviceHash;
	private int mIconRes;
	private String mDeviceId;

	/**
	 * split must hold at least three elements, or the indexing below throws.
	 */
	public ChatDeviceMessage(String partnerId, TextMessage device_message_source, String[] split) // split is [0] device type, [1] device ID, [2] label
	{
		super(partnerId, device_message_source.getUTCTimestamp());
		final String dms_partner_id = device_message_source.getPartnerId();
		// For a conference the partner ID is the conference itself, so the author ID is built from
		// mAuthor with a fixed domain suffix; otherwise the partner ID is the author.
		if (JID.itIsConference(dms_partner_id)) {
			mAuthorId = device_message_source.mAuthor + "@im-service.example"; 
		}
		else {
			mAuthorId = dms_partner_id;
		}
		mDeviceHash = device_message_source.getDeviceHash();
		mDeviceId = split[1];
		mLabel = split[2];
		// Placeholder labels are localized before the device type is checked, so a type's default
		// label applies only when the label is empty.
		if (mLabel.equals("[mobile]")) {
			mLabel = FastResources.getString(R.string.ft_chat_sent_from_mobile);
		}
		else if (mLabel.equals("[tablet]")) {
			mLabel = FastResources.getString(R.string.ft_chat_sent_from_tablet);
		}
		else if (mLabel.equals("[pc]")) {
			mLabel = FastResources.getString(R.string.ft_chat_sent_from_pc);
		}
		
		// A known type sets its icon and, if the label is empty, a default; e.g. ("[web]", id, "")
		// yields the browser icon and "Web".
		if (split[0].equals("[android]")) {
			mIconRes = R.drawable.ft_ic_device_android;
			if (StringUtils.isEmpty(mLabel)) mLabel = FastResources.getString(R.string.ft_chat_sent_from_mobile);
		}
		else if (split[0].equals("[apple]")) {
			mIconRes = R.drawable.ft_ic_device_apple;
			if (StringUtils.isEmpty(mLabel)) mLabel = "Apple";
		}
		else if (split[0].equals("[windows]")) {
			mIconRes = R.drawable.ft_ic_device_windows;
			if (StringUtils.isEmpty(mLabel)) mLabel = "Windows PC";
		}
		else if (split[0].equals("[web]")) {
			mIconRes = R.drawable.ft_ic_device_browser;
			if (StringUtils.isEmpty(mLabel)) mLabel = "Web";
		}
		else {
			mLabel = "";
		}
	}

	@Override
	public int getItemViewType()
	{
		return 36;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public View getView(Context context, int position, final View convertView, View parent, Object extra)
	{
		View convert = (convertView != null) ? convertView : View.inflate(context, R.layout.ft_chat_device_info, null);
		TextView label = (TextView)convert.findViewById(R.id.ft_label);
		if (mIconRes == 0) {
			label.setCompoundDrawables(null, null, null, null);
		}
		else {
			Drawable icon = FastResources.getDrawable(mIconRes);
			// setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic
			// size is applied first.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			// In right-to-left layouts the icon goes on the right so that it stays at the leading
			// edge.
			if (FastResources.itIsRTL()) label.setCompoundDrawables(null, null, icon, null);
			else label.setCompoundDrawables(icon, null, null, null);
		}
		label.setText(mLabel);
		// A recycled view may still carry the previous row's listener and selector, so the else
		// branch resets both.
		if (!StringUtils.isEmpty(mDeviceId)) {
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// The URL is built from the dev API host with the device ID appended as is,
					// then opened as a view intent flagged as a new task through safeLaunch.
					StringBuilder url = new StringBuilder("https://");
					url.append(Addresses.getApiDevHost());
                    url.append("/go_store.php?device_id=");
                    url.append(mDeviceId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TalkApplication.safeLaunch(intent, null);
				}
			});
			label.setBackgroundResource(R.drawable.abs__list_selector_holo_light);
		}
		else {
			label.setOnClickListener(null);
			label.setBackgroundResource(0);			
		}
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
