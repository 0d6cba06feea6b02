/*
 * Acts as the MIDlet entry point: startApp picks session, user key, issue and zone values
 * according to the static mode, checks them, then builds one IssueViewer and asks it to reload the
 * issue. Modes one and two use fixed session ids, while the default branch reads JAD properties.
 * The user key is kept in the "Issue" record store as a single UTF record. getForm lazily builds
 * the Exit form, which is both the screen shown after error alerts and the main menu, and pauseApp
 * lets the viewer cancel its work.
 */
package com.tortabex.viewer;

import com.tortabex.viewer.util.GfxUtil;
import com.tortabex.viewer.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class TortabexMidlet extends MIDlet implements CommandListener {
  private Display display = null;
  private Form form = null;

  /**
   * These values survive pause and resume, and branches that test for null keep a value found on
   * an earlier start instead of reading it again.
   */
  private String sessionId = null;
  private String userKey = null;
  private String issueId = null;
  private boolean iprEnabled = true;
  private String zone = null;

  private IssueViewer core = null;

  public static final boolean verbose = false;

  public static final int MODE_ZERO = 0;
  public static final int MODE_ONE = 1;
  public static final int MODE_TWO = 2;

  /**
   * This is static and mutable, and it picks the branch of startApp; any value other than one or
   * two, MODE_ZERO included, falls to the default branch.
   */
  public static int mode = MODE_ONE;

  public void startApp() {
    try {
      if (display == null) {
        display = Display.getDisplay(this);
      }

      switch (mode) {
      // Here sessionId, iprEnabled and userKey are overwritten on every start, while issueId and
      // zone are read from properties only once.
      case MODE_TWO:
        sessionId = "YOUR_SESSION_ID_2";
        if (issueId == null) {
          issueId = this.getAppProperty("isid");
        }
        iprEnabled = false;
        userKey = "0";
        if (zone == null) {
          zone = this.getAppProperty("z");
        }
        break;

      case MODE_ONE:
        sessionId = "YOUR_SESSION_ID_1";
        iprEnabled = true;
        if (issueId == null) {
          issueId = this.getAppProperty("isid");
        }
        userKey = "0";
        zone = "";
        break;

      default:
        // The default branch takes sessionId and issueId from the "sid" and "isid" properties.
        if (sessionId == null) {
          sessionId = this.getAppProperty("sid");
        }
        if (issueId == null) {
          issueId = this.getAppProperty("isid");
        }
        // Preview is off only when "ipr" is present and not "1"; a missing property leaves it
        // on.
        if (this.getAppProperty("ipr") != null && !this.getAppProperty("ipr").equals("1")) {
          iprEnabled = false;
        } else {
          iprEnabled = true;
        }
        // The key is looked up in order: the value from an earlier start, then the record store,
        // then the "uk" property, which is then saved so later launches read it from the store.
        if (userKey == null) {
          // Check for a saved user key
          userKey = loadUserKey();
          if (userKey == null) {
            userKey = this.getAppProperty("uk");
            saveUserKey(userKey);
          }
        }
        zone = "";
        break;
      }

      // Check if valid
      if (sessionId == null || userKey == null || issueId == null || sessionId.equals("") || userKey.equals("")
          || issueId.equals("") || zone == null) {
        GfxUtil.showError(this, Strings.lookup("JadInvalid"), getForm(), null);
        return;
      }

      // Create core instance if not initialized
      if (core == null) {
        // The viewer is built once, so later resumes reuse the values from its first start even if
        // fields are reassigned above.
        core = new IssueViewer(this, sessionId, userKey, issueId, iprEnabled, zone, 1, 0, 2);
      }
      // This runs on every startApp, including a resume after pauseApp cancelled the viewer's
      // tasks.
      core.reloadIssue();

    } catch (Exception e) {
      // Any exception, including record store failures while loading or saving the key, ends in an
      // alert that leads to the Exit form.
      GfxUtil.showError(this, Strings.lookup("UnexpectedError"), getForm(), e);
    }
  }

  /**
   * Cancel all tasks (if required)
   */
  public void pauseApp() {
    // core is still null if startApp returned on invalid data or failed before the viewer was
    // built.
    if (core != null) {
      core.cancelTasks();
    }
  }

  public void destroyApp(boolean cond) {
  }

  public void exitApp() {
    notifyDestroyed();
  }

  public Display getDisplay() {
    return display;
  }

  public Form getForm() {
    if (form == null) {
      form = new Form(null);
      form.addCommand(new Command(Strings.lookup("Exit"), Command.SCREEN, 1));
      form.setCommandListener(this);
    }
    return form;
  }

  /**
   * The main menu is the form whose command is Exit.
   */
  public void showMainMenu() {
    display.setCurrent(getForm());
  }

  public void commandAction(Command c, Displayable d) {
    if(c.getLabel() == Strings.lookup("Exit")){
      exitApp();
    }
  }

  /**
   * The field is updated before the store is touched, so it changes even if the write throws;
   * record id 1 is taken to be the single record added when the store was empty.
   */
  public void saveUserKey(String val) throws RecordStoreException, RecordStoreNotOpenException, IOException {
    userKey = val;
    RecordStore recs = RecordStore.openRecordStore("Issue", true);
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeUTF(val);
      dos.flush();
      byte[] record = baos.toByteArray();
      if (recs.getNumRecords() == 0) {
        recs.addRecord(record, 0, record.length);
      } else {
        recs.setRecord(1, record, 0, record.length);
      }
      dos.close();
      baos.close();
    } finally {
      // Closing in finally releases the store even when writing fails.
      recs.closeRecordStore();
    }
  }

  /**
   * Opening with create set to true means a first run finds an empty store and gets null instead
   * of an exception.
   */
  public String loadUserKey() throws RecordStoreException, RecordStoreNotOpenException, IOException {
    RecordStore recs = RecordStore.openRecordStore("Issue", true);
    try {
      if (recs.getNumRecords() > 0) {
        byte[] record = new byte[recs.getRecordSize(1)];
        recs.getRecord(1, record, 0);
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        String s = dis.readUTF();
        dis.close();
        return s;
      }
      return null;
    } finally {
      recs.closeRecordStore();
    }
  }
}
