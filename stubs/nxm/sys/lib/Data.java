// Stand-in for the host framework's typed data buffer (see README): written from its callers.
package nxm.sys.lib;

import java.nio.charset.StandardCharsets;

/**
 * A typed little-endian buffer of {@code size} elements. {@code mode} is 'S' (scalar) or 'C' (complex: two
 * scalars per element); {@code type} is the scalar type: B byte, I 16-bit int, L 32-bit int, X 64-bit int,
 * F float, D double, A text (one character per element), S one 32-byte NUL-padded text field, P packed bits
 * (one bit per scalar, bit 0 of byte 0 first), N 4-bit nibbles.
 */
public class Data {
  public byte[] buf = new byte[0];
  public byte mode = 'S';
  public byte type = 'D';
  public int size;

  public Data() {}
  public Data(String s) { this(s.getBytes(StandardCharsets.ISO_8859_1), 'A'); }
  public Data(double v) { init('D', 1); Convert.packD(buf, 0, v); }
  public Data(float v) { init('F', 1); Convert.packF(buf, 0, v); }
  public Data(int v) { init('L', 1); Convert.packL(buf, 0, v); }
  public Data(float[] v) { init('F', v.length); for (int i = 0; i < v.length; i++) Convert.packF(buf, 4 * i, v[i]); }
  public Data(int[] v) { init('L', v.length); for (int i = 0; i < v.length; i++) Convert.packL(buf, 4 * i, v[i]); }
  public Data(short[] v) { init('I', v.length); for (int i = 0; i < v.length; i++) Convert.packI(buf, 2 * i, v[i]); }
  public Data(byte[] v) { this(v.clone(), 'B'); }
  private Data(byte[] b, char t) { type = (byte) t; buf = b; size = b.length; }
  private void init(char t, int n) { type = (byte) t; setSize(n); }

  /** Bits per scalar of a type (P 1, N 4, A 8, S 256). */
  static int getBits(char type) {
    switch (type) {
      case 'P': return 1;
      case 'N': return 4;
      case 'B': case 'A': return 8;
      case 'I': return 16;
      case 'L': case 'F': return 32;
      case 'X': case 'D': return 64;
      case 'S': return 256;
      default: throw new MidasException("Unknown data type '" + type + "'");
    }
  }

  /** Bytes per scalar; 0 for the sub-byte types P and N. */
  public static int getBPS(char type) { return getBits(type) / 8; }

  /** Bytes per atom (element) of a format such as "SL" or "CI"; a text subrecord "SA" is an 8-character atom. */
  public static int getBPA(String format) {
    char m = format.charAt(0), t = format.charAt(1);
    if (t == 'A') return 8;
    return getBPS(t) * (m == 'C' ? 2 : 1);
  }

  /** Bytes holding n elements of this mode and type. */
  int bytes(int n) { return (int) (((long) n * getBits((char) type) * (mode == 'C' ? 2 : 1) + 7) / 8); }

  public void setType(byte t) { type = t; buf = new byte[bytes(size)]; }
  public void setSize(int n) { size = n; buf = new byte[bytes(n)]; }
  public String getFormat() { return "" + (char) mode + (char) type; }

  private boolean isText() { return type == 'A' || type == 'S'; }

  /** Scalar i as a double (text types parse the text). */
  double get(int i) {
    switch (type) {
      case 'B': return buf[i];
      case 'I': return Convert.unpackI(buf, 2 * i);
      case 'L': return Convert.unpackL(buf, 4 * i);
      case 'X': return Convert.unpackX(buf, 8 * i);
      case 'F': return Convert.unpackF(buf, 4 * i);
      case 'D': return Convert.unpackD(buf, 8 * i);
      case 'P': return (buf[i >> 3] >> (i & 7)) & 1;
      case 'N': return (buf[i >> 1] >> ((i & 1) * 4)) & 15;
      default:
        String s = toString().trim();
        try { return Double.parseDouble(s); } catch (NumberFormatException e) {
          throw new MidasException("Text '" + s + "' is not a number");
        }
    }
  }

  private void need() { if (size < 1 && !isText()) throw new MidasException("Empty data"); }
  public double toD() { need(); return get(0); }
  public float toF() { need(); return (float) get(0); }
  public int toL() {
    need();
    if (type == 'X') return (int) Convert.unpackX(buf, 0);
    return (int) get(0);
  }

  /** Text types give the text up to the first NUL; numeric types the values, comma separated. */
  public String toString() {
    if (isText()) {
      int n = 0;
      while (n < buf.length && buf[n] != 0) n++;
      return new String(buf, 0, n, StandardCharsets.ISO_8859_1);
    }
    StringBuilder sb = new StringBuilder();
    int n = size * (mode == 'C' ? 2 : 1);
    for (int i = 0; i < n; i++) {
      if (i > 0) sb.append(',');
      if (type == 'X') { sb.append(Convert.unpackX(buf, 8 * i)); continue; }
      double d = get(i);
      if (type == 'F') sb.append((float) d);
      else if (type == 'D') sb.append(d);
      else sb.append((long) d);
    }
    return sb.toString();
  }
}
