/*
 * Tests how a Core takes keys: by typed name (D:, L:, S:) or as text, as list words that map to
 * numbers, from key tables with nested groups, and rejecting unknown names. The last test checks
 * that a stream carries a partial element from one load to the next. Each test makes its cores
 * through core(), so every key starts at that core's default.
 */
package nxm.ice.lib;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import nxm.ice.core.FMC;
import nxm.ice.core.REC;
import nxm.ice.prim.CoreRun;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;

public class CoreKeysTest {
  /**
   * Empty Args, so only set and the key-table calls change a key from its default.
   */
  private static Core core(String name) { return Core.forName(name, new Args()); }

  @Test public void keysByTypedNameAndAsTextReadBack() {
    Core ddc = core("DDC");
    // The prefix gives the key's type; an untyped name (FREQ) and text values ("2.5e5", "6") are
    // converted, as the reads below show.
    ddc.set("D:FS", 1e6);
    ddc.set("FREQ", "2.5e5");
    ddc.set("L:GAIN", "6");
    assertEquals(1e6, ddc.getD("D:FS"), 0);
    assertEquals(2.5e5, ddc.getD("FREQ"), 1e-6);
    assertEquals(6, ddc.getL("L:GAIN"));
    assertEquals("DDC", ddc.getS("NAME"));
  }

  @Test public void listItemsMapAsTheListsCount() {
    FMC.CORE fmc = (FMC.CORE) core("FMC");
    fmc.set("S:MOD", "qpsk");
    fmc.set("S:SCR", "LRS");
    assertEquals(5, fmc.mod);
    assertEquals(1, fmc.scr);
    REC.CORE rec = (REC.CORE) core("REC");
    rec.set("FEC", "V27");
    rec.set("S:FMT", "Auto");
    // Setting FEC also sets the integer key ALG, read back as 10.
    assertEquals(10, rec.getL("L:ALG"));
    // Auto maps to -1, not to a positive position; VHard maps to 3.
    assertEquals(-1, rec.fmt);
    rec.set("S:FMT", "VHard");
    assertEquals(3, rec.fmt);
    Core udp = core("UDP2DAT");
    udp.set("S:PT", "VRT");
    assertEquals(4, udp.getL("L:PKTY"));
  }

  @Test public void keyTablesSetTypedKeysAndPrefixNestedGroups() {
    Core ddc = core("DDC");
    // setKeyTable returns how many keys it set: two for two entries, each then readable under its
    // typed name.
    assertEquals(2, ddc.setKeyTable(null, Convert.o2t("{FS=2e6,NTAP=32}"), false));
    assertEquals(2e6, ddc.getD("D:FS"), 0);
    assertEquals(32, ddc.getL("L:NTAP"));
    try {
      // The nested group is flattened with its name as a prefix, so FREQ becomes the double key
      // D:TUNER_FREQ, which DDC doesn't have; the error must name it.
      ddc.setKeyFile("{FS=1e6,TUNER={FREQ=1e5}}", false);
      fail("a group key no core handles must throw");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("D:TUNER_FREQ"));
    }
  }

  @Test(expected = MidasException.class) public void unknownKeyThrows() {
    core("LRS").set("L:NOSUCHKEY", 1);
  }

  @Test public void streamKeepsAPartialWordForTheNextLoad() throws Exception {
    File f = new File(CoreRun.tmp(), "in.dat"), o = new File(f.getParent(), "out.dat");
    CoreRun.write(f.getPath(), "CI", CoreRun.shorts((short) 1, (short) 2, (short) 3));
    Core lrs = core("LRS");
    lrs.set("L:GAIN", -200);
    lrs.open();
    CoreComponent.Stream si = new CoreComponent.Stream(1024, 32, 32, false), so = new CoreComponent.Stream(1024, 32, 32, false);
    DataFile fi = new DataFile(), fo = new DataFile();
    fi.init(null, f.getPath());
    fi.open();
    fo.init(null, o.getPath());
    fo.setFormat("CI");
    fo.open(DataFile.OUTPUT);
    // Three 16-bit values are 6 bytes, one and a half CI elements of 4 bytes: load takes all 6,
    // unload writes only the whole element (4 bytes), and the extra short waits.
    assertEquals(6, lrs.load(si, fi));
    lrs.process(si, so);
    assertEquals(4, lrs.unload(so, fo));
    // Appending the short 4 while fi stays open completes the second element: the next load reads
    // just these 2 bytes, and unload writes the element 3,4.
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.seek(raf.length()); raf.write(new byte[] {4, 0}); }
    assertEquals(2, lrs.load(si, fi));
    lrs.process(si, so);
    assertEquals(4, lrs.unload(so, fo));
    fo.close();
    fi.close();
    // Output 1,2,3,4 in order shows the leftover short was kept across loads, not dropped or
    // padded.
    assertEquals(java.nio.ByteBuffer.wrap(CoreRun.shorts((short) 1, (short) 2, (short) 3, (short) 4)), CoreRun.read(o.getPath()));
  }
}
