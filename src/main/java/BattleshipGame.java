import java.util.Random;

public final class BattleshipGame {
    /**
     * Number of ships per side, and the length of every per-ship array. The nested conditionals
     * below give ship lengths 5, 4, 3, 3 and 2 by index, which makes 17 ship cells per grid.
     */
    public static final int SHIP_TYPES = 5;

    /**
     * Command value that makes update pick up, drop or confirm. Values 1 to 4 move the cursor
     * right, left, up and down.
     */
    public static final int CMD_ACTION = 10;

    private int width;
    private int height;
    /**
     * Cursor column and row. The row can also be height or height+1, two rows below the grid that
     * update treats as choices rather than cells.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Where side 1's most recent shot went. fire copies this from the cursor, not from its x and y
     * arguments.
     */
    private int lastShotX;
    private int lastShotY;
    /**
     * Where side 2's most recent shot went, taken from fire's arguments.
     */
    private int enemyShotX;
    private int enemyShotY;

    /**
     * Pending command. The next update consumes it and then clears it.
     */
    private int action;
    private boolean gameOver;
    /**
     * Raised only when side 1 hits a ship; kept by reset and cleared by newGame.
     */
    private int score;
    private int round;
    private int delay;
    /**
     * Numeric phase, read and written by callers through getState and setState. This class writes
     * 1 when constructed, 2 after newGame and on game over, 11 after the row below the grid is
     * confirmed, and 111 or 112 after a hit by side 2 or side 1.
     */
    private int state;

    /**
     * Row-major cells indexed x + y*width. 0 is water, and 1..17 are ship segments numbered across
     * the ships: ship 0 holds 1..5, ship 1 holds 6..9, ship 2 holds 10..12, ship 3 holds 13..15
     * and ship 4 holds 16..17. A shot adds 100, so 100 marks a miss and 101..117 a hit segment.
     */
    private int[] enemyGrid;
    private int[] playerGrid;
    /**
     * Hits per ship. enemyHits counts side 2's hits on enemyGrid and playerHits counts side 1's
     * hits on playerGrid. A ship is sunk when its counter equals its length.
     */
    private int[] enemyHits;
    private int[] playerHits;
    /**
     * Top or left cell and orientation (0 horizontal, 1 vertical) of each ship on the grid
     * placeShips filled last. After reset that is enemyGrid, and update keeps the selected ship's
     * entry equal to the cursor.
     */
    private int[] shipX;
    private int[] shipY;
    private int[] shipVertical;
    /**
     * Copy of the playerGrid layout, taken by reset before the enemy placement overwrites shipX,
     * shipY and shipVertical.
     */
    private int[] savedShipX;
    private int[] savedShipY;
    private int[] savedShipVertical;
    private Random random;
    /**
     * -1 when nothing is selected. Otherwise it is the index of the ship lifted off enemyGrid and
     * following the cursor.
     */
    private int selectedShip;
    /**
     * Code set by fire and update. 0 means nothing, -1 is set when placement is confirmed, 11..20
     * mean a first hit on a ship and 1..10 mean a ship sunk. Odd codes are side 2's and even codes
     * side 1's.
     */
    private int message;
    /**
     * 0 until decided. Then 1 or 2 for the side that sank every ship; it is also 2 when the row
     * height+1 is chosen in state 2.
     */
    private int winner;

    /**
     * Scratch marks for chooseAiShot's random pick. It is static, so all instances share it, and
     * each constructor replaces it with a fresh array.
     */
    private static boolean[] eligible;
    private String missSound = "splash.wav";
    private String hitSound = "hit.wav";
    /**
     * Name of the sound chosen by the last fire call. Only fire writes it in this class, and
     * nothing here clears it.
     */
    String pendingSound = "";

    public BattleshipGame() {
        width = 10;
        height = 10;
        gameOver = false;
        score = 0;
        round = 0;
        delay = 50;
        state = 1;
        // The new SettingsStore is not kept, so any effect comes from its constructor alone.
        new SettingsStore();

        message = 0;
        // Every array must exist before reset runs, since reset writes into all of them.
        playerGrid = new int[width * height];
        enemyGrid = new int[width * height];
        playerHits = new int[SHIP_TYPES];
        enemyHits = new int[SHIP_TYPES];
        shipX = new int[SHIP_TYPES];
        shipY = new int[SHIP_TYPES];
        shipVertical = new int[SHIP_TYPES];
        savedShipX = new int[SHIP_TYPES];
        savedShipY = new int[SHIP_TYPES];
        savedShipVertical = new int[SHIP_TYPES];
        random = new Random();
        eligible = new boolean[width * height];
        reset();
    }

