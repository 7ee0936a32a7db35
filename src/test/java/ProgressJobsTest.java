import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A stage's clear, the missions, the ending, and the save read back at the next start, played
// in turn on one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressJobsTest {

    /**
     * One game is booted for the whole class. The tests run in name order, and each one starts
     * from the screen and progress the one before it left behind.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    // the cleared stages as the RMS record nw.sav holds them
    static int savedClearedMask() {
        try {
            RecordStore store = RecordStore.openRecordStore("nw.sav", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Skips 12 ints and 7 bytes, 55 bytes in all, so the int read next is the
            // cleared-stage mask.
            in.skipBytes(12 * 4 + 7);
            return in.readInt();
        } catch (Exception e) {
            // A missing store or a short record fails the test here instead of passing an
            // exception up.
            throw new AssertionError(e);
        }
    }

    // after the new game's prologue: the stage's end shows the results and rank, writes
    // the save, and opens the next path and node on the map
    @Test
    public void t1_stageClearOpensTheNextNode() throws Exception {
        Game.enterStage(0);
        // On a new game, entering stage 0 plays the prologue first as level 11. Stage 0 only comes
        // up on screen 9 after the prologue is played.
        assertEquals(11, MenuScreens.selectedLevel);
        Game.play(true);
        Game.screen(9);
        assertEquals(0, MenuScreens.selectedLevel);
        Game.play(true);
        assertEquals(36, GameScreen.currentScreen);
        // Positions carry 8 fraction bits. The camera must rest in the 8 pixels just below the
        // limit actor's x minus 240.
        int bound = (Actor.limits[2].posX >> 8) - 240;
        assertTrue("the camera stops at the right limit actor", GameScreen.cameraX <= bound && GameScreen.cameraX > bound - 8);
        assertEquals(1, MenuScreens.clearedMask);
        // the frame that shows 36 writes the save; read it once that frame has ended
        Game.frames(2);
        assertEquals(1, savedClearedMask());
        assertEquals(1, MenuScreens.newPaths);
        // The rank is read only after 7 step intervals have passed on the results screen.
        Game.waitUntil("the rank", () -> GameScreen.tick > MenuScreens.stepInterval * 7);
        assertEquals(MenuScreens.rankIndex, MenuScreens.starRanks[0]);
        Game.pressUntilScreen(Game.FIRE, 20);
        Game.screen(23);
        Game.waitUntil("the path reaches its node", () -> MenuScreens.newPaths == 0);
        // Bit 1 of the mask is stage 1, the node the new path leads to.
        assertEquals(2, MenuScreens.availableMask & 2);
        assertEquals(1, MenuScreens.mapCursor);
    }

    // the first mission found shows 40; a mission started from node 10 plays its
    // stage under its rules and ends in 38 or 39
    @Test
    public void t2_missionIsFoundStartedAndJudged() {
        Game.enterStage(2);
        Game.hold(Game.UP, 16);
        Game.canvas.keyPressed(Game.RIGHT);
        Game.screen(40);
        Game.canvas.keyReleased(Game.RIGHT);
        assertEquals(1, GameScreen.missionStates[1]);
        Game.pressUntilScreen(Game.FIRE, 9);
        Game.toMap();
        // The cursor is set straight onto node 10 instead of being walked there.
        MenuScreens.mapCursor = 10;
        Game.pressUntilScreen(Game.FIRE, 26);
        Game.pressUntil(Game.DOWN, "mission 2", () -> MenuScreens.lastChoice == 1);
        Game.pressUntilScreen(Game.FIRE, 21);
        Game.screen(9);
        assertTrue(GameScreen.missionActive);
        assertEquals(2, MenuScreens.selectedLevel);
        assertArrayEquals(new int[] {2, 16, 30, -1, 0, 9}, GameScreen.missionData);
        // walking to the end with fewer than 30 kills breaks its rule
        Game.play(false);
        assertEquals(39, GameScreen.currentScreen);
        Game.pressUntilScreen(Game.FIRE, 20);
        Game.screen(26);
    }

    // the last stage's boss rolls the ending, then the credits, then the title
    @Test
    public void t3_lastBossRollsTheEnding() {
        Game.enterStage(9);
        Game.play(true);
        assertEquals(36, GameScreen.currentScreen);
        assertTrue(GameScreen.playingEnding);
        // Bit 9 is the last stage, which this boss clears.
        assertEquals(1 << 9, MenuScreens.clearedMask & 1 << 9);
        Game.pressUntilScreen(Game.FIRE, 20);
        Game.screen(31);
        Game.pressUntilScreen(Game.RIGHT_SOFT, 2);
    }

    // Continue leads to the map; Exit ends the MIDlet, and the
    // game's start reads the progress back from nw.sav
    @Test
    public void t4_progressSurvivesARestart() throws Exception {
        Game.toMenu();
        Game.choose(1);
        Game.screen(24);
        Game.screen(23);
        int cleared = MenuScreens.clearedMask;
        int available = MenuScreens.availableMask;
        int level = Actor.level;
        // A copy, so the values from before the exit are what gets compared after the reload.
        byte[] ranks = MenuScreens.starRanks.clone();
        Game.toMenu();
        Game.choose(6);
        // Waits until no frame can still run. A late tickFrame after the fields are cleared would
        // write its own values over them.
        Game.waitUntil("the MIDlet and its frames end", () -> Midlet.gameCanvas == null
                && Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.toString(stack).contains("GameScreen.tickFrame")));
        // Zeroing these fields means the checks below can pass only if init reads them back from
        // nw.sav.
        MenuScreens.clearedMask = 0;
        MenuScreens.availableMask = 0;
        Actor.level = 0;
        MenuScreens.starRanks = new byte[12];
        GameScreen.init();
        assertEquals(cleared, MenuScreens.clearedMask);
        assertEquals(available, MenuScreens.availableMask);
        assertEquals(level, Actor.level);
        assertArrayEquals(ranks, MenuScreens.starRanks);
    }
}
