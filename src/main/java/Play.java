import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the game in MicroEmulator's window. The game waits out each frame inside its paint, which holds
 * the emulator's screen image; with the emulator's frame rate capped a little below the game's own, the
 * window gets the image between frames, to show it and to hand on the keys.
 */
public final class Play {

    public static void main(String[] args) {
        EventDispatcher.maxFps = 15;
        Main.main(args);
    }
}
