/*
 * Represents one unit on a tile grid where each cell is 24 pixels. It holds the unit's combat
 * stats, an inventory of {type id, uses} pairs, status bits and the state of a walk in progress,
 * and it also carries the game's static rule tables for items, prices, enemy families and stat
 * growth. spawn builds a unit and can register it in world.units and the team 0 slots. moveTo or
 * findPath lay out a list of cells, and update() then walks that list a few pixels per call.
 * floodFill and markRange write reach values into a caller's byte map, and computeDamage,
 * computeHit, computeDodge and computePower fold stats, item table columns and terrain tables into
 * combat numbers. The static world field must be assigned before any unit is constructed, because
 * the constructor asks it for a sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Entity {
   /**
    * Read across the class. When true, each item turn grants 3 extra xp, enemies get catch-up stat
    * boosts, evade is two thirds instead of half, and getHitChance uses fixed or random values.
    */
   public static boolean hardMode = false;
   public static byte selectedCost;
   /**
    * Drives name, icon and extra inventory. Values 92..100 count as special (isSpecial), 101..104
    * are the enemy families built by spawnEnemy, and a summon stores its slot number 74..89 here.
    */
   public byte typeId;
   /**
    * Stays -1 until updateIcon assigns a value; typeIds that updateIcon does not map keep -1.
    */
   public byte iconIndex;
   /**
    * Index into world.teamIds, where equal ids are allies, and into world.slots. Only team 0 gets
    * a slot; summons and generated enemies use team 2, and team 1 is scaled against player in
    * getBonusForStat.
    */
   public byte team;
   public byte slotIndex; // Player/team army ordering
   public String name; // Display label built from the resolved type id
   public String description;
   public int score;
   /**
    * Cell coordinates. While the unit is idle, its pixel position equals the cell times 24; during
    * a walk these change only as each waypoint is reached.
    */
   public byte gridX;
   public byte gridY;
   /**
    * Flipped on every update while stunned, so draw shifts the sprite 2 pixels left and right on
    * alternate frames.
    */
   private boolean facingLeft;
   /**
    * Equipped item id, with 0 meaning none. getStat reads this item's table row, so range, damage
    * and hit all follow it; only ids 1..40 can be set through equipItem.
    */
   public byte heldItem;
   /**
    * Together with bonusItem, added to the inventory by applyLevelBonus; a 0 here adds nothing
    * because addItem rejects ids below 1.
    */
   public byte subItem;
   public byte bonusItem;
   /**
    * Movement budget; markReach floods with movement + 1, so a unit can enter cells whose total
    * cost is at most movement.
    */
   public byte movement;
   /**
    * Each element is a byte[2] of {item id, remaining uses}. addItem caps it at 6 entries, and
    * equipItem and chooseEquip move the equipped entry to index 0, which useItemTurn relies on.
    */
   public Vector items;
   /**
    * Bits line up with getTypeMask bands: 1 for ids 1..10, 2 for 11..17, 4 for 18..24, 8 for
    * 25..32, 16 for 33..40 and 32 for 41..46.
    */
   public int abilityMask;
   public boolean active;
   /**
    * Bit n-1 holds status n. Status 1 freezes update() and hides the unit in draw, and status 4
    * adds 5 to attackBonus and evasionBonus.
    */
   public byte statusFlags;
   public byte attack;
   public byte defense;
   public byte magic;
   public byte resistance;
   public byte evasion;
   public byte maxHp;
   public byte agility;
   public byte currentHp;
   /**
    * Class group from getClassGroup; it picks the world sprite row and terrain costs. Group 8
    * skips screen culling and adds 1000 to computePower.
    */
   public byte sprite;
   public byte classId;
   public byte level;
   public byte auxValue;
   /**
    * getLevelBonus turns this into a stat bonus of xp / 10, capped at 99.
    */
   public short xp;
   /**
    * Recomputed by updateBonuses whenever a status is added or removed; only status 4 contributes.
    */
   public byte attackBonus;
   public byte evasionBonus;
   public byte shield;
   /**
    * Shared list of byte[] item entries, capped at 40 by addToShop.
    */
   public static Vector shopItems;
   /**
    * While set, each update counts stunTurns down and flips facingLeft; stun() sets both.
    */
   private boolean stunned;
   private byte stunTurns;
   /**
    * Reference unit for getBonusForStat and getLevelBonus; when it is null, team 1 gets no
    * player-relative boost.
    */
   public static Unit player;
   private static byte[] promotionLevels = new byte[]{7, 14, 100}; // Level requirements for upgrade
   public static final byte[] maxStats = new byte[]{30, 30, 30, 30, 30, 30, 60, 10}; // Max for stats (Index 6 is MaxHp)
   private static byte[] promotionItems = new byte[]{62, 66, -1, 61, 65, -1, 60, 64, -1, 61, 65, -1, 59, 63, -1, 60, 64, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}; // Items required to upgrade
   private static byte[][] itemStats = new byte[][]{{6, 70, 0, 1, 1, 4, 50}, {9, 60, 0, 1, 1, 6, 40}, {7, 90, 20, 1, 1, 3, 24}, {12, 80, 0, 1, 1, 4, 25}, {8, 65, 0, 1, 2, 7, 23}, {14, 80, 0, 1, 1, 3, 20}, {12, 85, 7, 1, 1, 3, 28}, {7, 70, 5, 1, 1, 4, 20}, {16, 100, 10, 1, 1, 3, 35}, {9, 70, 0, 1, 1, 5, 40}, {8, 85, 0, 1, 1, 7, 55}, {10, 100, 20, 1, 1, 7, 28}, {12, 100, 0, 1, 1, 6, 32}, {10, 55, 7, 1, 2, 7, 20}, {10, 68, 0, 1, 2, 9, 30}, {17, 100, 0, 1, 1, 13, 30}, {9, 80, 0, 1, 1, 8, 48}, {9, 60, 0, 1, 1, 9, 88}, {14, 50, 0, 1, 1, 13, 52}, {10, 54, 0, 1, 2, 7, 32}, {2, 45, 12, 1, 1, 7, 14}, {18, 25, 7, 1, 1, 17, 20}, {20, 78, 0, 1, 1, 15, 40}, {14, 70, 0, 1, 1, 11, 48}, {6, 70, 0, 2, 2, 5, 40}, {10, 65, 0, 2, 2, 8, 35}, {13, 80, 0, 2, 2, 6, 28}, {10, 75, 5, 2, 2, 10, 25}, {8, 65, 0, 2, 3, 14, 15}, {7, 100, 20, 2, 2, 14, 23}, {16, 80, 7, 2, 3, 10, 30}, {10, 70, 0, 2, 2, 8, 60}, {8, 70, 0, 1, 2, 6, 30}, {13, 54, 8, 1, 2, 10, 25}, {7, 80, 5, 1, 2, 4, 30}, {10, 75, 0, 1, 2, 8, 30}, {6, 84, 0, 2, 3, 5, 30}, {11, 70, 8, 2, 3, 16, 18}, {1, 55, 0, 1, 100, 20, 10}, {5, 80, 0, 1, 3, 10, 99}, {10, 100, 0, 1, 1, 4, 23}, {10, 100, 0, 1, 100, 4, 18}, {5, 100, 0, 1, 1, 4, 18}, {6, 100, 0, 1, 1, 4, 4}, {6, 100, 0, 1, 1, 4, 15}, {6, 100, 0, 1, 1, 4, 10}}; // Item stats
   private static short[] costTable = new short[]{1000, 1500, 3880, 3500, 3650, 8000, 8000, 5000, 12000, 7500, 1200, 4500, 3800, 4500, 1500, 15000, 6800, 980, 1560, 2560, 3320, 5000, 18000, 5500, 1200, 2300, 2980, 6000, 3500, 2300, 9000, 4800, 3000, 4500, 2800, 4000, 2400, 4800, 8880, 10000, 2500, 5500, 5000, 10000, 10000, 10000, 1200, 3000, 4000, 5000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000}; // Item prices
   /**
    * Set by spawnEnemy to 2450 plus the new enemy's computePower.
    */
   public static int baseCost;
   public static boolean battleActive;
   /**
    * pendingUnit is set to the unit spawnEnemy builds, and lastTarget to the unit it was built
    * from; resetSelection clears both.
    */
   public static Unit pendingUnit;
   public static Unit lastTarget;
   /**
    * Starts at 5000 in the static block; item 49 adds a random amount.
    */
   public static int rewardGold;
   /**
    * One row per enemy family 101..104, listing the item ids that spawnEnemy can hand out as
    * equipment.
    */
   private static byte[][] rewardTable;
   /**
    * Vector of short[2] cells; element 0 is always the starting cell, so walking begins at
    * pathIndex 1.
    */
   private Vector movePath;
   public byte targetX;
   public byte targetY;
   /**
    * Index of the waypoint currently being approached; once it reaches movePath.size(), the walk
    * ends.
    */
   private short pathIndex;
   /**
    * 0 only animates, 1 walks movePath, 2 is set by beginAttack and draws from world.unitSprites,
    * and 4 marks a dummy target that draw skips.
    */
   public byte action;
   /**
    * Created lazily with every entry set to 8. Entries only grow, as running maxima of team 0
    * stats; index 6 holds the best level bonus and index 7 is never raised.
    */
   public static byte[] maxTeamStats;
   /**
    * getSpawnList picks a row here through groupByType and returns its ids with default uses.
    */
   private static byte[][] unitTypeGroups;
   private static byte[] groupByType;
   /**
    * Indexed by getUpgradeRow from a level.
    */
   private static byte[][] abilityTable;
   /**
    * Per-level growth percentages in 8 columns matching the stat order attack, defense, magic,
    * resistance, evasion, agility, maxHp, and a last column that is 0 in every row.
    */
   private static byte[][] upgradeTable;
   private static byte[][] statTable; // Base stats per enemy type
   /**
    * Classes that item 67 can turn a unit into; canEnter also accepts item 67 only for units
    * already in this list.
    */
   private static byte[] summonIds;
   public static World world;
   /**
    * World tick at the last animate(); a new frame is shown once 300 ticks have passed.
    */
   public long lastTickTime;
   /**
    * gridHeight is also the pixel step per update, so with 12 a unit needs two updates to cross a
    * 24-pixel cell.
    */
   public static byte gridWidth;
   public static byte gridHeight;
   /**
    * Counts updates since the last trail effect; with gridHeight 12 the threshold 24 / 12 / 2 is
    * 1, so an effect spawns on every moving update.
    */
   private int stepCounter;

   private Unit(byte classId, byte team, int gridX, int gridY, boolean addToWorld) {
      // The sprite is chosen from world by team and by the class group derived from classId, so
      // world must already exist.
      super(world.getSprite(team, getClassGroup(classId)));
      facingLeft = true;
      items = new Vector();
      iconIndex = -1;
      active = true;
      this.classId = classId;
      this.team = team;
      this.gridX = (byte)gridX;
      this.gridY = (byte)gridY;
      // Pixel position is derived from the cell, keeping posX = gridX * 24.
      this.move(this.gridX * 24, this.gridY * 24);
      if (addToWorld) {
         // Only units built with addToWorld are updated and drawn through world.units; spawnEnemy
         // and dummy targets stay outside it.
         world.units.addElement(this);
      }
   }

   public static Unit spawn(byte classId, byte team, int gridX, int gridY) {
      // Defaults to adding the unit to the world.
      return spawn(classId, team, gridX, gridY, true);
   }

   public static Unit spawn(byte classId, byte team, int gridX, int gridY, boolean addToWorld) {
      Unit unit = new Unit(classId, team, gridX, gridY, addToWorld);
      // Team 0 units get the next free slot number. The count stops rising at 127, so once it
      // reaches 127 each later team 0 unit is written into slot 127.
      if (addToWorld && team == 0) {
         unit.slotIndex = Unit.world.slotCounts[team];
         Unit.world.slots[team][unit.slotIndex] = unit;
         if (Unit.world.slotCounts[team] < 127) {
            Unit.world.slotCounts[team]++;
         }
      }

      return unit;
   }

   public final void update() {
      Entity effect;
      // Units with status 1 are fully frozen: no stun countdown, no walking and no animation.
      if (!this.hasStatus((byte)1)) {
         if (this.stunned) {
            // The stun ends on the update that brings stunTurns to 0. For example, stun(2) shakes
            // for one update and clears on the next.
            if (--this.stunTurns <= 0) {
               this.stunned = false;
            } else {
               this.facingLeft = !this.facingLeft;
            }
         }

         if (this.action == 1) {
            // Past the last waypoint the walk ends; the cell is rederived from pixels and the path
            // is dropped so a new moveTo starts clean.
            if (this.pathIndex >= this.movePath.size()) {
               this.action = 0;
               this.gridX = (byte)(this.posX / 24);
               this.gridY = (byte)(this.posY / 24);
               this.movePath = null;
               this.pathIndex = 0;
            } else {
               // Each step moves along one axis only, X first, by gridHeight pixels. Because 24 is
               // a multiple of 12, a cell-aligned unit lands exactly on the waypoint pixel; for
               // example, going from 48 to 72 takes two updates.
               short[] step = (short[])this.movePath.elementAt(this.pathIndex);
               int targetX = step[0] * 24;
               int targetY = step[1] * 24;
               effect = null;
               ++this.stepCounter;
               if (this.stepCounter >= 24 / gridHeight / 2) {
                  // The trail effect starts at the unit's pixel position and is then placed behind
                  // it, on the side the unit is moving away from.
                  effect = Unit.world.spawnEffect(Unit.world.effectSpriteId, this.posX, this.posY, 0, 0, 1, Util.randomInt(1, 4) * 50);
                  this.stepCounter = 0;
               }

               byte speed = gridHeight;
               if (targetX < this.posX) {
                  this.posX -= speed;
                  if (effect != null) {
                     effect.move(this.posX + this.width, this.posY + this.height - effect.height);
                  }
               } else if (targetX > this.posX) {
                  this.posX += speed;
                  if (effect != null) {
                     effect.move(this.posX - effect.width, this.posY + this.height - effect.height);
                  }
               } else if (targetY < this.posY) {
                  this.posY -= speed;
                  if (effect != null) {
                     effect.move(this.posX + (this.width - effect.width) / 2, this.posY + this.height);
                  }
               } else if (targetY > this.posY) {
                  this.posY += speed;
                  if (effect != null) {
                     effect.move(this.posX + (this.width - effect.width) / 2, this.posY - effect.height);
                  }
               }

               // gridX and gridY follow the unit one waypoint at a time, so other code sees the
               // cell it last fully entered.
               if (this.posX == targetX && this.posY == targetY) {
                  this.gridX = (byte)step[0];
                  this.gridY = (byte)step[1];
                  ++this.pathIndex;
               }
            }

            this.move(this.posX, this.posY);
            // Animation runs on world ticks rather than on update calls, both while walking and
            // while idle.
            if (Unit.world.tickCount - this.lastTickTime >= 300L) {
               this.animate();
               this.lastTickTime = Unit.world.tickCount;
            }
         } else {
            if (this.action == 0) {
               if (Unit.world.tickCount - this.lastTickTime >= 300L) {
                  this.animate();
                  this.lastTickTime = Unit.world.tickCount;
               }

            }
         }
      }
   }

   /**
    * Places the unit on a cell and writes both coordinate systems directly; action and movePath
    * are left as they are.
    */
   public final void setGridPosition(int gridX, int gridY) {
      this.gridX = (byte)gridX;
      this.gridY = (byte)gridY;
      this.posX = (short)(gridX * 24);
      this.posY = (short)(gridY * 24);
   }

   /**
    * Removal only takes the unit out of world.units; slot tables are not touched here.
    */
   public final void remove() {
      world.units.removeElement(this);
   }

   public final boolean canAttack(byte attackerItem, Unit target, int targetX, int targetY, boolean ignoreRange) {
      // With ignoreRange set, even allies and blocked items pass.
      if (ignoreRange) {
         return true;
      } else if (Unit.world.teamIds[target.team] == Unit.world.teamIds[this.team]) {
         return false;
      } else if (!isBlocked(attackerItem) && !isBlocked(target.heldItem)) {
         int minRange = this.getStat((byte)3);
         int maxRange = this.getStat((byte)4);
         // Range is Manhattan distance from this unit's cell to the given coordinates, not to the
         // target's own cell. For example, with item 5 (range 1..2), a target one cell across and
         // one down is at distance 2 and can be hit.
         int distance = Math.abs(this.gridX - targetX) + Math.abs(this.gridY - targetY);
         return distance >= minRange && distance <= maxRange;
      } else {
         return false;
      }
   }

   /**
    * Marks cells at Manhattan distance minRange..maxRange from the given cell with 127. Passing -1
    * for an override keeps the held item's range.
    */
   public final void markRange(byte[][] reachMap, int gridX, int gridY, int minRangeOverride, int maxRangeOverride) {
      int minRange = this.getStat((byte)3);
      int maxRange = this.getStat((byte)4);
      if (minRangeOverride != -1) {
         minRange = minRangeOverride;
      }

      if (maxRangeOverride != -1) {
         maxRange = maxRangeOverride;
      }

      // The scan box is clamped to the map so reachMap is never indexed outside world.cols by
      // world.rows.
      int startX = gridX - maxRange;
      if (startX < 0) {
         startX = 0;
      }

      int startY = gridY - maxRange;
      if (startY < 0) {
         startY = 0;
      }

      int endX = gridX + maxRange;
      if (endX >= Unit.world.cols) {
         endX = Unit.world.cols - 1;
      }

      int endY = gridY + maxRange;
      if (endY >= Unit.world.rows) {
         endY = Unit.world.rows - 1;
      }

      for(int x = startX; x <= endX; ++x) {
         for(int y = startY; y <= endY; ++y) {
            int distance = Math.abs(x - gridX) + Math.abs(y - gridY);
            // Only cells holding 0 or less are marked, so positive reach values written by
            // floodFill survive and attack cells appear only where the unit cannot move.
            if (distance >= minRange && distance <= maxRange && reachMap[y][x] <= 0) {
               reachMap[y][x] = 127;
            }
         }
      }

   }

   public final void stun(int duration) {
      this.stunned = true;
      this.stunTurns = (byte)duration;
   }

   public final void beginAttack() {
      // world.selectedUnit is pointed at this unit, and draw switches to the attack sprite while
      // action is 2.
      this.action = 2;
      Unit.world.selectedUnit = this;
   }

   /**
    * Restores full HP, clears every status bit and sets action to 0.
    */
   public static void resetTurn(Unit unit) {
      unit.currentHp = unit.maxHp;
      unit.statusFlags = 0;
      unit.action = 0;
   }

   public final boolean hasStatus(byte statusId) {
      // Status ids start at 1: status 1 tests bit value 1 and status 4 tests value 8.
      return (this.statusFlags & 1 << statusId - 1) != 0;
   }

   public final void addStatus(byte statusId) {
      this.statusFlags |= 1 << statusId - 1;
      // Bonuses are recomputed on every change so attackBonus and evasionBonus always match the
      // current flags.
      this.updateBonuses();
   }

   public final void removeStatus(byte statusId) {
      this.statusFlags &= ~(1 << statusId - 1);
      this.updateBonuses();
   }

   private final void updateBonuses() {
      this.attackBonus = 0;
      this.evasionBonus = 0;
      // Status 4 is the only status that changes a stat here; it adds 5 to attack and 5 to
      // evasion.
      if (this.hasStatus((byte)4)) {
         this.attackBonus += 5;
         this.evasionBonus += 5;
      }

   }

   public final int getStat(byte statIndex) {
      // Stats come from the held item's table row, not from the unit's own fields; with no held
      // item every column is 0.
      return getStatValue(statIndex, this.heldItem);
   }

   public static int getStatValue(byte statIndex, byte itemTypeId) {
      // Only ids 1..71 have data; 0, negative ids and 72 or more return 0 for every column.
      if (itemTypeId <= 0) {
         return 0;
      } else if (itemTypeId >= 72) {
         return 0;
      } else if (statIndex == 7) {
         // Column 7 is the price. For example, item 1 costs costTable[0] = 1000.
         return costTable[itemTypeId - 1];
      } else if (statIndex == 6) { // Checking the uses of the items
         // Ids 1..46 store uses in their table row. Among 47 and up, 47, 48 and 50 default to 3
         // uses, 68..71 to 0, and the rest to 1.
         if (itemTypeId < 47) {
            return itemStats[itemTypeId - 1][statIndex];
         } else {
            if (itemTypeId == 47 || itemTypeId == 48 || itemTypeId == 50) {
               return 3;
            } else if (itemTypeId >= 68) {
               return 0;
            } else {
               return 1;
            }

         }
      } else if (itemTypeId < 47) {
         // For ids 1..46 the row is id - 1. For example, item 5 gives power 8, hit 65 and range
         // 1..2.
         return itemStats[itemTypeId - 1][statIndex];
      } else {
         return 0;
      }
   }

   public static boolean addToShop(byte[] item) {
      // Entries with id 0 or below are refused, and the shop holds at most 40.
      if (shopItems.size() < 40 && item[0] > 0) {
         shopItems.addElement(item);
         return true;
      } else {
         return false;
      }
   }

   public final boolean addItem(byte typeId, byte amount) {
      // At most 6 entries fit, and ids of 0 or below are refused, so callers can pass empty item
      // fields without checking.
      if (this.items.size() < 6 && typeId > 0) {
         byte[] entry = new byte[]{typeId, amount};
         // An amount of -1 means the default use count from column 6. For example, addItem(47, -1)
         // stores {47, 3}.
         if (amount == -1) {
            entry[1] = (byte)getStatValue((byte)6, typeId);
         }

         this.items.addElement(entry);
         return true;
      } else {
         return false;
      }
   }

   public final boolean equipItem(byte[] entry) {
      if (entry == null) {
         return false;
      } else if (this.items.size() <= 6 && entry[0] > 0) {
         // Only ids 1..40 can be held; ids of 41 and up are rejected even though they can sit in
         // the inventory.
         if (entry[0] >= 41) {
            return false;
         } else {
            // The entry is moved to the front so useItemTurn, which reads index 0, spends uses
            // from the held item.
            this.heldItem = entry[0];
            this.items.removeElement(entry);
            this.items.insertElementAt(entry, 0);
            return true;
         }
      } else {
         return false;
      }
   }

   public final boolean chooseEquip() {
      // heldItem is cleared first, so if nothing fits, the unit ends up with no held item.
      this.heldItem = 0;
      if (this.items.size() <= 0) {
         return false;
      } else {
         for(int i = 0; i < this.items.size(); ++i) {
            byte[] entry = (byte[])this.items.elementAt(i);
            byte itemType = entry[0];
            // The first entry whose type band is in abilityMask wins. Ids 41..46 (mask 32) are
            // never chosen because hasAbility rejects 32, and ids 47 and up (mask 64) match none
            // of the masks getAbilityFlags returns.
            if (this.hasAbility(getTypeMask(itemType))) {
               this.heldItem = itemType;
               this.items.removeElement(entry);
               this.items.insertElementAt(entry, 0);
               return true;
            }
         }

         return false;
      }
   }

   public final void removeItem(byte[] item, boolean reselect, boolean announce) {
      this.items.removeElement(item);
      if (reselect) {
         // Reselecting after removal lets a unit fall back to the next usable item in its
         // inventory.
         this.chooseEquip();
      }

      if (announce) {
         // The message text is the item's name entry (211 + id) followed by text 86, shown with
         // the icon for the item's band.
         Unit.world.showMessage(null, Text.get(211 + item[0]) + Text.get(86), this, Unit.world.assets.sprites[getItemIconIndex(item[0])], -1, -1);
      }
   }

   public static boolean hasCharm(Unit unit) {
      for(int i = 0; i < unit.items.size(); ++i) {
         byte[] entry = (byte[])unit.items.elementAt(i);
         // Item 71 anywhere in the inventory stops useItemTurn from spending uses.
         if (entry[0] == 71) {
            return true;
         }

      }
      return false;
   }

   public final void useItemTurn(int turn, boolean removeWhenEmpty) {
      // Reads index 0, so the inventory must not be empty and its front entry is taken to be the
      // held item.
      byte[] entry = (byte[])this.items.elementAt(0);
      // Each item turn gives 1 xp, or 4 in hard mode, even when a charm keeps the uses from
      // dropping.
      ++this.xp;
      if (hardMode) {
         this.xp += 3;
      }

      if (hasCharm(this)) {
         return;
      }

      --entry[1];
      // An exhausted item always clears heldItem. The entry is removed, and another item picked,
      // only when removeWhenEmpty is true; otherwise a 0-use entry stays at index 0.
      if (entry[1] <= 0) {
         this.heldItem = 0;
         if (removeWhenEmpty) {
            this.removeItem(entry, removeWhenEmpty, false);
         }

      }
   }

   /**
    * Returns the item bands a class may hold, as getTypeMask bits. For example, class 1 gives 5 =
    * 1 | 4, so ids 1..10 and 18..24; classes 20, 23 and 26 get 0 and can hold nothing.
    */
   public static byte getAbilityFlags(byte classId) {
      switch(classId) {
      case 0:
         return 1;
      case 1:
      case 2:
         return 5;
      case 3:
         return 32;
      case 4:
      case 5:
         return 48;
      case 6:
         return 4;
      case 7:
      case 8:
         return 5;
      case 9:
      case 10:
         return 16;
      case 11:
         return 48;
      case 12:
         return 3;
      case 13:
      case 14:
      case 25:
         return 7;
      case 15:
      case 16:
      case 17:
         return 8;
      case 18:
         return 4;
      case 19:
         return 5;
      case 21:
      case 22:
         return 16;
      case 24:
         return 16;
      case 26:
         return 0;
      default:
         return 0;
      }
   }

   public final boolean hasAbility(int typeMask) {
      // Mask 32 (ids 41..46) is refused whatever bits the class has.
      if (typeMask == 32) {
         return false;
      } else {
         return (this.abilityMask & typeMask) != 0;
      }
   }

   public final boolean canCounterAttack() {
      // Item 14 counters on a fresh 20 percent roll each call, so repeated calls, such as inside
      // computeCost, can disagree.
      if (this.heldItem == 14 && Util.randomInt(100) < 20) {
         return true;
      } else {
         return this.heldItem == 10 || this.heldItem == 17 || this.heldItem == 24 || this.heldItem == 32;
      }
   }

   public static boolean isBlocked(byte itemTypeId) {
      return itemTypeId == 39;
   }

   public static boolean isSpecialTurn() {
      // True when turnCount is a multiple of 3, turn 0 included.
      if (Unit.world.turnCount % 3 == 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isHealingItem(byte itemTypeId) {
      // These four ids lie one in each of the first four item bands, and useItem treats them as HP
      // restorers using column 0.
      return itemTypeId == 9 || itemTypeId == 16 || itemTypeId == 23 || itemTypeId == 31;
   }

   /**
    * Ids 9, 16, 23, 31 and 47..58 are always allowed, and 50 never is. Ids 59..66 need the class's
    * own requirement item and a level of at least promotionLevels[classId % 3]. For example, class
    * 0 needs item 62 and level 7. Id 67 needs a class in summonIds. unit must not be null for ids
    * 59..66.
    */
   public static boolean canEnter(byte typeId, Unit unit) {
      if (typeId == 50) {
         return false;
      } else if (isHealingItem(typeId)) {
         return true;
      } else if (typeId >= 47 && typeId <= 58) {
         return true;
      } else if (typeId >= 59 && typeId <= 66) {
         // promotionItems is indexed by classId and holds -1 for classes without a promotion,
         // which can never equal an id in 59..66.
         if (typeId == promotionItems[unit.classId] && unit.level >= promotionLevels[unit.classId % 3]) {
            return true;
         }
      } else if (typeId == 67 && unit != null) {
         // Item 67 is offered only to units already in one of the summon classes.
         for(int i = 0; i < summonIds.length; ++i) {
            if (unit.classId == summonIds[i]) {

               return true;
            }
         }
      }
      return false;
   }

   public static boolean useItem(Unit unit, byte[] itemEntry) {
      byte itemType = itemEntry[0];
      // Item 49 adds gold from Util.randomInt(1000, 3000) and shows the amount in a message.
      if (itemType == 49) {
         int amount = Util.randomInt(1000, 3000);
         Unit.rewardGold += amount;
         Unit.world.showMessage(Text.get(55), amount + Text.get(56), unit, null, 16776960, -1);
      } else {
         if (itemType == 67) {
            // If the roll lands on the unit's own class it moves to the next entry, so a unit in
            // the list always changes class. For example, class 8 rolling index 1 becomes index 2,
            // class 11.
            int result = Util.randomInt(Unit.summonIds.length);
            if (unit.classId == Unit.summonIds[result]) {
               result = (result + 1) % Unit.summonIds.length;
            }

            unit.classId = Unit.summonIds[result];
            // Every class-derived field is refreshed, and frames are swapped to the new sprite
            // group so the unit is redrawn in its new form.
            unit.sprite = Unit.getClassGroup(unit.classId);
            unit.updateName();
            unit.updateDescription();
            unit.abilityMask = Unit.getAbilityFlags(unit.classId);
            unit.chooseEquip();
            unit.frames = Unit.world.getSprite(unit.team, unit.sprite).frames;
            Unit.world.showMessage(null, Text.get(211 + itemType) + Text.get(17), unit, Unit.world.assets.sprites[12], 16776960, -1);
         } else if (!isHealingItem(itemType) && itemType != 47 && itemType != 48) {
            // Ids 51..58 raise one stat permanently: most stats by 2 up to 99, maxHp by 3 up to
            // 60, and movement by 1 up to 10.
            if (itemType >= 51 && itemType <= 58) {
               switch(itemType) {
               case 51:
                  unit.attack += 2;
                  unit.attack = unit.attack >= 99 ? (byte)99 : unit.attack;
                  break;
               case 52:
                  unit.defense += 2;
                  unit.defense = unit.defense >= 99 ? (byte)99 : unit.defense;
                  break;
               case 53:
                  unit.magic += 2;
                  unit.magic = unit.magic >= 99 ? (byte)99 : unit.magic;
                  break;
               case 54:
                  unit.agility += 2;
                  unit.agility = unit.agility >= 99 ? (byte)99 : unit.agility;
                  break;
               case 55:
                  unit.resistance += 2;
                  unit.resistance = unit.resistance >= 99 ? (byte)99 : unit.resistance;
                  break;
               case 56:
                  unit.evasion += 2;
                  unit.evasion = unit.evasion >= 99 ? (byte)99 : unit.evasion;
                  break;
               case 57:
                  unit.maxHp += 3;
                  unit.maxHp = unit.maxHp >= 60 ? (byte)60 : unit.maxHp;
                  break;
               case 58:
                  unit.movement++;
                  unit.movement = unit.movement >= 10 ? (byte)10 : unit.movement;
                  break;
               }

               Unit.world.showMessage(null, Text.get(211 + itemType) + Text.get(17), unit, Unit.world.assets.sprites[9], 16776960, -1);
            } else if (itemType >= 59 && itemType <= 66) {
               int oldAbility = unit.abilityMask;
               unit.classId++;
               unit.abilityMask = Unit.getAbilityFlags(unit.classId);
               unit.sprite = Unit.getClassGroup(unit.classId);
               unit.updateName();
               unit.updateDescription();
               // If the new class cannot hold the current item, heldItem is cleared while its
               // entry stays in the inventory.
               if (!unit.hasAbility(Unit.getTypeMask(unit.heldItem))) {
                  unit.heldItem = 0;
               }

               Unit.world.refreshUnit(unit, true);
               Sprite icon = null;
               // The icon is chosen from the first set bit of the difference between the new and
               // old masks, tested in the order 1, 2, 4, 8, 32, 16. For example, class 0 (mask 1)
               // to class 1 (mask 5) gives 4, so sprites[3] is shown.
               if ((unit.abilityMask - oldAbility & 1) != 0) {
                  icon = Unit.world.assets.sprites[0];
               } else if ((unit.abilityMask - oldAbility & 2) != 0) {
                  icon = Unit.world.assets.sprites[1];
               } else if ((unit.abilityMask - oldAbility & 4) != 0) {
                  icon = Unit.world.assets.sprites[3];
               } else if ((unit.abilityMask - oldAbility & 8) != 0) {
                  icon = Unit.world.assets.sprites[4];
               } else if ((unit.abilityMask - oldAbility & 0x20) != 0) {
                  icon = Unit.world.assets.sprites[2];
               } else if ((unit.abilityMask - oldAbility & 0x10) != 0) {
                  icon = Unit.world.assets.sprites[5];
               }
               if (icon != null) {
                  // Sized from the world pixel height with a value of 1200; the notice is queued
                  // on world.notices rather than shown directly.
                  Notice notice = Unit.world.createNotice(null, Text.get(96), Unit.world.pixelHeight, 1200);
                  notice.icon = icon;
                  notice.target = unit;
                  notice.color = 16776960;
                  notice.lineColor = 3103382;
                  notice.fillColor = 3103382;
                  Unit.world.notices.addElement(notice);
               }
            }
         } else {
            // At full HP the item is not consumed and the call returns false, which is the only
            // false result of this method.
            if (unit.currentHp == unit.maxHp) {
                Unit.world.showMessage(null, Text.get(53), unit, null, -1, -1);
                return false;
            }

            int statValue = 0;
            if (isHealingItem(itemType)) {
               statValue = Unit.getStatValue((byte)0, itemType);
            }

            // Item 47 heals 10 and item 48 heals to full; healing-band items use their column 0
            // value.
            if (itemType == 47) {
               statValue = 10;
            } else if (itemType == 48) {
               statValue = unit.maxHp - unit.currentHp;
            }

            // HP is not changed here; the capped result goes to world.pendingHp and the unit to
            // world.attacker. For example, 20 of 28 HP with item 47 gives 30, capped to 28.
            Unit.world.pendingHp = (byte)(unit.currentHp + statValue);
            if (Unit.world.pendingHp > unit.maxHp) {
               Unit.world.pendingHp = unit.maxHp;
            }

            Unit.world.attacker = unit;
         }
      }

      // A removal message is shown only for items whose default uses are more than 1, and never
      // for item 50.
      boolean announce = Unit.getStatValue((byte)6, itemType) > 1;
      if (itemType == 50) {
         announce = false;
      }

      // A use is spent on every successful path, including gold and stat boosts; at 0 uses the
      // entry is removed without reselecting a held item.
      itemEntry[1]--;
      if (itemEntry[1] <= 0) {
         unit.removeItem(itemEntry, false, announce);
         return true;
      } else {
         return true;
      }
   }

   public static boolean tryUseItem(Unit unit) {
      for(int i = 0; i < unit.items.size(); ++i) {
         byte[] entry = (byte[])unit.items.elementAt(i);
         // Only the first item 50 entry is used, and its true result does not mean useItem
         // succeeded.
         if (entry[0] == 50) {
            useItem(unit, entry);
            return true;
         }
      }

      return false;
   }

   public static boolean isReady(Unit unit, boolean flag) {
      // Needs the class's own promotion item in the inventory and a level exactly equal to the
      // tier level, so a unit past the tier does not qualify here even though canEnter accepts it.
      if (findItemIndex(unit) == -1) {
         return false;
      } else {
         if (unit.level == promotionLevels[unit.classId % 3]) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static int findItemIndex(Unit unit) {
      for(int i = 0; i < unit.items.size(); ++i) {
         byte[] entry = (byte[])unit.items.elementAt(i);
         byte itemType = entry[0];
         // Classes whose promotionItems entry is -1 never match, because stored ids are always
         // positive.
         if (itemType == promotionItems[unit.classId]) {
            return i;
         }
      }

      return -1;
   }

   public static byte[] getUpgradeRow(int level) {
      // The row index is (level / 3) * 2 + level % 3 - 1. For example, level 4 gives 2 + 0 = 2,
      // level 5 gives 3, and level 3 gives 1.
      int index = (level / 3 << 1) + (level % 3 - 1);
      return abilityTable[index];
   }

   /**
    * Row indexes of 10 and above fall back to row 0. Every carried copy of item 69 adds 10 to
    * columns 0..3, and every copy of item 70 adds 10 to columns 4..6, in a copy of the row.
    */
   public static byte[] getShopRow(Unit unit, int rowIndex) {
      // A fresh copy is returned, so the item bonuses never change upgradeTable.
      byte[] row = new byte[8];
      if (rowIndex < 10) {
         System.arraycopy(upgradeTable[rowIndex], 0, row, 0, 8);
      } else {
         System.arraycopy(upgradeTable[0], 0, row, 0, 8);
      }

      for(int i = 0; i < unit.items.size(); ++i) {
         byte[] entry = (byte[])unit.items.elementAt(i);
         byte itemType = entry[0];
         if (itemType == 69) {
            row[0] = (byte)(row[0] + 10);
            row[1] = (byte)(row[1] + 10);
            row[2] = (byte)(row[2] + 10);
            row[3] = (byte)(row[3] + 10);
         }

         if (itemType == 70) {
            row[4] = (byte)(row[4] + 10);
            row[5] = (byte)(row[5] + 10);
            row[6] = (byte)(row[6] + 10);
         }
      }

      return row;
   }

   public static byte[] rollEvade(byte[] thresholds) {
      byte[] result = new byte[thresholds.length];

      for(int i = 0; i < thresholds.length; ++i) {
         // Each entry gets its own roll from Util.randomInt(90); the result holds 1 where the roll
         // is below the threshold. For example, a threshold of 45 passes about half the time.
         int roll = Util.randomInt(90);
         if (roll < thresholds[i]) {
            result[i] = 1;
         }
      }

      return result;
   }

   public static byte getRank(byte itemTypeId) {
      // Item 5 is ranked 5 before its band is checked, so it uses the evasion-based damage path in
      // computeDamage.
      if (itemTypeId == 5) {
         return 5;
      } else {
         byte typeMask = getTypeMask(itemTypeId);
         // Ids 25..32 rank 1 and deal damage like unranked items. Ids 41..46 rank 2 and use a flat
         // formula. Ids 33..40 rank 3..10, and every other id ranks 0.
         if (typeMask == 8) {
            return 1;
         } else if (typeMask == 32) {
            return 2;
         } else if (typeMask == 16) {
            switch(itemTypeId) {
            case 33:
               return 3;
            case 34:
               return 4;
            case 35:
               return 5;
            case 36:
               return 6;
            case 37:
               return 7;
            case 38:
               return 8;
            case 39:
               return 9;
            case 40:
               return 10;
            }
         }

         return 0;
      }
   }

   public static Unit createSummon(Unit caster) {
      if (caster == null) {
         return null;
      } else {
         int slotId = -1;

         int index;
         // Summons occupy slot ids 74..89; the first empty slot is taken, or one whose unit has
         // status 1 and no HP left, which is removed first.
         for(index = 74; index < 90; ++index) {
            Unit occupant = Unit.world.unitInSlot((byte)index);
            if (occupant == null) {
               slotId = index;
               break;
            }

            if (occupant.hasStatus((byte)1) && occupant.currentHp <= 0) {
               occupant.remove();
               slotId = index;
               break;
            }
         }

         if (slotId == -1) {
            return null;
         } else {
            // The summon copies the caster's class but joins team 2 at cell 0,0, and it is added
            // to world.units.
            Unit summon = spawn(caster.classId, (byte)2, 0, 0);
            summon.typeId = (byte)slotId;
            // Status 1 is set, so update() leaves the summon frozen and draw skips it.
            summon.addStatus((byte)1);
            summon.level = caster.level;
            summon.attack = caster.attack;
            summon.magic = caster.magic;
            summon.resistance = caster.resistance;
            summon.evasion = caster.evasion;
            summon.maxHp = caster.maxHp;
            summon.agility = caster.agility;
            summon.movement = caster.movement;
            summon.heldItem = caster.heldItem;
            summon.subItem = caster.subItem;
            summon.bonusItem = caster.bonusItem;
            summon.defense = caster.defense;
            // applyLevelBonus fills HP and builds the inventory from the copied item fields, then
            // picks the held item again.
            applyLevelBonus(summon);
            return summon;
         }
      }
   }

   public static void resetSelection() {
      pendingUnit = null;
      lastTarget = null;
      // world.encounterActive is also cleared along with the pending pair.
      world.encounterActive = false;
   }

   /**
    * Builds an enemy that is not added to the world. Its level is a random value from one below to
    * two above the given unit's level, never below 0. Each family picks its tier from
    * promotionLevels. For example, family 101 at level 10 gives class 7: at least 7 but below 14.
    */
   public static Unit spawnEnemy(Unit enemyUnit) {
      byte level = randomBetween(enemyUnit.level - 1, enemyUnit.level + 2);
      // The family is 100 plus Util.randomInt(1, 4); it selects the reward row, the statTable row
      // and the class line.
      byte enemyTypeId = (byte)(100 + Util.randomInt(1, 4));
      int classId = 0;
      byte equipment = 0;
      switch(enemyTypeId) {
      case 101:
         // Tier by level: 14 or more gives the third class of the line, 7..13 the second, and
         // below 7 the first.
         classId = level < promotionLevels[1] ? 7 : 8;
         if (classId == 7) {
            classId = level < promotionLevels[0] ? 6 : 7;
         }

         if (classId == 6) {
            // The first class of family 101 draws only from the first five reward entries.
            equipment = rewardTable[0][randomBetween(0, 4)];
         } else {
            equipment = rewardTable[0][randomBetween(0, rewardTable[0].length - 1)];
         }
         break;
      case 102:
         classId = level < promotionLevels[1] ? 10 : 11;
         if (classId == 10) {
            classId = level < promotionLevels[0] ? 9 : 10;
         }

         equipment = rewardTable[1][randomBetween(0, rewardTable[1].length - 1)];
         break;
      case 103:
         classId = level < promotionLevels[1] ? 13 : 14;
         if (classId == 13) {
            classId = level < promotionLevels[0] ? 12 : 13;
         }

         equipment = rewardTable[2][randomBetween(0, rewardTable[2].length - 1)];
         break;
      case 104:
         classId = level < promotionLevels[1] ? 16 : 17;
         if (classId == 16) {
            classId = level < promotionLevels[0] ? 15 : 16;
         }

         equipment = rewardTable[3][randomBetween(0, rewardTable[3].length - 1)];
         break;
      }

      byte specialType = -1;
      // In hard mode, a 10 percent roll replaces family, class and equipment with one of the fixed
      // types 94..99, which becomes the typeId.
      if (hardMode && Util.randomInt(100) < 10) {
         specialType = (byte)Util.randomInt(94, 99);
         switch(specialType) {
         case 94:
            enemyTypeId = 103;
            classId = 14;
            equipment = (byte)Util.randomInt(11, 17);
            break;
         case 95:
            enemyTypeId = 103;
            classId = 25;
            equipment = (byte)Util.randomInt(1, 10);
            break;
         case 96:
            enemyTypeId = 102;
            classId = 11;
            equipment = (byte)Util.randomInt(33, 38);
            break;
         case 97:
            enemyTypeId = 101;
            classId = 7;
            equipment = (byte)Util.randomInt(18, 24);
            break;
         case 98:
            enemyTypeId = 104;
            classId = 16;
            equipment = (byte)Util.randomInt(25, 32);
            break;
         case 99:
            enemyTypeId = 104;
            classId = 2;
            equipment = 6;
            break;
         }
      }

      Unit spawnedUnit = spawn((byte)classId, (byte)2, enemyUnit.gridX, enemyUnit.gridY, false);
      spawnedUnit.level = level;
      spawnedUnit.typeId = enemyTypeId;
      spawnedUnit.heldItem = equipment;
      byte[] row = upgradeTable[randomBetween(0, upgradeTable.length - 1)];
      // statTable is read with the family after any hard-mode override, so an override also
      // changes base stats and movement.
      byte[] statRow = statTable[enemyTypeId - 101];
      if (specialType != -1) {
         spawnedUnit.typeId = specialType;
      }

      int attackJitter = Util.randomInt(0, 3);
      // Class group 3 gets no random attack increase.
      if (getClassGroup(spawnedUnit.classId) == 3) {
         attackJitter = 0;
      }
      int defenseJitter = Util.randomInt(0, 2);
      int magicJitter = Util.randomInt(0, 2);
      int resistanceJitter = Util.randomInt(0, 2);
      int evasionJitter = Util.randomInt(0, 2);
      int agilityJitter = Util.randomInt(0, 5);
      int hpJitter = Util.randomInt(0, 2);
       // Each stat is base + growth * level / 100 + jitter, capped by maxStats. For example, base
       // 4, growth 40 and level 10 give 4 + 4 = 8 plus 0..3.
       spawnedUnit.attack = (byte) (statRow[0] + row[0] * level / 100 + attackJitter);
       spawnedUnit.attack = spawnedUnit.attack > maxStats[0] ? maxStats[0] : spawnedUnit.attack;
       spawnedUnit.defense = (byte) (statRow[1] + row[1] * level / 100 + defenseJitter);
       spawnedUnit.defense = spawnedUnit.defense > maxStats[1] ? maxStats[1] : spawnedUnit.defense;
       spawnedUnit.magic = (byte) (statRow[2] + row[2] * level / 100 + magicJitter);
       spawnedUnit.magic = spawnedUnit.magic > maxStats[2] ? maxStats[2] : spawnedUnit.magic;
       spawnedUnit.resistance = (byte) (statRow[3] + row[3] * level / 100 + resistanceJitter);
       spawnedUnit.resistance = spawnedUnit.resistance > maxStats[3] ? maxStats[3] : spawnedUnit.resistance;
       spawnedUnit.evasion = (byte) (statRow[4] + row[4] * level / 100 + evasionJitter);
       spawnedUnit.evasion = spawnedUnit.evasion > maxStats[4] ? maxStats[4] : spawnedUnit.evasion;
       spawnedUnit.agility = (byte) (statRow[5] + row[5] * level / 100 + agilityJitter);
       spawnedUnit.agility = spawnedUnit.agility > maxStats[5] ? maxStats[5] : spawnedUnit.agility;
      spawnedUnit.maxHp = (byte)(statRow[6] + row[6] * level / 100 + hpJitter);
      // A result past the byte range wraps negative; that case is set to the maxHp cap of 60.
      if (spawnedUnit.maxHp < 0) {
          spawnedUnit.maxHp = maxStats[6];
      }

      spawnedUnit.maxHp = spawnedUnit.maxHp > maxStats[6] ? maxStats[6] : spawnedUnit.maxHp;
      spawnedUnit.movement = statRow[7];
      applyLevelBonus(spawnedUnit);
      // bonusItem is cleared after applyLevelBonus has already put it in the inventory, so only
      // the field is reset.
      if (hardMode) {
         spawnedUnit.bonusItem = 0;
      }

      // Enemy power feeds baseCost, and the enemy is kept as pendingUnit together with the unit it
      // was built from.
      baseCost = 2450 + computePower(spawnedUnit);
      lastTarget = enemyUnit;
      pendingUnit = spawnedUnit;
      return spawnedUnit;
   }

   private static byte randomBetween(int min, int max) {
      byte result = (byte)Util.randomInt(min, max);
      // Negative draws are clamped to 0, so a level 0 unit still produces level 0 or more.
      if (result <= 0) {
         result = 0;
      }

      return result;
   }

   public static void applyLevelBonus(Unit unit) {
      // HP is always refilled first, before any hard-mode boosts to other stats.
      unit.currentHp = unit.maxHp;
      if (hardMode) {
         // Hard-mode boosts apply only to team 2 units after world level 0, and each one moves the
         // unit toward the team 0 maxima through getBonus.
         if (unit.team == 2 && Unit.world.level > 0) {
            unit.attack += Unit.getBonus(unit, (byte) 0);
            if (unit.attack > 99) {
               unit.attack = 99;
            }

            unit.defense += Unit.getBonus(unit, (byte) 1);
            if (unit.defense > 99) {
               unit.defense = 99;
            }

            unit.magic += Unit.getBonus(unit, (byte) 2);
            if (unit.magic > 99) {
               unit.magic = 99;
            }

            unit.resistance += Unit.getBonus(unit, (byte) 3);
            if (unit.resistance > 99) {
               unit.resistance = 99;
            }

            unit.evasion += Unit.getBonus(unit, (byte) 4);
            if (unit.evasion > 99) {
               unit.evasion = 99;
            }

            unit.agility += Unit.getBonus(unit, (byte) 5);
            if (unit.agility > 99) {
               unit.agility = 99;
            }

            // The level bonus is stored as xp times 10, capped at 800.
            unit.xp += Unit.getBonus(unit, (byte) 6) * 10;
            if (unit.xp > 800) {
               unit.xp = 800;
            }

            if (world.level >= 4 && Unit.world.level != 10 && Unit.world.level != 11) {
               if (unit.bonusItem == 0 && Util.randomInt(100) < 10) {
                  int randomRoll = Util.randomInt(1, 70);
                  // A random extra item id in 1..70 is given only if it is not 39, 40 or 46; on
                  // those rolls the unit gets nothing.
                  if (randomRoll != 39 && randomRoll != 40 && randomRoll != 46) {
                     unit.bonusItem = (byte) randomRoll;
                  }
               }
            }
         }
      }

      // All class-derived fields are rebuilt here, so callers may change classId or typeId before
      // calling.
      unit.sprite = getClassGroup(unit.classId);
      unit.updateName();
      unit.updateDescription();
      unit.updateIcon();
      unit.abilityMask = getAbilityFlags(unit.classId);
      if (world.level == 3 && unit.typeId == 96) {
         unit.subItem = 34;
      }

      // addItem skips ids of 0 or less and stops at 6 entries, so unset item fields add nothing.
      unit.addItem(unit.heldItem, (byte)-1);
      unit.addItem(unit.subItem, (byte)-1);
      unit.addItem(unit.bonusItem, (byte)-1);
      if (unit.typeId == 94) {
         unit.addItem((byte)15, (byte)-1);
         if (hardMode) {
            unit.addItem((byte)68, (byte)-1);
         }
      }

      if (unit.typeId == 2) {
         unit.addItem((byte)18, (byte)-1);
         unit.addItem((byte)20, (byte)-1);
      }

      if (Unit.world.level == 4 && unit.typeId == 92) {
         unit.addItem((byte)20, (byte)-1);
      }

      if (Unit.world.level == 14 && unit.typeId == 34) {
         unit.addItem((byte)36, (byte)-1);
      }

      // With world flag 0x10, type 95's bonusItem field takes its held item; the inventory built
      // above is not changed.
      if ((Unit.world.flags & 0x10) != 0 && unit.typeId == 95) {
         unit.bonusItem = unit.heldItem;
      }

      if (hardMode) {
         if (unit.typeId == 99) {
            unit.addItem((byte)68, (byte)-1);
         }

         if (unit.typeId == 95) {
            unit.shield = 2;
         }
      }

      // The held item is chosen last from the finished inventory, so a heldItem the class cannot
      // use is dropped.
      unit.chooseEquip();
   }

   public static byte getClassGroup(byte classId) {
      // Every class maps to classId / 3 except -1, 25 and 26. For example, class 7 gives group 2,
      // while 25 gives 4 instead of 8.
      if (classId == -1) {
         return -1;
      } else if (classId == 25) {
         return 4;
      } else if (classId == 26) {
         return 9;
      } else {
         return (byte)(classId / 3);
      }
   }

   public final boolean isSpecial() {
      return this.typeId >= 92 && this.typeId <= 100;
   }

   public final void updateName() {
      // Sprite groups 6 and 7 take the same name whatever the typeId; after that, typeId ranges
      // choose the text, and ids above 104 leave name unchanged.
      if (this.sprite == 6 || this.sprite == 7) {
         this.name = Text.get(184);
      } else if (this.typeId < 10) {
         this.name = Text.get(159 + this.typeId);
      } else if (this.typeId < 30) {
         this.name = Text.get(169);
      } else if (this.typeId < 92) {
         if (this.typeId == 91) {
            this.name = "??";
         } else {
            this.name = Text.get(170);
         }
      } else if (this.typeId <= 100) {
         this.name = Text.get(171 + (this.typeId - 92));
      } else if (this.typeId == 101) {
         this.name = Text.get(180);
      } else if (this.typeId == 102) {
         this.name = Text.get(181);
      } else if (this.typeId == 103) {
         this.name = Text.get(182);
      } else if (this.typeId == 104) {
         this.name = Text.get(183);
      }

   }

   public final void updateDescription() {
      this.description = Text.get(185 + this.classId);
   }

   public final void updateIcon() {
      // typeIds below 10 use their own value as the icon, 92..100 map to fixed icons, and all
      // other ids keep the current iconIndex.
      if (this.typeId < 10) {
         this.iconIndex = (byte)this.typeId;
      } else {
         switch(this.typeId) {
         case 92:
            this.iconIndex = 11;
            break;
         case 93:
            this.iconIndex = 17;
            break;
         case 94:
            this.iconIndex = 12;
            break;
         case 95:
            this.iconIndex = 13;
            break;
         case 96:
            this.iconIndex = 14;
            break;
         case 97:
            this.iconIndex = 15;
            break;
         case 98:
            this.iconIndex = 16;
            break;
         case 99:
            this.iconIndex = 18;
            break;
         case 100:
            this.iconIndex = 19;
         }

      }
   }

   public static byte getTypeMask(byte itemTypeId) {
      // Bands: 1..10 give 1, 11..17 give 2, 18..24 give 4, 25..32 give 8, 33..40 give 16, 41..46
      // give 32, 47..71 give 64, and anything else gives -1.
      if (itemTypeId <= 0) {
         return -1;
      } else if (itemTypeId < 11) {
         return 1;
      } else if (itemTypeId < 18) {
         return 2;
      } else if (itemTypeId < 25) {
         return 4;
      } else if (itemTypeId < 33) {
         return 8;
      } else if (itemTypeId < 41) {
         return 16;
      } else if (itemTypeId < 47) {
         return 32;
      } else {
         return (byte)(itemTypeId < 72 ? 64 : -1);
      }
   }

   public static byte getItemIconIndex(byte itemTypeId) {
      // Same bands as getTypeMask, but ids 41..46 use icon 2 and 47..71 are split further by id.
      if (itemTypeId <= 0) {
         return -1;
      } else if (itemTypeId < 11) {
         return 0;
      } else if (itemTypeId < 18) {
         return 1;
      } else if (itemTypeId < 25) {
         return 3;
      } else if (itemTypeId < 33) {
         return 4;
      } else if (itemTypeId < 41) {
         return 5;
      } else if (itemTypeId < 47) {
         return 2;
      } else if (itemTypeId < 72) {
         if (itemTypeId <= 48) {
            return 6;
         } else if (itemTypeId <= 49) {
            return 7;
         } else if (itemTypeId <= 50) {
            return 8;
         } else if (itemTypeId <= 58) {
            return 9;
         } else if (itemTypeId <= 65) {
            return 10;
         } else if (itemTypeId <= 66) {
            return 11;
         } else {
            return (byte)(itemTypeId <= 71 ? 12 : -1);
         }
      } else {
         return -1;
      }
   }

   public final void moveTo(int destX, int destY, boolean usePathfinding) {
      this.moveTo(destX, destY, usePathfinding, false);
   }

   public final void moveTo(int destX, int destY, boolean usePathfinding, boolean avoidOccupied) {
      if (usePathfinding) {
         // findPath also starts its list with the current cell, so pathIndex 1 works for both
         // kinds of path.
         this.movePath = this.findPath(this.gridX, this.gridY, destX, destY);
      } else {
         int x;
         int y;
         if (avoidOccupied && Unit.world.unitAt(destX, destY) != null) {
            // Look for a free cell next to the occupied destination
            search:
            for(x = destX - 1; x <= destX + 1; ++x) {
               for(y = destY - 1; y <= destY + 1; ++y) {
                  // Cells in the 3x3 block are tried column by column, and the first in-bounds,
                  // unoccupied cell sharing the destination's row or column is taken.
                  if ((x != destX || y != destY) && x == destX || y == destY) {
                     if (x >= 0 && y >= 0 && x < Unit.world.cols && y < Unit.world.rows && Unit.world.unitAt(x, y) == null) {
                        destX = x;
                        destY = y;
                        break search;
                     }
                  }
               }
            }
         }

         // The straight path moves along X first, then Y. For example, from (2,3) to (4,2) it is
         // (2,3), (3,3), (4,3), (4,2).
         this.movePath = new Vector();
         x = this.gridX;
         y = this.gridY;
         int deltaX = destX - this.gridX;
         int deltaY = destY - this.gridY;
         short[] startCell = new short[]{(short)this.gridX, (short)this.gridY};
         this.movePath.addElement(startCell);
         int steps = Math.abs(deltaX);
         int direction;
         int i;
         short[] intermediate;
         if (steps > 0) {
            direction = deltaX / steps;

            for(i = 0; i < steps; ++i) {
               x += direction;
               intermediate = new short[]{(short)x, (short)y};
               this.movePath.addElement(intermediate);
            }
         }

         steps = Math.abs(deltaY);
         if (steps > 0) {
            direction = deltaY / steps;

            for(i = 0; i < steps; ++i) {
               y += direction;
               intermediate = new short[]{(short)x, (short)y};
               this.movePath.addElement(intermediate);
            }
         }
      }

      // The target records the destination after any shift away from an occupied cell.
      this.targetX = (byte)destX;
      this.targetY = (byte)destY;
      // Starting at 1 skips the start cell in element 0; setting action to 1 lets update() begin
      // walking on its next call.
      this.pathIndex = 1;
      this.action = 1;
   }

   public final Vector findPath(int fromX, int fromY, int toX, int toY) {
      Vector path = null;
      short[] step = new short[]{(short)toX, (short)toY};
      // The recursion ends at the start cell, and each return appends one cell, so the list runs
      // from start to destination.
      if (fromX == toX && fromY == toY) {
         Vector trivial = new Vector();
         trivial.addElement(step);
         return trivial;
      } else {
         byte terrainUp = 0;
         byte terrainDown = 0;
         byte terrainLeft = 0;
         byte terrainRight = 0;
         // Neighbours off the map count as 0; the values are read from world.terrain.
         if (toY > 0) {
            terrainUp = Unit.world.terrain[toY - 1][toX];
         }

         if (toY < Unit.world.rows - 1) {
            terrainDown = Unit.world.terrain[toY + 1][toX];
         }

         if (toX > 0) {
            terrainLeft = Unit.world.terrain[toY][toX - 1];
         }

         if (toX < Unit.world.cols - 1) {
            terrainRight = Unit.world.terrain[toY][toX + 1];
         }

         // Walk back along the neighbour with the highest remaining reach
         byte best = (byte)Math.max(Math.max(terrainUp, terrainDown), Math.max(terrainLeft, terrainRight));
         // Ties are settled in the order up, down, left, right.
         if (best == terrainUp) {
            path = this.findPath(fromX, fromY, toX, toY - 1);
         } else if (best == terrainDown) {
            path = this.findPath(fromX, fromY, toX, toY + 1);
         } else if (best == terrainLeft) {
            path = this.findPath(fromX, fromY, toX - 1, toY);
         } else if (best == terrainRight) {
            path = this.findPath(fromX, fromY, toX + 1, toY);
         }

         path.addElement(step);
         return path;
      }
   }

   public final Unit[] findTargets(int originX, int originY, byte mode) {
      // Uses the held item's range; with no held item the range is 0..0.
      return this.findTargetsInRange(originX, originY, this.getStat((byte)3), this.getStat((byte)4), mode);
   }

   public final Unit[] findTargetsInRange(int originX, int originY, int minRange, int maxRange, byte mode) {
      Vector collected = new Vector();
      // The scan box is clamped to the map like in markRange, and units are collected column by
      // column.
      int startX = originX - maxRange;
      if (startX < 0) {
         startX = 0;
      }

      int startY = originY - maxRange;
      if (startY < 0) {
         startY = 0;
      }

      int endX = originX + maxRange;
      if (endX >= Unit.world.cols) {
         endX = Unit.world.cols - 1;
      }

      int endY = originY + maxRange;
      if (endY >= Unit.world.rows) {
         endY = Unit.world.rows - 1;
      }

      for(int tx = startX; tx <= endX; ++tx) {
         for(int ty = startY; ty <= endY; ++ty) {
            int distance = Math.abs(tx - originX) + Math.abs(ty - originY);
            if (distance >= minRange && distance <= maxRange) {
               Unit occupant;
               // Mode 0 collects units of other sides, plus a dummy target for each empty cell of
               // terrain type 7; mode 2 collects allies, this unit too when minRange is 0; any
               // other mode returns an empty array.
               if (mode == 0) {
                  occupant = Unit.world.unitAt(tx, ty);
                  if (occupant != null) {
                     if (Unit.world.teamIds[occupant.team] != Unit.world.teamIds[this.team]) {
                        collected.addElement(occupant);
                     }
                  } else if (Unit.world.terrainAt(tx, ty) == 7) {
                     // The dummy has class and team -1, is not added to the world, and has action
                     // 4 so draw skips it.
                     Unit dummy = spawn((byte)-1, (byte)-1, tx, ty, false);
                     dummy.action = 4;
                     collected.addElement(dummy);
                  }
               } else if (mode == 2) {
                  occupant = Unit.world.unitAt(tx, ty);
                  if (occupant != null && Unit.world.teamIds[occupant.team] == Unit.world.teamIds[this.team]) {
                     collected.addElement(occupant);
                  }
               }
            }
         }
      }

      Unit[] result = new Unit[collected.size()];
      collected.copyInto(result);
      return result;
   }

   public final void markReach(byte[][] reachMap) {
      // The budget is movement + 1. For example, movement 3 writes 4 on the unit's own cell, 3 on
      // a neighbour that costs 1, and so on outward.
      floodFill(reachMap, this.gridX, this.gridY, this.movement + 1, -1, this.sprite, this.team, false);
   }

   public static boolean floodFill(byte[][] reachMap, int x, int y, int budget, int fromDir, byte spriteGroup, byte teamId, boolean stopAtFree) {
      // A cell is entered only with more budget than it already holds. Cells that start at 0 are
      // therefore marked only when at least 1 budget is left, which is why markReach adds 1.
      if (budget <= reachMap[y][x]) {
         return false;
      } else {
         reachMap[y][x] = (byte)budget;
         // With stopAtFree, the search returns true at the first empty cell it writes, which can
         // be the starting cell.
         if (stopAtFree && Unit.world.unitAt(x, y) == null) {
            return true;
         } else {
            int value;
            // fromDir names the side just left: 1 skips going up, 2 down, 4 left and 8 right, so
            // the search never steps straight back.
            if (fromDir != 1) {
               // Each neighbour gets the budget minus its cost. For example, budget 4 into a cost
               // 1 cell gives 3; off-map and enemy cells cost enough to go negative and are never
               // entered.
               value = budget - costAt(x, y - 1, spriteGroup, teamId);
               if (value >= 0 && floodFill(reachMap, x, y - 1, value, 2, spriteGroup, teamId, stopAtFree) && stopAtFree) {
                  return true;
               }
            }

            if (fromDir != 2) {
               value = budget - costAt(x, y + 1, spriteGroup, teamId);
               if (value >= 0 && floodFill(reachMap, x, y + 1, value, 1, spriteGroup, teamId, stopAtFree) && stopAtFree) {
                  return true;
               }
            }

            if (fromDir != 4) {
               value = budget - costAt(x - 1, y, spriteGroup, teamId);
               if (value >= 0 && floodFill(reachMap, x - 1, y, value, 8, spriteGroup, teamId, stopAtFree) && stopAtFree) {
                  return true;
               }
            }

            if (fromDir != 8) {
               value = budget - costAt(x + 1, y, spriteGroup, teamId);
               if (value >= 0 && floodFill(reachMap, x + 1, y, value, 4, spriteGroup, teamId, stopAtFree) && stopAtFree) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   private static int costAt(int x, int y, byte spriteGroup, byte teamId) {
      if (x >= 0 && y >= 0 && x < Unit.world.cols && y < Unit.world.rows) {
         Unit occupant = Unit.world.unitAt(x, y);
         // Cells held by another side cost 1000, while allied cells cost only their terrain.
         if (occupant != null && Unit.world.teamIds[occupant.team] != Unit.world.teamIds[teamId]) {
            return 1000;
         } else {
            byte terrainType = Unit.world.terrainAt(x, y);
            // Terrain 2 costs 3 for group 4 and 1 for group 5; every other case uses
            // World.terrainCost.
            if (spriteGroup == 4 && terrainType == 2) {
               return 3;
            } else {
               return spriteGroup == 5 && terrainType == 2 ? 1 : World.terrainCost[terrainType];
            }
         }
      } else {
         // Off-map cells cost 10000, keeping floodFill inside the map.
         return 10000;
      }
   }

   public static void updateTeamMaxStats() {
      // The maxima persist across calls and only ever rise.
      if (maxTeamStats == null) {
         maxTeamStats = new byte[8];

         for(int i = 0; i < maxTeamStats.length; ++i) {
            maxTeamStats[i] = 8;
         }
      }

      int size = Unit.world.units.size();

      for(int i = 0; i < size; ++i) {
         Unit unit = (Unit)Unit.world.units.elementAt(i);
         if (unit.team == 0) {
            if (unit.attack > maxTeamStats[0]) {
               maxTeamStats[0] = unit.attack;
            }

            if (unit.defense > maxTeamStats[1]) {
               maxTeamStats[1] = unit.defense;
            }

            if (unit.magic > maxTeamStats[2]) {
               maxTeamStats[2] = unit.magic;
            }

            if (unit.resistance > maxTeamStats[3]) {
               maxTeamStats[3] = unit.resistance;
            }

            if (unit.evasion > maxTeamStats[4]) {
               maxTeamStats[4] = unit.evasion;
            }

            if (unit.agility > maxTeamStats[5]) {
               maxTeamStats[5] = unit.agility;
            }

            // Index 6 tracks the level bonus from xp rather than a stat.
            int bonus = getLevelBonus(unit);
            if (bonus > maxTeamStats[6]) {
               maxTeamStats[6] = (byte)bonus;
            }
         }
      }

   }

   private static int getBonus(Unit unit, byte statIndex) {
      int bonus = 0;
      // The base bonus covers status attack for stat 0, item 22's +8 for stat 3, and status
      // evasion plus item 29's +5 for stat 4.
      if (statIndex == 0) {
         bonus = unit.attackBonus;
      }

      if (statIndex == 3) {
         bonus = getRangeBonus(unit.heldItem);
      }

      if (statIndex == 4) {
         bonus = unit.evasionBonus + getSpecialBonus(unit.heldItem);
      }

      if (maxTeamStats == null) {
         return bonus;
      } else {
         // Each stat then catches up toward the team 0 maximum, by a quarter of the gap for
         // attack, resistance, agility and level bonus, and by half for defense, magic and
         // evasion. For example, a max attack of 20 against 12 adds 8 >> 2 = 2.
         switch(statIndex) {
         case 0:
            if (maxTeamStats[0] > unit.attack) {
               bonus += maxTeamStats[0] - unit.attack >> 2;
            }
            break;
         case 1:
            if (maxTeamStats[1] > unit.defense) {
               bonus += maxTeamStats[1] - unit.defense >> 1;
            }
            break;
         case 2:
            if (maxTeamStats[2] > unit.magic) {
               bonus += maxTeamStats[2] - unit.magic >> 1;
            }
            break;
         case 3:
            if (maxTeamStats[3] > unit.resistance) {
               bonus += maxTeamStats[3] - unit.resistance >> 2;
            }
            break;
         case 4:
            if (maxTeamStats[4] > unit.evasion) {
               bonus += maxTeamStats[4] - unit.evasion >> 1;
            }
            break;
         case 5:
            if (maxTeamStats[5] > unit.agility) {
               bonus += maxTeamStats[5] - unit.agility >> 2;
            }
            break;
         case 6:
            int lvlBonus = getLevelBonus(unit);
            if (maxTeamStats[6] > lvlBonus) {
               bonus += maxTeamStats[6] - lvlBonus >> 2;
            }
         }

         return bonus;
      }
   }

   public static int getBonusForStat(Unit unit, byte statIndex) {
      int bonus = 0;
      if (statIndex == 0) {
         bonus = unit.attackBonus;
      }

      if (statIndex == 3) {
         bonus = getRangeBonus(unit.heldItem);
      }

      if (statIndex == 4) {
         bonus = unit.evasionBonus + getSpecialBonus(unit.heldItem);
      }

      // Only team 1 units are raised toward player, and only by half the gap. For example, player
      // defense 15 against 9 adds 3.
      if (player == null || unit.team != 1) {
         return bonus;

      }
         switch(statIndex) {
            case 0:
                if (player.attack > unit.attack) {
                    bonus += player.attack - unit.attack >> 1;
                }
                return bonus;
            case 1:
                if (player.defense > unit.defense) {
                    bonus += player.defense - unit.defense >> 1;
                }
                return bonus;
            case 2:
                if (player.magic > unit.magic) {
                    bonus += player.magic - unit.magic >> 1;
                }
                return bonus;
            case 3:
                if (player.resistance > unit.resistance) {
                    bonus += player.resistance - unit.resistance >> 1;
                }
                return bonus;
            case 4:
                if (player.evasion > unit.evasion) {
                    bonus += player.evasion - unit.evasion >> 1;
                }
                return bonus;
            case 5:
                if (player.agility > unit.agility) {
                    bonus += player.agility - unit.agility >> 1;
                }
                return bonus;
            default:
                return bonus;
        }
   }

   public static int computeDamage(Unit attacker, byte itemType, Unit defender, boolean doubleDamage) {
      if (itemType == 0) {
         return 0;
      } else {
         int damage = 0;
         // Ranks 0 and 1 use attack plus item power, rank 2 uses evasion + 10, and ranks 3 and up
         // use evasion plus its bonus plus item power.
         switch(getRank(itemType)) {
         case 0:
         case 1:
            damage = attacker.attack
                    + getBonusForStat(attacker, (byte) 0)+ getStatValue((byte) 0, itemType);
            break;
         case 2:
            damage = attacker.evasion + 10;
            break;
         default:
            damage = attacker.evasion + getBonusForStat(attacker, (byte) 4) + getStatValue((byte) 0, itemType);
         }

         if (defender != null) {
            // A type advantage adds 1 and a disadvantage subtracts 1, before any doubling.
            if (hasAdvantage(attacker, defender)) {
               ++damage;
            } else if (hasAdvantage(defender, attacker)) {
               --damage;
            }
         }

         if (doubleDamage) {
            damage <<= 1;
         }

         if (defender != null) {
            // Item 40 skips the reduction step.
            if (itemType != 40) {
               int reduction;
               // Reduction is chosen by the rank of the attacker's held item, which can differ
               // from itemType: armour for ranks 0..1, nothing for rank 2, and evade value for the
               // rest.
               switch(getRank(attacker.heldItem)) {
               case 0:
               case 1:
                  reduction = getArmorValue(defender);
                  break;
               case 2:
                  reduction = 0;
                  break;
               default:
                  reduction = getEvadeValue(defender);
               }

               if (reduction < 0) {
                  reduction = 0;
               }

               damage -= reduction;
            }

            // A defender holding item 28 halves what is left after reduction, rounding down.
            if (defender.heldItem == 28) {
               damage >>= 1;
            }
         }

         // For example, attack 8 with item 1 (power 6) gives 14; against armour 6 that leaves 8,
         // and the result is never below 0.
         if (damage < 0) {
            damage = 0;
         }

         return damage;
      }
   }

   public static boolean hasAdvantage(Unit attacker, Unit defender) {
      byte attackerGroup = getTypeMask(attacker.heldItem);
      byte defenderGroup = getTypeMask(defender.heldItem);
      // Band triangle: mask 1 beats 4, 4 beats 2 and 2 beats 1. Within ids 33..38, the pairs 35/36
      // beat 33/34, 37/38 beat 35/36 and 33/34 beat 37/38.
      if (attackerGroup == 1 && defenderGroup == 4) {
         return true;
      } else if (attackerGroup == 4 && defenderGroup == 2) {
         return true;
      } else if (attackerGroup == 2 && defenderGroup == 1) {
         return true;
      } else if ((attacker.heldItem == 35 || attacker.heldItem == 36)
              && (defender.heldItem == 33 || defender.heldItem == 34)) {
         return true;
      } else if ((attacker.heldItem == 37 || attacker.heldItem == 38)
              && (defender.heldItem == 35 || defender.heldItem == 36)) {
         return true;
      } else if ((attacker.heldItem == 33 || attacker.heldItem == 34)
              && (defender.heldItem == 37 || defender.heldItem == 38)) {
         return true;
      } else {
          return false;
      }

   }

   public static int computeHit(Unit attacker, byte itemType, Unit defender) {
      // Base hit is (defense + bonus) * 3 + item column 1 + level bonus. For example, defense 5,
      // item 1 (70) and xp 20 give 15 + 70 + 2 = 87.
      int hitChance = (attacker.defense + getBonusForStat(attacker, (byte) 1)) * 3 + getStatValue((byte) 1, itemType) + getLevelBonus(attacker);
      if (defender != null) {
          if (hasAdvantage(attacker, defender)) {
            hitChance += 15;
         } else if (hasAdvantage(defender, attacker)) {
            hitChance -= 15;
         }
      }

      if (hitChance < 0) {
         hitChance = 0;
      }

      // The value is first clamped to 0..200 so a strong attacker keeps an edge over a high
      // defender skill, then clamped again to 0..100 after the skill is subtracted.
      if (hitChance > 200) {
         hitChance = 200;
      }

      if (defender != null) {
         hitChance -= computeSkillValue(defender, defender.heldItem);
         if (hitChance < 0) {
            hitChance = 0;
         }

         if (hitChance > 100) {
            hitChance = 100;
         }
      }

      return hitChance;
   }

   public static int computeDodge(Unit attacker, byte itemType, Unit defender) {
      // defense + bonus + item column 2 + level bonus, with no lower clamp.
      int dodgeChance = attacker.defense
              + getBonusForStat(attacker, (byte) 1) + getStatValue((byte)2, itemType) + getLevelBonus(attacker);
      if (defender != null) {
         boolean critImmune = false;

         for(int i = 0; i < defender.items.size(); ++i) {
            byte[] entry = (byte[])defender.items.elementAt(i);
            // If the defender carries item 68 anywhere in its inventory, the result becomes 0.
            if (entry[0] == 68) {
               critImmune = true;
               break;
            }
         }

         if (critImmune) {
               dodgeChance = 0;
           }
      }

      if (dodgeChance > 99) {
         dodgeChance = 99;
      }

      return dodgeChance;
   }

   private static final int getArmorValue(Unit unit) {
      int defense = (unit.resistance + getBonusForStat(unit, (byte)3));
      // Armour is resistance plus its bonus plus the World.terrainArmor value for the unit's own
      // cell.
      return defense + World.terrainArmor[world.terrainAt(unit.gridX, unit.gridY)];
   }

   private static final int getEvadeValue(Unit unit) {
      int evade;
      if (hardMode) {
         // Hard mode gives two thirds of evasion plus bonus, normal mode half. For example, 9
         // gives 6 in hard mode and 4 otherwise.
         evade = (unit.evasion + getBonusForStat(unit, (byte)4) << 1 ) / 3 ;
      } else {
         evade = unit.evasion + getBonusForStat(unit, (byte)4) >> 1;
      }

      return evade ;
   }

   public static int computeSkillValue(Unit unit, byte itemType) {
      // Skill is 2 * penalty + agility + bonus, 20 more for item 21, plus terrain evade, clamped
      // to 0..200.
      int skillPenalty = (unit.getPenalty(itemType) << 1);
      int result = skillPenalty + unit.agility + getBonusForStat(unit, (byte) 5);
      int itemBonus = 0;
      if (itemType == 21) {
         itemBonus = 20;
      }

      result += itemBonus;
      result += World.terrainEvade[Unit.world.terrainAt(unit.gridX, unit.gridY)];
      if (result > 200) {
         result = 200;
      }

      if (result <= 0) {
         result = 0;
      }

      return result;
   }

   public static boolean hasSpeedEdge(Unit first, Unit second) {
      int firstSpeed = first.getPenalty(first.heldItem);
      int secondSpeed = second.getPenalty(second.heldItem);
      // The first unit has the edge only when its speed leads by 5 or more.
      return firstSpeed - secondSpeed >= 5;
   }

   private int getPenalty(byte itemType) {
      // Speed is magic plus its bonus minus item column 5. For example, magic 6 with item 1 (4)
      // gives 2, and it can go negative.
      int speed = this.magic;
      speed += getBonusForStat(this, (byte) 2);
      return speed - getStatValue((byte)5, itemType);
   }

   public final int getHitChance(Unit target, boolean inBattle) {
      int chance = 0;
      if (!inBattle || target == null) {
         // Outside battle, or with no target, the chance shrinks with level from 15 at level 0 to
         // 1 at level 23, and is 0 at level 24 and beyond.
         switch(this.level + 1) {
         case 1:
            chance = 15;
            break;
         case 2:
            chance = 14;
            break;
         case 3:
            chance = 13;
            break;
         case 4:
            chance = 12;
            break;
         case 5:
            chance = 12;
            break;
         case 6:
            chance = 11;
            break;
         case 7:
            chance = 10;
            break;
         case 8:
            chance = 10;
            break;
         case 9:
            chance = 9;
            break;
         case 10:
            chance = 9;
            break;
         case 11:
            chance = 8;
            break;
         case 12:
            chance = 7;
            break;
         case 13:
            chance = 7;
            break;
         case 14:
            chance = 6;
            break;
         case 15:
            chance = 6;
            break;
         case 16:
            chance = 5;
            break;
         case 17:
            chance = 5;
            break;
         case 18:
            chance = 4;
            break;
         case 19:
            chance = 4;
            break;
         case 20:
            chance = 4;
            break;
         case 21:
            chance = 3;
            break;
         case 22:
            chance = 3;
            break;
         case 23:
            chance = 2;
            break;
         case 24:
            chance = 1;
         }
      } else if (target.isSpecial()) {
          if (hardMode) {
              chance = 100;
          } else {
              // Against special units the normal-mode chance is never below 60. For example, a
              // power gap of 30 gives 50 + 10 = 60.
              chance = Math.max(50 + (computePower(target) - computePower(this)) / 3, 60);
          }

         if (chance > 100) {
            chance = 100;
         }
      } else {
          if (hardMode) {
              chance = Util.randomInt(75,100);
          } else {
              // Against other units it is 35 plus a third of the power gap, at least 10. For
              // example, 300 against 240 gives 55.
              chance = Math.max(35 + (computePower(target) - computePower(this)) / 3, 10);
          }

         if (chance > 100) {
            chance = 100;
         }
      }

      // Item 7 doubles the chance after the caps, so outside hard mode it can pass 100, for
      // example 60 becoming 120.
      if (this.heldItem == 7) {
         chance <<= 1;
      }

      if (hardMode&&chance>100) {
         chance=100;
      }

      return chance;
   }

   private static int getLevelBonus(Unit unit) {
      // For example, xp 45 gives 4; in hard mode team 1 also adds half of player's xp, and the
      // total is capped at 99.
      int bonus = unit.xp / 10;
      if (hardMode && player != null && unit.team == 1) {
         bonus += player.xp >> 1;
      }

      if (bonus >= 99) {
         bonus = 99;
      }

      return bonus;
   }

   private static int getRangeBonus(byte itemType) {
      int bonus = 0;
      if (itemType == 22) {
         bonus = 8;
      }

      return bonus;
   }

   private static int getSpecialBonus(byte itemType) {
      int bonus = 0;
      if (itemType == 29) {
         bonus = 5;
      }

      return bonus;
   }

   public static Vector getSpawnList(byte typeId, boolean hasCap) {
      byte groupIndex = 0;
      // With hasCap, group 0 is used; otherwise the group comes from groupByType, which covers
      // typeIds 0..10.
      if (!hasCap) {
         groupIndex = groupByType[typeId];
      }

      byte[] group = null;
      if (groupIndex != -1) {
         group = unitTypeGroups[groupIndex];
      }

      if (group == null) {
          return new Vector();
      }
      Vector result = new Vector(group.length);
      for(int i = 0; i < group.length; ++i) {
         // Each entry is a new {id, default uses} pair, so callers can spend uses without touching
         // the tables.
         byte[] entry = new byte[]{group[i], (byte)getStatValue((byte)6, group[i])};
         result.addElement(entry);
      }

      return result;
   }

   public static int getTerrainDefense(Unit fighter, int gridX, int gridY) {
      if (fighter == null) {
         return 0;
      } else {
         int defense = computePower(fighter);


         byte terrain = Unit.world.terrainAt(gridX, gridY);
         // Terrain 4 adds 15 to the fighter's power.
         if (terrain == 4) {
            defense += 15;
         }

         return defense;
      }
   }

   /**
    * Power is maxHp + offensive cost + defensive term + avoidance term + movement. Each term is
    * scaled by (skill / 2 + 100)% and (penalty + 100)%. For example, armour 5, skill 20 and penalty 0
    * give 5*3*110/100 = 16. Sprite 8 adds 1000.
    */
   public static int computePower(Unit unit) {
      int base = unit.maxHp + computeCost(unit);
      int defensePower = (getArmorValue(unit) * 3 * (computeSkillValue(unit, unit.heldItem) / 2 + 100) / 100
              * (unit.getPenalty(unit.heldItem) + 100)) / 100;
      int avoidPower = (getEvadeValue(unit) * 3 * (computeSkillValue(unit, unit.heldItem) / 2 + 100) / 100
              * (unit.getPenalty(unit.heldItem) + 100)) / 100 + unit.movement;
      // For example, maxHp 28, cost 46, defensive term 16 and avoidance term 14 give a power of
      // 104.
      int power = base + defensePower + avoidPower;
      if (unit.sprite == 8) {
         power += 1000;
      }

      return power;
   }

   public static int getTeamPower() {
      int total = 0;

      for(int i = 0; i < world.units.size(); ++i) {
         Unit unit = (Unit)world.units.elementAt(i);
         // Only team 0 units registered in world.units count toward the total.
         if (unit.team == 0) {
            total += computePower(unit);
         }
      }

      return total;
   }

   public static int computeCost(Unit unit) {
      int damage = computeDamage(unit, unit.heldItem, null, false);
      byte rank = getRank(unit.heldItem);
      // Rank 2 items contribute no offensive cost.
      if (rank == 2) {
         return 0;
      } else {
         // Offensive cost is damage * 3 scaled by (hit / 2 + 50)%, then by (penalty + 100)%. For
         // example, damage 14 and hit 87 give 14 * 3 * 93 / 100 = 39, which stays 39 with penalty
         // 2.
         int hit = computeHit(unit, unit.heldItem, null) / 2 + 50;
         int raw = damage * 3 * hit / 100;
         int cost = raw * (unit.getPenalty(unit.heldItem) + 100) / 100;
         int dodge;
         // Ranks 3..9 add 20%, healing-band items 50% and counter-capable items 30%. Item 14's
         // counter is re-rolled here, so the cost of the same unit can vary.
         if (rank >= 3 && rank <= 9) {
            cost = cost * 12 / 10;
         }

         if (isHealingItem(unit.heldItem)) {
            cost = cost * 15 / 10;
         }

         if (unit.canCounterAttack()) {
            cost = cost * 13 / 10;
         }

         // Scaled last by (dodge + 100)%. For example, 39 with dodge 20 gives 46.
         dodge = computeDodge(unit, unit.heldItem, null) + 100;
         return cost * dodge / 100;
      }
   }

   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      // Units entirely outside the view are skipped, except sprite group 8, which is always drawn.
      if (this.sprite != 8) {
         if (this.posX + offsetX >= world.pixelWidth) {
            return;
         }

         if (this.posX + offsetX + 24 <= 0) {
            return;
         }

         if (this.posY + offsetY >= world.pixelHeight) {
            return;
         }

         if (this.posY + offsetY + 24 <= 0) {
            return;
         }
      }

      // Dummy targets (action 4) and units with status 1 are never drawn.
      if (this.action != 4) {
         if (!this.hasStatus((byte)1)) {
            int adjust;
            if (this.stunned) {
               // Shake sideways while stunned
               if (this.facingLeft) {
                  adjust = -2;
               } else {
                  adjust = 2;
               }

               Util.tick();
               if (this.sprite == 8) {
                  // Group 8 is centred horizontally in its 24-pixel cell and aligned to the cell's
                  // bottom edge.
                  super.draw(graphics, offsetX + 12 - (this.width >> 1) + adjust, offsetY + 24 - this.height);
               } else {
                  super.draw(graphics, offsetX + adjust, offsetY);
               }
            } else if (this.sprite == 8) {
               super.draw(graphics, offsetX + 12 - (this.width >> 1), offsetY + 24 - this.height);
            } else {
               // During an attack, the unit is drawn from world.unitSprites at its own pixel
               // position plus the offset; team 2 uses row 1 and every other team row 0.
               if (this.action == 2) {
                  if (this.team == 2) {
                     world.unitSprites[1][this.sprite].draw(graphics, this.posX + offsetX, this.posY + offsetY);
                  } else {
                     world.unitSprites[0][this.sprite].draw(graphics, this.posX + offsetX, this.posY + offsetY);
                  }
               } else {
                  super.draw(graphics, offsetX, offsetY);
               }

            }
         }
      }
   }

   public final int drawInfo(Graphics graphics, int left, int top, int panelWidth, byte hp, int minWidth, boolean withPanel, boolean withBar, boolean reserved) {
      int textX = left;
      // With a panel, the text starts 28 pixels further right.
      if (withPanel) {
         world.drawPanel(graphics, 0, left, top, panelWidth);
         textX += 28;
      }

      // The label shows the given hp, not currentHp, so callers can display a value that is still
      // changing.
      String text = hp + "/" + this.maxHp;
      int textWidth = Util.measureText((byte)0, text);
      Util.drawText(graphics, text, textX, top + 6, 0, Graphics.LEFT | Graphics.VCENTER);
      // The width runs from left to the end of the text and is at least minWidth; the bar uses it,
      // and it is returned for layout.
      int width = textX + textWidth - left;
      if (width < minWidth) {
         width = minWidth;
      }

      int barY = top + 13 + 2;
      if (withBar) {
         World.drawBar(graphics, this, hp, left, barY, width);
      }

      return width;
   }

   static {
      // rewardTable and statTable rows follow enemy families 101..104 in order. statTable column 7
      // becomes movement.
      Unit.rewardTable = new byte[][]{{18, 19, 20, 21, 24, 1, 2, 3, 4, 5, 10}, {33, 34, 35, 36, 37, 38}, {1, 2, 3, 4, 5, 10, 11, 12, 13, 15, 17}, {25, 26, 27, 28, 30, 32}};
      // unitTypeGroups rows are the id lists behind getSpawnList, and groupByType maps each typeId
      // 0..10 to one of those rows.
      Unit.unitTypeGroups = new byte[][]{{9, 16, 23, 31, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 63, 64, 65}, {47, 1, 11, 18, 25}, {47, 2, 11, 19, 26, 35, 41}, {48, 4, 13, 15, 20, 27, 33, 35, 37, 41, 42}, {48, 3, 5, 12, 21, 30, 34, 36, 38, 41, 42}, {10, 17, 24, 32}, {33, 34, 35, 36, 37, 38, 41, 42}};
      Unit.groupByType = new byte[]{1, 2, 3, 4, 5, 6, 1, 4, 5, 6, 1};
      // Twelve rows, reached through getUpgradeRow's level formula.
      Unit.abilityTable = new byte[][]{{1, 2, 3, 1, 1, 1, 2, 1}, {4, 5, 4, 3, 4, 3, 4, 0}, {0, 2, 2, 2, 1, 1, 2, 1}, {0, 1, 2, 1, 2, 3, 2, 0}, {1, 2, 2, 1, 2, 2, 1, 1}, {2, 3, 2, 1, 1, 2, 1, 0}, {0, 1, 1, 2, 1, 2, 2, 1}, {0, 2, 2, 1, 2, 1, 3, 0}, {1, 1, 2, 2, 2, 2, 2, 1}, {2, 2, 2, 1, 3, 1, 1, 0}, {2, 1, 1, 2, 1, 2, 3, 1}, {1, 2, 2, 1, 3, 1, 1, 0}};
      Unit.upgradeTable = new byte[][]{{40, 40, 35, 25, 25, 30, 55, 0}, {0, 40, 45, 15, 35, 35, 45, 0}, {35, 30, 30, 30, 20, 25, 80, 0}, {35, 55, 35, 25, 20, 25, 65, 0}, {40, 25, 30, 35, 25, 30, 70, 0}, {30, 40, 45, 25, 25, 35, 55, 0}, {35, 35, 55, 25, 25, 35, 45, 0}, {0, 40, 35, 30, 25, 30, 45, 0}, {0, 35, 40, 25, 40, 30, 40, 0}, {0, 60, 40, 25, 30, 35, 45, 0}};
      Unit.statTable = new byte[][]{{4, 5, 4, 6, 4, 3, 28, 4}, {0, 7, 6, 3, 4, 6, 22, 4}, {6, 6, 6, 5, 3, 5, 26, 6}, {5, 7, 8, 4, 6, 5, 24, 4}};
      Unit.summonIds = new byte[]{5, 8, 11, 14, 17};
      // 12 pixels per update makes each 24-pixel cell take exactly two updates.
      Unit.gridWidth = 12;
      Unit.gridHeight = 12;
      Unit.shopItems = new Vector();
      // Gold starts at 5000, and baseCost begins at the same constant that spawnEnemy adds enemy
      // power to.
      Unit.rewardGold = 5000;
      Unit.baseCost = 2450;
   }
}
