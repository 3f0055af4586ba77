/*
 * Serves as the MIDlet entry point. The constructor records itself in the static instance, builds
 * the GameCanvas and fetches the Display, and startApp shows that canvas. exit sets
 * GameCanvas.state to -1, destroys and notifies the MIDlet, then clears instance, so it works only
 * while instance is still set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static GameCanvas gameScreen;
    public static Display display;
    public static MainMidlet instance;

    public MainMidlet() {
        instance = this;
        gameScreen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    protected void startApp() {
          display.setCurrent(gameScreen);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean conditional) {}

    public static void exit() {
        GameCanvas.state = -1;
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
