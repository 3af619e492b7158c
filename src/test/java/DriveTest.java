import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Driving: steering turns the heading, up and down step the gear and speed, holding down stops, walls stop the car. */
public class DriveTest extends Harness {
	static int heading() {
		return Game.hero.getHeading();
	}

	/** Taps left or right until the hero faces h. */
	static void face(int h) {
		// Bounded at 60 taps, so a heading that is never reached fails on the assertion instead of
		// hanging.
		for (int i = 0; i < 60 && heading() != h; i++)
			hold(Game.angleDiff(heading(), h) > 0 ? LEFT : RIGHT, 80);
		assertEquals(h, heading());
	}

	static int speedAfter(int key) {
		hold(key, 100);
		// Gives the speed time to settle after the gear step before it is read.
		sleep(400);
		return Game.hero.heroSpeed;
	}

	@Test
	public void steerShiftStopAndHitAWall() {
		toMainMenu();
		press(FIRE);
		closeDialogs();
		// Left turns counter-clockwise (up the angle), right clockwise.
		int start = heading();
		hold(LEFT, 500);
		int left = Game.angleDiff(start, heading());
		hold(RIGHT, 1000);
		int right = Game.angleDiff(start, heading());
		assertTrue(left + " then " + right, left > 0 && right < 0);
		// Down the screen from the start (48,56) to the row of the block at x 66..69, y 66..69.
		face(36);
		gear(2);
		while (Game.hero.getY() < cell(67))
			sleep(20);
		gear(0);
		waitFor("the car stopped", 2000, new Condition() {
			public boolean holds() {
				return Game.hero.heroSpeed == 0;
			}
		});
		face(0);
		int first = speedAfter(UP);
		int second = speedAfter(UP);
		assertEquals(2, Game.hero.gear);
		// Stepping down from gear 2 to gear 1 gives back the gear 1 speed.
		assertEquals(first, speedAfter(DOWN));
		assertTrue(first + " < " + second, 0 < first && first < second);
		for (int i = 0; i < 6; i++)
			hold(UP, 100);
		assertEquals(5, Game.hero.gear);
		// Into the block: the car stops in front of it, and stays there while still in gear 5.
		sleep(3000);
		int x = Game.hero.getX();
		sleep(1000);
		assertEquals(x, Game.hero.getX());
		// x >> 14 is the cell: the car stops in cell 65, just left of the block that starts at
		// cell 66.
		assertEquals(65, x >> 14);
		assertFalse(Game.isBlocked(x >> 14, Game.hero.getY() >> 14));
		// Holding down (not one step a press) stops.
		hold(DOWN, 600);
		assertEquals(0, Game.hero.gear);
	}
}
