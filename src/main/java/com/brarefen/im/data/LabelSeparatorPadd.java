/*
 * Renders a padded list header row with an optional custom color and top padding. The first time a
 * row view is bound, its default text colors and divider background are stored as tags, so a
 * recycled row that had a custom color can be restored later.
 */
package com.brarefen.im.data;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.utils.FastResources;

public class LabelSeparatorPadd implements AdapterRenderable {
    private String mLabel;
    
    private int mCustomColor;
    private int mCustomPadding;
    /**
     * The default top padding, computed through FastResources.intByDensity from the value 7.
     */
    private int mNormalPadding = FastResources.intByDensity(7);

    /**
     * With no label, the text view is hidden and firstCharOfName() returns 0.
     */
    public LabelSeparatorPadd() {        
    }
    
    public LabelSeparatorPadd(String label) {
        mLabel = label.toUpperCase();
    }

    /**
     * A color of 0 is treated as "no custom color", so it falls back to the layout defaults.
     */
    public LabelSeparatorPadd(String label, int custom_color) {
        mLabel = label.toUpperCase();        
        mCustomColor = custom_color;
    }

    /**
     * A padding of 0 or less falls back to the default top padding.
     */
    public LabelSeparatorPadd(String label, int custom_padd_top, int custom_color) {
        mLabel = label.toUpperCase();
        mCustomPadding = custom_padd_top;
        mCustomColor = custom_color;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(Context context, int position, View cached_view, View parent,
            Object adapter) {

        View view = null;
        
        view = cached_view;
                
        if (cached_view == null) {
        		view = View.inflate(context, R.layout.ft_holo_labeled_list_separator_padd, null);
        }
            
        final TextView label = (TextView) view.findViewById(R.id.ft_name_label);
        View line = view.findViewById(R.id.ft_line);
        // Runs only on the first bind of a row view. It records the untouched text colors and line
        // background under the view ids used as tag keys, before any custom color overwrites them.
        if (label.getTag(R.id.ft_name_label) == null) {
            label.setTag(R.id.ft_name_label, label.getTextColors());
            Drawable lineBg = line.getBackground();
            label.setTag(R.id.ft_line, lineBg == null ? null : lineBg.getConstantState());
        }
        
        if (mCustomColor != 0) {
            label.setTextColor(mCustomColor);
            line.setBackgroundColor(mCustomColor);
        } else {
            // Restores the recorded defaults. A new Drawable is made from the stored ConstantState
            // each time, so rows do not share one drawable instance.
            label.setTextColor((ColorStateList) label.getTag(R.id.ft_name_label));
            Drawable.ConstantState lineBg = (Drawable.ConstantState) label.getTag(R.id.ft_line);
            line.setBackgroundDrawable(lineBg == null ? null : lineBg.newDrawable(context.getResources()));
        }
        
        label.setText(mLabel);
        // A null label hides the text view, so a row that had text before is not left showing it.
        label.setVisibility(mLabel == null ? View.GONE : View.VISIBLE);
        
        // The top padding is set on every bind, so a recycled row never keeps another separator's
        // custom padding.
        if (mCustomPadding <= 0) {
            view.setPadding(view.getPaddingLeft(), mNormalPadding, view.getPaddingRight(), view.getPaddingBottom());
        } else {
            view.setPadding(view.getPaddingLeft(), mCustomPadding, view.getPaddingRight(), view.getPaddingBottom());
        }
            
        
        return view;
    }

    @Override
    public int getItemViewType() {
        return Contactlist.VIEW_TYPE_LABEL_SEPARATOR;
    }

    @Override
    public char firstCharOfName() {
        // Returns 0 for an unlabeled separator. In Contactlist's indexing this is not a letter, so
        // it opens no section.
        return mLabel != null ? mLabel.charAt(0) : 0;
    }


}
