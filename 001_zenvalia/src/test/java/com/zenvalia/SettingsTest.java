/*
 * Toggles two options on a running program and checks that each is written to the settings file at
 * once. Both are then read back in a new JVM started on the same folder.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
	/** Options > disable popups and the "load app after programming" box. */
	@Test
	public void eachToggleIsSavedAtOnceAndReadBackAtTheNextStart() throws Exception {
		Workbench.startFresh("disablePopups=false", "loadAppAfterProgramming=true", "loadDefaultApplication=false");
		Workbench.start();

		// Each click flips the value that startFresh wrote: disablePopups from false to true,
		// loadAppAfterProgramming from true to false.
		Workbench.click(Frame.disablePopups);
		assertEquals("true", Workbench.settings().getProperty("disablePopups"));
		Workbench.click(Frame.loadAppAfterProgram);
		assertEquals("false", Workbench.settings().getProperty("loadAppAfterProgramming"));

		assertTrue(Workbench.child("state").contains("disablePopups=true loadAppAfterProgram=false"));
	}
}
