/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class Texture2D {
  public static final int FILTER_NEAREST = 209;
  public static final int FUNC_MODULATE = 228;
  public static final int WRAP_CLAMP = 240;

  public Texture2D(Image2D image) {
  }

  public void setBlending(int func) {
  }

  public void setWrapping(int wrapS, int wrapT) {
  }

  public void setFiltering(int levelFilter, int imageFilter) {
  }
}
