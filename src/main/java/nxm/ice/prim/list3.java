/*
 * Shows the records of a data file as a scrolling table in its own window, with a line-number
 * column on the left and a label row on top. Each row holds one record, or in data-list mode a run
 * of elements. open() reads options, builds the window, loads the column template and opens the
 * file. openFile() then rebuilds the columns through applyTemplateFile() and sizes the grid
 * through autoConfig(). The inner window's paintComponent reads each visible record from the
 * shared offset and formats it with formatCell(). Mouse, key and menu messages reach
 * processMessage(), which changes offset, selection and settings before asking for a repaint;
 * clicks are also reported to other code as SELECT messages.
 */
package nxm.ice.prim;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.JOptionPane;

import nxm.sys.inc.Keyable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.Keywords;
import nxm.sys.lib.MFormat;
import nxm.sys.lib.Message;
import nxm.sys.lib.Table;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.MBox;
import nxm.sys.libg.MColor;
import nxm.sys.libg.MWindow;

/**
 * Holds one open DataFile and one column array at a time; both are rebuilt together whenever the
 * file, template or theme changes, and isReadyF and isReadyT must both be true before anything but
 * background is painted.
 */
public class list3 extends GPrimitive implements Keyable {
  private int controls=1;   // control mode: 2 forwards pointer messages
  private int scale=0;
  private int mode=0;
  private int view=0;
  private int type=0;
  private int realtime=0;	// set by /RT
  private int hilite=1;
  /**
   * Bit mask of EXIT_RETURN, EXIT_MENU and EXIT_MESSAGE; -1 sets every bit, so Enter, the menu's
   * Exit item and an EXIT message all finish the primitive.
   */
  private int exit=-1; // determines action on exit: Return/Menu/Message
  private int poll=0;  // poll time in seconds - zero for no polling
  /**
   * Bit 1 for HEX and bit 2 for BIN; the mask is passed to the file's element listing in data-list
   * mode.
   */
  private int flags=0; // set by options: HEX,BIN
  private int outtype=1;
  /**
   * The Settings menu replaces this mask wholesale with the mask it returns.
   */
  private int settings=0; // display control settings: GRID,FILL,SCROLL,CENTER
  private int curmode=0; // curmode - cursor mode: CELL,ROW,COL
  private int colrIdx=1;
  /**
   * Clock time of the last due poll in milliseconds; checkPollTime() measures the interval from
   * it.
   */
  private long polltime=System.currentTimeMillis();

  private DataFile hcb;      // input data file
  private Keywords tkw;      // template keywords
  private Table ttbl;     // template table
  private Data data;      // single input record data buffer
  /**
   * Kept separate from data so getValue() can read a record for a SELECT message without replacing
   * the record the painter is drawing.
   */
  private Data datb;      // working record data buffer

  private double offset;        // offset in records of first visible cell on screen
  private double size;          // number of records in file
  private boolean rescale=false;

  private boolean isReadyF;     // true if input file is open
  private boolean isReadyT;     // true if template file processed successfully
  private String form;          // format for one buffer of data
  private String currentFilename;   // current input file name
  private String templateFilename;  // template filename, auto, or none

  private int th=12;          // text height
  private int ta=16;
  private int tw=8;           // text width of one character
  private int tv;             // tw/2 - text margin
  private int selRow;         // current selected row: zero if none
  private int selCol;         // current selected column: zero is none
  private int curRow;         // current list row: -1 for none
  private int curCol;         // current list column: -1 for none
  private int numRows,numCols;  // number of displayed rows and columns
  /**
   * Records or elements advanced per screen row; applyTemplateFile() sets 1 and autoConfig()
   * recomputes it in data-list mode.
   */
  private int nc;             // number of columns from file per records line
  private int ds;
  private int dh;
  private int bh;             // 4 - white space below row
  private int ch;             // cell height = dh + th + bh - 2
  private int cw;             // cell width per character

  /**
   * Stored by each paint that draws the scroll bar and read by getHit() to tell whether a click
   * landed on it.
   */
  private int sx,sw,sy,sh;    // slider x,y,w and h

  private Color cbg0; // border cell background color
  private Color cbg1; // cell background color
  private Color cbg2; // selected cell background color
  private Color cbs0;
  private Color cbs1;
  private Color cwfh;

  private boolean showLN; // show line numbers
  private boolean useTemplate; // template is a keyword file table
  private boolean useDataList; // one column with all data tokens from a record
  private boolean useTable; // template is a table
  private boolean useAuto; // use the format codes from the file

  /**
   * Names for /EXIT; the handlers test the matching bit constants below.
   */
  static final String exitList = "RETURN,MENU,MESSAGE";
  static final int EXIT_RETURN = 1;
  static final int EXIT_MENU = 2;
  static final int EXIT_MESSAGE = 4;
  static final int EXIT_ALL = 15;

  static final int ONCLICK = 1;	
  static final int ONMOTION = 2;	

