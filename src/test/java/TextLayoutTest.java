import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Line breaking and paging: a long dialog breaks at spaces into lines that fit its box. */
public class TextLayoutTest extends MenuHarness {
	/** Line offsets of the dialog page (start, then the end of each of its 3 lines); private. */
	static int[] page() {
		try {
			Field field = Game.class.getDeclaredField("dialogLines");
			field.setAccessible(true);
			// Cloned because paging rewrites the same array.
			return ((int[]) field.get(null)).clone();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Each line fits the box; each break but the last follows a space, where the next word would not fit. */
	static void checkLines(String text, int[] lines) {
		// The box is the screen width less 14 pixels.
		int width = GameCanvas.screenWidth - 6 - 8;
		for (int i = 0; i + 1 < lines.length; i++) {
			String line = text.substring(lines[i], lines[i + 1]);
			// Trimmed, so a trailing space does not count against the width.
			assertTrue(line, Game.smallFont.stringWidth(line.trim()) <= width);
			if (lines[i + 1] < text.length()) {
				assertEquals(' ', text.charAt(lines[i + 1] - 1));
				int next = text.indexOf(' ', lines[i + 1]);
				// Greedy breaking: the line plus the next word would reach the width.
				assertTrue(line, Game.smallFont.stringWidth(text.substring(lines[i], next < 0 ? text.length() : next)) >= width);
			}
		}
	}

	@Test
	public void longDialogBreaksAndPages() {
		toMainMenu();
		press(FIRE);
		waitFor("the first dialog", 5000, () -> Game.mode == 'd');
		// In its place, an offer that needs two pages of the three-line box.
		String text = Game.getText('D', 200);
		Game.showDialog(200, -1, false, false, false);
		int[] first = page();
		assertEquals(0, first[0]);
		checkLines(text, first);
		// Up on the first page stays there.
		press(UP);
		assertArrayEquals(first, page());
		press(DOWN);
		int[] second = page();
		// The second page starts where the first one ended and runs to the end of the text.
		assertEquals(first[3], second[0]);
		assertEquals(text.length(), second[3]);
		checkLines(text, second);
		press(UP);
		assertArrayEquals(first, page());
		press(DOWN);
		assertEquals('d', Game.mode);
		// Down past the last page closes the dialog.
		press(DOWN);
		assertTrue(Game.mode != 'd');
	}
}
