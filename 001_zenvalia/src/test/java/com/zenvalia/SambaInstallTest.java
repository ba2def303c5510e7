/*
 * Installs SAM-BA from the running program and checks the copied board files and the panels the
 * install switches. A second JVM then checks that the next start shows the firmware panel. Finally
 * a bundled file is removed and the install run again to check the error path.
 */
package com.zenvalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SambaInstallTest {
	/**
	 * Joined to the working folder as it stands, so the installed files are looked up under that
	 * folder.
	 */
	static final String SAMBA = "C:\\Program Files (x86)\\Atmel\\sam-ba_2.12";

	static void assertCopied(String from, String to) throws Exception {
		// The bundled file and its installed copy must match byte for byte; a failure message
		// names the installed copy.
		assertArrayEquals(to, Files.readAllBytes(new File(Workbench.run, from).toPath()),
				Files.readAllBytes(new File(Workbench.run, to).toPath()));
	}

	@Test
	public void installSambaInstallsTheBoardFilesAndShowsTheFirmwarePanel() throws Exception {
		Workbench.startFresh("loadDefaultApplication=false");
		Workbench.start();
		assertTrue(Frame.installSambaButtonPanel.isVisible());

		Workbench.click(Frame.installSambaButton);
		assertTrue(new File(Workbench.run, SAMBA + "\\sam-ba.exe").canExecute());
		assertCopied("files/boards.tcl", SAMBA + "\\tcl_lib\\boards.tcl");
		assertCopied("files/devices.tcl", SAMBA + "\\tcl_lib\\devices\\devices.tcl");
		assertCopied("files/r-ion_board.tcl", SAMBA + "\\tcl_lib\\r-ion_board\\r-ion_board.tcl");
		assertTrue(Frame.loadFirmwareButtonPanel.isVisible());
		assertTrue(Frame.selectedFirmwarePanel.isVisible());
		assertFalse(Frame.installSambaButtonPanel.isVisible());
		assertFalse(Frame.sambaInfoPanel.isVisible());

		// A new start in its own JVM shows the firmware panel and not the install panel.
		assertTrue(Workbench.child("state").contains("firmwarePanel=true installPanel=false"));

		// a bundled board file missing when the board files are installed again
		new File(Workbench.run, "files/devices.tcl").delete();
		// The installed boards.tcl is emptied before the second install.
		Files.write(new File(Workbench.run, SAMBA + "\\tcl_lib\\boards.tcl").toPath(), new byte[0]);
		Workbench.click(Frame.installSambaButton);
		assertTrue(Workbench.console().contains("devices.tcl"));
		// The console names the missing file, the admin info panel is shown and the load firmware
		// panel is hidden.
		assertTrue(Frame.adminInfoPanel.isVisible());
		assertFalse(Frame.loadFirmwareButtonPanel.isVisible());
	}
}
