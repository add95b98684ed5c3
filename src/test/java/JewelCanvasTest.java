/*
 * Runs the real MIDlet in MicroEmulator's headless runner and checks menus, rounds, registration
 * and saved settings by driving the canvas by hand. A class-wide message listener collects every
 * link the MIDlet hands to the phone into a shared list that awaitUrl waits on. Before each test,
 * startGame resets the shared state, starts a new MIDlet, waits for its canvas and background,
 * then stops the canvas loop, so each step happens only when the test calls tick. press sends a
 * key down and up with a tick after each, and assertSaved checks the record store by clearing the
 * fields and reloading them.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Starts the real MIDlet in MicroEmulator's headless runner and drives its canvas as the phone does.
public class JewelCanvasTest {
    /**
     * Game and soft keys arrive as negative codes; POUND is the character code of '#', and digit
     * keys are passed as chars such as '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, POUND = 35;
    /**
     * Written by the emulator's message thread and read by the test thread, so every access
     * synchronizes on the list itself.
     */
    static final List<String> urls = new ArrayList<String>();
    DragonJewels midlet;
    JewelCanvas canvas;

    @BeforeClass
    public static void listenForUrls() {
        Message.addListener((level, title, text, throwable) -> {
            synchronized (urls) {
                // Keeps the text from the first "http" to the end, dropping whatever wording the
                // emulator puts before the link.
                urls.add(text.substring(text.indexOf("http")));
                urls.notifyAll();
            }
        });
    }

    @Before
    public void startGame() throws Exception {
        synchronized (urls) {
            urls.clear();
        }
        // each start is a fresh phone: no count carried over, and the same pseudo device id
        DragonJewels.regCount = 0;
        // random is static on JewelCanvas, so this seed reaches the canvas that Headless.main
        // creates next.
        JewelCanvas.random.setSeed(7);
        // Kept so the wait below can tell the new MIDlet from the one the previous test left
        // behind.
        DragonJewels previous = JewelCanvas.midlet;
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "DragonJewels"});
        long until = System.currentTimeMillis() + 10000;
        // Waits until the new MIDlet, its canvas and the canvas's background image all exist,
        // failing after 10 seconds.
        while (JewelCanvas.midlet == previous || JewelCanvas.midlet.canvas == null || JewelCanvas.midlet.canvas.bg == null) {
            assertTrue("the game did not start", System.currentTimeMillis() < until);
            Thread.sleep(10);
        }
        midlet = JewelCanvas.midlet;
        canvas = midlet.canvas;
        // stop the canvas's own loop, so that each step is the test's tick()
        canvas.requestStop();
        // Joining makes sure the loop thread is gone before the test calls tick itself.
        canvas.thread.join();
        // Cleared so that assertEnded can later see a stop request that the game itself made.
        canvas.stopRequested = false;
    }

    void press(int key) {
        canvas.keyPressed(key);
        // A tick after both the press and the release lets the canvas handle each one separately.
        canvas.tick();
        canvas.keyReleased(key);
        canvas.tick();
    }

    String awaitUrl() throws InterruptedException {
        synchronized (urls) {
            long until = System.currentTimeMillis() + 5000;
            while (urls.isEmpty() && System.currentTimeMillis() < until) {
                urls.wait(100);
            }
            // Exactly one link is expected; if none arrives within 5 seconds, this fails with size
            // 0.
            assertEquals(1, urls.size());
            return urls.get(0);
        }
    }

    // the MIDlet ended: destroyApp stopped the loop, and the phone no longer runs it
    void assertEnded() {
        assertTrue(canvas.stopRequested);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    static String settings() {
        // Flattens every setting into one string, with the digits run together, for example 705
        // for the code digits 7, 0 and 5.
        return DragonJewels.imei + " " + DragonJewels.regStep + " " + DragonJewels.codeDigit1 + DragonJewels.codeDigit2 + DragonJewels.codeDigit3
                + " " + DragonJewels.keyDigit1 + DragonJewels.keyDigit2 + DragonJewels.keyDigit3 + " " + DragonJewels.regCount;
    }

    // the record store must hold the settings in force now
    void assertSaved() {
        String expected = settings();
        // The null and -1 values cannot survive a reload, so the comparison passes only if
        // loadSettings read every field back.
        DragonJewels.imei = null;
        DragonJewels.regStep = DragonJewels.codeDigit1 = DragonJewels.codeDigit2 = DragonJewels.codeDigit3 = -1;
        DragonJewels.keyDigit1 = DragonJewels.keyDigit2 = DragonJewels.keyDigit3 = DragonJewels.regCount = -1;
        midlet.loadSettings();
        assertEquals(expected, settings());
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.bg.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so tests compare plain RGB values.
        return rgb[0] & 0xffffff;
    }

    // picks a title menu entry: 1 Info, 2 Registration, 3 Download, 4 Exit
    void choose(int entry) {
        // Entry n takes n RIGHT presses from menuIndex 0, so this assumes the title menu is still
        // on its first entry.
        for (int i = 0; i < entry; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    void startRound() {
        // The flag makes FIRE on the title open level select (state 1) instead of registration
        // (state 9); the second FIRE accepts the level and starts play in state 2.
        canvas.registeredFlag = 1;
        press(FIRE);
        press(FIRE);
        assertEquals(2, canvas.state);
        // An empty 7x7 board lets each test set exactly the cells it needs.
        canvas.board = new int[7][7];
    }

    void drop() {
        press(FIRE);
        // Ticks until the piece has landed and every chain has settled, with no upper limit.
        while (canvas.dropping) {
            canvas.tick();
        }
    }

    @Test
    public void startShowsTheTitleScreen() {
        assertEquals(0, canvas.state);
        assertEquals(canvas.getWidth(), canvas.bg.getWidth());
        assertEquals(canvas.getHeight(), canvas.bg.getHeight());
        assertEquals(16, canvas.cellSize);
        for (int i = 0; i < 6; i++) {
            assertEquals(16, canvas.jewelImages[i].getWidth());
        }
    }

    @Test
    public void titleMenuCyclesAndWraps() {
        for (int i = 1; i <= 5; i++) {
            press(RIGHT);
            // There are five entries and the index wraps: five RIGHT presses give 5 % 5 = 0, and
            // LEFT from 0 gives 4; '6' and '4' step the same way.
            assertEquals(i % 5, canvas.menuIndex);
        }
        press(LEFT);
        assertEquals(4, canvas.menuIndex);
        press('6');
        assertEquals(0, canvas.menuIndex);
        press('4');
        assertEquals(4, canvas.menuIndex);
    }

    @Test
    public void infoScrollsTheHelpAndReturns() {
        choose(1);
        assertEquals(6, canvas.state);
        int x = canvas.scrollX;
        canvas.tick();
        // Each tick moves the text 2 pixels left; the loop runs until scrollX jumps back up to the
        // screen width, with a cap of 5000 ticks.
        assertEquals(x - 2, canvas.scrollX);
        for (int i = 0; i < 5000 && canvas.scrollX < x; i++) {
            canvas.tick();
        }
        assertEquals("the text comes round again", canvas.width, canvas.scrollX);
        press(FIRE);
        assertEquals(0, canvas.state);
    }

    @Test
    public void newGameWhileUnregisteredOpensRegistration() {
        press(FIRE);
        assertEquals(9, canvas.state);
    }

    @Test
    public void levelSelectPicksTheLevelAndGoesBack() {
        canvas.registeredFlag = 1;
        press(FIRE);
        assertEquals(1, canvas.state);
        press(POUND);
        assertEquals(0, canvas.state);
        press(FIRE);
        press(UP);
        press(UP);
        assertEquals(1, canvas.difficultyIndex);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, canvas.difficultyIndex);
        press(FIRE);
        assertEquals(2, canvas.state);
        assertEquals(1, canvas.round);
        // Level index 3 starts round 1 with a target of 12 jewels and a new row every 47 drops.
        assertEquals(12, canvas.jewelTarget);
        assertEquals(47, canvas.dropInterval);
    }

    @Test
    public void roundMovesDropsAndClearsChains() {
        startRound();
        // The falling piece follows the cursor and stops at the edges: four LEFT presses reach
        // column 0, seven RIGHT presses reach column 6.
        canvas.board[0][3] = 1;
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        assertEquals(0, canvas.cursorCol);
        assertEquals(1, canvas.board[0][0]);
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        assertEquals(6, canvas.cursorCol);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1}, canvas.board[0]);
        // The piece lands at [6][6] next to the 1 at [6][5]; two joined jewels do not clear, so
        // the count goes from 40 to 41.
        canvas.board[6] = new int[] {2, 1, 1, 2, 2, 1, 0};
        canvas.board[5][2] = 2;
        canvas.jewelCount = 40;
        drop();
        assertEquals("two joined stay", 1, canvas.board[6][6]);
        assertEquals(41, canvas.jewelCount);
        // Two LEFT presses put the piece in column 1, where it lands at [5][1] and joins [6][1]
        // and [6][2] to clear three 1s; the 2 at [5][2] then falls beside [6][3] and [6][4] and
        // clears three 2s, so the count is 41 + 1 - 6 = 36.
        canvas.board[0][3] = 1;
        press(LEFT);
        press(LEFT);
        drop();
        assertArrayEquals("three go, and the three that join as they fall", new int[] {2, 0, 0, 0, 0, 1, 1}, canvas.board[6]);
        assertArrayEquals(new int[7], canvas.board[5]);
        assertEquals(36, canvas.jewelCount);
        assertEquals(3, canvas.cursorCol);
        // After the drop, a new piece appears at the top of column 3.
        assertTrue(canvas.board[0][3] != 0);
    }

    @Test
    public void roundAddsRowsAndEndsInGameOver() {
        startRound();
        // One drop short of the interval, so this drop adds a row: on an empty board the piece
        // lands at row 5, not row 6, and the new bottom row is full, with no jewel equal to its
        // left neighbour or to the one above.
        canvas.droppedCount = canvas.dropInterval - 1;
        canvas.board[0][3] = 1;
        drop();
        assertEquals(1, canvas.board[5][3]);
        for (int col = 0; col < 7; col++) {
            assertTrue(canvas.board[6][col] != 0 && canvas.board[6][col] != canvas.board[5][col]);
            assertTrue(col == 0 || canvas.board[6][col] != canvas.board[6][col - 1]);
        }
        for (int row = 1; row < 7; row++) {
            // The column alternates 3 and 2 from row 1 down, so the piece of kind 1 forms no chain
            // and the full column ends the game in state 4.
            canvas.board[row][3] = 2 + row % 2;
        }
        canvas.board[0][3] = 1;
        drop();
        assertEquals(4, canvas.state);
        press(FIRE);
        assertEquals(0, canvas.state);
    }

    @Test
    public void clearedRoundGoesToTheNextRoundFaster() {
        startRound();
        // Reaching the target switches to state 8 on the next tick; 51 more ticks start round 2
        // with a target of 15 and an interval of 62.
        canvas.jewelCount = canvas.jewelTarget;
        canvas.tick();
        assertEquals(8, canvas.state);
        for (int i = 0; i <= 50; i++) {
            canvas.tick();
        }
        assertEquals(2, canvas.state);
        assertEquals(2, canvas.round);
        assertEquals(15, canvas.jewelTarget);
        assertEquals(62, canvas.dropInterval);
        assertEquals("the second background", 0x6a1b9a, pixel(0, 0));
        // Each channel of the background is halved, rounding down: 0x6a to 0x35, 0x1b to 0x0d, and
        // 0x9a to 0x4d.
        assertEquals("dimmed behind the board", 0x350d4d, pixel(canvas.centerX, canvas.centerY));
    }

    @Test
    public void stepOneSavesAndHandsThePhoneTheIdAndKeyDigits() throws Exception {
        choose(2);
        press(FIRE);
        // FIRE on step one sets regStep to 1 and hands the phone a link with the device id;
        // positions 70, 73 and 75 hold key digits 2, 3 and 1.
        String url = awaitUrl();
        assertEquals(1, DragonJewels.regStep);
        assertTrue(url.startsWith("http://www.games.example/wap/rjav/stepj.php?imei=" + DragonJewels.imei + "&try="));
        assertTrue(url.endsWith("&id=j15&ref=direct&rc=0"));
        assertEquals(DragonJewels.keyDigit2, url.charAt(70) - '0');
        assertEquals(DragonJewels.keyDigit3, url.charAt(73) - '0');
        assertEquals(DragonJewels.keyDigit1, url.charAt(75) - '0');
        assertEnded();
        assertSaved();
    }

    @Test
    public void regCodeEntrySetsTheDigitsAndShowsTheStatus() {
        DragonJewels.regStep = 1;
        choose(2);
        // With regStep 1, DOWN then FIRE opens code entry (state 12), and POUND returns to the
        // title.
        press(DOWN);
        press(FIRE);
        assertEquals(12, canvas.state);
        press(POUND);
        assertEquals(0, canvas.state);
        press(FIRE);
        press(FIRE);
        assertEquals(12, canvas.state);
        press('7');
        assertEquals(7, DragonJewels.codeDigit1);
        // UP on a digit of 0 wraps it to 9.
        press(UP);
        assertEquals(9, DragonJewels.codeDigit2);
        press(DOWN);
        press(FIRE);
        assertEquals(1, DragonJewels.codeDigit2);
        press(LEFT);
        // The digit index stops at 0 on the left and at 3 on the right; FIRE at 3 submits, a wrong
        // code shows the status screen (state 11), and the digits are saved.
        assertEquals(0, canvas.codeDigitIndex);
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, canvas.codeDigitIndex);
        press(FIRE);
        assertEquals(11, canvas.state);
        assertEquals("a wrong code", 0, canvas.registeredFlag);
        assertSaved();
    }

    @Test
    public void statusScreenStartsRegistrationAfresh() {
        DragonJewels.regStep = 1;
        DragonJewels.codeDigit1 = 7;
        String keys = "" + DragonJewels.keyDigit1 + DragonJewels.keyDigit2 + DragonJewels.keyDigit3;
        canvas.state = 11;
        // With registeredFlag 0, FIRE on the status screen resets the step, the digits and
        // stepIndex, draws new key digits and saves; with flag 1 it also adds 1 to regCount.
        press(FIRE);
        assertEquals(0, canvas.state);
        assertEquals(0, DragonJewels.regStep + DragonJewels.codeDigit1 + canvas.stepIndex);
        assertNotEquals(keys, "" + DragonJewels.keyDigit1 + DragonJewels.keyDigit2 + DragonJewels.keyDigit3);
        assertEquals(0, DragonJewels.regCount);
        assertSaved();
        canvas.state = 11;
        canvas.registeredFlag = 1;
        press(FIRE);
        assertEquals("a registration is counted", 1, DragonJewels.regCount);
        assertSaved();
    }

    @Test
    public void downloadHandsThePhoneTheSiteOrGoesBack() throws Exception {
        choose(3);
        assertEquals(10, canvas.state);
        press(DOWN);
        press(FIRE);
        assertEquals(0, canvas.state);
        // The title menu still points at Download, so the first FIRE reopens it and the second
        // hands the phone the site link.
        press(FIRE);
        press(FIRE);
        assertEquals("http://www.games.example/wap.php?id=j15&ref=direct&rc=0", awaitUrl());
        assertEnded();
    }

    @Test
    public void exitAndTheLeftSoftKeySaveAndEnd() throws Exception {
        // A count that the store cannot already hold, so assertSaved passes only if exit really
        // saved.
        DragonJewels.regCount = 3;
        choose(4);
        assertEnded();
        assertSaved();
        startGame();
        DragonJewels.regCount = 4;
        // The soft key acts on the press alone, followed by a single tick.
        canvas.keyPressed(SOFT_LEFT);
        canvas.tick();
        assertEnded();
        assertSaved();
    }

    @Test
    public void restartKeepsTheSettingsAndOpensStepTwo() {
        DragonJewels.regStep = 1;
        DragonJewels.codeDigit3 = 5;
        DragonJewels.regCount = 2;
        midlet.saveSettings();
        String saved = settings();
        // Building the canvas reloads the saved settings unchanged, and with regStep 1 it opens
        // registration (state 9) at step two (stepIndex 1).
        JewelCanvas restarted = new JewelCanvas(Display.getDisplay(midlet), midlet);
        assertEquals(saved, settings());
        assertEquals(9, restarted.state);
        assertEquals(1, restarted.stepIndex);
    }
}
