/*
 * Checks balloon text wrapping, triangle filling and the progress bar against MicroEmulator's own
 * fonts and images. The emulator is started once before all tests. Text cases go through
 * layouts(), which builds a BalloonData from name and value pairs and flattens
 * TextLayout.computeLines into one list of line strings per layout. Triangle and bar cases paint
 * into off-screen images and read the pixels back with getRGB.
 */
package com.tortabex.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tortabex.viewer.model.BalloonData;
import com.tortabex.viewer.model.NamedRecord;
import com.tortabex.viewer.text.TextLayout;
import com.tortabex.viewer.text.TextLine;
import com.tortabex.viewer.util.GfxUtil;

/** Text wrapping, the triangle fill and the loading bar, on the emulator's fonts and images. */
class DrawingTest {
  /**
   * Layout measures text with this font, so the tests size their boxes from its own stringWidth
   * and getHeight.
   */
  static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  /**
   * Launching with an empty isid brings up the emulator's display and fonts; alert() waits for the
   * alert that launch shows and dismisses it.
   */
  @BeforeAll
  static void phone() throws Exception {
    Emu.launch(TortabexMidlet.MODE_ONE, "isid", "");
    Emu.alert();
  }

  /** Lays out the text on a 100 x 100 image of a 176 x 176 screen, so the padding is 10. */
  static List<List<String>> layouts(String text, int x, int y, int tail, int position, int widthPct, int heightPct) {
    NamedRecord props = new NamedRecord("Shape");
    String[] values = {"X", "" + x, "Y", "" + y, "TailTypeId", "" + tail, "TailPositionTypeId", "" + position,
        "MaxWidthPct", "" + widthPct, "MaxHeightPct", "" + heightPct};
    for (int i = 0; i < values.length; i += 2) {
      props.put(values[i], values[i + 1]);
    }
    NamedRecord textData = new NamedRecord("Text");
    textData.put("Text", text);
    BalloonData balloon = new BalloonData();
    balloon.setBalloonProps(props);
    balloon.setTextData(textData);
    List<List<String>> layouts = new ArrayList<>();
    // Each TextLayout is one box's worth of lines; the 176, 176 pair is the screen size that the
    // padding of 10 follows from.
    for (Object layout : TextLayout.computeLines(Image.createImage(100, 100), balloon, FONT, 176, 176)) {
      List<String> lines = new ArrayList<>();
      for (Object line : ((TextLayout) layout).lines) {
        lines.add(((TextLine) line).text);
      }
      layouts.add(lines);
    }
    return layouts;
  }

