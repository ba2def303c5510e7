/*
 * Saves the router's parameters whenever the disable-popups item changes state, in either
 * direction.
 */
package com.zenvalia;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class DisablePopupsAction {
	
	SerialPtpRouter s;
	
	public DisablePopupsAction (SerialPtpRouter spr) {
		s=spr;
		Frame.disablePopups.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				s.saveParamChanges();
			}
		});
	}
}
