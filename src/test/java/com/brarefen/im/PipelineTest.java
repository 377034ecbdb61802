package com.brarefen.im;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brarefen.im.main.TalkApplication;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
	@Test
	public void appStarts() {
		assertEquals("IM", TalkApplication.INSTANCE.getString(R.string.app_name));
	}
}
