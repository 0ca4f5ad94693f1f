package unnamed;

import com.anino.framework.GameModel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameWorld extends GameModel {
	public GameScreen screen;

	private Random random = new Random(System.currentTimeMillis());

	public long[] lastTimes;

	public boolean[] clearedFlags;

	public boolean[] cleared;

	public boolean[] actionDone;

	private short[] enemySpawnY;

	public byte attackPhase2;

	public byte level;

	public byte phase;

	public boolean bonusActive;

	public boolean boostOn;

	public boolean bossActive;

	public boolean exploding;

	public short[] bulletX;

	public short[] bonusValues;

	public short altColumn;

	public short column;

	public Image[] frameImages = null;

	public Sprite player;

	public Sprite[] enemies2;

	public byte downKeyCode = 56;

	public byte downKeyAltCode = 60;

	public byte bonusMultiplier = 0;

	public byte comboCount = 0;

	public byte difficultyLevel = 2;

	public byte lastInput = 0;

	public byte pressCount = 0;

	public byte cheatProgress = 0;

	public byte animationFrame = 0;

	public byte aimAngle;

	public byte margin = 3;

	public int frameCount = 0;

	public int gamesWon = 0;

	public int missCount = 0;

	public int combo = 0;

	public int bonusCount = 0;

	public int maxCombo = 0;

	public int hitCount = 0;

	public int levelsWon = 0;

	public boolean waitingForInput = false;

	private boolean flip;

	public byte[] flashTimers = { 0, 0, 0, 0 };

	private byte attackPhase = 4;

	public Sprite exitDoor;

	public short tankFuel;

	public Sprite[] balloons;

	private boolean firstRun = true;

	public Sprite crate;

	private boolean titleShown = true;

	private boolean wasPaused;

	public Sprite[] bombs;

	public Sprite[] missiles;

	private boolean autoFire = true;

	public Hud hud = null;

	public Thread gameThread = null;

	public boolean isRunning = false;

	public String pendingCommand = null;

	public String errorText = "";

	public int highlight = 0;

	public byte dialogState = 0;

	public boolean dirty = false;

	public boolean awaitingKey = false;

	public byte adIndex = 0;

	public String statusLine = "";

	public String hintLine = "";

	public int cameraX = 0;

	public int cameraY = 0;

	public int[][] bestTimes2 = new int[2][3];

	public String[] cutscenes = null;

	public static String versionString = "";

	public int soundVolume = 0;

	public int selectedSlot = -1;

	public String menuTitle = "";

	public String menuSubtitle = "";

	public boolean isTitle = true;

	/**
	 * The balloon box is centred on x and covers the upper half of its height rounded up, so
	 * height 15 gives 8. The player box is centred and inset by margin on every side: width 20
	 * with margin 3 gives a box 14 wide starting at x - 7.
	 */
	private void checkBalloonContact(byte sound) {
		if (player.active && balloons[sound].active
				&& !player.invincible) {
			if (a((balloons[sound].x - (balloons[sound].width >> 1)),
					balloons[sound].y, balloons[sound].width,
					(balloons[sound].height - (balloons[sound].height >> 1)),
					(player.x - (player.width >> 1) + margin),
					(player.y + margin),
					(player.width - (margin << 1)),
					(player.height - (margin << 1)))) {
				fireMissile(sound, false);
				player.hit = false;

				// The balloon is handled and hit is cleared even for a blocked player; only an
				// unblocked player dies.
				if (!player.blocked) {
					player.active = false;

					gameOver = true;

					resetPlayerState();

					activateSlot((byte) 25, player.x, player.y);
				}
			}
		}
	}

	private void checkBombContact(byte bulletSlot) {
		if (player.active && bombs[bulletSlot].active
				&& !player.invincible) {
			if (a((bombs[bulletSlot].x - 2), bombs[bulletSlot].y,
					bombs[bulletSlot].width, bombs[bulletSlot].height,
					(player.x - (player.width >> 1) + margin),
					(player.y + margin),
					(player.width - (margin << 1)),
					(player.height - (margin << 1)))) {
				// The bomb is used up on contact whether or not the player is blocked.
				bombs[bulletSlot].active = false;

				if (!player.blocked) {
					player.active = false;

					gameOver = true;

					resetPlayerState();

					activateSlot((byte) 25, player.x, player.y);
				}
			}
		}
	}

	private void initCrate() {
		crate = new Sprite();
		crate.kind = 1;
		crate.height = 40;
		crate.width = 6;
		crate.active = false;
	}

	/**
	 * Placement runs once each time titleShown is armed. The crate starts one screen width past
	 * the edge on the player's side, 80 above the bottom.
	 */
	private void updateCrate() {
		if (titleShown) {
			int i = 0;

			if (player.x < GameScreen.halfWidth) {
				i = 0;
			} else {
				i = 1;
			}
			crate.active = true;
			crate.side = (byte) i;

			if (i == 1) {
				exitDoor.frame = 6;
				crate.x = (short) (2 * GameScreen.screenWidth);
				crate.y = (short) (GameScreen.screenHeight - 80);
			}
			else
				if (i == 0) {
					exitDoor.frame = 5;
					crate.x = (short) (0 - GameScreen.screenWidth);
					crate.y = (short) (GameScreen.screenHeight - 80);
				}
			titleShown = false;
		}

		// altColumn is held at 0 for as long as the crate is active.
		if (crate.active) {
			altColumn = 0;
		}
	}

	private void handleActionKey() {
		if (wasPaused) {
			exitDoor.frame = 11;
			altColumn = 0;
			wasPaused = false;
		}
		startTimer(13, (short) 200);

		// A bomb spawns only while cleared[13] holds and actionDone[13] is still false; timer 13
		// is reset after it.
		if (cleared[13]) {
			if (!actionDone[13]) {
				spawnBomb();
				resetTimer(13);
			}
			actionDone[13] = false;
		}

		if (!clearedFlags[13]) {
			actionDone[13] = true;
		}
	}

	private void spawnBomb() {
		short localShort = (short) randomMod(column, GameScreen.halfWidth - 20);
		if (flip) {
			localShort = (short) (GameScreen.screenWidth - (short) randomMod(
					altColumn, GameScreen.halfWidth - 20));
		}
		flip = !flip;
		// When all 20 bombs are active, no bomb spawns.
		for (byte localByte = 0; localByte < 20; localByte++)
			if (!bombs[localByte].active) {
				bombs[localByte].x = localShort;
				bombs[localByte].y = 30;
				bombs[localByte].active = true;
				break;
			}
	}

	private void initBombs() {
		short localShort1 = (short) super.k[18].getHeight();
		short localShort2 = (short) super.k[18].getWidth();
		bombs = new Sprite[20];
		for (byte localByte = 0; localByte < 20; localByte++) {
			bombs[localByte] = new Sprite();
			bombs[localByte].kind = 2;
			bombs[localByte].height = localShort1;
			bombs[localByte].width = localShort2;
			bombs[localByte].frame = 18;
			bombs[localByte].active = false;
			bombs[localByte].blocked = false;
		}
	}

	/**
	 * The split at index 10 must match spawnMissiles. Slots 0 to 9 use frame 19 and start on the
	 * left; slots 10 to 19 use frame 20 and start on the right. Every slot takes its size from
	 * image 19.
	 */
	private void initMissiles() {
		short localShort1 = (short) super.k[19].getHeight();
		short localShort2 = (short) super.k[19].getWidth();
		missiles = new Sprite[20];
		for (byte localByte = 0; localByte < 20; localByte++) {
			missiles[localByte] = new Sprite();
			missiles[localByte].kind = 3;
			missiles[localByte].height = localShort1;
			missiles[localByte].width = localShort2;
			missiles[localByte].frame = ((localByte < 10) ? (byte) 19
					: (byte) 20);
			missiles[localByte].active = false;
			missiles[localByte].y = ((short) GameScreen.screenHeight);
			missiles[localByte].x = ((short) randomMod(localByte,
					GameScreen.screenWidth));
		}
	}

	/**
	 * Takes the first free slot of 20. When none is free, localByte ends at 20 and nothing
	 * launches, but flip has still toggled.
	 */
	private void spawnMissiles() {
		int i = 0;
		int i1 = 0;
		// flip is shared with spawnBomb, so calls to either method shift the alternation of the
		// other.
		if (flip) {
			i1 = column;
			i = 100;
		} else {
			i1 = altColumn;
			i = 500;
		}
		short localShort = (short) randomMod(i1, i);
		flip = !flip;
		byte localByte = 0;
		while (localByte < 20) {
			if (!missiles[localByte].active) {
				missiles[localByte].y = (short) GameScreen.screenHeight;
				if (localByte < 10) {
					missiles[localByte].x = ((short) randomMod(localByte,
							GameScreen.halfWidth - 30));
					break;
				} else {
					missiles[localByte].x = ((short) (GameScreen.screenWidth - randomMod(
							localByte, GameScreen.halfWidth - 30)));
					break;
				}
			}
			localByte = (byte) (localByte + 1);
		}
		if (localByte < 20) {
			short temp = (short) randomMod(localShort,
					GameScreen.screenHeight);
			// With screenHeight 320, halfHeight 160 and randomMod returning 50, temp is 530. A
			// left slot at x 40, y 320 then starts at x 570, y -210.
			temp = (short) (temp + GameScreen.halfHeight * 3);

			// Missiles from the left half travel right, the others travel left
			if (localByte < 10) {
				missiles[localByte].x += (temp);
			} else {
				missiles[localByte].x -= (temp);
			}
			missiles[localByte].y -= (temp);

			missiles[localByte].active = true;

		}
	}

	/**
	 * attackPhase runs 4, 0, 1, 2, 3, 4 and wraps. It starts at 4, so the first step gives 0.
	 * Phase 1 arms titleShown for updateCrate, 4 arms autoFire for startExitAnimation, 2 arms
	 * wasPaused for handleActionKey, and 0 sets firstRun. Phase 3 sets nothing.
	 */
	private void handleModeKey(short key) {
		startTimer(14, key);
		if (cleared[14]) {
			if (!actionDone[14]) {
				attackPhase = ((attackPhase < 4) ? (byte) (attackPhase + 1) : 0);
				if (attackPhase == 1) {
					titleShown = true;
				}
				if (attackPhase == 4) {
					autoFire = true;
				}
				if (attackPhase == 0) {
					firstRun = true;
				}
				if (attackPhase == 2) {
					wasPaused = true;
				}
				resetTimer(14);
			}
			actionDone[14] = false;
		}
		if (!clearedFlags[14]) {
			actionDone[14] = true;
		}
	}

	private void startExitAnimation() {
		if (autoFire) {
			exitDoor.frame = 7;
			altColumn = 0;
			autoFire = false;
		}
	}

	/**
	 * While fuel is left, each call takes one unit, sets flash timer 0 to 20 and scores. At 0 the
	 * exit door is hidden instead.
	 */
	private void tickTankFuel() {
		if (tankFuel > 0) {
			tankFuel--;
			flashTimers[0] = 20;
			addScore();
		} else {
			exitDoor.active = false;
		}
	}

	private void checkMissileHit(byte gameOverSound) {
		if (player.active && missiles[gameOverSound].active
				&& !player.invincible) {
			if (a(missiles[gameOverSound].x - 2,
					missiles[gameOverSound].y,
					missiles[gameOverSound].width,
					missiles[gameOverSound].height,
					player.x - (player.width >> 1) + margin,
					(player.y + margin),
					(player.width - (margin << 1)),
					(player.height - (margin << 1)))) {
				// The missile is used up and scored on contact even when the player is blocked.
				missiles[gameOverSound].active = false;
				addScore();
				player.hit = false;

				if (!player.blocked) {
					player.active = false;

					gameOver = true;

					resetPlayerState();

					activateSlot((byte) 25, player.x, player.y);
				}
			}
		}
	}

	/**
	 * Unlike bombs and missiles, the crate stays active after contact.
	 */
	private void checkCrateHit() {
		if (player.active && crate.active
				&& !player.invincible) {
			if (a(crate.x - 2, crate.y, crate.width,
					crate.height, player.x - (player.width >> 1) + margin,
					(player.y + margin),
					(player.width - (margin << 1)),
					(player.height - (margin << 1)))) {
				player.hit = false;

				if (!player.blocked) {
					player.active = false;

					gameOver = true;

					resetPlayerState();

					activateSlot((byte) 25, player.x, player.y);
				}
			}
		}
	}

	private void launchEnemiesFromMissile(byte missileSlot) {
		// The loop has no break, so every free slot from 26 to 29 is activated at the missile's
		// position, up to four at once.
		for (byte localByte = 26; localByte < 30; localByte++)
			if (!enemies2[localByte].active) {
				activateSlot(localByte, missiles[missileSlot].x,
						missiles[missileSlot].y);
			}
		missiles[missileSlot].active = false;
	}

	/**
	 * The direction also serves as the frame index, so it must be a valid frame.
	 */
	private void setDirection(byte balloonSlot, byte inputDirection) {
		balloons[balloonSlot].dir = (byte) inputDirection;
		balloons[balloonSlot].frame = inputDirection;
	}

	private void showError(String paramString) {
		isRunning = true;
		errorText = paramString;
		((GameCanvas) screen).refresh();
	}

	private void handleBackKey() {
		// Set first so that updateNetwork ignores any late result.
		hud.cancelled = true;
		if (super.A == 27) {
			b(13);
		}
		stopNetTask();
	}

	public final void stopNetTask() {
		if (hud != null) {
			hud.close();
		}
		isRunning = false;
	}

	/**
	 * Each request starts a new thread on the same hud; gameThread keeps only the latest.
	 */
	private void startThread() {
		gameThread = new Thread(hud);
		gameThread.start();
	}

	private void startConnect() {
		isRunning = true;
		showError("Connecting to server.. Please wait.");
		dialogState = 0;
		dirty = true;
		hud.prepareConnect();
		startThread();
	}

	private void startLogin() {
		showError("Connecting to server.. Please wait.");
		dialogState = 0;
		dirty = false;
		hud.prepareLogin(menuTitle, menuSubtitle);
		startThread();
	}

	private void startUpload(byte paramByte) {
		showError("High Score uploaded.. Updating ads..");
		dialogState = 1;
		adIndex = paramByte;
		awaitingKey = false;
		hud.prepareAdRequest(bestTimes2[adIndex][0], bestTimes2[adIndex][1],
				bestTimes2[adIndex][2]);
		startThread();
	}

	private void startSubmit() {
		showError("Connecting to server.. Please wait.");
		dialogState = 2;
		hud.prepareScoreUpload(buildScoreRecord());
		startThread();
	}

	/**
	 * A result that arrives after handleBackKey has set cancelled is dropped without calling
	 * finish. A dialogState other than 0, 1 or 2 does nothing after finish.
	 */
	public final void updateNetwork() {
		if (hud.cancelled) {
			return;
		}
		hud.finish();
		switch (dialogState) {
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

	private void onLoginResult() {
		int i = super.A;
		String str;
		if (hud.resultCode == 0) {
			hud.sessionId = hud.responseFields[1];
			hintLine = hud.responseFields[0];
			saveSettings();
			// A login started by startConnect (dirty true) keeps the current screen. One started
			// by startLogin goes to highlight.
			if (!dirty) {
				i = highlight;
			}
			str = "Log-in successful! " + hintLine.toUpperCase() + "!";
		} else {
			// Result code -1 stays on the current screen; any other failure goes to screen 25.
			i = (hud.resultCode == -1) ? super.A : 25;
			str = hud.responseFields[0];
		}
		showStatus(str, i);
		stopNetTask();
	}

	/**
	 * Two stages share dialogState 1. With awaitingKey false this handles the ad info reply. On
	 * success it starts the download and sets awaitingKey, so the next result lands in the first
	 * branch. Only that branch zeroes bestTimes2[adIndex][2].
	 */
	private void onAdResult() {
		String str;
		int i;
		if (awaitingKey) {
			saveAdData(adIndex);
			loadAdImage(adIndex);
			bestTimes2[adIndex][2] = 0;
			// Once slot 0 is done, slot 1 is chained if its counter has reached 5. Slot 1 never
			// chains further, so the chain ends there.
			if (adIndex == 0 && bestTimes2[1][2] >= 5) {
				startUpload((byte) 1);
				return;
			}
			str = "Connection successful";
			i = super.A;
		} else {
			if (hud.resultCode == 0) {
				statusLine = hud.responseFields[0];
				showError("Downloading new ad..");
				dialogState = 1;
				awaitingKey = true;
				hud.prepareAdDownload(statusLine);
				startThread();
				return;
			}
			i = super.A;
			if (adIndex == 0 && bestTimes2[1][2] >= 5) {
				startUpload((byte) 1);
				return;
			}
			str = hud.responseFields[0];
		}
		showStatus(str, i);
		stopNetTask();
	}

	/**
	 * On success the stats are zeroed before any ad update, and slot 0 is updated before slot 1.
	 */
	private void onUploadResult() {
		String str;
		if (hud.resultCode == 0) {
			resetStats();
			if (bestTimes2[0][2] >= 5) {
				startUpload((byte) 0);
				return;
			}
			if (bestTimes2[1][2] >= 5) {
				startUpload((byte) 1);
				return;
			}
			str = "High Score uploaded.";
		} else {
			str = hud.responseFields[0];
		}
		showStatus(str, super.A);
		stopNetTask();
	}

	public final void showStatus(String paramString, int paramInt) {
		// A null message falls back to the first response field.
		pendingCommand = ((paramString != null) ? paramString : hud.responseFields[0]);
		cameraX = paramInt;
		b(26);
	}

	/**
	 * Ten '|'-separated fields in a fixed order; the eighth is the sum of both ad counters. With
	 * frameCount 1200, gamesWon 3, counters 2 and 4 and everything else 0, the record is
	 * "1200|3|0|0|0|0|0|6|0|0".
	 */
	private String buildScoreRecord() {
		int total = bestTimes2[1][2] + bestTimes2[0][2];
		return "" + frameCount + "|" + gamesWon + "|" + missCount + "|"
				+ combo + "|" + bonusCount + "|" + maxCombo + "|" + hitCount
				+ "|" + total + "|" + levelsWon + "|" + cameraY;
	}

	private void resetStats() {
		frameCount = 0;
		gamesWon = 0;
		missCount = 0;
		combo = 0;
		bonusCount = 0;
		maxCombo = 0;
		hitCount = 0;
		levelsWon = 0;
	}

	/**
	 * The record is a 4-byte length followed by that many bytes, as saveAdData writes it. A
	 * missing or unreadable record, including one with a negative length, falls back to the
	 * bundled image. If that also fails, frameImages keeps its old entry.
	 */
	private void loadAdImage(int paramInt) {
		DataInputStream localDataInputStream;
		if ((localDataInputStream = openRecordStream("aotz_ad" + paramInt)) != null) {
			try {
				int i = localDataInputStream.readInt();
				byte[] arrayOfByte = new byte[i];
				for (int j = 0; j < i; j++) {
					arrayOfByte[j] = localDataInputStream.readByte();
				}
				frameImages[paramInt] = Image.createImage(arrayOfByte, 0,
						arrayOfByte.length);
				localDataInputStream.close();
			} catch (Exception localException1) {
				// Fall back to the bundled ad image
				try {
					if (adIndex == 0) {
						frameImages[paramInt] = Image
								.createImage("/ads/main_menu_ad.png");
					}

					else if (adIndex == 1) {
						frameImages[paramInt] = Image
								.createImage("/ads/in_game_ad.png");
					}
				} catch (Exception localException2) {
				}
			}
		} else {
			try {
				if (adIndex == 0) {
					frameImages[paramInt] = Image
							.createImage("/ads/main_menu_ad.png");
				}

				else if (adIndex == 1) {
					frameImages[paramInt] = Image
							.createImage("/ads/in_game_ad.png");
				}
			} catch (Exception localException3) {
			}
		}
	}

	/**
	 * 1000 bytes of ad data make a 1004-byte record. An IOException is only printed.
	 */
	private void saveAdData(int paramInt) {
		try {
			ByteArrayOutputStream localByteArrayOutputStream;
			DataOutputStream localDataOutputStream = new DataOutputStream(
					localByteArrayOutputStream = new ByteArrayOutputStream());
			localDataOutputStream.writeInt(hud.dataLength);
			for (int i = 0; i < hud.dataLength; i++) {
				localDataOutputStream.writeByte(hud.data[i]);
			}
			byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
			a("aotz_ad" + paramInt, arrayOfByte);
			localByteArrayOutputStream.close();
			localDataOutputStream.close();
		} catch (IOException localIOException) {
			localIOException.printStackTrace();
		}
	}

	/**
	 * versionString is the shared edit buffer. The field that isTitle selects is loaded into it,
	 * edited in letter mode with a 20-character limit, and copied back.
	 */
	private void handleNameInput() {
		versionString = ((isTitle) ? menuTitle : menuSubtitle);
		handleTextEntry(20, 0, highlight);

		if (isTitle) {
			menuTitle = versionString;
		} else {
			menuSubtitle = versionString;
		}

		// Switching fields resets the multi-tap state, so the first key on the other field starts
		// a new character.
		if ((super.z == GameCanvas.switchFieldKey)
				|| (super.z == GameCanvas.switchFieldAltKey)) {
			isTitle = !isTitle;
			selectedSlot = -1;
			soundVolume = 0;
		}

		if ((super.z == GameCanvas.submitKey)
				|| (super.z == GameCanvas.submitAltKey)) {
			startLogin();
		}
	}

	/**
	 * Edits the static versionString in place. paramInt1 is the maximum length, paramInt2 picks
	 * letter mode (0) or digit mode (1), and paramInt3 is the screen passed to b on exit. A buffer
	 * already longer than paramInt1 ignores key presses but can still be shortened.
	 */
	private void handleTextEntry(int paramInt1, int paramInt2, int paramInt3) {
		// Only one leading "0" is stripped per call.
		if (versionString.startsWith("0")) {
			versionString = versionString.substring(1);
		}

		// Mode 0 is multi-tap letter entry, mode 1 accepts digits only
		cutscenes = ((paramInt2 == 0) ? new String[] { "0", "1", "ABCabc2",
				"DEFdef3", "GHIghi4", "JKLjkl5", "MNOmno6", "PQRSpqrs7",
				"TUVtuv8", "WXYZwxyz9" } : new String[] { "0", "1", "2", "3",
				"4", "5", "6", "7", "8", "9" });

		// Indexed in step with cutscenes, so the key at position i enters characters from group i.
		int[] arrayOfInt = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

		if (versionString.length() <= paramInt1) {
			for (int i = 0; i < arrayOfInt.length; i++) {
				if (paramInt2 == 1) {
					if (super.z == arrayOfInt[i]) {
						versionString = 
								(versionString.length() < paramInt1) ? versionString
								+ cutscenes[i].charAt(0)
								: versionString;
					}
				} else if ((paramInt2 == 0) && (super.z == arrayOfInt[i])) {
					if (!isTitle) {
						System.currentTimeMillis();
					}

					// At full length a key press counts as a repeat, so it replaces the last
					// character instead of appending.
					if ((versionString.length() == 0)
							|| (versionString.length() == paramInt1)) {
						selectedSlot = i;
					}

					// Pressing the same key again replaces the last character with the next one in its group
					if (selectedSlot == i) {
						if (versionString.length() > 0) {
							versionString = versionString.substring(0,
									versionString.length() - 1);
						}

						// soundVolume is the position of the next character in the group. From a
						// fresh state, three presses of the third key give "A", then "B", then
						// "C". The seventh press wraps back to "A" because the group has seven
						// characters.
						soundVolume = (soundVolume % cutscenes[i]
								.length());
						versionString = versionString
								+ cutscenes[i].charAt(soundVolume);
						soundVolume = ((soundVolume + 1) % cutscenes[i]
								.length());
					} else {
						soundVolume = 0;
						if ((selectedSlot != i)
								&& (versionString.length() != paramInt1)) {
							versionString = 
									(versionString.length() < paramInt1) ? versionString
									+ cutscenes[i]
											.charAt(0 % cutscenes[i]
													.length())
									: versionString;

							// Groups from index 2 on hold more than one character, so the next
							// press of the same key moves to the second one. The single-character
							// groups stay at 0.
							if (i > 1) {
								soundVolume += 1;
							}
						}

					}

					selectedSlot = i;
				}
			}

		}

		if ((super.z == 35) || (super.z == GameCanvas.exitKey)) {
			if (!isTitle) {
				System.currentTimeMillis();
			}
			// handleNameInput copies the buffer back into the field afterwards, so leaving this
			// way empties the field.
			versionString = "";
			selectedSlot = -1;
			soundVolume = 0;
			if ((paramInt3 == 13) && (waitingForInput)) {
				waitingForInput = false;
				confirmEntry();
			} else {
				b(paramInt3);
			}
		} else if ((super.z == GameCanvas.deleteKey) || (super.z == -8)
				|| (super.z == -11)) {
			if (versionString.length() > 0) {
				if (!isTitle) {
					System.currentTimeMillis();
				}
				versionString = versionString.substring(0, versionString
						.length() - 1);
				// Resets the cycle so the next press starts from the first character of a group.
				soundVolume = 0;
			}
		} else if ((super.z == GameCanvas.appendKey)
				&& (selectedSlot != -1)
				&& (versionString.length() < paramInt1)
				&& (versionString.length() > 0)) {
			if (!isTitle) {
				System.currentTimeMillis();
			}
			// Repeats the first character of the last-used group. soundVolume 1 makes the next
			// press of that key show its second character.
			versionString = versionString
					+ cutscenes[selectedSlot].charAt(0);
			soundVolume = 1;
		}
	}

	private Image loadImageFromPath(String path) {
		return a(new String[] { path }, (byte[][]) null, null, -1, false)[0];
	}
}
