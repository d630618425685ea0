/*
 * Drives a new game that has a second party member through the status page using key presses,
 * checking the member cursor and the screens each key leads to.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/** Job 13: the status page lists the members; OK opens the chosen member's equipment screen. */
public class StatusTest {
  @Test
  public void choosesAMemberAndOpensHisEquipment() {
    GameCanvas canvas = newGameWithTheElder();
    openMenuPage(0);
    assertEquals(0, GameCanvas.menuPage);
    assertEquals(2, GameCanvas.partyList.size());
    press(DOWN);
    assertEquals(1, GameCanvas.memberCursor);
    press(DOWN);
    assertEquals("the cursor wraps over the members", 0, GameCanvas.memberCursor);
    // With two members, UP from the first wraps to the second, so the equipment screen opens for
    // member 1.
    press(UP);
    press(SOFT_LEFT);
    waitForScreen(16);
    assertEquals(1, GameCanvas.memberCursor);
    assertEquals(0, GameCanvas.slotCursor);
    // SOFT_RIGHT leaves the equipment screen for screen 12.
    press(SOFT_RIGHT);
    waitForScreen(12);
  }
}
