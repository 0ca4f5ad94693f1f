package unnamed;

/**
 * A plain game object: the player, enemies, shots, items, the bosses and the tank-stage hazards
 * are all made of it. GameWorld moves it and GameScreen draws it; it has no behaviour of its own.
 */
public class Sprite {
    /** Centre x and top y, in pixels. */
    public short x, y;
    public short width, height;
    /** Pixels moved per tick. */
    public byte speed;
    /** In play; drawn and checked for hits only while set. */
    public boolean active;
    /** Image index, or animation id for sprites drawn from a sprite sheet. */
    public byte frame;
    /** 0 right, 1 left, 4 idle. */
    public byte direction;
    public byte verticalDirection;
    /** Formation cell; 100 means none. */
    public byte row, column;
    /** Movement toward targetX/targetY: 0/1 along x, 2/3 along y, 4 idle. */
    public byte moveX, moveY;
    public short targetX, targetY;
    /** Colour or kind: enemies 0-2, items 0-4. */
    public byte kind;
    public byte baseKind;
    public byte color;
    public byte variant;
    public byte moveState;
    public short homeX;
    public short hp, maxHp;
    public boolean falling;
    /** Diving at the player. */
    public boolean attacking;
    /** Has fired; cleared on every enemy once an enemy shot leaves the screen. */
    public boolean hasFired;
    public boolean shooting, destroyed, boosted, dying;
    /** Draw the health or fuel bar. */
    public boolean showBar;
    /** Player: fusion serum (any colour kills). Boss and units: cannot be damaged. */
    public boolean shielded;
    public boolean speedBoost;
    /** Defence shield. */
    public boolean invincible;
    /** Spectrum shot ready. */
    public boolean weaponCharged;
    /** Grace time after a respawn. */
    public boolean untouchable;
}
