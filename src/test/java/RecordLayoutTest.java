import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Layouts: record bundles with base-128 lengths, the saved run, and game_menu.bin's integers. */
public class RecordLayoutTest extends MenuHarness {
	static InputStream bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte) values[i];
		return new ByteArrayInputStream(data);
	}

	@BeforeClass
	public static void start() {
		toMainMenu();
	}

	@Test
	public void bundles() {
		// A count of 2, then an entry of length 1 holding 5, then an entry of length 0.
		byte[][] two = Game.decodeRecords(bytes(2, 1, 5, 0));
		assertEquals(2, two.length);
		assertArrayEquals(new byte[] { 5 }, two[0]);
		assertEquals(0, two[1].length);
		// A length of 300 takes two bytes, the high 7 bits first with bit 7 set.
		int[] long300 = new int[303];
		long300[0] = 1;
		// 300 = 2 * 128 + 44, so the bytes are 0x80 | 2, then 0x2C (44).
		long300[1] = 0x82;
		long300[2] = 0x2C;
		// The data starts after the three header bytes, so entry[299] is long300[302].
		long300[302] = 9;
		byte[] entry = Game.decodeRecords(bytes(long300))[0];
		assertEquals(300, entry.length);
		assertEquals(9, entry[299]);
		// No entries: always the one shared instance, which callers tell apart with ==.
		assertSame(Game.decodeRecords(bytes(0)), Game.decodeRecords(bytes(0)));
		assertEquals(0, Game.decodeRecords(bytes(0)).length);
	}

	@Test
	public void saveWritesRecordsTwoAndFour() throws Exception {
		Game.score = 12340;
		Game.saveProgress();
		// Record 2: one 3-byte entry, score / 10 big-endian (1234 = 4, 210), then the unlock level.
		assertArrayEquals(new byte[] { 1, 3, 4, (byte) 210, 0 }, record(2));
		// Record 4: the completed flags, then 224 bytes of mission data, a length of 0x81 0x60.
		byte[] run = record(4);
		// Count, first length, 4 flag bytes, two length bytes, data; 0x81 0x60 is 1 * 128 + 96 =
		// 224.
		assertEquals(1 + 1 + 4 + 2 + 224, run.length);
		// Masked because Java bytes are signed.
		assertEquals(0x81, run[6] & 0xFF);
		assertEquals(0x60, run[7]);
		byte[][] read = Game.decodeRecords(new ByteArrayInputStream(run));
		assertArrayEquals(MissionState.saveState()[0], read[0]);
		assertArrayEquals(MissionState.missionData, read[1]);
		// The main menu finds the save and opens on its continue row; cleared, it is gone.
		choose(17);
		press(SOFT_RIGHT);
		assertEquals(8, selectedItem());
		Game.clearSaves();
		// A single 0 byte is a bundle with no entries.
		assertArrayEquals(new byte[] { 0 }, record(4));
		choose(17);
		press(SOFT_RIGHT);
		assertEquals(7, selectedItem());
	}

	@Test
	public void menuFileIntegers() throws Exception {
		Method read = Game.class.getDeclaredMethod("readVarInt", InputStream.class);
		read.setAccessible(true);
		assertEquals(5, read.invoke(null, bytes(5)));
		// From 128 on: 15 bits in two bytes, of which bit 14 is the sign.
		assertEquals(300, read.invoke(null, bytes(0x81, 0x2C)));
		assertEquals(16383, read.invoke(null, bytes(0xBF, 0xFF)));
		assertEquals(-1, read.invoke(null, bytes(0xFF, 0xFF)));
		assertEquals(-16384, read.invoke(null, bytes(0xC0, 0x00)));
		// The end of the file is an IOException, which leaves the screen as it was.
		for (InputStream end : new InputStream[] { bytes(), bytes(0x81) })
			try {
				// Reflection wraps the thrown IOException; bytes(0x81) ends after the first byte
				// of a two-byte value.
				read.invoke(null, end);
				fail();
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof IOException);
			}
	}
}
