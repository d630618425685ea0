package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;
import unnamed.Hero;

/** Job 16: the healer's skill, cast on the hero, heals him and spends the healer's MP. */
public class SkillsTest {
  @Test
  public void healsWithTheHealersSkill() {
    newGameWithTheElder();
    Hero hero = GameCanvas.party[0];
    Hero healer = GameCanvas.party[1];
    // Down to 10 HP, so the 41 healed shows in full under the maximum.
    hero.hp = 10;
    int heroMp = hero.mp;
    openMenuPage(2);
    // Down selects the healer, member 1, as the caster.
    press(DOWN);
    press(SOFT_LEFT);
    waitForScreen(19);
    assertEquals("回春术", GameCanvas.skillTable[GameCanvas.usableSkillIds[GameCanvas.skillCursor]].name);
    press(SOFT_LEFT);
    waitForScreen(23);
    press(SOFT_LEFT);
    waitForScreen(19);
    // 30 and 11 for each of the target's levels.
    assertEquals(51, hero.hp);
    assertEquals(healer.maxMp - 6, healer.mp);
    assertEquals(heroMp, hero.mp);
  }
}
