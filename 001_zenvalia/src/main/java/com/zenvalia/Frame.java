/*
 * Builds the main window of a Swing tool and keeps its widgets in static fields, so that other
 * classes can read settings, show or hide controls and write to the console without holding a
 * Frame. The constructor lays out three titled columns side by side: start/stop with port
 * settings, the firmware controls, and the application controls. A path panel sits below them and
 * a scrolling console fills the rest. The static helpers append text to consoleArea, recolour it
 * to report download results, and route confirmation dialogs through the disablePopups option.
 * consoleArea exists only after the constructor runs, so a Frame must be built before any printing
 * helper is called.
 */
package com.zenvalia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class Frame extends JFrame{

	/**
	 * Default port text "1876", sized to 6 columns. Other code reads it as a string, so it is not
	 * checked here.
	 */
	static JTextField udpField = new JTextField("1876",6);
	static JComboBox<String> comBox = new JComboBox<String>();
	static JComboBox<String> selectedFirmwareBox = new JComboBox<String>();
	/**
	 * Assigned only in the constructor. Until then it is null, and BAS, BASPRINT, YAZ and the
	 * result helpers would fail.
	 */
	static JTextArea consoleArea;
	static JButton startTunnelButton = new JButton(Messages.getString("SerialPtpRouter.688")); //$NON-NLS-1$
	static JButton stopTunnelButton = new JButton(Messages.getString("SerialPtpRouter.689")); //$NON-NLS-1$
	static JButton loadFirmwareButton = new JButton(Messages.getString("SerialPtpRouter.690")); //$NON-NLS-1$
	static JButton installSambaButton = new JButton(Messages.getString("SerialPtpRouter.691")); //$NON-NLS-1$
	static JButton changeFirmwareButton = new JButton(Messages.getString("SerialPtpRouter.692")); //$NON-NLS-1$
	static JButton changeApplicationButton = new JButton(Messages.getString("SerialPtpRouter.693")); //$NON-NLS-1$
	static JButton loadAppButton = new JButton(Messages.getString("SerialPtpRouter.694")); //$NON-NLS-1$
	static JCheckBox loadAppAfterProgram= new JCheckBox(Messages.getString("SerialPtpRouter.695")); //$NON-NLS-1$
	static JCheckBoxMenuItem latestFirmware= new JCheckBoxMenuItem(Messages.getString("SerialPtpRouter.696")); //$NON-NLS-1$
	static JCheckBoxMenuItem defaultAppSelection= new JCheckBoxMenuItem(Messages.getString("SerialPtpRouter.697")); //$NON-NLS-1$
	static JCheckBoxMenuItem disablePopups= new JCheckBoxMenuItem(Messages.getString("SerialPtpRouter.698")); //$NON-NLS-1$
	static JLabel panelFirmwarePath=new JLabel(Messages.getString("SerialPtpRouter.699")); //$NON-NLS-1$
	static JLabel panelAppPath=new JLabel(Messages.getString("SerialPtpRouter.700")); //$NON-NLS-1$
	static JLabel sambaInfo=new JLabel(Messages.getString("SerialPtpRouter.701")); //$NON-NLS-1$
	static JLabel adminInfo=new JLabel(Messages.getString("SerialPtpRouter.702")); //$NON-NLS-1$
	
	static JPanel changeFirmwareButtonPanel = new JPanel();
	static JPanel loadFirmwareButtonPanel = new JPanel();
	static JPanel installSambaButtonPanel = new JPanel();
	static JPanel sambaInfoPanel = new JPanel();
	static JPanel adminInfoPanel = new JPanel();
	static JPanel loadAppAfterProgramPanel = new JPanel();
	static JPanel selectedFirmwarePanel = new JPanel();
	static JPanel panelFirmwarePathPanel = new JPanel();
	static JPanel changeApplicationButtonPanel = new JPanel();
	static JLabel comPortLabel = new JLabel(Messages.getString("SerialPtpRouter.703")); //$NON-NLS-1$
	static JLabel udpPortLabel = new JLabel(Messages.getString("SerialPtpRouter.704")); //$NON-NLS-1$
	static JLabel selectedFirmware = new JLabel(Messages.getString("SerialPtpRouter.705")); //$NON-NLS-1$
	
	static boolean oldComBoxState, oldSelectedFirmwareBoxState;
	static boolean stopTunnelButtonPressed = false;
	static boolean adminError = false;
	
	/**
	 * Read once at class load. It is put into both the window title and the console's first line.
	 */
	final static String version = Messages.getString("SerialPtpRouter.0");
	
	/**
	 * The button set that disableOtherButtons works on. Its order does not matter, because that
	 * method looks only at identity.
	 */
	static ArrayList<JButton> mybuttons = new ArrayList<JButton>();
	
	Frame()
	{
		// The console text starts with a banner and the version, followed by a blank line. Later
		// output is appended after it.
		consoleArea = new JTextArea(Messages.getString("SerialPtpRouter.167") + version +"\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		consoleArea.setBackground(Color.BLACK);
		consoleArea.setForeground(Color.GREEN);
		consoleArea.setEditable(false);
		consoleArea.setRows(8);
		consoleArea.setFont(new Font("Arial", Font.PLAIN, 14));
		JScrollPane areaScrollPane = new JScrollPane(consoleArea);
		areaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// Only the scroll pane is passed in, and the reference is not kept.
		new SmartScroller(areaScrollPane, SmartScroller.VERTICAL, SmartScroller.END);
		JPanel comPortSettingsPanel = new JPanel();
		comPortSettingsPanel.add(comPortLabel);
		// The combo starts with the single item "AUTO" selected and disabled. Any other entries
		// have to be added elsewhere before it is enabled.
		comBox.addItem("AUTO"); //$NON-NLS-1$
		comBox.setSelectedIndex(0);
		comPortSettingsPanel.add(comBox);
		comBox.setEnabled(false);
		JPanel udpSettingsPanel = new JPanel();
		udpSettingsPanel.add(udpPortLabel);
		udpSettingsPanel.add(udpField);
		JPanel startButtonPanel = new JPanel();
		startButtonPanel.add(startTunnelButton);
		// Only the start button is active at first. The stop button stays off until something else
		// enables it.
		stopTunnelButton.setEnabled(false);
		JPanel stopButtonPanel = new JPanel();
		stopButtonPanel.add(stopTunnelButton);
		JPanel panelStartTunnel = new JPanel();
		panelStartTunnel.setLayout(new BoxLayout(panelStartTunnel, BoxLayout.Y_AXIS));
		panelStartTunnel.add(startButtonPanel);
		panelStartTunnel.add(stopButtonPanel);
		panelStartTunnel.add(comPortSettingsPanel);
		panelStartTunnel.add(udpSettingsPanel);
		
		panelStartTunnel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), Messages.getString("SerialPtpRouter.171"),
				TitledBorder.CENTER,TitledBorder.TOP));  //$NON-NLS-1$
		
		loadFirmwareButtonPanel.add(loadFirmwareButton);
		installSambaButtonPanel.add(installSambaButton);
		sambaInfoPanel.add(sambaInfo);
		adminInfoPanel.add(adminInfo);
		changeFirmwareButtonPanel.add(changeFirmwareButton);
		loadAppAfterProgramPanel.add(loadAppAfterProgram);
		selectedFirmwarePanel.add(selectedFirmware);
		selectedFirmwarePanel.add(selectedFirmwareBox);
		// Disabled at start, like comBox, so the user cannot pick a firmware before other code
		// fills and enables it.
		selectedFirmwareBox.setEnabled(false);
		JPanel panelLoadFirmware = new JPanel();
		panelLoadFirmware.setLayout(new BoxLayout(panelLoadFirmware, BoxLayout.Y_AXIS));
		panelLoadFirmware.add(loadFirmwareButtonPanel);
		panelLoadFirmware.add(changeFirmwareButtonPanel);
		panelLoadFirmware.add(loadAppAfterProgramPanel);
		panelLoadFirmware.add(selectedFirmwarePanel);
		panelLoadFirmware.add(installSambaButtonPanel);
		panelLoadFirmware.add(sambaInfoPanel);
		panelLoadFirmware.add(adminInfoPanel);
		panelLoadFirmware.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), Messages.getString("SerialPtpRouter.172"),
				TitledBorder.CENTER,TitledBorder.TOP));  //$NON-NLS-1$
		
		
		JPanel loadAppButtonPanel = new JPanel();
		loadAppButtonPanel.add(loadAppButton);
		changeApplicationButtonPanel.add(changeApplicationButton);
		JPanel panelLoadApp = new JPanel();
		panelLoadApp.setLayout(new BoxLayout(panelLoadApp, BoxLayout.Y_AXIS));
		panelLoadApp.add(loadAppButtonPanel);
		panelLoadApp.add(changeApplicationButtonPanel);
		// The two struts add 60 pixels of empty height below the application buttons.
		panelLoadApp.add(Box.createVerticalStrut(30));
		panelLoadApp.add(Box.createVerticalStrut(30));
		panelLoadApp.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), Messages.getString("SerialPtpRouter.173"),
				TitledBorder.CENTER,TitledBorder.TOP));  //$NON-NLS-1$
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(panelStartTunnel);
		panel.add(panelLoadFirmware);
		panel.add(panelLoadApp);
		
		
		
		panelFirmwarePathPanel.add(panelFirmwarePath);
		JPanel panelAppPathPanel = new JPanel();
		panelAppPathPanel.add(panelAppPath);
		JPanel InfoPanel = new JPanel();
		InfoPanel.setLayout(new BoxLayout(InfoPanel, BoxLayout.Y_AXIS));
		InfoPanel.add(panelFirmwarePathPanel);
		InfoPanel.add(panelAppPathPanel);
		
		InfoPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), Messages.getString("SerialPtpRouter.174"),
				TitledBorder.CENTER,TitledBorder.TOP)); //$NON-NLS-1$
		
		JPanel panelFinal = new JPanel();
		panelFinal.setLayout(new BoxLayout(panelFinal, BoxLayout.Y_AXIS));
		panelFinal.add(panel);
		panelFinal.add(InfoPanel);
		
		// getResource returns null when the image is missing from the classpath root, so the icon
		// must be packaged with the classes for the frame to build.
		ImageIcon img = new ImageIcon(getClass().getResource("/ontrol_128.png")); //$NON-NLS-1$
		setIconImage(img.getImage());
		setTitle(Messages.getString("SerialPtpRouter.176") +version);
		// 960 by 750 pixels. NORTH takes the panels at their preferred height, and CENTER gives
		// every remaining pixel to the console.
		setSize(960, 750);
	    getContentPane().setLayout(new BorderLayout());
	    getContentPane().add(panelFinal, BorderLayout.NORTH);
	    getContentPane().add(areaScrollPane, BorderLayout.CENTER); 
	    JMenuBar menubar = new JMenuBar();
	    setJMenuBar(menubar);
	    JMenu file = new JMenu(Messages.getString("SerialPtpRouter.177")); //$NON-NLS-1$
	    menubar.add(file);
	    JMenu options = new JMenu(Messages.getString("SerialPtpRouter.178")); //$NON-NLS-1$
	    menubar.add(options);
	    options.add(latestFirmware);
	    options.add(defaultAppSelection);
	    options.add(disablePopups);
	    
	    JMenuItem exit = new JMenuItem(Messages.getString("SerialPtpRouter.250")); //$NON-NLS-1$
	    file.add(exit);
	    exit.addActionListener(new exitaction());
	    // Closing the window ends the JVM, just like the Exit menu item does.
	    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
	}
	
	private void generateButtonList()
	{
		mybuttons.add(startTunnelButton);
		mybuttons.add(stopTunnelButton);
		mybuttons.add(loadFirmwareButton);
		mybuttons.add(installSambaButton);
		mybuttons.add(changeFirmwareButton);
		mybuttons.add(changeApplicationButton);
		mybuttons.add(loadAppButton);
	}
	
	/**
	 * Turns off every listed button except btn, comparing with equals. btn's own state is left as
	 * it is, and nothing is turned back on. With an empty list the call does nothing.
	 */
	static void disableOtherButtons(JButton btn)
	{
		for(JButton b:mybuttons)
		{
			if(!b.equals(btn))
			{
				b.setEnabled(false);
			}
		}
	}
	
	/**
	 * Bound to the File > Exit item. It ends the JVM with status 0 straight away.
	 */
	class exitaction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}
	
	
	/**
	 * Appends s with no line break, so several calls can build one console line.
	 */
	static void BAS(String s) {		
		consoleArea.append(s);   
	}
	
	/**
	 * Same as BAS, with a CRLF added so the next output starts on a new line.
	 */
	static void BASPRINT(String s) { 
		consoleArea.append(s);
		consoleArea.append("\r\n"); //$NON-NLS-1$
	}
	
	static void printDate()
	{
		Date simdikiZaman = new Date();
        
        // The date pattern comes from the message bundle. A new formatter is built on each call
        // and the line ends with "\n".
        DateFormat df = new SimpleDateFormat(Messages.getString("SerialPtpRouter.585"));  //$NON-NLS-1$
        
        String time = df.format(simdikiZaman) + "\n";
		consoleArea.append(time);
	}

	/**
	 * Appends en and then satir line breaks. YAZ(msg, 2) leaves one blank line after msg, and a
	 * satir of zero or less adds none.
	 */
	static void YAZ(String en, int satir) {
		consoleArea.append(en);
		for(int f = 0; f < satir; f++)
		{
			consoleArea.append("\r\n"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Splits an integer version into major and two-digit minor parts. For example, 112 prints
	 * "1.12" and 105 prints "1.05", because the minor part is zero-padded.
	 */
	static void printVersion(int ver)
	{		
		BAS(""+ver/100 + "."); //$NON-NLS-1$ //$NON-NLS-2$
		BAS(String.format("%02d\r\n",ver%100)); //$NON-NLS-1$
	}
	
	/**
	 * Failure turns the console maroon with green text. Success turns it green with black text and
	 * frames the message between rows of plus signs.
	 */
	static void SHOW_APPLICATION_DOWNLOAD_RESULT(boolean result)
	{
		if(result == false)
		{
			consoleArea.setBackground(new Color(128, 0, 0)); //MAROON
			consoleArea.setForeground(Color.green);
			YAZ(Messages.getString("SerialPtpRouter.602"),2); //$NON-NLS-1$
		}
		else
		{
			consoleArea.setForeground(Color.black);
	        consoleArea.setBackground(Color.green);
	        BAS("\r\n"); //$NON-NLS-1$
	        BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n"); //$NON-NLS-1$
	        YAZ(Messages.getString("SerialPtpRouter.605"), 1); //$NON-NLS-1$
	        BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Failure looks the same as a failed application download. On success, when an application
	 * load comes next, the console keeps the black background and green text it starts with, so
	 * only the final step shows the green success colours.
	 */
	static void SHOW_FIRMWARE_DOWNLOAD_RESULT(boolean result, boolean isNextStepApplicationLoad)
	{
		if(result == false)
		{
			consoleArea.setBackground(new Color(128, 0, 0)); //MAROON
			consoleArea.setForeground(Color.green);
			YAZ(Messages.getString("SerialPtpRouter.594"),2); //$NON-NLS-1$
		}
		else
		{
			if(isNextStepApplicationLoad)
			{
				consoleArea.setForeground(Color.green);
				consoleArea.setBackground(Color.black);
			}
			else
			{
				consoleArea.setForeground(Color.black);
		        consoleArea.setBackground(Color.green);
			}
	        BAS("\r\n"); //$NON-NLS-1$
	        BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n"); //$NON-NLS-1$
	        YAZ(Messages.getString("SerialPtpRouter.597"), 1); //$NON-NLS-1$
	        BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n"); //$NON-NLS-1$
			// The version line is printed only when the firmware file name starts with
			// firmwareNameBase followed by "_V".
			if(SerialPtpRouter.firmwareFile.startsWith(SerialPtpRouter.firmwareNameBase+"_V")) //$NON-NLS-1$
			{
				BAS(Messages.getString("SerialPtpRouter.600")); //$NON-NLS-1$
				int versiyon;
				// Takes the three characters just before the last four. Integer.parseInt throws if
				// they are not digits. For example, a name ending in "112" plus four more
				// characters gives 112, which is printed as 1.12.
				String filever = SerialPtpRouter.firmwareFile.substring(SerialPtpRouter.firmwareFile.length()-7,  SerialPtpRouter.firmwareFile.length()-4);
		   		versiyon=Integer.parseInt(filever);
		   		printVersion(versiyon);
		   		BAS("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\r\n"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * With popups disabled this returns JOptionPane.YES_OPTION (equal to OK_OPTION) without
	 * showing a dialog, so callers treat the question as answered yes.
	 */
	static int confirmDialogPopup(String message, String title, int optionType)
	{
		if(disablePopups.isSelected() == false)
		{
			// With a null parent, the dialog is centred on the screen and blocks until the user
			// answers. The answer is returned as is.
			return JOptionPane.showConfirmDialog(null, message, title, optionType);
		}
		else
		{
			return JOptionPane.YES_OPTION;
		}
	}
	
	/**
	 * Same as above, with a message type. A disabled popup still counts as yes.
	 */
	static int confirmDialogPopup(String message, String title, int optionType, int messageType)
	{
		if(disablePopups.isSelected() == false)
		{
			return JOptionPane.showConfirmDialog(null, message, title, optionType, messageType);
		}
		else
		{
			return JOptionPane.YES_OPTION;
		}
	}
	
	/**
	 * Takes a scroll pane so long text can be shown in a scrollable dialog. A disabled popup
	 * counts as yes.
	 */
	static int confirmDialogPopup(JScrollPane message, String title, int optionType, int messageType)
	{
		if(disablePopups.isSelected() == false)
		{
			return JOptionPane.showConfirmDialog(null, message, title, optionType, messageType);
		}
		else
		{
			return JOptionPane.YES_OPTION;
		}
	}
	
		    

}
