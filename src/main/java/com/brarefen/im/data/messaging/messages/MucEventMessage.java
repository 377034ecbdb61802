/*
 * Chat row for a group event such as a theme change, member added or member kicked. The event
 * code, initiator id and argument are fixed at construction. getText turns them into a localized
 * sentence, and getView puts getAvailableText into a single label.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager;
import com.brarefen.im.utils.FastResources;

public class MucEventMessage extends Message {

	/**
	 * Event codes interpreted by getText. Any other value produces a fixed error sentence.
	 */
	public static final int EVENT_TYPE_THEME_CHANGED = 1;
	public static final int EVENT_TYPE_USER_ADDED = 2;
	public static final int EVENT_TYPE_USER_KICKED = 3;
	
	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private int mType;
	private String mInitiatorId;
	private String mArgument;

	public MucEventMessage(String partner_id, int event_type, String initiator_id, String argument) {
		super(partner_id);
		mType = event_type;
		mInitiatorId = initiator_id;
		mArgument = argument;
	}

	@Override
	public boolean hasPreview() {
		return false;
	}

	@Override
	public String getPreview() {
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public char firstCharOfName() {
		return 0;
	}
	
	@Override
	public int getItemViewType() {
		return TYPE_MUC_EVENT;
	}

	@Override
	public boolean itHasText() {
		return true;
	}

	@Override
	public boolean allowFilters() {
		return true;
	}

	@Override
	public boolean needSmileys() {
		return true;
	}
	
	@Override
	public String getText() {
		String text;
		
		// The format arguments change order between cases. A theme change passes the initiator
		// first, while added and kicked pass the affected user first and the initiator second.
		switch(mType) {
		case EVENT_TYPE_THEME_CHANGED:
			text = FastResources.getString(R.string.ft_muc_event_3, mInitiatorId, mArgument);
			break;
		case EVENT_TYPE_USER_ADDED:
			text = FastResources.getString(R.string.ft_muc_event_1, mArgument, mInitiatorId);
			break;
		case EVENT_TYPE_USER_KICKED:
			text = FastResources.getString(R.string.ft_muc_event_2, mArgument, mInitiatorId);
			break;
		default:
			text = "Invalid event type specified";
			break;
		}
		
		return text;
	}

	@Override
	public View getView(Context context, int position, View convertView, View root, Object holder) {
		View view;
		// Reuses the recycled row when the list supplies one, and inflates the event layout only
		// otherwise.
		if(convertView == null) {
			view = View.inflate(context, R.layout.ft_muc_event_message, null);
		} else {
			view = convertView;
		}
		TextView label = (TextView) view.findViewById(R.id.ft_label);
		// Shows getAvailableText, which reads the stored fields rather than the sentence built by
		// getText.
		label.setText(getAvailableText());
		return view;
	}

	@Override
	public int getMessageType() {
		// Returns 15, while getItemViewType reports TYPE_MUC_EVENT.
		return 15;
	}

	@Override
	public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer container) {
		return false;
	}

	@Override
	public int getBubbleColor() {
		return -2431758;
	}
}
