import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Type 0, mission 1 (slot 0, on offer from the start): touch its three spots before time runs out. */
public class CollectMissionTest extends MissionPlay {
	@Test
	public void collectingIsLostOnTimeAndWonByTouchingEachSpot() {
		startFreeRoam();
		route(4, 14, 72);
		accept(0);
		assertEquals(5, missionState(1));
		loseAndRetry(1);
		// The spots are at waypoints 16, 29 and 33; the retry put the hero at (48, 56).
		int[][] spots = { { 50, 38 }, { 62, 62 }, { 38, 74 } };
		for (int i = 0; i < spots.length; i++) {
			// stageIndex counts the spots touched so far.
			final int touched = i + 1;
			driveTo(cell(spots[i][0]), cell(spots[i][1]), 0, 4, new Condition() {
				public boolean holds() {
					return MissionState.active.stageIndex == touched;
				}
			});
		}
		waitFor("the win", 5000, inState(1, 6));
		leaveCompleteScreen();
		route(4, 24, 58);
		talkToResults(0);
	}
}
