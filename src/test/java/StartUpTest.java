/*
 * Boots the emulator headless with an in-memory record store and a 240x320 screen. It then polls
 * the current displayable every 5 ms for up to 30 seconds, until the game reaches state 2. Along
 * the way it records each splash phase and each game state it sees, then checks that the splash
 * ran, that loading was shown and that the game ended at the sound prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Job 1: the splash phases, then GameCanvas loading, then the sound prompt. */
public class StartUpTest {
    @Test
    public void splashThenLoadingThenSoundPrompt() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "GMIDlet"});
        // This must follow Headless.main, because the MIDlet exists only after start-up, and Game
        // reads game classes through this loader.
        Game.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        TreeSet<Integer> splashPhases = new TreeSet<Integer>();
        TreeSet<Integer> states = new TreeSet<Integer>();
        long end = System.currentTimeMillis() + 30000;
        // On timeout the loop still ends, and the assertion messages then list the phases and
        // states that were seen.
        while (System.currentTimeMillis() < end && Game.state() != 2) {
            Object current = Game.display().getCurrent();
            if (current == null) {
                // startApp has not set the splash yet
            } else if (current.getClass().getName().equals("SplashCanvas")) {
                splashPhases.add(Game.num(current, "phase"));
            } else if (Game.screen() != null) {
                states.add(Game.state());
            }
            Thread.sleep(5);
        }
        // Phases are sampled rather than observed continuously, so a short phase can be missed;
        // only 0, 1, 3 and 4 are required.
        assertTrue("splash phases " + splashPhases, splashPhases.containsAll(
                java.util.Arrays.asList(0, 1, 3, 4)));
        assertTrue("loading screen shown, states " + states, states.contains(3));
        assertEquals("GameCanvas", Game.display().getCurrent().getClass().getName());
        assertEquals("the sound prompt", 2, Game.state());
        assertEquals(3, ((Object[])Game.get("GameCanvas", "players")).length);
    }
}
