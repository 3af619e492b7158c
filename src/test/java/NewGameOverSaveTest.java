import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game over a save: the main menu asks first; confirming clears the save and restarts the tutorial. */
public class NewGameOverSaveTest extends ProgressHarness {
	@Test
	public void newGameOverASaveAsksThenClearsIt() throws Exception {
		newGameIntoFreeRoam();
		openGameMenu();
		choose(37);
		waitForMode('n', 'M');
		choose(7);
		waitForMode('n', 'Z');
		// Back keeps the save.
		press(SOFT_RIGHT);
		waitForMode('n', 'M');
		assertTrue(storedRecord(4).length > 0);
		choose(7);
		waitForMode('n', 'Z');
		choose(46);
		assertEquals(' ', Game.screen);
		// Once cleared, both the header (record 2) and the run (record 4) decode to no entries.
		assertArrayEquals(new byte[0][], storedRecord(2));
		assertArrayEquals(new byte[0][], storedRecord(4));
		assertEquals(0, MissionState.currentMission);
		// The tutorial, mission 0, is entered again (state 4) with script 0.
		assertEquals(4, missionState(0));
		assertEquals(0, MissionState.scriptId);
	}
}
