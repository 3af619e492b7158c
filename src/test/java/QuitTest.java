import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit: the main menu's quit row asks first; confirming ends the game and destroys the MIDlet. */
public class QuitTest extends MenuHarness {
	@Test
	public void quitAsksThenDestroysTheMidlet() {
		toMainMenu();
		choose(17);
		assertEquals('R', Game.screen);
		// Back cancels the prompt and returns to the main menu.
		press(SOFT_RIGHT);
		assertEquals('M', Game.screen);
		choose(17);
		assertEquals('R', Game.screen);
		// The canvas is taken first: a destroyed MIDlet has no display.
		GameCanvas canvas = canvas();
		canvas.keyPressed(FIRE);
		// The wait polls because the MIDlet is destroyed after the key handler returns; its
		// context then reads null.
		waitFor("the MIDlet destroyed", 5000, () -> MIDletBridge.getMIDletContext(Main.instance) == null);
		assertEquals('q', Game.mode);
	}
}
