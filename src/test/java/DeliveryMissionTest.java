import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Type 4, mission 6 (slot 0 once missions 1 and 4 are won): pick up each of two passengers with
 * fire and lead it over the flag, which moves on after each delivery.
 */
public class DeliveryMissionTest extends MissionPlay {
	@Test
	public void deliveryIsLostOnTimeAndWonByLeadingBothPassengersOverTheFlag() {
		startFreeRoam();
		route(4, 14, 72);
		toggleCheat();
		winAtSlotZeroWithCheat();
		winAtSlotZeroWithCheat();
		toggleCheat();
		// Winning missions 1 and 4 puts mission 6 in slot 0.
		assertEquals(6, MissionState.slotMissions[0]);
		accept(0);
		assertEquals(5, missionState(6));
		loseAndRetry(6);
		// The retry put the hero at (14, 74) facing the first passenger at (26, 74): pass above it.
		driveTo(cell(20), cell(70), 2, 2);
		pickUp(24, 70, 0);
		route(3, 22, 56, 22, 40, 50, 40);
		lead(50, 26, 50, 16, 1);
		// The second passenger waits at (50, 74): pass above it, then up over the flag at (74, 50).
		route(3, 40, 20, 40, 62, 42, 70);
		pickUp(54, 70, 1);
		route(3, 62, 62, 74, 62);
		lead(74, 50, 74, 40, 0);
		waitFor("the win", 5000, inState(6, 6));
		leaveCompleteScreen();
		route(4, 24, 58);
		talkToResults(0);
	}

	/** Drives beside a waiting passenger to (x, y) and fires while moving: it follows the hero. */
	static void pickUp(int x, int y, int index) {
		driveTo(cell(x), cell(y), 1, 2);
		press(FIRE);
		// Firing engages the passenger with this index.
		assertEquals(index, Mover.engagedIndex);
	}

	/**
	 * Drives over the flag at (x, y) and straight on to (toX, toY), so that the passenger behind
	 * runs over it too, until left deliveries remain; closes the dialog a delivery may start.
	 */
	static void lead(int x, int y, int toX, int toY, final int left) {
		Condition delivered = new Condition() {
			public boolean holds() {
				return MissionState.active.required == left;
			}
		};
		driveTo(cell(x), cell(y), 1, 3);
		// Stops driving as soon as the delivery is counted.
		driveTo(cell(toX), cell(toY), 2, 3, delivered);
		// Gear 0 stops the hero so the passenger can reach the flag.
		gear(0);
		waitFor("the delivery", 5000, delivered);
		closeDialogs();
	}
}
