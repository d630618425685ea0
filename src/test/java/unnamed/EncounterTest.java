/*
 * Walks a new game into the wood and left into sprite 4 until a battle board exists. It then
 * checks how many monsters were drawn and that each monster's level fits that monster's own level
 * rule.
 */
package unnamed;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 20: meeting the roaming beast draws monsters within its script's level range (1 to 3). */
public class EncounterTest {
  @Test
  public void drawsMonstersWithinTheLevelRange() {
    newGame();
    toTheWood();
    // The sprite is taken before the walk, so its flags can still be read after the battle starts.
    Actor beast = GameCanvas.getSprite(4);
    walk(LEFT, "the battle", new Condition() {
      public boolean holds() {
        return GameCanvas.battle != null;
      }
    });
    waitForScreen(29);
    assertTrue("the beast is gone from the map", beast.hasFlag(16));
    Board board = GameCanvas.battle;
    assertTrue(board.monsterIds.length >= 2 && board.monsterIds.length <= 3);
    for (int i = 0; i < board.monsterIds.length; i++) {
      LevelRule rule = GameCanvas.allMonsters[board.monsterIds[i]];
      assertTrue(rule.minLevel >= 1 && rule.maxLevel <= 3);
      // A level must lie inside its own monster's rule; for example, a rule of 1 to 2 allows only
      // levels 1 and 2.
      assertTrue(board.monsterLevels[i] >= rule.minLevel && board.monsterLevels[i] <= rule.maxLevel);
    }
  }
}
