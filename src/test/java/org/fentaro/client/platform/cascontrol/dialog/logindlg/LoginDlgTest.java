/*
 * Logs in with each of the three seeded employee passwords and then an unknown one, checking the
 * static fields LoginDlg sets.
 */
package org.fentaro.client.platform.cascontrol.dialog.logindlg;

import static org.junit.jupiter.api.Assertions.*;

import org.fentaro.client.platform.TestDb;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginDlgTest {
	@BeforeAll
	static void db() throws Exception { TestDb.start(); }

	@Test
	void seededPasswordsLogInWithTheirRoleAndAWrongOneIsRefused() {
		String[] passwords = { "5550100101", "5550100102", "5550100103" };
		String[] names = { "Admin", "Manager", "User" };
		// Index i maps Admin, Manager and User to user types 3, 2 and 1, each with language 0 and
		// a positive id.
		for (int i = 0; i < 3; i++) {
			assertTrue(LoginDlg.login(passwords[i]));
			assertTrue(LoginDlg.PASSED);
			assertEquals(3 - i, LoginDlg.getUSERTYPE());
			assertEquals(names[i], LoginDlg.USERNAME);
			assertTrue(LoginDlg.USERID > 0);
			assertEquals(0, LoginDlg.USERLANG);
		}
		assertFalse(LoginDlg.login("nope"));
		assertFalse(LoginDlg.PASSED);
	}
}
