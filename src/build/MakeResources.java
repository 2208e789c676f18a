/*
 * Turns readable text sources into binary resource packs. main runs each reader in turn. The data,
 * sprite, image, font and music readers encode entries into byte arrays and register them by id in
 * the shared entries map, which main then splits by pack into files. Language strings skip that
 * map and are written straight to their own pack files, but they record every character they use
 * in textChars, which the font reader later reads, so strings must be processed before fonts.
 * Everything written through DataOutputStream, and the hand-shifted data numbers, is big-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resource packs from the readable sources under src/res.
 *
 * Usage (from the project root): java src/build/MakeResources.java src/res <outdir>
 *
 * Output: r1..r11 and l<lang>_<pack>, each in GameScreen's container format: u32 total length,
 * u32 entry count, count x u32 absolute offsets, then the entries. Resource id = pack << 16 | entry;
 * entries are numbered 0..count-1 and an id nobody defines is an empty entry.
 *
 * Sources (each file documents its own syntax at its top):
 *   strings/l<lang>.txt      one text a line: "<pack>.<entry> <text>", written with writeUTF
 *   data/r<pack>_<entry>.txt binary entries as tokens (.b .s .i widths, numbers, "utf strings")
 *   sprites.txt              sprite animations in Sprite's frame format
 *   images.txt               placeholder PNGs
 *   fonts.txt                BitmapFont sheets and their glyph data, drawn from an AWT font
 *   music.txt                short standard MIDI files
 */
public class MakeResources {

