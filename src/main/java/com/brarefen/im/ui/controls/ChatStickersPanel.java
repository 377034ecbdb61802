/*
 * Builds the sticker picker shown in a chat: a page area filling the remaining height, a one-pixel
 * divider, and a 40dp row holding a store button followed by gallery tabs. The gallery list comes
 * from Galleries. It is loaded when the panel is attached to a window, not at construction, and
 * reloaded on gallery and order signals while attached. The signal catcher is registered in
 * onAttachedToWindow and removed in onDetachedFromWindow, so updates reach only an attached panel.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brarefen.im.data.Signals;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.stickers.GalleryInfo;
import com.brarefen.im.ui.activities.StickersManagerActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.FastResources;

import java.util.List;

public class ChatStickersPanel extends LinearLayout {

	private static final String TAG = "ChatStickersPanel";

	private StickersTabs mTabs;
	private TalkActivity mActivity;
	private String mChatAbilityId;
	private LinearLayout mTabsContainer;
	private StickersStoreTabButton mStoreButton;
	private StickersTabsHolder mTabsHolder;
	private Signals.SignalCatcher mSignalCatcher;

	/**
	 * The context must be a TalkActivity; any other context fails the cast.
	 */
	public ChatStickersPanel(Context context, String chatAbilityId) {
		super(context);
		inflateAndInitPanel((TalkActivity)context, chatAbilityId);
	}

	private void inflateAndInitPanel(TalkActivity activity, String chatAbilityId) {
		mActivity = activity;
		setBackgroundColor(0xFFE7ECF0);

		setOrientation(LinearLayout.VERTICAL);

		mChatAbilityId = chatAbilityId;

		mTabsHolder = new StickersTabsHolder(mActivity, mChatAbilityId);

		mTabsContainer = new LinearLayout(mActivity);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		updateTabsContainer();

		View divider = new View(mActivity);
		divider.setBackgroundColor(0xFF596167);

		// Weight 1 lets the page area take the height left after the divider and the tab row.
		addView(mTabsHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

		addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, FastResources.intByDensity(40)));
	}

	/**
	 * Recreates the store button and the tab strip from scratch and replaces mTabs, so
	 * mTabs.updateAll must be called only after this. The store button is added first, which
	 * updateStoreBadge relies on.
	 */
	private void updateTabsContainer() {
		mTabsContainer.removeAllViews();

		mStoreButton = new StickersStoreTabButton(getContext());
		mStoreButton.setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View view) {
					StickersManagerActivity.launch(TalkActivity.getTopmostActivity());
				}
		    }
		);
		mTabsContainer.addView(mStoreButton, new LayoutParams(FastResources.intByDensity(44), FastResources.intByDensity(40)));

		mTabs = new StickersTabs(mActivity, mTabsHolder);
		mTabsContainer.addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, FastResources.intByDensity(40)));
	}

	public void updateStoreBadge() {
		int count = Galleries.getNewStoreContentCount();
		// Reads the store button as child 0 of the tab row, the position updateTabsContainer gives
		// it.
		StickersStoreTabButton storeButton = (StickersStoreTabButton)mTabsContainer.getChildAt(0);
		storeButton.setCount(count);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Same refresh sequence as the galleries-updated signal: refill the pages, rebuild the
		// tabs, fill them, then set the badge count.
		List<GalleryInfo> list = Galleries.getGalleriesForUse();
		mTabsHolder.refill(list);
		updateTabsContainer();
		mTabs.updateAll(list);
		updateStoreBadge();

		mSignalCatcher = new Signals.SignalCatcher() {
			@Override
			public void onSignal(int signal, Object... params) {
				switch (signal) {
				case Signals.SIGNAL_STICKERS_GALLERIES_UPDATED:
					List<GalleryInfo> list = Galleries.getGalleriesForUse();
					mTabsHolder.refill(list);
					updateTabsContainer();
					mTabs.updateAll(list);
					updateStoreBadge();
					break;
				// Signal parameters are cast by position: params[0] is an Integer for both icon
				// signals, and the sticker signal carries two Integers followed by a Bitmap.
				case Signals.SIGNAL_STICKERS_GALLERY_DOWNLOADED:
					mTabs.updateGalleryIcon((Integer)params[0]);
					break;
				case Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED:
					mTabsHolder.updateGalleryPage((Integer)params[0], (Integer)params[1], (Bitmap)params[2]);
					break;
				case Signals.SIGNAL_STICKERS_TAB_ICON_DOWNLOADED:
					mTabs.updateGalleryIcon((Integer)params[0]);
					break;
				// A change of order refreshes the pages and tabs but leaves the store badge as it
				// is.
				case Signals.SIGNAL_STICKERS_USERORDER_UPDATED:
					List<GalleryInfo> list1 = Galleries.getGalleriesForUse();
					mTabsHolder.refill(list1);
					updateTabsContainer();
					mTabs.updateAll(list1);
					break;
				}
			}
		};
		Signals.addCatcher(mSignalCatcher, Signals.SIGNAL_STICKERS_STICKER_DOWNLOADED, Signals.SIGNAL_STICKERS_GALLERIES_UPDATED, Signals.SIGNAL_STICKERS_TAB_ICON_DOWNLOADED, Signals.SIGNAL_STICKERS_USERORDER_UPDATED, Signals.SIGNAL_STICKERS_GALLERY_DOWNLOADED);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Once the catcher is removed, a detached panel no longer reacts; a new catcher is made on
		// the next attach.
		Signals.removeCatcher(mSignalCatcher);
		mSignalCatcher = null;
	}

	public void saveInstanceState(Bundle bundle) {
	}

	public void restoreInstanceState(Bundle bundle) {
	}

}
