/*
 * Drives a Core as a Midas primitive. open builds the core with its keys, opens the files and
 * sizes the two Streams from the core's word widths. Each process pass loads input, runs the core
 * in its flow form, unloads output and decides whether to go on. close shuts the core and the
 * files.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/**
 * Runs a core over a data file: Core.load from IN, process in the core's flow, Core.unload to OUT.
 *
 * Shell core NAME=DDC IN=in.dat OUT=out.dat KEYS={FS=1e6,FREQ=1e5,DEC=4} /OFMT=CI
 *
 * KEYS is a table or table file for Core.setKeyFile, /IMPL picks the implementation, /OFMT the
 * output format (default: the input's), /OSIZE the output elements that end a core with no IN
 * (or one that pads past its IN's end).
 */
public class core extends Primitive {
  private Core c;
  private DataFile fi, fo;
  private CoreComponent.Stream si, so;
  private double osize;
  private int idle;

  public int open() {
    c = Core.forName(MA.getS("NAME"), MA);
    String keys = MA.getCS("KEYS");
    if (keys.length() > 0) c.setKeyFile(keys, MA.getState("/VERBOSE"));
    c.open();
    // With no IN the output defaults to CI; with one, to the input's format.
    String ofmt = "CI";
    if (MA.find("IN")) {
      fi = new DataFile();
      fi.init(M, MA.getCS("IN"));
      fi.open(DataFile.INPUT);
      ofmt = fi.getFormat();
    }
    fo = new DataFile();
    fo.init(M, MA.getCS("OUT"));
    fo.setType(1000);
    fo.setFormat(MA.getS("/OFMT", ofmt));
    fo.open(DataFile.OUTPUT);
    osize = MA.getD("/OSIZE", 0);
    int ibw = bits("IBW"), obw = bits("OBW");
    si = new CoreComponent.Stream(1<<16, ibw, ibw, false);
    // With /OSIZE the output's nominal size is OSIZE elements of obw bits, capped at 64 KiB.
    so = new CoreComponent.Stream((osize > 0) ? (int) Math.min(1<<16, osize*obw/8) : 1<<16, obw, obw, false);
    return NORMAL;
  }

  /** A core word's bits: the factory's IBW or OBW, else its BW. */
  private int bits(String name) {
    // Looks for the static field on the core class, then on each enclosing class. A missing
    // IBW/OBW falls back to BW; a missing BW gives 0, which a Stream treats as 8 bits.
    for (Class<?> k = c.getClass(); k != null; k = k.getEnclosingClass()) {
      try { return k.getField(name).getInt(null); } catch (ReflectiveOperationException e) { }
    }
    return name.equals("BW") ? 0 : bits("BW");
  }

  public int process() {
    int in = (fi != null) ? c.load(si, fi) : 0;
    int held = si.avail();
    if (c.halo.flow == 3) c.process((CoreComponent.Buffer) si, so);
    else c.process((CoreComponent.Buffer) si, (CoreComponent.Buffer) so);
    int out = c.unload(so, fo);
    // A core with no IN runs until OUT holds /OSIZE elements; /OSIZE also ends a core that pads past its
    // input's end (UDP2DAT with FLAGS=Fill). Otherwise a pass that loads and uses no input ends the run when
    // it writes nothing, or when the pass before it loaded and used none either: a core may use input and
    // write nothing (DDC while its AGC mutes the output), or write what it holds for input it already took
    // (MFPP's report), but a core that writes without reading (FMC's generator) ends once IN is used up.
    if (osize > 0 ? fo.getSize() >= osize : fi == null) return FINISH;
    // idle counts passes in a row that neither loaded nor consumed input. E.g. two such passes
    // give idle 2, which ends the run with no /OSIZE even if the second wrote output.
    idle = (in > 0 || si.avail() < held) ? 0 : idle + 1;
    return (fi == null || idle == 0 || out > 0 && (osize > 0 || idle < 2)) ? NORMAL : FINISH;
  }

  public int close() {
    c.close();
    if (fi != null) fi.close();
    fo.close();
    return NORMAL;
  }
}
