import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: splash and loading lead to the language menu, then the sound prompt and the main menu. */
public class StartTest extends Harness {
	@Test
	public void startReachesTheMainMenu() {
		boot();
		// A fresh record store with two languages opens on the language menu.
		assertEquals('L', Game.screen);
		press(FIRE);
		// FIRE takes the highlighted language, the first one, English.
		assertEquals("en", Game.languageCodes[Game.languageIndex]);
		assertEquals('S', Game.screen);
		press(FIRE);
		assertEquals('M', Game.screen);
	}
}
