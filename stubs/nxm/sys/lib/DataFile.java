// Stand-in for the host framework's data file (see README): written from its callers.
package nxm.sys.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A data file in the stand-in's own plain format: a readable text header, one item per line ending in '\n',
 * then the raw little-endian data, which starts right after the {@code END} line and runs to the end of file.
 * <pre>
 * TYPE=1000            type 1000: elements of one format
 * FORMAT=CI            mode S (scalar) or C (complex) + type B I L X F D P (P: packed bits, bit 0 first)
 * KEYWORDS             optional: keyword lines NAME=value follow, kept in order
 * COMMENT=ten samples
 * END
 * </pre>
 * <pre>
 * TYPE=3000            type 3000: records of RECSIZE bytes made of subrecords
 * RECSIZE=20
 * SUBR=NAME,SA,0       name, format, byte offset in the record (SA: 8 characters)
 * SUBR=FREQ,SD,8
 * SUBR=STATE,SL,16
 * KEYWORDS             a SECTION or FIELD keyword opens a scope (see Keywords)
 * SECTION=XDATALIST
 * FIELDS=2
 * FIELD=1
 * SUBR=NAME
 * FIELD=2
 * SUBR=FREQ
 * DISPFORM=#.000
 * END
 * </pre>
 * A type 3000 file's format reads "NR" (N bytes per Record). Sizes count elements (type 1000) or records
 * (3000). A file open for input checks its length again on every read and avail, so a growing file reads on.
 */
public class DataFile {
  public static final int INPUT = 1, OUTPUT = 2, OPTIONAL = 64;

  public boolean isOpen;
  /** The file's keywords (set them before opening for output to have them written). */
  public Keywords keywords = new Keywords();
  /** Elements (type 1000) or records (type 3000) in the file, as last seen. */
  public int size;

  private String name = "";
  private File file;
  private int type = 1000;
  private String format = "SF";
  private int recSize;
  private final ArrayList<String[]> subrs = new ArrayList<>(); // name, format, offset
  private RandomAccessFile raf;
  private long dataStart;
  private long pos; // read position in bits from the start of the data
  private boolean output;

  public DataFile() {}

  public void init(Midas M, String name) { this.name = name == null ? "" : name.trim(); }

  public void setType(int type) {
    if (type != 1000 && type != 3000) throw new MidasException("Data file type " + type + " is not 1000 or 3000");
    this.type = type;
  }
  public void setFormat(String format) { checkFormat(format = format.toUpperCase()); this.format = format; }

  /** Appends a subrecord to the records of a type 3000 file about to be opened for output. */
  public void addSubr(String name, String format) {
    format = format.toUpperCase();
    checkFormat(format);
    subrs.add(new String[] {name.toUpperCase(), format, "" + recSize});
    recSize += Data.getBPA(format);
  }

  public int getType() { return type; }
  public String getFormat() { return type == 3000 ? "NR" : format; }
  public char getFormatType() { return getFormat().charAt(1); }
  public String getURL() { return file != null ? file.getPath() : name; }
  public boolean isOpen() { return isOpen; }
  public double getSize() { refresh(); return size; }

  public int getSubSize() { return subrs.size(); }
  public String getRecName(int i) { return ok(i) ? subrs.get(i)[0] : ""; }
  /** Format of subrecord i ("SB" for an index out of range, which reads the record's first byte). */
  public String getRecFormat(int i) { return ok(i) ? subrs.get(i)[1] : "SB"; }
  public int getRecOffset(int i) { return ok(i) ? Integer.parseInt(subrs.get(i)[2]) : 0; }
  private boolean ok(int i) { return i >= 0 && i < subrs.size(); }
  public int findRec(String name) {
    for (int i = 0; i < subrs.size(); i++) if (subrs.get(i)[0].equalsIgnoreCase(name == null ? "" : name.trim())) return i;
    return -1;
  }

  private static void checkFormat(String f) {
    if (f.length() != 2 || "SC".indexOf(f.charAt(0)) < 0 || "BILXFDPNA".indexOf(f.charAt(1)) < 0)
      throw new MidasException("Unknown data format '" + f + "'");
  }

  public boolean open() { return open(INPUT); }

