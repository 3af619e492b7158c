import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Records: the main menu's records list the categories with a played mission, then the category's
 * missions with their points; a played one can be replayed, whose results lead back to the main
 * menu without touching the save, and a worse result there keeps the better one.
 */
public class RecordsTest extends ProgressHarness {
	@Test
	public void replayAPlayedMissionFromTheRecords() throws Exception {
		newGameIntoFreeRoam();
		driveToSlotZero();
		acceptMissionOne();
		winByCheat(1);
		talkToCallerForResults();
		press(FIRE);
		press(FIRE);
		// The header saved after the first win must survive the replay unchanged.
		byte[] header = storedRecord(2)[0];
		openGameMenu();
		choose(37);
		waitForMode('n', 'M');
		openMissionOneRecords();
		// Mission 1 is the first row of category 0 with grade 1 points, the others are locked.
		int[][] rows = menuRows();
		assertEquals(8, rows.length);
		// ~2940 is a negative id, shown as the number 2940 (the points for grade 1).
		assertArrayEquals(new int[] { 48, ~((300 - 6) * 10) }, rows[1]);
		// Item 35 with -1 marks a locked row.
		assertArrayEquals(new int[] { 35, -1 }, rows[2]);
		press(FIRE);
		assertEquals(' ', Game.screen);
		// Replays from the records start with caller slot 6.
		assertEquals(6, MissionState.callerSlot);
		closeDialogs();
		waitForMissionState(1, 5);
		// Past 20 of its 60 seconds, mission 1 drops to grade 2.
		final int start = Game.tickCounter;
		// At 16 ticks a second, 21 * 16 = 336 ticks is one second past the 20-second mark.
		waitFor("20 seconds of play", 40000, () -> Game.tickCounter > start + 21 * 16);
		winByCheat(1);
		waitForMode('b', ' ');
		waitForPieces();
		press(FIRE);
		// A replay needs no visit to a caller and goes straight from the complete screen to the
		// results.
		waitForMode('a', ' ');
		// Tier 1 is grade 2.
		assertEquals(1, MissionState.resultTier);
		press(FIRE);
		press(FIRE);
		waitForMode('n', 'M');
		assertArrayEquals(header, storedRecord(2)[0]);
		// The worse grade 2 did not replace the stored grade 1.
		assertEquals(1, storedRecord(3)[1][0]);
		openMissionOneRecords();
		assertArrayEquals(new int[] { 48, ~((300 - 6) * 10) }, menuRows()[1]);
	}

	/** From the main menu: records, the category of mission 1 (the only one played). */
	static void openMissionOneRecords() {
		choose(9);
		waitForMode('n', 'U');
		// Categories 0 and 1 are open; each locked category shows as item 35.
		assertArrayEquals(new int[][] { { 28 }, { 29 }, { 35 }, { 35 }, { 35 }, { 35 }, { 35 } }, menuRows());
		choose(29);
		waitForMode('n', 'X');
	}
}
