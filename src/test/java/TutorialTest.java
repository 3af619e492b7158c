import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New game: the tutorial's dialogs, flag and race (driven, no cheat), then the save and free roam. */
public class TutorialTest extends Harness {
	@Test
	public void newGameRunsTheTutorialIntoFreeRoam() throws Exception {
		toMainMenu();
		press(FIRE);
		// The tutorial is entered and opens with its first dialog (script 0).
		assertEquals(0, MissionState.currentMission);
		assertEquals('d', Game.mode);
		assertEquals(0, MissionState.scriptId);
		closeDialogs();
		// Each touch of the flag moves it on and claims rewards 0..4, which run scripts 2..6.
		touchTutorialFlags();
		// The start countdown holds the car in neutral; then one lap through gates 10, 24, 34, 20.
		sleep(3000);
		int[][] route = { { 40, 28 }, { 76, 40 }, { 48, 76 }, { 28, 44 } };
		for (int[] p : route)
			driveTo(cell(p[0]), cell(p[1]), 4, 5);
		gear(0);
		waitFor("the race won", 5000, inState(0, 6));
		// Scripts 7 and 8 talk; 9 and 10 lead to the save and free roam.
		StringBuilder dialogs = new StringBuilder();
		// At most 40 rounds, so without dialogs this gives up after about 8 seconds of 200 ms
		// sleeps; it ends early once mode is 'p' with no script running.
		for (int i = 0; i < 40 && !(Game.mode == 'p' && !MissionState.isScriptRunning()); i++) {
			if (Game.mode == 'd') {
				dialogs.append(MissionState.scriptId).append(' ');
				press(FIRE);
			} else
				sleep(200);
		}
		// Only script ids seen in dialog mode are collected, each followed by a space.
		assertEquals("7 8 ", dialogs.toString());
		assertEquals(-1, MissionState.currentMission);
		assertEquals(null, MissionState.active);
		// Opening with false never creates the store, so this throws RecordStoreNotFoundException
		// unless the game has already saved.
		RecordStore store = RecordStore.openRecordStore("carshi", false);
		byte[][] saved = Game.decodeRecords(new ByteArrayInputStream(store.getRecord(4)));
		store.closeRecordStore();
		assertEquals(1, saved[0][0] & 1);
		assertEquals(6, saved[1][0]);
		// The first mission of each of slots 0..5 is on offer.
		assertArrayEquals(new int[] { 1, 2, 9, 8, 3, 13, -1 }, MissionState.slotMissions);
	}
}
