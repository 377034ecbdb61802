/*
 * Builds a menu-style list from rows that carry an optional icon and a label, with dividers mixed
 * in. Resource-id overloads of put resolve the drawable and text through FastResources when they
 * are added. Divider rows are disabled, and getItemId returns the caller's id, so click handlers
 * receive that id rather than the position.
 */
package com.brarefen.im.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;

import java.util.ArrayList;

public class SimpleIconTextAdapter extends BaseAdapter
{
    private final ArrayList<Item> mItems = new ArrayList<Item>();

    public void put(Drawable icon, String label, long id)
    {
        mItems.add(new Item(icon, label, id));
    }

    public void put(int icon_res_id, int label_res_id, long id)
    {
        // Resolves the text at insertion time, so later resource changes do not alter rows that
        // were already added.
        mItems.add(new Item(FastResources.getDrawable(icon_res_id), FastResources.getText(label_res_id).toString(), id));
    }

    public void put(int label_res_id, long id)
    {
        mItems.add(new Item(null, FastResources.getText(label_res_id).toString(), id));
    }

    public void put(String label, long id)
    {
        mItems.add(new Item(null, label, id));
    }

    public void putDivider()
    {
        mItems.add(new Item());
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled for each position, which is how dividers
        // become unselectable.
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
    public Item getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Divider rows report 0 because their constructor sets no id.
        return getItem(position).mId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
            view = View.inflate(TalkApplication.INSTANCE, R.layout.ft_icon_text_item, null);

        Item item = getItem(position);

        View icon_name_layer = view.findViewById(R.id.ft_icon_name_layer);
        View divider = view.findViewById(R.id.ft_divider);

        ImageView icon = (ImageView) view.findViewById(R.id.ft_icon);
        TextView label = (TextView) view.findViewById(R.id.ft_name_label);

        // Both visibility states are set on every call because recycled views may come from the
        // other kind of row.
        icon_name_layer.setVisibility(item.mDivider ? View.GONE : View.VISIBLE);
        divider.setVisibility(item.mDivider ? View.VISIBLE : View.GONE);

        icon.setImageDrawable(item.mIcon);
        label.setText(item.mLabel);
        // A row added without an icon, such as put(label, id), collapses the icon view.
        icon.setVisibility(item.mIcon != null ? View.VISIBLE : View.GONE);

        return view;
    }

    private static class Item
    {
        private Drawable mIcon;
        private String mLabel;
        private long mId;
        private boolean mDivider;

        private Item(Drawable icon, String label, long id)
        {
            mIcon = icon;
            mLabel = label;
            mId = id;
        }

        /**
         * A divider has a null icon and label and an id of 0, and only its mDivider flag matters.
         */
        private Item()
        {
            mDivider = true;
        }
    }
}
