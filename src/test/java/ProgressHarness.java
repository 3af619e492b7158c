import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

/** Menus, the first mission's offer and win, and the record store, for the progress tests. */
public abstract class ProgressHarness extends Harness {
	/** Game's private menu rows and cursor have no public reader. */
	static Object gameField(String name) {
		try {
			Field field = Game.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int[][] menuRows() {
		return (int[][]) gameField("menuItems");
	}

	static boolean menuHas(int item) {
		for (int[] row : menuRows())
			if (row[0] == item)
				return true;
		return false;
	}

	/** Moves the menu cursor down to the row of item and confirms it. */
	static void choose(final int item) {
		pressUntil(DOWN, "menu row " + item, new Condition() {
			public boolean holds() {
				return menuRows()[(Integer) gameField("selectedRow")][0] == item;
			}
		});
		press(FIRE);
	}

	static void waitForMode(final char mode, final char screen) {
		waitFor("mode " + mode + " screen " + screen, 15000, new Condition() {
			public boolean holds() {
				return Game.mode == mode && Game.screen == screen;
			}
		});
	}

	/** Back in play opens the in-game menu. */
	static void openGameMenu() {
		press(SOFT_RIGHT);
		waitForMode('p', 'G');
	}

	static int missionState(int mission) {
		return MissionState.readMissionByte(mission, MissionState.OFF_STATE);
	}

	static void waitForMissionState(final int mission, final int state) {
		waitFor("mission " + mission + " in state " + state, 15000, new Condition() {
			public boolean holds() {
				return missionState(mission) == state;
			}
		});
	}

	/** Drives from the middle of stage 0 to the stop of slot 0, clear of walls and pickups. */
	static void driveToSlotZero() {
		driveTo(cell(14), cell(40), 2, 3);
		driveTo(cell(14), cell(80), 2, 3);
	}

	/** Talks to slot 0, accepts mission 1 and closes its dialogs until it plays. */
	static void acceptMissionOne() {
		press(FIRE);
		press(SOFT_LEFT);
		closeDialogs();
		waitForMissionState(1, 5);
	}

	/** Queues a win with the cheat keys and waits for it. */
	static void winByCheat(int mission) {
		if (!GameCanvas.cheatEnabled)
			for (int key : new int[] { '#', '0', '0', '*' })
				press(key);
		press('7');
		waitForMissionState(mission, 6);
	}

	/** Record index of the store 'carshi', decoded; no entries when it is empty. */
	static byte[][] storedRecord(int index) {
		try {
			RecordStore store = RecordStore.openRecordStore("carshi", false);
			byte[] data = store.getRecord(index);
			store.closeRecordStore();
			return Game.decodeRecords(new ByteArrayInputStream(data == null ? new byte[1] : data));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
