import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Talking: FIRE near an NPC slot opens its offer; back declines it (then on offer again), confirm accepts and enters it. */
public class TalkTest extends Harness {
	@Test
	public void declineThenAcceptAnOffer() {
		newGameIntoFreeRoam();
		// Slot 3 stands at (48, 86) and offers mission 8; the way down passes between the blocks.
		driveTo(cell(44), cell(26), 4, 5);
		driveTo(cell(48), cell(81), 1, 5);
		gear(0);
		// The stop is in reach of slot 3.
		assertEquals(3, Game.lastResult);
		press(FIRE);
		assertEquals('y', Game.mode);
		// The offer runs through states 0 (shown), 3 (declined), 1 (on offer again), 2 (accepted)
		// and 4 (entered).
		assertEquals(0, missionState(8));
		press(SOFT_RIGHT);
		// Declined: the slot says so in a plain dialog, and closing it puts the offer back.
		assertEquals(3, missionState(8));
		assertEquals('d', Game.mode);
		press(FIRE);
		assertEquals(1, missionState(8));
		assertEquals('p', Game.mode);
		press(FIRE);
		assertEquals('y', Game.mode);
		press(SOFT_LEFT);
		assertEquals(2, missionState(8));
		assertEquals('d', Game.mode);
		press(FIRE);
		// Entered; mission 8 is played on stage 1, so play starts there.
		assertEquals(4, missionState(8));
		assertEquals(8, MissionState.currentMission);
	}
}
