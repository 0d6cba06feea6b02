/*
 * Returns 3 unless both sides exceed 100, then 7 if either exceeds 320, else 5.
 */
package com.tortabex.viewer.model;

public class ScaleFactor {

  public static int computeScale(final int width, final int height) {
    if(width > 100 && height > 100) {
      if(width > 320 || height > 320) return 7;
      else return 5;
    } else return 3;
  }

}
