/*
 * Pins the screen-size thresholds behind FontSizes and ScaleFactor through sample sizes just on
 * each side of them.
 */
package com.tortabex.viewer.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The screen-size thresholds behind font sizes and the scale factor. */
class SizesTest {

  @Test
  void fontSizesStepUpWhenBothSidesPassEachThreshold() {
    // A side of 100 keeps the smallest pair even though the other side is 400; both sides must
    // pass a threshold.
    assertArrayEquals(new int[] {6, 10}, FontSizes.getFontSizes(100, 400));
    assertArrayEquals(new int[] {8, 10}, FontSizes.getFontSizes(101, 125));
    assertArrayEquals(new int[] {10, 12}, FontSizes.getFontSizes(400, 150));
    assertArrayEquals(new int[] {12, 15}, FontSizes.getFontSizes(176, 320));
    assertArrayEquals(new int[] {14, 18}, FontSizes.getFontSizes(321, 321));
  }

  @Test
  void levelOneGrowsForEvenTypesAndAnUnknownLevelIsZero() {
    // Level one at 321 x 321 gives 17 for type eight but 14 for type seven; level two gives 18,
    // the second of the pair.
    assertEquals(17, FontSizes.getFontSize(321, 321, Codes.levelOne, Codes.typeEight));
    assertEquals(14, FontSizes.getFontSize(321, 321, Codes.levelOne, Codes.typeSeven));
    assertEquals(9, FontSizes.getFontSize(100, 100, Codes.levelOne, Codes.typeTwo));
    assertEquals(18, FontSizes.getFontSize(321, 321, Codes.levelTwo, Codes.typeTwo));
    // A level of 3 is not known and gives 0.
    assertEquals(0, FontSizes.getFontSize(321, 321, 3, Codes.typeOne));
  }

  @Test
  void scaleIsThreeFiveOrSeven() {
    // Here the second side decides: 100 gives 3, 320 gives 5 and 321 gives 7.
    assertEquals(3, ScaleFactor.computeScale(400, 100));
    assertEquals(5, ScaleFactor.computeScale(101, 320));
    assertEquals(7, ScaleFactor.computeScale(101, 321));
  }
}
