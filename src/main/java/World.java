import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The map screen: the terrain read from /map.txt, the units on it, their effects and the
 * notices. The start's loop calls update() and repaint().
 */
public final class World extends Canvas {

	// Indexed by terrain type: 0 grass, 1 road, 2 forest, 3 hill, 4 fort, 5 water, 6 wall and
	// 7 an empty cell that attacks can target.
	public static final int[] terrainCost = { 1, 1, 2, 2, 1, 3, 99, 99 };
	public static final int[] terrainArmor = { 0, 0, 1, 2, 3, 0, 0, 0 };
	public static final int[] terrainEvade = { 0, 0, 20, 10, 20, 0, 0, 0 };
	private static final int[] terrainColor = { 0x58a040, 0xc8b070, 0x2e6a30, 0x8d6e4a, 0x9a9a9a, 0x30a0a0, 0x404040, 0x101010 };

	public int cols;
	public int rows;
	private byte[][] types;
	// The reach map that Unit.markReach fills and Unit.findPath walks back along.
	public byte[][] terrain;

	public Vector units = new Vector();
	public byte[] slotCounts = new byte[3];
	public Unit[][] slots = new Unit[3][128];
	// The side of each team: teams 0 and 1 fight together against team 2.
	public byte[] teamIds = { 0, 0, 1 };

	public int level;
	public int flags;
	public int turnCount;
	public Unit selectedUnit;
	public boolean encounterActive;
	public byte pendingHp;
	public Unit attacker; // The unit whose staged heal is being applied
	public long tickCount;
	public int pixelWidth;
	public int pixelHeight;

	public ResourceStore assets = new ResourceStore();
	public int effectSpriteId = 13;
	public Vector notices = new Vector();
	Vector effects = new Vector();
	private Vector effectData = new Vector(); // {end time, dx, dy} of each effect

	// The attack frame of each class group, side 0 for teams 0 and 1 and side 1 for team 2.
	public Sprite[][] unitSprites = new Sprite[2][10];
	private Entity[][] templates = new Entity[2][10];
	private Entity noSprite = new Entity(new Sprite[0]);

