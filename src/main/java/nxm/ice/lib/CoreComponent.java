/*
 * Gives cores and components the bit-level buffers and tables they work on. Buffer keeps a read
 * and a write bit position over one growable byte array and refreshes rok/wok after every
 * operation. Stream adds word, sample and bit-field access and file transfer on top of Buffer.
 * Value reads and writes one typed field of a caller's byte array, converting between numbers and
 * text. CxTapBuf and StatBuf are power-of-two rings indexed back from the newest load, RomF and
 * RomF2Di are float tables, and Viterbi decodes one trellis step per call.
 */
package nxm.ice.lib;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;

/**
 * Base of every component and of Core: the library helpers plus the buffer, stream, value and
 * table classes the cores work with.
 */
public class CoreComponent extends CoreLibrary {

    /** Stream method; Core overrides it. A plain component has none and does nothing. */
    public int process (Stream si, Stream so) {
	return 0;
    }

    /**
     * A little-endian byte FIFO of nominal size bytes. rok/wok say whether one read/write fits:
     * a read needs the most bits any single read has asked for so far (before the first read, ibits,
     * the core's input word), or the bytes of the last rokLen; writes likewise with obits and wokLen.
     * Both are kept true after every read, write, load and unload. A write past wok still lands
     * (the storage grows), so a core may finish a group of words.
     */
    public static class Buffer {
	public boolean rok;
	public boolean wok;
	byte[] buf;		// storage, data from bit rb up to bit wb
	int size;		// nominal size in bytes
	int rb, wb;		// read and write positions in bits
	int rlen, wlen;		// bits one read or write needs
	boolean rset, wset;	// a read or write size has been seen

	public Buffer (int bytes, int ibits, int obits, boolean isNative) {
	    // isNative is not used here: native streams move through handle (Core.load/unload).
	    size = Math.max(bytes,1);
	    buf  = new byte[size+8];
	    // Until the first rdReq/wrReq the word width decides rok/wok, with 8 bits when none is
	    // given. Because rset/wset are still false, the first request then replaces this length
	    // instead of taking the maximum.
	    rlen = (ibits > 0) ? ibits : 8;
	    wlen = (obits > 0) ? obits : 8;
	    update();
	}

	/** Bits held, written and not yet read. */
	public int avail () { return wb - rb; }

	void update () {
	    // The long product keeps size*8 from overflowing, and the max with 1 keeps a zero length
	    // from making an empty buffer readable. E.g. size 4, wlen 32 and 8 bits held leave 24 bits
	    // free, so wok is false.
	    rok = avail() >= Math.max(rlen,1);
	    wok = size*8L - avail() >= Math.max(wlen,1);
	}

	/** Records a read of n bits; true if that many are there. */
	boolean rdReq (int n) {
	    // Later requests only raise the length, so reads of 32 then 8 bits keep rlen at 32. The
	    // return value only says whether this n is held now.
	    rlen = rset ? Math.max(rlen,n) : n;
	    rset = true;
	    return avail() >= n;
	}
	void wrReq (int n) {
	    wlen = wset ? Math.max(wlen,n) : n;
	    wset = true;
	}

	/** Makes storage hold bits past wb, moving the data to the front or growing. */
	void room (int bits) {
	    if (((wb + bits + 7) >> 3) <= buf.length) return;
	    // Whole bytes already read are dropped by shifting the held bytes, including a partly
	    // written last byte, to index 0. rb and wb fall by the same multiple of 8, so their bit
	    // offsets within a byte are kept.
	    int r0 = rb >> 3;
	    if (r0 > 0) {
		System.arraycopy(buf,r0,buf,0,((wb + 7) >> 3) - r0);
		rb -= r0*8; wb -= r0*8;
	    }
	    int need = (wb + bits + 7) >> 3;
	    // Growing to at least twice the length keeps repeated small writes past the end from
	    // reallocating each time.
	    if (need > buf.length) buf = Arrays.copyOf(buf,Math.max(need,2*buf.length));
	}

