/*
 * Offers plain-text sharing in two ways: static helpers that hand a link or the invite text to the
 * system chooser, and an activity that lists sharing apps itself. The activity reads the link from
 * the "link" extra and fills its list through the inner adapter. The adapter queries the package
 * manager once, in its constructor, and sorts the entries by label. A tap sends the link straight
 * to the chosen activity and closes the screen, and both helpers show a toast when the chooser
 * cannot be started.
 */
package com.brarefen.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.InviteHelper;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareLinkActivity extends TalkActivity {

	/**
	 * Wraps the send intent in a chooser titled from a resource string; any throwable from
	 * starting it turns into a long toast instead of a crash.
	 */
	public static void launchShare(Activity parent, String link) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, link);
			intent = Intent.createChooser(intent, FastResources.getText(R.string.ft_share));
			parent.startActivity(intent);
		} catch (Throwable error) {
			ToastHelper.showLong(R.string.ft_no_apps_for_share);
		}
	}
	
	public static void launchInvite(Activity parent) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Same flow as launchShare, but the body is the invite helper's mail text and the
			// chooser gets the invite title.
			intent.putExtra(Intent.EXTRA_TEXT, InviteHelper.getInviteTextForMAIL());
			intent = Intent.createChooser(intent, FastResources.getText(R.string.ft_profile_fragment_intive_dialog_title));
			parent.startActivity(intent);
		} catch (Throwable error) {
			ToastHelper.showLong(R.string.ft_no_apps_for_share);
		}
	}
	
	@Override
	public void onCreate(Bundle saved_state) {
		super.onCreate(saved_state);
		
		setContentView(R.layout.ft_share_activity);
		
		// getStringExtra gives null when the caller sent no "link" extra; the value is captured
		// final so the click listener can put it into the outgoing intent.
		final String link = getIntent().getStringExtra("link");
		
		ListView list = (ListView)findViewById(R.id.ft_list);
		list.setAdapter(new Adapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter_view, View view, int index, long id) {
				Adapter adapter = (Adapter)adapter_view.getAdapter();
				Adapter.Info info = adapter.getItem(index);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Setting the component sends the text straight to the picked activity, so no
				// second chooser appears.
				intent.setClassName(info.mPackageName, info.mActivityName);
				intent.putExtra(Intent.EXTRA_TEXT, link);
				TalkApplication.safeLaunch(intent, adapter_view.getContext());
				// Runs right after the launch, so this picker screen closes whatever the launch
				// outcome was.
				finish();
			}
		});
		
	}
	
	/**
	 * Returns the package of the first activity that resolves a view intent on an sms: URI, or
	 * null when nothing resolves.
	 */
	private static String getDeviceSMSClientPackage() {
		Intent send_intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "+70000000000", null));
		List<ResolveInfo> apps = TalkApplication.INSTANCE.getPackageManager().queryIntentActivities(send_intent, 0);
		return apps.size() > 0 ? apps.get(0).activityInfo.packageName : null;
	}
	
	/**
	 * Same lookup as the SMS variant, but for a mailto: URI.
	 */
	private static String getDeviceEMAILClientPackage() {
		Intent send_intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("mailto", "dummy@mail.example", null));
		List<ResolveInfo> apps = TalkApplication.INSTANCE.getPackageManager().queryIntentActivities(send_intent, 0);
		return apps.size() > 0 ? apps.get(0).activityInfo.packageName : null;
	}
	
	/**
	 * True when at least one activity accepts a text/plain send intent.
	 */
	private static boolean anySuitableAppsPresent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		PackageManager pm = TalkApplication.INSTANCE.getPackageManager();
		List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
		
		return resolved.size() > 0;
	}
	
	/**
	 * The whole list is built in the constructor and nothing refreshes it later, so apps installed
	 * while the screen is open don't appear.
	 */
	private class Adapter extends BaseAdapter {
		
		private Context mContext;
		private List<Info> mList = new ArrayList<Info>();
		
		private Adapter(Context context) {
			mContext = context;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/*");
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
			for(int i = 0; i < resolved.size(); i ++) {
				ResolveInfo info = resolved.get(i);
				try {
					// If the application info or label lookup throws, the empty catch below drops
					// just that entry and the loop goes on.
					Info item = new Info(info.activityInfo.packageName, pm.getApplicationLabel(pm.getApplicationInfo(info.activityInfo.packageName, 0)).toString());
					// Kept so the click handler can target this exact activity; one package can
					// add several entries, one per matching activity.
					item.mActivityName = info.activityInfo.name;
					mList.add(item);
				} catch (Throwable error) {}
			}
			// Uses Info.compareTo, which ignores case; for example "mail" sorts before "Notes".
			Collections.sort(mList);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Info getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, matching the index the click handler receives.
			return position;
		}

		@Override
		public View getView(int position, View convert_view, ViewGroup parent) {
			// A recycled row is reused when given, so every field below is set on each call, not
			// only after inflating.
			if (convert_view == null)
				convert_view = View.inflate(mContext, R.layout.ft_invite_activity_item, null);
			
			ImageView icon = (ImageView)convert_view.findViewById(R.id.ft_icon);
			TextView name = (TextView)convert_view.findViewById(R.id.ft_name);
			Info info = getItem(position);
			
			PackageManager pm = mContext.getPackageManager();

			try {
				icon.setImageDrawable(pm.getApplicationIcon(info.mPackageName));
			} catch (Throwable error) {
				error.printStackTrace();
				icon.setImageDrawable(null);
			}
			
			name.setText(info.mAppName);
			
			// Rows with the priority flag get a tinted background; the others clear it explicitly
			// so a recycled row doesn't keep the tint.
			if (info.mPriority)
				convert_view.setBackgroundColor(0x2565d5ff);
			else
				convert_view.setBackgroundDrawable(null);
			
			return convert_view;
		}
		
		private class Info implements Comparable<Info> {
			
			private String mPackageName;
			private String mAppName;
			private String mActivityName;
			private boolean mPriority;
			
			private Info(String package_name, String app_name) {
				mPackageName = package_name;
				mAppName = app_name;
			}
			
			/**
			 * Sets the priority flag that getView highlights; the two-argument constructor leaves
			 * it false.
			 */
			private Info(String package_name, String app_name, boolean priority) {
				mPackageName = package_name;
				mAppName = app_name;
				mPriority = priority;
			}
			
			@Override
			public int compareTo(Info another) {
				// An entry with an empty label is ordered by its package name instead of by label.
				String name = StringUtils.isEmpty(mAppName) ? mPackageName : mAppName;
				String other = StringUtils.isEmpty(another.mAppName) ? another.mPackageName : another.mAppName;
				
				return name.compareToIgnoreCase(other);
			}
		}
	}
	
}
