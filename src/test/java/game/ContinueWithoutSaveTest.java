/*
 * Starts on an empty in-memory record store and checks that continuing gives the same start as a
 * new game.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Actor;
import unnamed.GameCanvas;

/** Job 12: without a save, 再战天下 starts a new game. */
public class ContinueWithoutSaveTest {
  @Test
  public void startsANewGame() {
    start();
    // One RIGHT moves the main-menu cursor from 加入江湖 to 再战天下.
    press(RIGHT);
    press(SOFT_LEFT);
    waitForMap();
    assertEquals(0, GameCanvas.currentArea);
    assertEquals(240, Actor.player.worldX);
    assertEquals(320, Actor.player.worldY);
    assertEquals("[0]", GameCanvas.partyList.toString());
  }
}
