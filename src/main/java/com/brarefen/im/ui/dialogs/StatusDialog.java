/*
 * Lets the user pick a presence status from a fixed list and applies it at once through
 * StatusManager. The StatusList adapter holds four entries and shows in bold the one matching the
 * status read when the fragment was constructed. Clicking an entry saves that status, shows
 * StatusChangeHintDialog when the choice is occupied, and dismisses the dialog. The dialog uses a
 * frameless style, wraps its content and closes on a touch outside it.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.presence.Status;
import com.brarefen.im.data.presence.StatusManager;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;

import java.util.ArrayList;

public class StatusDialog extends DialogFragment {
	
	
	public interface OnStatusSelectedListener {
		void onStatusSelected(int status);
	}
	
	
	/**
	 * Read once, when the fragment object is constructed; it only decides which row is drawn in
	 * bold.
	 */
	private int mSelectedStatus = StatusManager.getUserStatus();
	private StatusList mStatusAdapter;
	
	
	public static StatusDialog getInstance() {			    
	    return new StatusDialog();
	}
	
	public static void show(TalkActivity parent) {
		getInstance().show(parent.getSupportFragmentManager(), null);		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// A touch outside the window closes the dialog without changing the status.
		getDialog().setCanceledOnTouchOutside(true);
		 
		Window window = getDialog().getWindow();
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		final Context ctx = getActivity();
		
		mStatusAdapter = new StatusList(ctx, mSelectedStatus);
		
		return DialogsHelper.createListDialogLayout(ctx, FastResources.getText(R.string.ft_status_fragment_change_status).toString(), 
				mStatusAdapter, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (!((TalkActivity) getActivity()).isSavingState()) {
							// The status comes from the ListItem at the clicked position rather
							// than from the long id.
							int selected_status = mStatusAdapter.getItem(position).mStatus;
							
							StatusManager.setUserStatus(selected_status);
							// Only the occupied status brings up the hint dialog, and it is shown
							// before this dialog dismisses.
							if (selected_status == TalkStatus.SRV_STATUS_OCCUPIED)
								StatusChangeHintDialog.show((TalkActivity) getActivity());
							
							dismiss();
						}
					}
					
		});		
	}
	
	
	/**
	 * Adapter over a fixed list of status rows; getItemId returns the status value itself, so the
	 * row for TalkStatus.SRV_STATUS_AWAY has that constant as its id.
	 */
	private static class StatusList extends BaseAdapter {
		
		private Context mContext;
		private int mSelectedStatus;

		private ArrayList<ListItem> mList = new ArrayList<ListItem>();
		
		
		private StatusList(Context context, int selected_status) {
			mContext = context;
			mSelectedStatus = selected_status;
			
			// fill list with available statuses...
            int status;
            // The order here is the on-screen order: visible, away, occupied, invisible; the icon
            // and label for each value come from Status.
            status = TalkStatus.SRV_STATUS_VISIBLE;
            mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));
            status = TalkStatus.SRV_STATUS_AWAY;
        	mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));
            status = TalkStatus.SRV_STATUS_OCCUPIED;
            mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));
            status = TalkStatus.SRV_STATUS_INVISIBLE;
        	mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));  
			
		}
		
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public ListItem getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).mStatus;
		}	
		
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The check mark and edit area are hidden only when a row is first inflated; recycled
			// rows keep them hidden, while the icon, text and bold state are set on every call.
			if (view == null) {
				view = View.inflate(mContext, R.layout.ft_status_item_layout, null);
				view.findViewById(R.id.ft_check).setVisibility(View.GONE);
				view.findViewById(R.id.ft_status_item_edit_layout).setVisibility(View.GONE);
			}			
			
			final ImageView icon = (ImageView) view.findViewById(R.id.ft_status_icon);
			final TextView name = (TextView) view.findViewById(R.id.ft_name_label);
			
			final StatusList.ListItem item = getItem(position);
			
			// Compares with the status captured at construction, so only the row with that value
			// is bold, and none is bold if the value is not one of the four.
			name.setTypeface(item.mStatus == mSelectedStatus ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			
			icon.setImageDrawable(item.mIcon);
			name.setText(item.mText);
			
			return view;
		}
		
		
		private static class ListItem {
			
			private Drawable mIcon;
			private String mText;
			private int mStatus;
			
			private ListItem(Drawable icon, String text, int status) {
				mIcon = icon;
				mText = text;
				mStatus = status;
			}
		}

	}
	
}
