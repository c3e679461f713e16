/*
 * Stand-in for the servers that mEarth talks to (app-server.example, maps.example, portal.example):
 * one small HTTP server on 127.0.0.1, reached as the emulator's HTTP proxy so that the program's
 * host names stay. It answers by servlet name and draws its images and elevations from the
 * request. main starts it on a free port, points the HTTP proxy at it and then starts MicroEmulator
 * (org.microemu.app.Main) with the given arguments, e.g. the MIDlet class mEarth.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class StandInServer implements Runnable {
  final ServerSocket server;
  final List<String> messages = new ArrayList<String>();
  /** nickname -> x, y, zl of the chatter's view centre */
  final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
  final Map<String, String> nickOfSession = new HashMap<String, String>();
  final Random random = new Random();

  public static void main(String[] args) throws Exception {
    StandInServer s = new StandInServer(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(s.server.getLocalPort()));
    System.out.println("stand-in server on 127.0.0.1:" + s.server.getLocalPort());
    org.microemu.app.Main.main(args);
  }

  public StandInServer(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(this, "stand-in server");
    t.setDaemon(true);
    t.start();
  }

  public void run() {
    while (!server.isClosed()) {
      try {
        final Socket s = server.accept();
        new Thread() {
          public void run() {
            handle(s);
          }
        }.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /**
   * Reads the request line as it comes (chat URLs hold a raw '>'), decodes the parameters as a
   * servlet does, and answers it.
   */
  void handle(Socket s) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      String line = in.readLine();
      for (String h = line; h != null && h.length() > 0; h = in.readLine()) {
      }
      String target = line.split(" ")[1];
      if (target.startsWith("http://")) {
        target = target.substring(target.indexOf('/', 7));
      }
      int q = target.indexOf('?');
      String path = q < 0 ? target : target.substring(0, q);
      Map<String, String> p = new HashMap<String, String>();
      for (String kv : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
        int eq = kv.indexOf('=');
        if (eq > 0) {
          p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
      }
      int js = path.indexOf(";jsessionid=");
      String session = js < 0 ? "" : path.substring(js + 12);
      String servlet = (js < 0 ? path : path.substring(0, js)).replaceFirst("^/servlet/", "");
      System.out.println("stand-in server: " + servlet + " " + p);
      OutputStream out = s.getOutputStream();
      if (servlet.equals("mEarth")) {
        session = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        reply(out, "image/jpeg", "Set-Cookie: JSESSIONID=" + session + "; Path=/\r\n", overview(p));
      } else if (servlet.equals("mapsUSA")) {
        String[] b = p.get("BBOX").split(",");
        reply(out, "image/jpeg", "", jpeg(number(p, "width"), number(p, "height"), Double.parseDouble(b[0]),
            Double.parseDouble(b[3]), Double.parseDouble(b[2]), Double.parseDouble(b[1]), p.get("Layers")));
      } else if (servlet.equals("demEarth")) {
        reply(out, "application/octet-stream", "", dem(p));
      } else if (servlet.equals("ChatServlet") || servlet.equals("createChaterServlet")
          || servlet.equals("refreshChaterServlet")) {
        reply(out, "text/xml", "", chat(servlet, session, p).getBytes("UTF-8"));
      } else {
        out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
      }
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        s.close();
      } catch (IOException e) {
      }
    }
  }

  static int number(Map<String, String> p, String name) {
    return Integer.parseInt(p.get(name));
  }

  static void reply(OutputStream out, String type, String headers, byte[] body) throws IOException {
    out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
        + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
    out.write(body);
  }

  /** Login overview: width x height, top-left at tile pixel (lon, lat) of level zl. */
  static byte[] overview(Map<String, String> p) throws IOException {
    int w = number(p, "width"), h = number(p, "height");
    double z = 1 << number(p, "zl"), x = number(p, "lon"), y = number(p, "lat");
    return jpeg(w, h, Height.XToLon(x * z), Height.YToLat(y * z), Height.XToLon((x + w) * z),
        Height.YToLat((y + h) * z), "overview");
  }

  /** Elevation in metres: hills that change across a few hundredths of a degree. */
  static double elevation(double lon, double lat) {
    return 600 + 300 * Math.sin(lon * 90) * Math.cos(lat * 70) + 150 * Math.sin(lon * 7 + lat * 5);
  }

  /**
   * The box drawn linearly in degrees: the layer's look from the elevation (drg: contour bands on
   * paper, doq: grey-green relief, overview: blue-green) and graticule lines labelled in degrees.
   */
  static byte[] jpeg(int w, int h, double west, double north, double east, double south, String layer)
      throws IOException {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    double dx = (east - west) / w, dy = (north - south) / h;
    for (int j = 0; j < h; j++) {
      for (int i = 0; i < w; i++) {
        double e = elevation(west + i * dx, north - j * dy);
        int shade = (int) (e / 1050 * 160);
        int rgb;
        if (layer.equals("drg")) {
          int band = (int) (e / 50);
          rgb = band != (int) (elevation(west + (i + 1) * dx, north - j * dy) / 50)
              || band != (int) (elevation(west + i * dx, north - (j + 1) * dy) / 50) ? 0x9b6a3c : 0xf4eed8;
        } else if (layer.equals("doq")) {
          rgb = (shade / 2 + 40) << 16 | (shade / 2 + 60) << 8 | (shade / 2 + 35);
        } else {
          rgb = 40 << 16 | (shade + 60) << 8 | (200 - shade);
        }
        im.setRGB(i, j, rgb);
      }
    }
    Graphics2D g = im.createGraphics();
    g.setColor(layer.equals("drg") ? Color.blue : Color.white);
    double step = step(east - west);
    int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step)));
    for (double lon = Math.ceil(west / step) * step; lon < east; lon += step) {
      int i = (int) Math.round((lon - west) / dx);
      g.drawLine(i, 0, i, h);
      g.drawString(String.format("%." + decimals + "f", lon), i + 2, h - 30);
    }
    for (double lat = Math.ceil(south / step) * step; lat < north; lat += step) {
      int j = (int) Math.round((north - lat) / dy);
      g.drawLine(0, j, w, j);
      g.drawString(String.format("%." + decimals + "f", lat), 2, j - 2);
    }
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(im, "jpg", bytes);
    return bytes.toByteArray();
  }

  /** The smallest of 1, 2, 5 times a power of ten that is at least a third of the span. */
  static double step(double span) {
    double p = Math.pow(10, Math.floor(Math.log10(span / 3)));
    return span / 3 <= p ? p : span / 3 <= 2 * p ? 2 * p : span / 3 <= 5 * p ? 5 * p : 10 * p;
  }

  /**
   * 17x17 big-endian shorts, column fastest, west to east and north to south, over the box whose
   * edges are a whole degree plus (1200 - position) / 1200 of the next one.
   */
  static byte[] dem(Map<String, String> p) throws IOException {
    double west = number(p, "LonB") + (1200 - number(p, "xB")) / 1200.0;
    double east = number(p, "LonA") + (1200 - number(p, "xA")) / 1200.0;
    double north = number(p, "LatA") + (1200 - number(p, "yA")) / 1200.0;
    double south = number(p, "LatC") + (1200 - number(p, "yC")) / 1200.0;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int j = 0; j <= 16; j++) {
      for (int i = 0; i <= 16; i++) {
        out.writeShort((int) elevation(west + i * (east - west) / 16, north - j * (north - south) / 16));
      }
    }
    System.out.println("stand-in server: 289 heights of " + west + ".." + east + " E, " + south + ".." + north + " N");
    return bytes.toByteArray();
  }

  /** Keeps the room: a message 'nick>text', or a chatter's view centre; answers the whole room. */
  synchronized String chat(String servlet, String session, Map<String, String> p) {
    if (servlet.equals("ChatServlet") && p.get("message") != null && p.get("message").length() > 0) {
      messages.add(p.get("message"));
    }
    if (servlet.equals("createChaterServlet")) {
      nickOfSession.put(session, p.get("nickName"));
    }
    String nick = servlet.equals("createChaterServlet") ? p.get("nickName")
        : servlet.equals("refreshChaterServlet") ? nickOfSession.get(session) : null;
    if (nick != null) {
      users.put(nick, new String[] {p.get("x"), p.get("y"), p.get("zl")});
    }
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<chat><messages>");
    for (String m : messages) {
      xml.append("<message>\n").append(escape(m)).append("</message>");
    }
    xml.append("</messages>\n");
    for (Map.Entry<String, String[]> u : users.entrySet()) {
      String[] v = u.getValue();
      xml.append("<user><name>").append(escape(u.getKey())).append("</name><x>").append(v[0])
          .append("</x><y>").append(v[1]).append("</y><zl>").append(v[2]).append("</zl></user>\n");
    }
    return xml.append("</chat>\n").toString();
  }

  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
