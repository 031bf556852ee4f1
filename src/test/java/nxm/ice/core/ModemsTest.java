/*
 * Calls the Modems library directly: name lookups, symbol and bit maps, FEC lookup tables, frame
 * sizing and the IFEC decoder. Expected values are computed separately in the test: parity of
 * masked state bits for the convolutional tables, one-bit-neighbour checks for Gray maps, and sets
 * of rounded radii and x levels for constellations. encode and decode form a round trip: encode
 * walks getFECLUT's table from state 0, and decode feeds the coded bits two at a time into IFEC
 * and unpacks the word it returns. Messages printed for unknown names or odd settings are captured
 * through FiltersTest.printed.
 */
package nxm.ice.core;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** The Modems library called directly on made input. */
public class ModemsTest {

  /**
   * 1 when v has an odd number of set bits.
   */
  static int par(int v) { return Integer.bitCount(v) & 1; }

  @Test public void namesGiveIds() {
    assertEquals(1, Modems.getModID("CW"));
    assertEquals(5, Modems.getModID("qpsk"));
    assertEquals(21, Modems.getModID("1024QAM"));
    assertEquals(0, Modems.getFecID("NONE"));
    assertEquals(12, Modems.getFecID("V27P23"));
    assertEquals(30, Modems.getFecID("DTCM23"));
    assertEquals(2, Modems.getMapID("BRGC"));
    assertEquals(8, Modems.getMapID("BRGCNT"));
    String s = FiltersTest.printed(() -> {
      // Unknown names return -2 and print one line each.
      assertEquals(-2, Modems.getModID("QAM3"));
      assertEquals(-2, Modems.getFecID("V28"));
      assertEquals(-2, Modems.getMapID("GRAY"));
    });
    assertEquals("Unknown MOD type=QAM3\nUnknown FEC type=V28\nUnknown MAP type=GRAY\n", s);
  }

  /** Points of getSymbolMap's table for mod at amp, with the ids of its radii and x levels. */
  static int points(int mod, double amp, Set<Long> radii, Set<Long> xs) {
    float[] x = new float[1024], y = new float[1024];
    int o = Modems.getSymbolMap(mod, -1, amp, 0, 1, x, y);
    Set<Long> pts = new HashSet<>();
    for (int i = 0; i < (1 << o); i++) {
      // Rounds to 1e-4 and folds x and y into one key, so two points count as the same only if
      // both match.
      pts.add(Math.round(x[i] * 1e4) * 100000 + Math.round(y[i] * 1e4));
      radii.add(Math.round(Math.hypot(x[i], y[i]) * 1e4));
      xs.add(Math.round(x[i] * 1e4));
    }
    // The table's 1 << o points must all differ.
    assertEquals("distinct points of " + mod, 1 << o, pts.size());
    return o;
  }

  @Test public void bitsGridAndSnrPerMod() {
    // Bits per symbol is the table's width; the grid factor counts the rings (APSK, 8QAM) or
    // half the levels on an axis (QAM).
    for (int mod = 2; mod <= 21; mod++) {
      Set<Long> r = new TreeSet<>(), xs = new TreeSet<>();
      // Mods 2 and 3 only have their width checked; the others also collect radii and x levels.
      int o = mod < 4 ? Modems.getSymbolMap(mod, 2, 1, 0.5, 1, new float[64], new float[64]) : points(mod, 1, r, xs);
      assertEquals("mod " + mod, Modems.getBitsPerSym(mod), o);
      // e.g. mod 11 has two rings, so its grid factor is 2.
      if (mod >= 11 && mod <= 14) assertEquals("mod " + mod, Modems.getGridSF(mod), r.size());
      // e.g. mod 15 has four x levels, so its grid factor is 2.
      if (mod >= 15) assertEquals("mod " + mod, 2 * Modems.getGridSF(mod), xs.size());
    }
    // Unknown id -2 gets defaults: grid 1 and 6 dB.
    assertEquals(1, Modems.getGridSF(-2));
    assertEquals(2, Modems.getBitsPerSym(1));
    assertEquals(6, Modems.getMinSNR(4), 0);
    assertEquals(9, Modems.getMinSNR(9), 0);
    assertEquals(40, Modems.getMinSNR(21), 0);
    assertEquals(6, Modems.getMinSNR(-2), 0);
  }

