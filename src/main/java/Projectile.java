/**
 * A moving shot or hit spark. Constructors load the sprite, take speed and lifetime from configure
 * by type and variant, and then set a 16.16 fixed-point velocity, either from an angle or by
 * aiming at a point. Each onUpdate adds that velocity and checks for hits. A hit switches to the
 * spark sprite 37 in layer 3 until its animation ends, and leaving the bounds retires the shot to
 * layer 99. lifetime also serves as the damage amount handed to the boss or the hero.
 */
public class Projectile
extends SpriteAnimator
implements Listener {
    int type;
    int variant;
    int fixedX;
    int fixedY;
    int speed;
    int lifetime;
    /**
     * Frame cursor shared by all type 27 shots of variants 0 to 2, so successive shots show
     * successive frames.
     */
    static int shotCounter;

    /**
     * initState loads the sprite before configure, which reads frameCount for type 27 shots;
     * onStart then sets layer 1.
     */
    public Projectile(int type, int variant) {
        this.type = type;
        this.variant = variant;
        this.initState(type, variant);
        this.configure(type, variant);
        this.onStart();
    }

    public Projectile(int type, int variant, int startX, int startY, int angle) {
        this(type, variant);
        this.setVelocity(startX, startY, angle, this.speed);
    }

    public Projectile(int type, int variant, int startX, int startY, int targetX, int targetY) {
        this(type, variant);
        this.aimAt(startX, startY, targetX, targetY, this.speed);
    }

    /**
     * The explicit lifetime and speed override configure's values. With speed 0, as for the
     * enemy's hit sparks, the velocity is zero.
     */
    public Projectile(int type, int variant, int startX, int startY, int angle, int newSpeed, int newLifetime) {
        this(type, variant);
        this.setLifetime(newLifetime);
        this.setVelocity(startX, startY, angle, newSpeed);
    }

    public Projectile(int type, int variant, int startX, int startY, int targetX, int targetY, int newSpeed, int newLifetime) {
        this(type, variant);
        this.setLifetime(newLifetime);
        this.aimAt(startX, startY, targetX, targetY, newSpeed);
    }

    // Positions are kept in 16.16 fixed point.
    public void setVelocity(int startX, int startY, int angle, int newSpeed) {
        // tempZ and tempX get cosFixed and sinFixed of the angle times speed, and onUpdate adds
        // them to the fixed-point position every frame.
        this.posX = startX;
        this.posY = startY;
        this.fixedX = this.posX << 16;
        this.fixedY = this.posY << 16;
        this.tempV = angle;
        this.speed = newSpeed;
        this.tempZ = GameEngine.cosFixed(this.tempV) * this.speed;
        this.tempX = GameEngine.sinFixed(this.tempV) * this.speed;
    }

    /**
     * Uses the same split as an aimed move. With start (0,0), target (0,100), speed 6 and
     * approxHypot returning 100, tempZ is 0 and tempX = (100<<16)*6/100 = 393216, which is 6 px
     * per frame downward. A target on the start point leaves the shot still.
     */
    public void aimAt(int startX, int startY, int targetX, int targetY, int newSpeed) {
        this.posX = startX;
        this.posY = startY;
        this.fixedX = this.posX << 16;
        this.fixedY = this.posY << 16;
        this.speed = newSpeed;
        this.tempX = 0;
        this.tempZ = 0;
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        int distance = GameEngine.approxHypot(dx, dy);
        if (distance != 0) {
            this.tempZ = (dx << 16) * this.speed / distance;
            this.tempX = (dy << 16) * this.speed / distance;
        }
    }

    public void setLifetime(int newLifetime) {
        this.lifetime = newLifetime;
    }

    /**
     * Any type or variant without a case keeps speed and lifetime at 0, as do types 31 to 36
     * entirely, unless a long constructor sets them.
     */
    public void configure(int type, int variant) {
        switch (type) {
            case 27: {
                this.speed = 16;
                switch (variant) {
                    case 0: {
                        this.lifetime = 10;
                        // The modulo cycles through 0 to frameCount-1; with 4 frames, a counter at
                        // 3 wraps to 0. A frameCount of 0 would throw ArithmeticException.
                        shotCounter = (shotCounter + 1) % this.frameCount;
                        this.setFrame(shotCounter);
                        break;
                    }
                    case 1: {
                        this.lifetime = 15;
                        shotCounter = (shotCounter + 1) % this.frameCount;
                        this.setFrame(shotCounter);
                        break;
                    }
                    case 2: {
                        this.lifetime = 20;
                        shotCounter = (shotCounter + 1) % this.frameCount;
                        this.setFrame(shotCounter);
                        break;
                    }
                    case 3: 
                    case 4: {
                        this.lifetime = 15;
                        break;
                    }
                    default: {
                        this.lifetime = 30;
                    }
                }
                return;
            }
            case 28: {
                this.speed = 16;
                switch (variant) {
                    case 0: {
                        this.lifetime = 15;
                        break;
                    }
                    case 1: {
                        this.lifetime = 20;
                        break;
                    }
                    case 2: {
                        this.lifetime = 25;
                        break;
                    }
                    case 3: {
                        // For variant 3, lifetime follows PlayerShip.level: 10 for levels 2 and 3,
                        // 15 for levels 4 and 5, and 0 for any other level.
                        switch (PlayerShip.level) {
                            case 2: 
                            case 3: {
                                this.lifetime = 10;
                                break;
                            }
                            case 4: 
                            case 5: {
                                this.lifetime = 15;
                                break;
                            }
                        }
                    }
                }
                return;
            }
            case 29: {
                this.speed = 12;
                switch (variant) {
                    case 0: {
                        this.lifetime = 15;
                        break;
                    }
                    case 1: {
                        this.lifetime = 20;
                        break;
                    }
                    case 2: {
                        this.lifetime = 25;
                        break;
                    }
                    case 3: {
                        this.lifetime = 10;
                        break;
                    }
                    case 4: {
                        this.lifetime = 15;
                    }
                }
                return;
            }
            case 30: {
                switch (variant) {
                    case 0: {
                        this.speed = 6;
                        this.lifetime = 5;
                        break;
                    }
                    case 1: {
                        this.speed = 8;
                        this.lifetime = 10;
                        break;
                    }
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: {
                        this.speed = 6;
                        this.lifetime = 10;
                        break;
                    }
                    case 7: 
                    case 8: 
                    case 9: 
                    case 10: {
                        this.speed = 8;
                        this.lifetime = 10;
                    }
                }
                return;
            }
        }
    }

    public void initState(int type, int variant) {
        this.load(type, variant);
        switch (type) {
        }
    }

    public void setSpeed(int newSpeed) {
        this.speed = newSpeed;
    }

    public void onUpdate() {
        switch (this.layer) {
            case 3: {
                // The hit animation plays out before the shot is retired.
                if (!this.finished) break;
                this.layer = 99;
                break;
            }
            default: {
                this.fixedX += this.tempZ;
                this.fixedY += this.tempX;
                this.posX = this.fixedX >> 16;
                this.posY = this.fixedY >> 16;
                if (this.checkCollision()) {
                    this.onSelect(3);
                }
                // Shots are retired once isPointInRect reports them outside -30, -30, 300, 300; a
                // shot already retired by a hit is not checked.
                if (this.layer != 99 && !GameEngine.isPointInRect(this.posX, this.posY, -30, -30, 300, 300)) {
                    this.layer = 99;
                }
                // Type 34 plays its animation once, while every other type calls loopIfFinished.
                if (this.startIndex == 34) break;
                this.loopIfFinished();
            }
        }
    }

    public boolean checkCollision() {
        // Types 27 to 29 are hero shots and hit item groups, the boss and its companion;
        // types 30 to 36 are enemy shots and hit the hero.
        switch (this.startIndex) {
            case 27: 
            case 28: 
            case 29: {
                int count = GameEngine.screen.itemGroups.size();
                for (int i = 0; i < count; ++i) {
                    // The first item group whose tryPress accepts the shot consumes it.
                    if (!((ItemGroup)GameEngine.screen.itemGroups.elementAt(i)).tryPress(this)) continue;
                    return true;
                }
                // No boss, or one already in its hit state (3), cannot be damaged.
                if (GameEngine.screen.boss == null || GameEngine.screen.boss.layer == 3) break;
                if (this.collides(GameEngine.screen.boss, 0)) {
                    // Damage equals lifetime; the flag is true for the boss itself and false for
                    // its companion.
                    GameEngine.screen.boss.takeDamage(this.lifetime, true);
                    return true;
                }
                if (GameEngine.screen.boss.companion == null || !this.collides(GameEngine.screen.boss.companion, 0)) break;
                GameEngine.screen.boss.takeDamage(this.lifetime, false);
                return true;
            }
            case 30: 
            case 31: 
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: {
                // While the hero is in layer 22, enemy shots vanish wherever they are, without
                // dealing damage.
                if (GameEngine.screen.hero.layer == 22) {
                    return true;
                }
                if (!this.collides(GameEngine.screen.hero, 0)) break;
                // Whether the shot is consumed follows adjustEnergy's result.
                return GameEngine.screen.hero.adjustEnergy(this.lifetime, false);
            }
        }
        return false;
    }

    public void onFinish() {
        this.update();
    }

    /**
     * Only state 3 swaps to sprite 37; state 99 sets the layer without touching the animation.
     */
    public void onSelect(int state) {
        int animation = 0;
        switch (state) {
            case 3: {
                this.load(37, 0);
                animation = 0;
                break;
            }
        }
        this.setLayer(state);
        if (state != 99) {
            this.setAnimation(animation);
        }
    }

    public void onStart() {
        this.layer = 1;
        // Hero shots copy the hero's facing when they are created.
        switch (this.startIndex) {
            case 27: 
            case 28: 
            case 29: {
                this.mirrored = GameCanvas.hero.mirrored;
                break;
            }
        }
    }
}
