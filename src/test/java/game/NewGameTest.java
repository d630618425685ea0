package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Actor;
import unnamed.GameCanvas;

/**
 * Job 6: a new game shows the loading screen with a tip, then the first area with its actors and
 * the hero in place, the camera on him; the party is hero 0.
 */
public class NewGameTest {
  @Test
  public void startsInTheFirstArea() {
    GameCanvas canvas = start();
    press(SOFT_LEFT);
    waitFor("the loading screen", new Condition() {
      public boolean holds() {
        // Either one: loading may already be over by the first poll.
        return GameDriver.canvas().loading || GameDriver.canvas().screenId == 10;
      }
    });
    waitForMap();
    assertNotNull(GameCanvas.loadingTip);
    assertEquals(0, GameCanvas.currentArea);
    assertEquals(5, GameCanvas.spriteCount);
    assertEquals(240, Actor.player.worldX);
    assertEquals(320, Actor.player.worldY);
    assertSame(Actor.player, GameCanvas.cameraTarget);
    // The camera is the hero's place less 120 and 160 (240 - 120, 320 - 160), so he sits in the
    // middle of the view.
    assertEquals(120, GameCanvas.cameraX);
    assertEquals(160, GameCanvas.cameraY);
    assertEquals("[0]", GameCanvas.partyList.toString());
    assertTrue(GameCanvas.party[0].inParty);
    assertFalse(GameCanvas.party[1].inParty);
    assertEquals(GameCanvas.party[0].maxHp, GameCanvas.party[0].hp);
    // Drawn: the hero and the elder; the area's event points have no picture.
    assertEquals(2, GameCanvas.visibleSpriteCount);
  }
}