	/**
	 * Every non-language entry, keyed by pack << 16 | entry; the TreeMap keeps ids sorted so main
	 * can take each pack as one contiguous sub-range and walk its entries in order.
	 */
	static final TreeMap<Integer, byte[]> entries = new TreeMap<>();
	static final TreeSet<Character> textChars = new TreeSet<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path src = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);
		// Strings come first because they fill textChars, which readFonts needs to decide which
		// glyphs to draw.
		writeStrings(src.resolve("strings"), out);
		readData(src.resolve("data"));
		readSprites(src.resolve("sprites.txt"));
		readImages(src.resolve("images.txt"));
		readFonts(src.resolve("fonts.txt"));
		readMusic(src.resolve("music.txt"));
		// Only packs 1 to 11 are written; an id put under another pack number stays in entries but
		// never reaches a file, and a pack with no entries is still written with a count of 0.
		for (int pack = 1; pack <= 11; pack++) {
			// Addition binds tighter than shift, so the exclusive upper bound is (pack + 1) << 16:
			// pack 3 covers 196608 up to 262143.
			SortedMap<Integer, byte[]> packEntries = entries.subMap(pack << 16, pack + 1 << 16);
			List<byte[]> list = new ArrayList<>();
			for (int id : packEntries.keySet()) {
				// Pads with empty entries so each list index equals its entry number; entries 0
				// and 3 alone give the list [e0, empty, empty, e3].
				while (list.size() < (id & 0xffff)) {
					list.add(new byte[0]);
				}
				list.add(packEntries.get(id));
			}
			writePack(out.resolve("r" + pack), list);
		}
	}

	// ---- containers and ids

	static void writePack(Path file, List<byte[]> list) throws IOException {
		// The header is the two counts plus one offset per entry; with entries of 3 and 5 bytes
		// that is 8 + 8 = 16, offsets 16 and 19, and total 24.
		int total = 8 + 4 * list.size();
		for (byte[] entry : list) {
			total += entry.length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(total);
		out.writeInt(list.size());
		int offset = 8 + 4 * list.size();
		for (byte[] entry : list) {
			out.writeInt(offset);
			offset += entry.length;
		}
		for (byte[] entry : list) {
			out.write(entry);
		}
		Files.write(file, bytes.toByteArray());
	}

	/**
	 * Any id may be defined only once across all sources; a second definition aborts the build
	 * instead of replacing the first.
	 */
	static void put(int id, byte[] data) {
		if (entries.put(id, data) != null) {
			throw new IllegalStateException("resource " + (id >>> 16) + "." + (id & 0xffff) + " is defined twice");
		}
	}

	// "<pack>.<entry>" -> pack << 16 | entry
	static int parseId(String text) {
		int dot = text.indexOf('.');
		// "3.12" gives 3 << 16 | 12 = 196620; the entry part must stay below 65536 or it spills
		// into the pack bits.
		return Integer.parseInt(text.substring(0, dot)) << 16 | Integer.parseInt(text.substring(dot + 1));
	}

	// whitespace-separated tokens; '#' starts a comment to the end of the line; "..." is one token
	static List<String> tokens(Path file) throws IOException {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		List<String> list = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '#') {
				while (i < text.length() && text.charAt(i) != '\n') {
					i++;
				}
			} else if (Character.isWhitespace(c)) {
				i++;
			} else {
				int start = i;
				if (c == '"') {
					// A quoted token runs to the next quote, may span lines, and keeps its quotes
					// and any '#' or spaces inside; indexOf gives -1 when no quote follows, which
					// the + 1 turns into 0.
					i = text.indexOf('"', i + 1) + 1;
					if (i == 0) {
						throw new IllegalArgumentException(file + ": unclosed quote");
					}
				} else {
					while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '#') {
						i++;
					}
				}
				list.add(text.substring(start, i));
			}
		}
		return list;
	}

	// non-blank lines that do not start with '#', split at whitespace
	static List<String[]> lines(Path file) throws IOException {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			int comment = line.indexOf('#');
			if (comment >= 0) {
				line = line.substring(0, comment);
			}
			line = line.trim();
			if (line.length() > 0) {
				list.add(line.split("\\s+"));
			}
		}
		return list;
	}

	static int colour(String hex) {
		return Integer.parseInt(hex, 16);
	}

	// ---- strings/l<lang>.txt -> l<lang>_<pack>

	static void writeStrings(Path dir, Path out) throws IOException {
		if (!Files.isDirectory(dir)) {
			System.err.println("MakeResources: no " + dir + ", no language packs written");
			return;
		}
		Pattern name = Pattern.compile("l(\\d+)\\.txt");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
			for (Path file : files) {
				Matcher m = name.matcher(file.getFileName().toString());
				if (!m.matches()) {
					continue;
				}
				TreeMap<Integer, TreeMap<Integer, String>> packs = new TreeMap<>();
				for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					if (line.endsWith("\r")) {
						line = line.substring(0, line.length() - 1);
					}
					// Only a '#' in the first column marks a comment, so texts themselves may
					// contain '#'.
					if (line.trim().length() == 0 || line.startsWith("#")) {
						continue;
					}
					// The id ends at the first space and the text is everything after it, kept
					// verbatim including further spaces; a line holding only an id gives an empty
					// text.
					int space = line.indexOf(' ');
					String text = space < 0 ? "" : line.substring(space + 1);
					int id = parseId(space < 0 ? line : line.substring(0, space));
					// A repeated id in one file overwrites the earlier text without error, unlike
					// put.
					packs.computeIfAbsent(id >>> 16, k -> new TreeMap<>()).put(id & 0xffff, text);
					for (char c : text.toCharArray()) {
						textChars.add(c);
					}
				}
				for (int pack : packs.keySet()) {
					TreeMap<Integer, String> texts = packs.get(pack);
					List<byte[]> list = new ArrayList<>();
					// Entries 0 up to the pack's highest id are written, with gaps as empty
					// strings that still get writeUTF's two-byte zero length.
					for (int entry = 0; entry <= texts.lastKey(); entry++) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						new DataOutputStream(bytes).writeUTF(texts.getOrDefault(entry, ""));
						list.add(bytes.toByteArray());
					}
					writePack(out.resolve("l" + m.group(1) + "_" + pack), list);
				}
			}
		}
	}

	// ---- data/r<pack>_<entry>.txt

	static void readData(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return;
		}
		Pattern name = Pattern.compile("r(\\d+)_(\\d+)\\.txt");
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
			for (Path file : files) {
				Matcher m = name.matcher(file.getFileName().toString());
				if (!m.matches()) {
					continue;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// Width starts at one byte for each file and applies to all following numbers
				// until the next .b, .s or .i.
				int width = 1;
				for (String token : tokens(file)) {
					if (token.equals(".b")) {
						width = 1;
					} else if (token.equals(".s")) {
						width = 2;
					} else if (token.equals(".i")) {
						width = 4;
					} else if (token.startsWith("\"")) {
						// Quotes are stripped and \_ becomes a space; the string gets writeUTF's
						// two-byte length prefix, whatever the current width.
						out.writeUTF(token.substring(1, token.length() - 1).replace("\\_", " "));
					} else {
						long value = Long.decode(token);
						// Accepts -(limit / 2) up to limit - 1, so one byte takes -128 to 255 and
						// either the signed or the unsigned spelling of the same bits works.
						long limit = 1L << width * 8;
						if (value < -(limit >> 1) || value >= limit) {
							throw new IllegalArgumentException(file + ": " + token + " does not fit in " + width + " byte(s)");
						}
						// Most significant byte first: .s -2 writes 0xff 0xfe.
						for (int shift = width * 8 - 8; shift >= 0; shift -= 8) {
							out.writeByte((int) (value >> shift));
						}
					}
				}
				put(Integer.parseInt(m.group(1)) << 16 | Integer.parseInt(m.group(2)), bytes.toByteArray());
			}
		}
	}

	// ---- sprites.txt

	static void readSprites(Path file) throws IOException {
		List<String> tokens = tokens(file);
		int id = -1;
		List<List<String>> groups = new ArrayList<>();
		// Runs one step past the end with a synthetic "sprite" token so the last sprite is flushed
		// by the same branch as the others.
		for (int i = 0; i <= tokens.size(); i++) {
			String token = i < tokens.size() ? tokens.get(i) : "sprite";
			if (token.equals("sprite")) {
				if (id != -1) {
					put(id, sprite(groups, id));
				}
				if (i < tokens.size()) {
					id = parseId(tokens.get(++i));
					groups = new ArrayList<>();
				}
			} else if (token.equals("frames")) {
				// Each "frames" starts a group whose first element is the keyword itself, so the
				// group's frame count sits at index 1.
				groups.add(new ArrayList<>());
				groups.get(groups.size() - 1).add(token);
			} else {
				groups.get(groups.size() - 1).add(token);
			}
		}
	}

	// one animation: N, then per frame w, h, ox, oy, dur, P, pieces, Q, primitives, M, markers (shorts)
	static byte[] sprite(List<List<String>> groups, int id) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int count = 0;
		for (List<String> group : groups) {
			count += Integer.parseInt(group.get(1));
		}
		out.writeShort(count);
		for (List<String> group : groups) {
			int frames = Integer.parseInt(group.get(1));
			for (int frame = 0; frame < frames; frame++) {
				List<int[]> primitives = new ArrayList<>();
				List<int[]> markers = new ArrayList<>();
				// Skips the keyword and the count; every frame re-reads the same tokens, and frame
				// decides where each a~b range lands.
				int next = 2;
				for (int field = 0; field < 5; field++) {
					out.writeShort(number(group.get(next++), frame, frames));
				}
				while (next < group.size()) {
					String key = group.get(next++);
					if (key.equals("m")) {
						markers.add(new int[] { number(group.get(next++), frame, frames), number(group.get(next++), frame, frames),
								number(group.get(next++), frame, frames), number(group.get(next++), frame, frames) });
						continue;
					}
					// Any item other than a marker is a letter, four box numbers and a hex colour;
					// d also takes a glyph string.
					int[] box = { number(group.get(next++), frame, frames), number(group.get(next++), frame, frames),
							number(group.get(next++), frame, frames), number(group.get(next++), frame, frames) };
					int rgb = colour(group.get(next++));
					if (key.equals("d")) {
						String glyphs = group.get(next++);
						// One glyph applies to every frame; a longer string supplies one glyph per
						// frame, indexed by frame.
						char c = glyphs.length() == 1 ? glyphs.charAt(0) : glyphs.charAt(frame);
						for (int[] rect : segments(c, box[0], box[1], box[2], box[3])) {
							primitives.add(new int[] { 0, rgb, rect[0], rect[1], rect[2], rect[3] });
						}
					} else {
						// r, l and o become kinds 0, 1 and 2; d has already been expanded into
						// kind-0 rects.
						int kind = "rlo".indexOf(key);
						if (kind < 0) {
							throw new IllegalArgumentException("sprite " + (id >>> 16) + "." + (id & 0xffff) + ": unknown item " + key);
						}
						primitives.add(new int[] { kind, rgb, box[0], box[1], box[2], box[3] });
					}
				}
				// The piece count P, written as zero so no pieces follow.
				out.writeShort(0);
				out.writeShort(primitives.size());
				for (int[] p : primitives) {
					out.writeShort(p[0]);
					out.writeShort(p[1] >> 16);
					out.writeShort(p[1]);
					for (int v = 2; v < 6; v++) {
						out.writeShort(p[v]);
					}
				}
				out.writeShort(markers.size());
				for (int[] m : markers) {
					for (int v : m) {
						out.writeShort(v);
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	// "a" or "a~b": a~b runs linearly from a in the first frame to b in the last
	static int number(String token, int frame, int frames) {
		int tilde = token.indexOf('~', 1);
		if (tilde < 0) {
			return Integer.parseInt(token);
		}
		int a = Integer.parseInt(token.substring(0, tilde));
		int b = Integer.parseInt(token.substring(tilde + 1));
		if (frames == 1) {
			return a;
		}
		// rounded half away from zero, so that a~b and c~d with a + c == b + d keep their sum
		int step = Math.round(Math.abs(b - a) * frame / (float) (frames - 1));
		return b >= a ? a + step : a - step;
	}

	// filled rects of a seven-segment glyph in the box (x, y, w, h): 0-9, '-', '+', 'x', '_' (blank)
	static List<int[]> segments(char c, int x, int y, int w, int h) {
		// Stroke is about a quarter of the width, at least 1: a 6 by 10 box gives stroke 2 and mid
		// (10 - 2) / 2 = 4.
		int stroke = Math.max(1, (w + 2) / 4);
		int mid = (h - stroke) / 2;
		List<int[]> rects = new ArrayList<>();
		if (c == '+') {
			rects.add(new int[] { x, y + mid, w, stroke });
			rects.add(new int[] { x + (w - stroke) / 2, y + (h - w) / 2, stroke, w });
		} else if (c == 'x') {
			int step = (w - stroke) / 2;
			int top = y + (h - w) / 2;
			int[][] squares = { { 0, 0 }, { 2, 0 }, { 1, 1 }, { 0, 2 }, { 2, 2 } };
			for (int[] q : squares) {
				rects.add(new int[] { x + q[0] * step, top + q[1] * step, stroke, stroke });
			}
		} else if (c != '_') {
			int index = "0123456789-".indexOf(c);
			if (index < 0) {
				throw new IllegalArgumentException("no seven-segment glyph for " + c);
			}
			// bit i lights segment i: top, upper right, lower right, bottom, lower left, upper left, middle
			int bits = new int[] { 63, 6, 91, 79, 102, 109, 125, 7, 127, 111, 64 }[index];
			int[][] segment = { { x, y, w, stroke }, { x + w - stroke, y, stroke, mid + stroke }, { x + w - stroke, y + mid, stroke, h - mid },
					{ x, y + h - stroke, w, stroke }, { x, y + mid, stroke, h - mid }, { x, y, stroke, mid + stroke }, { x, y + mid, w, stroke } };
			for (int i = 0; i < 7; i++) {
				if ((bits >> i & 1) != 0) {
					rects.add(segment[i]);
				}
			}
		}
		return rects;
	}

	// ---- images.txt

	static void readImages(Path file) throws IOException {
		for (String[] fields : lines(file)) {
			// Fields are id, width, height, hex colour and an optional cell width and height,
			// which default to the whole image.
			int w = Integer.parseInt(fields[1]);
			int h = Integer.parseInt(fields[2]);
			int cellW = fields.length > 4 ? Integer.parseInt(fields[4]) : w;
			int cellH = fields.length > 5 ? Integer.parseInt(fields[5]) : h;
			Color fill = new Color(colour(fields[3]));
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			int cell = 0;
			for (int y = 0; y < h; y += cellH) {
				for (int x = 0; x < w; x += cellW) {
					// The parity counter runs on across rows, so an even number of cells per row
					// gives columns of one shade rather than a checkerboard; edge cells may run
					// past the image and are clipped.
					g.setColor((cell++ & 1) == 0 ? fill : fill.brighter());
					g.fillRect(x, y, cellW, cellH);
					g.setColor(fill.darker());
					g.drawRect(x, y, cellW - 1, cellH - 1);
				}
			}
			g.dispose();
			put(parseId(fields[0]), png(image));
		}
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---- fonts.txt: a sheet PNG and BitmapFont's data for every character of the strings and ASCII

	static void readFonts(Path file) throws IOException {
		// Characters from every language plus printable ASCII, sorted by code so consecutive codes
		// can be written as runs; control characters below space are dropped.
		TreeSet<Character> chars = new TreeSet<>(textChars);
		for (char c = ' '; c <= '~'; c++) {
			chars.add(c);
		}
		chars.removeIf(c -> c < ' ');
		for (String[] fields : lines(file)) {
			// Fields are sheet id, data id, AWT font name, style ("bold" or anything else for
			// plain), size, text colour, and outline colour or "-".
			Font font = new Font(fields[2], fields[3].equals("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt(fields[4]));
			Color text = new Color(colour(fields[5]));
			Color outline = fields[6].equals("-") ? null : new Color(colour(fields[6]));
			int pad = outline == null ? 0 : 1;
			Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
			FontMetrics metrics = scratch.getFontMetrics(font);
			int ascent = metrics.getAscent() + pad;
			int descent = metrics.getDescent() + pad;
			int height = ascent + descent;
			// cells left to right in rows of at most 256 pixels (BitmapFont reads x as one unsigned byte);
			// an outlined glyph's cell is 2 px wider and overlaps the next by 1 (spacing -1)
			List<int[]> cells = new ArrayList<>();
			int x = 0;
			int y = 0;
			for (char c : chars) {
				int w = metrics.charWidth(c) + 2 * pad;
				// A cell that would cross x = 256 starts a new row one height lower, keeping every
				// x within one unsigned byte.
				if (x + w > 256) {
					x = 0;
					y += height;
				}
				cells.add(new int[] { c, x, y, w });
				x += w;
			}
			BufferedImage sheet = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = sheet.createGraphics();
			g.setFont(font);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			for (int[] cell : cells) {
				String glyph = String.valueOf((char) cell[0]);
				int baseX = cell[1] + pad;
				int baseY = cell[2] + ascent;
				// The clip keeps the outline and any glyph overhang inside the cell so
				// neighbouring cells stay clean.
				g.setClip(cell[1], cell[2], cell[3], height);
				if (outline != null) {
					g.setColor(outline);
					// The outline is the glyph drawn at all nine offsets within one pixel; the
					// text colour is then drawn over the centre copy.
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							g.drawString(glyph, baseX + dx, baseY + dy);
						}
					}
				}
				g.setColor(text);
				g.drawString(glyph, baseX, baseY);
			}
			g.dispose();
			put(parseId(fields[0]), png(sheet));

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(cells.size());
			// -pad is the glyph spacing, 0 or -1 stored as 0xff, which lets outlined cells overlap
			// by a pixel.
			out.writeByte(-pad);
			out.writeByte(ascent);
			out.writeByte(descent);
			for (int i = 0; i < cells.size();) {
				int run = 1;
				// Groups consecutive character codes into runs of at most 255, because the run
				// length is one byte: ' ', '!' and '"' form one run of 3 starting at 0x20.
				while (i + run < cells.size() && run < 255 && cells.get(i + run)[0] == cells.get(i)[0] + run) {
					run++;
				}
				out.writeByte(run);
				out.writeChar(cells.get(i)[0]);
				while (--run >= 0) {
					int[] cell = cells.get(i++);
					out.writeByte(cell[1]);
					out.writeShort(cell[2]);
					out.writeByte(cell[3]);
					out.writeByte(height);
					out.writeByte(ascent);
				}
			}
			put(parseId(fields[1]), bytes.toByteArray());
		}
	}

	// ---- music.txt

	static void readMusic(Path file) throws Exception {
		List<String> tokens = tokens(file);
		Sequence sequence = null;
		Track track = null;
		int id = -1;
		long time = 0;
		int channel = 0;
		for (int i = 0; i <= tokens.size(); i++) {
			String token = i < tokens.size() ? tokens.get(i) : "tune";
			if (token.equals("tune")) {
				if (sequence != null) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					MidiSystem.write(sequence, 0, bytes);
					put(id, bytes.toByteArray());
				}
				if (i < tokens.size()) {
					id = parseId(tokens.get(++i));
					// The set-tempo meta event (type 0x51) holds microseconds per quarter note in
					// three bytes: 120 beats per minute gives 60000000 / 120 = 500000.
					int tempo = 60000000 / Integer.parseInt(tokens.get(++i));
					sequence = new Sequence(Sequence.PPQ, 480);
					track = sequence.createTrack();
					track.add(new MidiEvent(new MetaMessage(0x51, new byte[] { (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo }, 3), 0));
				}
			} else if (token.equals("voice")) {
				// "voice" takes a channel and a program and rewinds time to 0, so each voice is
				// laid over the same single track from the start.
				channel = Integer.parseInt(tokens.get(++i));
				int program = Integer.parseInt(tokens.get(++i));
				track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, channel, program, 0), 0));
				time = 0;
			} else {
				int slash = token.indexOf('/');
				// A note is name/n lasting 240 × n ticks, or 240 with no suffix, at 480 ticks per
				// quarter: C4/4 lasts 960 ticks.
				long length = 240L * (slash < 0 ? 1 : Integer.parseInt(token.substring(slash + 1)));
				String name = slash < 0 ? token : token.substring(0, slash);
				if (!name.equals("r")) {
					// The letter picks a base value from the table, # raises it and b lowers it by
					// one, and the trailing number adds 12 per unit plus 12.
					int key = new int[] { 9, 11, 0, 2, 4, 5, 7 }[name.charAt(0) - 'A'];
					int digits = 1;
					if (name.charAt(1) == '#') {
						key++;
						digits = 2;
					} else if (name.charAt(1) == 'b') {
						key--;
						digits = 2;
					}
					key += 12 * (Integer.parseInt(name.substring(digits)) + 1);
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, key, 90), time));
					// The note-off comes 10 ticks before the next note starts, so repeated notes
					// stay separate; velocity is fixed at 90.
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), time + length - 10));
				}
				time += length;
			}
		}
	}
}
