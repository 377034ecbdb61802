package com.brarefen.im.data.files;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.ui.activities.ChatHolderActivity;

/** Steps of the media jobs' tests: a chat between the app's user and a friend, as the user drives it. */
public final class ChatSteps {
	/** The user (phone + "1") logs in, befriends a new peer (phone + "2") and opens their chat. */
	public static ChatHolderActivity openChat(String phone, Peer[] peer) throws Exception {
		TestApp.registerAndLogIn(phone + "1", "Ann", "Lee");
		peer[0] = TestApp.friend(phone + "2", "Bob", "Ray");
		peer[0].poll();
		return TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", peer[0].jid));
	}

	/** Opens the attach panel under the input and taps the item with this label. */
	public static void attach(ChatHolderActivity chat, int label) {
		chat.findViewById(R.id.ft_chat_add_content_btn).performClick();
		TestApp.idle();
		assertTrue(Views.click(chat.findViewById(R.id.ft_attach_panel), chat.getString(label)));
	}

	public static ListView messages(ChatHolderActivity chat) {
		return (ListView) chat.findViewById(R.id.ft_chat_messages);
	}

	/** The position of the nth message of this type in the chat, or -1. */
	public static int find(ListView list, Class<?> type, int nth) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (type.isInstance(list.getAdapter().getItem(i)) && nth-- == 0)
				return i;
		return -1;
	}

	/** Waits for the nth message of the type in the chat; returns its position. */
	public static int arrived(ListView list, Class<?> type, int nth) {
		TestApp.waitUntil(type.getSimpleName() + " in the chat", () -> find(list, type, nth) >= 0);
		return find(list, type, nth);
	}

	/** Taps the bubble of the message at this position, as a finger would. */
	public static void tap(ListView list, int position) {
		list.setSelection(position);
		TestApp.idle();
		View bubble = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.ft_msg_bubble);
		Rect r = new Rect(0, 0, bubble.getWidth(), bubble.getHeight());
		list.offsetDescendantRectToMyCoords(bubble, r);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		TestApp.settle(300);
	}

	/** The body of the one message the peer receives next. */
	public static String receivedBody(Peer peer) throws Exception {
		return peer.events("401", 1).get(0).getString("body");
	}

	/** The JSON of a message's [extra] tag. */
	public static JSONObject extra(String body) throws Exception {
		assertTrue(body, body.startsWith("[extra ver=\"1\""));
		return new JSONObject(body.substring(body.indexOf(']') + 1, body.indexOf("[/extra]")));
	}

	/** The first file entry of an [extra] message. */
	public static JSONObject file(String body) throws Exception {
		return extra(body).getJSONArray("data").getJSONObject(0);
	}

	/** A message body with an [extra] tag, as the app's own senders build it. */
	public static String extraBody(String type, JSONObject json) {
		return "[extra ver=\"1\" type=\"" + type + "\" len=\"" + json.toString().length() + "\"]" + json + "[/extra]";
	}

	/** The peer sends a message body of its own making (a card, a place, several files). */
	public static void send(Peer peer, String body) throws Exception {
		peer.send(ProfileDataManager.getJID(), body, "tablet", "tablet");
	}

	public static byte[] picture(int color, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** An AMR-NB recording of this many 20 ms frames. */
	public static byte[] amr(int frames) {
		byte[] data = new byte[6 + frames * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
		for (int i = 6; i < data.length; i++)
			data[i] = (byte) ((i - 6) % 32 == 0 ? 0x3c : i);
		return data;
	}

	public static byte[] read(Uri uri) throws Exception {
		try (InputStream in = TalkApplication.INSTANCE.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}
}