  static final int T_CELL=1;
  static final int T_ROW=2;
  static final int T_COL=3;

  static final int GRID=1;
  static final int FILL=2;
  static final int SCROLL=4;
  static final int CENTER=8;

  /**
   * Index 0 is the line-number column and fields occupy 1..numCols, so the array has numCols+1
   * entries.
   */
  private Column[] columns;   // columns

  public int open() {
    hilite = MA.getSelectionIndex("HILITE","BACK,FORE",1);
    controls = MA.getSelectionIndex("CNT=","CLICK,CONT",1);
    poll = MA.getI("/POLL",(short)0);
    curmode = MA.getSelectionIndex("CURSOR","CELL,ROW,COL",1);
    // An unmatched CURSOR value falls back to cell granularity.
    if(curmode==-1) curmode=1;
    realtime = MA.getL("/RT",0);
    // In pipe mode the default is 0, so no exit route finishes the primitive unless /EXIT names
    // it.
    if(M.pipeMode==1) exit=0; else exit=-1;
    exit = MA.getOptionMask("/EXIT",exitList,exit);
    // HEX takes precedence when both options are given.
    if(MA.getState("/HEX")) flags|= 1;
    else if(MA.getState("/BIN")) flags|= 2;
    showLN = MA.getState("/L",true); 
    MW = new list3.MWList("List",this);
    MW.open();
    MW.setSize(800,500);
    MW.addTo(this);
    if(MW.fm!=null) {
      // The window font's metrics replace the default character width, height and ascent that the
      // cell sizes are derived from.
      tw = MW.fm.charWidth('0');
      th = MW.fm.getHeight();
      ta = MW.fm.getAscent();
    }
    bh = 4;
    dh = 0;
    cw = tw;
    // With th 12, bh 4 and dh 0 each row is 14 pixels high.
    ch = dh+th+bh-2;
    tv = tw>>1;
    selRow = 0;
    selCol = 0;
    settings = 0;
    if(MA.getState("/GRID",true)) settings |= GRID;
    if(MA.getState("/FILL",false)) settings |= FILL;
    if(MA.getState("/SCROLL",true)) settings |= SCROLL;
    if(MA.getState("/CENTER",true)) settings |= CENTER;
    // define the columns
    openTemplateFile(MA.getCS("TEMPLATE"));
    // The template must be read first, because openFile() applies it to build the columns.
    openFile(MA.getCS("FILE"));
    refresh(1);
    return 0;
  }

  /**
   * False when the panel is missing, not showing, or its frame is minimised.
   */
  private boolean isVisible() {
    if(MW.panel==null) return false;
    Frame frame = JOptionPane.getFrameForComponent(MW.panel);
    if(!MW.panel.isShowing()) return false;
    if(frame!=null && frame.getExtendedState()==Frame.ICONIFIED) return false;
    return true;
  }

  public int process() {
    // Status -2 and no due poll both return NOOP, and a due poll reopens the file to show its new size.
    if(MW.status==-2) return NOOP;
    if(checkPollTime()) {
      openFile(currentFilename);
      return NORMAL;
    }
    return NOOP;
  }

  public int close() {
    if(hcb !=null) hcb.close();
    MW.close();
    return 0;
  }

  /**
   * With poll 5 this returns true once more than 5000 ms have passed since polltime, then restarts
   * the interval from now; poll 0 or below never triggers.
   */
  private boolean checkPollTime() {
    if(poll<=0) return false;
    long ctm = System.currentTimeMillis();
    if((ctm-polltime)>poll*1000) {
      polltime = ctm;
      return true;
    } 
    return false;
  }

  /**
   * Recomputes elements per row and visible rows from the window size and reports whether either
   * changed.
   */
  private boolean autoConfig() {
    int onc=nc,onr = numRows;
    if(!hcb.isOpen) return false;
    if(useDataList) {
      numCols = 1;
      // Characters available are the window width over cw, minus 6 for line numbers or 1 without
      // them; 800 px at cw 8 with numbers leaves 94 characters.
      nc = hcb.listElementsPerLine(MW.pos.w/cw-(showLN?6:1),form,flags);
      if(nc<1) nc=1;
      // A /NC value, when given, overrides the computed count.
      nc = MA.getL("/NC",nc);
      if(columns!=null) columns[1].pw=MW.pos.w-columns[0].pw;
      columns[1].width=columns[1].pw/cw;
      columns[1].label="FILE="+hcb.getURL()+" TYPE="+hcb.getType()+" FORM="+
                        hcb.getFormat()+" SIZE="+hcb.getSize();
    }
    numRows = MW.pos.h/ch;
    // Callers repaint only when this shows a layout change.
    return (nc!=onc||numRows!=onr);
  }

  private void openFile(String name) {
    openFile(name,true);
  }

