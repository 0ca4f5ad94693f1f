package unnamed;

import com.anino.framework.GameModel;

import javax.microedition.lcdui.Image;

/**
 * This class holds the game's menus, timers and per-level values. gameState picks the input
 * handling in updateState, and the screen number picks the setup in loadScreen.
 */
public final class GameWorld extends GameModel {
    public Board board;
    public byte tutorialIndex = -1;
    public short cellSize;
    public long[] lastTimes;             // currentTimeMillis at last reset
    public short[] rowOffsets;           // delay of each timer in milliseconds
    public boolean[] clearedFlags;       // true while the timer is running
    public boolean[] cleared;            // true when the timer restarts on its next check
    public boolean[] actionDone;
    public boolean paused2 = false;
    public boolean gameOver = false;
    private short tick = 0;
    private short[] spawnTable;
    public byte lives;
    public boolean facingRight = false;
    public byte stepState;
    public byte level;
    public byte shotState;
    public boolean bonusActive;
    public boolean boostOn;
    public boolean fireLock;
    public boolean waveReady;
    public boolean enemyNear;
    public boolean bossBattle;
    public boolean bonusPending;
    public boolean lifeLost;
    public boolean shotReady;
    public short[] spawnRowTimer;
    public long[] bestTimes;
    public short[] bonusValues;
    public short[] enemyHealth;
    public short[] enemySpeed;
    public short[] animFrames;
    public int fontLoaded = 0;
    public Sprite player;
    public Sprite[] enemies;
    public Sprite[] enemies2;
    public byte downKeyCode = 56;
    public byte downKeyAltCode = 60;
    public boolean debugMode = false;    // blocks updateState while a level loads
    public byte leftKey = 0;
    public byte downKey = 0;
    public byte cursorIndex = 0;
    public byte helpCursor = 0;
    public byte optionsCursor = 0;
    public String[] mainMenuItems = null;
    public String[] levelNames = null;
    public String[] helpItems = null;
    public String[] buttonLabels = null;
    public String[] controlsText = null;
    public String[] helpText = null;
    public String[] onlineText = null;
    public byte visibleLines = 2;
    public byte scrollOffset = 0;
    public byte pageIndex = 0;
    public boolean hasDoubleShot = false;
    public byte rowIndex = 0;
    public byte columnIndex = 0;
    public String playerName = "0000000";
    public int score2 = 0;
    public byte gameMode;
    private boolean firstRun = true;
    public int gamesWon = 0;
    public int hitCount = 0;
    public int levelsWon = 0;
    private byte startLives;
    public byte effectType;
    public byte bonusLevel;
    public boolean tutorialOn = true;
    public byte continuesLeft = 0;
    public String[] tutorialText = null;
    public byte[] achievements = {0, 0, 0, 0, 0, 0};
    public String stateName = "";
    public boolean gameActive = false;
    private boolean introPending = true;
    public byte energyLow = 70;
    private byte stepSize = 4;
    public Hud hud = null;
    public int highlight = 0;

