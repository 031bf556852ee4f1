package nxm.ice.core;

import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreLibrary;

public class Filters extends CoreLibrary {

    // Special functions and utilities
    public static double sinx(double arg) { double num = sin(arg); if(fabs(arg) < 1e-20 && fabs(num) < 1e-20) return 1.0; else return(num/arg); }

    // Modified Bessel function of order zero, computed by power series
    public static double besselIO(double x) {
        // Term k is ((x/2)^k/k!)^2. d steps through 2, 4, 6..., so each pass multiplies the term
        // by x^2/(2k)^2. The loop stops once a term falls under 2e-9 of the sum, and x=0 returns 1
        // after one pass.
        double ds = 1.0, d = 0.0, s = 1.0;
        do {
          d=d+2.0; ds=ds*x*x/(d*d); s=s+ds; }
        while(!(ds-s*2.0e-09 < 0.0));
        return s;
    }

    public static final int FIRKAIS_LOW  = 1;
    public static final int FIRKAIS_HIGH = 2;
    public static final int FIRKAIS_BAND = 3;

    // Design a Kaiser-windowed FIR filter based on desired bandwidth, center frequency, attenuation and tap count
    public static int genFirKais(int type, double f1,double f2, double f3,double attn, float[] filt, int ntap) {
      double fsamp, wcut, pcos, psin, resp, wind, alpha, strt, lo, beta, fcut;
      // filt receives interleaved complex taps (real part at 2i, imaginary part at 2i+1), so it
      // needs 2*ntap floats. ntap <= 0 requests the Kaiser estimate. Returns the tap count used,
      // or 0 if the estimate is not positive.
      double fcntr = f1, fpass = f1, ftnbw = f3;
      fsamp = 2.0;
      // Band design: a lowpass prototype with passband f2/2 is shifted to f1 by the cos/sin mix
      // below.
      if(type==FIRKAIS_BAND) { fpass=0.5*f2; }
      // Because fsamp is 2, frequencies are relative to fsamp/2. Example: attn 60 and f3 0.1 give
      // dtap of about 72.4 and ntap 73.
      double dtap = (attn-8.0)/(14.357078426905355*ftnbw/fsamp); // 2.285*2*pi (Kaiser length estimate)

      // Compute rest of parameters based on specific design
      if(ntap <= 0) ntap = (int)(dtap + 1.5);
      if(ntap <= 0) return 0;

         // Example: attn 60 gives beta = 0.1102*51.3, about 5.65.
         if(attn > 50)  beta= 0.1102 * (attn - 8.7);
         else if(attn >=21) beta=0.5842 * pow((attn - 21),0.4) +0.07886 * (attn - 21);
         else beta=0.0; alpha=0.5*(ntap - 1);
         if(type == FIRKAIS_HIGH) fcut=fpass - 0.5*ftnbw;
         else fcut=fpass + 0.5*ftnbw;
         fcut=fcut/fsamp; wcut = 2.0*PI*fcut; double den=besselIO(beta);

      // Generate requested filter
      if(type != FIRKAIS_BAND) fcntr = 0.0;
      strt=-0.5*(ntap - 1); lo=2.0*PI*fcntr/fsamp;
      for(int i = 0; i<ntap; i++) { pcos = cos((strt+i)*lo); psin = sin((strt+i)*lo);
          // For odd ntap, sinx(PI*(i-alpha)) is 1 at the center tap and about 0 at the others, so
          // the subtraction turns the lowpass into a highpass.
          resp = 2.0*fcut*sinx(wcut*(i - alpha)); if(type==FIRKAIS_HIGH) resp = sinx(PI*(i - alpha)) - resp;
          // Dividing by I0(beta) makes the center tap's window exactly 1 for odd ntap.
          wind=besselIO(beta * sqrt(1.0 - pow(((1.0*i - alpha)/alpha),2))) / den;
          filt[i+i+0]=(float)(wind * resp * pcos); filt[i+i+1]=(float)(wind * resp * psin);
      }
      return ntap;
    }

