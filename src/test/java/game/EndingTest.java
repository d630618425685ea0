package game;

import static game.GameDriver.*;

import org.junit.Test;
import unnamed.GameCanvas;

/** Job 21: the journey's end runs the ending command: screen 14, then OK, the main menu. */
public class EndingTest {
  @Test
  public void showsTheEndingThenTheMainMenu() {
    newGame();
    toTheWood();
    // Right in the wood leads to the journey's end; loading marks the change.
    walk(RIGHT, "the ending", new Condition() {
      public boolean holds() {
        return GameDriver.canvas().loading;
      }
    });
    waitForScreen(14);
    press(FIRE);
    waitForScreen(4);
  }
}
