import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMidlet extends MIDlet implements Runnable {

  /**
   * Static reference to the singleton instance of this MIDlet
   */
  public static MainMidlet instance;

  /**
   * Est-ce que le startApp à été appelé ?
   */
  public static boolean started;

  public MainMidlet() {
    instance = this;
    Display.getDisplay(this).setCurrent(new GameCanvas());
  }

  public final void startApp() throws MIDletStateChangeException {
    // The platform calls startApp again on resume after pauseApp; this flag keeps a second game
    // loop from starting. The loop runs on its own thread, since the platform paints on the
    // thread that calls startApp.
    if (!started) {
      started = true;
      new Thread(this).start();
    }
  }

  public final void run() {
    GameCanvas.instance.runLoop();
    // The game loop returns only when play ends, so the MIDlet exits.
    try {
      destroyApp(true);
    } catch (MIDletStateChangeException ignored) {
    }
  }

  public final void pauseApp() {
    // Clears held input so no key stays pressed after resuming.
    GameCanvas.resetInput();
    notifyPaused();
  }

  public final void destroyApp(final boolean unconditional)
          throws MIDletStateChangeException {
    notifyDestroyed();
  }

}
