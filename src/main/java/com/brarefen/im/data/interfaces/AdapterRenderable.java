/*
 * Lets list items render their own row view, report type, enabled state and first name character.
 */
package com.brarefen.im.data.interfaces;

import android.content.Context;
import android.view.View;

public interface AdapterRenderable {
	View getView(Context context, int position, View convertView, View parent,Object sourceObject);
	int getItemViewType();
	boolean isEnabled(int i);	
	char firstCharOfName();
}
