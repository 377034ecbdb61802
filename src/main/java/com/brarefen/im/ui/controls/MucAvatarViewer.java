/*
 * Tiles AvatarViewer children in one frame: either a single placeholder filling it, or two, three
 * or four tiles split into halves and quarters. setPartnerIds sets the child count and what each
 * child shows. It also stores the flag and ids, so repeating equal data does nothing. It sets
 * mEmpty, which onLayout reads together with the child count to pick the tiling.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MucAvatarViewer extends FrameLayout {
	private static final String TAG = "MucAvatarViewer";
	private String mPartnerIds[] = new String[0];
	private boolean mOnline = false;
	/**
	 * Forces the first setPartnerIds call to build children even when its data equals the initial
	 * empty state.
	 */
	private boolean mNotUsed = true;
	private boolean mEmpty = false;
	private int mPadding = 1;

	public MucAvatarViewer(Context c, AttributeSet attrs) {
		super(c, attrs);
		setBackgroundColor(Color.WHITE);
	}
	
	public void setPartnerIds(boolean online, String ... partner_ids) {
		if (mNotUsed || !checkIfDataIsSame(online, partner_ids)) {
			// Offline, the ids are ignored and only the placeholder shows: (false, "a", "b")
			// yields one child.
			int check_count = online ? partner_ids.length : 0;
			boolean is_empty = (check_count == 0) ? true : false;
			boolean is_one = (check_count == 1) ? true : false;
			// one extra child holds the "empty" placeholder avatar
			mEmpty = is_empty;
			// One id gets an extra child for the placeholder, so the pair splits into halves.
			if (is_empty || is_one)
				check_count += 1;
			checkForChildsCount(check_count);
			requestLayout();
			
			if (is_empty) {
				AvatarViewer v = (AvatarViewer)getChildAt(0);
				v.setPartnerId("empty", true, online);
			}
			else if (is_one) {
				AvatarViewer v = (AvatarViewer)getChildAt(0);
				v.setPartnerId(partner_ids[0], false, false);
				
				v = (AvatarViewer)getChildAt(1);
				v.setPartnerId("empty", true, online);
			}
			else {
				for (int i = 0; i < getChildCount(); i++) {
					AvatarViewer v = (AvatarViewer)getChildAt(i);
					v.setPartnerId(partner_ids[i], false, false);
				}
			}
			mOnline = online;
			mPartnerIds = partner_ids;
			mNotUsed = false;
		}
	}
	
	private void checkForChildsCount(int target_count) {
		// Adds or removes only at the end, so earlier children are kept.
		int diff = target_count - getChildCount();
		if (diff > 0) {
			for (int i = 0; i < diff; i++) {
				AvatarViewer v = new AvatarViewer(getContext());
				addView(v);
			}
		}
		else if (diff < 0) {
			diff *= -1;
			for (int i = 0; i < diff; i++) {
				removeViewAt(getChildCount() - 1);
			}
		}
	}
	
	private boolean checkIfDataIsSame(boolean online, String ... partner_ids) {
		boolean same = false;
		
		// Same only when the flag matches and each id matches at the same index; order counts.
		if (mOnline == online &&
			mPartnerIds.length == partner_ids.length) {
			for (int i = 0; i < mPartnerIds.length; i++) {
				if (!mPartnerIds[i].equals(partner_ids[i]))
					return false;
			}
			same = true;
		}
		
		return same;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		final int padd = mPadding;
		
		if (mEmpty) {
			getChildAt(0).layout(0, 0, width, height);
			return;
		}
		
		// Example with width 100, height 80 and padding 1: two children span x 0..49 and 51..100.
		// With three, the left one is full height and the right column splits at y 39 and 41. With
		// four, both axes split that way.
		if (getChildCount() == 2) {
			final int half_width = width / 2;
			
			View v = getChildAt(0);
			v.layout(0, 0, half_width - padd, height - 0);
			
			v = getChildAt(1);
			v.layout(half_width + padd, 0, width - 0, height - 0);
		}
		else if (getChildCount() == 3) {
			final int half_width = width / 2;
			final int half_height = height / 2;
			
			View v = getChildAt(0);
			v.layout(0, 0, half_width - padd, height - 0);
			
			v = getChildAt(1);
			v.layout(half_width + padd, 0, width - 0, half_height - padd);

			v = getChildAt(2);
			v.layout(half_width + padd, half_height + padd, width - 0, height - 0);
		}
		else if (getChildCount() == 4) {
			final int half_width = width / 2;
			final int half_height = height / 2;
			
			View v = getChildAt(0);
			v.layout(0, 0, half_width - padd, half_height - padd);
			
			v = getChildAt(1);
			v.layout(half_width + padd, 0, width - 0, half_height - padd);

			v = getChildAt(2);
			v.layout(0, half_height + padd, half_width - padd, height - 0);
			
			v = getChildAt(3);
			v.layout(half_width + padd, half_height + padd, width - 0, height - 0);
		}
	}
}
