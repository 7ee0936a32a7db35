/*
 * Runs the game's frame loop on a full-screen canvas: run() calls tickFrame once per frame, which
 * reads one queued key state, branches on currentScreen to draw a menu or to update and draw the
 * level, then counts the frame in tick. Levels and menus load in steps: each frame advances
 * loadStep by 5, and the loaders read packaged resources, map layers, actor records and cutscene
 * paths into shared static arrays. Actors and effects sit in fixed pools of 150. Index-linked
 * lists track which pool entries are active and which are free. An actor is activated when its
 * rectangle overlaps the view rectangle that updateCamera computes, and released when it leaves.
 * Progress is written field by field into a byte array and kept as record 1 of a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so the single canvas instance mainly supplies run(), paint() and the
 * key callbacks, while menus and actors read and write these fields directly.
 */
public final class GameScreen extends FullCanvas implements Runnable, EffectTables {
	/**
	 * Used by quit() to destroy and notify the application.
	 */
	public Midlet midlet;
	/**
	 * One sheet per entry of /a.bin, indexed the same way as images and animations.
	 */
	public static SpriteSheet[] sheets;
	/**
	 * Bytes of the /c.bin entry for the loaded level; parseActors and parseCutscenes read actor
	 * records and cutscene paths from it.
	 */
	static byte[] levelData;
	/**
	 * Offset in levelData at which each level actor's record starts.
	 */
	static int[] actorOffsets;
	/**
	 * Four shorts per level actor (left, top, right, bottom) taken from bytes 14 to 21 of its
	 * record and tested against viewRect.
	 */
	static short[] actorRects;
	/**
	 * Index of the package opened last: one 4-byte big-endian end offset per entry, so entry n
	 * runs from the end of entry n-1 (or 0) to its own end.
	 */
	static byte[] packageIndex;
	static int actorCount;
	/**
	 * Bits per level actor from bytes 4 to 7 of its record, cut to a short: 0x10 activates it at
	 * load and keeps it alive, 8 is needed for activation, 4 and 0x200 block it, 0x40 holds it
	 * back during cutscenes, 0x20 keeps it when off view.
	 */
	static int[] actorFlags;
	/**
	 * Chooses the branch of tickFrame; init() sets it to 66 before anything else runs.
	 */
	public static int currentScreen = 0;
	/**
	 * Set by setCurrentScreen; the loading screen 20 uses it to decide where to go once loading
	 * ends.
	 */
	public static int prevScreen;
	/**
	 * Frames counted by tickFrame; setCurrentScreen zeroes it on most screen changes.
	 */
	public static int tick;
	/**
	 * Load progress from 0 upward in steps of 5; the loaders branch on its exact value, so steps
	 * must stay multiples of 5.
	 */
	public static int loadStep;
	public static DataInputStream resourceStream;
	public static int resourceCount;
	/**
	 * Both arrays are sized once from the entry count of /a.bin and indexed by resource number.
	 */
	public static Image[] images;
	public static Animation[] animations;
	/**
	 * Captured in paint() and reused by tickFrame from the run() loop, which draws through it
	 * outside paint.
	 */
	public static Graphics screenGraphics;
	public static DirectGraphics directGraphics;
	/**
	 * Screen shake set by startShake and consumed by updateShake: bit 1 of shakeAxes moves
	 * cameraX, bit 2 moves cameraY.
	 */
	public static int shakeAxes;
	public static int shakeAmount;
	public static int shakeDecay;
	public static int shakeDuration;
	public static int shakeFlipMask;
	public static int shakeDelay;
	public static int shakeFrame;
	public static int shakeInterval;
	/**
	 * Full-screen flash drawn by drawFlash; flashFrame is -1 while no flash runs.
	 */
	public static int flashDuration;
	public static int flashColor;
	public static int flashType;
	public static int flashIdleFrames;
	public static int flashFrame;
	public static int flashBorder;
	/**
	 * Images loaded on demand by the loaders and dropped by loadHudImages or releaseMenuImages
	 * when unused.
	 */
	public static Image hpImage;
	public static Image hb1Image;
	public static Image hb2Image;
	public static Image hb3Image;
	public static Image sptImage;
	public static Image spcImage;
	public static Image bmImage;
	public static Image sc1Image;
	public static Image menuBarImage;
	/**
	 * Counts down from fadeLength after a level starts; while positive, screen 9 covers the view
	 * with a fading black fill.
	 */
	public static int fadeCounter;
	public static int fadeLength = 10;
	/**
	 * Length of the closing text scroll drawn from strings[195] while playingEnding is set.
	 */
	public static int endingLength = 250;
	public static boolean levelEnding;
	public static boolean playingEnding;
	public static boolean demoMode;
	/**
	 * While set, choosing level 0 loads level 11 instead; finishing that level clears it and loads
	 * level 0.
	 */
	public static boolean prologue;
	/**
	 * Index into strings of the tip shown on the loading screen.
	 */
	public static int tipIndex;
	private static long frameStart;
	public static boolean quitRequested;
	/**
	 * Target milliseconds per frame; frameMs is the value in force, reset to this on every screen
	 * change and set to 50 on screens 22 and 26.
	 */
	public static int frameRate = 70;
	public static int frameMs = GameScreen.frameRate;
	/**
	 * Screen that hideNotify replaced with the pause screen 64.
	 */
	public static int pausedScreen;
	static RecordStore recordStore;
	/**
	 * Serialised progress written by save() and stored as record 1.
	 */
	static byte[] saveBytes;
	static Random random = new Random();
	// first string table in /s.bin
	static String[] strings;
	// second string table in /s.bin
	static String[] textStrings;
	// number of entries in the package opened last
	static int entryCount;
	/**
	 * For each level actor id, the pool index (shell) holding it, or -1 while it is inactive.
	 */
	static short[] actorShells;
	/**
	 * Pool of 150 actors created once and reused for every level.
	 */
	static Actor[] actors;
	/**
	 * Links shared by two lists: the active list headed by firstActive and the free list headed by
	 * firstFree; -1 ends a list and each shell is on exactly one of them.
	 */
	static short[] nextActor;
	static short[] prevActor;
	static int firstActive;
	static int firstFree;
	/**
	 * Depth-sorted draw order, rebuilt from the active list on every drawWorld or drawDemo.
	 */
	static short[] drawNext;
	/**
	 * Shared cursor: updateWorld keeps the next shell here before updating an actor, so an actor
	 * that removes itself does not break the walk, and the draw loops reuse it.
	 */
	static int drawCursor;
	/**
	 * Negative ids for actors spawned without a level id, starting at -shell-256 and lowered by
	 * 256 on each release so old ids stop matching; findShell gets the shell back from the low 8
	 * bits.
	 */
	static int[] tempActorIds;
	static int activeActorCount;
	/**
	 * Map layers, one byte per 16-pixel tile; layer 2 holds the values getTile returns and is
	 * never drawn.
	 */
	static int layerCount;
	static int[] layerWidths;
	static int[] layerHeights;
	static byte[][] layers;
	static int[] layerPixelWidths;
	static int[] layerPixelHeights;
	static boolean tilesVisible = true;
	/**
	 * Forces scrollTiles to redraw the whole visible tile window on its next call.
	 */
	static boolean redrawTiles;
	static boolean clearScreen;
	/**
	 * Tile columns and rows currently held in tileBuffer.
	 */
	static int tileLeft;
	static int tileRight;
	static int tileTop;
	static int tileBottom;
	/**
	 * Wrapping off-screen buffer of 256 by 320 pixels, 16 by 20 tiles, into which tiles are drawn
	 * once as they scroll into view.
	 */
	static int bufferWidth;
	static int bufferHeight;
	static Image tileBuffer;
	static Graphics tileGraphics;
	/**
	 * Tile animation per map layer, selected per level in loadLevelStep.
	 */
	private static Animation[] tileSets = new Animation[4];
	private static Image[] tileImages = new Image[4];
	/**
	 * Millisecond time the level started while a mission runs; hideNotify turns it into time
	 * already elapsed.
	 */
	public static long missionTime;
	public static int missionCount;
	public static boolean playerHurt;
	public static boolean chargeUsed;
	/**
	 * Slots of missionData: 0 level, 1 rule bits, 2 kill threshold, 3 target count, 4 time limit
	 * in seconds, 5 reward code.
	 */
	public static int missionLevelSlot = 0;
	public static int missionTargetSlot = 3;
	public static int missionTimeSlot = 4;
	public static int missionRewardSlot = 5;
	public static int missionSize = 6;
	static int[] missionData = new int[GameScreen.missionSize];
	static boolean missionActive;
	public static int missionIndex;
	/**
	 * One byte per mission: 0 until discoverMission sets 1, and grantMissionReward sets 2.
	 */
	public static byte[] missionStates = new byte[7];
	/**
	 * Fixed target used instead of following when followX or followY is negative; updateCamera
	 * resets all four after each call.
	 */
	static int fixedCameraX;
	static int fixedCameraY;
	static int followX;
	static int followY;
	/**
	 * One-shot bounds on the view centre: updateCamera moves the camera inside the bound once and
	 * then clears it.
	 */
	static int minCameraY;
	static int maxCameraY;
	static int minCameraX;
	static int maxCameraX;
	static int cameraX;
	static int cameraY;
	static int cameraSpeedX;
	static int cameraSpeedY;
	/**
	 * Visible area as left, top, right, bottom in pixels, always 240 by 320.
	 */
	static short[] viewRect = new short[4];
	static int viewCenterX;
	static int viewCenterY;
	/**
	 * Horizontal lock range; both ends must be set for updateCamera to apply it.
	 */
	static int lockLeft;
	static int lockRight;
	static int lastCameraX;
	static boolean freeCamera = false;
	/**
	 * While set, the camera moves right 3 pixels per frame and the player is kept inside the view.
	 */
	static boolean autoScroll = false;
	static int autoScrollEnd;
	static int autoScrollMin;
	static int cameraShiftX;
	static int cameraShiftY;
	/**
	 * Camera drift: driftStep is added to drift for driftFrames more frames while following the
	 * player.
	 */
	static int driftStep;
	static int driftFrames;
	static int drift;
	static boolean atRightEdge;
	/**
	 * Cutscene tables read from levelData; each scene lists its actor ids and one path of 8-byte
	 * points per actor.
	 */
	static int cutsceneCount;
	static short[] cutsceneLengths;
	static byte[] cutsceneActorCounts;
	static short[][] cutsceneActors;
	static byte[][][] cutscenePaths;
	/**
	 * Scene being played, -1 when none.
	 */
	static int currentCutscene = -1;
	/**
	 * -1 until beginCutscene places the actors; then counts frames up to the scene length.
	 */
	static int cutsceneFrame;
	static int cutsceneTime;
	/**
	 * Actor whose stats name the scene and the scene that follows it.
	 */
	static Actor cutsceneTrigger;
	static boolean cutsceneReady;
	static boolean inCutscene;
	static boolean inDialog;
	static boolean cutsceneDone;
	public static int keysCur;     // keys held in the current frame
	public static int keysPressed; // keys that went from off to on this frame
	public static int keysRepeat;  // key pressed twice within a few frames
	public static int keysLast;    // last newly pressed keys
	public static int repeatCount; // frames since keysLast was set
	public static int keysHeld;    // raw keys held, updated by key events
	/**
	 * Ring of key states filled by the key callbacks and drained one per frame; one slot stays
	 * empty, so it holds five states.
	 */
	private static int[] keyQueue = new int[6];
	private static int keyQueueTail;
	private static int keyQueueHead;
	/**
	 * Pool of 150 effects linked through nextEffect and prevEffect from firstEffect to lastEffect.
	 */
	static Effect[] effects = new Effect[150];
	static short[] nextEffect;
	static short[] prevEffect;
	static int firstEffect;
	/**
	 * -1 for a free effect slot, 1 for one in use.
	 */
	static short[] effectUsed;
	static int lastEffect;
	static short effectCount;
	/**
	 * Combo counter; updateEffects clears it 20 frames after the last change.
	 */
	static int comboHits;
	static int lastComboHits;
	static int comboTimer;
	/**
	 * Single shared effects that spawnEffect updates instead of creating new ones.
	 */
	public static Effect actionEffect;
	public static Effect counterEffect;
	public static Effect markerEffect;
	public static int particleCount = 50;
	/**
	 * Seven ints per particle: type, x and y in 8.8 fixed point, then four parameters copied from
	 * particleParams.
	 */
	public static int[] particles = new int[GameScreen.particleCount * 7];
	/**
	 * Layer-sorted draw order of effects, rebuilt each drawEffects call.
	 */
	public static int[] effectOrder = new int[150];

	public GameScreen() {
	}

