/*
 * Shows recently used smileys, or a centered placeholder image when there are none. It fills
 * itself from the first selector category. It reloads whenever the recent-smileys preference
 * changes, through a listener registered in the constructor and removed in finalize. While empty,
 * measuring and drawing cooperate: drawing copies the parent's height into mDummyHeight and
 * requests layout, and the next measure uses that height.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.utils.smileys.RecentContent;
import com.brarefen.im.utils.smileys.SmileysManager;

public class RecentSmileysSelector extends SmileysSelector {
	private Drawable mRecentImage;
	private SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener;
	
	public RecentSmileysSelector(Context context) {
		super(context);
		mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("recent_smileys_v3".equals(key)){
					SmileysManager.CategoryData cd = SmileysManager.getSmileysForSelector(0);
					setInfo(cd.mChars, cd.mSmileys);
				}
			}
		};
		SettingsManager.registerListener(mSettingsListener);
		
		if (RecentContent.hasSmileys()) {
			SmileysManager.CategoryData cd = SmileysManager.getSmileysForSelector(0);
			setInfo(cd.mChars, cd.mSmileys);
		}
		
		
		mRecentImage = context.getResources().getDrawable(R.drawable.ft_img_recent_big);
	}

	@Override
	public void onMeasure(int wspec, int hspec) {
		if (mSmileysCount == 0) {
			int width = MeasureSpec.getSize(wspec);
			// Example: on the first pass mDummyHeight is 0, so the view measures 1 px tall;
			// drawing then sees a 300 px parent and requests layout, after which the view measures
			// 300 px.
			int height = (mDummyHeight == 0) ? 1 : mDummyHeight;
			setMeasuredDimension(width, height);
		}
		else
			super.onMeasure(wspec, hspec);
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mSmileysCount == 0) {
			Drawable no_recently_image = mRecentImage;
			View parent = (View)getParent();
			int h = parent.getHeight();
			if (mDummyHeight != h) {
				mDummyHeight = h;
				requestLayout();
			}
			int w = parent.getWidth();
			int width = w;
			int height = h;
			int draw_width = no_recently_image.getIntrinsicWidth();
			int draw_height = no_recently_image.getIntrinsicHeight();
			// Centers on the parent's size, which the view matches once mDummyHeight has taken
			// effect.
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
