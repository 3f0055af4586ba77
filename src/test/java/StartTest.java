/*
 * Checks start-up: the game opens in state 100, reaches state 107 after 1.5 to 5 seconds, has 1
 * first in record "ST", and plays music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameHost {

    @Test
    public void logoThenIntroAndSettingsStore() throws Exception {
        start();
        assertEquals(100, GameCanvas.state);
        // Timing begins after start returns, so the logo span is undercounted.
        long shown = System.currentTimeMillis();
        waitFor(107);
        long logo = System.currentTimeMillis() - shown;
        assertTrue("logo for " + logo + " ms", logo > 1500 && logo < 5000);
        assertEquals(1, record("ST")[0]);
        assertEquals(Player.STARTED, game.music.player.getState());
    }
}