  @Test public void mapsAndBitRev() {
    // bitRev reverses the low n bits: 001 → 100 = 4, 110 → 011 = 3, and 9 keeps only 001, giving 4
    // again.
    assertEquals(4, Modems.bitRev(3, 1));
    assertEquals(3, Modems.bitRev(3, 6));
    assertEquals(4, Modems.bitRev(3, 9));
    for (int i = 0; i < 16; i++) {
      // Map type 1 is plain bit reversal.
      assertEquals(Modems.bitRev(4, i), Modems.getMap(1, 4, i));
      // Gray maps: ring neighbours differ in one bit.
      assertEquals(1, Integer.bitCount(Modems.getMap(2, 4, i) ^ Modems.getMap(2, 4, (i + 1) & 15)));
      // Index i is read as row i >> 2 and column i & 3 of a 4×4 grid.
      int r = i >> 2, c = i & 3, m = Modems.getMapXY(2, 4, r, c, 0);
      if (c < 3) assertEquals(1, Integer.bitCount(m ^ Modems.getMapXY(2, 4, r, c + 1, 0)));
      if (r < 3) assertEquals(1, Integer.bitCount(m ^ Modems.getMapXY(2, 4, r + 1, c, 0)));
      // Types 4, 5 and 6 are type 2 flipped by row, by column and by both.
      assertEquals(Modems.getMapXY(2, 4, 3 - r, c, 0), Modems.getMapXY(4, 4, r, c, 0));
      assertEquals(Modems.getMapXY(2, 4, r, 3 - c, 0), Modems.getMapXY(5, 4, r, c, 0));
      assertEquals(Modems.getMapXY(2, 4, 3 - r, 3 - c, 0), Modems.getMapXY(6, 4, r, c, 0));
      // Type 7 is the mapBT entry, bit-reversed.
      assertEquals(Modems.bitRev(4, Modems.mapBT[i]), Modems.getMapXY(7, 4, r, c, 0));
    }
    int[] ib = new int[8], nt = new int[8];
    for (int i = 0; i < 8; i++) { ib[i] = Modems.getMap(3, 3, i); nt[i] = Modems.getMap(8, 3, i); }
    assertArrayEquals(new int[] {0, 4, 6, 2, 1, 5, 7, 3}, ib);
    assertArrayEquals(new int[] {0, 3, 7, 5, 1, 2, 6, 4}, nt);
    assertEquals(Modems.bitRev(5, 9), Modems.getMapXY(2, 5, 1, 1, 9));
  }

  @Test public void symbolMapsRingGridCross() {
    Set<Long> r = new TreeSet<>(), xs = new TreeSet<>();
    float[] x = new float[16], y = new float[16];
    // Mod 9 gives 8 points on a ring of radius 1.414 at odd multiples of π/8, placed by Gray map
    // 2.
    assertEquals(3, Modems.getSymbolMap(9, 2, 2.0, 0, 1, x, y));
    for (int i = 0; i < 8; i++) {
      int m = Modems.getMap(2, 3, i);
      assertEquals(1.414 * Math.cos(Math.PI * (i + 0.5) / 4), x[m], 1e-5);
      assertEquals(1.414 * Math.sin(Math.PI * (i + 0.5) / 4), y[m], 1e-5);
    }
    points(11, 1, r, xs);
    // Radii ×1e4: two rings, at 0.2918 and 0.75.
    assertEquals(new TreeSet<>(List.of(2918L, 7500L)), r);
    r.clear();
    points(12, 1.2, r, xs);
    // At amp 1.2 there are three rings, the outer at 1.0.
    assertEquals(new TreeSet<>(List.of(2326L, 5884L, 10000L)), r);
    r.clear();
    // 8QAM: both rings scale with amp.
    points(14, 2, r, xs);
    // At amp 2 the rings are 0.6144 and 1.4784.
    assertEquals(new TreeSet<>(List.of(6144L, 14784L)), r);
    xs.clear();
    points(15, 1, r, xs);
    // 16 points with x at ±0.25 and ±0.75.
    assertEquals(new TreeSet<>(List.of(-7500L, -2500L, 2500L, 7500L)), xs);
    // Crosses: 6x6 less 4 corners, 12x12 less 16.
    float[] cx = new float[128], cy = new float[128];
    assertEquals(5, Modems.getSymbolMap(16, 2, 1.0, 0, 1, cx, cy));
    // 32 points, none with both |x| and |y| over 0.8, so the corners are left out.
    for (int i = 0; i < 32; i++) assertFalse(Math.abs(cx[i]) > 0.8 && Math.abs(cy[i]) > 0.8);
    points(16, 1, r, xs);
    points(18, 1, r, xs);
    Arrays.fill(x, 9);
    // Mod 22 gives width 0 and leaves x untouched.
    assertEquals(0, Modems.getSymbolMap(22, 2, 1.0, 0, 1, x, y));
    assertEquals(9, x[0], 0);
  }

