/*
 * Collects the string keys under which fields are stored in records; model classes look values up
 * by these constants, so a changed value reads a different field.
 */
package com.tortabex.viewer.model;

public class DataKeys {
  /**
   * The balloon parser in FrameData reads its count headers under the literal key Total, which has
   * no constant here.
   */
  public static final String balloonCount = "BalloonCount";
  public static final String balloonData = "BalloonData";
  public static final String balloonGuid = "BalloonGuid";
  public static final String balloonShapeData = "BalloonShapeData";
  public static final String balloonShapeGuid = "BalloonShapeGuid";
  /**
   * Read by BalloonData.getShapeTypeId from the balloon's properties record, as are
   * imageSizeTypeId, maxWidthPct, maxHeightPct, the two tail keys, x and y.
   */
  public static final String balloonShapeTypeId = "BalloonShapeTypeId";
  public static final String balloonTextData = "BalloonTextData";
  public static final String balloonTextGuid = "BalloonTextGuid";
  public static final String balloonsLimit = "BalloonsLimit";
  public static final String createUserGuid = "CreateUserGuid";
  public static final String createDate = "CreateDate";
  public static final String description = "Description";
  public static final String emailAddress = "EmailAddress";
  /**
   * IssueData.getFrameCount reads this key, and IssueLoader builds that many placeholder frames
   * outside preview sessions.
   */
  public static final String frameCount = "FrameCount";
  public static final String frameData = "FrameData";
  public static final String frameGuid = "FrameGuid";
  public static final String frameImageData = "FrameImageData";
  public static final String frameImageGuid = "FrameImageGuid";
  public static final String framesLimit = "FramesLimit";
  public static final String height = "Height";
  public static final String imageData = "ImageData";
  public static final String imageGuid = "ImageGuid";
  public static final String imageSizeTypeId = "ImageSizeTypeId";
  public static final String issueData = "IssueData";
  public static final String issueGuid = "IssueGuid";
  public static final String issueImageData = "IssueImageData";
  public static final String issueImageGuid = "IssueImageGuid";
  public static final String issueName = "IssueName";
  public static final String issueTextData = "IssueTextData";
  public static final String issueTextGuid = "IssueTextGuid";
  public static final String languageName = "LanguageName";
  public static final String lastAccessDate = "LastAccessDate";
  public static final String languageTypeId = "LanguageTypeId";
  public static final String maxWidthPct = "MaxWidthPct";
  public static final String maxHeightPct = "MaxHeightPct";
  public static final String name = "Name";
  public static final String rowStateTypeId = "RowStateTypeId";
  public static final String seqOrder = "SeqOrder";
  public static final String sessionId = "SessionId";
  public static final String summary = "Summary";
  public static final String tailPositionTypeId = "TailPositionTypeId";
  public static final String tailTypeId = "TailTypeId";
  /**
   * BalloonData.getText reads this key from the text record, not from the properties record.
   */
  public static final String text = "Text";
  /**
   * Read by IssueData.getPreviewFrameCount; it replaces the frame count when the session is in
   * preview.
   */
  public static final String previewFrames = "PreviewFrames";
  public static final String updateUserGuid = "UpdateUserGuid";
  public static final String url = "Url";
  public static final String updateDate = "UpdateDate";
  public static final String usageKey = "UsageKey";
  public static final String userGuid = "UserGuid";
  /**
   * The balloon position is read as ints under these single uppercase letters.
   */
  public static final String x = "X";
  public static final String y = "Y";
  public static final String width = "Width";
}
