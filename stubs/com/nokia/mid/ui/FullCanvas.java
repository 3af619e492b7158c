// Stand-in for the device's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// a full-screen Canvas with only what GameCanvas uses.
package com.nokia.mid.ui;

public abstract class FullCanvas extends javax.microedition.lcdui.Canvas {
	protected FullCanvas() {
	}
}
