/*
 * Builds dialog content views from one inflated base layout with a title, a content container and
 * a bar of three button slots with two separators. Each builder sets the title, hiding it and its
 * divider when the title is empty, then places its content and configures the buttons. The general
 * builder fills up to three slots from caller text and listeners. The list builders wrap an
 * adapter in a ListView, and the OK variants show a single OK button. Each builder returns the
 * root view for the caller to place in a dialog.
 */
package com.brarefen.im.utils;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.ui.adapters.RadioAdapter;

public class DialogsHelper {
	
	/**
	 * Wraps content in a ScrollView, which accepts a single child, then builds the same layout as
	 * createDialogLayout.
	 */
	public static View createScrollDialogLayout(Context context, String title, View content, String btn1, String btn2, String btn3, OnClickListener btn1l, OnClickListener btn2l, OnClickListener btn3l) {
		ScrollView scroll_view = new ScrollView(context);
		scroll_view.addView(content);
		return createDialogLayout(context, title, scroll_view, btn1, btn2, btn3, btn1l, btn2l, btn3l);
	}
	
	
	public static View createDialogLayout(Context context, String title, View content, String btn1, String btn2, String btn3, OnClickListener btn1l, OnClickListener btn2l, OnClickListener btn3l) {
        View base = View.inflate(context, R.layout.ft_dialog_base_layout, null);
		
		TextView title_label = (TextView) base.findViewById(R.id.ft_dialog_title);
		title_label.setText(title);
		// An empty or null title hides the label, and the divider copies that visibility.
		title_label.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		base.findViewById(R.id.ft_dialog_title_divider).setVisibility(title_label.getVisibility());
		
		((ViewGroup)base.findViewById(R.id.ft_dialog_content)).addView(content);
		
		// All slots start hidden and are shown one by one below.
		base.findViewById(R.id.ft_dialog_btn1).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn2).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn3).setVisibility(View.GONE);
		// With no button text at all, the whole button bar is hidden.
		if (StringUtils.isEmpty(btn1)&&StringUtils.isEmpty(btn2)&&StringUtils.isEmpty(btn3)) {
			base.findViewById(R.id.ft_dialog_buttons).setVisibility(View.GONE);
		} else {
			// Slots are filled out of parameter order: btn2 goes to the first slot, btn1 to the
			// second and btn3 to the third, each with its matching listener. For example, btn1
			// "OK", btn2 "Cancel" and btn3 null put Cancel first and OK second, with sep2 hidden.
			boolean first_slot_shown = !StringUtils.isEmpty(btn2);
			boolean second_slot_shown = !StringUtils.isEmpty(btn1);
			boolean third_slot_shown = !StringUtils.isEmpty(btn3);
			
			if (first_slot_shown) {
				Button b = (Button) base.findViewById(R.id.ft_dialog_btn1);
				b.setText(btn2);
				b.setOnClickListener(btn2l);
				b.setVisibility(View.VISIBLE);
				
				// A lone first-slot button hides both separators.
				if (!second_slot_shown&&!third_slot_shown) {
					base.findViewById(R.id.ft_dialog_btn_sep1).setVisibility(View.GONE);
					base.findViewById(R.id.ft_dialog_btn_sep2).setVisibility(View.GONE);
				}
			}
			
			if (second_slot_shown) {
				Button b = (Button) base.findViewById(R.id.ft_dialog_btn2);
				b.setText(btn1);
				b.setOnClickListener(btn1l);
				b.setVisibility(View.VISIBLE);
				
				// sep2 is hidden when no third button follows the second slot.
				if (!third_slot_shown) base.findViewById(R.id.ft_dialog_btn_sep2).setVisibility(View.GONE);
			}

			if (third_slot_shown) {
				Button b = (Button) base.findViewById(R.id.ft_dialog_btn3);
				b.setText(btn3);
				b.setOnClickListener(btn3l);
				b.setVisibility(View.VISIBLE);
			}
		}
		
		return base;
	}
	
	public static View createListDialogLayout(Context context, CharSequence title, BaseAdapter adapter, OnItemClickListener listener) {
		
        View base = View.inflate(context, R.layout.ft_dialog_base_layout, null);
		
		TextView title_label = (TextView) base.findViewById(R.id.ft_dialog_title);
		title_label.setText(title);
		title_label.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		base.findViewById(R.id.ft_dialog_title_divider).setVisibility(title_label.getVisibility());

	    ListView list = new ListView(context);
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(listener);
	    
	    // For a RadioAdapter, the list scrolls to its selected index; a negative index leaves the
	    // list at the top.
	    if (adapter instanceof RadioAdapter) {
	    	RadioAdapter radapter = (RadioAdapter) adapter;
	    	int selected_pos = radapter.getSelectedIndex();
	    	if (selected_pos >= 0)
	    		list.setSelection(selected_pos);
	    }
	    

	    ViewGroup container = (ViewGroup)base.findViewById(R.id.ft_dialog_content);
		// Padding is cleared so the list reaches the edges of the content area, and this variant
		// has no buttons.
		container.setPadding(0, 0, 0, 0);
	    container.addView(list);
		
		base.findViewById(R.id.ft_dialog_buttons).setVisibility(View.GONE);
		
		return base;
	}

	
	public static View createListOkDialogLayout(Context context, CharSequence title, BaseAdapter adapter, int selection, OnItemClickListener listener, OnClickListener ok_listener) {
        View base = View.inflate(context, R.layout.ft_dialog_base_layout, null);
		
		TextView title_label = (TextView) base.findViewById(R.id.ft_dialog_title);
		title_label.setText(title);
		title_label.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		base.findViewById(R.id.ft_dialog_title_divider).setVisibility(title_label.getVisibility());

	    ListView list = new ListView(context);
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(listener);
	    
	    // Only selections of 4 or more are scrolled to; smaller values leave the list at the top.
	    if (selection >= 4)
	    	list.setSelection(selection);

	    ViewGroup container = (ViewGroup)base.findViewById(R.id.ft_dialog_content);
		container.setPadding(0, 0, 0, 0);
	    container.addView(list);
	    // Weight 1 with MATCH_PARENT lets the list take the space left above the button bar.
	    container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		base.findViewById(R.id.ft_dialog_buttons).setVisibility(View.VISIBLE);

		// Only the first slot is kept, labelled with the OK string and wired to ok_listener; the
		// other slots and both separators are hidden.
		base.findViewById(R.id.ft_dialog_btn2).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn3).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn_sep1).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn_sep2).setVisibility(View.GONE);
		
		Button b = (Button) base.findViewById(R.id.ft_dialog_btn1);
		b.setText(FastResources.getString(R.string.ft_ok));
		b.setOnClickListener(ok_listener);
		b.setVisibility(View.VISIBLE);
		
		return base;
	}
	
	/**
	 * Same layout as createListOkDialogLayout, except that clicks on list items play no sound
	 * effect.
	 */
	public static View createSilentListOkDialogLayout(Context context, CharSequence title, BaseAdapter adapter, int selection, OnItemClickListener listener, OnClickListener ok_listener) {
        View base = View.inflate(context, R.layout.ft_dialog_base_layout, null);
		
		TextView title_label = (TextView) base.findViewById(R.id.ft_dialog_title);
		title_label.setText(title);
		title_label.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		base.findViewById(R.id.ft_dialog_title_divider).setVisibility(title_label.getVisibility());

	    ListView list = new ListView(context);
	    list.setAdapter(adapter);
	    list.setOnItemClickListener(listener);
        list.setSoundEffectsEnabled(false);
	    
	    if (selection >= 4)
	    	list.setSelection(selection);

	    ViewGroup container = (ViewGroup)base.findViewById(R.id.ft_dialog_content);
		container.setPadding(0, 0, 0, 0);
	    container.addView(list);
	    container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		base.findViewById(R.id.ft_dialog_buttons).setVisibility(View.VISIBLE);

		base.findViewById(R.id.ft_dialog_btn2).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn3).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn_sep1).setVisibility(View.GONE);
		base.findViewById(R.id.ft_dialog_btn_sep2).setVisibility(View.GONE);
		
		Button b = (Button) base.findViewById(R.id.ft_dialog_btn1);
		b.setText(FastResources.getString(R.string.ft_ok));
		b.setOnClickListener(ok_listener);
		b.setVisibility(View.VISIBLE);
		
		return base;
	}
}
