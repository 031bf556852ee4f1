/*
 * Decodes an error-correcting code from an input bit stream with a precomputed lookup table, or
 * passes the bits through unchanged. It can also descramble the decoded bits. Settings arrive
 * through set() and init(). open() turns them into flag bits and builds the table with formLUT, so
 * it must run before process(). process() then reads input bits per step, writes the decoded bits
 * and adds per-call error counts into errs, which get(), poll() and close() report. The JVM
 * variant runs CORE in Java; the other three allocate native implementations.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/*
 * FEC decoding and descrambling core (REC)
 */
public class REC extends CoreFactory {
	public static final int FLOW = 1;
	public static final int IFMT = 2, OFMT = 2, BW = 32;
	/**
	 * rlut has NLUT = 16384 entries, indexed as table<<12 | input<<9 | state, which allows tables
	 * 0-3, inputs 0-7 and 512 states.
	 */
	public static final int MO = 9, MP = 12, OLUT = 14, NLUT = (1 << OLUT);
	
	/** JVM CORE */
	public static class JVM extends CORE {
		public JVM() { setFlow(FLOW); }
	}

	/** CPU CORE */
	public static class CPU extends CoreNative {
		public CPU() { setFlow(FLOW); }
		public native long alloc();
	}
	/** VHS CORE */
	public static class VHS extends CoreNative {
		public VHS() { setFlow(FLOW); }
		public native long alloc();
	}
	/** ICE CORE */
	public static class ICE extends CoreNative {
		public ICE() { setFlow(FLOW); }
		public native long alloc();
	}

	/** CORE CLASS */
	public static class CORE extends Core implements Modefs {
		public int alg, len, mod, scr, fmt, upp;
		/**
		 * The flgs bits, as read in process(), are: 0 bypass, 1 framed, 2 descramble, 3 Viterbi, 4
		 * 3-bit soft, 5 4-bit soft.
		 */
		int shft, mask, mfr, ifr, ipunc, mpunc, errs, omask, vflg, pflgs[], rlut[], ilen, olen, flgs;
		/**
		 * scrv holds the history of decoded bits; scrc counts consecutive steps where scrv bits 1
		 * and 9 are equal.
		 */
		int scrc, scrv;
		CoreComponent.Viterbi vit;
		/**
		 * Maps an input-bit count to the number of bits read: times 4 for 4-bit soft, times 3 for
		 * 3-bit soft, otherwise unchanged. Only indices 0-3 are filled.
		 */
		int ilenbs[];
		int serr, scnt;

		/**
		 * Bit 0 is checked in open(), which then forces alg to 0.
		 */
		public void setBypass(boolean bypass) {
			if (bypass)	flgs |=  1;
			else		flgs &= ~1;
		}
		public void setLength(int length) { len = length; }
		
