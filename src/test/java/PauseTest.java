import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hidden canvas pauses: outside play until the left soft key, in play into the in-game menu. */
public class PauseTest extends MenuHarness {
	@Test
	public void hiddenCanvasPausesAndResumes() {
		toMainMenu();
		// The pause follows the hide without the test's help, so the next line waits for it.
		canvas().hideNotify();
		waitFor("the pause", 2000, () -> Game.paused);
		// The pause bar's caption is in the small font's highlighted style, which the menu lacks.
		assertTrue(count(frame(), 0xFCFFA4, 0, GameCanvas.screenHeight) > 0);
		// Other keys do nothing while paused.
		hold(DOWN, 200);
		press(FIRE);
		assertTrue(Game.paused);
		assertEquals('M', Game.screen);
		// Holding down while paused left the selection on row 7.
		assertEquals(7, selectedItem());
		press(SOFT_LEFT);
		assertFalse(Game.paused);
		assertEquals(0, count(frame(), 0xFCFFA4, 0, GameCanvas.screenHeight));
		// In play the pause opens the in-game menu; resume plays on.
		press(FIRE);
		closeDialogs();
		canvas().hideNotify();
		// In play the hide opens the in-game menu instead of setting the paused flag.
		waitFor("the in-game menu", 3000, () -> Game.screen == 'G');
		assertFalse(Game.paused);
		choose(39);
		assertEquals('p', Game.mode);
		assertEquals(' ', Game.screen);
	}
}
