/*
 * Runs a MIDP colour-matching shooter: screen and menu input, level loading, the per-frame play
 * loop, saved settings and network requests through hud. tickState and updateFrame both switch on
 * the inherited screen number state, and inside screen 11 updateState uses gameState to pick play,
 * pause, intro, game over, win, continue or tutorial handling. A play frame goes from updateGame
 * through the ship, shots, items, timers and enemies, then into either the wave logic or the
 * squad, turret or tank stage that bossType selects for levels 2, 6 and 9. These parts share
 * seventeen millisecond timers held in parallel arrays, the 25 enemy slots and the moveTable grid,
 * so allocateArrays, initTimers and createFormationRows must run before any level code.
 * Statistics, settings and high scores go to one record-store record, which is written and read in
 * a fixed order.
 */
package unnamed;

import com.anino.framework.GameModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


/**
 * This class holds the game's menus, timers and per-level values. gameState picks the input
 * handling in updateState, and the screen number picks the setup in loadScreen.
 * Game model for the squad, turret-defense and tank stages: unit setup,
 * spawning, key timers and the per-frame updates of each stage.
 */
public final class GameWorld extends GameModel {

   
    // Screen
    public GameScreen screen;
    /**
     * Picks which tutorial file changeState(8) loads, "/tutorial" + this id + ".txt".
     * startTutorial sets it to ids 0 to 5, and it stays -1 until the first tutorial opens.
     */
    public byte tutorialIndex = -1; 
    /**
     * Base points for one scoring hit. addScore adds it once, and for a chain of two or more
     * advanceMultiplier adds it times chainKills times chainMultiplier.
     */
    public int   pointsPerHit = 500;
    /**
     * Stamped when the startup flow enters screen 1. tickState moves on to screen 7 once more than
     * 2000 ms have passed since this time.
     */
    public long  startTime;
    /**
     * Horizontal grid step of the enemy formation. A cell at column c has x = c * cellSize +
     * cellSize. initGameVars sets it from the screen width.
     */
    public short cellSize;

    /**
     * Used only by randomInt. randomMod builds a fresh time-seeded Random on every call instead.
     */
    private Random random=new Random(System.currentTimeMillis());
    /**
     * Start time in ms of each of the 17 timers. checkTimer stamps it on the check after cleared
     * is set, and restoreTimers moves it back after a pause.
     */
    public long[] timerStarts;
    /**
     * Period in ms of each timer. startTimer writes it and updateTimers passes it to checkTimer;
     * resetTimer sets it back to 0.
     */
    public short[]   timerDelays;
    /**
     * updateTimers polls only timers with this flag set. startTimer sets it on every frame a
     * handler runs, and resetTimer and resetFlags clear it.
     */
    public boolean[] timerRunning;
    /**
     * True means the next check starts a new period. checkTimer also sets it when the period has
     * run out, so for the rest of that frame handlers read it as "period ended".
     */
    public boolean[] cleared;
    /**
     * One-shot latch for the timers whose handlers act once per period (12, 13, 14 and 16). The
     * action needs cleared to be set while this flag is false. The flag goes back to true whenever
     * the timer is stopped, so the first cleared tick after a restart only arms the action.
     */
    public boolean[] actionDone;
	/**
	 * Five formation rows. [r][0] is the row id that enemies store in row (0, 2, 4, 6, 8). [r][1]
	 * is the row's current column offset, which the sway shifts and which free-cell scans use as
	 * their start.
	 */
	public byte[][] moveTable;

    /**
     * True when every row offset equals 2. updateDeath freezes the formation only at that point,
     * so the rows always stop aligned.
     */
    private boolean rowsCentered = false;
    /**
     * Set by markDying while the ship is down. Together with rowsCentered it sets formationHeld.
     */
    public boolean dying = false;
    /**
     * While true, the sway stops, wave shots and dives are held, enemy move speed doubles, and the
     * ship can shoot only while a stage boss is active.
     */
    public boolean formationHeld = false;
    /**
     * After a restart, the first two sway steps use toggleRowPhase; from then on swayFormation
     * uses updateRowBlink.
     */
    private boolean swayOpening = true;
    public boolean enteringFormation = false;
	/**
	 * Counts sway steps: 0 to 1 during the opening, then 0 to 7, where steps 0 to 3 and steps 4 to
	 * 7 shift the rows in opposite directions.
	 */
	private short swayStep = 0;
    /**
     * Home x of each slot, saved by layoutEnemies before an entry moves the enemies off screen.
     * updateFormation steers them back to these positions.
     */
    private short[] formationX;
    private short[] formationY;
    /**
     * Lives in stock. respawnPlayer spends one, gainLife adds one, and a continue resets the count
     * to startLives.
     */
    public byte lives;
    /**
     * Pixels movePlayer moves the ship per frame. startPlayerMove sets it and resetPlayer zeroes
     * it.
     */
    public byte playerSpeed;
    /**
     * Rest height of the ship, set by placePlayer. The level exit lifts off only from this height.
     */
    public short playerHomeY;
    public boolean facingLeft = false;
    /**
     * During the level exit, true while the ship slides toward the centre. The first centred frame
     * resets the ship and clears this flag.
     */
    private boolean movingToCentre = false;
    public byte playerAnimStep = 0;
    /**
     * Length of the current kill chain. Each same-colour hit sets it to 0 before killing, then
     * killEnemy or popBalloon raise it once per enemy killed. A cascade of four therefore leaves 4
     * for advanceMultiplier.
     */
    public byte chainKills;
    /**
     * Score of the current level only. startLevel zeroes it, and unlike totalScore it has no cap.
     */
    public int score;
    /**
     * Zero-based index into the per-level arrays. startLevel loads file number level + 1, and
     * levels 2, 6 and 9 end in a stage fight.
     */
    public byte level;
    /**
     * Height the ship climbs back to during an entry, taken from its position when the entry
     * begins.
     */
    private short entryTargetY;
    /**
     * Current wave of the level. Once it exceeds waveCounts[level], the level moves on to its
     * stage fight or its exit.
     */
    public byte waveNumber;
    /**
     * firstWaveStarted makes the first frame of a level lay out wave 1. waveCleared carries the
     * empty-field signal over to the next frame.
     */
    public boolean firstWaveStarted;
    public boolean waveCleared;
    /**
     * Each flag, while set, swallows the next period end of its spawn timer (7 for dives, 6 for
     * shots), so fire never begins the instant play resumes.
     */
    public boolean skipNextDive;
    public boolean skipNextShots;
    /**
     * playerEntering blocks input and runs updatePlayerEntry. playerEntryPending marks that the
     * entry has not yet moved the ship to the bottom.
     */
    public boolean playerEntering;
    public boolean playerEntryPending;
    /**
     * Per-level tables filled by loadLevel and indexed by level: shots per volley and their
     * interval in ms, divers per wave and their interval, and the number of waves before the level
     * ends.
     */
    public byte[] shotCounts;
public short[] shotIntervals;
public byte[] diverCounts;
public short[] diveIntervals;
public short[] waveCounts;
/**
 * allowedItems[level][k] says whether item kind k (0 to 4) may drop on that level. dropItem checks
 * it after remapping the kind.
 */
public boolean[][] allowedItems;
    /**
     * Which stage fight runs: 0 is the squad and boss of level 2, 1 the turrets of level 6, 2 the
     * tank of level 9.
     */
    public byte bossType;
    /**
     * True while the level results are up. updateGame then stops after input handling, and
     * processInput waits for a confirm key to call nextLevel.
     */
    public boolean showingResults;
    public boolean bossActive;
    /**
     * True until the current stage's init...IfNeeded method has built its sprites.
     * checkShotCollisions skips the stage targets while it is set.
     */
    public boolean bossSetupPending;
    /**
     * Remaining health of the squad boss, starting at 100.
     */
    public   short bossHealth;
/**
 * Remaining hits of squad units 0 to 3, each starting at 3.
 */
public short[] unitHealth;
    /**
     * Power-up lengths in ms: [0] fusion serum, [1] speed boost, [2] defense shield, as read by
     * their updaters.
     */
    public long[] powerUpDurations;
    /**
     * Current frame index of each looping animation. Each is advanced and wrapped against the
     * sequence lengths in animTables.
     */
    public short[] enemyAnimFrames;
    public short[] fxAnimFrames;
    public short[] explosionFrames;
    public short[] decorAnimFrames;
    /**
     * An animation counter that also serves as a seed for randomMod in the tank stage, as
     * fxSeedFrame does.
     */
    public short tankAnimFrame;
    public short fxSeedFrame;
    /**
     * Call counter for advanceAnimations, running 0 to 5.
     */
    public   byte animTick;
    public   Image[] zloggImages = null;
    public   Image[] phoenixImages = null;
    public   Image[] fxImages = null;
    public   Image[] powerupImages = null;
    public   Image[] meteoriteImages = null;
    public   Image[] nebulaImages = null;
    public   Image[] asteroidImages = null;
    public   Image[] skImages = null;

	/**
	 * Ad images: [0] for the main menu, [1] for the in-game intro. loadAdImage loads them from the
	 * record store or from bundled files.
	 */
	public Image[] adImages = null;
    /**
     * Seven-digit zero-padded text of score, rebuilt through padScore whenever score changes.
     */
    public String levelScoreText = "0000000";
    /**
     * Font line height, set by loadFont. charWidth is one character cell (a sixteenth of the
     * strip) and charSpacing the gap between characters.
     */
    public int fontHeight = 0;
    public int charWidth =  0;
    public int charSpacing =  0;
    public Sprite player;
    /**
     * Three player shot slots, one per colour; slot i has frame, variant and colour i.
     */
    public Sprite[] playerBullets;
    /**
     * Five falling item slots. An item's kind picks the power-up applied on pickup.
     */
    public Sprite[] items;
    /**
     * 25 enemy slots. The squad stage uses slots 0 to 3 as its units, and the turret stage
     * launches units into slots 10 to 19.
     */
    public Sprite[] enemies;
    /**
     * Eight enemy shot slots. Regular volleys fill slots 0 to count - 1, and the squad boss uses
     * slots 4 to 7.
     */
    public Sprite[] bullets = null;
    /**
     * 30 explosion slots. Slots 0 to 24 belong to the enemy of the same index, 25 and 29 mark
     * player deaths, and 26 to 29 hold stage and boss blasts.
     */
    public Sprite[] explosions;
    public Sprite boss;

    /**
     * Background star rows built by buildTable: x, y and step per tick, then fixed values.
     */
    public short[][] starTable = null;

    /**
     * Copied into columns 5 and 6 of each star row by initLevelData.
     */
    public byte   difficulty2 = 1;
    public byte   stageIndex = 1;
    /**
     * Background layers built by buildTable. Column 7 of each row is the per-row delay counter
     * that their update methods use.
     */
    public short[][] asteroidTable = null;
    public short[][] meteoriteTable = null;
    public short[][] nebulaTable = null;
    
    /**
     * Copied into column 6 of the asteroid and meteorite rows. Their updates use that column as
     * the distance above the top where a row restarts.
     */
    public byte   fireDelay = 20;
    public byte   maxFireDelay = 20;
    /**
     * Used by createNebulas and updateNebulas as the nebula x offset, and stored in columns 5 and
     * 6 of the nebula row. Column 6 sets where a nebula restarts above the top.
     */
    public byte downKeyCode = 56;
    public byte downKeyAltCode = 60;
    /**
     * True while loadScreen(11) builds a level; updateState ignores input until it ends.
     */
    public boolean levelLoading = false;
	/**
	 * Current step and step count of level loading, set by setLoadProgress for the loading
	 * display.
	 */
	public byte loadStep = 0;
	public byte loadStepCount = 0;
	/**
	 * Y of the level intro sign. startLevel resets it to -31 and updateLevelSign raises it one
	 * pixel per tick.
	 */
	public short levelSignY = -31;
    /**
     * Selected entries of the main, pause, help and options menus.
     */
    public byte mainMenuIndex = 0;
    public byte pauseMenuIndex = 0;
    public  byte    helpMenuIndex = 0;
    public byte optionsMenuIndex = 0;
    
    /**
     * Menu and text lines shown by the screen. The init methods rebuild the menu arrays from
     * texts.
     */
    public String[] mainMenuItems = null;
    public String[] pauseMenuItems = null;
    public String[]   arrowStrings = null;
    public  String[] boostText = null;
    public String[] controlsText = null;
    public String[] fireText = null;
	public String[] helpText = null;
    public String[] creditLines = null;
    /**
     * Set by runPhaseTimer when the tank enters phase 1, so that updateBeam places the beam once.
     */
    public boolean    beamPhaseStart = true;
    /**
     * scrollLine is the first text line shown. The scroll handlers keep it between 0 and the line
     * count minus visibleLines.
     */
    public byte visibleLines = 2;
    public byte scrollLine = 0;
    /**
     * Colour of the pickup ring, chosen per item kind in applyPowerUp.
     */
    public int     ringColor = 16777215;
    /**
     * Colour slot 0 to 2 of the next shot. Keys 1/7, 2/8 and 3/9 set it directly, and up and down
     * cycle it.
     */
    public byte shotColor = 0;
    /**
     * Cheat state. cheatProgress counts the 2-1-8-9 toggle sequence, cheatKeyStep the
     * '*'-then-digit command, and godMode and unlimitedContinues hold the two lasting cheats.
     */
    public boolean cheatsEnabled = false;
    public boolean godMode = false;
    public boolean unlimitedContinues = false;
    public byte    cheatProgress = 0;
	public byte cheatKeyStep = 0;
    /**
     * When true, rollItemDrop reuses dropRoll instead of rolling again; the cheat that sets it
     * also sets dropRoll to 1.
     */
    private boolean morePowerUps = false;

    /**
     * Last drop roll, 0 to 99, compared with the per-kind ceilings in rollItemDrop.
     */
    public byte dropRoll;
    /**
     * Height of the UI atlas image, read in loadUiImages right after the atlas loads.
     */
    public short uiHeight;
    /**
     * Margin removed from each side of the ship's box in the contact tests, which makes hits more
     * forgiving.
     */
    public byte hitInset = 3;
    /**
     * Score across the whole game and its padded text. It is capped at 9999999 and saved with the
     * settings.
     */
    public String totalScoreText = "0000000";
	public int totalScore = 0;
   
    /**
     * Frame of the boss animation, advanced by advanceAnimation.
     */
    public byte      bossAnimFrame;
/**
 * Squad unit left without a shield by cycleUnitShields; it also seeds the next roll.
 */
private byte unshieldedUnit = 0;
    /**
     * One-shot latch for timer 10, shared by runSquadTimer and runStageEndTimer.
     */
    private boolean leftLatch = true;
    /**
     * One-shot latch for timer 11 in runBossShotTimer.
     */
    private boolean firstFrame =  true;
/**
 * Play statistics, saved with the settings and sent by buildScoreRecord. A successful upload
 * zeroes them through resetStats.
 */
public int launchCount = 0;
    public int gamesStarted = 0;
public int scoringHits = 0;
public int livesCollected = 0;
public int livesLost = 0;
public int powerUpsCollected = 0;
    public int continuesUsed = 0;
    public int gamesCompleted = 0;
	/**
	 * Starting lives and speed from /global.gdt. startLives also seeds continues. startSpeed sets
	 * the speed of enemy shots and tank hazards, and twice its value is the ship speed.
	 */
	private byte startLives;

    private byte     startSpeed;
    
    /**
     * Per-level background settings from loadLevel: counts, speeds and per-row delays of the star,
     * asteroid, meteorite and nebula layers.
     */
    public byte starCount;
    public byte starSpeed;
    public byte    asteroidCount;
    public byte    asteroidDelay;
    public byte    meteoriteCount;
    public byte    meteoriteSpeed;
    public byte    meteoriteDelay;
    public byte    nebulaCount;
    
    public byte    nebulaDelay;
    /**
     * True while the ship flies off at the end of a level. Enemy shots stop hitting and input is
     * ignored until endLevel runs.
     */
    public boolean exitingLevel = false;
    /**
     * Whether tutorials are shown. The options and pause menus toggle it, and it is saved.
     */
    public boolean tutorialOn = true;
 
    /**
     * Continues left. The continue prompt spends one unless unlimitedContinues is set.
     */
    public byte continuesLeft = 0;
	/**
	 * Set when a player chose to go online with a new high score. The score is stored once the
	 * login is confirmed or the form is left.
	 */
	public boolean scoreAwaitingLogin = false;
    /**
     * High-score table of ten entries, highest first. highScores[i][0] is the score and
     * highScores[i][1] the level reached.
     */
    public String[] highScoreNames = null;
    public int[][] highScores = null;
    /**
     * Name entry state: typedName is the text, newScoreRank is the slot it goes to, and
     * enteringName says the high-score screen is taking letters.
     */
    public String  typedName = "";
    public int newScoreRank=-1;
    public boolean    enteringName=false;
    public   String[] tutorialLines = null;
    /**
     * One flag per tutorial id 0 to 5, set once that tutorial has been shown in this game.
     * startNewGame clears them.
     */
    public byte[] tutorialsShown=new byte[]{0,0,0,0,0,0};
    public String    stateName="";
    public boolean isFirstRun=false;
    /**
     * True while a saved game can be continued. It drives the Continue entry, and game over and
     * win clear it.
     */
    public boolean gameActive = false;
    /**
     * Step 1 to 4 of the chain bonus; the hint shows it plus one.
     */
    public int  chainMultiplier = 0;
    private byte bossAnimTick;

    /**
     * Elapsed ms of the shield, serum and boost timers at the moment of pausing, filled by
     * saveTimers.
     */
    private short[] savedTimers;
	/**
	 * False between saveTimers and restoreTimers, so a pause freezes the power-up timers only
	 * once.
	 */
	private boolean powerUpTimersRunning = true;
    /**
     * Counts frames so the squad boss sways one pixel every third frame.
     */
    private byte bossTicks=0;
    /**
     * Shared toggle that alternates random seeds in randomizeColor, spawnBalloon, spawnBomb and
     * spawnMissiles; every call flips it.
     */
    private boolean flip;
    private short checkpointX;
    public byte turretBaseY = 30;
    /**
     * How far the stage scenery is raised, 0 to 70. Stages start at 70 and lower it while the
     * fight goes on, and balloons fall only once it reaches 0.
     */
    public byte sceneLift = 70;
    public Sprite[] cannons;
    /**
     * Remaining hits of each turret, starting at turretStartHealth.
     */
    public byte[] turretHealth;
	public byte turretStartHealth = 20;
    /**
     * Hit-flash counters per turret or unit. Entry [0] is also used for the squad boss and the
     * tank.
     */
    public byte[] flashTimers = new byte[] {0,0,0,0};
    /**
     * Counts launch-timer periods in the turret stage. A unit launches when the count passes 1,
     * and the count then restarts at 0.
     */
    private byte cooldown;
    /**
     * Tank attack phase 0 to 4 and the period the phase timer receives on its next call.
     * runPhaseTimer advances the phase.
     */
    private byte tankPhase = 4;
    private short tankPhaseDelay = 10000;
    public Sprite tank;
    /**
     * Tank health, starting at 200. At 0 the scenery rises, and the next hit destroys the tank.
     */
    public short tankHealth;
    public Sprite[] balloons;
    /**
     * Colour 0 to 2 given to new balloons. It advances on each frame spent in phase 4.
     */
    private byte balloonColor;
    private boolean balloonPhaseStart = true;
    public Sprite beam;
    private boolean titleShown2 = true;
    private boolean bombPhaseStart;
    public Sprite[] bombs;
    public Sprite[] missiles;
	private boolean openPhaseStart = true;
    public Hud hud = null;
    public Thread gameThread = null;
    /**
     * True while a network task runs; updateFrame then reads only the back key.
     */
    public boolean netBusy = false;
    /**
     * statusMessage is the text for the status screen (26); busyMessage is the text shown while a
     * request runs.
     */
    public String statusMessage = null;
    public String busyMessage = "";
	/**
	 * Screen to open after a successful login started from the login form.
	 */
	public int loginNextScreen = 0;
    /**
     * Selects the handler updateNetwork calls: 0 login, 1 ad, 2 score upload.
     */
    public byte netRequest =  0;
    /**
     * True for a login started by startConnect; onLoginResult then stays on the current screen.
     */
    public boolean dirty = false;
    public boolean isAwaiting = false;
     
    public byte    menuMode = 0;
    public String adImageAddress = "";
    public String displayName = "";
	public int statusNextScreen = 0;
	public int uploadScore = 0;
/**
 * One entry per ad slot (0 main menu, 1 in-game): two request values sent by startAdRequest, and
 * in [2] a view counter. A counter of 5 or more makes a score upload also refresh that ad.
 */
public int[][] adInfo = new int[2][3];
    
   
    /**
     * Letter groups for multi-tap entry, rebuilt by the entry methods on each call.
     */
    public String[] keyLetters = null;
    public static String game_version_string = "";
    /**
     * Position of the next character in the current key's group; lastTapKey is the key pressed
     * last, or -1 for none.
     */
    public int tapIndex = 0;
    public int lastTapKey = -1;
    /**
     * Login fields, edited through editBuffer; editingLoginName says which field is active.
     */
    public String loginName = "";
    public String loginPassword = "";
    public boolean editingLoginName = true;
    
    
    
    public GameWorld(MIDlet midlet){
        super(midlet);
        // The same GameScreen is stored both as the inherited canvas and in screen.
        canvas = screen = new GameScreen (this);
        imageCount=22;
        soundMode=1;volumeLevel=3;vibrationMode=1;
        // Sounds, images, strings and global data load before anything reads texts, startLives or
        // startSpeed.
        initSounds();
        initGraphics();
        loadStrings();
        loadGlobalData();
        // initHighScores creates adInfo and the default table; loadSettings later overwrites both
        // arrays in place.
        initHighScores();
        // Must precede loadLevel, which stores into shotCounts, waveCounts and allowedItems at index
        // level.
        allocateArrays();
        // The first load uses level 1. It fills the level 1 entries and the background settings,
        // and startLevel reloads with its own level later.
        level = 1;
        loadLevel(new Integer(level).toString());
        // Builds the star table from the star settings just loaded, so the menus have a scrolling
        // background.
        initLevelData();
        hud = new Hud(this);
        
        // Runs after initHighScores because it writes into the arrays that method created.
        loadSettings();
       
        // Each construction counts one launch and saves the count at once.
        launchCount++;
         saveSettings();
         // mainMenuIndex is 0 when the loaded settings mark a game as active, and 1 otherwise.
         mainMenuIndex = gameActive ? 0:(byte)1;
    }
    
    
    
    /**
     * Fills a default table of ten "Player" entries, with scores from 1000000 down to 100000 in
     * steps of 100000 and levels 10 down to 1. It also replaces adInfo with the two fixed
     * request-value pairs and zero counters.
     */
    private void initHighScores() {
         adInfo = new int[2][3];
         adInfo[1][0] = 131;
         adInfo[1][1] = 39;
         adInfo[0][0] = 169;
         adInfo[0][1] = 63;
        highScoreNames = new String[10];
        highScores = new int[10][2];
        int points = 1000000;
        for(int i=0;i<10;i++) {
            highScoreNames[i] = "Player";
            highScores[i][0] = points;
            highScores[i][1] = 10-i;
            points-= 100000;
        }
    }
    
    /**
     * Reads the first two values of /global.gdt. Both lives and continuesLeft begin at startLives.
     */
    private void loadGlobalData() {
        loadData(0, "/global.gdt");
        startLives = (byte)data[0][0][0];
        startSpeed=(byte)data[0][0][1];
        lives = startLives;
        continuesLeft = startLives;
    }
    
        
    /**
     * Copies one level file's settings; the caller passes the file number as text. Value 10 is not
     * read. The level tables are written at the current level index, so level must be set first.
     * Item flags come from columns 16 to 20, for kinds 0, 4, 1, 2 and 3 in that order.
     */
    private void loadLevel(String fileNumber)  {
        loadData(0, "/lvl_0" + fileNumber + ".gdt");
        starCount=(byte)data[0][0][1];
        
        starSpeed=(byte)data[0][0][2];
        
        asteroidCount=(byte)data[0][0][3];
        asteroidDelay=(byte)data[0][0][4];
        meteoriteCount=(byte)data[0][0][5];
        meteoriteSpeed=(byte)data[0][0][6];
        meteoriteDelay=(byte)data[0][0][7];
        nebulaCount=(byte)data[0][0][8];
        nebulaDelay=(byte)data[0][0][9];
        
        shotCounts[level] = (byte)data[0][0][11];
        shotIntervals[level] = data[0][0][12];
        diverCounts[level] = (byte)data[0][0][13];
        diveIntervals[level] = data[0][0][14];
        waveCounts[level] = data[0][0][15];
        
        // The file gives seconds; a stored 3 becomes 3000 ms.
        shotIntervals[level] *= 1000;
        diveIntervals[level] *= 1000;
        
        allowedItems[level][0] = data[0][0][16] != 0 ? true : false;
        allowedItems[level][1] = data[0][0][18] != 0 ? true : false;
        allowedItems[level][2] = data[0][0][19] != 0 ? true : false;
        allowedItems[level][4] = data[0][0][17] != 0 ? true : false;
        allowedItems[level][3] = data[0][0][20]!=0 ? true : false;
        
    }
    
