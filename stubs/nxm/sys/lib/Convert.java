// Stand-in for the host framework's conversion helpers (see README): written from its callers.
package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Object conversions and little-endian packing. */
public class Convert {

  /**
   * A Table from a Table, from inline text "{KEY=value,..}", or from the name of a file holding such text.
   */
  public static Table o2t(Object o, Object ctx) {
    if (o == null) return null;
    if (o instanceof Table) return (Table) o;
    String s = o.toString().trim();
    if (s.startsWith("{")) return Table.parse(s);
    try {
      return Table.parse(new String(Files.readAllBytes(new File(s).toPath()), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new MidasException("Cannot read table file " + s + ": " + e.getMessage(), e);
    }
  }
  public static Table o2t(Object o) { return o2t(o, null); }

  /** An int from a Number, Data or text. */
  public static int o2l(Object o) {
    if (o instanceof Number) return ((Number) o).intValue();
    if (o instanceof Data) return ((Data) o).toL();
    if (o == null) throw new MidasException("No value to convert to an int");
    String s = o.toString().trim();
    try { return Integer.parseInt(s); } catch (NumberFormatException e) {
      try { return (int) Double.parseDouble(s); } catch (NumberFormatException e2) {
        throw new MidasException("Value '" + s + "' is not a number");
      }
    }
  }

  static long unpackX(byte[] b, int off) {
    return (unpackL(b, off) & 0xFFFFFFFFL) | ((long) unpackL(b, off + 4) << 32);
  }
  public static int unpackL(byte[] b, int off) {
    return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
  }
  public static short unpackI(byte[] b, int off) { return (short) ((b[off] & 0xFF) | b[off + 1] << 8); }
  public static float unpackF(byte[] b, int off) { return Float.intBitsToFloat(unpackL(b, off)); }
  public static double unpackD(byte[] b, int off) { return Double.longBitsToDouble(unpackX(b, off)); }

  /** Text of len bytes, cut at the first NUL, trailing blanks removed. */
  public static String unpackS(byte[] b, int off, int len) {
    int n = 0;
    while (n < len && off + n < b.length && b[off + n] != 0) n++;
    return new String(b, off, n, StandardCharsets.ISO_8859_1).replaceAll("\\s+$", "");
  }

  static void packI(byte[] b, int off, int v) { b[off] = (byte) v; b[off + 1] = (byte) (v >> 8); }
  static void packL(byte[] b, int off, int v) { packI(b, off, v); packI(b, off + 2, v >> 16); }
  static void packX(byte[] b, int off, long v) { packL(b, off, (int) v); packL(b, off + 4, (int) (v >> 32)); }
  static void packF(byte[] b, int off, float v) { packL(b, off, Float.floatToIntBits(v)); }
  static void packD(byte[] b, int off, double v) { packX(b, off, Double.doubleToLongBits(v)); }
}
