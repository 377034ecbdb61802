/*
 * Shows a set of smileys by replacing its content with a new SmileysGridView on each setInfo call
 * and passing the grid's tag selections on to a SelectionListener. The listener is read when a
 * selection happens, so it may be set before or after setInfo.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import java.util.List;

public class SmileysSelector extends FrameLayout {

	protected int mDummyHeight;
	protected int mSmileysCount;
	public static int mCellWidth;
	public static int mCellHeight;
	private SelectionListener mSelectionListener;

	public SmileysSelector(Context context) {
		super(context);
	}
	
	public void setInfo(List<String> chars, List<Drawable> smileys) {
		// Earlier grids are removed, so only the grid for the latest lists is shown.
		removeAllViews();
		mSmileysCount = chars.size();
		SmileysGridView grid = new SmileysGridView(getContext());
		grid.setListener(new SmileysGridView.OnSmileySelectedListener() {
			@Override
			public void onTagSelected(String tag) {
				if (mSelectionListener != null) {
					mSelectionListener.onSmileySelected(tag);
				}
			}
		});
		addView(grid, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		grid.setInfo(chars, smileys);
	}
	
	public interface SelectionListener {
		public void onSmileySelected(String tag);
	}
	
	public void setSelectionListener(SelectionListener l) {
		mSelectionListener = l;
	}
	
}
