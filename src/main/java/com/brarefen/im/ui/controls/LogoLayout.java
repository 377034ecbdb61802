/*
 * Lays out only the first child, at full width, centred vertically at one quarter of the height
 * plus 1% of the height. The child is measured with the layout's own specs; any other children are
 * never measured or placed.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LogoLayout extends ViewGroup {
	
    public LogoLayout(Context context, AttributeSet atrs) {
        super(context, atrs);
    } 

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if (getChildCount() != 0) {
    		View child = getChildAt(0);
    		child.measure(widthMeasureSpec, heightMeasureSpec);
    	}
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	if (getChildCount() != 0) {
    		View child = getChildAt(0);
    		int height = b - t;
    		int childHeight = child.getMeasuredHeight();
    		int yOffset = (int) (height * 0.01f);
    		// For example, with a height of 800 and a child height of 100, the offset is 8, so the
    		// child spans from 158 to 258.
    		int yPos = height/4 - childHeight/2 + yOffset;
    		child.layout(0, yPos, r - l, height/4 + childHeight/2 + yOffset);
    	}
    }
    
}
