/*
 * Runs the tunnel jobs in test name order on one program: starting with no board, with one board
 * on AUTO, losing the board and getting it back, stopping, and picking among several boards.
 * Boards are plugged and unplugged between tests. Each check first waits for console text, then
 * looks at colours, controls and the UDP answers on port 1876.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.DatagramSocket;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import purejavacomm.CommPortIdentifier;

/** The tunnel jobs, one after the other on one running program, as a user does them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TunnelTest {
	/**
	 * The console background after a failure; black means the tunnel is running.
	 */
	static final Color RED = new Color(128, 0, 0);
	static Process com7;

	@BeforeClass
	public static void start() throws Exception {
		// retryDelay=2 makes the search repeat every 2 seconds, the number in the message that c
		// waits for.
		Workbench.startFresh("retryDelay=2", "useLatestFirmware=false", "loadDefaultApplication=false");
		// The board folder for COM7 is removed so the board starts empty.
		Workbench.delete(new java.io.File(System.getenv("RION_BOARDS"), "COM7").toPath(), true);
		Workbench.start();
	}

	@Test
	public void a_autoWithNoBoardTurnsTheConsoleRedAndGivesTheControlsBack() throws Exception {
		Workbench.click(Frame.startTunnelButton);
		Workbench.waitForConsole("No R-ION device found. Connect the device and try again.", 20);
		assertEquals(RED, Frame.consoleArea.getBackground());
		assertTrue(Frame.startTunnelButton.isEnabled());
		assertFalse(Frame.stopTunnelButton.isEnabled());
		// After the failure the port box is back at AUTO.
		assertEquals("AUTO", Frame.comBox.getSelectedItem());
	}

	@Test
	public void b_autoWithOneBoardTunnelsUdpToItsPortAndBack() throws Exception {
		com7 = Workbench.plug("COM7");
		Workbench.click(Frame.startTunnelButton);
		Workbench.waitForConsole("Tunnel is running.", 20);
		assertTrue(Workbench.console().contains("Opened serial port COM7"));
		assertEquals(Color.BLACK, Frame.consoleArea.getBackground());
		// Each answer begins with the number that opened its request.
		assertEquals("1 OK", Workbench.udp(1876, "1 HELLO admin 1234"));
		assertEquals("2 OK 0%2F1024", Workbench.udp(1876, "2 PROP 2 9"));
	}

	@Test
	public void c_aLostBoardIsSearchedForUntilItIsBackAndTheTunnelRestarts() throws Exception {
		Workbench.unplug(com7, "COM7");
		// Unplugging the running board makes the program search for it again, every 2 seconds as
		// set at the start.
		Workbench.waitForConsole("Searching again in 2 seconds -", 10);
		assertEquals(RED, Frame.consoleArea.getBackground());
		com7 = Workbench.plug("COM7");
		Workbench.waitForConsole("R-ION device found on COM7, restarting the tunnel.", 20);
		Workbench.waitFor("the tunnel to run again", 10, new Callable<Boolean>() {
			// Splitting the console at the running message yields more than two pieces only if the
			// message appears at least twice.
			public Boolean call() { return Workbench.console().split("Tunnel is running.").length > 2; }
		});
		assertEquals(Color.BLACK, Frame.consoleArea.getBackground());
		assertEquals("3 OK", Workbench.udp(1876, "3 HELLO admin 1234"));
	}

	@Test
	public void d_stopTunnelClosesThePortsAndGivesTheControlsBack() throws Exception {
		Workbench.click(Frame.stopTunnelButton);
		assertTrue(Workbench.console().startsWith("Tunnel stopped"));
		assertTrue(Frame.startTunnelButton.isEnabled());
		assertFalse(Frame.stopTunnelButton.isEnabled());
		assertEquals("AUTO", Frame.comBox.getSelectedItem());
		// After the stop nothing answers on 1876, so udp returns null after its 3-second wait, and
		// a new socket can then be bound to the port.
		assertNull(Workbench.udp(1876, "4 HELLO admin 1234"));
		new DatagramSocket(1876).close();
	}

	@Test
	public void e_twoBoardsFillTheBoxAndStartTunnelOpensThePickedOne() throws Exception {
		// COM8 is plugged and not kept, so it is still plugged in f.
		Workbench.plug("COM8");
		Workbench.click(Frame.startTunnelButton);
		// With two boards AUTO picks neither: the box is filled and enabled, and a second Start
		// Tunnel opens the port picked in it.
		Workbench.waitForConsole("2 R-ION devices found.", 20);
		assertTrue(Frame.comBox.isEnabled());
		assertEquals(2, Frame.comBox.getItemCount());
		Frame.comBox.setSelectedItem("COM8");
		Workbench.click(Frame.startTunnelButton);
		Workbench.waitForConsole("Opened serial port COM8", 10);
		assertFalse(Workbench.console().contains("Opened serial port COM7"));
		assertEquals("5 OK", Workbench.udp(1876, "5 HELLO admin 1234"));
	}

	@Test
	public void f_thePickedPortOpensNoOtherWhoseNameStartsWithIt() throws Exception {
		Workbench.click(Frame.stopTunnelButton);
		// COM70's name begins with COM7's, and it is given RION_FLASH_KB=2048.
		Workbench.plug("COM70", "RION_FLASH_KB=2048");
		Workbench.click(Frame.startTunnelButton);
		Workbench.waitForConsole("3 R-ION devices found.", 20);
		Frame.comBox.setSelectedItem("COM7");
		Workbench.click(Frame.startTunnelButton);
		Workbench.waitForConsole("Tunnel is running.", 10);
		assertEquals("6 OK", Workbench.udp(1876, "6 HELLO admin 1234"));
		// The answer matches the one COM7 gave in b, and COM70 is never opened.
		assertEquals("7 OK 0%2F1024", Workbench.udp(1876, "7 PROP 2 9"));
		assertFalse(CommPortIdentifier.getPortIdentifier("COM70").isCurrentlyOwned());
	}
}
