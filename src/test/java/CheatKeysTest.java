import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Cheat keys: # 0 0 * toggles cheat mode (a yellow C); then in a playing mission 9 loses, 7 wins. */
public class CheatKeysTest extends MenuHarness {
	static void type(String keys) {
		for (char key : keys.toCharArray())
			hold(key, 50);
	}

	/** Whether the canvas paints the cheat mark in its top left corner. */
	static boolean marked() {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Clearing painted makes paint draw the whole screen into the image.
		GameCanvas.painted = false;
		canvas().paint(image.getGraphics());
		int[] pixels = new int[30 * 30];
		// Only the top-left 30 by 30 pixels are read.
		image.getRGB(pixels, 0, 30, 0, 0, 30, 30);
		// The mark is an antialiased yellow letter: red equal to green, no blue.
		for (int pixel : pixels)
			if ((pixel >> 16 & 0xFF) > 128 && (pixel >> 16 & 0xFF) == (pixel >> 8 & 0xFF) && (pixel & 0xFF) == 0)
				return true;
		return false;
	}

	@Test
	public void cheatKeysToggleThenLoseAndWin() {
		toMainMenu();
		// A wrong key starts the sequence again.
		type("#0*");
		type("0*");
		assertFalse(GameCanvas.cheatEnabled);
		type("#00*");
		assertTrue(GameCanvas.cheatEnabled);
		waitFor("the mark", 2000, CheatKeysTest::marked);
		type("#00*");
		assertFalse(GameCanvas.cheatEnabled);
		assertFalse(marked());
		// The cheapest playing mission: the tutorial's race, after its five flags.
		press(FIRE);
		closeDialogs();
		int[][] flags = { { 50, 50 }, { 50, 62 }, { 62, 62 }, { 40, 52 }, { 56, 52 } };
		for (int i = 0; i < flags.length; i++) {
			final int script = 2 + i;
			// Each flag starts the next script, numbered 2 to 6, which marks it as reached.
			driveTo(cell(flags[i][0]), cell(flags[i][1]), 0, 3, () -> MissionState.scriptId == script);
			closeDialogs();
		}
		waitFor("the race", 10000, inState(0, 5));
		// Without cheat mode 7 does nothing.
		press('7');
		sleep(2000);
		assertEquals(5, missionState(0));
		// With it, 9 queues a loss and the retry prompt follows; after the retry 7 queues a win.
		type("#00*");
		press('9');
		waitFor("the race lost", 5000, inState(0, 7));
		// 'F' is the retry prompt screen.
		waitFor("the retry prompt", 2000, () -> Game.screen == 'F');
		press(FIRE);
		closeDialogs();
		assertEquals(5, missionState(0));
		press('7');
		waitFor("the race won", 5000, inState(0, 6));
	}
}
