/*
 * Runs stage combat and item rules by calling GameCanvas methods directly on one stage built once,
 * with running2 cleared and a 300 ms pause before any test touches it. Before each test,
 * freshStage removes every sprite past the first two, resets the counters and the player, and
 * swaps in a Random whose nextInt always returns 30. The helper enemy spawns a Unit at a level and
 * position. The helper strike sets the player's attack action and runs checkPlayerHits, so the
 * assertions then read the health, actions and positions left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a stage, on a stage whose game thread is halted so that only the test moves it. */
public class CombatRulesTest extends GameHost {

    @BeforeClass
    public static void startGame() {
        start();
        stage(1, 2);
        game.running2 = false;
        sleep(300);
    }

    @Before
    public void freshStage() {
        // Index 2 is removed again and again because each removal shifts the rest down, so the
        // first two sprites stay; StageTest relies on the same layout, where the sprite count is 2
        // plus enemyCount.
        while (GameCanvas.sprites.size() > 2) {
            GameCanvas.sprites.removeElementAt(2);
        }
        GameCanvas.liveSpriteCount = 1;
        GameCanvas.enemyCount = 0;
        game.cartActive = false;
        game.difficulty = 0;
        game.player.setLevel(0);
        game.player.x = 50;
        game.player.y = 150;
        game.player.facing = 0;
        game.player.action = 0;
        GameCanvas.canHit = true;
        // nextInt gives 30: an attack comes at rate 70 (1 in 30), never at rate 2 (1 in 98).
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 30;
            }
        };
    }

    static Unit enemy(int level, int x, int y, int facing) {
        // Facing 1 passes 2 as the last spawn argument, and any other facing passes 4.
        return (Unit) game.spawnSprite(game.actorImages[0], game.actorFrames[0], level, x, y, facing == 1 ? 2 : 4);
    }

    static void strike(int attack) {
        game.player.action = attack;
        game.checkPlayerHits();
    }

    @Test
    public void strikesReachTheWayThePlayerFacesWithDamageByDifficulty() {
        // The expected values read damage as the attack of 10 less 5 moved by 4 per difficulty
        // step. At difficulty 1 that is 10 - 9 = 1, so 50 becomes 49. At difficulty -1 it is 10 -
        // 1 = 9, so 50 becomes 41.
        game.difficulty = 1;
        Unit ahead = enemy(8, 100, 150, 1);
        Unit behind = enemy(8, 20, 150, 0);
        strike(10);
        assertEquals(50 - (10 - (5 + 4)), ahead.health);
        assertEquals(50, behind.health);
        assertEquals(ahead.id, GameCanvas.targetId);
        // The enemy ahead is put back to action 0, so if it takes no damage on the second strike,
        // that is because the player faces away and not because it is still hurt.
        ahead.action = 0;
        game.player.facing = 1;
        game.difficulty = -1;
        strike(10);
        assertEquals(50 - (10 - (5 - 4)), behind.health);
        assertEquals(49, ahead.health);
    }

    @Test
    public void attacksHurtKnockDownOrFellByHealthLeft() {
        Unit enemy = enemy(5, 100, 150, 0);
        strike(10);
        // Attack 10 leaves the level 5 enemy in action 4, turned to facing 1 and pushed 5 to the
        // right, from 100 to 105.
        assertEquals("4 1 105", enemy.action + " " + enemy.facing + " " + enemy.x);
        enemy.action = 0;
        enemy.health = 5;
        strike(12);
        assertEquals(6, enemy.action);
        enemy.action = 0;
        enemy.health = 50;
        strike(14);
        assertEquals(6, enemy.action);
        enemy.action = 0;
        enemy.health = 5;
        strike(14);
        // At 5 health, attack 14 gives action 18. At 50 health it gave 6.
        assertEquals(18, enemy.action);
        // At level 12, attack 14 at 5 health still gives action 6, not 18.
        Unit boss = enemy(12, 100, 150, 1);
        boss.health = 5;
        strike(14);
        assertEquals(6, boss.action);
    }

    @Test
    public void struckCartOnlyMovesToItsBreakingAnimation() {
        game.throwCart(1);
        game.cart.x = 100;
        game.cart.y = 150;
        Unit enemy = enemy(5, 100, 150, 1);
        strike(10);
        assertEquals(3, game.cart.currentAnim);
        // The enemy under the cart keeps its 60 health, because the strike lands on the cart
        // alone.
        assertEquals(60, enemy.health);
    }

    @Test
    public void enemyHitsInItsRowPushBackAndHurtOrKnockDown() {
        game.difficulty = 1;
        game.player.x = 20;
        Unit lancer = enemy(5, 70, 160, 1);
        // The lancer at y 160 and the player at y 150 do not count as one row, so health stays
        // 100. At y 155 the hit lands.
        game.enemyHitsPlayer(lancer);
        assertEquals(100, game.player.health);
        lancer.y = 155;
        game.enemyHitsPlayer(lancer);
        // At difficulty 1 the lancer takes health from 100 to 91, gives action 4 and pushes the
        // player from 20 back to 15.
        assertEquals("91 4 15", game.player.health + " " + game.player.action + " " + game.player.x);

        game.player.action = 0;
        game.player.x = 155;
        Unit musket = enemy(6, 105, 150, 0);
        game.enemyHitsPlayer(musket);
        // The level 6 musket, to the left and facing 0, takes the player from 91 to 77, gives
        // action 6 and pushes the player from 155 to 161.
        assertEquals("77 6 161", game.player.health + " " + game.player.action + " " + game.player.x);
    }

    @Test
    public void enemiesSteerWithinTwoCellsAndAttackMoreWhenBlocked() {
        Unit near = enemy(5, 95, 150, 0);
        Unit far = enemy(5, 115, 150, 0);
        near.action = 2;
        far.action = 2;
        game.updateEnemy(near);
        game.updateEnemy(far);
        // Near, 45 from the player, turns to facing 1 and steps from 95 to 93. Far, 65 away, keeps
        // facing 0 and moves from 115 to 117.
        assertEquals("1 93", near.facing + " " + near.x);
        assertEquals("0 117", far.facing + " " + far.x);

        game.difficulty = 1;
        Unit blocked = enemy(5, 70, 150, 0);
        Unit musket = enemy(6, 70, 150, 0);
        blocked.action = 2;
        musket.action = 2;
        game.updateEnemy(blocked);
        game.updateEnemy(musket);
        // With nextInt at 30, the level 5 enemy 20 from the player switches to attack action 10.
        // The level 6 musket beside it keeps walking in action 2.
        assertEquals(10, blocked.action);
        assertEquals(2, musket.action);
    }

    @Test
    public void fallenEnemyLowersTheCounters() {
        Unit enemy = enemy(5, 100, 150, 0);
        GameCanvas.targetId = enemy.id;
        enemy.action = 16;
        enemy.frameChanged = true;
        game.updateEnemy(enemy);
        assertFalse(enemy.active);
        // Falling from action 16 on a changed frame brings the counters back to the 1 and 0 set in
        // freshStage, and clears targetId.
        assertEquals("1 0 0", GameCanvas.liveSpriteCount + " " + GameCanvas.enemyCount + " " + GameCanvas.targetId);
    }

    @Test
    public void foodAndEnergyStopAtTheirMaximum() {
        game.player.health = 30;
        game.itemType = 1;
        game.useItem();
        // Item 1 adds 40 health, from 30 to 70. Item 2 then stops at 100, and energy of 90 plus 20
        // also stops at 100.
        assertEquals(70, game.player.health);
        game.itemType = 2;
        game.useItem();
        assertEquals(100, game.player.health);
        game.player.energy = 90;
        game.addEnergy(20);
        assertEquals(100, game.player.energy);
    }

    @Test
    public void lostLifeRefillsEnergyAndGivesTheStartingArmBack() {
        GameCanvas.characterIndex = 1;
        game.changeArm("jian3");
        game.player.energy = 0;
        game.loseLife();
        // characterIndex is put back right after loseLife, so that a failing assertion does not
        // leave character 1 for the next tests.
        GameCanvas.characterIndex = 0;
        // Losing a life with lives left gives lives 1, full energy, character 1's starting arm 1,
        // action 16 and state 108. With no lives left the state is 102.
        assertEquals("1 100 1 16", game.player.lives + " " + game.player.energy + " " + GameCanvas.armIndex + " "
                + game.player.action);
        assertEquals(108, GameCanvas.state);
        game.player.lives = 0;
        game.loseLife();
        assertEquals(102, GameCanvas.state);
    }
}
