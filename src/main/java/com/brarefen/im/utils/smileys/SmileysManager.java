package com.brarefen.im.utils.smileys;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.brarefen.im.R;
import com.brarefen.im.data.Signals;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.nativelib.EmojiPages;
import com.brarefen.im.ui.controls.RecentSmileysSelector;
import com.brarefen.im.ui.controls.SmileysSelector;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji support. The emoji pictures live in five sprite pages (R.drawable.ft_emoji_<density>_<page>),
 * one page per selector category, PAGE_COLUMNS cells wide, each cell mEmojiSize pixels square.
 * The pages are pushed into the native libtalk through EmojiPages; a SmileyDrawable copies its
 * cell back into mDrawingBuffer when it draws. Text gets ImageSpans of SmileyDrawable over the
 * emoji it holds, so its characters stay as they are.
 */
public class SmileysManager
{
	private static final String TAG = "SmileysManager";

	public static class CategoryData
	{
		public List<String> mChars;
		public List<Drawable> mSmileys;
	}

	public static SmileysSelector mPreloadedCategoryRecent;
	public static SmileysSelector mPreloadedCategorySmiley;
	public static SmileysSelector mPreloadedCategoryBell;
	public static SmileysSelector mPreloadedCategoryFlower;
	public static SmileysSelector mPreloadedCategoryCar;
	public static SmileysSelector mPreloadedCategoryWtf;

	/**
	 * One cell, mEmojiSize x mEmojiSize pixels, row after row. Shared by every SmileyDrawable, so
	 * it is only used on the UI thread.
	 */
	public static int[] mDrawingBuffer;
	public static int mEmojiSize;

	private static final int PAGES_COUNT = 5;
	private static final int PAGE_COLUMNS = 8;

	private static final int[] PAGES_MDPI = { R.drawable.ft_emoji_mdpi_1, R.drawable.ft_emoji_mdpi_2, R.drawable.ft_emoji_mdpi_3, R.drawable.ft_emoji_mdpi_4, R.drawable.ft_emoji_mdpi_5 };
	private static final int[] PAGES_HDPI = { R.drawable.ft_emoji_hdpi_1, R.drawable.ft_emoji_hdpi_2, R.drawable.ft_emoji_hdpi_3, R.drawable.ft_emoji_hdpi_4, R.drawable.ft_emoji_hdpi_5 };
	private static final int[] PAGES_XHDPI = { R.drawable.ft_emoji_xhdpi_1, R.drawable.ft_emoji_xhdpi_2, R.drawable.ft_emoji_xhdpi_3, R.drawable.ft_emoji_xhdpi_4, R.drawable.ft_emoji_xhdpi_5 };

	/**
	 * The emoji of each page, in cell order (cell i is column i % PAGE_COLUMNS, row i /
	 * PAGE_COLUMNS). Page 1 is the "smiley" category, then bell, flower, car and wtf. The code
	 * points are those that R.drawable.ft_smiley_<code point> names. An entry is a code point, or
	 * two UTF-16 chars packed high-low when isDoubleUnicode32 says so.
	 */
	private static final int[][] PAGES = {
		// smiley: faces, hands, people
		{ 0x263a, 0x1f60a, 0x1f603, 0x1f604, 0x1f602, 0x1f609, 0x1f60d, 0x1f618,
		  0x1f61b, 0x1f61c, 0x1f60e, 0x1f60f, 0x1f607, 0x1f608, 0x1f610, 0x1f612,
		  0x1f613, 0x1f614, 0x1f61e, 0x1f61f, 0x1f622, 0x1f629, 0x1f621, 0x1f624,
		  0x1f62e, 0x1f632, 0x1f634, 0x1f47d, 0x1f4a9, 0x1f440, 0x1f48b, 0x1f5e3,
		  0x1f44d, 0x1f44e, 0x1f44c, 0x1f44a, 0x270c, 0x1f44f, 0x1f4aa, 0x1f463 },
		// bell: things, food, sport
		{ 0x1f381, 0x1f388, 0x1f389, 0x1f393, 0x1f4a1, 0x1f4a3, 0x1f4b0, 0x1f4bc,
		  0x1f4fa, 0x260e, 0x1f5e1, 0x1f3ae, 0x1f3c8, 0x26bd, 0x26be, 0x1f34e,
		  0x1f354, 0x1f36d, 0x1f370, 0x1f378, 0x1f37a, 0x2615 },
		// flower: nature, animals, weather
		{ 0x1f339, 0x1f340, 0x1f490, 0x1f431, 0x1f436, 0x2600, 0x2601, 0x2614,
		  0x26a1, 0x2744, 0x1f525 },
		// car: places, transport
		{ 0x1f3e0, 0x1f3e2, 0x1f697, 0x1f686, 0x1f6b2, 0x26f5, 0x2708 },
		// wtf: symbols
		{ 0x2764, 0x1f494, 0x1f498, 0x1f31f, 0x1f5e2, 0x1f5e4, 0x1f5e5, 0x1f5e6 },
	};

