package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.screen;
import static unnamed.GameDriver.sleep;
import static unnamed.GameDriver.waitFor;
import static unnamed.GameDriver.waitGameState;
import static unnamed.GameDriver.waitState;
import static unnamed.GameDriver.world;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game jobs (J5-J11, J25, J26) on one running game, in name order: each test starts where
 * the one before left it (level 1, 2, the squad boss on level 3, the turrets on 7, the tank on 10).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {
    static final int OK = 53, BACK = Keys.KEY_BACK, STAR = 42;

    /** Closes the level intro and any tip until the ship is in live play. */
    static void play() {
        waitFor(() -> {
            if (world.gameState == 5) {
                press(OK);
            } else if (world.gameState == 8) {
                press(BACK);
            }
            return world.gameState == 0 && !world.playerEntering;
        }, 8000);
    }

    /** Presses keys in live play, each once the ship takes input (not during its fly-in). */
    static void type(int... keys) {
        for (int k : keys) {
            waitFor(() -> world.gameState == 0 && !world.playerEntering, 5000);
            press(k);
        }
    }

    static void cheat(int digit) {
        type(STAR, 48 + digit);
    }

    /** Level results up (after a cheat skip or a fly-off): 5 opens the next level's intro. */
    static void nextLevel(int level) {
        waitFor(() -> world.showingResults, 15000);
        press(OK);
        waitGameState(5, 3000);
        assertEquals(level, world.level);
    }

    /** The wave count from the level file is reached, and the field is emptied. */
    static void lastWaveCleared() {
        cheat(1);
        clearField();
    }

    /** As lastWaveCleared, with a green shot of the ship still in flight as the wave empties. */
    static void lastWaveClearedShotInFlight() {
        cheat(1);
        waitFor(() -> {
            if (!world.player.active) {
                press(OK);
            } else if (active() > 0 && !world.formationHeld && !world.playerBullets[1].active) {
                screen.keyPressed(50);
                screen.keyReleased(50);
            }
            return world.playerBullets[1].active;
        }, 8000);
        clearField();
        assertTrue("the shot is still in flight", world.playerBullets[1].active);
    }

    /** Empties the field so that a shot meets the stage's target rather than a Zlogg. */
    static void clearField() {
        for (int i = 0; i < 25; i++) {
            world.enemies[i].active = false;
        }
    }

    /** Lets an enemy shot hit the ship; waits for the explosion. */
    static void die() {
        waitFor(() -> {
            world.bullets[0].x = world.player.x;
            world.bullets[0].y = world.player.y;
            world.bullets[0].active = true;
            return !world.player.active;
        }, 5000);
    }

    /** Waits until none of the ship's three shots is in flight. */
    static void waitShotsSpent() {
        waitFor(() -> !world.playerBullets[0].active && !world.playerBullets[1].active
                && !world.playerBullets[2].active, 3000);
    }

    /** Puts the ship under x and fires colour c (keys 1-3); waits until the shot is spent. */
    static void shoot(int x, int c) {
        waitShotsSpent();
        if (!world.player.active) {
            press(OK);
            waitFor(() -> !world.playerEntering, 3000);
        }
        world.player.x = (short) x;
        press(49 + c);
        sleep(300);
    }

    /** An enemy sitting in the formation with no enemy under it, or -1. */
    static int target() {
        for (int i = 0; i < 25; i++) {
            Sprite e = world.enemies[i];
            boolean free = e.active && e.moveX == 4 && e.moveY == 4 && !e.attacking && e.y > 0;
            for (int k = 0; free && k < 25; k++) {
                Sprite o = world.enemies[k];
                free = k == i || !o.active || o.y <= e.y || Math.abs(o.x - e.x) > 30;
            }
            if (free) {
                return i;
            }
        }
        return -1;
    }

    static int active() {
        int n = 0;
        for (int i = 0; i < 25; i++) {
            n += world.enemies[i].active ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_j05LevelIntro() {
        GameDriver.start();
        waitState(2, 10000);
        press(OK);
        waitGameState(5, 10000);
        assertEquals(0, world.level);
        short towed = world.levelSignY;
        sleep(300);
        assertTrue("the LEVEL sign is towed down", world.levelSignY > towed);
        press(OK);
        waitGameState(0, 2000);
    }

    @Test
    public void b_j25TutorialPopups() {
        waitGameState(8, 10000); // the first formation of level 1
        assertNotNull(world.tutorialLines);
        press(BACK);
        waitGameState(0, 1000);
        waitFor(() -> !world.playerEntering && world.player.active, 3000);
        // the first pickup of the defence shield shows its tip once
        for (int round = 0; round < 2; round++) {
            Sprite item = world.items[0];
            item.kind = 2;
            item.x = world.player.x;
            item.y = world.player.y;
            item.active = true;
            waitFor(() -> !item.active, 2000);
            assertTrue(world.player.invincible);
            if (round == 0) {
                waitGameState(8, 1000);
                press(BACK);
            } else {
                sleep(300);
            }
            assertEquals(0, world.gameState);
        }
        world.tutorialOn = false; // (the pause menu's setting) no more tips in the tests below
    }

    @Test
    public void c_j06StandardLevel() {
        play();
        waitFor(() -> !world.enteringFormation, 10000); // the wave has flown into formation
        short x = world.player.x;
        press(54);
        assertTrue("6 moves right", world.player.x > x);
        x = world.player.x;
        press(52);
        assertTrue("4 moves left", world.player.x < x);
        // matching colour kills and scores; the HUD's total follows
        int t = target();
        int score = world.score;
        shoot(world.enemies[t].x + 4, world.enemies[t].kind);
        assertFalse(world.enemies[t].active);
        assertTrue(world.score >= score + 500);
        assertEquals(world.totalScore, Integer.parseInt(world.totalScoreText));
        // a wrong colour splits: the enemy stays and one more joins the formation
        for (int i = 0; i < 5; i++) {
            world.items[i].active = false; // no fusion serum may make the wrong colour kill
        }
        world.player.shielded = false;
        t = target();
        int n = active();
        shoot(world.enemies[t].x + 4, (world.enemies[t].kind + 1) % 3);
        assertTrue(world.enemies[t].active);
        assertEquals(n + 1, active());
        // waves: an empty field brings the next wave, up to the level file's count (2 on level 1)
        assertEquals(2, world.waveCounts[0]);
        clearField();
        waitFor(() -> world.waveNumber == 2 && active() == 20, 2000);
    }

    @Test
    public void d_j26Cheats() {
        play();
        type(35, 50, 49, 56, 57); // '#' first: an earlier 2 or 1 shot may have begun the sequence
        assertTrue(world.cheatsEnabled);
        assertEquals("Cheat Enabled!", screen.toastText);
        int total = world.totalScore;
        cheat(6);
        assertEquals(total + 100000, world.totalScore);
        cheat(3);
        assertTrue(world.godMode);
    }

    @Test
    public void e_j06PowerUps() {
        cheat(2);
        assertEquals("More Power-Ups On!", screen.toastText);
        world.waveCounts[0] = 99; // waves keep coming while we shoot
        waitFor(() -> !world.enteringFormation, 10000);
        int lives = world.lives;
        boolean[] seen = new boolean[5];
        long end = System.currentTimeMillis() + 40000;
        while (!(seen[0] && seen[1] && seen[2] && seen[3] && seen[4])
                && System.currentTimeMillis() < end) {
            int t = target();
            if (t < 0) {
                sleep(200);
                continue;
            }
            shoot(world.enemies[t].x + 4, world.enemies[t].kind);
            for (int i = 0; i < 5; i++) {
                Sprite item = world.items[i];
                if (item.active && world.player.active) {
                    int kind = item.kind;
                    world.player.x = item.x; // under the falling badge
                    item.y = (short) (world.player.y - 5);
                    waitFor(() -> !item.active, 2000);
                    if (world.gameState == 8) {
                        press(BACK);
                    }
                    seen[kind] = true;
                    boolean[] on = {world.player.shielded, world.player.speedBoost,
                        world.player.invincible, world.player.weaponCharged, world.lives > lives};
                    assertTrue("power-up " + kind + " acts", on[kind]);
                    lives = world.lives;
                }
            }
        }
        assertTrue("all five power-ups dropped", seen[0] && seen[1] && seen[2] && seen[3] && seen[4]);
        cheat(2);
        cheat(0); // skip level: the results of level 1, then level 2
        nextLevel(1);
    }

    @Test
    public void f_j10LevelComplete() {
        play();
        lastWaveCleared();
        waitFor(() -> world.exitingLevel, 3000);
        waitFor(() -> world.player.y < 0 || world.showingResults, 5000); // the ship flies off
        waitFor(() -> world.showingResults, 5000); // the results overlay
        nextLevel(2);
        world.levelSignY = 1000; // the end of the intro's animation starts play by itself
        waitGameState(0, 2000);
    }

    @Test
    public void g_j11ContinuePrompt() {
        play();
        cheat(8); // lives = 0
        int continues = world.continuesLeft;
        die();
        waitGameState(7, 5000);
        press(OK);
        waitGameState(5, 3000);
        assertEquals(2, world.level);
        assertEquals(continues - 1, world.continuesLeft);
        assertEquals(3, world.lives);
        assertTrue("the level restarts with a ship", world.player.active);
    }

    @Test
    public void h_j07SquadBoss() {
        play();
        lastWaveClearedShotInFlight();
        waitFor(() -> world.bossActive && world.boss != null && world.boss.y >= 10, 5000);
        assertEquals(0, world.bossType);
        assertTrue("shielded while the squad lives", world.boss.shielded);
        int ammo = world.bossHealth;
        for (int i = 1; i < 4; i++) {
            world.enemies[i].active = false; // the squad is down to unit 0
        }
        world.unitHealth[0] = 0; // which one more hit fells
        sleep(200);
        assertTrue("shielded while a unit lives", world.boss.shielded);
        waitFor(() -> {
            Sprite u = world.enemies[0];
            if (!u.shielded || !world.player.active) { // its shield comes and goes every 3 s
                shoot(u.x + 4, u.kind); // (while a ship is in play)
            }
            return !u.active;
        }, 10000);
        sleep(100);
        assertFalse(world.boss.shielded);
        waitFor(() -> {
            shoot(world.boss.x, 0);
            return world.bossHealth < ammo;
        }, 5000);
        world.bossHealth = 0;
        waitFor(() -> {
            shoot(world.boss.x, 0);
            return !world.boss.active;
        }, 5000);
        nextLevel(3);
    }

    @Test
    public void i_j08TurretStage() {
        play();
        cheat(0);
        nextLevel(4);
        play();
        cheat(0);
        nextLevel(5);
        play();
        cheat(0);
        nextLevel(6);
        play();
        lastWaveClearedShotInFlight();
        waitFor(() -> world.bossActive && world.cannons != null && world.sceneLift == 0, 8000);
        assertEquals(1, world.bossType);
        for (int i = 0; i < 4; i++) {
            assertTrue(world.cannons[i].active);
            assertEquals(20, world.turretHealth[i]);
        }
        Sprite c = world.cannons[0];
        waitFor(() -> {
            clearField();
            shoot(c.x + (c.width >> 1) - 7, c.variant);
            return world.turretHealth[0] < 20;
        }, 10000);
        for (int i = 0; i < 4; i++) {
            world.turretHealth[i] = 0; // the next matching hit destroys it
        }
        cheat(7); // the last ship and no continues: a cannon's blast must not end the game
        cheat(8);
        waitFor(() -> {
            world.player.invincible = true; // (a defence shield) this ship stays
            for (int i = 0; i < 4; i++) {
                Sprite k = world.cannons[i];
                if (k.active) {
                    clearField();
                    shoot(k.x + (k.width >> 1) - 7, k.variant);
                    break;
                }
            }
            return world.allTurretsIdle();
        }, 30000);
        nextLevel(7);
        world.lives = 3;
        world.continuesLeft = 3;
    }

    /** Moves the tank's attack phases on by n (the phase timer is made due each time). */
    static void nextPhases(int n) {
        for (int i = 0; i < n; i++) {
            world.timerStarts[14] -= 30000;
            sleep(300);
        }
    }

    static boolean fallingBomb() {
        for (Sprite bomb : world.bombs) {
            if (bomb.active && bomb.y > 30) {
                return true;
            }
        }
        return false;
    }

    /** The first active balloon of the tank stage, or -1. */
    static int balloon() {
        for (int i = 0; i < 20; i++) {
            if (world.balloons[i].active) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void j_j09TankStage() {
        play();
        cheat(0);
        nextLevel(8);
        play();
        cheat(0);
        nextLevel(9);
        play();
        lastWaveCleared();
        waitFor(() -> world.bossActive && world.tank != null, 5000);
        assertEquals(2, world.bossType);
        assertEquals(200, world.tankHealth);
        waitFor(() -> {
            shoot(world.tank.x - 4, 0); // the core is open first (phase 4)
            return world.tankHealth < 200;
        }, 5000);
        // phase 0: coloured balloons come down, a matching hit kills one; the core is shut
        world.timerStarts[14] -= 30000; // phase 4's 15 s are over
        waitFor(() -> balloon() >= 0, 3000);
        Sprite b = world.balloons[balloon()];
        int score = world.score;
        shoot(b.x - 1, b.frame); // the balloon is drawn in the colour of its frame
        assertFalse(b.active);
        assertTrue(world.score > score);
        // a missile in a balloon's slot, where the balloon is: the shot spent on the balloon hits
        // no more
        waitFor(() -> balloon() >= 0, 3000);
        int k = balloon();
        Sprite p = world.balloons[k], m = world.missiles[k];
        byte speed = p.speed;
        p.speed = m.speed = 0;
        sleep(100);
        p.y = m.y = 120;
        m.x = p.x;
        m.width = p.width;
        m.height = p.height;
        m.active = true;
        score = world.score;
        shoot(p.x - 1, p.frame);
        assertTrue(world.score > score);
        assertTrue("the spent shot hits no missile", m.active);
        m.active = false;
        p.speed = m.speed = speed;
        for (int i = 0; i < 20; i++) {
            world.balloons[i].active = false;
        }
        int fuel = world.tankHealth;
        shoot(world.tank.x - 4, 0);
        assertEquals(fuel, world.tankHealth);
        // The hazards of phases 1-3 would hit the ship: it stays untouchable (a grace time that
        // does not run out) while phases 0 to 3 pass. The acid rain of phase 2 falls from y 30;
        // then the core opens again.
        world.player.untouchable = true;
        world.cleared[8] = false;
        world.timerStarts[8] = Long.MAX_VALUE / 2;
        nextPhases(1);
        // phase 1: the beam comes in from past the edge, one step of its speed at a time
        Sprite beam = world.beam;
        assertTrue(beam.active);
        int steps = 0;
        for (int x = beam.x, t = 0; t < 120; t++, sleep(10)) {
            if (beam.x != x) {
                assertEquals(beam.speed, Math.abs(beam.x - x));
                x = beam.x;
                steps++;
            }
        }
        assertTrue(steps > 0);
        nextPhases(1);
        waitFor(GameplayTest::fallingBomb, 3000);
        nextPhases(2);
        waitFor(() -> world.tank.frame == 7, 2000);
        world.tankHealth = 1;
        waitFor(() -> {
            shoot(world.tank.x - 4, 0);
            return !world.tank.active;
        }, 5000);
        waitFor(() -> world.showingResults, 10000);
        press(OK);
        waitGameState(6, 2000); // the game is won
    }
}
