// Stand-in for the host framework: a box (x, y, width, height) in window pixels.
package nxm.sys.libg;

public class MBox {
  public int x, y, w, h;

  public MBox() {}

  public MBox(int x, int y, int w, int h) { this.x=x; this.y=y; this.w=w; this.h=h; }

  public String toString() { return "MBox{x="+x+",y="+y+",w="+w+",h="+h+"}"; }
}
