/*
 * Plays real stages by held keys with the game thread running. Chance is fixed at 1 so that waves
 * come and no enemy strikes on its own. The helpers scroll to a wave, jump the stage script to its
 * cart step, or jump it to the end. The tests cover walking, combos, the special attack, the
 * cart's item, losing lives, the pause and options menus, and the start of the next stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class StageTest extends GameHost {

    @BeforeClass
    public static void startGame() {
        start();
        // The phone's chance gives 1 each time: the first wave, and no enemy strikes unbidden.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 1;
            }
        };
    }

    static Unit enemy(int index) {
        return (Unit) GameCanvas.sprites.elementAt(index);
    }

    /** Scrolls with the right key held until the stage script reaches a wave. */
    static void scrollToWave() {
        press(RIGHT);
        until(() -> game.actionPending);
        release(RIGHT);
        assertTrue(game.actionPending);
    }

    /** A chapter 1 stage at the step that throws its supply cart. */
    static void stageWithCart() {
        stage(1, 2);
        game.actionStep = 20;
        // Step 20 of the chapter 1 script throws the cart. The test waits until cartActive is set.
        until(() -> game.cartActive);
    }

    /** Scrolls on from chapter 1's last step before its end until the stage has ended. */
    static void endStage() {
        game.actionStep = 69;
        // Each hold scrolls a little. The loop stops as soon as the state leaves 108, or after 20
        // holds.
        for (int i = 0; i < 20 && GameCanvas.state == 108; i++) {
            hold(RIGHT, 150);
        }
        assertTrue(GameCanvas.state != 108);
    }

    @Test
    public void walkScrollWaveComboAndStageEnd() {
        stage(1, 2);
        int x = game.player.x;
        int y = game.player.y;
        hold(UP, 300);
        assertTrue(game.player.y < y);
        y = game.player.y;
        hold(DOWN, 300);
        assertTrue(game.player.y > y);
        hold(LEFT, 300);
        assertTrue(game.player.x < x);
        assertEquals(1, game.player.facing);
        scrollToWave();
        // The first wave comes at script step 10, after the background has scrolled left. Each
        // enemy adds one sprite after the first two.
        assertEquals(10, game.actionStep);
        assertTrue(game.layerOffset0 < 0);
        assertTrue(GameCanvas.enemyCount >= 3);
        assertEquals(2 + GameCanvas.enemyCount, GameCanvas.sprites.size());

        Unit enemy = enemy(2);
        hold(RIGHT, 100);
        until(() -> game.player.action == 0);
        // The enemy is placed 45 ahead in the player's row. Waiting until keys are no longer
        // blocked lets each FIRE continue the combo, through actions 10, 12 and 14.
        enemy.x = game.player.x + 45;
        enemy.y = game.player.y;
        int[] attacks = new int[3];
        for (int i = 0; i < 3; i++) {
            key(FIRE);
            attacks[i] = game.player.action;
            until(() -> !GameCanvas.keysBlocked);
        }
        assertEquals("10 12 14", attacks[0] + " " + attacks[1] + " " + attacks[2]);
        assertTrue(enemy.health < enemy.maxHealth);
        assertEquals(enemy.id, GameCanvas.targetId);

        // The rest of the wave falls as a third hit with no health left fells an enemy.
        for (int i = 2; i < GameCanvas.sprites.size(); i++) {
            // Setting action 18 fells each enemy. Once the wave is cleared, flashTimer starts, the
            // script moves to step 11, and no wave is pending.
            enemy(i).setAction((byte) 18);
        }
        until(() -> game.flashTimer > 0);
        assertTrue(game.flashTimer > 0);
        assertEquals(11, game.actionStep);
        assertFalse(game.actionPending);

        endStage();
    }

    @Test
    public void specialAttackNeedsFullEnergyAndStrikesEveryEnemy() {
        stage(1, 2);
        scrollToWave();
        game.player.energy = 95;
        // Key 49 needs full energy. At 95 the state stays 108. At 100 it moves to 114 and uses all
        // the energy, and every enemy is hurt when play returns.
        key(49);
        assertEquals(108, GameCanvas.state);
        game.player.energy = 100;
        key(49);
        assertEquals(114, GameCanvas.state);
        assertEquals(0, game.player.energy);
        waitFor(108);
        for (int i = 2; i < GameCanvas.sprites.size(); i++) {
            assertTrue(enemy(i).health < enemy(i).maxHealth);
        }
    }

    @Test
    public void struckCartLeavesAnItemThatFirePicksUp() {
        stageWithCart();
        Unit cart = enemy(2);
        assertTrue(cart == game.cart);
        // Standing 40 to the left of the cart, facing it, the player's FIRE breaks it and it drops
        // item 3. Holding FIRE near the item picks it up: it becomes arm 2, and sprite 1 is the
        // arm.
        game.player.x = cart.x - 40;
        game.player.y = cart.y;
        game.player.facing = 0;
        key(FIRE);
        until(() -> game.thrownItem != null);
        assertNotNull(game.thrownItem);
        assertFalse(game.cartActive);
        assertEquals(3, game.itemType);
        game.player.x = game.thrownX - 10;
        hold(FIRE, 500);
        sleep(300);
        assertNull(game.thrownItem);
        assertEquals(2, GameCanvas.armIndex);
        assertEquals(game.arm, GameCanvas.sprites.elementAt(1));
    }

    @Test
    public void losingCostsALifeThenEndsTheGame() {
        stage(1, 2);
        scrollToWave();
        Unit enemy = enemy(2);
        // Each pass leaves one health and lets the enemy strike. Level 5 gives action 4, and other
        // levels give 6. With lives left, the player returns at x -10 with full health and
        // attackTimer running, then walks in past 20. The last pass ends in state 102, and FIRE
        // then goes to the main menu.
        for (int life = 1; life >= -1; life--) {
            until(() -> GameCanvas.canHit);
            game.player.health = 1;
            enemy.x = game.player.x + 50;
            enemy.y = game.player.y;
            enemy.facing = 1;
            game.enemyHitsPlayer(enemy);
            assertEquals(enemy.level == 5 ? 4 : 6, game.player.action);
            if (life < 0) {
                waitFor(102);
                break;
            }
            until(() -> game.player.x == -10);
            assertEquals(life, game.player.lives);
            assertEquals(game.player.maxHealth, game.player.health);
            assertTrue(GameCanvas.attackTimer > 0);
            until(() -> !GameCanvas.keysBlocked);
            assertTrue(game.player.x > 20);
        }
        key(FIRE);
        waitFor(101);
    }

    @Test
    public void optionsMenuResumesAndLeavesToMainMenu() {
        stage(1, 2);
        key(LEFT_SOFT);
        waitFor(112);
        key(FIRE);
        waitFor(108);
        key(LEFT_SOFT);
        // RIGHT_SOFT closes the pause menu just as its first item does. UP twice wraps to the item
        // before the last, which goes to the main menu.
        key(RIGHT_SOFT);
        waitFor(108);
        key(LEFT_SOFT);
        key(UP);
        key(UP);
        key(FIRE);
        waitFor(101);
    }

    @Test
    public void pauseByKeyOrByHidingResumesByKey() {
        stage(1, 2);
        key(RIGHT_SOFT);
        waitFor(118);
        key(RIGHT_SOFT);
        waitFor(108);
        // Hiding the canvas behind a Form pauses the game in state 118. Showing the canvas again
        // leaves it paused until RIGHT_SOFT.
        MainMidlet.display.setCurrent(new Form("call"));
        waitFor(118);
        MainMidlet.display.setCurrent(game);
        sleep(200);
        assertEquals(118, GameCanvas.state);
        key(RIGHT_SOFT);
        waitFor(108);
    }

    @Test
    public void nextStageStartsWithoutTheStandingCart() {
        stageWithCart();
        endStage();
        playScene(108);
        // After the cutscene, the next stage scrolls to script step 7. Only the first two sprites
        // are there, so the cart from the last stage is gone.
        for (int i = 0; i < 20 && game.actionStep < 7; i++) {
            hold(RIGHT, 150);
        }
        assertTrue(game.actionStep >= 7);
        assertEquals(2, GameCanvas.sprites.size());
        assertFalse(game.cartActive);
    }
}
