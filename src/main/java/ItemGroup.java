/**
 * Builds a group of Enemy objects from coordinate pairs and drives them as one unit: update
 * advances each active item, draw calls onFinish on each, and tryPress applies a projectile hit.
 * Items whose layer is 99 are skipped. Once all of them reach 99, the group releases them and sets
 * state to 99, after which every method returns at once.
 */
public class ItemGroup {

    Enemy[] items;

    int count;
    int originX;
    int originY;
    int state;
    boolean allDone;

    public ItemGroup(int gType, short[] coordinates, FrameData frameData) {
       
        init(gType, coordinates, frameData);
        
    }

    public void init(int gType, short[] coordinates, FrameData frameData) {
        // Coordinates are read two shorts at a time, so a trailing odd element is ignored. With no
        // pairs, items stays null and count stays 0.
        count = coordinates.length >> 1;
        if (count == 0) {
            return;
        }

        items = new Enemy[count];

        for (int i = 0; i < count; i++) {
            int sx;
            int sy;

            if (i == 0) {
                originX = coordinates[0];
                originY = coordinates[1];

                sx = originX;
                sy = originY;

            } else {
                // The first pair is absolute and later pairs are offsets from it, so {10, 20, 5,
                // -3} places items at (10, 20) and (15, 17).
                sx = coordinates[i * 2] + originX;
                sy = coordinates[i * 2 + 1] + originY;
            }

            items[i] = new Enemy(gType, 0, sx, sy);

            if (items[i].startIndex == 16 && GameEngine.screen.guideOn) {
                GameEngine.screen.highlight = items[i];
            }

            items[i].frameNo = GameEngine.randomBelow(items[i].frameCount);
            items[i].setRoute(frameData);
            items[i].setOffsets(originX, originY);
        }
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            items[i].release();
            items[i] = null;
        }

        items = null;
        count = 0;

        state = 99;

        System.out.println("Remove En");

    }

    public void update() {
        if (state == 99) {
            return;
        }

        allDone = true;
        for (int i = 0; i < count; i++) {
            if (items[i].layer == 99) {
                continue;
            }

            GameEngine.screen.frameCounter++;
            items[i].onUpdate();

            if (items[i].layer != 99) {
                allDone = false;
            }
        }

        // An empty group also clears on its first update, since allDone stays true.
        if (allDone) {
            clear();
        }

    }

    public void draw() {
        if (state == 99) {
            return;
        }

        for (int i = 0; i < count; i++) {
            if (items[i].layer == 99) {
                continue;
            }

            items[i].onFinish();
        }
    }

    public boolean tryPress(Projectile sec) {
        if (state == 99) {
            return false;
        }
        for (int i = 0; i < count; i++) {

            if (items[i].layer == 99) {
                continue;
            }

            // Only items whose position passes the 0, 0, 240, 240 rectangle check are tested. The
            // first item hit takes sec.lifetime as damage and ends the search, so one call damages
            // at most one item.
            if (GameEngine.isPointInRect(items[i].posX, items[i].posY, 0, 0, 240, 240)) {
                if (items[i].collides(sec, 0)) {

                    items[i].reduceHealth(sec.lifetime);
                    return true;
                }
            }
        }

        return false;
    }
}
