package unnamed;

import com.anino.framework.GameModel;

import javax.microedition.lcdui.Image;

public final class GameWorld extends GameModel {

	public GameScreen screen;
	public long startTime;
	public short cellSize;
	public boolean[] cleared;
	public byte[][] moveTable;
	private boolean paused = false;
	public boolean paused2 = false;
	private boolean firstPhase = true;
	private short sz = 0;

	private short[] enemySpawnY;

	public boolean started = false;

	public byte attackPhase2;
	public byte level;
	private short offset;

	public byte phase;

	public boolean dead;
	public boolean boostOn;
	public boolean bonusMode;
	public boolean dead2;
	public boolean animPhase;

	public Image[] frameImages = null;
	public Sprite[] enemies;
	public Sprite[] bullets = null;
	public short[][] levelData = (short[][]) null;
	public byte difficulty2 = 1;
	public byte stageIndex = 1;
	public short[][] enemySpawns = (short[][]) null;
	public short[][] bossSpawns = (short[][]) null;
	public short[][] powerupSpawns = (short[][]) null;
	public byte bonusMultiplier = 0;
	public byte comboCount = 0;
	public short jumpVelocity = -31;
	public String[] controlsText = null;
	public String[] helpText = null;
	public String[] highScoreText = null;
	public String[] creditLines = null;
	public byte animationFrame = 0;
	public byte aimAngle;
	public int score2 = 0;
	private byte tickCount = 0;
	private byte startLives;
	private byte startSpeed;
	public byte levelWidth;
	public byte difficulty;
	public boolean waitingForInput = false;
	public String[] highScoreNames = null;
	public int[][] highScores = (int[][]) null;
	public String lastMessage = "";
	public int selectedMenu = -1;
	public boolean scoreEntered = false;
	private byte frameTick;
	private boolean introPending = true;
	private byte stepCount = 0;
	public byte energy = 70;
	public byte airTime = 20;
	private byte cooldown;
	private byte attackPhase = 4;
	private byte ammoTimer;
	private boolean autoFire = true;
	public Hud hud = null;
	public boolean isRunning = false;
	public int highlight = 0;
	public boolean dirty = false;
	public byte scrollOffset = 0;
	public String hintLine = "";
	public int cameraX = 0;
	public int cameraY = 0;
	public String[] cutscenes = null;
	public int soundVolume = 0;
	public int selectedSlot = -1;
	public boolean isTitle = true;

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
		byte speed = 0;
		if (this.enemies[i].falling) {
			speed = (byte) 2;
			System.out.println("speed: " + speed);
		} else {
			speed = this.enemies[i].speed;
		}
		if (this.paused2)
			speed = (byte) (speed * 2);
		switch (mode) {
		case 0:
			// Within 5 of the target the enemy snaps onto it and its move code becomes 4, which
			// marks the axis idle; an overshoot also lands in the else branch and is snapped back.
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
	 * Two opening calls shift even rows one way and odd rows the other by 2 columns, then an
	 * 8-tick cycle swings them back and forth. For example, offset o becomes o+2, falls to o-2
	 * over ticks 0-3 and returns to o+2 over ticks 4-7.
	 */
	private void runAttackCycle() {
		startTimer(0, (short) 1000);

		if (firstPhase) {
			toggleRowPhase();
			sz++;
			if (sz >= 2) {
				firstPhase = false;
				sz = 0;
			}
		} else {
			updateRowBlink(sz < 4 ? 0 : 1);
			sz++;
			if(sz == 8){
				sz = 0;
			}
		}

		this.paused = true;
		// paused ends true only when every row's column offset in moveTable equals 2.
		for (int i = 0; i < 5; i++) {
			if (this.moveTable[i][1] != 2) {
				this.paused = false;
			}
		}
	}

	/**
	 * Mode 0 moves even rows down one column and odd rows up one; mode 1 does the reverse.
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

	private void toggleRowPhase() {
		boolean toggle = false;
		// Even rows gain a column and odd rows lose one.
		for (int row = 0; row < 5; row++) {
			setRowState(row, toggle ? 1 : 0);
			toggle = !toggle;
		}
	}

	private void setRowState(int row, int dir) {
		for (int idx = 0; idx < 25; idx++) {
			// Enemies are matched by the row id held in moveTable[row][0], not by the loop index.
			if (this.enemies[idx].row == this.moveTable[row][0]) {
				if (dir == 1)
					this.enemies[idx].column--;
				if (dir == 0)
					this.enemies[idx].column++;
				snapEnemy((byte) idx);
			}
		}
		// moveTable[row][1] tracks the row's net shift in step with its enemies, and spawnFromPool
		// starts its columns from it.
		if (dir == 1)
			this.moveTable[row][1]--;
		else if (dir == 0)
			this.moveTable[row][1]++;
	}

	private void snapEnemy(byte idx) {
		// Example: height 20 and row 2 give y = 2*10 + 10 = 30; cellSize 12 and column 3 give x =
		// 3*12 + 12 = 48.
		short y = (short) (this.enemies[idx].row * (this.enemies[idx].height >> 1)
				+ (this.enemies[idx].height >> 1));

		short x = (short) (this.enemies[idx].column * this.cellSize + this.cellSize);
		// Falling enemies keep their own path and get no new target.
		if (!this.enemies[idx].falling)
			moveEnemyTo(idx, x, y);
	}

	private void moveEnemyTo(byte idx, short x, short y) {
		short myX = this.enemies[idx].x;
		short myY = this.enemies[idx].y;

		// An axis already on its coordinate keeps its current move code and target.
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

	private void restartWave() {
		resetSpawnTable();
		this.firstPhase = true;
		this.sz = 0;
		this.paused2 = true;
		layoutDebris();
	}

	private void copyEnemy(byte index, byte source) {
		this.enemies[index].x = this.enemies[source].x;
		this.enemies[index].y = this.enemies[source].y;
		this.enemies[index].color = this.enemies[source].color;
		this.enemies[index].kind = this.enemies[source].kind;
	}

	private void assignBulletSlot(byte slot) {
		if (!this.bullets[slot].active) {
			// The search starts at a slot-based offset and wraps, so each of the 25 enemies is
			// checked once. The targeted flag limits each enemy to one bullet, and the bullet
			// stays inactive if none qualifies.
			byte start = (byte)randomMod(slot, 25);
			for (byte i = start; i < 25; i++) {
				if ((!this.enemies[i].active) || (this.enemies[i].targeted))
					continue;
				this.bullets[slot].active = true;
				this.bullets[slot].x = this.enemies[i].x;
				this.bullets[slot].y = (short)(this.enemies[i].y + (this.enemies[i].height >> 1));
				this.enemies[i].targeted = true;
				return;
			}
			for (byte i = 0; i < start; i++) {
				if ((!this.enemies[i].active) || (this.enemies[i].targeted))
					continue;
				this.bullets[slot].active = true;
				this.bullets[slot].x = this.enemies[i].x;
				this.bullets[slot].y = (short)(this.enemies[i].y + (this.enemies[i].height >> 1));
				this.enemies[i].targeted = true;
				return;
			}
		}
	}

	private byte findEnemyIndex(byte row, byte column) {
		for (byte i = 0; i < 25; i++) {
			if ((this.enemies[i].row == row)
					&& (this.enemies[i].column == column)) {
				return i;
			}
		}
		// 100 is the not-found value; callers compare against it.
		return 100;
	}

	private void removeEnemy(byte index, boolean cascade, boolean includeLinked) {
		byte row = this.enemies[index].row;
		byte column = this.enemies[index].column;
		byte code = this.enemies[index].color;

		// The partner is the enemy two rows up in the same column, looked up before this enemy's
		// row and column are cleared.
		byte partner = findEnemyIndex((byte) (row - 2), column);

		this.attackPhase2++;
		addScore();
		chooseAttack(index, false);
		activateSlot(index, this.enemies[index].x, this.enemies[index].y);

		// The partner chain is only followed when this enemy is idle on both axes.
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
			// Setting row and column to 100 keeps findEnemyIndex from matching a removed enemy.
			this.enemies[index].row = 100;
			this.enemies[index].column = 100;
		}
		this.enemies[index].moveX = 4;
		this.enemies[index].moveY = 4;

		// Inner calls pass cascade false, so the sweep goes one level deep. This enemy is already
		// inactive, so the sweep skips it.
		if (cascade) {
			for (byte i = 0; i < 25; i++) {
				if ((this.enemies[i].color == this.enemies[index].color)
						&& (this.enemies[i].active)) {
					removeEnemy(i, false, false);
				}
			}
		}

		// The chain climbs two rows at a time while the partner is active and shares the original
		// color.
		if ((partner != 100) && (this.enemies[partner].active)
				&& (this.enemies[partner].color == code))
			removeEnemy(partner, cascade, includeLinked);
	}

	private void spawnFromPool(byte source) {
		byte freeSlot = 100;
		// The last inactive slot wins, i.e. the highest free index.
		for (byte i = 0; i < 25; i++) {
			if (!this.enemies[i].active) {
				freeSlot = i;
			}
		}
		for (byte entry = 0; entry < 5; entry++) {
			byte row = this.moveTable[entry][0];
			// Each row has five cells stepping by 2 from its offset; offset 0 gives columns 0, 2,
			// 4, 6, 8.
			for (byte column = this.moveTable[entry][1]; column < 10 + this.moveTable[entry][1]; column = (byte) (column + 2)) {
				if ((findEnemyIndex(row, column) == 100)
						&& (freeSlot != 100)) {
					copyEnemy(freeSlot, source);
					randomizeSlot(freeSlot);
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
					// At most one enemy is spawned per call.
					return;
				}
			}
		}
	}

	private short[][] buildTable(short[][] table, byte rows, int maxA, int maxB,
			int offsetA, int offsetB, byte baseA, byte addA, byte baseB, byte addB, byte extra4, byte flag,
			byte extra2, byte extra3) {
		short[][] result = new short[rows][];

		for (byte r = 0; r < rows; r++) {
			// Each row holds 8 shorts. Column 1 is the y position and column 2 the per-tick step,
			// which advanceLevelData and shiftSpawnTables depend on.
			result[r] = new short[8];
			result[r][0] = (short) (randomInt(maxA) + offsetA);
			result[r][1] = (short) (randomInt(maxB) + offsetB); 
			result[r][2] = (short) (randomInt(baseA) + addA);
			result[r][3] = (short) (randomInt(baseB) + addB);
			result[r][4] = extra4;
			result[r][5] = flag;
			result[r][6] = extra2;
			result[r][7] = extra3;
		}
		return result;
	}

	private void initLevelData() {
		this.levelData = buildTable(this.levelData, this.levelWidth, GameScreen.screenWidth, GameScreen.screenHeight, 0, 0, this.difficulty, (byte) 0, (byte) 1, (byte) 0, (byte) 0, this.difficulty2, this.stageIndex, (byte) 0);
	}

	// scrolls each row down by its speed and wraps it to the top past the screen
	private void advanceLevelData() {
		for (byte r = 0; r < this.levelWidth; r = (byte) (r + 1)) {
			this.levelData[r][1] += this.levelData[r][2];
			if (this.levelData[r][1] > GameScreen.screenHeight) {
				this.levelData[r][1] = 0;
			}
		}
	}

	private void shiftSpawnTables(byte delta) {
		this.levelData = addToColumn(this.levelData, (byte) 2, delta);
		this.enemySpawns = addToColumn(this.enemySpawns, (byte) 2, delta);
		this.bossSpawns = addToColumn(this.bossSpawns, (byte) 2, delta);
		this.powerupSpawns = addToColumn(this.powerupSpawns, (byte) 2, delta);
	}

	private static short[][] addToColumn(short[][] array, byte column, byte amount)
	{
		// The array is changed in place, so all four tables must be built before shiftSpawnTables
		// runs.
		for (byte r = 0; r < array.length; r++) {
			array[r][column] += amount;
		}
		return array;
	}

	public final void tickState() {
		if (!super.initialized) {
			return;
		}
		switch (super.state) {
		case 0:
			setState(1);
			this.startTime = System.currentTimeMillis();
			break;
		case 1:
			// The splash state holds for 2000 ms of wall-clock time.
			if ((System.currentTimeMillis() - this.startTime) > 2000L)
				setState(7);
			break;
		case 7:
			loadFont();
			setState(2);
			break;
		case 11:
			if (subState == 5) {
				updateAllTables();
				updateJumpVelocity();
			}

			if (subState == 0) {
				if (!this.introPending) {
					restoreTimers();
				}
				updateGame();
			} else if ((subState != 3) && (subState != 6)) {
				advanceLevelData();
			}
			break;
		default:
			break;
		}
	}

	private void updateAllTables() {
		advanceLevelData();
		updateTableC();
		updateTableA();
		updateTableB();
	}

	private void updateJumpVelocity() {
		// jumpVelocity grows by 1 per tick until it passes the screen height plus twice the margin
		// and the image height; only then does the state change.
		if (this.jumpVelocity - (this.screen.margin << 1) - this.frameImages[1].getHeight() < GameScreen.screenHeight) {
			this.jumpVelocity = (short) (this.jumpVelocity + 1);
		} else {
			changeState((byte) 0);
		}
	}

	public final void updateFrame() {
		if (isRunning) {
			if (isGameState()) {
				closePauseMenu();
			}
			return;
		}
		switch (super.state) {
		case 3:
			advanceLevelData();
			selectOptionsMenu();
			break;
		case 4:
			advanceLevelData();
			selectHelpMenu();
			break;
		case 22:
			advanceLevelData();
			handleUp((byte) this.highScoreText.length);
			break;
		case 20:
			advanceLevelData();
			handleUp((byte) this.helpText.length);
			break;
		case 5:
			advanceLevelData();
			goBack();
			break;
		case 6:
			advanceLevelData();
			handleUp((byte) this.creditLines.length);
			break;
		case 21:
			advanceLevelData();
			handleUp((byte) this.controlsText.length);
			break;
		case 2:
			selectMainMenu();
			break;
		case 28:
			if (isMenuState()) {
				startNewGame();
				setState(11);
				score2 = 0;
				super.resources[4] = null;
			} else if (isGameState())
				setState(2);
			break;
		case 26:
			if (isMenuState()) {
				if ((waitingForInput) && (!dirty)) {
					submitScore();
					waitingForInput = false;
				} else {
					setState(this.cameraX);
				}
			}
			break;
		case 11:
			updateState();
			break;
		case 27:
			if (isMenuState()) {
				this.waitingForInput = true;
				showNameEntry();
			} else if (isGameState()) {
				submitScore();
			}
			break;
		case 13:
			advanceLevelData();
			updateNameEntry();
			break;
		case 25:
			updateCredits();
			break;
		}
	}

	private void updateNameEntry() {
		if (this.scoreEntered) {
			handleNameKey();
			// A name is only accepted when it is not empty.
			if (((super.keyCode == GameCanvas.selectKey) || (super.keyCode == GameCanvas.softKey))
					&& (this.lastMessage.length() != 0)) {
				this.highScoreNames[this.selectedMenu] = this.lastMessage;
				this.selectedMenu = -1;
				this.scoreEntered = false;
				this.lastMessage = "";
				saveSettings();
			}
		} else if (isMenuState()) {
			int slot = -1;
			for (int i = 0; i < 10; i++) {
				if (this.highScoreNames[i].equals(this.hintLine)) {
					slot = i;
					break;
				}
			}
			if (this.hud.isSignedIn()) {
				if (slot != -1) {
					this.cameraY = this.highScores[slot][0];
					showScoreSaved();
				} else {
					showMessage("Name not on the high scores list",
							super.state);
				}
			} else {
				this.highlight = super.state;
				showNameEntry();
			}
		} else if (isGameState()) {
			super.resources[4] = null;
			setState(2);
		}
	}

	private boolean hasPlayerName() {
		if (!this.hud.playerName.equals(""))
			return true;
		return false;
	}

	private int findNewScoreRank() {
		int rank = -1;
		for (int i = 0; i < 10; i++) {
			// The list is kept highest first, and a tie ranks above the older equal score.
			if (this.score2 >= this.highScores[i][0]) {
				rank = i;
				break;
			}
		}
		return rank;
	}

	private void submitScore() {
		int rank = findNewScoreRank();
		for (int i = 0; i < 10; i++) {
			if (this.score2 >= this.highScores[i][0]) {
				rank = i;
				break;
			}
		}
		if (rank != -1) {
			// Only slots rank to 3 move down one place, overwriting slot 4. A rank above 3
			// overwrites its own slot with nothing moved.
			for (int i = 3; i >= rank; i--) {
				this.highScoreNames[(i + 1)] = this.highScoreNames[i];
				this.highScores[(i + 1)][0] = this.highScores[i][0];
				this.highScores[(i + 1)][1] = this.highScores[i][1];
			}
			this.highScores[rank][0] = this.score2;
			// Level 0 is stored as 1.
			if (this.level == 0)
				this.level = 1;
			this.highScores[rank][1] = this.level;
			this.selectedMenu = rank;
			if (hasPlayerName()) {
				this.highScoreNames[rank] = this.hintLine;
				this.scoreEntered = false;
			} else {
				this.scoreEntered = true;
			}
			setState(13);
		} else {
			this.scoreEntered = false;
			this.selectedMenu = -1;
			setState(13);
		}
	}

	// multi-tap text entry on the numeric keypad
	private void handleNameKey() {
		// A leading '0' is dropped.
		if (this.lastMessage.startsWith("0"))
			this.lastMessage = this.lastMessage.substring(1);
		this.cutscenes = new String[] { "0", "1", "ABCabc2", "DEFdef3",
				"GHIghi4", "JKLjkl5", "MNOmno6", "PQRSpqrs7", "TUVtuv8",
				"WXYZwxyz9" };

		// These are the MIDP keypad codes for digits 0-9; index i selects cutscenes[i].
		int[] keys = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
		// Names are capped at 10 characters.
		if (this.lastMessage.length() <= 10) {
			for (int i = 0; i < keys.length; i++) {
				if (super.keyCode == keys[i]) {
					if (!this.isTitle) {
						System.currentTimeMillis();
					}
					// An empty or full name treats any key as a repeat. The press either starts
					// the name or replaces the last character, so it never grows past 10.
					if ((this.lastMessage.length() == 0)
							|| (this.lastMessage.length() == 10)) {
						this.selectedSlot = i;
					}
					if (this.selectedSlot == i) {
						if (this.lastMessage.length() > 0) {
							this.lastMessage = this.lastMessage.substring(0,this.lastMessage.length() - 1);
						}
						// soundVolume is the position in the key's letter cycle. Key 2 pressed
						// three times gives A, B, then C, and after '2' it wraps to A.
						this.soundVolume %= this.cutscenes[i].length();
						this.lastMessage = new StringBuffer().append(this.lastMessage).append(this.cutscenes[i].charAt(this.soundVolume)).toString();
						this.soundVolume = ((this.soundVolume + 1) % this.cutscenes[i].length());
					} else {
						this.soundVolume = 0;
						if ((this.selectedSlot != i) && (this.lastMessage.length() != 10)) {
							this.lastMessage = (this.lastMessage.length() < 10 ? new StringBuffer()
									.append(this.lastMessage)
									.append(this.cutscenes[i]
											.charAt(0 % this.cutscenes[i]
													.length())).toString()
									: this.lastMessage);
							// Keys 2-9 set the next position to 1, so a second press gives the
							// second letter. Keys 0 and 1 have a single character.
							if (i > 1) {
								this.soundVolume += 1;
							}
						}
					}
					this.selectedSlot = i;
				}
			}
		}
		// 35 is the MIDP code for the '#' key, which is ignored.
		if (super.keyCode == 35)
			return;
		if (super.keyCode == GameCanvas.cancelKey) {
			return;
		}

		if ((super.keyCode == GameCanvas.clearKey) || (super.keyCode == -8)
				|| (super.keyCode == -11)) {
			if (this.lastMessage.length() > 0) {
				if (!this.isTitle) {
					System.currentTimeMillis();
				}
				this.lastMessage = this.lastMessage.substring(0,this.lastMessage.length() - 1);
				this.soundVolume = 0;
			}
		} else if (super.keyCode == GameCanvas.nextKey) {
			// nextKey starts a new letter with the same key by appending its first letter; the
			// next repeat then gives the second.
			if ((this.selectedSlot != -1) && (this.lastMessage.length() < 10)
					&& (this.lastMessage.length() > 0)) {
				if (!this.isTitle) {
					System.currentTimeMillis();
				}
				this.lastMessage = new StringBuffer()
						.append(this.lastMessage)
						.append(this.cutscenes[this.selectedSlot].charAt(0))
						.toString();
				this.soundVolume = 1;
			}
		}
	}
}
