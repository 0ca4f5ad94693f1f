package unnamed;

import com.anino.framework.GameModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameWorld extends GameModel {
public GameScreen screen;
public byte currentLevel = -1;
public int levelTime = 500;
public boolean[] clearedFlags;
public boolean[] cleared;
public boolean[] actionDone;
public byte[][] moveTable;
public boolean paused2 = false;
private boolean startPending = true;
public boolean gameOver = false;
private short stepCounter = 0;
private short[] enemySpawnX;
private short[] enemySpawnY;
public byte lives;
public short targetX;
public boolean highlightOn = false;
private boolean pendingReset = false;
public byte boostCount = 0;
public byte attackPhase2;
public int score;
public byte level;
public byte phase;
public boolean bonusActive;
public boolean boostOn;
public boolean fireLock;
public boolean inMenu;
public byte[] spawnTypes;
public short[] spawnDelays;
public byte[] waveTypes;
public short[] waveDelays;
public short[] slotTimers;
public boolean[][] allowedMoves;
public byte hitFlash;
public boolean bonusPending;
public boolean bossActive;
public boolean exploding;
public short[] bulletX;
public short[] bonusValues;
public String distanceText = "0000000";
public Sprite player;
public Sprite[] items;
public Sprite[] enemies;
public byte downKeyCode = 56;
public byte downKeyAltCode = 60;
public byte bonusMultiplier = 0;
public byte comboCount = 0;
public int backgroundColor = 16777215;
public byte animationFrame = 0;
private boolean aimFixed = false;
public byte aimAngle;
public byte margin = 3;
public String playerName = "0000000";
public int score2 = 0;
private byte bonusTimer = 0;
public int frameCount = 0;
public int gamesWon = 0;
public int missCount = 0;
public int combo = 0;
public int bonusCount = 0;
public int maxCombo = 0;
public int hitCount = 0;
public int levelsWon = 0;
public byte difficulty;
public boolean chasing = false;
public boolean tutorialOn = true;
public byte continuesLeft = 0;
public String[] highScoreNames = null;
public int[][] highScores = (int[][]) null;
public byte[] achievements = new byte[]{0, 0, 0, 0, 0, 0};
public boolean gameActive = false;
public int levelIndex = 0;
private byte sparkleOffset;
public byte maxJumpTime = 30;
public byte energy = 70;
public byte airTime = 20;
public Sprite[] balloons;
public int[][] bestTimes2 = new int[2][3];

/**
 * Saves each enemy's laid-out position as its spawn slot, then parks groups 1–4 above the screen
 * at the left or right edge so they can fly in. Across enemies, i cycles 1 to 5 and j cycles 5 to
 * 1, staggering them by height. With height 10 and j 5, a group-1 enemy starts at y 1 - (50 + 100)
 * = -149. Only the first 20 of the 25 enemies end up active.
 */
private void layoutEnemies() {
    this.enemySpawnX = new short[25];
    this.enemySpawnY = new short[25];
    byte i = 0;
    byte j = 6;

    this.resetSpawnTable();

    this.layoutDebris();

    for (int j1 = 0; j1 < 25; ++j1) {
        this.enemies[j1].active = false;
    }



    for (byte k1 = 0; k1 < 25; ++k1) {
        this.enemies[k1].active = false;

        ++i;
        --j;

        if (this.moveTable[1][0] == this.enemies[k1].group) {
            this.enemySpawnX[k1] = this.enemies[k1].x;
            this.enemySpawnY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = this.enemies[k1].width;
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * j + 10 * this.enemies[k1].height));
        }
        if (this.moveTable[2][0] == this.enemies[k1].group) {
            this.enemySpawnX[k1] = this.enemies[k1].x;
            this.enemySpawnY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = (short) (GameScreen.screenWidth - this.enemies[k1].width);
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * i + 10 * this.enemies[k1].height));
        }
        if (this.moveTable[3][0] == this.enemies[k1].group) {
            this.enemySpawnX[k1] = this.enemies[k1].x;
            this.enemySpawnY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = (short) this.enemies[k1].width;
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * j));
        }
        if (this.moveTable[4][0] == this.enemies[k1].group) {
            this.enemySpawnX[k1] = this.enemies[k1].x;
            this.enemySpawnY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = (short) (GameScreen.screenWidth - this.enemies[k1].width);
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * i));
        }

        // The target keeps the current x and the spawn y, so each enemy first moves straight down.
        // updateFormation turns it toward its spawn x once it reaches that row.
        this.setEnemyTarget(k1, this.enemies[k1].x, this.enemySpawnY[k1]);

        if (j == 1) {
            j = 6;
        }
        if (i == 5) {
            i = 0;
        }
    }

    for (int l2 = 0; l2 < 25; ++l2) {
        if (l2 < 20)
            this.enemies[l2].active = true;
        else {
            this.enemies[l2].active = false;
        }
    }

    paused2 = true;
}

