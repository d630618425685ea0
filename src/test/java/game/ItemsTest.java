/*
 * Uses items from the game menu's item page after the elder's script. The sword is tried first and
 * refused, then a 金疮药 heals the hero.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;
import unnamed.Hero;

/** Job 15: a potion heals the chosen member and is used up; a sword cannot be used. */
public class ItemsTest {
  @Test
  public void usesAPotion() {
    newGameWithTheElder();
    Hero hero = GameCanvas.party[0];
    // At 10 HP the heal has room to show: 10 plus the potion's 50 gives the 60 checked below.
    hero.hp = 10;
    openMenuPage(1);
    assertEquals("铁剑", GameCanvas.itemPage.getSelected().name);
    press(SOFT_LEFT);
    assertEquals("无法使用", GameCanvas.bannerText);
    press(FIRE);
    press(DOWN, 2);
    assertEquals("金疮药", GameCanvas.itemPage.getSelected().name);
    assertEquals(GameCanvas.itemPage.getSelected().description, GameCanvas.selectedDescription);
    press(SOFT_LEFT);
    waitForScreen(22);
    press(SOFT_LEFT);
    waitForScreen(12);
    assertEquals(60, hero.hp);
    assertEquals(1, GameCanvas.inventory.find(0).quantity);
  }
}
