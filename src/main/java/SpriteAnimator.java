/**
 * Plays one animation from a shared set in GameEngine.animations and tracks a position, flags and
 * collision rectangles. setAnimation picks an animation. Each update renders the current frame at
 * posX/posY and advanceFrame moves on after the frame's tick count. Every frame carries three flat
 * lists of rectangles, four shorts each (x, y, width, height), for hit, attack and body areas.
 * loadFrameRects turns one rectangle of each list into screen coordinates, mirrored horizontally
 * around posX when mirrored is set. Cached rectangles only reflect the position at load time, so
 * setPosition should be followed by refreshRects or an advance before they are read.
 */
public class SpriteAnimator {

    int setIndex;
    int charRef;
    /**
     * Shared from GameEngine.animations; releaseAnim only drops this reference.
     */
    FrameData2 animSet = null;
    int frameId;
    int animIndex;
    int frameNo;
    int frameCount;
    /**
     * frameTicks is how many update calls the current frame stays on screen, and tickCounter
     * counts them from 1.
     */
    byte frameTicks;
    byte tickCounter;
    int posX;
    int posY;
    int tempY;
    int tempZ;
    int tempX;
    int tempV;
    int tempGoto;
    boolean finished = false;
    boolean paused = false;
    boolean loopable = true;
    boolean mirrored = false;
    boolean visible  = true;
    boolean collidable = true;
    short hitCount;
    short attackCount;
    short bodyCount;
    short[] hitRects;
    int hitX;
    int hitY;
    int hitW;
    int hitH;
    short[] attackRects;
    int attackX;
    int attackY;
    int attackW;
    int attackH;
    short[] bodyRects;
    int bodyX;
    int bodyY;
    int bodyW;
    int bodyH;
    /**
     * Recorded even when load rejects negative indexes.
     */
    int startIndex;
    int layer;

    public SpriteAnimator() {
    }

    public SpriteAnimator(int k, int l) {
        this();
        load(k, l);
    }

    void releaseAnim() {
        animSet = null;
    }

    /**
     * If either index is negative, load returns after recording startIndex and leaves the
     * animation set and animation unchanged.
     */
    void load(int i, int j) {
        startIndex = i;
        if(i < 0 || j < 0) {
            return;
        } else {
            setIndex = i;
            animSet = GameEngine.animations[setIndex];
            setAnimation(j);
            return;
        }
    }

    /**
     * A negative animation empties the state so draw returns at once (frameId -1). Otherwise
     * playback starts at frame 0 with tickCounter 1, the frame's display id from getValue and its
     * tick count from getFlag. Rectangle offset 0 is loaded at the current position.
     */
    void setAnimation(int animation) {
        finished = false;
        if(animation < 0) {
            animIndex = -1;
            frameCount = 0;
            frameNo = -1;
            frameId = -1;
            clearRects();
            resetTicks();
        } else {
            animIndex = animation;
            frameCount = animSet.values[animIndex].length;
            frameNo = 0;
            tickCounter = 1;
            frameId = animSet.getValue(animIndex, frameNo);
            frameTicks = (byte)animSet.getFlag(animIndex, frameNo);
            loadFrameRects(frameId, 0);
        }
    }

    void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Each of these setters treats any non-zero value as true.
     */
    void setVisible(int value) {
        visible = value != 0;
    }

    void setCollidable(int value) {
        collidable = value != 0;
    }

    void setLoopable(int value) {
        loopable = value != 0;
    }

    void setPaused(int value) {
        paused = value != 0;
    }

    void setMirrored(int value) {
        mirrored = value != 0;
    }

    void clearRects() {
        hitRects = null;
        attackRects = null;
        bodyRects = null;
        bodyCount = 0;
        attackCount = 0;
        hitCount = 0;
    }

    void refreshRects() {
        loadFrameRects(frameId, 0);
    }

