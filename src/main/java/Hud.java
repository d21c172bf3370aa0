/*
 * Builds and draws the bottom-of-screen status panel: a background strip, a six-digit score, a
 * selector with an icon, up to three step icons and two filled bars. layout takes every anchor
 * point from one sprite of animation set 3 by loading its frame's rectangles at offsets 0 to 3 in
 * turn, so the order of those calls decides which fields get which position. draw runs every frame
 * and reads the hero from GameEngine.screen for score, energy and distance. show and resetScore
 * write back to that hero, so it must exist before they are called.
 */
import javax.microedition.lcdui.Graphics;

public class Hud
{
    public Hud()
    {
        this.layout();
    }

    /**
     * Each loadFrameRects call overwrites barSprite's cached hit, attack and body fields, so the
     * values must be copied out before the next offset is loaded.
     */
    public void layout()
    {
        this.barSprite = new SpriteAnimator(3, 0);
        // layout[5] is the screen height (320 from SplashCanvas), so the panel sprite is anchored
        // one pixel above the bottom edge.
        this.barSprite.setPosition(0, GameEngine.layout[5] - 1);
        // The constructor loaded the rectangles while the sprite sat at (0, 0), and cached
        // rectangles are only offset by the position when they are loaded, so they are reloaded
        // after setPosition.
        this.barSprite.refreshRects();

        this.iconSprite = new SpriteAnimator(3, 16);
        this.iconSprite.setPosition(this.barSprite.hitX, this.barSprite.hitY + this.barSprite.hitH);
        this.barX = this.barSprite.attackX;
        // attackW is the full width of the bars, the length drawBars scales them to.
        this.barWidth = this.barSprite.attackW;
        this.barY1 = this.barSprite.attackY;
        this.barH1 = this.barSprite.attackH;
        this.barY2 = this.barSprite.bodyY;
        this.barH2 = this.barSprite.bodyH;

        // Offset 1 selects the frame's second hit rectangle, and its centre becomes the selector
        // position.
        this.barSprite.loadFrameRects(this.barSprite.frameId, 1);
        this.selectorSprite = new SpriteAnimator(3, 13);
        this.selectorSprite.setPosition(this.barSprite.hitX + (this.barSprite.hitW / 2), this.barSprite.hitY + (this.barSprite.hitH / 2));

        // Offset 2 gives the score area; six digits 8 pixels apart span 48 pixels from scoreX.
        this.barSprite.loadFrameRects(this.barSprite.frameId, 2);
        this.digitSprites = new SpriteAnimator[6];
        this.stepSprites = new SpriteAnimator[3];

        this.scoreX = this.barSprite.hitX;
        this.scoreY = this.barSprite.hitY;
        this.scoreW = this.barSprite.hitW;
        this.scoreH = this.barSprite.hitH;
        this.stepCount = 1;
        for(int i = 0; i < 6; i++)
        {
            this.digitSprites[i] = new SpriteAnimator(3, 3);
            this.digitSprites[i].setPosition(this.scoreX + i * 8, this.scoreY);
        }

        // Offset 3 gives the step area; the three step icons sit 7 pixels apart just below it.
        this.barSprite.loadFrameRects(this.barSprite.frameId, 3);
        this.stepX = this.barSprite.hitX;
        this.stepY = this.barSprite.hitY;
        this.stepW = this.barSprite.hitW;
        this.stepH = this.barSprite.hitH;
        for(int j = 0; j < 3; j++)
        {
            this.stepSprites[j] = new SpriteAnimator(3, 2);
            this.stepSprites[j].setPosition(this.stepX + j * 7, this.stepY + this.stepH);
            // Only the first icon starts visible, matching stepCount of 1.
            if(j > 0) this.stepSprites[j].visible = false;
        }
    }

    /**
     * Starts a round: score to zero and one step, with that count (1) also stored as the hero's
     * charges.
     */
    public void show()
    {
        this.resetScore();
        GameEngine.screen.hero.charges = setSteps((byte)1);
        this.stepSprites[1].visible = false;
        this.stepSprites[2].visible = false;
    }

    /**
     * The background is clipped to the bottom 80 pixels, which is y 240 to 320 on the 320-pixel
     * screen. The background is drawn before the hero check, so the strip still appears while no
     * hero is loaded. The full-screen clip is restored afterwards for later drawing.
     */
    public void draw()
    {
        // draw hud background
        GameCanvas.graphics.setClip(0, GameEngine.layout[5] - 80, GameEngine.layout[4], 80);
        GameCanvas.graphics.drawImage(GameEngine.images[30],
                0, GameEngine.layout[5] - 80, Graphics.TOP | Graphics.LEFT);

        // if hero is not loaded, do not draw
        if (GameEngine.screen.hero == null) return;

        updateIcon(); // Update the icon

        drawScore(); // Draw the score

        updateSelector(); // Update the selector

        updateBar(); // Update the hud bar

        updateSteps(); // Update the steps

        drawBars(); // Draw the progress bars

        GameCanvas.graphics.setClip(0, 0, GameEngine.layout[4], GameEngine.layout[5]);
    }

    public void updateBar()
    {
        this.barSprite.update();
    }

    public void updateIcon()
    {
        this.iconSprite.update();
    }

    public void resetScore()
    {
        GameEngine.screen.hero.score = 0;
    }