	/** n bits (up to 32) at bit pos, LSB first. */
	long peek (int pos, int n) {
	    // nb bytes cover bits sh to sh+n-1 from byte i, and bytes past storage read as 0. E.g. pos
	    // 12, n 8: i 1, sh 4, nb 2, giving the high nibble of byte 1 below the low nibble of byte
	    // 2.
	    int i = pos >> 3, sh = pos & 7, nb = (sh + n + 7) >> 3;
	    long v = 0;
	    for (int k = 0; k < nb; k++) {
		if (i+k < buf.length) v |= (long) (buf[i+k] & 0xFF) << (8*k);
	    }
	    return (v >>> sh) & ((1L << n) - 1);
	}
	/** Writes n bits (up to 32) of v at wb; storage must have room. */
	void put (int n, long v) {
	    if (n <= 0) return;
	    int i = wb >> 3, sh = wb & 7, nb = (sh + n + 7) >> 3;
	    // Keeps the bits below sh already in byte i from an earlier partial write, and masks v to
	    // n bits so nothing spills. Bits past wb+n in the last byte are cleared.
	    v = ((v & ((1L << n) - 1)) << sh) | (buf[i] & ((1 << sh) - 1));
	    for (int k = 0; k < nb; k++) buf[i+k] = (byte) (v >>> (8*k));
	    wb += n;
	}

	/** rok needs n bytes from now on. */
	public void rokLen (int n) { rlen = n*8; rset = true; update(); }
	/** wok needs room for n bytes from now on. */
	public void wokLen (int n) { wlen = n*8; wset = true; update(); }

	/** The 32-bit word at byte offset off from the read position (not consumed). */
	public int getL (int off) { return (int) peek(rb + off*8,32); }
	/** The float at byte offset off from the read position (not consumed). */
	public float getF (int off) { return Float.intBitsToFloat(getL(off)); }
	/** Puts a float at byte offset off from the write position (counted by wnxt). */
	public void setF (int off, float f) {
	    // Reserves room without moving wb; p is worked out after room because room may shift the
	    // data.
	    room(off*8 + 32);
	    int p = (wb >> 3) + off, v = Float.floatToRawIntBits(f);
	    for (int k = 0; k < 4; k++) buf[p+k] = (byte) (v >>> (8*k));
	}
	/** Consumes n bytes (no more than there are). */
	public void rnxt (int n) { rb += Math.min(Math.max(n,0)*8,avail()); update(); }
	/** Commits n bytes written with setF. */
	public void wnxt (int n) { room(n*8); wb += n*8; update(); }
    }

    /**
     * A Buffer read and written as a packed little-endian bit stream: words, complex 16-bit samples
     * (CI: x then y) and bit fields, LSB first. A read that asks for more than is there reads
     * nothing, gives zeros and leaves rok false.
     */
    public static class Stream extends Buffer {
	public long handle;	// native stream, for native implementations
	public int chan;	// output channel chosen by setC

	public Stream (int bytes, int ibits, int obits, boolean isNative) {
	    super(bytes,ibits,obits,isNative);
	}

	/** Moves bytes from a data file into the free space; returns the count. */
	public int load (DataFile df) {
	    // The file fills whole bytes, so wb is rounded up; unwritten bits of a partly written byte
	    // become zero data.
	    wb = (wb + 7) & ~7;
	    // E.g. size 16, rb 8 and wb 64 leave 16 - (8 - 1) = 9 bytes free. free is 0 or less once
	    // writes have grown storage past size, and then nothing is read.
	    int free = size - ((wb >> 3) - (rb >> 3));
	    int n = 0;
	    if (free > 0) {
		room(free*8);
		// A count of 0 or less leaves wb unchanged and is returned as is.
		n = df.read(buf,wb >> 3,free);
		if (n > 0) wb += n*8;
	    }
	    update();
	    return n;
	}
	/** Moves the whole bytes held to a data file; returns the count. */
	public int unload (DataFile df) {
	    // Writes from the byte holding rb through the last whole byte, leaving a trailing partial
	    // byte for later. rb then moves to a byte boundary, so a partly read first byte goes out
	    // whole.
	    int r0 = rb >> 3, bytes = (wb >> 3) - r0;
	    int n = (bytes > 0) ? df.write(buf,r0,bytes) : 0;
	    if (n > 0) rb = (r0 + n)*8;
	    update();
	    return n;
	}

