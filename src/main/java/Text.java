import java.util.Vector;

/**
 * The string table, read once from /text.txt: one string a line, the first line holding id 0.
 * Ids past the end give an empty string.
 */
public final class Text {

	private static String[] strings;

	public static String get(int id) {
		if (strings == null) {
			String all = "";
			try {
				all = new String(ResourceStore.readResource("/text.txt"), "UTF-8");
			} catch (Exception e) {
			}

			Vector lines = new Vector();
			int start = 0;
			for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
				lines.addElement(all.substring(start, end));
			}
			lines.addElement(all.substring(start));
			strings = new String[lines.size()];
			lines.copyInto(strings);
		}
		return id >= 0 && id < strings.length ? strings[id] : "";
	}
}
