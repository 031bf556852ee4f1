// Stand-in for the host framework's number formats (see README): written from its callers.
package nxm.sys.lib;

import java.util.Locale;

/**
 * A number format from a display-format text: a printf pattern ("%8.3f", "%5d", "%x"), or a letter code with
 * an optional width and precision: F (fixed, "F8.3"), E (exponent), G (general), I (integer, "I5"), X (hex),
 * B (binary).
 */
public class MFormat {
  private final String pattern; // printf pattern, or null for B
  private final boolean integer;
  private final int width;

  private MFormat(String pattern, boolean integer, int width) { this.pattern = pattern; this.integer = integer; this.width = width; }

  public static MFormat getNumberFormatFor(String form) {
    String f = form.trim();
    if (f.startsWith("%")) {
      char c = Character.toLowerCase(f.charAt(f.length() - 1));
      return new MFormat(f, "dxo".indexOf(c) >= 0, 0);
    }
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("([FfEeGgIiXxBb])(\\d*)(?:\\.(\\d+))?").matcher(f);
    if (!m.matches()) throw new MidasException("Unknown number format '" + form + "'");
    char c = Character.toUpperCase(m.group(1).charAt(0));
    String w = m.group(2), p = m.group(3);
    int width = w.isEmpty() ? 0 : Integer.parseInt(w);
    if (c == 'B') return new MFormat(null, true, width);
    if (c == 'I' || c == 'X') return new MFormat("%" + w + (c == 'I' ? "d" : "X"), true, width);
    return new MFormat("%" + w + "." + (p == null ? "3" : p) + (char) (c + 32), false, width);
  }

  public String format(double d) {
    if (pattern == null) {
      String s = Long.toBinaryString(Math.round(d));
      while (s.length() < width) s = "0" + s;
      return s;
    }
    return integer ? String.format(Locale.ROOT, pattern, Math.round(d)) : String.format(Locale.ROOT, pattern, d);
  }
}
