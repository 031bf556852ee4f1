package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Converts UDP packets (ICE, SDDS or VRT) into an output data stream,
 * with optional fill and drop against the packet time stamps.
 */
public class UDP2DAT extends CoreFactory {
    public static class CORE extends Core {
        public double ctime;
        public double srate;
        public int bits;
        public int ptype;

        public static final int FLOW     = 3;

        public static final int SELFPACE = 1;

        /* Packet types */
        public static final String pktList = "Auto,None,Noop,ICE,SDDS,VRT,VRTL,VRTW,VRTX"; // *** Keep in order with PT_* defs
        public static final int PT_AUTO = -1;
        public static final int PT_NONE =  0;
        public static final int PT_NOOP =  1;
        public static final int PT_ICE  =  2;
        public static final int PT_SDDS =  3;
        public static final int PT_VRT  =  4;
        public static final int PT_VRTL =  5;
        public static final int PT_VRTW =  6;
        public static final int PT_VRTX =  7;

        /* Debug/flow flags */
        public static final String flgList = "Fill,Time,MTGo,SoS,FB3,AnyID,Debug,Sim"; // *** Keep in order with PF_* defs
        public static final int PF_FILL  = 0; // Fill for missing packets
        public static final int PF_TIME  = 1; // Fill/Drop on time stamps
        public static final int PF_MTGO  = 2;
        public static final int PF_SOS   = 3;
        public static final int PF_FB3   = 4; // 3-byte samples
        public static final int PF_ANYID = 5; // Accept any SID
        public static final int PF_DEBUG = 6; // Debug, never drop
        public static final int PF_SIM   = 7; // Simulate, show state data dump

  public final static int LRSPM     = 33554467;
  public final static int BW        = 32;        // Bits/Word
  public final static int RW        = 14;        // compressed Bits/Real
  public final static int CW        = 2;         //            Words/Cmplx
  public final static int NC        = 4;         //            number IDC
  public final static int OFMT      = 5;
  int pkty, flags;

  /**
   * Values above 60 are taken as absolute epoch seconds; smaller ones offset the given time. For
   * example, ctime=5 and time=1000.25 give cwsec=1005 and cpsec=250000000000, since the fractional
   * second is kept in picoseconds.
   */
  public void setTime(double time) {
    if (ctime > 60)             // Large numbers are UNIX epoch times in secs
      time = ctime;             // Absolute time, use as-is
    else time += ctime;         // Relative time, offset from the given time
    cwsec = d2i(floor(time));
    cpsec = d2l(frac(time) * 1e12);
    nwsec = 0;
    npsec = 0L;
  }

  /**
   * Publishes the start time before polling, then copies ptype into pkty so the packet type only
   * takes effect from startup on.
   */
  public void startup(double time) {
    setTime(time);
    putVars("cwsec,cpsec,nwsec,npsec");
    poll();
    pkty = ptype;
    putVars("pkty");
  }

  public int init() {
    ic = nc = pkty = 0;
    ptype = PT_AUTO;           // Auto detects as-needed
    flags = 0;
    sid = -1;
    ctime = 0;
    srate = 1e7;
    bits = -16;
    pad = 0;
    return 0;
  }

  /**
   * Keys carry a type prefix (S:, L:, D:). Unmatched keys go to the superclass, and handled keys
   * return 0.
   */
  public int set(String key, CoreComponent.Value val) {
    if (isMatch(key, "S:PT"))           ptype = val.toItem(pktList);
    else if (isMatch(key, "L:PKTY"))    ptype = val.toL();
    else if (isMatch(key, "L:CHAN"))    ic = val.toL();
    else if (isMatch(key, "L:SID"))     sid = val.toL();
    else if (isMatch(key, "L:OSEL"))    osel = val.toL();
    else if (isMatch(key, "L:BITS"))    bits = val.toL();
    else if (isMatch(key, "L:PAD"))     pad = val.toL();
    else if (isMatch(key, "D:CTIME"))   ctime = val.toD();
    else if (isMatch(key, "D:SRATE"))   srate = val.toD();
    else if (isMatch(key, "L:FLAGS"))   flags = val.toL();
    else if (isMatch(key, "S:FLAGS"))   flags = val.toMask(flgList);
    else if (isMatch(key, "D:STARTUP")) startup(val.toD());
    else return super.set(key, val);
    return 0;
  }

