/*
 * Runs the game from a loop thread: startApp builds the canvas, its commands and the score list
 * once, and each start or resume launches a thread that polls input, advances the canvas and
 * reacts to its state. The loop and commandAction both lock the MIDlet, so a command never
 * interleaves with a loop step. Setting loop to null stops the thread after its current turn.
 * Scores go from the name box through fileScore into one record and back to the canvas through
 * setScores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Starts the game: creates the canvas and its commands, runs the loop and answers the states the
 * canvas leaves to it, and keeps the ten best scores in the record store "scores".
 */
public final class BattleshipMIDlet extends MIDlet implements CommandListener, Runnable {
    private MainCanvas canvas;
    private StringTable strings;
    private TextBox nameBox;
    /**
     * Ten entries; fileScore moves names and scores between these same objects instead of
     * replacing them.
     */
    private ScoreEntry[] scores = new ScoreEntry[10];
    /**
     * The thread that runs the loop; run continues only while this field still refers to it, so
     * null or a newer thread stops an older one.
     */
    private Thread loop;

    protected final void startApp() {
        // Only the first start builds the canvas; after pauseApp a restart just shows it again and
        // starts a new loop.
        if (canvas == null) {
            canvas = new MainCanvas(Display.getDisplay(this));
            // The canvas setting picks the language of the midlet table: ids 1 to 13 label the
            // commands and 14 titles the name box.
            strings = new StringTable("midlet", canvas.getSetting("language"));
            canvas.startCommand = new Command(strings.get(1), Command.SCREEN, 1);
            canvas.exitCommand = new Command(strings.get(2), Command.EXIT, 9);
            canvas.backCommand = new Command(strings.get(3), Command.BACK, 1);
            canvas.scoresCommand = new Command(strings.get(4), Command.SCREEN, 2);
            canvas.helpCommand = new Command(strings.get(5), Command.HELP, 3);
            canvas.menuCommand = new Command(strings.get(6), Command.SCREEN, 4);
            canvas.newGameCommand = new Command(strings.get(7), Command.SCREEN, 1);
            canvas.optionsCommand = new Command(strings.get(8), Command.SCREEN, 2);
            canvas.aboutCommand = new Command(strings.get(9), Command.SCREEN, 2);
            canvas.okCommand = new Command(strings.get(10), Command.OK, 1);
            canvas.cancelCommand = new Command(strings.get(11), Command.CANCEL, 2);
            canvas.pauseCommand = new Command(strings.get(12), Command.SCREEN, 1);
            canvas.resumeCommand = new Command(strings.get(13), Command.SCREEN, 2);
            canvas.setCommandListener(this);
            loadScores();
            canvas.showMenu();
        }
        canvas.show();
        resume();
    }

    protected final void pauseApp() {
        loop = null;
    }

    protected final void destroyApp(boolean unconditional) {
        loop = null;
    }

