/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class Transform {
  public void setIdentity() {
  }

  public void postTranslate(float tx, float ty, float tz) {
  }

  public void postScale(float sx, float sy, float sz) {
  }

  public void postRotate(float angle, float ax, float ay, float az) {
  }

  public void postMultiply(Transform transform) {
  }
}
