// Stand-in for the host framework's primitive arguments (see README): written from its callers.
package nxm.sys.lib;

import java.util.LinkedHashMap;

/**
 * A primitive's arguments, from words {@code NAME=value} (named, name upper-cased), {@code /SW} (a switch,
 * true) and {@code /SW=value}. Keys are asked with the '/' for switches ("/HEX") and without for named
 * arguments ("FILE"); a trailing '=' in a key ("CNT=") is ignored.
 */
public class Args {
  private final LinkedHashMap<String, String> map = new LinkedHashMap<>();

  public Args(String... words) {
    for (String w : words) {
      int e = w.indexOf('=', 1);
      String name = (e < 0 ? w : w.substring(0, e)).trim().toUpperCase();
      if (e < 0 && !name.startsWith("/")) throw new MidasException("Argument '" + w + "' is neither NAME=value nor /SWITCH");
      map.put(name, e < 0 ? null : w.substring(e + 1));
    }
  }

  private static String norm(String key) {
    key = key.trim().toUpperCase();
    return key.endsWith("=") ? key.substring(0, key.length() - 1) : key;
  }

  public boolean find(String key) { return map.containsKey(norm(key)); }

  /** The value as typed (case kept); "" when absent or a bare switch. */
  public String getCS(String key) { String v = map.get(norm(key)); return v == null ? "" : v; }

  /** The value upper-cased; "" when absent. */
  public String getS(String key) { return getCS(key).toUpperCase(); }
  public String getS(String key, String def) { return find(key) && map.get(norm(key)) != null ? getS(key) : def; }

  /** A number; a bare switch counts as 1. */
  public double getD(String key, double def) {
    if (!find(key)) return def;
    String v = map.get(norm(key));
    if (v == null) return 1;
    try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) {
      throw new MidasException("Argument " + key + "=" + v + " is not a number");
    }
  }
  public int getL(String key, int def) { return (int) getD(key, def); }
  public int getI(String key, short def) { return (short) getD(key, def); }

  public boolean getState(String key) { return getState(key, false); }

  /** True for a present switch or a true-like value (TRUE, T, YES, Y, ON, a non-zero number). */
  public boolean getState(String key, boolean def) {
    if (!find(key)) return def;
    String v = map.get(norm(key));
    if (v == null) return true;
    v = v.trim().toUpperCase();
    if (v.matches("[+-]?\\d+(\\.\\d*)?")) return Double.parseDouble(v) != 0;
    return v.equals("TRUE") || v.equals("T") || v.equals("YES") || v.equals("Y") || v.equals("ON");
  }

  /**
   * The number of the value in a comma list (NONE-first lists count from 0, AUTO-first from -1, others from 1;
   * a number is taken as is); {@code def} when absent, -1 when the value is not in the list.
   */
  public int getSelectionIndex(String key, String list, int def) {
    String v = getCS(key);
    return v.isEmpty() ? def : Parser.item(list, v, -1);
  }

  /** Bit i for each value item at 0-based position i of the list; {@code def} when absent or none match. */
  public int getOptionMask(String key, String list, int def) {
    String v = getCS(key);
    return v.isEmpty() ? def : Parser.mask(list, v, def);
  }
}
