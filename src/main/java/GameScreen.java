/*
 * Drives the menu side of a MIDP game: splash logos, language picker, main menu and its submenus,
 * scrolling text pages, name entry, high score tables and settings, plus saving and loading them
 * in RMS record stores. update() reads the one-shot key flags on game, acts on the current state
 * and then clears those flags, while paint() draws the same state. Every state change goes through
 * setState, which either enters the new state at once or starts a sprite transition in layer 0
 * that updateTransition finishes by calling enterState. enterState sizes the menu box with
 * setRange, keeps or drops wrapped text and centres the menu. The static menuItems table and its
 * flag bits (locked, hidden, label) are shared by navigation, scrolling and drawing, and the
 * textLines buffer is shared by wrapText, paintText and clearText.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
* GameScreen - Main screen, menus and UI for MIDlet
*/
public class GameScreen {

    /**
     * Owner of the shared state this screen drives: screen metrics, fonts, one-shot key flags,
     * sound, flags such as inProgress, and the GameLogic whose sprite layer 0 carries the menu
     * sprites.
     */
    private final GameView game;

    // Set while a finished game waits for the player's name
    public static boolean namePending = false;

    // Menu text and item properties
    private int labelWidth = 0; // Actual width of item text
    /**
     * Recomputed by paintMenuItem for each item drawn, from the item's left edge and whether the
     * scroll bar is shown; enterState resets it to the screen width.
     */
    private int labelMaxWidth; // Max width of item text
    /**
     * The sentinel tells paintMenuItem to restart the scroll at the item's left edge with a 1000
     * pause; cursor moves and enterState put it back to the sentinel.
     */
    private int scrollStart = -2147483647; // Horizontal menu text position, -2147483647 = not started
    /**
     * Flipped by paintMenuItem each time the text reaches either end of its travel.
     */
    private int scrollDir = -1; // Step of the label scroll: -1 = left, 1 = right
    /**
     * Counted down by game.frameDelta in paintMenuItem; the label moves only once it is zero or
     * below.
     */
    private int scrollTimer = 0; // Timer for text scroll pauses
    /**
     * Each value indexes game.keyStates; update matches them one per key press while the credits
     * are shown.
     */
    private int[] sequenceKeys = {8, 8, 6, 2}; // Key sequence on the credits that unlocks every stage
    /**
     * Reset to 0 by any key that is not the expected one and after the sequence completes.
     */
    private int sequenceIndex = 0; // Key sequence position

    // Main menu/animations
    private int blinkTimer = 0; // Frames left of the border flash
    /**
     * Read by paint to draw sprite 37 over header sprite 5; update flips it when toggleTimer runs
     * out.
     */
    private boolean blinkPhase = false; // Whether the toggling header decoration is shown
    /**
     * Counts down by frameDelta only while the state's header sprite is 5; the shown phase lasts
     * 500, the hidden phase 2000 plus randomInt(1000).
     */
    private int toggleTimer = 0; // Time until the header decoration toggles
    /**
     * Value 1 draws sprite 38 and value 2 sprite 39 over header sprite 6; update picks it as 1 +
     * randomInt(2).
     */
    private int flickerState = 0; // Current overlay: 0 = none, 1 or 2 = overlay sprite shown
    /**
     * The overlay phase lasts 1000, the empty phase 3000 plus randomInt(2000), counted down by
     * frameDelta.
     */
    private int flickerTimer = 0; // flickerState hold time
    /**
     * Set in the constructor from the sound object's capabilities; update indexes it with
     * game.subState when Settings is chosen.
     */
    private final boolean[] settingsUsable = {false}; // Whether the settings menu can be opened
    /**
     * True when fewer than eight glyph rows fit above game.bottomY; rowHeight is then exactly
     * glyphHeight.
     */
    public boolean compact; // Compact layout (small screens: < 8 rows)

    // Text row height
    public int rowHeight;

    // Countdown on the quit screen
    private int exitTimer;

    // Mode chosen in the mode menu
    private int pendingMode;
    /**
     * Used as the stage passed to game.enterGame in stage selection and as the table index in the
     * high score screens and insertScore.
     */
    public int selectedRow; // Selected stage / high score table

    // Splash logo sequence
    private int logo = -1;
    /**
     * Starts at 0, so the first updateSplash call decrements it to -1 and moves straight to logo
     * 0; after that each logo gets 4000 of frameDelta time.
     */
    private int logoTimer = 0;

