package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Down-converter: mixes the input with an NCO, decimates by cdec in a CIC and by ndec in a FIR,
 * and applies a block AGC.
 */
public class DDC extends CoreFactory {
  public static final int FLOW  = 1;

  public final static int NP    = 1;
  public final static int IBW   = 32;
  public final static int OBW   = 32;
  public final static int OCIC  = 5;
  public final static int ODEC  = 10;
  public final static int OTAP  = 8;
  public final static int RTAP  = 256;
  public final static int PTAP  = 8;
  public final static int OAGC  = 12;   // log2 of AGC block length

  public final static int FPS   = 31;   // fixed point scale of filter taps
  public final static int MAXCR = 250000000; // maximum permissible CR

  //  +---------------------------------------------------------------+
  //  | CoreJVM    P u r e   J a v a   I m pl e m e n t a t i o n     |
  //  +---------------------------------------------------------------+
  public static class JVM extends CORE { public JVM() { setFlow( FLOW ); } }

  //  +---------------------------------------------------------------+
  //  | CoreCPU    Native Implementation                              |
  //  +---------------------------------------------------------------+
  public static class CPU extends CoreNative {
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
    // vars
    public   double fS;          // sample rate
    double   dp;                 // normalized NCO phase increment
    public   double fbwf;        // FIR bandwidth as fraction of decimated rate
    public   double dbwf;        // bandwidth factor used to pick decimation

    public   int gain;           // gain in dB
    double   p;                  // phase
    float    fscl;               // fir output scaling
    int      ntap;               // number of actual TAP
    int      cdec;               // CIC decimation
    int      ndec;               // FIR decimation
    int      mdec;               // ndec-1
    int      idec;               // FIR decimation index
    int      oagc;               // # passes to operate AGC
    int      pass;               // AGC pass #
    int      maxpass;            // max pass
    int      count;              // # of outputs in block
    int      maxcount;           // maximum count
    float    blkSum;             // block sum
    float    AMDes;              // AGC desired level
    boolean  cntovr;             // count overflow
    // objects
    Filters.CxCIC     cic;       // cic complex decimating filter
    CoreComponent.CxTapBuf vd;   // tap delay line
    CoreComponent.RomF     rft;  // fir coefficients

    /**
     * fS must be set before FREQ, because init leaves fS at -1. For example, freq 10e6 with fS
     * 100e6 gives dp = -0.1.
     */
    public void    setFreq( double freq )
      { dp = -freq / fS;
        putVars( "dp" );
      }

    public void    setFcny( double fcny )
      { dp = -fcny;
        putVars( "dp" );
      }

    /**
     * Example: fS=100e6, bw=5e6, dbwf=1.5 gives ndec=13, then cdec=6, ndec=2 (total 12), and fbwf
     * = 5e6/(100e6/6) = 0.3.
     */
    public void    setBW( double bw )
      { cdec = 1; ndec = d2i( fS / (bw*dbwf) );
        if ( ndec < 1 ) ndec = 1;
        // Above 3, the total decimation is rounded down to an even number: 7 becomes cdec=3 times
        // ndec=2, which is 6.
        if ( ndec > 3 ) { cdec = ndec >> 1; ndec = 2; }
        // fbwf is measured against the CIC output rate, which is the FIR input rate.
        fbwf = bw / (fS/cdec);
      }

    public double  getRatio()
      { return 1.0 / ((double)cdec*ndec); }

    public void    setDec( int dec )
      { cdec = 1; ndec = dec;
        if ( ndec > 3 ) { cdec = ndec >> 1; ndec = 2; };
        fbwf = 0.8;
      }

    /**
     * The parameter hides the gain field, so the subtraction below changes only the local copy.
     * Whole 6 dB steps go to the CIC. For example, 14 dB gives 12 dB to the CIC and leaves 2 dB.
     */
    public void    setGain( double gain )
      { int cicgain = d2i(gain/6.0)*6;
        cic.setGain( cicgain );
        gain -= cicgain;
        // The remaining dB become a linear factor 2^(g/6). Dividing by FPS removes the FPS scale
        // that genFilt puts on the taps.
        fscl  = d2f(pow(2.0,gain/6.0)) / i2f(FPS);
        putVars( "fscl" );
      }

    /**
     * Only the real parts, at the even indices of ctap, are stored, each multiplied by FPS.
     */
    public void genFilt()
    { int i, j, nt, zfill;
      double fw;
      float  scl;
      float[] ctap;
      nt    = ntap;
      fw    = fbwf;
      zfill = 0;           // zero fill offset
      scl   = i2f(FPS);
      ctap  = new float[ nt + nt ];
      Filters.genFirKais( 1, fw, 0.0, 0.01, 70.0, ctap, nt );
      i     = zfill + zfill;
      for ( j=0; j<ntap; j++ )
      { rft.set (j, ctap[i] * scl);
        i += 2;
      }
    }

