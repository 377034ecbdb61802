/*
 * Builds the rows of a settings screen from an XML raw resource and serves them to a list as a
 * BaseAdapter. The constructor parses the resource into a Node tree, and parseSettings turns each
 * child node into a row object. The adapter hands enabled state, view type and view building on to
 * that row. Value rows re-read their stored value from SettingsManager every time they are drawn,
 * so a change saved by one of the static dialog fragments shows on the next redraw. Those dialogs
 * (NotifyDialog, FontDialog, ListDialog) show the choices and write the picked value back under
 * the setting's key string. Two rows are not read from XML: a version row, where three quick taps
 * switch debug logging and a long press opens a quit dialog, and a fixed-height margin row.
 */
package com.brarefen.im.utils.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.data.interfaces.AdapterRenderable;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.main.service.NotifyManager;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.adapters.FontSizeAdapter;
import com.brarefen.im.ui.adapters.RadioAdapter;
import com.brarefen.im.ui.controls.AlphaController;
import com.brarefen.im.ui.controls.CapsTextView;
import com.brarefen.im.ui.controls.SectionListView;
import com.brarefen.im.ui.dialogs.OkCancelDialog;
import com.brarefen.im.utils.BundleIntentTools;
import com.brarefen.im.utils.DialogsHelper;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.xml.Decompiler;
import com.brarefen.im.utils.xml.Node;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter implements SectionListView.SectionProvider {
	/**
	 * Request code given to the quit OkCancelDialog that the version row opens on long press, so
	 * the hosting activity can tell that dialog's result apart.
	 */
	public static final int RC_SETTINGS_ADAPTER = 67309;

	private Context mContext;
	/**
	 * Rows in display order; positions passed to getItem, isEnabled and getView index straight
	 * into this list.
	 */
	private List<AdapterRenderable> mList = new ArrayList<AdapterRenderable>();

	private static final String TAG = "SettingsAdapter";

	// pay attention to VIEW_TYPES_COUNT
	private static final int VIEW_TYPE_LABEL = 1;
	private static final int VIEW_TYPE_ACTIVITY = 2;
	private static final int VIEW_TYPE_CHECK = 3;
	private static final int VIEW_TYPE_LIST = 4;
	private static final int VIEW_TYPE_VERSION = 5;
	private static final int VIEW_TYPE_MARGIN = 6;
	private static final int VIEW_TYPE_NOTIFY_LIST = 7;
	private static final int VIEW_TYPE_FONT = 8;
	/**
	 * ListView needs getItemViewType to fall in the range 0 to getViewTypeCount() minus 1; the row
	 * types run from 1 to 8, so the count must be 9 even though type 0 is never used.
	 */
	private static final int VIEW_TYPES_COUNT = 9;

	/**
	 * Reads the whole raw resource into one string and parses it. Any exception from reading or
	 * parsing is printed and swallowed, which leaves the adapter with whatever rows were added
	 * before the failure, possibly none.
	 */
	public SettingsAdapter(Context context, int raw_settings_resource_id) {
		mContext = context;

		String settings_xml = NetTools.readContentCompletely(mContext.getResources().openRawResource(raw_settings_resource_id));
		
		try {

			Node main = Decompiler.decompile(new StringBuilder(settings_xml));
			parseSettings(main);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the top-level child nodes in document order and adds one row per recognised tag; tags
	 * with any other name are skipped without notice.
	 */
	private void parseSettings(Node main) {
		Context context = mContext;
		ArrayList<Node> entries = main.childs;
		Resources res = mContext.getResources();
		
		for(Node entry : entries) {
			try {
				String name = entry.getName();
				
				switch (name) {
					case "label" :
						mList.add(new Label(context, res, entry));
						break;
						
					case "activity" :
						mList.add(new ActivitySetting(context, res, entry));
						break;
						
					case "check" :
						mList.add(new CheckSetting(context, res, entry));
						break;
	
					case "list" :
						mList.add(new ListSetting(context, res, entry));
						break;
						
					case "notify" :
						mList.add(new NotifySetting(context, res, entry));
						break;
						
					case "font" :
						mList.add(new FontSetting(context, res, entry));
						break;
				}
			}
			catch(Exception ex) {
				if (LOG.isLogEnabled()) {
					LOG.DO(TAG, "Can't parse node: " + entry.compileLocal(), ex);
				}
				// A row that fails to build (for example a missing resource or a non-numeric
				// sound_id) ends the whole loop, so every entry after it in the XML is dropped,
				// not just the bad one.
				break;
			}
		}		
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public AdapterRenderable getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; every position reports 0.
		return 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Lets the ListView block clicks on label, version and margin rows, which return false here.
	 * Value rows return true even when their dependency is off; that state is kept separately in
	 * their no-argument isEnabled().
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled(position);
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Each row class returns one fixed type, so recycled views passed back to getView always
		// come from a row of the same class and carry the layout that class expects.
		return getItem(position).getItemViewType();
	}

	@Override
	public View getView(int position, View cached_view, ViewGroup parent) {
		// Passes this adapter along so a row can reach it from its own getView.
		return getItem(position).getView(mContext, position, cached_view, parent, this);
	}

	/**
	 * Appends after the XML rows; call notifyDataSetChanged afterwards if the list is already
	 * showing.
	 */
	public void add(AdapterRenderable item) {
		mList.add(item);
	}

	public void addVersionLabel() {
		mList.add(new VersionLabel());
	}
	
	public void addMargin() {
		mList.add(new MarginItem());
	}

	/**
	 * Label rows are the section headers; hasSections returns false, and the other section methods
	 * return null or 0.
	 */
	@Override
	public boolean itIsSection(int position) {
		return getItem(position) instanceof Label;
	}

	@Override
	public boolean hasSections() {
		return false;
	}

	@Override
	public String getSectionLabel(int position) {
		return null;
	}

	@Override
	public int useCategoriesFromAdapter() {
		return 0;
	}

	@Override
	public int getCategoryTopOffset() {
		return 0;
	}

	@Override
	public View getSectionView(int position, View cached_view, ViewGroup parent) {
		return null;
	}
	
	/**
	 * A boolean setting row. The id attribute names a string resource whose resource id is the
	 * SettingsManager key. An optional dependency attribute names another boolean setting that
	 * must be true for this row to look enabled.
	 */
	protected static class CheckSetting implements AdapterRenderable, SettingItem {
		protected String mId;
		protected int mSettingIdRes;
		protected String mTitle;
		protected String mDesc;
		protected int mDependencyIdRes;
		protected boolean mEnabled;
		protected boolean mChecked;
		
		/**
		 * Every attribute holds a string resource name, which is turned into an id with
		 * getIdentifier in this app's package. A name that does not resolve gives id 0.
		 */
		private CheckSetting(Context context, Resources res, Node entry) {
			String id_res_string = entry.getParameterSafe("id");
			String dependency_res_string = entry.getParameterSafe("dependency");
			String text_res_string = entry.getParameterSafe("text");
			String desc_res_string = entry.getParameterSafe("desc");
			
			int key_res_id = res.getIdentifier(id_res_string,  "string", context.getPackageName());
			mSettingIdRes = key_res_id;
			mId = FastResources.getString(key_res_id);
			mTitle = FastResources.getString(res.getIdentifier(text_res_string, "string", context.getPackageName()));
			// When there is no dependency, mDependencyIdRes stays 0, and prepareSetting reads 0 as
			// always enabled. A dependency name that does not resolve also gives 0 and so is
			// treated the same way.
			if(!StringUtils.isEmpty(dependency_res_string)) {
				mDependencyIdRes = res.getIdentifier(dependency_res_string, "string", context.getPackageName());
			}

			// Without a desc attribute mDesc stays null, and getView then hides the description
			// line.
			if (!StringUtils.isEmpty(desc_res_string)) {
				mDesc = FastResources.getString(res.getIdentifier(desc_res_string, "string", context.getPackageName()));
			}
			
			prepareSetting();
		}

		/**
		 * Re-reads both the checked state and the dependency's value from SettingsManager; it runs
		 * at build time and again on every getView, so the row follows changes saved elsewhere.
		 */
		private void prepareSetting() {
			mChecked = SettingsManager.getBooleanSetting(mSettingIdRes);

			if(mDependencyIdRes == 0) {
				mEnabled = true;
			}
			else {
				mEnabled = SettingsManager.getBooleanSetting(mDependencyIdRes);
			}
		}
		
		/**
		 * Dependency-based state from prepareSetting, unlike isEnabled(int), which always lets the
		 * row take clicks.
		 */
		@Override
		public boolean isEnabled()
		{
			return mEnabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_CHECK;
		}

		@Override
		public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
			View view = cached_view;
			
			if (view == null) {
				view = View.inflate(context, R.layout.ft_setting_check, null);
			}

			// Refreshed before binding, because a recycled view may have shown another row, and
			// the stored value may have changed since the last draw.
			prepareSetting();

			TextView title = (TextView) view.findViewById(R.id.ft_title);
			TextView desc = (TextView) view.findViewById(R.id.ft_desc);
			CheckBox check = (CheckBox) view.findViewById(R.id.ft_check);
			AlphaController alpha_controller = (AlphaController) view.findViewById(R.id.ft_alpha_controller);

			title.setText(mTitle);
			desc.setText(mDesc);
			desc.setVisibility(mDesc == null ? View.GONE : View.VISIBLE);
			check.setChecked(mChecked);
			check.setEnabled(mEnabled);
			// A disabled row is dimmed to half opacity and its checkbox is disabled, but the list
			// item itself stays clickable.
			alpha_controller.applyAlpha(mEnabled ? 1F : 0.5f);
			
			return view;
		}
	}
	
	/**
	 * A single-choice string setting. The labels and values attributes name two string-array
	 * resources read as parallel arrays, so labels[i] is shown for values[i].
	 */
	protected static class ListSetting implements AdapterRenderable {
		protected String mId;
		protected int mSettingIdRes;
		protected String mTitle;
		protected String mDesc;
		protected int mDependencyIdRes;
		protected boolean mEnabled;
		protected String mValue;
		protected String[] mLabels;
		protected String[] mValues;
		protected int mSelectedIndex;
		
		private ListSetting(Context context, Resources res, Node entry) {
			String id_res_string = entry.getParameterSafe("id");
			String text_res_string = entry.getParameterSafe("text");
			String dependency_res_string = entry.getParameterSafe("dependency");
			String labels_res_string = entry.getParameterSafe("labels");
			String values_res_string = entry.getParameterSafe("values");
			
			int key_res_id = res.getIdentifier(id_res_string, "string", context.getPackageName());
			mSettingIdRes = key_res_id;
			mId = FastResources.getString(key_res_id);
			mTitle = FastResources.getString(res.getIdentifier(text_res_string, "string", context.getPackageName()));
			if(!StringUtils.isEmpty(dependency_res_string)) {
				mDependencyIdRes = res.getIdentifier(dependency_res_string, "string", context.getPackageName());
			}
			// Only a first read; prepareSetting fills mDesc and mSelectedIndex later, on each
			// getView.
			mValue = SettingsManager.getStringSetting(key_res_id);
			
			mLabels = res.getStringArray(res.getIdentifier(labels_res_string, "array", context.getPackageName()));
			mValues = res.getStringArray(res.getIdentifier(values_res_string, "array", context.getPackageName()));
		}

		/**
		 * Finds the stored value in mValues and takes the label at the same index as the
		 * description. For example, values {"s","m","l"} with "m" stored gives index 1 and
		 * labels[1]. If several entries match, the last one wins. If none match, mDesc and
		 * mSelectedIndex keep their earlier values: null and 0 on the first draw.
		 */
		private void prepareSetting() {
			String value = SettingsManager.getStringSetting(mSettingIdRes);
			mValue = value;
			
			for(int i = 0; i < mValues.length; i++) {
				if(mValues[i].equals(value)) {
					mDesc = mLabels[i];
					mValue = mValues[i];
					mSelectedIndex = i;
				}
			}
			
			// Same rule as CheckSetting: dependency id 0 means always enabled, otherwise the row
			// follows that boolean setting.
			if(mDependencyIdRes == 0) {
				mEnabled = true;
			}
			else {
				mEnabled = SettingsManager.getBooleanSetting(mDependencyIdRes);
			}
		}
		
		public boolean isEnabled()
		{
			return mEnabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_LIST;
		}

		@Override
		public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
			View view = cached_view;
			
			if (view == null) {
				view = View.inflate(context, R.layout.ft_setting_list, null);
			}

			TextView title = (TextView) view.findViewById(R.id.ft_title);
			TextView desc = (TextView) view.findViewById(R.id.ft_desc);
			AlphaController alpha_controller = (AlphaController) view.findViewById(R.id.ft_alpha_controller);

			// Must run before the text is bound, since mDesc only gets its value here.
			prepareSetting();
			
			title.setText(mTitle);
			desc.setText(mDesc);
			desc.setVisibility(mDesc == null ? View.GONE : View.VISIBLE);

			alpha_controller.applyAlpha(mEnabled ? 1F : 0.5f);
			
			return view;
		}
	}

	/**
	 * Has the same fields and parsing as ListSetting. Only its view type differs, which lets the
	 * screen that handles clicks tell font rows apart from plain list rows.
	 */
	public static class FontSetting implements AdapterRenderable {
		protected String mId;
		protected int mSettingIdRes;
		protected String mTitle;
		protected String mDesc;
		protected int mDependencyIdRes;
		protected boolean mEnabled;
		protected String mValue;
		protected String[] mLabels;
		protected String[] mValues;
		protected int mSelectedIndex;
		
		private FontSetting(Context context, Resources res, Node entry) {
			String id_res_string = entry.getParameterSafe("id");
			String text_res_string = entry.getParameterSafe("text");
			String dependency_res_string = entry.getParameterSafe("dependency");
			String labels_res_string = entry.getParameterSafe("labels");
			String values_res_string = entry.getParameterSafe("values");
			
			int key_res_id = res.getIdentifier(id_res_string, "string", context.getPackageName());
			mSettingIdRes = key_res_id;
			mId = FastResources.getString(key_res_id);
			mTitle = FastResources.getString(res.getIdentifier(text_res_string, "string", context.getPackageName()));
			if(!StringUtils.isEmpty(dependency_res_string)) {
				mDependencyIdRes = res.getIdentifier(dependency_res_string, "string", context.getPackageName());
			}
			mValue = SettingsManager.getStringSetting(key_res_id);
			
			mLabels = res.getStringArray(res.getIdentifier(labels_res_string, "array", context.getPackageName()));
			mValues = res.getStringArray(res.getIdentifier(values_res_string, "array", context.getPackageName()));
		}

		private void prepareSetting() {
			String value = SettingsManager.getStringSetting(mSettingIdRes);
			mValue = value;
			
			for(int i = 0; i < mValues.length; i++) {
				if(mValues[i].equals(value)) {
					mDesc = mLabels[i];
					mValue = mValues[i];
					mSelectedIndex = i;
				}
			}
			
			if(mDependencyIdRes == 0) {
				mEnabled = true;
			}
			else {
				mEnabled = SettingsManager.getBooleanSetting(mDependencyIdRes);
			}
		}
		
		public boolean isEnabled()
		{
			return mEnabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_FONT;
		}

		@Override
		public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
			View view = cached_view;
			
			if (view == null) {
				// Uses the same layout as list rows; the separate view type keeps its recycled
				// views apart anyway.
				view = View.inflate(context, R.layout.ft_setting_list, null);
			}

			TextView title = (TextView) view.findViewById(R.id.ft_title);
			TextView desc = (TextView) view.findViewById(R.id.ft_desc);
			AlphaController alpha_controller = (AlphaController) view.findViewById(R.id.ft_alpha_controller);

			prepareSetting();
			
			title.setText(mTitle);
			desc.setText(mDesc);
			desc.setVisibility(mDesc == null ? View.GONE : View.VISIBLE);

			alpha_controller.applyAlpha(mEnabled ? 1F : 0.5f);
			
			return view;
		}
	}

	/**
	 * A section header row that takes no clicks and shows the title through
	 * CapsTextView.setTextCaps.
	 */
	protected static class Label implements AdapterRenderable {
		private String mTitle;
		private int mPaddingSide;
		private int mPaddingSmall;
		private int mPaddingBig;

		private Label(Context context, Resources res, Node entry) {
			String text_res_string = entry.getParameterSafe("text");
			mTitle = FastResources.getString(res.getIdentifier(text_res_string, "string", context.getPackageName()));
			
			// Density-scaled paddings are worked out once here rather than on every bind: 8 units
			// at the sides, 5 above the first row and 20 above later ones.
			mPaddingSide = FastResources.intByDensity(8);
			mPaddingSmall = FastResources.intByDensity(5);
			mPaddingBig = FastResources.intByDensity(20);
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_LABEL;
		}

		@Override
		public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
			View view = cached_view;
			if (view == null) {
				view = View.inflate(context, R.layout.ft_settings_label, null);
			}

			// Recycled views are padded again each time, because the same view can move between
			// position 0 (small top gap) and a later position (large top gap).
			view.setPadding(mPaddingSide, position == 0 ? mPaddingSmall : mPaddingBig, mPaddingSide, 0);
			
			CapsTextView title = (CapsTextView) view.findViewById(R.id.ft_title);
			// The title view is looked up with a null check, so a label layout without ft_title
			// still shows as an empty padded row.
			if (title != null) {
				title.setTextCaps(mTitle);
			}
			return view;
		}
	}

	/**
	 * A row that stands for another screen, named by its activity attribute, with an optional
	 * icon. Helper objects loaded by class name can add a description, an inline on/off switch and
	 * a counter badge.
	 */
	protected static class ActivitySetting implements AdapterRenderable {
		protected String mTitle;
		private Drawable mIcon;
		private SettingDescriptionProvider mDescriptionProvider;
		private String mFastSwitchProviderClass;
		private SettingFastSwitchProvider mFastSwitchProvider;
		private SettingStickersCounterProvider mCounterProvider;
		protected String mActivityClassPath;
		
		private ActivitySetting(Context context, Resources res, Node entry) {
			String counter_string = entry.getParameterSafe("counter");
			String fast_switch_provider_string = entry.getParameterSafe("fast_switch");
			String icon_res_string = entry.getParameterSafe("icon");
			String text_res_string = entry.getParameterSafe("text");
			String desc_provider_string = entry.getParameterSafe("desc_provider");

			// The icon is optional; with no icon attribute mIcon stays null and getView hides the
			// image.
			mIcon = StringUtils.isEmpty(icon_res_string) ? null : FastResources.getDrawable(res.getIdentifier(icon_res_string, "drawable", context.getPackageName()));
			mTitle = FastResources.getString(res.getIdentifier(text_res_string, "string", context.getPackageName()));
			mActivityClassPath = entry.getParameterSafe("activity");
	
			if (!StringUtils.isEmpty(desc_provider_string)) {
				try {
		            // The description provider is loaded by class name and built through a
		            // constructor that takes one String, called here with null. Any failure is
		            // swallowed and leaves the provider null, so the description line stays
		            // hidden.
		            Class<?> clazz = SettingsAdapter.class.getClassLoader().loadClass(desc_provider_string);
		            Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);

		            mDescriptionProvider = (SettingDescriptionProvider) constructor.newInstance(new Object[]{null});
				} catch (Throwable e) {
				}
			}
			
			if(!StringUtils.isEmpty(fast_switch_provider_string)) {
				mFastSwitchProviderClass = fast_switch_provider_string;
				try {
		            // The class name is kept even if loading fails, so getFastSwitchProvider still
		            // reports it while mFastSwitchProvider stays null and the switch is hidden.
		            Class<?> clazz = SettingsAdapter.class.getClassLoader().loadClass(mFastSwitchProviderClass);
		            Constructor<?> constructor = clazz.getDeclaredConstructor();
		            mFastSwitchProvider = (SettingFastSwitchProvider)constructor.newInstance();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if(!StringUtils.isEmpty(counter_string)) {
				try {
					// The counter provider needs a no-argument constructor; on failure the stack
					// trace is printed and the badge stays hidden.
					Class<?> clazz = SettingsAdapter.class.getClassLoader().loadClass(counter_string);

					Constructor<?> constructor = clazz.getDeclaredConstructor();
					mCounterProvider = (SettingStickersCounterProvider) constructor.newInstance();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		/**
		 * Returns the configured class name, not the built provider instance.
		 */
		public String getFastSwitchProvider() {
			return mFastSwitchProviderClass;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_ACTIVITY;
		}

		@Override
		public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
			View view = cached_view;
			if (view == null) {
				view = View.inflate(context, R.layout.ft_setting_activity, null);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.ft_icon);
			TextView title = (TextView) view.findViewById(R.id.ft_title);
			TextView desc = (TextView) view.findViewById(R.id.ft_desc);
			CheckBox fast_switch = (CheckBox)view.findViewById(R.id.ft_fast_switcher);
			TextView counter = (TextView)view.findViewById(R.id.ft_counter);

			if (mIcon == null) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageDrawable(mIcon);
			}

			title.setText(mTitle);

			// Asked on every bind, so a provider can return text that changes between redraws;
			// null or empty text hides the line.
			String description = mDescriptionProvider == null ? null : mDescriptionProvider.getDescription();

			if (StringUtils.isEmpty(description)) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);
				desc.setText(description);
			}
			
			if(mFastSwitchProvider == null) {
				fast_switch.setVisibility(View.GONE);
			}
			else {
				fast_switch.setVisibility(View.VISIBLE);
				// The checked state is set before this row's listener is attached, so showing the
				// current state does not call this provider's proceed methods.
				fast_switch.setChecked(mFastSwitchProvider.isEnabledNow());
				fast_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						if(checked) {
							mFastSwitchProvider.proceedEnabled();
						}
						else {
							mFastSwitchProvider.proceedDisabled();
						}
					}
				});
			}	

			// A value of 0 hides the badge just as a missing provider does; any other value is
			// shown as its decimal text.
			if(mCounterProvider == null || mCounterProvider.getValue() == 0) {
				counter.setVisibility(View.GONE);
			}
			else {
				counter.setVisibility(View.VISIBLE);
				counter.setText(String.valueOf(mCounterProvider.getValue()));
			}
			
			return view;
		}
	}

	/**
	 * A notification-sound setting. The stored string is one of three fixed values
	 * (VALUE_DISABLED, VALUE_SYSTEM_DEFAULT, or VALUE_4TALK_DEFAULT for a sound shipped with the
	 * app), or else the content URI string of a device notification ringtone.
	 */
	public static class NotifySetting implements AdapterRenderable {
		public static final String VALUE_4TALK_DEFAULT = "4talk";
		public static final String VALUE_DISABLED = "none";
		public static final String VALUE_SYSTEM_DEFAULT = "system";
		
		protected String mTitle;
		protected int mSettingIdRes;
		protected String mId;
		protected String mDesc;
		protected int mDependencyIdRes;
		protected boolean mEnabled;
		protected String mValue;
		protected int mSoundId;
		private Context mContext;
		
		private NotifySetting(Context context, Resources res, Node entry) {
			mContext = context;
			String id_res_string = entry.getParameterSafe("id");
			// sound_id is required and must be an integer. If it is missing or not a number, this
			// throws, and parseSettings stops adding rows.
			mSoundId = Integer.parseInt(entry.getParameterSafe("sound_id"));
			String text_res_string = entry.getParameterSafe("text");
			String dependency_res_string = entry.getParameterSafe("dependency");
            int key_res_id = res.getIdentifier(id_res_string, "string", context.getPackageName());

            mSettingIdRes = key_res_id;
			mId = FastResources.getString(key_res_id);
			mTitle = FastResources.getString(res.getIdentifier(text_res_string, "string", context.getPackageName()));
			if (!StringUtils.isEmpty(dependency_res_string)) {
				mDependencyIdRes = res.getIdentifier(dependency_res_string, "string", context.getPackageName());
			}
			mValue = SettingsManager.getStringSetting(key_res_id);
			// A placeholder only; prepareSetting always replaces it before the row is drawn.
			mDesc = "Unavailable";
		}
		
		/**
		 * Finds the title of the device notification ringtone whose URI matches. Each row's URI is
		 * built by adding the row's id to its base URI, the same way NotifyDialog.NotifyEntry
		 * builds them, so the strings compare equal. Returns "Unnamed" when nothing matches or the
		 * matching title is empty.
		 */
		private String getRingtoneTitle(String uri) {
			RingtoneManager manager = new RingtoneManager(mContext);
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = manager.getCursor();
	
			String res = "Unnamed";
			cursor.moveToFirst();
	    	for(int i = 0; i < cursor.getCount(); i++){
	    		 String ringtoneURI=cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
	    		 long ringID=cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
	               // The cursor's URI column holds a base URI; adding the row id gives the
	               // per-sound URI that the dialog stores as the setting value.
	               Uri ringtoneUri=ContentUris.withAppendedId(Uri.parse(ringtoneURI),ringID);
	               if(ringtoneUri.toString().equals(uri)) {
	            	   res=cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
	            	   if(StringUtils.isEmpty(res)) {
	            		   res = "Unnamed";
	            	   }

	       				// Closed on the early return as well as after the loop, so the cursor is
	       				// released on both paths.
	       				cursor.close();
	       				return res;
	               }
	               else {
	            	   cursor.moveToNext();
	               }
	    	}
			cursor.close();
			
			return res;
		}
		
		private void prepareSetting() {
			String value = SettingsManager.getStringSetting(mSettingIdRes);
			mValue = value;
			
			// The three fixed values map to localized labels. Any other string is treated as a
			// ringtone URI, and its title is looked up through a query on every bind.
			switch(value) {
				case "none":
					mDesc = FastResources.getString(R.string.ft_notify_sound_type_none);
					break;
					
				case "system":
					mDesc = FastResources.getString(R.string.ft_notify_sound_type_system);
					break;
					
				case "4talk":
					mDesc = FastResources.getString(R.string.ft_notify_sound_type_4talk);
					break;
					
				default:
					mDesc = getRingtoneTitle(value);
			}
			
			if(mDependencyIdRes == 0) {
				mEnabled = true;
			}
			else {
				mEnabled = SettingsManager.getBooleanSetting(mDependencyIdRes);
			}
		}
		
		public boolean isEnabled()
		{
			return mEnabled;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_NOTIFY_LIST;
		}

		@Override
		public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
			View view = cached_view;

			if (view == null) {
				// Shares the list-row layout (title, description, alpha controller); its own view
				// type keeps recycled views apart from list and font rows.
				view = View.inflate(context, R.layout.ft_setting_list, null);
			}

			TextView title = (TextView) view.findViewById(R.id.ft_title);
			TextView desc = (TextView) view.findViewById(R.id.ft_desc);
			AlphaController alpha_controller = (AlphaController) view.findViewById(R.id.ft_alpha_controller);

			prepareSetting();
			
			title.setText(mTitle);
			desc.setText(mDesc);
			desc.setVisibility(mDesc == null ? View.GONE : View.VISIBLE);

			alpha_controller.applyAlpha(mEnabled ? 1F : 0.5f);
			
			return view;
		}
	}
	
	/**
	 * The version and about row. It takes no list clicks, but its view has its own click and
	 * long-click listeners.
	 */
	private static class VersionLabel implements AdapterRenderable {
		private int mClickCounter = 0;
		/**
		 * Time in milliseconds handed over with mResetTask after each tap that does not complete
		 * the three-tap run. Every such tap removes the pending reset and posts it again, so the
		 * count is kept only while taps keep coming.
		 */
		private long mResetDelay = 500;

		private MTTask mResetTask = new MTTask() {

			@Override
			public void execute() {
				mClickCounter = 0;
			}
		};

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_VERSION;
		}

		@Override
		public View getView(final Context context, int position, View cached_view, View parent, Object adapter) {
			// Each rebind starts the tap count again from zero.
			mClickCounter = 0;

			View view = cached_view;
			if (view == null) {
				view = View.inflate(context, R.layout.ft_settings_about_layout, null);

				// Listeners are attached only when the view is first inflated; a recycled view
				// keeps the ones set then.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clicked) {
						mClickCounter++;

						// On the third tap, the debug-log boolean is flipped and a toast shows the
						// new state. For example, if the setting was true, it is stored as false
						// and the toast says "OFF".
						if (mClickCounter == 3) {
							mClickCounter = 0;

							boolean log_setting = SettingsManager.getBooleanSetting(R.string.ft_use_log_new_bool);
							SettingsManager.putBoolean(R.string.ft_use_log_new_bool, !log_setting);

							if (log_setting) {
								ToastHelper.showShort("Debug logs: OFF");
							} else {
								ToastHelper.showShort("Debug logs: ON");
							}
						} else {								
							MT.remove(mResetTask);
							MT.post(mResetTask, mResetDelay);
						}
					}
				});

				view.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View clicked) {
						// Casts the context to TalkActivity, so this row must be shown inside that
						// activity; the dialog carries RC_SETTINGS_ADAPTER so its result can be
						// told apart.
						new OkCancelDialog.Builder((TalkActivity) context, true).setRequestCode(RC_SETTINGS_ADAPTER).setTitle(R.string.ft_main_menu_quit)
								.setMessage(R.string.ft_quit_dialog_text).show();
						
						return true;
					}
				});
			}

			return view;
		}
	}

	/**
	 * A blank, non-clickable spacer 20 density units high; it is created in code, since it needs
	 * no layout resource.
	 */
	private static class MarginItem implements AdapterRenderable {
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public char firstCharOfName() {
			return (char) 0;
		}

		@Override
		public int getItemViewType() {
			return VIEW_TYPE_MARGIN;
		}

		@Override
		public View getView(Context context, int position, View cached_view, View parent, Object adapter) {
			View view = cached_view;
			
			if (view == null) {
				view = new View(context);
				
				AbsListView.LayoutParams layout_params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, FastResources.intByDensity(20));
				view.setLayoutParams(layout_params);
			}

			return view;
		}
		
	}

	/**
	 * A picker for a notification sound. It lists the three fixed choices and then every device
	 * notification ringtone, plays a preview of each pick, and on OK writes the chosen value under
	 * the setting key. Positions 0 to 2 are the fixed choices, and position n of 3 or more is
	 * ringtone mList[n - 3].
	 */
	public static class NotifyDialog extends DialogFragment {
		private static final String AK_SOUND_TYPE = "sound_type";
		private static final String AK_SETTING_ID = "setting_id";
		private static final String AK_RAW_SETTING_ID = "raw_setting_id";
		private static final String AK_PREVIEW = "preview";
		private static final String AK_PREVIEW_INDEX = "preview_index";
		private String mCurrentValue;
		private NotifyEntry[] mList;
		private int mPreviewIndex;
		private NotifyPreview mPreview;
		private RadioAdapter mAdapter;
		private String mSettingId;
		private int mRawSettingId;
		private int mSoundType;

		/**
		 * Arguments go in a Bundle, so they survive fragment recreation. setting_id is the key
		 * string used for writing, raw_setting_id is the resource id used for reading, and
		 * sound_type picks the bundled sound to preview.
		 */
		public static void show(TalkActivity activity, String setting_id, int raw_setting_id, int sound_type) {
			NotifyDialog dialog = new NotifyDialog();
			Bundle bundle = new Bundle();
			bundle.putString(AK_SETTING_ID, setting_id);
			bundle.putInt(AK_RAW_SETTING_ID, raw_setting_id);
			bundle.putInt(AK_SOUND_TYPE, sound_type);
			dialog.setArguments(bundle);
			dialog.show(activity.getSupportFragmentManager(), null);
		}
		
		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);

			// After recreation the preview index and the preview object are both restored, so the
			// user's unsaved pick survives a rotation.
			if(state != null) {
				mPreviewIndex = state.getInt(AK_PREVIEW_INDEX);
				mPreview = (NotifyPreview) BundleIntentTools.removeObject(state, AK_PREVIEW);
			}
			else {
				// -1 means no pick has been made yet; onCreateView then starts from the stored
				// value.
				mPreviewIndex = -1;
			}
			
			Bundle args = getArguments();
			mSettingId = args.getString(AK_SETTING_ID);
			mRawSettingId = args.getInt(AK_RAW_SETTING_ID);
			mSoundType = args.getInt(AK_SOUND_TYPE);
			// The stored value is read once here and used to find the first selection.
			mCurrentValue = SettingsManager.getStringSetting(mRawSettingId);
			
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
		}

		@Override
		public void onSaveInstanceState(Bundle state) {
			super.onSaveInstanceState(state);
			state.putInt(AK_PREVIEW_INDEX, mPreviewIndex);
			BundleIntentTools.putObject(state, AK_PREVIEW, mPreview);
		}
		
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle state) {
			Dialog result = super.onCreateDialog(state);
			// Touching outside the dialog dismisses it without writing anything.
			result.setCanceledOnTouchOutside(true);
			return result;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		    final Context context = getActivity();
		    // Queries the device notification ringtones again on each view creation; the three
		    // fixed entries are added before them.
		    RingtoneManager manager = new RingtoneManager(context);
			manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = manager.getCursor();
			RadioAdapter adapter = new RadioAdapter(context);			
			adapter.put(FastResources.getString(R.string.ft_notify_sound_type_none), 2);
			adapter.put(FastResources.getString(R.string.ft_notify_sound_type_4talk), 0);
			adapter.put(FastResources.getString(R.string.ft_notify_sound_type_system), 1);
			// entries is parallel to the ringtone part of the list: ringtone row i is at adapter
			// position i + 3, which is why the handlers below subtract 3.
			NotifyEntry[] entries = new NotifyEntry[cursor.getCount()];
			int i;
			cursor.moveToFirst();
			
	    	for(i = 0; i < cursor.getCount(); i++){
	    		NotifyEntry entry = new NotifyEntry(cursor); 
	    		entries[i] = entry;
	    		adapter.put(entry.mTitle, i + 3);
	    		cursor.moveToNext();
	    	}
			cursor.close();
			int index;
			
			// Restored from the preview index if there is one, otherwise mapped from the stored
			// value. If the stored ringtone is no longer on the device, this gives -1 and nothing
			// is selected.
			if(mPreviewIndex < 0) {
				index = getRingtoneIndex(context, mCurrentValue);
			}
			else {
				index = mPreviewIndex;
			}
			
			// Copies the starting index into mPreviewIndex, so pressing OK without picking
			// anything writes back the same choice. It stays negative if the stored ringtone was
			// not found.
			if(mPreviewIndex < 0) {
				mPreviewIndex = index;
			}
			
			adapter.setSelectedIndex(index);
			mAdapter = adapter;
			mList = entries;
			
			// The first handler updates the radio selection and starts a preview; the second is
			// the OK button.
			return DialogsHelper.createSilentListOkDialogLayout(context, null, mAdapter, index, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					mPreviewIndex = position;
					mAdapter.setSelectedIndex(position);
					mAdapter.notifyDataSetChanged();
					
					// Stops the previous preview before starting a new one, so two sounds never
					// play at once.
					if(mPreview != null) {
						mPreview.stop();
					}

					// Position 0 plays nothing, 1 plays the sound shipped with the app, 2 plays
					// the system default, and any higher position plays the ringtone URI at
					// position - 3.
					switch(position) {
						case 0:
							break;
							
						case 1:
							mPreview = new NotifyPreview(NotifySetting.VALUE_4TALK_DEFAULT, mSoundType);
							break;
							
						case 2:
							mPreview = new NotifyPreview(NotifySetting.VALUE_SYSTEM_DEFAULT, mSoundType);
							break;
							
						default:
							mPreview = new NotifyPreview(mList[position - 3].mUri, mSoundType);
					}
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					// Ignores the tap while the activity is saving its state, so the dialog is not
					// dismissed then; the user can tap again later.
					if(((TalkActivity)getActivity()).isSavingState()) {
						return;
					}
					
					NotifyDialog.this.dismiss();
					
					// Maps the final index back to a stored value, the reverse of
					// getRingtoneIndex. For example, index 5 stores mList[2].mUri.
					switch(mPreviewIndex) {
						case 0:
							SettingsManager.putString(mSettingId, NotifySetting.VALUE_DISABLED);
							break;
							
						case 1:
							SettingsManager.putString(mSettingId, NotifySetting.VALUE_4TALK_DEFAULT);
							break;
							
						case 2:
							SettingsManager.putString(mSettingId, NotifySetting.VALUE_SYSTEM_DEFAULT);
							break;
							
						default:
							// a negative index means the stored ringtone was not found
							if(mPreviewIndex >= 3) {
								SettingsManager.putString(mSettingId, mList[mPreviewIndex - 3].mUri);
							}
					}
				}
			});
		}

		/**
		 * Turns a stored value into a list position: the fixed values go to 0, 1 and 2, and a
		 * ringtone URI goes to its cursor row plus 3. Returns -1 if no ringtone row builds a URI
		 * equal to the value.
		 */
		private int getRingtoneIndex(Context context, String uri) {
			switch(uri) {
				case NotifySetting.VALUE_DISABLED:
					return 0;
					
				case NotifySetting.VALUE_4TALK_DEFAULT:
					return 1;
					
				case NotifySetting.VALUE_SYSTEM_DEFAULT:
					return 2;

				default:
					RingtoneManager manager = new RingtoneManager(context);
					manager.setType(RingtoneManager.TYPE_NOTIFICATION);
					Cursor cursor = manager.getCursor();
					cursor.moveToFirst();
					
			    	// Builds each URI the same way NotifyEntry does, so a match here lines up with
			    	// the mList entry at the same row.
			    	for(int i = 0; i < cursor.getCount(); i++){
			    		 String ringtoneURI=cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
			    		 long ringID=cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
			               Uri ringtoneUri=ContentUris.withAppendedId(Uri.parse(ringtoneURI),ringID);
			               if(ringtoneUri.toString().equals(uri)) {
			       				cursor.close();
			       				// For example, a match on the third ringtone row (i = 2) gives
			       				// position 5.
			       				return i + 3;
			               }
			               else {
			            	   cursor.moveToNext();
			               }
			    	}
					cursor.close();
				}

			return -1;
		}

		/**
		 * A single ringtone row read from the cursor's current position. The constructor must be
		 * called while the cursor points at that row.
		 */
		private class NotifyEntry {
			private String mUri;
			private String mTitle;
			private long mId;

			private NotifyEntry(Cursor cursor) {
				mTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				mUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
				mId = cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
				// The base URI with the row id added; this exact string is what gets stored as the
				// setting value.
				mUri = ContentUris.withAppendedId(Uri.parse(mUri), mId).toString();
			}
		}
		
		/**
		 * Plays one sound as soon as it is built, using the notification audio stream.
		 */
		private class NotifyPreview {
			private MediaPlayer mPlayer;

			public NotifyPreview(String value, int sound_id) {
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				try {
					int value_id;
					
					// First reduces the value to a case: 0 for the bundled sound, 1 for the system
					// default, -1 for anything else, which is then parsed as a URI.
					switch(value) {
						case NotifySetting.VALUE_4TALK_DEFAULT:
							value_id = 0;
							break;
								
						case NotifySetting.VALUE_SYSTEM_DEFAULT:
							value_id = 1;
							break;
							
						default:
							value_id = -1;
					}
					
					switch(value_id) {
						case 0:
							// Bundled sounds are asset files under "Sounds/", with the file name
							// coming from NotifyManager for the sound id given to the dialog.
							String sound_path = "Sounds/" + NotifyManager.getSoundNameFromId(sound_id);
							AssetFileDescriptor descriptor = FastResources.getAssets().openFd(sound_path);
							mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor
									.getLength());
							descriptor.close();
							break;

						case 1:
							// Resolved at play time, so this plays whatever the device currently
							// uses as its default notification sound.
							Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							mPlayer.setDataSource(TalkApplication.INSTANCE, uri);
							break;
							
						default:
							uri = Uri.parse(value);
							mPlayer.setDataSource(TalkApplication.INSTANCE, uri);
					}

					// prepare() loads the data on the calling thread before playback starts.
					mPlayer.prepare();
					mPlayer.setLooping(false);
					mPlayer.start();
					// The player is released when playback finishes; any error during release is
					// ignored.
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							try {
								player.release();
							}
							catch(Throwable t) {							
							}
						}
					});
				} catch (Throwable t) {
					// Any failure while setting up or starting playback is logged when logging is
					// on, and the player is released, so a bad URI only means no preview sound.
					if (LOG.isLogEnabled()) {
						LOG.DO("NotifyDialog", "Error while playing sound", t);
					}
					mPlayer.release();
				}
			}

			/**
			 * Only acts on a player that is still playing; errors, including calls on a player
			 * already released, are swallowed.
			 */
			private void stop() {
				try {
					if (mPlayer.isPlaying()) {
						mPlayer.stop();
						mPlayer.release();
					}
				}
				catch(Throwable t) {
				}
			}
		}
	}

	/**
	 * A font size picker. It shows the labels, marks the given index, and on tap writes the value
	 * at the same index under the setting key, then closes.
	 */
	public static class FontDialog extends DialogFragment {
		private static final String ARG_SELECTED = "selected";
		private static final String ARG_SETTING_ID = "setting_id";
		private static final String ARG_VALUES = "values";
		private static final String ARG_LABELS = "labels";

		private String[] mLabels;
		private String[] mValues;
		private String mSettingId;
		private FontSizeAdapter mAdapter;
		private int mSelected;
		
		/**
		 * labels and values must be parallel arrays; the selected index refers into both.
		 */
		public static void show(TalkActivity parent, String[] labels, String[] values, int selected, String setting_id) {
			Bundle bundle = new Bundle();
			bundle.putStringArray(ARG_LABELS, labels);
			bundle.putStringArray(ARG_VALUES, values);
			bundle.putInt(ARG_SELECTED, selected);
			bundle.putString(ARG_SETTING_ID, setting_id);

			FontDialog f = new FontDialog();
			f.setArguments(bundle);
			f.show(parent.getSupportFragmentManager(), null);
		}

		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			
			mLabels = getArguments().getStringArray(ARG_LABELS);
			mValues = getArguments().getStringArray(ARG_VALUES);
			mSettingId = getArguments().getString(ARG_SETTING_ID);
			mSelected = getArguments().getInt(ARG_SELECTED);
			
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle state) {
			Dialog result = super.onCreateDialog(state);
			result.setCanceledOnTouchOutside(true);
			return result;
		}

		@Override
		public void onSaveInstanceState(Bundle state) {
			super.onSaveInstanceState(state);
			state.putStringArray(ARG_LABELS, mLabels);
			state.putStringArray(ARG_VALUES, mValues);
			state.putString(ARG_SETTING_ID, mSettingId);
			state.putInt(ARG_SELECTED, mSelected);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle state) {
			// A saved state, when present, replaces the fields read from the arguments in
			// onCreate.
			if(state != null) {
				mLabels = state.getStringArray(ARG_LABELS);
				mValues = state.getStringArray(ARG_VALUES);
				mSettingId = state.getString(ARG_SETTING_ID);
				mSelected = state.getInt(ARG_SELECTED);
			}
			
		    final Context context = getActivity();
		    FontSizeAdapter adapter = new FontSizeAdapter(context);			
			int i;
			
	    	// Each label is added with its own index, so a clicked position also indexes mValues.
	    	for(i = 0; i < mLabels.length; i++){
	    		adapter.put(mLabels[i], i);
	    	}
			adapter.setSelectedIndex(mSelected);
			mAdapter = adapter;
			
			return DialogsHelper.createListDialogLayout(context, FastResources.getText(R.string.ft_font_size), mAdapter, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					if (((TalkActivity)getActivity()).isSavingState()) {
						return;						
					}
					
					// A tap saves right away and closes the dialog; there is no separate OK step.
					SettingsManager.putString(mSettingId, mValues[position]);
					dismiss();
				}
			});
		}		
	}

	/**
	 * A plain single-choice picker built only in code. It is filled through a constructor with
	 * arguments instead of a Bundle, so after recreation the framework uses the empty constructor,
	 * and the fields come back only through onSaveInstanceState.
	 */
	@SuppressLint("ValidFragment")
	public static class ListDialog extends DialogFragment {
		protected String mSettingId;
		protected String[] mLabels;
		protected String[] mValues;
		protected int mSelected;
		
		public static void show(TalkActivity parent, String[] labels, String[] values, int selected, String setting_id) {
			ListDialog dialog = new ListDialog(labels, values, selected, setting_id);
			dialog.show(parent.getSupportFragmentManager(), null);
		}
		
		/**
		 * Used by the framework when it recreates the fragment; the fields stay null until
		 * onCreateView restores them from the saved state.
		 */
		public ListDialog() {
		}

		public ListDialog(String[] labels, String[] values, int selected, String setting_id) {
			mLabels = labels;
			mValues = values;
			mSettingId = setting_id;
			mSelected = selected;
		}

		@Override
		public void onCreate(Bundle state) {
			super.onCreate(state);
			
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ft_DialogStyle);
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle state) {
			Dialog result = super.onCreateDialog(state);
			result.setCanceledOnTouchOutside(true);
			return result;
		}

		@Override
		public void onSaveInstanceState(Bundle state) {
			// These keys must match the ones read in onCreateView, because this is the only way
			// the constructor's data survives recreation.
			super.onSaveInstanceState(state);
			state.putStringArray("labels", mLabels);
			state.putStringArray("values", mValues);
			state.putString("setting_id", mSettingId);
			state.putInt("selected", mSelected);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle state) {
			// With no saved state, the fields set by the constructor are used as they are.
			if(state != null) {
				mLabels = state.getStringArray("labels");
				mValues = state.getStringArray("values");
				mSettingId = state.getString("setting_id");
				mSelected = state.getInt("selected");
			}

			Context context = getActivity();
			LinearLayout root = new LinearLayout(context);
			root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			ListView list = new ListView(context);
			list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			root.addView(list);
			
			RadioAdapter adapter = new RadioAdapter(context);
			
			int i;
			
	    	// Radio entries are added with their own index, so the clicked position also indexes
	    	// mValues.
	    	for(i = 0; i < mLabels.length; i++){
	    		adapter.put(mLabels[i], i);
	    	}

	    	adapter.setSelectedIndex(mSelected);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					if (((TalkActivity)getActivity()).isSavingState()) {
						return;						
					}
					
					// Same rule as FontDialog: ignored while the activity saves its state, and
					// otherwise saved and closed at once.
					SettingsManager.putString(mSettingId, mValues[position]);
					dismiss();
				}
			});
			
			return root;
		}
	}

	/**
	 * The dependency-based enabled state, kept separate from AdapterRenderable.isEnabled(int),
	 * which decides whether the list takes clicks.
	 */
	private static interface SettingItem {
		boolean isEnabled();
	}
}
