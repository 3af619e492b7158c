import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Results: a won mission shows the mission-complete screen; its caller then opens the results,
 * whose bonus counts up into the score; confirming saves the run and play goes on.
 */
public class ResultsTest extends ProgressHarness {
	@Test
	public void resultsCountUpRecordAndSave() throws Exception {
		newGameIntoFreeRoam();
		driveToSlotZero();
		acceptMissionOne();
		winByCheat(1);
		talkToCallerForResults();
		// Entering the results records the grade (result tier 0 + 1), pickups taken and on offer.
		byte[] progress = storedRecord(3)[1];
		assertEquals(1, progress[0]);
		assertEquals(Game.pickupTotal, progress[2]);
		final int base = Game.baseScore, bonus = MissionState.roundScore;
		waitFor("the count-up under way", 5000, () -> Game.score > base);
		// Partway through the count-up the score lies strictly between base and base + bonus.
		assertTrue(Game.score < base + bonus);
		// Down skips the count-up to its end.
		press(DOWN);
		assertEquals(bonus, Game.shownBonus);
		assertEquals(base + bonus, Game.score);
		assertEquals('a', Game.mode);
		press(FIRE);
		assertEquals('p', Game.mode);
		assertEquals(-1, MissionState.currentMission);
		// Saved: the header holds score / 10 and unlock level 1, the run holds mission 1 won.
		byte[] header = storedRecord(2)[0];
		// The high byte keeps its sign; the low byte is masked before it is combined.
		assertEquals(base + bonus, ((header[0] << 8) | (header[1] & 0xFF)) * 10);
		assertEquals(1, header[2]);
		byte[][] run = storedRecord(4);
		// At offset recordSize the mission data starts mission 1's record, whose state byte 6
		// means won.
		assertEquals(6, run[1][MissionState.recordSize]);
		// Bit 1 of the first flag byte is mission 1's completion.
		assertEquals(2, run[0][0] & 2);
	}
}
