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

public final class GameScreen
extends GameCanvas
implements PlayerListener {
    private static int leftTextWidth;
    private static int rightTextWidth;
    private boolean pointerHeld;
    private static GameMidlet host;
    private static boolean paused;
    private static boolean suppressShowNotify;
    private static int leftCommandId;
    private static String leftLabel;
    private static int leftPriority;
    private static int rightCommandId;
    private static String rightLabel;
    private static int rightPriority;
    private static Hashtable commandTable;
    private static Font font;
    private static int rowHeight;
    private static GameScreen screen;
    private static int[] pressedKeys;
    private static int keyTop;
    private static BitmapFont textRenderer;
    private static Graphics backBuffer;
    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
    private static Player currentPlayer;
    private static Player activePlayer;
    private static int playMode;
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    private static int[] channelVolumes;
    private static int playRate;
    private static int volumeLevel;
    private static boolean restoreRate;
    private static boolean restoreVolume;
    private static boolean restoreChannels;
    private static int resourceMode;
    private static String loadedName;
    private static byte[] resourceData;
    private static int language;
    private static String[] languageCodes;
    private static String[][] languageInfo;
    private static String[] strings;
    private static String resourcePrefix;
    private static boolean recordWriteDisabled;
    private static TrialManager cache;

    static {
        String[] extensions = new String[4];
        extensions[0] = ".mid";
        extensions[1] = ".wav";
        extensions[2] = ".amr";
        extensions[3] = ".mp3";
        restoreRate = false;
        restoreVolume = false;
        restoreChannels = false;
        char[] symbols = new char[]{'#', '\u2212', '-'};
        resourcePrefix = "";
    }

    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        GameScreen.pressedKeys = new int[5];
        GameScreen.keyTop = -1;
    }

    @Override
    public final void pointerDragged(int n, int n2) {
        try {
            if (!this.pointerHeld) {
                host.onPointerEvent(n, n2, 0);
            }
            this.pointerHeld = true;
            host.onPointerEvent(n, n2, 2);
        }
        catch (Exception e) {
            return;
        }
    }

    private static void applyRate(int n) {
        if (activePlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                if (n < 10) {
                    int n2 = Math.max(GameScreen.getMinRate(), 10000);
                    playRate = n2 + (100000 - n2) * (n - 1) / 9;
                } else if (n > 10) {
                    int n3 = Math.min(GameScreen.getMaxRate(), 1000000);
                    playRate = 100000 + (n3 - 100000) * (n - 10) / 90;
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
    public final void pointerPressed(int n, int n2) {
        try {
            GameScreen.releaseKeys(3);
            if (n2 > GameScreen.getGameAreaHeight()) {
                boolean inLeft = n < 2 * leftTextWidth;
                boolean inRight = n > GameScreen.getScreenWidth() - 2 * rightTextWidth;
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
                host.onPointerEvent(n, n2, 0);
                return;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    @Override
    public final void keyReleased(int n) {
        int n2 = 0;
        int n3 = 0;
        while (n2 <= keyTop) {
            if (pressedKeys[n2] == n) {
                ++n3;
            }
            if (n2 + n3 <= keyTop) {
                GameScreen.pressedKeys[n2] = pressedKeys[n2 + n3];
            }
            ++n2;
        }
        keyTop -= n3;
        if (n == -6) {
            return;
        }
        if (n == -7) {
            return;
        }
        host.onKeyEvent(n, 1);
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

    public static byte[] loadResource(int n) {
        byte[] data = null;
        if (n != -1) {
            int n2 = n >>> 16;
            int n3 = 65535 & n;
            String string = new StringBuffer().append("r").append(n2).toString();
            GameScreen.loadResourceByName(string);
            data = GameScreen.extractEntry(n3);
        }
        return data;
    }

    @Override
    public final void keyRepeated(int n) {
        if (n == -6) {
            return;
        }
        if (n == -7) {
            return;
        }
        host.onKeyEvent(n, 2);
    }

    private static boolean loadResourceByName(String string) {
        boolean loaded = false;
        if (string.equals(loadedName)) {
            loaded = true;
        } else {
            GameMidlet.skipNextCheck();
            loadedName = null;
            resourceData = null;
            try {
                switch (resourceMode) {
                    case 0: {
                        resourceData = new byte[4];
                        InputStream inputStream = screen.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(string).toString());
                        if (inputStream != null) {
                            inputStream.read(resourceData, 0, 4);
                            int n = GameScreen.readInt(0);
                            int n2 = 4;
                            resourceData = new byte[n];
                            while (n2 < n) {
                                n2 += inputStream.read(resourceData, n2, n - n2);
                            }
                            inputStream.close();
                            loadedName = string;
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

    public static void setCommandLabel(int n, String string) {
        commandTable.put(new Integer(0x1000000 | n), string);
        if (leftCommandId == n) {
            leftLabel = string;
        }
        if (rightCommandId == n) {
            rightLabel = string;
        }
    }

    public static int getPriority(int n) {
        return (Integer)commandTable.get(new Integer(50331648 | n));
    }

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

    public static void initGame() {
        GameMidlet.skipNextCheck();
        strings = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }
        try {
            InputStream inputStream = screen.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString());
            if (inputStream != null) {
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                try {
                    do {
                        byte index;
                        strings[(index = dataInputStream.readByte()) - 1] = dataInputStream.readUTF();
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
        int n = 1;
        while (n <= 25) {
            String string = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(n).toString());
            if (string != null) {
                GameScreen.strings[n - 1] = string;
            }
            ++n;
        }
        int n2 = 0;
        Vector<String> vector = new Vector<String>();
        do {
            GameScreen.setLanguage(n2);
            vector.addElement(GameScreen.loadString(0));
            vector.addElement(GameScreen.loadString(1));
            vector.addElement(GameScreen.loadString(154));
        } while (GameScreen.loadResourceByName(new StringBuffer().append("l").append(++n2).append("_").append(0).toString()));
        languageInfo = new String[n2][2];
        languageCodes = new String[n2];
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        while (n5 < n2) {
            GameScreen.languageInfo[n5][0] = (String)vector.elementAt(n3++);
            languageCodes[n5] = (String)vector.elementAt(n3++);
            if (languageCodes[n5].equals(GameScreen.strings[6])) {
                n4 = n5;
            }
            GameScreen.languageInfo[n5][1] = (String)vector.elementAt(n3++);
            ++n5;
        }
        GameScreen.setLanguage(n4);
        commandTable = new Hashtable();
        leftCommandId = -1;
        rightCommandId = -1;
        font = Font.getFont(32, 1, 8);
        rowHeight = font.getHeight() + 2 + 2 + 2;
        backBuffer = screen.getGraphics();
    }

    public static String[][] getLanguageInfo() {
        return languageInfo;
    }

    public static void setPlayMode(int n) {
        playMode = n;
        if (playMode == 0) {
            GameScreen.resetPlayer();
        } else {
            GameScreen.disposePlayer(activePlayer);
        }
    }

    private static Player startPlayer(int n, int n2) {
        Player player = null;
        try {
            if ((player = GameScreen.createPlayer(n)).getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(n2);
            player.start();
        }
        catch (Exception e) {
            // empty catch block
        }
        return player;
    }

    @Override
    public final void keyPressed(int n) {
        GameScreen.releaseKeys(3);
        ++keyTop;
        if (keyTop >= pressedKeys.length) {
            int[] oldKeys = pressedKeys;
            int n2 = pressedKeys.length + 1;
            GameScreen.pressedKeys = new int[n2];
            System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
        }
        pressedKeys[keyTop] = n;
        if (n == -6) {
            if (leftCommandId != -1) {
                host.onKeyEvent(leftCommandId, 3);
            }
        } else if (n == -7) {
            if (rightCommandId != -1) {
                host.onKeyEvent(rightCommandId, 3);
            }
        } else {
            host.onKeyEvent(n, 0);
        }
    }

    public static String getStatusText(int n) {
        String string = null;
        int[][] table = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 172, -2, 173, 174}};
        String string2 = GameScreen.getString(22);
        if (string2 != null) {
            int n2 = Integer.parseInt(string2);
            int n3 = table[n][n2];
            if ((string = GameScreen.loadString(n3)) != null && string.length() == 1) {
                string = null;
            }
        }
        if (string != null) {
            return string;
        }
        return "";
    }

    public static String fillPlaceholders(String string, String[] values) {
        try {
            if (values.length == 1) {
                string = GameScreen.replaceToken(string, "%U", values[0]);
            } else {
                int n = 0;
                while (n < values.length) {
                    string = GameScreen.replaceToken(string, new StringBuffer().append("%").append(n).append("U").toString(), values[n]);
                    ++n;
                }
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        return string;
    }

    public static int getDefaultIndex() {
        return 0;
    }

    public static String loadString(int n) {
        String string = null;
        if (n == -1) {
            return null;
        }
        if (n == -2) {
            return "";
        }
        try {
            int n2 = n >>> 16;
            int n3 = 65535 & n;
            String string2 = new StringBuffer().append("l").append(language).append("_").append(n2).toString();
            GameScreen.loadResourceByName(string2);
            byte[] data = GameScreen.extractEntry(n3);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            string = dataInputStream.readUTF();
            dataInputStream.close();
        }
        catch (Exception e) {
            // empty catch block
        }
        return string;
    }

    private static String resolveSegments(String string) {
        String string2 = null;
        if (string != null) {
            String string3 = strings[24];
            boolean allNone = true;
            // count the "!.!"-separated segments
            int count = 0;
            int end;
            for (int start = 0; start < string.length(); start = end + "!.!".length()) {
                ++count;
                end = string.indexOf("!.!", start);
                if (end == -1) {
                    end = string.length();
                }
            }
            String[] segments = new String[count];
            int n = 0;
            int n2 = 0;
            while (n2 < segments.length) {
                int n3 = string.indexOf("!.!", n);
                if (n3 == -1) {
                    n3 = string.length();
                }
                String string4 = string.substring(n, n3);
                String string5 = GameScreen.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(n2).toString());
                if (string5 != null && !string5.equals("")) {
                    string4 = string5.equals(string3) ? "none" : string5;
                }
                if (!string4.equals("none") && allNone) {
                    allNone = false;
                }
                segments[n2] = string4;
                n = n3 + "!.!".length();
                ++n2;
            }
            if (!allNone) {
                string2 = segments[0];
                int n4 = 1;
                while (n4 < segments.length) {
                    string2 = new StringBuffer().append(string2).append("!.!").append(segments[n4]).toString();
                    ++n4;
                }
            }
        }
        return string2;
    }

    public static void saveRecordChecked(String string, byte[] data, int n) {
        GameMidlet.skipNextCheck();
        if (recordWriteDisabled && n != 1) {
            return;
        }
        try {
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

    public static void showCommand(int n, int n2) {
        String string = (String)commandTable.get(new Integer(0x1000000 | n));
        int n3 = (Integer)commandTable.get(new Integer(50331648 | n));
        int n4 = 1;
        int n5 = -1;
        if (n2 == 0) {
            if (n3 == 0 || n3 == 1) {
                if (leftCommandId != -1) {
                    if (n3 < leftPriority) {
                        n5 = leftCommandId;
                    } else {
                        n4 = 0;
                    }
                }
            } else if (rightCommandId == -1) {
                n4 = 0;
            } else if (n3 > rightPriority) {
                n5 = rightCommandId;
                n4 = 0;
            }
            if (n5 != -1) {
                GameScreen.clearCommands();
                if (n4 != 0) {
                    GameScreen.showCommand(n5, 3);
                } else {
                    GameScreen.showCommand(n5, 1);
                }
            }
        } else if (n2 != 1) {
            n4 = 0;
        }
        if (n4 != 0) {
            leftCommandId = n;
            leftLabel = string;
            leftPriority = n3;
        } else {
            rightCommandId = n;
            rightLabel = string;
            rightPriority = n3;
        }
    }

    private static void applyVolume(int n) {
        VolumeControl volumeControl;
        if (activePlayer != null && (volumeControl = (VolumeControl)activePlayer.getControl("VolumeControl")) != null) {
            volumeControl.setLevel(50 * n / 100);
            volumeLevel = n;
        }
    }

    @Override
    public final void playerUpdate(Player player, String string, Object object) {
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

    public static void setTextRenderer(BitmapFont bitmapFont) {
        textRenderer = bitmapFont;
        if (textRenderer != null) {
            int n = textRenderer.getLineHeight() + 2 + 2;
            if (n > rowHeight) {
                rowHeight = n;
            }
        }
    }

    public static String getString(int n) {
        String string = strings[n - 1];
        if (n == 5) {
            string = GameScreen.resolveSegments(string);
        }
        return string;
    }

    private static void setChannelVolume(int n, int n2) {
        if (activePlayer != null && midiControl != null) {
            midiControl.setChannelVolume(n, n2);
            channelVolumes[n] = n2;
        }
    }

    public static void resetPlayer() {
        GameScreen.disposePlayer(activePlayer);
        activePlayer = null;
        playRate = 10;
    }

    public static void releaseKeys(int n) {
        if (n == 0) {
            int n2 = 0;
            while (n2 <= keyTop) {
                host.onKeyEvent(pressedKeys[n2], 1);
                ++n2;
            }
            keyTop = -1;
        }
    }

    private static String getAppProperty(String string) {
        return GameMidlet.getInstance().getAppProperty(string);
    }

    public static void clearCommands() {
        leftCommandId = -1;
        leftLabel = null;
        rightCommandId = -1;
        rightLabel = null;
    }

    public static DataInputStream openResourceStream(int n) {
        if (n != -1) {
            return new DataInputStream(new ByteArrayInputStream(GameScreen.loadResource(n)));
        }
        return null;
    }

    @Override
    public final void pointerReleased(int n, int n2) {
        try {
            if (!this.pointerHeld) {
                host.onPointerEvent(n, n2, 0);
            }
            this.pointerHeld = false;
            host.onPointerEvent(n, n2, 1);
        }
        catch (Exception e) {
            return;
        }
    }

    public static void startPlayback(int n, int n2) {
        if (playMode != 0) {
            if (n == -1) {
                return;
            }
            GameScreen.resetSettings();
            GameScreen.releaseCurrentPlayer();
            GameScreen.resetPlayer();
            activePlayer = GameScreen.startPlayer(n, n2);
            GameScreen.restoreSettings();
        }
    }

    public static void clearResourceCache() {
        loadedName = null;
        resourceData = null;
    }

    private static int readInt(int n) {
        return (resourceData[n] & 255) << 24 | (resourceData[n + 1] & 255) << 16 | (resourceData[n + 2] & 255) << 8 | resourceData[n + 3] & 255;
    }

    public static int mapKeyCode(int n) {
        if (n >= 48 && n <= 57 || n == 42 || n == 35) {
            return n;
        }
        int n4 = 0;
        try {
            n4 = screen.getGameAction(n);
        }
        catch (Exception e) {
            // empty catch block
        }
        if (n4 != 0) {
            int n3;
            if (n4 == 8) {
                n3 = 53;
            } else if (n4 == 1) {
                n3 = 50;
            } else if (n4 == 6) {
                n3 = 56;
            } else if (n4 == 2) {
                n3 = 52;
            } else if (n4 == 5) {
                n3 = 54;
            } else {
                n3 = 0;
            }
            return n3;
        }
        return 0;
    }

    private static Player createPlayer(int n) {
        try {
            Player player = Manager.createPlayer((InputStream)new ByteArrayInputStream(GameScreen.loadResource(n)), (String)mimeTypes[GameScreen.getDefaultPlayerIndex()]);
            player.addPlayerListener(screen);
            return player;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static void repaintScreen() {
        host.paint(backBuffer);
        GameScreen.drawHud(backBuffer);
        screen.flushGraphics();
    }

    public static void setRecordWritable(boolean writable) {
        recordWriteDisabled = !writable;
    }

    public static byte[] readRecord(String string) {
        GameMidlet.skipNextCheck();
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(string, false);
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

    private static void closeRecordStore(RecordStore recordStore) {
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            // not opened
        }
    }

    public static void addCommand(int n, int n2, int n3) {
        commandTable.put(new Integer(0 | n), new Integer(n2));
        commandTable.put(new Integer(0x1000000 | n), GameScreen.loadString(n2));
        commandTable.put(new Integer(50331648 | n), new Integer(n3));
    }

    private static byte[] extractEntry(int n) {
        int n2 = GameScreen.resourceData.length;
        int n3 = GameScreen.readInt(4);
        int n4 = GameScreen.readInt(8 + n * 4);
        int n5 = n == n3 - 1 ? n2 - n4 : GameScreen.readInt(8 + n * 4 + 4) - n4;
        byte[] data = new byte[n5];
        System.arraycopy(resourceData, n4, data, 0, n5);
        return data;
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public static void saveRecord(String string, byte[] data) {
        GameMidlet.skipNextCheck();
        if (recordWriteDisabled) {
            return;
        }
        try {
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

    public static int getPlayMode() {
        return playMode;
    }

    public static Image loadImage(int n) {
        Image image = null;
        if (n != -1) {
            byte[] data = GameScreen.loadResource(n);
            image = Image.createImage((byte[])data, (int)0, (int)data.length);
        }
        return image;
    }

    public static void setLanguage(int n) {
        language = n;
    }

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

    private static String replaceToken(String string, String string2, String string3) {
        int n;
        if ((n = string.indexOf(string2)) >= 0) {
            return new StringBuffer().append(string.substring(0, n)).append(string3).append(string.substring(n + string2.length())).toString();
        }
        return string;
    }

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

    private static void drawHud(Graphics graphics) {
        int n = GameScreen.getScreenWidth();
        int n2 = GameScreen.getGameAreaHeight() + rowHeight - 2;
        graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getGameAreaHeight() + rowHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, GameScreen.getGameAreaHeight(), GameScreen.getScreenWidth(), rowHeight);
        graphics.setFont(GameScreen.font);
        if (leftCommandId != -1) {
            if (textRenderer != null) {
                leftTextWidth = 2 + textRenderer.stringWidth(leftLabel);
                textRenderer.drawString(graphics, leftLabel, 2, n2, 36);
            } else {
                int n4 = n2 - 1;
                leftTextWidth = font.stringWidth(leftLabel);
                graphics.setColor(0);
                graphics.drawString(leftLabel, 2, n4, 36);
                graphics.drawString(leftLabel, 3, n4 - 1, 36);
                graphics.drawString(leftLabel, 4, n4, 36);
                graphics.drawString(leftLabel, 3, n4 + 1, 36);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(leftLabel, 3, n4, 36);
            }
        }
        if (rightCommandId != -1) {
            if (textRenderer != null) {
                rightTextWidth = 2 + textRenderer.stringWidth(rightLabel);
                textRenderer.drawString(graphics, rightLabel, n - rightTextWidth, n2, 36);
            } else {
                int n5 = n - 2;
                int n6 = n2 - 1;
                rightTextWidth = font.stringWidth(rightLabel);
                graphics.setColor(0);
                graphics.drawString(rightLabel, n5 - 1, n6, 40);
                graphics.drawString(rightLabel, n5, n6 - 1, 40);
                graphics.drawString(rightLabel, n5 + 1, n6, 40);
                graphics.drawString(rightLabel, n5, n6 + 1, 40);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(rightLabel, n5, n6, 40);
            }
        }
    }

    private static int getMaxRate() {
        if (activePlayer != null) {
            GameScreen.refreshRateControl();
            if (rateControl != null) {
                return rateControl.getMaxRate();
            }
        }
        return 100000;
    }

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
