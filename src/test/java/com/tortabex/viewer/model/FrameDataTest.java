/*
 * Feeds a made-up Balloon answer straight into FrameData.handleResponse and checks how its records
 * form balloons. In this answer an empty record opens a balloon, and each Total record gives how
 * many of the following records belong to one group; within a balloon the last text and the last
 * shape are the ones kept.
 */
package com.tortabex.viewer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.tortabex.viewer.request.ViewerRequest;
import com.tortabex.viewer.request.ViewerRequestTest;

/** How a balloon answer's records are grouped into balloons. */
class FrameDataTest {
  /**
   * One record element named R holding the given field elements.
   */
  static String record(String fields) {
    return "<r n=\"R\">" + fields + "</r>";
  }

  static String total(int count) {
    return record("<f n=\"Total\">" + count + "</f>");
  }

  static String shape(int x, int tail) {
    return record("<f n=\"BalloonShapeTypeId\">1</f><f n=\"X\">" + x + "</f><f n=\"Y\">9</f>"
        + "<f n=\"TailTypeId\">" + tail + "</f><f n=\"TailPositionTypeId\">3</f>");
  }

  @Test
  void eachBalloonTakesItsTextsAndShapesKeepingTheLastOfEach() throws Exception {
    FrameData frame = new FrameData();
    // First balloon: two texts, then one shape; second: one text, then two shapes, so "second"
    // with x 5 and "third" with x 7 are kept.
    ViewerRequest request = ViewerRequestTest.answered("Balloon.a?a=0", "<bem><rtype>1</rtype><rtext>ok</rtext>"
        + record("") + total(2) + record("<f n=\"Text\">first</f>") + record("<f n=\"Text\">second</f>")
        + total(1) + shape(5, 1)
        + record("") + total(1) + record("<f n=\"Text\">third</f>") + total(2) + shape(6, 2) + shape(7, 4)
        + "</bem>");
    frame.handleResponse(request, ViewerRequestTest.LISTENER);
    assertEquals(2, frame.getBalloons().size());
    BalloonData one = (BalloonData) frame.getBalloons().elementAt(0);
    BalloonData two = (BalloonData) frame.getBalloons().elementAt(1);
    assertEquals("second", one.getText());
    assertEquals(5, one.getX());
    assertEquals(1, one.getTailTypeId());
    assertEquals("third", two.getText());
    assertEquals(7, two.getX());
    assertEquals(4, two.getTailTypeId());
    // A Total of 1 that no record follows ends the answer early and throws
    // ArrayIndexOutOfBoundsException.
    ViewerRequest cut = ViewerRequestTest.answered("Balloon.a?a=0", "<bem>" + record("") + total(1) + "</bem>");
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> new FrameData().handleResponse(cut, ViewerRequestTest.LISTENER));
  }
}
