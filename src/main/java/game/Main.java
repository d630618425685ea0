package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import unnamed.GameCanvas;

/**
 * The MIDlet: creates the one game canvas, shows it, and ends the game when the canvas asks.
 */
public class Main extends MIDlet {
  /** The page the quit screen offers (wap.portal.example). */
  public static final String PORTAL_URL = "http://wap.portal.example";
  public static GameCanvas canvas;
  /** Set when the player chose the portal (更多游戏 or the quit screen's pages 1 and 2). */
  public static boolean quitRequested;
  private boolean destroyed;

  protected void startApp() throws MIDletStateChangeException {
    // Coming back from pauseApp keeps the running canvas.
    if (canvas == null) {
      canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // Stopping only ends the run loop; the loop then stops the sound and calls exitApp, which ends
    // the MIDlet.
    quit();
  }

  /** Ends the canvas's run loop; the loop then stops the sound and calls exitApp. */
  public void quit() {
    if (canvas != null) {
      canvas.stopped = true;
    }
  }

  /** Called by the game thread when its loop has ended. */
  public void exitApp() {
    // exitApp runs its work at most once, so the portal request and notifyDestroyed are never
    // repeated.
    if (destroyed) {
      return;
    }
    destroyed = true;
    if (quitRequested) {
      try {
        // The portal is requested before notifyDestroyed, and a failed request is only printed so
        // the MIDlet still ends.
        platformRequest(PORTAL_URL);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    notifyDestroyed();
  }
}
