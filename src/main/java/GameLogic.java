/*
 * Runs the play side of a four-stage game on a MIDP canvas: the per-tick rules for each stage, a
 * pooled sprite store, drawing, and save and restore of the whole play state. Every sprite lives
 * in one of 36 slots held as parallel arrays; setLayers splits the slots into layers for the
 * current stage, allocSprite and releaseSprite move slots between each layer's free list and draw
 * list, and updateLayer moves, animates and reclaims them each tick. update dispatches on state:
 * during play it calls the stage's routine (updateBombing, updateCatching, updateCrossing or
 * updateSwing) and then updateLayer. endRound and finishStage hand over to timed end states, which
 * restart the level, move to the next stage or show game over. render follows the same states,
 * drawing the backdrop, the layers in a stage-specific order, the HUD and result bands, while the
 * host supplies screen size, keys, frame time, sound and the menu text box.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds play state in instance fields, except totalScore, the image cache and the constant tables,
 * which are static and shared by every instance.
 */
public class GameLogic {
	public final GameView host;

	/**
	 * Set by endRound and finishStage and cleared at the start of each update, so updateBombing's
	 * sprite loop stops only after a round ended within this tick.
	 */
	private boolean finished = false;

	/**
	 * Read by startStage and by update when mode 1 moves on; a stage whose entry is false is
	 * skipped.
	 */
	public static final boolean stageUnlocked[] = { true, true, true, true };

	/**
	 * Slot counts per layer for each stage, indexed by stageIndex. Each row sums to no more than
	 * the 36 slots (36, 36, 15 and 36), and layer i's slots follow those of the layers before it.
	 */
	private static final int[][] stageLayouts = {
		{ 4, 4, 28 },
		{ 4, 6, 6, 3, 5, 12 },
		{ 4, 6, 5 },
		{ 4, 24, 2, 6 }
	};

	/**
	 * state values used by update and render: 0 play, 1 game over text, 3 intro text, 4 wait after
	 * a lost life, 5 level cleared, 6 closing text. stageIndex is 0..3.
	 */
	public byte stageIndex, state;
	/**
	 * Mode 0 replays one stage with a rising level; mode 1 runs the stages in order with a fixed
	 * level for each.
	 */
	private byte mode;
	/**
	 * After a round ends, releaseCount counts slot releases and the end screen waits until it
	 * reaches releaseTarget.
	 */
	public int releaseTarget, releaseCount;

	/**
	 * activeCount is the number of live sprites whose sequence ends in 100. timer is in ms and
	 * serves the end and text states and stage 3's launch delay; energy runs 0..100 in stage 1.
	 */
	private int level, activeCount, timer, energy, lives;

	public static int totalScore;

	/**
	 * Mirrored into bit 4096 of GameScreen.menuItems[14] by applyStageFlags.
	 */
	public boolean stageCleared[] = new boolean[4];

	/**
	 * Image i corresponds to bit i of the masks given to loadImageMask and to the last entry of a
	 * spriteData row.
	 */
	public static final String[] imagePaths = {
		"/gfx/Menu.png",
		"/gfx/Common.png",
		"/gfx/SkyLine_128x160.png",
		"/gfx/Road.png",
		"/gfx/Stage1.png",
		"/gfx/Stage2.png",
		"/gfx/Stage3.png",
		"/gfx/Stage4.png"
	};

	public static Image[] images = new Image[imagePaths.length];

	/**
	 * Six ints per sprite id, read as p = id * 6: sheet x, sheet y, frame width, frame height,
	 * frame count and image index. Frames of one sprite sit side by side in the sheet.
	 */
	public final int[] spriteData = { 0, 138, 12, 12, 1, 0, 1, 126, 13, 10, 1, 0, 14, 126, 12, 10, 1, 0, 117, 60, 13, 15, 1, 1, 24, 138, 12, 12, 1, 0, 0, 3, 96, 55, 1, 0, 0, 57, 42, 35, 1, 0, 43, 58, 53, 42, 1, 0, 0, 102, 75, 24, 1, 0, 120, 65, 30, 15, 2, 4, 121, 13, 9, 11, 2, 4, 132, 65, 8, 12, 2, 5, 137, 0, 12, 12, 2, 5, 1, 60, 28, 24, 4, 1, 0, 1, 128, 63, 1, 5, 0, 71, 32, 20, 4, 5, 0, 91, 27, 17, 4, 5, 0, 0, 23, 30, 8, 1, 0, 31, 21, 29, 8, 1, 0, 84, 24, 27, 4, 1, 134, 37, 9, 9, 1, 5, 132, 77, 12, 18, 2, 5, 109, 95, 17, 13, 2, 5, 148, 64, 13, 13, 1, 5, 148, 51, 13, 13, 1, 5, 148, 12, 14, 14, 1, 5, 148, 38, 13, 13, 1, 5, 148, 25, 13, 13, 1, 5, 30, 60, 18, 12, 5, 7, 0, 0, 45, 24, 2, 7, 0, 24, 30, 30, 4, 7, 97, 89, 28, 20, 1, 1, 0, 54, 29, 20, 1, 7, 84, 133, 10, 11, 1, 0, 73, 133, 10, 11, 1, 0, 146, 95, 15, 13, 1, 5, 135, 18, 11, 12, 1, 5, 37, 139, 11, 11, 1, 0, 49, 139, 11, 11, 1, 0, 60, 139, 10, 11, 1, 0, 0, 0, 130, 37, 1, 3, 0, 98, 130, 24, 1, 3, 0, 38, 130, 45, 1, 3, 0, 84, 130, 3, 1, 3, 0, 88, 130, 9, 1, 3, 118, 0, 30, 12, 2, 4, 89, 0, 30, 12, 1, 4, 0, 0, 30, 12, 2, 4, 119, 48, 30, 12, 2, 4, 89, 48, 30, 12, 1, 4, 0, 48, 30, 12, 2, 4, 60, 12, 30, 12, 2, 4, 30, 12, 30, 12, 1, 4, 0, 12, 30, 12, 1, 4, 60, 60, 30, 12, 2, 4, 30, 60, 30, 12, 1, 4, 0, 60, 30, 12, 1, 4, 48, 24, 24, 12, 2, 4, 24, 24, 24, 12, 1, 4, 0, 24, 24, 12, 1, 4, 48, 72, 24, 12, 2, 4, 24, 72, 24, 12, 1, 4, 0, 72, 24, 12, 1, 4, 90, 36, 30, 12, 2, 4, 60, 36, 30, 12, 1, 4, 0, 36, 30, 12, 2, 4, 90, 84, 30, 12, 2, 4, 60, 84, 30, 12, 1, 4, 0, 84, 30, 12, 2, 4, 0, 0, 36, 24, 1, 6, 36, 0, 36, 24, 1, 6, 1, 25, 35, 23, 1, 6, 36, 25, 35, 23, 1, 6, 1, 49, 35, 23, 1, 6, 36, 49, 35, 23, 1, 6, 0, 72, 36, 24, 1, 6, 36, 72, 36, 24, 1, 6, 72, 0, 36, 24, 1, 6, 108, 0, 36, 24, 1, 6, 72, 24, 36, 24, 1, 6, 108, 24, 36, 24, 1, 6, 72, 48, 36, 24, 1, 6, 108, 48, 36, 24, 1, 6, 72, 73, 36, 23, 1, 6, 108, 73, 36, 23, 1, 6, 1, 96, 9, 20, 1, 6, 60, 97, 12, 11, 1, 6, 13, 96, 10, 20, 1, 6, 72, 97, 12, 12, 1, 6, 24, 96, 11, 12, 1, 6 };

	/**
	 * Width of sprite 0; drawHud uses it as the height of the coin counter row.
	 */
	public final int sheetWidth;

	/**
	 * Heading sprite id for each text screen: entries 0 to 3 for the stage intros and 4 for the
	 * closing text. prepareStage reads its height and drawStageText passes it to paintText.
	 */
	public static final int[] stageSprites = { 8, 6, 7, 6, 8 };

	/**
	 * Slot indexes of sprites with a fixed role; -1 means the sprite does not exist.
	 */
	private int playerSprite = -1, secondarySprite = -1, guideSprite = -1, bonusSprite = -1, bonusTimer, bonusFrame;
	private int sideSprite = -1, boardSprite = -1;

	/**
	 * Ground line for stages 0 and 1, 3 px above the screen bottom; stage 3 uses groundY, 4 px
	 * above it.
	 */
	private final int floorY;
	private int cooldown;

	/**
	 * cellWidth and cellHeight are the block size for stage 0 stacks; columns is how many stacks
	 * fit across the screen.
	 */
	private final int cellWidth, cellHeight, columns;
	private int enemyCount;
	private int horizonY;
	private int phase;

	/**
	 * Geometry of stage 1's energy bar; thirdWidth is the range over which a missed drop costs
	 * energy.
	 */
	private final int thirdWidth, barWidth, barHeight, barX, barY;
	private int coins;
	private int spawnedA, spawnedB, hazardCount;
	/**
	 * Stage 1 timers in ms, counted down by frameDelta; hazardCount is how many hazard drops
	 * exist.
	 */
	private int hazardTimer, phase1Timer, phase2Timer, phase3Timer, phase4Timer;

	/**
	 * Stage 2 road geometry, set by initCrossing on a new level.
	 */
	private int topMargin, bottomMargin, lineOffset;

	/**
	 * stepping is 1 while a crossing step is under way. heldIndex and heldType are the carried
	 * item's top position and sprite id, -1 when nothing is carried.
	 */
	private int stepping, heldIndex, heldType, targetX, lane;
	private int[] spawnTimers = new int[4];
	private int[] spawnDirs = new int[4];
	private int[] spawnY = new int[4];
	private int[] laneY = new int[3];
	private int[] spawnSpeeds = new int[4];
	/**
	 * Ten walking rows for stage 2, half a lane apart.
	 */
	private int[] rowY = new int[10];
	private int maxLane;
	/**
	 * Slots of the road sprites in stage 2, -1 for a free entry.
	 */
	private int[] sideEnemies = new int[5];
	private int enemyTotal, reachedCount;
	/**
	 * One slot per item position; the entry becomes -1 while the item is carried.
	 */
	private int[] topItems = new int[5];

	/**
	 * Direction of the current crossing step: 1 left, 2 right, 3 up, 4 down.
	 */
	private int moveDir;

	/**
	 * Stage 3 physics in fixed point with 9 fraction bits (units of 1/512 px).
	 */
	private final int gravity, jumpSpeedMax, jumpSpeedMin, minSpeed, maxSpeed, jumpLimit;
	private final int groundY;
	private int standingSprite, focusSprite;
	private boolean facingRight;
	private boolean swinging = false;
	/**
	 * swingTimer counts ticks to the next vertical speed update. swingAccel is the vertical speed
	 * per swingFrames ticks and swingVelocity the horizontal one, both in fixed point.
	 */
	private  int swingTimer, swingVelocity, swingAccel, swingFrames;

