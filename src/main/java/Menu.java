/*
 * Lays out and draws a scrollable panel of rows (a list, a text page or a dialog body) and turns
 * key and pointer input into selection, scrolling, option changes and a pending result. Callers
 * build it with applyFonts, then setLayout, the add methods and setSize, whose layout pass
 * computes every row's position and the visible band between top and bottom. paint draws that band
 * at a screen position it also records for pointer hit-testing. Input handlers latch one [kind,
 * id] pair at a time, which update hands out and clears; fonts, scroll arrows and the pressed row
 * are static and shared by every Menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

	private static final int MARGIN = 4;
	private static final int ROW_PADDING = 2;
	private static final int GAP = 4;
	private static final int DRAG_DISTANCE = 4;
	private static final int BORDER_COLOR = 0x66390d;
	private static final int SELECTED_COLOR = 0xf4d792;
	private static final int PRESSED_COLOR = 0xfff4d6;
	private static final int PANEL_COLOR = 0xb0702c;
	private static final int BAR_COLOR = 0xd09a34;
	private static final int BAR_HEIGHT = 8;
	// scroll arrows: [0] above the rows, [1] below them
	public static Sprite[] arrowSprites;
	private static BitmapFont titleFont;
	private static BitmapFont rowFont;
	/**
	 * The menu and row under a pointer press, kept static so clearSelection can drop the pressed
	 * highlight without a reference to the menu.
	 */
	private static Menu pressedMenu;
	private static int pressedRow;
	public int width;
	public int height;
	/**
	 * Index of the selected row, or -1; keys, setScroll and the pointer only ever select rows of
	 * kind 0.
	 */
	public int selectedIndex = -1;
	public int backgroundColor = PANEL_COLOR;
	private int type;
	private int style;
	private int margin;
	private BitmapFont font;
	private String title;
	private String[] titleLines;
	private int[] commands = { -1, -1 };
	private int[] rowKinds;
	private String[] rowTexts;
	private Image[][] rowImages;
	private Sprite[] rowIcons;
	private String[][] rowOptions;
	private int[] rowValues;
	private int[] rowCommands;
	private String[][] rowLines;
	/**
	 * Row top within the content, before scroll and rowsOffset are applied; unused rows get height
	 * 0.
	 */
	private int[] rowY;
	private int[] rowHeights;
	private int areaWidth;
	private int areaHeight;
	private int top;
	private int bottom;
	private int rowsOffset;
	private int contentHeight;
	private int scroll;
	private int maxScroll;
	private int posX;
	private int posY;
	private int dragY;
	private boolean dragged;
	private int[] result;

	// type 0 list, 1 text page, 2 dialog body; style bit 0 centres horizontally, bit 1 fills the area and centres vertically
	public final void setLayout(int type, int rows, int style) {
		this.type = type;
		this.style = style;
		margin = type == 2 ? 0 : MARGIN;
		// Starts from the static row font, so applyFonts must have run first; setFont can replace
		// it afterwards.
		font = rowFont;
		rowKinds = new int[rows];
		rowTexts = new String[rows];
		rowImages = new Image[rows][];
		rowIcons = new Sprite[rows];
		rowOptions = new String[rows][];
		rowValues = new int[rows];
		rowCommands = new int[rows];
		rowLines = new String[rows][];
		rowY = new int[rows];
		rowHeights = new int[rows];
		for (int row = 0; row < rows; row++) {
			rowKinds[row] = -1;
		}
	}

	// the icon is null and the title centred on every path
	public final void addTitle(String text, Image icon, int align) {
		title = text;
	}

	public final void addEntry(int row, int kind, String text, Image[] images, int command) {
		setRow(row, kind, text, command);
		rowImages[row] = images;
	}

	public final void addButton(int row, int kind, String text, Sprite icon, int command) {
		setRow(row, kind, text, command);
		rowIcons[row] = icon;
	}

	// a selectable row showing options[value]; the arrows are null on every path
	public final void addButtonRow(int row, String label, Sprite icon, String[] options, Sprite arrows, int command) {
		addButton(row, 0, label, icon, command);
		rowOptions[row] = options;
	}

	private final void setRow(int row, int kind, String text, int command) {
		rowKinds[row] = kind;
		rowTexts[row] = text;
		rowCommands[row] = command;
		// Clearing the other graphics and options lets a row be redefined through a different add
		// method.
		rowImages[row] = null;
		rowIcons[row] = null;
		rowOptions[row] = null;
	}

	public final int getValue(int row) {
		return rowValues[row];
	}

	public final void setValue(int row, int value) {
		rowValues[row] = value;
	}

	public final void setCursor(int command, int side) {
		commands[side] = command;
	}

	public final void setFont(BitmapFont font) {
		this.font = font;
	}

	public final void setSize(int width, int height) {
		areaWidth = width;
		areaHeight = height;
		layout();
	}

	public final void layout() {
		// inner is the width between the margins; the title is wrapped to it, and a null title
		// gives no lines, so top stays at the margin.
		int inner = areaWidth - (margin << 1);
		int lineHeight = font.getLineHeight();
		titleLines = wrapText(title, titleFont, inner);
		top = margin;
		if (titleLines.length > 0) {
			top += titleLines.length * titleFont.getLineHeight() + margin;
		}
		contentHeight = 0;
		for (int row = 0; row < rowKinds.length; row++) {
			rowY[row] = contentHeight;
			rowHeights[row] = 0;
			if (rowKinds[row] == -1) {
				continue;
			}
			// Text width loses padding on both sides, the graphic plus a gap, and the widest
			// option plus a gap, so the option never overlaps the text.
			int textWidth = inner - (ROW_PADDING << 1);
			int graphicWidth = graphicWidth(row);
			if (graphicWidth > 0) {
				textWidth -= graphicWidth + GAP;
			}
			String[] options = rowOptions[row];
			if (options != null) {
				int optionWidth = 0;
				for (int option = 0; option < options.length; option++) {
					optionWidth = Math.max(optionWidth, font.stringWidth(options[option]));
				}
				textWidth -= optionWidth + GAP;
			}
			rowLines[row] = wrapText(rowTexts[row], font, textWidth);
			// A row is as tall as its graphic or its wrapped lines, whichever is taller, plus
			// padding above and below.
			rowHeights[row] = Math.max(graphicHeight(row), rowLines[row].length * lineHeight) + (ROW_PADDING << 1);
			contentHeight += rowHeights[row];
		}
		width = areaWidth;
		// The menu shrinks to fit its content but never exceeds the area; style bit 1 forces the
		// full area height.
		height = Math.min(areaHeight, top + contentHeight + margin);
		if ((style & 2) != 0) {
			height = areaHeight;
		}
		bottom = height - margin;
		if (contentHeight > bottom - top) {
			// the rows scroll: room for the arrows above and below them; a list shows whole rows only
			top += arrowSprites[0].getHeight();
			bottom -= arrowSprites[1].getHeight();
			int fit = 0;
			for (int row = 0; row < rowKinds.length; row++) {
				// fit is the bottom of the last row that fits wholly in the band; with rows 20
				// high and a 70-pixel band, fit is 60 and the menu gives up the spare 10 pixels.
				if (type == 0 && rowY[row] + rowHeights[row] <= bottom - top) {
					fit = rowY[row] + rowHeights[row];
				}
			}
			if (fit > 0) {
				height -= bottom - top - fit;
				bottom = top + fit;
			}
		}
		int viewHeight = bottom - top;
		maxScroll = Math.max(0, contentHeight - viewHeight);
		rowsOffset = 0;
		if ((style & 2) != 0 && contentHeight < viewHeight) {
			// Centres short content in a full-height menu; maxScroll is then 0, so scrolling never
			// combines with this offset.
			rowsOffset = viewHeight - contentHeight >> 1;
		}
		showSelection();
	}

	private final int graphicWidth(int row) {
		if (rowIcons[row] != null) {
			return rowIcons[row].getWidth();
		}
		if (rowImages[row] != null) {
			return rowImages[row][0].getWidth();
		}
		return 0;
	}

	private final int graphicHeight(int row) {
		if (rowIcons[row] != null) {
			return rowIcons[row].getHeight();
		}
		if (rowImages[row] != null) {
			return rowImages[row][0].getHeight();
		}
		return 0;
	}

	// selects the selectable row nearest to index and scrolls it into view
	public final void setScroll(int index) {
		selectedIndex = -1;
		// Scans from the last row down with <=, so on a tie the lower index wins: with selectable
		// rows 2 and 4 and index 3, row 2 is selected.
		for (int row = rowKinds.length; --row >= 0;) {
			if (rowKinds[row] == 0
					&& (selectedIndex == -1 || Math.abs(row - index) <= Math.abs(selectedIndex - index))) {
				selectedIndex = row;
			}
		}
		scroll = 0;
		showSelection();
	}

	private final void showSelection() {
		if (selectedIndex != -1) {
			int viewHeight = bottom - top;
			// Scrolls the least needed to bring the row into view; a row taller than the band is
			// aligned by its bottom, and scrollBy then clamps to 0..maxScroll.
			scroll = Math.min(scroll, rowY[selectedIndex]);
			scroll = Math.max(scroll, rowY[selectedIndex] + rowHeights[selectedIndex] - viewHeight);
		}
		scrollBy(0);
	}

	private final void scrollBy(int delta) {
		scroll = Math.max(0, Math.min(scroll + delta, maxScroll));
	}

	public final void open() {
		GameScreen.clearCommands();
		for (int side = 0; side < 2; side++) {
			if (commands[side] != -1) {
				GameScreen.showCommand(commands[side], side + 1);
			}
		}
		result = null;
	}

	public final int[] update(int delta) {
		// Hands out the pending result once; later calls return null until new input latches
		// another.
		int[] latched = result;
		result = null;
		return latched;
	}

	private final void latch(int kind, int id) {
		if (result == null) {
			result = new int[] { kind, id };
		}
	}

	private final void activate(int row) {
		if (rowOptions[row] != null) {
			// Option rows cycle forward and wrap; every activated row latches its command as kind
			// 1.
			rowValues[row] = (rowValues[row] + 1) % rowOptions[row].length;
		}
		latch(1, rowCommands[row]);
	}

	public final void handleKey(int code, int action) {
		// Action 3 is handled before the press filter: code 0 activates the selected row, and any
		// other code is latched as kind 0 with the code as id.
		if (action == 3) {
			if (code == 0 && selectedIndex != -1) {
				activate(selectedIndex);
			} else {
				latch(0, code);
			}
			return;
		}
		if (action != 0) {
			return;
		}
		int key = GameScreen.mapKeyCode(code);
		// Key 50 steps back and 56 steps forward: a list moves its selection, and other types
		// scroll by half the band.
		if (key == 50 || key == 56) {
			int step = key == 50 ? -1 : 1;
			if (type == 0) {
				moveSelection(step);
			} else {
				scrollBy(step * (bottom - top >> 1));
			}
		} else if ((key == 52 || key == 54) && selectedIndex != -1 && rowOptions[selectedIndex] != null) {
			int count = rowOptions[selectedIndex].length;
			// Adding count - 1 steps back without going negative: value 0 of three options becomes
			// 2.
			rowValues[selectedIndex] = (rowValues[selectedIndex] + (key == 52 ? count - 1 : 1)) % count;
			latch(1, rowCommands[selectedIndex]);
		} else if (key == 53 && selectedIndex != -1) {
			activate(selectedIndex);
		}
	}

	private final void moveSelection(int step) {
		int count = rowKinds.length;
		int row = selectedIndex;
		// At most one full lap, wrapping at both ends; if no row is selectable, the selection is
		// left as it was.
		for (int tries = count; --tries >= 0;) {
			row = (row + step + count) % count;
			if (rowKinds[row] == 0) {
				selectedIndex = row;
				break;
			}
		}
		showSelection();
	}

	// action 0 press, 2 drag, 1 release; screen coordinates
	public final void handlePointer(int x, int y, int action) {
		int row = rowAt(x, y);
		if (action == 0) {
			dragY = y;
			dragged = false;
			if (row != -1) {
				selectedIndex = row;
				pressedMenu = this;
				pressedRow = row;
			}
		} else if (action == 2) {
			// Once the pointer has moved more than DRAG_DISTANCE from the press, every further
			// move scrolls by the distance moved and drops the press highlight.
			if (dragged || Math.abs(y - dragY) > DRAG_DISTANCE) {
				dragged = true;
				clearSelection();
				scrollBy(dragY - y);
				dragY = y;
			}
		} else {
			// A release activates the row under the release point if no drag happened; the pressed
			// state is cleared either way.
			if (!dragged && row != -1) {
				selectedIndex = row;
				activate(row);
			}
			dragged = false;
			clearSelection();
		}
	}

	private final int rowAt(int x, int y) {
		int viewTop = posY + top;
		if (x < posX || x >= posX + width || y < viewTop || y >= posY + bottom) {
			return -1;
		}
		int rowsY = y - viewTop - rowsOffset + scroll;
		for (int row = rowKinds.length; --row >= 0;) {
			if (rowKinds[row] == 0 && rowsY >= rowY[row] && rowsY < rowY[row] + rowHeights[row]) {
				return row;
			}
		}
		return -1;
	}

	public static final void clearSelection() {
		pressedMenu = null;
	}

	public final void paint(Graphics graphics, int x, int y) {
		posX = x;
		posY = y;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (type != 2) {
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(BORDER_COLOR);
			graphics.drawRect(x, y, width - 1, height - 1);
		}
		int center = x + (width >> 1);
		int titleY = y + margin;
		for (int line = 0; line < titleLines.length; line++) {
			titleFont.drawString(graphics, titleLines[line], center, titleY, 17);
			titleY += titleFont.getLineHeight();
		}
		int viewTop = y + top;
		int viewBottom = y + bottom;
		int left = x + margin;
		int inner = width - (margin << 1);
		int lineHeight = font.getLineHeight();
		// Rows are clipped to the band so partly scrolled rows are cut at the arrows; the caller's
		// clip is restored before the arrows are drawn.
		graphics.clipRect(x, viewTop, width, viewBottom - viewTop);
		for (int row = 0; row < rowKinds.length; row++) {
			int rowTop = viewTop + rowsOffset + rowY[row] - scroll;
			int rowHeight = rowHeights[row];
			if (rowKinds[row] == -1 || rowTop >= viewBottom || rowTop + rowHeight <= viewTop) {
				continue;
			}
			int state = 0;
			if (row == selectedIndex) {
				// State 1 means selected and 2 means selected and pressed in this menu; the state
				// also picks the image from rowImages, clamped to the last one.
				state = pressedMenu == this && pressedRow == row ? 2 : 1;
				graphics.setColor(state == 2 ? PRESSED_COLOR : SELECTED_COLOR);
				graphics.fillRect(left, rowTop, inner, rowHeight);
				graphics.setColor(BORDER_COLOR);
				graphics.drawRect(left, rowTop, inner - 1, rowHeight - 1);
			}
			String[] lines = rowLines[row];
			int textWidth = 0;
			for (int line = 0; line < lines.length; line++) {
				textWidth = Math.max(textWidth, font.stringWidth(lines[line]));
			}
			int graphicWidth = graphicWidth(row);
			int gap = graphicWidth > 0 && textWidth > 0 ? GAP : 0;
			int textX = left + ROW_PADDING;
			// Style bit 1 centres the graphic and the widest line as one block, then centres each
			// line within that width.
			if ((style & 1) != 0) {
				textX = left + (inner - graphicWidth - gap - textWidth >> 1);
			}
			int middle = rowTop + (rowHeight >> 1);
			Sprite icon = rowIcons[row];
			if (icon != null) {
				icon.draw(graphics, textX + icon.getOriginX(), middle - (icon.getHeight() >> 1) + icon.getOriginY());
			} else if (rowImages[row] != null) {
				Image[] images = rowImages[row];
				// Anchor 6 is VCENTER | LEFT in the MIDP Graphics constants, so the image centres
				// on the row's middle.
				graphics.drawImage(images[Math.min(state, images.length - 1)], textX, middle, 6);
			}
			textX += graphicWidth + gap;
			int textY = middle - (lines.length * lineHeight >> 1);
			for (int line = 0; line < lines.length; line++) {
				int lineX = textX;
				if ((style & 1) != 0) {
					lineX += textWidth - font.stringWidth(lines[line]) >> 1;
				}
				font.drawString(graphics, lines[line], lineX, textY, 20);
				textY += lineHeight;
			}
			if (rowOptions[row] != null) {
				String option = rowOptions[row][rowValues[row]];
				font.drawString(graphics, option, left + inner - ROW_PADDING - font.stringWidth(option),
						middle - (lineHeight >> 1), 20);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		Sprite arrow = arrowSprites[0];
		// The top arrow shows while rows are hidden above, and the bottom one while more can be
		// scrolled into view.
		if (scroll > 0) {
			arrow.draw(graphics, center - (arrow.getWidth() >> 1) + arrow.getOriginX(),
					viewTop - arrow.getHeight() + arrow.getOriginY());
		}
		arrow = arrowSprites[1];
		if (scroll < maxScroll) {
			arrow.draw(graphics, center - (arrow.getWidth() >> 1) + arrow.getOriginX(), viewBottom + arrow.getOriginY());
		}
	}

	public static final void applyFonts(BitmapFont title, BitmapFont rows) {
		titleFont = title;
		rowFont = rows;
		if (arrowSprites == null) {
			arrowSprites = new Sprite[] { GameScreen2.loadRawSprite(65576), GameScreen2.loadRawSprite(65577) };
		}
	}

	// splits at the line break (backslash + n, or '\n') and wraps at spaces so every line fits maxWidth
	public static final String[] wrapText(String text, BitmapFont font, int maxWidth) {
		Vector lines = new Vector();
		// A null text yields an empty array; any other text yields at least one line, which may be
		// empty.
		if (text != null) {
			int length = text.length();
			int lineStart = 0;
			int lineWidth = 0;
			int space = -1;
			int index = 0;
			while (index < length) {
				char c = text.charAt(index);
				if (c == '\n' || c == '\\' && index + 1 < length && text.charAt(index + 1) == 'n') {
					lines.addElement(text.substring(lineStart, index));
					index += c == '\n' ? 1 : 2;
				} else {
					if (c == ' ') {
						space = index;
					}
					lineWidth += font.charWidth(c);
					// The first character of a line is always kept, even when wider than maxWidth,
					// so every line takes at least one character.
					if (lineWidth <= maxWidth || index == lineStart) {
						index++;
						continue;
					}
					// Breaks at the last space after the line start and drops that space; the
					// following characters are measured again, so "ab cd" overflowing at 'd' gives
					// "ab" and restarts at 'c'.
					if (space > lineStart) {
						lines.addElement(text.substring(lineStart, space));
						index = space + 1;
					} else {
						lines.addElement(text.substring(lineStart, index));
					}
				}
				lineStart = index;
				lineWidth = 0;
				space = -1;
			}
			lines.addElement(text.substring(lineStart));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// progress bar; over a backdrop it sits on a small panel
	public static final void drawProgressBar(Graphics graphics, int percent, boolean splash) {
		int screenWidth = GameScreen.getScreenWidth();
		// The bar is three quarters of the screen width and centred: a 240-pixel screen gives a
		// 180-pixel bar at x 30, and 50 percent fills (176 × 50) / 100 = 88 pixels inside a
		// 2-pixel inset.
		int barWidth = screenWidth * 3 >> 2;
		int x = screenWidth - barWidth >> 1;
		int y = GameScreen.getGameAreaHeight() - BAR_HEIGHT >> 1;
		if (!splash) {
			graphics.setColor(PANEL_COLOR);
			graphics.fillRect(x - MARGIN, y - MARGIN, barWidth + (MARGIN << 1), BAR_HEIGHT + (MARGIN << 1));
		}
		graphics.setColor(BORDER_COLOR);
		graphics.drawRect(x, y, barWidth - 1, BAR_HEIGHT - 1);
		graphics.setColor(BAR_COLOR);
		graphics.fillRect(x + 2, y + 2, (barWidth - 4) * percent / 100, BAR_HEIGHT - 4);
	}

	// vertical gradient from y to the bottom of the game area, in bands of step pixels
	public static final void fillBackground(Graphics graphics, int y, int topColor, int bottomColor, int step) {
		int screenWidth = GameScreen.getScreenWidth();
		int bottom = GameScreen.getGameAreaHeight();
		for (int line = y; line < bottom; line += step) {
			int weight = (line - y << 8) / (bottom - y);
			int color = 0;
			for (int shift = 16; shift >= 0; shift -= 8) {
				int from = topColor >> shift & 255;
				int to = bottomColor >> shift & 255;
				color |= from + ((to - from) * weight >> 8) << shift;
			}
			graphics.setColor(color);
			graphics.fillRect(0, line, screenWidth, step);
		}
	}
}
