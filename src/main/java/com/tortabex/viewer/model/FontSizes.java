/*
 * Maps a width and height to a pair of font sizes by thresholds, then picks one entry of the pair
 * by level.
 */
package com.tortabex.viewer.model;

public class FontSizes {

  public static int[] getFontSizes(int w, int h) {
    // Both sides must exceed each threshold, so the smaller side decides: 200 by 150 passes 125
    // but not 175 and gets {10, 12}.
    if(w>100 && h>100) {
      if(w>125 && h>125) {
        if(w>175 && h>175) {
          if(w>320 && h>320) {
            return new int[] { 14, 18 };
          } else {
            return new int[] { 12, 15 };
          }
        } else {
          return new int[] { 10, 12 };
        }
      } else {
        return new int[] { 8, 10 };
      }
    } else {
      return new int[] { 6, 10 };
    }
  }



  public static int getFontSize(int w, int h, int fontNumber, int typeNumber) {
    int size = 0;
    int[] sizes = getFontSizes(w, h);
    switch(fontNumber) {
      case Codes.levelOne:
        size = sizes[0];
        // only the first level is enlarged for the even types
        switch(typeNumber) {
          case Codes.typeTwo: ;
          case Codes.typeFour: ;
          case Codes.typeSix: ;
          case Codes.typeEight:
            // For 200 by 150 this gives 10 + 280 / 100 = 12 with integer division; at or below 100
            // a fixed 3 is added, so 6 becomes 9.
            if(w>100 && h>100) size += (size * 28) / 100;
            else size += 3;
            break;
          default: break;
        }
        break;
      case Codes.levelTwo: size = sizes[1]; break;
      // Any other level leaves size at 0.
      default: break;
    }
    return size;
  }


}
