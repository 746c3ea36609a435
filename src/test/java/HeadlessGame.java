import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, one per JVM, and plays it through the
 * phone's keys, taps and commands. Each test starts and ends on the menu.
 */
public abstract class HeadlessGame {
    /**
     * Static and shared by every test in the JVM, so each test has to leave the game on the menu.
     */
    protected static BattleshipMIDlet midlet;
    protected static MainCanvas canvas;
    protected static BattleshipGame game;
    protected static DisplayAccess display;

    @BeforeClass
    public static void start() throws Exception {
        // --usesystemclassloader loads the MIDlet from the test class path, so the casts below do
        // not fail across class loaders.
        Headless.main(new String[] {"--usesystemclassloader", "BattleshipMIDlet"});
        midlet = (BattleshipMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Waits up to 100 × 50 ms for the canvas to be shown.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof MainCanvas); ++i) {
            Thread.sleep(50);
        }
        canvas = (MainCanvas) display.getCurrent();
        // Read from the canvas's private field, so the tests see the very model the loop runs.
        game = (BattleshipGame) field("game");
        // State 1 is the menu.
        waitFor(1);
    }

    protected static Object field(String name) throws Exception {
        Field field = MainCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    protected static void hold(int gameAction, int millis) throws InterruptedException {
        // Key codes come from the canvas, so the mapping matches the emulated phone. The 150 ms
        // after release lets the loop take the key.
        int code = canvas.getKeyCode(gameAction);
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Presses and releases the key of a game action, then lets the loop take it. */
    protected static void press(int gameAction) throws InterruptedException {
        hold(gameAction, 20);
    }

    protected static void choose(int entry) throws Exception {
        // Moves down only; the menu wraps at the end.
        while (((MenuList) field("menu")).getSelected() != entry) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    protected static void tap(int x, int y) throws InterruptedException {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        Thread.sleep(200);
    }

    /** Taps a cell of the big grid, placed as the canvas's paint places it. */
    protected static void tapCell(int col, int row) throws InterruptedException {
        // The cell size is the smaller of (width - 1) / 10 and (height - font) / 15. With 240 ×
        // 320 and a 16-pixel font: width 238, min(23, 20) = 20, so cell (0,0) is tapped at x =
        // (238 - 200) / 2 + 10 = 29 and y = 16 + 10 = 26.
        int fontHeight = Font.getDefaultFont().getHeight();
        int width = canvas.getWidth() - 2;
        int cell = Math.min((width - 1) / 10, (canvas.getHeight() - fontHeight) / 15);
        tap((width - 10 * cell) / 2 + col * cell + cell / 2, fontHeight + row * cell + cell / 2);
    }

    protected static void command(Command c) throws InterruptedException {
        // Called on the test thread. It is synchronized, so it waits for the loop's current pass.
        midlet.commandAction(c, display.getCurrent());
        Thread.sleep(150);
    }

    protected static String record(String store) throws Exception {
        // ISO-8859-1 maps each byte to one char, so writeUTF's length bytes do not break decoding
        // and ASCII names can be searched.
        return new String(RecordStore.openRecordStore(store, false).getRecord(1), "ISO-8859-1");
    }

    /** Waits until the canvas shows the state, for at most five seconds. */
    protected static void waitFor(int state) throws InterruptedException {
        // Returns quietly on timeout; callers assert the state themselves.
        for (int i = 0; i < 100 && canvas.getState() != state; ++i) {
            Thread.sleep(50);
        }
    }
}