  private void openFile(String name, boolean doRefresh) {
    // Theme colors are copied here, which is why a theme change reopens the file.
    cbg0 = MW.theme.cwms;
    cbs0 = MW.theme.cwbs;
    cbg1 = MW.theme.cwbs;
    cbs1 = MW.theme.cwts;
    cbg2 = MW.theme.cwbs.brighter();
    cwfh = MW.theme.cwfh;  // front hilite
    // closeFile() clears isReadyF, so if the open below fails the window paints only background.
    closeFile();
    // Reopening the same name keeps the scroll position, so polls and template changes do not jump
    // back to the top.
    if(!name.equals(currentFilename)) offset = 0;
    currentFilename = name;
    hcb = new DataFile();
    hcb.init(M,name);
    if(hcb.open(64)) {
      size = hcb.size;
      data = hcb.getDataBuffer(1);
      datb = hcb.getDataBuffer(1);
      form = hcb.getFormat();
      // applyTemplateFile() has to run before autoConfig(), which writes into columns[1] in
      // data-list mode and replaces the nc of 1 left by the template step.
      applyTemplateFile();
      autoConfig();
      isReadyF=true;
    }
    if(doRefresh) refresh();
  }

  private void openTemplateFile(String filename) {
    // Both template sources are dropped first, so every call reloads from the named source.
    tkw=null;
    ttbl=null;
    isReadyT = false;
    // The template type tests are case-insensitive, and the file is opened under the name as given.
    // An empty name selects data-list mode, "auto" selects the file's own fields, a ".tbl" suffix
    // selects a table, and anything else is read as a keyword file.
    templateFilename = filename;
    useAuto = templateFilename.equalsIgnoreCase("auto");
    useTable = templateFilename.toLowerCase().endsWith(".tbl");
    useDataList = templateFilename.equals(""); // empty string is dataList
    useTemplate = !useDataList&&!useAuto&&!useTable;
    if(useTemplate&&tkw==null) {
      DataFile thcb = new DataFile();
      thcb.init(M,templateFilename);
      // Only the keyword set is kept; the template file is closed right after it is read.
      thcb.open();
      tkw = thcb.keywords;  
      thcb.close();
    }
    if(useTable&&ttbl==null) {
      ttbl = Convert.o2t(templateFilename,this);
    }
  }

  /**
   * Builds the column array for the current template mode and lays the columns out left to right
   * by accumulating pixel widths.
   */
  private void applyTemplateFile() {
    numRows = MW.pos.h/ch;
    if(useDataList) {
      numCols = 1;
    } else if(useAuto) {
      numCols = hcb.getSubSize();
    } else if(useTable) {
      numCols=ttbl.getL("FIELDS");	
    } else {
      tkw.setScope("SECTION=XDATALIST");
      numCols = tkw.getL("FIELDS",0);
    }
    columns = new Column[numCols+1];
    int px=0;
    // Default character width for the line-number column and for fields that give no WIDTH.
    int cw0=useDataList?5:3;
    String name,form;
    boolean center=(settings&CENTER)!=0;
    String cname = "CFG";
    for(int c=0;c<=numCols;c++) {
      Column col = new Column();
      if(c==0&&(useDataList||useAuto||useTable)) col.width=cw0;
      else if(useDataList) col.width = (MW.pos.w/cw)-cw0; // for now
      else if(useAuto) {
        // Field c maps to file record c-1 because column 0 holds line numbers.
        name = hcb.getRecName(c-1);
        form = hcb.getRecFormat(c-1);
        // The second character of the record's format code chooses the display: A as text, F or D
        // with three decimals, anything else as a whole number.
        char type = form.charAt(1);
        col.subr=name;
        col.label=name.substring(0,1)+name.substring(1).toLowerCase();
        if(type=='A') col.form = "ASCII";
        else if(type=='F'||type=='D') col.df = new DecimalFormat("#.000");
        else col.df = new DecimalFormat("##");
        col.width=8; // some default length 
        col.soff = -1;
        col.center=c>0&&center;
      } else {
        // Table templates hold one subtable per field, named FIELD1, FIELD2 and so on.
        if(useTable&&ttbl.getO("FIELD"+c)!=null) {
          Table ftbl = ttbl.getTable("FIELD"+c);
          col.subr = ftbl.getS("SUBR","NONE").trim();
          col.form = ftbl.getS("DISPFORM","ASCII").trim();
          col.label = ftbl.getS("LABEL","").trim();
          col.width = ftbl.getL("WIDTH",cw0);	
  	   cname = ftbl.getS("COLOR","CFG").trim();
        } else if(useTemplate&&tkw.setScope("SECTION=XDATALIST,FIELD="+c)==2) { 
          col.subr = tkw.getS("SUBR","NONE").trim();
          col.form = tkw.getS("DISPFORM","ASCII").trim();
          col.label = tkw.getS("LABEL","").trim();
          col.width = tkw.getL("WIDTH",cw0);	
  	   cname = tkw.getS("COLOR","CFG").trim();
        } else {
          col.form = "ASCII";
          col.label = "";
          col.width=cw0;
        }
        // soff -1 makes formatCell() look up the subrecord on first use.
        col.soff = -1;
        col.center = c>0&&center;
		
        // Toggle values 0, 1 and 2 index these arrays, showing "-" in red, "*" in green and "?" in
        // blue.
        if(col.form.equals("TOGGLE")) {
          col.toggle = true;
          col.colors = new Color[3];
          col.letters = new String[3];
          col.letters[0] = "-";
          col.colors[0] = Color.RED.darker();
          col.letters[1] = "*";
          col.colors[1] = Color.GREEN.darker();
          col.letters[2] = "?";
          col.colors[2] = Color.BLUE.darker();
        } else if(col.form.equals("METER")) {
          col.meter = true;
        } else if(col.form.equals("ASCII")) {
        } else if(col.form.indexOf('#')>=0) {
            col.df = new DecimalFormat(col.form);
        } else col.mf = MFormat.getNumberFormatFor(col.form);
      }
      // The color name is looked up in the window theme first, then in the global color table.
      Color color = MW.theme.getColor(cname);
      if(color==null) color = MColor.getColor(cname);
      col.color = color;
      // One spare character of spacing is included: width 8 at cw 8 gives 72 px, and the next
      // column starts 72 px further right.
      col.pw= (col.width+1)*cw;
      col.px=px;
      px+=col.pw;
      columns[c] = col;
    }
    isReadyT=true;
    // Data-list mode replaces this when autoConfig() runs next.
    nc=1;
  }

