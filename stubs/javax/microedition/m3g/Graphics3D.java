/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
  public static final int DITHER = 4;
  public static final int TRUE_COLOR = 8;
  private static final Graphics3D instance = new Graphics3D();
  private Graphics target;

  public static Graphics3D getInstance() {
    return instance;
  }

  public void bindTarget(Object target, boolean depthBuffer, int hints) {
    this.target = (Graphics) target;
  }

  public void releaseTarget() {
    target = null;
  }

  /** Fills the bound target with the background colour. */
  public void clear(Background background) {
    target.setColor(background.getColor() & 0xFFFFFF);
    target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
  }

  public void setCamera(Camera camera, Transform transform) {
  }

  /** Draws nothing: no renderer is rebuilt. */
  public void render(Mesh mesh, Transform transform) {
  }
}
