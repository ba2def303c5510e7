/*
 * Bridges a serial port and a UDP socket, and sets up the settings and firmware controls before
 * that. The constructor loads propsFile, fills Frame's static controls from it, writes the
 * settings back through saveParamChanges, and copies tcl files into a sam-ba folder if one is
 * found. startTunnel opens the serial port and the UDP socket. After that, serialEvent sends
 * serial bytes as datagrams to the last UDP sender, and Reroute.run writes received datagrams to
 * the serial output while rr.connected is true. A task scheduled every second calls
 * Is_Rion_Port_Alive. When that check fails, commsInterrupted tears down, waits, calls
 * SerialPtpRouter.Find_Rion_Port and may call startTunnel again. The streams, the socket and the
 * shared buffer are static fields used by all of these paths.
 */
package com.zenvalia;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;

/**
 * Serves as the serial port's event listener. Most state is static, so every instance and every
 * thread reads and writes the same streams, socket, buffer and path fields.
 */
public class SerialPtpRouterBasic implements SerialPortEventListener {
	
	/*
	 *  fields
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Written to the settings file under "version" and put into the console text when
	 * commsInterrupted ends.
	 */
	static final String version = Messages.getString("SerialPtpRouter.0");
	/**
	 * Holds the name of the restored firmware file while the constructor lists versions.
	 */
	static String firmwareFileName = "";
	/**
	 * Joined to lastOpenedFirmwareFileName with a backslash to locate the firmware file. Both are
	 * cleared to empty in most branches when the saved file is not found, and both are persisted
	 * by saveParamChanges.
	 */
	static String lastOpenedFirmwareDirectoryPath = "";
	/**
	 * Read from the settings before the action objects are built, and replaced by its canonical
	 * form when a default application is not used.
	 */
	static String selectedApplicationDirectoryPath = "";
	static String lastOpenedFirmwareFileName = "";
	static String sambaPath = ""; /* sam-ba folder path (eg C:/Program Files (x86)/Atmel/sam-ba) */ 
	static String firmwareNameBase="";
	static String tclFileName="";
	static String firmwareFile="";
	static String firmwareFilePath="";
	static byte chipType = 0x00;
	static byte archType = 0x00;
	static boolean isAuthenticated = true;
	static String usr = "admin", pass = "1234";
	/* UDP packet buffer */
	final static int bufferSize = 512;
	/**
	 * sendPacket wraps this same array, so each serialEvent read lands directly in the outgoing
	 * datagram with no copy.
	 */
	static byte[] bbuffer = new byte[bufferSize];
	/* serial stream objects */
	static SerialPort serialPort;
	/**
	 * Serial input stream set by startTunnel, read by serialEvent and closed by closeComms.
	 */
	static InputStream in;
	/**
	 * Serial output stream that Reroute.run writes datagram payloads to.
	 */
	static OutputStream out;
	/* UDP socket */
	static DatagramSocket datagramSocket;
	/**
	 * Its address is set only in Reroute.run, from each received datagram, so serial data goes
	 * back to whoever sent the most recent datagram.
	 */
	static DatagramPacket sendPacket = new DatagramPacket(bbuffer, bufferSize);
	/* timing parameters */
	static int retryDelay = 5; // seconds
	/**
	 * Reroute.run sleeps this long after each forwarded datagram and only yields when it is zero.
	 */
	static int interMessageDelay = 0; //  ms
	/* UDP listening port */
	int udpPort = 1876; // default UDP port
	/* reroute object instance */
	Reroute rr = new Reroute();
	
	/**
	 * Settings file, named by a message key; the constructor reads it and saveParamChanges
	 * overwrites it.
	 */
	static File propsFile = new File(Messages.getString("SerialPtpRouter.706"));
	
	/**
	 * Port name handed to startTunnel; the monitor task and the retry loop check this same value.
	 */
	static String comPort;
	/**
	 * When true, a failed serial write in Reroute.run only closes comms instead of starting the
	 * reconnect loop. startTunnel resets it to false.
	 */
	static boolean appLoading = false;  /* Device is programming boolean */
	/* port monitoring task */
	ScheduledExecutorService service;
	/**
	 * Handle to the one-second port check, which commsInterrupted cancels before tearing down.
	 */
	ScheduledFuture future;
	/**
	 * Assigned in the constructor before any static Frame control is touched below.
	 */
	static Frame myframe;

