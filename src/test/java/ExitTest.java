import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 15: the exit entry ends the loop, releases the music and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitEntryDestroysTheMidlet() throws Exception {
        Game.toMenu(null, Game.LSK);
        // From entry 0 a turn left wraps to entry 6, the last of the seven.
        Game.press(Game.LEFT);
        // no release: the MIDlet, and with it its display, is gone before one
        Game.display().keyPressed(Game.FIRE);
        Game.waitFor("the MIDlet's end", 5000, () -> Game.get("GMIDlet", "instance") == null);
        // A null players array shows the music was released.
        assertNull(Game.get("GameCanvas", "players"));
    }
}