	public int rdBits (int n) {
	    // n is recorded before the check, so rok reflects this size even when the read fails. E.g.
	    // with 12 bits held, rdBits(16) gives 0, leaves rb in place and keeps rok false until 4
	    // more bits arrive.
	    int v = rdReq(n) ? (int) peek(rb,n) : 0;
	    if (avail() >= n) rb += n;
	    update();
	    return v;
	}
	public float rdF () {
	    // A short buffer gives raw bits 0, which is 0.0f.
	    return Float.intBitsToFloat(rdBits(32));
	}
	public void rdCIF (CoreCommon.CxFloat c) {
	    // A short buffer gives a 0,0 sample and consumes nothing.
	    cif(c,rdReq(32));
	    update();
	}
	public void rdCIFA (CoreCommon.CxFloat[] c, int n) {
	    // Takes the whole group or nothing: with fewer than 32*n bits held, all n samples are
	    // zeroed and rb stays put.
	    boolean ok = rdReq(32*n);
	    for (int i = 0; i < n; i++) cif(c[i],ok);
	    update();
	}
	void cif (CoreCommon.CxFloat c, boolean ok) {
	    int w = ok ? (int) peek(rb,32) : 0;
	    if (ok) rb += 32;
	    // The short casts sign extend each half, so 0x7FFF becomes 32767/32768, just under 1.0.
	    c.x = I2F((short) w);
	    c.y = I2F((short) (w >> 16));
	}

	public void wrBits (int n, int v) {
	    // The length is recorded first and storage grown before put, which has no bounds check of
	    // its own; the write lands even past the nominal size.
	    wrReq(n);
	    room(n);
	    put(n,v);
	    update();
	}
	public void wrL (int v) {
	    wrBits(32,v);
	}
	/** Writes a word after the swaps: bit 0 swaps the bytes of each 16-bit half, bit 1 or 2 all four. */
	public void wrLS (int v, int swaps) {
	    // E.g. v 0x11223344 gives 0x22114433 with swaps 1, 0x44332211 with swaps 2 or 4, and
	    // 0x33441122 with swaps 3.
	    if (getBit(swaps,0)) v = ((v >>> 8) & 0x00FF00FF) | ((v << 8) & 0xFF00FF00);
	    if (getBit(swaps,1) || getBit(swaps,2)) v = bswap4(v);
	    wrL(v);
	}
	public void wrCFI (CoreCommon.CxFloat c) {
	    wrReq(32);
	    room(32);
	    // The mask stops a negative x from filling the y half through sign extension; y's own sign
	    // extension shifts off the top.
	    put(32,(F2I(c.x) & 0xFFFF) | (F2I(c.y) << 16));
	    update();
	}
	public void wrCFIA (CoreCommon.CxFloat[] c, int n) {
	    // Room for all n words is reserved once, so the group goes in whole.
	    wrReq(32*n);
	    room(32*n);
	    for (int i = 0; i < n; i++) put(32,(F2I(c[i].x) & 0xFFFF) | (F2I(c[i].y) << 16));
	    update();
	}
	/** Selects the output channel. */
	public void setC (int ch) {
	    chan = ch;
	}
    }

    /**
     * One typed slot of a Data buffer: len elements of type (B I L X F D, A text, S 32-byte text)
     * at byte off, mode 'C' meaning two scalars per element. Reads convert to what is asked; text
     * is parsed. Writes go to element 0 in the slot's type.
     */
    public static class Value {
	/**
	 * buf is the caller's array, so writes land in it and reads see its current bytes; bps is the
	 * stride between scalars.
	 */
	byte[] buf;
	char mode, type;
	int off, len, bps;

	public Value (byte[] buf, int mode, byte type, int off, int len) {
	    this.buf  = buf;
	    this.mode = (char) mode;
	    this.type = (char) type;
	    this.off  = off;
	    this.len  = len;
	    this.bps  = Data.getBPS(this.type);
	}

	boolean isText () { return type == 'A' || type == 'S'; }

	String text () {
	    // An S slot reads at most 32 bytes and an A slot at most len. Reading stops at the first
	    // NUL or at the array's end, one char per byte.
	    int max = (type == 'S') ? 32 : len;
	    int n = 0;
	    while (n < max && off+n < buf.length && buf[off+n] != 0) n++;
	    return new String(buf,off,n,StandardCharsets.ISO_8859_1);
	}

