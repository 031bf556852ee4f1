/*
 * Calls the Filters classes and DDC.CICFilter directly and compares their outputs with responses
 * computed in the test. printed captures System.out so tests can assert on the exact line the
 * library prints when it changes or rejects a setting. gain, with its pass and stop wrappers,
 * measures a complex FIR's response on a frequency grid; runningMean, dc and iir feed the same
 * input to a filter and to an independent model, comparing every output. Smoothers, CIC variants,
 * the complex comb and IIR, and the PLL are each driven one sample at a time through their process
 * methods.
 */
package nxm.ice.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

import nxm.ice.lib.CoreCommon.CxFloat;

/** The Filters library called directly on made input. */
public class FiltersTest {

  static String printed(Runnable r) {
    // The finally block puts System.out back even when r throws, so a failed assertion inside does
    // not leave later tests printing into the buffer.
    PrintStream o = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b));
    try { r.run(); } finally { System.setOut(o); }
    return b.toString();
  }
  /** Lowest and highest gain (dB) of n complex taps (re,im pairs) over f0..f1 cycles/sample. */
  static double[] gain(float[] h, int n, double f0, double f1) {
    double lo = 1e9, hi = -1e9;
    // Steps of 0.0025 cycles per sample; the 1e-9 slack keeps f1 itself on the grid despite
    // rounding in the sum, e.g. 0 to 0.15 gives 61 points.
    for (double f = f0; f <= f1 + 1e-9; f += 0.0025) {
      double re = 0, im = 0;
      for (int i = 0; i < n; i++) {
        // Sums h[i]·e^(-j2πfi) as a complex product of the tap with (c + j·s).
        double c = Math.cos(2 * Math.PI * f * i), s = -Math.sin(2 * Math.PI * f * i);
        re += h[2*i] * c - h[2*i+1] * s; im += h[2*i] * s + h[2*i+1] * c;
      }
      // The 1e-30 keeps the log finite at an exact null.
      double g = 20 * Math.log10(Math.hypot(re, im) + 1e-30);
      lo = Math.min(lo, g); hi = Math.max(hi, g);
    }
    return new double[] {lo, hi};
  }
  static void pass(float[] h, int n, double f0, double f1) {
    double[] g = gain(h, n, f0, f1);
    // The passband must stay within ±0.1 dB at every grid point.
    assertTrue(f0 + ".." + f1 + ": " + g[0] + " " + g[1], g[0] > -0.1 && g[1] < 0.1);
  }
  static void stop(float[] h, int n, double f0, double f1, double db) {
    // Only the highest gain in the band matters for a stopband.
    assertTrue(f0 + ".." + f1 + ": " + gain(h, n, f0, f1)[1], gain(h, n, f0, f1)[1] < db);
  }

  @Test public void genFirKaisLowHighBand() {
    // Frequencies are relative to half the sample rate: f1 0.3 is 0.15 cycles/sample.
    float[] h = new float[400];
    // The return is the tap count written: 73 for a 0.1 transition and 60 dB.
    assertEquals(73, Filters.genFirKais(Filters.FIRKAIS_LOW, 0.3, 0, 0.1, 60, h, 0));
    // Edges 0.3 and 0.3 + 0.1 over half the rate are 0.15 and 0.2 cycles per sample; the stopband
    // is checked at -55 dB.
    pass(h, 73, 0, 0.15); stop(h, 73, 0.2, 0.5, -55);
    assertEquals(73, Filters.genFirKais(Filters.FIRKAIS_HIGH, 0.3, 0, 0.1, 60, h, 0));
    pass(h, 73, 0.15, 0.5); stop(h, 73, 0, 0.1, -55);
    // Band: centre f1, width f2, complex taps so only the positive side passes.
    assertEquals(73, Filters.genFirKais(Filters.FIRKAIS_BAND, 0.3, 0.2, 0.1, 60, h, 0));
    // Centre 0.3 and width 0.2 over half the rate pass 0.1 to 0.2 cycles per sample; negative
    // frequencies must be stopped too.
    pass(h, 73, 0.1, 0.2); stop(h, 73, -0.5, 0.05, -55); stop(h, 73, 0.25, 0.5, -55);
    // With 9 as the last argument, 0 in the calls above, the call returns 9 instead of 73.
    assertEquals(9, Filters.genFirKais(Filters.FIRKAIS_LOW, 0.3, 0, 0.1, 60, h, 9));
    // An attenuation of only 5 dB gives no taps.
    assertEquals(0, Filters.genFirKais(Filters.FIRKAIS_LOW, 0.3, 0, 0.1, 5, h, 0));
  }

  @Test public void genWindowFilterHanningHamming() {
    // A cutoff of 1000 at a rate of 8000 is 0.125 cycles per sample, so the windowed-sinc centre
    // tap is 2 × 0.125 = 0.25; the taps are symmetric with zero ends.
    assertArrayEquals(new float[] {0, 0.1125395f, 0.25f, 0.1125395f, 0}, Filters.genWindowFilter(5, 1, 1, 1000, 0, 8000), 1e-6f);
    for (int w = 1; w <= 2; w++) {
      // The second argument picks window type 1 or 2, the third lowpass (1) or highpass (2).
      float[] lo = Filters.genWindowFilter(31, w, 1, 1000, 0, 8000), hi = Filters.genWindowFilter(31, w, 2, 1000, 0, 8000);
      float[] l = new float[62], k = new float[62];
      // The real taps are spread into the re,im layout with zero imaginary parts so gain can read
      // them.
      for (int i = 0; i < 31; i++) { l[2*i] = lo[i]; k[2*i] = hi[i]; }
      pass(l, 31, 0, 0.05); stop(l, 31, 0.2, 0.5, -45);
      pass(k, 31, 0.2, 0.5); stop(k, 31, 0, 0.05, -45);
    }
  }

  @Test public void besselSinxSinc() {
    assertEquals(1.0, Filters.besselIO(0), 0);
    assertEquals(1.2660658777520082, Filters.besselIO(1), 1e-8);
    assertEquals(27.239871823604442, Filters.besselIO(5), 1e-7);
    assertEquals(1.0, Filters.sinx(0), 0);
    assertEquals(2 / Math.PI, Filters.sinx(Math.PI / 2), 1e-12);
    assertEquals(1.0, Filters.sincfunc(0), 0);
    assertEquals(0.0, Filters.sincfunc(Math.PI), 1e-12);
    // sincfunc(1) equals sin(1)/1, so like sinx it takes its argument in radians without a π
    // factor.
    assertEquals(Math.sin(1), Filters.sincfunc(1), 1e-12);
  }

  /**
   * Lets runningMean drive every smoother type through a method reference to its process method.
   */
  interface Sm { float run(float v, boolean valid); }
  /** Every output is the mean of the last len valid inputs (unfilled slots count as 0); every 4th input is invalid. */
  static void runningMean(Sm s, int len, double tol) {
    // Seeded with len, so each length gets its own fixed input.
    Random r = new Random(len);
    float[] v = new float[300];
    int n = 0;
    for (int k = 0; k < 300; k++) {
      // Inputs are multiples of 1/32768 up to ±1000/32768.
      float x = (r.nextInt(2001) - 1000) / 32768f;
      boolean ok = k % 4 != 3;
      float o = s.run(x, ok);
      // Invalid inputs are skipped entirely and must not enter the window.
      if (ok) v[n++] = x;
      double m = 0;
      // The window is the last len valid values; before it fills, the sum is still divided by len,
      // e.g. three values with len 8 give sum/8.
      for (int i = Math.max(0, n - len); i < n; i++) m += v[i];
      assertEquals("input " + k, m / len, o, tol);
    }
  }

  @Test public void smootherRoundsUpToPowerOfTwo() {
    Filters.Smoother s = new Filters.Smoother(4);
    // Length 5 is rounded up to 8, and the message must match exactly, newline included.
    assertEquals("Smoother length modified from desired len=5 to len=8\n", printed(() -> s.setLength(5)));
    runningMean(s::process, 8, 1e-6);
  }

  @Test public void smoothP2UpToFullLength() {
    // The default length is the whole array (8); the fixed-point mean rounds down.
    Filters.SmoothP2 s = new Filters.SmoothP2(3);
    // A tolerance of one step of 1/32768 covers the fixed-point mean rounding down.
    runningMean(s::process, 8, 1 / 32768.0);
    Filters.SmoothP2 t = new Filters.SmoothP2(3);
    assertEquals("Smoother length modified from desired len=3 to power2 len=4\n", printed(() -> t.setLength(3)));
    runningMean(t::process, 4, 1 / 32768.0);
  }

  @Test public void smoothP2XSettlesAndHolds() {
    Filters.SmoothP2X s = new Filters.SmoothP2X(4);
    float o = 0;
    // 400 valid inputs of 0.3 give the average time to settle.
    for (int k = 0; k < 400; k++) o = s.process(0.3f, true);
    assertEquals(0.3, o, 1e-5);
    // An invalid input returns the previous output unchanged.
    assertEquals(o, s.process(0.9f, false), 0);
  }

  @Test public void smoothCapsLength() {
    Filters.Smooth s = new Filters.Smooth(4);
    // With no setLength the mean covers 15 inputs, the same cap that setLength(20) is cut to.
    runningMean(s::process, 15, 1e-6);
    Filters.Smooth t = new Filters.Smooth(4);
    assertEquals("Smoother length reduced from desired len=20 to max len=15\n", printed(() -> t.setLength(20)));
    // After a cap, a shorter length is still taken as asked.
    t.setLength(6);
    runningMean(t::process, 6, 1e-6);
  }

  /**
   * process returns true only when an output is ready, so dc can check the decimation rhythm.
   */
  interface Cic { boolean run(CxFloat i, CxFloat o); }
  /** A DC input comes out every dec-th input, settling at gain times the input. */
  static void dc(Cic c, int dec, double gain) {
    CxFloat i = new CxFloat(), o = new CxFloat();
    i.x = 0.1f; i.y = -0.05f;
    for (int k = 0; k < 40 * dec; k++) {
      // Ready exactly on inputs dec-1, 2·dec-1, …, false on every other.
      assertEquals("input " + k, k % dec == dec - 1, c.run(i, o));
      // Outputs are compared only after 20·dec inputs, once the integrators and combs have
      // settled.
      if (k > 20 * dec && k % dec == dec - 1) {
        assertEquals(0.1 * gain, o.x, 1e-3);
        assertEquals(-0.05 * gain, o.y, 1e-3);
      }
    }
  }

  @Test public void cicFiltersDecimateAtShiftGain() {
    // Order 5: gain dec^5 / 2^shift, shift = (int)(5*log2(dec/4)+9) less one per 6 dB asked.
    for (int dec : new int[] {4, 6, 8}) {
      int gdb = dec == 8 ? 12 : 0;
      // For dec 4: shift (int)9 = 9 and gain 1024/512 = 2; dec 6: shift (int)11.92 = 11 and gain
      // 7776/2048 ≈ 3.80; dec 8 with 12 dB: shift 14 - 2 = 12 and gain 32768/4096 = 8.
      double g = Math.pow(dec, 5) / Math.pow(2, (int) (5 * Math.log(dec / 4.0) / Math.log(2) + 9) - gdb / 6);
      Filters.CIC a = new Filters.CIC(5, 10);
      // All four CIC types must give the same gain; only CxCIC sets it with setGain.
      a.setDecimation(dec); a.setCoarseGain(gdb); dc(a::process, dec, g);
      Filters.CICFilter b = new Filters.CICFilter(5, 10);
      b.setDecimation(dec); b.setCoarseGain(gdb); dc(b::process, dec, g);
      DDC.CICFilter d = new DDC.CICFilter(5, 10);
      d.setDecimation(dec); d.setCoarseGain(gdb); dc(d::process, dec, g);
      Filters.CxCIC x = new Filters.CxCIC(5, 10);
      x.setDecimation(dec); x.setGain(gdb); dc(x::process, dec, g);
    }
    // CxCIC starts at 1<<odec: shift 49 splits into 31 before the combs and 18 after.
    dc(new Filters.CxCIC(5, 10)::process, 1024, 2);
  }

  @Test public void cxCombAveragesItsLength() {
    Filters.CxComb c = new Filters.CxComb(3);
    c.setLength(5);
    CxFloat i = new CxFloat(), o = new CxFloat();
    float sx = 0;
    for (int k = 0; k < 20; k++) {
      // Inputs repeat 0, 0.1, …, 0.4, so every full window of 5 sums to 1.0 and the output settles
      // at 0.2.
      i.x = (k % 5) * 0.1f; i.y = -i.x / 2;
      if (k < 5) sx += i.x;
      // Ready from the fifth input on.
      assertEquals(k >= 4, c.process(i, o));
      // Checked before ready as well: the output is the sum so far over 5, empty slots counting 0,
      // e.g. 0.3/5 = 0.06 at k = 2.
      assertEquals(sx / 5, o.x, 1e-6);
      // The imaginary input is -x/2, so its mean is -sx/10.
      assertEquals(-sx / 10, o.y, 1e-6);
    }
  }

  /**
   * Three first-order complex sections y = g(x - z x[n-M]) + p y[n-M], g = 2 for gain 1; order 5's
   * stages 1 and 2 are real second-order sections g(x - 2Re(z) x[n-M] + |z|^2 x[n-2M]) + 2Re(p) y[n-M] - |p|^2 y[n-2M].
   */
  static void iir(int order, float[] p, float[] z, int[] at, int m) {
    Filters.CxIIR f = new Filters.CxIIR(order, m);
    f.open(order, 1.0f, p, z);
    Random r = new Random(order);
    int n = 60;
    // Row 0 holds the input and rows 1 to 3 each stage's output; stage s reads row s-1 and its own
    // earlier values in row s.
    double[][] re = new double[4][n], im = new double[4][n];
    CxFloat i = new CxFloat(), o = new CxFloat();
    for (int k = 0; k < n; k++) {
      re[0][k] = i.x = r.nextFloat() - 0.5f; im[0][k] = i.y = r.nextFloat() - 0.5f;
      for (int s = 1; s <= 3; s++) {
        // at lists the pole and zero indices for each stage, real then imaginary; stage 3 reads
        // only at[4] and takes its imaginary part as 0.
        double pr = p[at[2*s-2]], pi = s < 3 ? p[at[2*s-1]] : 0, zr = z[at[2*s-2]], zi = s < 3 ? z[at[2*s-1]] : 0;
        // History before n = 0 is zero, so the model starts the filter at rest.
        double xr = k < m ? 0 : re[s-1][k-m], xi = k < m ? 0 : im[s-1][k-m], yr = k < m ? 0 : re[s][k-m], yi = k < m ? 0 : im[s][k-m];
        if (order == 5 && s < 3) {
          double zz = zr * zr + zi * zi, pp = pr * pr + pi * pi;
          double xr2 = k < 2 * m ? 0 : re[s-1][k-2*m], xi2 = k < 2 * m ? 0 : im[s-1][k-2*m], yr2 = k < 2 * m ? 0 : re[s][k-2*m], yi2 = k < 2 * m ? 0 : im[s][k-2*m];
          // A conjugate pole or zero pair expands to -2Re(z) and |z|^2 terms, which is why only zr
          // and zz appear.
          re[s][k] = 2 * (re[s-1][k] - 2 * zr * xr + zz * xr2) + 2 * pr * yr - pp * yr2;
          im[s][k] = 2 * (im[s-1][k] - 2 * zr * xi + zz * xi2) + 2 * pr * yi - pp * yi2;
          continue;
        }
        // The complex product z·x[n-M] expands to real part zr·xr - zi·xi and imaginary part zr·xi
        // + zi·xr.
        re[s][k] = 2 * (re[s-1][k] - zr * xr + zi * xi) + pr * yr - pi * yi;
        im[s][k] = 2 * (im[s-1][k] - zr * xi - zi * xr) + pr * yi + pi * yr;
      }
      f.process(i, o);
      // Each stage has gain 2, so the tolerance grows with the size of the output.
      assertEquals(re[3][k], o.x, 1e-3 * (1 + Math.abs(re[3][k])));
      assertEquals(im[3][k], o.y, 1e-3 * (1 + Math.abs(im[3][k])));
    }
  }

  @Test public void cxIIROrders() {
    float[] p = {0.5f, 0.3f, -0.2f, 0.6f, 0.4f, 0, 0, 0, 0}, z = {-1, 0.2f, 0.5f, -0.5f, -0.8f, 0, 0, 0, 0};
    // Order 3 with delay 2: complex stages at indices (0,1) and (2,3), and a real stage at 4.
    iir(3, p, z, new int[] {0, 1, 2, 3, 4}, 2);
    // Order 5: two second-order stages (pole and zero pairs at 0,1 and 4,5), stage 3 real at 8.
    float[] p5 = {0.5f, 0.3f, 0, 0, -0.4f, 0.5f, 0, 0, 0.5f}, z5 = {-1, 0, 0, 0, 0.5f, -0.5f, 0, 0, -1};
    iir(5, p5, z5, new int[] {0, 1, 4, 5, 8}, 1);
    Filters.CxIIR f = new Filters.CxIIR(4, 1);
    // Order 4 is refused with a printed message.
    assertEquals("Unsupported IIR filter order=4\n", printed(() -> f.open(4, 1.0f, p, z)));
  }

  @Test public void cxPhasePLLLocks() {
    for (double fr : new double[] {0.01, -0.003}) {
      Filters.CxPhasePLL pll = new Filters.CxPhasePLL();
      pll.setup(1.0, 0.01, 0.707, 1.0);
      CxFloat i = new CxFloat();
      double ph = 0.3, nco = 0;
      for (int k = 0; k < 4000; k++) {
        // The phase ph is in cycles and the input has amplitude 0.5.
        i.x = (float) (0.5 * Math.cos(2 * Math.PI * ph)); i.y = (float) (0.5 * Math.sin(2 * Math.PI * ph));
        nco = pll.process(i);
        ph += fr;
      }
      // The NCO returned is the phase it expects for the next input.
      double e = nco - ph;
      // Subtracting floor(e + 0.5) wraps the error into [-0.5, 0.5) cycles, so whole cycles of
      // offset do not count; after 4000 samples it must be under 1e-4 for both a positive and a
      // negative frequency step.
      assertEquals(0, e - Math.floor(e + 0.5), 1e-4);
    }
  }
}
