/*
 * Binds the load-app button to an application upload that runs in a SwingWorker. The click handler
 * disables the controls and records the enabled state of comBox and selectedFirmwareBox in Frame
 * fields. doInBackground then uploads the directory named by selectedApplicationDirectoryPath
 * through Send_Files, but only when SerialPtpRouter.isAuthenticated is set. done() re-enables the
 * controls and puts those two boxes back to their recorded states.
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

import sedona.dasp.DaspException;

public class LoadAppAction 
{
	/**
	 * Router used by the worker for Send_Files and, after a denied connection, createUserLogin.
	 */
	SerialPtpRouter s;
	LoadAppAction(final SerialPtpRouter spr)
	{
		this.s = spr;
		Frame.loadAppButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Frame.startTunnelButton.setEnabled(false);
				Frame.stopTunnelButton.setEnabled(false);
				Frame.loadFirmwareButton.setEnabled(false);
				Frame.changeFirmwareButton.setEnabled(false);
				Frame.changeApplicationButton.setEnabled(false);
				Frame.loadAppButton.setEnabled(false);
				Frame.loadAppAfterProgram.setEnabled(false);
				Frame.udpField.setEnabled(false);
				// Saved before disabling because done() restores these two boxes to their earlier
				// state rather than always enabling them.
				Frame.oldComBoxState = Frame.comBox.isEnabled();
				Frame.comBox.setEnabled(false);
				Frame.oldSelectedFirmwareBoxState = 	 Frame.selectedFirmwareBox.isEnabled();
				Frame.selectedFirmwareBox.setEnabled(false);
				SwingWorker<Void,String> worker = new SwingWorker<Void,String>(){
			    	@Override
			        protected Void doInBackground() throws Exception {
			    		// When not authenticated, the worker does nothing and done() simply
			    		// re-enables the controls.
			    		if (SerialPtpRouter.isAuthenticated) 
			    		{
			    			Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.106") + SerialPtpRouterBasic.version + "\n\n");
				    		Frame.consoleArea.setBackground(Color.BLACK);
							Frame.consoleArea.setForeground(Color.GREEN);
				    		boolean res = false;
			    			int result = 0;
			    			Properties props = new Properties();
			    			try (FileInputStream settingsIn = new FileInputStream(SerialPtpRouterBasic.propsFile)) {
			    				props.load(settingsIn);
			    			} catch (FileNotFoundException ex) {
			    				ex.printStackTrace();
			    			} catch (IOException ex) {
			    				ex.printStackTrace();
			    				Frame.BASPRINT(ex.getMessage());
			    			}
			    			File applicationsDirectory = new File(props.getProperty("selectedApplicationDirectoryPath",""));
			    			if(applicationsDirectory.exists())
			    			{
						    	Properties propsSystem = System.getProperties();
						        // These are JVM-wide system properties, so the timeouts stay in
						        // effect after this upload.
						        propsSystem.setProperty("dasp.receiveTimeout", "8000");
						        propsSystem.setProperty("dasp.connectTimeout", "1000");
						        try {
									result = s.Send_Files(false, applicationsDirectory);
								} catch (Exception e) {
									
									if (e instanceof DaspException) {
										// A denied connection is recognised only by this exact
										// exception text. It shows the login error and opens the
										// login prompt, while any other exception is printed to
										// the console.
										if(e.toString().equals("sedona.dasp.DaspException: Connection denied  (err=0xe4)"))
										{
											SerialPtpRouterBasic.SHOW_ERROR(Messages.getString("SerialPtpRouter.loginFailedErr2"));
											SerialPtpRouterBasic.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.loginFailedErr2"), "Device Authentication Error");
											s.createUserLogin();
										}
										else
										{
											Frame.BAS(e.toString() + "\r\n");
										}
									} else {
										Frame.BAS(e.toString() + "\r\n");
									}
								}
			    			}
			    			else 
			    			{
			    				SerialPtpRouterBasic.SHOW_ERROR(Messages.getString("SerialPtpRouter.114"));
								SerialPtpRouterBasic.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.115"));
			    			}
			    			// Send_Files result codes: 0 shows failure and 1 shows success. 2
			    			// skips the result display and resets the console text and colours.
			    			// Any other value also shows failure because res stays false. A
			    			// missing directory or a caught exception leaves result at 0.
			    			if(result != 2)
					    	{
					    		if(result == 0) res = false;
					    		else if(result == 1) res = true;
					    		Frame.SHOW_APPLICATION_DOWNLOAD_RESULT(res);
					    	}
					    	else
							{
					    		Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.116") + SerialPtpRouterBasic.version + "\n\n");
					    		Frame.consoleArea.setBackground(Color.BLACK);
								Frame.consoleArea.setForeground(Color.GREEN);
							}
		    			}
			      		return null;
			        }
			    	@Override
			    	protected void process(List<String> chunks) {
			    	}
			        @Override
			        protected void done() {
			        	// Runs after doInBackground finishes; the stop-tunnel button is left
			        	// disabled while the other controls come back on.
			        	Frame.startTunnelButton.setEnabled(true);
						Frame.stopTunnelButton.setEnabled(false);
						Frame.loadFirmwareButton.setEnabled(true);
						Frame.changeFirmwareButton.setEnabled(true);
						Frame.changeApplicationButton.setEnabled(true);
						Frame.loadAppButton.setEnabled(true);
						Frame.loadAppAfterProgram.setEnabled(true);
						Frame.udpField.setEnabled(true);
						Frame.comBox.setEnabled(Frame.oldComBoxState);
						Frame.selectedFirmwareBox.setEnabled(Frame.oldSelectedFirmwareBoxState);
			        }
			    };
			    worker.execute();
			}
		});
	}
}
