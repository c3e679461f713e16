/*
 * Ok with only latitude filled changes nothing, both filled loads the map there, and Back returns
 * to the map.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FindTest {
  @Test
  public void okLoadsTheMapOfTheFilledPointAndEmptyFieldsStay() throws Exception {
    mEarth m = Emulator.map();
    Emulator.command(m.mapcanvas.cmdFind);
    Emulator.await("the Find form", () -> m.display.getCurrent() == m.mearthFind.formFind);
    m.mearthFind.tfLat.setString("38.9");
    Emulator.command(m.mearthFind.cmdOk);
    Thread.sleep(300);
    assertTrue(m.display.getCurrent() == m.mearthFind.formFind);

    m.mearthFind.tfLon.setString("-77.03");
    Image old = m.mapcanvas.im;
    Emulator.command(m.mearthFind.cmdOk);
    Emulator.awaitMap(old);
    // 0.03 degrees is 1.8 minutes, or 1'48", and 0.9 degrees is 54'.
    assertTrue(Emulator.drawn().contains("77\u00b01'48\"W 38\u00b054'0\"N\n"));

    Emulator.command(m.mapcanvas.cmdFind);
    Emulator.await("the Find form", () -> m.display.getCurrent() == m.mearthFind.formFind);
    Emulator.command(m.mearthFind.cmdBack);
    Emulator.await("the map", () -> m.display.getCurrent() == m.mapcanvas);
  }
}
