package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import com.brarefen.im.R;
import com.brarefen.im.data.files.ChatSteps;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.MediaStoreProvider;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;

/** Job 48: content shared from another app goes into a chosen chat. */
public class ShareTest extends AppTestCase {
	@Test
	public void shareIntoChat() throws Exception {
		Peer bob = startWithFriend("70000004801", "70000004802");
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		MediaStoreProvider.install();
		MediaStoreProvider.addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7, Environment.DIRECTORY_PICTURES, "photo.jpg", ChatSteps.picture(0xff3366cc, Bitmap.CompressFormat.JPEG));
		Uri photo = Uri.parse("content://media/external/images/media/7");
		Uri vcard = Uri.parse("content://com.android.contacts/contacts/as_vcard/0r1-JS");
		shadowOf(TalkApplication.INSTANCE.getContentResolver()).registerInputStream(vcard, new ByteArrayInputStream(("BEGIN:VCARD\r\n"
				+ "VERSION:3.0\r\nN:Smith;Jane;;;\r\nFN:Jane Smith\r\nTEL;TYPE=CELL:+1 555 010 0199\r\nEMAIL:jane@example.com\r\nEND:VCARD\r\n").getBytes()));
		ArrayList<Uri> streams = new ArrayList<Uri>();
		streams.add(photo);
		streams.add(Uri.fromFile(write(dir, "clip.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' })));
		streams.add(Uri.fromFile(write(dir, "notes.txt", "some notes".getBytes())));
		streams.add(vcard);
		ArrayList<CharSequence> texts = new ArrayList<CharSequence>();
		texts.add("Look at this");
		shareTo(bob, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
				.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, texts));

		List<String> got = receive(bob, 5);
		assertTrue(got.toString(), got.contains("Look at this"));
		assertTrue(got.toString(), has(got, "type=\"file\"", "\"name\":\"photo.jpg\""));
		assertTrue(got.toString(), has(got, "type=\"video\"", "\"name\":\"clip.mp4\""));
		assertTrue(got.toString(), has(got, "type=\"file\"", "\"name\":\"notes.txt\"", "\"filesize\":10"));
		assertTrue(got.toString(), has(got, "type=\"contact\"", "\"firstName\":\"Jane\"", "\"lastName\":\"Smith\"", "15550100199", "jane@example.com"));
		// the main window opens the chat with Bob
		TestApp.openNext(MainActivity.class);
		ChatHolderActivity chat = TestApp.openNext(ChatHolderActivity.class);
		assertEquals(bob.jid, chat.getIntent().getStringExtra("partner_id"));
	}

	/** Long texts go in parts of 2000 characters; a file of the app's own data is never sent. */
	@Test
	public void longTextAndPrivateFile() throws Exception {
		Peer bob = startWithFriend("70000004811", "70000004812");
		File own = write(new File(TalkApplication.INSTANCE.getApplicationInfo().dataDir), "private.txt", "secret".getBytes());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 2001; i++)
			text.append((char) ('a' + i % 26));
		shareTo(bob, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.toString())
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		// (the app sends messages side by side, so the parts may come in either order)
		List<String> got = receive(bob, 2);
		assertEquals(new HashSet<String>(Arrays.asList(text.substring(0, 2000), text.substring(2000))), new HashSet<String>(got));
		TestApp.settle(1500);
		assertTrue(receive(bob, 0).isEmpty());
	}

	/** Logs in, makes Bob a friend and goes past the first-run tour, as a user who has used the app. */
	private Peer startWithFriend(String phone, String friend) throws Exception {
		TestApp.registerAndLogIn(phone, "Ann", "Lee");
		Peer bob = TestApp.friend(friend, "Bob", "Ray");
		Intent launcher = TalkApplication.INSTANCE.getPackageManager().getLaunchIntentForPackage(TalkApplication.INSTANCE.getPackageName());
		TestApp.follow(TestApp.open(launcher)).findViewById(R.id.ft_splash_continue_button).performClick();
		Device.grant("android.permission.WRITE_EXTERNAL_STORAGE");
		bob.poll();
		return bob;
	}

	/** Another app shares to the messenger; the user picks Bob among the online contacts and confirms. */
	private void shareTo(Peer bob, Intent share) {
		TestApp.open(share.setClass(TalkApplication.INSTANCE, LaunchActivity.class));
		SelectionSendingActivity select = TestApp.openNext(SelectionSendingActivity.class);
		ViewPager pager = select.findViewById(R.id.ft_pager);
		pager.setCurrentItem(1);
		ListView contacts = (ListView) pager.getChildAt(1);
		TestApp.waitUntil("Bob online", () -> contacts.getAdapter().getCount() == 1);
		contacts.performItemClick(null, 0, 0);
		TestApp.idle();
		View confirm = Views.dialog(select);
		assertEquals("[Send to, Bob Ray?, Cancel, OK]", TestApp.texts(confirm).toString());
		confirm.findViewById(R.id.ft_dialog_btn2).performClick();
		TestApp.idle();
		assertTrue(select.isFinishing());
	}

	/** The bodies of the messages Bob receives, waiting for at least count of them. */
	private static List<String> receive(Peer bob, int count) {
		List<String> bodies = new ArrayList<String>();
		for (JSONObject event : bob.events("401", count))
			bodies.add(event.optString("body"));
		return bodies;
	}

	private static boolean has(List<String> bodies, String... parts) {
		outer: for (String body : bodies) {
			for (String part : parts)
				if (!body.contains(part))
					continue outer;
			return true;
		}
		return false;
	}

	private static File write(File dir, String name, byte[] data) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}
}
