/*
 * A message that carries a shared contact as JSON inside an extra tag in its text. Each
 * constructor calls init, which parses the JSON between the end of the opening tag and the closing
 * tag into a TransferredContact, sets an avatar thumbnail when the contact has one, and prepares
 * the click action that opens the contact's details. getView binds the name and avatar. The static
 * detectContactMessage checks whether a text has this shape.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.activities.UserInfoActivity;
import com.brarefen.im.ui.controls.ImageViewExS;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.phonebook.TransferredContact;
import com.brarefen.im.utils.thumbnails.ThumbnailSource;

import org.json.JSONObject;

public class ContactMessage extends ContentMessage {

	public ContactMessage(String partnerId, String author, String text, int direction)
	{
		super(partnerId, author, text, direction);
		init();
	}
	
	public ContactMessage(MessageInfo message_info)
	{
		super(message_info);
		init();
	}

	public ContactMessage(String partner_id, String author, String text, long timestamp, int direction)
	{
		super(partner_id, author, text, timestamp, direction);
		init();
	}
	
	/**
	 * Stays null when parsing in init fails, and getContact then returns null.
	 */
	private TransferredContact mContact;
	private View.OnClickListener mContactDetailsListener;

	@Override
	public boolean needAliases()
	{
		return false;
	}

	@Override
	public boolean isNotTemp()
	{
		return true;
	}
	
	private void init()
	{
		// The topmost activity is looked up when the click happens, not when the listener is
		// created.
		mContactDetailsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				UserInfoActivity.launchFromTransferred(TalkActivity.getTopmostActivity(), mContact);			
			}
		};
		try {
			// Takes the text after the first ']' up to the closing tag; e.g. [extra
			// ...]{"firstName":"A"}[/extra] gives {"firstName":"A"}.
			String contact_json_source = mText.substring(mText.indexOf("]") + 1, mText.indexOf("[/extra]"));
			mContact = new TransferredContact(new JSONObject(contact_json_source));
			if (mContact.hasAvatar()) setThumbnailSource(new ThumbnailSource(mContact.mAvatarUrl, ThumbnailSource.TYPE_URL));
		}
		catch (Throwable e) {
			// Any parse failure is printed and swallowed, so construction still completes.
			e.printStackTrace();
		}
	}
	
	@Override
	public int getItemViewType()
	{
		// The view type is offset by direction, so incoming and outgoing rows recycle separate
		// layouts.
		return getDirection() + 30;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public View getView(Context context, int position, final View convertView, View parent, Object extra)
	{
		View convert = convertView;
		if (convert == null) {
			// Direction picks the layout only when a new view is inflated; a message that is
			// neither incoming nor outgoing throws.
			if (isIncoming()) {
				convert = View.inflate(context, R.layout.ft_incoming_contact_layout, null);
			}
			else if (isOutgoing()) {
				convert = View.inflate(context, R.layout.ft_outgoing_contact_layout, null);
			}
			else throw new RuntimeException("TextMessage can't have UNSPECIFIED direction (" + quote() +')');
		}
		TextView contact_name = (TextView)convert.findViewById(R.id.ft_contact_name);
		ImageViewExS avatar = (ImageViewExS)convert.findViewById(R.id.ft_contact_avatar);
		avatar.setThumbnailSource(getThumbnailSource(), DummyImagesCache.DUMMY_CONTACT);
		
		View details_button = convert.findViewById(R.id.ft_transfer_action_button);
		// The button takes neither taps nor focus itself; the details action is reached through
		// onMessageClicked.
		details_button.setClickable(false);
		details_button.setFocusable(false);
		contact_name.setText(mContact.getDisplayNameString());
		return (convert);
	}

	@Override
	public int getMessageType()
	{
		return 13;
	}
	
	public TransferredContact getContact()
	{
		return mContact;
	}
	
	public static boolean detectContactMessage(String text)
	{
		boolean itContactMessage;
		try {
			// A text counts only if it has the exact opening prefix and closing tag, its JSON
			// parses, and firstName is non-empty. Any exception, such as a null text, gives false.
			boolean extra = text.startsWith("[extra ver=\"1\" type=\"contact\" len=\"") && text.endsWith("[/extra]");
			if (!extra) throw new RuntimeException("Incorrect tag (" + text + ')');
			String contact_json_source = text.substring(text.indexOf("]") + 1, text.indexOf("[/extra]"));
			JSONObject contact_json = new JSONObject(contact_json_source);
			itContactMessage = !StringUtils.isEmpty(contact_json.getString("firstName"));
		}
		catch (Throwable e) {
			itContactMessage = false;
		}
		return itContactMessage;
	}

	@Override
	public void onMessageClicked()
	{
		// The view passed is null; the listener does not use its argument.
		mContactDetailsListener.onClick(null);
	}

	
}
