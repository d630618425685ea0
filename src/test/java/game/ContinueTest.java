package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Actor;
import unnamed.GameCanvas;

/**
 * Job 12: 再战天下 brings back what was saved: the area, the hero's place, the party, the
 * inventory, the quests and the script flags, even after a new game in between.
 */
public class ContinueTest {
  @Test
  public void restoresTheSave() {
    newGameWithTheElder();
    GameCanvas.party[1].exp = 7;
    // The save point lies left of the start; the walk stops once its prompt shows.
    walk(LEFT, "the save prompt", new Condition() {
      public boolean holds() {
        return GameCanvas.savePromptShown;
      }
    });
    final int savedX = Actor.player.worldX;
    // Soft left answers yes and writes the save, so exp 7 is in it.
    press(SOFT_LEFT);
    waitForMap();
    // Moved and given gold after saving: neither should come back.
    hold(UP, 300);
    GameCanvas.addGold(20);
    toMainMenu();

    // A new game in between: the elder's flag, his quest, his items and the second member are
    // gone, and there is no gold.
    press(SOFT_LEFT);
    waitForMap();
    assertEquals(0, GameCanvas.scriptVars[10]);
    assertFalse(GameCanvas.party[1].inParty);
    assertFalse(GameCanvas.allQuests[1].accepted);
    assertEquals(0, GameCanvas.inventory.count);
    assertEquals(0, GameCanvas.gold);
    // Key 7 opens the quest text only with a quest taken; with none the map, screen 10, stays.
    press('7');
    sleep(300);
    assertEquals(10, canvas().screenId);
    toMainMenu();

    // Right moves the main menu cursor onto 再战天下.
    press(RIGHT);
    press(SOFT_LEFT);
    waitForMap();
    assertEquals(0, GameCanvas.currentArea);
    assertEquals(savedX, Actor.player.worldX);
    // 320, not where the hero stood after holding up: the place saved is the one before the move.
    assertEquals(320, Actor.player.worldY);
    assertEquals(1, GameCanvas.scriptVars[10]);
    assertTrue(GameCanvas.party[1].inParty);
    assertEquals(7, GameCanvas.party[1].exp);
    assertEquals(GameCanvas.party[1].maxHp, GameCanvas.party[1].hp);
    // MP is not saved: a member set up again starts whole.
    assertEquals(40, GameCanvas.party[1].maxMp);
    assertEquals(40, GameCanvas.party[1].mp);
    assertEquals("[0, 1]", GameCanvas.partyList.toString());
    assertTrue(GameCanvas.allQuests[1].accepted);
    assertEquals(1, GameCanvas.currentQuest);
    assertEquals(2, GameCanvas.inventory.find(0).quantity);
  }
}
