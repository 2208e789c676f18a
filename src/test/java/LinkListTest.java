import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;


import org.junit.BeforeClass;
import org.junit.Test;

// JOBS 13, the link list: DCHOC-5 with "!.!", DCHOC-GMG-n and DCHOC-25 (GameScreen.resolveSegments),
// then AdMenu.parseLinks ("none", "nolink", an empty entry, the added query parameters)
public class LinkListTest {
    /**
     * The link properties are read once, so the whole class shares one started game and its six
     * link entries.
     */
    @BeforeClass
    public static void startWithLinks() throws Exception {
        // DCHOC-5 splits on "!.!" into six entries; the third is empty. DCHOC-GMG-1 replaces entry
        // 1, and entry 0 turns "none".
        Phone.start(false, "DCHOC-7: en", "DCHOC-2: 77", "DCHOC-25: off", "DCHOC-GMG-0: off",
                "DCHOC-GMG-1: http://c.example/?g=2",
                "DCHOC-5: http://a.example/?g=1!.!none!.!!.!nolink!.!none!.!http://b.example/?g=5&aid=5&clk=1&car=2&lng=de");
        Phone.waitFor("the sound prompt", () -> Phone.state() == 2 && Phone.screenId() == 2, 10000);
    }

    @Test
    public void gmgOverridesAndDcHoc25MarksNone() throws Exception {
        assertEquals("none!.!http://c.example/?g=2!.!!.!nolink!.!none!.!http://b.example/?g=5&aid=5&clk=1&car=2&lng=de",
                onGameThread(GameScreen.class, "getString", 5));
        // every entry "none" (here entry 0 through DCHOC-GMG-0 = DCHOC-25): no links at all
        assertNull(onGameThread(GameScreen.class, "resolveSegments", "http://d.example/?g=4"));
        assertNull(onGameThread(GameScreen.class, "resolveSegments", "none"));
    }

    @Test
    public void parseLinksDropsNoneAndTurnsEmptyIntoNolink() throws Exception {
        // "none" gives null and an empty entry gives "nolink". A link without the added parameters
        // gets them, car and lng from DCHOC-2 and DCHOC-7. The last link already has them and
        // stays as it is.
        assertArrayEquals(new String[] {null, "http://c.example/?g=2&aid=1028&clk=0&car=77&lng=en", "nolink", "nolink",
                null, "http://b.example/?g=5&aid=5&clk=1&car=2&lng=de"},
                (String[]) onGameThread(AdMenu.class, "parseLinks"));
    }

    // the game reads its resource packs into shared statics: call on its own thread
    private static Object onGameThread(Class<?> owner, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // An Integer is matched to an int parameter; anything else only by its exact class, so
            // a null argument or a supertype parameter is not found.
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        Object[] result = new Object[1];
        // A one-slot array, since the lambda cannot assign a local.
        Phone.onGame(() -> result[0] = method.invoke(null, args));
        return result[0];
    }
}
