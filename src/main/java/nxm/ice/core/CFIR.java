/*
 * Runs a fixed 22-tap complex FIR equalizer over a stream of interleaved complex samples, two
 * samples per pass. setEq fills the tap arrays from one of three interleaved re/im tables, or from
 * a single unit tap, scaled up by CSCL, and conjugates them for a negative setting; process later
 * scales each sum back down by cscl. The tap arrays exist only after open, so an EQ value set
 * earlier is only stored, and open applies it. JVM runs this Java core, while CPU, VHS and ICE set
 * the same flow and declare alloc as native.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class CFIR extends CoreFactory {
  public static final int FLOW  = 1;

  public final static int  ONP   = 1;
  public final static int  NP    = 2;
  public final static int  BW    = 64;
  public final static int  RTAP  = 32;        // static filter tap length
  public final static int  NCTAP = 22;
  /**
   * The delay line holds NCTAP plus 2 (that is, NP) slots because the highest index process reads
   * is NP-1+NCTAP-1 = 22.
   */
  public final static int  NCTAPX = NCTAP + 2;
  /**
   * Taps are stored multiplied by CSCL and each sum is multiplied by cscl = 1/CSCL, so the two
   * cancel; for example, the unit tap 16 times sample s gives 16s, which scales back to s.
   */
  public final static int  CSCL = 16;         // multiplier input scale

  /**
   * Each table holds NCTAP complex taps as 44 values, real then imaginary; the trailing index
   * comments count array positions, so position 20 is the real part of tap 10.
   */
  public final static double EQFILT_6DB[] =   // ++++++++++++++++++++++++++++++++
  {  0.0013318773,                // 0 eq=+06 dB
    -0.0,
    -0.002600332,
     6.3422725e-05,
     0.0048201275,                // 4
    -0.00012684545,
    -0.008562068,
     0.00031711368,
     0.014714073,                 // 8
    -0.00063422736,
    -0.024481175,
     0.0012050319,
     0.039639205,                 // 12
    -0.0022197957,
    -0.06393011,
     0.0042493227,
     0.10585253,                  // 16
    -0.008752337,
    -0.19686416,
     0.02295903,
     0.6135515,                   // 20
    -0.16718231,
     0.648878,
     0.12361091,
    -0.20047925,                  // 24
    -0.005898314,
     0.106994145,
    -0.0005073818,
    -0.06437407,                  // 28
     0.0013953,
     0.039829474,
    -0.0012684547,
    -0.024544597,                 // 32
     0.00095134095,
     0.0147774955,
    -0.00069765,
    -0.0086254915,                // 36
     0.00044395908,
     0.0048201275,
    -0.0002536909,
    -0.002600332,                 // 40
     0.00012684545,
     0.0013318773,
    -6.3422725e-05
  };

  /**
   * Same interleaved layout as EQFILT_6DB, picked when the eq magnitude is 12.
   */
  public final static double EQFILT_12DB[] =  // ++++++++++++++++++++++++++++++++
  {  0.0013437333,                // 0 eq=+012 dB
    -3.7325924e-05,
    -0.0025754888,
     0.00011197778,
     0.0048150443,                // 4
    -0.00022395556,
    -0.008584962,
     0.00048523702,
     0.014706414,                 // 8
    -0.0009331481,
    -0.02444848,
     0.0017543184,
     0.039602805,                 // 12
    -0.0032846814,
    -0.06382733,
     0.006308081,
     0.10570701,                  // 16
    -0.013176052,
    -0.19644634,
     0.035496954,
     0.6100549,                   // 20
    -0.27303913,
     0.6520839,
     0.22746417,
    -0.20077613,                  // 24
    -0.015378281,
     0.10705075,
     0.0021275778,
    -0.06434989,                  // 28
     0.00037325924,
     0.039864086,
    -0.0008584963,
    -0.024523133,                 // 32
     0.00082117034,
     0.014781066,
    -0.0005972148,
    -0.008584962,                 // 36
     0.00041058517,
     0.0048150443,
    -0.00026128147,
    -0.0025754888,                // 40
     0.0001493037,
     0.0013437333,
    -7.465185e-05
  };

  /**
   * Same interleaved layout as EQFILT_6DB, picked when the eq magnitude is 15.
   */
  public final static double EQFILT_15DB[] =  // ++++++++++++++++++++++++++++++++
  {  0.0013215624,                // 0 eq=+015 dB
    -5.7459238e-05,
    -0.0025856656,
     0.0001436481,
     0.004826576,                 // 4
    -0.0002872962,
    -0.008590156,
     0.0005745924,
     0.014709565,                 // 8
    -0.0010917255,
    -0.024420176,
     0.0020685326,
     0.039618142,                 // 12
    -0.0038784987,
    -0.063808486,
     0.0074409717,
     0.10563881,                  // 16
    -0.015600183,
    -0.1962233,
     0.042376187,
     0.60820603,                  // 20
    -0.33125252,
     0.6539436,
     0.2845956,
    -0.20093496,                  // 24
    -0.020570407,
     0.10710402,
     0.0035912024,
    -0.064383075,                 // 28
    -0.0001436481,
     0.03984798,
    -0.0006607812,
    -0.024535095,                 // 32
     0.00071824045,
     0.014767024,
    -0.0005745924,
    -0.008590156,                 // 36
     0.00040221465,
     0.004826576,
    -0.00025856658,
    -0.0025856656,                // 40
     0.0001436481,
     0.0013215624,
    -8.618886e-05
  };

  //  +---------------------------------------------------------------+
  //  | CoreJVM    P u r e   J a v a   I m pl e m e n t a t i o n     |
  //  +---------------------------------------------------------------+
  public static class JVM extends CORE { public JVM() { setFlow( FLOW ); } }

  //  +---------------------------------------------------------------+
  //  | CoreCPU    Native Implementation                              |
  //  +---------------------------------------------------------------+
  public static class CPU extends CoreNative {
    /**
     * Like JVM, each native variant sets FLOW in its constructor and declares alloc as native.
     */
    public CPU()    { setFlow( FLOW ); }
    @Override public native long alloc();
  }

  //  +---------------------------------------------------------------+
  //  | CoreVHS    Native Implementation                              |
  //  +---------------------------------------------------------------+
  public static class VHS extends CoreNative {
    public VHS()    { setFlow( FLOW ); }
    @Override public native long alloc();
  }

  //  +---------------------------------------------------------------+
  //  | CoreICE    Native Implementation                              |
  //  +---------------------------------------------------------------+
  public static class ICE extends CoreNative {
    public ICE()    { setFlow( FLOW ); }
    @Override public native long alloc();
  }

  //  +---------------------------------------------------------------+
  //  | CORE       C O N T R O L   C O R E   I m p l e m e n t a t i o n
  //  +---------------------------------------------------------------+
  public static class CORE extends Core {
    boolean   bypass;
    /**
     * Bandwidth factor read by genFilt; init sets it to 1.0.
     */
    public   double fwf;
    public   int eq;              // 0,6,12,15 sets filter type, negative inverts
    float[]  cftx;                // re(tap[i])
    float[]  cfty;                // im(tap[i])
    /**
     * Set to 32 by init and changed by L:NTAP; genFilt multiplies it by nrpt.
     */
    public   int ntap;
    public   int nrpt;
    public   int gain;
    CoreCommon.CxFloat[] vi;      // input samples
    CoreCommon.CxFloat[] vo;      // output samples
    CoreCommon.CxFloat[] cdt;     // data delay line
    /**
     * init sets this to 1/CSCL = 0.0625.
     */
    float    cscl;                // output scale

    /**
     * Magnitude 0 gives one tap of CSCL (pass-through), and 6, 12 or 15 copy the matching table;
     * any other value prints a message and returns with eq unchanged.
     */
    public void setEq( int deq ) {
      int i, nt=0, aeq = (deq < 0)?-deq:deq;
      double[] filt = null;
      // Before open the tap arrays are null, so the value is only recorded; open calls setEq(eq)
      // to build the taps.
      if ( cftx == null ) { eq = deq; return; }
      // All taps are cleared first, so the pass-through case leaves taps 1 to 21 at zero.
      for ( i=0; i<NCTAP; i++ ) cftx[i] = cfty[i] = 0.0f;
           if ( aeq == 0 )  { nt=1; cftx[0] = CSCL; }
      else if ( aeq == 6 )  { nt=NCTAP; filt=EQFILT_6DB;   }
      else if ( aeq ==12 )  { nt=NCTAP; filt=EQFILT_12DB;  }
      else if ( aeq ==15 )  { nt=NCTAP; filt=EQFILT_15DB;  }
      else
      { System.out.printf( "Unsupported EQ rollOff=%d dB\n", deq );
        return;
      }
      if ( nt>1 && filt != null )
      { for ( i=0; i<nt; i++ )
        { cftx[i] = d2f(CSCL*filt[i+i+0]);
          cfty[i] = d2f(CSCL*filt[i+i+1]);
        }

        // A negative setting conjugates every tap by negating its imaginary part, so -6 uses the 6
        // dB table with cfty flipped.
        if ( deq < 0 )
        { for ( i=0; i<nt; i++ )
            cfty[i] = -cfty[i];
        }
      }
      eq = deq;
    }

    @Override
    public int         init()
      { ntap = 32;
        bypass = false;
        fwf = 1.0;
        cscl = (float)(1.0 / CSCL);
        return 0;
      }

    /**
     * Handles L:GAIN, L:EQ and L:NTAP locally and returns 0; any other name goes to Core.set and
     * its result is returned.
     */
    @Override
    public int          set( String prm, CoreComponent.Value v )
      { if      ( isMatch( prm, "L:GAIN" ) ) gain = v.toL();
        else if ( isMatch( prm, "L:EQ" ) )   setEq(v.toL());
        else if ( isMatch( prm, "L:NTAP" ) ) ntap = v.toL();
        else return super.set( prm, v );
        return 0;
      }

    /**
     * Reports L:GAIN and L:NTAP; other names are passed to Core.get.
     */
    @Override
    public int          get( String prm, CoreComponent.Value v )
      { if      ( isMatch( prm, "L:GAIN" ) ) v.fromL( gain );
        else if ( isMatch( prm, "L:NTAP" ) ) v.fromL( ntap );
        else return super.get( prm, v );
        return 0;
      }

    public void genFilt()
    { int joff, nt;
      double fw;
      float[] ctap;
      // nt counts taps over nrpt repeats, and ctap holds nt interleaved complex values; for
      // example, ntap 32 with nrpt 2 gives nt 64 and 128 floats.
      nt   = nrpt * ntap;
      joff = RTAP-ntap;
      fw   = fwf;
      ctap = new float[ nt + nt ];
      // The cutoff fw and the transition width 0.05 passed to Filters.genFirKais are both divided
      // by nrpt.
      Filters.genFirKais( 1, fw/nrpt, 0.0, 0.05/nrpt, 80.0, ctap, nt );
    }

    @Override
    public int          open()
      { int i;
        cftx = new float[ NCTAP ];
        cfty = new float[ NCTAP ];
        // Each slot of the delay line and sample buffers is created once here, because process
        // passes these objects as outputs to dupcc and mulcf.
        cdt  = new CoreCommon.CxFloat[ NCTAPX ];
        for ( i=0; i<NCTAPX; i++ ) cdt[i] = new CoreCommon.CxFloat();
        vi   = new CoreCommon.CxFloat[ NP ];
        for ( i=0; i<NP; i++ ) vi[i] = new CoreCommon.CxFloat();
        vo   = new CoreCommon.CxFloat[ NP ];
        for ( i=0; i<NP; i++ ) vo[i] = new CoreCommon.CxFloat();
        // Applies the recorded eq now that cftx and cfty exist.
        setEq( eq );
        System.out.printf( "CFIR ntap=%d NP=%d eq=%d byp=%d\n", ntap, NP, eq, bypass?1:0 );
        return 0;
      }

    @Override
    public int          process( CoreComponent.Stream si, CoreComponent.Stream so )
      { int    i, j, k;
        CoreCommon.CxFloat csum, ctap, cdat, cmx, cmy;
        // Each pass reads NP input samples and writes NP outputs, and stops once input is not
        // readable or output is not writable.
        while ( si.rok && so.wok )
        { si.rdCIFA   ( vi, NP );       // get interleaved input samples
          // Advances the delay line by NP, newest first: slot 0 gets vi[1], slot 1 gets vi[0], and
          // slot k≥2 gets old slot k-2. Running k downward reads each old slot before it is
          // overwritten.
          for ( k=NCTAPX-1; k>=0; k-- )
          { dupcc( (k<NP)?vi[NP-1-k]:cdt[k-NP], cdt[k] );
          }
          for ( j=0; j<NP; j++ )
          { csum = CoreCommon.CxFloat.stk(); csum.x = 0.0f; csum.y = 0.0f;
            for ( i=0; i<NCTAP; i++ )
            { ctap = CoreCommon.CxFloat.stk();
              cmx  = CoreCommon.CxFloat.stk();
              cmy  = CoreCommon.CxFloat.stk();
              ctap.x = cftx[i]; ctap.y = cfty[i];
              // Output j ends at input vi[j], which sits in slot NP-1-j, and reaches back NCTAP
              // samples; for j=0 the taps span slots 1 to 22, and for j=1 slots 0 to 21.
              cdat   = cdt[NP-1-j+i];
              // Complex product: real = tx*dx - ty*dy and imaginary = tx*dy + ty*dx, both added
              // into csum.
              cmx.x  = ctap.x*cdat.x; cmx.y = ctap.y*cdat.y;
              cmy.x  = ctap.x*cdat.y; cmy.y = ctap.y*cdat.x;
              csum.x += (cmx.x-cmx.y); csum.y += (cmy.x+cmy.y);
            }
            // Scaling by cscl removes the CSCL factor carried by the taps.
            mulcf( csum, cscl, vo[j] );
          }
          so.wrCFIA( vo, NP );
        }
        return 0;
      }

    @Override
    public int          close()
      { return 0; }
  }
}