    // Placeholder: leaves the filter untouched and returns the passed tap count
    public static int genLinearSlope(double attn, float[] filt, int ntap) {
      return ntap;
    }

    // Computes the sinc (i.e., sin(x)/x) function
    public static double sincfunc(double x) { double num = sin(x), sinc=1.0; if(fabs(num) > 1.0e-20 && fabs(x) > 1.0e-20) sinc= num/x; return(sinc); }

    // Generates a windowed-sinc filter by computing the coefficient array.  Useful for small filters.
    // Uses Hanning or Hamming windows, rather than the more complex Kaiser window
    public static float[] genWindowFilter(int len, int wtype, int ftype, double freq1, double freq2, double fs) {
    float filt[] = new float[len];
    double win, ideal, alpha;

      // Normalize frequencies and compute related parameters
      freq1 /= fs; freq2 /= fs; alpha = 0.5*(len - 1);

      for(int i = 0; i<len; i++) {
          win = 1.0; // Construct window function
          // cos(i*PI/alpha) spans 0 to 2*PI over the taps. Example: len 5 gives alpha 2 and a
          // Hanning window of 0, 0.5, 1, 0.5, 0. Any other wtype keeps the rectangular window.
          if(wtype == 1) win= 0.5 - 0.5*cos(i*PI/alpha);      // Hanning
          if(wtype == 2) win= 0.54 - 0.46*cos(i*PI/alpha);    // Hamming

          // Compute the ideal filter coefficients
          ideal=2.0*freq1*sincfunc(2.0*PI*freq1*(i - alpha));
          // ftype 2 gives a highpass by subtracting the lowpass from the center impulse; any other
          // ftype gives a lowpass at freq1.
          if(ftype == 2) ideal=sincfunc(PI*(i - alpha)) - ideal;
          filt[i] = (float)(win * ideal);
      } return filt;
    }

    // Low pass smoothing filter - computes running average, variable length
    public static class Smoother extends CoreComponent { int mlen,mask,offa,offb,olen; float fx; float[] ax; boolean full;
        public static final String handleAuto = "sets,process=iix3";
        public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";
        /**
         * Rounds up to the next power of two, and olen is its log2. Example: 5 gives len 8 and
         * olen 3, while 8 stays 8.
         */
        public void setLength(int length) { int len; for(olen=0, len=1; len<length; len*=2) olen++;     //compute next higher power of 2
           if(len!= length) System.out.printf("Smoother length modified from desired len=%d to len=%d\n",length,len);
           // offb = (offa-len)&mask trails offa by len slots, so ax[offb] is the sample written
           // len valid inputs ago. The rounded len must stay below mlen, or offb lands on offa and
           // the sample just written is removed at once. The constructor does not call this, so
           // call it before process. Example: ORDER 4 and length 5 give len 8, olen 3 and offb 8.
           offa=0; offb=offa-len&mask; full=false; fx=0.0f; }
        public Smoother(int ORDER) {
           mlen = 1<<ORDER;      // Maximum length
           mask = mlen-1;      // Length mask
           ax = new float[mlen];
        }
        public float process(float fin, boolean valid) { float fb; float fa;
          // The write happens even when valid is false; offa does not advance then, so the next
          // input overwrites this slot.
          ax[offa] = fa=fin;                   // Add the new value into filter array and store
          // Until a full window has been taken, the slot at offb counts as zero, so contents left
          // from before setLength are never subtracted.
          fb = full ? ax[offb]:0.0f;           // Look at oldest filter value and compute new remainder
          // This becomes true on the len-th valid input, after that call's read; from the next
          // input on, fb is the sample leaving the window.
          full = full || (offb == mask);       // We've completed a full cycle through the array
          if(valid) {                          // Update pointers and move average if new input provided
             offb = (offb+1)&mask; offa = (offa+1)&mask;
             fx += (fa-fb); }                  // Add new input value and remove oldest, maintaining length
          // fx is the running sum of the window and is only ever updated incrementally, never
          // rebuilt from ax.
          return divfp2(fx,olen);              // Return current result
        }
    }

