/*
 * Runs a jewel-dropping puzzle game on one MIDP canvas, together with its menus, info, download
 * and registration screens. The thread started by start() executes run(), which calls tick() once
 * per frame. tick dispatches on the state field to one draw method, which both paints into the
 * off-screen image img through g and reacts to input; repaint and serviceRepaints then copy img to
 * the screen in paint. The key callbacks only record the last key in pendingKey and keyHeld, and
 * each screen method consumes a key by resetting pendingKey to 0. The board is a 7x7 grid of color
 * codes, and registration state lives in static fields of DragonJewels that loadSettings and
 * saveSettings read and write.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own Runnable so run() can drive the frame loop on a separate thread while key
 * callbacks arrive from the platform; the two sides share pendingKey and keyHeld without
 * synchronization.
 */
final class JewelCanvas extends Canvas implements Runnable {
    /**
     * Used to show this canvas in start() and cleared in exitApp.
     */
    Display display;
    int width;
    int height;
    Font smallFont;
    Font largeFont;
    /**
     * Off-screen frame buffer sized to the canvas; every screen draws into it and paint only
     * copies it to the screen.
     */
    Image img;
    /**
     * Graphics of img; the color and font left on it by one drawing call carry over to the next,
     * so each method sets both before drawing.
     */
    Graphics g;
    /**
     * Shared by all instances through randomInt; it feeds the pseudo id, the key digits, board
     * fills and the random digits in the registration URL.
     */
    static Random random = new Random();
    /**
     * Polled once per frame by run(); setting it ends the loop after the current frame without
     * interrupting the sleep.
     */
    boolean stopRequested;
    /**
     * Frame thread, created by the first start() call and reused afterwards.
     */
    Thread thread;
    int centerX;
    int centerY;
    /**
     * Background already scaled to the screen: the title image for menus and game over, or a
     * dimmed round image while playing; it is rebuilt when the screen changes, not per frame.
     */
    Image bg;
    /**
     * Most recently loaded resource image, the title image or a round background; it is only a
     * source for scaling into bg.
     */
    Image sourceImage;
    static DragonJewels midlet;
    /**
     * Fifteen-character buffer the constructor overwrites digit by digit; its text becomes
     * DragonJewels.imei, whose characters 9 to 14 feed the key and code digits.
     */
    static StringBuffer reg = new StringBuffer("000000000000000");
    /**
     * Left x of the scrolling help text; it starts at the right edge and moves two pixels left per
     * info frame.
     */
    int scrollX;
    int bgX;
    int bgY;
    int screenBottom;
    /**
     * Milliseconds slept after each frame, so one frame lasts at least 20 ms plus drawing time.
     */
    int frameDelay;
    /**
     * Blink phase for the selected level label, kept in 0..9 by the modulo in drawLevelMenu.
     */
    int blinkCounter;
    /**
     * Screen selector dispatched in tick: 0 main menu, 1 level menu, 2 game, 4 game over, 6 info,
     * 8 congratulations, 9 registration menu, 10 download, 11 registration status, 12 code entry.
     */
    int state;
    /**
     * Frames spent on the game-over or congratulations screen; those screens advance when it
     * reaches their limit and reset it to 0.
     */
    int stateTimer;
    /**
     * Selected main menu entry, 0..4, wrapping in both directions.
     */
    int menuIndex;
    /**
     * Selected difficulty, 1 easy to 3 hard; it starts at 2, so medium is preselected.
     */
    int difficultyIndex;
    String siteHost;
    String newGameLabel;
    String selectLevelLabel;
    String infoLabel;
    String congratsText;
    String gameOverText;
    String easyLabel;
    String mediumLabel;
    String hardLabel;
    String exitLabel;
    String helpText;
    String downloadLabel;
    /**
     * Last key as a game action (UP, DOWN, LEFT, RIGHT, FIRE), 40000 plus the digit for number
     * keys on the code entry screen, -6 for the left soft key, -7 for the right soft key or pound;
     * 0 means already consumed.
     */
    int pendingKey;
    /**
     * True from key press until release; most screen handlers act on pendingKey only while this is
     * true, so they ignore a key released before the next tick.
     */
    boolean keyHeld;
    /**
     * True while the current jewel falls; stepFall then moves it one row per frame, and left/right
     * input is ignored.
     */
    boolean dropping;
    /**
     * Jewel count that ends a round: when jewelCount minus this reaches 0 the round is won;
     * startRound lowers it by one each round, never below 8.
     */
    int jewelTarget;
    /**
     * Number of landed jewels between added rows: a new bottom row arrives whenever droppedCount
     * is a multiple of it; startRound lowers it by one, never below 32.
     */
    int dropInterval;
    /**
     * Round number, reset to 1 while the level menu shows and increased on each won round; it
     * picks the background image.
     */
    int round;
    /**
     * Board as [row][col], row 0 at the top where new jewels appear; 0 is empty, 1..6 a jewel
     * color, and a negative value a cell marked by markMatches that must be restored or removed
     * before the next search.
     */
    int[][] board;
    /**
     * Top and left margins that center the 7x7 grid; scaleImageDimmed also uses them to pick the
     * darkened area.
     */
    int offsetY;
    int offsetX;
    /**
     * Jewel image size in pixels, 12, 16 or 20, set by loadJewelImages; cellGap is the 3 pixel
     * space between cells.
     */
    int cellSize;
    int cellGap;
    /**
     * Color 1..6 of the jewel that appears after the current one, shown at the top right.
     */
    int nextJewel;
    /**
     * Column and row of the jewel the player is steering or dropping.
     */
    int cursorCol;
    int cursorRow;
    /**
     * Cells found by markMatches beyond the starting cell, so 2 means three connected jewels;
     * callers reset it before each search.
     */
    int matchCount;
    /**
     * Jewels on the board: 28 after fillBoard, plus one per landed jewel, plus 7 per added row,
     * minus one per removed jewel; the falling jewel is not counted until it lands.
     */
    int jewelCount;
    /**
     * Landed jewels since the board was filled; compared with dropInterval to time new rows.
     */
    int droppedCount;
    /**
     * Image per color at index color - 1; entries stay null if a resource fails to load.
     */
    Image[] jewelImages;
    boolean[] usedColors;
    /**
     * Selected download answer, 0 for Yes, 1 for No.
     */
    int yesNoIndex;
    int titleColor;
    int selectedColor;
    int normalColor;
    int textColor;
    int unregisteredColor;
    int lineColor;
    int buttonColor;
    String cursorMark;
    String noLabel;
    String yesLabel;
    String connectPrompt;
    String siteLine;
    String downloadLine;
    String connectQuestion;
    String freeRegLine1;
    String freeRegLine2;
    String gameLine1;
    String gameLine2;
    String step1Text;
    String step2Text;
    String regStatusLabel;
    String registeredText;
    String unregisteredText;
    String registerAgainText;
    String insertCodeLabel;
    String backLabel;
    String okLabel;
    String registrationTitle;
    /**
     * 1 when the entered code digits matched the expected ones at the last checkRegCode call, else
     * 0; it gates starting a game and saving on exit.
     */
    int registeredFlag;
    /**
     * Selected position on the code entry screen: 0..2 are the three digits, 3 is OK.
     */
    int codeDigitIndex;
    /**
     * Highlighted registration step, 0 or 1, never above DragonJewels.regStep.
     */
    int stepIndex;
    /**
     * Frame counter whose parity blinks the cursor mark, so the mark shows on every other frame.
     */
    int blinkTick;
    /**
     * Raw key codes for the soft keys found by detectSoftKeys; keyPressed turns them into -6 and
     * -7.
     */
    int softKeyLeftCode;
    int softKeyRightCode;

