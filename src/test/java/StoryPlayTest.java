/*
 * Starts a new story from a fresh menu and checks, in order, that the hero moves, fires by itself,
 * charges the shield and releases the charged attack. It then spends the special, plays to the
 * stage 0 boss, and plays through the outro into stage 1. Each step waits on state polled from the
 * running game, so the order matters: the charge used by the special exists only after the charged
 * attack ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 5: stage 0 of the story: the intro script, the hero moving and firing by itself, the shield
 * and its charged attack, the special, drops from killed enemies, the boss, the outro and stage 1,
 * whose progress is saved.
 */
public class StoryPlayTest {
    @Test
    public void stageZeroToStageOne() throws Exception {
        Game.toMenu(null, Game.LSK);
        Game.newStory(false);
        Object hero = Game.hero();
        assertEquals(0, Game.num("GameEngine", "tileIndex"));
        assertEquals("stage 0 plays track 1", 1, Game.num(Game.screen(), "currentTrack"));
        int x = Game.num(hero, "posX");
        Game.hold(Game.RIGHT, 400);
        assertTrue("the hero moves right", Game.num(hero, "posX") > x);
        // Set 27 holds the hero's shots, so any projectile built from it shows that the hero fired
        // without a key press.
        Game.waitFor("a shot of the hero", 3000, () -> {
            for (Object shot : (Vector<?>)Game.get(Game.screen(), "projectiles")) {
                if (Game.num(shot, "startIndex") == 27) {
                    return true;
                }
            }
            return false;
        });

        Game.press(Game.FIRE);
        assertTrue("the shield is on", Game.flag(hero, "active"));
        // A distance of 600 is the full meter, which lets the 5 key release the charged attack
        // instead of just dropping the shield.
        Game.waitFor("a full meter", 5000, () -> Game.num(hero, "distance") == 600);
        Game.press('5');
        assertFalse(Game.flag(hero, "active"));
        assertTrue("the charged attack runs", Game.num(hero, "attackTimer") > 0);

        Game.waitFor("the charged attack's end", 8000, () -> Game.num(hero, "attackTimer") == 0);
        assertEquals(1, Game.num(hero, "charges"));
        Game.press(Game.HASH);
        assertEquals("the special spends the charge", 0, Game.num(hero, "charges"));
        Game.waitFor("the special's end", 8000, () -> Game.num(hero, "layer") < 21);
        Game.press(Game.FIRE);
        // With charges at 0, the # key does nothing, so the shield that fire turned on stays
        // active.
        Game.press(Game.HASH);
        assertTrue("no charge left: the shield stays on", Game.flag(hero, "active"));
        Game.press(Game.FIRE);

        // The flag is an array so that the polling lambda can set it, and |= keeps it true once
        // any drop has appeared.
        boolean[] dropped = new boolean[1];
        Game.play("the stage 0 boss", 60000, true, () -> {
            dropped[0] |= Game.get("GameCanvas", "pickup") != null;
            return Game.get(Game.screen(), "boss") != null;
        });
        assertEquals(21, Game.num(Game.get(Game.screen(), "boss"), "startIndex"));
        assertTrue("a killed enemy left a drop", dropped[0]);
        Game.play("the boss's end and the outro", 150000, true, () -> Game.phase() == 7);
        Game.play("stage 1", 60000, true,
                () -> Game.num("GameEngine", "tileIndex") == 1 && Game.phase() == 0);
        assertTrue(Game.num(hero, "score") > 0);
        Object[] digits = (Object[])Game.get(Game.get("GameCanvas", "hud"), "digitSprites");
        Game.waitFor("the HUD drawing the score", 2000, () -> {
            String score = String.format("%06d", Game.num(hero, "score"));
            for (int i = 0; i < 6; i++) {
                // Digit animations start at index 3, so a score of 120 formats as "000120" and the
                // fifth digit must show animation 4.
                if (Game.num(digits[i], "animIndex") != 3 + score.charAt(i) - '0') {
                    return false;
                }
            }
            return true;
        });
        // ByteBuffer reads the four bytes at offset 26 big-endian, and that value is the saved
        // stage.
        assertEquals("stage 1 is saved", 1, java.nio.ByteBuffer.wrap(Game.savedRecord()).getInt(26));
    }
}