	public World() {
		pixelWidth = getWidth();
		pixelHeight = getHeight();

		String map = new String(ResourceStore.readResource("/map.txt")).trim();
		rows = 1;
		for (int i = 0; i < map.length(); i++) {
			if (map.charAt(i) == '\n') {
				rows++;
			}
		}
		cols = map.indexOf('\n');
		types = new byte[rows][cols];
		terrain = new byte[rows][cols];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				types[y][x] = (byte) (map.charAt(y * (cols + 1) + x) - '0');
			}
		}

		// Each row of the unit sheet is a class group: two walking frames, then the attack frame.
		// Team 2 takes the sheet with palette pair 2, blue to red.
		Sprite[] sheets = { new Sprite("units", true), new Sprite("units", 2) };
		for (int side = 0; side < 2; side++) {
			for (int group = 0; group < 10; group++) {
				templates[side][group] = new Entity(new Sprite[] { new Sprite(sheets[side], 0, group, 24, 24),
					new Sprite(sheets[side], 1, group, 24, 24) });
				unitSprites[side][group] = new Sprite(sheets[side], 2, group, 24, 24);
			}
		}
	}

	public byte terrainAt(int x, int y) {
		return types[y][x];
	}

	// Group -1, for units that are never drawn, gives a template with no frames.
	public Entity getSprite(int team, int group) {
		if (group < 0) {
			return noSprite;
		}
		return templates[team == 2 ? 1 : 0][group];
	}

	public void refreshUnit(Unit unit, boolean flag) {
		unit.frames = getSprite(unit.team, unit.sprite).frames;
	}

	// Hidden units (status 1) are not on the map.
	public Unit unitAt(int x, int y) {
		for (int i = units.size() - 1; i >= 0; i--) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit.gridX == x && unit.gridY == y && !unit.hasStatus((byte) 1)) {
				return unit;
			}
		}
		return null;
	}

	public Unit unitInSlot(byte id) {
		for (int i = units.size() - 1; i >= 0; i--) {
			Unit unit = (Unit) units.elementAt(i);
			if (unit.typeId == id) {
				return unit;
			}
		}
		return null;
	}

	// n frames from assets.sprites starting at spriteId, moved by (dx, dy) every update.
	public Entity spawnEffect(int spriteId, int x, int y, int dx, int dy, int n, int duration) {
		Sprite[] frames = new Sprite[n];
		System.arraycopy(assets.sprites, spriteId, frames, 0, n);
		Entity effect = new Entity(frames);
		effect.move(x, y);
		effects.addElement(effect);
		effectData.addElement(new long[] { Util.tick() + duration, dx, dy });
		return effect;
	}

	public Notice createNotice(String title, String text, int y, int duration) {
		Notice notice = new Notice();
		notice.title = title;
		notice.text = text;
		notice.y = y;
		notice.endTime = Util.tick() + duration;
		return notice;
	}

	public void showMessage(String title, String text, Unit unit, Sprite icon, int color, int lineColor) {
		Notice notice = createNotice(title, text, pixelHeight, 1200);
		notice.icon = icon;
		notice.target = unit;
		if (color != -1) {
			notice.color = color;
		}
		if (lineColor != -1) {
			notice.lineColor = lineColor;
		}
		notices.addElement(notice);
	}

	// Other threads only add units, effects and notices, or take units out; both lock units.
	public void update() {
		synchronized (units) {
			tickCount = Util.tick();
			for (int i = 0; i < units.size(); i++) {
				((Unit) units.elementAt(i)).update();
			}

			for (int i = effects.size() - 1; i >= 0; i--) {
				Entity effect = (Entity) effects.elementAt(i);
				long[] data = (long[]) effectData.elementAt(i);
				if (tickCount >= data[0]) {
					effects.removeElementAt(i);
					effectData.removeElementAt(i);
				} else {
					effect.move(effect.posX + (int) data[1], effect.posY + (int) data[2]);
					effect.animate();
				}
			}

			for (int i = notices.size() - 1; i >= 0; i--) {
				Notice notice = (Notice) notices.elementAt(i);
				if (tickCount >= notice.endTime) {
					notices.removeElementAt(i);
				} else if (notice.y > pixelHeight - 36) {
					notice.y -= 4;
				}
			}

			// The staged heal counts up one point an update.
			Unit healed = attacker;
			if (healed != null) {
				if (healed.currentHp < pendingHp) {
					healed.currentHp++;
				} else {
					attacker = null;
				}
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (units) {
			g.setColor(0);
			g.fillRect(0, 0, pixelWidth, pixelHeight);
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					g.setColor(terrainColor[types[y][x]]);
					g.fillRect(x * 24, y * 24, 24, 24);
				}
			}

			for (int i = 0; i < units.size(); i++) {
				((Unit) units.elementAt(i)).draw(g, 0, 0);
			}
			for (int i = 0; i < effects.size(); i++) {
				((Entity) effects.elementAt(i)).draw(g, 0, 0);
			}

			for (int i = 0; i < notices.size(); i++) {
				Notice notice = (Notice) notices.elementAt(i);
				g.setColor(notice.fillColor);
				g.fillRect(2, notice.y, pixelWidth - 4, 34);
				g.setColor(notice.lineColor);
				g.drawRect(2, notice.y, pixelWidth - 5, 33);
				if (notice.icon != null) {
					notice.icon.draw(g, 6, notice.y + 9);
				}
				g.setColor(notice.color);
				String head = notice.target != null ? notice.target.name : "";
				if (notice.title != null) {
					head = notice.title;
				}
				Util.drawText(g, head, 26, notice.y + 2, 0, Graphics.TOP | Graphics.LEFT);
				Util.drawText(g, notice.text, 26, notice.y + 17, 0, Graphics.TOP | Graphics.LEFT);
			}

			Unit healed = attacker;
			if (healed != null) {
				healed.drawInfo(g, 2, 2, pixelWidth - 4, healed.currentHp, 0, true, true, false);
			}
		}
	}

	public void drawPanel(Graphics g, int style, int x, int y, int width) {
		g.setColor(0x203060);
		g.fillRect(x, y, width, 24);
		g.setColor(0xffffff);
		g.drawRect(x, y, width - 1, 23);
	}

	public static void drawBar(Graphics g, Unit unit, int hp, int x, int y, int width) {
		g.setColor(0x600000);
		g.fillRect(x, y, width, 4);
		g.setColor(0x30d030);
		g.fillRect(x, y, width * hp / unit.maxHp, 4);
	}
}
