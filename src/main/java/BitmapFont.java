/*
 * Draws and measures text either from a glyph sprite sheet described by a binary stream or, with
 * no sheet, through a system Font with an optional one-pixel outline shadow. In sheet mode the
 * constructor fills per-glyph arrays and an open-addressed hash from character to glyph index.
 * stringWidth, charWidth, drawString and drawChar look each character up through glyphIndex, which
 * falls back to the space glyph. Drawing clips the Graphics to one glyph cell at a time, draws the
 * whole sheet so that glyph lands in the cell, and restores the caller's clip afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Glyph sheet; when it is null, every method uses system-font mode.
     */
    private Image image;
    private Font font;
    /**
     * Extra pixels added after each glyph's advance.
     */
    private int spacing;
    private int ascent;
    private int descent;
    /**
     * Position of each glyph on the sheet, indexed by glyph index.
     */
    private short[] xOffsets;
    private short[] yOffsets;
    /**
     * Per-glyph advance width, cell height and distance of the cell's top above the baseline.
     */
    private byte[] advances;
    private byte[] heights;
    private byte[] tops;
    /**
     * color, shadowColor and shadow are set only in system-font mode.
     */
    private int color;
    private int shadowColor;
    private boolean shadow;
    /**
     * Each entry packs char << 16 | glyph index, and 0 marks an empty slot. The length is a power
     * of two, so probes can mask instead of taking a remainder.
     */
    private int[] hashTable;

    /**
     * With a sheet, the stream supplies the metrics: a glyph count (short), then spacing, ascent
     * and descent (bytes), then runs of glyphs; font and colours are ignored. Without a sheet, the
     * stream is ignored. An IOException stops reading and leaves the remaining glyphs zeroed and
     * unmapped.
     */
    public BitmapFont(Image spriteSheet, DataInputStream data, Font font, int textColor, int shadowColor, boolean shadow) {
        if (spriteSheet != null) {
            image = spriteSheet;
            try {
                int glyphCount = data.readShort();
                spacing = data.readByte();
                ascent = data.readByte();
                descent = data.readByte();

                int tableSize;
                // Smallest power of two not below 4/3 of the glyph count: 96 glyphs give 128
                // slots, and 100 glyphs give 133, which rounds up to 256.
                for (tableSize = 1; tableSize < (glyphCount << 2) / 3; tableSize <<= 1);
                allocateTable(tableSize);

                xOffsets = new short[glyphCount];
                yOffsets = new short[glyphCount];
                advances = new byte[glyphCount];
                heights = new byte[glyphCount];
                tops = new byte[glyphCount];

                // Glyphs come in runs of consecutive characters
                int remaining = glyphCount;
                while (remaining > 0) {
                    // Each run is an unsigned count byte and a starting char. Its glyphs map to
                    // consecutive characters and fill the arrays from the last index downward.
                    int runLen = data.read();
                    char ch = data.readChar();
                    while (runLen-- > 0) {
                        // Per glyph: sheet x (unsigned byte), sheet y (short), then advance,
                        // height and top (signed bytes).
                        xOffsets[--remaining] = (short) data.read();
                        yOffsets[remaining] = data.readShort();
                        advances[remaining] = data.readByte();
                        heights[remaining] = data.readByte();
                        tops[remaining] = data.readByte();
                        insertEntry(ch++, (short) remaining);
                    }
                }
            } catch (IOException e) {
            }
        } else {
            this.color = textColor;
            this.shadowColor = shadowColor;
            this.shadow = shadow;
            this.font = font;
        }
    }

    public BitmapFont(Font font, int textColor, int shadowColor, boolean shadow) {
        this.color = textColor;
        this.shadowColor = shadowColor;
        this.shadow = shadow;
        this.font = font;
    }

    /**
     * Unknown characters take the space glyph's metrics, so the sheet needs a space glyph for them
     * to resolve.
     */
    private int glyphIndex(char ch) {
        int idx;
        if ((idx = findEntry(ch)) == -1) {
            idx = findEntry(' ');
        }
        return idx;
    }

    /**
     * Sums advance plus spacing per character, including the trailing spacing. Advances 5 and 6
     * with spacing 1 give 13 for a two-letter string.
     */
    public final int stringWidth(String text) {
        if (image == null) {
            return font.stringWidth(text);
        }

        int w = 0;
        int i = text.length();
        while (--i >= 0) {
            int idx = glyphIndex(text.charAt(i));
            w += advances[idx] + spacing;
        }
        return w;
    }

    public final int charWidth(char ch) {
        if (image == null) {
            return font.charWidth(ch);
        }
        int idx = glyphIndex(ch);
        return advances[idx] + spacing;
    }

    public final int getLineHeight() {
        if (image == null) {
            // The shadow adds one pixel above the text and one below.
            return shadow ? font.getHeight() + 2 : font.getHeight();
        }
        return ascent + descent;
    }

    /**
     * System-font mode draws the shadow at four one-pixel offsets and then the text on top. It
     * moves TOP-anchored text down one pixel and BOTTOM-anchored text up one, so the shadow stays
     * inside the anchor box. Sheet mode first converts the anchor to left and baseline, then draws
     * glyph by glyph.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (image == null) {
            g.setFont(font);
            if (shadow) {
                if ((anchor & Graphics.TOP) != 0) {
                    y++;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y--;
                }
                g.setColor(shadowColor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y + 1, anchor);
            }
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }

        // HCENTER moves left by half the width, RIGHT by all of it.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        // y becomes the baseline: TOP adds ascent and BOTTOM subtracts descent. With neither flag,
        // y is used as the baseline already.
        if ((anchor & Graphics.TOP) != 0) {
            y += ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= descent;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int ci = 0; ci < text.length(); ci++) {
            char ch = text.charAt(ci);
            int idx = glyphIndex(ch);
            byte w = advances[idx];
            // Spaces draw nothing but still advance.
            if (ch != ' ') {
                byte oy = tops[idx];
                byte gh = heights[idx];
                int rx = clipX + clipW;
                int by = clipY + clipH;
                // The cell spans x to x+advance and y-top to y-top+height. Intersecting it with
                // the saved clip keeps drawing inside the caller's clip, and the Math.max terms
                // turn an empty intersection into zero width or height.
                int cx = Math.max(clipX, x);
                int cy = Math.max(clipY, y - oy);
                // Clip to the glyph cell within the original clip, then draw the sheet offset
                g.setClip(cx, cy,
                        Math.max(cx, Math.min(rx, x + w)) - cx,
                        Math.max(cy, Math.min(by, y - oy + gh)) - cy);
                // The sheet is offset so that its pixel (xOffsets, yOffsets) lands at the cell's
                // top-left corner (x, y - top).
                g.drawImage(image, x - xOffsets[idx], y - yOffsets[idx] - oy, Graphics.TOP | Graphics.LEFT);
            }
            x += w + spacing;
        }
        // Restores the caller's clip, which each glyph overwrote.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Single-character form of drawString, with the same anchor handling and clipping but measured
     * with charWidth.
     */
    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if (image == null) {
            g.setFont(font);
            if (shadow) {
                if ((anchor & Graphics.TOP) != 0) {
                    y++;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y--;
                }
                g.setColor(shadowColor);
                g.drawChar(ch, x, y - 1, anchor);
                g.drawChar(ch, x - 1, y, anchor);
                g.drawChar(ch, x + 1, y, anchor);
                g.drawChar(ch, x, y + 1, anchor);
            }
            g.setColor(color);
            g.drawChar(ch, x, y, anchor);
            return;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= charWidth(ch) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= charWidth(ch);
        }
        if ((anchor & Graphics.TOP) != 0) {
            y += ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= descent;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int idx = glyphIndex(ch);
        byte w = advances[idx];
        if (ch != ' ') {
            int oy = tops[idx];
            int gh = heights[idx];
            int rx = clipX + clipW;
            int by = clipY + clipH;
            int cx = Math.max(clipX, x);
            int cy = Math.max(clipY, y - oy);
            g.setClip(cx, cy,
                    Math.max(cx, Math.min(rx, x + w)) - cx,
                    Math.max(cy, Math.min(by, y - oy + gh)) - cy);
            g.drawImage(image, x - xOffsets[idx], y - yOffsets[idx] - oy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void allocateTable(int size) {
        hashTable = new int[size];
    }

    // Open addressing: character in the high 16 bits, glyph index in the low 16 bits
    private void insertEntry(char key, short value) {
        // Linear probing starts from the hash, and masking works because the length is a power of
        // two. If every slot is taken, the entry is dropped.
        int h = hash(key);
        for (int i = 0; i < hashTable.length; i++) {
            int slot;
            if ((slot = hashTable[h & hashTable.length - 1]) == 0) {
                hashTable[h & hashTable.length - 1] = key << 16 | (value & 0xFFFF);
                return;
            }
            h++;
        }
    }

    /**
     * Probes as insertEntry does. It returns -1 at the first empty slot or after one pass over the
     * table.
     */
    private int findEntry(char key) {
        int h = hash(key);
        int i = 0;
        while (i < hashTable.length) {
            int v;
            if ((v = hashTable[h & hashTable.length - 1]) == 0) {
                return -1;
            }
            if (v >>> 16 == key) {
                return v & 0xFFFF;
            }
            h++;
            i++;
        }
        return -1;
    }

    /**
     * int overflow does no harm, since callers use only the bits below the table length.
     */
    private static int hash(char c) {
        return (c + 4660) * (c + 17185);
    }
}
