/*
 * Shows an issue on a MIDP canvas one frame at a time, with the selected speech balloon's text
 * drawn in a box and tail over the frame image. reloadIssue requests the issue through an
 * IssueLoader, and onFinished dispatches each finished request by its path. loadVisibleImages then
 * fetches the first page that lacks its image or balloons, searching a memory-sized window around
 * the current page; it runs a frame request and then a balloon request, one after another, through
 * balloonTask. A ProgressCanvas stands in while the current page is missing, and goToPage shows
 * the canvas again once that page's balloon request finishes. Keys and commands call goForward and
 * goBack, which step through a balloon's text layouts, then the page's balloons, then the pages.
 */
package com.tortabex.viewer;

import com.tortabex.viewer.util.GfxUtil;
import com.tortabex.viewer.constants.Dimensions;
import com.tortabex.viewer.model.BalloonData;
import com.tortabex.viewer.model.FontSizes;
import com.tortabex.viewer.model.FrameData;
import com.tortabex.viewer.model.IssueData;
import com.tortabex.viewer.model.IssueLoader;
import com.tortabex.viewer.model.ScaleFactor;
import com.tortabex.viewer.request.RequestListener;
import com.tortabex.viewer.request.ServerErrorException;
import com.tortabex.viewer.request.ServiceException;
import com.tortabex.viewer.request.ViewerRequest;
import com.tortabex.viewer.request.WrappedException;
import com.tortabex.viewer.text.Strings;
import com.tortabex.viewer.text.TextLayout;
import com.tortabex.viewer.text.TextLine;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * It is the command listener for its own commands and for those of the goto-page and help forms,
 * and it also checks for the loading screen as a source. It is the request listener for every
 * issue, frame and balloon request it starts. commandAction tells its sources apart by identity,
 * and onFinished tells requests apart by their path.
 */
public class IssueViewer extends Canvas implements CommandListener, RequestListener {
    public static final int STATE_READY = 1;
    /**
     * This is the number of pages kept loaded before the current one. It is static, so every
     * viewer shares the value configureCache last wrote; the initial 1 and 2 hold only until the
     * first viewer is built.
     */
    private static int cacheBehind = 1;
    /**
     * This is the number of pages after the current one that loadVisibleImages keeps and
     * prefetches.
     */
    private static int cacheAhead = 2;
    private TortabexMidlet midlet;
    private String sessionId;
    private String userKey;
    private String issueId;
    /**
     * When true, navigation and the goto range stop at the issue's preview frame count instead of
     * its full frame count.
     */
    private boolean preview;
    private String zone;
    private ProgressCanvas loadingScreen;
    private IssueLoader loader;
    private IssueData issue;
    /**
     * This is the current page, 1-based, as pageAt expects.
     */
    private int pageIndex;
    /**
     * A value of 0 means no balloon is shown on the page; any other value is a 1-based index into
     * the page's balloons.
     */
    private int balloonIndex;
    /**
     * This is the inner margin between a balloon's border and its text, taken from ScaleFactor for
     * this screen size. doublePadding adds it on both sides of the box.
     */
    private int padding;
    private int doublePadding;
    /**
     * These hold the screen offset of the current image's top-left corner, set by goToPage.
     * paintOverlay works in image coordinates and adds them when drawing.
     */
    private int imageX;
    private int imageY;
    /**
     * It stays within 0 to 4 when stepped by cycleFont, and it selects one of the fonts in
     * setFontStyle.
     */
    private int fontIndex;
    private Font font;
    private Command cycleFontCommand;
    private Command gotoCommand;
    private Command helpCommand;
    private Form gotoForm;
    private StringItem currentPageItem;
    private TextField pageField;
    private Command okCommand;
    private Command cancelCommand;
    private Form helpForm;
    private StringItem helpItem;
    private Command backCommand;
    /**
     * This is the issue request. It is kept until onFinished sees an issue with frames, so
     * reloadIssue can restart it.
     */
    private ViewerRequest loadTask;
    private ViewerRequest frameTask;
    /**
     * This is the one running prefetch request: first a frame request from loadVisibleImages, then
     * the balloon request that startBalloonLoad puts in its place. Its page number tells
     * loadVisibleImages whether the page it wants is already on the way.
     */
    private ViewerRequest balloonTask;
    private Timer reloadTimer;
    private ReloadTask reloadTask;
    /**
     * goBack acts only while this is true. It becomes true on the first goForward or a goto, and
     * false when going back from the first balloon of page 1.
     */
    private boolean navigating;
    /**
     * goForward acts only after this is set, by a finished issue or frame request or by a goto.
     * Nothing in this class sets it back to false.
     */
    private boolean needsRefresh;
    /**
     * This selects which TextLayout of balloonLayouts is painted. goForward and goBack step it
     * before moving to another balloon.
     */
    private int layoutIndex;
    /**
     * These are the layouts built by TextLayout.computeLines for the selected balloon. They are
     * emptied in place whenever a balloon is selected.
     */
    private Vector balloonLayouts;
    /**
     * It is toggled by FIRE or key 5 and forced on by selectBalloon. paintOverlay draws nothing
     * while it is false.
     */
    private boolean showBalloons;

    /**
     * The constructor only sets up state and commands; no request is made until reloadIssue runs.
     * page and balloon set the starting position, but the finished balloon request for the current
     * page shows it through goToPage at balloon 0.
     */
    public IssueViewer(TortabexMidlet midlet, String sessionId, String userKey, String issueId, boolean preview, String zone, int page, int balloon, int fontIndex) {
        this.gotoForm = null;
        this.helpForm = null;
        this.navigating = false;
        this.needsRefresh = false;
        this.midlet = midlet;
        this.sessionId = sessionId;
        this.userKey = userKey;
        this.issueId = issueId;
        this.preview = preview;
        this.zone = zone;
        this.pageIndex = page;
        this.balloonIndex = balloon;
        this.fontIndex = fontIndex;
        // The font must be set before any balloon layout is built, because selectBalloon measures
        // the text with it.
        this.setFontStyle(this.fontIndex);
        // padding depends on the screen size read here. doublePadding is kept alongside it because
        // paintOverlay uses it throughout for box sizes and corner arcs.
        this.padding = ScaleFactor.computeScale(this.getWidth(), this.getHeight());
        this.doublePadding = this.padding * 2;
        // Help is given the BACK type while goto and cycle-font are ITEM commands at priority 2.
        // The command type is what a MIDP device uses to decide where to place each command.
        this.cycleFontCommand = new Command(Strings.lookup("CycleFont"), Command.ITEM, 2);
        this.helpCommand = new Command(Strings.lookup("Help"), Command.BACK, 1);
        this.gotoCommand = new Command(Strings.lookup("GotoPage"), Command.ITEM, 2);
        this.addCommand(this.helpCommand);
        this.addCommand(this.gotoCommand);
        this.addCommand(this.cycleFontCommand);
        this.setCommandListener(this);
        // A single loading screen is created here and reused for every request. It is shown
        // whenever the current page is not loaded.
        this.loadingScreen = new ProgressCanvas(this);
        // The cache sizes are fixed from the free memory at this moment, and they stay until
        // another viewer is built.
        this.configureCache();
    }

