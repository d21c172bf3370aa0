/*
 * Loads a save whose story part sits at stage 3 with level 4, two charges and score 1234,
 * continues it from the main menu, and checks that play resumes with those values on the second
 * hero and track 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: continue resumes the saved stage with its score, level and charges. */
public class ContinueTest {
    @Test
    public void resumesTheSavedStage() throws Exception {
        int[][] slots = {{0, 1, 1, 0, 0}, {0, 1, 1, 0, 1}, {0, 1, 1, 0, 2}};
        // Only the story part of this record is set; all three slots stay at stage 0.
        Game.toMenu(Game.save(false, false, new int[6], 3, 4, 2, 1234, slots), Game.LSK);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.LSK);
        // Dialogs before play are paged with fire while waiting.
        Game.play("stage 3 play", 40000, true, () -> Game.phase() == 0);
        Object hero = Game.hero();
        assertEquals(3, Game.num("GameEngine", "tileIndex"));
        assertEquals(1234, Game.num(hero, "score"));
        assertEquals(4, Game.num("PlayerShip", "level"));
        assertEquals(2, Game.num(hero, "charges"));
        assertEquals("stages 2 and 3 fly the second hero", 1, Game.num(hero, "variant"));
        assertEquals("stages 2 and 3 play track 2", 2, Game.num(Game.screen(), "currentTrack"));
    }
}
