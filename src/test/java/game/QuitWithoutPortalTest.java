package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: 退出 on the portal page ends the game without asking for the portal. */
public class QuitWithoutPortalTest {
  @Test
  public void endsWithoutThePortal() {
    start();
    press(LEFT);
    press(SOFT_LEFT);
    press(SOFT_LEFT);
    press(SOFT_RIGHT);
    waitForTheEnd();
    // Half a second more, so a late portal request would still show up.
    sleep(500);
    assertFalse(Main.quitRequested);
    assertTrue(hostMessages.toString().indexOf(Main.PORTAL_URL) < 0);
  }
}
