/*
 * Adds a pseudo-random complex sequence, scaled by a gain, to each complex input sample. Two
 * register states, lrsx and lrsy, supply the real and imaginary parts; process() advances them
 * once per block and flips a sign flag, so an output block's first value is the state itself or
 * its complement on alternate blocks. init() seeds the states, and open() fixes the scale and the
 * input and output buffers.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/*
Linear recursive sequence

Adds a scaled sequence to the input
*/


public class LRS extends CoreFactory {
public final static int FLOW=1;
public final static int NP=1;
public final static int BW=32;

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
  // Parameters
  int gain;
  // Persistent
  float fscl;
  int lrsx, lrsy;
  CoreCommon.CxFloat[] vi, vo;
  boolean neg;

/**
Set parameters
*/
public int set(String key, CoreComponent.Value value) {
  if(isMatch(key, "L:GAIN")) gain=value.toL();
  else return super.set(key, value);
  return 0;
}

/**
Get parameters
*/
public int get(String key, CoreComponent.Value value) {
  if(isMatch(key, "L:GAIN")) value.fromL(gain);
  else return super.get(key, value);
  return 0;
}


/**
Simple LRS 
*/
public int fLRS(int lrs) {
  // Shifts left one bit and feeds in the XOR of taps 0, 1, 5 and 25.
  return (lrs<<1)|(getBits(lrs, 0, 0)^getBits(lrs, 1, 1)^getBits(lrs, 5, 5)^getBits(lrs, 25, 25));
}


/**
Initialize parameters
*/
public int init() {
  // gain is in steps of 6 per factor of two; the default of -70 gives about 2^-11.67, roughly
  // 3.1e-4.
  gain=-70; lrsx=-123457; lrsy=-654322; neg=false;
  return 0;
}

/**
Open core
*/
public int open() {
  fscl=d2f(pow(2, gain/6.0));
  int i;
  vi=new CoreCommon.CxFloat[NP];
  for(i=0; i<NP; i++) vi[i]=new CoreCommon.CxFloat();
  vo=new CoreCommon.CxFloat[NP];
  for(i=0; i<NP; i++) vo[i]=new CoreCommon.CxFloat();
  return 0;
}

/**
Process data
*/
public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
  int i, lrsx2, lrsy2;

  while(si.rok&&so.wok) {
    // Get input
    si.rdCIFA(vi, NP);

    lrsx2=iLRS(lrsx);
    lrsy2=iLRS(lrsy);

    for(i=0; i<NP; i++) {
      CoreCommon.CxFloat cn=CoreCommon.CxFloat.stk(), cm=CoreCommon.CxFloat.stk();
      // Entry 0 uses the current state, complemented on every other block by neg; entries after
      // the first use the complemented next state.
      cn.x=L2F((i>0)? ~lrsx2 : (neg? ~lrsx : lrsx));
      cn.y=L2F((i>0)? ~lrsy2 : (neg? ~lrsy : lrsy));

      cm.x=cn.x*fscl;
      cm.y=cn.y*fscl;

      addcc(vi[i], cm, vo[i]);
    }
    // The states advance and neg toggles only after the whole block has been summed, keeping every
    // entry in a block tied to one register step.
    lrsx=lrsx2; lrsy=lrsy2; neg=!neg;
    so.wrCFIA(vo, NP);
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
