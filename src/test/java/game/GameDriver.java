package game;

import java.util.Vector;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import unnamed.Actor;
import unnamed.GameCanvas;

/**
 * Runs the real MIDlet in MicroEmulator (Headless, in this JVM) and plays it through the canvas's
 * key events, as the device sends them. Each test class runs in a JVM of its own.
 */
public final class GameDriver {
  /**
   * Arrow, fire and soft key codes of the emulated device; digits are sent as their chars, like
   * '7'.
   */
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int FIRE = -5;
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;

  /** What the host was asked to show (platformRequest and the like). */
  public static final Vector hostMessages = new Vector();

  public interface Condition {
    boolean holds();
  }

  private GameDriver() {
  }

  /** Starts the game and waits for the main menu to take keys. */
  public static GameCanvas start() {
    // Registered before the MIDlet starts, so no request it makes to the host is missed.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        hostMessages.addElement(text);
      }
    });
    // Memory record store: each JVM starts with no save. The system class loader lets tests read
    // and set the game's static fields directly.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
        "org/microemu/device/large/device.xml", "game.Main"});
    waitFor("the canvas", new Condition() {
      public boolean holds() {
        return Main.canvas != null;
      }
    });
    waitForScreen(4);
    waitFor("the main menu to take keys", new Condition() {
      public boolean holds() {
        // The main menu ignores keys until its timer reaches 11; earlier presses would be lost.
        return canvas().menuTimer >= 11;
      }
    });
    return canvas();
  }

  public static GameCanvas canvas() {
    return Main.canvas;
  }

  /** Starts the game and begins a new one (加入江湖), up to the hero standing in the first area. */
  public static GameCanvas newGame() {
    start();
    press(SOFT_LEFT);
    waitForMap();
    return canvas();
  }

  /** Waits for the map to be shown and free: loaded, faded in, no script running. */
  public static void waitForMap() {
    waitForScreen(10);
    waitFor("the map to be free", new Condition() {
      public boolean holds() {
        // clearScreen stays true while the fade is still running.
        return Actor.player != null && !GameCanvas.clearScreen && !GameCanvas.scriptRunning;
      }
    });
  }

  /** Holds a key until the condition holds. */
  public static void walk(int keyCode, String what, Condition until) {
    // Released in finally, so a timeout never leaves the key held for the next step.
    canvas().keyPressed(keyCode);
    try {
      waitFor(what, until);
    } finally {
      canvas().keyReleased(keyCode);
      // The pause lets the game loop see the release before the next key.
      sleep(100);
    }
  }

  /** Presses OK until the running script has ended. */
  public static void playScript() {
    waitFor("the script to end", new Condition() {
      public boolean holds() {
        // Presses only while a script runs, so no stray OK reaches the map after it ends.
        if (GameCanvas.scriptRunning) {
          press(FIRE);
        }
        return !GameCanvas.scriptRunning;
      }
    });
  }

  /** A new game, then the elder's script: items, quests, and the second member. */
  public static GameCanvas newGameWithTheElder() {
    newGame();
    walk(RIGHT, "the hero to reach the elder", new Condition() {
      public boolean holds() {
        return Actor.player.worldX == 304;
      }
    });
    press(FIRE);
    playScript();
    return canvas();
  }

  /** From the village's way south (x 240): walks down into the wood. */
  public static void toTheWood() {
    walk(DOWN, "the wood", new Condition() {
      public boolean holds() {
        return GameCanvas.currentArea == 1;
      }
    });
    waitForMap();
  }

  /** Walks down in the wood, onto the wolf, and waits for the battle screen. */
  public static void toTheWolf() {
    walk(DOWN, "the battle", new Condition() {
      public boolean holds() {
        return GameCanvas.battle != null;
      }
    });
    waitForScreen(29);
  }

  /** Waits for the MIDlet to end. */
  public static void waitForTheEnd() {
    waitFor("the MIDlet to end", new Condition() {
      public boolean holds() {
        return midletEnded();
      }
    });
  }

  /** Waits for the host to be asked to open the portal page. */
  public static void waitForThePortalRequest() {
    waitFor("the portal request", new Condition() {
      public boolean holds() {
        return hostMessages.toString().indexOf(Main.PORTAL_URL) >= 0;
      }
    });
  }

  /** From the map: opens the game menu at the given page. */
  public static void openMenuPage(int page) {
    press(SOFT_LEFT);
    waitForScreen(12);
    // One RIGHT per page from page 0, so page 0 needs none.
    press(RIGHT, page);
  }

  /** From the map: game menu, 系统, 关闭游戏, 是. */
  public static void toMainMenu() {
    openMenuPage(5);
    // The system page keeps its cursor from the last visit.
    while (GameCanvas.systemCursor != 3) {
      press(DOWN);
    }
    // The first soft left picks 关闭游戏, the second answers 是.
    press(SOFT_LEFT);
    press(SOFT_LEFT);
    waitForScreen(4);
    waitFor("the main menu to take keys", new Condition() {
      public boolean holds() {
        return canvas().menuTimer >= 11;
      }
    });
  }

  /** Presses and releases a key, holding it until the game loop has read it. */
  public static void press(int keyCode) {
    canvas().keyPressed(keyCode);
    long end = System.currentTimeMillis() + 2000;
    // Waits at most 2 s while the key is down but not yet taken by the loop; then 150 ms more so a
    // slow frame still reads it.
    while (GameCanvas.keysHeld == 0 && GameCanvas.keyState != 0 && System.currentTimeMillis() < end) {
      sleep(5);
    }
    sleep(150);
    canvas().keyReleased(keyCode);
    // The gap after release keeps two presses in a row from merging into one hold.
    sleep(100);
  }

  public static void press(int keyCode, int times) {
    for (int i = 0; i < times; i++) {
      press(keyCode);
    }
  }

  /** Holds a key down for the given time. */
  public static void hold(int keyCode, long millis) {
    canvas().keyPressed(keyCode);
    sleep(millis);
    canvas().keyReleased(keyCode);
    sleep(100);
  }

  /** Waits until the screen is shown and the loading between screens is over. */
  public static void waitForScreen(final int screenId) {
    waitFor("screen " + screenId, new Condition() {
      public boolean holds() {
        return canvas().screenId == screenId && !canvas().loading;
      }
    });
    // Gives the new screen a few frames before keys arrive.
    sleep(150);
  }

  public static void waitFor(String what, Condition condition) {
    // 20 s per wait; a timeout fails the test, naming what it waited for.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(20);
    }
  }

  /** Whether the MIDlet has ended (the host runs no MIDlet of the game any more). */
  public static boolean midletEnded() {
    // Any other MIDlet, or none at all, counts as ended.
    return !(MIDletBridge.getCurrentMIDlet() instanceof Main);
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // An interrupt fails the test instead of cutting a wait short unnoticed.
      throw new RuntimeException(e);
    }
  }
}
