/*
 * Checks that UP then FIRE on the title screen stops the game loop and that MicroEmulator then
 * drops the MIDlet, polled for up to two seconds.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitEndsLoopAndDestroysMidlet() throws Exception {
        press(UP);
        press(FIRE);
        assertFalse(bool(game, "running"));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
            Thread.sleep(20);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
