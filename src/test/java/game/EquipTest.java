/*
 * Works the equipment screens from page 0 of the game menu, holding the elder's items. At each
 * step it checks the worn weapon, the hero's attack, the inventory and the banner.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;
import unnamed.Hero;

/**
 * Job 14: equipping a weapon raises attack and takes it from the inventory, too low a level says
 * 需要等级, and 0 takes it off again.
 */
public class EquipTest {
  @Test
  public void equipsRefusesAndTakesOff() {
    newGameWithTheElder();
    Hero hero = GameCanvas.party[0];
    int attack = hero.attack;
    openMenuPage(0);
    press(SOFT_LEFT);
    waitForScreen(16);
    // This leads from screen 16 to screen 18, whose list holds the two swords.
    press(SOFT_LEFT);
    waitForScreen(18);
    assertEquals("铁剑", GameCanvas.itemPage.getSelected().name);
    assertEquals(2, GameCanvas.itemPage.count);
    press(SOFT_LEFT);
    waitForScreen(16);
    assertEquals("铁剑", hero.equipment.items[0].name);
    assertEquals(attack + 5, hero.attack);
    // Once worn, item 3 leaves the inventory, and it comes back when taken off below.
    assertNull(GameCanvas.inventory.find(3));

    press(SOFT_LEFT);
    waitForScreen(18);
    assertEquals("精钢剑", GameCanvas.itemPage.getSelected().name);
    press(SOFT_LEFT);
    // The second sword is refused because of the hero's level, and the first one stays worn.
    assertEquals("需要等级5", GameCanvas.bannerText);
    assertEquals("铁剑", hero.equipment.items[0].name);
    press(FIRE);

    // Key 0 empties the slot, leaving its id at -1, and attack falls back to the value read before
    // equipping.
    press('0');
    waitForScreen(16);
    assertEquals(-1, hero.equipment.items[0].id);
    assertEquals(attack, hero.attack);
    assertNotNull(GameCanvas.inventory.find(3));
  }
}
