package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/** Job 1: the MIDlet starts full screen, plays the opening and shows the main menu. */
public class StartTest {
  @Test
  public void opensTheMainMenuAndMovesItsCursor() {
    GameCanvas canvas = start();
    assertEquals(4, canvas.screenId);
    // The canvas runs full screen at 240 by 320.
    assertEquals(240, canvas.getWidth());
    assertEquals(320, canvas.getHeight());
    assertEquals("加入江湖", GameCanvas.mainMenuLabels[canvas.menuCursor]);
    // From the first entry, two presses right reach the third entry.
    press(RIGHT, 2);
    assertEquals("更多游戏", GameCanvas.mainMenuLabels[canvas.menuCursor]);
    // Left from the first entry wraps to the last.
    press(LEFT, 3);
    assertEquals("隐归山林", GameCanvas.mainMenuLabels[canvas.menuCursor]);
  }
}
