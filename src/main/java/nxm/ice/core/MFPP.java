package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/*
Multi Frequency Peak Picker

Picks hits over a frame of input values
*/

public class MFPP extends CoreFactory {
public final static int FLOW=1;
public final static int BW=32;
public final static int OHIT=8, MHIT=1<<OHIT;
public final static int OTOP=OHIT, MTOP=MHIT;
public final static int OWIN=6, MWIN=1<<OWIN; // Max 64 points
public final static int OFFT=14, MFFT=1<<OFFT;    // Fixed 16K points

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
public static class CORE extends Core {
  public final static String flgList="Bypass,Strip,Tag,Log,Peak,Sort,Diff";
  public final static int F_BYPASS=0;     //!< Bypass metrics
  public final static int F_STRIP=1;      //!< Strip input from out (use with tag)
  public final static int F_TAG=2;        //!< Tag peak count, metric instead of input
  public final static int F_LOG=3;        //!< Use rise/fall level instead of fraction
  public final static int F_PEAK=4;       //!< Use max peak drop level
  public final static int F_SORT=5;       //!< Sort hit metrics descending
  public final static int F_DIFF=6;       //!< Diff metric from stats/first point on curve
  
  // Parameters
  float thresh;
  int frame, ntop;
  float tmin;
  int flags;
  // Persistent  
  float vthresh;
  int mframe, nwin, itop, count;
  boolean cntovr, isUp;
  int iup;
  float vtot, vhit;
  CoreComponent.StatBuf sbuf;
  int[] hiti;
  float[] hitv;


/**
Set parameters
*/
public int set(String key, CoreComponent.Value value) {
  if(isMatch(key, "L:FRAME")) frame=value.toL();
  else if(isMatch(key, "L:WIDTH")) nwin=value.toL();
  else if(isMatch(key, "L:NTOP")) ntop=value.toL();
  else if(isMatch(key, "F:THRESH")) thresh=value.toF();
  else if(isMatch(key, "F:TMIN")) tmin=value.toF();
  else if(isMatch(key, "S:FLAGS")) flags=value.toMask(flgList);
  else return super.set(key, value);
  return 0;
}

/**
Get parameters
*/
public int get(String key, CoreComponent.Value value) {
  if(isMatch(key, "L:FRAME")) value.fromL(frame);
  else if(isMatch(key, "L:WIDTH")) value.fromL(nwin);
  else return super.get(key, value);
  return 0;
}


/**
Sort max value to start of array
*/
public int addToSort(int itop, float vtot, int vind) {
  // Inserts a hit into the descending list by shifting smaller values down one slot, starting at
  // itop. For example {9,5} plus 7 gives {9,7,5}. Equal values go after existing ones. Once ntop
  // entries exist the count stops growing, and slot ntop is overwritten by the next insert.
  int ii;
  boolean rep0, rep1;

  for(ii=itop; ii>=0; ii--) {
    rep0=(ii==itop||vtot>hitv[ii]);
    rep1=(ii>0&&vtot>hitv[ii-1]);

    if(rep1) {
      hiti[ii]=hiti[ii-1];
      hitv[ii]=hitv[ii-1];

    } else if(rep0) {
      hiti[ii]=vind;
      hitv[ii]=vtot;
    }
  }
  if(itop<ntop) itop++;
  return itop;
}

/**
Initialize parameters
*/
public int init() {
  thresh=2; frame=MHIT; ntop=MTOP/4; tmin=0; 
  return 0;
}

/**
Open core
*/
public int open() {
  if(nwin>MWIN) {
    System.out.printf("Sliding window width=%d limited to max=%d\n", nwin, MWIN);
    nwin=MWIN;
  }
  if(ntop>MTOP) {
    System.out.printf("Number peaks=%d limited to max=%d\n", ntop, MTOP);
    ntop=MTOP;
  }
  sbuf=new CoreComponent.StatBuf(OWIN);
  sbuf.setLength(nwin);
  // One extra slot for the entry at index ntop
  hiti=new int[MTOP+1]; hitv=new float[MTOP+1];
  cntovr=false;
  if(ntop==0) flags|=(1<<F_BYPASS);
  // Multiplying by the inverse avoids a divide per sample. With thresh=2 a hit starts where the
  // window middle exceeds twice the window minimum.
  vthresh=1.0F/thresh;          // Preinvert thresh
  count=0; mframe=frame-1; itop=0;
  return 0;
}

/**
Process data
*/
public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
  boolean cntok, hitu, hitd, topl, topn; 
  boolean bypass=getBit(flags, F_BYPASS), strip=getBit(flags, F_STRIP), tag=getBit(flags, F_TAG); 
  boolean log=getBit(flags, F_LOG), peak=getBit(flags, F_PEAK), sort=getBit(flags, F_SORT), diff=getBit(flags, F_DIFF);
  float vi, vt, vmid, vmin, vmax, v, vthr, vchk, vd;
  int ibin, ve, vc, vtx;

  while(si.rok&&so.wok&&!cntovr) {
    // A frame ends when count reaches mframe. Under bypass count stays 0, so the report phase is
    // reached only if frame is 1 or less.
    cntok=(count>=nwin); cntovr=(count>=mframe);
    // This is the bin at the window middle. A hit needs count>=nwin, so ibin is never negative
    // where a hit starts.
    ibin=count-(nwin>>1);
    count=(!bypass&&count<mframe)? count+1 : 0;

    vi=si.rdF();
    if(!strip) so.wrL(fp2i(vi));

    sbuf.load(vi);
    vmid=sbuf.getMid();
    vmin=sbuf.getMinMax(peak);
    vmax=vmid;

    // Calculate metric for peak detect
    v=diff? (vmid-vmin) : (vmid-vhit);
    vthr=mulff(vmid, vthresh);
    vchk=log? (vmid-thresh) : vthr;

    // Check if we hit new value
    hitu=(cntok&&vchk>vmin); hitd=(cntovr||vmid<vhit);

    // Found beginning of new hit
    if(!isUp&&hitu) {
      iup=ibin;  vtot=v;
      vhit=vmid; isUp=true;

    // Found end of hit
    } else if(isUp&&hitd) {
      // The end bin goes in the high 16 bits and the start bin in the low 16 bits, so ibin 300 and
      // iup 290 give 0x012C0122.
      ve=(ibin<<16)|iup;
      if(vtot<tmin) {
      } else if(sort) {
        itop=addToSort(itop, vtot, ve);

      // Fill up based on position in the peak list
      } else if(itop<ntop) {
        hiti[itop]=ve; hitv[itop]=vtot;
        itop++;
      }
      isUp=false;  vtot=0;  vhit=0;

    // Add amount
    } else if(isUp) {
      if(peak&&v>vtot) vtot=v;
      else if(!peak) vtot+=v;
    }
  }

  // Report phase writes one pair per slot up to ntop, with zeros past itop, then a trailer pair of
  // hit count and vtot if tagged. It resumes across calls until done.
  while(so.wok&&cntovr) {
    cntovr=count<ntop;
    topl=(count<itop);
    topn=(count==ntop);
    vc=hiti[count];
    vd=hitv[count];
    
    count=count>=ntop? 0 : count+1;

    if(!topn||tag) {
      vtx=topn? itop : (topl? vc : 0);
      vt=topn? vtot : (topl? vd : 0);
      so.wrL(vtx);
      so.wrL(fp2i(vt));
      vtot=topn? 0 : vtot+vt;
    }
    if(topn) itop=0;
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
