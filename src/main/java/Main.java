/*
 * Entry point of the MIDlet: the first startApp starts the game canvas, and the static helpers let
 * the game quit and read its version.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Main extends MIDlet {
	public static Main instance = null;

	public final void startApp() throws MIDletStateChangeException {
		// Guarded so that a resume after pauseApp does not start a second canvas thread.
		if (instance == null) {
			GameCanvas.start(Display.getDisplay(this));
			instance = this;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		Game.stopSound();
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static String getVersion() {
		return instance.getAppProperty("MIDlet-Version");
	}
}
