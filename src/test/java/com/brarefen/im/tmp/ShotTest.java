package com.brarefen.im.tmp;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.ChatHolderActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTest extends AppTestCase {
	static void shot(View root, String name) throws Exception {
		Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(new File("/tmp/jobs-chat-shot-" + name + ".png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void dump(View v, String ind) {
		System.out.println("DBG " + ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " scrollX=" + v.getScrollX() + (v instanceof android.widget.ImageView ? " d=" + ((android.widget.ImageView) v).getDrawable() : ""));
		if (v instanceof android.view.ViewGroup && ind.length() < 14)
			for (int i = 0; i < Math.min(4, ((android.view.ViewGroup) v).getChildCount()); i++)
				dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void shots() throws Exception {
		com.brarefen.im.settings.SettingsManager.putBoolean(R.string.ft_use_log_new_bool, true);
		TestApp.registerAndLogIn("70000009901", "Ann", "Lee");
		Peer bob = Peer.register("70000009902", "Bob", "Ray");
		TestApp.befriend(bob);
		bob.send(ProfileDataManager.getJID(), "Hi Ann \u263a how are you?");
		bob.send(ProfileDataManager.getJID(), "Second line");
		ChatHolderActivity chat = TestApp.open(new Intent(TalkApplication.INSTANCE, ChatHolderActivity.class).putExtra("partner_id", bob.jid));
		TestApp.settle(2000);
		((android.widget.TextView) chat.findViewById(R.id.ft_chat_input)).setText("Fine \uD83D\uDE1C thanks");
		TestApp.settle(700);
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		TestApp.settle(2000);
		bob.ok("message/notifyTyping", new org.json.JSONObject().put("to", ProfileDataManager.getJID()));
		TestApp.settle(1000);
		shot(chat.getWindow().getDecorView(), "chat");
		chat.findViewById(R.id.ft_chat_add_content_btn).performClick();
		TestApp.settle(1500);
		shot(chat.getWindow().getDecorView(), "smileys");
		chat.findViewById(R.id.ft_chat_add_stickers_btn).performClick();
		TestApp.settle(8000);
		shot(chat.getWindow().getDecorView(), "stickers");
		TestApp.settle(500);
		for (File f : new File(com.brarefen.im.utils.FastResources.SD_ROOT_PATH + "/4talk_logs/").listFiles())
			for (String line : java.nio.file.Files.readAllLines(f.toPath()))
				if (line.contains("Galler") || line.contains("ticker")) System.out.println("LOGL " + line);
		TestApp.settle(1000);
		shot(chat.getWindow().getDecorView(), "stickers2");
		shot(chat.findViewById(R.id.ft_chat_panel), "stickers3");
		chat.findViewById(R.id.ft_chat_add_stickers_btn).performClick();
		TestApp.settle(500);
		chat.findViewById(R.id.ft_menu_btn).performClick();
		TestApp.settle(500);
		java.util.List<android.support.v4.app.Fragment> fr = chat.getSupportFragmentManager().getFragments();
		shot(((android.support.v4.app.DialogFragment) fr.get(fr.size() - 1)).getDialog().getWindow().getDecorView(), "menu");
	}
}
