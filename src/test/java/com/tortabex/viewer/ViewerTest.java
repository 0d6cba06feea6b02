/*
 * Opens a three-page issue, previewable to page 2, and drives the viewer through key presses and
 * soft-key commands, reading private fields and painted pixels to see the state. Pixels are read
 * from a 176 x 176 screen as y * 176 + x with the alpha masked off. Page images are solid colours
 * whose red is 40 times the page number, so a pixel shows which page is drawn. Helpers open the
 * issue, jump with the Goto form and count the Frame requests for each page.
 */
package com.tortabex.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.tortabex.viewer.text.TextLayout;

/** The loading screen, the pages and balloons, and the viewer's keys and commands. */
class ViewerTest {
  /**
   * The colour Emu.issue paints page 1: red 40, green 200, blue 100.
   */
  static final int PAGE_ONE = 40 << 16 | 200 << 8 | 100;

  @BeforeAll
  static void issue() throws Exception {
    // Page 1: a pointed tail below its tip, then a tailless balloon too tall for one box;
    // page 2: a circle tail.
    Emu.issue("view", 3, 2, "1;120;100;1;1;1;60;20;Hello there",
        "1;40;60;1;4;1;60;6;one two three four five six seven eight nine ten eleven twelve",
        "2;120;100;1;2;1;60;20;Circles");
  }

  /**
   * Each call starts a fresh MIDlet with zone z and waits for page 1 with no request pending.
   */
  static IssueViewer open(int mode) throws Exception {
    Emu.launch(mode, "isid", "view", "z", "z");
    return Emu.showing(1);
  }

  static int layoutIndex(IssueViewer viewer) {
    return (Integer) Emu.field(viewer, "layoutIndex");
  }

  static int balloon(IssueViewer viewer) {
    return (Integer) Emu.field(viewer, "balloonIndex");
  }

  @Test
  void loadingScreenCancelStopsTheRequestsAndPassesKeysOn() throws Exception {
    Emu.issue("cancel", 1, 1);
    // Answers are held while Cancel is pressed on the loading screen; after the lock is released a
    // second of waiting still shows only the one request for the issue.
    synchronized (Emu.server.requests) {
      Emu.launch(TortabexMidlet.MODE_ONE, "isid", "cancel");
      Emu.await(ProgressCanvas.class);
      Thread.sleep(500); // lets the issue request reach the stand-in
      Emu.press("Cancel");
      Emu.await(IssueViewer.class);
    }
    Thread.sleep(1000);
    assertEquals(1, Emu.requests("isid=cancel").size());
    synchronized (Emu.server.requests) {
      Emu.launch(TortabexMidlet.MODE_ONE, "isid", "view");
      // A key pressed on the loading screen reaches the viewer: '0' opens the exit menu form.
      Emu.await(ProgressCanvas.class).keyPressed('0');
      Emu.await(Form.class);
    }
  }

  @Test
  void pagesAreFetchedForTheScreenAndReleasedOutsideTheCacheWindow() throws Exception {
    // Six pages, preview 0, in mode two, so every page can be reached.
    Emu.issue("cache", 6, 0);
    Emu.launch(TortabexMidlet.MODE_TWO, "isid", "cache", "z", "z");
    Emu.showing(1);
    assertTrue(Emu.requests("Frame.a").get(0).contains("&dw=176"));
    String balloons = Emu.requests("Balloon.a").get(0);
    assertTrue(balloons.contains("&iw=132") && balloons.contains("&ih=176"), balloons);
    // Two pages behind and four ahead are kept here.
    goTo(6);
    goTo(1);
    goTo(6);
    assertEquals(2, frames(1));
    assertEquals(1, frames(4));
    assertEquals(2, frames(6));
  }

  static long frames(int page) {
    // The pattern needs & or the end after the number, so fn=1 does not match fn=10 or more.
    return Emu.requests("Frame.a").stream().filter(r -> r.matches(".*&fn=" + page + "(&.*)?")).count();
  }

  /**
   * '7' opens the Goto form, whose item 1 is the page text field; the helper returns once the new
   * page is on screen.
   */
  static void goTo(int page) throws Exception {
    ((IssueViewer) Emu.display().getCurrent()).keyPressed('7');
    ((TextField) Emu.await(Form.class).get(1)).setString(String.valueOf(page));
    Emu.press("OK");
    Emu.showing(page);
  }

