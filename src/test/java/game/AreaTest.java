package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Actor;
import unnamed.GameCanvas;

/** Job 9: the way out of an area loads the other one and places the hero where its script says. */
public class AreaTest {
  @Test
  public void goesToTheWoodAndBack() {
    newGame();
    // Walking down from the start reaches the way south; loading turning true marks the area
    // change.
    walk(DOWN, "the area to change", new Condition() {
      public boolean holds() {
        return GameDriver.canvas().loading;
      }
    });
    waitForMap();
    assertEquals(1, GameCanvas.currentArea);
    assertEquals(160, Actor.player.worldX);
    assertEquals(120, Actor.player.worldY);
    // Six actors here, against the village's five in NewGameTest.
    assertEquals(6, GameCanvas.spriteCount);
    walk(UP, "the area to change", new Condition() {
      public boolean holds() {
        return GameDriver.canvas().loading;
      }
    });
    waitForMap();
    assertEquals(0, GameCanvas.currentArea);
    // The hero comes back where the wood's exit script puts him, not at the new-game start (240,
    // 320).
    assertEquals(240, Actor.player.worldX);
    assertEquals(360, Actor.player.worldY);
  }
}
