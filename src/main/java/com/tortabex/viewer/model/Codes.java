/*
 * Holds integer constants in five groups: single-bit values, type numbers one to eight, mode
 * values, levels and states.
 */
package com.tortabex.viewer.model;

public class Codes {
  /**
   * The bit values are distinct powers of two, so they can be ORed into one int and tested with
   * AND.
   */
  public static final int bitOne = 0x1;
  public static final int bitTwo = 0x2;
  public static final int bitFour = 0x4;
  public static final int bitEight = 0x8;

  public static final int typeOne = 0x1;
  public static final int typeTwo = 0x2;
  public static final int typeThree = 0x3;
  public static final int typeFour = 0x4;
  public static final int typeFive = 0x5;
  public static final int typeSix = 0x6;
  public static final int typeSeven = 0x7;
  public static final int typeEight = 0x8;


  public static final int modeOne = 1;
  public static final int modeTwo = 2;
  public static final int modeFour = 4;
  public static final int modeEight = 8;

  /**
   * FontSizes.getFontSize switches on these level values and on the even type values.
   */
  public static final int levelOne = 1;
  public static final int levelTwo = 2;

  public static final int stateOne = 1;
  public static final int stateTwo = 2;
  public static final int stateFour = 4;

}
