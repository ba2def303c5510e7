/*
 * Drives the application side of one running program through tests run in name order, so each test
 * starts from the state the previous one left: the chosen folder, the default-application setting,
 * the board plugged on COM7 and the files in its fs folder. Application folders are built with
 * Workbench.folder and clicks run on the Swing event thread. Each load waits in
 * Workbench.waitForJob until the load button is enabled again and the console holds the expected
 * result. What reached the board is then checked by reading the board's folder under RION_BOARDS.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import purejavacomm.CommPortIdentifier;

/** Change Application, Options > default application, Load Application and Login, on one program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationTest {
	/**
	 * The board's files live in this folder, named after its port; its fs subfolder holds what an
	 * application load wrote.
	 */
	static final File board = new File(System.getenv("RION_BOARDS"), "COM7");
	/**
	 * Kept between tests so that g, h and j can unplug the board that e plugged and plug it again
	 * with other settings.
	 */
	static Process com7;

	@BeforeClass
	public static void start() throws Exception {
		// Both switches start off, so the start neither loads a default application nor looks for
		// the latest firmware; the tests switch them themselves.
		Workbench.startFresh("loadDefaultApplication=false", "useLatestFirmware=false");
		// The folder itself is deleted too, so the board starts with no files and boardFiles
		// counts only what these tests put there.
		Workbench.delete(board.toPath(), true);
		Workbench.start();
	}

	/**
	 * Clicks Load Application, then waits up to 60 seconds for the button to be enabled again with
	 * the given text in the console.
	 */
	static void loadApplication(String result) throws Exception {
		Workbench.click(Frame.loadAppButton);
		Workbench.waitForJob(Frame.loadAppButton, result);
	}

	/**
	 * Counts files at every depth under fs; folders themselves add nothing to the count.
	 */
	static int boardFiles() {
		return Workbench.count(new File(board, "fs"));
	}

	@Test
	public void a_changeApplicationSavesAndShowsTheChosenFolder() throws Exception {
		// apps/one holds only a 100-byte kits.scode; i chooses it again and finds no app.sab in
		// it.
		File app = Workbench.folder("apps/one", "kits.scode", 100);
		Workbench.choices.add(app);
		Workbench.click(Frame.changeApplicationButton);
		assertEquals(app.getPath(), Workbench.settings().getProperty("selectedApplicationDirectoryPath"));
		assertEquals("Application folder: " + app.getPath(), Frame.panelAppPath.getText());
	}

	@Test
	public void b_defaultApplicationOnWithoutTheFolderIsAnError() throws Exception {
		// rion/applications/default does not exist yet, so switching the default on shows the
		// error, hides the Change Application panel and leaves the stored path empty, while the
		// switch itself is saved as true.
		Workbench.click(Frame.defaultAppSelection);
		assertFalse(Frame.changeApplicationButtonPanel.isVisible());
		assertTrue(Workbench.popups.contains("Default application folder rion\\applications\\default not found."));
		assertEquals("", Workbench.settings().getProperty("selectedApplicationDirectoryPath"));
		assertEquals("true", Workbench.settings().getProperty("loadDefaultApplication"));
	}

	@Test
	public void c_defaultApplicationOffShowsChangeApplicationAgain() throws Exception {
		// This click switches the default off again; d switches it back on once the folder exists.
		Workbench.click(Frame.defaultAppSelection);
		assertTrue(Frame.changeApplicationButtonPanel.isVisible());
		assertEquals("false", Workbench.settings().getProperty("loadDefaultApplication"));
	}

	@Test
	public void d_defaultApplicationOnUsesRionApplicationsDefault() throws Exception {
		// Seven files on two levels, 8100 bytes in all; the two top-level files feed the size
		// question in e, and the other five reach the board in their own folders.
		File app = Workbench.folder("rion/applications/default", "app.sab", 2000, "kits.scode", 3000,
				"fonts/big.bin", 1500, "images/logo.bin", 700, "apps/main.sab", 400, "system/logo.bin", 300, "m/m.zip", 200);
		Workbench.click(Frame.defaultAppSelection);
		assertEquals(app.getPath(), Workbench.settings().getProperty("selectedApplicationDirectoryPath"));
		assertEquals("Application folder: " + app.getPath(), Frame.panelAppPath.getText());
	}

	@Test
	public void e_loadApplicationSendsTheFilesClearsTheOldOnesAndRestarts() throws Exception {
		com7 = Workbench.plug("COM7");
		Process com70 = Workbench.plug("COM70"); // its name starts with COM7's, and it stays unused
		// An old file is put on the board first; it must be gone after the load, which shows the
		// old files are cleared.
		new File(board, "fs/fonts").mkdirs();
		Files.write(new File(board, "fs/fonts/old.bin").toPath(), new byte[10]);
		// Cleared so that the first popup after the click is the load's question.
		Workbench.popups.clear();
		loadApplication("APPLICATION LOADING SUCCEEDED");
		String question = Workbench.popups.get(0);
		// The question lists each file with its size in Kb: 2000 / 1024 = 1.953, shown as 1.95,
		// and 3000 / 1024 = 2.93.
		assertTrue(question, question.contains("app.sab...............1.95 Kb\nkits.scode...............2.93 Kb\n"));
		// The file is sent as app.sab.stage, yet afterwards no .stage file is left and app.sab
		// holds all 2000 bytes.
		assertTrue(Workbench.console().contains("Sending \\app.sab.stage"));
		assertEquals(2000, new File(board, "fs/app.sab").length());
		assertEquals(3000, new File(board, "fs/kits.scode").length());
		assertFalse(new File(board, "fs/app.sab.stage").exists());
		assertFalse(new File(board, "fs/fonts/old.bin").exists());
		// the five folders' files are on the board too (on Linux under the folder's own name)
		assertEquals(7, boardFiles());
		// Only the chosen COM7 is opened; COM70 stays free even though its name begins with COM7.
		assertFalse(CommPortIdentifier.getPortIdentifier("COM70").isCurrentlyOwned());
		Workbench.unplug(com70, "COM70");
	}

	@Test
	public void f_answeringNoSendsNothing() throws Exception {
		// The question is answered No for this load only; the answer goes back to yes right after,
		// so later questions are answered yes.
		Workbench.answer = JOptionPane.NO_OPTION;
		// With app.sab removed from the board the count drops from 7 to 6, and a load that sends
		// nothing keeps it there.
		Files.delete(new File(board, "fs/app.sab").toPath());
		// No result line is awaited here; the wait ends once the button is enabled again and the
		// console holds this text.
		loadApplication("Load Application - Serial PTP Router v");
		Workbench.answer = JOptionPane.YES_OPTION;
		assertEquals(6, boardFiles());
		assertFalse(Workbench.console().contains("Sending"));
	}

	@Test
	public void g_notEnoughFlashIsAnError() throws Exception {
		Workbench.unplug(com7, "COM7");
		// The board is plugged again with RION_FLASH_KB=8; the load fails and the 6 files stay as
		// they were.
		com7 = Workbench.plug("COM7", "RION_FLASH_KB=8");
		loadApplication("APPLICATION LOADING FAILED");
		assertTrue(Workbench.console().contains("ERROR: Not enough flash space on the device for the application."));
		assertEquals(6, boardFiles());
	}

	@Test
	public void h_aRefusedLoginOpensTheLoginWindowWhoseEntryIsUsedNext() throws Exception {
		Workbench.unplug(com7, "COM7");
		// The board now requires this user name and password, so the next load is refused.
		com7 = Workbench.plug("COM7", "RION_USER=operator", "RION_PASSWORD=s3cret");
		Workbench.popups.clear();
		loadApplication("APPLICATION LOADING FAILED");
		assertTrue(Workbench.popups.contains("The device refused the user name or password. Log in again."));
		Login login = null;
		// The Login window is found among all windows as the one that is showing.
		for (Window w : Window.getWindows()) {
			if (w instanceof Login && w.isShowing()) login = (Login) w;
		}
		assertNotNull(login);
		login.userName_text.setText("operator");
		login.password_text.setText("s3cret");
		// Cleared so that the wait below sees the result of the load that submit starts, not the
		// earlier failure.
		Frame.consoleArea.setText("");
		Workbench.click(login.submit);
		Workbench.waitForJob(Frame.loadAppButton, "APPLICATION LOADING SUCCEEDED");
		// The entered user name is kept in SerialPtpRouterBasic.usr.
		assertEquals("operator", SerialPtpRouterBasic.usr);
		assertEquals(2000, new File(board, "fs/app.sab").length());
	}

	@Test
	public void i_appSabMissingSendsNothing() throws Exception {
		// d left the default on, so this click switches it off; Change Application is then used
		// again with apps/one, which has no app.sab.
		Workbench.click(Frame.defaultAppSelection);
		Workbench.choices.add(new File(Workbench.run, "apps/one"));
		Workbench.click(Frame.changeApplicationButton);
		// app.sab is removed from the board, so the count drops to 6 and a load that sends nothing
		// keeps it there.
		Files.delete(new File(board, "fs/app.sab").toPath());
		loadApplication("Load Application - Serial PTP Router v");
		assertEquals(6, boardFiles());
	}

	@Test
	public void j_noBoardIsAnError() throws Exception {
		Workbench.unplug(com7, "COM7");
		// The default is switched on again and points at the rion/applications/default folder made
		// in d.
		Workbench.click(Frame.defaultAppSelection);
		// With no board plugged the result is the error, and the console also reports the failed
		// load.
		loadApplication("ERROR: No R-ION device found.");
		assertTrue(Workbench.console().contains("APPLICATION LOADING FAILED"));
	}
}