  /** Opens for INPUT (default) or OUTPUT (creates or overwrites); with OPTIONAL a missing input gives false. */
  public boolean open(int flags) {
    if (isOpen) close();
    pos = 0;
    output = (flags & OUTPUT) != 0;
    try {
      if (output) {
        if (type == 3000 && subrs.isEmpty()) throw new MidasException("Type 3000 file " + name + " has no subrecords");
        file = new File(name);
        raf = new RandomAccessFile(file, "rw");
        raf.setLength(0);
        raf.write(header());
        dataStart = raf.length();
      } else {
        file = new File(name);
        if (name.isEmpty() || !file.isFile()) {
          if ((flags & OPTIONAL) != 0) return false;
          throw new MidasException("Data file " + (name.isEmpty() ? "(no name)" : name) + " not found");
        }
        raf = new RandomAccessFile(file, "r");
        readHeader();
      }
    } catch (IOException e) {
      throw new MidasException("Cannot open data file " + name + ": " + e.getMessage(), e);
    }
    isOpen = true;
    refresh();
    return true;
  }

  public void close() {
    isOpen = false;
    try { if (raf != null) raf.close(); } catch (IOException e) { /* nothing left to do */ }
    raf = null;
  }

  /**
   * Writes the header as readable text lines ending in END; the framework's own data files carry a
   * fixed 512-byte binary BLUE header instead, so files written by this stub are not in the
   * framework's format.
   */
  private byte[] header() {
    StringBuilder sb = new StringBuilder("TYPE=" + type + "\n");
    if (type == 1000) sb.append("FORMAT=").append(format).append('\n');
    else {
      sb.append("RECSIZE=").append(recSize).append('\n');
      for (String[] s : subrs) sb.append("SUBR=").append(s[0]).append(',').append(s[1]).append(',').append(s[2]).append('\n');
    }
    if (keywords.size() > 0) sb.append("KEYWORDS\n");
    for (int i = 0; i < keywords.size(); i++) {
      String v = keywords.getValue(i);
      if (v.indexOf('\n') >= 0) throw new MidasException("Keyword " + keywords.getName(i) + " holds a line break");
      sb.append(keywords.getName(i)).append('=').append(v).append('\n');
    }
    return sb.append("END\n").toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Accepts only the stub's text header, beginning with a TYPE= line; a file in the framework's
   * format with a binary BLUE header fails here with "not a data file", where the framework would
   * open it.
   */
  private void readHeader() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    boolean kw = false, first = true;
    type = 1000; format = null; recSize = -1; subrs.clear(); keywords = new Keywords();
    for (int c;;) {
      if ((c = raf.read()) < 0) throw new MidasException("Data file " + name + " has no END line in its header");
      if (c != '\n') {
        line.write(c);
        if (line.size() > 65536) throw new MidasException("Data file " + name + " has no readable header");
        continue;
      }
      String s = line.toString(StandardCharsets.ISO_8859_1.name());
      line.reset();
      if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
      if (first && !s.startsWith("TYPE=")) throw new MidasException("File " + name + " is not a data file (no TYPE= line first)");
      first = false;
      if (s.trim().equals("END")) break;
      if (s.trim().equals("KEYWORDS")) { kw = true; continue; }
      int e = s.indexOf('=');
      if (e <= 0) throw new MidasException("Data file " + name + ": bad header line '" + s + "'");
      String k = s.substring(0, e).trim().toUpperCase(), v = s.substring(e + 1);
      if (kw) { keywords.put(k, v); continue; }
      v = v.trim().toUpperCase();
      if (k.equals("TYPE")) setType(Integer.parseInt(v));
      else if (k.equals("FORMAT")) setFormat(v);
      else if (k.equals("RECSIZE")) recSize = Integer.parseInt(v);
      else if (k.equals("SUBR")) {
        String[] p = v.split(",");
        if (p.length < 2) throw new MidasException("Data file " + name + ": bad SUBR line '" + s + "'");
        checkFormat(p[1].trim());
        int off = p.length > 2 ? Integer.parseInt(p[2].trim()) : subrs.isEmpty() ? 0
            : getRecOffset(subrs.size() - 1) + Data.getBPA(getRecFormat(subrs.size() - 1));
        subrs.add(new String[] {p[0].trim(), p[1].trim(), "" + off});
      } else throw new MidasException("Data file " + name + ": unknown header line '" + s + "'");
    }
    dataStart = raf.getFilePointer();
    if (type == 1000 && format == null) throw new MidasException("Data file " + name + " has no FORMAT line");
    if (type == 3000) {
      if (recSize < 0) { recSize = 0; for (int i = 0; i < subrs.size(); i++) recSize = Math.max(recSize, getRecOffset(i) + Data.getBPA(getRecFormat(i))); }
      if (recSize <= 0) throw new MidasException("Data file " + name + " has no record size");
    }
  }

