/*
 * Pauses play with the right soft key and checks that both the loop and the second music player
 * stop, then resumes both. A second round pauses by hiding the canvas behind another screen and
 * resumes with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 11: right soft key or hiding the app pauses play; right soft key resumes it and its music. */
public class PauseTest {
    @Test
    public void pauseAndResume() throws Exception {
        // The left soft key at the sound prompt keeps music on, so the player's state is worth
        // checking.
        Game.toMenu(null, Game.LSK);
        Game.newStory(false);
        Object screen = Game.screen();
        Player track = ((Player[])Game.get("GameCanvas", "players"))[1];
        Game.press(Game.RSK);
        assertTrue(Game.flag(screen, "suspended"));
        // A paused player goes back to PREFETCHED; resuming must restart it to STARTED.
        assertEquals(Player.PREFETCHED, track.getState());
        // The spawn counter is read again half a second later, and an unchanged value shows play
        // is not ticking.
        int spawnTicks = Game.num(screen, "spawnTicks");
        Thread.sleep(500);
        assertEquals("play stands still", spawnTicks, Game.num(screen, "spawnTicks"));
        Game.press(Game.RSK);
        assertFalse(Game.flag(screen, "suspended"));
        assertEquals(Player.STARTED, track.getState());

        Displayable canvas = Game.display().getCurrent();
        // Showing another screen hides the canvas, which pauses play on its own; the canvas is
        // shown again, but play stays paused until the right soft key.
        Game.display().setCurrent(new Form("other"));
        Game.waitFor("the pause on hiding", 3000, () -> Game.flag(screen, "suspended"));
        Game.display().setCurrent(canvas);
        Game.press(Game.RSK);
        assertFalse(Game.flag(screen, "suspended"));
        assertEquals(Player.STARTED, track.getState());
    }
}
