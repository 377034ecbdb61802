/*
 * Manages the attachment area under a chat input box. The area is one FrameLayout that holds a
 * content panel and a stickers panel and shows one of them at a time. When the soft keyboard is
 * hidden, the area sits inline inside the chat panel view. When the keyboard is up, it sits in a
 * PopupWindow over the keyboard, and keyboard callbacks from the holder activity resize or remove
 * it. Both toolbar buttons share one click listener that opens the area, switches panels, or
 * closes the area when the active panel's button is pressed again. Visibility and the chosen panel
 * are carried across recreation through saveInstanceState and restoreInstanceState.
 */
package com.brarefen.im.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.controls.ChatContentPanel;
import com.brarefen.im.ui.controls.ChatContentPanel.OnToolbarClickedListener;
import com.brarefen.im.ui.controls.ChatStickersPanel;
import com.brarefen.im.ui.controls.ContentHeightLogView;
import com.brarefen.im.ui.controls.RootLayout;
import com.brarefen.im.ui.controls.SmileysSelector.SelectionListener;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

public class ChatAddContentPanel {
	/**
     * Communication panel layout.
     */
	private enum PanelLayout{
		CONTENT,
		STICKERS
	}
	
	
    /**
     * State constants.
     */    
    private static final String STATE_CURRENT_LAYOUT = "state_current_layout";
    
    
    private TalkActivity mHolder;
    private ViewGroup mPanel;
    private EditText mInputPanel;
    private ImageButton mAddContentButton;
    private ImageButton mAddStickerButton;
    private ViewGroup mAttachPanel;
	private ChatContentPanel mChatContentPanel;
	private ChatStickersPanel mChatStickersPanel;
	private PanelLayout mPanelLayout;
	/**
	 * Last known keyboard height; both the inline area and the overlay popup take this height.
	 */
	private int mKeyboardHeight;
	/**
	 * True while mAttachPanel is attached inline to mPanel; mOverlayVisible is the matching flag
	 * for when it sits in the popup instead.
	 */
	private boolean mLocalVisible;
	private boolean mOverlayVisible;
	/**
	 * Whether the keyboard was up when show() last opened the area; it selects the overlay path,
	 * the close icon variant and whether hide(true) brings the keyboard back.
	 */
	private boolean mRestoreKeyboard;
	private PopupWindow mOverlay;
	private String mChatAbilityId;
	
	
	public ChatAddContentPanel(TalkActivity holder, String jid, View parent){
		
		mChatAbilityId = jid;
		mHolder = holder;
		mPanel = (ViewGroup) parent.findViewById(R.id.ft_chat_panel);
		mPanel.setVisibility(View.VISIBLE);
        mInputPanel = (EditText) parent.findViewById(R.id.ft_chat_input);
        mInputPanel.setSoundEffectsEnabled(false);
        mInputPanel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Tapping the input while the overlay is up closes it, so the keyboard area is
				// free for typing.
				if(mOverlayVisible){										
					hideOverlay();					
				}
			}
		});
        
        holder.setKeyboardListener(new RootLayout.OnKeyboardShownListener() {						
			@Override
			public void onKeyboardShown(int height) {
				// The keyboard takes the inline area's place: the area is resized to the new
				// height for its next showing, detached, and the buttons get their plain icons
				// back.
				mKeyboardHeight = height;
				
				updatePanelHeight();				
				mPanel.removeAllViews();
				mLocalVisible = false;

				resetPanelSelectionButtons();
			}
						
			@Override
			public void onKeyboardDismissed() {
				// The overlay covers the keyboard area, so it is closed along with the keyboard.
				hideOverlay();
			}
			
			@Override
			public void onKeyboardHeightUpdated(int height) {
				mKeyboardHeight = height;
				
				// The inline area is resized only while attached; updateOverlayHeight returns
				// early when no popup is showing.
				if(mLocalVisible){
					updatePanelHeight();				
				}
				updateOverlayHeight(height);
			}
		});
        
        OnClickListener clickListener = new OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Clicks are ignored while the holder is saving state, so the visibility flags do
				// not change in the middle of a save.
				if(!mHolder.isSavingState()){
					if(mOverlayVisible || mLocalVisible){
						// Pressing the active panel's button again closes whichever form is open,
						// and pressing the other button only swaps panels. For example, if
						// stickers are showing, the content button switches to CONTENT.
						if(panelCloseClicked(view.getId())){
							if(mOverlayVisible){
								hideOverlay();
							}
							else{
								hide(true);
							}
						}
						else{
							switchPanelLayout(view.getId());
						}
					}
					else{
						// Nothing is open yet: open the area first, then pick its panel from the
						// pressed button.
						show();
						switchPanelLayout(view.getId());
					}
				}
			}
		};
		
        mAddContentButton = (ImageButton) parent.findViewById(R.id.ft_chat_add_content_btn);
        mAddStickerButton = (ImageButton) parent.findViewById(R.id.ft_chat_add_stickers_btn);
        
        mAddContentButton.setOnClickListener(clickListener);
        mAddStickerButton.setOnClickListener(clickListener);
        
        resetPanelSelectionButtons();
        
        mChatContentPanel = createChatContentPanel();
        mChatStickersPanel = createStickersContentPanel();
        
        // One container holds both panels; switchPanelLayout sets one of them to GONE so only the
        // other is seen.
        mAttachPanel = new FrameLayout(mHolder);
        
        mAttachPanel.addView(mChatContentPanel);
        mAttachPanel.addView(mChatStickersPanel);
	}
	
	
	private ChatContentPanel createChatContentPanel(){
		ChatContentPanel chatContentPanel = new ChatContentPanel(mHolder);
		chatContentPanel.init(mChatAbilityId);
		
		chatContentPanel.setTargetInput(mInputPanel);
		
		chatContentPanel.setOnToolbarClickedListener(new OnToolbarClickedListener() {
			
			@Override
			public void onToolbarActionStarted(int type) {
				switch(type){
					// toolbar action that leaves the chat screen: close the panel first
					case 4:
						if(mOverlayVisible){
							hideOverlay();
						}
						else if(mLocalVisible){
							hide(true);
						}						
						break;
				}
			}
			
			@Override
			public void onToolbarActionCompleted(int type) {
				// After any toolbar action the inline area closes, but only if the input is still
				// empty.
				prepareContentPanel();
			}
		});
		
		chatContentPanel.setSmileysSelectionListener(new SelectionListener() {			
			@Override
			public void onSmileySelected(String tag) {
				// Inserts the smiley tag at the cursor and moves the cursor past it. The insert is
				// skipped when the cursor is beyond 1024 minus the tag length; for example, a
				// 4-character tag is inserted at cursor 1020 but not at 1021.
				if(tag != null){
					int cursor = mInputPanel.getSelectionStart();
					if(cursor <= 1024 - tag.length()){
						mInputPanel.getEditableText().insert(cursor, tag);					
						mInputPanel.setSelection(cursor + tag.length());
					}
		   		}
			}
		});
		return chatContentPanel;
	}
	
	private ChatStickersPanel createStickersContentPanel(){
		ChatStickersPanel chatStickersPanel = new ChatStickersPanel(mHolder, mChatAbilityId);		
		return chatStickersPanel;
	}

    /**
     * Handle result from location selection activity.
     * 
     * @param latitude
     * @param longitude
     * @param object_name
     * @param address
     */
    public void onLocationSelected(double latitude, double longitude, String object_name, String address) {
    	mChatContentPanel.onLocationSelected(latitude, longitude, object_name, address);
    }
    
    private void updatePanelHeight() {
    	// Uses LinearLayout params, the same kind show() uses when adding mAttachPanel to mPanel.
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mKeyboardHeight);
    	mAttachPanel.setLayoutParams(params);
    }
    
    public void invalidatePanel(){
    	ViewUtils.invalidateViewWithSmileys(mAttachPanel.findViewById(R.id.ft_smileys_tabs));
    }
    
    private void show(){
    	LOG.DO("ChatAddContentPanel", "show invoked");
    	if(!mLocalVisible){
    		// Keyboard state is captured once per opening; hide() and the button icons read it
    		// later.
    		mRestoreKeyboard =  mHolder.isKeyboardShown();
    		if(mRestoreKeyboard){
    			showOverlay(mKeyboardHeight);
    		}
    		else{
    			// The keyboard is down, so there is no live height; the holder's last saved
    			// keyboard height sizes the inline area instead.
    			mKeyboardHeight = mHolder.getLastSavedKeyboardHeight(true);  
    			LOG.DO("ChatAddContentPanel", "Showing local panel with height: " + mKeyboardHeight + ". Screen height is " + ContentHeightLogView.mCurrentScreenHeight);
        		
    			mPanel.addView(mAttachPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mKeyboardHeight));
        		
        		mLocalVisible = true;
    		}
    	}
    }
    
    @SuppressLint("RtlHardcoded")
	private void showOverlay(final int height){
    	// A fresh popup is created whenever none is showing. mAttachPanel becomes its content, so
    	// the panel must have no other parent at this point.
    	if(mOverlay == null || !mOverlay.isShowing()){
    		LOG.DO("ChatAddContentPanel", "Showing overlay");
    		
    		mOverlayVisible = true;
    		mOverlay = new PopupWindow(mHolder);        	
        	mOverlay.setTouchable(true);
        	
        	mOverlay.setWidth(View.MeasureSpec.makeMeasureSpec(FastResources.getDefaultDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY));
        	mOverlay.setHeight(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        	
          	mOverlay.setContentView(mAttachPanel);
          	mOverlay.setBackgroundDrawable(FastResources.getDrawable(R.drawable.ft_img_add_content_smileys_back));
          	mOverlay.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// Dismissal from any cause restores the plain button icons.
					resetPanelSelectionButtons();									
				}
			});
          	// Anchored at the bottom-left of mPanel's window, covering the strip where the
          	// keyboard is.
          	mOverlay.showAtLocation(mPanel, Gravity.LEFT|Gravity.BOTTOM, 0, 0);
    	}
	}
    
    private void updateOverlayHeight(int height){
    	if(mOverlay != null && mOverlay.isShowing()){
    		LOG.DO("ChatAddContentPanel", "Updating overlay height to " + height);
    		mOverlay.update(FastResources.getDefaultDisplayMetrics().widthPixels, height);
    	}    		
    }
    
    private void hideOverlay(){
    	if(mOverlay != null && mOverlay.isShowing()){
    		LOG.DO("ChatAddContentPanel", "Hiding overlay");
    		
    		mOverlayVisible = false;
    		mOverlay.dismiss();
    		mOverlay = null;
			// The panel is detached from the popup's view tree so it can later be added to mPanel
			// or a new popup; Android rejects adding a view that already has a parent.
			ViewParent parent = mAttachPanel.getParent(); 
			if(parent != null){
				((ViewGroup)parent).removeView(mAttachPanel);
			}    		
    	}    	
    }
    
    /**
     * If auto_restore_keyboard is true and the keyboard was up at show time, the keyboard is
     * brought back and the inline area stays attached until onKeyboardShown detaches it; otherwise
     * the inline area is detached here. If nothing is inline and auto_restore_keyboard is false, a
     * shown keyboard is toggled off.
     */
    public void hide(boolean auto_restore_keyboard){
    	LOG.DO("ChatAddContentPanel", "hide invoked");    	
    	if(mLocalVisible){
    		if(mRestoreKeyboard && auto_restore_keyboard){
    			final InputMethodManager inputMethodManager = (InputMethodManager) TalkApplication.INSTANCE.getSystemService(Context.INPUT_METHOD_SERVICE);
    			inputMethodManager.showSoftInput(mInputPanel, 0);
    		}
    		if(!(mRestoreKeyboard && auto_restore_keyboard)){
    			mPanel.removeAllViews();
    			mLocalVisible = false;
    		}
    		resetPanelSelectionButtons();
    	}
    	else if(!auto_restore_keyboard){    		
    		if(mHolder.isKeyboardShown()){
    			final InputMethodManager inputMethodManager = (InputMethodManager) TalkApplication.INSTANCE.getSystemService(Context.INPUT_METHOD_SERVICE);
    			inputMethodManager.toggleSoftInput(0, 0);
    		}
    	}    	
    }
    
    public boolean isVisible(){
    	return mLocalVisible || mOverlayVisible;
    }
    
    public void cleanUp(){
    	mChatContentPanel.cleanUp();
    }
    
    public Parcelable saveInstanceState(){
    	Bundle bundle = new Bundle();

    	bundle.putBoolean("local_visible", mLocalVisible);
    	bundle.putBoolean("overlay_visible", mOverlayVisible);
    	// mPanelLayout stays null until a panel is first chosen, so the key is written only after
    	// that.
    	if(mPanelLayout != null){
    		bundle.putInt(STATE_CURRENT_LAYOUT, mPanelLayout.ordinal());
    	}

    	mChatContentPanel.saveInstanceState(bundle);
    	mChatStickersPanel.saveInstanceState(bundle);
    	
    	LOG.DO("ChatAddContentPanel", "Saving state: local_visible=" + mLocalVisible + "   overlay_visible=" + mOverlayVisible);
    	
    	return bundle;
    }
    
    public void restoreInstanceState(Parcelable parcelable){
    	Bundle bundle = (Bundle)parcelable;
    	
    	boolean local_visible = bundle.getBoolean("local_visible");
    	boolean overlay_visible = bundle.getBoolean("overlay_visible");
    	// A missing key reads as 0, which maps to CONTENT.
    	mPanelLayout = PanelLayout.values()[bundle.getInt(STATE_CURRENT_LAYOUT)];
    	
    	LOG.DO("ChatAddContentPanel", "Restoring state: local_visible=" + local_visible + "   overlay_visible=" + overlay_visible);
    	
    	mChatContentPanel.restoreInstanceState(bundle);
    	mChatStickersPanel.restoreInstanceState(bundle);
    	
    	// The inline form is restored at once. The overlay form is deferred through MT.post with a
    	// delay argument of 80, and show() then re-checks whether the keyboard is up.
    	if(local_visible){
    		show();
        	if(mPanelLayout != null){
        		switchPanelLayout(mPanelLayout);
        	}
    	}
    	else if(overlay_visible){
    		
    		MT.post(new MTTask() {				
    			@Override
    			public void execute() {
    				show();
    	        	if(mPanelLayout != null){
    	        		switchPanelLayout(mPanelLayout);
    	        	}
    			}
    		}, 80l);
    	}
    }
    
    private void prepareContentPanel(){
    	if(mInputPanel.length() == 0 && mLocalVisible){
    		hide(true);
    	}
    }
    
    /**
     * Maps a button id to a layout. An unknown id keeps the current layout, and nothing is
     * switched while that layout is still null.
     */
    private void switchPanelLayout(int viewId){
    	switch (viewId) {
    		case R.id.ft_chat_add_content_btn:
    			mPanelLayout = PanelLayout.CONTENT;  			
    			break;
    			
    		case R.id.ft_chat_add_stickers_btn:
    			mPanelLayout = PanelLayout.STICKERS;
    			break;
    			
		}
    	if(mPanelLayout != null){
    		switchPanelLayout(mPanelLayout);
    	}    	
    }
    
    private void switchPanelLayout(PanelLayout layout){        
    	switch (layout) {
    		case CONTENT:
    			mChatContentPanel.setVisibility(View.VISIBLE);
    			mChatStickersPanel.setVisibility(View.GONE);
    			updatePanelSelectionButtons();
    			break;

    		case STICKERS:
    			mChatContentPanel.setVisibility(View.GONE);
    			mChatStickersPanel.setVisibility(View.VISIBLE);
    			updatePanelSelectionButtons();
    			break;
		}
    }
    
    /**
     * With no panel open, both buttons show the same plain icon.
     */
    private void resetPanelSelectionButtons(){
    	mAddContentButton.setImageResource(R.drawable.ft_ic_add_content);
    	mAddStickerButton.setImageResource(R.drawable.ft_ic_add_content);
    }
    
    /**
     * The active panel's button gets a close icon, using the keyboard variant when closing will
     * bring the keyboard back.
     */
    private void updatePanelSelectionButtons(){
    	if(mPanelLayout != null){
    		switch (mPanelLayout) {
    		case CONTENT:
    			mAddContentButton.setImageResource(mRestoreKeyboard ? R.drawable.ft_ic_add_content_close_keyboard : R.drawable.ft_ic_add_content_close);
    	    	mAddStickerButton.setImageResource(R.drawable.ft_ic_add_content);
    			break;

    		case STICKERS:
    			mAddContentButton.setImageResource(R.drawable.ft_ic_add_content);
    	    	mAddStickerButton.setImageResource(mRestoreKeyboard ? R.drawable.ft_ic_add_content_close_keyboard : R.drawable.ft_ic_add_content_close);
    			break;
    		}
    	}
    }
    
    /**
     * True only when the pressed button belongs to the panel already showing; it is false while
     * mPanelLayout is null.
     */
    private boolean panelCloseClicked(int viewId){
    	return mPanelLayout == PanelLayout.CONTENT && viewId == R.id.ft_chat_add_content_btn ||
    				mPanelLayout == PanelLayout.STICKERS && viewId == R.id.ft_chat_add_stickers_btn;
    }
}