  // ---- sizes ----
  private long bitsPer(String form) {
    if (type == 3000) return 8L * recSize;
    return (long) Data.getBits(form.charAt(1)) * (form.charAt(0) == 'C' ? 2 : 1);
  }
  private long dataBits() {
    if (!isOpen) return 0;
    try { return 8 * (raf.length() - dataStart); } catch (IOException e) { throw new MidasException("Data file " + name + ": " + e.getMessage(), e); }
  }
  private void refresh() { if (isOpen) size = (int) (dataBits() / bitsPer(format)); }

  /** Elements (type 1000) or records (3000) not read yet. */
  public double avail() {
    if (!isOpen) return 0;
    refresh();
    return Math.max(0, (dataBits() - pos) / bitsPer(format));
  }

  // ---- raw bytes (the stream path) ----
  public int read(byte[] buf, int off, int bytes) {
    if (!isOpen) throw new MidasException("Data file " + name + " is not open");
    long start = (pos + 7) / 8;
    int n = (int) Math.max(0, Math.min(bytes, dataBits() / 8 - start));
    if (n > 0) io(() -> { raf.seek(dataStart + start); raf.readFully(buf, off, n); });
    pos = 8 * (start + n);
    return n;
  }

  public int write(byte[] buf, int off, int bytes) {
    if (!isOpen || !output) throw new MidasException("Data file " + name + " is not open for output");
    io(() -> { raf.seek(raf.length()); raf.write(buf, off, bytes); });
    refresh();
    return bytes;
  }

  public int read(long lbuf, int off, int bytes) { throw nat("read"); }
  public int write(long lbuf, int off, int bytes) { throw nat("write"); }
  private static MidasException nat(String m) {
    return new MidasException("DataFile." + m + "(long,int,int) moves native memory: it belongs to the native"
        + " implementations (CPU, VHS, ICE), whose native library is not part of this build");
  }

  private interface IO { void run() throws IOException; }
  private void io(IO r) {
    try { r.run(); } catch (IOException e) { throw new MidasException("Data file " + name + ": " + e.getMessage(), e); }
  }

  // ---- elements and records ----
  /** A buffer for n elements (type 1000) or n records (type 3000: bytes 'SB'). */
  public Data getDataBuffer(int n) {
    Data d = new Data();
    if (type == 3000) { d.type = 'B'; d.setSize(n * recSize); }
    else { d.mode = (byte) format.charAt(0); d.type = (byte) format.charAt(1); d.setSize(n); }
    return d;
  }

  /** Reads the next elements/records into d (as many as d holds); returns the count read. */
  public int read(Data d) {
    return read(d, pos / (double) bitsPer(format), capacity(d));
  }

  /** Reads n elements/records starting at the 0-based element/record index; returns the count read. */
  public int read(Data d, double index, int n) {
    if (!isOpen) throw new MidasException("Data file " + name + " is not open");
    long bpe = bitsPer(format), start = (long) index * bpe;
    int m = (int) Math.max(0, Math.min(Math.min(n, capacity(d)), (dataBits() - start) / bpe));
    if (m > 0) readBits(d.buf, start, m * bpe);
    pos = start + m * bpe;
    return m;
  }

  private int capacity(Data d) { return (int) (type == 3000 ? d.buf.length / recSize : Math.min(d.size, 8L * d.buf.length / bitsPer(format))); }

  /** Copies bits [start,start+bits) of the data into b from bit 0 (bit 0 of a byte first). */
  private void readBits(byte[] b, long start, long bits) {
    int nb = (int) ((start % 8 + bits + 7) / 8);
    byte[] t = start % 8 == 0 ? b : new byte[nb];
    io(() -> { raf.seek(dataStart + start / 8); raf.readFully(t, 0, Math.min(nb, (int) ((dataBits() - start / 8 * 8 + 7) / 8))); });
    if (t == b) { if (bits % 8 != 0) b[(int) (bits / 8)] &= (byte) ((1 << (bits % 8)) - 1); return; }
    java.util.Arrays.fill(b, 0, (int) ((bits + 7) / 8), (byte) 0);
    for (long i = 0, s = start % 8; i < bits; i++, s++) if (((t[(int) (s >> 3)] >> (s & 7)) & 1) != 0) b[(int) (i >> 3)] |= (byte) (1 << (i & 7));
  }

  // ---- listing ----
  private static int width(char t, int flags) {
    int bits = Data.getBits(t);
    if (t == 'A') return 1;
    if ((flags & 1) != 0) return (bits + 3) / 4;
    if ((flags & 2) != 0) return bits;
    switch (t) {
      case 'P': return 1;
      case 'N': return 2;
      case 'B': return 4;
      case 'I': return 6;
      case 'L': return 11;
      case 'X': return 20;
      case 'F': return 11;
      default: return 16;
    }
  }
  private String form(String form) { return type == 3000 || form == null || form.length() != 2 || form.equals("NR") ? getFormat() : form.toUpperCase(); }

