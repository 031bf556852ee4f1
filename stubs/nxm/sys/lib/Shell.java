// Stand-in for the host framework's shell: the context and the runner that starts a primitive (see README).
package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import nxm.sys.inc.Keyable;
import nxm.sys.inc.MessageHandler;

/**
 * Runner: {@code java nxm.sys.lib.Shell <primitive> [NAME=value ..] [/SWITCH[=value] ..]} creates
 * {@code nxm.ice.prim.<primitive>}, gives it MA, M and MQ, calls open(), then loops: deliver the queued
 * messages to processMessage (a MessageHandler's result FINISH ends the run; a primitive that is no MessageHandler
 * ends on an EXIT message), call process() (FINISH ends the run, NOOP idles 20 ms); then close(). For a window
 * primitive these hold its window's lock, which the window's paint takes too; open() and the idling do not.
 * Each line on standard input is a message {@code NAME [data]} (name upper-cased, data the rest of the line as
 * text, info its value when it is an integer), or {@code KEY NAME} (prints {@code KEY NAME = value}) or
 * {@code KEY NAME=value} (sets a key) for a Keyable primitive. Messages the primitive sends are printed.
 */
public class Shell {
  private static final Midas CONTEXT = new Midas();
  private static final ConcurrentLinkedQueue<String> LINES = new ConcurrentLinkedQueue<>();
  private static Thread reader;

  public static Midas getMidasContext() { return CONTEXT; }

  public static void main(String[] args) {
    int status;
    try {
      status = run(args);
    } catch (Throwable e) {
      System.out.flush();
      System.err.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
      status = 1;
    }
    System.out.flush();
    System.exit(status);
  }

  /** Runs one primitive to its end (standard input feeds it as described above); returns 0. */
  public static int run(String... args) throws Exception {
    if (args.length < 1) throw new MidasException("Usage: Shell <primitive> [NAME=value ..] [/SWITCH[=value] ..]");
    String cn = args[0].indexOf('.') >= 0 ? args[0] : "nxm.ice.prim." + args[0];
    Object o;
    try {
      o = Class.forName(cn).getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException e) {
      throw new MidasException("No primitive " + cn);
    }
    if (!(o instanceof Primitive)) throw new MidasException(cn + " is not a primitive");
    Primitive p = (Primitive) o;
    p.MA = new Args(Arrays.copyOfRange(args, 1, args.length));
    p.M = CONTEXT;
    p.MQ = new MessageQueue();
    startReader();
    p.open();
    try {
      while (true) {
        int r;
        synchronized (lock(p)) {
          if (deliver(p)) break;
          r = p.process();
        }
        if (r == Primitive.FINISH) break;
        if (r == Primitive.NOOP) Time.sleep(0.02);
      }
    } finally {
      synchronized (lock(p)) { p.close(); }
    }
    return 0;
  }

  /** A window primitive's work holds its window's lock (MW, once open() made it), as the window's paint does. */
  private static Object lock(Primitive p) {
    return (p instanceof GPrimitive && ((GPrimitive) p).MW != null) ? ((GPrimitive) p).MW : p;
  }

  /** Delivers the messages queued now, then each typed line in order; true when the primitive is to end. */
  private static boolean deliver(Primitive p) {
    if (drain(p)) return true;
    for (String line; (line = LINES.poll()) != null;) {
      try { typed(p, line); } catch (RuntimeException e) { error(e); }
      if (drain(p)) return true;
    }
    return false;
  }

  private static boolean drain(Primitive p) {
    for (int n = p.MQ.size(); n > 0; n--) {
      Message m = p.MQ.get();
      if (m == null) break;
      if (p instanceof MessageHandler) {
        try {
          if (((MessageHandler) p).processMessage(m) == Primitive.FINISH) return true;
        } catch (RuntimeException e) { error(e); }
      } else if (m.name.equals("EXIT")) return true;
    }
    return false;
  }

  private static void typed(Primitive p, String line) {
    String[] w = line.trim().split("\\s+", 2);
    String name = w[0].toUpperCase(), data = w.length > 1 ? w[1].trim() : null;
    if (!name.equals("KEY")) {
      int info = data != null && data.matches("[+-]?\\d{1,9}") ? Integer.parseInt(data) : 0;
      p.MQ.put(new Message(name, info, data));
      return;
    }
    if (!(p instanceof Keyable)) { p.M.warning("Primitive " + p.getClass().getSimpleName() + " has no keys"); return; }
    Keyable k = (Keyable) p;
    if (data == null) { print("KEYS " + String.join(",", k.getKeys())); return; }
    int e = data.indexOf('=');
    if (e < 0) {
      print("KEY " + data.toUpperCase() + " = " + k.getKey(data.toUpperCase()));
    } else {
      String key = data.substring(0, e).trim().toUpperCase();
      if (k.setKey(key, data.substring(e + 1).trim()) == null) p.M.warning("Key " + key + " not set");
    }
  }

  private static void print(String s) { synchronized (System.out) { System.out.println(s); System.out.flush(); } }

  private static void error(RuntimeException e) {
    System.out.flush();
    System.err.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
  }

  /** One daemon thread for the whole process reads standard input into the line queue. */
  private static synchronized void startReader() {
    if (reader != null) return;
    reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null;) if (!line.trim().isEmpty()) LINES.add(line);
      } catch (Exception e) {
        // end of input: the primitive keeps running
      }
    }, "Shell-stdin");
    reader.setDaemon(true);
    reader.start();
  }
}
