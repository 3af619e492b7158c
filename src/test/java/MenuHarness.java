import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Helpers for the tests of the menus, screens, texts and saves. */
public abstract class MenuHarness extends Harness {
	/** The item of the menu row under the cursor: Game keeps its rows and cursor private. */
	static int selectedItem() {
		try {
			Field rows = Game.class.getDeclaredField("menuItems"), row = Game.class.getDeclaredField("selectedRow");
			rows.setAccessible(true);
			row.setAccessible(true);
			// Column 0 of a menu row holds its item id.
			return ((int[][]) rows.get(null))[row.getInt(null)][0];
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Moves the cursor down to the row of item and confirms it. Menu frames alternate between
	 * about 130 and 15 ms, so a 400 ms press may move the cursor twice; 200 ms moves it once.
	 */
	static void choose(int item) {
		for (int i = 0; i < 20 && selectedItem() != item; i++)
			hold(DOWN, 200);
		assertEquals(item, selectedItem());
		press(FIRE);
	}

	/** What the game draws now, as 0xRRGGBB pixels. */
	static int[] frame() {
		int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
		Image image = Image.createImage(width, height);
		// Renders into an off-screen image instead of reading the display.
		Game.render(image.getGraphics());
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xFFFFFF;
		return pixels;
	}

	/** The number of pixels of the colour in rows top to bottom - 1. */
	static int count(int[] pixels, int colour, int top, int bottom) {
		int n = 0;
		// The pixels run row after row, screenWidth to a row.
		for (int i = top * GameCanvas.screenWidth; i < bottom * GameCanvas.screenWidth; i++)
			if (pixels[i] == colour)
				n++;
		return n;
	}

	/** Record id of the store 'carshi' as stored. */
	static byte[] record(int id) throws Exception {
		// false: opens the store only if it exists; it is never created here.
		RecordStore store = RecordStore.openRecordStore("carshi", false);
		try {
			return store.getRecord(id);
		} finally {
			// Every open is matched by a close, even when getRecord throws.
			store.closeRecordStore();
		}
	}

	/** The lines of a section of a text file, read apart from the game's TextTable. */
	static String[] section(String file, String name) throws Exception {
		// The text files are read as UTF-8.
		BufferedReader in = new BufferedReader(new InputStreamReader(MenuHarness.class.getResourceAsStream(file), "UTF-8"));
		List<String> lines = null;
		// Collects the lines after the [name] header and stops at the next header.
		for (String line; (line = in.readLine()) != null;)
			if (line.equals("[" + name + "]"))
				lines = new ArrayList<String>();
			else if (line.startsWith("[") && line.endsWith("]") && lines != null)
				break;
			else if (lines != null)
				lines.add(line);
		in.close();
		return lines.toArray(new String[0]);
	}
}
