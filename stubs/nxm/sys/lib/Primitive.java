// Stand-in for the host framework's primitive base (see README): written from its callers.
package nxm.sys.lib;

/**
 * A program run by the runner ({@link Shell}): it gets its arguments MA, context M and message queue MQ, then
 * open(), process() until it ends, close().
 */
public class Primitive {
  /** Results: NORMAL work done; NOOP nothing done (the runner idles a little); FINISH (from process or processMessage) done. */
  public static final int NORMAL = 0, NOOP = -1, FINISH = 9;

  public Args MA;
  public Midas M;
  public MessageQueue MQ;

  public int open() { return NORMAL; }
  public int process() { return NORMAL; }
  public int close() { return NORMAL; }

  public void sendMessage(String name, int info, Object data) { sendMessage(new Message(name, info, data)); }

  /** Messages sent out of the primitive are printed on standard output. */
  public void sendMessage(Message msg) {
    synchronized (System.out) { System.out.println(msg); System.out.flush(); }
  }
}
