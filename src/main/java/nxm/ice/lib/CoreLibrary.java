/*
 * Collects stateless static helpers: wrappers over java.lang.Math, casts, fixed-point scaling,
 * phase functions in cycles, complex arithmetic on CxFloat, bit fields, comma-list lookup and a
 * shift-register step. Every result depends only on the arguments.
 */
package nxm.ice.lib;

/**
 * Static helpers the cores, components, Filters and Modems call unqualified: math, type conversion,
 * complex arithmetic, bit fields and list lookup.
 *
 * Conventions: phases are in cycles (1.0 is a full turn); a normalised float of 1.0 is 32768 in a
 * 16-bit sample (F2I/I2F, and F2K/K2F without the 16-bit clip) and 2^31 in a 32-bit word (L2F);
 * lower-case conversions (d2i, l2i, i2s ..) are plain casts, so d2i truncates.
 */
public class CoreLibrary {

    public static final double PI = Math.PI;
    static final float SCL16 = 32768.0f;		// normalised float to 16-bit scale
    static final float SCL32 = 2147483648.0f;	// normalised float to 32-bit scale

    // Math
    public static double sin   (double x)		{ return Math.sin(x); }
    public static double cos   (double x)		{ return Math.cos(x); }
    public static double tan   (double x)		{ return Math.tan(x); }
    public static double sqrt  (double x)		{ return Math.sqrt(x); }
    public static double fabs  (double x)		{ return Math.abs(x); }
    public static double pow   (double x, double y)	{ return Math.pow(x,y); }
    public static float  powf  (float x, float y)	{ return (float) Math.pow(x,y); }
    public static double floor (double x)		{ return Math.floor(x); }
    public static double ceil  (double x)		{ return Math.ceil(x); }
    /** Nearest whole number, halves away from zero. */
    public static double round (double x)		{ return (x < 0) ? -Math.floor(0.5-x) : Math.floor(x+0.5); }
    /** Fractional part in [0,1), also for negative x. */
    public static double frac  (double x)		{ double f = x - Math.floor(x); return (f >= 1.0) ? 0.0 : f; }
    /**
     * 0 gives -Infinity and negatives give NaN, as Math.log does.
     */
    public static double log2  (double x)		{ return Math.log(x) / Math.log(2.0); }
    public static float  log10f(float x)		{ return (float) Math.log10(x); }
    public static float  sqrtf (float x)		{ return (float) Math.sqrt(x); }
    /**
     * 0 gives Infinity, since float division does not throw.
     */
    public static float  invf  (float x)		{ return 1.0f / x; }

    // Casts
    public static int    d2i (double x)		{ return (int) x; }
    public static long   d2l (double x)		{ return (long) x; }
    public static float  d2f (double x)		{ return (float) x; }
    public static double f2d (float x)		{ return x; }
    public static float  i2f (int x)		{ return x; }
    public static double i2d (int x)		{ return x; }
    public static int    l2i (long x)		{ return (int) x; }
    /**
     * Keeps the low 16 bits, sign extended: 0x18000 gives -32768.
     */
    public static long   s2l (int x)		{ return (short) x; }
    public static short  i2s (int x)		{ return (short) x; }

    // Normalised float <-> fixed point
    /** Float to a 16-bit sample, rounded and clipped. */
    public static short F2I (float f) {
	// Scaling in double keeps the product exact before rounding. 1.0f gives 32768, clipped to
	// 32767, and -1.0f gives -32768.
	long v = Math.round(f * (double) SCL16);
	return (short) ((v > 32767) ? 32767 : (v < -32768) ? -32768 : v);
    }
    public static float I2F (int i)		{ return i / SCL16; }
    /** Float to an int at the 16-bit scale, not clipped to 16 bits. */
    public static int   F2K (float f)		{ return (int) Math.max(Integer.MIN_VALUE,Math.min(Integer.MAX_VALUE,Math.round(f * (double) SCL16))); }
    public static float K2F (int k)		{ return k / SCL16; }
    /** 32-bit word to float, full scale 1.0. */
    public static float L2F (int l)		{ return l / SCL32; }
    /** The float's bits as a 32-bit word (to write a float on a word stream). */
    public static int   fp2i (float f)		{ return Float.floatToRawIntBits(f); }

    // Scaling
    public static float  mulff  (float a, float b)	{ return a * b; }
    /**
     * A negative n divides, so mulfp2(3,-1) gives 1.5.
     */
    public static float  mulfp2 (float f, int n)	{ return f * (float) Math.pow(2.0,n); }
    public static float  divfp2 (float f, int n)	{ return f / (float) Math.pow(2.0,n); }
    public static double divp2  (double d, int n)	{ return d / Math.pow(2.0,n); }

