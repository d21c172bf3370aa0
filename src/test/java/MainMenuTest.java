/*
 * Turns the seven-entry main menu ring both ways, checks that arcade shows its locked label and
 * refuses fire without the unlock, then opens the story setup from entry 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: the 7-entry ring turns both ways and wraps; arcade stays locked without the unlock. */
public class MainMenuTest {
    @Test
    public void ringTurnsAndArcadeIsLocked() throws Exception {
        Game.toMenu(null, Game.RSK);
        Object screen = Game.screen();
        Game.press(Game.LEFT);
        // From entry 0, LEFT wraps round to 6, the last entry.
        assertEquals(6, Game.num(screen, "ringIndex"));
        Game.press('6');
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num(screen, "ringIndex"));
        // The selector head's animation 40 is the locked label shown on the arcade entry.
        Game.waitFor("the locked label", 3000,
                () -> Game.num(Game.get(screen, "selectorHead"), "animIndex") == 40);
        Game.press(Game.FIRE);
        // Fire on the locked entry leaves the game at the main menu.
        assertEquals("arcade is locked", 5, Game.state());
        Game.press('4');
        Game.press(Game.LSK);
        assertEquals("entry 0 opens the story setup", 10, Game.phase());
        assertEquals(6, Game.state());
    }
}
