/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class Appearance {
  public void setPolygonMode(PolygonMode polygonMode) {
  }

  public void setTexture(int index, Texture2D texture) {
  }
}