    /**
     * Sets up texts and colors, creates the pseudo device id and registration digits, loads
     * settings, checks registration, chooses the first screen and builds the frame buffer; run()
     * later scales the title image into bg.
     */
    public JewelCanvas(Display display, DragonJewels midlet) {
        this.siteHost = "www.games.example";
        this.newGameLabel = "New Game";
        this.selectLevelLabel = "Select Level";
        this.infoLabel = "Info";
        this.congratsText = "Congratulations";
        this.gameOverText = "Game Over";
        this.easyLabel = "Easy";
        this.mediumLabel = "Medium";
        this.hardLabel = "Hard";
        this.exitLabel = "Exit";
        this.helpText = "Remove the falling jewels by connecting 3 same colors together! Use the Right key to move the jewel to the right, the Left key to move the jewel to the left and the Fire key to drops the jewel to the bottom.";
        this.downloadLabel = "Download";
        this.pendingKey = 0;
        this.keyHeld = false;
        this.board = null;
        this.offsetY = 0;
        this.offsetX = 0;
        this.cellSize = 0;
        this.cellGap = 0;
        this.nextJewel = 0;
        this.cursorCol = 0;
        this.cursorRow = 0;
        this.matchCount = 0;
        this.jewelCount = 0;
        this.droppedCount = 0;
        this.jewelImages = null;
        this.usedColors = null;
        this.yesNoIndex = 0;
        this.titleColor = 0xffffff;
        this.selectedColor = 0xff0000;
        this.normalColor = 0xffff00;
        this.textColor = 0xffffcf;
        this.unregisteredColor = 0xffcf00;
        this.lineColor = 0xffffff;
        this.buttonColor = 0xcfffff;
        this.cursorMark = ">";
        this.noLabel = "No";
        this.yesLabel = "Yes";
        this.connectPrompt = "Do you want to connect to";
        this.siteLine = "games.example wap site";
        this.downloadLine = "to download other cool";
        this.connectQuestion = "mobile contents?";
        this.freeRegLine1 = "To get a FREE RegCode";
        this.freeRegLine2 = "and to play with this";
        this.gameLine1 = "game please visit our";
        this.gameLine2 = "mobile site.";
        this.step1Text = "STEP 1: Visit our site";
        this.step2Text = "STEP 2: Insert RegCode";
        this.regStatusLabel = "Registration Status:";
        this.registeredText = "Registered";
        this.unregisteredText = "Unregistered";
        this.registerAgainText = "Please register again!";
        this.insertCodeLabel = "Insert your RegCode:";
        this.backLabel = "Back";
        this.okLabel = "OK";
        this.registrationTitle = "Registration";
        this.registeredFlag = 0;
        this.codeDigitIndex = 0;
        this.stepIndex = 0;
        this.blinkTick = 0;
        JewelCanvas.midlet = midlet;
        this.display = display;
        // The shared registration fields are zeroed before loadSettings, so any non-zero key digit
        // the test below finds came from loadSettings.
        DragonJewels.regStep = 0;
        DragonJewels.codeDigit1 = 0;
        DragonJewels.codeDigit2 = 0;
        DragonJewels.codeDigit3 = 0;
        DragonJewels.keyDigit1 = 0;
        DragonJewels.keyDigit2 = 0;
        DragonJewels.keyDigit3 = 0;
        // pseudo device id: "35" followed by 13 random digits
        reg.setCharAt(0, '3');
        reg.setCharAt(1, '5');
        for (int i = 2; i < 15; i++) {
            // randomInt(10) + 48 turns 0..9 into the characters '0'..'9'; for example 7 gives 55,
            // which is '7'.
            reg.setCharAt(i, (char) (this.randomInt(10) + 48));
        }

        // Copied as a String; checkRegCode reads characters 9 to 11 and the key digit formulas
        // read 12 to 14, so the id must keep 15 digits.
        DragonJewels.imei = reg.toString();
        midlet.loadSettings();
        // New key digits are drawn only when all three are zero. Each is a random digit plus an id
        // digit mod 10; for example random 5 with id character '8' gives (5 + 8) % 10 = 3. A saved
        // triple of zeros is treated the same as none.
        if (DragonJewels.keyDigit1 == 0 && DragonJewels.keyDigit2 == 0 && DragonJewels.keyDigit3 == 0) {
            DragonJewels.keyDigit1 = (this.randomInt(10) + (DragonJewels.imei.charAt(14) - 48)) % 10;
            DragonJewels.keyDigit2 = (this.randomInt(10) + (DragonJewels.imei.charAt(12) - 48)) % 10;
            DragonJewels.keyDigit3 = (this.randomInt(10) + (DragonJewels.imei.charAt(13) - 48)) % 10;
        }

        // Sets registeredFlag from the stored code digits before the first frame, so the menus
        // know whether a game may start.
        this.checkRegCode();
        this.stepIndex = DragonJewels.regStep;

        try {
            // Title image; a missing resource is ignored and leaves sourceImage null here.
            this.sourceImage = Image.createImage("/t");
        } catch (Exception e) {
        }

        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.frameDelay = 20;
        this.blinkCounter = 0;
        this.stateTimer = 0;
        // With a registration step in progress, the game opens on the registration menu with that
        // step highlighted; otherwise it opens on the main menu.
        if (DragonJewels.regStep == 0) {
            this.state = 0;
        } else {
            this.stepIndex = DragonJewels.regStep;
            this.state = 9;
        }

        this.menuIndex = 0;
        this.difficultyIndex = 2;
        // Soft key codes must be known before keys arrive, and create needs the canvas size, so
        // both run during construction.
        this.detectSoftKeys();
        this.create();
        this.stopRequested = false;
    }

    /**
     * Rebuilds the frame buffer at the current canvas size and recomputes the center, bottom edge,
     * scroll start and board layout. Because loadJewelImages allocates a new empty board, calling
     * this discards any board in play; run calls it a second time after the white frames.
     */
    final void create() {
        this.img = null;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.img = Image.createImage(this.width, this.height);
        this.g = this.img.getGraphics();
        // Halving by shift; for example a 176 pixel wide canvas gives centerX 88.
        this.centerX = this.width >> 1;
        this.centerY = this.height >> 1;
        this.bgX = 0;
        this.bgY = 0;
        this.screenBottom = this.height;
        this.scrollX = this.width;
        this.loadJewelImages();
    }

    protected final void paint(Graphics graphics) {
        if (this.img != null) {
            // Copies the whole buffer; anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's
            // top left sits at 0,0.
            graphics.drawImage(this.img, 0, 0, 20);
        }

    }

    final void requestStop() {
        // Only a flag: the loop in run sees it at the start of its next iteration.
        this.stopRequested = true;
    }

