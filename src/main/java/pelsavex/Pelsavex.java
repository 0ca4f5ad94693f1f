/*
 * MIDlet entry point that builds the game world once, takes that world's screen as its canvas, and
 * relays start and pause lifecycle calls to the screen as show and hide notifications.
 */
package pelsavex;

import com.anino.framework.GameFrameworkMIDlet;

import unnamed.GameScreen;
import unnamed.GameWorld;

public class Pelsavex extends GameFrameworkMIDlet {
    public GameWorld controller;
    public GameScreen canvas;

    public void startApp() {
        // Created only on the first start; later calls just resume the screen
        if (controller == null) {
            controller = new GameWorld(this);
            canvas = controller.screen;
            controller.init();
        }

        canvas.showNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        // canvas is assigned only in startApp, so this depends on startApp having run first.
        canvas.hideNotify();
    }
}
