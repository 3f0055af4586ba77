/*
 * Drives the game with the shared helpers to check the story shown after chapter one's last scenes
 * and the ending after the last scene; both tests use the one game started before the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest extends GameHost {

    @BeforeClass
    public static void startGame() {
        start();
    }

    /** Chapter 1's last two scenes end in its story, as a player reaches it. */
    static void chapterOneStory() {
        scene(1, 3, 116);
        assertEquals(2, game.chapter);
    }

    @Test
    public void storyScrollsFasterWhileDownIsHeldAndGoesOn() {
        chapterOneStory();
        // Pixel position is whole rows times row height plus the offset, so row 2 with 12-pixel
        // rows and offset 5 gives 29.
        int shown = game.dialog.scrollRow * game.dialog.cellHeight + game.dialog.scrollOffset;
        sleep(300);
        assertTrue(game.dialog.scrollRow * game.dialog.cellHeight + game.dialog.scrollOffset > shown);
        press(DOWN);
        assertEquals(3, game.dialog.scrollSpeed);
        until(() -> game.dialog.scrollRow >= game.dialog.totalRows - game.dialog.visibleRows);
        release(DOWN);
        assertEquals(1, game.dialog.scrollSpeed);
        key(FIRE);
        waitFor(115);
        assertEquals(5, game.level);

        // Replaying the story shows that the left soft key also leads to level 5.
        chapterOneStory();
        key(LEFT_SOFT);
        waitFor(115);
        assertEquals(5, game.level);
    }

    @Test
    public void lastSceneEndsOnTheWinScreen() {
        scene(5, 14, 103);
        assertEquals(1, game.level);
        assertEquals(1, game.chapter);
        key(FIRE);
        waitFor(101);
    }
}
