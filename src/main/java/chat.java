/*
 * A map chat screen for the midlet. The Ok command takes a nickname and registers it with the
 * view's centre in tile pixels and its zoom level. It then turns the form into a room with a
 * message field, a message display and a Users command. Both registering and sending make an HTTP
 * GET and feed the XML reply to a QDParser, using the midlet's chat handler. The parser callbacks
 * here refill the message text and two matching user collections. Picking a user moves the map to
 * that user's stored position and zoom.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.jscience.math.MathFP;

public class chat implements CommandListener, DocHandler {

  mEarth midlet;
  Command cmdListBack   = new Command("Back", Command.BACK, 1);
  Command cmdBack   = new Command("Back", Command.BACK, 1);
  Command send  = new Command("Send", Command.SCREEN, 1);
  Command cmdOk = new Command("Ok", Command.SCREEN, 1);
  Command cmdList   = new Command("Users", Command.SCREEN, 1);
  static Form formChat;
  /**
   * Index i of this list always belongs with the UserState at index i of vUS; selection depends on
   * the two staying aligned.
   */
  List lstUsers = new List("Select User:", List.IMPLICIT);
  StringItem strItemMessages    = new StringItem("Messages:", "");
  TextField nickName = new TextField("Enter Nick Name:", "", 12, TextField.ANY);
  TextField tfMessage   = new TextField("Enter Message:", "", 50, TextField.ANY);
  /**
   * Holds the nickname after URL encoding; it goes into the send URL and, upper-cased, into the
   * greeting.
   */
  String strNickName;
  /**
   * Each flag marks that the next text callback belongs to that element, and text clears it after
   * one use.
   */
  boolean flagMessage = false;
  boolean flagUser = false;
  boolean flagName = false;
  boolean flagX    = false;
  boolean flagY    = false;
  boolean flagZL   = false;
  /**
   * Hold the fields of the current user element until its closing tag builds a UserState.
   */
  String name;
  String x;
  String y;
  String zl;
  String messages                = "";
  Vector vUS = new Vector();

  public chat(mEarth _midlet) {
    midlet = _midlet;

    formChat = new Form("Chat");
    formChat.append(nickName);
    formChat.addCommand(cmdOk);
    formChat.addCommand(cmdBack);
    formChat.setCommandListener(this);

    lstUsers.addCommand(cmdListBack);
    lstUsers.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (d == lstUsers) {
      if (c == List.SELECT_COMMAND) {
        final UserState us = (UserState)vUS.elementAt(lstUsers.getSelectedIndex());
        // The zoom is set first because the thread scales x and y by 2 to the power of this zoom.
        midlet.mapcanvas.zl    = Integer.parseInt(us.zl);
        final int x = Integer.parseInt(us.x);
        final int y = Integer.parseInt(us.y);

        midlet.load.delete(0);
        midlet.load.append(" Hello " + strNickName.toUpperCase() + ".\n " + lstUsers.getString(lstUsers.getSelectedIndex()).toUpperCase() + " is hier.");
        midlet.display.setCurrent(midlet.load);

        // Stored coordinates are tile pixels at zl, so they are scaled back to zoom 0 before
        // conversion, e.g. x=100 at zl=3 gives 800. Afterwards the load form text is reset for its
        // next use.
        Thread t1 = new Thread() {
          public void run() {
            try {
              midlet.mapcanvas.f_fire(MathFP.toFP(Double.toString(Height.XToLon((double)x*(1<<midlet.mapcanvas.zl)))),
                                      MathFP.toFP(Double.toString(Height.YToLat((double)y*(1<<midlet.mapcanvas.zl)))));
              midlet.display.setCurrent(midlet.mapcanvas);
              midlet.load.delete(0);
              midlet.load.append(" Load...");
            } catch (Exception e) {};
          }
        };
        t1.start();
      }
    }
    if (c == cmdList) {
      midlet.display.setCurrent(lstUsers);
    }
    if (c == cmdBack) {
      midlet.display.setCurrent(midlet.mapcanvas);
    }
    if (c == cmdListBack) {
      midlet.display.setCurrent(formChat);
    }
    if (c == send) {
      String chatAddr;
      String message = tfMessage.getString();
      message = message.trim();
      message = encode(message);

      // A non-empty message is sent as nickname, '>' and text. An empty one still makes the
      // request, and its reply is parsed the same way.
      if (message.length() != 0) {
        message = ">" + message;
        chatAddr = "http://portal.example/servlet/ChatServlet;jsessionid=" +
                      midlet.cookie + "?message=" + strNickName + message;
      } else {
        chatAddr = "http://portal.example/servlet/ChatServlet;jsessionid=" +
                      midlet.cookie + "?message=" + "";
      }        
        // Empties the list and vUS together from the end so their indexes stay matched;
        // startDocument clears them again when the reply is parsed.
        int size = lstUsers.size();
        while (lstUsers.size() > 0) {
          size = lstUsers.size();
          lstUsers.delete(size - 1);
          vUS.removeElementAt(size - 1);
        }      
        // Inner classes can capture only final locals, so the address is copied.
        final String sAddrChat = chatAddr;
        tfMessage.delete(0, tfMessage.size());

        Thread t1 = new Thread() {
          public void run() {
          try {
            HttpConnection c = null;
            InputStream is = null;
            c = (HttpConnection)Connector.open(sAddrChat);
            is = c.openInputStream();        
            QDParser aParser = new QDParser();
            aParser.parse(midlet.mearthChat, is);
            if (is != null)
              is.close();
            if (c != null)
              c.close();
          } catch (Exception e) {};
          }
        };
        t1.start();

    }
    if (c == cmdOk) {
      strNickName = nickName.getString();
      strNickName = strNickName.trim();
      strNickName = encode(strNickName);

      // A nickname that is empty after trimming leaves the form unchanged.
      if (strNickName.length() != 0) {

        Thread t = new Thread() {
          public void run() {

            // The view centre in tile pixels at zl.
            int x = (int)(Height.LonToX(Double.parseDouble(MathFP.toString(midlet.mapcanvas.cornerX +
                    MathFP.mul(MathFP.toFP(midlet.mapcanvas.clipw/2), midlet.mapcanvas.cx))))/(1<<midlet.mapcanvas.zl));
            // The centre is divided by 2 to the power of zl, e.g. a LonToX value of 4096 at zl=2
            // gives 1024; the list selection multiplies it back.
            int y = (int)(Height.LatToY(Double.parseDouble(MathFP.toString(midlet.mapcanvas.cornerY -
                    MathFP.mul(MathFP.toFP(midlet.mapcanvas.cliph/2), midlet.mapcanvas.cy))))/(1<<midlet.mapcanvas.zl));

            String sAddr = "http://portal.example/servlet/createChaterServlet;jsessionid=" +
            midlet.cookie + "?nickName=" + strNickName + "&" + "x=" + Integer.toString(x) + "&" +
                            "y=" + Integer.toString(y) + "&" + "zl=" + Integer.toString(midlet.mapcanvas.zl);

            try {
              HttpConnection c = null;
              InputStream is = null;
              c = (HttpConnection)Connector.open(sAddr);
              is = c.openInputStream();
              QDParser aParser = new QDParser();
              aParser.parse(midlet.mearthChat, is);
              if (is != null)
                is.close();
              if (c != null)
                c.close();
            } catch (Exception e) {};
          }
        };
        t.start();

        // The form is rebuilt right away, without waiting for the registration reply: Ok and the
        // nickname field go, Send, Users and the message items come in.
        midlet.mapcanvas.flagChat = true;
        formChat.setTitle("Room mEarth");
        formChat.removeCommand(cmdOk);
        while (formChat.size() > 0) {
          formChat.delete(formChat.size() - 1);
        }
        formChat.addCommand(send);
        formChat.addCommand(cmdList);
        formChat.append(strItemMessages);
        formChat.append(tfMessage);
      }
    }
  }

  // s as a URL query value: its UTF-8 bytes, a space as '+', and all but letters, digits and
  // -_.* as %XX
  static String encode(String s) {
    StringBuffer sb = new StringBuffer();
    byte[] b;
    try {
      b = s.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      // Falls back to the platform's default encoding.
      b = s.getBytes();
    }
    for (int i = 0; i < b.length; i++) {
      // Bytes are signed, so the mask brings them into 0 to 255; 0xC3 would otherwise be -61 and
      // break the hex lookup.
      int c = b[i] & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
        sb.append((char)c);
      } else if (c == ' ') {
        sb.append('+');
      } else {
        // High nibble, then low nibble, e.g. "a b/é" encodes to "a+b%2F%C3%A9".
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return sb.toString();
  }

// XML parser callbacks

  public void startDocument() {
    // Each reply replaces the previous messages and user lists rather than adding to them.
    messages = "";
    lstUsers.deleteAll();
    vUS.removeAllElements();
  }

  public void endDocument() {
  }

  /**
   * Sets the flags for name, x, y and zl whatever encloses them, but text uses those four only
   * while inside a user element.
   */
  public void startElement(String name, Hashtable htAtts) {
    if (name.equals("message")) {
      flagMessage = true;
    }
    if (name.equals("user")) {
      flagUser = true;
    }
    if (name.equals("name")) {
      flagName = true;
    }
    if (name.equals("x")) {
      flagX = true;
    }
    if (name.equals("y")) {
      flagY = true;
    }
    if (name.equals("zl")) {
      flagZL = true;
   }
  }

  public void endElement(String name) {
    if (name.equals("messages")) {
      messages = messages.trim();
      // '+' becomes a space again, and the leading newline puts the text below the item's label.
      messages = "\n" + messages.replace('+', ' ');
      strItemMessages.setText(messages);
    }
    if (name.equals("user")) {
      // this.name is needed because the parameter hides the field.
      UserState us = new UserState(this.name, x, y, zl);
      vUS.addElement(us);
      // Cleared so that name, x, y or zl text outside a user element is ignored.
      flagUser = false;
    }
  }

  public void text(String str) {

    if (flagMessage) {
      // The text so far is trimmed before each message's text is appended.
      messages = messages.trim();
      messages = messages + str;
      flagMessage = false;
    }
    if (flagUser) {
      if (flagName) {
        // The name goes into the list at once, but the UserState is added only at the user's
        // closing tag.
        lstUsers.append(str.trim(), null);
        name = str.trim();

        flagName = false;
      }
      if (flagX) {
        x = str.trim();
        flagX = false;
      }
      if (flagY) {
        y = str.trim();
        flagY = false;
      }
      if (flagZL) {
        zl = str.trim();
        flagZL = false;
      }
    }
  }

}