    // Phase in cycles
    public static float coscf (double p)	{ return (float) Math.cos(2.0*PI*p); }
    public static float sincf (double p)	{ return (float) Math.sin(2.0*PI*p); }
    /** c = cos + j sin of phase p, i.e. exp(j 2 pi p). */
    public static void  sincoscf (float p, CoreCommon.CxFloat c) {
	c.x = coscf(p); c.y = sincf(p);
    }
    /** Angle of (x,y) in cycles, -0.5 to 0.5. */
    public static float atan2cf (float y, float x)	{ return (float) (Math.atan2(y,x) / (2.0*PI)); }
    /** Wraps a phase difference into [-0.5,0.5). */
    public static float wrapf (float p)		{ return (float) (p - Math.floor(p + 0.5)); }

    // Complex arithmetic (the result may be one of the inputs)
    public static void mulcc (CoreCommon.CxFloat a, CoreCommon.CxFloat b, CoreCommon.CxFloat c) {
	// Both parts are computed before either is stored, so c may be a or b.
	float x = a.x*b.x - a.y*b.y, y = a.x*b.y + a.y*b.x;
	c.x = x; c.y = y;
    }
    public static void mulcf (CoreCommon.CxFloat a, float f, CoreCommon.CxFloat c) { c.x = a.x*f; c.y = a.y*f; }
    public static void mulfc (float f, CoreCommon.CxFloat a, CoreCommon.CxFloat c) { c.x = f*a.x; c.y = f*a.y; }
    public static void addcc (CoreCommon.CxFloat a, CoreCommon.CxFloat b, CoreCommon.CxFloat c) { c.x = a.x+b.x; c.y = a.y+b.y; }
    public static void dupcc (CoreCommon.CxFloat a, CoreCommon.CxFloat c) { c.x = a.x; c.y = a.y; }

    // Bit fields: bits hi down to lo, lo is bit 0 of the result
    public static boolean getBit (int v, int bit)	{ return ((v >>> bit) & 1) != 0; }
    public static int getBits (int v, int hi, int lo) {
	int w = hi - lo + 1;
	// A width of 32 skips the mask because Java shift counts wrap mod 32, so 1 << 32 is 1. E.g.
	// getBits(0xABCD,11,4) is 0xBC.
	return (w >= 32) ? (v >>> lo) : (v >>> lo) & ((1 << w) - 1);
    }
    public static int getBits (long v, int hi, int lo) {
	int w = hi - lo + 1;
	// The same as the int form with 64-bit words; the result is cut to an int.
	return (int) ((w >= 64) ? (v >>> lo) : (v >>> lo) & ((1L << w) - 1));
    }
    public static int setBit (int v, int bit, boolean b)	{ return b ? (v | (1 << bit)) : (v & ~(1 << bit)); }
    public static int setBits (int v, int hi, int lo, int x) {
	int w = hi - lo + 1;
	int m = ((w >= 32) ? -1 : ((1 << w) - 1)) << lo;
	// Bits of x past the field are dropped: setBits(0,7,4,0x1F) gives 0xF0.
	return (v & ~m) | ((x << lo) & m);
    }
    public static long setBits (long v, int hi, int lo, int x) {
	int w = hi - lo + 1;
	long m = ((w >= 64) ? -1L : ((1L << w) - 1)) << lo;
	// x is zero extended first, so a negative x fills at most 32 bits of the field.
	return (v & ~m) | (((x & 0xFFFFFFFFL) << lo) & m);
    }
    /** Swaps the two low bytes. */
    public static int bswap2 (int v)		{ return ((v & 0xFF) << 8) | ((v >> 8) & 0xFF); }
    public static int bswap4 (int v)		{ return Integer.reverseBytes(v); }
    /** Number of set bits among the low n bits. */
    public static int ones (int v, int n)		{ return Integer.bitCount((n >= 32) ? v : v & ((1 << n) - 1)); }

    /**
     * Number of item in a comma list, ignoring case: a list starting with NONE counts it as 0, one
     * starting with AUTO counts it as -1 (NONE is then 0), other lists count from 1. def if not found.
     */
    public static int findListItem (String list, String item, int def) {
	String[] items = list.split(",");
	String first = items[0].trim();
	// The base comes from the first item whatever is asked. "AUTO,NONE,LOW" numbers LOW as 1;
	// "LOW,HIGH" numbers HIGH as 2.
	int base = first.equalsIgnoreCase("NONE") ? 0 : first.equalsIgnoreCase("AUTO") ? -1 : 1;
	if (item == null) return def;
	item = item.trim();
	for (int i = 0; i < items.length; i++) {
	    if (items[i].trim().equalsIgnoreCase(item)) return i + base;
	}
	return def;
    }

    /** Steps the LRS.fLRS feedback (taps 0,1,5,25 into bit 0) over a whole 32-bit word. */
    public static int iLRS (int lrs) {
	for (int i = 0; i < 32; i++) {
	    // Each of the 32 steps shifts left and puts the XOR of bits 0, 1, 5 and 25 into bit 0;
	    // bits leaving the top are lost.
	    lrs = (lrs<<1) | (getBits(lrs,0,0) ^ getBits(lrs,1,1) ^ getBits(lrs,5,5) ^ getBits(lrs,25,25));
	}
	return lrs;
    }

    /** System clock in seconds since the epoch. */
    public static double cpuTime ()		{ return System.currentTimeMillis() / 1000.0; }
}
