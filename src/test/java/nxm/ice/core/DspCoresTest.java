/*
 * Runs DSP cores through CoreRun.run on made tones, noise and float frames, reads the output
 * buffer back, and checks it against values worked out in the test. ci turns a CI buffer into
 * separate real and imaginary arrays, and assertTone checks a steady amplitude and a constant
 * phase step from a start sample on. ddc, cfir and pack wrap the runner calls so each test only
 * changes its key string. CFIR's expected output is a direct convolution with CFIR.EQFILT_6DB,
 * LRS's comes from stepping the same shift register here, and Smooth's from an exponential average
 * in dB.
 */
package nxm.ice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import nxm.ice.prim.CoreRun;

/** DDC, CFIR, WBR, LRS and Smooth run through the core runner on made input. */
public class DspCoresTest {

  /** CI output as {re[], im[]}. */
  static double[][] ci(ByteBuffer b) {
    // Each CI sample is two 16-bit shorts, 4 bytes, so integer division drops a trailing partial
    // sample; the relative reads use the buffer's current byte order and consume it.
    int n = b.remaining() / 4;
    double[][] v = new double[2][n];
    for (int i = 0; i < n; i++) { v[0][i] = b.getShort(); v[1][i] = b.getShort(); }
    return v;
  }

  /** From sample k0 on: amplitude a (within tol) and a phase step of f cycles per sample. */
  static void assertTone(double[][] y, int k0, double a, double tol, double f) {
    // Stops one short of the end because each phase step needs the next sample; k0 lets the caller
    // skip the filter's start-up transient.
    for (int k = k0; k < y[0].length - 1; k++) {
      assertEquals("amplitude at " + k, a, Math.hypot(y[0][k], y[1][k]), tol);
      // atan2 of the imaginary and real parts of y[k+1]·conj(y[k]) gives the phase change in (-π,
      // π] whatever the amplitude, so f must lie within ±0.5 cycles per sample.
      double dp = Math.atan2(y[1][k+1]*y[0][k] - y[0][k+1]*y[1][k], y[0][k+1]*y[0][k] + y[1][k+1]*y[1][k]);
      assertEquals("phase step at " + k, 2 * Math.PI * f, dp, 2e-3);
    }
  }

  static double[][] ddc(int n, String keys) throws Exception {
    // The tone's 0.1 cycles per sample equals FREQ/FS = 1e5/1e6, so after mixing the tests expect
    // a phase step of 0 at every output.
    return ci(CoreRun.run("DDC", "CI", CoreRun.tone(n, 0.1, 8000), "{FS=1e6,FREQ=1e5," + keys + "}", "CI"));
  }

  @Test public void ddcMixesToZeroAndDecimates() throws Exception {
    double[][] y = ddc(40000, "DEC=4");
    // 40000 inputs decimated by 4 give 10000 outputs.
    assertEquals(10000, y[0].length);
    // cdec=2 in the CIC, whose shift leaves a gain of 2 (6 dB).
    assertTone(y, 100, 16000, 2, 0);
  }

  @Test public void ddcBwAndGain() throws Exception {
    // BW=2e4: fS/(bw*1.5) = 33 gives cdec=16, ndec=2, so 1/32 of the samples.
    double[][] y = ddc(40000, "BW=2e4");
    // 40000 / 32 = 1250 outputs; the later start sample and wider tolerance allow for the longer
    // filter settling.
    assertEquals(1250, y[0].length);
    assertTone(y, 300, 16000, 4, 0);
    // GAIN=3 is under one CIC step, so it goes to the FIR as 2^(3/6); GAIN=-6 takes a CIC step off.
    assertTone(ddc(40000, "DEC=4,GAIN=3"), 100, 16000 * Math.sqrt(2), 2, 0);
    // A whole 6 dB CIC step taken off halves the gain-2 output from 16000 to 8000.
    assertTone(ddc(40000, "DEC=4,GAIN=-6"), 100, 8000, 2, 0);
  }

