/*
 * Launches the MIDlet in each mode against the local HTTP server, which Emu reaches through the
 * proxy settings, and inspects the screens shown and the request strings it records. Where a test
 * holds the server's request list locked, the answers wait, so a screen from before the first
 * answer can be seen.
 */
package com.tortabex.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/** Launching in each mode, and what every request carries. */
class LaunchTest {

  @Test
  void launchShowsInitializingThenTheIssueFromTheJadOnPageOne() throws Exception {
    Emu.issue("one", 2, 2);
    synchronized (Emu.server.requests) { // holds the stand-in's answers back
      Emu.launch(TortabexMidlet.MODE_ONE, "isid", "one");
      // While the answers are held, the progress canvas still shows its first message.
      assertEquals("Initializing...", Emu.field(Emu.await(ProgressCanvas.class), "message"));
    }
    Emu.showing(1);
    // The issue id is the last parameter of the first Issue request.
    assertTrue(Emu.requests("Issue.a").get(0).endsWith("&isid=one"));
  }

  @Test
  void emptyIssueIdShowsInvalidThenTheExitForm() throws Exception {
    Emu.launch(TortabexMidlet.MODE_ONE, "isid", "");
    assertTrue(Emu.alert().startsWith("Initialization data is invalid"));
    Emu.await(Form.class);
    // An invalid start sends no request at all.
    assertEquals(List.of(), Emu.server.requests);
  }

  @Test
  void modeTwoSendsTheZoneAndReadsPastThePreview() throws Exception {
    Emu.issue("two", 2, 1);
    Emu.launch(TortabexMidlet.MODE_TWO, "isid", "two", "z", "Z9");
    IssueViewer viewer = Emu.showing(1);
    // Mode two sends the z setting as zid.
    assertTrue(Emu.requests("Issue.a").get(0).contains("&sid_2=YOUR_SESSION_ID_2&zid=Z9&"));
    // The issue's preview is 1, yet '6' still reaches page 2 in this mode.
    viewer.keyPressed('6');
    Emu.showing(2);
  }

  @Test
  void requestsCarryTheViewerFieldsThenTheirOwn() throws Exception {
    Emu.issue("five", 1, 1);
    Emu.launch(TortabexMidlet.MODE_ONE, "isid", "five");
    Emu.showing(1);
    // Every request starts with its own a number, then these shared fields in this order, then its
    // own parameters: 0 for Issue, 1 for Frame.
    String fields = "ve=1&cu=en-US&sid_2=YOUR_SESSION_ID_1&zid=&uk_2=0&imob=1&";
    assertEquals("/viewer/Issue.a?a=0&" + fields + "isid=five", Emu.requests("Issue.a").get(0));
    String frame = Emu.requests("Frame.a").get(0);
    assertTrue(frame.startsWith("/viewer/Frame.a?a=1&" + fields), frame);
    for (String param : new String[] {"isid=five", "fn=1", "dw=176", "dh=176", "ibpp=8"}) {
      assertTrue(frame.contains("&" + param), param);
    }
  }
}
