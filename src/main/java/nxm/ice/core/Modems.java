/*
 * Maps modulation, FEC and symbol-map names to numeric codes and, from those codes, builds
 * constellation point tables, encoder lookup tables and puncture flags, frame-size parameters, and
 * a hard-bit decoder in IFEC. Several results travel as packed ints: genLUT returns puncture count
 * minus one, state mask, and output and input bits per step in one word, which getFrameSize,
 * getFECratio and IFEC.formLUT unpack with the same shifts. getFrameSize packs its own word, which
 * getFrameAWG and getFrameFEC read back. IFEC.open builds the decode table from the encoder table
 * and sets the lengths and flags that process relies on, so it comes first. Between process calls
 * IFEC keeps its pending input bits, puncture phase and shift register, and processReframe and
 * processRepunc adjust that state between calls.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreLibrary;

public class Modems extends CoreLibrary implements Modefs {

	/**
	 * Looks the name up in the comma-separated modulation list through findListItem; a negative
	 * result is printed and still returned, so callers must check the sign before using it as a
	 * mod code.
	 */
	public static int getModID(String algo) {
		int idx = findListItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,"
								+ "1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,"
								+ "8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM",
								algo, -2);
		if (idx < 0) {
			System.out.printf("Unknown MOD type=%s\n", algo);
		}
		return idx;
	}
	/**
	 * Same lookup over the FEC list; a negative index is reported and passed back unchanged, and
	 * getFrameFor feeds it straight on to getFrameSize.
	 */
	public static int getFecID(String algo) {
		int idx = findListItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,"
								+ "SD2216,SD3932,SD7264,"
								+ "V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,"
								+ "V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,"
								+ "TCM,TCM23,DTCM23",
								algo, -2);
		if (idx < 0) {
			System.out.printf("Unknown FEC type=%s\n", algo);
		}
		return idx;
	}
	/**
	 * getSymbolMap substitutes map code 2 whenever the map code it is given is negative.
	 */
	public static int getMapID(String algo) {
		int idx = findListItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCBT,BRGCNT", algo, -2);
		if (idx < 0) {
			System.out.printf("Unknown MAP type=%s\n", algo);
		}
		return idx;
	}
	/**
	 * Fixed table keyed by mod code; any unlisted code, including a negative one, falls to 1.
	 */
	public static int getGridSF(int mod) {
	    int gsf;
		switch (mod) {
	        case 11:
	        case 15:
	            gsf = 2;
	            break;
	        case 12:
	        case 16:
	            gsf = 3;
	            break;
	        case 13:
	        case 17:
	            gsf = 4;
	            break;
	        case 14:
	            gsf = 2;
	            break;
	        case 18:
	            gsf = 6;
	            break;
	        case 19:
	            gsf = 8;
	            break;
	        case 20:
	            gsf = 12;
	            break;
	        case 21:
	            gsf = 16;
	            break;
	        default:
	            gsf = 1;
	            break;
		}
		return gsf;
	}
	/**
	 * Bits per symbol for each mod code; unlisted codes, including a negative from a failed
	 * lookup, get 2. getFrameSize packs this into a 4-bit field, which holds the largest entry,
	 * 10.
	 */
	public static int getBitsPerSym(int mod) {
	    int bps;
		switch (mod) {
		    case 2:
		    case 4:
		        bps = 1;
		        break;
		    case 9:
		        bps = 3;
		        break;
		    case 10:
		    case 11:
		    case 15:
		        bps = 4;
		        break;
		    case 12:
		    case 16:
		        bps = 5;
		        break;
		    case 13:
		    case 17:
		        bps = 6;
		        break;
		    case 14:
		        bps = 3;
		        break;
		    case 18:
		        bps = 7;
		        break;
		    case 19:
		        bps = 8;
		        break;
		    case 20:
		        bps = 9;
		        break;
		    case 21:
		        bps = 10;
		        break;
		    default:
		        bps = 2;
		        break;
		}
		return bps;
	}
	/**
	 * Fixed table of minimum SNR values by mod code; unlisted codes get 6.0.
	 */
	public static float getMinSNR(int modt) {
	    float snr;
		switch (modt) {
		    case 4:
		        snr = 6.0f;
		        break;
		    case 9:
		        snr = 9.0f;
		        break;
		    case 11:
		    case 15:
		        snr = 9.0f;
		        break;
		    case 12:
		    case 16:
		        snr = 12.0f;
		        break;
		    case 13:
		    case 17:
		        snr = 15.0f;
		        break;
		    case 14:
		        snr = 9.0f;
		        break;
		    case 18:
		        snr = 20.0f;
		        break;
		    case 19:
		        snr = 30.0f;
		        break;
		    case 20:
		        snr = 36.0f;
		        break;
		    case 21:
		        snr = 40.0f;
		        break;
		    default:
		        snr = 6.0f;
		        break;
		}
		return snr;
	}
	
	/**
	 * Reverses the low ord bits of im and drops any higher bits. For example, ord 3 and im 6
	 * (binary 110) give binary 011, which is 3. An ord of 0 returns 0.
	 */
	public static int bitRev(int ord, int im) {
	    int om = 0;
	    for (int i = 0; i < ord; i++) {
	        int d0 = (im >> i) & 0x01;
	        if (d0 != 0) om |= 1 << ((ord - 1) - i);
	    }
	    return om;
	};
	/**
	 * Permutation tables, read by getMap for map code 8 and by getMapXY for map code 7; mapTCM
	 * needs an index below 8 and mapBT an index below 16.
	 */
	public static final byte[] mapTCM = {0, 6, 7, 5, 4, 2, 3, 1};
	public static final byte[] mapBT = {15, 14, 10, 11, 13, 12, 8, 9, 5, 4, 0, 1, 7, 6, 2, 3};
	/**
	 * Symbol value for the i-th point on a circle of 1<<ord points. Map 3 mirrors the upper half,
	 * codes 2 and up Gray code the index, code 8 replaces that with mapTCM, and the result is
	 * bit-reversed over ord bits. Example: map 2, ord 2, i 3 gives Gray 3^1 = 2 (10), reversed to
	 * 01, so point 3 is stored at index 1.
	 */
	public static int getMap(int map, int ord, int i) {
	    int n = 1 << ord;
	    int nh = n / 2;
	    int o = i;
	    
	    /* BRGCIB: invert the upper half */
	    if (map == 3) {
	        // With ord 3, n is 8 and nh is 4, so i 5 becomes (7-5)+4 = 6; indices 4 to 7 are
	        // reversed and 0 to 3 are left alone.
	        if (i >= nh) i = ((n - 1) - i) + nh;
	    }
	      
	    /* any Gray coded map */
	    if (map >= 2) {
	        o = i ^ (i >> 1);
	    }
	    /* BRGCNT */
	    if (map == 8) {
	        // Indexes with i rather than the Gray value, so this overrides the Gray result; i must
	        // be below 8.
	        o = mapTCM[i];
	    }
	    o = bitRev(ord, o);
	    
	    return o;
	}
	/**
	 * Symbol value for grid cell (i, j) with ord bits split into two halves of ord/2 bits: row and
	 * column are optionally mirrored, each is Gray coded for codes 2 and up, and they are joined
	 * row-high. Odd ord instead uses k, the running count of kept cells, because the two halves
	 * would cover only ord-1 bits. Example: map 2, ord 4, i 1, j 2 gives im 1 and jm 3, so o =
	 * (1<<2)|3 = 7 (0111), which reverses to 1110, or 14.
	 */
	public static int getMapXY(int map, int ord, int i, int j, int k) {
	    int hord = ord / 2;
	    int n = 1 << hord;
	    /* BRGCIX / BRGCIY / BRGCIXY */
	    if (map == 4 || map == 6) i = (n - 1) - i;
	    if (map == 5 || map == 6) j = (n - 1) - j;
	    int im = map >= 2 ? i ^ (i >> 1) : i;
	    int jm = map >= 2 ? j ^ (j >> 1) : j;
	    int o = (im << hord) | jm;
	    /* BRGCBT */
	    if (map == 7) {
	        // Indexed with the raw i and j, so map 7 ignores the Gray values; (i<<hord)|j must
	        // stay below 16.
	        o = mapBT[(i << hord) | j]; 
	    }
	    if ((ord & 1) != 0) {
	        o = k;
	    }
	    o = bitRev(ord, o);

	    return o;
	}

	/* Get symbol map from mod (algorithm - IQ Modes) and map */
	public static int getSymbolMap(int mod, int map, double amp, double midx, int nper, float[] x, float[] y) {
	    // Fills x and y with constellation points stored at the index the symbol map gives, and
	    // returns the bits-per-symbol order olut, which is 0 when mod matches no branch. The
	    // arrays must hold every index written: 1<<olut for ring and grid constellations, and up
	    // to 1 + 16*(2*nper-1) for the FSK modes, which store their tracks at a stride of 16.
	    int olut = 0;
	    int hlut = 0;
	    float scl = (float) amp;
	    /* Default to Binary Reflected Gray Code */
	    if (map < 0) map = 2;
	    if (mod == 1) {
	        olut = 10;
	        // Mod 1 writes a 1024-entry circle directly, without the symbol map, with p =
	        // (i+0.5)/1024 for each entry.
	        float r1 = scl * 0.707f;
	        for (int i = 0; i < 1024; i++) {
	            double p = (i + 0.5) / 1024;
	            x[i] = r1 * coscf(p);
	            y[i] = r1 * sincf(p);
	        }
	    } else if (mod == 2) {
	        olut = 1;
	        float r1 = scl * 0.707f;
	        // Slot 0 of each 16-entry group holds a phase track rising by 0.5*midx/nper per step,
	        // and slot 1 holds the same track falling. With nper 4 and midx 1, step 2 gives p =
	        // 0.25 and -0.25.
	        for (int i = 0; i < nper * 2; i++) {
	            double p =  0.5 * midx * i / nper;
	            x[0 + (i<<4)] = r1 * coscf(p);
	            y[0 + (i<<4)] = r1 * sincf(p);
	        }
	        for (int i = 0; i < nper * 2; i++) {
	            double p = -0.5 * midx * i / nper;
	            x[1 + (i<<4)] = r1 * coscf(p);
	            y[1 + (i<<4)] = r1 * sincf(p);
	        }
	    } else if (mod == 3) {
	        olut = 2;
	        float r1 = scl * 0.707f;
	        for (int i = 0; i < nper * 2; i++) {
	            double p =  0.5 * midx * i / nper;
	            x[0 + (i<<4)] = r1 * coscf(p);
	            y[0 + (i<<4)] = r1 * sincf(p);
	        }
	        for (int i = 0; i < nper * 2; i++) {
	            double p = -0.5 * midx * i / nper;
	            x[1 + (i<<4)] = r1 * coscf(p);
	            y[1 + (i<<4)] = r1 * sincf(p);
	        }
            // Mod 3 adds slots 2 and 3, which move three times as fast, at ±1.5*midx/nper per
            // step.
            for (int i = 0; i < nper * 2; i++) {
                double p =  1.5 * midx * i / nper;
                x[2 + (i<<4)] = r1 * coscf(p);
                y[2 + (i<<4)] = r1 * sincf(p);
            }
            for (int i = 0; i < nper * 2; i++) {
                double p = -1.5 * midx * i / nper;
                x[3 + (i<<4)] = r1 * coscf(p);
                y[3 + (i<<4)] = r1 * sincf(p);
            }
	    } else if (mod == 4) {
	        olut = 1;
	        float r1 = scl * 0.707f;
	        for (int i = 0; i < 2; i++) {
	            // The two points sit at p = 0.125 and 0.625, half a unit of p apart.
	            double p = (i + 0.25) / 2;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	    } else if (mod == 7 || mod == 8) {
	        olut = 2;
	        float r1 = scl * 0.707f;
	        for (int i = 0; i < 4; i++) {
	            // p runs 0.125, 0.375, 0.625, 0.875, each point half a step off zero.
	            double p = (i + 0.5) / 4;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	    } else if (mod == 9) {
	        olut = 3;
	        float r1 = scl * 0.707f;
	        for (int i = 0; i < 8; i++) {
	            double p = (i + 0.5) / 8;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	    } else if (mod == 10) {
	        olut = 4;
	        float r1 = scl * 0.707f;
	        for (int i = 0; i < 16; i++) {
	            double p = (i + 0.5) / 16;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	    } else if (mod == 11) {
	        olut = 4;
	        float r2 = scl * 0.75f;
	        // With amp 1 the outer radius is 0.75 and the inner about 0.2918. The inner four
	        // points take indices 0 to 3 and the outer twelve take 4 to 15, each set at half-step
	        // offsets.
	        float r1 = r2 * 0.38910508f;
	        for (int i = 0; i < 4; i++) {
	            double p = (i + 0.5) / 4;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	        for (int i = 4; i < 16; i++) {
	            double p = (i - 3.5) / 12;
	            int im = getMap(map, olut, i);
	            x[im] = r2 * coscf(p);
	            y[im] = r2 * sincf(p);
	        }
	    } else if (mod == 12) {
	        olut = 5;
	        // Three rings of 4, 12 and 16 points cover indices 0 to 31; the outer ring's p =
	        // (i-15)/16 starts at 1/16 rather than at a half step.
	        float r3 = scl * 0.8333333f;
	        float r2 = r3 * 0.58837205f;
	        float r1 = r3 * 0.23255813f;
	        for (int i = 0; i < 4; i++) {
	            double p = (i + 0.5) / 4;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	        for (int i = 4; i < 16; i++) {
	            double p = (i - 3.5) / 12;
	            int im = getMap(map, olut, i);
	            x[im] = r2 * coscf(p);
	            y[im] = r2 * sincf(p);
	        }
	        for (int i = 16; i < 32; i++) {
	            double p = (i - 15.0) / 16;
	            int im = getMap(map, olut, i);
	            x[im] = r3 * coscf(p);
	            y[im] = r3 * sincf(p);
	        }
	    } else if (mod == 13) {
	        olut = 6;
	        // Four rings of 4, 12, 20 and 28 points fill indices 0 to 63, with every radius scaled
	        // from r4 = 0.875*amp.
	        float r4 = scl * 0.875f;
	        float r3 = r4 * 0.75471693f;
	        float r2 = r4 * 0.47735846f;
	        float r1 = r4 * 0.18867923f;
	        for (int i = 0; i < 4; i++) {
	            double p = (i + 0.5) / 4;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	        for (int i = 4; i < 16; i++) {
	            double p = (i - 3.5) / 12;
	            int im = getMap(map, olut, i);
	            x[im] = r2 * coscf(p);
	            y[im] = r2 * sincf(p);
	        }
	        for (int i = 16; i < 36; i++) {
	            double p = (i - 15.5) / 20;
	            int im = getMap(map, olut, i);
	            x[im] = r3 * coscf(p);
	            y[im] = r3 * sincf(p);
	        }
	        for (int i = 36; i < 64; i++) {
	            double p = (i - 35.5) / 28;
	            int im = getMap(map, olut, i);
	            x[im] = r4 * coscf(p);
	            y[im] = r4 * sincf(p);
	        }
	    } else if (mod == 14) {
	        olut = 3;
	        // Two rings of four points give the 8 points for olut 3; both radii come from amp
	        // directly rather than from the outer ring.
	        float r2 = scl * 0.7392f;
	        float r1 = scl * 0.3072f;
	        for (int i = 0; i < 4; i++) {
	            double p = (i + 0.5) / 4;
	            int im = getMap(map, olut, i);
	            x[im] = r1 * coscf(p);
	            y[im] = r1 * sincf(p);
	        }
	        for (int i = 4; i < 8; i++) {
	            double p = (i - 3.5) / 4;
	            int im = getMap(map, olut, i);
	            x[im] = r2 * coscf(p);
	            y[im] = r2 * sincf(p);
	        }
	    } else {
	        /* rectangular grid constellations */
	        if (mod == 5 || mod == 6) {
	            // olut is the bits per symbol and hlut the grid side. For codes 16, 18 and 20,
	            // hlut squared exceeds 1<<olut, and the corner cells dropped below make up the
	            // difference (36-4, 144-16 and 576-64).
	            olut = 2;
	            hlut = 2;
	        } else if (mod == 15) {
	            olut = 4;
	            hlut = 4;
	        } else if (mod == 16) {
	            olut = 5;
	            hlut = 6;
	        } else if (mod == 17) {
	            olut = 6;
	            hlut = 8;
	        } else if (mod == 18) {
	            olut = 7;
	            hlut = 12;
	        } else if (mod == 19) {
	            olut = 8;
	            hlut = 16;
	        } else if (mod == 20) {
	            olut = 9;
	            hlut = 24;
	        } else if (mod == 21) {
	            olut = 10;
	            hlut = 32;
	        }
		    // k counts only the cells that are kept, so for odd orders getMapXY can number the
		    // cross-shaped set from 0 to (1<<olut)-1 without gaps.
		    int k = 0;
		    // Cells are centred within [-amp, amp]: with amp 1 and hlut 4, ampd is 0.5 and the
		    // coordinates are -0.75, -0.25, 0.25 and 0.75. If mod matched no grid code, hlut stays
		    // 0 and the loops write nothing.
		    float ampd = 2 * scl / hlut;
		    float amp0 = -scl + ampd / 2;
		    for (int i = 0; i < hlut; i++) {
		        for (int j = 0; j < hlut; j++) {
		        
		            /* cross shaped constellations drop the corners */
		            if (mod == 16 && (i < 1 || i > 4) && (j < 1 || j > 4)) continue;
		            // Mod 16 drops cells with both i and j in {0,5}, mod 18 cells with both in
		            // {0,1,10,11}, and mod 20 cells with both in 0 to 3 or 20 to 23.
		            if (mod == 18 && (i < 2 || i > 9) && (j < 2 || j > 9)) continue;
		            if (mod == 20 && (i < 4 || i > 19) && (j < 4 || j > 19)) continue;
		            
		            int im = getMapXY(map, olut, i, j, k);
				    x[im] = amp0 + ampd * i;
	                y[im] = amp0 + ampd * j;
	                
		            k++;
		        }
		    }
	    }
	    
	    return olut;
	}
  
    /**
     * Each output bit i is input bit i XOR input bit i-1, with 0 taken below bit 0, over order
     * bits. For order 3 and e 6 (110) this gives 010, which is 2. Order 0 returns 0.
     */
    public static int diff(int order, int e) {
        int prevBit = 0;
        int d = 0;
        for (int i = 0; i < order; i++) {
            int i0 = prevBit;
            prevBit = (e >> i) & 1;
            int ix = i0 ^ prevBit;
            d |= ix << i;
          }
        return d;
    }
    
    /**
     * Builds the encoder table for every state i below len, one row per puncture position j at
     * lut[(j<<9)|i], and the per-position flags in pflg. Either array may be null, in which case
     * only the packed return word is produced. Each row takes its shape from the next 4-bit nibble
     * of ppat, and len must not exceed 512 or the rows would overlap.
     */
    public static int genLUT(int order, int poly0, int poly1, boolean denc, int iper, int oper, int plen, int ppat, int[] lut, int pflg[]) {
 
		
		final int MO = 9;
        // A ppat of exactly 7 takes the tcm branch, which ignores plen and always writes rows 0 to
        // 7.
        boolean tcm = (ppat == 7);
         
        /* iper bits in produces oper bits out */
		int len = (order == 0) ? 1 << iper : 1 << order;
		   
		// Order 1 yields mask 0; otherwise mask is len-1, for example 127 for order 7, and order 0
		// takes its len from iper.
		int mask = (order == 1) ? 0 : len - 1;  
        int mpunc = plen - 1;
        // A plen of 0 or less still reports mpunc 0, meaning a single puncture position.
        if (mpunc < 0) mpunc = 0;
		
        if (lut != null) {
		    for (int i = 0; i < len; i++) {				
				// With denc each state first passes through diff, so k0 and k1 come from the
				// differenced state.
				int k = (denc) ? diff(order, i) : i;
				/* live bits */
				int k0 = ones(k & poly0, order) & 1;
				// k0 and k1 take the low bit of ones() over order bits of the state masked by
				// poly0 and poly1.
				int k1 = ones(k & poly1, order) & 1;
				// pat0 has all oper bits set for odd states and is zero for even ones, for example
				// 0b11 with oper 2. pat1 and pat2 set bit 8 beside a single bit, while pat3 and
				// pat4 hold both bits in the two orders.
				int pat0 = (((i % 2) == 1) ? (1 << oper) - 1 : 0);
                int pat1 = 0x100 | k0;  // LSB
                int pat2 = 0x100 | k1;  // MSB
                int pat3 = (k1 << 1) | k0;  // MSB | LSB
                int pat4 = (k0 << 1) | k1;  // LSB | MSB
				if (tcm) {
				    for (int j = 0; j < 8; j++) {
				        // For each j, k keeps bits 0 and 2 of j when k1 is set, and bits 0 and 1
				        // otherwise; the low ones() bit of k becomes bit 2 of the entry, above k1
				        // and k0.
				        k = (k1 != 0) ? j & 5 : j & 3;
				        int par = ones(k, 3) & 1;
				        lut[(j<<MO)|i] = (par<<2)|(k1<<1)|k0;
		            }
				} else {
            	    for (int j = 0; j < plen; j++) {
            	        int pp = (ppat >> (4 * j)) & 0x0f;
            	        // Order 0 copies the state itself, since mask is len-1; otherwise the
            	        // nibble picks the pattern, and nibbles 5 to 15 act like 0. Example: ppat
            	        // 19 = 0x13 with plen 2 makes row 0 use nibble 3 (pat3) and row 1 use
            	        // nibble 1 (pat1).
            	        lut[(j<<MO)|i] = ((order == 0) ? i & mask : 
             	                     (pp == 0x00) ? pat0 :
             	                     (pp == 0x01) ? pat1 : 
             	                     (pp == 0x02) ? pat2 : 
             	                     (pp == 0x03) ? pat3 : 
             	                     (pp == 0x04) ? pat4 : pat0);
            	    }	
				}
			}
		}
        if (pflg != null) {
            // Positions whose nibble is 2 or 1 get 9 or 10. Both have bit 3 set, with 1 or 2
            // respectively in their low two bits, which IFEC.process reads to shorten the step and
            // to pick the rlut bank.
            for (int j = 0; j < plen; j++) {
                int pp = (ppat >> (4 * j)) & 0x0f;
                if (pp == 0x02) {
                    pflg[j] = 9;
                } else if (pp == 0x01) {
                    pflg[j] = 10;
                } else {
                    pflg[j] = 0;
                }
            }
        }
		// Packed as mpunc in bits 28 to 31, mask in 16 to 27, oper in 8 to 15 and iper in 0 to 7;
		// for FEC code 12 that is mpunc 1, mask 127, oper 2 and iper 1.
		return (mpunc<<28)|(mask<<16)|(oper<<8)|(iper);
	}
	
	/* Forward error correction look up table */
	/* lut is indexed by the State( directly the last d bits  D Delay elements )
	 * of mod*d bits len
	 * each entry is mod bits wide to allow for parity generation 
	 * FECLUTOUT is then immediately ready to append to output symbol .. after 1 Mod operation  */
	
	public static int getFECLUT(int alg, int upp, int[] lut, int pflg[]) {
	    // Chooses genLUT arguments by FEC code: state order, the two generators, differential
	    // coding, input and output bits per step, puncture length and a default pattern. A nonzero
	    // upp replaces that pattern. Codes without a case, such as 3 to 9, 26 and 27, fall to a
	    // one-bit copy table with a printed warning.
	    int io = 0;
	    boolean up = (upp != 0);
	    switch (alg) {
	        case 0 :
	            io = genLUT(0, 0, 0, false, 1, 1, 1, (up ? upp : 0), lut, pflg);
	            break;
	        case 1 :
	            io = genLUT(1, 1, 0, false, 1, 2, 1, (up ? upp : 0), lut, pflg);
	            break;
	        case 2 :
	            io = genLUT(1, 1, 0, false, 1, 3, 1, (up ? upp : 0), lut, pflg);
	            break;
	        case 10 : 
	        case 11 : 
	            io = genLUT(7, 109, 79, false, 1, 2, 1, (up ? upp : 3), lut, pflg);                
	            break;
	        case 12 : 
	            io = genLUT(7, 109, 79, false, 1, 2, 2, (up ? upp : 19), lut, pflg);               
	            break;
	        case 13 : 
	            // 531 is 0x213, giving nibbles 3, 1 and 2 for the three positions: pat3 first,
	            // then the single-bit pat1 and pat2.
	            io = genLUT(7, 109, 79, false, 1, 2, 3, (up ? upp : 531), lut, pflg);               
	            break;
	        case 14 : 
	            io = genLUT(7, 109, 79, false, 1, 2, 4, (up ? upp : 4371), lut, pflg);               
	            break;
	        case 15 : 
	            io = genLUT(7, 109, 79, false, 1, 2, 5, (up ? upp : 135699), lut, pflg);               
	            break;
	        case 16 : 
	            io = genLUT(7, 109, 79, false, 1, 2, 6, (up ? upp : 2171155), lut, pflg);               
	            break;
	        case 17 : 
	            io = genLUT(7, 109, 79, false, 1, 2, 7, (up ? upp : 34738451), lut, pflg);               
	            break;
	        case 18 : 
	        case 19 : 
	            io = genLUT(9, 431, 285, false, 1, 2, 1, (up ? upp : 3), lut, pflg);                
	            break;
	        case 20 : 
	            io = genLUT(9, 431, 285, false, 1, 2, 2, (up ? upp : 19), lut, pflg);               
	            break;
	        case 21 : 
	            io = genLUT(9, 431, 285, false, 1, 2, 3, (up ? upp : 275), lut, pflg);               
	            break;
	        case 22 : 
	            io = genLUT(9, 431, 285, false, 1, 2, 4, (up ? upp : 4627), lut, pflg);               
	            break;
	        case 23 : 
	            io = genLUT(9, 431, 285, false, 1, 2, 5, (up ? upp : 135459), lut, pflg);               
	            break;
	        case 24 : 
	            io = genLUT(9, 431, 285, false, 1, 2, 6, (up ? upp : 2167315), lut, pflg);               
	            break;
	        case 25 : 
	            io = genLUT(9, 431, 285, false, 1, 2, 7, (up ? upp : 17961491), lut, pflg);               
	            break;
	        case 28 :
	        case 29 :
	            io = genLUT(7, 109, 79, false, 2, 3, 1, (up ? upp : 7), lut, pflg);               
	            break;
	        case 30 :
	            // Same as codes 28 and 29, except that each state is differenced by diff before
	            // the outputs are formed.
	            io = genLUT(7, 109, 79, true, 2, 3, 1, (up ? upp : 7), lut, pflg);               
	            break;
    	    default  : 
    	        io = genLUT(0, 0, 0, false, 1, 1, 1, (up ? upp : 0), lut, pflg);
    	        System.out.printf("Unhandled FEC algorithm index=%d \n", alg);
    	        break;
	    }
	    return io;
	}
	/**
	 * Searches down from len for the first frame length whose symbol bits split into whole
	 * punctured output groups and whose decoded bits fill whole words of word bits; word must be
	 * nonzero. Example: mod code 15 (4 bits per symbol), FEC 12 (operp 3, iperp 2), word 8, len
	 * 100. 400 bits is not a multiple of 3, but 99 gives 396 bits, 132 groups, 264 input bits and
	 * 33 words, so 99 is used.
	 */
	public static int getFrameSize(int modt, int fect, int word, int len) {
		int bps = getBitsPerSym(modt);
		int iom = getFECLUT(fect, 0, null, null);
	    int iper = (iom >> 0) & 0xff;  // input bits  - not including punct
	    int oper = (iom >> 8) & 0xff;   // out bits    - not including punct 
	    int mask = (iom >> 16) & 0x0fff;  // 12 bit mask
	    int punc = (iom >> 28) & 0x0f;
	    // punc becomes the number of puncture positions, and operp adds oper-1 bits for each
	    // position past the first; oper 2 with punc 2 gives 3 bits for iperp 2 input bits.
	    punc += 1;
	    int iperp = iper * punc;
	    int operp = oper + (punc -1) * (oper -1);
	    
		int fs = len;
		// If no length down to 31 works the loop stops at 30, a len of 30 or less skips the
		// search, and any result below 32 is reported.
		for (;fs > 30; fs--) {
			int fsb = fs * bps;
			if (fsb % operp == 0) { 
				int isb = (fsb / operp) * iperp;
				if (isb % word == 0) break;
			}		
		}
		if (fs != len) {
			System.out.printf("RFP Frame: ask=%d use=%d\n", len, fs);
        }
		if (fs < 32) {
			System.out.printf("Problem finding frame size for bps=%d word=%d feci=%d feco=%d punc=%d\n", bps, word, iper, oper, punc);
		}
		// Packed as oper in bits 28 to 31, iper in 24 to 27, punc in 20 to 23, bps in 16 to 19 and
		// the frame length in the low 16 bits, the layout that getFrameAWG and getFrameFEC unpack.
		return (oper<<28)|(iper<<24)|(punc<<20)|(bps<<16)|fs;	
	} 
	public static int getFrameFor(String mod, String fec, int word, int len) {
		// Negative IDs from failed lookups are not caught here; they reach the default branches of
		// getBitsPerSym and getFECLUT.
		return getFrameSize(Modems.getModID(mod), Modems.getFecID(fec), word, len);
	}
	
	public static int getFrameAWG(int fsm) {
		return (fsm >> 0) & 0xffff;
	}
	/**
	 * Ratio of output to input bits over one full puncture pattern, scaled by iper: for FEC 12 it
	 * is 3*1 over 2, and for code 1 it is 2 over 1.
	 */
	public static double getFECratio(int fect) {
	    int iom = getFECLUT(fect, 0, null, null);
        int iper = (iom >> 0) & 0xff;  // input bits  - not including punct
        int oper = (iom >> 8) & 0xff;   // out bits    - not including punct 
        int mask = (iom >> 16) & 0x0fff;  // 12 bit mask
        int punc = (iom >> 28) & 0x0f;
        punc += 1;
        int iperp = iper * punc;
        int operp = oper + (punc -1) * (oper -1);

	    return (i2d(operp * iper) / iperp);
	}
	/* Calculates the rx frm size from tx size (fs) ( bps oper iper punct )
	 * so (fs * bps)/oper -> bits tx
	 * so bits tx * iper/iperp -> bits rx  */ 
	public static int getFrameFEC(int fsm) {
		// The punc field already includes the +1 that getFrameSize applied, so it is used here as
		// is.
		int fs  = (fsm >> 0) & 0xffff;
		int bps  = (fsm >> 16) & 0x0f;
		int punc  = (fsm >> 20) & 0x0f;
		int iper  = (fsm >> 24) & 0x0f;
		int oper  = (fsm >> 28) & 0x0f;
		int iperp = iper * punc;
 	    int operp = oper + (punc -1) * (oper -1);
		
 	    // Integer math evaluated left to right, with each division truncating. Using the
 	    // getFrameSize example (fs 99, bps 4, punc 2, iper 1, oper 2): 396/3 = 132, times 2 is
 	    // 264, over 1 gives 264 decoded bits.
 	    return fs * bps / operp * iperp / iper;
	}
	    
	/**
	 * open builds rlut from the encoder table. Each process call appends hard bits to ivec and
	 * consumes them in steps of iinc bits, producing olen decoded bits per step from either rlut
	 * or the Viterbi object.
	 */
	public static class IFEC extends CoreComponent {
	
		public static final String handleAuto = "sets,process=iix1,processReframe=x1,processRepunc=x0";
        public static final String handleMethod_process = "$process_ena=T,$hsym=%1,$hbits=%2,x=1,%0=$process";
        public static final String handleMethod_processReframe = "$processReframe_ena=T,x=1";
        public static final String handleMethod_processRepunc = "$processRepunc_ena=T,x=0";
               
		public static final String handleArgs = "sets,"                             
                + "i:process_ena,i:uint32:hsym,i:uint5:hbits,o:uint32:process,i:processReframe_ena,i:processRepunc_ena";
                
        /**
         * MO is the bit position of the received-bits field in an rlut index, MP that of the 2-bit
         * bank field above its three bits, and NLUT the table size; with OFEC 9, MP is 12 and NLUT
         * is 16384.
         */
        int MO;
        int MP;
        int OLUT;
        int NLUT;
        
	    public int alg;
	    public int upp;
	    public double ratio;
	    /**
	     * ilen is the coded bits per step and olen the decoded bits; formLUT takes them from the
	     * encoder's oper and iper, in that order.
	     */
	    int ilen;
	    int olen;
	    /**
	     * slen is the number of input bits needed before a step can run; ibit counts the bits
	     * pending in ivec, and obit the decoded bits in ovec.
	     */
	    int ibit;
	    int slen;
	    int obit;
	    int serr;
	    /**
	     * ipunc indexes pflgs and advances on each step, while jpunc advances only in
	     * processRepunc; both wrap after mpunc.
	     */
	    int ipunc;
	    int jpunc;
	    int mpunc;
	    int mask;
	    /**
	     * shft holds the decoder shift register between steps, and shftn is the next register
	     * value tried after a flagged error.
	     */
	    int shft;
	    int shftn;
	    
	    /**
	     * The last entries read from rlut or returned by the Viterbi decoder; bit 3 of rluts marks
	     * a step where neither candidate matched.
	     */
	    int rluts;
	    int vluts;
	    
	    int[] rlut;
	    int[] pflgs;
	    int vflg;
	    /**
	     * sdb is the number of input bits per coded bit (1, 3 or 4), set in open.
	     */
	    int sdb;
	    
	    long ivec;
	    int ovec;
	    
	    // Pre-computed flags  into linear ops
	    boolean iby3;
	    boolean oby2;
	    boolean frm1;
	    boolean frm2;
	    
	    // Viterbi decoder used instead of the lookup table when flag bit 6 is set
	    CoreComponent.Viterbi vit;
	      
        /**
         * Sizes rlut and the encoder table used by formLUT to 1 << (OFEC+5); genLUT writes rows at
         * (j<<9)|i, a range this size covers when OFEC is at least 7.
         */
        public IFEC(int OFEC) {
            this.MO = OFEC;
            this.MP = MO + 3;
            this.OLUT = MP + 2;
            this.NLUT = 1 << OLUT;
            
            this.pflgs = new int[8];
            this.rlut = new int[this.NLUT];
            this.vit = new CoreComponent.Viterbi();
        }
        public void formLUT() {
            // Because the decoder's input is the encoder's output, the packed word's iper lands in
            // olen and its oper in ilen.
            int[] elut = new int[this.NLUT];
            int iom = Modems.getFECLUT(this.alg, this.upp, elut, this.pflgs);
            this.olen = (iom >> 0) & 0xff;
            this.ilen = (iom >> 8) & 0xff;
            this.mask = (iom >> 16) & 0x0fff;
            this.mpunc = (iom >> 28) & 0x0f;
            // The full table is built only when flag bit 7 is set and bit 6 is clear; otherwise
            // rlut shrinks to eight entries.
            if (getBit(this.vflg, 7) && !getBit(this.vflg, 6)) {  
                // ni is the number of received values per step: 8 for three or more coded bits, 4
                // for two and 2 for one.
                int ni = (this.ilen >= 3) ? 8 : (this.ilen == 2) ? 4 : 2;
                for (int shift = 0; shift < (1 << this.MO); shift++) {
                  for (int bi = 0; bi < ni; bi++) {
                        /* Score versus 1 */
                        int score0 = (bi ^ elut[((shift << 1) & this.mask) | 0]) & 0x03;
                        // score0 and score1 compare bi with encoder row 0 for the state shifted
                        // left with a new 0 or 1; only the low two bits of the XOR count, and a
                        // score of 0 means an exact match.
                        int score1 = (bi ^ elut[((shift << 1) & this.mask) | 1]) & 0x03;
                      
                        int ferrs = 0;
                        int bo;
                        if (this.alg >= 28) {
                            // For codes 28 and up, the decided bit is placed above bit 2 of bi,
                            // giving a two-bit output, and no puncture banks are written.
                            bo = ((score1 < score0) ? 1 : 0);     
                            if (score0 != 0 && score1 != 0) ferrs++;
                            bo = (bo << 1) | (bi >> 2);
                        } else {
                          bo = (score1 < score0) ? 1 : 0;
                          if (score0 != 0 && score1 != 0) ferrs++;
                          
                          /* punctured entries: lookup state by either matching bit */
                          if (score0 == 0) this.rlut[(1 << this.MP) | ((bi >> 1) & 1) << this.MO | shift] = bo;
                          // Bank 1 is keyed by bit 1 of bi and bank 2 by bit 0. Each entry is
                          // written only when an exact match exists; otherwise it is left as it
                          // was.
                          if (score1 == 0) this.rlut[(1 << this.MP) | ((bi >> 1) & 1) << this.MO | shift] = bo;
                          if (score0 == 0) this.rlut[(2 << this.MP) | ((bi >> 0) & 1) << this.MO | shift] = bo;
                          if (score1 == 0) this.rlut[(2 << this.MP) | ((bi >> 0) & 1) << this.MO | shift] = bo;
                        }
    
                        // In a bank 0 entry, bit 3 is set when neither candidate matched exactly,
                        // and the low bits hold the decided output.
                        this.rlut[(0<<this.MP)|bi<<this.MO|shift] = (ferrs << 3) | bo;  // Main bit 
                    }
                }
            } else {
                this.rlut = new int[8];
            }
        }
      
        /**
         * Resets ibit, obit and serr, but leaves the puncture counters, shift register, frame
         * flags, rluts and ovec as they were.
         */
        public void open(int palg, int pupp, int flags) {
        	this.alg = palg;
        	this.upp = pupp;
        	this.vflg = flags;
        	this.formLUT();
        	
	        this.iby3 =  (this.ilen == 3);
	        this.oby2 = (this.olen == 2);
        
	        this.ibit = 0;
	        this.obit = 0;
	        this.serr = 0;
	    
	        // sdb is 4 when flag bit 1 is set, otherwise 3 when bit 0 is set, otherwise 1; for
	        // example, ilen 2 with bit 0 set gives slen 6.
	        this.sdb = getBit(this.vflg , 1) ? 4 : getBit(this.vflg , 0) ? 3 : 1;
	        this.slen = this.ilen * this.sdb;
        }
        
        /**
         * Reflects the default puncture pattern, since getFECratio passes 0 for upp.
         */
        public double getRatio() {
            return Modems.getFECratio(this.alg);
        }
      
        /**
         * With flag bit 5 set, frm1 is raised when exactly sdb bits are pending, and frm2
         * otherwise. frm2 clears shft at once and makes the next step start from a zero register;
         * frm1 clears shft after the next step.
         */
        public void processReframe() {
            if (getBit(this.vflg, 5)) {
                this.frm1 = (this.ibit == this.sdb);
                this.frm2 = !this.frm1;
            }
            if (this.frm2) this.shft = 0;  
        }
        /**
         * Moves both puncture counters on by one position, wrapping after mpunc. When jpunc wraps,
         * ibit grows by one, so the next process call keeps one more bit of ivec below the new
         * symbol.
         */
        public void processRepunc() {
            this.ipunc = (this.ipunc >= this.mpunc) ? 0 : this.ipunc + 1;
            this.jpunc = (this.jpunc >= this.mpunc) ? 0 : this.jpunc + 1;
            if (this.jpunc == 0) this.ibit++;
        }
            
        /**
         * Returns serr shifted by 24, obit shifted by 16 and ovec unshifted. If fewer than slen
         * bits are pending the loop does not run, and the word carries obit 0 with the serr and
         * ovec of an earlier call.
         */
        public int process(int hsym, int hbits) {
            boolean s3 = getBit(vflg, 0);
            boolean s4 = getBit(vflg, 1);
            boolean tcm = getBit(vflg, 2);
            boolean ufad = getBit(vflg, 4);
            boolean ufre = getBit(vflg, 5);    
            boolean uvit = getBit(vflg, 6);
            boolean uafc = getBit(vflg, 7);
            
            /* append the new hard bits to the input vector */
            ivec = (hsym << this.ibit) | getBits(this.ivec, this.ibit - 1, 0);
            // ivec now holds the pending bits with hsym placed above them; hbits is the number of
            // those new bits, and ibit then counts both.
            this.ibit += hbits;
          
            // out side of symbol loop i.e. sum over symbol
            this.obit = 0;
          
            // init makes the first step overwrite serr, ovec and obit, so the returned word covers
            // only this call's steps.
            boolean init = true;
            while (this.ibit >= this.slen) {
                int pflg = pflgs[this.ipunc];
                // Each pass consumes iinc bits: 3, 2 or 1 coded bits times sdb, with 3 when ilen
                // is 3 and 1 at a position whose pflg has bit 3 set. An unpunctured two-bit step
                // with flag bit 0 uses 6.
                int iinc = this.iby3 ? 
                    s4 ? 12 :
                    s3 ? 9 :
                    3 :
                    getBit(pflg, 3) ? 
                        s4 ? 4 : 
                        s3 ? 3 : 1 :
                    s4 ? 8 : 
                    s3 ? 6 : 2;
                    
                this.ipunc = (this.ipunc >= this.mpunc) ? 0 : this.ipunc + 1;
              
                // bihd is the hard value used as bi in the rlut index: three bits, two bits, or a
                // single bit at a flagged position.
                int bihd =  this.iby3 ? 
                    getBits(ivec, 2, 0) :
                    !getBit(pflg, 3) ? 
                        getBits(ivec, 1, 0) : 
                        getBits(ivec, 0, 0);
                
                if (uvit) {
                    // The Viterbi path gets the low 12 bits of ivec, and bit 2 of its result
                    // decides below whether the step counts.
                    this.vluts = this.vit.process(getBits(ivec, 11, 0), pflg, this.vflg);      
                } else {
                    /* on a flagged error restart the shift register from the running counter */
                    boolean restr = (ufad && getBit(this.rluts, 3));
                    
                    // The next register is the previous one shifted left with the last decided bit
                    // appended (bit 1 of rluts in tcm mode, bit 0 otherwise), and that bit is
                    // zeroed after a reframe. On a restart it is shftn masked instead, and shftn
                    // then grows by one, so consecutive restarts try successive states.
                    int shift = restr 
                        ? this.shftn & this.mask
                        : (frm2 ? 0
                            : tcm 
                            ? getBits(this.rluts, 1, 1) 
                            : getBits(this.rluts, 0, 0))
                        | (this.shft << 1);
                      
                    /* shift -> MO  b -> MO + 1  punc -> MP */
                    int ilut = (getBits(pflg, 1, 0) << this.MP)|(bihd << this.MO)|(shift & this.mask);
                    // The bank, taken from the low two pflg bits and 0 for unflagged positions,
                    // selects which of formLUT's three tables is read.
                    this.rluts = this.rlut[ilut];
                    // shft keeps the unmasked register; masking happens when it is next used.
                    this.shft = (this.frm1) ? 0 : shift;
                    
                    this.shftn += (restr) ? 1 : 0;
                }
                int xluts = uvit ? this.vluts : this.rluts;
                // An invalid Viterbi step contributes no bits and no error count.
                boolean valid = uvit ? getBit(this.vluts, 2) : true;
    		    int fhd = valid ? getBits(xluts, 1, 0) : 0;
    		    int ferr = valid ? getBits(xluts, 3, 3) : 0;
    		    int flen = valid ? this.olen : 0;
    		  
    		    // STEP
                this.serr = init ? ferr : (this.serr + ferr);
                this.ovec = init ? fhd : (this.ovec | (fhd << this.obit));
                this.obit = init ? flen : (this.obit + flen);
    	        
			    /* now prepare for next loop */
			    ivec >>= iinc; 
				// ivec was shifted right by iinc, so ibit drops by the same amount, and the loop
				// stops once fewer than slen bits remain.
				this.ibit -= iinc;
				init = false;
				// STEP
			    frm2 = this.frm1;
			    frm1 = false;
			}
            return (this.serr << 24)|(this.obit << 16)|this.ovec;
		}
	}
}
