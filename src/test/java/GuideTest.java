/*
 * Starts a story with the guide on, pages through guide texts 30 to 35, and checks that texts 32
 * to 35 move the cursor onto the HUD part each one names. It then plays on until text 36 appears,
 * after which the guide is switched off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6: with the guide on, its texts open after 20 ticks and box the HUD parts they name. */
public class GuideTest {
    @Test
    public void guideTextsBoxTheHud() throws Exception {
        Game.toMenu(null, Game.RSK);
        Game.newStory(true);
        Object screen = Game.screen();
        Object hud = Game.get("GameCanvas", "hud");
        Game.waitFor("the first guide text", 5000, () -> Game.num("GameEngine", "keyState") == 2);
        assertEquals(30, Game.num(screen, "textId"));
        assertEquals(20, Game.num(screen, "idleTicks"));
        // Texts 32 to 35 each box one HUD part, so boxes[id - 32] names that part's x and y fields
        // on the HUD; text 31 has no box.
        String[][] boxes = {{"barX", "barY1"}, {"barX", "barY2"}, {"stepX", "stepY"}, {"scoreX", "scoreY"}};
        for (int id = 31; id <= 35; id++) {
            Game.press(Game.FIRE);
            assertEquals(id, Game.num(screen, "textId"));
            if (id >= 32) {
                // The sleep gives the cursor time to settle before its position is compared.
                Thread.sleep(200);
                assertEquals(Game.num(hud, boxes[id - 32][0]), Game.num(screen, "cursorX"));
                assertEquals(Game.num(hud, boxes[id - 32][1]), Game.num(screen, "cursorY"));
            }
        }
        Game.press(Game.FIRE);
        // After text 35 the key state drops back to 0, so play carries on until the next guide
        // text.
        assertEquals("text 35 ends the run of texts", 0, Game.num("GameEngine", "keyState"));
        Game.play("the last guide text, on the type-16 enemy", 30000, true,
                () -> Game.num(screen, "textId") == 36 && Game.num("GameEngine", "keyState") == 2);
        Game.press(Game.FIRE);
        assertFalse("the guide is over", Game.flag(screen, "guideOn"));
    }
}