	long le (int p, int n) {
	    long v = 0;
	    // E.g. bytes 0x34,0x12 give 0x1234.
	    for (int k = 0; k < n; k++) v |= (long) (buf[p+k] & 0xFF) << (8*k);
	    return v;
	}

	static long parseL (String s) {
	    s = s.trim();
	    // Long.decode accepts a sign and the 0x, # and leading-0 octal forms. Other text goes
	    // through parseD and is truncated, so "2.7" gives 2; non-numbers throw.
	    try { return Long.decode(s); } catch (NumberFormatException e) {}
	    return (long) parseD(s);
	}
	static double parseD (String s) {
	    s = s.trim();
	    // The integer forms come first, so "0x10" gives 16.0 and "010" gives 8.0, not 10.0.
	    try { return Long.decode(s); } catch (NumberFormatException e) {}
	    try { return Double.parseDouble(s); } catch (NumberFormatException e) {}
	    throw new MidasException("Value '"+s+"' is not a number");
	}

	/** Scalar i (the parts of a complex element count as two). */
	double num (int i) {
	    int p = off + i*bps;
	    switch (type) {
	    case 'B': return buf[p];
	    case 'I': return (short) le(p,2);
	    case 'L': return (int) le(p,4);
	    case 'X': return le(p,8);
	    case 'F': return Float.intBitsToFloat((int) le(p,4));
	    case 'D': return Double.longBitsToDouble(le(p,8));
	    default:  return parseD(text());
	    }
	}

	public double toD () { return num(0); }
	public float  toF () { return (float) num(0); }
	public int    toL () {
	    if (isText()) return (int) parseL(text());
	    // X keeps the low 32 bits exactly. E.g. 2^32+5 gives 5, where num would saturate to
	    // Integer.MAX_VALUE.
	    if (type == 'X') return (int) le(off,8);
	    return (int) num(0);
	}

	/** Number of a list item (see findListItem); a number is taken as is; -2 if not found. */
	public int toItem (String list) {
	    // A numeric slot skips the list. A match from findListItem is never below -1, so -2 here
	    // only means not found.
	    if (!isText()) return toL();
	    String s = text().trim();
	    int i = findListItem(list,s,-2);
	    if (i != -2) return i;
	    try { return (int) (long) Long.decode(s); } catch (NumberFormatException e) {}
	    System.out.printf("Unknown item=%s in list=%s\n",s,list);
	    return -2;
	}

	/** Bit i for each item given at 0-based position i of the list; a number is taken as is. */
	public int toMask (String list) {
	    if (!isText()) return toL();
	    String s = text().trim();
	    // A whole number in the text wins over item names. Names count from bit 0 with no
	    // NONE/AUTO base: list "A,B,C" and text "c, a" give 5. Unknown names are reported and
	    // skipped.
	    try { return (int) (long) Long.decode(s); } catch (NumberFormatException e) {}
	    String[] items = list.split(",");
	    int mask = 0;
	    for (String k : s.split(",")) {
		k = k.trim();
		if (k.isEmpty()) continue;
		int i = 0;
		while (i < items.length && !items[i].trim().equalsIgnoreCase(k)) i++;
		if (i < items.length) mask |= 1 << i;
		else System.out.printf("Unknown item=%s in list=%s\n",k,list);
	    }
	    return mask;
	}

	/** Stores element 0: l for the integer types, d for the float types. */
	void store (long l, double d) {
	    // Throws when the slot has no element or element 0 would pass the array's end.
	    if (len < 1 || off + bps > buf.length) {
		throw new MidasException("No room for a value of type "+type);
	    }
	    long v;
	    switch (type) {
	    case 'F': v = Float.floatToRawIntBits((float) d); break;
	    case 'D': v = Double.doubleToRawLongBits(d); break;
	    default:  v = l;
	    }
	    // Integer types keep the low bps bytes of l, little-endian, so 300 into a B slot stores
	    // 44.
	    for (int k = 0; k < bps; k++) buf[off+k] = (byte) (v >>> (8*k));
	}
	/** Stores text, NUL padded, cut to the slot (32 bytes for S, len for A). */
	void storeS (String s) {
	    int max = Math.min((type == 'S') ? 32 : len,buf.length - off);
	    byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
	    // NUL padding to the slot's end clears the tail of a longer old text; unmappable
	    // characters become '?'.
	    for (int k = 0; k < max; k++) buf[off+k] = (k < b.length) ? b[k] : 0;
	}

