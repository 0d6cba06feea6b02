/*
 * Holds one frame's image and its balloons and builds the two requests that fetch them, passing
 * itself as the handler of each. handleResponse dispatches on the request path: the balloon reply
 * becomes BalloonData objects, the frame reply an Image, and the listener's onFinished follows.
 */
package com.tortabex.viewer.model;

import com.tortabex.viewer.IssueViewer;
import com.tortabex.viewer.request.RequestListener;
import com.tortabex.viewer.request.ResponseHandler;
import com.tortabex.viewer.request.ViewerRequest;
import com.tortabex.viewer.request.WrappedException;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class FrameData extends NamedRecord implements ResponseHandler {
  private Image frameImage = null;
  private Vector balloons = null;


  public FrameData() { super("FrameData"); }

  public Vector getBalloons() { return this.balloons; }


  /**
   * Builds and returns the balloon request with the issue, frame number, image size, display size
   * and layout type as parameters.
   */
  public ViewerRequest requestBalloons(IssueViewer viewer, String issueGuid, int frameNum, int imgW, int imgH, int dispW, int dispH, int layoutType) {
    ViewerRequest request = new ViewerRequest(viewer, "Balloon.a?a=0", this, viewer);
    request.setParam("isid", issueGuid);
    request.setParam("fn", frameNum);
    request.setParam("iw", imgW);
    request.setParam("ih", imgH);
    request.setParam("dw", dispW);
    request.setParam("dh", dispH);
    request.setParam("ltid", layoutType);
    return request;
  }


  public Image getFrameImage() { return this.frameImage; }


  public ViewerRequest requestFrame(IssueViewer viewer, String issueGuid, int frameNum, int width, int height) {
    ViewerRequest request = new ViewerRequest(viewer, "Frame.a?a=1", this, viewer);
    request.setParam("isid", issueGuid);
    request.setParam("fn", frameNum);
    request.setParam("dw", width);
    request.setParam("dh", height);
    request.setParam("ibpp", "8");
    return request;
  }


  public void handleResponse(ViewerRequest request, RequestListener listener) throws WrappedException {
    // A cancelled request returns before any state changes and without calling the listener; a
    // path matching neither branch also notifies nobody.
    if(request.isCancelled()) return;
    if(request.getPath().equals("Balloon.a?a=0")) { parseBalloons(request, listener); }
    if(request.getPath().equals("Frame.a?a=1")) {
      // Decodes the whole response byte array with the platform image decoder, replacing any
      // previous frame image.
      this.frameImage = Image.createImage(request.getResponseBytes(), 0, request.getResponseBytes().length);
      listener.onFinished(request);
    }
  }




  private void parseBalloons(ViewerRequest request, RequestListener listener) throws WrappedException {
    Vector vector = request.parseRecords();
    if(vector != null) {
      // A null parse leaves the previous balloons in place; a non-null one replaces them, even
      // when it is empty.
      this.balloons = new Vector();
      if(vector.size() > 0) {
        int textCount, propCount;
        NamedRecord temp;

        // each balloon: its own record, a "Total" header with text records, then a "Total" header with shape records
        for(int index = 0, length = vector.size(); index < length; ) {
          BalloonData b = new BalloonData();

          b.copyFrom((NamedRecord)vector.elementAt(index));
          temp = (NamedRecord)vector.elementAt(++index);
          textCount = Integer.parseInt(temp.getString("Total"));
          index++;
          for(int j=0; j<textCount; j++) {
            b.setTextData((NamedRecord)vector.elementAt(index));
            index ++;
          }

          temp = (NamedRecord)vector.elementAt(index);
          propCount = Integer.parseInt(temp.getString("Total"));
          index++;
          for(int k=0; k<propCount; k++) {
            b.setBalloonProps((NamedRecord)vector.elementAt(index));
            index++;
          }

          balloons.addElement(b);
        }

      }
    }
    listener.onFinished(request);
  }


  /**
   * After release both getters return null until a new reply is handled.
   */
  public void release() {
    if(this.balloons != null) {
      this.balloons = null;
    }
    if(this.frameImage != null) {
      this.frameImage = null;
    }
  }

}