  private void closeFile() {
    isReadyF = false;
    if(hcb!=null&&hcb.isOpen()) hcb.close();
    refresh();
  }

  /**
   * Reads the next available record into data, optionally reopening the file first, and returns
   * the count read, or 0 when nothing is available.
   */
  private int XXgetData(boolean doPoll) {
    int nelem=0;
    if(doPoll) openFile(currentFilename,false);
    if(hcb != null&&hcb.isOpen&&hcb.avail()>=1) {
      nelem = hcb.read(data);
    }
    return nelem;
  }

  /**
   * Right-aligns a line number in w-1 characters so a space remains before the column edge; off 42
   * with w 5 gives "  42". With line numbers off it returns a single space.
   */
  private String padi(int off, int w) {
    if(!showLN) return " ";
    String padoff = ""+off;
    w--;    // for space
    while(padoff.length()<w) padoff=" "+padoff;
    return padoff;
  }

  /**
   * Layout and formatting state for one column; soff, sbpa, sfmt and type are filled in lazily by
   * formatCell(), and dcolor is rewritten for every toggle cell drawn.
   */
  private class Column {
    int px;           // pixel x offset in drawable area
    int pw;           // pixel width up to next column
    int width;        // char width of column
    String subr;      // subrecord name
    int soff;         // buffer offset for subrecord
    int sbpa;         // subrecord bytes per element
    String form;      // display format
    String label;      // column label string
    String sfmt;       // subrecord format code from file
    Color color;       // color
    Color dcolor;       // display color used for toggle and others
    Color[] colors;
    String[] letters;
    char type;
    DecimalFormat df;
    MFormat mf;
    boolean toggle;    // use configured colors and letters for the state value
    boolean meter;
    boolean center;
  }


  /**
   * Produces a column's display text from a record buffer using the subrecord offset and the
   * column's format; a null result means the cell is left blank.
   */
  private String formatCell(Data data, int ic) {
    Column col = columns[ic];
    if(col.soff<0) {	// set up the offset and type the first time
      int fn=  hcb.findRec(col.subr);
      if(fn<0) M.warning("Subrecord "+col.subr+" not found in file: "+hcb.getURL());
      col.soff = hcb.getRecOffset(fn);
      col.sfmt = hcb.getRecFormat(fn);
      col.sbpa = Data.getBPA(col.sfmt);
      col.type = col.sfmt.charAt(1);
    }
    if(col.toggle) {
      int state=0;
      if(col.type=='L') state=Convert.unpackL(data.buf,col.soff);
      else if(col.type=='I') state=Convert.unpackI(data.buf,col.soff);
      else if(col.type=='A') state=Convert.unpackS(data.buf,col.soff,8).equalsIgnoreCase("On")?1:0;
      else state=data.buf[col.soff];
      col.dcolor=col.colors[state];
      return col.letters[state];
    } else if(col.mf!=null||col.df!=null) {
      double d;
      if(col.type=='D') d=Convert.unpackD(data.buf,col.soff);
      else if(col.type=='F') d=Convert.unpackF(data.buf,col.soff);
      else if(col.type=='L') d=Convert.unpackL(data.buf,col.soff);
      else if(col.type=='I') d=Convert.unpackI(data.buf,col.soff);
      else d=data.buf[col.soff];
      if(col.df!=null) return col.df.format(d);
      else return col.mf.format(d);
    } else if(col.form.equals("ASCII")) {
      int ls=0;
      while(ls<col.sbpa&&data.buf[col.soff+ls]>32) ls++;
      return new String(data.buf,col.soff,ls);
    } else return null;
  }