    /**
     * Identity checks choose the action. The loading screen is tested first, so any command on it
     * returns to the canvas and cancels every request. An exception that escapes a branch ends in
     * one generic error alert over the canvas.
     */
    public void commandAction(Command command, Displayable form) {
        try {
            int i;
            if (form == this.loadingScreen) {
                this.midlet.getDisplay().setCurrent(this);
                this.loadingScreen.reset();
                // cancelTasks also drops any scheduled reload and sets every request field to
                // null.
                this.cancelTasks();
            } else if (command == this.gotoCommand) {
                this.showGotoPageForm();
            } else if (command == this.okCommand) {
                try {
                    // A non-numeric or empty entry throws NumberFormatException, which the inner
                    // catch reports as an invalid page.
                    i = Integer.parseInt(this.pageField.getString());
                    // Preview mode limits the range to the preview frame count; otherwise it
                    // is the full frame count.
                    if (this.preview) {
                        if (i < 1 || i > this.issue.getPreviewFrameCount()) {
                            GfxUtil.showWarning(this.midlet, Strings.lookup("PageNumberInvalid") + ": 1 thru " + this.issue.getPreviewFrameCount() + ".", this.gotoForm);
                            // The warning returns to the form, which is still open, so another
                            // number can be entered.
                            return;
                        }
                    } else if (i < 1 || i > this.issue.getFrameCount()) {
                        GfxUtil.showWarning(this.midlet, Strings.lookup("PageNumberInvalid") + ": 1 thru " + this.issue.getFrameCount() + ".", this.gotoForm);
                        return;
                    }
                    // Both flags are set so that goBack and goForward work from the new page even
                    // if no key was pressed before.
                    this.navigating = true;
                    this.needsRefresh = true;
                    // This jumps to balloon 0 of the chosen page. If the current page is still
                    // loading while a request runs, goToPage ignores the call.
                    this.goToPage(i, 0);
                    // The form is discarded so that the next goto builds a fresh one.
                    this.gotoForm = null;
                } catch (Exception e) {
                    // This catch is reached on a parse failure, and also on any exception thrown
                    // from goToPage above; both show the same range warning over the form.
                    GfxUtil.showWarning(this.midlet, Strings.lookup("PageNumberInvalid") + ": 1 thru " + (this.preview ? this.issue.getPreviewFrameCount() : this.issue.getFrameCount()) + ".", this.gotoForm);
                }
            } else if (command == this.cancelCommand) {
                this.midlet.getDisplay().setCurrent(this);
                // Discarding the form here means it is rebuilt on the next goto, the same as after
                // OK.
                this.gotoForm = null;
            } else if (command == this.cycleFontCommand) {
                this.cycleFont();
            } else if (command == this.helpCommand) {
                this.showHelp();
            } else if (command == this.backCommand) {
                this.midlet.getDisplay().setCurrent(this);
                // Discarding the help form means showHelp builds it again next time.
                this.helpForm = null;
            }
        } catch (Exception e) {
            GfxUtil.showError(this.midlet, Strings.lookup("UnexpectedError"), this, e);
        }
    }

    /**
     * It steps through font indices 0 to 4 and then wraps to 0, so setFontStyle's case 5 is
     * reached only through the constructor's fontIndex. Reselecting the current balloon rebuilds
     * its layouts with the new font and restarts at its first layout. With balloon 0, nothing is
     * rebuilt.
     */
    private void cycleFont() {
        this.fontIndex++;
        if (this.fontIndex >= 5) {
            this.fontIndex = 0;
        }
        this.setFontStyle(this.fontIndex);
        this.selectBalloon(this.balloonIndex);
    }

    /**
     * It maps a 1-based page number into the issue's frame vector, so page 1 is element 0. It
     * returns null before the issue is loaded. A number outside 1 to the vector size makes
     * Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    private FrameData pageAt(int page) {
        if (this.issue == null) {
            return null;
        }
        return (FrameData) this.issue.getFrames().elementAt(page - 1);
    }

    public String getIssueId() {
        return this.issueId;
    }

    public boolean isPreview() {
        return this.preview;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getUserKey() {
        return this.userKey;
    }

    public String getZone() {
        return this.zone;
    }

    /**
     * It steps back in the reverse order of goForward: first through earlier layouts of the
     * balloon, then to the previous balloon, then to the previous page at its last balloon. At
     * balloon 0 or 1 on page 1 it clears navigating, so back keys do nothing until goForward or a
     * goto sets the flag again.
     */
    public void goBack() {
        if (this.navigating) {
            this.needsRefresh = true;
            if (this.layoutIndex > 0) {
                this.layoutIndex--;
                this.repaint();
            } else if (this.balloonIndex == 0 || this.balloonIndex == 1) {
                if (this.pageIndex == 1) {
                    this.navigating = false;
                    return;
                }
                this.navigating = true;
                // The previous page's balloon count becomes the target balloon, so a previous page
                // with 3 balloons is entered at balloon 3. If that page's balloons are not loaded,
                // it is entered at balloon 0.
                FrameData page = pageAt(this.pageIndex - 1);
                if (page.getBalloons() != null) {
                    this.goToPage(this.pageIndex - 1, page.getBalloons().size());
                } else {
                    this.goToPage(this.pageIndex - 1, 0);
                }
            } else {
                // Balloon 2 or higher steps to the balloon before it. selectBalloon restarts that
                // balloon at its first layout, not its last.
                this.selectBalloon(this.balloonIndex - 1);
            }
        }
    }

