import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

/** Menus, the first mission's offer and win, and the record store, for the progress tests. */
public abstract class ProgressHarness extends MenuHarness {
	/** Game keeps its menus, sound switch, unlock level, progress and final tally private. */
	static Object gameField(String name) {
		try {
			Field field = Game.class.getDeclaredField(name);
			field.setAccessible(true);
			// The fields are static, so there is no instance to read from.
			return field.get(null);
		} catch (Exception e) {
			// Any reflection failure becomes a test failure rather than a checked exception.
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

	static void waitForMode(char mode, char screen) {
		waitFor("mode " + mode + " screen " + screen, 15000, () -> Game.mode == mode && Game.screen == screen);
	}

	static void openGameMenu() {
		press(SOFT_RIGHT);
		waitForMode('p', 'G');
	}

	static void waitForMissionState(int mission, int state) {
		waitFor("mission " + mission + " in state " + state, 15000, inState(mission, state));
	}

	/** Drives from the middle of stage 0 to the stop of slot 0 (12, 86), clear of walls and pickups. */
	static void driveToSlotZero() {
		// Farther than 6 cells (6 << 14 position units) from the stop, it drives there by way of
		// (14, 40); nearer, it only stops.
		if (Math.hypot(Game.hero.getX() - cell(12), Game.hero.getY() - cell(86)) > 6 << 14) {
			driveTo(cell(14), cell(40), 2, 3);
			driveTo(cell(12), cell(82), 2, 3);
		}
		// The car must stand still for the next FIRE to talk to the slot.
		gear(0);
	}

	/** Talks to slot 0, accepts mission 1 and closes its dialogs until it plays. */
	static void acceptMissionOne() {
		press(FIRE);
		press(SOFT_LEFT);
		closeDialogs();
		// State 5 means the mission is playing.
		waitForMissionState(1, 5);
	}

	/** Queues a win with the cheat keys and waits for it. */
	static void winByCheat(int mission) {
		// toggleCheat flips the switch, so it is only called while the cheat is off.
		if (!GameCanvas.cheatEnabled)
			toggleCheat();
		press('7');
		// State 6 means the mission is won.
		waitForMissionState(mission, 6);
	}

	/** After a won mission: past the mission-complete screen, back to the caller, into the results. */
	static void talkToCallerForResults() {
		waitForMode('b', ' ');
		waitForPieces();
		press(FIRE);
		closeDialogs();
		driveToSlotZero();
		press(FIRE);
		waitForMode('d', ' ');
		press(FIRE);
		waitForMode('a', ' ');
	}

	/** The mission-complete screen takes a key once all its pieces are in. */
	static void waitForPieces() {
		waitFor("the pieces", 10000, () -> Game.pieceIndex >= 24);
	}

	/** Record id of the store, decoded; no entries when it is empty. */
	static byte[][] storedRecord(int id) throws Exception {
		return Game.decodeRecords(new ByteArrayInputStream(record(id)));
	}
}