  /**
   * Row r is 1-based, with row 1 being record 0, to match selRow. Column 0 returns a Table of
   * every field keyed by subrecord name; any other column returns that field's text. Returns null
   * in data-list mode or when the read fails.
   */
  private Object getValue(int r, int c) {
    if(useDataList) return null;
    if(r<=0) return null; // label row
    double index = r-1;
    if(index<0||index>=size) return null;
    if(hcb==null||!hcb.isOpen) return null;
    if(hcb.read(datb,index,1)!=1) return null;
    if(c>0) {
      return formatCell(datb,c); 
    } else {
      Table t = new Table();
      for(c=1;c<=numCols;c++) {
        Column col = columns[c];
        t.put(col.subr,formatCell(datb,c)); 
      }
      return t;
    }
  }

// -------------------- MWList --------------------
  private class MWList extends MWindow {
    public MWList(String name, MessageHandler mh) {
      super(name,mh,true);
    }

    /**
     * Paints the label row and then one row per visible record from offset onward, followed by the
     * scroll bar and the margins past the last column and row.
     */
    public synchronized void paintComponent(Graphics g) {
      int px=0,py=0;	
      if(!isReadyF||!isReadyT) {
        g.setColor(cbg1);
        g.fillRect(0,0,pos.w,pos.h); 
        return;
      }
      boolean fill = (settings&FILL)!=0;
      boolean grid = (settings&GRID)!=0;
      boolean scroll = (settings&SCROLL)!=0;

      String s=null;
      int ls,lx,lw;
      double index = offset;
      long brow,arow;
      // Line numbers are shown relative to a thousands base so they stay short: offset 12345 gives
      // aoff 12000, the row for index 12345 shows 346, and "12000+" is drawn in the label row's
      // corner.
      long aoff = ((long)offset/1000)*1000;
      for(int r=0;r<numRows;r++) {
        if(index>=size) break;         // cut it off at the end of file
        // A failed read ends the rows; the label row does this read at offset too, and since it
        // does not advance index, row 1 shows that same record.
        if(!useDataList&&(hcb==null||!hcb.isOpen||hcb.read(data,index,1)!=1)) break;	
        boolean labels = r==0;
        // brow is the 1-based record number compared with selRow; arow is the number displayed,
        // which in data-list mode is the 0-based element index.
        brow = (long)(labels?-1.0:(index+1));
        arow = (long)(labels?-1.0:(useDataList?index:(index+1)));
        for(int c=0;c<=numCols;c++) {
          Column col = columns[c];
          boolean border = c==0||r==0;
          boolean center = labels||col.center;
          // Selection 0 acts as a wildcard for its row or column, so it marks a whole row or
          // column; row 0 and column 0 together mean nothing is selected.
          boolean selected = (selRow==brow||selRow==0)&&(selCol==c||selCol==0)&&(selRow!=0||selCol!=0);
          px=col.px;
          int pw=col.pw;
          g.setColor(border?cbg0:selected?cbg2:cbg1);
          g.fillRect(px,py,pw,ch);
          s=null;
          if(r==0) {
            s=col.label;
          } else if(c==0) s=padi((int)(arow-aoff),col.width);
          else if(useDataList) {
            s = hcb.listElements(index,nc,form,flags);
          } else {
            s = formatCell(data,c);
          }
          if(s!=null) {
            ls=s.length();
            // Centered text starts half the unused width in: width 8, a 4-character string and cw
            // 8 give tv+16 pixels.
            lx = center&&col.width>ls?tv+(((col.width-ls)*cw)>>1):tv;
            // lw is where the right-hand grid line goes: the text's width in data-list mode,
            // otherwise one pixel inside the column.
            lw=useDataList?ls*tw:pw-1; // x off for vert line - one pixel
            g.setColor(cbs1);
            if(grid&&!border&&c!=numCols) g.drawLine(px+lw,py+1,px+lw,py+ch-2);
            if(grid&&!border) g.drawLine(px+1,py+ch-1,px+lw-2,py+ch-1);
            // Toggle cells use the color formatCell() chose, selected cells the front hilite
            // color, and other cells the column color.
            g.setColor(col.toggle&&!border?col.dcolor:selected?cwfh:col.color);
            g.drawString(s,px+lx,py+ch-bh);
          }
          px += col.pw;
        }
        if(r==0&&aoff>0) {
          g.drawString(""+aoff+"+",tv,py+ch-bh);
        }
        py += ch;
        // The label row consumes no record; each data row advances by nc.
        if(!labels) index+=nc;
      }
      // draw the scroll bar
      if(scroll) {
        Column col = columns[0];
        sw=6;
        sx=col.px+col.pw-sw;
        sy=ch;
        sh=py-ch;
        drawVSlider(sx,sy,sw,sh,offset/size,0,g,theme);
      }
      // Any area past the last column or row gets the border color when FILL is set, otherwise the
      // cell background.
      g.setColor(fill?cbg0:cbg1);  // Fill to border if < frame size
      if(px<pos.w) g.fillRect(px,0,pos.w-px,pos.h);
      if(py<pos.h) g.fillRect(0,py,px,pos.h-py);
      g.setColor(cbs1);
      g.drawLine(0,0,px,0);
      g.drawLine(0,0,0,py);
      g.setColor(fill?cbg2:cbg0); 
      g.drawLine(0,py,px,py);
      g.drawLine(px,0,px,py);
    }
  }

