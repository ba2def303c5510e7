/*
 * Listens to the firmware selection box and turns a chosen version label into a firmware file
 * name, then saves parameters through the router.
 */
package com.zenvalia;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class SelectedFirmwareBoxAction
{
	SerialPtpRouter s;
	SelectedFirmwareBoxAction(SerialPtpRouter spr)
	{
		s=spr;
		Frame.selectedFirmwareBox.addItemListener(new ItemListener()
		{
	    	    
			@Override
			public void itemStateChanged(ItemEvent e) 
			{
				if(Frame.selectedFirmwareBox.getSelectedItem()!=null)
				{
					String item=Frame.selectedFirmwareBox.getSelectedItem().toString();
					if(item.startsWith("V"))
					{
						// Takes characters 1, 3 and 4 of the label, so "V1.23" gives
						// "rion_V123.bin"; the label needs at least five characters.
						SerialPtpRouterBasic.lastOpenedFirmwareFileName="rion_V"+item.charAt(1)+item.charAt(3)+item.charAt(4)+".bin";
					}
					else
					{
						SerialPtpRouterBasic.lastOpenedFirmwareFileName="";
					}
					s.saveParamChanges();
				}
				
			}
		});	
        
	}
	
}
