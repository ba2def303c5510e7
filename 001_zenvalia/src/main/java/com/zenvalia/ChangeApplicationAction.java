/*
 * Wires the change-application button. A click opens a directory-only chooser that starts at the
 * application directory saved in the properties file. The canonical path of the chosen directory
 * goes into the shared SerialPtpRouterBasic.selectedApplicationDirectoryPath, and then the router
 * is asked to save its parameters. Frame.changeApplicationButton must already be created when this
 * constructor runs.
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

public class ChangeApplicationAction {
	
	SerialPtpRouter s;
	
	public ChangeApplicationAction(SerialPtpRouter spr) {
		s=spr;
		Frame.changeApplicationButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		JFileChooser chooser = new JFileChooser();
	        	
	    		Properties props = new Properties();
	      		
	      		// Settings are reread from the properties file on every click. If the file is
	      		// missing or unreadable, the stack trace is printed and the empty Properties makes
	      		// the chooser fall back to the working directory.
	      		try (FileInputStream settingsIn = new FileInputStream (SerialPtpRouterBasic.propsFile)) {
	    			props.load(settingsIn);
	    		} catch (FileNotFoundException e1) {
	    			e1.printStackTrace();
	    		} catch (IOException e1) {
	    			e1.printStackTrace();
	    			Frame.BASPRINT(e1.getMessage());
	    		}
	    		
	    		// An empty default path gives a File that does not exist, so the chooser opens in
	    		// ".".
	    		File applicationsDirectory = new File(props.getProperty("selectedApplicationDirectoryPath", ""));
	    		
	    		if (applicationsDirectory.exists()) {
	    			chooser.setCurrentDirectory(applicationsDirectory);
	    		} else {
	    			chooser.setCurrentDirectory(new File("."));
	    		}
	    		
	        	chooser.setDialogTitle(Messages.getString("SerialPtpRouter.166"));
	            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	            
	            if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	              if (chooser.getSelectedFile().exists() && chooser.getSelectedFile().isDirectory()) {
	            	  
	            	  try {
	            		  // The canonical form resolves "." and ".." parts. If it fails, the
	            		  // previously stored path is kept.
	            		  SerialPtpRouterBasic.selectedApplicationDirectoryPath = chooser.getSelectedFile().getCanonicalPath();
	            	  } catch (IOException e1) {
	            		  e1.printStackTrace();
	            	  }
	            	  
	              }
	            // Runs on every approval, even when the selection was not an existing directory,
	            // so the current path is saved as it stands.
	            s.saveParamChanges();
	            }
        	}
        	});

	}
}
