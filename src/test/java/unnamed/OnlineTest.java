package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.press;
import static unnamed.GameDriver.sleep;
import static unnamed.GameDriver.waitFor;
import static unnamed.GameDriver.waitState;
import static unnamed.GameDriver.world;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs (J15-J21's log out) against the server stand-in stubs/game_server.py on port
 * 8099, the address pelsavex.jad gives the game. The tests run in name order and share one game;
 * the last two stop the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static final int OK = Keys.KEY_SELECT, BACK = Keys.KEY_BACK;
    private static final String[] TAP = {"0", "1", "ABCabc2", "DEFdef3", "GHIghi4", "JKLjkl5",
        "MNOmno6", "PQRSpqrs7", "TUVtuv8", "WXYZwxyz9"};
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/game_server.py", "8099")
                .directory(new File(System.getProperty("basedir", "."))).inheritIO().start();
        waitFor(new GameDriver.Condition() {
            public boolean holds() {
                try (Socket s = new Socket("127.0.0.1", 8099)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000);
        GameDriver.start();
        waitState(2, 10000);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Each test starts on the main menu, whatever the one before left behind. */
    @Before
    public void toMenu() {
        for (int i = 0; i < 6 && world.state != 2; i++) {
            press(world.state == 26 ? OK : BACK);
        }
        until(2);
    }

    /**
     * Multi-tap: each character is its key pressed once per step into the key's letters. A tap
     * lasts until the game loop has taken the key. '<' is the delete key.
     */
    private static void type(String text) {
        for (char c : text.toCharArray()) {
            if (c == '<') {
                press(Keys.KEY_LEFT); // deletes the last character
            }
            for (int k = 0; k < 10; k++) {
                for (int i = 0, n = TAP[k].indexOf(c); n >= 0 && i <= n; i++) {
                    GameDriver.screen.keyPressed(48 + k);
                    waitFor(new GameDriver.Condition() {
                        public boolean holds() {
                            return world.pendingKey == 0;
                        }
                    }, 1000);
                    GameDriver.screen.keyReleased(48 + k);
                }
            }
        }
        sleep(100);
    }

    private static void until(final int state) {
        waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return world.state == state && !world.netBusy;
            }
        }, 5000);
    }

    private static void openMenuItem(int item) {
        for (int i = 0; i < 8 && world.mainMenuIndex != item; i++) {
            press(item < world.mainMenuIndex ? Keys.KEY_LEFT : Keys.KEY_RIGHT);
        }
        press(OK);
    }

    /** From the menu: high scores, OK (logged out) opens the form; both fields are typed. */
    private static void login(String name, String password) {
        openMenuItem(3);
        until(13);
        press(OK);
        until(25);
        world.loginName = "";
        world.loginPassword = "";
        type(name);
        press(Keys.KEY_DOWN);
        type(password);
        press(OK);
        until(26);
    }

    private static String scores() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/scores").openConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
        }
        return out.toString("UTF-8");
    }

    @Test
    public void a_highScoresBackAndOkOpensLogin() {
        openMenuItem(3);
        until(13);
        for (int i = 0; i < 10; i++) {
            assertEquals("Player", world.highScoreNames[i]);
            assertEquals(1000000 - 100000 * i, world.highScores[i][0]);
            assertEquals(10 - i, world.highScores[i][1]);
        }
        press(BACK);
        until(2);
        openMenuItem(3);
        until(13);
        press(OK);
        until(25); // not logged in: the log-in form
        press(BACK);
        until(13);
        press(BACK);
        until(2);
    }

    @Test
    public void b_wrongPasswordIsRefusedAndBackToForm() {
        login("PLAYER", "secrex");
        assertEquals("Wrong screen name or password.", world.statusMessage);
        assertFalse(world.hud.isLoggedIn());
        press(OK);
        until(25);
    }

    @Test
    public void c_login() {
        login("PLAYD<ER", "secret"); // E after a deleted D on the same key is a new letter
        assertEquals("Log-in successful! PLAYER!", world.statusMessage);
        assertTrue(world.hud.isLoggedIn());
        assertEquals("player", world.displayName);
        press(OK);
        until(13);
    }

    @Test
    public void d_uploadScore() throws Exception {
        openMenuItem(3);
        until(13);
        press(OK); // the table holds no row under the login name yet
        until(26);
        assertEquals("Name not on the high scores list", world.statusMessage);
        press(OK);
        until(13);
        world.highScoreNames[2] = "player"; // a score of the logged-in player in the table
        world.launchCount = 42;
        world.adInfo[0][2] = world.adInfo[1][2] = 0; // no ad due for a refresh
        press(OK);
        until(26);
        assertEquals("High Score uploaded.", world.statusMessage);
        assertTrue(scores(), scores().contains("player 42|"));
        assertTrue(scores(), scores().contains("|800000\n"));
        assertEquals(0, world.launchCount); // the stats sent are zeroed
        press(OK);
        until(13);
    }

    @Test
    public void e_adRefreshAfterUpload() throws Exception {
        Image menuAd = world.adImages[0], gameAd = world.adImages[1];
        assertEquals(world.adInfo[1][1], gameAd.getHeight()); // until now the bundled in-game ad
        world.adInfo[0][2] = 4;
        world.adInfo[1][2] = 6;
        openMenuItem(3);
        until(13);
        press(BACK); // back on the main menu, its ad is seen a fifth time
        until(2);
        assertEquals(5, world.adInfo[0][2]);
        openMenuItem(3);
        until(13);
        press(OK); // upload again (the row from d_uploadScore)
        until(26);
        assertEquals("Connection successful", world.statusMessage);
        assertTrue(scores(), scores().contains("|11|0|800000\n")); // both view counters sent
        for (int slot = 0; slot < 2; slot++) {
            assertEquals(0, world.adInfo[slot][2]);
            RecordStore rs = RecordStore.openRecordStore("aotz_ad" + slot, false);
            byte[] rec = rs.getRecord(1);
            rs.closeRecordStore();
            assertEquals('P', rec[5]); // length, then the PNG signature
            Image shown = world.adImages[slot];
            assertNotSame(slot == 0 ? menuAd : gameAd, shown);
            assertEquals(world.adInfo[slot][0], shown.getWidth());
            assertEquals(world.adInfo[slot][1], shown.getHeight());
            int[] px = new int[1];
            shown.getRGB(px, 0, 1, 0, 0, 1, 1);
            assertEquals(0xF0F0F0, px[0] & 0xFFFFFF); // the stand-in's ad border
        }
    }

    @Test
    public void f_logOut() {
        assertTrue(world.hud.isLoggedIn());
        openMenuItem(2);
        until(3);
        press(Keys.KEY_DOWN);
        press(Keys.KEY_DOWN);
        press(OK); // log out
        assertFalse(world.hud.isLoggedIn());
        press(Keys.KEY_DOWN);
        press(Keys.KEY_DOWN);
        assertEquals(0, world.optionsMenuIndex); // logged out, the item is skipped
    }

    /** New game, then game over with a table score while logged out: screen 27. */
    private static void gameOverWithTableScore() {
        openMenuItem(1);
        GameDriver.waitGameState(5, 10000);
        world.totalScore = 950000;
        world.changeState((byte) 3);
        sleep(200);
        press(OK);
        until(27);
    }

    @Test
    public void g_goOnline() {
        gameOverWithTableScore();
        press(OK);
        until(25); // OK: the log-in form
        press(BACK);
        until(13); // leaving the form enters the score offline
        assertTrue(world.enteringName);
        assertEquals(950000, world.highScores[world.newScoreRank][0]);
        type("A");
        press(OK); // the name is stored
        press(BACK);
        until(2);
        gameOverWithTableScore();
        press(BACK);
        until(13); // BACK: offline name entry
        assertTrue(world.enteringName);
        type("B");
        press(OK);
        press(BACK);
        until(2);
    }

    @Test
    public void h_backCancelsConnecting() throws Exception {
        server.destroy();
        server.waitFor();
        ServerSocket silent = new ServerSocket();
        silent.setReuseAddress(true);
        silent.bind(new InetSocketAddress("127.0.0.1", 8099)); // takes connections, never answers
        try {
            openMenuItem(3);
            until(13);
            press(OK);
            until(25);
            press(OK);
            sleep(500);
            assertTrue(world.netBusy); // "Connecting to server" is up
            press(BACK);
            assertFalse(world.netBusy);
            assertEquals(25, world.state);
        } finally {
            silent.close(); // the dropped request now fails
        }
        sleep(500);
        assertEquals(25, world.state); // its late result is ignored
    }

    @Test
    public void i_serverDownShowsFailureGameStaysUsable() {
        openMenuItem(3);
        until(13);
        press(OK);
        until(25);
        press(OK); // nothing listens on 8099 now
        until(26);
        assertEquals("Cannot connect to server.", world.statusMessage);
        press(OK);
        until(25);
        press(BACK);
        until(13);
        world.hud.sessionId = "kept"; // logged in: the upload fails the same way
        world.highScoreNames[0] = world.displayName;
        world.launchCount = 7;
        press(OK);
        until(26);
        assertEquals("Cannot connect to server.", world.statusMessage);
        assertEquals(7, world.launchCount); // nothing sent, stats kept
        press(OK);
        until(13);
        press(BACK);
        until(2);
        openMenuItem(2);
        until(3);
        press(BACK);
        until(2);
    }
}
