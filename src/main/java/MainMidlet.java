import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMidlet extends MIDlet {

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
    // loop from starting.
    if (!started) {
      started = true;
      GameCanvas.instance.gameLoop();
      // The game loop returns only when play ends, so the MIDlet exits.
      destroyApp(true);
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