// Moves the enemies back to their spawn slots; the entry ends once all of them are in place.
private void updateFormation() {
    // Stays 1 only if every active enemy is already at its spawn x; inactive ones do not hold the
    // entry back.
    int allHome = 1;

    if (gameOver) {
        byte i = 0;

        while (i < 25) {
            if (this.enemies[i].active) {
                if (this.enemies[i].y == this.enemySpawnY[i]) {
                    this.setEnemyTarget(i, this.enemySpawnX[i], this.enemies[i].y);
                }

                if (this.enemies[i].x == this.enemySpawnX[i] && allHome != 0) {
                    allHome = 1;
                } else {
                    allHome = 0;
                }
            }

            ++i;
        }

        this.startTimer(16, (short) 20000);

        // When timer 16 is reported cleared and actionDone is not set, the entry finishes even if
        // enemies are still moving.
        if (this.cleared[16]) {
            if (!this.actionDone[16]) {
                allHome = 1;
                this.resetTimer(16);
            }

            this.actionDone[16] = false;
        }

        if (!this.clearedFlags[16]) {
            this.actionDone[16] = true;
        }

        if (allHome != 0) {
            // Tutorial 5 appears only once, and only on the first formation of level 0.
            if (tutorialOn && this.achievements[5] == 0 && level == 0 && phase == 1) {
                this.startTutorial((byte) 5);
                this.achievements[5] = 1;
            }

            this.gameOver = false;
            this.paused2 = true;
            resetDeath();
        }
    }
}

private void startFormation() {
    if (!this.gameOver) {
        this.resetState();
        this.layoutEnemies();
        this.gameOver = true;
        this.paused2 = true;
    }
}

/**
 * Each call rolls a value for the enemy and fires only at or below a per-kind ceiling, which rises
 * once attackPhase2 passes 2. Kind 0 fires at 18 then 25, kind 1 at 3 then 5, and kind 2 at 8 then
 * 13. While aimFixed is set the last rolled value is reused. Other kinds never fire.
 */
private void chooseAttack(byte enemyIndex, boolean fromBalloon) {
    if (!aimFixed) {
        aimAngle = (byte) randomMod(enemyIndex, 100);
    }

    switch (this.enemies[enemyIndex].kind) {
        case 0:
            if (attackPhase2 <= 2) {
                if (aimAngle > 18) {
                    return;
                }
            } else if (attackPhase2 > 2 && aimAngle > 25) {
                return;
            }

            launchShot((byte) randomMod(aimAngle, 5), enemyIndex, fromBalloon);

            return;
        case 1:
            if (attackPhase2 <= 2) {
                if (aimAngle > 3) {
                    return;
                }

                launchShot((byte) randomMod(aimAngle, 5), enemyIndex, fromBalloon);
            } else if (attackPhase2 > 2 && aimAngle <= 5) {
                launchShot((byte) randomMod(aimAngle, 5), enemyIndex, fromBalloon);

                return;
            }

            return;
        case 2:
            if (attackPhase2 <= 2) {
                if (aimAngle > 8) {
                    return;
                }

                launchShot((byte) randomMod(aimAngle, 5), enemyIndex, fromBalloon);
            } else if (attackPhase2 > 2 && aimAngle <= 13) {
                launchShot((byte) randomMod(aimAngle, 5), enemyIndex, fromBalloon);

                return;
            }

            return;
        default:
            return;
    }
}

/**
 * Places at most one item, in the first free slot of the five; when all are busy nothing is
 * dropped.
 */
