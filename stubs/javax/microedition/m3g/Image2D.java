/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class Image2D {
  public static final int RGBA = 100;

  public Image2D(int format, Object image) {
  }
}
