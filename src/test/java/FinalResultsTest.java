import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Final results: winning mission 31 on stage 3 runs scripts 13, 14 and 15 into the final results,
 * which count up the points of missions 1 to 30, rate the run and end its save; a key then rolls
 * the credits.
 */
public class FinalResultsTest extends ProgressHarness {
	@Test
	public void winningTheLastRaceShowsTheFinalResults() throws Exception {
		newGameIntoFreeRoam();
		assertTrue(storedRecord(4).length > 0);
		// Stage 0's left exit leads to stage 3, where mission 31 starts.
		driveTo(cell(8), cell(48), 2, 3);
		driveTo(cell(0), cell(48), 0, 3, () -> MissionState.currentMission == 31);
		closeDialogs();
		waitForMissionState(31, 5);
		// Grades 1 raise the rating's balance, grade 2 leaves it and grade 3 lowers it: 16 - 1 = 15
		// is not above 15, so the rating is the middle one (1).
		byte[][] progress = (byte[][]) gameField("progressData");
		for (int mission = 1; mission <= 30; mission++)
			progress[mission][0] = (byte) (mission <= 16 ? 1 : mission < 30 ? 2 : 3);
		winByCheat(31);
		List<Integer> scripts = new ArrayList<Integer>();
		// At most 40 rounds, recording the script behind each dialog before it is closed.
		for (int i = 0; i < 40 && Game.mode != 'o'; i++) {
			if (Game.mode == 'd') {
				scripts.add(MissionState.scriptId);
				press(FIRE);
			} else
				sleep(200);
		}
		assertEquals(Arrays.asList(13, 14, 15), scripts);
		assertEquals('o', Game.mode);
		assertEquals(1, gameField("finalRating"));
		// 16 grade 1 at 300, 13 grade 2 at 150 and one grade 3 at 75 give 6825 points, times 10 is
		// 68250.
		assertEquals((16 * 300 + 13 * 150 + 75) * 10, gameField("targetTotal"));
		waitFor("the count-up", 20000, () -> gameField("shownTotal").equals(gameField("targetTotal")));
		// Ending the save leaves records 2 and 4 empty.
		assertArrayEquals(new byte[0][], storedRecord(2));
		assertArrayEquals(new byte[0][], storedRecord(4));
		press(FIRE);
		assertEquals('x', Game.mode);
	}
}
