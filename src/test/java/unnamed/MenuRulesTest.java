/*
 * Runs against one shared game in name order, driving it through the static world and midlet from
 * GameDriver and pressing keys as a player would. The helper enteringFormation starts a new game,
 * forces a game over with a chosen score at level index 4 and presses a key, so each high-score
 * test begins on either the go-online prompt (state 27) or the plain table (state 13). The
 * settings test saves through the options menu and then builds a fresh GameWorld on the same
 * midlet to read the record back. The loader test uses a GameModel whose per-frame hooks do
 * nothing, so only the file loaders run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.midlet;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.waitGameState;
import static unnamed.GameDriver.waitState;
import static unnamed.GameDriver.world;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.anino.framework.GameModel;

/**
 * The rules under the menu jobs: where a score lands in the high-score table, multi-tap name
 * entry, the settings record, and the loaders on a missing or short file. Name order; one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {
    static final int OK = Keys.KEY_SELECT, BACK = Keys.KEY_BACK;

    /** New game from the main menu, game over with score at level index 4, then a key. */
    static void enteringFormation(int score) {
        GameDriver.start();
        waitState(2, 5000);
        // RIGHT is pressed until the cursor sits on New game (item 1); the loop has no limit of
        // its own.
        while (world.mainMenuIndex != 1) {
            press(Keys.KEY_RIGHT);
        }
        press(OK);
        // State 28 is the delete-saved-game prompt; OK confirms it so a game saved by an earlier
        // test does not block the new one.
        if (world.state == 28) {
            press(OK);
        }
        waitGameState(5, 5000);
        // Score and level are set before changeState(3) so that the game-over step ranks this
        // score and stores level 4 beside it.
        world.totalScore = score;
        world.level = 4;
        world.changeState((byte) 3);
        press(49);
    }

    /**
     * Copies column c of the ten table rows: column 0 holds the score, column 1 the level index at
     * which it was made.
     */
    static int[] column(int c) {
        int[] col = new int[10];
        for (int i = 0; i < 10; i++) {
            col[i] = world.highScores[i][c];
        }
        return col;
    }

    @Test
    public void a_highScoreRanking() {
        enteringFormation(550000);
        assertEquals(27, world.state);
        // BACK declines going online, which opens name entry offline.
        press(BACK); // offline entry
        // 550000 falls between 600000 and 500000, so it takes rank 5 and every lower row moves
        // down one, pushing the old bottom score out.
        assertEquals(5, world.newScoreRank);
        assertArrayEquals(new int[] {1000000, 900000, 800000, 700000, 600000, 550000, 500000, 400000,
            300000, 200000}, column(0));
        assertEquals(4, world.highScores[5][1]);
        // Key 50 types an A, OK stores the name and BACK leaves the table.
        press(new int[] {50, OK, BACK});
        // A second 1000000 goes in at rank 0, ahead of the existing one, so the A name from rank 5
        // moves to rank 6.
        enteringFormation(1000000); // a tie ranks above the older equal score
        press(BACK);
        assertEquals(0, world.newScoreRank);
        assertArrayEquals(new int[] {1000000, 1000000, 900000, 800000, 700000, 600000, 550000,
            500000, 400000, 300000}, column(0));
        assertEquals("A", world.highScoreNames[6]);
        press(new int[] {50, OK, BACK});
        // 99999 is below the lowest entry of 300000, so the table is shown with no rank and no
        // name entry.
        enteringFormation(99999); // below the table: no rank, the table is only shown
        assertEquals(13, world.state);
        assertFalse(world.enteringName);
        assertEquals(-1, world.newScoreRank);
        assertEquals(300000, world.highScores[9][0]);
        press(BACK);
    }

    @Test
    public void b_multiTapNameEntry() {
        // 650000 sorts between 700000 and 600000 in the table left by the previous test, which is
        // rank 5.
        enteringFormation(650000);
        press(BACK);
        assertTrue(world.enteringName);
        // Key 50 cycles A, B, C, a, b, c, 2 and wraps to A; a new key starts a new character,
        // RIGHT ends the current one, LEFT and -8 each delete one, and '#' (35) changes nothing.
        String[] typed = {"A", "B", "C", "a", "b", "c", "2", "A", "AD", "ADD", "ADE", "AD", "A",
            "A", "AD", "A", "A0", "A01"}; // after a delete, the same key adds a letter
        int[] keys = {50, 50, 50, 50, 50, 50, 50, 50, 51, Keys.KEY_RIGHT, 51, Keys.KEY_LEFT, -8, 35,
            51, Keys.KEY_LEFT, 48, 49};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("after key " + i, typed[i], world.typedName);
        }
        // Eight more keys on a nine-character name: seven are added to make ten, and the last one
        // takes the place of the tenth.
        press(new int[] {52, 53, 54, 55, 56, 57, 50, 51});
        assertEquals(10, world.typedName.length()); // the tenth character is replaced, not added
        assertEquals("A01GJMPTW", world.typedName.substring(0, 9));
        String name = world.typedName;
        press(OK);
        assertFalse(world.enteringName);
        assertEquals(name, world.highScoreNames[5]);
        press(BACK);
        enteringFormation(640000);
        // BACK declines going online; key 50 then gives A, so the letter cycle does not carry on
        // from the previous name.
        press(new int[] {BACK, 50});
        assertEquals("A", world.typedName); // the next name starts on the first letter again
        press(new int[] {OK, BACK});
    }

    @Test
    public void c_settingsRecord() {
        waitState(2, 3000);
        GameWorld w = world;
        // Every saved field gets a distinct value so that a field read back from the wrong place
        // shows up.
        w.launchCount = 11;
        w.gamesStarted = 12;
        w.scoringHits = 13;
        w.livesCollected = 14;
        w.livesLost = 15;
        w.powerUpsCollected = 16;
        w.continuesUsed = 17;
        w.gamesCompleted = 18;
        w.adInfo[1][2] = 19;
        w.adInfo[0][2] = 20;
        for (int i = 0; i < 10; i++) {
            w.highScoreNames[i] = "N" + i;
            w.highScores[i][0] = 1000 - i;
            w.highScores[i][1] = i + 1;
        }
        w.soundOn = false;
        w.tutorialOn = false;
        w.level = 6;
        w.lives = 2;
        w.continuesLeft = 1;
        w.totalScore = 123456;
        w.tutorialsShown = new byte[] {1, 0, 1, 0, 1, 1};
        w.gameActive = true;
        // A session is set so the log-out item is live; the comment on the key sequence below
        // records that logging out saves.
        w.hud.sessionId = "s";
        while (w.mainMenuIndex != 2) {
            press(Keys.KEY_RIGHT);
        }
        press(new int[] {OK, 51, BACK}); // options, log out: saves
        GameWorld r = new GameWorld(midlet);
        // launchCount reads 12 rather than 11 because building the new GameWorld counts one more
        // launch.
        assertArrayEquals(new int[] {12, 12, 13, 14, 15, 16, 17, 18}, new int[] {r.launchCount,
            r.gamesStarted, r.scoringHits, r.livesCollected, r.livesLost, r.powerUpsCollected, r.continuesUsed, r.gamesCompleted});
        assertEquals(19, r.adInfo[1][2]);
        assertEquals(20, r.adInfo[0][2]);
        for (int i = 0; i < 10; i++) {
            assertEquals("N" + i, r.highScoreNames[i]);
            assertArrayEquals(w.highScores[i], r.highScores[i]);
        }
        assertTrue(r.gameActive && !r.soundOn && !r.tutorialOn);
        assertEquals(6, r.level);
        assertEquals(2, r.lives);
        assertEquals(1, r.continuesLeft);
        assertEquals(123456, r.totalScore);
        assertArrayEquals(w.tutorialsShown, r.tutorialsShown);
        // Because gameActive was saved as true, the reloaded menu starts with its cursor on
        // Continue (item 0).
        assertEquals(0, r.mainMenuIndex); // the saved game puts the cursor on Continue
    }

    @Test
    public void d_loadersOnMissingOrShortFiles() {
        GameDriver.start();
        // The four hooks are empty, so this model never advances state and serves only as a host
        // for the loaders.
        GameModel m = new GameModel(midlet) {
            public void tickState() {
            }

            public void updateFrame() {
            }

            public void loadScreen(int s) {
            }

            public void updateNetwork() {
            }
        };
        m.imageCount = 1;
        m.initGraphics();
        // A missing file leaves the data slot null; the short file below yields a single row
        // holding 7.
        m.loadData(1, "/loader/none.gdt");
        assertNull(m.data[1]);
        m.loadData(1, "/loader/short.gdt");
        assertArrayEquals(new short[][] {{7}}, m.data[1]);
        assertNull(m.loadTextLines("/loader/none.txt"));
        // A missing text file gives null, while an empty one gives a zero-length array, so callers
        // can tell them apart.
        assertEquals(0, m.loadTextLines("/loader/empty.txt").length);
        assertNull(m.loadImagePack("/loader/none.cpf"));
        Image[] pack = m.loadImagePack("/loader/short.cpf"); // lists a missing image first
        assertEquals(2, pack.length);
        // The missing image leaves a null slot in its place rather than shortening the pack.
        assertTrue(pack[0] == null && pack[1] != null);
        m.loadSpriteDef(0, "/loader/short.spr"); // a part with too few fields is skipped
        assertEquals(0, m.packedParts[0].length);
        assertEquals(1, m.partSets[0].length);
        assertEquals(0, m.partSets[0][0].length);
        assertEquals(1, m.animTables[0].length);
        // Loading a missing definition into slot 0 resets all three tables that the previous call
        // filled back to null.
        m.loadSpriteDef(0, "/loader/none.spr");
        assertTrue(m.spriteDefs[0] == null && m.partSets[0] == null && m.packedParts[0] == null);
    }
}
