/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class VertexBuffer {
  public void setPositions(VertexArray positions, float scale, float[] bias) {
  }

  public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
  }
}
