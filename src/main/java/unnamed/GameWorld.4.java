package unnamed;

import com.anino.framework.GameModel;
import java.util.Random;

public final class GameWorld extends GameModel {

    public GameCanvas canvas;
    public long[] lastTimes;
    public boolean[] clearedFlags;
    public boolean[] cleared;
    public boolean[] stateFlags;
    public byte[][] moveTable;
    private boolean paused = false;
    public boolean dying = false;
    public boolean paused2 = false;
    private boolean active = true;
    public boolean gameOver = false;
    private short cooldown2 = 0;
    private short[] enemySpawnX;
    private short[] enemySpawnY;
    public byte lives;
    public byte playerSpeed;
    public boolean facingRight = false;
    public byte boostCount = (byte) 0;
    public byte attackPhase2;
    public byte level;
    public byte phase;
    public boolean bonusActive;
    public boolean inMenu;
    public short slotTimers[];
    public byte hitFlash;
    public boolean bonusPending;
    public boolean bossActive;
    public boolean exploding;
    public short bulletX[];
    public long bestTimes[];
    public short bonusValues[];
    public Sprite player;
    public Sprite playerBullets[];
    public Sprite enemies[];
    public Sprite bullets[] = null;
    public Sprite boss;
    /**
     * This evaluates to 56.
     */
    public byte downKeyCode = -23 + 79;
    /**
     * This evaluates to 60.
     */
    public byte downKeyAltCode = -29 + 89;
    public byte bonusMultiplier = (byte) 0;
    public byte comboCount = (byte) 0;
    public byte leftKey = 0;
    public byte menuIndex = 0;
    public byte downKey = 0;
    public String levelNames[] = null;
    public byte pressCount = 0;
    public boolean cheatsEnabled = false;
    public boolean godMode = false;
    public boolean unlimitedContinues = false;
    public byte cheatProgress = (byte) 0;
    public byte animationFrame = (byte) 0;
    private boolean aimFixed = false;
    public byte aimAngle;
    public byte margin = 3;
    public String playerName = "0000000";
    public int score2 = 0;
    private boolean leftLatch = true;
    public byte difficulty;
    public boolean chasing = false;
    public boolean tutorialOn = true;
    public byte continuesLeft = 0;
    public byte energy = 70;
    public Sprite coins[];
    private byte attackPhase = 0x04;
    public Sprite exitDoor;
    public Sprite balloons[];
    public Sprite missiles[];
    private boolean autoFire = true;

