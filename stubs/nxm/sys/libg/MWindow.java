// Stand-in for the host framework: a window of a window primitive, a plain Swing frame whose panel
// paints through the subclass's paintComponent(Graphics). Mouse buttons, drags, pointer motion,
// keys, resizes and the frame's own closing become Messages on the owning primitive's queue (MQ),
// which the runner delivers to the primitive's processMessage:
//   BUTTON   info 1 left, 2 right, 3 middle or both; data = MBox(x,y,0,0) of the press
//   DRAG     info = button, data = MBox(x,y,w,h): press point and the pointer's move since
//   POINTER  info 0 (pointer motion)
//   KEYPRESS info = key code, data = the typed character ("M") or the key's name ("Enter", "Up")
//   RESIZE   the drawable area changed (pos holds its size)
//   EXIT     the frame's close button
package nxm.sys.libg;

import java.awt.*;
import java.awt.event.*;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.*;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Primitive;

public class MWindow {

  /** A colour set: cwms border/label cells, cwbs cell background, cwts lines, cwfh hilite text, cfg text. */
  public static class Theme {
    public final String name;
    public Color cwms, cwbs, cwts, cwfh, cfg;
    Theme(String name, int ms, int bs, int ts, int fh, int fg) {
      this.name=name; cwms=new Color(ms); cwbs=new Color(bs); cwts=new Color(ts); cwfh=new Color(fh); cfg=new Color(fg);
    }
    /** The theme's colour of a name: CFG (text), CBG (background), CWMS, CWBS, CWTS, CWFH; null for others. */
    public Color getColor(String n) {
      switch(n==null?"":n.trim().toUpperCase()) {
        case "CFG": return cfg;
        case "CBG": case "CWBS": return cwbs;
        case "CWMS": return cwms;
        case "CWTS": return cwts;
        case "CWFH": return cwfh;
        default: return null;
      }
    }
  }

  static final Map<String,Theme> THEMES = new LinkedHashMap<>();
  static void def(String n, int ms, int bs, int ts, int fh, int fg) { THEMES.put(n.toUpperCase(),new Theme(n,ms,bs,ts,fh,fg)); }
  static {
    def("Default", 0xA0A0B0,0xD0D0D8,0x606070,0xC00000,0x000000);
    def("DeskTop", 0x8C96AA,0xBEC8DC,0x465064,0xB00000,0x00003C);
    def("WoB",     0x404040,0x181818,0x808080,0xFFFF00,0xFFFFFF);
    def("GoB",     0x003C00,0x001400,0x007800,0xFFFF00,0x00FF00);
    def("BoW",     0xC8C8C8,0xF0F0F0,0x808080,0x0000FF,0x000000);
    def("MnM",     0xC87828,0xFADC78,0x963C14,0x0000C8,0x502800);
    def("Browser", 0xDCDCDC,0xF5F5EB,0xA0A0A0,0x0000EE,0x000000);
    def("Gear1",   0x46648C,0x96AAC8,0x1E3250,0xFFFF80,0x000020);
    def("Gear2",   0x6E7846,0xAAB482,0x3C4623,0x800000,0x141E00);
    def("Gear3",   0x8C3C3C,0xC88C8C,0x501414,0xFFFFFF,0x200000);
    def("Gear4",   0x645A82,0xA096BE,0x32285A,0xFFFF00,0x100828);
    def("Nak",     0xBEB496,0xE6DCBE,0x7D735A,0xB40000,0x28231E);
  }

  public Theme theme = THEMES.get("DEFAULT");
  public final MBox pos = new MBox(0,0,640,400); // drawable area
  public JPanel panel;
  public FontMetrics fm;          // set by open()
  public int status;              // 0 before open, 1 open, -2 closed
  public int px, py;              // last pointer position in the panel
  protected JFrame frame;
  protected final String name;
  protected final MessageHandler mh;
  private Primitive prim;         // whose MQ gets the messages
  private int bdown, bx, by;      // button and point of the current press

  public MWindow(String name, MessageHandler mh, boolean unused) {
    this.name=name; this.mh=mh;
    if(mh instanceof Primitive) prim=(Primitive)mh;
  }

  /** Paints the drawable area; window primitives override this. */
  public void paintComponent(Graphics g) {
    g.setColor(theme.cwbs);
    g.fillRect(0,0,pos.w,pos.h);
  }

  /** The primitive whose queue gets this window's messages. */
  public void addTo(Primitive p) { prim=p; }

  void send(String n, int info, Object data) {
    if(prim!=null&&prim.MQ!=null&&status==1) prim.MQ.put(new Message(n,info,data));
  }

  /** An answer of a menu or prompt: to the handler's queue when it is a primitive, else to the window's. */
  static void answer(MWindow w, MessageHandler h, Message m) {
    if(h instanceof Primitive&&((Primitive)h).MQ!=null) ((Primitive)h).MQ.put(m);
    else if(w!=null&&w.prim!=null&&w.prim.MQ!=null) w.prim.MQ.put(m);
    else if(h!=null) h.processMessage(m);
  }

