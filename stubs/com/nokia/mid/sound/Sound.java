package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's sound API, which no registry serves: it keeps the clip
 * and whether it is playing. There is no audio device behind it.
 */
public class Sound {

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}
