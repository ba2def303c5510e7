/*
 * Checks that starting the program with a saved settings file shows the window and fills its COM
 * port and UDP port fields from that file.
 */
package com.zenvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheWindowWithTheSavedSettings() throws Exception {
        SerialPtpRouter window = TunnelTest.start("comPort=/dev/COM12\nudpPort=1880\n");
        assertTrue(window.isShowing());
        assertEquals("/dev/COM12", SerialPtpRouter.comField.getText());
        assertEquals("1880", SerialPtpRouter.udpField.getText());
    }
}
