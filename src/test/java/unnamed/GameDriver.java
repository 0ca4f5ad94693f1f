/*
 * Launches the game MIDlet once in MicroEmulator's headless device, then lets tests drive it
 * through the canvas and poll its model. start caches the MIDlet, its world and its screen in
 * static fields, so it must run before press or the wait methods, which read them. press stores
 * key codes the way a phone would, and the game loop picks them up on its next frame.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pelsavex.Pelsavex;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless device (240 x 320, RMS in
 * memory) and drives it with raw key codes, the way a player's phone would.
 */
public final class GameDriver {
    public static Pelsavex midlet;
    public static GameWorld world;
    public static GameScreen screen;

    public interface Condition {
        boolean holds();
    }

    private GameDriver() {
    }

    /**
     * Being synchronized, with the null check, makes repeated calls return without a second
     * launch.
     */
    public static synchronized void start() {
        if (world != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "pelsavex.jad",
                "--appclassloader", "system", "pelsavex.Pelsavex"});
        // init sets initialized before the game loop thread starts, so this waits until keys can
        // be seen; it fails after 10 s.
        waitFor(new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m instanceof Pelsavex && ((Pelsavex) m).controller != null
                        && ((Pelsavex) m).controller.initialized;
            }
        }, 10000);
        midlet = (Pelsavex) MIDletBridge.getCurrentMIDlet();
        world = midlet.controller;
        screen = world.screen;
    }

    /** Presses and releases one key, leaving the game loop a few frames to see it. */
    public static void press(int key) {
        screen.keyPressed(key);
        // The 150 ms hold spans about three 50 ms frames, so the loop reads the pending key before
        // the release.
        sleep(150);
        screen.keyReleased(key);
        sleep(100);
    }

    public static void press(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    public static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns at once,
        // even with millis 0.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            sleep(20);
        }
    }

    public static void waitState(final int state, long millis) {
        waitFor(new Condition() {
            public boolean holds() {
                return world.state == state;
            }
        }, millis);
    }

    public static void waitGameState(final int gameState, long millis) {
        waitFor(new Condition() {
            public boolean holds() {
                return world.state == 11 && world.gameState == gameState;
            }
        }, millis);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
