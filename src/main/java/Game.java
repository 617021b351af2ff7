import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the world once, places the first units and runs the world's loop while the
 * game is not paused.
 */
public final class Game extends MIDlet implements Runnable {

	// classId, team, gridX, gridY, held item, typeId
	private static final byte[][] startUnits = { { 0, 0, 1, 5, 1, 0 }, { 4, 0, 2, 5, 33, 1 }, { 12, 1, 0, 6, 11, 3 },
		{ 6, 2, 4, 1, 18, 101 }, { 9, 2, 5, 2, 33, 102 }, { 15, 2, 3, 0, 25, 104 } };

	private World world;
	private volatile Thread loop;

	protected void startApp() {
		if (world == null) {
			world = new World();
			Unit.world = world;
			for (int i = 0; i < startUnits.length; i++) {
				byte[] row = startUnits[i];
				Unit unit = Unit.spawn(row[0], row[1], row[2], row[3]);
				unit.heldItem = row[4];
				unit.typeId = row[5];
				Unit.applyLevelBonus(unit);
			}
		}
		Display.getDisplay(this).setCurrent(world);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			world.update();
			world.repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
}
