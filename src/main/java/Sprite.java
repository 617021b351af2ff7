/*
 * Loads PNG images as drawable sprites, keeps them in a shared static cache on request, cuts them
 * into grid frames, or recolours them by rewriting the PNG palette bytes before decoding. Plain
 * loads take bytes from ResourceStore when it has them, or else the "/name.png" resource. Palette
 * loads copy the bytes, rewrite them in recolorPng (which keeps the chunk CRC valid through
 * updateCrc), and decode the result. Frames share their parent's Image and draw through a
 * temporary clip rectangle, while whole images pass the anchor straight to drawImage. Offsets set
 * by align or move are added to every draw position.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Static and shared by every Sprite, so an image loaded through the caching constructor stays
	 * alive for the whole run and is reused by later sprites with the same key.
	 */
	public static Hashtable cache = new Hashtable();

	private Image image;

	/**
	 * True only for frames cut from a grid. Frames ignore align and position themselves by the
	 * anchor inside draw.
	 */
	private boolean clipped = false;
	public int width;
	public int height;
	/**
	 * Added to the x and y passed to draw. It is set by align and move, and copied by the flip
	 * constructor.
	 */
	public int offsetX;
	public int offsetY;

	/**
	 * Top-left corner of this frame inside the shared image, in image pixels.
	 */
	private int originX;
	private int originY;

	/**
	 * Read only by align.
	 */
	private int flipMode;

	// Creates a frame of the given size cut out of the source sprite's grid.
	public Sprite(Sprite sprite, int column, int row, int width, int height) {
		image = sprite.image;
		this.width = width;
		this.height = height;
		// The origin builds on the parent's origin, so a frame cut from a frame still points into
		// the same image. For example, column 2, width 16 and a parent originX of 8 give originX
		// 40. Offsets and flipMode are not carried over, so they start at 0.
		originX = column * width + sprite.originX;
		originY = row * height + sprite.originY;
		clipped = true;
	}

	public Sprite(Sprite sprite, int flipMode) {
		image = sprite.image;
		width = sprite.width;
		height = sprite.height;
		offsetX = sprite.offsetX;
		offsetY = sprite.offsetY;
		originX = sprite.originX;
		originY = sprite.originY;
		clipped = sprite.clipped;
		this.flipMode = flipMode;
	}

	public Sprite(String filename) {
		image = loadImage(filename);

		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}

	public Sprite(String filename, boolean useCache) {
		// The cache key is the filename with "1" appended. A hit skips loading entirely.
		String key = filename + 1;

		image = (Image) cache.get(key);
		if (image == null) {
			image = loadImage(filename);
			cache.put(key, image);
		}

		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}

	public Sprite(String filename, int paletteIndex) {
		// Index 1 takes the plain, uncoloured load. Any other value, including -1 for grey, goes
		// through loadPaletteImage.
		if (paletteIndex != 1)
			image = loadPaletteImage(filename, paletteIndex);
		else
			image = loadImage(filename);

		width = image.getWidth();
		height = image.getHeight();
	}

	public final void align(int x, int y, int flags) {
		// Frames are positioned by draw's anchor, so alignment offsets apply only to whole images.
		if (clipped)
			return;

		// Keeps HCENTER, LEFT and RIGHT, and TOP, BOTTOM and VCENTER. Flip mode 1 swaps left with
		// right and mode 2 swaps top with bottom, so a mirrored sprite keeps its alignment.
		int horizontalFlags = flags & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
		int verticalFlags = flags & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);

		if (flipMode == 1) {
			if ((horizontalFlags & Graphics.LEFT) != 0) {
				horizontalFlags = Graphics.RIGHT;
			} else if ((horizontalFlags & Graphics.RIGHT) != 0) {
				horizontalFlags = Graphics.LEFT;
			}
		} else if (flipMode == 2) {
			if ((verticalFlags & Graphics.TOP) != 0) {
				verticalFlags = Graphics.BOTTOM;
			} else if ((verticalFlags & Graphics.BOTTOM) != 0) {
				verticalFlags = Graphics.TOP;
			}
		}

		int combinedFlags = horizontalFlags | verticalFlags;
		// LEFT and TOP leave the offset as it was, so only right, centre, bottom and vcenter
		// alignment overwrite it.
		if ((combinedFlags & Graphics.RIGHT) != 0) {
			offsetX = x - width;
		} else if ((combinedFlags & Graphics.HCENTER) != 0) {
			offsetX = x - width >> 1;
		}

		if ((combinedFlags & Graphics.BOTTOM) != 0) {
			offsetY = y - height;
			// Returning here keeps a BOTTOM flag from being overridden by VCENTER.
			return;
		}
		if ((combinedFlags & Graphics.VCENTER) != 0) {
			offsetY = y - height >> 1;
		}
	}

	public final void move(int deltaX, int deltaY) {
		offsetX += deltaX;
		offsetY += deltaY;
	}

	public final void draw(Graphics g, int x, int y) {
		draw(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		// Anchor adjustments are done here by hand because drawImage below is always called with
		// anchor 0, which is top-left.
		if (clipped) {
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= width;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= width >> 1;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= height;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= height >> 1;
			}

			// The current clip is saved so it can be restored after the frame is drawn, so later
			// drawing isn't limited to this frame.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			int drawX = x + offsetX;
			int drawY = y + offsetY;

			g.clipRect(drawX, drawY, width, height);
			// The whole image is drawn shifted by the origin, and the clip shows only the frame.
			// For example, with originX 40 and drawX 100 the image starts at x 60, and the visible
			// pixels 100 to 115 are image columns 40 to 55.
			g.drawImage(image, drawX - originX, drawY - originY, 0);
			g.setClip(clipX, clipY, clipW, clipH);
		} else {
			g.drawImage(image, x + offsetX, y + offsetY, anchor);
		}
	}

	private static short[][][] palettes = { { { 38, 66, 187 }, { 71, 156, 255 } },
	{ { 0, 116, 107 }, { 71, 255, 145 } },
	{ { 5, 28, 112 }, { 38, 66, 187 }, { 71, 156, 255 } },
	{ { 122, 0, 38 }, { 158, 0, 57 }, { 237, 28, 36 } },
	{ { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
	{ { 53, 0, 100 }, { 104, 0, 195 }, { 161, 57, 255 } },
	{ { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
	{ { 123, 46, 0 }, { 242, 101, 34 }, { 253, 198, 137 } },
	{ { 47, 100, 0 }, { 91, 195, 0 }, { 150, 255, 57 } },
	{ { 38, 66, 187 }, { 71, 156, 255 }, { 0, 255, 255 } },
	{ { 73, 19, 96 }, { 146, 39, 143 }, { 234, 124, 238 } },
	{ { 120, 15, 8 }, { 206, 85, 12 }, { 255, 132, 57 } },
	{ { 125, 73, 0 }, { 255, 204, 0 }, { 255, 247, 153 } },
	{ { 158, 0, 93 }, { 237, 20, 91 }, { 254, 139, 177 } },
	{ { 5, 28, 112 }, { 38, 66, 187 }, { 95, 203, 253 } },
	{ { 122, 0, 38 }, { 176, 5, 58 }, { 252, 71, 63 } },
	{ { 239, 247, 219 }, { 220, 224, 209 }, { 197, 195, 189 }, { 188, 182, 186 }, { 164, 152, 156 }, { 148, 125, 155 }, { 121, 108, 111 }, { 93, 79, 82 } },
	{ { 253, 230, 183 }, { 226, 216, 173 }, { 207, 198, 119 }, { 189, 182, 106 }, { 168, 160, 84 }, { 157, 148, 84 }, { 137, 129, 71 }, { 120, 110, 74 } },
	{ { 239, 247, 219 }, { 220, 224, 209 }, { 197, 195, 189 }, { 188, 182, 186 }, { 164, 152, 156 }, { 148, 125, 155 }, { 121, 108, 111 }, { 93, 79, 82 } },
	{ { 109, 157, 115 }, { 99, 130, 108 }, { 84, 98, 93 }, { 74, 88, 82 }, { 63, 62, 73 }, { 60, 44, 66 }, { 40, 35, 35 }, { 8, 6, 4 } },
	{ { 122, 0, 38 }, { 158, 0, 57 }, { 237, 28, 36 } },
	{ { 5, 5, 5 }, { 89, 89, 89 }, { 142, 142, 142 } },
	{ { 120, 120, 140 }, { 218, 218, 218 } },
	{ { 215, 175, 14 }, { 255, 254, 0 } },
	{ { 38, 66, 187 }, { 71, 156, 255 } },
	{ { 215, 175, 14 }, { 255, 254, 0 } },
	{ { 38, 66, 187 }, { 71, 156, 255 } },
	{ { 134, 150, 171 }, { 191, 208, 229 } },
	{ { 38, 66, 187 }, { 71, 156, 255 } },
	{ { 16, 5, 128 }, { 131, 45, 163 } },
	{ { 38, 66, 187 }, { 95, 203, 253 }, { 255, 242, 0 }, { 5, 28, 112 } },
	{ { 161, 108, 0 }, { 245, 211, 0 }, { 38, 66, 187 }, { 95, 56, 4 } } };

	// Rewrites the colours of the PNG's PLTE chunk (palette swap, or grey when paletteIndex is -1) and recomputes its CRC.
	private static void recolorPng(byte[] buffer, int paletteIndex) {
		try {
			int pos = 0;
			// CRC-32 starts from all ones and covers the chunk type bytes and then the data, as
			// PNG requires.
			int crc = -1;

			// Finds the first occurrence of the four-byte chunk marker and keeps its index in pos.
			for (int i = 0; i < buffer.length - 3; i++) {
				if (buffer[i] == 80 && buffer[i + 1] == 76 && buffer[i + 2] == 84 && buffer[i + 3] == 69) {
					pos = i;
					break;
				}
			}

			for (int i = 0; i < 4; i++) {
				crc = updateCrc(buffer[pos + i], crc);
			}

			// The big-endian chunk length sits in the four bytes just before the marker. If no
			// marker was found, pos stays 0, this read goes out of range, and the catch leaves the
			// buffer unchanged.
			int chunkLength = (buffer[pos - 4] & 0xFF) << 24 | (buffer[pos - 3] & 0xFF) << 16 | (buffer[pos - 2] & 0xFF) << 8 | buffer[pos - 1] & 0xFF;

			for (int idx = 0; idx < chunkLength; idx += 3) {
				int red = buffer[pos + 4 + idx] & 0xFF;
				int green = buffer[pos + 4 + idx + 1] & 0xFF;
				int blue = buffer[pos + 4 + idx + 2] & 0xFF;

				if (paletteIndex != -1) {
					// Entry n of palettes[paletteIndex] is replaced by entry n of the next
					// palette. Colours that match no entry are kept as they are.
					short[][] oldPalette = palettes[paletteIndex];
					short[][] newPalette = palettes[paletteIndex + 1];

					for (int n = 0; n < oldPalette.length; n++) {
						if (oldPalette[n][0] == red && oldPalette[n][1] == green && oldPalette[n][2] == blue) {
							buffer[pos + 4 + idx] = (byte) newPalette[n][0];
							buffer[pos + 4 + idx + 1] = (byte) newPalette[n][1];
							buffer[pos + 4 + idx + 2] = (byte) newPalette[n][2];

							break;
						}
					}

				} else {
					// Averages the channels. For example, (30, 60, 90) becomes 60 in all three.
					int gray = (red + green + blue) / 3;

					buffer[pos + 4 + idx] = (byte) gray;
					buffer[pos + 4 + idx + 1] = (byte) gray;
					buffer[pos + 4 + idx + 2] = (byte) gray;
				}

				// The CRC is fed the bytes after rewriting, so it matches the new palette.
				crc = updateCrc(buffer[pos + 4 + idx], crc);
				crc = updateCrc(buffer[pos + 4 + idx + 1], crc);
				crc = updateCrc(buffer[pos + 4 + idx + 2], crc);
			}

			int finalCrc = ~crc;

			// The inverted CRC is written big-endian in the four bytes after the chunk data.
			buffer[pos + 4 + chunkLength] = (byte) (finalCrc >> 24);
			buffer[pos + 4 + chunkLength + 1] = (byte) (finalCrc >> 16);
			buffer[pos + 4 + chunkLength + 2] = (byte) (finalCrc >> 8);
			buffer[pos + 4 + chunkLength + 3] = (byte) finalCrc;
		} catch (Exception e) {
		}
	}

	// Feeds one byte into a CRC-32 (reflected polynomial 0xEDB88320).
	private static int updateCrc(byte value, int crc) {
		// & binds tighter than ^, so the byte is masked to 0 to 255 before the XOR. This stops a
		// negative byte from sign-extending into the upper bits.
		int result = crc ^ value & 0xff;
		for (int bit = 0; bit < 8; bit++) {
			if ((result & 1) != 0) {
				result = result >>> 1 ^ 0xedb88320;
			} else {
				result >>>= 1;
			}
		}
		return result;
	}

	private static Image loadImage(String filename) {
		byte[] data = null;
		Image  image = null;

		try {
			// Data held by ResourceStore takes precedence over the "/name.png" resource. A load that
			// throws is thrown on, so the caller sees why.
			data = ResourceStore.getData(filename + ".png");
			if (data == null) {
				// A missing resource makes createImage throw. The catch below rethrows that as a
				// RuntimeException with the message text.
				image = Image.createImage("/" + filename + ".png");
			}
			else {
				image = Image.createImage(data, 0, data.length);
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		return image;
	}

	private static Image loadPaletteImage(String filename, int paletteIndex) {
		byte[] data = null;
		byte[] buffer;

		try {
			data = ResourceStore.getData(filename + ".png");
			if (data == null) {
				// The fallback source is ResourceStore.readImageData, not the "/name.png" resource
				// used by loadImage.
				data = ResourceStore.readImageData(filename);
			}

			if (data == null) {
				throw new IOException("/" + filename + ".png");
			}

			// recolorPng writes in place, so it works on a copy instead of the array returned by
			// the store.
			buffer = new byte[data.length];
			System.arraycopy(data, 0, buffer, 0, data.length);
			recolorPng(buffer, paletteIndex);
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		return Image.createImage(buffer, 0, buffer.length);
	}
}
