import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Game.getText: sparse D and L ids, negative ids as numbers, Z 3 as the MIDlet version. */
public class TextIdsTest extends MenuHarness {
	/** The D ids that have a line, in the order of their lines (resources.md section 3). */
	static List<Integer> dialogIds(int lines) {
		List<Integer> ids = new ArrayList<Integer>();
		// Inclusive pairs of first and last id: 0..1, 10..17, 24..24 and so on.
		int[] runs = { 0, 1, 10, 17, 24, 24, 40, 48, 60, 68, 80, 87, 100, 104, 106, 107 };
		for (int r = 0; r < runs.length; r += 2)
			for (int id = runs[r]; id <= runs[r + 1]; id++)
				ids.add(id);
		// Kept sorted for the binary search.
		int[] unused = { 265, 287, 407, 547, 587, 605, 627 };
		// Blocks of 9 ids, one every 20 from 120 to 628, minus the unused ones.
		for (int first = 120; first <= 620; first += 20)
			for (int id = first; id <= first + 8; id++)
				if (Arrays.binarySearch(unused, id) < 0)
					ids.add(id);
		ids.addAll(Arrays.asList(644, 645, 647, 648));
		// Script texts: D 1000 + k.
		for (int id = 1000; ids.size() < lines; id++)
			ids.add(id);
		return ids;
	}

	@Test
	public void idsMapToTheirLines() throws Exception {
		boot();
		press(FIRE);
		String[] dialog = section("/text__en.txt", "D"), stages = section("/text__en.txt", "L");
		List<Integer> ids = dialogIds(dialog.length);
		assertEquals(275, ids.indexOf(1000));
		for (int slot = 0; slot < dialog.length; slot++)
			assertEquals("D " + ids.get(slot), dialog[slot], Game.getText('D', ids.get(slot)));
		// An id past the last line gives an empty string.
		assertEquals("", Game.getText('D', ids.get(dialog.length - 1) + 1));
		for (int slot = 0; slot < 8; slot++)
			assertEquals(stages[slot], Game.getText('L', slot % 4 + slot / 4 * 10));
		// A negative id n is the number ~n, in any section.
		assertEquals("0", Game.getText('M', -1));
		// ~(-251) = 250.
		assertEquals("250", Game.getText('D', -251));
		// Credits line 3 is the version from the descriptor, not the text file's.
		assertEquals(Main.instance.getAppProperty("MIDlet-Version"), Game.getText('Z', 3));
		assertEquals("1.0.0", Game.getText('Z', 3));
		assertEquals(section("/text__en.txt", "Z")[4], Game.getText('Z', 4));
	}
}
