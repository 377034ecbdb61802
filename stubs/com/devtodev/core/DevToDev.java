/*
 * Stand-in for the devtodev analytics SDK (not served by any registry): the static calls the app
 * makes. Nothing is sent anywhere; what the app reports (session starts and ends, custom events
 * with their params, real payments) is kept in memory and readable through the static getters,
 * so a test can see what the app reported.
 */
package com.devtodev.core;

import com.devtodev.core.data.consts.EndSessionEvent;
import com.devtodev.core.data.consts.StartSessionEvent;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DevToDev {

	/** One custom event as the app reported it; params is empty for an event without params. */
	public static final class Event {
		public final String name;
		public final Map<String, Object> params;

		Event(String name, Map<String, Object> params) {
			this.name = name;
			this.params = params;
		}

		@Override
		public String toString() {
			return name + " " + params;
		}
	}

	/** One real payment as the app reported it. */
	public static final class Payment {
		public final String orderId;
		public final float price;
		public final String name;
		public final String currencyIso;

		Payment(String orderId, float price, String name, String currencyIso) {
			this.orderId = orderId;
			this.price = price;
			this.name = name;
			this.currencyIso = currencyIso;
		}
	}

	private static final List<Event> sEvents = new ArrayList<Event>();
	private static final List<Payment> sPayments = new ArrayList<Payment>();
	/** Session starts and ends in the order reported (StartSessionEvent / EndSessionEvent constants). */
	private static final List<Enum<?>> sSessionLog = new ArrayList<Enum<?>>();
	private static int sOpenSessions;

	private DevToDev() {
	}

	public static synchronized void customEvent(String name) {
		sEvents.add(new Event(name, Collections.<String, Object>emptyMap()));
	}

	public static synchronized void customEvent(String name, CustomEventParams params) {
		sEvents.add(new Event(name, params.getParams()));
	}

	public static synchronized void startSession(StartSessionEvent event) {
		sSessionLog.add(event);
		sOpenSessions++;
	}

	public static synchronized void endSession(EndSessionEvent event) {
		sSessionLog.add(event);
		if (sOpenSessions > 0)
			sOpenSessions--;
	}

	public static synchronized void realPayment(String orderId, float price, String name, String currencyIso) {
		sPayments.add(new Payment(orderId, price, name, currencyIso));
	}

	// What the app reported

	public static synchronized List<Event> getEvents() {
		return new ArrayList<Event>(sEvents);
	}

	public static synchronized List<Payment> getPayments() {
		return new ArrayList<Payment>(sPayments);
	}

	public static synchronized List<Enum<?>> getSessionLog() {
		return new ArrayList<Enum<?>>(sSessionLog);
	}

	/** True while more sessions were started than ended. */
	public static synchronized boolean isSessionOpen() {
		return sOpenSessions > 0;
	}

	/** Forgets everything reported so far. */
	public static synchronized void clear() {
		sEvents.clear();
		sPayments.clear();
		sSessionLog.clear();
		sOpenSessions = 0;
	}
}
