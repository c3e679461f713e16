/*
 * Replacement for the fixed-point maths library that MapCanvas calls: a signed long with 32
 * fractional bits, only the members that the program calls. Products and quotients are taken
 * exactly through BigInteger, so no intermediate value overflows.
 */
package net.jscience.math;

import java.math.BigInteger;

public class MathFP {
  static final int BITS = 32;
  static final long ONE = 1L << BITS;
  public static final long PI = toFP(Math.PI);

  static long toFP(double d) {
    return Math.round(d * ONE);
  }

  static double toDouble(long fp) {
    return (double) fp / ONE;
  }

  public static long toFP(long i) {
    return i << BITS;
  }

  public static long toFP(String s) {
    return toFP(Double.parseDouble(s.trim()));
  }

  /** Integer part, truncated toward zero. */
  public static long toLong(long fp) {
    return fp < 0 ? -((-fp) >> BITS) : fp >> BITS;
  }

  /** Decimal text with a '.' and six decimals, rounded: -97.5125 gives "-97.512500". */
  public static String toString(long fp) {
    long micro = BigInteger.valueOf(Math.abs(fp)).multiply(BigInteger.valueOf(1000000))
        .add(BigInteger.valueOf(ONE / 2)).shiftRight(BITS).longValue();
    String frac = Long.toString(1000000 + micro % 1000000).substring(1);
    return (fp < 0 && micro != 0 ? "-" : "") + micro / 1000000 + "." + frac;
  }

  public static long mul(long a, long b) {
    return BigInteger.valueOf(a).multiply(BigInteger.valueOf(b)).shiftRight(BITS).longValue();
  }

  public static long div(long a, long b) {
    return BigInteger.valueOf(a).shiftLeft(BITS).divide(BigInteger.valueOf(b)).longValue();
  }

  public static long cos(long rad) {
    return toFP(Math.cos(toDouble(rad)));
  }

  public static long abs(long fp) {
    return Math.abs(fp);
  }
}
