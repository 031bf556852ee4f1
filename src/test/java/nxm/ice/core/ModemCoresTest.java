/*
 * Runs the FMC, REC, MFPP and UDP2DAT cores through CoreRun and builds each expected output in the
 * test. pack and unpack move between int arrays and LSB-first bit streams, symbols reads the
 * modulator's table from Modems.getSymbolMap, encode walks getFECLUT's table as a convolutional
 * encoder, and vrt and cat assemble packet streams. Each test packs an input, runs one core with a
 * key string, reads the buffer back as bits or ints and compares it element by element. The FMC
 * generator and UDP2DAT fill tests also check how a run ends when the core writes output without
 * using input, with timeouts as a bound.
 */
package nxm.ice.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import org.junit.Test;

import nxm.ice.lib.CoreLibrary;
import nxm.ice.prim.CoreRun;
import nxm.sys.lib.Shell;

/** FMC, REC, MFPP and UDP2DAT run through the core runner on made input. */
public class ModemCoresTest {

  static int[] bits(int n, long seed) {
    // Seeded, so each test gets the same bits every run.
    Random r = new Random(seed);
    int[] b = new int[n];
    for (int i = 0; i < n; i++) b[i] = r.nextInt(2);
    return b;
  }
  /** Values of w bits each, packed LSB first. */
  static byte[] pack(int[] v, int w) {
    // Rounds up to whole bytes: 96 one-bit values take 12 bytes, and 4-bit soft values go two to a
    // byte.
    byte[] o = new byte[(v.length * w + 7) / 8];
    // Stream bit i goes to bit i&7 of byte i>>3 and comes from bit i%w of value i/w, so each
    // value's low bit goes first.
    for (int i = 0; i < v.length * w; i++) o[i >> 3] |= ((v[i / w] >> (i % w)) & 1) << (i & 7);
    return o;
  }
  static int[] unpack(ByteBuffer b) {
    int[] v = new int[8 * b.remaining()];
    // Absolute gets leave the buffer's position where it was.
    for (int i = 0; i < v.length; i++) v[i] = (b.get(i >> 3) >> (i & 7)) & 1;
    return v;
  }
  static int[] ints(ByteBuffer b) {
    int[] v = new int[b.remaining() / 4];
    // Relative reads in the buffer's byte order, consuming it.
    for (int i = 0; i < v.length; i++) v[i] = b.getInt();
    return v;
  }
  static int[] head(int[] v, int n) { return java.util.Arrays.copyOf(v, n); }

  // ---- FMC ----

  /** The CI words of getSymbolMap's table for mod (BRGC map). */
  static int[] symbols(int mod) {
    float[] x = new float[1024], y = new float[1024];
    // The return is the bits per symbol, so the table holds 1 << o points.
    int o = Modems.getSymbolMap(mod, 2, 1.0, 1, 1, x, y);
    int[] t = new int[1 << o];
    // x goes in the low 16 bits and y in the high 16; the mask stops a negative x's sign bits from
    // filling y's half.
    for (int i = 0; i < t.length; i++) t[i] = (CoreLibrary.F2I(x[i]) & 0xFFFF) | (CoreLibrary.F2I(y[i]) << 16);
    return t;
  }
  /** The symbol of each w bits of b (LSB first). */
  static int[] mapped(int[] b, int w, int[] t) {
    int[] s = new int[b.length / w];
    // Symbol k is built from bits k·w onward, the first bit lowest.
    for (int k = 0; k < s.length; k++) for (int j = 0; j < w; j++) s[k] |= b[k*w + j] << j;
    for (int k = 0; k < s.length; k++) s[k] = t[s[k]];
    return s;
  }

  @Test public void fmcMapsBitsOntoTheConstellation() throws Exception {
    int[] b = bits(96, 1);
    String[] mods = {"BPSK", "QPSK", "8PSK", "16QAM"};
    // Bits per symbol 1 to 4 all divide 96, so no symbol is left partial.
    int[] ids = {4, 5, 9, 15}, bps = {1, 2, 3, 4};
    for (int m = 0; m < 4; m++) {
      ByteBuffer o = CoreRun.run("FMC", "SB", pack(b, 1), "{MOD=" + mods[m] + ",SCR=NONE}", "CI");
      assertArrayEquals(mods[m], mapped(b, bps[m], symbols(ids[m])), ints(o));
    }
  }

