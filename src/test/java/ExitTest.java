/*
 * Chooses menu entry 6, then checks after a short wait that the emulator no longer runs this
 * MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends HeadlessGame {
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        choose(6);
        Thread.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
