// Stand-in for the host framework's runtime exception (see README): written from its callers.
package nxm.sys.lib;

public class MidasException extends RuntimeException {
  public MidasException(String msg) { super(msg); }
  public MidasException(String msg, Throwable cause) { super(msg, cause); }
}