  @Test public void fmcScramblesFramesAndGenerates() throws Exception {
    int[] b = bits(96, 2), t = symbols(4);
    // SCR defaults to LRS without FEC: each symbol XORs the low bit of an entry of 8 register steps.
    int lrs = ~123456;
    int[] s = new int[96];
    for (int k = 0; k < 96; k++) {
      // Eight steps per symbol, each shifting in the complement of the XOR of bits 0, 1, 5 and 25.
      for (int j = 0; j < 8; j++) lrs = (lrs << 1) | (1 ^ (lrs & 1) ^ ((lrs >> 1) & 1) ^ ((lrs >> 5) & 1) ^ ((lrs >> 25) & 1));
      // BPSK's table has two entries, so only the data bit XOR the register's low bit picks the
      // symbol.
      s[k] = t[(b[k] ^ lrs) & 1];
    }
    assertArrayEquals(s, ints(CoreRun.run("FMC", "SB", pack(b, 1), "{MOD=BPSK}", "CI")));
    // RFP=ICE: each frame of 40 symbols follows the 32 bits of the sync word 1368206978.
    int[] f = ints(CoreRun.run("FMC", "SB", pack(b, 1), "{MOD=BPSK,RFP=ICE,SCR=NONE,FRAME=40}", "CI"));
    // 96 bits make three frames of up to 40 symbols, the last only 16, each after 32 sync symbols:
    // 3·32 + 96 = 192.
    assertEquals(3 * 32 + 96, f.length);
    for (int k = 0; k < f.length; k++) {
      // Every frame is 32 sync plus 40 data symbols, 72 in all; e.g. k = 100 is sync bit 28 of
      // frame 1, and k = 110 is b[40 + 6] = b[46].
      int p = k % 72;
      assertEquals("symbol " + k, p < 32 ? t[(1368206978 >> p) & 1] : t[b[k / 72 * 40 + p - 32]], f[k]);
    }
    // BPW=0 with no IN generates: din steps 0x5555>>6 per symbol; /OSIZE ends the run.
    File out = new File(CoreRun.tmp(), "gen.dat");
    // Calls the core command through Shell with no IN, so FMC generates its own data; /OSIZE=100
    // gives the run its end.
    Shell.run(new String[] {"core", "NAME=FMC", "OUT=" + out, "KEYS={MOD=QPSK,BPW=0,SCR=NONE}", "/OSIZE=100", "/OFMT=CI"});
    int[] g = ints(CoreRun.read(out.getPath())), q = symbols(5);
    assertTrue(g.length >= 100);
    // 341 = 0x5555 >> 6, and its low two bits pick the QPSK symbol: k = 1, 2, 3 give 1, 2 and 3
    // (1023 & 3).
    for (int k = 0; k < 100; k++) assertEquals(q[(341 * k) & 3], g[k]);
  }

  @Test(timeout = 60000) public void fmcGeneratorGivenInEndsOnceInIsUsedUp() throws Exception {
    // BPW=0 reads no input: the run ends at the second pass that loads and uses none, a few buffers out.
    int n = ints(CoreRun.run("FMC", "SB", pack(bits(96, 3), 1), "{MOD=QPSK,BPW=0}", "CI")).length;
    // Bounds the output at 3 × 2^14 words so a run that does not end fails here or on the timeout.
    assertTrue(n > 0 && n <= 3 * (1 << 14));
  }

  // ---- REC ----

  /** The V27 code (fec 10) or V27P23 (12) of getFECLUT's table, from state 0. */
  static int[] encode(int fec, int[] d) {
    int[] lut = new int[1 << 14], pf = new int[8], o = new int[2 * d.length];
    // The top 4 bits of the returned word give the puncture period less one, e.g. 0x207f0201 gives
    // 3.
    int plen = (Modems.getFECLUT(fec, 0, lut, pf) >>> 28) + 1, n = 0, s = 0;
    for (int i = 0; i < d.length; i++) {
      // A 7-bit state with the newest data bit at bit 0.
      s = ((s << 1) | d[i]) & 127;
      // Each puncture phase has its own row of 512 entries, chosen by i % plen.
      int e = lut[((i % plen) << 9) | s];
      o[n++] = e & 1;
      // An entry with 0x100 set is a punctured step that sends only bit 0.
      if ((e & 0x100) == 0) o[n++] = (e >> 1) & 1;
    }
    return head(o, n);
  }

