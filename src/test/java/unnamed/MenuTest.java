/*
 * Runs the main-menu and pause-menu flows in name order on one MIDlet that j01Launch starts, each
 * test beginning where the previous one left the game. The helpers open, pause and quit move
 * between the main menu (state 2), the level intro (gameState 5), live play and the pause menu
 * (gameState 1), and quitting from pause saves the game. Persistence is checked by building a new
 * GameWorld on the same midlet and reading the fields it loads. j27Exit shuts the MIDlet down, so
 * its name places it last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.midlet;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.screen;
import static unnamed.GameDriver.waitFor;
import static unnamed.GameDriver.waitGameState;
import static unnamed.GameDriver.waitState;
import static unnamed.GameDriver.world;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.anino.framework.GameModel;

/**
 * The menu jobs (J1-J4, J12-J14, J21-J24, J27) on one running game, in name order: each test
 * starts where the one before left the game. J27 ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int OK = Keys.KEY_SELECT, BACK = Keys.KEY_BACK, LEFT = Keys.KEY_LEFT,
            RIGHT = Keys.KEY_RIGHT, UP = Keys.KEY_UP, DOWN = Keys.KEY_DOWN;

    /** Moves the main-menu cursor to item and opens it; a saved game's delete prompt is confirmed. */
    static void open(int item, boolean confirm) {
        waitState(2, 3000);
        // RIGHT wraps around the menu and passes over Continue when no game is saved, so the loop
        // ends for any item that can be reached.
        while (world.mainMenuIndex != item) {
            press(RIGHT);
        }
        press(OK);
        // With confirm false the delete-saved-game prompt (state 28) stays open for the caller to
        // check.
        if (confirm && world.state == 28) {
            press(OK);
        }
    }

    /** From the level intro into live play, then the pause menu (a tutorial tip is closed first). */
    static void pause() {
        waitGameState(5, 5000);
        // Key 53 closes the level intro; keys are ignored while the ship flies in, hence the wait
        // before BACK.
        press(53);
        waitFor(() -> world.gameState == 0 && !world.playerEntering, 5000);
        // BACK is repeated because the first press may only close a tutorial tip (gameState 8)
        // before a later one opens the pause menu.
        while (world.gameState != 1) {
            press(BACK);
        }
    }

    /** Pause menu 4 (quit) and its confirmation: back to the main menu. */
    static void quit() {
        // Key 52 picks quit; the confirmation is gameState 4, and OK saves and returns to the main
        // menu.
        press(52);
        assertEquals(4, world.gameState);
        press(OK);
        waitState(2, 2000);
    }

    @Test
    public void j01Launch() {
        GameDriver.start();
        // State 1 with the first image loaded marks the start of the loading screen, from which
        // the timer runs.
        waitFor(() -> world.state == 1 && world.images[0] != null, 2000);
        long t = System.currentTimeMillis();
        waitState(2, 5000);
        // The menu must not appear in under 1.7 s, so the loading screen stays up at least that
        // long.
        assertTrue(System.currentTimeMillis() - t > 1700);
        assertNotNull(world.fontImages);
        assertNotNull(world.mainMenuItems);
        assertEquals(1, world.mainMenuIndex); // no saved game: the cursor rests on New game
    }

    @Test
    public void j02MainMenu() {
        int[] keys = {RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, LEFT, 54, 52, 52, 52};
        // From item 1: five RIGHTs reach 6, the sixth wraps to 1, LEFT goes back to 6, then 54
        // acts as RIGHT and 52 as LEFT.
        int[] items = {2, 3, 4, 5, 6, 1, 6, 1, 6, 5, 4}; // Continue (0) is skipped both ways
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(items[i], world.mainMenuIndex);
        }
        // 52 moves from 4 to 3, the High scores item.
        press(52);
        press(OK);
        assertEquals(13, world.state); // High scores
        press(BACK);
        assertEquals(2, world.state);
    }

    @Test
    public void j03NewGame() {
        open(1, false);
        waitGameState(5, 5000);
        assertEquals(0, world.level);
        assertEquals(3, world.lives);
        assertEquals(3, world.continuesLeft);
        assertTrue(world.gameActive);
        pause();
        // A distinctive score marks the saved game so the cancelled prompt below can be seen to
        // keep it.
        world.totalScore = 777;
        quit();
        open(1, false);
        assertEquals(28, world.state); // delete the saved game?
        press(BACK);
        assertEquals(2, world.state);
        assertEquals(777, world.totalScore);
        // The first OK reopens New game and the second confirms the delete, which resets score and
        // level.
        press(OK);
        press(OK);
        waitGameState(5, 5000);
        assertEquals(0, world.totalScore);
        assertEquals(0, world.level);
    }

    @Test
    public void j04Continue() {
        pause();
        world.level = 1;
        world.lives = 2;
        world.continuesLeft = 1;
        world.totalScore = 4321;
        quit();
        assertEquals(0, world.mainMenuIndex); // the cursor rests on Continue
        // The new GameWorld reads only the saved record, so these checks cannot pass on the live
        // world's fields.
        GameWorld restarted = new GameWorld(midlet);
        assertEquals(1, restarted.level);
        assertEquals(2, restarted.lives);
        assertEquals(1, restarted.continuesLeft);
        // The HUD text is zero-padded to seven digits: 4321 becomes 0004321.
        assertEquals("0004321", restarted.totalScoreText); // the HUD's total after a restart
        assertEquals(0, restarted.mainMenuIndex);
        open(0, false);
        waitGameState(5, 5000);
        assertEquals(1, world.level);
        assertEquals(2, world.lives);
        assertEquals(1, world.continuesLeft);
        assertEquals(4321, world.totalScore);
    }

    @Test
    public void j12Pause() {
        pause();
        boolean sound = world.soundOn, tutorial = world.tutorialOn;
        press(49);
        assertEquals(!sound, world.soundOn);
        press(50);
        assertEquals(!tutorial, world.tutorialOn);
        // The tutorial label ends with the setting it now has.
        assertTrue(world.pauseMenuItems[1].endsWith(tutorial ? "Off" : "On"));
        press(51);
        assertEquals(21, world.gameState); // controls
        press(DOWN);
        assertEquals(1, world.scrollLine);
        press(BACK);
        assertEquals(1, world.gameState);
        // DOWN then OK from the cursor left there opens the quit confirmation.
        press(new int[] {DOWN, OK});
        assertEquals(4, world.gameState); // quit? confirm
        press(BACK);
        assertEquals(1, world.gameState);
        press(BACK);
        assertEquals(0, world.gameState);
        // Hiding the app moves live play straight into the pause menu.
        midlet.pauseApp(); // the app is hidden
        assertEquals(1, world.gameState);
        world.totalScore = 999;
        quit();
        GameWorld restarted = new GameWorld(midlet);
        assertTrue(restarted.gameActive);
        assertEquals(999, restarted.totalScore);
    }

    @Test
    public void j13GameOverAndWin() {
        open(1, true);
        waitGameState(5, 5000);
        world.totalScore = 50000; // below the table
        // 50000 is below the table, so the key after game over shows the table with no name entry.
        world.changeState((byte) 3);
        assertNotNull(world.images[4]);
        assertFalse(world.gameActive);
        press(49);
        assertEquals(13, world.state);
        assertFalse(world.enteringName);
        press(BACK);
        int won = world.gamesCompleted;
        open(1, true);
        waitGameState(5, 5000);
        world.level = 9;
        // changeState(6) is the win; it raises gamesCompleted by one on entry.
        world.changeState((byte) 6);
        assertEquals(won + 1, world.gamesCompleted);
        press(49);
        // Keys are ignored until the win image is fully revealed.
        assertEquals(6, world.gameState); // no key before the image is revealed
        // slideOffset is set one short of halfHeight so the reveal finishes within one step, and
        // the wait confirms it reaches halfHeight.
        screen.slideOffset = (short) (GameScreen.halfHeight - 1);
        waitFor(() -> screen.slideOffset == GameScreen.halfHeight, 1000);
        press(49);
        assertEquals(13, world.state);
        press(BACK);
        assertEquals(2, world.state);
    }

    @Test
    public void j14NameEntry() {
        open(1, true);
        waitGameState(5, 5000);
        world.totalScore = 550000;
        world.level = 4;
        world.changeState((byte) 3);
        press(49);
        // A ranking score first asks whether to go online; BACK goes to offline name entry at rank
        // 5.
        assertEquals(27, world.state); // go online?
        press(BACK);
        assertEquals(13, world.state);
        assertEquals(5, world.newScoreRank);
        press(new int[] {50, RIGHT, 50, 56});
        assertEquals("ABT", world.typedName);
        press(OK);
        assertFalse(world.enteringName);
        assertEquals("ABT", world.highScoreNames[5]);
        assertEquals(550000, world.highScores[5][0]);
        // A fresh GameWorld reads the name back, which shows it was saved when OK was pressed.
        assertEquals("ABT", new GameWorld(midlet).highScoreNames[5]);
        press(BACK);
    }

    @Test
    public void j21Options() {
        open(2, false);
        assertEquals(3, world.state);
        boolean sound = world.soundOn, tutorial = world.tutorialOn;
        press(49);
        assertEquals(!sound, world.soundOn);
        press(50);
        assertEquals(!tutorial, world.tutorialOn);
        // With no session the log-out key does nothing and the cursor stays on item 1.
        press(51); // log out: not logged in, so nothing
        assertEquals(1, world.optionsMenuIndex);
        press(DOWN);
        // DOWN from item 1 wraps to 0 because log out (item 2) is passed over while logged out.
        assertEquals(0, world.optionsMenuIndex); // log out is skipped
        press(UP);
        assertEquals(1, world.optionsMenuIndex);
        // Once a session exists, log out can be reached and OK ends the session.
        world.hud.sessionId = "s";
        press(DOWN);
        assertEquals(2, world.optionsMenuIndex);
        press(OK);
        assertFalse(world.hud.isLoggedIn());
        press(BACK);
        assertEquals(2, world.state);
    }

    @Test
    public void j22Help() {
        open(4, false);
        assertEquals(4, world.state);
        int[] keys = {49, 50, 51};
        for (int i = 0; i < 3; i++) {
            // Keys 49 to 51 open help pages 20 to 22, and BACK returns to the help menu each time.
            press(keys[i]);
            assertEquals(20 + i, world.state);
            press(BACK);
            assertEquals(4, world.state);
        }
        press(new int[] {UP, OK});
        assertEquals(21, world.state); // Controls
        press(BACK);
        press(49);
        press(new int[] {DOWN, DOWN, DOWN, UP});
        assertEquals(2, world.scrollLine); // How to play scrolls
        press(new int[] {BACK, BACK});
        assertEquals(2, world.state);
    }

    @Test
    public void j23Credits() {
        open(5, false);
        assertEquals(6, world.state);
        String text = java.util.Arrays.asList(world.creditLines).toString();
        assertTrue(text, text.contains("v" + GameModel.version) && text.contains("\u00A9 2007"));
        press(new int[] {DOWN, DOWN, DOWN});
        // Scrolling stops at creditLines.length minus visibleLines, and at 0 when every line fits.
        assertTrue(world.scrollLine <= Math.max(0, world.creditLines.length - world.visibleLines));
        press(BACK);
        assertEquals(2, world.state);
    }

    @Test
    public void j24Persistence() {
        open(2, false);
        // The toggled options are only written when the next save happens, here on quit.
        press(new int[] {49, 50, BACK}); // options are saved with the next save
        open(1, true);
        pause();
        world.totalScore = 31337;
        quit();
        GameWorld r = new GameWorld(midlet);
        assertEquals(world.soundOn, r.soundOn);
        assertEquals(world.tutorialOn, r.tutorialOn);
        // Building r counts one more launch than the live world holds.
        assertEquals(world.launchCount + 1, r.launchCount); // one more launch
        assertEquals(world.gamesStarted, r.gamesStarted);
        assertEquals(world.gamesCompleted, r.gamesCompleted);
        assertEquals("ABT", r.highScoreNames[5]);
        assertTrue(r.gameActive);
        assertEquals(31337, r.totalScore);
    }

    @Test
    public void j27Exit() {
        while (world.mainMenuIndex != 6) {
            press(LEFT);
        }
        press(OK);
        // State 5 is the exit confirmation; BACK cancels it and OK reopens it.
        assertEquals(5, world.state);
        press(BACK);
        assertEquals(2, world.state);
        press(OK);
        // The score is changed while the prompt is open, so the check below can only pass if
        // exiting saves.
        world.totalScore = 2468;
        press(OK);
        // Confirming exit ends the MIDlet; the wait lasts until it is no longer the current one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertFalse(world.loopRunning);
        assertEquals(2468, new GameWorld(midlet).totalScore); // saved on the way out
    }
}
