/*
 * Runs the program end to end: start writes the settings Main reads and finds its window, plug
 * joins a board process to /dev/COM12, and sox reads the board's flash property over UDP through
 * the tunnel. The test switches the UDP port and checks the answer and the saved settings. It then
 * removes the board twice, the second time with the UDP port held, and waits in the console text
 * for the tunnel to come back.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

import sedona.dasp.DaspException;
import sedona.dasp.DaspSocket;
import sedona.sox.SoxClient;

/** 002 started as Main does, in its working folder (target/run), on a stand-in board. */
public class TunnelTest {
    static final File settingsFile = new File("soxToSerial.properties");
    static final File port = new File("/dev/COM12");

    /** Starts the program as Main does, with the given settings file. */
    static SerialPtpRouter start(String settings) throws Exception {
        // Written before Main.main runs, so the new window starts from these settings.
        Files.write(settingsFile.toPath(), settings.getBytes());
        Main.main(new String[0]);
        // Main keeps no reference to the window, so it is looked up among all open windows.
        for (Window w : Window.getWindows()) {
            if (w instanceof SerialPtpRouter) return (SerialPtpRouter) w;
        }
        return null;
    }

    @Test
    public void tunnelOnTheTypedPortCarriesTrafficAndComesBackAfterALostPort() throws Exception {
        SerialPtpRouter window = start("comPort=/dev/COM12\nudpPort=1880\nretryDelay=3\n");
        Process board = plug();
        SerialPtpRouter.udpField.setText("1881");
        // invokeAndWait returns only after the click has been handled on the Swing event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { SerialPtpRouter.button.doClick(); }
        });
        assertEquals("0/1024", sox(1881));
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(settingsFile)) { saved.load(in); }
        assertEquals("1881", saved.getProperty("udpPort"));
        assertEquals("/dev/COM12", saved.getProperty("comPort"));

        board.destroy();
        board.waitFor();
        while (port.exists()) Thread.sleep(100);
        try {
            sox(1881); // the write to the lost port fails, which starts the retry loop
            fail("no board, no answer");
        } catch (DaspException expected) {
        }
        waitFor(window, "Lost connection.", 1);
        board = plug();
        waitFor(window, "Opened serial port /dev/COM12", 2);
        assertEquals("0/1024", sox(1881));

        // lost again, and its UDP port is taken meanwhile: that start fails, and the loop goes on
        board.destroy();
        board.waitFor();
        while (port.exists()) Thread.sleep(100);
        try {
            sox(1881);
            fail("no board, no answer");
        } catch (DaspException expected) {
        }
        waitFor(window, "Lost connection.", 2);
        // Holding UDP port 1881 here makes the tunnel's next start fail to bind.
        DatagramSocket taken = new DatagramSocket(1881);
        plug();
        waitFor(window, "BindException", 1);
        taken.close();
        waitFor(window, "Opened serial port /dev/COM12", 4);
        assertEquals("0/1024", sox(1881));
    }

    static Process plug() throws Exception {
        final Process p = new ProcessBuilder(System.getProperty("stubs") + "/plug", "COM12").redirectErrorStream(true)
            .redirectOutput(new File("plug.log")).start();
        // Kills each board when the JVM exits, including the last one, which the test never
        // destroys.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() { p.destroy(); }
        }));
        while (!port.exists()) Thread.sleep(100);
        return p;
    }

    static void waitFor(SerialPtpRouter window, String text, int times) throws Exception {
        for (int i = 0; i < 200; i++) {
            String console = window.consoleArea.getText();
            // With limit -1, split keeps trailing empty parts, so there is one more part than
            // there are matches: two matches give 3 parts, and 3 > 2 passes for times 2.
            if (console.split(java.util.regex.Pattern.quote(text), -1).length > times) return;
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in:\n" + window.consoleArea.getText());
    }

    /** Connects a Sox client through the tunnel and reads the board's flash property. */
    static String sox(int udpPort) throws Exception {
        // Two seconds instead of the 5000 ms default, so a request to a lost port fails sooner.
        System.setProperty("dasp.connectTimeout", "2000");
        DaspSocket sock = DaspSocket.open(-1, null, 14);
        try {
            SoxClient client = new SoxClient(sock, InetAddress.getLoopbackAddress(), udpPort, "admin", "1234");
            client.connect();
            String flash = client.readStringProp(2, 9).toString();
            client.close();
            return flash;
        } finally {
            // Closed even when connect or the read throws, so failed calls leave no UDP port
            // bound.
            sock.close();
        }
    }
}
