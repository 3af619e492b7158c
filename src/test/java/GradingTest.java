import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Grading on a win: one tier down for each of the mission's first two time limits that the time
 * left is under, and a bonus of 10 times the grade's points: 300 less the pickups on offer (the 6
 * of stage 0), halved for tier 1 and quartered for tier 2.
 */
public class GradingTest extends MissionPlay {
	/** Accepts the offer at slot and idles until seconds of play have passed. */
	static void playFor(int slot, final int seconds) {
		accept(slot);
		final int start = Game.tickCounter;
		idleUntil(seconds + " s of play", new Condition() {
			public boolean holds() {
				// 16 ticks make one second of play.
				return Game.tickCounter - start >= seconds * 16;
			}
		});
	}

	@Test
	public void tiersFollowTheTimeLimitsAndTheBonusTheGradesPoints() {
		startFreeRoam();
		route(4, 26, 72);
		toggleCheat();
		// Mission 9 (limits 50 and 25 s of 90), won with the cheat key with about 44 s left.
		playFor(2, 45);
		press('7');
		waitFor("the win", 5000, inState(9, 6));
		// About 44 s left is under the 50 s limit but not under 25 s, so the tier is 1.
		assertEquals(1, MissionState.resultTier);
		// (300 - 6) / 2 = 147 points, times 10.
		assertEquals(1470, MissionState.roundScore);
		leaveCompleteScreen();
		route(4, 44, 68);
		talkToResults(2);
		confirmResults();
		// Mission 13 (limits 15 and 8 s of 30) is won when its time runs out.
		route(3, 56, 74);
		playFor(5, 0);
		idleUntil("the win", inState(13, 6));
		// No time is left, which is under both limits, so the tier is 2.
		assertEquals(2, MissionState.resultTier);
		// (300 - 6) / 4 = 73 after the integer division, times 10.
		assertEquals(730, MissionState.roundScore);
	}
}