private void launchShot(byte itemType, byte sourceIndex, boolean fromBalloon) {
    byte slot = 0;

    while (slot < 5) {
        if (!this.items[slot].active) {
            // These rewrites run in this order and chain, so one type can change several times:
            // for a frozen, armed player a type 2 becomes 3 and then 4. Reordering them changes
            // which item is dropped.
            if (player.shielded || player.armed) {
                if (itemType == 0 || itemType == 3) {
                    itemType = 1;
                }
            }
            if (player.flying) {
                if (itemType == 1) {
                    itemType = 2;
                }
            }
            if (player.frozen) {
                if (itemType == 2) {
                    itemType = 3;
                }
            }
            if (player.armed || player.shielded) {
                if (itemType == 3 || itemType == 0) {
                    itemType = 4;
                }
            }

            // The item is dropped only if the current level allows its final type and no item of
            // that type is already active. Type 4 is also refused from six lives up.
            boolean allowed = this.allowedMoves[this.level][itemType];
            if (!allowed) {
                return;
            }

            if (this.hasActiveItem(itemType)) {
                return;
            }

            if (itemType == 4) {
                if (this.lives >= 6) {
                    return;
                }

                this.items[slot].active = true;
                this.items[slot].itemType = itemType;
                if (fromBalloon) {
                    this.items[slot].x = this.balloons[sourceIndex].x;
                    this.items[slot].y = this.balloons[sourceIndex].y;
                } else {
                    this.items[slot].x = this.enemies[sourceIndex].x;
                    this.items[slot].y = this.enemies[sourceIndex].y;
                }
            } else {
                this.items[slot].active = true;
                this.items[slot].itemType = itemType;

                if (fromBalloon) {
                    this.items[slot].x = this.balloons[sourceIndex].x;
                    this.items[slot].y = this.balloons[sourceIndex].y;
                } else {
                    this.items[slot].x = this.enemies[sourceIndex].x;
                    this.items[slot].y = this.enemies[sourceIndex].y;
                }
            }

            return;
        }

        ++slot;
    }
}

private void resolveShotHit(byte slot) {
    if (this.items[slot].active && this.player.active) {
        // Item boxes are centred on x, and the player box is shrunk by margin on every side. With
        // width 20 and margin 3 the player hit area is 14 wide.
        if (rectsOverlap(this.items[slot].x - (this.items[slot].width >> 1), this.items[slot].y, this.items[slot].width, this.items[slot].height, this.player.x - (this.player.width >> 1) + this.margin, this.player.y + this.margin, this.player.width - (this.margin << 1), this.player.height - (this.margin << 1)) && this.items[slot].active) {
            this.items[slot].active = false;
            this.applyPowerUp(slot);

            this.maxCombo++;

            screen.ringActive = true;
        }
    }
}

/**
 * The item type picks the effect and the tutorial shown once for it: type 0 shows tutorial 4, 1
 * shows 3, 2 shows 2, 3 shows 0 and 4 shows 1. The ring is restarted for every type.
 */
private void applyPowerUp(byte slot) {
    switch (this.items[slot].itemType) {
        case 0:
            this.enableShield();
            this.backgroundColor = 14878799;


            if (tutorialOn && this.achievements[4] == 0) {
                this.startTutorial((byte) 4);
                this.achievements[4] = 1;
            }

            break;

        case 1:
            this.enableFlight();
            this.playEffect((byte) 5);
            this.backgroundColor = 16760064;

            if (tutorialOn && this.achievements[3] == 0) {
                this.startTutorial((byte) 3);
                this.achievements[3] = 1;
            }

            break;

        case 2:

            this.screen.flashStates[2] = false;
            this.freezePlayer();
            this.backgroundColor = 8959;


            if (tutorialOn && this.achievements[2] == 0) {
                this.startTutorial((byte) 2);
                this.achievements[2] = 1;
            }

            break;

        case 3:
            this.enableWeapon();
            this.backgroundColor = 16711680;

            if (tutorialOn && this.achievements[0] == 0) {
                this.startTutorial((byte) 0);
                this.achievements[0] = 1;
            }

            break;

        case 4:
            this.recordLoss();
            this.backgroundColor = 6473229;

            if (tutorialOn && this.achievements[1] == 0) {
                this.startTutorial((byte) 1);
                this.achievements[1] = 1;
            }
    }

    this.screen.ringRadius = 40;
}

private void recordLoss() {
    ++this.lives;
    ++this.combo;
}

private void addScore() {
    this.score += this.levelTime;


    // Once score2 has reached 9999999 it is pinned there instead of growing, matching the seven
    // digits of its initial text.
    if (this.score2 < 9999999) {
        this.score2 += this.levelTime;
    } else {
        this.score2 = 9999999;
    }

    ++this.missCount;
    this.distanceText = padScore(this.score);
    this.playerName = padScore(this.score2);
}

