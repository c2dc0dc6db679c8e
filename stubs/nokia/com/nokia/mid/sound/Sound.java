package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: the speaker is a device that the
 * emulator does not have, so tunes are taken and never heard.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
