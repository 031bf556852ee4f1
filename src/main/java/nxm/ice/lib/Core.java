/*
 * Core is a base processing component: it holds a HALO block of status, format, flow and
 * implementation fields, and default lifecycle and process methods that print a message, sleep one
 * second and return -1. Every typed set overload wraps its value in a Data and then a Value,
 * ending in set(String,Value), and the get overloads likewise end in get(String,Value). Format
 * strings are packed into the bytes of halo.fmts and decoded back into bits, bytes and mode per
 * element. The load and unload methods move stream data to or from a DataFile, through CoreNative
 * buffers when halo.impl is positive.
 */
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class Core extends CoreComponent {
    /**
     * Plain Java fields grouped by the byte-size comments; the long fields hold the values named
     * in their trailing comments, and Java itself gives them no memory layout.
     */
    public class HALO {
	public int sys; // Status

	public int dec;
	public int gain;
	public int rate;
	public int ratio;

	public int frame;
	public int freq;
	public int flag;
	public int user0;

	public int user1;
	public int user2;
	public int user3;
	public int user4;

	public int user5;
	public int user6;
	public int user7;
	public int func;

	/**
	 * Each byte holds a type code in bits 0-2 and a complex flag in bit 3, as built by getFormats;
	 * getFormatBits, getFormatBytes and getFormatMode read it with n=1 for byte0.
	 */
	public int fmts; // formats: byte0=IN1, byte1=OUT1, byte2=OUT2, byte3=IOCTL
	public int flow; // flags: byte0=FUNCT,byte1=IFLOW,byte2=OFLOW,byte3=Other
	/**
	 * Any value above 0 selects the native path in getBuffer, load and unload, and 5 or more also
	 * turns on the float conversion there.
	 */
	public int impl; // flags: byte0=Impl,byte1=Type,byte2=255,byte3=Mode
	/**
	 * setTraceMode ORs its mode into the top byte, so bits from an earlier mode stay set.
	 */
	public int flgs; // flags: byte0=Bpl,byte1=Sst,byte2=Vers,byte3=Trace

	public int psize; // 32-byte string size
	public int status; // status at entry
	public int scid; // subcore id (0=normal)
	public int mcid; // macro id (0=normal)

	public int fill1;
	public int fill2;
	public int fill3; // 16-ints=64-bytes

	public int ni1;
	public int ni2;
	public int no1;
	public int no2; // 64-bytes

	public long config; // long dri pointer
	public long setkey; // void  (*setkey)(char *key,int *buf,int blen);
	public long getkey; // int (*getkey)(char *key,int *buf,int blen);
	public long init; // void  (*init)(void);
	public long work; // void  (*work)(void);
	public long free; // void  (*free)(void);
	public long set; // int (*set)(char *skey, char *dkey, int count);
	public long get; // int (*get)(char *skey, char *dkey, int count);
	public long open; // int (*open)(void);
	public long process; // int (*proc)(void);
	public long close; // int (*close)(char *key, int value);
	// 64-bytes
    }

    public HALO halo = new HALO();
    public String name;

    public static Core forName (String name, Args args) {
	return CoreFactory.getCore(name,args);
    }
    /**
     * Flow 0 means process(Buffer,Buffer) does not redirect to the Stream variant, which happens
     * only when flow is 1.
     */
    public Core () {
	setFlow(0);
    }
    /**
     * Only a positive subcore id runs init() here; with 0 the caller must run it.
     */
    public void initSub (int sc) {
	halo.scid = sc;
	if (sc > 0) {
	    init();
	}
    }    
    public void allocNative (String config) {
	System.out.println("Err: Should not be calling allocNative from this implementation");
    }
    
    /**
     * The arguments are scaled before use, e.g. tl=1024, ibw=4, obw=2 gives
     * Buffer(2048,32,16,useNative).
     */
    public Buffer getBuffer (int tl, int ibw, int obw) {
	boolean useNative = halo.impl > 0;
	return new Buffer(tl*2,ibw*8,obw*8,useNative);
    }
    public void setFlow (int flow) {
	halo.flow = flow;
    }

    public int init ()    {return 0;}
    public int open ()    {return 0;}

    public int process ()                                    {
	System.out.println("This method process() should have been overridden");
	Time.sleep(1.0);
	return -1;}
    /**
     * With flow 1 both buffers are cast to Stream, so passing a plain Buffer throws
     * ClassCastException.
     */
    public int process (Buffer bi, Buffer bo)              {
	if (halo.flow == 1) {
	    return process((Stream) bi, (Stream) bo);
	}
	System.out.println("This flow=BUFFER method process(bi,bo) should have been overridden");
	Time.sleep(1.0);
	return -1;

    }

    public int process (Buffer bi, Stream so) {
	System.out.println("This flow=BUFSTR method process(bi,so) should have been overridden");
	Time.sleep(1.0);
	return -1;
    }

    @Override
    public int process (Stream si, Stream so) {
	System.out.println("This flow=STREAM method process(si,so) should have been overridden");
	Time.sleep(1.0);
	return -1;
    }
    public int process (Buffer bi, CoreComponent.Stream sip, CoreComponent.Stream so, CoreComponent.Stream sop)              {
	System.out.println("This flow=PACKET method process(bi,sip,so,sop) should have been overridden");
	Time.sleep(1.0);
	return -1;}

    public int poll ()    {return 0;}
    public int close ()   {return 0;}
    
    /*
     * Following are the methods for "Value" parameters.
     */
    public boolean isMatch (String key, String name) {
	if (key.endsWith("?")) {
	    key = key.substring(0,key.length()-1);
	}
	boolean kht = key.length() > 2 && key.charAt(1) == ':';
	boolean nht = name.length() > 2 && name.charAt(1) == ':';
	if (kht && !(nht && key.startsWith("S:"))) {
	    key = key.substring(2);
	}
	if (nht && !(kht && name.startsWith("S:"))) {
	    name = name.substring(2);
	}
	return name.equalsIgnoreCase(key);
    }
    /**
     * Matches only the part before the first underscore, so "GAIN_2" matches "GAIN"; a key with no
     * underscore or one at index 0 never matches.
     */
    public boolean isSubMatch (String key, String name) {
	int ip = key.indexOf('_');
	if (ip <= 0) return false;
	key = key.substring(0,ip);
	return isMatch(key,name);
    }
    /**
     * "GAIN_2" gives "2"; no underscore, or one at index 0, gives "".
     */
    public String subKey (String key) {
	int ip = key.indexOf('_');
	if (ip <= 0) return "";
	return key.substring(ip+1);
    }
    /**
     * NAME keys are accepted without being stored, ICE.CONFIG is only printed, and every other key
     * throws MidasException; on success it returns 0.
     */
    public int set (String key, Value value)   {
	if (key.startsWith("NAME") || key.startsWith("S:NAME")) {
	} else if (key.equals("ICE.CONFIG")) {
	    System.out.println("Setting the key="+key+" to "+value);
	} else {
	    throw (new MidasException("Problem setting key="+key+" to value="+value));
	}
	return 0;
    }

    /**
     * The Value is built over data.buf from offset 0 for data.size elements.
     */
    public synchronized int set (String key, Data data) {
	Value value = new Value(data.buf,data.mode,data.type,0,data.size);
	return set(key,value);
    }
    public int set (String key, String      value) {
	return set(key,new Data(value));
    }
    public int set (String key, double      value) {
	return set(key,new Data(value));
    }
    public int set (String key, float       value) {
	return set(key,new Data(value));
    }
    public int set (String key, int         value) {
	return set(key,new Data(value));
    }
    /**
     * The boolean goes in as the int 1 or 0.
     */
    public int set (String key, boolean     value) {
	return set(key,new Data(value?1:0));
    }
    public int set (String key, float[]     value) {
	return set(key,new Data(value));
    }
    public int set (String key, int[]       value) {
	return set(key,new Data(value));
    }
    public int set (String key, short[]     value) {
	return set(key,new Data(value));
    }
    public int set (String key, byte[]      value) {
	return set(key,new Data(value));
    }

    /*
     * Set keys from a desc file...can be within groups, whose keys
     * are prefixed with the group name.
     */
    public int setKeyFile (String fn, boolean verbose) {
	Table keys = Convert.o2t(fn,Shell.getMidasContext());
	return setKeyTable(null,keys,verbose);   
    }
    /**
     * The table is read in KV mode; leaf keys get the root prefix joined with "_", and an S, L, F
     * or D type letter taken from the second character of the Data format, with A turned into S.
     * For example, root "TUNER", key "FREQ" and format "SD" become "D:TUNER_FREQ"; other type
     * letters add no prefix.
     */
    public int setKeyTable (String root, Table keys, boolean verbose) {
	int n = 0;
	keys.setMode("KV");
	String[] list = keys.getKeys();
	for (int i = 0; i < list.length; i++) {
	    String key = list[i];
	    Object value = keys.get(key);
	    if (value instanceof Table) {
		// A nested table recurses with its key, after any outer prefix, as the prefix, and its count is not added to n.
		setKeyTable((root != null) ? root+"_"+key : key,(Table) value,verbose);
	    } else if (value == null || value.equals("") || value.equals("NULL")) {
	    } else {
		Data d = keys.getData(key);
		// This needs a format string of at least two characters.
		String type = d.getFormat().substring(1,2);
		if (type.equals("A")) type = "S";
		if (root != null) key = root+"_"+key;
		if ("SLFD".indexOf(type) >= 0) {
		    key = type + ":" + key;
		}
		if (verbose) System.out.println("Set Key="+key+" Value="+value);
		set(key,d);
		n = n + 1;
	    }
	}
	return n;
    }

    /**
     * The order of tests matters: "BOGUS?" returns 0 with value untouched, since BOGUS is checked
     * first, while "TIME?" or "NAME?" reaches the "?" case and returns -1; unhandled keys also
     * return -1.
     */
    public int get (String key, Value value)   {
	int stat = 0;
	if (key.startsWith("BOGUS")) {
	} else if (key.equals("NAME") || key.equals("S:NAME")) {
	    value.fromS(name);
	} else if (key.endsWith("?")) {
	    stat = -1;
	} else if (key.equals("TIME") || key.equals("D:TIME")) {
	    value.fromD(Time.current());
	} else if (key.equals("SSM") || key.equals("F:SSM")) {
	    value.fromF((float) Time.currentTime().getSoD());
	} else {
	    System.out.println("Core get of key="+key+" not handled");
	    stat = -1;
	}
	return stat;
    }
    /*
     * Generic get, wrapping the data buffer in a Value.
     */
    public int get (String key, Data data) {
	Value value = new Value(data.buf,data.mode,data.type,0,data.size);
	return get(key,value);
    }
    /**
     * The offset and length select one slot of the buffer, which lets getList pack several values
     * into one Data.
     */
    public int get (String key, Data data, int off, int len) {
	Value value = new Value(data.buf,data.mode,data.type,off,len);
	return get(key,value);
    }
    /**
     * Builds a one-element Data of the given type and returns null when the status is negative.
     */
    public Data get (String key, byte type) {
	Data data = new Data();
	data.setType(type);
	data.setSize(1);
	int stat = get(key,data);
	return (stat < 0) ? null : data;
    }
    /**
     * The type comes from a one-letter prefix at index 1, so "F:SSM" asks for F; any other key
     * defaults to L.
     */
    public Data get (String key) {
	byte type = 'L';
	if (key.indexOf(':') ==  1) {
	    type = (byte) key.charAt(0);
	}
	return get(key,type);
    }
    /**
     * Each typed getter asks get(key,type) for one element of its own type and converts it;
     * getState treats only a positive L value as true.
     */
    public String	getS	(String key) {
	Data value = get(key,(byte) 'S');
	return value.toString();
    }
    public double	getD    (String key) {
	Data value = get(key,(byte) 'D');
	return value.toD();
    }
    public float	getF    (String key) {
	Data value = get(key,(byte) 'F');
	return value.toF();
    }
    public int		getL    (String key) {
	Data value = get(key,(byte) 'L');
	return value.toL();
    }
    public boolean	getState(String key) {
	Data value = get(key,(byte) 'L');
	return value.toL() > 0;
    }
    /**
     * A leading "(" is skipped and the last character dropped, then each comma-separated key is
     * fetched into the next slot. For "(D:TIME,SSM)" it reads "D:TIME" as D and then "SSM" as F by
     * default, moving off by Data.getBPS of each type that succeeds; the total offset is returned.
     */
    public int getList (String keys, Data data) {
	int off = 0;
	int len = 0;
	int i = 0;
	int j = 0;
	int ls = keys.length();
	if (keys.charAt(0) == '(') {
	    i = i + 1; ls = ls - 1;
	}
	while (i < ls) {
	    j = keys.indexOf(',',i);
	    if (j < 0) j = ls;
	    String key = keys.substring(i,j);
	    char type = (key.charAt(1) == ':') ? key.charAt(0) : 'F';
	    int status = get(key,data,off,1);
	    if (status >= 0) off = off + Data.getBPS(type);
	    i = j + 1;
	}
	return off;
    }
    /**
     * True when the mask from Parser.mask for key in list shares any bit with mask.
     */
    public boolean isSet(String list, String key, int mask) {
	int kmask = Parser.mask(list,key,0);
	return (mask & kmask) != 0;
    }

// Get the data type, i.e. datafile type, for the named algorithm.
    public byte getDataType() {
     	return CoreFactory.getDataType(halo.impl);
    }

    /*
     * The getFormats methods encode format strings into halo.fmts bytes:
     * byte0=fmt1, byte1=fmt2, byte2=fmt3.
     * Bits 0-2 hold the type code, bit 3 marks complex.
     */
    public static int getFormats (String formats) {
	char fm = formats.charAt(0);
	char ft = formats.charAt(1);
	int  fmt = 0;
	if (ft == 'I')	{fmt = 0;} else
	if (ft == 'B')	{fmt = 1;} else
	if (ft == 'N')	{fmt = 2;} else
	if (ft == 'P')	{fmt = 3;} else
	if (ft == 'L')	{fmt = 4;} else
 	if (ft == 'X')	{fmt = 5;} else
 	if (ft == 'F')	{fmt = 6;} else
 	if (ft == 'D')	{fmt = 7;} 
	if (fm == 'C')  {fmt |= 8;}
	return fmt;
    }
    /**
     * fmt1 goes in byte0 and fmt2 in byte1: "SF" with "CI" gives 6|(8<<8)=2054.
     */
    public static int getFormats (String fmt1, String fmt2) {
	return getFormats(fmt1)<<0	| 
	       getFormats(fmt2)<<8;
    }
    public static int getFormats (String fmt1, String fmt2, String fmt3) {
	return getFormats(fmt1)<<0	| 
	       getFormats(fmt2)<<8	| 
	       getFormats(fmt3)<<16;
    }

    /**
     * n is 1-based; the complex bit doubles the bits per element, so code 14 (complex F) gives
     * 2*32=64 and code 3 gives 1.
     */
    public int    getFormatBits(int fmts, int n) {
	int fmt = (fmts >> (n-1)*8) & 0xFF;
	int bps = 1;
	if ((fmt & 0x08) != 0x00) {bps =2; fmt &= 0x07;}
	if (fmt == 0) {bps *= 16;} else 
	if (fmt == 1) {bps *=  8;} else 
	if (fmt == 2) {bps *=  4;} else 
	if (fmt == 3) {bps *=  1;} else 
	if (fmt == 4) {bps *= 32;} else 
 	if (fmt == 5) {bps *= 64;} else 
 	if (fmt == 6) {bps *= 32;} else 
 	if (fmt == 7) {bps *= 64;} 
	return bps;
    }
    /**
     * Bits are shifted down to bytes with a floor of 1, so code 3 (1 bit) and code 2 (4 bits) both
     * give 1 byte.
     */
    public int    getFormatBytes(int fmts, int n) {
	int byps = getFormatBits(fmts,n) >> 3;
	return (byps <= 0) ? 1 : byps;
    }
    public int    getFormatBytes (int n) {return getFormatBytes (halo.fmts,n);}
    public int    getFormatBits  (int n) {return getFormatBits  (halo.fmts,n);}

    /**
     * Returns 2 when the complex bit is set and 1 otherwise; the type code is ignored.
     */
    public int    getFormatMode(int fmts, int n) {
	int fmt = (fmts >> (n-1)*8) & 0xFF;
	int spa = 1;
	if ((fmt & 0x08) != 0x00) {spa =2;}
	return spa;
    }
    public int    getFormatMode(int n) {return getFormatMode(halo.fmts,n);}

    /**
     * Only bytes 0 and 1 are set, so any third format is cleared.
     */
    public int    setFormats (String fmt1, String fmt2) {
	halo.fmts = getFormats (fmt1,fmt2);
	return halo.fmts;
    }
    public int    setSCID(int index) {halo.scid = index; return halo.scid;}
    public int    setMCID(int index) {halo.mcid = index; return halo.mcid;}
    public int    setTraceMode(int mode) {halo.flgs |= (mode << 24); return halo.flgs;}
    public int    getTraceData(int addr) {return 0;}

/*
 * Hook for subclasses to fetch values.
 */
    public void getVars (String list)  {
    }
/*
 * Hook for subclasses to send values.
 */
    public void putVars (String list)  {
    }
    public void upDate  (String list)  {
    }

    /*
     * Load a stream from a file, through the native buffer for native implementations.
     */
    public int load (Stream si, DataFile df) {
	if (halo.impl > 0) {
	// this is a native module
	long lbuf = CoreNative.loadStreamBuffer (si.handle);
	int  bytes= CoreNative.loadStreamAvail  (si.handle);
	int status = df.read (lbuf,0,bytes);
	// Convert float file data for implementations 5 and up
	if (df.getFormatType() == 'F' && (halo.impl >= 5)) {
		CoreNative.fp2fptx (lbuf,status);
	}
	return CoreNative.loadStreamStatus (si.handle,status);
	} else {
	return si.load(df);
	}
    }
    /*
     * Unload a stream to a file, through the native buffer for native implementations.
     */
    public int unload (Stream so, DataFile df) {
	if (halo.impl > 0) {
	// this is a native module
	long lbuf  = CoreNative.unloadStreamBuffer (so.handle);
	int  bytes = CoreNative.unloadStreamAvail  (so.handle);
	// Convert float data back for implementations 5 and up
	if (df.getFormatType() == 'F' && (halo.impl >= 5)) {
		CoreNative.fptx2fp (lbuf,bytes);
	}
	int status = df.write (lbuf,0,bytes);
	return CoreNative.unloadStreamStatus (so.handle,status);
	} else {
	return so.unload(df);
	}
    }
}
