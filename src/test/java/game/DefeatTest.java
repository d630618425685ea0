package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/** Job 20: a battle lost, every member at 0 HP, ends on the defeat screen; OK, the main menu. */
public class DefeatTest {
  @Test
  public void losesAndReturnsToTheMainMenu() {
    newGame();
    GameCanvas.party[0].hp = 1;
    walk(DOWN, "the wood", new Condition() {
      public boolean holds() {
        return GameCanvas.exitCode == 1;
      }
    });
    waitForMap();
    walk(DOWN, "the battle", new Condition() {
      public boolean holds() {
        return GameCanvas.battle != null;
      }
    });
    waitForScreen(29);
    press(FIRE);
    press(FIRE);
    waitForScreen(13);
    assertEquals(0, GameCanvas.party[0].hp);
    assertNull(GameCanvas.battle);
    press(FIRE);
    waitForScreen(4);
  }
}
