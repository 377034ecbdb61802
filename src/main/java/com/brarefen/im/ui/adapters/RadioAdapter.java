/*
 * Backs a single-choice list: labelled items are appended with put, and each row shows its label
 * beside a radio button that is checked only when the row's position equals the stored selected
 * index. The adapter holds the selection, so callers move the check mark with setSelectedIndex,
 * which redraws every row.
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

public class RadioAdapter extends BaseAdapter {

	private List<Item> mList = new ArrayList<Item>();
	/**
	 * -1 matches no position, so no row is checked until setSelectedIndex is called.
	 */
	private int mSelectedIndex = -1;
	
	private Context mContext;
	public static class Item
	{
		private String mLabel;
		public final long mId;
		private Item(String a_label, long a_id)
		{
			mLabel = a_label;
			mId = a_id;
		}
	}
	
	public RadioAdapter(Context a_context)
	{
		mContext = a_context;
	}
		
	
	/**
	 * Does not call notifyDataSetChanged, so items added while the list is showing appear only on
	 * the next refresh.
	 */
	public void put(String a_label, long a_id) 
	{
		mList.add(new Item(a_label, a_id));
	}
	
	public void setSelectedIndex(int a_position)
	{
		mSelectedIndex = a_position;
		notifyDataSetChanged();
	}

	public int getSelectedIndex()
	{
		return mSelectedIndex;
	}
	
	@Override
	public int getCount() 
	{
		return mList.size();
	}

	@Override
	public Item getItem(int a_position) 
	{
		return mList.get(a_position);
	}

	@Override
	public long getItemId(int a_position) 
	{
		// Every row reports id 0; callers read Item.mId through getItem instead.
		return 0;
	}

	@Override
	public View getView(int a_position, View a_convert_view, ViewGroup a_parent) 
	{
		View v = a_convert_view;	    	
    	if (v == null)
    		v = View.inflate(mContext, R.layout.ft_radio_text_item, null);
		final TextView name_label = (TextView) v.findViewById(R.id.ft_label);
		final RadioButton radio = (RadioButton) v.findViewById(R.id.ft_radio);
		// The button takes neither clicks nor focus, so taps go to the list row.
		radio.setClickable(false);
    	radio.setFocusable(false);
    	radio.setChecked(a_position == mSelectedIndex);
    	name_label.setText(getItem(a_position).mLabel);
    	return v;
	}
}
