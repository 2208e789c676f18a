/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.MIDIControl,
 * which MicroEmulator 2.0.4 lacks. Only the member GameScreen calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