  public int get(String key, CoreComponent.Value val) {
    if (isMatch(key, "L:PKTY"))         val.fromL(ptype);
    else if (isMatch(key, "L:SID"))     val.fromL(sid);
    else if (isMatch(key, "L:FLAGS"))   val.fromL(flags);
    else if (isMatch(key, "D:STARTUP")) val.fromD(ctime);
    else return super.get(key, val);
    return 0;
  }

  /**
   * The precondition is 0 <= ic < NC, or the sids/osels stores fail. Channels that are not
   * configured keep sid 0xffff and output 0.
   */
  public int open() {
    sids = new int[NC];
    osels = new int[NC];
    for(int i=0; i<NC; i++) { sids[i] = 0xffff; osels[i] = 0; }
    sids[ic] = sid;
    osels[ic] = osel;
    // The default sid of -1 masks to 0xffff here, which sets PF_ANYID below.
    sid &= 0xffff;              // 16-bit stream ID
    // Bytes per atom; negative bits mean complex. For example, bits=-16 gives 4 and bits=24 gives
    // 3.
    int bpa = bits < 0 ? -bits*2/8 : bits/8;

    nseq = counts = length = swaps = nwsec = 0;
    npsec = 0L;
    // One second in picoseconds, the wrap point for cpsec.
    mpsec = d2l(1e12);
    pstate = 0;
    udplen = 1500;              // Standard Ethernet MTU
    // Simulation replaces every other flag and keeps only SIM, TIME and FILL.
    if (getBit(flags, PF_SIM)) flags = (1<<PF_SIM) | (1<<PF_TIME) | (1<<PF_FILL);

    setTime(cpuTime());         // Start at present system clock
    if (srate < 1e6)
      System.out.printf("Sample Rate=%f too low for counters\n", srate);
    // Picoseconds per 4-byte output word. With srate=1e7 and bpa=4 this is 1e12/1e7/4*4 = 100000.
    pinc = d2i(round(1e12 / srate / bpa * 4.0));
    phinc = pinc;
    // Here the exact increment is 4444.44 and it rounds to 4444. Adding nfix=4 once every mfix+1=9
    // words restores about 0.444 ps per word.
    if (srate == 3e8 && bpa == 3) {
      mfix = 8; nfix = 4;
    }
    if (nfix != 0)
      System.out.printf("Fixup for fractional pinc=%d nfix=%d mfix=%d\n", pinc, nfix, mfix);
    // Any user setting of PF_FB3 and PF_ANYID is overwritten.
    flags = setBit(flags, PF_FB3, bpa == 3);
    flags = setBit(flags, PF_ANYID, sid == 65535);

    return 0;
  }

  long cpsec, npsec, mpsec;     // Current and next long times
  int cwsec, nwsec;             // Current and next second times
  int pinc, phinc;              // Phase increment, UDP phase increment
  int ic, osel, sid, sids[], osels[]; // Current/new SID, ICE count, IDC output select
  int errs;                     // Error count
  int nseq;                     // VRT seq state
  int length;                   // FIFO Length state
  int counts;                   // Packed packet/seq/drop/fill counters, length and errors
  int nfix, mfix, ifix;         // Fixup for fractional phase increment
  int swaps;                    // Byte swap flags
  int nc;                       // number of channel IDs
  int udplen;                   // Active UDP packet length
  int pstate;                   // PDL state (0=NONE 1=FILL 2=USED 3=NOOP 4=DROP)
  int trail;                    // VRT trailer bytes after the payload
  int pad;                      // PAD value used when connected but no UDP packets

