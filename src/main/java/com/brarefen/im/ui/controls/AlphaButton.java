/*
 * Draws the button half-transparent while it is disabled and normally otherwise.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class AlphaButton extends Button
{
    public AlphaButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        if (!isEnabled())
        {
            int save = canvas.getSaveCount();
            // The layer spans the whole view, so background and text share alpha 128 of 255;
            // restoreToCount(save) composites the layer and removes it.
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 128, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            super.draw(canvas);
            canvas.restoreToCount(save);
        }
        else
        {
            super.draw(canvas);
        }
    }
}
