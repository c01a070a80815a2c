import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView
        extends FullCanvas
        implements Runnable, CommandListener {

    /*
     *  soft key selections
     */
    public volatile int leftSelection = -1;
    public volatile int rightSelection = -1;
    public static int language = 0;
    /**
     * Ids are handed out from 0 in declaration order, so commandCount is 7. Static fields
     * initialize in text order, so nextCommand must stay above them.
     */
    private static short nextCommand = 0;
    public final static int cmdBack = nextCommand++;
    public final static int cmdSelect = nextCommand++;
    public final static int cmdOk = nextCommand++;
    public final static int cmdRetry = nextCommand++;
    public final static int cmdExit = nextCommand++;
    public final static int cmdHelp = nextCommand++;
    public final static int cmdPause = nextCommand++;
    public final static int commandCount = nextCommand;
    /**
     * commandKeys and commandConfirms are indexed by command id and need commandCount entries.
     */
    private final static int[] commandKeys = {
        LocalizedStrings.SPACE,
        LocalizedStrings.OK,
        LocalizedStrings.CLEAR,
        LocalizedStrings.NEXT,
        LocalizedStrings.PAUSE,
        LocalizedStrings.BACK,
        LocalizedStrings.QUIT
    };
    /**
     * Confirming commands set actionPressed in commandAction and the others set secondaryPressed.
     * Here cmdBack through cmdExit confirm; cmdHelp and cmdPause do not.
     */
    private final static boolean[] commandConfirms = {
        true, true, true, true, true, false, false
    };

    private Command[] commands = new Command[commandCount];
    private boolean[] commandPressed = new boolean[commandCount];
    private boolean leftSoftKeyAvailable = false;
    private boolean rightSoftKeyAvailable = false;
    private volatile Thread gameThread = null;
    public volatile boolean paused = false;
    public volatile boolean needsRepaint = false;
    public int lives = 3;
    public volatile boolean wasHidden = false;
    public volatile boolean resumePending = false;
    public boolean pendingExit = false;
    public long lastTickTime = 0;
    public long frameDelta = 0;
    public int fpsValue;
    public static int totalFrames = 0;
    private int transitionTimer = 0;
    // false while paint() runs; the game loop skips logic updates meanwhile
    private volatile boolean canDraw = true;
    // true once a logic update has finished; paint() only draws then
    private volatile boolean drawing = false;
    public final GameMIDlet midlet;
    public final LocalizedStrings strings;
    public final Constants sound;
    public final GameScreen menuScreens;
    public final GameLogic gameLogic;
    /*
     *  device info
     */
    public final int layoutMode;
    /*
     *  rnd generator
     */
    public final static Random random = new Random();

    /*
     *  fonts
     */
    public final Font titleFont;
    public final Font bodyFont;

    /*
     *  custom glyph font image (replaces system Font.drawString)
     */
    private Image fontImage = null;         // Font.png (master sprite sheet)
    public int fontImageWidth;        // total PNG width
    public int fontImageHeight;       // total PNG height
    public int glyphCellWidth;        // glyph cell width (image width / 11)
    public int glyphHeight;           // character height

    // Custom glyph metrics: {xOffset, glyphWidth, spacing} per glyph, starting at '!'
    public static final int[] glyphMetrics = {
        3, 4, 1, 2, 6, 1, 0, 9, 1, 1, 8, 1, 2, 6, 1, 1, 7, 1, 4, 2, 1, 1, 4, 1, 2, 5, 1, 1, 8, 1, 2, 6, 1, 4, 2, 1, 2, 5, 1, 4, 2, 1, 2, 6, 1, 2, 6, 1, 3, 3, 1, 3, 4, 1, 2, 4, 1, 1, 6, 1, 2, 5, 1, 2, 5, 1, 1, 6, 1, 2, 5, 1, 3, 6, 1, 3, 3, 1, 2, 3, 1, 2, 5, 1, 3, 6, 1, 1, 6, 1, 3, 5, 1, 1, 8, 1, 2,
        5, 1, 1, 5, 1, 1, 5, 1, 1, 5, 1, 1, 7, 1, 2, 6, 1, 3, 6, 1, 3, 3, 1, 0, 5, 1, 0, 6, 1, 1, 5, 1, 0, 8, 1, 1, 5, 1, 1, 6, 1, 2, 5, 1, 2, 5, 1, 2, 6, 1, 4, 4, 1, 1, 6, 1, 1, 5, 1, 2, 5, 1, 1, 6, 1, 1, 6, 1, 2, 6, 1, 3, 5, 1, 2, 7, 1, 3, 5, 1, 3, 5, 1, 2, 5, 1, 2, 6, 1, 2, 6, 1, 2,
        5, 1, 1, 9, 1, 1, 6, 1, 1, 5, 1, 1, 5, 1, 1, 5, 1, 0, 6, 1, 3, 3, 1, 3, 4, 1, 3, 4, 1, 2, 6, 1, 1, 6, 1, 1, 8, 1, 2, 6, 1, 2, 6, 1, 2, 6, 1, 2, 6, 1, 2, 6, 1, 2, 6, 1, 1, 7, 1, 3, 5, 1, 3, 5, 1, 2, 5, 1, 2, 6, 1, 2, 6, 1, 1, 8, 1, 1, 8, 1, 0, 4, 1
    };

    /*
     *  number font image
     */
    private Image numberImage = null;
    public int digitWidth;
    public int digitHeight;

    /*
     *  global runtime state
     */
    public boolean vibrationEnabled;
    public boolean soundEnabled;
    public boolean[] inProgress = new boolean[1];
    public boolean running = false;
    public int subState = 0;

    /*
     *  screen dimensions and center points
     */
    public final int screenWidth;
    public final int screenHeight;
    public final int centerX;
    public final int centerY;
    public final int bottomY;

    /*
     *  global UI state
     */
    public int screenState = 0;

    /*
     *  key states
     */
    public boolean anyKeyPressed = false;
    public boolean actionPressed = false;
    public boolean secondaryPressed = false;
    public boolean upPressed = false;
    public boolean downPressed = false;
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean firePressed = false;
    public boolean starPressed = false;
    public boolean hashPressed = false;
    public boolean[] keyStates = {false, false, false, false, false, false, false, false, false, false};
    // [48 - 57] = numbers

    public GameView(GameMIDlet midlet) {

        layoutMode = 1;

        Font font_med = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font font_big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        /*
         *  font selection based on how many text lines fit the screen height
         */

        int medHeight = font_med.getHeight();
        int bigHeight = font_big.getHeight();
        // Titles use the largest size of which more than 14 lines fit, body text more than 7. On a
        // 208 px screen with a 14 px large font, 208/14 is exactly 14 lines, so titles go on to
        // check medium.
        int rows = screenHeight / bigHeight;

        if (rows > 14) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        } else if (screenHeight / medHeight > 14) {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (screenHeight / bigHeight > 7) {
            bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        } else if (screenHeight / medHeight > 7) {
            bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        // ~~~~~~~~~~
        // Custom Font setup
        // ==========
        glyphHeight = titleFont.getHeight();

        // glyphHeight keeps titleFont's height only if Font.png fails to load. Otherwise the
        // sheet, 11 cells wide and 9 rows tall, sets it here.
        try {
            // load master "Font.png"
            fontImage = Image.createImage("/gfx/Font.png");
            fontImageWidth = fontImage.getWidth();
            fontImageHeight = fontImage.getHeight();
            glyphCellWidth = fontImageWidth / 11;
            glyphHeight = fontImageHeight / 9;
        } catch (IOException ignored) {
        }

        try {
            // load master "Numbers.png" (10 digits side by side)
            numberImage = Image.createImage("/gfx/Numbers.png");
            // If Numbers.png fails to load, numberImage stays null and digitWidth stays 0.
            digitWidth = numberImage.getWidth() / 10;
            digitHeight = numberImage.getHeight();
        } catch (IOException ignored) {
        }

        /*
         *  useful screen anchors
         */
        bottomY = screenHeight - (glyphHeight);
        // bottomY leaves one glyph row at the bottom and depends on the font load above having set
        // glyphHeight. centerY is the middle of the area above that row.
        centerX = screenWidth >> 1;
        centerY = bottomY >> 1;

        strings = new LocalizedStrings(
                System.getProperty("microedition.locale"),
                System.getProperty("microedition.encoding"),
                midlet.getAppProperty("MIDlet-Version"));
        sound = new Constants(this);
        menuScreens = new GameScreen(this);
        gameLogic = new GameLogic(this);
        sound.load();
        vibrationEnabled = sound.hasVibration();
        soundEnabled = false;
        menuScreens.loadHiscores();
        menuScreens.loadSettings();
        // Progress is loaded only if inProgress already has a true entry at this point.
        if (hasGameInProgress()) {
            menuScreens.loadGame();
        }
        menuScreens.startGame();
    }

    protected void showNotify() {
        // request a full repaint and drop stale key states
        needsRepaint = true;
        // wasHidden tells a return from hideNotify() apart from the first show. It is cleared only
        // after resume(), so the game-screen hook runs once per hide.
        if (wasHidden) {
            resumePending = true;
        }
        // Keys held when the screen went away are dropped so they don't stay pressed.
        clearKeys();

        // wake the game thread
        resume();


        if (wasHidden) {
            wasHidden = false;
            // only resume the running game when there is a game in progress
            if (screenState == 2 && hasGameInProgress()) {
                menuScreens.openMainMenu();
            }
        }
    }

    protected void hideNotify() {
        wasHidden = true;
        pause();
    }

    public void paint(Graphics g) {
        if (g == null) return;
        if (!running) return;
        // The game loop skips its logic update until this paint returns and sets canDraw back.
        // canDraw is cleared before drawing is read, so the loop and this paint cannot both go on.
        canDraw = false;
        if (!drawing) { // no finished logic update to draw yet
            canDraw = true;
            return;
        }
        g.setFont(titleFont);
        // handle state
        switch (this.screenState) {
            case 0:
                menuScreens.paintSplash(g);
                break;

            case 1:
                menuScreens.paint(g);
                break;

            case 2:
                boolean finished = true;
                switch (subState) {
                    case 0:
                        finished = gameLogic.render(g);
                        break;
                }
                if (finished) {
                    // When the game paint reports finished, or subState has no case, the left soft
                    // key becomes cmdExit and the right is cleared.
                    setSelection(cmdExit, -1);
                }
                break;
        }

        // Labels are drawn except on the logo screen and during gameplay outside phases 3 and 6. A
        // null Graphics still updates which soft keys respond.
        drawSoftKeys(screenState != 0
                        && (screenState != 2
                        || gameLogic.state == 3 || gameLogic.state == 6)
                ? g : null, leftSelection, rightSelection);
        canDraw = true;
    }

    public void setTransition(int duration) {
        if (duration < 0) { // clamp negative durations
            duration = 0;
        }
        transitionTimer = duration;
        // Input held when the transition starts does not carry over.
        clearKeys();
    }

    public void clearKeys() {
        anyKeyPressed = false;
        actionPressed = false;
        secondaryPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        starPressed = false;
        hashPressed = false;
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
    }

    protected void keyPressed(int keyCode) {
        // While a transition runs, presses are dropped.
        if (transitionTimer > 0) {
            return;
        }
        anyKeyPressed = true;
        boolean handled = false;
        // -6 and -7 are the FullCanvas left and right soft keys. While a soft key is enabled, its
        // press becomes actionPressed or secondaryPressed and is not passed to handleKey.
        if (!handled && leftSoftKeyAvailable && keyCode == -6) {
            actionPressed = true;
            handled = true;
        } else if (!handled && rightSoftKeyAvailable && keyCode == -7) {
            secondaryPressed = true;
            handled = true;
        }
        if (!handled) {
            handleKey(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        if (transitionTimer > 0) {
            return;
        }

        handleKey(keyCode, false);
    }

    void handleKey(int keyCode, boolean state) {
        int gameAction = -99999;

        // Key codes 48 to 57 are the characters '0' to '9'; 2, 8, 4, 6 and 5 act as up, down,
        // left, right and fire.
        if (keyCode == Canvas.KEY_NUM2) {
            upPressed = state;
        } else if (keyCode == Canvas.KEY_NUM8) {
            downPressed = state;
        } else if (keyCode == Canvas.KEY_NUM4) {
            leftPressed = state;
        } else if (keyCode == Canvas.KEY_NUM6) {
            rightPressed = state;
        } else if (keyCode == Canvas.KEY_NUM5) {
            firePressed = state;
        } else {
            if (screenState != 1) {
                // diagonal mappings (no key codes assigned)
                if (keyCode == 0) {
                    upPressed = state;
                    leftPressed = state;
                } else if (keyCode == 0) {
                    upPressed = state;
                    rightPressed = state;
                } else if (keyCode == 0) {
                    downPressed = state;
                    leftPressed = state;
                } else if (keyCode == 0) {
                    downPressed = state;
                    rightPressed = state;
                }
            }
        }

        // On the selection screen, key 5 also confirms.
        if (screenState == 1) {
            if (keyCode == Canvas.KEY_NUM5) {
                actionPressed = state;
            }
        }

        // keyStates holds the digit keys at index keyCode - 48.
        switch (keyCode) {

            case Canvas.KEY_NUM0:
                keyStates[0] = state;
                break;
            case Canvas.KEY_NUM1:
                keyStates[1] = state;
                break;
            case Canvas.KEY_NUM2:
                keyStates[2] = state;
                break;
            case Canvas.KEY_NUM3:
                keyStates[3] = state;
                break;
            case Canvas.KEY_NUM4:
                keyStates[4] = state;
                break;
            case Canvas.KEY_NUM5:
                keyStates[5] = state;
                break;
            case Canvas.KEY_NUM6:
                keyStates[6] = state;
                break;
            case Canvas.KEY_NUM7:
                keyStates[7] = state;
                break;
            case Canvas.KEY_NUM8:
                keyStates[8] = state;
                break;
            case Canvas.KEY_NUM9:
                keyStates[9] = state;
                break;
            case Canvas.KEY_POUND:
                hashPressed = state;
                break;
            case Canvas.KEY_STAR:
                starPressed = state;
                break;

            default:
                try {
                    // getGameAction throws IllegalArgumentException for a code with no key.
                    // gameAction then keeps -99999 and matches no case.
                    gameAction = getGameAction(keyCode);
                } catch (Exception ignored) {
                }
                switch (gameAction) {
                    case Canvas.UP:
                        upPressed = state;
                        break;

                    case Canvas.DOWN:
                        downPressed = state;
                        break;

                    case Canvas.LEFT:
                        leftPressed = state;
                        break;

                    case Canvas.RIGHT:
                        rightPressed = state;
                        break;

                    case Canvas.FIRE:
                        // A FIRE action from key code -10 does not set firePressed.
                        if (keyCode != -10) {
                            firePressed = state;
                        }
                        break;

                    default:
                        break;
                }
                // Outside gameplay, any FIRE action also confirms.
                if (screenState != 2 && gameAction == Canvas.FIRE) {
                    actionPressed = state;
                }
                break;
        }


    }

    /*
     * game loop
     */
    public void run() {
        int frames = 0;
        long nextFpsTime = System.currentTimeMillis() + 1000;
        Thread current = Thread.currentThread();
        try {
            // stop() clears gameThread, which ends this loop. start() replaces it, so an older
            // thread exits at its next check.
            while (current == gameThread) {

                // Waits on this monitor; resume() clears paused and calls notify() to release it.
                // The check is made under the monitor, so that notify() cannot come before wait().
                synchronized (this) {
                    while (paused && current == gameThread) {
                        try {
                            wait();
                        } catch (Exception ignored) {
                        }
                    }
                }

                // skip the frame while stopped or paused
                if (!running) {
                    continue;
                } else if (paused) {
                    continue;
                }

                long frameStart = System.currentTimeMillis();

                frameDelta = frameStart - lastTickTime;
                // Capping at 1000 ms keeps one long stall from draining timers all at once. The
                // first frame, with lastTickTime still 0, also gets exactly 1000.
                if (frameDelta > 1000) frameDelta = 1000;
                lastTickTime = frameStart;

                // An exit skips the rest of the frame, including the logic update and any repaint.
                if (pendingExit) {
                    midlet.exit();
                    pendingExit = false;
                    continue;
                }

                if (transitionTimer > 0) {
                    // transitionTimer counts down in milliseconds, and key input stays blocked
                    // until it reaches 0 or below.
                    transitionTimer = (int) (transitionTimer - frameDelta);
                }

                totalFrames++;


                // canDraw and drawing form a handshake with paint(). Logic never runs while a
                // paint is in progress, and paint never draws while logic is mid-update.
                // drawing stays false while state changes, so a paint() arriving meanwhile
                // returns without drawing half-updated state. It is cleared before canDraw is read.
                drawing = false;
                if (canDraw) {    // skip the logic update while paint() is running
                    // handle state
                    switch (screenState) {
                        case 0:
                            menuScreens.updateSplash();
                            break;

                        case 1:
                            menuScreens.update();
                            break;

                        case 2:

                            switch (subState) {
                                case 0:
                                    gameLogic.update();
                                    break;

                            }
                            break;

                    }
                }
                drawing = true;
                sound.update();
                if (needsRepaint) {
                    repaint();
                    // serviceRepaints() returns only after the queued paint() has run, so
                    // needsRepaint is cleared after drawing.
                    serviceRepaints();
                    needsRepaint = false;
                }
                frames++;
                // check if 1 second or more has passed to update FPS counter
                if (nextFpsTime <= System.currentTimeMillis()) {
                    nextFpsTime = System.currentTimeMillis() + 1000;
                    fpsValue = frames;
                    frames = 0;
                }
                Thread.yield();

                // each frame takes at least 62 ms
                int minFrameTime = 62;
                // A fixed 20 ms wait runs every frame, and the top-up below stretches the frame to
                // 62 ms, about 16 frames a second. A 10 ms update plus this wait leaves about 32
                // ms more. Both waits are on this monitor, so resume()'s notify() can end one
                // early.
                synchronized (this) {
                    wait(20);
                }
                long elapsed = System.currentTimeMillis() - frameStart;
                // The check keeps the wait argument positive, since wait(0) would block until a
                // notify().
                if (elapsed < minFrameTime) {
                    synchronized (this) {
                        wait(minFrameTime - elapsed);
                    }
                }


            }
        } catch (InterruptedException ignored) {
        }
    }

    public synchronized void start() {
        // Each start makes a fresh thread. running is set last, so the first iterations may skip
        // their frame.
        gameThread = new Thread(this);
        gameThread.start();
        sound.resume();
        running = true;
    }

    public synchronized void stop() {
        // State is saved before gameThread is cleared; the loop thread then exits at its next
        // check, woken first if it waits while paused.
        menuScreens.saveHiscores();
        menuScreens.saveSettings();
        if (hasGameInProgress()) {
            menuScreens.saveGame();
        }
        sound.pause();
        gameThread = null;
        running = false;
        notify();
    }

    public void pause() {
        synchronized (this) {
            paused = true;
        }
        sound.pause();
    }

    public void resume() {
        synchronized (this) {
            paused = false;
        }
        synchronized (this) {
            notify();
        }
        sound.resume();
    }

    public void enterGame(int first, int second) {
        menuScreens.clearText();
        gameLogic.resetLayer(0);
        actionPressed = false;
        secondaryPressed = false;
        screenState = 2;
        switch (subState) {
            case 0:
                gameLogic.startStage(first, second);
                break;
        }
    }

    public void continueGame() {
        menuScreens.clearText();
        gameLogic.resetLayer(0);
        screenState = 2;
        // inProgress is indexed by subState and has one entry, so subState must be 0 here.
        inProgress[subState] = true;
        actionPressed = false;
        secondaryPressed = false;
        switch (subState) {
            case 0:
                gameLogic.restoreState();
                break;

        }
    }

    public static int randomInt(int mod) {
        // Shifting left then unsigned-right by one clears the sign bit, so the result lies in
        // 0..mod-1 even for a negative draw; for example -5 becomes 2147483643. mod must be
        // positive, since zero throws ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % mod;
    }

    public void setSelection(int left, int right) {
        leftSelection = left;
        rightSelection = right;
    }

    public void drawSoftKeys(Graphics g, int left, int right) {
        // An id of 0 or less leaves the soft key disabled, so keyPressed passes its code on to
        // handleKey instead.
        if (left <= 0) {
            leftSoftKeyAvailable = false;
        } else {
            leftSoftKeyAvailable = true;
        }
        if (right <= 0) {
            rightSoftKeyAvailable = false;
        } else {
            rightSoftKeyAvailable = true;
        }
        // Only the two shown commands stay marked in commandPressed; every other entry is cleared
        // on each call.
        for (int i = 0; i < commandCount; i++) {
            if (i == left || i == right) {
                continue;
            }
            if (commandPressed[i]) {
                commandPressed[i] = false;
            }
        }
        // -1 means no command on that side; otherwise left and right must be ids below
        // commandCount.
        if (left != -1 && !commandPressed[left]) {
            commandPressed[left] = true;
        }
        if (right != -1 && !commandPressed[right]) {
            commandPressed[right] = true;
        }
        if (g == null) {
            return;
        }
        // The clip is reset to the full screen because drawText leaves it narrowed to its last
        // glyph.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Labels sit 4 px above the bottom edge.
        int y = screenHeight - 4;
        if (left != -1) {
            gameLogic.drawSprite(g, 33, 0, 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != -1) {
            gameLogic.drawSprite(g, 34, 0, screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (transitionTimer > 0) {
            return;
        }
        // Matching starts at id 1, so a Command stored at cmdBack never reacts.
        for (int n = 1; n < commandCount; n++) {
            if (command != commands[n]) {
                continue;
            }
            if (commandConfirms[n]) {
                synchronized (this) {
                    actionPressed = true;
                }
            } else {
                synchronized (this) {
                    secondaryPressed = true;
                }
            }
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /*
     *  font metrics (standard)
     */
    private int charToGlyph(int ch) {
        // Map a character to its glyph index in "Font.png"
        if (ch >= 'a' && ch <= 'z') ch -= 32;
        else if (ch >= 224) ch -= 132;
        else if (ch >= 191) ch -= 100;
        else if (ch == 169) ch = 64;   // '©' (maps to '@')
        else if (ch == 161) ch = 124;  // '¡' (maps to '|')
        else if (ch == 174) ch = 36;   // '®' (maps to '$')
        // Lowercase ASCII folds onto uppercase, and codes 224 and above shift 32 further than
        // codes 191 to 223, so an accented lowercase letter shares the glyph of its uppercase form
        // (224 and 192 both reach 92). The final shift by 33 makes '!' glyph 0. A space or any
        // code below 33 ends up negative, and callers then use the fallback metric index 32.
        ch -= 33;
        return ch;
    }

    public int charWidth(char c4) {
        int index = charToGlyph(c4) * 3;
        // Codes outside the table fall back to index 32, so the width is read from
        // glyphMetrics[33].
        if (index < 0 || index >= glyphMetrics.length) index = 32;
        return glyphMetrics[index + 1];
    }

    public int stringWidth(String str) {
        int n = 0;
        for (int i = 0; i < str.length(); i++) {
            int glyph = charToGlyph(str.charAt(i));
            // Spacing is added only between characters. An empty string measures 0, and a single
            // character measures just its glyph width.
            int index = (glyph >= 0 && glyph * 3 < glyphMetrics.length) ? glyph * 3 : 32;
            n += glyphMetrics[index + 1]; // glyphWidth
            if (i < str.length() - 1) n += glyphMetrics[index + 2]; // spacing
        }
        return n;
    }

    /**
     * Custom text rendering — replaces g.drawString() using Font.png.
     *
     * @param str      text to draw
     * @param x        target X (left edge, center, or right edge)
     * @param y        target Y (top edge)
     * @param anchor   Graphics.HCENTER or Graphics.RIGHT, otherwise left aligned
     * @param shadowX  unused
     * @param bold     unused
     * @param clipX    clip left  (-1 = no clip)
     * @param clipW    clip right
     * @param truncate cut the text with "..." so it ends before clipW
     */
    public void drawText(Graphics g, String str, int x, int y, int anchor,
                         int shadowX, boolean bold, int clipX, int clipW, boolean truncate) {
        int drawX = x;
        StringBuffer buffer = new StringBuffer(str);

        // Without Font.png nothing is drawn.
        if (fontImage == null) return;

        // adjust X based on anchor
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER: center the string at x
            drawX = x - (stringWidth(str) >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            // RIGHT: right-align at x
            drawX = x - stringWidth(str);
        }

        // handle clipping (truncate with "..." if too long)
        if (truncate) {
            // Truncation drops whole characters, so per-glyph clipping is turned off.
            clipX = -1;
            // drawX already holds the anchor shift, which was measured on the full, untruncated
            // text.
            int available = clipW - drawX;
            int textWidth = stringWidth(str);
            if (textWidth > available) {
                // excess is the overflow plus room for "...". With 50 px available, 62 px of text
                // and a 9 px ellipsis, characters are dropped from the end until 21 px of width
                // and spacing are gone.
                int excess = textWidth - available + stringWidth("...");
                while (excess > 0 && buffer.length() > 0) {
                    int index = charToGlyph(buffer.charAt(buffer.length() - 1)) * 3;
                    if (index < 0 || index >= glyphMetrics.length) index = 32;
                    excess -= glyphMetrics[index + 1] + glyphMetrics[index + 2];
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                buffer.append("...");
            }
        }

        for (int i = 0; i < buffer.length(); i++) {
            int glyph = charToGlyph(buffer.charAt(i));
            int n;
            if (glyph >= 0 && glyph * 3 < glyphMetrics.length) {
                n = glyph * 3;
                // pixel offset of the glyph cell inside the sheet
                int offset = glyph * glyphCellWidth;
                boolean drawIt = true;
                int effectiveWidth = glyphMetrics[n + 1];

                // apply X clipping
                if (clipX >= 0 && (drawX < clipX || drawX + effectiveWidth >= clipW)) {
                    // A glyph crossing either clip edge gets a narrowed clip. One lying wholly
                    // outside is skipped but still advances the cursor below.
                    if (drawX + effectiveWidth >= clipX && drawX < clipW) {
                        int clipLeft = drawX, clipWidth = effectiveWidth;
                        if (drawX < clipX) {
                            clipLeft = drawX + (clipX - drawX);
                            clipWidth -= clipX - drawX;
                        }
                        if (drawX + effectiveWidth >= clipW) {
                            clipWidth -= drawX + effectiveWidth - clipW;
                        }
                        if (clipWidth < 0) clipWidth = 0;
                        setClipRect(g, clipLeft, y, clipWidth, glyphHeight);
                    } else {
                        drawIt = false;
                    }
                } else {
                    // Without a clip range the clip is one glyph wide, so only this cell of the
                    // sheet shows. The clip stays narrowed after the call returns.
                    g.setClip(drawX, y, effectiveWidth, glyphHeight);
                }

                // draw glyph
                if (drawIt) {
                    // The sheet is shifted so the wanted cell sits under the one-glyph clip.
                    // offset is glyph times cell width; its remainder by the sheet width gives the
                    // cell's x and its quotient the row. With a 110 px sheet and 10 px cells,
                    // glyph 13 gives offset 130, cell x 20, row 1. The glyph's xOffset is also
                    // subtracted so its inked part starts at drawX.
                    g.drawImage(fontImage,
                            drawX - offset % fontImageWidth - glyphMetrics[n],
                            y - offset / fontImageWidth * glyphHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Characters without a glyph, such as a space, draw nothing but still advance by
                // the fallback metrics.
                n = 32;
            }

            // advance cursor by glyph width plus letter spacing
            drawX += glyphMetrics[n + 1] + glyphMetrics[n + 2];
        }
    }

    public void drawNumber(Graphics g, int value, int x, int y, int align) {
        int stringLength = 0;
        int x_clip;
        int remaining = value;

        // Determine the X of the last digit based on alignment.
        if ((align & Graphics.LEFT) != 0 || (align & Graphics.HCENTER) != 0) {
            // LEFT or HCENTER: count digits, then position from the left edge or center
            do {
                // The do-while counts 0 as one digit, so a zero value still draws a single "0".
                stringLength++;
                remaining /= 10;
            } while (remaining != 0);
            remaining = value;
            if ((align & Graphics.LEFT) != 0) {
                // x_clip is the left edge of the last digit. Left-aligned 305 with 8 px digits at
                // x 10 gives 26.
                x_clip = x + (stringLength - 1) * digitWidth;
            } else {
                // Centered, 3 digits of 8 px put the last digit at x + 4.
                x_clip = x + ((stringLength * digitWidth) >> 1) - digitWidth;
            }
        } else {
            // RIGHT (default): last digit ends at x
            x_clip = x - digitWidth;
        }

        // Draw digits from last to first
        do {
            // Each digit is clipped to one cell, and the strip is shifted so that digit d's cell,
            // at d*digitWidth, sits under the clip. Digits step left by digitWidth plus 1 px.
            setClipRect(g, x_clip, y, digitWidth, digitHeight);
            g.drawImage(numberImage, x_clip - (remaining % 10) * digitWidth, y,
                    Graphics.TOP | Graphics.LEFT);
            x_clip -= digitWidth + 1;
            remaining /= 10;
        } while (remaining != 0);
    }

    public final boolean hasGameInProgress() {
        boolean found = false;
        int i = 0;
        // The loop bound 1 matches inProgress.length, and the scan stops at the first true entry.
        do {
            if (inProgress[i]) {
                found = true;
            }
        } while (!found && ++i < 1);
        return found;
    }
}
