package com.tortabex.viewer;

import com.tortabex.viewer.constants.Dimensions;
import com.tortabex.viewer.text.Strings;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loading screen with a text line and a bar that is either determinate (fill width from value/max)
 * or a marquee segment moved by a timer.
 */
public class ProgressCanvas extends Canvas {
    private IssueViewer listener;

    private String message = null;
    private int centerX;
    private int textY;
    private Font font;
    private int barX;
    private int barY;
    private int barMaxWidth;
    private int barHeight = 10;
    private int fillWidth = 0;
    private int maxValue = 0;

    // Progress animation fields
    private int pos;

    private int segmentWidth;
    private int step;
    private int direction = 0; // 0 = forward, 1 = backward

    private boolean indeterminate;
    private Timer timer;
    private ProgressTask task;
    private Command cancelCommand;

    // Duration of each animation step in milliseconds
    private static final int PERIOD = 50;

    /**
     * Does no setup; it only gives a Canvas whose width and height can be read.
     */
    public ProgressCanvas(int i) {
    }

    public ProgressCanvas(IssueViewer listener) {
        this.listener = listener;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        centerX = this.getWidth() / 2;
        textY = (this.getHeight() / 2) - font.getHeight();
        // Example: a 240-pixel screen gives a 168-pixel bar starting at x 36, a 21-pixel segment
        // and a 7-pixel step.
        barMaxWidth = (this.getWidth() * 70) / 100; // 70% of screen width
        barX = (this.getWidth() - barMaxWidth) / 2;
        barY = textY + font.getHeight() + 3;

        // Configure progress parameters
        segmentWidth = barMaxWidth / 8; // 1/8 of width
        step = segmentWidth / 3; // Controls movement speed

        indeterminate = true;

        cancelCommand = new Command(Strings.lookup("Cancel"), Command.SCREEN, 1);
        addCommand(cancelCommand);
        // Commands, including Cancel, go straight to the IssueViewer.
        this.setCommandListener(listener);
    }

    public void keyPressed(int i) {
      listener.keyPressed(i);
    }

    public void paint(Graphics g) {
        // clear screen
        g.setColor(Dimensions.backgroundRed, Dimensions.backgroundGreen, Dimensions.backgroundBlue);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // draw progress text
        if (message != null) {
            g.setColor(Dimensions.backgroundRed, Dimensions.backgroundGreen, Dimensions.backgroundBlue);
            g.fillRect(0, textY, this.getWidth(), font.getHeight());
            g.setFont(font);
            g.setColor(Dimensions.foregroundRed, Dimensions.foregroundGreen, Dimensions.foregroundBlue);
            g.drawString(message, centerX, textY, Graphics.HCENTER | Graphics.TOP);
        }

        // draw background of progress bar
        g.setColor(Dimensions.barRed, Dimensions.barGreen, Dimensions.barBlue);
        g.fillRect(barX, barY, barMaxWidth, barHeight);

        // draw foreground of progress bar
        g.setColor(Dimensions.foregroundRed, Dimensions.foregroundGreen, Dimensions.foregroundBlue);

        // Animated part of the bar
        if(indeterminate) {
            // Marquee style bar
            g.fillRect(barX + pos, barY, segmentWidth, barHeight);
        } else {
            // draw actual real progress width based on current value
            g.fillRect(barX, barY, fillWidth, barHeight);
        }
    }

    /**
     * Any value update stops the marquee for good, until setMaximum(0) is called again.
     */
    public void setProgress(int pos) {
      stopAnimation();

      indeterminate = false;
      if(maxValue > 0) {
        // Example: bar 168, max 200 and pos 50 give fill 42. pos above max draws past the bar end.
        this.fillWidth = (barMaxWidth * pos) / maxValue;
      } else {
        this.fillWidth = 0;
      }
      this.repaint();
    }

    /**
     * A max of 0 means the total is unknown and the marquee runs; any other max shows an empty
     * determinate bar.
     */
    public void setMaximum(int max) {
      if(max==0) {
        // start animation
        startAnimation();
        pos = 0;
        indeterminate = true;
      } else {
        indeterminate = false;
      }
      fillWidth = 0;
      maxValue = max;
      this.repaint();
    }
    
    /**
     * Ends the marquee timer once a request has finished or been cancelled.
     */
    public void reset() {
        stopAnimation();
    }

    public synchronized void setMessage( String message) {
        this.message = message;
        repaint();
    }

    /**
     * Stops any running timer first, so repeated calls never leave two timers moving pos.
     */
    public synchronized void startAnimation() {
        stopAnimation();

        // create new timer and task
        timer = new Timer();
        task = new ProgressTask(this);

        // start animation immediately with fixed period
        timer.schedule(task, 0, PERIOD);
    }

    /**
     * Cancels both task and timer. Without cancelling the timer its thread would keep the canvas
     * alive.
     */
    public void stopAnimation() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static class ProgressTask extends TimerTask {
        // Outer object reference
        private final ProgressCanvas canvas;

        public ProgressTask(ProgressCanvas canvas) {
            this.canvas = canvas;
        }

        /**
         * Runs on the timer thread and changes canvas fields without locking; paint reads them on
         * the UI thread.
         */
        public void run() {
            // Update position based on direction
            if (canvas.direction == 0) {
                // move right
                canvas.pos += canvas.step;

                // Check if we reached the right edge
                if (canvas.pos + canvas.segmentWidth > canvas.barMaxWidth) {
                    canvas.direction = 1;
                    // Clamped so the segment ends exactly at the bar end, then reverses.
                    canvas.pos = canvas.barMaxWidth - canvas.segmentWidth;
                }
            } else {
                // Move left
                canvas.pos -= canvas.step;

                // Check if we reached the left edge
                if (canvas.pos < 0) {
                    canvas.direction = 0;
                    canvas.pos = 0;
                }
            }

            // Request a repaint
            canvas.repaint(canvas.barX, canvas.barY, canvas.barMaxWidth, canvas.barHeight);
        }
    }
}