  @Test public void recPassesDecodesAndDescrambles() throws Exception {
    int[] d = bits(160, 3);
    // With FEC=NONE the bits pass through unchanged.
    assertArrayEquals(d, unpack(CoreRun.run("REC", "SB", pack(d, 1), "{FEC=NONE}", "SB")));
    assertArrayEquals(d, unpack(CoreRun.run("REC", "SB", pack(encode(10, d), 1), "{FEC=V27,FMT=Hard}", "SB")));
    // A punctured step reads one bit; the last step's lone bit is short of a 2-bit read, so 159 come out.
    int[] p = unpack(CoreRun.run("REC", "SB", pack(encode(12, d), 1), "{FEC=V27P23,FMT=Hard}", "SB"));
    // Output comes in whole bytes, so 159 bits fill 19 bytes and 152 bits are compared.
    assertArrayEquals(head(d, 152), p);
    // A flipped bit fails one 32-symbol check: decoding goes on, and the error is counted once.
    int[] c = encode(10, d);
    c[100] ^= 1;
    ByteBuffer[] o = new ByteBuffer[1];
    // The Runnable cannot throw checked exceptions, so a failure is rethrown as AssertionError and
    // the result is passed out through o[0].
    String log = FiltersTest.printed(() -> {
      try { o[0] = CoreRun.run("REC", "SB", pack(c, 1), "{FEC=V27,FMT=Hard}", "SB"); } catch (Exception e) { throw new AssertionError(e); }
    });
    assertArrayEquals(d, unpack(o[0]));
    assertTrue(log, log.endsWith("errors=1\n"));
    // V35: y[n] = x[n]^x[n-3]^x[n-20] (no run of 32 repeats in random bits).
    int[] y = unpack(CoreRun.run("REC", "SB", pack(d, 1), "{SCR=V35}", "SB"));
    for (int n = 0; n < d.length; n++)
      assertEquals("bit " + n, d[n] ^ (n >= 3 ? d[n-3] : 0) ^ (n >= 20 ? d[n-20] : 0), y[n]);
  }

  @Test public void recViterbiCorrectsFlippedBits() throws Exception {
    // 200 data bits then 56 zeros make 256.
    int[] d = bits(200, 4), dt = java.util.Arrays.copyOf(d, 256); // 56 zero tail bits flush the traceback
    for (int fec : new int[] {10, 12}) {
      String f = (fec == 10) ? "V27" : "V27P23";
      int[] c = encode(fec, dt), soft = new int[c.length];
      // Five coded bits are flipped, all inside the coded stream for both codes.
      for (int k : new int[] {10, 50, 120, 200, 300}) c[k] ^= 1;
      // Soft: 4-bit values, 12 for a sure 1 and 3 for a sure 0; the flipped bits come weak (7 or 8).
      for (int k = 0; k < c.length; k++) soft[k] = c[k] == 1 ? 12 : 3;
      // Values of 7 and 8 sit on each side of the middle of the 0 to 15 range, so the decoder gets
      // little confidence from them.
      for (int k : new int[] {10, 50, 120, 200, 300}) soft[k] = c[k] == 1 ? 8 : 7;
      // Only the first 200 outputs, the data without the tail, are compared.
      assertArrayEquals(f, d, head(unpack(CoreRun.run("REC", "SB", pack(c, 1), "{FEC=" + f + ",FMT=VHard}", "SB")), 200));
      assertArrayEquals(f, d, head(unpack(CoreRun.run("REC", "SB", pack(soft, 4), "{FEC=" + f + ",FMT=VSoft}", "SB")), 200));
    }
    // SCR=V35 descrambles the decoded bits (sent scrambled as x[n] = d[n]^x[n-3]^x[n-20]).
    int[] x = new int[dt.length];
    // The scrambler feeds back its own output, x[n-3] and x[n-20], so it is built in order of n.
    for (int n = 0; n < x.length; n++) x[n] = dt[n] ^ (n >= 3 ? x[n-3] : 0) ^ (n >= 20 ? x[n-20] : 0);
    assertArrayEquals(d, head(unpack(CoreRun.run("REC", "SB", pack(encode(10, x), 1), "{FEC=V27,FMT=VHard,SCR=V35}", "SB")), 200));
  }

