/*
 * Starts one logged-in midlet for the class and checks the map and overview against what the
 * server draws. It covers the session, the overview corners, loading from the marker, the
 * crosshair, the coordinate label, the ruler, held-key scrolling, recentring, zooming and the
 * layer choice. Positions are compared in degrees, found from each canvas's corner and degrees per
 * pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import net.jscience.math.MathFP;

import org.junit.BeforeClass;
import org.junit.Test;

/** Login, overview and the map canvas against the stand-in server; each test ends on the map. */
public class MapTest {
  static mEarth m;
  static MapCanvas map;

  @BeforeClass
  public static void login() throws Exception {
    m = Emulator.map();
    map = m.mapcanvas;
  }

  /**
   * Mean of the red, green and blue channels over every pixel, from 0 to 255; it tells the light
   * drg map from the darker doq one.
   */
  static int brightness(Image im) {
    int[] rgb = new int[im.getWidth() * im.getHeight()];
    im.getRGB(rgb, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
    long sum = 0;
    for (int p : rgb) {
      sum += ((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255);
    }
    return (int) (sum / rgb.length / 3);
  }

  @Test
  public void loginGivesTheSessionAndTheOverviewOfItsTiles() {
    assertNotNull(m.cookie);
    assertEquals(map.clipw, m.gl.im.getWidth());
    // top-left tile pixel (4149, 2817) of level 12, as the login request gives it
    assertEquals(Height.XToLon(4149.0 * 4096), Emulator.deg(m.gl.cornerX), 1e-6);
    assertEquals(Height.YToLat(2817.0 * 4096), Emulator.deg(m.gl.cornerY), 1e-6);
    int h = m.gl.im.getHeight();
    // The linear step cy over h pixels must reach the bottom edge's latitude to within a millionth
    // of a degree.
    assertEquals(Height.YToLat((2817.0 + h) * 4096), Emulator.lat(m.gl.cornerY, h, m.gl.cy), 1e-6);
  }

  @Test
  public void backShowsTheOverviewWhoseMarkerLoadsTheMap() throws Exception {
    Emulator.command(map.back);
    Emulator.await("the overview", () -> m.display.getCurrent() == m.gl);
    int x = m.gl.xPos, y = m.gl.yPos;
    Emulator.press(m.gl, Canvas.RIGHT);
    Emulator.press(m.gl, Canvas.RIGHT);
    Emulator.press(m.gl, Canvas.DOWN);
    // Waits until the three presses show in the marker position.
    Emulator.await("the marker", () -> m.gl.xPos == x + 2 && m.gl.yPos == y + 1);
    Image old = map.im;
    Emulator.press(m.gl, Canvas.FIRE);
    Emulator.awaitMap(old);
    // The new map is centred on the degrees of the marker's pixel.
    assertEquals(Emulator.lon(m.gl.cornerX, x + 2, m.gl.cx), Emulator.centreLon(), 1e-6);
    assertEquals(Emulator.lat(m.gl.cornerY, y + 1, m.gl.cy), Emulator.centreLat(), 1e-6);
  }

  @Test
  public void mapShowsCrosshairCoordinatesAndRuler() {
    map.f_load(MathFP.toFP("38.9"), MathFP.toFP("-77.03"));
    String drawn = Emulator.drawn();
    int cx = map.clipw / 2, cy = map.cliph / 2;
    // The crosshair's vertical stroke runs 5 pixels above and below the canvas centre.
    assertTrue(drawn, drawn.contains("line " + cx + "," + (cy - 5) + "," + cx + "," + (cy + 5) + "\n"));
    assertTrue(drawn, drawn.contains("77\u00b01'48\"W 38\u00b054'0\"N\n"));
    // the ruler's 50 pixels of the canvas width, whose 0.04 degrees at 38.9 N are 3465 m
    assertTrue(drawn, drawn.contains(3465 * 50 / map.clipw + "m\n"));
  }

  @Test
  public void heldArrowKeyScrollsUntilReleased() throws Exception {
    int x = map.clipx;
    Emulator.host().keyPressed(map.getKeyCode(Canvas.RIGHT));
    Emulator.await("scrolling", () -> map.clipx >= x + 5);
    Emulator.host().keyReleased(map.getKeyCode(Canvas.RIGHT));
    // After the first wait, clipx must not change over the next 200 ms.
    Thread.sleep(100);
    int stopped = map.clipx;
    Thread.sleep(200);
    assertEquals(stopped, map.clipx);
  }

  @Test
  public void fireRecentresOnTheCrosshairAndMovesTheMarker() throws Exception {
    double lon = Emulator.lon(map.cornerX, map.clipw / 2 + 40, map.cx);
    double lat = Emulator.lat(map.cornerY, map.cliph / 2 + 30, map.cy);
    // Shifting the view 40 right and 30 down puts the crosshair on the point whose degrees were
    // computed above.
    map.clipx = 40;
    map.clipy = 30;
    Image old = map.im;
    Emulator.press(map, Canvas.FIRE);
    Emulator.awaitMap(old);
    // Recentring clears the scroll offset.
    assertEquals(0, map.clipx);
    assertEquals(lon, Emulator.centreLon(), 1e-6);
    assertEquals(lat, Emulator.centreLat(), 1e-6);
    // the marker stands within a pixel of the new centre
    assertEquals(lon, Emulator.lon(m.gl.cornerX, m.gl.xPos, m.gl.cx), Emulator.deg(m.gl.cx));
    assertEquals(lat, Emulator.lat(m.gl.cornerY, m.gl.yPos, m.gl.cy), Emulator.deg(m.gl.cy));
  }

  @Test
  public void plusHalvesAndMinusDoublesTheBox() throws Exception {
    long sx = map.sx;
    int zl = map.zl;
    double lon = Emulator.centreLon();
    Image old = map.im;
    Emulator.command(map.down);
    Emulator.awaitMap(old);
    // down halves sx and lowers zl by one while keeping the centre; up undoes both.
    assertEquals(sx / 2, map.sx);
    assertEquals(zl - 1, map.zl);
    assertEquals(lon, Emulator.centreLon(), 1e-6);
    old = map.im;
    Emulator.command(map.up);
    Emulator.awaitMap(old);
    assertEquals(sx, map.sx);
    assertEquals(zl, map.zl);
  }

  @Test
  public void layerCommandSwitchesTheLayer() throws Exception {
    // The starting layer is light, doq must be clearly darker, and drg light again.
    assertTrue(brightness(map.im) > 180);
    Image old = map.im;
    Emulator.command(map.DOQ);
    Emulator.awaitMap(old);
    assertEquals("doq", map.layers);
    assertTrue(brightness(map.im) < 140);
    old = map.im;
    Emulator.command(map.DRG);
    Emulator.awaitMap(old);
    assertEquals("drg", map.layers);
    assertTrue(brightness(map.im) > 180);
  }
}
