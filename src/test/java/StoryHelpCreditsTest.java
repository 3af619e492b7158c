import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Story, help and credits open from the main menu, show their text and return to the menu. */
public class StoryHelpCreditsTest extends MenuHarness {
	/** Ink of the small font's highlighted style, which these screens use. */
	static final int INK = 0xFCFFA4;

	static boolean showsText() {
		return count(frame(), INK, 0, GameCanvas.screenHeight) > 0;
	}

	@Test
	public void storyHelpAndCreditsShowTheirTextAndReturn() {
		toMainMenu();
		// A paint that throws is caught by the emulator's display, which prints the trace.
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Autoflush, so each trace is in the buffer as soon as it is printed.
		System.setErr(new PrintStream(traces, true));
		try {
			choose(14);
			assertEquals('i', Game.mode);
			assertTrue(showsText());
			press(FIRE);
			assertEquals('M', Game.screen);
			// Help lines scroll up from below the screen until confirm.
			choose(15);
			assertEquals('z', Game.mode);
			// The text only shows once it has scrolled into view.
			waitFor("the help text", 5000, StoryHelpCreditsTest::showsText);
			press(SOFT_LEFT);
			assertEquals('M', Game.screen);
			// The credits scroll, faster while down is held, and return once their last line has left.
			choose(16);
			assertEquals('x', Game.mode);
			// Pressed without a release, down stays held for the whole wait.
			canvas().keyPressed(DOWN);
			waitFor("the end of the credits", 30000, () -> Game.screen == 'M');
			canvas().keyReleased(DOWN);
			// A few more frames paint before System.err is restored, so their traces are caught
			// too.
			sleep(500);
		} finally {
			System.setErr(err);
		}
		assertEquals('n', Game.mode);
		String printed = traces.toString();
		// A frame "at Game." in the output means a paint in Game threw; the message shows the
		// first 400 characters.
		assertFalse(printed.substring(0, Math.min(printed.length(), 400)), printed.contains("at Game."));
	}
}
