/*
 * Exercises Unit's item rules against the live world: adding, equipping and wearing items, spawn
 * lists and the shop's cap, consumables that pay gold, raise stats, change or promote a class or
 * stage a heal, and the checks that decide when an upgrade item can be used. Notices are found
 * through noticeFor, and most units are built loose so the map is left alone.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ItemTest extends GameTestCase {

	/**
	 * Scans the whole list and keeps the last match, so the newest notice for the unit wins when
	 * several are still showing.
	 */
	private static Notice noticeFor(Unit unit) {
		Notice found = null;
		for (int i = 0; i < world.notices.size(); i++) {
			Notice notice = (Notice) world.notices.elementAt(i);
			if (notice.target == unit) {
				found = notice;
			}
		}
		return found;
	}

	@Test
	public void inventoryAddsEquipsAutoEquipsWearsAndAnnouncesRemoval() throws Exception {
		Unit unit = loose(0, 0, 0, 0);
		unit.abilityMask = Unit.getAbilityFlags((byte) 0); // swords only
		// Item 18 added with -1 ends up with 88 uses, as the next assertion shows.
		assertTrue(unit.addItem((byte) 18, (byte) -1));
		byte[] axe = (byte[]) unit.items.elementAt(0);
		assertEquals(88, axe[1]);
		assertTrue(unit.addItem((byte) 1, (byte) 2));
		byte[] sword = (byte[]) unit.items.elementAt(1);
		// chooseEquip picks the sword, the one item the mask allows, and moves it to the front;
		// equipItem then moves the axe to the front and holds it even though the mask allows
		// swords only.
		assertTrue(unit.chooseEquip());
		assertEquals(1, unit.heldItem);
		assertSame(sword, unit.items.elementAt(0));
		assertTrue(unit.equipItem(axe));
		assertEquals(18, unit.heldItem);
		assertSame(axe, unit.items.elementAt(0));

		assertTrue(unit.equipItem(sword));
		// The sword starts with 2 uses: the first wear leaves 1, the second removes it, leaving
		// nothing held and 2 xp.
		unit.useItemTurn(1, true);
		assertEquals(1, sword[1]);
		unit.useItemTurn(2, true);
		assertFalse(unit.items.contains(sword));
		assertEquals(0, unit.heldItem); // the axe is no sword
		assertEquals(2, unit.xp);
		// With item 71 in the bag the third wear leaves the axe's 88 uses untouched and still adds
		// one xp.
		unit.addItem((byte) 71, (byte) 1);
		unit.useItemTurn(3, true);
		assertEquals(88, axe[1]);
		assertEquals(3, unit.xp);

		// Removing with both flags set puts up a notice whose icon is sprite 3 of the shared icon
		// table.
		unit.removeItem(axe, true, true);
		Notice notice = noticeFor(unit);
		assertEquals(Text.get(211 + 18) + Text.get(86), notice.text);
		assertSame(world.assets.sprites[3], notice.icon);
		// World.update takes the notice out once its end time has passed.
		waitFor("the notice to go", () -> !world.notices.contains(notice));
	}

	@Test
	public void inventoryRefusesHarmlessMistakes() {
		Unit unit = loose(0, 0, 0, 0);
		// Item 0 is refused; six items fill the bag and a seventh is turned away.
		assertFalse(unit.addItem((byte) 0, (byte) 1));
		for (int i = 0; i < 6; i++) {
			assertTrue(unit.addItem((byte) 1, (byte) 1));
		}
		assertFalse(unit.addItem((byte) 2, (byte) 1));
		// Neither null nor a pair that is not in the bag can be equipped.
		assertFalse(unit.equipItem(null));
		assertFalse(unit.equipItem(new byte[] { 41, 1 }));
		assertFalse(unit.chooseEquip()); // class 0 without its ability mask
		assertEquals(0, unit.heldItem);
	}

	@Test
	public void spawnListsAndTheShop() {
		// Class 0's list holds five {item, uses} pairs, starting with item 47 with 3 uses and item
		// 1 with 50.
		Vector list = Unit.getSpawnList((byte) 0, false);
		assertEquals(5, list.size());
		assertArrayEquals(new byte[] { 47, 3 }, (byte[]) list.elementAt(0));
		assertArrayEquals(new byte[] { 1, 50 }, (byte[]) list.elementAt(1));
		assertEquals(9, ((byte[]) Unit.getSpawnList((byte) 7, true).elementAt(0))[0]);

		// The shop refuses item 0 and takes entries up to 40; the finally empties the static list
		// so it does not carry into other tests.
		try {
			assertFalse(Unit.addToShop(new byte[] { 0, 1 }));
			for (int i = Unit.shopItems.size(); i < 40; i++) {
				assertTrue(Unit.addToShop(new byte[] { 5, 1 }));
			}
			assertFalse(Unit.addToShop(new byte[] { 5, 1 }));
		} finally {
			Unit.shopItems.removeAllElements();
		}
	}

	@Test
	public void goldAndStatBoostsAreAnnouncedAndCapped() {
		Unit unit = loose(0, 0, 0, 0);
		byte[] gold = { 49, 1 };
		unit.items.addElement(gold);
		// rewardGold is static and shared, so the gain is measured as a difference; it falls
		// anywhere from 1000 to 3000.
		int before = Unit.rewardGold;
		assertTrue(Unit.useItem(unit, gold));
		int amount = Unit.rewardGold - before;
		assertTrue(amount >= 1000 && amount <= 3000);
		Notice notice = noticeFor(unit);
		assertEquals(Text.get(55), notice.title);
		assertEquals(amount + Text.get(56), notice.text);
		assertEquals(0xffff00, notice.color);
		assertFalse(unit.items.contains(gold));

		// Stats set one below 99, 60 and 10 end exactly there after items 51, 57 and 58.
		unit.attack = 98;
		unit.maxHp = 59;
		unit.movement = 9;
		Unit.useItem(unit, new byte[] { 51, 1 });
		Unit.useItem(unit, new byte[] { 57, 1 });
		Unit.useItem(unit, new byte[] { 58, 1 });
		assertEquals(99, unit.attack);
		assertEquals(60, unit.maxHp);
		assertEquals(10, unit.movement);
		assertEquals(Text.get(211 + 58) + Text.get(17), noticeFor(unit).text);
		assertSame(world.assets.sprites[9], noticeFor(unit).icon);
	}

	@Test
	public void classChangeAlwaysChangesClassAndLooks() {
		// A class 5 unit on team 2 becomes one of four classes, and its sprite group, frames and
		// description all follow the new class.
		Unit unit = loose(5, 2, 0, 0);
		Unit.useItem(unit, new byte[] { 67, 1 });
		assertTrue(unit.classId == 8 || unit.classId == 11 || unit.classId == 14 || unit.classId == 17);
		assertEquals(Unit.getClassGroup(unit.classId), unit.sprite);
		assertSame(world.getSprite(2, unit.sprite).frames, unit.frames);
		assertEquals(Text.get(185 + unit.classId), unit.description);
		assertSame(world.assets.sprites[12], noticeFor(unit).icon);
	}

	@Test
	public void promotionRaisesTheClassDropsUnusableItemsAndShowsNewFrames() {
		// The promoted unit was holding item 25 and is left holding nothing, drawn with group 6's
		// frames.
		Unit unit = loose(17, 2, 0, 0);
		unit.abilityMask = Unit.getAbilityFlags((byte) 17);
		unit.heldItem = 25;
		Unit.useItem(unit, new byte[] { 59, 1 });
		assertEquals(18, unit.classId);
		assertEquals(0, unit.heldItem);
		assertEquals(6, unit.sprite);
		assertSame(world.getSprite(2, 6).frames, unit.frames);
		Notice notice = noticeFor(unit);
		assertEquals(Text.get(96), notice.text);
		assertSame(world.assets.sprites[3], notice.icon);

		// No new ability, no notice.
		Unit archer = loose(15, 0, 0, 0);
		archer.abilityMask = Unit.getAbilityFlags((byte) 15);
		Unit.useItem(archer, new byte[] { 63, 1 });
		assertEquals(16, archer.classId);
		assertNull(noticeFor(archer));
	}

	@Test
	public void healingIsStagedThenAppliedByTheWorld() throws Exception {
		// Spawned into the world, since the staged heal is applied by the loop thread's
		// World.update.
		Unit unit = spawn(0, 0, 6, 0);
		unit.maxHp = 20;
		unit.currentHp = 5;
		byte[] potion = { 47, 3 };
		unit.items.addElement(potion);
		// From 5 of 20 HP the potion stages pendingHp 15 and marks the unit in attacker; update
		// then counts currentHp up one point a tick and clears attacker once it reaches 15.
		assertTrue(Unit.useItem(unit, potion));
		assertEquals(2, potion[1]);
		assertEquals(15, world.pendingHp);
		assertSame(unit, world.attacker);
		waitFor("the heal", () -> world.attacker == null);
		assertEquals(15, unit.currentHp);

		unit.currentHp = 1;
		// From 1 HP item 9 stages 17, and item 48 then brings the unit up to its max of 20.
		Unit.useItem(unit, new byte[] { 9, 1 });
		assertEquals(17, world.pendingHp);
		waitFor("the heal", () -> world.attacker == null);
		Unit.useItem(unit, new byte[] { 48, 1 });
		waitFor("the heal", () -> world.attacker == null);
		assertEquals(20, unit.currentHp);

		// At full HP nothing is used; the last use of a potion is announced.
		assertFalse(Unit.useItem(unit, potion));
		assertEquals(2, potion[1]);
		assertEquals(Text.get(53), noticeFor(unit).text);
		unit.currentHp = 19;
		// With one use left, the potion is taken out of the bag and its removal announced.
		potion[1] = 1;
		Unit.useItem(unit, potion);
		assertFalse(unit.items.contains(potion));
		assertEquals(Text.get(211 + 47) + Text.get(86), noticeFor(unit).text);
	}

	@Test
	public void tryUseItemUsesOnlyItem50AndNeverAnnouncesIt() {
		Unit unit = loose(0, 0, 0, 0);
		unit.addItem((byte) 1, (byte) 1);
		// tryUseItem finds nothing to use in a bag holding item 1 alone.
		assertFalse(Unit.tryUseItem(unit));
		byte[] ward = { 50, 1 };
		unit.items.addElement(ward);
		assertTrue(Unit.tryUseItem(unit));
		assertFalse(unit.items.contains(ward));
		// No notice targets the unit after item 50 is consumed.
		assertNull(noticeFor(unit));
	}

	@Test
	public void promotionChecks() {
		Unit unit = loose(0, 0, 0, 0);
		unit.level = 7;
		// Item 62 works for class 0 at level 7 but not at 6, and item 61 not at all; with no unit,
		// items 9 and 58 pass while 50, 68 and 1 fail, and item 67 needs class 5 rather than 0.
		assertTrue(Unit.canEnter((byte) 62, unit));
		assertFalse(Unit.canEnter((byte) 61, unit));
		unit.level = 6;
		assertFalse(Unit.canEnter((byte) 62, unit));
		assertTrue(Unit.canEnter((byte) 9, null));
		assertTrue(Unit.canEnter((byte) 58, null));
		assertFalse(Unit.canEnter((byte) 50, null));
		assertFalse(Unit.canEnter((byte) 68, null));
		assertFalse(Unit.canEnter((byte) 1, null));
		assertFalse(Unit.canEnter((byte) 67, unit));
		unit.classId = 5;
		assertTrue(Unit.canEnter((byte) 67, unit));

		unit.classId = 0;
		assertEquals(-1, Unit.findItemIndex(unit));
		assertFalse(Unit.isReady(unit, false));
		unit.addItem((byte) 1, (byte) 1);
		unit.addItem((byte) 62, (byte) 1);
		// findItemIndex gives the bag index of the class's upgrade item, here 1 behind item 1 at
		// index 0, or -1 when it is absent.
		assertEquals(1, Unit.findItemIndex(unit));
		unit.level = 7;
		assertTrue(Unit.isReady(unit, false));
		unit.level = 8;
		assertFalse(Unit.isReady(unit, false)); // the level must match exactly

		unit.classId = 2; // a class with no upgrade item
		unit.level = 14;
		assertEquals(-1, Unit.findItemIndex(unit));
		assertFalse(Unit.isReady(unit, false));
	}
}
