package com.zenvalia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** File > Exit and closing the window end the program; each runs in a program of its own. */
public class ExitTest {
	@Test
	public void fileExitAndClosingTheWindowEndTheProgram() throws Exception {
		Workbench.startFresh();
		Workbench.child("menu");
		Workbench.child("close");
	}
}
