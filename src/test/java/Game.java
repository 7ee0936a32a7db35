import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Runs the real Midlet in MicroEmulator's in-process runtime and plays it with the
// game's own key entry. Keys are the phone's key codes (GameScreen.mapKey).
final class Game {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_1 = 49, KEY_3 = 51;
    static GameScreen canvas;
    static Common emulator;

    // MicroEmulator's device, as org.microemu.app.Headless sets it up, RMS in memory
    static void host(String... midlet) throws Exception {
        // The emulator is a private field of Headless, reached by its name.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        // RMS in memory so no save outlives the run; a 240 x 320 screen as the game draws.
        ArrayList<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320"));
        params.addAll(Arrays.asList(midlet));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    // starts the Midlet in the host, with frames of 10 ms so that a test plays fast
    static void boot() throws Exception {
        // Set before the host starts, so the game loop starts with it.
        GameScreen.frameRate = 10;
        host("Midlet");
        start();
    }

    static void start() {
        emulator.initMIDlet(true);
        // A tick above 0 means the loop has drawn a frame.
        waitUntil("the game runs", () -> Midlet.gameCanvas != null && GameScreen.tick > 0);
        canvas = Midlet.gameCanvas;
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            // The first static method with this name and argument count; overloads of equal count
            // are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitUntil(String what, BooleanSupplier state) {
        // Busy waits with a 60 s limit, failing with the screen it stopped on.
        long end = System.currentTimeMillis() + 60000;
        while (!state.getAsBoolean()) {
            assertTrue("timed out waiting until " + what + " (screen " + GameScreen.currentScreen + ")", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    static void screen(int screen) {
        waitUntil("screen " + screen, () -> GameScreen.currentScreen == screen);
    }

    // waits for n frames of the game loop (a frame draws and counts tick, or changes screen);
    // paused (64), the game counts no frames
    static void frames(int n) {
        // Stops early when paused, since tick would never change.
        for (int i = 0; i < n && GameScreen.currentScreen != 64; i++) {
            int tick = GameScreen.tick;
            int screen = GameScreen.currentScreen;
            waitUntil("a frame", () -> GameScreen.tick != tick || GameScreen.currentScreen != screen);
        }
    }

    static void press(int key) {
        // Held 2 frames and then released for 2, so presses in a row reach the game as separate
        // presses.
        hold(key, 2);
    }

    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(2);
    }

    static void pressUntil(int key, String what, BooleanSupplier state) {
        long end = System.currentTimeMillis() + 60000;
        while (!state.getAsBoolean()) {
            assertTrue("timed out pressing until " + what + " (screen " + GameScreen.currentScreen + ")", System.currentTimeMillis() < end);
            press(key);
        }
    }

    static void pressUntilScreen(int key, int screen) {
        pressUntil(key, "screen " + screen, () -> GameScreen.currentScreen == screen);
    }

    // from the start, or any screen a test leaves, to the world map
    static void toMap() {
        long end = System.currentTimeMillis() + 120000;
        // Each screen is left by the key that goes back toward the map; stages can take long, so
        // the limit is 120 s.
        while (GameScreen.currentScreen != 23) {
            assertTrue("timed out going to the map from screen " + GameScreen.currentScreen, System.currentTimeMillis() < end);
            switch (GameScreen.currentScreen) {
                case 0:
                case 30:
                    press(LEFT_SOFT);
                    break;
                case 9:
                    if (GameScreen.inCutscene || GameScreen.inDialog) {
                        // FIRE turns dialog pages; the left soft key leaves a stage or a cutscene.
                        press(GameScreen.inDialog ? FIRE : LEFT_SOFT);
                    } else {
                        press(LEFT_SOFT);
                    }
                    break;
                case 33:
                    pressUntil(UP, "back to the map", () -> MenuScreens.gameMenuItems[MenuScreens.menuIndex] == 9);
                    press(FIRE);
                    break;
                case 8:
                    // continue, or a new game when there is nothing to continue
                    choose(MenuScreens.availableMask == 1025 && MenuScreens.clearedMask == 0 ? 2 : 1);
                    break;
                case 41:
                case 22:
                case 26:
                case 31:
                case 32:
                case 37:
                    press(RIGHT_SOFT);
                    break;
                default:
                    press(FIRE);
                    break;
            }
        }
        // the frame that opens the map may still set its cursor (from screen 30: node 10)
        frames(2);
    }

    // to the main menu
    static void toMenu() {
        // These are the start and menu screens, from which the main menu is reached without the
        // map.
        if (GameScreen.currentScreen != 0 && GameScreen.currentScreen != 1 && GameScreen.currentScreen != 66 && GameScreen.currentScreen != 43
                && GameScreen.currentScreen != 42 && GameScreen.currentScreen != 2 && GameScreen.currentScreen != 8) {
            toMap();
        }
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.currentScreen != 8) {
            assertTrue("timed out going to the main menu", System.currentTimeMillis() < end);
            press(GameScreen.currentScreen == 0 ? LEFT_SOFT : GameScreen.currentScreen == 23 ? RIGHT_SOFT : FIRE);
        }
    }

    // picks an item of the main menu
    static void choose(int item) {
        // The menu list depends on the save, as in toMap.
        int[] items = MenuScreens.availableMask == 1025 && MenuScreens.clearedMask == 0 ? MenuScreens.mainMenuItems : MenuScreens.continueMenuItems;
        pressUntil(DOWN, "menu item " + item, () -> items[MenuScreens.menuIndex] == item);
        press(FIRE);
    }

    // enters a stage from the map, its node opened by the test
    static void enterStage(int level) {
        toMap();
        // Opens the node whatever the progress and puts the cursor on it.
        MenuScreens.availableMask |= 1 << level;
        MenuScreens.mapCursor = level;
        pressUntilScreen(FIRE, 21);
        screen(9);
    }

    // turns to the enemy and strikes once
    static void strike(Actor enemy) {
        // Turns only when facing away; the turning press also walks a few pixels.
        if (enemy.posX < Actor.player.posX != Actor.player.facingLeft) {
            press(enemy.posX < Actor.player.posX ? LEFT : RIGHT);
        }
        press(FIRE);
    }

    static Actor nearestEnemy() {
        Actor nearest = null;
        for (int i = GameScreen.firstActive; i >= 0; i = GameScreen.nextActor[i]) {
            Actor a = GameScreen.actors[i];
            // The same characters Actor.strike can hit.
            if (a.kind > 0 && a.kind < 12 && a.stats[7] != 3 && a.hp > 0
                    && (nearest == null || Math.abs(a.posX - Actor.player.posX) < Math.abs(nearest.posX - Actor.player.posX))) {
                nearest = a;
            }
        }
        return nearest;
    }

    // plays the stage as a player would: fights what comes close, else walks right,
    // turns the dialog pages and goes round what blocks the way; fight false only walks
    static void play(boolean fight) {
        long end = System.currentTimeMillis() + 120000;
        int lastX = -1;
        int stuck = 0;
        while (GameScreen.currentScreen == 9 || GameScreen.currentScreen == 40) {
            assertTrue("timed out playing the stage", System.currentTimeMillis() < end);
            Actor player = Actor.player;
            if (GameScreen.currentScreen == 40 || GameScreen.inDialog) {
                press(FIRE);
                continue;
            }
            if (player == null || GameScreen.inCutscene || GameScreen.levelEnding) {
                frames(1);
                continue;
            }
            Actor enemy = nearestEnemy();
            // Lines up when more than 12 px apart, inside the 16 px band a strike reaches.
            if (fight && enemy != null && Math.abs((enemy.posX - player.posX) >> 8) < 50) {
                int dy = (enemy.posY - player.posY) >> 8;
                if (Math.abs(dy) > 12) {
                    hold(dy < 0 ? UP : DOWN, 3);
                }
                strike(enemy);
                continue;
            }
            int x = player.posX >> 8;
            // x unchanged counts as stuck; two tries go up, then two go down.
            stuck = x == lastX ? stuck + 1 : 0;
            lastX = x;
            if (stuck > 0) {
                hold(stuck % 4 < 2 ? UP : DOWN, 6);
            }
            hold(RIGHT, 6);
        }
    }
}
