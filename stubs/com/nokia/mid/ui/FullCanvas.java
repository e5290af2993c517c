// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas
// shown in full-screen mode, with the key codes of its arrow and soft keys. It belongs to the phone
// and stays out of the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_LEFT_ARROW = -3;
	public static final int KEY_RIGHT_ARROW = -4;
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
