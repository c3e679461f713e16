import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import net.jscience.math.MathFP;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server and mEarth in MicroEmulator's Headless host, once per test JVM,
 * with the emulator's HTTP proxy pointed at the server; keys and commands go in as the host
 * hands them to the current screen.
 */
class Emulator {
  static StandInServer server;
  static mEarth midlet;

  static mEarth start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    server = new StandInServer(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(server.server.getLocalPort()));
    Headless.main(new String[] {"--appclassloader", "system", "mEarth"});
    midlet = (mEarth) MIDletBridge.getCurrentMIDlet();
    await("the account screen", () -> midlet.display.getCurrent() == midlet.load);
    return midlet;
  }

  /** Login, then FIRE on the overview: the map around the overview's centre. */
  static mEarth map() throws Exception {
    start();
    command(midlet.cmdLogin);
    await("the overview", () -> midlet.display.getCurrent() == midlet.gl);
    press(midlet.gl, Canvas.FIRE);
    awaitMap(null);
    return midlet;
  }

  static void await(String what, BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    if (!done.getAsBoolean()) {
      throw new AssertionError("timed out waiting for " + what);
    }
  }

  /** Waits until the map shows an image other than old. */
  static void awaitMap(Image old) throws InterruptedException {
    await("a new map", () -> midlet.mapcanvas.im != null && midlet.mapcanvas.im != old
        && midlet.display.getCurrent() == midlet.mapcanvas);
  }

  static double deg(long fp) {
    return Double.parseDouble(MathFP.toString(fp));
  }

  /** Degrees at pixel (x, y) of the map, or of the overview, as MathFP values and as doubles. */
  static long lonFP(long cornerX, int x, long cx) {
    return cornerX + MathFP.mul(MathFP.toFP(x), cx);
  }

  static long latFP(long cornerY, int y, long cy) {
    return cornerY - MathFP.mul(MathFP.toFP(y), cy);
  }

  static double lon(long cornerX, int x, long cx) {
    return deg(lonFP(cornerX, x, cx));
  }

  static double lat(long cornerY, int y, long cy) {
    return deg(latFP(cornerY, y, cy));
  }

  static double centreLon() {
    return lon(midlet.mapcanvas.cornerX, midlet.mapcanvas.clipw / 2, midlet.mapcanvas.cx);
  }

  static double centreLat() {
    return lat(midlet.mapcanvas.cornerY, midlet.mapcanvas.cliph / 2, midlet.mapcanvas.cy);
  }

  static DisplayAccess host() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void press(Canvas c, int gameAction) {
    host().keyPressed(c.getKeyCode(gameAction));
  }

  /** Presses c on the current screen, which must offer it, as the user can press no other. */
  static void command(Command c) throws Exception {
    Displayable d = host().getCurrent();
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    if (c != List.SELECT_COMMAND && !((Vector) commands.invoke(d)).contains(c)) {
      throw new AssertionError(c.getLabel() + " is not offered by " + d);
    }
    host().commandAction(c, d);
  }

  /** What the map canvas draws: its strings and lines, one a line. */
  static String drawn() {
    Recorder g = new Recorder();
    midlet.mapcanvas.paint(g);
    return g.drawn.toString();
  }

  /** What the 3D view draws over the scene. */
  static String drawn(M3GCanvas canvas) {
    Recorder g = new Recorder();
    canvas.draw2D(g);
    return g.drawn.toString();
  }

  static class Recorder extends Graphics {
    final StringBuffer drawn = new StringBuffer();

    public void drawString(String s, int x, int y, int anchor) {
      drawn.append(s).append('\n');
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
      drawn.append("line " + x1 + "," + y1 + "," + x2 + "," + y2 + "\n");
    }

    public void drawImage(Image im, int x, int y, int anchor) {
    }

    public void setColor(int r, int g, int b) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }

    public void setClip(int x, int y, int w, int h) {
    }
  }
}