    /**
     * Shows this canvas and starts the frame thread once; the isAlive test keeps a second call
     * from starting a running thread again, and any exception from either step is swallowed.
     */
    final void start() {
        try {
            this.display.setCurrent(this);
            if (this.thread == null) {
                this.thread = new Thread(this);
            }

            if (!this.thread.isAlive()) {
                this.thread.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs one frame. A held left soft key quits from any screen, saving settings first only while
     * unregistered; otherwise the current state's method draws and handles input. Values with no
     * branch draw nothing, leaving the previous buffer contents on screen.
     */
    final void tick() {
        if (this.keyHeld && this.pendingKey == -6) {
            if (this.registeredFlag == 0) {
                midlet.saveSettings();
            }

            midlet.quit();
        }

        if (this.state == 0) {
            this.drawMainMenu();
        } else if (this.state == 1) {
            this.drawLevelMenu();
        } else if (this.state == 6) {
            this.drawInfoScreen();
        } else if (this.state == 2) {
            this.drawGameBoard();
        } else if (this.state == 8) {
            this.drawCongrats();
        } else if (this.state == 4) {
            this.drawGameOver();
        } else if (this.state == 10) {
            this.drawDownloadMenu();
        } else if (this.state == 9) {
            this.drawRegisterMenu();
        } else if (this.state == 11) {
            this.drawRegStatus();
        } else if (this.state == 12) {
            this.drawRegCodeEntry();
        }
    }

    final void drawGameOver() {
        // Centered on the screen: anchor 17 is TOP | HCENTER, and subtracting half the font height
        // centers the line vertically. It is drawn over the last game frame still in the buffer.
        this.drawOutlinedText(this.gameOverText, this.largeFont, 0, 16777215, this.centerX, this.centerY - (this.largeFont.getHeight() >> 1), 17);
        // stateTimer++ compares the old value, so without a held FIRE the screen stays for 301
        // frames, at least six seconds at 20 ms each. It then returns to the main menu with the
        // title background rescaled.
        if (this.keyHeld && this.pendingKey == FIRE || this.stateTimer++ == 300) {
            try {
                this.sourceImage = Image.createImage("/t");
            } catch (Exception e) {
            }

            this.bg = this.scaleImage(this.sourceImage, this.width, this.height, 1);
            this.stateTimer = 0;
            this.pendingKey = 0;
            this.state = 0;
        }

    }

    /**
     * Redraws the finished round's dimmed background, centered, with the title text at the top.
     * After 51 frames or a held FIRE, startRound builds the next board; round was already
     * increased by drawGameBoard when the round was won.
     */
    final void drawCongrats() {
        this.g.drawImage(this.bg, (this.width >> 1) - (this.bg.getWidth() >> 1), (this.height >> 1) - (this.bg.getHeight() >> 1), 20);
        this.drawOutlinedText(this.congratsText, this.largeFont, 0, 16711680, this.centerX, 0, 17);
        if (this.keyHeld && this.pendingKey == FIRE || this.stateTimer++ == 50) {
            this.stateTimer = 0;
            this.pendingKey = 0;
            this.startRound();
        }

    }

    /**
     * Shows one entry at a time as << label >> near the bottom; LEFT and RIGHT cycle through five
     * entries, and FIRE acts on the shown one.
     */
    final void drawMainMenu() {
        this.g.drawImage(this.bg, this.bgX, this.bgY, 20);
        if (this.menuIndex == 0) {
            this.drawOutlinedText("<< " + this.newGameLabel + " >>", this.smallFont, 0, 16777215, this.centerX, this.screenBottom - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 1) {
            this.drawOutlinedText("<< " + this.infoLabel + " >>", this.smallFont, 0, 16777215, this.centerX, this.screenBottom - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 2) {
            this.drawOutlinedText("<< " + this.registrationTitle + " >>", this.smallFont, 0, 16777215, this.centerX, this.screenBottom - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 3) {
            this.drawOutlinedText("<< " + this.downloadLabel + " >>", this.smallFont, 0, 16777215, this.centerX, this.screenBottom - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 4) {
            this.drawOutlinedText("<< " + this.exitLabel + " >>", this.smallFont, 0, 16777215, this.centerX, this.screenBottom - this.smallFont.getHeight() - 2, 17);
        }

        if (this.keyHeld) {
            if (this.pendingKey == LEFT) {
                this.pendingKey = 0;
                // Adding 5 before the modulo keeps the index non-negative: from 0 it gives (0 - 1
                // + 5) % 5 = 4.
                this.menuIndex = (this.menuIndex + -1 + 5) % 5;
            } else if (this.pendingKey == RIGHT) {
                this.pendingKey = 0;
                this.menuIndex = (this.menuIndex + 1) % 5;
            } else if (this.pendingKey == FIRE && this.menuIndex == 0) {
                this.pendingKey = 0;
                // Starting a game needs registration; unregistered players are sent to the
                // registration menu instead.
                if (this.registeredFlag == 0) {
                    this.state = 9;
                } else {
                    this.state = 1;
                }
            } else if (this.pendingKey == FIRE && this.menuIndex == 1) {
                this.pendingKey = 0;
                this.state = 6;
            } else if (this.pendingKey == FIRE && this.menuIndex == 2) {
                this.pendingKey = 0;
                this.state = 9;
            } else if (this.pendingKey == FIRE && this.menuIndex == 3) {
                this.pendingKey = 0;
                this.state = 10;
            } else if (this.pendingKey == FIRE && this.menuIndex == 4) {
                this.pendingKey = 0;
                // Same exit path as the left soft key in tick.
                if (this.registeredFlag == 0) {
                    midlet.saveSettings();
                }

                midlet.quit();
            }
        }

    }

    /**
     * Draws three difficulty labels on a green fill and starts a round on FIRE. startRound
     * decrements each entry's target and interval once before the first board, so easy plays round
     * 1 with 20 and 79, medium with 16 and 63, hard with 12 and 47.
     */
    final void drawLevelMenu() {
        // Reset every frame this menu shows, so each new game begins at round 1 and the first
        // background.
        this.round = 1;
        int listHeight = (this.smallFont.getHeight() + 2) * 3;
        int listTop = this.centerY - (listHeight >> 1);
        this.g.setColor(0x7F00);
        this.g.fillRect(0, 0, this.width, this.height);
        this.drawOutlinedText(this.selectLevelLabel, this.smallFont, 0, 0xFFFF00, this.centerX, listTop - this.smallFont.getHeight() - 8, 17);
        this.g.setColor(0xffffff);
        if (this.difficultyIndex == 1) {
            // Only the selected label advances blinkCounter, once per frame. The label shows while
            // the old value is 6..9, four frames out of every ten, and the modulo below wraps 10
            // back to 0.
            if (this.blinkCounter++ > 5) {
                this.drawOutlinedText(this.easyLabel, this.smallFont, 0, 0xffffff, this.centerX, listTop + 2, 17);
            }
        } else {
            this.drawOutlinedText(this.easyLabel, this.smallFont, 0, 0xffffff, this.centerX, listTop + 2, 17);
        }

        if (this.difficultyIndex == 2) {
            if (this.blinkCounter++ > 5) {
                this.drawOutlinedText(this.mediumLabel, this.smallFont, 0, 0xffffff, this.centerX, listTop + this.smallFont.getHeight() + 2, 17);
            }
        } else {
            this.drawOutlinedText(this.mediumLabel, this.smallFont, 0, 0xffffff, this.centerX, listTop + this.smallFont.getHeight() + 2, 17);
        }

        if (this.difficultyIndex == 3) {
            if (this.blinkCounter++ > 5) {
                this.drawOutlinedText(this.hardLabel, this.smallFont, 0, 0xffffff, this.centerX, listTop + (this.smallFont.getHeight() + 2) * 2, 17);
            }
        } else {
            this.drawOutlinedText(this.hardLabel, this.smallFont, 0, 0xffffff, this.centerX, listTop + (this.smallFont.getHeight() + 2) * 2, 17);
        }

        this.blinkCounter %= 10;
        if (this.keyHeld) {
            // Movement stops at the ends instead of wrapping.
            if (this.pendingKey == UP && this.difficultyIndex > 1) {
                this.pendingKey = 0;
                --this.difficultyIndex;
            } else if (this.pendingKey == DOWN && this.difficultyIndex < 3) {
                this.pendingKey = 0;
                ++this.difficultyIndex;
            } else if (this.pendingKey == FIRE && this.difficultyIndex == 1) {
                this.pendingKey = 0;
                this.jewelTarget = 21;
                this.dropInterval = 80;
                this.startRound();
            } else if (this.pendingKey == FIRE && this.difficultyIndex == 2) {
                this.pendingKey = 0;
                this.jewelTarget = 17;
                this.dropInterval = 64;
                this.startRound();
            } else if (this.pendingKey == FIRE && this.difficultyIndex == 3) {
                this.pendingKey = 0;
                this.jewelTarget = 13;
                this.dropInterval = 48;
                this.startRound();
            } else if (this.pendingKey == -7) {
                this.pendingKey = 0;
                this.state = 0;

                try {
                    this.sourceImage = Image.createImage("/t");
                } catch (Exception e) {
                }

                this.bg = this.scaleImage(this.sourceImage, this.width, this.height, 1);
            }
        }

    }

    /**
     * Shows the host name boxed below center and scrolls the help text across the middle in the
     * large font.
     */
    final void drawInfoScreen() {
        this.g.setColor(0);
        this.g.fillRect(0, 0, this.width, this.height);
        this.g.drawImage(this.bg, this.bgX, this.bgY, 20);
        this.g.setColor(16777215);
        // A white rectangle one pixel larger on each side, then a blue one inside it, form a frame
        // around the host name, whose text is drawn centered on top.
        this.g.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteHost) >> 1) - 2, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 3, this.smallFont.stringWidth(this.siteHost) + 3, this.smallFont.getHeight() + 3);
        this.g.setColor(255);
        this.g.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteHost) >> 1) - 1, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 2, this.smallFont.stringWidth(this.siteHost) + 1, this.smallFont.getHeight() + 1);
        this.g.setColor(16776960);
        this.g.drawString(this.siteHost, this.centerX, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1), 17);

        // scroll the help text from right to left
        this.scrollX -= 2;
        // Once the text has moved past its own width plus two characters, it restarts from the
        // right edge.
        if (this.scrollX < -this.largeFont.stringWidth("xx" + this.helpText)) {
            this.scrollX = this.width;
        }

        this.g.setColor(0);
        this.g.fillRect(0, this.centerY - (this.largeFont.getHeight() >> 1) - 2, this.width, this.largeFont.getHeight() + 2);
        this.g.setFont(this.largeFont);
        this.g.setColor(16777215);
        this.g.drawString(this.helpText, this.scrollX, this.centerY - (this.largeFont.getHeight() >> 1), 20);
        this.g.setFont(this.smallFont);
        // By operator precedence only FIRE needs keyHeld here; a pending arrow key leaves the
        // screen even after release. The scroll restarts from the right edge for the next visit.
        if (this.keyHeld && this.pendingKey == FIRE || this.pendingKey == LEFT || this.pendingKey == RIGHT || this.pendingKey == UP || this.pendingKey == DOWN) {
            this.scrollX = this.width;
            this.pendingKey = 0;
            this.state = 0;
        }

    }

    /**
     * Draws the text in outlineColor at all eight one-pixel offsets, then in fillColor at x,y,
     * giving a one pixel border. It leaves the font and fill color set on g.
     */
    final void drawOutlinedText(String text, Font font, int outlineColor, int fillColor, int x, int y, int anchor) {
        this.g.setFont(font);
        this.g.setColor(outlineColor);
        this.g.drawString(text, x + -1, y + -1, anchor);
        this.g.drawString(text, x + -1, y, anchor);
        this.g.drawString(text, x + -1, y + 1, anchor);
        this.g.drawString(text, x, y + -1, anchor);
        this.g.drawString(text, x, y + 1, anchor);
        this.g.drawString(text, x + 1, y + -1, anchor);
        this.g.drawString(text, x + 1, y, anchor);
        this.g.drawString(text, x + 1, y + 1, anchor);
        this.g.setColor(fillColor);
        this.g.drawString(text, x, y, anchor);
    }

    /**
     * First paints ten white frames, then recreates the buffer at the canvas size as measured
     * after display, and scales the title image into bg before entering the frame loop.
     */
    public final void run() {
        int i = 0;
        while (i < 10) {
            this.g.setColor(16777215);
            this.g.fillRect(0, 0, this.width, this.height);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException e) {
            }
            i++;
        }
        this.create();
        this.bg = this.scaleImage(this.sourceImage, this.width, this.height, 1);

