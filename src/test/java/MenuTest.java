/*
 * Checks the menu and the screens it opens on the running MIDlet: key and tap navigation, the
 * sound option and the options record it rewrites, the about text, scrolling in help and the score
 * list, and the commands that lead back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends HeadlessGame {
    /**
     * Y of a tap inside a menu row, as the canvas lays rows out: seven rows of font height plus 2,
     * centred between y = 40 and the bottom. E.g. height 320, font 16: rows of 18, top 194, block
     * from 117, entry 3 at 117 + 54 + 2 = 173.
     */
    private static int menuRow(int entry) {
        int rowHeight = Font.getDefaultFont().getHeight() + 2;
        int top = canvas.getHeight() - rowHeight * 7;
        return top - (top - 40) / 2 + entry * rowHeight + 2;
    }

    @Test
    public void theMenuMovesWithTheKeysAndATapChoosesAnEntry() throws Exception {
        MenuList menu = (MenuList) field("menu");
        // Starting on entry 0 shows UP wrapping to entry 6.
        menu.select(0);
        press(Canvas.UP);
        assertEquals(6, menu.getSelected());
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(1, menu.getSelected());
        // A tap selects and opens an entry; entry 3 leads to state 6.
        tap(canvas.getWidth() / 2, menuRow(3));
        assertEquals(3, menu.getSelected());
        assertEquals(6, canvas.getState());
        command(canvas.backCommand);
        assertEquals(1, canvas.getState());
    }

    @Test
    public void soundOnAndOffIsSavedInOptionsOnceATap() throws Exception {
        choose(4);
        assertEquals("Sound: off", ((MenuList) field("menu")).getItem(4));
        assertEquals("0", record("options"));
        for (int i = 1; i <= 5; ++i) {
            // Each tap flips the setting and rewrites the record at once, so five taps end on 1.
            tap(canvas.getWidth() / 2, menuRow(4));
            assertEquals(String.valueOf(i % 2), record("options"));
        }
        assertEquals("Sound: on", ((MenuList) field("menu")).getItem(4));

        // A start with record 1 gone from a non-empty store still opens.
        RecordStore options = RecordStore.openRecordStore("options", false);
        options.addRecord(new byte[] {'0'}, 0, 1);
        options.deleteRecord(1);
        new MainCanvas(Display.getDisplay(midlet));
        options.closeRecordStore();
        // Removing the store lets later starts find no saved options.
        RecordStore.deleteRecordStore("options");
    }

    @Test
    public void aboutNamesTheGameAndItsVersion() throws Exception {
        choose(1);
        assertEquals(8, canvas.getState());
        assertEquals("About", field("title"));
        String[] lines = (String[]) field("helpLines");
        StringBuffer text = new StringBuffer();
        // Joins only the helpLineCount lines in use, with spaces, so the version is found even
        // when wrapped over two lines.
        for (int i = 0; i < (Integer) field("helpLineCount"); ++i) {
            text.append(lines[i]).append(' ');
        }
        assertTrue(text.toString(), text.toString().contains("Battleship Version 1.0"));
        command(canvas.menuCommand);
        assertEquals(1, canvas.getState());
    }

    @Test
    public void helpScrollsAndItsCommandsLeadOn() throws Exception {
        choose(5);
        assertEquals("Help", field("title"));
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(2, field("helpScrollOffset"));
        press(Canvas.UP);
        assertEquals(1, field("helpScrollOffset"));
        // optionsCommand, like menuCommand, returns to state 1.
        command(canvas.optionsCommand);
        assertEquals(1, canvas.getState());
        choose(1);
        command(canvas.helpCommand);
        assertEquals("Help", field("title"));
        command(canvas.menuCommand);
        assertEquals(1, canvas.getState());
    }

    @Test
    public void theScoreListScrollsAndLeadsToHelp() throws Exception {
        choose(3);
        assertEquals(6, canvas.getState());
        assertEquals(10, field("helpLineCount"));
        // The highest offset scrolling reaches; one DOWN more than needed shows it stops there.
        int last = 10 - (Integer) field("visibleLineCount") - 1;
        for (int i = 0; i <= last; ++i) {
            press(Canvas.DOWN);
        }
        assertEquals(last, field("helpScrollOffset"));
        press(Canvas.UP);
        assertEquals(last - 1, field("helpScrollOffset"));
        command(canvas.helpCommand);
        assertEquals(8, canvas.getState());
        command(canvas.menuCommand);
        assertEquals(1, canvas.getState());
    }
}
