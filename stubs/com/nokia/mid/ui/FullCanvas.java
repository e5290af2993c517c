// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas
// shown in full-screen mode. It belongs to the phone and stays out of the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
