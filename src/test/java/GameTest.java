/*
 * Checks the started game end to end: the map's size and one terrain cell, that the map screen is
 * shown with units of all three teams, each named and carrying items, and that the loop keeps
 * moving the clock and the animation on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest extends GameTestCase {

	@Test
	public void startBuildsTheMapPlacesUnitsAndKeepsUpdatingAndPainting() throws Exception {
		assertEquals(7, world.cols);
		assertEquals(7, world.rows);
		assertEquals(4, world.terrainAt(3, 2));
		waitFor("the map screen", () -> world.isShown());
		boolean[] teams = new boolean[3];
		for (int i = 0; i < world.units.size(); i++) {
			Unit unit = (Unit) world.units.elementAt(i);
			teams[unit.team] = true;
			assertFalse(unit.name.length() == 0);
			assertFalse(unit.items.isEmpty());
		}
		assertTrue(teams[0] && teams[1] && teams[2]);

		// The tick and frame are read before waiting, so each wait passes only after the loop
		// thread has moved them on again.
		long tick = world.tickCount;
		Unit leader = world.unitAt(1, 5);
		int frame = leader.frame;
		waitFor("an update", () -> world.tickCount > tick);
		waitFor("the next frame", () -> leader.frame != frame);

		// Team 0 keeps the sheet's blue, team 2 is recoloured red, grass shows between them.
		Image screen = Image.createImage(world.pixelWidth, world.pixelHeight);
		world.paint(screen.getGraphics());
		assertEquals(0x2642bb, pixel(screen, 1 * 24 + 12, 5 * 24 + 12));
		assertEquals(0x9e0039, pixel(screen, 4 * 24 + 12, 1 * 24 + 12));
		assertEquals(0x58a040, pixel(screen, 12, 12));
	}
}
