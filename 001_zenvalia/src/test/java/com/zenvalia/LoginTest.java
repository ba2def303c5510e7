/*
 * Checks Login.checkAuthentication against a board that requires admin and 1234, reached through a
 * running tunnel. A matching password sets SerialPtpRouterBasic.isAuthenticated; a wrong one
 * throws and clears it.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LoginTest {
	/** Login.checkAuthentication() through the tunnel that Start Tunnel opened. */
	@Test
	public void checkAuthenticationSetsOrClearsIsAuthenticated() throws Exception {
		Workbench.startFresh("loadDefaultApplication=false", "useLatestFirmware=false");
		Workbench.plug("COM7", "RION_USER=admin", "RION_PASSWORD=1234");
		Workbench.start();
		Workbench.click(Frame.startTunnelButton);
		Workbench.waitForConsole("Tunnel is running.", 20);

		// Cleared first, so a true value afterwards can only come from the check.
		SerialPtpRouterBasic.isAuthenticated = false;
		Login.checkAuthentication();
		assertTrue(SerialPtpRouterBasic.isAuthenticated);

		// The stored password is changed so that the board refuses it.
		SerialPtpRouterBasic.pass = "wrong";
		try {
			Login.checkAuthentication();
			fail("a refused password must throw");
		} catch (Exception e) {
			assertEquals("sedona.dasp.DaspException: Connection denied  (err=0xe4)", e.toString());
		}
		assertFalse(SerialPtpRouterBasic.isAuthenticated);
	}
}
