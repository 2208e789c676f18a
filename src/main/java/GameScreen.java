/*
 * Works as a full-screen canvas that passes key and pointer input to the host midlet, keeps a
 * stack of held keys, and draws two soft-key labels in a bar under the game area. It also serves
 * packed resources: one whole file at a time is cached as a byte buffer with an offset table, and
 * images, localized strings and audio players are cut from it by a packed id. setHost must run
 * first to create the single screen instance, then initGame to load the string table, find the
 * languages, create the command table and size the bar. Sound goes through one active Player that
 * startPlayback replaces, and the record helpers keep one record per store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared through the one instance made in setHost, so the static helpers
 * work without a reference to the screen.
 */
public final class GameScreen
extends GameCanvas
implements PlayerListener {
    /**
     * Label widths are measured in drawHud and read by pointerPressed for tap zones, so a tap is
     * matched against the labels as last painted.
     */
    private static int leftTextWidth;
    private static int rightTextWidth;
    /**
     * True from a press inside the game area, or from a drag, until release; drag and release send
     * a press event (type 0) first when no press was seen.
     */
    private boolean pointerHeld;
    private static GameMidlet host;
    /**
     * Set when full-screen mode is turned off, so hideNotify does not pause the host a second
     * time.
     */
    private static boolean paused;
    /**
     * Lets the one showNotify caused by applyFullScreen(true) pass without calling startApp.
     */
    private static boolean suppressShowNotify;
    /**
     * Command id -1 marks an empty soft-key slot; the same holds for rightCommandId.
     */
    private static int leftCommandId;
    private static String leftLabel;
    private static int leftPriority;
    private static int rightCommandId;
    private static String rightLabel;
    private static int rightPriority;
    /**
     * Three key ranges per command id: the bare id maps to the text id, 0x1000000|id to the label
     * and 0x3000000|id to the priority, so ids must stay below 0x1000000 to keep the ranges apart.
     */
    private static Hashtable commandTable;
    private static Font font;
    /**
     * Height of the soft-key bar; the game area is the screen height minus this value.
     */
    private static int rowHeight;
    private static GameScreen screen;
    /**
     * Stack of keys held down, with keyTop as the index of the top entry and -1 meaning empty.
     */
    private static int[] pressedKeys;
    private static int keyTop;
    private static BitmapFont textRenderer;
    private static Graphics backBuffer;
    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    private static Player currentPlayer;
    private static Player activePlayer;
    /**
     * Zero turns sound off: startPlayback does nothing and setPlayMode(0) drops the active player.
     */
    private static int playMode;
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    /**
     * One entry per MIDI channel, where -1 means the volume was never set and is skipped on
     * restore.
     */
    private static int[] channelVolumes;
    private static int playRate;
    private static int volumeLevel;
    private static boolean restoreRate;
    private static boolean restoreVolume;
    private static boolean restoreChannels;
    /**
     * Only mode 0 reads resources from the application jar; any other value loads nothing.
     */
    private static int resourceMode;
    /**
     * Name of the single cached resource file whose bytes are in resourceData; null means nothing
     * is cached.
     */
    private static String loadedName;
    private static byte[] resourceData;
    private static int language;
    private static String[] languageCodes;
    private static String[][] languageInfo;
    /**
     * Twenty-five configuration strings filled by initGame and read 1-based through getString.
     */
    private static String[] strings;
    private static String resourcePrefix;
    private static boolean recordWriteDisabled;
    private static TrialManager cache;

    static {
        restoreRate = false;
        restoreVolume = false;
        restoreChannels = false;
        resourcePrefix = "";
    }

    /**
     * Starts with an empty key stack of five slots; keyPressed grows it one slot at a time when it
     * fills.
     */
    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        GameScreen.pressedKeys = new int[5];
        GameScreen.keyTop = -1;
    }

    @Override
    public final void pointerDragged(int x, int y) {
        try {
            if (!this.pointerHeld) {
                host.onPointerEvent(x, y, 0);
            }
            this.pointerHeld = true;
            host.onPointerEvent(x, y, 2);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Maps a level to a RateControl rate in thousandths of a percent, where 100000 is normal
     * speed. Levels 1 to 9 go linearly from the larger of the device minimum and 10000 up to
     * 100000, and levels 11 to 100 go from 100000 up to the smaller of the device maximum and
     * 1000000. For example, with a minimum of 10000, level 5 gives 10000 + 90000*4/9 = 50000; with
     * a maximum of 200000, level 55 gives 100000 + 100000*45/90 = 150000.
     */
    private static void applyRate(int level) {
        if (activePlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                if (level < 10) {
                    int minRate = Math.max(GameScreen.getMinRate(), 10000);
                    playRate = minRate + (100000 - minRate) * (level - 1) / 9;
                } else if (level > 10) {
                    int maxRate = Math.min(GameScreen.getMaxRate(), 1000000);
                    playRate = 100000 + (maxRate - 100000) * (level - 10) / 90;
                } else {
                    playRate = 100000;
                }
                rateControl.setRate(playRate);
            }
        }
    }

    public static void stopPlaying() {
        if (activePlayer != null) {
            try {
                activePlayer.stop();
            }
            catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        try {
            // releaseKeys acts only for event 0, so this call leaves the key stack untouched.
            GameScreen.releaseKeys(3);
            if (y > GameScreen.getGameAreaHeight()) {
                boolean inLeft = x < 2 * leftTextWidth;
                boolean inRight = x > GameScreen.getScreenWidth() - 2 * rightTextWidth;
                if (leftCommandId != -1 && inLeft) {
                    host.onKeyEvent(leftCommandId, 3);
                    return;
                }
                if (rightCommandId != -1 && inRight) {
                    host.onKeyEvent(rightCommandId, 3);
                    return;
                }
            } else {
                this.pointerHeld = true;
                host.onPointerEvent(x, y, 0);
                return;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        int i = 0;
        int removed = 0;
        while (i <= keyTop) {
            if (pressedKeys[i] == keyCode) {
                ++removed;
            }
            if (i + removed <= keyTop) {
                GameScreen.pressedKeys[i] = pressedKeys[i + removed];
            }
            ++i;
        }
        keyTop -= removed;
        // The two soft keys (-6 left, -7 right) fire their command on press only, so no release
        // event is passed on for them.
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        host.onKeyEvent(keyCode, 1);
    }

    @Override
    public final void hideNotify() {
        try {
            if (!paused) {
                host.pauseApp();
            }
        }
        catch (Throwable e) {
            return;
        }
    }

    /**
     * The id packs a file number in the high 16 bits and an entry index in the low 16; for example
     * 0x00020005 reads entry 5 of file "r2". Id -1 returns null.
     */
    public static byte[] loadResource(int id) {
        byte[] data = null;
        if (id != -1) {
            int pack = id >>> 16;
            int entry = 65535 & id;
            String name = new StringBuffer().append("r").append(pack).toString();
            GameScreen.loadResourceByName(name);
            data = GameScreen.extractEntry(entry);
        }
        return data;
    }

    @Override
    public final void keyRepeated(int keyCode) {
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        host.onKeyEvent(keyCode, 2);
    }

    /**
     * Keeps at most one file in memory: asking again for the cached name returns true without
     * reading, and any other name drops the cache first. The file starts with a big-endian total
     * size that counts the 4-byte header itself, so the rest is read from offset 4 up to that
     * size. Returns false when the resource is missing or reading fails, and loadedName then stays
     * null.
     */
    private static boolean loadResourceByName(String name) {
        boolean loaded = false;
        if (name.equals(loadedName)) {
            loaded = true;
        } else {
            GameMidlet.skipNextCheck();
            loadedName = null;
            resourceData = null;
            try {
                switch (resourceMode) {
                    case 0: {
                        resourceData = new byte[4];
                        // resourceData briefly holds only the 4 header bytes so readInt(0) can
                        // decode the size before the full buffer is allocated.
                        InputStream inputStream = screen.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(name).toString());
                        if (inputStream != null) {
                            inputStream.read(resourceData, 0, 4);
                            int size = GameScreen.readInt(0);
                            int offset = 4;
                            resourceData = new byte[size];
                            while (offset < size) {
                                offset += inputStream.read(resourceData, offset, size - offset);
                            }
                            inputStream.close();
                            loadedName = name;
                            loaded = true;
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            catch (Exception e) {}
        }
        return loaded;
    }

    /**
     * Updates both the stored label and any slot that currently shows this command, so the next
     * paint uses the new text.
     */
    public static void setCommandLabel(int id, String label) {
        commandTable.put(new Integer(0x1000000 | id), label);
        if (leftCommandId == id) {
            leftLabel = label;
        }
        if (rightCommandId == id) {
            rightLabel = label;
        }
    }

    /**
     * The id must have been registered with addCommand; otherwise the table has no entry and
     * unboxing it throws.
     */
    public static int getPriority(int id) {
        return (Integer)commandTable.get(new Integer(0x3000000 | id));
    }

    /**
     * Puts back settings saved before the player was replaced, and only those whose restore flag
     * is set; a volume of exactly 100 is not reapplied.
     */
    private static void restoreSettings() {
        if (restoreChannels && midiControl != null) {
            for (int i = 0; i < channelVolumes.length; ++i) {
                if (channelVolumes[i] == -1) continue;
                GameScreen.setChannelVolume(i, channelVolumes[i]);
            }
        }
        if (restoreVolume && volumeLevel != 100) {
            GameScreen.applyVolume(volumeLevel);
        }
        if (restoreRate) {
            GameScreen.applyRate(playRate);
        }
    }

    public static void releaseCurrentPlayer() {
        GameScreen.disposePlayer(currentPlayer);
        currentPlayer = null;
    }

    /**
     * Turning full screen on clears the paused flag and shows the screen, with the resulting
     * showNotify kept from restarting the host. Turning it off only marks the screen paused.
     */
    public static void applyFullScreen(boolean fullScreen) {
        screen.setFullScreenMode(fullScreen);
        if (fullScreen) {
            paused = false;
            suppressShowNotify = true;
            GameMidlet.showScreen(screen);
        } else {
            paused = true;
        }
    }

    /**
     * Creates the screen instance once; later calls only swap the host.
     */
    public static void setHost(GameMidlet gameMidlet) {
        if (screen == null) {
            screen = new GameScreen();
        }
        host = gameMidlet;
    }

    private static void refreshRateControl() {
        if (activePlayer != null) {
            rateControl = (RateControl)activePlayer.getControl("RateControl");
        } else {
            rateControl = null;
        }
    }

    public static int getScreenWidth() {
        return screen.getWidth();
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * The "p" resource holds records of a 1-based index byte followed by a UTF string, read until
     * end of stream. Application properties DCHOC-1 to DCHOC-25 then override the matching
     * entries.
     */
    public static void initGame() {
        GameMidlet.skipNextCheck();
        strings = new String[25];
        try {
            InputStream inputStream = screen.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString());
            if (inputStream != null) {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                try {
                    do {
                        strings[dataInputStream.readByte() - 1] = dataInputStream.readUTF();
                    } while (true);
                }
                catch (EOFException e) {
                    dataInputStream.close();
                }
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        int i = 1;
        while (i <= 25) {
            String value = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (value != null) {
                GameScreen.strings[i - 1] = value;
            }
            ++i;
        }
        // Language files are numbered from "l0_0"; the loop reads the name, code and string 154 of
        // the current language and goes on while the next number's file loads, so count ends at
        // the number of consecutive language files.
        int count = 0;
        Vector<String> vector = new Vector<String>();
        do {
            GameScreen.setLanguage(count);
            vector.addElement(GameScreen.loadString(0));
            vector.addElement(GameScreen.loadString(1));
            vector.addElement(GameScreen.loadString(154));
        } while (GameScreen.loadResourceByName(new StringBuffer().append("l").append(++count).append("_").append(0).toString()));
        languageInfo = new String[count][2];
        languageCodes = new String[count];
        int next = 0;
        int chosen = 0;
        int lang = 0;
        // Each language contributes three vector entries in order: name, code and string 154. The
        // language whose code equals configuration string 7 is chosen, and language 0 is used when
        // none matches.
        while (lang < count) {
            GameScreen.languageInfo[lang][0] = vector.elementAt(next++);
            languageCodes[lang] = vector.elementAt(next++);
            if (languageCodes[lang].equals(GameScreen.strings[6])) {
                chosen = lang;
            }
            GameScreen.languageInfo[lang][1] = vector.elementAt(next++);
            ++lang;
        }
        GameScreen.setLanguage(chosen);
        commandTable = new Hashtable();
        leftCommandId = -1;
        rightCommandId = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The bar is the font height plus 2 pixels of padding above, below and between;
        // setTextRenderer can only make it taller.
        rowHeight = font.getHeight() + 2 + 2 + 2;
        backBuffer = screen.getGraphics();
    }

    public static String[][] getLanguageInfo() {
        return languageInfo;
    }

    /**
     * Mode 0 disposes the active player and clears it; other modes dispose the active player, and
     * startPlayback will start a new one.
     */
    public static void setPlayMode(int mode) {
        playMode = mode;
        if (playMode == 0) {
            GameScreen.resetPlayer();
        } else {
            GameScreen.disposePlayer(activePlayer);
        }
    }

    /**
     * Prefetches only when needed, sets the loop count, then starts. Any failure returns whatever
     * player was made so far, which may be null.
     */
    private static Player startPlayer(int id, int loopCount) {
        Player player = null;
        try {
            if ((player = GameScreen.createPlayer(id)).getState() != Player.PREFETCHED) {
                player.prefetch();
            }
            player.setLoopCount(loopCount);
            player.start();
        }
        catch (Exception e) {
            // empty catch block
        }
        return player;
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Pushes the key onto the held stack, growing the array by one slot when it is full,
        // before sending the event.
        GameScreen.releaseKeys(3);
        ++keyTop;
        if (keyTop >= pressedKeys.length) {
            int[] oldKeys = pressedKeys;
            GameScreen.pressedKeys = new int[pressedKeys.length + 1];
            System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
        }
        pressedKeys[keyTop] = keyCode;
        // Soft keys send their command id with type 3 when a command fills that slot; every other
        // key goes to the host as a press (type 0).
        if (keyCode == -6) {
            if (leftCommandId != -1) {
                host.onKeyEvent(leftCommandId, 3);
            }
        } else if (keyCode == -7) {
            if (rightCommandId != -1) {
                host.onKeyEvent(rightCommandId, 3);
            }
        } else {
            host.onKeyEvent(keyCode, 0);
        }
    }

    /**
     * The row is picked by kind (0 to 2) and the column by configuration string 22 parsed as a
     * number. -1 yields null and -2 an empty string, so for example kind 2 with setting "1" loads
     * text 172. A one-character text counts as absent, and any absent text returns "".
     */
    public static String getStatusText(int kind) {
        String text = null;
        int[][] table = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 172, -2, 173, 174}};
        String setting = GameScreen.getString(22);
        if (setting != null) {
            int index = Integer.parseInt(setting);
            int textId = table[kind][index];
            if ((text = GameScreen.loadString(textId)) != null && text.length() == 1) {
                text = null;
            }
        }
        if (text != null) {
            return text;
        }
        return "";
    }

    /**
     * One value replaces "%U"; several values replace "%0U", "%1U" and so on in order.
     * replaceToken changes only the first match of each token, and an exception stops the
     * replacing and returns what has been built so far.
     */
    public static String fillPlaceholders(String text, String[] values) {
        try {
            if (values.length == 1) {
                text = GameScreen.replaceToken(text, "%U", values[0]);
            } else {
                int i = 0;
                while (i < values.length) {
                    text = GameScreen.replaceToken(text, new StringBuffer().append("%").append(i).append("U").toString(), values[i]);
                    ++i;
                }
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        return text;
    }

    public static int getDefaultIndex() {
        return 0;
    }

    /**
     * Ids -1 and -2 are reserved for null and the empty string. Other ids select a pack file
     * "l<language>_<pack>" and an entry, whose bytes hold one UTF string; any failure returns
     * null.
     */
    public static String loadString(int id) {
        String text = null;
        if (id == -1) {
            return null;
        }
        if (id == -2) {
            return "";
        }
        try {
            int pack = id >>> 16;
            int entry = 65535 & id;
            String name = new StringBuffer().append("l").append(language).append("_").append(pack).toString();
            GameScreen.loadResourceByName(name);
            byte[] data = GameScreen.extractEntry(entry);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            text = dataInputStream.readUTF();
            dataInputStream.close();
        }
        catch (Exception e) {
            // empty catch block
        }
        return text;
    }

    /**
     * Splits the value on "!.!" and lets property DCHOC-GMG-<index> replace each segment, where an
     * override equal to configuration string 25 becomes "none". For example, "a!.!b" with
     * DCHOC-GMG-1 set to that value becomes "a!.!none". The result is null when every segment is
     * "none".
     */
    private static String resolveSegments(String links) {
        String result = null;
        if (links != null) {
            String noneValue = strings[24];
            boolean allNone = true;
            // count the "!.!"-separated segments
            int count = 0;
            int end;
            // This first pass only counts segments so the array can be sized before the second
            // pass fills it.
            for (int start = 0; start < links.length(); start = end + "!.!".length()) {
                ++count;
                end = links.indexOf("!.!", start);
                if (end == -1) {
                    end = links.length();
                }
            }
            String[] segments = new String[count];
            int from = 0;
            int index = 0;
            while (index < segments.length) {
                int to = links.indexOf("!.!", from);
                if (to == -1) {
                    to = links.length();
                }
                String segment = links.substring(from, to);
                String override = GameScreen.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(index).toString());
                if (override != null && !override.equals("")) {
                    segment = override.equals(noneValue) ? "none" : override;
                }
                if (!segment.equals("none") && allNone) {
                    allNone = false;
                }
                segments[index] = segment;
                from = to + "!.!".length();
                ++index;
            }
            if (!allNone) {
                result = segments[0];
                int i = 1;
                while (i < segments.length) {
                    result = new StringBuffer().append(result).append("!.!").append(segments[i]).toString();
                    ++i;
                }
            }
        }
        return result;
    }

    /**
     * Like saveRecord, except that n equal to 1 writes even when writing is turned off.
     */
    public static void saveRecordChecked(String string, byte[] data, int n) {
        GameMidlet.skipNextCheck();
        if (recordWriteDisabled && n != 1) {
            return;
        }
        try {
            // The store is deleted and created again so the data always lands in record 1, which
            // readRecord reads. With null data the store is only deleted.
            RecordStore.deleteRecordStore(string);
        }
        catch (Exception e) {
            // empty catch block
        }
        if (data != null) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(string, true);
                recordStore.addRecord(data, 0, data.length);
            }
            catch (Exception e) {
                return;
            }
            finally {
                GameScreen.closeRecordStore(recordStore);
            }
        }
    }

    /**
     * Side 1 forces the left slot, side 0 picks one by priority, and any other side forces the
     * right. Priorities 0 and 1 prefer the left and take it from a command with a higher priority
     * value; higher priorities prefer the right and take it when the right is free or when their
     * value is greater. A displaced command is placed on the opposite side after both slots are
     * cleared.
     */
    public static void showCommand(int id, int side) {
        String label = (String)commandTable.get(new Integer(0x1000000 | id));
        int priority = (Integer)commandTable.get(new Integer(0x3000000 | id));
        int left = 1;
        int displacedId = -1;
        if (side == 0) {
            if (priority == 0 || priority == 1) {
                if (leftCommandId != -1) {
                    if (priority < leftPriority) {
                        displacedId = leftCommandId;
                    } else {
                        left = 0;
                    }
                }
            } else if (rightCommandId == -1) {
                left = 0;
            } else if (priority > rightPriority) {
                displacedId = rightCommandId;
                left = 0;
            }
            if (displacedId != -1) {
                GameScreen.clearCommands();
                if (left != 0) {
                    GameScreen.showCommand(displacedId, 3);
                } else {
                    GameScreen.showCommand(displacedId, 1);
                }
            }
        } else if (side != 1) {
            left = 0;
        }
        if (left != 0) {
            leftCommandId = id;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightCommandId = id;
            rightLabel = label;
            rightPriority = priority;
        }
    }

    /**
     * Stores the level and sets the device volume to half of it, so level 100 gives device level
     * 50. Nothing is stored when there is no player or volume control.
     */
    private static void applyVolume(int level) {
        VolumeControl volumeControl;
        if (activePlayer != null && (volumeControl = (VolumeControl)activePlayer.getControl("VolumeControl")) != null) {
            volumeControl.setLevel(50 * level / 100);
            volumeLevel = level;
        }
    }

    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    private static int getMinRate() {
        if (activePlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                return rateControl.getMinRate();
            }
        }
        return 100000;
    }

    public static int getGameAreaHeight() {
        return screen.getHeight() - rowHeight;
    }

    public static String getLevelName() {
        return languageCodes[language];
    }

    /**
     * A bitmap font needs its line height plus 4 pixels; the bar grows to fit but never shrinks.
     */
    public static void setTextRenderer(BitmapFont bitmapFont) {
        textRenderer = bitmapFont;
        if (textRenderer != null) {
            int height = textRenderer.getLineHeight() + 2 + 2;
            if (height > rowHeight) {
                rowHeight = height;
            }
        }
    }

    /**
     * Index is 1-based; entry 5 is passed through resolveSegments, so it can come back null.
     */
    public static String getString(int index) {
        String value = strings[index - 1];
        if (index == 5) {
            value = GameScreen.resolveSegments(value);
        }
        return value;
    }

    private static void setChannelVolume(int channel, int volume) {
        if (activePlayer != null && midiControl != null) {
            midiControl.setChannelVolume(channel, volume);
            channelVolumes[channel] = volume;
        }
    }

    /**
     * Clears the active player; playRate is set back to 10, the middle of the level scale that
     * applyRate uses.
     */
    public static void resetPlayer() {
        GameScreen.disposePlayer(activePlayer);
        activePlayer = null;
        playRate = 10;
    }

    /**
     * Event 0 sends a release (type 1) for every held key from the bottom of the stack up, then
     * empties the stack; other values do nothing.
     */
    public static void releaseKeys(int event) {
        if (event == 0) {
            int i = 0;
            while (i <= keyTop) {
                host.onKeyEvent(pressedKeys[i], 1);
                ++i;
            }
            keyTop = -1;
        }
    }

    private static String getAppProperty(String name) {
        return GameMidlet.getInstance().getAppProperty(name);
    }

    public static void clearCommands() {
        leftCommandId = -1;
        leftLabel = null;
        rightCommandId = -1;
        rightLabel = null;
    }

    /**
     * Id -1 gives null instead of a stream.
     */
    public static DataInputStream openResourceStream(int id) {
        if (id != -1) {
            return new DataInputStream(new ByteArrayInputStream(GameScreen.loadResource(id)));
        }
        return null;
    }

    @Override
    public final void pointerReleased(int x, int y) {
        try {
            if (!this.pointerHeld) {
                host.onPointerEvent(x, y, 0);
            }
            this.pointerHeld = false;
            host.onPointerEvent(x, y, 1);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * The order matters: saved settings are reset, both players are disposed, the new player
     * starts, and only then are the settings reapplied to it.
     */
    public static void startPlayback(int id, int loopCount) {
        if (playMode != 0) {
            if (id == -1) {
                return;
            }
            GameScreen.resetSettings();
            GameScreen.releaseCurrentPlayer();
            GameScreen.resetPlayer();
            activePlayer = GameScreen.startPlayer(id, loopCount);
            GameScreen.restoreSettings();
        }
    }

    public static void clearResourceCache() {
        loadedName = null;
        resourceData = null;
    }

    /**
     * Reads a big-endian 32-bit value from the cached buffer; masking each byte with 255 stops
     * sign extension.
     */
    private static int readInt(int offset) {
        return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
    }

    /**
     * Digits, star and pound pass through unchanged. Game actions are mapped to keypad digits
     * (fire to 5, up to 2, down to 8, left to 4, right to 6), and any other key gives 0.
     */
    public static int mapKeyCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        int action = 0;
        try {
            action = screen.getGameAction(keyCode);
        }
        catch (Exception e) {
            // empty catch block
        }
        if (action != 0) {
            int mapped;
            if (action == FIRE) {
                mapped = KEY_NUM5;
            } else if (action == UP) {
                mapped = KEY_NUM2;
            } else if (action == DOWN) {
                mapped = KEY_NUM8;
            } else if (action == LEFT) {
                mapped = KEY_NUM4;
            } else if (action == RIGHT) {
                mapped = KEY_NUM6;
            } else {
                mapped = 0;
            }
            return mapped;
        }
        return 0;
    }

    /**
     * Always uses the first MIME type, since getDefaultPlayerIndex returns 0. Returns null when
     * the resource or player cannot be made.
     */
    private static Player createPlayer(int id) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(GameScreen.loadResource(id)), mimeTypes[GameScreen.getDefaultPlayerIndex()]);
            player.addPlayerListener(screen);
            return player;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The host draws into the off-screen graphics, the soft-key bar is drawn over it, and only
     * then is the buffer flushed to the display.
     */
    public static void repaintScreen() {
        host.paint(backBuffer);
        GameScreen.drawHud(backBuffer);
        screen.flushGraphics();
    }

    public static void setRecordWritable(boolean writable) {
        recordWriteDisabled = !writable;
    }

    /**
     * Reads record 1 of the store without creating it, and returns null when the store does not
     * exist or the read fails.
     */
    public static byte[] readRecord(String name) {
        GameMidlet.skipNextCheck();
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
        }
        catch (Exception e) {
            // empty catch block
        }
        finally {
            GameScreen.closeRecordStore(recordStore);
        }
        return data;
    }

    /**
     * A null store, left by a failed open, throws here and is swallowed.
     */
    private static void closeRecordStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            // not opened
        }
    }

    /**
     * The label is looked up once here in the current language, so it is not updated when the
     * language changes later.
     */
    public static void addCommand(int id, int textId, int priority) {
        commandTable.put(new Integer(0 | id), new Integer(textId));
        commandTable.put(new Integer(0x1000000 | id), GameScreen.loadString(textId));
        commandTable.put(new Integer(0x3000000 | id), new Integer(priority));
    }

    /**
     * The cached file holds its total size at byte 0, the entry count at byte 4 and one start
     * offset per entry from byte 8. An entry runs to the next entry's start, or to the end of the
     * file for the last one. For example, with 3 entries, entry 0 spans readInt(8) to readInt(12)
     * and entry 2 spans readInt(16) to the buffer length.
     */
    private static byte[] extractEntry(int entry) {
        int size = GameScreen.resourceData.length;
        int count = GameScreen.readInt(4);
        int start = GameScreen.readInt(8 + entry * 4);
        int length = entry == count - 1 ? size - start : GameScreen.readInt(8 + entry * 4 + 4) - start;
        byte[] data = new byte[length];
        System.arraycopy(resourceData, start, data, 0, length);
        return data;
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public static void saveRecord(String name, byte[] data) {
        GameMidlet.skipNextCheck();
        if (recordWriteDisabled) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {
            // empty catch block
        }
        if (data != null) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                recordStore.addRecord(data, 0, data.length);
            }
            catch (Exception e) {
                return;
            }
            finally {
                GameScreen.closeRecordStore(recordStore);
            }
        }
    }

    public static int getPlayMode() {
        return playMode;
    }

    /**
     * Id -1 gives null; otherwise the whole entry is decoded as an image.
     */
    public static Image loadImage(int id) {
        Image image = null;
        if (id != -1) {
            byte[] data = GameScreen.loadResource(id);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    public static void setLanguage(int index) {
        language = index;
    }

    /**
     * Marks the saved settings as unset before a new player starts: channels become -1, volume 127
     * and rate level 10, each only if its restore flag is set.
     */
    private static void resetSettings() {
        if (GameScreen.restoreChannels) {
            GameScreen.channelVolumes = new int[16];
            for (int i = 0; i < 16; ++i) {
                GameScreen.channelVolumes[i] = -1;
            }
        }
        if (GameScreen.restoreVolume) {
            GameScreen.volumeLevel = 127;
        }
        if (GameScreen.restoreRate) {
            GameScreen.playRate = 10;
        }
    }

    /**
     * Replaces only the first match of the token and returns the text unchanged when there is
     * none.
     */
    private static String replaceToken(String text, String token, String value) {
        int at;
        if ((at = text.indexOf(token)) >= 0) {
            return new StringBuffer().append(text.substring(0, at)).append(value).append(text.substring(at + token.length())).toString();
        }
        return text;
    }

    /**
     * Stops, frees and closes the player; the first exception ends the sequence.
     */
    private static void disposePlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            }
            catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public final void showNotify() {
        // Skips the single startApp call expected after applyFullScreen(true) and clears the flag,
        // so later shows restart the host again.
        if (suppressShowNotify) {
            suppressShowNotify = false;
        } else {
            try {
                host.startApp();
            }
            catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * Fills the bar white across the full width. Without a bitmap font, each label is drawn in
     * black at four 1-pixel offsets and then in white on top, which outlines it. The label widths
     * are saved for tap detection. The baseline is 2 pixels above the bottom of the screen.
     */
    private static void drawHud(Graphics graphics) {
        int width = GameScreen.getScreenWidth();
        int baseline = GameScreen.getGameAreaHeight() + rowHeight - 2;
        graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getGameAreaHeight() + rowHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, GameScreen.getGameAreaHeight(), GameScreen.getScreenWidth(), rowHeight);
        graphics.setFont(GameScreen.font);
        if (leftCommandId != -1) {
            if (textRenderer != null) {
                leftTextWidth = 2 + textRenderer.stringWidth(leftLabel);
                textRenderer.drawString(graphics, leftLabel, 2, baseline, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int y = baseline - 1;
                leftTextWidth = font.stringWidth(leftLabel);
                graphics.setColor(0);
                graphics.drawString(leftLabel, 2, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, 3, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, 4, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, 3, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(leftLabel, 3, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightCommandId != -1) {
            if (textRenderer != null) {
                rightTextWidth = 2 + textRenderer.stringWidth(rightLabel);
                textRenderer.drawString(graphics, rightLabel, width - rightTextWidth, baseline, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int x = width - 2;
                int y = baseline - 1;
                rightTextWidth = font.stringWidth(rightLabel);
                graphics.setColor(0);
                graphics.drawString(rightLabel, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(rightLabel, x, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Falls back to normal speed, 100000, when there is no player or no rate control.
     */
    private static int getMaxRate() {
        if (activePlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                return rateControl.getMaxRate();
            }
        }
        return 100000;
    }

    /**
     * Creates the TrialManager on first use and returns the same instance afterwards.
     */
    public static TrialManager getCache() {
        if (cache == null) {
            cache = new TrialManager();
        }
        return cache;
    }

    private static int getDefaultPlayerIndex() {
        return 0;
    }
}
