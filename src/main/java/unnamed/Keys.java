package unnamed;

/**
 * Raw key codes of the MicroEmulator default device, compared with GameModel.keyCode. Digits,
 * '*' and '#' use their character codes (48-57, 42, 35) and need no constant.
 */
public final class Keys {

    // Joystick directions.
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;

    // Joystick centre (fire) and the left soft key, both used to confirm.
    public static final int KEY_FIRE = -5;
    public static final int KEY_SELECT = -6;

    // Right soft key: back.
    public static final int KEY_BACK = -7;
}
