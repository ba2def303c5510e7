package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class StartTest {
	/** A first start in a fresh working folder, with no rion folder and no SAM-BA. */
	@Test
	public void firstStartBuildsTheWindowAndWritesTheDefaults() throws Exception {
		Workbench.startFresh();
		Workbench.start();

		assertTrue(SerialPtpRouterBasic.myframe.isShowing());
		assertEquals("Serial PTP Router v2.0.0", SerialPtpRouterBasic.myframe.getTitle());
		assertEquals("Start Tunnel", Frame.startTunnelButton.getText());
		Properties settings = Workbench.settings();
		assertEquals("true", settings.getProperty("useLatestFirmware"));
		assertEquals("true", settings.getProperty("loadAppAfterProgramming"));
		assertEquals("false", settings.getProperty("disablePopups"));
		assertEquals("1876", settings.getProperty("udpPort"));
		assertEquals("5", settings.getProperty("retryDelay"));
		assertTrue(Workbench.console().contains("ERROR: Firmware folder rion\\firmware not found."));
		assertTrue(Workbench.console().contains("ERROR: Default application folder rion\\applications\\default not found."));
		assertTrue(Workbench.popups.contains("Firmware folder rion\\firmware not found."));
		// no SAM-BA yet: the install panel stands in place of the firmware controls
		assertTrue(Frame.installSambaButtonPanel.isVisible());
		assertFalse(Frame.loadFirmwareButtonPanel.isVisible());
	}
}
