import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu: resume, quit to the main menu, sound, restart and abandon. */
public class GameMenuTest extends ProgressHarness {
	@Test
	public void inGameMenu() {
		newGameIntoFreeRoam();
		// With no mission in play the menu has no restart row.
		openGameMenu();
		// Item 43 (restart) is only listed while a mission is in play.
		assertFalse(menuHas(43));
		choose(39);
		// Item 39 resumes play.
		waitForMode('p', ' ');
		openGameMenu();
		// Item 37 quits to the main menu.
		choose(37);
		waitForMode('n', 'M');
		choose(8);
		closeDialogs();
		driveToSlotZero();
		acceptMissionOne();
		openGameMenu();
		assertTrue(menuHas(43));
		boolean sound = (Boolean) gameField("soundOn");
		choose(40);
		assertEquals(!sound, gameField("soundOn"));
		// Toggling the sound leaves the in-game menu open.
		assertEquals('G', Game.screen);
		// Restart asks first, then plays the mission again from a new start.
		MissionState before = MissionState.active;
		choose(43);
		waitForMode('p', 'Q');
		choose(19);
		closeDialogs();
		// A restart builds a new active mission object rather than reusing the old one.
		assertNotSame(before, MissionState.active);
		assertEquals(5, missionState(1));
		// Abandon asks first, then ends the mission, and its stop offers it again.
		openGameMenu();
		choose(44);
		waitForMode('p', 'V');
		choose(18);
		closeDialogs();
		assertNull(MissionState.active);
		driveToSlotZero();
		press(FIRE);
		// There may be a dialog before the offer, or the offer may come straight away.
		if (Game.mode == 'd') {
			// The caller may first have a word on the given-up mission.
			press(FIRE);
			press(FIRE);
		}
		assertEquals("the abandoned mission on offer again", 'y', Game.mode);
	}
}
