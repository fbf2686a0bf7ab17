/*
 * Checks TimeFormatter.format on milliseconds: 65999 drops its 999 ms to give 1:05, 3725000 gains
 * an hour field, and negatives give 0:00.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void formatsMinutesHoursAndNegativeTimes() {
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
		assertEquals("0:00", TimeFormatter.format(-1));
	}
}
