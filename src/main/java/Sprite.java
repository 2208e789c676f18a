/*
 * Builds animated sprites from arrays of short frame data and draws them, and can encode a palette
 * image as PNG bytes. loadFrameData turns big-endian resource bytes into those arrays. The
 * constructor fetches every piece image through the sprite's own table and the shared
 * resourceCache. setAnimation, setFrameIndex and update move frame and frameOffset through the
 * data, and draw, the size getters and getAnchor read the same offset. encodePng and its chunk and
 * CRC helpers build an indexed PNG with stored deflate blocks that Image.createImage can decode.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// an animation entry is a short array: the frame count, then each frame as
// w, h, origin x, origin y, duration, the image pieces, the primitives and the markers
public final class Sprite {

	public static boolean rawImages;
	public static int[][] palettes;
	public static Hashtable resourceCache;
	/**
	 * CRC-32 lookup table, built on the first endChunk call and kept for every later PNG.
	 */
	private static int[] crcTable;
	/**
	 * One frame-data array per animation; an entry may be null, which getFrameData passes on and
	 * the constructor and setAnimationSpeed skip.
	 */
	private short[][] animations;
	/**
	 * This sprite's piece images by combined id; null until the first pieceImage call and again
	 * after release.
	 */
	private Hashtable images;
	public int animation;
	public int frame;
	public int tick;
	/**
	 * Index of the current frame's piece count; that frame's width, height, origin and duration
	 * sit at frameOffset - 5 to frameOffset - 1.
	 */
	public int frameOffset;
	public boolean looping;
	public boolean finished;
	public int x;
	public int y;
	public int state;
	public int type;
	public int progress;
	public int direction;
	public int tilt;

	public Sprite() {
	}

	/**
	 * The array needs at least one entry, since setAnimation(0) reads animations[0] through
	 * getFrameData.
	 */
	public Sprite(short[][] anims, boolean loop) {
		animations = anims;
		setAnimation(0, loop);
		// the images of every piece are taken while the loader cache still holds them
		int index = anims.length;
		while (--index >= 0) {
			short[] data = anims[index];
			if (data != null) {
				int offset = 6;
				for (int count = data[0]; --count >= 0; offset = nextFrame(data, offset)) {
					int pieces = data[offset];
					while (--pieces >= 0) {
						// Pieces follow the count at five shorts each and are walked from last to
						// first; each id is split into a high and a low short.
						int piece = offset + 1 + pieces * 5;
						// The low short is masked so its sign does not spread: high 0 and low -1
						// give id 65535, not -1.
						pieceImage(data[piece + 3] << 16 | data[piece + 4] & 0xffff);
					}
				}
			}
		}
	}

	public static final void clearCache() {
		// Only the shared table is replaced; images already held in a sprite's own table stay in
		// use until its release.
		resourceCache = new Hashtable();
	}

	public static final short[] loadFrameData(int id) {
		byte[] data = GameScreen.loadResource(id);
		if (data == null) {
			return null;
		}
		// Two bytes per short, high byte first, and an odd last byte is dropped: bytes 0x01, 0xff
		// give 511, and a high byte of 0x80 or more gives a negative short.
		short[] frames = new short[data.length >> 1];
		for (int index = 0; index < frames.length; index++) {
			frames[index] = (short) (data[index << 1] << 8 | data[(index << 1) + 1] & 0xff);
		}
		return frames;
	}

	public static final short[][] loadFrameDataSet(int[] ids) {
		short[][] frames = new short[ids.length][];
		for (int index = 0; index < ids.length; index++) {
			// A missing resource leaves a null entry, which the constructor and getFrameData
			// accept.
			frames[index] = loadFrameData(ids[index]);
		}
		return frames;
	}

	public static final Image loadImage(int id) {
		if (resourceCache == null) {
			resourceCache = new Hashtable();
		}
		Integer key = new Integer(id);
		Image image = (Image) resourceCache.get(key);
		// Each id is read and decoded once; later calls return the same Image until clearCache
		// replaces the table.
		if (image == null) {
			byte[] data = GameScreen.loadResource(id);
			image = Image.createImage(data, 0, data.length);
			resourceCache.put(key, image);
		}
		return image;
	}

	// an indexed colour PNG, each pixel repeated scale times, the image data stored uncompressed
	public static final byte[] encodePng(int[] palette, byte[] pixels, int width, int height, int transparent,
			int offset, int firstColor, int scale) {
		int colors = palette.length;
		// Each PNG row starts with filter byte 0 and holds width * scale indices, and each source
		// row is written scale times: width 10, height 4 and scale 2 give 21-byte rows, 8 rows and
		// 168 raw bytes.
		int rowLength = width * scale + 1;
		int rawLength = rowLength * height * scale;
		byte[] raw = new byte[rawLength];
		int position = 0;
		for (int row = 0; row < height * scale; row++) {
			raw[position++] = 0;
			// Integer division picks the source row: with scale 2, output rows 2 and 3 both read
			// row 1.
			int source = offset + row / scale * width;
			for (int column = 0; column < width * scale; column++) {
				raw[position++] = (byte) ((pixels[source + column / scale] & 0xff) + firstColor);
			}
		}
		// Stored deflate blocks hold at most 65535 bytes, so this rounds up; the zlib stream is a
		// 2-byte header, 5 header bytes per block, the raw bytes and a 4-byte Adler-32, which is
		// 179 bytes for the 168 above.
		int blocks = (rawLength + 65534) / 65535;
		int dataLength = 2 + blocks * 5 + rawLength + 4;
		int alphaLength = transparent >= 0 ? colors + 12 : 0;
		// Signature 8, IHDR 12 + 13, PLTE 12 + 3 per colour, the optional tRNS, IDAT 12 +
		// dataLength and IEND 12; bytes left unwritten stay 0, as IHDR's compression, filter and
		// interlace fields need.
		byte[] png = new byte[8 + 25 + colors * 3 + 12 + alphaLength + dataLength + 12 + 12];
		putInt(png, 0, 0x89504e47);
		putInt(png, 4, 0x0d0a1a0a);
		position = 8;
		int start = startChunk(png, position, 0x49484452, 13);
		putInt(png, start, width * scale);
		putInt(png, start + 4, height * scale);
		png[start + 8] = 8;
		png[start + 9] = 3;
		position = endChunk(png, position, 13);
		start = startChunk(png, position, 0x504c5445, colors * 3);
		for (int index = 0; index < colors; index++) {
			int color = palette[index];
			png[start++] = (byte) (color >> 16);
			png[start++] = (byte) (color >> 8);
			png[start++] = (byte) color;
		}
		position = endChunk(png, position, colors * 3);
		if (transparent >= 0) {
			start = startChunk(png, position, 0x74524e53, colors);
			for (int index = 0; index < colors; index++) {
				// Only the transparent index gets alpha 0; a negative transparent writes no tRNS
				// chunk.
				png[start + index] = (byte) (index == transparent ? 0 : 255);
			}
			position = endChunk(png, position, colors);
		}
		start = startChunk(png, position, 0x49444154, dataLength);
		// zlib header 0x78 0x01: deflate with a 32K window, and check bits that make the pair a
		// multiple of 31.
		png[start++] = 120;
		png[start++] = 1;
		int low = 1;
		int high = 0;
		for (int done = 0; done < rawLength;) {
			int length = Math.min(rawLength - done, 65535);
			// Block header: the final bit only on the last block, type 00 (stored), then the
			// length and its complement, low byte first.
			png[start++] = (byte) (done + length == rawLength ? 1 : 0);
			png[start++] = (byte) length;
			png[start++] = (byte) (length >> 8);
			png[start++] = (byte) ~length;
			png[start++] = (byte) (~length >> 8);
			System.arraycopy(raw, done, png, start, length);
			start += length;
			while (--length >= 0) {
				// Adler-32 over the uncompressed bytes, both sums kept modulo 65521, with low
				// starting at 1.
				low = (low + (raw[done++] & 0xff)) % 65521;
				high = (high + low) % 65521;
			}
		}
		putInt(png, start, high << 16 | low);
		position = endChunk(png, position, dataLength);
		// IEND has no data, so its CRC covers only its name.
		startChunk(png, position, 0x49454e44, 0);
		endChunk(png, position, 0);
		return png;
	}

	private static final int startChunk(byte[] png, int position, int name, int length) {
		putInt(png, position, length);
		putInt(png, position + 4, name);
		return position + 8;
	}

	// writes the CRC of the chunk's name and data, returns where the next chunk starts
	private static final int endChunk(byte[] png, int position, int length) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int index = 0; index < 256; index++) {
				int value = index;
				int bit = 8;
				while (--bit >= 0) {
					// Reflected CRC-32 polynomial, applied once per bit.
					value = (value & 1) != 0 ? 0xedb88320 ^ value >>> 1 : value >>> 1;
				}
				crcTable[index] = value;
			}
		}
		int crc = -1;
		int end = position + 8 + length;
		// The CRC covers the chunk name and data but not the length field; it starts from all ones
		// and is inverted at the end.
		for (int index = position + 4; index < end; index++) {
			crc = crcTable[(crc ^ png[index]) & 0xff] ^ crc >>> 8;
		}
		putInt(png, end, ~crc);
		return end + 4;
	}

	private static final void putInt(byte[] data, int position, int value) {
		data[position] = (byte) (value >> 24);
		data[position + 1] = (byte) (value >> 16);
		data[position + 2] = (byte) (value >> 8);
		data[position + 3] = (byte) value;
	}

	// offset of the piece count of the frame after the one at offset
	private static final int nextFrame(short[] data, int offset) {
		// Skips pieces (5 shorts each), primitives (7) and markers (4), each list after its count,
		// then the next frame's five header shorts. A frame at 6 with 2 pieces, 1 primitive and no
		// markers passes 17, 25 and 26 and returns 31.
		offset += data[offset] * 5 + 1;
		offset += data[offset] * 7 + 1;
		offset += data[offset] * 4 + 1;
		return offset + 5;
	}

	private static final int frameAt(short[] data, int index) {
		int offset = 6;
		// Walks from frame 0, so the cost grows with the index; a zero or negative index gives 6.
		while (--index >= 0) {
			offset = nextFrame(data, offset);
		}
		return offset;
	}

	private final Image pieceImage(int id) {
		if (images == null) {
			images = new Hashtable();
		}
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			// The shared cache is consulted only on a miss here, so an image already in this table
			// survives clearCache.
			image = loadImage(id);
			images.put(key, image);
		}
		return image;
	}

	public final void release() {
		// Later draws load the images again through loadImage.
		images = null;
	}

	public final short[] getFrameData() {
		if (animations == null) {
			return null;
		}
		return animations[animation];
	}

	public final int getAnimationCount() {
		if (animations == null) {
			return 0;
		}
		return animations.length;
	}

	public final int getRange() {
		short[] data = getFrameData();
		if (data == null) {
			return 0;
		}
		return data[0];
	}

	public final void setAnimation(int index, boolean loop) {
		animation = index;
		looping = loop;
		finished = false;
		setFrameIndex(0);
	}

	public final void setFrameIndex(int index) {
		short[] data = getFrameData();
		tick = 0;
		if (data == null) {
			frame = 0;
			frameOffset = 0;
			return;
		}
		// The index is clamped to the frames there are: with 4 frames, 9 becomes 3 and -2 becomes
		// 0.
		frame = Math.max(0, Math.min(index, data[0] - 1));
		frameOffset = frameAt(data, frame);
	}

	// scale is in percent of the durations; the array is shared by every sprite loaded from it
	public final void setAnimationSpeed(int scale, int index) {
		short[] data = animations[index];
		if (data != null) {
			int offset = 6;
			for (int count = data[0]; --count >= 0; offset = nextFrame(data, offset)) {
				// The duration just before each piece count is scaled in place and never drops
				// below 1: 10 at 150 gives 15, and 10 at 5 gives 1. Calls compound, because each
				// one scales the already scaled value.
				data[offset - 1] = (short) Math.max(1, data[offset - 1] * scale / 100);
			}
		}
	}

	public final void update(int delta) {
		short[] data = getFrameData();
		// Once finished, updates do nothing until setAnimation clears the flag.
		if (data == null || finished) {
			return;
		}
		tick += delta;
		int duration;
		// Each duration counts as at least 1, so the loop ends, and one large delta can pass
		// several frames. Two frames of 3 with delta 7 reach frame 1 with tick 4, then frame 0
		// with tick 1 when looping; when not looping they stop on the last frame with finished set
		// and tick 4.
		while (tick >= (duration = Math.max(1, data[frameOffset - 1]))) {
			if (frame < data[0] - 1) {
				frame++;
				frameOffset = nextFrame(data, frameOffset);
			} else if (looping) {
				frame = 0;
				frameOffset = 6;
			} else {
				finished = true;
				return;
			}
			tick -= duration;
		}
	}

	public final int getWidth() {
		short[] data = getFrameData();
		if (data == null) {
			return 1;
		}
		// Width and height are at least 1, and 1 with no frame data.
		return Math.max(1, data[frameOffset - 5]);
	}

	public final int getHeight() {
		short[] data = getFrameData();
		if (data == null) {
			return 1;
		}
		return Math.max(1, data[frameOffset - 4]);
	}

	public final int getOriginX() {
		short[] data = getFrameData();
		if (data == null) {
			return 0;
		}
		return data[frameOffset - 3];
	}

	public final int getOriginY() {
		short[] data = getFrameData();
		if (data == null) {
			return 0;
		}
		return data[frameOffset - 2];
	}

	// marker index of the current frame as x, y, width, height, relative to the draw position
	public final int[] getAnchor(int index) {
		short[] data = getFrameData();
		if (data == null) {
			return null;
		}
		int offset = frameOffset;
		// Skips pieces and primitives to reach the marker count; an index past the last marker
		// gives null.
		offset += data[offset] * 5 + 1;
		offset += data[offset] * 7 + 1;
		if (index >= data[offset]) {
			return null;
		}
		offset += index * 4 + 1;
		// The origin is subtracted to turn frame coordinates into offsets from the point passed to
		// draw: marker (12, 20) with origin (8, 16) gives (4, 4).
		return new int[] { data[offset] - data[frameOffset - 3], data[offset + 1] - data[frameOffset - 2],
				data[offset + 2], data[offset + 3] };
	}

	public final boolean isVisible(Graphics graphics, int x, int y) {
		if (getFrameData() == null) {
			return false;
		}
		int left = x - getOriginX();
		int top = y - getOriginY();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		// The current frame's box, placed at the point minus the origin, is tested against the
		// clip; a box that only touches a clip edge counts as not visible.
		return left < clipX + graphics.getClipWidth() && left + getWidth() > clipX
				&& top < clipY + graphics.getClipHeight() && top + getHeight() > clipY;
	}

	public final void draw(Graphics graphics, int x, int y) {
		short[] data = getFrameData();
		if (data != null) {
			drawFrame(graphics, data, frameOffset, x, y);
		}
	}

	// copies of one sprite drawn out of step: each 256 of phase is one frame further on
	public final void drawWithPhase(Graphics graphics, int x, int y, int phase) {
		short[] data = getFrameData();
		if (data != null) {
			// The sum wraps around the frame count: frame 2 of 4 with phase 600 draws frame 0. The
			// frame drawn uses its own origin, and frame, tick and frameOffset stay unchanged.
			drawFrame(graphics, data, frameAt(data, (frame + (phase >> 8)) % data[0]), x, y);
		}
	}

	private final void drawFrame(Graphics graphics, short[] data, int offset, int x, int y) {
		int left = x - data[offset - 3];
		int top = y - data[offset - 2];
		int count = data[offset++];
		while (--count >= 0) {
			int transform = data[offset];
			int pieceX = left + data[offset + 1];
			int pieceY = top + data[offset + 2];
			Image image = pieceImage(data[offset + 3] << 16 | data[offset + 4] & 0xffff);
			if (transform == 0) {
				// Anchor 20 is TOP | LEFT, so the piece's top-left corner sits at pieceX, pieceY.
				graphics.drawImage(image, pieceX, pieceY, 20);
			} else {
				// A non-zero transform draws the whole image through drawRegion with that
				// transform.
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, pieceX, pieceY, 20);
			}
			offset += 5;
		}
		count = data[offset++];
		while (--count >= 0) {
			int kind = data[offset];
			// The colour is joined from two shorts in the same way as the piece ids.
			graphics.setColor(data[offset + 1] << 16 | data[offset + 2] & 0xffff);
			int a = data[offset + 3];
			int b = data[offset + 4];
			int c = data[offset + 5];
			int d = data[offset + 6];
			// Kind 0 fills a rectangle and kind 2 outlines one, with c and d as width and height;
			// kind 1 is a line with both ends relative to the frame; any other kind only sets the
			// colour. The markers after the primitives are not drawn.
			if (kind == 0) {
				graphics.fillRect(left + a, top + b, c, d);
			} else if (kind == 1) {
				graphics.drawLine(left + a, top + b, left + c, top + d);
			} else if (kind == 2) {
				graphics.drawRect(left + a, top + b, c, d);
			}
			offset += 7;
		}
	}
}
