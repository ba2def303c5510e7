/*
 * Reacts to the default-application item. Selecting it hides the change-application panel and
 * points the shared selectedApplicationDirectoryPath at the default applications folder.
 * Deselecting it shows the panel again and leaves the path as it was. Parameters are saved after
 * every state change.
 */
package com.zenvalia;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

public class DefaultAppSelectionAction {
	
	public DefaultAppSelectionAction(SerialPtpRouterBasic s) {
		Frame.defaultAppSelection.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				
				File applicationsDirectory;
				
				if (e.getStateChange() == ItemEvent.SELECTED) {
					Frame.changeApplicationButtonPanel.setVisible(false);
					// The path is relative, so it resolves against the process's working
					// directory.
					applicationsDirectory = new File("./rion/applications/default");
					if (applicationsDirectory.exists() && applicationsDirectory.isDirectory()) {
		            	  try {
		            		  SerialPtpRouterBasic.selectedApplicationDirectoryPath = applicationsDirectory.getCanonicalPath();
		            	  } catch (IOException e1) {
		            		  e1.printStackTrace();
		            	  }
					} else {
						// The path is cleared when the default folder is missing or is not a
						// directory, and two error message and popup pairs are shown.
						SerialPtpRouterBasic.selectedApplicationDirectoryPath = "";
						SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.246"));
	        			SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.247"));
	        			SerialPtpRouter.SHOW_ERROR(Messages.getString("SerialPtpRouter.248"));
	        			SerialPtpRouter.SHOW_ERROR_POPUP(Messages.getString("SerialPtpRouter.249"));
					}
				} else {
					Frame.changeApplicationButtonPanel.setVisible(true);
				}
				// Saving runs for both selection and deselection, including after the error
				// branch.
				s.saveParamChanges();
			}
		});
	}
}
