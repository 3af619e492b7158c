import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu shows continue only with a save and records only once a mission was played; a
 * mission started from the records sets the unlock level by its number: 1 up to mission 4, 2 up
 * to 12, 3 after, and the warning from mission 9 on.
 */
public class SelectMenuRulesTest extends ProgressHarness {
	@Test
	public void menuRowsAndSelectMenuStarts() {
		toMainMenu();
		assertFalse(menuHas(8));
		assertFalse(menuHas(9));
		// Missions 4, 5, 12 and 13 count as played (grade 1); the stats screen leads back to the menu.
		byte[][] progress = (byte[][]) gameField("progressData");
		// Each pick is a mission, its category's row item and the unlock level it should set.
		int[][] picks = { { 4, 29, 1 }, { 5, 30, 2 }, { 12, 30, 2 }, { 13, 34, 3 } };
		for (int[] pick : picks)
			progress[pick[0]][0] = 1;
		choose(10);
		press(FIRE);
		waitForMode('n', 'M');
		// With no save, continue still stays off the menu.
		assertFalse(menuHas(8));
		for (int[] pick : picks) {
			choose(9);
			waitForMode('n', 'U');
			choose(pick[1]);
			waitForMode('n', 'X');
			// A mission's row item is 47 plus its number.
			choose(47 + pick[0]);
			assertEquals(' ', Game.screen);
			assertEquals(pick[0], MissionState.currentMission);
			assertEquals(6, MissionState.callerSlot);
			assertEquals(pick[2], gameField("unlockLevel"));
			// The warning shows from mission 9 on.
			assertEquals(pick[0] >= 9, Game.warning);
			closeDialogs();
			openGameMenu();
			choose(37);
			waitForMode('n', 'M');
			assertTrue(menuHas(9));
		}
	}
}
