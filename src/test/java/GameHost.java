import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in MicroEmulator's Headless host (system class loader, memory record
 * stores) and drives it with the phone's key codes, as a player would.
 */
public class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas game;

    static GameCanvas start() {
        if (MIDletBridge.getMicroEmulator() instanceof Common) {
            // A start after the game has exited: the same host and record stores. The logo
            // counts ticks from 0 as in a new VM, and the host's launcher, which stays its
            // current MIDlet, gives way to the game whose resources the game thread loads.
            GameCanvas.tick = 0;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            MIDletBridge.setCurrentMIDlet(MainMidlet.instance);
        } else {
            Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
        }
        until(() -> MainMidlet.instance != null);
        game = MainMidlet.gameScreen;
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
    }

    /** The host hands keys on to the game in a thread of its own: each call waits for that. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(100);
    }

    static void release(int key) {
        display().keyReleased(key);
        sleep(100);
    }

    static void key(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        sleep(100);
    }

    static void hold(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls a condition for up to 20 seconds; what follows tells whether it came. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    /** Polls for a screen state; loading after a menu choice can take some seconds here. */
    static void waitFor(int state) {
        until(() -> GameCanvas.state == state);
        if (GameCanvas.state != state) {
            fail("state " + GameCanvas.state + " instead of " + state);
        }
    }

    /** Waits through a cutscene, turning its dialog with a key, until it ends in the given state. */
    static void playScene(int end) {
        long stop = System.currentTimeMillis() + 30000;
        while (GameCanvas.state != end && System.currentTimeMillis() < stop) {
            if (GameCanvas.state == 109) {
                key(FIRE);
            }
            sleep(50);
        }
        waitFor(end);
    }

    /** From the start or any later screen to the main menu, the way the game itself goes there. */
    static void mainMenu() {
        until(() -> GameCanvas.state != 100 && GameCanvas.state != 110);
        if (GameCanvas.state == 107) {
            key(53);
            key(53);
            key(53);
            key(55);
        } else if (GameCanvas.state != 101) {
            game.resetToMenu();
        }
        waitFor(101);
    }

    /** Plays the scene of a level of a chapter, entered as the game enters it, to its end state. */
    static void scene(int chapter, int level, int end) {
        enter(chapter, level);
        game.loadLevel();
        playScene(end);
    }

    /** From the main menu to a chapter and level, with no wave pending, as a new game sets out. */
    static void enter(int chapter, int level) {
        mainMenu();
        game.actionPending = false;
        game.chapter = chapter;
        game.level = level;
    }

    /** Builds a stage of the given chapter and level as a cutscene's end does. */
    static void stage(int chapter, int level) {
        enter(chapter, level);
        game.clearStage();
        game.startStage(false);
        waitFor(108);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rms = RecordStore.openRecordStore(store, true);
        try {
            return rms.getNumRecords() > 0 ? rms.getRecord(1) : null;
        } finally {
            rms.closeRecordStore();
        }
    }
}
