import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The stats screen: left and right change the category; key 0 asks, then erases progress. */
public class StatsTest extends MenuHarness {
	@Test
	public void categoriesAndErase() throws Exception {
		// A store from an earlier run, written before the game reads it: English, no saved run,
		// and progress (record 3: 32 entries of grade, collected, available) with mission 1 at
		// grade 1 with 5 of 10 pickups.
		final byte[] progress = new byte[1 + 32 * 4];
		progress[0] = 32;
		for (int i = 1; i < progress.length; i += 4)
			progress[i] = 3;
		progress[6] = 1;
		progress[7] = 5;
		progress[8] = 10;
		// The store is written once the MIDlet exists; record ids in a new store count up from 1,
		// so the third write is record 3.
		new Thread(() -> {
			waitFor("the MIDlet", 30000, () -> Main.instance != null);
			try {
				RecordStore store = RecordStore.openRecordStore("carshi", true);
				store.addRecord(new byte[] { 0 }, 0, 1);
				store.addRecord(new byte[] { 0 }, 0, 1);
				store.addRecord(progress, 0, progress.length);
				store.closeRecordStore();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		boot();
		// With a language stored, start skips the language menu and opens on the sound prompt.
		assertEquals('S', Game.screen);
		press(SOFT_RIGHT);
		choose(10);
		assertEquals('h', Game.mode);
		int[][] categories = new int[6][];
		// Six presses of right cycle back to category 0.
		for (int category = 0; category < 6; category++) {
			categories[category] = frame();
			press(RIGHT);
		}
		assertFalse(Arrays.equals(categories[0], categories[1]));
		assertArrayEquals(categories[0], frame());
		// Left from category 0 wraps to category 5.
		press(LEFT);
		assertArrayEquals(categories[5], frame());
		press(RIGHT);
		// Key 0 asks; back keeps the progress.
		press('0');
		assertEquals('H', Game.screen);
		press(SOFT_RIGHT);
		assertEquals(' ', Game.screen);
		assertArrayEquals(progress, record(3));
		press('0');
		press(FIRE);
		assertEquals(' ', Game.screen);
		assertEquals('h', Game.mode);
		// The erased record 3 decodes to no entries.
		assertEquals(0, Game.decodeRecords(new ByteArrayInputStream(record(3))).length);
		assertFalse(Arrays.equals(categories[0], frame()));
		press(FIRE);
		assertEquals('M', Game.screen);
		// Played missions stay marked as played, so the main menu still offers the records.
		choose(9);
		assertEquals('U', Game.screen);
	}
}