  @Test public void ddcAgcMutesThenLevels() throws Exception {
    // Blocks of 4096 outputs: AGC=3 mutes three, then AMDES 0.7071 of the CI full scale 32768.
    // The muted blocks use input the runner loaded earlier, so the run must not end on them.
    double[][] y = ddc(16384, "DEC=1,AGC=3");
    // 16384 inputs at DEC=1 are four blocks of 4096; the three muted blocks give nothing out,
    // leaving one block.
    assertEquals(4096, y[0].length);
    // 0.7071 × 32768 ≈ 23170 in CI units.
    assertTone(y, 0, 0.7071 * 32768, 2, 0);
    // 12288 inputs are three blocks, two muted; AMDES 0.25 × 32768 = 8192.
    y = ddc(12288, "DEC=1,AGC=2,AMDES=0.25");
    assertEquals(4096, y[0].length);
    assertTone(y, 0, 8192, 2, 0);
  }

  static double[][] noise(int n) {
    // Fixed seed, so every run filters the same noise; values are rounded to whole numbers so
    // pack's short cast keeps them unchanged.
    java.util.Random r = new java.util.Random(1);
    double[][] x = new double[2][n];
    for (int i = 0; i < n; i++) { x[0][i] = Math.round(3000 * r.nextGaussian()); x[1][i] = Math.round(3000 * r.nextGaussian()); }
    return x;
  }

  static byte[] pack(double[][] x) {
    short[] s = new short[2 * x[0].length];
    // Real and imaginary parts are interleaved, one short each, as the CI format reads them.
    for (int i = 0; i < x[0].length; i++) { s[2*i] = (short) x[0][i]; s[2*i+1] = (short) x[1][i]; }
    return CoreRun.shorts(s);
  }

  static double[][] cfir(double[][] x, int eq) throws Exception {
    return ci(CoreRun.run("CFIR", "CI", pack(x), "{EQ=" + eq + "}", "CI"));
  }

  @Test public void cfirEq0PassesThrough() throws Exception {
    double[][] x = noise(1000), y = cfir(x, 0);
    assertEquals(1000, y[0].length);
    // A tolerance of 0: EQ=0 must return every input sample unchanged.
    for (int i = 0; i < 1000; i++) { assertEquals(x[0][i], y[0][i], 0); assertEquals(x[1][i], y[1][i], 0); }
  }

  @Test public void cfirEqFiltersWithItsTaps() throws Exception {
    double[][] x = noise(1000);
    for (int eq : new int[] {6, -6}) {
      double[][] y = cfir(x, eq);
      double s = Math.signum(eq);                  // a negative eq conjugates the taps
      for (int n = 0; n < 1000; n++) {
        double re = 0, im = 0;
        // The bound i <= n treats samples before the start as zero, so the filter is modelled as
        // starting from a cleared state.
        for (int i = 0; i < CFIR.NCTAP && i <= n; i++) {
          // Taps are stored as interleaved real and imaginary pairs.
          double tr = CFIR.EQFILT_6DB[2*i], ti = s * CFIR.EQFILT_6DB[2*i+1];
          re += tr * x[0][n-i] - ti * x[1][n-i];
          im += tr * x[1][n-i] + ti * x[0][n-i];
        }
        // A tolerance of 1 allows for rounding to 16-bit output.
        assertEquals("eq " + eq + " re " + n, re, y[0][n], 1);
        assertEquals("eq " + eq + " im " + n, im, y[1][n], 1);
      }
    }
  }