    /**
     * It advances one layout of the current balloon; past the last layout it goes to the next
     * balloon, and past the last balloon to balloon 0 of the next page. For example, at balloon
     * 2's last layout on page 3 with 2 balloons, balloon 3 exceeds 2, so it moves to page 4,
     * balloon 0. At the last page allowed it clamps pageIndex and, if that page is loaded, shows
     * an end alert and reselects its last balloon.
     */
    public void goForward() {
        if (this.needsRefresh) {
            this.navigating = true;
            // A null or empty layout list counts as being at the last layout, because size() - 1
            // is then -1.
            if (this.balloonLayouts == null || this.layoutIndex >= this.balloonLayouts.size() - 1) {
                FrameData page = pageAt(this.pageIndex);
                int newBalloonIndex = this.balloonIndex + 1;
                // A page whose balloons are not loaded is treated as having none, so forward moves
                // on to the next page.
                if (page.getBalloons() == null || newBalloonIndex > page.getBalloons().size()) {
                    if (this.preview) {
                        if (this.pageIndex >= this.issue.getPreviewFrameCount()) {
                            this.pageIndex = this.issue.getPreviewFrameCount();
                            // The alert and the reselect happen only when the last page is fully
                            // loaded; otherwise forward does nothing there.
                            if (!(page.getFrameImage() == null || page.getBalloons() == null)) {
                                GfxUtil.showAlert(this.midlet, AlertType.INFO, Strings.lookup("EndOfPreview"), this);
                                this.selectBalloon(page.getBalloons().size());
                            }
                            return;
                        }
                    } else if (this.pageIndex >= this.issue.getFrameCount()) {
                        this.pageIndex = this.issue.getFrameCount();
                        if (!(page.getFrameImage() == null || page.getBalloons() == null)) {
                            GfxUtil.showAlert(this.midlet, AlertType.INFO, Strings.lookup("EndOfIssue"), this);
                            this.selectBalloon(page.getBalloons().size());
                        }
                        return;
                    }
                    // goToPage may ignore this call while the current page is still loading, which
                    // leaves the position unchanged.
                    this.goToPage(this.pageIndex + 1, 0);
                    return;
                }
                this.selectBalloon(newBalloonIndex);
                return;
            }
            this.layoutIndex++;
            this.repaint();
        }
    }

    /**
     * It builds the form on first use, or after OK or Cancel has discarded it, and puts the valid
     * range in the field's label; that range is fixed when the form is built. Every showing
     * refreshes the current-page text and clears the field. The issue must already be loaded,
     * because the range is read from it.
     */
    private void showGotoPageForm() {
        if (this.gotoForm == null) {
            this.gotoForm = new Form(Strings.lookup("GotoPage"));
            this.currentPageItem = new StringItem(null, "");
            this.gotoForm.append(this.currentPageItem);
            if (this.preview) {
                // Input is limited to 3 digits.
                this.pageField = new TextField(Strings.lookup("EnterPageNumber") + ": 1 thru " + this.issue.getPreviewFrameCount() + ".", null, 3, TextField.NUMERIC);
            } else {
                this.pageField = new TextField(Strings.lookup("EnterPageNumber") + ": 1 thru " + this.issue.getFrameCount() + ".", null, 3, TextField.NUMERIC);
            }
            this.gotoForm.append(this.pageField);
            this.okCommand = new Command(Strings.lookup("Ok"), Command.OK, 1);
            this.cancelCommand = new Command(Strings.lookup("Cancel"), Command.CANCEL, 1);
            this.gotoForm.addCommand(this.okCommand);
            this.gotoForm.addCommand(this.cancelCommand);
            // The form's OK and Cancel commands come back to commandAction, which tells them apart
            // from the canvas commands by identity.
            this.gotoForm.setCommandListener(this);
        }
        this.midlet.getDisplay().setCurrent(this.gotoForm);
        this.currentPageItem.setText(Strings.lookup("CurrentPage") + ": " + this.pageIndex);
        this.pageField.setString("");
    }

    /**
     * It sizes the page cache by how many screen-sized images fit in free memory, minus 2, using
     * the screen's pixel count as the divisor. For example, a 240x320 screen gives 76800, and with
     * 500000 free, 500000 / 76800 = 6, minus 2 is 4, which gives 1 page behind and 2 ahead. Any
     * count outside 1 to 6 takes the default of 2 behind and 4 ahead.
     */
    public void configureCache() {
        int displayMaxSize = this.getWidth() * this.getHeight();
        // A collection runs first so that freeMemory is read after unreachable objects have had a
        // chance to be reclaimed.
        System.gc();
        // freeMemory returns a long, which is cast to int here.
        int freeMemory = (int) Runtime.getRuntime().freeMemory();
        // how many screen-sized images fit into free memory decides how many pages are cached
        int numberOfImages = (freeMemory / displayMaxSize) - 2;
        switch (numberOfImages) {
            case 1:
                cacheBehind = 0;
                cacheAhead = 0;
                break;
            case 2:
                cacheBehind = 0;
                cacheAhead = 1;
                break;
            case 3:
                cacheBehind = 1;
                cacheAhead = 1;
                break;
            case 4:
                cacheBehind = 1;
                cacheAhead = 2;
                break;
            case 5:
                cacheBehind = 1;
                cacheAhead = 3;
                break;
            case 6:
                cacheBehind = 2;
                cacheAhead = 3;
                break;
            default:
                cacheBehind = 2;
                cacheAhead = 4;
                break;
        }
        // These lines log the screen size, the free memory and the chosen cache sizes to standard
        // output.
        System.out.println("Display Width: " + this.getWidth());
        System.out.println("Display Height: " + this.getHeight());
        System.out.println("Max Image Size: " + this.getWidth() * this.getHeight());
        System.out.println("Free Memory: " + freeMemory);
        System.out.println("Cache Behind: " + cacheBehind);
        System.out.println("Cache Ahead: " + cacheAhead);
    }