    // Scrolls a text page of the given line count; back returns to the previous screen.
    private void handleUp(byte count) {
        // Up is keypad 2 (code 50) or Keys.KEY_UP, and down is keypad 8 (code 56) or
        // Keys.KEY_DOWN. scrollOffset stays in 0..count - visibleLines.
        if (super.keyCode != 50 && super.keyCode != Keys.KEY_UP) {
            if (super.keyCode != 56 && super.keyCode != Keys.KEY_DOWN) {
                if (isGameState()) {
                    setScreen(super.previousScreen);
                }
            } else if (scrollOffset < count - visibleLines) {
                scrollOffset++;
            }
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    // Scrolls a text page of the given line count; back leaves the text state.
    private void handleDown(byte count) {
        // This is the same scrolling as handleUp, but back changes state instead of returning to
        // the previous screen.
        if (super.keyCode != 50 && super.keyCode != Keys.KEY_UP) {
            if (super.keyCode != 56 && super.keyCode != Keys.KEY_DOWN) {
                if (isGameState()) {
                    // Back from state 21 returns to state 1, and from any other state to state 0.
                    changeState(gameState == 21 ? (byte) 1 : (byte) 0);
                }
            } else if (scrollOffset < count - visibleLines) {
                scrollOffset++;
            }
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    private void initMainMenu() {
        mainMenuItems    = new String[7];
        mainMenuItems[0] = "Continue";
        mainMenuItems[1] = texts[1];
        mainMenuItems[2] = texts[13];
        mainMenuItems[3] = texts[9];
        mainMenuItems[4] = texts[12];
        mainMenuItems[5] = texts[8];
        mainMenuItems[6] = texts[2];
    }

    public final void initPauseMenu() {
        levelNames = new String[4];
        levelNames[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
        levelNames[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
        levelNames[2] = texts[17];
        levelNames[3] = texts[15];
    }

    private void initHelpMenu() {
        helpItems    = new String[3];
        helpItems[0] = texts[16];
        helpItems[1] = texts[17];
        helpItems[2] = texts[18];
    }

    private void initOptionsMenu() {
        buttonLabels    = new String[3];
        buttonLabels[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
        buttonLabels[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
        buttonLabels[2] = texts[11];
    }

    // True when a confirm key was pressed.
    private boolean isMenuState() {
        // Keypad 5 (code 53) confirms, the same as select and fire.
        return (super.keyCode == Keys.KEY_SELECT || super.keyCode == Keys.KEY_FIRE || super.keyCode == 53);
    }

    // True when the back key was pressed.
    private boolean isGameState() {
        return (super.keyCode == Keys.KEY_BACK);
    }

    private void clearPause() {
        saveSettings();
        super.paused = false;
    }

    private void resetRound() {
        saveSettings();
        // Item 0 ("Continue") can be selected only while a game is active, so otherwise the cursor
        // starts on item 1.
        cursorIndex = gameActive ? (byte) 0 : (byte) 1;
        gameState  = 0;

        // Leaving a round while the player sprite is active costs 5 energy.
        if (player.active) {
            adjustEnergy((byte) -5);
        }
        setScreen(2);
    }

    private void startTutorial(byte levelIdx) {
        stateName     = "TUTORIAL";
        tutorialIndex = levelIdx;
        changeState((byte) 8);
        saveSettings();
    }

    public final void changeState(byte newState) {
        // Every state change drops the tutorial text and forces a full board redraw before the new
        // state's setup.
        tutorialText = null;
        board.dirty = true;
        board.redrawAll = true;
        switch (newState) {
            case 3:
                try {
                    // If loading fails, the exception is ignored and images[4] keeps whatever it
                    // held before.
                    super.images[4] = Image.createImage("/gameover.png");
                } catch (Exception ex) {
                }

                gameActive = false;
                saveSettings();
                board.frame = 0;
                break;
            case 6:
                // Level images and enemies are released before the win image is created.
                resetLevelData();

                try {
                    super.images[4] = Image.createImage("/win.png");
                } catch (Exception ex) {
                }

                gameActive = false;
                ++levelsWon;
                board.frame = 0;
                saveSettings();
                break;
            case 8:
                scrollOffset = 0;
                // The tutorial file is named by tutorialIndex, so index 3 reads "/tutorial3.txt".
                // Only its first line is wrapped, to 200 minus the margin on both sides (margin 10
                // gives 180).
                String[] lines = readLines("/tutorial" + tutorialIndex + ".txt");
                tutorialText = board.wrapText(lines[0], 200 - (board.margin << 1), fontLoaded);
                break;
            case 21:
                scrollOffset = 0;
                break;
            default:
                break;
        }

        gameState = newState;
    }

    /**
     * Releases the level's images and enemies before another screen is shown.
     */
    private void resetLevelData() {
        unloadPelsavex();
        releaseCommanderImages();
        unloadFxImages();
        unloadPhoenix();
        unloadUiImages();
        unloadSpriteImages();
        clearEnemies();
    }

    private void clearEnemies() {
        enemies  = null;
        enemies2 = null;
    }

    private void selectMainMenu() {
        cursorIndex = cycleSelection(mainMenuItems.length, cursorIndex, 1);
        // With no game active, item 0 is skipped. Left (keypad 4, code 52) from 0 wraps to the
        // last item, and right (keypad 6, code 54) moves to item 1.
        if (!gameActive && cursorIndex == 0 && (super.keyCode == 52 || super.keyCode == Keys.KEY_LEFT)) {
            cursorIndex = (byte) (mainMenuItems.length - 1);
        }
        if (!gameActive && cursorIndex == 0 && (super.keyCode == 54 || super.keyCode == Keys.KEY_RIGHT)) {
            cursorIndex = 1;
        }
        if (!isMenuState()) {
            return;
        }
        switch (cursorIndex) {
            case 0:
                setScreen(11);
                // The splash image is dropped before the level loads, and loadScreen(11) also
                // clears it.
                super.images[4] = null;
                break;
            case 1:
                if (gameActive) {
                    // With a game in progress, this item opens screen 28 instead of starting a new
                    // game directly.
                    setScreen(28);
                } else {
                    startNewGame();
                    setScreen(11);
                    super.images[4] = null;
                }
                break;
            case 2:
                optionsCursor = 0;
                setScreen(3);
                break;
            case 3:
                setScreen(13);
                break;
            case 4:
                helpCursor = 0;
                setScreen(4);
                break;
            case 5:
                setScreen(6);
                break;
            case 6:
                setScreen(5);
                break;
            default:
                break;
        }
    }

    private void selectOptionsMenu() {
        optionsCursor = cycleSelection(buttonLabels.length, optionsCursor, 0);
        // When not logged in, item 2 is skipped. Up (keypad 2) steps back to 1, and down (keypad
        // 8) wraps to (2 + 1) % 3 = 0.
        if (!hud.isLoggedIn() && optionsCursor == 2 && (super.keyCode == 50 || super.keyCode == Keys.KEY_UP)) {
            optionsCursor = 1;
        }
        if (!hud.isLoggedIn() && optionsCursor == 2 && (super.keyCode == 56 || super.keyCode == Keys.KEY_DOWN)) {
            optionsCursor = (byte) ((optionsCursor + 1) % buttonLabels.length);
        }
        if (isMenuState()) {
            switch (optionsCursor) {
                case 0:
                    super.soundOn = !super.soundOn;
                    buttonLabels[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
                    break;
                case 1:
                    tutorialOn = !tutorialOn;
                    buttonLabels[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
                    break;
                case 2:
                    if (hud.isLoggedIn()) {
                        hud.login = "";
                        optionsCursor = 0;
                        saveSettings();
                    }
                    break;
                default:
                    break;
            }
        } else
            switch (super.keyCode) {
                case 49:
                    optionsCursor = 0;
                    super.soundOn = !super.soundOn;
                    buttonLabels[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
                    break;
                case 50:
                    optionsCursor = 1;
                    tutorialOn = !tutorialOn;
                    buttonLabels[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
                    break;
                case 51:
                    if (hud.isLoggedIn()) {
                        hud.login = "";
                        optionsCursor = 0;
                        saveSettings();
                    }
                    break;
                default:
                    break;
            }
        if (isGameState()) {
            setScreen(2);
        }
    }

    private void selectHelpMenu() {
        helpCursor = cycleSelection(helpItems.length, helpCursor, 0);
        if (!isMenuState()) {
            switch (super.keyCode) {
                // Keypad 1 to 3 open the three help pages directly, the same as confirming items 0
                // to 2.
                case 49:
                    helpCursor = 0;
                    setScreen(20);
                    break;
                case 50:
                    helpCursor = 1;
                    setScreen(21);
                    break;
                case 51:
                    helpCursor = 2;
                    setScreen(22);
                    break;
                default:
                    break;
            }
        } else {
            switch (helpCursor) {
                case 0:
                    setScreen(20);
                    break;
                case 1:
                    setScreen(21);
                    break;
                case 2:
                    setScreen(22);
                    break;
                default:
                    break;
            }
        }
        if (isGameState()) {
            setScreen(2);
        }
    }

    private void goBack() {
        if (isMenuState()) {
            clearPause();
        } else if (isGameState()) {
            setScreen(super.previousScreen);
        }
    }

    private void startNewGame() {
        gameActive = true;
        level = 0;
        for (int i = 0; i < 6; i++) {
            achievements[i] = 0;
        }
        // Continues and lives both start from startLives.
        continuesLeft = startLives;
        lives = startLives;

        score2 = 0;
        // The padded text of the zero score replaces playerName.
        playerName = padScore(score2);
        saveSettings();
    }

    public final void loadScreen(int screen) {

        switch (screen) {
            case 0:
                return;
            case 1:
                try {
                    super.images[0] = Image.createImage("/logo.png");
                } catch (Exception ex) {
                }
                loadImages();
                if (super.soundOn) {
                    playSound(super.sounds[0]);
                }
                try {
                    super.images[4] = Image.createImage("/splash.png");
                } catch (Exception ex) {
                }
                return;
            case 2:
                resetLevelData();
                // The splash image is reloaded only when images[4] was cleared, for example by
                // starting or resuming a game.
                if (super.images[4] == null) {
                    try {
                        super.images[4] = Image.createImage("/splash.png");
                    } catch (Exception ex) {
                    }
                }
                board.reset();
                board.showScreen(2);
                initMainMenu();
                return;
            case 3:
                initOptionsMenu();
                board.dirty = true;
                return;
            case 4:
                super.images[4] = null;
                scrollOffset = 0;
                super.images[4] = null;
                initHelpMenu();
                board.dirty = true;
                onlineText = null;
                helpText = null;
                // The help and online text arrays are released just before this call.
                System.gc();
                break;
            case 6:
                scrollOffset = 0;
                board.showScreen(22);
                return;
            case 11:
                super.images[4] = null;
                // While this flag is set, updateState does nothing. It is cleared only after the
                // last load step below.
                debugMode = true;
                board.showScreen(11);
                // each step advances the loading progress out of 21
                setCursor((byte) 0, (byte) 21);
                // The steps run in this fixed order. Timers and the spawn table are built before
                // startLevel, and state 5 is entered only after the level is started. Progress
                // values 9 and 10 are reported back to back with no step between them.
                loadSprites();
                setCursor((byte) 1, (byte) 21);
                initGameVars();
                setCursor((byte) 2, (byte) 21);
                initPauseMenu();
                setCursor((byte) 3, (byte) 21);
                initTables();
                setCursor((byte) 4, (byte) 21);
                loadFxImages();
                setCursor((byte) 5, (byte) 21);
                loadCommanderImages();
                setCursor((byte) 6, (byte) 21);
                createPowerups();
                setCursor((byte) 7, (byte) 21);
                loadPhoenix();
                setCursor((byte) 8, (byte) 21);
                createPlayer();
                setCursor((byte) 9, (byte) 21);
                setCursor((byte) 10, (byte) 21);
                updatePlayerPosition();
                setCursor((byte) 11, (byte) 21);
                loadPelsavex();
                setCursor((byte) 12, (byte) 21);
                createDebris();
                setCursor((byte) 13, (byte) 21);
                createEnemies();
                setCursor((byte) 14, (byte) 21);
                loadUiImages();
                setCursor((byte) 15, (byte) 21);
                initTimers();
                setCursor((byte) 16, (byte) 21);
                initSpawnTable();
                setCursor((byte) 17, (byte) 21);
                layoutDebris();
                setCursor((byte) 18, (byte) 21);
                startLevel(level);
                setCursor((byte) 19, (byte) 21);
                changeState((byte) 5);
                setCursor((byte) 20, (byte) 21);
                // This counts every load of screen 11, including resuming with Continue.
                gamesWon++;
                saveSettings();
                setCursor((byte) 21, (byte) 21);
                debugMode = false;
                return;
            case 13:
                board.showScreen(13);
                return;
            case 20:
                helpText = board.wrapText("The Pelsavex come in 3 colors: Red, blue, and green. Kill the Pelsavex by shooting at them using the ammo of the same color. \nYou can perform Chain Kills by shooting at same colored Pelsavex in a vertical alignment. Shooting at a Zlogg with the wrong color will cause it to split and spawn a new random colored Zlogg. \nThere are 10 levels in the game. Destroy all the Zlogg waves that enter the screen to proceed to the next level. \nPower-ups will sometimes appear when you shoot at the Pelsavex. \n \nSPECTRUM SHOT- Eliminates same colored Pelsavex \n \nDEFENSE SHIELD- Makes ship indestructible \n \nSPEED BOOST- Makes ship move faster \n \nFUSION SERUM- Destroys Pelsavex regardless of color \n \nONE LIFE UP- Adds one life",
                        board.textWidth, 1);
                scrollOffset = 0;
                board.showScreen(22);
                return;
            case 21:
                scrollOffset = 0;
                board.showScreen(22);
                return;
            case 22:
                onlineText = board.wrapText("When the game ends with a High Score, you can connect online and upload your score to the Mobiplex WAP site. \nA login screen will appear if you are not connected to the server. \n",
                        board.textWidth, 1);
                scrollOffset = 0;
                board.showScreen(22);
                return;
            default:
                break;
        }
    }

    private void updateTimers() {
        // Only running timers are checked. Slot indexes run 0 to 16, matching the 17-element
        // arrays built in initTimers.
        for (byte i = 0; i < 17; ++i) {
            if (clearedFlags[i]) {
                checkTimer(i, rowOffsets[i]);
            }
        }
    }

    private void initTimers() {
        lastTimes = new long[17];
        rowOffsets = new short[17];
        cleared = new boolean[17];
        clearedFlags = new boolean[17];
        actionDone = new boolean[17];

        for (byte i = 0; i < 17; ++i) {
            clearedFlags[i] = false;
            // Every slot starts stopped but flagged to restart, so its first check records the
            // start time instead of firing.
            cleared[i] = true;
        }
    }

    private void startTimer(int index, short delay) {
        // Only the running flag and the delay are set here, not lastTimes or cleared. The delay
        // counts from the next check that sees the restart flag.
        clearedFlags[index] = true;
        rowOffsets[index] = delay;
    }

    private void resetTimer(int index) {
        clearedFlags[index] = false;
        rowOffsets[index] = 0;
        cleared[index] = true;
        actionDone[index] = true;
    }

    // Restarts the timer when flagged; otherwise flags it once the delay has passed.
    private boolean checkTimer(int index, int delay) {
        // A restart flag makes this check stamp the current time and return false. Later checks
        // return false until more than delay ms have passed, then return true once, and the check
        // after that restarts. With delay 500 and a stamp at 1000, a check at 1500 is still false
        // and one at 1501 is true.
        if (cleared[index]) {
            lastTimes[index] = System.currentTimeMillis();
            cleared[index] = false;
        } else if (System.currentTimeMillis() - lastTimes[index] > delay) {
            cleared[index] = true;
        }

        return cleared[index];
    }

    /**
     * Restores per-level gameplay variables to their starting values.
     */
    private void initGameVars() {
        // Integer division applies here: a 176-pixel board gives cells of 12.
        cellSize = (short) (Board.width / 14);

        stepState    = 0;
        bonusActive  = false;
        boostOn      = false;
        shotState    = 0;
        fireLock     = true;
        waveReady    = true;
        enemyNear    = true;
        gameOver     = false;
        bossBattle   = true;
        bonusPending = false;
        paused2      = true;
        shotReady    = true;

        bonusValues = new short[3];
        enemyHealth = new short[5];
        animFrames = new short[3];
        animFrames[0] = 0;
        animFrames[1] = 1;
        animFrames[2] = 2;
        enemySpeed = new short[30];
        bestTimes = new long[5];
        bonusPending = false;

        lifeLost = false;
        helpText = null;
        onlineText = null;
        tutorialText = null;
        initTimeLimits();
    }

    private void updateState() {
        // No state is handled while a level is loading.
        if (debugMode) {
            return;
        }
        switch (gameState) {
            case 0:
                if (!enemyNear) {
                    processInput();
                    return;
                }
                break;
            case 1:
                if (introPending) {
                    saveTimers();
                }
                handleMenuSelection();
                return;
            case 2:
                return;
            case 3:
                // Any key leaves game over. A logged-in player skips the high-score check.
                // Otherwise screen 27 is shown only when findHighScoreRank gives a rank other than
                // -1.
                if (super.keyCode != 0) {
                    resetRound();
                    resetLevelData();
                    if (hud.isLoggedIn()) {
                        attackPhase();
                        return;
                    }
                    highlight = 13;
                    if (findHighScoreRank() != -1) {
                        setScreen(27);
                    } else {
                        attackPhase();
                    }
                    super.images[4] = null;
                    return;
                }
                break;
            case 4:
                if (isMenuState()) {
                    resetRound();
                    return;
                }
                if (isGameState()) {
                    changeState((byte) 1);
                    return;
                }
                break;
            case 5:
                if (super.keyCode != 0) {
                    saveSettings();
                    changeState((byte) 0);
                    return;
                }
                break;
            case 6:
                // The win screen takes a key only after its animation has reached Board.lastFrame.
                // The level is raised before resetRound, so the save inside resetRound stores the
                // next level.
                if (board.frame == Board.lastFrame && super.keyCode != 0) {
                    ++level;
                    resetRound();
                    if (hud.isLoggedIn()) {
                        attackPhase();
                        return;
                    }
                    highlight = 13;
                    if (findHighScoreRank() != -1) {
                        setScreen(27);
                    } else {
                        attackPhase();
                    }
                    super.images[4] = null;
                    return;
                }
                break;
            case 7:
                if (isMenuState()) {
                    ++hitCount;
                    saveSettings();
                    startLevel(level);
                    if (!hasDoubleShot) {
                        // A continue is spent only when hasDoubleShot is false.
                        --continuesLeft;
                    }
                    player.visible = true;
                    lives = startLives;
                    lifeLost = false;
                    return;
                }
                if (isGameState()) {
                    setScreen(2);
                    // Backing out of state 7 restores lives but goes to the main menu instead of
                    // restarting the level.
                    lives = startLives;
                }
                break;
            case 8:
                if (isGameState()) {
                    changeState((byte) 0);
                    return;
                }
                break;
            case 21:
                // controlsText must be set before state 21 is reached. Its length is cast to byte,
                // so it must stay below 128 lines.
                handleDown((byte) controlsText.length);
                return;
            default:
                break;
        }
    }
}
