// Stand-in for the host framework's time helpers (see README): written from its callers.
package nxm.sys.lib;

/** A point in time, in seconds since 1970-01-01 UTC. */
public class Time {
  private final double sec;

  public Time(double sec) { this.sec = sec; }

  public static void sleep(double seconds) {
    try { Thread.sleep((long) (seconds * 1000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  /** Now, in seconds since 1970-01-01 UTC. */
  public static double current() { return System.currentTimeMillis() / 1000.0; }

  public static Time currentTime() { return new Time(current()); }

  /** Seconds since the start of the (UTC) day. */
  public double getSoD() { return sec - Math.floor(sec / 86400.0) * 86400.0; }
}
