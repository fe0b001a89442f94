// Stand-in for the Nokia UI API, which no registry serves: the emulator plays no tones, so a sound
// only remembers that it is the one playing.
package com.nokia.mid.sound;

public class Sound {
    public static Sound playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = this;
    }

    public void stop() {
        if (playing == this) {
            playing = null;
        }
    }
}
