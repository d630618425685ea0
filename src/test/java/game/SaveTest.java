/*
 * Walks left to the save point and answers the prompt. It then reads the saved record straight
 * from the RMS store and checks its first three ints.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import unnamed.Actor;
import unnamed.GameCanvas;

/** Job 11: the save point asks 是否保存?; OK writes the record store and says 保存成功. */
public class SaveTest {
  @Test
  public void savesAtTheSavePoint() throws Exception {
    final GameCanvas canvas = newGame();
    walk(LEFT, "the save prompt", new Condition() {
      public boolean holds() {
        return GameCanvas.savePromptShown;
      }
    });
    // The prompt is shown while the save point's script is still running.
    assertTrue(GameCanvas.scriptRunning);
    press(SOFT_LEFT);
    assertFalse(GameCanvas.savePromptShown);
    assertEquals("保存成功", GameCanvas.bannerText);
    RecordStore store = RecordStore.openRecordStore("HWQ", false);
    assertEquals(1, store.getNumRecords());
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
    // The record starts with the area, 0 here, then the hero's x and y, each a four-byte int.
    assertEquals(0, in.readInt());
    assertEquals(Actor.player.worldX, in.readInt());
    assertEquals(Actor.player.worldY, in.readInt());
    waitForMap();
  }
}
