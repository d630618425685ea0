package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/**
 * Job 4: the quit prompt; back on page 0 cancels, OK leads to the portal page, whose OK ends the
 * game after asking the host to open the portal.
 */
public class QuitTest {
  @Test
  public void cancelsThenQuitsThroughThePortalPage() {
    GameCanvas canvas = start();
    press(LEFT);
    press(SOFT_LEFT);
    assertTrue(canvas.exitPromptShown);
    assertEquals(0, canvas.exitPromptPage);
    press(SOFT_RIGHT);
    assertFalse(canvas.exitPromptShown);
    assertEquals(4, canvas.screenId);

    // The first soft left opens the prompt again, the second turns to page 1, the portal page.
    press(SOFT_LEFT);
    press(SOFT_LEFT);
    assertEquals(1, canvas.exitPromptPage);
    assertNotNull(canvas.promptImage);
    // OK on the portal page both asks for the portal and ends the game.
    press(SOFT_LEFT);
    waitForTheEnd();
    assertTrue(Main.quitRequested);
    waitForThePortalRequest();
  }
}
