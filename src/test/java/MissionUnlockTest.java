import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mission unlocking: required completion flags, the slot each unlocked or offered mission is mapped to, and the bonus flag. */
public class MissionUnlockTest extends Harness {
	@BeforeClass
	public static void start() {
		boot();
	}

	/** Loads a table with the given completion flags and records of state, slot, area, required flags. */
	static void load(int[] flags, int[][] records) {
		byte[] completed = new byte[flags.length];
		for (int i = 0; i < flags.length; i++)
			completed[i] = (byte) flags[i];
		// Each record is state, slot and area, then one byte per completion-flag byte; with two
		// flag bytes that is 3 + 2 = 5 bytes, as recordSize confirms below.
		int size = 3 + flags.length;
		byte[] table = new byte[records.length * size];
		for (int m = 0; m < records.length; m++)
			for (int i = 0; i < size; i++)
				table[m * size + i] = (byte) records[m][i];
		MissionState.loadMissions(new byte[][] { completed, table });
	}

	static final int[][] TABLE = {
			{ -1, 2, 0, 0, 0 }, // 0: nothing required, slot 2
			{ -1, 3, 0, 1, 0 }, // 1: needs mission 0, slot 3
			{ 1, 4, 0, 1, 0 }, // 2: saved on offer, slot 4
			{ 6, 5, 0, 0, 0 }, // 3: won, not offered
			{ -1, -1, 0, 0, 0 }, // 4: unlocked without a slot
			{ -1, 0, 0, 1, 6 } }; // 5: needs missions 0, 9 and 10, slot 0

	@Test
	public void requiredFlagsUnlockMissionsIntoTheirSlots() {
		load(new int[] { 0, 0 }, TABLE);
		assertEquals(5, MissionState.recordSize);
		// Slot 2 holds mission 0 and slot 4 holds mission 2; mission 1 lacks bit 0, mission 3 is
		// won and mission 4 has no slot.
		assertArrayEquals(new int[] { -1, -1, 0, -1, 2, -1, -1 }, MissionState.slotMissions);
		assertEquals(0, missionState(0));
		assertEquals(-1, missionState(1));
		assertEquals(0, missionState(4));
		assertEquals(-1, missionState(5));
		// Extra completed bits do not matter; every required bit must be set.
		load(new int[] { 3, 2 }, TABLE);
		assertEquals(0, missionState(1));
		assertEquals(-1, missionState(5));
		assertArrayEquals(new int[] { -1, -1, 0, 1, 2, -1, -1 }, MissionState.slotMissions);
		load(new int[] { 1, 6 }, TABLE);
		assertEquals(0, missionState(5));
		assertEquals(5, MissionState.slotMissions[0]);
	}

	@Test
	public void theBonusNeedsMission29() {
		int[][] none = {};
		// Mission 29 is bit 5 of byte 3 (3 * 8 + 5), so ~32 sets every flag but that one.
		load(new int[] { -1, -1, -1, ~32 }, none);
		assertFalse(MissionState.isBonusUnlocked());
		load(new int[] { 0, 0, 0, 32 }, none);
		assertTrue(MissionState.isBonusUnlocked());
	}
}
