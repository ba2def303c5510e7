/*
 * Finds a serial-attached R-ION board, loads application files onto it over a tunnelled SOX
 * connection, and flashes its firmware through SAM-BA. Send_Files finds the COM port with the
 * bundled devcon tool, then calls startTunnelForAppLoad to open the serial port and bind local UDP
 * 1876. It then connects a SoxClient to that port, checks flash space, pushes files with
 * Send_Files_In_Folder, and closes the client, the socket and then the tunnel. Firmware loading
 * shares static state: detectProcessorType sets archType, chipType, firmwareNameBase and
 * tclFileName, and checkFirmwareFile sets firmwareFile and firmwareFilePath. Program_Firmware
 * reads all of these, so those two must run first.
 */
package com.zenvalia;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;

import sedona.Str;
import sedona.Value;
import sedona.dasp.DaspSocket;
import sedona.sox.SoxClient;
import sedona.sox.SoxFile;

/**
 * Fields and helpers used here but not declared, such as serialPort, in, out, rr, usr, pass,
 * sambaPath, propsFile and closeComms, come from SerialPtpRouterBasic, because the class has no
 * outer class and no static imports.
 */
public class SerialPtpRouter extends SerialPtpRouterBasic
{
	
	/**
	 * Builds one action object per operation, each given this router, and keeps no reference to
	 * any of them. It then starts rr on its own thread. startTunnelForAppLoad later marks rr as
	 * connected.
	 */
	SerialPtpRouter() throws IOException
	{		
		new StartTunnelAction(this);
		new StopTunnelAction(this);
		new LoadFirmwareAction(this);
		new InstallSambaAction(this);
		new LoadAppAction(this);
		new SelectedFirmwareBoxAction(this);
		new ChangeFirmwareAction(this);
		new LoadAppAfterProgramAction(this);
		new ChangeApplicationAction(this);

		new DisablePopupsAction(this);
		new Thread(rr).start();
	}
	
