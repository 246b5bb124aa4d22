/*
 * Drives a policy trigger handler minute by minute and counts how often it fires. Each minute's
 * value is given first, then the event of that minute flushes it. The trigger needs three events,
 * and after firing it is silent for five minutes. The test shows that an hour window adds minutes
 * together, that values during the silent time are dropped, and that a minute window starts each
 * minute afresh.
 */
package com.torrenex.alert.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.server.vm.VmRegistry;

import org.junit.jupiter.api.Test;

class DataTriggerHandlerTest {
	/**
	 * One minute in nanoseconds, the unit of the event times passed below.
	 */
	private static final long MINUTE = 60_000_000_000L;

	/**
	 * Counts calls to fire in place of acting on them. The trigger matches any name on ERROR
	 * events, needs a count of 3 in the given window and is then silent for 5 minutes.
	 */
	private static class Handler extends DataTriggerHandler {
		int fired;

		Handler(Trigger.Interval interval) {
			super(new PolicyTrigger("*", PolicyEventType.ERROR, interval, 3, Trigger.Interval.MINUTE, 5), null);
		}

		@Override
		protected void fire(long eventTime, VmRegistry vmRegistry) {
			fired++;
		}
	}

	@Test
	void hourWindowSumsMinutesAndIsSilentForTheInhibitionTime() {
		Handler handler = new Handler(Trigger.Interval.HOUR);
		// one event per minute, the flush of the minute after the values
		for (int minute = 0; minute < 3; minute++) {
			handler.onValue(0, minute * MINUTE, 1, null, null);
			handler.onEvent(0, minute * MINUTE, null);
		}
		// Values of 1 at minutes 0, 1 and 2 add up to 3 within the hour, which fires once.
		assertEquals(1, handler.fired);
		// within the five minutes of inhibition values are dropped
		for (int minute = 3; minute < 7; minute++) {
			handler.onValue(0, minute * MINUTE, 3, null, null);
			handler.onEvent(0, minute * MINUTE, null);
		}
		assertEquals(1, handler.fired);
		// At minute 7 the five silent minutes after the firing at minute 2 have passed, and a
		// value of 3 alone reaches the count.
		handler.onValue(0, 7 * MINUTE, 3, null, null);
		handler.onEvent(0, 7 * MINUTE, null);
		assertEquals(2, handler.fired);
	}

	@Test
	void minuteWindowForgetsTheMinuteBefore() {
		Handler handler = new Handler(Trigger.Interval.MINUTE);
		// A value of 2 each minute never reaches 3, because each minute is counted on its own.
		for (int minute = 0; minute < 5; minute++) {
			handler.onValue(0, minute * MINUTE, 2, null, null);
			handler.onEvent(0, minute * MINUTE, null);
		}
		assertEquals(0, handler.fired);
	}
}