    /**
     * Holds the image for logos 0 to 3; it is null for logo 4, which draws sprite 5 instead, and
     * for any logo whose image failed to load.
     */
    private Image splashImage = null;
    /**
     * Background fill per logo index; the last entry is the same colour paintFrame uses for the
     * menu background.
     */
    private static final int[] logoColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFF568};
    /**
     * True while the language slide runs; update holds back cursor movement and language input
     * until either flag reaches its target x.
     */
    private boolean animating = false;

    // Language selection slide: outgoing entry at 0, incoming entry at 1
    private int[] animLanguage = {0, 0};
    /**
     * Current x of each flag centre; the incoming flag starts half a flag width beyond one screen
     * edge.
     */
    private int[] animX = {0, 0};
    /**
     * The incoming flag targets centerX, the outgoing flag half a flag width past the opposite
     * edge.
     */
    private int[] animTargetX = {0, 0};
    /**
     * Fade level for paintFlag, 0 to 256; update moves the outgoing entry down and the incoming
     * one up by 24 per update.
     */
    private int[] animAlpha = {0, 0};
    /**
     * Y of each language name; the two names start at or beyond the top and bottom edges and
     * converge on the resting text row.
     */
    private int[] animY = {0, 0};
    /**
     * The incoming name targets the outgoing name's starting row, so it settles where the name
     * rests when no slide runs.
     */
    private int[] animTargetY = {0, 0};
    /**
     * wrapText creates 90 buffers on first use and replaces entries with its own line buffers;
     * clearText drops the whole array.
     */
    private StringBuffer[] textLines = null; // Wrapped text lines
    /**
     * Changed by up and down on the text pages, bounded by lineCount - visibleRows; wrapText
     * resets it to 0.
     */
    public int scrollOffset; // First visible text line

    /**
     * Stops at 90 because textLines holds 90 entries.
     */
    public int lineCount; // Number of wrapped text lines
    /**
     * Index into menuItems[state], hidden entries included, set by scrollToItem; drawMenu starts
     * its walk here.
     */
    public int firstVisible; // Top visible menu item (for menu scrolling)
    /**
     * Computed by setRange as the box height divided by rowHeight.
     */
    public int visibleRows; // Rows that fit in the menu box

    /**
     * Leaves 10 pixels on each side; wrapText gets it as the line width and startTransition places
     * sprites inside it.
     */
    public final int listWidth; // Width available for wrapped text
    /**
     * setRange clamps both box edges to 0..maxY before adding 10.
     */
    public final int maxY; // Height available for the menu box

    /**
     * For a 128 pixel wide screen, 100 * 64 / 200 gives 32, so flag units are drawn at 32 percent.
     */
    private final int scale; // Flag scale in percent
    // Flag drawings for the language selection, 7 values per shape:
    // x, y, width (or end x), height (or end y), colour (-1 = keep), type (0 = rect, 1 = thick line), thickness
    private int[][] flagShapes = {
        {
            -100, -75, 200, 150, 0xFF,          0, 0,
            -24, -75, 48, 150, 0xFFFFFF,        0, 0,
            -100, -24, 200, 48, -1,             0, 0,
            -12, -75, 24, 150, 0xFF0000,        0, 0,
            -100, -12, 200, 24, -1,             0, 0,

            -114, -75, -64, -24, 0xFFFFFF,      1, 41,
            74, -75, 24, -24, -1,               1, 41,
            -66, 24, -116, 75, -1,              1, 41,
            24, 24, 74, 75, -1,                 1, 41,

            -106, -77, -56, -26, 0xFF0000,      1, 10,
            86, -77, 36, -26, -1,               1, 10,
            -46, 24, -96, 75, -1,               1, 10,
            44, 24, 94, 75, -1,                 1, 10,
        },
        {
            -36, -75, 72, 150, 0xFFFFFF,        0, 0,
            -100, -75, 67, 150, 0xFF,           0, 0,
            33, -75, 67, 150, 0xFF0000,         0, 0,
        },
        {
            -100, -27, 200, 54, 0xFF0000,       0, 0,
            -100, -75, 200, 50, 0x0,            0, 0,
            -100, 25, 200, 50, 0xFFFF00,        0, 0,
        },
        {
            -100, -36, 200, 72, 0xFFFF00,       0, 0,
            -100, -74, 200, 40, 0xFF0000,       0, 0,
            -100, 35, 200, 40, 0xFF0000,        0, 0,
        },
        {
            -36, -75, 72, 150, 0xFFFFFF,        0, 0,
            -100, -75, 67, 150, 0xAA00,         0, 0,
            33, -75, 67, 150, 0xFF0000,         0, 0,
        }
    };
    /**
     * Flag width on screen, 200 flag units at the current scale: 64 pixels at scale 32.
     */
    private final int drawW;

    // Flag dimensions at the current scale
    private final int drawH;

    /**
     * Derives row height, flag scale and box limits from game's metrics, then sets hidden flags in
     * the static menuItems for the settings rows and the main menu Settings entry that the phone
     * cannot use. Because menuItems is static, these flags stay in the table for any GameScreen
     * built later until something clears them.
     */
    public GameScreen(GameView game) {
        this.game = game;

        // Starting width limit for label scrolling until paintMenuItem recomputes it.
        labelMaxWidth = game.screenWidth;

        // Fewer than 8 rows: compact; 8-9 rows: x1.125; more: x1.25
        compact = false;
        // Example: bottomY 80 with glyphHeight 12 gives 6 rows, so compact; bottomY 110 gives 9
        // rows and a row height of 12 + 1 = 13; bottomY 160 gives 13 rows and 12 + 3 = 15.
        if (game.bottomY / game.glyphHeight < 8) {
            compact = true;
            rowHeight = game.glyphHeight;
        } else if (game.bottomY / game.glyphHeight < 10) {
            rowHeight = game.glyphHeight + (game.glyphHeight >> 3);
        } else {
            rowHeight = game.glyphHeight + (game.glyphHeight >> 2);
        }

        // The scale makes the 200 unit flag half the screen width, rounded down: a 176 pixel
        // screen gives 100 * 88 / 200 = 44.
        scale = 100 * (game.screenWidth >> 1) / 200;
        // These repeat paintFlag's size calculation so the layout in update and paint matches the
        // flag actually drawn.
        drawW = 200 * scale / 100;
        drawH = 150 * scale / 100;

        listWidth = game.screenWidth - 20;

        maxY = game.screenHeight - 20;

        // Index 12 is the settings state in menuItems: rows 0 and 2 are the Sound and Vibration
        // labels, rows 1 and 3 their on/off values.
        int itemIndex = 12;  // Settings menu

        // Hide options the phone does not support
        if (!game.sound.hasSound()) {
            // Hiding both the label and its value keeps nextEnabledItem, scrollToItem and drawMenu
            // from selecting, counting or drawing the pair.
            menuItems[itemIndex][0] |= 0x2000;
            menuItems[itemIndex][1] |= 0x2000;
        }
        if (!game.sound.hasVibration()) {
            menuItems[itemIndex][2] |= 0x2000;
            menuItems[itemIndex][3] |= 0x2000;
        }

        // The settings entry of the main menu is hidden when no option is available
        if (game.sound.hasSound() || game.sound.hasVibration()) {
            // Entry 2 of the main menu is Settings; this is independent of the Continue flag that
            // openMainMenu and showMainMenu handle.
            menuItems[2][2] &= ~0x2000;
            // update checks this before opening the settings state, so a hidden Settings entry
            // also cannot be entered.
            settingsUsable[0] = true;
        } else {
            menuItems[2][2] |= 0x2000;
            settingsUsable[0] = false;
        }
    }

    // Menu items per state. Flags: 0x1000 = locked, 0x2000 = hidden, 0x4000 = label (not selectable)
    public static final short[][] menuItems = {

        {-1}, // Language selection
        {-1}, // Credits

        // Main menu
        {
            LocalizedStrings.CONTINUE, LocalizedStrings.NEW_GAME, LocalizedStrings.SETTINGS, LocalizedStrings.INSTRUCTIONS, LocalizedStrings.HIGH_SCORES, LocalizedStrings.CREDITS
        },

        // High scores menu
        {
            LocalizedStrings.VIEW, LocalizedStrings.CLEAR_ALL
        },
        {-1}, // High score table

        // Clear scores confirmation
        {
            LocalizedStrings.NO, LocalizedStrings.YES
        },

        // Help menu
        {
            LocalizedStrings.HOW_TO_PLAY, LocalizedStrings.CONTROLS
        },
        {-1}, // Story text
        {-1}, // Controls text
        {-1}, // Name entry

        // Quit confirmation
        {
            LocalizedStrings.NO, LocalizedStrings.YES
        },
        {-1}, // Quit screen

        // Settings
        {
            (short) (LocalizedStrings.SOUND | 0x4000), LocalizedStrings.ON, (short) (LocalizedStrings.VIBRATION | 0x4000), LocalizedStrings.ON
        },

        // Mode selection
        {
            LocalizedStrings.ARCADE, LocalizedStrings.STORY
        },

        // Stage selection
        {
            LocalizedStrings.STAGE_1, LocalizedStrings.STAGE_2, LocalizedStrings.STAGE_3, LocalizedStrings.STAGE_4
        },

        // Story mode (no choices)
        new short[0]
    };

    /**
     * Indexes menuItems, headerSprites and stateAnimates, which must all have 16 entries.
     */
    public int state; // Current menu state
    /**
     * Set by enterState so the widest label plus arrow space is centred, with 11 as the minimum;
     * paintMenuItem draws the arrow here and the text to its right.
     */
    public int menuX; // Left edge of the menu items
    // Header sprite per state, -1 = none (5 and 6 also have animated decorations)
    private static final int[] headerSprites = {-1, -1, 5, 7, -1, -1, 8, -1, -1, -1, -1, -1, 6, 7, 7, 7};

    /**
     * -1 means no state change is waiting; enterState consumes it and resets it to -1.
     */
    public int pendingState = -1; // State entered after the transition
    /**
     * Cursor for the pending state, or -1 to keep the current cursor.
     */
    public int pendingArg = -1;

    /**
     * While 1, update runs only the header and slide animations and updateTransition, so menu
     * input waits, and paint draws layer 0 after everything else.
     */
    public int transitioning = 0; // 1 while the state change animation runs

    // States that play the transition animation when left
    private static final boolean[] stateAnimates = {false, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true};

    /**
     * Index into menuItems[state] including hidden entries; nextEnabledItem moves it past hidden
     * items and labels.
     */
    public int cursor; // Selected menu item
    /**
     * Ranges 0 to 2 over the letters of nameBuffer; enterState resets it for states 5, 9 and 10.
     */
    private int nameCursor = 0; // Letter being edited in the name entry
    /**
     * Its letters carry over to the next name entry, since nothing here resets them.
     */
    private StringBuffer nameBuffer = new StringBuffer("AAA");
    /**
     * clearScores copies these names into every table; defaultScores supplies one row of values
     * per table.
     */
    private String[] defaultNames = {"ACE", "ZIP", "FOX", "OWL", "BEE", "ELK", "YAK", "EMU", "GNU", "ASP"};
    /**
     * One row per stage table, each in descending order as insertScore expects.
     */
    private int[][] defaultScores = {{300, 295, 290, 285, 280, 275, 270, 265, 260, 255},
            {500, 480, 460, 440, 420, 400, 385, 360, 345, 320}, {150, 140, 130, 120, 110, 100, 90, 80, 70, 60},
            {700, 650, 600, 550, 500, 450, 400, 350, 300, 250}};
    /**
     * Four tables of ten names, parallel to scores; insertScore and clearScores keep each name
     * beside its score.
     */
    public String[][] playerNames = {{"ACE", "ZIP", "FOX", "OWL", "BEE", "ELK", "YAK", "EMU", "GNU", "ASP"},
            {"ACE", "ZIP", "FOX", "OWL", "BEE", "ELK", "YAK", "EMU", "GNU", "ASP"},
            {"ACE", "ZIP", "FOX", "OWL", "BEE", "ELK", "YAK", "EMU", "GNU", "ASP"},
            {"ACE", "ZIP", "FOX", "OWL", "BEE", "ELK", "YAK", "EMU", "GNU", "ASP"}};
    /**
     * Per-table scores kept in descending order; loadHiscores overwrites them from the record
     * store.
     */
    public int[][] scores = {{300, 295, 290, 285, 280, 275, 270, 265, 260, 255},
            {500, 480, 460, 440, 420, 400, 385, 360, 345, 320}, {150, 140, 130, 120, 110, 100, 90, 80, 70, 60},
            {700, 650, 600, 550, 500, 450, 400, 350, 300, 250}};

    /**
     * Kept within 0..10 - visibleRows by update, insertScore and updateTransition.
     */
    public int scrollTop; // Top visible high score row
    /**
     * paintHighScores highlights it only while selectedRow equals game.gameLogic.stageIndex; paint
     * also picks the table's softkeys from it.
     */
    public int highlightRow; // Row of the newly inserted score, -1 = none
    /**
     * boxTop and boxBottom are set only by setRange and lie 10 pixels below the clamped values it
     * receives.
     */
    public int boxTop; // Top of the menu box
    public int boxBottom; // Bottom of the menu box
    /**
     * Added to 9 for the y of the header sprite; enterState sets -6 for the main menu and 2 for
     * any other state with a header.
     */
    public int boxOffset; // Vertical offset of the header sprite

    /**
     * Stores the menu box from two y values given in either order, clamped to 0..maxY and shifted
     * down by 10, and recomputes how many rows fit.
     */
    public final void setRange(int top, int bottom) {
        if (top > bottom) {
            // Swaps without a temporary: top 50 and bottom 20 give sum 70, then bottom 50, then
            // top 20.
            int sum = top + bottom;
            bottom = sum - bottom;
            top = sum - bottom;
        }
        if (top < 0) {
            top = 0;
        }
        if (top > maxY) {
            top = maxY;
        }
        if (bottom < 0) {
            bottom = 0;
        } else if (bottom > maxY) {
            bottom = maxY;
        }
        // With maxY at screenHeight - 20, the 10 pixel shift keeps the box between y 10 and
        // screenHeight - 10.
        top += 10;
        bottom += 10;
        boxTop = top;
        boxBottom = bottom;
        // Example: top 30 and bottom 140 become 40 and 150; with rowHeight 13, 111 / 13 gives 8
        // visible rows.
        visibleRows = (boxBottom - boxTop + 1) / rowHeight;
    }

    /**
     * Advances the splash logo sequence.
     */
    void updateSplash() {
        // Before the first logo, time runs one unit per call instead of by frameDelta.
        if (logo < 0) {
            logoTimer--;
        } else {
            logoTimer -= game.frameDelta;
        }
        // The action key skips a logo only once one is showing; the initial countdown cannot be
        // skipped.
        if (logoTimer <= 0 || logo >= 0 && game.actionPressed) {
            game.clearKeys();
            // Drops the previous logo before loading the next; a failed load leaves a plain
            // coloured screen for that logo.
            splashImage = null;
            System.gc();
            logoTimer = 4000;
            logo++;
            // Logos 0 to 4 each get a full 4000; logo 4 loads image mask 1 and draws a sprite
            // instead of a bundled picture.
            if (logo < 5) {
                try {
                    if (logo == 0) {
                        splashImage = Image.createImage("/gfx/TunaMob_128x160.png");
                    } else if (logo == 1) {
                        splashImage = Image.createImage("/gfx/Behe128x160.png");
                    } else if (logo == 2) {
                        splashImage = Image.createImage("/gfx/ZOO128x160.png");
                    } else if (logo == 3) {
                        splashImage = Image.createImage("/gfx/PX_128x160.png");
                    } else if (logo == 4) {
                        GameLogic.loadImageMask(1);
                        splashImage = null;
                    }
                } catch (Exception e) {
                    splashImage = null;
                    System.gc();
                }
            } else {
                // After the fifth logo this applies the stage flags, opens the main menu and loads
                // image masks 1 and 2 for the menu screens.
                game.gameLogic.applyStageFlags();
                showMainMenu();
                GameLogic.loadImageMask(1 | 2);
            }
            game.needsRepaint = true;
        }
    }

    /**
     * Draws the current logo centred on its background colour; nothing is drawn while logo is
     * still -1.
     */
    void paintSplash(Graphics graphics) {
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        if (logo >= 0) {
            // logoColors needs one entry for each logo 0 to 4.
            graphics.setColor(logoColors[logo]);
            graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, game.centerX, game.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else if (logo == 4) {
                // Logo 4 never holds an image, since updateSplash sets splashImage to null for it,
                // so sprite 5 is drawn at the screen centre instead.
                game.gameLogic.drawSprite(graphics, 5, 0, game.centerX, game.centerY, 3);
            }
            // Offers only the select command during the logos, matching the action key skip in
            // updateSplash.
            game.setSelection(GameView.cmdSelect, -1);
        }
    }

    /**
     * Puts the screen straight into the language selection state with cursor 0 and loads image
     * masks 1 and 2; it calls neither setState nor enterState, so the box and menu layout stay as
     * they were.
     */
    public void startGame() {
        game.needsRepaint = true;
        game.screenState = 1;
        state = 0;
        cursor = 0;

        // Clearing resumePending here matches what openMainMenu and the sound check in update do
        // before menus run.
        game.resumePending = false;

        GameLogic.loadImageMask(1 | 2);
    }

    /**
     * Does nothing; pausing leaves the menu state as it is.
     */
    public void onPause() {
    }

    /**
     * Opens the main menu at once, hiding Continue and selecting New game when the current
     * subState has no game in progress.
     */
    public void openMainMenu() {
        GameLogic.loadImageMask(1 | 2);
        game.needsRepaint = true;
        game.screenState = 1;

        if (!game.inProgress[game.subState]) {    // Nothing to continue - hide Continue
            menuItems[2][0] |= 0x2000;
            cursor = 1;
        } else {
            menuItems[2][0] &= ~0x2000;
            cursor = 0;
        }

        // instant skips the transition even from an animating state and resets sprite layer 0
        // before entering.
        setState(2, cursor, true);
        scrollToItem(state, cursor);
        // Stops sounds last, after the menu is in place.
        game.sound.stopAll();
    }

    /**
     * Calls stopAll and sets pendingExit for the game to act on.
     */
    private void quit()
    {
        game.sound.stopAll();
        game.pendingExit = true;
    }

    /**
     * Toggles the on/off row under the Sound (1) or Vibration (3) label, with a sample tone or
     * vibration when switching on, and returns true; any other row returns false so the caller
     * cycles it instead. The vibration setting lives in game.vibrationEnabled.
     */
    private final boolean applyOption(int item, int option) {
        // Rows 4 and above are left to passThrough in update.
        if (option >= 4) {
            return false;
        }

        switch (option) {
            case 1:
                if (game.sound.hasSound()) {
                    // The row's current label holds the on/off state, so the setting and the label
                    // flip together.
                    if (menuItems[item][option] == LocalizedStrings.ON) {
                        game.soundEnabled = false;
                        menuItems[item][option] = LocalizedStrings.OFF;
                    } else {
                        game.soundEnabled = true;
                        game.sound.playTone(75, 200);
                        menuItems[item][option] = LocalizedStrings.ON;
                    }
                }

                break;
            case 3:

                if (game.sound.hasVibration()) {
                    if (menuItems[item][option] == LocalizedStrings.ON) {
                        // Calls stopAll before clearing the vibration flag.
                        game.sound.stopAll();
                        game.vibrationEnabled = false;
                        menuItems[item][option] = LocalizedStrings.OFF;
                    } else {
                        game.vibrationEnabled = true;
                        game.sound.vibrate(Constants.VIBRATE_DURATION, 0x40, 0);
                        menuItems[item][option] = LocalizedStrings.ON;
                    }
                }

                break;
            default:
                return false;
        }

        // Only a handled row requests a repaint here; update repaints at its end anyway.
        game.needsRepaint = true;

        return true;
    }

    /**
     * Runs one menu tick: header decoration timers, the sound check, the language slide, then
     * either the pending transition or the per-state input handling, and finally clears the
     * one-shot key flags and moves the background sprites. Key flags are set elsewhere in game;
     * each update that is not in a transition consumes them at its end, so each press acts once.
     */
    public void update()
    {
        int i;
        boolean didUpdate = true;
        int prevState = state;
        int prevCursor = cursor;
        int prevSubState = game.subState;
        int prevScrollOffset = scrollOffset;
        int prevFirstVisible = firstVisible;
        int prevScrollTop = scrollTop;

        // Toggling header decoration
        if (headerSprites[state] == 5) {
            // Counts only while the state shows header sprite 5, so the timer pauses in other
            // states.
            toggleTimer -= game.frameDelta;
        }

        if (headerSprites[state] == 5) {
            if (toggleTimer <= 0) {
                if (blinkPhase) {
                    blinkPhase = false;
                    toggleTimer = 2000 + GameView.randomInt(1000);
                } else {
                    blinkPhase = true;
                    toggleTimer = 500;
                }
                // Each phase change asks for a repaint so paint shows or hides sprite 37.
                game.needsRepaint = true;
            }
        }

        // Header overlay flicker
        if (headerSprites[state] == 6) {
            flickerTimer -= game.frameDelta;

            if (flickerTimer <= 0) {
                if (flickerState != 0) {
                    flickerState = 0;
                    flickerTimer = 3000 + GameView.randomInt(2000);
                } else {
                    // The new overlay is sprite 38 or 39 for 1000, after which the empty phase
                    // returns.
                    flickerState = 1 + GameView.randomInt(2);
                    flickerTimer = 1000;
                }
                game.needsRepaint = true;
            }
        }

        // Restart the menu music once it has stopped
        if (didUpdate) {
            // Whenever the sound object reports it is not busy, outside the language and quit
            // screens, resumePending is cleared and vibrate is called with the standard duration;
            // this runs on each such update.
            if (!game.sound.isBusy() && state != 11 && state != 0) {
                game.resumePending = false;
                game.sound.vibrate(Constants.VIBRATE_DURATION, 0x40, 0);
            }
        }

        // Language selection slide
        if (state == 0) {
            if (animating) {
                // Entry 0 is the outgoing language and entry 1 the incoming one; both move on both
                // axes.
                for (i = 0; i < 2; ++i) {
                    {
                        // Horizontal - close 1/3 of the distance per update
                        int diff = (animTargetX[i] - animX[i]) / 3;
                        // When the gap is under 3 the division gives 0, so a 1 pixel step makes
                        // sure the target is still reached. Example: x 40 toward 100 goes 60, 73,
                        // 82, 88, 92, 94, 96, 97, 98, 99, 100.
                        if (diff == 0) {
                            if (animTargetX[i] > animX[i]) {
                                animX[i]++;
                            } else {
                                animX[i]--;
                            }
                        } else {
                            animX[i] += diff;
                        }
                    }

                    {
                        // Vertical - close 1/3 of the distance per update
                        int diff = (animTargetY[i] - animY[i]) / 3;
                        if (diff == 0) {
                            if (animTargetY[i] > animY[i]) {
                                animY[i]++;
                            } else {
                                animY[i]--;
                            }
                        } else {
                            animY[i] += diff;
                        }
                    }
                }

                // Stop at limits
                if ((animX[0] == animTargetX[0]) || (animX[1] == animTargetX[1])) {
                    animating = false;
                }
                game.needsRepaint = true;
                // From 256, steps of 24 reach 0 in eleven updates, clamped at 0; the incoming fade
                // is clamped at 256.
                animAlpha[0] -= 24;

                if (animAlpha[0] < 0) {
                    animAlpha[0] = 0;
                }
                animAlpha[1] += 24;

                if (animAlpha[1] > 256) {
                    animAlpha[1] = 256;
                }
            }
        }

        // Returns before the input section and before the key flags are cleared.
        if (transitioning == 1) {
            updateTransition();
            return;
        }

        // Move the cursor, skipping hidden items and labels
        if ((state != 0) || !animating) {
            // Menus with one entry or none, such as the placeholder states and the empty state 15,
            // have nothing to move to.
            if (menuItems[state].length > 1)
            {
                if (game.upPressed) {
                    cursor = nextEnabledItem(state, cursor, true);
                    scrollStart = -2147483647; // Restart the label scroll
                } else if (game.downPressed) {
                    cursor = nextEnabledItem(state, cursor, false);
                    scrollStart = -2147483647;
                }
            }
        }

        switch (state) {
            case 0:
                // Language selection
                if ((GameView.totalFrames & 3) == 0) {
                    game.needsRepaint = true;
                }

                if (animating) {
                    break;
                } else if (game.actionPressed) {
                    // Confirming the language sets screenState 0; updateMenuSprites then stops
                    // running from here, since it needs screenState 1.
                    game.screenState = 0;
                } else if (game.leftPressed)
                {
                    // Slide to the previous language
                    animating = true;
                    // The current flag slides off to the right while the previous language enters
                    // from the left; the old name leaves upward and the new name rises from the
                    // bottom.
                    animLanguage[0] = GameView.language;
                    animX[0] = game.centerX;
                    animTargetX[0] = game.screenWidth + (drawW >> 1);
                    animAlpha[0] = 256;
                    // Same row paint uses for the language name: with centerY 80, drawH 48 and
                    // glyphHeight 12, 80 - 36 + 48 + 12 = 104.
                    animY[0] = game.centerY - ((drawH + (game.glyphHeight << 1)) >> 1) + drawH + game.glyphHeight;
                    animTargetY[0] = 9 - game.glyphHeight;
                    // One pixel past the bottom inner edge of the frame, which is 4 pixels of
                    // border plus 5 of bevel.
                    animY[1] = game.screenHeight - 4 - 5 + 1;
                    animTargetY[1] = animY[0];

                    // Five languages, one per flag in flagShapes, wrapping around.
                    if (--GameView.language < 0) {
                        GameView.language = 4;
                    }

                    animLanguage[1] = GameView.language;
                    animX[1] = -(drawW >> 1);
                    animTargetX[1] = game.centerX;
                    animAlpha[1] = 0;
                } else if (game.rightPressed)
                {
                    // Slide to the next language
                    animating = true;
                    // Mirror of the left case: the old flag leaves to the left and its name drops
                    // to the bottom, while the new flag enters from the right and its name from
                    // the top.
                    animLanguage[0] = GameView.language;
                    animX[0] = game.centerX;
                    animTargetX[0] = -(drawW >> 1);
                    animAlpha[0] = 256;
                    animY[0] = game.centerY - ((drawH + (game.glyphHeight << 1)) >> 1) + drawH + game.glyphHeight;
                    animTargetY[0] = game.screenHeight - 4 - 5 + 1;
                    animY[1] = 9 - game.glyphHeight;
                    animTargetY[1] = animY[0];

                    if (++GameView.language >= 5) {
                        GameView.language = 0;
                    }

                    animLanguage[1] = GameView.language;
                    animX[1] = game.screenWidth + (drawW >> 1);
                    animTargetX[1] = game.centerX;
                    animAlpha[1] = 0;
                }
                break;
            case 1:
            case 7:
            case 8:
                // Back from a text page returns to the menu row that opened it: story to Help row
                // 0, controls to Help row 1, credits to main menu row 5.
                if (game.secondaryPressed) {
                    if (state == 7) {
                        setState(6, 0, false);
                        scrollToItem(state, cursor);
                    }
                    if (state == 8) {
                        setState(6, 1, false);
                        scrollToItem(state, cursor);
                    }
                    if (state == 1) {
                        setState(2, 5, false);
                        scrollToItem(state, cursor);
                    }
                    break;
                }
                if (game.upPressed) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else if (game.downPressed) {
                    // Example: 20 wrapped lines with 8 visible rows allow offsets 0 to 12.
                    if (scrollOffset < lineCount - visibleRows) {
                        scrollOffset++;
                    }
                }

                if (state == 1) {
                    // Key sequence on the credits screen unlocks every stage
                    i = sequenceKeys[sequenceIndex];

                    // A matching key consumes all keys and advances; only a press of any other key
                    // reaches the reset below.
                    if (game.keyStates[i]) {
                        game.clearKeys();
                        if ((++sequenceIndex) >= sequenceKeys.length) {
                            // Complete sequence: the frame flashes for 32 painted frames,
                            // the stage flags are cleared and every stage is unlocked.
                            blinkTimer = 32;
                            game.needsRepaint = true;
                            for (i = 0; i < game.gameLogic.stageCleared.length; ++i) {
                                game.gameLogic.stageCleared[i] = false;
                            }
                            game.gameLogic.applyStageFlags();
                            sequenceIndex = 0;
                        }
                        break;
                    }
                    // A wrong key starts the sequence over from its first entry.
                    if (game.anyKeyPressed) {
                        game.clearKeys();
                        sequenceIndex = 0;
                    }
                }
                break;
            case 2:
                // Main menu
                if (game.actionPressed) {
                    switch (cursor) {
                        case 0:    // Continue
                            // A finished game still waiting for its name resumes the name entry
                            // instead of the game.
                            if (namePending) {
                                openNameEntry();
                            } else {
                                game.sound.stopAll();
                                game.continueGame();
                            }

                            break;
                        case 1:    // New game
                            // New game first asks for the mode in state 13.
                            setState(13, 0, false);
                            scrollToItem(state, cursor);

                            break;
                        case 2:    // Settings
                            // settingsUsable has one entry, so this needs game.subState to be 0.
                            if (settingsUsable[game.subState]) {
                                // Starts on the first selectable settings row after row 0,
                                // skipping the label rows and anything the constructor hid.
                                setState(12, nextEnabledItem(12, 0, false), false);
                                scrollToItem(state, cursor);
                            }

                            break;
                        case 3:    // Help
                            setState(6, 0, false);
                            scrollToItem(state, cursor);

                            break;
                        case 4:    // High scores

                            setState(3, 0, false);
                            scrollToItem(state, cursor);
                            break;
                        case 5:    // Credits
                            setState(1, 0, false);
                            // The credits are wrapped after setState; with an animated change
                            // enterState runs later and keeps the wrapped text because state 1 is
                            // one of the text states.
                            wrapText(LocalizedStrings.getString(LocalizedStrings.CREDITS_TEXT), listWidth);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (game.secondaryPressed) // Ask before quitting
                {
                    setState(10, 0, false);
                    scrollToItem(state, cursor);
                }
                break;
            case 3:
                // High scores menu
                if (game.actionPressed) {
                    switch (cursor) {
                        case 0:    // View

                            // The table opens on the first table with no highlight; it needs no
                            // scrollToItem because the table scrolls by scrollTop.
                            setState(4, 0, false);
                            selectedRow = 0;
                            scrollTop = 0;
                            highlightRow = -1; // No highlighted row
                            break;
                        case 1:    // Clear

                            setState(5, 0, false);
                            scrollToItem(state, cursor);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (game.secondaryPressed)
                {
                    // Back returns to the main menu with High scores selected.
                    setState(2, 4, false);
                    scrollToItem(state, cursor);
                }
                break;
            case 4:
                // High score table
                if ((GameView.totalFrames & 3) == 0) {
                    game.needsRepaint = true;
                }

                // Either button leaves the table: action goes to the main menu with New game
                // selected, back goes to the high scores menu.
                if (game.actionPressed) {
                    setState(2, 1, false);
                    scrollToItem(state, cursor);

                    break;
                } else if (game.secondaryPressed)
                {
                    setState(3, 0, false);
                    scrollToItem(state, cursor);
                    break;
                } else if (game.upPressed)
                {
                    if (scrollTop > 0) {
                        scrollTop--;
                    }

                    break;
                } else if (game.downPressed) {
                    // Example: 8 visible rows let scrollTop run from 0 to 2 over the ten entries.
                    if (scrollTop < 10 - visibleRows) {
                        scrollTop++;
                    }

                    break;
                } // Left/right switch between the enabled tables
                else if (game.leftPressed) {
                    game.leftPressed = false;
                    // Skips tables whose GameLogic.stageUnlocked entry is false; at least one of the
                    // four must be enabled or this loop never ends.
                    do {
                        --selectedRow;

                        if (selectedRow < 0) {
                            selectedRow = 3;
                        }
                    } while (!GameLogic.stageUnlocked[selectedRow]);
                    break;
                } else if (game.rightPressed) {
                    game.rightPressed = false;

                    do {
                        ++selectedRow;

                        if (selectedRow >= 4) {
                            selectedRow = 0;
                        }
                    } while (!GameLogic.stageUnlocked[selectedRow]);
                }
                break;
            case 5:
                // Clear scores confirmation
                if (game.actionPressed) {
                    // Both answers return to the high scores menu with Clear selected; only Yes
                    // restores the default tables.
                    if (cursor == 1) {
                        clearScores();
                        setState(3, 1, false);
                    } else {
                        setState(3, 1, false);
                    }

                    scrollToItem(state, cursor);
                    break;
                }
                if (game.secondaryPressed) {
                    setState(3, 1, false);
                    scrollToItem(state, cursor);
                }
                break;
            case 6:
                // Help menu
                if (game.actionPressed) {
                    // Each help page is wrapped after setState, and enterState keeps the text for
                    // states 7 and 8.
                    if (cursor == 0) {
                        setState(7, 0, false);
                        wrapText(LocalizedStrings.getString(LocalizedStrings.STAGE_STORY_TEXT), listWidth);
                    } else
                    {
                        setState(8, 0, false);
                        wrapText(LocalizedStrings.getString(LocalizedStrings.CONTROLS_HELP_TEXT), listWidth);
                    }
                    break;
                }
                if (game.secondaryPressed)
                {
                    setState(2, 3, false);
                    scrollToItem(state, cursor);
                }
                break;
            case 9:
                // Name entry
                if ((GameView.totalFrames & 3) == 0) {
                    game.needsRepaint = true;
                }

                if (game.actionPressed) {
                    // The first two confirms move to the next letter; the third stores the score.
                    if (nameCursor < 2) {
                        ++nameCursor;
                        game.needsRepaint = true;
                        break;
                    }
                    // Clearing inProgress[0] and hiding Continue ends the finished game before the
                    // table opens.
                    game.inProgress[0] = false;
                    menuItems[2][0] |= 0x2000;
                    namePending = false;
                    // With the transition pending, state is still 9 when insertScore runs;
                    // updateTransition clamps scrollTop again once the table's box and visibleRows
                    // are in place.
                    setState(4, 0, false);
                    // The score goes into the table of the stage played, which is then shown.
                    selectedRow = game.gameLogic.stageIndex;
                    insertScore(GameLogic.totalScore);
                    break;
                }
                {
                    char currentChar;
                    // Position of the edited letter in a 40 character alphabet of the letters with
                    // Ñ, the digits, comma, full stop and space.
                    int charIndex = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ0123456789,. ".indexOf(nameBuffer.charAt(nameCursor));

                    if (game.leftPressed) {
                        if (nameCursor > 0) {
                            --nameCursor;
                            game.needsRepaint = true;
                        }
                    } else if (game.rightPressed) {
                        game.rightPressed = false;

                        if (nameCursor < 2) {
                            ++nameCursor;
                            game.needsRepaint = true;
                        }
                    }

                    // Up/down cycle through the letters
                    if (game.upPressed) {
                        // Up steps forward and wraps from the space at index 39 back to A; down
                        // wraps from A to the space.
                        if (++charIndex > "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ0123456789,. ".length() - 1) {
                            charIndex = 0;
                        }

                        game.needsRepaint = true;
                    } else if (game.downPressed) {
                        if (--charIndex < 0) {
                            charIndex = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ0123456789,. ".length() - 1;
                        }

                        game.needsRepaint = true;
                    }

                    currentChar = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ0123456789,. ".charAt(charIndex);

                    // The letter is written back on every tick, changed or not.
                    nameBuffer.setCharAt(nameCursor, currentChar);
                }
                break;
            case 10:
                // Quit confirmation
                if (game.secondaryPressed) {
                    // Back or No returns to Continue when a game is in progress, otherwise to New
                    // game.
                    if (game.inProgress[game.subState]) {
                        setState(2, 0, false);
                    } else {
                        setState(2, 1, false);
                    }
                    break;
                }
                if (game.actionPressed) {
                    if (cursor == 0) {
                        if (game.inProgress[game.subState]) {
                            setState(2, 0, false);
                        } else {
                            setState(2, 1, false);
                        }
                    } else {
                        quit();
                    }
                }

                break;
            case 11:
                game.needsRepaint = true;

                // The quit screen counts exitTimer down once per update and then asks game to
                // exit.
                if (--exitTimer <= 0) {
                    game.pendingExit = true;
                }
                break;
            case 12:
                // Settings
                if (game.actionPressed && !applyOption(state, cursor)) {
                    menuItems[state][cursor] = game.gameLogic.passThrough(cursor - 4, menuItems[state][cursor], false);
                    game.needsRepaint = true;
                }

                if (game.secondaryPressed) {
                    // Back returns to the main menu with Settings selected.
                    setState(2, 2, false);
                    scrollToItem(state, cursor);
                    game.needsRepaint = true;
                }
                break;
            case 13:
                // Mode selection
                if (game.actionPressed) {
                    game.actionPressed = false;
                    int newState = -1;

                    // Arcade leads to state 14, the stage list; Story leads to state 15, whose
                    // menu is empty, so stage 0 starts at once.
                    if (cursor == 0) {
                        newState = 14;
                    } else if (cursor == 1) {
                        newState = 15;
                    }

                    if (newState == -1) {
                        break;
                    }
                    if (menuItems[newState].length > 1) {
                        // setState with a transition leaves cursor unchanged until enterState
                        // runs, so pendingMode still receives the mode row here.
                        setState(newState, nextEnabledItem(newState, -1, false), false);
                        scrollToItem(state, cursor);
                        pendingMode = cursor;
                    } else {
                        game.sound.stopAll();
                        pendingMode = cursor;
                        game.enterGame(pendingMode, 0);
                    }
                    break;
                }
                if (game.secondaryPressed)
                {
                    game.secondaryPressed = false;
                    setState(2, 1, false);
                    scrollToItem(state, cursor);
                    game.needsRepaint = true;
                }

                break;
            case 14:
            case 15:
                // Stage selection
                if (game.actionPressed) {
                    // A locked stage keeps the menu open; the same 0x1000 flag changes the arrow
                    // and text colour in paintMenuItem.
                    if ((menuItems[state][cursor] & 0x1000) != 0) {
                        // Locked stage
                        break;
                    }
                    game.sound.stopAll();
                    game.actionPressed = false;
                    // The chosen row is both the stage number for enterGame and the table
                    // insertScore later writes to.
                    selectedRow = cursor;
                    game.enterGame(pendingMode, selectedRow);
                    break;
                }
                if (game.secondaryPressed)
                {
                    game.secondaryPressed = false;
                    // Back restores the mode menu with the chosen mode selected.
                    setState(13, pendingMode, false);
                    scrollToItem(state, cursor);
                    game.needsRepaint = true;
                }

                break;
            default:
                break;
        }

        // Clearing the one-shot flags here makes each press act in a single update.
        if (game.actionPressed) {
            game.actionPressed = false;
        }

        if (game.secondaryPressed) {
            game.secondaryPressed = false;
        }

        if (game.upPressed) {
            game.upPressed = false;
        }

        if (game.downPressed) {
            game.downPressed = false;
        }

        if (game.leftPressed) {
            game.leftPressed = false;
        }

        if (game.rightPressed) {
            game.rightPressed = false;
        }

        // Background sprites move only while the menu screen is active.
        if (game.screenState == 1) {
            updateMenuSprites();
        }

        game.needsRepaint = true;
    }

    /**
     * Occasionally sends a sprite across the menu and moves the ones on screen.
     */
    private final void updateMenuSprites()
    {
        // Skipped on the language and quit screens and during a transition, which uses layer 0 for
        // its own sprites.
        if (state != 0 && state != 11) {
            if (transitioning != 0) {
                return;
            }

            // A new sprite may appear only while layer 0 is empty, so this path keeps at most one
            // of its sprites on screen.
            if (game.gameLogic.layerHead[0] == -1) {
                if (GameView.randomInt(1000) > 980) {
                    // A randomInt(2) of 0 picks side 1, entering at the right edge and flying
                    // left; side 0 enters at x 0 and flies right.
                    int side = GameView.randomInt(2) == 0 ? 1 : 0;
                    int kind = 17;
                    int height = game.gameLogic.spriteData[kind * 6 + 3];
                    int x;
                    int y;
                    int vx;
                    int vy;
                    int spriteState;
                    int animation;

                    if (side == 0) {
                        x = 0;
                        // Random height inside the box; the box must be taller than sprite 17's
                        // height (spriteData[17 * 6 + 3]).
                        y = boxTop + GameView.randomInt(boxBottom - boxTop - height);
                        vx = GameView.randomInt(8) + 3;
                        vy = GameView.randomInt(3) - 1;
                        spriteState = 4;
                        animation = 20;
                    } else {
                        x = game.screenWidth;
                        y = boxTop + GameView.randomInt(boxBottom - boxTop - height);
                        vx = -(GameView.randomInt(8) + 3);
                        vy = GameView.randomInt(3) - 1;
                        spriteState = 5;
                        animation = 24;
                    }

                    // allocSprite returns -1 when it places no sprite; only a placed sprite gets a
                    // flight timer.
                    int slot = game.gameLogic.allocSprite(0, kind, x, y, vx, vy, spriteState, animation);
                    if (slot != -1) {
                        game.gameLogic.timers[slot] = 200 + GameView.randomInt(2000);
                    }

                    game.gameLogic.updateLayer(0);

                    return;
                }
            }

            // Sprites alternate between flying, type 17 with animIndex 4 (right) or 5 (left), and
            // resting, type 18 with animIndex 11 or 12; each switch resets frameIndex and gives
            // the new phase 200 + randomInt(2000) on timers[i].
            for (int i = game.gameLogic.layerHead[0]; i != -1; i = game.gameLogic.nextLink[i]) {
                switch (game.gameLogic.types[i]) {
                    case 17:
                        // Every branch of this inner switch ends in continue, so type 17 never
                        // falls through into the type 18 code.
                        switch (game.gameLogic.animIndex[i]) {
                            case 4:
                                // Moving right; removed when off screen, stops when its timer runs out
                                if (game.gameLogic.posX[i] >= game.screenWidth) {
                                    // Flagged dead rather than unlinked while the list is being
                                    // walked.
                                    game.gameLogic.dead[i] = true;
                                    continue;
                                }

                                if (game.gameLogic.timers[i] <= 0) {
                                    // Landing keeps the direction: animIndex 4 becomes rest
                                    // animIndex 11, which later resumes to the right.
                                    game.gameLogic.types[i] = 18;
                                    game.gameLogic.velX[i] = 0;
                                    game.gameLogic.velY[i] = 0;
                                    game.gameLogic.animIndex[i] = 11;
                                    game.gameLogic.frameIndex[i] = 0;
                                    game.gameLogic.timers[i] = 200 + GameView.randomInt(2000);
                                }

                                continue;
                            case 5:
                                // Moving left
                                if (game.gameLogic.posX[i] < 0) {
                                    game.gameLogic.dead[i] = true;
                                    continue;
                                }

                                if (game.gameLogic.timers[i] <= 0) {
                                    game.gameLogic.types[i] = 18;
                                    game.gameLogic.velX[i] = 0;
                                    game.gameLogic.velY[i] = 0;
                                    game.gameLogic.animIndex[i] = 12;
                                    game.gameLogic.frameIndex[i] = 0;
                                    game.gameLogic.timers[i] = 200 + GameView.randomInt(2000);
                                }

                                continue;
                            default:
                                continue;
                        }
                    case 18:
                        switch (game.gameLogic.animIndex[i]) {
                            case 11:
                                // Resting; moves on to the right when its timer runs out
                                if (game.gameLogic.timers[i] <= 0) {
                                    // Taking off again picks a new random speed and vertical
                                    // drift.
                                    game.gameLogic.types[i] = 17;
                                    game.gameLogic.velX[i] = GameView.randomInt(8) + 3;
                                    game.gameLogic.velY[i] = GameView.randomInt(3) - 1;
                                    game.gameLogic.animIndex[i] = 4;
                                    game.gameLogic.frameIndex[i] = 0;
                                    game.gameLogic.timers[i] = 200 + GameView.randomInt(2000);
                                }

                                continue;
                            case 12:
                                // Resting; moves on to the left when its timer runs out
                                if (game.gameLogic.timers[i] <= 0) {
                                    game.gameLogic.types[i] = 17;
                                    game.gameLogic.velX[i] = -(GameView.randomInt(8) + 3);
                                    game.gameLogic.velY[i] = GameView.randomInt(3) - 1;
                                    game.gameLogic.animIndex[i] = 5;
                                    game.gameLogic.frameIndex[i] = 0;
                                    game.gameLogic.timers[i] = 200 + GameView.randomInt(2000);
                                }

                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }

            game.gameLogic.updateLayer(0);
            return;
        }
    }

    /**
     * Starts the state change animation: four sprites of kind 13 appear, on existing sprites or at random.
     */
    private void startTransition()
    {
        transitioning = 1;

        int count = 4;
        // Each existing layer 0 sprite gets a kind 13 sprite spawned at its centre and uses up one
        // of the four; with more than four sprites count goes negative and no random ones are
        // added.
        for (int i = game.gameLogic.layerHead[0]; i != -1; i = game.gameLogic.nextLink[i]) {
            --count;
            game.gameLogic.spawnSprite(i, 13, (game.gameLogic.posX[i] + (game.gameLogic.widths[i] >> 1)), (game.gameLogic.posY[i] + (game.gameLogic.heights[i] >> 1)), 0, 0, 1, 3);
        }

        // Width and height of sprite 13: spriteData holds 6 values per sprite with the width at
        // 2 and the height at 3, so 13 * 6 + 2 = 80 and 13 * 6 + 3 = 81.
        final int spriteMaxX = game.gameLogic.spriteData[80];
        final int spriteMaxY = game.gameLogic.spriteData[81];

        int x;
        int y;
        for (int i = 0; i < count; ++i) {
            // x runs from screenWidth - listWidth (20) up to 20 + listWidth - sprite width,
            // keeping the sprite inside the list area; y likewise starts at screenHeight - maxY
            // and stays inside maxY.
            x = game.screenWidth - listWidth;
            x += GameView.randomInt(listWidth - spriteMaxX);
            y = game.screenHeight - maxY;
            y += GameView.randomInt(maxY - spriteMaxY);
            game.gameLogic.allocSprite(0, 13, x, y, 0, 0, 1, 3);
        }

        // updateTransition ends the transition once releaseCount reaches releaseTarget.
        game.gameLogic.releaseCount = 0;
        game.gameLogic.releaseTarget = 4;
    }

    /**
     * Advances layer 0 on each tick of a transition and, once game.gameLogic.releaseCount reaches
     * releaseTarget, enters the pending state, clamps the table scroll for state 4 and brings the
     * cursor into view.
     */
    private void updateTransition()
    {
        if (transitioning == 1) {
            game.gameLogic.updateLayer(0);

            if (game.gameLogic.releaseCount >= game.gameLogic.releaseTarget) {
                transitioning = 0;

                // Animation finished - enter the pending state
                enterState();

                // The clamp uses the new box's visibleRows; insertScore computed scrollTop while
                // the name entry box was still active.
                if (state == 4) {
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    } else if (scrollTop > 10 - visibleRows) {
                        scrollTop = Math.max(0, 10 - visibleRows);
                    }
                }

                scrollToItem(state, cursor);
                game.needsRepaint = true;
            } else {
                game.needsRepaint = true;
            }
        }
    }

    /**
     * Records the target state and cursor; only state 0 does not animate, so a change from any
     * other state goes through startTransition unless instant is set.
     */
    public void setState(int newState, int newArg, boolean instant)
    {
        pendingState = newState;
        pendingArg = newArg;

        if (instant || !stateAnimates[state]) // Immediate transition, clear sprites
        {
            // The immediate path clears layer 0 so no menu or transition sprites stay behind.
            game.gameLogic.resetLayer(0);
            enterState();
        } else {
            startTransition();
        }
    }

    /**
     * Applies pendingState and pendingArg, then lays out the new state: box range, text kept or
     * dropped, and menuX. With nothing pending it returns at once, which showMainMenu relies on
     * after its instant setState has already entered the state.
     */
    private void enterState()
    {
        if ((pendingState == -1) && (pendingArg == -1)) {
            return;
        }

        state = pendingState;
        pendingState = -1;

        if (pendingArg != -1) {
            cursor = pendingArg;
            pendingArg = -1;
        }

        // Any label scroll starts over in the new state.
        scrollStart = -2147483647;
        labelWidth = 0;
        labelMaxWidth = game.screenWidth;
        int topY = -1;

        // Menu box for the new state
        menuBox:
        {
            switch (state) {
                case 2:
                    // The main menu box starts 6 pixels above the height of header sprite 5
                    // (spriteData[33] = 5 * 6 + 3); break menuBox skips the generic header spacing
                    // below.
                    boxOffset = -6;
                    setRange(boxOffset + game.gameLogic.spriteData[33], maxY);
                    break menuBox;
                case 4:
                    // The table box starts at twice game.gameLogic.sheetWidth, leaving room above
                    // it for the title and arrows paintHighScores draws.
                    setRange(game.gameLogic.sheetWidth << 1, maxY);
                    break menuBox;
                case 5:
                case 9:
                case 10:
                    // Confirmation and name entry states wrap their prompt above the menu and
                    // start the box one row below its last line.
                    nameCursor = 0;
                    if (state == 9) {
                        wrapText(LocalizedStrings.getString(LocalizedStrings.ENTER_NAME_HINT), listWidth);
                        topY = (lineCount + 1) * rowHeight; // Menu starts below the text
                        break;
                    }
                    if (state == 5) {
                        wrapText(LocalizedStrings.getString(LocalizedStrings.CLEAR_ALL) + "\n" + LocalizedStrings.getString(LocalizedStrings.CONFIRM_PROMPT), listWidth);
                        // Example: two prompt lines with rowHeight 13 give topY 39, so setRange
                        // puts boxTop at 49.
                        topY = (lineCount + 1) * rowHeight;
                        break;
                    }
                    wrapText(LocalizedStrings.getString(LocalizedStrings.QUIT) + "\n" + LocalizedStrings.getString(LocalizedStrings.CONFIRM_PROMPT), listWidth);
                    topY = (lineCount + 1) * rowHeight;
                    break;
                default:
                    break;
            }
            if (headerSprites[state] >= 0) // Leave room for the header sprite
            {
                final int spriteH = game.gameLogic.spriteData[headerSprites[state] * 6 + 3];
                topY = spriteH + 4;
                // boxOffset becomes (spriteH + 4 - spriteH) >> 1, which is 2 for any header
                // sprite.
                boxOffset = (topY - spriteH) >> 1;
            } else if (topY < 0) {
                // States with neither a header nor a prompt use the whole height.
                topY = 0;
            }

            setRange(topY, maxY);
        }

        // Text states keep their wrapped text
        if ((state != 7) && (state != 8) && (state != 1) && (state != 9) && (state != 5) && (state != 10)) {
            // Other states drop the text buffers; the text states keep what their caller wrapped
            // before or after setState.
            clearText();
        }

        int maxChars = 0;

        int count = menuItems[state].length;
        for (int i = 0; i < count; ++i) {
            // Negative entries are the {-1} placeholders of text and special states, which have no
            // label to measure.
            if (menuItems[state][i] >= 0)
            {
                // Find item with max label width in pixels
                int len = game.stringWidth(LocalizedStrings.getString(menuItems[state][i] & ~0x7000));

                if ((menuItems[state][i] & 0x4000) != 0) {
                    // Labels are drawn further left
                    len -= game.gameLogic.sheetWidth >> 0;
                }

                if (len > maxChars) {
                    maxChars = len;
                }
            }
        }
        // Arrow and spacing
        int arrowTotal = game.gameLogic.sheetWidth + (game.gameLogic.sheetWidth >> 1) + 2;
        // Example: sheetWidth 8 gives an arrowTotal of 8 + 4 + 2 = 14; a widest label of 60
        // makes the block 74 wide, so menuX = centerX - 37, but never less than 11.
        maxChars += arrowTotal;

        // Center horizontally
        menuX = game.centerX - (maxChars >> 1);

        if (menuX < 11)
        {
            menuX = 11;
        }
    }

    /**
     * Adjusts firstVisible so the cursor row lies within visibleRows, or resets it to 0 if every
     * non-hidden item fits. Moving up also shows a label row directly above the cursor; moving
     * down pulls firstVisible back by one for each hidden item from it to the end.
     */
    private void scrollToItem(int state, int cursor)
    {
        int itemsShown = 0;
        for (int i = 0; i < menuItems[state].length; ++i) {
            if ((menuItems[state][i] & 0x2000) == 0) {
                ++itemsShown;
            }
        }

        if (itemsShown <= visibleRows) {
            firstVisible = 0;
            return;
        } else if (cursor <= firstVisible) {
            firstVisible = cursor;
            if (cursor > 0) {
                // Keep the label above the item visible
                if ((menuItems[state][cursor - 1] & 0x4000) != 0) {
                    --firstVisible;
                }
            }
        } else if (cursor >= firstVisible + visibleRows) {
            // Example: cursor 7 with 4 rows visible gives 1 + 7 - 4 = 4, so rows 4 to 7 show
            // before the hidden entries adjust it.
            firstVisible = 1 + cursor - visibleRows;

            for (int i = firstVisible; i < menuItems[state].length; ++i) {
                if ((menuItems[state][i] & 0x2000) != 0) {
                    --firstVisible;
                }
            }
        }
    }

    /**
     * Returns the next selectable item in the given direction, or -1 if there is none.
     */
    private int nextEnabledItem(int state, int cursor, boolean prev)
    {
        // remaining limits the walk to one full lap, so a menu with nothing selectable returns -1.
        int limit = menuItems[state].length;
        int remaining = limit;
        int itemIndex = cursor;

        while (true) {
            if (prev) {
                itemIndex--;

                if (itemIndex < 0) {
                    itemIndex = limit - 1; // Wrap around
                }
            } else {
                itemIndex++;

                if (itemIndex >= limit) {
                    itemIndex = 0; // Wrap around
                }
            }

            // Hidden (0x2000) and label (0x4000) rows are skipped; locked rows (0x1000) stay
            // selectable so they can be shown as locked.
            if ((menuItems[state][itemIndex] & (0x2000 | 0x4000)) == 0) // Valid
            {
                break;
            } else if ((--remaining) == 0) // Nothing selectable
            {
                itemIndex = -1;
                break;
            }
        }

        // A found item is scrolled into view here, so callers also get firstVisible updated.
        if (itemIndex != -1) {
            scrollToItem(state, itemIndex);
        }

        return itemIndex;
    }

    /**
     * Draws the non-hidden items of the current state from firstVisible, centred vertically in the
     * box, then the scroll bar.
     */
    private void drawMenu(Graphics graphics)
    {
        int total = 0;
        int above = 0;
        for (int i = 0; i < menuItems[state].length; ++i) {
            if ((menuItems[state][i] & 0x2000) == 0) {
                // above counts the non-hidden items before firstVisible and sets the scroll bar's
                // position.
                if (i < firstVisible) {
                    ++above;
                }

                ++total;
            }
        }

        final int menuHeight = boxBottom - boxTop + 1;
        // Example: box height 111, rowHeight 13, 6 items and 8 rows give an offset of (111 - 78)
        // >> 1 = 16.
        int y = boxTop + ((menuHeight - rowHeight * Math.min(total, visibleRows)) >> 1);
        int drawn = 0;
        int i = firstVisible;
        while (drawn < Math.min(total, visibleRows)) {
            if ((menuItems[state][i] & 0x2000) == 0) {
                // The last argument tells paintMenuItem whether the scroll bar takes room from the
                // text.
                paintMenuItem(graphics, menuItems[state][i], y, (cursor == i), visibleRows < total);
                y += rowHeight;
                drawn++;
            }

            i++;
        }

        // Scroll bar
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        // x is the inner right edge of the frame, 4 plus 5 pixels in from the screen edge.
        paintScrollBar(graphics, total, visibleRows, above, game.screenWidth - 4 - 5, boxTop, menuHeight);
    }

    /**
     * Draws one item: labels in red without arrow space, locked items in a gold colour, others in
     * black; a selected item gets the arrow sprite and, when its text is wider than the room, a
     * back and forth scroll.
     */
    void paintMenuItem(Graphics graphics, int menuItem, int itemY, boolean isSelected, boolean canScroll)
    {
        String text = LocalizedStrings.getString(menuItem & ~0x7000);
        // Text starts past the arrow at menuX + 2 + sheetWidth; labels move left by 2 + sheetWidth
        // / 2.
        int itemXMin = menuX + 2 + game.gameLogic.sheetWidth;
        if ((menuItem & 0x4000) != 0) {
            // Labels have no arrow space
            itemXMin -= 2 + (game.gameLogic.sheetWidth >> 1);
        }

        int col;
        if ((menuItem & 0x4000) != 0) {
            col = 0xA00000;
        } else if ((menuItem & 0x1000) != 0) {
            col = 0xD2C72F;
        } else {
            col = 0x000000;
        }

        if (isSelected) {
            // Only the selected item's width is measured, and only it is used for scrolling.
            labelWidth = game.stringWidth(text);
        }

        // Room from the text start to one pixel short of the frame's inner edge, less 3 more when
        // the scroll bar is drawn.
        labelMaxWidth = game.screenWidth - itemXMin - 5 - 4 - 1 - ((canScroll) ? 3 : 0);

        // A selected label that does not fit scrolls back and forth
        final boolean selectedAndClipped = isSelected && (labelWidth > labelMaxWidth);
        // Example: a 90 pixel label with 70 pixels of room waits 1000, slides 1 pixel per paint to
        // itemXMin - 20, pauses 2000, then slides back and pauses again.
        if (selectedAndClipped) {
            if (scrollStart == -2147483647) {
                scrollStart = itemXMin;
                scrollDir = -1;
                scrollTimer = 1000;
            } else if (scrollTimer > 0) {
                scrollTimer -= game.frameDelta;
            }
            else {
                scrollStart += scrollDir;

                if (scrollDir < 0) {
                    if (scrollStart <= itemXMin - (labelWidth - labelMaxWidth)) {
                        scrollStart = itemXMin - (labelWidth - labelMaxWidth);
                        scrollTimer = 2000;
                        scrollDir = 1;
                    }
                } else if (scrollStart >= itemXMin) {
                    scrollStart = itemXMin;
                    scrollTimer = 2000;
                    scrollDir = -1;
                }
            }

            game.needsRepaint = true;
        }

        game.drawText(graphics, text, selectedAndClipped ? scrollStart : itemXMin, itemY, Graphics.TOP | Graphics.LEFT, col, false, itemXMin, itemXMin + labelMaxWidth,
            !selectedAndClipped);

        // Arrow sprite, another one for locked items
        int direction;
        if ((menuItem & 0x1000) == 0) {
            direction = 0;
        } else {
            direction = 4;
        }

        if (isSelected) {
            // The arrow is centred on the text row by half the difference between the glyph height
            // and the sprite height from spriteData.
            game.gameLogic.drawSprite(graphics, direction, 0, menuX, itemY + ((game.glyphHeight - game.gameLogic.spriteData[direction * 6 + 3]) >> 1), 20);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        }
    }

    /**
     * Draws a 3 pixel track left of xPos and a bar sized and placed in proportion to show and
     * first out of total; nothing is drawn when everything fits.
     */
    void paintScrollBar(Graphics graphics, int total, int show, int first, int xPos, int yPos, int height)
    {
        if (show < total) {
            graphics.setColor(0x99A3A6);
            graphics.fillRect(xPos - 3, yPos, 3, height);

            // Position and size of the bar in 1/16 steps
            int offsetTop;
            if (first <= 0) {
                offsetTop = 0;

            } else {
                // Shifting by 4 keeps 1/16 precision in integer division. Example: height 100,
                // total 10, first 3 gives 1600 / (160 / 3 = 53) = 30.
                offsetTop = (height << 4) / ((total << 4) / first);
            }

            // Same example with show 4: 1600 / 40 = 40, so the bar spans 30 to 70.
            int barHeight = (height << 4) / ((total << 4) / show);
            if (yPos + offsetTop + barHeight > yPos + height) {
                barHeight = yPos + height - (yPos + offsetTop);
            }
            // At the end of the list the bar is pinned to the bottom so rounding leaves no gap
            // below it.
            if (first + show >= total) {
                offsetTop = height - barHeight;
            }

            graphics.setColor(0xF00000);
            graphics.fillRect(xPos - 3, yPos + offsetTop, 3, barHeight);
        }
    }

    /**
     * Splits the text into lines no wider than the given width. A space followed by '!' stays with the word.
     */
    void wrapText(String text, int w)
    {
        // Lines must stay narrower than w minus a 6 pixel margin; lineCount counts the lines made
        // from the start of textLines.
        scrollOffset = 0;
        lineCount = 0;

        if ((text == null) || (text.length() == 0)) {
            return;
        }

        if (textLines == null) {
            // Created on first use or after clearText; each entry is then replaced by a new line
            // buffer below.
            textLines = new StringBuffer[90];

            for (int i = 0; i < 90; ++i) {
                textLines[i] = new StringBuffer();
            }
        }

        int margin = 6;

        int start = 0;
        while (true) {
            StringBuffer line = new StringBuffer();
            // A separator left over from the previous line is skipped so a line does not start
            // with it.
            char c0 = text.charAt(start);
            if ((c0 == ' ') || (c0 == '\n')) {
                ++start; // Skip the separator at the start of a line
            }

            int words = 0;
            while (true) {
                StringBuffer word = new StringBuffer();
                int wordStart = start;
                char c1 = text.charAt(start);

                // Reads one word up to a space, newline or the end; a space directly before '!' is
                // taken into the word so the mark stays with the word before it.
                do {
                    if (c1 != '\n') {
                        word.append(c1);
                        ++start;

                        try {
                            c1 = text.charAt(start);
                        } catch (IndexOutOfBoundsException exp) {
                            // '\0' marks the end of the text for the checks below.
                            c1 = '\0';
                        }
                    }
                } while (c1 == ' ' && start + 1 < text.length() && text.charAt(start + 1) == '!'
                        || c1 != ' ' && c1 != '\0' && c1 != '\n');

                int visualWidth = game.stringWidth(line.toString() + word.toString());

                // Example: w 108 allows lines narrower than 102 pixels.
                if (visualWidth < w - margin) {
                    line.append(word.toString());
                    words++;
                } else
                {
                    // Word does not fit; go back to its start
                    start = wordStart;
                    c1 = text.charAt(start);

                    // Only the first word of a line is cut; a later word that does not fit starts
                    // the next line.
                    if (words == 0) {
                        // A single word wider than the line is cut
                        StringBuffer part = new StringBuffer();
                        do {
                            part.append(c1);
                            ++start;
                            c1 = text.charAt(start);
                            visualWidth = game.stringWidth(line.toString()) + game.stringWidth(part.toString());
                        } while (visualWidth < w - margin);
                        // The loop stops one character past the fit, so the last character is
                        // removed and start steps back to it.
                        part.deleteCharAt(part.length() - 1);
                        line.append(part.toString());
                        --start;
                        c1 = text.charAt(start);
                    }
                }

                // A line ends when a word did not fit, at a newline or at the end of the text.
                if ((visualWidth >= w - margin) || (c1 == '\0') || (c1 == '\n')) {
                    textLines[lineCount] = line;
                    ++lineCount;

                    // A newline as the last character also ends the text; lines beyond 90 are
                    // dropped.
                    if (((c1 == '\n') && (start + 1 >= text.length())) || lineCount >= 90 || (c1 == '\0')) {
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws up to visibleRows wrapped lines from firstLine, centred on x (centerX when negative)
     * and starting at y, or centred vertically in the box when y is negative; col -1 keeps the
     * current colour. It then draws the scroll bar from scrollOffset and, if sprite is not
     * negative, that header sprite.
     */
    void paintText(Graphics graphics, int firstLine, int col, boolean highlight, int sprite, int x, int y)
    {
        int end = firstLine;
        int shown = Math.min(visibleRows, lineCount);
        int boxHeight = boxBottom - boxTop + 1;
        int dy = (y < 0) ? (boxTop + ((boxHeight - rowHeight * shown) >> 1)) : y;

        int dx = (x < 0) ? game.centerX : x;

        if (col != -1) {
            graphics.setColor(col);
        }

        // A start past the end is clamped to the last line.
        if (end >= lineCount)
        {
            end = lineCount - 1;
        }

        if (lineCount > 0) {
            for (int line = 0; line < Math.min(shown, lineCount); ++line) {
                game.drawText(graphics, textLines[end].toString(), dx - 1, dy, Graphics.TOP | Graphics.HCENTER, -1, highlight, -1,
                    -1, false);

                dy += rowHeight;
                ++end;
            }
        }

        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        paintScrollBar(graphics, lineCount, visibleRows, scrollOffset, game.screenWidth - 4 - 5, boxTop, boxHeight);

        if (sprite >= 0) {
            game.gameLogic.drawSprite(graphics, sprite, 0, game.centerX, 9 + boxOffset, 17);
        }
    }

    /**
     * Drops the wrapped lines so their buffers can be collected; wrapText recreates the array.
     * With lineCount already 0 the array is kept.
     */
    void clearText()
    {
        if (lineCount > 0) {
            for (int i = 0; i < 90; i++) {
                textLines[i] = null;
            }
            textLines = null;
            lineCount = 0;
        }
    }

    /**
     * Draws a flag from flagShapes centred on the given point, faded by alpha (256 = full colour).
     */
    void paintFlag(Graphics graphics, int index, int centerX, int centerY, int alpha)
    {
        // Example: scale 32 gives a 64 by 48 flag; the clip keeps thick lines that overshoot
        // inside that rectangle.
        int sprW = 200 * scale / 100;
        int sprH = 150 * scale / 100;

        graphics.setClip(centerX - (sprW >> 1), centerY - (sprH >> 1), sprW, sprH);

        // Each shape is 7 ints; a colour of -1 reuses the colour of the shape before it.
        for (int i = 0; i < flagShapes[index].length; i += 7) {
            if (flagShapes[index][i + 4] != -1)
            {
                if (alpha == 256)
                {
                    graphics.setColor(flagShapes[index][i + 4]);
                } else
                {
                    // Each channel is multiplied by alpha / 256: 0xFF0000 at alpha 128 gives 255 *
                    // 128 >> 8 = 127, so 0x7F0000.
                    graphics.setColor((((((flagShapes[index][i + 4] & 0xFF0000) >> 16) * alpha) >> 8) << 16) | (((((flagShapes[index][i + 4] & 0xFF00) >> 8) * alpha) >> 8) << 8)
                        | (((flagShapes[index][i + 4] & 0xFF) * alpha) >> 8));
                }
            }

            if (flagShapes[index][i + 5] == 0) // Filled rectangle
            {
                // Offsets and sizes are scaled from flag units: -100, -75, 200, 150 at scale 32
                // become -32, -24, 64, 48 around the centre.
                graphics.fillRect(centerX + ((flagShapes[index][i + 0] * scale) / 100), centerY + ((flagShapes[index][i + 1] * scale) / 100),
                    ((flagShapes[index][i + 2] * scale) / 100), ((flagShapes[index][i + 3] * scale) / 100));
            } else {    // Thick line drawn as parallel lines
                // For lines the third and fourth values are the end point, not a size.
                int sx = (flagShapes[index][i + 0] * scale) / 100;
                int sy = (flagShapes[index][i + 1] * scale) / 100;
                int sWidth = (flagShapes[index][i + 2] * scale) / 100;
                int sHeight = (flagShapes[index][i + 3] * scale) / 100;

                int startX = centerX + sx;
                int startY = centerY + sy;
                int endX = centerX + sWidth;
                int endY = centerY + sHeight;

                final int width = sx - sWidth;
                final int height = sy - sHeight;
                // A line that is not exactly diagonal has its start nudged one pixel sideways, the
                // direction chosen from its slope and horizontal direction.
                if (Math.abs(width) != Math.abs(height)) {
                    if (Math.abs(width) > Math.abs(height)) {
                        if (width < 0) {
                            ++startX;
                        } else {
                            --startX;
                        }
                    } else {
                        if (width < 0) {
                            --startX;
                        } else {
                            ++startX;
                        }
                    }
                }

                final int thickness = (flagShapes[index][i + 6] * scale) / 100;

                // Thickness is drawn as that many one pixel lines, each shifted one pixel right;
                // 41 at scale 32 gives 13 lines.
                for (int k = 0; k < thickness; ++k) {
                    graphics.drawLine(startX, startY, endX, endY);
                    ++startX;
                    ++endX;
                }
            }
        }

        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Draws from the edge inward a 4 pixel grey border, a 5 pixel bevel with black outlines, and
     * the yellow fill inside; doFrame draws the border and bevel, doCenter the fill.
     */
    public final void paintFrame(Graphics graphics, boolean doCenter, boolean doFrame)
    {
        final int wid = game.screenWidth;
        final int hgt = game.screenHeight;

        int x = 0;
        int y = 0;
        int offset = 4;
        if (doFrame) // Outer border
        {
            graphics.setColor(0x616161);
            graphics.fillRect(x, y, wid - offset, offset);
            graphics.fillRect(x, y + offset, offset, hgt - offset);
            graphics.fillRect(x + offset, y + hgt - offset, wid - offset, offset);
            graphics.fillRect(x + wid - offset, y, offset, hgt - offset);
        }

        int width = wid - (offset << 1);
        int height = hgt - (offset << 1);
        x += offset;
        y += offset;
        int bezel = 5;
        if (doFrame) {
            // Bevel, flashing while blinkTimer runs
            if (blinkTimer > 0) {
                // While blinkTimer runs, (blinkTimer & 3) > 1 alternates white and grey every two
                // painted frames, so 32 frames give eight flashes.
                graphics.setColor((blinkTimer & 3) > 1 ? 0xFFFFFF : 0x99A3A6);
                blinkTimer--;
            } else {
                graphics.setColor(0x99A3A6);
            }

            graphics.fillRect(x, y, width - bezel, bezel);
            graphics.fillRect(x, y + bezel, bezel, height - bezel);
            graphics.fillRect(x + bezel, y + height - bezel, width - bezel, bezel);
            graphics.fillRect(x + width - bezel, y, bezel, height - bezel);
            graphics.setColor(0);
            graphics.drawRect(x, y, width, height);
        }

        // The fill area starts 9 pixels in on each side, the inner edge other methods use as 9 and
        // screenWidth - 4 - 5.
        width -= (bezel << 1);
        height -= (bezel << 1);
        x += bezel;
        y += bezel;

        if (doCenter) {
            graphics.setColor(0xFFF568);
            graphics.fillRect(x, y, width, height);
        }

        if (doFrame)
        {
            graphics.setColor(0);
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * Paints the current state: background fill, layer 0 sprites, the state's content, then the
     * frame over it, the header sprite with its overlays, and the softkeys. During a transition
     * the sprites are drawn last so they cover the whole screen.
     */
    void paint(Graphics graphics)
    {
        final boolean clipped = true;

        // clipped is fixed at true, so only the fill goes first and the frame is drawn over any
        // content that spills past the box.
        if (clipped) // Frame is drawn after the content
        {
            paintFrame(graphics, true, false);
        } else
        {
            paintFrame(graphics, true, true);
        }

        if (transitioning == 0) {
            game.gameLogic.drawLayer(graphics, 0);
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        }

        int leftCommand;
        int rightCommand;
        int i;

        switch (state) {
            case 0: {
                // Language selection
                final int y = game.centerY - ((drawH + (game.glyphHeight << 1)) >> 1) + (drawH >> 1);

                if (animating) {
                    graphics.setFont(game.bodyFont);

                    for (i = 0; i < 2; ++i) {
                        // Language names are LANG_ENGLISH + index, so the five language string ids
                        // must be consecutive and in flagShapes order.
                        game.drawText(graphics, LocalizedStrings.getString(LocalizedStrings.LANG_ENGLISH + animLanguage[i]), game.centerX, animY[i],
                            Graphics.TOP | Graphics.HCENTER, 0, false, -1, -1, false);
                    }

                    graphics.setFont(game.titleFont);

                    for (i = 0; i < 2; ++i) {
                        paintFlag(graphics, animLanguage[i], animX[i], y, animAlpha[i]);
                    }
                } else {
                    paintFlag(graphics, GameView.language, game.centerX, y, 256);

                    graphics.setFont(game.bodyFont);

                    // Name row below the flag, the same y update computes for animY.
                    int textY = y + ((drawH >> 1) + game.glyphHeight);

                    // Blinking arrows
                    if ((GameView.totalFrames & 4) == 0) {
                        game.gameLogic.drawSprite(graphics, 1, 0, 9 + (game.gameLogic.sheetWidth >> 1), textY, 20);
                        game.gameLogic.drawSprite(graphics, 2, 0, game.screenWidth - 4 - 5 - (game.gameLogic.sheetWidth >> 1), textY, 24);

                        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    }

                    int index = LocalizedStrings.LANG_ENGLISH + GameView.language;

                    game.drawText(graphics, LocalizedStrings.getString(index), game.centerX, textY, Graphics.TOP | Graphics.HCENTER,
                        0, false, -1, -1, false);

                    graphics.setFont(game.titleFont);
                }

                leftCommand = GameView.cmdSelect;
                rightCommand = -1;
                break;
            }
            case 1:
                paintText(graphics, scrollOffset, 0, false, headerSprites[state], -1, -1);
                leftCommand = -1;
                rightCommand = GameView.cmdHelp;
                break;
            case 2:
                drawMenu(graphics);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdExit;
                break;
            case 3:
                drawMenu(graphics);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdHelp;
                break;
            case 4:
                paintHighScores(graphics);
                // A newly entered score offers only OK; browsing offers only the back command.
                if (highlightRow == -1) {
                    leftCommand = -1;
                    rightCommand = GameView.cmdHelp;
                    break;
                }
                leftCommand = GameView.cmdOk;
                rightCommand = -1;
                break;
            case 5:
                drawMenu(graphics);
                // The prompt starts one row below the frame's top inner edge, while the menu sits
                // in the box below it.
                paintText(graphics, 0, 0xA00000, false, -1, -1, 9 + rowHeight);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdHelp;
                break;
            case 6:
                drawMenu(graphics);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdHelp;
                break;
            case 7:
            case 8:
                paintText(graphics, scrollOffset, 0, false, headerSprites[state], -1, -1);
                leftCommand = -1;
                rightCommand = GameView.cmdHelp;
                break;
            case 9: {
                // Name entry
                paintText(graphics, 0, 0xA00000, false, headerSprites[state], -1, 9 + rowHeight);

                final int charWidth = game.charWidth('W');
                int row = game.centerX - (charWidth << 1);
                // Centres the letter row and the cursor sprite below it inside the box.
                int end = boxTop + ((boxBottom - boxTop - (game.gameLogic.sheetWidth + 2 + rowHeight)) >> 1);

                for (i = 0; i < 3; ++i) {
                    if (i == nameCursor) {
                        // Cursor and blinking highlight on the edited letter
                        game.gameLogic.drawSprite(graphics, 0, 0, row + (charWidth >> 1), end + game.glyphHeight + 2, 17);
                        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);

                        if ((GameView.totalFrames & 4) == 0) {
                            graphics.setColor(0x99A3A6);
                            graphics.fillRect(row - 1, end - 1, charWidth + 1, game.glyphHeight + 1);
                        }
                    }

                    graphics.setColor(0x0);

                    final char ch = nameBuffer.charAt(i);
                    final String disp = "" + ch;

                    game.drawText(graphics, disp, row + (charWidth >> 1), end, Graphics.TOP | Graphics.HCENTER, -1, false, -1,
                        -1, false);

                    // Example: a charWidth of 8 starts at centerX - 16 and steps 12 pixels per
                    // letter.
                    row += charWidth + (charWidth >> 1);
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                }

                leftCommand = GameView.cmdSelect;
                rightCommand = -1;

                break;
            }
            case 10:
                drawMenu(graphics);
                paintText(graphics, 0, 0xA00000, false, -1, -1, 9 + rowHeight);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdHelp;
                break;
            case 11:
                paintText(graphics, 0, 0xA00000, false, -1, -1, -1);
                leftCommand = -1;
                rightCommand = -1;
                break;
            case 12:
                drawMenu(graphics);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdHelp;
                break;
            case 13:
                drawMenu(graphics);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdHelp;
                break;
            case 14:
            case 15:
                drawMenu(graphics);
                leftCommand = GameView.cmdSelect;
                rightCommand = GameView.cmdHelp;
                break;
            default: {
                leftCommand = -1;
                rightCommand = -1;

                break;
            }
        }

        if (clipped) {
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            paintFrame(graphics, false, true);
        }

        // Header sprite and its decorations
        if (headerSprites[state] >= 0) {
            // Drawn at 9 + boxOffset, just inside the frame's top inner edge.
            game.gameLogic.drawSprite(graphics, headerSprites[state], 0, game.centerX, 9 + boxOffset, 17);

            if (headerSprites[state] == 5 && blinkPhase) {
                // Offsets are from the left edge of header sprite 5, whose width is
                // spriteData[32] = 5 * 6 + 2.
                game.gameLogic.drawSprite(graphics, 37, 0, game.centerX - (game.gameLogic.spriteData[32] >> 1) + 62, 9 + boxOffset + 17, 20);
            }
            if (headerSprites[state] == 6) {
                if (flickerState == 1) {
                    // spriteData[38] = 6 * 6 + 2 is the width of header sprite 6.
                    game.gameLogic.drawSprite(graphics, 38, 0, game.centerX - (game.gameLogic.spriteData[38] >> 1) + 32, 9 + boxOffset + 16, 20);
                }
                else if (flickerState == 2) {
                    // Sprite 39 uses the same reference x as sprite 38, with its own offsets.
                    game.gameLogic.drawSprite(graphics, 39, 0, game.centerX - (game.gameLogic.spriteData[38] >> 1) + 21, 9 + boxOffset + 17, 20);
                }
            }
        }

        // Softkeys are set on each paint from the state's case above.
        game.setSelection(leftCommand, rightCommand);

        if (transitioning == 1) {
            // Transition sprites go over the content, frame and header.
            game.gameLogic.drawLayer(graphics, 0);
        }
    }

    /**
     * Draws the high score table of the selected stage.
     */
    private final void paintHighScores(Graphics graphics)
    {
        // Table titles reuse the stage labels of state 14, so selectedRow must be 0 to 3.
        final String menuTitle = LocalizedStrings.getString(menuItems[14][selectedRow] & ~0x7000);

        // The title sits midway between the frame's inner top at 9 and the box top: boxTop 26
        // gives 17.
        final int center = (9 + boxTop) >> 1;
        game.drawText(graphics, menuTitle, game.centerX, center - (game.glyphHeight >> 1), Graphics.TOP | Graphics.HCENTER, 0, false,
            -1, -1, false);

        // Blinking arrows on either side
        if ((GameView.totalFrames & 4) == 0) {
            game.gameLogic.drawSprite(graphics, 1, 0, 9 + (game.gameLogic.sheetWidth >> 1), center, 6);
            game.gameLogic.drawSprite(graphics, 2, 0, game.screenWidth - 4 - 5 - (game.gameLogic.sheetWidth >> 1), center, 10);

            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        }

        // At most ten rows, as each table holds ten entries.
        final int rows = Math.min(visibleRows, 10);
        final int boxHeight = boxBottom - boxTop + 1;
        int end = boxTop + ((boxHeight - rowHeight * Math.min(rows, visibleRows)) >> 1);
        final int left = 9;
        final int right = game.screenWidth - 4 - 5;

        for (int row = scrollTop; row < scrollTop + rows; row++) {
            // The highlight shows only while the table displayed is stageIndex.
            if (row == highlightRow && selectedRow == game.gameLogic.stageIndex) {
                // Highlight the newly inserted score
                graphics.setColor(0x99A3A6);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                // The highlight band starts at x 10 and spans listWidth + 1 pixels.
                graphics.fillRect(10, end, listWidth + 1, game.glyphHeight);
            } else {
                graphics.setColor(0);
            }

            game.drawText(graphics, playerNames[selectedRow][row], left + 2, end, Graphics.TOP | Graphics.LEFT, -1, false, -1, -1, false);
            // Scores move 3 pixels left when the scroll bar is drawn.
            game.drawText(graphics, ("" + scores[selectedRow][row]), right - 2 - (rows < 10 ? 3 : 0), end, Graphics.TOP | Graphics.RIGHT, -1, false, -1, -1, false);
            end += rowHeight;
        }

        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        // The scroll bar shows scrollTop's place among the ten entries.
        paintScrollBar(graphics, 10, rows, scrollTop, right, boxTop, boxHeight);
    }

    /**
     * Restores every table in place to the default names and that table's own default scores.
     */
    void clearScores()
    {
        for (int i = 0; i < scores.length; i++) {
            for (int j = 0; j < 10; j++) {
                // Shares the default String objects, which is harmless since Strings cannot
                // change.
                playerNames[i][j] = defaultNames[j];
                scores[i][j] = defaultScores[i][j];
            }
        }
    }

    /**
     * Opens name entry at once. inProgress[0] and namePending are stored by saveSettings, so
     * Continue leads back here until a name is confirmed.
     */
    public final void openNameEntry()
    {
        // An instant change, so no transition plays and layer 0 is cleared before the prompt
        // shows.
        game.menuScreens.setState(9, 0, true);
        game.inProgress[0] = true;
        namePending = true;
    }

    /**
     * Puts the score with the entered name into the selected table and highlights it.
     */
    void insertScore(int score)
    {
        // The new entry overwrites row 9, the lowest score, and then rises past every score below
        // it.
        scores[selectedRow][9] = score;
        playerNames[selectedRow][9] = nameBuffer.toString();
        boolean swapped;
        // Bubble sort that swaps only strictly smaller scores, so equal scores keep their order
        // and the new entry stays below existing equal ones.
        do {
            swapped = false;
            for (int i = 0; i < 9; i++) {
                if (scores[selectedRow][i] < scores[selectedRow][i + 1]) {
                    int value = scores[selectedRow][i];
                    scores[selectedRow][i] = scores[selectedRow][i + 1];
                    scores[selectedRow][i + 1] = value;
                    String name = playerNames[selectedRow][i];
                    playerNames[selectedRow][i] = playerNames[selectedRow][i + 1];
                    playerNames[selectedRow][i + 1] = name;
                    swapped = true;
                }
            }
        } while (swapped);
        // Scanning up from row 9 finds the lowest row holding the score, which is the new entry.
        // Example: 287 in a table 300, 295, 290, 285 ends in row 3.
        highlightRow = 9;
        while (scores[selectedRow][highlightRow] != score) {
            highlightRow--;
        }
        // With 8 visible rows, row 3 clamps to scrollTop 2, which still shows the highlighted row.
        scrollTop = highlightRow;
        if (scrollTop < 0) {
            scrollTop = 0;
        } else if (scrollTop > 10 - visibleRows) {
            scrollTop = Math.max(0, 10 - visibleRows);
        }
    }

    /**
     * Opens the main menu with Continue shown only for a game in progress, as openMainMenu does,
     * but without stopping sounds or loading masks; it sets screenState 1 last.
     */
    void showMainMenu()
    {
        if (!game.inProgress[game.subState]) {
            menuItems[2][0] |= 0x2000;
            cursor = 1;
        } else {
            menuItems[2][0] &= ~0x2000;
            cursor = 0;
        }
        setState(2, cursor, true);
        // setState already entered the state, so this call finds nothing pending and returns.
        enterState();
        scrollToItem(state, cursor);
        game.screenState = 1;
    }

    /**
     * Record layout, read back in the same order by loadSettings: inProgress byte, vibrationEnabled
     * byte, sound byte, GameView.language int, namePending boolean, then GameLogic's settings part.
     */
    void saveSettings()
    {
        RecordStore db = null;
        int i;

        try {
            // Deleting first normally leaves an empty store, so addRecord creates record 1;
            // setRecord covers a store that survived the delete.
            RecordStore.deleteRecordStore("Settings");
        } catch (Exception e) {
        }

        // Errors while writing are ignored, so a failure after the delete leaves no settings
        // record and loadSettings falls back to its defaults.
        try {
            db = RecordStore.openRecordStore("Settings", true);
            final ByteArrayOutputStream settingsBin = new ByteArrayOutputStream();
            final DataOutputStream o = new DataOutputStream(settingsBin);
            // Writes one in-progress flag, matching the single entry loadSettings reads back.
            for (i = 0; i < 1; ++i) {
                o.writeByte(game.inProgress[i] ? 1 : 0);
            }
            o.writeByte((game.vibrationEnabled) ? 1 : 0);

            if (game.soundEnabled) {
                o.writeByte(1);
            } else {
                o.writeByte(0);
            }

            o.writeInt(GameView.language);

            for (i = 0; i < 1; ++i) {
                o.writeBoolean(namePending);
            }

            // GameLogic writes its part after the menu fields, so it must read back in the same
            // position.
            game.gameLogic.serialize(null, o, true);
            o.close();
            final byte[] data = settingsBin.toByteArray();
            if (db.getNumRecords() == 0) {
                db.addRecord(data, 0, data.length);
            } else {
                db.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * On failure, fields read before it keep their loaded values; GameView.language and namePending
     * have no fallback.
     */
    void loadSettings()
    {
        RecordStore db = null;
        int i;
        byte[] data;

        try {
            // Opening with false fails when no store exists, which sends control to the defaults
            // in the catch block.
            db = RecordStore.openRecordStore("Settings", false);
            data = db.getRecord(1);
            final DataInputStream settingsBin = new DataInputStream(
                new ByteArrayInputStream(data, 0, data.length));
            for (i = 0; i < 1; ++i) {
                game.inProgress[i] = settingsBin.readByte() != 0;
            }
            game.vibrationEnabled = settingsBin.readByte() != 0;
            game.soundEnabled = settingsBin.readByte() != 0;
            GameView.language = settingsBin.readInt();
            for (i = 0; i < 1; ++i) {
                namePending = settingsBin.readBoolean();
            }
            game.gameLogic.serialize(settingsBin, null, true);
            settingsBin.close();
        } catch (Exception e) {
            // Defaults: no game in progress, vibration on when supported, sound off.
            game.inProgress[0] = false;
            if (game.sound.hasVibration()) {
                game.vibrationEnabled = true;
            } else {
                game.vibrationEnabled = false;
            }
            game.soundEnabled = false;
        } finally {
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }

        // Show the loaded settings in the settings menu
        if (game.sound.hasSound()) {
            // Labels are synced only where the option exists; hidden rows keep their text.
            menuItems[12][1] = (game.soundEnabled) ? LocalizedStrings.ON : LocalizedStrings.OFF;
        }
        if (game.sound.hasVibration()) {
            menuItems[12][3] = (game.vibrationEnabled) ? LocalizedStrings.ON : LocalizedStrings.OFF;
        }

        // Rows from index 4 on that are neither hidden nor labels take their value from
        // passThrough.
        for (i = 4; i < menuItems[12].length; ++i) {
            if ((menuItems[12][i] & 0x6000) == 0x0) {
                menuItems[12][i] = game.gameLogic.passThrough(i - 4, (short) 0, true);
            }
        }
    }

    /**
     * Stores all tables as name (writeUTF) and score (writeInt) pairs, ten per table and table by
     * table, in the order loadHiscores reads them.
     */
    void saveHiscores()
    {
        RecordStore db = null;
        int i;
        int j;

        try {
            RecordStore.deleteRecordStore("Hiscores");
        } catch (Exception e) {
        }

        try {
            db = RecordStore.openRecordStore("Hiscores", true);
            final ByteArrayOutputStream settingsBin = new ByteArrayOutputStream();
            final DataOutputStream o = new DataOutputStream(settingsBin);
            // An error while writing keeps what was written so far, which is still stored as the
            // record.
            try {
                for (i = 0; i < scores.length; ++i) {
                    for (j = 0; j < 10; ++j) {
                        o.writeUTF(playerNames[i][j]);
                        o.writeInt(scores[i][j]);
                    }
                }
            } catch (IOException exp) {
            }
            o.close();
            final byte[] data = settingsBin.toByteArray();
            if (db.getNumRecords() == 0) {
                db.addRecord(data, 0, data.length);
            } else {
                db.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the tables back in save order; on any failure the entries read so far stay and the
     * rest keep their current values, and a missing store leaves all of them unchanged.
     */
    void loadHiscores()
    {
        RecordStore db = null;
        int i;
        int j;
        byte[] data;

        try {
            db = RecordStore.openRecordStore("Hiscores", false);
            data = db.getRecord(1);
            final DataInputStream settingsBin = new DataInputStream(
                new ByteArrayInputStream(data, 0, data.length));
            for (i = 0; i < scores.length; ++i) {
                for (j = 0; j < 10; ++j) {
                    playerNames[i][j] = settingsBin.readUTF();
                    scores[i][j] = settingsBin.readInt();
                }
            }
            settingsBin.close();
        } catch (RecordStoreNotFoundException exp) {
        } catch (Exception e) {
        } finally {
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores only GameLogic's game part as the single record of its own store, with the same
     * delete, add and ignore-errors pattern as the other saves.
     */
    void saveGame()
    {
        RecordStore db = null;
        try {
            RecordStore.deleteRecordStore("SaveGame");
        } catch (Exception e) {
        }
        try {
            db = RecordStore.openRecordStore("SaveGame", true);
            final ByteArrayOutputStream settingsBin = new ByteArrayOutputStream();
            final DataOutputStream o = new DataOutputStream(settingsBin);
            game.gameLogic.serialize(null, o, false);
            o.close();
            final byte[] data = settingsBin.toByteArray();
            if (db.getNumRecords() == 0) {
                db.addRecord(data, 0, data.length);
            } else {
                db.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A missing or unreadable save clears inProgress[0], which hides Continue; menu sprites are
     * cleared either way.
     */
    void loadGame()
    {
        RecordStore db = null;
        int tries;
        byte[] data;
        try {
            db = RecordStore.openRecordStore("SaveGame", false);
            // Collects garbage before the record is read into a new byte array.
            System.gc();
            data = db.getRecord(1);
            tries = 8;
            DataInputStream settingsBin;
            do {
                settingsBin = new DataInputStream(new ByteArrayInputStream(
                    data, 0, data.length));
            } while ((settingsBin == null) && ((--tries) > 0));
            if (settingsBin != null) {
                // GameLogic restores the game from the record; any exception it throws clears
                // inProgress[0] in the catch block.
                game.gameLogic.serialize(settingsBin, null, false);
                settingsBin.close();
            } else {
                game.inProgress[0] = false;
            }
        } catch (Exception e) {
            game.inProgress[0] = false;
        } finally {
            if (db != null) {
                try {
                    db.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        game.gameLogic.resetLayer(0);
    }

}
