// Stand-in for the host framework's context (see README): written from its callers.
package nxm.sys.lib;

/** The context a primitive runs in (one per process, from Shell.getMidasContext()). */
public class Midas {
  /** 1 when the primitive runs inside a pipe; the stand-in runner never does. */
  public int pipeMode = 0;

  public void warning(String text) { System.out.println("Warning: " + text); }
}
