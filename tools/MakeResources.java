import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources as plain placeholders: the splash images, dt.dat, t.dat, p.dat,
 * ani.dat and three MIDI tracks, in the byte layouts GameEngine and FrameData2 read. Art is flat
 * colour, music a near-silent tune, text short plain wording.
 * Run from the project root: java tools/MakeResources.java src/main/resources/res
 */
public class MakeResources {

    // p.dat: images drawn directly by the code, by index
    static final int HUD = 30, SKY_TILE = 33, FAR_SCENERY = 35, CLOUDS = 51, DIAL = 58;
    static final int[] STAGE_BACKGROUNDS = {42, 46, 47, 50, 55};
    /**
     * p.dat holds indices 0-58; DIAL, at 58, is the highest fixed one.
     */
    static final int IMAGE_COUNT = 59;
    // flat sprite pages (128x128) clipped by the ani.dat entries, one per colour
    static final int PAGE = 128;
    /**
     * The order sets the page numbers named below: HERO is 0 and WATER 14. Inserting a colour
     * shifts them all.
     */
    static final int[] PAGE_COLOURS = {
        0x3060ff, 0x30c0ff, 0x30ffa0, // heroes 0-2
        0xff3030, 0xa020ff, // enemies, bosses
        0xffff40, 0xff80ff, // hero shots, enemy shots
        0xffa020, 0xffffff, // effects and drops, HUD marks
        0x808080, 0xe0e0e0, 0x505050, // menu items dim, highlighted, dial
        0x207020, 0x60a060, 0x406080 // scenery
    };
    static final int HERO = 0, ENEMY = 3, BOSS = 4, SHOT = 5, ENEMY_SHOT = 6, EFFECT = 7, MARK = 8,
            DIM = 9, LIT = 10, DIAL_PAGE = 11, GROUND = 12, HILL = 13, WATER = 14;
    /**
     * Maps a page number to its p.dat index; writeImages fills it and AnimSet.entry reads it.
     */
    static int[] pageImage = new int[PAGE_COLOURS.length];

    static File root;

    public static void main(String[] args) throws Exception {
        root = new File(args.length > 0 ? args[0] : "src/main/resources/res");
        // This also creates root, so the splash PNGs written straight into it have a folder.
        new File(root, "date").mkdirs();
        writeSplash();
        // Must run before writeAnimations, which reads pageImage; until then every entry would
        // point at image 0.
        writeImages();
        writeAnimations();
        writeTables();
        writeStrings();
        // Three tracks, date/0.mid to date/2.mid.
        for (int track = 0; track < 3; track++) {
            writeMidi(track);
        }
    }

    // ---- images ----

