/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class PolygonMode {
  public static final int CULL_NONE = 162;
  public static final int SHADE_SMOOTH = 165;

  public void setCulling(int mode) {
  }

  public void setPerspectiveCorrectionEnable(boolean enable) {
  }

  public void setShading(int mode) {
  }
}
