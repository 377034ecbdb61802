/*
 * Lets the user pick one of four presence states from a list dialog and applies the choice at
 * once. The adapter builds a fixed list in the order visible, away, occupied, invisible, taking
 * each icon and localized name from Status. It bolds the entry that matches the status read when
 * the fragment was constructed. A row click sets the user status through StatusManager, opens a
 * hint dialog when the choice is occupied, and then closes this dialog.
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
import android.view.WindowManager;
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

public class StatusDialogFragment extends DialogFragment
{
	/**
	 * Read when the instance is constructed, so the bold row shows that value and not a status
	 * changed while the dialog is open.
	 */
	private int mSelectedStatus = StatusManager.getUserStatus();
	private StatusList mStatusAdapter;

	public static StatusDialogFragment getInstance()
	{
		return new StatusDialogFragment();
	}

	public static void show(TalkActivity parent)
	{
		// No destroyed-activity check is made before showing.
		getInstance().show(parent.getSupportFragmentManager(), null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		getDialog().setCanceledOnTouchOutside(true);
		Window window = getDialog().getWindow();
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context context = getActivity();

		// A fresh adapter is built with each view; the click handler reads rows from this field.
		mStatusAdapter = new StatusList(context, mSelectedStatus);

		return DialogsHelper.createListDialogLayout(context, FastResources.getText(R.string.ft_status_fragment_change_status).toString(), mStatusAdapter, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes straight into the adapter's list, so the list order decides
				// which status each row sets; for example, position 2 sets the occupied status.
				int selected_status = mStatusAdapter.getItem(position).mStatus;
				StatusManager.setUserStatus(selected_status);

				// The cast assumes the host is a TalkActivity, which show requires. The hint is
				// shown before this dialog is dismissed.
				if (selected_status == TalkStatus.SRV_STATUS_OCCUPIED)
					StatusChangeHintDialog.show((TalkActivity)getActivity());

				dismiss();
			}
		});
	}

	public interface OnStatusSelectedListener
	{
		public void onStatusSelected(int status);
	}

	private static class StatusList extends BaseAdapter
	{
		private static class ListItem
		{
			private Drawable mIcon;
			private String mText;
			private int mStatus;

			private ListItem(Drawable icon, String name, int status)
			{
				mIcon = icon;
				mText = name;
				mStatus = status;
			}
		}

		private Context mContext;
		private ArrayList<ListItem> mList = new ArrayList<StatusList.ListItem>();
		private int mSelectedStatus;

		private StatusList(Context context, int selected_status)
		{
			mContext = context;
			mSelectedStatus = selected_status;

			// The order of these additions is the display order. Adding one more pair here adds a
			// row that becomes selectable with no other change.
			int status = TalkStatus.SRV_STATUS_VISIBLE;
			mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));
			status = TalkStatus.SRV_STATUS_AWAY;
			mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));
			status = TalkStatus.SRV_STATUS_OCCUPIED;
			mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));
			status = TalkStatus.SRV_STATUS_INVISIBLE;
			mList.add(new ListItem(Status.getStatusIcon(status), Status.toLocalizedString(status), status));
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public ListItem getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the status code, not the position.
			return getItem(position).mStatus;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Check and edit areas are hidden only on freshly inflated views; a recycled view from
			// this adapter already has them hidden.
			if (view == null)
			{
				view = View.inflate(mContext, R.layout.ft_status_item_layout, null);
				view.findViewById(R.id.ft_check).setVisibility(View.GONE);
				view.findViewById(R.id.ft_status_item_edit_layout).setVisibility(View.GONE);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.ft_status_icon);
			TextView name = (TextView) view.findViewById(R.id.ft_name_label);

			ListItem item = getItem(position);
			// The typeface is set on every bind because a recycled view may still be bold from
			// another row.
			name.setTypeface(item.mStatus == mSelectedStatus ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			icon.setImageDrawable(item.mIcon);
			name.setText(item.mText);

			return view;
		}
	}
}
