import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {
    /**
     * Set by the constructor, which exitApp needs.
     */
    public static App instance;
    public static Display display;


    public App() {
        instance = this;
        display = Display.getDisplay(this);
        display.setCurrent(new GameCanvas());
    }

    protected final void startApp() {
        // Requires GameCanvas.instance to be non-null and calls showNotify directly on every start
        // or resume.
        GameCanvas.instance.showNotify();
    }

    protected final void pauseApp() {
        notifyPaused();
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static final void exitApp() {
        GameCanvas.stopSound();
        // Sound is stopped first, and destroyApp ignores its flag and always calls
        // notifyDestroyed.
        instance.destroyApp(false);
    }
}
