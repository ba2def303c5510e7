/*
 * Saves the parameters through saveParamChanges each time the load-app-after-program checkbox
 * changes state.
 */
package com.zenvalia;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class LoadAppAfterProgramAction
{
	SerialPtpRouter s;
	public LoadAppAfterProgramAction(final SerialPtpRouter spr)
	{
		s = spr;
		Frame.loadAppAfterProgram.addItemListener(new ItemListener() {
		    public void itemStateChanged(ItemEvent e) 
		    {
		        s.saveParamChanges();
		    }
		});
	}
}
