/*
 * Builds a save record from fixed values and starts the game with it, then checks that the menu
 * screen took each value from the record. It then saves again with progress kept and expects the
 * 90 bytes written back to match the input exactly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: record store "csj" is read at start and written back whole, 90 bytes. */
public class SavingTest {
    @Test
    public void readAtStartAndWrittenBack() throws Exception {
        int[] scores = {60, 50, 40, 30, 20, 10};
        // Each slot row holds five values, and the fourth value of slot 2 (900) is read back as
        // slotScore[2] below.
        int[][] slots = {{2, 3, 2, 500, 0}, {0, 1, 1, 0, 1}, {4, 2, 3, 900, 2}};
        byte[] record = Game.save(true, false, scores, 4, 5, 3, 7000, slots);
        Game.toMenu(record, Game.RSK);
        Object screen = Game.screen();
        assertTrue(Game.flag(screen, "slotModeUnlocked"));
        assertFalse(Game.flag(screen, "guideOn"));
        assertArrayEquals(scores, (int[])Game.get(screen, "scores"));
        assertEquals(4, Game.num(screen, "savedStage"));
        assertEquals(900, ((int[])Game.get(screen, "slotScore"))[2]);
        // keepProgress is set before saveGame so that the stage loaded from the record is what
        // gets written back.
        Game.set(screen, "keepProgress", true);
        Game.call(screen, "saveGame", false);
        assertArrayEquals("written back unchanged", record, Game.savedRecord());
        assertEquals(90, record.length);
    }
}
