/*
 * Walks the hero into the elder and plays his script by pressing OK. On every poll it notes each
 * effect the script shows, because most last only a moment. It then checks the quests, inventory,
 * party, camera and music left behind, and shows that a second talk does not give the gifts again.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Actor;
import unnamed.GameCanvas;
import unnamed.Location;

/**
 * Job 8: talking to the elder runs his script: camera, dialog with name and portrait, music,
 * quests taken and finished, items given and taken, subtitle, message, fade, a member joining.
 */
public class EventTest {
  /**
   * Each flag latches true once its effect is seen on any poll. They are fields because the
   * anonymous condition cannot assign to local variables.
   */
  private boolean dialog;
  private boolean subtitle;
  private boolean message;
  private boolean fadedOut;
  private boolean cameraOnElder;
  private boolean eventMusic;

  @Test
  public void theEldersScriptRunsToTheEnd() {
    newGame();
    final Actor hero = Actor.player;
    final Actor elder = GameCanvas.getSprite(2);
    // The hero stops at x 304, beside the elder.
    walk(RIGHT, "the hero to stop at the elder", new Condition() {
      public boolean holds() {
        return hero.worldX == 304;
      }
    });
    hold(RIGHT, 300);
    assertEquals("a person cannot be walked through", 304, hero.worldX);
    press(FIRE);
    assertTrue(GameCanvas.scriptRunning);
    // Each poll records what is on screen before pressing OK to step the script on, so no effect
    // is passed unseen.
    waitFor("the script to end", new Condition() {
      public boolean holds() {
        dialog |= GameCanvas.dialogActive && "村长".equals(GameCanvas.dialogTitle)
            && GameCanvas.portraitSprite != null && GameCanvas.portraitSprite.animIndex == 44;
        subtitle |= GameCanvas.showBanner;
        message |= GameCanvas.messageShown;
        fadedOut |= GameCanvas.flashType == 1;
        cameraOnElder |= GameCanvas.cameraTarget == elder;
        eventMusic |= GameCanvas.currentSound == 1;
        if (GameCanvas.scriptRunning) {
          press(FIRE);
        }
        return !GameCanvas.scriptRunning;
      }
    });
    assertTrue(dialog && subtitle && message && fadedOut && cameraOnElder && eventMusic);
    assertSame(hero, GameCanvas.cameraTarget);
    assertEquals(0, GameCanvas.currentSound);
    assertTrue(GameCanvas.allQuests[0].accepted && GameCanvas.allQuests[0].finished);
    assertTrue(GameCanvas.allQuests[1].accepted && !GameCanvas.allQuests[1].finished);
    assertEquals(Location.TYPE_KILL, GameCanvas.allQuests[1].type);
    assertEquals(1, GameCanvas.currentQuest);
    // Item 10 was given and taken back inside the script, and item 0, the 金疮药 used in ItemsTest,
    // now numbers two.
    assertNull("the token was taken back", GameCanvas.inventory.find(10));
    assertEquals(2, GameCanvas.inventory.find(0).quantity);
    assertNotNull(GameCanvas.inventory.find(3));
    assertTrue(GameCanvas.party[1].inParty);
    assertEquals("[0, 1]", GameCanvas.partyList.toString());

    // Talking again only says a word: the script's flag is set.
    press(FIRE);
    // The unchanged count of item 0 shows the second talk gave nothing.
    playScript();
    assertEquals(2, GameCanvas.inventory.find(0).quantity);
  }
}
