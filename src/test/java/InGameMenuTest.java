/*
 * Drives the in-game menu from live play: resume, the sound screen and back, wrapping upward, and
 * resuming with the right soft key. It then raises the charges and picks new game, checking that
 * the next story starts again from one charge in both the hero and the HUD.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the in-game menu: resume, sound (and back), right soft key resumes, new game. */
public class InGameMenuTest {
    @Test
    public void menuEntriesDuringPlay() throws Exception {
        Game.toMenu(null, Game.RSK);
        Game.newStory(false);
        Object screen = Game.screen();
        Game.press(Game.LSK);
        assertEquals(20, Game.state());
        Game.press(Game.FIRE);
        assertEquals("resume", 6, Game.state());
        Game.press(Game.LSK);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, Game.num(screen, "menuIndex"));
        Game.press(Game.LSK);
        assertEquals("the sound screen", 7, Game.state());
        Game.press(Game.FIRE);
        assertEquals("back in the menu", 20, Game.state());
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        // From index 2, three presses up go 1, 0, then wrap to the last entry, 4.
        assertEquals("up wraps", 4, Game.num(screen, "menuIndex"));
        Game.press(Game.RSK);
        assertEquals("right soft key resumes", 6, Game.state());
        Object hud = Game.get("GameCanvas", "hud");
        // The HUD gains a step and the hero's charges are set to the returned count, so the run
        // holds more than one charge before new game.
        Game.set(Game.hero(), "charges", Game.call(hud, "addStep"));
        Game.press(Game.LSK);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("new game goes back to the main menu", 5, Game.state());
        // New game empties the screen's item groups.
        assertEquals(0, ((java.util.Vector<?>)Game.get(screen, "itemGroups")).size());
        Game.newStory(false);
        assertEquals("the new story starts with one charge", 1, Game.num(Game.hero(), "charges"));
        // removeStep returning 0 shows the HUD held exactly one step after the restart.
        assertEquals("and so does the HUD", 0, Game.call(hud, "removeStep"));
    }
}
