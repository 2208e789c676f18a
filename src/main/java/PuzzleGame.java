/*
 * Runs a three-stage puzzle in which tiles are placed on a triangular grid, together with a
 * scrolling map of the stages and two timed scrolling sequences, all through static state that
 * every method shares. gameMode drives a state machine, and getScreenMode sorts its values into
 * three screen groups: the scrolling sequences, the grid and the map. While sceneState is below
 * 100, each update call hands one loading step to loadNextStep, which adds 10 per step and calls
 * setState once it reaches 100. After that, update advances timers and animations, renderFrame
 * draws, and keyPressed and pointerPressed move the selection and call setState. Placing or moving
 * tiles changes a stage total, which a counter slides toward, stopping at each stage event;
 * saveGame and loadGame keep progress in the record named pm, writing and reading the same fields
 * in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame
{
    /**
     * Pairs of (coordinate-table entry, spriteSet index), read two bytes at a time by drawSprites.
     * The first byte is turned into a map position by readPosX and readPosY, and the second picks
     * the sprite. render draws this list after overlayCodes, so these sprites land on top.
     */
    private static byte[] layoutCodes;

    /**
     * Same pair format as layoutCodes; render draws this list first, so its sprites lie beneath
     * those of layoutCodes.
     */
    private static byte[] overlayCodes;

    /**
     * Set when playModeMusic starts the mode 6 music in phase 2 or later, so that update does not
     * start it again every frame; update clears it while mode 6 is in phase 0.
     */
    public static boolean initialized = false;

    /**
     * Resource ids that loadImages loads into spriteSet at the same index. Indexes 0 to 2 are the
     * per-stage sprites whose frame follows that stage's completion, index 3 supplies the box the
     * idle camera sweeps around, 16 follows overall completion, and 17 is shown in the mode 12
     * dialog.
     */
    private static final int[] iconIds;

    /**
     * Clock for cursor and strip motion. During grid selection it runs from 0 to 400 ms while the
     * cursor glides from the previous cell. In mode 4 its target is 400 times the slot index, so
     * times 37 / 400 gives the strip's pixel shift.
     */
    private static int moveProgress;

    /**
     * Milliseconds into the map pan, capped at 1000; render eases the camera from the previous
     * stage to the current one over that range. Mode 15 pins it at 1000.
     */
    private static int panProgress;

    /**
     * Left edge of the left-arrow hit box for pointerPressed; drawScrollbar always sets it to 0.
     */
    private static int leftBound;

    /**
     * X where the right-arrow hit box starts, recomputed by drawScrollbar from the screen width
     * and the arrow sprite's size and origin.
     */
    private static int rightBound;

    /**
     * Top of the arrow row for pointer hit tests: the y passed to drawScrollbar minus the arrow
     * sprite's origin.
     */
    private static int topY;

    /**
     * Width of each arrow hit box, the screen width minus rightBound. The slot hit test also uses
     * it to ignore taps that fall under the left arrow.
     */
    private static int panelWidth;

    /** Each stage event is four ints: score threshold, type, target and message id. */
    private static final int[][] stageData;

    /**
     * Slot kinds shown in the bottom strip for each stage. Every row ends with 7 (which starts the
     * mode 11 move) and 8 (which returns to mode 0). The entry third from the end is the highest
     * tile kind the stage uses (2, 4 and 6), which loadNextStep reads to skip sprites for higher
     * kinds.
     */
    private static final byte[][] slotLayouts;

    /**
     * Pairs of (message id, minimum total across all stages). getTotalBonus keeps the last pair
     * whose minimum is met, so the minimums must rise from pair to pair.
     */
    private static int[] scoreThresholds;

    /**
     * Highest bonus rank already announced; update shows a message only when getTotalBonus exceeds
     * it. Starts at -1 and is saved as a signed byte, so -1 survives writeByte and readByte.
     */
    private static int thresholdIndex;

    /**
     * Per stage, one flag for each four-int stageData event, true once the counter has passed that
     * event; the lengths are 4, 8 and 13.
     */
    private static boolean[][] stageCleared;

    /**
     * One flag per tile kind 0 to 8. A 0 draws a lock over the slot, and confirming it shows
     * dialog 44; a 1 draws an extra badge; a 2 draws neither. loadGame starts kind 0 at 1 and kind
     * 8 at 2, events raise kinds to 1, and startTowerClimb or starting a move sets 2.
     */
    private static byte[] unlockFlags;

    private static int screenHeight;

    private static int screenWidth;

    /**
     * Per hint: 0 never requested, 1 queued by queueHint, 2 taken by nextPendingHint when a dialog
     * closes. Only state 2 makes queueHint return false.
     */
    public static byte[] hintStates;

    /**
     * Top-left of the view in map coordinates; render recomputes it every frame and clamps it to
     * the 675 by 450 map.
     */
    private static int cameraX;

    private static int cameraY;

    /**
     * Current state. getScreenMode maps 6 and 14 to group 0; maps 1 to 5, 9, 10, 11 and 13 to
     * group 2; and maps all other values to group 1. setState also resets timers and may restart
     * loading.
     */
    public static int gameMode;

    /**
     * Row count of the current stage's grid, copied from gridSizes by setState once loading is
     * done; grid loops also use it as the row stride.
     */
    private static int currentGridSize;

    public static int currentStage;

    /**
     * Stage the map pan starts from, set in keyPressed just before currentStage changes.
     */
    private static int previousStage;

    /**
     * Highest stage reachable on the map. Reaching 3 means all three are done: it starts the mode
     * 14 sequence and enables bonus ranks.
     */
    public static int highestStage;

    /**
     * True once a save record was read, or after unlockAll; saveGame writes nothing while it is
     * false.
     */
    public static boolean saveLoaded;

    public static int savedSetting;

    /**
     * Rows per stage grid. Cells live in an N by N array, but only those with col + row < N are
     * used, which gives 6, 15 and 21 cells.
     */
    private static final byte[] gridSizes;

    private static Sprite stageSprite;

    /**
     * Y of grid row 0 on screen. update sets it halfway between 52 and the top of the bottom
     * strip.
     */
    private static int hudY;

    /**
     * Per stage, one byte per cell in row-major order with stride gridSizes[stage]. The low nibble
     * is the kind, with 9 meaning empty, and the high nibble is the level.
     */
    private static byte[][] tileGrid;

    /**
     * Value of each cell; stagePopulations holds their sum over the used triangle.
     */
    private static short[][] tileValues;

    public static int selectedValue;

    /**
     * Cells that are valid targets for the selected tile or move. Sized for the largest 6 by 6
     * grid and refilled by refreshMarks.
     */
    private static boolean[] markedTiles;

    private static Sprite hintSprite;

    private static Sprite lockSprite;

    private static Sprite[] pointerSprites;

    private static Sprite[] slotSprites;

    private static Sprite targetSprite;

    /**
     * Milliseconds into the mode 11 move animation; update commits the move once this passes 1000.
     */
    private static int swapProgress;

    /**
     * Cell indexes picked in mode 11: [0] is the source and [1] the target.
     */
    private static int[] selectedCells;

    /**
     * Tile bytes lifted off the grid while a move animates: [0] from the source and [1] from the
     * target when it was occupied. commitMove writes them back.
     */
    private static byte[] pendingMoves;

    /**
     * Mode 11 step: 0 while choosing the source, 1 while choosing the target, 2 while animating.
     */
    public static int selectionPhase;

    /**
     * True when the mode 11 target was empty, so the source tile slides there instead of trading
     * places.
     */
    private static boolean moveToEmptyLot;

    private static Sprite[] menuSprites;

    private static Sprite[] kindIconSprites;

    private static Sprite[] visitorSprites;

    /**
     * Loading progress. Below 100, update runs one loadNextStep per call, each adding 10. setState
     * resets it to 0 when the screen group changes.
     */
    public static int sceneState;

    private static int selectedCol;

    private static int selectedRow;

    /**
     * Cell the cursor glides from while moveProgress runs up to 400; prevRow is its row.
     */
    private static int prevCol;

    private static int prevRow;

    /**
     * Milliseconds since the last setState. It drives blinking, the zigzag sweep, the strip
     * slide-in and the mode 15 timeline.
     */
    private static int timeTicks;

    private static int totalTicks;

    /**
     * Milliseconds spent in mode 7. The revealed sprite rises during the first 3000 ms, the event
     * message shows from 5000 ms, and confirm jumps the value to 65535.
     */
    private static int holdTicks;

    /**
     * Sum of tileValues per stage, rebuilt by recountValues.
     */
    private static int[] stagePopulations;

    /**
     * Change in the stage total from the last placement, shown as the rising popup number.
     */
    private static int offsetValue;

    /**
     * Counter shown in the grid header. Mode 5 slides it toward the stage total, and
     * nextUnlockedIndex lowers it to an event threshold.
     */
    private static int slideValue;

    /**
     * Tile byte shifted left 8 bits, or'ed with the target cell index. handleCellSelect sets it
     * and the end of the drop consumes it.
     */
    private static int pendingPlacement;

    /**
     * 0 while no popup shows. Setting it to 1 starts the popup; update then adds elapsed time and
     * renderFrame draws the number until it reaches 1000.
     */
    public static int popupTicks;

    /**
     * Screen point the popup number rises from; markY is its y.
     */
    private static int markX;

    private static int markY;

    /**
     * Milliseconds into the mode 2 drop; the tile lands after 1500.
     */
    private static int dropTicks;

    /**
     * Free-running map clock that drives the idle camera angle and the drifting rootSprite rows.
     */
    public static int scrollTicks;

    /**
     * Sprites by kind group and level, loaded from spriteGroupIds. Groups for kinds above the
     * stage's highest kind stay empty arrays.
     */
    private static Sprite[][] tileSprites;

    private static Image bufferImage;

    /**
     * Step of the scrolling-sequence screens. In mode 6, phases 0 and 1 show the intro dialogs and
     * phase 2 scrolls; mode 15 uses phases 3 and 4.
     */
    private static int phase;

    private static int roundTicks;

    private static int[] textIds;

    /**
     * Scroll position in modes 6 and 14, one unit per millisecond of scrolling, ending at 17000 or
     * 12000.
     */
    public static int scoreValue;

    /**
     * Banner clock. From -1000 to 0 the banner slides in, then each line takes 3000. After the
     * message it counts down from 0, and the banner slides out until -1000.
     */
    private static int transitionPos;

    public static boolean transitionActive;

    /**
     * Index of the newest message started. Messages 0 and 1 belong to mode 6, and 2 and 3 to mode
     * 14.
     */
    public static int lastEvent;

    private static int prevScrollPos;

    /**
     * Scroll values, out of 17000, at which the two mode 6 anchor points reach mid-screen.
     */
    private static int[] scoreLimits;

    /**
     * Same as scoreLimits, but for mode 14 and on a 12000 scale.
     */
    private static int[] goalScores;

    private static Sprite dialogSprite;

    private static Sprite bannerEdgeSprite;

    private static Sprite tileRowSprite;

    private static Sprite[] scrollSprites;

    private static Sprite trackSprite;

    /**
     * Wrapped lines of each banner message, built by buildLabels.
     */
    private static String[][] messageLines;

    /**
     * Three bold-font lines tall, set by loadNextStep.
     */
    private static int bannerHeight;

    /**
     * Longest line length per message. The typing rate is set so that this many characters fill
     * 2500 ms.
     */
    private static int[] messageMaxLengths;

    /**
     * Sprite ids per tile-kind group: groups 0 to 6 hold seven level sprites each, groups 7 to 12
     * one sprite each. Groups 10 and 11 serve as the slot highlight and badge in drawBottomMenu,
     * and group 12 as the target mark.
     */
    public static final int[][] spriteGroupIds;

    /**
     * Sprite that crosses the grid in mode 10. Its x is in 8.8 fixed point and Integer.MAX_VALUE
     * hides it. State 0 moves it; in state 1 its progress runs to 1000 while a tile flies from it.
     */
    private static Sprite overlaySprite;

    private static Sprite dustSprite;

    private static Sprite[] sliderSprites;

    private static Sprite rootSprite;

    private static Sprite[] spriteSet;

    /**
     * Raw table read by readPosX and readPosY, loaded by loadImages.
     */
    private static byte[] coordTable;

    private static String[][] buttonLabels;

    /**
     * True when the grid was already full before the last placement; it suppresses the dialog 46
     * reminder in mode 5.
     */
    private static boolean hintShown;

    private static String[][] stepLabels;

    public static int selectedTileType;

    /**
     * Index into slotLayouts[currentStage] of the highlighted strip slot.
     */
    private static int selectedSlot;

    /**
     * Top of the bottom strip, recomputed on every update in the grid screen.
     */
    private static int panelTop;

    /**
     * Slot before the last arrow press; the strip's slide speed scales with the distance from it.
     */
    private static int prevSlot;

    /**
     * Offset of the event advanceSequence is handling, a multiple of 4 into
     * stageData[currentStage].
     */
    private static int currentEventIndex;

    /**
     * Map cell of the sprite being revealed in mode 7; the camera centres on it.
     */
    private static int targetCell;

    /**
     * Output of setCursorPos, also reused as scratch by drawSprites; read it right after the call,
     * since the next call overwrites it.
     */
    private static int[] cursorPos;

    /**
     * Map cells whose y coordinates place the three drifting rootSprite rows.
     */
    private static byte[] scanSlots;

    public static boolean[] unlockedStages;

    /**
     * True while loading steps run; it is cleared when loading completes and on every update after
     * that.
     */
    public static boolean stageBusy;

    static
    {
        layoutCodes = new byte[] { 9, 14, 3, 14, 4, 14, 5, 14, 6, 14, 8, 14, 7, 14, 14, 8, 13, 17, 15, 11, 17, 18, 20,
                20, 23, 2, 16, 1, 18, 7, 24, 22, 25, 24, 12, 6, 21, 0, 19, 4, 22, 12, 26, 23, 31, 25, 32, 21, 27, 19, 33, 5, 34, 10 };
        overlayCodes = new byte[] { 0, 3, 1, 15, 2, 13, 10, 9, 11, 16 };
        iconIds = new int[] { 327711, 327713, 327687, 262201, 262244, 262248, 262240, 262246, 262242, 393236, 393222, 393270,
                393272, 393262, 393281, 393265, 393216, 393279, 393285, 393287, 458756, 458758, 393289, 458789, 524289,
                655483 };
        stageData = new int[][] { { 37, 0, 1, -1, 107, 1, 12, 71, 241, 0, 2, -1, 495, 2, -1, -1 },
                { 115, 0, 3, -1, 276, 1, 15, 72, 501, 0, 4, -1, 817, 1, 17, 73, 1259, 1, 18, 74, 1877, 1, 22, 75, 2743,
                        2, -1, -1, 3955, 1, 19, 76 },
                { 160, 1, 31, 78, 352, 0, 5, -1, 582, 1, 20, 79, 859, 0, 6, -1, 1191, 1, 25, 77, 1589, 1, 13, 80, 2067,
                        1, 14, 81, 2640, 1, 24, 82, 3328, 1, 32, 83, 4153, 1, 26, 84, 5144, 2, -1, -1, 6333, 1, 27, 85, 7759, 1,
                        33, 86 } };
        slotLayouts = new byte[][] { { 0, 1, 2, 7, 8 }, { 0, 1, 2, 3, 4, 7, 8 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8 } };
        scoreThresholds = new int[] { 87, 0, 88, 9300, 89, 10400, 90, 11700, 91, 13300, 92, 15200 };
        // Read at class load; onStart refreshes both on every loading step.
        screenHeight = GameScreen.getGameAreaHeight ();
        screenWidth = GameScreen.getScreenWidth ();
        hintStates = new byte[13];
        gridSizes = new byte[] { 3, 5, 6 };
        // Sized for the largest grid, so all stages share one array.
        markedTiles = new boolean[gridSizes[2] * gridSizes[2]];
        selectedCells = new int[2];
        pendingMoves = new byte[2];
        textIds = new int[] { 107, 108, 109, 110 };
        scrollSprites = new Sprite[2];
        spriteGroupIds = new int[][] {
                { 524293, 524295, 524300, 524305, 524310, 524311, 524312 },
                { 524313, 524314, 524315, 524316, 524317, 524318, 524319 },
                { 524320, 524321, 524322, 524323, 524324, 524325, 524326 },
                { 524327, 524328, 524329, 524330, 524331, 524332, 524333 },
                { 524334, 524335, 524336, 524337, 524338, 524339, 524340 },
                { 524341, 524342, 524343, 524344, 524345, 524346, 524347 },
                { 524348, 524349, 524350, 524351, 524352, 524353, 524354 },
                { 524355 },
                { 524357 },
                { 524359 },
                { 524362 },
                { 524366 },
                { 524367 } };
        // Filled by loadImages.
        spriteSet = new Sprite[iconIds.length];
        cursorPos = new int[2];
        scanSlots = new byte[] { 28, 29, 30 };
    }

    /**
     * No instances; all members are static.
     */
    private PuzzleGame ()
    {
    }

    private static final void setCursorPos (final int col, final int row)
    {
        // Columns are 29 px apart. Each row sits 22 px higher and half a tile further right, plus
        // one pixel per two rows. Row 2, column 1 lands 29 + 29 + 1 = 59 px right of the row-0
        // origin and 44 px up, all offset by anchor 0 of the stage sprite.
        final int[] bounds = stageSprite.getAnchor (0);

        cursorPos[0] = bounds[0] + (screenWidth >> 1) + col * 29 + (row * 29 >> 1) + (row >> 1);
        cursorPos[1] = bounds[1] + hudY - 22 * row;
    }

    private static final int currentSlotKind ()
    {
        // In every layout the tile kinds sit at the slot index equal to their kind, which lets
        // advanceSequence set selectedSlot straight from a kind.
        return slotLayouts[currentStage][selectedSlot];
    }

    private static final int getScreenMode ()
    {
        // Returns 0 for the scrolling sequences, 2 for grid modes and 1 for the map. setState
        // compares the results before and after a change to decide whether to reload.
        if (gameMode != 6 && gameMode != 14)
        {
            if (gameMode != 1 && gameMode != 10 && gameMode != 2 && gameMode != 5 && gameMode != 4 && gameMode != 3
                    && gameMode != 9 && gameMode != 11 && gameMode != 13)
            {
                return 1;
            }

            return 2;
        }

        return 0;
    }

    private static final void drawGridBase (final Graphics g)
    {
        // Rows run from N - 1 down to 0. Row 0 is lowest on screen, so nearer rows are drawn last
        // and overlap the rows behind them.
        final byte[] tiles = tileGrid[currentStage];
        int row = currentGridSize;

        while (--row >= 0)
        {
            setCursorPos (0, row);

            int x = cursorPos[0];
            final int y = cursorPos[1];

            for (int col = 0; col < currentGridSize - row; col++)
            {
                byte tile;

                // Occupied cells get the plain plate 9 under their tile; empty cells get 9, or
                // sprite 12 when marked as a target.
                if ((tile = tiles[row * currentGridSize + col]) == 9)
                {
                    if (markedTiles[row * currentGridSize + col])
                    {
                        tile = 12;
                    }
                }
                else
                {
                    tile = 9;
                }

                drawTileSprite (g, x, y, tile);

                x += 29;
            }
        }
    }

    private static final void drawGridSprites (final Graphics g)
    {
        // A second pass in the same order draws only the occupied cells, using the sprite for
        // their kind and level. The column shifted left 8 bits is passed as a phase, so
        // neighbouring tiles animate out of step.
        final byte[] tiles = tileGrid[currentStage];
        int row = currentGridSize;

        while (--row >= 0)
        {
            setCursorPos (0, row);

            int x = cursorPos[0];
            final int y = cursorPos[1];

            for (int col = 0; col < currentGridSize - row; col++)
            {
                final byte tile;

                if ((tile = tiles[row * currentGridSize + col]) != 9)
                {
                    tileSprites[tile & 0xf][tile >> 4].drawWithPhase (g, x, y, col << 8);
                }

                x += 29;
            }
        }
    }

    private static final void drawZigzagLine (final Graphics g, final int x1, final int y1, final int x2, final int y2)
    {
        int prevX = x1;
        int prevY = y1;

        final int deltaX = Math.abs (x1 - x2);
        final int deltaY = Math.abs (y1 - y2);

        // Approximates the distance as the longer side plus half the shorter one. From (0,0) to
        // (30,40) that gives 40 + 15 = 55, so 11 segments of about 5 px.
        final int length = Math.max (deltaX, deltaY) + (Math.min (deltaX, deltaY) >> 1);
        final int segments = length / 5;

        // the lit part of the line runs along it over time
        final int start = -segments + timeTicks % 1000 * segments * 2 / 1000;

        // Unit normal scaled by 256, turned 90 degrees from the line, used to push each point
        // sideways.
        final int normalX = (y2 - y1 << 8) / length;
        final int normalY = -(x2 - x1 << 8) / length;

        for (int i = 0; i < segments; i++)
        {
            // Sideways wobble from two sine terms driven by the segment index and half the tick
            // count, so the shape changes every frame.
            final int wave = GameScreen2.sin (i * 45 + (i + 3) * (i + 1) + (timeTicks >> 1))
                    * (GameScreen2.sin ((i << 5) + (timeTicks >> 1)) * 5 >> 10) >> 10;
            // Clamped to plus or minus twice the index, so points near the first end stay close to
            // the straight line.
            final int offset = Math.max (Math.min (wave, i << 1), -i << 1);

            final int x = x1 + (x2 - x1) * i / segments + (normalX * offset >> 8);
            final int y = y1 + (y2 - y1) * i / segments + (normalY * offset >> 8);

            // Only a 20-segment window is drawn; start sweeps from -segments to +segments every
            // 1000 ms.
            if (i >= start && i < start + 20)
            {
                g.setColor (0xFFFF00);

                // A yellow stroke one pixel to each side of a white core, offset across the line's
                // main direction so the line looks thicker.
                if (deltaY > deltaX)
                {
                    g.drawLine (prevX - 1, prevY, x - 1, y);
                    g.drawLine (prevX + 1, prevY, x + 1, y);
                }
                else
                {
                    g.drawLine (prevX, prevY - 1, x, y - 1);
                    g.drawLine (prevX, prevY + 1, x, y + 1);
                }

                g.setColor (0xFFFFFF);
                g.drawLine (prevX, prevY, x, y);
            }

            prevX = x;
            prevY = y;
        }
    }

    private static final void drawTileSprite (final Graphics g, final int x, final int y, final int t)
    {
        int a;

        a = 0;

        // Only kinds 0 to 6 have one sprite per level. Higher kinds always use frame 0, so their
        // high nibble is ignored.
        if ((t & 0x0F) <= 6)
        {
            a = t >> 4;
        }

        tileSprites[t & 0x0F][a].draw (g, x, y);
    }

    private static final void drawScrollbar (final Graphics g, final int y)
    {
        final int w, v;

        w = sliderSprites[0].getWidth ();
        // v shrinks from the arrow width toward 0 every 700 ms, so both arrows drift outward to
        // the screen edges and then jump back.
        v = w - w * (Math.abs (timeTicks) % 700) / 700;

        // Stores the arrow hit boxes that pointerPressed tests, so taps on the arrows work only
        // after this has drawn once.
        leftBound = 0;
        rightBound = screenWidth - 4 - sliderSprites[0].getOriginX () - sliderSprites[0].getWidth () * 2;
        topY = y - sliderSprites[0].getOriginY ();
        panelWidth = screenWidth - rightBound;

        sliderSprites[0].draw (g, 4 + v, y);
        sliderSprites[1].draw (g, screenWidth - 4 - v, y);
    }

    private static final void drawHeader (final Graphics g)
    {
        int value = slideValue;

        // The grid screen builds a top bar from a left cap, a repeated middle piece, a right cap
        // and a centre piece. The other branch shows the stage's text block with arrows.
        if (getScreenMode () == 2)
        {
            menuSprites[1].draw (g, 0, 0);

            final int right = screenWidth - menuSprites[3].getWidth ();

            for (int x = menuSprites[1].getWidth (); x < right; x += menuSprites[5].getWidth ())
            {
                menuSprites[5].draw (g, x, 0);
            }

            menuSprites[3].draw (g, right, 0);

            menuSprites[0].draw (g, screenWidth >> 1, 0);
        }
        else
        {
            final int w = GameScreen2.boldFont.getLineHeight ();

            int r = 0;

            int j = 3;

            while (--j >= 0)
            {
                // The block height is the tallest of the three stages' labels, so the text and
                // arrows stay in one place whichever stage is shown.
                r = Math.max (r, stepLabels[j].length * w);
            }

            final String[] stack = stepLabels[currentStage];

            // The block ends just above the bottom margin given by GameScreen.getDefaultIndex().
            final int top = screenHeight - GameScreen.getDefaultIndex () - r;

            GameScreen2.drawLines (g, stack, top + (r - stack.length * w >> 1), r, GameScreen2.boldFont);

            drawScrollbar (g, top + (r >> 1));

            // The map shows the stage's real total; the grid shows the counter that is still
            // sliding toward it.
            value = stagePopulations[currentStage];
        }

        final int c = screenWidth >> 1;
        final int[] iconBounds = menuSprites[4].getAnchor (1);

        GameScreen2.drawNumber (g, value, 10000, c + iconBounds[0], iconBounds[1], 1);

        // In mode 1 with hint 3 pending the bar blinks, hidden for the first 500 ms of each second
        // of totalTicks.
        if (gameMode != 1 || hintStates[3] != 1 || totalTicks % 1000 >= 500)
        {
            final int w = getTargetScore ();

            menuSprites[4].draw (g, c, 0);

            final int[] sx = menuSprites[4].getAnchor (0);

            // Fill width is the counter's share of the goal, capped at full. With goal 495, value
            // 247 and a 100 px bar, 49 px show through the clip.
            final int j = Math.min (w, value) * sx[2] / w;

            g.setClip (c + sx[0], 0, j, screenHeight);

            menuSprites[6].draw (g, c, 0);

            g.setClip (0, 0, screenWidth, screenHeight);

            // A marker shows where the next uncleared event sits on the bar, unless that event is
            // at or beyond the goal; with all events cleared the threshold is Integer.MAX_VALUE
            // and no marker shows.
            if (getNextLockedScore () < w)
            {
                final int barX = c + sx[0];

                menuSprites[2].draw (g, barX + getNextLockedScore () * sx[2] / w, 0);
            }
        }
    }

    private static final int getTargetScore ()
    {
        int i;

        // Steps over four-int events until one has type 2 and returns its threshold: 495, 2743 and
        // 5144 for the three stages. Every stage row needs such an event for the loop to stop
        // inside the array.
        for (i = 0; stageData[currentStage][i + 1] != 2; i += 4)
        {
        }

        return stageData[currentStage][i];
    }

    private static int getNextLockedScore ()
    {
        // Events are listed by rising threshold, so the first uncleared one is the counter's next
        // stop; Integer.MAX_VALUE means all are cleared.
        for (int i = 0; i < stageCleared[currentStage].length; i++)
        {
            if (!stageCleared[currentStage][i])
            {
                return stageData[currentStage][i * 4];
            }
        }

        return Integer.MAX_VALUE;
    }

    private static final void drawSprites (final byte[] codes, final Graphics g)
    {
        final int length = codes.length;
        int i = 0;

        while (i < length)
        {
            final byte position = codes[i++];
            final byte spriteIndex = codes[i++];
            boolean isCurrent = false;

            // Sprites 0 to 2 are the stage sprites; they always show, with a frame set from that
            // stage's completion. Any other sprite stays hidden while some stage still has an
            // uncleared type 1 event that targets its position.
            if (spriteIndex != 0 && spriteIndex != 1 && spriteIndex != 2)
            {
                if (checkCellFlag (1, position, 0) || checkCellFlag (1, position, 1) || checkCellFlag (1, position, 2))
                {
                    continue;
                }
            }
            else
            {
                int stage = 0;

                if (spriteIndex == 1)
                {
                    stage = 1;
                }
                else if (spriteIndex == 2)
                {
                    stage = 2;
                }

                isCurrent = currentStage == stage;

                // The frame scales from 0 for an empty grid to the last frame at 100 percent: with
                // 11 frames and 66 percent, 66 * 10 / 100 gives frame 6.
                final int lastFrame = spriteSet[stage].getRange () - 1;

                spriteSet[spriteIndex].setFrameIndex (getCompletionPercent (stage) * lastFrame / 100);
            }

            final Sprite s = spriteSet[spriteIndex];

            cursorPos[0] = readPosX (position) - cameraX;
            cursorPos[1] = readPosY (position) - cameraY;

            if (s.isVisible (g, cursorPos[0], cursorPos[1]))
            {
                final int baseY = cursorPos[1];

                // Only the sprite being revealed in mode 7, and only during its first 3000 ms,
                // gets the rising clip and the dust.
                final boolean drag = targetCell == position && gameMode == 7 && holdTicks < 3000;

                // the sprite rises out of the ground while the event plays
                if (drag && DCTriangle.currentState == 5)
                {
                    final int dh = s.getHeight ();
                    // Visible height grows with holdTicks. A 60 px sprite at 1500 ms shows 30 px:
                    // it is drawn 30 px lower and clipped to 30 px from its new top.
                    final int ch = Math.min (3000, holdTicks) * s.getHeight () / 3000;

                    final int fromy = cursorPos[1] - s.getOriginY ();
                    final int toy = fromy + (dh - ch);

                    cursorPos[1] += dh - ch;
                    g.setClip (0, toy, screenWidth, ch);
                }

                s.draw (g, cursorPos[0], cursorPos[1]);

                // On the map in mode 0, the current stage's sprite gets a badge. slotSprites holds
                // two per stage, and the second is used while the stage is beyond highestStage.
                if (isCurrent && gameMode == 0 && DCTriangle.currentState == 5)
                {
                    final int badge = currentStage << 1;
                    final int locked = currentStage > highestStage ? 1 : 0;

                    slotSprites[badge + locked].draw (g, cursorPos[0], cursorPos[1]);
                }

                if (drag)
                {
                    // The clip is restored before the dust is drawn, so dust can spill outside the
                    // revealed band.
                    g.setClip (0, 0, screenWidth, screenHeight);

                    if (DCTriangle.currentState == 5)
                    {
                        // The frame data holds a point count at frameOffset, then, starting two
                        // entries later, one five-short record per point whose first two shorts
                        // are x and y offsets. A dust puff is drawn at each point, with a phase
                        // taken from its index.
                        final short[] points = s.getFrameData ();
                        int k = s.frameOffset;
                        int j = points[k];

                        k += 2;

                        while (--j >= 0)
                        {
                            dustSprite.drawWithPhase (g, cursorPos[0] + points[k], baseY + points[k + 1], j << 8);

                            k += 5;
                        }
                    }
                }
            }
        }
    }

    public static final void render (final Graphics g)
    {
        final Sprite s1 = spriteSet[currentStage];

        // Map cell of each stage's sprite: 21, 16 or 23 for stages 0, 1 and 2.
        int id = 21;

        if (currentStage == 1)
        {
            id = 16;
        }
        else if (currentStage == 2)
        {
            id = 23;
        }

        // Mode 15 aims at stage 1's cell with the pan already finished.
        if (gameMode == 15)
        {
            id = 16;
            panProgress = 1000;
        }

        g.setClip (0, 0, screenWidth, screenHeight);

        // Unless DCTriangle.currentState is 5, the camera sweeps around the box from anchor 2 of
        // spriteSet[3], reaching within half a screen of its edges. x and y come from sines of
        // scrollTicks taken at angles 16384 apart.
        if (DCTriangle.currentState != 5)
        {
            final int[] stack2 = spriteSet[3].getAnchor (2);

            final int x1 = stack2[0];
            final int y1 = stack2[1];
            final int w = stack2[2] >> 1;
            final int h = stack2[3] >> 1;

            final int cx = x1 + w;
            final int cy = y1 + h;

            final int angle = scrollTicks;

            final int y = cy + (GameScreen2.sinInterpolated (angle) * (h - (screenHeight >> 1)) >> 10);

            cameraX = cx + (GameScreen2.sinInterpolated (angle + 16384) * (w - (screenWidth >> 1)) >> 10);
            cameraY = y;
        }
        else if (gameMode == 7)
        {
            cameraX = readPosX (targetCell);
            cameraY = readPosY (targetCell);
        }
        else
        {
            int fromId = 21;

            if (previousStage == 1)
            {
                fromId = 16;
            }
            else if (previousStage == 2)
            {
                fromId = 23;
            }

            final Sprite s2 = spriteSet[previousStage];

            final int x1 = readPosX (id) - s1.getOriginX () + (s1.getWidth () >> 1);
            final int y1 = readPosY (id) - s1.getOriginY () + (s1.getHeight () >> 1);
            final int x2 = readPosX (fromId) - s2.getOriginX () + (s2.getWidth () >> 1);
            final int y2 = readPosY (fromId) - s2.getOriginY () + (s2.getHeight () >> 1);

            // Ease-out over panProgress. At 500 ms the value is 1000000 - 500 * 500 = 750000, so
            // the camera is already three quarters of the way from the previous stage's sprite
            // centre to the current one.
            final int value = 1000000 - (1000 - panProgress) * (1000 - panProgress);

            cameraX = x2 + (x1 - x2) * value / 1000000;
            cameraY = y2 + (y1 - y2) * value / 1000000;
        }

        // Turns the centre point into the view's top-left corner, then keeps the view inside the
        // 675 by 450 map.
        cameraX -= screenWidth >> 1;
        cameraY -= screenHeight >> 1;

        cameraX = Math.min (675 - screenWidth, Math.max (0, cameraX));
        cameraY = Math.min (450 - screenHeight, Math.max (0, cameraY));

        // On a screen wider or taller than the map, that axis gets a fixed offset from the size
        // difference, and DCTriangle.paint is drawn first because the map no longer covers the
        // screen.
        if (screenWidth > 675)
        {
            cameraX = screenWidth - 675 >> 1;
        }

        if (screenHeight > 450)
        {
            cameraY = screenHeight - 450 >> 1;
        }

        if (screenWidth > 675 || screenHeight > 450)
        {
            DCTriangle.paint (g, false);
        }

        final int lastFrame = spriteSet[16].getRange () - 1;

        // spriteSet[16] follows overall completion across all 42 cells.
        spriteSet[16].setFrameIndex (lastFrame * getOverallPercent () / 100);

        drawSprites (overlayCodes, g);
        drawSprites (layoutCodes, g);

        for (int i = 0; i < scanSlots.length; ++i)
        {
            // Three rows drift right at different speeds, with periods of 36000, 31000 and 26000
            // ms. Each crosses from one screen width left of the map to one screen width past it,
            // then wraps.
            final int period = 36000 - i * 5000;
            final int x = scrollTicks % period * (675 + (screenWidth << 1)) / period - screenWidth;

            rootSprite.draw (g, x - cameraX, readPosY (scanSlots[i]) - cameraY);
        }

        // During a mode 7 reveal, black bars at least GameScreen.getDefaultIndex() tall cover the
        // top and bottom, or the margins around a map shorter than the screen.
        if (gameMode == 7 && DCTriangle.currentState == 5)
        {
            final int depth = Math.max (GameScreen.getDefaultIndex (), screenHeight - 450 >> 1);

            g.setColor (0x000000);
            g.fillRect (0, 0, screenWidth, depth);
            g.fillRect (0, screenHeight - depth, screenWidth, depth);
        }
    }

    private static final boolean checkCellFlag (final int flag, final int index, final int stage)
    {
        // Scans events from the last one back. For the first event whose type shares a bit with
        // flag and whose target equals index, it reports whether that event is still uncleared; it
        // returns false when nothing matches. With flag 1 only type 1 events match.
        final int[] enemyInfo = stageData[stage];

        for (int i = enemyInfo.length - 4; i >= 0; i -= 4)
        {
            if (((enemyInfo[i + 1] & flag) != 0) && (enemyInfo[i + 2] == index))
            {
                return !stageCleared[stage][i / 4];
            }
        }

        return false;
    }

    private static final void drawRow (final Graphics g, final int tileId, final int value, int id)
    {
        // Uses two consecutive anchors of the stage sprite: id for the kind icon and id + 1 for
        // its value, so callers pass 1 for the upper row and 3 for the lower. Kind 9 with value 0
        // shows an empty row.
        final int[] stack = stageSprite.getAnchor (id++);

        final int cx = screenWidth >> 1;

        kindIconSprites[tileId].draw (g, cx + stack[0], hudY + stack[1]);

        final int[] bounds = stageSprite.getAnchor (id);

        GameScreen2.drawNumber (g, value, 1000, cx + bounds[0], hudY + bounds[1], 4);
    }

    public static final void renderFrame (final Graphics g)
    {
        // Until loading finishes, only the background and a progress bar for sceneState are drawn.
        if (sceneState < 100)
        {
            DCTriangle.paint (g, true);

            Menu.drawProgressBar (g, sceneState, false);

            return;
        }

        // While a dialog is up, the scene is redrawn only when redrawAll is set; otherwise the
        // dialog is drawn over the last frame.
        if (GameScreen2.dialogProgress == 0 || GameScreen2.redrawAll)
        {
            // Flips every 512 ms of timeTicks; used to blink the target marks.
            final boolean flash = (timeTicks & 0x03FF) < 512;

            if (getScreenMode () == 2)
            {
                final Graphics buffer = GameScreen2.tileBuffer.getGraphics ();

                // The tiled background is rebuilt into tileBuffer only when redrawAll is set, but
                // copied every frame; anchor 20 is TOP | LEFT.
                if (GameScreen2.redrawAll)
                {
                    GameScreen2.tileImage (buffer, bufferImage, 0, 0, screenWidth, screenHeight);
                }

                g.drawImage (GameScreen2.tileBuffer, 0, 0, 20);

                drawGridBase (g);

                drawGridSprites (g);

                final int[] stack = stageSprite.getAnchor (5);
                final int centerX = screenWidth >> 1;

                visitorSprites[currentSlotKind ()].draw (g, centerX + stack[0], hudY + stack[1]);

                drawHeader (g);

                // Target marks blink over occupied cells, since empty marked cells already show
                // sprite 12 from drawGridBase. In mode 4 no marks show while the slot is kind 8.
                if (flash && (gameMode == 1 || gameMode == 4 && currentSlotKind () != 8 || gameMode == 11))
                {
                    for (int i = 0; i < currentGridSize; ++i)
                    {
                        for (int j = 0; j < currentGridSize - i; ++j)
                        {
                            final int k = i * currentGridSize + j;

                            if (markedTiles[k] && tileGrid[currentStage][k] != 9)
                            {
                                setCursorPos (j, i);

                                drawTileSprite (g, cursorPos[0], cursorPos[1], 12);
                            }
                        }
                    }
                }

                if (gameMode == 1)
                {
                    // Mode 1 shows the cell under the cursor in the upper row and the tile being
                    // placed in the lower. That tile glides from the previous cell over 400 ms and
                    // bobs around a point 7 px above the cell.
                    final int k = selectedCol + selectedRow * currentGridSize;

                    drawRow (g, tileGrid[currentStage][k] & 0x0F, tileValues[currentStage][k], 1);

                    drawRow (g, selectedTileType & 0x0F, selectedValue, 3);

                    setCursorPos (selectedCol, selectedRow);
                    final int cx = cursorPos[0];
                    final int cy = cursorPos[1];

                    setCursorPos (prevCol, prevRow);

                    drawTileSprite (g,
                            cursorPos[0] + (cx - cursorPos[0]) * moveProgress / 400,
                            cursorPos[1] + (cy - cursorPos[1]) * moveProgress / 400 - 7 + (GameScreen2.sin (timeTicks >> 3) * 22 >> 12),
                            selectedTileType);
                }
                else if (gameMode == 11)
                {
                    // Mode 11 shows the source in the upper row. Once a source is chosen, the
                    // lower row shows the cell under the cursor, unless that cell is the source
                    // itself.
                    final int k = selectedRow * currentGridSize + selectedCol;

                    if (selectionPhase == 0)
                    {
                        drawRow (g, tileGrid[currentStage][k] & 0x0F, tileValues[currentStage][k], 1);

                        drawRow (g, 9, 0, 3);
                    }
                    else if (selectionPhase == 1)
                    {
                        drawRow (g, tileGrid[currentStage][selectedCells[0]] & 0x0F, tileValues[currentStage][selectedCells[0]], 1);

                        if (k != selectedCells[0])
                        {
                            drawRow (g, tileGrid[currentStage][k] & 0x0F, tileValues[currentStage][k], 3);
                        }
                        else
                        {
                            drawRow (g, 9, 0, 3);
                        }
                    }
                }
                else
                {
                    drawRow (g, 9, 0, 1);

                    drawRow (g, 9, 0, 3);
                }

                // overlaySprite.x is in 8.8 fixed point, and Integer.MAX_VALUE means no overlay.
                // The overlay runs along row 0's y plus 22.
                if (overlaySprite.x != Integer.MAX_VALUE)
                {
                    setCursorPos (0, 0);

                    final int cx = overlaySprite.x >> 8;
                    final int cy = cursorPos[1] + 22;

                    overlaySprite.draw (g, cx, cy);

                    // In mode 10 the chosen tile travels from the overlay's anchor to the selected
                    // cell as progress goes from 0 to 1000.
                    if (gameMode == 10)
                    {
                        final int[] anchor = overlaySprite.getAnchor (0);
                        final int x = cx + anchor[0];
                        final int y = cy + anchor[1];

                        setCursorPos (selectedCol, selectedRow);

                        final int dx = cursorPos[0] - x;
                        final int dy = cursorPos[1] - y;

                        drawTileSprite (g, x + overlaySprite.progress * dx / 1000, y + overlaySprite.progress * dy / 1000, selectedTileType);
                    }
                }
            }
            else if (gameMode != 14 && gameMode != 6)
            {
                render (g);

                // For the first 200 ms of mode 15, the screen fills with a colour blended from
                // white to yellow and back. At 150 ms, c is 1 and a is 50, so yellow and white mix
                // evenly into 0xFFFF7F.
                if (gameMode == 15)
                {
                    if (timeTicks < 200)
                    {
                        final int[] colors = { 0xFFFFFF, 0xFFFF00, 0xFFFFFF };
                        final int c = timeTicks / 100;
                        final int a = timeTicks % 100;
                        final int b = 100 - a;

                        final int c1 = colors[c];
                        final int c2 = colors[c + 1];

                        g.setColor (((c1 >> 16) * b + (c2 >> 16) * a) / 100 << 16
                                | ((c1 >> 8 & 0xFF) * b + (c2 >> 8 & 0xFF) * a) / 100 << 8
                                | ((c1 & 0xFF) * b + (c2 & 0xFF) * a) / 100);

                        g.fillRect (0, 0, screenWidth, screenHeight);
                    }
                }
                else if (gameMode == 0)
                {
                    drawHeader (g);
                }
            }
            else
            {
                drawBackground (g);
            }

            switch (gameMode)
            {
                // The dropping tile starts 11 px above its cell and reaches the cell at 1500 ms.
                case 2:
                    setCursorPos (selectedCol, selectedRow);

                    drawTileSprite (g, cursorPos[0], cursorPos[1] - (1500 - dropTicks) * 22 / 3000, selectedTileType);
                    break;

                case 5:
                    setCursorPos (selectedCol, selectedRow);

                    // Bits 12 and up of pendingPlacement are the placed tile's level; level 5 or
                    // more uses the second pointer sprite.
                    if (pendingPlacement >> 8 >> 4 >= 5)
                    {
                        pointerSprites[1].draw (g, cursorPos[0], cursorPos[1]);
                        break;
                    }

                    pointerSprites[0].draw (g, cursorPos[0], cursorPos[1]);
                    break;

                case 11:
                {
                    // Four zigzag edges frame a 28 by 22 box around the source cell.
                    if (selectionPhase == 1)
                    {
                        setCursorPos (selectedCells[0] % currentGridSize, selectedCells[0] / currentGridSize);

                        drawZigzagLine (g, cursorPos[0] - 14, cursorPos[1] - 11, cursorPos[0] + 14, cursorPos[1] - 11);
                        drawZigzagLine (g, cursorPos[0] + 14, cursorPos[1] + 11, cursorPos[0] - 14, cursorPos[1] + 11);
                        drawZigzagLine (g, cursorPos[0] + 14, cursorPos[1] - 11, cursorPos[0] + 14, cursorPos[1] + 11);
                        drawZigzagLine (g, cursorPos[0] - 14, cursorPos[1] + 11, cursorPos[0] - 14, cursorPos[1] - 11);

                        final int x = cursorPos[0];
                        final int y = cursorPos[1];

                        if (flash)
                        {
                            for (int i = 0; i < currentGridSize; ++i)
                            {
                                for (int j = 0; j < currentGridSize - i; ++j)
                                {
                                    setCursorPos (j, i);

                                    if (markedTiles[i * currentGridSize + j])
                                    {
                                        drawTileSprite (g, cursorPos[0], cursorPos[1], 12);
                                    }
                                }
                            }
                        }

                        // When the cursor is on a valid target, a zigzag links it to the source,
                        // and the popup anchor moves to their midpoint.
                        if (markedTiles[selectedRow * currentGridSize + selectedCol])
                        {
                            setCursorPos (selectedCol, selectedRow);

                            markX = x + cursorPos[0] >> 1;
                            markY = y + cursorPos[1] >> 1;

                            if (cursorPos[0] != x || cursorPos[1] != y)
                            {
                                drawZigzagLine (g, cursorPos[0], cursorPos[1], x, y);
                            }
                        }
                    }

                    if (selectionPhase == 2)
                    {
                        // Splits both cell indexes into row and column, using the grid size as the
                        // stride.
                        final int i = selectedCells[0] / currentGridSize;
                        final int j = selectedCells[0] - i * currentGridSize;
                        final int k = selectedCells[1] / currentGridSize;
                        final int l = selectedCells[1] - k * currentGridSize;

                        setCursorPos (j, i);

                        final int x1 = cursorPos[0];
                        final int y1 = cursorPos[1];

                        setCursorPos (l, k);

                        final int x2 = cursorPos[0];
                        final int y2 = cursorPos[1];

                        if (!moveToEmptyLot)
                        {
                            // both tiles turn around their midpoint
                            final int r = swapProgress * 128 / 1000;
                            final int cx = x1 + x2 >> 1;
                            final int cy = y1 + y2 >> 1;
                            final int x = x1 - cx;
                            final int y = y1 - cy;
                            final int w = x2 - cx;
                            final int h = y2 - cy;

                            final int rx1 = cx + (x * GameScreen2.cos (r) - y * GameScreen2.sin (r) >> 10);
                            final int ry1 = cy + (x * GameScreen2.sin (r) + y * GameScreen2.cos (r) >> 10);
                            final int rx2 = cx + (w * GameScreen2.cos (r) - h * GameScreen2.sin (r) >> 10);
                            final int ry2 = cy + (w * GameScreen2.sin (r) + h * GameScreen2.cos (r) >> 10);

                            drawTileSprite (g, rx1, ry1, pendingMoves[0]);
                            drawTileSprite (g, rx2, ry2, pendingMoves[1]);
                            break;
                        }

                        // A move to an empty cell slides only the source tile.
                        drawTileSprite (g, x1 + swapProgress * (x2 - x1) / 1000, y1 + swapProgress * (y2 - y1) / 1000, pendingMoves[0]);
                        break;
                    }

                    setCursorPos (selectedCol, selectedRow);

                    final int x = cursorPos[0];
                    final int y = cursorPos[1];

                    // Otherwise the target marker glides from the previous cell to the cursor over
                    // 400 ms.
                    setCursorPos (prevCol, prevRow);

                    targetSprite.draw (g,
                            cursorPos[0] + (x - cursorPos[0]) * moveProgress / 400,
                            cursorPos[1] + (y - cursorPos[1]) * moveProgress / 400);
                    break;
                }

                default:
                    break;
            }

            if (getScreenMode () == 2)
            {
                // The popup number rises 22 px over its 1000 ms. It is centred on markX by halving
                // the width that drawNumber returns when given a null Graphics.
                if (popupTicks >= 1 && popupTicks < 1000)
                {
                    final int c = -popupTicks * 22 / 1000;

                    GameScreen2.drawNumber (g, offsetValue, -1, markX - (GameScreen2.drawNumber (null, offsetValue, -1, 0, 0, 1) >> 1), markY + c, 1);
                }

                // Only mode 4 shows the slot strip.
                if (gameMode == 4)
                {
                    drawBottomMenu (g);
                }
            }
        }

        // The dialog is drawn last, over the scene.
        GameScreen2.drawDialog (g);
    }

    private static final void refreshMarks ()
    {
        // In mode 4 the tile type follows the highlighted slot, so the marks preview that kind.
        if (gameMode == 4)
        {
            selectedTileType = currentSlotKind ();
        }

        int i = markedTiles.length;

        while (--i >= 0)
        {
            markedTiles[i] = false;
        }

        // Kind 8 marks nothing. Kind 7 marks targets in phase 1 and movable tiles in phase 0.
        // Other kinds mark cells whose pointing neighbours meet the kind's count, but only once
        // that kind is unlocked.
        if (selectedTileType != 8)
        {
            final byte[] tiles = tileGrid[currentStage];

            int row = currentGridSize;

            while (--row >= 0)
            {
                int col = currentGridSize - row;

                cells:
                while (--col >= 0)
                {
                    final int l = row * currentGridSize + col;

                    if (selectedTileType == 7)
                    {
                        if (selectionPhase == 1)
                        {
                            // In phase 1 any cell, empty cells included, is a target when trading
                            // it with the chosen source keeps every tile's count met.
                            markedTiles[l] = canSwap (selectedCells[0], row * currentGridSize + col);
                            continue;
                        }

                        // In phase 0 an occupied cell is marked if some other cell gives a valid
                        // trade; the labelled continue stops the search at the first one found.
                        if (tiles[l] != 9)
                        {
                            int otherRow = currentGridSize;

                            while (--otherRow >= 0)
                            {
                                int otherCol = currentGridSize - otherRow;

                                while (--otherCol >= 0)
                                {
                                    final int t = otherRow * currentGridSize + otherCol;

                                    if (l != t && canSwap (t, l))
                                    {
                                        markedTiles[l] = true;
                                        continue cells;
                                    }
                                }
                            }
                        }

                        continue;
                    }

                    if (unlockFlags[selectedTileType & 0x0F] != 0)
                    {
                        markedTiles[l] = isCellCovered (col, row, selectedTileType);
                    }
                }
            }
        }
    }

    private static final void updateTimers (final int delta)
    {
        // In mode 6 the two intro dialogs come first, and keyPressed moves phase from 0 to 1 to 2
        // as each closes. Mode 14 skips them.
        if (phase != 2 && gameMode != 14)
        {
            if (phase == 0)
            {
                GameScreen2.showDialog (null, 111, null, 2);
                return;
            }

            if (phase == 1)
            {
                GameScreen2.showDialog (null, 112, null, 2);
            }
        }
        else if (!transitionActive)
        {
            // With no message showing, transitionPos drops below 0 so that a finished banner
            // slides out.
            transitionPos -= delta;

            if (gameMode == 6)
            {
                prevScrollPos = scrollSprites[1].frame;

                // The scroll advances one unit per millisecond.
                scoreValue += delta;

                scrollSprites[1].update (delta);
                scrollSprites[0].update (delta);

                // The small scroll sprite restarts each time the main one changes frame.
                if (prevScrollPos != scrollSprites[1].frame)
                {
                    scrollSprites[0].setAnimation (0, false);
                }

                // The scroll waits at each anchor until the main sprite reaches the matching
                // frame; with the message there still not started, the score is held at the
                // anchor, and once the frame is reached the message begins.
                if (scrollSprites[0].frame < 18 && scoreValue >= scoreLimits[0] && lastEvent < 0)
                {
                    scoreValue = scoreLimits[0];
                }

                if (scrollSprites[0].frame < 50 && scoreValue >= scoreLimits[1] && lastEvent < 1)
                {
                    scoreValue = scoreLimits[1];
                }

                if (scoreValue >= scoreLimits[0] && scrollSprites[1].frame >= 18)
                {
                    startMessage (0);
                }

                if (scoreValue >= scoreLimits[1] && scrollSprites[1].frame >= 50)
                {
                    startMessage (1);
                }

                // At 17000 the sequence ends: phase 3, then mode 15.
                if (scoreValue >= 17000)
                {
                    phase = 3;
                    setState (15);
                    return;
                }
            }
            else
            {
                scoreValue += delta;

                if (trackSprite.frame < 42 && scoreValue >= goalScores[0] && lastEvent < 2)
                {
                    scoreValue = goalScores[0];
                }

                if (trackSprite.frame < 60 && scoreValue >= goalScores[1] && lastEvent < 3)
                {
                    scoreValue = goalScores[1];
                }

                trackSprite.update (delta);

                if (scoreValue >= goalScores[0] && trackSprite.frame >= 42)
                {
                    startMessage (2);
                }

                if (scoreValue >= goalScores[1] && trackSprite.frame >= 60)
                {
                    startMessage (3);
                }

                // At 12000 the sequence ends in the mode 8 summary.
                if (scoreValue >= 12000)
                {
                    setState (8);
                    return;
                }
            }
        }
        else
        {
            transitionPos += delta;

            dialogSprite.update (delta);

            // A message lasts 3000 ms per line; after that transitionPos restarts at 0 and counts
            // down for the slide-out.
            if (transitionPos > 3000 * messageLines[lastEvent].length)
            {
                transitionActive = false;
                transitionPos = 0;
                return;
            }
        }
    }

    private static final void drawMessageLines (final Graphics g, final int i)
    {
        // Nothing is drawn once the slide-out passes -1000, or before any message has started.
        if (transitionPos >= -1000 && i >= 0)
        {
            g.setColor (16769709);

            final int lh = GameScreen2.boldFont.getLineHeight ();

            // A negative transitionPos shifts the banner up by as much as its full height plus the
            // edge row; at -500 it is half hidden.
            final int animY = Math.min (0, transitionPos) * (bannerHeight + bannerEdgeSprite.getHeight ()) / 1000;

            g.fillRect (0, 0, screenWidth, bannerHeight + animY);

            for (int x = 0; x < screenWidth; x += bannerEdgeSprite.getWidth ())
            {
                bannerEdgeSprite.draw (g, x, bannerHeight + animY);
            }

            // each line takes 3000 ms: typed out in 2500, then scrolled up in 500
            final int a = transitionPos % 3000;
            int currentLine = transitionPos / 3000;

            // During the slide-in no line has started, so currentLine is -1 and no text is drawn.
            if (transitionPos < 0)
            {
                currentLine = -1;
            }

            // Scroll offset that keeps the current line on the banner's third row. In the last 500
            // ms of a line it moves up one more line, for example half a line at a = 2750.
            final int scrolled = lh * currentLine + Math.max (a - 2500, 0) * lh / 500;

            // Capped so that the last line never scrolls above the third row.
            int mainY = 2 * lh - Math.min (scrolled, lh * (messageLines[i].length - 1));

            for (int line = 0; line < messageLines[i].length; ++line)
            {
                if (line <= currentLine)
                {
                    int c = screenWidth;

                    if (line == currentLine)
                    {
                        // The travelling sprite crosses the screen during the 2500 ms typing time.
                        c = a * screenWidth / 2500;
                    }

                    g.setClip (0, 0, screenWidth, bannerHeight);

                    int maxLength = messageLines[i][line].length ();
                    int charY = 0;
                    final int total = messageLines[i][line].length ();

                    if (line == currentLine)
                    {
                        // Characters appear at the rate that types the longest line in 2500 ms, so
                        // shorter lines finish early and then show in full.
                        if ((maxLength = Math.min (total, a * messageMaxLengths[i] / 2500)) < 0)
                        {
                            maxLength = 0;
                        }

                        // d is the time per character. charY lifts the character being typed by up
                        // to a quarter line over those d ms; with 25 characters, d is 100 ms, and
                        // halfway through a 16 px line's character it is 2 px.
                        final int d = 2500 / messageMaxLengths[i];

                        charY = a % d * (lh >> 2) / d;
                    }

                    final String text = messageLines[i][line].substring (0, maxLength);

                    GameScreen2.boldFont.drawString (g, text, 4, mainY, 20);

                    // While the line is still typing, the sprite is drawn and the next character
                    // appears after the typed text, lifted by charY.
                    if (maxLength < total)
                    {
                        final int x = 4 + GameScreen2.boldFont.stringWidth (text);
                        final int y = mainY;

                        dialogSprite.draw (g, c, y);

                        GameScreen2.boldFont.drawChar (g, messageLines[i][line].charAt (maxLength), x, y - charY, 20);
                    }

                    mainY += GameScreen2.boldFont.getLineHeight ();
                }
            }

            g.setClip (0, 0, screenWidth, screenHeight);
            return;
        }
    }

    private static final void startMessage (final int message)
    {
        // Messages start only in rising order and never while another is showing, so each appears
        // at most once per sequence; starting at -1000 gives a 1000 ms slide-in.
        if (!transitionActive && message > lastEvent)
        {
            transitionActive = true;
            transitionPos = -1000;
            lastEvent = message;
        }
    }

    private static final void drawBackground (final Graphics g)
    {
        // Before mode 6 reaches phase 2, the map is drawn behind the intro dialogs.
        if (phase != 2 && gameMode != 14)
        {
            render (g);
            return;
        }

        Menu.fillBackground (g, 0, 15513729, 15444839, 1);

        Sprite s = trackSprite;
        final int sx;

        // Maps scroll progress to a sprite offset. At 17000 in mode 6, or 12000 in mode 14, the
        // sprite's width minus the screen width has been scrolled; mode 6 stops moving at 15000.
        if (gameMode == 6)
        {
            s = scrollSprites[1];

            final int i = Math.min (scoreValue, 15000);

            sx = -s.getOriginX () + i * (s.getWidth () - screenWidth) / 17000;
        }
        else
        {
            sx = -s.getOriginX () + scoreValue * (s.getWidth () - screenWidth) / 12000;
        }

        final int i = tileRowSprite.getWidth ();
        final int j = tileRowSprite.getHeight ();
        // Start x of the tiled pattern, at most one tile width left of the screen, shifted with sx
        // so that the pattern scrolls along with the sprite.
        final int k = -i + Math.abs (65535 - sx) % i;

        for (int y = 0; y < screenHeight; y += j)
        {
            for (int x = k; x < screenWidth; x += i)
            {
                tileRowSprite.draw (g, x, y);
            }
        }

        s.draw (g, -sx, screenHeight >> 1);

        final int[] stack;

        // The small scroll sprite is drawn at anchor 1 of the main one while its animation runs
        // and no message is showing.
        if (gameMode == 6 && (stack = s.getAnchor (1)) != null && !scrollSprites[0].finished && !transitionActive)
        {
            scrollSprites[0].draw (g, -sx + stack[0], (screenHeight >> 1) + stack[1]);
        }

        drawMessageLines (g, lastEvent);
    }

    private static final void drawBottomMenu (final Graphics g)
    {
        // Slide-in over 600 ms with ease-out. At 0 ms progress is 600, and the strip sits 22 px
        // below the screen; at 300 ms j is 300 and progress 150, so a quarter of the travel
        // remains.
        final int j = 600 - Math.min (timeTicks, 600);
        final int progress = j * j / 600;

        final int topLimit = screenHeight + 22;
        int top = panelTop + (topLimit - panelTop) * progress / 600;

        drawScrollbar (g, top);

        // Clips the slots to the space between the two arrows.
        final int margin = sliderSprites[0].getWidth () + 8;
        final int clipX = margin + sliderSprites[0].getWidth ();

        g.setClip (clipX, 0, screenWidth - (clipX << 1), screenHeight);

        // A moveProgress of 400 per slot becomes 37 px per slot, which keeps the selected slot
        // centred.
        final int k = moveProgress * 37 / 400;

        int cx = (screenWidth >> 1) - k;

        for (int i = 0; i < slotLayouts[currentStage].length; ++i)
        {
            final byte kind = slotLayouts[currentStage][i];

            int cy = top;

            if (i == selectedSlot)
            {
                cy -= 5;
            }

            // Or'ing in 0x10 picks the level 1 sprite for kinds 0 to 6.
            drawTileSprite (g, cx, cy, kind | 0x10);

            if (i == selectedSlot)
            {
                tileSprites[10][0].draw (g, cx, cy);
            }

            // A lock covers kinds with flag 0, and the group 11 badge covers kinds with flag 1.
            if (unlockFlags[kind] == 0)
            {
                lockSprite.draw (g, cx, cy);
            }
            else if (unlockFlags[kind] == 1)
            {
                tileSprites[11][0].draw (g, cx, cy);
            }

            cx += 37;
        }

        g.setClip (0, 0, screenWidth, screenHeight);

        // Labels for the selected kind go 13 px below the slots, in a box as tall as the tallest
        // label set.
        top += 13;

        GameScreen2.drawLines (g, buttonLabels[currentSlotKind ()], top, getMaxLabelHeight (), GameScreen2.boldFont);
    }

    public static final void onStart ()
    {
        // loadNextStep calls this on every step, so the layout uses the current screen size.
        screenWidth = GameScreen.getScreenWidth ();
        screenHeight = GameScreen.getGameAreaHeight ();
    }

    public static final void loadArrowSprites ()
    {
        // Must run before loading step 90, drawScrollbar or buildLabels, since all of them read
        // sliderSprites.
        sliderSprites = new Sprite[] { GameScreen2.loadRawSprite (655399), GameScreen2.loadRawSprite (655402) };
    }

    private static final void loadNextStep ()
    {
        // Runs one loading step for the current sceneState, then adds 10. What loads depends on
        // the screen group, so one pass of ten calls loads only what the current mode draws.
        stageBusy = true;

        GameMidlet.skipNextCheck ();

        onStart ();

        // Step 10 clears commands and labels and unloads GameScreen2 resources before anything new
        // loads.
        if (sceneState == 10)
        {
            updateCommands ();

            DCTriangle.playMusic (-1, 1);

            clearLabels ();

            GameScreen2.unload ();
        }
        else if (getScreenMode () == 0)
        {
            if (sceneState == 20)
            {
                loadScores ();

                // Here the map sprites and coordinate table load only when no save record was
                // read.
                if (!saveLoaded)
                {
                    loadImages ();
                }
            }
            else if (sceneState == 30)
            {
                goalScores = new int[2];

                trackSprite = GameScreen2.loadCachedSprite (655380);
                trackSprite.setAnimation (0, false);

                bannerEdgeSprite = GameScreen2.loadCachedSprite (655394);
                tileRowSprite = GameScreen2.loadCachedSprite (655396);
                dialogSprite = GameScreen2.loadCachedSprite (655398);

                final int[] first = trackSprite.getAnchor (0);

                // Scroll value at which anchor 0 of the track sprite reaches mid-screen:
                // drawBackground then uses an sx equal to that anchor's x minus half the screen
                // width.
                goalScores[0] = 12000 * (trackSprite.getOriginX () + first[0] - (screenWidth >> 1)) / (trackSprite.getWidth () - screenWidth);

                final int[] second = trackSprite.getAnchor (1);

                goalScores[1] = 12000 * (trackSprite.getOriginX () + second[0] - (screenWidth >> 1)) / (trackSprite.getWidth () - screenWidth);

                bannerHeight = 3 * GameScreen2.boldFont.getLineHeight ();
            }
        }
        else if (getScreenMode () == 1)
        {
            if (sceneState == 60)
            {
                if (gameMode == 0)
                {
                    // Two badges per stage, unlocked then locked. Locked art loads only for stages
                    // still beyond highestStage; stage 0 is never beyond it.
                    slotSprites = new Sprite[] {
                            GameScreen2.loadCachedSprite (327718),
                            null,
                            GameScreen2.loadCachedSprite (327717),
                            highestStage < 1 ? GameScreen2.loadCachedSprite (327722) : null,
                            GameScreen2.loadCachedSprite (327715),
                            highestStage < 2 ? GameScreen2.loadCachedSprite (327719) : null };
                }
            }
            else if (sceneState == 70 && gameMode == 7)
            {
                dustSprite = GameScreen2.loadCachedSprite (327723);
            }
        }
        else
        {
            final byte[] codes = slotLayouts[currentStage];
            // Third from the end of the slot layout is the stage's highest tile kind. Groups above
            // it, up to 6, are skipped, while groups 7 to 12 always load.
            final byte value = codes[codes.length - 3];

            if (sceneState == 20)
            {
                tileSprites = new Sprite[spriteGroupIds.length][0];

                for (int i = 0; i < spriteGroupIds.length; ++i)
                {
                    if (i <= value || i > 6)
                    {
                        tileSprites[i] = new Sprite[spriteGroupIds[i].length];

                        for (int j = 0; j < spriteGroupIds[i].length; ++j)
                        {
                            tileSprites[i][j] = GameScreen2.loadCachedSprite (spriteGroupIds[i][j]);
                        }
                    }
                }
            }
            else if (sceneState == 30)
            {
                targetSprite = GameScreen2.loadCachedSprite (393283);
                bufferImage = Sprite.loadImage (458780);
                hintSprite = GameScreen2.loadCachedSprite (655482);
            }
            else if (sceneState == 40)
            {
                final int[] ts = { 524378, 524379, 524380, 524381, 524382, 524383, 524384, -1, -1, 524413 };

                kindIconSprites = new Sprite[10];

                for (int i = 0; i < 10; ++i)
                {
                    if (ts[i] != -1 && (i <= value || i > 6))
                    {
                        kindIconSprites[i] = GameScreen2.loadCachedSprite (ts[i]);
                    }
                }
            }
            else if (sceneState == 50)
            {
                if (gameMode == 10)
                {
                    overlaySprite = GameScreen2.loadCachedSprite (655420);
                    // Starts just off the left edge, in 8.8 fixed point.
                    overlaySprite.x = -overlaySprite.getWidth () + overlaySprite.getOriginX () << 8;
                }
                else
                {
                    overlaySprite = new Sprite ();
                    overlaySprite.x = Integer.MAX_VALUE;
                }
            }
            else if (sceneState == 60)
            {
                final int[] ids = { 655405, 655407, 655411, 655412, 655413, 655414, 655415, 655416 };

                visitorSprites = new Sprite[10];

                for (int i = 0; i < 8; ++i)
                {
                    if (i <= value || i > 6)
                    {
                        visitorSprites[i] = GameScreen2.loadCachedSprite (ids[i]);
                    }
                }

                // Kinds 8 and 9 share the kind 7 visitor sprite.
                visitorSprites[8] = visitorSprites[7];
                visitorSprites[9] = visitorSprites[7];
            }
            else if (sceneState == 70)
            {
                final int[] stack = { 655417, 655419, 655418 };

                stageSprite = GameScreen2.loadCachedSprite (stack[currentStage]);
            }
            else if (sceneState == 80)
            {
                pointerSprites = new Sprite[] { GameScreen2.loadCachedSprite (393264), GameScreen2.loadCachedSprite (393258) };
                pointerSprites[1].setAnimation (0, false);
                // The second pointer is made non-looping and advanced 65535 ms at once before
                // first use; update's mode 2 restarts it after each drop.
                pointerSprites[1].update (65535);
            }
        }

        if (sceneState == 90)
        {
            // Mode 7 skips the header and strip sprites, since nothing it draws uses them.
            if (gameMode != 7)
            {
                final boolean hasDouble = getScreenMode () == 2;

                // Pieces used only by the grid bar are null on other screens; drawHeader reads
                // them only in the grid branch.
                menuSprites = new Sprite[] {
                        hasDouble ? GameScreen2.loadCachedSprite (655423) : null,
                        hasDouble ? GameScreen2.loadCachedSprite (655425) : null,
                        GameScreen2.loadCachedSpriteSet (new int[] { 655428, 655430 }),
                        hasDouble ? GameScreen2.loadCachedSprite (655431) : null,
                        GameScreen2.loadCachedSprite (655432),
                        hasDouble ? GameScreen2.loadCachedSprite (655434) : null,
                        GameScreen2.loadCachedSprite (655436) };

                lockSprite = GameScreen2.loadCachedSprite (393257);
            }

            // Both arrows are parked at their last frame until keyPressed restarts them on a move.
            sliderSprites[0].looping = false;
            sliderSprites[0].setFrameIndex (sliderSprites[0].getRange () - 1);
            sliderSprites[1].looping = false;
            sliderSprites[1].setFrameIndex (sliderSprites[1].getRange () - 1);

            // Stage totals are rebuilt before the final setState and the counter logic read them.
            recountValues ();

            buildLabels ();
        }

        sceneState += 10;

        // After the last step, caches are dropped, buffers rebuilt, and setState re-enters the
        // current mode with loading done, which sizes the grid, refreshes marks and starts the
        // music.
        if (sceneState == 100)
        {
            System.gc ();
            GameScreen.clearResourceCache ();
            Sprite.resourceCache = null;

            GameScreen2.createBuffers (false);

            setState (gameMode);

            DCTriangle.resetFrameTimer ();

            stageBusy = false;
        }
    }

    public static final boolean isPlayMode ()
    {
        // True for modes 1, 2, 3, 5, 7, 8, 10, 12, 13 and 14.
        if (gameMode != 3 && gameMode != 5 && gameMode != 8 && gameMode != 12 && gameMode != 13 && gameMode != 1
                && gameMode != 2 && gameMode != 3 && gameMode != 7 && gameMode != 10 && gameMode != 14)
        {
            return false;
        }

        return true;
    }

    public static final void onBack ()
    {
        // During loading this restarts loading from step 0; otherwise it restores music, buffers
        // and commands for the current mode.
        if (sceneState < 100)
        {
            sceneState = 0;

            return;
        }

        DCTriangle.playMusic (-1, 1);
        playModeMusic ();
        GameScreen2.createBuffers (false);
        updateCommands ();
    }

    private static final void playModeMusic ()
    {
        // When playDialogSound returns true, mode music is not started.
        if (GameScreen2.playDialogSound ())
        {
            return;
        }

        if (gameMode == 6)
        {
            // Mode 6 starts music only from phase 2, and records it in initialized.
            if (phase >= 2)
            {
                initialized = true;

                DCTriangle.playMusic (65555, -1);
                return;
            }
        }
        else
        {
            if (gameMode == 15 || gameMode == 14)
            {
                DCTriangle.playMusic (65555, -1);
                return;
            }

            if (gameMode == 7)
            {
                // Mode 7 uses a different track id and passes 1 where the others pass -1.
                DCTriangle.playMusic (65552, 1);
                return;
            }

            DCTriangle.playMusic (65555, -1);
        }
    }

    private static final int getMaxLabelHeight ()
    {
        // Pixel height of the tallest wrapped label set across all slot kinds, so the strip layout
        // does not shift when the selection changes.
        int i = 0;

        int j = buttonLabels.length;

        while (--j >= 0)
        {
            i = Math.max (buttonLabels[j].length * GameScreen2.boldFont.getLineHeight (), i);
        }

        return i;
    }

    public static final void commitMove ()
    {
        // Finishes a mode 11 move. keyPressed already emptied the source, emptied the target too
        // for a trade, kept their bytes in pendingMoves and exchanged their values.
        final byte[] tiles = tileGrid[currentStage];

        tiles[selectedCells[1]] = pendingMoves[0];

        if (!moveToEmptyLot)
        {
            tiles[selectedCells[0]] = pendingMoves[1];
        }
    }

    private static final int getTotalBonus ()
    {
        // Returns -1 until all stages are done.
        if (highestStage < 3)
        {
            return -1;
        }

        int index = 0;

        // Keeps the pair index of the highest threshold met. With a total of 10000, the pairs for
        // 0 and 9300 qualify, so index 2 becomes rank 1.
        for (int i = 0; i < scoreThresholds.length; i += 2)
        {
            if (getTotalValue () >= scoreThresholds[i + 1])
            {
                index = i;
            }
        }

        return index / 2;
    }

    public static final void update (final int delta)
    {
        // Runs one loading step per frame until loading is done.
        if (sceneState < 100)
        {
            loadNextStep ();
            return;
        }

        stageBusy = false;

        totalTicks += delta;

        if (getScreenMode () == 2)
        {
            // Lays out the grid screen around the tallest label set. With a 300 px area, 40 px of
            // labels and a default index of 20, panelTop is 216, hudY is 52 + 82 = 134, and the
            // strip then sits at 227.
            final int j = 24 + getMaxLabelHeight () + GameScreen.getDefaultIndex ();

            panelTop = screenHeight - j;
            hudY = 52 + (panelTop - 52 >> 1);

            panelTop += 11;
        }

        if (gameMode == 6)
        {
            if (phase == 0)
            {
                initialized = false;
            }

            roundTicks += DCTriangle.frameDelta;

            // Starts the mode 6 music on the first frame after the intros end.
            if (phase >= 2 && !initialized)
            {
                playModeMusic ();
            }
        }

        GameScreen2.dialogCloseTimer = Math.max (0, GameScreen2.dialogCloseTimer - delta);

        // While a dialog is up nothing else advances, except in mode 1 with hint 3 pending, where
        // redrawAll keeps the blinking bar redrawn under the dialog.
        if (GameScreen2.dialogProgress != 0)
        {
            GameScreen2.updateDialog (delta);
            GameScreen2.dialogCloseTimer = 0;

            if (gameMode != 1 || hintStates[3] != 1)
            {
                return;
            }

            GameScreen2.redrawAll = true;
        }

        GameScreen2.totalTime += DCTriangle.frameDelta;

        if (gameMode != 7)
        {
            GameScreen2.updateAll (sliderSprites, delta);
        }

        final int bonus;

        // Once all stages are done, reaching a new bonus rank in mode 0 or 4 is announced once;
        // thresholdIndex stops it from repeating.
        if (highestStage >= 3 && (gameMode == 4 || gameMode == 0) && (bonus = getTotalBonus ()) > thresholdIndex)
        {
            thresholdIndex = bonus;

            DCTriangle.enterScreen (5, 0);

            GameScreen2.showDialog (null, scoreThresholds[thresholdIndex * 2], null, 2);

            return;
        }

        if (gameMode == 4)
        {
            // Slides the strip toward the selected slot at a speed proportional to the number of
            // slots jumped. Wrapping from slot 4 to 0 covers 1600 units at 160 per 40 ms frame, as
            // fast as a one-slot step of 400 at 40.
            final int k = selectedSlot * 400;
            final int l = delta * Math.abs (selectedSlot - prevSlot);

            if (k < moveProgress)
            {
                moveProgress = Math.max (moveProgress - l, k);
            }
            else
            {
                moveProgress = Math.min (moveProgress + l, k);
            }
        }
        else
        {
            // In other modes moveProgress simply runs up to 400 for the cursor glides.
            moveProgress = Math.min (moveProgress + delta, 400);
        }

        panProgress = Math.min (panProgress + delta, 1000);

        timeTicks += delta;

        if (getScreenMode () == 2)
        {
            for (int i = 0; i < 9; ++i)
            {
                GameScreen2.updateAll (tileSprites[i], delta);
            }

            // The popup clock runs only after it has been started at 1.
            if (popupTicks >= 1)
            {
                popupTicks += delta;
            }

            GameScreen2.updateAll (visitorSprites, delta);
        }

        switch (gameMode)
        {
            case 0:
                // queueHint stays true while the hint is pending, but update returns early while
                // the dialog is open, and closing it marks the hint as shown.
                if (queueHint (5))
                {
                    GameScreen2.showDialog (null, 54, null, 2);
                    break;
                }

                GameScreen2.updateAll (slotSprites, delta);
                break;

            case 1:
                if (queueHint (2))
                {
                    GameScreen2.showDialog (null, 51, null, 2);
                    break;
                }

                if (queueHint (3))
                {
                    GameScreen2.showDialog (null, 52, null, 2);
                    break;
                }

                // Hint 9 applies only to kinds other than 0.
                if ((selectedTileType & 0x0F) != 0 && queueHint (9))
                {
                    GameScreen2.showDialog (tileSprites[12][0], 106, null, 2);
                }

                break;

            case 2:
                dropTicks += delta;

                // When the drop lands, the tile and its value go to the cell packed in
                // pendingPlacement, totals are recomputed and mode 5 starts counting. The first
                // landing also makes kind 7 available.
                if (dropTicks > 1500)
                {
                    final int i = pendingPlacement & 0xFF;

                    tileGrid[currentStage][i] = (byte) (pendingPlacement >> 8);
                    tileValues[currentStage][i] = (short) selectedValue;

                    dropTicks = 0;

                    recountValues ();

                    if (unlockFlags[7] == 0)
                    {
                        unlockFlags[7] = 1;
                    }

                    // The popup shows the gain over the counter still on screen.
                    offsetValue = stagePopulations[currentStage] - slideValue;

                    pointerSprites[1].setAnimation (0, false);

                    setState (5);

                    popupTicks = 1;
                }

                break;

            case 3:
                GameScreen2.showDialog (null, 57, null, 2);
                break;

            case 4:
                // Mode 4 returns to counting whenever the counter differs from the stage total, as
                // after a move changes the totals.
                if (slideValue != stagePopulations[currentStage])
                {
                    setState (5);
                    break;
                }

                if (unlockFlags[1] == 1 && queueHint (0))
                {
                    GameScreen2.showDialog (hintSprite, 47, null, 2);
                    break;
                }

                if (unlockFlags[2] == 1 && queueHint (10))
                {
                    GameScreen2.showDialog (null, 105, null, 2);
                    break;
                }

                if (currentStage == 2 && queueHint (11))
                {
                    GameScreen2.showDialog (null, 56, null, 2);
                    break;
                }

                // Keeps the tile type in step with the highlighted slot.
                selectedTileType = currentSlotKind ();
                break;

            case 5:
            {
                GameScreen2.updateAll (pointerSprites, delta);

                // While menuSprites[2] loops the counter is moving: at least 1 per frame, else
                // delta / 3, and 20 times that when DCTriangle.secretUnlocked is set.
                if (menuSprites[2].looping)
                {
                    int i = Math.max (1, delta / 3);

                    if (DCTriangle.secretUnlocked)
                    {
                        i *= 20;
                    }

                    // A falling total is followed straight down, with no stops at events.
                    if (slideValue > stagePopulations[currentStage])
                    {
                        slideValue = Math.max (slideValue - i, stagePopulations[currentStage]);
                        break;
                    }

                    slideValue = Math.min (slideValue + i, stagePopulations[currentStage]);

                    // A rising counter stops at the next uncleared event and the marker sprite
                    // plays its one-shot animation; advanceSequence handles the event once both
                    // animations finish.
                    final int j = getNextLockedScore ();

                    if (slideValue >= j)
                    {
                        slideValue = j;

                        menuSprites[2].setAnimation (1, false);
                        break;
                    }

                    // On reaching the total, a full grid counts as a reward. If the goal is also
                    // met on the newest stage, highestStage grows, and reaching 3 starts the mode
                    // 14 sequence.
                    if (slideValue == stagePopulations[currentStage])
                    {
                        final boolean rewardSign = getCompletionPercent (currentStage) == 100;
                        boolean wordSign = rewardSign && slideValue >= getTargetScore () && highestStage == currentStage;

                        if (DCTriangle.secretUnlocked)
                        {
                            wordSign |= highestStage == 2 && getCompletionPercent (0) == 100 && getCompletionPercent (1) == 100 && getCompletionPercent (2) == 100;
                        }

                        if (wordSign)
                        {
                            highestStage++;

                            if (highestStage == 3)
                            {
                                startTransition ();
                            }
                        }

                        DCTriangle.enterScreen (5, 0);
                        GameScreen2.redrawAll = true;

                        if (rewardSign)
                        {
                            // A newly finished stage goes to mode 9. A full grid that brought no
                            // new stage shows dialog 46, unless the grid was already full before
                            // this placement.
                            if (wordSign && highestStage < 3)
                            {
                                setState (9);
                            }
                            else if (!hintShown && highestStage < 3)
                            {
                                GameScreen2.showDialog (null, 46, null, 1);
                                setState (4);
                            }
                        }

                        // Any other outcome returns to the strip.
                        if (gameMode == 5)
                        {
                            setState (4);
                        }
                    }

                    break;
                }

                // Once counting has stopped at an event and both animations are done, the marker
                // loops again and the event runs.
                if (menuSprites[2].finished && pointerSprites[1].finished)
                {
                    menuSprites[2].setAnimation (0, true);

                    advanceSequence ();
                }

                break;
            }

            case 6:
            case 14:
                updateTimers (delta);
                break;

            case 7:
                if (queueHint (5))
                {
                    GameScreen2.showDialog (null, 54, null, 2);
                    break;
                }

                dustSprite.update (delta);

                holdTicks += delta;

                // After 5000 ms the event's fourth int is shown as a message; closing it resumes
                // counting.
                if (holdTicks >= 5000)
                {
                    final int[] stack2 = stageData[currentStage];

                    GameScreen2.showDialog (null, stack2[currentEventIndex + 3], null, 2);
                }

                break;

            case 8:
            {
                // Summary: rank message, then the total, best combo, three stats and play time as
                // minutes, tens of seconds and seconds. 125 seconds gives 2, 0 and 5.
                thresholdIndex = getTotalBonus ();

                final int j = scoreThresholds[thresholdIndex * 2];
                final int k = GameScreen2.totalTime / 1000;

                GameScreen2.showDialogWithTitle (null, j, 93,
                        new String[] {
                                Integer.toString (getTotalValue ()),
                                Integer.toString (GameScreen2.bestCombo),
                                Integer.toString (GameScreen2.totalStats[0]),
                                Integer.toString (GameScreen2.totalStats[1]),
                                Integer.toString (GameScreen2.totalStats[2]),
                                Integer.toString (k / 60),
                                Integer.toString (k % 60 / 10),
                                Integer.toString (k % 10) }, 2);
                break;
            }

            case 9:
                // Closing this moves to the next stage on the map, in keyPressed.
                GameScreen2.showDialog (null, 55, null, 2);
                GameScreen2.setDialogSound (65552);
                break;

            case 11:
                // After 1000 ms of animation the move is written and mode 4 resumes.
                if (selectionPhase == 2)
                {
                    swapProgress += delta;

                    if (swapProgress > 1000)
                    {
                        commitMove ();
                        setState (4);
                    }
                }

                break;

            case 12:
                if (spriteSet[17] != null)
                {
                    GameScreen2.showDialog (spriteSet[17], 70, null, 2);
                    break;
                }

                GameScreen2.showDialog (null, 70, null, 2);
                break;

            case 13:
            {
                final int[] stack = stageData[currentStage];

                // The event's third int is the unlocked kind, whose visitor sprite illustrates
                // dialog 43.
                GameScreen2.showDialog (visitorSprites[stack[currentEventIndex + 2]], 43, null, 2);
                GameScreen2.setDialogSound (65552);
                break;
            }

            case 15:
                // Mode 15 timeline: at 4000 ms in phase 3 a dialog shows and the clock holds at
                // 4000; at 8000 ms play passes to startTowerClimb. Confirm adds 4000 ms.
                if (timeTicks >= 4000 && phase == 3)
                {
                    queueHint (5);

                    GameScreen2.showDialog (null, 54, null, 2);

                    timeTicks = 4000;

                    phase = 4;
                    break;
                }

                if (timeTicks >= 8000)
                {
                    startTowerClimb ();
                }

                break;

            default:
                break;
        }

        if (getScreenMode () == 2)
        {
            int i = spriteGroupIds.length;

            // groups 0-8 are advanced at the top of the frame
            while (--i >= 9)
            {
                GameScreen2.updateAll (tileSprites[i], delta);
            }

            GameScreen2.updateAll (menuSprites, delta);

            final int a = screenWidth << 7;

            // In state 0 the overlay moves right 8/256 px per ms until it crosses mid-screen, then
            // stops and switches to state 1.
            if (overlaySprite.state == 0)
            {
                if (overlaySprite.x != Integer.MAX_VALUE)
                {
                    overlaySprite.update (delta);

                    final int j = overlaySprite.x;

                    overlaySprite.x += delta * 8;

                    if (overlaySprite.x >= a && j < a)
                    {
                        overlaySprite.x = a;
                        overlaySprite.state = 1;
                        return;
                    }
                }
            }
            else
            {
                overlaySprite.progress += delta;

                if (overlaySprite.progress >= 1000)
                {
                    // Moving x one past the midpoint keeps the crossing test from firing again, so
                    // the overlay carries on off to the right.
                    overlaySprite.x++;
                    overlaySprite.state = 0;

                    setState (1);
                    return;
                }
            }
        }
        else
        {
            // Map screens advance the drift clock and the map sprites.
            scrollTicks += delta;

            GameScreen2.updateAll (spriteSet, delta);
        }
    }

    /** Whether swapping the two cells leaves every tile with enough matching neighbours. */
    private static boolean canSwap (final int fromIdx, final int toIdx)
    {
        // Trades the two bytes in place, checks every occupied cell, then puts the bytes back; the
        // same index on both sides gives false.
        boolean b = false;

        if (fromIdx != toIdx)
        {
            final byte[] tiles = tileGrid[currentStage];

            final byte i = tiles[fromIdx];
            final byte j = tiles[toIdx];

            tiles[fromIdx] = j;
            tiles[toIdx] = i;

            b = true;

            int l = currentGridSize;

            rows:
            while (--l >= 0)
            {
                int k = currentGridSize - l;
                int n;

                // Walks the row's cells from the right. The loop continues while a cell is empty
                // or has at least as many pointing neighbours as its kind; continue rows moves on
                // when the row runs out. Leaving the loop means a cell failed.
                do
                {
                    if (--k < 0)
                    {
                        continue rows;
                    }
                }
                while ((n = tiles[l * currentGridSize + k] & 0x0F) == 9 || countNeighbors (k, l) >= n);

                b = false;
                break;
            }

            tiles[fromIdx] = i;
            tiles[toIdx] = j;

            return b;
        }

        return b;
    }

    private static final boolean matchesDirection (final int cell, final int direction)
    {
        // A tile of kind n and level v points in the v directions n, n + 1, and so on, modulo 6:
        // kind 4 at level 3 points in directions 4, 5 and 0. Empty cells are level 0 and point
        // nowhere.
        final int n = cell & 0x0F;
        int v = cell >> 4;

        while (--v >= 0)
        {
            if ((n + v) % 6 == direction)
            {
                return true;
            }
        }

        return false;
    }

    public static final void resetSave ()
    {
        // Clears hints, writes a null record under pm, then rebuilds state through loadGame.
        hintStates = new byte[13];

        GameScreen.saveRecord ("pm", (byte[]) null);

        loadGame ();
    }

    public static final void buildLabels ()
    {
        // Labels wrap to the space between the arrows, less two more arrow widths of margin.
        final int width = screenWidth - 16 - (sliderSprites[0].getWidth () << 1);

        final int labelWidth = width - (sliderSprites[0].getWidth () << 1);

        if (getScreenMode () == 1)
        {
            if (gameMode != 7)
            {
                // Map: one text block per stage.
                final int[] ids = { 120, 121, 122 };

                stepLabels = new String[3][];

                for (int i = 0; i < 3; ++i)
                {
                    stepLabels[i] = Menu.wrapText (GameScreen.loadString (ids[i]), GameScreen2.boldFont, labelWidth);
                }
            }
        }
        else if (getScreenMode () == 0)
        {
            // Sequences: banner messages wrapped to the screen width minus 8 px, with each
            // message's longest line length kept to set the typing rate.
            messageLines = new String[textIds.length][];
            messageMaxLengths = new int[messageLines.length];

            for (int i = 0; i < messageLines.length; ++i)
            {
                messageLines[i] = Menu.wrapText (GameScreen.loadString (textIds[i]), GameScreen2.boldFont, screenWidth - 8);

                for (int j = 0; j < messageLines[i].length; ++j)
                {
                    messageMaxLengths[i] = Math.max (messageMaxLengths[i], messageLines[i][j].length ());
                }
            }
        }
        else
        {
            final int[] ids = { 129, 130, 131, 132, 133, 134, 135, 34, 35 };

            buttonLabels = new String[ids.length][];

            for (int i = 0; i < ids.length; ++i)
            {
                String stack = GameScreen.loadString (ids[i]);

                // Kinds 0 to 6 fill one placeholder with maxScores[38 + kind] / 768, the value the
                // action 35 key gives a level 1 tile.
                if (i <= 6)
                {
                    final int j = GameScreen2.maxScores[38 + i] / 768;

                    stack = GameScreen.fillPlaceholders (stack, new String[] { Integer.toString (j) });
                }

                buttonLabels[i] = Menu.wrapText (stack, GameScreen2.boldFont, labelWidth);
            }
        }
    }

    public static final void loadImages ()
    {
        // Map data: coordTable for readPosX and readPosY, the rootSprite, and every spriteSet
        // entry.
        coordTable = GameScreen.loadResource (720927);
        rootSprite = GameScreen2.loadSprite (65574, false);

        for (int i = 0; i < iconIds.length; i++)
        {
            spriteSet[i] = GameScreen2.loadSprite (iconIds[i], false);
        }
    }

    public static final void clearLabels ()
    {
        // If loading had finished, this forces a full reload next time.
        if (sceneState >= 100)
        {
            sceneState = 0;
        }

        buttonLabels = (String[][]) null;
        stepLabels = (String[][]) null;
        bufferImage = null;
    }

    private static final void startTransition ()
    {
        // Starts mode 14 at scroll 0 with lastEvent 1, so only messages 2 and 3 can start.
        transitionActive = false;
        scoreValue = 0;
        transitionPos = -1000;
        lastEvent = 1;
        setState (14);
    }

    /** Marks the first pending hint as shown and returns its index, or -1. */
    public static final int nextPendingHint ()
    {
        // Scans from index 12 down, so the highest-numbered pending hint is taken first.
        int i = 13;

        while (--i >= 0)
        {
            if (hintStates[i] == 1)
            {
                hintStates[i] = 2;
                return i;
            }
        }

        return -1;
    }

    private static void unlockAll ()
    {
        // Marks every event cleared, makes all three stages reachable, sets every kind's flag to 2
        // and sets saveLoaded; saveGame still writes nothing while DCTriangle.secretUnlocked is
        // set.
        int stage = stageCleared.length;

        while (--stage >= 0)
        {
            int event = stageCleared[stage].length;

            while (--event >= 0)
            {
                stageCleared[stage][event] = true;
            }
        }

        highestStage = 2;

        int kind = unlockFlags.length;

        while (--kind >= 0)
        {
            unlockFlags[kind] = 2;
        }

        saveLoaded = true;
    }

    public static void pointerPressed (final int x, final int y, final int type)
    {
        // Only type 0 presses are handled.
        if (type == 0)
        {
            if (gameMode != 0 && gameMode != 4)
            {
                // Tests every used cell against the box of tileSprites[0][0] drawn at that cell.
                // The last cell hit wins, and the glide restarts from the old cursor.
                if (gameMode == 1 || gameMode == 11 && selectionPhase == 0 || selectionPhase == 1)
                {
                    for (int row = 0; row < currentGridSize; row++)
                    {
                        for (int col = 0; col < currentGridSize - row; col++)
                        {
                            setCursorPos (col, row);

                            final int left = cursorPos[0] - tileSprites[0][0].getOriginX ();
                            final int top = cursorPos[1] - tileSprites[0][0].getOriginY ();

                            if (x >= left && y >= top && x < left + tileSprites[0][0].getWidth () && y < top + tileSprites[0][0].getHeight ())
                            {
                                prevCol = selectedCol;
                                prevRow = selectedRow;
                                selectedCol = col;
                                selectedRow = row;
                                moveProgress = 0;
                            }
                        }
                    }
                }
            }
            else
            {
                if (gameMode == 4)
                {
                    // Mirrors drawBottomMenu: slot i is 29 by 22 px, 37 px from the next, shifted
                    // by the strip position, and the selected slot sits 5 px higher. Taps at the
                    // arrows are ignored.
                    final int shift = moveProgress * 37 / 400;
                    int slotX = (screenWidth >> 1) - shift - 14;
                    final int slotY = panelTop - 11;

                    for (int i = 0; i < slotLayouts[currentStage].length; i++)
                    {
                        if ((selectedSlot != i && y >= slotY && y <= slotY + 22 || selectedSlot == i && y >= slotY - 5 && y <= slotY - 5 + 22)
                                && x >= slotX && x <= slotX + 29 && x >= leftBound + panelWidth + 15 && x <= rightBound - 15)
                        {
                            // The first tap selects a slot; a second tap on it confirms through
                            // keyPressed.
                            if (selectedSlot != i)
                            {
                                selectedSlot = i;
                            }
                            else
                            {
                                keyPressed (53, 0);
                            }

                            if (gameMode == 4)
                            {
                                refreshMarks ();
                            }

                            return;
                        }

                        slotX += 37;
                    }
                }

                // Taps within 20 px of either arrow box act as left or right.
                if (y >= topY && y < topY + sliderSprites[1].getHeight ())
                {
                    if (x >= leftBound - 20 && x < leftBound + panelWidth + 20)
                    {
                        keyPressed (52, 0);
                        return;
                    }

                    if (x >= rightBound - 20 && x < rightBound + panelWidth + 20)
                    {
                        keyPressed (54, 0);
                        return;
                    }
                }
            }
        }
    }

    public static final void keyPressed (final int key, final int type)
    {
        // Keys are ignored while loading.
        if (sceneState >= 100)
        {
            final int action = GameScreen.mapKeyCode (key);
            boolean confirm = type == 0 && action == 53;
            boolean cancel = false;

            // Type 3 keys are soft keys. Key 13 leaves through DCTriangle.transitionTo(3);
            // priority 0 acts as confirm and priority 2 as cancel.
            if (type == 3)
            {
                if (key == 13)
                {
                    GameScreen2.redrawAll = true;
                    DCTriangle.transitionTo (3);
                    return;
                }

                final int softKey = GameScreen.getPriority (key);

                confirm |= softKey == 0;
                cancel = softKey == 2;
            }

            if (DCTriangle.secretUnlocked && type == 0)
            {
                if (getScreenMode () == 2)
                {
                    // With DCTriangle.secretUnlocked set, action 35 on the grid deals a tile of
                    // the slot's kind at a random level from 0 to 5, valued level * maxScores[kind
                    // + 38] / 768, and goes to mode 1.
                    if (action == 35)
                    {
                        final int kind;

                        if ((kind = currentSlotKind ()) <= 6)
                        {
                            final int level = GameScreen2.random (6);

                            selectedValue = level * GameScreen2.maxScores[kind + 38] / 768;
                            selectedTileType = kind | level << 4;
                            setState (1);
                        }
                    }
                    else if (action == 42)
                    {
                        final byte[] layout = slotLayouts[currentStage];
                        final byte highestKind = layout[layout.length - 3];

                        int row = currentGridSize;

                        while (--row >= 0)
                        {
                            int col = currentGridSize - row;

                            while (--col >= 0)
                            {
                                tileGrid[currentStage][row * currentGridSize + col] = (byte) (0x60 | highestKind);
                                tileValues[currentStage][row * currentGridSize + col] = (short) (GameScreen2.maxScores[highestKind + 38] >> 7);
                            }
                        }

                        hintShown = true;
                        GameScreen2.redrawAll = true;
                        recountValues ();
                        setState (5);
                    }
                }
                else if (action == 42)
                {
                    // Away from the grid, action 42 runs unlockAll.
                    unlockAll ();
                }
            }

            // Keys go to a fully open dialog (progress 500), and confirm or cancel closes it and
            // continues according to the mode. On a dialog still opening, confirm jumps it to
            // full.
            if (GameScreen2.dialogProgress != 0)
            {
                if (GameScreen2.dialogProgress == 500)
                {
                    GameScreen2.dialog.handleKey (key, type);

                    if (confirm || cancel)
                    {
                        // Taken before closing, so that the hint behind this dialog is marked as
                        // shown.
                        final int hint = nextPendingHint ();

                        GameScreen2.closeDialog ();

                        if (gameMode == 8)
                        {
                            setState (12);
                            return;
                        }

                        if (gameMode == 9)
                        {
                            currentStage++;
                            setState (0);
                            return;
                        }

                        if (gameMode != 6)
                        {
                            if (gameMode == 13)
                            {
                                GameScreen2.dialogCloseTimer = 0;
                                setState (5);
                                return;
                            }

                            if (gameMode == 7)
                            {
                                // After a mode 7 message, counting resumes unless another hint is
                                // pending.
                                if (hint == -1)
                                {
                                    GameScreen2.dialogCloseTimer = 0;
                                    popupTicks = 0;
                                    setState (5);
                                    return;
                                }

                                updateCommands ();
                                return;
                            }

                            // In mode 12, confirm returns to the map; anything else sets mode 4
                            // directly, without setState, and leaves through transitionTo(3).
                            if (gameMode == 12)
                            {
                                if (confirm)
                                {
                                    setState (0);
                                    return;
                                }

                                gameMode = 4;
                                DCTriangle.transitionTo (3);
                                return;
                            }

                            if (gameMode == 3)
                            {
                                setState (5);
                                return;
                            }

                            // Other modes re-run one update pass and refresh the commands.
                            update (0);
                            updateCommands ();
                            return;
                        }

                        // Each close of a mode 6 intro dialog moves to the next phase.
                        if (phase == 0)
                        {
                            phase = 1;
                            updateCommands ();
                            return;
                        }

                        if (phase == 1)
                        {
                            phase = 2;
                            updateCommands ();
                            return;
                        }
                    }
                }
                else if (confirm)
                {
                    GameScreen2.updateDialog (500);
                    return;
                }
            }
            else if (gameMode == 7)
            {
                // Confirm skips the rest of the mode 7 reveal.
                if (confirm)
                {
                    holdTicks = 65535;
                    return;
                }
            }
            else if (gameMode == 14)
            {
                if (confirm)
                {
                    // Confirm in mode 14 first skips a showing message, then jumps to the next
                    // anchor, and after the last anchor goes to the summary.
                    if (transitionActive)
                    {
                        transitionPos = 0;
                        transitionActive = false;
                        return;
                    }

                    if (scoreValue >= goalScores[0] && trackSprite.frame >= 42)
                    {
                        if (scoreValue >= goalScores[1] && trackSprite.frame >= 60)
                        {
                            setState (8);
                            return;
                        }

                        trackSprite.setFrameIndex (60);
                        scoreValue = goalScores[1];
                        return;
                    }

                    trackSprite.setFrameIndex (42);
                    scoreValue = goalScores[0];
                    return;
                }
            }
            else if (gameMode == 15)
            {
                if (confirm)
                {
                    timeTicks += 4000;
                    return;
                }
            }
            else if (gameMode != 1 && gameMode != 11)
            {
                if (gameMode == 0)
                {
                    if (confirm)
                    {
                        // Stages up to highestStage open the strip; later ones show dialog 41.
                        if (highestStage >= currentStage)
                        {
                            resetStageView ();
                            setState (4);
                            return;
                        }

                        GameScreen2.showDialog (null, 41, null, 0);
                        return;
                    }

                    if (type == 0)
                    {
                        final int oldStage = currentStage;

                        // Left adds 2 and right adds 1, then the result is taken mod 3, so left
                        // from stage 0 gives stage 2.
                        if (action == 52)
                        {
                            currentStage += 2;
                            sliderSprites[0].setAnimation (0, false);
                        }
                        else if (action == 54)
                        {
                            currentStage++;
                            sliderSprites[1].setAnimation (0, false);
                        }

                        if (oldStage != currentStage)
                        {
                            previousStage = oldStage;
                            currentStage %= 3;
                            panProgress = 0;
                            GameScreen2.redrawAll = true;
                            return;
                        }
                    }
                }
                else if (gameMode == 6)
                {
                    if (confirm)
                    {
                        if (transitionActive)
                        {
                            transitionPos = 0;
                            transitionActive = false;
                            return;
                        }

                        if (scoreValue >= scoreLimits[0] && scrollSprites[1].frame >= 18)
                        {
                            if (scoreValue >= scoreLimits[1] && scrollSprites[1].frame >= 50)
                            {
                                scoreValue = 17000;
                                return;
                            }

                            scrollSprites[1].setFrameIndex (50);
                            scoreValue = scoreLimits[1];
                            return;
                        }

                        scrollSprites[1].setFrameIndex (18);
                        scoreValue = scoreLimits[0];
                        return;
                    }
                }
                else if (gameMode == 4)
                {
                    final int kind = currentSlotKind ();

                    // Confirm depends on the slot kind. Kind 7 starts a move when at least one
                    // tile is placed and a move is possible. Kind 8 returns to the map. A locked
                    // kind, or one with no valid cell, shows a dialog. Any other kind starts play
                    // through startTowerClimb.
                    if (confirm)
                    {
                        if (kind == 7)
                        {
                            if (getCompletionPercent (currentStage) == 0)
                            {
                                GameScreen2.showDialog (null, 39, null, 0);
                                return;
                            }

                            if (hasMarkedTile ())
                            {
                                selectionPhase = 0;
                                swapProgress = 0;
                                setState (11);
                            }
                            else
                            {
                                GameScreen2.showDialog (null, 36, null, 0);
                            }

                            unlockFlags[7] = 2;
                            return;
                        }

                        if (kind == 8)
                        {
                            setState (0);
                            return;
                        }

                        if (unlockFlags[kind] == 0)
                        {
                            GameScreen2.showDialog (null, 44, null, 0);
                            return;
                        }

                        if (!hasMarkedTile ())
                        {
                            GameScreen2.showDialog (null, 42, null, 0);
                            return;
                        }

                        startTowerClimb ();
                        return;
                    }

                    if (type == 0)
                    {
                        prevSlot = selectedSlot;

                        final int count = slotLayouts[currentStage].length;

                        // Left adds count - 1 before the mod, which wraps slot 0 to the last slot
                        // without going negative.
                        if (action == 52)
                        {
                            selectedSlot += count - 1;
                            sliderSprites[0].setAnimation (0, false);
                        }
                        else if (action == 54)
                        {
                            selectedSlot++;
                            sliderSprites[1].setAnimation (0, false);
                        }

                        selectedSlot %= count;

                        if (prevSlot != selectedSlot)
                        {
                            // A new slot re-targets the marks, and redrawAll repaints the screen.
                            selectedTileType = currentSlotKind ();
                            GameScreen2.redrawAll = true;
                            refreshMarks ();
                            return;
                        }
                    }
                }
                else if (gameMode == 10 && confirm)
                {
                    overlaySprite.x = Integer.MAX_VALUE;
                    setState (1);
                }
            }
            else
            {
                if (gameMode == 1)
                {
                    // In mode 1, confirm tries to place the tile; cancel goes back to the strip.
                    if (confirm)
                    {
                        handleCellSelect ();
                    }
                    else if (cancel)
                    {
                        refreshMarks ();
                        setState (4);
                    }
                }
                else
                {
                    if (confirm)
                    {
                        final int cell = selectedRow * currentGridSize + selectedCol;

                        if (selectionPhase == 0)
                        {
                            // Phase 0 needs an occupied source.
                            if (tileGrid[currentStage][cell] != 9)
                            {
                                selectedCells[selectionPhase++] = cell;
                                refreshMarks ();
                            }
                            else
                            {
                                GameScreen2.showDialog (null, 38, null, 1);
                            }
                        }
                        else if (selectionPhase == 1)
                        {
                            // Phase 1 takes only marked targets. The source tile is lifted and the
                            // values trade places at once; an occupied target is lifted too, and
                            // both cells stay empty until commitMove. selectionPhase becomes 2, so
                            // update animates.
                            if (markedTiles[cell])
                            {
                                selectedCells[selectionPhase++] = cell;
                                pendingMoves[0] = tileGrid[currentStage][selectedCells[0]];
                                tileGrid[currentStage][selectedCells[0]] = 9;

                                final short value = tileValues[currentStage][cell];

                                tileValues[currentStage][cell] = tileValues[currentStage][selectedCells[0]];
                                tileValues[currentStage][selectedCells[0]] = value;

                                moveToEmptyLot = tileGrid[currentStage][cell] == 9;

                                if (!moveToEmptyLot)
                                {
                                    pendingMoves[1] = tileGrid[currentStage][cell];
                                    tileGrid[currentStage][cell] = 9;
                                    swapProgress = 0;
                                }

                                GameScreen2.redrawAll = true;
                                updateCommands ();
                            }
                            else if (selectedCells[0] == cell)
                            {
                                // Choosing the source again acts as cancel.
                                cancel = true;
                            }
                            else
                            {
                                GameScreen2.showDialog (null, 37, null, 1);
                            }
                        }
                    }

                    // Cancel steps back from choosing the target to choosing the source, then out
                    // to the strip.
                    if (cancel)
                    {
                        if (selectionPhase == 1)
                        {
                            selectionPhase = 0;
                            refreshMarks ();
                        }
                        else if (selectionPhase == 0)
                        {
                            setState (4);
                        }
                    }
                }

                // Cursor keys wrap within the triangle; every move records the old cell and
                // restarts the 400 ms glide.
                if (type == 0)
                {
                    prevCol = selectedCol;
                    prevRow = selectedRow;

                    if (action == 52)
                    {
                        // Left from column 0 wraps to the row's last column, N - row - 1.
                        if (--selectedCol < 0)
                        {
                            selectedCol = currentGridSize - selectedRow - 1;
                        }

                        moveProgress = 0;
                        return;
                    }

                    if (action == 54)
                    {
                        if (++selectedCol >= currentGridSize - selectedRow)
                        {
                            selectedCol = 0;
                        }

                        moveProgress = 0;
                        return;
                    }

                    // Action 50 goes up a row. Past the top row it returns to row 0 at the middle
                    // column, and the column is clamped to the narrower row: on a 5-row grid, row
                    // 2 column 2 becomes row 3 column 1.
                    if (action == 50)
                    {
                        if (++selectedRow >= currentGridSize)
                        {
                            selectedRow = 0;
                            selectedCol = currentGridSize >> 1;
                        }

                        selectedCol = Math.min (selectedCol, currentGridSize - selectedRow - 1);
                        moveProgress = 0;
                        return;
                    }

                    // Action 56 goes down a row. Rows only widen in that direction, so no clamp is
                    // needed; below row 0 it wraps to the single top cell.
                    if (action == 56)
                    {
                        if (--selectedRow < 0)
                        {
                            selectedRow = currentGridSize - 1;
                            selectedCol = 0;
                        }

                        moveProgress = 0;
                        return;
                    }
                }
            }
        }
    }

    private static void resetStageView ()
    {
        // Entering a stage shows its total at once, so mode 5 finds nothing to count; the strip
        // starts at slot 0 and the cursor at cell 0.
        slideValue = stagePopulations[currentStage];
        selectedSlot = 0;
        selectedTileType = currentSlotKind ();
        moveProgress = 400 * selectedSlot;
        selectedCol = 0;
        selectedRow = 0;
        popupTicks = 0;
    }

    private static final boolean hasMarkedTile ()
    {
        // True when refreshMarks found any target; keyPressed uses this to refuse a slot that has
        // nowhere to go.
        int i = markedTiles.length;

        while (--i >= 0)
        {
            if (markedTiles[i])
            {
                return true;
            }
        }

        return false;
    }

    public static final boolean queueHint (final int hint)
    {
        // Returns true for a hint not yet shown, and keeps returning true on repeat calls until
        // nextPendingHint sets it to 2.
        if (hintStates[hint] != 2)
        {
            hintStates[hint] = 1;
            return true;
        }

        return false;
    }

    private static final int countEmpty (final int stage)
    {
        // Counts empty cells in the used triangle of any stage, independent of currentStage.
        int count = 0;
        final byte size = gridSizes[stage];
        final byte[] tiles = tileGrid[stage];

        int row = size;

        while (--row >= 0)
        {
            int col = size - row;

            while (--col >= 0)
            {
                if (tiles[col + row * size] == 9)
                {
                    count++;
                }
            }
        }

        return count;
    }

    /** Counts the six hex neighbours whose arrows point at this cell. */
    private static final int countNeighbors (final int col, final int row)
    {
        final byte[] tiles = tileGrid[currentStage];
        int count = 0;
        // Directions d and d + 3 are opposite steps: 0 and 3 move by row, 1 and 4 by column, 2 and
        // 5 by both in opposite senses. A neighbour counts when it is inside the triangle and
        // points back along (d + 3) mod 6.
        int direction = 6;

        while (--direction >= 0)
        {
            int x = col;
            int y = row;

            if (direction == 0)
            {
                y--;
            }
            else if (direction == 1)
            {
                x--;
            }
            else if (direction == 2)
            {
                x--;
                y++;
            }
            else if (direction == 3)
            {
                y++;
            }
            else if (direction == 4)
            {
                x++;
            }
            else
            {
                x++;
                y--;
            }

            if (y >= 0 && y < currentGridSize && x >= 0 && x + y < currentGridSize && matchesDirection (tiles[y * currentGridSize + x], (direction + 3) % 6))
            {
                count++;
            }
        }

        return count;
    }

    private static void startTowerClimb ()
    {
        // Marks the kind as used, puts the cursor on a marked cell, sets GameScreen2.stage to 38
        // plus the tile type, and restarts GameScreen2 with player mode 2.
        unlockFlags[selectedTileType] = 2;

        // prefer an empty marked cell, then any marked cell
        int pass = 2;

        while (--pass >= 0)
        {
            for (int row = 0; row < currentGridSize; row++)
            {
                for (int col = 0; col < currentGridSize - row; col++)
                {
                    // Pass 1 takes only empty marked cells and pass 0 any marked cell; each pass
                    // scans from row 0 outward, and the first hit wins.
                    if (markedTiles[row * currentGridSize + col] && (pass == 0 || tileGrid[currentStage][row * currentGridSize + col] == 9))
                    {
                        selectedCol = col;
                        selectedRow = row;
                        GameScreen2.stage = 38 + selectedTileType;
                        DCTriangle.playerMode = 2;
                        GameScreen2.restart ();
                        return;
                    }
                }
            }
        }

        // With no marked cell, the cursor stays where it was.
        GameScreen2.stage = 38 + selectedTileType;
        DCTriangle.playerMode = 2;
        GameScreen2.restart ();
    }

    public static final void saveGame ()
    {
        // Writes nothing while DCTriangle.secretUnlocked is set or before a save exists. loadGame
        // reads the fields in exactly this order, so both must change together.
        if (!DCTriangle.secretUnlocked && saveLoaded)
        {
            final ByteArrayOutputStream stream = new ByteArrayOutputStream ();
            final DataOutputStream out = new DataOutputStream (stream);

            try
            {
                // write keeps only the low byte; loadGame reads these two back as unsigned.
                out.write (highestStage);
                out.write (savedSetting);

                int stage = 3;

                // Stages go from 2 down to 0, with cells and events in reverse; each cell is a
                // byte followed by a short.
                while (--stage >= 0)
                {
                    int cell = tileGrid[stage].length;

                    while (--cell >= 0)
                    {
                        out.writeByte (tileGrid[stage][cell]);
                        out.writeShort (tileValues[stage][cell]);
                    }

                    int event = stageCleared[stage].length;

                    while (--event >= 0)
                    {
                        out.writeBoolean (stageCleared[stage][event]);
                    }
                }

                int kind = 9;

                while (--kind >= 0)
                {
                    out.writeByte (unlockFlags[kind]);
                }

                out.writeInt (GameScreen2.bestCombo);
                out.writeInt (GameScreen2.totalTime);

                int i = GameScreen2.totalStats.length;

                while (--i >= 0)
                {
                    out.writeInt (GameScreen2.totalStats[i]);
                }

                i = unlockedStages.length;

                while (--i >= 0)
                {
                    out.writeBoolean (unlockedStages[i]);
                }

                // Written as a signed byte, so -1 survives the round trip.
                out.writeByte (thresholdIndex);
                out.close ();
            }
            catch (IOException e)
            {
            }

            GameScreen.saveRecord ("pm", stream.toByteArray ());
        }
    }

    private static final void loadScores ()
    {
        scrollSprites[0] = GameScreen2.loadCachedSprite (524415);
        scrollSprites[1] = GameScreen2.loadCachedSprite (589824);
        scrollSprites[0].setAnimation (0, false);
        scrollSprites[1].setAnimation (0, false);

        scoreValue = 0;
        lastEvent = -1;

        scoreLimits = new int[2];

        final int[] first = scrollSprites[1].getAnchor (0);

        // Scroll values on the 17000 scale at which anchors 0 and 1 of the main scroll sprite
        // reach mid-screen; updateTimers pauses at each.
        scoreLimits[0] = 17000 * (scrollSprites[1].getOriginX () + first[0] - (screenWidth >> 1)) / (scrollSprites[1].getWidth () - screenWidth);

        final int[] second = scrollSprites[1].getAnchor (1);

        scoreLimits[1] = 17000 * (scrollSprites[1].getOriginX () + second[0] - (screenWidth >> 1)) / (scrollSprites[1].getWidth () - screenWidth);
    }

    public static final void loadGame ()
    {
        // Fresh-game defaults come first: every cell empty (9), every event uncleared, kind 0 at
        // flag 1 and kind 8 at 2.
        tileGrid = new byte[3][];
        stageCleared = new boolean[3][];
        tileValues = new short[3][];
        stagePopulations = new int[3];

        int stage = 3;

        while (--stage >= 0)
        {
            stageCleared[stage] = new boolean[stageData[stage].length / 4];
            tileGrid[stage] = new byte[gridSizes[stage] * gridSizes[stage]];
            tileValues[stage] = new short[tileGrid[stage].length];

            int cell = tileGrid[stage].length;

            while (--cell >= 0)
            {
                tileGrid[stage][cell] = 9;
            }
        }

        unlockFlags = new byte[9];
        unlockFlags[0] = 1;
        unlockFlags[8] = 2;

        highestStage = 0;
        saveLoaded = false;
        savedSetting = 0;

        GameScreen2.bestCombo = 0;
        GameScreen2.totalTime = 0;
        GameScreen2.totalStats = new int[4];

        selectedSlot = 0;
        selectedTileType = 0;

        unlockedStages = new boolean[GameScreen2.maxScores.length];

        roundTicks = 0;
        thresholdIndex = -1;

        final byte[] data;

        // A save record overwrites the defaults in saveGame's order. The array sizes come from the
        // defaults, so the record must match the current grid and event counts.
        if ((data = GameScreen.readRecord ("pm")) != null)
        {
            try
            {
                final DataInputStream in = new DataInputStream (new ByteArrayInputStream (data));

                highestStage = in.readUnsignedByte ();
                savedSetting = in.readUnsignedByte ();

                int s = 3;

                while (--s >= 0)
                {
                    int cell = tileGrid[s].length;

                    while (--cell >= 0)
                    {
                        tileGrid[s][cell] = in.readByte ();
                        tileValues[s][cell] = in.readShort ();
                    }

                    int event = stageCleared[s].length;

                    while (--event >= 0)
                    {
                        stageCleared[s][event] = in.readBoolean ();
                    }
                }

                int kind = 9;

                while (--kind >= 0)
                {
                    unlockFlags[kind] = in.readByte ();
                }

                GameScreen2.bestCombo = in.readInt ();
                GameScreen2.totalTime = in.readInt ();

                int i = GameScreen2.totalStats.length;

                while (--i >= 0)
                {
                    GameScreen2.totalStats[i] = in.readInt ();
                }

                i = unlockedStages.length;

                while (--i >= 0)
                {
                    unlockedStages[i] = in.readBoolean ();
                }

                thresholdIndex = in.readByte ();
                in.close ();
            }
            catch (IOException e)
            {
            }

            saveLoaded = true;
        }

        recountValues ();

        // Replays events that the saved totals have already reached. For each reachable stage,
        // every uncleared event with a threshold at or below the total is marked cleared, and each
        // type 0 event sets its kind's flag to 1.
        for (int s = 0; s <= Math.min (highestStage, 2); s++)
        {
            currentStage = s;
            slideValue = stagePopulations[currentStage];

            for (int index = nextUnlockedIndex (); index != -1; index = nextUnlockedIndex ())
            {
                stageCleared[currentStage][index / 4] = true;

                if (stageData[currentStage][index + 1] == 0)
                {
                    final int kind = stageData[currentStage][index + 2];

                    unlockFlags[kind] = 1;
                }

                // nextUnlockedIndex stops the slide at the event: go on up to the population
                slideValue = stagePopulations[currentStage];
            }
        }
    }

    private static void setState (final int state)
    {
        // Every change redraws, and resets timeTicks and panProgress.
        GameScreen2.redrawAll = true;
        panProgress = 0;
        timeTicks = 0;

        final int previousMode = getScreenMode ();

        gameMode = state;

        // Switching screen groups restarts loading; the last loading step then calls setState
        // again with the same mode.
        if (getScreenMode () != previousMode)
        {
            sceneState = 0;
        }

        // Mode 4 snaps the strip to the selected slot; modes 6 and 14 restart their intro phase.
        if (state == 4)
        {
            moveProgress = 400 * selectedSlot;
        }
        else if (state == 6 || state == 14)
        {
            phase = 0;
            roundTicks = 0;
        }

        // With loading done, the grid size, marks, one zero-length update and the music are set up
        // now; otherwise the end of loading does it.
        if (sceneState >= 100)
        {
            currentGridSize = gridSizes[currentStage];

            if (getScreenMode () == 2)
            {
                refreshMarks ();
            }

            update (0);
            playModeMusic ();
        }

        updateCommands ();
    }

    private static final void advanceSequence ()
    {
        final int id;

        // Called when the counter has stopped at an event. nextUnlockedIndex returns that event
        // again, since slideValue equals its threshold.
        currentEventIndex = id = nextUnlockedIndex ();

        stageCleared[currentStage][id / 4] = true;

        final int result = stageData[currentStage][id + 1];
        final int word = stageData[currentStage][id + 2];

        // Type 2 is the stage goal: counting continues in mode 5 if the grid is full; otherwise
        // mode 3 first shows dialog 57.
        if (result == 2)
        {
            if (getCompletionPercent (currentStage) == 100)
            {
                setState (5);
                return;
            }

            setState (3);
            return;
        }

        // Type 1 reveals the map sprite at the target cell in mode 7.
        if (result == 1)
        {
            targetCell = word;
            holdTicks = 0;
            setState (7);
            return;
        }

        // Type 0 unlocks the target kind and selects its slot, which relies on the slot index
        // equalling the kind; mode 13 then announces it.
        unlockFlags[word] = 1;
        selectedSlot = word;
        selectedTileType = currentSlotKind ();
        setState (13);
    }

    private static final int nextUnlockedIndex ()
    {
        final int[] stack = stageData[currentStage];

        // Returns the offset of the first uncleared event whose threshold the counter has reached
        // and lowers slideValue to that threshold; returns -1 when there is none.
        for (int i = 0; i < stack.length; i += 4)
        {
            if (!stageCleared[currentStage][i / 4] && slideValue >= stack[i])
            {
                slideValue = stack[i];
                return i;
            }
        }

        return -1;
    }

    public static final void updateCommands ()
    {
        // Soft commands follow the mode: two for an open mode 12 dialog, one for other open
        // dialogs, none while a dialog animates, and none in mode 11 while a move animates.
        GameScreen.clearCommands ();

        if (sceneState >= 100)
        {
            if (GameScreen2.dialogProgress != 0)
            {
                if (GameScreen2.dialogProgress == 500)
                {
                    if (gameMode == 12)
                    {
                        GameScreen.showCommand (2, 0);
                        GameScreen.showCommand (7, 0);
                        return;
                    }

                    GameScreen.showCommand (1, 0);
                    return;
                }
            }
            else
            {
                if (gameMode == 1)
                {
                    GameScreen.showCommand (22, 0);
                    GameScreen.showCommand (25, 0);
                    return;
                }

                if (gameMode == 0)
                {
                    GameScreen.showCommand (0, 0);
                    GameScreen.showCommand (13, 0);
                    return;
                }

                if (gameMode == 4)
                {
                    GameScreen.showCommand (0, 0);
                    GameScreen.showCommand (13, 0);
                    return;
                }

                if (gameMode == 6 || gameMode == 14 || gameMode == 15)
                {
                    GameScreen.showCommand (14, 0);
                    return;
                }

                if (gameMode == 10)
                {
                    GameScreen.showCommand (14, 0);
                    return;
                }

                if (gameMode == 7)
                {
                    GameScreen.showCommand (14, 0);
                    return;
                }

                if (gameMode == 11 && selectionPhase != 2)
                {
                    GameScreen.showCommand (0, 0);
                    GameScreen.showCommand (11, 0);
                }
            }
        }
    }

    private static final boolean isCellCovered (final int x, final int y, final int value)
    {
        // The low nibble of value is both the kind and the number of pointing neighbours needed,
        // so a kind 3 tile needs three.
        if (countNeighbors (x, y) >= (value & 0x0F))
        {
            return true;
        }

        return false;
    }

    public static final int getCompletionPercent (final int stage)
    {
        final byte size = gridSizes[stage];
        // Used cells number N(N + 1) / 2. Stage 0 with 2 of its 6 cells empty gives 4 * 100 / 6 =
        // 66.
        final int l = size * (size + 1) >> 1;

        return (l - countEmpty (stage)) * 100 / l;
    }

    private static int getOverallPercent ()
    {
        int total = 0;
        int empty = 0;
        int k = 3;

        while (--k >= 0)
        {
            // Adds up 6 + 15 + 21 = 42 cells across the stages.
            total += gridSizes[k] * (gridSizes[k] + 1) >> 1;
            empty += countEmpty (k);
        }

        return (total - empty) * 100 / total;
    }

    public static final int getTotalValue ()
    {
        return stagePopulations[0] + stagePopulations[1] + stagePopulations[2];
    }

    private static final void recountValues ()
    {
        int i = 3;

        while (--i >= 0)
        {
            stagePopulations[i] = 0;

            final byte gridSize = gridSizes[i];

            int j = gridSize;

            // Sums only the used triangle cells; the unused array slots are never read.
            while (--j >= 0)
            {
                int k = gridSize - j;

                while (--k >= 0)
                {
                    stagePopulations[i] += tileValues[i][j * gridSize + k];
                }
            }
        }
    }

    public static final void resetState ()
    {
        // Forces a full reload on the next update.
        sceneState = 0;

        GameScreen.clearCommands ();
    }

    private static void handleCellSelect ()
    {
        // Placement needs the cell to have at least as many pointing neighbours as the tile's
        // kind.
        if (isCellCovered (selectedCol, selectedRow, selectedTileType))
        {
            // Packs the tile type above the cell index: type 0x23 at row 1, column 2 of a 5-row
            // grid is cell 7, giving 0x2307. The index fits in 8 bits because grids hold at most
            // 36 cells.
            pendingPlacement = selectedTileType << 8 | selectedRow * currentGridSize + selectedCol;

            setCursorPos (selectedCol, selectedRow);

            markX = cursorPos[0];
            markY = cursorPos[1];

            // Records whether the grid was full before the drop, so that mode 5 skips dialog 46 in
            // that case.
            hintShown = getCompletionPercent (currentStage) == 100;

            setState (2);
            return;
        }

        final int c = selectedTileType & 0x0F;

        // Title ids per kind for the refusal dialog; kind 0 passes -1.
        final int[] ids = { -1, 114, 115, 116, 117, 118, 119 };

        GameScreen2.showDialogWithTitle (visitorSprites[c], 113, ids[c], null, 0);
    }

    // coordTable starts with a 16-bit offset per cell; each offset points at packed x and y shorts
    private static int readPosX (final int uid)
    {
        // The two bytes at uid * 2 give the record offset; x is the signed short in the two bytes
        // after that offset.
        int index = uid << 1;
        int pos = coordTable[index++] << 8 | coordTable[index] & 0xFF;

        return (short) (coordTable[++pos] << 8 | coordTable[++pos] & 0xFF);
    }

    private static int readPosY (final int uid)
    {
        // y is the signed short at offset + 3 and + 4, directly after x.
        int index = uid << 1;
        final int pos = coordTable[index++] << 8 | coordTable[index] & 0xFF;

        return (short) (coordTable[pos + 3] << 8 | coordTable[pos + 4] & 0xFF);
    }
}
