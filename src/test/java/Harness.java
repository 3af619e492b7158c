import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless launcher, on the system class loader so that tests
 * read the game's static state, and presses keys with the codes MicroEmulator sends. The game's
 * state is static, so each test class gets a fresh JVM (Surefire does not reuse forks).
 */
public abstract class Harness {
	/**
	 * The key codes MicroEmulator sends for the game keys and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	/**
	 * Set once per JVM; each test class runs in its own JVM.
	 */
	private static boolean booted;

	/** Starts the game once per JVM and waits for its first screen after loading. */
	static void boot() {
		if (booted)
			return;
		booted = true;
		// Launched on a separate thread so that this one can poll for the canvas and the first
		// screen.
		new Thread(new Runnable() {
			public void run() {
				// The system class loader makes Game and the other game classes the same classes
				// the tests use.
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
				// screen stays ' ' until the first screen after loading.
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
		// The pause after the release keeps the next key apart from this one.
		sleep(60);
	}

	/**
	 * A short press: held until the game has seen it as fresh (keyHeldTicks counts frames or ticks
	 * from 0, and the key acts at 1) or has taken it (clearKey), for 2 s at most.
	 */
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		long end = System.currentTimeMillis() + 2000;
		// Held until keyHeldTicks reaches 2, the game clears the key (keyAction -1), or 2 s pass.
		while (GameCanvas.keyHeldTicks < 2 && GameCanvas.keyAction != -1 && System.currentTimeMillis() < end)
			sleep(10);
		canvas().keyReleased(keyCode);
		sleep(60);
	}

	static void pressUntil(int keyCode, String what, Condition c) {
		// At most 40 presses, then up to 2 s more for c to hold.
		for (int i = 0; i < 40 && !c.holds(); i++)
			press(keyCode);
		waitFor(what, 2000, c);
	}

	/** Boots, picks English and sound off, and waits on the main menu. */
	static void toMainMenu() {
		boot();
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor("main menu", 5000, new Condition() {
			public boolean holds() {
				return Game.screen == 'M';
			}
		});
	}

	/** Closes dialogs (and skips scripts) until play goes on with no script running. */
	static void closeDialogs() {
		for (int i = 0; i < 60 && !(Game.mode == 'p' && !MissionState.isScriptRunning()); i++) {
			// Only the dialog modes 'd' and 'y' take fire; in any other mode this waits for play
			// to go on.
			if (Game.mode == 'd' || Game.mode == 'y')
				press(FIRE);
			else
				sleep(200);
		}
		waitFor("free play", 1000, new Condition() {
			public boolean holds() {
				return Game.mode == 'p' && !MissionState.isScriptRunning();
			}
		});
	}

	/**
	 * Starts a new game, drives over the tutorial's flag at each of its points (22, 28, 29, 123,
	 * 124 on stage 0), then wins the race with the cheat keys, into free roam.
	 */
	static void newGameIntoFreeRoam() {
		toMainMenu();
		press(FIRE);
		closeDialogs();
		touchTutorialFlags();
		toggleCheat();
		press('7');
		waitFor("tutorial won", 10000, inState(0, 6));
		closeDialogs();
		waitFor("free roam", 10000, new Condition() {
			public boolean holds() {
				return MissionState.active == null && Game.mode == 'p' && !MissionState.isScriptRunning();
			}
		});
		// Cheat mode off again.
		toggleCheat();
	}

	/** Enters the cheat code, which turns cheat mode on or off. */
	static void toggleCheat() {
		// The characters serve as key codes; entering the same code again turns cheat mode off.
		for (int key : new int[] { '#', '0', '0', '*' })
			press(key);
	}

	static int missionState(int mission) {
		return MissionState.readMissionByte(mission, MissionState.OFF_STATE);
	}

	static Condition inState(final int mission, final int s) {
		return new Condition() {
			public boolean holds() {
				return missionState(mission) == s;
			}
		};
	}

	/** Drives over the tutorial's flag in each of its five places, then waits for its race. */
	static void touchTutorialFlags() {
		int[][] flags = { { 50, 50 }, { 50, 62 }, { 62, 62 }, { 40, 52 }, { 56, 52 } };
		for (int i = 0; i < flags.length; i++) {
			// Final, so the anonymous condition can capture it; the flags run scripts 2 to 6 in
			// order.
			final int script = 2 + i;
			// Each touch of the flag claims a reward that runs scripts 2 to 6 in turn.
			driveTo(cell(flags[i][0]), cell(flags[i][1]), 0, 3, new Condition() {
				public boolean holds() {
					return MissionState.scriptId == script;
				}
			});
			closeDialogs();
		}
		// State 5 is a mission in play.
		waitFor("the race", 10000, inState(0, 5));
	}

	/** Shifts the hero's gear with up and down to g (0..5). */
	static void gear(int g) {
		// At most 12 steps, one gear for each 100 ms hold.
		for (int i = 0; i < 12 && Game.hero.gear != g; i++)
			hold(Game.hero.gear < g ? UP : DOWN, 100);
	}

	/**
	 * Drives the hero in gear g to within reach cells of the world point (x, y), holding left or
	 * right while its heading is off, in gear 1 for the last 4 cells so that it does not circle
	 * the point, and closing the dialogs that scripts open on the way; the caller picks a route
	 * free of walls.
	 */
	static void driveTo(int x, int y, int reach, int g) {
		driveTo(x, y, reach, g, new Condition() {
			public boolean holds() {
				// Never true, so only reaching the point ends the drive.
				return false;
			}
		});
	}

	/** As driveTo, but stops as soon as done holds. */
	static void driveTo(int x, int y, int reach, int g, Condition done) {
		gear(g);
		long end = System.currentTimeMillis() + 60000;
		int held = 0;
		while (true) {
			int dx = x - Game.hero.getX(), dy = y - Game.hero.getY();
			double d = Math.hypot(dx, dy);
			// reach << 14 turns cells into world units: one cell is 16384.
			if (d < reach << 14 || done.holds())
				break;
			// Steering is released before the gear steps down, so the steps are not taken as
			// turns.
			if (d < 4 << 14 && Game.hero.gear > 1) {
				if (held != 0)
					canvas().keyReleased(held);
				held = 0;
				gear(1);
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("hero did not reach " + (x >> 14) + "," + (y >> 14));
			if (Game.mode == 'd') {
				press(FIRE);
				// Fire clears the key, so nothing is held any more.
				held = 0;
				continue;
			}
			// Screen y grows downwards, hence -dy; radians times 24 / pi give the 48 steps. A
			// point straight below gives atan2(-1, 0) = -pi / 2, that is -12, or 36 after
			// wrapping.
			int want = (int) Math.round(Math.atan2(-dy, dx) * 24 / Math.PI);
			// Brings the difference into -24..23 even when want is negative: want 36 from heading
			// 0 gives (36 + 72) % 48 - 24 = -12, a right turn.
			int diff = ((want - Game.hero.getHeading()) % 48 + 72) % 48 - 24;
			// A dead band of one step either way, so the car does not swing back and forth around
			// the heading.
			int key = diff > 1 ? LEFT : diff < -1 ? RIGHT : 0;
			// A dialog or script clears the key, so a held key is pressed again.
			if (key != held || GameCanvas.keyAction == -1) {
				if (held != 0)
					canvas().keyReleased(held);
				if (key != 0)
					canvas().keyPressed(key);
				held = key;
			}
			sleep(20);
		}
		if (held != 0)
			canvas().keyReleased(held);
	}

	/** World coordinate of the centre of cell c. */
	static int cell(int c) {
		// Cells are 1 << 14 wide and 8192 is half a cell: cell(48) = 786432 + 8192 = 794624.
		return (c << 14) + 8192;
	}
}
