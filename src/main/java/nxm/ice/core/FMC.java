/*
 * Turns a stream of data bits, or a self-generated counter, into complex baseband symbol samples.
 * open() sets the samples per symbol (nper, mper) and fills the constellation tables xlut/ylut. It
 * then builds a cyclic sequence (seq) of sync and scrambler words, and adds rotated table copies
 * when princ is nonzero. process() walks nper/mper and seq in step, combines each data word with
 * the current seq word, and looks the result up in the tables. set() and init() must run before
 * open(), and open() before process().
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
FMC transmitter



*/

public class FMC extends CoreFactory {
public final static int FLOW=1;
public final static int SELFPACE=1;
public final static int IFMT=2;
public final static int IBW=32;
public final static int OBW=32;
public final static int OSEQ=11;
public final static int NSEQ=1<<OSEQ;
public final static int OLUT=10;
/**
 * The xlut/ylut tables hold NLUT=1024 points; open() fills entries from index 0, and genRotates()
 * writes each rotated copy at a row offset of 16.
 */
public final static int NLUT=1<<OLUT;

/**
JVM implementation
*/
public static class JVM extends CORE {
  public JVM() { setFlow(FLOW); }
}

/**
CPU implementation
*/
public static class CPU extends CoreNative {
  public native long alloc();
  public CPU() { setFlow(FLOW); }
}

/**
VHS implementation
*/
public static class VHS extends CoreNative {
  public native long alloc();
  public VHS() { setFlow(FLOW); }
}

/**
ICE board implementation
*/
public static class ICE extends CoreNative {
  public native long alloc();
  public ICE() { setFlow(FLOW); }
}



/**
Generic core
*/
public static class CORE extends Core implements Modefs {
  // Parameters
  public int rfp, mod, map, fec, scr;
  public double midx, fS, fSym, tOff;
  public int frame;
  // Fixed
  double ps;
  int bpw, iper, nper, mper, flgs, pr, princ, mlut;
  float[] xlut, ylut;
  int din, dinc, scrvec;
  int[] seq;
  int iseq, mseq, di, db;

/**
Set frame
*/
public void setFrame(int len) {
  frame=len;
}


/**
Initialize parameters
*/
public int init() {
  // The values bpw=-1 and scr=-1 mean "not set"; open() then derives them from the symbol map size
  // and from fec.
  mod=0; midx=1; fS=-1; tOff=0; bpw=-1; nper=1; mper=0; iseq=0; scr=-1; map=2; frame=1920;
  return 0;
}

/**
Set parameters
*/
public int set(String key, CoreComponent.Value value) {
  if(isMatch(key, "S:SHAPE")) mod=value.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
  else if(isMatch(key, "D:MIDX")) midx=value.toD();
  else if(isMatch(key, "S:RFP")) rfp=value.toItem("NONE,ICE,FR1K,DVBS,DVBS2,DVBS2X,GSM");
  else if(isMatch(key, "S:MOD")) mod=value.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
  else if(isMatch(key, "S:MAP")) map=value.toItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCBT,BRGCNT");
  else if(isMatch(key, "S:FEC")) fec=value.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23");
  else if(isMatch(key, "S:SCR")) scr=value.toItem("NONE,LRS,V35,IES");
  else if(isMatch(key, "L:FRAME")) frame=value.toL();
  else if(isMatch(key, "L:BPW")) bpw=value.toL();
  else if(isMatch(key, "D:FS")) fS=value.toD();
  else if(isMatch(key, "D:FSYM")) fSym=value.toD();
  else return super.set(key, value);
  return 0;
}

/**
Get parameters
*/
public int get(String key, CoreComponent.Value value) {
  if(isMatch(key, "D:FS")) value.fromD(fS);
  else if(isMatch(key, "D:FSYM")) value.fromD(fSym);
  else return super.get(key, value);
  return 0;
}

/**
Generate sync and scrambler frame sequence
*/
public void genSeq(int olut) {
  // The scrambler register starts from a fixed seed. mseq defaults to 2045 entries and is cut back
  // by one at the end so that it becomes the last valid index.
  int i=0, j, k, lrs=~123456, nlut=(1<<olut), mlut=(nlut-1);
  mseq=2045;

  // For this rfp setting, the 32-bit constant is sliced into olut-bit symbols, each flagged with
  // bit 15 so that process() sends the symbol itself instead of data; with olut=2, j runs
  // 0,2,…,30, giving 16 sync entries.
  if(rfp==1) {
    for(j=0; j<=OBW-olut; j+=olut) {
      k=(1368206978>>j)&mlut;
      seq[i++]=k|0x8000;
    }
    // Bit 14 on the last sync entry makes process() step dinc once per pass through the sequence.
    seq[i-1]|=0x4000;
    mseq=frame+i;
    if(mseq>NSEQ) {
      System.out.printf("Total RFP frame data=%d + sync=%d > max seq=%d\n", frame, i, NSEQ);
      mseq=NSEQ;
    }
  }
  // When midx>0, the sequence length is nper*fSym/midx/65536, clamped to 1..NSEQ, and its single
  // entry carries bit 14. Otherwise a fixed 16-entry all-zero sequence is used.
  if(mod==1) {
    scr=0;
    if(midx>0) {
      mseq=d2i(nper*fSym/midx/65536);
      if(mseq<=0) {
        System.out.printf("Unable to perform CW sweep parameters\n", mseq);
        mseq=1;
      }
      if(mseq>NSEQ) {
        System.out.printf("Unable to perform CW sweep parameters\n", mseq);
        mseq=NSEQ;
      }
      seq[i++]=0x4000;
    } else {
      mseq=16;
      seq[i++]=0;
    }
  }

  for(; i<mseq; i++) {
    // Each entry advances the register 8 steps, using the inverted XOR of taps 0, 1, 5 and 25, and
    // keeps the low 10 bits. When scr is not 1, the entries are zero, so XORing them leaves the
    // data unchanged.
    if(scr==1) for(j=0; j<8; j++) lrs=(lrs<<1)|(1^getBits(lrs, 0, 0)^getBits(lrs, 1, 1)^getBits(lrs, 5, 5)^getBits(lrs, 25, 25));
    else lrs=0;
    seq[i]=(lrs&(NLUT-1));
  }
  mseq--;
}

/**
Generate Circ rotation vectors
*/
public void genRotates(int nn) {
  float p, bx, by, x, y;
  int i, ii=16, n;
  for(i=0; i<ii; i++) {
    // Row i holds every table point rotated by phase i/16, which coscf/sincf take as a fraction of
    // a turn; row 0 is the unrotated table.
    p=i2f(i)/ii;
    bx=coscf(p); by=sincf(p);
    for(n=0; n<nn; n++) {
      x=xlut[n];
      y=ylut[n];
      xlut[(i<<4)+n]=x*bx-y*by;
      ylut[(i<<4)+n]=x*by+y*bx;
    }
  }
}

/**
Filter width
*/
public double getFilterWidth() {
  double fw=1;
  // The width scales with midx/nper for the two modes that open() flags as fsk, and is halved for
  // the mode it flags as oqpsk.
  if(mod==2) fw=2*midx/nper; 
  if(mod==3) fw=4*midx/nper; 
  if(mod==6) fw/=2;
  return fw;
}

/**
Get feed rate
*/
public double getFeedRate() {
  // One output sample is written per iteration of process(), so the rate is nper samples per
  // symbol; for example, fSym=1000 and nper=2 give 2000.
  return fSym*nper;
}

/**
Default filter taps
*/
public int getDefaultTaps() {
  boolean oqpsk=(mod==6);
  boolean fsk=(mod==2||mod==3);
  return oqpsk? 7 : fsk? 21 : (mod>=20)? 11 : 7; 
}

/**
Is this a generator mode?
*/
public boolean isGenerator() {
  return (bpw==0);
}



/**
Open core
*/
public int open() {
  boolean oqpsk=(mod==6);
  boolean fsk=(mod==2||mod==3);
  // nper and mper must be set before getSymbolMap, which takes nper. iper then cycles 0..mper; for
  // example, midx=1 with mod 2 gives nper=2 and mper=3.
  if(mod==2) {
    nper=(int)(midx*2);
    mper=2*nper-1;
  }
  if(mod==3) {
    nper=(int)(midx*6);
    mper=2*nper-1;
  }
  if(oqpsk) {
    nper=2;
    mper=1;
  }
  xlut=new float[NLUT];
  ylut=new float[NLUT];
  int olut=Modems.getSymbolMap(mod, map, 1.0, midx, nper, xlut, ylut), nlut=(1<<olut);
  mlut=nlut-1;
  if(bpw<0) bpw=olut;
  // When no fec is selected, the scrambler defaults to on.
  if(scr<0) scr=(fec==0)? 1 : 0;
  seq=new int[NSEQ];
  genSeq(olut);
  scrvec=0; pr=0; ps=0; di=0; iper=0;
  flgs=0;
  flgs=setBit(flgs, 0, bpw==0);
  flgs=setBit(flgs, 1, bpw==32);
  flgs=setBit(flgs, 2, fsk);
  flgs=setBit(flgs, 3, oqpsk);
  // In generator mode the counter din advances by dinc>>6 each symbol; 0x5555>>6 is 341.
  dinc=getBit(flgs, 0)? 0x5555 : 0;
  princ=(mod==7)? 2 : (mod==8)? 6 : 0;
  if(princ!=0) genRotates(nlut);
  return 0;
}

/**
Process data
*/
public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
  CoreCommon.CxFloat cm=CoreCommon.CxFloat.stk(), cb=CoreCommon.CxFloat.stk();
  int lper, dix, diy;
  boolean gen=getBit(flgs, 0), byp=getBit(flgs, 1), fsk=getBit(flgs, 2), oqp=getBit(flgs, 3), sos;

