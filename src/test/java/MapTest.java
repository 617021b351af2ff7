/*
 * Exercises the map side of Unit against the live world: army slots, grid placement and removal,
 * walking with trail effects, the reach flood fill over terrain costs, attack ranges and target
 * lists, summons in world slots 74 to 89, and how units and their info panel are drawn. Spawned
 * units are removed after each test; loose ones never enter the world.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest extends GameTestCase {

	/**
	 * Zeroes the world's shared reach map before a test marks it, since earlier marks would stay
	 * in it.
	 */
	private static void clear(byte[][] map) {
		for (int y = 0; y < map.length; y++) {
			for (int x = 0; x < map[y].length; x++) {
				map[y][x] = 0;
			}
		}
	}

	@Test
	public void spawnsWithAnArmySlotRemovesAndPlaces() {
		// A team 0 unit takes the next slot of army 0 and is placed at 24 pixels a cell, grid (6,
		// 3) giving (144, 72); the team 2 spawn leaves army 0's count as it was.
		int count = world.slotCounts[0];
		Unit unit = spawn(0, 0, 6, 3);
		assertTrue(world.units.contains(unit));
		assertEquals(count, unit.slotIndex);
		assertSame(unit, world.slots[0][count]);
		assertEquals(count + 1, world.slotCounts[0]);
		assertEquals(144, unit.posX);
		assertEquals(72, unit.posY);
		spawn(0, 2, 6, 4);
		assertEquals(count + 1, world.slotCounts[0]);

		// Moving by grid sets posX to 4 × 24 = 96, and unitAt finds the unit only at the new cell;
		// after remove it is found nowhere.
		unit.setGridPosition(4, 4);
		assertEquals(96, unit.posX);
		assertSame(unit, world.unitAt(4, 4));
		assertNull(world.unitAt(6, 3));
		unit.remove();
		assertFalse(world.units.contains(unit));
		assertNull(world.unitAt(4, 4));
	}

	@Test
	public void armySlotsStopAt127() {
		byte count = world.slotCounts[0];
		// With the count forced to 127 both spawns get index 127 and the count stays there rather
		// than wrapping; the finally puts back the real count.
		world.slotCounts[0] = 127;
		try {
			assertEquals(127, spawn(0, 0, 6, 3).slotIndex);
			assertEquals(127, spawn(0, 0, 6, 4).slotIndex);
			assertEquals(127, world.slotCounts[0]);
		} finally {
			world.slotCounts[0] = count;
		}
	}

	@Test
	public void walksAnLPathToAFreeCellBesideAnOccupiedGoalLeavingATrail() throws Exception {
		spawn(0, 0, 4, 4);
		Unit walker = spawn(0, 0, 3, 2);
		// The goal (4, 4) is taken, so the walk is aimed at the free neighbour (3, 4); on the way
		// it drops trail effects that expire.
		walker.moveTo(4, 4, false, true);
		assertEquals(3, walker.targetX);
		assertEquals(4, walker.targetY);
		waitFor("a trail effect", () -> world.effects.size() > 0);
		waitFor("the walk to end", () -> walker.action == 0);
		assertEquals(3, walker.gridX);
		assertEquals(4, walker.gridY);
		assertEquals(96, walker.posY);
		waitFor("the trail to vanish", () -> world.effects.isEmpty());

		// Beside a goal on the map's edge, only cells on the map are taken.
		spawn(0, 0, 0, 3);
		Unit edge = spawn(0, 0, 2, 3);
		// The goal (0, 3) is on the left edge, so the chosen cell is (0, 2) above it.
		edge.moveTo(0, 3, false, true);
		assertEquals(0, edge.targetX);
		assertEquals(2, edge.targetY);
	}

	@Test
	public void walksBackAlongTheReachMap() throws Exception {
		Unit walker = spawn(0, 0, 0, 3);
		walker.movement = 3;
		// markReach fills the cleared world map and moveTo with true walks back along it; findPath
		// from (0, 3) to (3, 3) gives four cells for the three steps.
		clear(world.terrain);
		walker.markReach(world.terrain);
		walker.moveTo(3, 3, true);
		assertEquals(4, walker.findPath(0, 3, 3, 3).size());
		waitFor("the walk to end", () -> walker.action == 0);
		assertEquals(3, walker.gridX);
		assertEquals(3, walker.gridY);
		// 3 × 24 = 72.
		assertEquals(72, walker.posX);
	}

	@Test
	public void reachSpendsTerrainCostsAndEnemiesBlock() {
		// An enemy at (0, 2) and an ally at (2, 0) around a mover with 2 moves: the start holds 3,
		// one grass step 2, two steps 1, and a cell not reached 0.
		spawn(0, 2, 0, 2);
		spawn(0, 1, 2, 0);
		Unit mover = loose(0, 0, 0, 0);
		mover.movement = 2;
		byte[][] reach = new byte[7][7];
		mover.markReach(reach);
		assertEquals(3, reach[0][0]);
		assertEquals(2, reach[0][1]);
		assertEquals(1, reach[0][2]); // an ally's cell costs what an empty one does
		assertEquals(2, reach[1][0]);
		assertEquals(0, reach[1][1]); // forest costs 2
		assertEquals(0, reach[2][0]); // the enemy
	}

	@Test
	public void forestCostDependsOnTheClassGroup() {
		// Starting at (0, 1) with 2 moves, the forest cell (1, 1) ends at 1, 0 and 2 for groups 0,
		// 4 and 5, so forest costs them 2, more than 2, and 1.
		int[] group = { 0, 4, 5 };
		int[] forestReach = { 1, 0, 2 };
		for (int i = 0; i < group.length; i++) {
			Unit mover = loose(group[i] * 3, 0, 0, 1);
			mover.sprite = (byte) group[i];
			mover.movement = 2;
			byte[][] reach = new byte[7][7];
			mover.markReach(reach);
			assertEquals(forestReach[i], reach[1][1]);
		}
	}

	@Test
	public void floodFillCanStopAtTheFirstFreeCell() {
		spawn(0, 0, 4, 3);
		byte[][] reach = new byte[7][7];
		// With its last flag true the fill stops at the first free cell; up is tried first, so (4,
		// 2) gets 2 and the cell below stays 0.
		assertTrue(Unit.floodFill(reach, 4, 3, 3, -1, (byte) 0, (byte) 0, true));
		assertEquals(3, reach[3][4]);
		assertEquals(2, reach[2][4]); // up is tried first
		assertEquals(0, reach[4][4]);
	}

	@Test
	public void marksAttackRangeAndFindsTargets() {
		Unit archer = spawn(15, 0, 6, 3);
		// Item 25 reaches distance 2 only: from (6, 3), (6, 1) is marked 127, nearer cells stay 0
		// and the cell already holding 5 is kept; passing 0 and 1 as the last arguments also marks
		// the unit's own cell.
		archer.heldItem = 25; // range 2..2
		byte[][] reach = new byte[7][7];
		reach[3][4] = 5;
		archer.markRange(reach, 6, 3, -1, -1);
		assertEquals(127, reach[1][6]);
		assertEquals(0, reach[2][6]);
		assertEquals(5, reach[3][4]);
		assertEquals(0, reach[3][6]);
		archer.markRange(reach, 6, 3, 0, 1);
		assertEquals(127, reach[3][6]);

		Unit enemy = spawn(0, 2, 6, 5);
		Unit ally = spawn(0, 1, 5, 4);
		// Three results come back in this order: the unit at (5, 2), a unit with action 4 made for
		// the empty terrain-7 cell at (6, 1) and not added to the world, then the enemy.
		Unit[] foes = archer.findTargets(6, 3, (byte) 0);
		assertEquals(3, foes.length);
		assertSame(world.unitAt(5, 2), foes[0]);
		assertEquals(4, foes[1].action); // the empty terrain-7 cell
		assertEquals(1, foes[1].gridY);
		assertFalse(world.units.contains(foes[1]));
		assertSame(enemy, foes[2]);
		// With the last argument 2 the list holds the ally and the archer itself, and findTargets
		// with 1 finds no one.
		Unit[] friends = archer.findTargetsInRange(6, 3, 0, 2, (byte) 2);
		assertEquals(2, friends.length);
		assertSame(ally, friends[0]);
		assertSame(archer, friends[1]);
		assertEquals(0, archer.findTargets(6, 3, (byte) 1).length);
	}

	@Test
	public void canAttackNeedsRangeAnOpponentAndNoBlockedItem() {
		Unit archer = loose(15, 0, 6, 3);
		archer.heldItem = 25;
		Unit enemy = loose(0, 2, 6, 5);
		Unit ally = loose(0, 1, 6, 5);
		// The enemy is hit at distance 2 only; an ally fails unless the last flag is true, and
		// then passes even one cell away; item 39 blocks the attack whether the archer uses it or
		// the target holds it.
		assertTrue(archer.canAttack(archer.heldItem, enemy, 6, 5, false));
		assertFalse(archer.canAttack(archer.heldItem, enemy, 6, 4, false));
		assertFalse(archer.canAttack(archer.heldItem, ally, 6, 5, false));
		assertTrue(archer.canAttack(archer.heldItem, ally, 6, 4, true));
		assertFalse(archer.canAttack((byte) 39, enemy, 6, 5, false));
		enemy.heldItem = 39;
		assertFalse(archer.canAttack(archer.heldItem, enemy, 6, 5, false));
	}

	@Test
	public void summonsCopiesIntoWorldSlots74To89() {
		// Each copy of the caster joins team 2 hidden, so it is in units but unitAt skips it, and
		// takes typeIds 74 up to 89; a seventeenth gets null.
		assertNull(Unit.createSummon(null));
		Unit caster = loose(5, 0, 3, 3);
		caster.attack = 9;
		caster.level = 4;
		caster.maxHp = 20;
		Unit first = Unit.createSummon(caster);
		spawned.addElement(first);
		assertEquals(74, first.typeId);
		assertEquals(2, first.team);
		assertTrue(first.hasStatus((byte) 1));
		assertEquals(9, first.attack);
		assertEquals(4, first.level);
		assertEquals(20, first.currentHp);
		assertTrue(world.units.contains(first));
		assertNull(world.unitAt(0, 0));
		for (int slot = 75; slot < 90; slot++) {
			Unit summon = Unit.createSummon(caster);
			spawned.addElement(summon);
			assertEquals(slot, summon.typeId);
		}
		assertNull(Unit.createSummon(caster));

		// A dead hidden copy gives its slot back.
		first.currentHp = 0;
		Unit again = Unit.createSummon(caster);
		spawned.addElement(again);
		assertEquals(74, again.typeId);
		assertFalse(world.units.contains(first));
	}

	@Test
	public void drawsVisibleUnitsOnlyShakesStunnedOnesAndShowsTheAttackFrame() {
		Unit unit = loose(0, 0, 1, 0);
		// The unit stands in cell (1, 0), so x 30 falls on its sprite while x 20 is still the
		// mutable image's white.
		assertEquals(0x2642bb, pixel(drawn(unit, 96), 30, 10));
		assertEquals(0xffffff, pixel(drawn(unit, 96), 20, 10));
		// While stunned the sprite is drawn shifted, reaching x 49 after one update and back off
		// it after the next.
		unit.stun(2);
		unit.update();
		assertEquals(0x2642bb, pixel(drawn(unit, 96), 49, 10));
		unit.update();
		assertEquals(0xffffff, pixel(drawn(unit, 96), 49, 10));

		// The attack frame is swapped for icon 0 so its colour shows beginAttack's frame; the
		// finally puts the real frame back for other tests.
		Sprite attackFrame = world.unitSprites[0][0];
		world.unitSprites[0][0] = world.assets.sprites[0];
		try {
			unit.beginAttack();
			assertEquals(0xc8c8c8, pixel(drawn(unit, 96), 30, 10));
		} finally {
			world.unitSprites[0][0] = attackFrame;
		}
		// Action 4 and status 1 each keep the unit from being drawn.
		unit.action = 4;
		assertEquals(0xffffff, pixel(drawn(unit, 96), 30, 10));
		unit.action = 0;
		unit.addStatus((byte) 1);
		assertEquals(0xffffff, pixel(drawn(unit, 96), 30, 10));

		// Past the screen's right edge only sprite 8 is still drawn.
		int width = world.pixelWidth + 30;
		unit = loose(0, 0, 0, 0);
		unit.move(world.pixelWidth + 4, 0);
		assertEquals(0xffffff, pixel(drawn(unit, width), world.pixelWidth + 10, 10));
		unit.sprite = 8;
		unit.move(world.pixelWidth + 4, 0);
		assertEquals(0x2642bb, pixel(drawn(unit, width), world.pixelWidth + 10, 10));
	}

	@Test
	public void drawsTheInfoPanelHpTextAndBar() {
		Unit unit = loose(0, 0, 0, 0);
		unit.maxHp = 20;
		Image image = Image.createImage(176, 24);
		Graphics g = image.getGraphics();
		// Given 120, drawInfo returns 120; with 10 of 20 HP the bar is green at x 10 and dark red
		// at x 110, and with 0 and the next flag false it returns 28 plus the width of "10/20".
		assertEquals(120, unit.drawInfo(g, 0, 0, 176, (byte) 10, 120, true, true, false));
		assertEquals(0x203060, pixel(image, 150, 3));
		assertEquals(0x30d030, pixel(image, 10, 16));
		assertEquals(0x600000, pixel(image, 110, 16));
		assertEquals(28 + Util.measureText((byte) 0, "10/20"), unit.drawInfo(g, 0, 0, 176, (byte) 10, 0, true, false, false));
	}
}