/**
 * attackPhase2 pairs map to the multiplier step: 2–3 gives 1, 4–5 gives 2, 6–7 gives 3, and above
 * 7 gives 4. Below 2, levelIndex is left as it was and nothing is added. With levelTime 500 and
 * attackPhase2 4 the bonus is 500 * 4 * 2 = 4000 and the hint reads "x3".
 */
private void advanceMultiplier() {
    if (this.attackPhase2 >= 2 && this.attackPhase2 <= 3) {
        this.levelIndex = 1;
    } else if (this.attackPhase2 >= 4 && this.attackPhase2 <= 5) {
        this.levelIndex = 2;
    } else if (this.attackPhase2 >= 6 && this.attackPhase2 <= 7) {
        this.levelIndex = 3;
    } else if (this.attackPhase2 > 7) {
        this.levelIndex = 4;
    }

    if (this.attackPhase2 >= 2) {
        this.score += this.levelTime * this.attackPhase2 * this.levelIndex;

        if (this.score2 < 9999999) {
            this.score2 += this.levelTime * this.attackPhase2 * this.levelIndex;
        } else {
            this.score2 = 9999999;
        }

        this.distanceText = padScore(this.score);
        this.playerName = padScore(this.score2);

        this.showHint(new StringBuffer().append("x").append(this.levelIndex + 1).toString());
    }
}

private void updateGame() {
    // States 3 and 6 freeze the whole update.
    if (this.gameState != 3 && this.gameState != 6) {
        this.updateFrame();
        if (this.bonusPending) {
            return;
        }

        this.updatePlayer();
        this.updatePlayerBullets();
        this.updateEnemies();
        this.updateMissiles();

        // While chasing, the player is first sent toward the centre once. On arrival it is reset,
        // then lifted 8 pixels a frame until fully above the top edge, which ends the game.
        // Anything within 3 pixels either side of halfWidth counts as centred.
        if (chasing) {
            if (player.x >= (GameScreen.halfWidth) - 3 && player.x <= (GameScreen.halfWidth) + 3) {
                if (pendingReset) {
                    resetPlayer();
                    pendingReset = false;
                    return;
                }

                if (player.y == targetX && !player.flying) {
                    player.flying = true;

                    playEffect((byte) 5);
                }

                if (player.y > 0 - player.height) {
                    player.y = (short) (player.y - 8);
                    return;
                }

                this.endGame();

                chasing = false;
            } else if (player.x > (GameScreen.halfWidth) + 3) {
                if (!pendingReset) {
                    launchPlayer((byte) 0, (byte) 1);

                    pendingReset = true;

                    return;
                }
            } else if (player.x < (GameScreen.halfWidth) - 3) {


                if (!pendingReset) {
                    launchPlayer((byte) 0, (byte) 0);
                    pendingReset = true;
                    return;
                }
            }
            return;
        }

        this.updateTimers();
        this.checkEnemyCollisions();
        this.updateItems();
        this.updateRecoil();


        // ------ TANK ---------

        if (level == 9) {
            initTankIfNeeded();
        }

        // ------ BOSS ------

        if (bossActive) { // BOSS ACTIVE *******************************************

            if (hitFlash == 0) {
                updateBoss();
            }

            if (hitFlash == 1) {
                updateDefense();
            }

            if (hitFlash == 2) {
                updateTank();
            }
        } else { // NOT BOSS *************************************************

            updateEnemyAttacks();

            if (!bonusActive) {
                this.phase = 1;
                this.startFormation();

                bonusActive = true;

                paused2 = true;
            }

            updateDeath();


            if (!boostOn) {

                // Once phase passes this level's limit, levels 2, 6 and 9 switch to their boss,
                // chosen by hitFlash 0, 1 or 2, and level 9 also removes all enemies. Other levels
                // start the chase to the results screen instead.
                if (phase > slotTimers[level] && !bossActive) {

                    if (level == 2 || level == 6 || level == 9) {
                        bossActive = true;

                        if (level == 2) {
                            hitFlash = 0;
                        } else if (level == 6) {
                            hitFlash = 1;
                        } else if (level == 9) {
                            hitFlash = 2;

                            for (int i = 0; i < 25; ++i) {
                                if (this.enemies[i].active) {
                                    this.enemies[i].active = false;
                                }
                            }
                        }
                    } else {
                        chasing = true;
                        clearActiveSlots();
                        resetPlayerState();
                    }
                }
                // boostOn takes one frame to act. It is set when the field is empty, and the next
                // frame advances phase and starts the next level.
                if (noEnemiesActive()) {
                    boostOn = true;
                }
            } else {
                phase++;
                startLevel();
                boostOn = false;
            }

            // Timers 6 and 7 are reset every frame while paused or while the player is down. New
            // spawn timers and waves are only started while play is live.
            if (paused2 || !player.active) {
                fireLock = true;
                inMenu = true;

                resetTimer(6);
                resetTimer(7);
            } else {
                if (this.spawnTypes[this.level] != 0) {
                    startTimer(this.spawnTypes[this.level], this.spawnDelays[this.level]);
                }

                if (this.waveTypes[this.level] != 0) {
                    this.startWave(this.waveTypes[this.level], this.waveDelays[this.level]);
                }
            }

            if (!player.active) {
                fireLock = true;
                inMenu = true;

                resetTimer(6);
                resetTimer(7);
                markDying();
            } else {
                if (player.active && !player.dying) {
                    if (!gameOver) {
                        resetDeath();
                    }
                }
            }
        }


        // Formation entry is skipped only while boss variant 0 is running.
        if (!bossActive || hitFlash != 0) {
            updateFormation();
        }
    }
}

