/*
 * Shows a small login window that stores the typed user name and password in static fields of
 * SerialPtpRouter, then closes itself and clicks Frame.loadAppButton so the application load goes
 * on with those credentials. The button's action listener and an Enter key handler on the button
 * run the same store, dispose and click steps. checkAuthentication is a separate static check: it
 * opens a DASP socket and a SOX session to localhost with the stored credentials and records the
 * outcome in SerialPtpRouter.isAuthenticated.
 */
package com.zenvalia;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import sedona.dasp.DaspSocket;
import sedona.sox.SoxClient;

public class Login extends JFrame implements ActionListener
{

	JPanel panel;
	JLabel user_label, password_label;
	JTextField userName_text;
	JPasswordField password_text;
	JButton submit;
	/**
	 * Static, so each new Login replaces the router seen by every instance.
	 */
	static SerialPtpRouter s;
    
	public Login(SerialPtpRouter spr)
	{
		s=spr;
		
		submit = new JButton(Messages.getString("SerialPtpRouter.login.loginBtn")); 
		getRootPane().setDefaultButton(submit); //Enter key activates this button.
		// Handles Enter pressed while the submit button has focus and repeats the steps of
		// actionPerformed, so a change to one must be made to both.
		submit.addKeyListener(new KeyAdapter() {	
			@Override
			public void keyPressed(KeyEvent e) 
			{
				if (e.getKeyCode()==KeyEvent.VK_ENTER)
				{
					submit.requestFocusInWindow();
					String userName, password;
					userName=userName_text.getText();
					password=password_text.getText();
					// Only letters A to Z in either case pass; any other name is stored as the
					// empty string, so "admin" is kept but "adm1n" becomes "". An empty field also
					// matches and stays empty.
					if(userName==null || userName.matches("^[a-zA-Z]*$"))
					{
						SerialPtpRouter.usr=userName;
					}
					else
					{
						SerialPtpRouter.usr="";
					}
					SerialPtpRouter.pass=password;
			         
					// The window is closed before the load button is clicked, so the load handler
					// starts with the credentials already stored.
					dispose();
					Frame.loadAppButton.doClick();
				}
			}
		});
		panel = new JPanel();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		submit.addActionListener(this);
		getContentPane().add(panel, BorderLayout.CENTER);

		password_label = new JLabel();
		password_label.setText(Messages.getString("SerialPtpRouter.login.passlabel"));

		password_text = new JPasswordField(15);

		userName_text = new JTextField(15);

		user_label = new JLabel();
		user_label.setText(Messages.getString("SerialPtpRouter.login.usernamelabel"));
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(
			gl_panel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_panel.createSequentialGroup()
					.addGroup(gl_panel.createParallelGroup(Alignment.TRAILING)
						.addGroup(gl_panel.createSequentialGroup()
							.addContainerGap()
							.addComponent(submit))
						.addGroup(gl_panel.createSequentialGroup()
							.addGap(32)
							.addGroup(gl_panel.createParallelGroup(Alignment.TRAILING)
								.addComponent(user_label)
								.addComponent(password_label))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(gl_panel.createParallelGroup(Alignment.TRAILING)
								.addComponent(userName_text, GroupLayout.DEFAULT_SIZE, 138, Short.MAX_VALUE)
								.addComponent(password_text, GroupLayout.DEFAULT_SIZE, 138, Short.MAX_VALUE))))
					.addGap(28))
		);
		gl_panel.setVerticalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addGap(33)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(userName_text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(user_label))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(password_text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(password_label))
					.addGap(37)
					.addComponent(submit)
					.addGap(50))
		);
		panel.setLayout(gl_panel);
		setTitle(Messages.getString("SerialPtpRouter.login.loginTitle"));
		setSize(312, 228);
		setLocation(500, 280);
		setVisible(true);
	}

	/**
	 * Succeeds only if a SOX connect to localhost port 1876 with the stored user and password
	 * completes; the session is then closed at once.
	 */
	public static void checkAuthentication() throws Exception
	{
		DaspSocket sock = null;
		try 
		{
			Properties propsSystem = System.getProperties();
			// These are JVM-wide system properties, so they also apply to any later DASP socket
			// opened in this process.
			propsSystem.setProperty("dasp.receiveTimeout", "8000");//8 seconds
			propsSystem.setProperty("dasp.connectTimeout", "1000");//1 second
			sock = DaspSocket.open(-1, null, 14);
			sock.traceReceive = false;
			sock.traceSend = false;
			SoxClient client = new SoxClient(sock, InetAddress.getByName("localhost"), 1876, SerialPtpRouterBasic.usr, SerialPtpRouterBasic.pass);
			client.connect();
			client.close();
			sock.close();
			SerialPtpRouter.isAuthenticated = true;

		}
		catch (Exception e)
		{
			// Only this exact denied-connection message clears isAuthenticated; other failures,
			// such as a timeout, keep the previous value and are still rethrown.
			if (e.toString().equals("sedona.dasp.DaspException: Connection denied  (err=0xe4)"))
				SerialPtpRouter.isAuthenticated = false;
			if (sock != null) sock.close();
			throw e;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		submit.requestFocusInWindow();
		String userName, password;
		userName=userName_text.getText();
		password=password_text.getText();
		// Same filter as the Enter handler: a name with any non-letter is replaced by the empty
		// string.
		if(userName==null || userName.matches("^[a-zA-Z]*$"))
			SerialPtpRouter.usr=userName;
		else
			SerialPtpRouter.usr="";
		
		SerialPtpRouter.pass=password;
         dispose();
         Frame.loadAppButton.doClick();
		}
	}
