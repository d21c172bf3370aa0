import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 2: left soft key at the sound prompt turns music on at volume step 4 and opens the menu. */
public class SoundPromptTest {
    @Test
    public void leftSoftKeyTurnsMusicOn() throws Exception {
        // LSK answers yes at the sound prompt: music starts at volume step 4, playing track 0, the
        // menu's.
        Game.toMenu(null, Game.LSK);
        assertTrue(Game.flag("GameEngine", "musicOn"));
        assertEquals(4, Game.num(Game.screen(), "count"));
        assertEquals(0, Game.num(Game.screen(), "currentTrack"));
        Player menuTrack = ((Player[])Game.get("GameCanvas", "players"))[0];
        assertEquals(Player.STARTED, menuTrack.getState());
    }
}
