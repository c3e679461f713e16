/*
 * Checks the 3D view's heights against the server's elevation formula, and the overflow message
 * drawn after zooming out six times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TerrainTest {
  static mEarth m;

  @BeforeClass
  public static void map() throws Exception {
    m = Emulator.map();
  }

  @Test
  public void threeDFetchesTheDemOfTheViewsTile() throws Exception {
    MapCanvas map = m.mapcanvas;
    double west = Emulator.deg(map.cornerX), north = Emulator.deg(map.cornerY);
    // the tile is 256 tile pixels of level zl from the map's corner
    double east = Height.XToLon(Height.LonToX(west) + (256 << map.zl));
    double south = Height.YToLat(Height.LatToY(north) + (256 << map.zl));
    Emulator.command(map.cmd3D);
    Emulator.await("the 3D view", () -> m.canvas != null && m.display.getCurrent() == m.canvas);
    assertFalse(m.canvas.hm.flagLatLon);
    // heights column fastest, west to east and north to south
    assertEquals(StandInServer.elevation(west, north), Height.altitudes[0][0], 40);
    assertEquals(StandInServer.elevation(east, north), Height.altitudes[16][0], 40);
    assertEquals(StandInServer.elevation(west, south), Height.altitudes[0][16], 40);
    assertEquals(StandInServer.elevation((west + east) / 2, (north + south) / 2), Height.altitudes[8][8], 40);
    String drawn = Emulator.drawn(m.canvas);
    assertTrue(drawn, drawn.contains("Operations: trZ , rotY\n"));
  }

  @Test
  public void viewOverTwoDegreeTilesIsOverflow() throws Exception {
    MapCanvas map = m.mapcanvas;
    long lon = Emulator.lonFP(map.cornerX, map.clipw / 2, map.cx);
    long lat = Emulator.latFP(map.cornerY, map.cliph / 2, map.cy);
    for (int i = 0; i < 6; i++) {
      // Six f_up calls from the view centre; a fresh M3GCanvas then draws only the overflow line.
      map.f_up(lon, lat);
    }
    try {
      assertEquals("  DEM data overflow!\n", Emulator.drawn(new M3GCanvas(m)));
    } finally {
      // The midlet is shared by the class, so as many f_down calls put the map back even if the
      // assertion fails.
      for (int i = 0; i < 6; i++) {
        map.f_down(lon, lat);
      }
    }
  }
}
