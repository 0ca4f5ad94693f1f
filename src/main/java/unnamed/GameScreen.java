/*
 * Draws every screen of the game with the javax.microedition.lcdui Graphics API and handles a few
 * canvas callbacks. paintState runs once per frame and picks what to draw: the load progress dots,
 * a network busy message, or the screen for world.state, with state 11 handed on to drawByScreen,
 * which switches again on world.gameState and layers the playfield from backdrop to status bar.
 * The screens share layout fields: layout() and layoutForState() must run first so that wid, hei,
 * rowHeight and the rect fields hold sizes, drawMenu caches its own sizes until requireUpdate is
 * raised, and the blink and pulse fields advance once per call, so every animation runs at the
 * repaint rate. Text is placed with fixed-width character metrics from world (measureText,
 * widthOfChars, wrapText) and drawn through the inherited drawText. hideNotify, keyReleased and
 * keyRepeated pass visibility and key events back into world.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    /**
     * Points to the same object as the inherited field of the same name; this declaration hides
     * that one, so code in this class reads this field.
     */
    public GameWorld world;

    /**
     * Static, so shared by every instance; set by the constructor and again by sizeChanged, and
     * every layout calculation here reads it.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Kept as screenWidth >> 1 by the constructor and sizeChanged, so it rounds down: a 241 px
     * wide screen gives 120.
     */
    public static int halfWidth;

    public static int halfHeight;

    /**
     * Passed as a drawRegion transform; 2 is Sprite.TRANS_MIRROR, a left-right mirror. drawFrame
     * ORs it with flipY, giving 3, which is TRANS_ROT180.
     */
    public int flipX = 2;

    /**
     * 1 is Sprite.TRANS_MIRROR_ROT180, which turns an image upside down; drawFrame uses it for the
     * bottom edge tiles and bottom corners.
     */
    public int flipY = 1;

    /**
     * Flipped on every paint while the player is untouchable; while true, the ship and its mark
     * are skipped for that frame.
     */
    public boolean playerBlink = false;

    /**
     * One toggle shared by drawLevelIntro, drawPlayer, drawScorePopup and drawLevelResults; each
     * of them flips it once per call and draws its blinking text only when it comes out true.
     */
    public boolean textBlink = false;

    /**
     * Indexed by power-up type minus 2; drawStatusIcon writes entries 0 to 2 and drawShipMark and
     * drawSmallMark read entries 1 and 2. It starts null, so it has to hold at least three entries
     * before gameplay is painted.
     */
    public boolean[] iconBlink = null;

    /**
     * Makes drawPlayer cover the screen for exactly one paint; drawFlashOverlay clears it straight
     * after.
     */
    public boolean flashActive = false;

    /**
     * While true and the player is active, drawRing paints a shrinking circle and counts
     * ringRadius down.
     */
    public boolean ringActive = false;

    /**
     * Width of images[7], taken by layout(); drawMainMenu places the side images and key labels
     * with it.
     */
    private byte arrowWidth = 0;

    /**
     * Horizontal inset for text inside frames, menus and table columns.
     */
    public byte padding = 3;

    /**
     * Vertical inset inside frames; header spacing uses it doubled through margin << 1.
     */
    public byte margin = 3;

    /**
     * Multiplies each pulseStep advance in most callers and the arrow offsets; with 1 the pulse
     * counts upward.
     */
    public byte dirX = 1;

    /**
     * One counter shared by drawMainMenu and drawMenu (both mod 2) and drawPowerups and drawBoss
     * (both mod 3); it is advanced in place, so its value in a frame depends on which of these ran
     * before.
     */
    public byte pulseStep = 0;

    /**
     * Counts main-menu paints between pulseStep steps.
     */
    public byte blinkTimer = 0;

    /**
     * While true, the next drawMenu call recomputes the menu* layout cache and clears this flag.
     */
    public boolean requireUpdate = true;

    /**
     * Width of the text-page box, set by layout() to 90% of the screen width; 0 until layout()
     * runs.
     */
    public short wid = 0;

    /**
     * Height of the text-page box, 55% of the screen height; drawTutorial also uses it for
     * tutorial 5.
     */
    public short hei = 0;

    /**
     * While true, drawWrappedText measures its text again on each call before drawing.
     */
    public boolean isImageUpdate = true;

    /**
     * rectX to rectHei are written by layoutForState and by drawByScreen's gameState 21 branch and
     * read by drawMainMenu, drawTextPage and drawHighScores; what each means depends on the state
     * that set it last.
     */
    private short rectX = 0;

    private short rectY = 0;

    private short rectWid = 0;

    private short rectHei = 0;

    /**
     * Radius of the ring drawRing paints; counted down by one per paint from this start value.
     */
    public int ringRadius = 40;

    /**
     * The menu* fields are drawMenu's layout cache, filled only while requireUpdate is true.
     */
    public short menuRowHeight = 0;

    public short menuHeight = 0;

    public short menuWidth = 0;

    public short menuX = 0;

    public short menuY = 0;

    /**
     * Extra pixels between menu rows, set to 2 by layout().
     */
    public byte rowGap = 0;

    /**
     * High-score row height from layout(); layoutForState state 13 also sizes the whole table from
     * it.
     */
    public byte rowHeight = 0;

    /**
     * textBoxX to textBoxHeight are drawWrappedText's cached box, refreshed while isImageUpdate is
     * true.
     */
    public short textBoxHeight = 0;

    public short textBoxWidth = 0;

    public short textBoxX = 0;

    public short textBoxY = 0;

    /**
     * Shown by drawToast while toastTimer is above zero; the timer falls by one per paint, so it
     * counts frames, not milliseconds.
     */
    public String toastText = "";

    /**
     * Shown by drawScorePopup while scoreTimer is above zero, counted down per paint in the same
     * way.
     */
    public String scoreText = "";

    public int toastTimer = 0;

    public int scoreTimer = 0;

    /**
     * Flipped at the start of every paintState, so the text cursor in the login form and in name
     * entry alternates between an underscore and a space from frame to frame.
     */
    public boolean cursorOn = true;

    /**
     * Half-height of the band drawSlideIn reveals; grows by 1 per paint until it equals
     * halfHeight.
     */
    public short slideOffset = 0;

    /**
     * Used by drawLevelSign: the header bar sits markerOffset above levelSignY and the top image
     * twice that.
     */
    public int markerOffset = 40;

    /**
     * Copied from drawMenu's flag while the cache is rebuilt; it decides whether menuY is raised
     * to make room for the footer image.
     */
    public boolean showFooter = true;

    /**
     * Flipped each time drawBeam runs with an active beam; the beam lines are drawn only on frames
     * where it is true.
     */
    public boolean beamFlicker = true;

    public GameScreen(GameWorld gameWorld) {
        super(gameWorld);
        world = gameWorld;
        // Both this class's world and the inherited field of the same name are set, since the
        // field declared here hides the one in GameCanvas.
        super.world = gameWorld;
        // The canvas size at construction; sizeChanged keeps these statics current afterwards.
        screenWidth = getWidth();
        screenHeight = getHeight();

        halfWidth = getWidth() >> 1;
        halfHeight = getHeight() >> 1;
    }

    /**
     * Derives sizes from the screen and the images, so it has to run once world.images is loaded
     * and before layoutForState, drawTextPage, drawTutorial or drawHighScores read wid, hei and
     * rowHeight. Example: a 240 x 320 screen gives wid 216 and hei 176.
     */
    public final void layout() {
        wid = (short) (screenWidth * 90 / 100);
        hei = (short) (screenHeight * 55 / 100);
        arrowWidth = (byte) world.images[7].getWidth();
        world.images[7].getHeight();
        rowGap = 2;

        // margin / 3 is integer division, so the default margin 3 adds 1: a 12 px font gives
        // rowHeight 13.
        rowHeight = (byte) (getFontHeight() + margin / 3);
    }

    public final int getFontHeight() {
        return world.fontHeight;
    }

    /**
     * Width in pixels from the length alone, so every character counts as charWidth wide whatever
     * it is.
     */
    private int measureText(String s) {
        return widthOfChars(s.length());
    }

    /**
     * Spacing falls only between characters, hence the final subtraction. Example: 5 characters
     * with charWidth 6 and charSpacing 1 give 5 * 7 - 1 = 34; 0 characters give -charSpacing.
     */
    private int widthOfChars(int n) {
        return n * (world.charWidth + world.charSpacing) - world.charSpacing;
    }

    /**
     * Refreshes only the static screen sizes; wid, hei, the menu cache and the rect fields keep
     * the old sizes until layout(), layoutForState or a raised requireUpdate recompute them.
     */
    public final void sizeChanged(int newWid, int newHei) {
        screenHeight = newHei;
        screenWidth = newWid;

        halfHeight = screenHeight >> 1;
        halfWidth = screenWidth >> 1;
    }

    /**
     * Sets the shared rect fields that drawMainMenu, drawTextPage and drawHighScores draw
     * with. It has to run after layout() and before the first paint of the state.
     */
    public final void layoutForState(int state) {
        int height;
        switch (state) {

        case 2:
            // State 2: the rect is the size of images[5], centred across the screen.
            rectWid = (short) world.images[5].getWidth();
            rectHei = (short) world.images[5].getHeight();
            rectX = (short) (halfWidth - (rectWid >> 1));
            // The top sits three quarters of the way down images[4], which drawLogo centres on the
            // screen. Example: halfHeight 160 and an 80 px tall image give 160 - 40 + 60 = 180.
            rectY = (short) (halfHeight - (world.images[4].getHeight() >> 1) + world.images[4].getHeight() * 75 / 100);
            break;
        case 6:
        case 20:
        case 21:
        case 22:
            // List pages: drawTextPage takes the box's left edge from rectX, which centres a box
            // wid wide, and the scroll-bar width from rectWid.
            rectHei = (short) (getFontHeight() + (margin << 1));
            rectX = (short) (halfWidth - (wid >> 1));
            rectY = (short) (40 + rectHei + (margin << 1));
            rectWid = 5;
            break;
        // Outside levelLoading the rect fields keep whatever the previous state left in them.
        case 11:
            if (world.levelLoading) {
                rectY = (short) (screenHeight * 4 / 5);
                rectWid = (short) (screenWidth * 3 / 5);
                height = world.images[5].getHeight();
                rectHei = (short) height;
            }
            break;
        case 13:
            // State 13: a table 90% of the screen wide and 11 rows tall, one header row and ten
            // score rows, matching drawHighScores' loop.
            rectWid = (short) (screenWidth * 90 / 100);
            rectX = (short) (halfWidth - (rectWid >> 1));
            rectY = (short) (40 + (margin << 1) + rowHeight);
            rectHei = (short) (11 * rowHeight);
            break;
        }
    }

    private void drawBackground(Graphics g) {
        // Splash: a full-screen fill, then images[0] centred on the screen (anchor 3 is HCENTER |
        // VCENTER).
        fillBackground(g, 16711422);
        Image image0 = world.images[0];
        g.drawImage(image0, halfWidth, halfHeight, 3);
    }

    /**
     * loadStepCount must be at least 2, or b2 is zero and the division throws ArithmeticException. b2
     * is a byte, so loadStepCount above 255 wraps.
     */
    private void drawProgressDots(Graphics g) {
        fillBackground(g, 65793);
        drawStars(g);
        byte b2 = (byte) (world.loadStepCount >> 1);
        // Example: width 240, loadStepCount 8 gives b2 4, spacing 168 / 4 = 42 and a row 168 wide
        // starting at x 36.
        int n3 = screenWidth * 7 / 10 / b2;
        short rowWidth = (short) (n3 * b2);
        short n4 = (short) (halfWidth - (rowWidth >> 1));
        short dotY = (short) (screenHeight * 4 / 5);
        short dotX = n4;
        byte b3 = 0;
        // Runs while b3 <= b2, so b2 + 1 dots are drawn; in the example above they sit at x 36,
        // 78, 120, 162 and 204.
        while (true) {
            byte b4 = b3;
            if (b3 > b2) {
                break;
            }
            int size = 6;
            // The dot whose index equals loadStep / 2 is drawn at double size to mark the
            // current position.
            if (world.loadStep >> 1 == b4) {
                size = 12;
            }
            g.setColor(2009906);
            g.fillArc(dotX - (size >> 1), dotY - (size >> 1), size, size, 0, 360);
            dotX += n3;
            b3 = (byte) (b4 + 1);
        }
    }

    /**
     * Entry point for each frame: a level load shows only the progress dots, a pending network
     * action only its message and side icon, and otherwise world.state picks the screen.
     */
    public final void paintState(Graphics g) {
        cursorOn = !cursorOn;
        // levelLoading is tested before netBusy, so a load in progress hides any busy message.
        if (world.levelLoading) {
            drawProgressDots(g);
            return;
        }
        if (world.netBusy) {
            fillBackground(g, 65793);
            drawStars(g);
            drawWrappedText(g, world.busyMessage);
            drawSideIcons(g, -1, 3);
            return;
        }
        // A state without a case draws nothing in the switch, yet still gets the toast below.
        String[] texts;
        int textId;
        switch (world.state) {
        case 1:
            drawBackground(g);
            break;
        case 2:
            drawMainMenu(g);
            break;
        case 3:
            drawSettings(g);
            break;
        case 4:
            drawHelpMenu(g);
            break;
        case 5:
            drawMessage(g);
            break;
        case 6:
            texts = world.texts;
            textId = 8;
            drawTextPage(g, texts[textId], world.creditLines, true);
            break;
        case 11:
            drawByScreen(g);
            break;
        case 13:
            drawHighScores(g);
            break;
        case 20:
            texts = world.texts;
            textId = 16;
            drawTextPage(g, texts[textId], world.helpText, true);
            break;
        case 21:
            texts = world.texts;
            textId = 17;
            drawTextPage(g, texts[textId], world.controlsText, true);
            break;
        case 22:
            texts = world.texts;
            textId = 18;
            drawTextPage(g, texts[textId], world.onlineHelpText, false);
            break;
        case 25:
            drawLoginForm(g);
            break;
        case 26:
            fillBackground(g, 65793);
            drawStars(g);
            drawWrappedText(g, world.statusMessage);
            drawSideIcons(g, 0, -1);
            break;
        case 27:
            drawMessageBox(g, "Would you like to connect to server?");
            break;
        case 28:
            drawMessageBox(g, "This will delete saved game. Continue?");
            break;

        }
        // Drawn last so it lies on top of the screen, and only on this path: the two early returns
        // skip it and leave toastTimer unchanged.
        drawToast(g);

    }

    /**
     * Two labelled input fields inside a frame under a "Login" header, then two hint lines and
     * side icons 2 and 3.
     */
    private void drawLoginForm(Graphics g) {
        fillBackground(g, 65793);
        drawStars(g);
        byte b = margin;
        int fieldWidth = (screenWidth * 4 / 5);
        int fieldX = (halfWidth - (fieldWidth >> 1));
        int labelHeight = getFontHeight() + 1;
        int fieldHeight = getFontHeight() + b;
        // Covers two label, field and margin blocks. Example: font 12 and margin 3 give label 13,
        // field 15 and a total of 2 * 31 = 62.
        int totalHeight = 2 * (labelHeight + fieldHeight + b);
        int fontHeight = getFontHeight();

        // The block is centred on contentTop and then lifted by one more font height plus two
        // margins.
        short top = (short) (contentTop() - (totalHeight >> 1) - (fontHeight + (b << 1)));
        drawHeader(g, "Login");
        int y = top;
        drawFrame(g, halfWidth - (fieldWidth >> 1), y, fieldWidth, totalHeight);

        for (int i = 0; i < 2; ++i) {
            String s = "";
            String text = "";
            // Fields not being edited keep this fill; the active one is switched to fieldColor 255
            // below.
            int fieldColor = 65793;

            if (i == 0) {
                s = "Screen Name:";
                text = world.loginName;

                if (world.editingLoginName) {
                    // The cursor goes on whichever field editingLoginName marks as active, and only while
                    // its text is not exactly 20 characters.
                    if (text.length() != 20) {
                        text = cursorOn ? (text + "_") : (text + " ");
                    }
                    fieldColor = 255;
                }
            } else if (i == 1) {
                s = "Password:";

                // Every character but the last one is masked.
                for (int charIndex = 0; charIndex < world.loginPassword.length(); ++charIndex) {
                    // Example: the password "abc" shows as "**c", so the most recent character
                    // stays readable.
                    text = ((charIndex < world.loginPassword.length() - 1)
                            ? (text + "*")
                            : (text + world.loginPassword.charAt(charIndex)));
                }
                // The password field counts as active whenever the name field is not.
                if (!world.editingLoginName) {
                    if (text.length() != 20) {
                        text = cursorOn ? (text + "_") : (text + " ");
                    }
                    fieldColor = 255;
                }
            }
            // The label is drawn at y and its field box one label height below it.
            drawText(g, world.fontImages, s, fieldX, y, world.charSpacing, 20);
            int fieldY = y + labelHeight;

            g.setColor(16711422);
            // Three nested rectangles: a 1 px border outside the field, the field area, then
            // fieldColor inset by 1 px.
            g.fillRect(fieldX - 1, fieldY - 1, fieldWidth + 2, fieldHeight + 2);
            g.setColor(65793);
            g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
            g.setColor(fieldColor);
            g.fillRect(fieldX + 1, fieldY + 1, fieldWidth - 2, fieldHeight - 2);

            drawText(g, world.fontImages, text, fieldX + 5, fieldY + (b >> 1),
                    world.charSpacing, 20);
            // The next label starts below this field plus two margins.
            y = fieldY + (fieldHeight + (b << 1));
        }
        // The hint lines start two label heights below the last field, one font height apart.
        int hintY = y + (labelHeight << 1);
        drawText(g, world.fontImages, "LEFT: Delete char", fieldX, hintY, world.charSpacing, 20);
        drawText(g, world.fontImages, "RIGHT: Next char", fieldX, hintY + fontHeight, world.charSpacing, 20);

        drawSideIcons(g, 2, 3);
    }

    private void drawCreditsPrompt(Graphics g) {
        fillBackground(g, 65793);
        drawStars(g);

        // continuesLeft is appended as a decimal number, so 3 reads "...CREDITS: 3".
        drawMessageBox(g, new StringBuffer().append("Do you want to continue? CREDITS: ").append(world.continuesLeft).toString());

    }

    private void drawMessage(Graphics g) {
        fillBackground(g, 65793);
        drawStars(g);
        final String[] s = world.texts;
        // texts[4] is the message for state 5 and for gameState 4 in state 11.
        drawMessageBox(g, s[4]);
    }

    /**
     * A bar image under the logo with a side image, an arrow image and a key label on each side,
     * and the current item text centred in the bar.
     */
    private final void drawMainMenu(Graphics g) {
        drawLogo(g);
        Image image = world.images[5];
        g.drawImage(image, rectX, rectY, 20);

        // Left side: images[6] ends at the bar's left edge (anchor 10 is VCENTER | RIGHT), and
        // images[7], mirrored with flipX, sits one arrowWidth further out, moved by pulseStep *
        // dirX.
        drawImageRegion(g, world.images, 6, rectX, rectY + (rectHei >> 1), 10, 0);

        drawImageRegion(g, world.images, 7, rectX - arrowWidth - (pulseStep * dirX), rectY + (rectHei >> 1), 10,
                flipX);

        // The key label "4" is centred half an arrowWidth left of the bar, at the bar's vertical
        // middle.
        drawText(g, world.fontImages, "4", rectX - (arrowWidth >> 1),
                rectY + ((rectHei >> 1)) - (world.fontHeight >> 1), world.charSpacing, 17);
        // Right side mirrors the left: anchor 6 is VCENTER | LEFT at the bar's right edge, and
        // here images[6] is the mirrored one while images[7] is drawn as is.
        drawImageRegion(g, world.images, 7, (rectX + (rectWid)) + arrowWidth + (pulseStep * dirX), rectY + (rectHei >> 1), 6, 0);
        drawImageRegion(g, world.images, 6, (rectX + (rectWid)), rectY + (rectHei >> 1), 6, flipX);

        drawText(g, world.fontImages, "6", (rectX + (rectWid)) + (arrowWidth >> 1),
                rectY + ((rectHei >> 1)) - (world.fontHeight >> 1), world.charSpacing, 17);
        // blinkTimer is compared before its increment, so it counts 0 to 4 and pulseStep steps on
        // every fifth main-menu paint.
        if (blinkTimer++ == 4) {

            pulseStep = (byte) ((pulseStep + dirX) % 2);
            blinkTimer = 0;
        }

        drawText(g, world.mainMenuItems, world.mainMenuIndex, rectX + (rectWid >> 1), rectY + (rectHei >> 1) - (world.fontHeight >> 1),
                1, 465);
        drawSideIcons(g, 0, -1);
    }

    /**
     * images[4] centred on a starfield; drawMainMenu builds on it and drawSlideIn draws the same
     * image at the same spot.
     */
    private void drawLogo(Graphics g) {
        fillBackground(g, 65793);
        drawStars(g);
        Image img = world.images[4];
        g.drawImage(img, halfWidth, halfHeight, 3);
    }

    /**
     * Paints the playfield from back to front; each call covers what came before, so moving a call
     * changes what hides what.
     */
    private void drawGameplay(Graphics g) {
        fillBackground(g, 65793);
        drawBackdrop(g);

        // While showingResults is set, the level results replace the whole playfield.
        if (world.showingResults)
        {
            drawLevelResults(g);
            return;
        }

        // bossType selects the boss layer: 0 for the lead unit with rings and bars, 1 for the
        // lanes, 2 for ground tiles, units and beam.
        if (world.bossActive)
        {
            if (world.bossType == 0 && world.boss != null)
            {
                drawBoss(g);
                drawUnitRings(g);
                drawUnitBars(g);
            }

            if (world.bossType == 1 && world.cannons != null)
            {
                drawTurretStage(g);
            }

            if (world.bossType == 2)
            {
                drawTank(g);
                drawTankHazards(g);
                drawBeam(g);
            }

        }

        // Enemy shots lie under explosions, player shots, power-ups, the player and the enemies.
        drawEnemyShots(g);

        if (!world.exitingLevel)
        {
            drawExplosions(g);
        }

        drawPlayerShots(g);
        drawPowerups(g);
        drawPlayer(g);
        drawEnemies(g);
        drawStatusBar(g);
        // From wave 2 on, the score popup appears at 80% of the screen width, level with the
        // player's home row.
        if (world.waveNumber >= 2) {
            drawScorePopup(g, screenWidth * 80 / 100, world.playerHomeY - (getFontHeight() >> 1));
        }

    }

    /**
     * Second dispatch, for state 11, keyed on gameState; a gameState without a case draws nothing.
     */
    private void drawByScreen(Graphics g) {

        switch (world.gameState) {
            case 0:
                drawGameplay(g);
                break;
            case 1:
                drawPauseMenu(g);
                break;
            case 3:
            case 6:
                drawSlideIn(g);
                break;
            // Recomputes the same rectangle that layoutForState sets for the list states. State 11
            // does not set it outside levelLoading.
            case 21:
                rectHei = (short) (getFontHeight() + (margin << 1));
                rectX = (short) (halfWidth - (wid >> 1));
                rectY = (short) (40 + rectHei + (margin << 1));
                rectWid = 5;
                final String[] s = world.texts;
                drawTextPage(g, s[17], world.controlsText, true);

                break;
            case 4:
                drawMessage(g);
                break;
            case 5:
                drawLevelIntro(g);
                break;
            case 7:
                drawCreditsPrompt(g);
                break;
            case 8:
                drawTutorial(g);
                break;
        }

    }

    /**
     * The same playfield layers as drawGameplay without the status bar and score popup, with a
     * tutorial text box drawn over them.
     */
    private void drawTutorial(Graphics g) {
        fillBackground(g, 65793);
        drawBackdrop(g);
        if (world.showingResults)
        {
            drawLevelResults(g);
        } else {
            if (world.bossActive)
            {
                if (world.bossType == 0 && world.boss != null)
                {
                    drawBoss(g);
                    drawUnitRings(g);
                    drawUnitBars(g);
                }

                if (world.bossType == 1 && world.cannons != null)
                {
                    drawTurretStage(g);
                }

                if (world.bossType == 2)
                {
                    drawTank(g);
                    drawTankHazards(g);
                    drawBeam(g);
                }

            }

            drawEnemyShots(g);

            if (!world.exitingLevel)
            {
                drawExplosions(g);
            }

            drawPlayerShots(g);
            drawPowerups(g);
            drawPlayer(g);
            drawEnemies(g);
        }

        // Tutorial 5 uses the list height from layout(); every other tutorial uses a fixed 110 px.
        short height = hei;
        if (world.tutorialIndex != 5) {
            height = 110;
        }

        // The box is 200 px wide, centred across the screen and vertically around contentTop.
        final int n3 = halfWidth - 100;
        final int n4 = contentTop() - (height >> 1);

        drawHeader(g, world.stateName);

        drawFrame(g, n3, n4, 200, height);

        // On the first run the text leaves room for a 5 px scroll bar 1 px inside the box's right
        // edge; otherwise there is no bar and the text is indented 5 px more.
        if (world.isFirstRun) {
            // scrollMax is tutorialLines.length - visibleLines + 1, so tutorialLines must hold at
            // least visibleLines entries while the bar is shown.
            drawScrollBar(g, n3 + 200 - 5 - 1, n4 + margin, 5, height - (margin << 1),
                    world.scrollLine, world.tutorialLines.length
                            - world.visibleLines + 1);

            drawTextList(g, world.fontImages, world.tutorialLines, n3
                    + padding + 1, n4 + margin, 200 - (padding << 1),
                    height - (margin << 1));
        }

        else {
            drawTextList(g, world.fontImages, world.tutorialLines, n3
                    + padding + 6, n4 + margin, 200 - (padding << 1),
                    height - (margin << 1));
        }

        drawSideIcons(g, -1, 3);
    }

    private void drawSlideIn(Graphics g) {

        // Grows by one pixel per paint; the != test stops it only once it equals halfHeight.
        if (slideOffset != halfHeight) {
            slideOffset = (short) (slideOffset + 1);
        }
        if (world.gameState == 6) {
            // Only gameState 6 clips, to a band 2 * slideOffset tall centred on the screen, so the
            // logo opens out from the middle; gameState 3 shows it whole. The clip stays set for
            // the rest of this paint.
            g.setClip(0, halfHeight - slideOffset, screenWidth, slideOffset << 1);
        }
        fillBackground(g, 65793);
        drawStars(g);
        Image img = world.images[4];
        g.drawImage(img, halfWidth, halfHeight, 3);
    }

    private void drawLevelIntro(Graphics g) {
        fillBackground(g, 65793);
        drawBackdrop(g);
        drawLevelSign(g);
        g.setColor(65793);
        // Clears a strip one font height tall along the bottom edge for the prompt.
        g.fillRect(0, screenHeight - world.fontHeight, screenWidth, world.fontHeight);

        // The prompt texts[19] is shown on every other paint.
        textBlink = !textBlink;

        if (textBlink) {
            final Image[] s = world.fontImages;
            final String[] s2 = world.texts;
            drawText(g, s, s2[19], halfWidth, screenHeight - 1, 0, 33);
        }
    }

    /**
     * A marker on a vertical line: the line rises 2 * markerOffset from levelSignY, adImages[1]
     * sits on its top end, the header bar with the level name sits halfway, and images[16] hangs
     * below levelSignY.
     */
    private void drawLevelSign(Graphics g) {
        g.setColor(2009906);
        g.drawLine(halfWidth, world.levelSignY, halfWidth, world.levelSignY - (markerOffset << 1));
        g.drawImage(world.adImages[1], halfWidth, world.levelSignY - (markerOffset << 1), 33);
        StringBuffer sb = new StringBuffer();
        String[] s = world.texts;
        // level is zero-based, so level 0 is labelled 1.
        drawHeaderBar(g, sb.append(s[6]).append(" ").append(
                world.level + 1).toString(), world.levelSignY - markerOffset);
        g.drawImage(world.images[16], halfWidth, world.levelSignY, 17);
    }

    private void drawPauseMenu(Graphics g) {
        String[] strArr = world.pauseMenuItems;
        byte i = world.pauseMenuIndex;
        String[] strArr3 = world.texts;
        drawMenu(g, strArr, i, strArr3[20], false);
        // The left side icon follows the row under the cursor: row 0 shows icon 0 or 1 from
        // soundOn, row 1 the same from tutorialOn, and any other row icon 2.
        if (world.pauseMenuIndex == 0) {
            if (world.soundOn) {
                drawSideIcons(g, 0, 3);
            } else {
                drawSideIcons(g, 1, 3);
            }
        } else if (world.pauseMenuIndex == 1) {
            if (world.tutorialOn) {
                drawSideIcons(g, 0, 3);
            } else {
                drawSideIcons(g, 1, 3);
            }
        } else {
            drawSideIcons(g, 2, 3);
        }
    }

    private void drawHelpMenu(Graphics g) {
        String[] strArr = world.helpItems;
        byte b = world.helpMenuIndex;
        String[] strArr3 = world.texts;
        drawMenu(g, strArr, b, strArr3[21], false);
        drawSideIcons(g, 2, 3);
    }

    /**
     * Four layers back to front: the back images, the stars, the middle images, then the front
     * images.
     */
    private void drawBackdrop(Graphics g) {
        drawBackLayer(g);

        drawStars(g);

        drawMidLayer(g);

        drawFrontLayer(g);
    }

    private void drawStars(Graphics g) {
        for (int i = 0; i < world.starCount; i++) {
            // Each channel is the sum of two randomInt calls taken afresh on every paint, so every
            // star changes colour every frame.
            g.setColor(world.randomInt(128) + world.randomInt(88),
                    world.randomInt(128) + world.randomInt(88),
                    world.randomInt(128) + world.randomInt(88));
            // starTable rows hold x in [0] and y in [1]; each star is one pixel.
            final short n5 = world.starTable[i][0];
            final short n6 = world.starTable[i][1];
            g.fillRect(n5, n6, 1, 1);
        }
    }

    private void drawBackLayer(Graphics g) {
        byte b;
        // Rows of nebulaTable hold x in [0], y in [1] and the image index in [3]; images are drawn
        // from their top-left corner (anchor 20).
        for (byte b2 = 0; b2 < world.nebulaCount; b2 = (byte) (b + 1)) {
            b = b2;
            final Image image = world.nebulaImages[world.nebulaTable[b][3]];
            final short n = world.nebulaTable[b][0];
            final short n2 = world.nebulaTable[b][1];
            g.drawImage(image, n, n2, 20);
        }
    }

    private void drawMidLayer(Graphics g) {
        byte b;
        // asteroidTable uses the same layout as nebulaTable: x, y and the image index in [3].
        for (byte b2 = 0; b2 < world.asteroidCount; b2 = (byte) (b + 1)) {
            b = b2;
            final Image image = world.asteroidImages[world.asteroidTable[b][3]];
            final short n = world.asteroidTable[b][0];
            final short n2 = world.asteroidTable[b][1];
            g.drawImage(image, n, n2, 20);
        }
    }

    private void drawFrontLayer(Graphics g) {
        // meteoriteTable keeps x and y in [0] and [1] but its image index in column 4.
        for (int i = 0; i < world.meteoriteCount; i++) {
            final Image image = world.meteoriteImages[world.meteoriteTable[i][4]];
            final short n8 = world.meteoriteTable[i][0];
            final short n9 = world.meteoriteTable[i][1];
            g.drawImage(image, n8, n9, 20);
        }
    }

    /**
     * A filled circle centred at the player's mid-height that loses 1 px of radius per paint, with
     * an outline drawn 2 px outside it.
     */
    private void drawRing(Graphics g) {
        if (ringActive && world.player.active) {
            g.setColor(world.ringColor);

            // The test sees the value before the decrement: from 40 the circle is drawn at radii
            // 39 down to 0 over 40 paints, and the next paint ends the ring with ringRadius at -1,
            // so ringRadius has to be set again before ringActive is raised.
            if (ringRadius-- == 0) {
                ringActive = false;
                return;
            }

            g.fillArc(world.player.x - ringRadius,
                    (world.player.y - ringRadius) + (world.player.height >> 1),
                    ringRadius << 1, ringRadius << 1, 0, 360);

            g.drawArc((world.player.x - 2) - ringRadius,
                    ((world.player.y - 2) - ringRadius)
                            + (world.player.height >> 1),
                    (ringRadius << 1) + 4, (ringRadius << 1) + 4, 0, 360);
        }
    }

    /**
     * Gives a flicker while untouchable by flipping playerBlink on each paint; otherwise
     * playerBlink is cleared and the ship shows.
     */
    private void updatePlayerBlink() {
        if (world.player.untouchable) {
            playerBlink = !playerBlink;
        } else {
            playerBlink = false;
        }
    }

    private void drawShipMark(Graphics g) {
        // moveState 1 shifts the mark 1 px to the right.
        int c2 = 0;
        if (world.player.moveState == 1) {
            c2 = 1;
        }
        // During a speed boost, playerEntering or exitingLevel, the mark sits 5 px lower.
        // Outside playerEntering and exitingLevel it hides on frames where the boost icon blink or the
        // player blink is off.
        if (world.player.speedBoost || world.playerEntering || world.exitingLevel) {
            // iconBlink[1] is written by drawStatusBar, which runs after drawPlayer, so this reads
            // the previous frame's value.
            if (!(iconBlink[1] || playerBlink) || world.playerEntering || world.exitingLevel) {
                drawSpriteAt(g, 2, 1,
                        world.fxAnimFrames[1],
                        world.player.x + c2, world.player.y
                                + world.player.height + 5);
            }
        } else if (!playerBlink) {
            drawSpriteAt(g, 2, 1,
                    world.fxAnimFrames[1],
                    world.player.x + c2, world.player.y
                            + world.player.height + 1);
        }
    }

    private void drawSmallMark(Graphics g) {
        // iconBlink[2] is the blink of the status icon for type 4, so this mark flashes along with
        // it during that power-up's last three seconds.
        if (!iconBlink[2]) {
            drawSpriteAt(g, 2, 0, world.fxAnimFrames[0],
                    world.player.x - 1, world.player.y + world.player.height + 5);
        }
    }

    private void drawPlayer(Graphics g) {
        // The flash covers the whole screen for one paint, under the ring and the ship.
        if (flashActive) {
            drawFlashOverlay(g, 16711422);
        }
        drawRing(g);
        if (world.player.active) {
            updatePlayerBlink();
            drawShipMark(g);
            // The ship uses sprite slot 1, anchored at its bottom centre (drawSpriteFlip passes
            // 33) at y + height, mirrored while facingLeft.
            if (!playerBlink) {
                drawSpriteFlip(g, 1,
                        world.player.frame, world.playerAnimStep,
                        world.player.x, world.player.y + world.player.height,
                        world.facingLeft);
            }

            if (world.player.invincible) {
                drawSmallMark(g);
            }

        } else {
            // With no active player, texts[22] blinks at the player's home row while lives remain.
            textBlink = !textBlink;
            if (textBlink && world.lives > 0) {
                drawText(g,
                        world.fontImages,
                        world.texts[22],
                        halfWidth, world.playerHomeY, 0, 3);
            }
        }
    }

    private void drawEnemies(Graphics g) {
        byte b;
        // All 25 enemy slots are scanned and inactive ones are skipped.
        for (byte b2 = 0; b2 < 25; b2 = (byte) (b + 1)) {
            b = b2;
            if (world.enemies[b].active) {
                // In a type 0 boss fight the first four slots are the boss units, which shake
                // sideways while their flash timer runs.
                if (world.bossActive && world.bossType == 0 && b < 4) {
                    byte n2 = 0;
                    if (world.flashTimers[b] > 0) {
                        // randomJitter already takes one off flashTimers[b], so with the next line
                        // each shaking frame uses up two.
                        n2 = randomJitter(b, (byte) 0);
                        world.flashTimers[b]--;
                    }
                    drawSpriteAt(g, 0, world.enemies[b].frame,
                            world.enemyAnimFrames[world.enemies[b].frame],
                            world.enemies[b].x + (2 * n2),
                            world.enemies[b].y + world.enemies[b].height);

                } else {
                    drawSpriteAt(g, 0, world.enemies[b].frame,
                            world.enemyAnimFrames[world.enemies[b].frame],
                            world.enemies[b].x,
                            world.enemies[b].y + world.enemies[b].height);
                }
            }
        }
    }

    private void drawPlayerShots(Graphics g) {
        int n = 0;
        byte b;
        // Three player bullet slots.
        for (byte b2 = 0; b2 < 3; b2 = (byte) (b + 1)) {
            b = b2;
            if (world.playerBullets[b].active) {
                n = 0;
                // With a charged weapon each bullet gets an ellipse; for frame 1 the ellipse
                // starts 5 px lower and is 5 px taller.
                if (world.player.weaponCharged) {
                    g.setColor(16711680);

                    if (world.playerBullets[b].frame == 1) {
                        n = 5;
                    }

                    g.drawArc(world.playerBullets[b].x - (world.playerBullets[b].width >> 1),
                            world.playerBullets[b].y - world.playerBullets[b].height
                                    + n,
                            world.playerBullets[b].width,
                            world.playerBullets[b].height + n, 0, 360);
                }

                // Frame 2 is an animated effect sprite; any other frame number indexes
                // world.images directly and is drawn centred on the bullet.
                if (world.playerBullets[b].frame == 2) {
                    drawSpriteAt(g, 2, 4,
                            world.fxAnimFrames[4],
                            world.playerBullets[b].x,
                            world.playerBullets[b].y);
                } else {
                    g.drawImage((world.images)[world.playerBullets[b].frame],
                            world.playerBullets[b].x,
                            world.playerBullets[b].y, 3);
                }
            }
        }
    }

    private void drawEnemyShots(Graphics g) {
        // Eight enemy bullet slots, each drawn with images[3] centred on the bullet.
        for (int i = 0; i < 8; i++) {
            if (world.bullets[i].active) {
                g.drawImage(world.images[3], world.bullets[i].x, world.bullets[i].y, 3);
            }
        }
    }

    /**
     * Draws powerupImages[iconId] and its letter centred on item spawnIndex, then an ellipse matW
     * x matH whose corner lies halfScaleX left and halfScaleY above the centre, grown by pulseStep
     * on each side. Example: 6, 8, 12, 16 and pulseStep 2 give a 16 x 20 ellipse starting 8 px
     * left and 10 px above the centre.
     */
    private void drawPowerupIcon(Graphics g, byte spawnIndex, byte iconId, String label, int matColor,
            int halfScaleX, int halfScaleY, int matW, int matH) {
        g.drawImage(world.powerupImages[iconId], world.items[spawnIndex].x, world.items[spawnIndex].y, 3);
        drawText(g, world.fontImages, label, world.items[spawnIndex].x, world.items[spawnIndex].y, 0, 3);
        g.setColor(matColor);

        // On the help page (state 20) the badges are drawn without the ellipse.
        if (world.state != 20) {
            g.drawArc(((world.items[spawnIndex].x - halfScaleX) - pulseStep),
                    ((world.items[spawnIndex].y - halfScaleY) - pulseStep),
                    matW + (pulseStep << 1), matH + (pulseStep << 1), 0, 360);
        }
    }

    private void drawPowerups(Graphics g) {
        byte b;
        for (byte b2 = 0; b2 < 5; b2 = (byte) (b + 1)) {
            b = b2;
            if (world.items[b].active) {
                // kind picks the icon, letter and ellipse: 3 gives S, 0 gives F, 4 gives L and 1
                // gives B, while 2 is an animated sprite with D 2 px above its position; other
                // kinds are not drawn.
                if (world.items[b].kind == 3) {
                    drawPowerupIcon(g, b, (byte) 4,
                            "S",
                            16711680, 6, 8, 12, 16);
                } else if (world.items[b].kind == 2) {
                    drawSpriteFlip(g, 2, 2,
                            world.fxAnimFrames[2],
                            world.items[b].x, world.items[b].y, false);
                    drawText(g, world.fontImages, "D", world.items[b].x,
                            world.items[b].y - 2, 0, 33);
                } else if (world.items[b].kind == 0) {
                    drawPowerupIcon(g, b, (byte) 0,
                            "F",
                            14878799, 8, 6, 15, 12);
                } else if (world.items[b].kind == 4) {
                    drawPowerupIcon(g, b, (byte) 3,
                            "L",
                            6473229, 8, 8, 15, 15);
                } else if (world.items[b].kind == 1) {
                    drawPowerupIcon(g, b, (byte) 1,
                            "B",
                            16760064, 8, 8, 15, 15);
                }
            }
        }
        // Advanced once after all items, so every ellipse in one frame has the same size; mod 3
        // keeps it in 0 to 2 while dirX is 1.
        pulseStep = (byte) ((pulseStep + dirX) % 3);
    }

    /**
     * Vertical centre used for frames and menus. The whole sum is shifted, since >> binds looser
     * than +. Example: font 12, margin 3, screen height 320 and a 20 px skImages[5] give (40 + 12
     * + 6 + 300) >> 1 = 179.
     */
    private int contentTop() {

        return 40 + getFontHeight() + (margin << 1) + (screenHeight - world.skImages[5].getHeight()) >> 1;
    }

    /**
     * A numbered list in a frame under a header, with an arrow at the highlighted row and, when
     * flag is true, a footer image below.
     */
    private void drawMenu(Graphics g, String[] items, int highlight, String title, boolean flag) {
        fillBackground(g, 65793);
        drawStars(g);
        if (requireUpdate) {
            menuRowHeight = (short) (getFontHeight() + 10);
            menuWidth = (short) (screenWidth * 4 / 5);
            // Example: a 12 px font gives 22 px rows; with rowGap 2 and four items the frame is
            // (22 + 2) * 4 = 96 px tall.
            menuHeight = (short) ((menuRowHeight + rowGap) * items.length);
            menuX = (short) (halfWidth - (menuWidth >> 1));
            menuY = (short) (contentTop() - (menuHeight >> 1));
            showFooter = flag;
            if (showFooter) {
                // Raised by 20 px plus half the footer image so the footer fits below the frame.
                menuY -= 20 + (world.adImages[0].getHeight() >> 1);
            }
            requireUpdate = false;
        }
        drawHeader(g, title);
        short textX = (short) (menuX + 10);
        short rowY = menuY;
        // The number column is as wide as one "0" plus padding on both sides; labels start half a
        // padding after it.
        short numberWidth = (short) (measureText("0") + (padding << 1));
        drawFrame(g, menuX, menuY, menuWidth, menuHeight);

        byte b;
        for (byte b2 = 0; b2 < items.length; b2 = (byte) (b + 1)) {
            b = b2;
            // The third entry of the settings menu is greyed out.
            if (b == 2 && world.state == 3
                    && !world.hud.isLoggedIn()) {
                g.setColor(8704);
                g.fillRect(menuX, rowY + 5, menuWidth, menuRowHeight - 10);
            }
            // Rows are numbered from 1.
            drawText(g, world.fontImages, Integer.toString(b + 1),
                    textX + (numberWidth >> 1), rowY + 5, world.charSpacing, 17);

            drawText(g, world.fontImages, items[b],
                    textX + numberWidth
                            + (padding >> 1), rowY + 5,
                    world.charSpacing, 20);
            if (highlight == b) {
                // The arrow, images[7] anchored VCENTER | LEFT at the frame's left edge, sits 12
                // px below the row top and moves with pulseStep.
                drawImageRegion(g, world.images, 7,
                        menuX + (pulseStep * dirX), rowY + 10 + 2, 6, 0);
            }
            // Rows step by menuRowHeight + rowGap, the same pitch menuHeight was built from.
            rowY = (short) (rowY + menuRowHeight + rowGap);
        }
        pulseStep = (byte) ((pulseStep + dirX) % 2);
        // After the loop rowY is menuY + menuHeight, so the footer hangs 40 px below the frame,
        // anchored top-centre (17).
        short footerY = (short) (rowY + 40);
        if (flag) {
            g.drawImage(world.adImages[0], halfWidth, footerY, 17);
        }
    }

    private void drawTextPage(Graphics g, String title, String[] items, boolean scrollable) {
        fillBackground(g, 65793);
        drawStars(g);
        // The box, hei tall, is centred vertically on contentTop; its left edge is rectX from
        // layoutForState.
        int y = contentTop() - (hei >> 1);

        drawHeader(g, title);

        drawFrame(g, rectX, y, wid, hei);
        if (scrollable) {
            // The bar sits 1 px inside the box's right edge and spans its height less the margins.
            // scrollMax is items.length - visibleLines + 1, so the list must hold at least
            // visibleLines items.
            drawScrollBar(g,
                    (rectX + wid) - rectWid - 1, y + margin,
                    rectWid, hei - (margin << 1),
                    world.scrollLine, items.length
                            - world.visibleLines + 1);
            drawTextList(g, world.fontImages, items, rectX + padding, y + margin, wid - (padding << 1), hei - (margin << 1));

        } else {
            // Without a scroll bar the text moves 3 px further right.
            drawTextList(g, world.fontImages, items, rectX + padding + 3, y + margin, wid - (padding << 1), hei - (margin << 1));
        }

        drawSideIcons(g, -1, 3);
    }

    private void drawMessageBox(Graphics g, String text) {
        fillBackground(g, 65793);
        drawStars(g);
        drawWrappedText(g, text);
        // Side icon 0 on the left and icon 1 on the right.
        drawSideIcons(g, 0, 1);
    }

    private void drawWrappedText(Graphics g, String text) {
        if (isImageUpdate) {
            Image img = null;
            try {
                img = Image.createImage(screenWidth, screenHeight);
            } catch (Exception localException) {
            }
            Graphics gr = img.getGraphics();

            // The box is 80% of the screen width.
            textBoxWidth = (short) (screenWidth * 4 / 5);

            // Laid out off screen to find the number of lines.
            drawTextBlock(gr, world.fontImages, text, 0, 0, 0, textBoxWidth, screenHeight,
                    world.charSpacing, 0, 20);
            // The box is one line taller than the text, each line a font height plus 1. Example:
            // lineCount 3 and font 10 give 4 * 11 = 44 px.
            textBoxHeight = (short) ((world.lineCount + 1) * (world.fontHeight + 1));
            textBoxX = (short) (halfWidth - (textBoxWidth >> 1));
            textBoxY = (short) (halfHeight - (textBoxHeight >> 1));
        }
        drawFrame(g, textBoxX, textBoxY,
                textBoxWidth, textBoxHeight);

        g.setColor(65793);

        // The visible pass starts 1 px inside the box's left edge, at its top.
        drawTextBlock(g, world.fontImages, text, 0, textBoxX + 1, textBoxY, textBoxWidth,
                textBoxHeight,
                world.charSpacing, 0, 17);

    }

    /**
     * Turns a Graphics anchor into a top-left position, because drawText is then called with 20
     * (TOP | LEFT). Example: "ABC" with charWidth 6 and spacing 1 is 20 px wide, so HCENTER moves
     * x 10 px left.
     */
    public final void drawAlignedText(Graphics g, String str, int x, int y, int anchor) {
        final int font0Height = world.fontImages[0].getHeight();
        // BOTTOM (32) lifts the text by one glyph height, HCENTER (1) shifts it left half its
        // width, RIGHT (8) its full width, and VCENTER (2) lifts it half a glyph height.
        if ((anchor & 32) == 32) {
            y -= font0Height;
        }
        if ((anchor & 1) == 1) {
            x -= measureText(str) >> 1;
        }
        if ((anchor & 8) == 8) {
            x -= measureText(str);
        }
        if ((anchor & 2) == 2) {
            y -= font0Height >> 1;
        }
        // The clip is opened to the whole canvas first, so a clip left by drawSlideIn does not cut
        // this text.
        g.setClip(0, 0, getWidth(), getHeight());
        drawText(g, world.fontImages, str, x, y, world.charSpacing, 20);
        g.setClip(0, 0, getWidth(), getHeight());

    }

    private void drawScorePopup(Graphics g, int x, int y) {
        // The word SCORE and scoreText blink on every other paint, one font height apart;
        // scoreTimer counts down on hidden frames as well.
        if (scoreTimer > 0) {
            measureText(scoreText);
            textBlink = !textBlink;
            if (textBlink) {
                drawText(g, world.fontImages, "SCORE", x, y - getFontHeight(), 0,
                        17);
                drawText(g, world.fontImages, scoreText, x, y, 0, 17);
            }
            scoreTimer--;
        }
    }

    /**
     * Marks the corners of a matW x matH box centred on (matX1, matY) with small L shapes: each
     * corner gets a 1 px horizontal and a 1 px vertical stroke pointing inward.
     */
    private static void drawCornerBrackets(Graphics g, int matX1, int matY, int matW, int matH) {
        // Example: centre 54 and width 11 give a left edge at 49 and a right edge at 60.
        int x = matX1 - (matW >> 1);
        int y = matY - (matH >> 1);
        g.setColor(16711422);
        g.drawLine(x, y, x + 1, y);
        g.drawLine(x, y, x, y + 1);
        g.drawLine((x + matW), y, (x + matW) - 1, y);
        g.drawLine((x + matW), y, (x + matW), y + 1);
        g.drawLine(x, (y + matH), x + 1, y + matH);
        g.drawLine(x, (y + matH), x, (y + matH) - 1);
        g.drawLine((x + matW), y + matH, (x + matW) - 1,
                y + matH);
        g.drawLine((x + matW), y + matH, (x + matW), (y + matH) - 1);
    }

    private void drawFlashOverlay(Graphics g, int matColor) {
        fillBackground(g, matColor);
        flashActive = false;
    }

    /**
     * Draws a tiled border of images 8, 9 and 10 around the box, then fills the box with the
     * colour set first.
     */
    private void drawFrame(Graphics g, int matX, int matY, int matW, int matH) {
        int n3 = 0;
        g.setColor(2009906);
        g.drawImage(world.images[8], matX, matY, 20);
        n3 = (world.images[9].getWidth());
        // The top edge hangs 15 px above the box and the bottom edge 15 px below it; the side
        // edges lie 10 px outside left and right.
        int maxCol = (matY) - 10 - 5;
        int maxRow = ((matY + matH) + 10 + 5);
        // Tiles repeat while a whole tile still fits; the extra tile anchored to the right edge
        // (24, 40) closes any gap. Example: width 200 and 32 px tiles give tiles at offsets 0 to
        // 160 and one more ending at 200. Bottom tiles are flipped with flipY and anchored BOTTOM
        // | LEFT (36).
        for (int i4 = matX; i4 + n3 <= matX + matW; i4 += n3) {
            g.drawImage(world.images[9], i4, maxCol, 20);
            drawImageRegion(g, world.images, 9,
                    i4, maxRow, 36, flipY);
        }
        g.drawImage(world.images[9], (matX + matW), maxCol, 24);
        drawImageRegion(g, world.images, 9, (matX + matW), maxRow, 40, flipY);
        n3 = (world.images[10].getHeight());
        int i5 = (matX) - 10;
        int i6 = (matX + matW) + 10;
        // The sides repeat images[10] the same way, mirrored with flipX on the left and anchored
        // to the outer left and right edges.
        for (int i4 = matY; i4 + n3 <= matY + matH; i4 += n3) {
            drawImageRegion(g, world.images, 10, i5, i4, 20,
                    flipX);
            drawImageRegion(g, world.images, 10, i6, i4, 24, 0);
        }
        drawImageRegion(g, world.images, 10, i5,
                (matY + matH), 36, flipX);
        drawImageRegion(g, world.images, 10, i6,
                (matY + matH), 40, 0);
        // Corners use images[8]: the top ones through drawImageFrame, the bottom ones flipped with
        // flipY, and the bottom right with flipX | flipY (TRANS_ROT180).
        drawImageFrame(g, world.images, 8, i5, maxCol, 20,
                false);
        drawImageRegion(g, world.images, 8, i5, maxRow, 36,
                flipY);
        drawImageFrame(g, world.images, 8, i6, maxCol, 24,
                true);
        drawImageRegion(g, world.images, 8, i6, maxRow, 40,
                flipX | flipY);
        // The fill comes last, inside the border.
        g.fillRect(matX, matY, matW, matH);
    }

    private void drawTextList(Graphics g, Image[] images, String[] strs, int matX, int matY, int matW, int matH) {

        // visibleLines is worked out once per pending layout as the number of whole font-height
        // lines in matH. Example: matH 170 and a 12 px font give 14.
        if (world.listLayoutPending) {
            world.visibleLines = (byte) (matH / getFontHeight());
            world.listLayoutPending = false;
        }

        g.setColor(16711422);

        // The window starts at scrollLine. It is cut short by the end of the array, so the last
        // page can hold fewer lines. scrollLine is a byte, so lists stop at index 127.
        for (byte b = world.scrollLine; b < Math.min(
                world.scrollLine + world.visibleLines,
                strs.length); b++) {
            // The help text gets its item badges beside certain lines.
            if (world.state == 20) {
                // These writes move the shared world.items slots 0 to 4, the same slots
                // drawPowerups reads, to just below the matching line, with the badge centred 8 px
                // left of the screen centre.
                if (b == 26) {
                    world.items[3].x = (short) (halfWidth - 8);
                    world.items[3].y = (short) ((matY + ((b - world.scrollLine) * world
                            .fontHeight)) + world.fontHeight + 5);
                    drawPowerupIcon(g, (byte) 3, (byte) 4, "S",
                            16711680, 6, 8, 12, 16);
                } else if (b == 32) {
                    world.items[2].x = (short) (halfWidth - 8);
                    world.items[2].y = (short) ((matY + ((b - world.scrollLine) * world
                            .fontHeight)) + world.fontHeight + 5);
                    drawPowerupIcon(g, (byte) 2, (byte) 2, "D",
                            255, 8, 8, 15, 15);
                } else if (b == 37) {
                    world.items[1].x = (short) (halfWidth - 8);
                    world.items[1].y = (short) ((matY + ((b - world.scrollLine) * world
                            .fontHeight)) + world.fontHeight + 5);
                    drawPowerupIcon(g, (byte) 1, (byte) 1, "B",
                            16760064, 8, 8, 15, 15);
                } else if (b == 42) {
                    world.items[0].x = (short) (halfWidth - 8);
                    world.items[0].y = (short) ((matY + ((b - world.scrollLine) * world
                            .fontHeight)) + world.fontHeight + 5);
                    drawPowerupIcon(g, (byte) 0, (byte) 0, "F",
                            14878799, 8, 6, 15, 12);
                } else if (b == 48) {
                    world.items[4].x = (short) (halfWidth - 8);
                    world.items[4].y = (short) ((matY + ((b - world.scrollLine) * world
                            .fontHeight)) + world.fontHeight + 5);
                    drawPowerupIcon(g, (byte) 4, (byte) 3, "L",
                            6473229, 8, 8, 15, 15);
                }
            }
            // Line b goes (b - scrollLine) font heights below matY, centred 3 px left of the
            // area's middle.
            drawText(g, images, strs[b], matX + (matW >> 1) - 3, matY
                    + ((b - world.scrollLine) * world.fontHeight), world.charSpacing, 17);
        }
    }

    /**
     * Draws a whole image through drawRegion so that a Sprite transform such as flipX or flipY and
     * an anchor apply; transform 0 leaves it unchanged.
     */
    private static void drawImageRegion(Graphics g, Image images[], int frame, int matX,
            int matY, int anchor, int transform) {
        g.drawRegion(images[frame], 0, 0, images[frame].getWidth(), images[frame].getHeight(), transform, matX, matY, anchor);
    }

    /**
     * timerStarts is indexed by type itself, while powerUpDurations, iconBlink and the icon image use type -
     * 2. Example: a power-up lasting 10000 ms starts blinking 7000 ms after timerStarts was stamped.
     */
    private void drawStatusIcon(Graphics g, byte type, String text, int matX, int matY) {
        // Blinks during the last three seconds of the power-up.
        if (System.currentTimeMillis() - world.timerStarts[type] > world.powerUpDurations[type - 2] - 3000L) {
            iconBlink[type - 2] = !iconBlink[type - 2];
        } else {
            iconBlink[type - 2] = false;
        }

        if (!iconBlink[type - 2]) {
            // Types 2, 3 and 4 use images 12, 13 and 14, with the letter 1 px up and left of the
            // icon centre.
            g.drawImage(world.images[(type - 2) + 12], matX, matY, 3);
            drawText(g, world.fontImages, text, matX - 1, matY - 1, 0, 3);
        }
    }

    /**
     * Header bar at y 40, the height that contentTop and layoutForState leave room for.
     */
    private void drawHeader(Graphics g, String str) {
        drawHeaderBar(g, str, 40);
    }

    /**
     * images[5] and the text are both centred on (halfWidth, matY).
     */
    private void drawHeaderBar(Graphics g, String text, int matY) {
        g.drawImage(world.images[5], halfWidth, matY, 3);
        drawText(g, world.fontImages, text, halfWidth, matY, 0, 3);
    }

    /**
     * -1 leaves a side empty; any other value indexes skImages. Icons sit 13 px in from each side
     * at the bottom of the screen.
     */
    private void drawSideIcons(Graphics g, int leftIndex, int rightIndex)
    {
        if (leftIndex != -1) {
            drawSideIcon(g, 13, screenHeight, leftIndex);
        }
        if (rightIndex != -1) {
            drawSideIcon(g, (screenWidth) - 13, screenHeight, rightIndex);
        }
    }

    /**
     * skImages[5] is the backing, anchored bottom-centre (33) at (matX, matY); the icon is centred
     * half the backing's height above matY.
     */
    private void drawSideIcon(Graphics g, int matX, int matY, int iconIndex)
    {
        int n = world.skImages[5].getHeight();
        g.drawImage(world.skImages[5], matX, matY, 33);

        g.drawImage(world.skImages[iconIndex], matX, matY - (n >> 1), 3);
    }

    /**
     * Bottom status bar; the x positions 19, 38, 57, 126 and 186 are fixed pixels that do not
     * scale with screenWidth, while the y values hang from the bottom edge.
     */
    private void drawStatusBar(Graphics g) {
        final short iconY = (short) (screenHeight - 14);
        final short bracketY = (short) (screenHeight - 32);
        final short livesY = (short) (screenHeight - 11);
        final short nameX = (short) (halfWidth);
        final short nameY = (short) (screenHeight - 33);
        final short levelY = (short) (screenHeight - 12);
        g.drawImage(world.images[11], halfWidth, screenHeight, 33);
        // Example: shotColor 2 centres the brackets at x 54.
        drawCornerBrackets(g, 18 + world.shotColor * 18, bracketY, 11, 7);
        // Power-up icons sit in fixed slots: F at 19, B at 38 and D at 57; the S icon for a
        // charged weapon shares x 19 with F and does not blink.
        if (world.player.shielded) {
            drawStatusIcon(g, (byte) 2, "F",
                    19, iconY);
        }
        if (world.player.weaponCharged) {
            g.drawImage(world.images[15], 19,
                    iconY, 3);
            drawText(g, world.fontImages, "S", 18, iconY - 1, 0, 3);
        }
        if (world.player.speedBoost && !world.exitingLevel) {
            drawStatusIcon(g, (byte) 3, "B",
                    38, iconY);
        }
        if (world.player.invincible) {
            drawStatusIcon(g, (byte) 4, "D",
                    57, iconY);
        }
        StringBuffer temp = new StringBuffer().append(":");
        // Lives as ":" followed by the count, such as ":3".
        drawText(g, world.fontImages, temp.append(world.lives).toString(), 126, livesY, 0, 3);
        drawText(g, world.fontImages, world.totalScoreText, nameX, nameY, 0, 3);
        String str = (new StringBuffer()).append(" ").append(
                world.level + 1).toString();

        // skImages[4] on its backing, 15 px from the right edge and 3 px above the bottom.
        drawSideIcon(g, screenWidth
                - 15, screenHeight - 3, 4);

        // The level text carries a leading space except at level index 9: index 4 reads "LVL 5",
        // index 9 reads "LVL10".
        if (world.level == 9) {
            str = (new StringBuffer()).append("").append(
                    world.level + 1).toString();
        }

        drawText(g, world.fontImages, (new StringBuffer()).append("LVL")
                .append(str).toString(), 186, levelY, 0, 3);
    }

    private void drawSettings(Graphics g) {
        String[] strArr = world.optionsMenuItems;
        byte b = world.optionsMenuIndex;
        String[] strArr3 = world.texts;
        // Same row-dependent side icons as drawPauseMenu, but the menu is drawn with its footer
        // image.
        drawMenu(g, strArr, b, strArr3[13], true);
        if (world.optionsMenuIndex == 0) {

            if (world.soundOn) {
                drawSideIcons(g, 0, 3);
            } else {
                drawSideIcons(g, 1, 3);
            }
        } else if (world.optionsMenuIndex == 1) {
            if (world.tutorialOn) {
                drawSideIcons(g, 0, 3);
            } else {
                drawSideIcons(g, 1, 3);
            }
        } else {
            drawSideIcons(g, 2, 3);
        }
    }

    private void drawExplosions(Graphics g) {
        int n8 = 0;
        // 30 slots, each with its own frame counter in explosionFrames.
        for (byte b = 0; b < 30; b = (byte) (b + 1)) {
            if (world.explosions[b].active) {
                // Slots 0 to 24 are enemies, slot 25 follows playerHomeY, and slots 26 to 29 use their
                // own position. A type outside 0 to 2 keeps the previous slot's frame.
                if (b < 25) {

                    // During a type 2 boss fight, slots below 20 follow the balloon's kind and
                    // slots 20 to 24 use animation 8.
                    if (world.bossType == 2 && world.bossActive) {
                        if (b >= 20) {
                            n8 = 8;
                        } else {
                            if (world.balloons[b].kind == 1) {
                                n8 = 8;
                            }
                            if (world.balloons[b].kind == 2) {
                                n8 = 10;
                            }
                            if (world.balloons[b].kind == 0) {
                                n8 = 9;
                            }
                        }
                    } else {
                        // Otherwise the enemy's kind picks the animation: 1 gives 8, 2 gives 10
                        // and 0 gives 9.
                        if (world.enemies[b].kind == 1) {
                            n8 = 8;
                        }
                        if (world.enemies[b].kind == 2) {
                            n8 = 10;
                        }
                        if (world.enemies[b].kind == 0) {
                            n8 = 9;
                        }
                    }

                    drawSpriteAt(g, 0, n8, world.explosionFrames[b], world.explosions[b].x, world.explosions[b].y + world.enemies[b].height);
                } else if (b == 25) {

                    // Slot 25 uses sprite slot 2, animation 3, anchored top-centre (17) half the
                    // player's height below playerHomeY; only its x comes from the explosion.
                    drawSpriteFrame(g, 2, 3, world.explosionFrames[b], world.explosions[b].x, world.playerHomeY + (world.player.height >> 1), false, 17);
                } else {

                    drawSpriteFrame(g, 2, 3, world.explosionFrames[b], world.explosions[b].x, world.explosions[b].y, false, 17);
                }
            }
        }
    }

    private void drawLevelResults(Graphics g)
    {

        // Rows start at twice uiHeight; the lines sit 0, 2, 3, 5, 6 and 8 font heights below that.
        int offset = world.uiHeight << 1;

        String levelWord = world.texts[6].toUpperCase();
        String firstSuffix = world.texts[25].toUpperCase();
        String secondSuffix = world.texts[24].toUpperCase();
        String otherWord = world.texts[23].toUpperCase();

        // Example: level 0 gives texts[6], " 1 " and texts[25], the texts upper-cased.
        String yourStats = levelWord + " " + (world.level + 1) + " " + firstSuffix;
        drawText(g, world.fontImages, yourStats, halfWidth, offset, 0, 17);

        String levelLine = levelWord + " " + secondSuffix;
        drawText(g, world.fontImages, levelLine, halfWidth, offset + (world.fontHeight << 1), 0, 17);

        drawText(g, world.fontImages, world.levelScoreText, halfWidth, offset + (world.fontHeight << 1) + world.fontHeight, 0, 17);

        String otherLine = otherWord + " " + secondSuffix;
        drawText(g, world.fontImages, otherLine, halfWidth, offset + (world.fontHeight * 5), 0, 17);

        drawText(g, world.fontImages, world.totalScoreText, halfWidth, offset + (world.fontHeight * 5) + world.fontHeight, 0, 17);

        textBlink = !textBlink;
        if (textBlink) {
            String prompt = world.texts[22];
            drawText(g, world.fontImages, prompt, halfWidth, offset + (world.fontHeight * 7) + world.fontHeight, 0, 17);
        }

    }

    private void drawBoss(Graphics g) {
        byte n = 0;
        // An inactive boss draws nothing, health bar included.
        if (world.boss.active) {
            if (world.flashTimers[0] > 0) {
                n = randomJitter((byte) 0, (byte) 0);
                world.flashTimers[0]--;
            }
            // The jitter moves the boss vertically by 2 * n; as in drawEnemies, timer 0 loses two
            // per shaking frame, one here and one in randomJitter.
            drawSpriteAt(g, 0, world.boss.frame, world.bossAnimFrame,
                    world.boss.x, world.boss.y + world.boss.height + (2 * n));

            // Two ellipses 1 px apart around the boss, both grown by pulseStep.
            if (world.boss.shielded) {
                g.setColor(15192117);
                g.drawArc(world.boss.x - (world.boss.width >> 1) - 3 - pulseStep, world.boss.y - 4 - pulseStep,
                        world.boss.width + 5 + (pulseStep << 1),
                        world.boss.height + 5 + (pulseStep << 1), 0, 360);
                g.setColor(16111372);
                g.drawArc(world.boss.x - (world.boss.width >> 1) - 4 - pulseStep, world.boss.y - 5 - pulseStep,
                        world.boss.width + 7 + (pulseStep << 1),
                        world.boss.height + 7 + (pulseStep << 1), 0, 360);
            }

            // This step adds 1 rather than dirX, mod 3, on the same pulseStep that drawPowerups
            // steps again later in the frame.
            pulseStep = (byte) ((pulseStep + 1) % 3);
            if (world.boss.active && world.boss.showBar) {
                g.setColor(16711422);
                // The outline's left edge is halfWidth minus the boss width; it is 100 px wide and
                // 3 tall, and the fill runs 2 px tall inside it.
                g.drawRect(halfWidth - world.boss.width,
                        world.boss.y - 5, 100, 3);

                // The outline is 100 px wide and the fill is bossHealth - 1 px. Example: bossHealth 50 fills
                // 49 px, and below 30 the fill colour changes.
                g.setColor((world.bossHealth < 30) ? 16711680 : 2009906);
                g.fillRect(halfWidth - world.boss.width + 1,
                        world.boss.y - 4,
                        world.bossHealth - 1, 2);
            }
        }
    }

    private void drawUnitRings(Graphics g) {
        byte b;
        // The same double ring as the boss shield, around each shielded unit in enemy slots 0 to
        // 3.
        for (byte b2 = 0; b2 < 4; b2 = (byte) (b + 1)) {
            b = b2;
            if (world.enemies[b].shielded) {
                g.setColor(15192117);
                g.drawArc(world.enemies[b].x - (world.enemies[b].width >> 1) - 3 - pulseStep,
                        world.enemies[b].y - (world.enemies[b].height >> 1) + 1 - pulseStep,
                        world.enemies[b].width + 6 + (pulseStep << 1),
                        world.enemies[b].height + 6 + (pulseStep << 1), 0, 360);

                g.setColor(16111372);
                g.drawArc(world.enemies[b].x - (world.enemies[b].width >> 1) - 4 - pulseStep,
                        world.enemies[b].y - (world.enemies[b].height >> 1) - pulseStep,
                        world.enemies[b].width + 8 + (pulseStep << 1),
                        world.enemies[b].height + 8 + (pulseStep << 1), 0, 360);
            }
        }
    }

    private void drawUnitBars(Graphics g) {
        byte b;
        for (byte b2 = 0; b2 < 4; b2 = (byte) (b + 1)) {
            b = b2;
            if (world.enemies[b].showBar && world.enemies[b].active) {
                g.setColor(16711422);
                g.drawRect(world.enemies[b].x - (world.enemies[b].width >> 1),
                        world.enemies[b].y - (world.enemies[b].height >> 1), world.enemies[b].width, 3);

                // The fill colour changes once unitHealth drops below 1.
                g.setColor((world.unitHealth[b] < 1) ? 16711680 : 65297);

                // Example: a 24 px wide unit with unitHealth 2 gets (2 + 1) * 6 + 2 = 20 px of bar.
                g.fillRect((world.enemies[b].x - (world.enemies[b].width >> 1)) + 1,
                        (world.enemies[b].y - (world.enemies[b].height >> 1)) + 1,
                        (world.unitHealth[b] + 1)
                                * (world.enemies[b].width / 4) + 2,
                        2);
            }
        }
    }

    /**
     * Three base images (images[17]) at x 25, halfWidth and screenWidth - 25 on turretBaseY, plus
     * images[18] at fixed x 72 and 167; each base shakes with its own flash timer and everything
     * is lifted by sceneLift.
     */
    private void drawTurretStage(Graphics g) {
        int height3 = (world.turretBaseY - 2);

        int height4 = halfWidth;

        int n3 = (screenWidth - 25);

        g.drawImage(world.images[18], 72,
                height3 - world.sceneLift, 3);

        g.drawImage(world.images[18], 167,
                height3 - world.sceneLift, 3);

        byte jitter = randomJitter((byte) 0, (byte) 0);

        g.drawImage(world.images[17], (25 + (1 * jitter)),
                world.turretBaseY - world.sceneLift, 3);

        drawTickMarks(g, 23, (15 + (2 * jitter))
                - world.sceneLift, 28, (15 + (2 * jitter))
                - world.sceneLift);

        byte b;
        // The middle base uses timer 1 and falls back to timer 2 when timer 1 gives 0, so either
        // timer can shake it.
        if ((b = randomJitter((byte) 1, jitter)) == 0) {
            b = randomJitter((byte) 2, b);
        }

        g.drawImage(world.images[17], height4
                + (1 * b), world.turretBaseY - world.sceneLift, 3);

        drawTickMarks(g, height4 - 2, ((15 + (3 * b))
                - world.sceneLift), height4 + 3, ((15 + (3 * b))
                - world.sceneLift));

        // The right base uses timer 3.
        b = randomJitter((byte) 3, b);

        g.drawImage(world.images[17], n3
                + (b * 1), world.turretBaseY - world.sceneLift, 3);

        drawTickMarks(g, n3 - 2, ((15 + (1 * b))
                - world.sceneLift), n3 + 3, ((15 + (1 * b))
                - world.sceneLift));

        // Four cannons, each drawn centred from world.images by its frame number.
        for (b = 0; b < 4; b = (byte) (b + 1)) {
            if (world.cannons[b].active) {
                g.drawImage(world.images[world.cannons[b].frame],
                        world.cannons[b].x, world.cannons[b].y
                                - world.sceneLift, 3);
            }
        }

        // No health bar while allTurretsIdle() holds.
        if (world.allTurretsIdle()) {
            return;
        }

        // The byte sum wraps once the four turretHealth values total more than 127.
        byte n8 = (byte) (world.turretHealth[0] + world.turretHealth[1] + world.turretHealth[2] + world.turretHealth[3]);
        // The outline is turretStartHealth * 4 px wide. The byte cast wraps from turretStartHealth 32 on.
        byte n9 = (byte) (world.turretStartHealth << 2);

        g.setColor((n8 < 30) ? 16711680 : 2009906);

        // The fill is one pixel per point of combined turret health under an outline centred on
        // the screen. Example: four turrets at a start health of 20 give an 80 px outline filled
        // 80 px at full health.
        g.fillRect(halfWidth - (n9 >> 1), (4 - world.sceneLift),
                n8, 3);

        g.setColor(16711422);

        g.drawRect(halfWidth - (n9 >> 1), (4 - world.sceneLift),
                n9, 3);
    }

    /**
     * Two dark 2 x 3 px blocks.
     */
    private static void drawTickMarks(Graphics g, int matX1, int matY1, int matX2, int matY2) {
        g.setColor(65793);

        g.fillRect(matX1, matY1, 2, 3);

        g.fillRect(matX2, matY2, 2, 3);
    }

    private void drawTank(Graphics g) {
        int n4 = world.images[17].getWidth();
        byte n2 = randomJitter((byte) 0, (byte) 0);
        if (world.tank == null) {
            return;
        }
        // The fill above the ground strip is painted only while sceneLift is 0.
        if (world.sceneLift == 0) {
            g.setColor(10734847);
            g.fillRect(0, 0, screenWidth,
                    world.images[17].getHeight() - 15);
        }

        // Five copies of images[17] side by side from x 0, each anchored top-centre at n4 / 2 + k
        // * n4, shaken together by n2.
        g.drawImage(world.images[17], (n4 >> 1)
                + (1 * n2), 0 - world.sceneLift, 17);
        g.drawImage(world.images[17],
                ((n4 >> 1) + n4) + (1 * n2), 0 - world.sceneLift, 17);
        g.drawImage(world.images[17], ((n4 >> 1)
                + (n4 * 2)) + (1 * n2), 0 - world.sceneLift, 17);
        g.drawImage(world.images[17], ((n4 >> 1)
                + (n4 * 3)) + (1 * n2), 0 - world.sceneLift, 17);
        g.drawImage(world.images[17], ((n4 >> 1)
                + (n4 * 4)) + (1 * n2), 0 - world.sceneLift, 17);
        // Decor sprites at fixed offsets from both screen edges, each with its own multiple of the
        // jitter.
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[0],
                30 + (2 * n2), 20 - world.sceneLift);
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[2],
                (screenWidth) - 30,
                20 + (3 * n2) - world.sceneLift);
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[2],
                10, 30 + (3 * n2) - world.sceneLift);
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[1],
                (screenWidth) - 10 + (3 * n2),
                30 - world.sceneLift);
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[2],
                50 + (3 * n2), 30 - world.sceneLift);
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[0],
                (screenWidth) - 50,
                30 + (2 * n2) - world.sceneLift);
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[1],
                30, 40 + (3 * n2) - world.sceneLift);
        drawSpriteAt(g, 0, 4, world.decorAnimFrames[2],
                (screenWidth) - 30 + (3 * n2),
                40 - world.sceneLift);
        // The tank moves by n2 on both axes.
        drawSpriteAt(g, 0, world.tank.frame,
                world.tankAnimFrame, world.tank.x +
                        (1 * n2),
                world.tank.y + (1 * n2) - world.sceneLift);
        if (!world.tank.showBar
                || !world.tank.active) {
            return;
        }
        byte n3;
        // The bar outline is 100 px, so tankHealth 200 fills it. Below 30 px the fill colour
        // changes.
        g.setColor(((n3 = (byte) (world.tankHealth / 2)) < 30) ? 16711680 : 2009906);

        g.fillRect(halfWidth - 50, (4 - world.sceneLift),
                n3, 3);

        g.setColor(16711422);
        g.drawRect(halfWidth - 50, (4 - world.sceneLift),
                100, 3);
    }

    private void drawTankHazards(Graphics g) {
        byte b;
        // 20 slots each of balloons, bombs and missiles; balloons are shown only while sceneLift
        // is 0.
        for (byte b2 = 0; b2 < 20; b2 = (byte) (b + 1)) {
            b = b2;
            if (world.balloons[b].active
                    && world.sceneLift == 0
                    && world.balloons != null) {
                drawSpriteAt(g, 0,
                        world.balloons[b].frame,
                        world.enemyAnimFrames[world.balloons[b].frame],
                        world.balloons[b].x,
                        world.balloons[b].y + world.balloons[b].height);
            }
            if (world.bombs[b].active && world.bombs != null) {
                g.drawImage((world.images)[world.bombs[b].frame],
                        world.bombs[b].x, world.bombs[b].y, 3);
            }
            if (world.missiles[b].active && world.missiles != null) {
                g.drawImage((world.images)[world.missiles[b].frame],
                        world.missiles[b].x, world.missiles[b].y, 3);
            }
        }
    }

    private void drawBeam(Graphics g) {
        if (world.beam.active) {
            g.setColor(16711680);
            // The beam is drawn on every other frame. Its loop counter is a byte, so beam width /
            // 2 must stay below 128.
            beamFlicker = (!beamFlicker);
            final boolean beamFlicker = this.beamFlicker;

            if (beamFlicker) {
                // One line per column from -5 to width / 2 - 1, each from just above the tank to
                // 50 px below the beam position, which fans the lines out.
                for (byte b2 = -5; b2 < (world.beam.width >> 1); ++b2) {
                    g.drawLine(world.tank.x + 2 + b2, world.tank.y - (world.tank.height >> 1) - 7, world.beam.x + b2, world.beam.y + 0x32);
                }
            }
        }
    }

    /**
     * Returns a shake offset for one flash timer and counts that timer down. Example: timer 4
     * gives -randomInt(2), since even timers negate, and leaves 3; timer 3 gives +randomInt(2) and
     * leaves 2; timer 0 gives 0.
     */
    private byte randomJitter(byte timerIdx, byte nPrevious) {
        if (world.flashTimers[timerIdx] > 0)
        {
            nPrevious = ((byte) world.randomInt(2));
            if (world.flashTimers[timerIdx] % 2 == 0) {
                nPrevious = ((byte) (nPrevious * -1));
            }
            world.flashTimers[timerIdx]--;
        }
        else {
            nPrevious = 0;
        }
        return nPrevious;
    }

    public final void showNotify() {
    }

    /**
     * When the canvas is hidden mid-play (state 11, gameState 0), the pause menu is prepared with
     * row 0 selected and changeState(1) is called; in any other state nothing happens.
     */
    public final void hideNotify() {
        if (world.state == 11 && world.gameState == 0) {
            world.initPauseMenu();
            world.pauseMenuIndex = 0;
            world.changeState((byte) 1);
        }
    }

    public final void keyReleased(int key)
    {
        super.keyReleased(key);
        // Any key release during state 11 resets the player, except while exitingLevel.
        if (world.state == 11
                && !world.exitingLevel)
        {
            world.resetPlayer();
        }
    }

    /**
     * On the scrollable pages (states 6, 20, 21 and 22, and state 11 in gameState 21 or 8) a held
     * up key (NUM2 or KEY_UP) or down key (NUM8 or KEY_DOWN) is replayed through keyPressed so the
     * list keeps scrolling; other keys do not repeat.
     */
    public final void keyRepeated(int aKeyCode) {
        if (world.state == 11 && world.gameState == 21
                || world.state == 21
                || world.state == 20
                || world.state == 22 || world.state == 6
                || world.state == 11 && world.gameState == 8) {
            if (aKeyCode == KEY_NUM2 || aKeyCode == Keys.KEY_UP) {
                keyPressed(aKeyCode);
            } else {
                if (aKeyCode == KEY_NUM8 || aKeyCode == Keys.KEY_DOWN) {
                    keyPressed((aKeyCode));
                }
            }
        }
    }

    /**
     * scrollMax is the number of scroll positions and must be above zero, or the division throws
     * ArithmeticException.
     */
    private static void drawScrollBar(Graphics g, int x, int y, int width, int height, int scrollPos, int scrollMax) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(16448250);
        g.drawRect(x, y, width, height);
        g.setColor(11184810);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(192, 192, 192);
        // Example: a 170 px track, scrollPos 6 and scrollMax 24 put the thumb 166 * 6 / 24 = 41 px down
        // the track, and make it 4 + 166 / 24 = 10 px tall.
        g.fillRect(x + 1, y + 1 + ((height - 4) * scrollPos / scrollMax), width - 1, 4 + ((height - 4) / scrollMax));
    }

    /**
     * Unmirrored sprite anchored bottom-centre.
     */
    private void drawSpriteAt(Graphics g, int slot, int anim, int animStep, int x, int y)
    {
        drawSpriteFlip(g, slot, anim, animStep, x, y, false);
    }

    /**
     * Lets the caller choose both mirroring and the anchor.
     */
    private void drawSpriteFrame(Graphics g, int slot, int anim, int animStep, int x, int y,
            boolean mirror, int anchor)
    {
        drawSpriteCore(g, slot, anim, animStep, x, y, mirror, null, anchor);

    }

    /**
     * The anchor is fixed at 33, BOTTOM | HCENTER.
     */
    private void drawSpriteFlip(Graphics g, int slot, int anim, int animStep, int x, int y,
            boolean mirror)
    {
        drawSpriteCore(g, slot, anim, animStep, x, y, mirror, null, 33);
    }

    /**
     * Draws one animation frame as a set of parts. animTables picks the frame for this slot,
     * animation and step, and partSets lists the parts it uses.
     */
    private void drawSpriteCore(Graphics g, int slot, int anim, int animStep, int x, int y,
            boolean mirror, Image[] sourceImages, int anchor)
    {
        byte[] frameIds = (world.animTables)[slot][anim];
        short[] indices = world.partSets[slot][frameIds[animStep]];
        for (int i = 0; i < indices.length; i++) {
            // Each part packs its image index and x and y offsets into one int.
            int data = (world.packedParts)[slot][indices[i]];
            // Bits 16 to 23 give the image index; bits 8 to 15 and 0 to 7 are cast to byte, so
            // offsets run from -128 to 127. Example: 0x0203FE gives image 2, dx 3 and dy -2.
            int frameIdx = data >> 16 & 0xFF;
            byte dx = (byte) (data >> 8 & 0xFF);
            byte dy = (byte) (data & 0xFF);

            // A non-null sourceImages is used only where it has an entry for this part;
            // otherwise spriteImages for the action supplies the image.
            Image imageSrc = (sourceImages != null && sourceImages[frameIdx] != null ? sourceImages
                    : world.spriteImages[slot])[frameIdx];
            // Mirrored parts always come from spriteImages and add dx instead of subtracting it.
            // Images of even width move one more pixel so the mirrored part stays centred like the
            // unmirrored one.
            if (mirror) {
                if (world.spriteImages[slot][frameIdx].getWidth() % 2 == 0) {
                    ++dx;
                }
                g.drawRegion(world.spriteImages[slot][frameIdx], 0, 0, world.spriteImages[slot][frameIdx]
                        .getWidth(), world.spriteImages[slot][frameIdx].getHeight(), flipX, x
                        + dx, y - dy, anchor);
            } else {
                // Unmirrored parts are placed at x - dx and y - dy.
                g.drawImage(imageSrc, x - dx, y - dy,
                        anchor);
            }
        }
    }

    /**
     * Splits text into lines that fit width: a word joins the current line unless line width plus
     * word width would reach width, and a word starting with a newline forces a break and loses
     * the newline. Example: width 60, charWidth 6, charSpacing 1 and spacing 0: "AB" is 13 px, 19
     * with its space; three such words reach 57 and the fourth, 57 + 13 >= 60, starts a new line.
     */
    public final String[] wrapText(String text, int width, int spacing)
    {
        Vector words = splitWords(text);
        Vector lines = new Vector();

        String line = "";
        int lineWidth = 0;

        for (int i = 0; i < words.size(); i++)
        {
            boolean isLast = i == words.size() - 1;
            String word = ((String) words.elementAt(i));

            // Word width is measureText plus spacing per character; each word placed also adds one
            // space's width.
            int wordWidth = measureText(word);

            wordWidth += word.length() * spacing;

            boolean newLine = lineWidth + wordWidth >= width;

            if (word.startsWith("\n"))
            {
                newLine = true;
                word = word.substring(1, word.length());

                lines.addElement(line);
                line = " ";
            }

            if (!newLine)
            {
                line = line + word + " ";
                lineWidth += wordWidth + measureText(" ");
                if (isLast) {
                    // A line is stored when the next word does not fit, at a forced break, or here
                    // when it holds the last word; an empty word list gives an empty array.
                    lines.addElement(line);
                }
            }
            else {
                lines.addElement(line);

                line = "" + word + " ";
                lineWidth = 0 + wordWidth + measureText(" ");
                if (isLast) {
                    lines.addElement(line);
                }
            }
        }
        final String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = lines.elementAt(i).toString();
        }
        return result;
    }

    private void drawToast(Graphics g) {
        if (toastTimer > 0) {
            final int width = measureText(toastText);
            g.setColor(16711680);
            // A strip as wide as the text and one font height tall at the top centre, under the
            // text.
            g.fillRect(halfWidth - (width >> 1), 0, width, getFontHeight());
            g.setColor(16711422);
            drawText(g, world.fontImages, toastText, halfWidth, 0, 0, 17);
            toastTimer--;
        }
    }

    private void drawHighScores(Graphics g) {
        fillBackground(g, 65793);
        drawStars(g);
        String[] texts = world.texts;
        drawHeader(g, texts[9]);

        // The table, rectHei tall (11 rows from layoutForState), is centred vertically on
        // contentTop.
        int n = contentTop() - (rectHei >> 1);

        drawFrame(g, rectX, n, rectWid, rectHei);

        // Fixed column widths: score 8 characters plus padding, level 5 characters plus two
        // paddings, and the name column takes the rest. Example: rectWid 216, charWidth 6, spacing
        // 1 and padding 3 give score 58, level 40 and name 118.
        short scoreColWidth = (short) (widthOfChars(8) + padding);
        short levelColWidth = (short) (widthOfChars(5) + (padding << 1));

        short nameColWidth = (short) (rectWid - (scoreColWidth + levelColWidth));

        short levelColX = (short) (rectX + nameColWidth);

        // The left edge of the score column.
        short scoreColX = (short) (rectX + nameColWidth + levelColWidth);

        g.setColor(11184810);
        g.drawRect(rectX, n, rectWid, rectHei);

        short rowY = (short) n;
        for (byte b = 0; b < 11; b = (byte) (b + 1)) {
            String name;
            String levelText;
            String scoreValue;
            if (b == 0) {
                name = "NAME";
                levelText = "LEVEL";
                scoreValue = "SCORE";
            } else {
                // The row being filled in shows typedName with a blinking cursor until it reaches
                // 10 characters; stored names are cut to 10.
                if (world.enteringName
                        && world.newScoreRank == b - 1) {
                    name = world.typedName;
                    if (name.length() != 10) {
                        name = cursorOn ? (name + "_") : (name + " ");
                    }

                } else {
                    name = world.highScoreNames[b - 1];
                    if (name.length() > 10) {
                        name = name.substring(0, 10);
                    }
                }

                // highScores rows hold the score in [0] and the level in [1].
                levelText = Integer.toString(world.highScores[b - 1][1]);

                scoreValue = Integer.toString(world.highScores[b - 1][0]);
            }
            drawText(g, world.fontImages, name,
                    rectX + (nameColWidth >> 1),
                    rowY + (rowHeight >> 1)
                            - (getFontHeight() >> 1),
                    world.charSpacing, 17);

            g.setColor(11184810);

            // Column lines after the name and level columns, and a rule under each row.
            g.drawLine(rectX + nameColWidth, rowY, rectX + nameColWidth, rowY + rowHeight);

            drawText(g, world.fontImages, levelText, levelColX + (levelColWidth >> 1), rowY + (rowHeight >> 1) - (getFontHeight() >> 1), world.charSpacing, 17);

            g.setColor(11184810);

            g.drawLine(levelColX + levelColWidth, rowY, levelColX + levelColWidth, rowY + rowHeight);

            drawText(g, world.fontImages, scoreValue, scoreColX + (scoreColWidth >> 1), rowY + (rowHeight >> 1) - (getFontHeight() >> 1), world.charSpacing, 17);

            g.setColor(11184810);

            g.drawLine(rectX, rowY + rowHeight, rectX + rectWid, rowY + rowHeight);

            rowY += rowHeight;

        }

        int n2;
        // While a name is being entered with nothing typed yet, no side icons are drawn; once it
        // has text, icon 0 shows on the left only; otherwise icons 2 and 3.
        if (world.enteringName) {
            if (world.typedName.length() == 0) {
                return;
            }
            n = 0;
            n2 = -1;
        } else {
            n = 2;
            n2 = 3;
        }
        drawSideIcons(g, n, n2);
    }
}
