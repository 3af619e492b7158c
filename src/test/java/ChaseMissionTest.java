import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Type 5, mission 4 (slot 0 once mission 1 is won): the hero drives up on its own and must reach
 * the flag before the other car passes its line; fire in the gear the gauge asks for boosts it.
 */
public class ChaseMissionTest extends MissionPlay {
	@Test
	public void chaseIsLostWhenTheCarGetsAwayAndWonByBoostingToTheFlag() {
		startFreeRoam();
		route(4, 14, 72);
		toggleCheat();
		winAtSlotZeroWithCheat();
		toggleCheat();
		assertEquals(4, MissionState.slotMissions[0]);
		accept(0);
		assertEquals(5, missionState(4));
		loseAndRetry(4);
		MissionState chase = MissionState.active;
		Actor car = Mover.findChaseCar();
		// The gauge asks for gear anchorId + 1 while sway is 0 and phase 1 to 5; reaching the flag
		// stops the car (state 2) and queues the win.
		while (car.mover.state == 20) {
			// When sway is above 3 the gauge asks for no gear, so the hero stays in top gear.
			int want = chase.sway <= 3 ? chase.anchorId + 1 : 5;
			if (Game.hero.gear != want)
				hold(Game.hero.gear < want ? UP : DOWN, 100);
			else if (chase.sway == 0 && chase.phase >= 1 && chase.phase <= 5)
				press(FIRE);
			else
				sleep(10);
		}
		waitFor("the win", 5000, inState(4, 6));
		leaveCompleteScreen();
		route(4, 24, 58);
		talkToResults(0);
	}
}
