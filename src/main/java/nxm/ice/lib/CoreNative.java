/*
 * Common base of the native implementations. CoreFactory.getCore calls alloc right after creating
 * the instance, and alloc here throws unless a subclass replaces it. The static natives let Core
 * move stream data through native buffers by handle and convert float data in place.
 */
package nxm.ice.lib;

import nxm.sys.lib.MidasException;

/**
 * Base of the native implementations (the CPU, VHS and ICE classes of each core). Their native core
 * library is not part of this source: its entry points are only declared here.
 */
public class CoreNative extends Core {

    /** Allocates the native core; each implementation class declares it native. */
    public long alloc () {
	// Runs only when a subclass does not override alloc; name has already been set by CoreFactory.
	throw new MidasException("Core "+name+" has no native implementation");
    }

    // Native stream buffers: address and bytes free (load) or held (unload), then the status after
    // the file transfer of status bytes.
    public static native long loadStreamBuffer   (long handle);
    public static native int  loadStreamAvail    (long handle);
    public static native int  loadStreamStatus   (long handle, int status);
    public static native long unloadStreamBuffer (long handle);
    public static native int  unloadStreamAvail  (long handle);
    public static native int  unloadStreamStatus (long handle, int status);

    // Float data of n bytes at lbuf to and from the native float form (halo.impl 5 and up).
    public static native void fp2fptx (long lbuf, int n);
    public static native void fptx2fp (long lbuf, int n);
}
