import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the device starts: it creates the GameView once and hands it the display.
 */
public class GameMIDlet extends MIDlet {

    private GameView view = null;

    protected void startApp() {
        if (view == null) {
            view = new GameView(this);
            view.start();
        } else {
            view.resume();
        }
        Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
        view.pause();
    }

    protected void destroyApp(boolean unconditional) {
        view.stop();
    }

    /**
     * Ends the MIDlet; GameView calls it from its loop once the quit is confirmed.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
