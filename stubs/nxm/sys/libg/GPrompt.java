// Stand-in for the host framework: a text prompt on a window. OK answers with a Message named after
// the title in upper case, data = the text typed; Cancel answers nothing. Answers go to the
// handler's message queue.
package nxm.sys.libg;

import javax.swing.*;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;

public class GPrompt {
  public GPrompt(MWindow mw, String title, String def, int flags, MessageHandler mh) {
    SwingUtilities.invokeLater(() -> {
      String s = JOptionPane.showInputDialog(mw==null?null:mw.frame,title,def);
      if(s!=null) MWindow.answer(mw,mh,new Message(title.toUpperCase(),0,s.trim()));
    });
  }
}