    /**
     * At splash time, loads the shared window images, both ads, the item graphics and the item
     * slots. An IOException skips whatever follows it in the block.
     */
    private void loadImages() {
        try {
            images[5] = Image.createImage("/ui/window.png");
            images[6] = Image.createImage("/ui/window_small.png");
            images[7] = Image.createImage("/ui/arrow.png");
            images[8] = Image.createImage("/ui/border1.png");
            images[9] = Image.createImage("/ui/border2.png");
            images[10] = Image.createImage("/ui/border3.png");
            adImages = new Image[2];
            for(int i=0;i<2;i++)
                loadAdImage(i);
            loadSkImages();
            loadPowerupImages();
            createItems();
        }
        catch(IOException ex) {}
    }
    
    private void loadSkImages() {
        skImages = loadImagePack("/sk.cpf");
    }
    
    /**
     * The player pack goes into sprite slot 1 with its definition, and images 0 and 1 hold the
     * shot graphics. createPlayer reads its size from the first frame.
     */
    private void loadPhoenix() {
        phoenixImages = loadImagePack("/phoenix.cpf");
        spriteImages[1] = phoenixImages;
        loadSpriteDef(1, "/phoenix.spr");
        try {
            images[0] = Image.createImage("/ammo0.png");
            images[1] = Image.createImage("/ammo1.png");
        }
        catch(IOException ex) { System.out.println(ex); }
    }
    
    /**
     * Drops the player graphics and shot images when level resources are released.
     */
    private void unloadPhoenix() {
        phoenixImages = null;
        spriteImages[1] =
        null;
        images[0] = images[1] = null;
    }
    
    
    
    private void loadPowerupImages() {
        powerupImages = loadImagePack("/powerups.cpf");
    }
    
    /**
     * The enemy pack goes into sprite slot 0 with its definition; image 3 is the enemy shot.
     */
    private void loadPelsavex() {
        zloggImages = loadImagePack("/pelsavex.cpf");
        spriteImages[0] = zloggImages;
        loadSpriteDef(0, "/pelsavex.spr");
        try {
            images[3] = Image.createImage("/zloggsammo.png");
        }
        catch(IOException ex) {}
    }
    
    /**
     * Images 11 to 16 are the HUD atlas and the power-up icons. uiHeight is read from the atlas
     * right after it loads.
     */
    private void loadUiImages() {
        try {
             images[11] = loadAtlas("/ui/UI.cpf");
             uiHeight = (short)images[11].getHeight();
             images[15] = Image.createImage("/ui/spectrum.png");
             images[14] = Image.createImage("/ui/shield.png");
             images[13] = Image.createImage("/ui/boost.png");
             images[12] = Image.createImage("/ui/fusionserum.png");
             images[16] = Image.createImage("/ui/ufo.png");
        } catch (IOException e) {
            System.out.println("Error loading UI images!");
        }            
    }
    
    private void unloadUiImages() {
        images[11] =
        images[15] =
        images[14] =
        images[13] = images[12] = images[16] = null;
    }
    
    private void unloadPelsavex() {
        zloggImages = null;
        // The sprite definition is cleared along with the images, so loadPelsavex reloads both.
        spriteDefs[0] = null;
               spriteImages[0] = 
        null;
        images[3] = null;
    }
    
    
    
    /**
     * The effect pack goes into sprite slot 2 with its definition.
     */
    private void loadFxImages() {
        fxImages = loadImagePack("/fx.cpf");
        spriteImages[2] = fxImages;
        loadSpriteDef(2, "/fx.spr");
    }
    
    private void unloadFxImages() {
        fxImages = null;
        spriteDefs[2] = null;
        spriteImages[2] = 
        null;
    }
    
    /**
     * Loaded when the startup flow reaches screen 7, just before the main menu.
     */
    private void loadFont() {
        fontImages = loadImagePack("/font.cpf");
        // charSpacing is set before the sizes are read from frame 0.
        charSpacing = 1;
        fontHeight = fontImages[0].getHeight();
        // The font strip holds 16 characters per row
        charWidth = fontImages[0].getWidth()/16;
    }
    
    /**
     * Loads the string tables. The controls and credits lines are used as scrolling text pages.
     */
    private void loadStrings() {
		texts = loadTextLines("/strings.txt");
        controlsText = loadTextLines("/controls.txt");
        creditLines = loadTextLines("/credits.txt");
        for(byte i = 0; i < creditLines.length;i++) {
            if(creditLines[i].equals("--")) 
                creditLines[i] = "v" + GameModel.version;
            if(creditLines[i].indexOf("(c)") >= 0) creditLines[i] = '\u00A9'+" 2007";
        }
    }
    
    private void initSounds() {
        soundFiles = new String[] {"/intro.mid"};
    }
    
   
    
    /**
     * The remainder is always smaller in size than bound, so the result lies in 0..bound-1 for a
     * positive bound. A bound of zero throws ArithmeticException.
     */
    public final int randomInt(int bound) {
        return Math.abs(random.nextInt()%bound);
    }
    
    /**
     * Builds the ship from the size of the first player frame, so loadPhoenix must run first. The
     * ship's speed is twice startSpeed and its direction is 4, which means still. Its shot slots
     * are rebuilt too.
     */
    private void createPlayer() {
        byte speed = (byte)(startSpeed*2);
        player = new Sprite();
        player.speed = speed;
        player.height = (short)phoenixImages[0].getHeight();
        player.width = (short)phoenixImages[0].getWidth();
        player.frame = 1;
        player.active = true;
        player.shooting = player.shielded=player.boosted=player.destroyed = false;
        player.y = player.x = 0;
        player.direction = 4;
        player.variant = 3;
		createPlayerBullets();
    }
    
    /**
     * Five inactive 10-by-10 item slots that fall at speed 2, plus one blink flag per slot on the
     * screen.
     */
    private void createItems() {
		items = new Sprite[5];
        screen.iconBlink = new boolean[5];
		for(byte i=0;i<5;i++) {
			items[i] = new Sprite();
			items[i].speed = 2;
			items[i].active = false;
            items[i].width = items[i].height = 10;
			items[i].verticalDirection = items[i].direction = 4;
            screen.iconBlink[i] = false;
        }
    }
    
    private void placePlayer() {
        player.x = (short)GameScreen.halfWidth;
        // The player sits 83 px above the bottom edge. playerHomeY keeps the same y value.
        player.y = (playerHomeY = (short)(GameScreen.screenHeight - 83));
    }
    
    /**
     * Shots rise 23 pixels a frame. Slot i has frame, variant and colour i; handleShotHit compares
     * that colour with the enemy's.
     */
    private void createPlayerBullets() {
        playerBullets = new Sprite[3];
        for(byte i = 0;i<3;i++) {
            playerBullets[i] = new Sprite();
            playerBullets[i].speed = 23;
            playerBullets[i].active = false;
            playerBullets[i].width = playerBullets[i].height = 15;
            playerBullets[i].verticalDirection = playerBullets[i].direction = 4;
            playerBullets[i].frame = i;
            playerBullets[i].variant = i;
            playerBullets[i].color = i;
        }
    }
    
     /**
      * Direction 1 moves left and 0 moves right by playerSpeed, and x is clamped so half the
      * sprite stays on screen; any other value, such as 4, leaves the ship still. For width 20 the
      * left limit is x = 10.
      */
     private void movePlayer(byte direction) {
        if(direction == 1) {
            player.x-=playerSpeed;
            // playerAnimStep rises once per moving frame and stops at 2.
            if(this.playerAnimStep < 2)
                this.playerAnimStep++;
            if(player.x < player.width>>1)
                player.x = (short)(player.width >>1);
        }
        else if(direction == 0) {
            player.x+=playerSpeed;
            if(playerAnimStep < 2)
                playerAnimStep++;
            if(player.x > GameScreen.screenWidth-(player.width>>1))
                player.x = (short)(GameScreen.screenWidth-(player.width>>1));
        }
    }
    
    /**
     * Moves the ship, then runs the grace timer and the three power-up timers, each on its own
     * timer slot (8, 4, 3, 2).
     */
    private void updatePlayer() {
        movePlayer(player.direction);
        updateGraceTimer();
        updateDefenseShieldTimer();
        updateSpeedBoostTimer();
        updateFusionSerumTimer();
    }
    
    /**
     * Stops the ship and restores the forward pose; the level exit uses it once the ship reaches
     * the centre.
     */
    public final void resetPlayer() {
        if(player != null) {
            playerSpeed = 0;
            player.direction = 4;
            player.frame = 1;
            playerAnimStep = 0;
            facingLeft = false;
        }
    }
    
    /**
     * Each shot is tested against targets before it moves, so a hit uses last frame's position. A
     * shot above the top edge frees its slot and clears shooting.
     */
    private void updatePlayerBullets()
	{
        for(byte i=0;i<3;i++)
		{
            if(playerBullets[i].active) {
                checkShotCollisions(i);
                playerBullets[i].y-=playerBullets[i].speed;
                if(playerBullets[i].y<0) {
                    playerBullets[i].active=false;
                    player.shooting=false;
                    if(player.shooting)
                        player.shooting=false;
                }
			}
        }
    }
    
    /**
     * Items fall by their speed and vanish below the screen. The explosion animation also advances
     * here, once per frame.
     */
    private void updateItems() {
		for(byte i=0;i<5;i++) {
            if(items[i].active) {
                checkItemPickup(i);
                items[i].y+=items[i].speed;
                if(items[i].y>GameScreen.screenHeight)
					items[i].active=false;
			}
        }
        updateExplosions();
    }
    
    private void firePlayerBullet(int slot)
    {
        // canFire blocks a new shot while any of the three bullets is active, so at most one
        // player bullet is in flight. While formationHeld is set, firing works only when bossActive is
        // set.
        if(player.active && (!formationHeld || bossActive) && canFire()) {
            playerBullets[slot].active=true;
            playerBullets[slot].x=player.x;
            playerBullets[slot].y=(short)(player.y-5);
        }
    }
    
    /**
     * Every slot is checked, so only one player shot of any colour can be in flight.
     */
    private boolean canFire() {
        for(int i=0;i<3;i++) {
            if(playerBullets[i].active)
                return false;
        }
        return true;
    }
    
    /**
     * Acts only while the ship is down: the ship is placed at home, made active and untouchable,
     * and flown in from the bottom. It is reached through keypad 5 or fire, so the player chooses
     * when to return.
     */
    private void respawnPlayer()
    {
        if(!player.active) {
            screen.spawnPending = false;
            placePlayer();
            player.active = true;
            // A life is spent only when one is left and godMode is off. livesLost rises only
            // together with that decrement.
            if(lives > 0 && !godMode)
				{
                lives--;
                this.livesLost++;
            }
            // untouchable starts the 3-second grace in updateGraceTimer, and resetDeath lets a
            // held formation sway again.
            player.untouchable = true;
            startPlayerEntry();
            resetDeath();
        }
    }
    
    /**
     * 25 inactive 23-by-26 enemies at speed 4, each given a random colour.
     */
    private void createEnemies() {
        enemies = new Sprite[25];
        for(byte i=0;i<25;i++) {
            enemies[i] = new Sprite();
            enemies[i].speed = 4;
            enemies[i].height = 26;
            enemies[i].width = 23;
            randomizeColor(i);
            enemies[i].direction = 4;
            enemies[i].verticalDirection = 4;
            enemies[i].attacking = false;
            enemies[i].active = false;
        }
    }
    
    /**
     * Thirty inactive explosion slots; startExplosion sets their positions.
     */
    private void createExplosions() {
        explosions = new Sprite[30];
        for(byte i=0;i<30;i++) {
            explosions[i] = new Sprite();
            explosions[i].active = false;
        }
    }
	
    /**
     * Eight inactive 5-by-10 enemy shots that fall at startSpeed.
     */
    private void createEnemyShots() {
        bullets = new Sprite[8];
        for(byte i=0;i<8;i++) {
            bullets[i] = new Sprite();
            bullets[i].speed = startSpeed;
            bullets[i].active = false;
            bullets[i].height = 10;
            bullets[i].width = 5;
            bullets[i].direction = bullets[i].verticalDirection = 4;
            bullets[i].frame = 1;
        }
    }
	
    private void updateEnemyShots() {
        for(byte i = 0; i < 8;i++) {
            if(bullets[i].active) {
                // Enemy shots do not hit the player while exitingLevel, but the shot still falls.
                if(!exitingLevel)
                    checkEnemyShotHit(i);
                bullets[i].y = (short)(bullets[i].y + bullets[i].speed);
                if(bullets[i].y>GameScreen.screenHeight) {
                    bullets[i].active=false;
                    // A shot left the screen: clear the firing flag on every enemy
                    for(byte k=0;k<25;k++)
                        if(enemies[k].hasFired)
                            enemies[k].hasFired=false;
                }
            }
        }
    }
	
    /**
     * Puts all 25 slots back on the grid in slot order, idle and not attacking. Row 0 of moveTable
     * gets no slots here.
     */
    private void layoutFormation() {
        byte column=1;
        byte row=1;
        byte index=0;
        // Five enemies per row; the row wraps back to 1 after row 4
        while(index<25) {
            enemies[index].direction = enemies[index].verticalDirection = 4;
            enemies[index].attacking = false;
            if(column>5) {
                row++;
                column=1;
                if(row>=5)
                    row=1;
            }
            // The column is the row offset times the position in the row, so offset 2 gives
            // columns 2, 4, 6, 8 and 10. With height 26 and row id 2, y = 2 * 13 + 13 = 39; with
            // cellSize 12 and column 4, x = 60.
            enemies[index].row = moveTable[row][0];
            enemies[index].column = (byte)(moveTable[row][1]*column);
            enemies[index].y = (short)(enemies[index].row*(enemies[index].height>>1)+(enemies[index].height>>1));
            enemies[index].x = (short)(enemies[index].column*cellSize+cellSize);
            column++;
            index++;
        }
    }


	public boolean started = false;
	private short offset;

	public boolean dead;
	public boolean bonusMode;
	/**
	 * When true, killEnemy leaves a killed enemy on its grid cell instead of marking the cell
	 * free.
	 */
	public boolean dead2;
	public boolean animPhase;
	/**
	 * Wrapped help page for screen 22. loadScreen builds it and drops it again when the help menu
	 * reopens.
	 */
	public String[] onlineHelpText = null;
	private byte tickCount = 0;
	private byte stepCount = 0;
	public byte scrollOffset = 0;

	/**
	 * Moves each active enemy one step along x and then along y toward its target. moveX 0 or 1
	 * and moveY 2 or 3 name the direction, and 4 means that axis is idle. The shared animation
	 * counters advance once per call afterwards.
	 */
	private void updateEnemyPositions() {
		for (byte i = 0; i < 25; i++) {
			if (this.enemies[i].active) {
				switch (this.enemies[i].moveX) {
				case 0:
					moveEnemyAxis(i, (byte) 0, this.enemies[i].targetX);
					break;
				case 1:
					moveEnemyAxis(i, (byte) 1, this.enemies[i].targetX);
				}

				switch (this.enemies[i].moveY) {
				case 2:
					moveEnemyAxis(i, (byte) 2, this.enemies[i].targetY);
					break;
				case 3:
					moveEnemyAxis(i, (byte) 3, this.enemies[i].targetY);
				}
			}
		}

		advanceAnimation();
	}

	// mode 0/1 moves right/left towards target x, 2/3 moves up/down towards target y
	private void moveEnemyAxis(int i, byte mode, short target) {
		// A falling enemy moves 2 pixels per step whatever its own speed, and formationHeld
		// doubles either value.
		byte speed = 0;
		if (this.enemies[i].falling) {
			speed = (byte) 2;
			System.out.println("speed: " + speed);
		} else {
			speed = this.enemies[i].speed;
		}
		if (this.formationHeld)
			speed = (byte) (speed * 2);
		switch (mode) {
		case 0:
			// Within 5 pixels of the target the enemy snaps onto it and that axis goes idle. With
			// speed 4 and target 100, x 93 steps to 97 and then snaps to 100.
			if (this.enemies[i].x < target - 5) {
				this.enemies[i].x = (short) (this.enemies[i].x + speed);
			} else {
				this.enemies[i].x = target;
				this.enemies[i].moveX = 4;
			}
			break;
		case 1:
			if (this.enemies[i].x > target + 5) {
				this.enemies[i].x = (short) (this.enemies[i].x - speed);
			} else {
				this.enemies[i].x = target;
				this.enemies[i].moveX = 4;
			}
			break;
		case 3:
			if (this.enemies[i].y < target - 5) {
				this.enemies[i].y = (short) (this.enemies[i].y + speed);
			} else {
				this.enemies[i].y = target;
				this.enemies[i].moveY = 4;
			}
			break;
		case 2:
			if (this.enemies[i].y > target + 5) {
				this.enemies[i].y = (short) (this.enemies[i].y - speed);
			} else {
				this.enemies[i].y = target;
				this.enemies[i].moveY = 4;
			}
			break;
		}
	}

	/**
	 * Runs one sway step each time timer 0's 1000 ms period ends. The opening shifts alternate
	 * rows apart twice; after that, groups of four steps shift them back and forth, so each row
	 * offset swings between 0 and 4 and passes 2 on the way.
	 */
	private void swayFormation() {
		startTimer(0, (short) 1000);

		if (swayOpening) {
			toggleRowPhase();
			swayStep++;
			if (swayStep >= 2) {
				swayOpening = false;
				swayStep = 0;
			}
		} else {
			updateRowBlink(swayStep < 4 ? 0 : 1);
			swayStep++;
			if(swayStep == 8){
				swayStep = 0;
			}
		}

		this.rowsCentered = true;
		// rowsCentered ends true only when every row's column offset in moveTable equals 2.
		for (int i = 0; i < 5; i++) {
			if (this.moveTable[i][1] != 2) {
				this.rowsCentered = false;
			}
		}
	}

	/**
	 * Mode 0 moves rows 0, 2 and 4 one column left and rows 1 and 3 one column right; mode 1 does
	 * the reverse.
	 */
	private void updateRowBlink(int mode) {
		boolean toggle = false;
		switch (mode) {
		case 0:
			toggle = false;
			break;
		case 1:
			toggle = true;
			break;
		}
		for (int row = 0; row < 5; row++) {
			setRowState(row, toggle ? 0 : 1);
			toggle = !toggle;
		}
	}

	/**
	 * Moves rows 0, 2 and 4 one column right and rows 1 and 3 one column left.
	 */
	private void toggleRowPhase() {
		boolean toggle = false;
		for (int row = 0; row < 5; row++) {
			setRowState(row, toggle ? 1 : 0);
			toggle = !toggle;
		}
	}

	/**
	 * Shifts every slot whose row id matches, active or not, and aims it at its new cell. dir 1
	 * moves left and 0 right. The row offset is updated as well, so free-cell scans and later
	 * shifts follow it.
	 */
	private void setRowState(int row, int dir) {
		for (int idx = 0; idx < 25; idx++) {
			if (this.enemies[idx].row == this.moveTable[row][0]) {
				if (dir == 1)
					this.enemies[idx].column--;
				if (dir == 0)
					this.enemies[idx].column++;
				snapEnemy((byte) idx);
			}
		}
		if (dir == 1)
			this.moveTable[row][1]--;
		else if (dir == 0)
			this.moveTable[row][1]++;
	}

	/**
	 * Aims an enemy at the pixel position of its grid cell, using the same formula as
	 * layoutFormation. Falling enemies keep their current path.
	 */
	private void snapEnemy(byte idx) {
		short y = (short) (this.enemies[idx].row * (this.enemies[idx].height >> 1)
				+ (this.enemies[idx].height >> 1));

		short x = (short) (this.enemies[idx].column * this.cellSize + this.cellSize);
		if (!this.enemies[idx].falling)
			moveEnemyTo(idx, x, y);
	}

	/**
	 * Sets a direction code and a target only on an axis where the position differs, so an axis
	 * already in place keeps its previous code and target.
	 */
	private void moveEnemyTo(byte idx, short x, short y) {
		short myX = this.enemies[idx].x;
		short myY = this.enemies[idx].y;

		if (myY != y) {
			if (myY > y) {
				this.enemies[idx].moveY = 2;
			} else if (myY < y) {
				this.enemies[idx].moveY = 3;
			} else {
				this.enemies[idx].moveY = 4;
			}
			this.enemies[idx].targetY = y;
		}
		if (myX != x) {
			if (myX < x) {
				this.enemies[idx].moveX = 0;
			} else if (myX > x) {
				this.enemies[idx].moveX = 1;
			} else {
				this.enemies[idx].moveX = 4;
			}
			this.enemies[idx].targetX = x;
		}
	}

	/**
	 * Resets the rows and the sway and holds the formation on a fresh layout. Used when a level
	 * ends and before an entry.
	 */
	private void restartWave() {
		resetFormationRows();
		this.swayOpening = true;
		this.swayStep = 0;
		this.formationHeld = true;
		layoutFormation();
	}

	/**
	 * Copies position, colour, kind and frame only; the grid cell and flags stay with the target
	 * slot.
	 */
	private void copyEnemy(byte index, byte source) {
		this.enemies[index].x = this.enemies[source].x;
		this.enemies[index].y = this.enemies[source].y;
		this.enemies[index].color = this.enemies[source].color;
		this.enemies[index].kind = this.enemies[source].kind;
		this.enemies[index].frame = this.enemies[source].frame;
	}

	private void fireEnemyShot(byte slot) {
		if (!this.bullets[slot].active) {
			// The search starts at a slot-based offset and wraps, so each of the 25 enemies is
			// checked once. The hasFired flag limits each enemy to one bullet, and the bullet
			// stays inactive if none qualifies.
			byte start = (byte)randomMod(slot, 25);
			for (byte i = start; i < 25; i++) {
				if ((!this.enemies[i].active) || (this.enemies[i].hasFired))
					continue;
				this.bullets[slot].active = true;
				this.bullets[slot].x = this.enemies[i].x;
				// The shot starts half an enemy height below the enemy's y, 13 pixels for height
				// 26.
				this.bullets[slot].y = (short)(this.enemies[i].y + (this.enemies[i].height >> 1));
				this.enemies[i].hasFired = true;
				return;
			}
			for (byte i = 0; i < start; i++) {
				if ((!this.enemies[i].active) || (this.enemies[i].hasFired))
					continue;
				this.bullets[slot].active = true;
				this.bullets[slot].x = this.enemies[i].x;
				this.bullets[slot].y = (short)(this.enemies[i].y + (this.enemies[i].height >> 1));
				this.enemies[i].hasFired = true;
				return;
			}
		}
	}

	/**
	 * Inactive slots are checked too, so a dead enemy holds its cell unless killEnemy set it to
	 * 100. A result of 100 means no slot holds the cell.
	 */
	private byte findEnemyIndex(byte row, byte column) {
		for (byte i = 0; i < 25; i++) {
			if ((this.enemies[i].row == row)
					&& (this.enemies[i].column == column)) {
				return i;
			}
		}
		return 100;
	}

	/**
	 * Scores and explodes one enemy, may drop an item, and frees its grid cell. cascade also kills
	 * every active enemy of the same colour. includeLinked continues to the enemy one row up in
	 * the same column when that enemy shares the colour.
	 */
	private void killEnemy(byte index, boolean cascade, boolean includeLinked) {
		byte row = this.enemies[index].row;
		byte column = this.enemies[index].column;
		byte code = this.enemies[index].color;

		// Looked up before this enemy's cell is cleared. Row ids step by 2, so row - 2 is the row
		// above: row 4 column 6 links to row 2 column 6.
		byte partner = findEnemyIndex((byte) (row - 2), column);

		this.chainKills++;
		addScore();
		rollItemDrop(index, false);
		startExplosion(index, this.enemies[index].x, this.enemies[index].y);

		// An enemy that is still moving is off its cell, so no vertical link starts from it.
		if ((this.enemies[index].moveY != 4)
				|| (this.enemies[index].moveX != 4)) {
			partner = 100;
		}
		if (!includeLinked) {
			partner = 100;
		}

		this.enemies[index].active = false;
		this.enemies[index].falling = false;
		if (!this.dead2) {
			this.enemies[index].row = 100;
			this.enemies[index].column = 100;
		}
		this.enemies[index].moveX = 4;
		this.enemies[index].moveY = 4;

		if (cascade) {
			for (byte i = 0; i < 25; i++) {
				// The colour stays set after deactivation, so it can still be compared. Each
				// recursive kill raises chainKills once more.
				if ((this.enemies[i].color == this.enemies[index].color)
						&& (this.enemies[i].active)) {
					killEnemy(i, false, false);
				}
			}
		}

		if ((partner != 100) && (this.enemies[partner].active)
				&& (this.enemies[partner].color == code))
			killEnemy(partner, cascade, includeLinked);
	}

