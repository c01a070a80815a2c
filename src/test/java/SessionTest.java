/*
 * Checks what survives pausing, losing, quitting and restarting the MIDlet: the Continue item,
 * name entry for a high score, and the Settings, Hiscores and SaveGame record stores. destroy()
 * ends the MIDlet through MIDletBridge's destroyApp, as the device would. GameHarness.restart()
 * then starts a new GameMIDlet on the same in-memory stores with its statics reset, so a test
 * compares what was written with what is read back. loseCatchingGame parks the loop and steps play
 * by hand, so all lives are lost in a known number of frames.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SessionTest extends GameHarness {

    /**
     * Callers use this only after a save, since listRecordStores returns null when no store
     * exists.
     */
    private List<String> stores() throws Exception {
        return Arrays.asList(RecordStore.listRecordStores());
    }

    /**
     * The device ends the MIDlet.
     */
    private void destroy() throws Exception {
        // Unlike GameMIDlet.exit, this path does not call notifyDestroyed itself.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    private void continueGame() throws Exception {
        toMainMenu();
        // Continue is shown only when something was stored, and the cursor then starts on it, so 5
        // resumes.
        assertEquals(0, screen.cursor);
        assertEquals(0, GameScreen.menuItems[2][0] & 0x2000);
        press(KEY_NUM5);
    }

    /**
     * Loses the three lives of a catching game, each by three missed drops.
     */
    private void loseCatchingGame(int score) throws Exception {
        playArcade(1);
        park();
        // The score is set directly, so the game ends with a known total.
        GameLogic.totalScore = score;
        // Three missed drops lose one life. Stepping out of state 4 starts the next life, and
        // after the third life the state is 1, game over.
        for (int life = 0; life < 3; life++) {
            missDrop();
            missDrop();
            missDrop();
            stepUntilStateIsNot(4);
        }
        // Hands control back to the real loop, so menu keys are handled as on a device.
        view.resume();
    }

    @Test
    public void leftSoftKeyPausesAndContinueReturnsToTheGame() throws Exception {
        // The left soft key during play opens the main menu with Continue shown and under the
        // cursor.
        playArcade(0);
        GameLogic.totalScore = 10;
        press(LEFT_SOFT);
        assertEquals(1, view.screenState);
        assertEquals(2, screen.state);
        assertEquals(0, screen.cursor);
        assertEquals(0, GameScreen.menuItems[2][0] & 0x2000);

        // Continue returns to the same stage in play state 0, keeping the score and all three
        // lives.
        press(KEY_NUM5);
        assertEquals(2, view.screenState);
        assertEquals(0, logic.state);
        assertEquals(0, logic.stageIndex);
        assertEquals(10, GameLogic.totalScore);
        assertEquals(3, lives());
    }

    @Test
    public void gameOverLeadsToNameEntryAndTheHighlightedScore() throws Exception {
        // 420 is high enough for table 1, so game over leads on to name entry, state 9, instead of
        // the main menu.
        loseCatchingGame(420);
        assertEquals(1, logic.state);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.GAME_OVER)), shownText());

        pressUntil(KEY_NUM5, () -> view.screenState == 1);
        assertEquals(9, screen.state);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.ENTER_NAME_HINT)), shownText());
        // Each letter starts at A, and every 2 moves it one letter on. So 2, 5 gives B; 2, 2, 5
        // gives C; and 5 alone keeps A, making BCA.
        press(KEY_NUM2, KEY_NUM5, KEY_NUM2, KEY_NUM2, KEY_NUM5, KEY_NUM5);
        settle();
        // Once the name is stored, the table that took the score is shown with the new row
        // highlighted.
        assertEquals(4, screen.state);
        assertEquals(1, screen.selectedRow);
        // 420 ties with the table's 420 and goes below it.
        assertEquals(5, screen.highlightRow);
        assertEquals("BCA", screen.playerNames[1][5]);
        assertEquals(420, screen.scores[1][5]);
        assertEquals(400, screen.scores[1][6]);
    }

    @Test
    public void gameOverWithALowScoreGoesToTheMainMenu() throws Exception {
        // With score 0, no table takes the score: game over returns to the main menu, no name is
        // pending and Continue is hidden again.
        loseCatchingGame(0);
        pressUntil(KEY_NUM5, () -> view.screenState == 1);
        assertEquals(2, screen.state);
        assertFalse(GameScreen.namePending);
        assertTrue((GameScreen.menuItems[2][0] & 0x2000) != 0);
    }

    @Test
    public void nameEnteredAfterARestartGoesIntoItsStagesTable() throws Exception {
        // The MIDlet is destroyed while name entry is open, and after the restart Continue brings
        // name entry back.
        loseCatchingGame(330);
        pressUntil(KEY_NUM5, () -> screen.state == 9);
        destroy();
        restart();

        continueGame();
        assertEquals(9, screen.state);
        // Three confirms accept the three letters as they start.
        press(KEY_NUM5, KEY_NUM5, KEY_NUM5);
        settle();
        // The score lands in the last row of table 1, and table 0's last row keeps 255.
        assertEquals(330, screen.scores[1][9]);
        assertEquals(255, screen.scores[0][9]);
    }

    @Test
    public void yesOnTheQuitConfirmationSavesAndEndsTheMidlet() throws Exception {
        toMainMenu();
        // A fresh device has no record stores until something is saved.
        assertNull(RecordStore.listRecordStores());
        press(RIGHT_SOFT);
        settle();
        // Cursor 1 on the quit confirmation is the yes item. The key is pressed directly because
        // frames stop counting once the loop ends, and press() waits on frames.
        press(KEY_NUM8);
        assertEquals(1, screen.cursor);
        view.keyPressed(KEY_NUM5);
        until(() -> !view.running);
        until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Quitting writes settings and high scores before the MIDlet ends.
        assertTrue(stores().containsAll(Arrays.asList("Settings", "Hiscores")));
    }

    @Test
    public void stoppedGameIsSavedAndReadBackOnTheNextStart() throws Exception {
        // The test sets language 2, sound on (settings item 1), stageCleared[2] false and a marker
        // score in table 3, then starts arcade stage 0, so each value can be checked after the
        // restart.
        pressUntil(KEY_NUM6, () -> GameView.language == 2);
        toMainMenu();
        choose(2);
        press(KEY_NUM5);
        press(RIGHT_SOFT);
        logic.stageCleared[2] = false;
        screen.scores[3][0] = 999;
        choose(1);
        choose(0);
        choose(0);
        startPlay();
        GameLogic.totalScore = 12;
        // Destroying the MIDlet during play also writes SaveGame.
        destroy();
        assertTrue(stores().containsAll(Arrays.asList("Settings", "Hiscores", "SaveGame")));

        restart();
        assertEquals(2, GameView.language);
        assertTrue(view.soundEnabled);
        assertEquals(0, GameScreen.menuItems[14][2] & 0x1000);
        assertTrue((GameScreen.menuItems[14][3] & 0x1000) != 0);
        assertEquals(999, screen.scores[3][0]);
        // Continue after the restart resumes stage 0 in play with the saved score.
        continueGame();
        assertEquals(2, view.screenState);
        assertEquals(0, logic.stageIndex);
        assertEquals(12, GameLogic.totalScore);
    }

    @Test
    public void hidingPausesTheLoopAndShowingOpensTheMenu() throws Exception {
        playArcade(0);
        // Showing another Displayable hides the canvas and pauses the loop, so no frame is counted
        // while it is hidden.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        until(() -> view.paused);
        int frames = GameView.totalFrames;
        Thread.sleep(300);
        assertEquals(frames, GameView.totalFrames);

        // Showing the canvas again opens the main menu with Continue under the cursor instead of
        // play, and frames(2) confirms that the loop runs again.
        Display.getDisplay(midlet).setCurrent(view);
        until(() -> view.screenState == 1);
        assertEquals(2, screen.state);
        assertEquals(0, screen.cursor);
        frames(2);
    }
}
