import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Type 3, mission 15 (slot 0, on stage 1, once missions 1, 4, 6 and 7 are won, the only way to
 * it): three cars watch and shoot at a hero that comes near slowly; fire destroys the one shooting.
 */
public class StakeOutMissionTest extends MissionPlay {
	@Test
	public void stakeOutIsLostOnTimeAndWonByShootingBackAtEachCar() {
		startFreeRoam();
		route(4, 14, 72);
		// The cheat gives quick wins for the four missions that are required first; it is off
		// again before the real play.
		toggleCheat();
		for (int mission : new int[] { 1, 4, 6, 7 }) {
			// Each win moves the next mission into slot 0.
			assertEquals(mission, MissionState.slotMissions[0]);
			winAtSlotZeroWithCheat();
		}
		toggleCheat();
		assertEquals(15, MissionState.slotMissions[0]);
		accept(0);
		// State 4: entered, waiting for stage 1.
		assertEquals(4, missionState(15));
		toStageOne();
		assertEquals(5, missionState(15));
		loseAndRetry(15);
		// The cars wait at (12, 36), (36, 36) and (36, 12); the hero starts at (8, 24).
		shoot(12, 30, 2);
		shoot(30, 34, 1);
		shoot(32, 18, 0);
		waitFor("the win", 5000, inState(15, 6));
		leaveCompleteScreen();
		backFromStageOne();
		route(4, 24, 58);
		talkToResults(0);
	}

	/** Drives slowly to (x, y), near a car, stops, and fires once a car shoots at the hero. */
	static void shoot(int x, int y, int left) {
		driveTo(cell(x), cell(y), 1, 2);
		gear(0);
		// required counts the cars still standing; each call waits until it drops to left.
		for (long end = System.currentTimeMillis() + 10000; MissionState.active.required != left;) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the car near " + x + "," + y + " was not destroyed");
			// FIRE closes a dialog, or fires back while a unit is shooting and no script runs; &&
			// binds before ||.
			if (Game.mode == 'd' || Mover.findShootingUnit() != null && !MissionState.isScriptRunning())
				press(FIRE);
			else
				sleep(20);
		}
	}
}
