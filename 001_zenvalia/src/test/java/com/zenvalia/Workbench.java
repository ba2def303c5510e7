package com.zenvalia;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Runs 001 the way a user does, in its working folder (the JVM's folder, target/run), on the
 * stand-ins of stubs/: it answers the program's dialogs as a user would, plugs boards and talks
 * UDP to the tunnel.
 */
class Workbench {
	static final File run = new File(System.getProperty("user.dir"));
	static final File stubs = new File(System.getProperty("stubs"));
	/** The text of every message or question dialog the program showed. */
	static final List<String> popups = Collections.synchronizedList(new ArrayList<String>());
	/** The button that answers the next question dialogs (yes by default). */
	static volatile int answer = JOptionPane.YES_OPTION;
	/** The folders chosen in the next file choosers; an empty queue cancels. */
	static final ConcurrentLinkedQueue<File> choices = new ConcurrentLinkedQueue<File>();

	/** Empties the working folder and lays it out again, with the given settings lines. */
	static void startFresh(String... settings) throws Exception {
		clean();
		sh(new File(stubs, "prepare-run").getPath(), run.getPath());
		writeSettings(settings);
	}

	static void writeSettings(String... settings) throws IOException {
		if (settings.length > 0) {
			Files.write(new File(run, "SerialPtpRouter.properties").toPath(), String.join("\n", settings).getBytes());
		}
	}

	/** Runs the SAM-BA installer that the working folder holds, as the user did before. */
	static void installSamba() throws Exception {
		sh(new File(run, "files/sam-ba_2.12.exe").getPath());
	}

	static void start() throws Exception {
		startUser();
		Main.main(new String[0]);
	}

	/**
	 * Starts the program again in a JVM of its own, in the same working folder, and does there
	 * what Child does with the given word; returns what it printed.
	 */
	static String child(String what) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dstubs=" + stubs, Child.class.getName(), what)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(readAll(p.getInputStream()), "UTF-8");
		if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) || p.exitValue() != 0) {
			fail("the program started for \"" + what + "\" did not end well: " + out);
		}
		return out;
	}

	static byte[] readAll(java.io.InputStream in) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** Starts the program as Main does, then ends it with File > Exit ("menu"), by closing the
	 * window ("close"), or after printing what it shows of its settings ("state"). */
	public static class Child {
		public static void main(String[] args) throws Exception {
			start();
			final Frame frame = SerialPtpRouterBasic.myframe;
			if (args[0].equals("state")) {
				System.out.println("firmwarePanel=" + Frame.loadFirmwareButtonPanel.isVisible()
						+ " installPanel=" + Frame.installSambaButtonPanel.isVisible()
						+ " disablePopups=" + Frame.disablePopups.isSelected()
						+ " loadAppAfterProgram=" + Frame.loadAppAfterProgram.isSelected());
				System.exit(0);
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (args[0].equals("menu")) {
						frame.getJMenuBar().getMenu(0).getItem(0).doClick();
					} else {
						frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
					}
				}
			});
		}
	}

	/**
	 * Starts the thread that answers dialogs as a user would: only a dialog that was already
	 * showing at the last look, since the program shows them from worker threads and one that
	 * is answered while it is still being shown can be left waiting for ever.
	 */
	static void startUser() {
		Thread user = new Thread(new Runnable() {
			public void run() {
				List<Window> seen = new ArrayList<Window>();
				while (true) {
					List<Window> showing = new ArrayList<Window>();
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							if (seen.contains(w)) answer((JDialog) w);
							showing.add(w);
						}
					}
					seen = showing;
					pause(100);
				}
			}
		});
		user.setDaemon(true);
		user.start();
	}

	private static void answer(JDialog d) {
		final JOptionPane pane = find(d, JOptionPane.class);
		final JFileChooser chooser = find(d, JFileChooser.class);
		try {
			if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
				Object m = pane.getMessage();
				popups.add(m instanceof JScrollPane ? find((JScrollPane) m, JTextArea.class).getText() : String.valueOf(m));
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() { pane.setValue(answer); }
				});
			} else if (chooser != null) {
				final File choice = choices.poll();
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if (choice == null) {
							chooser.cancelSelection();
						} else {
							chooser.setSelectedFile(choice);
							chooser.approveSelection();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Deletes what is in the working folder, and the backslash names beside it. */
	static void clean() throws IOException {
		File[] old = run.getParentFile().listFiles();
		for (File f : old == null ? new File[0] : old) {
			if (f.getName().startsWith(run.getName() + "\\") || f.equals(run)) {
				delete(f.toPath(), !f.equals(run));
			}
		}
	}

	static void delete(Path p, boolean self) throws IOException {
		if (Files.isDirectory(p) && !Files.isSymbolicLink(p)) {
			try (Stream<Path> s = Files.walk(p)) {
				for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
					if (self || !q.equals(p)) Files.delete(q);
				}
			}
		} else if (self) {
			Files.deleteIfExists(p);
		}
	}

	/** Makes a folder of files, each given as name and size, with the backslash links to it. */
	static File folder(String path, Object... namesAndSizes) throws Exception {
		File dir = new File(run, path);
		dir.mkdirs();
		for (int i = 0; i < namesAndSizes.length; i += 2) {
			File f = new File(dir, (String) namesAndSizes[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[(Integer) namesAndSizes[i + 1]]);
		}
		sh(new File(stubs, "backslash-links").getPath(), dir.getPath());
		return dir.getCanonicalFile();
	}

	/** The number of files below a folder. */
	static int count(File dir) {
		int n = 0;
		File[] children = dir.listFiles();
		for (File c : children == null ? new File[0] : children) {
			n += c.isDirectory() ? count(c) : 1;
		}
		return n;
	}

	static void sh(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0) {
			fail(String.join(" ", command) + " failed");
		}
	}

	/** Plugs a stand-in board on the port; destroying the process unplugs it. */
	static Process plug(String port, String... env) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new File(stubs, "plug").getPath(), port).redirectErrorStream(true)
				.redirectOutput(new File(run.getParentFile(), "plug-" + port + ".log"));
		for (String e : env) {
			pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
		}
		final Process p = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() { p.destroy(); }
		}));
		final File link = new File("/dev/" + port);
		waitFor("port " + port + " plugged", 10, new Callable<Boolean>() {
			public Boolean call() { return link.exists(); }
		});
		return p;
	}

	static void unplug(Process board, String port) throws Exception {
		board.destroy();
		board.waitFor();
		final File link = new File("/dev/" + port);
		waitFor("port " + port + " unplugged", 10, new Callable<Boolean>() {
			public Boolean call() { return !link.exists(); }
		});
	}

	/** Sends one line to the UDP port and returns the answer line, or null after 3 seconds. */
	static String udp(int port, String line) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			byte[] b = (line + "\n").getBytes("UTF-8");
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
			StringBuilder answer = new StringBuilder();
			while (answer.indexOf("\n") < 0) {
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				s.receive(p);
				answer.append(new String(p.getData(), 0, p.getLength(), "UTF-8"));
			}
			return answer.toString().trim();
		} catch (java.net.SocketTimeoutException e) {
			return null;
		}
	}

	static String console() {
		return Frame.consoleArea.getText();
	}

	static Properties settings() throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(run, "SerialPtpRouter.properties"))) {
			p.load(in);
		}
		return p;
	}

	static void click(final javax.swing.AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { b.doClick(); }
		});
	}

	static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; console:\n" + (Frame.consoleArea == null ? "" : console()));
			}
			pause(100);
		}
	}

	static void waitForConsole(final String text, int seconds) throws Exception {
		waitFor("\"" + text + "\"", seconds, new Callable<Boolean>() {
			public Boolean call() { return console().contains(text); }
		});
	}

	/** Waits until a job's button is enabled again and the console holds its result. */
	static void waitForJob(final javax.swing.AbstractButton button, final String result) throws Exception {
		waitFor(result, 60, new Callable<Boolean>() {
			public Boolean call() { return button.isEnabled() && console().contains(result); }
		});
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
