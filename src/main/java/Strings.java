import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's text table. The resource is UTF-8 text with one string a line; line N is index N.
 */
public final class Strings {
	static String[] strings;

	static void load(String name) throws IOException {
		InputStream is = Strings.class.getResourceAsStream(name);
		if (is == null)
			throw new IOException(name + ": File not found");
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			int c;
			while ((c = reader.read()) >= 0) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
		} finally {
			reader.close();
		}
		if (line.length() > 0)
			lines.addElement(line.toString());
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}
}
