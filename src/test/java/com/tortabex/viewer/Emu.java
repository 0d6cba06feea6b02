package com.tortabex.viewer;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.ViewerServer;

/** Runs the real MIDlet in headless MicroEmulator against the viewer server stand-in. */
class Emu {
  static final File issues;
  static final ViewerServer server;
  static final String port;

  static {
    try {
      issues = Files.createTempDirectory("issues").toFile();
      server = new ViewerServer(issues);
      // With the server as HTTP proxy, requests reach it whatever host they name;
      // ServerAnswersTest swaps the port to make them fail.
      System.setProperty("http.proxyHost", "127.0.0.1");
      port = String.valueOf(server.start(0));
      System.setProperty("http.proxyPort", port);
    } catch (Exception e) {
      // A static initializer cannot throw checked exceptions.
      throw new ExceptionInInitializerError(e);
    }
  }

  /** Writes an issue folder: one solid page image each (red = 40 * page) and the balloon lines. */
  static void issue(String id, int pages, int preview, String... balloons) throws Exception {
    File dir = new File(issues, id);
    dir.mkdirs();
    for (int p = 1; p <= pages; p++) {
      BufferedImage page = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = page.getGraphics();
      // Red is 40 * p, so p must stay at most 6: page 7 would ask for 280, and Color throws for
      // values above 255.
      g.setColor(new java.awt.Color(40 * p, 200, 100));
      g.fillRect(0, 0, 240, 320);
      ImageIO.write(page, "png", new File(dir, "page" + p + ".png"));
    }
    StringBuilder settings = new StringBuilder("name=" + id + "\npreview=" + preview + "\n");
    for (String balloon : balloons) {
      settings.append("balloon=").append(balloon).append('\n');
    }
    Files.writeString(new File(dir, "issue.txt").toPath(), settings);
  }

  /** Starts a new MIDlet in the given mode with JAD settings given as name, value pairs. */
  static void launch(int mode, String... settings) throws Exception {
    launch(mode, new String[0], settings);
  }

  static void launch(int mode, String[] emulatorArgs, String... settings) throws Exception {
    // The previous MIDlet is paused before a new one replaces it.
    if (MIDletBridge.getCurrentMIDlet() != null) {
      MIDletBridge.getMIDletAccess().pauseApp();
    }
    StringBuilder jad = new StringBuilder("MIDlet-Name: Tortabex\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Tortabex\n"
        + "MIDlet-1: Tortabex, , com.tortabex.viewer.TortabexMidlet\n");
    // Settings come in name, value pairs; an odd count throws.
    for (int i = 0; i < settings.length; i += 2) {
      jad.append(settings[i]).append(": ").append(settings[i + 1]).append('\n');
    }
    File file = File.createTempFile("tortabex", ".jad");
    Files.writeString(file.toPath(), jad);
    // Cleared so that each test sees only the requests of its own launch.
    server.requests.clear();
    // Set before the emulator starts the MIDlet, which reads it then.
    TortabexMidlet.mode = mode;
    List<String> args = new ArrayList<>(List.of(emulatorArgs));
    // With the system class loader, the static mode above and the classes cast in tests are the
    // ones the MIDlet uses.
    args.addAll(List.of("--usesystemclassloader", "--propertiesjad", file.getPath(), TortabexMidlet.class.getName()));
    Headless.main(args.toArray(new String[0]));
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Polls until the supplier gives a value other than null or false, for up to ten seconds. */
  static <T> T await(String what, Supplier<T> check) throws InterruptedException {
    // 200 polls of 50 ms make ten seconds.
    for (int i = 0; i < 200; i++) {
      T value = check.get();
      // Boolean.FALSE counts as not ready, so boolean checks work as well as lookups.
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      Thread.sleep(50);
    }
    Object shown = display().getCurrent();
    fail("timed out waiting for " + what + "; showing " + (shown instanceof Alert ? ((Alert) shown).getString() : shown));
    // Never reached, since fail throws; the compiler still needs a return.
    return null;
  }

  static <T> T await(Class<T> type) throws InterruptedException {
    return type.cast(await(type.getSimpleName(), () -> type.isInstance(display().getCurrent()) ? display().getCurrent() : null));
  }

  /** Waits for an alert, returns its text and dismisses it. */
  static String alert() throws InterruptedException {
    Alert alert = await(Alert.class);
    // Dismissed through the display, so whatever is set to follow the alert comes up.
    display().commandAction(Alert.DISMISS_COMMAND, alert);
    return alert.getString();
  }

  /** Presses the soft key with the given label on the screen shown. */
  static void press(String label) throws Exception {
    Displayable shown = display().getCurrent();
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    // Only the first command with a matching label is pressed.
    for (Object command : (Vector<?>) commands.invoke(shown)) {
      if (((Command) command).getLabel().equals(label)) {
        display().commandAction((Command) command, shown);
        return;
      }
    }
    fail("no command " + label + " on " + shown);
  }

  /** Reads a private field, for state that a screen shows but does not hand out. */
  static Object field(Object owner, String name) {
    try {
      // Only fields declared on the runtime class itself are found, not those of superclasses; a
      // miss becomes IllegalStateException.
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The requests the stand-in received for one resource, such as "Frame.a". */
  static List<String> requests(String resource) {
    List<String> found = new ArrayList<>();
    // Loops over a snapshot, so requests that arrive meanwhile do not disturb the loop.
    for (String request : server.requests.toArray(new String[0])) {
      if (request.contains(resource)) {
        found.add(request);
      }
    }
    return found;
  }

  /** Paints the viewer and returns its pixels as 0xRRGGBB, row by row. */
  static int[] paint(IssueViewer viewer) {
    Image image = Image.createImage(viewer.getWidth(), viewer.getHeight());
    viewer.paint(image.getGraphics());
    int[] rgb = new int[viewer.getWidth() * viewer.getHeight()];
    image.getRGB(rgb, 0, viewer.getWidth(), 0, 0, viewer.getWidth(), viewer.getHeight());
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  /** The page shown, read from the red of the pixel near the bottom middle of the screen. */
  static int page(IssueViewer viewer) {
    int[] rgb = paint(viewer);
    // Four rows up from the bottom, in the middle column; page 2 paints red 80, and 80 / 40 gives
    // 2.
    return (rgb[rgb.length - 4 * viewer.getWidth() + viewer.getWidth() / 2] >> 16) / 40;
  }

  /** Waits until the viewer shows the given page with no request in flight. */
  static IssueViewer showing(int page) throws InterruptedException {
    return await("page " + page, () -> {
      Object shown = display().getCurrent();
      // A null balloonTask means no balloon request is in flight, so the page is settled.
      return shown instanceof IssueViewer && field(shown, "balloonTask") == null
          && page((IssueViewer) shown) == page ? (IssueViewer) shown : null;
    });
  }
}