  private void refresh() {refresh(0);}
  /**
   * flag is ignored; every refresh just asks the window to repaint.
   */
  private void refresh(int flag) {
    MW.refresh();
  }

  private void resize() {
    MW.resize(1);
    // The repaint is skipped when the resize leaves elements per row and visible rows unchanged.
    if(autoConfig()) refresh();
  }

  /**
   * Maps the pointer position to a column and a 1-based record number; the bounds are strict, so a
   * pointer exactly on a column edge gives curCol -1.
   */
  private void getCurrent() {
    curCol=-1;
    for(int c=0;c<=numCols;c++) {
      Column col = columns[c];
      if(MW.px>col.px&&MW.px<col.px+col.pw) {
        curCol=c;
      }
    }
    // Screen row 0 is the label row, so only data rows are mapped to records. For example, ch 14,
    // py 30, nc 1 and offset 100 give curRow 102, which matches brow for that row.
    curRow=MW.py/ch;
    if(curRow>0) curRow=(curRow-1)*nc+1+(int)offset;
    // Rows past the end of the file give -1.
    if(curRow>size) curRow=-1;
  }

  /**
   * Selects the cell under the pointer and sends a SELECT message; off the cells nothing happens.
   */
  private void select() {
    getCurrent();
    if(curRow<0||curCol<0) return;
    else {
      select(curRow,curCol,true);
    }
  }

  private void select(int r, int c) {
    select(r,c,false);
  }

  /**
   * Stores the selection, scrolls so the selected row is visible, and sends a SELECT message when
   * smsg is set.
   */
  private void select(int r, int c, boolean smsg) {
    selRow=r;
    selCol=c;
    // Past the last visible row: numRows 20, nc 1, size 1000 and r 50 from offset 0 give offset
    // 31, which puts record 50 in the last row.
    if(selRow>offset+(numRows-1)*nc) {
      offset = Math.max(0,Math.min(size,r)-1-(numRows-2)*nc);
    }
    // Before the first two rows the row is centered: r 5 with numRows 20 gives offset 0. A
    // deselect (r 0) always lands here and scrolls back to the top.
    if(selRow<offset+2) {
      offset = Math.max(0,r-(numRows>>1)*nc);
    }
    // Keeps offset on a row boundary in data-list mode; offset 37 with nc 8 becomes 32.
    offset = Math.floor(offset/nc)*nc;
    refresh();
    if(!smsg) return;
    Table t = new Table();
    // Column 0 reports ROW and row 0 reports COL, so a deselect at (0,0) reports ROW.
    t.put("TYPE",(selCol==0? "ROW":(selRow==0?"COL":"CELL")));
    t.put("ROW",selRow);
    t.put("COLUMN",selCol);
    t.put("VALUE",getValue(r,c));
    t.put("NAME",columns[c].subr);
    sendMessage("SELECT",0,t);
  }

   // Deselect the selection
  private void deselect(boolean smsg) {
    select(0,0,smsg);
  }

   // left button - just change cursor within list
  private void getHit() { getHit(MW.px,MW.py,0,0,false); } // regular button call this

  /**
   * Handles clicks and drags: the slider scrolls, and a plain click elsewhere selects; dx and dy
   * are the drag's width and height.
   */
  private void getHit(int px, int py, int dx, int dy, boolean drag) {
    if(px>=sx&&px<=sx+sw&&py>=sy&&py<sy+sh) { // within slider
      // Maps pointer y to a record: sy 14, sh 280 and size 1000 with py 154 give offset 500.
      offset = ((py+dy)-sy)*size/sh;
      // Caps offset so half a screen of rows remains past it; numRows 20 and nc 1 cap it at
      // size-10.
      offset = Math.max(0,Math.min(size-Math.floor((numRows*nc)/2),Math.floor(offset)));
      offset = Math.floor(offset/nc)*nc;
    } else if(!drag) {
      getCurrent();
      if(curRow<0||curCol<0) return;
      select();
    }
    refresh();
  }

