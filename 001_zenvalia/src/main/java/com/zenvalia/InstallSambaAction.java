/*
 * Hooks the install button so that one click runs the bundled installer from the working folder's
 * files directory and waits for it to finish. It then looks for the installed executable under
 * both Program Files folders on the system drive and records the folder in
 * SerialPtpRouterBasic.sambaPath. If the folder is found, the board script files are copied in
 * whenever boards.tcl does not begin with the expected marker. The click ends in one of three
 * panel layouts: firmware controls shown, the administrator hint shown after a file error, or the
 * install prompt shown again when no install is found.
 */
package com.zenvalia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class InstallSambaAction {
	SerialPtpRouter s;
	InstallSambaAction(SerialPtpRouter spr)
	{
		s = spr;
		Frame.installSambaButton.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		String workFolder=System.getProperty("user.dir"); //$NON-NLS-1$
	    		String windowsDrive = System.getenv("SystemDrive");
	    		// Local flag only; Frame.adminError is not changed here. It is set when a file
	    		// under the SAM-BA folder cannot be created or written, or a board file cannot be
	    		// copied.
	    		boolean adminError = false;
	    		// The installer path is taken from user.dir, the process working directory, so the
	    		// tool has to be started from the folder that holds "files".
	    		String[] command =  {"cmd.exe", "/c", workFolder+"\\files\\sam-ba_2.12.exe"}; 
				try {
					Process pr = Runtime.getRuntime().exec(command);
					// waitFor keeps this listener, and with it the event thread, busy until the
					// installer exits, so the check below sees the finished install. Any exception
					// is only printed, and the check still runs.
					pr.waitFor();
				} catch (IOException e2) {
					e2.printStackTrace();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} 
				boolean isSambaInstalled = false;
				// The x86 folder is checked first. If both folders hold the executable, the x86
				// path is the one stored.
				if(new File(windowsDrive+"\\Program Files (x86)\\Atmel\\sam-ba_2.12\\sam-ba.exe").exists())
		    	{
					SerialPtpRouterBasic.sambaPath = windowsDrive+"\\Program Files (x86)\\Atmel\\sam-ba_2.12";
					isSambaInstalled = true;
		    	}
		    	else if(new File(windowsDrive+"\\Program Files\\Atmel\\sam-ba_2.12\\sam-ba.exe").exists())
		    	{
		    		SerialPtpRouterBasic.sambaPath = windowsDrive+"\\Program Files\\Atmel\\sam-ba_2.12";
		    		isSambaInstalled = true;
		    	}
		    	else
		    	{
		    		isSambaInstalled = false;
		    	}
		    	
		    	if(isSambaInstalled == true)
		    	{
					File fileControl = new File(	SerialPtpRouterBasic.sambaPath+"\\tcl_lib\\boards.tcl"); //$NON-NLS-1$

					// A newly created boards.tcl is empty. Its first read returns -1, which fails
					// the marker check, so the board files are then copied in.
					if(fileControl.exists()==false)
					{
						try {
							fileControl.createNewFile();
						} catch (IOException ex) {
							ex.printStackTrace();
							SerialPtpRouterBasic.SHOW_ERROR(Messages.getString("SerialPtpRouter.90")); //$NON-NLS-1$
							SerialPtpRouterBasic.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.91")); //$NON-NLS-1$
							adminError = true;
						}
					}
					
					if(adminError == false)
					{
					
						FileReader in;
						try {
							in = new FileReader(fileControl);
			
							// reinstall the board files unless boards.tcl already starts with "# ONTROL"
							int c ;
							// The || chain stops reading at the first character that does not
							// match. A file shorter than eight characters fails because read
							// returns -1.
							if(((c = in.read()) != '#') ||
									((c = in.read()) != ' ') ||
									((c = in.read()) != 'O') ||
									((c = in.read()) != 'N') ||
									((c = in.read()) != 'T') ||
									((c = in.read()) != 'R') ||
									((c = in.read()) != 'O') ||
									((c = in.read()) != 'L') )
							{
								in.close();
								fileControl.delete();
								//tcl_lib\devices\devices.tcl
								File del = new File(	SerialPtpRouterBasic.sambaPath+"\\tcl_lib\\devices\\devices.tcl"); //$NON-NLS-1$
								del.delete();
								File inputFile = new File(	workFolder+"\\files\\boards.tcl"); //$NON-NLS-1$
								File outputFile = new File(SerialPtpRouterBasic.sambaPath+"\\tcl_lib\\boards.tcl"); //$NON-NLS-1$
								in = new FileReader(inputFile);
								// Copies one character at a time. Only FileNotFoundException,
								// which FileWriter throws when the target cannot be created, is
								// handled here. Other IOExceptions go to the outer catch.
								try (FileWriter out = new FileWriter(outputFile)) {
									while ((c = in.read()) != -1)
									      out.write(c);
								} catch (FileNotFoundException ex) {
									// The check makes sure that only the first failed copy shows
									// its message pair, even when later copies also fail.
									if(adminError == false)
									{
										adminError = true;
										SerialPtpRouterBasic.SHOW_ERROR(Messages.getString("SerialPtpRouter.95")); //$NON-NLS-1$
										SerialPtpRouterBasic.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.96")); //$NON-NLS-1$
									}
									ex.printStackTrace();
								} finally {
									in.close();
								}
								
								inputFile = new File(	workFolder+"\\files\\devices.tcl"); //$NON-NLS-1$
								outputFile = new File(SerialPtpRouterBasic.sambaPath+"\\tcl_lib\\devices\\devices.tcl"); //$NON-NLS-1$
								in = new FileReader(inputFile);
								try (FileWriter out = new FileWriter(outputFile)) {
									while ((c = in.read()) != -1)
									      out.write(c);
								} catch (FileNotFoundException ex) {
									if(adminError == false)
									{
										adminError = true;
										SerialPtpRouterBasic.SHOW_ERROR(Messages.getString("SerialPtpRouter.99")); //$NON-NLS-1$
										SerialPtpRouterBasic.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.100")); //$NON-NLS-1$
									}
									ex.printStackTrace();
								} finally {
									in.close();
								}
								
								File theDir = new File(SerialPtpRouterBasic.sambaPath+"\\tcl_lib\\r-ion_board"); //$NON-NLS-1$
					
								// The board folder and its script are written only when the folder
								// does not exist yet. An existing folder is kept, even when
								// boards.tcl was just rewritten.
								if (!theDir.exists()) {
									theDir.mkdir();
									inputFile = new File(	workFolder+"\\files\\r-ion_board.tcl"); //$NON-NLS-1$
									outputFile = new File(SerialPtpRouterBasic.sambaPath+"\\tcl_lib\\r-ion_board\\r-ion_board.tcl"); //$NON-NLS-1$
									in = new FileReader(inputFile);
									try (FileWriter out = new FileWriter(outputFile)) {
										while ((c = in.read()) != -1)
										      out.write(c);
									} catch (FileNotFoundException ex) {
										if(adminError == false)
										{
											adminError = true;
											SerialPtpRouterBasic.SHOW_ERROR(Messages.getString("SerialPtpRouter.104")); //$NON-NLS-1$
											SerialPtpRouterBasic.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.105")); //$NON-NLS-1$
										}
										ex.printStackTrace();
									} finally {
										in.close();
									}
								}
							}
							else
							{
								in.close();
							}
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
							adminError = true;
							SerialPtpRouterBasic.SHOW_ERROR(e1.toString());
						} catch (IOException e2) {
							e2.printStackTrace();
							adminError = true;
							SerialPtpRouterBasic.SHOW_ERROR(e2.toString());
						}
					}
					// On an error, only the administrator hint is shown. On success, the
					// firmware controls appear and the install controls are hidden.
					if(adminError == true)
					{
						// Firmware and install controls are all hidden. Only the administrator
						// hint remains.
						Frame.loadFirmwareButtonPanel.setVisible(false);
						Frame.changeFirmwareButtonPanel.setVisible(false);
						Frame.loadAppAfterProgramPanel.setVisible(false);
						Frame.selectedFirmwarePanel.setVisible(false);
						Frame.panelFirmwarePathPanel.setVisible(false);
						Frame.installSambaButtonPanel.setVisible(false);
						Frame.sambaInfoPanel.setVisible(false);
						Frame.adminInfoPanel.setVisible(true);
					}
					else
					{
						Frame.loadFirmwareButtonPanel.setVisible(true);
						Frame.changeFirmwareButtonPanel.setVisible(true);
						Frame.loadAppAfterProgramPanel.setVisible(true);
						Frame.selectedFirmwarePanel.setVisible(true);
						Frame.panelFirmwarePathPanel.setVisible(true);
						Frame.installSambaButtonPanel.setVisible(false);
						Frame.sambaInfoPanel.setVisible(false);
						Frame.adminInfoPanel.setVisible(false);
					}
		  		}
		    	else
		    	{
		    		// No executable was found in either folder, so the install button and its info
		    		// line are offered again and the firmware controls stay hidden.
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
	    });
	}
	
	
	
	
	
}