	/**
	 * Old text smileys and the emoji they are sent as.
	 */
	private static final String[][] OLD_STYLE_SMILEYS = {
		{ ":)", "\u263a" }, { ":-)", "\u263a" },
		{ ":D", "\uD83D\uDE03" }, { ":-D", "\uD83D\uDE03" },
		{ ";)", "\uD83D\uDE09" }, { ";-)", "\uD83D\uDE09" },
		{ ":(", "\uD83D\uDE1E" }, { ":-(", "\uD83D\uDE1E" },
		{ ":P", "\uD83D\uDE1B" }, { ":-P", "\uD83D\uDE1B" }, { ":p", "\uD83D\uDE1B" }, { ":-p", "\uD83D\uDE1B" },
		{ ":*", "\uD83D\uDE18" }, { ":-*", "\uD83D\uDE18" },
		{ ":O", "\uD83D\uDE2E" }, { ":-O", "\uD83D\uDE2E" }, { ":o", "\uD83D\uDE2E" }, { ":-o", "\uD83D\uDE2E" },
		{ "8)", "\uD83D\uDE0E" }, { "8-)", "\uD83D\uDE0E" }, { "B)", "\uD83D\uDE0E" }, { "B-)", "\uD83D\uDE0E" },
		{ ":'(", "\uD83D\uDE22" },
		{ ":|", "\uD83D\uDE10" }, { ":-|", "\uD83D\uDE10" },
		{ ">:(", "\uD83D\uDE21" },
		{ "O:)", "\uD83D\uDE07" }, { "O:-)", "\uD83D\uDE07" },
		{ "]:)", "\uD83D\uDE08" }, { "]:->", "\uD83D\uDE08" },
		{ "<3", "\u2764" },
	};

	private static final char VARIATION_SELECTOR_EMOJI = '\uFE0F';

	private static final Map<String, SmileyDrawable> mSmileys = new HashMap<String, SmileyDrawable>();
	private static final List<List<String>> mPagesChars = new ArrayList<List<String>>();
	private static int mMaxCharsLength;
	private static int mSmileyWidth;
	private static int mSmileyHeight;
	private static int[] mPageResources;

	private static volatile int mLoadedPages;
	private static boolean mInitialized;

	private static final Map<String, String> mOldStyleReplacements = new HashMap<String, String>();
	private static final Pattern mOldStylePattern;

