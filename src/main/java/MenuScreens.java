/*
 * Draws every menu, overlay and HUD screen of the game on a 240x320 canvas and switches
 * GameScreen's current screen in response to keys. Each screen method draws one frame and polls
 * keys in the same call, using GameScreen.tick and the static counters here for timed reveals,
 * blinks and slide animations. The fields are shared: scrollX, labelSlide, splashOffset,
 * bgOffsetX/Y, creditsScroll, menuIndex, panelTop and lastChoice are each used by several screens,
 * so one screen leaves values that the next one reads. Text goes through drawFontText (bitmap
 * glyphs from animations[29]), drawTextLine and drawTextBlock (outlined system font) and the
 * dialog typewriter wrapText. Music uses one shared MMAPI Player.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MenuScreens implements EffectTables {
    /**
     * Set from GameScreen.sheets[30] by initSpriteSheet. Nearly every method here draws through
     * it, so that call must come first.
     */
    public static SpriteSheet spriteSheet;
    /**
     * Bit set read by drawButtonFlags. Bits 0x20, 2, 8, 0x40, 0x10 and 4 each light one prompt
     * slot, and zero hides the whole prompt bar.
     */
    public static int buttonFlags = 0;
    public static int leftBorder;
    /**
     * Equipment cursor. menuColumn picks the row (0 and 1 are the slotValues tables, 2 the
     * weaponSlots row), menuRow is the first visible index of a scrolled row, and menuSub is the
     * cursor within the visible slots.
     */
    public static int menuColumn = 0;
    public static int menuRow = 0;
    public static int menuSub = 0;
    /**
     * Number of rows that menuColumn cycles through with left and right.
     */
    public static int menuCount = 3;
    /**
     * In the equipment panel, the item id under the cursor (-1 for none). The mission select
     * screen reuses it as the highlighted mission index.
     */
    public static int lastChoice;
    /**
     * Counts down the six-frame equip animation: frames 6 to 4 fly the item icon, and frames 3 to
     * 1 play a burst at the slot.
     */
    public static int flashFrames;
    /**
     * Horizontal marquee position shared by the equipment description and the long prompt text in
     * drawButtonFlags.
     */
    public static int scrollX;
    /**
     * Two item tables of twelve ids each. A negative entry marks an empty slot, and scrolling
     * stops at the first one.
     */
    public static int[][] slotValues = new int[2][12];
    /**
     * Items shown in the third equipment row; a negative value means empty.
     */
    public static int[] weaponSlots = new int[2];
    public static int cursorSlot;
    /**
     * Step counter for the slide-in, bounce and slide-out panel animation in drawEquipmentPanel
     * and drawMissionSelect. 27 is the resting value.
     */
    public static int introStep;
    /**
     * Five preview stats for the candidate item, in the panel's order: maxHp, attack, critChance,
     * dodgeChance, armor.
     */
    public static int[] choiceValues = new int[5];
    public static int lastKey = -1;
    /**
     * Each entry is both the strings index shown and the case value acted on in drawGameMenu.
     */
    public static final int[] gameMenuItems = {1, 3, 4, 9};
    public static int idxMenuB = 0;
    public static int menuCountA = 0;
    /**
     * Has the same double role as gameMenuItems. drawMainMenu chooses between this list and the
     * next one depending on the progress masks.
     */
    public static final int[] mainMenuItems = {2, 3, 4, 5, 6};
    public static final int[] continueMenuItems = {2, 1, 3, 4, 5, 6};
    /**
     * Selected position in whichever list the current menu uses. drawMissionSelect also overwrites
     * it.
     */
    public static int menuIndex;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int splashOffset;
    /**
     * Pixel width of the current map node's name, used to tell when its marquee has left the
     * screen. drawStatusHud also uses it as an index into label frames and strings.
     */
    public static int labelWidth;
    /**
     * Marquee x in drawLevelMap. In drawStatusHud it is a countdown from 7 that drives the label
     * swap animation.
     */
    public static int labelSlide;
    /**
     * Map node index of the level being played. It also picks the music track and the starRanks
     * entry.
     */
    public static int selectedLevel = 0;
    public static int mapCursor;
    /**
     * One bit per entry of pathPoints: newPaths are being drawn in point by point, and openedPaths
     * are drawn complete.
     */
    public static int newPaths;
    public static int openedPaths;
    /**
     * One bit per map node (bit n for node n). Unlocked nodes play the reveal animation, cleared
     * nodes use a different marker frame, and available nodes can be reached by the cursor.
     */
    public static int unlockedMask = 0;
    public static int clearedMask = 0;
    /**
     * 1025 sets bits 0 and 10, so nodes 0 and 10 start reachable. drawMainMenu treats this value
     * together with clearedMask 0 as a fresh save.
     */
    public static int availableMask = 1025;
    /**
     * Countdown of 12 frames between confirming a node and leaving the map.
     */
    public static int selectFrames = 0;
    /**
     * Start and end points of a short animation. The equipment fly-in uses them, and the map
     * stores the old and new cursor node coordinates in them.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Marker effect spawned on the map's first frame and moved onto mapCursor every frame.
     */
    public static Effect animatedSprite;
    public static boolean minimapEnabled = true;
    /**
     * Slide position of the minimap: above 5 it is fully out, 1 to 5 is mid-slide, and 0 or less
     * is tucked away. minimapStep is added to it every frame.
     */
    public static int minimapOffset = 0;
    public static int minimapStep = -1;
    public static Actor targetActor;
    public static int targetTimer;
    public static int transitionLength = 50;
    public static int transitionType = 0;
    /**
     * Advanced by drawFade on every frame it draws.
     */
    public static int transitionFrame = transitionLength;
    /**
     * Results shown on the stage clear screen.
     */
    public static int killCount;
    public static int maxCombo;
    public static int totalDamage;
    /**
     * Rank 0 to 3 of the last stage clear, matching rankLetter's C to S.
     */
    public static int rankIndex = 0;
    /**
     * Number of frames between reveal steps on the stage clear screen.
     */
    public static int stepInterval = 5;
    /**
     * y of the shared wooden panel. 9 is its resting position; the slide animations move it off
     * screen and back.
     */
    static int panelTop = 9;
    static int panelHeight = 287;
    /**
     * Whether the mission select popup is showing. While it is open, any key only closes it.
     */
    public static boolean confirmOpen;
    /**
     * Vertical pixel scroll of the mission description, plus the frame counter that delays
     * scrolling by 20 frames.
     */
    public static int textScroll;
    public static int textScrollTimer;
    /**
     * pageIndex is the first of the three visible mission rows, and pageCursor is which of those
     * rows holds the highlight (0 to 2).
     */
    public static int pageIndex;
    public static int pageCursor;
    /**
     * Best rank per map node, 0 to 3. Only computeRank raises it.
     */
    public static byte[] starRanks = new byte[12];
    /**
     * Scroll offset of the credits text. The help screen reuses it as a non-positive scroll
     * offset.
     */
    public static int creditsScroll = 250;
    public static int infoScore;
    public static int infoCombo;
    public static int infoRank;
    /**
     * Frames into the info box slide. Below 5, the box is shifted left by 30 px per missing frame.
     */
    public static int slideFrames;
    /**
     * Height in pixels of the letterbox bars, grown and shrunk by 5 per frame.
     */
    static int fadeBars;
    /**
     * Portrait for the current dialog page; null means it must be looked up again.
     */
    public static Image pageImage;
    /**
     * The dialog runs from dialogPage to lastPage. A negative dialogPage means no dialog is
     * active.
     */
    public static int lastPage = 4;
    public static int dialogPage = 1;
    /**
     * Portrait number and side, taken from the second and third characters of the page's text.
     */
    public static int dialogPortrait;
    public static int dialogSide;
    /**
     * Typewriter state from wrapText: the index where the shown screen starts, and the index of
     * the furthest revealed character. A -1 in the first slot ends the page.
     */
    public static int[] dialogCursor = new int[2];
    /**
     * Small system font used for all outlined text and as the unit for character-count wrapping.
     */
    static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Toggled in drawYesNoPrompt and drawMusicOptions. playMusic does nothing while it is false.
     */
    public static boolean musicOn;
    /**
     * Track number of the loaded player, compared so the same file is not loaded again.
     */
    public static int currentTrack;
    /**
     * Single player reused across tracks. It is closed before another track is loaded.
     */
    public static Player player;
    public static int musicSetting = 3;

    /**
     * Loads the logo on the first call without drawing anything. After that it draws the logo
     * centred on white each frame until tick passes 36, then frees the image and switches to
     * screen 1. A load failure leaves spcImage null, so the next call tries again.
     */
    public static void drawLogoSplash(Graphics g) {
        if (GameScreen.spcImage == null) {
            try {
                GameScreen.spcImage = Image.createImage("/logo.png");
            } catch (Exception ignored) {
            }
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(GameScreen.spcImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            if (GameScreen.tick > 36) {
                GameScreen.spcImage = null;
                GameScreen.setCurrentScreen(1);
            }
        }
    }

    /**
     * Shows two logos: the first until tick 36 and the second until tick 72. A key before tick 36
     * jumps straight to the second logo, and a key after tick 44 ends the sequence early. Any
     * exception, such as a missing image, is swallowed.
     */
    public static void drawLogoSequence(Graphics g) {
        try {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            if (GameScreen.spcImage == null) {
                GameScreen.spcImage = Image.createImage("/logo1.png");
            } else {
                g.drawImage(GameScreen.spcImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            // This check runs after drawing, so the second logo loaded here first appears on the
            // next call. Forcing tick to 36 puts the skip onto the normal timeline.
            if (GameScreen.tick == 36 || (GameScreen.tick < 36 && GameScreen.anyPressed())) {
                GameScreen.tick = 36;
                GameScreen.spcImage = Image.createImage("/logo2.png");
            }
            // Requiring tick above 44 means a press that has just jumped to the second logo, with
            // tick now 36, cannot also end it in the same call.
            if (GameScreen.tick == 72 || (GameScreen.tick > 44 && GameScreen.anyPressed())) {
                GameScreen.spcImage = null;
                GameScreen.setCurrentScreen(0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the screen with a vertical gradient and shows a question with two answers at the
     * bottom corners. Mask 1114112 sets musicOn true and mask 131072 sets it false; both continue
     * to screen 43.
     */
    public static void drawYesNoPrompt(Graphics g) {
        for (int row = 0; row <= 320; row++) {
            // Gradient example: row 0 gives (96,197,255) and row 320 gives (102,82,119). The "-
            // -6" term adds up to 6 to red.
            g.setColor(96 - -6 * row / 320, 197 - 115 * row / 320, 255 - 136 * row / 320);
            g.drawLine(0, row, 240, row);
        }
        drawTextLine(GameScreen.strings[54], 120, 140, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 4533803, menuFont);
        drawTextLine("\u662f", 0, 300, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 4533803, menuFont);
        drawTextLine("\u5426", 240, 300, Graphics.TOP | Graphics.RIGHT, true, g, 16777215, 4533803, menuFont);

        if (GameScreen.isPressed(1114112)) {
            musicOn = true;
            GameScreen.setCurrentScreen(43);
        } else if (GameScreen.isPressed(131072)) {
            musicOn = false;
            GameScreen.setCurrentScreen(43);
        }
    }

    /**
     * Equipment screen: slides the panel in, shows the stats and three item rows, previews the
     * stat change of the highlighted item, and equips it with a short animation. Up and down move
     * within a row, left and right switch rows, and mask 131072 starts the slide-out back to
     * screen 9.
     */
    public static void drawEquipmentPanel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int row = 0; row <= 320; row++) {
            g.setColor(96 - -6 * row / 320, 197 - 115 * row / 320, 255 - 136 * row / 320);
            g.drawLine(0, row, 240, row);
        }
        if (introStep < 27) {
            // Slide-in script: step 0 parks the panel at -271 and steps 1 to 14 add 20 each to
            // reach 9. Steps 15 to 23 set 6, 3, 1, 0, 0, 3, 5, 8, 9 as a bounce, steps 24 to 26
            // only count, and at 27 the panel rests.
            if (introStep == 0) {
                panelTop = -271;
            } else if (introStep < 15) {
                panelTop += 20;
            } else if (introStep == 15) {
                panelTop = 6;
            } else if (introStep == 16) {
                panelTop = 3;
            } else if (introStep == 17) {
                panelTop = 1;
            } else if (introStep == 18) {
                panelTop = 0;
            } else if (introStep == 19) {
                panelTop = 0;
            } else if (introStep == 20) {
                panelTop = 3;
            } else if (introStep == 21) {
                panelTop = 5;
            } else if (introStep == 22) {
                panelTop = 8;
            } else if (introStep == 23) {
                panelTop = 9;
            }
            introStep++;
        } else if (introStep > 27) {
            panelTop -= 20;
            if (panelTop < -320) {
                GameScreen.setCurrentScreen(9);
                panelTop = 9;
                return;
            }
            introStep++;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(73, 25, 15);
        g.drawLine(2, panelTop + 3, 2, panelTop + panelHeight - 4);
        g.drawLine(4, panelTop + 3, 4, panelTop + panelHeight - 4);
        g.drawLine(237, panelTop + 3, 237, panelTop + panelHeight - 4);
        g.drawLine(235, panelTop + 3, 235, panelTop + panelHeight - 4);
        g.setColor(243, 170, 65);
        g.drawLine(3, panelTop + 3, 3, panelTop + panelHeight - 4);
        g.drawLine(236, panelTop + 3, 236, panelTop + panelHeight - 4);
        // The colour divisor simplifies to panelHeight - 1, i.e. 286. The last row, at offset 280,
        // ends at (194,140,63).
        for (int y = panelTop + 3; y <= panelTop + panelHeight - 4; y++) {
            g.setColor(255 - 63 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 237 - 100 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 132 - 71 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3));
            g.drawLine(5, y, 234, y);
        }
        spriteSheet.drawFrame(0, 8, 10, panelTop + 9, false, false);
        spriteSheet.drawFrame(0, 7, 120, panelTop, false, true);
        spriteSheet.drawFrame(0, 6, 120, panelTop, false, false);
        // roomType 1 gives frame 13, roomType 2 gives frame 14, and every other value gives frame
        // 12.
        if (Actor.roomType == 1) {
            spriteSheet.drawFrame(0, 13, 14, panelTop + 13, false, false);
        } else if (Actor.roomType == 2) {
            spriteSheet.drawFrame(0, 14, 14, panelTop + 13, false, false);
        } else {
            spriteSheet.drawFrame(0, 12, 14, panelTop + 13, false, false);
        }
        drawFontText(GameScreen.strings[36 + Actor.roomType], 83, panelTop + 12, 0, 2, -1);
        Effect.drawNumber(g, Actor.level + 1, 190, panelTop + 14, Graphics.RIGHT, 181, -1);
        drawFontText(GameScreen.strings[56], 195, panelTop + 12, 0, 2, -1);
        drawFontText(GameScreen.strings[31], 83, panelTop + 35, 0, 2, -1);
        spriteSheet.drawFrame(0, 30, 120, panelTop + 35, false, false);
        // The bar is filled to hp/maxHp of its 95 px width.
        drawPercentBar(g, 15414279, 10826503, 126, panelTop + 40, 95, 4, Actor.player.maxHp, Actor.player.hp, true);
        Effect.drawNumber(g, Actor.player.hp, 168, panelTop + 31, Graphics.RIGHT, 181, -1);
        Effect.drawNumber(g, Actor.player.maxHp, 178, panelTop + 31, Graphics.LEFT, 181, -1);
        g.setClip(0, 0, 240, 320);
        GameScreen.animations[29].draw(g, 141, 168, panelTop + 29, 0, Graphics.TOP | Graphics.LEFT);
        drawFontText(GameScreen.strings[55], 83, panelTop + 52, 0, 2, -1);
        spriteSheet.drawFrame(0, 30, 127, panelTop + 54, false, false);
        // Both the bar and the number show maxEnergy - energy rather than energy itself.
        drawPercentBar(g, 5957631, 4887791, 132, 59 + panelTop, 95, 5, Actor.maxEnergy, Actor.maxEnergy - Actor.energy, false);
        Effect.drawNumber(g, Actor.maxEnergy - Actor.energy, 178, panelTop + 50, Graphics.RIGHT, 181, -1);
        Effect.drawNumber(g, Actor.maxEnergy, 188, panelTop + 50, Graphics.LEFT, 181, -1);
        g.setClip(0, 0, 240, 320);
        GameScreen.animations[29].draw(g, 141, 178, panelTop + 48, 0, Graphics.TOP | Graphics.LEFT);
        drawDoubleLine(81, panelTop + 68, 234, panelTop + 68, 16503665, 8857887, g);
        drawFontText(GameScreen.strings[155], 83, panelTop + 71 + 0, Graphics.LEFT, 2, -1);
        drawFontText(GameScreen.strings[156], 83, panelTop + 71 + 15, Graphics.LEFT, 2, -1);
        drawFontText(GameScreen.strings[158], 83, panelTop + 71 + 30, Graphics.LEFT, 2, -1);
        drawFontText(GameScreen.strings[159], 83, panelTop + 71 + 45, Graphics.LEFT, 2, -1);
        drawFontText(GameScreen.strings[157], 83, panelTop + 71 + 60, Graphics.LEFT, 2, -1);
        // Current values go in the column at x=135; the preview values for the candidate item go
        // in the column at x=190 further down.
        Effect.drawNumber(g, Actor.player.maxHp, 135, panelTop + 71 + 2, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, Actor.player.attack, 135, panelTop + 71 + 2 + 15, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, Actor.critChance, 135, panelTop + 71 + 2 + 30, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, Actor.dodgeChance, 135, panelTop + 71 + 2 + 45, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, Actor.armor, 135, panelTop + 71 + 2 + 60, Graphics.LEFT, 181, -1);
        drawDoubleLine(4, panelTop + 145, 234, panelTop + 145, 16503665, 8857887, g);
        // Each equipped-slot icon is skipped while its id is -1.
        if (Actor.weaponId != -1) {
            GameScreen.sheets[23].drawFrame(0, Actor.weaponId, 39, panelTop + 107, false, false);
        }
        if (Actor.armorId != -1) {
            GameScreen.sheets[23].drawFrame(0, Actor.armorId, 25, panelTop + 140, false, false);
        }
        if (Actor.helmId != -1) {
            GameScreen.sheets[23].drawFrame(0, Actor.helmId, 60, panelTop + 140, false, false);
        }
        spriteSheet.drawFrame(0, 58, 44, panelTop + 111, false, false);
        spriteSheet.drawFrame(0, 57, 26, panelTop + 145, false, false);
        spriteSheet.drawFrame(0, 57, 61, panelTop + 145, false, false);
        drawDoubleLine(4, panelTop + 145, 234, panelTop + 145, 16503665, 8857887, g);
        drawFontText(GameScreen.strings[162], 5, panelTop + 157, Graphics.LEFT, 2, -1);
        drawFontText(GameScreen.strings[161], 5, panelTop + 157 + 35, Graphics.LEFT, 2, -1);
        drawFontText(GameScreen.strings[160], 5, panelTop + 157 + 70, Graphics.LEFT, 2, -1);
        drawDoubleLine(4, panelTop + 145 + 35, 234, panelTop + 145 + 35, 16503665, 8857887, g);
        drawDoubleLine(4, panelTop + 145 + 70, 234, panelTop + 145 + 70, 16503665, 8857887, g);
        drawDoubleLine(4, panelTop + 145 + 105, 236, panelTop + 145 + 105, 16503665, 8857887, g);
        // Only the row under menuColumn gets menuSub as its cursor, and its return value becomes
        // the candidate item. The other rows get -1 and draw without a cursor.
        int selectedValue = 0;
        if (menuColumn == 2) {
            selectedValue = drawItemRow(0, menuSub, 2, 40, panelTop + 144 + 35, 63, 2);
            // Confirming a non-empty slot records the start and end positions and begins the
            // six-frame animation. The item is actually equipped later, when flashFrames reaches
            // 3.
            if (GameScreen.isPressed(1114112) && selectedValue >= 0) {
                setSlotPosition(menuSub, menuColumn, 40, panelTop + 144 + 35, 63);
                flashFrames = 6;
            }
        } else {
            drawItemRow(0, -1, 2, 40, panelTop + 144 + 35, 63, 2);
        }
        if (menuColumn == 0) {
            selectedValue = drawItemRow(menuRow, menuSub, 4, 75, panelTop + 144 + 70, 40, 0);
            if (GameScreen.isPressed(1114112) && selectedValue >= 0) {
                setSlotPosition(menuSub, menuColumn, 75, panelTop + 144 + 70, 40);
                flashFrames = 6;
            }
        } else {
            drawItemRow(0, -1, 4, 75, panelTop + 144 + 70, 40, 0);
        }
        if (menuColumn == 1) {
            selectedValue = drawItemRow(menuRow, menuSub, 4, 75, panelTop + 144 + 105, 40, 1);
            if (GameScreen.isPressed(1114112) && selectedValue >= 0) {
                setSlotPosition(menuSub, menuColumn, 75, panelTop + 144 + 105, 40);
                flashFrames = 6;
            }
        } else {
            drawItemRow(0, -1, 4, 75, panelTop + 144 + 105, 40, 1);
        }
        // Preview stats are recomputed on the first tick or whenever the candidate changes,
        // including to a negative value for an empty slot. The description marquee then restarts
        // at x=120.
        if (GameScreen.tick == 1 || lastChoice != selectedValue) {
            lastChoice = selectedValue;
            choiceValues = Actor.computeStats(Actor.weaponId, Actor.armorId, Actor.helmId, lastChoice);
            scrollX = 120;
        }
        Effect.drawNumber(g, choiceValues[0], 190, panelTop + 71 + 2, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, choiceValues[1], 190, panelTop + 71 + 2 + 15, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, choiceValues[2], 190, panelTop + 71 + 2 + 30, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, choiceValues[3], 190, panelTop + 71 + 2 + 45, Graphics.LEFT, 181, -1);
        Effect.drawNumber(g, choiceValues[4], 190, panelTop + 71 + 2 + 60, Graphics.LEFT, 181, -1);
        // Each marker compares a preview stat with the current one; equal stats draw nothing.
        drawMenuRow(choiceValues[0], Actor.player.maxHp, 175, panelTop + 71 + 11);
        drawMenuRow(choiceValues[1], Actor.player.attack, 175, panelTop + 71 + 11 + 15);
        drawMenuRow(choiceValues[2], Actor.critChance, 175, panelTop + 71 + 11 + 30);
        drawMenuRow(choiceValues[3], Actor.dodgeChance, 175, panelTop + 71 + 11 + 45);
        drawMenuRow(choiceValues[4], Actor.armor, 175, panelTop + 71 + 11 + 60);
        // Frames 6, 5 and 4 place the icon at 0, 1/3 and 2/3 of the way from cursorX/Y to
        // targetX/Y. For example, cursorX 155 and targetX 24 at flashFrames 5 give 155 + (-131)/3
        // = 112.
        if (flashFrames > 3) {
            GameScreen.sheets[23].drawFrame(0, lastChoice, cursorX + (targetX - cursorX) * (6 - flashFrames) / 3, cursorY + (targetY - cursorY) * (6 - flashFrames) / 3 - 9 + panelTop, false, false);
            flashFrames--;
            // Id ranges decide the slot: 21 and up is the weapon, 13 to 20 is armor, and below 13
            // is the helm. loadStats then rebuilds the player's stats with the new gear.
            if (flashFrames == 3) {
                if (lastChoice >= 21) {
                    Actor.weaponId = lastChoice;
                } else if (lastChoice >= 13) {
                    Actor.armorId = lastChoice;
                } else {
                    Actor.helmId = lastChoice;
                }
                Actor.player.loadStats(Actor.level, false);
            }
        } else if (flashFrames > 0) {
            GameScreen.sheets[26].drawFrame(0, 25 + (3 - flashFrames), targetX, targetY - 19 + panelTop, false, false);
            flashFrames--;
        }
        spriteSheet.drawFrame(0, 64, 10, panelTop + 320 - 36, false, false);
        // The description string index is 131 plus the item id.
        if (lastChoice >= 0) {
            drawTextBlock(GameScreen.strings[131 + lastChoice], g, scrollX, panelTop + 320 - 62, 9999, 16777215, 4533803, Graphics.TOP | Graphics.LEFT, 6, 0, 228, 320);
        }
        spriteSheet.drawFrame(0, 7, 120, panelTop + panelHeight, false, false);
        scrollX -= 3;
        // Once the text has fully left on the left side, it re-enters from the right edge at
        // x=240.
        if (scrollX < -menuFont.stringWidth(GameScreen.strings[131 + lastChoice])) {
            scrollX = 240;
        }
        drawSoftKeys(1, 1);
        // Up moves the cursor first, and scrolls the row only once the cursor is at the left end.
        if (GameScreen.isPressed(4)) {
            if (menuSub > 0) {
                menuSub--;
            } else if (menuRow > 0) {
                menuRow--;
            }
            if (menuRow < 0) {
                menuRow = 0;
            }
        } else if (GameScreen.isPressed(8)) {
            if (menuColumn == 2) {
                if (menuSub < 1) {
                    menuSub++;
                }
            } else if (menuSub < 3) {
                if (menuColumn != 2) {
                    menuSub++;
                } else if (menuSub < 2) {
                    menuSub++;
                }
            } else if (menuColumn == 0) {
                if (menuRow + menuSub < 7 && slotValues[menuColumn][menuRow + menuSub + 1] >= 0) {
                    menuRow++;
                }
            } else if (menuColumn == 1 && menuRow + menuSub < 11 && slotValues[menuColumn][menuRow + menuSub + 1] >= 0) {
                menuRow++;
            }
        } else if (GameScreen.isPressed(1)) {
            menuColumn--;
            if (menuColumn < 0) {
                menuColumn = menuCount - 1;
            }
            menuRow = 0;
            menuSub = 0;
        } else if (GameScreen.isPressed(2)) {
            menuColumn++;
            if (menuColumn > menuCount - 1) {
                menuColumn = 0;
            }
            menuRow = 0;
            menuSub = 0;
        } else if (GameScreen.isPressed(131072)) {
            introStep++;
        }
    }

    /**
     * Draws frame 62 when the preview value beats the current one and frame 63 when it is lower.
     */
    private static void drawMenuRow(int value, int current, int x, int y) {
        if (value > current) {
            spriteSheet.drawFrame(0, 62, x, y, false, false);
        } else if (value < current) {
            spriteSheet.drawFrame(0, 63, x, y, false, false);
        }
    }

    /**
     * Sets the fly-in destination per row kind: kind 0 goes to (24,149), kind 1 to (62,149), kind
     * 2 to (42,112). The start is the cursor slot, capped at 3; for example, slot 2 in a row at
     * x=75 with spacing 40 starts at x=155, y=baseY-10.
     */
    private static void setSlotPosition(int slot, int kind, int baseX, int baseY, int spacing) {
        if (kind == 0) {
            targetX = 24;
            targetY = 149;
        } else if (kind == 1) {
            targetX = 62;
            targetY = 149;
        } else if (kind == 2) {
            targetX = 42;
            targetY = 112;
        }
        if (slot >= 4) {
            slot = 3;
        }
        cursorX = baseX + spacing * slot;
        cursorY = baseY - 10;
    }

    /**
     * Draws count slots of a row starting at index start. It returns the id at
     * start+selectedIndex, which is negative for an empty slot, or -1 when selectedIndex is -1.
     */
    private static int drawItemRow(int start, int selectedIndex, int count, int x, int y, int spacing, int table) {
        int selectedValue = -1;
        // Tables 0 and 1 scroll, so they get arrows: a left one when scrolled past the first item,
        // and a right one when the entry just past the window holds an item. tick%6/2 cycles
        // frames 59 to 61.
        if (table != 2) {
            if (start > 0) {
                spriteSheet.drawFrame(0, 59 + GameScreen.tick % 6 / 2, x - 20, y - 4, true, false);
            }
            // Table 0's limit is 8 entries; other tables stop one short of their length (11 of
            // 12).
            if (table == 0) {
                if (start + count < 8 && slotValues[table][start + count] >= 0) {
                    spriteSheet.drawFrame(0, 59 + GameScreen.tick % 6 / 2, x + count * spacing - 13 - 6, y - 4, false, false);
                }
            } else if (start + count < slotValues[table].length - 1) {
                if (slotValues[table][start + count] >= 0) {
                    spriteSheet.drawFrame(0, 59 + GameScreen.tick % 6 / 2, x + count * spacing - 13 - 6, y - 4, false, false);
                }
            }
        }
        for (int slot = start; slot < start + count; slot++) {
            // Table 2 reads weaponSlots and shifts every icon 32 px right. The other tables read
            // slotValues. Both draw a backing frame behind each id.
            if (table == 2) {
                if (weaponSlots[slot] >= 0) {
                    GameScreen.sheets[26].drawFrame(0, 43, x + spacing * (slot - start) + 32, y, false, false);
                    GameScreen.sheets[23].drawFrame(0, weaponSlots[slot], x + spacing * (slot - start) + 32, y, false, false);
                }
            } else if (slotValues[table][slot] >= 0) {
                GameScreen.sheets[26].drawFrame(0, 42, x + spacing * (slot - start), y, false, false);
                GameScreen.sheets[23].drawFrame(0, slotValues[table][slot], x + spacing * (slot - start), y, false, false);
            }
            if (selectedIndex != -1 && slot == selectedIndex + start) {
                if (table == 2) {
                    spriteSheet.drawFrame(0, 58, x + spacing * (slot - start) + 32, y + 5, false, false);
                    selectedValue = weaponSlots[slot];
                } else {
                    spriteSheet.drawFrame(0, 57, x + spacing * (slot - start) + 1, y + 5, false, false);
                    selectedValue = slotValues[table][slot];
                }
            }
        }
        return selectedValue;
    }

    /**
     * Returns field sub (0 to 4) of an item from the five-per-item itemStats table, or 0 for index
     * -1. For example, index 3 with sub 2 reads itemStats[17].
     */
    public static int lookupValue(int index, int sub) {
        if (index == -1) {
            return 0;
        }
        return itemStats[index * 5 + sub];
    }

    /**
     * In-game HUD: hp and rage bars, charge pips, area label, special icon, prompt bar and weapon
     * icon.
     */
    public static void drawStatusHud(Graphics g) {
        spriteSheet.drawFrame(0, 0, -5, -4, false, false);
        // Bars take a percentage. For example, hp 30 of 120 gives 25%, which fills 30 of the 123
        // px.
        drawBarCore(g, 15414279, 10826503, 15, 2, 123, 5, Actor.player.hp * 100 / Actor.player.maxHp, true, false);
        drawBarCore(g, 5957631, 4887791, 0, 11, 138, 5, Actor.player.rage * 100 / Actor.player.maxRage, false, false);
        // Draws one pip per charge, 10 px apart, starting at x=139.
        for (int i = 0; i < Actor.charges; i++) {
            spriteSheet.drawFrame(0, 2, 137 + 10 * i + 2, 3, false, false);
        }
        spriteSheet.drawFrame(0, 1, -5, -4, false, false);
        // While labelSlide counts down, labelWidth's label stays fixed at y=19 and roomType's
        // label moves from y=19 down to 49 (labelSlide 7 to 4), then back up 10 px per frame.
        // Drawing it before the fixed label first and after it later changes which label is on
        // top.
        if (labelSlide > 0) {
            if (labelSlide > 3) {
                // The countdown gauge appears only outside room type 0 and outside levels 0 and
                // 11.
                if (Actor.roomType != 0 && selectedLevel != 0 && selectedLevel != 11) {
                    drawHpBar(g, 6, 36 + (7 - labelSlide) * 10);
                }
                spriteSheet.drawFrame(0, 56, -1, 19 + (7 - labelSlide) * 10, false, false);
                drawFontText(GameScreen.strings[36 + Actor.roomType], 69, 18 + (7 - labelSlide) * 10, Graphics.LEFT, 2, -1);
                spriteSheet.drawFrame(0, 10 + Actor.roomType, -1, 19 + (7 - labelSlide) * 10, false, false);
            }
            if (labelWidth != 0 && selectedLevel != 0 && selectedLevel != 11) {
                drawHpBar(g, 6, 36);
            }
            spriteSheet.drawFrame(0, 10 + labelWidth, -1, 19, false, false);
            drawFontText(GameScreen.strings[36 + labelWidth], 69, 18, Graphics.LEFT, 2, -1);
            if (labelSlide <= 3) {
                if (Actor.roomType != 0 && selectedLevel != 0 && selectedLevel != 11) {
                    drawHpBar(g, 6, 36 + labelSlide * 10);
                }
                spriteSheet.drawFrame(0, 56, -1, 19 + labelSlide * 10, false, false);
                spriteSheet.drawFrame(0, 10 + Actor.roomType, -1, 19 + labelSlide * 10, false, false);
                drawFontText(GameScreen.strings[36 + Actor.roomType], 69, 18 + labelSlide * 10, Graphics.LEFT, 2, -1);
            }
            labelSlide--;
        } else {
            if (Actor.roomType != 0 && selectedLevel != 0 && selectedLevel != 11) {
                drawHpBar(g, 6, 36);
            }
            spriteSheet.drawFrame(0, 10 + Actor.roomType, -1, 19, false, false);
            drawFontText(GameScreen.strings[36 + Actor.roomType], 69, 18, Graphics.LEFT, 2, -1);
        }
        // The icon frame follows the weapon: weaponId 21 gives frame 70 and 22 gives 71. Room
        // types 1 and 2 replace it with frames 65 and 66.
        int icon = 70 + (Actor.weaponId - 21);
        if (Actor.roomType == 1 || Actor.roomType == 2) {
            icon = 65 + Actor.roomType - 1;
        }
        if (Actor.charges > 0) {
            spriteSheet.drawFrame(0, icon, 108, 298, false, false);
            g.setClip(0, 0, 240, 320);
            // The white overlay pulses over 20 ticks: alpha 170*flash/10 rises from 0 to 153 and
            // then falls. For example, tick%20 of 5 or 15 gives alpha 85.
            int flash = GameScreen.tick % 20;
            if (flash < 10) {
                fillPolygonRect(108, 298, 22, 22, ((170 * flash / 10) << 24) | 0xffffff);
            } else {
                fillPolygonRect(108, 298, 22, 22, ((170 * (20 - flash) / 10) << 24) | 0xffffff);
            }
        } else {
            spriteSheet.drawFrame(0, icon, 108, 298, false, false);
        }
        spriteSheet.drawFrame(0, 29, 105, 295, false, false);
        // Upgrade bit 1 shows an extra icon only from level 2 on, except level 9, and only in room
        // type 0.
        if ((Actor.upgradeFlags & 1) != 0 && selectedLevel > 1 && selectedLevel != 9 && Actor.roomType == 0) {
            spriteSheet.drawFrame(0, 67, 58, 298, false, false);
            spriteSheet.drawFrame(0, 81, 55, 295, false, false);
        }
        drawButtonFlags(g, 55, 295, 50);
        if (selectedLevel > 0 && Actor.roomType == 0) {
            spriteSheet.drawFrame(0, 68 + (Actor.weaponId - 21), 158, 298, false, false);
            spriteSheet.drawFrame(0, 28, 155, 295, false, false);
        }
    }

    /**
     * Draws the countdown/limit gauge. Above 30% it is steady green; from 11% to 30% it alternates
     * red and green every 3 ticks; at 10% and below it alternates every tick.
     */
    private static void drawHpBar(Graphics g, int x, int y) {
        spriteSheet.drawFrame(0, 77, x, y, false, false, g);
        // limit must be non-zero. For example, countdown 45 of limit 200 gives 22%, which falls in
        // the slow blink band.
        int pct = Actor.countdown * 100 / Actor.limit;
        if (pct <= 30 && pct > 10) {
            if (GameScreen.tick % 6 / 3 == 0) {
                drawBarCore(g, packRgb(233, 12, 12), packRgb(233, 33, 33), x + 6, y + 5, 73, 4, pct, true, false);
            } else {
                drawBarCore(g, packRgb(126, 255, 25), packRgb(126, 255, 25), x + 6, y + 5, 73, 4, pct, true, false);
            }
        } else if (pct > 30 || GameScreen.tick % 2 / 1 != 0) {
            drawBarCore(g, packRgb(126, 255, 25), packRgb(126, 255, 25), x + 6, y + 5, 73, 4, pct, true, false);
        } else {
            drawBarCore(g, packRgb(233, 12, 12), packRgb(233, 33, 33), x + 6, y + 5, 73, 4, pct, true, false);
        }
    }

    /**
     * Each set bit draws an animated marker (frames from 78) over its slot and overwrites icon.
     * With several bits set, the text shown belongs to the last bit checked, in the order 0x20, 2,
     * 8, 0x40, 0x10, 4.
     */
    private static void drawButtonFlags(Graphics g, int x1, int y1, int x2) {
        int icon = 0;
        if (buttonFlags != 0) {
            if ((buttonFlags & 0x20) != 0) {
                icon = 5;
                spriteSheet.drawFrame(0, 78 + GameScreen.tick % 6 / 2, x1, y1 - 30, false, false);
            }
            if ((buttonFlags & 2) != 0) {
                icon = 1;
                spriteSheet.drawFrame(0, 78 + GameScreen.tick % 6 / 2, x1 + x2, y1 - 30, false, false);
            }
            if ((buttonFlags & 8) != 0) {
                icon = 3;
                spriteSheet.drawFrame(0, 78 + GameScreen.tick % 6 / 2, x1 + x2 * 2, y1 - 30, false, false);
            }
            if ((buttonFlags & 0x40) != 0) {
                icon = 6;
                spriteSheet.drawFrame(0, 78 + GameScreen.tick % 6 / 2, x1 + x2 * 3, y1 - 30, false, false);
            }
            if ((buttonFlags & 0x10) != 0) {
                icon = 4;
                spriteSheet.drawFrame(0, 78 + GameScreen.tick % 6 / 3, 215, y1 - 15, false, false);
            }
            if ((buttonFlags & 4) != 0) {
                icon = 2;
                spriteSheet.drawFrame(0, 78 + GameScreen.tick % 6 / 3, x1 + x2 * 4 - 10, y1 - 10, false, false);
            }
            g.setClip(0, 0, 240, 320);
            drawTwoToneRect(g, packRgb(255, 167, 62) | 0xaa000000, -16777216, -5, 84, 250, 24);
            // The text index is 183 + icon - 1; for example, bit 8 alone gives icon 3 and
            // strings[185].
            int idx = 183 + icon - 1;
            int len = menuFont.stringWidth(GameScreen.strings[idx]);
            // Text wider than 230 px scrolls 3 px per frame as three copies spaced len+10 apart,
            // and scrollX wraps back to 0 after one text width. Shorter text is centred.
            if (len > 230) {
                drawTextLine(GameScreen.strings[idx], scrollX, 87, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 4533803, menuFont);
                drawTextLine(GameScreen.strings[idx], scrollX + len + 10, 87, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 4533803, menuFont);
                drawTextLine(GameScreen.strings[idx], scrollX + len * 2 + 20, 87, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 4533803, menuFont);
                scrollX -= 3;
                if (scrollX < -len) {
                    scrollX = 0;
                }
            } else {
                drawTextLine(GameScreen.strings[idx], 120, 87, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 4533803, menuFont);
            }
        }
    }

    /**
     * Title screen: backdrop, a menu bar mirrored about x=120, and a prompt hidden on every tenth
     * tick so it blinks.
     */
    public static void drawTitleScreen(Graphics g) {
        drawScrollBackdrop(g, -1);
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameScreen.menuBarImage, 120, 250, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(GameScreen.menuBarImage, 0, 0, GameScreen.menuBarImage.getWidth(), GameScreen.menuBarImage.getHeight(), Sprite.TRANS_MIRROR, 120, 250, Graphics.TOP | Graphics.RIGHT);

        if (GameScreen.tick % 10 != 0) {
            drawFontText(GameScreen.strings[0], 120, 250, Graphics.HCENTER, 1, lastKey);
        }
        // Up to tick 100, any key goes to screen 8. Mask 131072, or tick passing 100, starts the
        // event and goes to screen 42.
        if (!GameScreen.isPressed(131072) && GameScreen.tick <= 100) {
            if (GameScreen.anyPressed()) {
                GameScreen.setCurrentScreen(8);
            }
            return;
        }
        GameScreen.startEvent();
        GameScreen.setCurrentScreen(42);
    }

    /**
     * In-game menu drawn as a three-line carousel (previous, current highlighted, next) that wraps
     * at both ends. For example, menuIndex 0 shows item 9 above and item 3 below.
     */
    public static void drawGameMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int row = 0; row <= 320; row++) {
            g.setColor(96 - -6 * row / 320, 197 - 115 * row / 320, 255 - 136 * row / 320);
            g.drawLine(0, row, 240, row);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameScreen.menuBarImage, 120, 160, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(GameScreen.menuBarImage, 0, 0, GameScreen.menuBarImage.getWidth(), GameScreen.menuBarImage.getHeight(), Sprite.TRANS_MIRROR, 120, 160, Graphics.TOP | Graphics.RIGHT);

        drawFontText(GameScreen.strings[gameMenuItems[menuIndex - 1 < 0 ? gameMenuItems.length - 1 : menuIndex - 1]], 120, 140, Graphics.HCENTER, 0, lastKey);
        drawFontText(GameScreen.strings[gameMenuItems[menuIndex]], 120, 160, Graphics.HCENTER, 1, lastKey);
        drawFontText(GameScreen.strings[gameMenuItems[menuIndex + 1 >= gameMenuItems.length ? 0 : menuIndex + 1]], 120, 185, Graphics.HCENTER, 0, lastKey);
        spriteSheet.drawFrame(0, 38 + GameScreen.tick % 3, 120, 136, false, false);
        spriteSheet.drawFrame(0, 38 + GameScreen.tick % 3, 120, 205, false, true);

        drawSoftKeys(1, 1);
        if (GameScreen.isPressed(5)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = gameMenuItems.length - 1;
            }
        } else if (GameScreen.isPressed(10)) {
            menuIndex++;
            if (menuIndex > gameMenuItems.length - 1) {
                menuIndex = 0;
            }
        }
        // Item 9 leaves to screen 20 and ends the mission. Mask 131072 returns to screen 9, the
        // same as item 1.
        if (GameScreen.isPressed(1114112)) {
            switch (gameMenuItems[menuIndex]) {
                case 1 -> GameScreen.setCurrentScreen(9);
                case 3 -> GameScreen.setCurrentScreen(37);
                case 4 -> GameScreen.setCurrentScreen(32);
                case 9 -> {
                    GameScreen.setCurrentScreen(20);
                    GameScreen.endMission();
                }
                default -> {
                }
            }
        } else if (GameScreen.isPressed(131072)) {
            GameScreen.setCurrentScreen(9);
        }
    }

    /**
     * Packs 0 to 255 channels as 0xRRGGBB; for example, (233,12,12) gives 0xE90C0C. Values over
     * 255 spill into the next channel.
     */
    public static int packRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Main menu carousel, laid out like the game menu but lower on the screen, over the scrolling
     * backdrop.
     */
    public static void drawMainMenu(Graphics g) {
        int[] items;
        // A save still at its initial masks gets the shorter list, which lacks item 1.
        if (availableMask == 1025 && clearedMask == 0) {
            items = mainMenuItems;
        } else {
            items = continueMenuItems;
        }
        drawScrollBackdrop(g, -1);
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameScreen.menuBarImage, 120, 250, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(GameScreen.menuBarImage, 0, 0, GameScreen.menuBarImage.getWidth(), GameScreen.menuBarImage.getHeight(), Sprite.TRANS_MIRROR, 120, 250, Graphics.TOP | Graphics.RIGHT);

        drawFontText(GameScreen.strings[items[menuIndex - 1 < 0 ? items.length - 1 : menuIndex - 1]], 120, 230, Graphics.HCENTER, 0, lastKey);
        drawFontText(GameScreen.strings[items[menuIndex]], 120, 250, Graphics.HCENTER, 1, lastKey);
        drawFontText(GameScreen.strings[items[menuIndex + 1 >= items.length ? 0 : menuIndex + 1]], 120, 275, Graphics.HCENTER, 0, lastKey);
        spriteSheet.drawFrame(0, 38 + GameScreen.tick % 6 / 2, 120, 226, false, false);
        spriteSheet.drawFrame(0, 38 + GameScreen.tick % 6 / 2, 120, 295, false, true);

        if (GameScreen.isPressed(5)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = items.length - 1;
            }
        } else if (GameScreen.isPressed(10)) {
            menuIndex++;
            if (menuIndex > items.length - 1) {
                menuIndex = 0;
            }
        }

        // The single '|' evaluates both key checks; either mask selects the item.
        if ((GameScreen.isPressed(1048576)) | (GameScreen.isPressed(65536))) {
            switch (items[menuIndex]) {
                case 1 -> GameScreen.setCurrentScreen(24);
                // Item 2 starts a new game directly when nothing is cleared; otherwise it goes to
                // screen 41 first.
                case 2 -> {
                    if (clearedMask == 0) {
                        GameScreen.newGame();
                        GameScreen.setCurrentScreen(24);
                    } else {
                        GameScreen.setCurrentScreen(41);
                    }
                }
                case 3 -> GameScreen.setCurrentScreen(37);
                case 4 -> GameScreen.setCurrentScreen(32);
                case 5 -> GameScreen.setCurrentScreen(31);
                case 6 -> Midlet.gameCanvas.quit();
                default -> {
                }
            }
        } else if (GameScreen.isPressed(131072)) {
            GameScreen.setCurrentScreen(2);
        }
    }

    /**
     * Title backdrop: a background image, sc1Image copies scrolling left by bgOffsetX and right by
     * bgOffsetY, and a picture built from spcImage and the hb1, hb3, hp and spt images. yOffset
     * pushes those pieces apart; -1 is the resting layout.
     */
    private static void drawScrollBackdrop(Graphics g, int yOffset) {
        g.drawImage(GameScreen.bmImage, 0, 0, 0);
        bgOffsetX--;
        bgOffsetY++;
        g.drawImage(GameScreen.sc1Image, -250 + bgOffsetX + 150, -30, 0);
        g.drawImage(GameScreen.sc1Image, 0 + bgOffsetX + 150, -70, 0);
        g.drawImage(GameScreen.sc1Image, 250 + bgOffsetX + 150, -40, 0);
        g.drawImage(GameScreen.sc1Image, 550 + bgOffsetX + 150, -30, 0);
        g.drawImage(GameScreen.sc1Image, 800 + bgOffsetX + 150, -70, 0);
        g.drawImage(GameScreen.sc1Image, 1050 + bgOffsetX + 150, -20, 0);
        g.drawImage(GameScreen.sc1Image, -250 + bgOffsetX + 150, -30, 0);
        // spcImage is drawn as is, mirrored to the right of x=120, and flipped below, so it
        // supplies one quadrant of a four-way symmetric picture.
        g.drawImage(GameScreen.spcImage, 117, 5 - yOffset, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(GameScreen.spcImage, 0, 0, GameScreen.spcImage.getWidth(), GameScreen.spcImage.getHeight(), Sprite.TRANS_MIRROR, 123, 5 - yOffset, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(GameScreen.spcImage, 0, 0, GameScreen.spcImage.getWidth(), GameScreen.spcImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 117, -1 - yOffset + GameScreen.spcImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawRegion(GameScreen.spcImage, 0, 0, GameScreen.spcImage.getWidth(), GameScreen.spcImage.getHeight(), Sprite.TRANS_ROT180, 123, -1 - yOffset + GameScreen.spcImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
        g.drawImage(GameScreen.hb3Image, 47 - yOffset, 44, 0);
        g.drawRegion(GameScreen.hb1Image, 0, 0, GameScreen.hb1Image.getWidth(), GameScreen.hb1Image.getHeight(), Sprite.TRANS_MIRROR, 109 + yOffset, 56, 0);
        g.drawImage(GameScreen.hpImage, 61, 42 - yOffset, 0);
        g.drawImage(GameScreen.sptImage, 0, 120 + yOffset, 0);
        g.drawImage(GameScreen.sc1Image, 0 + bgOffsetX + 150, -70, 0);
        g.drawImage(GameScreen.sc1Image, 250 + bgOffsetX + 150, -40, 0);
        g.drawImage(GameScreen.sc1Image, 550 + bgOffsetX + 150, -30, 0);
        g.drawImage(GameScreen.sc1Image, 800 + bgOffsetX + 150, -70, 0);
        g.drawImage(GameScreen.sc1Image, 1050 + bgOffsetX + 150, -20, 0);
        g.drawImage(GameScreen.sc1Image, 0 + bgOffsetY, 40, 0);
        g.drawImage(GameScreen.sc1Image, -250 + bgOffsetY, 70, 0);
        g.drawImage(GameScreen.sc1Image, -550 + bgOffsetY, 60, 0);
        g.drawImage(GameScreen.sc1Image, -800 + bgOffsetY, 40, 0);
        g.drawImage(GameScreen.sc1Image, -1050 + bgOffsetY, 70, 0);
        g.drawImage(GameScreen.sc1Image, 0 + bgOffsetX, 120, 0);
        g.drawImage(GameScreen.sc1Image, 250 + bgOffsetX, 170, 0);
        g.drawImage(GameScreen.sc1Image, 550 + bgOffsetX, 160, 0);
        g.drawImage(GameScreen.sc1Image, 800 + bgOffsetX, 120, 0);
        g.drawImage(GameScreen.sc1Image, 1050 + bgOffsetX, 170, 0);
        // The offsets wrap back to 0 after 800 px only in the resting layout, so the fly-apart
        // animation's large jumps are left alone.
        if (yOffset == -1) {
            if (bgOffsetX < -800) {
                bgOffsetX = 0;
            }
            if (bgOffsetY > 800) {
                bgOffsetY = 0;
            }
        }
    }

    public static void drawBlackScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Exit animation from the title: each frame pushes the picture 30 px further apart and adds 40
     * to the scroll. After 12 ticks or mask 1114112 it resets splashOffset and goes to screen 23;
     * mask 131072 returns to screen 8.
     */
    public static void drawBackdropFlyApart(Graphics g) {
        splashOffset += 30;
        bgOffsetX -= 40;
        bgOffsetY += 40;
        drawScrollBackdrop(g, splashOffset);
        if (GameScreen.isPressed(1114112) || GameScreen.tick > 12) {
            splashOffset = 0;
            GameScreen.setCurrentScreen(23);
        }
        if (GameScreen.isPressed(131072)) {
            splashOffset = 0;
            GameScreen.setCurrentScreen(8);
        }
    }

    /**
     * World map: draws nodes, paths and markers, grows newly opened paths, animates node unlocks,
     * moves a cursor along mapLinks and selects a level. With interactive false it serves as the
     * backdrop for drawMissionSelect, without the node label or input.
     */
    public static void drawLevelMap(Graphics g, boolean interactive) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameScreen.bmImage, 0, 0, 0);
        spriteSheet.drawFrame(0, 20, 0, 5, false, false);
        g.setClip(0, 0, 240, 320);
        drawFontText(GameScreen.strings[57 + mapCursor], 43, 10, Graphics.HCENTER, 0, -1);
        drawFontText(rankLetter(starRanks[mapCursor]), 83, 6, Graphics.HCENTER, 3, -1);
        GameScreen.sheets[25].drawFrame(0, 0 + GameScreen.tick % 12 / 4, 109, 131, false, false, g);
        GameScreen.sheets[25].drawFrame(0, 3 + GameScreen.tick % 12 / 4, 138, 113, false, false, g);
        GameScreen.sheets[25].drawFrame(0, 6 + GameScreen.tick % 12 / 4, 130, 29, false, false, g);
        GameScreen.sheets[25].drawFrame(0, 9 + GameScreen.tick % 15 / 3, 139, 239, false, false, g);
        GameScreen.sheets[25].drawFrame(0, 9 + GameScreen.tick % 15 / 3, 192, 217, false, false, g);
        // The marker effect is spawned only on the first tick of screen 23. Other calls keep
        // whatever marker exists, or none.
        if (GameScreen.tick == 1 && GameScreen.currentScreen == 23) {
            animatedSprite = GameScreen.spawnEffect(22, 7, -1, 7, 100, 100, 0, false);
        }
        // map nodes are stored as x/y pairs
        for (int i = 0; i < mapNodes.length; i += 2) {
            // Node i/2 uses frame 15 when unlocked or merely available and frame 16 when cleared.
            // The unlocked bit is checked first.
            if ((unlockedMask & (1 << i / 2)) != 0) {
                spriteSheet.drawFrame(0, 15, mapNodes[i], mapNodes[i + 1], false, false, g);
            } else if ((clearedMask & (1 << i / 2)) != 0) {
                spriteSheet.drawFrame(0, 16, mapNodes[i], mapNodes[i + 1], false, false, g);
            } else if ((availableMask & (1 << i / 2)) != 0) {
                spriteSheet.drawFrame(0, 15, mapNodes[i], mapNodes[i + 1], false, false, g);
            }
        }
        for (int i = 0; i < pathPoints.length; i++) {
            if ((newPaths & (1 << i)) != 0) {
                // path is revealed point by point while it is in progress
                for (int j = 0; j < GameScreen.tick % pathPoints[i].length; j += 2) {
                    spriteSheet.drawFrame(0, 14, pathPoints[i][j], pathPoints[i][j + 1], false, false, g);
                }
                // When tick reaches length-1, the path's end node is unlocked and made available.
                // If the cursor still sits on the played level, it moves to that node.
                if (GameScreen.tick >= pathPoints[i].length - 1) {
                    unlockedMask |= 1 << nextNode(i);
                    availableMask |= unlockedMask;
                    newPaths &= ~(1 << i);
                    if (mapCursor == selectedLevel) {
                        mapCursor = nextNode(i);
                    }
                }
            } else if ((openedPaths & (1 << i)) != 0) {
                for (int j = 0; j < pathPoints[i].length; j += 2) {
                    spriteSheet.drawFrame(0, 14, pathPoints[i][j], pathPoints[i][j + 1], false, false, g);
                }
            }
        }
        // The unlock effect is timed by tick: frames 17 and 18 at y=0 on ticks 1 and 2, then
        // frames 19 to 24 at 100 px above the node through tick 13, then a loop of frames 19 to
        // 21.
        if (unlockedMask != 0) {
            for (int i = 0; i < mapNodes.length; i += 2) {
                if ((unlockedMask & (1 << i / 2)) != 0) {
                    if (GameScreen.tick < 3) {
                        GameScreen.sheets[26].drawFrame(0, 17 + GameScreen.tick - 1, mapNodes[i], 0, false, false, g);
                    } else if (GameScreen.tick < 4) {
                        GameScreen.sheets[26].drawFrame(0, 19, mapNodes[i], mapNodes[i + 1] - 100, false, false, g);
                    } else if (GameScreen.tick < 6) {
                        GameScreen.sheets[26].drawFrame(0, 20, mapNodes[i], mapNodes[i + 1] - 100, false, false, g);
                    } else if (GameScreen.tick < 8) {
                        GameScreen.sheets[26].drawFrame(0, 21, mapNodes[i], mapNodes[i + 1] - 100, false, false, g);
                    } else if (GameScreen.tick < 10) {
                        GameScreen.sheets[26].drawFrame(0, 22, mapNodes[i], mapNodes[i + 1] - 100, false, false, g);
                    } else if (GameScreen.tick < 12) {
                        GameScreen.sheets[26].drawFrame(0, 23, mapNodes[i], mapNodes[i + 1] - 100, false, false, g);
                    } else if (GameScreen.tick < 14) {
                        GameScreen.sheets[26].drawFrame(0, 17 + GameScreen.tick - 5 - 1, mapNodes[i], mapNodes[i + 1] - 100, false, false, g);
                    } else {
                        GameScreen.sheets[26].drawFrame(0, 19 + GameScreen.tick % 6 / 2, mapNodes[i], mapNodes[i + 1] - 100, false, false, g);
                    }
                }
            }
        }
        // The marker is snapped onto the cursor node each frame.
        if (animatedSprite != null) {
            animatedSprite.posX = mapNodes[mapCursor * 2];
            animatedSprite.posY = mapNodes[mapCursor * 2 + 1];
            animatedSprite.render(g);
        }
        // A blinking frame (17 to 19) marks the level last played.
        spriteSheet.drawFrame(0, 17 + GameScreen.tick % 6 / 2, mapNodes[selectedLevel * 2], mapNodes[selectedLevel * 2 + 1], false, false, g);
        g.setClip(0, 0, 240, 320);
        if (interactive) {
            drawTextLine(GameScreen.strings[68 + mapCursor], labelSlide, 300, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 4533803, menuFont);
        }
        GameScreen.sheets[25].drawFrame(0, 14 + GameScreen.tick % 12 / 4, splashOffset - 10, 50 + bgOffsetY, false, false, g);
        GameScreen.sheets[25].drawFrame(0, 14 + GameScreen.tick % 12 / 4, splashOffset, 70 + bgOffsetY, false, false, g);
        GameScreen.sheets[25].drawFrame(0, 14 + GameScreen.tick % 12 / 4, splashOffset - 30, 90 + bgOffsetY, false, false, g);
        GameScreen.sheets[25].drawFrame(0, 14 + GameScreen.tick % 12 / 4, 240 - splashOffset + 50, 220 - bgOffsetY, true, true, g);
        GameScreen.sheets[15].drawFrame(0, 0, bgOffsetX, 220, true, false, g);
        GameScreen.sheets[15].drawFrame(0, 1, 240 - bgOffsetX + 50, 60, true, false, g);
        // When the countdown ends, node 10 goes to screen 26 and other nodes go to screen 21. Both
        // clear the node's unlock bit; other nodes also clear the newPaths bit at the node's
        // index.
        if (selectFrames > 0) {
            selectFrames--;
            if (selectFrames == 0) {
                if (mapCursor == 10) {
                    selectedLevel = mapCursor;
                    unlockedMask = clearBits(1 << selectedLevel, unlockedMask);
                    GameScreen.setCurrentScreen(26);
                } else {
                    selectedLevel = mapCursor;
                    unlockedMask = clearBits(1 << selectedLevel, unlockedMask);
                    newPaths = clearBits(1 << selectedLevel, newPaths);
                    GameScreen.setCurrentScreen(21);
                }
            }
        }
        // Decorative sprite offsets drift each frame and wrap within fixed ranges; for example,
        // splashOffset jumps from past 300 back to -60.
        splashOffset += 3;
        bgOffsetY += 2;
        bgOffsetX++;
        if (splashOffset > 300) {
            splashOffset = -60;
        }
        if (bgOffsetY > 450) {
            bgOffsetY = -130;
        }
        if (bgOffsetX > 330) {
            bgOffsetX = -90;
        }
        // The node-name marquee moves 2 px left per frame and restarts at x=200 once it is fully
        // past the left edge.
        if (labelSlide < -(labelWidth + 10)) {
            labelSlide = 200;
        } else {
            labelSlide -= 2;
        }
        if (interactive) {
            // Selecting and going back are ignored while any path is still growing. Selecting
            // relies on animatedSprite having been spawned, and the selectFrames check keeps a
            // running countdown from restarting.
            if (GameScreen.isPressed(1114112) && newPaths == 0) {
                if (selectFrames == 0) {
                    selectFrames = 12;
                    animatedSprite.setAction(8);
                }
            } else if (GameScreen.isPressed(131072) && newPaths == 0) {
                GameScreen.setCurrentScreen(8);
                unlockedMask = 0;
                newPaths = 0;
            } else if (GameScreen.isPressed(15)) {
                cursorX = mapNodes[mapCursor * 2];
                cursorY = mapNodes[mapCursor * 2 + 1];
                mapCursor = moveMapCursor(mapCursor);
                targetX = mapNodes[mapCursor * 2];
                targetY = mapNodes[mapCursor * 2 + 1];
                labelWidth = menuFont.stringWidth(GameScreen.strings[68 + mapCursor]);
                labelSlide = 120;
            }
            drawSoftKeys(1, 1);
        }
    }

    /**
     * Each node has four neighbours in mapLinks, in the order of key masks 4, 1, 8, 2; for
     * example, node 3 with mask 8 reads mapLinks[14]. A neighbour not in availableMask keeps the
     * cursor where it is.
     */
    private static int moveMapCursor(int current) {
        int next = current;
        if (GameScreen.isPressed(4)) {
            next = mapLinks[mapCursor * 4];
        } else if (GameScreen.isPressed(1)) {
            next = mapLinks[1 + mapCursor * 4];
        } else if (GameScreen.isPressed(8)) {
            next = mapLinks[2 + mapCursor * 4];
        } else if (GameScreen.isPressed(2)) {
            next = mapLinks[3 + mapCursor * 4];
        }
        if ((availableMask & (1 << next)) == 0) {
            next = current;
        }
        return next;
    }

    /**
     * Maps stored ranks 0 to 3 to letters; any other value gives a blank.
     */
    private static String rankLetter(int rank) {
        switch (rank) {
            case 0:
                return "C";
            case 1:
                return "B";
            case 2:
                return "A";
            case 3:
                return "S";
            default:
                return "";
        }
    }

    /**
     * Node reached at the end of a path: paths below 9 lead to node path+1, path 9 leads to node
     * 3, and any higher path leads to node 0.
     */
    private static int nextNode(int path) {
        if (path < 9) {
            if (path == 6) {
                return 7;
            }
            return path + 1;
        }
        if (path == 8) {
            return 9;
        }
        if (path == 9) {
            return 3;
        }
        return 0;
    }

    /**
     * The minimap slides in from the right in five steps of 14 px; for example, minimapOffset 3
     * paints it at x=198. The offset keeps moving by minimapStep even while the minimap is
     * disabled.
     */
    public static void drawMinimap(Graphics g) {
        if (minimapEnabled) {
            if (minimapOffset > 5) {
                TileMap.maps[0].paint(g, 170, 250, 170, 250, 70, 21);
                spriteSheet.drawFrame(0, 41, 170, 248, false, false);
                drawDoubleLine(170, 248, 240, 248, 16503665, 8857887, g);
                drawDoubleLine(170, 271, 240, 271, 16503665, 8857887, g);
            } else if (minimapOffset <= 0) {
                spriteSheet.drawFrame(0, 41, 240, 250, false, false);
            } else {
                TileMap.maps[0].paint(g, 240 - minimapOffset * 14, 250, 240 - minimapOffset * 14, 250, 70, 21);
                spriteSheet.drawFrame(0, 41, 240 - minimapOffset * 14, 248, false, false);
                drawDoubleLine(240 - minimapOffset * 14, 248, 240, 248, 16509031, 8857887, g);
                drawDoubleLine(240 - minimapOffset * 14, 271, 240, 271, 16509031, 8857887, g);
            }
        }
        minimapOffset += minimapStep;
    }

    /**
     * Converts value/max to a percentage before drawing; max must be non-zero.
     */
    private static void drawPercentBar(Graphics g, int color, int shade, int x, int y, int width, int height, int max, int value, boolean background) {
        drawBarCore(g, color, shade, x, y, width, height, value * 100 / max, background, false);
    }

    /**
     * Enemy bar with portrait, filled from the right; style 1 narrows it to 50 px. Negative hp
     * shows an empty bar and blinks frame 55 on ticks where tick%6 is 3 to 5.
     */
    public static void drawTargetBar(Graphics g, int x, int y, int color, int shade, int style) {
        int width = 84;
        if (style == 1) {
            width = 50;
        }
        spriteSheet.drawFrame(0, 37, x, y, false, false);
        if (targetActor.hp >= 0) {
            spriteSheet.drawFrame(0, 42 + targetActor.portrait, x + 71, y - 4, false, false);
            drawBarCore(g, color, shade, x + 6, y + 23, width, 4, targetActor.hp * 100 / targetActor.maxHp, true, true);
            return;
        }
        spriteSheet.drawFrame(0, 42 + targetActor.portrait, x + 71, y - 4, false, false);
        drawBarCore(g, color, shade, x + 6, y + 23, width, 4, 0, true, true);
        if (GameScreen.tick % 6 / 3 == 1) {
            spriteSheet.drawFrame(0, 55, x + 71, y - 3, false, false);
        }
    }

    /**
     * Shared bar renderer: an optional dark background with a bottom line, then width*percent/100
     * px of colour with a shade line along the bottom. For example, width 95 at 37% fills 35 px. A
     * percent of 0 stops after the background.
     */
    private static void drawBarCore(Graphics g, int color, int shade, int x, int y, int width, int height, int percent, boolean background, boolean fromRight) {
        g.setClip(0, 0, 240, 320);
        if (background) {
            g.setColor(47, 47, 47);
            g.fillRect(x, y, width, height);
            g.setColor(69, 53, 2);
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        }
        if (percent == 0) {
            return;
        }
        int filled = width * percent / 100;
        // fromRight anchors the fill at the right edge, so a falling value shrinks toward the
        // right.
        if (fromRight) {
            g.setColor(color);
            g.fillRect(x + width - filled, y, filled, height);
            g.setColor(shade);
            g.drawLine(x + width - filled, y + height - 1, x + width - 1, y + height - 1);
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, filled, height);
        g.setColor(shade);
        g.drawLine(x, y + height - 1, x + filled - 1, y + height - 1);
    }

    /**
     * Soft key captions per side. Codes 1 and 9 draw the same button with strings 26 and 30
     * swapped between the sides, 2 draws an icon, and 8 draws outlined text; other values draw
     * nothing.
     */
    public static void drawSoftKeys(int left, int right) {
        if (left == 1) {
            spriteSheet.drawFrame(0, 5, 0, 297, false, false);
            drawFontText(GameScreen.strings[26], 11, 301, Graphics.TOP, 2, -1);
        } else if (left == 2) {
            spriteSheet.drawFrame(0, 21, 0, 305, false, false);
        } else if (left == 9) {
            spriteSheet.drawFrame(0, 5, 0, 297, false, false);
            drawFontText(GameScreen.strings[30], 11, 301, Graphics.TOP, 2, -1);
        } else if (left == 8) {
            GameScreen.screenGraphics.setClip(0, 0, 240, 320);
            drawTextLine("\u662f", 2, 301, Graphics.TOP | Graphics.LEFT, true, GameScreen.screenGraphics, 16777215, 4533803, menuFont);
        }
        if (right == 1) {
            spriteSheet.drawFrame(0, 5, 190, 297, false, false);
            drawFontText(GameScreen.strings[30], 201, 301, Graphics.TOP, 2, -1);
        } else if (right == 2) {
            spriteSheet.drawFrame(0, 22, 240, 305, false, false);
        } else if (right == 9) {
            spriteSheet.drawFrame(0, 5, 190, 297, false, false);
            drawFontText(GameScreen.strings[26], 201, 301, Graphics.TOP, 2, -1);
        } else if (right == 8) {
            GameScreen.screenGraphics.setClip(0, 0, 240, 320);
            drawTextLine("\u5426", 238, 301, Graphics.TOP | Graphics.RIGHT, true, GameScreen.screenGraphics, 16777215, 4533803, menuFont);
        }
    }

    /**
     * Draws one frame of a full-screen transition and returns true once step exceeds total, which
     * is capped at 255. Mode 0 returns false without drawing.
     */
    public static boolean drawFade(int step, int total, int mode, Graphics g) {
        if (mode == 0) {
            return false;
        }
        if (total >= 255) {
            total = 255;
        }
        if (step > total) {
            return true;
        }
        g.setClip(0, 0, 240, 320);
        int alpha;
        // Alpha per mode: mode 5 is fixed at 221, mode 2 falls from 255 to 0, and modes 1 and 11
        // rise from 0; for example, mode 1 at step 25 of 50 gives 127. Other modes are opaque.
        if (mode == 5) {
            alpha = 221;
        } else if (mode == 2) {
            alpha = (total - step) * 255 / total & 0xff;
        } else if (mode == 1 || mode == 11) {
            alpha = step * 255 / total & 0xff;
        } else {
            alpha = 255;
        }
        // Modes 9 and 10 use fixed colours, mode 11 is white with the computed alpha, mode 12 is
        // solid white, and all other modes are black with the computed alpha.
        if (mode == 9) {
            fillPolygonRect(0, 0, 240, 320, -570425345);
        } else if (mode == 10) {
            fillPolygonRect(0, 0, 240, 320, 872415231);
        } else if (mode == 11) {
            fillPolygonRect(0, 0, 240, 320, alpha << 24 | 0xffffff);
        } else if (mode == 12) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
        } else {
            fillPolygonRect(0, 0, 240, 320, alpha << 24);
        }
        transitionFrame++;
        return false;
    }

    /**
     * Fills a rectangle as a four-point polygon through directGraphics, so the top byte of argb
     * acts as alpha. The plain Graphics fills used elsewhere take only RGB.
     */
    public static void fillPolygonRect(int x, int y, int width, int height, int argb) {
        int[] xs = {x, x + width, x + width, x};
        int[] ys = {y, y, y + height, y + height};
        GameScreen.directGraphics.fillPolygon(xs, 0, ys, 0, 4, argb);
    }

    /**
     * Draws a three-pixel rule: the outer colour on the first and third lines, the inner colour
     * between them.
     */
    private static void drawDoubleLine(int x1, int y1, int x2, int y2, int innerColor, int outerColor, Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(outerColor);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 2, x2, y2 + 2);
        g.setColor(innerColor);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
    }

    /**
     * Slides hpImage in from the left: x = (24f + 12f²)/10 for frame f under 10, so frame 5 gives
     * 42 and frame 9 gives 118, after which x stays at 120. Setting bgOffsetY to 24 as the rate
     * also changes the backdrop's scroll.
     */
    public static void drawBossAlert(Graphics g, int frame) {
        g.setClip(0, 0, 240, 320);
        int x = 120;
        bgOffsetY = 24;
        if (frame < 10) {
            x = (bgOffsetY * frame + frame * frame * bgOffsetY / 2) / 10;
        }
        g.drawRegion(GameScreen.hpImage, 0, 0, GameScreen.hpImage.getWidth(), GameScreen.hpImage.getHeight(), Sprite.TRANS_MIRROR, x, 325, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * A red overlay fades in by 18 alpha per tick until tick 10, then holds at 187.
     */
    public static void drawPlayerDown(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int alpha = 187;
        if (GameScreen.tick < 11) {
            alpha = GameScreen.tick * 18;
        }
        fillPolygonRect(0, 0, 240, 320, alpha << 24 | 0xec0000 | 0xb00 | 0xb);
        g.setColor(16777215);
        drawTextLine(GameScreen.strings[96] + "  X" + Actor.revives, 120, 240, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 4533803, menuFont);
        GameScreen.sheets[29].drawFrame(0, 0, 120, 160, false, false);
        drawSoftKeys(1, 1);
        // Mask 65536 with a revive left spends it, reapplies script 0, refills hp and returns to
        // screen 9. With no revives left, mask 65536 goes to screen 20, as does mask 131072.
        if (GameScreen.isPressed(65536) && Actor.revives > 0) {
            Actor.revives--;
            Actor.player.applyScript(0);
            Actor.player.hp = Actor.player.maxHp;
            GameScreen.setCurrentScreen(9);
        } else if (GameScreen.isPressed(65536)) {
            GameScreen.setCurrentScreen(20);
        } else if (GameScreen.isPressed(131072)) {
            GameScreen.setCurrentScreen(20);
        }
    }

    /**
     * Results panel revealed step by step: every stepInterval ticks one more line appears (kills,
     * max combo, damage, hp), followed by two sheet-29 frames showing the rank. After seven
     * intervals, the confirm mask leaves for screen 20 and saves.
     */
    public static void drawStageClear(Graphics g) {
        panelTop = 9;

        g.setClip(0, 0, 240, 320);
        fillPolygonRect(0, 0, 240, 320, 1666069021);

        g.setColor(73, 25, 15);
        g.drawLine(2, panelTop + 3, 2, panelTop + panelHeight - 4);
        g.drawLine(4, panelTop + 3, 4, panelTop + panelHeight - 4);
        g.drawLine(237, panelTop + 3, 237, panelTop + panelHeight - 4);
        g.drawLine(235, panelTop + 3, 235, panelTop + panelHeight - 4);
        g.setColor(243, 170, 65);
        g.drawLine(3, panelTop + 3, 3, panelTop + panelHeight - 4);
        g.drawLine(236, panelTop + 3, 236, panelTop + panelHeight - 4);
        for (int y = panelTop + 3; y <= panelTop + panelHeight - 4; y++) {
            g.setColor(255 - 63 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 237 - 100 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 132 - 71 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3));
            g.drawLine(5, y, 234, y);
        }
        g.setColor(137, 40, 37);
        g.drawLine(5, 45, 234, 45);
        g.drawLine(5, 120, 234, 120);
        g.setColor(253, 213, 115);
        g.drawLine(5, 46, 234, 46);
        g.drawLine(5, 121, 234, 121);
        g.setColor(75, 23, 13);
        g.drawLine(5, 47, 234, 47);
        g.drawLine(5, 122, 234, 122);
        spriteSheet.drawFrame(0, 6, 120, panelTop, false, false);
        spriteSheet.drawFrame(0, 7, 120, panelTop + panelHeight, false, false);
        spriteSheet.drawFrame(0, 8, 12, panelTop + 41, false, false);
        drawFontText(GameScreen.strings[101], 120, panelTop + 10, Graphics.HCENTER, 0, -1);
        if (selectedLevel == 0) {
            spriteSheet.drawFrame(0, 13, 18, panelTop + 45, false, false);
            drawFontText(GameScreen.strings[37], 100, panelTop + 57, 0, 2, -1);
        } else {
            spriteSheet.drawFrame(0, 12, 18, panelTop + 45, false, false);
            drawFontText(GameScreen.strings[36], 100, panelTop + 57, 0, 2, -1);
        }
        // The rank is computed once, on the first tick; that call also stores a new best in
        // starRanks.
        if (GameScreen.tick == 1) {
            rankIndex = computeRank();
        }
        if (GameScreen.tick > stepInterval) {
            drawFontText(GameScreen.strings[102], 81, panelTop + 120, Graphics.HCENTER, 2, -1);
            Effect.drawNumber(g, killCount, 116, panelTop + 120 + 2, Graphics.LEFT, 181, -1);
        }
        if (GameScreen.tick > stepInterval * 2) {
            drawFontText(GameScreen.strings[103], 81, panelTop + 120 + 21, Graphics.HCENTER, 2, -1);
            Effect.drawNumber(g, maxCombo, 116, panelTop + 120 + 2 + 21, Graphics.LEFT, 181, -1);
        }
        if (GameScreen.tick > stepInterval * 3) {
            drawFontText(GameScreen.strings[105], 81, panelTop + 120 + 42, Graphics.HCENTER, 2, -1);
            Effect.drawNumber(g, totalDamage, 116, panelTop + 120 + 2 + 42, Graphics.LEFT, 181, -1);
        }
        if (GameScreen.tick > stepInterval * 4) {
            drawFontText(GameScreen.strings[104], 81, panelTop + 120 + 63, Graphics.HCENTER, 2, -1);
            Effect.drawNumber(g, Actor.player.hp, 116, panelTop + 120 + 2 + 63, Graphics.LEFT, 181, -1);
        }
        if (GameScreen.tick > stepInterval * 5) {
            GameScreen.sheets[29].drawFrame(0, 10, 120, panelTop + panelHeight - 50, false, false);
        }
        if (GameScreen.tick > stepInterval * 6) {
            GameScreen.sheets[29].drawFrame(0, 11 + rankIndex, 150, panelTop + panelHeight - 70, false, false);
        }
        drawSoftKeys(1, 0);
        // Before the reveal ends, the confirm mask jumps tick to the next multiple of
        // stepInterval; for example, stepInterval 5 and tick 12 give 15.
        if (GameScreen.isPressed(1245184)) {
            if (GameScreen.tick > stepInterval * 7) {
                GameScreen.setCurrentScreen(20);
                GameScreen.save();
                GameScreen.writeSave();
            } else {
                // skip ahead to the next reveal step
                GameScreen.tick = (GameScreen.tick / stepInterval + 1) * stepInterval;
            }
        }
    }

    /**
     * Mission board: the map drawn as a backdrop, the panel sliding in and out like the equipment
     * screen, three rows out of seven missions with a scrolling description, and a popup for
     * missions that cannot be started.
     */
    public static void drawMissionSelect(Graphics g) {
        drawLevelMap(g, false);
        if (introStep < 27) {
            if (introStep == 0) {
                panelTop = -271;
            } else if (introStep < 15) {
                panelTop += 20;
            } else if (introStep == 15) {
                panelTop = 6;
            } else if (introStep == 16) {
                panelTop = 3;
            } else if (introStep == 17) {
                panelTop = 1;
            } else if (introStep == 18) {
                panelTop = 0;
            } else if (introStep == 19) {
                panelTop = 0;
            } else if (introStep == 20) {
                panelTop = 3;
            } else if (introStep == 21) {
                panelTop = 5;
            } else if (introStep == 22) {
                panelTop = 8;
            } else if (introStep == 23) {
                panelTop = 9;
            }
            introStep++;
            confirmOpen = false;
        } else if (introStep > 27) {
            panelTop -= 20;
            if (panelTop < -320) {
                GameScreen.setCurrentScreen(23);
                panelTop = 9;
                return;
            }
            introStep++;
            confirmOpen = false;
        }
        g.setClip(0, 0, 240, 320);
        int h = panelHeight;
        g.setColor(73, 25, 15);
        g.drawLine(2, panelTop + 3, 2, panelTop + h - 4);
        g.drawLine(4, panelTop + 3, 4, panelTop + h - 4);
        g.drawLine(237, panelTop + 3, 237, panelTop + h - 4);
        g.drawLine(235, panelTop + 3, 235, panelTop + h - 4);
        g.setColor(243, 170, 65);
        g.drawLine(3, panelTop + 3, 3, panelTop + h - 4);
        g.drawLine(236, panelTop + 3, 236, panelTop + h - 4);
        for (int y = panelTop + 3; y <= panelTop + h - 4; y++) {
            g.setColor(255 - 63 * (y - panelTop - 3) / (panelTop + h - 4 - panelTop + 3), 237 - 100 * (y - panelTop - 3) / (panelTop + h - 4 - panelTop + 3), 132 - 71 * (y - panelTop - 3) / (panelTop + h - 4 - panelTop + 3));
            g.drawLine(5, y, 234, y);
        }
        spriteSheet.drawFrame(0, 6, 120, panelTop, false, false);
        g.setClip(0, 0, 240, 320);
        drawFontText(GameScreen.strings[19], 120, panelTop + 10, Graphics.HCENTER, 0, -1);
        drawDoubleLine(4, panelTop + 29, 235, panelTop + 29, 16503665, 8857887, g);
        int y0 = panelTop + 38;
        int y1 = panelTop + 45;
        if (pageIndex != 0) {
            spriteSheet.drawFrame(0, 38 + GameScreen.tick % 9 / 3, 120, panelTop + 41, false, false);
        }
        if (pageIndex != 4) {
            spriteSheet.drawFrame(0, 38 + GameScreen.tick % 9 / 3, 120, panelTop + 182, false, true);
        }
        // menuIndex follows lastChoice: 0 for the first three missions, otherwise lastChoice-2;
        // for example, mission 5 gives 3.
        if (lastChoice < 3) {
            menuIndex = 0;
        } else {
            menuIndex = lastChoice - 3 + 1;
        }
        // The rows show missions pageIndex to pageIndex+2, and the one equal to lastChoice gets
        // the highlight.
        drawBarRow(g, y0, 30, 22, y1, 195, 33, pageIndex, pageIndex == lastChoice);
        drawBarRow(g, y0 + 50, 30, 22, y1 + 50, 195, 33, pageIndex + 1, pageIndex + 1 == lastChoice);
        drawBarRow(g, y0 + 100, 30, 22, y1 + 100, 195, 33, pageIndex + 2, pageIndex + 2 == lastChoice);
        spriteSheet.drawFrame(0, 73, 120, y0 + 150 + 10, false, false, g);
        spriteSheet.drawFrame(0, 7, 120, panelTop + h, false, false, g);
        int totalLines;
        // Missions 4 and up that are still in state 0 show "????" and keep their description from
        // scrolling.
        if (lastChoice >= 4 && GameScreen.missionStates[lastChoice] == 0) {
            textScroll = 0;
            textScrollTimer = 0;
            totalLines = drawTextBlock("????", g, 30, panelTop + 210 - textScroll, 195, 16777215, 16711680, Graphics.TOP | Graphics.LEFT, 20, panelTop + 210, 199, 63);
        } else {
            totalLines = drawTextBlock(GameScreen.strings[170 + lastChoice], g, 30, panelTop + 210 - textScroll, 195, 16777215, 16711680, Graphics.TOP | Graphics.LEFT, 20, panelTop + 210, 200, 63);
        }
        // The popup uses strings[194] for missions in state 2 and strings[189] otherwise.
        if (confirmOpen) {
            g.setClip(0, 0, 240, 320);
            for (int y = 83; y <= 176; y++) {
                g.setColor(255 - 63 * (y - 80 - 3) / 99, 237 - 100 * (y - 80 - 3) / 99, 132 - 71 * (y - 80 - 3) / 99);
                g.drawLine(5, y, 234, y);
            }
            spriteSheet.drawFrame(0, 6, 120, 80, false, false);
            spriteSheet.drawFrame(0, 7, 120, 180, false, false, g);
            if (GameScreen.missionStates[lastChoice] == 2) {
                drawTextBlock(GameScreen.strings[194], g, 15, 100, 210, 16777215, 255, Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
            } else {
                drawTextBlock(GameScreen.strings[189], g, 15, 100, 210, 16777215, 255, Graphics.TOP | Graphics.LEFT, 0, 0, 240, 320);
            }
            drawTextLine(GameScreen.strings[0], 120, 150, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 16711680, menuFont);
        }
        drawSoftKeys(1, 1);
        // After 20 frames the description scrolls 1 px per frame until it passes the height
        // returned by drawTextBlock, then restarts.
        if (textScrollTimer > 20) {
            textScroll++;
            if (textScroll > totalLines) {
                textScroll = 0;
                textScrollTimer = 0;
            }
        }
        textScrollTimer++;
        if (confirmOpen) {
            if (GameScreen.anyPressed()) {
                confirmOpen = false;
            }
        } else if (GameScreen.isPressed(131072)) {
            introStep++;
        } else if (GameScreen.isPressed(5)) {
            pageCursor--;
            if (pageCursor < 0) {
                pageCursor = 0;
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }
            lastChoice--;
            if (lastChoice < 0) {
                lastChoice = 0;
            }
            textScroll = 0;
            textScrollTimer = 0;
        } else if (GameScreen.isPressed(10)) {
            pageCursor++;
            if (pageCursor > 2) {
                pageCursor = 2;
                pageIndex++;
                if (pageIndex + pageCursor >= 7) {
                    pageIndex = 4;
                }
            }
            lastChoice++;
            if (lastChoice >= 7) {
                lastChoice = 6;
            }
            textScroll = 0;
            textScrollTimer = 0;
        } else if (GameScreen.isPressed(1114112) && GameScreen.tick > 25) {
            if (GameScreen.missionStates[lastChoice] == 1) {
                GameScreen.startMission(lastChoice);
                GameScreen.setCurrentScreen(21);
            } else {
                confirmOpen = true;
            }
        }
    }

    /**
     * Draws one mission row: a dark fill, an optional horizontal gradient when active, frame 74, a
     * label made of strings[19], the number, ':' and the name, and a state marker.
     */
    private static void drawBarRow(Graphics g, int rowY, int textX, int clipX, int clipY, int w, int h, int index,
                                   boolean active) {
        g.setClip(clipX, clipY, w, h);
        fillPolygonRect(clipX, clipY, w, h, -14013910);
        if (active) {
            g.setClip(0, 0, 240, 320);
            for (int x = 0; x < w; x++) {
                // The gradient runs across the row, with green going from 186 to 84 and blue from
                // 149 to 185.
                g.setColor(114, 186 - 102 * x / w, 149 - -36 * x / w);
                g.drawLine(clipX + x, clipY, clipX + x, clipY + h);
            }
        }
        spriteSheet.drawFrame(0, 74, 120, rowY, false, false, g);
        g.setClip(clipX, clipY, w, h);
        // Missions 0 to 3 always show their name; later ones show it only once their state is
        // non-zero.
        if (index < 4) {
            drawTextLine(new StringBuffer().append(GameScreen.strings[19]).append(index + 1).append(":").append(GameScreen.strings[163 + index]).toString(), textX, clipY + 7, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 2105376, menuFont);
        } else if (GameScreen.missionStates[index] != 0) {
            drawTextLine(new StringBuffer().append(GameScreen.strings[19]).append(index + 1).append(":").append(GameScreen.strings[163 + index]).toString(), textX, clipY + 7, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 2105376, menuFont);
        } else {
            drawTextLine(new StringBuffer().append(GameScreen.strings[19]).append(index + 1).append(":").append("????").toString(), textX, clipY + 7, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 2105376, menuFont);
        }
        // State 0 draws frame 75 and state 2 draws frame 76; state 1 draws no marker.
        if (GameScreen.missionStates[index] == 0) {
            spriteSheet.drawFrame(0, 75, 214, rowY + 8, false, false, g);
        } else if (GameScreen.missionStates[index] == 2) {
            spriteSheet.drawFrame(0, 76, 214, rowY + 8, false, false, g);
        }
    }

    /**
     * Black fades in over 55 ticks (alpha 255*tick/55) while the reward is shown. After tick 55,
     * any key goes to screen 20 and saves.
     */
    public static void drawMissionComplete(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int alpha;
        if (GameScreen.tick > 55) {
            alpha = 255;
        } else {
            alpha = 255 * GameScreen.tick / 55;
        }
        fillPolygonRect(0, 0, 240, 320, alpha << 24);
        drawFontText(GameScreen.strings[23], 120, 70, Graphics.HCENTER, 1, -1);
        // A non-negative reward entry is an item id, shown with its icon and strings[108+id]. The
        // values -2, -1 and -3 pick strings 192, 193 and 190, and other negative values fall back
        // to 193.
        if (GameScreen.missionData[GameScreen.missionRewardSlot] >= 0) {
            drawTextLine(GameScreen.strings[21], 60, 117, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 16711680, menuFont);
            GameScreen.sheets[23].drawFrame(0, GameScreen.missionData[GameScreen.missionRewardSlot], 110, 145, false, false, g);
            g.setClip(0, 0, 240, 320);
            drawTextLine(GameScreen.strings[108 + GameScreen.missionData[GameScreen.missionRewardSlot]], 110, 117, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 16711680, menuFont);
        } else if (GameScreen.missionData[GameScreen.missionRewardSlot] < 0) {
            int grade = 193;
            if (GameScreen.missionData[GameScreen.missionRewardSlot] == -2) {
                grade = 192;
            } else if (GameScreen.missionData[GameScreen.missionRewardSlot] == -1) {
                grade = 193;
            } else if (GameScreen.missionData[GameScreen.missionRewardSlot] == -3) {
                grade = 190;
            }
            drawTextBlock(new StringBuffer().append(GameScreen.strings[21]).append(GameScreen.strings[grade]).toString(), g, 120, 117, 210, 16711890, 4734269, Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
        }
        drawTextLine(GameScreen.strings[0], 120, 160, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 16711680, menuFont);
        if (GameScreen.tick > 55) {
            drawSoftKeys(1, 0);
        }
        if (GameScreen.tick > 55 && GameScreen.anyPressed()) {
            GameScreen.playingEnding = false;
            GameScreen.setCurrentScreen(20);
            GameScreen.save();
            GameScreen.writeSave();
        }
    }

    /**
     * Uses the same red overlay as drawPlayerDown, positioned by whatever panelTop currently
     * holds. Mask 1245184 after tick 20 goes to screen 20.
     */
    public static void drawMissionFailed(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int alpha = 187;
        if (GameScreen.tick < 11) {
            alpha = GameScreen.tick * 18;
        }
        fillPolygonRect(0, 0, 240, 320, alpha << 24 | 0xec0000 | 0xb00 | 0xb);
        drawFontText(GameScreen.strings[22], 120, panelTop + 41, Graphics.HCENTER, 1, -1);
        g.setClip(0, 0, 240, 320);
        drawTextLine(GameScreen.strings[0], 120, panelTop + 170, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 16711680, menuFont);
        if (GameScreen.isPressed(1245184) && GameScreen.tick > 20) {
            GameScreen.setCurrentScreen(20);
        }
    }

    /**
     * Drop-in popup: starting from -220, four steps of 70 put panelTop at -150, -80, -10 and 60,
     * where it stays. Any key after tick 10 returns to screen 9.
     */
    public static void drawMissionFound(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (introStep < 4) {
            if (introStep == 0) {
                panelTop = -220;
            }
            panelTop += 70;
            introStep++;
        }
        g.setClip(0, 0, 240, 320);
        fillPolygonRect(0, 0, 240, 320, 743322141);
        g.setColor(73, 25, 15);
        g.drawLine(2, panelTop + 3, 2, panelTop + 150 - 4);
        g.drawLine(4, panelTop + 3, 4, panelTop + 150 - 4);
        g.drawLine(237, panelTop + 3, 237, panelTop + 150 - 4);
        g.drawLine(235, panelTop + 3, 235, panelTop + 150 - 4);
        g.setColor(243, 170, 65);
        g.drawLine(3, panelTop + 3, 3, panelTop + 150 - 4);
        g.drawLine(236, panelTop + 3, 236, panelTop + 150 - 4);
        for (int y = panelTop + 3; y <= panelTop + 150 - 4; y++) {
            g.setColor(255 - 63 * (y - panelTop - 3) / (panelTop + 150 - 4 - panelTop + 3), 237 - 100 * (y - panelTop - 3) / (panelTop + 150 - 4 - panelTop + 3), 132 - 71 * (y - panelTop - 3) / (panelTop + 150 - 4 - panelTop + 3));
            g.drawLine(5, y, 234, y);
        }
        spriteSheet.drawFrame(0, 6, 120, panelTop, false, false);
        spriteSheet.drawFrame(0, 7, 120, panelTop + 150, false, false, g);
        drawTextBlock(GameScreen.strings[53], g, 120, panelTop + 20, 215, 16777215, 255, Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
        drawTextLine(GameScreen.strings[0], 120, panelTop + 119, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 16711680, menuFont);
        if (GameScreen.anyPressed() && GameScreen.tick > 10) {
            GameScreen.setCurrentScreen(9);
        }
    }

    /**
     * missionData[1] is a flag word: either bit 2 or bit 8 shows the time limit, and the lowest
     * bit shows the kills remaining.
     */
    public static void drawMissionInfo(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if ((GameScreen.missionData[1] & 0xa) != 0) {
            drawCountdown(GameScreen.missionData[GameScreen.missionTimeSlot], 65, 45, g);
        }
        if ((GameScreen.missionData[1] & 1) != 0) {
            drawKillsLeft(GameScreen.missionData[GameScreen.missionTargetSlot], 65, 65, g);
        }
    }

    /**
     * Confirmation panel fixed at y=80. Confirming after tick 10 starts a new game, then goes to
     * screen 23 when it came from screen 8 or back to 37 when it came from 37; from any other
     * screen it stays here. Cancel goes to screen 8.
     */
    public static void drawEraseSavePrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        panelTop = 80;
        if (GameScreen.prevScreen == 8) {
            drawScrollBackdrop(g, -1);
        }
        g.setClip(0, 0, 240, 320);
        fillPolygonRect(0, 0, 240, 320, 743322141);
        g.setColor(73, 25, 15);
        g.drawLine(2, panelTop + 3, 2, panelTop + 60 - 4);
        g.drawLine(4, panelTop + 3, 4, panelTop + 60 - 4);
        g.drawLine(237, panelTop + 3, 237, panelTop + 60 - 4);
        g.drawLine(235, panelTop + 3, 235, panelTop + 60 - 4);
        g.setColor(243, 170, 65);
        g.drawLine(3, panelTop + 3, 3, panelTop + 60 - 4);
        g.drawLine(236, panelTop + 3, 236, panelTop + 60 - 4);
        for (int y = panelTop + 3; y <= panelTop + 60 - 4; y++) {
            g.setColor(255 - 63 * (y - panelTop - 3) / (panelTop + 60 - 4 - panelTop + 3), 237 - 100 * (y - panelTop - 3) / (panelTop + 60 - 4 - panelTop + 3), 132 - 71 * (y - panelTop - 3) / (panelTop + 60 - 4 - panelTop + 3));
            g.drawLine(5, y, 234, y);
        }
        g.setClip(0, 0, 240, 320);
        drawTextLine(GameScreen.strings[16], 120, panelTop + 17, Graphics.TOP | Graphics.HCENTER, true, g, 16777215, 16711680, menuFont);
        drawSoftKeys(1, 1);
        if (GameScreen.isPressed(1114112) && GameScreen.tick > 10) {
            GameScreen.newGame();
            if (GameScreen.prevScreen == 8) {
                GameScreen.setCurrentScreen(23);
            } else if (GameScreen.prevScreen == 37) {
                GameScreen.setCurrentScreen(37);
            }
        } else if (GameScreen.isPressed(131072)) {
            GameScreen.setCurrentScreen(8);
        }
    }

    /**
     * Kills remaining are target - missionCount, floored at 0.
     */
    private static void drawKillsLeft(int target, int x, int baseY, Graphics g) {
        int total = target - GameScreen.missionCount;
        if (total < 0) {
            total = 0;
        }
        drawTextLine(new StringBuffer().append("\u5269\u4f59\u51fb\u6740\uff1a").append(total).toString(), x, baseY, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 16711680, menuFont);
    }

    /**
     * Here missionTime is the mission start in ms. The remaining time is the limit in ms minus the
     * elapsed time, floored at 0; for example, a 90 s limit after 30500 ms elapsed leaves 59500.
     */
    private static void drawCountdown(int seconds, int x, int baseY, Graphics g) {
        long remaining = seconds * 1000 - (System.currentTimeMillis() - GameScreen.missionTime);
        if (remaining < 0L) {
            remaining = 0L;
        }
        drawTimeText(remaining, x, baseY, 16777215, 16711680, g);
    }

    /**
     * Formats the time as m:ss:hh; for example, 83456 ms gives hundredths 45 and 83 s, shown as
     * 1:23:45.
     */
    private static void drawTimeText(long timeMs, int x, int baseY, int color, int keyColor, Graphics g) {
        long hundredths = timeMs % 1000L / 10L;
        long totalSeconds = timeMs / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        drawTextLine(new StringBuffer().append("\u65f6\u95f4\uff1a").append(minutes).append(":").append(seconds < 10L ? "0" : "").append(seconds).append(":").append(hundredths < 10L ? "0" : "").append(hundredths).toString(), x, baseY, Graphics.TOP | Graphics.LEFT, true, g, color, keyColor, menuFont);
    }

    /**
     * Needs both kills and remaining hp: over 30 kills with over 80% hp gives 3, over 25 with over
     * 70% gives 2, over 20 with over 50% gives 1, and anything else 0. For example, 28 kills at 75
     * of 100 hp gives 2. Only a better rank replaces the stored starRanks entry.
     */
    private static int computeRank() {
        int rank = 0;
        if (killCount > 30 && Actor.player.hp > Actor.player.maxHp * 8 / 10) {
            rank = 3;
        } else if (killCount > 25 && Actor.player.hp > Actor.player.maxHp * 7 / 10) {
            rank = 2;
        } else if (killCount > 20 && Actor.player.hp > Actor.player.maxHp * 5 / 10) {
            rank = 1;
        }
        if (starRanks[selectedLevel] < rank) {
            starRanks[selectedLevel] = (byte) rank;
        }
        return rank;
    }

    /**
     * Credits: the text scrolls up 3 px per frame, or 8 with the held mask, and restarts from
     * y=320 after passing its own height. Exiting returns to the previous screen, or to screen 2
     * after the ending.
     */
    public static void drawScrollingText(Graphics g) {
        if (GameScreen.prevScreen == 8) {
            drawScrollBackdrop(g, -1);
        }
        g.setClip(0, 0, 240, 320);
        panelTop = 9;
        g.setColor(73, 25, 15);
        g.drawLine(2, panelTop + 3, 2, panelTop + panelHeight - 4);
        g.drawLine(4, panelTop + 3, 4, panelTop + panelHeight - 4);
        g.drawLine(237, panelTop + 3, 237, panelTop + panelHeight - 4);
        g.drawLine(235, panelTop + 3, 235, panelTop + panelHeight - 4);
        g.setColor(243, 170, 65);
        g.drawLine(3, panelTop + 3, 3, panelTop + panelHeight - 4);
        g.drawLine(236, panelTop + 3, 236, panelTop + panelHeight - 4);
        for (int y = panelTop + 3; y <= panelTop + panelHeight - 4; y++) {
            g.setColor(255 - 63 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 237 - 100 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 132 - 71 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3));
            g.drawLine(5, y, 234, y);
        }
        spriteSheet.drawFrame(0, 6, 120, panelTop, false, false);
        spriteSheet.drawFrame(0, 7, 120, panelTop + panelHeight, false, false, g);
        int h2 = panelHeight - 60;
        // The clip starts at y=30 and is panelHeight-60 tall, so text outside that window is cut
        // off.
        int h = drawTextBlock(GameScreen.strings[46], g, 120, creditsScroll, 480, 16777215, 4533803, Graphics.TOP | Graphics.HCENTER, 0, 30, 240, h2);
        creditsScroll -= 3;
        if (creditsScroll < -h) {
            creditsScroll = 320;
        }
        if (GameScreen.isPressed(196608)) {
            if (GameScreen.playingEnding) {
                GameScreen.setCurrentScreen(2);
                GameScreen.playingEnding = false;
            } else {
                GameScreen.setCurrentScreen(GameScreen.prevScreen);
            }
        } else if (GameScreen.isHeld(1048579)) {
            creditsScroll -= 5;
        }
        drawSoftKeys(-1, 1);
    }

    /**
     * A single toggle row, at y=240 normally or y=140 over screen 33 with a translucent overlay.
     * Toggling starts or stops the music at once.
     */
    public static void drawMusicOptions(Graphics g) {
        int y = 240;
        if (GameScreen.prevScreen == 8) {
            drawScrollBackdrop(g, -1);
        } else if (GameScreen.prevScreen == 33) {
            g.setClip(0, 0, 240, 320);
            fillPolygonRect(0, 0, 240, 320, -1426063361);
            y = 140;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameScreen.menuBarImage, 120, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(GameScreen.menuBarImage, 0, 0, GameScreen.menuBarImage.getWidth(), GameScreen.menuBarImage.getHeight(), Sprite.TRANS_MIRROR, 120, y, Graphics.TOP | Graphics.RIGHT);
        drawFontText(new StringBuffer().append(GameScreen.strings[12]).append(musicOn ? GameScreen.strings[13] : GameScreen.strings[14]).toString(), 120, y, Graphics.HCENTER, 1, lastKey);
        drawSoftKeys(1, 1);
        if (GameScreen.isPressed(1114124)) {
            musicOn = !musicOn;
            if (!musicOn) {
                stopMusic();
            } else {
                playMusic(-1);
            }
        } else if (GameScreen.isPressed(131072)) {
            GameScreen.setCurrentScreen(GameScreen.prevScreen);
        }
    }

    /**
     * Pause screen. Only mask 1048576 resumes; it restarts the music and restores the paused
     * screen by direct assignment rather than through setCurrentScreen.
     */
    public static void drawPausedScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawTextBlock("\u6e38\u620f\u6682\u505c|\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", g, 120, 140, 240, 16777215, 4533803, Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
        if (GameScreen.isPressed(1048576)) {
            playMusic(-1);
            // turns the stored elapsed time back into a start time
            if (GameScreen.pausedScreen == 9 && GameScreen.missionActive && !GameScreen.demoMode) {
                GameScreen.missionTime = System.currentTimeMillis() - GameScreen.missionTime;
            }
            GameScreen.currentScreen = GameScreen.pausedScreen;
        }
    }

    /**
     * Loading screen: below loadStep 25 it shows an intro frame from 32 to 36 (loadStep/5). From
     * 25 on it shows a bar filling 240*(loadStep-25)/75 px, e.g. 118 px at 62, full past 100,
     * together with the tip text.
     */
    public static void drawLoadingScreen(Graphics g) {
        for (int row = 0; row <= 320; row++) {
            g.setColor(96 - -6 * row / 320, 197 - 115 * row / 320, 255 - 136 * row / 320);
            g.drawLine(0, row, 240, row);
        }
        if (GameScreen.loadStep >= 25) {
            if (GameScreen.loadStep > 100) {
                for (int i = 0; i <= 24; i++) {
                    g.setColor(16 - -104 * i / 24, 238 - 209 * i / 24, 181 - 11 * i / 24);
                    g.drawLine(0, 198 + i, 240, 198 + i);
                }
            } else {
                for (int i = 0; i <= 24; i++) {
                    g.setColor(19 - -66 * i / 24, 8 - -58 * i / 24, 72 - i / 24);
                    g.drawLine(0, 198 + i, 240, 198 + i);
                }
                for (int i = 0; i <= 24; i++) {
                    g.setColor(16 - -104 * i / 24, 238 - 209 * i / 24, 181 - 11 * i / 24);
                    g.drawLine(0, 198 + i, 240 * (GameScreen.loadStep - 25) / 75, 198 + i);
                }
            }
        }
        if (GameScreen.loadStep < 25) {
            spriteSheet.drawFrame(0, 32 + GameScreen.loadStep / 5, 120, 210, false, true);
        } else {
            spriteSheet.drawFrame(0, 36, 120, 210, false, true);
            drawFontText(GameScreen.strings[100], 100, 205, Graphics.HCENTER, 2, -1);
            // The number shown is loadStep capped at 100, and the suffix frame moves 5 px right
            // from 100 on.
            Effect.drawNumber(g, GameScreen.loadStep > 100 ? 100 : GameScreen.loadStep, 130, 208, Graphics.LEFT, 181, -1);
            if (GameScreen.loadStep >= 100) {
                GameScreen.sheets[29].drawFrame(0, 22, 152, 208, false, false, g);
            } else {
                GameScreen.sheets[29].drawFrame(0, 22, 147, 208, false, false, g);
            }
            drawTextBlock(GameScreen.strings[GameScreen.tipIndex], g, 120, 10, 200, 16777215, 4533803, Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
        }
        spriteSheet.drawFrame(0, 23 + GameScreen.tick % 5, 120, 300, false, false);
    }

    /**
     * Help text inside the panel, scrolled by creditsScroll in 5 px steps from 0 down to about
     * -(h-150). Arrows show in which directions more text lies.
     */
    public static void drawHelpScreen(Graphics g) {
        if (GameScreen.prevScreen == 8) {
            drawScrollBackdrop(g, -1);
        } else {
            GameScreen.drawWorld(g);
        }
        g.setClip(0, 0, 240, 320);
        panelTop = 9;
        g.setColor(73, 25, 15);
        g.drawLine(2, panelTop + 3, 2, panelTop + panelHeight - 4);
        g.drawLine(4, panelTop + 3, 4, panelTop + panelHeight - 4);
        g.drawLine(237, panelTop + 3, 237, panelTop + panelHeight - 4);
        g.drawLine(235, panelTop + 3, 235, panelTop + panelHeight - 4);
        g.setColor(243, 170, 65);
        g.drawLine(3, panelTop + 3, 3, panelTop + panelHeight - 4);
        g.drawLine(236, panelTop + 3, 236, panelTop + panelHeight - 4);
        for (int y = panelTop + 3; y <= panelTop + panelHeight - 4; y++) {
            g.setColor(255 - 63 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 237 - 100 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3), 132 - 71 * (y - panelTop - 3) / (panelTop + panelHeight - 4 - panelTop + 3));
            g.drawLine(5, y, 234, y);
        }
        spriteSheet.drawFrame(0, 6, 120, panelTop, false, false);
        spriteSheet.drawFrame(0, 7, 120, panelTop + panelHeight, false, false, g);
        int h2 = panelHeight - 70;
        int h = drawTextBlock(GameScreen.strings[52], g, 120, 45 + creditsScroll, 230, 16777215, 4533803, Graphics.TOP | Graphics.HCENTER, 0, 35, 240, h2 + 20);
        if (creditsScroll != 0) {
            spriteSheet.drawFrame(0, 38 + GameScreen.tick % 9 / 3, 120, 35, false, false);
        }
        if (creditsScroll >= -(h - 150)) {
            spriteSheet.drawFrame(0, 38 + GameScreen.tick % 9 / 3, 120, 45 + h2 + 10, false, true);
        }
        if (GameScreen.isPressed(1) || GameScreen.isHeld(1)) {
            if (creditsScroll < 0) {
                creditsScroll += 5;
            }
        } else if (GameScreen.isPressed(2) || GameScreen.isHeld(2)) {
            if (creditsScroll >= -(h - 150)) {
                creditsScroll -= 5;
            }
        } else if (GameScreen.isPressed(196608)) {
            GameScreen.setCurrentScreen(GameScreen.prevScreen);
        }
        drawSoftKeys(-1, 1);
    }

    /**
     * Slides the score box in from the left, 30 px per missing frame; for example, slideFrames 2
     * shifts it 90 px. This method does not change slideFrames.
     */
    public static void drawInfoBox(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        if (slideFrames < 5) {
            x -= (5 - slideFrames) * 30;
        }
        g.setFont(menuFont);
        drawTextLine(new StringBuffer().append(GameScreen.strings[97]).append(infoScore).toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 4533803, menuFont);
        drawTextLine(new StringBuffer().append(GameScreen.strings[98]).append(infoCombo).toString(), x + 1, y + 20 + 1, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 4533803, menuFont);
        // The rank is shown 1-based.
        drawTextLine(new StringBuffer().append(GameScreen.strings[99]).append(infoRank + 1).toString(), x + 1, y + 40 + 1, Graphics.TOP | Graphics.LEFT, true, g, 16777215, 4533803, menuFont);
    }

    /**
     * Draws wrapped, optionally outlined text and returns its height, at 20 px per line. Wrapping
     * counts characters, not pixels: a line holds maxWidth divided by the width of one reference
     * wide character, e.g. 200/12 gives 16.
     */
    public static int drawTextBlock(String text, Graphics g, int x, int y, int maxWidth, int color, int shadow, int anchor, int clipX, int clipY, int clipW, int clipH) {
        int ix = 0;
        int currentIndex = 0;
        int offsetY = 0;
        int lineSpacing = 0;

        g.setClip(clipX, clipY, clipW, clipH);

        g.setFont(menuFont);

        int linePixels = maxWidth / menuFont.charWidth('\u5bbd');
        int shadowOffset = 0;
        while (ix < text.length()) {
            // '|' forces a line break; otherwise wrap after a full line of characters
            if (text.charAt(ix) == '|' || shadowOffset >= linePixels) {
                shadowOffset = 0;
                // Lines outside y -20 to 320 are counted but not drawn.
                if (offsetY + y <= 320 && offsetY + y >= -20) {
                    if (shadow == -1) {
                        g.setColor(color);
                        g.drawString(text.substring(currentIndex, ix), x, y + offsetY, anchor);
                    } else {
                        g.setColor(shadow);
                        g.drawString(text.substring(currentIndex, ix), x + 1, y + offsetY, anchor);
                        g.drawString(text.substring(currentIndex, ix), x - 1, y + offsetY, anchor);
                        g.drawString(text.substring(currentIndex, ix), x, y + offsetY + 1, anchor);
                        g.drawString(text.substring(currentIndex, ix), x, y + offsetY - 1, anchor);

                        g.setColor(color);
                        g.drawString(text.substring(currentIndex, ix), x, y + offsetY, anchor);
                    }
                }

                // A '|' is dropped from the next line, while a forced wrap keeps the current
                // character as the next line's first.
                if (text.charAt(ix) == '|') {
                    currentIndex = ix + 1;
                } else {
                    currentIndex = ix;
                }
                offsetY += 20;
                lineSpacing += 20;
            }
            ix++;
            shadowOffset++;
        }
        // Flushes the remaining tail; for example, text with two '|' breaks returns 60.
        if (currentIndex <= ix) {
            if (shadow == -1) {
                g.setColor(color);
                g.drawString(text.substring(currentIndex, ix), x, y + offsetY, anchor);
            } else {
                g.setColor(shadow);
                g.drawString(text.substring(currentIndex, ix), x + 1, y + offsetY, anchor);
                g.drawString(text.substring(currentIndex, ix), x - 1, y + offsetY, anchor);
                g.drawString(text.substring(currentIndex, ix), x, y + offsetY + 1, anchor);
                g.drawString(text.substring(currentIndex, ix), x, y + offsetY - 1, anchor);

                g.setColor(color);
                g.drawString(text.substring(currentIndex, ix), x, y + offsetY, anchor);
            }
        }
        return lineSpacing + 20;
    }

    // letterbox bars that slide in during dialogs and cutscenes
    static void drawLetterbox(Graphics g, int width) {
        // While a dialog or cutscene runs, the bars grow 5 px per frame up to width, with the top
        // bar half that high. Otherwise the counter shrinks and nothing is drawn.
        g.setClip(0, 0, 240, 320);
        if (GameScreen.inDialog || GameScreen.inCutscene) {
            fadeBars += 5;
            if (fadeBars >= width) {
                fadeBars = width;
            }
            g.setColor(0);
            g.fillRect(0, 0, 240, fadeBars / 2);
            g.fillRect(0, 320 - fadeBars / 2, 240, fadeBars);
            return;
        }
        fadeBars -= 5;
        if (fadeBars < 0) {
            fadeBars = 0;
        }
    }

    /**
     * Dialog box: frame, portrait, speaker name and typewriter text from textStrings[dialogPage].
     * It advances page by page to lastPage and then marks the cutscene done.
     */
    public static void drawDialog(Graphics g) {
        if (dialogPage < 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        drawBlock(g, 15526042, 5846560, 5, 245, 229, 55);
        fillPolygonRect(7, 248, 226, 50, -930590680);
        spriteSheet.drawFrame(0, 4, 0, 241, false, false);
        spriteSheet.drawFrame(0, 3, 240, 241, false, false);
        g.setClip(0, 0, 240, 320);
        if (dialogPage <= lastPage) {
            try {
                if (pageImage == null) {
                    // Page format: character 1 is the portrait digit, character 2 the side digit,
                    // and the text starts at index 3.
                    dialogPortrait = GameScreen.textStrings[dialogPage].charAt(1) - '0';
                    pageImage = portraitImage(dialogPortrait);
                    dialogSide = GameScreen.textStrings[dialogPage].charAt(2) - '0';
                }
                // Side 0 mirrors the portrait on the left and puts the name tag on the right;
                // other sides put the portrait on the right and the tag on the left. Portrait 3 is
                // moved 40 px further right, and portrait 4 draws no image.
                if (dialogSide == 0) {
                    if (dialogPortrait < 4) {
                        g.setClip(0, 0, 240, 245);
                        g.drawRegion(pageImage, 0, 0, pageImage.getWidth(), pageImage.getHeight(), Sprite.TRANS_MIRROR, 5, 266, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    fillPolygonRect(134, 225, 75, 20, -930590680);
                    spriteSheet.drawFrame(0, 9, 136, 223, false, false);
                    drawTextBlock(GameScreen.strings[36 + dialogPortrait - 1], g, 171, 227, 100, 49407, 3355470, Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
                } else {
                    if (dialogPortrait < 4) {
                        g.setClip(0, 0, 240, 245);
                        if (dialogPortrait == 3) {
                            g.drawImage(pageImage, 240 - pageImage.getWidth() + 40, 266, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            g.drawImage(pageImage, 240 - pageImage.getWidth(), 266, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    fillPolygonRect(30, 225, 75, 20, -930590680);
                    spriteSheet.drawFrame(0, 9, 32, 223, false, false);
                    drawTextBlock(GameScreen.strings[36 + dialogPortrait - 1], g, 67, 227, 100, 49407, 3355470, Graphics.TOP | Graphics.HCENTER, 0, 0, 240, 320);
                }
                g.setClip(0, 0, 240, 320);
                // wrapText returns -1 in the first slot when the page is finished and the key was
                // pressed. The next page then loads with a fresh cursor.
                dialogCursor = wrapText(GameScreen.textStrings[dialogPage].substring(3), g, dialogCursor[0], dialogCursor[1], 20, 253, 205, 50, 1);
                if (dialogCursor[0] == -1) {
                    dialogPage++;
                    if (dialogPage <= lastPage) {
                        dialogPortrait = GameScreen.textStrings[dialogPage].charAt(1) - '0';
                        dialogSide = GameScreen.textStrings[dialogPage].charAt(2) - '0';
                        pageImage = portraitImage(dialogPortrait);
                        dialogCursor[0] = 0;
                        dialogCursor[1] = 0;
                        return;
                    }
                    // Finishing the last page sets dialogPage to 0 and lastPage to -1, so the next
                    // call takes the branch below and sets dialogPage to -1.
                    dialogCursor[0] = 0;
                    dialogCursor[1] = 0;
                    GameScreen.cutsceneDone = true;
                    dialogPage = 0;
                    lastPage = -1;
                    pageImage = null;
                    GameScreen.clearKeys();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        dialogCursor[0] = 0;
        dialogCursor[1] = 0;
        GameScreen.cutsceneDone = true;
        dialogPage = -1;
        lastPage = -1;
        pageImage = null;
        GameScreen.clearKeys();
    }

    /**
     * Outlined text: the shadow colour at four 1 px offsets, then the main colour on top.
     */
    private static void drawTextLine(String text, int x, int y, int anchor, boolean shadow, Graphics g, int color, int shadowColor, Font font) {
        g.setFont(font);
        if (shadow) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Portrait numbers 1 to 4 map to four preloaded images; any other number gives null.
     */
    private static Image portraitImage(int art) {
        if (art == 1) {
            return GameScreen.hpImage;
        }
        if (art == 2) {
            return GameScreen.hb1Image;
        }
        if (art == 3) {
            return GameScreen.hb3Image;
        }
        if (art == 4) {
            return GameScreen.hb2Image;
        }
        return null;
    }

    /**
     * Three nested outlines: border, inner colour, border.
     */
    private static void drawBlock(Graphics g, int innerColor, int borderColor, int x, int y, int width, int height) {
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(innerColor);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Two overlapping fills give the rectangle notched corners: the stroke colour is inset 1 px on
     * the left, and the fill colour is inset 1 px at top and bottom.
     */
    public static void drawTwoToneRect(Graphics g, int fillColor, int strokeColor, int x, int y, int width, int height) {
        g.setColor(strokeColor);
        g.fillRect(x + 1, y, width - 1, height);
        g.setColor(fillColor);
        g.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * Must run once sheets[30] is loaded and before anything here draws.
     */
    public static void initSpriteSheet() {
        spriteSheet = GameScreen.sheets[30];
    }

    /**
     * One typewriter step per call: it redraws the shown screen of text from charIndex up to the
     * furthest revealed index lineStart, then reveals one more character. It returns {screen
     * start, furthest index}. Mask 1048592 reveals the rest of the screen; on screen 9 it also
     * moves to the next screen, or on the last character returns -1 to end the page.
     */
    private static int[] wrapText(String text, Graphics g, int charIndex, int lineStart, int startX, int startY, int maxWidth, int maxHeight, int alignFlags) {
        int[] result = new int[2];
        try {
            Font font = menuFont;
            int charWidth = font.charWidth('\u5bbd');
            int lineHeight = font.getHeight() + 1;
            // Layout is by counts; for example, maxWidth 205 with 12 px characters gives 17 per
            // line, and maxHeight 50 with 13 px lines gives 3 lines.
            int charsPerLine = maxWidth / charWidth;
            int maxLinesPerScreen = maxHeight / lineHeight;

            int currentLine = 0;
            int lineCount = 0;

            int drawX = startX;
            int drawY = startY;
            int lastLineStart = lineStart;
            int screenStart = charIndex;
            int i = charIndex;
            while (i < text.length()) {
                g.setColor(16777215);
                drawTextLine(String.valueOf(text.charAt(i)), drawX, drawY, 0, alignFlags == 1, g, 16777215, 4533803, menuFont);
                drawX += charWidth;
                if (++lineCount >= charsPerLine) {
                    drawX = startX;
                    drawY += lineHeight;
                    lineCount = 0;
                    currentLine++;
                }
                if (i == text.length() - 1) {
                    if (GameScreen.isPressed(1048592) && GameScreen.currentScreen == 9) {
                        lastLineStart = 0;
                        screenStart = -1;
                    }
                    break;
                }
                if (currentLine >= maxLinesPerScreen) {
                    if (GameScreen.isPressed(1048592) && GameScreen.currentScreen == 9) {
                        lastLineStart = screenStart = i + 1;
                    }
                    break;
                }
                // Characters up to the revealed index are drawn and passed over. The first new one
                // becomes the revealed index and ends this frame.
                if (i <= lastLineStart) {
                    i++;
                    continue;
                }
                lastLineStart = i;
                if (GameScreen.isPressed(1048592)) {
                    // Skipping sets the revealed index to the end of the screen, so later calls
                    // draw the full screen at once.
                    int pageEnd = screenStart + charsPerLine * maxLinesPerScreen;
                    result[0] = screenStart;
                    result[1] = pageEnd;
                    return result;
                }
                break;
            }
            result[0] = screenStart;
            result[1] = lastLineStart;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //<editor-fold defaultstate="collapsed" desc="Bitmap Font Helpers">
    /**
     * Draws a bitmap-font string; returns count of characters drawn.
     */
    static int drawFontText(String text, int x, int y, int align, int table, int highlight) {
        // Draws to the shared screenGraphics rather than to a passed Graphics.
        Graphics g = GameScreen.screenGraphics;
        g.setClip(0, 0, 240, 320);

        int totalWidth = 0;
        int count = 0;
        int len = text.length();

        // The width is summed first so RIGHT and HCENTER can shift the start; for example, five
        // glyphs 8 px wide centred at 120 start at 100.
        for (int i = 0; i < len; i++) {
            totalWidth += charWidthOf(text.charAt(i), table);
        }
        // Text below the screen, or at or above y=-20, draws nothing and returns 0.
        if (y > 320) {
            return 0;
        }
        if (y > -20) {
            int cx = x;
            if (align == Graphics.RIGHT) {
                cx = x - totalWidth;
            } else if (align == Graphics.HCENTER) {
                cx = x - totalWidth / 2;
            }
            for (int i = 0; i < len; i++) {
                cx += drawGlyph(text.charAt(i), table, cx, y, g);
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the glyph frame from animations[29] and returns its width, read from frameSizes at
     * twice the glyph index.
     */
    private static int drawGlyph(char c, int table, int x, int y, Graphics g) {
        int glyphIdx = glyphIndex(c, table);
        GameScreen.animations[29].draw(g, glyphIdx, x, y, 0, Graphics.TOP | Graphics.LEFT);
        return glyphWidthOf(glyphIdx);
    }

    private static int charWidthOf(char c, int table) {
        return GameScreen.animations[29].frameSizes[glyphIndex(c, table) << 1];
    }

    private static int glyphWidthOf(int glyphIdx) {
        return GameScreen.animations[29].frameSizes[glyphIdx << 1];
    }

    /**
     * Each table owns a range of glyph frames starting at 0, 58, 108, 191 and 181, and a
     * character's frame is its position in that table's string plus the base. A missing character
     * gives base - 1, so 'x' in table 4 maps to 180; unknown tables give 0.
     */
    private static int glyphIndex(char c, int table) {
        int base = 0;
        switch (table) {
            case 0 -> base = "\u6e38\u620f\u7ee7\u7eed\u5f00\u59cb\u8bbe\u5b9a\u5173\u4e8e\u5e2e\u52a9\u9000\u51fa\u97f3\u4e50\u5f00\u5173\u6e05\u9664\u5b58\u6863:\u5965\u4e01\u68ee\u6797\u6cd5\u5170\u5c3c\u65af\u9ed1\u539f\u8c37\u521a\u5fb7\u62c9\u514b\u8fd4\u56de\u4e3b\u83dc\u5355\u7ed3\u7b97\u753b\u9762\u5c14\u9547\u5927\u5730\u56fe\u65b0\u8363\u8a89\u5c9b\u4efb\u52a1".indexOf(c);
            case 1 -> base = 58 + "\u6e38\u620f\u7ee7\u7eed\u5f00\u59cb\u8bbe\u5b9a\u5173\u4e8e\u5e2e\u52a9\u9000\u51fa\u97f3\u4e50\u5f00\u5173\u6e05\u9664\u5b58\u6863:\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u8fd4\u56de\u4e3b\u83dc\u5355\u5927\u5730\u56fe\u65b0\u5c14\u9547\u5b8c\u6210\u4efb\u52a1\u6700\u7ec8\u8bc4\u4ef7\u5931\u8d25".indexOf(c);
            case 2 -> base = 108 + "\u786e\u5b9a\u662f\u5426\u53d6\u6d88\u8fd4\u56de\u751f\u547d\u6012\u6c14\u7ea7\u7b49\u7ecf\u9a8c\u5929\u7f5a\u96f7\u5149\u672f\u5c5e\u6027?\u91cc\u6602\u54c8\u7279\u5f17\u62c9\u7279\u96f7\u8f7d/\u6700\u5927\u8fde\u51fb\u4f24\u5bb3\u5269\u4f59\u603b\u91cf:\u64ca\u5165\u4e2d\u95ea\u907f\u7387\u66b4\u51fb\u9632\u5fa1\u529b\u653b\u51fb\u503c\u6b66\u5668\u9970\u54c1\u76d4\u7532\u4e0b\u4e00\u54c8\u62c9\u4f2f\u8def\u897f\u6cd5".indexOf(c);
            case 3 -> base = 191 + "SABC".indexOf(c);
            case 4 -> base = 181 + "0123456789".indexOf(c);
            default -> {
            }
        }
        return base;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Music">

    public static void playMusic(int track) {
        // -1 means pick the track by context. The pick happens before the musicOn check, so with
        // music off the call does nothing more.
        if (track == -1) {
            track = pickMusicTrack();
        }
        if (!musicOn) {
            return;
        }
        InputStream is = null;
        try {
            // If the same track is already playing, there is nothing to do. If the same track is
            // loaded but stopped, it is resumed instead of reloaded.
            if (player != null && player.getState() == Player.STARTED && currentTrack == track) {
                return;
            }
            if (player != null) {
                if (currentTrack == track) {
                    resumeMusic();
                    return;
                }
                // For a different track, the old player is stopped and closed before a new one is
                // made.
                player.stop();
                player.close();
            }
            player = null;
            // A positive track n loads "/n.mid" and track 0 loads a separate file. A negative
            // track leaves player null, and the realize call below then fails into the catch.
            if (track > 0) {
                is = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".mid").toString());
                player = Manager.createPlayer(is, "audio/midi");
            } else if (track == 0) {
                is = "".getClass().getResourceAsStream("/b0.mid");
                player = Manager.createPlayer(is, "audio/midi");
            }
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            player.start();
            currentTrack = track;
            // The stream is closed once the player has started. The catch also tries to close it
            // on failure, ignoring any error.
            is.close();
        } catch (Exception ignored) {
            try {
                is.close();
            } catch (Exception closing) {
            }
        }
    }

    /**
     * Gameplay contexts pick a level track: screen 9 as the current, previous or paused screen, or
     * screen 33 as the previous one unless the current screen is 43 or 20. Levels 0, 2, 4 and 6
     * give track 1, levels 1, 3 and 7 give track 2, and others give 3; every other context uses
     * track 0.
     */
    private static int pickMusicTrack() {
        if ((GameScreen.prevScreen == 33 && GameScreen.currentScreen != 43 && GameScreen.currentScreen != 20) || GameScreen.prevScreen == 9 || GameScreen.currentScreen == 9 || GameScreen.pausedScreen == 9) {
            if (selectedLevel == 0 || selectedLevel == 2 || selectedLevel == 4 || selectedLevel == 6) {
                return 1;
            }
            if (selectedLevel == 1 || selectedLevel == 3 || selectedLevel == 7) {
                return 2;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Stops only a started player and keeps it open. Under MMAPI it drops back to PREFETCHED, so
     * resumeMusic can restart it.
     */
    public static void stopMusic() {
        try {
            if (player == null || player.getState() != Player.STARTED) {
                return;
            }
            player.stop();
        } catch (MediaException ex) {
        }
    }

    /**
     * Restarts a stopped but prefetched player. In any other state it drops the player and loads
     * the context track afresh.
     */
    private static void resumeMusic() {
        try {
            if (!musicOn) {
                return;
            }
            if (player == null || player.getState() != Player.PREFETCHED) {
                player = null;
                playMusic(-1);
            } else {
                player.start();
            }
        } catch (MediaException mediaException) {
        }
    }

    /**
     * Clears the bits of value in flags, ignoring value's top two bits; for example, value 8 on
     * flags 15 gives 7.
     */
    static int clearBits(int value, int flags) {
        return flags & ~(value & 0x3fffffff);
    }
    //</editor-fold>
}
