/*
 * Shared fixture for the tests: one headless emulator start fills Unit.world, which the tests read
 * through the static world field. spawn records each unit it adds so the @After step removes it,
 * leaving the map as the game placed it; the static helpers build units outside the world, read
 * pixels and wait for the loop thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;

/** Starts the real Game headless once for the whole run; the units a test spawns are taken out after it. */
public abstract class GameTestCase {

	static World world;
	Vector spawned = new Vector();

	@BeforeClass
	public static void startGame() throws Exception {
		// Game.startApp sets Unit.world, so a non-null value means an earlier test class already
		// started the emulator.
		if (Unit.world == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Game" });
		}
		world = Unit.world;
	}

	@After
	public void removeSpawned() {
		for (int i = 0; i < spawned.size(); i++) {
			((Unit) spawned.elementAt(i)).remove();
		}
	}

	Unit spawn(int classId, int team, int x, int y) {
		Unit unit = Unit.spawn((byte) classId, (byte) team, x, y);
		spawned.addElement(unit);
		return unit;
	}

	// A unit that is not in the world.
	static Unit loose(int classId, int team, int x, int y) {
		return Unit.spawn((byte) classId, (byte) team, x, y, false);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; the mask drops alpha so results compare with the 0xRRGGBB colours the
		// game sets.
		return rgb[0] & 0xffffff;
	}

	static Image drawn(Unit unit, int width) {
		Image image = Image.createImage(width, 24);
		unit.draw(image.getGraphics(), 0, 0);
		return image;
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		// Polls every 5 ms up to 2000 times, then checks once more so a condition that turns true
		// on the last sleep still passes.
		for (int i = 0; i < 2000 && !condition.holds(); i++) {
			Thread.sleep(5);
		}
		if (!condition.holds()) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	interface Condition {
		boolean holds();
	}
}
