/*
 * Lets the user pick the app lock type from a single-choice dialog. A click first opens the PIN
 * screen when a PIN lock is already active, then shows the shared ListDialog with the lock-type
 * labels and the stored choice preselected. Picking value 0 stores it and clears the saved PIN,
 * and picking value 1 opens the PIN screen; the dialog then closes. The dialog keeps its inputs
 * across recreation through its saved state.
 */
package com.brarefen.im.utils.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brarefen.im.R;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.PinCodeActivity;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.adapters.RadioAdapter;
import com.brarefen.im.utils.settings.privacy_settings.PrivacyManager;

public class SettingsListClickListener implements View.OnClickListener {
	private TalkActivity mContext;

	public SettingsListClickListener(TalkActivity context) {
		mContext = context;
	}

	@Override
	public void onClick(View adapter_view) {

		if (PrivacyManager.isProtected()) {
			// an existing PIN must be confirmed first: the PIN screen opens over the choice below, and
			// backing out of it closes the choice
			PinCodeActivity.launch(TalkActivity.getTopmostActivity(), 2, new PinCodeActivity.Callback() {
				@Override
				public void onFinish() {
					Dialog dialog = ListDialog.getInstance().getDialog();
					if (dialog != null) {
						dialog.dismiss();
					}
				}

			});
		}
		// The stored lock type, default "0", is used directly as the row index, so a stored "1"
		// preselects the second label; a non-numeric stored value makes parseInt throw.
		ListDialog.getInstance().show(mContext,
				mContext.getString(R.string.ft_lock_when_open),
				adapter_view.getResources().getStringArray(R.array.ft_privacy_names),
				adapter_view.getResources().getStringArray(R.array.ft_privacy_vals),
				Integer.parseInt(SettingsManager.getStringSetting("ft_privacy_lock_type_int", "0")), "ft_privacy_lock_type_int");
	}

	@SuppressLint("ValidFragment")
	public static class ListDialog extends DialogFragment {

		protected String[] mLabels;
		protected String[] mValues;
		protected String mSettingId;
		protected String mTitle;
		protected int mSelected;

		/**
		 * One shared instance serves every show; getInstance creates it on first use and returns
		 * that same object afterwards.
		 */
		public static ListDialog Instance;

		public static ListDialog getInstance() {
			if (Instance == null) {
				Instance = new ListDialog();
			}
			return Instance;
		}

		/**
		 * Writes the arguments into the shared instance, which need not be this object, and shows
		 * it in the parent's fragment manager with no tag.
		 */
		public void show(final TalkActivity parent, String title, String[] labels, String[] values, int selected, String setting_id) {
			getInstance().setParams(
					title,
					labels,
					values,
					selected,
					setting_id
					);

			getInstance().show(parent.getSupportFragmentManager(), null);
		}

		public void setParams (String title, String[] labels, String[] values, int selected, String setting_id) {
			mTitle = title;
			mLabels = labels;
			mValues = values;
			mSettingId = setting_id;
			mSelected = selected;			
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(STYLE_NO_TITLE, R.style.ft_DialogStyle);

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog result = super.onCreateDialog(savedInstanceState);
			result.setCanceledOnTouchOutside(true);
			return result;
		}

		/**
		 * Saves the inputs so a recreated dialog can rebuild its rows; onCreateView reads them
		 * back whenever a bundle is passed in.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putStringArray("labels", mLabels);
			outState.putStringArray("values", mValues);
			outState.putString("setting_id", mSettingId);
			outState.putInt("selected", mSelected);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			getDialog().setTitle("My Dialog Title");

			if (savedInstanceState != null) {
				mLabels = savedInstanceState.getStringArray("labels");
				mValues = savedInstanceState.getStringArray("values");
				mSettingId = savedInstanceState.getString("setting_id");
				mSelected = savedInstanceState.getInt("selected");				
			}

			Context context = getActivity();
			LinearLayout root = new LinearLayout(context);
			root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			ListView list = new ListView(context);
			list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			root.addView(list);

			RadioAdapter adapter = new RadioAdapter(context);
			// Rows are added in label order together with their position, so row i lines up with
			// mValues[i] in the click handler below.
			for (int i = 0; i < mLabels.length; i++) {
				adapter.put(mLabels[i], i);
			}
			adapter.setSelectedIndex(mSelected);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter_view, View view, int index, long id) {
					// Clicks that arrive while the host activity is saving its state are dropped,
					// so dismiss does not run at that point.
					if (((TalkActivity) getActivity()).isSavingState()) {
						return;
					}
					
					// Values must be numeric strings. Value 0 saves the choice and empties the
					// stored PIN, which makes PrivacyManager report the app as unprotected. Value
					// 1 stores nothing here and only opens the PIN screen in mode 0, and value 2
					// changes nothing.
					int selectedValue = Integer.parseInt(mValues[index]);
					switch(selectedValue) {
					case 0:
						SettingsManager.putString(mSettingId, mValues[index]);
						SettingsManager.putString("PINCODE", "");
						break;
					case 1:
						PinCodeActivity.launch(TalkActivity.getTopmostActivity(), 0);
						break;
					case 2: 					
						break;
					}

					// Every accepted click closes the dialog, whichever value was picked.
					dismiss();
				}
			});

			return root;
		}
	}
}
