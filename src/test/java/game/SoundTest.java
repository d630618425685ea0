package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;
import unnamed.GameCanvas;

/**
 * Job 2: the sound screen switches sound on, which starts the menu music, and off again; a new
 * track stops the one playing.
 */
public class SoundTest {
  @Test
  public void togglesSoundAndPlaysTheMenuTrack() {
    GameCanvas canvas = start();
    press(RIGHT, 3);
    press(SOFT_LEFT);
    waitForScreen(35);
    // Sound starts off in each fresh JVM.
    assertFalse(GameCanvas.soundOn);
    press(SOFT_LEFT);
    assertTrue(GameCanvas.soundOn);
    assertEquals(0, GameCanvas.currentSound);
    waitFor("track 0 to play", new Condition() {
      public boolean holds() {
        return GameCanvas.audioPlayers != null && GameCanvas.audioPlayers[0] != null
            && GameCanvas.audioPlayers[0].getState() == Player.STARTED;
      }
    });
    // Another track stops the one playing.
    GameCanvas.playSound(1, -1);
    // playSound switches tracks at once, so there is no wait for track 1.
    assertEquals(Player.STARTED, GameCanvas.audioPlayers[1].getState());
    assertTrue(GameCanvas.audioPlayers[0].getState() != Player.STARTED);
    press(SOFT_LEFT);
    assertFalse(GameCanvas.soundOn);
    // Turning sound off stops whichever track plays, here track 1.
    assertTrue(GameCanvas.audioPlayers[1].getState() != Player.STARTED);
    press(SOFT_RIGHT);
    waitForScreen(4);
  }
}
