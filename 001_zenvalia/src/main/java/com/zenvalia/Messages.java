/*
 * Looks up UI text in a static table loaded from english.properties by the constructor; before any
 * Messages is constructed, getString returns null for every key.
 */
package com.zenvalia;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Messages {

	private static Properties englishProperties = new Properties( ); 


	Messages() throws Exception{
		try (FileInputStream in = new FileInputStream("english.properties")) {
			englishProperties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public static String getString( String key ) {
		return englishProperties.getProperty(key); 
	}
}
