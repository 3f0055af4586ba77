/*
 * Drives the game by keys through the new game menus, and plays each level's cutscene from the
 * state the game sets on entering it. Each step waits on GameCanvas.state before it checks menus
 * or fields.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CutsceneTest extends GameHost {

    @BeforeClass
    public static void startGame() {
        start();
        mainMenu();
    }

    @Test
    public void newGameChoosesDifficultyAndCharacter() {
        mainMenu();
        // From the main menu, FIRE opens state 117 and RIGHT_SOFT leaves it without choosing.
        // After the second pass, difficulty is 1.
        key(FIRE);
        waitFor(117);
        key(DOWN);
        key(DOWN);
        key(UP);
        assertEquals(1, game.difficultyMenu.getSelectedIndex());
        key(RIGHT_SOFT);
        waitFor(101);
        key(FIRE);
        waitFor(117);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor(104);
        assertEquals(1, game.difficulty);
        // In the character screen, state 104, RIGHT selects character 1. The next run needs two
        // FIREs to get back there, the second one confirming the difficulty.
        key(RIGHT);
        assertEquals(1, game.characterMenu.getSelectedIndex());
        key(RIGHT_SOFT);
        waitFor(101);
        key(FIRE);
        key(FIRE);
        waitFor(104);
        key(RIGHT);
        key(FIRE);
        waitFor(115);
        // Choosing character 1 starts its scene in state 115 at chapter 1, level 1, with arm 1.
        assertEquals(1, GameCanvas.characterIndex);
        assertEquals(1, GameCanvas.armIndex);
        assertEquals(1, game.level);
        assertEquals(1, game.chapter);
    }

    /** Each level's scene, entered as its chapter enters it, ends where the story goes on. */
    @Test
    public void everySceneEndsWhereTheStoryGoesOn() {
        // For each level, chapters gives the chapter that level belongs to and ends gives the
        // state expected once its scene is over. Levels 3, 4 and 14 end in 115, 116 and 103.
        int[] chapters = {1, 1, 1, 1, 2, 2, 3, 4, 4, 4, 5, 5, 5, 5};
        int[] ends = {108, 108, 115, 116, 108, 108, 108, 108, 108, 108, 108, 108, 108, 103};
        StringBuffer seen = new StringBuffer();
        StringBuffer expected = new StringBuffer();
        for (int level = 1; level <= 14; level++) {
            enter(chapters[level - 1], level);
            game.loadLevel();
            long stop = System.currentTimeMillis() + 20000;
            // The loop waits while a scene, its dialog (109) or loading (110) lasts on the same
            // level, pressing FIRE to turn the dialog. After 20 seconds it gives up, and the
            // comparison reports the state.
            while ((GameCanvas.state == 115 || GameCanvas.state == 109 || GameCanvas.state == 110) && game.level == level
                    && System.currentTimeMillis() < stop) {
                if (GameCanvas.state == 109) {
                    key(FIRE);
                }
                sleep(30);
            }
            // The level moves on just before the next screen loads; a next scene may open its dialog.
            sleep(300);
            while (GameCanvas.state == 110) {
                sleep(20);
            }
            // A dialog still open counts as 115, because a following scene has begun.
            seen.append(level + ":" + (GameCanvas.state == 109 ? 115 : GameCanvas.state) + " ");
            expected.append(level + ":" + ends[level - 1] + " ");
        }
        assertEquals(expected.toString(), seen.toString());
    }
}