    // Low pass smoothing filter - exponential average with power-of-2 time constant
    public static class SmoothP2X extends CoreComponent { int shift,mshft; float val=0.0f, scale;
        public static final String handleAuto = "sets,process=iix1";
        public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=1,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";
        public SmoothP2X(int ORDER)               { shift = ORDER; scale = 1.0f-1.0f/(1<<shift); }
        public void reset()                            { val = 0.0f; }

        public float process(float fin, boolean valid) {
          // Only valid inputs update val; otherwise it holds. The same 8 is applied on input and
          // output. Example: shift 4 gives scale 0.9375, so val decays by 1/16 per valid input.
          if(valid) val = val*scale + divfp2(mulfp2(fin,8),shift);
          return divfp2(val,8);                // Return current result
        }
    }

    // Low pass smoothing filter - computes PRETTY FAST - POWER OF 2 LENGTH
    public static class SmoothP2 extends CoreComponent{ int mlen, mask, offa, offb, olen, lx; int[] ax; boolean full;
        public static final String handleAuto = "sets,process=iix3";
        public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";
        /**
         * offb trails offa by len slots. process reads the oldest value before it stores the new
         * one, so len may equal mlen (offb then equals offa). Example: ORDER 3 gives olen 3 and
         * offb starting at 0.
         */
        public void reset()            { int len = 1<<olen; offa = 0; offb = offa-len&mask; full = false; lx = 0; }
        public void setLength(int length) { int len; for(olen=0, len=1; len<length; len*=2) olen++;     //compute next higher power of 2
           if(len!= length) System.out.printf("Smoother length modified from desired len=%d to power2 len=%d\n",length,len); reset(); }
        public SmoothP2(int ORDER) {
           mlen = 1<<ORDER;      // Maximum length
           mask = mlen-1;      // Length mask
           ax = new int[mlen]; olen=ORDER; reset();
        }
        public float process(float fin, boolean valid) { int fb; int fa = F2K(fin);
          fb = full ? ax[offb] : 0;           // Look at oldest filter value and compute new remainder
          full = full || (offb == mask);       // We've completed a full cycle through the array
          if(valid) { ax[offa] = fa;           // Add the new value into filter array, update pointers and move average
             offb = (offb+1)&mask; offa = (offa+1)&mask;
             lx += (fa-fb); }                  // Add new input value and remove oldest, maintaining length
          // lx is an int running sum; >> olen is an arithmetic shift, so it rounds toward negative
          // infinity.
          return K2F(lx>>olen);               // Return current result
        }
    }

    // Low pass smoothing filter - computes running average, variable length up to the maximum
    public static class Smooth extends CoreComponent{ int mlen, mask, offa, offb; float scale; double fx; float[] ax; boolean full;
        public static final String handleAuto = "sets,process=iix3";
        public static final String handleMethod_process = "$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";
        public void setLength(int length) {
           int len = length;
           // len is capped at mask (mlen-1) so offb never lands on offa; ORDER 4 allows at most
           // 15.
           if(len>mask) { System.out.printf("Smoother length reduced from desired len=%d to max len=%d\n",len,mask); len=mask; }
           scale = 1.0f/len;
           offa = 0; offb = offa-len&mask; full=false; fx=0.0d;
        }
        public Smooth(int ORDER) {
           mlen = 1<<ORDER;      // Maximum length
           mask = mlen-1;      // Length mask
           ax = new float[mlen]; setLength(mlen-1);
        }
        public float process(float fin, boolean valid) { float fb; float fa;
          ax[offa] = fa = fin;                 // Add the new value into filter array and store
          fb = full ? ax[offb] : 0.0f;           // Look at oldest filter value and compute new remainder
          full = full || (offb == mask);       // We've completed a full cycle through the array
          if(valid) {                          // Update pointers and move average if new input provided
             offb = (offb+1)&mask; offa = (offa+1)&mask;
             // fx is kept in double, which holds the incremental sum with more precision than the
             // float samples.
             fx += f2d(fa-fb); }                   // Add new input value and remove oldest, maintaining length
          return d2f(fx*scale);                 // Return current result
        }
    }

