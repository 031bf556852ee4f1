/*
 * Turns a core name and the /IMPL switch into a ready Core. The switch gives an implementation
 * code. The nested class is found by trying the name as given, in upper case and capitalised, and
 * is created reflectively. The code and name are then recorded, native cores allocated, and init
 * called. getDataType reads a file type from the code's second byte.
 */
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.MidasException;

/**
 * Base of each core's outer class (nxm.ice.core.NAME), whose nested classes JVM, CPU, VHS and ICE
 * are the implementations. Builds a core by name.
 */
public class CoreFactory {

    /** Implementations by halo.impl code (byte0 of HALO.impl): 0 pure Java, above 0 native. */
    public static final String IMPLS = "JVM,CPU,VHS,ICE";

    /**
     * Creates nxm.ice.core.NAME$IMPL, the implementation from the switch /IMPL=JVM|CPU|VHS|ICE
     * (default JVM), sets halo.impl and name, and runs init(). The name may be given in any case.
     */
    public static Core getCore (String name, Args args) {
	// A null Args means JVM; upper-casing lets /IMPL=cpu work.
	String impl = (args == null) ? "JVM" : args.getS("/IMPL","JVM").trim().toUpperCase();
	int code = 0;
	String[] impls = IMPLS.split(",");
	while (code < impls.length && !impls[code].equals(impl)) code++;
	// code is the index in IMPLS, which becomes halo.impl, so JVM is 0.
	if (code == impls.length) {
	    throw new MidasException("Unknown core implementation /IMPL="+impl+" (use one of "+IMPLS+")");
	}
	if (name == null || name.trim().isEmpty()) throw new MidasException("No core name given");
	name = name.trim();
	// E.g. "ddc" tries ddc, DDC and Ddc. The first that loads and extends Core wins, and name
	// takes that spelling.
	String[] tries = { name, name.toUpperCase(), name.substring(0,1).toUpperCase()+name.substring(1).toLowerCase() };
	Class<?> cls = null;
	for (int i = 0; i < tries.length && cls == null; i++) {
	    try {
		Class<?> c = Class.forName("nxm.ice.core."+tries[i]+"$"+impl);
		if (Core.class.isAssignableFrom(c)) { cls = c; name = tries[i]; }
	    } catch (ClassNotFoundException | LinkageError e) {
	    }
	}
	if (cls == null) {
	    throw new MidasException("Unknown core name="+name+": no class nxm.ice.core."+name+"$"+impl);
	}
	Core core;
	try {
	    core = (Core) cls.getDeclaredConstructor().newInstance();
	} catch (ReflectiveOperationException e) {
	    throw new MidasException("Cannot create core "+name+"$"+impl+": "+e,e);
	}
	// Set before alloc, whose error message uses name, and before init.
	core.halo.impl = code;
	core.name = name;
	if (core instanceof CoreNative) {
	    try {
		((CoreNative) core).alloc();
	    } catch (UnsatisfiedLinkError e) {
		throw new MidasException("Core "+name+" /IMPL="+impl+" needs its native core library, which is not part of this source",e);
	    }
	}
	core.init();
	return core;
    }

    /**
     * Data file type of an implementation's float data: byte1 (Type) of halo.impl when set, else
     * 'F', since Core.load/unload convert float files to and from the native form themselves.
     */
    public static byte getDataType (int impl) {
	int type = (impl >> 8) & 0xFF;
	// E.g. impl 0x4205 gives 'B' (0x42) and impl 5 gives 'F'.
	return (byte) ((type != 0) ? type : 'F');
    }
}
