package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/**
 * Job 19: the system page goes back to the game, opens the settings and the help, and closes the
 * game after asking 是否返回主菜单.
 */
public class SystemTest {
  @Test
  public void backSettingsHelpAndClose() {
    GameCanvas canvas = newGame();
    openMenuPage(5);
    // The first entry returns to the map.
    press(SOFT_LEFT);
    waitForMap();
    openMenuPage(5);
    press(DOWN);
    press(SOFT_LEFT);
    waitForScreen(35);
    press(SOFT_RIGHT);
    waitForScreen(12);
    press(DOWN);
    press(SOFT_LEFT);
    waitForScreen(6);
    press(SOFT_RIGHT);
    waitForScreen(12);
    // The fourth entry asks first; the right soft key dismisses the prompt and stays on screen 12.
    press(DOWN);
    press(SOFT_LEFT);
    assertTrue(canvas.exitPromptShown);
    assertEquals(3, canvas.exitPromptPage);
    press(SOFT_RIGHT);
    assertFalse(canvas.exitPromptShown);
    assertEquals(12, canvas.screenId);
    // Two left presses confirm and reach the main menu, which clears the player.
    press(SOFT_LEFT);
    press(SOFT_LEFT);
    waitForScreen(4);
    assertNull(unnamed.Actor.player);
  }
}
