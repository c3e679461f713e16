import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class AccountTest {
  @Test
  public void firstStartMakesTheIdAndALaterStartShowsIt() throws Exception {
    mEarth m = Emulator.start();
    String shown = ((StringItem) m.load.get(0)).getText();
    assertTrue(m.imei, m.imei.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}-\\d+"));
    assertTrue(shown, shown.startsWith("Your account ID is: \n\n" + m.imei + "\n"));
    RecordStore rs = RecordStore.openRecordStore("accountID", false);
    assertEquals(m.imei, new String(rs.getRecord(1)));
    rs.closeRecordStore();

    String first = m.imei;
    m.imei = null;
    m.generateID();
    assertEquals(first, m.imei);
  }
}