  /**
   * Each pass does exactly one of four things: fill, copy buffered payload, noop, or parse a new
   * packet header. After that come the drop and the time wrap. The counts layout, from bit 0 up,
   * is packets(4), seq errors(4), drops(4), fills(4), length(12), errors(4). This matches the
   * "ELLLFDSU" label in poll.
   */
  public int process(CoreComponent.Buffer bi, CoreComponent.Stream so) {
    int seq, ooff, ioff, pfix, ifb, ulen;
    int xfer = 512;             // Bytes copied per pass

    bi.rokLen(udplen);          // UDP packet available, encoded size
    boolean usePad = getBit(flags, PF_FILL);
    boolean useTC =  getBit(flags, PF_TIME);
    boolean useSI =  getBit(flags, PF_ANYID);
    boolean fb3 =    getBit(flags, PF_FB3);
    boolean dbg =    getBit(flags, PF_DEBUG);
    boolean sim =    getBit(flags, PF_SIM);

    boolean isNone = pkty == PT_NONE;
    boolean isNoop = pkty == PT_NOOP || sim && errs > 0; // Noop also once simulated errors occur
    boolean oklen = length > 0;
    boolean oknsec = (nwsec > 0); // Next time stamp is valid
    // Pre-format inputs into gt,lt,eq
    int difws = cwsec - nwsec;
    long difps = cpsec - npsec;
    boolean cwgtnw = difws > 0;
    boolean cwltnw = difws < 0;
    boolean cweqnw = !cwgtnw && !cwltnw;
    // The time compare has slack. With phinc=100000, difps from -100000 to 400000 still counts as
    // equal.
    boolean cpgtnp = difps > phinc << 2;  // Allow up to 4 increments ahead
    boolean cpltnp = difps < -phinc;
    boolean cpeqnp = !cpgtnp && !cpltnp;
    boolean ceqn =  cweqnw && cpeqnp;
    boolean cgtn =  cwgtnw || cweqnw && cpgtnp;
    boolean cltn =  cwltnw || cweqnw && cpltnp;
    // Fill input from timer if underrun and active run
    boolean needPad =  usePad &&                /* Pad turned on */
                       !oklen  &&               /* Fifo underrun */
                       !bi.rok;              /* No UDP packet already available */
    // Fill input from timer or drop input if new timer is behind current
    boolean needFill = useTC && oknsec && cltn;
    boolean needDrop = useTC && pstate == 4 && cgtn && !dbg;
    // Output span for this pass: full update, clipped at second end or next time mark
    int dpsec = pinc << 8;                      // Full update
    long lpsec = cpsec + dpsec;
    boolean doClip = lpsec > mpsec;
    boolean doStop = lpsec > npsec;
    // xfer is in bytes and length is in words, so the copy shrinks to what is left in the fifo.
    boolean doTrim = xfer >> 2 > length;
    boolean doFill = (needPad || needFill || needDrop) && !(isNoop || isNone);
    if (doClip)       dpsec = l2i(mpsec - cpsec); // Balance to clip out(wrap) to second end
    if (oknsec && cweqnw && doStop && !needPad) // Time mark, stop on our drop tick
      dpsec = l2i(npsec - cpsec);               // Balance to tick
    if (oklen && doTrim)                        // Data ending
      xfer = length << 2;
    sid = seq = ooff = ioff = ifb = pfix = 0;
    if (doFill) {
      pstate = 1;
      int bx = pad;
      // Because of precedence, the loop runs while (wok && dpsec>0) or while ifb!=0. With FB3 set,
      // fill words are therefore written in groups of 3, so 12 bytes make whole 3-byte samples,
      // even after the output stops accepting.
      for( ; so.wok && dpsec > 0 || ifb !=0 ; dpsec -= pinc) { // Pad fill until input filled/drop catches up
        cpsec += pinc;
        ifb = !fb3 ? 0 :                // No 3b check
                    ifb == 2 ? 0 : ifb + 1; // Flank 3b addition
        if (ifix == mfix) pfix += nfix;
        ifix = ifix == mfix ? 0 : ifix + 1;
        so.wrLS(bx, swaps);
      }
      // Fill count, bits 15..12.
      counts = setBits(counts, 15, 12, getBits(counts, 15, 12) + 1);
    } else if (oklen) {
      pstate = 2;
      int i = 0;
      // length drops by one word for each 4 bytes copied. bi.rnxt below consumes only what was
      // written.
      for( ; so.wok && i < xfer; i += 4, --length) {
        cpsec += pinc;
        if (ifix == mfix) pfix += nfix;
        ifix = ifix == mfix ? 0 : ifix + 1;
        int bx = bi.getL(i);
        so.wrLS(bx, swaps);
      }
      bi.rnxt(length == 0 ? i + trail : i); // the trailer goes with the last payload word
    } else if(isNoop) {
      pstate = 3;
      length = xfer >> 2;
    } else if (!isNone) {         // Disregard current UDP (Data) packet
      pstate = 4;
      boolean okICE = (pkty == PT_AUTO) || (pkty == PT_ICE);
      boolean okSDDS = (pkty == PT_SDDS);
      boolean okVRT = (pkty == PT_AUTO) || (pkty >= PT_VRT); // All below OK
      int bx = bi.getL(0);
      boolean isICE = okICE &&
        getBits(bx, 31,0) == 0x676665;
      boolean isSDDS = okSDDS;
      boolean isVRT = okVRT &&
        ((getBits(bx, 7,0) == 0x1c) || (getBits(bx, 7, 0) == 8) || (getBits(bx, 7, 0) == 20));
      if (isICE) {              // ICE
        ioff = 64;
        bx = bi.getL(4);
        seq = getBits(bx, 7,0);
        bx = bi.getL(8);
        xfer = getBits(bx, 13,0);
        bx = bi.getL(12);
        sid = getBits(bx, 31,16);
        bx = bi.getL(16);
        int bpa = getBits(bx, 27,24);
        ulen = 0;
        // Payload bytes = xfer * bpa, taken from the header.
        for(int j=0; j<bpa; j++) ulen += xfer;
        udplen = ulen + ioff;
      } else if (isSDDS) {      // SDDS
        ioff = 56;
        seq = getBits(bx, 31,24);
        boolean isNB = getBit(bx, 1); // Swap bit in LW1
        bx = bi.getL(52);
        sid = getBits(bx, 31,16);
        swaps = setBit(swaps, 0, isNB); // Just LS
        // SDDS packets are fixed: a 56-byte header plus 1024 data bytes, padded to 1080.
        udplen = 1080;
        ulen = 1024;
      } else if (isVRT) {       // VRT
        if (getBit(bx, 2)) ooff = 4; // get ORT bit
        boolean hasouid = getBit(bx, 3);
        boolean hassid =  getBit(bx, 4);
        seq = getBits(bx, 11,8);
        // VRT sequence numbers are 4 bits, so after seq 15 the expected 16 masks to 0 and matches.
        nseq &= 0xf;
        // The VRT packet length is in 32-bit words and is byte-swapped, hence the shift by 4
        // bytes.
        udplen = bswap2(getBits(bx, 31,16)) << 2; // VRT PktLen
        // The header grows by 4 bytes for each optional field: 20, 24 or 28.
        ioff = !(hasouid) ? 20 :  !hassid ? 24 :  28; // Leads past StreamID
        bx = bi.getL(4);
        sid = bswap2(getBits(bx, 31,16));
        bx = bi.getL(8);
        int by = bi.getL(12);
        if (!hassid)            // Swap is OUID, no SID
          sid = bswap2(getBits(bx, 15,0));
        boolean isBE =  !(hasouid) ? true :  hassid ? getBit(by, 22) : getBit(bx, 22);
        int bps = !(hasouid) ? 15 :  (hassid) ? getBits(by,27,24) : getBits(bx,27,24);
        swaps = setBit(swaps, 0, bps == 15 && isBE);
        swaps = setBit(swaps, 1, bps > 15 && isBE);
        swaps = setBit(swaps, 2, bps == 11 && isBE);
        // A trailer (ooff=4) is left out of the payload.
        ulen = udplen - ioff - ooff;
        if (usePad || useTC) {
          int toff = !(hasouid) ? 8 :  (hassid) ? 16 : 12;
          bx = bi.getL(toff);
          nwsec = bswap4(bx);
          bx = bi.getL(toff+4);
          // The fractional time is 40 bits, from two swapped words: the high 8 bits, then the low
          // 32.
          npsec = setBits(npsec, 39,32, bswap4(bx));
          bx = bi.getL(toff+8);
          npsec = setBits(npsec, 31,0,  bswap4(bx));
          System.out.printf("New w=%08x p=%010x Nxt w=%08x p=%010x\n", cwsec, cpsec, nwsec, npsec);
        }
      } else {                  // Unrecognized, just error and drop
        ioff = 8;               // Skip 2-wd header on pack
        ulen = 0;               // Don't write any output data
        errs++;
      }
      // Leaves ic at the matching channel, or at nc when no sid matches.
      for (ic=0; ic<nc; ic++) {
        if (sids[ic] == sid) break;
      }
      bi.rnxt(ioff);
      trail = ooff;
      if (ulen > 0) {  /* Good packets */
        length = ulen >> 2;   // Load fifo level (ulen is in bytes)
        if (nc > 0) osel = osels[ic];
        so.setC(osel);          // Select output for this ID
        counts = setBits(counts, 3,0,getBits(counts, 3,0) + 1);
        if (seq != nseq) { counts = setBits(counts, 7,4,getBits(counts, 7,4) + 1); }
        // The expected next sequence; a mismatch adds to the seq error count in bits 7..4.
        nseq = seq + 1;
      }
    }
// A drop skips the remaining payload (and trailer), and length is zeroed so the counts length field reads 0.
if (needDrop) {
  counts = setBits(counts, 11,8,getBits(counts, 11,8) + 1);
  bi.rnxt((length << 2) + trail);
  length = 0; /* Override length update below */
}
    counts = setBits(counts, 27,16, length);
    counts = setBits(counts, 31,28, errs);
    // Applies the fractional-increment fixups gathered in this pass before the wrap check.
    cpsec += pfix;
    boolean doWrap = cpsec >= mpsec;
    if (doWrap) {               // Wrap into the next second
      cpsec -= mpsec;
      ++cwsec;
    }
if (sim)
  System.out.printf("Cur w=%x p=%x Nxt w=%x p=%x Counts=%x Pad=%x Fill=%x Drop=%x\n", cwsec, cpsec, nwsec, npsec, counts,
                    needPad ? 1 : 0, needFill ? 1 : 0, needDrop ? 1 : 0);
    return 0;
  }

  public int poll() {
    double time = cpuTime();
    int twsec = d2i(floor(time));
    long tpsec = d2l(frac(time) * 1e12);        // Current CPU time
    getVars("cwsec,cpsec,nwsec,npsec,counts");
    System.out.printf("Cur w=%08x p=%012x  Nxt w=%08x p=%012x  Cpu w=%08x p=%012x  ELLLFDSU=%08x\n",
                      cwsec, cpsec, nwsec, npsec,
                      twsec, tpsec, counts);
    return 5;
  }

  public int close() {
    return 0;
  }

  }

  /**
   * OS implementations (concrete classes)
   */
  public static class JVM extends CORE {
    public JVM() { setFlow(FLOW); };
  }
  public static class CPU extends CoreNative {
    public CPU() { setFlow(CORE.FLOW); };
    public native long alloc();
  }
  public static class VHS extends CoreNative {
    public VHS() { setFlow(CORE.FLOW); };
    public native long alloc();
  }
  public static class ICE extends CoreNative {
    public ICE() { setFlow(CORE.FLOW); };
    public native long alloc();
  }

}