    // Cascaded Integrator Comb rate decimation filter
    public static class CIC extends CoreComponent {
        int shft, O_CIC, O_DEC, decm, count;  long[] pix, piy; int[] pox,poy,pdx,pdy;
        public static final String handleAuto = "sets,process=iox1";
        public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=1,%2=$fo,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";

        public void setCoarseGain(int gain) { int dec = decm + 1;  // This is the decimation attained in the full MCIC chain
           // Example: dec=32 gives 5*log2(8)+9 = 24, dec=4 gives 9, and dec=1 gives -1, which is
           // clamped to 0 below. The cast truncates toward zero.
           shft = (int) (log2(dec / 4.0) * 5.0 + 9.0);         // This increases as the degree of decimation goes up
           // Every 6 units of gain lowers the shift by one; gain 12 lowers it by 2.
           shft -= d2i(gain/6.0);                              // Attempt to equalize power as number of stages changed
           if (shft < 0) shft = 0; }                           // Force positive shift

        public void setDecimation(int dec)  {
           decm = dec - 1;   // This is the decimation attained in the full MCIC chain
           count = 0;
           setCoarseGain(0);
        }

        public CIC(int ocic, int odec)
        { O_CIC = ocic; O_DEC = odec;
          pix = new long[O_CIC+1]; piy = new long[O_CIC+1];
          pox = new int[O_CIC+1]; poy = new int[O_CIC+1];
          pdx = new int[O_CIC+1]; pdy = new int[O_CIC+1];
          setDecimation(1);
        }