	/**
	 * Create the application.
	 */
	public SerialPtpRouterBasic() throws IOException {
		myframe = new Frame();
		// This Properties is loaded twice: once to seed the defaults, and again after the action
		// objects are built.
		Properties props = new Properties();
		try (FileInputStream settingsIn = new FileInputStream(propsFile))
        {
            props.load(settingsIn);
        }
        catch (FileNotFoundException ex)
        {
            // A missing settings file only prints a trace, so the defaults below fill every key.
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            Frame.BASPRINT(ex.getMessage());
        }
        // Sets a default value for each setting; the getProperty calls further down also supply
        // their own fallbacks.
        if(!props.contains("useLatestFirmware")) {
        	props.setProperty("useLatestFirmware", "true");
        }
        if(!props.contains("loadDefaultApplication")) {
        	props.setProperty("loadDefaultApplication", "true");
        }
        if(!props.contains("disablePopups")) {
        	props.setProperty("disablePopups", "false");
        }
        if(!props.contains("loadAppAfterProgramming")) {
        	props.setProperty("loadAppAfterProgramming", "true");
        }
        if(!props.contains("interMessageDelay")) {
        	props.setProperty("interMessageDelay", "0");
        }
        if(!props.contains("version")) {
        	props.setProperty("version", version+"");
        }
        if(!props.contains("retryDelay")) {
        	props.setProperty("retryDelay", "5");
        }
        if(!props.contains("udpPort")) {
        	props.setProperty("udpPort", "1876");
        }
        /* work directory */
        String workFolderPath = System.getProperty("user.dir");
	    File workFolder = new File(workFolderPath);
	    // sedona.home starts as the working folder and is replaced by any PATH entry found below.
	    System.setProperty("sedona.home", workFolder.getAbsolutePath());
        /*SEDONA_HOME is set in the Environment Variables of the used operating system by the user */
        String pathVariable = System.getenv("PATH");
        // PATH is split on ';'. For each entry containing "sedona", sedona.home becomes that entry
        // cut just after the first "sedona" (indexOf plus its 6 letters), and the last match wins.
        // Example: C:\tools\sedona\bin gives C:\tools\sedona.
        StringTokenizer st = new StringTokenizer(pathVariable,";");
        while (st.hasMoreTokens()){
            String pathEntry = st.nextToken();
            if (pathEntry.indexOf("sedona")!=-1){
                System.setProperty("sedona.home", pathEntry.substring(0, pathEntry.indexOf("sedona")+6 ));
            }
        }        
        selectedApplicationDirectoryPath = props.getProperty("selectedApplicationDirectoryPath", "");
      // Both action objects receive this instance before the settings file is read a second time.
      new LatestFirmwareAction (this);
      new DefaultAppSelectionAction(this);
      
      // Loading again into the same props replaces the defaults above with whatever keys the file
      // now holds; a missing file keeps the current values.
      try (FileInputStream settingsIn = new FileInputStream(propsFile)) {
            props.load(settingsIn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Frame.BASPRINT(e.getMessage());
        }
        /* check java path */
        File javaHome = new File(System.getProperty("java.home"));
        // If the running JVM's home folder is gone, the console turns dark red and the error is
        // shown both in the console and as a popup.
        if(!javaHome.exists()){
            Frame.consoleArea.setBackground(new Color(128, 0, 0));
            Frame.consoleArea.setForeground(Color.black);
            SHOW_ERROR(Messages.getString("SerialPtpRouter.252"));
            SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.253"));
        }        				
        // parseInt throws NumberFormatException on a non-numeric stored value, and that exception
        // leaves the constructor uncaught.
        interMessageDelay = Integer.parseInt(props.getProperty("interMessageDelay", "0"));
        Frame.udpField.setText(props.getProperty(Messages.getString("SerialPtpRouter.256"), "1876"));
        retryDelay = Integer.parseInt(props.getProperty("retryDelay", "5"));
        
        // The emptiness test comes before the existence test, so an unset directory or file name
        // shows the unset label instead of probing a partial path.
        File firmwareFileTemp2 = new File(new StringBuilder(props.getProperty("lastOpenedFirmwareDirectoryPath","")).append("\\").append(props.getProperty("lastOpenedFirmwareFileName","")).toString());
        if( props.getProperty("lastOpenedFirmwareDirectoryPath", "").equals("") || props.getProperty("lastOpenedFirmwareFileName", "").equals("")) {
            Frame.panelFirmwarePath.setText(Messages.getString("SerialPtpRouter.271"));
        } else if(firmwareFileTemp2.exists())  {
            Frame.panelFirmwarePath.setText(Messages.getString("SerialPtpRouter.272")+firmwareFileTemp2.getCanonicalPath()); 
        } else {
           Frame.panelFirmwarePath.setText(Messages.getString("SerialPtpRouter.273"));
        }
        /* find and set selected application path */
        File appDirectoryTemp = new File(props.getProperty("selectedApplicationDirectoryPath", ""));
        if (appDirectoryTemp.exists()){
            Frame.panelAppPath.setText(Messages.getString("SerialPtpRouter.276")+props.getProperty("selectedApplicationDirectoryPath", ""));
        } else {
            Frame.panelAppPath.setText(Messages.getString("SerialPtpRouter.279"));
        }
        
        // Only the exact text "true" selects a checkbox; any other stored value clears it.
        if(props.getProperty("loadAppAfterProgramming", "false").equals("true")) {
            Frame.loadAppAfterProgram.setSelected(true);
        }else {
            Frame.loadAppAfterProgram.setSelected(false);
        }
        if (props.getProperty("useLatestFirmware", "false").equals("true")) { //todo test changing firmware in properties manually
            // With the latest-firmware option, the change-firmware panel is hidden and the saved
            // firmware paths are left as the static defaults.
            Frame.latestFirmware.setSelected(true);
            Frame.changeFirmwareButtonPanel.setVisible(false);
        } else {    	
            Frame.latestFirmware.setSelected(false);
            Frame.changeFirmwareButtonPanel.setVisible(true);
            // With no saved directory, the firmware box gets one disabled entry and both path
            // fields are cleared.
            if( props.getProperty("lastOpenedFirmwareDirectoryPath", "").equals("")) {
                Frame.selectedFirmwareBox.removeAllItems(); 
                Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.289"));
                Frame.selectedFirmwareBox.setEnabled(false);
                lastOpenedFirmwareDirectoryPath = "";
                lastOpenedFirmwareFileName = "";
            } else {
                File firmwareDirectory = new File(props.getProperty("lastOpenedFirmwareDirectoryPath", ""));
                if (firmwareDirectory.exists()) {     
                    // The folder name decides how the firmware is read. One named folder accepts
                    // only rion.bin, another only rion_test.bin, and any other folder is read as
                    // versioned rion_V files with a selectable box.
                    if(firmwareDirectory.getName().equals(Messages.getString("SerialPtpRouter.7"))) {
                        File firmwareFileTemp = new File(new StringBuilder (props.getProperty("lastOpenedFirmwareDirectoryPath","")).append("\\").append(props.getProperty("lastOpenedFirmwareFileName","")).toString());                    
                        if(firmwareFileTemp.exists() && firmwareFileTemp.getName().equals("rion.bin")) {
                            Frame.selectedFirmwareBox.removeAllItems();
                            Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.301")); 
                            Frame.selectedFirmwareBox.setEnabled(false);
                            File temp = firmwareFileTemp.getParentFile();
                            try {
                                // The canonical path normalises the directory, so the stored value
                                // matches the file's real parent folder.
                                lastOpenedFirmwareDirectoryPath = temp.getCanonicalPath();
                                lastOpenedFirmwareFileName = "rion.bin";
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            lastOpenedFirmwareDirectoryPath = "";
                            lastOpenedFirmwareFileName = "";
                            Frame.selectedFirmwareBox.removeAllItems();
                            Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.305"));
                            Frame.selectedFirmwareBox.setEnabled(false);
                        }
                    }       	
                    else if(firmwareDirectory.getName().equals(Messages.getString("SerialPtpRouter.306"))) {
                        File firmwareFileTemp = new File(new StringBuilder (props.getProperty("lastOpenedFirmwareDirectoryPath","")).append("\\").append(props.getProperty("lastOpenedFirmwareFileName","")).toString());                    
                        if(firmwareFileTemp.exists() && firmwareFileTemp.getName().equals("rion_test.bin")) {
                            Frame.selectedFirmwareBox.removeAllItems();
                            Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.313")); 
                            Frame.selectedFirmwareBox.setEnabled(false);
                            File temp = firmwareFileTemp.getParentFile();
                            try {
                                lastOpenedFirmwareDirectoryPath = temp.getCanonicalPath();
                                lastOpenedFirmwareFileName = "rion_test.bin";
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            // Unlike the other not-found branches, this one fills both paths from
                            // message keys rather than clearing them.
                            lastOpenedFirmwareDirectoryPath = Messages.getString("SerialPtpRouter.315");
                            lastOpenedFirmwareFileName = Messages.getString("SerialPtpRouter.316");
                            Frame.selectedFirmwareBox.removeAllItems();
                            Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.317"));
                            Frame.selectedFirmwareBox.setEnabled(false);
                        }
                    }
                    else {
                        File firmwareFileTemp = new File(new StringBuilder (props.getProperty("lastOpenedFirmwareDirectoryPath","")).append("\\").append(props.getProperty("lastOpenedFirmwareFileName","")).toString());
                        if(firmwareFileTemp.exists()) {          			    
                            firmwareFileName = firmwareFileTemp.getName();
                            if(firmwareFileName.startsWith("rion_V")) {
                                // The last seven characters minus the four-character extension
                                // give a three-digit version. For rion_V105.bin, filever is 105,
                                // upper 1 and lower 5, shown as V1.05. A name without three digits
                                // in that slot throws NumberFormatException.
                                String filever = firmwareFileName.substring(firmwareFileName.length()-7, firmwareFileName.length()-4);
                                int versiyon = Integer.parseInt(filever);
                                int upper = versiyon/100;
                                int lower = versiyon%100;
                                Frame.selectedFirmwareBox.removeAllItems(); 
                                Frame.selectedFirmwareBox.addItem("V"+upper+"."+String.format("%02d", lower));
                            }   
                            // The other versions are added after the saved one, so the saved
                            // version stays the box's first item.
                            listRemainingFilesInDirectory(firmwareDirectory,firmwareFileName,"rion_V");
                            Frame.selectedFirmwareBox.setEnabled(true);
                            File temp = firmwareFileTemp.getParentFile();
                            try {
                                lastOpenedFirmwareDirectoryPath = temp.getCanonicalPath();
                                lastOpenedFirmwareFileName = firmwareFileName;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }                		
                        } else {
                            lastOpenedFirmwareDirectoryPath = "";
                            lastOpenedFirmwareFileName = "";
                            Frame.selectedFirmwareBox.removeAllItems();
                            Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.329"));
                            Frame.selectedFirmwareBox.setEnabled(false);
                        }
                    }
                } else {
                    lastOpenedFirmwareDirectoryPath = "";
                    lastOpenedFirmwareFileName = "";
                    Frame.selectedFirmwareBox.removeAllItems();
                    Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.332"));
                    Frame.selectedFirmwareBox.setEnabled(false);
                }          	
            }      	
        }

        if(props.getProperty("loadDefaultApplication", "false").equals("true")) {
            Frame.defaultAppSelection.setSelected(true);
            Frame.changeApplicationButtonPanel.setVisible(false);
        } else {
            Frame.defaultAppSelection.setSelected(false);
            Frame.changeApplicationButtonPanel.setVisible(true);
            File applicationDirectory = new File(props.getProperty("selectedApplicationDirectoryPath", ""));
            // The stored application path is kept only if the folder still exists; otherwise the
            // static value read earlier remains.
            if (applicationDirectory.exists()) {
                selectedApplicationDirectoryPath = applicationDirectory.getCanonicalPath();
            }
        }
        if(props.getProperty("disablePopups", "false").equals("true")) {
            Frame.disablePopups.setSelected(true);
        }else {
            Frame.disablePopups.setSelected(false);
        }
        // Writes the merged settings back at once, so the defaults filled above are persisted and
        // the path labels refreshed.
        saveParamChanges();
        /* delete log file */
        File del = new File(workFolder + "\\files\\log.txt");
        del.delete();
        /* delete generated tcl file */
        del = new File(workFolder + "\\files\\r-ion.tcl");
        del.delete();
        del = new File(workFolder + Messages.getString("SerialPtpRouter.343"));
        del.delete();
        /*sam-ba folder location */
        boolean isSambaInstalled = false;
        // Looks for sam-ba.exe under the 32-bit program folder of SystemDrive first, then under
        // the regular program folder.
        String windowsDrive = System.getenv("SystemDrive");
        if (new File(windowsDrive+"\\Program Files (x86)\\Atmel\\sam-ba_2.12\\sam-ba.exe").exists()) {
            sambaPath = windowsDrive+"\\Program Files (x86)\\Atmel\\sam-ba_2.12"; 
            isSambaInstalled = true;
        } else if (new File(windowsDrive+"\\Program Files\\Atmel\\sam-ba_2.12\\sam-ba.exe").exists()) {
            sambaPath = windowsDrive+"\\Program Files\\Atmel\\sam-ba_2.12";
            isSambaInstalled = true;
        } else {
            isSambaInstalled = false;
        }
        if(isSambaInstalled){
            // boards.tcl is created empty if missing, so the marker check below always has a file
            // to read.
            File fileControl = new File(sambaPath + "\\tcl_lib\\boards.tcl");
            if(!fileControl.exists()) {
                try {
                    // If the file can't be created, Frame.adminError is set, which skips the
                    // copying and switches the panels to the admin view.
                    fileControl.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    SHOW_ERROR(Messages.getString("SerialPtpRouter.8"));
                    SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.351"));
                    Frame.adminError = true;
                }
            }
            if(!Frame.adminError) {
                FileReader in = new FileReader(fileControl);
                // The first eight characters of boards.tcl act as a marker. || stops at the first
                // mismatch, and any mismatch, including a new empty file where read returns -1,
                // triggers a fresh copy of boards.tcl and devices.tcl from the working folder.
                if(in.read() != '#' || in.read() !=' ' || in.read() !='O' || in.read()!='N' || in.read()!= 'T' || in.read() != 'R' || in.read() != 'O' || in.read() != 'L') {
                    in.close();
                    // The old file is closed and deleted before the new copy is written to the
                    // same path.
                    fileControl.delete();
                    /* delete devices.tcl file */
                    del = new File(sambaPath+"\\tcl_lib\\devices\\devices.tcl");
                    del.delete(); //todo check if device.tcl does not contain any reference to rion, and only then delete
                    File inputFile = new File(workFolder +"\\files\\boards.tcl");
                    File outputFile = new File(sambaPath+"\\tcl_lib\\boards.tcl");
                    in = new FileReader(inputFile);
                    // create output stream
                    try (FileWriter out = new FileWriter(outputFile)) {
                        int c;

                        // Copies one character at a time until read returns -1 at end of file.
                        while ((c = in.read()) != -1)
                            out.write(c);
                    }
                    catch(FileNotFoundException ex) {
                        // Only the first copy failure shows messages; later failures still set
                        // adminError.
                        if(!Frame.adminError) {
                            SHOW_ERROR(Messages.getString("SerialPtpRouter.355"));
                            SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.356"));
                        }
                        ex.printStackTrace();
                        Frame.adminError = true;
                    } finally {
                        in.close();
                    }
                    inputFile = new File(workFolder +"\\files\\devices.tcl");
                    outputFile = new File(sambaPath+"\\tcl_lib\\devices\\devices.tcl");
                    in = new FileReader(inputFile);
                    // create output stream
                    try (FileWriter out2 = new FileWriter(outputFile)) {
                        int c;

                        while ((c = in.read()) != -1)
                            out2.write(c);
                    }
                    catch(FileNotFoundException ex) {
                        if(!Frame.adminError) {
                            SHOW_ERROR(Messages.getString("SerialPtpRouter.359"));
                            SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.360"));
                        }
                        ex.printStackTrace();
                        Frame.adminError = true;
                    } finally {
                        in.close();
                    }
                    /*Create r-ion_board folder directory */
                    File theDir = new File(sambaPath+"\\tcl_lib\\r-ion_board");
                    // r-ion_board.tcl is copied only when its folder doesn't exist yet, so an
                    // existing folder is left untouched.
                    if (!theDir.exists()) {
                        theDir.mkdir();
                        inputFile = new File(workFolder+"\\files\\r-ion_board.tcl");
                        outputFile = new File(sambaPath+"\\tcl_lib\\r-ion_board\\r-ion_board.tcl");
                        in = new FileReader(inputFile);
                        // create output stream
                        try (FileWriter out3 = new FileWriter(outputFile)) {
                            int c;

                            while ((c = in.read()) != -1)
                                out3.write(c);
                        }
                        catch(FileNotFoundException ex) {
                            if(!Frame.adminError) {
                                SHOW_ERROR(Messages.getString("SerialPtpRouter.364"));
                                SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.365"));
                            }
                            ex.printStackTrace();
                            Frame.adminError = true;
                        } finally {
                            in.close();
                        }
                    }
                } else {
                    in.close();
                }
            }
            // adminError hides every firmware control and shows the admin info panel. Otherwise
            // the firmware controls are shown, with the change button following the
            // latest-firmware checkbox.
            if(Frame.adminError) {
                Frame.loadFirmwareButtonPanel.setVisible(false);
                Frame.changeFirmwareButtonPanel.setVisible(false);
                Frame.loadAppAfterProgramPanel.setVisible(false);
                Frame.selectedFirmwarePanel.setVisible(false);
                Frame.panelFirmwarePathPanel.setVisible(false);
                Frame.installSambaButtonPanel.setVisible(false);
                Frame.sambaInfoPanel.setVisible(false);
                Frame.adminInfoPanel.setVisible(true);
            }else {
              Frame.loadFirmwareButtonPanel.setVisible(true);
              if (Frame.latestFirmware.isSelected()) {
                  Frame.changeFirmwareButtonPanel.setVisible(false);
              } else {
                  Frame.changeFirmwareButtonPanel.setVisible(true);
              }                 		   		   		
              Frame.loadAppAfterProgramPanel.setVisible(true);
              Frame.selectedFirmwarePanel.setVisible(true);
              Frame.panelFirmwarePathPanel.setVisible(true);
              Frame.installSambaButtonPanel.setVisible(false);
              Frame.sambaInfoPanel.setVisible(false);
              Frame.adminInfoPanel.setVisible(false);               		           
            }        		   
        } else {
            // Without sam-ba, the firmware controls are hidden and the install button and info
            // panel are shown instead.
            Frame.loadFirmwareButtonPanel.setVisible(false);
            Frame.changeFirmwareButtonPanel.setVisible(false);
            Frame.loadAppAfterProgramPanel.setVisible(false);
            Frame.selectedFirmwarePanel.setVisible(false);
            Frame.panelFirmwarePathPanel.setVisible(false);
            Frame.installSambaButtonPanel.setVisible(true);
            Frame.sambaInfoPanel.setVisible(true);
            Frame.adminInfoPanel.setVisible(false);
        }
	}
	/**
	 * Toggles the start button and UDP port field together; startTunnel disables them while a
	 * tunnel runs and re-enables them on each failure.
	 */
	static void enableButtons(boolean enable) {
		Frame.startTunnelButton.setEnabled(enable);
		Frame.udpField.setEnabled(enable);
	}	
	/**
	 * Clears rr.connected first so Reroute.run stops receiving, then closes the socket and the
	 * serial streams. Any exception from the closes is only printed, so callers carry on.
	 */
	void closeComms() {
        rr.connected = false;
        if (datagramSocket != null) datagramSocket.close();        
        try {
            out.close();
            in.close();
            serialPort.close();
        } catch (Exception e) {
            /*nothing desired*/
            e.printStackTrace();
        }
	}
	/**
	 * Opens the serial port, then the UDP socket. On any failure it closes comms, resets comBox,
	 * re-enables controls and returns, so the monitor task starts only when both are open.
	 */
	void startTunnel(String port) {
        appLoading=false;
        comPort = port;
        try {
            // A non-numeric UDP field throws NumberFormatException, which goes to the same catch
            // as a missing port.
            udpPort = Integer.parseInt(Frame.udpField.getText());
            boolean portOpened = false;
            Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
            while (portEnum.hasMoreElements()) {
                CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();
                if (portIdentifier == null)
                    continue;
                // A port name that merely ends with the given text also matches, and every
                // matching identifier is opened in turn, so the last match is left in serialPort.
                if (portIdentifier.getName().equals(comPort) || portIdentifier.getName().endsWith(comPort)) {
                    try {
                        // open waits up to 2000 ms for the port before throwing
                        // PortInUseException.
                        serialPort = (SerialPort) portIdentifier.open(this.getClass().getName(), 2000); // blocks here if in use by another instance
                    } catch (PortInUseException ex) {
                        Frame.BASPRINT("");
                        Frame.BASPRINT(ex.toString());
                        // A port in use restores the idle UI, including the firmware box state
                        // saved in Frame.oldSelectedFirmwareBoxState, and returns without closing
                        // anything.
                        Frame.YAZ(Messages.getString("SerialPtpRouter.485"), 1);
                        ex.printStackTrace();
                        Frame.comBox.removeAllItems();
                        Frame.comBox.addItem("AUTO");
                        Frame.comBox.setEnabled(false);
                        enableButtons(true);
                        Frame.stopTunnelButton.setEnabled(false);
                        Frame.loadFirmwareButton.setEnabled(true);
                        Frame.changeFirmwareButton.setEnabled(true);
                        Frame.changeApplicationButton.setEnabled(true);
                        Frame.loadAppButton.setEnabled(true);
                        Frame.loadAppAfterProgram.setEnabled(true);
                        Frame.selectedFirmwareBox.setEnabled(Frame.oldSelectedFirmwareBoxState);
                        return;
                    }
                    // 115200 baud, 8 data bits, 1 stop bit, no parity.
                    serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
                    in = serialPort.getInputStream();
                    out = serialPort.getOutputStream();
                    // Registers this object so serialEvent runs whenever data arrives on the port.
                    serialPort.addEventListener(this);
                    serialPort.notifyOnDataAvailable(true);
                    Frame.BASPRINT(Messages.getString("SerialPtpRouter.487") + comPort);
                    Frame.stopTunnelButton.setEnabled(true);
                    Frame.stopTunnelButtonPressed = false;
                    portOpened = true;
                }
            }
            // No matching name turns into NoSuchPortException, so it takes the shared failure path
            // below.
            if (!portOpened) throw new NoSuchPortException();
        } catch (Exception e) {
            closeComms();
            Frame.BASPRINT(e.toString());
            e.printStackTrace();
            Frame.comBox.removeAllItems();
            Frame.comBox.addItem("AUTO");
            Frame.comBox.setEnabled(false);
            enableButtons(true);
            Frame.stopTunnelButton.setEnabled(false);
            return;
        }
        /* open the UDP socket */
        try {
            // Binds the local UDP port; a port already bound elsewhere throws SocketException and
            // the serial side is closed again.
            datagramSocket = new DatagramSocket(udpPort);
            Frame.BASPRINT(Messages.getString("SerialPtpRouter.489") + udpPort);
            Frame.BASPRINT(Messages.getString("SerialPtpRouter.490") );
        } catch (SocketException e) {
            Frame.BASPRINT(e.toString());
            e.printStackTrace();
            closeComms();
            Frame.comBox.removeAllItems();
            Frame.comBox.addItem(Messages.getString("SerialPtpRouter.491"));
            enableButtons(true); // release controls to anything but
            Frame.stopTunnelButton.setEnabled(false);
            return;
        }
        if (interMessageDelay > 0)
            Frame.BASPRINT(Messages.getString("SerialPtpRouter.492") + interMessageDelay + Messages.getString("SerialPtpRouter.493"));

        // save preferences
        enableButtons(false);
        Frame.comBox.setEnabled(false);
        // Persists the UDP port that was just parsed and bound.
        saveParamChanges();
        // Reroute.run starts receiving datagrams only once this is set.
        rr.connected = true;
        Frame.consoleArea.setBackground(Color.BLACK);
        
        /* check every second that the port is still present */
        Runnable runnable  = new Runnable() { //alternative to detect comm break
            @Override
            public void run() {
                if(!Is_Rion_Port_Alive(comPort)) { 
                    commsInterrupted();
                }
            }
        };
        // A new single-thread scheduler is made for each tunnel. The check runs at once and then
        // every second, and commsInterrupted runs on this scheduler's thread when the check fails.
        service = Executors.newSingleThreadScheduledExecutor();
        future = service.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.SECONDS);	

    }
	/* add the other firmware versions of the directory to the firmware box */
	static void listRemainingFilesInDirectory(File firmwareFolder, String SelectedFileName, String FW_BASE) {
		// Adds a Vx.yy entry for each .bin file starting with FW_BASE other than the selected one,
		// in listFiles order. It uses the same three-digit slice as the constructor, so
		// rion_V210.bin gives V2.10.
		int versiyon = 0;
		File[] listOfFiles = firmwareFolder.listFiles();
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				String tmp = listOfFiles[i].getName();
				if (!SelectedFileName.equals(tmp) && tmp.startsWith(FW_BASE) && tmp.endsWith(".bin")) {
					String filever = tmp.substring(tmp.length()-7, tmp.length()-4);
					versiyon = Integer.parseInt(filever);
					int upper = versiyon/100;
					int lower = versiyon%100;
					Frame.selectedFirmwareBox.addItem("V"+upper+"."+String.format("%02d", lower));
				}
			}
		}
	}
	/* ask devcon whether the device is still attached on the given port */
	static boolean Is_Rion_Port_Alive(String port) {
		// Runs devcon's find for a fixed USB hardware id. It returns true only if an output line
		// containing "(COM" gives a number that, prefixed with "COM", equals port; any other
		// outcome, including an IOException, returns false.
		InputStream stdout = null;
		boolean is64bit = false;
		String workFolder = System.getProperty("user.dir");
		if (System.getProperty("os.name").contains("Windows")) {
			// On Windows, the presence of the ProgramFiles(x86) variable selects the 64-bit
			// devcon; on other systems is64bit stays false and the 32-bit exe is used.
			is64bit = (System.getenv("ProgramFiles(x86)") != null);
		}
		try {
			Process pr;
			if (is64bit) {
				String[] command = {workFolder+"\\files\\devcon_64bit.exe", "find", "USB\\VID_03EB&PID_2404"};
				pr = Runtime.getRuntime().exec(command);
			} else {
				String[] command = {workFolder+"\\files\\devcon_32bit.exe", "find", "USB\\VID_03EB&PID_2404"};
				pr = Runtime.getRuntime().exec(command);
			}
			stdout = pr.getInputStream();
			BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
			String lineout = null;
			while ((lineout = out.readLine()) != null) {
				if (lineout.contains("(COM")) {
					int index = lineout.indexOf("COM");
					// Takes the text after the first "COM" up to the line's last character. For
					// example, "... (COM7)" gives 7, which is then compared as "COM7". Other
					// trailing text throws NumberFormatException, which is not caught here.
					int comNo = Integer.parseInt(lineout.substring(index+3, lineout.length()-1));
					if (("COM"+comNo).equals(port)) {
						out.close();
						return true;
					}
				}
			}
			out.close();
			return false;
		} catch (IOException e) {
			Frame.BASPRINT(e.toString());
		}
		return false;
	}
	/* store the settings into the properties file and refresh the path labels */
	void saveParamChanges() {
		try {
			// A fresh Properties holds only the keys set below, so any other keys in the file are
			// dropped when it is overwritten.
			Properties props = new Properties();
			props.setProperty("version", version+"");
			// Stores the instance's udpPort, which is the default 1876 until startTunnel parses
			// the field.
			props.setProperty("udpPort", Messages.getString("SerialPtpRouter.374")+udpPort);
			props.setProperty("interMessageDelay", interMessageDelay+"");
			props.setProperty("retryDelay", retryDelay+"");
			props.setProperty("loadAppAfterProgramming", Frame.loadAppAfterProgram.isSelected()+"");
			props.setProperty("useLatestFirmware", Frame.latestFirmware.isSelected()+"");
			props.setProperty("loadDefaultApplication", Frame.defaultAppSelection.isSelected()+"");
			props.setProperty("disablePopups", Frame.disablePopups.isSelected()+"");
			props.setProperty("lastOpenedFirmwareDirectoryPath", lastOpenedFirmwareDirectoryPath+"");
			props.setProperty("lastOpenedFirmwareFileName", lastOpenedFirmwareFileName+"");
			props.setProperty("selectedApplicationDirectoryPath", selectedApplicationDirectoryPath+"");
			props.setProperty("lastOpenedFirmwareFileName", lastOpenedFirmwareFileName+"");
			props.setProperty("selectedApplicationDirectoryPath", selectedApplicationDirectoryPath+"");
			props.setProperty("os_name", System.getProperty("os.name")+"");
			props.setProperty("os_version", System.getProperty("os.version")+"");
			props.setProperty("sedona.home", System.getProperty("sedona.home")+"");
			// Repeats the constructor's label logic so the firmware and application labels match
			// the values just saved.
			if (!props.getProperty("lastOpenedFirmwareDirectoryPath", "").equals("") && !props.getProperty("lastOpenedFirmwareFileName", "").equals("")) {
				File firmwareFileTemp2 = new File(new StringBuilder(props.getProperty("lastOpenedFirmwareDirectoryPath","")).append("\\").append(props.getProperty("lastOpenedFirmwareFileName","")).toString());
				if (firmwareFileTemp2.exists()) {
					Frame.panelFirmwarePath.setText(Messages.getString("SerialPtpRouter.418")+firmwareFileTemp2.getCanonicalPath());
				} else {
					Frame.panelFirmwarePath.setText(Messages.getString("SerialPtpRouter.419"));
				}
			} else {
				Frame.panelFirmwarePath.setText(Messages.getString("SerialPtpRouter.412"));
			}
			File appDirectoryTemp = new File(props.getProperty("selectedApplicationDirectoryPath", ""));
			if (appDirectoryTemp.exists()) {
				Frame.panelAppPath.setText(Messages.getString("SerialPtpRouter.422")+props.getProperty("selectedApplicationDirectoryPath", ""));
			} else {
				Frame.panelAppPath.setText(Messages.getString("SerialPtpRouter.425"));
			}
			// store overwrites propsFile; every exception in this method is shown through
			// SHOW_ERROR instead of being thrown.
			try (FileOutputStream settingsOut = new FileOutputStream(propsFile)) {
				props.store(settingsOut, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			SHOW_ERROR(e.toString());
		}
	}
	/**
	 * Receives UDP datagrams and writes each payload to the serial output. It checks connected on
	 * each pass, and when connected is false the loop repeats without receiving.
	 */
	class Reroute implements Runnable {

        /**
         * Volatile so that writes from startTunnel, closeComms and commsInterrupted, which set the
         * field directly, are seen by the loop thread.
         */
        private volatile boolean connected = false;

        public void setConnected(boolean isConnected) {
            connected = isConnected;
        }
        @Override
        public void run() {
            byte[] buffer=new byte[bufferSize];
            // Uses its own buffer, separate from bbuffer, so an incoming datagram never overwrites
            // data serialEvent is sending.
            DatagramPacket packet = new DatagramPacket(buffer, bufferSize);
            while (true) {
                if(connected) {
                    try {
                        // Blocks until a datagram arrives. If closeComms closes the socket,
                        // receive throws, the outer catch prints it and the loop goes on.
                        datagramSocket.receive(packet);
                        // Points replies from the serial side at the sender of this datagram.
                        sendPacket.setSocketAddress(packet.getSocketAddress());
                        try {
                            // Only the received length is written, because the buffer may still
                            // hold bytes from a longer earlier datagram.
                            out.write(packet.getData(), 0, packet.getLength()); 
                        } catch(Exception e)
                        {
                            if(!appLoading) { /* not waiting for message response until device is programming */
                                commsInterrupted();
                            }else {
                                /* close the socket connection */
                                closeComms();
                            }
                        }
                        if(interMessageDelay > 0) {
                            Thread.sleep(interMessageDelay);
                        } else {
                            Thread.yield();
                        }
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                }    
            }
        }                       
    }
      /**
     * receipt of bytes from the serial port, re-route to UDP
     * @param evt
     */
    @Override
    public void serialEvent(SerialPortEvent evt) {
        // on data available
        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
            try {  // read back all available bytes
                // One read of up to bufferSize bytes straight into the array sendPacket wraps, so
                // the datagram carries exactly len bytes; anything beyond that stays in the
                // stream.
                int len = in.read(bbuffer, 0, bufferSize);
                sendPacket.setLength(len);
                datagramSocket.send(sendPacket);
            } catch (Exception e) { // not getting anything, suggests serial port trouble
               e.printStackTrace();
            }
        } else Frame.BASPRINT(Messages.getString("SerialPtpRouter.514") + evt.getEventType());
    }
    /**
     * Stops the monitor and forwarding, marks the console, then closes comms. It retries every
     * retryDelay seconds until the stop button is pressed or SerialPtpRouter.Find_Rion_Port
     * returns something other than -1; a return of 1 restarts the tunnel on comBox's selected
     * item.
     */
    private void commsInterrupted() {
        /* close the socket connection */
        String rionPortLocal = "";
        // The monitor is cancelled first so the failing check doesn't fire again during the wait
        // below.
        future.cancel(true);
        service.shutdownNow();
        rr.connected = false;
        try {
            Thread.sleep(1);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        Frame.consoleArea.setBackground(new Color(128, 0, 0));
        Frame.YAZ(Messages.getString("SerialPtpRouter.497"), 1);

        closeComms();
        // wait for new port to appear
        while (!Frame.stopTunnelButtonPressed) {
            Frame.BAS(Messages.getString("SerialPtpRouter.498") + retryDelay + Messages.getString("SerialPtpRouter.499"));
            // Counts down retryDelay one-second sleeps, so 5 gives five " -" marks. A stop press
            // mid-countdown resets the console and ends the countdown.
            for (int i = retryDelay; i-- > 0;) {
                if(!Frame.stopTunnelButtonPressed) {
                    Frame.BAS(" -");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } // 1 second
                } else {
                    Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.500")+version+"\n\n");
                    Frame.consoleArea.setBackground(Color.BLACK);
                    Frame.consoleArea.setForeground(Color.GREEN);
                    break;
                }
            }
            if(Frame.stopTunnelButtonPressed) {
                Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.503")+version+"\n\n");
                Frame.consoleArea.setBackground(Color.BLACK);
                Frame.consoleArea.setForeground(Color.GREEN);
                break;
            }
            // -1 resets comBox and loops again, 1 takes comBox's selected item, and any other
            // value hands port choice back to the user and ends the loop.
            int foundComPortCountLocal = SerialPtpRouter.Find_Rion_Port();
            if (foundComPortCountLocal == -1) {
                Frame.consoleArea.setBackground(new Color(128, 0, 0));
                Frame.YAZ(Messages.getString("SerialPtpRouter.505"), 1);
                Frame.comBox.removeAllItems();
                Frame.comBox.addItem("AUTO");
            } else if(foundComPortCountLocal == 1) {
                Frame.BASPRINT(Messages.getString("SerialPtpRouter.507") + Frame.comBox.getSelectedItem()+Messages.getString("SerialPtpRouter.508"));
                rionPortLocal = (String) Frame.comBox.getSelectedItem();
                enableButtons(false);
                Frame.comBox.setEnabled(false);
                break;
            } else {
                Frame.comBox.setSelectedIndex(0);
                Frame.BASPRINT("\n"+foundComPortCountLocal+Messages.getString("SerialPtpRouter.510"));
                Frame.YAZ(Messages.getString("SerialPtpRouter.511"), 1);
                Frame.YAZ(Messages.getString("SerialPtpRouter.512"), 1);
                enableButtons(true); // release controls to anything but
                Frame.stopTunnelButton.setEnabled(false);
                Frame.comBox.setEnabled(true);
                break;
            }
        } 
        // startTunnel is called only if the loop ended with a chosen port and nothing marked the
        // tunnel connected; a stop press leaves rionPortLocal empty.
        if (!(rr.connected)) {
            if (!rionPortLocal.equals("")) {
                startTunnel(rionPortLocal);
            }
        }  
    }   
    /**
     * Passes a message-key prefix to Frame.BAS, then the error text to Frame.BASPRINT.
     */
    static void SHOW_ERROR(String e) {
        Frame.BAS(Messages.getString("SerialPtpRouter.515"));
        Frame.BASPRINT(e);
    }
    static void SHOW_ERROR_POPUP(String e) {
        // The popup is skipped whenever the disable-popups checkbox is selected, but callers still
        // log through SHOW_ERROR.
        if (!Frame.disablePopups.isSelected()){
            JOptionPane.showMessageDialog(null, e, Messages.getString("SerialPtpRouter.516"), JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Same as the single-argument form but with a caller-supplied dialog title.
     */
    static void SHOW_ERROR_POPUP(String e, String errorTitle) {
        if (!Frame.disablePopups.isSelected()){
            JOptionPane.showMessageDialog(null, e, errorTitle, JOptionPane.ERROR_MESSAGE);
        } 
    }     
}
