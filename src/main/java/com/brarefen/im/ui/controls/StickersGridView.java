/*
 * A GridView of StickerView cells for one sticker gallery; outside preview mode, tapping a cell
 * sends that sticker to the partner id. onMeasure fits as many fixed-size slots as the width
 * allows. The inner Adapter creates or reuses cells, loads bitmaps at once only while active, and
 * pads the first and last rows. The reload and drop methods walk only the children currently
 * attached, which are the cells on screen.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.stickers.GalleryInfo;
import com.brarefen.im.data.stickers.GalleryInfo.StickerInfo;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.smileys.RecentContent;

import java.util.List;

public class StickersGridView extends GridView {

	private static final String TAG = "StickersGridView";
	
	/**
	 * The partner stickers are sent to; the attribute-set constructor leaves it null.
	 */
	private String mPartnerId;
	
	protected int mStickerSlotSize;
	protected int mVPadd;
	protected int mHPadd;
	
	protected int mItemsCount = 0;
	protected int mNumColumns;
	
	private int mGalleryId;
	
	private boolean mDemoMode;
	
	private Adapter mAdapter;
	
	private boolean mPreviewMode;
	
	private boolean mActive;
	
	public StickersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColumnWidth(mStickerSlotSize);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mVPadd = FastResources.intByDensity(14);
		mStickerSlotSize = FastResources.intByDensity(90);
		setSelector(new ColorDrawable(0));
		
		// A grid inflated from a layout shows demo stickers and loads bitmaps at once.
		mDemoMode = true;
		mActive = true;
	}

	/**
	 * A grid built in code has 105dp slots and stays inactive and non-demo until the setters are
	 * called, so its cells at first only record ids.
	 */
	public StickersGridView(Context context, String partner_id) {
		super(context);
		
		mPartnerId = partner_id;
		
		mStickerSlotSize = FastResources.intByDensity(105);
		setColumnWidth(mStickerSlotSize);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mVPadd = FastResources.intByDensity(14);
		mHPadd = FastResources.intByDensity(4);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Columns = usable width / slot size, by integer division. Example: 1080 px with no
		// padding and 315 px slots gives 3 columns, and STRETCH_COLUMN_WIDTH spreads the rest. A
		// width below one slot gives 0, and the adapter then skips row padding.
		int width = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
		int cols = width / mStickerSlotSize;
		
		mNumColumns = cols;
    	setNumColumns(mNumColumns);
    	
    	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setGallery(GalleryInfo info) {
		// Demo and preview flags are read only when the adapter creates a cell, so cells that are
		// reused keep their old modes.
		mGalleryId = info.mId;
		mAdapter = new Adapter(info.mStickers);
		setAdapter(mAdapter);
	}
	
	public int getGalleryId() {
		return mGalleryId;
	}
	
	public void reloadSticker(int gallery_id, int sticker_id, Bitmap opt_sticker) {
		for (int i = 0; i < getChildCount(); ++i) {
			StickerView v = (StickerView) getChildAt(i);
			// Stops at the first cell that matches, so only one cell with those ids is updated.
			if (v.reloadStickerIfMatched(gallery_id, sticker_id, opt_sticker)) break;
		}
	}
	
	public void reloadAllStickers() {
		for (int i = 0; i < getChildCount(); ++i) {
			StickerView v = (StickerView) getChildAt(i);
			v.reloadSticker();
		}
	}
	
	public void dropAllStickers() {
		for (int i = 0; i < getChildCount(); ++i) {
			StickerView v = (StickerView) getChildAt(i);
			v.dropSticker();
		}
	}
	
	
	public void setDemoMode(boolean demo_mode) {
		mDemoMode = demo_mode;
	}
	
	public void setPreviewMode(boolean preview_mode) {
		mPreviewMode = preview_mode;
	}
	
	public void setActive(boolean active) {
		mActive = active;
	}
	
	private class Adapter extends BaseAdapter {

		private List<StickerInfo> mList;
		
		private Adapter(List<StickerInfo> infos) {
			mList = infos;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public StickerInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StickerView v = (StickerView) convertView;
			final StickerInfo info = getItem(position);
			if (v == null) {
				v = new StickerView(parent.getContext(), mDemoMode, mPreviewMode);
				v.setBackgroundResource(R.drawable.abs__list_selector_holo_light);
				// Disabling the background removes the spinner, so a cell waiting for a bitmap
				// shows nothing.
				v.setBackgroundEnabled(false, 0);
			}
			
			// While inactive, cells only record their ids; reloadAllStickers can load them later.
			if (mActive) {
				v.setSticker(info.mGalleryId, info.mId);
			} else {
				v.setStickerParams(info.mGalleryId, info.mId);
			}
			
			// Padding and height are reset first, because a reused cell may carry padding from the
			// first or last row.
			setLayoutParams(v, LayoutParams.MATCH_PARENT, mStickerSlotSize);
			
			v.setPadding(0, 0, 0, 0);
			
			if (mNumColumns != 0) {
				int last_idx = getCount() - 1;
				
				int vertical_additions = 0;
				
				// The first mNumColumns positions get top padding and the positions in the last row
				// get bottom padding. For example, 8 items in 4 columns pad 0 to 3 on top and 4 to 7
				// below. Height grows by the same amount, so the sticker area stays
				// mStickerSlotSize.
				if (position < mNumColumns) {
					v.setPadding(0, mVPadd, 0, 0);
					vertical_additions += mVPadd;
				}
				
				// Row = position / mNumColumns; with 10 items in 4 columns, the last row is row 2,
				// which holds positions 8 and 9. A grid of one row gets both paddings.
				if (position / mNumColumns == last_idx / mNumColumns) {
					v.setPadding(0, v.getPaddingTop(), 0, mVPadd);
					vertical_additions += mVPadd;
				}
				
				setLayoutParams(v, LayoutParams.MATCH_PARENT, mStickerSlotSize + vertical_additions);
			}
			
			// Each bind attaches a new listener that captures this position's info. The recent
			// grid does not add its own picks back to the recent list.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!mPreviewMode) {
						if (!(StickersGridView.this instanceof RecentStickersGridView)) RecentContent.updateSticker(info.mGalleryId, info.mId);
						MessagesProcessor.sendStickerMessage(mPartnerId, info.mGalleryId, info.mId, null);
					}
				}
			});
			
			return v;
		}

		/**
		 * Existing params are reused; otherwise AbsListView.LayoutParams is created, the type
		 * GridView children need.
		 */
		private void setLayoutParams(View view, int w, int h) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (layoutParams != null) {
				layoutParams.width = w;
				layoutParams.height = h;
				view.setLayoutParams(layoutParams);
			} else {
				view.setLayoutParams(new AbsListView.LayoutParams(w, h));
			}
		}
		
	}
	
	
}