    private void processInput()
    {

        // Returning here also freezes both cheat detectors, so no sequence advances during a
        // chase.
        if (chasing) // Cuando está en persecución, desactivador de input momentáneo.
        {
            return;

        }

        // Espera input de continuar en bonusos.
        if (bonusPending)
        {
            // 53 is accepted because fire keys are rewritten to 53 further down. That rewrite has
            // not run yet, so all three codes are tested here.
            if (keyCode == KeyCodes.FIRE || keyCode == KeyCodes.FIRE_ALT || keyCode == 53) // Continuar
            {
                nextLevel();
            }
            return;
        }


        // keyCode 0 means no key on this call and leaves the sequence where it is. Any other wrong
        // key sends it back to the first step.
        if (cheatsEnabled) // Detector secuencial de inputs de cheat.
        {
            switch (animationFrame)
            {
                case 0: // Espera la tecla '*'.
                    if (keyCode == 42)
                    {
                        animationFrame++;
                    }
                    else if (keyCode != 0)
                    {
                        animationFrame = 0;
                    }
                    break;

                // After the first key, codes 48 to 56 each apply one cheat and return the detector
                // to 0.
                case 1:

                    if (keyCode == 48)
                    {
                        endGame();
                        showMessage("Skip Level!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 49)
                    {
                        slotTimers[level] = (short) phase;
                        showMessage("Last Wave!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 50)
                    {
                        aimAngle = 1;
                        aimFixed = !aimFixed;
                        showMessage(aimFixed ? "More Power-Ups On!" : "More Power-Ups Off!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 51)
                    {
                        godMode = true;
                        showMessage("Unlimited Lives!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 52)
                    {
                        unlimitedContinues = true;
                        showMessage("Unlimited Continues!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 53)
                    {
                        score2 = 9999999;
                        playerName = padScore(score2);
                        showMessage("Points MAX!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 54)
                    {
                        score2 += 100000;
                        playerName = padScore(score2);
                        showMessage("Points + 100000!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 55)
                    {
                        continuesLeft = 0;
                        showMessage("Continue = 0!");
                        animationFrame = 0;
                    }
                    else if (keyCode == 56)
                    {
                        lives = 0;
                        showMessage("Lives = 0!");
                        animationFrame = 0;
                    }
                    else if (keyCode != 0)
                    {
                        animationFrame = 0;
                    }
                    break;
            }
        }

        // This runs whether or not cheats are on. Keys that advance the sequence still fall
        // through to normal handling below; only the final key returns early. One key can advance
        // both detectors in the same call.
        switch (cheatProgress)
        {
            case 0: // La secuencia 2-1-8-9 activa o desactiva los trucos.
                if (keyCode == 50)
                {
                    cheatProgress++;
                }
                else if (keyCode != 0)
                {
                    cheatProgress = 0;
                }
                break;

            case 1:
                if (keyCode == 49)
                {
                    cheatProgress++;
                }
                else if (keyCode != 0)
                {
                    cheatProgress = 0;
                }
                break;

            case 2:
                if (keyCode == 56)
                {
                    cheatProgress++;
                }
                else if (keyCode != 0)
                {
                    cheatProgress = 0;
                }
                break;

            case 3:
                if (keyCode == 57)
                {
                    // The message is chosen from the value before the toggle.
                    showMessage(!cheatsEnabled ? "Cheat Enabled!" : "Cheat Disabled!");
                    cheatsEnabled = !cheatsEnabled;
                    cheatProgress = (byte) 0;
                    return;
                }
                else if (keyCode != 0)
                {
                    cheatProgress = 0;
                }
                break;
        }

        if (isGameState())
        {
            menuIndex = (byte) 0;
            changeState((byte) 1);
            return;
        }

        // Fire, left and right are rewritten to 53, 52 and 54, so the switch treats them like the
        // number keys.
        if (keyCode == KeyCodes.FIRE || keyCode == KeyCodes.FIRE_ALT)
        {
            keyCode = 53;
        }
        else
        {
            if (keyCode == KeyCodes.LEFT)
            {
                keyCode = 52;
            }
            else if (keyCode == KeyCodes.RIGHT)
            {
                keyCode = 54;
            }
            else if (keyCode == KeyCodes.DOWN)
            {
                // Down and up cycle pressCount through 0, 1 and 2 with wrap. Down from 2 gives 0,
                // and up from 0 gives 2.
                pressCount = (byte) ((int) (pressCount + 1) % 3);
            }
            else if (keyCode == KeyCodes.UP)
            {
                pressCount = (byte) (pressCount <= 0 ? ((int) 2) : pressCount - 1);
            }
        }
        switch (keyCode)
        {
            // Each pair of codes sets slot 0, 1 or 2, remembers it in pressCount and fires at
            // once.
            case 49:
            case 55:
                pressCount = (byte) 0;
                firePlayerBullet((int) pressCount);
                return;

            case 50:
            case 56:
                pressCount = (byte) 1;
                firePlayerBullet((int) pressCount);
                return;

            case 51:
            case 57:
                pressCount = (byte) 2;
                firePlayerBullet((int) pressCount);
                return;

            case 52:
                launchPlayer((byte) 0, (byte) 1);
                return;

            case 53:
                // The player fires only while active, but respawnPlayer runs either way.
                if (player.active)
                {
                    firePlayerBullet((int) pressCount);
                }
                respawnPlayer();
                return;


            case 54:
                launchPlayer((byte) 0, (byte) 0);
                return;


            default:
                return;
        }
    }

    private void launchPlayer(byte i, byte direction)
    {
        // speedBoost doubles the speed, so 3 becomes 6. Any nonzero i then forces 1.
        playerSpeed = player.speedBoost ? ((byte) (player.speed * ((int) 2))) : player.speed;
        if (i != 0)
        {
            playerSpeed = (byte) 1;
        }
        player.moveState = (byte) 1;
        boostCount = (byte) 0;
        // Direction 1 sets facingRight. Code 52 passes 1 and code 54 passes 0.
        facingRight = direction == 1;
        player.direction = direction;
    }

    private void handleMenuSelection()
    {
        menuIndex = cycleSelection(levelNames.length, menuIndex, (byte) 0);

        // In menu state the highlighted item acts. Otherwise codes 49 to 52 pick items 0 to 3 and
        // act at once.
        if (isMenuState())
        {
            switch (menuIndex)
            {
                case 0:
                    super.settingEnabled = !super.settingEnabled;
                    // The label is rebuilt after the toggle so the menu shows the new value.
                    levelNames[0] = (new StringBuffer().append(texts[26]).append(": ").append(super.settingEnabled ? texts[27] : texts[28])).toString();
                    break;

                case 1:
                    tutorialOn = !tutorialOn;
                    levelNames[1] = (new StringBuffer().append("Tutorial: ").append(tutorialOn ? texts[27] : texts[28])).toString();
                    break;

                case 2:
                    changeState((byte) 21);
                    break;

                case 3:
                    changeState((byte) 4);
                    break;
            }

        }
        else
        {
            switch (keyCode)
            {
                case 49:
                    menuIndex = (byte) 0;
                    super.settingEnabled = !super.settingEnabled;
                    levelNames[0] = (new StringBuffer().append(texts[26]).append(": ").append(super.settingEnabled ? texts[27] : texts[28])).toString();
                    break;
                case 50:
                    menuIndex = (byte) 1;
                    tutorialOn = !tutorialOn;
                    levelNames[1] = (new StringBuffer().append("Tutorial: ").append(tutorialOn ? texts[27] : texts[28])).toString();
                    break;
                case 51:
                    menuIndex = (byte) 2;
                    changeState((byte) 21);
                    break;
                case 52:
                    menuIndex = (byte) 3;
                    changeState((byte) 4);
                    break;
            }

        }
        if (isGameState())
        {
            changeState((byte) 0);
        }
    }

    private void checkEnemyCollisions()
    {
        for (byte i = 0; i < 25; i++)
        {
            if (enemies[i].active && player.active)
            {
                checkEnemyContact(i);
            }
        }

    }

    private void checkShotCollisions(byte i)
    {
        for (byte j = 0; j < 25; j++)
        {
            // Testing playerBullets[i].active here means a bullet used up on one enemy hits no
            // later enemy. The loop covers 25 slots, so enemies needs at least 25 entries.
            if (enemies[j].active && playerBullets[i].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, enemies[j].x, enemies[j].y, enemies[j].width, enemies[j].height))
            {
                playerBullets[i].active = false;
                handleShotHit(j, i);
            }
        }

        if (bossActive)
        {
            if (hitFlash == 0)
            {
                // The boss body box starts a quarter width right of the boss's left edge. For
                // width 40 centered at x it spans x-10 to x+20. It starts a quarter height below y
                // but keeps the full height.
                if (rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, (boss.x - (boss.width >> 1)) + (boss.width / 4), boss.y + (boss.height / 4), boss.width - (boss.width / 4), boss.height))
                {
                    playerBullets[i].active = false;
                    updateReload((byte) 4);
                }
            }

            // hitFlash picks what is tested: 0 the boss body, 1 the 4 coins, 2 the 20 balloons,
            // the missiles and the exit door.
            if (hitFlash == 1)
            {
                for (byte j = 0; j < 4; j++)
                {
                    // The coin target is a zero-width line at the coin's horizontal center,
                    // running from its vertical center down one coin height. A bullet at x 10 with
                    // width 4 hits a line at x 12 but not one at x 14.
                    if (coins[j].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, coins[j].x + (coins[j].width >> 1), coins[j].y + (coins[j].height >> 1), 0, coins[j].height))
                    {
                        playerBullets[i].active = false;
                        if (coins[j].color == playerBullets[i].color)
                        {
                            fireTurret(j);
                        }
                        else if (player.shielded)
                        {
                            fireTurret(j);
                        }
                        else
                        {
                            launchUnit(j, true);
                        }

                    }
                }

            }
            if (hitFlash == 2)
            {
                for (byte j = 0; j < 20; j++)
                {
                    if (balloons[j].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, balloons[j].x, balloons[j].y, balloons[j].width, balloons[j].height))
                    {
                        playerBullets[i].active = false;
                        System.out.println((new StringBuffer().append("color ").append(playerBullets[i].color).append(" ")).append(balloons[j].color).toString());
                        if (playerBullets[i].color == balloons[j].color || player.shielded)
                        {
                            attackPhase2 = (byte) 0;
                            // A charged shot is passed as true to fireMissile and then spent.
                            if (player.weaponCharged)
                            {
                                fireMissile(j, true);
                                player.weaponCharged = false;
                            }
                            else
                            {
                                fireMissile(j, false);
                            }
                            advanceMultiplier();
                        }
                    }
                    // missiles is indexed with the balloon counter, so it needs at least 20
                    // entries.
                    if (missiles[j].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, missiles[j].x, missiles[j].y, missiles[j].width, missiles[j].height))
                    {
                        player.weaponCharged = false;
                        playerBullets[i].active = false;
                        collectMissile(j);
                        addScore();
                    }
                }

                // This returns early unless the door is hit. Even on a hit, the level ends only
                // while attackPhase is 4.
                if (!rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, exitDoor.x, exitDoor.y, exitDoor.width, exitDoor.height))
                {
                    return;
                }
                player.weaponCharged = false;
                playerBullets[i].active = false;
                if (attackPhase == 4)
                {
                    finishLevel();
                }
            }
        }

    }

    private void resetPlayerState()
    {
        // This must run before the next line clears speedBoost, because the check reads that flag.
        if (player.speedBoost)
        {
            resetAction((byte) -5);
        }
        player.invincible = player.speedBoost = player.shielded = player.weaponCharged = false;
        resetFlags();
    }

    private void checkTrapCollision(byte i)
    {
        if (player.active && !player.untouchable)
        {
            // The player box is centered on player.x and inset by margin on each side. With margin
            // 3 and width 20 it runs from x-7 to x+7. The trap box is shifted 2 pixels left.
            if (rectsOverlap(bullets[i].x - 2, bullets[i].y, bullets[i].width, bullets[i].height, (player.x - (player.width >> 1)) + margin, player.y + margin, player.width - (margin << 1), player.height - (margin << 1)))
            {
                // The trap bullet is used up whether or not the player is invincible.
                bullets[i].active = false;
                if (!player.invincible)
                {
                    player.active = false;
                    canvas.chaseFlag = true;
                    resetPlayerState();
                    activateSlot((byte) 29, player.x, (short) (GameCanvas.screenHeight - 63));
                }
            }
        }
    }

// Verifica si un enemigo colisiona con el jugador.
    private void checkEnemyContact(byte i)
    {
        if (player.active && enemies[i].active && !player.untouchable)
        {
            // Only the top half of the enemy counts. Height 15 gives 15 - 7 = 8 rows.
            if (rectsOverlap(enemies[i].x - (enemies[i].width >> 1), enemies[i].y, enemies[i].width, enemies[i].height - (enemies[i].height >> 1), (player.x - (player.width >> 1)) + margin, player.y + margin, player.width - (margin << 1), player.height - (margin << 1)))
            {
                // The enemy is struck even when the player is invincible; invincibility only skips
                // the death branch.
                strikeUnit(i, false, false);
                if (!player.invincible)
                {
                    player.active = false;
                    canvas.chaseFlag = true;
                    resetPlayerState();
                    activateSlot((byte) 25, player.x, player.y);
                }
            }
        }
    }

// Maneja el resultado de un disparo contra un enemigo.
    private void handleShotHit(byte i, byte j)
    {
        if (playerBullets[j].color == enemies[i].color)
        {
            if (!bossActive)
            {
                attackPhase2 = 0;
                strikeUnit(i, player.weaponCharged, true);
                advanceMultiplier();
            }
            else
            {
                if (hitFlash == 0)
                {
                    // This passes the enemy index, while a hit on the boss body passes 4.
                    updateReload(i);
                }
                if (hitFlash == 1)
                {
                    attackPhase2 = 0;
                    strikeUnit(i, player.weaponCharged, true);
                    advanceMultiplier();
                }
            }
        }
        else if (!bossActive)
        {
            if (player.shielded)
            {
                strikeUnit(i, false, false);
            }
            else
            {
                dropUnit(i);
            }
        }
        else
        {
            if (hitFlash == 0)
            {
                if (player.shielded)
                {
                    updateReload(i);
                }
                else
                {
                    relocateUnit(i);
                }
            }

            if (hitFlash == 1)
            {
                if (player.shielded)
                {
                    strikeUnit(i, false, false);
                }
                else
                {
                    launchUnit(i,false);
                }
            }
        }

        // This runs on every path after strikeUnit has read the flag, so a charged shot is spent
        // on one hit, even a mismatched one.
        if (player.weaponCharged) // Descarga el disparo especial si estaba cargado.
        {
            player.weaponCharged = false;
        }
    }

    /**
     * Every comparison is strict, so rects that only touch edges do not overlap. A zero-width rect
     * still overlaps when its x lies strictly inside the other span, and the coin test depends on
     * that.
     */
    private static boolean rectsOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        return i + k > i1 && j + l > j1 && i < i1 + k1 && j < j1 + l1;
    }

// Activa el booster que evita que el jugador muera al ser golpeado.
    private void freezePlayer()
    {
        player.invincible = true;
    }

    // Activa el booster que duplica la velocidad del jugador.
    private void enableFlight()
    {
        player.speedBoost = true;
    }

    // Activa el booster con el que los disparos afectan a cualquier color.
    private void enableShield()
    {
        player.shielded = true;
    }


    /**
     * Carga el disparo especial del jugador.
     */
    private void enableWeapon()
    {
        player.weaponCharged = true;
    }

    /**
     * Termina tras 3 segundos el estado en el que el jugador no choca con
     * enemigos.
     */
    private void updateBonusTimer()
    {
        if (player.untouchable)
        {
            // cleared[8] true means the timer has not started. The first call with the flag on
            // records the start and returns, so the 3000 ms count from that call, not from when
            // untouchable was set. Expiry sets the flag back to true so the next activation
            // restarts the timer.
            if (cleared[8])
            {
                lastTimes[8] = System.currentTimeMillis();
                cleared[8] = false;
                return;
            }

            if (System.currentTimeMillis() - lastTimes[8] > 3000L)
            {
                cleared[8] = true;
                player.untouchable = false;
                // This only has an effect when paused2 is set.
                resetDeath();
            }
        }
    }

    /**
     * Temporizador de congelacion usa bestTimes[2]
     */
    private void updateFreezeTimer()
    {
        if (player.invincible)
        {
            // This uses the same start-on-first-call pattern on slot 4.
            if (cleared[4])
            {
                lastTimes[4] = System.currentTimeMillis();
                cleared[4] = false;
                return;
            }
            if (System.currentTimeMillis() - lastTimes[4] > bestTimes[2])
            {
                cleared[4] = true;
                player.invincible = false;
            }
        }
    }

    /**
     * Temporizador del booster de velocidad. Usa bestTimes[1]
     */
    private void updateFlightTimer()
    {
        if (player.speedBoost)
        {
            // This uses the same start-on-first-call pattern on slot 3. Expiry also undoes the
            // speed action, as resetPlayerState does.
            if (cleared[3])
            {
                lastTimes[3] = System.currentTimeMillis();
                cleared[3] = false;
                return;
            }

            if (System.currentTimeMillis() - lastTimes[3] > bestTimes[1])
            {
                cleared[3] = true;
                player.speedBoost = false;
                resetAction((byte) -5);
            }
        }
    }

    /**
     * Temporizador que activa y desactiva el escudo. Shield usa bestTimes[0]
     */
    private void updateShieldTimer()
    {
        if (player.shielded)
        {
            // This uses the same start-on-first-call pattern on slot 2.
            if (cleared[2])
            {
                lastTimes[2] = System.currentTimeMillis();
                cleared[2] = false;
                return;
            }

            if (System.currentTimeMillis() - lastTimes[2] > bestTimes[0])
            {
                cleared[2] = true;
                player.shielded = false;
            }

        }
    }

    private void markDying()
    {
        dying = true;
    }

    private void updateDeath()
    {
        if (dying && paused)
        {
            paused2 = true;
        }
        if (cleared[0] && !paused2)
        {
            triggerAutoFire();
        }
    }

    private void resetDeath()
    {
        if (paused2)
        {
            paused2 = false;
            dying = false;
            cooldown2 = 0;
            active = true;
        }
    }

    /**
     * Crea la tabla de 5 grupos de movimiento: el primer elemento es el id del
     * grupo (i * 2) y el segundo empieza en 2.
     */
    private void initSpawnTable()
    {
        // Row ids come out as 0, 2, 4, 6, 8 and each second entry is 2. This must run before
        // resetSpawnTable, which only rewrites existing rows.
        this.moveTable = new byte[5][];
        for (byte i = 0; i < 5; i++)
        {
            this.moveTable[i] = new byte[2];
            this.moveTable[i][0] = (byte) (i * 2);
            this.moveTable[i][1] = 2;
        }

    }

    private void resetSpawnTable()
    {
        for (byte i = 0; i < 5; i++)
        {
            this.moveTable[i][0] = (byte) (i * 2);
            this.moveTable[i][1] = 2;
        }

    }

    /**
     * Número pseudoaleatorio entre 0 y j - 1, sembrado con la hora actual.
     */
    private static int randomMod(int i, int j)
    {
        // The seed is the current time plus i + 3j, so equal arguments within the same millisecond
        // give the same result. j must not be 0. For j = 5 the usual range is 0 to 4.
        return Math.abs(new Random(System.currentTimeMillis() + (i + (j * 3))).nextInt()) % j;
    }

    /**
     * Función de spawn de enemigos controlada por el temporizador 6.
     *
     * @param count cantidad de enemigos
     * @param rangeValue intervalo del temporizador de spawn
     */
    private void spawnEnemies(byte count, short rangeValue)
    {
        // While inMenu is true, the next cleared tick only clears it and spawns nothing. Slots are
        // always filled from 0 to count - 1.
        startTimer(6, rangeValue);
        if (cleared[6])
        {
            if (inMenu)
            {
                inMenu = false;
            }
            else
            {
                for (byte j = 0; j < count; j++)
                {
                    initSlot(j);
                }
            }
        }
        if (!clearedFlags[6])
        {
            inMenu = true;
        }
    }

    /**
     * Prepara el nivel: reinicia estados y coloca a los enemigos desplazados un
     * ancho de pantalla según su grupo.
     */
    private void startLevel()
    {
        short[] enemyX = new short[25];
        paused2 = true;
        gameOver = true;
        active = true;
        cooldown2 = 0;
        // Group ids must be reset before the comparisons below.
        resetSpawnTable();
        layoutDebris();

        for (byte i = 0; i < 25; i++)
        {
            // Only the first 20 slots are randomized and activated. Slots 20 to 24 keep their
            // state but are still placed.
            if (i < 20)
            {
                randomizeSlot(i);
                enemies[i].active = true;
            }

            // Groups 2 and 6 start one screen width to the right, groups 4 and 8 one width to the
            // left, and group 0 stays put. With width 240, group 4 at x 50 moves to -190 and
            // placeEnemy gets 50.
            if (moveTable[1][0] == enemies[i].group)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x += GameCanvas.screenWidth;
            }
            if (moveTable[2][0] == enemies[i].group)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x -= GameCanvas.screenWidth;
            }
            if (moveTable[3][0] == enemies[i].group)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x += GameCanvas.screenWidth;
            }
            if (moveTable[4][0] == enemies[i].group)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x -= GameCanvas.screenWidth;
            }
            // Enemies outside the shifted groups pass the array's default 0 as x.
            placeEnemy(i, enemyX[i], enemies[i].y);
        }
    }

}
