package unnamed;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 20: the wolf's fixed battle, fought with a skill, a potion and attacks, is won: experience
 * (a new level, kept in heroLevels), gold and the kill quest, then the map at the place left.
 */
public class BattleTest {
  @Test
  public void winsTheWolfsBattle() {
    newGameWithTheElder();
    final Hero hero = GameCanvas.party[0];
    Hero healer = GameCanvas.party[1];
    // 25 plus the 10 this battle gives makes 35, enough for level 2.
    hero.exp = 25;
    walk(LEFT, "the way south", new Condition() {
      public boolean holds() {
        return Actor.player.worldX == 240;
      }
    });
    toTheWood();
    toTheWolf();
    Board board = GameCanvas.battle;
    assertArrayEquals(new int[] {3}, board.monsterIds);
    assertArrayEquals(new int[] {1}, board.monsterLevels);

    // Down, then three FIRE presses, uses a skill costing 5 MP; the wolf's 35 HP drops by at least
    // 29.
    press(DOWN);
    press(FIRE);
    press(FIRE);
    press(FIRE);
    assertEquals(hero.maxMp - 5, hero.mp);
    assertTrue(board.monsterHp[0] <= 35 - 29);
    // Two more downs reach the items; three presses use a potion, leaving one.
    press(DOWN, 2);
    press(FIRE);
    press(FIRE);
    press(FIRE);
    assertEquals(1, GameCanvas.inventory.find(0).quantity);
    // Each pair of FIRE presses attacks until the wolf's HP reaches zero.
    while (board.monsterHp[0] > 0) {
      press(FIRE);
      press(FIRE);
    }
    assertEquals(35, hero.exp);
    assertEquals(2, hero.level);
    assertEquals(2, GameCanvas.heroLevels[0]);
    assertEquals(10, healer.exp);
    assertEquals(8, GameCanvas.gold);
    assertEquals(1, GameCanvas.allQuests[1].progress);
    assertEquals(1, Board.battlesWon);
    press(FIRE);
    waitForMap();
    assertEquals(1, GameCanvas.currentArea);
    // The hero returns to where he stood when the battle began.
    assertEquals(160, Actor.player.worldX);
    assertEquals(208, Actor.player.worldY);
    // Crossing the spot again must not restart the fixed battle.
    hold(LEFT, 300);
    hold(RIGHT, 300);
    assertNull("the wolf does not come back", GameCanvas.battle);
  }
}
