package unnamed;

import com.anino.framework.GameModel;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameWorld extends GameModel {

    public GameScreen screen;
    public byte selectedLevel = -1;
    public long[] lastTimes;
    public boolean[] clearedFlags;
    public boolean[] cleared;
    public boolean[] actionDone;
    public byte[][] moveTable;
    private short counter = 0;

    public byte lives;
    public boolean facingRight = false;
    public byte attackPhase2;
    public int score;
    public byte currentLevel;
    private short bonusTimer2;
    public boolean bonusActive;
    public boolean fireLock;
    public boolean recoiling;
    public boolean bossBattle;
    public byte[] actionA;
    public short[] actionAParam;
    public byte[] actionB;
    public short[] actionBParam;
    public short[] slotTimers;
    public boolean[][] allowedMoves;
    public boolean bonusPending;
    public boolean bossActive;
    public long[] bestTimes;
    public short[] bonusValues;
    public short[] enemyHealth;
    public short[] enemySpeed;
    public short[] animFrames;
    public Image[] meteoriteImages = null;
    public Image[] nebulaImages = null;
    public Image[] asteroidImages = null;
    public String distanceText = "0000000";
    public Sprite player;
    public Sprite[] playerBullets;
    public Sprite[] items;
    public Sprite[] enemies;
    public Sprite[] bullets = null;
    public Sprite[] enemies2;
    public Sprite boss;
    public short[][] enemySpawns = (short[][]) null;
    public short[][] bossSpawns = (short[][]) null;
    public short[][] powerupSpawns = (short[][]) null;
    public byte fireDelay = 20;
    public byte maxFireDelay = 20;
    public byte downKeyCode = 56;
    public byte downKeyAltCode = 60;
    public byte bonusMultiplier = 0;
    public byte comboCount = 0;
    public short jumpVelocity = -31;
    public byte menuIndex = 0;
    public byte difficultyLevel = 2;
    public byte lastInput = 0;
    public byte pressCount = 0;
    public byte margin = 3;
    public byte animFrame;
    private byte bonusTimer = 0;
    private byte startLives;
    public byte difficulty;
    public byte spawnX;
    public byte spawnY;
    public byte exitX;
    public byte exitY;
    public byte backgroundId;
    public byte musicId;
    public byte stageLimit;

    public boolean paused = false;
    public byte continuesLeft = 0;
    private byte frameTick;
    private short[] savedTimers;
    private boolean introPending = true;
    private byte bossTicks = 0;
    private boolean flip;
    private short crateTicks;
    public byte energy = 70;
    private byte attackPhase = 4;
    public Sprite[] balloons;
    public Sprite crate;
    public Sprite[] bombs;
    public Sprite[] missiles;

    private void startWave(byte count, short delay) {
        startTimer(7, delay);
        // A set fireLock is cleared instead of launching, so exactly one wave is skipped each time
        // it is set.
        if (cleared[7]) {
            if (!fireLock) {
                byte i = 0;
                while (i < count) {
                    assignAttacker(i);
                    i++;
                }
            } else {
                fireLock = false;
            }
        }
    }

    /**
     * The scan starts at a seeded slot, runs to 24 and then wraps from 0 to just before the start,
     * so every slot is tried once; if no active, idle enemy exists, nobody is sent.
     */
    private void assignAttacker(byte seed) {
        byte i = (byte) randomMod(seed, 25);
        byte start = i;

        // search from the start index to the end, then wrap around to the beginning
        for (; i < 25; i++) {
            if (!enemies[i].attacking && enemies[i].active) {
                enemies[i].attacking = true;
                if (!bossActive) {
                    enemies[i].gridY = enemies[i].gridX = 100;
                }
                setAttackTarget(i, player.x, (short) GameScreen.screenHeight);
                return;
            }
        }

        for (i = 0; i < start; i++) {
            if (!enemies[i].attacking && enemies[i].active) {
                enemies[i].attacking = true;
                if (!bossActive) {
                    enemies[i].gridY = enemies[i].gridX = 100;
                }
                setAttackTarget(i, player.x, (short) GameScreen.screenHeight);
                return;
            }
        }

    }

    private void updateEnemyAttacks() {
        byte i = 0;
        while (i < 25) {
            if (enemies[i].active && enemies[i].attacking) {
                if (collidesWithOthers(i)) {
                    enemies[i].state = 4;
                }

                // An attacker within 10 pixels of the bottom is parked at half height, 50 pixels
                // beyond whichever side edge it was nearer, and stops attacking.
                if (enemies[i].y >= GameScreen.screenHeight - 10) {
                    enemies[i].y = (short) GameScreen.halfHeight;
                    enemies[i].x = (short) (enemies[i].x < GameScreen.halfWidth ? -50 : GameScreen.screenWidth + 50);
                    enemies[i].attacking = false;

                    for (byte row = 0; row < 5; row++) {
                        byte gridX = moveTable[row][0];
                        // Each row scans five cells from its base, stepping by 2 (base, +2, +4,
                        // +6, +8), and the first cell with tile value 100 becomes the enemy's new
                        // grid position.
                        for (byte gridY = moveTable[row][1]; gridY < (10 + moveTable[row][1]); gridY += 2) {
                            if (tileAt(gridX, gridY) == 100) {
                                enemies[i].gridY = gridY;
                                enemies[i].gridX = gridX;
                                launchEnemy(i);
                                // This return leaves the whole update, so at most one enemy is
                                // sent back to the formation per call and later slots wait until
                                // the next call.
                                return;
                            }
                        }
                    }
                }
            }
            i++;
        }

    }

    private void advanceAnimation() {
        byte i = 0;

        while (i < bonusValues.length) {
            bonusValues[i] = (short) (bonusValues[i] < (animTables[0][i]).length - 1 ? bonusValues[i] + 1 : 0);
            i++;
        }

        // frameTick is checked before it is incremented and restarts at 1 after a reset, so
        // animFrame advances once every 11 calls.
        if (frameTick > 10) {
            animFrame = (byte) (animFrame < (animTables[0][3]).length - 1 ? animFrame + 1 : 0);
            frameTick = 0;
        }
        frameTick++;
    }

    private void updateSlotStates() {
        int lastFrame = 0;
        byte i = 0;

        while (i < enemyHealth.length) {
            enemyHealth[i] = (short) (enemyHealth[i] < (animTables[2][i]).length - 1 ? enemyHealth[i] + 1 : 0);
            i++;
        }

        i = 0;

        // Slots 0 to 24 follow the enemy with the same index and take their last frame from its
        // kind; slots 25 to 29 share one animation.
        while (i < 30) {
            if (enemies2[i].active) {
                if (i < 25) {
                    if (enemies[i].kind == 1) {
                        // A kind other than 0, 1 or 2 keeps lastFrame from the previous slot, or 0
                        // for the first one.
                        lastFrame = (animTables[0][8]).length - 1;
                    } else if (enemies[i].kind == 2) {
                        lastFrame = (animTables[0][10]).length - 1;
                    } else if (enemies[i].kind == 0) {
                        lastFrame = (animTables[0][9]).length - 1;
                    }
                    if (enemySpeed[i] < lastFrame) {
                        enemySpeed[i]++;
                    } else {
                        enemySpeed[i] = 0;
                        enemies2[i].active = false;
                    }
                } else if (enemySpeed[i] < (animTables[2][3]).length - 1) {
                    enemySpeed[i]++;
                } else {
                    enemySpeed[i] = 0;
                    enemies2[i].active = false;
                    // The game ends only when slot 29 has also finished, and lives are refilled so
                    // the next game starts with startLives.
                    if (lives == 0 && continuesLeft == 0 && !enemies2[29].active) {
                        changeState((byte) 3);
                        lives = startLives;
                    } else if (!player.active && lives == 0 && continuesLeft > 0) {
                        changeState((byte) 7);
                    }
                }
            }
            i++;
        }
    }

    private void activateSlot(byte index, short x, short y) {
        enemies2[index].active = true;
        enemies2[index].x = x;
        enemies2[index].y = y;
    }

    /**
     * Values are capped at seven nines and left-padded with zeros, so 42 becomes "0000042".
     */
    private static String padScore(int i) {
        if (i >= 9999999) {
            i = 9999999;
        }

        int length = new String((new StringBuffer()).append("").append(i).toString()).length();
        String s = (new StringBuffer()).append("").append(i).toString();

        // left-pad with zeros to seven digits
        for (byte n = 0; n < 7 - length; n++) {
            s = (new StringBuffer()).append("0").append(s).toString();
        }

        return s;
    }

    private void setCursor(byte multiplier, byte combo) {
        bonusMultiplier = multiplier;
        comboCount = combo;
        ((GameCanvas) screen).refresh();
    }

    private boolean hasActiveItem(byte type) {
        byte i = 0;

        while (i < 5) {
            if ((items[i]).active && type == items[i].type) {
                return true;
            }
            i++;
        }

        return false;
    }

    private void randomizeSlot(byte index) {
        // The seed alternates between two animation counters on each call so that consecutive
        // slots do not draw from the same sequence.
        int kind = randomMod(flip ? index + (bonusValues[0]) : index + (enemyHealth[0]) + 213, 3);
        flip = !flip;
        enemies[index].kind = (byte) kind;
        enemies[index].baseKind = (byte) kind;
    }

    private void resetPlayer() {
        // The current height is saved before the player is moved to the bottom, so the climb in
        // updatePlayerMovement ends at the position held before the recoil.
        bonusTimer2 = player.y;
        player.y = (short) GameScreen.screenHeight;
        bossBattle = false;
    }

    private void updatePlayerMovement() {
        if (recoiling) {
            // bossBattle acts as a one-shot signal from startRecoil: it is cleared on the first
            // recoil tick, so the reset happens only once per recoil.
            if (bossBattle) {
                resetPlayer();
            }

            if (player.y >= bonusTimer2) {
                player.y -= player.speed;
            }

            // The player rises by speed each tick and may overshoot, so the saved height is
            // restored exactly once the climb passes it.
            if (player.y < bonusTimer2) {
                player.y = bonusTimer2;
                recoiling = false;
                screen.arrowBlink = false;
            }

        }
    }

    private void startRecoil() {
        bossBattle = true;
        recoiling = true;
    }

    private void initTimeLimits() {
        bestTimes[0] = 7000L;
        bestTimes[2] = 10000L;
        bestTimes[1] = 20000L;
    }

    private void resetFlags() {
        byte i = 0;

        // clearedFlags, cleared and actionDone must each hold at least 17 entries.
        while (i < 17) {
            clearedFlags[i] = false;
            cleared[i] = true;
            actionDone[i] = true;
            i++;
        }
        initTimeLimits();
    }

    private void saveTimers() {
        savedTimers = new short[3];
        if (player.powerUp4Active) {
            // Elapsed time is narrowed to short, so only values up to 32767 are kept.
            savedTimers[0] = (short) (int) (System.currentTimeMillis() - lastTimes[4]);
        }
        if (player.powerUp2Active) {
            savedTimers[1] = (short) (int) (System.currentTimeMillis() - lastTimes[2]);
        }
        if (player.powerUp3Active) {
            savedTimers[2] = (short) (int) (System.currentTimeMillis() - lastTimes[3]);
        }
        introPending = false;
        System.out.println((new StringBuffer()).append("timers: ").append(savedTimers[0]).append(" ").append(savedTimers[1]).append(" ")
                .append(savedTimers[2]).toString());
    }

    /**
     * savedTimers is created only by saveTimers, so that method must run before this one.
     */
    private void restoreTimers() {
        // Only power-ups that were active when saveTimers ran have a non-zero entry; each restored
        // start time is moved so the elapsed time continues from where it was saved.
        if (savedTimers[0] > 0) {
            lastTimes[4] = System.currentTimeMillis() - savedTimers[0];
            cleared[4] = false;
            player.powerUp4Active = true;
        }
        if (savedTimers[1] > 0) {
            lastTimes[2] = System.currentTimeMillis() - savedTimers[1];
            cleared[2] = false;
            player.powerUp2Active = true;
        }
        if (savedTimers[2] > 0) {
            lastTimes[3] = System.currentTimeMillis() - savedTimers[2];
            cleared[3] = false;
            player.powerUp3Active = true;
        }
        System.out.println((new StringBuffer()).append("timers: ").append(lastTimes[4]).append(" ").append(lastTimes[2]).append(" ")
                .append(lastTimes[3]).toString());

        introPending = true;
    }

    private void allocateArrays() {
        actionA = new byte[10];
        actionAParam = new short[10];
        actionBParam = new short[10];
        actionB = new byte[10];
        allowedMoves = new boolean[10][];

        for (byte i = 0; i < 10; i++) {
            allowedMoves[i] = new boolean[5];
            for (byte j = 0; j < 5; j++) {
                allowedMoves[i][j] = false;
            }
        }
        slotTimers = new short[10];
    }

    private void startLevel(byte level) {
        initGameVars();
        resetBonusTimer();
        initPauseMenu();
        currentLevel = level;
        score = 0;
        jumpVelocity = -31;
        distanceText = padScore(score);
        paused = false;
        // Level files are numbered from 1, so level 0 loads "1"; currentLevel must be set before
        // this call.
        loadLevel(new Integer(currentLevel + 1).toString());
        updatePlayerPosition();
        resetPlayerState();
        clearActiveSlots();
        initSpawnTable();
        layoutDebris();
        prepareLevel();
        actionDone[16] = true;
        // The last level reuses image slots 17 to 20, replacing whatever loadCommanderImages put
        // there.
        if (currentLevel == 9) {
           loadAmmoImages();
        }
        changeState((byte) 5);

    }

    private void nextLevel() {
        // Level 9 is the last one; finishing it goes to state 6 instead of loading a further
        // level.
        if (currentLevel != 9) {
            startLevel((byte) (currentLevel + 1));
            bonusPending = false;
        } else {
            changeState((byte) 6);
            
        }
    }

    /**
     * The loop bounds 30, 3, 8 and 5 must match the sizes of enemies2, playerBullets, bullets and
     * items.
     */
    private void clearActiveSlots() {
        byte i = 0;

        while (i < 30) {
            enemies2[i].active = false;
            i++;
        }

        i = 0;

        while (i < 3) {
            playerBullets[i].active = false;
            i++;
        }

        i = 0;

        while (i < 8) {
            bullets[i].active = false;
            i++;
        }

        i = 0;

        while (i < 5) {
            items[i].active = false;
            i++;
        }

    }

    private boolean collidesWithOthers(byte index) {
        // Only higher indices are tested, so each pair is checked once per frame; on a hit both
        // enemies end up in state 4, the other one here and the caller's one in
        // updateEnemyAttacks.
        for (byte other = index; ++other < 25;) {
            if (enemies[other].active && enemies[other].attacking) {
                // The caller's box uses its full width centred on x but only the top half of its
                // height, while the other box shrinks by margin on every side; with margin 3 and
                // width 20 the other box starts 3 pixels in and is 14 wide.
                boolean flag = rectsOverlap(enemies[index].x - (enemies[index].width >> 1), enemies[index].y, enemies[index].width,
                        enemies[index].height - (enemies[index].height >> 1), enemies[other].x - (enemies[other].width >> 1) + margin,
                        enemies[other].y + margin, enemies[other].width - (margin << 1), enemies[other].height - (margin << 1));

                if (flag) {
                    enemies[other].state = 4;
                    return true;
                }
            }
        }

        return false;
    }

    private void showMessage(String text) {
        screen.toastText = text;
        screen.toastTimer = 100;
    }

    private void showHint(String text) {
        screen.scoreText = text;
        screen.scoreTimer = 30;
    }

    private void updateTableA() {
        byte i = 0;

        while (i < spawnX) {
            // The counter is compared before it is incremented, so an entry moves every spawnY + 2
            // calls; with spawnY 2 it moves on every 4th call.
            if ((enemySpawns[i][7])++ > spawnY) {
                enemySpawns[i][1] += enemySpawns[i][2];
                enemySpawns[i][7] = 0;
            }

            // An entry that falls below the screen comes back at a random x, placed above the top
            // by its own height so it slides into view.
            if (enemySpawns[i][1] > GameScreen.screenHeight) {
                enemySpawns[i][0] = (short) randomInt(GameScreen.screenWidth);
                enemySpawns[i][1] = (short) -enemySpawns[i][6];
            }

            i++;
        }
    }

    private void updateTableB() {
        byte i = 0;

        while (i < exitX) {
            if ((bossSpawns[i][7])++ > backgroundId) {
                bossSpawns[i][1] += bossSpawns[i][2];
                // Column 4 cycles through 0, 1 and 2, advancing once per move.
                if ((bossSpawns[i][4])++ == 2) {
                    bossSpawns[i][4] = 0;
                }

                bossSpawns[i][7] = 0;
            }

            if (bossSpawns[i][1] > GameScreen.screenHeight) {
                bossSpawns[i][0] = (short) randomInt(GameScreen.screenWidth);
                bossSpawns[i][1] = (short) -bossSpawns[i][6];
            }

            i++;
        }
    }

    private void createTableC() {
        powerupSpawns = createSpawnTable(powerupSpawns, (byte) 1, GameScreen.halfWidth, GameScreen.screenHeight,
                downKeyCode >> 1, 0, (byte) 1, (byte) 1, (byte) 6, (byte) 0, (byte) 0, downKeyCode, downKeyAltCode,
                (byte) 0);
    }

    private void updateTableC() {
        byte i = 0;

        while (i < musicId) {
            if ((powerupSpawns[i][7])++ > stageLimit) {
                powerupSpawns[i][1] += powerupSpawns[i][2];
                powerupSpawns[i][7] = 0;
            }

            if (powerupSpawns[i][1] > GameScreen.screenHeight) {
                // Addition binds tighter than the shift, so the sum is halved: a random 40 with
                // downKeyCode 56 gives x 48.
                powerupSpawns[i][0] = (short) (randomInt(GameScreen.halfWidth) + downKeyCode >> 1);
                powerupSpawns[i][1] = (short) -powerupSpawns[i][6];
                powerupSpawns[i][3] = (short) randomInt(4);
            }

            i++;
        }
    }

    private void loadSprites() {
        nebulaImages = loadSpriteSheet("/nebulas.cpf");
        asteroidImages = loadSpriteSheet("/asteroids.cpf");
        meteoriteImages = loadSpriteSheet("/meteorite.cpf");
    }


    private void initTables() {
        createTableC();
        createTableA();
        createTableB();
    }

    private void createTableA() {
        enemySpawns = createSpawnTable(enemySpawns, spawnX, GameScreen.screenWidth, GameScreen.screenHeight, 0, 0,
                (byte) 1, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, fireDelay, (byte) 0);
    }

    private void createTableB() {
        bossSpawns = createSpawnTable(bossSpawns, exitX, GameScreen.screenWidth, GameScreen.screenHeight, 0, 0,
                exitY, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, maxFireDelay, (byte) 0);
    }

    private void loadCommanderImages() {
        try {
            super.images[17] = Image.createImage("/commander_body.png");
            super.images[18] = Image.createImage("/commander_connector.png");
            super.images[20] = Image.createImage("/gem_blue.png");
            super.images[19] = Image.createImage("/gem_red.png");
            super.images[21] = Image.createImage("/gem_green.png");

        } catch (IOException e) {
            System.out.println("Error loading Commander Zlogg images!");
        }
    }

    private void releaseCommanderImages() {
        super.images[17] = null;
        super.images[18] = null;
        super.images[20] = null;
        super.images[19] = null;
        super.images[21] = null;


    }

    /**
     * Slot 21, the green gem, is left loaded here.
     */
    private void releaseImages() {
        super.images[17] = null;
        super.images[18] = null;
        super.images[19] = null;
        super.images[20] = null;
    }

    private void loadAmmoImages() {
        try {
            super.images[17] = Image.createImage("/ammunitions_body.png");
            super.images[18] = Image.createImage("/acidrain.png");
            super.images[19] = Image.createImage("/spike.png");
            super.images[20] = Image.createImage("/flippedspike.png");

        } catch (IOException e) {
            System.out.println("Error loading Commander Zlogg images!");
        }
    }

    private void updateEntities() {
        byte i = 0;

        while (i < 20) {
            // Balloons only move once energy has dropped to zero.
            if ((balloons[i]).active && energy == 0) {
                updateBalloon(i);
                balloons[i].y += balloons[i].speed;
                if ((balloons[i]).y > GameScreen.screenHeight) {
                    fireMissile(i, false);
                }
            }

            if ((bombs[i]).active) {
                updateBomb(i);
                bombs[i].y += bombs[i].speed;
                if ((bombs[i]).y > GameScreen.screenHeight) {
                    (bombs[i]).active = false;

                }
            }

            if ((missiles[i]).active) {
                updateMissile(i);
                // Missiles in slots 0 to 9 drift left and those in 10 to 19 drift right, all while
                // falling.
                missiles[i].x = (short) (i < 10 ? (missiles[i]).x - missiles[i].speed
                        : (missiles[i]).x + missiles[i].speed);
                missiles[i].y += missiles[i].speed;
                if ((missiles[i]).y > GameScreen.screenHeight) {
                    (missiles[i]).active = false;

                }
            }

            if ((crate).active) {
                crateTicks++;
                updateKickTimer();
                if (crateTicks > 5) {
                    // In state 1 the crate moves left and in state 0 it moves right; reaching the
                    // margin near an edge removes it unless attackPhase is 1.
                    if (crate.state == 1) {
                        if (crate.x < player.width + 10) {
                            if (attackPhase != 1) {
                                crate.active = false;
                                crate.x = 0;
                                screen.beamFlicker = true;
                            }

                        } else {
                            crate.x -= crate.speed;
                        }
                    }

                    if (crate.state == 0) {
                        if (crate.x > GameScreen.screenWidth - (player.width + 10)) {
                            if (attackPhase != 1) {
                                crate.active = false;

                            }
                        } else {
                            crate.x += crate.speed;
                        }
                    }
                    crateTicks = 0;
                }
            }
            i++;
        }
    }


    private void updatePlayerBoss() {
        if (boss.y < 10) {
            boss.y++;
        } else {
            // bossTicks cycles through 0, 1 and 2, so the boss sways on every third call, between
            // halfWidth - 5 and halfWidth + 5.
            if (bossTicks++ == 2) {
                if (boss.x < GameScreen.halfWidth + 5 && boss.state == 0) {
                    boss.x++;
                } else {
                    boss.state = 1;
                }

                if (boss.x > GameScreen.halfWidth - 5 && boss.state == 1) {
                    boss.x--;
                } else {
                    boss.state = 0;
                }
                bossTicks = 0;
            }
        }

        byte i = 0;

        while (i < 4) {
            // Enemies 0 and 3 descend to y 50 and enemies 1 and 2 to y 80, in 5-pixel steps that
            // can pass the limit by up to 4.
            if (i == 0 || i == 3) {
                if (enemies[i].y < 50) {
                    enemies[i].y += 5;
                }
            } else if (enemies[i].y < 80) {
                enemies[i].y += 5;
            }
            i++;
        }
    }
}