  @Test
  void linesBreakAtSpacesCutLongWordsAndSplitByHeight() {
    // A line is measured with the space it starts with, then trimmed.
    int width = FONT.stringWidth(" aaa aaa") + 10;
    // Two line heights plus the padding of 10, so a layout holds two lines: four words fill the
    // first layout and the fifth starts a second.
    int twoLines = 2 * FONT.getHeight() + 10;
    assertEquals(List.of(List.of("aaa aaa", "aaa aaa"), List.of("aaa")),
        layouts("aaa aaa aaa aaa aaa", 0, 0, 4, 1, width, twoLines));
    // A spaceless word wider than the room is cut into pieces; the loop checks that each piece
    // fits in width - 10 and that adding the next piece's first letter would not, so every cut
    // comes as late as it can.
    List<String> cut = layouts("abcdefghijklmnopqrstuvwxyz", 0, 0, 4, 1, width, 100).get(0);
    assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", cut));
    assertTrue(cut.size() > 1);
    for (int i = 0; i < cut.size() - 1; i++) {
      assertTrue(FONT.stringWidth(cut.get(i)) <= width - 10, cut.get(i));
      assertTrue(FONT.stringWidth(cut.get(i) + cut.get(i + 1).charAt(0)) > width - 10, cut.get(i));
    }
    // "m" is wider than "W", the narrowest room a balloon gets: each still takes a line.
    assertEquals(List.of(List.of("m", "m")),
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> layouts("mm", 0, 0, 4, 1, 1, 100)));
  }

  @Test
  void tailPositionLimitsTheRoomOnItsSide() {
    String text = "aaa aaa aaa aaa aaa aaa aaa aaa aaa aaa";
    // With a tail of 12 on a 100 x 100 image, a tip at 30 leaves 58 on its far side and 18 on its near side.
    assertEquals(layouts(text, 30, 30, 1, 7, 100, 100), layouts(text, 70, 30, 1, 3, 100, 100));
    assertEquals(layouts(text, 30, 30, 1, 1, 100, 100), layouts(text, 30, 70, 1, 5, 100, 100));
    // Position 5 at y 30 leaves too little height for a second line, so every layout holds one
    // line and there are more layouts than with position 1.
    List<List<String>> above = layouts(text, 30, 30, 1, 5, 100, 100);
    assertTrue(above.size() > layouts(text, 30, 30, 1, 1, 100, 100).size());
    assertTrue(above.stream().allMatch(lines -> lines.size() == 1), above.toString());
    // Position 3 at x 30 leaves the 18 side as width, 8 after padding, so the first line holds
    // fewer than three letters.
    List<List<String>> left = layouts(text, 30, 30, 1, 3, 100, 100);
    assertTrue(left.get(0).get(0).length() < 3, left.toString());
  }

  /**
   * Paints a black triangle on a fresh 40 x 40 image and returns its ARGB pixels row by row, so
   * (x, y) sits at y * 40 + x.
   */
  static int[] triangle(int... points) {
    Image image = Image.createImage(40, 40);
    Graphics g = image.getGraphics();
    g.setColor(0);
    GfxUtil.fillTriangle(g, points[0], points[1], points[2], points[3], points[4], points[5]);
    int[] rgb = new int[40 * 40];
    image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
    return rgb;
  }

  @Test
  void triangleFillsInsideItsEdgesWhateverTheVertexOrder() {
    // The vertices bound x >= 10, y >= 10, x + y <= 40: (12,12) and (27,11) are inside, while
    // (28,28), whose sum is 56, and (32,12), past x 30, stay white.
    int[] rgb = triangle(30, 10, 10, 10, 10, 30);
    assertEquals(0xFF000000, rgb[12 * 40 + 12]);
    assertEquals(0xFF000000, rgb[11 * 40 + 27]);
    assertEquals(0xFFFFFFFF, rgb[28 * 40 + 28]);
    assertEquals(0xFFFFFFFF, rgb[12 * 40 + 32]);
    assertArrayEquals(rgb, triangle(10, 30, 30, 10, 10, 10));
    assertArrayEquals(rgb, triangle(10, 10, 10, 30, 30, 10));
  }

  /**
   * Reads the pixel x into the bar and 5 below its top, with the alpha byte masked off.
   */
  static int barPixel(ProgressCanvas canvas, int x) {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    int[] rgb = new int[1];
    int barX = (Integer) Emu.field(canvas, "barX");
    image.getRGB(rgb, 0, 1, barX + x, (Integer) Emu.field(canvas, "barY") + 5, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  void barFillsToTheValueWhenTheSizeIsKnownAndRunsAMarqueeWhenNot() throws Exception {
    ProgressCanvas canvas = new ProgressCanvas((IssueViewer) null);
    // The filled length for 50 of 200 is a quarter of barMaxWidth; the pixel just before it has
    // the fill colour and the one at it the empty colour.
    int fill = (Integer) Emu.field(canvas, "barMaxWidth") * 50 / 200;
    canvas.setMaximum(200);
    canvas.setProgress(50);
    assertEquals(0xB4B4E6, barPixel(canvas, fill - 1));
    assertEquals(0x6464C8, barPixel(canvas, fill));
    // A maximum of 0 means no known size and starts the marquee; the await lasts until its
    // position has moved off 0.
    canvas.setMaximum(0);
    Emu.await("marquee", () -> (Integer) Emu.field(canvas, "pos") > 0);
    // Stopping first keeps pos steady while it is read; the lit run starts at pos, with the pixel
    // before it empty.
    canvas.stopAnimation();
    int pos = (Integer) Emu.field(canvas, "pos");
    assertEquals(0xB4B4E6, barPixel(canvas, pos));
    assertEquals(0x6464C8, barPixel(canvas, pos - 1));
    canvas.setMaximum(0);
    canvas.setProgress(10);
    // After the stop, a zero maximum and a new progress leave no timer running.
    assertNull(Emu.field(canvas, "timer"));
  }
}
