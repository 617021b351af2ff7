/*
 * Checks how Sprite loads, caches, recolours, clips and aligns images by drawing sprites into
 * fresh images and reading pixels back. Loading goes through Sprite.cache and the bytes held in
 * ResourceStore.data; tests that change either put the entry back so later tests see the normal
 * sheets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest extends GameTestCase {

	/**
	 * Draws the sprite at the origin of an image of its own size and returns the colour at (1, 1).
	 */
	private static int drawn(Sprite sprite) {
		Image image = Image.createImage(sprite.width, sprite.height);
		sprite.draw(image.getGraphics(), 0, 0);
		return pixel(image, 1, 1);
	}

	@Test
	public void loadsByNameSharesCachedImagesAndPrefersHeldBytes() {
		Sprite sheet = new Sprite("units");
		assertEquals(72, sheet.width);
		assertEquals(240, sheet.height);

		// Removing the entry forces the next load; the second load must reuse the same cached
		// object.
		Sprite.cache.remove("icons1");
		new Sprite("icons", true);
		Object shared = Sprite.cache.get("icons1");
		assertNotNull(shared);
		new Sprite("icons", true);
		assertSame(shared, Sprite.cache.get("icons1"));
		Sprite.cache.put("icons1", Image.createImage(5, 6));
		assertEquals(5, new Sprite("icons", true).width);
		Sprite.cache.put("icons1", shared);

		// There is no /ghost.png: the held bytes are all there is.
		ResourceStore.data.put("ghost.png", ResourceStore.readImageData("icons"));
		try {
			assertEquals(224, new Sprite("ghost").width);
		} finally {
			ResourceStore.data.remove("ghost.png");
		}
	}

	// Image.createImage refuses a PNG whose PLTE CRC does not match, so a recoloured sprite that
	// draws at all was written with a valid CRC.
	@Test
	public void recoloursByPalettePairOrGreyAndLeavesTheHeldBytesAlone() {
		// Palette 0, palette 2 and grey (-1) each give their own colour, while palette 1 matches
		// the unchanged sheet.
		assertEquals(0x00746b, drawn(new Sprite("units", 0)));
		assertEquals(0x9e0039, drawn(new Sprite("units", 2)));
		assertEquals(0x616161, drawn(new Sprite("units", -1)));
		assertNotNull(ResourceStore.getData("units.png"));
		assertEquals(0x2642bb, drawn(new Sprite("units", 1)));
	}

	@Test
	public void drawsOnlyTheFrameCellAtItsAnchorAndGivesTheClipBack() {
		Sprite cell = new Sprite(new Sprite("units", true), 1, 2, 24, 24);
		Image image = Image.createImage(48, 48);
		Graphics g = image.getGraphics();
		// Centred at (36, 36), the 24-pixel cell covers 24 to 47 on both axes, so (23, 30) and
		// (10, 10) stay white.
		cell.draw(g, 36, 36, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(0x2642bb, pixel(image, 24, 24));
		assertEquals(0x2642bb, pixel(image, 47, 47));
		assertEquals(0xffffff, pixel(image, 23, 30));
		assertEquals(0xffffff, pixel(image, 10, 10));
		assertEquals(48, g.getClipWidth());
		assertEquals(48, g.getClipHeight());
	}

	@Test
	public void alignsOnBothAxesFlipsAlignmentAndMoves() {
		Sprite centred = new Sprite("icons");
		// Traced with the 224-wide sheet: (240 - 224) / 2 = 8 across, and the bottom-right case
		// gives 16 on each axis.
		centred.align(240, 32, Graphics.HCENTER | Graphics.VCENTER);
		assertEquals(8, centred.offsetX);
		assertEquals(8, centred.offsetY);

		Sprite corner = new Sprite("icons");
		corner.align(240, 32, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(16, corner.offsetX);
		assertEquals(16, corner.offsetY);

		// Transform 1 flips the horizontal alignment and transform 2 the vertical one, so LEFT or
		// TOP lands at the far side.
		Sprite mirrored = new Sprite(new Sprite("icons"), 1);
		mirrored.align(240, 32, Graphics.LEFT | Graphics.TOP);
		assertEquals(16, mirrored.offsetX);
		assertEquals(0, mirrored.offsetY);

		Sprite flipped = new Sprite(new Sprite("icons"), 2);
		flipped.align(240, 32, Graphics.LEFT | Graphics.TOP);
		assertEquals(0, flipped.offsetX);
		assertEquals(16, flipped.offsetY);
		// move adds to the current offsets: 0 + 3 and 16 - 2.
		flipped.move(3, -2);
		assertEquals(3, flipped.offsetX);
		assertEquals(14, flipped.offsetY);

		// A frame cut from a sprite keeps zero offsets after align.
		Sprite frame = new Sprite(centred, 0, 0, 16, 16);
		frame.align(240, 32, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(0, frame.offsetX);
		assertEquals(0, frame.offsetY);
	}
}
