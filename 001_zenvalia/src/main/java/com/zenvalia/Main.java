package com.zenvalia;

/**
 * Starts the program in its working folder. The message bundle is loaded first, because the
 * static fields of Frame and SerialPtpRouterBasic read it.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		new Messages();
		new SerialPtpRouter();
		SerialPtpRouterBasic.myframe.setVisible(true);
	}
}