	static
	{
		for (String[] pair : OLD_STYLE_SMILEYS) {
			mOldStyleReplacements.put(pair[0], pair[1]);
		}
		// Longer smileys first, so ":-)" is not taken for ":-" followed by something else.
		List<String> old_style = new ArrayList<String>(mOldStyleReplacements.keySet());
		Collections.sort(old_style, new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				return b.length() - a.length();
			}
		});
		StringBuilder pattern = new StringBuilder();
		for (String smiley : old_style) {
			if (pattern.length() > 0) pattern.append('|');
			pattern.append(Pattern.quote(smiley));
		}
		// Only smileys that stand alone between spaces or at the ends of the text, so links, times
		// and BB tags keep their colons and brackets.
		mOldStylePattern = Pattern.compile("(?<!\\S)(" + pattern + ")(?!\\S)");
	}

	/**
	 * Picks the page set by screen density, builds the emoji table and the shared selector views,
	 * and loads the pages on "misc_workline", which ends with signal 68. Runs on the UI thread,
	 * before any SmileysTabsHolder is made; later calls do nothing.
	 */
	public static synchronized void init()
	{
		if (mInitialized) return;

		float density = FastResources.getDefaultDisplayMetrics().density;
		if (density <= 1.0f) {
			mEmojiSize = 32;
			mPageResources = PAGES_MDPI;
		} else if (density <= 1.5f) {
			mEmojiSize = 48;
			mPageResources = PAGES_HDPI;
		} else {
			mEmojiSize = 64;
			mPageResources = PAGES_XHDPI;
		}
		mDrawingBuffer = new int[mEmojiSize * mEmojiSize];

		mSmileyWidth = FastResources.intByDensity(48);
		mSmileyHeight = FastResources.intByDensity(48);
		int selector_size = FastResources.intByDensity(32);

		for (int page = 1; page <= PAGES_COUNT; page++) {
			int[] codes = PAGES[page - 1];
			List<String> chars_list = new ArrayList<String>(codes.length);
			for (int i = 0; i < codes.length; i++) {
				String chars = charsOf(codes[i]);
				chars_list.add(chars);
				mSmileys.put(chars, new SmileyDrawable(page, i % PAGE_COLUMNS, i / PAGE_COLUMNS, mEmojiSize, selector_size, selector_size));
				if (chars.length() > mMaxCharsLength) mMaxCharsLength = chars.length();
			}
			mPagesChars.add(chars_list);
		}

		mInitialized = true;

		Context context = TalkApplication.INSTANCE;
		mPreloadedCategoryRecent = new RecentSmileysSelector(context);
		mPreloadedCategorySmiley = createSelector(context, 1);
		mPreloadedCategoryBell = createSelector(context, 2);
		mPreloadedCategoryFlower = createSelector(context, 3);
		mPreloadedCategoryCar = createSelector(context, 4);
		mPreloadedCategoryWtf = createSelector(context, 5);

		MT.post("misc_workline", mPagesLoader);
	}

	private static SmileysSelector createSelector(Context context, int category)
	{
		SmileysSelector selector = new SmileysSelector(context);
		CategoryData data = getSmileysForSelector(category);
		selector.setInfo(data.mChars, data.mSmileys);
		return selector;
	}

	private static String charsOf(int code)
	{
		if (StringUtils.isDoubleUnicode32(code)) {
			return StringUtils.fromUnicode64(code & 0xFFFFFFFFL);
		}
		return StringUtils.fromUnicode32(code);
	}

	private static final MTTask mPagesLoader = new MTTask()
	{
		@Override
		public void execute()
		{
			loadPages();
		}
	};

	private static void loadPages()
	{
		int page_width = PAGE_COLUMNS * mEmojiSize;
		for (int page = 1; page <= PAGES_COUNT; page++) {
			if (isPageLoaded(page)) continue;
			try {
				int[] pixels = FastResources.bitmapFromResource(mPageResources[page - 1]);
				EmojiPages.putPage(page, page_width, pixels.length / page_width, pixels);
				mLoadedPages |= (1 << page);
			}
			catch (Throwable e) {
				LOG.DO(TAG, "Emoji page " + page + " is not loaded", e);
			}
		}
		if (LOG.isLogEnabled()) LOG.DO(TAG, "Emoji pages loaded: " + Integer.toBinaryString(mLoadedPages));
		Signals.sendSignal(Signals.SIGNAL_SMILEYS_LOADED);
	}

	public static boolean isPageLoaded(int page)
	{
		return (mLoadedPages & (1 << page)) != 0;
	}

	public static int getSmileyWidth()
	{
		return mSmileyWidth;
	}

	public static int getSmileyHeight()
	{
		return mSmileyHeight;
	}

	/**
	 * Category 0 is the recent smileys, newest first, without any this table does not know;
	 * categories 1 to 5 are the pages. The drawables are the shared selector-sized ones.
	 */
	public static CategoryData getSmileysForSelector(int category)
	{
		CategoryData data = new CategoryData();
		data.mChars = new ArrayList<String>();
		data.mSmileys = new ArrayList<Drawable>();

		List<String> chars = (category == 0) ? RecentContent.getRecentSmileys() : mPagesChars.get(category - 1);
		for (String smiley : chars) {
			SmileyDrawable drawable = mSmileys.get(smiley);
			if (drawable != null) {
				data.mChars.add(smiley);
				data.mSmileys.add(drawable);
			}
		}
		return data;
	}

	/**
	 * Puts smiley spans of sizePx over the emoji in the text itself. Spans from an earlier call
	 * are dropped first, so an emoji that was edited away loses its picture.
	 */
	public static void detectSmileys(Editable text, int sizePx)
	{
		applySmileys(text, sizePx);
	}

	/**
	 * As detectSmileys(Editable, int), returning the text with the spans. With copy, or when the
	 * text is not Spannable, the spans go on a new SpannableString and the given text is left as
	 * it is.
	 */
	public static CharSequence detectSmileys(CharSequence text, boolean copy, int sizePx)
	{
		if (text == null) return null;
		Spannable result = (!copy && text instanceof Spannable) ? (Spannable) text : new SpannableString(text);
		applySmileys(result, sizePx);
		return result;
	}

	private static void applySmileys(Spannable text, int size)
	{
		ImageSpan[] old_spans = text.getSpans(0, text.length(), ImageSpan.class);
		for (ImageSpan span : old_spans) {
			if (span.getDrawable() instanceof SmileyDrawable) text.removeSpan(span);
		}

		int length = text.length();
		int i = 0;
		while (i < length) {
			SmileyDrawable found = null;
			int found_length = 0;
			// The longest known emoji at this place wins.
			for (int l = Math.min(mMaxCharsLength, length - i); l > 0 && found == null; l--) {
				found = mSmileys.get(text.subSequence(i, i + l).toString());
				found_length = l;
			}

			if (found == null) {
				i++;
				continue;
			}

			int end = i + found_length;
			// An emoji variation selector right after it belongs to the same picture.
			if (end < length && text.charAt(end) == VARIATION_SELECTOR_EMOJI) end++;

			text.setSpan(new ImageSpan(found.clone(size, size), ImageSpan.ALIGN_BOTTOM), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			i = end;
		}
	}

	/**
	 * Text smileys that stand alone (":)", ";-)", "<3" ...) become the emoji the table shows for
	 * them.
	 */
	public static String replaceOldStyleSmileys(String text)
	{
		if (StringUtils.isEmpty(text)) return text;

		Matcher matcher = mOldStylePattern.matcher(text);
		StringBuffer buf = null;
		while (matcher.find()) {
			if (buf == null) buf = new StringBuffer(text.length());
			matcher.appendReplacement(buf, Matcher.quoteReplacement(mOldStyleReplacements.get(matcher.group(1))));
		}
		if (buf == null) return text;
		matcher.appendTail(buf);
		return buf.toString();
	}
}
