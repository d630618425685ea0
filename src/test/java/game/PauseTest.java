/*
 * Turns sound on from the sound screen and starts a new game. It then pauses and resumes on the
 * map, checking track 0 and the hero's position.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;
import unnamed.GameCanvas;

/** Job 10: back on the map pauses (暂停) and stops the music; back again resumes both. */
public class PauseTest {
  @Test
  public void pausesAndResumes() {
    final GameCanvas canvas = start();
    // Three RIGHT presses reach the sound screen, where SOFT_LEFT switches sound on before
    // SOFT_RIGHT goes back.
    press(RIGHT, 3);
    press(SOFT_LEFT);
    waitForScreen(35);
    press(SOFT_LEFT);
    press(SOFT_RIGHT);
    waitForScreen(4);
    // Three LEFT presses bring the cursor back to 加入江湖.
    press(LEFT, 3);
    press(SOFT_LEFT);
    waitForMap();
    waitFor("the music", new Condition() {
      public boolean holds() {
        return GameCanvas.audioPlayers[0].getState() == Player.STARTED;
      }
    });
    press(SOFT_RIGHT);
    assertTrue(canvas.paused);
    assertTrue(GameCanvas.audioPlayers[0].getState() != Player.STARTED);
    int x = unnamed.Actor.player.worldX;
    hold(LEFT, 500);
    assertEquals("nothing moves while paused", x, unnamed.Actor.player.worldX);
    press(SOFT_RIGHT);
    assertFalse(canvas.paused);
    waitFor("the music again", new Condition() {
      public boolean holds() {
        return GameCanvas.audioPlayers[0].getState() == Player.STARTED;
      }
    });
  }
}
