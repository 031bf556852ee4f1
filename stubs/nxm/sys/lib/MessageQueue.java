// Stand-in for the host framework's message queue (see README): written from its callers.
package nxm.sys.lib;

import java.util.ArrayDeque;
import java.util.Iterator;

/** A thread-safe FIFO of messages. */
public class MessageQueue {
  private final ArrayDeque<Message> q = new ArrayDeque<>();

  public synchronized void put(Message m) { q.addLast(m); }

  /** The next message, or null when none is queued. */
  public synchronized Message get() { return q.pollFirst(); }

  /** Drops every queued message with this name; returns how many. */
  public synchronized int remove(String name) {
    int n = 0;
    for (Iterator<Message> it = q.iterator(); it.hasNext();) if (it.next().name.equals(name)) { it.remove(); n++; }
    return n;
  }

  public synchronized int size() { return q.size(); }
}
