// Stand-in for the host framework's table (see README): written from its callers.
package nxm.sys.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered map of keys (matched ignoring case) to values: Integer, Double, String or a nested Table.
 * Text form {@code {KEY=value,GROUP={A=1,B=2.5},NAME="a, b"}}; a file may also hold one {@code KEY=value} per
 * line with nested {@code NAME={} ... {@code }} blocks spanning lines; lines starting with '!' are comments.
 */
public class Table {
  private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
  private String mode = "KV";

  /** Keeps the listing mode (the stand-in lists keys and values in one order, so any mode reads the same). */
  public void setMode(String mode) { this.mode = mode; }

  public String[] getKeys() { return map.keySet().toArray(new String[0]); }

  private String find(String key) {
    if (map.containsKey(key)) return key;
    for (String k : map.keySet()) if (k.equalsIgnoreCase(key)) return k;
    return null;
  }

  public Object get(String key) { String k = find(key); return k == null ? null : map.get(k); }
  public Object getO(String key) { return get(key); }

  public void put(String key, Object value) {
    String k = find(key);
    map.put(k == null ? key : k, value);
  }

  /** The value as typed data: Integer as 'L', Double as 'D', Float as 'F', anything else as text 'A'. */
  public Data getData(String key) {
    Object v = get(key);
    if (v == null) return null;
    if (v instanceof Data) return (Data) v;
    if (v instanceof Integer || v instanceof Short || v instanceof Byte) return new Data(((Number) v).intValue());
    if (v instanceof Float) return new Data((Float) v);
    if (v instanceof Number) return new Data(((Number) v).doubleValue());
    return new Data(v.toString());
  }

  public Table getTable(String key) {
    Object v = get(key);
    if (v == null || v instanceof Table) return (Table) v;
    return Convert.o2t(v);
  }

  public String getS(String key, String def) { Object v = get(key); return v == null ? def : v.toString(); }
  public int getL(String key) {
    Object v = get(key);
    if (v == null) throw new MidasException("Table key " + key + " not found");
    return Convert.o2l(v);
  }
  public int getL(String key, int def) { Object v = get(key); return v == null ? def : Convert.o2l(v); }

  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Object> e : map.entrySet()) {
      if (sb.length() > 1) sb.append(',');
      Object v = e.getValue();
      String s = String.valueOf(v);
      if (v instanceof String && (s.matches(".*[,{}\"].*") || !s.equals(s.trim()))) s = "\"" + s + "\"";
      sb.append(e.getKey()).append('=').append(s);
    }
    return sb.append('}').toString();
  }

  // ---- parsing ----
  private static final class P {
    final String s; int i;
    P(String s) { this.s = s; }
    boolean end() { return i >= s.length(); }
    char c() { return s.charAt(i); }
    void blanks(boolean nl) { while (!end() && (c() == ' ' || c() == '\t' || c() == '\r' || (nl && c() == '\n'))) i++; }
  }

  static Table parse(String text) {
    P p = new P(text);
    p.blanks(true);
    boolean braced = !p.end() && p.c() == '{';
    if (braced) p.i++;
    Table t = body(p, braced);
    p.blanks(true);
    if (!p.end()) throw new MidasException("Table text has extra characters at " + p.i + ": " + text);
    return t;
  }

  /** Entries up to the closing '}' (when braced) or the end; separated by ',' or newlines. */
  private static Table body(P p, boolean braced) {
    Table t = new Table();
    while (true) {
      p.blanks(true);
      if (p.end()) { if (braced) throw new MidasException("Table text lacks a closing '}'"); return t; }
      char c = p.c();
      if (c == '}') { if (!braced) throw new MidasException("Unexpected '}' in table text"); p.i++; return t; }
      if (c == ',') { p.i++; continue; }
      if (c == '!') { while (!p.end() && p.c() != '\n') p.i++; continue; }
      int k = p.i;
      while (!p.end() && "=,}\n".indexOf(p.c()) < 0) p.i++;
      String key = p.s.substring(k, p.i).trim();
      if (p.end() || p.c() != '=') throw new MidasException("Table entry '" + key + "' lacks '='");
      p.i++;
      p.blanks(false);
      t.put(key, value(p));
    }
  }

  private static Object value(P p) {
    if (p.end()) return "";
    if (p.c() == '{') { p.i++; return body(p, true); }
    if (p.c() == '"') {
      int e = p.s.indexOf('"', p.i + 1);
      if (e < 0) throw new MidasException("Unclosed quote in table text");
      String v = p.s.substring(p.i + 1, e);
      p.i = e + 1;
      return v;
    }
    int k = p.i;
    while (!p.end() && ",}\n".indexOf(p.c()) < 0) p.i++;
    return typed(p.s.substring(k, p.i).trim());
  }

  /** Integer for an integer literal, Double for a real one, else the text. */
  static Object typed(String v) {
    if (v.matches("[+-]?\\d+")) {
      try { return Integer.valueOf(v); } catch (NumberFormatException e) { return Double.valueOf(v); }
    }
    if (v.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return Double.valueOf(v);
    return v;
  }
}
