package unnamed;

import javax.microedition.lcdui.Graphics;

/** The battle screen (screen 29). */
public class Board {
  public static int stage;

  public void init(GameCanvas canvas, int levelId, int[] members, int[][] spawns, int battleKind) {
  }

  public void paint(Graphics g) {
  }

  public void handleInput() {
  }

  public void dispose() {
  }
}
