/*
 * Binds the load-firmware button to a firmware programming run in a SwingWorker. Like the app
 * upload, it locks the controls and records the comBox and firmware box states. doInBackground
 * checks the processor type, then the firmware file, then calls Program_Firmware, each stage
 * running only if the one before succeeded. If programming succeeds and loadAppAfterProgram is
 * selected, it also uploads the application directory with the same result-code handling as
 * LoadAppAction. done() re-enables the controls and restores the recorded box states.
 */
package com.zenvalia;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingWorker;

public class LoadFirmwareAction 
{
	SerialPtpRouter s;
	LoadFirmwareAction(final SerialPtpRouter spr)
	{
		this.s = spr;
		Frame.loadFirmwareButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Frame.startTunnelButton.setEnabled(false);
				Frame.stopTunnelButton.setEnabled(false);
				Frame.loadFirmwareButton.setEnabled(false);
				Frame.changeFirmwareButton.setEnabled(false);
				Frame.changeApplicationButton.setEnabled(false);
				Frame.loadAppButton.setEnabled(false);
				Frame.loadAppAfterProgram.setEnabled(false);
				Frame.udpField.setEnabled(false);
				Frame.oldComBoxState = Frame.comBox.isEnabled();
				Frame.comBox.setEnabled(false);
				Frame.oldSelectedFirmwareBoxState = Frame.selectedFirmwareBox.isEnabled();
				Frame.selectedFirmwareBox.setEnabled(false);
				SwingWorker<Void,String> worker = new SwingWorker<Void,String>(){
			    	@Override
			        protected Void doInBackground() throws Exception {
			    		Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.58") + SerialPtpRouter.version + "\n\n");
			    		Properties props = new Properties();
			    		try (FileInputStream settingsIn = new FileInputStream(SerialPtpRouter.propsFile)) {
			    			props.load(settingsIn);
			    		} catch (FileNotFoundException ex) {
			    			ex.printStackTrace();
			    		} catch (IOException ex) {
			    			ex.printStackTrace();
			    			Frame.BASPRINT(ex.getMessage());
			    		}
			    		File tempDir = new File(props.getProperty("lastOpenedFirmwareDirectoryPath",""));
			    		// The console turns blue on white when the stored firmware directory is
			    		// named "arge" or "uretim", and green on black otherwise.
			    		if(tempDir.getName().equals("arge") || tempDir.getName().equals("uretim"))
			    		{
			    			Frame.consoleArea.setBackground(Color.BLUE);
			    			Frame.consoleArea.setForeground(Color.WHITE);
			    		}
			    		else
			    		{
			    			Frame.consoleArea.setBackground(Color.BLACK);
			    			Frame.consoleArea.setForeground(Color.GREEN);
			    		}
			    		// Each failed stage shows its own error pair, and nothing is programmed
			    		// unless both checks pass.
			    		if (SerialPtpRouter.detectProcessorType())
			    		{
							if(SerialPtpRouter.checkFirmwareFile())
							{
								boolean r = SerialPtpRouter.Program_Firmware();
				    			if(r) Frame.YAZ(Messages.getString("SerialPtpRouter.64"), 2);
				    			else  Frame.YAZ(Messages.getString("SerialPtpRouter.65"), 2);
				    			
				    			if (r) 
								{
				    				if(Frame.loadAppAfterProgram.isSelected())
				    				{
				    					// The second argument is true only on this path, where an
				    					// application upload follows the firmware result.
				    					Frame.SHOW_FIRMWARE_DOWNLOAD_RESULT(r,true);
						    			boolean res = false;
						    			int result = 0;
						    			// Reads the application directory from the same props
						    			// loaded at the start, not from a fresh read of the file.
						    			File applicationsDirectory = new File(props.getProperty("selectedApplicationDirectoryPath",""));
						    			if(applicationsDirectory.exists())
						    			{
							    			Properties propsSystem = System.getProperties();
									        propsSystem.setProperty("dasp.receiveTimeout", "8000");
									        propsSystem.setProperty("dasp.connectTimeout", "1000");
									        // Passes r, which is always true here, so Send_Files
									        // is told that firmware was just programmed. As in
									        // the app-only upload, an exception is printed and
									        // leaves result at 0, a failed download.
									        try {
									        	result = s.Send_Files(r, applicationsDirectory);
									        } catch (Exception ex) {
									        	Frame.BAS(ex.toString() + "\r\n");
									        }
						    			}
						    			else
						    			{
						    				SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.72"));
											SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.73"));
						    			}
						    			
						    			
						    			// Same codes as the app-only upload: 0 shows failure, 1
						    			// shows success, 2 resets the console instead, and any
						    			// other value shows failure.
						    			if(result != 2)
								    	{
								    		if(result == 0) res = false;
								    		else if(result == 1) res = true;
								    		Frame.SHOW_APPLICATION_DOWNLOAD_RESULT(res);
								    	}
								    	else
										{
								    		Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.74") + SerialPtpRouter.version + "\n\n");
								    		Frame.consoleArea.setBackground(Color.BLACK);
											Frame.consoleArea.setForeground(Color.GREEN);
										}
				    				}
			    					else {
			    						Frame.SHOW_FIRMWARE_DOWNLOAD_RESULT(r,false);
			    					}
								}
				    			else 
								{
				    				// A failed Program_Firmware skips the application upload even
				    				// when loadAppAfterProgram is selected.
				    				Frame.SHOW_FIRMWARE_DOWNLOAD_RESULT(r,false);
								}
							}
							else 
			    			{
			    				SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.76"));
								SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.77"));
			    			}
		    			}
		    			else 
		    			{
		    				SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.78"));
							SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.79"));
		    			}
			      		return null;
			        }
			    	@Override
			    	protected void process(List<String> chunks) {
			    	}
			        @Override
			        protected void done() {
			        	// Unlike the click handler, done() does not check what the run achieved,
			        	// so the controls come back on after any outcome.
			        	Frame.startTunnelButton.setEnabled(true);
						Frame.loadFirmwareButton.setEnabled(true);
						Frame.changeFirmwareButton.setEnabled(true);
						Frame.changeApplicationButton.setEnabled(true);
						Frame.loadAppButton.setEnabled(true);
						Frame.loadAppAfterProgram.setEnabled(true);
						Frame.udpField.setEnabled(true);
						Frame.comBox.setEnabled(Frame.oldComBoxState);
						Frame.selectedFirmwareBox.setEnabled(Frame.oldSelectedFirmwareBoxState);
						Frame.stopTunnelButton.setEnabled(false);
			        }
			    };
			    worker.execute();
			}
		});
	}
}