    /**
     * A no-op while a thread is registered; an old thread still asleep after a pause finds a
     * different thread in loop and ends.
     */
    private void resume() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void run() {
        while (loop == Thread.currentThread()) {
            // commandAction is synchronized on the same MIDlet, so no command runs while input,
            // update and state handling are in progress.
            synchronized (this) {
                canvas.handleInput();
                canvas.refreshGame();
                switch (canvas.getState()) {
                    case 2:
                        // Setting state 4 moves the canvas off state 2, so the menu is brought
                        // back once per finished game.
                        if (canvas.isGameOver()) {
                            canvas.hidePauseCommands();
                            canvas.showMenu();
                            canvas.setState(4);
                        }
                        break;
                    case 3:
                        exit();
                        break;
                    case 9:
                        canvas.showAbout();
                        break;
                    case 10:
                        canvas.showNameEntry();
                        break;
                    case 20:
                        // The name is the name box text; the pending score is a decimal string
                        // parsed here.
                        fileScore(nameBox.getString(), Integer.parseInt(MainCanvas.getPendingScore()));
                        canvas.submitScore("", "");
                        canvas.showScoreBoard();
                        break;
                    default:
                        break;
                }
            }
            // Repaints are flushed outside the lock, so commands are not held up by painting.
            canvas.serviceRepaints();
            try {
                Thread.sleep(canvas.getGameDelay());
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Commands are matched by identity and the first match wins, so the canvas-only OK branch must
     * stay ahead of the shared OK and cancel branch.
     */
    public final synchronized void commandAction(Command c, Displayable d) {
        if (c == canvas.startCommand) {
            canvas.newGame();
        } else if (c == canvas.newGameCommand) {
            canvas.hideHelp();
            canvas.newGame();
        } else if (c == canvas.helpCommand) {
            canvas.hideScoreBoard();
            canvas.hideAbout();
            canvas.showHelp();
        } else if (c == canvas.aboutCommand) {
            canvas.showAbout();
        } else if (c == canvas.scoresCommand) {
            canvas.showScoreBoard();
        } else if (c == canvas.backCommand) {
            canvas.hideScoreBoard();
        } else if (c == canvas.menuCommand || c == canvas.optionsCommand) {
            canvas.hideScoreBoard();
            canvas.hideHelp();
            canvas.hideAbout();
        } else if (c == canvas.exitCommand) {
            exit();
        } else if (c == canvas.pauseCommand) {
            loop = null;
        } else if (c == canvas.resumeCommand) {
            resume();
        } else if (c == canvas.okCommand && d == canvas) {
            if (nameBox == null) {
                nameBox = new TextBox(strings.get(14), "", 16, TextField.ANY);
                nameBox.addCommand(canvas.okCommand);
                nameBox.addCommand(canvas.cancelCommand);
                nameBox.setCommandListener(this);
            }
            Display.getDisplay(this).setCurrent(nameBox);
        } else if (c == canvas.okCommand || c == canvas.cancelCommand) {
            if (c == canvas.okCommand) {
                canvas.submitScore(nameBox.getString(), String.valueOf(canvas.getGameScore()));
            }
            canvas.hideNameEntry();
            canvas.showMenu();
            canvas.show();
        }
    }

    private void exit() {
        // Clearing loop first lets the loop thread end at its next check.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Puts the score in its place in the list, highest first, and saves the list; a score below
     * all ten is dropped.
     */
    private void fileScore(String name, int score) {
        // The first slot with a strictly lower score takes the new one, so ties go below: in 900,
        // 500, 500, 0, … a new 500 lands at index 3.
        for (int i = 0; i < scores.length; ++i) {
            if (score > scores[i].score) {
                // Copies from the bottom up so each value is moved before it is overwritten; the
                // tenth entry drops off.
                for (int j = scores.length - 1; j > i; --j) {
                    scores[j].set(scores[j - 1].name, scores[j - 1].score);
                }
                scores[i].set(name, score);
                break;
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < scores.length; ++i) {
                out.writeUTF(scores[i].name);
                out.writeInt(scores[i].score);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            // The list lives in one record: the first save adds it as record 1, later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
        canvas.setScores(scores);
    }

    private void loadScores() {
        // Defaults are ten entries named by text 2 of the canvas table, each with score 0.
        String name = new StringTable("canvas", canvas.getSetting("language")).get(2);
        for (int i = 0; i < scores.length; ++i) {
            scores[i] = new ScoreEntry();
            scores[i].set(name, 0);
        }
        try {
            // Opened without create, so a missing store throws and the defaults stay.
            RecordStore store = RecordStore.openRecordStore("scores", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // A short record throws partway, leaving the entries read so far and defaults after
            // them, and setScores is then skipped.
            for (int i = 0; i < scores.length; ++i) {
                scores[i].set(in.readUTF(), in.readInt());
            }
            store.closeRecordStore();
            canvas.setScores(scores);
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }
}