  /** How many elements of the form fit in a line of width characters (one record per line for type 3000). */
  public int listElementsPerLine(int width, String form, int flags) {
    form = form(form);
    if (type == 3000) return 1;
    int w = width(form.charAt(1), flags) * (form.charAt(0) == 'C' ? 2 : 1) + (form.charAt(0) == 'C' ? 1 : 0);
    return Math.max(1, (width + 1) / (w + 1));
  }

  /**
   * n elements from the 0-based element index as text: each right-aligned to its width, separated by a blank,
   * in decimal, or raw hex (flags 1) or binary (flags 2); complex elements as {@code re,im}; type 3000 records as
   * {@code NAME=value} lists joined by " | ". The read position is left as it was.
   */
  public String listElements(double index, int n, String form, int flags) {
    if (!isOpen || n <= 0) return "";
    form = form(form);
    long keep = pos;
    Data d = getDataBuffer(n);
    if (type == 1000) { d.mode = (byte) form.charAt(0); d.type = (byte) form.charAt(1); d.setSize(n); }
    long bpe = type == 3000 ? 8L * recSize : (long) Data.getBits(form.charAt(1)) * (form.charAt(0) == 'C' ? 2 : 1);
    long start = (long) index * bpe;
    int m = (int) Math.max(0, Math.min(n, (dataBits() - start) / bpe));
    if (m > 0) readBits(d.buf, start, m * bpe);
    pos = keep;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < m; i++) {
      if (type == 3000) {
        if (i > 0) sb.append(" | ");
        for (int j = 0; j < subrs.size(); j++) {
          String f = getRecFormat(j);
          int off = i * recSize + getRecOffset(j);
          sb.append(j > 0 ? " " : "").append(getRecName(j)).append('=');
          if (f.charAt(1) == 'A') sb.append(Convert.unpackS(d.buf, off, 8).trim());
          else {
            int bps = Data.getBPS(f.charAt(1));
            sb.append(scalar(d.buf, off, 0, f.charAt(1), flags, false));
            if (f.charAt(0) == 'C') sb.append(',').append(scalar(d.buf, off + bps, 0, f.charAt(1), flags, false));
          }
        }
      } else {
        if (i > 0) sb.append(' ');
        char t = form.charAt(1);
        int spa = form.charAt(0) == 'C' ? 2 : 1, bps = Data.getBPS(t);
        for (int k = 0; k < spa; k++) {
          int j = i * spa + k;
          if (k > 0) sb.append(',');
          sb.append(scalar(d.buf, j * bps, j, t, flags, true));
        }
      }
    }
    return sb.toString();
  }

  /** Scalar at byte off (or scalar number j for the sub-byte types P and N) as text. */
  private static String scalar(byte[] b, int off, int j, char t, int flags, boolean pad) {
    long raw;
    switch (t) {
      case 'P': raw = (b[j >> 3] >> (j & 7)) & 1; break;
      case 'N': raw = (b[j >> 1] >> ((j & 1) * 4)) & 15; break;
      case 'A': { char c = (char) (b[off] & 0xFF); return c >= 32 && c < 127 ? "" + c : "."; }
      case 'B': raw = b[off]; break;
      case 'I': raw = Convert.unpackI(b, off); break;
      case 'L': case 'F': raw = Convert.unpackL(b, off); break;
      default: raw = Convert.unpackX(b, off);
    }
    int bits = Data.getBits(t), w = width(t, flags);
    String s;
    long u = bits == 64 ? raw : raw & ((1L << bits) - 1);
    if ((flags & 1) != 0) s = String.format("%" + w + "s", Long.toHexString(u).toUpperCase()).replace(' ', '0');
    else if ((flags & 2) != 0) s = String.format("%" + w + "s", Long.toBinaryString(u)).replace(' ', '0');
    else if (t == 'F' || t == 'D') {
      double v = t == 'F' ? Float.intBitsToFloat((int) raw) : Double.longBitsToDouble(raw);
      s = t == 'F' ? Float.toString((float) v) : Double.toString(v);
      if (s.length() > w) s = String.format(Locale.ROOT, "%." + (w - 7) + "e", v);
    }
    else s = Long.toString(raw);
    return pad ? String.format("%" + w + "s", s) : s;
  }
}