		/**
		 * Builds rlut indexed as table<<MP | input<<MO | state, where state is the low MO bits; each
		 * entry holds the decoded bits in bits 0-2 and an error flag in bit 3.
		 */
		public void formLUT(int fec) {
			// getFECLUT fills elut and pflgs and packs its lengths into iom: output bits in 0-7,
			// input bits in 8-15, state mask in 16-27, last puncture index in 28-31.
			int elut[] = new int[NLUT];
			int iom = Modems.getFECLUT(fec, upp, elut, pflgs);
			olen = (iom >> 0) & 0xff; // number of output bits
			ilen = (iom >> 8) & 0xff; // number of input bits
			mask = (iom >>16) & 0xfff;
			mpunc= (iom >>28) & 0xf;
			int ni = ilen >= 3 ? 8 : (ilen == 2 ? 4 : 2); // ni: number of input values
			for (int shift = 0; shift < (1 << MO); shift++) {
				for (int bi = 0; bi < ni; bi++) {
					// Each score is zero when input bi equals the table entry for candidate output
					// k from this state.
					int score0 = bi ^ elut[((shift << olen)&mask) | 0];
					int score1 = bi ^ elut[((shift << olen)&mask) | 1];
					int score2 = bi ^ elut[((shift << olen)&mask) | 2];
					int score3 = bi ^ elut[((shift << olen)&mask) | 3];
					int bo, ferrs = 0;
					
					if (olen == 2) {
						// The first exact match wins; with no match bo is 3 and one error is
						// flagged.
						bo = (score0 == 0) ? 0 : (score1 == 0) ? 1 : (score2 == 0) ? 2 : 3;
						if ((score0 != 0) && (score1 != 0) && (score2 != 0) && (score3 != 0)) ferrs++;
					}
					else {
						// The smaller XOR value picks the bit, compared numerically.
						bo = (score1 < score0) ? 1 : 0;
						if ((score0 != 0) && (score1 != 0)) 					ferrs++;
						// Tables 1 and 2 cover steps that have only one input bit, keyed by input
						// bit 1 and bit 0. They are written only on an exact match, so other
						// entries stay 0 from the allocation in open().
						if (score0 == 0) 	rlut[(1<<MP)|(((bi>>1)&1)<<MO)|shift] = bo;
						if (score1 == 0) 	rlut[(1<<MP)|(((bi>>1)&1)<<MO)|shift] = bo;
						if (score0 == 0) 	rlut[(2<<MP)|(((bi>>0)&1)<<MO)|shift] = bo;
						if (score1 == 0) 	rlut[(2<<MP)|(((bi>>0)&1)<<MO)|shift] = bo;
					}
					// Table 0 always gets bits 0-2 = decoded bits and bit 3 = error flag.
					rlut[0<<MP|bi<<MO|shift] = ferrs<<3 | bo;
				}
			}
		}
		@Override
		public int set(String var, CoreComponent.Value val) {
			if (isMatch(var, "S:ALG")) {
				// alg is the index in this list, e.g. V27 is 10 and TCM/TCM23 are 28/29, which
				// open() tests.
				alg = val.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264," +
						"V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78," + 
						"V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23");
			} else if (isMatch(var, "S:FEC")) {
				alg = val.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264," +
								"V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78," + 
								"V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23");
			} else if (isMatch(var, "S:MOD")) {
				mod = val.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,"
						+ "8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
			} else if (isMatch(var, "S:SCR")) {
				scr = val.toItem("NONE,LRS,V35,IES");
			} else if (isMatch(var, "L:LEN")) {
				len = val.toL();
			} else if (isMatch(var, "S:FMT")) {
				// Indices are Auto 0, None 1, Hard 2, Soft 3, VHard 4, VSoft 5, RawIQ 6, VRaw 7.
				fmt = val.toItem("Auto,None,Hard,Soft,VHard,VSoft,RawIQ,VRaw");
			} else if (isMatch(var, "L:VFLG")) {
				vflg = val.toL();
			} else if (isMatch(var, "L:ERRS")) {
				errs = val.toL();
			} else if (isMatch(var, "L:UPP")) {
				upp = val.toL();
			} else if (isMatch(var, "L:SHFT")) {
				shft = val.toL();
			} else return super.set(var, val);
			return 0;
		}
		@Override
		public int get(String var, CoreComponent.Value val) {
			if (isMatch(var, "L:ALG")) {
				val.fromL(alg);
			} else if (isMatch(var, "L:SCR")) {
				val.fromL(scr);
			} else if (isMatch(var, "L:LEN")) {
				val.fromL(len);
			} else if (isMatch(var, "L:ERRS")) {
				val.fromL(errs);
			} else return super.get(var, val);
			return 0;
		}
		@Override
		public int init() { alg = 0; len = 0; scr = -1; fmt = 0; errs = -1; flgs = 0; vflg = 0; return 0; }
		@Override
		public int open() {
			int bpw = Modems.getBitsPerSym(mod); 
					
			if (getBit(flgs, 0)) alg = 0;
			// If unset, scr becomes 1 with no FEC and 0 otherwise.
			if (scr < 0) scr = (alg == 0) ? 1 : 0;
			if (fmt >= 5) { alg = 0; scr = 0; }
			vit = new CoreComponent.Viterbi();
			pflgs = new int[8];
			rlut = new int[NLUT];
			// formLUT writes into pflgs and rlut, so both must be allocated first.
			formLUT(alg);
			ifr = ipunc = 0;
			// Taken from the olen that formLUT returns, before the overrides below, e.g. olen 2
			// gives 3.
			omask = (1 << olen) - 1;
			
			if (fmt == -1) fmt = (alg == 0) ? 1 : 2;
			if (scr > 1) { // Descrambling
				flgs |= (1 << 2);
				if (alg == 0) olen = ilen = 1;
			}
			if ((alg == 0) && (scr <= 1)) { // Bypass
				flgs |= (1 << 0);
				// Bypass moves 32 bits per step.
				olen = ilen = 32;
			}
			if (len > 0) {
				flgs |= (1 << 1);
				// ifr counts 0..len-1, so len 8 reframes every 8 steps.
				mfr = len-1;
			}
			if ((fmt == 3) || (fmt == 4)) flgs |= 1 << 3;
			// More than 8 bits per symbol selects 3-bit soft input; otherwise it selects 4-bit.
			if ((fmt == 2) || (fmt == 4)) flgs |= (bpw > 8) ? (1 << 4) : (1 << 5);
			if (((fmt == 2) || (fmt == 4)) && (alg == 0)) {
				System.out.printf("Error: Soft decision path without FEC not coded\n");
			}
			
			// vflg passes the soft, TCM and descramble modes to the Viterbi component.
			if (getBit(flgs, 4)) vflg |= 1<<0;
			if (getBit(flgs, 5)) vflg |= 1<<1;
			if ((alg == 28) || (alg == 29)) vflg |= 1<<2;
			if (scr > 1) vflg |= 1<<3;
			
			ilenbs = new int[8];
			for (int i = 0; i < 4; i++) {
				ilenbs[i] = (getBit(flgs, 5)) ? i*4 : (getBit(flgs, 4)) ? i*3 : i;
			}
			return 0;
		}
		@Override
		public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
			boolean
				bypass = getBit(flgs, 0),
				framed = getBit(flgs, 1),
				scramb = getBit(flgs, 2),
				viterb = getBit(flgs, 3),
				soft3 = getBit(flgs, 4),
				soft4 = getBit(flgs, 5),
				softx = soft3 || soft4,
				ok = true;
			serr = 0; // errors of this call, added to errs at its end

			while (si.rok && so.wok && ok) {
				// pflg bit 3 removes one input bit from this step, and bits 0-1 pick the rlut
				// table.
				int pflg = pflgs[ipunc];
				ipunc = (ipunc >= mpunc) ? 0 : (ipunc + 1);
				int ilena= ilen-getBits(pflg, 3,3);
				int ilenb = softx ? ilenbs[ilena] : ilena;
				int bi = si.rdBits(ilenb);
				if (bypass) { // Bypass, I-O transparent
					so.wrBits(olen, bi);
				} else if (viterb) {
					int vo = vit.process(bi, pflg, vflg);
					System.out.printf("Viterbi bi=%x pflg=%x vflg=%x vo=%x olen=%d\n", bi, pflg, vflg, vo, olen);
					// The Viterbi output is written only when its bit 2 is set.
					if (getBit(vo, 2)) so.wrBits(olen, vo);
				} else {
					// At a frame start the zero mask clears the decoder state, so the lookup uses
					// state 0.
					boolean reframe = (framed) && (ifr == 0);
					ifr = (ifr == mfr) ? 0 : ifr+1; // Framing
					int imask = reframe ? 0 : mask; // Apply error mask
					int bihd = 	soft4 ? IN2P(bi) : soft3 ? IO2P(bi) : getBits(bi, 2,0);
					// Example: table 0, bihd 5, state 3 gives index 5<<9|3 = 2563.
					int ilut = (getBits(pflg, 1,0)<<MP) | (bihd<<MO) | 	shft&getBits(imask, 8,0);
					int rluts = rlut[ilut];
					// The decoded bits shift into the state, and the mask limits its width.
					shft = ((shft<<olen)&imask) | (rluts&omask);
					serr += getBits(rluts, 3,3);
					
					// Descrambling
					int scrv0 = getBits(shft, 0,0) ^ ((reframe) ? 0 : (getBits(scrv, 3,3) ^ getBits(scrv, 20,20) ^ ((scrc == 31) ? 1:0)));
					scrc = reframe ? 0 : (getBit(scrv, 1) != getBit(scrv, 9)) ? 0 : scrc+1;
					scrv = (getBits(shft, 0,0)<<1) | (reframe ? 0 : scrv<<1);
					
					so.wrBits(olen, scramb ? scrv0 : shft);
				}
				// Every 32 steps, any error in this call stops the loop unless in bypass; the
				// first clean check starts errs counting.
				scnt = (scnt > 30) ? 0 : scnt+1;
				if (scnt == 0) {
					ok = bypass || (serr == 0);
					if ((errs < 0) && ok) errs = 0;
				}
			}

			if (errs >= 0) errs += serr;
			// After an error stop, the puncture position moves one step further.
			if (!ok) ipunc = (ipunc >= mpunc) ? 0 : (ipunc + 1);
			return 0;
		}
		@Override
		public int poll() { getVars("errs"); return 1; }
		@Override
		public int close() {
			// mpunc+1 is the puncture period.
			if (alg != 0) System.out.printf("Decode FEC type=%d punc=%d errors=%d\n", alg, mpunc+1, errs);
			return 0;
		}
	}
}