  // ---- MFPP ----

  static int[] mfpp(String keys, float[]... frames) throws Exception {
    // 32 floats of 4 bytes, 128 bytes a frame, in little-endian order.
    ByteBuffer in = ByteBuffer.allocate(128 * frames.length).order(ByteOrder.LITTLE_ENDIAN);
    for (float[] f : frames) for (float v : f) in.putFloat(v);
    return ints(CoreRun.run("MFPP", "SF", in.array(), "{FRAME=32,WIDTH=5," + keys + "}", "SL"));
  }
  static float[] frame(int... peaks) {
    float[] f = new float[32];
    java.util.Arrays.fill(f, 1);
    // Pairs of (bin, value) rise above a background of 1.
    for (int i = 0; i < peaks.length; i += 2) f[peaks[i]] = peaks[i+1];
    return f;
  }
  /** Hit words: end bin << 16 | start bin, then the metric's float bits. */
  static int[] hits(int... v) {
    int[] o = new int[v.length / 3 * 2];
    for (int i = 0; i < v.length / 3; i++) {
      // hits takes start bin, end bin and metric for each hit.
      o[2*i] = (v[3*i+1] << 16) | v[3*i];
      o[2*i+1] = Float.floatToRawIntBits(v[3*i+2]);
    }
    return o;
  }

  @Test public void mfppListsHits() throws Exception {
    float[] a = frame(8, 3, 20, 6, 26, 4);
    int[] o = mfpp("NTOP=2", a);
    // 32 echoed words then 2 hits of 2 words each.
    assertEquals(36, o.length);
    assertEquals(Float.floatToRawIntBits(6), o[20]); // the input is echoed first
    assertArrayEquals(hits(8, 9, 3, 20, 21, 6), java.util.Arrays.copyOfRange(o, 32, 36));
    // Without Sort the two hits kept are the first in bin order (bins 8 and 20); with Sort they
    // are the two largest, highest first (6, then 4).
    assertArrayEquals(hits(20, 21, 6, 26, 27, 4), java.util.Arrays.copyOfRange(mfpp("NTOP=2,FLAGS=Sort", a), 32, 36));
    // Strip drops the echo, Tag adds (hit count, total metric); each frame's list is its own.
    float[] b = frame(14, 5);
    // Each frame gives NTOP=3 hit slots, unused slots zeroed, then the tag: 3 hits totalling 3 + 6
    // + 4 = 13 for a, one hit of 5 for b, and nothing for the empty frame.
    int[] t = mfpp("NTOP=3,FLAGS=\"Strip,Tag\"", a, b, frame());
    assertArrayEquals(concat(hits(8, 9, 3, 20, 21, 6, 26, 27, 4), new int[] {3, Float.floatToRawIntBits(13)},
        hits(14, 15, 5, 0, 0, 0, 0, 0, 0), new int[] {1, Float.floatToRawIntBits(5)},
        hits(0, 0, 0, 0, 0, 0, 0, 0, 0), new int[] {0, 0}), t);
  }
  static int[] concat(int[]... v) {
    int n = 0, k = 0;
    for (int[] x : v) n += x.length;
    int[] o = new int[n];
    for (int[] x : v) for (int y : x) o[k++] = y;
    return o;
  }

  // ---- UDP2DAT ----

