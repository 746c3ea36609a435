/*
 * Runs a two-board ship game on a MIDP GameCanvas and picks what to paint and how to react to keys
 * from the integer state held by a BattleshipGame: state 1 draws a menu, states 6 and 7 a score
 * list, state 8 wrapped text, and other states the boards. refreshGame is the per-tick step: it
 * plays any sound the game queued, advances the game, turns game message codes into status text,
 * steps shot animations and state changes, then asks for a repaint. handleInput polls the key
 * states and acts only when they differ from the previous poll, unless keyRepeat forces it.
 * Pointer callbacks only store a position and flags; paint and refreshGame later hit-test them and
 * replay a tap as a forced handleInput call. Layout, scroll and key counters are static, so every
 * instance shares them, and the sound flag persists in the "options" record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends GameCanvas {

  /**
   * The Display that show makes this canvas current on.
   */
  private Display display;

  /**
   * Holds the state number and the grids, cursor, ships, score and messages; paint, refreshGame
   * and handleInput all branch on its state.
   */
  private BattleshipGame game;
  /**
   * Entries painted by drawMenu and chosen in handleInput's state 1 block; submitScore rewrites
   * item 2 and refreshSoundOption rewrites item 4.
   */
  private MenuList menu;
  /**
   * Key-value settings: "language" picks the string table, "shareware" can let newGame start
   * without credits, and "game" and "version" fill the about text.
   */
  private SettingsStore settings;
  /**
   * Texts looked up by number from the "canvas" table; each screen uses fixed indices, for example
   * 4 for the heading of the game-over overlay.
   */
  private StringTable strings;
  /**
   * Drawn at the top of the splash, menu and list screens; its height also sets where the list
   * panel starts and how many rows fit. It stays null if its load throws an IOException.
   */
  private Image logoImage;
  /**
   * Drawn with its top-left corner at the centre of the cursor cell while state 2 shows the ship
   * layout.
   */
  private Image cursorImage;
  /**
   * Shown in the list panel while rows are hidden above; its width also reserves the right-hand
   * margin for score values.
   */
  private Image arrowUpImage;
  /**
   * Shown in the list panel while scrolling down is still possible.
   */
  private Image arrowDownImage;
  /**
   * Reused by the constructor for each image load and closed after each one.
   */
  private InputStream resourceStream;
  /**
   * True by default; only when false are the credits line drawn and the buy command added or
   * removed.
   */
  private boolean shareware;
  /**
   * Ten entries created by the constructor; setScores copies names and scores into them instead of
   * replacing them.
   */
  private ScoreEntry[] scores;
  /**
   * Character offset of the visible window into any menu item longer than maxCharsPerLine; one
   * offset is shared by all such items and goes back to 0 once it reaches the item's length.
   */
  private static int textScrollOffset;
  /**
   * Counts drawMenu passes over long items; above 100 the window moves on and the count restarts,
   * so the scroll speed follows the paint rate.
   */
  private static int textScrollTicks;
  /**
   * Widest menu item drawn so far; it only grows, so the highlight bar and the pointer hit box
   * keep the width of the widest item ever shown.
   */
  private static int maxLineWidth;
  private static int spareCounter;
  /**
   * Key bits from the previous poll; every handleInput block compares the fresh poll with this
   * value to act once per change, then stores the poll here.
   */
  private static int lastKeyStates;
  /**
   * Kept in step by the constructor and sizeChanged; all drawing and hit tests use these two
   * values rather than asking the canvas each time.
   */
  private static int screenHeight;
  private static int screenWidth;
  /**
   * How many 'O' characters of the bold medium system font fit in screenWidth - 10; it is 0 until
   * drawMenu measures it, and wrapText uses it as the line length.
   */
  private static int maxCharsPerLine;
  /**
   * Up to 50 lines filled by wrapText and read by drawHelpText.
   */
  private static String[] helpLines;
  /**
   * Line count for drawHelpText and row count for drawScoreList; the scroll limit in handleInput
   * and both arrow tests are derived from it.
   */
  private static int helpLineCount;
  /**
   * The list panel is visibleLineCount + 2 font lines tall and shows visibleLineCount + 1 rows
   * under its header; starts at 4 and is recomputed by sizeChanged and by drawMenu's first pass.
   */
  private static int visibleLineCount;
  /**
   * Index of the first shown line or score row; UP and DOWN change it in states 6 and 8, and
   * wrapText and the score screens reset it to 0.
   */
  private static int helpScrollOffset;
  /**
   * Header of the text screen of state 8, set by showHelp, showAbout and showMessage.
   */
  private String title;
  /**
   * 1 while sounds play and 0 while muted; toggled with 1 - value and persisted as the text of
   * record 1 of "options".
   */
  private static int soundEnabled;
  /**
   * True only after submitScore got both a non-empty name and score; menu item 2 then leads to
   * state 20 instead of 10.
   */
  private static boolean hasPendingScore;
  private static String pendingName;
  private static String pendingScore;
  /**
   * Shown on the menu when shareware is false; newGame refuses to start at 0 or below unless
   * shareware is true or the "shareware" setting is "no".
   */
  private int credits;
  private String menuSoundFile;
  private String questionSoundFile;
  /**
   * Status bar text; the empty string means no bar is drawn.
   */
  private String statusText;
  /**
   * Last pointer position, used by the hit tests in paint and drawMenu.
   */
  private int pointerX;
  private int pointerY;
  /**
   * Frame counter for the shrinking shot circle of states 111 to 114; runs 1 to 10 and resets to 0
   * after that, and paint divides by it only while it is above 0.
   */
  private int animationFrame;
  /**
   * Per-tick counter for the status bar: the bar's top is screenHeight / 2 - messageTicks, so it
   * climbs as this grows; it also times when status text is cleared or switched.
   */
  private int messageTicks;
  /**
   * True between press and release; while it is set, paint moves the cursor or the menu selection
   * under the pointer without acting.
   */
  private boolean pointerHeld;
  /**
   * Set on release and consumed by the first hit test or refreshGame branch that handles it, which
   * clears it before calling handleInput so the tap acts once.
   */
  private boolean pointerTapped;
  /**
   * While true, handleInput acts even if the key bits have not changed and treats the call as a
   * fire press; callers set it only around a single handleInput call.
   */
  private boolean keyRepeat;
  /**
   * While true, paint draws only the splash screen.
   */
  private boolean showingSplash;
  /**
   * Consecutive unchanged polls with fire held in state 2; more than 10 trigger
   * toggleShipOrientation.
   */
  private int keyHoldTicks;
  /**
   * None of these commands is assigned in this class; the show and hide methods only add them to
   * the canvas or remove them.
   */
  public Command exitCommand;
  public Command scoresCommand;
  public Command backCommand;
  public Command cancelCommand;
  public Command newGameCommand;
  public Command okCommand;
  public Command startCommand;
  public Command pauseCommand;
  public Command resumeCommand;
  public Command optionsCommand;
  public Command buyCommand;
  public Command aboutCommand;
  public Command helpCommand;
  public Command menuCommand;


  static {
    // Static state is set once per class load, not per instance, so a later canvas starts from the
    // counters the earlier one left.
    MainCanvas.textScrollTicks = 0;
    MainCanvas.textScrollOffset = 0;
    MainCanvas.maxLineWidth = 0;
    MainCanvas.spareCounter = 0;
    MainCanvas.lastKeyStates = -1;
    MainCanvas.maxCharsPerLine = 0;
    MainCanvas.helpLineCount = 0;
    MainCanvas.visibleLineCount = 4;
    MainCanvas.helpScrollOffset = 0;
    MainCanvas.soundEnabled = 1;
    MainCanvas.hasPendingScore = false;
    MainCanvas.pendingName = "";
    MainCanvas.pendingScore = "";
  }

  public MainCanvas(final Display display) {
    // Passing false keeps key events coming, so keyPressed is still called alongside getKeyStates
    // polling.
    super(false);
    this.settings = new SettingsStore();
    // settings must exist first because the string table's language comes from it.
    this.strings = new StringTable("canvas", this.settings.get("language"));
    this.logoImage = null;
    this.cursorImage = null;
    this.arrowUpImage = null;
    this.arrowDownImage = null;
    this.resourceStream = null;
    this.shareware = true;
    this.scores = new ScoreEntry[10];
    this.title = this.strings.get(1);
    this.credits = 100;
    this.menuSoundFile = "menu.wav";
    this.questionSoundFile = "question.wav";
    this.statusText = "";
    this.pointerX = 0;
    this.pointerY = 0;
    this.animationFrame = 0;
    this.messageTicks = 0;
    this.pointerHeld = false;
    this.pointerTapped = false;
    this.keyRepeat = false;
    this.showingSplash = true;
    this.keyHoldTicks = 0;
    // helpLines is static, so each new canvas replaces the array every instance reads.
    MainCanvas.helpLines = new String[50];
    // Initial size from the canvas; sizeChanged keeps it current afterwards.
    MainCanvas.screenHeight = this.getHeight();
    MainCanvas.screenWidth = this.getWidth();
    this.display = display;
    try {
      // Each image has its own try, so one failed load leaves only that image null while the
      // others still load.
      this.resourceStream = this.getClass().getResourceAsStream("/wapfrog.png");
      this.logoImage = Image.createImage(this.resourceStream);
      this.resourceStream.close();
    }
    catch (IOException ex) {}
    try {
      this.resourceStream = this.getClass().getResourceAsStream("/cursor.png");
      this.cursorImage = Image.createImage(this.resourceStream);
      this.resourceStream.close();
    }
    catch (IOException ex2) {}
    try {
      this.resourceStream = this.getClass().getResourceAsStream("/arrow_up.png");
      this.arrowUpImage = Image.createImage(this.resourceStream);
      this.resourceStream.close();
    }
    catch (IOException ex3) {}
    try {
      this.resourceStream = this.getClass().getResourceAsStream("/arrow_down.png");
      this.arrowDownImage = Image.createImage(this.resourceStream);
      this.resourceStream.close();
    }
    catch (IOException ex4) {}
    // Ten placeholder rows, named with string 2 and scored 0; an exception while filling one is
    // ignored and the loop goes on.
    for (int i = 0; i < 10; ++i) {
      try {
        this.scores[i] = new ScoreEntry();
        this.scores[i].set(this.strings.get(2), 0);
      }
      catch (Exception ex5) {}
    }
    // The splash flag is raised only while the game is being created; a paint that runs in that
    // span draws the splash instead of a game screen.
    this.showingSplash = true;
    this.repaint();
    this.game = new BattleshipGame();
    this.showingSplash = false;
    // State 1 is the menu in paint and handleInput, so the canvas starts on the menu.
    this.game.setState(1);
    this.game.setDelay(0);
    this.menu = new MenuList();
    // Must run after menu exists, because it ends with refreshSoundOption writing menu item 4.
    this.loadOptions();
  }
  
  final void show() {
    this.display.setCurrent(this);
    this.repaint();
  }
  
  /**
   * Keeps the size current and recomputes how many list rows fit below the logo: a 320-pixel
   * height, an 80-pixel logo and a 16-pixel font give (320 - 80) / 18 - 1 = 12.
   */
  protected final void sizeChanged(final int width, final int height) {
    MainCanvas.screenHeight = height;
    MainCanvas.screenWidth = width;
    final Font f = this.getGraphics().getFont();
    final int fontHeight = f.getHeight();
    MainCanvas.visibleLineCount = (MainCanvas.screenHeight - this.logoImage.getHeight()) / (fontHeight + 2) - 1;
  }
  
  public final void paint(final Graphics g) {
    // The clip is reset to the whole screen first, so earlier clipping cannot hide part of any
    // screen.
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // The splash shows strings 17 and 18, each followed by "...", centred at one and three font
    // heights below the vertical middle.
    if (this.showingSplash) {
      final int width = MainCanvas.screenWidth;
      final int height = MainCanvas.screenHeight;
      final Font font = g.getFont();
      final int fontHeight = font.getHeight();
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.drawImage(this.logoImage, 0 + width / 2 - this.logoImage.getWidth() / 2, 0, 0);
      g.drawString(new StringBuffer().append(this.strings.get(17)).append("...").toString(), (width - font.stringWidth(new StringBuffer().append(this.strings.get(17)).append("...").toString())) / 2, (height - fontHeight) / 2 + fontHeight, Graphics.TOP | Graphics.LEFT);
      g.drawString(new StringBuffer().append(this.strings.get(18)).append("...").toString(), (width - font.stringWidth(new StringBuffer().append(this.strings.get(18)).append("...").toString())) / 2, (height - fontHeight) / 2 + fontHeight * 3, Graphics.TOP | Graphics.LEFT);
      return;
    }
    // States 6 and 7 share the score list; drawScoreList adds a prompt overlay for 7.
    switch (this.game.getState()) {
      case 1: {
        this.drawMenu(g);
        return;
      }
      case 6: {
        this.drawScoreList(g);
        return;
      }
      case 7: {
        this.drawScoreList(g);
        return;
      }
      case 8: {
        this.drawHelpText(g);
        return;
      }
      // Every other state draws the board layout; further state checks below decide which parts
      // appear.
      default: {
        // Two pixels narrower than the screen; areaWidth drives cell size, board centring and the
        // game-over text position.
        final int areaWidth = MainCanvas.screenWidth - 2;
        final int areaHeight = MainCanvas.screenHeight;
        final int columns = this.game.getWidth();
        final int rows = this.game.getHeight();
        final Font font = g.getFont();
        final int fontHeight = font.getHeight();
        final int[] enemyGrid = this.game.getEnemyGrid();
        final int[] playerGrid = this.game.getPlayerGrid();
        final int y = 0;
        g.setColor(0);
        g.fillRect(0, 0, areaWidth + 1, areaHeight);
        g.setFont(font);
        g.setColor(16777215);
        // largest square cell that fits the board across and down
        int cellSize;
        // Example: a 240x320 screen with a 10x10 board and a 16-pixel font gives 237 / 10 = 23
        // across and 304 / 15 = 20 down, so cells are 20 pixels and the 200-pixel board starts at
        // (238 - 200) / 2 = 19; rows + 5 leaves five cell heights under the grid, where the
        // buttons sit.
        if ((areaWidth - 1) / columns > (areaHeight - fontHeight) / (rows + 5)) {
          cellSize = (areaHeight - fontHeight) / (rows + 5);
        }
        else {
          cellSize = (areaWidth - 1) / columns;
        }
        int boardLeft = (areaWidth - columns * cellSize) / 2;
        // A held pointer only moves the cursor: over the grid it picks the cell, so x = 79 with
        // boardLeft 19 and 20-pixel cells gives column (79 - 19) / 20 = 3; over the lower
        // half-width button it sets cursorY to rows + 1, and over the upper one, in state 2 only,
        // to rows.
        if (this.pointerHeld) {
          if (this.pointerX >= boardLeft && this.pointerX <= boardLeft + columns * cellSize && this.pointerY >= fontHeight
              + 0 && this.pointerY <= fontHeight + 0 + rows * cellSize) {
            this.game.setCursorX((this.pointerX - boardLeft) / cellSize);
            this.game.setCursorY((this.pointerY - fontHeight) / cellSize);
          }
          else if (this.pointerX >= boardLeft && this.pointerX <= boardLeft + cellSize * columns / 2
              && this.pointerY >= 0 + MainCanvas.screenHeight - cellSize * 2 && this.pointerY <= 0 + MainCanvas.screenHeight - cellSize) {
            this.game.setCursorY(rows + 1);
          }
          else if (this.pointerX >= boardLeft && this.pointerX <= boardLeft + cellSize * columns / 2
              && this.pointerY >= 0 + MainCanvas.screenHeight - cellSize * 3 && this.pointerY <= 0 + MainCanvas.screenHeight - cellSize * 2
              && this.game.getState() == 2) {
            this.game.setCursorY(rows);
          }
        }
        // A tap places the cursor the same way, then clears pointerTapped and runs handleInput
        // once with keyRepeat true, which the current state's block treats as a fire press.
        if (this.pointerTapped) {
          if (this.pointerX >= boardLeft && this.pointerX <= boardLeft + columns * cellSize && this.pointerY >= fontHeight
              + 0 && this.pointerY <= fontHeight + 0 + rows * cellSize) {
            this.game.setCursorX((this.pointerX - boardLeft) / cellSize);
            this.game.setCursorY((this.pointerY - fontHeight) / cellSize);
            this.keyRepeat = true;
            this.pointerTapped = false;
            this.handleInput();
            this.keyRepeat = false;
          }
          else if (this.pointerX >= boardLeft && this.pointerX <= boardLeft + cellSize * columns / 2
              && this.pointerY >= 0 + MainCanvas.screenHeight - cellSize * 2 && this.pointerY <= 0 + MainCanvas.screenHeight - cellSize) {
            this.game.setCursorY(rows + 1);
            this.keyRepeat = true;
            this.pointerTapped = false;
            this.handleInput();
            this.keyRepeat = false;
          }
          else if (this.pointerX >= boardLeft && this.pointerX <= boardLeft + cellSize * columns / 2
              && this.pointerY >= 0 + MainCanvas.screenHeight - cellSize * 3 && this.pointerY <= 0 + MainCanvas.screenHeight - cellSize * 2
              && this.game.getState() == 2) {
            this.game.setCursorY(rows);
            this.keyRepeat = true;
            this.pointerTapped = false;
            this.handleInput();
            this.keyRepeat = false;
          }
        }
        // States above 2 show string 3 and the score at the top-left of the board.
        if (this.game.getState() > 2) {
          String scoreText = new StringBuffer().append(this.strings.get(3)).append(this.game.getScore())
              .toString();
          final int bonus = 0 * (0 + 1);
          if (bonus > 1 && this.game.getState() > 10 && this.game.getState() < 14) {
            scoreText = new StringBuffer().append(scoreText).append(" ( + ").append(bonus).append(" )").toString();
          }
          g.setColor(16777215);
          g.setFont(font);
          g.drawString(scoreText, boardLeft, y, Graphics.TOP | Graphics.LEFT);
        }
        if ((areaWidth - 1) / columns > (areaHeight - fontHeight) / (rows + 5)) {
          cellSize = (areaHeight - fontHeight) / (rows + 5);
        }
        else {
          cellSize = (areaWidth - 1) / columns;
        }
        boardLeft = (areaWidth - columns * cellSize) / 2;
        // While state 2 runs and the game is not over, this draws the grid, the five ships from
        // getShipX and getShipY, the two buttons and the cursor.
        if (this.game.getState() == 2 && !this.game.isGameOver()) {
          for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
              // Cells whose column and row differ in parity get the first colour, giving a
              // checkerboard.
              if ((col % 2 == 1 && row % 2 == 0) || (col % 2 == 0 && row % 2 == 1)) {
                g.setColor(8040228);
              }
              else {
                g.setColor(8060708);
              }
              g.fillRect(boardLeft + col * cellSize, fontHeight + y + row * cellSize, cellSize, cellSize);
            }
          }
          // Each ship is two circles on its first and last cells joined by a bar from centre to
          // centre; the ship matching getSelectedShip gets a second colour.
          for (int ship = 0; ship < 5; ++ship) {
            g.setColor(16777215);
            if (this.game.getSelectedShip() == ship) {
              g.setColor(16711680);
            }
            // ship lengths: 5, 4, 3, 3, 2
            int length;
            if (ship == 0) {
              length = 5;
            }
            else if (ship == 1) {
              length = 4;
            }
            else if (ship == 2 || ship == 3) {
              length = 3;
            }
            else if (ship == 4) {
              length = 2;
            }
            else {
              length = 1;
            }
            // getShipVertical 0 lays the ship along x; a length-3 ship at column 2 with 20-pixel
            // cells puts its caps at x offsets 42 and 80 and a 40-pixel bar from offset 50.
            if (this.game.getShipVertical(ship) == 0) {
              g.fillArc(boardLeft + this.game.getShipX(ship) * cellSize + 2, fontHeight + y + this.game.getShipY(ship) * cellSize + 2, cellSize - 4, cellSize - 4, 0, 360);
              g.fillArc(boardLeft + this.game.getShipX(ship) * cellSize + cellSize * (length - 1), fontHeight + y + this.game.getShipY(ship) * cellSize + 2, cellSize - 4, cellSize - 4, 0, 360);
              g.fillRect(boardLeft + this.game.getShipX(ship) * cellSize + cellSize / 2, fontHeight + y + this.game.getShipY(ship) * cellSize + 2, cellSize * (length - 1), cellSize - 4);
            }
            else {
              g.fillArc(boardLeft + this.game.getShipX(ship) * cellSize + 2, fontHeight + y + this.game.getShipY(ship) * cellSize + 2, cellSize - 4, cellSize - 4, 0, 360);
              g.fillArc(boardLeft + this.game.getShipX(ship) * cellSize + 2, fontHeight + y + this.game.getShipY(ship) * cellSize + cellSize * (length - 1), cellSize - 4, cellSize - 4, 0, 360);
              g.fillRect(boardLeft + this.game.getShipX(ship) * cellSize + 2, fontHeight + y + this.game.getShipY(ship) * cellSize + cellSize / 2, cellSize - 4, cellSize * (length - 1));
            }
          }
          g.setColor(65280);
          // Two outlined buttons half the board wide: the upper one at screenHeight - 3 cells
          // holds string 21, the lower one at screenHeight - 2 cells string 22.
          g.drawRect(boardLeft, y + MainCanvas.screenHeight - cellSize * 2, cellSize * columns / 2, cellSize);
          g.drawRect(boardLeft, y + MainCanvas.screenHeight - cellSize * 3, cellSize * columns / 2, cellSize);
          // cursorY below rows marks a grid cell, rows fills the upper button and anything higher
          // fills the lower one, matching the pointer mapping above.
          if (this.game.getCursorY() < rows) {
            g.drawImage(this.cursorImage, boardLeft + this.game.getCursorX() * cellSize + cellSize / 2, fontHeight + y + this.game.getCursorY() * cellSize + cellSize / 2, 0);
          }
          else if (this.game.getCursorY() == rows) {
            g.fillRect(boardLeft, y + MainCanvas.screenHeight - cellSize * 3, cellSize * columns / 2, cellSize);
          }
          else {
            g.fillRect(boardLeft, y + MainCanvas.screenHeight - cellSize * 2, cellSize * columns / 2, cellSize);
          }
          final String startLabel = this.strings.get(21);
          final int startWidth = font.stringWidth(startLabel);
          g.setColor(16777215);
          // Labels are centred on the left half of the board: x = boardLeft + board width / 4 -
          // text width / 2.
          g.drawString(startLabel, boardLeft + cellSize * columns / 4 - startWidth / 2, y + MainCanvas.screenHeight - cellSize * 3, Graphics.TOP | Graphics.LEFT);
          final String giveUpLabel = this.strings.get(22);
          final int giveUpWidth = font.stringWidth(giveUpLabel);
          g.setColor(16777215);
          g.drawString(giveUpLabel, boardLeft + cellSize * columns / 4 - giveUpWidth / 2, y + MainCanvas.screenHeight - cellSize * 2, Graphics.TOP | Graphics.LEFT);
        }
        // These states show the shooting view: the grid from getPlayerGrid, sunk ships, shot
        // animations, the cursor lines, the string 22 button and the mini map.
        if (this.game.getState() == 11 || this.game.getState() == 110 || this.game.getState() == 4
            || this.game.getState() == 5
            || (this.game.getState() == 2 && this.game.isGameOver())
            || this.game.getState() == 111 || this.game.getState() == 112
            || this.game.getState() == 113 || this.game.getState() == 114) {
          for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
              if ((col % 2 == 1 && row % 2 == 0) || (col % 2 == 0 && row % 2 == 1)) {
                g.setColor(8040228);
              }
              else {
                g.setColor(8060708);
              }
              g.fillRect(boardLeft + col * cellSize, fontHeight + y + row * cellSize, cellSize, cellSize);
              // A cell value of exactly 100 gets a 4-pixel dot at its centre; any value above 100
              // fills the whole cell.
              if (this.game.getCell(playerGrid, col, row) == 100) {
                g.setColor(11447982);
                g.fillArc(boardLeft + col * cellSize + cellSize / 2 - 2, fontHeight + y + row * cellSize + cellSize / 2 - 2, 4, 4, 0, 360);
              }
              if (this.game.getCell(playerGrid, col, row) > 100) {
                g.setColor(11403264);
                g.fillRect(boardLeft + col * cellSize, fontHeight + y + row * cellSize, cellSize, cellSize);
              }
            }
          }
          // Only ships for which isShipSunk returns 1 are drawn, from their saved positions, with
          // the same cap-and-bar shape.
          for (int ship = 0; ship < 5; ++ship) {
            g.setColor(16777215);
            if (this.game.isShipSunk(ship) == 1) {
              int length;
              if (ship == 0) {
                length = 5;
              }
              else if (ship == 1) {
                length = 4;
              }
              else if (ship == 2 || ship == 3) {
                length = 3;
              }
              else if (ship == 4) {
                length = 2;
              }
              else {
                length = 1;
              }
              if (this.game.getSavedShipVertical(ship) == 0) {
                g.fillArc(boardLeft + this.game.getSavedShipX(ship) * cellSize + 2, fontHeight + y + this.game.getSavedShipY(ship) * cellSize + 2, cellSize - 4, cellSize - 4, 0, 360);
                g.fillArc(boardLeft + this.game.getSavedShipX(ship) * cellSize + cellSize * (length - 1), fontHeight + y + this.game.getSavedShipY(ship) * cellSize + 2, cellSize - 4, cellSize - 4, 0, 360);
                g.fillRect(boardLeft + this.game.getSavedShipX(ship) * cellSize + cellSize / 2, fontHeight + y + this.game.getSavedShipY(ship) * cellSize + 2, cellSize * (length - 1), cellSize - 4);
              }
              else {
                g.fillArc(boardLeft + this.game.getSavedShipX(ship) * cellSize + 2, fontHeight + y + this.game.getSavedShipY(ship) * cellSize + 2, cellSize - 4, cellSize - 4, 0, 360);
                g.fillArc(boardLeft + this.game.getSavedShipX(ship) * cellSize + 2, fontHeight + y + this.game.getSavedShipY(ship) * cellSize + cellSize * (length - 1), cellSize - 4, cellSize - 4, 0, 360);
                g.fillRect(boardLeft + this.game.getSavedShipX(ship) * cellSize + 2, fontHeight + y + this.game.getSavedShipY(ship) * cellSize + cellSize / 2, cellSize - 4, cellSize * (length - 1));
              }
            }
          }
          // The circle on the last shot shrinks as animationFrame grows, with diameter cellSize /
          // frame: 20 pixels at frame 1 and 2 at frame 10 in the example; the frame > 0 test keeps
          // the division valid.
          if (this.game.getState() == 112 && this.animationFrame > 0) {
            g.setColor(10526720);
            final int lastShotX = this.game.getLastShotX();
            final int lastShotY = this.game.getLastShotY();
            g.fillArc(boardLeft + lastShotX * cellSize + cellSize / 2 - cellSize / (2 * this.animationFrame), fontHeight + y + lastShotY * cellSize + cellSize / 2 - cellSize / (2 * this.animationFrame), cellSize / this.animationFrame, cellSize / this.animationFrame, 0, 360);
          }
          // State 113 uses the same shrinking circle in another colour.
          if (this.game.getState() == 113 && this.animationFrame > 0) {
            g.setColor(11447982);
            final int lastShotX = this.game.getLastShotX();
            final int lastShotY = this.game.getLastShotY();
            g.fillArc(boardLeft + lastShotX * cellSize + cellSize / 2 - cellSize / (2 * this.animationFrame), fontHeight + y + lastShotY * cellSize + cellSize / 2 - cellSize / (2 * this.animationFrame), cellSize / this.animationFrame, cellSize / this.animationFrame, 0, 360);
          }
          // With the cursor on the grid, lines through its row and column and a circle around its
          // cell are drawn, in a different colour outside state 11, and the string 22 button is
          // only outlined; the else branch fills it when cursorY is past the grid.
          if (this.game.getCursorY() < rows) {
            g.setColor(16711680);
            if (this.game.getState() != 11) {
              g.setColor(11447982);
            }
            g.drawLine(boardLeft, fontHeight + y + this.game.getCursorY() * cellSize + cellSize / 2, boardLeft + columns * cellSize,
                fontHeight + y + this.game.getCursorY() * cellSize + cellSize / 2);
            g.drawLine(boardLeft + this.game.getCursorX() * cellSize + cellSize / 2, fontHeight + y, boardLeft + this.game.getCursorX() * cellSize
                + cellSize / 2, fontHeight + y + rows * cellSize);
            g.drawArc(boardLeft + this.game.getCursorX() * cellSize, fontHeight + y + this.game.getCursorY() * cellSize, cellSize, cellSize, 0, 360);
            final String giveUpLabel = this.strings.get(22);
            final int textWidth = font.stringWidth(giveUpLabel);
            g.setColor(65280);
            g.drawRect(boardLeft, y + MainCanvas.screenHeight - cellSize * 2, cellSize * columns / 2, cellSize);
            g.setColor(16777215);
            g.drawString(giveUpLabel, boardLeft + cellSize * columns / 4 - textWidth / 2, y + MainCanvas.screenHeight - cellSize * 2, Graphics.TOP | Graphics.LEFT);
          }
          else {
            final String giveUpLabel = this.strings.get(22);
            final int textWidth = font.stringWidth(giveUpLabel);
            g.setColor(65280);
            g.fillRect(boardLeft, y + MainCanvas.screenHeight - cellSize * 2, cellSize * columns / 2, cellSize);
            g.setColor(16777215);
            g.drawString(giveUpLabel, boardLeft + cellSize * columns / 4 - textWidth / 2, y + MainCanvas.screenHeight - cellSize * 2, Graphics.TOP | Graphics.LEFT);
          }
          // the second board is drawn as a small map in the lower right corner
          final int miniCell = cellSize * 4 / columns;
          // Mini map cells are cellSize * 4 / columns, 8 pixels in the 20-pixel example, so a
          // 10x10 map is 80 pixels square, right-aligned with the board and ending one cell above
          // the screen bottom; getEnemyGrid values of 100 and above 100 fill a cell in two
          // colours.
          for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
              if ((col % 2 == 1 && row % 2 == 0) || (col % 2 == 0 && row % 2 == 1)) {
                g.setColor(8040228);
              }
              else {
                g.setColor(8060708);
              }
              g.drawRect(boardLeft + columns * cellSize - miniCell * columns + col * miniCell, y + MainCanvas.screenHeight - cellSize - miniCell * rows + row * miniCell, miniCell, miniCell);
              if (this.game.getCell(enemyGrid, col, row) == 100) {
                g.setColor(11447982);
                g.fillRect(boardLeft + columns * cellSize - miniCell * columns + col * miniCell, y + MainCanvas.screenHeight - cellSize + -miniCell * rows + row * miniCell, miniCell, miniCell);
              }
              if (this.game.getCell(enemyGrid, col, row) > 100) {
                g.setColor(10485760);
                g.fillRect(boardLeft + columns * cellSize - miniCell * columns + col * miniCell, y + MainCanvas.screenHeight - cellSize + -miniCell * rows + row * miniCell, miniCell, miniCell);
              }
            }
          }
          // The mini map shows the ships at their getShipX and getShipY positions scaled to
          // miniCell; with 8-pixel cells the caps are only 4 pixels wide.
          for (int ship = 0; ship < 5; ++ship) {
            g.setColor(16777215);
            if (this.game.getSelectedShip() == ship) {
              g.setColor(16711680);
            }
            int length;
            if (ship == 0) {
              length = 5;
            }
            else if (ship == 1) {
              length = 4;
            }
            else if (ship == 2 || ship == 3) {
              length = 3;
            }
            else if (ship == 4) {
              length = 2;
            }
            else {
              length = 1;
            }
            if (this.game.getShipVertical(ship) == 0) {
              g.fillArc(boardLeft + columns * cellSize - miniCell * columns + this.game.getShipX(ship) * miniCell + 2, y + MainCanvas.screenHeight - cellSize - miniCell * rows + this.game.getShipY(ship) * miniCell + 2, miniCell - 4, miniCell - 4, 0, 360);
              g.fillArc(boardLeft + columns * cellSize - miniCell * columns + this.game.getShipX(ship) * miniCell + miniCell * (length - 1), y + MainCanvas.screenHeight - cellSize - miniCell * rows + this.game.getShipY(ship) * miniCell + 2, miniCell - 4, miniCell - 4, 0, 360);
              g.fillRect(boardLeft + columns * cellSize - miniCell * columns + this.game.getShipX(ship) * miniCell + miniCell / 2, y + MainCanvas.screenHeight - cellSize - miniCell * rows + this.game.getShipY(ship) * miniCell + 2, miniCell * (length - 1), miniCell - 4);
            }
            else {
              g.fillArc(boardLeft + columns * cellSize - miniCell * columns + this.game.getShipX(ship) * miniCell + 2, y + MainCanvas.screenHeight - cellSize - miniCell * rows + this.game.getShipY(ship) * miniCell + 2, miniCell - 4, miniCell - 4, 0, 360);
              g.fillArc(boardLeft + columns * cellSize - miniCell * columns + this.game.getShipX(ship) * miniCell + 2, y + MainCanvas.screenHeight - cellSize - miniCell * rows + this.game.getShipY(ship) * miniCell + miniCell * (length - 1), miniCell - 4, miniCell - 4, 0, 360);
              g.fillRect(boardLeft + columns * cellSize - miniCell * columns + this.game.getShipX(ship) * miniCell + 2, y + MainCanvas.screenHeight - cellSize - miniCell * rows + this.game.getShipY(ship) * miniCell + miniCell / 2, miniCell - 4, miniCell * (length - 1));
            }
          }
          // States 111 and 114 animate the shot at getEnemyShotX and getEnemyShotY on the mini map
          // with the same shrinking circle, scaled to miniCell.
          if (this.game.getState() == 111 && this.animationFrame > 0) {
            g.setColor(16711680);
            final int enemyShotX = this.game.getEnemyShotX();
            final int enemyShotY = this.game.getEnemyShotY();
            g.fillArc(boardLeft + columns * cellSize - miniCell * columns + enemyShotX * miniCell + miniCell / 2 - miniCell / (2 * this.animationFrame), y + MainCanvas.screenHeight - cellSize + -miniCell * rows + enemyShotY * miniCell + miniCell / 2 - miniCell / (2 * this.animationFrame), miniCell / this.animationFrame, miniCell / this.animationFrame, 0, 360);
          }
          if (this.game.getState() == 114 && this.animationFrame > 0) {
            g.setColor(16756398);
            final int enemyShotX = this.game.getEnemyShotX();
            final int enemyShotY = this.game.getEnemyShotY();
            g.fillArc(boardLeft + columns * cellSize - miniCell * columns + enemyShotX * miniCell + miniCell / 2 - miniCell / (2 * this.animationFrame), y + MainCanvas.screenHeight - cellSize + -miniCell * rows + enemyShotY * miniCell + miniCell / 2 - miniCell / (2 * this.animationFrame), miniCell / this.animationFrame, miniCell / this.animationFrame, 0, 360);
          }
        }
        g.setColor(16777215);
        if (this.game.getState() == 12) {
          g.setColor(16777215);
          g.setColor(0);
        }
        else if (this.game.getState() == 2) {
          g.setColor(16777215);
        }
        // The bar's top is screenHeight / 2 - messageTicks until the ticks reach half the screen
        // height, then 0: on a 320-pixel screen 30 ticks put it at 130. It spans the board width
        // and its text is centred on the screen.
        if (!this.statusText.equals("")) {
          // the status bar slides up from the middle of the screen
          final int barTop = y + ((MainCanvas.screenHeight / 2 > this.messageTicks) ? (MainCanvas.screenHeight / 2 - this.messageTicks) : 0);
          g.setColor(44544);
          g.fillRect(boardLeft, barTop - 2, cellSize * columns, fontHeight + 4);
          final String status = this.statusText;
          final int textWidth = font.stringWidth(status);
          g.setColor(16777215);
          g.drawString(status, MainCanvas.screenWidth / 2 - textWidth / 2, barTop, Graphics.TOP | Graphics.LEFT);
        }
        // After game over two boxed lines are centred: string 4 one font height below the middle,
        // and under it string 23 with " :(" when getWinner returns 2, otherwise string 24 with "
        // :)".
        if (this.game.isGameOver()) {
          g.setColor(16777215);
          g.fillRect((areaWidth - 1 - font.stringWidth(this.strings.get(4))) / 2 - 2, (areaHeight - fontHeight) / 2 + fontHeight - 1, font.stringWidth(this.strings.get(4)) + 4, fontHeight + 2);
          g.setColor(0);
          g.drawString(this.strings.get(4), (areaWidth - 1 - font.stringWidth(this.strings.get(4))) / 2, (areaHeight - fontHeight) / 2 + fontHeight, Graphics.TOP | Graphics.LEFT);
          String resultText;
          if (this.game.getWinner() == 2) {
            resultText = new StringBuffer().append(this.strings.get(23)).append(" :(").toString();
          }
          else {
            resultText = new StringBuffer().append(this.strings.get(24)).append(" :)").toString();
          }
          g.setColor(16777215);
          g.fillRect((areaWidth - 1 - font.stringWidth(resultText)) / 2 - 2, (areaHeight - fontHeight) / 2 + (fontHeight << 1) - 1, font.stringWidth(resultText) + 4, fontHeight + 2);
          g.setColor(0);
          g.drawString(resultText, (areaWidth - 1 - font.stringWidth(resultText)) / 2, (areaHeight - fontHeight) / 2 + (fontHeight << 1), Graphics.TOP | Graphics.LEFT);
        }
        return;
      }
    }
  }
  
  /**
   * Draws the logo, the credits line when shareware is false and the menu stacked near the bottom;
   * it also runs the pointer hit tests for the menu rows.
   */
  private void drawMenu(final Graphics g) {
    final int width = MainCanvas.screenWidth;
    final int height = MainCanvas.screenHeight;
    Font font = g.getFont();
    final int fontHeight = font.getHeight();
    String line = "";
    if (MainCanvas.maxCharsPerLine == 0) {
      // measure how many wide characters fit on one line
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      font = g.getFont();
      // Appends 'O' until the text is wider than screenWidth - 10; if the 20th letter is the first
      // to overflow, maxCharsPerLine becomes 19. If 79 letters still fit, it stays 0 and the
      // measurement repeats on the next paint.
      for (int i = 1; i < 80; ++i) {
        line = new StringBuffer().append(line).append("O").toString();
        if (font.stringWidth(line) > MainCanvas.screenWidth - 10) {
          MainCanvas.maxCharsPerLine = i - 1;
          break;
        }
      }
      // Computed here with the sizeChanged formula, so the list screens have a row count even
      // before any size change.
      MainCanvas.visibleLineCount = (MainCanvas.screenHeight - this.logoImage.getHeight()) / (fontHeight + 2) - 1;
    }
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.drawImage(this.logoImage, 0 + width / 2 - this.logoImage.getWidth() / 2, 0, 0);
    // Shows string 19, the credit count and string 20 one font height below the top.
    if (!this.shareware) {
      final String creditsText = new StringBuffer().append(this.strings.get(19)).append(", ").append(this
          .credits).append(" ").append(this.strings.get(20))
          .toString();
      final int textWidth = font.stringWidth(creditsText);
      g.setColor(0);
      g.fillRect(0 + width / 2 - textWidth / 2, fontHeight + 0, textWidth, fontHeight);
      g.setColor(16777215);
      g.drawString(creditsText, 0 + width / 2 - textWidth / 2, fontHeight + 0, Graphics.TOP | Graphics.LEFT);
    }
    // Rows stack up from the bottom edge; if the gap above them is larger than the logo, they move
    // up by half the surplus: 7 rows of 18 pixels on a 320-pixel screen give 194, which an
    // 80-pixel logo turns into 194 - 57 = 137.
    int top = height - (fontHeight + 2) * this.menu.size();
    if (top > this.logoImage.getHeight()) {
      top -= (top - this.logoImage.getHeight()) / 2;
    }
    for (int j = 0; j < this.menu.size(); ++j) {
      String item = this.menu.getItem(j);
      // Long items show a window of up to maxCharsPerLine characters from textScrollOffset, cut
      // back to its last space; a 30-character item with a 19-character limit shows 0 to its last
      // space, say 15, then 15 to 30, then the offset reaches 30 and wraps to 0.
      if (item.length() > MainCanvas.maxCharsPerLine) {
        // long entries scroll through their text piece by piece
        if (MainCanvas.textScrollOffset >= item.length()) {
          MainCanvas.textScrollOffset = 0;
        }
        try {
          if (item.length() >= MainCanvas.textScrollOffset + MainCanvas.maxCharsPerLine) {
            item = item.substring(MainCanvas.textScrollOffset, MainCanvas.textScrollOffset + MainCanvas.maxCharsPerLine);
            if (item.lastIndexOf(' ') > 0) {
              item = item.substring(0, item.lastIndexOf(' '));
            }
          }
          else {
            item = item.substring(MainCanvas.textScrollOffset, item.length());
          }
        }
        catch (Exception ex) {}
        // The count rises once per long item on each paint, so several long items make the shared
        // window advance sooner.
        if (++MainCanvas.textScrollTicks > 100) {
          MainCanvas.textScrollOffset += item.length();
          MainCanvas.textScrollTicks = 0;
        }
      }
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      final int stringWidth = g.getFont().stringWidth(item);
      MainCanvas.maxLineWidth = ((MainCanvas.maxLineWidth < stringWidth) ? stringWidth : MainCanvas.maxLineWidth);
      final int x = width / 2 - stringWidth / 2;
      // The selected row gets a filled bar maxLineWidth + 10 pixels wide, centred on the screen.
      if (this.menu.getSelected() == j) {
        g.setColor(8040228);
        g.fillRect(width / 2 - MainCanvas.maxLineWidth / 2 - 5, top + j * (fontHeight + 2), MainCanvas.maxLineWidth + 10, fontHeight);
        g.setColor(16777215);
      }
      else {
        g.setColor(14540253);
      }
      // Every row's pointer hit box is that bar's extent: a held pointer selects the row, and a
      // tap selects it and runs handleInput once as a fire press, which starts the chosen menu
      // action.
      if (this.pointerHeld && this.pointerX >= width / 2 - MainCanvas.maxLineWidth / 2 - 5 && this.pointerX <= width / 2 - MainCanvas.maxLineWidth / 2 - 5 + MainCanvas.maxLineWidth + 10 && this.pointerY >= top + j * (fontHeight + 2) && this.pointerY <= top + j * (fontHeight + 2) + fontHeight) {
        this.menu.select(j);
      }
      if (this.pointerTapped && this.pointerX >= width / 2 - MainCanvas.maxLineWidth / 2 - 5 && this.pointerX <= width / 2 - MainCanvas.maxLineWidth / 2 - 5 + MainCanvas.maxLineWidth + 10 && this.pointerY >= top + j * (fontHeight + 2) && this.pointerY <= top + j * (fontHeight + 2) + fontHeight) {
        this.menu.select(j);
        this.keyRepeat = true;
        this.pointerTapped = false;
        this.handleInput();
        this.keyRepeat = false;
      }
      g.drawString(item, x, top + j * (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Score list for states 6 and 7: logo, a panel visibleLineCount + 2 font lines tall, string 5 as
   * header and rows from helpScrollOffset.
   */
  private void drawScoreList(final Graphics g) {
    final int width = MainCanvas.screenWidth;
    final int height = MainCanvas.screenHeight;
    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    final int fontHeight = font.getHeight();
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.drawImage(this.logoImage, 0 + width / 2 - this.logoImage.getWidth() / 2, 0, 0);
    final int top = 0 + this.logoImage.getHeight();
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.setColor(8040228);
    g.fillRect(0, top, MainCanvas.screenWidth, 1 + (MainCanvas.visibleLineCount + 2) * fontHeight);
    // The up arrow shows while rows are hidden above; the down arrow uses the same test as the
    // DOWN key, so 10 rows with visibleLineCount 4 allow offsets up to 5, where rows 5 to 9 are
    // shown and the arrow disappears.
    if (MainCanvas.helpScrollOffset > 0) {
      g.drawImage(this.arrowUpImage, MainCanvas.screenWidth - this.arrowUpImage.getWidth() - 2, top + fontHeight + 2, 0);
    }
    if (MainCanvas.helpScrollOffset <= MainCanvas.helpLineCount - MainCanvas.visibleLineCount - 2) {
      g.drawImage(this.arrowDownImage, MainCanvas.screenWidth - this.arrowDownImage.getWidth() - 2, top + fontHeight * (MainCanvas.visibleLineCount + 2) + 2 - this.arrowDownImage.getHeight(), 0);
    }
    g.setColor(0);
    g.fillRect(1, top + 1, MainCanvas.screenWidth - 2, fontHeight + 2);
    g.setColor(16777215);
    g.drawString(this.strings.get(5), 5, top + 2, Graphics.TOP | Graphics.LEFT);
    // Shows up to visibleLineCount + 1 rows from the scroll offset, and never past helpLineCount.
    // Scores are read by that index, so helpLineCount must be at most 10 here; showScoreBoard and
    // showNameEntry set it to exactly 10.
    for (int i = MainCanvas.helpScrollOffset; i < MainCanvas.helpScrollOffset + MainCanvas.visibleLineCount + 1 && i < MainCanvas.helpLineCount; ++i) {
      // Ranks run "1. " to "10. "; names start after the width of "10. " so they line up, and
      // scores are right-aligned, leaving room for the arrow column.
      final String rank = new StringBuffer().append("").append(i + 1).append(". ").toString();
      final String name = this.scores[i].name;
      final String score = new StringBuffer().append(" ").append(this.scores[i].score).toString();
      g.setColor(16777215);
      final int scoreWidth = font.stringWidth(score);
      final int nameX = font.stringWidth("10. ") + 5;
      final int scoreX = width - scoreWidth - 5 - this.arrowUpImage.getWidth() - 2;
      g.drawString(rank, 5, top + 1 + (i - MainCanvas.helpScrollOffset + 1) * fontHeight, Graphics.TOP | Graphics.LEFT);
      g.drawString(name, nameX, top + 1 + (i - MainCanvas.helpScrollOffset + 1) * fontHeight, Graphics.TOP | Graphics.LEFT);
      g.drawString(score, scoreX, top + 1 + (i - MainCanvas.helpScrollOffset + 1) * fontHeight, Graphics.TOP | Graphics.LEFT);
    }
    // State 7 adds a boxed prompt centred on the screen, string 6 above the middle and string 7 at
    // it; the box is sized from string 7's width only.
    if (this.game.getState() == 7) {
      final String prompt = this.strings.get(7);
      final int textWidth = font.stringWidth(prompt);
      g.setColor(0);
      g.fillRect(width / 2 - textWidth / 2 - 5, height / 2 - fontHeight - 5, textWidth + 10, (fontHeight << 1) + 10);
      g.setColor(16777215);
      g.drawString(prompt, width / 2 - textWidth / 2, height / 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(this.strings.get(6), width / 2 - textWidth / 2, height / 2 - fontHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * Same frame as drawScoreList, with title as the header and helpLines as rows, for state 8.
   */
  private void drawHelpText(final Graphics g) {
    final int width = MainCanvas.screenWidth;
    final int height = MainCanvas.screenHeight;
    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    final int fontHeight = font.getHeight();
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.drawImage(this.logoImage, 0 + width / 2 - this.logoImage.getWidth() / 2, 0, 0);
    final int top = 0 + this.logoImage.getHeight();
    g.setColor(8040228);
    g.fillRect(0, top, MainCanvas.screenWidth, 1 + (MainCanvas.visibleLineCount + 2) * fontHeight);
    if (MainCanvas.helpScrollOffset > 0) {
      g.drawImage(this.arrowUpImage, MainCanvas.screenWidth - this.arrowUpImage.getWidth() - 2, top + fontHeight + 2, 0);
    }
    if (MainCanvas.helpScrollOffset <= MainCanvas.helpLineCount - MainCanvas.visibleLineCount - 2) {
      g.drawImage(this.arrowDownImage, MainCanvas.screenWidth - this.arrowDownImage.getWidth() - 2, top + fontHeight * (MainCanvas.visibleLineCount + 2) + 2 - this.arrowDownImage.getHeight(), 0);
    }
    g.setColor(0);
    g.fillRect(1, top + 1, MainCanvas.screenWidth - 2, fontHeight + 2);
    g.setColor(16777215);
    g.drawString(this.title, 5, top + 2, Graphics.TOP | Graphics.LEFT);
    for (int i = MainCanvas.helpScrollOffset; i < MainCanvas.helpScrollOffset + MainCanvas.visibleLineCount + 1 && i < MainCanvas.helpLineCount; ++i) {
      g.drawString(MainCanvas.helpLines[i], 5, top + 1 + (i - MainCanvas.helpScrollOffset + 1) * fontHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * One tick: forces a garbage collection, plays and clears any sound the game queued, then runs
   * the branch for the current state.
   */
  public final void refreshGame() {
    System.gc();
    // Clearing pendingSound after playing it keeps the sound from starting again on the next tick.
    if (!this.game.pendingSound.equals("")) {
      this.playSound(this.game.pendingSound);
      this.game.pendingSound = "";
    }
    switch (this.game.getState()) {
      case 1: {
        this.game.update();
        this.repaint();
        return;
      }
      // messageTicks grows by 3 per tick here and in the shooting states, so the status bar
      // reaches the top after screenHeight / 6 ticks, about 54 on a 320-pixel screen.
      case 2: {
        this.game.update();
        ++this.messageTicks;
        ++this.messageTicks;
        ++this.messageTicks;
        this.repaint();
        return;
      }
      // States 4, 5, 12 and 13 alternate two result lines: once messageTicks reaches screenHeight
      // / 2 the line naming the winner (string 23 when getWinner is 2, else 24) is set and the
      // ticks restart, and from screenHeight / 4 on it switches to string 25; on a 320-pixel
      // screen each line holds for 80 ticks.
      case 4: {
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append((this
              .game.getWinner() == 2) ? this.strings.get(23) : this
              .strings.get(24)).toString();
          this.messageTicks = 0;
        }
        if (MainCanvas.screenHeight / 4 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append(this
              .strings.get(25)).toString();
        }
        ++this.messageTicks;
        if (this.pointerTapped) {
          this.pointerTapped = false;
          this.keyRepeat = true;
          this.handleInput();
          this.keyRepeat = false;
        }
        this.repaint();
        return;
      }
      case 5: {
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append((this
              .game.getWinner() == 2) ? this.strings.get(23) : this
              .strings.get(24)).toString();
          this.messageTicks = 0;
        }
        if (MainCanvas.screenHeight / 4 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append(this
              .strings.get(25)).toString();
        }
        ++this.messageTicks;
        if (this.pointerTapped) {
          this.pointerTapped = false;
          this.keyRepeat = true;
          this.handleInput();
          this.keyRepeat = false;
        }
        this.repaint();
        return;
      }
      case 6: {
        this.game.update();
        this.repaint();
        return;
      }
      // States 7 and 8 only repaint; the game is not updated.
      case 7: {
        this.repaint();
        return;
      }
      case 8: {
        this.repaint();
        return;
      }
      // State 11 maps the game's even message codes to status texts, 2 to 10 giving strings 36 to
      // 40 and 12 to 20 all giving 41, while -1 clears the bar; each handled code is reset to 0
      // and restarts the slide from mid-screen, and other codes leave text and code unchanged.
      case 11: {
        this.game.update();
        this.keyRepeat = false;
        switch (this.game.getMessage()) {
          case -1: {
            this.statusText = "";
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 2: {
            this.statusText = this.strings.get(36);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 4: {
            this.statusText = this.strings.get(37);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 6: {
            this.statusText = this.strings.get(38);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 8: {
            this.statusText = this.strings.get(39);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 10: {
            this.statusText = this.strings.get(40);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 12: {
            this.statusText = this.strings.get(41);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 14: {
            this.statusText = this.strings.get(41);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 16: {
            this.statusText = this.strings.get(41);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 18: {
            this.statusText = this.strings.get(41);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 20: {
            this.statusText = this.strings.get(41);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          default: {
            break;
          }
        }
        // Once the bar has climbed to the top, its text is cleared.
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = "";
        }
        ++this.messageTicks;
        ++this.messageTicks;
        ++this.messageTicks;
        this.repaint();
        return;
      }
      case 12: {
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append((this
              .game.getWinner() == 2) ? this.strings.get(23) : this
              .strings.get(24)).toString();
          this.messageTicks = 0;
        }
        if (MainCanvas.screenHeight / 4 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append(this
              .strings.get(25)).toString();
        }
        ++this.messageTicks;
        if (this.pointerTapped) {
          this.pointerTapped = false;
          this.keyRepeat = true;
          this.handleInput();
          this.keyRepeat = false;
        }
        this.repaint();
        return;
      }
      case 13: {
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append((this
              .game.getWinner() == 2) ? this.strings.get(23) : this
              .strings.get(24)).toString();
          this.messageTicks = 0;
        }
        if (MainCanvas.screenHeight / 4 <= this.messageTicks) {
          this.statusText = new StringBuffer().append(this.strings.get(4)).append(" - ").append(this
              .strings.get(25)).toString();
        }
        ++this.messageTicks;
        if (this.pointerTapped) {
          this.pointerTapped = false;
          this.keyRepeat = true;
          this.handleInput();
          this.keyRepeat = false;
        }
        this.repaint();
        return;
      }
      case 14: {
        this.game.update();
        this.repaint();
        return;
      }
      // State 15 plays the menu sound on every tick it lasts.
      case 15: {
        this.game.update();
        this.repaint();
        this.playSound(this.menuSoundFile);
        return;
      }
      // State 110 asks the game for a shot each tick and moves to 114 on a result of 100; odd
      // message codes 1 to 19 map to strings 26 to 35 the way state 11 maps its even codes.
      case 110: {
        if (this.game.chooseAiShot() == 100) {
          this.game.setState(114);
        }
        switch (this.game.getMessage()) {
          case -1: {
            this.statusText = "";
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 1: {
            this.statusText = this.strings.get(26);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 3: {
            this.statusText = this.strings.get(27);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 5: {
            this.statusText = this.strings.get(28);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 7: {
            this.statusText = this.strings.get(29);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 9: {
            this.statusText = this.strings.get(30);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 11: {
            this.statusText = this.strings.get(31);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 13: {
            this.statusText = this.strings.get(32);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 15: {
            this.statusText = this.strings.get(33);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 17: {
            this.statusText = this.strings.get(34);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          case 19: {
            this.statusText = this.strings.get(35);
            this.game.setMessage(0);
            this.messageTicks = 0;
            break;
          }
          default: {
            break;
          }
        }
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = "";
        }
        ++this.messageTicks;
        ++this.messageTicks;
        ++this.messageTicks;
        this.repaint();
        return;
      }
      // States 111 to 114 step animationFrame each tick and drop waiting taps; after frame 10 the
      // counter resets, and 111 and 113 go to state 110 while 112 and 114 go to state 11.
      case 111: {
        this.game.update();
        this.pointerTapped = false;
        this.keyRepeat = false;
        ++this.animationFrame;
        this.repaint();
        if (this.animationFrame > 10) {
          this.animationFrame = 0;
          this.setState(110);
        }
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = "";
        }
        ++this.messageTicks;
        ++this.messageTicks;
        ++this.messageTicks;
        return;
      }
      case 112: {
        this.game.update();
        this.pointerTapped = false;
        this.keyRepeat = false;
        ++this.animationFrame;
        this.repaint();
        if (this.animationFrame > 10) {
          this.animationFrame = 0;
          this.game.setState(11);
        }
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = "";
        }
        ++this.messageTicks;
        ++this.messageTicks;
        ++this.messageTicks;
        return;
      }
      case 113: {
        this.game.update();
        this.pointerTapped = false;
        this.keyRepeat = false;
        ++this.animationFrame;
        this.repaint();
        if (this.animationFrame > 10) {
          this.animationFrame = 0;
          this.game.setState(110);
        }
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = "";
        }
        ++this.messageTicks;
        ++this.messageTicks;
        ++this.messageTicks;
        return;
      }
      case 114: {
        this.game.update();
        this.pointerTapped = false;
        this.keyRepeat = false;
        ++this.animationFrame;
        this.repaint();
        if (this.animationFrame > 10) {
          this.animationFrame = 0;
          this.game.setState(11);
        }
        if (MainCanvas.screenHeight / 2 <= this.messageTicks) {
          this.statusText = "";
        }
        ++this.messageTicks;
        ++this.messageTicks;
        ++this.messageTicks;
        break;
      }
      default: {
        break;
      }
    }
  }
  
  /**
   * Each state has its own block that polls getKeyStates and returns early when the bits equal
   * lastKeyStates and keyRepeat is false, so a held key acts once. The blocks run in sequence, so
   * when one changes the state, a later block for the new state runs in the same call with the
   * same bits and keyRepeat. Direction bits map to commands 2 for left, 1 for right, 3 for up and
   * 4 for down.
   */
  public final void handleInput() {
    if (this.game.getState() == 2) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        // keeping fire held counts towards a long press
        if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat) {
          // The first poll with fire down is a change and sends CMD_ACTION; each later unchanged
          // poll adds one, so the 11th calls toggleShipOrientation and the count restarts.
          ++this.keyHoldTicks;
          if (this.keyHoldTicks > 10) {
            this.game.toggleShipOrientation();
            this.keyHoldTicks = 0;
          }
        }
        else {
          this.keyHoldTicks = 0;
        }
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      // The else-if chain lets only one direction act per poll, checked in the order below.
      if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
        this.game.setCommand(2);
      }
      else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
        this.game.setCommand(1);
      }
      else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.game.setCommand(3);
      }
      else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.game.setCommand(4);
      }
      else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat) {
        // Fire, or a forced call, sends CMD_ACTION to the game.
        this.game.setCommand(BattleshipGame.CMD_ACTION);
      }
    }
    if (this.game.getState() == 11) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
        this.game.setCommand(2);
      }
      else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
        this.game.setCommand(1);
      }
      else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.game.setCommand(3);
      }
      else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.game.setCommand(4);
      }
      else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat) {
        // A fire with the cursor on a button row, cursorY at or past the grid height, ends the
        // game with winner 2 and returns to state 2, where paint shows the game-over lines;
        // otherwise it fires at the cursor cell and a result of 100 starts the state 113
        // animation.
        if (this.game.getCursorY() >= this.game.getHeight()) {
          this.game.setGameOver();
          this.game.setState(2);
          this.game.declareWinner(2);
          return;
        }
        if (this.game.fire(1, this.game.getCursorX(), this.game.getCursorY()) == 100) {
          this.setState(113);
        }
      }
    }
    // States 110 to 114 only move the cursor; fire is ignored.
    if (this.game.getState() == 110) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
        this.game.setCommand(2);
      }
      else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
        this.game.setCommand(1);
      }
      else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.game.setCommand(3);
      }
      else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.game.setCommand(4);
      }
    }
    if (this.game.getState() == 111) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
        this.game.setCommand(2);
      }
      else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
        this.game.setCommand(1);
      }
      else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.game.setCommand(3);
      }
      else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.game.setCommand(4);
      }
    }
    if (this.game.getState() == 112) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
        this.game.setCommand(2);
      }
      else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
        this.game.setCommand(1);
      }
      else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.game.setCommand(3);
      }
      else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.game.setCommand(4);
      }
    }
    if (this.game.getState() == 113) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
        this.game.setCommand(2);
      }
      else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
        this.game.setCommand(1);
      }
      else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.game.setCommand(3);
      }
      else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.game.setCommand(4);
      }
    }
    if (this.game.getState() == 114) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
        this.game.setCommand(2);
      }
      else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
        this.game.setCommand(1);
      }
      else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.game.setCommand(3);
      }
      else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.game.setCommand(4);
      }
    }
    if (this.game.getState() == 12) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      // In state 12 any key change advances animationFrame; only fire with no direction held, or a
      // forced call, plays the question sound and returns to the menu with messageTicks reset.
      ++this.animationFrame;
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.LEFT_PRESSED) == 0 && (keyStates & GameCanvas.RIGHT_PRESSED) == 0
          && (keyStates & GameCanvas.UP_PRESSED) == 0
          && (keyStates & GameCanvas.DOWN_PRESSED) == 0
          && ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat)) {
        this.animationFrame = 0;
        this.playSound(this.questionSoundFile);
        this.game.setState(1);
        this.messageTicks = 0;
      }
    }
    if (this.game.getState() == 13) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat) {
        // Marks the game over and returns to state 2, where the game-over lines are drawn.
        this.game.setGameOver();
        this.setState(2);
      }
    }
    if (this.game.getState() == 5) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat) {
        // The game is updated once more before the return to the menu.
        this.game.update();
        this.setState(1);
      }
    }
    if (this.game.getState() == 1) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      // UP and DOWN are separate tests here, so both can act in one poll. Fire runs the selected
      // item: 0 starts a game, 1 goes to state 9, 2 to 20 when a score is pending and to 10
      // otherwise, 3 shows scores, 4 toggles sound, 5 shows help and 6 goes to state 3 with no
      // delay.
      if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        this.playSound(this.menuSoundFile);
        this.menu.moveUp();
      }
      if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        this.playSound(this.menuSoundFile);
        this.menu.moveDown();
      }
      if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat) {
        this.playSound(this.menuSoundFile);
        switch (this.menu.getSelected()) {
          case 0: {
            this.newGame();
            break;
          }
          case 1: {
            this.setState(9);
            break;
          }
          case 2: {
            if (MainCanvas.hasPendingScore) {
              this.setState(20);
              break;
            }
            this.setState(10);
            break;
          }
          case 3: {
            this.showScoreBoard();
            break;
          }
          case 4: {
            // The toggled flag is stored as "0" or "1" in record 1, which is added when the store
            // is empty; loadOptions reads that same record. If the store fails, the flag changes
            // in memory only.
            MainCanvas.soundEnabled = 1 - MainCanvas.soundEnabled;
            final String value = new StringBuffer().append("").append(MainCanvas.soundEnabled).toString();
            try {
              final RecordStore store = RecordStore.openRecordStore("options", true);
              final byte[] bytes = value.getBytes();
              if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
              }
              else {
                store.setRecord(1, bytes, 0, bytes.length);
              }
              store.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
            this.refreshSoundOption();
            break;
          }
          case 5: {
            this.showHelp();
            break;
          }
          case 6: {
            this.setState(3);
            this.game.setDelay(0);
            break;
          }
          default: {
            break;
          }
        }
      }
    }
    if (this.game.getState() == 4) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      // Fire returns to the menu and sets the game delay to 50.
      if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 || this.keyRepeat) {
        this.game.setState(1);
        this.game.setDelay(50);
      }
    }
    // Scrolling in states 6 and 8 ignores keyRepeat, so taps never scroll; UP stops at 0 and DOWN
    // at the last offset that still fills the panel, matching the arrow tests in drawScoreList and
    // drawHelpText.
    if (this.game.getState() == 8 || this.game.getState() == 6) {
      final int keyStates = this.getKeyStates();
      if (MainCanvas.lastKeyStates == keyStates) {
        MainCanvas.lastKeyStates = keyStates;
        return;
      }
      MainCanvas.lastKeyStates = keyStates;
      if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
        MainCanvas.helpScrollOffset -= ((MainCanvas.helpScrollOffset > 0) ? 1 : 0);
      }
      if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
        MainCanvas.helpScrollOffset += ((MainCanvas.helpScrollOffset <= MainCanvas.helpLineCount - MainCanvas.visibleLineCount - 2) ? 1 : 0);
      }
    }
    // Records the key bits for states without a block of their own, so no later block mistakes
    // keys already down for a new press.
    final int keyStates = this.getKeyStates();
    if (MainCanvas.lastKeyStates == keyStates && !this.keyRepeat) {
      MainCanvas.lastKeyStates = keyStates;
      return;
    }
    MainCanvas.lastKeyStates = keyStates;
  }
  
  /**
   * In states 12, 13, 4 and 5 a key press forces one handleInput call as a fire press, so any key
   * moves on from these screens, including keys that getKeyStates does not report.
   */
  protected final void keyPressed(final int keyCode) {
    if (this.game.getState() == 2) {
      this.getKeyName(keyCode).toUpperCase();
    }
    if (this.game.getState() == 12) {
      this.pointerTapped = false;
      this.keyRepeat = true;
      this.handleInput();
      this.keyRepeat = false;
    }
    if (this.game.getState() == 13) {
      this.pointerTapped = false;
      this.keyRepeat = true;
      this.handleInput();
      this.keyRepeat = false;
    }
    if (this.game.getState() == 4) {
      this.pointerTapped = false;
      this.keyRepeat = true;
      this.handleInput();
      this.keyRepeat = false;
    }
    if (this.game.getState() == 5) {
      this.pointerTapped = false;
      this.keyRepeat = true;
      this.handleInput();
      this.keyRepeat = false;
    }
  }
  
  public final int getGameDelay() {
    return this.game.getDelay();
  }
  
  public final boolean isGameOver() {
    return this.game.isGameOver();
  }
  
  public final int getGameScore() {
    return this.game.getScore();
  }
  
  /**
   * The state number that paint, refreshGame and handleInput branch on.
   */
  public final int getState() {
    return this.game.getState();
  }
  
  /**
   * Forwards to the game; unlike the show and hide methods, it leaves the commands as they are.
   */
  public final void setState(final int state) {
    this.game.setState(state);
  }
  
  /**
   * Enters state 1 and adds the start command, plus buy when shareware is false; hideMenu removes
   * the same set.
   */
  public final void showMenu() {
    this.setState(1);
    this.addCommand(this.startCommand);
    if (!this.shareware) {
      this.addCommand(this.buyCommand);
    }
  }
  
  public final void hideMenu() {
    this.removeCommand(this.startCommand);
    if (!this.shareware) {
      this.removeCommand(this.buyCommand);
    }
  }
  
  /**
   * Sets 10 rows from the top for drawScoreList, which reads scores by row index.
   */
  public final void showScoreBoard() {
    this.hideMenu();
    this.setState(6);
    MainCanvas.helpLineCount = 10;
    MainCanvas.helpScrollOffset = 0;
    this.addCommand(this.backCommand);
    this.addCommand(this.scoresCommand);
    this.addCommand(this.exitCommand);
    this.addCommand(this.helpCommand);
    this.addCommand(this.menuCommand);
  }
  
  /**
   * Calls showMenu first, so leaving the scores also puts the canvas back in state 1.
   */
  public final void hideScoreBoard() {
    this.showMenu();
    this.removeCommand(this.backCommand);
    this.removeCommand(this.scoresCommand);
    this.removeCommand(this.exitCommand);
    this.removeCommand(this.helpCommand);
    this.removeCommand(this.menuCommand);
  }
  
  /**
   * State 7 draws the score list with its prompt overlay; rows and scroll are set as in
   * showScoreBoard.
   */
  public final void showNameEntry() {
    this.hideMenu();
    this.setState(7);
    MainCanvas.helpLineCount = 10;
    MainCanvas.helpScrollOffset = 0;
    this.addCommand(this.okCommand);
    this.addCommand(this.cancelCommand);
  }
  
  public final void hideNameEntry() {
    this.removeCommand(this.okCommand);
    this.removeCommand(this.cancelCommand);
  }
  
  /**
   * Copies into the existing ten entries; the array must hold at least ten non-null entries.
   */
  public final void setScores(final ScoreEntry[] array) {
    for (int i = 0; i < 10; ++i) {
      this.scores[i].name = array[i].name;
      this.scores[i].score = array[i].score;
    }
  }
  
  /**
   * Removes the menu commands first; if the start is refused the state becomes 16, and credits are
   * only read here, never changed.
   */
  public final void newGame() {
    this.hideMenu();
    this.game.setDelay(50);
    // without credits left the trial version cannot start a game
    if (this.shareware || this.settings.get("shareware").equals("no") || this.credits > 0) {
      // On success the status bar shows string 42 and the question sound plays.
      this.startNewGame();
      this.statusText = this.strings.get(42);
      this.playSound(this.questionSoundFile);
      return;
    }
    this.setState(16);
  }
  
  /**
   * The delay is set before update and newGame run.
   */
  public final void startNewGame() {
    // Pause and resume are added together; hidePauseCommands removes both.
    this.addCommand(this.pauseCommand);
    this.addCommand(this.resumeCommand);
    this.game.setDelay(50);
    this.game.update();
    this.game.newGame();
  }
  
  public final void hidePauseCommands() {
    this.removeCommand(this.pauseCommand);
    this.removeCommand(this.resumeCommand);
  }
  
  /**
   * Wraps string 9 into helpLines under the title string 8 and shows it in state 8; wrapText uses
   * maxCharsPerLine, which drawMenu measures, so the menu must have been painted once.
   */
  public final void showHelp() {
    this.hideMenu();
    this.title = this.strings.get(8);
    MainCanvas.wrapText(this.strings.get(9));
    this.setState(8);
    this.addCommand(this.newGameCommand);
    if (!this.shareware) {
      this.addCommand(this.buyCommand);
    }
    this.addCommand(this.optionsCommand);
    this.addCommand(this.helpCommand);
    this.addCommand(this.menuCommand);
  }
  
  public final void hideHelp() {
    this.showMenu();
    this.removeCommand(this.newGameCommand);
    if (!this.shareware) {
      this.removeCommand(this.buyCommand);
    }
    this.removeCommand(this.optionsCommand);
    this.removeCommand(this.helpCommand);
    this.removeCommand(this.menuCommand);
  }
  
  public final void showAbout() {
    // hideHelp restores state 1 and the start command, and hideMenu then removes the start command
    // again before the text screen is set up.
    this.hideHelp();
    this.hideMenu();
    this.title = this.strings.get(10);
    MainCanvas.wrapText(new StringBuffer().append(this
        .settings.get("game")).append("\nVersion ").append(this
            .settings.get("version")).append("\nDeveloped by gamestudio.example")
        .toString());
    this.setState(8);
    this.addCommand(this.aboutCommand);
    this.addCommand(this.helpCommand);
    this.addCommand(this.menuCommand);
  }
  
  public final void hideAbout() {
    this.showMenu();
    this.removeCommand(this.aboutCommand);
    this.removeCommand(this.helpCommand);
    this.removeCommand(this.menuCommand);
  }
  
  /**
   * Reuses the state 8 text screen with string 12 as title; the commands are left unchanged.
   */
  public final void showMessage(final String text) {
    this.title = this.strings.get(12);
    MainCanvas.wrapText(text);
    this.setState(8);
  }
  
  // splits text into helpLines at spaces and line breaks
  private static void wrapText(final String text) {
    // A line ends at the last space or newline seen once more than maxCharsPerLine characters have
    // been scanned: with a limit of 10, "ab cd efgh ijk" gives "ab cd efgh" and "ijk". A newline
    // ends its line early and is dropped, and at most 50 lines are kept.
    int i = 0;
    int lineCount = 0;
    int lineStart = 0;
    int breakAt = 0;
    while (i < text.length()) {
      if (text.substring(i, i + 1).equals(" ")) {
        breakAt = i;
      }
      if (text.substring(i, i + 1).equals("\n")) {
        breakAt = i;
      }
      if (i - lineStart > MainCanvas.maxCharsPerLine || text.substring(i, i + 1).equals("\n") || i == text.length() - 1) {
        if (text.substring(i, i + 1).equals("\n")) {
          ++i;
        }
        // At the last character the line takes the rest of the text, that character included.
        if (i == text.length() - 1) {
          breakAt = i + 1;
        }
        MainCanvas.helpLines[lineCount] = text.substring(lineStart, breakAt);
        lineStart = ++breakAt;
        i = breakAt;
        ++lineCount;
      }
      if (lineCount >= MainCanvas.helpLines.length) {
        break;
      }
      ++i;
    }
    MainCanvas.helpLineCount = lineCount;
    MainCanvas.helpScrollOffset = 0;
  }
  
  /**
   * Each sound plays on a new thread through SoundPlayer, so the caller is not blocked; nothing
   * plays while soundEnabled is 0.
   */
  private void playSound(final String file) {
    if (MainCanvas.soundEnabled == 0) {
      return;
    }
    new Thread(new SoundPlayer(this, file)).start();
  }
  
  /**
   * Reads the sound flag from record 1 of "options". If that fails with a RecordStoreException,
   * "1" is written and the method calls itself to read again; if the write fails too, the sound
   * flag keeps its value. A non-numeric record would throw NumberFormatException, which is not
   * caught here.
   */
  private void loadOptions() {
    try {
      // With create set to false, opening fails with a RecordStoreException when the store does
      // not exist yet, which leads to the branch that writes the default.
      final RecordStore store = RecordStore.openRecordStore("options", false);
      final String value = new String(store.getRecord(1));
      MainCanvas.soundEnabled = Integer.parseInt(value);
      store.closeRecordStore();
      // Updates menu item 4 to match the loaded flag.
      this.refreshSoundOption();
    }
    catch (RecordStoreException ex) {
      // no stored options yet: save the default and read again
      try {
        final RecordStore store = RecordStore.openRecordStore("options", true);
        final byte[] bytes = "1".getBytes();
        if (store.getNumRecords() == 0) {
          store.addRecord(bytes, 0, bytes.length);
        }
        else {
          store.setRecord(1, bytes, 0, bytes.length);
        }
        store.closeRecordStore();
      }
      catch (RecordStoreException ex2) {
        return;
      }
      // Read again now that the default is written.
      this.loadOptions();
    }
  }
  
  /**
   * Menu item 4 shows string 13 while sound is on and string 14 while it is off.
   */
  private void refreshSoundOption() {
    this.menu.setItem(4, (MainCanvas.soundEnabled == 1) ? this.strings.get(13) : this
        .strings.get(14));
  }
  
  /**
   * Only marks the game over; the state and commands stay as they are.
   */
  public final void restartGame() {
    this.game.setGameOver();
  }
  
  /**
   * Press and drag only record the position; paint and drawMenu act on it while pointerHeld is
   * true.
   */
  public final void pointerPressed(final int x, final int y) {
    this.pointerX = x;
    this.pointerY = y;
    this.pointerHeld = true;
  }
  
  public final void pointerDragged(final int x, final int y) {
    this.pointerX = x;
    this.pointerY = y;
    this.pointerHeld = true;
  }
  
  /**
   * Release turns the last position into a tap for the next paint or refreshGame and clears
   * keyRepeat.
   */
  public final void pointerReleased(final int x, final int y) {
    this.pointerX = x;
    this.pointerY = y;
    this.pointerHeld = false;
    this.pointerTapped = true;
    this.keyRepeat = false;
  }
  
  /**
   * Read whenever commands are shown or hidden, so a change applies from the next show or hide
   * call.
   */
  public final void setShareware(final boolean shareware) {
    this.shareware = shareware;
  }
  
  public final boolean isShareware() {
    return this.shareware;
  }
  
  public final String getSetting(final String key) {
    return this.settings.get(key);
  }
  
  /**
   * Only stored; newGame checks it and drawMenu shows it while shareware is false.
   */
  public final void setCredits(final int credits) {
    this.credits = credits;
  }
  
  /**
   * The score counts as pending only when both strings are non-empty, and menu item 2 then shows
   * the name and leads to state 20; ("", "120") clears the flag and leaves the menu unchanged,
   * though both values are still stored.
   */
  public final void submitScore(final String pendingName, final String pendingScore) {
    MainCanvas.hasPendingScore = true;
    MainCanvas.pendingName = pendingName;
    MainCanvas.pendingScore = pendingScore;
    if (!MainCanvas.pendingName.equals("") && !MainCanvas.pendingScore.equals("")) {
      this.menu.setItem(2, MainCanvas.pendingName);
      return;
    }
    MainCanvas.hasPendingScore = false;
  }
  
  /**
   * Returns the last stored score text, even when the pending flag was cleared.
   */
  public static String getPendingScore() {
    return MainCanvas.pendingScore;
  }
  
}
