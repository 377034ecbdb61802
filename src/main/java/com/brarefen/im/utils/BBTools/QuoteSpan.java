/*
 * Reserves leading margin for quoted text and draws a quote icon there, based on mQuoteLevel,
 * which StyleMessageFilter assigns after the span is attached. Level 0 reserves the full icon
 * width, levels 1 to 5 a quarter of it, and deeper levels none. The icon is drawn only at the
 * topmost line seen, shifted right by a quarter width per level, with the level capped at five.
 */
package com.brarefen.im.utils.BBTools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

import com.brarefen.im.R;
import com.brarefen.im.utils.FastResources;

public class QuoteSpan implements LeadingMarginSpan {
       
       /**
        * This is the smallest line top drawn so far. MAX_VALUE makes the first call draw; lines
        * with a larger top are skipped, while a repeat at the same top draws again.
        */
       private int mTopmostPos = Integer.MAX_VALUE; 
       private static final int mLevelLimit = 5;
       protected int mQuoteLevel = 0;
       private static final int mMarginDivider = 4;
       
        private final Drawable mQuoteIcon = FastResources.getDrawable(R.drawable.ft_ic_quote);

        @Override
        public int getLeadingMargin(final boolean first) {
            
            //quotes indicator too much. its ugly
            if(mQuoteLevel  > mLevelLimit) {
                return 0;
            }
            
            // Example: with a 48px icon, level 0 gives 48, levels 1 to 5 give 12, and level 6 or
            // more gives 0.
            return (mQuoteLevel == 0) ? mQuoteIcon.getIntrinsicWidth() : mQuoteIcon.getIntrinsicWidth() / mMarginDivider;
        }
        
        private int getLimitedQuoteLevel() {
            return (mQuoteLevel <= mLevelLimit) ? mQuoteLevel : mLevelLimit;
        } 
        
        public int computeMargin() {
            // The division happens before the multiplication. Example: a 50px icon at level 3
            // gives 12*3 = 36; level 7 is capped at 5, which gives 60.
            return mQuoteIcon.getIntrinsicWidth() / mMarginDivider * getLimitedQuoteLevel();
        }

        @Override
        public void drawLeadingMargin(final Canvas c, final Paint p, final int x, final int dir, final int top, final int baseline, final int bottom, final CharSequence text, 
                final int start, final int end, 
                final boolean first, final Layout layout) {
            
            //draw icon only once, at the topmost line
            if(top <= mTopmostPos) {
                
                //save pos
                mTopmostPos = top;
                
                final int margin = computeMargin();
                
                // The bounds are measured from the canvas's left edge using computeMargin, not
                // from the x argument, and the icon's top is placed at the topmost line top.
                mQuoteIcon.setBounds(
                        margin, 
                        mTopmostPos, 
                        margin + mQuoteIcon.getIntrinsicWidth(), 
                        mTopmostPos + mQuoteIcon.getIntrinsicHeight()
                );
                mQuoteIcon.draw(c);
            }
        }      
    }