  /**
   * Key and right-button presses are first rewritten to MENU. Menu choices come back as messages
   * named after their menu, with the item text in data, which the branches below match in upper
   * case.
   */
  public int processMessage(Message msg) {
    // == preprocessing ==
    if(msg.name.equals("KEYPRESS")) {
      String text = (String)msg.data;
      if(text.equalsIgnoreCase("M")) msg.name="MENU"; // new menu
      if(text.equalsIgnoreCase("Enter")&&(exit&EXIT_RETURN)!=0) return FINISH;	// exit
    }
    if(msg.name.equals("BUTTON")&&msg.info==2) { // right button - menu - less important for window
      msg.name="MENU"; // new menu
    }

    // == default processing if not selected ==
    if(msg.name.equals("SELECTROW")) {
      select(Convert.o2l(msg.data),0);
    } else if(msg.name.equals("SELECTCOL")) {
      select(0,Convert.o2l(msg.data));
    } else if(msg.name.equals("SELECTCELL")) {
      Table t = Convert.o2t(msg.data);
      select(t.getL("ROW"),t.getL("COL"));
    } else if(msg.name.equals("DESELECT")) {
      deselect(false);
    } else if(msg.name.equals("MENU")) {
      new GMenu(MW,"List","Files...,Template...,Settings...,Control...,Window...,Options...,Other...,Exit",0,0,this);
    } else if(msg.name.equals("LIST")) {
      String text = (String)msg.data;
      if(text.equals("FILES...")) {
        new GMenu(MW,"Files","Open,Close,Reread,ReOpen",0,0,this);
      } else if(text.equals("TEMPLATE...")) {
        new GMenu(MW,"Template","Open,Default",0,0,this);
      } else if(text.equals("CONTROL...")) {
        // controls+1 preselects the current entry; an info of 4, the Assign item, leaves controls
        // unchanged.
        new GMenu(MW,"Controls","Off,Click,Continuous,Assign...",controls+1,0,this);
      } else if(text.equals("WINDOW...")) {
        new GMenu(MW,"Window","Toggle,Push,Pop",0,0,this);
      } else if(text.equals("OTHER...")) {
        new GMenu(MW,"Other","Theme",0,0,this);
      } else if(text.equals("OPTIONS...")) {
        new GMenu(MW,"Options","Add Column,Cursor Granularity...,Highlight...,OutputType...",0,0,this);
      } else if(text.equals("SETTINGS...")) {
        new GMenu(MW,"Settings","Grid,Fill,Scroll",settings,1024,this);
      } else if(text.equals("EXIT")) {
        // Exit chosen from the menu ends the primitive only when the MENU bit is set.
        if((exit&EXIT_MENU)!=0) return FINISH;
      }
    } else if(msg.name.equals("FILES")) {
      String text = (String)msg.data;
      if(text.equals("OPEN")) {
        new GPrompt(MW,"OpenFile","",0,this);
      } else if(text.equals("CLOSE")) {
        closeFile();
      } else if(text.equals("REREAD")) {
        refresh();
      } else if(text.equals("REOPEN")) {
        openFile(currentFilename);
      }
    } else if(msg.name.equals("TEMPLATE")) {
      String text = (String)msg.data;
      if(text.equals("OPEN")) {
        new GPrompt(MW,"OPENTEMPLATE","",0,this);
      } else if(text.equals("DEFAULT")) {
        openTemplateFile(MA.getCS("TEMPLATE"));
        openFile(currentFilename);
      }
    } else if(msg.name.equals("SETTINGS")) {
      // CENTER takes effect only when the columns are next rebuilt, since applyTemplateFile()
      // reads it there.
      settings = msg.info;
      refresh();
    } else if(msg.name.equals("CONTROLS")) {
      if(msg.info!=4) controls = msg.info - 1;
    } else if(msg.name.equals("WINDOW")) {
    } else if(msg.name.equals("OTHER")) {
      String text = (String)msg.data;
      if(text.equals("THEME")) {
        new GMenu(MW,"THEME","DeskTop,Default,WoB,GoB,BoW,MnM,Browser,Gear1,Gear2,Gear3,Gear4,Nak",0,0,this);
      }
    } else if(msg.name.equals("OPTIONS")) {
      String text = (String)msg.data;
      if(text.equals("ADD COLUMN")) {
        new GPrompt(MW,"AddColumn","",0,this);
      } else if(text.equals("CURSOR GRANULARITY...")) {
        new GMenu(MW,"Cursor","Cell,Row,Column",curmode,0,this);
      } else if(text.equals("HIGHLIGHT...")) {
        new GMenu(MW,"HIGHLIGHT","Background,Foreground,Color",hilite,0,this);
      }
    } else {
      // Messages for another window, or that arrive while the window is unavailable, are queued
      // again. For pointer, refresh, resize, pan and drag, any pending message of the same name is
      // removed first, so only the newest waits.
      if(MW==null||MW.status==0||!thisIsMe()) {
        if(msg.name.equals("POINTER")) MQ.remove(msg.name);
        if(msg.name.equals("REFRESH")||msg.name.equals("RESIZE")||msg.name.startsWith("PAN")||msg.name.startsWith("DRAG")) MQ.remove(msg.name);
        MQ.put(msg);
        return -1;
      }

      // == selected windows ==
      if(msg.name.equals("POINTER")) {
        // Continuous control (2) forwards pointer motion with its data removed.
        if(controls==2) {
          msg.data=null;
          sendMessage(msg);
        }
      } else if(msg.name.equals("BUTTON")) {
        if(msg.info==1) getHit();	// Left button
        if(msg.info==3) deselect(true);	// Two buttons 
      } else if(msg.name.equals("DRAG")) {
        MBox mb = (MBox)msg.data;
        // drag=true means only a drag on the slider has an effect.
        if(msg.info==1) getHit(mb.x,mb.y,mb.w,mb.h,true);
      } else if(msg.name.equals("REFRESH")) {
        refresh(1);
      } else if(msg.name.equals("RESIZE")) {
        resize();
      } else if(msg.name.equals("OPENFILE")) {
        openFile((String)msg.data);
      } else if(msg.name.equals("CLOSEFILE")) {
        closeFile();
      } else if(msg.name.equals("OPENTEMPLATE")||msg.name.equals("APPLYTEMPLATE")) {
        openTemplateFile((String)msg.data);
        openFile(currentFilename);
      } else if(msg.name.equals("THEME")) {
        MW.setTheme((String)msg.data);
        // Reopening copies the new theme's colors and rebuilds the columns with them.
        openFile(currentFilename);
      } else if(msg.name.equals("CURSOR")) {
        curmode=msg.info;
      } else if(msg.name.equals("COLOR")) {
        colrIdx=msg.info;
      } else if(msg.name.equals("EXIT")) {
        if((exit&EXIT_MESSAGE)!=0) return FINISH;
      } else if(msg.name.equals("POP")) {
        MW.pop(-1);
        refresh(1);
      }
    }
    return 0;
  }

