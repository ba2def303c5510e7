/*
 * Wires the start-tunnel button. A chosen port starts the tunnel directly, while "AUTO" locks the
 * UI and runs a SwingWorker that searches for the device port up to five times off the event
 * thread, printing a dot per try. When the search ends, done() runs on the event thread. It then
 * restores the UI if no port was found, starts the tunnel if there is one port, or asks the user
 * to choose if there are several.
 */
package com.zenvalia;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class StartTunnelAction
{
	SerialPtpRouter s;
	StartTunnelAction(SerialPtpRouter spr) throws IOException
	{
		s=spr;

		Frame.startTunnelButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if(Frame.comBox.getSelectedItem().equals("AUTO"))
				{
					Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.1")+SerialPtpRouterBasic.version+"\n\n");
					Frame.consoleArea.setBackground(Color.BLACK);
					Frame.consoleArea.setForeground(Color.GREEN);
					SerialPtpRouterBasic.enableButtons(false);
					Frame.comBox.setEnabled(false);
					Frame.loadFirmwareButton.setEnabled(false);
					Frame.changeFirmwareButton.setEnabled(false);
					Frame.changeApplicationButton.setEnabled(false);
					Frame.loadAppButton.setEnabled(false);
					Frame.loadAppAfterProgram.setEnabled(false);
					// The firmware box's enabled state is saved so the no-port path here and
					// StopTunnelAction can restore it instead of forcing it on.
					Frame.oldSelectedFirmwareBoxState=Frame.selectedFirmwareBox.isEnabled();
					Frame.selectedFirmwareBox.setEnabled(false);
					SwingWorker<Integer, Integer> worker = new SwingWorker<Integer, Integer>() 
					{
						@Override
						protected void process(List<Integer> chunks) 
						{
							Frame.BAS(".");
						}
						@Override
						protected Integer doInBackground() throws Exception 
						{
							int foundComPortCount=-1;
							int attempts=0;
							// Stops at the first result other than -1 or after five tries; it
							// sleeps one second after every try, including the one that found a
							// port.
							while(attempts<5 && foundComPortCount==-1)
							{
								foundComPortCount=SerialPtpRouter.Find_Rion_Port();
								attempts++;
								// Each published attempt number only makes process() append a dot;
								// the values themselves are ignored.
								publish(attempts);
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
							}
							return foundComPortCount;
						}
						@Override
						protected void done()
						{
							try 
							{
								int foundComPortCount=get(); 
								// -1 means no try found the port: the console goes dark red and
								// the buttons return to idle with only AUTO in the port box.
								if(foundComPortCount==-1)
								{
									Frame.consoleArea.setBackground(new Color(128,0,0));//dark red
									Frame.YAZ(Messages.getString("SerialPtpRouter.47"),1);
									Frame.comBox.removeAllItems();
									Frame.comBox.addItem("AUTO");	
									Frame.comBox.setEnabled(false);
									
									SerialPtpRouterBasic.enableButtons(true);
									Frame.stopTunnelButton.setEnabled(false);
									Frame.loadFirmwareButton.setEnabled(true);
									Frame.changeFirmwareButton.setEnabled(true);
									Frame.changeApplicationButton.setEnabled(true);
									Frame.loadAppButton.setEnabled(true);
									Frame.loadAppAfterProgram.setEnabled(true);
									Frame.selectedFirmwareBox.setEnabled(Frame.oldSelectedFirmwareBoxState);
								}
								else if(foundComPortCount==1)
								{
									// With exactly one port, the tunnel opens on whatever the port
									// box currently selects.
									Frame.BASPRINT(Messages.getString("SerialPtpRouter.49")+Frame.comBox.getSelectedItem()+Messages.getString("SerialPtpRouter.2"));
									String rionPort = (String) Frame.comBox.getSelectedItem();
									Frame.printDate();
									SerialPtpRouterBasic.enableButtons(false);
									Frame.comBox.setEnabled(false);
									s.startTunnel(rionPort);
								}
								else
								{
									// For any other count the first entry is selected and the box
									// is re-enabled, so the user can pick a port and press start
									// again.
									Frame.comBox.setSelectedIndex(0);
									Frame.BASPRINT(Messages.getString("SerialPtpRouter.51")+foundComPortCount+Messages.getString("SerialPtpRouter.52"));
									Frame.YAZ(Messages.getString("SerialPtpRouter.53"),1);
									Frame.YAZ(Messages.getString("SerialPtpRouter.54"),1);

									Frame.comBox.setEnabled(true);
									SerialPtpRouterBasic.enableButtons(true);
									Frame.stopTunnelButton.setEnabled(false);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
						}
					};

					worker.execute();

				}
				else
				{
					s.startTunnel((String) Frame.comBox.getSelectedItem());
				}
				
			}
		});

	}


}
