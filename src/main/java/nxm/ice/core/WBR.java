package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Wide-band resampler
 */
public class WBR extends CoreFactory {
  public static final int FLOW    = 1;
  public final static int ONP     = 1;
  public final static int NP      = 2; // Samples per cycle
  public final static int BW      = 64;
  public final static int IKR     = 8;
  /* Filter parameters */
  public final static int OTAP    = 6; // log2 of max filter taps
  public final static int RTAP    = 1<<OTAP;
  public final static int OFILT   = 5; // log2 of filter phase repeats
  public final static int FILT    = 1<<OFILT;

  /**
   * Core implementation (JVM version)
   */
  public static class CORE extends Core {

    /**
     * dp is input samples per output. ratio=0.5 gives dp=2 and ntap=64-2*4=56. ratio=2 gives
     * dp=0.5 and ntap=62. A ratio of 1/16 or below leaves ntap at 0 or less, which open raises
     * to 1.
     */
    public void setRatio(double ratio) {
      dp = 1/ratio;
      ntap = RTAP-2*d2i(ceil(2*dp)); // Shorten taps as dp grows
      updn = ratio > 1;
      bypass = dp == 1;
      dpinc = updn ? dp : ratio; // Up: dp, Down: ratio
      putVars("dpinc");         // Fix Input phase inc
    };
    /**
     * Gain is in dB with a factor of 2 per 6 dB: dgain=6 gives 2.0 and -12 gives 0.25. fscl is
     * always updated; vars are published only on a change. The byte cast truncates to a whole
     * number in -128..127.
     */
    public void setGain(double dgain) {
      fscl = d2f(pow(2, dgain/6)); // Output scaler
      if (gain == dgain) return;
      gain = (byte)dgain;
      putVars("gain,fscl");
    };
    /**
     * Builds a polyphase table from one prototype of nrpt*ntap taps. Consecutive prototype taps go
     * to consecutive phases k of the same column j.
     */
    public void genFilt() {     // Generate rft[nrpt][ntap]
      int i, k, nt = nrpt * ntap, j, joff = RTAP - ntap;
      // When downsampling, the cutoff shrinks by dp to stay under the output Nyquist. For example,
      // 0.9 with dp=2 gives 0.45.
      double fw = updn ? fwf : fwf / dp; // fwf of range 0..1
      double transf = 0.05;
      double wb = 90;
      float[] ctap = new float[nt*2];

      // The prototype runs at nrpt times the rate, so cutoff and transition are divided by nrpt.
      Filters.genFirKais(1, fw/nrpt, 0.0, transf/nrpt, wb, ctap, nt);

      // Columns are right-aligned at joff = RTAP-ntap. Only the even (real) entries of ctap are
      // read.
      for (i=j=0; j<ntap; j++) {
        for (k=0; k<nrpt; k++, i+=2)
          rft.set(k, j+joff, ctap[i]*nrpt); // Scale compensates for ftab
      }
      // One slot past the last tap, linearly extrapolated from the last two taps, so interpolating
      // between phases has a neighbour at the end.
      rft.set(0, j+joff, (2.f*ctap[i-2] - ctap[i-4])*nrpt); // last slot for lerp
    };
    float   fwf;              // Filter fw
    double  p;
    double  dp, dpinc;        // Input delta phase, stream increment
    int     ntap, nrpt;
    float   fscl;
    float   lfp;              // Lerp of filter delay
    float   mfp, dpi, dpia[]; // Lerp increment, Double Input delta phase
    boolean updn, bypass;     // Interpolate up mode, Direct copy mode
    int     gain;             // Out 1/6dB

