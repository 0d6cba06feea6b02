/*
 * Holds static drawing helpers: screen size is read once from a throwaway ProgressCanvas made with
 * its int constructor, alerts stay up until dismissed and then switch to a given screen, and
 * fillTriangle fills a triangle by scanlines from integer Bresenham edge tables.
 */
package com.tortabex.viewer.util;

import com.tortabex.viewer.TortabexMidlet;
import com.tortabex.viewer.ProgressCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GfxUtil {
    /**
     * A value of -1 means not measured yet, and after the first call the cached size is returned.
     */
    private static int cachedHeight = -1;
    private static int cachedWidth = -1;

    public static int getCanvasHeight() {
        if(cachedHeight==-1) {
            cachedHeight = new ProgressCanvas(0).getHeight();
        }
        return cachedHeight;
    }

    public static int getCanvasWidth() {
        if(cachedWidth==-1) {
            cachedWidth = new ProgressCanvas(0).getWidth();
        }
        return cachedWidth;
    }

    public static void showAlert(TortabexMidlet app, AlertType type, String msg, Displayable next) {
        Alert alert = new Alert(null, msg, null, type);
        // With FOREVER the alert stays until the user dismisses it, and then the display moves to
        // next.
        alert.setTimeout(Alert.FOREVER);
        app.getDisplay().setCurrent(alert, next);
    }

    public static void showError(TortabexMidlet app, String msg, Displayable next, Exception e) {
        showAlert(app, AlertType.ERROR, msg, next);
    }

    public static void showWarning(TortabexMidlet app, String msg, Displayable next) {
        showAlert(app, AlertType.WARNING, msg, next);
    }

    public static void fillTriangle(Graphics gc, int x1,int y1, int x2,int y2, int x3,int y3) {
        // Sort vertices
        if (y2 < y1) { int tmp = x1; x1 = x2; x2 = tmp; tmp = y1; y1 = y2; y2 = tmp; }
        // These swaps sort the vertices so that y1 <= y2 <= y3, with the nested swap for a value
        // moved into the middle slot; for example ys 5,3,1 become 3,5,1, then 3,1,5, then 1,3,5.
        if (y3 < y2) { int tmp = x2; x2 = x3; x3 = tmp; tmp = y2; y2 = y3; y3 = tmp; if (y2 < y1) { tmp = x1; x1 = x2; x2 = tmp; tmp = y1; y1 = y2; y2 = tmp; } }

        int totalHeight = y3 - y1;
        // Rows are indexed relative to y1, with one slot for each row from y1 to y3 inclusive.
        int[] leftX = new int[totalHeight + 1];
        int[] rightX = new int[totalHeight + 1];

        // Rasterize edges separately (using simple Bresenham)
        rasterEdge(x1, y1, x2, y2, y1, leftX);
        // The two short edges run from top through the middle vertex to the bottom and share one
        // table, while the long edge fills the other, so each row gets one x from each side.
        rasterEdge(x2, y2, x3, y3, y1, leftX);
        rasterEdge(x3, y3, x1, y1, y1, rightX);

        for (int y = 0; y < totalHeight; y++) {
            int sx = leftX[y];
            int ex = rightX[y];

            // drawLine takes its endpoints in either order, so it does not matter which table
            // holds the smaller x.
            gc.drawLine(sx, y1+y, ex, y1+y);
        }
    }

    /**
     * Walks the line from (x0,y0) to (x1,y1) and stores x for each row visited in xTable[y -
     * startY]; in the shallow case several x steps share a row and the last one wins, so (0,0) to
     * (4,1) leaves row 0 at 1 and row 1 at 4.
     */
    private static void rasterEdge(int x0,int y0, int x1,int y1, int startY, int[] xTable) {
        int dx = (x1>=x0)?x1-x0:x0-x1;
        int sx = (x1>=x0)?1:-1;
        int dy = (y1>=y0)?y1-y0:y0-y1;
        int sy = (y1>=y0)?1:-1;

        int x = x0;
        int y = y0;
        int err0;

        if (dx>=dy) {
            err0 = (dy<<1) - dx;
            int derr0 = dy<<1;
            int derr1 = dx<<1;

            while (x != x1) {
                xTable[y - startY] = x;

                if (err0 >= 0) {
                    y += sy;
                    err0 -= derr1;
                }
                err0 += derr0;
                x += sx;
            }
        } else {
            // In the steep case y moves by one each step and x by at most one, so each row gets
            // exactly one entry.
            err0 = (dx<<1) - dy;
            int derr0 = dx<<1;
            int derr1 = dy<<1;

            while (y != y1) {
                xTable[y - startY] = x;

                if (err0 >= 0) {
                    x += sx;
                    err0 -= derr1;
                }
                err0 += derr0;
                y += sy;
            }
        }
        // The loops stop before reaching the endpoint, so its x is written here.
        xTable[y - startY] = x;
    }
}
