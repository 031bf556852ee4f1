/*
 * Drives the list3 viewer end to end. start runs the subclass L through Shell.run on its own
 * thread and waits for its window. put posts messages straight onto its MQ, and click first sets
 * the pointer position, then posts BUTTON. L keeps every outgoing message, so select reads the
 * SELECT messages in order, and key reads state such as SELROW and NUMCOLS. Every check polls
 * through await because the primitive runs on the other thread; end and start send EXIT, so at
 * most one run is alive.
 */
package nxm.ice.prim;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;

/** list3 run by the runner (Shell.run) in a thread; messages go on its MQ as the window puts them. */
public class list3Test {
  /** list3 as the runner starts it, keeping the messages it sends. */
  public static class L extends list3 {
    /**
     * Each new instance sets this so the test thread finds the one the runner built; volatile
     * because the runner thread writes it and the test thread reads it.
     */
    static volatile L last;
    final List<Message> sent = new CopyOnWriteArrayList<>();
    public L() { last = this; }
    /**
     * Keeping messages instead of sending them lets select check each SELECT in turn.
     */
    public void sendMessage(Message m) { sent.add(m); }
  }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Thread run;
  private L p;

  @BeforeClass public static void display() {
    // The tests need a real window and font metrics, so they are skipped without a display.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    System.setIn(new ByteArrayInputStream(new byte[0])); // no typed lines
  }

  @After public void end() throws Exception {
    if (run != null && run.isAlive()) { put("EXIT", 0, null); run.join(5000); }
  }

  private void start(String... args) throws Exception {
    // The previous run is ended first, since selections calls start twice.
    if (run != null && run.isAlive()) { put("EXIT", 0, null); run.join(5000); }
    // Cleared so the await below can't accept the previous instance.
    L.last = null;
    String[] a = new String[args.length + 1];
    a[0] = L.class.getName();
    System.arraycopy(args, 0, a, 1, args.length);
    // An exception here ends only the runner thread; the test sees it as an await timeout.
    run = new Thread(() -> { try { Shell.run(a); } catch (Exception e) { throw new RuntimeException(e); } });
    run.start();
    // Waits for the window's font metrics, which click and ch need to turn rows and columns into
    // pixels.
    await(() -> L.last != null && L.last.MW != null && L.last.MW.fm != null);
    p = L.last;
  }

  private void put(String name, int info, Object data) { p.MQ.put(new Message(name, info, data)); }

  private Object key(String k) { return p.getKey(k); }

  private static void await(BooleanSupplier c) throws Exception {
    for (long t = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(50))
      assertTrue("timed out", System.currentTimeMillis() < t);
  }

  /**
   * Row height is font height plus 2: a 14-pixel font gives rows 16 pixels apart.
   */
  private int ch() { return p.MW.fm.getHeight() + 2; }

  /** Left button at screen row r, character column x, as the window sends it. */
  private void click(int r, int x, int button) {
    // Column x starts x character widths plus 2 pixels in; py is the middle of row r, e.g. r = 2
    // with 16-pixel rows gives 40.
    p.MW.px = x * p.MW.fm.charWidth('0') + 2;
    p.MW.py = r * ch() + ch() / 2;
    put("BUTTON", button, null);
  }

  /** The SELECT message sent after n messages had been sent. */
  private String select(int n) throws Exception {
    // Message n (0-based) is the (n+1)th sent, so wait for more than n.
    await(() -> p.sent.size() > n);
    assertEquals("SELECT", p.sent.get(n).name);
    return p.sent.get(n).data.toString();
  }

