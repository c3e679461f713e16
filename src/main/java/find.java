/*
 * Form with latitude and longitude fields. Ok with both filled shows the loading screen, loads the
 * map on its own thread and then shows the map canvas; Back returns to the map.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.jscience.math.MathFP;

public class find implements CommandListener {

  mEarth midlet;
  Command cmdOk   = new Command("Ok", Command.SCREEN, 1);
  Command cmdBack = new Command("Back", Command.BACK, 1);
  Form formFind = new Form("Find");
  /**
   * Each field takes up to 12 characters of any kind, and the text becomes a MathFP value only on
   * Ok.
   */
  TextField tfLat = new TextField("Latitude:", "", 12, TextField.ANY);
  TextField tfLon = new TextField("Longitude:", "", 12, TextField.ANY);

  public find(mEarth _midlet) {
    midlet = _midlet;

    formFind.append(tfLat);
    formFind.append(tfLon);
    formFind.addCommand(cmdOk);
    formFind.addCommand(cmdBack);
    formFind.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == cmdBack) {
      midlet.display.setCurrent(midlet.mapcanvas);
    }
    if (c == cmdOk) {
      // trim makes a field holding only spaces count as empty, so Ok then leaves the form showing.
      final String lat = tfLat.getString().trim();
      final String lon = tfLon.getString().trim();

      // Decimal degrees; the map is loaded around them, as from the overview.
      if (lat.length() != 0 && lon.length() != 0) {
        midlet.display.setCurrent(midlet.load);
        // commandAction returns at once, and the load screen stays current until f_load finishes.
        Thread t = new Thread() {
          public void run() {
            midlet.mapcanvas.f_load(MathFP.toFP(lat), MathFP.toFP(lon));
            midlet.display.setCurrent(midlet.mapcanvas);
          }
        };
        t.start();
      }
    }
  }
}