	public void fromL (int v)	{ if (isText()) storeS(Integer.toString(v)); else store(v,v); }
	/**
	 * A text slot gets Java's string form of the number; integer slots truncate toward zero
	 * through the long cast.
	 */
	public void fromD (double v)	{ if (isText()) storeS(Double.toString(v));  else store((long) v,v); }
	public void fromF (float v)	{ if (isText()) storeS(Float.toString(v));   else store((long) v,v); }
	public void fromS (String s) {
	    if (isText()) storeS(s);
	    else if (type == 'F' || type == 'D') store(0,parseD(s));
	    else store(parseL(s),0);
	}

	/** The text, or the values comma separated. */
	public String toString () {
	    if (isText()) return text();
	    StringBuilder sb = new StringBuilder();
	    // The scalar count is doubled for mode 'C', then capped by the whole scalars left in the
	    // array after off.
	    int n = Math.min(len*((mode == 'C') ? 2 : 1),(buf.length - off)/Math.max(bps,1));
	    for (int i = 0; i < n; i++) {
		if (i > 0) sb.append(',');
		if (type == 'F') sb.append((float) num(i));
		else if (type == 'D') sb.append(num(i));
		else if (type == 'X') sb.append(le(off + 8*i,8));
		else sb.append((long) num(i));
	    }
	    return sb.toString();
	}
    }

    /**
     * Complex tap delay line of up to 2^order samples; get(0) is the newest. The second and fourth
     * constructor arguments are not used here.
     */
    public static class CxTapBuf {
	float[] x, y;
	/**
	 * wp is the next slot to write, so slot wp-1 holds the newest sample; the capacity is mask+1.
	 */
	int mask, wp;

	public CxTapBuf (int order, int n, int len, int flag) {
	    // E.g. order 4 and len 20 give 32 slots after rounding up to a power of two.
	    alloc(Math.max(1 << order,len));
	}
	void alloc (int n) {
	    int m = 1;
	    while (m < n) m <<= 1;
	    x = new float[m]; y = new float[m];
	    mask = m - 1; wp = 0;
	}
	/** Sets the taps in use; a length past the storage regrows it (cleared). */
	public void setLength (int len) {
	    // Only a length past the capacity acts: it reallocates, which drops every loaded sample
	    // and resets wp.
	    if (len > mask + 1) alloc(len);
	}
	public void load (CoreCommon.CxFloat c) {
	    x[wp] = c.x; y[wp] = c.y;
	    // Once capacity loads have been made, each load overwrites the oldest sample.
	    wp = (wp + 1) & mask;
	}
	/** Loads c[0] to c[n-1], so c[n-1] becomes the newest. */
	public void loadA (CoreCommon.CxFloat[] c, int n) {
	    for (int i = 0; i < n; i++) load(c[i]);
	}
	/** Sample i steps back from the newest. */
	public void get (int i, CoreCommon.CxFloat c) {
	    // E.g. capacity 8 and wp 2: get(0) reads slot 1 and get(3) reads slot 6. i at or past the
	    // capacity wraps onto newer samples.
	    int j = (wp - 1 - i) & mask;
	    c.x = x[j]; c.y = y[j];
	}
    }

    /** Float table of 2^order (or len) entries, growing when set past its end. */
    public static class RomF {
	float[] a;

	public RomF (int order, int len) {
	    a = new float[Math.max(1 << order,len)];
	}
	public void set (int i, float f) {
	    // Grows to exactly i+1 entries and keeps the earlier values; get does not grow and throws
	    // past the end.
	    if (i >= a.length) a = Arrays.copyOf(a,i+1);
	    a[i] = f;
	}
	public float get (int i) { return a[i]; }
    }

    /**
     * Polyphase table: 2^ord1 phase rows by 2^ord2 (or len) tap columns, plus one column past the
     * last tap. Consecutive rows of a column, then row 0 of the next column, are consecutive points
     * of the filter.
     */
    public static class RomF2Di {
	float[][] t;
	int ord1, rows, cols;

	public RomF2Di (int ord1, int ord2, int len) {
	    this.ord1 = ord1;
	    rows = 1 << ord1;
	    // The extra column gives the step from the last row of the last tap a stored point.
	    cols = Math.max(1 << ord2,len) + 1;
	    t = new float[rows][cols];
	}
	public void set (int k, int j, float f) { t[k][j] = f; }

