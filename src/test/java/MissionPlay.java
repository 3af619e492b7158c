import static org.junit.Assert.assertEquals;

/**
 * Helpers for playing missions from free roam: routes on stage 0 and to stage 1, the people at
 * the slots, the game clock run ahead while the player idles, and the screens after a loss and a
 * win.
 */
public abstract class MissionPlay extends Harness {
	/** A new game into free roam, then a slow turn away from the wall block ahead of the hero. */
	static void startFreeRoam() {
		newGameIntoFreeRoam();
		// Gear 2 gives a slow turn.
		driveTo(cell(22), cell(40), 3, 2);
	}

	/** Drives in gear g through the cells given as x, y pairs, passing each within 3 cells. */
	static void route(int g, int... cells) {
		for (int i = 0; i < cells.length; i += 2)
			driveTo(cell(cells[i]), cell(cells[i + 1]), 3, g);
	}

	/** Stops in front of the person at slot (coming from above) and talks: a dialog opens. */
	static void talkAt(int slot) {
		// The person at slot stands at cell 14 + 12 * slot, on row 80; slot 4 is at cell 62.
		driveTo(cell(14 + 12 * slot), cell(80), 1, 3);
		gear(0);
		// Fire is repeated until the talk opens a dialog.
		pressUntil(FIRE, "a dialog", new Condition() {
			public boolean holds() {
				return Game.mode == 'd' || Game.mode == 'y';
			}
		});
	}

	/**
	 * Accepts the offer of the person at slot and closes the dialogs that follow. Fire closes a
	 * dialog on its last page only: down first pages the longer offers (of missions 9, 15, 24).
	 */
	static void accept(int slot) {
		talkAt(slot);
		assertEquals('y', Game.mode);
		press(DOWN);
		closeDialogs();
	}

	/**
	 * From a slot on stage 0 (slowly first: the people stand just below) through the exit on the
	 * right into stage 1, where an accepted mission of stage 1 starts.
	 */
	static void toStageOne() {
		driveTo(cell(36), cell(74), 2, 2);
		route(5, 48, 56, 80, 50);
		// A reach of 0 is never met, so only the change of stage ends the drive.
		driveTo(cell(95), cell(48), 0, 5, new Condition() {
			public boolean holds() {
				return Game.stage == 1;
			}
		});
		closeDialogs();
	}

	/** Through the exit on the left of stage 1 back to stage 0, then to its middle. */
	static void backFromStageOne() {
		driveTo(cell(8), cell(24), 2, 3);
		driveTo(cell(0), cell(24), 0, 4, new Condition() {
			public boolean holds() {
				return Game.stage == 0;
			}
		});
		closeDialogs();
		route(5, 48, 56);
	}

	/**
	 * Waits with no key held, only closing dialogs, until c holds, while the game clock is pushed
	 * ahead so that the game runs its 62 ms steps about ten times as fast; afterwards the clock is
	 * put more than a second back, which makes the game restart it from now.
	 */
	static void idleUntil(String what, Condition c) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!c.holds()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				if (Game.mode == 'd')
					press(FIRE);
				// Pushes the game's last tick 40 ms ahead every 4 ms, so its 62 ms steps run about
				// ten times as fast.
				Game.lastTick += 40;
				sleep(4);
			}
		} finally {
			// In finally, so the clock is put back even when the wait times out.
			do {
				Game.lastTick = System.currentTimeMillis() - 5000;
				sleep(50);
			} while (Game.lastTick > System.currentTimeMillis() + 1100);
		}
	}

	/** Idles to the loss of mission: the result panel opens; its retry row starts play again. */
	static void loseAndRetry(int mission) {
		idleUntil("the loss", inState(mission, 7));
		waitFor("the result panel", 5000, new Condition() {
			public boolean holds() {
				return Game.screen == 'F';
			}
		});
		press(FIRE);
		closeDialogs();
		// State 5: the mission is in play again.
		assertEquals(5, missionState(mission));
	}

	/**
	 * After a win: past the complete screen and the scripts and dialog that follow it. The
	 * complete screen takes any key, so no key may be pressed between the win and this.
	 */
	static void leaveCompleteScreen() {
		waitFor("the complete screen", 10000, new Condition() {
			public boolean holds() {
				// 'b' is the complete screen.
				return Game.mode == 'b';
			}
		});
		pressUntil(FIRE, "the end of the complete screen", new Condition() {
			public boolean holds() {
				return Game.mode != 'b';
			}
		});
		closeDialogs();
	}

	/** Talks to the person at slot about the won mission: its results screen opens. */
	static void talkToResults(int slot) {
		talkAt(slot);
		press(FIRE);
		// 'a' is the results screen.
		assertEquals('a', Game.mode);
	}

	/** Completes the count-up and confirms the results: play goes on. */
	static void confirmResults() {
		pressUntil(FIRE, "play after the results", new Condition() {
			public boolean holds() {
				return Game.mode == 'p';
			}
		});
	}

	/** Opens the pause menu, which holds the game. */
	static void pause() {
		pressUntil(SOFT_RIGHT, "the pause menu", new Condition() {
			public boolean holds() {
				return Game.screen == 'G';
			}
		});
	}

	/**
	 * Accepts the mission offered at slot 0, wins it with the cheat key 7 (cheat mode on) once it
	 * plays, and collects its results at slot 0; this unlocks the next mission there.
	 */
	static void winAtSlotZeroWithCheat() {
		int mission = MissionState.slotMissions[0];
		accept(0);
		waitFor("play", 10000, inState(mission, 5));
		press('7');
		waitFor("the win", 5000, inState(mission, 6));
		leaveCompleteScreen();
		// Back from stage 1 (mission 7) the hero stands at the right edge, facing its exit.
		if (Game.hero.getX() > cell(60)) {
			driveTo(cell(84), cell(44), 2, 1);
			route(5, 48, 56);
		}
		// Comes to slot 0 from above, as talkAt expects.
		route(4, 24, 58);
		talkToResults(0);
		confirmResults();
	}
}
