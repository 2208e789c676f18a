import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Sprite's animation stepping (SPEC.md's frame format): frames follow their durations, a looping animation
// starts over, a one-shot one stops finished on its last frame, setAnimationSpeed scales an animation's
// durations for every sprite sharing its data
public class SpriteTest {
    // one animation: a frame for each duration, with no pieces, primitives or markers
    private static short[] frames(int... durations) {
        // One count short comes first, then eight shorts per frame with the duration fifth;
        // frames(100, 50, 200) puts 3 at index 0 and durations at 5, 13 and 21.
        short[] data = new short[1 + durations.length * 8];
        data[0] = (short) durations.length;
        for (int frame = 0; frame < durations.length; frame++) {
            data[5 + frame * 8] = (short) durations[frame];
        }
        return data;
    }

    // frame, time into it, finished
    private static int[] at(Sprite sprite) {
        return new int[] {sprite.frame, sprite.tick, sprite.finished ? 1 : 0};
    }

    @Test
    public void loopingAnimationStartsOver() {
        Sprite sprite = new Sprite(new short[][] {frames(100, 50, 200)}, true);
        sprite.update(99);
        assertArrayEquals(new int[] {0, 99, 0}, at(sprite));
        sprite.update(1);
        assertArrayEquals(new int[] {1, 0, 0}, at(sprite));
        // one step may pass several frames
        sprite.update(260);
        // From frame 1 at 0, 50 finishes it and 200 finishes frame 2; the 10 left fall into frame
        // 0.
        assertArrayEquals(new int[] {0, 10, 0}, at(sprite));
    }

    @Test
    public void oneShotAnimationStopsFinishedOnItsLastFrame() {
        Sprite sprite = new Sprite(new short[][] {frames(100), frames(100, 100)}, true);
        sprite.setAnimation(1, false);
        // 100 passes frame 0, and 50 goes into frame 1.
        sprite.update(150);
        assertArrayEquals(new int[] {1, 50, 0}, at(sprite));
        sprite.update(1000);
        assertTrue(sprite.finished);
        assertEquals(1, sprite.frame);
        sprite.setAnimation(0, true);
        assertFalse(sprite.finished);
    }

    @Test
    public void speedScalesOneAnimationForEverySpriteSharingIt() {
        short[][] shared = {frames(100, 100), frames(100, 100)};
        Sprite sprite = new Sprite(shared, true);
        Sprite other = new Sprite(shared, true);
        // GameScreen2's speed-up event: platforms at 200 % pass 10000 / 200 percent of their durations
        sprite.setAnimationSpeed(10000 / 200, 0);
        other.update(50);
        assertArrayEquals(new int[] {1, 0, 0}, at(other));
        other.setAnimation(1, true);
        // Animation 1 is not scaled, so 50 of its 100 ms keeps frame 0.
        other.update(50);
        assertArrayEquals(new int[] {0, 50, 0}, at(other));
        // a duration never drops below 1 ms
        sprite.setAnimationSpeed(0, 0);
        // Speed 0 leaves frame 0 at 1 ms, so 1 ms moves to frame 1.
        sprite.update(1);
        assertArrayEquals(new int[] {1, 0, 0}, at(sprite));
    }
}
