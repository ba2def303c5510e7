/*
 * Programs firmware through SAM-BA onto the COM7 board, in test name order on one program, and
 * checks the board's flash.bin against the chosen image. The start picks the versions folder and
 * V1.23. Later tests pick V1.24, remove a file, unplug and replug the board, and in d turn on
 * loading the application after programming. loadFirmware clears the console and waits for the
 * button and the result line.
 */
package com.zenvalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Load Firmware through SAM-BA onto the board plugged on COM7, on one program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadFirmwareTest {
	static final File board = new File(System.getenv("RION_BOARDS"), "COM7");
	static File versions;
	static Process com7;

	@BeforeClass
	public static void start() throws Exception {
		Workbench.startFresh();
		Workbench.installSamba();
		// 10000 bytes fits in the flash; 300000 does not, since 256 * 1024 = 262144.
		versions = Workbench.folder("fw/versions", "rion_V123.bin", 10000, "rion_V124.bin", 300000);
		// Written after the SAM-BA install into the fresh folder; loading after programming starts
		// off, so a and b program firmware alone.
		Workbench.writeSettings("useLatestFirmware=false", "loadDefaultApplication=false", "loadAppAfterProgramming=false");
		Workbench.delete(board.toPath(), true);
		com7 = Workbench.plug("COM7");
		Workbench.start();
		Workbench.choices.add(versions);
		Workbench.click(Frame.changeFirmwareButton);
		selectVersion("V1.23");
	}

	static void selectVersion(final String version) throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { Frame.selectedFirmwareBox.setSelectedItem(version); }
		});
	}

	static void loadFirmware(String result) throws Exception {
		// Cleared so that the wait and the console checks see only this run's output.
		Frame.consoleArea.setText("");
		Workbench.click(Frame.loadFirmwareButton);
		Workbench.waitForJob(Frame.loadFirmwareButton, result);
	}

	@Test
	public void a_theImageIsWrittenAndItsByteCountConfirmed() throws Exception {
		loadFirmware("FIRMWARE PROGRAMMING SUCCEEDED");
		assertTrue(Workbench.console().contains("Firmware version: 1.23"));
		// Success turns the console green, and flash.bin holds exactly the bytes of rion_V123.bin.
		assertEquals(Color.green, Frame.consoleArea.getBackground());
		assertArrayEquals(Files.readAllBytes(new File(versions, "rion_V123.bin").toPath()),
				Files.readAllBytes(new File(board, "flash.bin").toPath()));
	}

	@Test
	public void b_anImageLargerThanTheFlashFailsTheByteCount() throws Exception {
		selectVersion("V1.24");
		loadFirmware("FIRMWARE PROGRAMMING FAILED");
		assertEquals(new Color(128, 0, 0), Frame.consoleArea.getBackground());
		// The 300000-byte image fails, the console turns dark red and flash.bin ends at 256 * 1024
		// = 262144 bytes.
		assertEquals(256 * 1024, new File(board, "flash.bin").length());
	}

	@Test
	public void c_aMissingFileOrNoBoardIsAnError() throws Exception {
		// V1.24 stays selected while its file is gone.
		new File(versions, "rion_V124.bin").delete();
		loadFirmware("ERROR: Firmware file not found. Select a firmware file.");
		Workbench.unplug(com7, "COM7");
		// With the board unplugged no processor is found; the board is plugged again for d.
		loadFirmware("ERROR: No supported processor found. Connect the R-ION device in SAM-BA mode.");
		com7 = Workbench.plug("COM7");
	}

	@Test
	public void d_withLoadAppAfterProgrammingTheApplicationFollows() throws Exception {
		selectVersion("V1.23");
		// Switches loading after programming on, which the start had turned off.
		Workbench.click(Frame.loadAppAfterProgram);
		Workbench.choices.add(Workbench.folder("apps/one", "app.sab", 2000, "kits.scode", 3000));
		Workbench.click(Frame.changeApplicationButton);
		// The job ends with the application result, and the console also holds the firmware
		// result.
		loadFirmware("APPLICATION LOADING SUCCEEDED");
		assertTrue(Workbench.console().contains("FIRMWARE PROGRAMMING SUCCEEDED"));
		assertEquals(2000, new File(board, "fs/app.sab").length());
		assertEquals(3000, new File(board, "fs/kits.scode").length());
	}

	@Test
	public void e_anApplicationThatCannotBeReadEndsAsAFailedLoad() throws Exception {
		// a file where the folder "m" is expected
		Workbench.choices.add(Workbench.folder("apps/two", "app.sab", 2000, "kits.scode", 3000, "m", 10));
		Workbench.click(Frame.changeApplicationButton);
		loadFirmware("APPLICATION LOADING FAILED");
	}
}
