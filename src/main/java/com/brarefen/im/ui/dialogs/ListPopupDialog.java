/*
 * Shows a small undimmed popup list near the top edge of the screen, on the trailing side. It is
 * built from an ordered map whose key -1 stands for a divider. show serialises the map to JSON in
 * the arguments and records the calling fragment as the target. onCreateView restores the map in
 * its original order and fills a SimpleIconTextAdapter with it. onStart positions the window, and
 * a tap dismisses the popup and reports the id the adapter gives for the row.
 */
package com.brarefen.im.ui.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarefen.im.R;
import com.brarefen.im.ui.activities.TalkActivity;
import com.brarefen.im.ui.adapters.SimpleIconTextAdapter;
import com.brarefen.im.utils.FastResources;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListPopupDialog extends BaseSimpleDialog<ListPopupDialog.OnListPopupDialogListener> 
{
	private static final String ARG_ITEMS = "items";	
	
	/**
	 * Map keys are unique, so one map can hold at most one divider.
	 */
	public static final int INDEX_DEVIDER = -1;
	
	public static Fragment show(Fragment parent, LinkedHashMap<Integer, Integer> items) 
	{
		ListPopupDialog 	di = new ListPopupDialog();
		Bundle				bu = new Bundle();
		
		// The map is kept as a JSON string, so its entries and order survive in the arguments when
		// the fragment is recreated.
		bu.putString(ARG_ITEMS, new Gson().toJson(items));	
		di.setArguments(bu);
		di.setTargetFragment(parent, 0);
		di.show(parent.getFragmentManager(), null);
		return di;
	}
	
	@Override 
	public void onStart()
	{
        super.onStart();
        Window w = getDialog().getWindow();
        LayoutParams lp = w.getAttributes();
        // The background is transparent and nothing behind the popup is dimmed.
        w.setBackgroundDrawable(new ColorDrawable(0));
        w.clearFlags(LayoutParams.FLAG_DIM_BEHIND);
        w.addFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The popup is offset 85% of the action bar height from the top. For example, a bar of 168
        // px gives (int)142.8 = 142 px.
        lp.y = (int)(0.85 * FastResources.getSize(R.dimen.ft_actionbar_height));
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP;
        // Layout direction can only be read from API 17 on. In right-to-left layouts the popup
        // goes to the left, otherwise to the right.
        if (Build.VERSION.SDK_INT >= 17) {
        	if (FastResources.getAppResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
        		lp.gravity |= Gravity.LEFT;
        	else
        		lp.gravity |= Gravity.RIGHT;
        } else {
        	lp.gravity |= Gravity.RIGHT;
        }
        w.setAttributes(lp);
    }
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Context context = getActivity();
		Bundle parent_args = getArguments();
		
		// The TypeToken keeps the generic type, so Gson returns Integer keys in a LinkedHashMap
		// that follows the JSON order.
		Type map_type = new TypeToken<LinkedHashMap<Integer, Integer>>() {}.getType();
		LinkedHashMap<Integer, Integer> _items = new Gson().fromJson(parent_args.getString(ARG_ITEMS), map_type);
		
		SimpleIconTextAdapter	adapter = new SimpleIconTextAdapter();
		
	    for (Map.Entry<Integer, Integer> item_entry : _items.entrySet()) 
	    {
	    	Integer _id = item_entry.getKey();
	    	if (_id == INDEX_DEVIDER)
	    		adapter.putDivider();
	    	else
	    		adapter.put(_id, item_entry.getValue());
	    }	    
	    
	    View 			base = View.inflate(context, R.layout.ft_list_popup_base, null);
	    ListView 		view = (ListView)base.findViewById(R.id.ft_list_popup_list);
	    
	    view.setAdapter(adapter);
	    view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override public void onItemClick(AdapterView<?> adapter_view, View view, int index, long id) {
				// The activity is read from the captured context instead of getActivity().
				if (!((TalkActivity)context).isSavingState()) {
					dismiss();
					// The row id from the adapter is reported, not the list index.
					getListener().onListPopupItemClick(id);
				}
			}
		});				    
	    
	    return base;
	}
		
	public interface OnListPopupDialogListener {
		public void onListPopupItemClick(long item_id);
	}	
}