	float at (int k, int j) { return (j >= 0 && j < cols) ? t[k][j] : 0.0f; }

	/**
	 * The filter at column tap+phase, phase in taps: its whole part shifts the column, its
	 * fraction picks the row, interpolating linearly to the next row (row 0 of the next column
	 * after the last). Outside the table it is 0.
	 */
	public float getrN (float phase, int tap) {
	    // E.g. ord1 2 (4 rows), phase 1.375, tap 3: fp 5.5, ip 5, mu 0.5, j 4, k 1, giving the
	    // mean of t[1][4] and t[2][4]. floor sends a negative phase to an earlier column with k
	    // still in range.
	    float fp = phase * rows;
	    int ip = (int) Math.floor(fp);
	    float mu = fp - ip;
	    int j = tap + (ip >> ord1), k = ip & (rows - 1);
	    float a = at(k,j);
	    float b = (k + 1 < rows) ? at(k+1,j) : at(0,j+1);
	    return a + mu*(b - a);
	}
    }

    /**
     * Sliding window over the last len values (len up to 2^order), for peak picking.
     */
    public static class StatBuf {
	float[] a;
	int mask, wp, len;

	public StatBuf (int order) {
	    a = new float[1 << order];
	    mask = a.length - 1;
	    len = a.length;
	}
	public void setLength (int n) {
	    // Clamping to 1..capacity keeps age from wrapping past the oldest slot.
	    len = (n < 1) ? 1 : (n > a.length) ? a.length : n;
	}
	public void load (float f) {
	    a[wp] = f;
	    wp = (wp + 1) & mask;
	}
	/**
	 * age(0) is the newest load; slots not yet loaded read as 0.
	 */
	float age (int i) { return a[(wp - 1 - i) & mask]; }

	/** The value at the middle of the window (len/2 loads back). */
	public float getMid () { return age(len >> 1); }

	/**
	 * The window minimum; with peak, the higher of the minima on either side of the middle
	 * (middle included), i.e. the level the values drop to on both sides of a peak.
	 */
	public float getMinMax (boolean peak) {
	    int mid = len >> 1;
	    float lo = age(mid), hi = lo;
	    // Both halves include the middle. E.g. len 5 with values, newest first, of 1,3,9,4,2: mid
	    // 2, lo 1, hi 2, so a peak gives 2 and otherwise 1.
	    for (int i = 0; i < mid; i++) lo = Math.min(lo,age(i));
	    for (int i = mid + 1; i < len; i++) hi = Math.min(hi,age(i));
	    return peak ? Math.max(lo,hi) : Math.min(lo,hi);
	}
    }

    /**
     * Viterbi decoder for the V27 code of Modems.getFECLUT: constraint length 7, generators 109
     * (k0) and 79 (k1), rate 1/2. As in genLUT the encoder word is the last 7 input bits, newest
     * at bit 0, and it sends (k1<<1)|k0. One process call is one trellis step (one data bit). A
     * register exchange keeps 64 decided bits per state; the best state's bit DEPTH-1 comes out,
     * so the first decoded bit comes with the DEPTH-th call and each later call gives one more.
     */
    public static class Viterbi {
	static final int NS = 64, DEPTH = 48;
	int[] elut = new int[2*NS];			// (k1<<1)|k0 sent for each 7-bit word
	int[] bc = new int[4];				// cost of each pair at this step
	int[] pm = new int[NS], pn = new int[NS];	// path metrics, best one kept at 0
	long[] sv = new long[NS], sn = new long[NS];	// survivors, newest bit at bit 0
	long unc;					// TCM uncoded bits, newest at bit 0
	int steps, scrv, scrc;				// V35 descrambler state, as in REC

	public Viterbi() {
	    // w is the 7-bit word with the newest input at bit 0; elut packs (k1<<1)|k0, the index
	    // into bc.
	    for (int w = 0; w < 2*NS; w++) elut[w] = (parity(w & 79) << 1) | parity(w & 109);
	}
	static int parity(int v) { return Integer.bitCount(v) & 1; }
	/** Cost of a sent bit b for value v of n bits (offset binary, the top bit the hard bit). */
	static int cost(int v, int b, int n) {
	    // Zero when the hard bit matches b; otherwise the distance from the middle of the range.
	    // E.g. n 3, b 1: v 2 costs |4-8+1| = 3 and v 0 costs 7. With n 1 a mismatch costs 1.
	    return ((v >> (n-1)) == b) ? 0 : Math.abs(2*v - (1 << n) + 1);
	}