	/**************************LOGIN*********************************/
	public void createUserLogin() throws Exception
	{
		// The Login object receives this router and is not kept.
		new Login(this);
	}
	/****************************************************************

*******************************APPLICATION**********************************

******************************************************************************/
	static String getLatestFirmwareFile(File firmwareFolder, String FW_BASE)
	{
		// Picks the highest-versioned file whose name starts with FW_BASE and ends in ".bin", or
		// returns the localized default when none qualifies. The three characters just before
		// ".bin" are the version, so every matching name must end in three digits there, or
		// parseInt throws. Because the comparison is strictly greater and starts from 0, a file
		// with version 000 is never chosen, and of two equal versions the first one listed wins.
		int versiyon=0;
		String latestVersionFile=Messages.getString("SerialPtpRouter.366"); //$NON-NLS-1$
		File[] listOfFiles = firmwareFolder.listFiles(); 
		for (int i = 0; i < listOfFiles.length; i++)
		{
		      if (listOfFiles[i].isFile()) 
		      {
		        String tmp = listOfFiles[i].getName();
			    if ( tmp.startsWith(FW_BASE) && tmp.endsWith(".bin")) //$NON-NLS-1$
			     {
			    	 // For "rion_V012.bin" (length 13), substring(6, 9) gives "012", which parses
			    	 // to version 12.
			    	 String filever=tmp.substring(tmp.length()-7, tmp.length()-4);
				     if (Integer.parseInt(filever)>versiyon)
				     {
				    	 versiyon=Integer.parseInt(filever);
				    	 latestVersionFile=tmp;			    	 
				     }			     
			     }
		      }
		}		
		return latestVersionFile;
	}
	/**
	 * Returns 1 when all files were sent and the device action invoked. It returns 2 when app.sab
	 * or kits.scode is missing or the user declines, but only on the plain app-load path. It
	 * returns 0 on any other failure, including missing files when called after a firmware
	 * upgrade. Exceptions are rethrown unless isFirmwareUpgraded is true.
	 */
	public int Send_Files(boolean isFirmwareUpgraded, File appFolder ) throws Exception
	{
		Frame.BASPRINT(""); //$NON-NLS-1$
		Frame.BAS(Messages.getString("SerialPtpRouter.428")); //$NON-NLS-1$
		Frame.BAS(Messages.getString("SerialPtpRouter.429")); //$NON-NLS-1$
		Frame.BAS(Messages.getString("SerialPtpRouter.430")); //$NON-NLS-1$
		Frame.YAZ(Messages.getString("SerialPtpRouter.431"),1); //$NON-NLS-1$
		
		// Running total in bytes of every file that will be sent. It is later compared with the
		// device's reported flash figure.
		long appLoadSize=0;

		File sab, scode, images, fonts, apps, system,m;
	
		sab = new File(appFolder + "\\" + "app.sab"); //$NON-NLS-1$ //$NON-NLS-2$
		scode = new File(appFolder + "\\" + "kits.scode"); //$NON-NLS-1$ //$NON-NLS-2$
		images = new File(appFolder + "\\" + "images"); //$NON-NLS-1$ //$NON-NLS-2$
		fonts = new File(appFolder + "\\" + "fonts"); //$NON-NLS-1$ //$NON-NLS-2$
		apps = new File(appFolder + "\\" + "apps"); //$NON-NLS-1$ //$NON-NLS-2$
		system = new File(appFolder + "\\" + "system"); //$NON-NLS-1$ //$NON-NLS-2$
		m = new File(appFolder + "\\" + "m");

		// Both app.sab and kits.scode are required. The three branches differ only in which
		// message is shown on the firmware path.
		if(!sab.exists() && !scode.exists())
		{
			if(!isFirmwareUpgraded) return 2;
			else
			{	
				Frame.YAZ(Messages.getString("SerialPtpRouter.440"),1); //$NON-NLS-1$
				return 0;
			}
		}
		else if(!sab.exists())
		{
			if(!isFirmwareUpgraded) return 2;
			else
			{	
				Frame.YAZ(Messages.getString("SerialPtpRouter.442"),1); //$NON-NLS-1$
				return 0;
			}
		}
		else if(!scode.exists())
		{
			if(!isFirmwareUpgraded) return 2;
			else
			{	
				Frame.YAZ(Messages.getString("SerialPtpRouter.444"),1); //$NON-NLS-1$
				return 0;
			}
		}
		
		String sabSize;
		// The size strings feed the confirmation text, while calculateByte feeds the flash-space
		// check.
		sabSize=Calculation.calculateFileSize(appFolder+"\\" + "app.sab"); //$NON-NLS-1$ //$NON-NLS-2$
		appLoadSize+=Calculation.calculateByte(appFolder+"\\" + "app.sab"); //$NON-NLS-1$ //$NON-NLS-2$
		
		String scodeSize;
		scodeSize=Calculation.calculateFileSize(appFolder+"\\" + "kits.scode"); //$NON-NLS-1$ //$NON-NLS-2$
		appLoadSize+=Calculation.calculateByte(appFolder+"\\" + "kits.scode"); //$NON-NLS-1$ //$NON-NLS-2$
		
		//Create file list and size string
		String fileList= "app.sab" + "..............." + sabSize ; //$NON-NLS-1$ //$NON-NLS-2$
		fileList += "kits.scode"+"..............." + scodeSize ;		//$NON-NLS-1$ //$NON-NLS-2$
		
		boolean isMissingFolderExists=false;
		String missingFolderList="";
		
		String fontsAndImagesSize="";
		long sizeOfImages=0;
		long sizeOfFonts=0;
		
		// folders and filters are parallel arrays. Index i of filters is the substring a file name
		// in folders[i] must contain. The same pairs are reused when sending, so the summary lists
		// exactly the files that are later uploaded.
		File [] folders= {apps, system, fonts, images,m};
		String[] filters= {".sab", "logo.bin", ".bin", ".bin","m.zip"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for(int i=0;i<folders.length;i++)
		{
			if(folders[i].exists())
			{
				String fileSize;
				File[] listOfFiles = folders[i].listFiles();
				for(int j=0;j<listOfFiles.length;j++)
				{
					if (listOfFiles[j].isFile()) 
					{
						String fileName=listOfFiles[j].getName();
						// The match is contains, not endsWith, so in system any name containing
						// "logo.bin" counts, and in m any name containing "m.zip" counts.
						if(fileName.contains(filters[i]))
						{
							fileSize=Calculation.calculateFileSize(folders[i]+"\\"+fileName);
							appLoadSize+=Calculation.calculateByte(folders[i]+"\\"+fileName);
							String folderPlusFile=folders[i].getName()+"\\"+fileName;
							fileList += folderPlusFile;
							// Pads each entry with dots up to column 40. For "fonts\a.bin" (11
							// characters), 29 dots are added before the size.
							for(int k=folderPlusFile.length();k<40;k++)
								fileList += ".";
							fileList += fileSize;
							
							if(folders[i].getName().equals("fonts"))
							{
								File file = new File( folders[i] +"\\"+fileName );
								long size = file.length();
								sizeOfFonts += size;
							}
							
							if(folders[i].getName().equals("images"))
							{
								File file = new File( folders[i] +"\\"+fileName );
								long size = file.length();
								sizeOfImages += size;
							}
						}
					}
				}
			}
			else
			{
				// Only a missing system (i==1) or fonts (i==2) folder is reported to the user. A
				// missing apps, images or m folder is skipped silently.
				if(i==1 || i==2)
				{
					isMissingFolderExists=true;
					missingFolderList += folders[i].getName()+"\n";
				}
			}
		}
		String fontsSize="";
		String imageSize="";
		// A folder whose matched files total zero bytes adds no line, so the summary omits it.
		if(sizeOfFonts!=0)
			fontsSize="Size of \"fonts\" folder..............." + Calculation.bytesToHuman(sizeOfFonts); //$NON-NLS-1$
		if(sizeOfImages!=0)
			imageSize+="Size of \"images\" folder..............." + Calculation.bytesToHuman(sizeOfImages); //$NON-NLS-1$
		
		// Whichever of the two strings are non-empty end up joined, fonts first.
		if(fontsSize.equals("") & imageSize.equals("")) //$NON-NLS-1$ //$NON-NLS-2$
			fontsAndImagesSize="";
		else if(fontsSize.equals("") & !imageSize.equals("")) //$NON-NLS-1$ //$NON-NLS-2$
			fontsAndImagesSize=imageSize;
		else if(imageSize.equals("") & !fontsSize.equals("")) //$NON-NLS-1$ //$NON-NLS-2$
			fontsAndImagesSize=fontsSize;
		else
			fontsAndImagesSize=fontsSize+imageSize;
		
		
				
		Frame.YAZ(Messages.getString("SerialPtpRouter.466"), 1); //$NON-NLS-1$
		int counter = 0;
		int comPort = -1;
		// Polls once per second for at most 30 attempts, about 30 seconds, printing a dot each
		// time. Find_Rion_Port_Single returns -1 until devcon reports a COM port.
		while (counter < 30 && comPort == -1)
		{
			comPort = Find_Rion_Port_Single();
			counter++;
			Frame.BAS("."); //$NON-NLS-1$
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
		}
		
		if ( comPort == -1 ) //Sedona device was not found.
		{
			SHOW_ERROR(Messages.getString("SerialPtpRouter.468")); //$NON-NLS-1$
			SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.469")); //$NON-NLS-1$
			return 0;
		}
		
		Frame.YAZ(Messages.getString("SerialPtpRouter.470") + comPort + Messages.getString("SerialPtpRouter.471"), 2); //$NON-NLS-1$ //$NON-NLS-2$
		Frame.printDate();

		// The port name must match the names the serial library enumerates, because
		// startTunnelForAppLoad compares against them.
		String rionPort="COM" + comPort;
		
		// Start the sedona tunnel
		if (!startTunnelForAppLoad(rionPort)) return 0;
		// Declared outside the try so the catch block can close whichever of the two was opened
		// before a failure.
		DaspSocket sock = null;
		SoxClient client = null;
		try
		{
			// Start the sox plain sockets communication
			sock = DaspSocket.open(-1, null, 14);
			sock.traceReceive = false;
			sock.traceSend = false;
			// Port 1876 is the UDP port that startTunnelForAppLoad binds. The SOX client therefore
			// talks to the local tunnel, not straight to the serial line.
			client = new SoxClient(sock, InetAddress.getByName("localhost"), 1876, usr, pass); //$NON-NLS-1$ //$NON-NLS-2$
			client.connect();

			
			if(!isFirmwareUpgraded)
			{
				String message, message2;
				message = Messages.getString("SerialPtpRouter.455") + appFolder +"\n\n" + fileList + "\n" + fontsAndImagesSize + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						"\n\n" + Messages.getString("SerialPtpRouter.458") + missingFolderList + Messages.getString("SerialPtpRouter.459");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
				message2 = Messages.getString("SerialPtpRouter.461") + appFolder +"\n\n" + fileList + "\n" + fontsAndImagesSize + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"\n\n" + Messages.getString("SerialPtpRouter.464");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
				int question;
				
				JTextArea textArea = new JTextArea();
				JScrollPane scroll = new JScrollPane(textArea);
				scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
				textArea.setColumns(40);
				textArea.setRows(20);
				textArea.setLineWrap(true);
				textArea.setBackground(null);
				textArea.setFont(null);
				textArea.setWrapStyleWord(true);

				// The confirmation is only asked on the plain app-load path. After a firmware
				// upgrade the files are sent without asking.
				if (isMissingFolderExists)
				{
					textArea.setText(message);
					question = Frame.confirmDialogPopup(scroll, Messages.getString("SerialPtpRouter.460"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE); //$NON-NLS-1$
				}
				else
				{
					textArea.setText(message2);
					question = Frame.confirmDialogPopup(scroll, Messages.getString("SerialPtpRouter.465"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE); //$NON-NLS-1$
				}
					
				// Both "No" and a closed dialog abort with 2. Any other answer proceeds.
				// Teardown closes the client, then the socket, then the tunnel.
				if (question == JOptionPane.NO_OPTION)
				{
					// Stop the plain socket communication
					client.close();
					sock.close();
					
					// Stop the sedona tunnel
					closeComms();
					return 2;
				}
				else if(question == JOptionPane.CLOSED_OPTION)
				{
					// Stop the plain socket communication
					client.close();
					sock.close();
					
					// Stop the sedona tunnel
					closeComms();
					return 2;
				}
			}

			
			// The text after the last "/" of the property is parsed as kilobytes. For "x/2048",
			// 2048 KB is converted with Calculation.KBToByte and compared with appLoadSize. A
			// value with no "/" parses the whole string.
			Value freeFlashSpace = client.readStringProp(2, 9);
			String ffs = freeFlashSpace.toString();
			String flashCapacity = ffs.substring(ffs.indexOf("/")+1,ffs.length()); //$NON-NLS-1$
			long ffsKB = Long.parseLong(flashCapacity);
			if( Calculation.KBToByte(ffsKB) < appLoadSize)
			{
				SHOW_ERROR(Messages.getString("SerialPtpRouter.flashSpaceErr")); //$NON-NLS-1$
				SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.flashSpaceErr")); //$NON-NLS-1$
				// Stop the plain socket communication
				client.close();
				sock.close();
				// stop the tunnel
				closeComms();
				return 0;
			}
			
			//Send sab and kits files
			if(!Send_Files_In_Folder(client, "", appFolder, "" )) //$NON-NLS-1$ //$NON-NLS-2$
			{
				// Stop the plain socket communication
				client.close();
				sock.close();
				// stop the tunnel
				closeComms();
				return 0;
			}
				
			// Delete all the files in the R-ION: fonts, images, apps
			if(!isFirmwareUpgraded )
			{
				// This runs after app.sab and kits.scode are staged, and it clears fonts, images
				// and apps before the folders are re-sent. Invoke_An_Action swallows errors, so a
				// failed delete does not stop the load.
				Frame.YAZ(Messages.getString("SerialPtpRouter.478"), 1); //$NON-NLS-1$
				Invoke_An_Action(client,2, 62,Str.make("fonts/*")); //$NON-NLS-1$
				Invoke_An_Action(client,2, 62,Str.make("images/*")); //$NON-NLS-1$
				Invoke_An_Action(client,2, 62,Str.make("apps/*")); //$NON-NLS-1$
			}
			
			/*Send fonts, images, apps, system, m folders from the User's folder to the RION*/
			
			boolean test_result=true; 
			
			// A failed folder does not stop the loop: every existing folder is tried, and the load
			// fails afterwards if any of them failed.
			for(int i=0;i<folders.length;i++)
			{
				if(folders[i].exists())
				{
					if(!Send_Files_In_Folder(client, folders[i].getName() , appFolder, filters[i])) test_result=false;
				}
			}
			
			if(!test_result)
			{
				// Stop the plain socket communication
				client.close();
				sock.close();
				// stop the tunnel
				closeComms();
				return 0;
			}			
				
			Frame.YAZ(Messages.getString("SerialPtpRouter.482"), 2); //$NON-NLS-1$
			Frame.printDate();
			// This final invoke also goes through Invoke_An_Action, so its failure is ignored and
			// the method still returns 1.
			Invoke_An_Action(client, 0, 4, null);
			// Stop the plain socket communication
			client.close();
			sock.close();
		}
		catch (Exception e)
		{
			// Null checks are needed because the exception may come from DaspSocket.open or the
			// SoxClient constructor, before both exist.
			if (client != null) client.close();
			if (sock != null) sock.close();
			closeComms();

			if (isFirmwareUpgraded) //If this method is called from "Load Firmware"
			{
				Frame.BAS(e.toString() + "\r\n"); //$NON-NLS-1$
				return 0;
			}
			else
				throw e;
		}
		// stop the tunnel
		closeComms();
		
		return 1;
		
	}
	
	boolean startTunnelForAppLoad(String port)
	{		
		// Sets the shared fields that the tunnel uses. comPort here is the instance field and
		// shadows nothing, since the parameter is named port.
		appLoading = true;
		
		comPort = port;
		udpPort = 1876;
		
		try
		{
			boolean portOpened = false;
			@SuppressWarnings("unchecked")
			Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

			// Every enumerated port whose name matches is opened in turn, and the last one opened
			// stays in serialPort.
			while (portEnum.hasMoreElements())
			{
				CommPortIdentifier portIdentifier = portEnum.nextElement();

				
				// A port whose name ends with the requested one also matches, but "COM1" does not
				// match "COM12".
				if ( portIdentifier == null || (! portIdentifier.getName().equals( comPort ) && ! portIdentifier.getName().endsWith(comPort)) )
				{
					continue;
				}

				try
				{   
					// Waits up to 2000 ms for the port. A port held by another program returns
					// false without calling closeComms.
					serialPort = (SerialPort)portIdentifier.open(getClass().getName(), 2000);
				}
				catch (PortInUseException ex)
				{
					Frame.BASPRINT(""); //$NON-NLS-1$
					Frame.BASPRINT(ex.toString());
					Frame.YAZ(Messages.getString("SerialPtpRouter.495"), 1); //$NON-NLS-1$
					
					ex.printStackTrace();
					return false;
				}

				// The link runs at 115200 baud, 8 data bits, 1 stop bit and no parity. The device
				// must use the same settings.
				serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

				in = serialPort.getInputStream();
				out = serialPort.getOutputStream();

				// This router receives the serial events, so incoming data is delivered only after
				// this registration and notifyOnDataAvailable.
				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);
				portOpened = true;
			}
			// No matching port is turned into an exception so that the shared catch below closes
			// comms and returns false.
			if ( !portOpened ) throw new NoSuchPortException();
		}
		catch (Exception e)
		{
			closeComms();
			Frame.BASPRINT(e.toString());
			e.printStackTrace();
			return false;
		}

		try
		{
			// A UDP 1876 already in use fails the whole start.
			datagramSocket = new DatagramSocket(udpPort);
		}
		catch (SocketException e)
		{
			Frame.BASPRINT(e.toString());
			e.printStackTrace();
			
			closeComms();
			return false;
		}
		
		// Runs only after both the serial port and the UDP socket are open.
		saveParamChanges();
		
		// rr was started in the constructor. From here on it treats the tunnel as connected, and
		// the console turns black as a visual cue.
		rr.setConnected(true);
		Frame.consoleArea.setBackground(Color.BLACK);
		
		return true;
	}

	/****************************************************************

*******************************FIRMWARE LOADING**********************************

******************************************************************************/
	
	static int Find_Rion_Port()
	{
		// Fills Frame.comBox with every COM port that devcon reports for the device pattern and
		// returns how many it found, or -1 if there are none. The combo box is cleared only when
		// the first match arrives, so with no matches its old entries stay.
		InputStream stdout = null;
		// Check the word length of the Windows OS
		boolean is64bit = false; //default the OS is Windows x86
		String workFolder = System.getProperty("user.dir");
		if (System.getProperty("os.name").contains("Windows")) //$NON-NLS-1$ //$NON-NLS-2$
		{
		    // Windows is treated as 64-bit when the ProgramFiles(x86) variable exists. On other
		    // systems the flag stays false and the 32-bit path is used.
		    is64bit = (System.getenv("ProgramFiles(x86)") != null); //$NON-NLS-1$
		}
		int comCount=0;
		try
		{
			Process pr;
			if(is64bit)
			{
				String [] command = { workFolder + "\\files\\devcon_64bit.exe", "find", "USB\\VID_03EB&PID_2404" };
		    	pr = Runtime.getRuntime().exec( command );
			}
		    else 
		    {
		    	String [] command = { workFolder + "\\files\\devcon_32bit.exe", "find", "USB\\VID_03EB&PID_2404" };
		    	pr = Runtime.getRuntime().exec( command );
		    }
			stdout = pr.getInputStream(); 
			BufferedReader out = new BufferedReader( new InputStreamReader(stdout) );
			String lineout=null;
			
			while ((lineout=out.readLine()) != null)
			{
				// devcon lines end with the port in parentheses. For "... (COM7)", the text after
				// "COM" minus the final ")" is "7".
				if( lineout.contains("(COM") ) //$NON-NLS-1$
				{
					comCount++;
					if(comCount==1) 
						Frame.comBox.removeAllItems();
					
					int index = lineout.indexOf("COM"); //$NON-NLS-1$
					int comNo = Integer.parseInt( lineout.substring(index+3, lineout.length() -1) );

					Frame.comBox.addItem("COM" + comNo); //$NON-NLS-1$
				}
			}
			
			out.close();
		}
		catch( IOException e )
		{
			Frame.BASPRINT( e.toString() );
		}

		if ( comCount == 0 )
			return -1;
		else 
			return comCount;
			
	}
	
	/**
	 * Same devcon query as Find_Rion_Port, but it returns the number of the first port listed and
	 * leaves the combo box untouched. It returns -1 when nothing is found or the tool cannot be
	 * run.
	 */
	static int Find_Rion_Port_Single()
	{
		InputStream stdout = null;
		// Check the word length of the Windows OS
		boolean is64bit = false; //default the OS is Windows x86
		String workFolder = System.getProperty("user.dir"); //$NON-NLS-1$
		if (System.getProperty("os.name").contains("Windows")) //$NON-NLS-1$ //$NON-NLS-2$
		{
		    is64bit = (System.getenv("ProgramFiles(x86)") != null); //$NON-NLS-1$
		}
		try
		{
			Process pr;
			if(is64bit)
			{
				String [] command = { workFolder + "\\files\\devcon_64bit.exe", "find", "USB\\VID_03EB&PID_2404" };
		    	pr = Runtime.getRuntime().exec( command );
			}
		    else 
		    {
		    	String [] command = { workFolder + "\\files\\devcon_32bit.exe", "find", "USB\\VID_03EB&PID_2404" };
		    	pr = Runtime.getRuntime().exec( command );
		    }
			stdout = pr.getInputStream(); 
			BufferedReader out = new BufferedReader( new InputStreamReader(stdout) );
			String lineout=null;
			
			while ((lineout=out.readLine()) != null)
			{
				if( lineout.contains("(COM") ) //$NON-NLS-1$
				{					
					int index = lineout.indexOf("COM"); //$NON-NLS-1$
					int comNo = Integer.parseInt( lineout.substring(index+3, lineout.length() -1) );
					out.close();
					return comNo;
				}
			}
			
			out.close();
		}
		catch( IOException e )
		{
			Frame.BASPRINT( e.toString() );
		}

		return -1;			
	}
	
    /**
     * Runs SAM-BA through cmd.exe with output redirected to files\log.txt, waits for it, then
     * scans the log. It returns true only for the two known chip families, and sets
     * firmwareNameBase and tclFileName for the later firmware steps.
     */
    static boolean detectProcessorType()
    {
    	boolean	result = false;
    	// Reset first so a failed or unreadable run leaves both at 0, which Programming rejects.
    	chipType=0; //Processor type is unknown
    	archType=0; //Architecture type is unknown

    	String workFolder = System.getProperty("user.dir"); //$NON-NLS-1$
    	try
    	{
    	    String[] chipCheckCommand = { "cmd.exe", "/c", "\"" + sambaPath + "\\sam-ba.exe" + "\" " + "\\usb\\ARM0 " + "r-ion_board > " + "\""+workFolder+"\"" +"\\files\\log.txt"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    		
    		Process pr = Runtime.getRuntime().exec( chipCheckCommand );
   		    pr.waitFor();

		    //Check log file for processor type
			File log = new File(workFolder+"\\files\\log.txt"); //$NON-NLS-1$
	        long logFileSize = log.length();
	        byte[] r = new byte[ (int)logFileSize + 6 ];
	        FileInputStream logCheck = new FileInputStream(log);
	        logCheck.read(r);
	        
	        // Determine which chip is being used based on the SAM-BA log output
	        for ( int c=0; c<logFileSize+6; c++ )
	        {
	        	// On each "at91" match, the bytes 7 and 9 positions after its start are taken as
	        	// archType and chipType. If the log contains several matches, the last one wins.
	        	if ( r[c] == 'a' && r[c+1] == 't' && r[c+2] == '9' && r[c+3] == '1' )
	        	{
	        		archType = r[c+7];
	        		chipType = r[c+9];
	        	}
	        }
	        logCheck.close();
	        
	        // These pairings must agree with the ones in Programming, which picks the SAM-BA
	        // command from the same two values.
	        if ( archType == 52 && chipType == 56 ) //AT91SAM4S8-EK(R-ION 4S) Chip is being used
	        {
	        	firmwareNameBase = "rion4s"; //$NON-NLS-1$
	    		tclFileName="r-ion4s.tcl"; //$NON-NLS-1$
	    		result = true;
	        }
	        else if ( archType == 51 && ( chipType == 52 || chipType == 56 ) ) //AT91SAM3S4-EK(R-ION V1 and ICONRUN) Chip is being used
	        {
	        	firmwareNameBase = "rion"; //$NON-NLS-1$
	            tclFileName="r-ion.tcl"; //$NON-NLS-1$
	            result = true;
	        }
	        else //any of these chips are not being used - AT91SAM4S8, AT91SAM3S4 and AT91SAM3S8
	        {
	        	result = false;
	        }
    	}
    	catch( IOException e )
    	{
    		e.printStackTrace();
    	}
    	catch ( InterruptedException e )
    	{
    		e.printStackTrace();
    	}
    	
    	return result;
    }
	
	/**
	 * Restores the last used firmware file from propsFile. If the file is missing or unreadable,
	 * the properties stay empty and the method returns false. It sets firmwareFile and
	 * firmwareFilePath only when the saved file still exists on disk.
	 */
	static boolean checkFirmwareFile()
	{
		Properties props;

		props = new Properties();

	    try (FileInputStream settingsIn = new FileInputStream(propsFile))
		{
			props.load(settingsIn);
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			Frame.BASPRINT( ex.getMessage() );
		}
	    
	    if(!props.getProperty("lastOpenedFirmwareDirectoryPath", "" ).equals("") && !props.getProperty("lastOpenedFirmwareFileName", "").equals("")) //There is firmware .bin file saved
	    {
	    	String firmwareFileNameTemp = props.getProperty("lastOpenedFirmwareFileName", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    	// For the rion4s base, the saved name is rewritten so "rion_V012.bin" becomes
	    	// "rion4s_V012.bin". replace changes every occurrence of "rion".
	    	if( firmwareNameBase.equals("rion4s") ) //Chip AT91SAM4S8 is being used
	    		firmwareFileNameTemp = firmwareFileNameTemp.replace("rion", "rion4s"); //$NON-NLS-1$ //$NON-NLS-2$
	    	File firmwareFileLocal = new File( props.getProperty("lastOpenedFirmwareDirectoryPath", "") + "\\" + firmwareFileNameTemp ); //$NON-NLS-1$ //$NON-NLS-2$
	    	if(firmwareFileLocal.exists()) //The latest Firmware .bin file exists "[r-ion(or r-ion4s)_V***.bin]"
	    	{
	    		firmwareFile = firmwareFileNameTemp;
	    		firmwareFilePath = props.getProperty("lastOpenedFirmwareDirectoryPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    		return true;
	    	}
	    	else
	    		return false; // The latest Firmware .bin file does not exist in the saved path
	    }
	    else
	    	return false; //There is no Firmware .bin file loaded before 
	}
	
	/**
	 * The order matters: Program_Start only prints, Create_tclFile writes the script that SAM-BA
	 * runs, and Programming runs it and checks the byte count.
	 */
	static boolean Program_Firmware()
	{
		Frame.BASPRINT("");
		Frame.BAS("******************************************************************************************\r\n");
		Frame.BAS(Messages.getString("SerialPtpRouter.589"));
		Frame.BAS("******************************************************************************************\r\n\r\n");
		
		Program_Start();
		Create_tclFile();
		
		return Programming();
	}
	
	static void Program_Start()
	{
		// Three cases: the bare base name, a versioned name "<base>_V###.bin" whose three digits
		// are printed as the version, or any other file.
		if ( firmwareFile.equals( firmwareNameBase + ".bin" ) ) //$NON-NLS-1$
			Frame.BAS(Messages.getString("SerialPtpRouter.608")); //$NON-NLS-1$
		else if ( firmwareFile.startsWith( firmwareNameBase + "_V" ) ) //$NON-NLS-1$
		{
			Frame.YAZ(Messages.getString("SerialPtpRouter.610"), 0); //$NON-NLS-1$
			int versiyon; 
			String filever=firmwareFile.substring(firmwareFile.length()-7, firmwareFile.length()-4);
			versiyon = Integer.parseInt(filever);
			Frame.printVersion(versiyon);
			Frame.BAS("\r\n"); //$NON-NLS-1$
		}
		else
			Frame.BAS(Messages.getString("SerialPtpRouter.612")); //$NON-NLS-1$
	}
	
	/**
	 * Writes the SAM-BA Tcl script to files\<tclFileName>. IOException is only printed, so a
	 * failed write leaves any older script in place for Programming.
	 */
	static void Create_tclFile()
	{
		String tempPath = "";
		try
		{
		String workFolder = System.getProperty("user.dir"); //$NON-NLS-1$
		FileWriter file = new FileWriter( workFolder+"\\files\\"+tclFileName  ); //$NON-NLS-1$ //$NON-NLS-2$
	    BufferedWriter tmp = new BufferedWriter(file);  
	    tmp.write("FLASH::EraseAll\r\n"); //$NON-NLS-1$
	    
	    // Rebuilds the directory with doubled backslashes and a trailing separator, which the Tcl
	    // string needs. "C:\fw" becomes C:\\fw\\ in the script text.
	    StringTokenizer st = new StringTokenizer(firmwareFilePath, "\\"); //$NON-NLS-1$
	    while(st.hasMoreElements())
	    {
	    	tempPath += st.nextElement();
	    	tempPath += "\\\\"; //$NON-NLS-1$
	    }
	    
	    tmp.write("send_file {Flash} \"" + tempPath + firmwareFile + "\"" + " 0x400000 0\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    tmp.write("global   target\r\n"); //$NON-NLS-1$
	    // The loop runs i from 0 to 15, so it covers 16 sectors. The applet addresses written
	    // inside differ between the rion4s chip and the others.
	    tmp.write("for {set i 0} {$i <= 15 } {incr i} {\r\n"); //$NON-NLS-1$
	    if( firmwareNameBase.equals("rion4s") ) //Chip AT91SAM4S8 is being used
	    {
	    	tmp.write("if {[catch {TCL_Write_Int $target(handle) $GENERIC::appletCmd(lock) 0x20000840} 0] } {error \"Error Writing Applet command\"}\r\n"); //$NON-NLS-1$
		    tmp.write("if {[catch {TCL_Write_Int $target(handle) $i 0x20000848} 0] } {error \"Error Writing Applet page\"}\r\n"); //$NON-NLS-1$
	    }
	    else
	    {
	    	tmp.write("if {[catch {TCL_Write_Int $target(handle) $GENERIC::appletCmd(lock) 0x20001040} 0] } {error \"Error Writing Applet command\"}\r\n"); //$NON-NLS-1$
		    tmp.write("if {[catch {TCL_Write_Int $target(handle) $i 0x20001048} 0] } {error \"Error Writing Applet page\"}\r\n"); //$NON-NLS-1$
	    }
	    tmp.write("if {[catch {set result [GENERIC::Run $GENERIC::appletCmd(lock)]} 0]} {error \"Applet unlock command has not been launched\"}\r\n"); //$NON-NLS-1$
	    tmp.write("puts \"-I- Sector $i locked\"}\r\n"); //$NON-NLS-1$
	    tmp.write("FLASH::ScriptGPNMV 2\r\n"); //$NON-NLS-1$  
	    tmp.write("FLASH::ScriptGPNMV 0\r\n"); //$NON-NLS-1$
	    tmp.write("TCL_Write_Int $target(handle) 0xA5000005 0x400E1400"); //$NON-NLS-1$
	    tmp.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}
	/****************************************************************

*******************************INVOKE AN ACTION FUNCTION**********************************

******************************************************************************/
	static void Invoke_An_Action(SoxClient client, int componentId, int slotId, Value arg)
	{
		// Every exception is discarded, so callers cannot tell whether the invoke took effect.
		try
		{
			client.invoke(componentId, slotId, arg);
		}
		catch(Exception e)
		{}
	}
	/****************************************************************

*******************************Create_Folders_And_Send_Files_Into_Those_Folders**********************************

******************************************************************************/
	boolean Send_Files_In_Folder(SoxClient c, String rionFolderName, File appFolder,String Filter)
	{
		
		// With an empty rionFolderName, only app.sab and kits.scode in appFolder are sent.
		// Otherwise, every file in the named subfolder whose name contains Filter is sent. On any
		// exception it closes comms and returns false, and the caller then closes the client and
		// socket.
		try
		{	
			//Send the files in a folder of computer directory to a folder in R-ION directory
			
			File folderInComputer = new File(appFolder + "\\"+ rionFolderName); //$NON-NLS-1$
			File[] listOfFiles = folderInComputer.listFiles();
			String fileNameInRion;
			for(int i=0;i<listOfFiles.length;i++)
			{
					if (listOfFiles[i].isFile()) 
					{
						String fileName=listOfFiles[i].getName();
						// The root case is recognized by reference comparison with the literal "",
						// which the root call passes.
						if( (rionFolderName == "" && ( fileName.equals("app.sab") || fileName.equals("kits.scode")) ) || (rionFolderName != "" && fileName.contains(Filter))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						{	
							// Root files are uploaded under a ".stage" suffix rather than their
							// own names.
							if(fileName.equals("app.sab")) //$NON-NLS-1$
								fileName = "app.sab.stage"; //$NON-NLS-1$
							else if(fileName.equals("kits.scode")) //$NON-NLS-1$
								fileName = "kits.scode.stage"; //$NON-NLS-1$
								
							// The remote path is always folder + "\" + name, so root files go to
							// "\app.sab.stage" and "\kits.scode.stage".
							fileNameInRion = rionFolderName+ "\\" + fileName;
							Frame.YAZ(Messages.getString("SerialPtpRouter.645") + fileNameInRion, 1); //$NON-NLS-1$ //$NON-NLS-2$
							c.putFile(fileNameInRion, SoxFile.make(listOfFiles[i]), null, null);
						}
					}
			}
			return true;
		}
		catch( Exception e )
		{
			Frame.BAS( e.toString() + "\r\n" );
			closeComms();
			return false;
		}
	}
/*--------------------Programming Binary file to r-ion--------------------*/
	static boolean Programming()
	{
		// Runs the SAM-BA command that matches archType and chipType, then sums the byte counts
		// the applet reported in log.txt. It returns true only when that sum equals the expected
		// firmware size. IOException and InterruptedException are only printed, and the check
		// still runs on whatever was summed.
		Frame.YAZ(Messages.getString("SerialPtpRouter.647"), 1);  //$NON-NLS-1$

		String line = null;
		int start_index = -1;
		int end_index = -1;
		String x = null;
		int v = 0;
		int toplam=0;
		String workFolder = System.getProperty("user.dir"); //$NON-NLS-1$
        
        BufferedReader rd = null;
        String[] _3s4,_3s8,_4s8;

    	// The 3S4 and 3S8 commands share r-ion.tcl and 4S8 uses r-ion4s.tcl, matching the
    	// tclFileName values chosen in detectProcessorType.
    	_3s4 = new String[] { "cmd.exe", "/c", "\""+sambaPath+"\\sam-ba.exe"+"\" "+ "\\usb\\ARM0 AT91SAM3S4-EK " + "\"" + workFolder + "\"" + "\\files\\r-ion.tcl" + " > " + "\"" + workFolder + "\"" + "\\files\\log.txt" };
	    _3s8 = new String[] { "cmd.exe", "/c", "\""+sambaPath+"\\sam-ba.exe"+"\" "+  "\\usb\\ARM0 AT91SAM3S8-EK " + "\"" + workFolder + "\"" + "\\files\\r-ion.tcl" + " > " + "\"" + workFolder + "\"" + "\\files\\log.txt"  };
	    _4s8 = new String[] { "cmd.exe", "/c", "\""+sambaPath+"\\sam-ba.exe"+"\" "+  "\\usb\\ARM0 AT91SAM4S8-EK " + "\"" + workFolder + "\"" + "\\files\\r-ion4s.tcl" + " > " + "\"" + workFolder + "\"" + "\\files\\log.txt"  };

	    try
	    {
	    	if( archType == 52 )  //AT91SAM4S8-EK(R-ION 4S) Chip is being used
	    	{
	    	    Process pr = Runtime.getRuntime().exec( _4s8 );
	    	    pr.waitFor();
	    	}
	    	else if( archType == 51 ) //AT91SAM3S4-EK(R-ION V1 and ICONRUN) Chip is being used
	    	{
	    		if( chipType == 52 )	//Chip AT91SAM3S4-XX is being used
	    		{
	    		    Process pr = Runtime.getRuntime().exec( _3s4 );
	    		    pr.waitFor();
	    		}
	    		else if( chipType == 56) //Chip AT91SAM3S8-XX is being used
	    		{
	    		    Process pr = Runtime.getRuntime().exec( _3s8 );
	    		    pr.waitFor();
	    		}
	    		else
	    	    {
	    	    	SHOW_ERROR( Messages.getString("SerialPtpRouter.679") ); //$NON-NLS-1$
	    	    	SHOW_ERROR_POPUP( Messages.getString("SerialPtpRouter.680") ); //$NON-NLS-1$
	    	    	return false;
	    	    }
	    	}
	    	else //any of these chips are not being used - AT91SAM4S8, AT91SAM3S4 and AT91SAM3S8
	    	{
	    		SHOW_ERROR( Messages.getString("SerialPtpRouter.681") ); //$NON-NLS-1$
	    		SHOW_ERROR_POPUP( Messages.getString("SerialPtpRouter.682") ); //$NON-NLS-1$
		    	return false;
	    	}
	        
		    rd = new BufferedReader( new FileReader( workFolder + "\\files\\log.txt" ) );
	        while ( ( line = rd.readLine() ) != null )     
	        {
	 	        // For a line such as "... 0x1000 bytes written by applet", the text between "0x"
	 	        // and the space before the phrase is "1000", which is 4096 in hex. Two lines with
	 	        // 0x1000 and 0x800 sum to 6144.
	 	        end_index = line.indexOf("bytes written by applet");
		        if(end_index!=-1)
		        {
		        	start_index=line.indexOf("0x");
		            x=line.substring(start_index+2,end_index-1);
		            v=Integer.parseInt(x,16);
		            toplam=toplam+v;
		        }
	        }
	        rd.close();
	    }
	    catch ( IOException e )
	    {
	    	e.printStackTrace();
	    }
	    catch ( InterruptedException e )
	    {
	    	e.printStackTrace();
	    }
	        	
		File tmp = new File(firmwareFilePath+"\\"+firmwareFile); 
		
		long firmwareFileSize;
		// For the 4S8 chip, the expected total is a fixed 512 * 1024 = 524288 bytes instead of the
		// file's length.
		if(archType==52) //SAM4S8 Chip is being used
			firmwareFileSize = 512 * 1024;//bytes
		else
			firmwareFileSize = tmp.length();
		
		if(firmwareFileSize-toplam==0)
			return true;
		else 
			return false;
	}
}
