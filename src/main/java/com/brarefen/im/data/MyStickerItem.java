/*
 * Renders one row of the sticker list in one of three layouts, picked from an edit-mode flag and
 * an active flag. The row reports the contact view type and is always enabled.
 */
package com.brarefen.im.data;

import android.content.Context;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.DrawingCacheSwitcher;
import com.brarefen.im.utils.FastResources;

public class MyStickerItem implements AdapterRenderable {
	
	private boolean mEditMode = false;

	private boolean mActive = false;
	
	public MyStickerItem(boolean editMode, boolean active) {
		mEditMode = editMode;
		mActive = active;
	}
	
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(Context context, int position, View cached_view, View parent,
            Object adapter) {            	
    	
    	// The layout is chosen only when a new view is inflated; a cached view is returned
    	// unchanged when it was inflated for the same edit mode and active flag.
    	View view = cached_view;	
    	// For example, edit mode on and inactive gives "true/false" and the hidden-edit layout; a
    	// cached view tagged with any other key is inflated again.
    	String layout_key = mEditMode + "/" + mActive;
    	
    	if (cached_view == null || !layout_key.equals(cached_view.getTag())) {
    		if (!mEditMode) {
    			view = View.inflate(TalkApplication.INSTANCE, R.layout.ft_mystickers_item, null);
    			
    		} else {
    			if (mActive) {
    				view = View.inflate(TalkApplication.INSTANCE, R.layout.ft_mystickers_edit_active_item, null);
    				
    			} else {
    				view = View.inflate(TalkApplication.INSTANCE, R.layout.ft_mystickers_edit_hidden_item, null);
    			}
    		}
		
    	  	// disable drawing cache on low-memory devices
        	if (FastResources.MAX_AVAILABLE_MEMORY <= 64) {    		    
        		DrawingCacheSwitcher.disableDrawingCacheHierarchical(view);
        	}
        	// The tag is set only on newly inflated views; a reused view already carries the
        	// matching key.
        	view.setTag(layout_key);
    	}
    	
        return view;
    }

	@Override
	public int getItemViewType() {
		// The row reports the same view type as contacts, so it can be recycled into a row from
		// any item of that type; the key check above handles that case.
		return Contactlist.VIEW_TYPE_CONTACT;
	}

	@Override
	public char firstCharOfName() {
		// Returns 0, which is not a letter, so Contactlist's indexing never makes a section header
		// for this item.
		return 0;
	}

}
