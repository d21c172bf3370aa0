/*
 * Starts a story, waits for some score, then drains the hero's energy to zero. It then follows the
 * fall through the held result screen back to the menu, where the score must head both the live
 * table and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Job 9: at zero energy the hero falls, the result screen holds, the score is saved, the menu returns. */
public class GameOverTest {
    @Test
    public void zeroEnergyEndsTheRun() throws Exception {
        Game.toMenu(null, Game.RSK);
        Game.newStory(false);
        Object hero = Game.hero();
        Game.play("some score", 30000, false, () -> Game.num(hero, "score") > 0);
        Game.set(hero, "hurt", false);
        // Hurt is cleared first because a hurt hero takes no damage; subtracting exactly the
        // current energy brings it to zero.
        Game.call(hero, "adjustEnergy", Game.num(hero, "energy"), false);
        assertEquals("the explosion", 3, Game.num(hero, "layer"));
        Game.waitFor("the result screen", 10000, () -> Game.phase() == 1);
        assertTrue("it fell off screen", Game.num(hero, "posY") > 250);
        assertEquals("the first hero's game-over text", 16,
                Game.num(Game.get(Game.screen(), "titleLabel"), "animIndex"));
        Thread.sleep(2000);
        assertEquals("the result screen holds", 1, Game.phase());
        int score = Game.num(hero, "score");
        Game.waitFor("the menu", 10000, () -> Game.state() == 5);
        assertEquals(score, ((int[])Game.get(Game.screen(), "scores"))[0]);
        // ByteBuffer reads big-endian as DataOutputStream wrote it, and offset 2 is the first of
        // the six scores, just after the two flag bytes.
        assertEquals("the score is saved", score, ByteBuffer.wrap(Game.savedRecord()).getInt(2));
    }
}
