/*
 * Drives launches into the server's error answers and into a connection that fails, and checks the
 * alert text, the exit form, the stored user key and the requests sent. The proxy port is restored
 * in a finally block, so later launches reach the server again.
 */
package com.tortabex.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** What the viewer does with the server's error answers and failed requests. */
class ServerAnswersTest {

  @Test
  void serviceErrorShowsItsTextThenTheExitForm() throws Exception {
    // No issue folder exists for this id, so the server answers with a service error whose text
    // the alert shows as is.
    Emu.launch(TortabexMidlet.MODE_ONE, "isid", "missing");
    assertEquals("Unknown issue: missing", Emu.alert());
    Emu.await(Form.class);
  }

  @Test
  void serverErrorSavesItsTextAsTheUserKeyAndReloadsWithIt() throws Exception {
    Emu.issue("rekey", 1, 1);
    // The first Issue request carries the stale uk; after the error answer the viewer stores a key
    // and asks again, so exactly two Issue requests are seen.
    Emu.launch(TortabexMidlet.MODE_ZERO, "sid", "s", "isid", "rekey", "uk", "stale");
    Emu.showing(1);
    RecordStore store = RecordStore.openRecordStore("Issue", false);
    assertEquals(1, store.getNumRecords());
    // The key is the record's first UTF string and must be what the second request carries.
    String key = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
    store.closeRecordStore();
    List<String> issueRequests = Emu.requests("Issue.a");
    assertEquals(2, issueRequests.size());
    assertTrue(issueRequests.get(0).contains("&uk_2=stale&"));
    assertTrue(issueRequests.get(1).contains("&uk_2=" + key + "&"), key);
  }

  @Test
  void failedRequestForThePageInViewAsksToTryAgain() throws Exception {
    String port = Emu.port;
    // Every connection goes through the proxy, so this makes the first request fail.
    System.setProperty("http.proxyPort", "1"); // nothing listens there
    try {
      Emu.launch(TortabexMidlet.MODE_ONE, "isid", "missing");
      assertEquals("An unexpected error has occured, please try again.", Emu.alert());
    } finally {
      System.setProperty("http.proxyPort", port);
    }
  }

  @Test
  void issueWithoutFramesSaysSo() throws Exception {
    Emu.issue("empty", 0, 0);
    Emu.launch(TortabexMidlet.MODE_ONE, "isid", "empty");
    ProgressCanvas loading = Emu.await(ProgressCanvas.class);
    // With no pages the message appears on the progress canvas rather than in an alert.
    Emu.await("no frames", () -> "Issue has no frames.".equals(Emu.field(loading, "message")));
  }
}
