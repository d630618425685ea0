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
    assertTrue(canvas.isWaiting);
    assertEquals(0, canvas.currentPage);
    press(SOFT_RIGHT);
    assertFalse(canvas.isWaiting);
    assertEquals(4, canvas.screenId);

    press(SOFT_LEFT);
    press(SOFT_LEFT);
    assertEquals(1, canvas.currentPage);
    assertNotNull(canvas.image);
    press(SOFT_LEFT);
    waitForTheEnd();
    assertTrue(Main.quitRequested);
    waitForThePortalRequest();
  }
}
