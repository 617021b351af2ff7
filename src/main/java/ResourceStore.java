import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Holds resource bytes by name, and the icons of the map screen: 0..12 are the item icons and
 * 13 is the walking trail, all 16x16 cells of /icons.png.
 */
public final class ResourceStore {

	static Hashtable data = new Hashtable();

	public Sprite[] sprites = new Sprite[14];

	public ResourceStore() {
		Sprite sheet = new Sprite("icons", true);
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(sheet, i, 0, 16, 16);
		}
	}

	public static byte[] getData(String name) {
		return (byte[]) data.get(name);
	}

	// Reads "/name.png" and holds its bytes under "name.png", so later loads find them here.
	public static byte[] readImageData(String name) {
		String key = name + ".png";
		byte[] bytes = readResource("/" + key);
		if (bytes != null) {
			data.put(key, bytes);
		}
		return bytes;
	}

	// Null when there is no such resource or it cannot be read.
	static byte[] readResource(String path) {
		try {
			InputStream in = ResourceStore.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
