import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Util {

	private static Random random = new Random();

	// Gives 0..n-1.
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	// Gives min..max, both ends included.
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	// The clock in milliseconds.
	public static long tick() {
		return System.currentTimeMillis();
	}

	// The game has one font, id 0: the device's default.
	public static int measureText(byte font, String text) {
		return Font.getDefaultFont().stringWidth(text);
	}

	// drawString takes no VCENTER, so a VCENTER line is moved up by half its height and drawn
	// from its top.
	public static void drawText(Graphics g, String text, int x, int y, int font, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= Font.getDefaultFont().getHeight() >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		g.drawString(text, x, y, anchor);
	}
}