	/**
	 * bits holds the received values, each 1 bit, or 3 / 4 bits when vflg bit 0 / bit 1 is
	 * set: k0 at value 0 and k1 at value 1, or, when pflg bit 3 is set, the one kept bit at
	 * value 0 (k1 when pflg's low bits are 1, k0 when 2). With vflg bit 2 (TCM) value 2 is an
	 * uncoded bit. With vflg bit 3 the decoded bit is V35 descrambled as REC does. Returns bit 2
	 * when a bit is decoded, bits 0-1 the decoded bit (TCM: the decoded bit in bit 1, the uncoded
	 * bit in bit 0) and bit 3 when the best metric grew.
	 */
	public int process(int bits, int pflg, int vflg) {
	    int n = ((vflg & 2) != 0) ? 4 : ((vflg & 1) != 0) ? 3 : 1;
	    // v0 is the low value and v1 the next n bits.
	    int vm = (1 << n) - 1, v0 = bits & vm, v1 = (bits >> n) & vm;
	    boolean tcm = (vflg & 4) != 0;
	    for (int e = 0; e < 4; e++) {
		int b0 = e & 1, b1 = e >> 1;
		// bc[e] scores this step's values against sent pair e, with k0 in bit 0 and k1 in bit 1. A
		// punctured step scores only the kept bit.
		bc[e] = ((pflg & 8) == 0) ? cost(v0, b0, n) + cost(v1, b1, n)
			: ((pflg & 3) == 1) ? cost(v0, b1, n) : cost(v0, b0, n);
	    }
	    int best = Integer.MAX_VALUE, bs = 0;
	    for (int s = 0; s < NS; s++) {
		// The two words ending in state s differ in their oldest bit; each drops it.
		int m0 = pm[s >> 1] + bc[elut[s]];
		int m1 = pm[(s|NS) >> 1] + bc[elut[s|NS]];
		// Ties go to the predecessor whose oldest bit is 0. The survivor extends p's history with
		// s's newest bit, s & 1.
		int p = (m1 < m0) ? (s|NS) >> 1 : s >> 1;
		pn[s] = Math.min(m0, m1);
		sn[s] = (sv[p] << 1) | (s & 1);
		if (pn[s] < best) { best = pn[s]; bs = s; }
	    }
	    // Subtracting the best keeps the metrics from overflowing over a long run and leaves the
	    // best state at 0.
	    for (int s = 0; s < NS; s++) pm[s] = pn[s] - best;
	    // The swap reuses the old arrays as next step's scratch.
	    long[] t = sv; sv = sn; sn = t;
	    // The uncoded bit is the top bit of value 2, bit 3n-1 of bits. It passes through unc so it
	    // comes out DEPTH-1 steps late, like the decoded bit.
	    unc = (unc << 1) | ((bits >> (2*n + n-1)) & 1);
	    // The best was 0 after the last normalisation, so best above 0 means every path took a
	    // cost this step.
	    int res = (best > 0) ? 8 : 0;
	    // The first DEPTH-1 calls only fill the survivors; with DEPTH 48, call 48 is the first to
	    // set bit 2.
	    if (steps < DEPTH-1) { steps++; return res; }
	    int bit = (int)(sv[bs] >>> (DEPTH-1)) & 1;
	    if ((vflg & 8) != 0) {
		// The descrambler history scrv is fed the received bit rather than d. scrc counts steps in
		// which history bits 1 and 9 agree, and at 31 the output is inverted.
		int d = bit ^ getBits(scrv,3,3) ^ getBits(scrv,20,20) ^ ((scrc == 31) ? 1 : 0);
		scrc = (getBit(scrv,1) != getBit(scrv,9)) ? 0 : scrc+1;
		scrv = (bit << 1) | (scrv << 1);
		bit = d;
	    }
	    return res | 4 | (tcm ? (bit << 1) | ((int)(unc >>> (DEPTH-1)) & 1) : bit);
	}
    }
}
