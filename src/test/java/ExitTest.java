/*
 * Checks that Exit ends the midlet, leaving the emulator no context for it.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    mEarth m = Emulator.start();
    assertNotNull(MIDletBridge.getMIDletContext(m));
    Emulator.command(m.cmdExit);
    assertNull(MIDletBridge.getMIDletContext(m));
  }
}
