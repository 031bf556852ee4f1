/*
 * Runs a core end to end. write builds an input data file in a given format, run places it in a
 * fresh temporary directory and starts the core primitive through Shell.run with NAME, IN, OUT,
 * KEYS and /OFMT plus any extra words, and read returns the output's data. shorts, floats and tone
 * build little-endian sample bytes for write. The static block empties standard input before any
 * test reaches the runner.
 */
package nxm.ice.prim;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;

/** Test helper: writes an input data file, runs a core through the runner, reads the output back. */
public class CoreRun {
  // The runner reads typed lines from standard input: keep it off the test runner's own input.
  static { System.setIn(new java.io.ByteArrayInputStream(new byte[0])); }

  /** Runs "Shell core NAME=name IN=.. OUT=.. KEYS=keys /OFMT=ofmt" plus extra words; returns OUT's data. */
  public static ByteBuffer run(String name, String ifmt, byte[] in, String keys, String ofmt, String... extra) throws Exception {
    // A new directory per run keeps the fixed names in.dat and out.dat from clashing.
    File dir = tmp();
    String fi = new File(dir, "in.dat").getPath(), fo = new File(dir, "out.dat").getPath();
    write(fi, ifmt, in);
    // Extra words go after these fixed ones, for any switch or key a test needs.
    String[] args = {"core", "NAME=" + name, "IN=" + fi, "OUT=" + fo, "KEYS=" + keys, "/OFMT=" + ofmt};
    String[] all = new String[args.length + extra.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(extra, 0, all, args.length, extra.length);
    Shell.run(all);
    return read(fo);
  }

  public static File tmp() throws IOException {
    // createTempFile reserves a unique name; deleting the file and making a directory of that name
    // gives a private directory.
    File dir = File.createTempFile("core", "");
    dir.delete();
    dir.mkdirs();
    dir.deleteOnExit();
    return dir;
  }

  public static void write(String path, String format, byte[] data) {
    DataFile df = new DataFile();
    df.init(null, path);
    df.setType(1000);
    df.setFormat(format);
    df.open(DataFile.OUTPUT);
    df.write(data, 0, data.length);
    df.close();
  }

  public static ByteBuffer read(String path) {
    DataFile df = new DataFile();
    df.init(null, path);
    df.open(DataFile.INPUT);
    // One read of at most 1 << 22 = 4,194,304 bytes; n is the count actually read.
    byte[] b = new byte[1 << 22];
    int n = df.read(b, 0, b.length);
    df.close();
    // Only the n bytes read remain, so equals compares just the data, as the check against
    // shorts(1,2,3,4) needs; little-endian order lets getShort and getFloat read samples as
    // written.
    return ByteBuffer.wrap(b, 0, n).slice().order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Little-endian bytes of 16-bit or float values. */
  public static byte[] shorts(short... v) { ByteBuffer b = le(2 * v.length); for (short x : v) b.putShort(x); return b.array(); }
  public static byte[] floats(float... v) { ByteBuffer b = le(4 * v.length); for (float x : v) b.putFloat(x); return b.array(); }
  private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

  /** n complex 16-bit samples of a tone at f cycles per sample and amplitude a. */
  public static byte[] tone(int n, double f, double a) {
    // Real and imaginary parts interleave: for f = 0.25 and a = 100, sample 1 is (round(100
    // cos(pi/2)), round(100 sin(pi/2))) = (0, 100).
    short[] v = new short[2 * n];
    for (int i = 0; i < n; i++) {
      v[2 * i] = (short) Math.round(a * Math.cos(2 * Math.PI * f * i));
      v[2 * i + 1] = (short) Math.round(a * Math.sin(2 * Math.PI * f * i));
    }
    return shorts(v);
  }
}
