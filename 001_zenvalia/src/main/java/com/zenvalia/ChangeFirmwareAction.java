/*
 * Wires the change-firmware button. A click opens a directory-only chooser that starts at the last
 * saved firmware directory. A firmware image is then chosen by the selected directory's name, and
 * the result updates the firmware combo box and the shared last-opened directory and file name. A
 * directory named "arge" must contain rion.bin, and one named "uretim" must contain rion_test.bin.
 * Any other directory is searched for the latest "rion_V" file, whose version number is shown in
 * the box. When a check fails, an error message and a popup are shown, the box is locked on a
 * placeholder item, and the saved directory and file name are reset. Parameters are saved after
 * every click, whether the dialog was approved or cancelled.
 */
package com.zenvalia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFileChooser;

public class ChangeFirmwareAction {
	
	SerialPtpRouter s;
	
	ChangeFirmwareAction(SerialPtpRouter spr) {
		s=spr;
		Frame.changeFirmwareButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		JFileChooser chooser = new JFileChooser();
        		
          		Properties props = new Properties();
        		
        		// The properties file is reread on each click. If it is missing, props stays empty
        		// and the chooser opens in ".".
        		try (FileInputStream settingsIn = new FileInputStream (SerialPtpRouterBasic.propsFile)) {
        			props.load(settingsIn);
        		} catch (FileNotFoundException e1) {
        			e1.printStackTrace();
        		} catch (IOException e1) {
        			e1.printStackTrace();
        			Frame.BASPRINT(e1.getMessage());
        		}
        		
        		File firmwareDirectory = new File(props.getProperty("lastOpenedFirmwareDirectoryPath", ""));
        		
        		if (firmwareDirectory.exists()) {
        			chooser.setCurrentDirectory(firmwareDirectory);
        		} else {
        			chooser.setCurrentDirectory(new File("."));
        		}
        		
            	chooser.setDialogTitle(Messages.getString("SerialPtpRouter.127"));
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                
                if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                  if (chooser.getSelectedFile().exists() && chooser.getSelectedFile().isDirectory()) {
                	  // An exact, case-sensitive match on the last path element picks one of the
                	  // two fixed-image modes.
                	  if (chooser.getSelectedFile().getName().equals("arge")) {
	                	  File temp;
							try {
								temp = new File(chooser.getSelectedFile().getCanonicalPath()+"\\rion.bin");
								// Only when the image exists is the box reduced to one fixed entry
								// and disabled, and the directory and file name recorded.
								if (temp.exists()) {
		        					Frame.selectedFirmwareBox.removeAllItems();
		        					Frame.selectedFirmwareBox.addItem("arge");
		        					Frame.selectedFirmwareBox.setEnabled(false);
		                  	  	    SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = chooser.getSelectedFile().getCanonicalPath();
		                  	  	    SerialPtpRouterBasic.lastOpenedFirmwareFileName = "rion.bin";
		                		} else {
		                			SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.132"));
		        					SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.133"));
		        					Frame.selectedFirmwareBox.removeAllItems();
		        					Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.3"));
		        					Frame.selectedFirmwareBox.setEnabled(false);
		        					// Clearing both fields means the next save stores no firmware
		        					// location.
		        					SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
		                  	  	    SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
		                		} 
							} catch (IOException e1) {
								e1.printStackTrace();
							}
	            		} else if (chooser.getSelectedFile().getName().equals("uretim")) {
	            			File temp;
	            			try {
								temp = new File(chooser.getSelectedFile().getCanonicalPath()+"\\rion_test.bin");
								if (temp.exists()) {
		        					Frame.selectedFirmwareBox.removeAllItems();
		        					Frame.selectedFirmwareBox.addItem("test");
		        					Frame.selectedFirmwareBox.setEnabled(false);
		                  	  	    SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = chooser.getSelectedFile().getCanonicalPath();
		                  	  	    SerialPtpRouterBasic.lastOpenedFirmwareFileName = "rion_test.bin";
		                		} else {
		                			SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.141"));
		        					SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.142"));
		        					Frame.selectedFirmwareBox.removeAllItems();
		        					Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.143"));
		        					Frame.selectedFirmwareBox.setEnabled(false);
		        					// Unlike the "arge" failure branch, this one resets the fields
		        					// to message-bundle strings and not to empty strings.
		        					SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = Messages.getString("SerialPtpRouter.144");
		                  	  	    SerialPtpRouterBasic.lastOpenedFirmwareFileName = Messages.getString("SerialPtpRouter.145");
		                		} 
							} catch (IOException e1) {
								e1.printStackTrace();
							}
	            		} else {
		            	  // A result equal to message 147 is treated below as "no matching file
		            	  // found".
		            	  SerialPtpRouterBasic.firmwareFileName = SerialPtpRouter.getLatestFirmwareFile(chooser.getSelectedFile(), "rion_V");
		            	  if(!SerialPtpRouter.firmwareFileName.equals(Messages.getString("SerialPtpRouter.147"))) {
		            		  // version digits sit just before the ".bin" extension
		            		  String filever = SerialPtpRouter.firmwareFileName.substring(SerialPtpRouter.firmwareFileName.length()-7, SerialPtpRouter.firmwareFileName.length()-4);
		            		  int versiyon = Integer.parseInt(filever);
				        	  // Version 105 splits into upper 1 and lower 5, and lower is padded
				        	  // to two digits, so the shown item ends in "1" + separator + "05".
				        	  int upper = versiyon / 100;
				        	  int lower = versiyon % 100;
		            		  Frame.selectedFirmwareBox.removeAllItems();
		            		  Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.148") + upper + Messages.getString("SerialPtpRouter.149") + String.format("%02d", lower));
		            		  SerialPtpRouter.listRemainingFilesInDirectory(chooser.getSelectedFile(), SerialPtpRouter.firmwareFileName, Messages.getString("SerialPtpRouter.150"));
		            		  // Only this branch enables the box, so the user can change the
		            		  // selection. Both fixed-image modes and every failure path leave it
		            		  // disabled.
		            		  Frame.selectedFirmwareBox.setEnabled(true);
		            		  try {
								// If canonicalization fails here, the box has already been updated
								// but the saved directory and name keep their old values.
								SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = chooser.getSelectedFile().getCanonicalPath();
								SerialPtpRouterBasic.lastOpenedFirmwareFileName = SerialPtpRouter.firmwareFileName;
		            		  } catch (IOException e1) {
		            			  e1.printStackTrace();
		            		  }
		            	  } else {
		            		  SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.151"));
		        			  SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.152"));
		            		  Frame.selectedFirmwareBox.removeAllItems();
		            		  Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.153"));
		            		  Frame.selectedFirmwareBox.setEnabled(false);
		            		  SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
		              		  SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
		            	  }
	            		}
                  } else {
                		  // Reached when the approved selection does not exist or is not a
                		  // directory.
                		  SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.156"));
            			  SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.157"));
                		  Frame.selectedFirmwareBox.removeAllItems();
                		  Frame.selectedFirmwareBox.addItem(Messages.getString("SerialPtpRouter.158"));
                		  Frame.selectedFirmwareBox.setEnabled(false);
                		  SerialPtpRouterBasic.lastOpenedFirmwareDirectoryPath = "";
                  		  SerialPtpRouterBasic.lastOpenedFirmwareFileName = "";
                	  }
                }
                // Also runs after a cancelled dialog, persisting whatever the static fields hold
                // at that moment.
                s.saveParamChanges();
        	}
		});
	}
}
