/*
 * Turns the drawing cache on or off for a single view or, through the two hierarchical entry
 * points, for a view and every descendant, visiting the tree depth-first by recursing into each
 * ViewGroup's children.
 */
package com.brarefen.im.utils;

import android.view.View;
import android.view.ViewGroup;

public class DrawingCacheSwitcher {
	public static final void enableDrawingCacheHierarchical(View view) {
		scanAndChange(view, true);
	}

	public static final void disableDrawingCacheHierarchical(View view) {
		scanAndChange(view, false);
	}

	private static final void scanAndChange(View current, boolean enable) {
		if (enable)
			enableDrawingCache(current);
		else
			disableDrawingCache(current);

		if (current instanceof ViewGroup) {
			ViewGroup view_group = (ViewGroup) current;

			int child_count = view_group.getChildCount();
			for (int i = 0; i < child_count; i++)
				scanAndChange(view_group.getChildAt(i), enable);
		}
	}

	public static final void enableDrawingCache(View view) {
		// Both flags are set together so the cache-enabled state and the will-not-cache hint
		// agree; disableDrawingCache sets the opposite pair.
		view.setDrawingCacheEnabled(true);
		view.setWillNotCacheDrawing(false);
	}

	public static final void disableDrawingCache(View view) {
		view.setDrawingCacheEnabled(false);
		view.setWillNotCacheDrawing(true);
	}
}
