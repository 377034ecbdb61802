package com.brarefen.im.utils.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.utils.NetTools;

/**
 * The settings screens' rows: utils.xml.Decompiler reads res/raw/ft_settings.xml,
 * ft_notify_settings.xml and ft_privacy_settings.xml and SettingsAdapter makes one row of each
 * element (a bad element would end the list there), of its type, with its title, switch and texts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {
	@Test
	public void everyElementOfTheRawSettingsBecomesItsRow() throws Exception {
		Context app = TalkApplication.INSTANCE;
		Map<String, Class<?>> types = new HashMap<String, Class<?>>();
		types.put("label", SettingsAdapter.Label.class);
		types.put("activity", SettingsAdapter.ActivitySetting.class);
		types.put("check", SettingsAdapter.CheckSetting.class);
		types.put("list", SettingsAdapter.ListSetting.class);
		types.put("notify", SettingsAdapter.NotifySetting.class);
		types.put("font", SettingsAdapter.FontSetting.class);

		for (int file : new int[] { R.raw.ft_settings, R.raw.ft_notify_settings, R.raw.ft_privacy_settings }) {
			// the elements as the platform's own XML parser reads them
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(NetTools.readContentCompletely(app.getResources().openRawResource(file))));
			List<Map<String, String>> elements = new ArrayList<Map<String, String>>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					Map<String, String> element = new HashMap<String, String>();
					element.put("", parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++)
						element.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					elements.add(element);
				}
			}

			SettingsAdapter adapter = new SettingsAdapter(app, file);
			assertEquals(app.getResources().getResourceEntryName(file), elements.size(), adapter.getCount());
			ListView parent = new ListView(app);
			for (int i = 0; i < elements.size(); i++) {
				Map<String, String> element = elements.get(i);
				assertEquals(types.get(element.get("")), adapter.getItem(i).getClass());
				View row = adapter.getView(i, null, parent);
				String title = app.getString(app.getResources().getIdentifier(element.get("text"), "string", app.getPackageName()));
				assertTrue(title + " in " + TestApp.texts(row), TestApp.texts(row).toString().toLowerCase().contains(title.toLowerCase()));
				if ("activity".equals(element.get(""))) {
					assertEquals(title, element.containsKey("fast_switch"), row.findViewById(R.id.ft_fast_switcher).getVisibility() == View.VISIBLE);
					assertEquals(title, element.containsKey("desc_provider"), row.findViewById(R.id.ft_desc).getVisibility() == View.VISIBLE);
					assertTrue(Class.forName(element.get("activity")) != null);
				}
			}
		}
	}
}
