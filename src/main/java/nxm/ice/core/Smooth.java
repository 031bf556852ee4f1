/*
 * Smooths each frame of floats exponentially, element by element against a history buffer, and
 * writes 20*log10 of each smoothed value, floored at vmin. set() stores parameters, and setPz()
 * recomputes the blend weights whenever nexp or scale changes. open() allocates the history and
 * byte sizes. process() then handles one whole frame per call, and only when both buffers hold
 * frame*4 bytes.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/*
 * Exponential smoothing core with log-scaled output
 */
public class Smooth extends CoreFactory {
	public static final int FLOW = 2;
	/**
	 * The history holds MFFT floats, so frame must not exceed 16384.
	 */
	public static final int BW = 32, MFFT = 16384;
	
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
	public static class CORE extends Core {
		int nexp;
		float scale;
		int flags, frame, bxfer;
		float p0, p1, lscl, vmin, exbuf[];
		
		/**
		 * nexp 4 with scale 1 gives p0 = 0.25 and p1 = 0.75. scale weights only the new sample,
		 * and nexp values of 0 or below become 1.
		 */
		public void setPz() {
			if (nexp <= 0) nexp = 1;
			p0 = 1f/nexp;
			p1 = 1f-p0;
			p0 *= scale;
			putVars("p0,p1");
		}

		@Override
		public int init() { frame = 256; flags = 0; nexp = 1; scale = 1f; vmin = 1f; return 0; }
		@Override
		public int set(String var, CoreComponent.Value vi) {
			if 	   (isMatch(var, "L:FRAME")) frame = vi.toL();
			else if(isMatch(var, "L:NEXP")) { nexp = vi.toL(); setPz(); }
			else if(isMatch(var, "F:SCALE")){ scale = vi.toF(); setPz(); }
			else if(isMatch(var, "F:VMIN")) 	vmin = vi.toF(); 
			else if(isMatch(var, "L:FLAGS")) flags = vi.toL();
			else return super.set(var, vi);
			return 0;
		}
		@Override
		public int get(String var, CoreComponent.Value vo) {
			if	   (isMatch(var, "L:FRAME")) vo.fromL(frame);
			else if(isMatch(var, "L:NEXP")) vo.fromL(nexp);
			else return super.get(var, vo);
			return 0;
		}
		@Override
		public int open() {
			exbuf = new float[Smooth.MFFT];
			// 4 bytes per float.
			bxfer = frame*4;
			setPz();
			lscl = 20f;
			return 0;
		}
		@Override
		public int process(CoreComponent.Buffer si, CoreComponent.Buffer so) {
			si.rokLen(bxfer);
			so.wokLen(bxfer);
			if (si.rok && so.wok) {
				for (int i = 0; i < frame; i++) {
					// Example: p0 0.25, p1 0.75, input 4, history 8 gives 1 + 6 = 7.
					float blended = si.getF(i<<2)*p0 + exbuf[i]*p1;
					exbuf[i] = blended;
					// The floor applies only to the output and keeps log10 away from zero or
					// negative values; the history keeps the unfloored value.
					so.setF(i<<2, log10f((blended < vmin) ? vmin : blended)*lscl);
				}
				// Both buffers advance by a full frame only after it is processed.
				si.rnxt(bxfer);
				so.wnxt(bxfer);
			}
			return 0;
		}
		@Override
		public int close() {
			return 0;
		}
	}
}
