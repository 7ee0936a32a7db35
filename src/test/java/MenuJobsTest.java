import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start, the music, the title's demo, the main menu, the world map, help and about,
// played in turn on one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * One game for all tests; the name order keeps them in turn, each starting from the screen the
     * last one left.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    // 66 -> 1 -> 0 -> 43 -> 42 -> 2, and the game goes on running
    @Test
    public void t01_startShowsItsScreensInTurn() throws Exception {
        List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
        // Records each new screen until screen 2; the list is synchronized because two threads use
        // it.
        Thread watcher = new Thread(() -> {
            while (seen.isEmpty() || seen.get(seen.size() - 1) != 2) {
                if (seen.isEmpty() || seen.get(seen.size() - 1) != GameScreen.currentScreen) {
                    seen.add(GameScreen.currentScreen);
                }
                Thread.yield();
            }
        });
        watcher.start();
        Game.screen(0);
        Game.press(Game.LEFT_SOFT);
        Game.pressUntilScreen(Game.FIRE, 2);
        // Bounded, so a missed screen fails the assert rather than hanging.
        watcher.join(10000);
        assertEquals(Arrays.asList(66, 1, 0, 43, 42, 2), seen);
        Game.frames(3);
    }

    // the answer sets the music; the settings screen turns the MIDI player off and on
    @Test
    public void t02_musicFollowsTheAnswerAndTheSetting() {
        // The answer given on the way to screen 2 turned the music on.
        assertTrue(MenuScreens.musicOn);
        Game.toMenu();
        Game.choose(3);
        Game.screen(37);
        Game.press(Game.FIRE);
        assertTrue(!MenuScreens.musicOn);
        assertNotEquals(Player.STARTED, MenuScreens.player.getState());
        Game.press(Game.FIRE);
        assertTrue(MenuScreens.musicOn);
        assertEquals(Player.STARTED, MenuScreens.player.getState());
        Game.press(Game.RIGHT_SOFT);
        Game.screen(8);
    }

    // the title's demo plays level 10's first cutscene; FIRE returns to the title
    @Test
    public void t03_titleDemoPlaysTheHubCutscene() {
        // From the menu the right soft key goes to the title, and from the title to the demo.
        Game.press(Game.RIGHT_SOFT);
        Game.screen(2);
        Game.press(Game.RIGHT_SOFT);
        Game.screen(42);
        assertEquals(0, GameScreen.currentCutscene);
        assertEquals(0, GameScreen.cutsceneTrigger.actorId);
        Game.waitUntil("the cutscene has begun", () -> Actor.player != null && Actor.player.spriteIndex >= 0);
        Actor hero = Actor.player;
        Game.waitUntil("the hero walks its path", () -> hero.posX >> 8 > 140);
        Game.waitUntil("the cutscene ends", () -> !GameScreen.inCutscene);
        // The demo path ends at x 250.
        assertEquals(250, hero.posX >> 8);
        Game.pressUntilScreen(Game.FIRE, 2);
    }

    // every item of the main menu opens its screen
    @Test
    public void t04_mainMenuOpensEachScreen() {
        Game.toMenu();
        int[][] items = {{3, 37}, {4, 32}, {5, 31}};
        for (int[] item : items) {
            Game.choose(item[0]);
            Game.screen(item[1]);
            Game.press(Game.RIGHT_SOFT);
            Game.screen(8);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.screen(2);
        // with progress in the save, a new game first asks to erase it
        MenuScreens.clearedMask = 1;
        Game.toMenu();
        Game.choose(2);
        Game.screen(41);
        Game.pressUntil(Game.FIRE, "the save erased", () -> GameScreen.currentScreen == 23);
        assertEquals(0, MenuScreens.clearedMask);
        assertTrue(GameScreen.prologue);
    }

    // the cursor moves along opened nodes only; node 10 opens the missions
    @Test
    public void t07_worldMapCursorKeepsToOpenedNodes() {
        Game.toMap();
        // The cursor starts on node 0; nothing opened lies above it.
        assertEquals(0, MenuScreens.mapCursor);
        Game.press(Game.UP);
        assertEquals(0, MenuScreens.mapCursor);
        Game.press(Game.LEFT);
        assertEquals(10, MenuScreens.mapCursor);
        Game.pressUntilScreen(Game.FIRE, 26);
        Game.pressUntilScreen(Game.RIGHT_SOFT, 23);
        Game.press(Game.RIGHT);
        assertEquals(0, MenuScreens.mapCursor);
        Game.press(Game.RIGHT_SOFT);
        Game.screen(8);
    }

    // help scrolls with the keys, about by itself; the right soft key returns
    @Test
    public void t15_helpAndAboutScroll() {
        Game.toMenu();
        Game.choose(4);
        Game.screen(32);
        // Holding DOWN scrolls help up, below 0.
        Game.hold(Game.DOWN, 10);
        assertTrue(MenuScreens.creditsScroll < 0);
        Game.press(Game.RIGHT_SOFT);
        Game.screen(8);
        Game.choose(5);
        Game.screen(31);
        int start = MenuScreens.creditsScroll;
        Game.frames(5);
        assertTrue(MenuScreens.creditsScroll < start);
        Game.press(Game.RIGHT_SOFT);
        Game.screen(8);
    }
}