  @Test
  void pageIsCentredWithItsBorderAndBalloonsDrawTheirTails() throws Exception {
    IssueViewer viewer = open(TortabexMidlet.MODE_ONE);
    int[] rgb = Emu.paint(viewer);
    // Row 88 is the middle of the screen: border colours at x 20 to 22, and the page image
    // starting at x 23.
    int row = 88 * 176;
    assertEquals(0x000064, rgb[row + 20]);
    assertEquals(0x7878FA, rgb[row + 21]);
    assertEquals(0x000000, rgb[row + 22]);
    assertEquals(PAGE_ONE, rgb[row + 23]);
    // Pointed tail: black at its tip at (88, 55), the box below it.
    viewer.keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    rgb = Emu.paint(viewer);
    assertEquals(0x000000, rgb[55 * 176 + 88]);
    assertEquals(PAGE_ONE, rgb[52 * 176 + 88]);
    // The box starts below the tip: 12 for the tail, then 4 into the white box.
    assertEquals(0xFFFFFF, rgb[(55 + 12 + 4) * 176 + 88]);
    // No tail, rounded box at (44, 33): its corner is left out, its top edge is black.
    viewer.keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    rgb = Emu.paint(viewer);
    assertEquals(PAGE_ONE, rgb[33 * 176 + 44]);
    assertEquals(0x000000, rgb[33 * 176 + 52]);
    // Above the black top edge the page shows again, so the box has no tail.
    assertEquals(PAGE_ONE, rgb[32 * 176 + 52]);
    // Circle tail: a white circle around the tip.
    while (Emu.page(viewer) == 1) {
      viewer.keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    }
    Emu.showing(2).keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    rgb = Emu.paint(viewer);
    assertEquals(0xFFFFFF, rgb[55 * 176 + 88]);
  }

  @Test
  void keysStepThroughLayoutsBalloonsAndPagesUpToThePreviewEnd() throws Exception {
    IssueViewer viewer = open(TortabexMidlet.MODE_ONE);
    // LEFT with no balloon selected on the first page stays at balloon 0.
    viewer.keyPressed(viewer.getKeyCode(Canvas.LEFT));
    assertEquals(0, balloon(viewer));
    viewer.keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    // RIGHT then DOWN each step one balloon forward, reaching the long second balloon.
    viewer.keyPressed(viewer.getKeyCode(Canvas.DOWN));
    assertEquals(2, balloon(viewer));
    int layouts = ((Vector<?>) Emu.field(viewer, "balloonLayouts")).size();
    assertTrue(layouts > 2, "layouts " + layouts);
    // '6' steps through this balloon's layouts before it moves on to page 2.
    for (int i = 1; i < layouts; i++) {
      viewer.keyPressed('6');
      assertEquals(i, layoutIndex(viewer));
    }
    viewer.keyPressed('6');
    Emu.showing(2);
    assertEquals(0, balloon(viewer));
    // Back from page 2 opens page 1 on its last balloon, then steps back through the balloons.
    viewer.keyPressed('4');
    Emu.showing(1);
    assertEquals(2, balloon(viewer));
    viewer.keyPressed(viewer.getKeyCode(Canvas.UP));
    assertEquals(1, balloon(viewer));
    viewer.keyPressed(viewer.getKeyCode(Canvas.LEFT));
    assertEquals(1, Emu.page(viewer));
    goTo(2);
    // Page 2's one balloon takes the first '6'; the second would open page 3, which lies past the
    // preview of 2, so an alert shows and the viewer stays on page 2.
    viewer.keyPressed('6');
    viewer.keyPressed('6');
    assertEquals("This is the end of the preview. We hope you have enjoyed it.", Emu.alert());
    assertEquals(2, Emu.page(Emu.await(IssueViewer.class)));
  }

  @Test
  void lastPageShowsTheEndOfTheIssue() throws Exception {
    open(TortabexMidlet.MODE_TWO);
    // Page 3 has no balloons, so one '6' runs past the last page.
    goTo(3);
    ((IssueViewer) Emu.display().getCurrent()).keyPressed('6');
    assertEquals("This is the end of the issue.", Emu.alert());
  }

