/*
 * Checks Unit's combat and progression rules through its static calculators and a few instance
 * methods, using units whose stats fighter pins so each expected number follows from fixed inputs.
 * Tests that change shared static state (maxTeamStats, hardMode, world.level, world.turnCount) put
 * it back in finally blocks so later tests start from defaults. Random results are checked by
 * ranges, or by repeating a call until both outcomes have appeared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends GameTestCase {

	// On the plain cell (0,0): terrain adds no armour and no evade.
	private static Unit fighter(int item) {
		// Every combat stat is overwritten, so the results below depend only on these values and
		// the held item.
		Unit unit = loose(0, 0, 0, 0);
		unit.attack = 8;
		unit.defense = 10;
		unit.magic = 4;
		unit.resistance = 5;
		unit.evasion = 15;
		unit.agility = 20;
		unit.maxHp = 20;
		unit.movement = 2;
		unit.heldItem = (byte) item;
		return unit;
	}

	@Test
	public void levelUpRows() {
		assertArrayEquals(new byte[] { 1, 2, 3, 1, 1, 1, 2, 1 }, Unit.getUpgradeRow(1));
		assertArrayEquals(new byte[] { 0, 2, 2, 2, 1, 1, 2, 1 }, Unit.getUpgradeRow(4));

		Unit unit = loose(0, 0, 0, 0);
		// The baseline is cloned so that later calls cannot share or change the array it is
		// compared with.
		byte[] plain = (byte[]) Unit.getShopRow(unit, 12).clone();
		assertArrayEquals(plain, Unit.getShopRow(unit, 0));
		unit.addItem((byte) 69, (byte) 1);
		unit.addItem((byte) 70, (byte) 1);
		byte[] row = Unit.getShopRow(unit, 12);
		// Holding both added items raises columns 0, 3 and 6 by 10 each and leaves column 7 as it
		// was.
		assertEquals(plain[0] + 10, row[0]);
		assertEquals(plain[3] + 10, row[3]);
		assertEquals(plain[6] + 10, row[6]);
		assertEquals(plain[7], row[7]);
		// The shared table is left as it was.
		assertArrayEquals(row, Unit.getShopRow(unit, 12));
		// A fresh unit with no items must still get the unchanged row.
		assertArrayEquals(plain, Unit.getShopRow(loose(0, 0, 0, 0), 12));

		// Each chance becomes 0 or 1: the test relies on 0 always giving 0 and 90 always giving 1,
		// while 45 may go either way.
		byte[] evade = Unit.rollEvade(new byte[] { 0, 90, 45 });
		assertEquals(0, evade[0]);
		assertEquals(1, evade[1]);
		assertTrue(evade[2] == 0 || evade[2] == 1);
	}

	@Test
	public void damageReductionDoublingAndItemRules() {
		Unit attacker = fighter(1);
		Unit defender = fighter(0);
		// With the last argument true, the same hit rises from 9 to 23; a null defender gives 14,
		// and attack kind 0 deals nothing.
		assertEquals(9, Unit.computeDamage(attacker, (byte) 1, defender, false));
		assertEquals(23, Unit.computeDamage(attacker, (byte) 1, defender, true));
		assertEquals(14, Unit.computeDamage(attacker, (byte) 1, null, false));
		assertEquals(0, Unit.computeDamage(attacker, (byte) 0, defender, false));
		assertEquals(25, Unit.computeDamage(attacker, (byte) 41, null, false)); // evasion + 10
		assertEquals(20, Unit.computeDamage(attacker, (byte) 40, defender, false)); // no reduction
		// Only the defender's held item changes between these three checks, moving the result from
		// 9 to 4, 10 and 8.
		defender.heldItem = 28;
		assertEquals(4, Unit.computeDamage(attacker, (byte) 1, defender, false));
		defender.heldItem = 18;
		assertEquals(10, Unit.computeDamage(attacker, (byte) 1, defender, false));
		defender.heldItem = 11;
		assertEquals(8, Unit.computeDamage(attacker, (byte) 1, defender, false));
	}

	@Test
	public void hitDodgeAndSkill() {
		Unit attacker = fighter(1);
		Unit defender = fighter(0);
		assertEquals(100, Unit.computeHit(attacker, (byte) 1, null));
		assertEquals(72, Unit.computeHit(attacker, (byte) 1, defender)); // less skill 2 * 4 + 20
		// Raising the attacker's defense to 90 doubles the defender-free result to 200, yet
		// against a defender it reads 100.
		attacker.defense = 90;
		assertEquals(200, Unit.computeHit(attacker, (byte) 1, null));
		assertEquals(100, Unit.computeHit(attacker, (byte) 1, defender));

		// A fresh fighter dodges at 30, the altered attacker at 99, and giving the defender item
		// 68 drops it to 0.
		assertEquals(30, Unit.computeDodge(fighter(1), (byte) 3, null));
		assertEquals(99, Unit.computeDodge(attacker, (byte) 3, null));
		defender.addItem((byte) 68, (byte) 1);
		assertEquals(0, Unit.computeDodge(attacker, (byte) 3, defender));

		Unit unit = fighter(1);
		assertEquals(20, Unit.computeSkillValue(unit, (byte) 1));
		unit.setGridPosition(1, 1); // forest
		// Moving from the plain cell to the forest cell adds 20 to the same skill value.
		assertEquals(40, Unit.computeSkillValue(unit, (byte) 1));
		assertEquals(54, Unit.computeSkillValue(unit, (byte) 21)); // 2 * (4 - 7) + 20 + 20 + 20
		unit.agility = 0;
		unit.setGridPosition(0, 0);
		assertEquals(0, Unit.computeSkillValue(unit, (byte) 22));
	}

	@Test
	public void advantageTriangles() {
		// In each pair the first item beats the second and not the other way round; items 1, 18
		// and 11 form a closed cycle.
		byte[][] beats = { { 1, 18 }, { 18, 11 }, { 11, 1 }, { 35, 33 }, { 37, 36 }, { 34, 38 } };
		for (int i = 0; i < beats.length; i++) {
			Unit strong = fighter(beats[i][0]);
			Unit weak = fighter(beats[i][1]);
			assertTrue(Unit.hasAdvantage(strong, weak));
			assertFalse(Unit.hasAdvantage(weak, strong));
		}
		assertFalse(Unit.hasAdvantage(fighter(1), fighter(2)));
	}

	@Test
	public void speedEdgeHitChanceAndCounters() {
		Unit fast = fighter(0);
		Unit slow = fighter(0);
		fast.magic = 9;
		// Both units start with magic 4, so a gap of 5 gives the edge and a gap of 4 does not.
		assertTrue(Unit.hasSpeedEdge(fast, slow));
		fast.magic = 8;
		assertFalse(Unit.hasSpeedEdge(fast, slow));

		Unit unit = fighter(1);
		assertEquals(15, unit.getHitChance(null, false));
		unit.level = 23;
		// The base chance of 15 falls to 1 at level 23 and to 0 at level 24.
		assertEquals(1, unit.getHitChance(null, false));
		unit.level = 24;
		assertEquals(0, unit.getHitChance(null, false));
		unit.level = 0;
		unit.heldItem = 7;
		assertEquals(30, unit.getHitChance(null, false));
		unit.heldItem = 1;
		Unit target = fighter(1);
		assertEquals(35, unit.getHitChance(target, true));
		// Changing only the target's typeId to 95 lifts the chance from 35 to 60.
		target.typeId = 95;
		assertEquals(60, unit.getHitChance(target, true));

		byte[] counters = { 10, 17, 24, 32 };
		for (int i = 0; i < counters.length; i++) {
			assertTrue(fighter(counters[i]).canCounterAttack());
		}
		assertFalse(fighter(1).canCounterAttack());
		Unit lucky = fighter(14);
		boolean sometimes = false;
		boolean notAlways = false;
		// Item 14 counters only sometimes, so 300 tries are made until both a counter and a miss
		// have been seen.
		for (int i = 0; i < 300; i++) {
			boolean counter = lucky.canCounterAttack();
			sometimes |= counter;
			notAlways |= !counter;
		}
		assertTrue(sometimes && notAlways);
	}

	@Test
	public void powerAndCost() {
		Unit unit = fighter(1);
		assertEquals(46, Unit.computeCost(unit));
		assertEquals(107, Unit.computePower(unit));
		assertEquals(0, Unit.computeCost(fighter(41)));
		assertEquals(0, Unit.getTerrainDefense(null, 0, 0));
		// On the plain cell the terrain value equals the unit's power, 107; the fort cell adds 15.
		assertEquals(107, Unit.getTerrainDefense(unit, 0, 0));
		assertEquals(122, Unit.getTerrainDefense(unit, 3, 2)); // a fort
		unit.sprite = 8;
		// Sprite 8 adds exactly 1000 to the same unit's power.
		assertEquals(1107, Unit.computePower(unit));

		int team = Unit.getTeamPower();
		Unit member = spawn(0, 0, 6, 6);
		member.maxHp = 30;
		spawn(0, 2, 6, 5).maxHp = 30;
		// Only the first spawned unit adds its power to the team total; the second adds nothing.
		assertEquals(team + Unit.computePower(member), Unit.getTeamPower());
	}

	@Test
	public void enemyGenerationFollowsTheGivenUnitsLevel() {
		Unit hero = fighter(1);
		hero.level = 10;
		// spawnEnemy is random, so it is repeated 30 times, and every result must stay within the
		// ranges checked below.
		for (int i = 0; i < 30; i++) {
			Unit enemy = Unit.spawnEnemy(hero);
			assertFalse(world.units.contains(enemy));
			assertEquals(2, enemy.team);
			// For a hero at level 10 the enemy level lands between one below and two above.
			assertTrue(enemy.level >= 9 && enemy.level <= 12);
			assertTrue(enemy.typeId >= 101 && enemy.typeId <= 104);
			assertEquals(6 + 3 * (enemy.typeId - 101) + 1, enemy.classId); // the middle tier
			assertTrue(enemy.attack <= 30 && enemy.agility <= 30);
			assertTrue(enemy.maxHp > 0 && enemy.maxHp <= 60);
			assertEquals(enemy.maxHp, enemy.currentHp);
			assertTrue(enemy.hasAbility(Unit.getTypeMask(enemy.heldItem)));
			assertSame(enemy, Unit.pendingUnit);
			assertSame(hero, Unit.lastTarget);
			// Each call also stores the new enemy, the hero, and a base cost of 2450 plus the
			// enemy's power.
			assertEquals(2450 + Unit.computePower(enemy), Unit.baseCost);
		}
		hero.level = 0;
		assertTrue(Unit.spawnEnemy(hero).level >= 0);

		world.encounterActive = true;
		// resetSelection clears both stored references and also ends the active encounter.
		Unit.resetSelection();
		assertNull(Unit.pendingUnit);
		assertNull(Unit.lastTarget);
		assertFalse(world.encounterActive);
	}

	@Test
	public void hardModeCatchUpAndTeamBests() {
		// Clearing maxTeamStats makes updateTeamMaxStats rebuild the bests from the spawned units
		// alone.
		Unit.maxTeamStats = null;
		Unit strong = spawn(0, 0, 6, 6);
		strong.attack = 25;
		strong.xp = 120;
		spawn(0, 2, 6, 5).defense = 30;
		try {
			Unit.updateTeamMaxStats();
			assertEquals(25, Unit.maxTeamStats[0]);
			assertEquals(8, Unit.maxTeamStats[1]);
			assertEquals(12, Unit.maxTeamStats[6]);
			strong.remove();
			Unit.updateTeamMaxStats();
			// Removing the strongest unit does not lower a best that has already been recorded.
			assertEquals(25, Unit.maxTeamStats[0]);

			Unit.hardMode = true;
			world.level = 1;
			Unit enemy = loose(6, 2, 0, 0);
			enemy.attack = 13;
			enemy.defense = 4;
			Unit.applyLevelBonus(enemy);
			// Traced: (25 - 13) >> 2 = 3, so 13 becomes 16; (8 - 4) >> 1 = 2, so 4 becomes 6.
			assertEquals(16, enemy.attack); // + (25 - 13) >> 2
			assertEquals(6, enemy.defense); // + (8 - 4) >> 1
			Unit friend = loose(6, 0, 0, 0);
			friend.attack = 13;
			// A unit built with 0 rather than 2 as its second argument gets no bonus in hard mode.
			Unit.applyLevelBonus(friend);
			assertEquals(13, friend.attack);
		} finally {
			Unit.hardMode = false;
			world.level = 0;
			Unit.maxTeamStats = null;
		}
	}

	/**
	 * Draws the unit and reports it shaken when either sampled pixel is not white.
	 */
	private static boolean shaken(Unit unit) {
		Image image = drawn(unit, 72);
		return pixel(image, 23, 10) != 0xffffff || pixel(image, 48, 10) != 0xffffff;
	}

	@Test
	public void statusStunAndTurn() {
		Unit unit = loose(0, 0, 1, 0);
		unit.addStatus((byte) 4);
		// Adding the same status twice leaves flags at 8 and both bonuses at 5, so repeats do not
		// stack.
		unit.addStatus((byte) 4);
		assertTrue(unit.hasStatus((byte) 4));
		assertEquals(8, unit.statusFlags);
		assertEquals(5, unit.attackBonus);
		assertEquals(5, unit.evasionBonus);
		unit.removeStatus((byte) 4);
		assertFalse(unit.hasStatus((byte) 4));
		assertEquals(0, unit.attackBonus);

		// A stun of 3 still shows after two updates and is gone after the third; a stun of 1 is
		// gone after one.
		unit.stun(3);
		unit.update();
		unit.update();
		assertTrue(shaken(unit));
		unit.update();
		assertFalse(shaken(unit));
		unit.stun(1);
		unit.update();
		assertFalse(shaken(unit));

		unit.maxHp = 20;
		unit.addStatus((byte) 2);
		unit.beginAttack();
		assertEquals(2, unit.action);
		assertSame(unit, world.selectedUnit);
		// resetTurn refills hit points to maxHp and clears all status flags and the action set by
		// beginAttack.
		Unit.resetTurn(unit);
		assertEquals(20, unit.currentHp);
		assertEquals(0, unit.statusFlags);
		assertEquals(0, unit.action);

		int turn = world.turnCount;
		try {
			world.turnCount = 3;
			assertTrue(Unit.isSpecialTurn());
			world.turnCount = 4;
			assertFalse(Unit.isSpecialTurn());
		} finally {
			world.turnCount = turn;
		}
	}

	@Test
	public void namesDescriptionsAndIconsComeFromTheStringTable() {
		Unit unit = loose(4, 0, 0, 0);
		// Each pair maps a typeId to the index of its name in the string table.
		int[][] nameOfType = { { 0, 159 }, { 9, 168 }, { 15, 169 }, { 50, 170 }, { 92, 171 }, { 100, 179 }, { 101, 180 }, { 104, 183 } };
		for (int i = 0; i < nameOfType.length; i++) {
			unit.typeId = (byte) nameOfType[i][0];
			unit.updateName();
			assertEquals(Text.get(nameOfType[i][1]), unit.name);
			assertTrue(unit.name.length() > 0);
		}
		// typeIds 91 and 105 fall outside the mapped ranges and get "??"; sprite 6 then overrides
		// the name regardless of typeId.
		unit.typeId = 91;
		unit.updateName();
		assertEquals("??", unit.name);
		unit.typeId = 105;
		unit.updateName();
		assertEquals("??", unit.name);
		unit.sprite = 6;
		unit.updateName();
		assertEquals(Text.get(184), unit.name);

		unit.updateDescription();
		assertEquals(Text.get(189), unit.description);
		assertTrue(unit.description.length() > 0);

		unit.typeId = 50;
		// typeId 50 has no icon (-1), while 3 maps to itself and 93 maps to 17.
		unit.updateIcon();
		assertEquals(-1, unit.iconIndex);
		unit.typeId = 3;
		unit.updateIcon();
		assertEquals(3, unit.iconIndex);
		unit.typeId = 93;
		unit.updateIcon();
		assertEquals(17, unit.iconIndex);
	}
}
