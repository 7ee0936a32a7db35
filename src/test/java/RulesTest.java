/*
 * Calls the game's own rule code straight from the tests: missions judged, stage clears opening
 * paths, the save written and read back, stats and item slots, the actor pool, the key queue, the
 * package index, animation frames and sprite sheets. All of it is static game state shared by
 * every test, so inAStage resets the progress fields before each test, and tests call it again
 * mid-way to start a new case. Private game methods are reached by name through Game.call, and
 * decodePixels through reflection. Fields that inAStage does not touch, such as Actor.level, are
 * set by the tests that use them and put back where other tests depend on them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules that play rests on, called on the game's own code after its init, with no
// game loop running.
public class RulesTest {

    /**
     * Runs once for the whole class, so every test begins from what init and the earlier tests
     * left behind, apart from the fields inAStage resets.
     */
    @BeforeClass
    public static void init() throws Exception {
        Game.host();
        GameScreen.init();
    }

    @Before
    public void inAStage() {
        // Screen 9 is the stage in play; judge and onLevelFinished are then checked for moving
        // away from it.
        GameScreen.setCurrentScreen(9);
        GameScreen.levelEnding = false;
        GameScreen.playingEnding = false;
        GameScreen.prologue = false;
        MenuScreens.clearedMask = 0;
        // 1025 is 1 | 1024, stages 0 and 10 open, the same mask a reset save holds.
        MenuScreens.availableMask = 1025;
        MenuScreens.newPaths = 0;
        MenuScreens.openedPaths = 0;
        MenuScreens.killCount = 0;
        // Row 1 must be free, because the item rewards and assignSlot of items 12 and 0 land in
        // its first free slot.
        for (int i = 0; i < 12; i++) {
            MenuScreens.slotValues[1][i] = -1;
        }
        MenuScreens.weaponSlots[0] = MenuScreens.weaponSlots[1] = -1;
        Actor.upgradeFlags = 0;
    }

    // starts mission m with its clock started secondsAgo, then judges it once
    static int judge(int mission, int secondsAgo, Runnable play) throws Exception {
        // startMission comes first, then the clock and count are overwritten, so play sees a known
        // elapsed time and a count of zero.
        GameScreen.startMission(mission);
        // Moving the start back gives an elapsed time of secondsAgo; for example, 301 passes the
        // 300 s limit of missions 0 and 3.
        GameScreen.missionTime = System.currentTimeMillis() - secondsAgo * 1000L;
        GameScreen.missionCount = 0;
        play.run();
        // Judged once only: 38 means the mission was met, 39 means it failed, and 9 means it is
        // still undecided and play goes on.
        Game.call("checkMission");
        return GameScreen.currentScreen;
    }

    @Test
    public void missionRulesGrantTheirRewardsWhenMet() throws Exception {
        // 1|8: 30 kills within 300 s, decided as soon as they are reached; reward: stage 6
        assertEquals(38, judge(3, 10, () -> GameScreen.missionCount = 30));
        // Mission 3's reward opens stage 6: bit 0x40 of the available stages and path bit 0x20,
        // and its state becomes 2.
        assertEquals(0x40, MenuScreens.availableMask & 0x40);
        assertEquals(0x20, MenuScreens.openedPaths & 0x20);
        assertEquals(2, GameScreen.missionStates[3]);
        assertFalse(GameScreen.missionActive);
        // 2: the stage's end within 300 s; reward: an item
        inAStage();
        // 299 s is still inside the 300 s limit, so the stage's end meets it.
        assertEquals(38, judge(0, 299, () -> GameScreen.levelEnding = true));
        // The item reward goes to the first free slot of row 1, which inAStage emptied.
        assertEquals(8, MenuScreens.slotValues[1][0]);
        // 0x10: more than 30 kills
        inAStage();
        assertEquals(38, judge(1, 10, () -> MenuScreens.killCount = 31));
        // 0x20|0x40: never hit, no charge spent, at the stage's end
        inAStage();
        assertEquals(38, judge(4, 10, () -> GameScreen.levelEnding = true));
        // rewards -1 and -2 are upgrade bits
        inAStage();
        assertEquals(38, judge(5, 10, () -> GameScreen.levelEnding = true));
        // Between cases, inAStage zeroes the upgrade flags, so each assertion shows one mission's
        // bit alone: 8 for mission 5, 4 for mission 2.
        assertEquals(8, Actor.upgradeFlags);
        inAStage();
        assertEquals(38, judge(2, 10, () -> GameScreen.levelEnding = true));
        assertEquals(4, Actor.upgradeFlags);
    }

    @Test
    public void missionRulesFailOrWait() throws Exception {
        // 29 kills with the stage still running neither meets nor breaks the rule, so the screen
        // stays at 9.
        assertEquals(9, judge(3, 10, () -> GameScreen.missionCount = 29));
        // There is no inAStage before this case, because judge restarts the mission itself; 29
        // kills at the stage's end is a failure.
        assertEquals(39, judge(3, 10, () -> {
            GameScreen.missionCount = 29;
            GameScreen.levelEnding = true;
        }));
        inAStage();
        // Reaching 30 kills after 301 s still fails, because the time check wins.
        assertEquals(39, judge(3, 301, () -> GameScreen.missionCount = 30));
        inAStage();
        // Mission 0 with nothing done waits at 10 s but fails once 301 s have passed.
        assertEquals(9, judge(0, 10, () -> { }));
        assertEquals(39, judge(0, 301, () -> { }));
        inAStage();
        // 10 kills is not more than 30, so the stage's end fails mission 1.
        assertEquals(39, judge(1, 10, () -> {
            MenuScreens.killCount = 10;
            GameScreen.levelEnding = true;
        }));
        inAStage();
        // Using the charge fails mission 4 at once, without waiting for the stage's end.
        assertEquals(39, judge(4, 10, () -> GameScreen.chargeUsed = true));
        inAStage();
        assertEquals(39, judge(6, 10, () -> {
            GameScreen.playerHurt = true;
            GameScreen.levelEnding = true;
        }));
        assertFalse(GameScreen.missionActive);
        // A failed mission never gets state 2, the mark of a met one.
        assertNotEquals(2, GameScreen.missionStates[6]);
    }

    @Test
    public void levelFinishedOpensTheNextStages() throws Exception {
        // Clearing the prologue, level 11, leads to screen 21 with stage 0 selected, not to the
        // results screen 36.
        GameScreen.prologue = true;
        MenuScreens.selectedLevel = 11;
        Game.call("onLevelFinished");
        assertFalse(GameScreen.prologue);
        assertEquals(0, MenuScreens.selectedLevel);
        assertEquals(21, GameScreen.currentScreen);

        // Each row is {stage, cleared bit, paths opened}: 18 is 2 | 16 and 72 is 8 | 64. newPaths
        // is compared whole without being reset, so it holds only the latest clear's paths.
        int[][] cases = {{0, 1, 1}, {1, 2, 18}, {3, 8, 72}, {7, 128, 128}};
        for (int[] c : cases) {
            MenuScreens.selectedLevel = c[0];
            Game.call("onLevelFinished");
            assertEquals(36, GameScreen.currentScreen);
            assertEquals(c[1], MenuScreens.clearedMask & c[1]);
            assertEquals(c[2], MenuScreens.newPaths);
            assertEquals(c[2], MenuScreens.openedPaths & c[2]);
        }
        // Weapon 22 and upgrade bit 1 come from one of the four clears above.
        assertEquals(22, Actor.weaponId);
        assertEquals(1, Actor.upgradeFlags & 1);

        // stage 2 opens its paths only once stage 5 is cleared too, which also gives item 21
        MenuScreens.newPaths = 0;
        MenuScreens.selectedLevel = 2;
        Game.call("onLevelFinished");
        assertEquals(0, MenuScreens.newPaths);
        MenuScreens.selectedLevel = 5;
        Game.call("onLevelFinished");
        // 516 is 4 | 512, stage 2's paths, opened only now that stage 5 is cleared as well.
        assertEquals(516, MenuScreens.newPaths);
        assertEquals(21, MenuScreens.weaponSlots[1]);

        // a stage cleared again opens nothing
        MenuScreens.newPaths = 0;
        // selectedLevel is still 5, so this clears stage 5 a second time.
        Game.call("onLevelFinished");
        assertEquals(0, MenuScreens.newPaths);
        assertEquals(36, GameScreen.currentScreen);
    }

    @Test
    public void experienceNeededFollowsTheLevelAfterStageOnesFirstClearResetsIt() throws Exception {
        // The values set here differ from the ones asserted afterwards, so the assertions show the
        // reset that stage 1's first clear causes once the hero is activated.
        Actor.level = 1;
        Actor.maxEnergy = 150;
        MenuScreens.selectedLevel = 1;
        Game.call("onLevelFinished");
        loadStageOneActors();
        GameScreen.activateActor(0, false);
        assertEquals(0, Actor.level);
        assertEquals(100, Actor.maxEnergy);
    }

    @Test
    public void saveIsReadBackAndResetKeepsTheFirstFlag() throws Exception {
        MenuScreens.clearedMask = 0x2f;
        MenuScreens.openedPaths = 0x1b;
        Actor.level = 7;
        Actor.energy = 123;
        Actor.weaponId = 21;
        Actor.seenCutscenes[9] = 1 << 20;
        GameScreen.missionStates[4] = 2;
        MenuScreens.starRanks[3] = 2;
        MenuScreens.slotValues[0][2] = 15;
        GameScreen.save();
        // The reference is kept so the check below can show that loadSave reads the same array
        // save filled.
        byte[] saved = GameScreen.saveBytes;
        // Each field is zeroed or set to a value unlike the saved one, so the values checked next
        // can only come from the loaded bytes.
        MenuScreens.clearedMask = 0;
        MenuScreens.openedPaths = 0;
        Actor.level = 0;
        Actor.energy = 0;
        Actor.weaponId = -1;
        Actor.seenCutscenes[9] = 0;
        GameScreen.missionStates[4] = 0;
        MenuScreens.starRanks[3] = 0;
        MenuScreens.slotValues[0][2] = -1;
        Game.call("loadSave");
        assertEquals(0x2f, MenuScreens.clearedMask);
        assertEquals(0x1b, MenuScreens.openedPaths);
        assertEquals(7, Actor.level);
        assertEquals(123, Actor.energy);
        assertEquals(21, Actor.weaponId);
        assertEquals(1 << 20, Actor.seenCutscenes[9]);
        assertEquals(2, GameScreen.missionStates[4]);
        assertEquals(2, MenuScreens.starRanks[3]);
        assertEquals(15, MenuScreens.slotValues[0][2]);
        assertSame(saved, GameScreen.saveBytes);

        // resetSave keeps only bit 0 of this count: 3 becomes 1 and 2 becomes 0.
        MenuScreens.menuCountA = 3;
        Game.call("resetSave");
        assertEquals(1, MenuScreens.menuCountA);
        assertEquals(0, MenuScreens.clearedMask);
        assertEquals(1025, MenuScreens.availableMask);
        assertEquals(-1, Actor.weaponId);
        // A reset sets star ranks to -1, not 0.
        assertEquals(-1, MenuScreens.starRanks[3]);
        // resetSave also writes its bytes to record 1 of nw.sav.
        RecordStore store = RecordStore.openRecordStore("nw.sav", false);
        assertArrayEquals(GameScreen.saveBytes, store.getRecord(1));
        store.closeRecordStore();
        MenuScreens.menuCountA = 2;
        Game.call("resetSave");
        assertEquals(0, MenuScreens.menuCountA);
    }

    @Test
    public void statsAddTheItemsToTheLevelAndTheCandidateReplacesItsKind() {
        Actor.level = 0;
        // At level 0 with no items, the stats are the bare values for that level.
        assertArrayEquals(new int[] {300, 50, 25, 30, 10}, Actor.computeStats(-1, -1, -1, -1));
        // weapon 22 in place of 21; armour 13 and accessory 3 stay
        assertArrayEquals(new int[] {300 + 20 + 100, 50, 25 + 10, 30, 10 + 1},
                Actor.computeStats(21, 13, 3, 22));
        // armour 14 in place of 13, accessory 0 in place of 3
        assertArrayEquals(new int[] {300 + 50 + 100, 50, 25, 30 + 3, 10 + 1 + 2}, Actor.computeStats(21, 13, 3, 14));
        assertArrayEquals(new int[] {300 + 20, 50, 25, 30 + 1, 10 + 1 + 2}, Actor.computeStats(21, 13, 3, 0));
        Actor.level = Actor.MAX_LEVEL;
        assertArrayEquals(new int[] {1500, 250, 50, 50, 50}, Actor.computeStats(-1, -1, -1, -1));
        // Level is put back because other tests rely on level 0.
        Actor.level = 0;
    }

    @Test
    public void itemsGoToTheFirstFreeSlotOfTheirRow() {
        for (int i = 0; i < 8; i++) {
            MenuScreens.slotValues[0][i] = -1;
        }
        // Only two weapon slots exist: 22 and 21 fill them and 23 is left out.
        Actor.assignSlot(22);
        Actor.assignSlot(21);
        Actor.assignSlot(23);
        assertArrayEquals(new int[] {22, 21}, MenuScreens.weaponSlots);
        Actor.assignSlot(13);
        Actor.assignSlot(20);
        assertEquals(13, MenuScreens.slotValues[0][0]);
        assertEquals(20, MenuScreens.slotValues[0][1]);
        // Items 12 and 0 go to row 1, filling slots 0 and 1 in order, while slot 2 stays free.
        Actor.assignSlot(12);
        Actor.assignSlot(0);
        assertEquals(12, MenuScreens.slotValues[1][0]);
        assertEquals(0, MenuScreens.slotValues[1][1]);
        assertEquals(-1, MenuScreens.slotValues[1][2]);
    }

    // the pool and the level actors of stage 1, as loadLevelStep sets them up
    static void loadStageOneActors() throws Exception {
        Game.call("resetActors");
        Game.call("loadLevelData", 1);
        Game.call("parseActors");
        Game.call("initActorSlots");
    }

    @Test
    public void actorPoolActivatesFindsAndReleasesShells() throws Exception {
        loadStageOneActors();
        Actor hero = GameScreen.activateActor(0, false);
        assertSame(hero, Actor.player);
        assertEquals(0, hero.slot);
        // The player's actor id 0 is found in slot 0, and activating it a second time returns
        // null.
        assertEquals(0, GameScreen.findShell(0));
        assertNull(GameScreen.activateActor(0, false));
        Actor spawn = GameScreen.activateActor(-1, false);
        assertEquals(1, spawn.slot);
        // A spawned actor takes the first free shell, slot 1, with id -1 - 256.
        assertEquals(-1 - 256, spawn.actorId);
        assertEquals(1, GameScreen.findShell(spawn.actorId));
        // The newest activated actor heads the active list and links to the one before it.
        assertEquals(1, GameScreen.firstActive);
        assertEquals(0, GameScreen.nextActor[1]);
        // a level actor not active is activated by getActor
        Actor limit = GameScreen.getActor(2);
        assertEquals(2, limit.slot);
        assertSame(limit, Actor.limits[2]);

        // Releasing slot 1 puts it at the head of the free list and unlinks it, so the active list
        // becomes 2 then 0.
        GameScreen.deactivateActor(1);
        assertEquals(-1, spawn.slot);
        assertEquals(-1, GameScreen.findShell(-1 - 256));
        assertEquals(1, GameScreen.firstFree);
        assertEquals(2, GameScreen.firstActive);
        assertEquals(0, GameScreen.nextActor[2]);
        Actor again = GameScreen.activateActor(-1, false);
        // The released shell is reused with a new id, -1 - 512, so the old id -1 - 256 no longer
        // finds it.
        assertSame(spawn, again);
        assertEquals(-1 - 512, again.actorId);
        assertEquals(1, GameScreen.findShell(-1 - 512));

        // Releasing a level actor or the player also clears the static reference that points to
        // it, and only the spawned actor stays active.
        GameScreen.deactivateActor(2);
        assertNull(Actor.limits[2]);
        assertEquals(-1, GameScreen.findShell(2));
        GameScreen.deactivateActor(0);
        assertNull(Actor.player);
        assertEquals(1, GameScreen.activeActorCount);
    }

    @Test
    public void keyQueueTellsPressedHeldAndDoubleTapped() throws Exception {
        GameScreen canvas = new GameScreen();
        GameScreen.clearKeys();
        canvas.keyPressed(Game.FIRE);
        Game.call("updateKeys");
        // FIRE maps to bit 1048576 and RIGHT to bit 8; a key counts as pressed only on the first
        // update after its press, and as held until an update after its release.
        assertTrue(GameScreen.isPressed(1048576));
        assertTrue(GameScreen.isHeld(1048576));
        Game.call("updateKeys");
        assertFalse(GameScreen.isPressed(1048576));
        assertTrue(GameScreen.isHeld(1048576));
        canvas.keyReleased(Game.FIRE);
        Game.call("updateKeys");
        assertFalse(GameScreen.isHeld(1048576));

        // a second press within four frames is a double tap
        canvas.keyPressed(Game.RIGHT);
        canvas.keyReleased(Game.RIGHT);
        canvas.keyPressed(Game.RIGHT);
        // Press, release and press are queued before any update; only the third update reports the
        // double tap, and the update after the release ends it.
        Game.call("updateKeys");
        Game.call("updateKeys");
        assertFalse(GameScreen.isDoubleTapped(8));
        Game.call("updateKeys");
        assertTrue(GameScreen.isDoubleTapped(8));
        canvas.keyReleased(Game.RIGHT);
        Game.call("updateKeys");
        assertFalse(GameScreen.isDoubleTapped(8));
        // Held for five updates, the key's next press comes too late and counts as a plain press.
        canvas.keyPressed(Game.RIGHT);
        for (int i = 0; i < 5; i++) {
            Game.call("updateKeys");
        }
        canvas.keyReleased(Game.RIGHT);
        Game.call("updateKeys");
        canvas.keyPressed(Game.RIGHT);
        Game.call("updateKeys");
        assertTrue(GameScreen.isPressed(8));
        assertFalse(GameScreen.isDoubleTapped(8));
        canvas.keyReleased(Game.RIGHT);
        GameScreen.clearKeys();
    }

    @Test
    public void packageEntriesStartAndEndAtTheirIndex() throws Exception {
        // c.bin starts with an unsigned short count and then count int end offsets, followed by
        // the entries' data; the check below shows that nothing follows the last entry.
        DataInputStream file = new DataInputStream(RulesTest.class.getResourceAsStream("/c.bin"));
        int count = file.readUnsignedShort();
        int[] ends = new int[count];
        for (int i = 0; i < count; i++) {
            ends[i] = file.readInt();
        }
        byte[] data = new byte[ends[count - 1]];
        file.readFully(data);
        assertEquals(-1, file.read());
        for (int entry : new int[] {0, 5, count - 1}) {
            DataInputStream in = (DataInputStream) Game.call("openPackage", "/c.bin", entry);
            // An entry starts at the previous entry's end offset, or at 0 for the first entry.
            int start = entry == 0 ? 0 : ends[entry - 1];
            assertEquals(ends[entry] - start, Game.call("entrySize", entry));
            assertEquals((data[start] & 0xff) << 8 | data[start + 1] & 0xff, in.readUnsignedShort());
            assertEquals(count, GameScreen.entryCount);
        }
    }

    // frame 0 (3 x 2): 2 red, 3 transparent, 1 half green; frame 1 (1 x 1): half green
    static Animation twoFrameAnimation() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x80000);
        out.writeByte(2); // 2 bits of colour index
        out.writeInt(4);
        out.writeByte(1);
        out.writeShort(3);
        out.writeShort(0x0000); // transparent
        out.writeShort(0xff00); // red
        out.writeShort(0x80f0); // half green
        out.write(new byte[] {(1 << 2) | 1, (2 << 2) | 0, (0 << 2) | 2, 2});
        out.writeShort(2);
        out.write(new byte[] {3, 2, 1, 1});
        out.write(new byte[] {3, 1});
        return new Animation(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void animationDecodesRunLengthFramesWithItsPalette() throws Exception {
        Animation animation = twoFrameAnimation();
        Method decode = Animation.class.getDeclaredMethod("decodePixels", int.class, int.class);
        decode.setAccessible(true);
        int red = 0xffff0000;
        int green = 0x8800ff00;
        int[] frame = ((int[]) decode.invoke(animation, 0, 6)).clone();
        // The transparent index decodes to 0, and frame 1 decodes as a single pixel.
        assertArrayEquals(new int[] {red, red, 0, 0, 0, green}, java.util.Arrays.copyOf(frame, 6));
        assertEquals(green, ((int[]) decode.invoke(animation, 1, 1))[0]);
    }

    @Test(timeout = 20000)
    public void animationDrawsTranslucentFramesUncachedAndGivesUpOnFramesItCannotBuild() throws Exception {
        Animation animation = twoFrameAnimation();
        animation.selectBank(2);
        Animation.initBank(2, 0);
        Image canvas = Image.createImage(4, 4);
        Graphics g = canvas.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 4, 4);
        animation.setAlphaAndPalette(0, 50);
        // setAlphaAndPalette(0, 50) draws frame 0 at half alpha, so red over white keeps a red
        // channel of 0xff while green and blue lie between.
        animation.draw(g, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        int faded = pixel(canvas, 0, 0);
        assertEquals("red at half its alpha over white", 0xff, faded >> 16);
        assertTrue(faded != 0xffffff && faded != 0xff0000);
        // the faded image is not what a plain draw of the frame shows afterwards
        g.fillRect(0, 0, 4, 4);
        // A plain draw afterwards shows full red, so the faded draw did not replace the frame's
        // normal image.
        animation.draw(g, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0xff0000, pixel(canvas, 0, 0));

        // one image of room: preloading frame 1 evicts frame 0, then the frame data is freed;
        // frame 0 can no longer be built, and drawing it gives up
        animation = twoFrameAnimation();
        animation.selectBank(4);
        Animation.initBank(4, 1);
        // With room for only one image in bank 4, frame 0 cannot be drawn, and the canvas stays
        // white.
        animation.preload(true, 0);
        g.fillRect(0, 0, 4, 4);
        animation.draw(g, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0xffffff, pixel(canvas, 0, 0));
    }

    @Test
    public void spriteSheetLoadsItsRecordAndDrawsModulesInPlace() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2); // modules: 4 x 2 at (0, 0) and 2 x 3 at (4, 0) of the image
        out.write(new byte[] {0, 0, 0, 0, 0, 4, 0, 2, 0, 4, 0, 0, 0, 2, 0, 3});
        out.writeShort(1); // frame 0: module 0 at (1, -2), module 1 at (-3, 0)
        out.write(new byte[] {2, 0, 0, 1, -1, -2, 1, -1, -3, 0, 0});
        out.writeByte(1); // sequence 0: frame 0 for 5 ticks, frame 0 for 7 ticks
        out.write(new byte[] {2, 0, 5, 0, 7});
        out.writeInt(0x5e5e5e5e);
        SpriteSheet sheet = new SpriteSheet();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        sheet.load(in, 26);
        // load stops exactly at the record's end: dataSize counts the bytes it read, and the
        // marker written after the record is still the next thing to read.
        assertEquals(bytes.size() - 4, sheet.dataSize);
        assertEquals(0x5e5e5e5e, in.readInt());
        assertEquals(2, sheet.sequenceLengths[0]);
        assertArrayEquals(new byte[] {0, 5, 0, 7}, sheet.sequences[0]);

        int[] source = new int[6 * 3];
        for (int i = 0; i < source.length; i++) {
            // The 6 x 3 source has red in columns 0 to 3 and blue in columns 4 and 5, matching
            // modules 0 and 1.
            source[i] = i % 6 < 4 ? 0xffff0000 : 0xff0000ff;
        }
        sheet.image = Image.createRGBImage(source, 6, 3, true);
        Image canvas = Image.createImage(20, 20);
        Graphics g = canvas.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 20, 20);
        // Offsets are added to the origin (10, 10): module 0 at (1, -2) covers x 11 to 14 and y 8
        // to 9, and module 1 at (-3, 0) covers x 7 to 8 and y 10 to 12.
        sheet.drawFrameTo(0, 0, 10, 10, false, false, g);
        assertEquals("red 4 x 2 at (11, 8), blue 2 x 3 at (7, 10)", 0xff0000, pixel(canvas, 11, 8));
        assertEquals(0xff0000, pixel(canvas, 14, 9));
        assertEquals(0xffffff, pixel(canvas, 15, 8));
        assertEquals(0x0000ff, pixel(canvas, 7, 10));
        assertEquals(0x0000ff, pixel(canvas, 8, 12));
        assertEquals(0xffffff, pixel(canvas, 9, 10));

        // mirrored, the modules stand on the other side of the origin
        g.fillRect(0, 0, 20, 20);
        // Mirrored, x becomes origin minus offset minus width: module 0 starts at 10 - 1 - 4 = 5,
        // and module 1 at 10 + 3 - 2 = 11.
        sheet.drawFrameTo(0, 0, 10, 10, true, false, g);
        assertEquals(0xff0000, pixel(canvas, 5, 8));
        assertEquals(0xff0000, pixel(canvas, 8, 9));
        assertEquals(0xffffff, pixel(canvas, 9, 8));
        assertEquals(0x0000ff, pixel(canvas, 11, 10));
        assertEquals(0x0000ff, pixel(canvas, 12, 12));
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Reads one ARGB pixel and drops its alpha, so the colours compare as 0xRRGGBB.
        return argb[0] & 0xffffff;
    }
}
