/*
 * Wins a game, submits its score under a typed name through the menu and the name box, and checks
 * the filed list, the saved record and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScoreTest extends HeadlessGame {
    private static void enterName(String name) throws Exception {
        choose(2);
        assertEquals(7, canvas.getState());
        // Paints once into an offscreen image before OK on the canvas opens the name box.
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        command(canvas.okCommand);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(name);
        command(canvas.okCommand);
        assertEquals(canvas, display.getCurrent());
        assertEquals(1, canvas.getState());
    }

    @Test
    public void aWonGameIsSubmittedUnderANameFiledAndSavedThenExit() throws Exception {
        choose(0);
        press(Canvas.FIRE);
        int[] fleet = game.getPlayerGrid();
        // Taps only unhit ship cells of the player grid, waiting for state 11 before each, until
        // the game is won.
        for (int i = 0; i < 100; ++i) {
            if (fleet[i] > 0 && fleet[i] < 100) {
                waitFor(11);
                tapCell(i % 10, i / 10);
            }
        }
        waitFor(4);
        assertEquals(1, game.getWinner());
        // Any tap on the finished game returns to the menu.
        tap(10, 10);
        assertEquals(1, canvas.getState());
        int score = canvas.getGameScore();
        choose(5);
        for (int i = 0; i < 10; ++i) {
            press(Canvas.DOWN);
        }
        command(canvas.menuCommand);

        // With an empty name, entry 2 keeps its own text and cancel leaves things as they were.
        enterName("");
        assertEquals("Submit score", ((MenuList) field("menu")).getItem(2));
        choose(2);
        command(canvas.cancelCommand);
        assertEquals(1, canvas.getState());

        enterName("Alice");
        assertEquals("Alice", ((MenuList) field("menu")).getItem(2));
        // With a name set, entry 2 files the score at the top and the record store then holds the
        // name.
        choose(2);
        assertEquals(6, canvas.getState());
        ScoreEntry[] scores = (ScoreEntry[]) field("scores");
        assertEquals("Alice", scores[0].name);
        assertEquals(score, scores[0].score);
        assertEquals("Captain", scores[1].name);
        assertTrue(record("scores").contains("Alice"));
        command(canvas.exitCommand);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
