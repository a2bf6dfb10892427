/*
 * Plain unit tests for Lib helpers that need no Android: the next alarm time for chosen weekdays,
 * URL escaping, number and mail checks, and calorie estimates.
 */
package com.syrivo.jump.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class LibTest {

	@Test
	public void nextAlarmIsTheNextChosenWeekdayAndAlwaysInTheFuture() {
		Calendar now = Calendar.getInstance();
		String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		// Weekdays count from 0 for Sunday, like the stored weekday list, hence the minus 1.
		int today = now.get(Calendar.DAY_OF_WEEK) - 1;
		// This very minute today is already past, so the same weekday comes a week later.
		long next = Lib.getNextAlarmTime(String.valueOf(today), time);
		Calendar alarm = Calendar.getInstance();
		alarm.setTimeInMillis(next);
		assertTrue(next > now.getTimeInMillis());
		assertEquals(today, alarm.get(Calendar.DAY_OF_WEEK) - 1);
		// More than six days ahead shows that the match at this very minute was moved to the
		// following week.
		assertTrue(next - now.getTimeInMillis() > 6L * 24 * 3600 * 1000);

		// Tomorrow's weekday wraps from 6 to 0. With 3 also in the list, whichever comes first is
		// at most two days away.
		String tomorrow = String.valueOf((today + 1) % 7);
		alarm.setTimeInMillis(Lib.getNextAlarmTime("3," + tomorrow, "07:30"));
		assertTrue(alarm.getTimeInMillis() > now.getTimeInMillis());
		assertTrue(alarm.getTimeInMillis() - now.getTimeInMillis() <= 2L * 24 * 3600 * 1000);
		assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, alarm.get(Calendar.MINUTE));
		// No stored weekdays or time still gives a time to come, so the receiver never refires at once.
		assertTrue(Lib.getNextAlarmTime("", "") > now.getTimeInMillis());
	}

	@Test
	public void wrappedUrlEscapesTextButKeepsEscapesAndQuery() {
		String url = Lib.wrapHttp("http://h/a.do?method=m&userName=跳 绳&opinion=%E5%A5%BD&ids='a@b.c',",
				"&userName=跳 绳&opinion=%E5%A5%BD&ids='a@b.c',");
		// Non-ASCII text and spaces are percent-encoded as UTF-8, while existing %XX escapes,
		// quotes, @ and commas stay as they are.
		assertEquals("http://h/a.do?method=m&userName=%E8%B7%B3%20%E7%BB%B3&opinion=%E5%A5%BD&ids='a@b.c',", url);
		// Constructing a GetMethod fails on a URL it cannot parse, so this checks the result is
		// usable as a request.
		new GetMethod(url);
	}

	@Test
	public void numbersAndMailAddressesAreChecked() {
		// Only unsigned digit strings pass, and an eleven-digit string fails too.
		assertTrue(Lib.checkIsNumber("0175"));
		assertFalse(Lib.checkIsNumber("17a"));
		assertFalse(Lib.checkIsNumber("-5"));
		assertFalse(Lib.checkIsNumber("99999999999"));
		assertTrue(Lib.emailFormat("jump.user@example.com"));
		// An address whose domain has no dot is rejected.
		assertFalse(Lib.emailFormat("jump.user@example"));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Lib.MD5("123456"));
	}

	@Test
	public void caloriesGrowWithJumpsAndWeight() {
		int light = Lib.getCaloriWithJumpNum(1000, "男", "50", "1990-01-01");
		int heavy = Lib.getCaloriWithJumpNum(1000, "男", "80", "1990-01-01");
		assertTrue(light > 0 && heavy > light);
		// Doubling the jumps doubles the calories, within 1 to allow for rounding.
		assertEquals(2 * light, Lib.getCaloriWithJumpNum(2000, "男", "50", "1990-01-01"), 1);
		// An empty weight gives the same result as 65.
		assertEquals(Lib.getCaloriWithJumpNum(1000, "男", "65", "1990-01-01"),
				Lib.getCaloriWithJumpNum(1000, "男", "", "1990-01-01"));
	}
}