    public int init() {
      fwf = 0.9f;               // Filter frequency limit
      dp = 1;                   // WBR Resampling up/down - 1/dp
      fscl = 1;
      ntap = RTAP;
      nrpt = FILT;              // Filter phase repeats
      return 0;
    };
    public int set(String key, CoreComponent.Value val) {
      if      (isMatch(key, "D:RATIO"))   setRatio(val.toD());
      else if (isMatch(key, "L:NTAP"))    ntap = val.toL();
      else if (isMatch(key, "F:FWF"))     fwf = val.toF();
      else if (isMatch(key, "D:GAIN"))    setGain(val.toD());
      else return super.set(key, val);
      return 0;
    };
    public int get(String key, CoreComponent.Value val) {
      if      (isMatch(key, "L:GAIN"))    val.fromL(gain);
      else if (isMatch(key, "L:NTAP"))    val.fromL(ntap);
      else if (isMatch(key, "D:RATIO"))   val.fromD(1/dp);
      else return super.get(key, val);
      return 0;
    };
    public int open() {
      rft = new CoreComponent.RomF2Di(OFILT, OTAP, RTAP); // Float Inp Tap filter
      vd = new CoreComponent.CxTapBuf(OTAP, 1, RTAP, -1);
      vi = new CoreCommon.CxFloat[NP];    // Input samples
      for (int i=0; i<NP; i++) vi[i] = new CoreCommon.CxFloat();
      vo = new CoreCommon.CxFloat[NP];    // Output samples
      for (int i=0; i<NP; i++) vo[i] = new CoreCommon.CxFloat();
      vs = new CoreCommon.CxFloat[NP];
      for (int i=0; i<NP; i++) vs[i] = new CoreCommon.CxFloat();


      // The clamp must come before genFilt, because the table has only RTAP columns.
      if (ntap > RTAP) {
        System.out.printf("Number taps=%d limited to max taps=%d for this build\n", ntap, RTAP);
        ntap = RTAP;
      }
      if (ntap < 1) ntap = 1;   // a ratio of 1/16 or below, or NTAP=0, leaves no taps to build
      genFilt();

      dpi = d2f(dp);
      p = lfp = 0;
      mfp = 1 - lfp;
      dpia = new float[NP];
      // With NP=2 these are 0 and dp, the phase of each sample within a pass.
      for(int i=0; i<NP; i++)
        dpia[i] = dpi*i;    // Per-sample phase offsets
      dpi = d2f(dp*0.999);
      System.out.printf("WBR dp=%f ntap=%d nrpt=%d spc=%d byp=%d\n", dp, ntap, nrpt, NP, bypass?1:0);
      return 0;
    };
    /**
     * p stays in [0,1). A wrap (new phase <= last phase) marks where input is consumed when
     * upsampling, or where output is produced when downsampling. For example, at ratio 2,
     * dpinc=0.5, so p alternates 0 and 0.5 and input is read every other pass.
     */
    public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
      CoreCommon.CxFloat.stk();     // Push stack frames
      CoreCommon.CxFloat.stk();

      while (si.rok && so.wok) {
        // Resampler
        float nfp = d2f(p);
        boolean doin, doout;
        float pp;               // Per-input filter compensated phase
        if (updn) {
          doin  = nfp < lfp;    // More Input this point
          doout = true;         // Just leave alone
          pp = nfp;
        } else {
          doin = true;
          doout = nfp <= lfp;
          pp = mfp*dpi;
        }
        lfp = nfp;
        mfp = 1 - nfp;
        p = frac(p + dpinc);

        if (doin) {
          si.rdCIFA(vi, NP);
          // Gain is applied on input, so every tap sum already carries it.
          for (int k=0; k<NP; k++)
            mulfc(fscl, vi[k], vs[k]); // Output gain
          vd.loadA(vs, NP);      // Load into circular tap buffer
        }

        // tap output loop
        if (doout) {
          for (int j=0; j<NP; j++) {
            float rp = mulfp2(pp, 1) + dpia[j];
            CoreCommon.CxFloat fr = CoreCommon.CxFloat.stk();
            fr.x = 0;
            fr.y = 0;
            for (int i=0; i<RTAP; i++) {
              CoreCommon.CxFloat fdi = CoreCommon.CxFloat.stk();
              float ft = rft.getrN(rp, i);
              vd.get(i, fdi);
              fr.x += ft*fdi.x;         // sum reals
              fr.y += ft*fdi.y;         // sum imags
            }
            vo[j] = fr;
          }
          so.wrCFIA(vo, NP);
        }
      }
      return 0;
    };
    public int close() {
      return 0;
    };

    CoreComponent.CxTapBuf vd;
    CoreComponent.RomF2Di rft;                  // rft[nrpt][ntap]
    CoreCommon.CxFloat vi[];               // Input taps
    CoreCommon.CxFloat vs[];
    CoreCommon.CxFloat vo[];               // Unscaled output accumulators
  }

  /**
   * OS implementations (concrete classes)
   */
  public static class JVM extends CORE {
    public JVM() { setFlow(FLOW); };
  }
  public static class CPU extends CoreNative {
    public CPU() { setFlow(FLOW); };
    public native long alloc();
  }
  public static class VHS extends CoreNative {
    public VHS() { setFlow(FLOW); };
    public native long alloc();
  }
  public static class ICE extends CoreNative {
    public ICE() { setFlow(FLOW); };
    public native long alloc();
  }

}
