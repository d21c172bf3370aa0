/*
 * Enters the story setup from the menu and checks the guide toggle, the move between new game and
 * continue, and that the guide option cannot change while continue is chosen. The right soft key
 * then returns to the menu, which is state 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: up/down pick new game or continue, left/right the guide option, RSK goes back. */
public class StorySetupTest {
    @Test
    public void optionsAndBack() throws Exception {
        Game.toMenu(null, Game.RSK);
        Game.press(Game.FIRE);
        Object screen = Game.screen();
        assertEquals(10, Game.phase());
        assertTrue("the guide is on by default", Game.flag(screen, "guideOn"));
        Game.press(Game.RIGHT);
        assertFalse(Game.flag(screen, "guideOn"));
        Game.press(Game.DOWN);
        assertTrue("continue", Game.flag(screen, "focusOnList"));
        // Animation 23 is one of the lit setup labels, so the continue item is drawn highlighted
        // once it has focus.
        assertEquals(23, Game.num(Game.get(screen, "menuItem2"), "animIndex"));
        Game.press(Game.LEFT);
        assertFalse("the guide option is fixed while continue is chosen", Game.flag(screen, "guideOn"));
        Game.press(Game.UP);
        assertFalse("new game", Game.flag(screen, "focusOnList"));
        Game.press(Game.RSK);
        assertEquals(5, Game.state());
    }
}
