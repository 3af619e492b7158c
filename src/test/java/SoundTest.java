import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Sound on and off: the first prompt sets it, the main menu's sound row toggles it. */
public class SoundTest extends MenuHarness {
	/** Game keeps the sound switch private. */
	static boolean soundOn() {
		try {
			Field field = Game.class.getDeclaredField("soundOn");
			field.setAccessible(true);
			// The field is static, so it is read without an instance.
			return field.getBoolean(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void promptAndMenuRowSwitchSound() {
		boot();
		press(FIRE);
		assertEquals('S', Game.screen);
		assertTrue(Game.musicOn);
		press(FIRE);
		assertEquals('M', Game.screen);
		assertTrue(soundOn());
		assertFalse(Game.musicOn);
		// The row's option steps on confirm and on left/right, and applies at once.
		choose(11);
		// Confirming the row steps sound from on to off at once.
		assertFalse(soundOn());
		// Holding left for 200 ms steps it back on.
		hold(LEFT, 200);
		assertTrue(soundOn());
		// Answered once: a language picked again from the menu no longer asks.
		choose(5);
		assertEquals('L', Game.screen);
		press(FIRE);
		assertEquals('M', Game.screen);
		assertTrue(soundOn());
	}
}
