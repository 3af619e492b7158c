import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Type 1, mission 2 (slot 1, on stage 1): two laps through four gates against one rival. */
public class RaceMissionTest extends MissionPlay {
	@Test
	public void raceIsLostToTheRivalAndWonByFinishingFirst() {
		startFreeRoam();
		route(4, 26, 72);
		accept(1);
		// The race waits for its stage.
		assertEquals(4, missionState(2));
		toStageOne();
		assertEquals(5, missionState(2));
		loseAndRetry(2);
		final Actor rival = MissionState.active.actors[0];
		waitFor("the start", 10000, new Condition() {
			public boolean holds() {
				// The rival's timer stays at -1 until the race starts.
				return rival.mover.timer != -1;
			}
		});
		// Laps run clockwise through waypoints 3, 9, 7 and 1 of stage 1.
		int[] lap = { 36, 12, 36, 36, 12, 36, 12, 12 };
		// i steps through x, y pairs and wraps after the fourth gate; the loop ends once the
		// mission leaves state 5.
		for (int i = 0; missionState(2) == 5; i = (i + 2) % lap.length)
			driveTo(cell(lap[i]), cell(lap[i + 1]), 4, 5, new Condition() {
				public boolean holds() {
					return missionState(2) != 5;
				}
			});
		assertEquals(6, missionState(2));
		leaveCompleteScreen();
		backFromStageOne();
		route(4, 40, 74);
		talkToResults(1);
	}
}
