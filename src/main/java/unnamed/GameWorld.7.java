package unnamed;

import com.anino.framework.GameModel;

/**
 * Game model for the squad, turret-defense and tank stages: unit setup,
 * spawning, key timers and the per-frame updates of each stage.
 */
public final class GameWorld extends GameModel {
    public GameScreen screen;
    public int allTimers = 500;
    public long boostTimer;
    public short difficultyDelta;
    public boolean[] clearedFlags;
    public boolean[] cleared;
    public boolean[] actionDone;
    public boolean isPaused = false;
    public boolean gameOver = false;
    public byte currentLevel = 0;
    public byte playerKills;
    public byte currentTrack;
    public byte gameState;
    public boolean fireLock;
    public boolean inMenu;
    public boolean levelComplete;
    public byte hitFlash;
    public boolean bossActive;
    public boolean isBossMode;
    public short lives;
    public short[] bulletTargetY;
    public short[] spawnX;
    public short[] frameIndices;
    public short tankFrame;
    public short effectFrame;
    public byte stepIndex;
    public Sprite player;
    public Sprite[] enemies;
    public Sprite[] bullets = null;
    public Sprite[] enemies2;
    public Sprite bossSprite;
    public byte boostTier = 0;
    public byte bonusCounter = 0;
    public byte screenFlashFrames = 0;
    public byte activePower = 0;
    public byte bossWave = 0;
    public byte collisionCount = 0;
    /**
     * This is the selected squad unit, or 100 when none is active.
     */
    private byte downKey = 0;
    private boolean leftLatch = true;
    private boolean firstFrame = true;
    public boolean chasing = false;
    private boolean flip;
    public byte energy = 70;
    public Sprite[] cannons;
    public byte[] ammoValues;
    public byte airTime = 20;
    public byte[] enemyFlash = {0, 0, 0, 0};
    private byte cooldown;
    private byte upgradePhase = 4;
    private short upgradeTimer = 10000;
    public Sprite rack;
    public short fuelLevel;
    public Sprite[] cannon;
    private byte bossEnemyIndex;
    private boolean firstRun = true;

    private void updateSquad() {
        initIfNeeded();
        updateUnitMovement();
        if (!hasActiveUnit()) {
            bossSprite.shielded = false;
            handleFireKey((short) 8000);
            inMenu = true;
        } else {
            // While any of units 0 to 3 is active, the boss stays shielded, so updateReload
            // ignores hits on unit 4 until the whole squad is gone. The fire key is read only in
            // that state.
            bossSprite.shielded = true;
        }

        if (!player.dying && !levelComplete && player.active && !clearedFlags[10]) {
            handleSelectKey((short) 3000);
            handleJumpKey((short) 2000);
            startTimer((byte) 4, (short) 5000);
        } else {
            resetTimer(11);
            resetTimer(6);
        }

        if (!bossSprite.active) {
            updateEnemies2();
        }
    }

    private void createBoss() {
        bossSprite = new Sprite();
        bossSprite.kind = 2;
        bossSprite.height = 55;
        bossSprite.width = 55;
        bossSprite.animation = 3;
        bossSprite.active = true;
        bossSprite.shielded = false;
        bossSprite.visible = true;
        bossSprite.x = (short) GameScreen.halfWidth;
        // The boss starts fully above the top edge, centered horizontally.
        bossSprite.y = (short) -bossSprite.height;
        bossSprite.direction = 0;
        bossSprite.speed = 4;
        bossSprite.variant = 3;
        lives = 100;
    }

    private void initIfNeeded() {
        if (isBossMode) {
            createBoss();
            initUnits();
            isBossMode = false;
            System.out.println("test");
        }
    }

    private void initUnits() {
        bulletTargetY = new short[4];
        // enemies must hold at least 25 sprites. Only 0 to 3 are placed below, and the rest stay
        // inactive.
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            enemies[i].direction = 4;
            enemies[i].speed = 4;
            enemies[i].maxHp = 100;
            enemies[i].hp = 100;
            enemies[i].moving = false;
            enemies[i].active = false;
        }

