import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stages: an exit leads through the stage-name screen to the next stage's arrival point and back; the stage-3 exit starts mission 31. */
public class StageTest extends Harness {
	/**
	 * Mode 'l' is the stage-name screen; drives end as soon as it appears.
	 */
	static final Condition STAGE_SCREEN = new Condition() {
		public boolean holds() {
			return Game.mode == 'l';
		}
	};

	/** Waits out the stage-name screen and checks the stage and the hero's cell. */
	static void arrive(int stage, int x, int y) {
		waitFor("play", 6000, new Condition() {
			public boolean holds() {
				return Game.mode == 'p';
			}
		});
		assertEquals(stage, Game.stage);
		// Positions shifted right by 14 give the cell.
		assertEquals(x, Game.hero.getX() >> 14);
		assertEquals(y, Game.hero.getY() >> 14);
	}

	@Test
	public void exitsChangeTheStageAndBack() {
		// In the tutorial, which a new game starts on stage 0 at (48, 56).
		toMainMenu();
		press(FIRE);
		closeDialogs();
		// Stage 0's right exit (x 94..95, y 44..51) leads to stage 1, arriving at its point 0xDC.
		driveTo(cell(96), cell(48), 0, 5, STAGE_SCREEN);
		// The stage has already changed while its name screen shows.
		assertEquals(1, Game.stage);
		arrive(1, 8, 24);
		// Stage 1's left exit leads back to stage 0 at point 0xDD.
		driveTo(cell(-1), cell(24), 0, 3, STAGE_SCREEN);
		arrive(0, 88, 48);
		// Stage 0's left exit leads to stage 3 and starts mission 31 (around the tutorial's flag and cars).
		driveTo(cell(60), cell(38), 4, 5);
		driveTo(cell(20), cell(38), 4, 5);
		driveTo(cell(-1), cell(47), 0, 5, STAGE_SCREEN);
		assertEquals(3, Game.stage);
		assertEquals(31, MissionState.currentMission);
	}
}
