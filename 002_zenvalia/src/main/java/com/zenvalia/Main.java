package com.zenvalia;

/**
 * Starts the Sox-To-Serial tunnel window; its settings come from soxToSerial.properties in the
 * working folder.
 */
public class Main {
    public static void main(String[] args) {
        new SerialPtpRouter().setVisible(true);
    }
}
