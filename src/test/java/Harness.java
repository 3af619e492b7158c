import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless launcher, on the system class loader so that tests
 * read the game's static state, and presses keys with the codes MicroEmulator sends. The game's
 * state is static, so each test class gets a fresh JVM (Surefire does not reuse forks).
 */
public abstract class Harness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	private static boolean booted;

	/** Starts the game once per JVM and waits for its first screen after loading. */
	static void boot() {
		if (booted)
			return;
		booted = true;
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
						System.getProperty("game.jad", "target/driving.jad"), "Main" });
			}
		}).start();
		// Game's static init reads the screen size, so Game is only touched once the canvas has it.
		waitFor("the canvas", 30000, new Condition() {
			public boolean holds() {
				return Main.instance != null && GameCanvas.screenWidth != 0;
			}
		});
		waitFor("first screen", 30000, new Condition() {
			public boolean holds() {
				return Game.screen != ' ';
			}
		});
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(Main.instance).getCurrent();
	}

	static void waitFor(String what, long ms, Condition c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Holds a key for ms, then releases it. */
	static void hold(int keyCode, long ms) {
		canvas().keyPressed(keyCode);
		sleep(ms);
		canvas().keyReleased(keyCode);
		sleep(60);
	}

	/** A short press: long enough for a menu frame (about 134 ms) to see it as fresh. */
	static void press(int keyCode) {
		hold(keyCode, 400);
	}

	static void pressUntil(int keyCode, String what, Condition c) {
		for (int i = 0; i < 40 && !c.holds(); i++)
			press(keyCode);
		waitFor(what, 2000, c);
	}
}
