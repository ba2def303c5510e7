package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** 002 started as Main does, in its working folder (target/run), on a stand-in board. */
public class TunnelTest {
    static final File settingsFile = new File("soxToSerial.properties");
    static final File port = new File("/dev/COM12");

    /** Starts the program as Main does, with the given settings file. */
    static SerialPtpRouter start(String settings) throws Exception {
        Files.write(settingsFile.toPath(), settings.getBytes());
        Main.main(new String[0]);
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
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { SerialPtpRouter.button.doClick(); }
        });
        assertEquals("1 OK", udp(1881, "1 HELLO admin 1234"));
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(settingsFile)) { saved.load(in); }
        assertEquals("1881", saved.getProperty("udpPort"));
        assertEquals("/dev/COM12", saved.getProperty("comPort"));

        board.destroy();
        board.waitFor();
        while (port.exists()) Thread.sleep(100);
        udp(1881, "2 BYE"); // the write fails, which starts the retry loop
        waitFor(window, "Lost connection.", 1);
        plug();
        waitFor(window, "Opened serial port /dev/COM12", 2);
        assertEquals("3 OK", udp(1881, "3 HELLO admin 1234"));
    }

    static Process plug() throws Exception {
        final Process p = new ProcessBuilder(System.getProperty("stubs") + "/plug", "COM12").redirectErrorStream(true)
            .redirectOutput(new File("plug.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() { p.destroy(); }
        }));
        while (!port.exists()) Thread.sleep(100);
        return p;
    }

    static void waitFor(SerialPtpRouter window, String text, int times) throws Exception {
        for (int i = 0; i < 200; i++) {
            String console = window.consoleArea.getText();
            if (console.split(java.util.regex.Pattern.quote(text), -1).length > times) return;
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in:\n" + window.consoleArea.getText());
    }

    /** Sends one line to the tunnel and returns the answer line, or null after 3 seconds. */
    static String udp(int udpPort, String line) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(3000);
            byte[] b = (line + "\n").getBytes("UTF-8");
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udpPort));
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
}
