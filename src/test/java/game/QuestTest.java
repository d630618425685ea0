package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.GameCanvas;

/** Job 17: the quest page, and key 7 on the map, show the text of the quest taken. */
public class QuestTest {
  @Test
  public void showsTheQuestTaken() {
    newGameWithTheElder();
    openMenuPage(3);
    // The page wraps the description at its ^ marks; joined, the lines give the text back without
    // them.
    assertEquals(GameCanvas.allQuests[1].description.replace("^", ""), join(GameCanvas.questLines));
    press(SOFT_RIGHT);
    waitForMap();
    // Key 7 on the map opens the same text as screen 25.
    press('7');
    waitForScreen(25);
    assertEquals(GameCanvas.allQuests[1].description.replace("^", ""), join(GameCanvas.questLines));
    press(SOFT_RIGHT);
    waitForMap();
  }

  private static String join(String[] lines) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      text.append(lines[i]);
    }
    return text.toString();
  }
}
