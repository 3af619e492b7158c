import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu: resume, sound, restart, abandon and quit to the main menu. */
public class GameMenuTest extends ProgressHarness {
	@Test
	public void inGameMenu() {
		newGameIntoFreeRoam();
		// Back opens the menu; with no mission in play it has no restart row.
		openGameMenu();
		assertFalse(menuHas(43));
		choose(39);
		waitForMode('p', ' ');
		driveToSlotZero();
		acceptMissionOne();
		openGameMenu();
		assertTrue(menuHas(43));
		boolean sound = (Boolean) gameField("soundOn");
		choose(40);
		assertEquals(!sound, gameField("soundOn"));
		assertEquals('G', Game.screen);
		// Restart asks first, then plays the mission again from a new start.
		MissionState before = MissionState.active;
		choose(43);
		waitForMode('p', 'Q');
		choose(19);
		closeDialogs();
		assertNotSame(before, MissionState.active);
		assertEquals(5, missionState(1));
		// Abandon asks first, then ends the mission.
		openGameMenu();
		choose(44);
		waitForMode('p', 'V');
		choose(18);
		closeDialogs();
		assertNull(MissionState.active);
		openGameMenu();
		choose(37);
		waitForMode('n', 'M');
		// The abandoned mission is no longer in play, and its stop still offers it.
		assertTrue(missionState(1) != 4 && missionState(1) != 5);
		assertEquals(1, MissionState.slotMissions[0]);
	}
}
