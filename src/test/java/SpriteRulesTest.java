/*
 * Checks SpriteData's reading of sprite.bin, frame timing in Sprite.draw, and Unit's per-level
 * stats and on-screen bounds. Image is only a drawing target and a size for the sprite.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteRulesTest extends GameHost {

    @BeforeClass
    public static void startGame() {
        start();
        mainMenu();
    }

    @Test
    public void spriteDataReadsItsFormatAndFramesHoldTheirTicks() {
        SpriteData data = SpriteData.load("/sprite.bin");
        assertArrayEquals(new short[] {200, 10, 30, 40, 0, 0, 255, 1}, data.palette);
        assertArrayEquals(new byte[] {1, 0, -5, -40}, data.cellData[0]);
        assertEquals(8, data.cellData[1].length);
        assertArrayEquals(new byte[] {2, 1}, data.frameCounts);
        assertArrayEquals(new byte[] {0, 2, 1, 1}, data.frameTimes[0]);
        assertArrayEquals(new byte[] {1, 3}, data.frameTimes[1]);

        Image image = Image.createImage(40, 50);
        Sprite sprite = new Sprite(image, data);
        sprite.x = 20;
        sprite.y = 45;
        String seen = "";
        // Over four draws, frame 0 shows, then frame 1, then frame 0 again. frameChanged is true
        // only on that third draw.
        for (int i = 0; i < 4; i++) {
            sprite.draw(image.getGraphics(), false, 0);
            seen += sprite.animState[0] + "" + sprite.frameChanged + " ";
        }
        assertEquals("0false 1false 0true 0false ", seen);
    }

    @Test
    public void theLastAnimationStartedIsTheOneDrawn() {
        Image image = Image.createImage(40, 50);
        Sprite sprite = new Sprite(image, SpriteData.load("/sprite.bin"));
        // startAnim(0), called second, replaces 1, and the draw shows animation 0 at frame 0.
        sprite.startAnim(1);
        sprite.startAnim(0);
        sprite.draw(image.getGraphics(), false, 0);
        assertEquals("0 0", sprite.currentAnim + " " + sprite.animState[0]);
    }

    @Test
    public void levelsSetTheirStatsAndMovesStayOnScreen() {
        Unit unit = new Unit();
        unit.setLevel(6);
        // Level 6 sets all nine stats at once and gives a shadow. Level 3 keeps the reach of 176.
        assertEquals("176 30 2 20 10 30 30 15 0", unit.reach + " " + unit.minReach + " " + unit.aggression + " " + unit.interval
                + " " + unit.hitRadius + " " + unit.health + " " + unit.maxHealth + " " + unit.attack + " " + unit.defense);
        assertTrue(unit.shadow != null);
        unit.setLevel(3);
        assertEquals(176, unit.reach);
        // characterIndex is read when the player's level is set, so it is put back to 0 right
        // after.
        GameCanvas.characterIndex = 1;
        Unit player = new Unit();
        player.setLevel(0);
        GameCanvas.characterIndex = 0;
        assertEquals("3 95 15 100 2", player.moveStep + " " + player.reach + " " + player.attack + " " + player.maxHealth
                + " " + player.lives);
        assertNull(player.shadow);

        player.x = 17;
        // The expected values fit a move step of 3 clamped to x 15 to 161 and y 108 to 208. 17 - 3
        // becomes 15, 110 - 3 becomes 108, 160 + 3 becomes 161, and 207 + 3 becomes 208.
        player.moveBy(2);
        player.y = 110;
        player.moveBy(3);
        assertEquals("15 108", player.x + " " + player.y);
        player.x = 160;
        player.moveBy(4);
        player.y = 207;
        player.moveBy(1);
        assertEquals("161 208", player.x + " " + player.y);
    }
}
