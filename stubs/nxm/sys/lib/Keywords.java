// Stand-in for the host framework's file keywords (see README): written from its callers.
package nxm.sys.lib;

import java.util.ArrayList;

/**
 * The keywords of a data file, {@code NAME=value} pairs kept in order. A SECTION or FIELD keyword opens a
 * scope that runs to the next keyword of the same or an outer level (SECTION is outer to FIELD):
 * {@code SECTION=XDATALIST, FIELDS=2, FIELD=1, SUBR=NAME, FIELD=2, SUBR=FREQ}. {@link #setScope} picks a scope;
 * {@code getS}/{@code getL} then see only the keywords directly in it (before any inner scope opens).
 */
public class Keywords {
  private static final String[] LEVELS = {"SECTION", "FIELD"};
  private final ArrayList<String[]> list = new ArrayList<>();
  private int from = 0, to = -1; // current scope: entries [from,to); to<0 means up to the end

  /** Appends a keyword. */
  public void put(String name, String value) { list.add(new String[] {name.trim(), value}); }

  int size() { return list.size(); }
  String getName(int i) { return list.get(i)[0]; }
  String getValue(int i) { return list.get(i)[1]; }

  private static int level(String name) {
    for (int i = 0; i < LEVELS.length; i++) if (LEVELS[i].equalsIgnoreCase(name)) return i;
    return -1;
  }

  /**
   * Selects a scope given as {@code NAME=value[,NAME=value]} (e.g. "SECTION=XDATALIST,FIELD=2"), each scope
   * looked up inside the previous one. Returns how many of the given levels were found (2 above when the
   * field exists); the scope stays at the deepest one found (the whole list when none, or for "").
   */
  public int setScope(String scope) {
    from = 0; to = -1;
    if (scope == null || scope.trim().isEmpty()) return 0;
    int found = 0;
    for (String part : scope.split(",")) {
      int e = part.indexOf('=');
      String name = (e < 0 ? part : part.substring(0, e)).trim(), value = e < 0 ? "" : part.substring(e + 1).trim();
      int lev = level(name), end = to < 0 ? list.size() : to, hit = -1;
      for (int i = from; i < end && hit < 0; i++) {
        String[] kv = list.get(i);
        if (kv[0].equalsIgnoreCase(name) && kv[1].trim().equalsIgnoreCase(value)) hit = i;
      }
      if (hit < 0) break;
      int stop = hit + 1;
      while (stop < end) {
        int l = level(list.get(stop)[0]);
        if (l >= 0 && (lev < 0 || l <= lev)) break;
        stop++;
      }
      from = hit + 1; to = stop; found++;
    }
    return found;
  }

  private String find(String name) {
    int end = to < 0 ? list.size() : to;
    for (int i = from; i < end; i++) {
      String[] kv = list.get(i);
      if (level(kv[0]) >= 0) break; // an inner scope starts
      if (kv[0].equalsIgnoreCase(name)) return kv[1];
    }
    return null;
  }

  public String getS(String name, String def) { String v = find(name); return v == null ? def : v; }

  public int getL(String name, int def) {
    String v = find(name);
    if (v == null) return def;
    try { return (int) Double.parseDouble(v.trim()); } catch (NumberFormatException e) {
      throw new MidasException("Keyword " + name + "=" + v + " is not a number");
    }
  }
}