  private String file(String name, String head, ByteBuffer data) throws Exception {
    File f = tmp.newFile(name);
    // Only the bytes put so far (up to position) follow the header text; null data gives a
    // header-only file, as the templates are.
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(head.getBytes()); if (data != null) o.write(data.array(), 0, data.position()); }
    return f.getPath();
  }

  private static ByteBuffer buf(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

  private static ByteBuffer ints(int from, int n) { ByteBuffer b = buf(4 * n); for (int i = 0; i < n; i++) b.putInt(from + i); return b; }

  /** Records R0.. with FREQ i*1.5 and STATE i%3. */
  private String records() throws Exception {
    ByteBuffer b = buf(16 * 40);
    // Each 16-byte record is "R" plus the number left-justified in 7 characters (NAME, bytes 0-7),
    // then the float FREQ at 8 and the int STATE at 12, as the SUBR offsets state.
    for (int i = 0; i < 40; i++) { b.put(String.format("R%-7d", i).getBytes()); b.putFloat(i * 1.5f); b.putInt(i % 3); }
    return file("rec.dat", "TYPE=3000\nRECSIZE=16\nSUBR=NAME,SA,0\nSUBR=FREQ,SF,8\nSUBR=STATE,SL,12\nEND\n", b);
  }

  @Test public void templateModes() throws Exception {
    String tbl = file("Freq.tbl", "FIELDS=2\nFIELD1={SUBR=FREQ,DISPFORM=#0.00,LABEL=Freq,WIDTH=8}\n"
        + "FIELD2={SUBR=STATE,DISPFORM=TOGGLE,LABEL=St,WIDTH=3}\n", null);
    String kw = file("Kw.dat", "TYPE=1000\nFORMAT=SB\nKEYWORDS\nSECTION=XDATALIST\nFIELDS=1\nFIELD=1\nSUBR=FREQ\nDISPFORM=F6.1\nEND\n", null);
    start("FILE=" + records(), "TEMPLATE=auto");
    await(() -> key("NUMCOLS").equals(3));
    click(2, 14, 1); // Freq of record 2: auto gives floats "#.000"
    assertEquals("{TYPE=CELL,ROW=2,COLUMN=2,VALUE=1.500,NAME=FREQ}", select(0));
    put("OPENTEMPLATE", 0, tbl);
    await(() -> key("NUMCOLS").equals(2));
    // Under Freq.tbl FREQ is column 1, and #0.00 shows R1's 1.5 as 1.50.
    click(2, 5, 1);
    assertEquals("{TYPE=CELL,ROW=2,COLUMN=1,VALUE=1.50,NAME=FREQ}", select(1));
    // Column 2 is STATE; R1's STATE is 1 % 3 = 1, which TOGGLE shows as "*".
    click(2, 14, 1);
    assertEquals("{TYPE=CELL,ROW=2,COLUMN=2,VALUE=*,NAME=STATE}", select(2));
    put("OPENTEMPLATE", 0, kw);
    await(() -> key("NUMCOLS").equals(1));
    // The keyword-file template's one column uses F6.1: row 3 holds R2, FREQ 2 * 1.5 = 3.0, padded
    // to the 6 characters "   3.0".
    click(3, 5, 1);
    assertEquals("{TYPE=CELL,ROW=3,COLUMN=1,VALUE=\"   3.0\",NAME=FREQ}", select(3));
    put("OPENTEMPLATE", 0, "auto");
    await(() -> key("NUMCOLS").equals(3));
  }

  @Test public void selections() throws Exception {
    start("FILE=" + records(), "TEMPLATE=" + file("t.tbl", "FIELDS=2\nFIELD1={SUBR=NAME,LABEL=Name,WIDTH=8}\n"
        + "FIELD2={SUBR=FREQ,DISPFORM=#0.0,LABEL=Freq,WIDTH=8}\n", null));
    // Screen row r shows record r-1 below the header row, so row 3 is R2, FREQ 3.0 under #0.0.
    click(3, 14, 1);
    assertEquals("{TYPE=CELL,ROW=3,COLUMN=2,VALUE=3.0,NAME=FREQ}", select(0));
    // A click at character column 1 selects the whole row; VALUE holds the record's template
    // fields.
    click(2, 1, 1);
    assertEquals("{TYPE=ROW,ROW=2,COLUMN=0,VALUE={NAME=R1,FREQ=1.5},NAME=null}", select(1));
    // Row 0 is the header: a click there selects column 1 (NAME) and sets SELCOL.
    click(0, 5, 1);
    assertEquals("{TYPE=COL,ROW=0,COLUMN=1,VALUE=null,NAME=NAME}", select(2));
    assertEquals(1, key("SELCOL"));
    click(3, 14, 3); // two buttons
    assertEquals("{TYPE=ROW,ROW=0,COLUMN=0,VALUE=null,NAME=null}", select(3));
    // SELECTROW sets the row and clears the column, SELECTCOL does the reverse, SELECTCELL sets
    // both and DESELECT clears both.
    put("SELECTROW", 0, 30);
    await(() -> key("SELROW").equals(30) && key("SELCOL").equals(0));
    put("SELECTCOL", 0, 2);
    await(() -> key("SELROW").equals(0) && key("SELCOL").equals(2));
    put("SELECTCELL", 0, "{ROW=4,COL=1}");
    await(() -> key("SELROW").equals(4) && key("SELCOL").equals(1));
    put("DESELECT", 0, null);
    await(() -> key("SELROW").equals(0) && key("SELCOL").equals(0));
    // data list, 4 elements a row: a click gives the row's first element (1-based) and highlights it
    start("FILE=" + file("e.dat", "TYPE=1000\nFORMAT=SL\nEND\n", ints(0, 400)), "/NC=4");
    // With 4 elements a row, screen row r starts at element 4(r-1)+1: row 3 gives 9 and row 20
    // gives 77.
    click(3, 20, 1);
    assertEquals("{TYPE=CELL,ROW=9,COLUMN=1,VALUE=null,NAME=null}", select(0));
    assertEquals(9, key("SELROW"));
    click(20, 20, 1);
    assertEquals("{TYPE=CELL,ROW=77,COLUMN=1,VALUE=null,NAME=null}", select(1));
  }

  @Test public void exits() throws Exception {
    String f = file("e.dat", "TYPE=1000\nFORMAT=SL\nEND\n", ints(0, 10));
    // Under /EXIT=RETURN neither the EXIT message nor a LIST message carrying EXIT ends the run;
    // the Enter key, sent after row 2 is selected, does.
    start("FILE=" + f, "/EXIT=RETURN");
    put("EXIT", 0, null);
    put("LIST", 8, "EXIT");
    put("SELECTROW", 0, 2);
    await(() -> key("SELROW").equals(2));
    assertTrue(run.isAlive());
    put("KEYPRESS", 10, "Enter");
    run.join(5000);
    assertFalse(run.isAlive());
    // /EXIT=MENU is the reverse: Enter leaves the run alive and the LIST EXIT message ends it.
    start("FILE=" + f, "/EXIT=MENU");
    put("KEYPRESS", 10, "Enter");
    put("SELECTROW", 0, 3);
    await(() -> key("SELROW").equals(3));
    assertTrue(run.isAlive());
    put("LIST", 8, "EXIT");
    run.join(5000);
    assertFalse(run.isAlive());
  }

  @Test public void pollShowsGrowth() throws Exception {
    String f = file("g.dat", "TYPE=1000\nFORMAT=SL\nEND\n", ints(0, 3));
    // Three elements, one a row, so screen row 6 is past the data and CURROW reads -1 until the
    // file grows.
    start("FILE=" + f, "/NC=1", "/POLL=1");
    click(6, 20, 1);
    await(() -> key("CURROW").equals(-1));
    Files.write(new File(f).toPath(), ints(3, 10).array(), java.nio.file.StandardOpenOption.APPEND);
    // Clicking inside the condition repeats the click on each try, until polling has shown the
    // appended elements and row 6 gives CURROW 6.
    await(() -> { click(6, 20, 1); return key("CURROW").equals(6); });
  }

  @Test public void theme() throws Exception {
    start("FILE=" + file("e.dat", "TYPE=1000\nFORMAT=SL\nEND\n", ints(0, 10)));
    // The theme is compared by reference, so any new theme object counts as the change.
    Object t0 = p.MW.theme;
    put("THEME", 0, "WoB");
    await(() -> p.MW.theme != t0);
    // An offscreen image the size of the window, repainted on each try until the new colors show.
    BufferedImage im = new BufferedImage(p.MW.pos.w, p.MW.pos.h, BufferedImage.TYPE_INT_RGB);
    // x0 is six character widths from the left; the checks below look at the band from ch to 2*ch.
    int x0 = 6 * p.MW.fm.charWidth('0');
    await(() -> {
      p.MW.paintComponent(im.getGraphics());
      if (im.getRGB(x0 + 1, ch() + 1) != p.MW.theme.cwbs.getRGB()) return false; // cell background
      for (int x = x0; x < x0 + 200; x++)
        for (int y = ch(); y < 2 * ch(); y++) if (im.getRGB(x, y) == p.MW.theme.cfg.getRGB()) return true; // text
      return false;
    });
  }
}
