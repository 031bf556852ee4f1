// Stand-in for the host framework: colours by name (the java.awt.Color names, e.g. RED, DARK_GRAY,
// or #RRGGBB / 0xRRGGBB); null for an unknown name.
package nxm.sys.libg;

import java.awt.Color;

public class MColor {
  public static Color getColor(String name) {
    if(name==null) return null;
    String n = name.trim();
    try {
      if(n.startsWith("#")||n.toLowerCase().startsWith("0x")) return Color.decode(n);
      Object c = Color.class.getField(n.toUpperCase()).get(null);
      return c instanceof Color ? (Color)c : null;
    } catch(Exception e) { return null; }
  }
}