    /**
     * rectOffset picks which rectangle of each list fills the cached fields; a list without that
     * rectangle leaves its fields at zero. Mirroring example: posX 100, rectangle x 10, width 20
     * gives x 110 normally, and 100 - (10 + 20) = 70 when mirrored, so 70..90 reflects 110..130
     * around 100. Negative frame ids clear all lists and counts.
     */
    void loadFrameRects(int frameId, int rectOffset) {
        if(frameId < 0) {
            clearRects();
            return;
        }
        hitRects = animSet.labelsA[frameId];
        hitCount = (short)(hitRects.length / 4);
        attackRects = animSet.labelsB[frameId];
        attackCount = (short)(attackRects.length / 4);
        bodyRects = animSet.labelsC[frameId];
        bodyCount = (short)(bodyRects.length / 4);

        hitW = hitH = hitX = hitY = 0;
        if(hitCount > 0 && rectOffset < hitCount) {
            short hx = hitRects[0 + rectOffset*4];
            hitY = posY + hitRects[1 + rectOffset*4];
            hitW = hitRects[2 + rectOffset*4];
            hitH = hitRects[3 + rectOffset*4];
            hitX = mirrored? (posX - (hx + hitW)) : (posX + hx);
        }

        attackW = attackH = attackX = attackY = 0;
        if(attackCount > 0 && rectOffset < attackCount) {
            short ax = attackRects[0 + rectOffset*4];
            attackY = posY + attackRects[1 + rectOffset*4];
            attackW = attackRects[2 + rectOffset*4];
            attackH = attackRects[3 + rectOffset*4];
            attackX = mirrored? (posX - (ax + attackW)) : (posX + ax);
        }

        bodyW = bodyH = bodyX = bodyY = 0;
        if(bodyCount > 0 && rectOffset < bodyCount) {
            short bx = bodyRects[0 + rectOffset*4];
            bodyY = posY + bodyRects[1 + rectOffset*4];
            bodyW = bodyRects[2 + rectOffset*4];
            bodyH = bodyRects[3 + rectOffset*4];
            bodyX = mirrored? (posX - (bx + bodyW)) : (posX + bx);
        }
    }

    /**
     * Reloads offset 0 for every list, then replaces only the hit fields with rectangle rectIndex.
     * A negative index changes nothing, and an index past the list leaves rectangle 0.
     */
    void loadHitRects(int rectIndex) {
        if(rectIndex < 0) return;

        refreshRects();
        if(hitCount > 0 && rectIndex < hitCount) {
            short hx = hitRects[rectIndex<<2];
            hitY = posY + hitRects[(rectIndex<<2) + 1];
            hitW = hitRects[(rectIndex<<2) + 2];
            hitH = hitRects[(rectIndex<<2) + 3];
            hitX = mirrored? (posX - (hx + hitW)) : (posX + hx);
        }
    }

    void resetTicks() {
        frameTicks = 1;
        tickCounter = 1;
    }

    /**
     * Any exception from draw is discarded, and that call then skips its frame advance.
     */
    public void update() {
        try {
            draw(posX, posY);
        } catch (Exception e) {
        }
    }

    /**
     * Hidden sprites still advance their frames, and paused sprites still render.
     */
    public void draw(int x, int y) throws Exception {
        if(frameId < 0) return;
        if (visible)
            animSet.render(x, y, frameId, mirrored);
        if (!paused) {
            advanceFrame();
        }
    }

