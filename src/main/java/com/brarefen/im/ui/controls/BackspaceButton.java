/*
 * An image button that deletes text from a target EditText, repeating the deletion while it is
 * held and clearing the field after a longer hold. A press sends one delete key at once and hands
 * the repeating and clearing tasks to MT.post; release or cancel clears mBackspacePressed and
 * passes both tasks to MT.remove.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class BackspaceButton extends ImageButton
{
    private static final long KEY_DELAY_FIRST = 600;
    private static final long KEY_DELAY_ANOTHERS = 60;
    private static final long KEY_DELAY_ALL = 2000;
    
    private EditText mInput;
    private boolean mBackspacePressed;
    /**
     * Sends one delete key and, while the button is still held and text remains, posts itself
     * again with KEY_DELAY_ANOTHERS.
     */
    private MTTask mKeySender = new MTTask()
    {
        @Override
        public void execute()
        {
            KeyEvent event_ = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            mInput.dispatchKeyEvent(event_);
            if (mBackspacePressed && mInput.length() > 0)
            {
                MT.post(this, KEY_DELAY_ANOTHERS);
            }
        }
    };

    private MTTask mEraser = new MTTask()
    {
        @Override
        public void execute()
        {
            mInput.setText("");
        }
    };
    
    public BackspaceButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * Must be called before the first touch; dispatchTouchEvent and both tasks use mInput.
     */
    public void setTargetInput(EditText input)
    {
        mInput = input;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean result = super.dispatchTouchEvent(event);

        // Acts only when there is text; on an empty field a press gets nothing beyond normal
        // button handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mInput.length() > 0)
        {
            AudioManager audio_manager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            audio_manager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, 1.0f);
            KeyEvent event_ = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            mInput.dispatchKeyEvent(event_);
            mBackspacePressed = true;
            MT.post(mKeySender, KEY_DELAY_FIRST);
            MT.post(mEraser, KEY_DELAY_ALL);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            mBackspacePressed = false;
            MT.remove(mKeySender);
            MT.remove(mEraser);
        }
        return result;
    }
}
