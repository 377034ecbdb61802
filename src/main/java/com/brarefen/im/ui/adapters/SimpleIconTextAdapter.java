/*
 * Supplies rows for a list of icon-and-label entries mixed with divider rows. Entries come from
 * drawables and strings or from resource ids resolved through FastResources, and each put or
 * putDivider appends to the end without refreshing the list. Divider rows are disabled through
 * isEnabled. getView fills one layout for both kinds, showing either the icon-and-label layer or
 * the divider view. The ids given to put come back from getItemId.
 */
package com.brarefen.im.ui.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;

import java.util.ArrayList;

public class SimpleIconTextAdapter extends BaseAdapter {

	private final ArrayList<Item> mItems = new ArrayList<Item>();
	
	private static class Item
	{
		private Drawable mIcon;
		private String mLabel;
		private long mId;
		private boolean mDivider;
		private Item(Drawable a_icon, String a_label, long a_id)
		{
			mIcon = a_icon;
			mLabel = a_label;
			mId = a_id;
		}
		/**
		 * A divider has no icon, label or id, so getItemId returns 0 for it.
		 */
		private Item()
		{
			mDivider = true;
		}
	}
	
	public void put(Drawable a_icon, String a_label, long a_id) 
	{
		mItems.add(new Item(a_icon, a_label, a_id));
	}
	
	public void put(int a_icon_res_id, int a_string_res_id, long a_id)
	{
		mItems.add(new Item(FastResources.getDrawable(a_icon_res_id), FastResources.getText(a_string_res_id).toString(), a_id));
	}
	
	public void put(int a_string_res_id, long a_id)
	{
		// Overloads without an icon store null, which getView turns into a hidden image view.
		mItems.add(new Item(null, FastResources.getText(a_string_res_id).toString(), a_id));
	}
	
	public void put(String a_string, long a_id)
	{
		mItems.add(new Item(null, a_string, a_id));
	}
	
	public void putDivider()
	{
		mItems.add(new Item());
	}
	
	/**
	 * Returning false makes the list check isEnabled for each position, so divider rows cannot be
	 * selected or clicked.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return !getItem(position).mDivider;
	}
	
	@Override
	public int getCount() 
	{
		return mItems.size();
	}

	@Override
	public Item getItem(int a_position) 
	{
		return mItems.get(a_position);
	}

	@Override
	public long getItemId(int a_position) 
	{
		return getItem(a_position).mId;
	}

	@Override
	public View getView(int a_position, View a_convert_view, ViewGroup a_parent) 
	{
		View v = a_convert_view;	    	
    	if (v == null)
    		v = View.inflate(TalkApplication.INSTANCE, R.layout.ft_icon_text_item, null);

    	final Item item = getItem(a_position);
		
		final View icon_name_layer = v.findViewById(R.id.ft_icon_name_layer);
    	final View divider = v.findViewById(R.id.ft_divider);
    	final ImageView features_icon = (ImageView) v.findViewById(R.id.ft_icon);
    	final TextView features_name_label = (TextView) v.findViewById(R.id.ft_name_label);
    	
    	icon_name_layer.setVisibility(item.mDivider ? View.GONE : View.VISIBLE);
    	divider.setVisibility(item.mDivider ? View.VISIBLE : View.GONE);
    	// Icon and label are set on every pass, dividers included, so a recycled view never keeps
    	// the previous row's content.
    	features_icon.setImageDrawable(item.mIcon);
    	features_name_label.setText(item.mLabel);
    	features_icon.setVisibility(item.mIcon != null ? View.VISIBLE : View.GONE);
    	
    	return v;
	}
}
