/*
 * Checks the rules the job tests lean on by calling the game's methods directly through
 * reflection, with the MIDlet started once and its loop held still. Each helper builds routes or
 * objects the way the game reads them, and the tests drive single methods or updates on them. The
 * screen and hero are shared by all tests, and many tests set their fields, so several restore
 * what they changed in finally blocks or at the end so later tests see live values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the game's own classes inside the emulator while its loop
 * stands still at the sound prompt.
 */
public class RulesTest {
    /**
     * Captured once at the sound prompt; field changes made by one test stay visible to the next.
     */
    static Object screen;
    static Object hero;

    @BeforeClass
    public static void startAndHold() throws Exception {
        Game.start(null);
        screen = Game.screen();
        hero = Game.hero();
        // Clearing active holds the game loop still, and the sleep lets any tick in progress
        // finish, so only the tests change game state.
        Game.set(screen, "active", false);
        Thread.sleep(300);
    }

    /**
     * Calls a static GameEngine method and widens its numeric result to int.
     */
    static int engine(String method, Object... args) throws Exception {
        return ((Number)Game.call("GameEngine", method, args)).intValue();
    }

    static boolean test(String method, Object... args) throws Exception {
        return (Boolean)Game.call("GameEngine", method, args);
    }

    /**
     * Uses the first declared constructor with as many parameters as arguments, in the order
     * reflection lists them; setAccessible reaches private ones.
     */
    static Object create(String type, Object... args) throws Exception {
        for (Constructor<?> c : Game.type(type).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(type);
    }

    /** A route as GameEngine.readRecords reads it: frames of x, y, command, arguments. */
    static Object route(int[]... frames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a leading short 0, the frame count, then each frame's length followed by its
        // shorts, so {0, 0, 10, 2} is written as 4, 0, 0, 10, 2.
        out.writeShort(0);
        out.writeShort(frames.length);
        for (int[] frame : frames) {
            out.writeShort(frame.length);
            for (int v : frame) {
                out.writeShort(v);
            }
        }
        // The route is a FrameData filled by its own read method from these bytes.
        Object route = create("FrameData");
        Game.call(route, "read", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return route;
    }

    /**
     * Each call runs one onUpdate on the sprite.
     */
    static void update(Object sprite, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Game.call(sprite, "onUpdate");
        }
    }

    @Test
    public void sineCosineAndDistance() throws Exception {
        // y grows downward, so the sine is negated in the upper half
        assertEquals(-65536, engine("sinFixed", 90));
        // Results are 16.16 fixed point, so 65536 is 1.0 and 32768 is 0.5; sin 30 and sin 150 both
        // give -0.5, and sin 210 and sin 330 give +0.5.
        assertEquals(-32768, engine("sinFixed", 30));
        assertEquals(-32768, engine("sinFixed", 150));
        assertEquals(32768, engine("sinFixed", 210));
        assertEquals(32768, engine("sinFixed", 330));
        // cosFixed keeps the usual sign: cos 120 and cos 240 are -0.5, and cos 300 is +0.5.
        assertEquals(65536, engine("cosFixed", 0));
        assertEquals(-32768, engine("cosFixed", 120));
        assertEquals(-32768, engine("cosFixed", 240));
        assertEquals(32768, engine("cosFixed", 300));
        // Out-of-range angles on either side, 361 and -1, give 0 rather than wrapping round.
        assertEquals("out of range", 0, engine("sinFixed", 361));
        assertEquals(0, engine("cosFixed", -1));
        // The result is an estimate that ignores signs: 3, 4 gives 6 instead of 5, 30, 40 gives
        // 49, and a single axis, 0, -10, is exact at 10.
        assertEquals(6, engine("approxHypot", 3, 4));
        assertEquals(49, engine("approxHypot", -30, -40));
        assertEquals(10, engine("approxHypot", 0, -10));
    }

    @Test
    public void rectangleOverlapAndPoints() throws Exception {
        // Rectangles that only touch at 10 count as overlapping, while one starting at 11 leaves a
        // gap and does not.
        assertTrue("touching edges overlap", test("isRectOverlap", 0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse(test("isRectOverlap", 0, 0, 10, 10, 11, 0, 5, 5));
        assertTrue(test("isRectOverlapCentered", 0, 0, 10, 10, 9, 0, 8, 8));
        assertTrue(test("isPointInRect", 5, 5, 0, 0, 10, 10));
        // On the edge at x 10 the point lies outside, so the right border is exclusive.
        assertFalse("the border is outside", test("isPointInRect", 10, 5, 0, 0, 10, 10));
        assertFalse("an empty rect holds nothing", test("isPointInRect", 0, 0, -5, -5, 0, 10));
        assertTrue(test("isInsideCenteredRect", 4, -4, 0, 0, 10, 10));
        assertFalse(test("isInsideCenteredRect", 5, 0, 0, 0, 10, 10));
    }

    @Test
    public void keyMappingAndEdges() throws Exception {
        // Each pair is a key code and the single bit mapKey gives it; the arrows, fire, both soft
        // keys, #, * and the digits 0, 5 and 9 each get their own bit.
        int[][] keys = {{-1, 4096}, {-2, 16384}, {-3, 32768}, {-4, 8192}, {-5, 262144},
            {-6, 65536}, {-7, 131072}, {35, 2048}, {42, 1024}, {48, 1}, {53, 32}, {57, 512}};
        for (int[] key : keys) {
            assertEquals("key " + key[0], key[1], Game.call(screen, "mapKey", key[0]));
        }
        assertEquals("an unknown code maps to no key", 0, Game.call(screen, "mapKey", 100));
        // Index 0 of layout holds the keys down now and index 1 those of the previous update; with
        // index 1 cleared, both bits count as just pressed.
        int[] pad = (int[])Game.get("GameEngine", "layout");
        pad[1] = 0;
        pad[0] = 4096 | 32;
        Game.call(screen, "updateKeyState");
        assertEquals(4096 | 32, Game.num("GameCanvas", "justPressedMask"));
        // The first update left 4096 as the previous keys, so of 4096 | 8192 only 8192 is new,
        // while 4096 still counts as held.
        pad[0] = 4096 | 8192;
        Game.call(screen, "updateKeyState");
        assertEquals("only the new key", 8192, Game.num("GameCanvas", "justPressedMask"));
        assertTrue((Boolean)Game.call(screen, "isHeld", 4096));
        // clearKeys also drops held keys, not only the just-pressed mask.
        Game.call(screen, "clearKeys");
        assertFalse((Boolean)Game.call(screen, "isHeld", 4096));
    }

    @Test
    public void mirroredHeroPartsShareOneSlot() throws Exception {
        // Sets the first hero with two parts in slot 1 and mirroring on; RIGHT (8192) is down both
        // now and before, so handleInput sees it held but not newly pressed.
        Game.set(hero, "variant", 0);
        Game.set(hero, "partCount", 2);
        Game.set(hero, "slot", 1);
        Game.set(hero, "tapCount", 0);
        Game.set(hero, "mirrored", true);
        int[] pad = (int[])Game.get("GameEngine", "layout");
        pad[0] = pad[1] = 8192;
        try {
            Game.call(hero, "handleInput");
            int[] offsetX = (int[])Game.get(hero, "offsetX");
            assertEquals("part 0 on the reflected slot 3", 13, offsetX[0]);
            assertEquals("part 1 on the same slot", 13, offsetX[1]);
            assertEquals("the slot itself is kept", 1, Game.num(hero, "slot"));
        } finally {
            pad[0] = pad[1] = 0;
            Game.set(hero, "mirrored", false);
        }
    }

    @Test
    public void highScoreInsertion() throws Exception {
        // The table is kept in descending order, with topScore holding its last, lowest entry; 25
        // goes in after 30 and pushes 5 out.
        Game.set(screen, "scores", new int[]{50, 40, 30, 20, 10, 5});
        Game.set(screen, "topScore", 5);
        assertTrue((Boolean)Game.call(screen, "recordScore", 25));
        assertArrayEquals(new int[]{50, 40, 30, 25, 20, 10}, (int[])Game.get(screen, "scores"));
        // A score equal to the lowest, 10, is refused.
        assertFalse("not above the lowest", (Boolean)Game.call(screen, "recordScore", 10));
        // 40 ties an entry: recordScore still reports true, but the table is left unchanged.
        assertTrue((Boolean)Game.call(screen, "recordScore", 40));
        assertArrayEquals("a tie is not entered twice", new int[]{50, 40, 30, 25, 20, 10},
                (int[])Game.get(screen, "scores"));
        // 99 goes in front, every entry shifts down one, 10 drops off, and topScore follows the
        // new last entry, 20.
        Game.call(screen, "recordScore", 99);
        assertArrayEquals(new int[]{99, 50, 40, 30, 25, 20}, (int[])Game.get(screen, "scores"));
        assertEquals(20, Game.num(screen, "topScore"));
    }

    @Test
    public void saveRecordTakesTheLiveProgress() throws Exception {
        // In story mode (levelMode true) the stage, level, charges and score go to the story part
        // at offsets 26, 30, 34 and 35, after two flag bytes and six 4-byte scores.
        Game.set("GameEngine", "tileIndex", 3);
        Game.set("PlayerShip", "level", 2);
        Game.set(hero, "charges", 2);
        Game.set(hero, "score", 456);
        Game.set(hero, "variant", 1);
        Game.set(screen, "levelMode", true);
        Game.call(screen, "saveGame", false);
        ByteBuffer record = ByteBuffer.wrap(Game.savedRecord());
        assertEquals(90, record.capacity());
        assertEquals(3, record.getInt(26));
        assertEquals(2, record.getInt(30));
        assertEquals(2, record.get(34));
        assertEquals(456, record.getInt(35));

        // With levelMode off the save goes to the slot at slotIndex; each slot takes 17 bytes from
        // offset 39, so slot 2 starts at 73 with its stage, and its last int at 86 holds the hero
        // variant.
        Game.set(screen, "levelMode", false);
        Game.set(screen, "slotIndex", 2);
        Game.set("GameEngine", "tileIndex", 4);
        Game.call(screen, "saveGame", false);
        record = ByteBuffer.wrap(Game.savedRecord());
        assertEquals("the slot's stage", 4, record.getInt(73));
        assertEquals("its hero", 1, record.getInt(86));
        assertEquals("the story is kept", 3, record.getInt(26));

        // gameFinished sets the unlock byte at offset 0, and slot 2 keeps stage 4 rather than
        // taking tileIndex 5.
        Game.set(screen, "gameFinished", true);
        Game.set("GameEngine", "tileIndex", 5);
        Game.call(screen, "saveGame", false);
        record = ByteBuffer.wrap(Game.savedRecord());
        assertEquals("gameFinished unlocks arcade", 1, record.get(0));
        assertEquals("and keeps the progress", 4, record.getInt(73));
        // savedStage is cleared first so that loadGame must supply the 3 read back from the
        // record.
        Game.set(screen, "savedStage", 0);
        Game.call(screen, "loadGame");
        assertEquals("read back", 3, Game.num(screen, "savedStage"));
    }

    @Test
    public void textPagesForwardAndBack() throws Exception {
        // the panel's text box, as the help screen lays it out
        Graphics g = Image.createImage(240, 320).getGraphics();
        StringBuffer help = (StringBuffer)Game.get("GameEngine", "helpText");
        // Lays out the whole help text in box 0 at 35, 50, 170 by 200, as the help screen does.
        Game.call("GameEngine", "initTextBox", help.toString(), 35, 50, 170, 200, 0, false);
        // Before any draw there is no next page to move to.
        assertFalse("no page before one is drawn", test("advanceTextPage", 0));
        int pages = 1;
        while (true) {
            // Each draw renders one page and sets textDone when the text ends on that page; until
            // then advanceTextPage moves on by one.
            Game.call("GameEngine", "drawWrappedText", g, help, 35, 50, 170, 200, 0, 0, false);
            if (Game.flag("GameEngine", "textDone")) {
                break;
            }
            assertTrue(test("advanceTextPage", 0));
            pages++;
            // The 10-page bound also stops the loop from running on without end.
            assertTrue("at most 10 pages a box", pages <= 10);
        }
        assertTrue("the help text spans pages", pages > 1);
        assertFalse("none past the end", test("advanceTextPage", 0));
        // Steps back over every page, redrawing each as the screen would, down to page 0, where a
        // further retreat fails.
        for (int p = pages - 1; p > 0; p--) {
            assertTrue(test("retreatTextPage", 0));
            Game.call("GameEngine", "drawWrappedText", g, help, 35, 50, 170, 200, 0, 0, false);
        }
        assertFalse("none before the first", test("retreatTextPage", 0));
        // Index 1 of box 0's row is back at 0 once the first page is reached again.
        assertEquals(0, ((int[][])Game.get("GameEngine", "textBoxes"))[0][1]);
    }

    @Test
    public void imagesSurviveShortReads() throws Exception {
        // A real 3 by 2 PNG is built with ImageIO so the decoder receives valid chunks.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] file = png.toByteArray();
        // as p.dat stores it: the length, then the file less its signature and its IEND chunk
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The PNG signature takes 8 bytes and the IEND chunk 12, so 20 are dropped: the stored
        // length is file.length - 20, starting at byte 8.
        out.writeInt(file.length - 20);
        out.write(file, 8, file.length - 20);
        // The trickle stream returns one byte per read, so the reader must keep reading until the
        // stated length is filled.
        Image image = (Image)Game.call("GameEngine", "readPngImage", trickle(bytes.toByteArray()));
        assertEquals(3, image.getWidth());
        // a sheet: length, 2 rows of 8 bytes, row 1 (the signature) copied to offset 0, the file
        bytes.reset();
        // The length covers the 6-byte header of three shorts, the two 8-byte rows and the whole
        // file.
        out.writeInt(6 + 16 + file.length);
        out.writeShort(2);
        out.writeShort(8);
        out.writeShort(0);
        out.write(new byte[8]);
        out.write(file, 0, 8);
        out.write(file);
        image = (Image)Game.call("GameEngine", "readSpriteSheet", trickle(bytes.toByteArray()), 1);
        // A height of 2 shows the 3 by 2 image came out of the sheet.
        assertEquals(2, image.getHeight());
    }

    /** A stream that hands over one byte a read, as an inflating resource stream may. */
    static DataInputStream trickle(byte[] data) {
        return new DataInputStream(new java.io.FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Math.min caps every bulk read at one byte.
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test
    public void newAnimationHoldsItsFirstFrame() throws Exception {
        // the cutscene holds each frame for two draws
        Object sprite = create("SpriteAnimator", 46, 0);
        // Advances until the animation leaves frame 0, then once more, so the switch below comes
        // in the middle of an animation.
        while (Game.num(sprite, "frameNo") == 0) {
            Game.call(sprite, "advanceFrame");
        }
        Game.call(sprite, "advanceFrame");
        // setAnimation restarts at frame 0, and the first advance after it still shows frame 0, so
        // the new first frame gets both of its draws.
        Game.call(sprite, "setAnimation", 0);
        Game.call(sprite, "advanceFrame");
        assertEquals("still the first frame", 0, Game.num(sprite, "frameNo"));
        Game.call(sprite, "advanceFrame");
        assertEquals(1, Game.num(sprite, "frameNo"));
    }

    @Test
    public void enemyFollowsItsRoute() throws Exception {
        Game.call(hero, "setPosition", 200, 200);
        // Frame x values are offsets from the start 100, 100: frame 0's command 10 sets speed 2
        // and aims at frame 1's 90, frame 1's command 1 with 3 holds the enemy there before it
        // aims at frame 2's 80, and frame 2's command 0 ends the route.
        Object enemy = create("Enemy", 11, 0, 100, 100);
        Game.call(enemy, "follow", route(new int[]{0, 0, 10, 2}, new int[]{-10, 0, 1, 3},
                new int[]{-20, 0, 0}), 100, 100);
        assertEquals("speed command", 2, Game.num(enemy, "speed"));
        assertEquals(90, Game.num(enemy, "targetX"));
        // Ten pixels at speed 2 take about five updates; the loop stops as soon as mode turns 1.
        for (int i = 0; i < 20 && Game.num(enemy, "mode") == 0; i++) {
            update(enemy, 1);
        }
        assertEquals("at the waypoint, waiting", 1, Game.num(enemy, "mode"));
        assertEquals(90, Game.num(enemy, "posX"));
        update(enemy, 2);
        assertEquals(1, Game.num(enemy, "mode"));
        update(enemy, 2);
        assertEquals("the wait is over", 80, Game.num(enemy, "targetX"));
        update(enemy, 20);
        assertEquals("past the last waypoint it is gone", 99, Game.num(enemy, "layer"));

        // A single frame with command 8 and argument 0 sends the enemy left at 4 pixels an update,
        // so x 20 reaches 4 after four updates and leaves the screen on the fifth.
        Object sweeper = create("Enemy", 11, 0, 20, 50);
        Game.call(sweeper, "follow", route(new int[]{0, 0, 8, 0}), 20, 50);
        update(sweeper, 4);
        assertEquals("sweeps left at its speed", 4, Game.num(sweeper, "posX"));
        update(sweeper, 1);
        assertEquals("gone off screen", 99, Game.num(sweeper, "layer"));

        // GameEngine.records lends two routes: the first if the hero is high, the second if low
        Object saved = Game.get("GameEngine", "records");
        // records is swapped for two one-frame routes, command 8 with argument 0 and with argument
        // 1, and is put back in finally.
        Object records = java.lang.reflect.Array.newInstance(Game.type("FrameData"), 2);
        java.lang.reflect.Array.set(records, 0, route(new int[]{0, 0, 8, 0}));
        java.lang.reflect.Array.set(records, 1, route(new int[]{0, 0, 8, 1}));
        Game.set("GameEngine", "records", records);
        try {
            Object chooser = create("Enemy", 11, 0, 100, 50);
            // Command 9 with 0 and 1 picks between records 0 and 1; the hero at y 200 is below the
            // enemy at 50, so record 1 applies, moving it right from 100 to 104 in one update.
            Game.call(chooser, "follow", route(new int[]{0, 0, 9, 0, 1}), 100, 50);
            update(chooser, 1);
            assertEquals("the hero is low: the second route", 104, Game.num(chooser, "posX"));
        } finally {
            Game.set("GameEngine", "records", saved);
        }
    }

    @Test
    public void shotsAndContactDamage() throws Exception {
        // Clearing itemGroups leaves one group, whose single enemy the shots can hit.
        Vector<?> groups = (Vector<?>)Game.get(screen, "itemGroups");
        groups.clear();
        Object group = create("ItemGroup", 11, new short[]{100, 100}, route(new int[]{0, 0, 1, 100}));
        ((Vector<Object>)groups).addElement(group);
        Object enemy = ((Object[])Game.get(group, "items"))[0];
        // A projectile's lifetime field holds its damage, 15 here, and from x 84 one update brings
        // it onto the enemy at 100.
        Object shot = create("Projectile", 27, 3, 84, 100, 0);
        assertEquals("the shot's damage", 15, Game.num(shot, "lifetime"));
        update(shot, 1);
        assertEquals("hit: the spark plays", 3, Game.num(shot, "layer"));
        // One hit leaves 15 health, so a second identical shot brings it to zero and starts its
        // explosion on layer 3.
        assertEquals(15, Game.num(enemy, "health"));
        update(create("Projectile", 27, 3, 84, 100, 0), 1);
        assertEquals("killed: its explosion", 3, Game.num(enemy, "layer"));
        groups.clear();

        // Puts the hero back alive, unhurt and at 120 energy at 100, 100, and refreshRects updates
        // its hit rectangles for the new position.
        Game.set(hero, "layer", 1);
        Game.set(hero, "hurt", false);
        Game.set(hero, "energy", 120);
        Game.call(hero, "setPosition", 100, 100);
        Game.call(hero, "refreshRects");
        // The damage of enemy shot type 30 is read from the shot itself, not fixed in the test.
        Object enemyShot = create("Projectile", 30, 1, 90, 100, 0);
        int damage = Game.num(enemyShot, "lifetime");
        update(enemyShot, 1);
        assertEquals(120 - damage, Game.num(hero, "energy"));
        assertTrue("hurt for a while", Game.flag(hero, "hurt"));
        Object second = create("Projectile", 30, 1, 90, 100, 0);
        update(second, 1);
        assertEquals("no damage while hurt", 120 - damage, Game.num(hero, "energy"));
        assertEquals("and the shot flies on", 1, Game.num(second, "layer"));

        Game.set(hero, "hurt", false);
        // Hurt is cleared again so that contact with an enemy placed on the hero costs its 10.
        Object walker = create("Enemy", 11, 0, 100, 100);
        Game.call(walker, "follow", route(new int[]{0, 0, 1, 100}), 100, 100);
        update(walker, 1);
        assertEquals("contact damage", 120 - damage - 10, Game.num(hero, "energy"));
        Game.set(hero, "hurt", false);
        // The loss is clamped at 0 rather than going negative, and reaching zero sets the
        // explosion layer 3.
        Game.call(hero, "adjustEnergy", 500, false);
        assertEquals(0, Game.num(hero, "energy"));
        assertEquals("at zero the hero explodes", 3, Game.num(hero, "layer"));
        // Restores a live hero for later tests.
        Game.set(hero, "layer", 1);
        Game.set(hero, "energy", 120);
    }

    @Test
    public void dropsTakeEffectOnTouch() throws Exception {
        Object hud = Game.get("GameCanvas", "hud");
        // One HUD step, level 1 and 30 energy leave room for each of the three drop kinds to show
        // its effect.
        Game.call(hud, "setSteps", (byte)1);
        Game.set(hero, "layer", 1);
        Game.set("PlayerShip", "level", 1);
        Game.set(hero, "energy", 30);
        for (int kind = 0; kind < 3; kind++) {
            // Each drop kind, 0 to 2, is placed on the hero; updatePickup takes a drop under the
            // hero and clears GameCanvas.pickup.
            Object drop = create("SpriteAnimator", 39, kind);
            Game.call(drop, "setPosition", Game.num(hero, "posX"), Game.num(hero, "posY"));
            Game.set("GameCanvas", "pickup", drop);
            Game.call(screen, "updatePickup");
            assertEquals("taken", null, Game.get("GameCanvas", "pickup"));
        }
        // One pickup each raised the level from 1 to 2, filled energy to 120 and added a charge, 1
        // to 2.
        assertEquals("power-up", 2, Game.num("PlayerShip", "level"));
        assertEquals("energy", 120, Game.num(hero, "energy"));
        assertEquals("charge", 2, Game.num(hero, "charges"));
    }

    @Test
    public void hudChargeSteps() throws Exception {
        Object hud = Game.get("GameCanvas", "hud");
        // setSteps caps the count at 3 and returns what it kept, so a later addStep at 3 stays at
        // 3.
        assertEquals("capped at 3", 3, Game.call(hud, "setSteps", (byte)5));
        assertEquals(3, Game.call(hud, "addStep"));
        assertEquals(2, Game.call(hud, "removeStep"));
        assertEquals(1, Game.call(hud, "removeStep"));
        assertEquals(0, Game.call(hud, "removeStep"));
        assertEquals("floored at 0", 0, Game.call(hud, "removeStep"));
        assertEquals(1, Game.call(hud, "addStep"));
        // show starts a new run: it sets the hero's score to 0, its charges to 1, and the HUD back
        // to one step, whatever setSteps held before.
        Game.set(hero, "score", 77);
        Game.call(hud, "setSteps", (byte)3);
        Game.call(hud, "show");
        assertEquals("a new run: one charge", 1, Game.num(hero, "charges"));
        assertEquals(0, Game.num(hero, "score"));
        assertEquals("the special spends from the HUD", 0, Game.call(hud, "removeStep"));
    }

    @Test
    public void transformedFramesPixelByPixel() throws Exception {
        // a 4x2 image with a different colour in every pixel
        Image source = Image.createImage(4, 2);
        Graphics sg = source.getGraphics();
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                sg.setColor(colour(x, y));
                sg.fillRect(x, y, 1, 1);
            }
        }
        // The test image replaces images[0] and is restored in finally, so later drawing sees the
        // usual first image.
        Image[] images = (Image[])Game.get("GameEngine", "images");
        Image saved = images[0];
        images[0] = source;
        try {
            // {transform, mirrored, srcX, w, h} and the expected source pixel of each drawn pixel
            check(0, false, 0, 4, 2, (i, j) -> colour(i, j));
            check(1, false, 0, 4, 2, (i, j) -> colour(3 - i, j));
            check(0, true, 0, 4, 2, (i, j) -> colour(3 - i, j));
            // 8 turns the image half round: drawn pixel i, j comes from 3 - i, 1 - j.
            check(8, false, 0, 4, 2, (i, j) -> colour(3 - i, 1 - j));
            // 16 and 4 give quarter turns in opposite directions, swapping width and height, so
            // the drawn image is 2 wide and 4 high.
            check(16, false, 0, 4, 2, (i, j) -> colour(3 - j, i));
            check(4, false, 0, 4, 2, (i, j) -> colour(j, 1 - i));
            // 17 combines the turn with a flip, giving a transpose, j, i.
            check(17, false, 0, 4, 2, (i, j) -> colour(j, i));
            // With srcX 1 and width 2 only columns 1 and 2 are read, so drawn pixel i, j comes
            // from column 2 - j.
            check(16, false, 1, 2, 2, (i, j) -> colour(2 - j, i));
        } finally {
            images[0] = saved;
        }
    }

    static int colour(int x, int y) {
        // Multiples 1 to 8 of 0x102030 all stay below 0xffffff and differ, so any misplaced pixel
        // shows.
        return 0x102030 * (1 + x + 4 * y) & 0xffffff;
    }

    interface Pixel {
        int at(int i, int j);
    }

    static void check(int transform, boolean mirrored, int srcX, int w, int h, Pixel expected)
            throws Exception {
        Image target = Image.createImage(240, 320);
        Game.set("GameCanvas", "graphics", target.getGraphics());
        Game.call("GameEngine", "drawImageTransformed", 20, 20, 0, 0, srcX, 0, w, h, transform, 0,
                mirrored);
        // Bits 4 and 16, mask 20, mark a quarter turn, which swaps the drawn width and height.
        boolean turned = (transform & 20) != 0;
        int dw = turned ? h : w;
        int dh = turned ? w : h;
        // A mirrored draw is anchored at its right edge, so its pixels start dw to the left of x
        // 20.
        int left = mirrored ? 20 - dw : 20;
        int[] argb = new int[dw * dh];
        // Reads the drawn area row by row, dw per row; alpha is masked off before comparing.
        target.getRGB(argb, 0, dw, left, 20, dw, dh);
        for (int j = 0; j < dh; j++) {
            for (int i = 0; i < dw; i++) {
                assertEquals("transform " + transform + " pixel " + i + "," + j,
                        Integer.toHexString(expected.at(i, j)),
                        Integer.toHexString(argb[j * dw + i] & 0xffffff));
            }
        }
    }
}
