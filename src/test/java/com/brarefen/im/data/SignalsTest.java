package com.brarefen.im.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.TestApp;

/** The signal registry every screen rests on: what a catcher hears after it is taken out. */
public class SignalsTest extends AppTestCase {
	@Test
	public void aCatcherAddedInTwoCallsIsTakenOutOfBothAndTwiceWithoutHarm() {
		List<Integer> heard = new ArrayList<Integer>();
		Signals.SignalCatcher catcher = new Signals.SignalCatcher() {
			@Override
			public void onSignal(int signal_id, Object... data) {
				heard.add(signal_id);
			}
		};
		Signals.addCatcher(catcher, Signals.SIGNAL_SMILEYS_LOADED);
		Signals.addCatcher(catcher, Signals.SIGNAL_ROOMS_UPDATED);
		Signals.removeCatcher(catcher);
		// as a screen does on pause and again on destroy
		Signals.removeCatcher(catcher);
		Signals.sendSignal(Signals.SIGNAL_SMILEYS_LOADED);
		Signals.sendSignal(Signals.SIGNAL_ROOMS_UPDATED);
		TestApp.idle();
		assertEquals(new ArrayList<Integer>(), heard);
	}
}
