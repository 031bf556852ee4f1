// Stand-in for the host framework: a popup menu on a window. The chosen item answers with a Message
// named after the title in upper case, data = the item's text in upper case, info = the item's
// 1-based number; with flags 1024 (check-box menu, sel = mask of checked items) info is the mask of
// the checked items after the click, with sel's bits past the items kept. Answers go to the handler's
// message queue.
package nxm.sys.libg;

import javax.swing.*;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

public class GMenu {
  public static final int CHECKBOX = 1024;

  public GMenu(MWindow mw, String title, String items, int sel, int flags, MessageHandler mh) {
    SwingUtilities.invokeLater(() -> {
      JPopupMenu pm = new JPopupMenu(title);
      JMenuItem head = new JMenuItem(title);
      head.setEnabled(false);
      pm.add(head);
      pm.addSeparator();
      String[] it = items.split(",");
      boolean check = (flags&CHECKBOX)!=0;
      JMenuItem[] mi = new JMenuItem[it.length];
      for(int i=0;i<it.length;i++) {
        final int n=i+1;
        final String text=it[i].trim();
        mi[i] = check ? new JCheckBoxMenuItem(text,(sel&(1<<i))!=0)
              : n==sel ? new JRadioButtonMenuItem(text,true) : new JMenuItem(text);
        mi[i].addActionListener(e -> {
          int info=n;
          if(check) { info=sel&-(1<<mi.length); for(int j=0;j<mi.length;j++) if(mi[j].isSelected()) info|=1<<j; }
          MWindow.answer(mw,mh,new Message(title.toUpperCase(),info,text.toUpperCase()));
        });
        pm.add(mi[i]);
      }
      if(mw!=null&&mw.panel!=null&&mw.panel.isShowing()) pm.show(mw.panel,mw.px,mw.py);
    });
  }
}