    /**
     * Outlines every stored rectangle at the given x, y rather than posX/posY, with the same
     * mirroring as loadFrameRects.
     */
    public void drawDebugRects(int x, int y) {
        // Draw hit rects
        for (int i = 0; i < hitCount; i++) {
            short hx = hitRects[i * 4];
            int y2 = y + hitRects[i * 4 + 1];
            short width = hitRects[i * 4 + 2];
            short height = hitRects[i * 4 + 3];

            int x2 = mirrored ? (x - (hx + width)) : (x + hx);

            // Draw a green rectangle for the hit rect
            GameCanvas.graphics.setColor(0x00FF00);
            GameCanvas.graphics.drawRect(x2, y2, width, height);
        }

        // Draw attack rects
        for (int i = 0; i < attackCount; i++) {
            short ax = attackRects[i * 4];
            int ay = y + attackRects[i * 4 + 1];
            short aw = attackRects[i * 4 + 2];
            short ah = attackRects[i * 4 + 3];

            int x2 = mirrored ? (x - (ax + aw)) : (x + ax);

            // Draw a red rectangle for the attack rect
            GameCanvas.graphics.setColor(0xFF0000); // Red color
            GameCanvas.graphics.drawRect(x2, ay, aw, ah);
        }

        // Draw body rects
        for (int i = 0; i < bodyCount; i++) {
            short bx = bodyRects[i * 4];
            int y2 = y + bodyRects[i * 4 + 1];
            short bw = bodyRects[i * 4 + 2];
            short bh = bodyRects[i * 4 + 3];

            int x2 = mirrored ? (x - (bx + bw)) : (x + bx);

            GameCanvas.graphics.setColor(0xFF0000);
            GameCanvas.graphics.drawRect(x2, y2, bw, bh);
        }
    }

    /**
     * With frameTicks 3, a frame is rendered on three calls: tickCounter goes 1 to 2 to 3, and the
     * third call moves to the next frame. Stepping past the last frame pulls frameNo back and sets
     * finished, so the sprite holds its last frame until loopIfFinished or setAnimation.
     * Rectangles are reloaded on every call, so they follow position changes.
     */
    int advanceFrame() {
        if(frameNo >= 0 && frameId >= 0) {
            if(tickCounter >= frameTicks) {
                frameNo++;
                tickCounter = 1;
            } else {
                tickCounter++;
            }
            if(frameNo >= frameCount) {
                frameNo--;
                finished = true;
            }
            frameId = animSet.getValue(animIndex, frameNo);
            frameTicks = (byte)animSet.getFlag(animIndex, frameNo);
            loadFrameRects(frameId, 0);
        } else {
            frameCount = 0;
            frameNo = -1;
            frameId = -1;
            finished = true;
        }
        return(frameId);
    }

    /**
     * A negative frame picks a random frame in [0, frameCount). A frame past the end is clamped to
     * the last frame and marked finished. tickCounter is left as it was.
     */
    int setFrame(int frame) {
        if(frame < 0) frame = GameEngine.randomBelow(frameCount);
        frameNo = frame;
        finished = false;

        if(frameNo >= frameCount) {
            frameNo = frameCount - 1;
            finished = true;
        }
        frameId = animSet.getValue(animIndex, frameNo);
        frameTicks = (byte)animSet.getFlag(animIndex, frameNo);

        loadFrameRects(frameId, 0);
        return(frameId);
    }

    public void loopIfFinished() {
        if(finished && loopable) restartLoop();
    }

    /**
     * frameTicks, tickCounter and the cached rectangles keep the last frame's values until the
     * next advanceFrame reloads them.
     */
    void restartLoop() {
        frameNo = 0;
        frameId = animSet.getValue(animIndex, frameNo);
        finished = false;
    }