  /** A VRT packet with stream id, time stamps (tsi seconds, tsf picoseconds) and a trailer; 16-bit big-endian samples. */
  static byte[] vrt(int seq, int tsf, int[] words) {
    // 20 header bytes, the payload and a 4-byte trailer; ByteBuffer writes big-endian by default.
    ByteBuffer p = ByteBuffer.allocate(24 + 4 * words.length);
    // The first word carries the top byte 0x14, seq in bits 16 up and the packet length in 32-bit
    // words, followed by stream id 5 and integer seconds 1000.
    p.putInt((0x14 << 24) | (seq << 16) | (p.capacity() / 4)).putInt(5).putInt(1000).putInt(0).putInt(tsf);
    // Each word goes as two 16-bit halves, low half first, and must come back as the original
    // word.
    for (int w : words) p.putShort((short) w).putShort((short) (w >> 16));
    return p.putInt(0xdeadbeef).array();
  }
  static byte[] cat(byte[]... v) {
    // 1100 bytes a packet is room enough: the largest packet here is 24 + 400 = 424 bytes.
    ByteBuffer o = ByteBuffer.allocate(v.length * 1100);
    for (byte[] x : v) o.put(x);
    return java.util.Arrays.copyOf(o.array(), o.position());
  }
  static int[] words(int p, int n) {
    int[] w = new int[n];
    // Word k of packet p has k in the high half and p·1000 + k + 1 in the low half, so every word
    // is distinct and nonzero.
    for (int k = 0; k < n; k++) w[k] = (k << 16) | (p * 1000 + k + 1);
    return w;
  }

  @Test public void udp2datGivesPayloads() throws Exception {
    int[] w0 = words(0, 8), w1 = words(1, 8), w2 = words(2, 8);
    // The three payloads must come out back to back in order.
    int[] o = ints(CoreRun.run("UDP2DAT", "SB", cat(vrt(0, 0, w0), vrt(1, 0, w1), vrt(2, 0, w2)), "{STARTUP=0}", "SL"));
    assertArrayEquals(concat(w0, w1, w2), o);
    // ICE: 64-byte header, count and bytes per atom give the payload; SDDS (PT=SDDS): 56 + 1024 bytes.
    ByteBuffer ice = ByteBuffer.allocate(64 + 32).order(ByteOrder.LITTLE_ENDIAN);
    // The payload of eight 4-byte words starts right after the 64-byte header.
    ice.putInt(0x676665).putInt(0).putInt(8).putInt(5 << 16).putInt(4 << 24).position(64);
    for (int w : w0) ice.putInt(w);
    assertArrayEquals(w0, ints(CoreRun.run("UDP2DAT", "SB", ice.array(), "{STARTUP=0}", "SL")));
    ByteBuffer sdds = ByteBuffer.allocate(1080).order(ByteOrder.LITTLE_ENDIAN);
    // The payload starts at byte 56: 256 words, 1024 bytes, for 1080 in all.
    sdds.put((byte) 0x80).position(56);
    int[] ws = words(3, 256);
    for (int w : ws) sdds.putInt(w);
    assertArrayEquals(ws, ints(CoreRun.run("UDP2DAT", "SB", sdds.array(), "{PT=SDDS,STARTUP=0}", "SL")));
  }

  @Test(timeout = 60000) public void udp2datFillPadsGaps() throws Exception {
    // 100 words a packet at 1e7 words/s is 1e7 ps; packet 2 is missing, and Time fills its span with PAD words.
    int[][] w = new int[5][];
    for (int p = 0; p < 5; p++) w[p] = words(p, 100);
    // tsf steps 1e7 ps a packet; sequence 2 at 2e7 is left out.
    byte[] in = cat(vrt(0, 0, w[0]), vrt(1, 10000000, w[1]), vrt(3, 30000000, w[3]), vrt(4, 40000000, w[4]));
    // /OSIZE=600 sets where the filled output ends, since Fill keeps producing after the input
    // runs out.
    int[] o = ints(CoreRun.run("UDP2DAT", "SB", in, "{FLAGS=\"Fill,Time\",PAD=257,STARTUP=0,CTIME=1000}", "SL", "/OSIZE=600"));
    int[] pad = new int[100];
    java.util.Arrays.fill(pad, 257); // 0x0101: the same after the packets' 16-bit byte swaps
    // The first 500 words are four payloads and one packet's span of pad.
    assertArrayEquals(concat(w[0], w[1], pad, w[3], w[4]), head(o, 500));
    // Fill pads on past the input's end, up to /OSIZE.
    assertTrue(o.length >= 600);
    for (int k = 500; k < o.length; k++) assertEquals(257, o[k]);
  }
}