    public final void reset() {
        // Replays placement but keeps score and the game-over flag; newGame clears those first.
        cursorX = width / 2;
        // height is below height+2, so setCursorY accepts it and the cursor starts on the row just
        // below the grid.
        setCursorY(height);
        lastShotX = 0;
        lastShotY = 0;
        round = 0;
        delay = 50;
        action = 0;
        selectedShip = -1;
        winner = 0;

        for (int i = 0; i < SHIP_TYPES; ++i) {
            playerHits[i] = 0;
            enemyHits[i] = 0;
        }

        placeShips(playerGrid);
        // Save player ship layout before placing enemy ships
        for (int i = 0; i < SHIP_TYPES; ++i) {
            savedShipX[i] = shipX[i];
            savedShipY[i] = shipY[i];
            savedShipVertical[i] = shipVertical[i];
        }
        // Enemy placement runs last, so the ship position arrays end up describing enemyGrid,
        // which is the grid update lets the cursor edit.
        placeShips(enemyGrid);
    }

    /**
     * Clears the grid, then places each ship at a random start and orientation, retrying until no
     * cell overlaps. It writes consecutive segment numbers and records each ship's origin in the
     * fields, not in the locals that shadow them.
     */
    private void placeShips(int[] grid) {
        // Local, so numbering restarts at 1 for each grid and both grids share the segment ranges
        // fire and findShipCell rely on.
        int segment = 0;

        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                setCell(grid, x, y, 0);
            }
        }

        for (int ship = 0; ship < SHIP_TYPES; ++ship) {
            int placed = 0;

            while (placed == 0) {
                int shipOrientation;
                // The sign is folded away before % 2, so the orientation comes out 0 or 1.
                if ((shipOrientation = random.nextInt()) < 0) {
                    shipOrientation = -shipOrientation;
                }

                shipOrientation %= 2;
                int randomX = random.nextInt();
                int randomY = random.nextInt();
                if (randomX < 0) {
                    randomX = -randomX;
                }

                if (randomY < 0) {
                    randomY = -randomY;
                }

                int shipX;
                int shipY;
                // Horizontal start column is randomX % (width - len). For ship 0 with width 10
                // that is 0..4, so the last cell lands at column 8 at most.
                if (shipOrientation == 0) {
                    shipX = randomX
                            % (width
                            - (ship == 0 ? 5 : (ship == 1 ? 4 : (ship != 2 && ship != 3 ? (ship == 4 ? 2 : 1) : 3))));
                    shipY = randomY % height;
                } else {
                    shipY = randomY
                            % (width
                            - (ship == 0 ? 5 : (ship == 1 ? 4 : (ship != 2 && ship != 3 ? (ship == 4 ? 2 : 1) : 3))));
                    shipX = randomX % width;
                }

                // Starts as placed. Any occupied cell along the ship resets it to 0, and the loop
                // retries with new random values.
                placed = 1;
                int offset;
                if (shipOrientation == 0) {
                    for (offset = 0;
                         offset
                                 < (ship == 0
                            ? 5
                            : (ship == 1 ? 4 : (ship != 2 && ship != 3 ? (ship == 4 ? 2 : 1) : 3)));
                         ++offset) {
                        if (getCell(grid, shipX + offset, shipY) > 0) {
                            placed = 0;
                        }
                    }
                } else {
                    for (offset = 0;
                         offset
                                 < (ship == 0
                            ? 5
                            : (ship == 1 ? 4 : (ship != 2 && ship != 3 ? (ship == 4 ? 2 : 1) : 3)));
                         ++offset) {
                        if (getCell(grid, shipX, shipY + offset) > 0) {
                            placed = 0;
                        }
                    }
                }

                // Only a free run of cells is written, so ships never overlap.
                if (placed != 0) {
                    this.shipX[ship] = shipX;
                    this.shipY[ship] = shipY;
                    this.shipVertical[ship] = shipOrientation;
                    if (shipOrientation == 0) {
                        for (offset = 0;
                             offset
                                     < (ship == 0
                                ? 5
                                : (ship == 1 ? 4 : (ship != 2 && ship != 3 ? (ship == 4 ? 2 : 1) : 3)));
                             ++offset) {
                            // The pre-increment makes ship 0's first cell 1 and carries the count
                            // on, so ship 1 gets 6..9.
                            setCell(grid, shipX + offset, shipY, ++segment);
                        }
                    } else {
                        for (offset = 0;
                             offset
                                     < (ship == 0
                                ? 5
                                : (ship == 1 ? 4 : (ship != 2 && ship != 3 ? (ship == 4 ? 2 : 1) : 3)));
                             ++offset) {
                            setCell(grid, shipX, shipY + offset, ++segment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Full restart: clears score and the game-over flag, rebuilds both grids through reset, then
     * enters state 2, where update lets ships be moved.
     */
    public final void newGame() {
        gameOver = false;
        action = 0;
        score = 0;
        delay = 50;
        reset();
        state = 2;
        // The cursor is set again directly after reset, on the row below the grid.
        cursorX = width / 2;
        cursorY = height;
    }

    /**
     * Neither setCell nor getCell checks bounds. An x past width lands in the next row's index, so
     * callers keep x and y inside the grid.
     */
    private void setCell(int[] grid, int x, int y, int v) {
        grid[x + y * width] = v;
    }

    public final int getCell(int[] grid, int x, int y) {
        return grid[x + y * width];
    }

    /**
     * Applies the single pending command, then wraps the cursor into its allowed rows and columns,
     * then drags the selected ship's origin along with it.
     */
    public final void update() {
        switch (action) {
            case CMD_ACTION:
                // The action key does something only in state 2.
                if (state == 2) {
                    // The row just below the grid confirms placement: state 11 and the cursor
                    // recentred on the grid.
                    if (cursorY == height) {
                        state = 11;
                        message = -1;
                        cursorX = width / 2;
                        cursorY = height / 2;
                        break;
                    }

                    // The second row below the grid ends the game with side 2 as winner.
                    if (cursorY == height + 1) {
                        gameOver = true;
                        state = 2;
                        winner = 2;
                        break;
                    }

                    // Editing reads and writes enemyGrid, the grid placed last by reset.
                    int cell = getCell(enemyGrid, cursorX, cursorY);
                    int i;
                    if (selectedShip == -1) {
                        if (cell > 0) {
                            // Maps a segment number to its ship. For example, 11 is not below 10
                            // but is below 13, so it maps to ship 2.
                            selectedShip =
                                    cell < 6 ? 0
                                            : (cell < 10 ? 1
                                                    : (cell < 13 ? 2 : (cell < 16 ? 3 : 4)));
                            // The cursor jumps to the ship's origin, so from here the cursor
                            // position is the ship's start cell.
                            cursorX = shipX[selectedShip];
                            cursorY = shipY[selectedShip];

                            // Lift the selected ship off the grid while it is being moved
                            for (i = 0;
                                 i
                                         < (selectedShip == 0
                                    ? 5
                                    : (selectedShip == 1
                                    ? 4
                                    : (selectedShip == 4
                                    ? 2
                                    : 3)));
                                 ++i) {
                                // A horizontal ship steps the column by i, a vertical one steps
                                // the row.
                                setCell(enemyGrid, cursorX + i * (shipVertical[selectedShip] == 0 ? 1 : 0), cursorY + i * (shipVertical[selectedShip] == 1 ? 1 : 0), 0);
                            }
                        }
                    } else {
                        // Second press while a ship is lifted: drop it at the cursor only if it
                        // fits.
                        boolean fits = true;
                        int j;
                        if (shipVertical[selectedShip] == 0) {
                            // A horizontal ship's start column must be at most width - len. A
                            // length-4 ship in width 10 may start at columns 0..6 and end by
                            // column 9. This runs before the cell check, so that check never reads
                            // past the grid.
                            if (shipX[selectedShip]
                                    > width
                                            - (selectedShip == 0
                                            ? 5
                                            : (selectedShip == 1
                                            ? 4
                                            : (selectedShip == 4 ? 2 : 3)))) {
                                fits = false;
                            }
                        } else if (shipY[selectedShip]
                                > height
                                        - (selectedShip == 0
                                        ? 5
                                        : (selectedShip == 1
                                        ? 4
                                        : (selectedShip == 4 ? 2 : 3)))) {
                            fits = false;
                        }

                        if (fits) {
                            for (j = 0;
                                 j
                                         < (selectedShip == 0
                                    ? 5
                                    : (selectedShip == 1
                                    ? 4
                                    : (selectedShip == 4
                                    ? 2
                                    : 3)));
                                 ++j) {
                                // Any occupied cell blocks the drop. The ship's own old cells were
                                // cleared when it was lifted, so they do not block it.
                                if (getCell(
                                        enemyGrid,
                                        cursorX + j * (shipVertical[selectedShip] == 0 ? 1 : 0),
                                        cursorY + j * (shipVertical[selectedShip] == 1 ? 1 : 0))
                                        > 0) {
                                    fits = false;
                                }
                            }
                        }

                        if (fits) {
                            // j is the ship's first segment number, the same as in placeShips'
                            // numbering, so fire and findShipCell still map its cells to the right
                            // ship.
                            j =
                                    selectedShip == 0
                                            ? 1
                                            : (selectedShip == 1
                                            ? 6
                                            : (selectedShip == 2
                                            ? 10
                                            : (selectedShip == 3 ? 13 : 16)));

                            for (i = 0;
                                 i
                                         < (selectedShip == 0
                                    ? 5
                                    : (selectedShip == 1
                                    ? 4
                                    : (selectedShip == 4
                                    ? 2
                                    : 3)));
                                 ++i) {
                                setCell(enemyGrid, cursorX + i * (shipVertical[selectedShip] == 0 ? 1 : 0), cursorY + i * (shipVertical[selectedShip] == 1 ? 1 : 0), j + i);
                            }

                            // Deselects only after a successful drop. A failed drop leaves the
                            // ship lifted and selected.
                            selectedShip = -1;
                        }
                    }
                }
                break;
            case 1:
                ++cursorX;
                break;
            case 2:
                --cursorX;
                break;
            case 3:
                --cursorY;
                break;
            case 4:
                // Falls through into default, which only breaks.
                ++cursorY;
            default:
                break;
        }
        // Without a selection the cursor cycles through rows 0..height+1 (0..height in state 11);
        // with a selection it stays in 0..height-1. Moving up from row 0 in state 2 with nothing
        // selected lands on height+1.
        if (cursorY < 0) {
            cursorY =
                    height + (selectedShip > -1 ? -1 : (state == 11 ? 0 : 1));
        }

        // Also stops a lifted ship from moving onto the two rows below the grid.
        if (cursorY > height + 1 || cursorY >= height && selectedShip > -1) {
            cursorY = 0;
        }

        // In state 11 the row height+1 is skipped.
        if (cursorY > height && state == 11) {
            cursorY = 0;
        }

        // Columns wrap at both edges.
        if (cursorX < 0) {
            cursorX = width - 1;
        }

        if (cursorX >= width) {
            cursorX = 0;
        }

        // The ship's origin follows the cursor. enemyGrid itself is unchanged until the ship is
        // dropped.
        if (selectedShip > -1) {
            shipX[selectedShip] = cursorX;
            shipY[selectedShip] = cursorY;
        }

        // Cleared, so each setCommand takes effect in one update only.
        action = 0;
    }

    /**
     * Only stores the command; update applies it.
     */
    public final void setCommand(int command) {
        action = command;
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    public final int getScore() {
        return score;
    }

    public final int getDelay() {
        return delay;
    }

    public final int getCursorX() {
        return cursorX;
    }

    public final int getCursorY() {
        return cursorY;
    }

    public final int getLastShotX() {
        return lastShotX;
    }

    public final int getLastShotY() {
        return lastShotY;
    }

    public final int getEnemyShotX() {
        return enemyShotX;
    }

    public final int getEnemyShotY() {
        return enemyShotY;
    }

    /**
     * No range check; the next update wraps the column back into 0..width-1.
     */
    public final void setCursorX(int x) {
        cursorX = x;
    }

    public final void setCursorY(int y) {
        // Values outside 0..height+1 are ignored and the cursor stays where it was.
        if (y >= 0 && y < height + 2) {
            cursorY = y;
        }
    }

    public final void setState(int newState) {
        state = newState;
    }

    public final int getState() {
        return state;
    }

    public final void setDelay(int newDelay) {
        delay = newDelay;
    }

    public final void setGameOver() {
        gameOver = true;
    }

    public final int getShipX(int ship) {
        return shipX[ship];
    }

    public final int getShipY(int ship) {
        return shipY[ship];
    }

    public final int getShipVertical(int ship) {
        return shipVertical[ship];
    }

    public final int getSavedShipX(int ship) {
        return savedShipX[ship];
    }

    public final int getSavedShipY(int ship) {
        return savedShipY[ship];
    }

    public final int getSavedShipVertical(int ship) {
        return savedShipVertical[ship];
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int[] getEnemyGrid() {
        return enemyGrid;
    }

    public final int[] getPlayerGrid() {
        return playerGrid;
    }

    public final int getSelectedShip() {
        return selectedShip;
    }

    /**
     * Flips orientation only while a ship is lifted. Whether it fits is tested when it is dropped.
     */
    public final void toggleShipOrientation() {
        if (selectedShip > -1) {
            shipVertical[selectedShip] = 1 - shipVertical[selectedShip];
        }
    }

    /**
     * Side 1 shoots playerGrid; any other value shoots enemyGrid. It returns the cell after
     * marking: 100 for a miss, 101..117 for a hit, or -1 if the cell was already shot, in which
     * case nothing changes. Shooting segment 7 returns 107.
     */
    public final int fire(int who, int x, int y) {
        int[] target;
        if (who == 1) {
            target = playerGrid;
        } else {
            target = enemyGrid;
        }
        // A value below 100 means the cell has not been shot yet.
        if (getCell(target, x, y) < 100) {
            // Adding 100 marks the cell as shot; anything above 100 was a ship segment
            setCell(target, x, y, getCell(target, x, y) + 100);
            if (getCell(target, x, y) > 100) {
                // Labelled block, so a who other than 1 or 2 skips hit counting and messages.
                hit:
                {
                    int[] shipHits;
                    int[] grid;
                    if (who == 2) {
                        shipHits = enemyHits;
                        grid = enemyGrid;
                    } else {
                        if (who != 1) {
                            break hit;
                        }

                        shipHits = playerHits;
                        grid = playerGrid;
                    }

                    int ship;
                    // Removing the 100 recovers the segment number. 113 becomes 13, which maps to
                    // ship 3.
                    if ((ship = getCell(grid, x, y) - 100) < 6) {
                        ship = 0;
                    } else if (ship < 10) {
                        ship = 1;
                    } else if (ship < 13) {
                        ship = 2;
                    } else if (ship < 16) {
                        ship = 3;
                    } else {
                        ship = 4;
                    }

                    ++shipHits[ship];
                    // The first hit on a ship sets codes 11..20. Later hits set the sinking code
                    // 1..10 once the count reaches the ship's length, and 0 before that. Side 2
                    // hitting ship 4 twice gives 19, then 9.
                    if (shipHits[ship] == 1) {
                        if (ship == 0) {
                            message = who == 2 ? 11 : 12;
                        }
                        if (ship == 1) {
                            message = who == 2 ? 13 : 14;
                        }
                        if (ship == 2) {
                            message = who == 2 ? 15 : 16;
                        }
                        if (ship == 3) {
                            message = who == 2 ? 17 : 18;
                        }
                        if (ship == 4) {
                            message = who == 2 ? 19 : 20;
                        }
                    } else {
                        if (ship == 0) {
                            message = shipHits[ship] == 5 ? (who == 2 ? 1 : 2) : 0;
                        }
                        if (ship == 1) {
                            message = shipHits[ship] == 4 ? (who == 2 ? 3 : 4) : 0;
                        }
                        if (ship == 2) {
                            message = shipHits[ship] == 3 ? (who == 2 ? 5 : 6) : 0;
                        }
                        if (ship == 3) {
                            message = shipHits[ship] == 3 ? (who == 2 ? 7 : 8) : 0;
                        }
                        if (ship == 4) {
                            message = shipHits[ship] == 2 ? (who == 2 ? 9 : 10) : 0;
                        }
                    }
                }

                pendingSound = hitSound;
                // 111 after side 2 hits, 112 after any other side hits.
                state = who == 2 ? 111 : 112;
                if (who == 1) {
                    // Side 1 scores the number of playerGrid cells still 0, meaning unshot water,
                    // so hits made earlier are worth more. On a fresh grid the first shot, if it
                    // hits, adds 83 (100 cells minus 17 ship cells).
                    int unhit = 0;

                    for (int i = 0; i < playerGrid.length; ++i) {
                        unhit += playerGrid[i] == 0 ? 1 : 0;
                    }

                    score += unhit;
                    // The cursor position is recorded here, not the x and y passed in.
                    lastShotX = cursorX;
                    lastShotY = cursorY;
                } else {
                    enemyShotX = x;
                    enemyShotY = y;
                }

                // Compares the shooter's own counters against each ship's length. This is the only
                // place where sinking ships ends the game.
                boolean allSunk = true;
                int[] hitCounts;
                // Any who other than 2 reads playerHits here.
                if ((hitCounts = who == 2 ? enemyHits : playerHits)[0] < 5) {
                    allSunk = false;
                }

                if (hitCounts[1] < 4) {
                    allSunk = false;
                }

                if (hitCounts[2] < 3) {
                    allSunk = false;
                }

                if (hitCounts[3] < 3) {
                    allSunk = false;
                }

                if (hitCounts[4] < 2) {
                    allSunk = false;
                }

                // On a win, state returns to 2 and the sound depends on which side won.
                if (allSunk) {
                    gameOver = true;
                    winner = who;
                    state = 2;
                    if (winner == 1) {
                        pendingSound = "success.wav";
                    } else {
                        pendingSound = "error.wav";
                    }
                }
            } else {
                // A miss records the shot position the same way as a hit does.
                pendingSound = missSound;
                if (who == 1) {
                    lastShotX = cursorX;
                    lastShotY = cursorY;
                } else {
                    enemyShotX = x;
                    enemyShotY = y;
                }
            }

            return getCell(target, x, y);
        } else {
            return -1;
        }
    }

    /**
     * Fires one shot for side 2 at enemyGrid and returns fire's result, or 100 without firing when
     * no suitable cell is found. It first targets the lowest-indexed ship that is hit but not
     * sunk, and otherwise picks a random cell.
     */
    public final int chooseAiShot() {
        int ship = -1;
        if (enemyHits[0] > 0 && enemyHits[0] < 5) {
            ship = 0;
        } else if (enemyHits[1] > 0 && enemyHits[1] < 4) {
            ship = 1;
        } else if (enemyHits[2] > 0 && enemyHits[2] < 3) {
            ship = 2;
        } else if (enemyHits[3] > 0 && enemyHits[3] < 3) {
            ship = 3;
        } else if (enemyHits[4] > 0 && enemyHits[4] < 2) {
            ship = 4;
        }

        if (ship > -1) {
            if (enemyHits[ship] != 1) {
                // Several hits on the same ship: keep shooting along its line
                int firstCell = findShipCell(ship, 0);
                // Two hits on a horizontal ship are at most 4 indexes apart, while vertical ones
                // are at least width (10) apart, so a gap over 5 means the ship is vertical.
                if (findShipCell(ship, 1) - firstCell > 5) {
                    // Walks up the column through hit cells and fires at the first unshot one. A
                    // miss stops this walk.
                    for (int up = firstCell - width; up >= 0; up -= width) {
                        if (enemyGrid[up] < 100) {
                            return fire(2, up % width, up / width);
                        }

                        if (enemyGrid[up] == 100) {
                            break;
                        }
                    }

                    // Starts on firstCell itself, a hit, and walks down. Reaching a miss returns
                    // 100 without firing.
                    for (int down = firstCell; down < width * height; down += width) {
                        if (enemyGrid[down] < 100) {
                            return fire(2, down % width, down / width);
                        }

                        if (enemyGrid[down] == 100) {
                            return 100;
                        }
                    }

                    return 100;
                } else {
                    // For a horizontal ship, first walk left along the row from the first hit.
                    int index = firstCell;

                    while (true) {
                        // index % width > 0 keeps the walk inside the row.
                        if (index % width > 0) {
                            --index;
                            if (enemyGrid[index] < 100) {
                                return fire(2, index % width, index / width);
                            }

                            // A hit keeps the walk going left. A miss, or reaching column 0,
                            // switches to the rightward walk below.
                            if (enemyGrid[index] != 100) {
                                continue;
                            }
                        }

                        index = firstCell;

                        do {
                            // Stops at the last column instead of stepping into the next row.
                            if (index % width >= width - 1) {
                                return 100;
                            }

                            ++index;
                            if (enemyGrid[index] < 100) {
                                return fire(2, index % width, index / width);
                            }
                        } while (enemyGrid[index] != 100);

                        return 100;
                    }
                }
            } else {
                // A single hit: try the neighbouring cells
                int firstCell;
                // Coordinates of the only hit. Neighbours are tried in the order up, right, down,
                // left, each only when inside the grid and unshot.
                int x = (firstCell = findShipCell(ship, 0)) % width;
                int y;
                if ((y = firstCell / width) > 0 && getCell(enemyGrid, x, y - 1) < 100) {
                    return fire(2, x, y - 1);
                } else if (x < width - 1 && getCell(enemyGrid, x + 1, y) < 100) {
                    return fire(2, x + 1, y);
                } else if (y < height - 1 && getCell(enemyGrid, x, y + 1) < 100) {
                    return fire(2, x, y + 1);
                } else {
                    // When every neighbour is shot or off the grid, no shot is fired.
                    return x > 0 && getCell(enemyGrid, x - 1, y) < 100 ? fire(2, x - 1, y) : 100;
                }
            }
        } else {
            // No damaged ship: pick a random unshot cell on a checkerboard pattern
            int candidates = 0;

            // Marks the unshot cells with x + y odd. Every ship is at least 2 long and covers
            // adjacent cells of opposite parity, so these cells alone can find each ship.
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    if (getCell(enemyGrid, x, y) < 100 && (x % 2 == 1 && y % 2 == 0 || x % 2 == 0 && y % 2 == 1)) {
                        ++candidates;
                        eligible[x + y * width] = true;
                    } else {
                        eligible[x + y * width] = false;
                    }
                }
            }

            // The sign is folded away so the modulo below is not negative.
            int pick = random.nextInt();
            if (pick < 0) {
                pick = -pick;
            }

            if (candidates != 0) {
                // With 50 candidates and pick 123, target is 23, so the 24th eligible cell in
                // row-major order is shot.
                int target = pick % candidates;
                int index = 0;
                int found = 0;

                // Counts eligible cells until target+1 are found, which leaves index one past the
                // chosen cell.
                while (found < target + 1) {
                    if (eligible[index]) {
                        ++found;
                    }

                    ++index;
                }

                // Step back onto the chosen cell.
                if ((index = index - 1) < 0) {
                    return 100;
                } else {
                    return fire(2, index % width, index / width);
                }
            } else {
                return 100;
            }
        }
    }

    public final void setMessage(int newMessage) {
        message = newMessage;
    }

    public final int getMessage() {
        return message;
    }

    /**
     * Reads playerHits, side 1's hits on playerGrid. It returns 1 when the counter equals the
     * ship's length, otherwise 0, including for an index outside 0..4.
     */
    public final int isShipSunk(int ship) {
        int sunk = 0;
        switch (ship) {
            case 0:
                sunk = playerHits[ship] == 5 ? 1 : 0;
                break;
            case 1:
                sunk = playerHits[ship] == 4 ? 1 : 0;
                break;
            case 2:
                sunk = playerHits[ship] == 3 ? 1 : 0;
                break;
            case 3:
                sunk = playerHits[ship] == 3 ? 1 : 0;
                break;
            case 4:
                sunk = playerHits[ship] == 2 ? 1 : 0;
        }

        return sunk;
    }

    /**
     * Scans enemyGrid in row-major order for hit cells of the given ship (its segment range plus
     * 100). It returns the index of the (skip+1)-th match, or -1 if there are fewer matches.
     * Unshot segments never match, so skip 1 needs two hits.
     */
    private int findShipCell(int ship, int skip) {
        int matches = 0;
        int skipped = 0;

        for (int index = 0; index < width * height; ++index) {
            switch (ship) {
                case 0:
                    matches = enemyGrid[index] >= 101 && enemyGrid[index] <= 105 ? 1 : 0;
                    break;
                case 1:
                    matches = enemyGrid[index] >= 106 && enemyGrid[index] <= 109 ? 1 : 0;
                    break;
                case 2:
                    matches = enemyGrid[index] >= 110 && enemyGrid[index] <= 112 ? 1 : 0;
                    break;
                case 3:
                    matches = enemyGrid[index] >= 113 && enemyGrid[index] <= 115 ? 1 : 0;
                    break;
                case 4:
                    matches = enemyGrid[index] >= 116 && enemyGrid[index] <= 117 ? 1 : 0;
            }

            // Earlier matches are consumed until skip of them have been passed over.
            if (matches != 0 && skipped < skip) {
                ++skipped;
                matches = 0;
            }

            if (matches != 0) {
                return index;
            }
        }

        return -1;
    }

    public final int getWinner() {
        return winner;
    }

    /**
     * Sets the winner only; the game-over flag is left as it is.
     */
    public final void declareWinner(int who) {
        winner = who;
    }
}