  @Test public void genLUTAndFECLUT() {
    int[] lut = new int[8 << 9], pf = new int[8];
    // Fields as encode reads them: puncture period 1, state mask 0x7f in bits 16 to 27, and 2
    // coded bits in bits 8 to 15.
    assertEquals(0x007f0201, Modems.getFECLUT(10, 0, lut, pf));
    // For state s, bit 1 is the parity of s & 79 and bit 0 the parity of s & 109.
    for (int s = 0; s < 128; s++) assertEquals((par(s & 79) << 1) | par(s & 109), lut[s]);
    // V27P34 (531 = codes 3,1,2): both bits, then k0 alone, then k1 alone.
    assertEquals(0x207f0201, Modems.getFECLUT(13, 0, lut, pf));
    for (int s = 0; s < 128; s++) {
      // Row 1 (offset 512) keeps only the 109 parity and row 2 (offset 1024) only the 79 one, each
      // flagged 0x100 as punctured.
      assertEquals(0x100 | par(s & 109), lut[512 | s]);
      assertEquals(0x100 | par(s & 79), lut[1024 | s]);
    }
    assertArrayEquals(new int[] {0, 10, 9}, Arrays.copyOf(pf, 3));
    // With 0x31 as the second argument, code 12 has a period of 2.
    assertEquals(0x107f0201, Modems.getFECLUT(12, 0x31, lut, pf));
    assertArrayEquals(new int[] {10, 0}, Arrays.copyOf(pf, 2));
    // Null tables are allowed and only the info word is returned; code 18 has a 9-bit state mask.
    assertEquals(0x01ff0201, Modems.getFECLUT(18, 0, null, null));
    // Code 28 sends three coded bits a step.
    assertEquals(0x007f0302, Modems.getFECLUT(28, 0, null, null));
    assertEquals(0x00000201, Modems.getFECLUT(1, 0, lut, null));
    // REP2: a data bit of 1 gives both coded bits set, 3.
    assertEquals(3, lut[1]);
    assertEquals(0x00010101, Modems.getFECLUT(0, 0, null, null));
    // Unhandled code 3 prints a message and returns the same word as NONE.
    String s = FiltersTest.printed(() -> assertEquals(0x00010101, Modems.getFECLUT(3, 0, null, null)));
    assertEquals("Unhandled FEC algorithm index=3 \n", s);
    assertEquals(0x207f0201, Modems.genLUT(7, 109, 79, false, 1, 2, 3, 0x413, lut, pf));
    // genLUT's row 2 here holds both parity bits, without the punctured flag.
    assertEquals((par(5 & 109) << 1) | par(5 & 79), lut[1024 | 5]);
  }

  @Test public void frameSizes() {
    // QPSK, V27P23, 8-bit words: 2*fs coded bits must hold whole 3-bit cycles of 2 data bits.
    String s = FiltersTest.printed(() -> {
      int f = Modems.getFrameFor("QPSK", "V27P23", 8, 1000);
      // QPSK sends 2·996 = 1992 coded bits, 664 cycles of 3, giving 1328 data bits or 166 bytes;
      // 997 to 1000 give coded counts not divisible by 3.
      assertEquals((2 << 28) | (1 << 24) | (2 << 20) | (2 << 16) | 996, f);
      assertEquals(996, Modems.getFrameAWG(f));
      assertEquals(1328, Modems.getFrameFEC(f));
    });
    assertEquals("RFP Frame: ask=1000 use=996\n", s);
    assertEquals(192, Modems.getFrameAWG(Modems.getFrameFor("16QAM", "V27P34", 16, 200)));
    // When no size fits, a message is printed and the size asked for is kept.
    s = FiltersTest.printed(() -> assertEquals(25, Modems.getFrameAWG(Modems.getFrameFor("QPSK", "NONE", 8, 25))));
    assertTrue(s, s.startsWith("Problem finding frame size for bps=2 word=8"));
    // The ratio is coded bits per data bit: 2 for V27, 3/2 for V27P23 and 4/3 for V27P34.
    assertEquals(2.0, Modems.getFECratio(10), 0);
    assertEquals(1.5, Modems.getFECratio(12), 0);
    assertEquals(4 / 3.0, Modems.getFECratio(13), 1e-12);
  }

