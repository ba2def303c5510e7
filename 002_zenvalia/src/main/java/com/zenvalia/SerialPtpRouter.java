/*
 * Bridges a serial port and a UDP socket in both directions behind a small Swing window. The
 * button calls startTunnel, which opens the named serial port at 115200 baud, 8 data bits, no
 * parity, 1 stop bit, and binds a UDP socket. It then sets rr.connected so the Reroute thread
 * copies each received datagram to the serial output. Serial input arrives through serialEvent and
 * goes out as a datagram to the last UDP sender, whose address Reroute stores in the shared static
 * sendPacket. Settings are loaded when the frame is built and saved after each successful start; a
 * serial write failure starts a countdown-and-retry loop.
 */
package com.zenvalia;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SerialPtpRouter extends JFrame implements ActionListener, SerialPortEventListener {
    private static final long serialVersionUID = 1L;

    /**
     * Builds the window, loads saved settings and starts the Reroute thread, which loops without
     * sleeping until a tunnel is started.
     */
    SerialPtpRouter() {
        // Listen for button events on the jframe
        button.addActionListener(this);

        // create a text area that shows the console messages
        consoleArea = new JTextArea("SoxToSerial v1.0.4\n");
        consoleArea.setBackground(Color.BLACK);
        consoleArea.setForeground(Color.GREEN);
        consoleArea.setRows(8);

        // route console messages to the text area
        console = new PrintStream(new CustomOutputStream(consoleArea));

        // add GUI input components
        JPanel panel1 = new JPanel();
        panel1.add(new JLabel("COM Port"));
        panel1.add(comField);

        JPanel panel2 = new JPanel();
        panel2.add(new JLabel("UDP Port"));
        panel2.add(udpField);

        JPanel panel3 = new JPanel();
        panel3.add(button);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(panel1);
        panel.add(panel2);
        panel.add(panel3);

        // create the frame
        final ImageIcon img = new ImageIcon(getClass().getResource("/ontrol_128.png"));
        setIconImage(img.getImage());
        setTitle("Sox-To-Serial");
        setSize(300, 300);
        getContentPane().add(panel, BorderLayout.NORTH);
        getContentPane().add(consoleArea, BorderLayout.SOUTH);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // try to load in previous config
        Properties props = new Properties();
        // On a first run the file is absent, so props stays empty and the getProperty defaults
        // below take effect.
        try (FileInputStream settingsIn = new FileInputStream(propsFile)) {
            props.load(settingsIn);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            console.println(e.getMessage());
        }

        // A non-numeric stored delay throws NumberFormatException out of the constructor, because
        // only the file reading is guarded.
        interMessageDelay = Integer.parseInt( props.getProperty("interMessageDelay", "0"));
        comField.setText( props.getProperty("comPort", "COM15"));
        udpField.setText( props.getProperty("udpPort", "1876"));
        retryDelay = Integer.parseInt( props.getProperty("retryDelay", "5"));

        new Thread(rr).start();
    }

    /**
     * Locks or unlocks the inputs together so the settings cannot be edited while a tunnel is
     * open.
     */
    private static void enableButtons(boolean enable) {
        button.setEnabled(enable);
        comField.setEnabled(enable);
        udpField.setEnabled(enable);

    }

    // save the port and delay settings after each successful start
    private void saveParamChanges() {

        try {
            Properties props = new Properties();

            // These values come from the last startTunnel, so only settings that actually opened
            // are written.
            props.setProperty("comPort", comPort);
            props.setProperty("udpPort", udpPort + "");
            props.setProperty("interMessageDelay", interMessageDelay + "");
            props.setProperty("retryDelay", retryDelay + "");

            try (FileOutputStream settingsOut = new FileOutputStream(propsFile)) {
                props.store(settingsOut, "");
            }
        }
        catch (Exception e ) {
            e.printStackTrace();
        }
    }

    public void actionPerformed(ActionEvent e) {
        startTunnel();
    }

    /**
     * Opens the serial side first, then the UDP side, and sets connected only after both succeed,
     * so Reroute never reads from a half-open tunnel.
     */
    void startTunnel() {
        comPort = comField.getText();

        try {
            // A non-numeric UDP field fails the start here, before any port is opened.
            udpPort = Integer.parseInt(udpField.getText());
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(comPort);
            // The 2000 is the time in milliseconds to wait if another owner holds the port.
            serialPort = (SerialPort)portIdentifier.open(this.getClass().getName(), 2000);
            serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            in = serialPort.getInputStream();
            out = serialPort.getOutputStream();
            // From here serialEvent is called on the serial library's own thread, not on the Swing
            // or Reroute thread.
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
            console.println("\nOpened serial port " + comPort );
        }
        catch (Exception e) {
            closeComms();
            console.println(e.toString());
            e.printStackTrace();
            return;
        }

        try {
            // Binds on every local address at udpPort; a port already in use fails here and undoes
            // the serial side.
            datagramSocket = new DatagramSocket(udpPort);
            console.println("UDP port " + udpPort + "\n");
        } catch (SocketException e) {
            console.println(e.toString());
            e.printStackTrace();
            closeComms();
            return;
        }

        if ( interMessageDelay > 0) {
            console.println("Intermessage Delay " + interMessageDelay + " msec");
        }

        enableButtons(false);
        saveParamChanges();

        // start routing
        rr.connected = true;

        // Restores the black background after commsInterrupted turned it red.
        consoleArea.setBackground(Color.BLACK);
    }

    /**
     * Runs on the Reroute thread and blocks it until the tunnel is open again, so no datagrams are
     * read in the meantime.
     */
    private void commsInterrupted(Exception exc) {
        rr.connected = false;
        consoleArea.setBackground(Color.RED);
        console.println( "Lost connection.");
        closeComms();

        while( true ) {
            enableButtons(true);

            console.print("retrying in " + retryDelay + " seconds");

            // Runs retryDelay times, printing one dash per second; with the default 5 that is
            // about five seconds, and 0 or less means no wait.
            for ( int i = retryDelay; i-->0; ) {
                console.print(" -");

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            enableButtons(false);

            // re-enumerate available COM ports
            CommPortIdentifier.getPortIdentifiers();

            try {
                // Only checks that the port exists again; a missing port skips the start attempt
                // and repeats the countdown.
                CommPortIdentifier.getPortIdentifier(comPort);
            }
            catch (NoSuchPortException e) {
                console.println("\n" + comPort + " unavailable\n");
                continue;
            }

            // The inputs were enabled during the countdown, so the user may already have
            // reconnected with the button; startTunnel is then skipped.
            if ( rr.connected == false ) {
                startTunnel();
            }

            // A start that failed (the port or UDP socket would not open) waits and retries too.
            if ( rr.connected ) {
                break;
            }
        }

    }

    /**
     * Static, so it acts on whatever serial port, streams and socket were opened last; an
     * exception from one close skips the closes after it.
     */
    static void closeComms() {
        if( datagramSocket != null ) {
            datagramSocket.close();
        }

        try {
            out.close();
            in.close();
            serialPort.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // PTP messages to Serial send thread 
    class Reroute implements Runnable {
        /**
         * Volatile so the value written on the Swing thread by startTunnel is seen by this
         * thread's loop.
         */
        private volatile boolean connected = false;

        public void run() {
            byte[] buffer = new byte[SerialPtpRouter.bufferSize];
            DatagramPacket dgp = new DatagramPacket(buffer, SerialPtpRouter.bufferSize);

            while(true) {
                // if not connected, keep waiting
                if( connected == false ) {
                    continue;
                }

                try {
                    // Blocks until a datagram arrives; datagrams longer than bufferSize are cut to
                    // 512 bytes.
                    datagramSocket.receive(dgp);
                    // Each new sender replaces the reply address, so serial data always goes back
                    // to the most recent UDP peer.
                    sendPacket.setSocketAddress(dgp.getSocketAddress());

                    try {
                        // Writes exactly the received bytes, with no framing, so datagram
                        // boundaries are not kept on the serial line.
                        out.write(dgp.getData(), 0, dgp.getLength());
                    } catch (IOException e) {
                        // Returns only after the tunnel is reopened, and the loop then goes on
                        // receiving.
                        commsInterrupted(e);
                    }

                    // delay (in milliseconds) between messages
                    if ( interMessageDelay > 0 ) {
                        Thread.sleep(interMessageDelay);
                    }
                    else {
                        Thread.yield();
                    }
                } catch (Exception e) {
                    // A receive on a socket closed by closeComms lands here; the loop then idles
                    // until connected is set again.
                    e.printStackTrace();
                }
            }
        }
    }

    // Serial to PTP messages receive handler
    public void serialEvent( SerialPortEvent evt ) {
        if( evt.getEventType() == SerialPortEvent.DATA_AVAILABLE ) {
            try {
                // Reads at most bufferSize bytes into bbuffer, which sendPacket wraps, so 40
                // available bytes become one 40-byte datagram.
                int len = in.read(bbuffer, 0, bufferSize);
                // The shared packet keeps its previous length, so it must be reset before every
                // send.
                sendPacket.setLength(len);
                datagramSocket.send(sendPacket);
            } catch (Exception e) { // no UDP sender yet gives the packet no address
                e.printStackTrace();
            }
        }
        else {
            // Other event types are only logged, because only DATA_AVAILABLE was requested.
            System.out.println("....serialEvent = " + evt.getEventType());
        }
    }

    private class CustomOutputStream extends OutputStream {
        private JTextArea textArea;

        public CustomOutputStream(JTextArea textArea) {
            this.textArea = textArea;
        }

        /**
         * Each byte is shown as one char, so multi-byte text is not decoded; moving the caret to
         * the end keeps the newest output in view.
         */
        @Override public void write(int b) throws IOException {
            textArea.append(String.valueOf((char)b));
            textArea.setCaretPosition(textArea.getDocument().getLength());
        }
    }

    /**
     * Caps the size of every transfer in both directions.
     */
    final static int bufferSize = 512;
    static byte[] bbuffer = new byte[bufferSize];
    static SerialPort serialPort;
    static InputStream in;
    static OutputStream out;
    static DatagramSocket datagramSocket;
    /**
     * Shares bbuffer with serialEvent and takes its address from Reroute, linking the two
     * directions.
     */
    static DatagramPacket sendPacket = new DatagramPacket(bbuffer, bufferSize);
    static JTextField comField = new JTextField("COM15", 6);
    static JTextField udpField = new JTextField("1876", 6);
    static JButton button = new JButton("Start Tunnel");
    JTextArea consoleArea;

    // log (more or less) everything to this
    static PrintStream console;

    static int retryDelay = 5;
    static int interMessageDelay = 0;
    static String comPort = "COM15";
    int udpPort = 1876;
    Reroute rr = new Reroute();

    /**
     * Relative path, so it resolves against the working directory the program is launched from.
     */
    static File propsFile = new File("soxToSerial.properties");
}
