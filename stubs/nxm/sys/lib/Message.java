// Stand-in for the host framework's message (see README): written from its callers.
package nxm.sys.lib;

/** A named message with an integer and an object payload. */
public class Message {
  public String name;
  public int info;
  public Object data;

  public Message(String name, int info, Object data) { this.name = name; this.info = info; this.data = data; }

  /** The runner's printed form: {@code MESSAGE NAME info=I data=D}. */
  public String toString() { return "MESSAGE " + name + " info=" + info + (data == null ? "" : " data=" + data); }
}
