/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class Camera {
  public void setPerspective(float fovy, float aspectRatio, float near, float far) {
  }
}
