/*
 * Wraps one balloon's own record and keeps two further records, one of properties and one of text,
 * that a parser attaches through the setters; the getters read shape, size, position and tail
 * values from the properties record and the text from the text record.
 */
package com.tortabex.viewer.model;

public class BalloonData extends NamedRecord {
  private NamedRecord balloonProps = null;
  private NamedRecord textData = null;

  public BalloonData() {
    super("BalloonData");
  }

  /**
   * Each getter dereferences its record directly, so it throws NullPointerException until the
   * matching setter has run.
   */
  public int getShapeTypeId() { return this.balloonProps.getInt(DataKeys.balloonShapeTypeId); }
  public int getImageSizeTypeId() { return this.balloonProps.getInt(DataKeys.imageSizeTypeId); }
  public int getMaxWidthPct() { return this.balloonProps.getInt(DataKeys.maxWidthPct); }
  public int getMaxHeightPct() { return this.balloonProps.getInt(DataKeys.maxHeightPct); }
  public int getX() { return this.balloonProps.getInt(DataKeys.x); }
  public int getY() { return this.balloonProps.getInt(DataKeys.y); }
  public String getText() { return this.textData.getString(DataKeys.text); }


  public void setBalloonProps(NamedRecord rec) { this.balloonProps = rec; }
  public void setTextData(NamedRecord rec) { this.textData = rec; }
  public int getTailTypeId() { return this.balloonProps.getInt(DataKeys.tailTypeId); }
  public int getTailPositionTypeId() { return this.balloonProps.getInt(DataKeys.tailPositionTypeId); }
}
