/**
 * Moves one enemy along a scripted route of waypoints in 16.16 fixed point, fires shots, trades
 * damage with the hero and, on death, awards score and may drop a pickup. Each frame onUpdate
 * dispatches on the layer: 4 fires once the attack animation ends, 3 finishes dying, and other
 * live layers call act. In mode 0, act steps toward the target and, on arrival, runs that
 * waypoint's command through applyMode. Instant commands call advanceWaypoint to head for the next
 * waypoint, while others switch to waiting, free motion or a new route. A route must be set before
 * setOffsets runs, and layer 99 marks the enemy as done.
 */
public class Enemy
extends SpriteAnimator
implements Listener {
    /**
     * Position in 16.16 fixed point; posX and posY are rewritten from it after each step, so
     * sub-pixel motion accumulates across frames.
     */
    int fixedX;
    int fixedY;
    /**
     * Waypoint script being followed; release sets it to null, after which any route method throws
     * NullPointerException.
     */
    FrameData route;
    /**
     * Index of the waypoint whose command runs when the current target is reached.
     */
    int waypointIndex;
    /**
     * Point the current move heads for; stepToTarget lands on it exactly, so atTarget can compare
     * with ==.
     */
    int targetX;
    int targetY;
    /**
     * Added to every route coordinate, so a route is laid out relative to the point passed to
     * follow.
     */
    int offsetX;
    int offsetY;
    /**
     * Motion mode set by route commands: 0 moves to a waypoint, 1 waits, 6 moves freely toward a
     * point, and 8 sweeps sideways. act does nothing in any other mode.
     */
    int mode;
    int[] args;
    int health;
    int damage;
    int scoreValue;
    /**
     * Pixels per frame; starts from the stats table, and route commands 10 and 11 overwrite it.
     */
    int speed;
    int cooldown;
    /**
     * Frames left in a mode-1 wait, counted down in onUpdate.
     */
    int waitTimer;
    /**
     * Drop selector from the type's upper bits, where 0 means no drop. For example, typeFlags 0x4D
     * gives kind 2 and sprite type 0x0D, and on death it drops pickup variant 1.
     */
    int kind;
    /**
     * Shot pattern used when the attack animation ends: 0 is a single shot, 1 is given the hero
     * position, 2 is a four-way fan and 3 is a five-way fan.
     */
    int actionType;
    /**
     * Lets a mode-6 enemy fire its approach shot only once.
     */
    boolean canRetarget;
    boolean burstHit;
    /**
     * Columns are health, damage, speed and score. For example, type 12 reads row 1 and starts
     * with 40 health, 13 damage, speed 5 and 10 points.
     */
    static short[][] stats = new short[][]{{30, 10, 4, 10}, {40, 13, 5, 10}, {140, 15, 4, 25}, {30, 10, 4, 10}, {40, 13, 5, 10}, {120, 30, 4, 100}, {140, 15, 4, 25}, {300, 20, 5, 25}, {90, 10, 6, 15}, {400, 30, 3, 15}};

    /**
     * Only the low five bits of typeFlags go to the sprite, and the higher bits are read below as
     * the drop kind.
     */
    public Enemy(int typeFlags, int variant, int x, int y) {
        super(typeFlags & 0x1F, variant);
        this.waypointIndex = 0;
        this.args = new int[4];
        this.canRetarget = true;
        this.burstHit = false;
        this.setPosition(x, y);
        // Upper bits of the type select the drop spawned on death.
        this.kind = typeFlags < 32 ? 0 : (typeFlags & 0x20) != 0 ? 1 : ((typeFlags & 0x40) != 0 ? 2 : ((typeFlags & 0x80) != 0 ? 3 : 0));
        // onStart copies posX and posY into fixed point, so it must come after setPosition.
        this.onStart();
    }

    public void release() {
        this.route = null;
    }

    /**
     * Rows are indexed by startIndex minus 11, so any startIndex outside 11 to 20 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void onStart() {
        this.fixedX = this.posX << 16;
        this.fixedY = this.posY << 16;
        this.health = stats[this.startIndex - 11][0];
        this.damage = stats[this.startIndex - 11][1];
        this.speed = stats[this.startIndex - 11][2];
        this.scoreValue = stats[this.startIndex - 11][3];
    }

    /**
     * Enters a layer state and picks its animation. State 1 (normal) uses animation 1 for types 14
     * and 20, state 3 (dying) switches to sprite 37, state 4 (attacking) uses animation 1 for
     * types 14, 17 and 20, state 8 uses animation 2, and state 99 only sets the layer.
     */
    public void onSelect(int state) {
        int animation = 0;
        switch (state) {
            case 1: {
                switch (this.startIndex) {
                    case 14: 
                    case 20: {
                        animation = 1;
                    }
                }
                break;
            }
            case 3: {
                this.load(37, 0);
                animation = 1;
                break;
            }
            case 4: {
                switch (this.startIndex) {
                    case 14: 
                    case 17: 
                    case 20: {
                        animation = 1;
                    }
                }
                break;
            }
            case 8: {
                animation = 2;
            }
        }
        this.setLayer(state);
        if (state != 99) {
            this.setAnimation(animation);
        }
    }

    public void onUpdate() {
        this.cooldown = Math.max(0, this.cooldown - 1);
        if (this.waitTimer > 0) {
            --this.waitTimer;
        }
        switch (this.layer) {
            case 3: {
                // Waits for the death animation to end before dropping the pickup, retiring the
                // enemy and crediting scoreValue.
                if (!this.finished) break;
                if (this.kind > 0) {
                    // kind 1 to 3 becomes pickup variant 0 to 2; there is one static pickup slot,
                    // so a new drop replaces any earlier one.
                    GameCanvas.pickup = new SpriteAnimator(39, this.kind - 1);
                    GameCanvas.pickup.setPosition(this.posX, this.posY);
                    GameCanvas.pickup.tempY = 1;
                }
                this.layer = 99;
                GameCanvas.hero.addScore(this.scoreValue, true);
                break;
            }
            case 4: {
                if (this.finished) {
                    // Every pattern uses shot type 30; for patterns 0 and 1, type 12 gets variant
                    // 0 and every other type gets variant 1.
                    int shotType = 30;
                    switch (this.actionType) {
                        case 0: {
                            int shotVariant = this.startIndex == 12 ? 0 : 1;
                            GameEngine.screen.addRect(shotType, shotVariant, this.posX, this.posY, 180);
                            break;
                        }
                        case 1: {
                            int shotVariant = this.startIndex == 12 ? 0 : 1;
                            int fromX = this.posX;
                            int fromY = this.posY;
                            int heroX = GameCanvas.hero.posX;
                            int heroY = GameCanvas.hero.posY;
                            GameEngine.screen.addTextLabel(shotType, shotVariant, fromX, fromY, heroX, heroY);
                            break;
                        }
                        case 2: {
                            // The four values 135, 165, 195 and 225 sit around the single shot's
                            // 180. Types 18, 13 and 17 differ only in shot variants, and any other
                            // type fires nothing here.
                            if (this.startIndex == 18) {
                                GameEngine.screen.addRect(shotType, 0, this.posX, this.posY, 135);
                                GameEngine.screen.addRect(shotType, 0, this.posX, this.posY, 165);
                                GameEngine.screen.addRect(shotType, 0, this.posX, this.posY, 195);
                                GameEngine.screen.addRect(shotType, 0, this.posX, this.posY, 225);
                                break;
                            }
                            if (this.startIndex == 13) {
                                GameEngine.screen.addRect(shotType, 2, this.posX, this.posY, 135);
                                GameEngine.screen.addRect(shotType, 3, this.posX, this.posY, 165);
                                GameEngine.screen.addRect(shotType, 5, this.posX, this.posY, 195);
                                GameEngine.screen.addRect(shotType, 6, this.posX, this.posY, 225);
                                break;
                            }
                            if (this.startIndex != 17) break;
                            for (int i = 0; i < 4; ++i) {
                                GameEngine.screen.addRect(shotType, 7 + i, this.posX, this.posY, 135 + i * 30);
                            }
                            break;
                        }
                        case 3: {
                            // Five values 23 apart: 135, 158, 181, 204 and 227. Only types 18 and
                            // 13 fire this pattern.
                            if (this.startIndex == 18) {
                                for (int i = 0; i < 5; ++i) {
                                    GameEngine.screen.addRect(shotType, 0, this.posX, this.posY, 135 + i * 23);
                                }
                                break;
                            }
                            if (this.startIndex != 13) break;
                            for (int i = 0; i < 5; ++i) {
                                GameEngine.screen.addRect(shotType, 2 + i, this.posX, this.posY, 135 + i * 23);
                            }
                        }
                    }
                    // Returning to state 1 matters: otherwise the layer would stay 4 with its
                    // animation finished, and the shot would repeat every frame.
                    this.onSelect(1);
                }
                // Layer 4 skips act, so the enemy holds still while attacking but still trades
                // hits with the hero.
                this.attackNearby();
                break;
            }
            case 8: {
                // Layer 8 falls through into default whether or not its animation ended, so the
                // enemy keeps moving and fighting in that frame.
                if (this.finished) {
                    this.onSelect(1);
                }
            }
            default: {
                this.act();
                this.attackNearby();
                if (!this.finished) break;
                // Animations in the remaining states restart when they end.
                this.restartLoop();
                break;
            }
            case 99: {
                break;
            }
        }
    }

    public void onFinish() {
        this.update();
    }

    /**
     * Lays out a route with its coordinates offset from baseX and baseY, and runs its first
     * command at once.
     */
    public void follow(FrameData frameData, int baseX, int baseY) {
        this.setRoute(frameData);
        this.setOffsets(baseX, baseY);
    }

    public void setRoute(FrameData frameData) {
        this.route = frameData;
    }

    public void setOffsets(int baseX, int baseY) {
        this.offsetX = baseX;
        this.offsetY = baseY;
        this.waypointIndex = 0;
        // Waypoint 0's command runs immediately. If it is a move command, the enemy heads straight
        // for waypoint 1.
        this.mode = this.applyMode(this.waypointIndex);
    }

    /**
     * On the last waypoint the enemy is retired to layer 99 and false is returned. Otherwise it
     * heads for the next waypoint in mode 0, and that waypoint's command runs on arrival.
     */
    public boolean advanceWaypoint() {
        if (this.route.isLastFrame(this.waypointIndex)) {
            this.layer = 99;
            return false;
        }
        ++this.waypointIndex;
        this.moveTo(this.waypointX(this.waypointIndex), this.waypointY(this.waypointIndex));
        this.mode = 0;
        return true;
    }

    /**
     * Splits speed along the line to the target as 16.16 steps, with tempZ for x and tempX for y.
     * With dx 30, dy 40, approxHypot giving 50 and speed 4, tempZ = (30<<16)*4/50 = 157286 (about
     * 2.4 px) and tempX = 209715 (3.2 px). A zero distance leaves both at 0, and (dx<<16)*speed
     * stays within int range while |dx|·speed is below 32768.
     */
    public void moveTo(int x, int y) {
        this.tempX = 0;
        this.tempZ = 0;
        this.targetX = x;
        this.targetY = y;
        int dx = this.targetX - this.posX;
        int dy = this.targetY - this.posY;
        int distance = GameEngine.approxHypot(dx, dy);
        if (distance != 0) {
            this.tempZ = (dx << 16) * this.speed / distance;
            this.tempX = (dy << 16) * this.speed / distance;
        }
    }

    /**
     * Runs the command of waypoint index and returns the mode it leaves. Commands that advance
     * return 0, because advanceWaypoint resets the mode.
     */
    public int applyMode(int index) {
        this.mode = this.route.getCommand(index);
        // Unused arguments read as -1. The four slots limit a waypoint to four arguments; more
        // would throw.
        this.args[0] = this.args[1] = this.args[2] = this.args[3] = -1;
        int count = this.route.getArgCount(index);
        for (int i = 0; i < count; ++i) {
            this.args[i] = this.route.getArg(index, i);
        }
        switch (this.mode) {
            case 1: {
                this.waitTimer = this.args[0];
                break;
            }
            case 3: {
                // Sets facing from args[0], then falls through to advance like commands 0 and 2.
                this.mirrored = this.args[0] != 0;
            }
            case 0: 
            case 2: {
                this.advanceWaypoint();
                break;
            }
            case 4: {
                // The shot fires when the attack animation ends in onUpdate; until it returns to
                // state 1, the enemy does not move toward the next waypoint.
                this.actionType = this.args[0];
                this.onSelect(4);
                this.advanceWaypoint();
                break;
            }
            case 5: {
                this.onSelect(this.args[0]);
                this.advanceWaypoint();
                break;
            }
            case 11: {
                this.speed = this.args[0];
                this.advanceWaypoint();
                break;
            }
            case 10: {
                this.speed = this.args[0];
                this.advanceWaypoint();
                break;
            }
            case 9: {
                // Chooses between two routes by the hero's height: args[0] when hero posY is below
                // 120, otherwise args[1]. The new route is offset from the current position, so it
                // continues from here.
                if (GameCanvas.hero.posY < 120) {
                    this.follow(GameEngine.records[this.args[0]], this.posX, this.posY);
                    break;
                }
                this.follow(GameEngine.records[this.args[1]], this.posX, this.posY);
                break;
            }
            case 8: {
                this.startSweep(this.args[0]);
                break;
            }
            case 6: {
                this.startMove(this.args[0], this.args[1]);
                break;
            }
            case 12: {
                // Aims at where the hero is now; mode 6 does not stop at the target, so the enemy
                // keeps this heading past it.
                int heroX = GameCanvas.hero.posX;
                int heroY = GameCanvas.hero.posY;
                this.startMove(heroX, heroY);
            }
        }
        return this.mode;
    }

    public void act() {
        switch (this.mode) {
            case 0: {
                this.stepToTarget();
                // Equality works because stepToTarget lands exactly on the target; the reached
                // waypoint's command then runs.
                if (!this.atTarget(this.posX, this.posY)) break;
                this.mode = this.applyMode(this.waypointIndex);
                break;
            }
            case 1: {
                if (this.waitTimer > 0) break;
                this.advanceWaypoint();
                break;
            }
            case 6: {
                this.stepMotion();
                int dx = this.posX - GameCanvas.hero.posX;
                int ownY = this.posY;
                int heroY = GameCanvas.hero.posY;
                // Coming within about 128 of the hero switches to the hero-position pattern, once
                // per enemy.
                if (GameEngine.approxHypot(dx, ownY - heroY) < 128 && this.canRetarget) {
                    this.actionType = 1;
                    this.onSelect(4);
                    this.canRetarget = false;
                }
                // Mode 6 and mode 8 enemies are retired once isPointInRect reports them outside 0,
                // 0, 250, 250.
                if (GameEngine.isPointInRect(this.posX, this.posY, 0, 0, 250, 250)) break;
                this.layer = 99;
                break;
            }
            case 8: {
                this.stepMotion();
                if (GameEngine.isPointInRect(this.posX, this.posY, 0, 0, 250, 250)) break;
                this.layer = 99;
            }
        }
    }

    public void startMove(int x, int y) {
        this.moveTo(x, y);
        this.mode = 6;
        this.onSelect(1);
    }

    public void startSweep(int direction) {
        // The target lies 10 past the left edge or 10 past layout[5]. Direction 0 moves left at
        // speed pixels per frame and any other value moves right; unary minus binds before the
        // shift, so the left step equals -(speed<<16).
        this.targetX = direction == 0 ? -10 : GameEngine.layout[5] + 10;
        this.targetY = this.posY;
        this.tempZ = direction == 0 ? -this.speed << 16 : this.speed << 16;
        this.tempX = 0;
        this.mode = 8;
        this.onSelect(1);
    }

    public boolean atTarget(int x, int y) {
        return x == this.targetX && y == this.targetY;
    }

    /**
     * Lands exactly on the target when it is closer than one step, instead of overshooting;
     * otherwise it adds one fixed-point step.
     */
    public void stepToTarget() {
        if (this.mode == 99) {
            this.fixedX += this.tempZ;
            this.fixedY += this.tempX;
            this.posX = this.fixedX >> 16;
            this.posY = this.fixedY >> 16;
        } else if (this.distanceTo(this.targetX, this.targetY) < this.speed) {
            this.fixedX = this.targetX << 16;
            this.fixedY = this.targetY << 16;
            this.posX = this.targetX;
            this.posY = this.targetY;
        } else {
            this.fixedX += this.tempZ;
            this.fixedY += this.tempX;
            this.posX = this.fixedX >> 16;
            this.posY = this.fixedY >> 16;
        }
    }

    /**
     * Unlike stepToTarget, this never stops at the target; modes 6 and 8 rely on the bounds check
     * in act to end the motion.
     */
    public void stepMotion() {
        this.fixedX += this.tempZ;
        this.fixedY += this.tempX;
        this.posX = this.fixedX >> 16;
        this.posY = this.fixedY >> 16;
    }

    /**
     * Resolves hits by the hero's layer. In layer 21, bullets[0] can hurt the enemy and contact
     * hurts the hero. In layer 22, the hero's attack hurts the enemy with no contact damage. In
     * any other layer, only contact damage applies.
     */
    public void attackNearby() {
        if (GameCanvas.hero.layer == 21) {
            switch (GameCanvas.hero.variant) {
                case 1: {
                    if (!this.collides(GameCanvas.hero.bullets[0], 0)) break;
                    // The hit spark sits at the enemy's x and the beam's y, jittered by
                    // randomInt(6), and is built with speed 0, so it stays put.
                    int hitX = this.posX + GameEngine.randomInt(6);
                    int hitY = GameCanvas.hero.bullets[0].posY + GameEngine.randomInt(6);
                    Projectile projectile = new Projectile(37, 0, hitX, hitY, 0, 0, 0);
                    projectile.onSelect(3);
                    GameEngine.screen.projectiles.addElement(projectile);
                    this.reduceHealth(20);
                    break;
                }
            }
            if (this.collides(GameCanvas.hero, 0)) {
                GameCanvas.hero.adjustEnergy(this.damage, false);
            }
        } else {
            if (GameCanvas.hero.layer == 22) {
                switch (GameCanvas.hero.variant) {
                    case 0: {
                        // A burst hits each enemy once; burstHit stays set until the enemy is no
                        // longer touching the hero in a normal state.
                        if (!this.burstHit) {
                            int dx = GameCanvas.hero.posX - this.posX;
                            int distance = GameEngine.approxHypot(dx, GameCanvas.hero.posY - this.posY);
                            if (distance < GameCanvas.hero.burstRadius) {
                                this.reduceHealth(300);
                                this.burstHit = true;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Deals 20 every frame while attackTimer is above 5, with no contact test.
                        if (GameCanvas.hero.attackTimer <= 5) break;
                        this.reduceHealth(20);
                    }
                }
            } else {
                if (this.collides(GameCanvas.hero, 0)) {
                    GameCanvas.hero.adjustEnergy(this.damage, false);
                } else {
                    this.burstHit = false;
                }
            }
        }
    }

    public int waypointX(int index) {
        return this.route.getX(index) + this.offsetX;
    }

    public int waypointY(int index) {
        return this.route.getY(index) + this.offsetY;
    }

    public int distanceTo(int x, int y) {
        return GameEngine.approxHypot(x - this.posX, y - this.posY);
    }

    public void reduceHealth(int amount) {
        // Type 16 takes no damage while the guide is on.
        if (this.startIndex == 16 && GameEngine.screen.guideOn) {
            return;
        }
        // Health is clamped at 0, and reaching 0 starts dying state 3, whose end in onUpdate pays
        // out the score.
        this.health = Math.max(0, this.health - amount);
        if (this.health == 0) {
            this.onSelect(3);
        }
    }
}
