/*
 * Base MIDlet that runs the game as a frame loop on the UI thread. run does one frame and, from
 * its finally block, queues itself again with Display.callSerially until the app is paused or
 * destroyed. startApp, pauseApp and destroyApp mostly set flags and release media, and run acts on
 * those flags; onStateChange is called with 2 after first initialization, 1 on resume, 0 on pause
 * and 3 on destroy. Subclasses supply paint, update, input and state handling, and update receives
 * the average of the last eight frame times.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {

    /**
     * Time of the previous frame. startApp resets it on resume so the paused interval is not
     * counted as a frame.
     */
    private long lastTickMillis;
    private int frameIndex;
    /**
     * Ring of the last 8 raw frame times. frameIndex is the next slot, and frameTimeSum is the sum
     * of their values each capped at 500.
     */
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    /**
     * Set by destroyApp. It stops the loop rescheduling and, unless the destroy was unconditional,
     * makes run finish the shutdown.
     */
    public boolean destroyed;
    private boolean unconditional;
    private boolean paused;
    /**
     * Set by startApp after a pause; the next run clears paused and resumes.
     */
    private boolean resumePending;
    /**
     * Guarded by this object's monitor. It is true while a run is queued, so startApp does not
     * queue a second one.
     */
    private boolean scheduled;

    private static GameMidlet instance;
    private static Thread worker;
    /**
     * Set by skipNextCheck; run reads and clears it once per frame.
     */
    private static boolean skipNextCheck;

    /**
     * Registers the singleton before the platform calls startApp, so the static helpers and
     * GameScreen can reach it.
     */
    public GameMidlet() {
        instance = this;
        GameScreen.setHost(this);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * One frame. The first call allocates frameTimes before initTiming, which fills the array, and
     * then initializes the game. A frame's work is skipped while paused or destroyed, but the loop
     * keeps going if a resume is pending.
     */
    public void run() {
        try {
            if (!stopRequested) {
                if (!initialized) {
                    frameTimes = new int[8];
                    initTiming();
                    GameScreen.initGame();
                    onStateChange(2);
                    initialized = true;
                }

                if (resumePending) {
                    onStateChange(1);
                    GameScreen.releaseKeys(1);
                    paused = false;
                    resumePending = false;
                    GameScreen.repaintScreen();
                }

                if (!paused && !destroyed) {
                    int frameTime = averageFrameTime();

                    // The cache receives the raw last frame time unless skipNextCheck was set, and
                    // the flag covers one frame only.
                    if (!skipNextCheck) {
                        GameScreen.getCache().addTime(getLastFrameTime());
                    }
                    skipNextCheck = false;

                    // update runs before the repaint, so paint sees this frame's state.
                    update(frameTime);
                    GameScreen.releaseKeys(2);
                    GameScreen.repaintScreen();
                }

                // Lets other threads run between frames.
                Thread.yield();
            } else {
                GameScreen.releaseCurrentPlayer();
                GameScreen.resetPlayer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Keep the loop going on the UI thread unless paused or destroyed; a resume during this frame keeps it
            synchronized (this) {
                if (!destroyed && (!paused || resumePending)) {
                    Display.getDisplay(this).callSerially(this);
                } else {
                    scheduled = false;
                }
            }
        }

        // A conditional destroy, including one that openUrl starts during update, is completed
        // here after the frame ends.
        if (destroyed && !unconditional) {
            GameScreen.releaseCurrentPlayer();
            GameScreen.resetPlayer();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    /**
     * Releases media at once. An unconditional destroy reports state 3 immediately and waits for
     * any worker thread. Otherwise, the end of run reports state 3 and calls notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameScreen.releaseCurrentPlayer();
        GameScreen.resetPlayer();
        this.unconditional = unconditional;
        destroyed = true;

        if (unconditional) {
            onStateChange(3);
            try {
                if (worker != null) {
                    worker.join();
                    worker = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs once per pause: it stops playback, reports state 0 and releases keys. The loop stops
     * queuing itself at the end of the current frame.
     */
    public void pauseApp() {
        if (!paused) {
            GameScreen.stopPlaying();
            GameScreen.releaseCurrentPlayer();
            onStateChange(0);
            GameScreen.releaseKeys(0);
            paused = true;
        }
    }

    /**
     * The first call switches to full screen and starts the loop. Later calls after a pause reset
     * the frame clock and flag a resume, queuing a run only if none is pending.
     */
    public void startApp() throws MIDletStateChangeException {
        if (started && paused) {
            lastTickMillis = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            GameScreen.applyFullScreen(true);
            synchronized (this) {
                if (!scheduled) {
                    scheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void update(int delta);

    public abstract void onKeyEvent(int keyCode, int action);

    public abstract void onPointerEvent(int x, int y, int action);

    public abstract void onStateChange(int event);

    public static Menu newMenu() {
        return new Menu();
    }

    /**
     * Seeds the ring with 40 ms frames, a sum of 320, so the first average is 40; frameTimes must
     * be allocated before this call.
     */
    public final void initTiming() {
        lastTickMillis = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    // Running sum over the last 8 frame times (each capped at 500 ms); returns the average
    public final int averageFrameTime() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - lastTickMillis);
        lastTickMillis = now;

        // The slot's old value is capped before subtraction exactly as it was capped when added,
        // which keeps the sum consistent. Example: seven 40 ms frames and one 900 ms frame give
        // (280 + 500) >> 3 = 97.
        frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
        frameTimeSum += Math.min(elapsed, 500);
        frameTimes[frameIndex] = elapsed;
        frameIndex = frameIndex + 1 & 7;

        return frameTimeSum >> 3;
    }

    /**
     * Uncapped time of the most recent frame; index 0 wraps back to 7.
     */
    public final int getLastFrameTime() {
        int idx = frameIndex - 1;
        if (idx < 0) {
            idx = 7;
        }
        return frameTimes[idx];
    }

    public static void showScreen(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    /**
     * Returns false only if platformRequest throws. When platformRequest returns true, the
     * platform needs the MIDlet to exit first, so a conditional destroy starts here and run
     * finishes it after the frame.
     */
    public static boolean openUrl(String url) {
        boolean result = true;
        try {
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static void skipNextCheck() {
        skipNextCheck = true;
    }

    private boolean stopRequested = false;
}
