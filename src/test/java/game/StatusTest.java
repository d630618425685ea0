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
    assertEquals(0, GameCanvas.fontHeight);
    assertEquals(2, GameCanvas.partyList.size());
    press(DOWN);
    assertEquals(1, GameCanvas.actorIndex);
    press(DOWN);
    assertEquals("the cursor wraps over the members", 0, GameCanvas.actorIndex);
    press(UP);
    press(SOFT_LEFT);
    waitForScreen(16);
    assertEquals(1, GameCanvas.actorIndex);
    assertEquals(0, GameCanvas.battleState);
    press(SOFT_RIGHT);
    waitForScreen(12);
  }
}
