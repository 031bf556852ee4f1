// Stand-in for the host framework's list parser (see README): written from its callers.
package nxm.sys.lib;

/** Comma-separated list helpers. */
public class Parser {

  /**
   * Bit i set for each item of the comma list {@code key} that matches (ignoring case) the item at 0-based
   * position i of {@code list}; {@code def} when no item matches.
   */
  public static int mask(String list, String key, int def) {
    if (key == null) return def;
    String[] items = list.split(",");
    int m = 0;
    boolean any = false;
    for (String k : key.split(",")) {
      int i = position(items, k.trim());
      if (i >= 0) { m |= 1 << i; any = true; }
    }
    return any ? m : def;
  }

  /** 0-based position of value in items (exact match ignoring case, else a unique prefix), or -1. */
  static int position(String[] items, String value) {
    if (value.isEmpty()) return -1;
    int hit = -1;
    for (int i = 0; i < items.length; i++) if (items[i].trim().equalsIgnoreCase(value)) return i;
    for (int i = 0; i < items.length; i++) {
      if (items[i].trim().toUpperCase().startsWith(value.toUpperCase())) {
        if (hit >= 0) return -1;
        hit = i;
      }
    }
    return hit;
  }

  /**
   * The number of the item value in a comma list: a list that starts with NONE counts it as 0, one that starts
   * with AUTO counts it as -1, other lists count from 1. A number is taken as is; an unknown name gives
   * {@code unknown}.
   */
  static int item(String list, String value, int unknown) {
    String v = value.trim();
    if (v.matches("[+-]?\\d+")) return Integer.parseInt(v);
    String[] items = list.split(",");
    int i = position(items, v);
    if (i < 0) return unknown;
    String first = items[0].trim();
    return first.equalsIgnoreCase("NONE") ? i : first.equalsIgnoreCase("AUTO") ? i - 1 : i + 1;
  }
}
