import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the one GameCanvas, shows it and runs its game loop on a
 * thread of its own; the loop calls notifyDestroyed when it ends.
 */
public class magneticjoe2 extends MIDlet {

    // Set before the canvas is made, since the GameCanvas constructor reads app properties and
    // resources through it.
    public static magneticjoe2 instance;

    public GameCanvas canvas;

    public magneticjoe2() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, and the game keeps its one canvas and loop.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the game loop when the phone closes the MIDlet.
        if (canvas != null) {
            canvas.running = false;
        }
    }
}
