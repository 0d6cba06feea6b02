/*
 * Stand-in for the viewer server (http://www.viewer.example:80/viewer/), which can't be had here.
 * A small working replacement, written from what the MIDlet sends and reads: it answers
 * Issue.a?a=0, Frame.a?a=1 and Balloon.a?a=0 from issue folders on disk. The app reaches it as its
 * HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive in proxy form.
 *
 * Run: java stubs/ViewerServer.java PORT FOLDER
 *
 * FOLDER holds one folder per issue id: issue.txt (settings) and one PNG per page, in name order.
 * issue.txt lines: name=TEXT, preview=N, and per balloon
 * balloon=PAGE;X;Y;SHAPE;TAIL TYPE;TAIL POSITION;MAX WIDTH %;MAX HEIGHT %;TEXT
 * with X and Y in the page image's own pixels.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ViewerServer {
  private final File folder;
  private final Set<String> issuedKeys = Collections.synchronizedSet(new HashSet<>());
  /** Every request received, as its path and query, in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  public ViewerServer(File folder) {
    this.folder = folder;
  }

  public static void main(String[] args) throws IOException {
    ViewerServer stub = new ViewerServer(new File(args[1]));
    System.out.println("Viewer server stand-in on port " + stub.start(Integer.parseInt(args[0])));
  }

  /** Listens on 127.0.0.1; port 0 takes a free one. Returns the port. */
  public int start(int port) throws IOException {
    System.setProperty("java.awt.headless", "true");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getRawPath();
    String query = exchange.getRequestURI().getRawQuery();
    requests.add(path + "?" + query);
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    Map<String, String> params = new HashMap<>();
    for (String pair : (query == null ? "" : query).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    try {
      String key = params.getOrDefault("uk_2", "");
      File issue = new File(folder, params.getOrDefault("isid", ""));
      String resource = path.substring(path.lastIndexOf('/') + 1) + "?a=" + params.get("a");
      if (!key.equals("0") && !issuedKeys.contains(key)) {
        String newKey = "K" + (issuedKeys.size() + 1) + "-" + Long.toHexString(System.nanoTime());
        issuedKeys.add(newKey);
        sendXml(exchange, 3, newKey, "");
      } else if (params.get("isid") == null || params.get("isid").isEmpty() || !new File(issue, "issue.txt").isFile()) {
        sendXml(exchange, 2, "Unknown issue: " + params.get("isid"), "");
      } else if (resource.equals("Issue.a?a=0")) {
        Map<String, String> settings = settings(issue);
        sendXml(exchange, 1, "OK", record("IssueData", "IssueGuid", issue.getName(),
            "IssueName", settings.getOrDefault("name", issue.getName()),
            "FrameCount", String.valueOf(pages(issue).size()),
            "PreviewFrames", settings.getOrDefault("preview", "0")));
      } else if (resource.equals("Frame.a?a=1")) {
        BufferedImage page = ImageIO.read(page(issue, params));
        int dw = Integer.parseInt(params.get("dw"));
        int dh = Integer.parseInt(params.get("dh"));
        double scale = Math.min((double) dw / page.getWidth(), (double) dh / page.getHeight());
        int w = Math.max(1, (int) (page.getWidth() * scale));
        int h = Math.max(1, (int) (page.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(page.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        send(exchange, "image/png", png.toByteArray());
      } else if (resource.equals("Balloon.a?a=0")) {
        BufferedImage page = ImageIO.read(page(issue, params));
        int iw = Integer.parseInt(params.get("iw"));
        int ih = Integer.parseInt(params.get("ih"));
        StringBuilder records = new StringBuilder();
        List<String[]> balloons = balloons(issue, Integer.parseInt(params.get("fn")));
        for (int i = 0; i < balloons.size(); i++) {
          String[] b = balloons.get(i);
          records.append(record("BalloonData", "BalloonGuid", b[0].trim() + "." + (i + 1)))
              .append(record("BalloonTextData", "Total", "1"))
              .append(record("BalloonTextData", "Text", b[8]))
              .append(record("BalloonShapeData", "Total", "1"))
              .append(record("BalloonShapeData", "BalloonShapeTypeId", b[3], "ImageSizeTypeId", "1",
                  "MaxWidthPct", b[6], "MaxHeightPct", b[7],
                  "X", String.valueOf(Integer.parseInt(b[1]) * iw / page.getWidth()),
                  "Y", String.valueOf(Integer.parseInt(b[2]) * ih / page.getHeight()),
                  "TailTypeId", b[4], "TailPositionTypeId", b[5]));
        }
        sendXml(exchange, 1, "OK", records.toString());
      } else {
        sendXml(exchange, 2, "Unknown request: " + resource, "");
      }
    } catch (RuntimeException e) {
      sendXml(exchange, 2, "Bad request: " + e, "");
    }
  }

  private static Map<String, String> settings(File issue) throws IOException {
    Map<String, String> settings = new HashMap<>();
    for (String line : Files.readAllLines(new File(issue, "issue.txt").toPath())) {
      int eq = line.indexOf('=');
      if (!line.startsWith("#") && eq > 0 && !line.startsWith("balloon=")) {
        settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    }
    return settings;
  }

  private static List<String[]> balloons(File issue, int page) throws IOException {
    List<String[]> balloons = new ArrayList<>();
    for (String line : Files.readAllLines(new File(issue, "issue.txt").toPath())) {
      if (line.startsWith("balloon=")) {
        String[] b = line.substring(8).split(";", 9);
        if (Integer.parseInt(b[0].trim()) == page) {
          balloons.add(b);
        }
      }
    }
    return balloons;
  }

  private static List<File> pages(File issue) {
    File[] files = issue.listFiles((dir, name) -> name.endsWith(".png"));
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  private static File page(File issue, Map<String, String> params) {
    return pages(issue).get(Integer.parseInt(params.get("fn")) - 1);
  }

  private static String record(String name, String... fields) {
    StringBuilder xml = new StringBuilder("<r n=\"" + name + "\">");
    for (int i = 0; i < fields.length; i += 2) {
      xml.append("<f n=\"").append(fields[i]).append("\">").append(escape(fields[i + 1])).append("</f>");
    }
    return xml.append("</r>").toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void sendXml(HttpExchange exchange, int status, String text, String records) throws IOException {
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bem><rtype>" + status + "</rtype><rtext>"
        + escape(text) + "</rtext>" + records + "</bem>";
    send(exchange, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