        while (!this.stopRequested) {
            Runtime runtime = Runtime.getRuntime();
            // Asks for garbage collection when less than 5000 bytes are free; the image scaling
            // allocates arrays the size of the screen.
            if (runtime.freeMemory() < 5000L) {
                runtime.gc();
            }

            this.tick();
            this.repaint();
            // serviceRepaints blocks until the pending paint has run, so the next tick does not
            // draw into img while it is still being copied.
            this.serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A release keeps pendingKey but clears keyHeld, so handlers that require keyHeld ignore a key
     * that is no longer down. On the code entry screen, number keys become 40000 plus the digit,
     * overriding any game action the same key had. Elsewhere keys 2, 4, 5, 6 and 8 map to UP,
     * LEFT, FIRE, RIGHT and DOWN.
     */
    public final void keyReleased(int k) {
        switch (this.getGameAction(k)) {
            case UP:
                this.pendingKey = UP;
                this.keyHeld = false;
                break;
            case LEFT:
                this.pendingKey = LEFT;
                this.keyHeld = false;
                break;
            case RIGHT:
                this.pendingKey = RIGHT;
                this.keyHeld = false;
                break;
            case DOWN:
                this.pendingKey = DOWN;
                this.keyHeld = false;
                break;
            case FIRE:
                this.pendingKey = FIRE;
                this.keyHeld = false;
                break;
        }

        if (this.state == 12) {
            if (k == KEY_NUM0) {
                this.pendingKey = 40000;
                this.keyHeld = false;
            } else if (k == KEY_NUM1) {
                this.pendingKey = 40001;
                this.keyHeld = false;
            } else if (k == KEY_NUM2) {
                this.pendingKey = 40002;
                this.keyHeld = false;
            } else if (k == KEY_NUM3) {
                this.pendingKey = 40003;
                this.keyHeld = false;
            } else if (k == KEY_NUM4) {
                this.pendingKey = 40004;
                this.keyHeld = false;
            } else if (k == KEY_NUM5) {
                this.pendingKey = 40005;
                this.keyHeld = false;
            } else if (k == KEY_NUM6) {
                this.pendingKey = 40006;
                this.keyHeld = false;
            } else if (k == KEY_NUM7) {
                this.pendingKey = 40007;
                this.keyHeld = false;
            } else if (k == KEY_NUM8) {
                this.pendingKey = 40008;
                this.keyHeld = false;
            } else if (k == KEY_NUM9) {
                this.pendingKey = 40009;
                this.keyHeld = false;
            }
        } else if (k == KEY_NUM4) {
            this.pendingKey = LEFT;
            this.keyHeld = false;
        } else if (k == KEY_NUM6) {
            this.pendingKey = RIGHT;
            this.keyHeld = false;
        } else if (k == KEY_NUM2) {
            this.pendingKey = UP;
            this.keyHeld = false;
        } else if (k == KEY_NUM8) {
            this.pendingKey = DOWN;
            this.keyHeld = false;
        } else if (k == KEY_NUM5) {
            this.pendingKey = FIRE;
            this.keyHeld = false;
        }

    }

    /**
     * Auto-repeat keeps directions active with keyHeld true, but FIRE and the digits are stored
     * with keyHeld false, so holding them does not act repeatedly in handlers that need keyHeld.
     */
    public final void keyRepeated(int k) {
        switch (this.getGameAction(k)) {
            case UP:
                this.pendingKey = UP;
                this.keyHeld = true;
                break;
            case LEFT:
                this.pendingKey = LEFT;
                this.keyHeld = true;
                break;
            case RIGHT:
                this.pendingKey = RIGHT;
                this.keyHeld = true;
                break;
            case DOWN:
                this.pendingKey = DOWN;
                this.keyHeld = true;
                break;
            case FIRE:
                this.pendingKey = FIRE;
                this.keyHeld = false;
                break;
        }

        if (this.state == 12) {
            if (k == KEY_NUM0) {
                this.pendingKey = 40000;
                this.keyHeld = false;
            } else if (k == KEY_NUM1) {
                this.pendingKey = 40001;
                this.keyHeld = false;
            } else if (k == KEY_NUM2) {
                this.pendingKey = 40002;
                this.keyHeld = false;
            } else if (k == KEY_NUM3) {
                this.pendingKey = 40003;
                this.keyHeld = false;
            } else if (k == KEY_NUM4) {
                this.pendingKey = 40004;
                this.keyHeld = false;
            } else if (k == KEY_NUM5) {
                this.pendingKey = 40005;
                this.keyHeld = false;
            } else if (k == KEY_NUM6) {
                this.pendingKey = 40006;
                this.keyHeld = false;
            } else if (k == KEY_NUM7) {
                this.pendingKey = 40007;
                this.keyHeld = false;
            } else if (k == KEY_NUM8) {
                this.pendingKey = 40008;
                this.keyHeld = false;
            } else if (k == KEY_NUM9) {
                this.pendingKey = 40009;
                this.keyHeld = false;
            }
        } else if (k == KEY_NUM4) {
            this.pendingKey = LEFT;
            this.keyHeld = true;
        } else if (k == KEY_NUM6) {
            this.pendingKey = RIGHT;
            this.keyHeld = true;
        } else if (k == KEY_NUM2) {
            this.pendingKey = UP;
            this.keyHeld = true;
        } else if (k == KEY_NUM8) {
            this.pendingKey = DOWN;
            this.keyHeld = true;
        } else if (k == KEY_NUM5) {
            this.pendingKey = FIRE;
            this.keyHeld = false;
        }

    }

    /**
     * Press events set keyHeld for every mapping. The soft key checks run last, so if a soft key
     * code also maps to a game action, the soft key meaning wins.
     */
    public final void keyPressed(int k) {
        switch (this.getGameAction(k)) {
            case UP:
                this.pendingKey = UP;
                this.keyHeld = true;
                break;
            case LEFT:
                this.pendingKey = LEFT;
                this.keyHeld = true;
                break;
            case RIGHT:
                this.pendingKey = RIGHT;
                this.keyHeld = true;
                break;
            case DOWN:
                this.pendingKey = DOWN;
                this.keyHeld = true;
                break;
            case FIRE:
                this.pendingKey = FIRE;
                this.keyHeld = true;
                break;
        }

        if (this.state == 12) {
            if (k == KEY_NUM0) {
                this.pendingKey = 40000;
                this.keyHeld = true;
            } else if (k == KEY_NUM1) {
                this.pendingKey = 40001;
                this.keyHeld = true;
            } else if (k == KEY_NUM2) {
                this.pendingKey = 40002;
                this.keyHeld = true;
            } else if (k == KEY_NUM3) {
                this.pendingKey = 40003;
                this.keyHeld = true;
            } else if (k == KEY_NUM4) {
                this.pendingKey = 40004;
                this.keyHeld = true;
            } else if (k == KEY_NUM5) {
                this.pendingKey = 40005;
                this.keyHeld = true;
            } else if (k == KEY_NUM6) {
                this.pendingKey = 40006;
                this.keyHeld = true;
            } else if (k == KEY_NUM7) {
                this.pendingKey = 40007;
                this.keyHeld = true;
            } else if (k == KEY_NUM8) {
                this.pendingKey = 40008;
                this.keyHeld = true;
            } else if (k == KEY_NUM9) {
                this.pendingKey = 40009;
                this.keyHeld = true;
            }
        } else if (k == KEY_NUM4) {
            this.pendingKey = LEFT;
            this.keyHeld = true;
        } else if (k == KEY_NUM6) {
            this.pendingKey = RIGHT;
            this.keyHeld = true;
        } else if (k == KEY_NUM2) {
            this.pendingKey = UP;
            this.keyHeld = true;
        } else if (k == KEY_NUM8) {
            this.pendingKey = DOWN;
            this.keyHeld = true;
        } else if (k == KEY_NUM5) {
            this.pendingKey = FIRE;
            this.keyHeld = true;
        }

        // Pound is treated exactly like the right soft key.
        if (k == this.softKeyRightCode || k == KEY_POUND) {
            this.pendingKey = -7;
            this.keyHeld = true;
        }

        if (k == this.softKeyLeftCode) {
            this.pendingKey = -6;
            this.keyHeld = true;
        }

    }

    // Scales an image using 19.13 fixed-point steps; mode 0 picks nearest pixels, otherwise box-averages.
    final Image scaleImage(Image image, int dstW, int dstH, int mode) {
        try {
            int srcW = image.getWidth();
            int srcH = image.getHeight();
            int[] inPixels = new int[srcW];
            int[] newPixels = new int[dstW * dstH];
            // Source pixels per output pixel with 13 fractional bits. For 240 to 176 wide, (240 <<
            // 13) / 176 = 11170, and output x = 10 reads source (10 * 11170) >> 13 = 13.
            int scaleX = (srcW << 13) / dstW;
            int scaleY = (srcH << 13) / dstH;
            if (mode == 0) {
                int out = 0;
                for (int y = 0; y < dstH; y++) {
                    // Reads only the one source row needed for this output row.
                    image.getRGB(inPixels, 0, srcW, 0, y * scaleY >> 13, srcW, 1);
                    for (int x = 0; x < dstW; x++) {
                        newPixels[out++] = inPixels[x * scaleX >> 13];
                    }
                }
            } else {
                // horizontal pass: average each source row into per-channel buffers
                byte[] sumR = new byte[dstW * srcH];
                byte[] sumG = new byte[sumR.length];
                byte[] sumB = new byte[sumR.length];
                int index = 0;
                for (int y = 0; y < srcH; y++) {
                    image.getRGB(inPixels, 0, srcW, 0, y, srcW, 1);
                    for (int x = 0; x < dstW; x++) {
                        // Each box spans from its own start to the next box's start inclusive, so
                        // neighbouring boxes share an edge pixel. With scale 11170, box 0 averages
                        // source pixels 0 and 1, and box 1 averages pixels 1 and 2. When
                        // enlarging, start and end can coincide and count is 1.
                        int startX = x * scaleX >> 13;
                        int endX = (x + 1) * scaleX >> 13;
                        // Clamping keeps the last box inside the row.
                        if (endX >= srcW) {
                            endX = srcW - 1;
                        }

                        int count = endX - startX + 1;
                        int green = 0;
                        int blue = 0;
                        int red = 0;
                        for (; startX <= endX; startX++) {
                            int pixel = inPixels[startX];
                            red += pixel >> 16 & 0xff;
                            green += pixel >> 8 & 0xff;
                            blue += pixel & 0xff;
                        }

                        // An average is at most 255, so it fits in a byte; it is stored signed and
                        // read back with & 0xff.
                        sumR[index] = (byte) (red / count);
                        sumG[index] = (byte) (green / count);
                        sumB[index] = (byte) (blue / count);
                        index++;
                    }
                }

                // vertical pass: average the buffered rows into the output
                for (int x = 0; x < dstW; x++) {
                    int y = 0;
                    // out walks down one output column, stepping dstW per row, while src steps the
                    // same way through the intermediate rows.
                    int out = x;
                    while (y < dstH) {
                        int startY = y * scaleY >> 13;
                        int endY = (y + 1) * scaleY >> 13;
                        if (endY >= srcH) {
                            endY = srcH - 1;
                        }

                        int count = endY - startY + 1;
                        int src = x + startY * dstW;
                        int green = 0;
                        int blue = 0;
                        int red = 0;
                        while (startY <= endY) {
                            red += sumR[src] & 0xff;
                            green += sumG[src] & 0xff;
                            blue += sumB[src] & 0xff;
                            startY++;
                            src += dstW;
                        }

                        // Alpha is left 0, but createRGBImage with processAlpha false treats every
                        // pixel as opaque.
                        newPixels[out] = red / count << 16 | green / count << 8 | blue / count;
                        y++;
                        out += dstW;
                    }
                }
            }

            return Image.createRGBImage(newPixels, dstW, dstH, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Box-averaged scaling that halves the brightness of the area behind the board.
    final Image scaleImageDimmed(Image src, int dstW, int dstH) {
        try {
            int srcW = src.getWidth();
            int srcH = src.getHeight();
            int[] inPixels = new int[srcW];
            int[] newPixels = new int[dstW * dstH];
            int scaleX = (srcW << 13) / dstW;
            int scaleY = (srcH << 13) / dstH;
            // The horizontal pass matches the box mode of scaleImage; only the vertical pass
            // differs.
            byte[] sumR = new byte[dstW * srcH];
            byte[] sumG = new byte[sumR.length];
            byte[] sumB = new byte[sumR.length];
            int index = 0;
            for (int y = 0; y < srcH; y++) {
                src.getRGB(inPixels, 0, srcW, 0, y, srcW, 1);
                for (int x = 0; x < dstW; x++) {
                    int startX = x * scaleX >> 13;
                    int endX = (x + 1) * scaleX >> 13;
                    if (endX >= srcW) {
                        endX = srcW - 1;
                    }

                    int count = endX - startX + 1;
                    int green = 0;
                    int blue = 0;
                    int red = 0;
                    for (; startX <= endX; startX++) {
                        int pixel = inPixels[startX];
                        red += pixel >> 16 & 0xff;
                        green += pixel >> 8 & 0xff;
                        blue += pixel & 0xff;
                    }

                    sumR[index] = (byte) (red / count);
                    sumG[index] = (byte) (green / count);
                    sumB[index] = (byte) (blue / count);
                    index++;
                }
            }

            for (int x = 0; x < dstW; x++) {
                int y = 0;
                int out = x;
                while (y < dstH) {
                    int startY = y * scaleY >> 13;
                    int endY = (y + 1) * scaleY >> 13;
                    if (endY >= srcH) {
                        endY = srcH - 1;
                    }

                    int count = endY - startY + 1;
                    int srcIndex = x + startY * dstW;
                    int shift = 0;
                    // The test uses output coordinates: a pixel is darkened when it lies inside
                    // the board area, extended by one pixel at the top and left. For offsetX 23 on
                    // a 176 pixel wide screen, that is x from 22 to 152.
                    if (y > this.offsetY - 2 && x > this.offsetX - 2 && x < this.width - this.offsetX && y < this.height - this.offsetY) {
                        shift = 1;
                    }

                    int green = 0;
                    int blue = 0;
                    int red = 0;
                    while (startY <= endY) {
                        // Shifting each channel right by one halves it, so the board area shows at
                        // half brightness.
                        red += (sumR[srcIndex] & 0xff) >> shift;
                        green += (sumG[srcIndex] & 0xff) >> shift;
                        blue += (sumB[srcIndex] & 0xff) >> shift;
                        startY++;
                        srcIndex += dstW;
                    }

                    newPixels[out] = red / count << 16 | green / count << 8 | blue / count;
                    y++;
                    out += dstW;
                }
            }

            return Image.createRGBImage(newPixels, dstW, dstH, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the round's background, the jewels and the next-jewel preview, advances a drop or
     * handles sideways moves, then checks for a won round and shows the remaining count at the top
     * left.
     */
    final void drawGameBoard() {
        // The right soft key leaves the game for the main menu; the rest of this frame still draws
        // with the rescaled title background.
        if (this.keyHeld && this.pendingKey == -7) {
            this.pendingKey = 0;
            this.state = 0;

            try {
                this.sourceImage = Image.createImage("/t");
            } catch (Exception e) {
            }

            this.bg = this.scaleImage(this.sourceImage, this.width, this.height, 1);
        }

        this.g.drawImage(this.bg, 0, 0, 20);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (this.board[row][col] != 0) {
                    // Color c is drawn with jewelImages[c - 1]; no marked cell reaches this loop,
                    // because stepFall undoes its searches before returning.
                    int x = this.getColX(col);
                    int y = this.getRowY(row);
                    int jewel = this.board[row][col] - 1;
                    this.g.drawImage(this.jewelImages[jewel], x, y, 20);
                }
            }
        }

        // Preview image at the top right, one cell width plus 2 pixels in from the edge.
        this.g.drawImage(this.jewelImages[this.nextJewel - 1], this.width - this.cellSize - 2, 2, 20);
        // While dropping, input is ignored and the jewel moves one row per frame.
        if (this.dropping) {
            this.stepFall();
        } else if (this.keyHeld) {
            if (this.pendingKey == LEFT) {
                this.pendingKey = 0;
                int newCol = this.cursorCol - 1;
                // Clamped to the board; at an edge the jewel is placed back into its own cell.
                if (newCol <= -1) {
                    newCol = 0;
                }

                // The jewel being steered lives in row 0 of the board, so moving it is a
                // cell-to-cell copy.
                this.placeJewel(this.cursorCol, 0, newCol, 0, this.board[0][this.cursorCol]);
                this.cursorCol = newCol;
            } else if (this.pendingKey == FIRE) {
                this.pendingKey = 0;
                this.dropping = true;
            } else if (this.pendingKey == RIGHT) {
                this.pendingKey = 0;
                int newCol = this.cursorCol + 1;
                if (newCol >= 7) {
                    newCol = 6;
                }

                this.placeJewel(this.cursorCol, 0, newCol, 0, this.board[0][this.cursorCol]);
                this.cursorCol = newCol;
            }
        }

        // The round is won when jewels left minus target reaches zero. For example, 28 jewels
        // against a target of 20 leaves 8 to clear, and each landed jewel adds one back.
        if (this.jewelCount - this.jewelTarget <= 0) {
            ++this.round;
            this.state = 8;
        }

        // The number shown is that remaining difference.
        this.drawOutlinedText("" + (this.jewelCount - this.jewelTarget), this.largeFont, 0, 16777215, 2, 1, 20);
    }

    /**
     * Moves the current jewel down one row. If it cannot move, it lands: it is counted, its group
     * of three or more is removed, chains are resolved, a row may be added, game over is checked,
     * and the next jewel spawns at the top center.
     */
    final void stepFall() {
        int nextRow = this.cursorRow + 1;
        // A jewel lands on the bottom row or on top of another jewel.
        if (nextRow > 6 || this.board[nextRow][this.cursorCol] != 0) {
            this.dropping = false;
            ++this.jewelCount;
            ++this.droppedCount;
            // Flood fill from the landed cell; matchCount ends as the number of connected
            // same-colored cells besides it.
            this.markMatches(this.cursorCol, this.cursorRow, this.board[this.cursorRow][this.cursorCol]);
            // Two more cells means a group of at least three. The group is removed, the remaining
            // jewels fall, and the marks are cleared.
            if (this.matchCount >= 2) {
                this.removeMarked();
                this.dropJewels();
                this.unmarkMatches();

                // look for chain reactions left after the jewels fell
                for (int row = 6; row >= 1; --row) {
                    for (int col = 0; col < 7; ++col) {
                        // Each cell starts a fresh search. A group that is found is removed and
                        // the rest of that row skipped, continuing with the row above. Groups too
                        // small are unmarked so later searches can reach them again. Row 0 is not
                        // scanned.
                        this.matchCount = 0;
                        if (this.board[row][col] != 0) {
                            this.markMatches(col, row, this.board[row][col]);
                            if (this.matchCount >= 2) {
                                this.removeMarked();
                                this.dropJewels();
                                this.unmarkMatches();
                                this.matchCount = 0;
                                break;
                            }

                            this.unmarkMatches();
                        }
                    }
                }
            }

            // Clears the mark the landing search leaves on the landed cell when no group was
            // removed.
            this.unmarkMatches();
            // Every dropInterval-th landing pushes a new row in from the bottom; with an interval
            // of 79 that happens on landings 79, 158 and so on.
            if (this.droppedCount % this.dropInterval == 0) {
                this.addRow();
            }

            // Any jewel left in the top row, including one pushed there by addRow, ends the game
            // before a new jewel would overwrite it.
            for (int col = 0; col < 7; ++col) {
                if (this.board[0][col] != 0) {
                    this.state = 4;
                    return;
                }
            }

            // The previewed jewel enters at column 3 of row 0, and a new random color becomes the
            // preview.
            int newJewel = this.randomInt(6) + 1;
            this.board[0][3] = this.nextJewel;
            this.cursorCol = 3;
            this.cursorRow = 0;
            this.nextJewel = newJewel;
        } else {
            this.placeJewel(this.cursorCol, this.cursorRow, this.cursorCol, nextRow, this.board[this.cursorRow][this.cursorCol]);
            this.cursorRow = nextRow;
        }

        // Reset so the next landing's search counts from zero.
        this.matchCount = 0;
    }

    /**
     * Allocates an empty board and picks the jewel image set and cell size from the smaller screen
     * side: under 130 pixels gives 12, under 200 gives 16, otherwise 20. A failed load is ignored,
     * leaving the remaining entries null.
     */
    final void loadJewelImages() {
        this.board = new int[7][7];
        this.jewelImages = new Image[6];
        this.usedColors = new boolean[6];

        try {
            if (Math.min(this.width, this.height) < 130) {
                this.jewelImages[0] = Image.createImage("/l1");
                this.jewelImages[1] = Image.createImage("/l2");
                this.jewelImages[2] = Image.createImage("/l3");
                this.jewelImages[3] = Image.createImage("/l4");
                this.jewelImages[4] = Image.createImage("/l5");
                this.jewelImages[5] = Image.createImage("/l6");
                this.cellSize = 12;
            } else if (Math.min(this.width, this.height) < 200) {
                this.jewelImages[0] = Image.createImage("/p1");
                this.jewelImages[1] = Image.createImage("/p2");
                this.jewelImages[2] = Image.createImage("/p3");
                this.jewelImages[3] = Image.createImage("/p4");
                this.jewelImages[4] = Image.createImage("/p5");
                this.jewelImages[5] = Image.createImage("/p6");
                this.cellSize = 16;
            } else {
                this.jewelImages[0] = Image.createImage("/g1");
                this.jewelImages[1] = Image.createImage("/g2");
                this.jewelImages[2] = Image.createImage("/g3");
                this.jewelImages[3] = Image.createImage("/g4");
                this.jewelImages[4] = Image.createImage("/g5");
                this.jewelImages[5] = Image.createImage("/g6");
                this.cellSize = 20;
            }
        } catch (IOException e) {
        }

        this.cellGap = 3;
        // Centers seven cells and six gaps. On 176 by 208 with 16 pixel cells the grid is 7 * 16 +
        // 6 * 3 = 130 wide, so offsetX is 23 and offsetY is 39.
        this.offsetY = (this.height - this.cellSize * 7 - 6 * this.cellGap) / 2;
        this.offsetX = (this.width - this.cellSize * 7 - 6 * this.cellGap) / 2;
    }

    /**
     * Prepares a new round's board; the cursor is set to the cell where fillBoard placed the first
     * jewel.
     */
    final void resetBoard() {
        for (int i = 0; i < 6; ++i) {
            this.usedColors[i] = false;
        }

        this.fillBoard();
        this.cursorCol = 3;
        this.cursorRow = 0;
        this.dropping = false;
    }

    /**
     * Empties rows 0 to 2 and fills rows 3 to 6 with random colors, then puts the first jewel at
     * the top center and picks the preview.
     */
    final void fillBoard() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (row > 2) {
                    // reroll until the jewel differs from its left and upper neighbours
                    boolean reroll = true;
                    while (reroll) {
                        reroll = false;
                        this.board[row][col] = this.randomInt(6) + 1;
                        if (col != 0) {
                            // Comparing with the left and upper neighbours means no two adjacent
                            // jewels share a color after the fill, so nothing can be removed
                            // before a jewel lands. Row 3 compares against the empty row 2, so
                            // only its left neighbour constrains it.
                            if (this.board[row][col] == this.board[row][col - 1] || this.board[row][col] == this.board[row - 1][col]) {
                                reroll = true;
                            }
                        } else if (this.board[row][col] == this.board[row - 1][col]) {
                            reroll = true;
                        }
                    }
                } else {
                    this.board[row][col] = 0;
                }
            }
        }

        this.board[0][3] = this.randomInt(6) + 1;
        this.nextJewel = this.randomInt(6) + 1;
        // Four full rows of seven.
        this.jewelCount = 28;
        this.droppedCount = 0;
    }

    /**
     * Top y of a row: margin plus row times cell size plus the gaps above it. Row 2 with 16 pixel
     * cells, 3 pixel gaps and offsetY 39 gives 39 + 32 + 6 = 77.
     */
    final int getRowY(int row) {
        return this.offsetY + this.cellSize * row + row * this.cellGap;
    }

    /**
     * Left x of a column; both branches give offsetX + col * (cellSize + cellGap), since column 0
     * has no gap before it.
     */
    final int getColX(int col) {
        int x;
        if (col > 0) {
            x = this.offsetX + this.cellSize * col + col * this.cellGap;
        } else {
            x = this.offsetX + this.cellSize * col;
        }

        return x;
    }

    /**
     * Clears the source before writing the target, so a move onto its own cell, as when the cursor
     * is clamped at an edge, keeps the jewel.
     */
    final void placeJewel(int fromCol, int fromRow, int toCol, int toRow, int jewel) {
        this.clearCell(fromCol, fromRow);
        this.board[toRow][toCol] = jewel;
    }

    // Flood-fills same-colored neighbours, marking them negative and counting them.
    final void markMatches(int col, int row, int color) {
        // Negating the visited cell keeps the recursion from coming back to it, since neighbours
        // are compared with the positive color. The starting cell is marked even when nothing
        // matches, so callers must call unmarkMatches or removeMarked afterwards. Recursion depth
        // can reach the number of board cells.
        this.board[row][col] = color * -1;
        // In the horizontal tests only the column bound limits the search, and in the vertical
        // tests only the row bound does.
        if (col < 6 && row >= 0 && row <= 7 && this.board[row][col + 1] == color) {
            ++this.matchCount;
            this.markMatches(col + 1, row, color);
        }

        if (col > 0 && row >= 0 && row <= 7 && this.board[row][col - 1] == color) {
            ++this.matchCount;
            this.markMatches(col - 1, row, color);
        }

        if (col >= 0 && col <= 6 && row < 6 && this.board[row + 1][col] == color) {
            ++this.matchCount;
            this.markMatches(col, row + 1, color);
        }

        if (col >= 0 && col <= 6 && row > 0 && this.board[row - 1][col] == color) {
            ++this.matchCount;
            this.markMatches(col, row - 1, color);
        }

    }

    /**
     * Restores every marked cell to its positive color.
     */
    final void unmarkMatches() {
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 7; ++j) {
                if (this.board[i][j] < 0) {
                    this.board[i][j] *= -1;
                }
            }
        }

    }

