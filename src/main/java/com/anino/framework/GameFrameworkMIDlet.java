package com.anino.framework;

import javax.microedition.midlet.MIDlet;

/**
 * Base class of the game's MIDlet. The subclass creates the model and overrides the three
 * lifecycle methods; the model's game loop calls notifyDestroyed when the player exits.
 */
public abstract class GameFrameworkMIDlet extends MIDlet {
}
