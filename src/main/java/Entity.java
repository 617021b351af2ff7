import javax.microedition.lcdui.Graphics;

/**
 * Something drawn on the map at a pixel position: a unit, or a short-lived effect. Its frames
 * are shared with the template it was built from.
 */
public class Entity {

	public short posX;
	public short posY;
	public int width;
	public int height;
	public Sprite[] frames;

	int frame;

	public Entity(Entity template) {
		this(template.frames);
	}

	// An empty frame list gives an entity of size 0 that draws nothing.
	public Entity(Sprite[] frames) {
		this.frames = frames;
		if (frames.length > 0) {
			width = frames[0].width;
			height = frames[0].height;
		}
	}

	public void move(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}

	public void animate() {
		frame++;
	}

	public void draw(Graphics g, int offsetX, int offsetY) {
		if (frames.length > 0) {
			frames[frame % frames.length].draw(g, posX + offsetX, posY + offsetY);
		}
	}
}
