/*
 * Saves two settings, then builds a fresh CustOpts through its private no-argument constructor, as
 * a restart would, to show values are reloaded from storage. The integer 7 comes back as the
 * string "7", and an unwritten key comes back as null.
 */
package org.fentaro.client.platform.cascustomize;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;

import org.fentaro.client.platform.TestDb;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustOptsTest {
	@BeforeAll
	static void dataDir() throws Exception { TestDb.start(); }

	@Test
	void aSavedSettingSurvivesARestart() throws Exception {
		CustOpts.custOps.setKeyAndValue("MUER", "boss@example.com");
		CustOpts.custOps.setKeyAndValue("ExpiredWarningDays", 7);
		CustOpts.custOps.saveData();
		Constructor<CustOpts> restart = CustOpts.class.getDeclaredConstructor();
		restart.setAccessible(true);
		CustOpts reloaded = restart.newInstance();
		assertEquals("boss@example.com", reloaded.getValue("MUER"));
		assertEquals("7", reloaded.getValue("ExpiredWarningDays"));
		assertNull(reloaded.getValue("neverWritten"));
	}
}
