import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font strip: an indexed PNG holding the glyphs side by side, and a text file in TextTable
 * format whose section "font" gives the glyph height, the characters in strip order and their
 * widths. Each style is a palette row (PLTE payload and CRC) written over the PNG from byte 41.
 */
public final class BitmapFont {
	public int style;
	public int spacing;
	public int lineHeight;
	private final byte[][] palettes;
	private final Image[] images;
	private byte[] png;
	private String chars;
	/** offsets[k] is the x of glyph k in the strip, offsets[k + 1] - offsets[k] its width. */
	private int[] offsets;

	public BitmapFont(byte[][] fontData) {
		palettes = fontData;
		images = new Image[fontData.length];
	}

	public void load(String pngFile, String txtFile) throws IOException {
		png = TextTable.read(pngFile);
		String[] lines = new TextTable(txtFile, false).getStrings("font");
		lineHeight = Integer.parseInt(lines[0]);
		chars = lines[1];
		offsets = new int[chars.length() + 1];
		// The trailing space ends the last width, so every width can be cut up to the next space.
		String widths = lines[2] + " ";
		for (int k = 0, pos = 0, end; k < chars.length(); k++, pos = end + 1) {
			end = widths.indexOf(' ', pos);
			// Widths are summed into x positions. For example, widths "4 6" give offsets 0, 4, 10.
			offsets[k + 1] = offsets[k] + Integer.parseInt(widths.substring(pos, end));
		}
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/** Anchors 17 (TOP|HCENTER), 20 (TOP|LEFT) and 24 (TOP|RIGHT). */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (images[style] == null) {
			// The style's palette is written into the shared PNG bytes before decoding. Each style
			// is decoded once and then cached in images.
			System.arraycopy(palettes[style], 0, png, 41, palettes[style].length);
			images[style] = Image.createImage(png, 0, png.length);
		}
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		for (int i = 0; i < s.length(); i++) {
			int k = glyphOf(s.charAt(i));
			// clipRect only narrows the current clip, so the glyph never draws outside the
			// caller's clip; the clip is restored after each glyph.
			g.clipRect(x, y, offsets[k + 1] - offsets[k], lineHeight);
			// Shifts the whole strip left so that glyph k starts at x.
			g.drawImage(images[style], x - offsets[k], y, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			x += charWidth(s.charAt(i));
		}
	}

	public int stringWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++)
			width += charWidth(s.charAt(i));
		return width;
	}

	/** The advance including spacing; a line break has none. */
	public int charWidth(char c) {
		int k = glyphOf(c);
		// A line break still looks up a glyph, but it adds no advance.
		return c == '\n' ? 0 : offsets[k + 1] - offsets[k] + spacing;
	}

	/** Unknown characters use glyph 0, the space. */
	private int glyphOf(char c) {
		return Math.max(chars.indexOf(c), 0);
	}
}
