/*
 * Plays rounds through the emulator with key presses, taps and commands, reading the live grids to
 * choose targets so the tests work with any dealt layout. They cover moving and turning a ship at
 * setup, a hit, a miss and the computer's reply held back by pause, and giving up followed by a
 * new game from the menu. Each test ends back at state 1 by giving up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class GameTest extends HeadlessGame {
    /**
     * Ship k owns segments FIRST[k] to FIRST[k] + LENGTH[k] - 1 in the game's grids.
     */
    private static final int[] FIRST = {1, 6, 10, 13, 16};
    private static final int[] LENGTH = {5, 4, 3, 3, 2};
    private static final int[][] MOVES = {{Canvas.RIGHT, 1, 0}, {Canvas.LEFT, -1, 0}, {Canvas.DOWN, 0, 1}, {Canvas.UP, 0, -1}};

    /**
     * True when the ship laid from (x, y) stays on the grid and covers only water or its own
     * segments; e.g. ship 4 flat at (9, 0) reaches column 10.
     */
    private static boolean fits(int ship, int x, int y, int vertical) {
        for (int i = 0; i < LENGTH[ship]; ++i) {
            int cx = x + (vertical == 0 ? i : 0);
            int cy = y + (vertical == 1 ? i : 0);
            if (cx < 0 || cy < 0 || cx > 9 || cy > 9) {
                return false;
            }
            int cell = game.getEnemyGrid()[cx + cy * 10];
            if (cell != 0 && (cell < FIRST[ship] || cell >= FIRST[ship] + LENGTH[ship])) {
                return false;
            }
        }
        return true;
    }

    private static int shotsAt(int[] grid) {
        int shots = 0;
        for (int cell : grid) {
            shots += cell >= 100 ? 1 : 0;
        }
        return shots;
    }

    private static void giveUpAndReturnToMenu() throws InterruptedException {
        // Presses up until the cursor sits on row 10 or below the grid, gives up there with FIRE,
        // and leaves the finished game with LEFT.
        while (game.getCursorY() < 10) {
            press(Canvas.UP);
        }
        press(Canvas.FIRE);
        waitFor(4);
        assertEquals(4, canvas.getState());
        press(Canvas.LEFT);
        assertEquals(1, canvas.getState());
    }

    @Test
    public void aShipIsPickedUpTurnedMovedAndDroppedAndTheBattleStarts() throws Exception {
        choose(0);
        assertEquals(2, canvas.getState());
        assertEquals("Place your ships", field("statusText"));
        int ship = 4;
        int move = 0;
        search:
        for (ship = 4; ship >= 0; --ship) {
            for (move = 0; move < 4; ++move) {
                if (fits(ship, game.getShipX(ship) + MOVES[move][1], game.getShipY(ship) + MOVES[move][2], 1 - game.getShipVertical(ship))) {
                    break search;
                }
            }
        }
        int x = game.getShipX(ship);
        int y = game.getShipY(ship);
        int vertical = game.getShipVertical(ship);
        while (game.getCursorY() != y) {
            press(Canvas.UP);
        }
        while (game.getCursorX() != x) {
            press(x < game.getCursorX() ? Canvas.LEFT : Canvas.RIGHT);
        }
        // A one-second hold on FIRE picks the ship up and also turns it.
        hold(Canvas.FIRE, 1000);
        assertEquals(ship, game.getSelectedShip());
        assertEquals(1 - vertical, game.getShipVertical(ship));
        press(MOVES[move][0]);
        press(Canvas.FIRE);
        assertEquals(-1, game.getSelectedShip());
        assertEquals(FIRST[ship], game.getCell(game.getEnemyGrid(), x + MOVES[move][1], y + MOVES[move][2]));

        while (game.getCursorY() != 10) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        assertEquals(11, canvas.getState());
        giveUpAndReturnToMenu();
    }

    @Test
    public void shotsHitAndMissThenTheComputerShootsUnlessPaused() throws Exception {
        // The cursor starts on a row where one FIRE ends setup, so the battle starts with the
        // dealt layout.
        command(canvas.startCommand);
        press(Canvas.FIRE);
        assertEquals(11, canvas.getState());
        int[] fleet = game.getPlayerGrid();
        int ship = 0;
        int water = 0;
        while (fleet[ship] == 0) {
            ++ship;
        }
        while (fleet[water] != 0) {
            ++water;
        }
        tapCell(ship % 10, ship / 10);
        // A hit scores and gets no reply: the enemy grid stays unshot.
        assertTrue(fleet[ship] > 100);
        assertTrue(canvas.getGameScore() > 0);
        waitFor(11);
        assertEquals(0, shotsAt(game.getEnemyGrid()));

        tapCell(water % 10, water / 10);
        // Pausing right after the miss holds back the computer's shot for as long as the loop is
        // stopped.
        command(canvas.pauseCommand);
        assertEquals(100, fleet[water]);
        Thread.sleep(1000);
        assertEquals(0, shotsAt(game.getEnemyGrid()));
        command(canvas.resumeCommand);
        // Up to five seconds for the resumed loop to fire exactly one reply.
        for (int i = 0; i < 100 && shotsAt(game.getEnemyGrid()) == 0; ++i) {
            Thread.sleep(50);
        }
        assertEquals(1, shotsAt(game.getEnemyGrid()));
        waitFor(11);
        giveUpAndReturnToMenu();
    }

    @Test
    public void givingUpLosesTheGameAndTheMenuStartsTheNext() throws Exception {
        choose(5);
        command(canvas.newGameCommand);
        assertEquals(2, canvas.getState());
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(4);
        assertTrue(canvas.isGameOver());
        assertEquals(2, game.getWinner());
        press(Canvas.FIRE);
        assertEquals(1, canvas.getState());
        // getCommands is read by reflection to check the start command is back on the canvas.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(((Vector) commands.invoke(canvas)).contains(canvas.startCommand));
        command(canvas.startCommand);
        assertEquals(2, canvas.getState());
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(4);
        press(Canvas.FIRE);
        assertEquals(1, canvas.getState());
    }
}