private void endGame() {
    // bonusPending makes updateGame stop right after updateFrame, so nothing else moves once the
    // results are shown.
    bonusPending = true;
    resetPlayerState();
    this.resetState();

    this.playerName = padScore(this.score2);

    ((GameCanvas) screen).showResults();
}

private boolean noEnemiesActive() {
    for (int i = 0; i < 25; ++i) {
        if (this.enemies[i].active) {
            return false;
        }
    }

    return true;
}

/**
 * Moves a selection with wrap-around: with menuSize 4, down on 3 gives 0 and up on 0 gives 3. cols
 * 0 reads up and down, and 1 reads left and right. Any other cols value or key leaves the
 * selection unchanged.
 */
private byte cycleSelection(int menuSize, byte selection, int cols) {
    byte next;

    if (cols == 0) { // vertical navigation

        if (super.keyCode == GameCanvas.keyDown) {
            next = (byte) (selection + 1);

            if (next >= menuSize) {
                next = 0;
            }

            return next;
        } else if (super.keyCode == GameCanvas.keyUp) {
            next = (byte) (selection - 1);

            if (next < 0) {
                next = (byte) (menuSize - 1);
            }

            return next;
        }
    } else if (cols == 1) { // horizontal navigation

        if (super.inputMode == 2) { // the '6' and '4' keys also move right and left
            if (super.keyCode != 54 && super.keyCode != GameCanvas.keyRight) {
                if (super.keyCode != 52 && super.keyCode != GameCanvas.keyLeft) {

                    return selection;
                } else {

                    next = (byte) (selection - 1);

                    if (next < 0) {
                        next = (byte) (menuSize - 1);
                    }

                    return next;
                }
            } else {
                next = (byte) (selection + 1);

                if (next >= menuSize) {
                    next = 0;
                }

                return next;
            }
        } else if (super.keyCode == GameCanvas.keyRight) {
            next = (byte) (selection + 1);

            if (next >= menuSize) {
                next = 0;
            }

            return next;
        } else if (super.keyCode == GameCanvas.keyLeft) {

            next = (byte) (selection - 1);

            if (next < 0) {
                next = (byte) (menuSize - 1);
            }

            return next;
        }
    }


    return selection;
}

/**
 * Returns null when the store is empty or cannot be opened, and loadSettings treats that as a
 * first run. Only record id 1 is read. The store can be closed before the stream is used because
 * getRecord returns the bytes as a separate array.
 */
private static DataInputStream openRecordStream(String name) {
    DataInputStream in = null;

    try {
        RecordStore store = RecordStore.openRecordStore(name, true);

        if (store.getNumRecords() > 0) {
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }

        store.closeRecordStore();
    } catch (RecordStoreException e) {
        e.printStackTrace();
    }

    return in;
}

/**
 * Always targets record id 1: it is overwritten when any record exists and added otherwise, so the
 * store is expected to hold just that one record.
 */
private static void saveRecord(String name, byte[] data) {
    try {
        RecordStore store = RecordStore.openRecordStore(name, true);

        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }

        store.closeRecordStore();
    } catch (RecordStoreException e) {
        e.printStackTrace();
    }
}

/**
 * Field order here is the record format, and loadSettings reads the same sequence. A field can
 * only be added or moved by changing both places together. The high-score table is written twice,
 * once after the stats and once at the end, and both copies are read back.
 */
