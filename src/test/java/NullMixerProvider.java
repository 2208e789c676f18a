import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/*
 * Test helper (registered in META-INF/services): a sound device for a machine with none. Its one mixer is
 * also its one line, which takes the audio at the pace it plays and drops it, so that MicroEmulator's MMAPI
 * MIDI player (Java Sound's sequencer and synthesizer) opens and runs as it does on a phone. The first
 * synthesizer in a new user.home makes Java Sound's soundbank there, which takes a few seconds.
 */
public final class NullMixerProvider extends MixerProvider implements InvocationHandler {
    /**
     * An anonymous subclass, since Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Null mixer", "test", "drops audio", "1") {
    };
    /**
     * 44.1 kHz, 16-bit, stereo, signed, little-endian until open() passes a format.
     */
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);

    // off until a test plugs it in: the other tests keep this machine's behaviour (no MIDI line, no tune)
    static boolean plugged;

    public Mixer.Info[] getMixerInfo() {
        // Unplugged, AudioSystem sees no mixer here.
        return plugged ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        // One proxy is both the mixer and its line, so getLine can return the proxy itself. Each
        // call makes a new proxy, and equals treats two of them as different.
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Mixer.class, SourceDataLine.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        // With the default format: 44100 frames × 4 bytes = 176400 bytes a second.
        int bytesPerSecond = (int) format.getFrameRate() * format.getFrameSize();
        // Only open(AudioFormat, ...) changes the format; open() with no arguments keeps it.
        if (name.equals("open") && args != null && args[0] instanceof AudioFormat) {
            format = (AudioFormat) args[0];
        } else if (name.equals("write")) {
            // Sleeps for as long as the bytes take to play, e.g. 17640 bytes at 176400 a second is
            // 100 ms; all bytes count as written.
            Thread.sleep((Integer) args[2] * 1000L / bytesPerSecond);
            return args[2];
        } else if (name.equals("getLineInfo") || name.equals("getSourceLineInfo") && args == null) {
            DataLine.Info line = new DataLine.Info(SourceDataLine.class, format);
            return type.isArray() ? new Line.Info[] {line} : line;
        } else if (name.equals("getControl")) {
            // IllegalArgumentException is how Line reports an unsupported control.
            throw new IllegalArgumentException(name);
        } else if (name.equals("equals")) {
            return proxy == args[0];
        } else if (name.equals("getLine")) {
            return proxy;
        } else if (name.equals("getMixerInfo")) {
            return INFO;
        } else if (name.equals("getFormat")) {
            return format;
        } else if (name.equals("getBufferSize") || name.equals("available")) {
            // A tenth of a second of audio: 17640 bytes at the default format.
            return bytesPerSecond / 10;
        } else if (name.equals("getMaxLines")) {
            return AudioSystem.NOT_SPECIFIED;
        } else if (type == boolean.class) {
            // Every boolean is true except *Supported queries; isLineSupported stays true.
            return !name.endsWith("Supported") || name.equals("isLineSupported");
        } else if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
        }
        // Anything else: zero, the mixer's name for a String, null for other objects and void.
        return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == float.class ? (Object) 0f
                : type == String.class ? INFO.getName() : null;
    }
}
