/*
 * Builds the horizontal tab strip for the sticker panel. Child 0 is a recent tab tagged -1,
 * followed by one StickersTabButton per gallery tagged with its GalleryInfo. A click or a smooth
 * page switch in the holder saves the chosen id under LAST_USED_TAB and marks that tab active. A
 * click also scrolls the holder to the gallery. updateAll rebuilds the strip and restores the
 * saved selection, and updateGalleryIcon refreshes a single tab icon after it has been built.
 */
package com.brarefen.im.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brarefen.im.R;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.stickers.GalleryInfo;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.StickersPreviewActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.smileys.RecentContent;

import java.util.List;

public class StickersTabs extends HorizontalScrollView {

    private static final String TAG = "StickersTabs";

    /**
     * Holds either a gallery id or -1 for the recent tab.
     */
    protected static final String LAST_USED_TAB = "stickers_last_used_tab";
    
    private StickersTabsHolder mTabsHolder;
    private LinearLayout mContainer;
    private View.OnClickListener mListener;
    private View.OnClickListener mPromoListener;
    private int mTabButtonMinWidth;
    

    public StickersTabs(Context context, StickersTabsHolder tabs_holder) {
        super(context);
        
        setBackgroundColor(0xFFE7ECF0);
        setHorizontalScrollBarEnabled(false);
        
        mTabsHolder = tabs_holder;
        tabs_holder.setPageListener(new StickersTabsHolder.PageListener() {
            @Override
            public void onPageSwitched(int new_page, boolean smooth) {
                int gallery_id = mTabsHolder.convertPageIdToGalleryId(new_page);
                // Non-smooth switches are ignored. This includes the ones updateAll triggers with
                // scrollToGallery(..., false), so restoring a page never overwrites the saved tab.
                if (gallery_id > -2 && smooth) {
                    SettingsManager.putInteger(LAST_USED_TAB, gallery_id);
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Saved as last used: " + gallery_id);
                    
                    setActiveTab(gallery_id);
                }
            }
        });
        
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        mTabButtonMinWidth = FastResources.intByDensity(44);
        
        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -2 means no tab was identified. The recent tab's -1 and all gallery ids pass the
                // check below.
                int id = -2;
                if (v instanceof ContentPanelTabButton) {
                    id = (Integer) ((ContentPanelTabButton) v).getTag();
                }
                else if (v instanceof StickersTabButton) {
                    GalleryInfo info = (GalleryInfo) ((StickersTabButton) v).getTag();
                    id = info.mId;
                }
                
                if (id > -2) {
                    SettingsManager.putInteger(LAST_USED_TAB, id);
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Saved as last used: " + id);
                    
                    setActiveTab(id);
                    mTabsHolder.scrollToGallery(id, true);
                }
            }
        };
        
        mPromoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unpurchased promo tabs only open the preview. They neither save the last used
                // tab nor change the active tab.
                GalleryInfo info = (GalleryInfo) ((StickersTabButton)v).getTag();
                StickersPreviewActivity.launch(TalkActivity.getTopmostActivity(), 
                            info.mId, 3);
            }
        };
    }
    
    public void updateAll(List<GalleryInfo> list) {
        // When nothing is saved, the default -1 points at the recent tab.
        int active_tab_id = SettingsManager.getInteger(LAST_USED_TAB, -1);
        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Loaded last used: " + active_tab_id);
        
        // Every rebuild restores the layout that updateGalleryIcon and the getChildAt(1) cast rely
        // on: recent at index 0, then galleries in list order from index 1.
        mContainer.removeAllViews();

        // add recent tab
        ContentPanelTabButton recent = new ContentPanelTabButton(getContext());
        
        recent.setImageResource(R.drawable.ft_ic_smileys_tab_recent);
        recent.setTag(-1);
        recent.setOnClickListener(mListener);
        mContainer.addView(recent, mTabButtonMinWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                
        int active_tabs = 0;
        StickersTabButton matched = null;
        for (GalleryInfo info : list) {
            StickersTabButton tab = new StickersTabButton(getContext());
            Bitmap tab_icon;

            // Purchased galleries show the spinner until they are downloaded. Unpurchased
            // galleries use whatever tab icon exists, and a null icon also shows the spinner.
            if (info.mPurchased) {
                tab_icon = Galleries.getGalleryTabIcon(info.mId);
                if (!Galleries.isGalleryDownloaded(info.mId))
                    tab_icon = null;
            }
            else {
                tab_icon = Galleries.getGalleryTabIcon(info.mId);
            }
            
            tab.setImageBitmap(tab_icon);
            tab.setTag(info);
            tab.setOnClickListener(info.isPromo() && !info.mPurchased? mPromoListener : mListener);
            // Unpurchased galleries are drawn at half opacity (128 of 255).
            tab.setPictureAlpha(info.mPurchased? 255 : 128);
            if (info.mPurchased)
                active_tabs++;
            
            if (active_tab_id == info.mId) {
                tab.setTabAsActive(true);
                matched = tab;
            }
            mContainer.addView(tab, mTabButtonMinWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        
        // highlight currently selected tab
        if ((matched == null && RecentContent.hasStickers()) 
                || active_tabs == 0) {
            recent.setTabAsActive(true);
        }
        else if (active_tab_id < 0 && list.size() > 0) {
            mTabsHolder.scrollToGallery(list.get(0).mId, false);
            ((StickersTabButton)mContainer.getChildAt(1)).setTabAsActive(true); // number of recent tab = 0, first gallery = 1
        }
        else {
            mTabsHolder.scrollToGallery(active_tab_id, false);
        }
    }
    
    public void updateGalleryIcon(int gallery_id) {
        // Negative ids such as recent's -1 are ignored. The loop starts at 1 to skip the recent
        // tab, applies the same icon rules as updateAll, and stops at the first match.
        if (gallery_id >= 0) {
            for (int i = 1; i < mContainer.getChildCount(); i++) {
                StickersTabButton v = (StickersTabButton) mContainer.getChildAt(i);
                GalleryInfo info = (GalleryInfo) v.getTag();
                if (info.mId == gallery_id) {
                    Bitmap tab_icon;

                    if (info.mPurchased) {
                        tab_icon = Galleries.getGalleryTabIcon(info.mId);
                        if (!Galleries.isGalleryDownloaded(info.mId))
                            tab_icon = null;
                    }
                    else {
                        tab_icon = Galleries.getGalleryTabIcon(info.mId);
                    }
                    
                    v.setImageBitmap(tab_icon);
                    break;
                }
            }
        }
    }
    
    /**
     * Returns the id of the first active tab in strip order, or -1 when none is active.
     */
    private int getActiveTabId() {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View v = mContainer.getChildAt(i);
            if (v instanceof StickersTabButton) {
                StickersTabButton tab = (StickersTabButton) v;
                if (tab.isActive()) {
                    return ((GalleryInfo)tab.getTag()).mId;
                }
            }
            else if (v instanceof ContentPanelTabButton) {
                ContentPanelTabButton tab = (ContentPanelTabButton) v;
                if (tab.isActive()) {
                    return (Integer)tab.getTag();
                }
            }
        }
        return -1;
    }
    
    /**
     * Clears the flag on every other tab, so only tabs whose id equals the argument stay active.
     * The recent tab matches -1.
     */
    private void setActiveTab(int gallery_id) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View v = mContainer.getChildAt(i);
            if (v instanceof StickersTabButton) {
                StickersTabButton tab = (StickersTabButton) v;
                if (((GalleryInfo)tab.getTag()).mId == gallery_id) {
                    tab.setTabAsActive(true);
                }
                else {
                    tab.setTabAsActive(false);
                }
            }
            else if (v instanceof ContentPanelTabButton) {
                ContentPanelTabButton tab = (ContentPanelTabButton) v;
                if ((Integer)tab.getTag() == gallery_id) {
                    tab.setTabAsActive(true);
                }
                else {
                    tab.setTabAsActive(false);
                }
            }
        }
    }
    
    @Deprecated
    public void updateIcon(int gallery_id, Bitmap bitmap) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View v = mContainer.getChildAt(i);
            if (v instanceof StickersTabButton) {
                StickersTabButton tab = (StickersTabButton) v;
                if (((GalleryInfo)tab.getTag()).mId == gallery_id) {
                    tab.setImageBitmap(bitmap);
                    break;
                }
            }
        }
    }
}
