/*
 * A login that cannot connect shows the failure on the loading screen and still offers Login,
 * which succeeds once the proxy port is restored.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class LoginTest {
  @Test
  public void failedLoginOffersLoginAgain() throws Exception {
    mEarth m = Emulator.start();
    String port = System.getProperty("http.proxyPort");
    // the server is out of reach: the proxy port is one that nothing listens on
    ServerSocket closed = new ServerSocket(0);
    System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
    // Closing the socket frees the port, so connections to it are refused.
    closed.close();
    Emulator.command(m.cmdLogin);
    Emulator.await("the failure", () -> ((StringItem) m.load.get(0)).getText().equals("  Login failed."));
    assertEquals(1, m.load.size());

    System.setProperty("http.proxyPort", port);
    Emulator.command(m.cmdLogin);
    Emulator.await("the overview", () -> m.display.getCurrent() == m.gl);
  }
}
