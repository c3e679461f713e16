/* Stand-in for the M3G (JSR 184) renderer, which is not rebuilt here: only the members that mEarth calls, plain. */
package javax.microedition.m3g;

public class VertexArray {
  public VertexArray(int numVertices, int numComponents, int componentSize) {
  }

  public void set(int firstVertex, int numVertices, short[] values) {
  }
}
