/*
 * Renders a fixed, non-clickable header row with uppercased text for list adapters, and reports
 * the separator view type.
 */
package com.brarefen.im.data;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.AdapterRenderable;

public class LabelSeparator implements AdapterRenderable {
    private String mLabel;
    private boolean mHoloStyle;

    public LabelSeparator(String label) {
        // The label must be non-null because it is uppercased here; firstCharOfName() also needs
        // at least one character.
        mLabel = label.toUpperCase();
    }

    public LabelSeparator(String label, boolean holo) {
        mLabel = label.toUpperCase();
        mHoloStyle = holo;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(Context context, int position, View cached_view, View parent,
            Object adapter) {
        // The layout is chosen only on inflation; a cached view is reused as it is, whatever style
        // it was inflated with.
        final View view = cached_view == null ? View.inflate(context,
        		mHoloStyle ? R.layout.ft_holo_labeled_list_separator : R.layout.ft_contacts_separator_layout , null) : cached_view;

        final TextView label = (TextView) view.findViewById(R.id.ft_name_label);

        label.setText(mLabel);

        return view;
    }

    @Override
    public int getItemViewType() {
        return Contactlist.VIEW_TYPE_LABEL_SEPARATOR;
    }

    @Override
    public char firstCharOfName() {
        return mLabel.charAt(0);
    }


}
