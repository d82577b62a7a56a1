/*
 * Checks three rules of BarOption on the shared test database: first init is tracked per licence,
 * the kitchen bill index is stored and survives a new CustOpts, and hiding store info is the
 * inverse of a stored show flag.
 */
package org.fentaro.client.platform.bar;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BarOptionTest {
	@BeforeAll
	static void db() throws Exception { TestDb.start(); }

	@Test
	void firstInitStaysPendingUntilMarkedForThisLicence() throws Exception {
		// Marking first init done covers only the licence set at that time, so switching to 424243
		// makes it pending again.
		BarOption.setLicense("424242");
		assertTrue(BarOption.isFirstInit());
		BarOption.markFirstInitDone();
		assertFalse(BarOption.isFirstInit());
		BarOption.setLicense("424243");
		assertTrue(BarOption.isFirstInit());
	}

	@Test
	void kitchenBillIndexIsHandedOutOnceAndTheNextOneSurvivesARestart() throws Exception {
		CustOpts.custOps.setKeyAndValue("KitchenBillIdx", "7");
		assertEquals(7, BarOption.popKitchenBillIdx());
		assertEquals(8, BarOption.getCurKitchenBillIdx());
		// A new CustOpts made through its private constructor reads the stored key, which shows
		// that 8 was written out and not only held in memory.
		Constructor<CustOpts> restart = CustOpts.class.getDeclaredConstructor();
		restart.setAccessible(true);
		assertEquals("8", restart.newInstance().getValue("KitchenBillIdx"));
	}

	@Test
	void storeInfoIsHiddenOnlyWhenMoreOptionsStoredItsInverse() {
		CustOpts.custOps.setKeyAndValue("ShowStoreInfoInReport", null);
		assertFalse(BarOption.isHideStoreInfoInReport());
		CustOpts.custOps.setKeyAndValue("ShowStoreInfoInReport", String.valueOf(!true));
		assertTrue(BarOption.isHideStoreInfoInReport());
	}
}