    @Override
    public int init()
    { fS            = -1.0;     // not yet set
      dbwf          = 1.5;
      dp            = 0.0;
      ntap          = 128;
      gain          = 0;
      AMDes         = 0.7071f;  // AGC desired level
      // Starts with no decimation: cdec=ndec=1 and fbwf=0.8.
      setDec( 1 );
      return 0;
    }

    /**
     * DEC, BW, NTAP and GAIN only store values; they take effect at the next open.
     */
    @Override
    public int set( String prm, CoreComponent.Value v )
      { if      ( isMatch( prm, "D:FS" ) )     fS = v.toD();
        else if ( isMatch( prm, "D:FREQ" ) )   setFreq(v.toD());
        else if ( isMatch( prm, "D:FCNY" ) )   setFcny(v.toD());
        else if ( isMatch( prm, "D:BW" ) )     setBW(v.toD());
        else if ( isMatch( prm, "L:DEC" ) )    setDec(v.toL());
        else if ( isMatch( prm, "D:FBWF" ) )   fbwf = v.toD();
        else if ( isMatch( prm, "D:DBWF" ) )   dbwf = v.toD();
        else if ( isMatch( prm, "L:NTAP" ) )   ntap = v.toL();
        else if ( isMatch( prm, "L:GAIN" ) )   gain = v.toL();
        else if ( isMatch( prm, "L:AGC" ) )    oagc = v.toL();
        else if ( isMatch( prm, "F:AMDES" ) )  AMDes = v.toF();
        else if ( isMatch( prm, "L:MAXPASS" ) ) maxpass = v.toL();
        else return super.set( prm, v );
        return 0;
      }

    @Override
    public int get( String prm, CoreComponent.Value v )
      { if      ( isMatch( prm, "D:FS"    ) )  v.fromD( fS );
        else if ( isMatch( prm, "D:FREQ"  ) )  v.fromD( -dp*fS );
        else if ( isMatch( prm, "D:RATIO" ) )  v.fromD( getRatio() );
        else if ( isMatch( prm, "L:NTAP"  ) )  v.fromL( ntap );
        else if ( isMatch( prm, "L:GAIN"  ) )  v.fromL( gain );
        else return super.get( prm, v );
        return 0;
      }

    @Override
    public int open()
    { cic = new Filters.CxCIC( OCIC, 10 );
      cic.setDecimation( cdec );
      vd  = new CoreComponent.CxTapBuf( OTAP, 1, OTAP, 0 );
      vd.setLength( ntap );
      rft = new CoreComponent.RomF( OTAP, OTAP );
      genFilt();
      setGain( gain );
      p       = 0.0;
      // idec counts down from mdec, so the FIR produces one output per ndec CIC outputs.
      mdec    = ndec - 1;
      idec    = mdec;
      // The AGC block holds 1<<OAGC = 4096 outputs.
      maxcount= 1 << OAGC;
      return 0;
    }

    @Override
    public int process( CoreComponent.Stream si, CoreComponent.Stream so )
    { CoreCommon.CxFloat fo, fos, fc, sc, cn, cm, cc;
      boolean cgo, fout, okOut;
      float   fp, ft, msq, blkAvg, blkAvgInv, mag;
      int     ia;
      sc      = CoreCommon.CxFloat.stk();
      cn      = CoreCommon.CxFloat.stk();
      cm      = CoreCommon.CxFloat.stk();
      cc      = CoreCommon.CxFloat.stk();
      fo      = CoreCommon.CxFloat.stk();
      fos     = CoreCommon.CxFloat.stk();
      fc      = CoreCommon.CxFloat.stk();

      // The gain update runs at the start of the call that follows a full block.
      if ( cntovr )
      { pass = ( pass >= 4096 )?4096:pass+1;
        // The block summed while pass was k is applied once pass becomes k+1, for each k below
        // oagc. With oagc 0 there is never an update.
        if ( pass <= oagc )
        { blkAvg = divfp2( blkSum, OAGC );  // average over the block
          blkAvgInv = invf(blkAvg);
          fscl = fscl * AMDes * blkAvgInv;
          blkSum = 0.0f;
        }
        count = 0; cntovr = false;
      }

      // Output stays muted until oagc AGC passes have finished. pass changes only at call entry,
      // so testing once per call is enough.
      okOut = pass >= oagc;

      // The loop stops at the end of a block so the gain update happens before any more output.
      while ( si.rok && so.wok && !cntovr )
      { si.rdCIF( cn );
        // The mix uses the phase from before the increment. frac wraps p so it stays bounded.
        fp = d2f( p );
        p  = frac( p+dp );
        sincoscf( fp, sc );
        mulcc( cn, sc, cm );          // Mix incoming signal with LO
        cgo = cic.process( cm, cc );
        if ( cgo )
        { vd.load( cc ); fout = (idec == 0);
          idec = ( idec == 0 )?mdec:idec-1;
          if ( fout )
          { fo.x = fo.y = 0.0f;
            for ( ia=0; ia<ntap; ia++ )
            { CoreCommon.CxFloat fdi = CoreCommon.CxFloat.stk(); ft = rft.get( ia ); vd.get( ia, fdi );
              fo.x += ft * fdi.x; fo.y += ft * fdi.y;
            } // for each tap
            mulcf( fo, fscl, fos );
            if ( okOut ) so.wrCFI( fos );
            // The sum of output magnitudes over the block feeds the next gain update.
            if ( pass < oagc )     // do AGC
            { fc.x = fos.x * fos.x; fc.y = fos.y * fos.y; msq = fc.x + fc.y;
              mag = sqrtf(msq);
              blkSum += mag;
            }
            count++; cntovr = (count >= maxcount);
          } // if fout
        } // if cgo
      } // while
      return 0;
    }

