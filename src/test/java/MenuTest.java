/*
 * Drives the intro, the main menu, help and the sound switch with the phone's keys. Setup waits
 * for state 107, the intro state, and each test then reaches the main menu through mainMenu.
 * Assertions read the menu selections, the dialog, introTick, and the sound byte both in saveData
 * and in record store ST.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends GameHost {

    @BeforeClass
    public static void startGame() {
        start();
        waitFor(107);
    }

    @Test
    public void introTurnsPagesThenPlaysAndOpensMenu() {
        game.startIntro();
        // Key 53 moves introTick to 30. After LEFT_SOFT, 53 moves it to at least 90, and it keeps
        // rising by itself.
        key(53);
        assertEquals(30, game.introTick);
        key(LEFT_SOFT);
        key(53);
        int tick = game.introTick;
        assertTrue(tick >= 90);
        sleep(300);
        assertTrue(game.introTick > tick);
        key(53);
        assertEquals(107, GameCanvas.state);
        // With introTick at 291, key 53 leaves the intro for the main menu. Key 55, after three
        // 53s, also reaches it.
        game.introTick = 291;
        key(53);
        waitFor(101);
        game.startIntro();
        key(53);
        key(53);
        key(53);
        key(55);
        waitFor(101);
    }

    @Test
    public void mainMenuMovesAndChooses() {
        mainMenu();
        // RIGHT and 54 step right to 2. LEFT and 52 step back to 0, and LEFT from 0 wraps to 5.
        key(RIGHT);
        key(54);
        assertEquals(2, game.mainMenu.getSelectedIndex());
        key(LEFT);
        key(52);
        assertEquals(0, game.mainMenu.getSelectedIndex());
        key(LEFT);
        assertEquals(5, game.mainMenu.getSelectedIndex());
        key(RIGHT);
        assertEquals(0, game.mainMenu.getSelectedIndex());
        key(FIRE);
        waitFor(117);
        key(RIGHT_SOFT);
        waitFor(101);
        key(RIGHT);
        key(RIGHT);
        // After returning from state 105, the selection is still 2, so 53 opens it again.
        key(LEFT_SOFT);
        waitFor(105);
        key(RIGHT_SOFT);
        waitFor(101);
        key(53);
        waitFor(105);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        mainMenu();
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        waitFor(105);
        // The help dialog scrolls by itself, so after 2.5 s scrollRow has grown. Going back sets
        // dialog to null.
        int row = game.dialog.scrollRow;
        sleep(2500);
        assertTrue(game.dialog.scrollRow > row);
        key(RIGHT_SOFT);
        waitFor(101);
        assertEquals(null, game.dialog);
        stage(1, 2);
        key(LEFT_SOFT);
        waitFor(112);
        // In the pause menu, three DOWNs reach the same help. Going back returns to the pause menu
        // and gives it focus again.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor(105);
        key(RIGHT_SOFT);
        waitFor(112);
        assertSame(Menu.focusedMenu, game.pauseMenu);
    }

    @Test
    public void soundSwitchesAndIsStored() throws Exception {
        mainMenu();
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
        }
        key(FIRE);
        // Each FIRE on sound item 4 switches it, stores it as byte 0 of record 1 in ST, and stops
        // or starts the music. Two DOWNs in the pause menu reach the same switch.
        assertEquals(0, GameCanvas.saveData[0]);
        assertEquals(0, record("ST")[0]);
        assertNotEquals(Player.STARTED, game.music.player.getState());
        key(FIRE);
        assertEquals(1, record("ST")[0]);
        assertEquals(Player.STARTED, game.music.player.getState());
        stage(1, 2);
        key(LEFT_SOFT);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(0, record("ST")[0]);
        assertNotEquals(Player.STARTED, game.music.player.getState());
        key(FIRE);
        assertEquals(1, record("ST")[0]);
        assertEquals(Player.STARTED, game.music.player.getState());
    }
}
