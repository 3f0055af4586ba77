/*
 * Saves a game from the pause menu and then continues it from the main menu. It checks the record
 * written to store Ssss and the fields read back when the game continues. It then saves and loads
 * each chapter with the game loop stopped, to find the level where each one goes on.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest extends GameHost {

    @Test
    public void saveThenContinueAtTheChaptersFirstScene() throws Exception {
        start();
        mainMenu();
        // With the main menu's second item, the test expects state 117 and backs out.
        key(RIGHT);
        key(FIRE);
        waitFor(117);
        key(RIGHT_SOFT);
        waitFor(101);

        GameCanvas.characterIndex = 1;
        GameCanvas.armIndex = 3;
        game.difficulty = 1;
        stage(2, 6);
        game.player.lives = 1;
        game.player.health = 70;
        game.player.energy = 40;
        key(LEFT_SOFT);
        waitFor(112);
        // The pause menu's second item saves: state 106, then back to 108.
        key(DOWN);
        key(FIRE);
        assertEquals(106, GameCanvas.state);
        waitFor(108);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("Ssss")));
        int[] fields = new int[7];
        for (int i = 0; i < 7; i++) {
            fields[i] = saved.readInt();
        }
        assertEquals(-1, saved.read());
        // The record is exactly seven ints: chapter 2 first, arm 3, health 70, energy 40, and
        // lives 1 last.
        assertEquals("2 1 1 3 70 40 1", fields[0] + " " + fields[1] + " " + fields[2] + " " + fields[3] + " " + fields[4]
                + " " + fields[5] + " " + fields[6]);

        key(LEFT_SOFT);
        key(UP);
        key(UP);
        key(FIRE);
        waitFor(101);
        // These fields are cleared before continuing, so the values asserted next can only have
        // come from the record.
        GameCanvas.characterIndex = 0;
        GameCanvas.armIndex = 0;
        game.difficulty = 0;
        key(RIGHT);
        key(FIRE);
        waitFor(115);
        assertEquals(5, game.level);
        assertEquals(2, game.chapter);
        assertEquals(1, GameCanvas.characterIndex);
        assertEquals(3, GameCanvas.armIndex);
        assertEquals(1, game.difficulty);
        playScene(108);
        assertEquals(1, game.player.lives);

        // Each saved chapter goes on at its first scene.
        game.running2 = false;
        sleep(300);
        String levels = "";
        for (int chapter = 1; chapter <= 5; chapter++) {
            game.chapter = chapter;
            game.saveGame();
            game.clearStage();
            game.loadGame();
            levels += game.level + " ";
        }
        // These levels are the first level of each chapter in CutsceneTest's chapters array: 1, 5,
        // 7, 8 and 11.
        assertEquals("1 5 7 8 11 ", levels);
    }
}
