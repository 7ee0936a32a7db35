import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new game, a stage's events and fights, player down, equipment, the in-game menu and pause,
// played in turn on one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageJobsTest {

    /**
     * One game is booted for the class. The tests run in name order, so t6 runs before t7, and
     * each test goes on from where the last one left off.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
    }

    // a new game resets the save and plays the prologue (level 11) first
    @Test
    public void t1_newGameStartsWithThePrologue() {
        Game.toMenu();
        // Item 2 is New Game. Item 1 is Continue and item 6 is Exit.
        Game.choose(2);
        Game.screen(24);
        Game.screen(23);
        assertTrue(GameScreen.prologue);
        // A new game opens only stage 0 and node 10 (bits 0 and 10).
        assertEquals(1025, MenuScreens.availableMask);
        Game.pressUntilScreen(Game.FIRE, 21);
        Game.screen(9);
        assertEquals(11, MenuScreens.selectedLevel);
        assertNotNull(Actor.player);
    }

    // a trigger plays its cutscene (actors follow their paths), the left soft key
    // skips it, its dialog's pages turn with FIRE, and play goes on
    @Test
    public void t2_stageEventsPlayAndPlayResumes() {
        Actor hero = Actor.player;
        Game.hold(Game.UP, 16);
        Game.canvas.keyPressed(Game.RIGHT);
        // The wait is also for a sprite on the hero, so the cutscene has really begun.
        Game.waitUntil("the cutscene starts", () -> GameScreen.inCutscene && hero.spriteIndex >= 0);
        Game.canvas.keyReleased(Game.RIGHT);
        int x = hero.posX;
        Game.waitUntil("the hero follows its path", () -> hero.posX != x);
        Game.press(Game.LEFT_SOFT);
        Game.waitUntil("the dialog follows the cutscene", () -> GameScreen.inDialog);
        assertFalse(GameScreen.inCutscene);
        // Skipping puts the hero at its path's end, x 260.
        assertEquals(260, hero.posX >> 8);
        int page = MenuScreens.dialogPage;
        Game.pressUntil(Game.FIRE, "the next page", () -> MenuScreens.dialogPage != page);
        Game.pressUntil(Game.FIRE, "the dialog's end", () -> !GameScreen.inDialog);
        // Skipping does not mark the cutscene as done.
        assertFalse(GameScreen.cutsceneDone);
        Game.hold(Game.RIGHT, 5);
        assertTrue(hero.posX >> 8 > 260);
    }

    // the player moves and strikes; an enemy loses hp, shows the number, counts the
    // combo and fills the target bar; enemies hit back; the camera follows; key 3 the minimap
    @Test
    public void t3_playerFightsInAStage() {
        Game.enterStage(1);
        Actor hero = Actor.player;
        int x = hero.posX;
        Game.hold(Game.RIGHT, 10);
        assertTrue(hero.posX > x);
        assertFalse(hero.facingLeft);
        int step = MenuScreens.minimapStep;
        // KEY_3 flips the sign of the minimap step.
        Game.press(Game.KEY_3);
        assertEquals(-step, MenuScreens.minimapStep);
        Game.canvas.keyPressed(Game.RIGHT);
        // Positions have 8 fraction bits, so this waits for an enemy within 40 pixels across and
        // 16 pixels down.
        Game.waitUntil("an enemy comes close", () -> Game.nearestEnemy() != null
                && Math.abs(Game.nearestEnemy().posX - hero.posX) >> 8 < 40 && Math.abs(Game.nearestEnemy().posY - hero.posY) >> 8 < 16);
        Game.canvas.keyReleased(Game.RIGHT);
        Actor enemy = Game.nearestEnemy();
        // Strikes are repeated until a hit actually lands.
        while (enemy.hp == enemy.maxHp) {
            Game.strike(enemy);
        }
        assertTrue(GameScreen.comboHits > 0);
        assertSame(enemy, Actor.lastTarget);
        assertSame(enemy, MenuScreens.targetActor);
        assertTrue(MenuScreens.totalDamage > 0);
        boolean number = false;
        // The effects form a list from firstEffect through nextEffect that ends at a negative
        // index.
        for (int i = GameScreen.firstEffect; i >= 0; i = GameScreen.nextEffect[i]) {
            number |= GameScreen.effects[i].effectType == 0 && GameScreen.effects[i].kind == 0;
        }
        assertTrue(number);
        Game.waitUntil("the enemy strikes", () -> hero.hp < hero.maxHp);
        assertTrue(GameScreen.cameraX > 0);
    }

    // hp runs out -> 30; with a revive the player stands again at full hp,
    // without one the game goes back to the map
    @Test
    public void t4_playerDownRevivesOrLeaves() {
        Actor hero = Actor.player;
        // One revive: the first down uses it and the second leaves the stage.
        Actor.revives = 1;
        Game.waitUntil("an enemy in reach", () -> Game.nearestEnemy() != null && Math.abs(Game.nearestEnemy().posX - hero.posX) >> 8 < 60);
        hero.hp = 1;
        Game.screen(30);
        Game.press(Game.LEFT_SOFT);
        Game.screen(9);
        assertEquals(0, Actor.revives);
        assertEquals(hero.maxHp, hero.hp);
        hero.hp = 1;
        Game.screen(30);
        Game.press(Game.LEFT_SOFT);
        Game.screen(20);
        Game.screen(23);
    }

    // screen 22 browses the owned items, previews the stats and equips
    @Test
    public void t5_equipmentChangesTheStats() {
        // The items are given before the stage, so they are owned when screen 22 lists them.
        Actor.assignSlot(21);
        Actor.assignSlot(3);
        Game.enterStage(1);
        Actor hero = Actor.player;
        int maxHp = hero.maxHp;
        Game.press(Game.RIGHT_SOFT);
        Game.screen(22);
        Game.press(Game.DOWN);
        assertEquals(1, MenuScreens.menuColumn);
        assertEquals(3, MenuScreens.lastChoice);
        // The preview shows the max hp that equipping item 3 would give.
        assertEquals(Actor.computeStats(Actor.weaponId, Actor.armorId, Actor.helmId, 3)[0], MenuScreens.choiceValues[0]);
        Game.press(Game.FIRE);
        Game.waitUntil("the item is worn", () -> Actor.helmId == 3);
        assertEquals(maxHp + MenuScreens.lookupValue(3, 0), hero.maxHp);
        Game.pressUntilScreen(Game.RIGHT_SOFT, 9);
    }

    // the in-game menu resumes, sets the music, shows help, and goes back to the
    // map, ending a running mission
    @Test
    public void t7_inGameMenuEndsAMission() {
        // t6 runs just before, so the mission it started is still running here.
        Game.press(Game.LEFT_SOFT);
        Game.screen(33);
        Game.press(Game.FIRE);
        Game.screen(9);
        // Menu items 1 and 2 open screens 37 and 32. The right soft key returns to the menu from
        // either.
        int[] screens = {37, 32};
        for (int item = 1; item <= 2; item++) {
            Game.press(Game.LEFT_SOFT);
            Game.screen(33);
            int index = item;
            Game.pressUntil(Game.DOWN, "item " + item, () -> MenuScreens.menuIndex == index);
            Game.press(Game.FIRE);
            Game.screen(screens[item - 1]);
            Game.press(Game.RIGHT_SOFT);
            Game.screen(33);
            Game.press(Game.FIRE);
            Game.screen(9);
        }
        assertTrue(GameScreen.missionActive);
        Game.press(Game.LEFT_SOFT);
        Game.screen(33);
        Game.pressUntil(Game.DOWN, "back to the map", () -> MenuScreens.menuIndex == 3);
        Game.press(Game.FIRE);
        Game.screen(23);
        assertFalse(GameScreen.missionActive);
    }

    // hiding the MIDlet pauses the game and a mission's clock; FIRE resumes
    @Test
    public void t6_pauseStopsTheMissionClock() throws Exception {
        // Marking mission 0 as found lets node 10 offer it.
        GameScreen.missionStates[0] = 1;
        Game.toMap();
        MenuScreens.mapCursor = 10;
        Game.pressUntilScreen(Game.FIRE, 26);
        Game.pressUntilScreen(Game.FIRE, 21);
        Game.screen(9);
        assertTrue(GameScreen.missionActive);
        Game.canvas.hideNotify();
        // Hiding the MIDlet switches to pause screen 64 at once.
        assertEquals(64, GameScreen.currentScreen);
        long elapsed = GameScreen.missionTime;
        Thread.sleep(300);
        Game.press(Game.FIRE);
        Game.screen(9);
        assertTrue(System.currentTimeMillis() - GameScreen.missionTime < elapsed + 200);
    }
}
