/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class Background {
  private int color;

  public void setColor(int argb) {
    color = argb;
  }

  public int getColor() {
    return color;
  }
}
