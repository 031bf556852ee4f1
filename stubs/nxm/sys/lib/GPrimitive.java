// Stand-in for the host framework: the base of a window primitive (a Primitive that owns an MWindow
// and takes the window's messages through the runner's message queue).
package nxm.sys.lib;

import nxm.sys.inc.MessageHandler;
import nxm.sys.libg.MWindow;

public class GPrimitive extends Primitive implements MessageHandler {
  public MWindow MW;

  /** True when the message being handled is for this primitive: the stand-in runs one window a primitive. */
  public boolean thisIsMe() { return true; }

  public int processMessage(Message msg) { return 0; }
}
