/*
 * Exercises the firmware choice on one running program, in test name order. Change Firmware fills
 * the firmware box from the chosen folder, choosing in the box stores the picked file, and Options
 * > use latest firmware switches to rion/firmware. assertChoice checks each choice three ways: the
 * stored folder and the stored file name in the settings file, and the path label. SAM-BA is
 * installed before the start, so the firmware controls are shown.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Change Firmware, the firmware box and Options > use latest firmware, on one program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirmwareChoiceTest {
	/**
	 * Set by c and read by d, which picks another version from the same folder.
	 */
	static File versions;

	@BeforeClass
	public static void start() throws Exception {
		Workbench.startFresh("useLatestFirmware=false", "loadDefaultApplication=false");
		Workbench.installSamba();
		Workbench.start();
		// With SAM-BA installed and latest firmware off, the Change Firmware panel is shown.
		assertTrue(Frame.changeFirmwareButtonPanel.isVisible());
	}

	/**
	 * Queues the folder for the file chooser that the click opens; the dialog-answering thread
	 * takes it from the queue.
	 */
	static void changeFirmware(File folder) throws Exception {
		Workbench.choices.add(folder);
		Workbench.click(Frame.changeFirmwareButton);
	}

	static void assertChoice(String folder, String file) throws Exception {
		Properties settings = Workbench.settings();
		assertEquals(folder, settings.getProperty("lastOpenedFirmwareDirectoryPath"));
		assertEquals(file, settings.getProperty("lastOpenedFirmwareFileName"));
		// With no folder stored the label reads none selected; otherwise it shows the folder and
		// the file joined with a slash.
		assertEquals(folder.isEmpty() ? "Firmware file: none selected" : "Firmware file: " + folder + "/" + file,
				Frame.panelFirmwarePath.getText());
	}

	@Test
	public void a_argeTakesRionBin() throws Exception {
		File arge = Workbench.folder("fw/arge", "rion.bin", 100);
		changeFirmware(arge);
		// A folder named arge takes rion.bin; the box shows arge and cannot be changed.
		assertEquals("arge", Frame.selectedFirmwareBox.getSelectedItem());
		assertFalse(Frame.selectedFirmwareBox.isEnabled());
		assertChoice(arge.getPath(), "rion.bin");
	}

	@Test
	public void b_uretimTakesRionTestBin() throws Exception {
		File uretim = Workbench.folder("fw/uretim", "rion_test.bin", 100);
		changeFirmware(uretim);
		assertEquals("test", Frame.selectedFirmwareBox.getSelectedItem());
		assertChoice(uretim.getPath(), "rion_test.bin");
	}

	@Test
	public void c_aVersionFolderTakesTheNewestAndListsTheOthers() throws Exception {
		// Versions are read from rion_V###.bin names, so rion_V123.bin shows as V1.23, the highest
		// of 110, 112 and 123; notes.txt is not listed, so the box holds 3 entries and stays
		// enabled.
		versions = Workbench.folder("fw/versions", "rion_V110.bin", 100, "rion_V123.bin", 100, "rion_V112.bin", 100, "notes.txt", 1);
		changeFirmware(versions);
		assertEquals("V1.23", Frame.selectedFirmwareBox.getSelectedItem());
		assertEquals(3, Frame.selectedFirmwareBox.getItemCount());
		assertTrue(Frame.selectedFirmwareBox.isEnabled());
		assertChoice(versions.getPath(), "rion_V123.bin");
	}

	@Test
	public void d_choosingAnotherVersionInTheBoxStoresItsFile() throws Exception {
		// The box is changed on the Swing event thread, and invokeAndWait makes the change finish
		// there before the settings are read.
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { Frame.selectedFirmwareBox.setSelectedItem("V1.10"); }
		});
		assertChoice(versions.getPath(), "rion_V110.bin");
	}

	@Test
	public void e_aFolderWithoutFirmwareIsAnError() throws Exception {
		Workbench.popups.clear();
		// A folder with no rion_V###.bin file shows the error, puts No firmware found in the box
		// and empties both stored values.
		changeFirmware(Workbench.folder("fw/empty", "readme.txt", 1));
		assertTrue(Workbench.popups.contains("No rion_V###.bin firmware file found in the selected folder."));
		assertEquals("No firmware found", Frame.selectedFirmwareBox.getSelectedItem());
		assertChoice("", "");
	}

	@Test
	public void f_latestFirmwareOnTakesTheNewestOfRionFirmware() throws Exception {
		File firmware = Workbench.folder("rion/firmware", "rion_V105.bin", 100, "rion_V201.bin", 100);
		// Latest firmware was off from the start, so this click switches it on: it picks V2.01
		// from rion/firmware, hides Change Firmware and locks the box.
		Workbench.click(Frame.latestFirmware);
		assertFalse(Frame.changeFirmwareButtonPanel.isVisible());
		assertEquals("V2.01", Frame.selectedFirmwareBox.getSelectedItem());
		assertFalse(Frame.selectedFirmwareBox.isEnabled());
		assertChoice(firmware.getPath(), "rion_V201.bin");
		assertEquals("true", Workbench.settings().getProperty("useLatestFirmware"));
	}

	@Test
	public void g_latestFirmwareOffBringsBackTheStoredChoice() throws Exception {
		// Switching it off shows Change Firmware again and enables the box, whose second entry is
		// V1.05.
		Workbench.click(Frame.latestFirmware);
		assertTrue(Frame.changeFirmwareButtonPanel.isVisible());
		assertTrue(Frame.selectedFirmwareBox.isEnabled());
		assertEquals("V1.05", Frame.selectedFirmwareBox.getItemAt(1));
		assertEquals("false", Workbench.settings().getProperty("useLatestFirmware"));
	}

	@Test
	public void h_latestFirmwareWithNoFileIsAnErrorNotACrash() throws Exception {
		// Both firmware files are removed and g left the switch off, so this click switches it on
		// with nothing to pick.
		new File(Workbench.run, "rion/firmware/rion_V105.bin").delete();
		new File(Workbench.run, "rion/firmware/rion_V201.bin").delete();
		Workbench.popups.clear();
		Workbench.click(Frame.latestFirmware);
		assertTrue(Workbench.popups.contains("No rion_V###.bin firmware file found in rion\\firmware."));
		assertEquals("No firmware found", Frame.selectedFirmwareBox.getSelectedItem());
		assertChoice("", "");
	}
}