	/**
	 * animIndex selects a row, and 0 means no row, so frameIndex is the frame itself. Rows 1 and
	 * 27 are one-shot: they count in activeCount, and the sprite is released when the row ends.
	 * The other rows repeat.
	 */
	public static final int[][] frameSequences = {
		{ 0, 101 },
		{ 0, 0, 1, 1, 2, 2, 3, 3, 100 },
		{ 0, 0, 1, 1, 101 },
		{ 0, 0, 0, 1, 1, 1, 101 },
		{ 0, 1, 2, 3, 101 },
		{ 7, 6, 5, 4, 101 },
		{ 0, 0, 1, 1, 101 },
		{ 0, 0, 1, 1, 101 },
		{ 0, 0, 1, 1, 101 },
		{ 0, 101 },
		{ 1, 101 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 2, 1, 0, 0, 1, 2, 3, 2, 1, 101 },
		{ 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 5, 4, 5, 6, 7, 7, 6, 5, 4, 5, 6, 101 },
		{ 0, 101 },
		{ 3, 101 },
		{ 0, 0, 0, 0, 1, 1, 1, 1, 101 },
		{ 3, 3, 3, 3, 2, 2, 2, 2, 101 },
		{ 0, 0, 0, 0, 1, 1, 1, 1, 101 },
		{ 3, 3, 3, 3, 2, 2, 2, 2, 101 },
		{ 0, 0, 1, 1, 101 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 101 },
		{ 3, 3, 2, 2, 101 },
		{ 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 101 },
		{ 0, 0, 1, 1, 101 },
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 101 },
		{ 3, 3, 2, 2, 101 },
		{ 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 101 },
		{ 2, 3, 4, 100 }
	};

	/**
	 * layerCount is the number of layers in the current layout; slotTotal is their combined size.
	 */
	private int layerCount, slotTotal;
	public boolean[] layerActive = new boolean[6];
	/**
	 * Draw list per layer as a doubly linked list through nextLink and prevLink, -1 when empty.
	 * layerActive marks layers kept sorted by depth.
	 */
	public int[] layerHead = new int[6], layerTail = new int[6];
	/**
	 * freeHead is the next slot allocSprite hands out in each layer. layerStart is the first slot
	 * of a layer, -1 for an empty one, and layerSizes is the layout installed by setLayers.
	 */
	private int[] freeHead = new int[6], layerStart = new int[6], layerSizes;
	/**
	 * Per-slot sprite state. Positions are pixels, except for stage 3's two jumpers, which use
	 * fixed point. For a free slot, nextLink links the free list.
	 */
	public int[] posX = new int[36], posY = new int[36], widths = new int[36], heights = new int[36], types = new int[36], frameIndex = new int[36], animIndex = new int[36], nextLink = new int[36], prevLink = new int[36], velX = new int[36], velY = new int[36], timers = new int[36];
	/**
	 * A dead sprite is skipped when drawing and released by the next updateLayer pass over its
	 * layer.
	 */
	public boolean[] dead = new boolean[36];

	public GameLogic(GameView host) {
		// A spriteData width sits at 6 * id + 2 and a height at 6 * id + 3. Entry 2 is sprite 0's
		// width; entries 284 and 285 are sprite 47's width and height, which give the stage 0
		// block cell.
		this.sheetWidth = spriteData[2];
		cellWidth = spriteData[284];
		cellHeight = spriteData[285];

		this.host = host;
		floorY = host.screenHeight - 3;
		// For example, a 128 px wide screen with 20 px cells gives 6 stacks.
		columns = host.screenWidth / cellWidth;
		thirdWidth = host.screenWidth / 3;
		// The bar sits under the lives icon (sprite 3, entries 20 and 21). It is as wide as the
		// icon plus one digit plus 2, and a quarter of the icon's height, but at least 2.
		barWidth = spriteData[20] + host.digitWidth + 2;
		barHeight = Math.max(2, spriteData[21] >> 2);
		barX = host.screenWidth - 2 - barWidth;
		barY = 4 + spriteData[21];

		// jumpLimit is screenHeight - 21 less the heights of sprites 29 and 30 (entries 177 and
		// 183). Because << binds after the subtractions, the whole difference is scaled by 512.
		jumpLimit = (host.screenHeight - 21) - spriteData[177] - spriteData[183] << 9;
		// That is -10 px in fixed point; updateSwing subtracts it, so each velocity update adds
		// 5120 to swingAccel.
		gravity = -5120;

		int steps = 4;

		// jumpSpeedMax is the v with v * 4 + gravity * 16 / 2 = jumpLimit. For example, a
		// jumpLimit of 51200 gives (51200 + 40960) / 4 = 23040; jumpSpeedMin is a third of it.
		jumpSpeedMax = (jumpLimit - (gravity * steps * steps >> 1)) / steps;
		jumpSpeedMin = jumpSpeedMax * 1 / 3;
		// maxSpeed is a sixth of the width, divided by 3, in fixed point: 128 px gives 21 / 3 = 7,
		// that is 3584. minSpeed is minus a third of that, -1194, so a landing at the board's end
		// launches with a slightly reversed horizontal speed.
		maxSpeed = (host.screenWidth / 6) / 3 << 9;
		minSpeed = -(maxSpeed / 3);
		groundY = host.screenHeight - 4;

		// Only stage 0 starts uncleared; stages 1 to 3 get bit 4096 set here, the same bit
		// applyStageFlags keeps in step with stageCleared.
		stageCleared[0] = false;
		for (int i = 1; i < 4; i++) {
			stageCleared[i] = true;
			GameScreen.menuItems[14][i] |= 4096;
		}

		// A single 4-slot layer, so the layer arrays are valid before startStage installs a
		// stage's layout.
		setLayers(new int[] { 4 });
	}

	/**
	 * Draws frame idx of sprite id, with frame k starting k frame widths right of the sprite's
	 * sheet position. The anchor bits follow the MIDP Graphics constants: 32 bottom, 2 vertical
	 * centre, 8 right, 1 horizontal centre; otherwise x, y is the top-left. Nothing is drawn when
	 * the sheet is not loaded or idx is not below the frame count.
	 */
	public final void drawSprite(Graphics g, int id, int idx, int x, int y, int flags) {
		int p = id * 6;
		int img = spriteData[p + 5];

		if (img < 0 || img >= imagePaths.length || images[img] == null) {
			return;
		}

		if (idx < 0 || idx >= spriteData[p + 4]) {
			return;
		}

		int w = spriteData[p + 2];
		int h = spriteData[p + 3];

		if ((flags & 32) != 0) {
			y -= h;
		} else if ((flags & 2) != 0) {
			y -= h >> 1;
		}

		if ((flags & 8) != 0) {
			x -= w;
		} else if ((flags & 1) != 0) {
			x -= w >> 1;
		}

		// GameView.setClipRect receives the frame's rectangle, and the whole sheet is drawn offset
		// so that the chosen frame lands at x, y; 20 is TOP | LEFT.
		GameView.setClipRect(g, x, y, w, h);
		g.drawImage(images[img], x - spriteData[p + 0] - w * idx, y - spriteData[p + 1], 20);
	}

	/**
	 * For each of the first four entries of GameScreen.menuItems[14], sets bit 4096 when the
	 * stage's stageCleared is true and clears it otherwise.
	 */
	public final void applyStageFlags() {
		for (int i = 0; i < 4; i++) {
			if (stageCleared[i]) {
				GameScreen.menuItems[14][i] |= 4096;
			} else {
				GameScreen.menuItems[14][i] &= ~4096;
			}
		}
	}

	/**
	 * Reads the state from in when in is non-null, then writes it to out when out is non-null;
	 * stagesOnly limits both to the stageCleared flags. The read and write sequences mirror each
	 * other field for field, so a field added or moved on one side must be matched on the other or
	 * every later value misaligns.
	 */
	public void serialize(DataInputStream in, DataOutputStream out, boolean stagesOnly) throws IOException {
		if (in != null) {
			if (stagesOnly) {
				for (int i = 0; i < stageCleared.length; i++) {
					stageCleared[i] = in.readBoolean();
				}

				applyStageFlags();
			} else {
				totalScore = in.readInt();
				lives = in.readInt();
				energy = in.readInt();
				level = in.readInt();
				state = in.readByte();
				mode = in.readByte();
				stageIndex = in.readByte();
				timer = in.readInt();
				releaseTarget = in.readInt();
				releaseCount = in.readInt();
				activeCount = in.readInt();
				this.playerSprite = in.readInt();
				enemyCount = in.readInt();
				secondarySprite = in.readInt();
				guideSprite = in.readInt();
				bonusSprite = in.readInt();
				bonusTimer = in.readInt();
				bonusFrame = in.readInt();
				horizonY = in.readInt();
				phase = in.readInt();
				coins = in.readInt();
				spawnedA = in.readInt();
				spawnedB = in.readInt();
				hazardCount = in.readInt();
				hazardTimer = in.readInt();
				phase1Timer = in.readInt();
				phase2Timer = in.readInt();
				phase3Timer = in.readInt();
				phase4Timer = in.readInt();
				topMargin = in.readInt();
				bottomMargin = in.readInt();
				lineOffset = in.readInt();
				stepping = in.readInt();
				heldIndex = in.readInt();
				heldType = in.readInt();
				targetX = in.readInt();
				lane = in.readInt();

				// Four values are interleaved per spawn row, with laneY present only for the first
				// three rows, exactly as the write loop below does it.
				for (int i = 0; i < 4; i++) {
					spawnTimers[i] = in.readInt();
					spawnDirs[i] = in.readInt();
					spawnY[i] = in.readInt();

					if (i < 3) {
						laneY[i] = in.readInt();
					}

					spawnSpeeds[i] = in.readInt();
				}

				for (int i = 0; i < rowY.length; i++) {
					rowY[i] = in.readInt();
				}

				maxLane = in.readInt();

				for (int i = 0; i < 5; i++) {
					sideEnemies[i] = in.readInt();
				}

				reachedCount = in.readInt();

				for (int i = 0; i < 5; i++) {
					topItems[i] = in.readInt();
				}

				moveDir = in.readInt();
				sideSprite = in.readInt();
				boardSprite = in.readInt();
				standingSprite = in.readInt();
				focusSprite = in.readInt();
				facingRight = in.readBoolean();
				swinging = in.readBoolean();
				swingTimer = in.readInt();
				swingVelocity = in.readInt();
				swingAccel = in.readInt();
				swingFrames = in.readInt();
				cooldown = in.readInt();
				layerCount = in.readInt();
				slotTotal = in.readInt();

				for (int i = 0; i < 6; i++) {
					layerActive[i] = in.readBoolean();
					layerHead[i] = in.readInt();
					layerTail[i] = in.readInt();
					freeHead[i] = in.readInt();
					layerStart[i] = in.readInt();
				}

				// layerSizes is not stored but taken from stageLayouts by the restored stageIndex,
				// so that index must be 0..3 and must match the layout the slots were saved under.
				layerSizes = stageLayouts[stageIndex];

				// All 36 slots are restored, free ones included, so the free lists threaded
				// through nextLink stay consistent with freeHead.
				for (int i = 0; i < 36; i++) {
					posX[i] = in.readInt();
					posY[i] = in.readInt();
					widths[i] = in.readInt();
					heights[i] = in.readInt();
					types[i] = in.readInt();
					frameIndex[i] = in.readInt();
					animIndex[i] = in.readInt();
					nextLink[i] = in.readInt();
					prevLink[i] = in.readInt();
					velX[i] = in.readInt();
					velY[i] = in.readInt();
					timers[i] = in.readInt();
					dead[i] = in.readBoolean();
				}
			}
		}

		if (out != null) {
			if (stagesOnly) {
				for (int i = 0; i < stageCleared.length; i++) {
					out.writeBoolean(stageCleared[i]);
				}
			} else {
				out.writeInt(totalScore);
				out.writeInt(lives);
				out.writeInt(energy);
				out.writeInt(level);
				out.writeByte(state);
				out.writeByte(mode);
				out.writeByte(stageIndex);
				out.writeInt(timer);
				out.writeInt(releaseTarget);
				out.writeInt(releaseCount);
				out.writeInt(activeCount);
				out.writeInt(this.playerSprite);
				out.writeInt(enemyCount);
				out.writeInt(secondarySprite);
				out.writeInt(guideSprite);
				out.writeInt(bonusSprite);
				out.writeInt(bonusTimer);
				out.writeInt(bonusFrame);
				out.writeInt(horizonY);
				out.writeInt(phase);
				out.writeInt(coins);
				out.writeInt(spawnedA);
				out.writeInt(spawnedB);
				out.writeInt(hazardCount);
				out.writeInt(hazardTimer);
				out.writeInt(phase1Timer);
				out.writeInt(phase2Timer);
				out.writeInt(phase3Timer);
				out.writeInt(phase4Timer);
				out.writeInt(topMargin);
				out.writeInt(bottomMargin);
				out.writeInt(lineOffset);
				out.writeInt(stepping);
				out.writeInt(heldIndex);
				out.writeInt(heldType);
				out.writeInt(targetX);
				out.writeInt(lane);

				for (int i = 0; i < 4; i++) {
					out.writeInt(spawnTimers[i]);
					out.writeInt(spawnDirs[i]);
					out.writeInt(spawnY[i]);

					if (i < 3) {
						out.writeInt(laneY[i]);
					}

					out.writeInt(spawnSpeeds[i]);
				}

				for (int i = 0; i < rowY.length; i++) {
					out.writeInt(rowY[i]);
				}

				out.writeInt(maxLane);

				for (int i = 0; i < 5; i++) {
					out.writeInt(sideEnemies[i]);
				}

				out.writeInt(reachedCount);

				for (int i = 0; i < 5; i++) {
					out.writeInt(topItems[i]);
				}

				out.writeInt(moveDir);
				out.writeInt(sideSprite);
				out.writeInt(boardSprite);
				out.writeInt(standingSprite);
				out.writeInt(focusSprite);
				out.writeBoolean(facingRight);
				out.writeBoolean(swinging);
				out.writeInt(swingTimer);
				out.writeInt(swingVelocity);
				out.writeInt(swingAccel);
				out.writeInt(swingFrames);
				out.writeInt(cooldown);
				out.writeInt(layerCount);
				out.writeInt(slotTotal);

				for (int i = 0; i < 6; i++) {
					out.writeBoolean(layerActive[i]);
					out.writeInt(layerHead[i]);
					out.writeInt(layerTail[i]);
					out.writeInt(freeHead[i]);
					out.writeInt(layerStart[i]);
				}

				for (int i = 0; i < 36; i++) {
					out.writeInt(posX[i]);
					out.writeInt(posY[i]);
					out.writeInt(widths[i]);
					out.writeInt(heights[i]);
					out.writeInt(types[i]);
					out.writeInt(frameIndex[i]);
					out.writeInt(animIndex[i]);
					out.writeInt(nextLink[i]);
					out.writeInt(prevLink[i]);
					out.writeInt(velX[i]);
					out.writeInt(velY[i]);
					out.writeInt(timers[i]);
					out.writeBoolean(dead[i]);
				}
			}
		}
	}

	public short passThrough(int row, short value, boolean load) {
		return value;
	}

	/**
	 * Bit i is set when images[i] is loaded; for example, with only Menu and Road loaded the
	 * result is 1 | 8 = 9.
	 */
	public static final int loadedMask() {
		int mask = 0;

		for (int i = images.length - 1; i >= 0; i--) {
			if (images[i] != null) {
				mask |= 1 << i;
			}
		}

		return mask;
	}

	/**
	 * Makes the loaded set equal the mask. Images whose bit is clear are dropped first, and the
	 * collector is run before any new image is created, so old and new sheets are not held at
	 * once. Bits for images already loaded are left alone.
	 */
	public static void loadImageMask(int mask) {
		for (int i = imagePaths.length - 1; i >= 0; i--) {
			if ((mask & 1 << i) != 0 || images[i] == null) {
				continue;
			}

			images[i] = null;
		}

		System.gc();

		for (int i = imagePaths.length - 1; i >= 0; i--) {
			if ((mask & 1 << i) == 0 || images[i] != null) {
				continue;
			}

			try {
				images[i] = Image.createImage(imagePaths[i]);
			} catch (Exception e) {
				images[i] = null;
			}
		}
	}

	public void onPause() {
	}

	/**
	 * Mode 0 starts at the requested stage. Any other mode starts at the first unlocked stage and
	 * plays the stages in order. level starts at -1 because startLevel raises it to 0 in mode 0.
	 */
	public void startStage(int mode, int startStage) {
		this.mode = (byte)mode;
		// Clearing every role index keeps placeGuide, finishStage and releaseSprite from acting on
		// slots left over from an earlier game.
		playerSprite = sideSprite = secondarySprite = guideSprite = bonusSprite = boardSprite = -1;

		if (this.mode == 0) {
			stageIndex = (byte)startStage;
		} else {
			stageIndex = 0;

			// In mode 1 the first unlocked stage is used; when none is unlocked the method returns
			// before anything is set up.
			while (stageIndex < stageUnlocked.length && !stageUnlocked[stageIndex]) {
				stageIndex++;
			}

			if (stageIndex >= 4) {
				return;
			}
		}

		host.inProgress[0] = true;

		// Clamping after the lookup means an out-of-range mode 0 request still gets stage 0 or 3.
		// The mode is clamped to 0 or 1 in the same way.
		if (stageIndex < 0) {
			stageIndex = 0;
		} else if (stageIndex >= 4) {
			stageIndex = 3;
		}

		if (this.mode < 0) {
			this.mode = 0;
		} else if (this.mode >= 2) {
			this.mode = 1;
		}

		// prepareStage enters the intro text state 3; startLevel then builds the sprites that play
		// once that text is dismissed.
		prepareStage(stageIndex);

		level = -1;
		startLevel(stageIndex, false);

		// Lives, energy and score are set after startLevel, which does not touch them.
		lives = 3;
		energy = 100;
		totalScore = 0;
	}

	/**
	 * Builds a stage's sprites. full is false for a new level, which installs the stage's layer
	 * layout and rebuilds everything. full is true for the restart after a lost life, called from
	 * update's state 4, which keeps the remaining targets and the level and rebuilds only the
	 * player side.
	 */
	private final void startLevel(int stageId, boolean full) {
		// In mode 1 the level is fixed per stage (1, 1, 1 and 2); in mode 0 it rises by one per
		// new level and is kept on a restart.
		if (mode == 1) {
			if (stageIndex == 0) {
				level = 1;
			} else if (stageIndex == 1) {
				level = 1;
			} else if (stageIndex == 2) {
				level = 1;
			} else if (stageIndex == 3) {
				level = 2;
			}
		} else if (!full) {
			level++;
		}

		if (!full) {
			setLayers(stageLayouts[stageId]);
		}

		// Clears the counters that update's states 4 and 5 compare before leaving their wait.
		releaseTarget = 0;
		releaseCount = 0;
		activeCount = 0;

		switch (stageId) {
		case 0:
			int minCells;
			int cellRange;
			int columnCells;
			int blockStyle;

			// On a restart only layer 1, the player and its bombs, is emptied; the blocks still
			// standing in layer 2 stay.
			resetLayer(1);
			// Anchor 24 (TOP | RIGHT) at x 0 puts the player fully off the left edge. It moves
			// right at 2 + level px per tick and uses sequence 3.
			this.playerSprite = allocSprite(1, 9, 0, 0, 2 + level, 0, 3, 24);

			if (!full) {
				resetLayer(2);

				minCells = 3;
				// cellRange is half the number of cells that fit the screen height. A 160 px
				// screen with 12 px cells gives 13 >> 1 = 6, so randomInt receives 4.
				cellRange = (host.screenHeight / cellHeight) >> 1;
				enemyCount = 0;

				for (int column = 0; column < columns; column++) {
					columnCells = (minCells + host.randomInt(cellRange - minCells + 1));
					blockStyle = host.randomInt(4);

					int colEnemyCount = columnCells;
					// Stacks stand on floorY: for example, 5 cells of 12 px start at floorY - 60
					// and grow downward as yPos advances.
					int yPos = floorY - colEnemyCount * cellHeight;
					// The x jitters around the column's left edge by randomInt(cellWidth / 2) -
					// cellWidth / 4; with 20 px cells and randomInt(n) yielding 0..n-1, that is -5
					// to +4.
					int xPos = column * cellWidth + (host.randomInt(cellWidth >> 1) - (cellWidth >> 2));

					// Block style k uses ids 45 + 6k (bottom piece), 46 + 6k (filler) and 47 + 6k
					// (top piece). The next three ids of each group are the hit forms (see
					// updateBombing).
					int mergeSpriteSmall = 45 + blockStyle * 6;
					// Frame counts come from entry 6 * id + 4; each frame of an end piece makes
					// one cell of the stack.
					int mergeCountSmall = spriteData[mergeSpriteSmall * 6 + 4];

					int mergeSpriteLarge = 47 + blockStyle * 6;
					int mergeCountLarge = spriteData[mergeSpriteLarge * 6 + 4];

					int i;
					int node;

					// Stacks are built from the top down: top-piece frames, then filler, then
					// bottom-piece frames, stopping once the column has columnCells cells. yPos
					// advances even when no slot is free, so a full layer leaves gaps instead of
					// shifting blocks.
					for (i = 0; i < mergeCountLarge; i++) {
						node = allocSprite(2, mergeSpriteLarge, xPos, yPos, 0, 0, 0, 20);
						yPos += cellHeight;

						if (node != -1) {
							frameIndex[node] = i;
							enemyCount++;
							colEnemyCount--;

							if (colEnemyCount <= 0) {
								break;
							}
						}
					}

					if (colEnemyCount > 0) {
						int mergeSprite = 46 + blockStyle * 6;

						// The filler runs columnCells minus both end-piece counts times, which is
						// zero when the column is shorter than the two end pieces; the
						// bottom-piece loop then supplies the cells still missing.
						for (i = 0; i < columnCells - mergeCountLarge - mergeCountSmall; i++) {
							node = allocSprite(2, mergeSprite, xPos, yPos, 0, 0, 0, 20);
							yPos += cellHeight;

							if (node != -1) {
								enemyCount++;
								colEnemyCount--;

								if (colEnemyCount <= 0) {
									break;
								}
							}
						}

						if (colEnemyCount > 0) {
							for (i = 0; i < mergeCountSmall; i++) {
								node = allocSprite(2, mergeSpriteSmall, xPos, yPos, 0, 0, 0, 20);
								yPos += cellHeight;

								if (node != -1) {
									frameIndex[node] = i;
									enemyCount++;
									colEnemyCount--;

									if (colEnemyCount <= 0) {
										break;
									}
								}
							}
						}
					}
				}
			}

			break;

		case 1:
			phase = 0;
			secondarySprite = -1;
			resetLayer(1);
			resetLayer(2);
			resetLayer(3);
			resetLayer(5);
			// horizonY is 2 px below the top of the ground strip (sprite 14, whose height is entry
			// 87) that drawLayers tiles over layer 3 at screenHeight - 14.
			horizonY = host.screenHeight - 14 - spriteData[87] + 2;
			resetLayer(4);
			// The player stands bottom-centred on floorY with sequence 11. The guide (sprite 35)
			// is centred on the player's mid-height, and placeGuide below sets its x.
			this.playerSprite = allocSprite(4, 18, host.centerX, floorY, 0, 0, 11, 33);
			guideSprite = allocSprite(4, 35, host.centerX, posY[this.playerSprite] + heights[this.playerSprite] - (heights[this.playerSprite] >> 1), 0, 0, 0, 3);

			boolean needsBonus = false;

			// The bonus sprite appears on every new level in mode 1 and only on the first level in
			// mode 0, never on a restart.
			if (mode == 1) {
				if (!full) {
					needsBonus = true;
				}
			} else if (!full && level == 0) {
				needsBonus = true;
			}

			if (needsBonus) {
				bonusSprite = allocSprite(4, 36, -100, -100, 0, 0, 0, 20);
			}

			// bonusTimer is the bonus sprite's life in ms, counted down by updateCatching.
			bonusTimer = 3800;
			bonusFrame = 0;

			placeGuide();

			if (!full) {
				// coins is the number of drops the guide must catch to clear the level: level 2
				// needs 30 + 40 = 70. A restart keeps the number still missing.
				coins = 30 + 20 * level;
			}

			// The first hazard is held back 6 to 10 s; all power-up timers and spawn counters
			// start at zero.
			hazardTimer = 6000 + host.randomInt(4000);
			phase1Timer = phase2Timer = phase3Timer = phase4Timer = 0;
			hazardCount = spawnedA = spawnedB = 0;
			break;

		case 2:
			initCrossing(full);
			break;

		case 3:
			int itemHeight = spriteData[171];
			int itemWidth = spriteData[170];
			// Items form a centred grid spaced 1.25 item widths apart (sprite 28, entries 170 and
			// 171). For example, 128 px and 16 px items give spacing 20, 6 columns and leftInset
			// (128 - 120) / 2 + 10 = 14, which is the first item's centre because they use anchor
			// 17 (TOP | HCENTER).
			int itemSpacing = itemWidth + (itemWidth >> 2);
			int itemColumns = host.screenWidth / itemSpacing;
			int leftInset = (host.screenWidth - itemColumns * itemSpacing >> 1) + (itemSpacing >> 1);
			int itemY;
			int itemRows;

			if (!full) {
				for (int i = 0; i < layerCount; i++) {
					resetLayer(i);
				}

				// Level 0 starts the grid one row lower and uses 2 rows; later levels use 3.
				itemY = itemHeight >> 1;

				if (level < 1) {
					itemY += itemHeight + 4;
				}

				itemRows = level < 1 ? 2 : 3;

				for (int row = 0; row < itemRows; row++) {
					int itemX = leftInset;

					for (int column = 0; column < itemColumns; column++) {
						int node = allocSprite(1, 28, itemX, itemY, 0, 0, 8, 17);

						if (node != -1) {
							// A random start frame, never the final marker, keeps the items from
							// animating in step.
							frameIndex[node] = host.randomInt(frameSequences[animIndex[node]].length - 1);
						}

						itemX += itemSpacing;
					}

					itemY += itemHeight + 4;
				}
			} else {
				resetLayer(2);
				resetLayer(3);
			}

			int playerWidth = spriteData[110];
			int playerHeight = spriteData[111];

			// The jumpers use fixed point (<< 9), while the board and items stay in pixels; render
			// and updateSwing shift by 9 wherever the two meet. The player starts at the right
			// edge, resting on groundY.
			this.playerSprite = allocSprite(2, 18, (host.screenWidth - playerWidth) << 9, (groundY - playerHeight) << 9, 0, 0, 12, 20);
			sideSprite = allocSprite(2, 30, 0, 0, 0, 0, 13, 20);
			boardSprite = allocSprite(3, 29, host.centerX, groundY, 0, 0, 10, 33);
			facingRight = true;
			// Because - binds before >>, this is (9 - level) >> 1 with a floor of 2: level 0 gives
			// 4, level 3 gives 3, and level 5 and above give 2. Fewer ticks per velocity update
			// make the jumps faster.
			swingFrames = Math.max(2, 9 - level >> 1);
			swingTimer = 0;
			swingVelocity = 0;
			swingAccel = 0;

			// Puts sprite 30 on the board's left end and sets the board's sequence. The player
			// stays in the air role until updateSwing launches it.
			setSwingSide(sideSprite, facingRight);

			focusSprite = this.playerSprite;
			// The 2000 ms delay before updateSwing launches the player without a key press.
			timer = 2000;
			swinging = false;
			break;
		}

		// No fire cooldown carries into a new level or a restart.
		cooldown = 0;
	}

	/**
	 * Returns the first free index of sideEnemies, or -1 when all five road sprites are in use.
	 */
	private int findFreeSlot() {
		for (int i = 0; i < 5; i++) {
			if (sideEnemies[i] == -1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Draws the stage 2 road between topMargin and screenHeight - bottomMargin, with markings on
	 * the three laneY lines. Without the Road sheet it falls back to filled rectangles: a solid
	 * double line on laneY[1] and dashed lines on the other two.
	 */
	private void drawBackground(Graphics g) {
		if (images[3] != null) {
			int tileWidth = spriteData[254];
			int tileHeight = spriteData[255];

			for (int y = topMargin; y < host.screenHeight - bottomMargin; y += tileHeight) {
				for (int x = 0; x < host.screenWidth; x += tileWidth) {
					// The tile step comes from sprite 42's size (entries 254 and 255).
					drawSprite(g, 42, 0, x, y, 20);
				}
			}

			for (int x = 0; x < host.screenWidth; x += tileWidth) {
				// Sprite 40 is bottom-anchored (36) on topMargin so it sits above the road, and 41
				// hangs from the road's last row; the line sprites are centred vertically (anchor
				// 6) on their laneY.
				drawSprite(g, 40, 0, x, topMargin, 36);
				drawSprite(g, 41, 0, x, host.screenHeight - bottomMargin - 1, 20);
				drawSprite(g, 44, 0, x, laneY[1], 6);
				drawSprite(g, 43, 0, x, laneY[2], 6);
				drawSprite(g, 43, 0, x, laneY[0], 6);
			}
		} else {
			g.setColor(11184810);
			g.fillRect(0, 0, host.screenWidth, topMargin);
			g.fillRect(0, host.screenHeight - bottomMargin, host.screenWidth, bottomMargin);
			g.setColor(0);
			g.fillRect(0, topMargin, host.screenWidth, host.screenHeight - (topMargin + bottomMargin));

			int y = laneY[1] - 4;

			g.setColor(9932622);
			g.fillRect(0, y, host.screenWidth, 2);
			y += 4;
			g.fillRect(0, y, host.screenWidth, 2);
			g.setColor(12434877);

			int dashWidth = host.screenWidth >> 3;
			// Dashes start at -10 and repeat every two dash widths, each an eighth of the screen,
			// so about half of each line is painted.
			int x = -10;
			y = laneY[2] - 1;

			do {
				g.fillRect(x, y, dashWidth, 2);
				x += dashWidth << 1;
			} while (x < host.screenWidth);

			x = -10;
			y = laneY[0] - 1;

			do {
				g.fillRect(x, y, dashWidth, 2);
				x += dashWidth << 1;
			} while (x < host.screenWidth);
		}
	}

	/**
	 * Sets up stage 2. On a new level it computes the road geometry, empties every layer and
	 * places the five top items. On a restart it only replaces the player and resets its walking
	 * state.
	 */
	private void initCrossing(boolean full) {
		int laneHeight = 0;

		if (!full) {
			for (int k = 0; k < layerCount; k++) {
				resetLayer(k);
			}

			// laneHeight is even. A 160 px screen gives 14 * 2 = 28, topMargin (160 - 112) / 3 * 2
			// = 32 and bottomMargin 16.
			laneHeight = (host.screenHeight / 11) << 1;
			// lineOffset is a third of sprite 69's height (entry 417), capped at laneHeight - 2;
			// updateCrossing uses it as the depth of a road sprite's hit band.
			lineOffset = Math.min(laneHeight - 2, spriteData[417] / 3);

			topMargin = (host.screenHeight - 4 * laneHeight) / 3 * 2;
			bottomMargin = host.screenHeight - 4 * laneHeight - topMargin;
		} else if (this.playerSprite != -1) {
			releaseSprite(this.playerSprite);
		}

		this.playerSprite = allocSprite(1, 18, host.centerX, host.screenHeight - 4, 0, 0, 11, 33);
		// targetX holds the x the player is walking to. lane indexes rowY, with 0 at the top and
		// maxLane at the bottom.
		targetX = posX[this.playerSprite];
		lane = maxLane = 9;
		stepping = 0;
		heldIndex = heldType = -1;

		if (!full) {
			for (int i = 0; i < 5; i++) {
				sideEnemies[i] = -1;
			}

			enemyTotal = 0;

			for (int i = 0; i < 4; i++) {
				spawnTimers[i] = host.randomInt(1000);
				// Rows 0 and 1 move right and rows 2 and 3 move left. Speeds are 2 + randomInt(2)
				// + level px per tick, so they rise with the level.
				spawnDirs[i] = i < 2 ? 1 : -1;
				spawnSpeeds[i] = 2 + host.randomInt(2) + level;
				// spawnY is a lane's middle plus half of lineOffset and is used as a road sprite's
				// bottom edge. With the numbers above and lineOffset 6, row 1 gives 32 + 28 + 14 +
				// 3 = 77.
				spawnY[i] = topMargin + i * laneHeight + (laneHeight >> 1) + (lineOffset >> 1);
			}

			for (int i = 0; i < 3; i++) {
				// The three lines between the four lanes: 60, 88 and 116 in that example.
				laneY[i] = topMargin + (i + 1) * laneHeight;
			}

			// Ten walking rows half a lane apart from topMargin: 32, 46, ..., 158. Row 0 is where
			// items are picked up and row 9 where they are delivered.
			for (int i = laneHeight >> 1, yPos = topMargin, i2 = 0; i2 < 10; i2++) {
				rowY[i2] = yPos;
				yPos += i;
			}
			// The player's bottom is placed on the last row.
			posY[this.playerSprite] = rowY[maxLane] - heights[this.playerSprite];
			reachedCount = 0;

			int itemSpacing = host.screenWidth / 5;

			for (int i = 0; i < 5; i++) {
				// Top items are sprites 85 to 89, one per fifth of the width, centred (anchor 3)
				// at half of topMargin.
				int index = (i >= 5 ? i - 5 : i) + 85;
				topItems[i] = allocSprite(2, index, (itemSpacing >> 1) + itemSpacing * i, topMargin >> 1, 0, 0, 0, 3);
			}

			moveDir = 0;
			// Layer 1 is kept sorted by bottom edge, so the player and road sprites overlap in
			// depth order.
			setLayerActive(1, true);
		}
	}

	/**
	 * Enters text state 3 for the given stage (0 to 3 for intros, 4 for the closing text). It
	 * wraps the localized text, shows all its lines, loads the Menu sheet if it is missing and
	 * starts the text below the heading sprite from stageSprites.
	 */
	private final void prepareStage(int stage) {
		state = 3;
		timer = 4000;

		host.menuScreens.wrapText(LocalizedStrings.getString(LocalizedStrings.INTRO_STAGE_1 + stage), host.menuScreens.listWidth);

		host.menuScreens.visibleRows = host.menuScreens.lineCount;

		if (images[0] == null) {
			loadImageMask(1);
		}

		int stageHeadingHeight;

		if (stageSprites[stage] >= 0) {
			stageHeadingHeight = spriteData[stageSprites[stage] * 6 + 3];
		} else {
			stageHeadingHeight = 0;
		}

		// menuY leaves the heading's height plus a 4 px gap. boxOffset is (menuY - heading) >> 1,
		// which is 2 with a heading and 0 without one.
		int menuY = stageHeadingHeight + (stageHeadingHeight != 0 ? 4 : 0);
		host.menuScreens.boxOffset = menuY - stageHeadingHeight >> 1;
		host.menuScreens.setRange(menuY, host.menuScreens.maxY);
		host.needsRepaint = true;
		host.clearKeys();
		host.setTransition(1000);
	}

	/**
	 * Rebuilds the text for the current state and reloads the images it needs. Outside states 3
	 * and 6 the mask is the stage sheet (bit 4 + stageIndex), plus Common (2), plus Road (8) for
	 * stage 2 or SkyLine (4) otherwise. << binds after +, so stage 1 gives 32 | 2 | 4 = 38.
	 */
	public void restoreState() {
		switch (state) {
		case 3:
		case 6:
			// Index 4 selects the closing text.
			int targetStage = state == 3 ? stageIndex : 4;

			prepareStage(targetStage);

			// prepareStage enters state 3; the closing text keeps its state 6.
			if (targetStage == 4) {
				state = 6;
			}
			break;

		case 5:
			host.menuScreens.wrapText(LocalizedStrings.getString(LocalizedStrings.WELL_DONE), host.screenWidth - 6 - spriteData[116]);
			host.menuScreens.visibleRows = host.menuScreens.lineCount;
			break;

		case 1:
			host.menuScreens.wrapText(LocalizedStrings.getString(LocalizedStrings.GAME_OVER), host.screenWidth - 6 - spriteData[188]);
			host.menuScreens.visibleRows = host.menuScreens.lineCount;
			break;
		}

		// Text states only need the Menu sheet, so it is added to whatever is loaded; play states
		// replace the loaded set with the stage's sheets.
		if (state == 3 || state == 6) {
			if (images[0] == null) {
				loadImageMask(1 | loadedMask());
			}
		} else {
			int mask = 1 << 4 + stageIndex | 2;
			mask |= stageIndex == 2 ? 8 : 4;

			loadImageMask(mask);
		}
	}

	/**
	 * Stage 0 tick. The player crosses the screen again and again, dropping half its height each
	 * pass, and fire drops bombs on the block stacks in layer 2. A bomb reaching an intact block
	 * damages it and removes the block above it; the player touching an intact block ends the
	 * round. The level is cleared when enemyCount reaches zero.
	 */
	private final void updateBombing() {
		// cooldown counts down in ms and may go below zero, which still allows the next shot.
		if (cooldown > 0) {
			cooldown = (int)(cooldown - host.frameDelta);
		}

		if (host.firePressed) {
			host.firePressed = false;

			if (cooldown <= 0) {
				// A bomb (sprite 10) falls 2 px per tick from under the player's centre with
				// sequence 2. When layer 1's four slots are full, no bomb is made, no sound plays
				// and the cooldown is not set. The cooldown shrinks by 20 ms per level down to
				// 100, reached at level 20.
				if (allocSprite(1, 10, posX[this.playerSprite] + (widths[this.playerSprite] >> 1), posY[this.playerSprite] + heights[this.playerSprite], 0, 2, 2, 36) != -1) {
					host.sound.playSound(Constants.SOUND_SHOOT, 128, 1);
					cooldown = Math.max(100, 500 - level * 20);
				}
			}
		}

		int index = layerHead[1];

		while (index != -1) {
			switch (types[index]) {
			// Once fully past the right edge, the player re-enters at -width, half its height
			// lower, then falls into the block test below.
			case 9:
				if (posX[index] >= host.screenWidth) {
					posX[index] = -widths[index];
					posY[index] += heights[index] >> 1;
				}

			case 10:
				// The player is tested on every tick. A bomb is tested only while its bottom is
				// above floorY; once there, it turns into explosion sprite 13 in place.
				if (types[index] != 10 || posY[index] + heights[index] < floorY) {
					int collided = -1;

					for (int j = layerHead[2]; j != -1; j = nextLink[j]) {
						// Intact blocks are types 45 to 68 whose (type - 45) / 3 is even, the
						// first three ids of each group of six: 47 gives 0 and is tested, 50 gives
						// 1 and is skipped.
						if (!(types[j] >= 45 && types[j] <= 68) || ((types[j] - 45) / 3 & 1) != 0) {
							continue;
						}

						// Boxes overlap, with the block narrowed by 4 px on each side.
						if (posX[index] + widths[index] >= posX[j] + 4 && posX[index] <= posX[j] + widths[j] - 4 && posY[index] + heights[index] >= posY[j] && posY[index] <= posY[j] + heights[j]) {
							collided = j;
							break;
						}
					}

					if (collided != -1) {
						// The player hitting a block ends the round with releaseTarget set to
						// activeCount, which already counts the explosion just started. This break
						// leaves only the switch; finished then ends the loop.
						if (types[index] == 9) {
							host.sound.playSound(Constants.SOUND_HIT, 128, 1);
							spawnSprite(index, 13, posX[index] + (widths[index] >> 1), posY[index] + (heights[index] >> 1), 0, 0, 1, 3);
							endRound(activeCount);
							break;
						}

						host.sound.playSound(Constants.SOUND_CATCH, 128, 1);
						spawnSprite(index, 13, posX[index] + (widths[index] >> 1), posY[index] + (heights[index] >> 1), 0, 0, 1, 3);
						allocSprite(1, 13, posX[collided] + (widths[collided] >> 1), posY[collided] + (heights[collided] >> 1), 0, 0, 1, 3);
						// Adding 3 turns the block into its hit form, which the test above no
						// longer matches. The bomb becomes an explosion, and a second one is
						// allocated on the block.
						types[collided] += 3;

						// Layer 2 is unsorted and allocSprite pushes to its head, so a block's
						// next link is the block allocated just before it, the one above in the
						// same stack. The equal x check skips a block from another column.
						int aboveEnemy = nextLink[collided];

						if (aboveEnemy != -1 && posX[aboveEnemy] == posX[collided]) {
							dead[aboveEnemy] = true;
						}

						enemyCount--;
						totalScore += 2;
					}
				} else {
					spawnSprite(index, 13, posX[index] + (widths[index] >> 1), posY[index] + (heights[index] >> 1), 0, 0, 1, 3);
				}

				break;
			}

			if (finished) {
				break;
			}

			index = nextLink[index];
		}

		// enemyCount was counted down once per hit block.
		if (enemyCount <= 0) {
			finishStage();
		}
	}

	/**
	 * Keeps the guide beside the player. For the right-facing sequences 4 and 11 it overlaps the
	 * player's right third, for 5 and 12 its left third, and otherwise it is parked at x -1000.
	 * The guide copies the player's velX so updateLayer moves both together, and the bonus sprite
	 * is centred on the guide.
	 */
	private final void placeGuide() {
		int x;

		switch (animIndex[this.playerSprite]) {
		case 4:
		case 11:
			x = posX[this.playerSprite] + widths[this.playerSprite] - widths[this.playerSprite] / 3;
			break;

		case 5:
		case 12:
			x = posX[this.playerSprite] + widths[this.playerSprite] / 3 - widths[guideSprite];
			break;

		default:
			x = -1000;
		}

		posX[guideSprite] = x;
		velX[guideSprite] = velX[this.playerSprite];

		if (bonusSprite != -1) {
			posX[bonusSprite] = posX[guideSprite] + (widths[guideSprite] - widths[bonusSprite] >> 1);
			velX[bonusSprite] = velX[guideSprite];
		}
	}

	/**
	 * Stage 1 tick. Sprites 15 and 16 rise from the horizon in layer 3 and wander; 15 drops items
	 * (sprite 12) that the guide must catch before they reach the floor, and 16 drops hazards (21)
	 * that give power-ups. phase holds the power-up: 1 speeds the player, 2 slows the rest, 3
	 * reverses left and right, 4 hands control to a flying sprite that shoots, and 5 lets fire
	 * clear the screen. Catching the coins clears the level; running out of energy ends the round.
	 */
	private final void updateCatching() {
		boolean refreshGuide = false;
		boolean isFacingRight = false;
		boolean isFacingLeft = false;

		// The bonus sprite blinks: it sits 6 px above the guide for 6 ticks and above the screen
		// top for 5, and it is released when bonusTimer runs out.
		if (bonusSprite != -1) {
			bonusTimer = (int)(bonusTimer - host.frameDelta);

			if (bonusTimer <= 0) {
				releaseSprite(bonusSprite);
				bonusSprite = -1;
			} else {
				bonusFrame++;

				if (bonusFrame > 6) {
					posY[bonusSprite] = -heights[bonusSprite] - 6;
				} else {
					posY[bonusSprite] = posY[guideSprite] - heights[bonusSprite] - 6;
				}

				if (bonusFrame > 10) {
					bonusFrame = 0;
				}
			}
		}

		// In phase 4 the keys steer secondarySprite, and the facing flags stay false so the
		// player's sequence is not touched.
		int moveTarget = phase == 4 ? secondarySprite : this.playerSprite;

		if (host.leftPressed && !host.rightPressed) {
			// Phase 3 swaps the directions. A velocity is set only when not already moving that
			// way, so a held key starts the walk sequence just once.
			if (phase == 3) {
				if (velX[moveTarget] <= 0) {
					velX[moveTarget] = 3;
					isFacingRight = moveTarget != secondarySprite;
				}
			} else if (velX[moveTarget] >= 0) {
				velX[moveTarget] = -3;
				isFacingLeft = moveTarget != secondarySprite;
			}
		} else if (host.rightPressed && !host.leftPressed) {
			if (phase == 3) {
				if (velX[moveTarget] >= 0) {
					velX[moveTarget] = -3;
					isFacingLeft = moveTarget != secondarySprite;
				}
			} else if (velX[moveTarget] <= 0) {
				velX[moveTarget] = 3;
				isFacingRight = moveTarget != secondarySprite;
			}
		} else if (velX[moveTarget] != 0) {
			velX[moveTarget] = 0;
			refreshGuide = moveTarget != secondarySprite;
		}

		// Movement stops at the screen edges, and both keys are dropped, so walking back needs a
		// new press.
		if (velX[moveTarget] > 0 && posX[moveTarget] + velX[moveTarget] > host.screenWidth - widths[moveTarget]) {
			posX[moveTarget] = host.screenWidth - widths[moveTarget];
			velX[moveTarget] = 0;
			refreshGuide = moveTarget != secondarySprite;
			isFacingLeft = isFacingRight = false;
			host.leftPressed = host.rightPressed = false;
		} else if (velX[moveTarget] < 0 && posX[moveTarget] + velX[moveTarget] < 0) {
			posX[moveTarget] = 0;
			velX[moveTarget] = 0;
			refreshGuide = moveTarget != secondarySprite;
			isFacingLeft = isFacingRight = false;
			host.leftPressed = host.rightPressed = false;
		}

		if (cooldown > 0) {
			cooldown = (int)(cooldown - host.frameDelta);
		}

		// In phase 4, fire drops a shot (sprite 11, layer 1) from the flying sprite at most every
		// 500 ms.
		if (phase == 4 && host.firePressed) {
			host.firePressed = false;

			if (cooldown <= 0) {
				allocSprite(1, 11, posX[moveTarget] + (widths[moveTarget] >> 1), posY[moveTarget] + heights[moveTarget], 0, 2, 2, 33);
				cooldown = 500;
			}
		}

		boolean spawnEnemy = false;
		boolean spawnItem = false;

		// Sprite 15 spawns at once when none is out, and otherwise with about a 10% chance per
		// tick while fewer than two exist. Sprite 16 needs none out and no hazard: about 5% per
		// tick while hazardTimer runs, then on the next tick once it has run out.
		if (spawnedA != 0) {
			if (spawnedA < 2 && host.randomInt(1000) < 100) {
				spawnEnemy = true;
			}
		} else {
			spawnEnemy = true;
		}

		if (hazardTimer > 0) {
			hazardTimer = (int)(hazardTimer - host.frameDelta);
		}

		if (spawnedB == 0 && hazardCount < 1) {
			if (hazardTimer > 0) {
				if (host.randomInt(1000) < 50) {
					spawnItem = true;
				}
			} else {
				spawnItem = true;
			}
		}

		if (spawnEnemy) {
			// New sprites start on horizonY rising 3 px per tick, with one of two random sequences
			// and 2000 ms before their first action. x is random across the width less sprite 15's
			// width (entry 92).
			int enemy = allocSprite(3, 15, host.randomInt(host.screenWidth - spriteData[92]), horizonY, 0, -3, host.randomInt(100) < 50 ? 26 : 24, 20);

			if (enemy >= 0) {
				timers[enemy] = 2000;
				spawnedA++;
			}
		}

		if (spawnItem) {
			int item = allocSprite(3, 16, host.randomInt(host.screenWidth - spriteData[92]), horizonY, 0, -3, host.randomInt(100) < 50 ? 22 : 20, 20);

			if (item >= 0) {
				timers[item] = 2000;
				spawnedB++;
			}
		}

		switch (phase) {
		case 4:
			// When phase 4 ends, the flying sprite is released and phase4Timer is reloaded with 8
			// to 12 s.
			phase4Timer = (int)(phase4Timer - host.frameDelta);

			if (phase4Timer <= 0) {
				phase = 0;
				phase4Timer = 8000 + host.randomInt(4000);

				releaseSprite(secondarySprite);
				secondarySprite = -1;
			}

			break;

		case 2:
			// Phases 1 to 3 return to 0 when their 6000 ms run out.
			if (phase2Timer > 0) {
				phase2Timer = (int)(phase2Timer - host.frameDelta);

				if (phase2Timer <= 0) {
					phase = 0;
				}
			}

			break;

		case 1:
			if (phase1Timer > 0) {
				phase1Timer = (int)(phase1Timer - host.frameDelta);

				if (phase1Timer <= 0) {
					phase = 0;
				}
			}

			break;

		case 3:
			if (phase3Timer > 0) {
				phase3Timer = (int)(phase3Timer - host.frameDelta);

				if (phase3Timer <= 0) {
					phase = 0;
				}
			}

			break;

		case 5:
			// Phase 5 waits for fire. Each type 12 drop in layer 2 then scores 4 and explodes, and
			// every sprite 15 and 16 in layer 3 explodes, 15 scoring 4. phase returns to 0 only if
			// one of those layers had a sprite.
			if (host.firePressed) {
				host.firePressed = false;

				int index = layerHead[2];

				if (index != -1) {
					phase = 0;

					while (index != -1) {
						if (types[index] == 12) {
							totalScore += 4;
							host.sound.playSound(Constants.SOUND_COLLECT, 128, 1);
							spawnSprite(index, 13, posX[index] + (widths[index] >> 1), posY[index] + (heights[index] >> 1), 0, 0, 1, 3);
						}

						index = nextLink[index];
					}
				}

				index = layerHead[3];

				if (index != -1) {
					phase = 0;

					while (index != -1) {
						if (types[index] == 15 || types[index] == 16) {
							if (types[index] == 15) {
								totalScore += 4;
							}

							spawnSprite(index, 13, posX[index] + (widths[index] >> 1), posY[index] + (heights[index] >> 1), 0, 0, 1, 3);
						}

						index = nextLink[index];
					}

					// Both spawn counters restart, because every rising sprite was just turned
					// into an explosion.
					spawnedA = spawnedB = 0;
				}
			}

			break;
		}

		int other = layerHead[3];

		while (other != -1) {
			if (types[other] == 15 || types[other] == 16) {
				boolean moving = false;
				boolean changedDir = false;
				boolean changedDir2 = false;

				// A sinking sprite is removed once below horizonY + 2 and frees its spawn count. A
				// rising one stops with its bottom 2 px below horizonY.
				if (velY[other] != 0) {
					if (velY[other] > 0 && posY[other] >= horizonY + 2) {
						dead[other] = true;

						if (types[other] == 16) {
							spawnedB--;
						}

						if (types[other] == 15) {
							spawnedA--;
						}
					} else if (velY[other] < 0 && posY[other] + velY[other] <= horizonY - heights[other] + 2) {
						posY[other] = horizonY - heights[other] + 2;
						velY[other] = 0;
					}
				} else {
					// On the horizon the sprite bounces off the screen edges.
					if (velX[other] > 0) {
						if (posX[other] >= host.screenWidth - widths[other] - 1) {
							velX[other] = -velX[other];
							changedDir = true;
						}
					} else if (velX[other] < 0 && posX[other] <= 0) {
						velX[other] = -velX[other];
						changedDir2 = true;
					}

					if (timers[other] <= 0) {
						// Each time its timer runs out the sprite picks an action: 3 walks right,
						// 2 walks left, 1 sinks, 4 stops. Any other value, outside phase 4, makes
						// a 15 drop an item, or a 16 drop a hazard if none exists and hazardTimer
						// has run out, which then holds hazards back 12 to 16 s.
						switch (host.randomInt(8)) {
						case 3:
							if (!changedDir && posX[other] < host.screenWidth - widths[other] - 1 && velX[other] <= 0) {
								velX[other] = 3;
								changedDir2 = true;
							}

							break;

						case 1:
							velY[other] = 3;
							moving = true;
							break;

						case 4:
							velX[other] = 0;
							moving = true;
							break;

						case 2:
							if (!changedDir2 && posX[other] > 0 && velX[other] >= 0) {
								velX[other] = -3;
								changedDir = true;
							}

							break;

						default:
							if (phase != 4) {
								if (types[other] == 15) {
									allocSprite(2, 12, posX[other] + (widths[other] >> 1), posY[other] + heights[other], 0, 2, 2, 33);
									host.sound.playSound(Constants.SOUND_ALERT, 128, 1);
								} else if (hazardCount < 1 && hazardTimer <= 0) {
									allocSprite(4, 21, posX[other] + (widths[other] >> 1), posY[other] + heights[other], 0, 2, 7, 33);
									hazardCount++;
									hazardTimer = 12000 + host.randomInt(4000);
								}
							}

							break;
						}

						// The random part shrinks with the level as 2000 / min(8, level + 1):
						// level 1 gives randomInt(1000), and level 7 and above give
						// randomInt(250).
						timers[other] = 500 + host.randomInt(2000 / Math.min(8, level + 1));
					}

					// A sink or stop switches sequence 23 to 24 and 19 to 20, and any other
					// sequence to 26 or 22. A turn to the right picks 23 or 19 and a turn to the
					// left picks 25 or 21.
					if (moving) {
						if (types[other] == 15) {
							if (animIndex[other] == 23) {
								animIndex[other] = 24;
							} else {
								animIndex[other] = 26;
							}
						} else if (animIndex[other] == 19) {
							animIndex[other] = 20;
						} else {
							animIndex[other] = 22;
						}

						frameIndex[other] = 0;
					} else if (changedDir2) {
						animIndex[other] = types[other] == 15 ? 23 : 19;
						frameIndex[other] = 0;
					} else if (changedDir) {
						animIndex[other] = types[other] == 15 ? 25 : 21;
						frameIndex[other] = 0;
					}
				}

				if (dead[other]) {
					break;
				}

				// A player shot (type 11 in layer 1) whose bottom is 4 px into the sprite destroys
				// both. Hitting a 16 during phase 4 zeroes phase4Timer, so the phase ends on the
				// next tick.
				int hit = layerHead[1];

				while (hit != -1) {
					if (types[hit] == 11 && posX[hit] + widths[hit] >= posX[other] + 4 && posX[hit] <= posX[other] + widths[other] - 4 && posY[hit] + heights[hit] >= posY[other] + 4) {
						host.sound.playSound(Constants.SOUND_COLLECT, 128, 1);
						spawnSprite(hit, 13, posX[hit] + (widths[other] >> 1), posY[hit] + (heights[other] >> 1), 0, 0, 1, 3);

						if (types[other] == 16) {
							spawnedB--;

							if (phase == 4) {
								phase4Timer = 0;
							}
						} else if (types[other] == 15) {
							spawnedA--;
							totalScore += 4;
						}

						spawnSprite(other, 13, posX[other] + (widths[other] >> 1), posY[other] + (heights[other] >> 1), 0, 0, 1, 3);
						break;
					}

					hit = nextLink[hit];
				}
			}

			other = nextLink[other];
		}

		int enemyIndex = layerHead[4];

		while (enemyIndex != -1) {
			switch (types[enemyIndex]) {
			// A falling hazard (21) that reaches floorY becomes sprite 20 lying on the floor for
			// 3000 ms and then disappears, freeing hazardCount.
			case 20:
			case 21:
				if (velY[enemyIndex] == 0) {
					if (timers[enemyIndex] <= 0) {
						dead[enemyIndex] = true;
						hazardCount--;
					}
				} else if (posY[enemyIndex] + heights[enemyIndex] >= floorY) {
					velY[enemyIndex] = 0;
					timers[enemyIndex] = 3000;

					spawnSprite(enemyIndex, 20, posX[enemyIndex] + (widths[enemyIndex] >> 1), posY[enemyIndex] + heights[enemyIndex], 0, 0, 0, 33);
				}

				// The player touching a hazard with its lower half collects it and draws a phase
				// different from the current one. Phase 4 starts only if no flying sprite exists
				// and sprite 22 can be allocated, and then the player stops; a 4 drawn while one
				// exists uses up the hazard without a new phase.
				if (posX[enemyIndex] + widths[enemyIndex] >= posX[this.playerSprite] + 4 && posX[enemyIndex] <= posX[this.playerSprite] + widths[this.playerSprite] - 4 && posY[enemyIndex] + heights[enemyIndex] >= posY[this.playerSprite] + (heights[this.playerSprite] >> 1)) {
					dead[enemyIndex] = true;
					host.sound.playSound(Constants.SOUND_TRIGGER, 128, 1);

					// pick a power-up different from the current one
					while (true) {
						int newPhase = 1 + host.randomInt(5);

						if (newPhase != phase) {
							if (newPhase == 3) {
								phase3Timer = 6000;
								phase = newPhase;
							} else if (newPhase == 1) {
								phase1Timer = 6000;
								phase = newPhase;
							} else if (newPhase == 2) {
								phase2Timer = 6000;
								phase = newPhase;
							} else if (newPhase == 4) {
								if (secondarySprite == -1) {
									secondarySprite = allocSprite(4, 22, host.centerX, horizonY >> 2, 0, 0, 6, 3);

									if (secondarySprite != -1) {
										phase = 4;
										phase4Timer = 10000;
										velX[this.playerSprite] = 0;
										refreshGuide = true;
										isFacingLeft = isFacingRight = false;
									}
								}
							} else if (newPhase == 5) {
								phase = 5;
							} else {
								continue;
							}

							hazardCount--;
							break;
						}
					}
				}

				break;

			// The guide catches a drop that overlaps it within 4 px and whose bottom reaches its
			// lower half: +4 and one fewer coin. A drop reaching floorY instead explodes in layer
			// 5 and, outside phase 4, costs energy by its closeness to the player.
			case 35:
				int enemy = layerHead[2];

				while (enemy != -1) {
					if (types[enemy] == 12) {
						if (posX[enemy] + widths[enemy] >= posX[enemyIndex] + 4 && posX[enemy] <= posX[enemyIndex] + widths[enemyIndex] - 4 && posY[enemy] + heights[enemy] >= posY[enemyIndex] + (heights[enemyIndex] >> 1)) {
							dead[enemy] = true;
							totalScore += 4;
							coins--;
						} else if (posY[enemy] + heights[enemy] >= floorY) {
							host.sound.playSound(Constants.SOUND_COLLECT, 128, 1);
							dead[enemy] = true;

							allocSprite(5, 13, posX[enemy] + (widths[enemy] >> 1), posY[enemy] + (heights[enemy] >> 1), 0, 0, 1, 3);

							if (phase != 4) {
								int distance = Math.abs(posX[this.playerSprite] + (widths[this.playerSprite] >> 1) - (posX[enemy] + (widths[enemy] >> 1)));
								int closeness = Math.max(0, thirdWidth - distance);
								// Damage is 40 * closeness / thirdWidth and is zero a third of the
								// width away. A 128 px screen gives thirdWidth 42, so a drop 10 px
								// from the player's centre costs 40 * 32 / 42 = 30.
								energy -= 40 * closeness / thirdWidth;

								// Energy below zero ends the round with a 1000 ms wait. The player
								// becomes the fallen sprite 31, and the guide is moved down to it
								// and stopped.
								if (energy < 0) {
									energy = 0;
									host.sound.vibrate(100, 300);
									spawnSprite(this.playerSprite, 31, posX[this.playerSprite] + (widths[this.playerSprite] >> 1), posY[this.playerSprite] + heights[this.playerSprite] + 4, 0, 0, 0, 33);

									posY[guideSprite] = posY[this.playerSprite] + heights[this.playerSprite] - heights[guideSprite] - 4;
									velX[guideSprite] = 0;
									velY[guideSprite] = 0;

									endRound(-1000);
									return;
								}
							}
						}
					}

					enemy = nextLink[enemy];
				}

				break;
			}

			enemyIndex = nextLink[enemyIndex];
		}

		// Stopping puts the player back to standing type 18 with the standing sequence for its
		// last direction: 12 after 5, otherwise 11.
		if (refreshGuide && types[this.playerSprite] != 18) {
			types[this.playerSprite] = 18;

			if (animIndex[this.playerSprite] == 5) {
				animIndex[this.playerSprite] = 12;
			} else {
				animIndex[this.playerSprite] = 11;
			}

			velX[this.playerSprite] = 0;

			placeGuide();
		}

		if (isFacingLeft && animIndex[this.playerSprite] != 5) {
			types[this.playerSprite] = 17;
			animIndex[this.playerSprite] = 5;
			frameIndex[this.playerSprite] = 0;

			placeGuide();
		}

		if (isFacingRight && animIndex[this.playerSprite] != 4) {
			types[this.playerSprite] = 17;
			animIndex[this.playerSprite] = 4;
			frameIndex[this.playerSprite] = 0;

			placeGuide();
		}

		// Shots whose bottom reaches the horizon explode.
		other = layerHead[1];

		while (other != -1) {
			if (types[other] == 11 && posY[other] + heights[other] >= horizonY) {
				spawnSprite(other, 13, posX[other] + (widths[other] >> 1), posY[other] + (heights[other] >> 1), 0, 0, 1, 3);
			}

			other = nextLink[other];
		}

		// The level is cleared when the last needed drop is caught.
		if (coins <= 0) {
			finishStage();
		}
	}

	/**
	 * Stage 2 tick. Road sprites cross four rows from both sides while the player steps on a grid
	 * of rowY rows and one-width columns. It carries one top item at a time from row 0 down to the
	 * last row, and a road sprite whose hit band holds its feet ends the round. Five deliveries
	 * clear the level.
	 */
	private final void updateCrossing() {
		for (int i = 0; i < 4; i++) {
			spawnTimers[i] = (int)(spawnTimers[i] - host.frameDelta);

			// Each row tries to spawn every 3 to 5 s; when all five sideEnemies entries are busy,
			// that turn is skipped.
			if (spawnTimers[i] <= 0) {
				spawnTimers[i] = 3000 + host.randomInt(2000);

				int slot = findFreeSlot();

				if (slot != -1) {
					int x, velX;
					boolean leftSide;

					if (spawnDirs[i] == 1) {
						x = 1;
						velX = spawnSpeeds[i];
						leftSide = false;
					} else {
						x = host.screenWidth - 1;
						velX = -spawnSpeeds[i];
						leftSide = true;
					}

					// Sprite ids are 69 + 2k for rightward and 70 + 2k for leftward motion, with k
					// = randomInt(8). The sprite is bottom-anchored on the row's spawnY, and the
					// shift below moves it just outside the edge it enters from: 1 - width on the
					// left, screenWidth - 1 on the right.
					int enemy = sideEnemies[slot] = allocSprite(1, 69 + (host.randomInt(8) << 1) + (leftSide ? 1 : 0), x, spawnY[i], velX, 0, 0, 33);

					if (enemy != -1) {
						enemyTotal++;

						if (velX < 0) {
							posX[enemy] += widths[enemy] >> 1;
						} else {
							posX[enemy] -= widths[enemy] >> 1;
						}
					}
				}
			}
		}

		// stepping 1 means moving to a grid target; once it is reached or passed, the player
		// snaps onto it and stands. With stepping 0 a key starts one step of one player width
		// sideways, or one row up or down.
		switch (stepping) {
		case 1:
			// A step ends once the player reaches or passes its target in the direction of
			// moveDir. The position is snapped because 3 px moves seldom land exactly on it.
			if ((moveDir == 1 && posX[this.playerSprite] <= targetX) || (moveDir == 2 && posX[this.playerSprite] >= targetX) || (moveDir == 3 && posY[this.playerSprite] <= rowY[lane] - heights[this.playerSprite]) || (moveDir == 4 && posY[this.playerSprite] >= rowY[lane] - heights[this.playerSprite])) {
				posX[this.playerSprite] = targetX;
				posY[this.playerSprite] = rowY[lane] - heights[this.playerSprite];
				velX[this.playerSprite] = velY[this.playerSprite] = 0;
				stepping = 0;
				types[this.playerSprite] = 18;

				if (animIndex[this.playerSprite] == 5) {
					animIndex[this.playerSprite] = 12;
				} else {
					animIndex[this.playerSprite] = 11;
				}

				frameIndex[this.playerSprite] = 0;
			}

			break;

		case 0:
			// One key starts one step, checked in the order left, right, up, down. A key that
			// would leave the screen or the rows is ignored but stays set. Up and down keep the
			// facing by choosing walk sequence 5 after standing sequence 12, otherwise 4.
			if (host.leftPressed && posX[this.playerSprite] > 0) {
				host.leftPressed = false;
				velX[this.playerSprite] = -3;
				types[this.playerSprite] = 17;
				animIndex[this.playerSprite] = 5;
				frameIndex[this.playerSprite] = 0;
				targetX = posX[this.playerSprite] - widths[this.playerSprite];
				stepping = 1;
				moveDir = 1;
			} else if (host.rightPressed && posX[this.playerSprite] < host.screenWidth - widths[this.playerSprite]) {
				host.rightPressed = false;
				velX[this.playerSprite] = 3;
				types[this.playerSprite] = 17;
				animIndex[this.playerSprite] = 4;
				frameIndex[this.playerSprite] = 0;
				targetX = posX[this.playerSprite] + widths[this.playerSprite];
				stepping = 1;
				moveDir = 2;
			} else if (host.upPressed && lane > 0) {
				host.upPressed = false;
				velY[this.playerSprite] = -3;
				types[this.playerSprite] = 17;
				moveDir = 3;

				if (animIndex[this.playerSprite] == 12) {
					animIndex[this.playerSprite] = 5;
				} else {
					animIndex[this.playerSprite] = 4;
				}

				frameIndex[this.playerSprite] = 0;
				// lane changes when the step starts, so rowY[lane] is the step's destination.
				--lane;
				stepping = 1;
			} else if (host.downPressed && lane < maxLane) {
				host.downPressed = false;
				velY[this.playerSprite] = 3;
				types[this.playerSprite] = 17;
				moveDir = 4;

				if (animIndex[this.playerSprite] == 12) {
					animIndex[this.playerSprite] = 5;
				} else {
					animIndex[this.playerSprite] = 4;
				}

				frameIndex[this.playerSprite] = 0;
				++lane;
				stepping = 1;
			}

			break;
		}

		for (int i = 0; i < 5; i++) {
			if (sideEnemies[i] != -1) {
				int sprite = sideEnemies[i];

				// A road sprite fully past either edge is released and its entry freed.
				if (posX[sprite] >= host.screenWidth || posX[sprite] <= -widths[sprite]) {
					releaseSprite(sprite);
					sideEnemies[i] = -1;
				} else {
					// Hit band: the boxes overlap horizontally and the player's bottom lies
					// strictly within lineOffset above the road sprite's bottom, so a sprite on a
					// neighbouring row does not count.
					if (posX[this.playerSprite] + widths[this.playerSprite] > posX[sprite] && posX[this.playerSprite] < posX[sprite] + widths[sprite] && posY[this.playerSprite] + heights[this.playerSprite] > posY[sprite] + heights[sprite] - lineOffset && posY[this.playerSprite] + heights[this.playerSprite] < posY[sprite] + heights[sprite]) {
						host.sound.playSound(Constants.SOUND_DAMAGE, 128, 1);
						host.sound.vibrate(100, 300);
						spawnSprite(this.playerSprite, 31, posX[this.playerSprite] + (widths[this.playerSprite] >> 1), posY[this.playerSprite] + heights[this.playerSprite] + 4, 0, 0, 0, 33);

						endRound(-1000);

						// A carried item goes back to its top position, so it can be picked up
						// again after the restart.
						if (heldIndex != -1) {
							int itemSpacing = host.screenWidth / 5;
							topItems[heldIndex] = allocSprite(2, heldType, (itemSpacing >> 1) + itemSpacing * heldIndex, topMargin >> 1, 0, 0, 0, 3);

							heldIndex = heldType = -1;
						}

						return;
					}
				}
			}
		}

		for (int i = 0; i < 5; i++) {
			int item = topItems[i];

			// Pick-up needs the player on row 0, horizontal overlap and the item in the upper
			// half. Delivered items reuse topItems entries but sit below centerY, so they are
			// never picked up again.
			if (item != -1 && heldIndex == -1 && posX[this.playerSprite] + widths[this.playerSprite] > posX[item] && posX[this.playerSprite] < posX[item] + widths[item] && posY[this.playerSprite] <= rowY[0] - heights[this.playerSprite] && posY[item] < host.centerY) {
				host.sound.playSound(Constants.SOUND_PICKUP, 128, 1);
				heldIndex = i;
				heldType = types[item];
				releaseSprite(item);
				topItems[i] = -1;
			}
		}

		// Reaching the last row with an item delivers it. Deliveries are laid out from the right,
		// a fifth of the width apart, bottom-anchored at floorY + 4.
		if (heldIndex != -1 && posY[this.playerSprite] >= rowY[maxLane] - heights[this.playerSprite]) {
			int displayIndex = reachedCount;

			int itemSpacing = host.screenWidth / 5;
			// For example, at 128 px the spacing is 25: the first delivery is centred at 128 - 12
			// = 116 and the second at 91.
			int xPos = host.screenWidth - ((itemSpacing >> 1) + itemSpacing * displayIndex);
			int yPos = floorY + 4;

			topItems[heldIndex] = allocSprite(2, heldType, xPos, yPos, 0, 0, 0, 33);
			host.sound.playSound(Constants.SOUND_PICKUP, 128, 1);
			heldIndex = -1;
			heldType = -1;
			totalScore += 5;
			reachedCount++;

			if (reachedCount >= 5) {
				finishStage();
			}
		}
	}

	/**
	 * Puts sprite on the board's left end when rightSide is true (its centre over the board's left
	 * x) and on the right end otherwise, with its bottom 4 px above groundY in fixed point, and
	 * makes it standingSprite. It sets the board's sequence (10 or 9) and gives the sprite its
	 * standing type and sequence: 18 with 11 or 12 for the player, 30 with 13 or 14 for sprite 30.
	 */
	private void setSwingSide(int sprite, boolean rightSide) {
		standingSprite = sprite;

		if (rightSide) {
			posX[sprite] = posX[boardSprite] - (widths[sprite] >> 1) << 9;
		} else {
			posX[sprite] = posX[boardSprite] + widths[boardSprite] - (widths[sprite] >> 1) << 9;
		}

		posY[sprite] = groundY - 4 - heights[sprite] << 9;

		if (rightSide) {
			animIndex[boardSprite] = 10;
		} else {
			animIndex[boardSprite] = 9;
		}

		frameIndex[boardSprite] = 0;

		if (standingSprite == this.playerSprite) {
			types[this.playerSprite] = 18;

			if (rightSide) {
				animIndex[this.playerSprite] = 11;
			} else {
				animIndex[this.playerSprite] = 12;
			}

			frameIndex[this.playerSprite] = 0;
		} else {
			types[sideSprite] = 30;

			if (rightSide) {
				animIndex[sideSprite] = 13;
			} else {
				animIndex[sideSprite] = 14;
			}

			frameIndex[sideSprite] = 0;
		}
	}

	/**
	 * Stage 3 tick. standingSprite stands on the board and focusSprite is in the air. updateLayer
	 * applies velocities every tick, but velY is recomputed only every swingFrames + 1 ticks, when
	 * gravity adds 5120 to swingAccel.
	 */
	private final void updateSwing() {
		// swingTimer runs from swingFrames down to -1 and then reloads; a launch or landing also
		// reloads it, so the cadence restarts on that tick.
		boolean sync = --swingTimer < 0;

		if (sync) {
			swingTimer = swingFrames;
		}

		// The board moves 5 px per tick while a key is held and stops at the screen edges,
		// dropping the key.
		if (host.leftPressed && !host.rightPressed) {
			posX[boardSprite] -= 5;

			if (posX[boardSprite] < 0) {
				posX[boardSprite] = 0;
				velX[boardSprite] = 0;
				host.leftPressed = false;
			}
		} else if (host.rightPressed && !host.leftPressed) {
			posX[boardSprite] += 5;

			if (posX[boardSprite] >= host.screenWidth - widths[boardSprite]) {
				posX[boardSprite] = host.screenWidth - widths[boardSprite] - 1;
				velX[boardSprite] = 0;
				host.rightPressed = false;
			}
		}

		// The standing jumper follows the board each tick, at the end chosen by facingRight.
		if (facingRight) {
			posX[standingSprite] = posX[boardSprite] - (widths[standingSprite] >> 1) << 9;
		} else {
			posX[standingSprite] = posX[boardSprite] + widths[boardSprite] - (widths[standingSprite] >> 1) << 9;
		}

		if (swinging) {
			// While a jumper is in the air, fire moves the standing one to the other end of the
			// board, which changes where the falling one must land.
			if (host.firePressed) {
				host.firePressed = false;
				facingRight = !facingRight;

				setSwingSide(standingSprite, facingRight);
			}

			int posXInt = posX[focusSprite] >> 9;

			// The airborne jumper bounces off the side edges, with its sequence switched to match:
			// 17 and 18 for the player, 15 and 16 for sprite 30.
			if (velX[focusSprite] < 0 && posXInt <= 0 || velX[focusSprite] > 0 && posXInt > host.screenWidth - widths[focusSprite]) {
				velX[focusSprite] = -velX[focusSprite];

				if (focusSprite == this.playerSprite) {
					animIndex[focusSprite] = velX[focusSprite] > 0 ? 17 : 18;
				} else {
					animIndex[focusSprite] = velX[focusSprite] > 0 ? 15 : 16;
				}
			}

			if (sync) {
				swingAccel -= gravity;
				velY[focusSprite] = swingAccel / swingFrames;
			}

			// Items in layer 1 are in pixels, so they are compared with the jumper's shifted
			// position. A touched item starts the one-shot sequence 27 and scores 4, and it is
			// released when that sequence ends.
			int enemy = layerHead[1];
			int cx = posX[focusSprite] >> 9;
			int cy = posY[focusSprite] >> 9;

			while (enemy != -1) {
				if (animIndex[enemy] != 27 && cx + widths[focusSprite] >= posX[enemy] + 4 && cx <= posX[enemy] + widths[enemy] - 4 && cy + heights[focusSprite] >= posY[enemy] + 4 && cy <= posY[enemy] + heights[enemy] - 4) {
					host.sound.playSound(Constants.SOUND_BONUS, 128, 1);
					animIndex[enemy] = 27;
					frameIndex[enemy] = 0;
					totalScore += 4;
				}

				enemy = nextLink[enemy];
			}

			// Landing check: the jumper's bottom would pass groundY on this tick.
			if ((posY[focusSprite] + velY[focusSprite] >> 9) + heights[focusSprite] > groundY) {
				boolean miss = true;
				int startX = posX[focusSprite];
				int endX = startX - velX[focusSprite];
				int startBottom = (posY[focusSprite] >> 9) + heights[focusSprite] << 9;
				int endBottom = startBottom - velY[focusSprite];
				// impactX is where the bottom edge meets groundY along the current velocity, in
				// pixels; endX and endBottom are the previous tick's values. For example, x 40 px
				// (20480), velX 1024, bottom 140 px, groundY 144 and velY 4096 give 20480 + 1024 *
				// 2048 / 4096 = 20992, which is 41 px.
				int impactX = startX + (endX - startX) * (startBottom - (groundY << 9)) / (startBottom - endBottom) >> 9;

				// impactX moves from the sprite's left edge to a foot point: paddle plus half a
				// fixed width (24 for the player, 19 for sprite 30) from the leading side.
				int halfSpriteWidth = (focusSprite == this.playerSprite ? 24 : 19) >> 1;
				int paddle = focusSprite == this.playerSprite ? 6 : 8;

				if (velX[focusSprite] > 0) {
					impactX += paddle + halfSpriteWidth;
				} else {
					impactX += widths[focusSprite] - paddle - halfSpriteWidth;
				}

				// With facingRight the standing jumper is on the left end, so the landing must be
				// on the board's right half, with half a foot width of slack past the end;
				// otherwise it must be on the left half.
				if (facingRight) {
					if (impactX >= posX[boardSprite] + (widths[boardSprite] >> 1) && impactX - halfSpriteWidth <= posX[boardSprite] + widths[boardSprite]) {
						miss = false;
					}
				} else if (impactX + halfSpriteWidth >= posX[boardSprite] && impactX <= posX[boardSprite] + (widths[boardSprite] >> 1)) {
					miss = false;
				}

				// A miss turns the jumper into its fallen sprite at the impact point. spawnSprite
				// stores pixels, so the position is shifted back to fixed point for render.
				if (miss) {
					spawnSprite(focusSprite, focusSprite == sideSprite ? 32 : 31, impactX, groundY + 4, 0, 0, 0, 33);

					posX[focusSprite] <<= 9;
					posY[focusSprite] <<= 9;

					host.sound.playSound(Constants.SOUND_FAIL, 128, 1);
					host.sound.vibrate(100, 300);

					endRound(-1000);
					return;
				}

				// Clamping keeps offset within 0 to half the board width.
				if (impactX < posX[boardSprite]) {
					impactX = posX[boardSprite];
				} else if (impactX > posX[boardSprite] + widths[boardSprite]) {
					impactX = posX[boardSprite] + widths[boardSprite];
				}

				// offset is the distance from the board centre toward the landing end: 0 at the
				// centre, half the width at the end.
				int offset;

				if (facingRight) {
					offset = impactX - (posX[boardSprite] + (widths[boardSprite] >> 1));
				} else {
					offset = posX[boardSprite] + (widths[boardSprite] >> 1) - impactX;
				}

				// The lander becomes the standing jumper at its end, and the other jumper is
				// launched.
				facingRight = !facingRight;

				setSwingSide(focusSprite, facingRight);

				if (standingSprite == this.playerSprite) {
					focusSprite = sideSprite;
				} else {
					focusSprite = this.playerSprite;
				}

				velX[standingSprite] = velY[standingSprite] = 0;

				// Like a seesaw, horizontal speed falls and vertical speed rises as the landing
				// moves toward the end. A 32 px board with offset 8, maxSpeed 3584 and minSpeed
				// -1194 gives -1194 + 4778 * 8 / 16 = 1195, split over swingFrames ticks and
				// negated when facingRight is false.
				swingVelocity = minSpeed + (maxSpeed - minSpeed) * ((widths[boardSprite] >> 1) - offset) / (widths[boardSprite] >> 1);

				velX[focusSprite] = swingVelocity / swingFrames;

				if (!facingRight) {
					velX[focusSprite] = -velX[focusSprite];
				}

				// Vertical launch speed runs from jumpSpeedMin at the centre to jumpSpeedMax at
				// the end, and is negated to point up.
				swingAccel = jumpSpeedMin + (jumpSpeedMax - jumpSpeedMin) * offset / (widths[boardSprite] >> 1);
				swingAccel = -swingAccel;
				velY[focusSprite] = swingAccel / swingFrames;
				swingTimer = swingFrames;

				if (focusSprite == this.playerSprite) {
					types[focusSprite] = 19;

					if (velX[focusSprite] > 0) {
						animIndex[focusSprite] = 17;
					} else {
						animIndex[focusSprite] = 18;
					}
				} else {
					types[focusSprite] = 30;

					if (velX[focusSprite] > 0) {
						animIndex[focusSprite] = 15;
					} else {
						animIndex[focusSprite] = 16;
					}
				}

				frameIndex[focusSprite] = 0;

				// swap the two jumpers' positions in layer 2's draw order
				if (focusSprite == layerHead[2]) {
					layerHead[2] = standingSprite;
				} else {
					nextLink[prevLink[focusSprite]] = standingSprite;
				}

				if (standingSprite == layerTail[2]) {
					layerTail[2] = focusSprite;
				} else {
					prevLink[nextLink[standingSprite]] = focusSprite;
				}

				nextLink[focusSprite] = nextLink[standingSprite];
				prevLink[standingSprite] = prevLink[focusSprite];
				prevLink[focusSprite] = standingSprite;
				nextLink[standingSprite] = focusSprite;
			}
		} else if ((timer = (int)(timer - host.frameDelta)) <= 0 || host.firePressed) {
			host.firePressed = false;
			swingAccel = jumpSpeedMin + host.randomInt((jumpSpeedMax - jumpSpeedMin) * 2 / 3);
			swingAccel = -swingAccel;
			velY[focusSprite] = swingAccel / swingFrames;
			swingVelocity = -(maxSpeed - host.randomInt(maxSpeed >> 1));
			velX[focusSprite] = swingVelocity / swingFrames;
			swinging = true;
			types[focusSprite] = 19;
			animIndex[focusSprite] = 18;
			frameIndex[this.playerSprite] = 0;
			swingTimer = swingFrames;
		}

		// The level is cleared once every item in layer 1 has been released.
		if (layerHead[1] == -1) {
			finishStage();
		}
	}

	/**
	 * Ends the round after a lost life and enters state 4. A negative argument is a wait in ms
	 * (-1000 waits one second); zero or more is a number of slot releases to wait for. One life is
	 * taken, and energy is refilled only if lives remain.
	 */
	private final void endRound(int timer) {
		finished = true;

		if (timer < 0) {
			this.timer = -timer;
			releaseTarget = 0;
			releaseCount = 0;
		} else {
			this.timer = 0;
			releaseTarget = timer;
			releaseCount = 0;
		}

		state = 4;
		lives--;

		if (lives > 0) {
			energy = 100;
		}

		host.clearKeys();
	}

	/**
	 * Enters state 5: shows the well-done text and waits 2500 ms and for as many releases as there
	 * are live one-shot sprites. It stops the role sprites so the scene stays still under the
	 * result band.
	 */
	private final void finishStage() {
		finished = true;
		releaseTarget = activeCount;
		releaseCount = 0;
		state = 5;

		host.menuScreens.wrapText(LocalizedStrings.getString(LocalizedStrings.WELL_DONE), host.screenWidth - 6 - spriteData[116]);

		host.menuScreens.visibleRows = host.menuScreens.lineCount;
		timer = 2500;

		host.setTransition(1000);
		host.clearKeys();

		// Stage 3 also has the side sprite and the board to stop; the other stages stop only the
		// player.
		if (stageIndex == 3) {
			velX[this.playerSprite] = velY[this.playerSprite] = 0;
			velX[sideSprite] = velY[sideSprite] = 0;
			velX[boardSprite] = velY[boardSprite] = 0;
		} else {
			velX[this.playerSprite] = velY[this.playerSprite] = 0;
		}

		if (secondarySprite >= 0) {
			velX[secondarySprite] = velY[secondarySprite] = 0;
		}
	}

	public void update() {
		finished = false;

		// The action key opens the main menu from every state except the text screens, where it
		// dismisses the text instead.
		if (host.actionPressed && state != 3 && state != 6) {
			host.actionPressed = host.secondaryPressed = false;
			host.menuScreens.openMainMenu();
			return;
		}

		byte next = -1;

		switch (state) {
		case 0:
			switch (stageIndex) {
			case 1:
				updateCatching();
				break;

			case 0:
				updateBombing();
				break;

			case 2:
				updateCrossing();
				break;

			case 3:
				updateSwing();
				break;
			}

			// The stage routine runs before updateLayer, so velocities it sets apply in the same
			// tick.
			updateLayer(-1);
			break;

		case 4:
			// State 4 has two waits. A positive timer counts down in ms; with timer at 0 it waits
			// until releaseCount reaches releaseTarget. Sprites keep moving meanwhile, except on
			// the tick that ends the wait.
			if (timer <= 0) {
				if (releaseCount >= releaseTarget) {
					next = 1;
				} else {
					updateLayer(-1);
				}
			} else {
				timer = (int)(timer - host.frameDelta);

				if (timer <= 0) {
					next = 1;
				} else {
					updateLayer(-1);
				}
			}

			// With no lives left the game over text shows for 4000 ms; otherwise the level
			// restarts with full set to true.
			if (next == 1) {
				if (lives <= 0) {
					state = 1;

					host.menuScreens.wrapText(LocalizedStrings.getString(LocalizedStrings.GAME_OVER), host.screenWidth - 6 - spriteData[188]);
					host.menuScreens.visibleRows = host.menuScreens.lineCount;
					timer = 4000;
					host.setTransition(1000);
				} else {
					startLevel(stageIndex, true);
					state = 0;
				}
			}
			break;

		// State 5 ends once 2500 ms have passed and the release target is met. Mode 0 then plays
		// the same stage at the next level; mode 1 moves to the next unlocked stage or, after the
		// last, to the closing text in state 6.
		case 5:
			if (timer > 0) {
				timer = (int)(timer - host.frameDelta);
			}

			if (timer <= 0 && releaseCount >= releaseTarget) {
				next = 1;
			} else {
				updateLayer(-1);
			}

			if (next == 1) {
				if (mode == 0) {
					startLevel(stageIndex, false);
					state = 0;
				} else {
					stageIndex++;

					while (stageIndex < stageUnlocked.length && !stageUnlocked[stageIndex]) {
						stageIndex++;
					}

					if (stageIndex < 4) {
						prepareStage(stageIndex);
						startLevel(stageIndex, false);
						// Entering a stage in mode 1 clears its stageCleared flag and updates the
						// menu bits to match.
						stageCleared[stageIndex] = false;
						applyStageFlags();
					} else {
						timer = 2500;
						host.setTransition(1000);
						prepareStage(4);
						state = 6;
					}
				}
			}
			break;

		// On the text screens, fire or action closes the text: the closing text returns to the
		// main menu, and an intro starts play and loads the stage's sheets with the same mask as
		// restoreState. Up and down scroll within lineCount - visibleRows.
		case 3:
		case 6:
			if (host.actionPressed || host.firePressed) {
				host.clearKeys();
				host.menuScreens.clearText();

				if (state == 6) {
					host.inProgress[0] = false;
					host.menuScreens.openMainMenu();
				} else {
					state = 0;

					int mask = 1 << 4 + stageIndex | 2;
					mask |= stageIndex == 2 ? 8 : 4;

					loadImageMask(mask);
				}
			} else if (host.upPressed) {
				host.upPressed = false;

				if (host.menuScreens.scrollOffset > 0) {
					host.menuScreens.scrollOffset--;
					host.needsRepaint = true;
				}
			} else if (host.downPressed) {
				host.downPressed = false;

				if (host.menuScreens.scrollOffset < host.menuScreens.lineCount - host.menuScreens.visibleRows) {
					host.menuScreens.scrollOffset++;
					host.needsRepaint = true;
				}
			}
			break;

		// Game over ends after 4000 ms or any key with the main menu. A mode 0 score above the
		// tenth table entry then opens name entry and keeps only the Menu and Common sheets (mask
		// 3).
		case 1:
			timer = (int)(timer - host.frameDelta);

			if (timer <= 0 || host.anyKeyPressed) {
				host.clearKeys();
				host.inProgress[0] = false;
				host.menuScreens.openMainMenu();

				// A score above entry 9 of the stage's score table selects that stage and calls
				// menuScreens.openNameEntry.
				if (mode == 0 && totalScore > host.menuScreens.scores[stageIndex][9]) {
					host.menuScreens.selectedRow = stageIndex;
					host.menuScreens.openNameEntry();
					loadImageMask(3);
				}
			}
			break;
		}

		// Text screens repaint only when scrolled; every other state repaints each tick.
		if (state != 3) {
			host.needsRepaint = true;
		}
	}

	/**
	 * For stages 0, 1 and 3, draws the SkyLine image bottom-centred (anchor 33), or a sky fill and
	 * a 14 px ground band when it is not loaded. In stage 1 the fallback sky ends halfway between
	 * horizonY and the bottom. Stage 2 draws nothing here.
	 */
	private final void drawSky(Graphics g) {
		switch (stageIndex) {
		case 1:
		case 0:
		case 3:
			int y;

			if (images[2] != null) {
				g.drawImage(images[2], host.centerX, host.screenHeight, 33);
			} else {
				if (stageIndex == 0 || stageIndex == 3) {
					y = host.screenHeight - 14;
				} else {
					y = horizonY + (host.screenHeight - horizonY >> 1);
				}

				g.setColor(10711807);
				g.fillRect(0, 0, host.screenWidth, y);
				g.setColor(11184810);
				g.fillRect(0, host.screenHeight - 14, host.screenWidth, 14);
			}

			break;

		case 2:

		}
	}

	private final void drawLayers(Graphics g) {
		int y;
		int x;

		switch (stageIndex) {
		case 1:
			drawSky(g);

			y = host.screenHeight;

			// Layer 3 goes under the ground strip, so the strip hides the parts of the rising
			// sprites below the horizon.
			drawLayer(g, 3);

			x = 0;
			y -= 14;

			// Sprite 14 is tiled at its width (entry 86), bottom-anchored 14 px above the screen
			// bottom.
			for (int step = spriteData[86]; x <= host.screenWidth; x += step) {
				drawSprite(g, 14, 0, x, y, 36);
			}

			break;

		case 2:
			drawBackground(g);
			break;

		case 3:
			drawSky(g);
			break;

		case 0:
			drawSky(g);
			break;
		}
	}

	/**
	 * Paints the text frame and the wrapped text from scrollOffset, with the current stage's
	 * heading sprite.
	 */
	private final void drawStageText(Graphics g) {
		host.menuScreens.paintFrame(g, true, true);
		host.menuScreens.paintText(g, host.menuScreens.scrollOffset, 0, false, stageSprites[stageIndex], -1, -1);
	}

	/**
	 * Draws the lives and, in mode 0, the score; stage 1 adds the energy bar, the coins still
	 * needed and the current power-up icon.
	 */
	private final void drawHud(Graphics g) {
		int x = host.screenWidth - 2;
		int iconWidth = spriteData[20];
		int iconY = 2 + (spriteData[21] - host.digitHeight >> 1);

		// The lives icon (sprite 3) is anchored top-right (24) 2 px from the edge, with its count
		// right-aligned beside it and centred on the icon's height.
		drawSprite(g, 3, 0, x, 2, 24);
		host.drawNumber(g, lives, x - iconWidth - 2, iconY, 8);

		if (mode == 0) {
			host.drawNumber(g, totalScore, 2, iconY, 4);
		}

		// Resets the clip left by drawSprite before the bar is filled.
		g.setClip(0, 0, host.screenWidth, host.screenHeight);

		if (stageIndex == 1) {
			// The filled part is proportional to energy: energy 60 on a 30 px bar fills 18 px.
			// Below 25 it uses the other colour.
			int width = energy * barWidth / 100;

			if (energy < 25) {
				g.setColor(10485760);
			} else {
				g.setColor(16774504);
			}

			g.fillRect(barX, barY, width, barHeight);
			g.setColor(10068902);
			g.fillRect(barX + width, barY, barWidth - width, barHeight);
			g.setColor(0);
			g.drawRect(barX, barY, barWidth, barHeight);
			drawSprite(g, 12, 0, 1, host.screenHeight - 1, 36);

			// The coin count sits right of sprite 12 (width at entry 74), centred in a row
			// sheetWidth high above the bottom edge.
			host.drawNumber(g, coins, spriteData[74] + 4, host.screenHeight - 1 - sheetWidth + (sheetWidth - host.digitHeight >> 1), 4);

			int indicator = -1;

			// Phases 1 to 5 show icons 24, 25, 26, 27 and 23 at the bottom right (anchor 40,
			// BOTTOM | RIGHT).
			switch (phase) {
			case 1:
				indicator = 24;
				break;

			case 2:
				indicator = 25;
				break;

			case 3:
				indicator = 26;
				break;

			case 4:
				indicator = 27;
				break;

			case 5:
				indicator = 23;
				break;
			}

			if (indicator != -1) {
				drawSprite(g, indicator, 0, host.screenWidth - 2, host.screenHeight - 2, 40);
			}
		}
	}

	/**
	 * Draws the current state. It returns false for the text screens and true for play, the end
	 * waits and game over.
	 */
	public boolean render(Graphics g) {
		g.setClip(0, 0, host.screenWidth, host.screenHeight + 1);

		boolean draw = true;

		switch (state) {
		case 3:
		case 6:
			drawStageText(g);
			host.setSelection(GameView.cmdSelect, -1);
			draw = false;
			break;

		case 4:
		case 5:
		case 0:
		case 1:
			drawLayers(g);

			if (stageIndex == 1) {
				drawLayer(g, 1);
				drawLayer(g, 2);
				drawLayer(g, 4);
				drawLayer(g, 5);
			} else if (stageIndex == 2) {
				// Stage 2 draws top items in the upper half before layer 1 and delivered items
				// after it, so the player and road sprites pass in front of the first and behind
				// the second.
				for (int i = layerHead[2]; i != -1; i = nextLink[i]) {
					if (posY[i] < host.centerY) {
						drawSprite(g, types[i], animIndex[i] == 0 ? frameIndex[i] : frameSequences[animIndex[i]][frameIndex[i]], posX[i], posY[i], 20);
					}
				}

				drawLayer(g, 1);

				for (int i = layerHead[2]; i != -1; i = nextLink[i]) {
					if (posY[i] + heights[i] > host.centerY) {
						drawSprite(g, types[i], animIndex[i] == 0 ? frameIndex[i] : frameSequences[animIndex[i]][frameIndex[i]], posX[i], posY[i], 20);
					}
				}
			} else if (stageIndex == 3) {
				// Stage 3 draws the board, then the two jumpers shifted out of fixed point, then
				// the items.
				drawLayer(g, 3);

				for (int i = layerHead[2]; i != -1; i = nextLink[i]) {
					drawSprite(g, types[i], animIndex[i] == 0 ? frameIndex[i] : frameSequences[animIndex[i]][frameIndex[i]], posX[i] >> 9, posY[i] >> 9, 20);
				}

				drawLayer(g, 1);
			} else {
				// Stage 0 draws every layer, highest index first.
				drawLayer(g, -1);
			}

			drawHud(g);

			g.setClip(0, 0, host.screenWidth, host.screenHeight);

			if (state == 1) {
				drawResultBand(g, false);
			} else if (state == 5) {
				drawResultBand(g, true);
			}

			break;
		}

		return draw;
	}

	/**
	 * Draws a band centred on centerY, as tall as the wrapped text plus 8 px, with 6 px stripes
	 * and outlines above and below. With left, sprite 19 sits at the left edge and x is its width
	 * plus half the remaining space; otherwise sprite 31 sits at the right edge and x is half the
	 * space left of it.
	 */
	private final void drawResultBand(Graphics g, boolean left) {
		int height = host.menuScreens.rowHeight * host.menuScreens.lineCount + 8;

		g.setColor(16774504);
		g.fillRect(0, host.centerY - (height >> 1), host.screenWidth, height);
		g.setColor(10068902);

		g.fillRect(0, host.centerY - (height >> 1) - 6, host.screenWidth, 6);
		g.fillRect(0, host.centerY + (height >> 1), host.screenWidth, 6);

		g.setColor(0);
		g.drawLine(0, host.centerY - (height >> 1) - 6, host.screenWidth, host.centerY - (height >> 1) - 6);
		g.drawLine(0, host.centerY + (height >> 1) + 6, host.screenWidth, host.centerY + (height >> 1) + 6);

		int x;

		if (left) {
			drawSprite(g, 19, 1, 2, host.centerY, 6);
			x = spriteData[116] + (host.screenWidth - spriteData[116] >> 1);
		} else {
			drawSprite(g, 31, 0, host.screenWidth - 2, host.centerY, 10);
			x = host.screenWidth - spriteData[188] >> 1;
		}

		g.setClip(0, 0, host.screenWidth, host.screenHeight);
		host.menuScreens.paintText(g, host.menuScreens.scrollOffset, 0, false, -1, x, host.centerY - (height >> 1) + 4);
	}

	/**
	 * Installs a layout: layer i gets sizes[i] consecutive slots after the earlier layers, so {4,
	 * 6, 5} gives starts 0, 4 and 10 and 15 slots in all. A size of 0 or less gives start -1 and
	 * an always-empty layer. Every listed layer becomes unsorted and empty; the sizes must not
	 * total more than 36.
	 */
	public void setLayers(int[] sizes) {
		layerSizes = sizes;
		layerCount = layerSizes.length;

		for (int i = 0; i < layerCount; i++) {
			layerActive[i] = false;
		}

		slotTotal = 0;

		for (int i = 0; i < layerCount; i++) {
			if (sizes[i] <= 0) {
				layerStart[i] = -1;
			} else {
				layerStart[i] = slotTotal;
				slotTotal += layerSizes[i];
			}
		}

		for (int i = 0; i < layerCount; i++) {
			resetLayer(i);
		}
	}

	/**
	 * Marks a layer as depth-sorted: allocSprite then inserts by y, updateLayer re-sorts it after
	 * each pass, and switching it on sorts it at once.
	 */
	public final void setLayerActive(int idx, boolean active) {
		layerActive[idx] = active;

		if (active) {
			sortLayer(idx);
		}
	}

	/**
	 * Empties a layer and threads all its slots into the free list through nextLink, highest slot
	 * first: start 4 with size 6 gives 9, 8, ..., 4. Sprites still on the draw list are dropped
	 * without a release, so releaseCount and activeCount do not change.
	 */
	public final void resetLayer(int idx) {
		if (layerStart[idx] == -1) {
			layerHead[idx] = -1;
			layerTail[idx] = -1;
			freeHead[idx] = -1;
			return;
		}

		int start = layerStart[idx];

		prevLink[start] = -1;
		nextLink[start] = -1;

		for (int i = start + 1; i < start + layerSizes[idx]; i++) {
			prevLink[i] = -1;
			nextLink[i] = i - 1;
		}

		freeHead[idx] = start + layerSizes[idx] - 1;

		layerHead[idx] = -1;
		layerTail[idx] = -1;
	}

	/**
	 * Turns a live slot into another sprite in place, keeping its list links and timer. Position,
	 * size, type, sequence and velocity are replaced, and the anchor is applied as in allocSprite.
	 * activeCount drops for an old one-shot sequence and rises for a new one, so an explosion
	 * started this way counts until it is released.
	 */
	public final void spawnSprite(int index, int id, int x, int y, int velX, int velY, int newState, int align) {
		int p = id * 6;

		if (animIndex[index] != 0 && frameSequences[animIndex[index]][frameSequences[animIndex[index]].length - 1] == 100) {
			activeCount--;
		}

		if (newState != 0 && frameSequences[newState][frameSequences[newState].length - 1] == 100) {
			activeCount++;
		}

		posX[index] = x;
		posY[index] = y;
		widths[index] = spriteData[p + 2];
		heights[index] = spriteData[p + 3];
		types[index] = id;
		animIndex[index] = newState;
		frameIndex[index] = 0;
		this.velX[index] = velX;
		this.velY[index] = velY;

		if ((align & 8) != 0) {
			posX[index] -= widths[index];
		} else if ((align & 1) != 0) {
			posX[index] -= widths[index] >> 1;
		}

		if ((align & 32) != 0) {
			posY[index] -= heights[index];
		} else if ((align & 2) != 0) {
			posY[index] -= heights[index] >> 1;
		}
	}

	/**
	 * Takes the head of the layer's free list, or returns -1 when the layer is full, which callers
	 * must check. Coordinates are adjusted by the anchor bits as in drawSprite. An unsorted layer
	 * gets the sprite at its head, so it is drawn first; a sorted layer gets it before the first
	 * sprite with a greater y.
	 */
	public final int allocSprite(int layer, int id, int x, int y, int velX, int velY, int newState, int align) {
		int index = freeHead[layer];

		if (index == -1) {
			return -1;
		}

		freeHead[layer] = nextLink[index];

		int p = id * 6;

		posX[index] = x;
		posY[index] = y;
		types[index] = id;
		widths[index] = spriteData[p + 2];
		heights[index] = spriteData[p + 3];
		animIndex[index] = newState;
		frameIndex[index] = 0;
		timers[index] = 0;
		this.velX[index] = velX;
		this.velY[index] = velY;
		prevLink[index] = nextLink[index] = -1;
		dead[index] = false;

		if ((align & 8) != 0) {
			posX[index] -= widths[index];
		} else if ((align & 1) != 0) {
			posX[index] -= widths[index] >> 1;
		}

		if ((align & 32) != 0) {
			posY[index] -= heights[index];
		} else if ((align & 2) != 0) {
			posY[index] -= heights[index] >> 1;
		}

		// A sprite whose sequence ends in 100 counts in activeCount until it is released.
		if (animIndex[index] != 0 && frameSequences[animIndex[index]][frameSequences[animIndex[index]].length - 1] == 100) {
			activeCount++;
		}

		int head = layerHead[layer];
		int tail = layerTail[layer];

		if (head == -1 && tail == -1) {
			layerHead[layer] = index;
			layerTail[layer] = index;
		} else if (!layerActive[layer]) {
			nextLink[index] = head;
			prevLink[head] = index;
			layerHead[layer] = index;
		} else {
			// sorted layer: insert before the first sprite lower on screen
			int current = head;

			while (current != -1 && posY[current] <= posY[index]) {
				current = nextLink[current];
			}

			if (current == -1) {
				nextLink[tail] = index;
				prevLink[index] = tail;
				layerTail[layer] = index;
			} else if (current == head) {
				nextLink[index] = head;
				prevLink[head] = index;
				layerHead[layer] = index;
			} else {
				prevLink[index] = prevLink[current];
				nextLink[prevLink[current]] = index;
				prevLink[current] = index;
				nextLink[index] = current;
			}
		}

		return index;
	}

	/**
	 * Unlinks a live slot and pushes it onto its layer's free list, finding the layer from the
	 * cumulative sizes. It must only be called for a slot on a draw list. Every call raises
	 * releaseCount.
	 */
	public final void releaseSprite(int index) {
		// Indexes outside the current layout, including the -1 used for a missing sprite, are
		// ignored.
		if (index < 0 || index >= slotTotal) {
			return;
		}

		int layer = 0;
		int end = 0;

		// end adds up layer sizes until it passes index: sizes {4, 6, 5} and index 7 stop at layer
		// 1 with end 10.
		while (index >= (end += layerSizes[layer])) {
			layer++;
		}

		if (index == layerHead[layer]) {
			layerHead[layer] = nextLink[index];
		}

		if (index == layerTail[layer]) {
			layerTail[layer] = prevLink[index];
		}

		if (prevLink[index] != -1) {
			nextLink[prevLink[index]] = nextLink[index];
		}

		if (nextLink[index] != -1) {
			prevLink[nextLink[index]] = prevLink[index];
		}

		prevLink[index] = -1;
		// The slot goes to the front of the free list, so allocSprite hands it out next in that
		// layer.
		nextLink[index] = freeHead[layer];
		freeHead[layer] = index;

		if (animIndex[index] != 0 && frameSequences[animIndex[index]][frameSequences[animIndex[index]].length - 1] == 100) {
			activeCount--;
		}

		releaseCount++;
	}

	/**
	 * Draws one layer, or with a negative argument every layer from the highest index down, so
	 * layer 0 appears on top. Dead sprites are skipped, and with animIndex 0 the frameIndex is the
	 * frame itself.
	 */
	public final void drawLayer(Graphics g, int only) {
		int start;
		int end;

		if (only < 0) {
			start = layerCount - 1;
			end = 0;
		} else {
			start = only;
			end = only;
		}

		for (int layer = start; layer >= end; layer--) {
			int index = layerHead[layer];

			while (index != -1) {
				if (!dead[index]) {
					drawSprite(g, types[index], animIndex[index] == 0 ? frameIndex[index] : frameSequences[animIndex[index]][frameIndex[index]], posX[index], posY[index], 20);
				}

				index = nextLink[index];
			}
		}
	}

	/**
	 * Advances one layer, or every layer from the highest when the argument is negative. It adds
	 * velocities to positions, counts timers down by frameDelta, steps the sequences, releases
	 * dead sprites and re-sorts sorted layers.
	 */
	public final void updateLayer(int only) {
		int start;
		int end;

		if (only < 0) {
			start = layerCount - 1;
			end = 0;
		} else {
			start = only;
			end = only;
		}

		for (int layer = start; layer >= end; layer--) {
			int index = layerHead[layer];

			while (index != -1) {
				if (!dead[index]) {
					int vx = velX[index];
					int vy = velY[index];

					// Stage 1 power-ups: phase 1 doubles the player's and guide's x speed and
					// halves their y speed, and phase 2 halves everyone else's. Shifts round
					// toward minus infinity, so -3 becomes -2 and 3 becomes 1.
					if (stageIndex == 1) {
						if ((index == this.playerSprite || index == guideSprite) && phase == 1) {
							vx <<= 1;
							vy >>= 1;
						} else if ((index == this.playerSprite || index == guideSprite) || phase != 2) {

						} else {
							vx >>= 1;
							vy >>= 1;
						}
					}

					// Positions change only while screenState is not 2 or the game is in state 0;
					// timers run regardless.
					if (host.screenState != 2 || state == 0) {
						posX[index] += vx;
						posY[index] += vy;
					}

					if (timers[index] > 0) {
						timers[index] = (int)(timers[index] - host.frameDelta);
					}

					// Otherwise only one-shot sequences keep animating, so explosions still end
					// and are released and the end-state release counts can be met.
					if (animIndex[index] != 0 && (host.screenState != 2 || state == 0 || frameSequences[animIndex[index]][frameSequences[animIndex[index]].length - 1] == 100)) {
						int state = animIndex[index];
						int frame = frameIndex[index];
						frame++;

						// 101 loops the sequence, 100 ends the sprite
						if (frame >= frameSequences[state].length - 1) {
							if (frameSequences[state][frame] == 101) {
								frame = 0;
							} else if (frameSequences[state][frame] == 100) {
								dead[index] = true;
							} else {
								frame = frameSequences[state].length - 1;
							}
						}

						frameIndex[index] = frame;
					}
				}

				// next is read before releaseSprite, which overwrites the slot's link with the
				// free list.
				if (dead[index]) {
					int next = nextLink[index];

					releaseSprite(index);
					index = next;
				} else {
					index = nextLink[index];
				}
			}

			if (layerActive[layer]) {
				sortLayer(layer);
			}
		}
	}

	/**
	 * Passes repeat until one makes no swap, which is cheap when the order barely changes between
	 * ticks.
	 */
	public final void sortLayer(int l) {
		if (layerHead[l] == -1) {
			return;
		}

		boolean swapped;

		// bubble sort the layer by the sprites' bottom edge
		do {
			swapped = false;

			int cur = layerHead[l];
			int nxt = nextLink[cur];

			while (nxt != -1) {
				// Swaps adjacent cur and nxt, updating head and tail. cur then becomes the former
				// nxt, so the next step compares the moved sprite with its new neighbour.
				if (posY[cur] + heights[cur] > posY[nxt] + heights[nxt]) {
					if (cur == layerHead[l]) {
						layerHead[l] = nxt;
					} else {
						nextLink[prevLink[cur]] = nxt;
					}

					if (nxt == layerTail[l]) {
						layerTail[l] = cur;
					} else {
						prevLink[nextLink[nxt]] = cur;
					}

					nextLink[cur] = nextLink[nxt];
					prevLink[nxt] = prevLink[cur];
					prevLink[cur] = nxt;
					nextLink[nxt] = cur;

					cur = nxt;

					swapped = true;
				}

				cur = nextLink[cur];
				nxt = nextLink[cur];
			}
		} while (swapped);
	}
}