  @Test
  void fireAndFiveShowOrHideTheBalloon() throws Exception {
    IssueViewer viewer = open(TortabexMidlet.MODE_ONE);
    viewer.keyPressed('6');
    // (88, 71) lies inside the first balloon's box, white while it shows and page-coloured once
    // FIRE hides it.
    assertEquals(0xFFFFFF, Emu.paint(viewer)[71 * 176 + 88]);
    viewer.keyPressed(viewer.getKeyCode(Canvas.FIRE));
    assertEquals(PAGE_ONE, Emu.paint(viewer)[71 * 176 + 88]);
    viewer.keyPressed('5');
    assertEquals(0xFFFFFF, Emu.paint(viewer)[71 * 176 + 88]);
  }

  @Test
  void gotoWarnsOfABadNumberAndJumpsToAGoodOne() throws Exception {
    open(TortabexMidlet.MODE_TWO);
    Emu.press("Goto");
    Form form = Emu.await(Form.class);
    assertEquals("Current Page: 1", ((StringItem) form.get(0)).getText());
    // An empty field and a 4 both fail the 1 to 3 range with the same alert, and the form comes
    // back after each.
    Emu.press("OK");
    assertEquals("Please enter a valid page number: 1 thru 3.", Emu.alert());
    ((TextField) Emu.await(Form.class).get(1)).setString("4");
    Emu.press("OK");
    assertEquals("Please enter a valid page number: 1 thru 3.", Emu.alert());
    Emu.await(Form.class);
    Emu.press("Cancel");
    Emu.await(IssueViewer.class);
    goTo(3);
  }

  @Test
  void cycleFontStepsThroughFiveFontsAndRewrapsTheBalloon() throws Exception {
    IssueViewer viewer = open(TortabexMidlet.MODE_ONE);
    viewer.keyPressed('6');
    Object first = Emu.field(viewer, "font");
    int height = ((TextLayout) ((Vector<?>) Emu.field(viewer, "balloonLayouts")).elementAt(0)).lineHeight;
    // The command and '9' each step one font; two steps must change the font and raise the line
    // height, and three more make five, which brings back the first font.
    Emu.press("Cycle Font");
    viewer.keyPressed('9');
    assertNotEquals(first, Emu.field(viewer, "font"));
    TextLayout large = (TextLayout) ((Vector<?>) Emu.field(viewer, "balloonLayouts")).elementAt(0);
    assertTrue(large.lineHeight > height, large.lineHeight + " > " + height);
    for (int i = 0; i < 3; i++) {
      viewer.keyPressed('9');
    }
    assertSame(first, Emu.field(viewer, "font"));
  }

  @Test
  void helpShowsTheKeysAndBackReturns() throws Exception {
    IssueViewer viewer = open(TortabexMidlet.MODE_ONE);
    Emu.press("Help");
    String help = ((StringItem) Emu.await(Form.class).get(0)).getText();
    assertTrue(help.contains("7 = Goto Page") && help.contains("0 = Exit"), help);
    Emu.press("Back");
    assertSame(viewer, Emu.await(IssueViewer.class));
  }

  @Test
  void zeroShowsTheMenuWhoseExitEndsTheMidlet() throws Exception {
    open(TortabexMidlet.MODE_ONE).keyPressed('0');
    Emu.await(Form.class);
    Emu.press("Exit");
    Emu.await("exit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof TortabexMidlet));
  }

  @Test
  void pauseCancelsTheRetryTimer() throws Exception {
    // A stale uk makes the server answer with an error, after which a reload timer is set; the
    // viewer is taken from the loading screen's listener field because the loading screen is what
    // shows.
    Emu.launch(TortabexMidlet.MODE_ZERO, "sid", "s", "isid", "view", "uk", "stale");
    IssueViewer viewer = Emu.await(IssueViewer.class.getSimpleName(), () -> {
      Object current = Emu.display().getCurrent();
      return current instanceof ProgressCanvas ? (IssueViewer) Emu.field(current, "listener") : null;
    });
    Emu.await("retry timer", () -> Emu.field(viewer, "reloadTimer"));
    // Pausing must cancel that timer: a second later only the first Issue request has been sent.
    MIDletBridge.getMIDletAccess().pauseApp();
    Thread.sleep(1000);
    assertEquals(1, Emu.requests("Issue.a").size());
  }
}
