/*
 * Issue record that owns the vector of frames, created empty at construction so callers can append
 * to it; it reads the full and preview frame counts from its own fields.
 */
package com.tortabex.viewer.model;

import com.tortabex.viewer.request.RequestListener;
import com.tortabex.viewer.request.ResponseHandler;
import com.tortabex.viewer.request.ViewerRequest;
import com.tortabex.viewer.request.WrappedException;

import java.util.Vector;

public class IssueData extends NamedRecord implements ResponseHandler {
  private Vector frames = null;


  public IssueData() {
    super("IssueData");
    this.frames = new Vector();
  }

  public int getFrameCount() { return this.getInt(DataKeys.frameCount); }
  public int getPreviewFrameCount() { return this.getInt(DataKeys.previewFrames); }
  public Vector getFrames() { return this.frames; }



  /**
   * Replies passed here are ignored and no listener is notified.
   */
  public void handleResponse(ViewerRequest request, RequestListener listener) throws WrappedException {  }

}
