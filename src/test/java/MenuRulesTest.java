/*
 * Runs Menu on its own, built from an image array whose length is the item count, followed by x,
 * y, rows and columns. It covers movement, wrapping, scrolling and drawing. The test is also the
 * MenuListener, so it records what fireSelect sends. It ends with the wrapping rules of wrapText.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest extends GameHost implements MenuListener {

    /**
     * Each event is added as eventType:actionIndex followed by a space.
     */
    String fired = "";

    public void onMenuAction(Object menu, int eventType, int actionIndex) {
        fired += eventType + ":" + actionIndex + " ";
    }

    @BeforeClass
    public static void startGame() {
        start();
        mainMenu();
    }

    @Test
    public void rowAndColumnMoveAndJumpAtTheEdges() {
        Menu row = new Menu(new Image[6], 0, 0, 1, 6);
        // In a 1 by 6 row, RIGHT and 54 each step forward, to 2. LEFT and 52 step back, and from 0
        // they wrap to 5. RIGHT from 5 wraps to 0.
        row.handleKey(RIGHT);
        row.handleKey(54);
        assertEquals(2, row.getSelectedIndex());
        row.handleKey(LEFT);
        row.handleKey(LEFT);
        row.handleKey(52);
        assertEquals(5, row.getSelectedIndex());
        row.handleKey(RIGHT);
        assertEquals(0, row.getSelectedIndex());

        Menu column = new Menu(new Image[6], 0, 0, 6, 1);
        column.handleKey(DOWN);
        column.handleKey(56);
        assertEquals(2, column.getSelectedIndex());
        column.handleKey(UP);
        column.handleKey(50);
        column.handleKey(UP);
        assertEquals(5, column.getSelectedIndex());
        // All six rows fit, so the jump to 5 leaves scrollRow at 0. RIGHT in a single column does
        // nothing.
        assertEquals(0, column.scrollRow);
        column.handleKey(DOWN);
        assertEquals(0, column.getSelectedIndex());
        column.handleKey(RIGHT);
        assertEquals(0, column.getSelectedIndex());
    }

    @Test
    public void partlyFilledAndShortMenusKeepSelectionAndScrollOnTheirItems() {
        Menu grid = new Menu(new Image[7], 0, 0, 3, 3);
        // In a 3 by 3 grid of 7 items, UP from 0 wraps to 6, the last item in column 0. RIGHT from
        // 6 wraps to 0.
        grid.handleKey(UP);
        assertEquals(6, grid.getSelectedIndex());
        grid.handleKey(RIGHT);
        assertEquals(0, grid.getSelectedIndex());
        for (int i = 0; i < 5; i++) {
            grid.handleKey(RIGHT);
        }
        // DOWN from 5 would reach the empty cell 8, so the selection lands on the last item, 6.
        grid.handleKey(DOWN);
        assertEquals(6, grid.getSelectedIndex());

        Graphics g = Image.createImage(176, 208).getGraphics();
        Menu pair = new Menu(new Image[2], 0, 0, 4, 2);
        // With only two items in four rows, LEFT from 0 goes to 1 and scrollRow stays 0. The draw
        // calls only check that drawing these menus returns without error.
        pair.handleKey(LEFT);
        assertEquals("1 0", pair.getSelectedIndex() + " " + pair.scrollRow);
        pair.draw(g);
        Menu column = new Menu(new Image[3], 0, 0, 5, 1);
        column.handleKey(UP);
        assertEquals("2 0", column.getSelectedIndex() + " " + column.scrollRow);

        // This constructor takes null images and string labels, with a width of 100 as its last
        // argument.
        Menu labels = new Menu(null, new String[] {"a", "b", "c"}, 0, 0, 5, 1, 100);
        labels.labelAlign = 1;
        labels.draw(g);
    }

    @Test
    public void selectionIsFiredWithTheIndexBeforeTheKey() {
        MenuListener game = Menu.listener;
        Menu.listener = this;
        try {
            Menu menu = new Menu(new Image[6], 0, 0, 6, 1);
            // FIRE, 53 and LEFT_SOFT each fire selection 0 with index 2. Once enabled is false,
            // FIRE fires nothing, so exactly three events are seen.
            menu.handleKey(DOWN);
            menu.handleKey(DOWN);
            menu.handleKey(FIRE);
            menu.handleKey(53);
            menu.handleKey(LEFT_SOFT);
            menu.enabled = false;
            menu.handleKey(FIRE);
            assertEquals("0:2 0:2 0:2 ", fired);
        } finally {
            // Putting back the game's listener keeps the later tests' menus reporting to the game.
            Menu.listener = game;
        }
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtNewlines() {
        int w = GameCanvas.smallFont.charWidth('W');
        // The width of three 'W's holds only two per line, and joining the lines must give back
        // the whole text.
        String[] lines = GameCanvas.wrapText("WWWWWWW", 3 * w);
        assertEquals("WW", lines[0]);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(GameCanvas.stringWidth(lines[i], GameCanvas.smallFont) <= 3 * w);
            joined.append(lines[i]);
        }
        assertEquals("WWWWWWW", joined.toString());

        // Each newline starts a line, so two leading newlines give two empty lines before ab and
        // cd. An empty string gives one line.
        lines = GameCanvas.wrapText("\n\nab\ncd", 100 * w);
        assertEquals(4, lines.length);
        assertEquals("||ab|cd", lines[0] + "|" + lines[1] + "|" + lines[2] + "|" + lines[3]);
        assertEquals(1, GameCanvas.wrapText("", 100).length);
    }
}
