/*
 * Shows a two-page sticker screen: a store list of galleries with buy buttons, and a drag-sortable
 * list of the user's purchased galleries split into an active section and a hidden section. The
 * shared state is mUserSort (ordered active ids), mHighlightedGalleries (ids drawn as new) and
 * mSortSaveNeeded; every edit of mUserSort saves it through Galleries.saveUserSort and rebuilds
 * the My Stickers adapter. Signals from Galleries refill the store, refresh logos and prices, or
 * reload the saved order. Free galleries are claimed through async verification, paid ones through
 * IabFragment, whose results come back through mOnActivityResultListener.
 */
package com.brarefen.im.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.brarefen.im.R;
import com.brarefen.im.data.LabelSeparatorPadd;
import com.brarefen.im.data.Signals;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.stickers.GalleryInfo;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.controls.ViewPagerTabs;
import com.brarefen.im.ui.fragments.IabFragment;
import com.brarefen.im.utils.ArrayUtils;
import com.brarefen.im.utils.DrawingCacheSwitcher;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.TimeUtils;
import com.brarefen.im.utils.ToastHelper;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StickersManagerActivity extends TalkActivity {

	private static final String TAG = "StickersManagerActivity";

	private StickersPagerAdapter mPageAdapter;

	/**
	 * Gallery ids drawn as new in the store; fill applies them through markAsNew, and they are
	 * saved across recreation.
	 */
	private int[] mHighlightedGalleries = new int[0];
	/**
	 * Ordered ids of the active galleries; UserAdapter lists these first, in this order, and every
	 * other purchased gallery goes to the hidden section.
	 */
	private int[] mUserSort;
	/**
	 * Set when the user order changes; Galleries.resortUserGalleries then runs once, either when
	 * the store tab is selected or in onPause.
	 */
	private boolean mSortSaveNeeded;
	/**
	 * Passed to the purchase flow and to mOnActivityResultListener, so that results with this code
	 * reach IabFragment.
	 */
	private static final int REQUEST_CODE = 0x8000;

	private ViewPager mPager;

	public static void launch(Activity parent) {
		Intent i = new Intent(TalkApplication.INSTANCE, StickersManagerActivity.class);
		parent.startActivity(i);
	}
	
	/**
	 * onCreate reads both extras and opens the preview, but only on a fresh start.
	 */
	public static void launch(Activity parent, int gallery_id, int launch_source) {
		Intent i = new Intent(TalkApplication.INSTANCE, StickersManagerActivity.class);
		i.putExtra("gallery_id", gallery_id);
		i.putExtra("launch_source", launch_source);
		parent.startActivity(i);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle state) {
		// Subscribes to these six signals, which are delivered to onSignal.
		super.onCreate(state, new int[]{Signals.SIGNAL_STICKERS_GALLERIES_UPDATED, Signals.SIGNAL_STICKERS_STOREORDER_UPDATED, Signals.SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED, Signals.SIGNAL_STICKERS_PRICELIST_UPDATED, Signals.SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED, Signals.SIGNAL_STICKERS_USERORDER_UPDATED});
		setContentView(R.layout.ft_stickers_manager_window);
		
		// Must run before StickersPagerAdapter is built, because the UserAdapter constructor reads
		// mUserSort; mPageAdapter is still null here, so no adapter is rebuilt.
		readSavedUserSort();
		
		// On a fresh start mHighlightedGalleries is still empty when the store adapter fills, so
		// each row's highlight comes only from its new-and-unpurchased flag; those ids are then
		// collected so they survive recreation.
		if (state == null) {
			mPageAdapter = new StickersPagerAdapter();
			// copy highlight value list
			List<StoreAdapter.StoreItem> store_items = mPageAdapter.mStoreAdapter.mList;
			List<Integer> highlighted = new ArrayList<Integer>();
			for (int i = 0; i < store_items.size(); i++) {
				StoreAdapter.StoreItem item = store_items.get(i);
				if (item.mHighlighted) {
					highlighted.add(item.mGalleryId);
				}
			}
			mHighlightedGalleries = new int[highlighted.size()];
			for (int i = 0; i < mHighlightedGalleries.length; i++) {
				mHighlightedGalleries[i] = highlighted.get(i);
			}
		} else {
			// Set before the adapter is built, so fill's markAsNew applies the saved highlights
			// again.
			mHighlightedGalleries = state.getIntArray("highlighted_galleries");
			mPageAdapter = new StickersPagerAdapter();
		}
		
		// Tapping a store row removes its highlight from both the array and the item before the
		// preview opens, so later refills no longer mark it through the array.
		mPageAdapter.mStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter_view, View cached_view, int index, long id) {
				StoreAdapter.StoreItem item = mPageAdapter.mStoreAdapter.getItem(index);
				removeFromHighlighted(item.mGalleryId);
				item.mHighlighted = false;
				mPageAdapter.mStoreAdapter.notifyDataSetChanged();
				StickersPreviewActivity.launch(StickersManagerActivity.this, item.mGalleryId, 0);
			}
			
		});
		mPageAdapter.mMyStickers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter_view, View cached_view, int index, long id) {
				// getInputAdapter yields the UserAdapter, and the row is cast to UserItem.
				UserAdapter.UserItem item = (UserAdapter.UserItem) mPageAdapter.mMyStickers.getInputAdapter().getItem(index);
				StickersPreviewActivity.launch(StickersManagerActivity.this, item.mGalleryId, 0);
			}
			
		});

		mPager = (ViewPager) findViewById(R.id.ft_stickers_pager);
		mPager.setAdapter(mPageAdapter);

		final ViewPagerTabs tabs = (ViewPagerTabs) findViewById(R.id.ft_stickers_tabs);
		tabs.addPageLabel(R.string.ft_stickers_store_title);
		tabs.addPageLabel(R.string.ft_stickers_mystickers_title);
		tabs.setOnPageSelectedListener(new ViewPagerTabs.OnPageSelectedListener() {

			@Override
			public void onPageSelected(int index) {
				// Selecting page 0 means the user left My Stickers, so a pending resort is applied
				// once.
				if (index == 0 && mSortSaveNeeded) { // leaving tab 1
					Galleries.resortUserGalleries();
					mSortSaveNeeded = false;
				}
			}
		});
		tabs.bindViewPager(mPager);
		
		Intent intent = getIntent();
		// On a fresh start, an extra gallery id opens its preview on top of the manager right away.
		if (state == null && intent.hasExtra("gallery_id")) {
			StickersPreviewActivity.launch(this, intent.getIntExtra("gallery_id", -1), intent.getIntExtra("launch_source", 0));
		}
		
		// Enter All Seen statement for STORE
		Galleries.handleStoreVisited(mPageAdapter.mStoreAdapter.getGalleriesIds());

		// Sets up the fragment first, because store rows call mIabFragment.requestSkuPrice while
		// binding and performBuyOperation relies on it.
		setupIabFragment();
		addOnActivityResultListener(mOnActivityResultListener);
	}

	/**
	 * Adapts the store gallery list; each StoreItem inflates and binds its own row.
	 */
	private class StoreAdapter extends BaseAdapter {

		private List<StoreItem> mList = new ArrayList<StoreItem>();
		
		private StoreAdapter(List<GalleryInfo> infos) {
			fill(infos);
		}

		/**
		 * Returns ids in list order, one per row.
		 */
		private int[] getGalleriesIds() {
			int[] galleries_ids = new int[mList.size()];
			for (int i = 0; i < galleries_ids.length; i ++) {
				galleries_ids[i] = mList.get(i).mGalleryId;
			}
			return galleries_ids;
		}
		
		/**
		 * Nested scan, so an id listed twice, or an id not in the list, has no extra effect.
		 */
		private void markAsNew(int[] gallery_ids) {
			for (int gallery_id : gallery_ids) {
				for (StoreAdapter.StoreItem item : mList) {
					if (item.mGalleryId == gallery_id) {
						item.mHighlighted = true;
					}
				}
			}
		}

		/**
		 * Rebuilds every item from fresh GalleryInfo, so flags such as mPurchased are re-read, and
		 * the saved highlights are applied on top.
		 */
		private void fill(List<GalleryInfo> infos) {
			mList.clear();
			for (GalleryInfo info : infos) {
				StoreItem item = new StoreItem(info);
				mList.add(item);
			}
			markAsNew(mHighlightedGalleries);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mList.size(); 
		}

		@Override
		public StoreItem getItem(int index) {
			return mList.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Ids are positions, so they change after each fill.
			return index;
		}
		
		@Override
		public View getView(int index, View cached_view, ViewGroup parent) {
			return getItem(index).getView(parent.getContext(), index, cached_view, parent, this);
		}		

		/**
		 * Rebinds a visible row's button after a price arrives. If the button's tag is "free", the
		 * button shows only once the gallery is consumed; otherwise it shows only when the price
		 * is non-empty. For example, an empty price leaves the progress spinner visible and the
		 * button gone.
		 */
		private void updateItemPrice(View listview_item, String price, int gallery_id) {
			View buy_btn_progress = listview_item.findViewById(R.id.ft_btn_buy_progress);
			Button buy_btn = (Button) listview_item.findViewById(R.id.ft_btn_buy);
			if ("free".equals(buy_btn.getTag())) {
				boolean price_present = Galleries.isGalleryConsumed(gallery_id);
				buy_btn.setText(FastResources.getString(R.string.ft_stickers_free_item));
				buy_btn.setVisibility(price_present? View.VISIBLE : View.GONE);
				buy_btn_progress.setVisibility(price_present? View.GONE : View.VISIBLE);
			} else {
				boolean price_present = !StringUtils.isEmpty(price);
				buy_btn.setText(price);
				buy_btn.setVisibility(price_present? View.VISIBLE : View.GONE);
				buy_btn_progress.setVisibility(price_present? View.GONE : View.VISIBLE);
			}
		}

		/**
		 * Rebinds a visible row after its SKU state changes. A missing price is requested again,
		 * and the button shows only when the gallery is consumed and a price is known; otherwise
		 * the spinner shows.
		 */
		private void updateItemPriceButton(View listview_item, int gallery_id) {
			View buy_btn_progress = listview_item.findViewById(R.id.ft_btn_buy_progress);
			Button buy_btn = (Button) listview_item.findViewById(R.id.ft_btn_buy);
			
			buy_btn.setOnClickListener(mBuyListener);
			String sku_id = Galleries.constructGallerySKU(gallery_id);
			String price = Galleries.getSkuPrice(sku_id);
			if (StringUtils.isEmpty(price)) {
				mIabFragment.requestSkuPrice(sku_id);
			}
			boolean price_present = !StringUtils.isEmpty(price);

			price_present = Galleries.isGalleryConsumed(gallery_id) && price_present;
			buy_btn.setText(price);
			buy_btn.setVisibility(price_present? View.VISIBLE : View.GONE);
			buy_btn_progress.setVisibility(price_present? View.GONE : View.VISIBLE);
		}

		/**
		 * Snapshot of one GalleryInfo taken at fill time; it is bound to a row in getView.
		 */
		private class StoreItem implements AdapterRenderable {
			private int mGalleryId;
			private String mName;
			private String mAuthor;
			private boolean mIsFree;
			private boolean mPurchased;
			private boolean mHighlighted;
			private boolean mSocial;
			
			private StoreItem(GalleryInfo info) {
				mGalleryId = info.mId;
				mName = info.mName;
				mAuthor = info.mAuthor;
				mIsFree = info.isFree();
				mPurchased = info.mPurchased;
				// Only unpurchased galleries that are marked new start out highlighted.
				mHighlighted = !mPurchased && info.mNew;
				mSocial = info.isSocial();
			}
			
			@Override
			public char firstCharOfName() {
				return 0;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public int getItemViewType() {
				return 0;
			}

			@Override
			public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
				View view = cached_view;
				if (view == null) {
					view = View.inflate(context, R.layout.ft_stickers_store_item, null);
					// When FastResources.MAX_AVAILABLE_MEMORY is 64 or less, the drawing cache is
					// turned off on the newly inflated row.
					if (FastResources.MAX_AVAILABLE_MEMORY <= 64) {
						DrawingCacheSwitcher.disableDrawingCacheHierarchical(view);
					}
				}

				ImageView logo = (ImageView) view.findViewById(R.id.ft_gallery_logo);
				TextView title = (TextView) view.findViewById(R.id.ft_title);
				TextView author = (TextView) view.findViewById(R.id.ft_author);
				View buy_btn_container = view.findViewById(R.id.ft_btn_buy_container);
				View buy_btn_progress = view.findViewById(R.id.ft_btn_buy_progress);
				Button buy_btn = (Button) view.findViewById(R.id.ft_btn_buy);
				View bought_icon = view.findViewById(R.id.ft_bought_icon);
				View preview_progress = view.findViewById(R.id.ft_preview_progress);
				View social_icon = view.findViewById(R.id.ft_social_icon);
				
				// Highlighted titles get color 0xff33b5e5, all others black.
				title.setTextColor(mHighlighted ? 0xff33b5e5 : 0xff000000);
				Bitmap logo_bitmap = Galleries.getGalleryLogoIcon(mGalleryId);
				// The spinner stays until a logo exists; SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED
				// later matches the row through the logo tag set below.
				preview_progress.setVisibility(logo_bitmap == null ? View.VISIBLE : View.GONE);
				logo.setImageBitmap(logo_bitmap);
				logo.setTag(Integer.valueOf(mGalleryId));
				buy_btn.setOnClickListener(mBuyListener);
				// For a free gallery the label is fixed, and the button appears only once the
				// gallery is consumed.
				if (mIsFree) {
					buy_btn.setTag("free");
					boolean price_present = Galleries.isGalleryConsumed(mGalleryId);
					buy_btn.setText(FastResources.getString(R.string.ft_stickers_free_item));
					buy_btn.setVisibility(price_present? View.VISIBLE : View.GONE);
					buy_btn_progress.setVisibility(price_present? View.GONE : View.VISIBLE);
				} else {
					buy_btn.setTag("not_free");
					// For a paid gallery the price is looked up by SKU and requested when it is
					// empty; the button needs both a price and the consumed state.
					String sku_id = Galleries.constructGallerySKU(mGalleryId);
					String price = Galleries.getSkuPrice(sku_id);
					if (StringUtils.isEmpty(price)) {
						mIabFragment.requestSkuPrice(sku_id);
					}
					boolean price_present = !StringUtils.isEmpty(price);
					price_present = Galleries.isGalleryConsumed(mGalleryId) && price_present;
					buy_btn.setText(price);
					buy_btn.setVisibility(price_present ? View.VISIBLE : View.GONE);
					buy_btn_progress.setVisibility(price_present ? View.GONE : View.VISIBLE);
				}
				// The social icon is shown only for unpurchased, paid, social galleries.
				if (mPurchased) {
					social_icon.setVisibility(View.GONE);
				} else {
					social_icon.setVisibility((mSocial && !mIsFree)? View.VISIBLE : View.GONE);
				}
				buy_btn_container.setVisibility(mPurchased ? View.GONE : View.VISIBLE);
				// Replaces the "free"/"not_free" tag with the item itself, because mBuyListener
				// reads the StoreItem from the button's tag.
				buy_btn.setTag(this);
				bought_icon.setVisibility(mPurchased ? View.VISIBLE : View.GONE);
				title.setText(mName);
				author.setText(mAuthor);
				// onSignal matches visible rows by this gallery id tag.
				view.setTag(Integer.valueOf(mGalleryId));
				return view;
			}
			
		}

		private View.OnClickListener mBuyListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performBuyOperation((StoreItem) v.getTag());
			}
		};
	}

	/**
	 * Builds the rows as an optional "active" label followed by the items in mUserSort order, then
	 * an optional "hidden" label followed by the remaining purchased galleries in GalleryInfo's
	 * natural order. Example: mUserSort [5,2] with purchased {2,5,7} gives: label, 5, 2, label, 7.
	 */
	private class UserAdapter extends BaseAdapter {

		private List<AdapterRenderable> mList = new ArrayList<AdapterRenderable>();

		private UserAdapter() {
			Map<Integer, GalleryInfo> infos = Galleries.getPurchasedGalleriesForSort();
			int[] usersort = mUserSort;
			if (usersort.length > 0) {
				mList.add(new LabelSeparatorPadd(FastResources.getString(R.string.ft_stickers_active_category)));
				for (int gallery_id : usersort) {
					// Removing each listed id from the map leaves only the galleries that are not
					// in the user order; ids without a purchased gallery are skipped.
					GalleryInfo info = infos.remove(gallery_id);
					if (info != null) {
						mList.add(new UserItem(info, true));
					}					
				}
				// If no listed id matched, only the label was added, so it is dropped to avoid an
				// empty section.
				if (mList.size() == 1) {
					mList.remove(0); // remove "active category" label
				}
			}
			if (infos.size() > 0) {
				mList.add(new LabelSeparatorPadd(FastResources.getString(R.string.ft_stickers_hidden_category)));
				List<GalleryInfo> remainder = new ArrayList<GalleryInfo>();
				for (GalleryInfo info : infos.values()) {
					remainder.add(info);
				}
				Collections.sort(remainder);
				for (GalleryInfo info : remainder) {
					mList.add(new UserItem(info, false));
				}
			}
		}

		@Override
		public int getCount() {
			return mList.size(); 
		}

		@Override
		public AdapterRenderable getItem(int index) {
			return mList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false; // separators
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).isEnabled(position);
		}

		@Override
		public int getViewTypeCount() {
			// Declares three view types; each row reports its own type.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getItemViewType();
		}
		
		@Override
		public View getView(int index, View cached_view, ViewGroup parent) {
			return getItem(index).getView(parent.getContext(), index, cached_view, parent, this);
		}		

		/**
		 * One purchased gallery; mInUsersort records which section it was placed in.
		 */
		private class UserItem implements AdapterRenderable {
			private int mGalleryId;
			private String mName;
			private String mDesc;
			private boolean mInUsersort;
			
			private UserItem(GalleryInfo info, boolean in_usersort) {
				mGalleryId = info.mId;
				mName = info.mName;
				mDesc = info.mDesc;
				mInUsersort = in_usersort;
			}
			
			@Override
			public char firstCharOfName() {
				return 0;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public int getItemViewType() {
				return 0;
			}

			@Override
			public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
				View view = cached_view;
				if (view == null) {
					view = View.inflate(context, R.layout.ft_stickers_user_item, null);
					if (FastResources.MAX_AVAILABLE_MEMORY <= 64) {
						DrawingCacheSwitcher.disableDrawingCacheHierarchical(view);
					}
				}

				ImageButton add_remove_button = (ImageButton) view.findViewById(R.id.ft_gallery_mode);
				ImageView logo = (ImageView) view.findViewById(R.id.ft_gallery_logo);
				TextView title = (TextView) view.findViewById(R.id.ft_title);
				TextView desc = (TextView) view.findViewById(R.id.ft_desc);
				View drag_anchor = view.findViewById(R.id.ft_sticker_sort_anchor);
				View preview_progress = view.findViewById(R.id.ft_preview_progress);
				
				Bitmap logo_bitmap = Galleries.getGalleryLogoIcon(mGalleryId);
				preview_progress.setVisibility(logo_bitmap == null ? View.VISIBLE : View.GONE);
				logo.setImageBitmap(logo_bitmap);
				logo.setTag(Integer.valueOf(mGalleryId));
				// Active rows show the remove icon and hidden rows the add icon; the click below
				// calls the matching collection edit.
				add_remove_button.setImageResource(mInUsersort ? R.drawable.ft_ic_stickers_remove_from_collection : R.drawable.ft_ic_stickers_add_to_collection);
				// A new listener is attached on each bind, so a recycled view acts on the item
				// bound to it now.
				add_remove_button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mInUsersort) {
							removeFromUserCollection(mGalleryId);
						} else {
							addToUserCollection(mGalleryId);
						}
					}
				});
				title.setText(mName);
				desc.setText(mDesc);
				// getCount includes the labels and hidden rows. For example, one active item alone
				// gives 2 rows (label plus item), so no drag anchor is shown.
				drag_anchor.setVisibility(mInUsersort && (getCount() > 2) ? View.VISIBLE : View.GONE);
				return view;
			}
			
		}
	}

	/**
	 * Owns both list views, which are created once with the adapter. Each page wraps its list in a
	 * FrameLayout with a centered spinner that acts as the list's empty view.
	 */
	private class StickersPagerAdapter extends PagerAdapter {

		private StoreAdapter mStoreAdapter = new StoreAdapter(Galleries.getGalleriesForStore());
		private CharSequence mStoreTitle = FastResources.getText(R.string.ft_stickers_store_title);
		private CharSequence mMyStickersTitle = FastResources.getText(R.string.ft_stickers_mystickers_title);

		/**
		 * Inflated when the adapter is constructed, so onCreate can attach click listeners before
		 * the pager shows the pages.
		 */
		private SectionListView mStore = (SectionListView) View.inflate(StickersManagerActivity.this, R.layout.ft_styled_section_list_view, null);
		private DragSortListView mMyStickers = (DragSortListView) View.inflate(StickersManagerActivity.this, R.layout.ft_styled_drag_list_view, null);

		@SuppressLint("NewApi")
		private StickersPagerAdapter() {
			mStore.setAdapter(mStoreAdapter);
			mMyStickers.setAdapter(new UserAdapter());
			// from and to are list rows that include the "active" label;
			// moveGalleryInUserCollection turns the row into an index in mUserSort.
			mMyStickers.setDropListener(new DragSortListView.DropListener() {
				
				@Override
				public void drop(int from, int to) {
					if (from != to) {
						UserAdapter.UserItem item = (UserAdapter.UserItem) mMyStickers.getInputAdapter().getItem(from);
						moveGalleryInUserCollection(item.mGalleryId, to);
					}
				}
			});
		}

		/**
		 * Only currently visible rows are updated; other rows pick up the logo the next time
		 * getView binds them.
		 */
		private void updateGalleryLogo(int gallery_id, Bitmap logo) {
			updateGalleryLogoInList(mStore, gallery_id, logo);
			updateGalleryLogoInList(mMyStickers, gallery_id, logo);
		}

		private void updateGalleryLogoInList(ListView list, int gallery_id, Bitmap logo) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View v = list.getChildAt(i);
				ImageView img = (ImageView) v.findViewById(R.id.ft_gallery_logo);
				// Rows without a logo view, such as labels, are skipped because img is null.
				if (img != null && ((Integer) img.getTag()).intValue() == gallery_id) {
					View preview_progress = v.findViewById(R.id.ft_preview_progress);
					preview_progress.setVisibility(logo == null ? View.VISIBLE : View.GONE);
					img.setImageBitmap(logo);
				}
			}
		}

		/**
		 * Saves the scroll state of both lists under fixed keys that restoreState reads back.
		 */
		@Override
		public Parcelable saveState() {
			Bundle state = new Bundle();
			state.putParcelable("store_page", mStore.onSaveInstanceState());
			state.putParcelable("stickers_page", mMyStickers.onSaveInstanceState());
			return state;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			Bundle bundle = (Bundle) state;
			mStore.onRestoreInstanceState(bundle.getParcelable("store_page"));
			mMyStickers.onRestoreInstanceState(bundle.getParcelable("stickers_page"));
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its FrameLayout, so identity of the view is enough.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = container.getContext();
			switch (position) {
			case 0:
				FrameLayout l = new FrameLayout(context);

				ProgressBar p = new ProgressBar(context);
				p.setIndeterminate(true);
				p.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_medium_holo_inverse));
				
				l.addView(this.mStore, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				l.addView(p, new FrameLayout.LayoutParams(FastResources.intByDensity(32), FastResources.intByDensity(32), Gravity.CENTER));

				// The spinner stays visible while the list has no rows.
				mStore.setEmptyView(p);
				container.addView(l);

				return l;
			case 1:
				l = new FrameLayout(context);

				p = new ProgressBar(context);
				p.setIndeterminate(true);
				p.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_medium_holo_inverse));
				
				l.addView(this.mMyStickers, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				l.addView(p, new FrameLayout.LayoutParams(FastResources.intByDensity(32), FastResources.intByDensity(32), Gravity.CENTER));

				mMyStickers.setEmptyView(p);
				container.addView(l);

				return l;
			default:
				break;
			}
			return null;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		/**
		 * The titles are resolved once when the adapter is constructed.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return mStoreTitle;
			case 1:
				return mMyStickersTitle;
			}
			return null;
		}
	}

	/**
	 * For a free gallery the SKU is marked not consumed while verification runs, and set back to
	 * consumed on error. A paid gallery goes through IabFragment with REQUEST_CODE.
	 */
	private void performBuyOperation(StoreAdapter.StoreItem item) {
		if (item.mIsFree) {
			Galleries.setGallerySkuConsumed(Galleries.constructGallerySKU(item.mGalleryId), false);
			Galleries.performGalleryBuyVerificationAsync(item.mGalleryId, null, false, new Galleries.BuyVerificationListener() {
				
				@Override
				public void onSuccess() {
					CustomEventParams params = new CustomEventParams();
					params.putString("SetName", Galleries.getGalleryNameEn(item.mGalleryId));
					params.putString("SourceInfo", "from_Store");
					DevToDev.customEvent("Stickers set added", params);
					// The purchase time is passed in seconds: the milliseconds are divided by
					// 1000.
					Galleries.onGalleryPurchased(item.mGalleryId, TimeUtils.currentUTCNotAutoReset() / 1000);
				}
				
				@Override
				public void onError(int code) {
					Galleries.setGallerySkuConsumed(Galleries.constructGallerySKU(item.mGalleryId), true);
					ToastHelper.showShort("Error occured. Code is " + code);
				}
			});
		} else {
			mIabFragment.launchPurchaseFlow(item.mGalleryId, REQUEST_CODE);
		}
	}

	@Override
	public void onSignal(int code, Object... args) {
		switch (code) {

		case Signals.SIGNAL_STICKERS_GALLERIES_UPDATED:
		case Signals.SIGNAL_STICKERS_STOREORDER_UPDATED:
			if (mPageAdapter != null) {
				mPageAdapter.mStoreAdapter.fill(Galleries.getGalleriesForStore());
			}
			break;
			
		case Signals.SIGNAL_STICKERS_USERORDER_UPDATED:
			// args[0] is a Boolean; only false causes the order to be reloaded from storage and
			// the list rebuilt.
			if (!((Boolean) args[0]).booleanValue()) {
				readSavedUserSort();
			}
			break;

		case Signals.SIGNAL_STICKERS_LOGO_ICON_DOWNLOADED:
			if (mPageAdapter != null) {
				mPageAdapter.updateGalleryLogo((Integer) args[0], (Bitmap) args[1]);
			}
			break;

		case Signals.SIGNAL_STICKERS_PRICELIST_UPDATED:
			if (mPageAdapter != null) {
				// args are the gallery id and the price; only visible store rows whose tag matches
				// are patched, then the whole list is rebound.
				ListView list = mPageAdapter.mStore;
				int gallery_id = (Integer) args[0];
				String price = (String) args[1];
				for (int i = 0; i < list.getChildCount(); i++) {
					View v = list.getChildAt(i);
					if (gallery_id == (Integer) v.getTag()) {
						mPageAdapter.mStoreAdapter.updateItemPrice(v, price, gallery_id);
					}
				}
				mPageAdapter.mStoreAdapter.notifyDataSetChanged();
			}
			break;

		case Signals.SIGNAL_STICKERS_GALLERY_SKU_STATE_CHANGED:
			if (mPageAdapter != null) {
				ListView list = mPageAdapter.mStore;
				// args[0] is the gallery id whose SKU state changed.
				int gallery_id = (Integer) args[0];
				for (int i = 0; i < list.getChildCount(); i++) {
					View v = list.getChildAt(i);
					if (gallery_id == (Integer) v.getTag()) {
						mPageAdapter.mStoreAdapter.updateItemPriceButton(v, gallery_id);
					}
				}
				mPageAdapter.mStoreAdapter.notifyDataSetChanged();
			}
			break;

		}

	}

	/**
	 * to_index is a list row: row 0 is the "active" label and rows 1..n are the n active items, so
	 * a row greater than n lies in the hidden part and the gallery is removed. Otherwise row r
	 * becomes index r-1. Example: [5,2,9], dragging 9 to row 1 gives index 0, leaving [5,2] and
	 * then inserting to get [9,5,2]. A gallery not in mUserSort is only logged.
	 */
	private void moveGalleryInUserCollection(int gallery_id, int to_index) {
		if (to_index > mUserSort.length) {
			removeFromUserCollection(gallery_id);
		} else {
			if (to_index <= mUserSort.length && to_index > 0) {
				--to_index;
			}
			mSortSaveNeeded = true;
			ArrayList<Integer> temp_list = new ArrayList<Integer>();
			boolean modified = false;
			for (Integer i : mUserSort) {
				if (i.intValue() == gallery_id) {
					modified = true;
				} else {
					temp_list.add(i);
				}
			}
			temp_list.add(to_index, gallery_id);
			if (!modified) {
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Error occured while preparing to remove gallery " + gallery_id + " from user collection: gallery was not found in collection");
				}
			} else {
				mUserSort = new int[temp_list.size()];
				for (int i = 0; i < temp_list.size(); i++) {
					mUserSort[i] = temp_list.get(i).intValue();
				}
				if (mPageAdapter != null) {
					mPageAdapter.mMyStickers.setAdapter(new UserAdapter());
				}
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Modified user collection: " + ArrayUtils.arrayToString(mUserSort));
				}
				Galleries.saveUserSort(mUserSort);
			}
		}
	}

	/**
	 * Puts the id at the front of the order. Example: [5,2] plus 7 gives [7,5,2]. It is reached
	 * from the add button of hidden rows, whose ids were not in mUserSort when the adapter was
	 * built.
	 */
	private void addToUserCollection(int gallery_id) {
		mSortSaveNeeded = true;
		int[] new_sort = new int[mUserSort.length + 1];
		for (int i = 0; i < new_sort.length; i++) {
			if (i == 0) { // insert in the beginning
				new_sort[i] = gallery_id;
			} else {
				new_sort[i] = mUserSort[i - 1];
			}
		}
		mUserSort = new_sort;
		if (mPageAdapter != null) {
			mPageAdapter.mMyStickers.setAdapter(new UserAdapter());
		}
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Modified user collection: " + ArrayUtils.arrayToString(mUserSort));
		}
		Galleries.saveUserSort(mUserSort);
	}
	
	/**
	 * Marks the first matching slot with -1 and then copies every non-negative entry into an array
	 * one shorter, shifting entries after the mark down by one. Example: [7,5,2] minus 5 gives
	 * [7,-1,2] and then [7,2]. The loop variable is reused, so the method returns right after that
	 * match.
	 */
	private void removeFromUserCollection(int gallery_id) {
		for (int i = 0; i < mUserSort.length; i++) {
			if (mUserSort[i] == gallery_id) {
				mUserSort[i] = -1;
				boolean gallery_id_removed = false;
				int[] new_sort = new int[mUserSort.length - 1];
				for (i = 0; i < mUserSort.length; i++) {
					if (mUserSort[i] < 0) {
						gallery_id_removed = true;
					} else {
						if (gallery_id_removed) {
							new_sort[i - 1] = mUserSort[i];							
						} else {
							new_sort[i] = mUserSort[i];
						}
					}
				}
				mUserSort = new_sort;
				if (gallery_id_removed) {
					mSortSaveNeeded = true;
					if (mPageAdapter != null) {
						mPageAdapter.mMyStickers.setAdapter(new UserAdapter());
					}
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Modified user collection: " + ArrayUtils.arrayToString(mUserSort));
					}
					Galleries.saveUserSort(mUserSort);
				} else {
					if (LOG.isLogEnabled()) {
						LOG.DO(TAG, "Error occured while removing gallery " + gallery_id + " from user collection: gallery was not found in collection");
					}
				}
				return;
			}
		}
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Error occured while preparing to remove gallery " + gallery_id + " from user collection: gallery was not found in collection");
		}
	}

	/**
	 * Uses the same mark-and-compact scheme as removeFromUserCollection; an id that is not present
	 * is only logged.
	 */
	private void removeFromHighlighted(int gallery_id) {
		for (int i = 0; i < mHighlightedGalleries.length; i++) {
			if (mHighlightedGalleries[i] == gallery_id) {
				mHighlightedGalleries[i] = -1;
				boolean gallery_id_removed = false;
				int[] new_highlighted = new int[mHighlightedGalleries.length - 1];
				for (i = 0; i < mHighlightedGalleries.length; i++) {
					if (mHighlightedGalleries[i] < 0) {
						gallery_id_removed = true;
					} else {
						if (gallery_id_removed) {
							new_highlighted[i - 1] = mHighlightedGalleries[i];							
						} else {
							new_highlighted[i] = mHighlightedGalleries[i];
						}
					}
				}
				mHighlightedGalleries = new_highlighted;
				return;
			}
		}
		if (LOG.isLogEnabled()) {
			LOG.DO(TAG, "Error occured while preparing to remove gallery " + gallery_id + " from user collection: gallery was not found in collection");
		}
	}

	/**
	 * Reloads the saved order and rebuilds the My Stickers list, if the pager adapter exists.
	 */
	private void readSavedUserSort() {
		mUserSort = Galleries.getUserSortAsIntArray();
		if (mPageAdapter != null) {
			mPageAdapter.mMyStickers.setAdapter(new UserAdapter());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSortSaveNeeded) {
			Galleries.resortUserGalleries();
			mSortSaveNeeded = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Galleries.handleStoreVisited(mPageAdapter.mStoreAdapter.getGalleriesIds());
		mPageAdapter.mStore.setAdapter(null);
		mPageAdapter.mMyStickers.setAdapter(null);
		mPager.setAdapter(null);
		mPageAdapter = null;
		mIabFragment.setIabSetupListener(null);
		removeOnActivityResultListener(mOnActivityResultListener);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mUserSort = state.getIntArray("user_sort");
		mSortSaveNeeded = state.getBoolean("sort_save_needed");
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putIntArray("user_sort", mUserSort);
		state.putBoolean("sort_save_needed", mSortSaveNeeded);
		state.putIntArray("highlighted_galleries", mHighlightedGalleries);
	}

	/**
	 * Built with REQUEST_CODE, and forwards matching results to IabFragment together with that
	 * code.
	 */
	TalkActivity.OnActivityResultListener mOnActivityResultListener = new TalkActivity.OnActivityResultListener(REQUEST_CODE) {

		@Override
		public void onActivityResult(int resultCode, Intent data) {
			mIabFragment.onActivityResult(getRequestCode(), resultCode, data);
		}
	};
	
	private IabFragment mIabFragment;

	private void setupIabFragment() {
		// On billing setup success the store list is rebound, so paid rows without a price request
		// it again through requestSkuPrice.
		mIabFragment = IabFragment.findOrCreateFragment(getSupportFragmentManager());
		mIabFragment.setIabSetupListener(new IabFragment.IabSetupListener() {
			
			@Override
			public void onIabSetupSuccess() {
				mPageAdapter.mStoreAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onIabSetupError(String error_string) {
			}
		});
		// The free path in performBuyOperation reports its own "from_Store" source separately.
		mIabFragment.setSourceInfo("from_Direct");
	}

}