    /**
     * On a device that maps a number key such as 4 or 6 to LEFT or RIGHT, the first switch handles
     * that key. The keyCode switch sees only keys whose game action matches none of the five
     * cases. Key 0 leaves for the main menu, 7 opens the goto form and 9 cycles the font.
     */
    public void keyPressed(int keyCode) {
        try {
            // game actions first, then the number keys
            switch (this.getGameAction(keyCode)) {
                // UP and LEFT go back, RIGHT and DOWN go forward, and FIRE shows or hides the balloon.
                case UP:
                    this.goBack();
                    return;
                case LEFT:
                    this.goBack();
                    return;
                case RIGHT:
                    this.goForward();
                    return;
                case DOWN:
                    this.goForward();
                    return;
                case FIRE:
                    this.showBalloons = !this.showBalloons;
                    this.repaint();
                    return;
                default:
                    switch (keyCode) {
                        case KEY_NUM0:
                            this.midlet.showMainMenu();
                            break;
                        case KEY_NUM4:
                            this.goBack();
                            break;
                        case KEY_NUM5:
                            this.showBalloons = !this.showBalloons;
                            this.repaint();
                            break;
                        case KEY_NUM6:
                            this.goForward();
                            break;
                        case KEY_NUM7:
                            this.showGotoPageForm();
                            break;
                        case KEY_NUM9:
                            this.cycleFont();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            // An exception from any handler is shown as a generic error over the canvas instead of
            // propagating out of keyPressed.
            GfxUtil.showError(this.midlet, Strings.lookup("UnexpectedError"), this, e);
        }
    }

    /**
     * It builds the help form once, with the HelpText string, and keeps it until the form's Back
     * command discards it.
     */
    private void showHelp() {
        if (this.helpForm == null) {
            this.helpForm = new Form(Strings.lookup("Help"));
            this.helpItem = new StringItem(null, Strings.lookup("HelpText"));
            this.helpForm.append(this.helpItem);
            this.backCommand = new Command(Strings.lookup("Back"), Command.BACK, 1);
            this.helpForm.addCommand(this.backCommand);
            this.helpForm.setCommandListener(this);
        }
        this.midlet.getDisplay().setCurrent(this.helpForm);
    }

    /**
     * Runs when a page image finishes: if that request is still the current one, requests the
     * page's balloons sized to the loaded image and the screen. The page number goes along with the
     * request.
     */
    private void startBalloonLoad(ViewerRequest task) {
        // A finished frame request that is no longer held in balloonTask, because
        // loadVisibleImages or cancelTasks replaced or cleared it, is ignored, and its balloons
        // are never requested.
        if (this.balloonTask == task) {
            this.loadingScreen.setMessage(Strings.lookup("BalloonsPage") + ": " + task.getPageNumber());
            this.loadingScreen.setMaximum(0);
            FrameData f = pageAt(task.getPageNumber());
            // getFrameImage must return an image here, since its width and height are read. From
            // this point balloonTask holds the balloon request instead of the frame request.
            this.balloonTask = f.requestBalloons(this, this.issue.getString("IssueGuid"), task.getPageNumber(), f.getFrameImage().getWidth(), f.getFrameImage().getHeight(), this.getWidth(), this.getHeight(), 1);
            this.balloonTask.setPageNumber(task.getPageNumber());
            this.balloonTask.start();
        }
    }

    /**
     * It keeps a window from pageIndex - cacheBehind (at least 1) to pageIndex + cacheAhead (at
     * most the frame count) and releases every page outside it. It then starts loading the first
     * page, from pageIndex to the window's end, that lacks its image or balloons. Each call starts
     * at most one request, and onFinished makes the next call. Pages behind pageIndex are kept if
     * loaded but are never fetched here. For example, with page 5, 1 behind, 2 ahead and 10
     * frames, pages 1 to 3 and 8 to 10 are released and pages 5 to 7 are checked in order.
     */
    private void loadVisibleImages() {
        int end;
        int i = this.pageIndex - cacheBehind;
        if (i < 1) {
            i = 1;
        }
        for (int pageNum = 1; pageNum < i; pageNum++) {
            pageAt(pageNum).release();
        }
        int releaseStart = this.pageIndex + cacheAhead + 1;
        if (releaseStart <= this.issue.getFrames().size()) {
            for (int pageNum = releaseStart; pageNum <= this.issue.getFrames().size(); pageNum++) {
                pageAt(pageNum).release();
            }
        }
        int preloadEnd = this.pageIndex + cacheAhead;
        if (preloadEnd > this.issue.getFrames().size()) {
            end = this.issue.getFrames().size();
        } else {
            end = preloadEnd;
        }
        for (int pageNum = this.pageIndex; pageNum <= end; pageNum++) {
            FrameData f = pageAt(pageNum);
            // A page counts as loaded only when both its image and its balloons are present.
            if (f.getFrameImage() == null || f.getBalloons() == null) {
                if (this.balloonTask != null && this.balloonTask.getPageNumber() == pageNum) {
                    // The running request already serves this page, so nothing new starts and
                    // later pages wait for it to finish.
                    return;
                }
                if (this.balloonTask == null || this.balloonTask.getPageNumber() != pageNum) {
                    // A request for any other page is cancelled first, so the first missing page
                    // from pageIndex onward takes over the single request slot.
                    if (this.balloonTask != null) {
                        this.balloonTask.cancel();
                        this.balloonTask = null;
                    }
                    this.loadingScreen.setMessage(Strings.lookup("ImagePage") + ": " + pageNum);
                    this.loadingScreen.setMaximum(0);
                    // The frame request is stored in balloonTask; when it finishes, onFinished
                    // passes it to startBalloonLoad.
                    this.balloonTask = f.requestFrame(this, this.issue.getString("IssueGuid"), pageNum, this.getWidth(), this.getHeight());
                    // The page number is stored on the request so that onFinished, onError and the
                    // check above can tell which page it serves.
                    this.balloonTask.setPageNumber(pageNum);
                    this.balloonTask.start();
                    return;
                }
            }
        }
    }

    /**
     * It dispatches on the request's path, after resetting the loading screen's progress for every
     * finished request. A finished issue request stores the IssueData and starts the prefetch. A
     * finished balloon request for the current page shows that page at balloon 0 through goToPage;
     * for any other page, the prefetch moves on to the next missing page.
     */
    public void onFinished(ViewerRequest task) {
        this.loadingScreen.reset();
        if (task.getPath().equals("Issue.a?a=0")) {
            this.issue = this.loader.getIssueData();
            // An issue with no frames leaves the loading screen showing a message and keeps
            // loadTask. No page is requested, and needsRefresh stays unset.
            if (this.issue.getFrameCount() == 0) {
                this.loadingScreen.setMessage(Strings.lookup("NoFrames"));
                return;
            }
            this.loadTask = null;
            this.frameTask = null;
            // The display stays on the loading screen shown by reloadIssue until the balloon
            // request for the current page finishes.
            this.loadVisibleImages();
            this.needsRefresh = true;
        }
        if (task.getPath().equals("Frame.a?a=0")) {
            this.frameTask = null;
            this.loadVisibleImages();
            this.needsRefresh = true;
        }
        if (task.getPath().equals("Frame.a?a=1")) {
            this.startBalloonLoad(task);
        }
        if (task.getPath().equals("Balloon.a?a=0")) {
            this.balloonTask = null;
            if (task.getPageNumber() == this.pageIndex) {
                // balloonTask was just cleared, so goToPage's guard lets this call through.
                this.goToPage(this.pageIndex, 0);
            } else {
                // The prefetch continues with the next missing page in the window.
                this.loadVisibleImages();
            }
        }
    }

    /**
     * It sorts failures by the cause inside a WrappedException. A ServiceException cause shows its
     * message and returns to the midlet's form. A ServerErrorException cause makes the wrapper's
     * message the new user key, saves it and schedules a reload. Any other error is reported, and
     * every request cancelled, only when it belongs to the current page; errors from prefetching
     * other pages go unreported.
     */
    public void onError(ViewerRequest request, Exception exception) {
        if (!(exception instanceof WrappedException) || !(((WrappedException) exception).getCause() instanceof ServiceException)) {
            if (!(exception instanceof WrappedException) || !(((WrappedException) exception).getCause() instanceof ServerErrorException)) {
                if (this.pageIndex == request.getPageNumber()) {
                    GfxUtil.showError(this.midlet, Strings.lookup("UnexpectedErrorRetreivingFrame"), this, exception);
                    this.cancelTasks();
                    return;
                }
                return;
            }
            try {
                // The wrapper's own message becomes the user key, not the message of its cause.
                this.userKey = exception.getMessage();
                this.midlet.saveUserKey(this.userKey);
                // The reload runs 500 ms later on a timer thread and starts over with a new
                // IssueLoader.
                this.scheduleReload();
            } catch (Exception e) {
                GfxUtil.showError(this.midlet, Strings.lookup("UnexpectedError"), this, e);
            }
        } else {
            GfxUtil.showError(this.midlet, exception.getMessage(), this.midlet.getForm(), null);
        }
    }

    public void onProgressMax(ViewerRequest task, int max) {
        this.loadingScreen.setMaximum(max);
    }

    public void onMessage(ViewerRequest task, String status) {
        this.loadingScreen.setMessage(status);
    }

    public void onProgress(ViewerRequest task, int progress) {
        this.loadingScreen.setProgress(progress);
    }

    /**
     * It clears the canvas to the background colour and draws the current image at the offset
     * goToPage computed. A black outline sits on the image's outermost pixels and a
     * border-coloured one just outside them. drawRect with width w - 1 covers exactly w pixels,
     * and the second outline, w + 1 wide from x - 1, frames those pixels. Without an image, only
     * the background is drawn.
     */
    public void paint(Graphics g) {
        g.setColor(Dimensions.backgroundRed, Dimensions.backgroundGreen, Dimensions.backgroundBlue);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        Image image = pageAt(this.pageIndex).getFrameImage();
        if (image != null) {
            g.drawImage(image, this.imageX, this.imageY, Graphics.LEFT | Graphics.TOP);
            g.setColor(0, 0, 0);
            g.drawRect(this.imageX, this.imageY, image.getWidth() - 1, image.getHeight() - 1);
            g.setColor(Dimensions.borderRed, Dimensions.borderGreen, Dimensions.borderBlue);
            g.drawRect(this.imageX - 1, this.imageY - 1, image.getWidth() + 1, image.getHeight() + 1);
            // The balloon is painted after the image and its borders so that it sits on top of
            // them.
            this.paintOverlay(g);
        }
    }

    /**
     * It draws the current layout of the selected balloon as a box with a tail inside the image.
     * With tail type 4, the balloon's point becomes the box's corner and no tail is drawn. For
     * other types the point is the tail's tip: gap is the tail length and radius is half of it.
     * The tip is clamped so the box fits, and the box goes on the side set by the tail position: 1
     * below, 3 left, 5 above, 7 right, 2 down-left, 4 up-left, 6 up-right, 8 down-right.
     */
    public void paintOverlay(Graphics g) {
        int boxX = 0;
        int boxY = 0;
        int anchorX = 0;
        int anchorY = 0;
        int gap = 0;
        int radius = 0;
        if (!this.showBalloons) {
            return;
        }
        if (this.balloonIndex == 0) {
            return;
        }
        FrameData page = pageAt(this.pageIndex);
        Image image = page.getFrameImage();
        if (image == null) {
            return;
        }
        if (page.getBalloons() == null) {
            return;
        }
        BalloonData balloon = (BalloonData) page.getBalloons().elementAt(this.balloonIndex - 1);
        // layoutIndex must lie within balloonLayouts; selectBalloon resets it to 0 whenever it
        // rebuilds the layouts.
        TextLayout layout = (TextLayout) this.balloonLayouts.elementAt(this.layoutIndex);
        if (balloon.getTailTypeId() == 4) {
            boxX = balloon.getX();
            boxY = balloon.getY();
        } else {
            anchorX = balloon.getX();
            anchorY = balloon.getY();
            // FontSizes gives the tail length in pixels for this screen and tail. The box is
            // placed this far from the anchor, and the clamps below use it to keep the box inside
            // the image.
            gap = FontSizes.getFontSize(this.getWidth(), this.getHeight(), balloon.getTailTypeId(), balloon.getTailPositionTypeId());
            radius = gap / 2;
            // Here is position 1 on a 200x150 image with a layout 80 wide and 30 high, lineHeight
            // 15, doublePadding 8, gap 10 and the balloon at (5, 140). anchorX rises to 10 and
            // anchorY drops to 150 - 33 = 117. The box lands at x = 10 - 44 = -34, y = 127. The
            // checks below then move it up by 15 to y = 112, and x becomes 1.
            switch (balloon.getTailPositionTypeId()) {
                case 1:
                    if (anchorX < gap) {
                        anchorX = gap;
                    }
                    if (anchorX > image.getWidth() - gap) {
                        anchorX = image.getWidth() - gap;
                    }
                    if (anchorY > image.getHeight() - (layout.lineHeight + this.doublePadding + gap)) {
                        anchorY = image.getHeight() - (layout.lineHeight + this.doublePadding + gap);
                    }
                    boxX = anchorX - ((layout.width + this.doublePadding) / 2);
                    boxY = anchorY + gap;
                    break;
                case 2:
                    // The anchor must leave room to its left for at least one character width, the
                    // padding and the tail.
                    if (anchorX < layout.charWidth + this.doublePadding + radius + 1) {
                        anchorX = layout.charWidth + this.doublePadding + radius + 1;
                    }
                    if (anchorY > image.getHeight() - (layout.lineHeight + this.doublePadding + radius)) {
                        anchorY = image.getHeight() - (layout.lineHeight + this.doublePadding + radius);
                    }
                    boxX = anchorX - (layout.width + this.doublePadding + radius);
                    boxY = anchorY + radius;
                    break;
                case 3:
                    if (anchorX < layout.charWidth + this.doublePadding + gap + 1) {
                        anchorX = layout.charWidth + this.doublePadding + gap + 1;
                    }
                    if (anchorY < gap) {
                        anchorY = gap;
                    }
                    if (anchorY > image.getHeight() - gap) {
                        anchorY = image.getHeight() - gap;
                    }
                    boxX = anchorX - (layout.width + this.doublePadding + gap);
                    boxY = anchorY - ((layout.height + this.doublePadding) / 2);
                    break;
                case 4:
                    if (anchorX < layout.charWidth + this.doublePadding + radius + 1) {
                        anchorX = layout.charWidth + this.doublePadding + radius + 1;
                    }
                    if (anchorY < layout.lineHeight + this.doublePadding + radius + 1) {
                        anchorY = layout.lineHeight + this.doublePadding + radius + 1;
                    }
                    boxX = anchorX - (layout.width + this.doublePadding + radius);
                    boxY = anchorY - (layout.height + this.doublePadding + radius);
                    break;
                case 5:
                    if (anchorX < gap) {
                        anchorX = gap;
                    }
                    if (anchorX > image.getWidth() - gap) {
                        anchorX = image.getWidth() - gap;
                    }
                    if (anchorY < layout.lineHeight + this.doublePadding + gap + 1) {
                        anchorY = layout.lineHeight + this.doublePadding + gap + 1;
                    }
                    boxX = anchorX - ((layout.width + this.doublePadding) / 2);
                    boxY = anchorY - (layout.height + this.doublePadding + gap);
                    break;
                case 6:
                    if (anchorX > image.getWidth() - (layout.charWidth + this.doublePadding + radius)) {
                        anchorX = image.getWidth() - (layout.charWidth + this.doublePadding + radius);
                    }
                    if (anchorY < layout.lineHeight + this.doublePadding + radius + 1) {
                        anchorY = layout.lineHeight + this.doublePadding + radius + 1;
                    }
                    boxX = anchorX + radius;
                    boxY = anchorY - (layout.height + this.doublePadding + radius);
                    break;
                case 7:
                    if (anchorX > image.getWidth() - (layout.charWidth + this.doublePadding + gap)) {
                        anchorX = image.getWidth() - (layout.charWidth + this.doublePadding + gap);
                    }
                    if (anchorY < gap) {
                        anchorY = gap;
                    }
                    if (anchorY > image.getHeight() - gap) {
                        anchorY = image.getHeight() - gap;
                    }
                    boxX = anchorX + gap;
                    boxY = anchorY - ((layout.height + this.doublePadding) / 2);
                    break;
                case 8:
                    if (anchorX > image.getWidth() - (layout.charWidth + this.doublePadding + radius)) {
                        anchorX = image.getWidth() - (layout.charWidth + this.doublePadding + radius);
                    }
                    if (anchorY > image.getHeight() - (layout.lineHeight + this.doublePadding + radius)) {
                        anchorY = image.getHeight() - (layout.lineHeight + this.doublePadding + radius);
                    }
                    boxX = anchorX + radius;
                    boxY = anchorY + radius;
                    break;
                default:
                    break;
            }
        }
        // These checks shift the box left or up so its right and bottom edges stay within the
        // image. The checks after them keep the left and top edges at 1 or more, so a box larger
        // than the image stays at 1. These shifts move only the box; the tail is drawn at the
        // anchor as clamped above.
        if (boxX + layout.width + this.doublePadding > image.getWidth()) {
            boxX -= ((boxX + layout.width) + this.doublePadding) - image.getWidth();
        }
        if (boxY + layout.height + this.doublePadding > image.getHeight()) {
            boxY -= ((boxY + layout.height) + this.doublePadding) - image.getHeight();
        }
        if (boxX <= 0) {
            boxX = 1;
        }
        if (boxY <= 0) {
            boxY = 1;
        }
        // This converts the box from image coordinates to screen coordinates.
        int screenBoxX = boxX + this.imageX;
        int screenBoxY = boxY + this.imageY;
        // Shape 1 gets rounded corners with an arc size of doublePadding, and any other shape gets
        // a plain rectangle. The black outline is drawn first and the white fill is inset by one
        // pixel, so all four outline edges stay visible.
        if (balloon.getShapeTypeId() == 1) {
            g.setColor(0, 0, 0);
            g.drawRoundRect(screenBoxX, screenBoxY, layout.width + this.doublePadding, layout.height + this.doublePadding, this.doublePadding, this.doublePadding);
            g.setColor(255, 255, 255);
            g.fillRoundRect(screenBoxX + 1, screenBoxY + 1, (layout.width + this.doublePadding) - 1, (layout.height + this.doublePadding) - 1, this.doublePadding, this.doublePadding);
        } else {
            g.setColor(0, 0, 0);
            g.drawRect(screenBoxX, screenBoxY, layout.width + this.doublePadding, layout.height + this.doublePadding);
            g.setColor(255, 255, 255);
            g.fillRect(screenBoxX + 1, screenBoxY + 1, (layout.width + this.doublePadding) - 1, (layout.height + this.doublePadding) - 1);
        }
        // The tail is drawn after the box and before the text.
        this.paintTailByType(g, balloon.getTailTypeId(), balloon.getTailPositionTypeId(), anchorX, anchorY, gap, radius);
        // The text starts one padding inside the box's top-left corner.
        int startX = screenBoxX + this.padding;
        int offsetY = screenBoxY + this.padding;
        g.setColor(0, 0, 0);
        g.setFont(this.font);
        // The text is drawn in black in the current font. The layout's lines were measured with
        // the font that was current when selectBalloon built them.
        Enumeration elements = layout.lines.elements();
        while (elements.hasMoreElements()) {
            TextLine line = (TextLine) elements.nextElement();
            // Each line moves down by its own height.
            g.drawString(line.text, startX, offsetY, Graphics.LEFT | Graphics.TOP);
            offsetY += line.height;
        }
    }

    /**
     * It moves the anchor to screen coordinates. Tail type 1 is drawn as a pointed triangle and
     * type 2 as two circles; other types, including 4 from paintOverlay, draw nothing. fontSize
     * and fontCenter receive gap and radius, the tail length and its half, from paintOverlay.
     */
    public void paintTailByType(Graphics g, int tailType, int tailPositionType, int anchorX, int anchorY, int fontSize, int fontCenter) {
        int x = anchorX + this.imageX;
        int y = anchorY + this.imageY;
        switch (tailType) {
            case 1:
                paintTailShape(g, tailType, tailPositionType, x, y, fontSize, fontCenter);
                break;
            case 2:
                paintBubbleCircles(g, tailType, tailPositionType, x, y, fontSize, fontCenter);
                break;
            default:
                break;
        }
    }

    /**
     * It draws a triangle with its tip at (x, y), pointing away from the box: first a white fill,
     * then the two black sides from the tip, leaving the base unlined. Positions 1, 3, 5 and 7 put
     * the base fontSize away and fontCenter to each side. For example, position 5 with its tip at
     * (100, 80), fontSize 10 and fontCenter 5 has its base from (95, 70) to (105, 70). The
     * diagonal positions put the base corners at (2r, r) and (r, 2r) from the tip, where r is
     * fontCenter. In positions 1, 2 and 8 the fill's base corners sit a pixel or two off the line
     * ends.
     */
    public void paintTailShape(Graphics g, int tailType, int tailPositionType, int x, int y, int fontSize, int fontCenter) {
        switch (tailPositionType) {
            case 1:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, x - fontCenter, y + fontSize + 1, x + fontCenter, y + fontSize + 2);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, x - fontCenter, y + fontSize);
                g.drawLine(x, y, x + fontCenter, y + fontSize);
                return;
            case 2:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, ((x - fontCenter) - fontCenter) + 1, y + fontCenter, x - fontCenter, ((y + fontCenter) + fontCenter) - 1);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, (x - fontCenter) - fontCenter, y + fontCenter);
                g.drawLine(x, y, x - fontCenter, (y + fontCenter) + fontCenter);
                return;
            case 3:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, x - fontSize, y - fontCenter, x - fontSize, y + fontCenter);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, x - fontSize, y - fontCenter);
                g.drawLine(x, y, x - fontSize, y + fontCenter);
                return;
            case 4:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, (x - fontCenter) - fontCenter, y - fontCenter, x - fontCenter, (y - fontCenter) - fontCenter);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, (x - fontCenter) - fontCenter, y - fontCenter);
                g.drawLine(x, y, x - fontCenter, (y - fontCenter) - fontCenter);
                return;
            case 5:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, x - fontCenter, y - fontSize, x + fontCenter, y - fontSize);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, x - fontCenter, y - fontSize);
                g.drawLine(x, y, x + fontCenter, y - fontSize);
                return;
            case 6:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, x + fontCenter + fontCenter, y - fontCenter, x + fontCenter, (y - fontCenter) - fontCenter);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, x + fontCenter + fontCenter, y - fontCenter);
                g.drawLine(x, y, x + fontCenter, (y - fontCenter) - fontCenter);
                return;
            case 7:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, x + fontSize, y - fontCenter, x + fontSize, y + fontCenter);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, x + fontSize, y - fontCenter);
                g.drawLine(x, y, x + fontSize, y + fontCenter);
                return;
            case 8:
                g.setColor(255, 255, 255);
                GfxUtil.fillTriangle(g, x, y, ((x + fontCenter) + fontCenter) - 1, y + fontCenter + 1, x + fontCenter, ((y + fontCenter) + fontCenter) - 1);
                g.setColor(0, 0, 0);
                g.drawLine(x, y, (x + fontCenter) + fontCenter, y + fontCenter);
                g.drawLine(x, y, x + fontCenter, (y + fontCenter) + fontCenter);
                return;
            default:
                return;
        }
    }

    /**
     * It draws the tail as two circles, each filled white and then outlined black: a small one at
     * the anchor and a larger one offset toward the box. Sizes step up only when both width and
     * height exceed 125, 175 or 320. For example, 240x320 exceeds 175 but not 320, giving a small
     * circle 6 wide with radius 3 and a larger one 8 wide with radius 4, offset 5 and shift 2. At
     * position 1 the small circle is centred on the anchor, and the larger one's top edge is 5
     * pixels below it.
     */
    public void paintBubbleCircles(Graphics g, int tailType, int tailPositionType, int x, int y, int fontSize, int fontCenter) {
        int circleSize1;
        int circleRadius1;
        int circleOffset;
        int circleShift;
        int circleSize2;
        int circleRadius2;
        if (this.getWidth() > 125 && this.getHeight() > 125) {
            if (this.getWidth() > 175 && this.getHeight() > 175) {
                if (this.getWidth() > 320 && this.getHeight() > 320) {
                    circleSize1 = 8;
                    circleRadius1 = 4;
                    circleOffset = circleRadius1 + 2;
                    circleShift = 2;
                    circleSize2 = 10;
                    circleRadius2 = 5;
                } else {
                    circleSize1 = 6;
                    circleRadius1 = 3;
                    circleOffset = circleRadius1 + 2;
                    circleShift = 2;
                    circleSize2 = 8;
                    circleRadius2 = 4;
                }
            } else {
                circleSize1 = 5;
                circleRadius1 = 2;
                circleOffset = circleRadius1 + 2;
                circleShift = 1;
                circleSize2 = 7;
                circleRadius2 = 3;
            }
        } else {
            circleSize1 = 4;
            circleRadius1 = 2;
            circleOffset = circleRadius1 + 2;
            circleShift = 0;
            circleSize2 = 6;
            circleRadius2 = 3;
        }
        // On the diagonal positions, circleShift moves the small circle away from the box, while
        // the larger circle sits circleOffset from the anchor toward the box.
        switch (tailPositionType) {
            case 1:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius2, y + circleOffset, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius2, y + circleOffset, circleSize2, circleSize2, 0, 360);
                break;
            case 2:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1 + circleShift, y - circleRadius1 - circleShift, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1 + circleShift, y - circleRadius1 - circleShift, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius2 - circleOffset, y - circleRadius2 + circleOffset, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius2 - circleOffset, y - circleRadius2 + circleOffset, circleSize2, circleSize2, 0, 360);
                break;
            case 3:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x - circleSize2 - circleOffset, y - circleRadius2, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleSize2 - circleOffset, y - circleRadius2, circleSize2, circleSize2, 0, 360);
                break;
            case 4:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1 + circleShift, y + circleShift - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1 + circleShift, y + circleShift - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius2 - circleOffset, y - circleRadius2 - circleOffset, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius2 - circleOffset, y - circleRadius2 - circleOffset, circleSize2, circleSize2, 0, 360);
                break;
            case 5:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius2, y - circleSize2 - circleOffset, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius2, y - circleSize2 - circleOffset, circleSize2, circleSize2, 0, 360);
                break;
            case 6:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1 - circleShift, y - circleRadius1 + circleShift, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1 - circleShift, y - circleRadius1 + circleShift, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius2 + circleOffset, y - circleRadius2 - circleOffset, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius2 + circleOffset, y - circleRadius2 - circleOffset, circleSize2, circleSize2, 0, 360);
                break;
            case 7:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1, y - circleRadius1, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x + circleOffset, y - circleRadius2, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x + circleOffset, y - circleRadius2, circleSize2, circleSize2, 0, 360);
                break;
            case 8:
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius1 - circleShift, y - circleRadius1 - circleShift, circleSize1, circleSize1, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius1 - circleShift, y - circleRadius1 - circleShift, circleSize1, circleSize1, 0, 360);
                g.setColor(255, 255, 255);
                g.fillArc(x - circleRadius2 + circleOffset, y - circleRadius2 + circleOffset, circleSize2, circleSize2, 0, 360);
                g.setColor(0, 0, 0);
                g.drawArc(x - circleRadius2 + circleOffset, y - circleRadius2 + circleOffset, circleSize2, circleSize2, 0, 360);
                break;
            default:
                break;
        }
    }

    /**
     * Proportional face with plain or bold style, at small, medium or large size. Any other index
     * leaves the font unchanged.
     */
    private void setFontStyle(int style) {
        switch (style) {
            case 0:
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                return;
            case 1:
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                return;
            case 2:
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                return;
            case 3:
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                return;
            case 4:
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                return;
            case 5:
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                return;
            default:
                return;
        }
    }

    /**
     * Sets the balloon and rebuilds its text layouts. Balloon 0, or a page whose image or balloons
     * are missing, leaves the layouts empty, and paintOverlay draws nothing.
     */
    public void selectBalloon(int balloonIndex) {
        this.balloonIndex = balloonIndex;
        // Every selection starts at the first layout, including a step back from a later balloon.
        this.layoutIndex = 0;
        if (this.balloonLayouts != null) {
            // The old layouts are emptied in place before any early return below.
            this.balloonLayouts.removeAllElements();
        }
        if (this.balloonIndex == 0) {
            return;
        }
        FrameData page = pageAt(this.pageIndex);
        Image image = page.getFrameImage();
        if (image == null) {
            return;
        }
        if (page.getBalloons() == null) {
            return;
        }
        // Balloon indices are 1-based, so balloon n is element n - 1. The layouts depend on the
        // image, the font and the screen size, which is why cycleFont reselects the balloon.
        this.balloonLayouts = TextLayout.computeLines(image, (BalloonData) page.getBalloons().elementAt(this.balloonIndex - 1), this.font, this.getWidth(), this.getHeight());
        // Selecting a balloon always makes the overlay visible again, undoing an earlier FIRE or
        // key 5 toggle.
        this.showBalloons = true;
        this.repaint();
    }

    /**
     * It moves to the given page and balloon only if the current page is fully loaded or no
     * prefetch request is running; otherwise it ignores the call. A target page that is not loaded
     * switches to the loading screen and leaves loadVisibleImages to request it. A loaded target
     * is centred, its balloon selected and the canvas shown. Either way, the prefetch window then
     * follows the new page.
     */
    private void goToPage(int page, int balloon) {
        FrameData f = pageAt(this.pageIndex);
        if ((f.getFrameImage() != null && f.getBalloons() != null) || this.balloonTask == null) {
            this.pageIndex = page;
            this.balloonIndex = balloon;
            FrameData f2 = pageAt(this.pageIndex);
            if (f2.getFrameImage() == null || f2.getBalloons() == null) {
                this.midlet.getDisplay().setCurrent(this.loadingScreen);
            } else {
                Image image = f2.getFrameImage();
                // An image larger than the screen is drawn from the left or top edge, and a
                // smaller one is centred; for example, a 200-wide image on a 240-wide screen gets
                // imageX 20.
                if (image.getWidth() > this.getWidth()) {
                    this.imageX = 0;
                } else {
                    this.imageX = (this.getWidth() - image.getWidth()) / 2;
                }
                if (image.getHeight() > this.getHeight()) {
                    this.imageY = 0;
                } else {
                    this.imageY = (this.getHeight() - image.getHeight()) / 2;
                }
                this.selectBalloon(this.balloonIndex);
                this.midlet.getDisplay().setCurrent(this);
                this.repaint();
            }
            this.loadVisibleImages();
        }
    }

    /**
     * It shows the loading screen. Without a loader, it creates one and requests the issue. With a
     * loader, it restarts the first request still held, in the order issue, frame, balloon, and
     * with none held it starts nothing. ReloadTask clears the loader first, so a scheduled reload
     * always makes a new issue request.
     */
    public void reloadIssue() {
        this.midlet.getDisplay().setCurrent(this.loadingScreen);
        if (this.loader == null) {
            this.loadingScreen.setMessage(Strings.lookup("Initializing"));
            this.loadingScreen.setMaximum(0);
            this.loader = new IssueLoader();
            this.loadTask = this.loader.requestIssue(this, this.issueId);
            // Tagging the issue request with the current page makes onError treat its failure as a
            // current-page error.
            this.loadTask.setPageNumber(this.pageIndex);
            this.loadTask.start();
        } else if (this.loadTask != null) {
            this.loadTask.start();
        } else if (this.frameTask != null) {
            this.frameTask.start();
        } else if (this.balloonTask != null) {
            this.balloonTask.start();
        }
    }

    /**
     * It drops any scheduled reload and cancels and clears all three request fields. As a result,
     * startBalloonLoad ignores any late frame completion and reloadIssue has nothing to restart.
     */
    public void cancelTasks() {
        this.cancelReload();
        if (this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
        }
        if (this.frameTask != null) {
            this.frameTask.cancel();
            this.frameTask = null;
        }
        if (this.balloonTask != null) {
            this.balloonTask.cancel();
            this.balloonTask = null;
        }
    }

    /**
     * It replaces any pending reload with a new Timer that runs a ReloadTask once, after 500 ms,
     * on that Timer's own thread.
     */
    private void scheduleReload() {
        this.cancelReload();
        this.reloadTimer = new Timer();
        this.reloadTask = new ReloadTask(this);
        this.reloadTimer.schedule(this.reloadTask, 500);
    }

    /**
     * It cancels both the task and the timer; Timer.cancel also ends the timer's thread. Both
     * fields are cleared, so a second call does nothing.
     */
    private void cancelReload() {
        if (this.reloadTask != null) {
            this.reloadTask.cancel();
            this.reloadTask = null;
        }
        if (this.reloadTimer != null) {
            this.reloadTimer.cancel();
            this.reloadTimer = null;
        }
    }

    /**
     * This is a one-shot task for scheduleReload. Being static, it reaches its viewer only through
     * owner.
     */
    private static class ReloadTask extends TimerTask {
        private final IssueViewer owner;

        private ReloadTask(IssueViewer owner) {
            this.owner = owner;
        }

        public void run() {
            // Clearing the loader makes reloadIssue build a new IssueLoader and request the whole
            // issue again, rather than restart a request it still holds.
            this.owner.loader = null;
            this.owner.reloadIssue();
        }
    }
}