    /**
     * type 0 tests own hit against other hit, and 1 tests own attack against other hit. Type 3
     * tests whether own position lies in other's hit, 4 other's position in own hit, 5 other's
     * position in own attack, and 6 own position in other's attack. Any other type returns false.
     * Only this sprite's collidable flag is checked. The loops return on the first match and
     * overwrite the cached rectangle fields of both sprites with the last rectangle tested.
     */
    boolean collides(SpriteAnimator other, int type) {
        if(!collidable) return false;
        switch(type){
            case 0:
                for(int i = 0; i < hitCount; i++) {
                    short hx = hitRects[i * 4];
                    hitY = posY + hitRects[i * 4 + 1];
                    hitW = hitRects[i * 4 + 2];
                    hitH = hitRects[i * 4 + 3];
                    hitX = mirrored ? (posX - (hx + hitW)) : (posX + hx);

                    for(int j = 0; j < other.hitCount; j++) {
                        short oax = other.hitRects[j * 4];
                        other.hitY = other.posY + other.hitRects[j * 4 + 1];
                        other.hitW = other.hitRects[j * 4 + 2];
                        other.hitH = other.hitRects[j * 4 + 3];
                        other.hitX = other.mirrored ? (other.posX - (oax + other.hitW)) : (other.posX + oax);
                        if(GameEngine.isRectOverlap(hitX, hitY, hitW, hitH, other.hitX, other.hitY, other.hitW, other.hitH)) return true;
                    }
                }
                break;

            case 1:
                for(int i = 0; i < attackCount; i++) {
                    short ax = attackRects[i * 4];
                    attackY = posY + attackRects[i * 4 + 1];
                    attackW = attackRects[i * 4 + 2];
                    attackH = attackRects[i * 4 + 3];
                    attackX = mirrored ? (posX - (ax + attackW)) : (posX + ax);
                    for(int j = 0; j < other.hitCount; j++)
                    {
                        short oax = other.hitRects[j * 4];
                        other.hitY = other.posY + other.hitRects[j * 4 + 1];
                        other.hitW = other.hitRects[j * 4 + 2];
                        other.hitH = other.hitRects[j * 4 + 3];
                        other.hitX = other.mirrored ? (other.posX - (oax + other.hitW)) : (other.posX + oax);
                        if(GameEngine.isRectOverlap(attackX, attackY, attackW, attackH, other.hitX, other.hitY, other.hitW, other.hitH)) return true;
                    }
                }
                break;

            case 3:
                for(int i = 0; i < other.hitCount; i++) {
                    short oax = other.hitRects[i * 4];
                    other.hitY = other.posY + other.hitRects[i * 4 + 1];
                    other.hitW = other.hitRects[i * 4 + 2];
                    other.hitH = other.hitRects[i * 4 + 3];
                    other.hitX = other.mirrored ? (other.posX - (oax + other.hitW)) : (other.posX + oax);
                    if(GameEngine.isPointInRect(posX, posY, other.hitX, other.hitY, other.hitW, other.hitH)) return true;
                }
                break;

            case 4:
                for(int i = 0; i < hitCount; i++) {
                    short hx = hitRects[i * 4];
                    hitY = posY + hitRects[i * 4 + 1];
                    hitW = hitRects[i * 4 + 2];
                    hitH = hitRects[i * 4 + 3];
                    hitX = mirrored ? (posX - (hx + hitW)) : (posX + hx);
                    if(GameEngine.isPointInRect(other.posX, other.posY, hitX, hitY, hitW, hitH)) return true;
                }
                break;

            case 5:
                for(int i = 0; i < attackCount; i++) {
                    short ax = attackRects[i * 4];
                    attackY = posY + attackRects[i * 4 + 1];
                    attackW = attackRects[i * 4 + 2];
                    attackH = attackRects[i * 4 + 3];
                    attackX = mirrored ? (posX - (ax + attackW)) : (posX + ax);
                    if(GameEngine.isPointInRect(other.posX, other.posY, attackX, attackY, attackW, attackH)) return true;
                }
                break;

            case 6:
                for(int j = 0; j < other.attackCount; j++)
                {
                    short oax = other.attackRects[j * 4];
                    other.attackY = other.posY + other.attackRects[j * 4 + 1];
                    other.attackW = other.attackRects[j * 4 + 2];
                    other.attackH = other.attackRects[j * 4 + 3];
                    other.attackX = other.mirrored ? (other.posX - (oax + other.attackW)) : (other.posX + oax);
                    if(GameEngine.isPointInRect(posX, posY, other.attackX, other.attackY, other.attackW, other.attackH)) return true;
                }
                break;
        }

        return false;
    }

    /**
     * Cached rectangles keep their old coordinates until refreshRects, setAnimation or an advance
     * reloads them.
     */
    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
