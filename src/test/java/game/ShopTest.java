/*
 * Plays one shop visit with the elder's items and no gold. A purchase fails, a sale brings in 20
 * gold, and a second purchase spends it all.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/**
 * Job 18: the drugstore refuses what the gold cannot pay (金钱不足), pays a tenth of the price
 * for what is sold, and takes the price for what is bought.
 */
public class ShopTest {
  @Test
  public void buysAndSells() {
    newGameWithTheElder();
    assertEquals(0, GameCanvas.gold);
    openMenuPage(4);
    press(SOFT_LEFT);
    waitForScreen(28);
    press(SOFT_LEFT);
    waitForScreen(32);
    assertEquals("金疮药", GameCanvas.itemPage.getSelected().name);
    // With 0 gold, the first entry's purchase of 金疮药 is refused.
    press(SOFT_LEFT);
    waitForScreen(33);
    press(SOFT_LEFT);
    assertEquals("金钱不足", GameCanvas.bannerText);
    press(FIRE);
    press(SOFT_RIGHT);
    waitForScreen(32);
    press(SOFT_RIGHT);
    waitForScreen(28);

    // DOWN selects the second entry, selling, whose list is then searched for 兽皮.
    press(DOWN);
    press(SOFT_LEFT);
    waitForScreen(32);
    while (!"兽皮".equals(GameCanvas.itemPage.getSelected().name)) {
      press(DOWN);
    }
    press(SOFT_LEFT);
    waitForScreen(33);
    press(SOFT_LEFT);
    waitForScreen(32);
    // Selling 兽皮, item 11, pays a tenth of its price: 20 gold means a price of 200. It also
    // empties that stack.
    assertEquals(20, GameCanvas.gold);
    assertNull(GameCanvas.inventory.find(11));
    press(SOFT_RIGHT);
    waitForScreen(28);

    assertEquals("back on the shop's first page, buying", 0, GameCanvas.shopCursor);
    press(SOFT_LEFT);
    waitForScreen(32);
    press(SOFT_LEFT);
    waitForScreen(33);
    press(SOFT_LEFT);
    waitForScreen(32);
    // The 20 gold buys exactly one 金疮药, so gold returns to 0 and two potions become three.
    assertEquals(0, GameCanvas.gold);
    assertEquals(3, GameCanvas.inventory.find(0).quantity);
    assertEquals("获得 金疮药", GameCanvas.bannerText);
    press(FIRE);
    press(SOFT_RIGHT);
    waitForScreen(28);
    press(SOFT_RIGHT);
    waitForMap();
  }
}