        enemies[0].active = true;
        enemies[0].visible = true;
        enemies[0].x = 55;
        // A y of minus the height puts the unit just above the top edge.
        enemies[0].y = (short)(-enemies[0].height);
        bulletTargetY[0] = 3;
        randomizeSlot((byte)0);
        enemies[1].active = true;
        enemies[1].visible = true;
        enemies[1].x = (short)(GameScreen.halfWidth - enemies[1].width);
        enemies[1].y = (short)(-enemies[1].height);
        bulletTargetY[1] = 3;
        randomizeSlot((byte)1);
        enemies[2].active = true;
        enemies[2].visible = true;
        enemies[2].x = (short)(GameScreen.halfWidth + enemies[2].width);
        enemies[2].y = (short)(-enemies[2].height);
        bulletTargetY[2] = 3;
        randomizeSlot((byte)2);
        enemies[3].active = true;
        enemies[3].visible = true;
        enemies[3].x = (short)(GameScreen.screenWidth - 55);
        enemies[3].y = (short)(-enemies[3].height);
        bulletTargetY[3] = 3;
        randomizeSlot((byte)3);
        enemies[0].homeX = 55;
        enemies[1].homeX = 97;
        enemies[2].homeX = 143;
        enemies[3].homeX = 185;
    }

    private void updateReload(byte unit) {
        if (unit < 4 && !enemies[unit].shielded) {
            // bulletTargetY holds a squad unit's remaining hits. Starting from 3, three hits flash
            // the unit and the fourth makes it idle.
            if (bulletTargetY[unit] > 0) {
                bulletTargetY[unit]--;
                enemyFlash[unit] = 20;
            } else {
                setUnitIdle(unit, false, false);
                enemies[unit].shielded = false;
            }
        }

        if (unit == 4 && !bossSprite.shielded) {
            // The boss starts at 100 lives. Hits 1 to 100 each cost a life and add score, and only
            // the 101st hit, made at 0, deactivates it.
            if (lives > 0) {
                lives--;
                addScore();
                enemyFlash[0] = 20;
            } else {
                bossSprite.active = false;
                return;
            }
        }

    }

    private boolean hasActiveUnit() {
        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            if (enemies[i].active) {
                return true;
            }
        }

        return false;
    }

    private void relocateUnit(byte unit) {
        byte freeSlot = findFreeUnitSlot();
        int i = 0;
        int j = 0;
        if (freeSlot != 100) {
            // The free slot's own position is saved before it is overwritten with the source
            // unit's position, so moveUnit still gets it.
            short cellSize2 = enemies[freeSlot].x;
            short worldSpeed2 = enemies[freeSlot].y;
            enemies[freeSlot].x = enemies[unit].x;
            enemies[freeSlot].y = enemies[unit].y;
            bulletTargetY[freeSlot] = 3;
            enemies[freeSlot].active = true;
            randomizeSlot(freeSlot);
            moveUnit(freeSlot, cellSize2, worldSpeed2);
        } else {
            // With no free slot, the unit is shielded instead.
            enemies[unit].shielded = true;
        }
    }

    // Returns 100 when every unit slot is in use.
    private byte findFreeUnitSlot() {
        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            if (!enemies[i].active) {
                return i;
            }
        }

        return 100;
    }

    private void cycleSelection() {
        downKey = (byte)randomMod(downKey, 4);
        if (!enemies[downKey].active) {
            downKey = findActiveUnitFrom(downKey);
        }

        // With several active units, all are shielded except the selected one. With exactly one,
        // its shield toggles on each call. With none, downKey is 100 and nothing changes.
        if (countActiveUnits() != 1) {
            for (byte i = 0; i < 4; i = (byte)(i + 1)) {
                if (enemies[i].active) {
                    enemies[i].shielded = true;
                }
            }

            if (downKey != 100) {
                enemies[downKey].shielded = false;
            }
        } else if (downKey != 100) {
            enemies[downKey].shielded = !enemies[downKey].shielded;
        }

    }

    private byte countActiveUnits() {
        byte count = 0;

        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            if (enemies[i].active) {
                count++;
            }
        }

        return count;
    }

    // Searches from start to the end, then wraps around; 100 means none is active.
    private byte findActiveUnitFrom(byte start) {
        for (byte i = start; i < 4; i = (byte)(i + 1)) {
            if (enemies[i].active) {
                return i;
            }
        }

        for (byte j = 0; j < start; j = (byte)(j + 1)) {
            if (enemies[j].active) {
                return j;
            }
        }

        return 100;
    }

    private void handleSelectKey(short delay) {
        startTimer(9, delay);
        if (cleared[9]) {
            cycleSelection();
        }
    }

    private void handleFireKey(short delay) {
        startTimer(10, delay);
        if (cleared[10]) {
            // The action runs only on a call that finds cleared[10] set after an earlier call
            // already cleared leftLatch. leftLatch starts true, so the first such call only clears
            // it, and any call with clearedFlags[10] false sets it again.
            if (!leftLatch) {
                if (bossSprite.active) {
                    shiftUnitsDown();
                } else {
                    chasing = true;
                    bossActive = false;
                    isBossMode = true;
                    clearActiveSlots();
                }

                resetTimer(10);
            }

            leftLatch = false;
        }

        if (!clearedFlags[10]) {
            leftLatch = true;
        }

    }

    private void shiftUnitsDown() {
        short[] oldX = new short[4];
        short[] oldY = new short[4];

        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            oldX[i] = enemies[i].x;
            oldY[i] = enemies[i].y;
            // Each unit is placed 100 above its saved position, and moveUnit receives the saved
            // one. All four come back active with 3 hits, whether or not they were alive.
            enemies[i].y = (short)(enemies[i].y - 100);
            moveUnit(i, oldX[i], oldY[i]);
            bulletTargetY[i] = 3;
            enemies[i].active = true;
            randomizeSlot(i);
        }

    }

    private void handleJumpKey(short delay) {
        startTimer(11, delay);
        if (cleared[11]) {
            // This is the same one-shot latch as the fire key, kept in firstFrame. A shot needs
            // cleared[11] on a call after firstFrame was cleared, and clearedFlags[11] going false
            // blocks it again.
            if (!firstFrame) {
                spawnBullet();
                resetTimer(11);
            }

            firstFrame = false;
        }

        if (!clearedFlags[11]) {
            firstFrame = true;
        }

    }

    private void spawnBullet() {
        if (bossSprite.active) {
            // Bullets 4 to 7 belong to the boss, and when all four are in flight the shot is
            // dropped.
            for (byte i = 4; i < 8; i = (byte)(i + 1)) {
                if (!bullets[i].active) {
                    bullets[i].x = bossSprite.x;
                    bullets[i].y = (short)(bossSprite.y + bossSprite.height);
                    bullets[i].active = true;
                    return;
                }
            }

        }
    }

    private void updateEnemies2() {
        int spreadX = 0;
        int spreadY = 0;
        // enemies2 needs at least 30 entries. Slots 26 to 29 are refilled at spots offset inside
        // the boss's box.
        for (byte i = 26; i < 30; i = (byte)(i + 1)) {
            if (!enemies2[i].active) {
                short cellSize = (short)(randomMod(i, bossSprite.width));
                short worldSpeed = (short)(randomMod(cellSize, bossSprite.height));
                activateSlot(i, (short)(bossSprite.x - (bossSprite.width >> 1) + cellSize), (short)(bossSprite.y + worldSpeed));
            }
        }

        for (byte j = 0; j < 4; j = (byte)(j + 1)) {
            if (enemies[j].active) {
                setUnitIdle(j, false, false);
            }
        }

    }

    private void updateDefense() {
        initDefenseIfNeeded();
        updateScene();
        if (allTurretsIdle()) {
            spawnEnemies();
            handleMissileKey((short) 3000);
            if (energy < 70) {
                // energy moves one step per frame, up to 70 while every turret is idle and down to
                // 0 otherwise. These guards keep the byte cast from wrapping.
                energy = (byte)(energy + 1);
            }
        } else {
            if (energy > 0) {
                energy = (byte)(energy - 1);
            }

            updateMovingUnits();
            handleReloadKey((short)5000);
            if (!isPaused && player.active) {
                startTimer((byte)2, (short) 3000);
                startWave((byte)2, (short) 3000);
            } else {
                fireLock = true;
                inMenu = true;
                resetTimer(6);
                resetTimer(7);
            }

            if (!player.active) {
                fireLock = true;
                inMenu = true;
                resetTimer(6);
                resetTimer(7);
                handlePlayerDeath();
            } else if (player.active && !player.dying && !gameOver) {
                updatePlayer();
            }

        }
    }

    private void initDefenseIfNeeded() {
        if (isBossMode) {
            initDefense();
            resetUnitFlags();
            energy = 70;
            isBossMode = false;
        }
    }

    private void initDefense() {
        createTurrets();
    }

    private void resetUnitFlags() {
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            randomizeSlot(i);
            // Only slots 10 to 19 start active. findFreeBullet searches that same range, so
            // launchUnit does nothing until one of them goes inactive.
            if (i >= 10 && i < 20) {
                enemies[i].active = true;
            } else {
                enemies[i].active = false;
            }
        }

    }

    private void createTurrets() {
        short turretHeight = (short)super.images[20].getHeight();
        short turretWidth = (short)super.images[20].getWidth();
        cannons = new Sprite[4];
        ammoValues = new byte[4];

        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            cannons[i] = new Sprite();
            cannons[i].kind = 2;
            cannons[i].height = turretHeight;
            cannons[i].width = turretWidth;
            cannons[i].active = true;
            cannons[i].shielded = false;
            cannons[i].visible = true;
            ammoValues[i] = airTime;
            // placeTurret runs before the fixed positions below and does not set them.
            placeTurret(i);
        }

        cannons[0].x = 53;
        cannons[0].y = 20;
        cannons[1].x = 92;
        cannons[1].y = 20;
        cannons[2].x = 149;
        cannons[2].y = 20;
        cannons[3].x = 187;
        cannons[3].y = 20;
    }

    private void placeTurret(byte turret) {
        byte variant = (byte)randomMod(turret, 3);
        // Values other than 0 to 2 leave the animation unchanged but are still stored as variant.
        switch (variant) {
            case 0:
                cannons[turret].animation = 19;
                break;
            case 1:
                cannons[turret].animation = 21;
                break;
            case 2:
                cannons[turret].animation = 20;
        }

        cannons[turret].variant = variant;
    }

    private void updateMovingUnits() {
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            if (enemies[i].active && enemies[i].moving) {
                if (collidesWithOthers(i)) {
                    enemies[i].direction = 4;
                }

                // Within 10 of the bottom edge, a unit is parked at half height, 50 past the
                // nearer side, and stopped.
                if (enemies[i].y >= GameScreen.screenHeight - 10) {
                    enemies[i].y = (short)GameScreen.halfHeight;
                    enemies[i].x = (short)(enemies[i].x < GameScreen.halfWidth ? -50 : GameScreen.screenWidth + 50);
                    enemies[i].moving = false;
                    resetUnit(i);
                }
            }
        }

    }

    private void launchUnit(byte source, boolean fromTurret) {
        byte slot = findFreeBullet();
        if (slot != 100) {
            if (!fromTurret) {
                enemies[slot].x = enemies[source].x;
                enemies[slot].y = enemies[source].y;
            } else {
                enemies[slot].x = cannons[source].x;
                enemies[slot].y = cannons[source].y;
            }

            randomizeSlot(slot);
            resetUnit(slot);
            enemies[slot].active = true;
        }
    }

    private byte findFreeBullet() {
        for (byte i = 10; i < 20; i = (byte)(i + 1)) {
            if (!enemies[i].active) {
                return i;
            }
        }

        return 100;
    }

    private void fireTurret(byte turret) {
        // A turret starts with airTime shots, 20 by default. Hits 1 to 20 each use one shot, and
        // the 21st shuts the turret down and spawns an effect in slot 26.
        if (ammoValues[turret] > 0) {
            ammoValues[turret]--;
            addScore();
            enemyFlash[turret] = 10;
        } else {
            cannons[turret].active = false;
            activateSlot((byte)26, cannons[turret].x, cannons[turret].y);
        }
    }

    private void handleReloadKey(short delay) {
        startTimer(9, delay);
        byte turret = findTurretToFire();
        if (cleared[9]) {
            // Every cleared call re-rolls the look of all four turrets.
            placeAllTurrets();
            // cooldown counts cleared calls and launches on every second one. updateDefense calls
            // this only when some turret is active, so turret is not 100 there.
            cooldown++;
            if (turret != 100 && cooldown > 1) {
                launchUnit(turret, true);
                cooldown = 0;
            }

        }
    }

    private byte findTurretToFire() {
        // The search starts at a random turret and wraps around. It returns 100 when none is
        // active.
        byte start = (byte)randomMod(1, 4);

        for (byte i = start; i < 4; i = (byte)(i + 1)) {
            if (cannons[i].active) {
                return i;
            }
        }

        for (byte j = 0; j < start; j = (byte)(j + 1)) {
            if (cannons[j].active) {
                return j;
            }
        }

        return 100;
    }

    private void placeAllTurrets() {
        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            placeTurret(i);
        }

    }

    public final boolean allTurretsIdle() {
        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            if (cannons[i].active) {
                return false;
            }
        }

        return true;
    }

    private void spawnEnemies() {
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            if (enemies[i].active) {
                setUnitIdle(i, false, false);
            }
        }

        int i = 0;
        for (byte j = 26; j < 30; j = (byte)(j + 1)) {
            if (!enemies2[j].active) {
                short posX = (short)(randomMod(j, GameScreen.screenWidth));
                short posY = (short)(randomMod(posX, 60));
                // Slots are filled only while hitFlash is 1 or 2, and the y is raised by the
                // current energy, 0 to 70.
                if (hitFlash == 1) {
                    activateSlot(j, posX, (short)(posY - energy));
                }

                if (hitFlash == 2) {
                    activateSlot(j, posX, (short)(posY - energy));
                }
            }
        }

    }

    private void handleMissileKey(short delay) {
        startTimer(10, delay);
        if (cleared[10]) {
            // This uses the same timer 10 and the same leftLatch as handleFireKey, so latch state
            // left by one stage carries into the other.
            if (!leftLatch) {
                chasing = true;
                bossActive = false;
                isBossMode = true;
                clearActiveSlots();
                resetTimer(10);
            }

            leftLatch = false;
        }

        if (!clearedFlags[10]) {
            leftLatch = true;
        }

    }

    private void updateTank() {
        advanceAnimations();
        if (fuelLevel > 0 && energy > 0) {
            energy = (byte)(energy - 1);
        }

        if (fuelLevel == 0 && energy < 70) {
            energy = (byte)(energy + 1);
        }

        updateEntities();
        if (!rack.active) {
            spawnEnemies();
            handleMissileKey((short)3000);
        }

        if (player.active) {
            // This call receives the upgradeTimer set by the phase branch on the previous frame.
            tickAttackDelay(upgradeTimer);
            if (upgradePhase == 0) {
                handleWaveKey((byte)1, (short)500);
                upgradeTimer = 20000;
            }

            if (upgradePhase == 2) {
                updateRingAttack();
                upgradeTimer = 10000;
            }

            if (upgradePhase == 3) {
                updateSpreadAttack();
                upgradeTimer = 5000;
            }

            if (upgradePhase == 1) {
                updateFireAttack();
                upgradeTimer = 5000;
            }

            if (upgradePhase == 4) {
                updateBurstAttack();
                upgradeTimer = 15000;
                bossEnemyIndex++;
                // bossEnemyIndex cycles 0, 1, 2 and is passed to setFlags for new missiles.
                if (bossEnemyIndex >= 3) {
                    bossEnemyIndex = 0;
                }
            }

        }
    }

    private void initTankIfNeeded() {
        if (isBossMode) {
            createTank();
            createMissiles2();
            initDecor();
            initMissiles();
            initBonuses();
            isBossMode = false;
            energy = 70;
        }
    }

    private void createTank() {
        rack = new Sprite();
        rack.x = (short) GameScreen.halfWidth;
        rack.y = 40;
        rack.animation = 11;
        rack.kind = 1;
        rack.height = 20;
        rack.width = 13;
        rack.active = true;
        rack.visible = true;
        fuelLevel = 200;
    }

    private void advanceAnimations() {
        // stepIndex counts calls, and at 5 it resets to 0 before the increment below. After the
        // first pass, frameIndices and tankFrame each advance once every 5 calls, while
        // effectFrame advances on every call.
        if (stepIndex == 5) {
            for (byte i = 0; i < this.frameIndices.length; i = (byte)(i + 1)) {
                // Every entry wraps on the length of frameTable[0][4] and restarts at 0 after the
                // last index.
                this.frameIndices[i] = (short)(this.frameIndices[i] < frameTable[0][4].length - 1 ? this.frameIndices[i] + 1 : 0);
            }

            stepIndex = 0;
        }

        if (stepIndex == 3) {
            // The bound is the current rack animation, so after a switch to a shorter sequence an
            // out-of-range tankFrame goes back to 0.
            tankFrame = (short)(tankFrame < frameTable[0][rack.animation].length - 1 ? tankFrame + 1 : 0);
        }

        effectFrame = (short)(effectFrame < frameTable[2][5].length - 1 ? effectFrame + 1 : 0);
        stepIndex++;
    }

    private void createMissiles2() {
        cannon = new Sprite[20];

        for (byte i = 0; i < 20; i = (byte)(i + 1)) {
            cannon[i] = new Sprite();
            cannon[i].kind = 1;
            setFlags(i, bossEnemyIndex);
            cannon[i].height = 20;
            cannon[i].width = 13;
            cannon[i].active = false;
            cannon[i].shielded = false;
        }

    }

    private void fireMissile(byte missile, boolean chain) {
        playerKills++;
        addScore();
        activateSlot(missile, cannon[missile].x, cannon[missile].y);
        cannon[missile].active = false;
        chooseAttack(missile, true);
        // Only the first call chains, because the recursive calls pass false, so recursion is one
        // level deep. This missile is already inactive, so the loop skips it.
        if (chain) {
            for (byte i = 0; i < 20; i = (byte)(i + 1)) {
                if (cannon[i].active) {
                    fireMissile(i, false);
                }
            }

        }
    }

    private void handleWaveKey(byte count, short delay) {
        // The rack animation and tankFrame are reset once, on the first call only.
        if (firstRun) {
            rack.animation = 11;
            tankFrame = 0;
            firstRun = false;
        }

        startTimer(12, delay);
        if (cleared[12]) {
            // actionDone[12] is the latch here, and true blocks the spawn. Missiles come only on a
            // cleared call after an earlier call set it false.
            if (!actionDone[12]) {
                for (byte i = 0; i < count; i = (byte)(i + 1)) {
                    spawnMissileAt();
                }

                resetTimer(12);
            }

            actionDone[12] = false;
        }

        if (!clearedFlags[12]) {
            actionDone[12] = true;
        }

    }

    private void spawnMissileAt() {
        // The seed alternates between effectFrame and tankFrame on successive calls. For example,
        // with a unit width of 20 and a column of 100, centerX is 110.
        short column = (short)(randomMod(effectFrame, GameScreen.screenWidth - enemies[0].width));
        if (flip) {
            column = (short)(randomMod(tankFrame, GameScreen.screenWidth - enemies[0].width));
        }

        flip = !flip;
        short centerX = (short)(column + (enemies[0].width >> 1));

        for (byte i = 0; i < 20; i = (byte)(i + 1)) {
            if (!cannon[i].active) {
                cannon[i].x = centerX;
                cannon[i].y = 30;
                setFlags(i, bossEnemyIndex);
                cannon[i].active = true;
                // Only one missile is placed per call, and with all 20 active the call does
                // nothing.
                return;
            }
        }

    }
}