    static BufferedImage flat(int w, int h, int colour) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is forced to 0xff, so a colour of 0 gives opaque black, not a transparent
                // pixel.
                image.setRGB(x, y, 0xff000000 | colour);
            }
        }
        return image;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    static void writeSplash() throws Exception {
        write("sp0.png", png(flat(120, 60, 0xc0c0c0)));
        write("sp1.png", png(flat(160, 50, 0xa0a0a0)));
        write("sp2.png", png(flat(160, 50, 0x808080)));
        // The logo: its bottom half is drawn over the top half after the glint, so it stays
        // transparent and the glint shows through.
        BufferedImage logo = new BufferedImage(160, 60, BufferedImage.TYPE_INT_ARGB);
        // Only rows 0-29 are set; rows 30-59 keep the ARGB default 0, fully transparent.
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 160; x++) {
                logo.setRGB(x, y, 0xff3050a0);
            }
        }
        write("sp3.png", png(logo));
    }

    static void writeImages() throws Exception {
        BufferedImage[] images = new BufferedImage[IMAGE_COUNT];
        // HUD sheet: rows 0-79 the background, 160-169 the health fill, 170-174 the energy fill
        images[HUD] = flat(240, 175, 0x202040);
        for (int y = 160; y < 175; y++) {
            for (int x = 0; x < 240; x++) {
                images[HUD].setRGB(x, y, y < 170 ? 0xffe03030 : 0xff30a0ff);
            }
        }
        images[SKY_TILE] = flat(42, 320, 0x6080c0);
        images[FAR_SCENERY] = flat(169, 80, 0x405880);
        int[] stageColours = {0x5070a0, 0x304060, 0x603020, 0x202030, 0x204060};
        for (int i = 0; i < STAGE_BACKGROUNDS.length; i++) {
            images[STAGE_BACKGROUNDS[i]] = flat(240, 240, stageColours[i]);
        }
        images[CLOUDS] = flat(240, 30, 0xc0c0d0);
        images[DIAL] = flat(70, 70, 0x607080);
        // Pages take the lowest free indices. The fixed ones are all 30 or above, so the 15 pages
        // get 0-14.
        int next = 0;
        for (int i = 0; i < PAGE_COLOURS.length; i++) {
            while (images[next] != null) {
                next++;
            }
            images[next] = flat(PAGE, PAGE, PAGE_COLOURS[i]);
            pageImage[i] = next;
        }
        for (int i = 0; i < IMAGE_COUNT; i++) {
            if (images[i] == null) {
                // Every index needs an image in p.dat; unused ones become 8x8 opaque black.
                images[i] = flat(8, 8, 0);
            }
        }
        // Each blob is a PNG less its 8-byte signature and its 12-byte IEND chunk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the count, IMAGE_COUNT offsets, then each blob as a 4-byte length and its bytes.
        // Offsets count from the first length, so a 100-byte blob 0 puts blob 1 at 104.
        out.writeInt(IMAGE_COUNT);
        byte[][] blobs = new byte[IMAGE_COUNT][];
        int offset = 0;
        for (int i = 0; i < IMAGE_COUNT; i++) {
            byte[] file = png(images[i]);
            blobs[i] = Arrays.copyOfRange(file, 8, file.length - 12);
            out.writeInt(offset);
            offset += 4 + blobs[i].length;
        }
        for (int i = 0; i < IMAGE_COUNT; i++) {
            out.writeInt(blobs[i].length);
            out.write(blobs[i]);
        }
        write("date/p.dat", bytes.toByteArray());
    }

    // ---- ani.dat ----

    /** One animation set as FrameData2.load reads it. */
    static class AnimSet {
        /**
         * Entries hold the p.dat index, x, y, w and h. x and y are always 0, as each page is one
         * flat colour.
         */
        ArrayList<int[]> entries = new ArrayList<int[]>();
        ArrayList<int[][]> frames = new ArrayList<int[][]>();
        ArrayList<int[]> anims = new ArrayList<int[]>();
        ArrayList<int[]> ticks = new ArrayList<int[]>();
        /**
         * Per-frame ticks are written only when this is set, and only set 46 sets it; each tick
         * defaults to 1.
         */
        boolean hasFlags;

        int entry(int page, int w, int h) {
            entries.add(new int[]{pageImage[page], 0, 0, w, h});
            return entries.size() - 1;
        }

        /** pieces: entry, dx, dy, transform per piece; rects: x, y, w, h per rect. */
        int frame(int[] pieces, int[] hit, int[] attack, int[] body) {
            frames.add(new int[][]{pieces, hit, attack, body});
            return frames.size() - 1;
        }

        /** A w x h block centred on the origin, its hit rect 0 the same box. */
        int box(int page, int w, int h, boolean hit, int[] attack) {
            // Example: 24x16 gives the piece at (-12, -8) and hit rect (-12, -8, 24, 16), with
            // transform 0.
            return frame(new int[]{entry(page, w, h), -w / 2, -h / 2, 0},
                    hit ? new int[]{-w / 2, -h / 2, w, h} : new int[0], attack, new int[0]);
        }

        void anim(int... frameIds) {
            anims.add(frameIds);
            int[] t = new int[frameIds.length];
            Arrays.fill(t, 1);
            ticks.add(t);
        }

        /** count animations, each of the given frames, all showing one box frame. */
        void boxes(int count, int frameCount, int page, int w, int h, boolean hit, int[] attack) {
            for (int a = 0; a < count; a++) {
                int[] ids = new int[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    // Each frame gets its own entry and frame, none shared: boxes(5, 2, ...) adds
                    // ten of each.
                    ids[f] = box(page, w, h, hit, attack);
                }
                anim(ids);
            }
        }

        void write(DataOutputStream out) throws Exception {
            // Every value is written as a 16-bit short, so all of them must lie in -32768..32767.
            out.writeShort(entries.size());
            for (int[] e : entries) {
                for (int v : e) {
                    out.writeShort(v);
                }
            }
            out.writeShort(frames.size());
            for (int[][] f : frames) {
                // Counts are of groups of four, so pieces and every rect array must have a length
                // that is a multiple of 4.
                out.writeShort(f[0].length / 4);
                for (int v : f[0]) {
                    out.writeShort(v);
                }
                for (int r = 1; r < 4; r++) {
                    out.writeShort(f[r].length / 4);
                    for (int v : f[r]) {
                        out.writeShort(v);
                    }
                }
            }
            out.writeShort(anims.size());
            out.writeBoolean(hasFlags);
            for (int a = 0; a < anims.size(); a++) {
                out.writeShort(anims.get(a).length);
                for (int v : anims.get(a)) {
                    out.writeShort(v);
                }
                // One byte per frame; writeByte keeps only the low 8 bits of a tick.
                if (hasFlags) {
                    for (int v : ticks.get(a)) {
                        out.writeByte(v);
                    }
                }
            }
        }
    }

    static final int[] NONE = new int[0];

    /** A frame of pieces laid left to right from the origin's top-left corner, no rects. */
    static int strip(AnimSet set, int page, int pieces, int w, int h, int dy, int[] hit) {
        // Piece i sits at x = i * w: three 127-px pieces span 381 px, the repeat of the sky strip.
        int[] list = new int[pieces * 4];
        int entry = set.entry(page, w, h);
        for (int i = 0; i < pieces; i++) {
            list[i * 4] = entry;
            list[i * 4 + 1] = i * w;
            list[i * 4 + 2] = dy;
        }
        return set.frame(list, hit, NONE, NONE);
    }

    static void writeAnimations() throws Exception {
        // Set ids are positions in this array, and within a set animation ids follow call order,
        // so inserting a call renumbers every animation after it.
        AnimSet[] sets = new AnimSet[47];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new AnimSet();
        }
        AnimSet s;
        // 0: the sky strip, repeating every 381 px, and the title logo
        s = sets[0];
        s.anim(strip(s, HILL, 3, 127, 20, 0, NONE));
        s.boxes(1, 1, LIT, 120, 40, false, NONE);
        // 1: stage menu, sound screen, stage-select and pause labels
        s = sets[1];
        s.boxes(7, 1, DIAL_PAGE, 100, 100, false, NONE);   // 0-6 dial
        s.boxes(1, 2, MARK, 8, 8, false, NONE);            // 7 pointer mark
        s.boxes(1, 3, DIM, 60, 16, false, NONE);           // 8 head turn
        s.boxes(7, 1, LIT, 60, 16, false, NONE);           // 9-15 head labels
        s.boxes(1, 1, MARK, 16, 16, false, NONE);          // 16 sound marker
        s.boxes(5, 1, LIT, 100, 16, false, NONE);          // 17-21 pause items lit
        s.boxes(5, 1, LIT, 80, 16, false, NONE);           // 22-26 setup labels lit
        s.boxes(5, 1, DIM, 100, 16, false, NONE);          // 27-31 pause items dim
        s.boxes(5, 1, DIM, 80, 16, false, NONE);           // 32-36 setup labels dim
        s.boxes(1, 1, LIT, 120, 20, true, NONE);           // 37 pause header
        s.boxes(2, 1, DIM, 8, 8, false, NONE);             // 38-39
        s.boxes(1, 1, DIM, 60, 16, false, NONE);           // 40 locked label
        // 2: the text panel, drawn by the code itself: rects only
        s = sets[2];
        int[] panelRect = {-100, 0, 200, 220};
        for (int a = 0; a < 2; a++) {
            // Two animations of three frames each. Every frame is a 200x220 hit rect from (-100,
            // 0), with nothing to draw.
            s.anim(s.frame(NONE, panelRect, NONE, NONE), s.frame(NONE, panelRect, NONE, NONE),
                    s.frame(NONE, panelRect, NONE, NONE));
        }
        // 3: HUD. Frame 0 carries the HUD layout in its rects, relative to (0, 319).
        s = sets[3];
        // Four hit rects, one attack rect and one body rect. For example, the first hit rect
        // starts at (20, 319 - 72) = (20, 247).
        s.anim(s.frame(NONE,
                new int[]{20, -72, 32, 36, 186, -76, 48, 48, 64, -36, 48, 10, 130, -46, 21, 10},
                new int[]{64, -72, 112, 10}, new int[]{64, -56, 112, 5}));
        s.boxes(1, 3, MARK, 5, 8, false, NONE);            // 1 charge gained
        s.boxes(1, 1, MARK, 5, 8, false, NONE);            // 2 charge marker
        s.boxes(10, 1, MARK, 6, 8, false, NONE);           // 3-12 digits
        for (int v = 0; v < 3; v++) {
            s.boxes(1, 1, HERO + v, 20, 20, false, NONE);  // 13-15 selector
        }
        for (int v = 0; v < 3; v++) {
            s.boxes(1, 1, HERO + v, 30, 30, false, NONE);  // 16-18 portraits
        }
        s.anim(s.frame(NONE, new int[]{0, -76, 230, 76}, NONE, NONE)); // 19 dialog box
        // 4: slot-mode preview track
        s = sets[4];
        s.anim(strip(s, GROUND, 1, 96, 20, -10, NONE));    // 0 track tile
        s.boxes(1, 1, DIAL_PAGE, 60, 60, false, NONE);     // 1 middle
        for (int v = 0; v < 3; v++) {
            s.boxes(1, 1, HERO + v, 40, 40, false, NONE);  // 2-4 heads
        }
        for (int v = 0; v < 3; v++) {
            s.boxes(1, 1, HERO + v, 20, 20, false, NONE);  // 5-7 tails
        }
        s.boxes(3, 2, LIT, 20, 10, false, NONE);           // 8-10 badge
        // 5-7: heroes. Every frame is hit; attack rect 0 is the muzzle.
        int[] muzzle = {10, -2, 4, 4};
        for (int v = 0; v < 3; v++) {
            sets[5 + v].boxes(5, 2, HERO + v, 24, 16, true, muzzle);
        }
        sets[8].boxes(2, 2, HERO, 8, 8, true, NONE);
        sets[9].boxes(1, 2, HERO + 1, 8, 8, true, NONE);
        sets[10].boxes(6, 2, HERO + 2, 8, 8, true, NONE);
        // 11-20: enemies; 21-26: bosses
        for (int i = 11; i <= 20; i++) {
            sets[i].boxes(3, 2, ENEMY, 20, 20, true, NONE);
        }
        int[] bossAnims = {3, 7, 4, 8, 4, 13};
        for (int i = 0; i < 6; i++) {
            sets[21 + i].boxes(bossAnims[i], 2, BOSS, 48, 48, true, NONE);
        }
        // 27-29: hero shots; 28:3 is the beam, 28:4 the special
        sets[27].boxes(21, 2, SHOT, 6, 6, true, NONE);
        sets[28].boxes(3, 2, SHOT, 6, 6, true, NONE);
        // This comes after the three small shots, so it is 28:3.
        sets[28].boxes(1, 6, SHOT, 40, 6, true, NONE);
        sets[28].boxes(1, 2, SHOT, 12, 12, true, NONE);
        sets[29].boxes(12, 2, SHOT, 6, 6, true, NONE);
        // 30-36: enemy and boss shots
        int[] shotAnims = {11, 13, 2, 8, 9, 7, 8};
        for (int i = 0; i < shotAnims.length; i++) {
            sets[30 + i].boxes(shotAnims[i], 2, ENEMY_SHOT, 6, 6, true, NONE);
        }
        // 37: hit spark, explosion, debris; 38: shield; 39: drops
        sets[37].boxes(4, 3, EFFECT, 12, 12, false, NONE);
        sets[38].boxes(1, 2, HERO, 30, 30, false, NONE);
        sets[39].boxes(3, 1, EFFECT, 10, 10, true, NONE);
        // 40: stage 0 ground tiles (44 px pitch) and three 240-px strips
        s = sets[40];
        for (int t = 0; t < 8; t++) {
            s.anim(strip(s, t % 2 == 0 ? GROUND : HILL, 1, 44, 20, 0, NONE));
        }
        for (int t = 0; t < 3; t++) {
            s.anim(strip(s, t == 1 ? HILL : GROUND, 2, 120, 22, 0, NONE));
        }
        // 41-45: stage layers at y 240; hit rect 0 gives the tile pitch (and, on 44:0, the cloud
        // baseline and colour band)
        for (int i = 41; i <= 43; i++) {
            s = sets[i];
            s.anim(strip(s, HILL, 1, 120, 40, -40, new int[]{0, -40, 120, 40}));
            s.anim(strip(s, GROUND, 1, 60, 16, -16, new int[]{0, -16, 60, 16}));
        }
        s = sets[44];
        s.anim(strip(s, WATER, 1, 120, 30, -30, new int[]{0, -100, 120, 40}));
        s.anim(strip(s, HILL, 1, 80, 20, -20, new int[]{0, -20, 80, 20}));
        s.anim(strip(s, GROUND, 1, 60, 10, -10, new int[]{0, -10, 60, 10}));
        s = sets[45];
        for (int l = 0; l < 5; l++) {
            // The widths are 120, 100, 80, 60 and 40, one per layer.
            int w = 120 - l * 20;
            s.anim(strip(s, l % 2 == 0 ? HILL : GROUND, 1, w, 16, -16, new int[]{0, -16, w, 16}));
        }
        // 46: cutscenes. 0 holds each frame for two draws, so the outro sees frame 3 on a tick.
        s = sets[46];
        s.hasFlags = true;
        s.boxes(1, 6, HERO, 40, 40, false, NONE);
        // Needs the boxes call above to have added animation 0's ticks, and hasFlags set, for them
        // to be written.
        Arrays.fill(s.ticks.get(0), 2);
        s.boxes(1, 4, HERO + 1, 40, 40, false, NONE);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // ani.dat is the set count, then each set as AnimSet.write lays it out.
        out.writeShort(sets.length);
        for (AnimSet set : sets) {
            set.write(out);
        }
        write("date/ani.dat", bytes.toByteArray());
    }

    // ---- dt.dat ----

    static void shorts(DataOutputStream out, int... values) throws Exception {
        // A count, then the values, all as shorts.
        out.writeShort(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    static void writeTables() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 90; i++) {
            // Sine of 0-89 degrees scaled by 65536. writeShort keeps the low 16 bits, so from 30
            // degrees (32768) up the values fit only when read as unsigned.
            out.writeShort((int)Math.round(Math.sin(Math.toRadians(i)) * 65536));
        }
        // Routes: frames of x, y, command, arguments; x, y relative to the group origin.
        int[][][] routes = {
            {{0, 0, 8, 0}},                                                  // 0 sweep left
            {{0, 0, 10, 3}, {-60, 0, 4, 1}, {-120, 40, 3, 0}, {-300, 40, 0}}, // 1 aimed shot
            {{0, 0, 12}},                                                    // 2 at the hero
            {{0, 0, 6, 0, 200}},                                             // 3 dive to (0,200)
            {{0, 0, 5, 8}, {-80, 0, 1, 10}, {-100, 20, 2}, {-160, -30, 11, 6}, {-400, -30, 0}},
            {{0, 0, 9, 6, 7}},                                               // 5 by hero height
            {{0, 0, 10, 5}, {-100, -20, 4, 2}, {-400, -20, 0}},              // 6 fan
            {{0, 0, 10, 5}, {-100, 20, 4, 3}, {-400, 20, 0}},                // 7 five-fan
            {{0, 0, 3, 0}, {-200, 0, 5, 1}, {-400, 0, 0}},                   // 8 straight
            {{0, 0, 10, 4}, {-50, 0, 4, 0}, {-300, 0, 0}},                   // 9 single shot
        };
        out.writeShort(routes.length);
        for (int[][] route : routes) {
            // Each route is a 0 short, its frame count, then each frame with its own length, as
            // shorts() writes it.
            out.writeShort(0);
            out.writeShort(route.length);
            for (int[] frame : route) {
                shorts(out, frame);
            }
        }
        // Formations: the first pair is the origin, the rest offsets from it.
        int[][] rows = {
            {230, 60}, {230, 40, 0, 40, 0, 80}, {230, 120}, {230, 30, 20, 30, 40, 60},
            {200, 200}, {230, 180, 0, -30},
        };
        // Row 1: origin (230, 40) and offsets (0, 40) and (0, 80) give (230, 80) and (230, 120).
        out.writeShort(rows.length);
        for (int[] row : rows) {
            shorts(out, row);
        }
        // Stage schedules: time, kind (type - 11, +32 power-up, +64 energy, +128 charge), row,
        // route; each ends with the stage's boss (kind -1, row = stage).
        int[][] stages = {
            {10, 0, 0, 0, 40, 32, 1, 1, 70, 5, 0, 0, 100, 64, 2, 2, 130, 129, 0, 9, 170, -1, 0, 0},
            {10, 1, 1, 9, 40, 2, 2, 6, 70, 3, 0, 4, 100, 128, 5, 8, 140, -1, 1, 0},
            {10, 4, 0, 5, 40, 6, 2, 6, 70, 32, 1, 1, 100, 64, 0, 0, 140, -1, 2, 0},
            {10, 7, 2, 7, 40, 8, 4, 3, 70, 9, 0, 1, 100, 128, 5, 8, 140, -1, 3, 0},
            {10, 1, 0, 9, 40, 5, 2, 0, 70, 8, 4, 2, 100, 32, 1, 1, 140, -1, 4, 0},
            {10, 2, 2, 6, 40, 7, 0, 7, 70, 9, 2, 1, 100, 64, 5, 8, 140, -1, 5, 0},
        };
        // Schedules run in groups of four. Take stage 0's 130, 129, 0, 9: at time 130, kind 129 =
        // 128 + 1, a type 12 with a charge drop, on row 0 and route 9.
        out.writeShort(stages.length);
        for (int[] stage : stages) {
            shorts(out, stage);
        }
        write("date/dt.dat", bytes.toByteArray());
    }

    // ---- t.dat ----

    static final String HELP = "方向键或2/4/6/8移动，战机自动射击。^5键或确认键开关护盾，护盾开启时能量槽增长，"
            + "槽满时关闭护盾放出蓄力攻击。^#键消耗一次必杀。^击落敌人会掉落强化、能量和必杀道具。"
            + "^左软键：游戏菜单。^右软键：暂停。^^主菜单：左右键或4/6键转动，确认键或左软键进入。"
            + "^剧情：六关剧情和首领战，每关自动存档。^街机：通关剧情后开启，三架战机任选。"
            + "^声音：左右键调节音量。^排行：最高的六个得分。";
    static final String ABOUT = "横版射击游戏。^共六关，通关剧情模式后开启街机模式。";
    /**
     * Empty strings keep the later entries at their indices, so "确定" stays at 6.
     */
    static final String[] PLAIN = {"", "", "", "", "", "", "确定", "返回", "", "", "", "暂停",
        "开启音乐吗？", "是", "否"};
    static final String[] WIDE = {
        "0前方发现敌人首领！", "3来吧，让你见识我的厉害。", "0第一关完成，继续前进。",
        "0又一个首领。", "3你们到不了这里。", "0这里的敌人被清除了。", "1接下来交给我。",
        "0好，一路小心。", "1前方有强大的敌人。", "3放马过来！", "1它逃走了，追上去！",
        "3我还会回来的……", "1下次不会让你跑掉。", "1这是什么东西？", "3这是我们的新武器。",
        "1那就把它打下来！", "1这一关结束了。", "2该我出场了。", "2首领就在前面。",
        "3你一个人也敢来？", "2当然。", "2又赢了一关。", "2最后的首领。", "3一切到此为止！",
        "2不，到此为止的是你。", "2我们胜利了！", "0大家辛苦了。", "1总算结束了。",
        "2回去吧。", "0出发！", "0欢迎来到新手指引。", "0战机会自动射击，用方向键移动。",
        "0这是生命槽，被击中会减少。", "0这是能量槽，护盾开启时增长。",
        "0这是必杀次数，按#键使用。", "0这里是得分。", "0击落这个敌人可以得到道具。", "",
        "制作人员^^策划^程序^美术^音乐^^感谢游玩", "战机被击落了。^请再接再厉。",
        "战机被击落了。^下次一定能赢。", "战机被击落了。^别放弃。"
    };

    /**
     * The count, the total length in chars, then each string as a short length and UTF-16
     * big-endian chars, two bytes each.
     */
    static void table(DataOutputStream out, String[] strings) throws Exception {
        int total = 0;
        for (String s : strings) {
            total += s.length();
        }
        out.writeInt(strings.length);
        out.writeInt(total);
        for (String s : strings) {
            out.writeShort(s.length());
            out.writeChars(s);
        }
    }

    static void writeStrings() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A short length prefix, then two bytes per char.
        out.writeShort(HELP.length());
        out.writeChars(HELP);
        out.writeShort(ABOUT.length());
        out.writeChars(ABOUT);
        table(out, PLAIN);
        table(out, WIDE);
        write("date/t.dat", bytes.toByteArray());
    }

    // ---- MIDI ----

    /** A one-track standard MIDI file: a few quiet notes, different per track, then a rest. */
    static void writeMidi(int track) throws Exception {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // Delta 0, then a program change on channel 0 to program 0.
        events.write(new byte[]{0, (byte)0xC0, 0});
        int[] notes = {60 + track * 2, 64 + track * 2, 67 + track * 2, 72 + track * 2};
        for (int note : notes) {
            // A note on at velocity 1 of 127, near silent.
            events.write(new byte[]{0, (byte)0x90, (byte)note, 1});
            // Delta 0x83 0x60 = 3 * 128 + 96 = 480 ticks, one quarter note, then the note off.
            events.write(new byte[]{(byte)0x83, 0x60, (byte)0x80, (byte)note, 0});
        }
        // a ten-minute rest before the end, so that a pass outlasts a session in a host that
        // closes its player at the end of the track
        events.write(new byte[]{(byte)0xA3, (byte)0x94, 0, (byte)0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0, one track, 480 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        // The track chunk length in bytes, counting all events.
        out.writeInt(events.size());
        out.write(events.toByteArray());
        write("date/" + track + ".mid", bytes.toByteArray());
    }
}
