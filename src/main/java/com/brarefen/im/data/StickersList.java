package com.brarefen.im.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.activities.StickersManagerActivity;
import com.brarefen.im.ui.controls.SectionListView;

import java.util.ArrayList;

/*
 * Adapters for the stickers store and the user's own stickers list
 */
public class StickersList {

    public static final int VIEW_TYPE_LABEL_SEPARATOR = 0;
    public static final int VIEW_TYPE_STORE_ITEM = 1;
    public static final int VIEW_TYPE_STICKER_ITEM = 2;
    /**
     * Highest type plus one, so 3. Android expects every item view type to lie in 0 to count - 1.
     */
    public static final int VIEW_TYPES_COUNT = VIEW_TYPE_STICKER_ITEM + 1;

    /**
     * One static instance each, so the activity argument is ignored and every caller shares the
     * same rows and edit mode.
     */
    private static final StickersStoreAdapter mStoreAdapter = new StickersStoreAdapter();
    private static final MyStickersAdapter mMyStickersAdapter = new MyStickersAdapter();

    public static final StickersStoreAdapter getStoreAdapter(StickersManagerActivity activityContext) {
        return mStoreAdapter;
    }

    public static final MyStickersAdapter getMyStickersAdapter(StickersManagerActivity activityContext) {
        return mMyStickersAdapter;
    }

    /**
     * Store list of 27 StickerStoreItem rows with no sections. It keeps the BaseAdapter default of
     * a single view type, so all rows share one recycle pool.
     */
    public static class StickersStoreAdapter extends BaseAdapter implements SectionListView.SectionProvider {

        private final ArrayList<AdapterRenderable> mBuffer = new ArrayList<AdapterRenderable>();

	    /**
	     * This notifyDataSetChanged reaches no observer, since none can register before
	     * construction ends.
	     */
	    public StickersStoreAdapter() {
            mBuffer.clear();
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());
            mBuffer.add(new StickerStoreItem());

            notifyDataSetChanged();
        }

	    @Override
	    public int getCount() {
		return mBuffer.size();
	    }

	    @Override
	    public AdapterRenderable getItem(int index) {
		AdapterRenderable object = mBuffer.get(index);

		return object;
	    }

	    @Override
	    public long getItemId(int index) {
		// Ids are positions, so they are not stable when the buffer is rebuilt.
		return index;
	    }

	    @Override
	    public View getView(int position, View cached_view, ViewGroup parent) {
		AdapterRenderable storeitem = getItem(position);

		// Rows inflate with TalkApplication.INSTANCE, not the activity passed to getStoreAdapter.
		View storeitem_renderer = storeitem.getView(TalkApplication.INSTANCE, position, cached_view, parent, this);

		return storeitem_renderer;
	    }

	    @Override
	    public boolean hasSections() {
		return false;
	    }

	    @Override
	    public String getSectionLabel(int index) {
		return null;
	    }

	    @Override
	    public boolean itIsSection(int index) {
		// The buffer holds only StickerStoreItem rows, which report VIEW_TYPE_STORE_ITEM, so this
		// is always false here.
		return getItem(index).getItemViewType() == VIEW_TYPE_LABEL_SEPARATOR;
	    }

	    @Override
	    public int useCategoriesFromAdapter() {
		return 0;
	    }

	    @Override
	    public int getCategoryTopOffset() {
		return 0;
	    }

	    @Override
	    public View getSectionView(int position, View cached_view, ViewGroup parent) {
		return null;
	    }

	}

    /**
     * The user's sticker list, split into ACTIVE and HIDDEN parts, each headed by a separator row.
     */
    public static class MyStickersAdapter extends BaseAdapter implements SectionListView.SectionProvider {

        private final ArrayList<AdapterRenderable> mBuffer = new ArrayList<AdapterRenderable>();

        private boolean mEditMode = false;

        public MyStickersAdapter() {
            fill();
        }

        /**
         * Edit mode only ever turns on. The rows are rebuilt because MyStickerItem takes the mode
         * when it is constructed.
         */
        public void setEditMode() {
            mEditMode = true;
            fill();
        }

        /**
         * Rebuilds nine rows: separator at 0, active items at 1-2, separator at 3 and hidden items
         * at 4-8. It ends with notifyDataSetChanged so attached lists redraw.
         */
        private void fill() {
            mBuffer.clear();

            mBuffer.add(new LabelSeparatorPadd("ACTIVE"));

            mBuffer.add(new MyStickerItem(mEditMode, true));
            mBuffer.add(new MyStickerItem(mEditMode, true));

            mBuffer.add(new LabelSeparatorPadd("HIDDEN"));

            mBuffer.add(new MyStickerItem(mEditMode, false));
            mBuffer.add(new MyStickerItem(mEditMode, false));
            mBuffer.add(new MyStickerItem(mEditMode, false));
            mBuffer.add(new MyStickerItem(mEditMode, false));
            mBuffer.add(new MyStickerItem(mEditMode, false));

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mBuffer.size();
        }

        @Override
        public AdapterRenderable getItem(int index) {
            AdapterRenderable object = mBuffer.get(index);

            return object;
        }

        @Override
        public long getItemId(int index) {
            // Ids are positions, so they change whenever fill rebuilds the buffer.
            return index;
        }

        @Override
        public View getView(int position, View cached_view, ViewGroup parent) {
            AdapterRenderable contact = getItem(position);

            View contact_renderer = contact.getView(TalkApplication.INSTANCE, position, cached_view, parent, this);

            return contact_renderer;
        }

        @Override
        public boolean hasSections() {
            return true;
        }

        @Override
        public String getSectionLabel(int index) {
            return null;
        }


        @Override
        public View getSectionView(int position, View cached_view, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean itIsSection(int index) {
            return getItem(index).getItemViewType() == VIEW_TYPE_LABEL_SEPARATOR;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must be false for ListView to ask isEnabled per row, letting separators differ from
            // sticker rows.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Each row decides for itself.
            return getItem(position).isEnabled(position);
        }

        /**
         * Return the number of types of Views that will be created by {@link #getView}.
         * Each type represents a set of views that can be converted in {@link #getView}.
         * If the adapter always returns the same type of View for all items, this method
         * should return 1.
         * <p/>
         * This method will only be called when the adapter is set on the
         * {@link android.widget.AdapterView}.
         */
        @Override
        public int getViewTypeCount() {
            // Counts all three types, so whatever type a row reports stays below the count.
            return VIEW_TYPES_COUNT;
        }

        /**
         * Get the type of View that will be created by {@link #getView} for the specified item.
         *
         * @param position The position of the item within the adapter's data set whose view type
         *                 we want.
         * @return An integer representing the type of View. Two views should share the same type if one
         * can be converted to the other in {@link #getView}. Note: Integers must be in the
         * range 0 to {@link #getViewTypeCount} - 1. {@link android.widget.Adapter#IGNORE_ITEM_VIEW_TYPE} can
         * also be returned.
         * @see #IGNORE_ITEM_VIEW_TYPE
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemViewType();
        }

        @Override
        public int useCategoriesFromAdapter() {
            return 0;
        }

        @Override
        public int getCategoryTopOffset() {
            return 0;
        }
    }
}