	/**
	 * Builds the pools, the tile buffer, the strings and every resource sheet, loads the
	 * animations that every screen shares into bank 3, then reads the save; any exception ends the
	 * rest of the setup silently.
	 */
	public static void init() {
		currentScreen = 66;
		try {
			createActors();
			createEffects();
			createTileBuffer();
			loadStrings();
			loadResourceTable(-2);
			// Resource paths start with a slash, so they resolve from the root of the
			// application's class path.
			animations[22] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/it.i")));
			sheets[22].animation = animations[22];
			animations[29] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/font.i")));
			sheets[29].animation = animations[29];
			images[26] = Image.createImage("/ef.n");
			sheets[26].image = images[26];
			animations[6] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/bs1.i")));
			animations[30] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/igu.i")));
			sheets[30].animation = animations[30];
			// Each shared animation is assigned to bank 3 before that bank is initialised with the
			// value 700.
			animations[30].selectBank(3);
			animations[29].selectBank(3);
			animations[6].selectBank(3);
			animations[22].selectBank(3);
			Animation.initBank(3, 700);
			MenuScreens.initSpriteSheet();
			// Star ranks start at -1 so that a save too short to hold them leaves them unset.
			for (int i = 0; i < MenuScreens.starRanks.length; i++) {
				MenuScreens.starRanks[i] = -1;
			}
			// openSave writes the current default state as the first record on a fresh store, so
			// loadSave always has bytes to parse when the store works.
			openSave();
			loadSave();
			Actor.initStatics();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Only captures the graphics; all drawing happens in tickFrame on the run() thread with this
	 * captured object.
	 */
	public final void paint(Graphics graphics) {
		screenGraphics = graphics;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
	}

	/**
	 * Does nothing until the first paint has supplied graphics.
	 */
	private static void tickFrame(Graphics graphics) {
		if (graphics == null) {
			return;
		}
		// Keys are read once per frame, so a press flag lasts exactly one tick.
		updateKeys();
		switch (currentScreen) {
			case 0:
				MenuScreens.drawYesNoPrompt(graphics);
				break;
			case 1:
				MenuScreens.drawLogoSequence(graphics);
				break;
			case 2:
				MenuScreens.drawTitleScreen(graphics);
				break;
			case 8:
				MenuScreens.drawMainMenu(graphics);
				break;
			case 9:
				// In play the world is updated and drawn first, then overlays, fades, flash, soft
				// keys, and only then is input checked for menus.
				updateWorld();
				drawWorld(graphics);
				if (Actor.alertState == 1 && Actor.alertTimer < 20) {
					MenuScreens.drawBossAlert(graphics, Actor.alertTimer);
				}
				if (!inCutscene && !inDialog && !cutsceneDone) {
					MenuScreens.drawStatusHud(graphics);
					// The target bar stays up for 10 frames after targetActor is set, then the
					// target is cleared.
					if (MenuScreens.targetActor != null && MenuScreens.targetTimer < 10) {
						MenuScreens.drawTargetBar(graphics, 140, 7, 16711680, 268431360, 0);
						MenuScreens.targetTimer++;
					} else {
						MenuScreens.targetActor = null;
					}
					if (MenuScreens.slideFrames > 0) {
						MenuScreens.drawInfoBox(graphics, 5, 75);
						MenuScreens.slideFrames--;
					}
				}
				if (!inCutscene && !inDialog && !prologue) {
					MenuScreens.drawMinimap(graphics);
				}
				drawEffects(graphics);
				// Transition types 5, 7 and 9 are drawn beneath the actors in drawWorld; all other
				// types are drawn here over everything.
				if (MenuScreens.transitionFrame < MenuScreens.transitionLength && MenuScreens.transitionType != 5
						&& MenuScreens.transitionType != 9 && MenuScreens.transitionType != 7) {
					MenuScreens.drawFade(MenuScreens.transitionFrame, MenuScreens.transitionLength,
							MenuScreens.transitionType, graphics);
				}
				if (inDialog) {
					MenuScreens.drawDialog(graphics);
				}
				if (fadeCounter > 0) {
					graphics.setClip(0, 0, 240, 320);
					// A transition length of 1000 finishes the level on each frame of the fade
					// unless the ending is playing.
					if (MenuScreens.transitionLength == 1000) {
						if (!playingEnding) {
							onLevelFinished();
							MenuScreens.fillPolygonRect(0, 0, 240, 320, -16777216);
						}
					} else {
						// One frame into the fade a full tile redraw is requested.
						if (fadeCounter == fadeLength - 1) {
							redrawTiles = true;
						}
						// The alpha byte of the black fill is shifted into the top of an ARGB
						// value: with fadeLength 10, counter 10 gives 255 and counter 1 gives 25,
						// while a level ending reverses it to 0 and 229, fading to black.
						if (levelEnding) {
							if (!playingEnding) {
								MenuScreens.fillPolygonRect(0, 0, 240, 320, (fadeLength - fadeCounter) * 255 / fadeLength << 24);
							}
						} else {
							MenuScreens.fillPolygonRect(0, 0, 240, 320, fadeCounter * 255 / fadeLength << 24);
						}
					}
					fadeCounter--;
				} else if (fadeCounter == 0) {
					if (levelEnding) {
						graphics.setClip(0, 0, 240, 320);
						MenuScreens.fillPolygonRect(0, 0, 240, 320, -16777216);
						onLevelFinished();
					} else if (playingEnding) {
						graphics.setClip(0, 0, 240, 320);
						MenuScreens.fillPolygonRect(0, 0, 240, 320, -1);
						onEndingFinished();
					}
				}
				if (playingEnding) {
					// The text rises 2 pixels per frame as fadeCounter falls: with endingLength
					// 250, a counter of 250 puts it at y 320 and 100 puts it at y 20.
					MenuScreens.drawTextBlock(strings[195], graphics, 120, 320 - (endingLength - fadeCounter) * 2, 230, 16777215, 4533803, Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
				}
				// The shake offset changes cameraX and cameraY after drawing, so the next frame's
				// camera update and draw see it.
				updateShake();
				drawFlash();
				if (clearScreen) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					clearScreen = false;
				}
				if (MenuScreens.selectedLevel == 0) {
					MenuScreens.drawSoftKeys(2, -1);
				} else {
					MenuScreens.drawSoftKeys(2, 2);
				}
				if (missionActive) {
					MenuScreens.drawMissionInfo(graphics);
				}
				MenuScreens.drawLetterbox(graphics, 30);
				// 131072 is the bit mapKey gives key code -7; it opens screen 22 except on level
				// 0, and both soft keys are ignored on level 10 and during scenes.
				if (isPressed(131072) && !inCutscene && !inDialog && MenuScreens.selectedLevel != 10) {
					if (MenuScreens.selectedLevel != 0) {
						setCurrentScreen(22);
					}
					break;
				}
				if (isPressed(65536) && !inCutscene && !inDialog && MenuScreens.selectedLevel != 10) {
					setCurrentScreen(33);
					break;
				}
				// 128 is the bit for key code 51; it flips minimapStep between 1 and -1 and moves
				// the minimap offset between 0 and 6.
				if (isPressed(128)) {
					MenuScreens.minimapStep *= -1;
					MenuScreens.buttonFlags = MenuScreens.clearBits(4, MenuScreens.buttonFlags);
					if (MenuScreens.minimapStep == 1) {
						MenuScreens.minimapOffset = 0;
						break;
					}
					MenuScreens.minimapOffset = 6;
				}
				break;
			// Runs a menu load step per frame; past step 100 the previous screen picks the next:
			// 36 goes to 31 or 23, 33 to the map with mapCursor as level, 39 or 38 to 26, 30 to
			// the map at level 10, anything else to the title screen 2.
			case 20:
				MenuScreens.drawLoadingScreen(graphics);
				loadMenuStep();
				loadStep += 5;
				if (loadStep > 100) {
					if (prevScreen == 36) {
						if (playingEnding) {
							setCurrentScreen(31);
						} else {
							setCurrentScreen(23);
						}
						MenuScreens.playMusic(0);
						break;
					}
					if (prevScreen == 33) {
						MenuScreens.selectedLevel = MenuScreens.mapCursor;
						setCurrentScreen(23);
						MenuScreens.playMusic(0);
						break;
					}
					if (prevScreen != 39 && prevScreen != 38) {
						if (prevScreen == 30) {
							setCurrentScreen(23);
							MenuScreens.mapCursor = 10;
							MenuScreens.selectedLevel = 10;
							MenuScreens.playMusic(0);
							break;
						}
						setCurrentScreen(2);
						MenuScreens.playMusic(0);
						break;
					}
					setCurrentScreen(26);
					MenuScreens.playMusic(0);
				}
				break;
			case 21:
				MenuScreens.drawLoadingScreen(graphics);
				// loadLevelStep switches to screen 9 by itself once loadStep passes 100.
				loadLevelStep();
				loadStep += 5;
				break;
			case 22:
				MenuScreens.drawEquipmentPanel(graphics);
				break;
			case 23:
				MenuScreens.drawLevelMap(graphics, true);
				break;
			case 24:
				MenuScreens.drawBackdropFlyApart(graphics);
				break;
			case 26:
				MenuScreens.drawMissionSelect(graphics);
				break;
			case 30:
				drawWorld(graphics);
				MenuScreens.drawPlayerDown(graphics);
				break;
			case 31:
				MenuScreens.drawScrollingText(graphics);
				break;
			case 32:
				MenuScreens.drawHelpScreen(graphics);
				break;
			case 33:
				MenuScreens.drawGameMenu(graphics);
				break;
			case 36:
				MenuScreens.drawStageClear(graphics);
				break;
			case 37:
				if (prevScreen == 33) {
					drawWorld(graphics);
				}
				MenuScreens.drawMusicOptions(graphics);
				break;
			case 38:
				drawWorld(graphics);
				// The world keeps moving for the first 55 frames of this screen and then freezes
				// behind the panel.
				if (tick < 55) {
					updateWorld();
				}
				MenuScreens.drawMissionComplete(graphics);
				break;
			case 39:
				drawWorld(graphics);
				MenuScreens.drawMissionFailed(graphics);
				break;
			case 40:
				drawWorld(graphics);
				MenuScreens.drawMissionFound(graphics);
				break;
			case 41:
				MenuScreens.drawEraseSavePrompt(graphics);
				break;
			case 42:
				updateWorld();
				drawDemo(graphics);
				// 1114112 combines the bits for key codes -5 or 53 and -6; either leaves the demo
				// once 10 frames have passed.
				if (isPressed(1114112) && tick > 10) {
					setCurrentScreen(2);
				}
				break;
			case 43:
				// Loads the menu resources, then starts the scene of level actor 0 and runs it as
				// the demo.
				loadMenuStep();
				MenuScreens.drawLoadingScreen(graphics);
				loadStep += 5;
				if (loadStep > 100) {
					startEvent();
					setCurrentScreen(42);
					MenuScreens.playMusic(0);
				}
				break;
			case 64:
				MenuScreens.drawPausedScreen(graphics);
				// Returns early, so tick does not advance while paused.
				return;
			case 66:
				MenuScreens.drawLogoSplash(graphics);
				break;
			case 69:
				{
					// The step grows by 2 pixels per frame held since the screen began and stops
					// at 72; positions are 8.8 fixed point, hence the shift by 8 on the player.
					if (tick > 36) {
						tick = 36;
					}
					int step = tick * 2;
					if (isPressed(32)) {
						setCurrentScreen(9);
					} else if (isHeld(4)) {
						Actor.player.posX -= step << 8;
						viewCenterX -= step;
					} else if (isHeld(8)) {
						Actor.player.posX += step << 8;
						viewCenterX += step;
					} else if (isHeld(1)) {
						Actor.player.posY -= step << 8;
						viewCenterY -= step;
					} else if (isHeld(2)) {
						Actor.player.posY += step << 8;
						viewCenterY += step;
					}
					updateCamera(false);
					drawWorld(screenGraphics);
					break;
				}
			default:
				break;
		}
		tick++;
	}

	/**
	 * A new shake replaces the current one only after it has run more than 10 frames or faded out.
	 */
	public static void startShake(int axes, int amount, int decay, int interval, int delay, int duration, int flipMask) {
		if (shakeFrame > 10 || shakeAmount == 0) {
			shakeAxes = axes;
			shakeAmount = amount;
			shakeDecay = decay;
			shakeDuration = duration;
			shakeFlipMask = flipMask;
			shakeDelay = delay;
			shakeInterval = interval;
			shakeFrame = 0;
		}
	}

	/**
	 * With amount 6, decay 2, interval 2 and delay 0 the offset is 6 on frame 0, then 4 on frames
	 * 1 and 2, and it reaches 0 on frame 4; a set flip-mask bit negates the offset on even frames,
	 * and the shake stops once shakeFrame passes shakeDuration.
	 */
	private static void updateShake() {
		if (shakeAmount <= 0) {
			return;
		}
		int amountX = shakeAmount;
		int amountY = shakeAmount;
		// the flip mask alternates the direction on every other frame
		int offsetX = amountX * ((shakeFlipMask & 1) != 0 && shakeFrame % 2 == 0 ? -1 : 1);
		int offsetY = amountY * ((shakeFlipMask & 2) != 0 && shakeFrame % 2 == 0 ? -1 : 1);
		if ((shakeAxes & 1) != 0) {
			cameraX += offsetX;
		}
		if ((shakeAxes & 2) != 0) {
			cameraY += offsetY;
		}
		if (shakeDelay <= 0 && shakeFrame % shakeInterval == 0) {
			shakeAmount -= shakeDecay;
			if (shakeAmount < 0) {
				shakeAmount = 0;
			}
		} else {
			shakeDelay--;
		}
		shakeFrame++;
		if (shakeFrame > shakeDuration) {
			shakeAmount = 0;
		}
	}

	/**
	 * Type 1 fills the screen with the ARGB colour; type 2 draws a border flashBorder pixels thick
	 * whose alpha falls from 255 at the edge to 255/border inside.
	 */
	private static void drawFlash() {
		if (flashFrame == -1) {
			// Frames with no flash are counted while idle.
			flashIdleFrames++;
			return;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		int color = flashColor;
		switch (flashType) {
			case 1:
				directGraphics.setARGBColor(color);
				screenGraphics.fillRect(0, 0, 240, 320);
				break;
			case 2:
				{
					int border = flashBorder;
					// Over the last three frames the border shrinks: with flashBorder 6 and
					// flashDuration 10, frames 7, 8 and 9 draw 6, 4 and 2 rings.
					if (flashFrame >= flashDuration - 3) {
						border = flashBorder * (flashDuration - flashFrame) / 3;
					}
					// frame fading from opaque at the edge to transparent inside
					for (int i = 0; i < border; i++) {
						directGraphics.setARGBColor(color & 0xffffff | 255 * (border - i) / border << 24);
						screenGraphics.drawRect(i, i, 240 - i * 2 - 1, 320 - i * 2 - 1);
					}
					break;
				}
			default:
				break;
		}
		flashFrame++;
		if (flashFrame >= flashDuration) {
			flashFrame = -1;
		}
	}

	/**
	 * One step of a menu load: the shared steps in loadCommonStep come first, then steps 55 to 80
	 * load the player, the two extra animations, level 10 and its actors, and choose bank 0; an
	 * exception ends only the current step while loadStep still advances.
	 */
	private static void loadMenuStep() {
		try {
			loadCommonStep();
			switch (loadStep) {
				case 50:
					return;
				case 55:
					animations[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/pla.i")));
					return;
				case 60:
					animations[10] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/bs3.i")));
					animations[20] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/nsw.i")));
					return;
				case 65:
					// The level data and map must be read at step 65 before parseActors at step 70
					// reads levelData.
					loadLevelData(10);
					loadMap(10);
					return;
				case 70:
					parseActors();
					initActorSlots();
					return;
				case 75:
					animations[0].selectBank(0);
					return;
				case 80:
					animations[10].selectBank(0);
					animations[20].selectBank(0);
					break;
				default:
					break;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Keeps only the images the given level uses, dropping the rest, then runs the collector;
	 * levels not listed keep what is loaded.
	 */
	private static void loadHudImages(int level) {
		try {
			switch (level) {
				case 0:
				case 1:
					if (hpImage == null) {
						hpImage = Image.createImage("/hp.n");
					}
					if (hb1Image == null) {
						hb1Image = Image.createImage("/hb1.n");
					}
					hb2Image = null;
					hb3Image = null;
					break;
				case 2:
					if (hpImage == null) {
						hpImage = Image.createImage("/hp.n");
					}
					if (hb3Image == null) {
						hb3Image = Image.createImage("/hb3.n");
					}
					hb2Image = null;
					hb1Image = null;
					break;
				case 5:
					if (hpImage == null) {
						hpImage = Image.createImage("/hp.n");
					}
					if (hb2Image == null) {
						hb2Image = Image.createImage("/hb2.n");
					}
					hb3Image = null;
					hb1Image = null;
					break;
				case 8:
					if (hpImage == null) {
						hpImage = Image.createImage("/hp.n");
					}
					if (hb2Image == null) {
						hb2Image = Image.createImage("/hb2.n");
					}
					hb3Image = null;
					hb1Image = null;
					break;
				case 9:
					if (hpImage == null) {
						hpImage = Image.createImage("/hp.n");
					}
					if (hb1Image == null) {
						hb1Image = Image.createImage("/hb1.n");
					}
					if (hb3Image == null) {
						hb3Image = Image.createImage("/hb3.n");
					}
					hb2Image = null;
					break;
				case 11:
					hpImage = null;
					hb2Image = null;
					if (hb1Image == null) {
						hb1Image = Image.createImage("/hb1.n");
					}
					if (hb3Image == null) {
						hb3Image = Image.createImage("/hb3.n");
					}
					break;
				default:
					break;
			}
			System.gc();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Drops the menu images before a level loads; collectGarbage then gives the collector time to
	 * reclaim them.
	 */
	private static void releaseMenuImages() {
		sptImage = null;
		spcImage = null;
		sc1Image = null;
		bmImage = null;
		collectGarbage();
	}

	/**
	 * Steps shared by menu loads: 10 clears the level, 15 to 35 load images and two animations, 85
	 * links and banks them, 90 initialises bank 0 with 1500 and 95 prepares the sprite sheet; the
	 * empty steps are left to the caller.
	 */
	private static void loadCommonStep() {
		try {
			switch (loadStep) {
				case 5:
				case 40:
				case 45:
				case 50:
				case 55:
				case 60:
				case 65:
				case 70:
				case 75:
				case 80:
					return;
				case 10:
					resetLevel();
					return;
				case 15:
					if (hpImage == null) {
						hpImage = Image.createImage("/hp.n");
					}
					if (hb1Image == null) {
						hb1Image = Image.createImage("/hb1.n");
					}
					if (hb3Image == null) {
						hb3Image = Image.createImage("/hb3.n");
						return;
					}
					break;
				case 20:
					if (menuBarImage == null) {
						menuBarImage = Image.createImage("/menubar.n");
						return;
					}
					break;
				case 25:
					{
						spcImage = Image.createImage("/spc.n");
						Image.createImage("/cr.n");
						sptImage = Image.createImage("/spt.n");
						bmImage = Image.createImage("/bm.n");
						return;
					}
				case 30:
					sc1Image = Image.createImage("/sc1.n");
					return;
				case 35:
					animations[15] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/lcd.i")));
					sheets[15].animation = animations[15];
					animations[25] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/bma.i")));
					return;
				case 85:
					sheets[25].animation = animations[25];
					animations[15].selectBank(0);
					animations[25].selectBank(0);
					return;
				case 90:
					Animation.initBank(0, 1500);
					return;
				case 95:
					MenuScreens.initSpriteSheet();
					break;
				default:
					break;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clears every per-level value, the actor pool, tile sets, banks 0 and 1 and the level's
	 * cutscene tables, then resets the effect pool and collects garbage.
	 */
	private static void resetLevel() {
		cameraX = 0;
		cameraY = 0;
		flashFrame = -1;
		Actor.spawnState = 1;
		MenuScreens.buttonFlags = 0;
		Actor.comboState = 0;
		Actor.alertState = 0;
		Actor.bonusMode = 1;
		Actor.introMode = 0;
		Actor.alertValue = 0;
		Actor.lastTarget = null;
		Actor.lastAttacker = null;
		MenuScreens.killCount = 0;
		MenuScreens.maxCombo = 0;
		MenuScreens.totalDamage = 0;
		Actor.score = 0;
		Actor.killStreak = 0;
		Actor.bossDefeated = false;
		cutsceneDone = false;
		inCutscene = false;
		inDialog = false;
		MenuScreens.targetActor = null;
		Actor.limits[0] = null;
		Actor.limits[1] = null;
		Actor.limits[2] = null;
		Actor.limits[3] = null;
		Actor.player = null;
		Actor.lastTarget = null;
		Actor.linkedActor = null;
		Actor.heldActor = null;
		resetActors();
		// Mission counters restart only when a mission is being played.
		if (missionActive) {
			missionTime = 0L;
			missionCount = 0;
			playerHurt = false;
		}
		MenuScreens.transitionLength = 0;
		tileImages[0] = null;
		tileImages[1] = null;
		tileImages[2] = null;
		tileImages[3] = null;
		tileSets[0] = null;
		tileSets[1] = null;
		tileSets[2] = null;
		Animation.clearBank(1, true);
		Animation.clearBank(0, true);
		if (images != null) {
			// keep the resources shared by every screen
			for (int i = 0; i < 29; i++) {
				if (i != 26 && i != 22 && i != 30 && i != 29 && i != 6 && i != 15) {
					images[i] = null;
					animations[i] = null;
					if (sheets[i] != null) {
						sheets[i].image = null;
						sheets[i].animation = null;
					}
				}
			}
		}
		if (layers != null) {
			layers = null;
		}
		cutsceneLengths = null;
		cutsceneActorCounts = null;
		cutsceneActors = null;
		cutscenePaths = null;
		currentCutscene = -1;
		cutsceneFrame = -1;
		cutsceneReady = false;
		levelEnding = false;
		resetEffects();
		collectGarbage();
	}

	/**
	 * One step of a level load, chosen by loadStep from 5 to 100; every animation a step loads
	 * under a level-mask test is banked later under the same test, so both places must change
	 * together.
	 */
	private static void loadLevelStep() {
		try {
			switch (loadStep) {
				case 5:
					resetLevel();
					releaseMenuImages();
					// The prologue loads level 11 in place of level 0; any other selection ends
					// the prologue.
					if (prologue && MenuScreens.selectedLevel == 0) {
						MenuScreens.selectedLevel = 11;
					} else {
						prologue = false;
					}
					TileMap.loadMaps();
					loadLevelData(MenuScreens.selectedLevel);
					break;
				case 10:
					loadMap(MenuScreens.selectedLevel);
					// introMode is 1 only on levels 0 and 11.
					Actor.introMode = MenuScreens.selectedLevel != 0 && MenuScreens.selectedLevel != 11 ? 0 : 1;
					// The same animation becomes Effect's font renderer and sheet 28's animation.
					Effect.fontRenderer = animations[28] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/nm.i")));
					sheets[28].animation = animations[28];
					loadHudImages(MenuScreens.selectedLevel);
					break;
				// Levels 0, 2, 4 and 6 use tl1, tl2 and animation 12; levels 1, 3 and 7 use tl3,
				// tl4 and animation 13; levels 5, 8, 9 and 11 use tl5, tl6 and animation 14; level
				// 10 loads none.
				case 15:
					if (MenuScreens.selectedLevel == 11) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl5.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl6.i")));
						animations[14] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s3_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 0) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl1.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl2.i")));
						animations[12] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s1_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 1) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl3.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl4.i")));
						animations[13] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s2_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 2) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl1.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl2.i")));
						animations[12] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s1_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 3) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl3.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl4.i")));
						animations[13] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s2_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 4) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl1.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl2.i")));
						animations[12] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s1_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 5) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl5.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl6.i")));
						animations[14] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s3_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 6) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl1.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl2.i")));
						animations[12] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s1_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 7) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl3.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl4.i")));
						animations[13] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s2_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 8) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl5.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl6.i")));
						animations[14] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s3_e.i")));
						break;
					}
					if (MenuScreens.selectedLevel == 9) {
						tileSets[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl5.i")));
						tileSets[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/tl6.i")));
						animations[14] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s3_e.i")));
					}
					break;
				case 20:
					parseActors();
					initActorSlots();
					Effect.effectImage = Image.createImage("/fl.n");
					break;
				case 25:
					// A resource is loaded only when the level's bit is set in its mask from
					// /a.bin, for example bit 4 for level 4.
					if ((SpriteSheet.levelMasks[0] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[0] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/pla.i")));
					}
					animations[19] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/isw.i")));
					if (MenuScreens.selectedLevel != 0) {
						animations[20] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/nsw.i")));
					}
					if ((SpriteSheet.levelMasks[1] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[1] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/em.i")));
					}
					if ((SpriteSheet.levelMasks[2] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[2] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/dt.i")));
					}
					break;
				case 30:
					animations[27] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/sa.i")));
					sheets[27].animation = animations[27];
					if ((SpriteSheet.levelMasks[3] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[3] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/st.i")));
					}
					break;
				case 35:
					animations[17] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/fo.i")));
					sheets[17].animation = animations[17];
					if ((SpriteSheet.levelMasks[7] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[7] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/nc.i")));
					}
					break;
				case 40:
					animations[24] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/s1_o.i")));
					if ((SpriteSheet.levelMasks[16] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[16] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/inst.i")));
						sheets[16].animation = animations[16];
					}
					break;
				case 50:
					if ((SpriteSheet.levelMasks[4] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[4] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/orc.i")));
					}
					if ((SpriteSheet.levelMasks[5] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[5] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/bowm.i")));
					}
					break;
				case 55:
					if ((SpriteSheet.levelMasks[11] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[11] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/bs2.i")));
						animations[18] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/fo2.i")));
					}
					if ((SpriteSheet.levelMasks[10] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[10] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/bs3.i")));
					}
					animations[23] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/it1.i")));
					sheets[23].animation = animations[23];
					break;
				case 60:
					animations[21] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/spsk.i")));
					if ((SpriteSheet.levelMasks[8] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[8] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/nc3.i")));
					}
					if ((SpriteSheet.levelMasks[9] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[9] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/bkulou.i")));
					}
					break;
				case 70:
					if ((SpriteSheet.levelMasks[16] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[16].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[10] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[10].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[8] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[8].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[9] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[9].selectBank(0);
					}
					animations[21].selectBank(0);
					break;
				case 75:
					animations[23].selectBank(0);
					animations[19].selectBank(0);
					if (MenuScreens.selectedLevel != 0) {
						animations[20].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[11] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[11].selectBank(0);
						animations[18].selectBank(0);
					}
					break;
				case 80:
					if ((SpriteSheet.levelMasks[0] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[0].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[1] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[1].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[2] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[2].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[4] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[4].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[5] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[5].selectBank(0);
					}
					break;
				case 85:
					animations[27].selectBank(0);
					if ((SpriteSheet.levelMasks[3] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[3].selectBank(0);
					}
					animations[17].selectBank(0);
					if ((SpriteSheet.levelMasks[7] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[7].selectBank(0);
					}
					if (animations[12] != null) {
						animations[12].selectBank(0);
					}
					if (animations[13] != null) {
						animations[13].selectBank(0);
					}
					if (animations[14] != null) {
						animations[14].selectBank(0);
					}
					if ((SpriteSheet.levelMasks[6] & 1 << MenuScreens.selectedLevel) != 0L) {
						animations[6].selectBank(0);
					}
					animations[24].selectBank(0);
					animations[28].selectBank(0);
					break;
				// Both tile sets go into bank 1, which is then initialised with 280, set to
				// palette 0 and preloaded.
				case 90:
					{
						tileSets[0].selectBank(1);
						tileSets[1].selectBank(1);
						Animation.initBank(1, 280);
						tileSets[0].setPalette(0);
						tileSets[1].setPalette(0);
						tileSets[0].preload(true, 0);
						tileSets[1].preload(true, 0);
						if (animations[12] != null) {
							animations[12].setPalette(0);
						}
						break;
					}
				case 95:
					animations[15] = new Animation(new DataInputStream("".getClass().getResourceAsStream("/lcd.i")));
					sheets[15].animation = animations[15];
					animations[15].selectBank(0);
					Animation.initBank(0, 1500);
					// After bank 0 is initialised, animations 1 to 16 except 6 are preloaded: 12,
					// 13 and 14 always, the others only when they have one palette; a failure is
					// printed and skipped.
					for (int i = 1; i < animations.length; i++) {
						if (animations[i] != null && i < 17 && i != 6) {
							try {
								if (i == 12) {
									animations[i].preload(true, 0);
								} else if (i != 13 && i != 14) {
									if (animations[i].palettes.length == 1 && i != 22) {
										animations[i].preload(true, 0);
									}
								} else {
									animations[i].preload(true, 0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case 100:
					// The player animation is preloaded for the armour's appearance on most
					// levels, fully on level 0 and not at all on level 11.
					if (MenuScreens.selectedLevel != 0 && MenuScreens.selectedLevel != 11) {
						animations[0].preload(false, Actor.appearanceFor(Actor.armorId));
					} else if (MenuScreens.selectedLevel == 0) {
						animations[0].preload(true, 0);
					}
					animations[24].preload(true, 0);
					MenuScreens.initSpriteSheet();
					activateFlaggedActors();
					break;
				default:
					break;
			}
			// After step 100 the level starts: screen 9, a fade from black, the mission start
			// time, and music 1 for levels 0, 2, 4 and 6, music 2 for 1, 3 and 7, music 3 for the
			// rest.
			if (loadStep <= 100) {
				return;
			}
			setCurrentScreen(9);
			fadeCounter = fadeLength;
			missionTime = System.currentTimeMillis();
			if (MenuScreens.selectedLevel != 0 && MenuScreens.selectedLevel != 2 && MenuScreens.selectedLevel != 4 && MenuScreens.selectedLevel != 6) {
				if (MenuScreens.selectedLevel != 1 && MenuScreens.selectedLevel != 3 && MenuScreens.selectedLevel != 7) {
					MenuScreens.playMusic(3);
					return;
				}
				MenuScreens.playMusic(2);
			} else {
				MenuScreens.playMusic(1);
			}
		} catch (Exception e) {}
	}

	/**
	 * Ends a level. The prologue moves on to loading level 0 and saves. The ending defers to
	 * onEndingFinished. A level already cleared goes straight to screen 36 without saving.
	 * Otherwise the level is marked cleared, its new map paths are opened and progress is saved.
	 */
	private static void onLevelFinished() {
		if (prologue) {
			prologue = false;
			MenuScreens.selectedLevel = 0;
			setCurrentScreen(21);
			save();
			writeSave();
			return;
		}
		if (playingEnding) {
			onEndingFinished();
			return;
		}
		// Clearing level 1 for the first time resets the equipment and sets upgrade bit 1;
		// clearing level 0 for the first time resets the actor globals.
		if (MenuScreens.selectedLevel == 1 && (MenuScreens.clearedMask & 2) == 0) {
			resetEquipment();
			Actor.upgradeFlags |= 1;
		} else if (MenuScreens.selectedLevel == 0 && (MenuScreens.clearedMask & 1) == 0) {
			Actor.resetGlobals();
		}
		if ((MenuScreens.clearedMask & 1 << MenuScreens.selectedLevel) != 0) {
			cutsceneDone = false;
			inCutscene = false;
			setCurrentScreen(36);
			return;
		}
		MenuScreens.clearedMask |= 1 << MenuScreens.selectedLevel;
		MenuScreens.unlockedMask = 0;
		// Level 1 opens bits 1 and 4 (18), level 3 bits 3 and 6 (72), level 2 or 5 opens bits 2
		// and 9 (516) only once both are cleared (mask 0x24), levels 4 and 6 leave newPaths
		// unchanged, any other level opens its own bit.
		if (MenuScreens.selectedLevel == 1) {
			MenuScreens.newPaths = 18;
		} else if (MenuScreens.selectedLevel == 3) {
			MenuScreens.newPaths = 72;
		} else if (MenuScreens.selectedLevel != 6) {
			if (MenuScreens.selectedLevel != 2 && MenuScreens.selectedLevel != 5) {
				if (MenuScreens.selectedLevel != 4) {
					MenuScreens.newPaths = 1 << MenuScreens.selectedLevel;
				}
			} else if ((MenuScreens.clearedMask & 0x24) == 36) {
				MenuScreens.newPaths = 516;
			}
		}
		MenuScreens.openedPaths |= MenuScreens.newPaths;
		// The test holds only for level 5, which is the only level that reaches assignSlot(21).
		if (MenuScreens.selectedLevel != 2 && MenuScreens.selectedLevel == 5) {
			Actor.assignSlot(21);
		}
		cutsceneDone = false;
		inCutscene = false;
		setCurrentScreen(36);
		save();
		writeSave();
	}

	/**
	 * Marks the level cleared and shows screen 36; nothing is saved here.
	 */
	private static void onEndingFinished() {
		cutsceneDone = false;
		inCutscene = false;
		MenuScreens.clearedMask |= 1 << MenuScreens.selectedLevel;
		MenuScreens.unlockedMask = 0;
		setCurrentScreen(36);
	}

	/**
	 * Activates at load every level actor whose flags have 0x10 set, whether or not it is in view.
	 */
	private static void activateFlaggedActors() {
		for (int i = 0; i < actorCount; i++) {
			int flags = actorFlags[i];
			if ((flags & 0x10) != 0) {
				activateActor(i, false);
			}
		}
	}

	/**
	 * Starts the scene named by stats[2] of level actor 0 and snaps the camera to it; the actors
	 * must already be parsed and their slots initialised.
	 */
	public static void startEvent() {
		Actor actor = activateActor(0, false);
		currentCutscene = actor.stats[2];
		cutsceneTrigger = actor;
		cutsceneFrame = -1;
		inCutscene = true;
		cutsceneDone = false;
		updateCamera(false);
	}

	/**
	 * Resets the per-screen menu state and clears keys, so the press that changed screens is not
	 * seen again by the new screen, and restores the frame time; tick is kept only on screens 8
	 * and 33.
	 */
	public static void setCurrentScreen(int screen) {
		prevScreen = GameScreen.currentScreen;
		GameScreen.currentScreen = screen;
		MenuScreens.creditsScroll = 300;
		loadStep = 0;
		MenuScreens.bgOffsetY = 0;
		MenuScreens.bgOffsetX = 0;
		clearKeys();
		MenuScreens.labelSlide = 0;
		MenuScreens.textScroll = 0;
		frameMs = frameRate;
		MenuScreens.lastChoice = 0;
		MenuScreens.menuRow = 0;
		MenuScreens.menuSub = 0;
		MenuScreens.introStep = 0;
		MenuScreens.textScrollTimer = 0;
		demoMode = false;
		if (screen == 42) {
			demoMode = true;
		}
		MenuScreens.cursorX = 120;
		if (screen == 31) {
			MenuScreens.creditsScroll = 250;
		} else if (screen == 32) {
			MenuScreens.creditsScroll = 0;
		}
		if (screen == 0) {
			tick = 0;
		}
		// Coming from screen 1 the loading tip is 83, level loads of levels 0 and 1 use 81 and 82,
		// and anything else picks one of 83 to 95 inclusive.
		if (screen == 20 && prevScreen == 1) {
			tipIndex = 83;
		} else if (screen == 26) {
			MenuScreens.lastChoice = 0;
			MenuScreens.pageCursor = 0;
			MenuScreens.pageIndex = 0;
		} else if (screen == 21 && MenuScreens.selectedLevel <= 1) {
			if (MenuScreens.selectedLevel == 0) {
				tipIndex = 81;
			} else if (MenuScreens.selectedLevel == 1) {
				tipIndex = 82;
			}
		} else {
			tipIndex = randRange(83, 95);
		}
		// The animated menu sprite is released on every change except to screen 25.
		if (MenuScreens.animatedSprite != null && screen != 25) {
			releaseEffect(MenuScreens.animatedSprite.shellId);
			MenuScreens.animatedSprite = null;
		}
		if (screen == 8) {
			// 1025 is the mask resetSave writes; with nothing cleared it marks a fresh save, which
			// starts the main menu on item 0 instead of 1.
			if (MenuScreens.availableMask == 1025 && MenuScreens.clearedMask == 0) {
				MenuScreens.menuIndex = 0;
			} else {
				MenuScreens.menuIndex = 1;
			}
		} else if (screen != 33) {
			tick = 0;
		}
		if (screen == 33) {
			MenuScreens.menuIndex = 0;
		}
		if (screen == 24) {
			MenuScreens.splashOffset = 0;
			MenuScreens.bgOffsetY = 700;
			MenuScreens.bgOffsetX = -700;
			return;
		}
		if (screen == 23) {
			MenuScreens.splashOffset = 0;
			MenuScreens.bgOffsetY = 0;
			MenuScreens.bgOffsetX = 0;
			// The label slides in from 120 pixels and is sized to the location name strings[68 +
			// mapCursor].
			MenuScreens.labelWidth = EffectTables.font.stringWidth(strings[68 + MenuScreens.mapCursor]);
			MenuScreens.labelSlide = 120;
			return;
		}
		if (screen == 21) {
			return;
		}
		if (screen == 9) {
			return;
		}
		if (screen == 20) {
			MenuScreens.menuIndex = 0;
			return;
		}
		if (screen == 22 || screen == 26) {
			frameMs = 50;
			MenuScreens.buttonFlags = MenuScreens.clearBits(16, MenuScreens.buttonFlags);
		}
	}

	/**
	 * Reads /a.bin: an entry count, then one skipped byte and a level mask per entry, then per
	 * entry a size and that many bytes of sheet data. Mode -2 loads every sheet. Mode -1 loads
	 * only sheets 0, 6, 10 and 15 and those from 17 up that are not loaded yet. Any other mode
	 * loads missing sheets whose mask has the selected level's bit, or whose index is 17 or more.
	 * Sheets not loaded are skipped by their size.
	 */
	private static void loadResourceTable(int mode) throws Exception {
		resourceStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
		resourceCount = resourceStream.readUnsignedShort();
		// The arrays are created only on the first call; the size and mask tables are rebuilt each
		// time.
		if (images == null) {
			images = new Image[resourceCount];
			animations = new Animation[resourceCount];
		}
		if (sheets == null) {
			sheets = new SpriteSheet[resourceCount];
		}
		SpriteSheet.dataSizes = new int[resourceCount];
		SpriteSheet.levelMasks = new long[resourceCount];
		for (int i = 0; i < resourceCount; i++) {
			resourceStream.readByte();
			SpriteSheet.levelMasks[i] = resourceStream.readLong();
		}
		for (int i = 0; i < resourceCount; i++) {
			int size = resourceStream.readUnsignedShort();
			if (mode == -2) {
				SpriteSheet sheet = new SpriteSheet();
				sheets[i] = sheet;
				sheet.load(resourceStream, i);
				SpriteSheet.dataSizes[i] = sheet.dataSize;
			} else if (mode == -1) {
				if (i != 0 && i != 6 && i != 10 && i != 15 && i < 17 || sheets[i] != null) {
					resourceStream.skip(size);
				} else {
					SpriteSheet sheet = new SpriteSheet();
					sheets[i] = sheet;
					sheet.load(resourceStream, i);
					SpriteSheet.dataSizes[i] = sheet.dataSize;
				}
			} else if (sheets[i] == null && ((SpriteSheet.levelMasks[i] & 1 << MenuScreens.selectedLevel) != 0L || i >= 17)) {
				SpriteSheet sheet = new SpriteSheet();
				sheets[i] = sheet;
				sheet.load(resourceStream, i);
				SpriteSheet.dataSizes[i] = sheet.dataSize;
			} else {
				resourceStream.skip(size);
			}
		}
		resourceStream.close();
		resourceStream = null;
	}

	/**
	 * Reads entry 0 of /p<level>.bin: a layer count, then per layer a short width and height in
	 * tiles, two unused bytes and width times height tile bytes; 120 by 20 tiles, for example,
	 * gives 2400 bytes and 1920 by 320 pixels.
	 */
	private static void loadMap(int level) throws Exception {
		DataInputStream stream = openPackage(new StringBuffer().append("/p").append(level).append(".bin").toString(), 0);
		int size = entrySize(0);
		byte[] data = new byte[size];
		stream.readFully(data, 0, size);
		stream.close();
		System.gc();
		int offset = 0;
		layerCount = data[0];
		offset++;
		layers = new byte[layerCount][];
		layerWidths = new int[layerCount];
		layerHeights = new int[layerCount];
		layerPixelWidths = new int[layerCount];
		layerPixelHeights = new int[layerCount];
		for (int layer = 0; layer < layerCount; layer++) {
			layerWidths[layer] = getShort(data, offset);
			offset += 2;
			layerHeights[layer] = getShort(data, offset);
			offset += 2;
			layerPixelWidths[layer] = layerWidths[layer] * 16;
			layerPixelHeights[layer] = layerHeights[layer] * 16;
			// two bytes that are not used
			offset++;
			offset++;
			layers[layer] = new byte[layerWidths[layer] * layerHeights[layer]];
			copyBytes(data, offset, layers[layer]);
			offset += layers[layer].length;
		}
		System.gc();
	}

	/**
	 * Each pass runs a tick, repaints and waits in serviceRepaints for paint to finish, then
	 * yields until frameMs has passed since the frame began; with 70 ms and 20 ms of work it
	 * yields for about 50 ms.
	 */
	public final void run() {
		while (!quitRequested) {
			frameStart = System.currentTimeMillis();
			tickFrame(screenGraphics);
			repaint();
			serviceRepaints();
			// A frame that took more than 3 seconds is handled as if the canvas had been hidden,
			// which moves to the pause screen.
			if (System.currentTimeMillis() - frameStart > 3000L) {
				hideNotify();
			}
			do {
				Thread.yield();
			} while (System.currentTimeMillis() < frameStart + frameMs && System.currentTimeMillis() >= frameStart);
		}
		quit();
	}

	/**
	 * Also called when run() sees quitRequested, which ends the loop.
	 */
	public final void quit() {
		quitRequested = true;
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * Keys are dropped on return so a state queued before hiding is not replayed.
	 */
	public final void showNotify() {
		clearKeys();
	}

	/**
	 * Stops music and moves to screen 64, remembering the screen to resume; if already paused, the
	 * first remembered screen is kept.
	 */
	public final void hideNotify() {
		MenuScreens.stopMusic();
		if (currentScreen != 64) {
			pausedScreen = currentScreen;
			// While a mission is played, the start time becomes elapsed time here.
			if (currentScreen == 9 && missionActive && !demoMode) {
				missionTime = System.currentTimeMillis() - missionTime;
			}
		}
		currentScreen = 64;
	}

	/**
	 * Reads fields in exactly the order save() writes them; an exception stops at that field and
	 * leaves the later ones as they were, and a null saveBytes stops at once.
	 */
	private static void loadSave() {
		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(saveBytes);
			DataInputStream stream = new DataInputStream(bytes);
			for (int i = 0; i < 12; i++) {
				Actor.seenCutscenes[i] = stream.readInt();
			}
			for (int i = 0; i < 7; i++) {
				missionStates[i] = stream.readByte();
			}
			MenuScreens.clearedMask = stream.readInt();
			MenuScreens.unlockedMask = stream.readInt();
			MenuScreens.availableMask = stream.readInt();
			MenuScreens.newPaths = stream.readInt();
			MenuScreens.openedPaths = stream.readInt();
			Actor.level = stream.readByte();
			Actor.energy = stream.readInt();
			Actor.weaponId = stream.readByte();
			Actor.armorId = stream.readByte();
			Actor.helmId = stream.readByte();
			Actor.upgradeFlags = stream.readByte();
			for (int i = 0; i < MenuScreens.weaponSlots.length; i++) {
				MenuScreens.weaponSlots[i] = stream.readByte();
			}
			for (int i = 0; i < 8; i++) {
				MenuScreens.slotValues[0][i] = stream.readByte();
			}
			for (int i = 0; i < 12; i++) {
				MenuScreens.slotValues[1][i] = stream.readByte();
			}
			MenuScreens.cursorSlot = stream.readInt();
			prologue = stream.readBoolean();
			for (int i = 0; i < MenuScreens.starRanks.length; i++) {
				MenuScreens.starRanks[i] = stream.readByte();
			}
			MenuScreens.menuCountA = stream.readInt();
			MenuScreens.idxMenuB = stream.readByte();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Writes to saveBytes only: 12 cutscene masks, 7 mission states, five map masks, level,
	 * energy, four equipment bytes, the weapon slots, 8 and 12 slot values, cursor slot, prologue
	 * flag, star ranks, one int and one byte; writeSave stores it.
	 */
	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			for (int i = 0; i < 12; i++) {
				stream.writeInt(Actor.seenCutscenes[i]);
			}
			for (int i = 0; i < 7; i++) {
				stream.writeByte(missionStates[i]);
			}
			stream.writeInt(MenuScreens.clearedMask);
			stream.writeInt(MenuScreens.unlockedMask);
			stream.writeInt(MenuScreens.availableMask);
			stream.writeInt(MenuScreens.newPaths);
			stream.writeInt(MenuScreens.openedPaths);
			stream.writeByte(Actor.level);
			stream.writeInt(Actor.energy);
			stream.writeByte(Actor.weaponId);
			stream.writeByte(Actor.armorId);
			stream.writeByte(Actor.helmId);
			stream.writeByte(Actor.upgradeFlags);
			for (int i = 0; i < MenuScreens.weaponSlots.length; i++) {
				stream.writeByte(MenuScreens.weaponSlots[i]);
			}
			for (int i = 0; i < 8; i++) {
				stream.writeByte(MenuScreens.slotValues[0][i]);
			}
			for (int i = 0; i < 12; i++) {
				stream.writeByte(MenuScreens.slotValues[1][i]);
			}
			stream.writeInt(MenuScreens.cursorSlot);
			stream.writeBoolean(prologue);
			for (int i = 0; i < MenuScreens.starRanks.length; i++) {
				stream.writeByte(MenuScreens.starRanks[i]);
			}
			stream.writeInt(MenuScreens.menuCountA);
			stream.writeByte(MenuScreens.idxMenuB);
			saveBytes = bytes.toByteArray();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Restores defaults for a new game, keeping only bit 0 of menuCountA, then saves and writes
	 * the record.
	 */
	private static void resetSave() {
		for (int i = 0; i < 12; i++) {
			Actor.seenCutscenes[i] = 0;
		}
		for (int i = 0; i < 7; i++) {
			missionStates[i] = 0;
		}
		MenuScreens.clearedMask = 0;
		MenuScreens.unlockedMask = 0;
		MenuScreens.availableMask = 1025;
		MenuScreens.newPaths = 0;
		MenuScreens.openedPaths = 0;
		Actor.level = 0;
		Actor.energy = 0;
		Actor.weaponId = -1;
		Actor.armorId = -1;
		Actor.helmId = -1;
		Actor.upgradeFlags = 0;
		MenuScreens.cursorSlot = 0;
		for (int i = 0; i < MenuScreens.weaponSlots.length; i++) {
			MenuScreens.weaponSlots[i] = -1;
		}
		for (int i = 0; i < 8; i++) {
			MenuScreens.slotValues[0][i] = -1;
		}
		for (int i = 0; i < 12; i++) {
			MenuScreens.slotValues[1][i] = -1;
		}
		for (int i = 0; i < MenuScreens.starRanks.length; i++) {
			MenuScreens.starRanks[i] = -1;
		}
		if ((MenuScreens.menuCountA & 1) != 0) {
			MenuScreens.menuCountA = 1;
		} else {
			MenuScreens.menuCountA = 0;
		}
		save();
		writeSave();
	}

	/**
	 * On an empty store the current state is saved and added as the first record, which record
	 * stores number 1; failure returns false and may leave saveBytes null.
	 */
	private static boolean openSave() {
		try {
			recordStore = RecordStore.openRecordStore("nw.sav", true);
			if (recordStore.getNumRecords() != 0) {
				saveBytes = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				recordStore = null;
				return true;
			}
			save();
			recordStore.addRecord(saveBytes, 0, saveBytes.length);
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception closing) {
			}
			return false;
		}
	}

	/**
	 * Replaces record 1, or adds it if the store is empty, and closes the store each time.
	 */
	protected static boolean writeSave() {
		try {
			recordStore = RecordStore.openRecordStore("nw.sav", true);
			if (recordStore.getNumRecords() != 0) {
				recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
			} else {
				recordStore.addRecord(saveBytes, 0, saveBytes.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception closing) {
			}
			return false;
		}
	}

	/**
	 * Starts in the prologue with a reset save and level 0 on the map.
	 */
	public static void newGame() {
		playingEnding = false;
		prologue = true;
		resetSave();
		MenuScreens.mapCursor = 0;
		MenuScreens.selectedLevel = 0;
	}

	/**
	 * Clears armour, helm, level and slots, then equips weapon 22 in slot 0.
	 */
	private static void resetEquipment() {
		Actor.armorId = -1;
		Actor.helmId = -1;
		Actor.level = 0;
		for (int i = 0; i < MenuScreens.weaponSlots.length; i++) {
			MenuScreens.weaponSlots[i] = -1;
		}
		for (int i = 0; i < MenuScreens.slotValues[0].length; i++) {
			MenuScreens.slotValues[0][i] = -1;
			MenuScreens.slotValues[1][i] = -1;
		}
		Actor.weaponId = 22;
		MenuScreens.weaponSlots[0] = 22;
	}

	/**
	 * Inclusive of both ends: randRange(83, 95) gives one of 13 values.
	 */
	static int randRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	static byte readByte(DataInputStream stream) throws Exception {
		return stream.readByte();
	}

	static byte readUnsignedByte(DataInputStream stream) throws Exception {
		return (byte) (stream.readByte() & 0xff);
	}

	/**
	 * Big-endian unsigned: bytes 0x01 0x2C give 300.
	 */
	static int readUnsignedShort(DataInputStream stream) throws Exception {
		return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
	}

	/**
	 * The high byte keeps its sign, so bytes 0xFF 0xFE give -2.
	 */
	static short readShort(DataInputStream stream) throws Exception {
		return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
	}

	static int readInt(DataInputStream stream) throws Exception {
		return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
				| (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
	}

	/**
	 * Returns -1 for a null buffer, a range past its end or any read error; bytes read before an
	 * error stay in the buffer.
	 */
	static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
		if (buffer == null) {
			return -1;
		}
		if (offset + length > buffer.length) {
			return -1;
		}
		int count = 0;
		while (count < length) {
			try {
				buffer[offset + count] = stream.readByte();
				count++;
			} catch (Exception e) {
				return -1;
			}
		}
		return count;
	}

	/**
	 * Copies exactly target.length bytes from source at offset.
	 */
	private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
		System.arraycopy(source, offset, target, 0, target.length);
		return target;
	}

	/**
	 * Signed big-endian short from two bytes.
	 */
	private static short getShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
	}

	static short makeShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xff);
	}

	// big-endian value of the given number of bytes
	static int readBigEndian(byte[] data, int offset, int length) {
		// Bytes 00 00 01 00 with length 4 give 256; with length 4 a top bit set gives a negative
		// int.
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = value << 8 | data[offset + i] & 0xff;
		}
		return value;
	}

	/**
	 * Loads entry index of /c.bin into levelData; parseActors reads it next.
	 */
	private static void loadLevelData(int index) throws Exception {
		DataInputStream stream = openPackage("/c.bin", index);
		int size = entrySize(index);
		levelData = new byte[size];
		stream.readFully(levelData, 0, size);
		stream.close();
		System.gc();
	}

	/**
	 * /s.bin holds two tables, each a count, a byte length and that many UTF strings; the first is
	 * read only once and skipped by its byte length afterwards, while the second is re-read on
	 * every call.
	 */
	private static void loadStrings() throws Exception {
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
		short count = stream.readShort();
		int length = stream.readInt();
		if (strings == null) {
			strings = new String[count];
			for (int i = 0; i < count; i++) {
				strings[i] = stream.readUTF();
			}
		} else {
			stream.skip(length);
		}
		short textCount = stream.readShort();
		stream.readInt();
		textStrings = new String[textCount];
		for (int i = 0; i < textCount; i++) {
			textStrings[i] = stream.readUTF();
		}
		stream.close();
	}

	// opens a package file and skips to the start of the given entry
	private static DataInputStream openPackage(String path, int entry) throws Exception {
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		entryCount = stream.readUnsignedShort();
		packageIndex = new byte[entryCount * 4];
		stream.readFully(packageIndex, 0, entryCount * 4);
		int skip = 0;
		if (entry > 0) {
			skip = readBigEndian(packageIndex, (entry - 1) * 4, 4);
		}
		stream.readFully(new byte[skip]);
		return stream;
	}

	/**
	 * levelData starts with a 2-byte actor count; each record begins with a 2-byte length L and
	 * the next starts 6 + L bytes later, so a record at 2 with L = 30 is followed by one at 38;
	 * the cutscene data follows the last record.
	 */
	private static void parseActors() {
		actorCount = readBigEndian(levelData, 0, 2);
		actorOffsets = new int[actorCount];
		int offset = 2;
		actorRects = new short[actorCount * 4];
		actorFlags = new int[actorCount];
		for (int i = 0; i < actorCount; i++) {
			actorOffsets[i] = offset;
			actorFlags[i] = (short) readBigEndian(levelData, offset + 4, 4);
			actorRects[i * 4] = (short) readBigEndian(levelData, offset + 10 + 3 + 1, 2);
			actorRects[i * 4 + 1] = (short) readBigEndian(levelData, offset + 12 + 3 + 1, 2);
			actorRects[i * 4 + 2] = (short) readBigEndian(levelData, offset + 14 + 3 + 1, 2);
			actorRects[i * 4 + 3] = (short) readBigEndian(levelData, offset + 16 + 3 + 1, 2);
			offset += 6 + readBigEndian(levelData, offset, 2);
		}
		parseCutscenes(offset);
	}

	private static byte getByte(byte[] data, int offset) {
		return data[offset];
	}

	/**
	 * Layout per scene: a short length in frames, an actor count, and per actor a short id, a
	 * point count and 8 bytes per point; a count of 0 leaves the tables as resetLevel left them.
	 */
	private static void parseCutscenes(int offset) {
		cutsceneCount = getByte(levelData, offset);
		if (cutsceneCount == 0) {
			return;
		}
		offset++;
		cutsceneLengths = new short[cutsceneCount];
		cutsceneActorCounts = new byte[cutsceneCount];
		cutsceneActors = new short[cutsceneCount][];
		cutscenePaths = new byte[cutsceneCount][][];
		for (int scene = 0; scene < cutsceneCount; scene++) {
			cutsceneLengths[scene] = getShort(levelData, offset);
			offset += 2;
			byte actorsInScene = getByte(levelData, offset);
			offset++;
			cutsceneActorCounts[scene] = actorsInScene;
			cutsceneActors[scene] = new short[actorsInScene];
			cutscenePaths[scene] = new byte[actorsInScene][];
			for (int j = 0; j < actorsInScene; j++) {
				cutsceneActors[scene][j] = getShort(levelData, offset);
				offset += 2;
				byte points = getByte(levelData, offset);
				offset++;
				// eight bytes per path point
				cutscenePaths[scene][j] = new byte[points * 8];
				copyBytes(levelData, offset, cutscenePaths[scene][j]);
				offset += cutscenePaths[scene][j].length;
			}
		}
	}

	/**
	 * With end offsets 100, 250 and 400, entry 0 is 100 bytes long and entry 1 is 150.
	 */
	private static int entrySize(int entry) {
		int start = 0;
		if (entry > 0) {
			start = readBigEndian(packageIndex, (entry - 1) * 4, 4);
		}
		return readBigEndian(packageIndex, entry * 4, 4) - start;
	}

	/**
	 * Copies one level actor's rectangle into the given array and returns it.
	 */
	private static short[] getActorRect(int index, short[] rect) {
		rect[0] = actorRects[index * 4];
		rect[1] = actorRects[index * 4 + 1];
		rect[2] = actorRects[index * 4 + 2];
		rect[3] = actorRects[index * 4 + 3];
		return rect;
	}

	/**
	 * Edges that only touch do not overlap, and a rectangle whose left equals its right never
	 * overlaps anything.
	 */
	private static boolean rectsOverlap(short[] first, short[] second) {
		if (first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1]) {
			return true;
		}
		return false;
	}

	/**
	 * Edges count as inside.
	 */
	static boolean rectContains(short[] rect, int x, int y) {
		if (x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3]) {
			return true;
		}
		return false;
	}

	static boolean pointInRect(int left, int top, int right, int bottom, int x, int y) {
		if (x >= left && x <= right && y >= top && y <= bottom) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the fixed actor pool and its link arrays once.
	 */
	private static void createActors() {
		actors = new Actor[150];
		nextActor = new short[150];
		prevActor = new short[150];
		drawNext = new short[150];
		tempActorIds = new int[150];
		for (int i = 0; i < 150; i++) {
			actors[i] = new Actor();
		}
	}

	/**
	 * Chains shells 0 to 149 in order into the free list, empties the active list, resets every
	 * actor and restores the temporary ids to -shell-256.
	 */
	private static void resetActors() {
		activeActorCount = 0;
		for (int i = 0; i < 150; i++) {
			nextActor[i] = (short) (i + 1);
			prevActor[i] = (short) (i - 1);
			actors[i].slot = -1;
			if (actors[i].sheet != null && (actors[i].sheet.image != null || actors[i].sheet.animation != null)) {
				actors[i].sheet = null;
			}
			actors[i].reset();
			tempActorIds[i] = -i - 256;
			actors[i].target = null;
		}
		prevActor[0] = -1;
		nextActor[149] = -1;
		firstActive = -1;
		firstFree = 0;
	}

	/**
	 * Takes the head of the free list and puts it at the front of the active list. A level id that
	 * already has a shell is refused unless force is set, while negative ids are always allowed.
	 * Actor.tryActivate may still refuse. Returns null when the pool is full or activation fails.
	 */
	static Actor activateActor(int id, boolean force) {
		short shell;
		if ((shell = (short) firstFree) < 0) {
			return null;
		}
		int allowed = id >= 0 && !force && actorShells[id] >= 0 ? 0 : 1;
		if (allowed != 0 && actors[shell].tryActivate(shell, id)) {
			if (id >= 0) {
				actorShells[id] = shell;
			} else {
				// actors without a level id get a temporary negative id
				id = actors[shell].actorId = tempActorIds[shell];
			}
			firstFree = nextActor[shell];
			if (firstFree >= 0) {
				prevActor[firstFree] = -1;
			}
			nextActor[shell] = (short) firstActive;
			if (firstActive >= 0) {
				prevActor[firstActive] = shell;
			}
			firstActive = shell;
			activeActorCount++;
			if (id >= 0) {
				actors[shell].chooseScript();
			}
			return actors[shell];
		}
		return null;
	}

	/**
	 * Undoes activateActor when the actor agrees to release: clears its id mapping or lowers its
	 * temporary id by 256, unlinks it from the active list, mending the head, and pushes it onto
	 * the free list.
	 */
	static Actor deactivateActor(int shell) {
		if (actors[shell].releaseSlot()) {
			int id;
			if ((id = actors[shell].actorId) >= 0) {
				actorShells[id] = -1;
			} else {
				tempActorIds[shell] -= 256;
			}
			if (prevActor[shell] >= 0) {
				nextActor[prevActor[shell]] = nextActor[shell];
			} else {
				firstActive = nextActor[shell];
			}
			if (nextActor[shell] >= 0) {
				prevActor[nextActor[shell]] = prevActor[shell];
			}
			prevActor[shell] = -1;
			nextActor[shell] = (short) firstFree;
			if (firstFree >= 0) {
				prevActor[firstFree] = (short) shell;
			}
			firstFree = shell;
			activeActorCount--;
			actors[shell].reset();
			return actors[shell];
		}
		return null;
	}

	/**
	 * A temporary id for shell 3 starts at -259, and 259 & 0xff gives 3; after one release it is
	 * -515, which still maps to shell 3 but no longer equals the stored id, so the old id returns
	 * -1.
	 */
	static int findShell(int id) {
		if (id >= 0) {
			return actorShells[id];
		}
		int shell = -id & 0xff;
		if (id == tempActorIds[shell]) {
			return shell;
		}
		return -1;
	}

	/**
	 * An inactive level actor is forced active on request; a stale temporary id gives null.
	 */
	static Actor getActor(int id) {
		int shell;
		if ((shell = findShell(id)) < 0) {
			if (id >= 0) {
				return activateActor(id, true);
			}
			return null;
		}
		return actors[shell];
	}

	/**
	 * 256 by 320 pixels holds the 16 columns and 20 rows that scrollTiles keeps, one column more
	 * than the 240-pixel screen shows.
	 */
	private static void createTileBuffer() {
		bufferWidth = 256;
		bufferHeight = 320;
		if (tileBuffer == null) {
			tileBuffer = Image.createImage(bufferWidth, bufferHeight);
		}
		tileGraphics = tileBuffer.getGraphics();
	}

	// redraws the tile columns and rows that scrolled into view
	private static void scrollTiles(int x, int y) {
		boolean redraw = GameScreen.redrawTiles;
		GameScreen.redrawTiles = false;
		int left = x / 16;
		int right = left + 15;
		int top = y / 16;
		int bottom = top + 19;
		if (redraw) {
			drawTiles(left, top, right, bottom);
			tileLeft = left;
			tileTop = top;
			tileRight = right;
			tileBottom = bottom;
		}
		if (tileLeft != left || tileRight != right) {
			int from;
			int to;
			if (tileLeft < left) {
				from = tileRight + 1;
				to = right;
			} else {
				from = left;
				to = tileLeft - 1;
			}
			drawTiles(from, top, to, bottom);
			tileLeft = left;
			tileRight = right;
		}
		if (tileTop != top || tileBottom != bottom) {
			int from;
			int to;
			if (tileTop < top) {
				from = tileBottom + 1;
				to = bottom;
			} else {
				from = top;
				to = tileTop - 1;
			}
			drawTiles(left, from, right, to);
			tileTop = top;
			tileBottom = bottom;
		}
	}

	// draws the wrapping tile buffer, split where it wraps around
	private static void drawTileBuffer(Graphics graphics, int x, int y) {
		if (!tilesVisible) {
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			return;
		}
		int startX = x % bufferWidth;
		int startY = y % bufferHeight;
		int endX = (x + 240) % bufferWidth;
		int endY = (y + 320) % bufferHeight;
		if (endX > startX) {
			if (endY > startY) {
				drawBufferPart(graphics, startX, startY, 240, 320, 0, 0);
				return;
			}
			drawBufferPart(graphics, startX, startY, 240, 320 - endY, 0, 0);
			drawBufferPart(graphics, startX, 0, 240, endY, 0, 320 - endY);
			return;
		}
		if (endY > startY) {
			drawBufferPart(graphics, startX, startY, 240 - endX, 320, 0, 0);
			drawBufferPart(graphics, 0, startY, endX, 320, 240 - endX, 0);
			return;
		}
		drawBufferPart(graphics, startX, startY, 240 - endX, 320 - endY, 0, 0);
		drawBufferPart(graphics, startX, 0, 240 - endX, endY, 0, 320 - endY);
		drawBufferPart(graphics, 0, startY, endX, 320 - endY, 240 - endX, 0);
		drawBufferPart(graphics, 0, 0, endX, endY, 240 - endX, 320 - endY);
	}

	/**
	 * Clips to the target area and offsets the whole buffer so the source region lands there.
	 */
	private static void drawBufferPart(Graphics graphics, int sourceX, int sourceY, int width, int height, int targetX, int targetY) {
		graphics.setClip(targetX, targetY, width, height);
		graphics.drawImage(tileBuffer, targetX - sourceX, targetY - sourceY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clamps the range to layer 0, clears each cell with the buffer's current colour, then draws
	 * every layer but 2; a tile byte's bit 7 flips it and its low 7 bits pick the frame, 127
	 * meaning empty, so 0x85 is frame 5 flipped.
	 */
	private static void drawTiles(int left, int top, int right, int bottom) {
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (right >= layerWidths[0]) {
			right = layerWidths[0] - 1;
		}
		if (bottom >= layerHeights[0]) {
			bottom = layerHeights[0] - 1;
		}
		int bufferY = top * 16 % bufferHeight;
		for (int row = top; row <= bottom; row++) {
			int bufferX = left * 16 % bufferWidth;
			for (int column = left; column <= right; column++) {
				tileGraphics.setClip(bufferX, bufferY, 16, 16);
				tileGraphics.fillRect(bufferX, bufferY, 16, 16);
				// layer 2 holds collision data and is not drawn
				for (int layer = 0; layer < layerCount; layer++) {
					if (layer != 2) {
						int index = layerWidths[layer] * row + column;
						int tile = layers[layer][index] & 0xff;
						int flip = 0;
						if ((tile & 0x80) != 0) {
							flip = 2;
						}
						int frame;
						if ((frame = tile & 0x7f) != 127) {
							try {
								tileSets[layer].draw(tileGraphics, frame, bufferX, bufferY, flip, Graphics.TOP | Graphics.LEFT);
							} catch (Exception e) {}
						}
					}
				}
				bufferX += 16;
				if (bufferX >= bufferWidth) {
					bufferX -= bufferWidth;
				}
			}
			bufferY += 16;
			if (bufferY >= bufferHeight) {
				bufferY -= bufferHeight;
			}
		}
	}

	/**
	 * Marks every level actor inactive, resets the camera bounds and restarts tick; in demo mode
	 * no tile redraw is requested.
	 */
	private static void initActorSlots() {
		if (!demoMode) {
			redrawTiles = true;
		}
		actorShells = null;
		actorShells = new short[actorCount];
		for (int i = 0; i < actorCount; i++) {
			actorShells[i] = -1;
		}
		resetCameraLimits();
		tick = 0;
	}

	/**
	 * Runs one world step: scene skip keys, actor updates, scene timing, actors entering or
	 * leaving view, effects, camera, tile scrolling, the crowd balance and the mission check.
	 */
	private static void updateWorld() {
		// Outside the demo the bit for key code -6 skips a running scene and other keys are
		// dropped, except presses of the 1048576 bit during a dialog; in the demo 1245184 combines
		// the bits for codes -5 or 53, -7 and -6.
		if ((inCutscene || inDialog) && cutsceneReady) {
			if (demoMode) {
				if (isPressed(1245184) && tick > 10) {
					clearKeys();
					skipCutscene();
				}
			} else if (isPressed(65536)) {
				clearKeys();
				skipCutscene();
			} else if (!inDialog || !isPressed(1048576)) {
				clearKeys();
			}
		}
		for (int shell = firstActive; shell >= 0; shell = drawCursor) {
			drawCursor = nextActor[shell];
			Actor actor = actors[shell];
			// During a scene only actors given a path index move, along their paths; the rest
			// stand still.
			if (inCutscene) {
				if (actor.spriteIndex >= 0) {
					actor.followPath();
				}
			} else if (!inCutscene) {
				actor.update();
			}
		}
		Actor.alertTimer++;
		// Frame -1 starts the scene; afterwards the scene time grows by 3 and the frame by 1 until
		// the scene length is reached.
		if (currentCutscene >= 0) {
			if (cutsceneFrame < 0) {
				beginCutscene();
			} else {
				cutsceneTime += 3;
				cutsceneFrame++;
				if (cutsceneFrame >= cutsceneLengths[currentCutscene]) {
					endCutscene();
				}
			}
		}
		// activate actors entering the view and release those leaving it
		for (int i = 0; i < actorCount; i++) {
			int flags = actorFlags[i];
			short shell;
			if ((shell = actorShells[i]) < 0) {
				// An inactive actor is activated when flag 8 is set and flags 4 and 0x200 are
				// clear, and either flag 0x10 is set or its rectangle overlaps the view, the
				// latter held back for flag 0x40 while a scene runs.
				if (((flags & 0x10) != 0 || (!inCutscene || cutsceneDone || (flags & 0x40) == 0) && rectsOverlap(viewRect, getActorRect(i, Actor.tempRect))) && (flags & 4) == 0
						&& (flags & 0x200) == 0 && (flags & 8) != 0) {
					activateActor(i, false);
				}
			} else if (!inCutscene && !inDialog && (flags & 0x10) == 0 && !rectsOverlap(viewRect, getActorRect(i, Actor.tempRect)) && (flags & 0x20) == 0) {
				deactivateActor(shell);
			}
		}
		if (!demoMode) {
			updateEffects();
		}
		updateCamera(true);
		if (!demoMode) {
			// Only the horizontal position is scrolled; the vertical tile window stays at the top.
			scrollTiles(cameraX, 0);
		}
		if (Actor.player != null && TileMap.maps != null) {
			TileMap.maps[0].update();
		}
		// Every 30 frames, when at least three actors were counted and the sides differ by more
		// than one, the shift is half the difference: 5 right and 1 left give 2.
		if (Actor.countRight + Actor.countLeft >= 3 && tick % 30 == 0 && Math.abs(Actor.countRight - Actor.countLeft) > 1) {
			Actor.crowdShift = (Actor.countRight - Actor.countLeft) / 2;
		}
		Actor.countLeft = 0;
		Actor.countRight = 0;
		if (missionActive && !demoMode) {
			checkMission();
		}
	}

	/**
	 * Level 10 draws no tiles. Active actors with a depth of 0 or more are inserted into the
	 * drawNext list in rising depth order. An actor is placed before those of equal depth already
	 * in the list: depths seen as 5, 3 and 5 draw in the order 3, the second 5, the first 5. Bit 2
	 * of drawFlags hides an actor.
	 */
	static void drawWorld(Graphics graphics) {
		if (MenuScreens.selectedLevel != 10) {
			if (cameraY < 0) {
				cameraY = 0;
			}
			drawTileBuffer(graphics, cameraX, cameraY);
		}
		if (MenuScreens.transitionFrame < MenuScreens.transitionLength && (MenuScreens.transitionType == 5 || MenuScreens.transitionType == 9 || MenuScreens.transitionType == 7)) {
			MenuScreens.drawFade(MenuScreens.transitionFrame, MenuScreens.transitionLength, MenuScreens.transitionType, graphics);
		}
		// sort the active actors by depth into a linked list
		int head = -1;
		for (int shell = firstActive; shell >= 0; shell = nextActor[shell]) {
			int depth;
			if ((depth = actors[shell].depth) >= 0) {
				int next = head;
				int prev = -1;
				for (; next >= 0 && actors[next].depth < depth; next = drawNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = shell;
				} else {
					drawNext[prev] = (short) shell;
				}
				drawNext[shell] = (short) next;
			}
		}
		drawCursor = head;
		while (drawCursor >= 0) {
			if ((actors[drawCursor].drawFlags & 2) == 0) {
				actors[drawCursor].render(graphics);
			}
			drawCursor = drawNext[drawCursor];
		}
	}

	/**
	 * Same depth-sorted actor drawing as drawWorld, on a black screen and without tiles.
	 */
	private static void drawDemo(Graphics graphics) {
		MenuScreens.drawBlackScreen(graphics);
		if (MenuScreens.transitionFrame < MenuScreens.transitionLength && (MenuScreens.transitionType == 5 || MenuScreens.transitionType == 9 || MenuScreens.transitionType == 7)) {
			MenuScreens.drawFade(MenuScreens.transitionFrame, MenuScreens.transitionLength, MenuScreens.transitionType, graphics);
		}
		int head = -1;
		for (int shell = firstActive; shell >= 0; shell = nextActor[shell]) {
			int depth;
			if ((depth = actors[shell].depth) >= 0) {
				int next = head;
				int prev = -1;
				for (; next >= 0 && actors[next].depth < depth; next = drawNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = shell;
				} else {
					drawNext[prev] = (short) shell;
				}
				drawNext[shell] = (short) next;
			}
		}
		drawCursor = head;
		while (drawCursor >= 0) {
			if ((actors[drawCursor].drawFlags & 2) == 0) {
				actors[drawCursor].render(graphics);
			}
			drawCursor = drawNext[drawCursor];
		}
		if (MenuScreens.transitionFrame < MenuScreens.transitionLength && MenuScreens.transitionType != 5 && MenuScreens.transitionType != 9 && MenuScreens.transitionType != 7) {
			MenuScreens.drawFade(MenuScreens.transitionFrame, MenuScreens.transitionLength, MenuScreens.transitionType, graphics);
		}
	}

	// counts the met mission rules; a broken rule sets the result to -5
	private static void checkMission() {
		// Runs every frame while a mission is active, so rules that need levelEnding pass only at
		// the end; bit 1 count target, 8 time limit at any moment, 0x20 unhurt, 0x40 no charge, 2
		// finished in time, 0x10 kills above slot 2; with three rules, a failed first rule leaves
		// -5 + 2 = -3 and the mission fails.
		int passed = 0;
		int rules = 0;
		if ((missionData[1] & 1) != 0) {
			rules++;
			if (missionCount >= missionData[missionTargetSlot]) {
				passed++;
			} else if (missionCount < missionData[missionTargetSlot] && levelEnding) {
				passed = -5;
			}
		}
		if ((missionData[1] & 8) != 0) {
			rules++;
			if (System.currentTimeMillis() - missionTime <= missionData[missionTimeSlot] * 1000) {
				passed++;
			} else {
				passed = -5;
			}
		}
		if ((missionData[1] & 0x20) != 0) {
			rules++;
			if (!playerHurt && levelEnding) {
				passed++;
			} else if (levelEnding) {
				passed = -5;
			}
		}
		if ((missionData[1] & 0x40) != 0) {
			rules++;
			if (!chargeUsed && levelEnding) {
				passed++;
			} else if (chargeUsed) {
				passed = -5;
			}
		}
		if ((missionData[1] & 2) != 0) {
			rules++;
			if (System.currentTimeMillis() - missionTime <= missionData[missionTimeSlot] * 1000 && levelEnding) {
				passed++;
			} else if (System.currentTimeMillis() - missionTime > missionData[missionTimeSlot] * 1000) {
				passed = -5;
			}
		}
		if ((missionData[1] & 0x10) != 0) {
			rules++;
			if (MenuScreens.killCount > missionData[2]) {
				passed++;
			} else if (levelEnding && MenuScreens.killCount < missionData[2]) {
				passed = -5;
			}
		}
		if (passed == rules) {
			grantMissionReward();
			endMission();
			setCurrentScreen(38);
			return;
		}
		if (passed <= -1) {
			endMission();
			setCurrentScreen(39);
		}
	}

	/**
	 * Reward code -2 sets upgrade bit 4, -1 bit 8, -3 opens menu bit 0x40 and path bit 0x20, and 0
	 * or more is passed to assignSlot; the mission is then marked 2.
	 */
	private static void grantMissionReward() {
		if (missionData[missionRewardSlot] == -2) {
			Actor.upgradeFlags |= 4;
		} else if (missionData[missionRewardSlot] == -1) {
			Actor.upgradeFlags |= 8;
		} else if (missionData[missionRewardSlot] == -3) {
			MenuScreens.availableMask |= 0x40;
			MenuScreens.openedPaths |= 0x20;
		} else if (missionData[missionRewardSlot] >= 0) {
			Actor.assignSlot(missionData[missionRewardSlot]);
		}
		missionStates[missionIndex] = 2;
	}

	/**
	 * Maps the level to its mission number, marks that mission discovered with an effect the first
	 * time, and shows screen 40 only when no mission had been discovered before this call.
	 */
	public static void discoverMission() {
		int mission = -1;
		switch (MenuScreens.selectedLevel) {
			case 2:
				mission = 1;
				break;
			case 3:
				mission = 2;
				break;
			case 4:
				mission = 3;
				break;
			case 5:
				mission = 0;
				break;
			case 7:
				mission = 5;
				break;
			case 8:
				mission = 6;
				break;
			case 9:
				mission = 4;
				break;
			default:
				break;
		}
		int known = 0;
		for (int i = 0; i < missionStates.length; i++) {
			if (missionStates[i] != 0) {
				known++;
			}
		}
		if (missionStates[mission] == 0) {
			missionStates[mission] = 1;
			spawnEffect(-1, 45, -mission - 1, 8, 80, 48, 0, false);
		}
		if (known == 0) {
			setCurrentScreen(40);
		}
	}

	/**
	 * Also clears playingEnding.
	 */
	public static void endMission() {
		missionActive = false;
		playingEnding = false;
	}

	/**
	 * Copies row index of missionTable, six ints, so index 2 reads entries 12 to 17, and selects
	 * the mission's level.
	 */
	public static void startMission(int index) {
		System.arraycopy(EffectTables.missionTable, index * missionSize, missionData, 0, missionSize);
		GameScreen.missionIndex = index;
		MenuScreens.selectedLevel = missionData[missionLevelSlot];
		missionActive = true;
		playerHurt = false;
		chargeUsed = false;
	}

	/**
	 * Bounds are opened to the full range, following is restored and the horizontal lock cleared.
	 */
	private static void resetCameraLimits() {
		minCameraY = 0;
		maxCameraY = Integer.MAX_VALUE;
		minCameraX = 0;
		maxCameraX = Integer.MAX_VALUE;
		followX = 0;
		followY = 0;
		fixedCameraX = -1;
		fixedCameraY = -1;
		clearCameraLock();
	}

	private static void clearCameraLock() {
		lockLeft = -1;
		lockRight = -1;
	}

	/**
	 * Computes the camera from the player, the scene trigger or the free view centre, clamps it to
	 * the map, the limit actors and the one-shot and lock bounds, then derives viewRect and the
	 * view centre. Follow and fixed targets are reset at the end, so callers must set them again
	 * every frame.
	 */
	static void updateCamera(boolean smooth) {
		if (autoScroll) {
			// During auto-scroll the player is held between 10 pixels right of the camera and its
			// right edge; each push from the left is counted.
			if ((Actor.player.posX >> 8) - 10 <= cameraX) {
				Actor.player.posX = cameraX + 10 << 8;
				Actor.player.scrollPush++;
			} else if (Actor.player.posX >> 8 >= cameraX + 240) {
				Actor.player.posX = cameraX + 240 << 8;
			}
		}
		int targetX;
		int targetY;
		if (!cutsceneDone && (inCutscene || inDialog)) {
			targetX = followX < 0 ? fixedCameraX : (cutsceneTrigger.posX >> 8) + Actor.viewOffsetX;
			targetY = followY < 0 ? fixedCameraY : (cutsceneTrigger.posY >> 8) + Actor.viewOffsetY;
		} else {
			int centerY;
			if (freeCamera) {
				targetX = viewCenterX;
				centerY = GameScreen.viewCenterY;
			} else {
				// Drift accumulates only while no horizontal shift is set, frames remain and
				// auto-scroll is off.
				if (cameraShiftX == 0 && driftFrames >= 0 && !autoScroll) {
					drift += driftStep;
					driftFrames--;
				}
				targetX = followX < 0 ? fixedCameraX : (Actor.player.posX >> 8) + Actor.viewOffsetX + drift;
				centerY = followY < 0 ? fixedCameraY : (Actor.player.posY >> 8) + Actor.viewOffsetY + cameraShiftY;
			}
			targetY = centerY;
		}
		if (cutsceneDone) {
			smooth = false;
		}
		// A player facing right sits 80 pixels from the left of the view, facing left 160; in
		// scenes the target is centred at 120.
		if (!inCutscene && !inDialog) {
			if (Actor.player != null) {
				if (!Actor.player.facingLeft) {
					targetX -= 80;
				} else if (Actor.player.facingLeft) {
					targetX -= 160;
				}
			}
		} else {
			targetX -= 120;
		}
		if (targetX <= 0) {
			targetX = 0;
		}
		int newX;
		if ((newX = targetX + cameraShiftX) >= layerPixelWidths[0] - 240) {
			newX = layerWidths[0] * 16 - 240;
			atRightEdge = true;
		} else {
			atRightEdge = false;
		}
		int top;
		// The vertical target sits 256 pixels below the top of the view, and the view is clamped
		// to the map.
		if ((top = targetY - 256) <= 0) {
			top = 0;
		}
		int newY;
		if ((newY = top + cameraShiftY) >= layerPixelHeights[0] - 320) {
			newY = layerHeights[0] * 16 - 320;
		}
		// Limit actors 0 to 3 bound the view on the left, top, right and bottom; the left and
		// right ones apply only outside scenes.
		if (!inCutscene && !inDialog) {
			if (!inCutscene && Actor.limits[2] != null && newX >= (Actor.limits[2].posX >> 8) - 240) {
				newX = (Actor.limits[2].posX >> 8) - 240;
				atRightEdge = true;
			}
			if (!inCutscene && Actor.limits[0] != null && newX <= Actor.limits[0].posX >> 8) {
				newX = Actor.limits[0].posX >> 8;
			}
		}
		if (Actor.limits[3] != null && newY >= (Actor.limits[3].posY >> 8) - 320) {
			newY = (Actor.limits[3].posY >> 8) - 320;
		}
		if (Actor.limits[1] != null && newY <= Actor.limits[1].posY >> 8) {
			newY = Actor.limits[1].posY >> 8;
		}
		if (!inCutscene && !inDialog) {
			// Speed is the remaining distance plus the last speed, divided by 4 and capped at 30:
			// from 0 towards 100 the camera reaches 25, 50 and 68 on the first three frames.
			if (smooth) {
				cameraSpeedX = newX - cameraX + cameraSpeedX;
				cameraSpeedY = newY - cameraY + cameraSpeedY;
				cameraSpeedX /= 4;
				cameraSpeedY /= 4;
				if (!inCutscene) {
					if (cameraSpeedX < -30) {
						cameraSpeedX = -30;
					}
					if (cameraSpeedX > 30) {
						cameraSpeedX = 30;
					}
				} else {
					if (cameraSpeedX < -20000) {
						cameraSpeedX = -20000;
					}
					if (cameraSpeedX > 20000) {
						cameraSpeedX = 20000;
					}
				}
				if (!autoScroll) {
					cameraX += cameraSpeedX;
				}
				cameraY += cameraSpeedY;
			} else {
				if (!autoScroll) {
					cameraX = newX;
				}
				cameraY = newY;
				cameraSpeedX = 0;
				cameraSpeedY = 0;
			}
		} else {
			cameraX = newX;
			cameraY = newY;
		}
		// Auto-scroll adds 3 pixels per frame until the map end or autoScrollEnd is reached, then
		// stops and records autoScrollMin so the camera never returns left of it.
		if (autoScroll) {
			if (cameraX + 240 < layerWidths[0] * 16 - 1) {
				if (autoScrollEnd != 0) {
					if (cameraX + 240 < autoScrollEnd) {
						cameraX += 3;
					} else {
						autoScroll = false;
						autoScrollMin = cameraX;
					}
				} else {
					cameraX += 3;
				}
			} else {
				autoScroll = false;
				autoScrollMin = cameraX;
			}
		}
		// The bounds keep the view centre inside them once: minCameraY 400 puts cameraY at 240 and
		// the bound is cleared.
		if (cameraY + 160 < minCameraY) {
			cameraY = minCameraY - 160;
			minCameraY = 0;
		}
		if (cameraY + 160 > maxCameraY) {
			cameraY = maxCameraY - 160;
			maxCameraY = Integer.MAX_VALUE;
		}
		if (cameraX + 120 < minCameraX) {
			cameraX = minCameraX - 120;
			minCameraX = 0;
		}
		if (cameraX + 120 > maxCameraX) {
			cameraX = maxCameraX - 120;
			maxCameraX = Integer.MAX_VALUE;
		}
		// While locked, the camera stays at or right of lockLeft, keeps last frame's x when its
		// right edge reaches lockRight, the player is clamped to the range and the view rises 10
		// pixels.
		if (lockLeft != -1 && lockRight != -1) {
			if (cameraX <= lockLeft) {
				cameraX = lockLeft;
			}
			if (cameraX + 240 >= lockRight) {
				cameraX = lastCameraX;
			}
			if (Actor.player.posX >> 8 <= lockLeft) {
				Actor.player.posX = lockLeft << 8;
			}
			if (Actor.player.posX >> 8 >= lockRight) {
				Actor.player.posX = lockRight << 8;
			}
			cameraY -= 10;
		}
		lastCameraX = cameraX;
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 240);
		viewRect[3] = (short) (cameraY + 320);
		viewCenterX = cameraX + 120;
		GameScreen.viewCenterY = cameraY + 160;
		followX = 0;
		followY = 0;
		fixedCameraX = -1;
		fixedCameraY = -1;
		if (autoScrollMin != 0 && cameraX <= autoScrollMin) {
			cameraX = autoScrollMin;
		}
	}

	/**
	 * Clears the path index of every active actor and releases those a scene removes, then
	 * activates each scene actor if needed, gives it its index in the scene list and places it on
	 * the first point of its path.
	 */
	private static void beginCutscene() {
		int shell = firstActive;
		int next = firstActive;
		while (next >= 0) {
			// The next shell is read before any release, because deactivateActor moves the shell
			// to the free list and rewrites its link.
			next = nextActor[shell];
			actors[shell].spriteIndex = -1;
			if (actors[shell].kind == 17) {
				if (actors[shell].action == 33) {
					deactivateActor(shell);
					Actor.alertState = 0;
					Actor.alertTimer = 0;
					MenuScreens.transitionLength = 0;
					Actor.alertValue = 0;
				} else if (actors[shell].action == 34) {
					deactivateActor(shell);
				}
			} else if (actors[shell].kind > 0 && actors[shell].kind <= 11 && actors[shell].stats[8] == -1) {
				deactivateActor(shell);
			}
			shell = next;
		}
		if (Actor.linkedActor != null) {
			deactivateActor(Actor.linkedActor.slot);
		}
		if (Actor.heldActor != null) {
			deactivateActor(Actor.heldActor.slot);
		}
		cutsceneFrame = 0;
		cutsceneTime = 0;
		for (int i = 0; i < cutsceneActorCounts[currentCutscene]; i++) {
			short id = cutsceneActors[currentCutscene][i];
			Actor actor = getActor(id);
			actor.spriteIndex = i;
			actor.keyFrameIndex = 0;
			actor.followPath();
		}
		cutsceneFrame = 1;
		cutsceneTime = 3;
		Actor.alertState = 0;
		Actor.alertTimer = 0;
		MenuScreens.transitionLength = 0;
		Actor.alertValue = 0;
		cutsceneReady = true;
	}

	/**
	 * Removes the scene actors from their paths, places the player on the last point of its own
	 * path, then either chains into the scene or dialog named by the trigger's next actor or ends
	 * the sequence and sets cutsceneDone.
	 */
	private static void endCutscene() {
		for (int i = 0; i < GameScreen.cutsceneActorCounts[currentCutscene]; i++) {
			short id = cutsceneActors[currentCutscene][i];
			Actor actor;
			if ((actor = getActor(id)) == Actor.player) {
				// move the player to the last point of its path
				byte[] path = cutscenePaths[currentCutscene][i];
				// With 3 points the last starts at byte 16; bytes 3 to 4 of a point hold x and
				// bytes 5 to 6 hold y in pixels, shifted into 8.8 fixed point.
				int pointCount = path.length / 8;
				int last = (pointCount - 1) * 8;
				Actor.player.posX = makeShort(path[last + 3], path[last + 3 + 1]) << 8;
				Actor.player.posY = makeShort(path[last + 5], path[last + 5 + 1]) << 8;
				Actor.player.moveFlags |= 1;
			}
			actor.spriteIndex = -1;
		}
		if (cutsceneTrigger.slot >= 0 && cutsceneTrigger.stats[0] >= 0) {
			inCutscene = false;
			int[] seen = Actor.seenCutscenes;
			int level = MenuScreens.selectedLevel;
			// Each level keeps a bitmask of seen scenes, and the trigger's scene number stats[2]
			// picks the bit.
			seen[level] = (int) (seen[level] | 1L << cutsceneTrigger.stats[2]);
			Actor next = getActor(cutsceneTrigger.stats[0]);
			deactivateActor(cutsceneTrigger.slot);
			if ((Actor.seenCutscenes[MenuScreens.selectedLevel] & 1L << next.stats[2]) == 0L) {
				currentCutscene = next.stats[2];
				cutsceneTrigger = null;
				cutsceneTrigger = next;
				cutsceneFrame = -1;
				// numbers from 20 up are dialogs
				if (currentCutscene >= 20) {
					inDialog = true;
					MenuScreens.dialogPage = next.stats[3];
					MenuScreens.lastPage = next.stats[4];
					currentCutscene = -1;
					cutsceneReady = false;
					inCutscene = false;
				} else {
					inCutscene = true;
				}
				updateCamera(false);
				return;
			}
		} else {
			currentCutscene = -1;
			cutsceneFrame = -1;
			cutsceneReady = false;
			inCutscene = false;
			cutsceneDone = true;
		}
	}

	/**
	 * Runs world steps without drawing until no scene runs, or until a chained scene waits at
	 * frame -1.
	 */
	private static void skipCutscene() {
		while (currentCutscene >= 0 && cutsceneFrame >= 0) {
			updateWorld();
		}
	}

	/**
	 * Shares the class lock with pushKeys and popKeys, which the key callbacks and the frame loop
	 * call.
	 */
	static synchronized void clearKeys() {
		keysCur = 0;
		keysPressed = 0;
		keysRepeat = 0;
		keysLast = 0;
		repeatCount = 0;
		keysHeld = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	/**
	 * The queue counts as full when the tail is one behind the head, so a sixth state is dropped.
	 */
	private static synchronized boolean pushKeys(int keys) {
		if ((keyQueueTail + 1) % 6 == keyQueueHead) {
			return false;
		}
		keyQueue[keyQueueTail] = keys;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	/**
	 * With nothing queued the current held state is returned, so held keys stay held.
	 */
	private static synchronized int popKeys() {
		if (keyQueueTail == keyQueueHead) {
			return keysHeld;
		}
		int keys = keyQueue[keyQueueHead];
		keyQueueHead = (keyQueueHead + 1) % 6;
		return keys;
	}

	/**
	 * A key pressed again within 3 frames of its last press is a double tap for one frame: pressed
	 * at frame 0, released at 1 and pressed at 2 gives repeatCount 2, and the tap is reported.
	 */
	private static void updateKeys() {
		int keys = popKeys();
		keysPressed = ~keysCur & keys;
		keysCur = keys;
		repeatCount++;
		if (keysPressed != 0) {
			if (keysLast != 0 && repeatCount < 4 && keysLast == keysPressed) {
				keysRepeat = keysPressed;
				keysLast = 0;
				return;
			}
			repeatCount = 0;
			keysRepeat = 0;
			keysLast = keysPressed;
			return;
		}
		if (keysRepeat != 0) {
			keysRepeat = 0;
		}
	}

	static boolean isHeld(int mask) {
		if ((keysCur & mask) != 0) {
			return true;
		}
		return false;
	}

	static boolean anyPressed() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	static boolean isDoubleTapped(int mask) {
		if ((keysRepeat & mask) != 0) {
			return true;
		}
		return false;
	}

	static boolean isPressed(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Codes 48 to 57 are the characters '0' to '9', 42 is '*' and 35 is '#'; 2, 4, 6, 8 and 5
	 * share bits with the negative codes -1 to -5.
	 */
	private static int mapKey(int keyCode) {
		switch (keyCode) {
			case -7:
				return 131072;
			case -6:
				return 65536;
			case -5:
			case 53:
				return 1048576;
			case -4:
			case 54:
				return 8;
			case -3:
			case 52:
				return 4;
			case -2:
			case 56:
				return 2;
			case -1:
			case 50:
				return 1;
			case 35:
				return 32768;
			case 42:
				return 16384;
			case 48:
				return 16;
			case 49:
				return 32;
			case 51:
				return 128;
			case 55:
				return 2048;
			case 57:
				return 8192;
			default:
				return 0;
		}
	}

	/**
	 * Queues the whole held state after each change, so the frame loop sees a press and release as
	 * separate frames.
	 */
	protected final void keyPressed(int keyCode) {
		int mask = mapKey(keyCode);
		keysHeld |= mask;
		pushKeys(keysHeld);
	}

	protected final void keyReleased(int keyCode) {
		keysHeld &= ~mapKey(keyCode);
		pushKeys(keysHeld);
	}

	/**
	 * Reads layer 2; any cell outside the map gives 10.
	 */
	public static int getTile(int column, int row) {
		int index;
		if ((index = tileIndex(column, row)) < 0) {
			return 10;
		}
		return layers[2][index];
	}

	private static int tileIndex(int column, int row) {
		if (column >= 0 && column < layerWidths[2] && row >= 0 && row < layerHeights[2]) {
			return row * layerWidths[2] + column;
		}
		return -1;
	}

	/**
	 * Positions are 8.8 fixed point: x 10240 is 40 pixels, which is tile column 2.
	 */
	public static int getTileAt(int x, int y) {
		return getTile((x >> 8) / 16, (y >> 8) / 16);
	}

	static void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	/**
	 * Requests a collection, then yields up to 10 times, stopping early once free memory reads
	 * lower than before the request.
	 */
	private static void collectGarbage() {
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.gc();
		for (int i = 0; i < 10; i++) {
			Thread.yield();
			if (Runtime.getRuntime().freeMemory() < freeMemory) {
				return;
			}
		}
	}

	/**
	 * Creates the effect pool once and marks every slot free.
	 */
	private static void createEffects() {
		nextEffect = new short[150];
		prevEffect = new short[150];
		lastEffect = 0;
		firstEffect = -1;
		effectCount = 0;
		effectUsed = new short[150];
		for (int i = 0; i < 150; i++) {
			effects[i] = new Effect();
		}
		for (int i = 0; i < 150; i++) {
			effects[i].shellId = i;
			effectUsed[i] = -1;
			nextEffect[i] = (short) (i + 1);
			prevEffect[i] = (short) (i - 1);
		}
	}

	/**
	 * Resets every effect and empties the list; the shared effect references are dropped, so
	 * spawnEffect creates them anew.
	 */
	private static void resetEffects() {
		actionEffect = null;
		counterEffect = null;
		markerEffect = null;
		nextEffect = new short[150];
		prevEffect = new short[150];
		lastEffect = 0;
		firstEffect = -1;
		effectCount = 0;
		effectUsed = new short[150];
		for (int i = 0; i < 150; i++) {
			effects[i].reset();
			effects[i].shellId = i;
			effectUsed[i] = -1;
			nextEffect[i] = (short) (i + 1);
			prevEffect[i] = (short) (i - 1);
		}
	}

	/**
	 * Unlinks the slot from the list, mending firstEffect and lastEffect, marks it free and resets
	 * it.
	 */
	public static void releaseEffect(int shell) {
		effectUsed[shell] = -1;
		if (shell != firstEffect) {
			nextEffect[prevEffect[shell]] = nextEffect[shell];
		} else {
			firstEffect = nextEffect[shell];
			if (nextEffect[shell] != -1) {
				prevEffect[nextEffect[shell]] = -1;
			}
		}
		if (nextEffect[shell] != -1) {
			prevEffect[nextEffect[shell]] = prevEffect[shell];
		} else {
			if (prevEffect[shell] != -1) {
				nextEffect[prevEffect[shell]] = -1;
			}
			lastEffect = prevEffect[shell];
		}
		effectCount--;
		effects[shell].reset();
	}

	/**
	 * Takes the lowest free slot and appends it at lastEffect; returns null when all 150 are in
	 * use.
	 */
	private static Effect allocEffect() {
		int free = -1;
		for (int i = 0; i < 150; i++) {
			if (effectUsed[i] == -1) {
				free = i;
				break;
			}
		}
		if (free < 0) {
			return null;
		}
		nextEffect[free] = -1;
		if (firstEffect == -1) {
			firstEffect = free;
		} else {
			prevEffect[free] = (short) lastEffect;
			nextEffect[prevEffect[free]] = (short) free;
		}
		effectUsed[free] = 1;
		lastEffect = free;
		return effects[free];
	}

	/**
	 * Type 27 always gets a new effect; otherwise the shared counter adds the parameter, the
	 * shared action effect restarts at frame 0 and the marker takes the new duration and
	 * parameter. Returns null when the pool is full or starting fails.
	 */
	public static Effect spawnEffect(int type, int action, int param, int kind, int posX, int posY, int duration, boolean isFront) {
		try {
			// kinds 0, 2 and 8 reuse an already shown effect
			if (type != 27) {
				if (action == 3 && kind == 0) {
					if (counterEffect != null) {
						counterEffect.addParam(param);
						return counterEffect;
					}
				} else if (kind == 2) {
					if (actionEffect != null) {
						actionEffect.setAction(action);
						actionEffect.frame = 0;
						return actionEffect;
					}
				} else if (kind == 8 && markerEffect != null) {
					markerEffect.duration = action;
					markerEffect.param = param;
					return markerEffect;
				}
			}
			Effect effect;
			if ((effect = allocEffect()) != null) {
				effect.start(posX, posY, param, kind, action, type, isFront, duration);
			}
			return effect;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A roll of 0 to 100 gives type 2 below 15, type 1 below 70 and type 0 otherwise; x spans -10
	 * to 230 pixels and y 0 to 300.
	 */
	public static void initParticle(int index) {
		int roll;
		if ((roll = randRange(0, 100)) < 15) {
			particles[index * 7] = 2;
		} else if (roll < 70) {
			particles[index * 7] = 1;
		} else {
			particles[index * 7] = 0;
		}
		particles[index * 7 + 1] = randRange(-10, 230) << 8;
		particles[index * 7 + 2] = randRange(0, 300) << 8;
		particles[index * 7 + 3] = EffectTables.particleParams[4 * particles[index * 7]];
		particles[index * 7 + 4] = EffectTables.particleParams[4 * particles[index * 7] + 1];
		particles[index * 7 + 5] = EffectTables.particleParams[4 * particles[index * 7] + 2];
		particles[index * 7 + 6] = EffectTables.particleParams[4 * particles[index * 7] + 3];
	}

	/**
	 * Effects with a timer of 0 or more are inserted in rising timer order, each placed after
	 * those with an equal timer, and drawn in that order.
	 */
	private static void drawEffects(Graphics graphics) {
		// sort the active effects by layer into a linked list
		int head = -1;
		for (int shell = firstEffect; shell >= 0; shell = nextEffect[shell]) {
			int layer;
			if ((layer = effects[shell].timer) >= 0) {
				int next = head;
				int prev = -1;
				for (; next >= 0 && effects[next].timer <= layer; next = effectOrder[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = shell;
				} else {
					effectOrder[prev] = (short) shell;
				}
				effectOrder[shell] = (short) next;
			}
		}
		for (int shell = head; shell >= 0; shell = effectOrder[shell]) {
			effects[shell].render(graphics);
		}
	}

	/**
	 * The combo lasts while hits keep coming; 20 frames after its count last changed it is cleared
	 * along with Effect.slotCount.
	 */
	private static void updateEffects() {
		for (int shell = firstEffect; shell != -1; shell = nextEffect[shell]) {
			effects[shell].update();
		}
		if (comboHits > 0) {
			comboTimer++;
			if (lastComboHits != comboHits) {
				lastComboHits = comboHits;
				comboTimer = 0;
			}
			if (comboTimer > 20) {
				comboTimer = 0;
				comboHits = 0;
				lastComboHits = 0;
				Effect.slotCount = 0;
			}
		}
	}
}