        public boolean process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo) {
            boolean out;
            pix[0] = F2I(fi.x);
            piy[0] = F2I(fi.y);
            // Stages update from the top down, so each integrator adds the previous stage's value
            // from the prior input. That gives a one-sample delay per stage, and only stage 1 sees
            // the new sample in pix[0]. Reversing the loop changes the output timing.
            for(int ia=O_CIC; ia>0; ia--) { pix[ia]+=pix[ia-1]; piy[ia]+=piy[ia-1]; }  // Integration stage
            // count runs 0..decm and an output is produced when it reaches decm, so one output
            // comes every dec inputs; dec=1 outputs on every call.
            out = (count==decm); count= out ? 0 : count+1;           // Decimate integrator outputs
            if(out) { pox[0]=l2i(pix[O_CIC] >> shft); poy[0]=l2i(piy[O_CIC] >> shft);   // Dump bits, convert
               // Also top down: pox[ib-1] still holds the previous output's value when read, and
               // pdx keeps each stage's input from the last output. Each comb therefore subtracts
               // its input from one decimated sample back.
               for(int ib=O_CIC; ib>0; ib--) {  pox[ib] = pox[ib-1]-pdx[ib-1]; poy[ib] = poy[ib-1]-pdy[ib-1];
                  pdx[ib-1]=pox[ib-1]; pdy[ib-1]=poy[ib-1]; }    // Comb stages
               fo.x = I2F(i2s(pox[O_CIC]));                                   // Prune bits
               fo.y = I2F(i2s(poy[O_CIC]));                                   // Prune bits
            }
            return out;
        }
    }

    // Complex CIC decimation filter with the output shift split into coarse and fine parts
    public static class CxCIC extends CoreComponent {
        int coarse, fine, O_CIC, O_DEC, decm, count;  long[] pix, piy; int[] pox,poy,pdx,pdy;
        public static final String handleAuto = "sets,process=iox4";
        public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";

        public void setGain(int gain) { int dec = decm + 1, shift;  // This is the decimation attained in the full CxCIC chain
           shift = (int) (log2(dec / 4.0) * 5.0 + 9.0); shift -= d2i(gain/6.0);   // This increases as the degree of decimation goes up
           if (shift < 0) shift = 0;                           // Force positive shift
           // coarse never exceeds 31, and coarse plus fine always equals shift. The part above 31
           // is applied after the combs, on the int values. Example: shift 36 gives coarse 31 and
           // fine 5.
           if(shift>=32) { coarse = 31; fine = shift-31; } else { coarse = shift; fine = 0; } }  // Break shift quantity into two parts

        public void setDecimation(int dec)  {  decm = dec - 1;  count = decm;  setGain(0); }

        public CxCIC(int ocic, int odec)
        { O_CIC = ocic; O_DEC = odec;
          pix = new long[O_CIC+1]; piy = new long[O_CIC+1];
          pox = new int[O_CIC+1]; poy = new int[O_CIC+1];
          pdx = new int[O_CIC+1]; pdy = new int[O_CIC+1];
          setDecimation(1<<odec);
        }

        public boolean process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo) { int ib; boolean out; long pox0,poy0;
            // The loop runs downward so pix[ia-1] still holds the last input's value; index 0 only
            // loads the new sample.
            for(int ia=O_CIC; ia>=0; ia--) { pix[ia] = ia==0 ? s2l(F2I(fi.x)):pix[ia]+pix[ia-1]; piy[ia] = ia==0 ? s2l(F2I(fi.y)):piy[ia]+piy[ia-1]; }  // Integration
            // count starts at decm and counts down, so the first output comes on the dec-th input.
            // Example: dec=4 counts 3, 2, 1, 0.
            out = (count==0); count=  count==0 ? decm : count-1;    // Decimation
            if(out) { pox0 = pix[O_CIC] >> coarse; poy0 = piy[O_CIC] >> coarse;
               // pdx[ib] saves stage ib's previous output before it is overwritten. Because the
               // loop runs downward, stage ib takes stage ib-1's previous value minus pdx[ib-1],
               // the value before that.
               for(ib=O_CIC; ib>=0; ib--) { pdx[ib]=pox[ib]; pox[ib] = ib==0 ? l2i(pox0):pox[ib-1]-pdx[ib-1];
                  pdy[ib]=poy[ib]; poy[ib] = ib==0 ? l2i(poy0):poy[ib-1]-pdy[ib-1];  // Comb/differentiate stages
               }
               fo.x = K2F(pox[O_CIC] >> fine);                             // Dump/prune bits, convert
               fo.y = K2F(poy[O_CIC] >> fine);
            }
            return out;
        }
    }

    // CIC decimation filter, same structure as CIC
    public static class CICFilter extends CoreComponent {
        int shft, O_CIC, O_DEC, decm, count;  long[] pix, piy; int[] pox,poy,pdx,pdy;
        public static final String handleAuto = "sets,process=iox1";
        public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=1,%2=$fo,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";

        public void setCoarseGain(int gain) { int dec = decm + 1;  // This is the decimation attained in the full MCIC chain
           shft = (int) (log2(dec / 4.0) * 5.0 + 9.0);         // This increases as the degree of decimation goes up
           shft -= d2i(gain/6.0);                              // Attempt to equalize power as number of stages changed
           if (shft < 0) shft = 0; }                           // Force positive shift

        public void setDecimation(int dec)  {
           decm = dec - 1;   // This is the decimation attained in the full MCIC chain
           count = 0;
           setCoarseGain(0);
        }

        public CICFilter(int ocic, int odec)
        { O_CIC = ocic; O_DEC = odec;
          pix = new long[O_CIC+1]; piy = new long[O_CIC+1];
          pox = new int[O_CIC+1]; poy = new int[O_CIC+1];
          pdx = new int[O_CIC+1]; pdy = new int[O_CIC+1];
          setDecimation(1);
        }

        public boolean process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo) {
            boolean out;
            pix[0] = F2I(fi.x);
            piy[0] = F2I(fi.y);
            for(int ia=O_CIC; ia>0; ia--) { pix[ia]+=pix[ia-1]; piy[ia]+=piy[ia-1]; }  // Integration stage
            out = (count==decm); count= out ? 0 : count+1;           // Decimate integrator outputs
            if(out) { pox[0]=l2i(pix[O_CIC] >> shft); poy[0]=l2i(piy[O_CIC] >> shft);   // Dump bits, convert
               for(int ib=O_CIC; ib>0; ib--) {  pox[ib] = pox[ib-1]-pdx[ib-1]; poy[ib] = poy[ib-1]-pdy[ib-1];
                  pdx[ib-1]=pox[ib-1]; pdy[ib-1]=poy[ib-1]; }    // Comb stages
               fo.x = I2F(i2s(pox[O_CIC]));                                   // Prune bits
               fo.y = I2F(i2s(poy[O_CIC]));                                   // Prune bits
            }
            return out;
        }
    }

    // CxComb: complex coherent combiner/averaging filter (moving integrator) of specifiable length

    public static class CxComb extends CoreComponent {
        float fx, fy, scale;       int off, lenm1; float[] ax, ay; boolean full;
        public static final String handleAuto = "sets,process=iox4";
        public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";

        /**
         * length must be in 1..2^ORDER. off, full and the running sums are not reset here.
         */
        public void setLength(int length) { lenm1 = length-1; scale = 1.0f/length; }
        public CxComb(int ORDER) { int len = 1<<ORDER;  ax = new float[len]; ay = new float[len];  full=false;  lenm1 = len-1; scale = 1.0f/len;  off=0; }

        public boolean process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo) {
            float axi  = full ? ax[off]:0.0f;
            float ayi  = full ? ay[off]:0.0f;
            float bxi  = fi.x;
            float byi  = fi.y;
            ax[off]    = fi.x; ay[off]    = fi.y;                // Fill new value into the array
            // The oldest slot was read above, before the new sample overwrote it; fx and fy are
            // the running sums.
            fx=fx+bxi-axi;     fy=fy+byi-ayi;                    // Add input and remove oldest value from average
            // Before full, unfilled slots count as zero while the scale stays 1/length, so the
            // average ramps up from zero.
            fo.x       = fx*scale;             fo.y = fy*scale;  // Compute & output new average
            // This is set on the call that writes slot lenm1, the length-th input, so that call
            // already returns true.
            full       = full || (off == lenm1);                // We've completely filled the max length at some point
            off        = off<lenm1 ? off+1:0;
            return full;                                        // Return completed flag since output value is valid
        }
    }

    // *************************************************************************************************************
    // ***** Complex IIR filter functions

    public static class CxIIRStageO1 extends CoreComponent { float b0,b1,b2,a1,a2;          // One output, 1 input, feedforward & feedback
        public static final String handleAuto = "sets,process=iOiiiix2";
        public static final String handleMethod_process = "$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,x=2,%2==$fo,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,o:process";
        public void open(int order, float gfact, float p1,float z1,float p2, float z2) {
           // p1,p2 and z1,z2 are the real and imaginary parts of the pole and zero. With order 1,
           // process gives H = b0*(1 - z*D)/(1 - p*D), where D is the M-sample delay.
           b0 =gfact; b1=-order*z1; b2=-order*z2; a1=-order*p1; a2=-order*p2; }

        public int process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo, float axM, float ayM, float naxM, float nayM) {
        float tax,tay,tbx,tby;
           tax=naxM*a1-nayM*a2;    tay=nayM*a1+naxM*a2;         // Feedback paths
           tbx=axM*b1-ayM*b2+fi.x; tby=ayM*b1+axM*b2+fi.y;      // Feedforward paths
           // b0 scales only the feedforward sum, not the feedback.
           fo.x=tbx*b0-tax;        fo.y=tby*b0-tay;

           return 1;
           }
     }

    public static class CxIIRStageO2 extends CoreComponent { float b0,b1,b2,a1,a2;          // One output, 1 input, feedforward & feedback
        public static final String handleAuto = "sets,process=iOiiiiiiiix3";
        public static final String handleMethod_process = "$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,$ax2M=%7,$ay2M=%8,$nax2M=%9,$nay2M=%10,x=3,%2==$fo,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,i:fptx:ax2M,i:fptx:ay2M,i:fptx:nax2M,i:fptx:nay2M,o:process";
        public void open(int order, float gfact, float p1,float z1,float p2, float z2) {
           // b2 = |z|^2 and a2 = |p|^2. With order 2 the taps 1, -2Re, |.|^2 form the conjugate
           // pair (1 - zD)(1 - z*D), so every coefficient is real.
           b0 =gfact; b1=-order*z1; b2=z1*z1+z2*z2; a1=-order*p1; a2=p1*p1+p2*p2; }

         public int process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo, float axM, float ayM, float naxM, float nayM, float ax2M, float ay2M, float nax2M, float nay2M) {
         float tax,tay,tbx,tby;
         // The coefficients are real, so x and y are filtered independently; the 2M inputs are the
         // values two delays back.
         tax=naxM*a1+nax2M*a2;    tay=nayM*a1+nay2M*a2;       // Feedback paths
         tbx=axM*b1+ax2M*b2+fi.x; tby=ayM*b1+ay2M*b2+fi.y;    // Feedforward paths
         fo.x=tbx*b0-tax;         fo.y=tby*b0-tay;

         return 1;
         }
    }

    // Complex floating-point IIR filter built from three cascaded stages
    public static class CxIIR extends CoreComponent {
        CxIIRStageO1 s1,s2,s3;
        CxIIRStageO2 q1,q2;     // order 5's second-order stages 1 and 2
        CoreCommon.CxFloat c1,c2;
        int ORD,STR,LEN,LENM1,iN,iM,i2M;
        float ax1[], ax2[], ax3[], ax4[], ay1[], ay2[], ay3[], ay4[];
        public static final String handleAuto = "sets,process=iox10";
        public static final String handleMethod_process = "$process_ena=T,$ci=%1,x=10,%2=$co,%0=$process";
        public static final String handleArgs = "sets,i:process_ena,i:CxFptx:ci,o:CxFptx:co,o:process";

        public CxIIR(int ORDER, int STRIDE)
           { ORD=ORDER; STR=STRIDE; LEN=STR*2; LENM1=LEN-1; s1 = new CxIIRStageO1(); s2 = new CxIIRStageO1(); s3 = new CxIIRStageO1(); q1 = new CxIIRStageO2(); q2 = new CxIIRStageO2(); c1 = new CoreCommon.CxFloat(); c2 = new CoreCommon.CxFloat();
             ax1 = new float[LEN]; ay1 = new float[LEN]; ax2 = new float[LEN]; ay2 = new float[LEN]; ax3 = new float[LEN]; ay3 = new float[LEN]; ax4 = new float[LEN]; ay4 = new float[LEN];
           }

        public void open(int order, float gain, float p[], float z[]) {
            // The three b0 values multiply to gain*8; gain 1 gives gfact 2.
            int stages = 3; float gfact = powf(gain*8.0f,1.0f/stages); // Distribute output gain among the stages.
             // Order 3 reads p and z at 0..4, and order 5 reads them at 0,1,4,5,8. Stage 3 gets
             // zero imaginary parts, so it has a real pole and zero.
             if(order == 3) {
                s3.open(1,gfact,p[4],z[4],0.0f,0.0f);
                s2.open(1,gfact,p[2],z[2],p[3],z[3]);
                s1.open(1,gfact,p[0],z[0],p[1],z[1]);
            } else if(order == 5) {
                s3.open(1,gfact,p[8],z[8],0.0f,0.0f);
                q2.open(2,gfact,p[4],z[4],p[5],z[5]);
                q1.open(2,gfact,p[0],z[0],p[1],z[1]);
            } else { System.out.printf("Unsupported IIR filter order=%d\n",order); }

            // Set up buffer pointers
            iN  = 0;
            // iM starts STR slots from iN in a ring of 2*STR, so every read at iM returns the
            // value written STR calls earlier. The stages' delay M is therefore STR samples.
            iM  = LEN-STR;
            i2M = 0;
        }

        public int process(CoreCommon.CxFloat ci, CoreCommon.CxFloat co) {
           // Each array holds one signal's history: ax1 the input, ax2 stage 1's output (which is
           // stage 2's input), and so on. i2M is the iN slot, read before this call writes it, so
           // it holds the value 2*STR calls back.
           if(ORD == 5) {
             q1.process(ci, c1, ax1[iM], ay1[iM], ax2[iM], ay2[iM], ax1[i2M], ay1[i2M], ax2[i2M], ay2[i2M]);
             q2.process(c1, c2, ax2[iM], ay2[iM], ax3[iM], ay3[iM], ax2[i2M], ay2[i2M], ax3[i2M], ay3[i2M]);
           } else {
             s1.process(ci, c1, ax1[iM], ay1[iM], ax2[iM], ay2[iM]);
             s2.process(c1, c2, ax2[iM], ay2[iM], ax3[iM], ay3[iM]);
           }
           s3.process(c2, co, ax3[iM], ay3[iM], ax4[iM], ay4[iM]);
           ax1[iN] = ci.x;     ay1[iN] = ci.y;
           ax2[iN] = c1.x;     ay2[iN] = c1.y;
           ax3[iN] = c2.x;     ay3[iN] = c2.y;
           ax4[iN] = co.x;     ay4[iN] = co.y;

           iN  =  iN==LENM1 ? 0:iN+1;  // Advance State pointer with wrap
           iM  =  iM==LENM1 ? 0:iM+1;  // Advance Memory  pointer with wrap
           i2M =  i2M==LENM1 ? 0:i2M+1;  // Advance Memory  pointer with wrap
           return 1;
        }
    }

    // Phase-locked loop tracking the phase of a complex input; returns the NCO phase
    public static class CxPhasePLL extends CoreComponent{ int BNSHF=20; float B0,B1,adl; double nco,uF;
     public static final String handleAuto = "sets,process=ix4";
     public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%0=$process";
     public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:fptx:process";
     public void setup(double K, double bw, double Zeta, double Fs) {  // Set up the filter components
     // Example: bw 1 and Zeta 0.707 give wn of about 4.44.
     double wn = bw*PI/Zeta, Tau1 = K / (wn*wn), Tau2 = 2.0 * Zeta / wn;
     // Bilinear transformation method
     B0 = mulfp2((float)(1.0 / (2.0 * Tau1 * Fs*Fs) * (1.0 + 1.0 / tan(1.0 / (2.0 * Tau2 * Fs)))),BNSHF);
     // B0 and B1 are scaled with mulfp2 by BNSHF, and process applies divp2 to uF with the same
     // BNSHF, so both must change together.
     B1 = mulfp2((float)(1.0 / (2.0 * Tau1 * Fs*Fs) * (1.0 - 1.0 / tan(1.0 / (2.0 * Tau2 * Fs)))),BNSHF);
     // This clears the loop filter state but not nco. B0 and B1 start at 0, so without setup the
     // NCO never moves.
     adl=0.0f; uF=0.0; }

     public float process(CoreCommon.CxFloat fi) { float ap, ad; ap=atan2cf(fi.y,fi.x); ad = wrapf(ap - d2f(nco));
        // The NCO advances with uF from the previous call before uF takes this error, which is a
        // one-sample loop delay. adl keeps this error for the B1 tap.
        nco = frac(nco + divp2(uF,BNSHF)); uF += f2d(B0*ad + B1*adl); adl = ad;  // Advance NCO, then update loop filter
        return d2f(nco);
     }

    }
}
