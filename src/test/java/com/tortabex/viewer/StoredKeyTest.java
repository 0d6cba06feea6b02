package com.tortabex.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Mode zero reads sid, isid, ipr and uk from the JAD, and a stored key wins later. */
class StoredKeyTest {

  @Test
  void modeZeroKeepsTheUserKeyAndAStoredKeyWinsOnTheNextLaunch() throws Exception {
    // Record stores kept on disk, under a home of this run's own, so that they outlive a launch.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    // MicroEmulator keeps record stores in files, so the second launch can read the key that the
    // first one stored.
    String[] fileStores = {"--rms", "file"};
    Emu.issue("three", 2, 1);
    Emu.launch(TortabexMidlet.MODE_ZERO, fileStores, "sid", "S0", "isid", "three", "ipr", "0", "uk", "0");
    Emu.showing(1).keyPressed('6');
    Emu.showing(2); // ipr 0: no preview
    assertTrue(Emu.requests("Issue.a").get(0).contains("&sid_2=S0&zid=&uk_2=0&"));
    RecordStore store = RecordStore.openRecordStore("Issue", false);
    // After a successful load, the key from the JAD is stored.
    assertEquals("0", new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
    store.closeRecordStore();

    // This launch passes uk "other", yet the stored "0" is the one sent.
    Emu.launch(TortabexMidlet.MODE_ZERO, fileStores, "sid", "S0", "isid", "three", "ipr", "1", "uk", "other");
    Emu.showing(1);
    assertTrue(Emu.requests("Issue.a").get(0).contains("&uk_2=0&"));
  }
}