	/**
	 * Response to a wrong-colour hit. The last inactive slot is copied from the hit enemy, given a
	 * new colour, and sent to the first empty cell, scanning row by row from each row's offset in
	 * steps of 2. Nothing spawns when all 25 slots are active or every cell is taken.
	 */
	private void spawnFromPool(byte source) {
		byte freeSlot = 100;
		for (byte i = 0; i < 25; i++) {
			if (!this.enemies[i].active) {
				freeSlot = i;
			}
		}
		for (byte entry = 0; entry < 5; entry++) {
			byte row = this.moveTable[entry][0];
			for (byte column = this.moveTable[entry][1]; column < 10 + this.moveTable[entry][1]; column = (byte) (column + 2)) {
				if ((findEnemyIndex(row, column) == 100)
						&& (freeSlot != 100)) {
					copyEnemy(freeSlot, source);
					randomizeColor(freeSlot);
					this.enemies[freeSlot].row = row;
					this.enemies[freeSlot].column = column;
					this.enemies[freeSlot].falling = false;
					snapEnemy(freeSlot);
					System.out
							.println("spawn pos: " + this.enemies[freeSlot].x
									+ " " + this.enemies[source].x + " "
									+ this.enemies[freeSlot].y + " "
									+ this.enemies[source].y);

					this.enemies[freeSlot].active = true;
					return;
				}
			}
		}
	}

	/**
	 * Fills rows of eight values for a background layer. Column 0 is a random value below maxA
	 * plus offsetA, column 3 is randomInt(baseB) + addB, and columns 4 to 7 take the fixed
	 * arguments. Every bound passed to randomInt must be positive.
	 */
	private short[][] buildTable(short[][] table, byte rows, int maxA, int maxB,
			int offsetA, int offsetB, byte baseA, byte addA, byte baseB, byte addB, byte extra4, byte flag,
			byte extra2, byte extra3) {
		short[][] result = new short[rows][];

		for (byte r = 0; r < rows; r++) {
			// Each row holds 8 shorts. Column 1 is the y position and column 2 the per-tick step,
			// which scrollStars and shiftSpawnTables depend on.
			result[r] = new short[8];
			result[r][0] = (short) (randomInt(maxA) + offsetA);
			result[r][1] = (short) (randomInt(maxB) + offsetB); 
			// For stars this is randomInt(starSpeed), so a star speed of 3 gives steps of 0 to 2,
			// and some stars stand still.
			result[r][2] = (short) (randomInt(baseA) + addA);
			result[r][3] = (short) (randomInt(baseB) + addB);
			result[r][4] = extra4;
			result[r][5] = flag;
			result[r][6] = extra2;
			result[r][7] = extra3;
		}
		return result;
	}

	/**
	 * Only the star layer is built here; initBackgroundLayers builds the other layers for each
	 * level.
	 */
	private void initLevelData() {
		this.starTable = buildTable(this.starTable, this.starCount, GameScreen.screenWidth, GameScreen.screenHeight, 0, 0, this.starSpeed, (byte) 0, (byte) 1, (byte) 0, (byte) 0, this.difficulty2, this.stageIndex, (byte) 0);
	}

	// scrolls each row down by its speed and wraps it to the top past the screen
	private void scrollStars() {
		for (byte r = 0; r < this.starCount; r = (byte) (r + 1)) {
			this.starTable[r][1] += this.starTable[r][2];
			if (this.starTable[r][1] > GameScreen.screenHeight) {
				this.starTable[r][1] = 0;
			}
		}
	}

	/**
	 * Adds delta to the step column of all four layers. The speed boost adds 5 and its end
	 * subtracts 5, so the two calls must stay paired to restore the original speeds.
	 */
	private void shiftSpawnTables(byte delta) {
		this.starTable = addToColumn(this.starTable, (byte) 2, delta);
		this.asteroidTable = addToColumn(this.asteroidTable, (byte) 2, delta);
		this.meteoriteTable = addToColumn(this.meteoriteTable, (byte) 2, delta);
		this.nebulaTable = addToColumn(this.nebulaTable, (byte) 2, delta);
	}

	/**
	 * Changes the rows in place and returns the same array.
	 */
	private static short[][] addToColumn(short[][] array, byte column, byte amount)
	{
		for (byte r = 0; r < array.length; r++) {
			array[r][column] += amount;
		}
		return array;
	}

	/**
	 * Timed work per screen. Screens 0, 1 and 7 run the startup flow to the main menu. In screen
	 * 11, the intro scrolls the background and the sign, play runs updateGame, and every other
	 * state except game over and win scrolls the stars.
	 */
	public final void tickState() {
		if (!super.initialized) {
			return;
		}
		switch (super.state) {
		case 0:
			setScreen(1);
			this.startTime = System.currentTimeMillis();
			break;
		case 1:
			if ((System.currentTimeMillis() - this.startTime) > 2000L)
				setScreen(7);
			break;
		case 7:
			loadFont();
			setScreen(2);
			break;
		case 11:
			if (gameState == 5) {
				// Only the intro moves the nebula, asteroid and meteorite layers here.
				updateAllTables();
				updateLevelSign();
			}

			if (gameState == 0) {
				// Power-up timers frozen by a pause restart on the first play frame after it.
				if (!this.powerUpTimersRunning) {
					restoreTimers();
				}
				updateGame();
			} else if ((gameState != 3) && (gameState != 6)) {
				scrollStars();
			}
			break;
		default:
			break;
		}
	}

	private void updateAllTables() {
		scrollStars();
		updateNebulas();
		updateAsteroids();
		updateMeteorites();
	}

	private void updateLevelSign() {
		// levelSignY grows by 1 per tick until it passes the screen height plus twice the margin
		// and the image height; only then does the state change.
		if (this.levelSignY - (this.screen.margin << 1) - this.adImages[1].getHeight() < GameScreen.screenHeight) {
			this.levelSignY = (short) (this.levelSignY + 1);
		} else {
			changeState((byte) 0);
		}
	}

	/**
	 * Key handling per screen; most text screens also scroll the stars. Screen 11 passes the key
	 * on to updateState.
	 */
	public final void updateFrame() {
		// During a network task only the back key is read, and it cancels the task.
		if (netBusy) {
			if (isBackKey()) {
				handleBackKey();
			}
			return;
		}
		switch (super.state) {
		case 3:
			scrollStars();
			selectOptionsMenu();
			break;
		case 4:
			scrollStars();
			selectHelpMenu();
			break;
		case 22:
			scrollStars();
			handleUp((byte) this.onlineHelpText.length);
			break;
		case 20:
			scrollStars();
			handleUp((byte) this.helpText.length);
			break;
		case 5:
			scrollStars();
			handleExitPrompt();
			break;
		case 6:
			scrollStars();
			handleUp((byte) this.creditLines.length);
			break;
		case 21:
			scrollStars();
			handleUp((byte) this.controlsText.length);
			break;
		case 2:
			selectMainMenu();
			break;
		// Confirmation before a new game overwrites a saved one: confirm starts over, back returns
		// to the menu.
		case 28:
			if (isConfirmKey()) {
				startNewGame();
				setScreen(11);
				totalScore = 0;
				super.images[4] = null;
			} else if (isBackKey())
				setScreen(2);
			break;
		// Status screen. Confirm stores a high score that was waiting for a successful login; in
		// every other case it moves on to statusNextScreen.
		case 26:
			if (isConfirmKey()) {
				if ((scoreAwaitingLogin) && (!dirty)) {
					insertHighScore();
					scoreAwaitingLogin = false;
				} else {
					setScreen(this.statusNextScreen);
				}
			}
			break;
		case 11:
			updateState();
			break;
		// Offer to go online with a new high score: confirm opens the login form, back stores the
		// score locally.
		case 27:
			if (isConfirmKey()) {
				this.scoreAwaitingLogin = true;
				showNameEntry();
			} else if (isBackKey()) {
				insertHighScore();
			}
			break;
		case 13:
			scrollStars();
			updateHighScoreScreen();
			break;
		case 25:
			handleLoginForm();
			break;
		}
	}

	/**
	 * While a name is being typed, fire or select with a non-empty name stores it at newScoreRank
	 * and saves. Otherwise, confirm uploads the score held under the logged-in name, or opens the
	 * login form first, and back returns to the menu.
	 */
	private void updateHighScoreScreen() {
		if (this.enteringName) {
			handleNameKey();
			if (((super.keyCode == Keys.KEY_FIRE) || (super.keyCode == Keys.KEY_SELECT))
					&& (this.typedName.length() != 0)) {
				this.highScoreNames[this.newScoreRank] = this.typedName;
				this.newScoreRank = -1;
				this.enteringName = false;
				this.typedName = "";
				this.tapIndex = 0; // the next name starts its first key on the first letter
				saveSettings();
			}
		} else if (isConfirmKey()) {
			int slot = -1;
			// Finds the first entry under the logged-in display name; only that entry's score can
			// be uploaded.
			for (int i = 0; i < 10; i++) {
				if (this.highScoreNames[i].equals(this.displayName)) {
					slot = i;
					break;
				}
			}
			if (this.hud.isLoggedIn()) {
				if (slot != -1) {
					this.uploadScore = this.highScores[slot][0];
					startScoreUpload();
				} else {
					showStatus("Name not on the high scores list",
							super.state);
				}
			} else {
				this.loginNextScreen = super.state;
				showNameEntry();
			}
		} else if (isBackKey()) {
			super.images[4] = null;
			setScreen(2);
		}
	}

	/**
	 * A player counts as named once hud holds a session id.
	 */
	private boolean hasPlayerName() {
		if (!this.hud.sessionId.equals(""))
			return true;
		return false;
	}

	/**
	 * Returns the first slot whose score the total reaches, so a tie ranks above the old entry, or
	 * -1 when the total is below all ten. With the default table, a total of 250000 ranks at index
	 * 8.
	 */
	private int findNewScoreRank() {
		int rank = -1;
		for (int i = 0; i < 10; i++) {
			if (this.totalScore >= this.highScores[i][0]) {
				rank = i;
				break;
			}
		}
		return rank;
	}

	/**
	 * Stores totalScore in the table and opens the high-score screen. It asks for a name only when
	 * no session exists.
	 */
	private void insertHighScore() {
		int rank = findNewScoreRank();
		for (int i = 0; i < 10; i++) {
			if (this.totalScore >= this.highScores[i][0]) {
				rank = i;
				break;
			}
		}
		if (rank != -1) {
			// Slots rank to 8 move down one place, and the score in slot 9 drops off the table.
			for (int i = 8; i >= rank; i--) {
				this.highScoreNames[(i + 1)] = this.highScoreNames[i];
				this.highScores[(i + 1)][0] = this.highScores[i][0];
				this.highScores[(i + 1)][1] = this.highScores[i][1];
			}
			this.highScores[rank][0] = this.totalScore;
			// The level stored with the score is the current level index, with 0 recorded as 1.
			if (this.level == 0)
				this.level = 1;
			this.highScores[rank][1] = this.level;
			this.newScoreRank = rank;
			if (hasPlayerName()) {
				this.highScoreNames[rank] = this.displayName;
				this.enteringName = false;
			} else {
				this.enteringName = true;
			}
			setScreen(13);
		} else {
			this.enteringName = false;
			this.newScoreRank = -1;
			setScreen(13);
		}
	}

	// multi-tap text entry on the numeric keypad
	private void handleNameKey() {
		// A leading '0' is dropped before editing.
		if (this.typedName.startsWith("0"))
			this.typedName = this.typedName.substring(1);
		this.keyLetters = new String[] { "0", "1", "ABCabc2", "DEFdef3",
				"GHIghi4", "JKLjkl5", "MNOmno6", "PQRSpqrs7", "TUVtuv8",
				"WXYZwxyz9" };

		// These are the MIDP keypad codes for digits 0-9; index i selects keyLetters[i].
		int[] keys = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
		// Keys are read only while the name has at most 10 characters, the length limit of this
		// entry.
		if (this.typedName.length() <= 10) {
			for (int i = 0; i < keys.length; i++) {
				if (super.keyCode == keys[i]) {
					if (!this.editingLoginName) {
						System.currentTimeMillis();
					}
					// An empty or full name makes the key count as a repeat, so at length 10 a
					// press replaces the last letter instead of adding one.
					if ((this.typedName.length() == 0)
							|| (this.typedName.length() == 10)) {
						this.lastTapKey = i;
					}
					if (this.lastTapKey == i) {
						if (this.typedName.length() > 0) {
							this.typedName = this.typedName.substring(0,this.typedName.length() - 1);
						}
						// tapIndex is the position in the key's letter cycle. Key 2 pressed
						// three times gives A, B, then C, and after '2' it wraps to A.
						this.tapIndex %= this.keyLetters[i].length();
						this.typedName = new StringBuffer().append(this.typedName).append(this.keyLetters[i].charAt(this.tapIndex)).toString();
						this.tapIndex = ((this.tapIndex + 1) % this.keyLetters[i].length());
					} else {
						// A different key adds its first letter and points tapIndex at its second.
						// Keys 0 and 1 have one character each, so tapIndex stays 0 for them.
						this.tapIndex = 0;
						if ((this.lastTapKey != i) && (this.typedName.length() != 10)) {
							this.typedName = (this.typedName.length() < 10 ? new StringBuffer()
									.append(this.typedName)
									.append(this.keyLetters[i]
											.charAt(0 % this.keyLetters[i]
													.length())).toString()
									: this.typedName);
							if (i > 1) {
								this.tapIndex += 1;
							}
						}
					}
					this.lastTapKey = i;
				}
			}
		}
		// '#' (code 35) and back end the handling without editing.
		if (super.keyCode == 35)
			return;
		if (super.keyCode == Keys.KEY_BACK) {
			return;
		}

		// Left, or either of two extra device codes, removes the last letter.
		if ((super.keyCode == Keys.KEY_LEFT) || (super.keyCode == -8)
				|| (super.keyCode == -11)) {
			if (this.typedName.length() > 0) {
				if (!this.editingLoginName) {
					System.currentTimeMillis();
				}
				this.typedName = this.typedName.substring(0,this.typedName.length() - 1);
				this.tapIndex = 0;
				this.lastTapKey = -1; // the next key press adds a letter
			}
		} else if (super.keyCode == Keys.KEY_RIGHT) {
			// Right repeats the first letter of the last key, which lets two equal letters be
			// typed in a row.
			if ((this.lastTapKey != -1) && (this.typedName.length() < 10)
					&& (this.typedName.length() > 0)) {
				if (!this.editingLoginName) {
					System.currentTimeMillis();
				}
				this.typedName = new StringBuffer()
						.append(this.typedName)
						.append(this.keyLetters[this.lastTapKey].charAt(0))
						.toString();
				this.tapIndex = 1;
			}
		}
	}

    private short tick = 0;
    private short[] spawnTable;
    public short[] spawnRowTimer;
    public String[] helpItems = null;
    public String[] optionsMenuItems = null;
    public byte pageIndex = 0;
    public byte rowIndex = 0;
    public byte columnIndex = 0;
    public byte gameMode;
    public byte effectType;
    public byte bonusLevel;
    public byte energyLow = 70;
    private byte stepSize = 4;

    // Scrolls a text page of the given line count; back returns to the previous screen.
    private void handleUp(byte count) {
        // Up is keypad 2 (code 50) or Keys.KEY_UP, and down is keypad 8 (code 56) or
        // Keys.KEY_DOWN. scrollLine stays in 0..count - visibleLines.
        if (super.keyCode != 50 && super.keyCode != Keys.KEY_UP) {
            if (super.keyCode != 56 && super.keyCode != Keys.KEY_DOWN) {
                if (isBackKey()) {
                    setScreen(super.previousScreen);
                }
            } else if (scrollLine < count - visibleLines) {
                scrollLine++;
            }
        } else if (scrollLine > 0) {
            scrollLine--;
        }
    }

    // Scrolls a text page of the given line count; back leaves the text state.
    private void handleDown(byte count) {
        if (super.keyCode != 50 && super.keyCode != Keys.KEY_UP) {
            if (super.keyCode != 56 && super.keyCode != Keys.KEY_DOWN) {
                if (isBackKey()) {
                    // Back from the controls page opened in the pause menu (gameState 21) returns
                    // to the pause menu; from any other state it resumes play.
                    changeState(gameState == 21 ? (byte) 1 : (byte) 0);
                }
            } else if (scrollLine < count - visibleLines) {
                scrollLine++;
            }
        } else if (scrollLine > 0) {
            scrollLine--;
        }
    }

    /**
     * Entry 0 is the fixed Continue entry, which selectMainMenu skips while no game is saved. The
     * order of the remaining entries must match the cases in selectMainMenu.
     */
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

