/*
 * Reads the resource once, in the constructor, into a Hashtable of trimmed keys and values that
 * get and getInt look up.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the key=value lines of a JAR resource, such as net.ini.
 */
public final class StringTable {

	private Hashtable values = new Hashtable();

	public StringTable(String resource) {
		try {
			InputStream in = getClass().getResourceAsStream("/" + resource);
			StringBuffer line = new StringBuffer();
			int c = 0;
			while(c != -1) {
				c = in.read();
				if(c == '\n' || c == -1) {
					String s = line.toString().trim();
					// Lines with no '=' or a leading one are skipped, and a repeated key keeps its
					// last value.
					int i = s.indexOf('=');
					if(i > 0)
						values.put(s.substring(0, i).trim(), s.substring(i + 1).trim());
					line.setLength(0);
				} else
					line.append((char)c);
			}
			in.close();
		} catch(Exception err) {
			System.out.println("Error loading " + resource);
		}
	}

	public String get(String key) {
		return (String)values.get(key);
	}

	public int getInt(String key, int defaultValue) {
		try {
			// parseInt throws on a null or non-numeric value, which yields defaultValue.
			return Integer.parseInt(get(key));
		} catch(Exception err) {
			return defaultValue;
		}
	}
}
