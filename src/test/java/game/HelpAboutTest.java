package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/**
 * Job 3: help and about scroll lines 0 and 1 of help.txt, wrapped to the screen; back returns to
 * the main menu.
 */
public class HelpAboutTest {
  @Test
  public void showsHelpThenAbout() {
    GameCanvas canvas = start();
    // Four steps right from the first item reach help.
    press(RIGHT, 4);
    press(SOFT_LEFT);
    waitForScreen(6);
    assertEquals("方向键移动人物，确定键与人交谈。", GameCanvas.creditLines[0]);
    // creditScroll falls as the text moves up.
    final int top = GameCanvas.creditScroll;
    waitFor("the text to scroll", new Condition() {
      public boolean holds() {
        return GameCanvas.creditScroll < top;
      }
    });
    press(SOFT_RIGHT);
    waitForScreen(4);
    // The lines are dropped on leaving the screen.
    assertNull(GameCanvas.creditLines);
    // The menu cursor stays on help, so one more step right reaches about.
    press(RIGHT);
    press(SOFT_LEFT);
    waitForScreen(5);
    assertEquals("一款为240x320手机所作的角色扮演游戏。", GameCanvas.creditLines[0]);
    press(SOFT_RIGHT);
    waitForScreen(4);
    // A line too long for the width breaks at the last space, not inside a word.
    String[] lines = GameCanvas.wrapText("one two three four", GameCanvas.font,
        GameCanvas.font.stringWidth("one two thr"), '^');
    assertEquals("one two", lines[0]);
  }
}
