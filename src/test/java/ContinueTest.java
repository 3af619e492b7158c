import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Continue: the main menu's continue row brings back a saved run's score, unlock level and missions. */
public class ContinueTest extends ProgressHarness {
	@Test
	public void continueRestoresTheSave() throws Exception {
		// A store from an earlier session, written before the game reads it: English, a header of
		// score 12340 (1234 = 4, 210) at unlock level 2, no progress, and a run (the start of
		// /ms.bin: flags at 2..5, 7 bytes a mission from 8) with missions 0 and 1 won.
		final byte[] run = new byte[232];
		new DataInputStream(getClass().getResourceAsStream("/ms.bin")).readFully(run);
		// Sets the run's flags at byte 2.
		run[2] = 3;
		// Mission state 6 is won, for missions 0 and 1 in turn.
		run[8] = run[8 + 7] = 6;
		// The store is written from another thread once the MIDlet exists, before boot reaches the
		// continue menu.
		new Thread(() -> {
			waitFor("the MIDlet", 30000, () -> Main.instance != null);
			try {
				RecordStore store = RecordStore.openRecordStore("carshi", true);
				// Four records in order: language, header, progress, run.
				for (byte[] entry : new byte[][] { { 0 }, { 1, 3, 4, (byte) 210, 2 }, { 0 }, run })
					store.addRecord(entry, 0, entry.length);
				store.closeRecordStore();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		boot();
		press(SOFT_RIGHT);
		waitForMode('n', 'M');
		// With a save and no mission played, the menu opens on continue and hides the records.
		assertEquals(8, selectedItem());
		assertFalse(menuHas(9));
		press(FIRE);
		waitForMode('p', ' ');
		assertEquals(12340, Game.score);
		assertEquals(12340, Game.savedScore);
		assertEquals(2, gameField("unlockLevel"));
		assertEquals(6, missionState(1));
		assertEquals(-1, MissionState.currentMission);
		assertNull(MissionState.active);
		// Mission 1 won offers mission 4 at its stop; the other stops keep their first offers.
		assertArrayEquals(new int[] { 4, 2, 9, 8, 3, 13, -1 }, MissionState.slotMissions);
	}
}
