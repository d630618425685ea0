package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Actor;
import unnamed.GameCanvas;

/** Job 7: held direction keys walk the hero, the camera follows, blocking cells stop him. */
public class WalkTest {
  @Test
  public void walksUntilTheWallAndTheCameraFollows() {
    newGame();
    final Actor hero = Actor.player;
    // Row 14 of the village (y 224-239) is a wall above the start.
    walk(UP, "the hero to reach the wall", new Condition() {
      public boolean holds() {
        return hero.worldY <= 248;
      }
    });
    // Holding up a further half second shows the wall keeps him at y 248.
    hold(UP, 500);
    assertEquals(240, hero.worldX);
    assertEquals(248, hero.worldY);
    // The camera moves half the way each frame and rests within a pixel of the hero.
    waitFor("the camera to follow", new Condition() {
      public boolean holds() {
        // 160 is half the 320 screen height, so with the hero at y 248 cameraY settles near 88.
        return Math.abs(GameCanvas.cameraY - (hero.worldY - 160)) <= 1;
      }
    });
    walk(LEFT, "the hero to walk left", new Condition() {
      public boolean holds() {
        return hero.worldX <= 200;
      }
    });
    // Walking left leaves y unchanged.
    assertEquals(248, hero.worldY);
    waitFor("the camera to follow", new Condition() {
      public boolean holds() {
        // 120 is half the 240 screen width.
        return Math.abs(GameCanvas.cameraX - (hero.worldX - 120)) <= 1;
      }
    });
  }
}
