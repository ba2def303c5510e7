/*
 * Wires the stop-tunnel button: it halts the tunnel task, closes the serial link, resets the
 * console and buttons to the same idle state as a failed port search, then sets
 * Frame.stopTunnelButtonPressed.
 */
package com.zenvalia;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class StopTunnelAction
{
	SerialPtpRouter s=null;


	StopTunnelAction(SerialPtpRouter spr)
	{
		s=spr;
		Frame.stopTunnelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				// The running task is cancelled with interruption and its executor shut down
				// before closeComms closes the ports.
				s.future.cancel(true);
				s.service.shutdownNow();
				s.rr.setConnected(false);
				s.closeComms();
				Frame.consoleArea.setText(Messages.getString("SerialPtpRouter.55")+SerialPtpRouter.version+"\n\n");
				Frame.consoleArea.setBackground(Color.BLACK);
				Frame.consoleArea.setForeground(Color.GREEN);
				Frame.comBox.removeAllItems();
				Frame.comBox.addItem("AUTO");	
				Frame.comBox.setEnabled(false);
				
				SerialPtpRouter.enableButtons(true);
				Frame.stopTunnelButton.setEnabled(false);
				Frame.loadFirmwareButton.setEnabled(true);
				Frame.changeFirmwareButton.setEnabled(true);
				Frame.changeApplicationButton.setEnabled(true);
				Frame.loadAppButton.setEnabled(true);
				Frame.loadAppAfterProgram.setEnabled(true);
				Frame.selectedFirmwareBox.setEnabled(Frame.oldSelectedFirmwareBoxState);
				Frame.stopTunnelButtonPressed=true;
			}
		});

	}


}
