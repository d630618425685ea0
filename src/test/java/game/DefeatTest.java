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
    // With 1 HP left, the wolf needs little to win.
    GameCanvas.party[0].hp = 1;
    toTheWood();
    toTheWolf();
    press(FIRE);
    press(FIRE);
    waitForScreen(13);
    assertEquals(0, GameCanvas.party[0].hp);
    // The battle object is dropped once the defeat screen shows.
    assertNull(GameCanvas.battle);
    press(FIRE);
    waitForScreen(4);
  }
}
