/*
 * From the main menu, four RIGHTs reach the sound item and FIRE turns it off. One more RIGHT and
 * FIRE then exit, leaving state -1 and no MainMidlet. The restart must read sound off from the
 * store, keep the music stopped, and exit again through the pause menu, where UP wraps to its last
 * item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class ExitTest extends GameHost {

    @Test
    public void exitFromBothMenusAndTheNextStartReadsTheSound() throws Exception {
        start();
        mainMenu();
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
        }
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertEquals(-1, GameCanvas.state);
        assertNull(MainMidlet.instance);

        start();
        assertEquals(0, GameCanvas.saveData[0]);
        waitFor(107);
        assertNotEquals(Player.STARTED, game.music.player.getState());
        stage(1, 2);
        key(LEFT_SOFT);
        waitFor(112);
        key(UP);
        key(FIRE);
        assertEquals(-1, GameCanvas.state);
        assertNull(MainMidlet.instance);
    }
}