    @Override
    public int close()
    { return 0; }
  }

  //  +---------------------------------------------------------------+
  //  | CICFilter  I m p l e m e n t a t i o n                       |
  //  +---------------------------------------------------------------+
  public static class CICFilter extends CoreComponent
  { int    O_CIC, O_DEC;         // Cascade Order, Max Decimation
    int    decm, count, shft;    // coarse gain control right shift
    long[] pix, piy;
    int[]  pox, poy;
    int[]  pdx, pdy;

    /**
     * Shift = 5*log2(dec/4) + 9: dec=4 gives 9 and dec=16 gives 19. Each whole 6 dB of gain lowers
     * the shift by one, and it never goes below 0.
     */
    public void    setCoarseGain( int gain )
      { int dec = decm + 1;
        shft = (int)( 5.0*log2(dec/4.0) + 9.0 );
        shft -= d2i(gain / 6.0);
        if ( shft < 0 ) shft = 0;
      }

    public void    setDecimation( int dec )
      { decm    = dec - 1;
        count   = 0;
        setCoarseGain( 0 );
      }

    public   CICFilter( int ocic, int odec )
      { O_CIC   = ocic;
        O_DEC   = odec;
        pix = new long[ O_CIC+1 ];
        piy = new long[ O_CIC+1 ];
        pox = new int[ O_CIC+1 ];
        poy = new int[ O_CIC+1 ];
        pdx = new int[ O_CIC+1 ];
        pdy = new int[ O_CIC+1 ];
        setDecimation(1);
      }

    /**
     * Integrators run at the input rate and combs at the decimated rate. Returns true when fo
     * holds a new output.
     */
    public boolean process( CoreCommon.CxFloat fi, CoreCommon.CxFloat fo )
    { int ia, ib;
      boolean out;

      // The integrators use long so that their growth across the stages has room.
      pix[0] = F2I( fi.x ); piy[0] = F2I( fi.y );
      // The descending order means each stage adds the value its previous stage held before this
      // sample, giving one sample of delay per stage.
      for ( ia=O_CIC; ia>0; ia-- )
      { pix[ia] += pix[ia-1];
        piy[ia] += piy[ia-1];
      }

      // One output per decm+1 = dec inputs. With dec=1, every input produces an output.
      out   = (count == decm);
      count = (out)?0:count+1;

      if ( out ) // majority of operations on decimated data
      { pox[0] = l2i( pix[O_CIC] >> shft );
        poy[0] = l2i( piy[O_CIC] >> shft );
        // Each comb subtracts the value its input held at the previous decimated output. pdx and
        // pdy store that value for the next output.
        for ( ib=O_CIC; ib>0; ib-- )
        { pox[ib] = pox[ib-1] - pdx[ib-1]; poy[ib] = poy[ib-1] - pdy[ib-1];
          pdx[ib-1] = pox[ib-1]; pdy[ib-1] = poy[ib-1];
        } // for ib
        fo.x  = I2F( i2s( pox[O_CIC] ) ); fo.y  = I2F( i2s( poy[O_CIC] ) );
      } // if out
      return out;
    }

    static public final String handleAuto = "sets,process=iox1";
    static public final String handleMethod_process = "$process_ena=T,$fi=%1,x=1,%2=$fo,%0=$process";
    static public final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";
  }
}