  static void onEDT(Runnable r) {
    if(SwingUtilities.isEventDispatchThread()) r.run();
    else try { SwingUtilities.invokeAndWait(r); } catch(Exception e) { throw new RuntimeException(e); }
  }

  public void open() {
    onEDT(() -> {
      panel = new JPanel() {
        protected void paintComponent(Graphics g) { MWindow.this.paintComponent(g); }
      };
      panel.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
      panel.setPreferredSize(new Dimension(pos.w,pos.h));
      panel.setFocusable(true);
      MouseAdapter ma = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          px=e.getX(); py=e.getY(); panel.requestFocusInWindow();
          int m=e.getModifiersEx(), l=MouseEvent.BUTTON1_DOWN_MASK, r=MouseEvent.BUTTON3_DOWN_MASK;
          int b = ((m&l)!=0&&(m&r)!=0)||SwingUtilities.isMiddleMouseButton(e) ? 3 : SwingUtilities.isRightMouseButton(e) ? 2 : 1;
          if(bdown==0) { bx=px; by=py; }
          bdown=b;
          send("BUTTON",b,new MBox(px,py,0,0));
        }
        public void mouseReleased(MouseEvent e) { if((e.getModifiersEx()&(MouseEvent.BUTTON1_DOWN_MASK|MouseEvent.BUTTON2_DOWN_MASK|MouseEvent.BUTTON3_DOWN_MASK))==0) bdown=0; }
        public void mouseDragged(MouseEvent e) {
          px=e.getX(); py=e.getY();
          if(bdown!=0) send("DRAG",bdown,new MBox(bx,by,px-bx,py-by));
        }
        public void mouseMoved(MouseEvent e) { px=e.getX(); py=e.getY(); send("POINTER",0,null); }
      };
      panel.addMouseListener(ma);
      panel.addMouseMotionListener(ma);
      panel.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          int k=e.getKeyCode(); char c=e.getKeyChar();
          if(k==KeyEvent.VK_SHIFT||k==KeyEvent.VK_CONTROL||k==KeyEvent.VK_ALT||k==KeyEvent.VK_META) return;
          String t = k==KeyEvent.VK_ENTER ? "Enter" : c!=KeyEvent.CHAR_UNDEFINED&&c>=32&&c!=127 ? ""+c : KeyEvent.getKeyText(k);
          send("KEYPRESS",k,t);
        }
      });
      panel.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          if(panel.getWidth()==pos.w&&panel.getHeight()==pos.h) return;
          resize(0);
          send("RESIZE",0,new MBox(0,0,pos.w,pos.h));
        }
      });
      frame = new JFrame(name);
      frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) { send("EXIT",0,null); }
      });
      frame.setContentPane(panel);
      frame.pack();
      frame.setVisible(true);
      panel.requestFocusInWindow();
      fm = panel.getFontMetrics(panel.getFont());
      status = 1;
    });
  }

  /** Sets the drawable area's size in pixels. */
  public void setSize(int w, int h) {
    onEDT(() -> { pos.w=w; pos.h=h; if(frame!=null) { panel.setPreferredSize(new Dimension(w,h)); frame.pack(); } });
  }

  /** Takes the drawable area's size from the panel. */
  public void resize(int flag) {
    if(panel!=null&&panel.getWidth()>0&&panel.getHeight()>0) { pos.w=panel.getWidth(); pos.h=panel.getHeight(); }
  }

  public void refresh() { if(panel!=null) panel.repaint(); }

  /** Brings the window to the front (de-iconified). */
  public void pop(int flag) {
    if(frame!=null) SwingUtilities.invokeLater(() -> { frame.setExtendedState(Frame.NORMAL); frame.toFront(); });
  }

  /** Picks a theme by name (case ignored); an unknown name keeps the current one. */
  public void setTheme(String n) {
    Theme t = n==null?null:THEMES.get(n.trim().toUpperCase());
    if(t!=null) theme=t;
    refresh();
  }

  public void close() {
    status = -2;
    if(frame!=null) SwingUtilities.invokeLater(frame::dispose);
  }

  /** Draws a vertical slider track at x,y (w by h) with its thumb at fraction f (0..1) of the track. */
  public void drawVSlider(int x, int y, int w, int h, double f, int flags, Graphics g, Theme t) {
    if(h<=0||w<=0) return;
    g.setColor(t.cwts);
    g.fillRect(x,y,w,h);
    int th = Math.min(h,Math.max(2*w,h/20));
    int ty = y+(int)Math.round((Double.isNaN(f)?0:Math.max(0,Math.min(1,f)))*h)-th/2;
    ty = Math.max(y,Math.min(y+h-th,ty));
    g.setColor(t.cfg);
    g.fillRect(x,ty,w,th);
  }
}
