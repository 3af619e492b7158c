/*
 * Runs the game's full-screen canvas. start shows it and launches a thread whose run measures the
 * screen, paints the splash and then hands control to Game's loop. Key events become a numeric
 * action in keyAction, and a fixed key sequence toggles cheatEnabled. Drawing happens only through
 * requestRepaint, which clears painted so the next paint draws once: the splash on the first
 * frame, Game.render after that.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * The single canvas, created at class load, that start, run and requestRepaint all use.
	 */
	private static GameCanvas instance = new GameCanvas();
	private static Image splashImage;
	private static String splashPath = "/splash.png";
	private static boolean splashShown = false;
	/**
	 * Set true by hideNotify and by the sound player when the audio device is lost; showNotify
	 * leaves it unchanged.
	 */
	public static volatile boolean hidden = false;
	public static int keyAction;
	public static int keyHeldTicks;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static boolean painted = true;

	public static final int[] cheatCode = { '#', '0', '0', '*' };
	/**
	 * Position reached in cheatCode; a key that does not match the expected entry sends it back to
	 * 0.
	 */
	public static int cheatIndex = 0;
	public static boolean cheatEnabled = false;

	public static void start(Display d) {
		instance.setFullScreenMode(true);
		d.setCurrent(instance);
		new Thread(instance).start();
	}

	public static void setSplashPath(String p) {
		// Dropping the cached image makes the next drawSplash load from the new path.
		splashImage = null;
		splashPath = p;
	}

	public static void drawSplash(Graphics g) {
		// A failed load leaves splashImage null, so the load is retried on each call and nothing
		// is drawn meanwhile.
		if (splashImage == null) {
			try {
				splashImage = Image.createImage(splashPath);
			} catch (Throwable th) {
			}
		}
		if (splashImage != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public static void requestRepaint() {
		// paint draws only while painted is false and then sets it, so only requested repaints
		// draw.
		painted = false;
		instance.repaint();
		// Blocks until the pending paint has run, so the frame is drawn when requestRepaint
		// returns.
		instance.serviceRepaints();
	}

	public static void clearKey() {
		keyAction = -1;
		keyHeldTicks = 0;
	}

	public final void run() {
		try {
			// The size is read after this pause, once start has set full-screen mode and made the
			// canvas current.
			Thread.sleep(100L);
		} catch (Exception e) {
		}
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		requestRepaint();
		Game.startSplash();
		Game.runLoop();
	}

	public final void paint(Graphics g) {
		if (painted) {
			return;
		}
		painted = true;
		if (g == null) {
			return;
		}
		if (!splashShown) {
			drawSplash(g);
			splashShown = true;
		} else {
			Game.render(g);
		}
		if (cheatEnabled) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 0);
			g.drawString("C", 10, 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void hideNotify() {
		hidden = true;
	}

	public final void showNotify() {
	}

	public final void keyPressed(int keyCode) {
		if (keyCode == cheatCode[cheatIndex]) {
			++cheatIndex;
			// After all four entries arrive in order the flag flips, so entering the sequence
			// again turns it off.
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				cheatEnabled = !cheatEnabled;
			}
		} else {
			cheatIndex = 0;
		}
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Soft keys map to 10/11, digit keys to their value, other keys by game action
		int action;
		// -5, -6 and -7 are common Nokia select and soft key codes.
		switch (keyCode) {
		case -7:
			action = 11;
			break;
		case -6:
			action = 10;
			break;
		case -5:
			action = 5;
			break;
		case Canvas.KEY_NUM0:
			action = 0;
			break;
		case Canvas.KEY_NUM1:
			action = 1;
			break;
		case Canvas.KEY_NUM2:
			action = 2;
			break;
		case Canvas.KEY_NUM3:
			action = 3;
			break;
		case Canvas.KEY_NUM4:
			action = 4;
			break;
		case Canvas.KEY_NUM5:
			action = 5;
			break;
		case Canvas.KEY_NUM6:
			action = 6;
			break;
		case Canvas.KEY_NUM7:
			action = 7;
			break;
		case Canvas.KEY_NUM8:
			action = 8;
			break;
		case Canvas.KEY_NUM9:
			action = 9;
			break;
		default:
			switch (gameAction) {
			case Canvas.UP:
				action = 2;
				break;
			case Canvas.LEFT:
				action = 4;
				break;
			case Canvas.RIGHT:
				action = 6;
				break;
			case Canvas.DOWN:
				action = 8;
				break;
			case Canvas.FIRE:
				action = 5;
				break;
			default:
				action = 0;
				break;
			}
			break;
		}
		// Example: a key that matches no case but has game action LEFT stores 4, the same as key
		// 4, and unknown keys store 0, the same as key 0.
		keyAction = action;
		// keyHeldTicks starts at 0 here; the game loop counts it up, so a fresh press reads 1.
		keyHeldTicks = 0;
	}

	public final void keyReleased(int keyCode) {
		// Any release clears the action, so with two keys down, releasing one drops both.
		clearKey();
	}
}
