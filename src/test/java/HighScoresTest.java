/*
 * Starts from a save holding six known scores, opens the high-score panel from the fourth ring
 * entry, and checks that the table matches the save before closing the panel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the panel opens on the six saved scores; right soft key closes it. */
public class HighScoresTest {
    @Test
    public void panelShowsTheSavedScores() throws Exception {
        int[] scores = {900, 700, 500, 300, 200, 100};
        int[][] slots = {{0, 1, 1, 0, 0}, {0, 1, 1, 0, 1}, {0, 1, 1, 0, 2}};
        Game.toMenu(Game.save(false, false, scores, 0, 1, 1, 0, slots), Game.RSK);
        Object screen = Game.screen();
        Object panel = Game.get(screen, "panel");
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        assertEquals(4, Game.state());
        // The panel's own animation must finish opening before its frame is checked.
        Game.waitFor("the open panel", 3000, () -> Game.flag(panel, "finished"));
        assertEquals(0, Game.num(panel, "animIndex"));
        assertArrayEquals(scores, (int[])Game.get(screen, "scores"));
        Game.press(Game.RSK);
        // Right after the key the panel may still be on its closing animation or may already have
        // returned to the menu, so either is accepted.
        assertTrue(Game.num(panel, "animIndex") == 1 || Game.state() == 5);
        Game.waitFor("the menu", 3000, () -> Game.state() == 5);
    }
}
