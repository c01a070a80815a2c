import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in headless MicroEmulator, with an in-memory record store, and drives
 * the GameView it makes current through the canvas's own key handlers. Keys are held across a
 * frame of the game loop; where a rule needs exact frames, the loop is parked and the test calls
 * the update the loop calls.
 */
public abstract class GameHarness {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    GameMIDlet midlet;
    GameView view;
    GameScreen screen;
    GameLogic logic;

    @Before
    public void launch() throws Exception {
        freshStatics();
        String jad = new File(GameHarness.class.getResource("/game.jad").toURI()).getPath();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "GameMIDlet"});
        attach();
    }

    /**
     * Ends the MIDlet and empties the record stores, which MicroEmulator keeps in memory for the
     * whole JVM, so the next test starts on a fresh device.
     */
    @After
    public void end() throws Exception {
        if (view.running) {
            midlet.exit();
        }
        // A parked loop wakes up and sees that it was stopped.
        view.resume();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /**
     * Starts the MIDlet again in the same emulator, on the same record stores.
     */
    void restart() throws Exception {
        freshStatics();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    // A new start of the device's VM has these statics at their first values.
    private static void freshStatics() {
        GameView.language = 0;
        GameScreen.namePending = false;
        GameLogic.totalScore = 0;
    }

    private void attach() throws Exception {
        final GameMIDlet old = midlet;
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && MIDletBridge.getCurrentMIDlet() != old
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        view = (GameView) Display.getDisplay(midlet).getCurrent();
        screen = view.menuScreens;
        logic = view.gameLogic;
        frames(2);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(2);
        }
    }

    static void frames(int n) throws Exception {
        final int end = GameView.totalFrames + n;
        until(() -> GameView.totalFrames >= end);
    }

    /**
     * Holds the key across a full frame of the loop, once the menu transition has ended.
     */
    void press(int key) throws Exception {
        settle();
        view.keyPressed(key);
        frames(2);
        view.keyReleased(key);
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Presses the key until the condition holds; presses during a transition are dropped.
     */
    void pressUntil(int key, Callable<Boolean> condition) throws Exception {
        until(() -> {
            if (condition.call()) {
                return true;
            }
            press(key);
            return false;
        });
    }

    /**
     * From the language choice through the logos to the main menu.
     */
    void toMainMenu() throws Exception {
        press(Canvas.KEY_NUM5);
        pressUntil(LEFT_SOFT, () -> view.screenState == 1 && screen.state == 2);
    }

    /**
     * Moves the menu cursor to item and confirms it.
     */
    void choose(int item) throws Exception {
        settle();
        pressUntil(Canvas.KEY_NUM8, () -> screen.cursor == item);
        press(Canvas.KEY_NUM5);
        settle();
    }

    /**
     * Waits until the menu's state change animation has ended.
     */
    void settle() throws Exception {
        until(() -> screen.transitioning == 0);
    }

    /**
     * Arcade, the given stage from the list (unlocked first), then 5 on its intro text until play
     * starts.
     */
    void playArcade(int stage) throws Exception {
        logic.stageCleared[stage] = false;
        toMainMenu();
        choose(1);
        choose(0);
        choose(stage);
        startPlay();
    }

    void startPlay() throws Exception {
        pressUntil(Canvas.KEY_NUM5, () -> view.screenState == 2 && logic.state == 0);
    }

    /**
     * Stops the loop where it waits for resume(), so the test can call the update the loop calls.
     */
    void park() throws Exception {
        view.pause();
        Thread loop = (Thread) field(view, "gameThread");
        until(() -> loop.getState() == Thread.State.WAITING);
    }

    /**
     * The loop's frame for play, 62 ms long.
     */
    void step(int n) {
        for (int i = 0; i < n; i++) {
            view.frameDelta = 62;
            logic.update();
        }
    }

    /**
     * Holds the key across n frames of play.
     */
    void hold(int key, int n) {
        view.keyPressed(key);
        step(n);
        view.keyReleased(key);
    }

    void stepUntilStateIsNot(int state) {
        for (int i = 0; i < 1000 && logic.state == state; i++) {
            step(1);
        }
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    int lives() throws Exception {
        return ((Integer) field(logic, "lives")).intValue();
    }

    /**
     * The text the screen shows, without its line breaks and spaces.
     */
    String shownText() throws Exception {
        StringBuffer[] lines = (StringBuffer[]) field(screen, "textLines");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < screen.lineCount; i++) {
            all.append(lines[i]);
        }
        return squeeze(all.toString());
    }

    static String squeeze(String text) {
        return text.replaceAll("\\s+", "");
    }

    /**
     * In the catching stage, a drop lands on the floor right under the player, where the guide
     * cannot catch it.
     */
    void missDrop() {
        int player = find(4, 18);
        logic.allocSprite(2, 12, logic.posX[player] + (logic.widths[player] >> 1), view.screenHeight, 0, 2, 2, 33);
        step(1);
    }

    /**
     * First live sprite of the given type in the layer, or -1.
     */
    int find(int layer, int type) {
        for (int i = logic.layerHead[layer]; i != -1; i = logic.nextLink[i]) {
            if (logic.types[i] == type && !logic.dead[i]) {
                return i;
            }
        }
        return -1;
    }
}
