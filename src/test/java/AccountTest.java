/*
 * Checks the account ID on the loading screen and in the record store, and that pausing and
 * resuming leaves that screen as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class AccountTest {
  static mEarth m;

  @BeforeClass
  public static void start() throws Exception {
    m = Emulator.start();
  }

  @Test
  public void firstStartMakesTheIdAndALaterStartShowsIt() throws Exception {
    String shown = ((StringItem) m.load.get(0)).getText();
    // Four groups of four digits, then one or more digits, joined by dashes.
    assertTrue(m.imei, m.imei.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}-\\d+"));
    assertTrue(shown, shown.startsWith("Your account ID is: \n\n" + m.imei + "\n"));
    RecordStore rs = RecordStore.openRecordStore("accountID", false);
    assertEquals(m.imei, new String(rs.getRecord(1)));
    rs.closeRecordStore();

    String first = m.imei;
    // With the field cleared, generateID must read the saved record back instead of making a new
    // ID.
    m.imei = null;
    m.generateID();
    assertEquals(first, m.imei);
  }

  @Test
  public void resumeAfterPauseKeepsTheScreen() throws Exception {
    MIDletAccess host = MIDletBridge.getMIDletAccess(m);
    host.pauseApp();
    host.startApp();
    // Gives startApp time to act before the screen is checked.
    Thread.sleep(200);
    assertEquals(1, m.load.size());
    assertSame(m.load, m.display.getCurrent());
  }
}
