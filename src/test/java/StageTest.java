/*
 * Plays each arcade stage with the loop parked: sprites are moved by hand through GameLogic's
 * arrays, and frames are stepped with step(), so each collision and scoring rule is reached at a
 * known frame. Sprites are found by layer and type, walking the lists that start at layerHead and
 * follow nextLink. Stage 0 bombs blocks, stage 1 catches drops, stage 2 crosses a road on a grid,
 * and stage 3 bounces a jumper off a movable board. It also checks the stage list's lock, story
 * mode going on to the next stage, and the ending text with its return through Continue.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StageTest extends GameHarness {

    /**
     * Looks in layer 2 for a block type from 45 to 68. The types come in groups of three, and only
     * even groups pass: type 47 gives (47 - 45) / 3 = 0 and is taken, while 50 gives 1 and is
     * skipped. The tests treat even groups as blocks not yet hit.
     */
    private int unhitBlock() {
        for (int i = logic.layerHead[2]; i != -1; i = logic.nextLink[i]) {
            if (logic.types[i] >= 45 && logic.types[i] <= 68 && ((logic.types[i] - 45) / 3 & 1) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bombs one block after another from the top of the screen until the stage is over.
     */
    private void bombAllBlocks() {
        // Type 9 in layer 1 is the sprite moved over each block.
        int player = find(1, 9);
        // The 20000-frame cap ends the loop even if play never leaves state 0.
        for (int i = 0; i < 20000 && logic.state == 0; i++) {
            int block = unhitBlock();
            if (block != -1) {
                // y 0 keeps the sprite at the top, away from the blocks, because bombingStage
                // shows that touching a block costs a life.
                logic.posX[player] = logic.posX[block];
                logic.posY[player] = 0;
            }
            // Once no unhit block is left, the loop keeps stepping with 5 held until the stage
            // ends.
            hold(KEY_NUM5, 1);
        }
    }

    @Test
    public void arcadeRefusesALockedStageAndStartsAFreeOne() throws Exception {
        // Arcade is main menu item 1, state 13, and its item 0 is the stage list, state 14. Stage
        // 1 is locked on a fresh device, so confirming it stays in the list.
        toMainMenu();
        choose(1);
        assertEquals(13, screen.state);
        choose(0);
        assertEquals(14, screen.state);
        choose(1);
        frames(2);
        assertEquals(1, view.screenState);
        assertEquals(14, screen.state);

        // Stage 0 is open, and confirming it starts play at its intro text, logic state 3.
        press(KEY_NUM2);
        press(KEY_NUM5);
        assertEquals(2, view.screenState);
        assertEquals(3, logic.state);
        assertEquals(0, logic.stageIndex);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.INTRO_STAGE_1)), shownText());
        startPlay();
    }

    @Test
    public void storyGoesOnToTheNextStageAndUnlocksIt() throws Exception {
        toMainMenu();
        // Arcade item 1 starts story mode at stage 0 without showing the stage list.
        choose(1);
        choose(1);
        until(() -> view.screenState == 2);
        assertEquals(3, logic.state);
        assertEquals(0, logic.stageIndex);
        startPlay();
        park();
        bombAllBlocks();
        // With every block bombed, the stage is won: state 5 with the well done text.
        assertEquals(5, logic.state);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.WELL_DONE)), shownText());

        // In story mode, leaving state 5 goes to stage 1's intro and clears that stage's lock
        // flag.
        stepUntilStateIsNot(5);
        assertEquals(3, logic.state);
        assertEquals(1, logic.stageIndex);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.INTRO_STAGE_2)), shownText());
        assertEquals(0, GameScreen.menuItems[14][1] & 0x1000);
    }

    @Test
    public void endingTextComesBackOnContinueAndLeadsToTheMenu() throws Exception {
        toMainMenu();
        choose(1);
        choose(1);
        startPlay();
        park();
        bombAllBlocks();
        // As if the last stage had just been cleared.
        logic.stageIndex = 3;
        // With stageIndex on the last stage, leaving state 5 shows the ending text, state 6,
        // instead of another intro.
        stepUntilStateIsNot(5);
        assertEquals(6, logic.state);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.ENDING_TEXT)), shownText());
        view.resume();

        // Hiding and showing the canvas during the ending opens the main menu with Continue under
        // the cursor.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        until(() -> view.paused);
        Display.getDisplay(midlet).setCurrent(view);
        until(() -> view.screenState == 1 && screen.state == 2);
        assertEquals(0, screen.cursor);
        // Keys wait out the transition that the ending text started.
        pressUntil(KEY_NUM5, () -> view.screenState == 2);
        assertEquals(6, logic.state);
        assertEquals(squeeze(LocalizedStrings.getString(LocalizedStrings.ENDING_TEXT)), shownText());
        assertTrue(GameLogic.images[0] != null);

        // Confirming the ending text returns to the main menu with Continue hidden.
        pressUntil(KEY_NUM5, () -> view.screenState == 1);
        assertEquals(2, screen.state);
        assertTrue((GameScreen.menuItems[2][0] & 0x2000) != 0);
    }

    @Test
    public void bombingStage() throws Exception {
        playArcade(0);
        park();
        int player = find(1, 9);
        int block = unhitBlock();
        // With the sprite over a block, holding 5 for one frame drops a type 10 sprite into layer
        // 1.
        logic.posX[player] = logic.posX[block];
        hold(KEY_NUM5, 1);
        assertTrue(find(1, 10) != -1);
        // The 200-frame cap keeps the loop finite if no score comes. A bombed block scores 2.
        for (int i = 0; i < 200 && GameLogic.totalScore == 0; i++) {
            step(1);
        }
        assertEquals(2, GameLogic.totalScore);

        // Putting the sprite on a block costs a life at once: state 4 with 2 lives left. Stepping
        // past state 4 returns to play.
        block = unhitBlock();
        logic.posX[player] = logic.posX[block];
        logic.posY[player] = logic.posY[block];
        step(1);
        assertEquals(4, logic.state);
        assertEquals(2, lives());
        stepUntilStateIsNot(4);
        assertEquals(0, logic.state);

        // Bombing the rest wins the stage, and afterwards no unhit block remains.
        bombAllBlocks();
        assertEquals(5, logic.state);
        assertEquals(-1, unhitBlock());
    }

    @Test
    public void catchingStage() throws Exception {
        playArcade(1);
        park();
        int guide = find(4, 35);
        // A drop in layer 2, placed on the guide (type 35, layer 4), is caught within one frame
        // for 4 points.
        int drop = logic.allocSprite(2, 12, 0, 0, 0, 2, 2, 33);
        logic.posX[drop] = logic.posX[guide];
        logic.posY[drop] = logic.posY[guide];
        step(1);
        assertEquals(4, GameLogic.totalScore);

        // One missed drop brings energy to 60. The third miss loses a life and leaves the score at
        // 4.
        missDrop();
        assertEquals(60, ((Integer) field(logic, "energy")).intValue());
        missDrop();
        missDrop();
        assertEquals(4, logic.state);
        assertEquals(2, lives());
        assertEquals(4, GameLogic.totalScore);
    }

    /**
     * Hazards fall on the player until one brings the helper (22); true once it is out.
     */
    private boolean touchHazardsForTheHelper() {
        // Each frame puts a type 20 hazard at the player's bottom edge, centred on its width. This
        // stops once the helper appears, play ends or 200 frames pass.
        int player = find(4, 18);
        for (int i = 0; i < 200 && logic.state == 0 && find(4, 22) == -1; i++) {
            logic.allocSprite(4, 20, logic.posX[player] + (logic.widths[player] >> 1), logic.posY[player] + logic.heights[player], 0, 0, 0, 33);
            step(1);
        }
        return find(4, 22) != -1;
    }

    @Test
    public void catchingHelperComesAgainOnTheNextLevel() throws Exception {
        playArcade(1);
        park();
        assertTrue(touchHazardsForTheHelper());
        int guide = find(4, 35);
        // Once the helper is out, a drop is put on the guide each frame until the level is won.
        // The next level then starts, and its hazards must bring the helper again.
        for (int i = 0; i < 100 && logic.state == 0; i++) {
            logic.allocSprite(2, 12, logic.posX[guide], logic.posY[guide], 0, 2, 2, 20);
            step(1);
        }
        assertEquals(5, logic.state);
        stepUntilStateIsNot(5);
        assertEquals(0, logic.state);
        assertTrue(touchHazardsForTheHelper());
    }

    /**
     * Types 69 and up in layer 1 are cars, and setting x to screenWidth puts them past the right
     * edge, so none reaches the player during the step.
     */
    private void clearCarsAndStep() {
        for (int i = logic.layerHead[1]; i != -1; i = logic.nextLink[i]) {
            if (logic.types[i] >= 69) {
                logic.posX[i] = view.screenWidth;
            }
        }
        step(1);
    }

    /**
     * One step on the grid, with the cars sent off the road.
     */
    private void walk(int key) throws Exception {
        // One frame with the key held starts a grid move. The field stepping stays nonzero until
        // the move ends, with up to 40 more frames allowed for it.
        view.keyPressed(key);
        clearCarsAndStep();
        view.keyReleased(key);
        for (int i = 0; i < 40 && ((Integer) field(logic, "stepping")).intValue() != 0; i++) {
            clearCarsAndStep();
        }
    }

    @Test
    public void roadStage() throws Exception {
        playArcade(2);
        park();
        int player = find(1, 18);
        int x = logic.posX[player];
        int y = logic.posY[player];
        int width = logic.widths[player];
        // A sideways move is one sprite width. The opposite move returns exactly to the start, and
        // the vertical moves are checked the same way.
        walk(KEY_NUM4);
        assertEquals(x - width, logic.posX[player]);
        walk(KEY_NUM6);
        assertEquals(x, logic.posX[player]);
        walk(KEY_NUM2);
        assertTrue(logic.posY[player] < y);
        walk(KEY_NUM8);
        assertEquals(y, logic.posY[player]);

        int car = -1;
        // Steps until a car appears, and the inner loop keeps the last one found.
        for (int i = 0; i < 100 && car == -1; i++) {
            step(1);
            for (int j = logic.layerHead[1]; j != -1; j = logic.nextLink[j]) {
                car = logic.types[j] >= 69 ? j : car;
            }
        }
        logic.posX[car] = logic.posX[player];
        // The car's bottom is put one pixel below the player's (py + ph - ch + 1 + ch = py + ph +
        // 1), so the two overlap and a life is lost.
        logic.posY[car] = logic.posY[player] + logic.heights[player] - logic.heights[car] + 1;
        step(1);
        assertEquals(4, logic.state);
        assertEquals(2, lives());
        stepUntilStateIsNot(4);

        // Nine moves up score nothing, and nine moves back down score 5, so the points come only
        // once the player is back.
        for (int lane = 0; lane < 9; lane++) {
            walk(KEY_NUM2);
        }
        assertEquals(0, GameLogic.totalScore);
        for (int lane = 0; lane < 9; lane++) {
            walk(KEY_NUM8);
        }
        assertEquals(5, GameLogic.totalScore);
    }

    @Test
    public void seesawStage() throws Exception {
        playArcade(3);
        park();
        int board = find(3, 29);
        int x = logic.posX[board];
        // Two frames of 4 move the board (type 29, layer 3) 10 pixels left, and two frames of 6
        // bring it back.
        hold(KEY_NUM4, 2);
        assertEquals(x - 10, logic.posX[board]);
        hold(KEY_NUM6, 2);
        assertEquals(x, logic.posX[board]);

        int jumper = find(2, 18);
        // Pressing 5 changes the jumper from type 18 to 19 and gives it an upward, negative,
        // vertical velocity.
        hold(KEY_NUM5, 1);
        assertEquals(19, logic.types[jumper]);
        assertTrue(logic.velY[jumper] < 0);

        int item = find(1, 28);
        // The jumper's position is scaled by 512, so >> 9 gives pixels. The item placed there is
        // collected in one frame for 4 points and set to animation 27.
        logic.posX[item] = logic.posX[jumper] >> 9;
        logic.posY[item] = logic.posY[jumper] >> 9;
        step(1);
        assertEquals(4, GameLogic.totalScore);
        assertEquals(27, logic.animIndex[item]);

        // The board stays at the far side, so the jumper lands beside it.
        for (int i = 0; i < 1000 && logic.state == 0; i++) {
            // right compares the jumper's pixel x with centerX. The board then goes to the
            // opposite edge, either 0 or screenWidth minus its width minus 1, until a life is
            // lost.
            boolean right = logic.posX[jumper] >> 9 > view.centerX;
            logic.posX[board] = right ? 0 : view.screenWidth - logic.widths[board] - 1;
            step(1);
        }
        assertEquals(4, logic.state);
        assertEquals(2, lives());
    }
}
