package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.screen;
import static unnamed.GameDriver.sleep;
import static unnamed.GameDriver.waitFor;
import static unnamed.GameDriver.waitGameState;
import static unnamed.GameDriver.waitState;
import static unnamed.GameDriver.world;
import static unnamed.GameplayTest.OK;
import static unnamed.GameplayTest.cheat;
import static unnamed.GameplayTest.play;
import static unnamed.GameplayTest.die;
import static unnamed.GameplayTest.shoot;
import static unnamed.GameplayTest.target;
import static unnamed.GameplayTest.type;
import static unnamed.GameplayTest.waitShotsSpent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the in-game jobs rest on: kills, chains and score, power-up timers, continues. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void newGame() {
        GameDriver.start();
        waitState(2, 10000);
        press(OK);
        waitGameState(5, 10000);
        world.tutorialOn = false;
        play();
        type(35, 50, 49, 56, 57); // cheats on
        world.waveCounts[0] = 99; // the waves do not run out while these tests shoot
    }

    /** The formation enemy two rows above e in its column (the chain partner), or null. */
    static Sprite above(Sprite e) {
        for (int i = 0; i < 25; i++) {
            Sprite o = world.enemies[i];
            if (o.active && o.row == e.row - 2 && o.column == e.column) {
                return o;
            }
        }
        return null;
    }

    /** Level and total score before the last shot of shootPair. */
    static int before, total;

    static void paint(Sprite e, int c) {
        e.color = e.kind = (byte) c;
    }

    /** Collects power-up kind at the ship; returns once it is picked up. */
    static void pickUp(int kind) {
        Sprite item = world.items[0];
        item.kind = (byte) kind;
        item.x = world.player.x;
        item.y = world.player.y;
        item.active = true;
        waitFor(() -> !item.active, 2000);
        sleep(100); // its timer starts on the next frame
    }

    /** No badge is falling and no power-up runs but fusion when asked: shots act plainly. */
    static void plain(boolean fusion) {
        for (int i = 0; i < 5; i++) {
            world.items[i].active = false;
        }
        world.player.weaponCharged = false;
        if (fusion && !world.player.shielded) {
            pickUp(0);
        } else if (!fusion && world.player.shielded) {
            world.timerStarts[2] -= 8000; // fusion's 7 s are over
            waitFor(() -> !world.player.shielded, 1000);
        }
    }

    /**
     * A free target whose chain partner is painted the same (or another) colour, shot with its
     * colour shifted by shift.
     */
    static Sprite[] shootPair(boolean same, int shift, boolean fusion) {
        Sprite t = null;
        Sprite p = null;
        for (int tries = 0; p == null && tries < 50; tries++) {
            waitFor(() -> !world.enteringFormation && target() >= 0, 10000);
            t = world.enemies[target()];
            p = above(t);
            if (p == null) {
                shoot(t.x + 4, t.kind); // clear the way to a pair
            }
        }
        paint(p, same ? t.kind : (t.kind + 1) % 3);
        Sprite q = above(p);
        if (q != null) {
            paint(q, (t.kind + 1) % 3); // the chain stops at the partner
        }
        plain(fusion);
        before = world.score;
        total = world.totalScore;
        for (Sprite o : world.enemies) {
            o.active &= o.y <= t.y; // a free path: the rows below swing into it every second
        }
        // again while the target lives: its row may shift a column while the shot is in flight
        for (int tries = 0; tries < 3 && t.active; tries++) {
            shoot(t.x + 4, (t.kind + shift) % 3);
            waitShotsSpent();
        }
        return new Sprite[] {t, p};
    }

    @Test
    public void a_killChainAndScore() {
        // a matching hit kills one enemy and scores 500; the HUD total follows
        Sprite[] s = shootPair(false, 0, false);
        assertFalse(s[0].active);
        assertTrue(s[1].active);
        assertEquals(before + 500, world.score);
        assertEquals(total + 500, world.totalScore);
        assertEquals(world.totalScore, Integer.parseInt(world.totalScoreText));
        // a chain: the same-colour enemy two rows up dies too, 2 x 500 + bonus 500 x 2 x 1
        s = shootPair(true, 0, false);
        assertFalse(s[0].active);
        assertFalse(s[1].active);
        assertEquals(before + 2000, world.score);
        assertEquals("x2", screen.scoreText);
        // fusion serum: a wrong colour kills (no split, no chain)
        s = shootPair(true, 1, true);
        assertFalse(s[0].active);
        assertTrue(s[1].active);
        // spectrum shot: one matching hit kills every enemy of that colour, then it is spent
        waitFor(() -> target() >= 0, 5000);
        plain(false);
        world.player.weaponCharged = true;
        Sprite t = world.enemies[target()];
        int c = t.kind;
        shoot(t.x + 4, c);
        for (int i = 0; i < 25; i++) {
            assertFalse(world.enemies[i].active && world.enemies[i].kind == c);
        }
        assertFalse(world.player.weaponCharged);
        // the total score is pinned at 9,999,999
        cheat(5);
        waitFor(() -> target() >= 0, 10000);
        plain(false);
        t = world.enemies[target()];
        shoot(t.x + 4, t.kind);
        assertEquals(9999999, world.totalScore);
        assertEquals("9999999", world.totalScoreText);
    }

    @Test
    public void b_powerUpTimers() {
        plain(false);
        if (!world.player.active) {
            press(OK);
        }
        waitFor(() -> world.player.active && !world.playerEntering, 5000);
        pickUp(2); // defence shield, 10 s (timer slot 4): no shot downs the ship now
        int lives = world.lives;
        pickUp(4); // one life up
        assertEquals(lives + 1, world.lives);
        pickUp(0); // fusion serum, 7 s (slot 2)
        pickUp(1); // speed boost, 20 s (slot 3)
        assertTrue(world.player.shielded && world.player.speedBoost && world.player.invincible);
        long[] t = world.timerStarts;
        t[4] -= 8000; // time passes
        t[2] -= 5500;
        t[3] -= 18000;
        sleep(300);
        assertTrue(world.player.shielded && world.player.speedBoost && world.player.invincible);
        t[2] -= 2000; // past its duration
        sleep(300);
        assertFalse(world.player.shielded);
        assertTrue(world.player.speedBoost && world.player.invincible);
        t[3] -= 2500;
        t[4] -= 2500;
        sleep(300);
        assertFalse(world.player.speedBoost || world.player.invincible);
    }

    @Test
    public void c_continueAndGameOver() {
        // lives left: a hit costs the ship only; 5 brings the next one and spends a life
        play();
        int lives = world.lives;
        die();
        sleep(1500);
        assertEquals(0, world.gameState);
        press(OK);
        assertTrue(world.player.active);
        assertEquals(lives - 1, world.lives);
        // unlimited continues: the prompt's OK keeps the count
        cheat(4);
        cheat(8);
        int continues = world.continuesLeft;
        die();
        waitGameState(7, 5000);
        press(OK);
        waitGameState(5, 3000);
        assertEquals(continues, world.continuesLeft);
        // BACK on the prompt: to the menu with full lives, the game still saved
        world.unlimitedContinues = false;
        play();
        cheat(8);
        die();
        waitGameState(7, 5000);
        press(Keys.KEY_BACK);
        waitState(2, 2000);
        assertEquals(3, world.lives);
        assertTrue(world.gameActive);
        // no continues left: losing the last ship is game over
        while (world.mainMenuIndex != 0) {
            press(Keys.KEY_LEFT);
        }
        press(OK); // menu "Continue"
        waitGameState(5, 10000);
        play();
        if (!world.cheatsEnabled) {
            type(35, 50, 49, 56, 57);
        }
        cheat(7);
        cheat(8);
        die();
        waitGameState(3, 5000);
        assertFalse(world.gameActive);
    }
}