    /**
     * Fills digits from the right and leaves the unused leading slots at 0. Example: score 1234
     * has length 4, so the loop runs i = 5 down to 2, giving 0,0,1,2,3,4. Digit d shows animation
     * 3 + d, so animations 3 to 12 are the ten digit glyphs.
     */
    public void drawScore()
    {
        int length = String.valueOf(GameEngine.screen.hero.score).length();
        int value = GameEngine.screen.hero.score;
        int[] digits = new int[6];

        for(int i = 5; i >= 6 - length; i--) {
            digits[i] = value % 10;
            value /= 10;
        }

        for(int i = 0; i < digits.length; i++)
        {
            this.digitSprites[i].setAnimation(3 + digits[i]);
            // Restarting a finished animation before the update keeps each digit glyph playing
            // every frame.
            this.digitSprites[i].loopIfFinished();
            this.digitSprites[i].update();
        }
    }

    /**
     * Only values 0 to 2 change the sprites: selector animations 13 to 15 and icon animations 16
     * to 18. Any other value is only stored in selected.
     */
    public void select(int i, int j)
    {
        this.selected = (byte)i;
        int k = 0;
        switch(this.selected)
        {
            case 0:
                this.selectorSprite.setAnimation(13);
                this.iconSprite.setAnimation(16 + k);
                break;

            case 1:
                this.selectorSprite.setAnimation(14);
                this.iconSprite.setAnimation(17 + k);
                break;

            case 2:
                this.selectorSprite.setAnimation(15);
                this.iconSprite.setAnimation(18 + k);
                break;

            default:
                break;
        }
    }

    public void updateSelector()
    {
        this.selectorSprite.update();
    }

    /**
     * The count is capped at 3. A newly shown icon plays animation 1, which updateSteps swaps to
     * animation 2 once it finishes.
     */
    public int addStep()
    {
        if(this.stepCount == 3) return(this.stepCount);
        this.stepCount++;
        this.stepSprites[this.stepCount - 1].visible = true;
        this.stepSprites[this.stepCount - 1].setAnimation(1);
        return(this.stepCount);
    }

    /**
     * Stops at 0 and hides the top icon before the count drops, so stepCount - 1 still indexes
     * that icon.
     */
    public int removeStep()
    {
        if(this.stepCount == 0) return(0);
        this.stepSprites[this.stepCount - 1].visible = false;
        this.stepCount--;
        return(this.stepCount);
    }

    /**
     * Values above 3 are clamped. The first count icons are shown and the rest hidden; a zero or
     * negative count hides all three.
     */
    public int setSteps(byte count)
    {
        if(count > 3) count = 3;
        this.stepCount = count;
        for(byte i = 0; i < 3; i++)
            if(i < count)
                this.stepSprites[i].visible = true;
            else
                this.stepSprites[i].visible = false;

        return(this.stepCount);
    }

    /**
     * Each bar's length is value * barWidth / maximum, multiplied first so integer division keeps
     * precision. Example: barWidth 100 and a value at half its maximum gives 50 pixels. The first
     * bar comes from hero energy and the second from hero distance.
     */
    public void drawBars()
    {
        int health = GameEngine.screen.hero.energy * this.barWidth / PlayerShip.ENERGY_MAX;
        int energy = GameEngine.screen.hero.distance * this.barWidth / PlayerShip.DISTANCE_MAX;

        // Clipping to the bar's length and drawing image 30 shifted up by 160, then by 170, makes
        // the bar graphics stored lower in that image show through only the filled part.
        GameCanvas.graphics.setClip(this.barX, this.barY1, health, 10);
        GameCanvas.graphics.drawImage(GameEngine.images[30],
                this.barX, this.barY1 - 160, Graphics.TOP | Graphics.LEFT);

        GameCanvas.graphics.setClip(this.barX, this.barY2, energy, 5);
        GameCanvas.graphics.drawImage(GameEngine.images[30],
                this.barX, this.barY2 - 170, Graphics.TOP | Graphics.LEFT);

        GameCanvas.graphics.setClip(0, 0, GameEngine.layout[4], GameEngine.layout[5]);
    }

    /**
     * The loop runs over the six digit slots and also nulls the three step slots during its first
     * three passes.
     */
    public void release()
    {
        this.barSprite = null;
        this.iconSprite = null;
        this.selectorSprite = null;
        for(byte i = 0; i < this.digitSprites.length; i++)
        {
            this.digitSprites[i] = null;
            if(i < 3) this.stepSprites[i] = null;
        }
    }

    /**
     * Only the first stepCount icons animate. An icon that finishes animation 1 switches to
     * animation 2, and loopIfFinished then keeps replaying animation 2.
     */
    public void updateSteps()
    {
        for(byte i = 0; i < this.stepCount; i++)
        {
            this.stepSprites[i].update();
            if(this.stepSprites[i].animIndex == 1 && this.stepSprites[i].finished) this.stepSprites[i].setAnimation(2);
            this.stepSprites[i].loopIfFinished();
        }
    }

    public int barH1;
    private SpriteAnimator barSprite;
    private SpriteAnimator iconSprite;
    private SpriteAnimator[] digitSprites;
    private SpriteAnimator selectorSprite;
    private SpriteAnimator[] stepSprites;
    /**
     * Ranges from 0 to 3 through addStep, removeStep and setSteps.
     */
    private byte stepCount;
    private byte selected;
    public int barX;
    public int barWidth;
    public int barY1;
    public int barY2;
    public int barH2;
    public int stepX;
    public int stepY;
    public int stepW;
    public int stepH;
    public int scoreX;
    public int scoreY;
    public int scoreW;
    public int scoreH;
}
