/*
 * Shows a titled list menu built from an ordered map of entries, and reports the chosen row id
 * together with a caller-supplied Bundle. Both public show overloads return early on an empty map,
 * then go through one shared builder that serialises the map to JSON and stores the title and
 * payload in the arguments. The fragment overload also records the caller as the target fragment.
 * onCreateView restores the map, fills a SimpleIconTextAdapter, and on a tap dismisses and passes
 * the id and the unchanged payload to the listener.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.adapters.SimpleIconTextAdapter;
import com.brarefen.im.utils.DialogsHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class MenuDialog extends BaseSimpleDialog<MenuDialog.OnMenuDialogListener> {
	private static final String ARG_TITLE = "title", ARG_ITEMS = "items", ARG_PAYLOAD = "payload";
	
	public static void show(FragmentActivity parent, String title, LinkedHashMap<Integer, Integer> items, Bundle payload) {
		// An empty map shows no dialog at all.
		if (items.size() == 0)
			return;
		
		show(parent.getSupportFragmentManager(), title, items, payload);
	}
	
	public static void show(Fragment parent, String title, LinkedHashMap<Integer, Integer> items, Bundle payload) {
		if (items.size() == 0)
			return;
		
		Fragment di = show(parent.getFragmentManager(), title, items, payload);
		// The target is set on the instance that the shared builder has already shown.
		di.setTargetFragment(parent, 0);
	}
	
	private static Fragment show(FragmentManager fm, String title, LinkedHashMap<Integer, Integer> items, Bundle payload) {
		MenuDialog 	di = new MenuDialog();
		Bundle		bu = new Bundle();
		
		bu.putString(ARG_TITLE, title);
		bu.putString(ARG_ITEMS, new Gson().toJson(items));
		// The payload may be null, and it is then read back as null and passed on.
		bu.putBundle(ARG_PAYLOAD, payload);
		di.setArguments(bu);				
		di.show(fm, null);
		
		return di;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Context context = getActivity();
		Bundle parent_args = getArguments();
				
		String title = 	parent_args.getString(ARG_TITLE);
		Bundle payload = parent_args.getBundle(ARG_PAYLOAD);
		
		Type map_type = new TypeToken<LinkedHashMap<Integer, Integer>>() {}.getType();
		LinkedHashMap<Integer, Integer> _items = new Gson().fromJson(parent_args.getString(ARG_ITEMS), map_type);
		
		SimpleIconTextAdapter	adapter = new SimpleIconTextAdapter();
		
	    // Unlike the popup list, no key is treated as a divider: every entry becomes a row.
	    for (Map.Entry<Integer, Integer> item_entry : _items.entrySet()) {
	    	adapter.put(item_entry.getKey(), item_entry.getValue());
	    }
	    
	    return DialogsHelper.createListDialogLayout(context,
	    		title,
	    		adapter,
	    		new AdapterView.OnItemClickListener() {

					@Override public void onItemClick(AdapterView<?> adapter_view, View child, int index, long id) {
						if (!((TalkActivity)getActivity()).isSavingState()) {
							dismiss();
							// The payload is returned as it was given, so the caller can tell
							// which context the menu was opened for.
							getListener().onMenuItemClick(id, payload);
						}
					}
				});
	}
	
	public interface OnMenuDialogListener {
		public void onMenuItemClick(long action_id, Bundle payload);
	}
}
