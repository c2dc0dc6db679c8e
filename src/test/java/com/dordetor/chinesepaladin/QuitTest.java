package com.dordetor.chinesepaladin;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTest {
    @Test
    public void rightSoftKeyOnTitleQuits() throws Exception {
        try {
            // -7 is the right soft key.
            title().keyPressed(-7);
        } catch (NullPointerException afterQuit) {
            // the key handler goes on to open the menu of the MIDlet it has just ended
        }
        // A MIDlet that has quit is no longer the current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
