package com.brarefen.im.utils.smileys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brarefen.im.R;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.utils.FastResources;

/**
 * The emoji pictures: SmileysManager hands its sprite pages to the native libtalk (TalkLib through
 * EmojiPages); a SmileyDrawable that draws gets its cell copied back into the drawing buffer.
 */
@RunWith(RobolectricTestRunner.class)
public class SmileysManagerTest {
	private static final int[] PAGES = { R.drawable.ft_emoji_mdpi_1, R.drawable.ft_emoji_mdpi_2, R.drawable.ft_emoji_mdpi_3,
			R.drawable.ft_emoji_mdpi_4, R.drawable.ft_emoji_mdpi_5 };

	/** The cell (column, row) of a page, as the page picture holds it. */
	private static int[] cell(int page, int column, int row) {
		int size = SmileysManager.mEmojiSize, width = 8 * size;
		int[] pixels = FastResources.bitmapFromResource(PAGES[page - 1]);
		int[] cell = new int[size * size];
		for (int y = 0; y < size; y++)
			System.arraycopy(pixels, (row * size + y) * width + column * size, cell, y * size, size);
		return cell;
	}

	private static int[] drawn(int page, int index) {
		Drawable smiley = SmileysManager.getSmileysForSelector(page).mSmileys.get(index);
		Arrays.fill(SmileysManager.mDrawingBuffer, 0);
		smiley.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		return SmileysManager.mDrawingBuffer.clone();
	}

	@Test
	public void drawingCopiesTheEmojiCell() {
		// TalkApplication started SmileysManager; the pages go to libtalk on "misc_workline"
		assertEquals(32, SmileysManager.mEmojiSize); // the mdpi pages at the host's density
		TestApp.waitUntil("emoji pages loaded", () -> SmileysManager.isPageLoaded(5));

		assertArrayEquals(cell(1, 0, 0), drawn(1, 0));
		assertArrayEquals(cell(1, 1, 1), drawn(1, 9));
		assertArrayEquals(cell(1, 7, 4), drawn(1, 39));
		assertArrayEquals(cell(3, 2, 1), drawn(3, 10));
		assertArrayEquals(cell(5, 7, 0), drawn(5, 7));
	}
}
