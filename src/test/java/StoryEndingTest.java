import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, its end: continuing at stage 5, the last boss falls, the outro, the final scene with the
 * three heroes and the credits follow, then the menu, with arcade unlocked and saved.
 */
public class StoryEndingTest {
    @Test
    public void lastStageToTheCredits() throws Exception {
        int[][] slots = {{0, 1, 1, 0, 0}, {0, 1, 1, 0, 1}, {0, 1, 1, 0, 2}};
        // The save puts the story at stage 5, with arcade still locked.
        Game.toMenu(Game.save(false, false, new int[6], 5, 5, 1, 3000, slots), Game.LSK);
        Object screen = Game.screen();
        // Fire opens the story setup, down picks continue, and LSK starts from the saved stage.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.LSK);
        Game.play("the last boss", 60000, true, () -> Game.get(screen, "boss") != null
                && Game.phase() == 0);
        assertEquals(26, Game.num(Game.get(screen, "boss"), "startIndex"));
        // Fifty hit points keep the last boss fight short enough for the time limits below.
        Game.set(Game.get(screen, "boss"), "hitPoints", 50);
        Game.play("the final scene", 90000, true, () -> Game.num(screen, "pendingAction") == 7
                && Game.phase() == 7);
        Game.play("the credits", 60000, true, () -> Game.phase() == 2);
        Game.waitFor("the menu", 60000, () -> Game.state() == 5);
        assertTrue(Game.flag(screen, "slotModeUnlocked"));
        assertEquals("arcade unlocked in the save", 1, Game.savedRecord()[0]);
        assertTrue(((int[])Game.get(screen, "scores"))[0] >= 3000);
    }
}
