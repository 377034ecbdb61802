/*
 * List row that sits at the edge of the chat history and toggles between a loading indicator and a
 * button. Two public flags drive it. While mEnabled is true the progress bar shows and the button
 * hides. Otherwise the button shows only when mMessagesPresent is true.
 */
package com.brarefen.im.data.messaging.messages;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.history.HistoryManager;

public class MoreHistoryButton extends Message {

	public MoreHistoryButton() {
		// Has no partner. The base constructor still stamps the current time and a UUID.
		super(null);
	}

	public boolean mEnabled;
	public boolean mMessagesPresent;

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
		return getMessageType();
	}

	@Override
	public View getView(Context context, int position, View convertView, View root, Object holder) {
		View view;
		// Reuses the recycled row when the list supplies one, and inflates the layout only when
		// there is none.
		if(convertView == null) {
			view = View.inflate(context, R.layout.ft_chat_more_messages_button, null);
		} else {
			view = convertView;
		}
		
		View button = view.findViewById(R.id.ft_msg_bubble);
		View progress_bar = view.findViewById(R.id.ft_chat_more_messages_progress_bar);
		
		// If either view is missing from the layout, the visibility is left untouched.
		if(button != null && progress_bar != null) {
			if(mEnabled) {
				progress_bar.setVisibility(View.VISIBLE);
				button.setVisibility(View.GONE);
			} else {
				progress_bar.setVisibility(View.GONE);
				if(mMessagesPresent) {
					button.setVisibility(View.VISIBLE);
				} else {
					button.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	@Override
	public int getMessageType() {
		return TYPE_MORE_HISTORY;
	}

	@Override
	public boolean fillMessageContainer(HistoryManager.HistoryProvider.MessageContainer container) {
		// Returns false without writing anything into the container.
		return false;
	}

	@Override
	public int getBubbleColor() {
		return -2431758;
	}
}
