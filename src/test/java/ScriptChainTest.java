import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Abandoning mission 31 from the pause menu runs script 34, whose end leaves the mission and stage
 * 3 for stage 0 and chains to script 16, which fades play back in.
 */
public class ScriptChainTest extends MissionPlay {
	@Test
	public void abandoningTheLastRaceLeadsBackToStageZero() {
		startFreeRoam();
		// Through the exit on the left of stage 0 into stage 3: mission 31 plays.
		driveTo(cell(8), cell(48), 3, 2);
		// The condition ends the drive as soon as stage 3 loads, before x 0 is reached.
		driveTo(cell(0), cell(48), 0, 2, new Condition() {
			public boolean holds() {
				return Game.stage == 3;
			}
		});
		closeDialogs();
		assertEquals(5, missionState(31));
		pause();
		// Rows: resume, sound, restart, abandon, quit; abandon asks first.
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		// 'V' is abandon's confirmation prompt.
		assertEquals('V', Game.screen);
		press(FIRE);
		// Script 34 has ended and its chained script 16 is running.
		assertEquals(16, MissionState.scriptId);
		assertEquals('l', Game.mode);
		closeDialogs();
		assertEquals(0, Game.stage);
		assertEquals(null, MissionState.active);
		// At the arrival point from stage 3.
		assertEquals(8, Game.hero.getX() >> 14);
		assertEquals(48, Game.hero.getY() >> 14);
	}
}
