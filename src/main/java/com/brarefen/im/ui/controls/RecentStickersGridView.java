/*
 * Grid of recently used stickers for one chat partner; tapping a sticker sends it to that partner.
 * Its adapter wraps the packed ids from RecentContent. The adapter is replaced whenever the
 * recent-stickers preference changes, through a listener registered in the constructor and removed
 * in finalize. When the adapter is missing or empty, a placeholder image is drawn centered over
 * the grid.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.MessagesProcessor;
import com.brarefen.im.data.stickers.GalleryInfo;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.smileys.RecentContent;

public class RecentStickersGridView extends StickersGridView {
	private Drawable mRecentImage;
	private String mPartnerId;
	private int mGalleryId;
	private SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener;

	public RecentStickersGridView(Context c, String partner_id) {
		super(c, partner_id);
		
		mPartnerId = partner_id;
		
		mRecentImage = c.getResources().getDrawable(R.drawable.ft_img_recent_big);
		mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("recent_stickers".equals(key)){
					setAdapter(new Adapter(RecentContent.getRecentStickers()));
				}
			}
		};
		SettingsManager.registerListener(mSettingsListener);
		setAdapter(new Adapter(RecentContent.getRecentStickers()));
	}

	/**
	 * Each recent item carries its own gallery id, so a gallery selection is ignored.
	 */
	@Override
	public void setGallery(GalleryInfo gallery_info) {
		
	}
	
	@Override
	public int getGalleryId() {
		return mGalleryId;
	}
	
	private class Adapter extends BaseAdapter {
		private long mList[];
		
		private Adapter(long[] infos) {
			mList = infos;
		}
		
		@Override
		public int getCount() {
			return mList.length;
		}

		@Override
		public Long getItem(int position) {
			return mList[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StickerView v = (StickerView)convertView;
			long info = getItem(position);
			// Each long packs the gallery id in the high 32 bits and the sticker id in the low 32:
			// (5 << 32) | 17 gives gallery 5, sticker 17.
			final int gallery_id = (int)((info >> 32) & 0xffffffffL);
			final int sticker_id = (int)(info & 0xffffffffL);
			
			if (v == null) {
				v = new StickerView(parent.getContext(), false, false);
				v.setBackgroundResource(R.drawable.abs__list_selector_holo_light);
				
				setLayoutParams(v, ViewGroup.LayoutParams.MATCH_PARENT, mStickerSlotSize);
			}
			
			v.setSticker(gallery_id, sticker_id);
			setLayoutParams(v, ViewGroup.LayoutParams.MATCH_PARENT, mStickerSlotSize);
			// Recycled views may carry padding from another position, so it is cleared before the
			// edge rows add theirs.
			v.setPadding(0, 0, 0, 0);
			// Skipped until the column count is known, which also keeps the divisions below from
			// using zero.
			if (mNumColumns != 0) {
				int add_height = 0;
				int max_index = getCount() - 1;
				if (position < mNumColumns) {
					add_height += mVPadd;
					v.setPadding(0, mVPadd, 0, 0);
				}
				// Last-row check: with 7 items in 3 columns, the last index 6 is in row 2, so only
				// position 6 matches; a single row gets both top and bottom padding.
				if (position / mNumColumns == max_index / mNumColumns) {
					add_height += mVPadd;
					v.setPadding(0, v.getPaddingTop(), 0, mVPadd);
				}
				setLayoutParams(v, ViewGroup.LayoutParams.MATCH_PARENT, mStickerSlotSize + add_height);
			}

			// A new listener per bind keeps the captured ids matching the item now shown.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessagesProcessor.sendStickerMessage(mPartnerId, gallery_id, sticker_id, null);
				}
			});
			
			return v;
		}
		
		private void setLayoutParams(View v, int width, int height) {
			// Reuses the view's existing params, or creates the list-view params type a grid child
			// needs.
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			if (lp != null) {
				lp.width = width;
				lp.height = height;
				v.setLayoutParams(lp);
			}
			else
				v.setLayoutParams(new AbsListView.LayoutParams(width, height));
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		ListAdapter adapter = getAdapter();
		// fill empty space with our image
		if (adapter == null || adapter.getCount() == 0) {
			Drawable no_recently_image = mRecentImage;
			int width = getWidth();
			int height = getHeight();
			int draw_width = no_recently_image.getIntrinsicWidth();
			int draw_height = no_recently_image.getIntrinsicHeight();
			int hcenter = width / 2;
			int vcenter = height / 2;
			no_recently_image.setBounds(hcenter - draw_width / 2, vcenter - draw_height / 2,
										hcenter + draw_width / 2, vcenter + draw_height / 2);
			no_recently_image.draw(canvas);
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		SettingsManager.unregisterListener(mSettingsListener);
	}
}