  /**
   * Always null, so the CELL key yields null too.
   */
  public Object getCell(int row, int col) {
    return null;
  }


  private void nsy(String name) {
    M.warning("Key "+name+" not supported for this version of list");
  }

  /**
   * Handled names return the given value and unknown names return null; names that only warn
   * through nsy() still return the value.
   */
  public Object setKey(String name, Object value) {
    if(name.equals("CURROW")) {
      // CURROW and CURCOL move the pointer position without selecting or repainting.
      curRow = Convert.o2l(value);
    } else if(name.equals("CURCOL")) {
      curCol = Convert.o2l(value);
    } else if(name.equals("SELECTROW")) {
      select(Convert.o2l(value),0);
    } else if(name.equals("SELECTCOL")) {
      select(0,Convert.o2l(value));
    } else if(name.equals("SELECTCELL")) {
      Table t = Convert.o2t(value);
      select(t.getL("ROW"),t.getL("COL"));
    } else if(name.equals("DESELECT")) {
      deselect(false);
    } else if(name.equals("ADDROW")) {
      nsy(name);
    } else if(name.equals("ADDROWS")) {
      nsy(name);
    } else if(name.equals("SETROW")) {
      nsy(name);
    } else if(name.equals("ROWBYVALUE")) {
      nsy(name);
    } else if(name.equals("REMOVEROW")) {
      nsy(name);
    } else if(name.equals("REMOVECURRROW")) {
      nsy(name);
    } else if(name.equals("SELECTROW")) {
      nsy(name);
    } else if(name.equals("SELECTMROW")) {
      nsy(name);
    } else if(name.equals("SELECTCELLS")) {
      nsy(name);
    } else if(name.equals("SORTA")) {
      nsy(name);
    } else if(name.equals("SORTD")) {
      nsy(name);
    } else if(name.equals("SHOWCOL")) {
      nsy(name);
    } else if(name.equals("HIDECOL")) {
      nsy(name);
    } else if(name.equals("SHOWALL")) {
      nsy(name);
    } else if(name.equals("HIDEALL")) {
      nsy(name);
    } else if(name.equals("SETCELL")) {
      nsy(name);
    } else if(name.equals("SETCELLCOLORS")) {
      nsy(name);
    } else if(name.equals("SETROWCOLORS")) {
      nsy(name);
    } else if(name.equals("SETCOLCOLORS")) {
      nsy(name);
    } else return null;
    return value;
  }

  /**
   * getKey() also answers SELROW, SELCOL, SELECTEDROW and SELECTEDCOL, which this list does not
   * advertise.
   */
  private static String [] keys={"NUMROWS","NUMCOLS","CURROW","CURCOL","CELL"};
  public String[] getKeys(){return keys;}

  public Object getKey(String name) {
    if(name.equals("NUMROWS")) return numRows;
    else if(name.equals("NUMCOLS")) return numCols;
    else if(name.equals("CURROW")) return curRow;
    else if(name.equals("CURCOL")) return curCol;
    else if(name.equals("SELROW")) return selRow;
    else if(name.equals("SELCOL")) return selCol;
    else if(name.equals("SELECTEDROW")) return selRow;
    else if(name.equals("SELECTEDCOL")) return selCol;
    else if(name.equals("CELL")) return getCell(curRow,curCol);
    else return null;
  }

  /**
   * Poll interval in seconds; 0 or below turns polling off.
   */
  public int getPollInterval() { return poll; }

  public void setPollInterval(int pollInterval) { poll = pollInterval; }

}
