// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry serves.
// It is a plain MIDP Canvas that asks for full-screen mode when it is made, and nothing else.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's class also defines soft-key constants, and this one doesn't.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
