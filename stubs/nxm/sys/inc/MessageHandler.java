// Stand-in for the host framework's message handler interface (see README): written from its callers.
package nxm.sys.inc;

import nxm.sys.lib.Message;

/** Receives messages; a result of 9 asks the runner to end the primitive. */
public interface MessageHandler {
  int processMessage(Message msg);
}