  /** Encodes d with getFECLUT's table for fec from state 0, sending k0 before k1. */
  static List<Integer> encode(int fec, int[] d) {
    int[] lut = new int[8 << 9];
    // plen comes from the top 4 bits, the state mask from bits 16 to 27 and the coded-bit count
    // from bits 8 to 15.
    int io = Modems.getFECLUT(fec, 0, lut, null), plen = (io >>> 28) + 1, s = 0;
    List<Integer> o = new ArrayList<>();
    for (int i = 0; i < d.length; i++) {
      s = ((s << 1) & (io >> 16) & 0xfff) | d[i];
      int e = lut[((i % plen) << 9) | s];
      // A punctured step sends one bit; otherwise it sends the count of bits, lowest first, so k0
      // goes before k1.
      for (int k = 0; k < ((e & 0x100) != 0 ? 1 : (io >> 8) & 0xff); k++) o.add((e >> k) & 1);
    }
    return o;
  }
  /** Feeds c two bits a call; returns the decoded bits, then the error count. */
  static List<Integer> decode(int fec, int vflg, List<Integer> c) {
    Modems.IFEC f = new Modems.IFEC(7);
    f.open(fec, 0, vflg);
    List<Integer> o = new ArrayList<>();
    int errs = 0;
    // Bits go in pairs; an odd last bit is not fed.
    for (int i = 0; i + 1 < c.size(); i += 2) {
      // The result holds decoded bits from bit 0, their count in bits 16 to 23 and an error count
      // in the top 8 bits.
      int r = f.process(c.get(i) | (c.get(i + 1) << 1), 2);
      for (int k = 0; k < ((r >> 16) & 0xff); k++) o.add((r >> k) & 1);
      errs += r >>> 24;
    }
    o.add(errs);
    return o;
  }

  @Test public void ifecDecodesTableAndViterbi() {
    Random r = new Random(7);
    int[] d = new int[160];
    List<Integer> want = new ArrayList<>();
    for (int i = 0; i < d.length; i++) want.add(d[i] = r.nextInt(2));
    // Table path (flag bit 7): REP2, V27, and punctured V27P23/P34 (the last lone bit stays queued).
    for (int fec : new int[] {1, 10, 12, 13}) {
      List<Integer> o = decode(fec, 0x80, encode(fec, d));
      // Clean input must give no errors.
      assertEquals("fec " + fec, 0, (int) o.remove(o.size() - 1));
      assertEquals("fec " + fec, want.subList(0, o.size()), o);
      // At most one trailing bit may be held back, so at least 159 of 160 come out.
      assertTrue(o.size() >= 159);
    }
    // A flipped k0 is flagged and still decoded.
    List<Integer> c = encode(10, d);
    // Even positions are k0 bits, so this flips k0 of step 20.
    c.set(40, 1 - c.get(40));
    List<Integer> o = decode(10, 0x80, c);
    assertEquals(1, (int) o.remove(o.size() - 1));
    assertEquals(want, o);
    // TCM (flag bit 2): uncoded bit u picks the table's column and goes out as bit 2; u, d come back.
    int[] lut = new int[8 << 9];
    Modems.getFECLUT(28, 0, lut, null);
    List<Integer> t = new ArrayList<>(), tw = new ArrayList<>();
    for (int i = 0, s = 0; i < d.length; i++) {
      // u is taken from 7 places further on in d.
      int u = d[(i + 7) % d.length];
      s = ((s << 1) & 127) | d[i];
      // Row u picks the table's column; its three bits are sent lowest first.
      for (int k = 0; k < 3; k++) t.add((lut[(u << 9) | s] >> k) & 1);
      tw.add(u); tw.add(d[i]);
    }
    // 0x84 sets flag bits 7 and 2, the table path with TCM.
    o = decode(28, 0x84, t);
    o.remove(o.size() - 1);
    assertEquals(tw, o);
    // Viterbi (flag bit 6): a bit comes out from the 48th step on.
    o = decode(12, 0x40, encode(12, d));
    o.remove(o.size() - 1);
    // 159 decodable bits less the 47 steps before output starts leave 112.
    assertEquals(want.subList(0, 159 - 47), o);
  }
}
