import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The main application class. */
public final class M extends MIDlet {
    /** The running MIDlet instance. */
    public static M instance;
    /** The display of this MIDlet. */
    public static Display display;

    /** Stores the instance, obtains the display and makes a new
       canvas the current screen. */
    public M() {
        // The static fields are written before anything else so that code reached from the canvas
        // constructor can already read them.
        instance = this;
        display = Display.getDisplay(this);
        // startApp is empty, so this is the only place a screen is made current.
        display.setCurrent(new GameCanvas());
    }

    /** Does nothing; the screen is already set up in the constructor. */
    public final void startApp() throws MIDletStateChangeException {}

    /** Pauses the canvas and tells the system the MIDlet is paused. */
    public final void pauseApp() {
        GameCanvas.resetInput();
        // Call notifyPaused only after the canvas has been paused.
        notifyPaused();
    }

    /** Tells the system the MIDlet has been destroyed. */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
