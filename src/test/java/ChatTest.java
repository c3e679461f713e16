/*
 * Drives the chat screens with a second chatter, bob, who joins and posts by direct HTTP requests.
 * It covers joining the room, registering a nickname, sending a message, jumping to a user's view
 * and refreshing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ChatTest {
  /** A request of another chatter, straight to the stand-in server through the proxy. */
  static void get(String url) throws Exception {
    InputStream in = new URL(url).openStream();
    // Reading to the end means the server has handled the request before the test goes on.
    while (in.read() != -1) {
    }
    in.close();
  }

  @Test
  public void roomNicknameSendUsersGoToUserAndRefresh() throws Exception {
    mEarth m = Emulator.map();
    chat c = m.mearthChat;
    // Dividing by 16, 2 to the 4th, gives tile pixels of level 4, matching zl=4 in bob's request.
    int bobX = (int) (Height.LonToX(-77.03) / 16), bobY = (int) (Height.LatToY(38.9) / 16);
    get("http://portal.example/servlet/createChaterServlet?nickName=bob&x=" + bobX + "&y=" + bobY + "&zl=4");

    Emulator.command(m.mapcanvas.cmdChat);
    Emulator.await("the room's users", () -> m.display.getCurrent() == chat.formChat && c.lstUsers.size() == 1);
    Emulator.command(c.cmdOk);
    // Ok with no nickname must not enter the room.
    Thread.sleep(300);
    assertEquals("Chat", chat.formChat.getTitle());

    c.nickName.setString("ann");
    Emulator.command(c.cmdOk);
    assertEquals("Room mEarth", chat.formChat.getTitle());
    Emulator.await("ann registered", () -> c.lstUsers.size() == 2);
    // ann stands at the view centre, in tile pixels of level zl
    String[] ann = Emulator.server.users.get("ann");
    assertEquals(Height.LonToX(Emulator.centreLon()) / 16, Integer.parseInt(ann[0]), 1);
    assertEquals(Height.LatToY(Emulator.centreLat()) / 16, Integer.parseInt(ann[1]), 1);
    assertEquals("4", ann[2]);

    // '&', '%' and the accented letter check the round trip through the request and the XML
    // answer.
    c.tfMessage.setString("fish & chips, 100% caf\u00e9");
    Emulator.command(c.send);
    Emulator.await("the message", () -> c.strItemMessages.getText().equals("\nann>fish & chips, 100% caf\u00e9"));

    Emulator.command(c.cmdList);
    Emulator.await("the users", () -> m.display.getCurrent() == c.lstUsers);
    // Users come back in the order they first joined.
    assertEquals("bob", c.lstUsers.getString(0));
    assertEquals("ann", c.lstUsers.getString(1));
    c.lstUsers.setSelectedIndex(0, true);
    Image old = m.mapcanvas.im;
    Emulator.command(List.SELECT_COMMAND);
    Emulator.awaitMap(old);
    // The tolerance covers the rounding of bob's position to level-4 pixels.
    assertEquals(-77.03, Emulator.centreLon(), 2e-4);
    assertEquals(38.9, Emulator.centreLat(), 2e-4);

    get("http://portal.example/servlet/ChatServlet?message=bob>hi+ann");
    Emulator.command(m.mapcanvas.cmdChat);
    Emulator.await("the refresh", () -> c.strItemMessages.getText().endsWith("\nbob>hi ann"));
    // The refresh updates ann's entry through her session and adds no user.
    assertEquals(2, c.lstUsers.size());
    assertTrue(c.strItemMessages.getText().startsWith("\nann>fish & chips"));
  }
}
