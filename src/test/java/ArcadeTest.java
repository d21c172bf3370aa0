import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: arcade, once unlocked: pick the second hero on the preview track, continue its slot at
 * stage 4; the boss ends the stage with no script, stage 5 follows, and after it the score is
 * recorded and the menu returns.
 */
public class ArcadeTest {
    /** Plays the stage until its boss, cut to a few hits to keep the test short, is beaten. */
    static void beatBoss(int stage) throws Exception {
        // The boss field stays null until the boss appears, so its hit points can only be cut
        // after this wait.
        Game.play("boss of stage " + stage, 60000, true, () -> Game.get(Game.screen(), "boss") != null);
        Game.set(Game.get(Game.screen(), "boss"), "hitPoints", 50);
        Game.play("the boss's end", 60000, true, () -> Game.get(Game.screen(), "boss") == null);
    }

    @Test
    public void slotRunToTheEnd() throws Exception {
        // Slot fields in Game.save's order are stage, level, charges, score and hero. Slot 1
        // resumes stage 4 at level 5, with 800 points, on hero 1.
        int[][] slots = {{0, 1, 1, 0, 0}, {4, 5, 2, 800, 1}, {0, 1, 1, 0, 2}};
        // The unlock flag is set; without it the arcade entry stays locked, as MainMenuTest shows.
        Game.toMenu(Game.save(true, false, new int[6], 0, 1, 1, 0, slots), Game.RSK);
        Object screen = Game.screen();
        // One turn right from entry 0 lands on entry 1, the arcade.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(11, Game.phase());
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num(screen, "slotIndex"));
        assertEquals("the second hero on the track", 1, Game.num(Game.hero(), "variant"));
        Game.press(Game.LSK);
        assertTrue("its board", Game.flag(screen, "inBoard"));
        // DOWN then LSK picks continue, as the story setup does in ContinueTest.
        Game.press(Game.DOWN);
        Game.press(Game.LSK);
        Game.play("stage 4", 20000, true,
                () -> Game.phase() == 0 && Game.num("GameEngine", "tileIndex") == 4);
        assertEquals(800, Game.num(Game.hero(), "score"));
        assertEquals(5, Game.num("PlayerShip", "level"));
        beatBoss(4);
        Game.play("stage 5", 20000, true, () -> Game.num("GameEngine", "tileIndex") == 5);
        assertEquals("no script", 0, Game.phase());
        beatBoss(5);
        // State 5 is the main menu.
        Game.play("the menu", 20000, true, () -> Game.state() == 5);
        int score = Game.num(Game.hero(), "score");
        assertTrue(score > 800);
        // All six saved scores start at zero, so the run's score lands in first place.
        assertEquals(score, ((int[])Game.get(screen, "scores"))[0]);
    }
}
