/*
 * Copies text to the system clipboard through the legacy text ClipboardManager obtained from the
 * application context.
 */
package com.brarefen.im.utils;

import android.content.Context;
import android.text.ClipboardManager;

import com.brarefen.im.main.TalkApplication;

public class Clipboard {
	public static final void put(CharSequence text) {
		ClipboardManager clipboard = (ClipboardManager) TalkApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
}
