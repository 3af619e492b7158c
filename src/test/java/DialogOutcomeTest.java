import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Talking to a slot: the text picked for each mission state, and what the answer does in each state. */
public class DialogOutcomeTest extends Harness {
	/** The dialog's text (Game keeps it private). */
	static String shownText() throws Exception {
		// currentText is static, so the field is read with a null instance.
		Field f = Game.class.getDeclaredField("currentText");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** Presses slot and checks the dialog shows text id in mode 'y' (an offer) or 'd'. */
	static void talk(int slot, int id, char mode) throws Exception {
		MissionState.onSlotPressed(slot);
		assertEquals(Game.getText('D', id), shownText());
		assertEquals(mode, Game.mode);
	}

	@Test
	public void answersMoveTheMissionStateAndTheTextFollowsIt() throws Exception {
		toMainMenu();
		MissionState.loadMissions(null);
		// Slot 1 offers mission 2, whose texts are 20 + 2 * 20 + state; slot 0 offers mission 1.
		talk(1, 60, 'y');
		// Declining the offer moves mission 2 to state 3 (text 63); declining again puts it back
		// on offer (state 1, text 61).
		MissionState.handleDialogResult(false);
		assertEquals(3, missionState(2));
		assertEquals(Game.getText('D', 63), shownText());
		MissionState.handleDialogResult(false);
		assertEquals(1, missionState(2));
		talk(1, 61, 'y');
		MissionState.handleDialogResult(true);
		assertEquals(2, missionState(2));
		assertEquals(Game.getText('D', 62), shownText());
		MissionState.handleDialogResult(true);
		assertEquals(4, missionState(2));
		assertEquals(2, MissionState.currentMission);
		assertEquals(1, MissionState.callerSlot);
		// While mission 2 is on, another slot says so (+8) and its answer is ignored.
		talk(0, 68, 'd');
		MissionState.handleDialogResult(true);
		assertEquals(0, missionState(1));
		// Entered and playing share a text and ignore the answer.
		talk(1, 65, 'd');
		MissionState.handleDialogResult(true);
		assertEquals(4, missionState(2));
		// Lost: back on offer, and no mission is current.
		MissionState.missionData[2 * MissionState.recordSize] = 7;
		talk(1, 67, 'd');
		MissionState.handleDialogResult(true);
		assertEquals(1, missionState(2));
		assertEquals(-1, MissionState.currentMission);
		assertEquals(-1, MissionState.callerSlot);
		// An offer cannot be answered while another slot holds the caller.
		MissionState.callerSlot = 3;
		talk(1, 61, 'y');
		MissionState.handleDialogResult(true);
		assertEquals(1, missionState(2));
		MissionState.callerSlot = -1;
		// Slot 6 has nothing (10 + slot) until mission 29 is won, then the bonus line 17.
		talk(6, 16, 'd');
		// Sets the save bit that the comment above ties to mission 29 being won.
		MissionState.saveState()[0][3] |= 32;
		talk(6, 17, 'd');
		// Won: the results screen, the slot is freed and the next mission of the group (5) takes it.
		MissionState.missionData[2 * MissionState.recordSize] = 6;
		MissionState.saveState()[0][0] |= 4;
		// The loss reset both to -1, so they are set again as a mission in play would have them.
		MissionState.currentMission = 2;
		MissionState.callerSlot = 1;
		talk(1, 66, 'd');
		MissionState.handleDialogResult(true);
		assertEquals('a', Game.mode);
		assertEquals(-1, MissionState.callerSlot);
		assertEquals(5, MissionState.slotMissions[1]);
		assertEquals(0, missionState(5));
	}
}
