package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: 更多游戏 ends the game and asks the host to open the portal. */
public class MoreGamesTest {
  @Test
  public void endsTheGameWithThePortalRequest() {
    start();
    // Two steps right on the main menu select 更多游戏.
    press(RIGHT, 2);
    press(SOFT_LEFT);
    waitForTheEnd();
    assertTrue(Main.quitRequested);
    waitForThePortalRequest();
  }
}