  @Test public void wbrResamplesUpAndDown() throws Exception {
    byte[] in = CoreRun.tone(4000, 0.05, 8000);
    double[][] y = ci(CoreRun.run("WBR", "CI", in, "{RATIO=2}", "CI"));
    // RATIO=2 turns 4000 inputs into about 8000 outputs, allowing 2 samples either way.
    assertEquals(8000, y[0].length, 2);
    // At twice the rate the 0.05 cycles-per-sample tone steps 0.025 per output, with its amplitude
    // of 8000 kept.
    assertTone(y, 200, 8000, 8, 0.025);
    y = ci(CoreRun.run("WBR", "CI", in, "{RATIO=0.5,GAIN=-6}", "CI"));
    assertEquals(2000, y[0].length);
    // At half rate the tone steps 0.1 per output, and GAIN=-6 halves 8000 to 4000.
    assertTone(y, 100, 4000, 4, 0.1);
    // At 1/16 the tap count left by the ratio is 0: open keeps one tap, and the run goes on.
    assertEquals(250, ci(CoreRun.run("WBR", "CI", in, "{RATIO=0.0625}", "CI"))[0].length);
  }

  @Test public void lrsAddsScaledSequence() throws Exception {
    byte[] in = CoreRun.tone(2000, 0.01, 4000);
    // The raw input bytes are read back as little-endian CI to get the samples the sequence is
    // added to.
    double[][] x = ci(ByteBuffer.wrap(in).order(java.nio.ByteOrder.LITTLE_ENDIAN));
    double[][] y = ci(CoreRun.run("LRS", "CI", in, "{GAIN=-30}", "CI"));
    assertEquals(2000, y[0].length);
    // Each 6 dB is a factor of 2, so -30 gives 2^-5 = 1/32.
    float fscl = (float) Math.pow(2, -30 / 6.0);
    int lx = -123457, ly = -654322;
    for (int n = 0; n < 2000; n++) {
      int ax = (n % 2 == 1) ? ~lx : lx, ay = (n % 2 == 1) ? ~ly : ly;   // odd samples take the complement
      // Dividing by 2^31 maps the register word to [-1, 1); times 1/32 and 32768 gives CI units,
      // at most 1024 in size.
      assertEquals("x " + n, x[0][n] + ax / 2147483648f * fscl * 32768, y[0][n], 1);
      assertEquals("y " + n, x[1][n] + ay / 2147483648f * fscl * 32768, y[1][n], 1);
      // Each output sample moves both registers on 32 steps, each step shifting in the XOR of bits
      // 0, 1, 5 and 25, so every sample uses a fresh 32-bit word.
      for (int k = 0; k < 32; k++) {
        lx = (lx << 1) | ((lx ^ (lx >> 1) ^ (lx >> 5) ^ (lx >> 25)) & 1);
        ly = (ly << 1) | ((ly ^ (ly >> 1) ^ (ly >> 5) ^ (ly >> 25)) & 1);
      }
    }
  }

  @Test public void smoothLogsExponentialAverage() throws Exception {
    int fr = 4, nf = 6;
    // 27 values: six whole frames of 4, then 3 left over that the core drops, so 24 floats (96
    // bytes) come out.
    float[] v = new float[fr * nf + 3];                // a part frame at the end is left
    // Bin 3 of every frame is 0, so its average stays 0 and is clamped by VMIN=10.
    for (int i = 0; i < v.length; i++) v[i] = (i % fr == 3) ? 0 : 1000.5f * (i + 1);
    ByteBuffer b = CoreRun.run("Smooth", "SF", CoreRun.floats(v), "{FRAME=4,NEXP=4,SCALE=2,VMIN=10}", "SF");
    assertEquals(fr * nf * 4, b.remaining());
    double[] avg = new double[fr];
    for (int k = 0; k < fr * nf; k++) {
      int i = k % fr;
      // Per bin across frames: for the first value 1000.5, avg = 500.25 and the output is
      // 20·log10(500.25) ≈ 53.98 dB.
      avg[i] = v[k] * 2.0 / 4 + avg[i] * 0.75;     // p0 = SCALE/NEXP, p1 = 1-1/NEXP
      // VMIN applies before the log, so the zero bins give 20·log10(10) = 20 dB.
      assertEquals("value " + k, 20 * Math.log10(Math.max(avg[i], 10)), b.getFloat(), 1e-4);
    }
  }
}
