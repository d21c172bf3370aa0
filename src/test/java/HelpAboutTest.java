/*
 * Opens help from the fifth ring entry, turns its pages forward and back, returns to the menu,
 * then opens about and returns again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: help and about page their text in the panel; right soft key goes back. */
public class HelpAboutTest {
    static int page(int box) throws Exception {
        // Index 7 of a text box's row is read as its current page; box 0 is the panel's box.
        return ((int[][])Game.get("GameEngine", "textBoxes"))[box][7];
    }

    @Test
    public void pagedHelpThenAbout() throws Exception {
        Game.toMenu(null, Game.RSK);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        assertEquals(8, Game.state());
        Game.press(Game.DOWN);
        assertEquals("the next help page", 1, page(0));
        // The character '2' is sent as key code 50, and it is expected to turn the page back to 0.
        Game.press('2');
        assertEquals(0, page(0));
        Game.press(Game.RSK);
        assertEquals(5, Game.state());
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(9, Game.state());
        // The pause lets the about text finish drawing before textDone is read.
        Thread.sleep(300);
        assertTrue("the about text is shown whole", Game.flag("GameEngine", "textDone"));
        Game.press(Game.RSK);
        assertEquals(5, Game.state());
    }
}
