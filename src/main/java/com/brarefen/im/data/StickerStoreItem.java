/*
 * Renders a stickers store row: getView inflates ft_stickers_store_item only when no recycled view
 * is passed, binds no data to it, and otherwise returns the recycled view as it is. Rows report
 * themselves always enabled, with char 0 as name initial and VIEW_TYPE_STORE_ITEM as type.
 */
package com.brarefen.im.data;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.utils.DrawingCacheSwitcher;
import com.brarefen.im.utils.FastResources;

public class StickerStoreItem implements AdapterRenderable {

    @Override
    public char firstCharOfName() {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
        View v = cached_view;

        if (v == null) {
            v = View.inflate(context, R.layout.ft_stickers_store_item, null);

            // Applies only to a newly inflated view, when FastResources.MAX_AVAILABLE_MEMORY is 64
            // or less.
            if (FastResources.MAX_AVAILABLE_MEMORY <= 64L) {
                DrawingCacheSwitcher.disableDrawingCacheHierarchical(v);
            }
        }

        return v;
    }

    @Override
    public int getItemViewType() {
        return StickersList.VIEW_TYPE_STORE_ITEM;
    }
}