    /**
     * The entry order matches selectPauseMenu: sound, tutorial, then the entries that open
     * gameStates 21 and 4.
     */
    public final void initPauseMenu() {
        pauseMenuItems = new String[4];
        pauseMenuItems[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
        pauseMenuItems[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
        pauseMenuItems[2] = texts[17];
        pauseMenuItems[3] = texts[15];
    }

    private void initHelpMenu() {
        helpItems    = new String[3];
        helpItems[0] = texts[16];
        helpItems[1] = texts[17];
        helpItems[2] = texts[18];
    }

    /**
     * Sound, tutorial, and an entry that logs out while a session exists.
     */
    private void initOptionsMenu() {
        optionsMenuItems    = new String[3];
        optionsMenuItems[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
        optionsMenuItems[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
        optionsMenuItems[2] = texts[11];
    }

    // True when a confirm key was pressed.
    private boolean isConfirmKey() {
        return (super.keyCode == Keys.KEY_SELECT || super.keyCode == Keys.KEY_FIRE || super.keyCode == 53);
    }

    // True when the back key was pressed.
    private boolean isBackKey() {
        return (super.keyCode == Keys.KEY_BACK);
    }

    /**
     * Saves first, then clears the inherited loopRunning flag.
     */
    private void exitGame() {
        saveSettings();
        super.loopRunning = false;
    }

    private void returnToMainMenu() {
        saveSettings();
        mainMenuIndex = gameActive ? (byte) 0 : (byte) 1;
        gameState  = 0;

        // Leaving a round while the player sprite is active ends a running speed boost.
        if (player.active) {
            endSpeedBoost((byte) -5);
        }
        setScreen(2);
    }

    /**
     * Opens gameState 8, where changeState loads the tutorial file for this id. Callers mark the
     * tutorial as shown after this returns.
     */
    private void startTutorial(byte tutorialId) {
        stateName     = "TUTORIAL";
        tutorialIndex = tutorialId;
        changeState((byte) 8);
        saveSettings();
    }

    public final void changeState(byte newState) {
        // Every state change drops the tutorial text and forces a full screen redraw before the new
        // state's setup.
        tutorialLines = null;
        screen.requireUpdate = true;
        listLayoutPending = true;
        switch (newState) {
            case 3:
                try {
                    // Game over: loads the end image, marks the game as no longer resumable,
                    // saves, and restarts slideOffset.
                    super.images[4] = Image.createImage("/gameover.png");
                } catch (Exception ex) {
                }

                gameActive = false;
                saveSettings();
                screen.slideOffset = 0;
                break;
            case 5:
                // The level intro shows the in-game ad: one more view toward its refresh.
                adInfo[1][2]++;
                break;
            case 6:
                // Win: releases the level resources, loads the win image, counts the game as
                // completed and no longer resumable, and saves.
                releaseLevelResources();

                try {
                    super.images[4] = Image.createImage("/win.png");
                } catch (Exception ex) {
                }

                gameActive = false;
                ++gamesCompleted;
                screen.slideOffset = 0;
                saveSettings();
                break;
            case 8:
                scrollLine = 0;
                String[] lines = loadTextLines("/tutorial" + tutorialIndex + ".txt");
                // Only the first line of the file is shown, wrapped to 200 pixels minus both
                // margins.
                tutorialLines = screen.wrapText(lines[0], 200 - (screen.margin << 1), charSpacing);
                break;
            case 21:
                scrollLine = 0;
                break;
            default:
                break;
        }

        // gameState is written last, so the setup above still sees the previous state.
        gameState = newState;
    }

    /**
     * Releases the level's images and enemies before another screen is shown.
     */
    private void releaseLevelResources() {
        unloadPelsavex();
        releaseCommanderImages();
        unloadFxImages();
        unloadPhoenix();
        unloadUiImages();
        unloadSpriteImages();
        clearEnemies();
    }

    /**
     * Drops the enemy and explosion slots; loadScreen(11) builds new ones.
     */
    private void clearEnemies() {
        enemies  = null;
        explosions = null;
    }

    /**
     * Horizontal menu. With no saved game, Continue is skipped: moving left onto it jumps to the
     * last entry, and moving right onto it goes to entry 1.
     */
    private void selectMainMenu() {
        mainMenuIndex = cycleSelection(mainMenuItems.length, mainMenuIndex, 1);
        if (!gameActive && mainMenuIndex == 0 && (super.keyCode == 52 || super.keyCode == Keys.KEY_LEFT)) {
            mainMenuIndex = (byte) (mainMenuItems.length - 1);
        }
        if (!gameActive && mainMenuIndex == 0 && (super.keyCode == 54 || super.keyCode == Keys.KEY_RIGHT)) {
            mainMenuIndex = 1;
        }
        if (!isConfirmKey()) {
            return;
        }
        // Entry 1 asks on screen 28 before overwriting a saved game. Entries 2 to 6 open the
        // options, high scores, help, credits and exit prompt.
        switch (mainMenuIndex) {
            case 0:
                setScreen(11);
                super.images[4] = null;
                break;
            case 1:
                if (gameActive) {
                    setScreen(28);
                } else {
                    startNewGame();
                    setScreen(11);
                    super.images[4] = null;
                }
                break;
            case 2:
                optionsMenuIndex = 0;
                setScreen(3);
                break;
            case 3:
                setScreen(13);
                break;
            case 4:
                helpMenuIndex = 0;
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

    /**
     * Vertical menu. While logged out, the logout entry is skipped: up from entry 0 wraps to 2 and
     * becomes 1, and down onto 2 goes on to 0.
     */
    private void selectOptionsMenu() {
        optionsMenuIndex = cycleSelection(optionsMenuItems.length, optionsMenuIndex, 0);
        if (!hud.isLoggedIn() && optionsMenuIndex == 2 && (super.keyCode == 50 || super.keyCode == Keys.KEY_UP)) {
            optionsMenuIndex = 1;
        }
        if (!hud.isLoggedIn() && optionsMenuIndex == 2 && (super.keyCode == 56 || super.keyCode == Keys.KEY_DOWN)) {
            optionsMenuIndex = (byte) ((optionsMenuIndex + 1) % optionsMenuItems.length);
        }
        if (isConfirmKey()) {
            switch (optionsMenuIndex) {
                case 0:
                    super.soundOn = !super.soundOn;
                    optionsMenuItems[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
                    break;
                case 1:
                    tutorialOn = !tutorialOn;
                    optionsMenuItems[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
                    break;
                case 2:
                    if (hud.isLoggedIn()) {
                        hud.sessionId = "";
                        optionsMenuIndex = 0;
                        saveSettings();
                    }
                    break;
                default:
                    break;
            }
        } else
            switch (super.keyCode) {
                case 49:
                    optionsMenuIndex = 0;
                    super.soundOn = !super.soundOn;
                    optionsMenuItems[0] = texts[26] + ": " + (super.soundOn ? texts[27] : texts[28]);
                    break;
                case 50:
                    optionsMenuIndex = 1;
                    tutorialOn = !tutorialOn;
                    optionsMenuItems[1] = "Tutorial: " + (tutorialOn ? texts[27] : texts[28]);
                    break;
                case 51:
                    if (hud.isLoggedIn()) {
                        hud.sessionId = "";
                        optionsMenuIndex = 0;
                        saveSettings();
                    }
                    break;
                default:
                    break;
            }
        if (isBackKey()) {
            setScreen(2);
        }
    }

    /**
     * Vertical menu of three help pages. Keys 1 to 3 open them directly, and back returns to the
     * main menu.
     */
    private void selectHelpMenu() {
        helpMenuIndex = cycleSelection(helpItems.length, helpMenuIndex, 0);
        if (!isConfirmKey()) {
            switch (super.keyCode) {
                case 49:
                    helpMenuIndex = 0;
                    setScreen(20);
                    break;
                case 50:
                    helpMenuIndex = 1;
                    setScreen(21);
                    break;
                case 51:
                    helpMenuIndex = 2;
                    setScreen(22);
                    break;
                default:
                    break;
            }
        } else {
            switch (helpMenuIndex) {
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
        if (isBackKey()) {
            setScreen(2);
        }
    }

    /**
     * Confirm exits the application; back returns to the screen it came from.
     */
    private void handleExitPrompt() {
        if (isConfirmKey()) {
            exitGame();
        } else if (isBackKey()) {
            setScreen(super.previousScreen);
        }
    }

    /**
     * Level 0 is the first level. The game is saved at once so the menu shows Continue.
     */
    private void startNewGame() {
        gameActive = true;
        level = 0;
        for (int i = 0; i < 6; i++) {
            tutorialsShown[i] = 0;
        }
        continuesLeft = startLives;
        lives = startLives;

        totalScore = 0;
        // The padded text of the zero score replaces totalScoreText.
        totalScoreText = padScore(totalScore);
        saveSettings();
    }

    /**
     * Setup that runs when a screen opens, keyed by screen id.
     */
    public final void loadScreen(int screenId) {

        switch (screenId) {
            case 0:
                return;
            case 1:
                // Splash: the logo, the shared images and item slots, the intro tune when sound is
                // on, and the menu background.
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
                // The menu is also reached from a level, so any level resources are released
                // first.
                releaseLevelResources();
                if (super.images[4] == null) {
                    try {
                        super.images[4] = Image.createImage("/splash.png");
                    } catch (Exception ex) {
                    }
                }
                // The menus show the main-menu ad: one more view toward its refresh.
                adInfo[0][2]++;
                screen.layout();
                screen.layoutForState(2);
                initMainMenu();
                return;
            case 3:
                initOptionsMenu();
                screen.requireUpdate = true;
                return;
            case 4:
                // Drops the menu background and the wrapped help pages, then asks for a garbage
                // collection.
                super.images[4] = null;
                scrollLine = 0;
                super.images[4] = null;
                initHelpMenu();
                screen.requireUpdate = true;
                onlineHelpText = null;
                helpText = null;
                System.gc();
                break;
            case 6:
                scrollLine = 0;
                screen.layoutForState(22);
                return;
            case 11:
                // Builds a level in dependency order: graphics come before the sprites sized from
                // them, the shot, explosion and timer arrays come before startLevel uses them, and
                // moveTable comes before the layout.
                super.images[4] = null;
                levelLoading = true;
                screen.layoutForState(11);
                // each step advances the loading progress out of 21
                setLoadProgress((byte) 0, (byte) 21);
                loadBackgroundImages();
                setLoadProgress((byte) 1, (byte) 21);
                initGameVars();
                setLoadProgress((byte) 2, (byte) 21);
                initPauseMenu();
                setLoadProgress((byte) 3, (byte) 21);
                initBackgroundLayers();
                setLoadProgress((byte) 4, (byte) 21);
                loadFxImages();
                setLoadProgress((byte) 5, (byte) 21);
                loadCommanderImages();
                setLoadProgress((byte) 6, (byte) 21);
                createExplosions();
                setLoadProgress((byte) 7, (byte) 21);
                loadPhoenix();
                setLoadProgress((byte) 8, (byte) 21);
                createPlayer();
                setLoadProgress((byte) 9, (byte) 21);
                setLoadProgress((byte) 10, (byte) 21);
                placePlayer();
                setLoadProgress((byte) 11, (byte) 21);
                loadPelsavex();
                setLoadProgress((byte) 12, (byte) 21);
                createEnemies();
                setLoadProgress((byte) 13, (byte) 21);
                createEnemyShots();
                setLoadProgress((byte) 14, (byte) 21);
                loadUiImages();
                setLoadProgress((byte) 15, (byte) 21);
                initTimers();
                setLoadProgress((byte) 16, (byte) 21);
                createFormationRows();
                setLoadProgress((byte) 17, (byte) 21);
                layoutFormation();
                setLoadProgress((byte) 18, (byte) 21);
                // startLevel repeats several steps above, loads the level file as number level +
                // 1, and opens the intro.
                startLevel(level);
                setLoadProgress((byte) 19, (byte) 21);
                changeState((byte) 5);
                setLoadProgress((byte) 20, (byte) 21);
                // Counts every level entered from the menu, including a continued game.
                gamesStarted++;
                saveSettings();
                setLoadProgress((byte) 21, (byte) 21);
                levelLoading = false;
                return;
            case 13:
                screen.layoutForState(13);
                return;
            case 20:
                helpText = screen.wrapText("The Pelsavex come in 3 colors: Red, blue, and green. Kill the Pelsavex by shooting at them using the ammo of the same color. \nYou can perform Chain Kills by shooting at same colored Pelsavex in a vertical alignment. Shooting at a Zlogg with the wrong color will cause it to split and spawn a new random colored Zlogg. \nThere are 10 levels in the game. Destroy all the Zlogg waves that enter the screen to proceed to the next level. \nPower-ups will sometimes appear when you shoot at the Pelsavex. \n \nSPECTRUM SHOT- Eliminates same colored Pelsavex \n \nDEFENSE SHIELD- Makes ship indestructible \n \nSPEED BOOST- Makes ship move faster \n \nFUSION SERUM- Destroys Pelsavex regardless of color \n \nONE LIFE UP- Adds one life",
                        screen.wid, 1);
                scrollLine = 0;
                screen.layoutForState(22);
                return;
            case 21:
                scrollLine = 0;
                screen.layoutForState(22);
                return;
            case 22:
                onlineHelpText = screen.wrapText("When the game ends with a High Score, you can connect online and upload your score to the Mobiplex WAP site. \nA login screen will appear if you are not connected to the server. \n",
                        screen.wid, 1);
                scrollLine = 0;
                screen.layoutForState(22);
                return;
            default:
                break;
        }
    }

    /**
     * Polls only the running timers; handlers then read the cleared flags this sets.
     */
    private void updateTimers() {
        for (byte i = 0; i < 17; ++i) {
            if (timerRunning[i]) {
                checkTimer(i, timerDelays[i]);
            }
        }
    }

    /**
     * All 17 timers start stopped with cleared set, so each timer's first check stamps a start
     * time.
     */
    private void initTimers() {
        timerStarts = new long[17];
        timerDelays = new short[17];
        cleared = new boolean[17];
        timerRunning = new boolean[17];
        actionDone = new boolean[17];

        for (byte i = 0; i < 17; ++i) {
            timerRunning[i] = false;
            cleared[i] = true;
        }
    }

    private void startTimer(int index, short delay) {
        // Only the running flag and the delay are set here, not timerStarts or cleared. The delay
        // counts from the next check that sees the restart flag.
        timerRunning[index] = true;
        timerDelays[index] = delay;
    }

    private void resetTimer(int index) {
        timerRunning[index] = false;
        timerDelays[index] = 0;
        cleared[index] = true;
        actionDone[index] = true;
    }

    // Restarts the timer when flagged; otherwise flags it once the delay has passed.
    private boolean checkTimer(int index, int delay) {
        // With delay 1000, the first check stamps the time and checks during the next second
        // return false. The first check after 1000 ms returns true, and the check after that
        // begins a new period.
        if (cleared[index]) {
            timerStarts[index] = System.currentTimeMillis();
            cleared[index] = false;
        } else if (System.currentTimeMillis() - timerStarts[index] > delay) {
            cleared[index] = true;
        }

        return cleared[index];
    }

    /**
     * Restores per-level gameplay variables to their starting values.
     */
    private void initGameVars() {
        // Integer division applies here: a 176-pixel screen gives cells of 12.
        cellSize = (short) (GameScreen.screenWidth / 14);

        // Resets the flags to the start of a level: no wave yet, the ship entering from the
        // bottom, the formation held, the stage not built, and the first shot and dive periods
        // skipped.
        chainKills    = 0;
        firstWaveStarted  = false;
        waveCleared      = false;
        waveNumber    = 0;
        skipNextDive     = true;
        skipNextShots    = true;
        playerEntering    = true;
        enteringFormation     = false;
        playerEntryPending   = true;
        showingResults = false;
        formationHeld      = true;
        bossSetupPending    = true;

        // Animation counters sized to the entries that advanceAnimation and updateExplosions walk;
        // explosionFrames has one entry per explosion slot.
        enemyAnimFrames = new short[3];
        fxAnimFrames = new short[5];
        decorAnimFrames = new short[3];
        decorAnimFrames[0] = 0;
        decorAnimFrames[1] = 1;
        decorAnimFrames[2] = 2;
        explosionFrames = new short[30];
        powerUpDurations = new long[5];
        showingResults = false;

        bossActive = false;
        helpText = null;
        onlineHelpText = null;
        tutorialLines = null;
        initPowerUpDurations();
    }

    /**
     * Input for screen 11, chosen by gameState: 0 play, 1 pause, 3 game over, 4 quit prompt, 5
     * intro, 6 win, 7 continue prompt, 8 tutorial, 21 controls.
     */
    private void updateState() {
        if (levelLoading) {
            return;
        }
        switch (gameState) {
            case 0:
                // Input is ignored while the ship flies in.
                if (!playerEntering) {
                    processInput();
                    return;
                }
                break;
            case 1:
                // The first pause frame freezes the power-up timers.
                if (powerUpTimersRunning) {
                    saveTimers();
                }
                selectPauseMenu();
                return;
            case 2:
                return;
            case 3:
                // Any key leaves game over. A logged-in player skips the high-score check.
                // Otherwise screen 27 is shown only when findNewScoreRank gives a rank other than
                // -1.
                if (super.keyCode != 0) {
                    returnToMainMenu();
                    releaseLevelResources();
                    if (hud.isLoggedIn()) {
                        insertHighScore();
                        return;
                    }
                    loginNextScreen = 13;
                    if (findNewScoreRank() != -1) {
                        setScreen(27);
                    } else {
                        insertHighScore();
                    }
                    super.images[4] = null;
                    return;
                }
                break;
            case 4:
                if (isConfirmKey()) {
                    returnToMainMenu();
                    return;
                }
                if (isBackKey()) {
                    changeState((byte) 1);
                    return;
                }
                break;
            case 5:
                // Any key ends the intro and starts play; updateLevelSign also ends it once the
                // sign has passed.
                if (super.keyCode != 0) {
                    saveSettings();
                    changeState((byte) 0);
                    return;
                }
                break;
            case 6:
                // The win screen takes a key only after its animation has reached GameScreen.halfHeight.
                // The level is raised before returnToMainMenu, so the save inside returnToMainMenu stores the
                // next level.
                if (screen.slideOffset == GameScreen.halfHeight && super.keyCode != 0) {
                    ++level;
                    returnToMainMenu();
                    if (hud.isLoggedIn()) {
                        insertHighScore();
                        return;
                    }
                    loginNextScreen = 13;
                    if (findNewScoreRank() != -1) {
                        setScreen(27);
                    } else {
                        insertHighScore();
                    }
                    super.images[4] = null;
                    return;
                }
                break;
            case 7:
                // Confirm restarts the current level with full lives and counts a continue; back
                // returns to the menu with lives refilled.
                if (isConfirmKey()) {
                    ++continuesUsed;
                    saveSettings();
                    startLevel(level);
                    if (!unlimitedContinues) {
                        // A continue is spent only when unlimitedContinues is false.
                        --continuesLeft;
                    }
                    player.active = true;
                    lives = startLives;
                    bossActive = false;
                    return;
                }
                if (isBackKey()) {
                    setScreen(2);
                    lives = startLives;
                }
                break;
            case 8:
                if (isBackKey()) {
                    changeState((byte) 0);
                    return;
                }
                break;
            case 21:
                handleDown((byte) controlsText.length);
                return;
            default:
                break;
        }
    }


    /**
     * Holds the same GameScreen as screen.
     */
    public GameCanvas canvas;
    public boolean[] stateFlags;

    /**
     * Play input. After the exit and results checks, the cheat sequences are tracked, then back
     * pauses, and the remaining keys move the ship, pick a colour or fire.
     */
    private void processInput()
    {

        if (exitingLevel) // Al salir del nivel, la entrada se desactiva un momento.
        {
            return;

        }

        // Espera input de continuar en bonusos.
        if (showingResults)
        {
            if (keyCode == Keys.KEY_FIRE || keyCode == Keys.KEY_SELECT || keyCode == 53) // Continuar
            {
                nextLevel();
            }
            return;
        }


        if (cheatsEnabled) // Detector secuencial de inputs de cheat.
        {
            // After '*', one digit chooses a cheat, and any other key cancels.
            switch (cheatKeyStep)
            {
                case 0: // Espera la tecla '*'.
                    if (keyCode == 42)
                    {
                        cheatKeyStep++;
                    }
                    else if (keyCode != 0)
                    {
                        cheatKeyStep = 0;
                    }
                    break;

                case 1:

                    if (keyCode == 48)
                    {
                        endLevel();
                        showMessage("Skip Level!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 49)
                    {
                        // The wave count becomes the current wave, so the next cleared wave ends
                        // the level.
                        waveCounts[level] = (short) waveNumber;
                        showMessage("Last Wave!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 50)
                    {
                        // A dropRoll of 1 is under every kind's ceiling, so with this on each kill
                        // can drop an item.
                        dropRoll = 1;
                        morePowerUps = !morePowerUps;
                        showMessage(morePowerUps ? "More Power-Ups On!" : "More Power-Ups Off!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 51)
                    {
                        godMode = true;
                        showMessage("Unlimited Lives!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 52)
                    {
                        unlimitedContinues = true;
                        showMessage("Unlimited Continues!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 53)
                    {
                        totalScore = 9999999;
                        totalScoreText = padScore(totalScore);
                        showMessage("Points MAX!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 54)
                    {
                        totalScore += 100000;
                        totalScoreText = padScore(totalScore);
                        showMessage("Points + 100000!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 55)
                    {
                        continuesLeft = 0;
                        showMessage("Continue = 0!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode == 56)
                    {
                        lives = 0;
                        showMessage("Lives = 0!");
                        cheatKeyStep = 0;
                    }
                    else if (keyCode != 0)
                    {
                        cheatKeyStep = 0;
                    }
                    break;
            }
        }

        // This sequence is tracked on every play frame. Its keys are not consumed, so 2, 1 and 8
        // also fire shots below.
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

        // Back opens the pause menu with its first entry selected.
        if (isBackKey())
        {
            pauseMenuIndex = (byte) 0;
            changeState((byte) 1);
            return;
        }

        // Fire and select are mapped to keypad 5, and left and right to 4 and 6, so one switch
        // serves both key sets; up and down only change the colour.
        if (keyCode == Keys.KEY_FIRE || keyCode == Keys.KEY_SELECT)
        {
            keyCode = 53;
        }
        else
        {
            if (keyCode == Keys.KEY_LEFT)
            {
                keyCode = 52;
            }
            else if (keyCode == Keys.KEY_RIGHT)
            {
                keyCode = 54;
            }
            else if (keyCode == Keys.KEY_DOWN)
            {
                // Down and up cycle shotColor through 0, 1 and 2 with wrap. Down from 2 gives 0,
                // and up from 0 gives 2.
                shotColor = (byte) ((shotColor + 1) % 3);
            }
            else if (keyCode == Keys.KEY_UP)
            {
                shotColor = (byte) (shotColor <= 0 ? 2 : shotColor - 1);
            }
        }
        switch (keyCode)
        {
            // Each pair of codes sets slot 0, 1 or 2, remembers it in shotColor and fires at
            // once.
            case 49:
            case 55:
                shotColor = (byte) 0;
                firePlayerBullet(shotColor);
                return;

            case 50:
            case 56:
                shotColor = (byte) 1;
                firePlayerBullet(shotColor);
                return;

            case 51:
            case 57:
                shotColor = (byte) 2;
                firePlayerBullet(shotColor);
                return;

            case 52:
                startPlayerMove((byte) 0, (byte) 1);
                return;

            // With the ship up, keypad 5 fires the current colour. respawnPlayer acts only while
            // the ship is down.
            case 53:
                if (player.active)
                {
                    firePlayerBullet(shotColor);
                }
                respawnPlayer();
                return;


            case 54:
                startPlayerMove((byte) 0, (byte) 0);
                return;


            default:
                return;
        }
    }

    /**
     * A non-zero first argument forces a speed of 1; every caller here passes 0. A speed boost
     * doubles the speed, so speed 6 becomes 12.
     */
    private void startPlayerMove(byte i, byte direction)
    {
        playerSpeed = player.speedBoost ? ((byte) (player.speed * 2)) : player.speed;
        if (i != 0)
        {
            playerSpeed = (byte) 1;
        }
        player.moveState = (byte) 1;
        playerAnimStep = (byte) 0;
        // Direction 1 sets facingLeft. Code 52 passes 1 and code 54 passes 0.
        facingLeft = direction == 1;
        player.direction = direction;
    }

    /**
     * Vertical pause menu; keys 1 to 4 act on entries 0 to 3 directly.
     */
    private void selectPauseMenu()
    {
        pauseMenuIndex = cycleSelection(pauseMenuItems.length, pauseMenuIndex, (byte) 0);

        if (isConfirmKey())
        {
            switch (pauseMenuIndex)
            {
                case 0:
                    super.soundOn = !super.soundOn;
                    pauseMenuItems[0] = (new StringBuffer().append(texts[26]).append(": ").append(super.soundOn ? texts[27] : texts[28])).toString();
                    break;

                case 1:
                    tutorialOn = !tutorialOn;
                    pauseMenuItems[1] = (new StringBuffer().append("Tutorial: ").append(tutorialOn ? texts[27] : texts[28])).toString();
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
                    pauseMenuIndex = (byte) 0;
                    super.soundOn = !super.soundOn;
                    pauseMenuItems[0] = (new StringBuffer().append(texts[26]).append(": ").append(super.soundOn ? texts[27] : texts[28])).toString();
                    break;
                case 50:
                    pauseMenuIndex = (byte) 1;
                    tutorialOn = !tutorialOn;
                    pauseMenuItems[1] = (new StringBuffer().append("Tutorial: ").append(tutorialOn ? texts[27] : texts[28])).toString();
                    break;
                case 51:
                    pauseMenuIndex = (byte) 2;
                    changeState((byte) 21);
                    break;
                case 52:
                    pauseMenuIndex = (byte) 3;
                    changeState((byte) 4);
                    break;
            }

        }
        // Back resumes play; the frozen power-up timers restart on the next play frame.
        if (isBackKey())
        {
            changeState((byte) 0);
        }
    }

    /**
     * Tests body contact between the ship and each active enemy.
     */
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

    /**
     * Tests one player shot against every enemy, then, once a stage is built, against that stage's
     * targets.
     */
    private void checkShotCollisions(byte i)
    {
        for (byte j = 0; j < 25; j++)
        {
            if (enemies[j].active && playerBullets[i].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, enemies[j].x, enemies[j].y, enemies[j].width, enemies[j].height))
            {
                playerBullets[i].active = false;
                handleShotHit(j, i);
            }
        }

        // bossSetupPending stays set until the stage's set-up has created its sprites.
        if (bossActive && !bossSetupPending)
        {
            if (bossType == 0)
            {
                // The boss box is shifted a quarter of its width right of its left edge, with x as
                // the centre: for width 55 it spans x - 14 to x + 28, starting 13 below the top.
                if (playerBullets[i].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, (boss.x - (boss.width >> 1)) + (boss.width / 4), boss.y + (boss.height / 4), boss.width - (boss.width / 4), boss.height))
                {
                    playerBullets[i].active = false;
                    hitSquadTarget((byte) 4);
                }
            }

            // bossType picks what is tested: 0 the boss body, 1 the 4 cannons, 2 the 20 balloons,
            // the missiles and the exit door.
            if (bossType == 1)
            {
                for (byte j = 0; j < 4; j++)
                {
                    // The turret box has zero width at the turret's centre, so the shot must span
                    // that x. A matching colour or fusion serum damages the turret, and a wrong
                    // colour launches a unit from it.
                    if (cannons[j].active && playerBullets[i].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, cannons[j].x + (cannons[j].width >> 1), cannons[j].y + (cannons[j].height >> 1), 0, cannons[j].height))
                    {
                        playerBullets[i].active = false;
                        if (cannons[j].color == playerBullets[i].color)
                        {
                            hitTurret(j);
                        }
                        else if (player.shielded)
                        {
                            hitTurret(j);
                        }
                        else
                        {
                            launchUnit(j, true);
                        }

                    }
                }

            }
            if (bossType == 2)
            {
                for (byte j = 0; j < 20; j++)
                {
                    if (balloons[j].active && playerBullets[i].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, balloons[j].x, balloons[j].y, balloons[j].width, balloons[j].height))
                    {
                        playerBullets[i].active = false;
                        System.out.println((new StringBuffer().append("color ").append(playerBullets[i].color).append(" ")).append(balloons[j].color).toString());
                        // A matching colour or fusion serum pops the balloon, and the pop starts a
                        // new chain.
                        if (playerBullets[i].color == balloons[j].color || player.shielded)
                        {
                            chainKills = (byte) 0;
                            // A charged shot is passed as true to popBalloon and then spent.
                            if (player.weaponCharged)
                            {
                                popBalloon(j, true);
                                player.weaponCharged = false;
                            }
                            else
                            {
                                popBalloon(j, false);
                            }
                            advanceMultiplier();
                        }
                    }
                    // Missiles are shot down by any colour and add score.
                    if (missiles[j].active && playerBullets[i].active && rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, missiles[j].x, missiles[j].y, missiles[j].width, missiles[j].height))
                    {
                        player.weaponCharged = false;
                        playerBullets[i].active = false;
                        explodeMissile(j);
                        addScore();
                    }
                }

                // This returns early unless a shot not yet spent hits the door. Even on a hit, the
                // level ends only while tankPhase is 4.
                if (!playerBullets[i].active || !rectsOverlap(playerBullets[i].x, playerBullets[i].y, playerBullets[i].width, playerBullets[i].height, tank.x, tank.y, tank.width, tank.height))
                {
                    return;
                }
                player.weaponCharged = false;
                playerBullets[i].active = false;
                if (tankPhase == 4)
                {
                    hitTank();
                }
            }
        }

    }

    /**
     * Ends all power-ups and resets every timer. The speed boost's background change is undone
     * first so that shiftSpawnTables stays balanced.
     */
    private void resetPlayerState()
    {
        if (player.speedBoost)
        {
            shiftSpawnTables((byte) -5);
        }
        player.invincible = player.speedBoost = player.shielded = player.weaponCharged = false;
        resetFlags();
    }

    private void checkEnemyShotHit(byte i)
    {
        if (player.active && !player.untouchable)
        {
            // The player box is centered on player.x and inset by hitInset on each side. With hitInset
            // 3 and width 20 it runs from x-7 to x+7. The trap box is shifted 2 pixels left.
            if (rectsOverlap(bullets[i].x - 2, bullets[i].y, bullets[i].width, bullets[i].height, (player.x - (player.width >> 1)) + hitInset, player.y + hitInset, player.width - (hitInset << 1), player.height - (hitInset << 1)))
            {
                bullets[i].active = false;
                if (!player.invincible)
                {
                    player.active = false;
                    // The ship stays down until respawnPlayer. resetPlayerState also stops the
                    // level timers.
                    canvas.spawnPending = true;
                    resetPlayerState();
                    // Explosion slot 29 at a fixed height; updateExplosions waits for this slot to
                    // finish before game over.
                    startExplosion((byte) 29, player.x, (short) (GameScreen.screenHeight - 63));
                }
            }
        }
    }

// Verifica si un enemigo colisiona con el jugador.
    private void checkEnemyContact(byte i)
    {
        if (player.active && enemies[i].active && !player.untouchable)
        {
            // The enemy box spans its full width, centred on x, but only the upper half of its
            // height.
            if (rectsOverlap(enemies[i].x - (enemies[i].width >> 1), enemies[i].y, enemies[i].width, enemies[i].height - (enemies[i].height >> 1), (player.x - (player.width >> 1)) + hitInset, player.y + hitInset, player.width - (hitInset << 1), player.height - (hitInset << 1)))
            {
                killEnemy(i, false, false);
                if (!player.invincible)
                {
                    player.active = false;
                    canvas.spawnPending = true;
                    resetPlayerState();
                    startExplosion((byte) 25, player.x, player.y);
                }
            }
        }
    }

// Maneja el resultado de un disparo contra un enemigo.
    private void handleShotHit(byte enemy, byte bullet)
    {
        // Matching colour: a chain kill in the waves and the turret stage, or a hit on a squad
        // unit. Wrong colour: fusion serum still kills; otherwise the waves spawn an extra enemy,
        // the squad splits the unit, and the turret stage launches a unit.
        if (playerBullets[bullet].color == enemies[enemy].color)
        {
            if (!bossActive)
            {
                chainKills = 0;
                killEnemy(enemy, player.weaponCharged, true);
                advanceMultiplier();
            }
            else
            {
                if (bossType == 0)
                {
                    hitSquadTarget(enemy);
                }
                if (bossType == 1)
                {
                    chainKills = 0;
                    killEnemy(enemy, player.weaponCharged, true);
                    advanceMultiplier();
                }
            }
        }
        else if (!bossActive)
        {
            if (player.shielded)
            {
                killEnemy(enemy, false, false);
            }
            else
            {
                spawnFromPool(enemy);
            }
        }
        else
        {
            if (bossType == 0)
            {
                if (player.shielded)
                {
                    hitSquadTarget(enemy);
                }
                else
                {
                    splitUnit(enemy);
                }
            }

            if (bossType == 1)
            {
                if (player.shielded)
                {
                    killEnemy(enemy, false, false);
                }
                else
                {
                    launchUnit(enemy,false);
                }
            }
        }

        // This runs on every path after killEnemy has read the flag, so a charged shot is spent
        // on one hit, even a mismatched one.
        if (player.weaponCharged) // Descarga el disparo especial si estaba cargado.
        {
            player.weaponCharged = false;
        }
    }

    /**
     * The comparisons are strict, so boxes that only touch do not overlap: a box at x 0 with width
     * 10 against one at x 10 gives false.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 + w1 > x2 && y1 + h1 > y2 && x1 < x2 + w2 && y1 < y2 + h2;
    }

// Activa el booster que evita que el jugador muera al ser golpeado.
    private void enableDefenseShield()
    {
        player.invincible = true;
    }

    // Activa el booster que duplica la velocidad del jugador.
    private void enableSpeedBoost()
    {
        player.speedBoost = true;
    }

    // Activa el booster con el que los disparos afectan a cualquier color.
    private void enableFusionSerum()
    {
        player.shielded = true;
    }


    /**
     * Carga el disparo especial del jugador.
     */
    private void enableSpectrumShot()
    {
        player.weaponCharged = true;
    }

    /**
     * Termina tras 3 segundos el estado en el que el jugador no choca con
     * enemigos.
     */
    private void updateGraceTimer()
    {
        // Timer slot 8 is driven here by hand and never started, so updateTimers leaves it alone.
        // The first call stamps the start.
        if (player.untouchable)
        {
            if (cleared[8])
            {
                timerStarts[8] = System.currentTimeMillis();
                cleared[8] = false;
                return;
            }

            if (System.currentTimeMillis() - timerStarts[8] > 3000L)
            {
                cleared[8] = true;
                player.untouchable = false;
                // This only has an effect when formationHeld is set.
                resetDeath();
            }
        }
    }

    /**
     * Temporizador de congelacion usa powerUpDurations[2]
     */
    private void updateDefenseShieldTimer()
    {
        if (player.invincible)
        {
            // Slots 4, 3 and 2 are likewise run only by their updaters. The first call after a
            // pickup stamps the start, so the duration counts from that frame.
            if (cleared[4])
            {
                timerStarts[4] = System.currentTimeMillis();
                cleared[4] = false;
                return;
            }
            if (System.currentTimeMillis() - timerStarts[4] > powerUpDurations[2])
            {
                cleared[4] = true;
                player.invincible = false;
            }
        }
    }

    /**
     * Temporizador del booster de velocidad. Usa powerUpDurations[1]
     */
    private void updateSpeedBoostTimer()
    {
        if (player.speedBoost)
        {
            if (cleared[3])
            {
                timerStarts[3] = System.currentTimeMillis();
                cleared[3] = false;
                return;
            }

            if (System.currentTimeMillis() - timerStarts[3] > powerUpDurations[1])
            {
                cleared[3] = true;
                player.speedBoost = false;
                shiftSpawnTables((byte) -5);
            }
        }
    }

    /**
     * Temporizador que activa y desactiva el escudo. Shield usa powerUpDurations[0]
     */
    private void updateFusionSerumTimer()
    {
        if (player.shielded)
        {
            if (cleared[2])
            {
                timerStarts[2] = System.currentTimeMillis();
                cleared[2] = false;
                return;
            }

            if (System.currentTimeMillis() - timerStarts[2] > powerUpDurations[0])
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

    /**
     * While the ship is down, the formation is held once the rows are centred. Until then a sway
     * step runs each time timer 0's period ends, and one runs on the first call because cleared
     * starts true.
     */
    private void updateDeath()
    {
        if (dying && rowsCentered)
        {
            formationHeld = true;
        }
        if (cleared[0] && !formationHeld)
        {
            swayFormation();
        }
    }

    /**
     * Releases a held formation and restarts the sway from its opening.
     */
    private void resetDeath()
    {
        if (formationHeld)
        {
            formationHeld = false;
            dying = false;
            swayStep = 0;
            swayOpening = true;
        }
    }

    /**
     * Crea la tabla de 5 grupos de movimiento: el primer elemento es el id del
     * grupo (i * 2) y el segundo empieza en 2.
     */
    private void createFormationRows()
    {
        // Row ids come out as 0, 2, 4, 6, 8 and each second entry is 2. This must run before
        // resetFormationRows, which only rewrites existing rows.
        this.moveTable = new byte[5][];
        for (byte i = 0; i < 5; i++)
        {
            this.moveTable[i] = new byte[2];
            this.moveTable[i][0] = (byte) (i * 2);
            this.moveTable[i][1] = 2;
        }

    }

    /**
     * Rewrites the existing rows to ids 0 to 8 and offset 2.
     */
    private void resetFormationRows()
    {
        for (byte i = 0; i < 5; i++)
        {
            this.moveTable[i][0] = (byte) (i * 2);
            this.moveTable[i][1] = 2;
        }

    }

    /**
     * Número pseudoaleatorio entre 0 y bound - 1, sembrado con la hora actual.
     */
    private static int randomMod(int seed, int bound)
    {
        // The Random seed is the current time plus seed + 3 * bound, so equal arguments within the
        // same millisecond give the same result. bound must not be 0. For bound = 5 the usual range
        // is 0 to 4.
        return Math.abs(new Random(System.currentTimeMillis() + (seed + (bound * 3))).nextInt()) % bound;
    }

    /**
     * Disparos enemigos controlados por el temporizador 6.
     *
     * @param count cantidad de disparos
     * @param interval intervalo del temporizador de disparo
     */
    private void fireEnemyShots(byte count, short interval)
    {
        // While skipNextShots is true, the next cleared tick only clears it and fires nothing. Slots are
        // always filled from 0 to count - 1.
        startTimer(6, interval);
        if (cleared[6])
        {
            if (skipNextShots)
            {
                skipNextShots = false;
            }
            else
            {
                for (byte j = 0; j < count; j++)
                {
                    fireEnemyShot(j);
                }
            }
        }
        if (!timerRunning[6])
        {
            skipNextShots = true;
        }
    }

    /**
     * Prepara el nivel: reinicia estados y coloca a los enemigos desplazados un
     * ancho de pantalla según su grupo.
     */
    private void startNextWave()
    {
        short[] enemyX = new short[25];
        formationHeld = true;
        enteringFormation = true;
        swayOpening = true;
        swayStep = 0;
        resetFormationRows();
        layoutFormation();

        for (byte i = 0; i < 25; i++)
        {
            // Only slots 0 to 19 are filled and recoloured; slots 20 to 24 keep their state.
            if (i < 20)
            {
                randomizeColor(i);
                enemies[i].active = true;
            }

            // Groups 2 and 6 start one screen width to the right, groups 4 and 8 one width to the
            // left, and group 0 stays put. With width 240, group 4 at x 50 moves to -190 and
            // moveEnemyTo gets 50.
            if (moveTable[1][0] == enemies[i].row)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x += GameScreen.screenWidth;
            }
            if (moveTable[2][0] == enemies[i].row)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x -= GameScreen.screenWidth;
            }
            if (moveTable[3][0] == enemies[i].row)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x += GameScreen.screenWidth;
            }
            if (moveTable[4][0] == enemies[i].row)
            {
                enemyX[i] = enemies[i].x;
                enemies[i].x -= GameScreen.screenWidth;
            }
            moveEnemyTo(i, enemyX[i], enemies[i].y);
        }
    }

private boolean startPending = true;
private short stepCounter = 0;
public boolean highlightOn = false;
private byte sparkleOffset;

/**
 * Sets up a side entry. Each slot's grid position is saved in formationX and formationY. Rows 2
 * and 6 start at the left edge and rows 4 and 8 at the right, stacked above the screen and sent
 * straight down; updateFormation later turns them toward home. Slots 0 to 19 end active.
 */
private void layoutEnemies() {
    this.formationX = new short[25];
    this.formationY = new short[25];
    byte i = 0;
    byte j = 6;

    this.resetFormationRows();

    this.layoutFormation();

    for (int j1 = 0; j1 < 25; ++j1) {
        this.enemies[j1].active = false;
    }



    for (byte k1 = 0; k1 < 25; ++k1) {
        this.enemies[k1].active = false;

        // i counts 1 to 5 and j counts 5 down to 1, so the slots of each row stack in opposite
        // orders.
        ++i;
        --j;

        if (this.moveTable[1][0] == this.enemies[k1].row) {
            this.formationX[k1] = this.enemies[k1].x;
            this.formationY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = this.enemies[k1].width;
            // Rows 2 and 4 start ten heights higher than rows 6 and 8. With height 26 and j at 5,
            // y = 1 - (130 + 260) = -389.
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * j + 10 * this.enemies[k1].height));
        }
        if (this.moveTable[2][0] == this.enemies[k1].row) {
            this.formationX[k1] = this.enemies[k1].x;
            this.formationY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = (short) (GameScreen.screenWidth - this.enemies[k1].width);
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * i + 10 * this.enemies[k1].height));
        }
        if (this.moveTable[3][0] == this.enemies[k1].row) {
            this.formationX[k1] = this.enemies[k1].x;
            this.formationY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = this.enemies[k1].width;
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * j));
        }
        if (this.moveTable[4][0] == this.enemies[k1].row) {
            this.formationX[k1] = this.enemies[k1].x;
            this.formationY[k1] = this.enemies[k1].y;

            this.enemies[k1].x = (short) (GameScreen.screenWidth - this.enemies[k1].width);
            this.enemies[k1].y = (short) (1 - (this.enemies[k1].height * i));
        }

        // x equals the current x, so only the vertical move starts here.
        this.moveEnemyTo(k1, this.enemies[k1].x, this.formationY[k1]);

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

    formationHeld = true;
}

// Moves the enemies back to their spawn slots; the entry ends once all of them are in place.
private void updateFormation() {
    int allHome = 1;

    if (enteringFormation) {
        byte i = 0;

        while (i < 25) {
            if (this.enemies[i].active) {
                // An enemy heads for its home column only after it reaches its home y.
                if (this.enemies[i].y == this.formationY[i]) {
                    this.moveEnemyTo(i, this.formationX[i], this.enemies[i].y);
                }

                if (this.enemies[i].x == this.formationX[i] && allHome != 0) {
                    allHome = 1;
                } else {
                    allHome = 0;
                }
            }

            ++i;
        }

        // Timer 16 caps the entry at 20000 ms. When its period ends, the entry counts as done even
        // if some enemies are still moving.
        this.startTimer(16, (short) 20000);

        if (this.cleared[16]) {
            if (!this.actionDone[16]) {
                allHome = 1;
                this.resetTimer(16);
            }

            this.actionDone[16] = false;
        }

        if (!this.timerRunning[16]) {
            this.actionDone[16] = true;
        }

        if (allHome != 0) {
            // Tutorial 5 appears once, at the end of the first wave's entry on the first level.
            if (tutorialOn && this.tutorialsShown[5] == 0 && level == 0 && waveNumber == 1) {
                this.startTutorial((byte) 5);
                this.tutorialsShown[5] = 1;
            }

            this.enteringFormation = false;
            this.formationHeld = true;
            resetDeath();
        }
    }
}

/**
 * Starts the side entry unless one is already running.
 */
private void startFormation() {
    if (!this.enteringFormation) {
        this.restartWave();
        this.layoutEnemies();
        this.enteringFormation = true;
        this.formationHeld = true;
    }
}

/**
 * Each call rolls a value for the enemy and drops an item only at or below a per-kind ceiling,
 * which rises once chainKills passes 2. Kind 0 drops at 18 then 25, kind 1 at 3 then 5, and kind 2
 * at 8 then 13. While morePowerUps is set the last rolled value is reused. Other kinds never drop
 * one.
 */
private void rollItemDrop(byte enemyIndex, boolean fromBalloon) {
    if (!morePowerUps) {
        dropRoll = (byte) randomMod(enemyIndex, 100);
    }

    switch (this.enemies[enemyIndex].kind) {
        case 0:
            if (chainKills <= 2) {
                if (dropRoll > 18) {
                    return;
                }
            } else if (chainKills > 2 && dropRoll > 25) {
                return;
            }

            dropItem((byte) randomMod(dropRoll, 5), enemyIndex, fromBalloon);

            return;
        case 1:
            if (chainKills <= 2) {
                if (dropRoll > 3) {
                    return;
                }

                dropItem((byte) randomMod(dropRoll, 5), enemyIndex, fromBalloon);
            } else if (chainKills > 2 && dropRoll <= 5) {
                dropItem((byte) randomMod(dropRoll, 5), enemyIndex, fromBalloon);

                return;
            }

            return;
        case 2:
            if (chainKills <= 2) {
                if (dropRoll > 8) {
                    return;
                }

                dropItem((byte) randomMod(dropRoll, 5), enemyIndex, fromBalloon);
            } else if (chainKills > 2 && dropRoll <= 13) {
                dropItem((byte) randomMod(dropRoll, 5), enemyIndex, fromBalloon);

                return;
            }

            return;
        default:
            return;
    }
}

/**
 * Remaps the rolled kind away from power-ups already active: serum or charge turns 0 or 3 into 1,
 * boost turns 1 into 2, shield turns 2 into 3, and then serum or charge turns 3 or 0 into 4. With
 * boost and shield on, a rolled 1 becomes 2 and then 3. Only the first free slot is used, and
 * nothing drops if all five are busy.
 */
private void dropItem(byte itemType, byte sourceIndex, boolean fromBalloon) {
    byte slot = 0;

    while (slot < 5) {
        if (!this.items[slot].active) {
            if (player.shielded || player.weaponCharged) {
                if (itemType == 0 || itemType == 3) {
                    itemType = 1;
                }
            }
            if (player.speedBoost) {
                if (itemType == 1) {
                    itemType = 2;
                }
            }
            if (player.invincible) {
                if (itemType == 2) {
                    itemType = 3;
                }
            }
            if (player.weaponCharged || player.shielded) {
                if (itemType == 3 || itemType == 0) {
                    itemType = 4;
                }
            }

            // The remapped kind must be allowed on this level and not already falling. An extra
            // life drops only while lives are below 6.
            if (!this.allowedItems[this.level][itemType]) {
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
                this.items[slot].kind = itemType;
                if (fromBalloon) {
                    this.items[slot].x = this.balloons[sourceIndex].x;
                    this.items[slot].y = this.balloons[sourceIndex].y;
                } else {
                    this.items[slot].x = this.enemies[sourceIndex].x;
                    this.items[slot].y = this.enemies[sourceIndex].y;
                }
            } else {
                this.items[slot].active = true;
                this.items[slot].kind = itemType;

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

private void checkItemPickup(byte slot) {
    if (this.items[slot].active && this.player.active) {
        // Item boxes are centred on x, and the player box is shrunk by hitInset on every side. With
        // width 20 and hitInset 3 the player hit area is 14 wide.
        if (rectsOverlap(this.items[slot].x - (this.items[slot].width >> 1), this.items[slot].y, this.items[slot].width, this.items[slot].height, this.player.x - (this.player.width >> 1) + this.hitInset, this.player.y + this.hitInset, this.player.width - (this.hitInset << 1), this.player.height - (this.hitInset << 1)) && this.items[slot].active) {
            // The item is deactivated before the power-up is applied, so it is picked up only
            // once.
            this.items[slot].active = false;
            this.applyPowerUp(slot);

            this.powerUpsCollected++;

            screen.ringActive = true;
        }
    }
}

/**
 * Kinds 0 to 4 are fusion serum, speed boost, defense shield, spectrum shot and one life. Each
 * sets the ring colour and, once per game, opens its tutorial (ids 4, 3, 2, 0 and 1).
 */
private void applyPowerUp(byte slot) {
    switch (this.items[slot].kind) {
        case 0:
            this.enableFusionSerum();
            this.ringColor = 14878799;


            if (tutorialOn && this.tutorialsShown[4] == 0) {
                this.startTutorial((byte) 4);
                this.tutorialsShown[4] = 1;
            }

            break;

        case 1:
            this.enableSpeedBoost();
            // The boost speeds the background up by 5; its timer or resetPlayerState subtracts the
            // 5 again.
            this.shiftSpawnTables((byte) 5);
            this.ringColor = 16760064;

            if (tutorialOn && this.tutorialsShown[3] == 0) {
                this.startTutorial((byte) 3);
                this.tutorialsShown[3] = 1;
            }

            break;

        case 2:

            this.screen.iconBlink[2] = false;
            this.enableDefenseShield();
            this.ringColor = 8959;


            if (tutorialOn && this.tutorialsShown[2] == 0) {
                this.startTutorial((byte) 2);
                this.tutorialsShown[2] = 1;
            }

            break;

        case 3:
            this.enableSpectrumShot();
            this.ringColor = 16711680;

            if (tutorialOn && this.tutorialsShown[0] == 0) {
                this.startTutorial((byte) 0);
                this.tutorialsShown[0] = 1;
            }

            break;

        case 4:
            this.gainLife();
            this.ringColor = 6473229;

            if (tutorialOn && this.tutorialsShown[1] == 0) {
                this.startTutorial((byte) 1);
                this.tutorialsShown[1] = 1;
            }
    }

    // The ring restarts at radius 40 on every pickup.
    this.screen.ringRadius = 40;
}

private void gainLife() {
    ++this.lives;
    ++this.livesCollected;
}

private void addScore() {
    // The level score has no cap.
    this.score += this.pointsPerHit;


    // Once totalScore has reached 9999999 it is pinned there instead of growing, matching the seven
    // digits of its initial text.
    if (this.totalScore < 9999999) {
        this.totalScore += this.pointsPerHit;
    } else {
        this.totalScore = 9999999;
    }

    ++this.scoringHits;
    this.levelScoreText = padScore(this.score);
    this.totalScoreText = padScore(this.totalScore);
}

/**
 * chainKills pairs map to the multiplier step: 2–3 gives 1, 4–5 gives 2, 6–7 gives 3, and above
 * 7 gives 4. Below 2, chainMultiplier is left as it was and nothing is added. With pointsPerHit 500 and
 * chainKills 4 the bonus is 500 * 4 * 2 = 4000 and the hint reads "x3".
 */
private void advanceMultiplier() {
    if (this.chainKills >= 2 && this.chainKills <= 3) {
        this.chainMultiplier = 1;
    } else if (this.chainKills >= 4 && this.chainKills <= 5) {
        this.chainMultiplier = 2;
    } else if (this.chainKills >= 6 && this.chainKills <= 7) {
        this.chainMultiplier = 3;
    } else if (this.chainKills > 7) {
        this.chainMultiplier = 4;
    }

    if (this.chainKills >= 2) {
        this.score += this.pointsPerHit * this.chainKills * this.chainMultiplier;

        if (this.totalScore < 9999999) {
            this.totalScore += this.pointsPerHit * this.chainKills * this.chainMultiplier;
        } else {
            this.totalScore = 9999999;
        }

        this.levelScoreText = padScore(this.score);
        this.totalScoreText = padScore(this.totalScore);

        this.showHint(new StringBuffer().append("x").append(this.chainMultiplier + 1).toString());
    }
}

/**
 * One play frame, skipped during game over and win. Input comes first. While the results are up
 * nothing else moves, and during the level exit only the ship flies. Otherwise timers, contacts
 * and enemies update before the wave or stage logic.
 */
private void updateGame() {
    if (this.gameState != 3 && this.gameState != 6) {
        // updateFrame passes the key through updateState to processInput.
        this.updateFrame();
        if (this.showingResults) {
            return;
        }

        this.updatePlayer();
        this.updatePlayerBullets();
        this.updateEnemyShots();
        this.updateItems();

        // While exitingLevel, the player is first sent toward the centre once. On arrival it is reset,
        // then lifted 8 pixels a frame until fully above the top edge, which ends the level.
        // Anything within 3 pixels either side of halfWidth counts as centred.
        if (exitingLevel) {
            if (player.x >= (GameScreen.halfWidth) - 3 && player.x <= (GameScreen.halfWidth) + 3) {
                if (movingToCentre) {
                    resetPlayer();
                    movingToCentre = false;
                    return;
                }

                if (player.y == playerHomeY && !player.speedBoost) {
                    player.speedBoost = true;

                    shiftSpawnTables((byte) 5);
                }

                if (player.y > 0 - player.height) {
                    player.y = (short) (player.y - 8);
                    return;
                }

                this.endLevel();

                exitingLevel = false;
            } else if (player.x > (GameScreen.halfWidth) + 3) {
                if (!movingToCentre) {
                    startPlayerMove((byte) 0, (byte) 1);

                    movingToCentre = true;

                    return;
                }
            } else if (player.x < (GameScreen.halfWidth) - 3) {


                if (!movingToCentre) {
                    startPlayerMove((byte) 0, (byte) 0);
                    movingToCentre = true;
                    return;
                }
            }
            return;
        }

        // Timers advance after the ship and shots have moved, so the wave and stage code below
        // reads the cleared flags set this frame.
        this.updateTimers();
        this.checkEnemyCollisions();
        this.updateEnemyPositions();
        this.updatePlayerEntry();


        // ------ TANK ---------

        if (level == 9) {
            // Builds the tank stage's sprites once, at the start of level 9, before its waves are
            // done.
            initTankIfNeeded();
        }

        // ------ BOSS ------

        if (bossActive) { // BOSS ACTIVE *******************************************

            if (bossType == 0) {
                updateSquad();
            }

            if (bossType == 1) {
                updateDefense();
            }

            if (bossType == 2) {
                updateTank();
            }
        } else { // NOT BOSS *************************************************

            updateEnemyAttacks();

            // The first frame of a level starts wave 1 with the side entry.
            if (!firstWaveStarted) {
                this.waveNumber = 1;
                this.startFormation();

                firstWaveStarted = true;

                formationHeld = true;
            }

            updateDeath();


            if (!waveCleared) {

                // Once waveNumber passes this level's limit, levels 2, 6 and 9 switch to their boss,
                // chosen by bossType 0, 1 or 2, and level 9 also removes all enemies. Other levels
                // start the chase to the results screen instead.
                if (waveNumber > waveCounts[level] && !bossActive) {

                    if (level == 2 || level == 6 || level == 9) {
                        bossActive = true;

                        if (level == 2) {
                            bossType = 0;
                        } else if (level == 6) {
                            bossType = 1;
                        } else if (level == 9) {
                            bossType = 2;

                            for (int i = 0; i < 25; ++i) {
                                if (this.enemies[i].active) {
                                    this.enemies[i].active = false;
                                }
                            }
                        }
                    } else {
                        // Other levels end by flying the ship off; clearActiveSlots first removes
                        // every shot, item and explosion.
                        exitingLevel = true;
                        clearActiveSlots();
                        resetPlayerState();
                    }
                }
                // waveCleared takes one frame to act. It is set when the field is empty, and the next
                // frame advances waveNumber and starts the next wave.
                if (noEnemiesActive()) {
                    waveCleared = true;
                }
            } else {
                waveNumber++;
                startNextWave();
                waveCleared = false;
            }

            // Timers 6 and 7 are reset every frame while formationHeld is set or while the player is down. New
            // spawn timers and waves are only started while play is live.
            if (formationHeld || !player.active) {
                skipNextDive = true;
                skipNextShots = true;

                resetTimer(6);
                resetTimer(7);
            } else {
                // A level with 0 shots or 0 divers never starts that timer.
                if (this.shotCounts[this.level] != 0) {
                    fireEnemyShots(this.shotCounts[this.level], this.shotIntervals[this.level]);
                }

                if (this.diverCounts[this.level] != 0) {
                    this.startDiveWave(this.diverCounts[this.level], this.diveIntervals[this.level]);
                }
            }

            if (!player.active) {
                skipNextDive = true;
                skipNextShots = true;

                resetTimer(6);
                resetTimer(7);
                markDying();
            } else {
                // A ship back in play releases the formation once no entry is running.
                if (player.active && !player.dying) {
                    if (!enteringFormation) {
                        resetDeath();
                    }
                }
            }
        }


        // The squad stage places its own units, so the entry movement is skipped there.
        if (!bossActive || bossType != 0) {
            updateFormation();
        }
    }
}

private void endLevel() {
    // showingResults makes updateGame stop right after updateFrame, so nothing else moves once the
    // results are shown.
    showingResults = true;
    resetPlayerState();
    this.restartWave();

    this.totalScoreText = padScore(this.totalScore);

    screen.showResults();
}

/**
 * True when all 25 slots are inactive.
 */
private boolean noEnemiesActive() {
    for (int i = 0; i < 25; ++i) {
        if (this.enemies[i].active) {
            return false;
        }
    }

    return true;
}

/**
 * cols 0 moves with up and down, and cols 1 with left and right (also keypad 4 and 6 when
 * inputMode is 2), wrapping at both ends. Any other key returns the selection unchanged.
 */
private byte cycleSelection(int menuSize, byte selection, int cols) {
    byte next;

    if (cols == 0) { // vertical navigation

        if (super.keyCode == Keys.KEY_DOWN) {
            next = (byte) (selection + 1);

            if (next >= menuSize) {
                next = 0;
            }

            return next;
        } else if (super.keyCode == Keys.KEY_UP) {
            next = (byte) (selection - 1);

            if (next < 0) {
                next = (byte) (menuSize - 1);
            }

            return next;
        }
    } else if (cols == 1) { // horizontal navigation

        if (super.inputMode == 2) { // the '6' and '4' keys also move right and left
            if (super.keyCode != 54 && super.keyCode != Keys.KEY_RIGHT) {
                if (super.keyCode != 52 && super.keyCode != Keys.KEY_LEFT) {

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
        } else if (super.keyCode == Keys.KEY_RIGHT) {
            next = (byte) (selection + 1);

            if (next >= menuSize) {
                next = 0;
            }

            return next;
        } else if (super.keyCode == Keys.KEY_LEFT) {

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
 * Opens the named store, creating it if it is missing, and returns a stream over record 1, or null
 * when the store is empty or cannot be opened. The record is read into memory before the store is
 * closed.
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
 * Keeps one record per store: record 1 is overwritten when present and added otherwise.
 */
private static void saveRecord(String name, byte[] data) {
    RecordStore store = null;
    try {
        store = RecordStore.openRecordStore(name, true);

        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    } catch (RecordStoreException e) {
        e.printStackTrace();
    } finally {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
}

/**
 * Writes the statistics, the ad counters, the high-score table, the game flags, level, lives,
 * continues, total score and the six tutorial flags, then the table again. loadSettings reads
 * exactly this order, so both must change together.
 */
private void saveSettings() {
    try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream d = new DataOutputStream(baos);

        d.writeInt(this.launchCount); // Stats
        d.writeInt(this.gamesStarted);
        d.writeInt(this.scoringHits);
        d.writeInt(this.livesCollected);
        d.writeInt(this.livesLost);
        d.writeInt(this.powerUpsCollected);
        d.writeInt(this.continuesUsed);
        d.writeInt(this.gamesCompleted);
        d.writeInt(this.adInfo[1][2]);
        d.writeInt(this.adInfo[0][2]);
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
        d.writeInt(this.totalScore);
        for (int i = 0; i < 6; ++i) {
            d.writeByte(this.tutorialsShown[i]);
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
 * Reads the settings in saveSettings order. A read error keeps the values read so far. Without a
 * record, a fresh default record is written.
 */
private void loadSettings() {
    DataInputStream in = this.openRecordStream("aotz_Settings");
    // Scores of the default table, falling by 100000 per slot.
    int tempscore = 1000000;

    if (in != null) {
        try {
            this.launchCount = in.readInt(); // Stats
            this.gamesStarted = in.readInt();
            this.scoringHits = in.readInt();
            this.livesCollected = in.readInt();
            this.livesLost = in.readInt();
            this.powerUpsCollected = in.readInt();
            this.continuesUsed = in.readInt();
            this.gamesCompleted = in.readInt();
            this.adInfo[1][2] = in.readInt();
            this.adInfo[0][2] = in.readInt();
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
            this.totalScore = in.readInt();
            this.totalScoreText = padScore(this.totalScore); // the HUD's total score text
            this.tutorialsShown = new byte[6];
            for (int i = 0; i < 6; ++i) {
                this.tutorialsShown[i] = in.readByte();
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
        this.launchCount = 0;
        this.gamesStarted = 0;
        this.scoringHits = 0;
        this.livesCollected = 0;
        this.livesLost = 0;
        this.powerUpsCollected = 0;
        this.continuesUsed = 0;
        this.gamesCompleted = 0;
        this.adInfo[1][2] = 0;
        this.adInfo[0][2] = 0;
        this.gameActive = false;
        super.soundOn = true;
        this.tutorialOn = true;
        this.level = 0;
        this.lives = 0;
        this.continuesLeft = 0;
        this.totalScore = 0;
        this.tutorialsShown = new byte[6];

        for (int i = 0; i < 6; ++i) {
            this.tutorialsShown[i] = 0;
        }

        for (int i = 0; i < 10; ++i) {
            this.highScoreNames[i] = "Player";
            this.highScores[i][0] = tempscore;
            this.highScores[i][1] = 10 - i;
            tempscore -= 100000;
        }

        this.saveSettings();
    }
}

    public byte selectedLevel = -1;
    private short counter = 0;
    private short beamTicks;

    private void startDiveWave(byte count, short delay) {
        startTimer(7, delay);
        // A set skipNextDive is cleared instead of launching, so exactly one wave is skipped each time
        // it is set.
        if (cleared[7]) {
            if (!skipNextDive) {
                byte i = 0;
                while (i < count) {
                    sendDiver(i);
                    i++;
                }
            } else {
                skipNextDive = false;
            }
        }
    }

    /**
     * Picks an idle active enemy from a random start, wrapping around, and sends it toward the
     * bottom at the ship's current x. Outside stage fights its grid cell is freed first.
     */
    private void sendDiver(byte seed) {
        byte i = (byte) randomMod(seed, 25);
        byte start = i;

        // search from the start index to the end, then wrap around to the beginning
        for (; i < 25; i++) {
            if (!enemies[i].attacking && enemies[i].active) {
                enemies[i].attacking = true;
                if (!bossActive) {
                    enemies[i].column = enemies[i].row = 100;
                }
                moveEnemyTo(i, player.x, (short) GameScreen.screenHeight);
                return;
            }
        }

        for (i = 0; i < start; i++) {
            if (!enemies[i].attacking && enemies[i].active) {
                enemies[i].attacking = true;
                if (!bossActive) {
                    enemies[i].column = enemies[i].row = 100;
                }
                moveEnemyTo(i, player.x, (short) GameScreen.screenHeight);
                return;
            }
        }

    }

    /**
     * An attacker that reaches the bottom reappears at mid-height, 50 pixels off the nearer side,
     * and returns to the first free cell.
     */
    private void updateEnemyAttacks() {
        byte i = 0;
        while (i < 25) {
            if (enemies[i].active && enemies[i].attacking) {
                // When two attackers touch, both get direction 4.
                if (collidesWithOthers(i)) {
                    enemies[i].direction = 4;
                }

                if (enemies[i].y >= GameScreen.screenHeight - 10) {
                    enemies[i].y = (short) GameScreen.halfHeight;
                    enemies[i].x = (short) (enemies[i].x < GameScreen.halfWidth ? -50 : GameScreen.screenWidth + 50);
                    enemies[i].attacking = false;

                    for (byte row = 0; row < 5; row++) {
                        byte rowId = moveTable[row][0];
                        // Each row scans five cells from its base, stepping by 2 (base, +2, +4,
                        // +6, +8), and the first cell that no enemy holds (findEnemyIndex gives 100)
                        // becomes the enemy's new grid position.
                        for (byte column = moveTable[row][1]; column < (10 + moveTable[row][1]); column += 2) {
                            if (findEnemyIndex(rowId, column) == 100) {
                                enemies[i].column = column;
                                enemies[i].row = rowId;
                                snapEnemy(i);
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

        while (i < enemyAnimFrames.length) {
            enemyAnimFrames[i] = (short) (enemyAnimFrames[i] < (animTables[0][i]).length - 1 ? enemyAnimFrames[i] + 1 : 0);
            i++;
        }

        // bossAnimTick is checked before it is incremented and restarts at 1 after a reset, so
        // bossAnimFrame advances once every 11 calls.
        if (bossAnimTick > 10) {
            bossAnimFrame = (byte) (bossAnimFrame < (animTables[0][3]).length - 1 ? bossAnimFrame + 1 : 0);
            bossAnimTick = 0;
        }
        bossAnimTick++;
    }

    /**
     * Slots 0 to 24 play the death animation of their enemy's kind, and slots 25 to 29 play the
     * generic one. When a generic one ends with the ship down and no lives left, play goes to game
     * over once no continues remain and slot 29 is done, or otherwise to the continue prompt.
     */
    private void updateExplosions() {
        int lastFrame = 0;
        byte i = 0;

        while (i < fxAnimFrames.length) {
            fxAnimFrames[i] = (short) (fxAnimFrames[i] < (animTables[2][i]).length - 1 ? fxAnimFrames[i] + 1 : 0);
            i++;
        }

        i = 0;

        while (i < 30) {
            if (explosions[i].active) {
                if (i < 25) {
                    if (enemies[i].kind == 1) {
                        lastFrame = (animTables[0][8]).length - 1;
                    } else if (enemies[i].kind == 2) {
                        lastFrame = (animTables[0][10]).length - 1;
                    } else if (enemies[i].kind == 0) {
                        lastFrame = (animTables[0][9]).length - 1;
                    }
                    if (explosionFrames[i] < lastFrame) {
                        explosionFrames[i]++;
                    } else {
                        explosionFrames[i] = 0;
                        explosions[i].active = false;
                    }
                } else if (explosionFrames[i] < (animTables[2][3]).length - 1) {
                    explosionFrames[i]++;
                } else {
                    explosionFrames[i] = 0;
                    explosions[i].active = false;
                    if (!player.active && lives == 0 && continuesLeft == 0 && !explosions[29].active) {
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

    /**
     * Starts an explosion slot at a point; updateExplosions plays it from its current frame.
     */
    private void startExplosion(byte index, short x, short y) {
        explosions[index].active = true;
        explosions[index].x = x;
        explosions[index].y = y;
    }

    private static String padScore(int i) {
        // Values from 9999999 up print as 9999999, and 1234 becomes 0001234.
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

    /**
     * screen.refresh draws the loading progress between build steps.
     */
    private void setLoadProgress(byte step, byte steps) {
        loadStep = step;
        loadStepCount = steps;
        screen.refresh();
    }

    /**
     * True when an active item slot already holds this kind.
     */
    private boolean hasActiveItem(byte type) {
        byte i = 0;

        while (i < 5) {
            if ((items[i]).active && type == items[i].kind) {
                return true;
            }
            i++;
        }

        return false;
    }

    /**
     * Sets kind, base kind, colour and frame to one roll of 0 to 2. Through flip, the seed
     * alternates between two animation counters.
     */
    private void randomizeColor(byte index) {
        int kind = randomMod(flip ? index + (enemyAnimFrames[0]) : index + (fxAnimFrames[0]) + 213, 3);
        flip = !flip;
        enemies[index].kind = (byte) kind;
        enemies[index].baseKind = (byte) kind;
        enemies[index].color = (byte) kind;
        enemies[index].frame = (byte) kind; // GameScreen draws an enemy with the animation of its colour
    }

    private void placePlayerForEntry() {
        // The current height is saved before the player is moved to the bottom, so the climb in
        // updatePlayerEntry ends at the position held before the entry.
        entryTargetY = player.y;
        player.y = (short) GameScreen.screenHeight;
        playerEntryPending = false;
    }

    /**
     * Climbs player.speed per frame and snaps onto entryTargetY. From y 320 with speed 6 and
     * target 237, the ship reaches 236 after 14 steps and snaps to 237.
     */
    private void updatePlayerEntry() {
        if (playerEntering) {
            // playerEntryPending acts as a one-shot signal from startPlayerEntry: it is cleared on the first
            // entry tick, so the reset happens only once per entry.
            if (playerEntryPending) {
                placePlayerForEntry();
            }

            if (player.y >= entryTargetY) {
                player.y -= player.speed;
            }

            if (player.y < entryTargetY) {
                player.y = entryTargetY;
                playerEntering = false;
                screen.playerBlink = false;
            }

        }
    }

    /**
     * Starts an entry; updatePlayerEntry moves the ship to the bottom on its next call.
     */
    private void startPlayerEntry() {
        playerEntryPending = true;
        playerEntering = true;
    }

    /**
     * Fusion serum lasts 7 s, speed boost 20 s, defense shield 10 s.
     */
    private void initPowerUpDurations() {
        powerUpDurations[0] = 7000L;
        powerUpDurations[2] = 10000L;
        powerUpDurations[1] = 20000L;
    }

    private void resetFlags() {
        byte i = 0;

        // timerRunning, cleared and actionDone must each hold at least 17 entries.
        while (i < 17) {
            timerRunning[i] = false;
            cleared[i] = true;
            actionDone[i] = true;
            i++;
        }
        initPowerUpDurations();
    }

    /**
     * Records how far each active power-up has run, in ms. Inactive ones store 0 and are not
     * restored.
     */
    private void saveTimers() {
        savedTimers = new short[3];
        if (player.invincible) {
            savedTimers[0] = (short) (int) (System.currentTimeMillis() - timerStarts[4]);
        }
        if (player.shielded) {
            savedTimers[1] = (short) (int) (System.currentTimeMillis() - timerStarts[2]);
        }
        if (player.speedBoost) {
            savedTimers[2] = (short) (int) (System.currentTimeMillis() - timerStarts[3]);
        }
        powerUpTimersRunning = false;
        System.out.println((new StringBuffer()).append("timers: ").append(savedTimers[0]).append(" ").append(savedTimers[1]).append(" ")
                .append(savedTimers[2]).toString());
    }

    /**
     * Moves each start time back by the saved amount, so the power-up resumes with the time it had
     * left.
     */
    private void restoreTimers() {
        if (savedTimers[0] > 0) {
            timerStarts[4] = System.currentTimeMillis() - savedTimers[0];
            cleared[4] = false;
            player.invincible = true;
        }
        if (savedTimers[1] > 0) {
            timerStarts[2] = System.currentTimeMillis() - savedTimers[1];
            cleared[2] = false;
            player.shielded = true;
        }
        if (savedTimers[2] > 0) {
            timerStarts[3] = System.currentTimeMillis() - savedTimers[2];
            cleared[3] = false;
            player.speedBoost = true;
        }
        System.out.println((new StringBuffer()).append("timers: ").append(timerStarts[4]).append(" ").append(timerStarts[2]).append(" ")
                .append(timerStarts[3]).toString());

        powerUpTimersRunning = true;
    }

    /**
     * Ten entries per table, one per level index 0 to 9; every item kind starts disallowed.
     */
    private void allocateArrays() {
        shotCounts = new byte[10];
        shotIntervals = new short[10];
        diveIntervals = new short[10];
        diverCounts = new byte[10];
        allowedItems = new boolean[10][];

        for (byte i = 0; i < 10; i++) {
            allowedItems[i] = new boolean[5];
            for (byte j = 0; j < 5; j++) {
                allowedItems[i][j] = false;
            }
        }
        waveCounts = new short[10];
    }

    /**
     * Used for new levels and for continues. It resets the per-level state, the score and the
     * sign, loads the level settings and the formation, and opens the intro (gameState 5).
     */
    private void startLevel(byte level) {
        initGameVars();
        resetGraceTimer();
        initPauseMenu();
        this.level = level;
        score = 0;
        levelSignY = -31;
        levelScoreText = padScore(score);
        rowsCentered = false;
        // Level files are numbered from 1, so level 0 loads "1"; level must be set before
        // this call.
        loadLevel(new Integer(level + 1).toString());
        placePlayer();
        resetPlayerState();
        clearActiveSlots();
        createFormationRows();
        layoutFormation();
        initBackgroundLayers();
        actionDone[16] = true;
        if (level == 9) {
           // Level 9 swaps images 17 to 20 for the tank stage's graphics, which initBombs and
           // initMissiles take their sizes from.
           loadAmmoImages();
        }
        changeState((byte) 5);

    }

    /**
     * After level 9 the win state opens instead.
     */
    private void nextLevel() {
        if (level != 9) {
            startLevel((byte) (level + 1));
            showingResults = false;
        } else {
            changeState((byte) 6);
            
        }
    }

    /**
     * The loop bounds 30, 3, 8 and 5 must match the sizes of explosions, playerBullets, bullets and
     * items.
     */
    private void clearActiveSlots() {
        byte i = 0;

        while (i < 30) {
            explosions[i].active = false;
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

    /**
     * Compares only with later slots, so each pair is tested once per frame. On overlap the later
     * enemy stops as well.
     */
    private boolean collidesWithOthers(byte index) {
        for (byte other = index; ++other < 25;) {
            if (enemies[other].active && enemies[other].attacking) {
                // The caller's box uses its full width centred on x but only the top half of its
                // height, while the other box shrinks by hitInset on every side; with hitInset 3 and
                // width 20 the other box starts 3 pixels in and is 14 wide.
                boolean flag = rectsOverlap(enemies[index].x - (enemies[index].width >> 1), enemies[index].y, enemies[index].width,
                        enemies[index].height - (enemies[index].height >> 1), enemies[other].x - (enemies[other].width >> 1) + hitInset,
                        enemies[other].y + hitInset, enemies[other].width - (hitInset << 1), enemies[other].height - (hitInset << 1));

                if (flag) {
                    enemies[other].direction = 4;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows a message through the screen's toast fields, with a counter of 100.
     */
    private void showMessage(String text) {
        screen.toastText = text;
        screen.toastTimer = 100;
    }

    /**
     * Shows the chain hint through the screen's score fields, with a counter of 30.
     */
    private void showHint(String text) {
        screen.scoreText = text;
        screen.scoreTimer = 30;
    }

    private void updateAsteroids() {
        byte i = 0;

        while (i < asteroidCount) {
            // The counter is compared before it is incremented, so an entry moves every asteroidDelay + 2
            // calls; with asteroidDelay 2 it moves on every 4th call.
            if ((asteroidTable[i][7])++ > asteroidDelay) {
                asteroidTable[i][1] += asteroidTable[i][2];
                asteroidTable[i][7] = 0;
            }

            if (asteroidTable[i][1] > GameScreen.screenHeight) {
                asteroidTable[i][0] = (short) randomInt(GameScreen.screenWidth);
                asteroidTable[i][1] = (short) -asteroidTable[i][6];
            }

            i++;
        }
    }

    /**
     * Same stepping as the asteroids; column 4 also cycles 0, 1, 2 on each move as an animation
     * frame.
     */
    private void updateMeteorites() {
        byte i = 0;

        while (i < meteoriteCount) {
            if ((meteoriteTable[i][7])++ > meteoriteDelay) {
                meteoriteTable[i][1] += meteoriteTable[i][2];
                if ((meteoriteTable[i][4])++ == 2) {
                    meteoriteTable[i][4] = 0;
                }

                meteoriteTable[i][7] = 0;
            }

            if (meteoriteTable[i][1] > GameScreen.screenHeight) {
                meteoriteTable[i][0] = (short) randomInt(GameScreen.screenWidth);
                meteoriteTable[i][1] = (short) -meteoriteTable[i][6];
            }

            i++;
        }
    }

    /**
     * A single nebula row: x is a value in the left half plus half of downKeyCode, the step is 1,
     * and the variant is 0 to 5.
     */
    private void createNebulas() {
        nebulaTable = buildTable(nebulaTable, (byte) 1, GameScreen.halfWidth, GameScreen.screenHeight,
                downKeyCode >> 1, 0, (byte) 1, (byte) 1, (byte) 6, (byte) 0, (byte) 0, downKeyCode, downKeyAltCode,
                (byte) 0);
    }

    /**
     * On wrap the x is recomputed. By Java precedence the shift applies to the whole sum,
     * (randomInt(halfWidth) + downKeyCode) >> 1, and the variant is rerolled in 0 to 3.
     */
    private void updateNebulas() {
        byte i = 0;

        while (i < nebulaCount) {
            if ((nebulaTable[i][7])++ > nebulaDelay) {
                nebulaTable[i][1] += nebulaTable[i][2];
                nebulaTable[i][7] = 0;
            }

            if (nebulaTable[i][1] > GameScreen.screenHeight) {
                nebulaTable[i][0] = (short) (randomInt(GameScreen.halfWidth) + downKeyCode >> 1);
                nebulaTable[i][1] = (short) -nebulaTable[i][6];
                nebulaTable[i][3] = (short) randomInt(4);
            }

            i++;
        }
    }

    /**
     * Background packs for the play screen; unloadSpriteImages drops them.
     */
    private void loadBackgroundImages() {
        nebulaImages = loadImagePack("/nebulas.cpf");
        asteroidImages = loadImagePack("/asteroids.cpf");
        meteoriteImages = loadImagePack("/meteorite.cpf");
    }


    /**
     * Rebuilds the nebula, asteroid and meteorite rows from the counts loadLevel set; the stars
     * keep their table.
     */
    private void initBackgroundLayers() {
        createNebulas();
        createAsteroids();
        createMeteorites();
    }

    /**
     * Asteroids step 3 per move, with variant 0 to 2 and restart distance fireDelay.
     */
    private void createAsteroids() {
        asteroidTable = buildTable(asteroidTable, asteroidCount, GameScreen.screenWidth, GameScreen.screenHeight, 0, 0,
                (byte) 1, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0, fireDelay, (byte) 0);
    }

    /**
     * Meteorites step 1 to meteoriteSpeed per move, with variant 0 and restart distance
     * maxFireDelay.
     */
    private void createMeteorites() {
        meteoriteTable = buildTable(meteoriteTable, meteoriteCount, GameScreen.screenWidth, GameScreen.screenHeight, 0, 0,
                meteoriteSpeed, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, maxFireDelay, (byte) 0);
    }

    /**
     * Images 17 to 21 serve the squad and turret stages; createTurrets sizes the turrets from
     * image 20.
     */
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

    private void releaseImages() {
        super.images[17] = null;
        super.images[18] = null;
        super.images[19] = null;
        super.images[20] = null;
    }

    /**
     * Replaces images 17 to 20 with the tank stage's graphics.
     */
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

    /**
     * Moves the 20 balloon, bomb and missile slots and the beam, testing each against the ship
     * first. Missiles 0 to 9 drift left and 10 to 19 drift right while they fall.
     */
    private void updateTankHazards() {
        byte i = 0;

        while (i < 20) {
            // Balloons only move once sceneLift has dropped to zero.
            if ((balloons[i]).active && sceneLift == 0) {
                checkBalloonContact(i);
                balloons[i].y += balloons[i].speed;
                if ((balloons[i]).y > GameScreen.screenHeight) {
                    popBalloon(i, false);
                }
            }

            if ((bombs[i]).active) {
                checkBombContact(i);
                bombs[i].y += bombs[i].speed;
                if ((bombs[i]).y > GameScreen.screenHeight) {
                    (bombs[i]).active = false;

                }
            }

            if ((missiles[i]).active) {
                checkMissileHit(i);
                missiles[i].x = (short) (i < 10 ? (missiles[i]).x - missiles[i].speed
                        : (missiles[i]).x + missiles[i].speed);
                missiles[i].y += missiles[i].speed;
                if ((missiles[i]).y > GameScreen.screenHeight) {
                    (missiles[i]).active = false;

                }
            }
            i++;
        }

        if ((beam).active) {
            beamTicks++;
            checkBeamHit();
            if (beamTicks > 5) {
                // In state 1 the beam moves left and in state 0 it moves right; reaching the
                // hitInset near an edge removes it unless tankPhase is 1.
                if (beam.direction == 1) {
                    if (beam.x < player.width + 10) {
                        if (tankPhase != 1) {
                            beam.active = false;
                            beam.x = 0;
                            screen.beamFlicker = true;
                        }

                    } else {
                        beam.x -= beam.speed;
                    }
                }

                if (beam.direction == 0) {
                    if (beam.x > GameScreen.screenWidth - (player.width + 10)) {
                        if (tankPhase != 1) {
                            beam.active = false;

                        }
                    } else {
                        beam.x += beam.speed;
                    }
                }
                beamTicks = 0;
            }
        }
    }


    /**
     * The boss drops one pixel a frame to y 10, then sways within 5 pixels of the centre. Units 0
     * and 3 drop to y 50 and units 1 and 2 to y 80, 5 pixels a frame.
     */
    private void updateSquadMotion() {
        if (boss.y < 10) {
            boss.y++;
        } else {
            if (bossTicks++ == 2) {
                if (boss.x < GameScreen.halfWidth + 5 && boss.direction == 0) {
                    boss.x++;
                } else {
                    boss.direction = 1;
                }

                if (boss.x > GameScreen.halfWidth - 5 && boss.direction == 1) {
                    boss.x--;
                } else {
                    boss.direction = 0;
                }
                bossTicks = 0;
            }
        }

        byte i = 0;

        while (i < 4) {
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

    public int allTimers = 500;
    public long boostTimer;
    public short difficultyDelta;
    public byte currentTrack;
    public byte gameState;
    public byte boostTier = 0;
    public byte bonusCounter = 0;
    public byte screenFlashFrames = 0;
    public byte activePower = 0;
    public byte bossWave = 0;
    public byte collisionCount = 0;

    /**
     * Level 2's stage. It builds the stage once, moves the boss and units, runs the shields and
     * fire while the ship is in play, and explodes the boss once it is down.
     */
    private void updateSquad() {
        initSquadIfNeeded();
        updateSquadMotion();
        if (!hasActiveUnit()) {
            boss.shielded = false;
            runSquadTimer((short) 8000);
            skipNextShots = true;
        } else {
            // While any of units 0 to 3 is active, the boss stays shielded, so hitSquadTarget
            // ignores hits on unit 4 until the whole squad is gone. runSquadTimer runs only in
            // that state.
            boss.shielded = true;
        }

        // Attacks run only while the ship is in play and no redeploy wait on timer 10 is running.
        if (!player.dying && !playerEntering && player.active && !timerRunning[10]) {
            runShieldTimer((short) 3000);
            runBossShotTimer((short) 2000);
            fireEnemyShots((byte) 4, (short) 5000);
        } else {
            resetTimer(11);
            resetTimer(6);
        }

        if (!boss.active) {
            explodeBoss();
        }
    }

    /**
     * The boss starts just above the screen at the centre with 100 health.
     */
    private void createBoss() {
        boss = new Sprite();
        boss.kind = 2;
        boss.height = 55;
        boss.width = 55;
        boss.frame = 3;
        boss.active = true;
        boss.shielded = false;
        boss.showBar = true;
        boss.x = (short) GameScreen.halfWidth;
        boss.y = (short) -boss.height;
        boss.direction = 0;
        boss.speed = 4;
        boss.variant = 3;
        bossHealth = 100;
    }

    private void initSquadIfNeeded() {
        if (bossSetupPending) {
            createBoss();
            initUnits();
            bossSetupPending = false;
            System.out.println("test");
        }
    }

    /**
     * Deactivates all 25 slots, then brings units 0 to 3 in from above with 100 hp and 3 hits
     * each; homeX holds their fixed home columns.
     */
    private void initUnits() {
        unitHealth = new short[4];
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            enemies[i].direction = 4;
            enemies[i].speed = 4;
            enemies[i].maxHp = 100;
            enemies[i].hp = 100;
            enemies[i].attacking = false;
            enemies[i].active = false;
        }

        enemies[0].active = true;
        enemies[0].showBar = true;
        enemies[0].x = 55;
        enemies[0].y = (short)(-enemies[0].height);
        unitHealth[0] = 3;
        randomizeColor((byte)0);
        enemies[1].active = true;
        enemies[1].showBar = true;
        enemies[1].x = (short)(GameScreen.halfWidth - enemies[1].width);
        enemies[1].y = (short)(-enemies[1].height);
        unitHealth[1] = 3;
        randomizeColor((byte)1);
        enemies[2].active = true;
        enemies[2].showBar = true;
        enemies[2].x = (short)(GameScreen.halfWidth + enemies[2].width);
        enemies[2].y = (short)(-enemies[2].height);
        unitHealth[2] = 3;
        randomizeColor((byte)2);
        enemies[3].active = true;
        enemies[3].showBar = true;
        enemies[3].x = (short)(GameScreen.screenWidth - 55);
        enemies[3].y = (short)(-enemies[3].height);
        unitHealth[3] = 3;
        randomizeColor((byte)3);
        enemies[0].homeX = 55;
        enemies[1].homeX = 97;
        enemies[2].homeX = 143;
        enemies[3].homeX = 185;
    }

    private void hitSquadTarget(byte unit) {
        if (unit < 4 && !enemies[unit].shielded) {
            // unitHealth holds a squad unit's remaining hits. Starting from 3, three hits flash
            // the unit and the fourth makes it idle.
            if (unitHealth[unit] > 0) {
                unitHealth[unit]--;
                flashTimers[unit] = 20;
            } else {
                killEnemy(unit, false, false);
                enemies[unit].shielded = false;
            }
        }

        if (unit == 4 && !boss.shielded) {
            // The boss starts with 100 bossHealth. Hits 1 to 100 each take one and add score, and only
            // the 101st hit, made at 0, deactivates it.
            if (bossHealth > 0) {
                bossHealth--;
                addScore();
                flashTimers[0] = 20;
            } else {
                boss.active = false;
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

    /**
     * Wrong-colour hit on a unit. A free unit slot reappears at the hit unit's position with 3
     * hits and a new colour, and heads back to where that slot last stood. With all four units
     * alive, the hit unit gains a shield instead.
     */
    private void splitUnit(byte unit) {
        byte freeSlot = findFreeUnitSlot();
        int i = 0;
        int j = 0;
        if (freeSlot != 100) {
            // The free slot's own position is saved before it is overwritten with the source
            // unit's position, so moveEnemyTo still gets it.
            short cellSize2 = enemies[freeSlot].x;
            short worldSpeed2 = enemies[freeSlot].y;
            enemies[freeSlot].x = enemies[unit].x;
            enemies[freeSlot].y = enemies[unit].y;
            unitHealth[freeSlot] = 3;
            enemies[freeSlot].active = true;
            randomizeColor(freeSlot);
            moveEnemyTo(freeSlot, cellSize2, worldSpeed2);
        } else {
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

    /**
     * Rolls which unit goes unshielded; if the rolled unit is down, the next active one is taken.
     */
    private void cycleUnitShields() {
        unshieldedUnit = (byte)randomMod(unshieldedUnit, 4);
        if (!enemies[unshieldedUnit].active) {
            unshieldedUnit = findActiveUnitFrom(unshieldedUnit);
        }

        // With several active units, all are shielded except the selected one. With exactly one,
        // its shield toggles on each call. With none, unshieldedUnit is 100 and nothing changes.
        if (countActiveUnits() != 1) {
            for (byte i = 0; i < 4; i = (byte)(i + 1)) {
                if (enemies[i].active) {
                    enemies[i].shielded = true;
                }
            }

            if (unshieldedUnit != 100) {
                enemies[unshieldedUnit].shielded = false;
            }
        } else if (unshieldedUnit != 100) {
            enemies[unshieldedUnit].shielded = !enemies[unshieldedUnit].shielded;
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

    /**
     * Each period of timer 9 reshuffles the unit shields.
     */
    private void runShieldTimer(short delay) {
        startTimer(9, delay);
        if (cleared[9]) {
            cycleUnitShields();
        }
    }

    private void runSquadTimer(short delay) {
        startTimer(10, delay);
        if (cleared[10]) {
            // The action runs only on a call that finds cleared[10] set after an earlier call
            // already cleared leftLatch. leftLatch starts true, so the first such call only clears
            // it, and any call with timerRunning[10] false sets it again.
            if (!leftLatch) {
                if (boss.active) {
                    shiftUnitsDown();
                } else {
                    exitingLevel = true;
                    bossActive = false;
                    bossSetupPending = true;
                    clearActiveSlots();
                }

                resetTimer(10);
            }

            leftLatch = false;
        }

        if (!timerRunning[10]) {
            leftLatch = true;
        }

    }

    private void shiftUnitsDown() {
        short[] oldX = new short[4];
        short[] oldY = new short[4];

        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            oldX[i] = enemies[i].x;
            oldY[i] = enemies[i].y;
            // Each unit is placed 100 above its saved position, and moveEnemyTo receives the saved
            // one. All four come back active with 3 hits, whether or not they were alive.
            enemies[i].y = (short)(enemies[i].y - 100);
            moveEnemyTo(i, oldX[i], oldY[i]);
            unitHealth[i] = 3;
            enemies[i].active = true;
            randomizeColor(i);
        }

    }

    private void runBossShotTimer(short delay) {
        startTimer(11, delay);
        if (cleared[11]) {
            // This is the same one-shot latch as runSquadTimer, kept in firstFrame. A shot needs
            // cleared[11] on a call after firstFrame was cleared, and timerRunning[11] going false
            // blocks it again.
            if (!firstFrame) {
                spawnBullet();
                resetTimer(11);
            }

            firstFrame = false;
        }

        if (!timerRunning[11]) {
            firstFrame = true;
        }

    }

    /**
     * Boss shots use slots 4 to 7, so the squad's four-shot volleys in slots 0 to 3 do not block
     * them.
     */
    private void spawnBullet() {
        if (boss.active) {
            for (byte i = 4; i < 8; i = (byte)(i + 1)) {
                if (!bullets[i].active) {
                    bullets[i].x = boss.x;
                    bullets[i].y = (short)(boss.y + boss.height);
                    bullets[i].active = true;
                    return;
                }
            }

        }
    }

    /**
     * Runs every frame once the boss is down. It keeps the stage explosion slots busy and kills
     * any unit still up; the stage end comes from runSquadTimer.
     */
    private void explodeBoss() {
        int spreadX = 0;
        int spreadY = 0;
        // explosions needs at least 30 entries. Slots 26 to 29 are refilled at spots offset inside
        // the boss's box.
        for (byte i = 26; i < 30; i = (byte)(i + 1)) {
            if (!explosions[i].active) {
                short cellSize = (short)(randomMod(i, boss.width));
                short worldSpeed = (short)(randomMod(cellSize, boss.height));
                startExplosion(i, (short)(boss.x - (boss.width >> 1) + cellSize), (short)(boss.y + worldSpeed));
            }
        }

        for (byte j = 0; j < 4; j = (byte)(j + 1)) {
            if (enemies[j].active) {
                killEnemy(j, false, false);
            }
        }

    }

    /**
     * Level 6's stage. While a turret stands, the scenery lowers, units dive and return, turrets
     * launch units, and shots and dives run as in the waves. Once all turrets are idle, the stage
     * explodes and ends after timer 10.
     */
    private void updateDefense() {
        initDefenseIfNeeded();
        updateScene();
        if (allTurretsIdle()) {
            explodeStage();
            runStageEndTimer((short) 3000);
            if (sceneLift < 70) {
                // sceneLift moves one step per frame, up to 70 while every turret is idle and down to
                // 0 otherwise. These guards keep the byte cast from wrapping.
                sceneLift = (byte)(sceneLift + 1);
            }
        } else {
            if (sceneLift > 0) {
                sceneLift = (byte)(sceneLift - 1);
            }

            updateMovingUnits();
            runLaunchTimer((short)5000);
            if (!formationHeld && player.active) {
                fireEnemyShots((byte)2, (short) 3000);
                startDiveWave((byte)2, (short) 3000);
            } else {
                skipNextDive = true;
                skipNextShots = true;
                resetTimer(6);
                resetTimer(7);
            }

            if (!player.active) {
                skipNextDive = true;
                skipNextShots = true;
                resetTimer(6);
                resetTimer(7);
                markDying();
            } else if (player.active && !player.dying && !enteringFormation) {
                resetDeath();
            }

        }
    }

    private void initDefenseIfNeeded() {
        if (bossSetupPending) {
            initDefense();
            resetUnitFlags();
            sceneLift = 70;
            bossSetupPending = false;
        }
    }

    private void initDefense() {
        createTurrets();
    }

    private void resetUnitFlags() {
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            randomizeColor(i);
            // Only slots 10 to 19 start active. findFreeLaunchSlot searches that same range, so
            // launchUnit does nothing until one of them goes inactive.
            if (i >= 10 && i < 20) {
                enemies[i].active = true;
            } else {
                enemies[i].active = false;
            }
        }

    }

    /**
     * Four turrets, each with turretStartHealth and a random colour, at fixed x positions along y
     * 20; their sizes come from image 20.
     */
    private void createTurrets() {
        short turretHeight = (short)super.images[20].getHeight();
        short turretWidth = (short)super.images[20].getWidth();
        cannons = new Sprite[4];
        turretHealth = new byte[4];

        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            cannons[i] = new Sprite();
            cannons[i].kind = 2;
            cannons[i].height = turretHeight;
            cannons[i].width = turretWidth;
            cannons[i].active = true;
            cannons[i].shielded = false;
            cannons[i].showBar = true;
            turretHealth[i] = turretStartHealth;
            // recolorTurret runs before the fixed positions below and does not set them.
            recolorTurret(i);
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

    /**
     * Rolls a colour 0 to 2 and sets the matching frame, 19, 21 or 20.
     */
    private void recolorTurret(byte turret) {
        byte variant = (byte)randomMod(turret, 3);
        switch (variant) {
            case 0:
                cannons[turret].frame = 19;
                break;
            case 1:
                cannons[turret].frame = 21;
                break;
            case 2:
                cannons[turret].frame = 20;
        }

        cannons[turret].variant = variant;
        cannons[turret].color = variant;
    }

    /**
     * Works like updateEnemyAttacks, but a unit that reaches the bottom goes to the first free
     * cell through resetUnit.
     */
    private void updateMovingUnits() {
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            if (enemies[i].active && enemies[i].attacking) {
                if (collidesWithOthers(i)) {
                    enemies[i].direction = 4;
                }

                if (enemies[i].y >= GameScreen.screenHeight - 10) {
                    enemies[i].y = (short)GameScreen.halfHeight;
                    enemies[i].x = (short)(enemies[i].x < GameScreen.halfWidth ? -50 : GameScreen.screenWidth + 50);
                    enemies[i].attacking = false;
                    resetUnit(i);
                }
            }
        }

    }

    /**
     * Activates the first free slot of 10 to 19 at the source enemy's or turret's position, with a
     * new colour, aimed at the first free cell. Nothing happens when those slots are full.
     */
    private void launchUnit(byte source, boolean fromTurret) {
        byte slot = findFreeLaunchSlot();
        if (slot != 100) {
            if (!fromTurret) {
                enemies[slot].x = enemies[source].x;
                enemies[slot].y = enemies[source].y;
            } else {
                enemies[slot].x = cannons[source].x;
                enemies[slot].y = cannons[source].y;
            }

            randomizeColor(slot);
            resetUnit(slot);
            enemies[slot].active = true;
        }
    }

    private byte findFreeLaunchSlot() {
        for (byte i = 10; i < 20; i = (byte)(i + 1)) {
            if (!enemies[i].active) {
                return i;
            }
        }

        return 100;
    }

    private void hitTurret(byte turret) {
        // A turret starts with turretStartHealth, 20 by default. Hits 1 to 20 each take one, and
        // the 21st shuts the turret down and spawns an effect in slot 26.
        if (turretHealth[turret] > 0) {
            turretHealth[turret]--;
            addScore();
            flashTimers[turret] = 10;
        } else {
            cannons[turret].active = false;
            startExplosion((byte)26, cannons[turret].x, cannons[turret].y);
        }
    }

    /**
     * Each 5000 ms period recolours all turrets, and every second period a random active turret
     * also launches a unit.
     */
    private void runLaunchTimer(short delay) {
        startTimer(9, delay);
        byte turret = findTurretToFire();
        if (cleared[9]) {
            recolorTurrets();
            cooldown++;
            if (turret != 100 && cooldown > 1) {
                launchUnit(turret, true);
                cooldown = 0;
            }

        }
    }

    /**
     * Searches from a random start with wrap; returns 100 when every turret is idle.
     */
    private byte findTurretToFire() {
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

    private void recolorTurrets() {
        for (byte i = 0; i < 4; i = (byte)(i + 1)) {
            recolorTurret(i);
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

    /**
     * On each call, kills every remaining enemy, then keeps the four stage explosion slots busy at
     * random points across the top 60 pixels.
     */
    private void explodeStage() {
        for (byte i = 0; i < 25; i = (byte)(i + 1)) {
            if (enemies[i].active) {
                killEnemy(i, false, false);
            }
        }

        int i = 0;
        for (byte j = 26; j < 30; j = (byte)(j + 1)) {
            if (!explosions[j].active) {
                short posX = (short)(randomMod(j, GameScreen.screenWidth));
                short posY = (short)(randomMod(posX, 60));
                // Slots are filled only while bossType is 1 or 2, and the y is raised by the
                // current sceneLift, 0 to 70.
                if (bossType == 1) {
                    startExplosion(j, posX, (short)(posY - sceneLift));
                }

                if (bossType == 2) {
                    startExplosion(j, posX, (short)(posY - sceneLift));
                }
            }
        }

    }

    private void runStageEndTimer(short delay) {
        startTimer(10, delay);
        if (cleared[10]) {
            // This uses the same timer 10 and the same leftLatch as runSquadTimer, so latch state
            // left by one stage carries into the other.
            if (!leftLatch) {
                exitingLevel = true;
                bossActive = false;
                bossSetupPending = true;
                clearActiveSlots();
                resetTimer(10);
            }

            leftLatch = false;
        }

        if (!timerRunning[10]) {
            leftLatch = true;
        }

    }

    /**
     * Level 9's stage. sceneLift lowers while the tank has health and rises once health reaches 0.
     * A destroyed tank explodes the stage, which ends after timer 10.
     */
    private void updateTank() {
        advanceAnimations();
        if (tankHealth > 0 && sceneLift > 0) {
            sceneLift = (byte)(sceneLift - 1);
        }

        if (tankHealth == 0 && sceneLift < 70) {
            sceneLift = (byte)(sceneLift + 1);
        }

        updateTankHazards();
        if (!tank.active) {
            explodeStage();
            runStageEndTimer((short)3000);
        }

        // Tank attacks run only while the ship is in play.
        if (player.active) {
            // This call receives the tankPhaseDelay set by the phase branch on the previous frame.
            runPhaseTimer(tankPhaseDelay);
            if (tankPhase == 0) {
                runBalloonTimer((byte)1, (short)500);
                tankPhaseDelay = 20000;
            }

            if (tankPhase == 2) {
                runBombTimer();
                tankPhaseDelay = 10000;
            }

            if (tankPhase == 3) {
                spawnMissiles();
                tankPhaseDelay = 5000;
            }

            if (tankPhase == 1) {
                updateBeam();
                tankPhaseDelay = 5000;
            }

            if (tankPhase == 4) {
                startOpenAnimation();
                tankPhaseDelay = 15000;
                balloonColor++;
                // balloonColor cycles 0, 1, 2 and is passed to setBalloonColor for new missiles.
                if (balloonColor >= 3) {
                    balloonColor = 0;
                }
            }

        }
    }

    /**
     * Builds the tank, balloons, beam, missiles and bombs once. Bombs and missiles take their
     * sizes from the images loaded by loadAmmoImages.
     */
    private void initTankIfNeeded() {
        if (bossSetupPending) {
            createTank();
            createBalloons();
            initBeam();
            initMissiles();
            initBombs();
            bossSetupPending = false;
            sceneLift = 70;
        }
    }

    /**
     * The tank has 200 health; frame 11 is also the frame the balloon and bomb phases restore.
     */
    private void createTank() {
        tank = new Sprite();
        tank.x = (short) GameScreen.halfWidth;
        tank.y = 40;
        tank.frame = 11;
        tank.kind = 1;
        tank.height = 20;
        tank.width = 13;
        tank.active = true;
        tank.showBar = true;
        tankHealth = 200;
    }

    private void advanceAnimations() {
        // animTick counts calls, and at 5 it resets to 0 before the increment below. After the
        // first pass, decorAnimFrames and tankAnimFrame each advance once every 5 calls, while
        // fxSeedFrame advances on every call.
        if (animTick == 5) {
            for (byte i = 0; i < this.decorAnimFrames.length; i = (byte)(i + 1)) {
                // Every entry wraps on the length of animTables[0][4] and restarts at 0 after the
                // last index.
                this.decorAnimFrames[i] = (short)(this.decorAnimFrames[i] < animTables[0][4].length - 1 ? this.decorAnimFrames[i] + 1 : 0);
            }

            animTick = 0;
        }

        if (animTick == 3) {
            // The bound is the current tank animation, so after a switch to a shorter sequence an
            // out-of-range tankAnimFrame goes back to 0.
            tankAnimFrame = (short)(tankAnimFrame < animTables[0][tank.frame].length - 1 ? tankAnimFrame + 1 : 0);
        }

        fxSeedFrame = (short)(fxSeedFrame < animTables[2][5].length - 1 ? fxSeedFrame + 1 : 0);
        animTick++;
    }

    private void createBalloons() {
        balloons = new Sprite[20];

        for (byte i = 0; i < 20; i = (byte)(i + 1)) {
            balloons[i] = new Sprite();
            balloons[i].kind = 1;
            setBalloonColor(i, balloonColor);
            balloons[i].height = 20;
            balloons[i].width = 13;
            // Tank-stage hazards fall at the enemy shot speed.
            balloons[i].speed = startSpeed;
            balloons[i].active = false;
            balloons[i].shielded = false;
        }

    }

    /**
     * Scores and explodes one balloon in the explosion slot of the same index, and may drop an
     * item at it. A chain pops every other active balloon too.
     */
    private void popBalloon(byte missile, boolean chain) {
        chainKills++;
        addScore();
        startExplosion(missile, balloons[missile].x, balloons[missile].y);
        balloons[missile].active = false;
        rollItemDrop(missile, true);
        if (chain) {
            for (byte i = 0; i < 20; i = (byte)(i + 1)) {
                if (balloons[i].active) {
                    popBalloon(i, false);
                }
            }

        }
    }

    private void runBalloonTimer(byte count, short delay) {
        // The tank animation and tankAnimFrame are reset once, on the first call only.
        if (balloonPhaseStart) {
            tank.frame = 11;
            tankAnimFrame = 0;
            balloonPhaseStart = false;
        }

        startTimer(12, delay);
        if (cleared[12]) {
            if (!actionDone[12]) {
                for (byte i = 0; i < count; i = (byte)(i + 1)) {
                    spawnBalloon();
                }

                resetTimer(12);
            }

            actionDone[12] = false;
        }

        if (!timerRunning[12]) {
            actionDone[12] = true;
        }

    }

    private void spawnBalloon() {
        // The seed alternates between fxSeedFrame and tankAnimFrame on successive calls. For example,
        // with a unit width of 20 and a column of 100, centerX is 110.
        short column = (short)(randomMod(this.fxSeedFrame, GameScreen.screenWidth - enemies[0].width));
        if (flip) {
            column = (short)(randomMod(tankAnimFrame, GameScreen.screenWidth - enemies[0].width));
        }

        flip = !flip;
        short centerX = (short)(column + (enemies[0].width >> 1));

        for (byte i = 0; i < 20; i = (byte)(i + 1)) {
            if (!balloons[i].active) {
                balloons[i].x = centerX;
                balloons[i].y = 30;
                setBalloonColor(i, balloonColor);
                balloons[i].active = true;
                return;
            }
        }

    }


	/**
	 * Set while an ad image download is in flight, so the next ad result is handled as the image.
	 */
	public boolean adDownloadPending = false;

	/**
	 * Ad slot of the current request.
	 */
	public byte adSlot = 0;

	/**
	 * Shared edit buffer that handleTextEntry works on.
	 */
	public static String editBuffer = "";

	/**
	 * The balloon box is centred on x and covers the upper half of its height rounded up, so
	 * height 15 gives 8. The player box is centred and inset by hitInset on every side: width 20
	 * with hitInset 3 gives a box 14 wide starting at x - 7.
	 */
	private void checkBalloonContact(byte balloonIndex) {
		if (player.active && balloons[balloonIndex].active
				&& !player.untouchable) {
			if (rectsOverlap((balloons[balloonIndex].x - (balloons[balloonIndex].width >> 1)),
					balloons[balloonIndex].y, balloons[balloonIndex].width,
					(balloons[balloonIndex].height - (balloons[balloonIndex].height >> 1)),
					(player.x - (player.width >> 1) + hitInset),
					(player.y + hitInset),
					(player.width - (hitInset << 1)),
					(player.height - (hitInset << 1)))) {
				popBalloon(balloonIndex, false);
				player.weaponCharged = false;

				if (!player.invincible) {
					player.active = false;

					enteringFormation = true;

					resetPlayerState();

					startExplosion((byte) 25, player.x, player.y);
				}
			}
		}
	}

	/**
	 * The bomb box is shifted 2 pixels left of x. A hit removes the bomb even when the shield
	 * saves the ship.
	 */
	private void checkBombContact(byte bombIndex) {
		if (player.active && bombs[bombIndex].active
				&& !player.untouchable) {
			if (rectsOverlap((bombs[bombIndex].x - 2), bombs[bombIndex].y,
					bombs[bombIndex].width, bombs[bombIndex].height,
					(player.x - (player.width >> 1) + hitInset),
					(player.y + hitInset),
					(player.width - (hitInset << 1)),
					(player.height - (hitInset << 1)))) {
				bombs[bombIndex].active = false;

				if (!player.invincible) {
					player.active = false;

					enteringFormation = true;

					resetPlayerState();

					startExplosion((byte) 25, player.x, player.y);
				}
			}
		}
	}

	/**
	 * A 6-by-40 beam, inactive until updateBeam places it.
	 */
	private void initBeam() {
		beam = new Sprite();
		beam.kind = 1;
		beam.height = 40;
		beam.width = 6;
		// One step every 6 frames: the beam crosses into the screen within phase 1's 5 s.
		beam.speed = (byte) (GameScreen.screenWidth >> 3);
		beam.active = false;
	}

	/**
	 * Placement runs once each time beamPhaseStart is armed. The beam starts one screen width past
	 * the edge on the player's side, 80 above the bottom.
	 */
	private void updateBeam() {
		if (beamPhaseStart) {
			int i = 0;

			if (player.x < GameScreen.halfWidth) {
				i = 0;
			} else {
				i = 1;
			}
			beam.active = true;
			beam.direction = (byte) i;

			if (i == 1) {
				tank.frame = 6;
				beam.x = (short) (2 * GameScreen.screenWidth);
				beam.y = (short) (GameScreen.screenHeight - 80);
			}
			else
				if (i == 0) {
					tank.frame = 5;
					beam.x = (short) (0 - GameScreen.screenWidth);
					beam.y = (short) (GameScreen.screenHeight - 80);
				}
			beamPhaseStart = false;
		}

		// tankAnimFrame is held at 0 for as long as the beam is active.
		if (beam.active) {
			tankAnimFrame = 0;
		}
	}

	/**
	 * One bomb per 200 ms period, through the same one-shot latch as the balloon timer. The tank
	 * frame is reset on the first call of the phase.
	 */
	private void runBombTimer() {
		if (bombPhaseStart) {
			tank.frame = 11;
			tankAnimFrame = 0;
			bombPhaseStart = false;
		}
		startTimer(13, (short) 200);

		if (cleared[13]) {
			if (!actionDone[13]) {
				spawnBomb();
				resetTimer(13);
			}
			actionDone[13] = false;
		}

		if (!timerRunning[13]) {
			actionDone[13] = true;
		}
	}

	/**
	 * Alternates sides: an x up to halfWidth - 20 from the left edge, then the same distance from
	 * the right edge.
	 */
	private void spawnBomb() {
		short x = (short) randomMod(fxSeedFrame, GameScreen.halfWidth - 20);
		if (flip) {
			x = (short) (GameScreen.screenWidth - (short) randomMod(
					tankAnimFrame, GameScreen.halfWidth - 20));
		}
		flip = !flip;
		for (byte i = 0; i < 20; i++)
			if (!bombs[i].active) {
				bombs[i].x = x;
				bombs[i].y = 30;
				bombs[i].active = true;
				break;
			}
	}

	/**
	 * Twenty inactive bombs sized from image 18, falling at startSpeed.
	 */
	private void initBombs() {
		short bombHeight = (short) super.images[18].getHeight();
		short bombWidth = (short) super.images[18].getWidth();
		bombs = new Sprite[20];
		for (byte i = 0; i < 20; i++) {
			bombs[i] = new Sprite();
			bombs[i].kind = 2;
			bombs[i].height = bombHeight;
			bombs[i].width = bombWidth;
			bombs[i].frame = 18;
			bombs[i].speed = startSpeed;
			bombs[i].active = false;
			bombs[i].invincible = false;
		}
	}

	/**
	 * Twenty inactive missiles sized from image 19, starting at the bottom edge. Slots 0 to 9 use
	 * frame 19 and slots 10 to 19 frame 20.
	 */
	private void initMissiles() {
		short missileHeight = (short) super.images[19].getHeight();
		short missileWidth = (short) super.images[19].getWidth();
		missiles = new Sprite[20];
		for (byte i = 0; i < 20; i++) {
			missiles[i] = new Sprite();
			missiles[i].kind = 3;
			missiles[i].height = missileHeight;
			missiles[i].width = missileWidth;
			missiles[i].frame = ((i < 10) ? (byte) 19
					: (byte) 20);
			missiles[i].speed = startSpeed;
			missiles[i].active = false;
			missiles[i].y = ((short) GameScreen.screenHeight);
			missiles[i].x = ((short) randomMod(i,
					GameScreen.screenWidth));
		}
	}

	/**
	 * Takes the first free slot of 20. When none is free, slot ends at 20 and nothing
	 * launches, but flip has still toggled.
	 */
	private void spawnMissiles() {
		int seedRange = 0;
		int seedBase = 0;
		if (flip) {
			seedBase = fxSeedFrame;
			seedRange = 100;
		} else {
			seedBase = tankAnimFrame;
			seedRange = 500;
		}
		short seed = (short) randomMod(seedBase, seedRange);
		flip = !flip;
		byte slot = 0;
		while (slot < 20) {
			if (!missiles[slot].active) {
				missiles[slot].y = (short) GameScreen.screenHeight;
				if (slot < 10) {
					missiles[slot].x = ((short) randomMod(slot,
							GameScreen.halfWidth - 30));
					break;
				} else {
					missiles[slot].x = ((short) (GameScreen.screenWidth - randomMod(
							slot, GameScreen.halfWidth - 30)));
					break;
				}
			}
			slot = (byte) (slot + 1);
		}
		if (slot < 20) {
			short offset = (short) randomMod(seed,
					GameScreen.screenHeight);
			// With screenHeight 320, halfHeight 160 and randomMod returning 50, offset is 530. A
			// left slot at x 40, y 320 then starts at x 570, y -210.
			offset = (short) (offset + GameScreen.halfHeight * 3);

			// Missiles from the left half travel right, the others travel left
			if (slot < 10) {
				missiles[slot].x += (offset);
			} else {
				missiles[slot].x -= (offset);
			}
			missiles[slot].y -= (offset);

			missiles[slot].active = true;

		}
	}

	/**
	 * tankPhase runs 4, 0, 1, 2, 3, 4 and wraps. It starts at 4, so the first step gives 0.
	 * Phase 1 arms beamPhaseStart for updateBeam, 4 arms openPhaseStart for startOpenAnimation, 2 arms
	 * bombPhaseStart for runBombTimer, and 0 sets balloonPhaseStart. Phase 3 sets nothing.
	 */
	private void runPhaseTimer(short delay) {
		startTimer(14, delay);
		if (cleared[14]) {
			if (!actionDone[14]) {
				tankPhase = ((tankPhase < 4) ? (byte) (tankPhase + 1) : 0);
				if (tankPhase == 1) {
					beamPhaseStart = true;
				}
				if (tankPhase == 4) {
					openPhaseStart = true;
				}
				if (tankPhase == 0) {
					balloonPhaseStart = true;
				}
				if (tankPhase == 2) {
					bombPhaseStart = true;
				}
				resetTimer(14);
			}
			actionDone[14] = false;
		}
		if (!timerRunning[14]) {
			actionDone[14] = true;
		}
	}

	/**
	 * Sets the tank's opening animation once per phase 4.
	 */
	private void startOpenAnimation() {
		if (openPhaseStart) {
			tank.frame = 7;
			tankAnimFrame = 0;
			openPhaseStart = false;
		}
	}

	/**
	 * Hits 1 to 200 each take one health. The next hit marks the tank inactive, which updateTank
	 * turns into the stage end.
	 */
	private void hitTank() {
		if (tankHealth > 0) {
			tankHealth--;
			flashTimers[0] = 20;
			addScore();
		} else {
			tank.active = false;
		}
	}

	/**
	 * A missile that reaches the ship is removed and scores, and the spectrum charge is lost even
	 * when the shield saves the ship.
	 */
	private void checkMissileHit(byte missileIndex) {
		if (player.active && missiles[missileIndex].active
				&& !player.untouchable) {
			if (rectsOverlap(missiles[missileIndex].x - 2,
					missiles[missileIndex].y,
					missiles[missileIndex].width,
					missiles[missileIndex].height,
					player.x - (player.width >> 1) + hitInset,
					(player.y + hitInset),
					(player.width - (hitInset << 1)),
					(player.height - (hitInset << 1)))) {
				missiles[missileIndex].active = false;
				addScore();
				player.weaponCharged = false;

				if (!player.invincible) {
					player.active = false;

					enteringFormation = true;

					resetPlayerState();

					startExplosion((byte) 25, player.x, player.y);
				}
			}
		}
	}

	/**
	 * Unlike bombs and missiles, the beam stays active after contact.
	 */
	private void checkBeamHit() {
		if (player.active && beam.active
				&& !player.untouchable) {
			if (rectsOverlap(beam.x - 2, beam.y, beam.width,
					beam.height, player.x - (player.width >> 1) + hitInset,
					(player.y + hitInset),
					(player.width - (hitInset << 1)),
					(player.height - (hitInset << 1)))) {
				player.weaponCharged = false;

				if (!player.invincible) {
					player.active = false;

					enteringFormation = true;

					resetPlayerState();

					startExplosion((byte) 25, player.x, player.y);
				}
			}
		}
	}

	/**
	 * Starts every idle slot of 26 to 29 at the missile's position, then removes the missile.
	 */
	private void explodeMissile(byte missileSlot) {
		for (byte i = 26; i < 30; i++)
			if (!explosions[i].active) {
				startExplosion(i, missiles[missileSlot].x,
						missiles[missileSlot].y);
			}
		missiles[missileSlot].active = false;
	}

	/**
	 * Direction, frame and colour all take the same colour value.
	 */
	private void setBalloonColor(byte balloonSlot, byte inputDirection) {
		balloons[balloonSlot].direction = inputDirection;
		balloons[balloonSlot].frame = inputDirection;
		balloons[balloonSlot].color = inputDirection;
	}

	/**
	 * Refreshes at once so the message shows before the request thread starts.
	 */
	private void showBusyMessage(String message) {
		netBusy = true;
		busyMessage = message;
		screen.refresh();
	}

	/**
	 * Cancels the running request. From the online offer (27) it goes to the high-score list.
	 */
	private void handleBackKey() {
		hud.cancelled = true;
		if (super.state == 27) {
			setScreen(13);
		}
		stopNetTask();
	}

	/**
	 * Calls hud.close when hud exists and clears netBusy, so input goes through again.
	 */
	public final void stopNetTask() {
		if (hud != null) {
			hud.close();
		}
		netBusy = false;
	}

	/**
	 * Runs hud on a new thread; updateNetwork handles its result.
	 */
	private void startThread() {
		gameThread = new Thread(hud);
		gameThread.start();
	}

	/**
	 * Connects with dirty set, so a successful login keeps the current screen.
	 */
	private void startConnect() {
		netBusy = true;
		showBusyMessage("Connecting to server.. Please wait.");
		netRequest = 0;
		dirty = true;
		hud.prepareConnect();
		startThread();
	}

	/**
	 * Logs in with the form's two fields; on success the next screen is loginNextScreen.
	 */
	private void startLogin() {
		showBusyMessage("Connecting to server.. Please wait.");
		netRequest = 0;
		dirty = false;
		hud.prepareLogin(loginName, loginPassword);
		startThread();
	}

	/**
	 * Requests the ad for one slot, sending that slot's three adInfo values.
	 */
	private void startAdRequest(byte slot) {
		showBusyMessage("High Score uploaded.. Updating ads..");
		netRequest = 1;
		adSlot = slot;
		adDownloadPending = false;
		hud.prepareAdRequest(adInfo[adSlot][0], adInfo[adSlot][1],
				adInfo[adSlot][2]);
		startThread();
	}

	/**
	 * Uploads the statistics record that ends with uploadScore.
	 */
	private void startScoreUpload() {
		showBusyMessage("Connecting to server.. Please wait.");
		netRequest = 2;
		hud.prepareScoreUpload(buildScoreRecord());
		startThread();
	}

	/**
	 * A result that arrives after handleBackKey has set cancelled is dropped without calling
	 * finish. A netRequest other than 0, 1 or 2 does nothing after finish.
	 */
	public final void updateNetwork() {
		if (hud.cancelled) {
			return;
		}
		hud.finish();
		switch (netRequest) {
		case 0:
			onLoginResult();
			break;
		case 1:
			onAdResult();
			break;
		case 2:
			onUploadResult();
		}
	}

	/**
	 * On success, stores the session id and display name from the reply and saves. On failure,
	 * resultCode -1 stays on the current screen and any other code returns to the login form (25).
	 */
	private void onLoginResult() {
		int i = super.state;
		String str;
		if (hud.resultCode == 0) {
			hud.sessionId = hud.responseFields[1];
			displayName = hud.responseFields[0];
			saveSettings();
			// A login started by startConnect (dirty true) keeps the current screen. One started
			// by startLogin goes to loginNextScreen.
			if (!dirty) {
				i = loginNextScreen;
			}
			str = "Log-in successful! " + displayName.toUpperCase() + "!";
		} else {
			i = (hud.resultCode == -1) ? super.state : 25;
			str = hud.responseFields[0];
		}
		showStatus(str, i);
		stopNetTask();
	}

	/**
	 * Two stages share netRequest 1. With adDownloadPending false this handles the ad info reply. On
	 * success it starts the download and sets adDownloadPending, so the next result lands in the first
	 * branch. Only that branch zeroes adInfo[adSlot][2].
	 */
	private void onAdResult() {
		String str;
		int i;
		if (adDownloadPending) {
			saveAdData(adSlot);
			loadAdImage(adSlot);
			adInfo[adSlot][2] = 0;
			// After the menu ad, the in-game ad is refreshed too once its counter has reached 5.
			if (adSlot == 0 && adInfo[1][2] >= 5) {
				startAdRequest((byte) 1);
				return;
			}
			str = "Connection successful";
			i = super.state;
		} else {
			if (hud.resultCode == 0) {
				adImageAddress = hud.responseFields[0];
				showBusyMessage("Downloading new ad..");
				netRequest = 1;
				adDownloadPending = true;
				hud.prepareAdDownload(adImageAddress);
				startThread();
				return;
			}
			i = super.state;
			if (adSlot == 0 && adInfo[1][2] >= 5) {
				startAdRequest((byte) 1);
				return;
			}
			str = hud.responseFields[0];
		}
		showStatus(str, i);
		stopNetTask();
	}

	/**
	 * A successful upload clears the statistics it sent, then refreshes any ad seen 5 or more
	 * times, the menu ad first.
	 */
	private void onUploadResult() {
		String str;
		if (hud.resultCode == 0) {
			resetStats();
			if (adInfo[0][2] >= 5) {
				startAdRequest((byte) 0);
				return;
			}
			if (adInfo[1][2] >= 5) {
				startAdRequest((byte) 1);
				return;
			}
			str = "High Score uploaded.";
		} else {
			str = hud.responseFields[0];
		}
		showStatus(str, super.state);
		stopNetTask();
	}

	/**
	 * A null message shows the first reply field instead.
	 */
	public final void showStatus(String message, int nextScreen) {
		statusMessage = ((message != null) ? message : hud.responseFields[0]);
		statusNextScreen = nextScreen;
		setScreen(26);
	}

	/**
	 * Ten '|'-separated fields in a fixed order; the eighth is the sum of both ad counters. With
	 * launchCount 1200, gamesStarted 3, counters 2 and 4 and everything else 0, the record is
	 * "1200|3|0|0|0|0|0|6|0|0".
	 */
	private String buildScoreRecord() {
		int total = adInfo[1][2] + adInfo[0][2];
		return "" + launchCount + "|" + gamesStarted + "|" + scoringHits + "|"
				+ livesCollected + "|" + livesLost + "|" + powerUpsCollected + "|" + continuesUsed
				+ "|" + total + "|" + gamesCompleted + "|" + uploadScore;
	}

	/**
	 * Zeroes only the uploaded statistics; the ad counters and scores stay. The zeros are stored
	 * by the next saveSettings.
	 */
	private void resetStats() {
		launchCount = 0;
		gamesStarted = 0;
		scoringHits = 0;
		livesCollected = 0;
		livesLost = 0;
		powerUpsCollected = 0;
		continuesUsed = 0;
		gamesCompleted = 0;
	}

	/**
	 * The record is a 4-byte length followed by that many bytes, as saveAdData writes it. A
	 * missing or unreadable record, including one with a negative length, falls back to the
	 * bundled image. If that also fails, adImages keeps its old entry.
	 */
	private void loadAdImage(int slot) {
		adSlot = (byte) slot; // the fallback below picks the bundled image by adSlot
		DataInputStream adIn;
		if ((adIn = openRecordStream("aotz_ad" + slot)) != null) {
			try {
				int i = adIn.readInt();
				byte[] adBytes = new byte[i];
				for (int j = 0; j < i; j++) {
					adBytes[j] = adIn.readByte();
				}
				adImages[slot] = Image.createImage(adBytes, 0,
						adBytes.length);
				adIn.close();
			} catch (Exception localException1) {
				// Fall back to the bundled ad image
				try {
					if (adSlot == 0) {
						adImages[slot] = Image
								.createImage("/ads/main_menu_ad.png");
					}

					else if (adSlot == 1) {
						adImages[slot] = Image
								.createImage("/ads/in_game_ad.png");
					}
				} catch (Exception localException2) {
				}
			}
		} else {
			try {
				if (adSlot == 0) {
					adImages[slot] = Image
							.createImage("/ads/main_menu_ad.png");
				}

				else if (adSlot == 1) {
					adImages[slot] = Image
							.createImage("/ads/in_game_ad.png");
				}
			} catch (Exception localException3) {
			}
		}
	}

	/**
	 * Writes the downloaded bytes as a 4-byte length followed by the data, the layout loadAdImage
	 * reads.
	 */
	private void saveAdData(int slot) {
		try {
			ByteArrayOutputStream byteStream;
			DataOutputStream adOut = new DataOutputStream(
					byteStream = new ByteArrayOutputStream());
			adOut.writeInt(hud.dataLength);
			for (int i = 0; i < hud.dataLength; i++) {
				adOut.writeByte(hud.data[i]);
			}
			saveRecord("aotz_ad" + slot, byteStream.toByteArray());
			byteStream.close();
			adOut.close();
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
	}

	/**
	 * editBuffer is the shared edit buffer. The field that editingLoginName selects is loaded into it,
	 * edited in letter mode with a 20-character limit, and copied back.
	 */
	private void handleLoginForm() {
		editBuffer = ((editingLoginName) ? loginName : loginPassword);
		handleTextEntry(20, 0, loginNextScreen);

		if (editingLoginName) {
			loginName = editBuffer;
		} else {
			loginPassword = editBuffer;
		}

		// Up or down switches fields and restarts the tap cycle.
		if ((super.keyCode == Keys.KEY_UP)
				|| (super.keyCode == Keys.KEY_DOWN)) {
			editingLoginName = !editingLoginName;
			lastTapKey = -1;
			tapIndex = 0;
		}

		// Select or fire submits both fields.
		if ((super.keyCode == Keys.KEY_SELECT)
				|| (super.keyCode == Keys.KEY_FIRE)) {
			startLogin();
		}
	}

	/**
	 * Edits the static editBuffer in place. maxLength is the maximum length, entryMode picks
	 * letter mode (0) or digit mode (1), and exitScreen is the screen setScreen opens on exit.
	 * A buffer already longer than maxLength ignores key presses but can still be shortened.
	 */
	private void handleTextEntry(int maxLength, int entryMode, int exitScreen) {
		if (editBuffer.startsWith("0")) {
			editBuffer = editBuffer.substring(1);
		}

		// Mode 0 is multi-tap letter entry, mode 1 accepts digits only
		keyLetters = ((entryMode == 0) ? new String[] { "0", "1", "ABCabc2",
				"DEFdef3", "GHIghi4", "JKLjkl5", "MNOmno6", "PQRSpqrs7",
				"TUVtuv8", "WXYZwxyz9" } : new String[] { "0", "1", "2", "3",
				"4", "5", "6", "7", "8", "9" });

		// Indexed in step with keyLetters, so the key at position i enters characters from group i.
		int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

		if (editBuffer.length() <= maxLength) {
			for (int i = 0; i < keyCodes.length; i++) {
				if (entryMode == 1) {
					if (super.keyCode == keyCodes[i]) {
						// Digit mode appends the pressed digit until maxLength is reached.
						editBuffer = 
								(editBuffer.length() < maxLength) ? editBuffer
								+ keyLetters[i].charAt(0)
								: editBuffer;
					}
				} else if ((entryMode == 0) && (super.keyCode == keyCodes[i])) {
					if (!editingLoginName) {
						System.currentTimeMillis();
					}

					// An empty or full buffer makes the key count as a repeat, so at maxLength a
					// press replaces the last character.
					if ((editBuffer.length() == 0)
							|| (editBuffer.length() == maxLength)) {
						lastTapKey = i;
					}

					// Pressing the same key again replaces the last character with the next one in its group
					if (lastTapKey == i) {
						if (editBuffer.length() > 0) {
							editBuffer = editBuffer.substring(0,
									editBuffer.length() - 1);
						}

						// tapIndex is the position of the next character in the group. From a
						// fresh state, three presses of the third key give "A", then "B", then
						// "C". The seventh press wraps back to "A" because the group has seven
						// characters.
						tapIndex = (tapIndex % keyLetters[i]
								.length());
						editBuffer = editBuffer
								+ keyLetters[i].charAt(tapIndex);
						tapIndex = ((tapIndex + 1) % keyLetters[i]
								.length());
					} else {
						tapIndex = 0;
						if ((lastTapKey != i)
								&& (editBuffer.length() != maxLength)) {
							editBuffer = 
									(editBuffer.length() < maxLength) ? editBuffer
									+ keyLetters[i]
											.charAt(0 % keyLetters[i]
													.length())
									: editBuffer;

							if (i > 1) {
								tapIndex += 1;
							}
						}

					}

					lastTapKey = i;
				}
			}

		}

		// '#' (35) or back leaves the form. If a score is waiting, it is stored locally and shown
		// on the list.
		if ((super.keyCode == 35) || (super.keyCode == Keys.KEY_BACK)) {
			if (!editingLoginName) {
				System.currentTimeMillis();
			}
			// handleLoginForm copies the buffer back into the field afterwards, so leaving this
			// way empties the field.
			editBuffer = "";
			lastTapKey = -1;
			tapIndex = 0;
			if ((exitScreen == 13) && (scoreAwaitingLogin)) {
				scoreAwaitingLogin = false;
				insertHighScore();
			} else {
				setScreen(exitScreen);
			}
		} else if ((super.keyCode == Keys.KEY_LEFT) || (super.keyCode == -8)
				|| (super.keyCode == -11)) {
			if (editBuffer.length() > 0) {
				if (!editingLoginName) {
					System.currentTimeMillis();
				}
				editBuffer = editBuffer.substring(0, editBuffer
						.length() - 1);
				// Ends the cycle so the next press adds the first character of its group.
				tapIndex = 0;
				lastTapKey = -1;
			}
		} else if ((super.keyCode == Keys.KEY_RIGHT)
				&& (lastTapKey != -1)
				&& (editBuffer.length() < maxLength)
				&& (editBuffer.length() > 0)) {
			if (!editingLoginName) {
				System.currentTimeMillis();
			}
			// Repeats the first character of the last-used group. tapIndex 1 makes the next
			// press of that key show its second character.
			editBuffer = editBuffer
					+ keyLetters[lastTapKey].charAt(0);
			tapIndex = 1;
		}
	}

    /** Set when a list screen opens; the next drawTextList recounts its visible lines. */
    public boolean listLayoutPending = true;

    /**
     * Leaving a round undoes the background speed-up of a running speed boost, as
     * resetPlayerState does when a level ends.
     */
    private void endSpeedBoost(byte delta) {
        if (player.speedBoost) {
            player.speedBoost = false;
            shiftSpawnTables(delta);
        }
    }

    /** Inverse of loadBackgroundImages: drops the background packs that loadScreen(11) loaded. */
    private void unloadSpriteImages() {
        nebulaImages = null;
        asteroidImages = null;
        meteoriteImages = null;
    }

    /** Rearms the 3-second grace timer of updateGraceTimer for the new level. */
    private void resetGraceTimer() {
        cleared[8] = true;
    }

    /**
     * Opens the login form (screen 25) with an empty name field selected, for a score that should
     * go online.
     */
    private void showNameEntry() {
        editingLoginName = true;
        lastTapKey = -1;
        tapIndex = 0;
        setScreen(25);
    }

    /**
     * Sends a unit to the first free formation cell, scanning the rows as sendDiver's return
     * path does. With the formation full the unit keeps its place.
     */
    private void resetUnit(byte unit) {
        for (byte row = 0; row < 5; row++) {
            byte rowId = moveTable[row][0];
            for (byte column = moveTable[row][1]; column < (10 + moveTable[row][1]); column += 2) {
                if (findEnemyIndex(rowId, column) == 100) {
                    enemies[unit].column = column;
                    enemies[unit].row = rowId;
                    snapEnemy(unit);
                    return;
                }
            }
        }
    }

    /**
     * Turret stage, each frame: while the structure is still lowering into view its turrets hold
     * their reload timer, so colours re-roll and units launch only once it is down.
     */
    private void updateScene() {
        if (sceneLift > 0) {
            resetTimer(9);
        }
    }
}
