/*
 * Binds a list of font-size choices to rows with a radio button and a label. Labels are added in
 * order with put, and the row at the selected index shows its radio checked. The first three rows
 * draw their own label at a growing text size as a preview.
 */
package com.brarefen.im.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brarefen.im.R;

import java.util.ArrayList;
import java.util.List;

public class FontSizeAdapter extends BaseAdapter {

	public static class Item {

		public String mLabel;
		public final long mId;

		private Item(String label, long id) {
			mLabel = label;
			mId = id;
		}
	}

	private List<Item> mList = new ArrayList<Item>();

	/**
	 * -1 means no row is selected, so no radio button is checked.
	 */
	private int mSelectedIndex = -1;

	private Context mContext;

	public FontSizeAdapter(Context context) {
		mContext = context;
	}

	public void put(String label, long id) {
		mList.add(new Item(label, id));
	}

	/**
	 * Calls notifyDataSetChanged so every visible row is rebound and the checked radio moves to
	 * the new index.
	 */
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		notifyDataSetChanged();
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Item getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.ft_radio_text_item,
					null);
		}

		TextView label = (TextView) convertView.findViewById(R.id.ft_label);
		RadioButton rb = (RadioButton) convertView.findViewById(R.id.ft_radio);
		// The radio is display-only, so taps and focus reach the list row rather than the button.
		rb.setClickable(false);
		rb.setFocusable(false);
		rb.setChecked(position == mSelectedIndex);

		// Set font size for each item
		if (position == 0)
			label.setTextSize(16);
		else if (position == 1)
			label.setTextSize(16 * 1.14f);
		else if (position == 2)
			label.setTextSize(16 * 1.28f);
		label.setText(getItem(position).mLabel);

		return convertView;
	}
}