  while((gen||si.rok)&&so.wok) {
    // A new symbol starts at iper 0 and at iper nper. With nper=2 and mper=3, that is iper 0 and
    // 2; with the oqpsk settings (nper=2, mper=1), only iper 0; with the defaults (nper=1,
    // mper=0), every sample.
    sos=(iper==0||iper==nper);
    lper=iper; iper=(iper==mper)? 0 : iper+1;

    if(sos) {
      // Bit 15 of the seq word forces a zero data word, so the word's low bits (sync symbol) go
      // out directly; otherwise the data comes from din or from bpw input bits.
      scrvec=seq[iseq]; iseq=(iseq==mseq)? 0 : iseq+1;

      if(getBit(scrvec, 15)) di=0;
      else if(gen) di=din;
      else di=si.rdBits(bpw);
      din+=dinc>>6; 
      if(getBit(scrvec, 14)) dinc++;
    }

    // OQPSK
    dix=(di^scrvec)&mlut;
    // For oqpsk, bit 0 takes its new value at the symbol start and bit 1 at the mid-symbol step,
    // each keeping the other bit from db, so the two axes change on alternate samples.
    diy=sos? ((db&2)|(dix&1)) : (dix&2)|(db&1);
    db=oqp? diy : (dix|(lper<<4)|(pr<<4));
    pr=(pr+princ)&0xf;

    cm.x=xlut[db]; cm.y=ylut[db];
    cb.x=CI2Fx(di); cb.y=CI2Fy(di);
    // With bpw==32 the raw data word is sent as a complex value through CI2Fx/CI2Fy, bypassing the
    // tables.
    so.wrCFI(byp? cb : cm);
  }
  return 0;
}

/**
Close
*/
public int close() {
  return 0;
}
}}
