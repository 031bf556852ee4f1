/*
 * Defines the mutable complex sample that cores pass around; stk returns a new zeroed one on every
 * call.
 */
package nxm.ice.lib;

/**
 * Types shared by cores and components.
 */
public class CoreCommon {

    /** A complex float sample. */
    public static class CxFloat {
	public float x;
	public float y;

	public CxFloat () {}

	/** A fresh zeroed sample on each call (callers may keep it). */
	public static CxFloat stk () { return new CxFloat(); }
    }
}
