import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Choosing a language: Deutsch from the first menu gives the German texts and is stored. */
public class LanguageTest extends MenuHarness {
	@Test
	public void deutschIsUsedAndKept() throws Exception {
		boot();
		// Item 2 of the first menu is Deutsch, as the next line asserts.
		choose(2);
		assertEquals("de", Game.languageCodes[Game.languageIndex]);
		assertEquals('S', Game.screen);
		assertEquals(section("/text__de.txt", "M")[7], Game.getText('M', 7));
		// Kept: record 1 holds the language index that the next start reads.
		assertEquals(1, record(1)[0]);
		press(SOFT_RIGHT);
		choose(7);
		// Outside English the stage card of the new game has a caption (M 27) at 3/4 height.
		waitFor("the stage card", 10000, () -> {
			if (Game.mode == 'd')
				press(FIRE);
			return Game.mode == 'l';
		});
		// Looks for the caption colour 0xFCFFA4 in a band from 2 rows above 3/4 height to one line
		// of the small font below it.
		final int y = GameCanvas.screenHeight * 3 / 4;
		waitFor("its caption", 2000, () -> count(frame(), 0xFCFFA4, y - 2, y + Game.smallFont.lineHeight) > 0);
	}
}