    /**
     * Empties every marked cell and lowers jewelCount by one per cell.
     */
    final void removeMarked() {
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 7; ++j) {
                if (this.board[i][j] < 0) {
                    this.board[i][j] = 0;
                    this.clearCell(j, i);
                    --this.jewelCount;
                }
            }
        }

    }

    /**
     * Lets jewels fall into empty cells below them by repeating bottom-up passes over rows 5 to 1
     * until a pass moves nothing. Each pass moves a jewel at most one row, so a jewel in row 3
     * above three empty cells settles after three passes plus a final empty one. Row 0, which
     * holds the steered jewel, is not moved.
     */
    final void dropJewels() {
        boolean moved = true;
        while (moved) {
            moved = false;
            for (int i = 5; i >= 1; --i) {
                for (int j = 0; j < 7; ++j) {
                    if (this.board[i + 1][j] == 0 && this.board[i][j] != 0) {
                        this.placeJewel(j, i, j, i + 1, this.board[i][j]);
                        moved = true;
                    }
                }
            }
        }

    }

    final void clearCell(int col, int row) {
        this.board[row][col] = 0;
    }

    /**
     * Shifts every jewel in rows 1 to 6 up one row and fills the emptied bottom row with seven new
     * jewels, raising jewelCount by 7. A jewel moved into row 0 ends the game in stepFall.
     */
    final void addRow() {
        int newJewel = 1;

        for (int row = 1; row < 7; ++row) {
            for (int col = 0; col < 7; ++col) {
                if (this.board[row][col] != 0) {
                    // Rows are processed top down, so each row moves into the space just vacated
                    // by the row above it.
                    this.placeJewel(col, row, col, row - 1, this.board[row][col]);
                }
            }
        }

        for (int col = 0; col < 7; ++col) {
            boolean reroll = true;
            while (reroll) {
                reroll = false;
                newJewel = this.randomInt(6) + 1;
                if (col != 0) {
                    // Each new jewel differs from its left neighbour and from the jewel now
                    // directly above, so the new row adds no pair of equal neighbours.
                    if (newJewel == this.board[6][col - 1] || newJewel == this.board[5][col]) {
                        reroll = true;
                    }
                } else if (newJewel == this.board[5][col]) {
                    reroll = true;
                }
            }

            this.board[6][col] = newJewel;
        }

        this.jewelCount += 7;
    }

    /**
     * Makes the next round harder, refills the board, loads and dims a background, and switches to
     * the game screen.
     */
    final void startRound() {
        --this.jewelTarget;
        if (this.jewelTarget < 8) {
            this.jewelTarget = 8;
        }

        --this.dropInterval;
        if (this.dropInterval < 32) {
            this.dropInterval = 32;
        }

        this.resetBoard();
        // round % 4 with 0 mapped to 4 cycles the backgrounds 1, 2, 3, 4; round 5 gives 1 again.
        int bgIndex = this.round % 4;
        if (bgIndex == 0) {
            bgIndex = 4;
        }

        try {
            this.sourceImage = Image.createImage("/b" + bgIndex);
        } catch (Exception e) {
        }

        this.bg = this.scaleImageDimmed(this.sourceImage, this.width, this.height);
        this.state = 2;
    }

    /**
     * Shows the registration instructions and two steps. UP and DOWN move the highlight, but never
     * past DragonJewels.regStep, so step 2 becomes reachable only after step 1 has been chosen.
     */
    final void drawRegisterMenu() {
        if (this.keyHeld) {
            if (this.pendingKey == UP) {
                this.pendingKey = 0;
                if (this.stepIndex > 0) {
                    --this.stepIndex;
                }
            } else if (this.pendingKey == DOWN) {
                this.pendingKey = 0;
                if (this.stepIndex < DragonJewels.regStep) {
                    ++this.stepIndex;
                }
            }
        }

        this.g.setColor(0);
        this.g.fillRect(0, 0, this.width, 1);

        // Vertical gradient: row y gets red and green min(y, 255) and blue min(200 + y / 4, 255).
        // Each fillRect is y rows tall, and later rows paint over the lower part.
        for (int y = 0; y < this.height; ++y) {
            int shade = y;
            if (y > 255) {
                shade = 255;
            }

            int blue = 200 + (y >> 2);
            if (blue > 255) {
                blue = 255;
            }

            this.g.setColor(shade, shade, blue);
            this.g.fillRect(0, y, this.width, y);
        }

        int lineHeight = this.smallFont.getHeight() + 2;
        int xPos = this.smallFont.stringWidth(this.cursorMark) + 4;
        int yPos;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.titleColor, xPos, 2, 20);
        this.g.setColor(this.lineColor);
        this.g.drawLine(0, 20, this.width, 20);
        yPos = 30;
        this.drawOutlinedText(this.freeRegLine1, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        this.drawOutlinedText(this.freeRegLine2, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        this.drawOutlinedText(this.gameLine1, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        this.drawOutlinedText(this.gameLine2, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight * 2;
        int colorVal;
        if (this.stepIndex == 0) {
            colorVal = this.selectedColor;
            ++this.blinkTick;
            if (this.blinkTick % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, colorVal, 1, yPos, 20);
            }

            if (this.keyHeld && this.pendingKey == FIRE) {
                this.pendingKey = 0;
                // Step 1 is recorded, new key digits are drawn and settings are saved before the
                // URL is opened, since openUrl exits the application.
                DragonJewels.regStep = 1;
                this.regenerateCode();
                midlet.saveSettings();
                StringBuffer codeUrl = new StringBuffer();
                // The template's fixed prefix places the id placeholder at index 49 and the try
                // digits at 69 to 76; changing any text before them moves those positions.
                codeUrl.append("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j15&ref=").append(DragonJewels.referrer).append("&rc=").append(DragonJewels.regCount);

                // overwrite the imei placeholder (from 49) and the try digits (69..76)
                for (int sp = 0; sp < 15; ++sp) {
                    codeUrl.setCharAt(49 + sp, DragonJewels.imei.charAt(sp));
                }

                // The eight try digits carry key digit 2 at index 70, key digit 3 at 73 and key
                // digit 1 at 75, with random digits at the other five positions.
                codeUrl.setCharAt(69, (char) (this.randomInt(10) + 48));
                codeUrl.setCharAt(70, (char) (DragonJewels.keyDigit2 + 48));
                codeUrl.setCharAt(71, (char) (this.randomInt(10) + 48));
                codeUrl.setCharAt(72, (char) (this.randomInt(10) + 48));
                codeUrl.setCharAt(73, (char) (DragonJewels.keyDigit3 + 48));
                codeUrl.setCharAt(74, (char) (this.randomInt(10) + 48));
                codeUrl.setCharAt(75, (char) (DragonJewels.keyDigit1 + 48));
                codeUrl.setCharAt(76, (char) (this.randomInt(10) + 48));
                this.openUrl(codeUrl.toString());
            }
        } else {
            colorVal = this.normalColor;
        }

        this.drawOutlinedText(this.step1Text, this.smallFont, 0, colorVal, xPos, yPos, 20);
        yPos += lineHeight;
        if (this.stepIndex == 1) {
            colorVal = this.selectedColor;
            ++this.blinkTick;
            if (this.blinkTick % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, colorVal, 1, yPos, 20);
            }

            if (this.keyHeld && this.pendingKey == FIRE) {
                this.pendingKey = 0;
                // Step 2 rechecks the stored code first, so an already valid code goes straight to
                // the status screen.
                this.checkRegCode();
                if (this.registeredFlag == 1) {
                    this.state = 11;
                } else {
                    this.state = 12;
                }
            }
        } else {
            colorVal = this.normalColor;
        }

        this.drawOutlinedText(this.step2Text, this.smallFont, 0, colorVal, xPos, yPos, 20);
        this.drawBackButton();
        // Right soft key or pound returns to the main menu; the registration progress is kept.
        if (this.keyHeld && this.pendingKey == -7) {
            this.pendingKey = 0;
            this.state = 0;
        }

    }

    /**
     * Draws the Back label in a white box with a one pixel black frame at the bottom right corner;
     * the box height uses the font height minus 2.
     */
    final void drawBackButton() {
        int lineHeight = this.smallFont.getHeight() - 2;
        int textWidth = this.smallFont.stringWidth(this.backLabel);
        this.g.setColor(0);
        this.g.fillRect(this.width - textWidth - 3, this.height - lineHeight - 3, textWidth + 3, lineHeight + 3);
        this.g.setColor(16777215);
        this.g.fillRect(this.width - textWidth - 2, this.height - lineHeight - 2, textWidth + 1, lineHeight + 1);
        this.g.setColor(0);
        this.g.drawString(this.backLabel, this.width - textWidth - 1, this.height - lineHeight - 1, 20);
    }

    /**
     * Lets the player set three code digits and confirm with OK. Number keys write the selected
     * digit and advance; FIRE or DOWN raise it and UP lowers it, both wrapping within 0..9.
     */
    final void drawRegCodeEntry() {
        if (this.keyHeld) {
            if (this.pendingKey == LEFT) {
                this.pendingKey = 0;
                if (this.codeDigitIndex > 0) {
                    --this.codeDigitIndex;
                }
            } else if (this.pendingKey == RIGHT) {
                this.pendingKey = 0;
                // Position 3 is the OK button.
                if (this.codeDigitIndex < 3) {
                    ++this.codeDigitIndex;
                }
            } else if (this.pendingKey >= 40000 && this.pendingKey <= 40009) {
                // a number key was pressed: store the digit in the selected position
                switch (this.codeDigitIndex) {
                    case 0:
                        DragonJewels.codeDigit1 = this.pendingKey - 40000;
                        ++this.codeDigitIndex;
                        break;
                    case 1:
                        DragonJewels.codeDigit2 = this.pendingKey - 40000;
                        ++this.codeDigitIndex;
                        break;
                    case 2:
                        DragonJewels.codeDigit3 = this.pendingKey - 40000;
                        ++this.codeDigitIndex;
                        break;
                    // At the OK position a digit key is consumed without effect.
                    default:
                        break;
                }

                this.pendingKey = 0;
            }
        }

        this.g.setColor(0);
        this.g.fillRect(0, 0, this.width, 1);

        for (int y = 0; y < this.height; ++y) {
            int shade = y;
            if (y > 255) {
                shade = 255;
            }

            int blue = 200 + (y >> 2);
            if (blue > 255) {
                blue = 255;
            }

            this.g.setColor(shade, shade, blue);
            this.g.fillRect(0, y, this.width, y);
        }

        int lineHeight = this.smallFont.getHeight() + 2;
        int xPos = this.smallFont.stringWidth(this.cursorMark) + 4;
        int digitGap = this.smallFont.stringWidth("X") + 4;
        int yPos;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.titleColor, xPos, 2, 20);
        this.g.setColor(this.lineColor);
        this.g.drawLine(0, 20, this.width, 20);
        yPos = 30;
        this.drawOutlinedText(this.insertCodeLabel, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        int colorVal;
        if (this.codeDigitIndex == 0) {
            colorVal = this.selectedColor;
            if (this.keyHeld) {
                if (this.pendingKey == FIRE || this.pendingKey == DOWN) {
                    this.pendingKey = 0;
                    DragonJewels.codeDigit1 = (DragonJewels.codeDigit1 + 1) % 10;
                } else if (this.keyHeld && this.pendingKey == UP) {
                    this.pendingKey = 0;
                    // Adding 10 before the modulo wraps 0 down to 9.
                    DragonJewels.codeDigit1 = (DragonJewels.codeDigit1 + -1 + 10) % 10;
                }
            }
        } else {
            colorVal = this.normalColor;
        }

        // digit + 48 is its character, mapping 0..9 to '0'..'9'.
        this.drawOutlinedText("" + (char) (DragonJewels.codeDigit1 + 48), this.smallFont, 0, colorVal, xPos, yPos, 20);
        xPos += digitGap;
        if (this.codeDigitIndex == 1) {
            colorVal = this.selectedColor;
            if (this.keyHeld) {
                if (this.pendingKey == FIRE || this.pendingKey == DOWN) {
                    this.pendingKey = 0;
                    DragonJewels.codeDigit2 = (DragonJewels.codeDigit2 + 1) % 10;
                } else if (this.pendingKey == UP) {
                    this.pendingKey = 0;
                    DragonJewels.codeDigit2 = (DragonJewels.codeDigit2 + -1 + 10) % 10;
                }
            }
        } else {
            colorVal = this.normalColor;
        }

        this.drawOutlinedText("" + (char) (DragonJewels.codeDigit2 + 48), this.smallFont, 0, colorVal, xPos, yPos, 20);
        xPos += digitGap;
        if (this.codeDigitIndex == 2) {
            colorVal = this.selectedColor;
            if (this.keyHeld) {
                if (this.pendingKey == FIRE || this.pendingKey == DOWN) {
                    this.pendingKey = 0;
                    DragonJewels.codeDigit3 = (DragonJewels.codeDigit3 + 1) % 10;
                } else if (this.pendingKey == UP) {
                    this.pendingKey = 0;
                    DragonJewels.codeDigit3 = (DragonJewels.codeDigit3 + -1 + 10) % 10;
                }
            }
        } else {
            colorVal = this.normalColor;
        }

        this.drawOutlinedText("" + (char) (DragonJewels.codeDigit3 + 48), this.smallFont, 0, colorVal, xPos, yPos, 20);
        // OK sits four digit widths after the third digit.
        xPos += digitGap * 4;
        if (this.codeDigitIndex == 3) {
            colorVal = this.selectedColor;
            // There is no keyHeld test here, so a FIRE that was already released still confirms.
            // Settings are saved before the check, storing whatever digits were entered.
            if (this.pendingKey == FIRE) {
                this.pendingKey = 0;
                midlet.saveSettings();
                this.checkRegCode();
                this.state = 11;
                this.codeDigitIndex = 0;
            }
        } else {
            colorVal = this.buttonColor;
        }

        this.drawOutlinedText(this.okLabel, this.smallFont, 0, colorVal, xPos, yPos, 20);
        this.drawBackButton();
        // Leaving resets the position to the first digit; the digits themselves are kept.
        if (this.keyHeld && this.pendingKey == -7) {
            this.pendingKey = 0;
            this.state = 0;
            this.codeDigitIndex = 0;
        }

    }

    /**
     * Reports the result of the last checkRegCode; FIRE resets registration progress and returns
     * to the main menu.
     */
    final void drawRegStatus() {
        this.g.setColor(0);
        this.g.fillRect(0, 0, this.width, 1);

        for (int y = 0; y < this.height; ++y) {
            int shade = y;
            if (y > 255) {
                shade = 255;
            }

            int blue = 200 + (y >> 2);
            if (blue > 255) {
                blue = 255;
            }

            this.g.setColor(shade, shade, blue);
            this.g.fillRect(0, y, this.width, y);
        }

        int lineHeight = this.smallFont.getHeight() + 2;
        int xPos = this.smallFont.stringWidth(this.cursorMark) + 4;
        int yPos;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.titleColor, xPos, 2, 20);
        this.g.setColor(this.lineColor);
        this.g.drawLine(0, 20, this.width, 20);
        yPos = 30;
        this.drawOutlinedText(this.regStatusLabel, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        if (this.registeredFlag == 0) {
            this.drawOutlinedText(this.unregisteredText, this.smallFont, 0, this.unregisteredColor, xPos, yPos, 20);
            this.drawOutlinedText(this.registerAgainText, this.smallFont, 0, this.unregisteredColor, xPos, yPos + lineHeight, 20);
        } else {
            this.drawOutlinedText(this.registeredText, this.smallFont, 0, this.selectedColor, xPos, yPos, 20);
        }

        this.drawOutlinedText(this.backLabel, this.smallFont, 0, this.selectedColor, xPos, yPos + lineHeight * 2, 20);
        // Clears the entered digits, draws new key digits and restarts registration from step 1.
        // regCount grows only for a successful registration, and everything is saved.
        // registeredFlag keeps its value until the next checkRegCode.
        if (this.keyHeld && this.pendingKey == FIRE) {
            DragonJewels.codeDigit1 = 0;
            DragonJewels.codeDigit2 = 0;
            DragonJewels.codeDigit3 = 0;
            this.regenerateCode();
            this.pendingKey = 0;
            this.state = 0;
            DragonJewels.regStep = 0;
            this.stepIndex = 0;
            if (this.registeredFlag == 1) {
                ++DragonJewels.regCount;
            }

            midlet.saveSettings();
        }

    }

    /**
     * Asks whether to open the download site. Yes opens a URL carrying referrer and regCount,
     * which exits the application; No or the right soft key return to the main menu.
     */
    final void drawDownloadMenu() {
        if (this.keyHeld) {
            if (this.pendingKey == UP) {
                this.pendingKey = 0;
                // The selection stays between 0 and 1.
                if (this.yesNoIndex > 0) {
                    --this.yesNoIndex;
                }
            } else if (this.pendingKey == DOWN) {
                this.pendingKey = 0;
                if (this.yesNoIndex < 1) {
                    ++this.yesNoIndex;
                }
            }
        }

        this.g.setColor(0);
        this.g.fillRect(0, 0, this.width, 1);

        for (int y = 0; y < this.height; ++y) {
            int shade = y;
            if (y > 255) {
                shade = 255;
            }

            int blue = 200 + (y >> 2);
            if (blue > 255) {
                blue = 255;
            }

            this.g.setColor(shade, shade, blue);
            this.g.fillRect(0, y, this.width, y);
        }

        int lineHeight = this.smallFont.getHeight() + 2;
        int xPos = this.smallFont.stringWidth(this.cursorMark) + 4;
        int yPos;
        this.drawOutlinedText(this.downloadLabel, this.smallFont, 0, this.titleColor, xPos, 2, 20);
        this.g.setColor(this.lineColor);
        this.g.drawLine(0, 20, this.width, 20);
        yPos = 30;
        this.drawOutlinedText(this.connectPrompt, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        this.drawOutlinedText(this.siteLine, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        this.drawOutlinedText(this.downloadLine, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        this.drawOutlinedText(this.connectQuestion, this.smallFont, 0, this.textColor, xPos, yPos, 20);
        yPos += lineHeight;
        int colorVal;
        if (this.yesNoIndex == 0) {
            colorVal = this.selectedColor;
            ++this.blinkTick;
            if (this.blinkTick % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, colorVal, 1, yPos, 20);
            }

            if (this.keyHeld && this.pendingKey == FIRE) {
                this.pendingKey = 0;
                StringBuffer url = new StringBuffer();
                url.append("http://www.games.example/wap.php?id=j15&ref=");
                url.append(DragonJewels.referrer);
                url.append("&rc=");
                url.append(DragonJewels.regCount);
                this.openUrl(url.toString());
            }
        } else {
            colorVal = this.normalColor;
        }

        this.drawOutlinedText(this.yesLabel, this.smallFont, 0, colorVal, xPos, yPos, 20);
        yPos += lineHeight;
        if (this.yesNoIndex == 1) {
            colorVal = this.selectedColor;
            ++this.blinkTick;
            if (this.blinkTick % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, colorVal, 1, yPos, 20);
            }

            if (this.keyHeld && this.pendingKey == FIRE) {
                this.pendingKey = 0;
                this.state = 0;
                this.yesNoIndex = 0;
            }
        } else {
            colorVal = this.normalColor;
        }

        this.drawOutlinedText(this.noLabel, this.smallFont, 0, colorVal, xPos, yPos, 20);
        this.drawBackButton();
        if (this.keyHeld && this.pendingKey == -7) {
            this.pendingKey = 0;
            this.state = 0;
            this.yesNoIndex = 0;
        }

    }

    // The entered code is valid when each digit equals its key digit plus a device id digit, mod 10.
    final void checkRegCode() {
        // Digits 1, 2 and 3 use id characters 11, 10 and 9. For example, key digit 3 with id
        // character '7' (code 55) gives (3 + 55 - 48) % 10 = 0.
        int expected1 = (DragonJewels.keyDigit1 + DragonJewels.imei.charAt(11) - 48) % 10;
        int expected2 = (DragonJewels.keyDigit2 + DragonJewels.imei.charAt(10) - 48) % 10;
        int expected3 = (DragonJewels.keyDigit3 + DragonJewels.imei.charAt(9) - 48) % 10;
        if (DragonJewels.codeDigit1 == expected1 && DragonJewels.codeDigit2 == expected2 && DragonJewels.codeDigit3 == expected3) {
            this.registeredFlag = 1;
        } else {
            this.registeredFlag = 0;
        }

    }

    /**
     * Draws three new key digits the same way the constructor does, each a random digit plus id
     * character 14, 12 or 13, mod 10.
     */
    final void regenerateCode() {
        DragonJewels.keyDigit1 = (this.randomInt(10) + (DragonJewels.imei.charAt(14) - 48)) % 10;
        DragonJewels.keyDigit2 = (this.randomInt(10) + (DragonJewels.imei.charAt(12) - 48)) % 10;
        DragonJewels.keyDigit3 = (this.randomInt(10) + (DragonJewels.imei.charAt(13) - 48)) % 10;
    }

    /**
     * Finds the raw key codes of the two soft keys. A platform name starting with one of two
     * prefixes gets -6 and -7. Otherwise the presence of vendor-specific classes selects -1 and
     * -4, or 21 and 22 or -21 and -22 depending on the key name of -21. On other devices key names
     * are searched for SOFT, and codes whose names also contain 1 or 2 become left and right.
     */
    final void detectSoftKeys() {
        this.softKeyLeftCode = 0;
        this.softKeyRightCode = 0;
        String platform;
        if ((platform = System.getProperty("microedition.platform")).charAt(0) == 'N' && platform.charAt(1) == 'o' || platform.charAt(0) == 'S' && platform.charAt(1) == 'o') {
            this.softKeyLeftCode = -6;
            this.softKeyRightCode = -7;
        } else {
            try {
                Class.forName("com.siemens.mp.lcdui.Image");
                this.softKeyLeftCode = -1;
                this.softKeyRightCode = -4;
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName("com.motorola.phonebook.PhoneBookRecord");
                    if (this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                        this.softKeyLeftCode = -21;
                        this.softKeyRightCode = -22;
                    } else {
                        this.softKeyLeftCode = 21;
                        this.softKeyRightCode = 22;
                    }
                } catch (ClassNotFoundException e1) {
                    try {
                        // These two probes may both succeed; the later one wins.
                        if (this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                            this.softKeyLeftCode = 21;
                            this.softKeyRightCode = 22;
                        }

                        if (this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                            this.softKeyLeftCode = -6;
                            this.softKeyRightCode = -7;
                        }
                    } catch (Exception e2) {
                    }

                    // Scans codes -127..126. getKeyName throws IllegalArgumentException for codes
                    // the device does not use, and each such exception fills any still-unknown
                    // soft key with -6 or -7.
                    for (int keyCode = -127; keyCode < 127; ++keyCode) {
                        try {
                            if (this.getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
                                if (this.getKeyName(keyCode).indexOf("1") >= 0) {
                                    this.softKeyLeftCode = keyCode;
                                }

                                if (this.getKeyName(keyCode).indexOf("2") >= 0) {
                                    this.softKeyRightCode = keyCode;
                                }
                            }
                        } catch (Exception e2) {
                            if (this.softKeyLeftCode == 0) {
                                this.softKeyLeftCode = -6;
                            }

                            if (this.softKeyRightCode == 0) {
                                this.softKeyRightCode = -7;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns 0..bound-1: the remainder of nextInt has magnitude below bound, so Math.abs never
     * meets Integer.MIN_VALUE; for example -23 % 10 = -3 gives 3.
     */
    final int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Hands the URL to the platform and closes the application. On platforms whose name starts
     * with one prefix the application exits before the request, elsewhere after it. A
     * ConnectionNotFoundException is printed, and the exit still happens.
     */
    final void openUrl(String url) {
        String platform;
        if ((platform = System.getProperty("microedition.platform")).charAt(0) == 'N' && platform.charAt(1) == 'o') {
            this.exitApp();

            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }

            this.exitApp();
        }

    }

    /**
     * Clears the current displayable, then calls destroyApp(false) and notifyDestroyed on the
     * midlet.
     */
    private final void exitApp() {
        this.display.setCurrent(null);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
}
