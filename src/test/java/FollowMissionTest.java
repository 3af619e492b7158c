import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Type 2, mission 3 (slot 4): keep within reach of a car through its whole round of stage 0. */
public class FollowMissionTest extends MissionPlay {
	static double distanceTo(Actor car) {
		return Math.hypot(car.getX() - Game.hero.getX(), car.getY() - Game.hero.getY());
	}

	@Test
	public void followingIsLostOutOfReachAndWonByFollowingTheCarToItsEnd() {
		startFreeRoam();
		route(4, 62, 72);
		accept(4);
		assertEquals(5, missionState(3));
		loseAndRetry(3);
		// The car's round: waypoints 29, 23, 17, 11, 10, 9, 8, 14, 20, 26 and 32.
		int[] round = { 62, 62, 62, 50, 62, 38, 62, 26, 50, 26, 38, 26, 26, 26, 26, 38, 26, 50, 26, 62, 26, 74 };
		final Actor car = MissionState.active.actors[0];
		// The car's arrival at its end queues the win: from then on no key is pressed.
		Condition tooClose = new Condition() {
			public boolean holds() {
				// Stops driving within 6 cells of the car, so the hero does not catch up with it
				// or overtake it.
				return car.mover.getProgress() != 0 || distanceTo(car) < 6 << 14;
			}
		};
		// A nonzero progress means the car has reached its end, and the loop stops.
		for (int i = 0; i < round.length && car.mover.getProgress() == 0;) {
			driveTo(cell(round[i]), cell(round[i + 1]), 3, 4, tooClose);
			// Moves on to the next waypoint only once it is within 3 cells; otherwise the stop
			// came from being too close.
			if (Math.hypot(cell(round[i]) - Game.hero.getX(), cell(round[i + 1]) - Game.hero.getY()) < 3 << 14)
				i += 2;
			else {
				gear(0);
				waitFor("the car to draw ahead", 10000, new Condition() {
					public boolean holds() {
						// Waits until the car is more than 8 cells ahead before driving on.
						return car.mover.getProgress() != 0 || distanceTo(car) > 8 << 14;
					}
				});
			}
		}
		waitFor("the win", 5000, inState(3, 6));
		leaveCompleteScreen();
		talkToResults(4);
	}
}