private void saveSettings() {
    try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream d = new DataOutputStream(baos);

        d.writeInt(this.frameCount); // Stats
        d.writeInt(this.gamesWon);
        d.writeInt(this.missCount);
        d.writeInt(this.combo);
        d.writeInt(this.bonusCount);
        d.writeInt(this.maxCombo);
        d.writeInt(this.hitCount);
        d.writeInt(this.levelsWon);
        d.writeInt(this.bestTimes2[1][2]);
        d.writeInt(this.bestTimes2[0][2]);
        for (int i = 0; i < 10; ++i) {
            d.writeUTF(this.highScoreNames[i]);
            d.writeInt(this.highScores[i][0]);
            d.writeInt(this.highScores[i][1]);
        }

        d.writeBoolean(this.gameActive); // Game
        d.writeBoolean(super.soundOn);
        d.writeBoolean(this.tutorialOn);
        d.writeByte(this.level);
        d.writeByte(this.lives);
        d.writeByte(this.continuesLeft);
        d.writeInt(this.score2);
        for (int i = 0; i < 6; ++i) {
            d.writeByte(this.achievements[i]);
        }
        for (int i = 0; i < 10; ++i) {
            d.writeUTF(this.highScoreNames[i]);
            d.writeInt(this.highScores[i][0]);
            d.writeInt(this.highScores[i][1]);
        }

        this.saveRecord("aotz_Settings", baos.toByteArray());

        baos.close();
        d.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
}

/**
 * Loads the single settings record. When none exists it fills in defaults and saves them at once,
 * so the record exists on the next start. highScoreNames and highScores must already hold ten
 * entries each, since both paths index into them.
 */
private void loadSettings() {
    DataInputStream in = this.openRecordStream("aotz_Settings");
    int tempscore = 1000000;

    if (in != null) {
        // A read failure is swallowed. Fields read before it keep the loaded values, later ones
        // keep whatever they held, and the stream is not closed.
        try {
            this.frameCount = in.readInt(); // Stats
            this.gamesWon = in.readInt();
            this.missCount = in.readInt();
            this.combo = in.readInt();
            this.bonusCount = in.readInt();
            this.maxCombo = in.readInt();
            this.hitCount = in.readInt();
            this.levelsWon = in.readInt();
            this.bestTimes2[1][2] = in.readInt();
            this.bestTimes2[0][2] = in.readInt();
            for (int i = 0; i < 10; ++i) {
                this.highScoreNames[i] = in.readUTF();
                this.highScores[i][0] = in.readInt();
                this.highScores[i][1] = in.readInt();
            }

            this.gameActive = in.readBoolean(); // Game
            super.soundOn = in.readBoolean();
            this.tutorialOn = in.readBoolean();
            this.level = in.readByte();
            this.lives = in.readByte();
            this.continuesLeft = in.readByte();
            this.score2 = in.readInt();
            this.achievements = new byte[6];
            for (int i = 0; i < 6; ++i) {
                this.achievements[i] = in.readByte();
            }
            for (int i = 0; i < 10; ++i) {
                this.highScoreNames[i] = in.readUTF();
                this.highScores[i][0] = in.readInt();
                this.highScores[i][1] = in.readInt();
            }

            in.close();
        } catch (IOException e) {

        }
    } else {
        this.frameCount = 0;
        this.gamesWon = 0;
        this.missCount = 0;
        this.combo = 0;
        this.bonusCount = 0;
        this.maxCombo = 0;
        this.hitCount = 0;
        this.levelsWon = 0;
        this.bestTimes2[1][2] = 0;
        this.bestTimes2[0][2] = 0;
        this.gameActive = false;
        super.soundOn = true;
        this.tutorialOn = true;
        this.level = 0;
        this.lives = 0;
        this.continuesLeft = 0;
        this.score2 = 0;
        this.achievements = new byte[6];

        for (int i = 0; i < 6; ++i) {
            this.achievements[i] = 0;
        }

        // The default table runs from 1000000 down in steps of 100000, so entry 0 gets 1000000 and
        // entry 9 gets 100000. The second column counts down from 10 to 1.
        for (int i = 0; i < 10; ++i) {
            this.highScoreNames[i] = "Player";
            this.highScores[i][0] = tempscore;
            this.highScores[i][1] = 10 - i;
            tempscore -= 100000;
        }

        this.saveSettings();
    }
}
}
