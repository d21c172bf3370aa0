/*
 * Leaves the sound prompt with music on at volume step 4 and turns the menu to the sound screen.
 * It pushes the volume to its cap and down to zero, then leaves the screen and checks that music
 * stopped. Finally it re-enters, raises the volume one step and checks that music starts again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 12: volume steps 0..8; leaving at 0 turns music off; raising from off turns it on. */
public class SoundScreenTest {
    @Test
    public void volumeStepsAndMusicSwitch() throws Exception {
        Game.toMenu(null, Game.LSK);
        Object screen = Game.screen();
        Player menuTrack = ((Player[])Game.get("GameCanvas", "players"))[0];
        // Two right turns of the menu followed by fire open the sound screen, which is state 7.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(7, Game.state());
        // From step 4, six presses would reach 10, so the last two presses test the cap of 8.
        for (int i = 0; i < 6; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals("capped at 8", 8, Game.num(screen, "count"));
        // Nine presses from 8 go one past zero, which checks that the count stays at 0.
        for (int i = 0; i < 9; i++) {
            Game.press('4');
        }
        assertEquals(0, Game.num(screen, "count"));
        Game.press(Game.LSK);
        assertEquals(5, Game.state());
        assertFalse("music off", Game.flag("GameEngine", "musicOn"));
        // With music off the menu track is stopped but stays prefetched, so raising the volume can
        // restart it at once.
        assertEquals(Player.PREFETCHED, menuTrack.getState());

        Game.press(Game.FIRE);
        Game.press('6');
        assertTrue("music on again", Game.flag("GameEngine", "musicOn"));
        assertEquals(1, Game.num(screen, "count"));
        assertEquals(Player.STARTED, menuTrack.getState());
    }
}
