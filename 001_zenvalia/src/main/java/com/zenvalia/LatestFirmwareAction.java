/*
 * Wires the latest-firmware checkbox to the firmware selection box. Checking it asks
 * SerialPtpRouter.getLatestFirmwareFile for a "rion_V" file in ./rion/firmware and shows that
 * file's version as the single, disabled entry. Unchecking it rebuilds the selection from the
 * directory and file name stored in the properties file. Both branches write the shared static
 * fields lastOpenedFirmwareDirectoryPath and lastOpenedFirmwareFileName on SerialPtpRouterBasic,
 * clearing them to an empty string when no usable file is found. The listener then ends with
 * saveParamChanges so the outcome is persisted.
 */
package com.zenvalia;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class LatestFirmwareAction 
{
	/**
	 * Only registers the listener; the router passed in is used just to call saveParamChanges at
	 * the end of each state change.
	 */
	LatestFirmwareAction(final SerialPtpRouterBasic s)
	{
		Frame.latestFirmware.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent e) 
		    {
		    	// An ItemEvent from a checkbox is either SELECTED or DESELECTED, so the else
		    	// branch handles unchecking.
		    	if (e.getStateChange() == ItemEvent.SELECTED)
                {
		    		// SELECTED
		    		Frame.changeFirmwareButtonPanel.setVisible(false);
		    		// A relative path, so it resolves against the process working directory rather
		    		// than any stored path.
		    		File firmwareDirectory = new File("./rion/firmware");
		    		if(firmwareDirectory.exists() && firmwareDirectory.isDirectory())
		    		{
		    			// getLatestFirmwareFile signals that no match exists with the literal
		    			// string "Not Found", which is tested next.
		    			SerialPtpRouterBasic.firmwareFileName = SerialPtpRouter.getLatestFirmwareFile(firmwareDirectory, "rion_V");
					    if(!SerialPtpRouterBasic.firmwareFileName.equals("Not Found"))
					    {
							// Takes the three characters just before a four-character extension,
							// so "rion_V112.bin" (length 13) gives substring(6, 9) = "112". If
							// those characters are not digits, parseInt throws and the listener
							// stops before saveParamChanges.
							String filever = SerialPtpRouterBasic.firmwareFileName.substring(SerialPtpRouterBasic.firmwareFileName.length()-7, SerialPtpRouterBasic.firmwareFileName.length() - 4);
							// then, split into major and minor version
							int versiyon = Integer.parseInt(filever);
							// For example 112 gives upper 1 and lower 12, shown as "V1.12"; 105
							// gives "V1.05", since lower is padded to the two digits that
							// SelectedFirmwareBoxAction reads back.
							int upper = versiyon / 100;
							int lower = versiyon % 100;
							// Disabled because the box holds exactly one fixed entry while the
							// latest-firmware mode is on.
							Frame.selectedFirmwareBox.setEnabled(false);
							Frame.selectedFirmwareBox.removeAllItems();
							Frame.selectedFirmwareBox.addItem("V"+upper+"."+String.format("%02d", lower));
								
							File firmwareFileTemp = new File("./rion/firmware/"+SerialPtpRouterBasic.firmwareFileName);
		    				
							// The parent is the ./rion/firmware directory; getCanonicalPath turns
							// it into an absolute path, so the stored value no longer depends on
							// the working directory.
							File temp = firmwareFileTemp.getParentFile();
						    try {
						    	// If getCanonicalPath throws, neither field is updated, since the
						    	// file-name assignment follows it inside the same try.
						    	SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = temp.getCanonicalPath();
						    	SerialPtpRouterBasic.lastOpenedFirmwareFileName = SerialPtpRouterBasic.firmwareFileName;
							} catch (IOException e1) {
								e1.printStackTrace();
							}
					    }
					    else
					    {
					    	// No matching file: a placeholder entry replaces the box contents and
					    	// both shared fields are cleared.
					    	SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.185"));
					    	SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.186"));
					    	Frame.selectedFirmwareBox.removeAllItems();
					    	Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.187"));
				    	   	Frame.selectedFirmwareBox.setEnabled(false);
				    	   	SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
				    	   	SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
					    }
		    		}
		    		else
	    			{
		    			// The firmware directory itself is missing, so two error pairs are shown
		    			// and the same placeholder-and-clear steps as the not-found case follow.
		    			SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.190"));
	    				SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.191"));
	    				SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.192"));
	    				SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.193"));
	    				Frame.selectedFirmwareBox.removeAllItems();
	    				Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.194"));
	    	    		Frame.selectedFirmwareBox.setEnabled(false);
	    	    		SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
	    	    		SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
	    			}
                } 
		    	else 
                {
		    		// DESELECTED
		    		Frame.changeFirmwareButtonPanel.setVisible(true);
		    		// If the properties file cannot be read, props stays empty and the lookup
		    		// below falls back to its "" default, taking the placeholder branch.
		    		Properties props = new Properties();
		    		try (FileInputStream settingsIn = new FileInputStream(SerialPtpRouterBasic.propsFile)) {
		    			props.load(settingsIn);
		    		} catch (FileNotFoundException ex) {
		    			ex.printStackTrace();
		    		} catch (IOException ex) {
		    			ex.printStackTrace();
		    			Frame.BASPRINT(ex.getMessage());
		    		}
					if(props.getProperty("lastOpenedFirmwareDirectoryPath","").equals(""))
					{
						Frame.selectedFirmwareBox.removeAllItems();
						Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.200"));
						Frame.selectedFirmwareBox.setEnabled(false);
						SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
						SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
					}
					else
					{
						// get last directory and file from properties, fill selectedFirmwareBox
						File firmwareDirectory = new File(props.getProperty("lastOpenedFirmwareDirectoryPath",""));
						if(firmwareDirectory.exists())
						{
							// The directory name decides which file is accepted. Under "arge",
							// only a file named rion.bin counts, and its path is joined with a
							// backslash.
							if(firmwareDirectory.getName().equals("arge"))
							{
								File firmwareFileTemp = new File(props.getProperty("lastOpenedFirmwareDirectoryPath","")+"\\"+props.getProperty("lastOpenedFirmwareFileName",""));
								if(firmwareFileTemp.exists() && firmwareFileTemp.getName().equals("rion.bin"))
								{
									Frame.selectedFirmwareBox.removeAllItems();
									Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.4"));
									Frame.selectedFirmwareBox.setEnabled(false);
									
									File temp = firmwareFileTemp.getParentFile();
		    						
								    try {
								    	SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = temp.getCanonicalPath();
								    	SerialPtpRouterBasic.lastOpenedFirmwareFileName = "rion.bin";
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								else
								{
									SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
									SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
									Frame.selectedFirmwareBox.removeAllItems();
				    				Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.216"));
				    	    		Frame.selectedFirmwareBox.setEnabled(false);
								}
							}
							else if(firmwareDirectory.getName().equals("uretim"))
							{
								// Under "uretim" the separator comes from message
								// SerialPtpRouter.220 rather than a literal, and only
								// rion_test.bin is accepted.
								File firmwareFileTemp = new File(props.getProperty("lastOpenedFirmwareDirectoryPath","")+Messages.getString("SerialPtpRouter.220")+props.getProperty("lastOpenedFirmwareFileName",""));
								if(firmwareFileTemp.exists() && firmwareFileTemp.getName().equals("rion_test.bin"))
								{
									Frame.selectedFirmwareBox.removeAllItems();
									Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.5"));
									Frame.selectedFirmwareBox.setEnabled(false);
									
									File temp = firmwareFileTemp.getParentFile();
		    						
								    try {
								    	SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = temp.getCanonicalPath();
								    	SerialPtpRouterBasic.lastOpenedFirmwareFileName = "rion_test.bin";
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								else
								{
									SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
									SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
									Frame.selectedFirmwareBox.removeAllItems();
				    				Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.228"));
				    	    		Frame.selectedFirmwareBox.setEnabled(false);
								}
							}
							else
							{
								// Any other directory accepts whatever stored file exists there,
								// not just a fixed name.
								File firmwareFileTemp = new File(props.getProperty("lastOpenedFirmwareDirectoryPath","")+"\\"+props.getProperty("lastOpenedFirmwareFileName",""));
								if(firmwareFileTemp.exists())
								{
									SerialPtpRouterBasic.firmwareFileName = firmwareFileTemp.getName();
									// Only names starting with rion_V get a version label. For
									// other names the box is not cleared here before
									// listRemainingFilesInDirectory runs.
									if(SerialPtpRouterBasic.firmwareFileName.startsWith("rion_V"))
									{
								       // first, get filename part that contains major and minor versions of firmware
							    	   String filever = SerialPtpRouterBasic.firmwareFileName.substring(SerialPtpRouterBasic.firmwareFileName.length()-7, SerialPtpRouterBasic.firmwareFileName.length() - 4);
							    	   // then, split into major and minor version
							    	   int versiyon = Integer.parseInt(filever);
							    	   // Same split as in the selected branch: 112 gives upper 1
							    	   // and lower 12, shown as "V1.12".
							    	   int upper = versiyon / 100;
							    	   int lower = versiyon % 100;
							    	   Frame.selectedFirmwareBox.removeAllItems();
							    	   Frame.selectedFirmwareBox.addItem("V"+upper+"."+String.format("%02d", lower));
								   }
									// Adds the other rion_V files of the directory, and the box is
									// then enabled so a different one can be chosen.
									SerialPtpRouter.listRemainingFilesInDirectory(firmwareDirectory, SerialPtpRouterBasic.firmwareFileName, "rion_V");
									Frame.selectedFirmwareBox.setEnabled(true);
									
									File temp = firmwareFileTemp.getParentFile();
		    						
								    try {
								    	SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = temp.getCanonicalPath();
								    	SerialPtpRouterBasic.lastOpenedFirmwareFileName = SerialPtpRouterBasic.firmwareFileName;
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
								else
								{
									SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
									SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
				    				Frame.selectedFirmwareBox.removeAllItems();
				    				Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.240"));
				    	    		Frame.selectedFirmwareBox.setEnabled(false);
								}
							}
						}
						else
						{
							// Here the file name is set to message SerialPtpRouter.6 rather than
							// an empty string, unlike the other failure branches.
							SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
							SerialPtpRouterBasic.lastOpenedFirmwareFileName = Messages.getString("SerialPtpRouter.6");
				    	    Frame.selectedFirmwareBox.removeAllItems();
				    	    Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.243"));
				    	    Frame.selectedFirmwareBox.setEnabled(false);
						}
					}
		    	}
		        // Runs after either branch, so the outcome is persisted whether the box was
		        // checked or unchecked.
		        s.saveParamChanges();
		    }
		});
	}
}
