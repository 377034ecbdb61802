/*
 * Backs a single-choice list: each put adds a label and id as one row, and the row at
 * mSelectedIndex shows a checked radio button. The default of -1 leaves every row unchecked.
 * setSelectedIndex refreshes the views, and callers read the chosen id through getItem(index).mId.
 */
package com.brarefen.im.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brarefen.im.R;

import java.util.ArrayList;
import java.util.List;

public class RadioAdapter extends BaseAdapter
{
    private Context mContext;
    private List<Item> mList = new ArrayList<Item>();
    private int mSelectedIndex = -1;

    public RadioAdapter(Context context)
    {
        mContext = context;
    }

    public void put(String label, long id)
    {
        mList.add(new Item(label, id));
    }

    public void setSelectedIndex(int index)
    {
        mSelectedIndex = index;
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
    public Item getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports 0; the stored id is reached through getItem instead.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // Reuses the recycled row view when the list passes one in; otherwise it inflates the row
        // layout.
        if (view == null)
            view = View.inflate(mContext, R.layout.ft_radio_text_item, null);

        TextView label = (TextView) view.findViewById(R.id.ft_label);
        RadioButton radio = (RadioButton) view.findViewById(R.id.ft_radio);

        // The radio cannot take clicks or focus, so touches reach the list row, and the selection
        // changes only through setSelectedIndex.
        radio.setClickable(false);
        radio.setFocusable(false);

        radio.setChecked(position == mSelectedIndex);
        label.setText(getItem(position).mLabel);

        return view;
    }

    public static class Item
    {
        private String mLabel;
        public final long mId;

        private Item(String label, long id)
        {
            mLabel = label;
            mId = id;
        }
    }
}
