package unnamed;

import com.anino.framework.GameModel;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends GameModel{

   
    // Screen
    public GameScreen screen;
    public byte  currentLevel = -1; 
    public int   levelTime = 500;
    public long  startTime;
    public short cellSize;

    /**
     * Seeded from the clock, so each run gets a different sequence.
     */
    private Random random=new Random(System.currentTimeMillis());

    
    public long[]    lastTimes;
    public short[]   rowOffsets;
    public boolean[] clearedFlags;
    public boolean[] cleared;
    public boolean[] actionDone;
    public byte[][]  moveTable;

    private boolean paused = false;
    public boolean dying = false;
    public boolean paused2 = false;
    private boolean active = true;
    public boolean gameOver = false;
    private short  cooldown2 = 0;
    private short[] enemySpawnX;
    private short[] enemySpawnY;
    public byte lives;
    public byte playerSpeed;
    public short targetX;
    public boolean facingRight = false;
    private boolean pendingReset = false;
    public byte boostCount = 0;
    public byte attackPhase2;
    public int score;
    public byte level;
    private short bonusTimer2;
    public byte phase;
    public boolean bonusActive;
    public boolean boostOn;
    public boolean fireLock;
    public boolean inMenu;
    public boolean enemyNear;
    public boolean bossBattle;
    public byte[] actionA;
    public   short[] actionAParam;
    public   byte[]  actionB;
    public   short[] actionBParam;
    public   short[] slotTimers;
    public   boolean[][] allowedMoves;
    public   byte hitFlash ;
    public   boolean bonusPending;
    public   boolean bossActive;
    public   boolean exploding;
    public   short ammo;
    public   short[] bulletX;
    public   long[]  bestTimes;
    public   short[] bonusValues;
    public   short[] enemyHealth;
    public   short[] enemySpeed;
    public   short[] animFrames;
    public   short altColumn;
    public   short column;
    public   byte stepIndex;
    public   Image[] zloggImages = null;
    public   Image[] phoenixImages = null;
    public   Image[] fxImages = null;
    public   Image[] powerupImages = null;
    public   Image[] backgroundImages = null;
    public   Image[] bulletImages = null;
    public   Image[] asteroidImages = null;
    public   Image[] skImages = null;
    public   Image[] frameImages = null;
    public String distanceText = "0000000";
    public int fontHeight = 0;
    public int charWidth =  0;
    public int fontLoaded =  0; 
    // Game objects
    public Sprite   player;
    public Sprite[] playerBullets;
    public Sprite[] items;
    public Sprite[] enemies;
    public Sprite[] bullets = null;

    public Sprite[]   enemies2;
    public Sprite     boss;

    public short[][] levelData = null;

    public byte   difficulty2 = 1;
    public byte   stageIndex = 1;
    public short[][] enemySpawns = null;
    public short[][] bossSpawns = null;
    public short[][] powerupSpawns = null;
    
    public byte   fireDelay = 20;
    public byte   maxFireDelay = 20;
    public byte   downKeyCode = 56;
    public byte   downKeyAltCode =  60;
    public boolean debugMode = false;
    public byte    bonusMultiplier = 0;
    public byte    comboCount = 0;
    public short   jumpVelocity = -31;
    public byte    leftKey = 0;
    
    public  byte menuIndex = 0;
    public  byte    cursorIndex = 0;
    public  byte    downKey = 0;
    
    public String[] mainMenuItems = null;
    public String[] levelNames = null;
    public String[]   arrowStrings = null;
    public  String[] boostText = null;
    public String[] controlsText = null;
    public String[] fireText = null;
    public   String[] helpText = null;
    public String[] creditLines = null;
    public boolean    titleShown = true;
    public byte    difficultyLevel = 2;
    public byte    lastInput = 0;
    /**
     * 16777215 is 0xFFFFFF, full white.
     */
    public int     backgroundColor = 16777215;
    public byte    pressCount = 0;
    public boolean cheatsEnabled = false;
    public boolean godMode = false;
    public boolean hasDoubleShot = false;
    public byte    cheatProgress = 0;
    public byte    animationFrame = 0;
    private boolean aimFixed = false;

    public byte aimAngle;
    public short uiHeight;
    public byte    margin = 3;
    public String  playerName = "0000000";
    public int     score2 = 0;
   
    public byte      animFrame;
    
    private byte     bonusTimer=0;
    private boolean  leftLatch = true;
    private boolean firstFrame =  true;
    
    public int frameCount=0;
    public int gamesWon=0;
    public int    missCount = 0;
    public int    combo = 0;
    public int    bonusCount = 0;
    
    public int    maxCombo = 0;
    public int    hitCount = 0;
    public int    levelsWon = 0;

    private byte     startLives;

    private byte     startSpeed;
    
    public byte levelWidth;
    public byte difficulty;
    public byte    spawnX;
    public byte    spawnY;
    public byte    exitX;
    public byte    exitY;
    public byte    backgroundId;
    public byte    musicId;
    
    public byte    stageLimit;
    public boolean chasing = false;
    public boolean tutorialOn=true;
 
    public byte continuesLeft = 0;
    public boolean    waitingForInput=false;
    public String[] highScoreNames = null;
    public int[][] highScores = null;
    public String  lastMessage = "";
    public int selectedMenu=-1;
    public boolean    scoreEntered=false;
    public   String[] scoreboardNames = null;
    public byte[] achievements=new byte[]{0,0,0,0,0,0};
    public String    stateName="";
    public boolean isFirstRun=false;
    public boolean gameActive = false;
    public int  levelIndex = 0;
    private byte frameTick;

    private short[] savedTimers;
    private boolean   introPending = true;
    private byte bossTicks=0;
    private boolean flip;
    private short checkpointX;
    public byte maxJumpTime = 30;
    public byte energy = 70;
    public Sprite[] coins;
    public byte[] coinValues;
    public byte airTime=20;
    public byte[] flashTimers = new byte[] {0,0,0,0};
    private byte cooldown;
    private byte attackPhase = 4;
    private short attackDelay = 10000;
    public Sprite exitDoor;
    public short tankFuel;
    public Sprite[] balloons;
    private byte ammoTimer;
    private boolean firstRun = true;
    public Sprite crate;
    private boolean titleShown2 = true;
    private boolean wasPaused;
    public Sprite[] bombs;
    public Sprite[] missiles;
    private boolean autoFire=true;
    public Hud hud = null;
    public Thread gameThread = null;
    public boolean isRunning = false;
    public String pendingCommand = null;
    public String errorText = "";
    public int  highlight = 0;
    public byte dialogState =  0;
    public boolean dirty = false;
    public boolean isAwaiting = false;
     
    public byte    menuMode = 0;
    public String statusLine = "";
    public String hintLine = "";
    public int     cameraX = 0;
    public int     cameraY = 0;

    public int[][] bestTimes2=new int[2][3];
    
   
    public String[] cutscenes = null;
    public static String game_version_string = "";
    public int soundVolume = 0;
    public int selectedSlot = -1;
    public String menuTitle = "";
    public String menuSubtitle = "";
    public boolean isTitle = true;
    
    
    
    public GameWorld(MIDlet midlet){
        super(midlet);
        canvas = screen = new GameScreen (this);
        initialState=22;
        soundMode=1;volumeLevel=3;vibrationMode=1;
        initSounds();
        initGraphics();
        loadStrings();
        // Must run before any sprite creation, because startSpeed sets the player and enemy shot
        // speeds.
        loadGlobalData();
        initHighScores();
        // Must precede loadLevel, which stores into actionA, slotTimers and allowedMoves at index
        // level.
        allocateArrays();
        level = 1;
        loadLevel(new Integer(level).toString());
        initStartValues();
        hud = new Hud(this);
        
        loadSettings();
       
        // Incremented after loadSettings, so the count saved next includes this start.
        frameCount++;
         saveSettings();
         // leftKey is 0 when the loaded settings mark a game as active, and 1 otherwise.
         leftKey = gameActive ? 0:(byte)1;
    }
    
    
    
    private void initHighScores() {
         bestTimes2 = new int[2][3];
         bestTimes2[1][0] = 131;
         bestTimes2[1][1] = 39;
         bestTimes2[0][0] = 169;
         bestTimes2[0][1] = 63;
        highScoreNames = new String[10];
        highScores = new int[10][2];
        // This local shadows the score2 field, which is left untouched.
        int score2 = 1000000;
        // Scores fall by 100000 per entry, from 1000000 at entry 0 to 100000 at entry 9. The
        // second column counts down from 10 to 1.
        for(int i=0;i<10;i++) {
            highScoreNames[i] = "Player";
            highScores[i][0] = score2;
            highScores[i][1] = 10-i;
            score2-= 100000;
        }
    }
    
    private void loadGlobalData() {
        loadData(0, "/global.gdt");
        // Data slot 0 is reused by every loadData(0, ...) call, so these values must be copied out
        // before loadLevel overwrites it.
        startLives = (byte)data[0][0][0];
        startSpeed=(byte)data[0][0][1];
        lives = startLives;
        // Lives and continues start from the same file value.
        continuesLeft = startLives;
    }
    
        
    /**
     * Builds the file name by prefixing "0", so level 1 reads "/lvl_01.gdt". Field 10 is never
     * read. Writes into the per-level arrays at index level, so allocateArrays must have run
     * first.
     */
    private void loadLevel(String idx)  {
        loadData(0, "/lvl_0" + idx + ".gdt");
        levelWidth=(byte)data[0][0][1];
        
        difficulty=(byte)data[0][0][2];
        
        spawnX=(byte)data[0][0][3];
        spawnY=(byte)data[0][0][4];
        exitX=(byte)data[0][0][5];
        exitY=(byte)data[0][0][6];
        backgroundId=(byte)data[0][0][7];
        musicId=(byte)data[0][0][8];
        stageLimit=(byte)data[0][0][9];
        
        actionA[level] = (byte)data[0][0][11];
        actionAParam[level] = data[0][0][12];
        actionB[level] = (byte)data[0][0][13];
        actionBParam[level] = data[0][0][14];
        slotTimers[level] = data[0][0][15];
        
        // Both params are shorts, so the compound multiply wraps silently: a stored 32 becomes
        // 32000, but 33 would exceed 32767 and turn negative.
        actionAParam[level] *= 1000;
        actionBParam[level] *= 1000;
        
        // The move flags are not read in index order: slot 4 comes from field 17, and slots 1 to 3
        // from fields 18 to 20.
        allowedMoves[level][0] = data[0][0][16] != 0 ? true : false;
        allowedMoves[level][1] = data[0][0][18] != 0 ? true : false;
        allowedMoves[level][2] = data[0][0][19] != 0 ? true : false;
        allowedMoves[level][4] = data[0][0][17] != 0 ? true : false;
        allowedMoves[level][3] = data[0][0][20]!=0 ? true : false;
        
    }
    
    private void loadImages() {
        try {
            images[5] = Image.createImage("/ui/window.png");
            images[6] = Image.createImage("/ui/window_small.png");
            images[7] = Image.createImage("/ui/arrow.png");
            images[8] = Image.createImage("/ui/border1.png");
            images[9] = Image.createImage("/ui/border2.png");
            images[10] = Image.createImage("/ui/border3.png");
            frameImages = new Image[2];
            for(int i=0;i<2;i++)
                loadImageSet(i);
            loadSkImages();
            loadPowerupImages();
            createMissiles();
        }
        catch(IOException ex) {}
    }
    
    private void loadSkImages() {
        skImages = loadImagePack("/sk.cpf");
    }
    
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
    
    private void unloadPhoenix() {
        phoenixImages = null;
        // Dropping the references lets the phoenix images be reclaimed. loadPhoenix must run again
        // before the player is drawn.
        spriteImages[1] =
        null;
        images[0] = images[1] = null;
    }
    
    
    
    private void loadPowerupImages() {
        powerupImages = loadImagePack("/powerups.cpf");
    }
    
    private void loadPelsavex() {
        zloggImages = loadImagePack("/pelsavex.cpf");
        spriteImages[0] = zloggImages;
        loadSpriteDef(0, "/pelsavex.spr");
        try {
            images[3] = Image.createImage("/zloggsammo.png");
        }
        catch(IOException ex) {}
    }
    
    private void loadUiImages() {
        try {
             images[11] = loadAtlas("/ui/UI.cpf");
             // uiHeight is taken from the UI atlas, so later layout depends on this load
             // succeeding.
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
    
    private void loadFont() {
        fontImages = loadImagePack("/font.cpf");
        // fontLoaded is set before the sizes are read from frame 0.
        fontLoaded = 1;
        fontHeight = fontImages[0].getHeight();
        // The font strip holds 16 characters per row
        charWidth = fontImages[0].getWidth()/16;
    }
    
    private void loadStrings() {
		strings = loadTextLines("/strings.txt");
        controlsText = loadTextLines("/controls.txt");
        creditLines = loadTextLines("/credits.txt");
        for(byte i = 0; i < creditLines.length;i++) {
            // A "--" line is replaced by the version string.
            if(creditLines[i].equals("--")) 
                creditLines[i] = "v" + GameModel.version;
            // Any line containing "(c)" is replaced in full, not only the marker.
            if(creditLines[i].indexOf("(c)") >= 0) creditLines[i] = '\u00A9'+" 2007";
        }
    }
    
    private void initSounds() {
        soundFiles = new String[] {"/intro.mid"};
    }
    
   
    
    /**
     * The remainder is always smaller in size than max2, so the result lies in 0..max2-1 for a
     * positive max2. A max2 of zero throws ArithmeticException.
     */
    public final int randomInt(int max2) {
        return Math.abs(random.nextInt()%max2);
    }
    
    private void createPlayer() {
        // Example: a startSpeed of 3 gives a player speed of 6.
        byte speed = (byte)(startSpeed*2);
        player = new Sprite();
        player.speed = speed;
        // Needs phoenixImages from loadPhoenix, or the frame size cannot be read.
        player.height = (short)phoenixImages[0].getHeight();
        player.width = (short)phoenixImages[0].getWidth();
        player.frame = 1;
        player.active = true;
        player.shooting = player.shielded=player.boosted=player.destroyed = false;
        player.y = player.x = 0;
        // Direction 4 is the resting value that movePlayer ignores.
        player.direction = 4;
        player.variant = 3;
		createPlayerBullets();
    }
    
    private void createMissiles() {
		items = new Sprite[5];
        screen.itemFlags = new boolean[5];
		for(byte i=0;i<5;i++) {
			items[i] = new Sprite();
			items[i].speed = 2;
			items[i].active = false;
            items[i].width = items[i].height = 10;
			items[i].verticalDirection = items[i].direction = 4;
            screen.itemFlags[i] = false;
        }
    }
    
    private void updatePlayerPosition() {
        player.x = (short)GameScreen.centerX;
        // The player sits 83 px above the bottom edge. targetX keeps the same y value.
        player.y = (targetX = (short)(GameScreen.screenHeight - 83));
    }
    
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
        }
    }
    
     private void movePlayer(byte direction) {
        // Direction 1 moves left and 0 moves right. Any other value, such as the resting 4, leaves
        // x unchanged.
        if(direction == 1) {
            player.x-=playerSpeed;
            // boostCount rises once per moving frame and stops at 2.
            if(this.boostCount < 2)
                this.boostCount++;
            // Keeps the sprite centre at least half a width from the edge. With width 30 on a 240
            // px screen, x stays within 15..225.
            if(player.x < player.width>>1)
                player.x = (short)(player.width >>1);
        }
        else if(direction == 0) {
            player.x+=playerSpeed;
            if(boostCount < 2)
                boostCount++;
            if(player.x > GameScreen.screenWidth-(player.width>>1))
                player.x = (short)(GameScreen.screenWidth-(player.width>>1));
        }
    }
    
    private void updatePlayer() {
        movePlayer(player.direction);
        updateBonusTimer();
        updateFreezeTimer();
        updateFlightTimer();
        updateShieldTimer();
    }
    
    public final void resetPlayer() {
        // Guards against calls made before createPlayer has built the sprite.
        if(player != null) {
            // With playerSpeed at 0, movePlayer no longer changes x until the speed is set again.
            playerSpeed = 0;
            player.direction = 4;
            player.frame = 1;
            boostCount = 0;
            facingRight = false;
        }
    }
    
    private void updatePlayerBullets()
	{
        for(byte i=0;i<3;i++)
		{
            if(playerBullets[i].active) {
                // The hit is tested at the current position, before the bullet moves 23 px up.
                checkBulletHit(i);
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
    
    private void updateMissiles() {
		for(byte i=0;i<5;i++) {
            if(items[i].active) {
                // The hit is resolved before the item falls, like the player bullets.
                resolveShotHit(i);
                items[i].y+=items[i].speed;
                if(items[i].y>GameScreen.screenHeight)
					items[i].active=false;
			}
        }
        // Runs once per frame after all five items have moved.
        updateSlotStates();
    }
    
    private void firePlayerBullet(int slot)
    {
        // canFire blocks a new shot while any of the three bullets is active, so at most one
        // player bullet is in flight. While paused2 is set, firing works only when bossActive is
        // set.
        if(player.active && (!paused2 || bossActive) && canFire()) {
            playerBullets[slot].active=true;
            playerBullets[slot].x=player.x;
            // The shot starts 5 px above the player's y.
            playerBullets[slot].y=(short)(player.y-5);
        }
    }
    
    private boolean canFire() {
        for(int i=0;i<3;i++) {
            if(playerBullets[i].active)
                return false;
        }
        return true;
    }
    
    private void respawnPlayer()
    {
        // Acts only while the player is inactive, so repeated calls do nothing.
        if(!player.active) {
            screen.spawnPending = false;
            updatePlayerPosition();
            player.active = true;
            // A life is spent only when one is left and godMode is off. bonusCount rises only
            // together with that decrement.
            if(lives > 0 && !godMode)
				{
                lives--;
                this.bonusCount++;
            }
            player.invulnerable = true;
            startRecoil();
            resetDeath();
        }
    }
    
    private void createDebris() {
        enemies = new Sprite[25];
        for(byte i=0;i<25;i++) {
            enemies[i] = new Sprite();
            enemies[i].speed = 4;
            enemies[i].height = 26;
            enemies[i].width = 23;
            randomizeSlot(i);
            enemies[i].direction = 4;
            enemies[i].verticalDirection = 4;
            enemies[i].attacking = false;
            enemies[i].active = false;
        }
    }
    
    private void createPowerups() {
        enemies2 = new Sprite[30];
        for(byte i=0;i<30;i++) {
            enemies2[i] = new Sprite();
            enemies2[i].active = false;
        }
    }
	
    private void createEnemies() {
        bullets = new Sprite[8];
        for(byte i=0;i<8;i++) {
            bullets[i] = new Sprite();
            // Enemy shots fall at startSpeed, so loadGlobalData must have run first.
            bullets[i].speed = startSpeed;
            bullets[i].active = false;
            bullets[i].height = 10;
            bullets[i].width = 5;
            bullets[i].direction = bullets[i].verticalDirection = 4;
            bullets[i].frame = 1;
        }
    }
	
    private void updateEnemies() {
        for(byte i = 0; i < 8;i++) {
            if(bullets[i].active) {
                // Trap collisions are skipped while chasing, but the shot still falls.
                if(!chasing)
                    checkTrapCollision(i);
                bullets[i].y = (short)(bullets[i].y + bullets[i].speed);
                if(bullets[i].y>GameScreen.screenHeight) {
                    bullets[i].active=false;
                    // A shot left the screen: clear the firing flag on every enemy
                    for(byte k=0;k<25;k++)
                        if(enemies[k].firing)
                            enemies[k].firing=false;
                }
            }
        }
    }
	
    private void layoutDebris() {
        byte column=1;
        byte row=1;
        byte index=0;
        // Five enemies per row; the row wraps back to 1 after row 4
        while(index<25) {
            enemies[index].direction = enemies[index].verticalDirection = 4;
            enemies[index].attacking = false;
            // The wrap is checked before placement, so the sixth enemy starts row 2 at column 1.
            // Indexes 20 to 24 reuse row 1.
            if(column>5) {
                row++;
                column=1;
                if(row>=5)
                    row=1;
            }
            // moveTable needs rows 1 to 4 with at least two entries each. Row 0 is never read.
            enemies[index].row = moveTable[row][0];
            enemies[index].column = (byte)(moveTable[row][1]*column);
            // With height 26, row 2 gives y = 2*13 + 13 = 39.
            enemies[index].y = (short)(enemies[index].row*(enemies[index].height>>1)+(enemies[index].height>>1));
            // Example: cellSize 20 and a column value of 3 give x = 3*20 + 20 = 80.
            enemies[index].x = (short)(enemies[index].column*cellSize+cellSize);
            column++;
            index++;
        }
    }
	
  
}
