/*
 * Tests BattleshipGame directly, without the emulator, by editing the grid arrays its getters
 * return, firing at cells, asking for the computer's shot and sending setup commands. Cells follow
 * one scheme: 0 is water, ship segments are 1 to 17 numbered by ship, and a shot adds 100, so a
 * miss reads 100 and a hit on segment 16 reads 116. fire with side 1 aims at the player grid and
 * side 2 at the enemy grid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BattleshipGameTest {
    private final BattleshipGame game = new BattleshipGame();

    /** Puts ship segments first..first+length-1 on an emptied grid, from (x, y) along a row or a column. */
    private void lay(int[] grid, int first, int length, int x, int y, boolean vertical) {
        for (int i = 0; i < length; ++i) {
            // Index is x + y * 10; e.g. lay(grid, 16, 2, 3, 4, false) sets cells 43 and 44 to 16
            // and 17.
            grid[vertical ? x + (y + i) * 10 : x + i + y * 10] = first + i;
        }
    }

    private void command(int command) {
        game.setCommand(command);
        game.update();
    }

    @Test
    public void bothFleetsAreDealtWithoutOverlapAndNumberedByShip() {
        int[][] grids = {game.getEnemyGrid(), game.getPlayerGrid()};
        for (int[] grid : grids) {
            // Every segment 1 to 17 exactly once, for ships of 5, 4, 3, 3 and 2 cells, rules out
            // overlap.
            int[] cells = Arrays.stream(grid).filter(v -> v > 0).sorted().toArray();
            assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}, cells);
        }
        int[] firstSegment = {1, 6, 10, 13, 16};
        int[] length = {5, 4, 3, 3, 2};
        for (int ship = 0; ship < 5; ++ship) {
            for (int i = 0; i < length[ship]; ++i) {
                // getShipVertical gives 0 for a row and 1 for a column, so only one coordinate
                // advances with i.
                int x = game.getShipX(ship) + (game.getShipVertical(ship) == 0 ? i : 0);
                int y = game.getShipY(ship) + (game.getShipVertical(ship) == 1 ? i : 0);
                assertEquals(firstSegment[ship] + i, game.getCell(game.getEnemyGrid(), x, y));
            }
        }
    }

    @Test
    public void fireMarksWaterAndShipsOnceAndReportsHitsAndSinkings() {
        int[] grid = game.getPlayerGrid();
        Arrays.fill(grid, 0);
        lay(grid, 16, 2, 3, 4, false);
        assertEquals(100, game.fire(1, 0, 0));
        assertEquals("splash.wav", game.pendingSound);
        assertEquals(-1, game.fire(1, 0, 0));
        assertEquals(116, game.fire(1, 3, 4));
        assertEquals(20, game.getMessage());
        assertEquals(112, game.getState());
        assertEquals(-1, game.fire(1, 3, 4));
        // Hitting the other segment of ship 4, cells 16 and 17, sinks it while the game goes on.
        assertEquals(117, game.fire(1, 4, 4));
        assertEquals(10, game.getMessage());
        assertEquals(1, game.isShipSunk(4));
        assertFalse(game.isGameOver());

        int[] fleet = game.getEnemyGrid();
        Arrays.fill(fleet, 0);
        lay(fleet, 1, 5, 0, 9, false);
        game.fire(2, 0, 9);
        assertEquals(11, game.getMessage());
        assertEquals(111, game.getState());
        for (int x = 1; x < 5; ++x) {
            game.fire(2, x, 9);
        }
        assertEquals(1, game.getMessage());
    }

    @Test
    public void theLastShipCellHitWinsTheGame() {
        int[] grid = game.getPlayerGrid();
        for (int i = 0; i < grid.length; ++i) {
            if (grid[i] > 0) {
                // Index i maps back to column i % 10 and row i / 10; clearing the whole player
                // grid makes side 1 the winner.
                game.fire(1, i % 10, i / 10);
            }
        }
        assertTrue(game.isGameOver());
        assertEquals(1, game.getWinner());
        assertEquals(2, game.getState());
        assertEquals("success.wav", game.pendingSound);

        BattleshipGame lost = new BattleshipGame();
        int[] fleet = lost.getEnemyGrid();
        for (int i = 0; i < fleet.length; ++i) {
            if (fleet[i] > 0) {
                lost.fire(2, i % 10, i / 10);
            }
        }
        assertEquals(2, lost.getWinner());
        assertEquals("error.wav", lost.pendingSound);
    }

    @Test
    public void theComputerFollowsUpAHitAroundItThenAlongTheLine() {
        int[] fleet = game.getEnemyGrid();
        Arrays.fill(fleet, 0);
        lay(fleet, 16, 2, 0, 0, false);
        lay(fleet, 6, 4, 3, 5, false);
        game.fire(2, 0, 0);
        // Row 0 has no cell above, so the next try is to the right.
        assertEquals(117, game.chooseAiShot());
        assertEquals(9, game.getMessage());

        // With hits at (4,5) and (5,5) the computer walks left along the row: 106 at (3,5), then
        // water at (2,5), index 52, then the far end, 109 at (6,5), which sinks the ship.
        game.fire(2, 4, 5);
        game.fire(2, 5, 5);
        assertEquals(106, game.chooseAiShot());
        assertEquals(100, game.chooseAiShot());
        assertEquals(100, fleet[52]);
        assertEquals(109, game.chooseAiShot());
        assertEquals(3, game.getMessage());
    }

    @Test
    public void theComputerFinishesAVerticalShipThatReachesTheTopLeftCell() {
        int[] fleet = game.getEnemyGrid();
        Arrays.fill(fleet, 0);
        lay(fleet, 10, 3, 0, 0, true);
        // Hits at (0,1) and (0,2) and a miss at (0,3) send the next shot back up the column to the
        // corner (0,0), segment 10.
        game.fire(2, 0, 1);
        game.fire(2, 0, 2);
        game.fire(2, 0, 3);
        assertEquals(110, game.chooseAiShot());
        assertEquals(5, game.getMessage());
    }

    @Test
    public void atSetupAShipIsPickedUpMovedTurnedAndDropped() {
        game.newGame();
        assertEquals(2, game.getState());
        game.setCursorX(game.getShipX(0));
        game.setCursorY(game.getShipY(0));
        command(BattleshipGame.CMD_ACTION);
        assertEquals(0, game.getSelectedShip());
        int[] fleet = game.getEnemyGrid();
        Arrays.fill(fleet, 0);
        game.setCursorX(5);
        game.setCursorY(2);
        command(1);
        // Turned flat, whichever way it was dealt, so the moved ship runs past the edge.
        if (game.getShipVertical(0) == 1) {
            game.toggleShipOrientation();
        }
        command(BattleshipGame.CMD_ACTION);
        assertEquals("a ship past the edge stays held", 0, game.getSelectedShip());
        // Command 2 brings the ship back and turning it upright makes it fit: segments 1 to 5 from
        // (5,2) down to (5,6).
        command(2);
        game.toggleShipOrientation();
        command(BattleshipGame.CMD_ACTION);
        assertEquals(-1, game.getSelectedShip());
        for (int y = 2; y < 7; ++y) {
            assertEquals(y - 1, game.getCell(fleet, 5, y));
        }

        // Row 10 is under the grid; an action there ends setup with state 11.
        game.setCursorY(10);
        command(BattleshipGame.CMD_ACTION);
        assertEquals(11, game.getState());
    }

    @Test
    public void theLowerButtonAtSetupGivesUp() {
        game.newGame();
        // Command 4 takes the cursor to row 11, where an action gives up and side 2 wins.
        command(4);
        assertEquals(11, game.getCursorY());
        command(BattleshipGame.CMD_ACTION);
        assertTrue(game.isGameOver());
        assertEquals(2, game.getWinner());
        game.declareWinner(1);
        assertEquals(1, game.getWinner());
    }
}
