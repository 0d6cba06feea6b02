/*
 * Builds the issue request and, when its reply comes back, turns the first parsed record into a
 * fresh IssueData with one empty FrameData per frame, then tells the listener.
 */
package com.tortabex.viewer.model;

import com.tortabex.viewer.IssueViewer;
import com.tortabex.viewer.request.RequestListener;
import com.tortabex.viewer.request.ResponseHandler;
import com.tortabex.viewer.request.ViewerRequest;
import com.tortabex.viewer.request.WrappedException;

import java.util.Vector;

public class IssueLoader implements ResponseHandler {
  private IssueData issueData = null;


  public IssueData getIssueData() { return this.issueData; }


  public ViewerRequest requestIssue(IssueViewer viewer, String guid) {
    ViewerRequest request = new ViewerRequest(viewer, "Issue.a?a=0", this, viewer);
    request.setParam("isid", guid);
    return request;
  }



  public void handleResponse(ViewerRequest request, RequestListener listener) throws WrappedException {
    // Cancelled requests return here without notifying the listener.
    if(request.isCancelled()) return;
    if(request.getPath().equals("Issue.a?a=0")) { parseIssue(request, listener); }
  }


  private void parseIssue(ViewerRequest request, RequestListener listener) throws WrappedException {
    Vector vector = request.parseRecords();
    if(vector != null) {
      // Each parse replaces the previous IssueData; a null parse keeps the old one, but the
      // listener is still notified.
      this.issueData = new IssueData();
      this.issueData.copyFrom((NamedRecord)vector.elementAt(0));

      int count = 0;
      // When the session is in preview, only the preview frame count is used, so
      // fewer placeholder frames may be built.
      if(request.getSession().isPreview()) { count = this.issueData.getPreviewFrameCount(); }
      else { count = this.issueData.getFrameCount(); }
      // Example: a preview session with a preview count of 3 adds three placeholder frames
      // whatever the full frame count is; a count of 0 or less adds none.
      for(int i=0; i<count; i++) {
        FrameData data = new FrameData();
        this.issueData.getFrames().addElement(data);
      }
    }
    listener.onFinished(request);
  }

}
