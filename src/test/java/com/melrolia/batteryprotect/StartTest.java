/*
 * Checks the whole start path: boot broadcast, service creation, then 56 degrees opening the alarm
 * screen.
 */
package com.melrolia.batteryprotect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends HostTestCase {

	@Test
	public void bootStartsTheServiceThatOpensTheAlarmScreen() {
		boot();
		battery(56);
		assertEquals(BatteryAlarmActivity.class.getName(), nextStarted());
	}
}
