package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** File > Exit and closing the window end the program; each runs in a program of its own. */
public class ExitTest {
	@Test
	public void fileExitAndClosingTheWindowEndTheProgram() throws Exception {
		Workbench.startFresh();
		for (String way : new String[] {"menu", "close"}) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "-Dstubs=" + Workbench.stubs, Launch.class.getName(), way)
					.inheritIO().start();
			assertTrue(way + " did not end the program", p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		}
	}

	/** Starts the program as Main does, then ends it the given way. */
	public static class Launch {
		public static void main(String[] args) throws Exception {
			Workbench.start();
			final Frame frame = SerialPtpRouterBasic.myframe;
			if (args[0].equals("menu")) {
				final JMenuItem exit = frame.getJMenuBar().getMenu(0).getItem(0);
				assertEquals("Exit", exit.getText());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { exit.doClick(); }
				});
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)); }
				});
			}
		}
	}
}
