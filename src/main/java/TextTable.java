import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Line-based UTF-8 text: a line "[X]" opens section X, each later line is one entry, numbered from
 * 0 within its section, and the two characters \n in an entry become a line break.
 */
public final class TextTable {
	public Hashtable entries = new Hashtable();

	public TextTable() {
	}

	/** A missing file throws (a NullPointerException from the null stream). */
	public TextTable(String file, boolean unused) throws IOException {
		String text = new String(read(file), "UTF-8");
		Vector lines = null;
		for (int start = 0, end; start < text.length(); start = end + 1) {
			// The last line may end without a line break.
			if ((end = text.indexOf('\n', start)) < 0)
				end = text.length();
			String line = text.substring(start, end);
			// A carriage return stays in the line, so a header line ending in "\r" is read as an
			// entry.
			if (line.startsWith("[") && line.endsWith("]")) {
				// A repeated header starts its section over. An entry line before the first header
				// throws, since there is no section for it yet.
				entries.put(line.substring(1, line.length() - 1), lines = new Vector());
				continue;
			}
			for (int i; (i = line.indexOf("\\n")) >= 0;)
				line = line.substring(0, i) + '\n' + line.substring(i + 2);
			lines.addElement(line);
		}
		for (Enumeration e = entries.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Vector v = (Vector) entries.get(key);
			String[] strings = new String[v.size()];
			v.copyInto(strings);
			entries.put(key, strings);
		}
	}

	/**
	 * Reads a whole resource; in the default package a name without "/" also resolves to the jar
	 * root. BitmapFont reads its PNG through this too.
	 */
	static byte[] read(String file) throws IOException {
		InputStream in = TextTable.class.getResourceAsStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
		return out.toByteArray();
	}

	public String[] getStrings(String section) {
		return (String[]) entries.get(section);
	}
}
