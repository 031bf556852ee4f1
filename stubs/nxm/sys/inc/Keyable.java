// Stand-in for the host framework's keyed-object interface (see README): written from its callers.
package nxm.sys.inc;

/** An object whose named keys can be read and set (the runner's KEY command uses it). */
public interface Keyable {
  String[] getKeys();
  Object getKey(String name);
  Object setKey(String name, Object value);
}
