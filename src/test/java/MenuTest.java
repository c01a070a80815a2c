/*
 * Drives a freshly started GameMIDlet through its menus with the harness's key presses, and checks
 * the language choice, logo skipping, the main menu with its quit confirmation, settings,
 * instructions, high score tables and credits. Each test starts on the language screen that
 * launch() leaves current. The states, cursors and scroll offsets it asserts are those GameScreen
 * holds once each transition has settled. Item flags are read straight from GameScreen.menuItems:
 * 0x2000 marks an item the cursor passes over, and 0x1000 marks a locked stage entry.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness {

    @Test
    public void startChoosesTheLanguage() throws Exception {
        // launch() leaves the menu screen, screenState 1, in state 0, the language choice.
        assertEquals(1, view.screenState);
        assertEquals(0, screen.state);
        // pressUntil repeats the key because presses made during a transition are dropped.
        pressUntil(KEY_NUM6, () -> GameView.language == 1);
        pressUntil(KEY_NUM4, () -> GameView.language == 0);
        // Going left from index 0 wraps to 4, so the indexes run from 0 to 4.
        pressUntil(KEY_NUM4, () -> GameView.language == 4);
        // Language names are consecutive strings from LANG_ENGLISH, so adding the index picks the
        // name for the chosen language.
        assertEquals("Italiano", LocalizedStrings.getString(LocalizedStrings.LANG_ENGLISH + GameView.language));
        // Confirming the language leaves the menu for the logos, screenState 0, and keeps the
        // index.
        pressUntil(KEY_NUM5, () -> view.screenState == 0);
        assertEquals(4, GameView.language);
    }

    @Test
    public void logosRunAndEachConfirmSkipsOne() throws Exception {
        // Left alone for ten frames, the logos do not end by themselves.
        press(KEY_NUM5);
        frames(10);
        assertEquals(0, view.screenState);
        // Each of the first four left soft presses skips one logo, and the fifth reaches main menu
        // state 2.
        for (int logo = 0; logo < 4; logo++) {
            press(LEFT_SOFT);
            assertEquals(0, view.screenState);
        }
        press(LEFT_SOFT);
        assertEquals(1, view.screenState);
        assertEquals(2, screen.state);
    }

    @Test
    public void mainMenuHidesContinueAndAsksBeforeQuitting() throws Exception {
        toMainMenu();
        // A fresh device has no saved game, so Continue (item 0) is flagged and the cursor starts
        // on item 1.
        assertTrue((GameScreen.menuItems[2][0] & 0x2000) != 0);
        assertEquals(1, screen.cursor);
        // Moving up skips the hidden Continue and wraps to Credits.
        press(KEY_NUM2);
        // Credits is item 5, the last item, reached by wrapping upward.
        assertEquals(5, screen.cursor);

        // The right soft key opens the quit confirmation, state 10, with its cursor on item 0.
        // Confirming that item returns to the main menu with the loop still running.
        press(RIGHT_SOFT);
        settle();
        assertEquals(10, screen.state);
        assertEquals(0, screen.cursor);
        press(KEY_NUM5);
        settle();
        assertEquals(2, screen.state);
        assertEquals(1, screen.cursor);
        assertTrue(view.running);
    }

    @Test
    public void settingsToggleSoundAndHideWhatTheDeviceLacks() throws Exception {
        toMainMenu();
        // Settings is main menu item 2, with its cursor on item 1, the sound toggle.
        choose(2);
        assertEquals(12, screen.state);
        assertEquals(1, screen.cursor);
        // Headless MicroEmulator has no vibrator.
        assertTrue((GameScreen.menuItems[12][2] & GameScreen.menuItems[12][3] & 0x2000) != 0);
        assertEquals(LocalizedStrings.OFF, GameScreen.menuItems[12][1]);

        // The key is held by hand so the test can wait for isBusy(). Turning sound on plays a
        // tone, and Constants only sets soundTimer when soundEnabled is on and it is not paused.
        view.keyPressed(KEY_NUM5);
        until(() -> view.sound.isBusy());
        view.keyReleased(KEY_NUM5);
        assertTrue(view.soundEnabled);
        assertEquals(LocalizedStrings.ON, GameScreen.menuItems[12][1]);

        // A second confirm turns sound off again, and the label goes back to OFF.
        press(KEY_NUM5);
        assertFalse(view.soundEnabled);
        assertEquals(LocalizedStrings.OFF, GameScreen.menuItems[12][1]);
    }

    @Test
    public void instructionsShowTheirTextsInTheChosenLanguage() throws Exception {
        // Index 4 is chosen on the first screen, so the texts below are checked in Italian.
        pressUntil(KEY_NUM4, () -> GameView.language == 4);
        toMainMenu();
        // Instructions is main menu item 3, and its item 0 opens the story text in state 7.
        // shownText squeezes out spaces and line breaks on both sides of the comparison.
        choose(3);
        assertEquals(6, screen.state);
        choose(0);
        assertEquals(7, screen.state);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.STAGE_STORY_TEXT)), shownText());
        assertTrue(shownText().startsWith("Livello1"));
        // 8 scrolls the text one line down, and 2 scrolls it back.
        press(KEY_NUM8);
        assertEquals(1, screen.scrollOffset);
        press(KEY_NUM2);
        assertEquals(0, screen.scrollOffset);

        // The right soft key goes back to the instructions list, and item 1 opens the controls
        // text in state 8.
        press(RIGHT_SOFT);
        settle();
        choose(1);
        assertEquals(8, screen.state);
        assertTrue(shownText().contains("Livello32=su8=giù4=sinistra6=destra"));
    }

    @Test
    public void highScoresSwitchTablesAndClearOnlyOnYes() throws Exception {
        // High scores is main menu item 4, and its item 0 shows the tables in state 4, starting on
        // table 0.
        toMainMenu();
        choose(4);
        choose(0);
        assertEquals(4, screen.state);
        assertEquals(0, screen.selectedRow);
        press(KEY_NUM6);
        assertEquals(1, screen.selectedRow);
        // From table 1, two presses of 4 give 0 and then wrap to 3, so there are four tables.
        press(KEY_NUM4);
        press(KEY_NUM4);
        assertEquals(3, screen.selectedRow);

        press(RIGHT_SOFT);
        settle();
        // A marker score of 1 shows whether a clear happened. Item 1 opens the clear question in
        // state 5, and confirming its first item leaves the marker in place.
        screen.scores[1][0] = 1;
        choose(1);
        assertEquals(5, screen.state);
        press(KEY_NUM5);
        settle();
        assertEquals(3, screen.state);
        assertEquals(1, screen.scores[1][0]);

        // Item 1 and then item 1 of the question clear the table back to its defaults, with 500 at
        // the top under ACE.
        choose(1);
        choose(1);
        assertEquals(3, screen.state);
        assertEquals(500, screen.scores[1][0]);
        assertEquals("ACE", screen.playerNames[1][0]);
    }

    @Test
    public void creditsScrollAndTheirKeySequenceUnlocksEveryStage() throws Exception {
        toMainMenu();
        // Credits is main menu item 5, opened in state 1. Its text ends with the JAD's
        // MIDlet-Version and a fixed suffix.
        choose(5);
        assertEquals(1, screen.state);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.CREDITS_TEXT)), shownText());
        assertTrue(shownText().endsWith("v" + midlet.getAppProperty("MIDlet-Version") + "r0.58"));
        press(KEY_NUM8);
        assertEquals(1, screen.scrollOffset);
        press(KEY_NUM2);
        assertEquals(0, screen.scrollOffset);

        // Stage 1 in the stage list, menu 14, starts locked. The sequence 8, 8, 6, 2 on the
        // credits screen clears the lock flag on stages 0 to 3.
        assertTrue((GameScreen.menuItems[14][1] & 0x1000) != 0);
        press(KEY_NUM8, KEY_NUM8, KEY_NUM6, KEY_NUM2);
        for (int stage = 0; stage < 4; stage++) {
            assertEquals(0, GameScreen.menuItems[14][stage] & 0x1000);
        }
    }
}
