/*
 * Runs the boss enemies selected by startIndex 21 to 26. onStart sets each boss's stats and places
 * it in layer 10. Each onUpdate call then dispatches to that level's updateBossNN state machine,
 * which is keyed on the inherited layer, on subState and on a shared timer that setPhase usually
 * resets. Shots a boss owns sit in bullets, children, effect, companion and subUnits; onUpdate
 * advances them and tests them against the hero, and onFinish calls update on each. checkHits
 * applies hero attacks through takeDamage; levels 24 to 26 call retreat below a hit-point mark,
 * and zero hit points leads through layer 3 and spawnWave(1) to layer 99 and the score.
 */
import java.util.Vector;

/** Implements all boss enemies. */

public class Boss extends SpriteAnimator implements Listener {
    
    /**
     * Integer constants 0 through 12 in order; STATE_EIGHT is the timer case that ends level 26's
     * charged cross attack in updateBoss26.
     */
    static final int STATE_ZERO = 0;
    static final int STATE_ONE = 1;
    static final int STATE_TWO = 2;
    static final int STATE_THREE = 3;
    static final int STATE_FOUR = 4;
    static final int STATE_FIVE = 5;
    static final int STATE_SIX = 6;
    static final int STATE_SEVEN = 7;
    static final int STATE_EIGHT = 8;
    static final int STATE_NINE = 9;
    static final int STATE_TEN = 10;
    static final int STATE_ELEVEN = 11;
    static final int STATE_TWELVE = 12;

    // Health state
    int hitPoints;

    /**
     * Step within the current layer. setPhase writes it only when its advance flag is true, so
     * moving to layer 0 or 1 with advance false keeps the step, and layer 0 code reads it to
     * decide what to wait for. For example, level 21 counts to 10 in layer 0 after substate 2 or 4
     * before choosing substate 3.
     */
    int subState;

    /**
     * Movement mode read in layer 1: 1 follows the hero's posY through followPlayer and 2 bounces
     * through bobVertically. Level 22's substate 6 instead sets it to 1 or 2 when posY reaches 120
     * from above or below, and clears it afterwards.
     */
    int movePhase;

    /**
     * Points given to hero.addScore once spawnWave(1) reaches timer 50 of the defeat sequence.
     */
    int scoreValue;

    /**
     * Per-step counter shared by every state. setPhase clears it when resetTimer is true, and
     * several steps use it as a small phase index; level 26 substate 1, for example, sweeps one
     * way while it is 0 and back while it is 1.
     */
    int timer;

    /**
     * In bobVertically, 1 lowers posY by tempY and 2 raises it, flipping at the bounds;
     * patrolRectangle uses the same field as a target index 0 to 3.
     */
    int verticalDir;

    /**
     * Starting hit points, copied in onStart. Levels 22 and 23 compare hitPoints against six
     * tenths of it, e.g. 3000 gives 1800 for level 22.
     */
    int maxHitPoints;

    /**
     * Set only by retreat. Levels 24 to 26 then switch to their second set of attacks, and
     * onSelect chooses other animations.
     */
    boolean fleeing;

    /**
     * Contact damage passed to checkHits for this boss and its companion, and charged to the hero
     * through adjustEnergy on body contact.
     */
    int attackPower;

    /**
     * Small repeat counter with per-level meaning. Level 23 counts dive rounds, level 25 marks
     * that a ram leads to substate 12, and level 26 counts fan rounds and gives the bullets slot
     * in substate 8. runPattern and spawnWave(4) also use it as a tick counter or toggle.
     */
    byte cycleCount;

    /**
     * Hit reaction flag: 0 idle, and 1 once a hit lands outside layer 2. Levels 24 and 26 raise it
     * to 2 when the current animation finishes and then consume it by switching to layer 2. Level
     * 25's substate 4 reuses it as its sweep direction.
     */
    byte hitState;

    /**
     * Second Boss moved and drawn with this one. Level 22 creates one for its split attack, and
     * level 25 keeps one pinned at (posX + 20, posY + 32). onUpdate and onFinish forward calls to
     * it when it is non-null.
     */
    Boss companion = null;

    /**
     * Level 26 saves animIndex here before the layer 2 hit reaction. onSelect maps it to the
     * reaction animation, and setAnimation restores it when layer 4 resumes.
     */
    int queuedAttack;

    // Level 23 shot slots: [slot][0] counts uses, [slot][1] is the Y position; row 5 holds the last picked slot
    int[][] slotTable;

    /**
     * Fixed-size shot array whose entries may be null. onUpdate charges the hero
     * bullets[i].lifetime on contact. Level 24 holds one charge shot, level 25 two travelling
     * shots and level 26 three shots created at the hero's x.
     */
    Projectile[] bullets;

    /**
     * Vector of Projectile shots that each level walks itself, removing entries that are null or
     * in layer 99. Levels 24 and 25 create it in onStart; level 26 creates it on first use in
     * substate 5.
     */
    Vector children;

    /**
     * Sprites that spawnWave scatters around the boss during defeat and retreat sequences. Each
     * entry is placed again when its animation finishes.
     */
    SpriteAnimator[] subUnits;

    /**
     * Single extra Projectile used by level 25 while fleeing. Attacks wait for its finished flag,
     * fire from near it, and then clear it.
     */
    Projectile effect;

    /**
     * Keeps a hero burst from damaging more than once. It is set when a burst lands and cleared
     * only when checkHits finds the hero in neither layer 21 nor 22 and not touching the boss.
     */
    boolean spawned = false;

    /**
     * Passes startIndex and sheet to SpriteAnimator first, since onStart reads startIndex, which
     * this class never assigns itself.
     */
    public Boss(int startIndex, int sheet) {
        super(startIndex, sheet);
        onStart();
    }

    /**
     * Loads the level's speed (tempY), score, hit points, start position and contact damage; any
     * other startIndex keeps zero stats. Every boss then starts 32 further right in layer 10,
     * whose update code lowers posX by tempY until a per-level x. Level 21 goes 224, 221, 218,
     * 215, 212, 209, 206 and stops at 206.
     */
    public void onStart() {
        switch (startIndex) {
        case 21:
            tempY = 3;
            scoreValue = 500;
            hitPoints = 2000;
            posX = 192;
            posY = 88;
            attackPower = 20;
            break;
        case 22:
            tempY = 6;
            scoreValue = 1000;
            hitPoints = 3000;
            posX = 210;
            posY = 88;
            attackPower = 25;
            break;
        case 23:
            tempY = 8;
            scoreValue = 2000;
            hitPoints = 4500;
            posX = 208;
            posY = 88;
            attackPower = 20;
            break;
        case 24:
            tempY = 5;
            scoreValue = 3000;
            hitPoints = 9500;
            posX = 210;
            posY = 88;
            attackPower = 25;
            // Levels 24 and 25 need children from the start, because their update code walks it on
            // every call and their attacks add to it.
            children = new Vector();
            break;
        case 25:
            tempY = 4;
            scoreValue = 4000;
            hitPoints = 10500;
            children = new Vector();
            posX = 256;
            posY = 60;
            attackPower = 30;
            break;
        case 26:
            tempY = 5;
            scoreValue = 5000;
            hitPoints = 12500;
            posX = 220;
            posY = 88;
            attackPower = 30;
            break;
        }
        posX += 32;
        // Captured after the switch so that the six-tenths checks in levels 22 and 23 use the full
        // starting value.
        maxHitPoints = hitPoints;
        onSelect(10);
    }

    /**
     * Switches to newLayer and chooses the animation from the level, the new layer and the state
     * fields; anything unmatched plays animation 0. Because it reads subState, callers such as
     * setPhase must store the new subState first. Layer 99 sets the layer but no animation.
     */
    public void onSelect(int newLayer) {
        int anim = 0;
        switch (startIndex) {
        // Level 21 only varies the animation in layer 4, where the attack substate chooses it.
        case 21:
            switch (newLayer) {
            case 4:
                switch (subState) {
                case 0:
                    anim = 0;
                    break;
                case 1:
                case 2:
                case 4:
                    anim = 2;
                    break;
                case 3:
                case 5:
                    anim = 1;
                    break;
                }
                break;
            }
            break;
        case 22:
            switch(newLayer) {
            case 4:
                switch(subState) {
                    case 1:
                        anim = 3;
                        break;
                    case 2:
                    case 7:
                    case 9:
                        anim = 1;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        anim = 2;
                        break;
                    case 8:
                        anim = 4;
                        break;
                    case 10:
                        anim = 5;
                        break;
                    case 11:
                        anim = 6;
                        break;
                }
                break;
            }
            break;            

        case 23:
            switch(newLayer) {
            case 4:
                switch (subState) {
                case 1:
                case 2:
                case 3:
                case 5:
                    anim = 1;
                    break;
                case 6:
                    anim = 3;
                    break;
                case 7:
                    anim = 2;
                    break;
                }
                break;
            }
            break;
        case 24:
            // Level 24 ignores newLayer. Substate 5 plays 4; fleeing overrides that with 2, or 3
            // while a hit is pending (hitState 2); a pending hit before fleeing plays 1.
            if (subState == 5) {
                anim = 4;
            }
            if (fleeing) {
                anim = 2;
                if (hitState == 2) {
                    anim = 3;
                }
            }
            else if (hitState == 2) {
                anim = 1;
            }
            break;
        case 25:
            if (fleeing) {
                anim = 1;
            }
            break;
        case 26:
            // Layer 2 is the hit reaction, chosen from the attack animation saved in queuedAttack;
            // e.g. 5 gives 11, and 6 or 7 give 10. The break leaves the switch before the fleeing
            // check.
            if (newLayer == 2) {
                switch(queuedAttack) {
                case 5:
                    anim = 11;
                    break;
                case 2:
                case 3:
                case 4:
                    anim = 9;
                    break;
                case 6:
                case 7:
                    anim = 10;
                    break;
                case 1:
                case 8:
                    anim = 12;
                    break;
                }
                break;
            }
            else if (fleeing) {
                anim = 1;
            }
            break;
        }
        // setLayer still runs for layer 99 so the boss leaves play; only setAnimation is skipped.
        setLayer(newLayer);
        if (newLayer != 99) {
            setAnimation(anim);
        }
    }

    /**
     * Runs one step. First the level's state machine, then either the defeat sequence in layer 3
     * or the hit checks, then every owned sprite is advanced and bullets are tested against the
     * hero. takeDamage enters layer 3 with timer 0 when hitPoints reach 0.
     */
    public void onUpdate() {
        switch (startIndex) {
        case 21:
            updateBoss21();
            break;
        case 22:
            updateBoss22();
            break;
        case 23:
            updateBoss23();
            break;
        case 24:
            updateBoss24();
            break;
        case 25:
            updateBoss25();
            break;
        case 26:
            updateBoss26();
            break;
        }
        if (layer == 3) {
            // timer is 0 only on the first layer 3 call, because spawnWave(1) sets it to 1. So
            // owned shots and all screen projectiles are dropped once, at the start of the defeat.
            if (timer == 0) {
                if (bullets != null) {
                    bullets = null;
                }
                if (children != null) {
                    if (children.size() > 0) {
                        children.removeAllElements();
                        children = null;
                    }
                }
                if (effect != null) {
                    effect = null;
                }
                if (companion != null) {
                    companion = null;
                }
                if (GameEngine.screen.projectiles != null) {
                    if (GameEngine.screen.projectiles.size() > 0) {
                        GameEngine.screen.projectiles.removeAllElements();
                    }
                }
            }
            // spawnWave(1) advances timer, hides the boss at 40, and at 50 switches to layer 99
            // and awards the score.
            spawnWave(1);
            if (GameEngine.screen.levelMode) {
                // In levelMode, level 23's defeat clears projectiles at timer 10, resets hero.hurt
                // and opens dialog 11.
                if (startIndex == 23) {
                    if (timer == 10) {
                        GameEngine.screen.projectiles.removeAllElements();
                        GameCanvas.hero.hurt = false;
                        GameEngine.screen.showDialog(11, 1);
                    }
                }
            }
        }
        else {
            // Hit checks are skipped in layer 3, so a defeated boss neither takes hits nor hurts
            // the hero on contact. The companion uses the same attackPower.
            checkHits(attackPower);
            if (companion != null) {
                companion.checkHits(attackPower);
            }
        }
        loopIfFinished();
        if (companion != null) {
            companion.loopIfFinished();
        }
        if (effect != null) {
            effect.loopIfFinished();
        }
        if (bullets != null) {
            for(int idx = 0; idx < bullets.length; ++idx) {
                if (bullets[idx] != null) {
                    bullets[idx].loopIfFinished();
                    SpriteAnimator sprite = bullets[idx];
                    // A bullet costs the hero its lifetime value on every update in which it
                    // overlaps; nothing here removes it.
                    if (sprite.collides(GameCanvas.hero, 0)) {
                        GameCanvas.hero.adjustEnergy(bullets[idx].lifetime, false);
                    }
                }
            }
        }
        if (subUnits != null) {
            for(int idx = 0; idx < subUnits.length; ++idx) {
                subUnits[idx].loopIfFinished();
            }
        }
    }

    /**
     * Calls update on the companion, then this boss, then effect, bullets, children and subUnits,
     * skipping null holders. Entries of bullets may be null, but subUnits entries must be set
     * while that array exists.
     */
    public void onFinish() {
        if (companion != null) {
            companion.update();
        }
        update();
        if (effect != null) {
            effect.update();
        }
        if (bullets != null) {
            for(int idx1 = 0; idx1 < bullets.length; ++idx1) {
                if (bullets[idx1] != null) {
                    bullets[idx1].update();
                }
            }
        }
        if (children != null && children.size() > 0) {
            for(int idx1 = 0; idx1 < children.size(); ++idx1) {
                ((SpriteAnimator)children.elementAt(idx1)).update();
            }
        }
        if (subUnits != null) {
            for(int idx1 = 0; idx1 < subUnits.length; ++idx1) {
                subUnits[idx1].update();
            }
        }
    }

    /**
     * Level 21 cycles layer 0 (choose), layer 1 (move for 20 updates), layer 4 (attack) and layer
     * 10 (entry). In layer 4, substate 0 picks an attack from the hero's position. A positive
     * timer left by a fan attack makes layer 0 chain into further volleys instead of moving.
     */
    void updateBoss21() {
        switch (layer) {
        case 0:
            // After substate 3 fires, timer is 1, and layer 0 counts to 4 before the six-shot
            // substate 5.
            if (subState == 3 && timer > 0) {
                ++timer;
                if (timer >= 4) {
                    setPhase(4, true, 5, false);
                }
                break;
            }
            // With no pending chain the boss picks a move: a coin toss chooses following the hero
            // or bouncing, and bouncing picks its first direction with a second toss.
            if ((subState != 2 && subState != 4) || timer <= 0) {
                setPhase(1, false, 0, true);
                if (GameEngine.randomBelow(2) < 1) {
                    movePhase = 1;
                    break;
                }
                movePhase = 2;
                if (GameEngine.randomBelow(2) < 1) {
                    verticalDir = 1;
                    break;
                }
                verticalDir = 2;
                break;
            }
            // Substates 2 and 4 with timer set chain into substate 3 after counting to 10.
            ++timer;
            if (timer >= 10) {
                setPhase(4, true, 3, true);
            }
            break;
        case 1:
            switch (movePhase) {
            case 1:
                followPlayer(32, 216);
                break;
            case 2:
                bobVertically(30, 210);
                break;
            }
            ++timer;
            // After 20 updates of moving, the boss goes to layer 4 substate 0 to choose an attack.
            if (timer >= 20) {
                setPhase(4, true, 0, true);
                movePhase = 0;
            }
            break;
        case 4:
            switch (subState) {
            case 1:
            case 2:
            case 4:
                // Substate 2 chains on a coin toss and substate 4 always does. The twelve shots
                // step by 30 from 0 to 330; onSelect(0) keeps subState so layer 0 knows which step
                // fired.
                if (finished) {
                    if ((subState == 2 && GameEngine.randomBelow(2) < 1) || subState == 4) {
                        timer = 1;
                    }
                    onSelect(0);
                    for (int idx1 = 0; idx1 < 12; ++idx1) {
                        GameEngine.screen.addSpriteLabel(31, idx1, posX, this.posY, idx1 * 30, 6, 25);
                    }
                    break;
                }
                break;
            case 3:
                if (finished) {
                    timer = 1;
                    onSelect(0);
                    for (int idx1 = 0; idx1 < 4; ++idx1) {
                        // Four shots from (posX - 24, posY - 18) at 150, 170, 190 and 210.
                        GameEngine.screen.addSpriteLabel(31, 12, posX - 24, this.posY - 18, 150 + idx1 * 20, 6, 20);
                    }
                }
                break;
            case 5:
                if (finished) {
                    setPhase(0, false, 0, true);
                    for (int idx1 = 0; idx1 < 6; ++idx1) {
                        // Six shots at 130 through 230 in steps of 20, then the boss returns to
                        // layer 0 with substate 5, which leads to movement.
                        GameEngine.screen.addSpriteLabel(31, 12, posX - 24, this.posY - 18, 130 + idx1 * 20, 6, 20);
                    }
                }
                break;
            case 0:
                // The attack follows the hero's place. At or right of the boss gives substate 1,
                // within 8 in posY gives 2, and within 32 gives 3. A farther hero gets 4 only when
                // its posY lies in 0..32 or 144..176; otherwise the boss returns to layer 0 and
                // moves again.
                if (GameCanvas.hero.posX >= posX) {
                    setPhase(4, true, 1, false);
                }
                else {
                    if (Math.abs(GameCanvas.hero.posY - this.posY) <= 8) {
                        setPhase(4, true, 2, true);
                    }
                    else {
                        if (Math.abs(GameCanvas.hero.posY - this.posY) <= 32) {
                            setPhase(4, true, 3, true);
                        }
                        else {
                            if (GameCanvas.hero.posY < 0 || GameCanvas.hero.posY > 32) {
                                if (GameCanvas.hero.posY < 144 || GameCanvas.hero.posY > 176) {
                                    onSelect(0);
                                    break;
                                }
                            }
                            setPhase(4, true, 4, true);
                        }
                    }
                }
                break;
            }
            break;
        case 10:
            // Entry slide: posX drops by tempY per update until it is at most 208, then layer 0
            // starts.
            if (posX <= 208) {
                onSelect(0);
                break;
            }
            posX -= tempY;
            break;
        }
    }

    /**
     * Level 22 always moves after layer 0: it bounces for 20 updates, then substate 0 in layer 4
     * picks an attack from the hero's position and the remaining health. Below 60 percent it can
     * take substate 6, which leads through 7 and 8 to a split into itself and a companion. The two
     * cross the screen in 9 to 11, rejoin, and continue with substate 1.
     */
    void updateBoss22() {
        switch (layer) {
        case 0:
            setPhase(1, false, 0, true);
            if (GameEngine.randomBelow(2) < 1) {
                verticalDir = 1;
                break;
            }
            verticalDir = 2;
            break;
        case 1:
            bobVertically(45, 205);
            ++timer;
            if (timer >= 20) {
                setPhase(4, true, 0, true);
                movePhase = 0;
            }
            break;
        case 4:
            switch (subState) {
            case 1:
                // For 36 updates a pair is emitted on every other update: 18 pairs, 180 apart,
                // turning by 20 each time. Timer 4, for example, gives 40 and 220.
                if (timer < 36) {
                    if (timer % 2 == 0) {
                        GameEngine.screen.addSpriteLabel(32, 1, posX - 2, this.posY - 46, (timer / 2 * 20) % 360, 6, 25);
                        GameEngine.screen.addSpriteLabel(32, 1, posX - 2, this.posY - 36, (180 + timer / 2 * 20) % 360, 6, 25);
                    }
                    ++timer;
                }
                // The step ends only when both the 36 updates and the animation are done.
                if (finished && timer >= 36) {
                    setPhase(0, false, 0, true);
                }
                break;
            case 2:
                if (finished) {
                    setPhase(0, false, 0, false);
                    GameEngine.screen.addSpriteLabel(32, 0, posX - 46, this.posY - 20, 180, 6, 25);
                }
                break;
            case 3:
                // At timer 3, 6 and 9 it fires three shots at 120, 180 and 240.
                if (timer < 9) {
                    ++timer;
                    if (timer % 3 == 0) {
                        for(int idx = 0; idx < 3; ++idx) {
                            GameEngine.screen.addSpriteLabel(32, 1, posX - 2, this.posY - 46, 120 + idx * 60, 7, 20);
                        }
                    }
                }
                if (timer >= 9) {
                    setPhase(0, false, 0, true);
                }
                break;
            case 4:
                // Timer 0 aims four shots at the hero's x and at y offsets -15, -5, 5 and 15.
                // Timer 3 sets subState to 5 without onSelect, keeping the animation, and aims
                // three more at -15, 0 and 15.
                if (timer == 0) {
                    for(int idx = 0; idx < 4; ++idx) {
                        int spawnX = posX - 2;
                        int spawnY = this.posY - 46;
                        int targetX = GameCanvas.hero.posX;
                        GameEngine.screen.addBoxLabel(32, 1, spawnX, spawnY, targetX, GameCanvas.hero.posY - 15 + 10 * idx, 6, 20);
                    }
                }
                if (timer == 3) {
                    subState = 5;
                    for(int idx = 0; idx < 3; ++idx) {
                        int spawnX = posX - 2;
                        int spawnY = this.posY - 46;
                        int targetX = GameCanvas.hero.posX;
                        GameEngine.screen.addBoxLabel(32, 1, spawnX, spawnY, targetX, (GameCanvas.hero.posY - 15) + 15 * idx, 6, 20);
                    }
                }
                ++timer;
                break;
            case 5:
                if (finished) {
                    setPhase(0, false, 0, true);
                }
                break;
            case 6:
                // Moves posY toward 120 by tempY (6), and movePhase records a crossing so the step
                // ends on the update that reaches or passes 120. From 100 it goes 106, 112, 118,
                // 124 and stops; starting at exactly 120 ends at once.
                if (this.posY > 120) {
                    this.posY -= tempY;
                    if (this.posY <= 120) {
                        movePhase = 1;
                    }
                }
                else if (this.posY < 120) {
                    this.posY += tempY;
                    if (this.posY >= 120) {
                        movePhase = 2;
                    }
                }
                if (movePhase != 0 || this.posY == 120) {
                    setPhase(4, true, 7, false);
                    movePhase = 0;
                }
                break;
            case 7:
                if (finished) {
                    // Fires once per finished animation loop: timer 0 and 1 fire and count, and
                    // timer 2 fires a third shot and moves on.
                    if (timer < 2) {
                        ++timer;
                        GameEngine.screen.addSpriteLabel(32, 0, posX - 46, this.posY - 20, 180, 6, 25);
                    }
                    else {
                        GameEngine.screen.addSpriteLabel(32, 0, posX - 46, this.posY - 20, 180, 6, 25);
                        setPhase(4, true, 8, true);
                    }
                }
                break;
            case 8:
                if (finished) {
                    setPhase(4, true, 9, false);
                    // The companion is a second level 22 boss placed 49 above this one and one
                    // frame ahead. This boss drops 69 so the two separate, and both start substate
                    // 9 together.
                    companion = new Boss(22, 4);
                    companion.setPosition(posX, this.posY - 49);
                    companion.setPhase(4, true, 9, false);
                    ++companion.frameNo;
                    this.posY += 69;
                }
                break;
            case 9:
                if (finished) {
                    setPhase(4, true, 10, false);
                    if (companion != null) {
                        companion.setPhase(4, true, 10, false);
                    }
                }
                break;
            case 10:
                // Both halves move left by tempY + 2 (8) until posX is below -50, then jump to 210
                // with timer 1. The else branch counts timer to 10; at timer 10, posX 210 is
                // already at most 214, so the boss moves 69 back up, drops the companion and
                // starts substate 11. companion must be set throughout this step.
                if (posX < -50 && timer == 0) {
                    posX = 210;
                    companion.posX = 210;
                    timer = 1;
                }
                else if (timer <= 0 || timer >= 10) {
                    if (posX <= 214 && timer == 10) {
                        setPhase(4, true, 11, true);
                        this.posY -= 69;
                        companion = null;
                    }
                    else {
                        posX -= tempY + 2;
                        companion.posX -= tempY + 2;
                    }
                }
                else {
                    ++timer;
                }
                break;
            case 11:
                if (finished) {
                    setPhase(4, true, 1, false);
                }
                break;
            case 0:
                // Hero at or right of the boss gives substate 1. At 60 percent health or more, a
                // hero within 32 in posY gets a coin toss between 2 and 3, otherwise between 4 and
                // 3. Below that, values under 4 of 10 give 4 and the rest 6.
                if (GameCanvas.hero.posX >= posX) {
                    subState = 1;
                }
                else if (hitPoints >= maxHitPoints * 6 / 10) {
                    if (Math.abs(GameCanvas.hero.posY - this.posY) <= 32) {
                        if (GameEngine.randomBelow(2) < 1) {
                            subState = 2;
                        }
                        else {
                            subState = 3;
                        }
                    }
                    else if (GameEngine.randomBelow(2) < 1) {
                        subState = 4;
                    }
                    else {
                        subState = 3;
                    }
                }
                else if (GameEngine.randomBelow(10) < 4) {
                    subState = 4;
                }
                else {
                    subState = 6;
                }
                // subState is written directly, so onSelect(4) must follow to load that attack's
                // animation.
                timer = 0;
                onSelect(4);
            }
            break;
        case 10:
            if (posX <= 214) {
                onSelect(0);
                break;
            }
            posX -= tempY;
            break;
        }
    }

    /**
     * Level 23 alternates moves and attacks. Below 60 percent health it runs dives (substates 4 to
     * 6) and a sweep to x 32 (7 and 8). In substate 9 it mirrors itself and the hero and negates
     * tempY, and from then on fires from the other side. Vertical moves use Math.abs(tempY)
     * because tempY is negative after mirroring.
     */
    void updateBoss23() {
        switch (layer) {
        case 0:
            if (subState == 1) {
                ++timer;
                if (timer >= 6) {
                    setPhase(4, true, 2, true);
                }
                break;
            }
            if (subState == 3) {
                // spawnEffect(14) runs at timer 10, 20, 30, 40 and 50, each time firing two slot
                // shots. A mirrored boss then waits until 65 and goes to substate 10; otherwise it
                // goes to substate 0.
                if (timer < 55) {
                    ++timer;
                    if (timer % 10 == 0) {
                        spawnEffect(14);
                    }
                }
                if (timer >= 55) {
                    if (mirrored) {
                        ++timer;
                        if (timer >= 65) {
                            setPhase(4, true, 10, true);
                        }
                    }
                    else {
                        setPhase(4, true, 0, true);
                    }
                }
                break;
            }
            // After the dive rounds, layer 0 substate 7 lowers posY until it is below 48, then
            // shows layer 4 substate 7.
            if (subState == 7) {
                if (this.posY >= 48) {
                    this.posY -= Math.abs(tempY);
                    break;
                }
                onSelect(4);
                break;
            }
            setPhase(1, false, 0, true);
            break;
        case 1:
            followPlayer(42, 216);
            ++timer;
            // A mirrored boss follows movement with substate 1; before mirroring it returns to the
            // choice in substate 0.
            if (timer >= 15) {
                if (mirrored) {
                    setPhase(4, true, 1, true);
                }
                else {
                    setPhase(4, true, 0, true);
                }
                movePhase = 0;
            }
            break;
        case 4:
            switch (subState) {
            case 0:
                // At or above 60 percent (2700 of 4500) a coin toss picks the six-shot burst or
                // the slot barrage; below it the dive sequence starts.
                if (hitPoints >= maxHitPoints * 6 / 10) {
                    if (GameEngine.randomBelow(2) < 1) {
                        subState = 1;
                    }
                    else {
                        subState = 3;
                    }
                }
                else {
                    subState = 4;
                }
                timer = 0;
                onSelect(4);
                break;
            case 1:
                if (finished) {
                    int idx3 = 0;
                    // Mirrored shots use addFlaggedSprite from posX + 27, with directions equal to
                    // 180 minus the unmirrored ones, modulo 360. So 340, 310, 280 pair with 200,
                    // 230, 260, and 70, 40, 10 pair with 110, 140, 170.
                    if (mirrored) {
                        for(idx3 = 0; idx3 < 3; ++idx3) {
                            GameEngine.screen.addFlaggedSprite(33, idx3 + 4, posX + 27, this.posY - 24 + idx3 * 4, 340 - idx3 * 30, 6, 15, true);
                            GameEngine.screen.addFlaggedSprite(33, idx3 + 1, posX + 27, this.posY - 24 - 16 + idx3 * 4, 70 - idx3 * 30, 6, 15, true);
                        }
                    }
                    else {
                        for(idx3 = 0; idx3 < 3; ++idx3) {
                            GameEngine.screen.addSpriteLabel(33, idx3 + 4, posX - 27, this.posY - 24 + idx3 * 4, 200 + idx3 * 30, 6, 15);
                            GameEngine.screen.addSpriteLabel(33, idx3 + 1, posX - 27, this.posY - 24 - 16 + idx3 * 4, 110 + idx3 * 30, 6, 15);
                        }
                    }
                    onSelect(0);
                }
                break;
            case 2:
                if (finished) {
                    // The mirrored branch goes on to substate 10. The other returns to layer 0,
                    // where substate 2 falls through to movement.
                    if (mirrored) {
                        setPhase(4, true, 10, false);
                        GameEngine.screen.addFlaggedSprite(33, 0, posX + 27, this.posY - 24, 0, 6, 15, true);
                        GameEngine.screen.addFlaggedSprite(33, 2, posX + 27, this.posY - 24 - 4, 30, 6, 15, true);
                        GameEngine.screen.addFlaggedSprite(33, 5, posX + 27, this.posY - 24 + 4, 330, 6, 15, true);
                    }
                    else {
                        onSelect(0);
                        GameEngine.screen.addSpriteLabel(33, 0, posX - 27, this.posY - 24, 180, 6, 15);
                        GameEngine.screen.addSpriteLabel(33, 2, posX - 27, this.posY - 24 - 4, 150, 6, 15);
                        GameEngine.screen.addSpriteLabel(33, 5, posX - 27, this.posY - 24 + 4, 210, 6, 15);
                    }
                }
                break;
            case 3:
                if (finished) {
                    setPhase(0, false, 0, true);
                    // Rows 0 to 4 get y 30, 60, 90, 120 and 150 with zero use counts. The table is
                    // rebuilt each time this step finishes, before spawnEffect(14) reads it here
                    // and in layer 0.
                    slotTable = new int[6][2];
                    for(int idx3 = 0; idx3 < 5; ++idx3) {
                        slotTable[idx3][1] = 30 + 30 * idx3;
                    }
                    if (mirrored) {
                        GameEngine.screen.addFlaggedSprite(33, 0, posX - 27, this.posY - 24, 0, 6, 25, true);
                    }
                    else {
                        GameEngine.screen.addSpriteLabel(33, 0, posX - 27, this.posY - 24, 180, 6, 25);
                    }
                    spawnEffect(14);
                }
                break;
            case 4:
                // Moves to y 48 by |tempY| and then shows substate 5; the posY == 48 check covers
                // starting at 48.
                if (this.posY < 48) {
                    this.posY += Math.abs(tempY);
                    if (this.posY >= 48) {
                        setPhase(4, true, 5, false);
                    }
                }
                else if (this.posY > 48) {
                    this.posY -= Math.abs(tempY);
                    if (this.posY <= 48) {
                        setPhase(4, true, 5, false);
                    }
                }
                if (this.posY == 48) {
                    setPhase(4, true, 5, false);
                }
                break;
            case 5:
                if (finished) {
                    // cycleCount counts dive rounds. Substate 6 repeats the dive while it is under
                    // 3 and the hero's posY is at most 208.
                    ++cycleCount;
                    setPhase(4, true, 6, false);
                    spawnEffect(12);
                }
                break;
            case 6:
                // Descends by |tempY| (8) per update for 12 updates, 96 in all, with a double shot
                // at timer 6 and 12.
                this.posY += Math.abs(tempY);
                ++timer;
                if (timer % 6 == 0) {
                    spawnEffect(12);
                }
                if (timer >= 12) {
                    if (GameCanvas.hero.posY <= 208 && cycleCount < 3) {
                        setPhase(4, true, 4, true);
                    }
                    else {
                        setPhase(0, true, 7, true);
                    }
                }
                break;
            case 7:
                if (finished) {
                    setPhase(4, true, 8, false);
                }
                break;
            case 8:
                // While timer is below 36, every fourth update drops a shot at x 10 + 4 * timer,
                // so x 10, 26, and so on up to 138, all at 270. Meanwhile posX falls by tempY / 2
                // (4) until 32; both conditions must hold before substate 9.
                if (timer < 36 && timer % 4 == 0) {
                    spawnEffect(13);
                }
                ++timer;
                if (posX >= 32) {
                    posX -= tempY / 2;
                }
                if (posX <= 32 && timer >= 36) {
                    setPhase(4, true, 9, true);
                }
                break;
            case 9:
                // Waits until the hero leaves layer 21, then clears keys, mirrors the hero and the
                // boss, and negates tempY.
                if (GameCanvas.hero.layer != 21) {
                    GameEngine.screen.clearKeys();
                    GameCanvas.hero.mirror(true);
                    mirrored = true;
                    tempY *= -1;
                    subState = 10;
                }
                break;
            case 10:
                // A coin toss gives either a move followed by substate 1, or the slot barrage.
                if (GameEngine.randomBelow(2) < 1) {
                    setPhase(1, true, 1, false);
                }
                else {
                    setPhase(4, true, 3, false);
                }
                break;
            }
            break;
        case 10:
            if (posX <= 208) {
                onSelect(0);
                break;
            }
            posX -= tempY;
            break;
        }
    }

    /**
     * Level 24 alternates following moves with charge-shot fans (substates 1 and 2) and homing
     * shots (3). Below 5000 hit points, retreat runs layer 11; after that the boss bounces, fires
     * converging pairs (4), carries a charge shot (5) and repeats. A landed hit interrupts layer 4
     * with a one-update layer 2 reaction.
     */
    void updateBoss24() {
        // A hit flagged by checkHits or takeDamage becomes pending only when the current animation
        // finishes, so the reaction waits for the loop to end.
        if (finished && hitState == 1) {
            hitState = 2;
        }
        switch (layer) {
        case 0:
            if (subState == 1) {
                ++timer;
                if (timer >= 6) {
                    setPhase(4, true, 2, true);
                }
                break;
            }
            // Layer 0 waits 40 updates after substates 2 and 5 before the homing step, and 6
            // updates after substate 1 before the second fan.
            if (subState != 2 && subState != 5) {
                if (subState == 4) {
                    bobVertically(30, 218);
                    // While fleeing, the boss bounces until posY reaches or passes 120 in its
                    // current direction. It then creates the charge shot at (posX - 10, posY - 14)
                    // and starts substate 5.
                    if (this.posY == 120 || (verticalDir == 1 && this.posY <= 120) || (verticalDir == 2 && this.posY >= 120)) {
                        bullets = new Projectile[1];
                        bullets[0] = new Projectile(34, 3, posX - 10, this.posY - 14, 0, 0, 30);
                        setPhase(4, true, 5, false);
                    }
                    break;
                }
                if (fleeing) {
                    verticalDir = GameEngine.randomBelow(2) + 1;
                }
                setPhase(1, false, 0, true);
                break;
            }
            ++timer;
            if (timer >= 40) {
                setPhase(4, true, 3, true);
            }
            break;
        case 1:
            // Follows the hero within 54..199 before fleeing and bounces within 30..218 after.
            if (!fleeing) {
                followPlayer(54, 199);
            }
            else {
                bobVertically(30, 218);
            }
            ++timer;
            if (timer >= 20) {
                if (!fleeing) {
                    setPhase(4, true, 0, true);
                }
                else {
                    setPhase(4, true, 4, true);
                }
                movePhase = 0;
            }
            break;
        case 2:
        case 4:
            switch (subState) {
            case 0:
                if (!fleeing) {
                    setPhase(4, true, 1, false);
                }
                break;
            case 1:
                // When the wind-up animation finishes, the charge shot is created once, with timer
                // marking it. fireVolley then waits for that shot's own animation and fires five
                // shots at 140 to 220.
                if (finished && timer == 0) {
                    timer = 1;
                    bullets = new Projectile[1];
                    spawnBullet(0, 34, 0, posX - 27, this.posY - 26);
                }
                fireVolley(5, 140);
                break;
            case 2:
                if (finished && timer == 0) {
                    timer = 1;
                    bullets = new Projectile[1];
                    spawnBullet(0, 34, 0, posX - 27, this.posY - 26);
                }
                // Same as substate 1 with four shots at 150 to 210; layer 0 then waits 40 updates
                // before homing shots.
                fireVolley(4, 150);
                break;
            case 3:
                // Homing shots start 26 above posY normally and 1 above while fleeing, one each at
                // timer 6, 25 and 40. Before fleeing the step ends at 40; while fleeing it runs to
                // 50 and then goes to substate 4.
                int spawnY = 0;
                if (!fleeing) {
                    spawnY = this.posY - 26;
                }
                else {
                    spawnY = this.posY - 1;
                }
                ++timer;
                if (timer == 6 || timer == 25 || timer == 40) {
                    children.addElement(new Projectile(34, 6, posX - 24, spawnY, 180, 4, 20));
                    if (timer == 40 && !fleeing) {
                        setPhase(0, true, 0, true);
                    }
                }
                if (timer >= 50 && fleeing) {
                    setPhase(4, true, 4, true);
                }
                break;
            case 4:
                // Even timers 0 to 12 fire two shots that start at 120 and 240 and move 20 closer
                // per pair until both reach 180; timer 4, for example, gives 160 and 200.
                if (timer % 2 == 0 && timer <= 12) {
                    GameEngine.screen.addSpriteLabel(34, 1, posX - 22, this.posY, 120 + timer / 2 * 20, 6, 25);
                    GameEngine.screen.addSpriteLabel(34, 1, posX - 22, this.posY, 240 - timer / 2 * 20, 6, 25);
                }
                ++timer;
                // After 33 updates verticalDir is set to head toward y 88. Layer 0 keeps substate
                // 4 and bounces until it crosses 120 for the charge.
                if (timer >= 33) {
                    setPhase(0, false, 0, true);
                    if (this.posY < 88) {
                        verticalDir = 2;
                        break;
                    }
                    if (this.posY > 88) {
                        verticalDir = 1;
                    }
                }
                break;
            case 5:
                // The charge shot switches to animation 8 when its first animation ends, and the
                // boss heads toward the hero's posY. From timer 11 it bounces with the shot
                // carried 14 above its posY. Leaving the 50..168 band drops the shot and ends the
                // charge.
                if (timer == 0 && bullets != null && bullets[0].finished) {
                    bullets[0].setAnimation(8);
                    timer = 1;
                    if (this.posY <= GameCanvas.hero.posY) {
                        verticalDir = 2;
                    }
                    else {
                        verticalDir = 1;
                    }
                }
                if (timer > 10) {
                    bobVertically(30, 210);
                    if (bullets != null) {
                        bullets[0].posY = this.posY - 14;
                    }
                }
                if (timer >= 1) {
                    ++timer;
                }
                if (this.posY >= 50 && this.posY <= 168) {
                    break;
                }
                bullets = null;
                onSelect(0);
                break;
            }
            // Layer 2 lasts one update and returns to layer 4 with the same substate and timer;
            // the substate code above still runs during that update. In layer 4 a pending hit
            // switches to layer 2.
            if (layer == 2) {
                onSelect(4);
            }
            else if (hitState == 2) {
                onSelect(2);
                hitState = 0;
            }
            break;
        case 10:
            if (posX <= 204) {
                onSelect(0);
                break;
            }
            posX -= tempY;
            break;
        // Thirty updates of spawnWave(2), then the subunits are dropped, posY is lowered by 18,
        // and the boss returns to layer 0 substate 0.
        case 11:
            spawnWave(2);
            if (timer >= 30) {
                if (subUnits != null) {
                    for(int idx = 0; idx < subUnits.length; ++idx) {
                        subUnits[idx] = null;
                    }
                    subUnits = null;
                }
                this.posY -= 18;
                setPhase(0, true, 0, true);
            }
            break;
        }
        // fleeing stops repeat calls. Since this runs after the switch, the onSelect(11) in
        // retreat replaces whatever layer this update chose.
        if (hitPoints < 5000 && !fleeing) {
            retreat();
        }
        // Homing shots count updates in tempGoto. On the tenth they are aimed at the hero at speed
        // 5 and given animation 7 or 5 depending on whether their posY is below or above the
        // hero's, and onUpdate is skipped on that update. Null or layer 99 entries are removed,
        // and idx steps back so the next entry is not skipped.
        if (children != null && children.size() > 0) {
            Projectile shot = null;
            int size = children.size();
            for(int idx = 0; idx < size; ++idx) {
                shot = (Projectile)children.elementAt(idx);
                if (shot != null && shot.layer != 99) {
                    ++shot.tempGoto;
                    if (shot.tempGoto == 10) {
                        shot.aimAt(shot.posX, shot.posY, GameEngine.screen.hero.posX, GameEngine.screen.hero.posY, 5);
                        if (shot.posY < GameEngine.screen.hero.posY) {
                            shot.setAnimation(7);
                        }
                        else if (shot.posY > GameEngine.screen.hero.posY) {
                            shot.setAnimation(5);
                        }
                    }
                    else {
                        shot.onUpdate();
                    }
                }
                else {
                    children.removeElementAt(idx);
                    shot = null;
                    --idx;
                    size = children.size();
                }
            }
        }
    }

    /**
     * Level 25 flies with a companion pinned at (posX + 20, posY + 32), near which its shots start
     * before it flees. Its attacks are two travelling shots that burst at x 120 (substates 1 and
     * 2), a ram (4), formations of children built by runPattern (5, 8 to 10, 12) and aimed triples
     * (6). Below 5000 hit points retreat runs, the companion is dropped in layer 11, and later
     * shots come from near effect.
     */
    void updateBoss25() {
        switch (layer) {
        case 0:
            // Waits 7 updates after the first travelling shot, then goes to the second.
            if (subState == 1) {
                ++timer;
                if (timer >= 7) {
                    setPhase(4, true, 2, true);
                    if (fleeing) {
                        effect = new Projectile(35, 6, posX - 21, this.posY - 24, 0, 0, 0);
                    }
                }
                break;
            }
            // Before fleeing the boss patrols while waiting 25 updates; while fleeing it waits 35.
            if (subState == 2) {
                ++timer;
                if (!fleeing && companion != null) {
                    patrolRectangle();
                }
                if (!fleeing && timer >= 25) {
                    setPhase(4, true, 3, true);
                    if (companion != null) {
                        companion.setAnimation(2);
                    }
                }
                else if (fleeing && timer >= 35) {
                    setPhase(4, true, 3, true);
                }
                break;
            }
            // Substates 5 and 9 wait 15 updates before the aimed triple, and 6 waits 15 before
            // substate 7; any other substate moves.
            if (subState != 5 && subState != 9) {
                if (subState == 6) {
                    ++timer;
                    if (timer >= 15) {
                        setPhase(4, true, 7, true);
                        if (fleeing) {
                            effect = new Projectile(35, 6, posX - 21, this.posY - 24, 0, 0, 0);
                        }
                    }
                    break;
                }
                setPhase(1, false, 0, true);
                break;
            }
            ++timer;
            if (timer >= 15) {
                setPhase(4, true, 6, true);
                if (fleeing) {
                    effect = new Projectile(35, 6, posX - 21, this.posY - 24, 0, 0, 0);
                }
                if (companion != null) {
                    companion.setAnimation(3);
                }
            }
            break;
        case 1:
            if (!fleeing) {
                patrolRectangle();
            }
            else {
                followPlayer(40, 220);
            }
            ++timer;
            if (timer >= 20) {
                setPhase(4, true, 0, true);
                movePhase = 0;
            }
            break;
        // The companion is dropped at timer 30 and the subunits at 40, then the fleeing boss
        // moves.
        case 11:
            spawnWave(3);
            if (timer >= 30 && companion != null) {
                companion = null;
            }
            if (timer >= 40) {
                if (subUnits != null) {
                    for(int idx = 0; idx < subUnits.length; ++idx) {
                        subUnits[idx] = null;
                    }
                    subUnits = null;
                }
                setPhase(1, true, 0, true);
            }
            break;
        // The companion is created on the first entry update only, with animation 2.
        case 10:
            if (companion == null) {
                companion = new Boss(25, 2);
                companion.setAnimation(2);
            }
            if (posX <= 214) {
                onSelect(0);
                break;
            }
            posX -= tempY;
            break;
        case 4:
            switch (subState) {
            case 0:
                if (!fleeing) {
                    // Before fleeing, the boss first moves posX up by tempY until it reaches 234.
                    if (posX < 234) {
                        posX += tempY;
                    }
                    else {
                        setPhase(4, true, 1, true);
                        if (companion != null) {
                            companion.setAnimation(3);
                        }
                    }
                }
                else {
                    setPhase(4, true, 1, true);
                    effect = new Projectile(35, 6, posX - 21, this.posY - 24, 0, 0, 0);
                }
                break;
            case 1:
                // The two-slot array is made once; substate 1 fills slot 0 and substate 2 fills
                // slot 1.
                if (bullets == null) {
                    bullets = new Projectile[2];
                }
                if (!fleeing) {
                    // Before fleeing, the shot waits for the companion's animation and starts at
                    // (posX - 27, posY + 50). While fleeing it waits for effect and starts at
                    // (posX - 21, posY - 25).
                    if (companion.finished) {
                        spawnBullet(0, 35, 0, posX - 27, this.posY + 50);
                        onSelect(0);
                    }
                }
                else if (effect.finished) {
                    spawnBullet(0, 35, 0, posX - 21, this.posY - 25);
                    onSelect(0);
                    effect = null;
                }
                break;
            case 2:
                if (!fleeing) {
                    if (companion.finished) {
                        spawnBullet(1, 35, 0, posX - 27, this.posY + 50);
                        onSelect(0);
                    }
                }
                else if (effect.finished) {
                    spawnBullet(1, 35, 0, posX - 21, this.posY - 25);
                    onSelect(0);
                    effect = null;
                }
                break;
            case 3:
                if (!fleeing) {
                    // Values below 7 of 10 pick the ram (4) and the rest the formation (5); a
                    // fleeing boss always takes formation 9.
                    if (GameEngine.randomBelow(10) < 7) {
                        setPhase(4, true, 4, true);
                        hitState = 0;
                    }
                    else {
                        setPhase(4, true, 5, true);
                    }
                }
                else {
                    setPhase(4, true, 9, true);
                }
                break;
            case 4:
                // For 20 updates the boss moves so the companion's posY follows the hero while
                // staying within 20..205. It then moves posX down to 50 and back up to 214, with
                // hitState holding the direction (0 down, 1 up).
                if (timer < 20) {
                    if (GameCanvas.hero.posY > companion.posY + Math.abs(tempY) && companion.posY + Math.abs(tempY) <= 205) {
                        this.posY += Math.abs(tempY);
                    }
                    else {
                        if (GameCanvas.hero.posY < companion.posY - Math.abs(tempY) && companion.posY - Math.abs(tempY) >= 20) {
                            this.posY -= Math.abs(tempY);
                        }
                    }
                    ++timer;
                    companion.setAnimation(3);
                }
                else {
                    switch (hitState) {
                    case 0:
                        if (posX > 50) {
                            posX -= tempY;
                        }
                        else {
                            hitState = 1;
                        }
                        break;
                    case 1:
                        if (posX < 214) {
                            posX += tempY;
                        }
                        else {
                            // Substate 5 sets cycleCount to 1 before a ram so that the ram leads
                            // into substate 12; otherwise the boss returns to layer 0.
                            if (cycleCount == 1) {
                                setPhase(4, true, 12, true);
                            }
                            else {
                                setPhase(0, true, 0, true);
                            }
                            hitState = 0;
                            companion.setAnimation(2);
                            cycleCount = 0;
                        }
                        break;
                    }
                }
                break;
            case 5:
                // runPattern(1) is true once the formation's first shot reaches x 5.
                // commandMinions(4) then sets every child to animation 4.
                if (runPattern(1)) {
                    commandMinions(4);
                    if (GameEngine.randomBelow(2) < 1) {
                        setPhase(0, false, 0, true);
                    }
                    else {
                        setPhase(4, true, 4, true);
                        cycleCount = 1;
                    }
                }
                break;
            case 6:
                if (!fleeing && finished) {
                    // Three shots aimed at the hero's x and at y offsets -15, 0 and 15.
                    for(int idx3 = 0; idx3 < 3; ++idx3) {
                        int spawnX = posX - 27;
                        int spawnY = this.posY + 50;
                        int targetX = GameCanvas.hero.posX;
                        GameEngine.screen.addBoxLabel(35, 1, spawnX, spawnY, targetX, GameCanvas.hero.posY - 15 + 15 * idx3, 5, 15);
                    }
                    onSelect(0);
                }
                else if (fleeing && effect != null && effect.finished) {
                    for(int idx3 = 0; idx3 < 3; ++idx3) {
                        int spawnX = posX - 21;
                        int spawnY = this.posY - 25;
                        int targetX = GameCanvas.hero.posX;
                        GameEngine.screen.addBoxLabel(35, 1, spawnX, spawnY, targetX, GameCanvas.hero.posY - 15 + 15 * idx3, 5, 15);
                    }
                    onSelect(0);
                    effect = null;
                }
                break;
            case 7:
                if (!fleeing && finished) {
                    setPhase(4, true, 12, true);
                }
                else if (fleeing && effect != null && effect.finished) {
                    setPhase(4, true, 12, true);
                    effect = null;
                }
                break;
            case 8:
                if (runPattern(2)) {
                    if (companion != null) {
                        companion.setAnimation(2);
                    }
                    setPhase(4, true, 11, true);
                }
                break;
            case 9:
                if (runPattern(1)) {
                    commandMinions(4);
                    setPhase(0, false, 0, true);
                }
                break;
            case 10:
                if (runPattern(3)) {
                    setPhase(4, true, 11, true);
                }
                break;
            case 11:
                ++timer;
                if (timer >= 20) {
                    setPhase(0, true, 0, true);
                }
                break;
            case 12:
                // Timer 0 gives the children animation 3. The next update picks pattern 2 before
                // fleeing or pattern 3 after.
                if (timer == 0) {
                    commandMinions(3);
                    timer = 1;
                }
                else {
                    if (!fleeing) {
                        setPhase(4, true, 8, true);
                    }
                    else {
                        setPhase(4, true, 10, true);
                    }
                    cycleCount = 0;
                }
                break;
            }
            break;
        }
        // The companion is pinned again after the state step so it moves with the boss on every
        // update.
        if (companion != null) {
            companion.posX = posX + 20;
            companion.posY = this.posY + 32;
        }
        if (hitPoints < 5000 && !fleeing) {
            retreat();
        }
        // Travelling shots move left 6 per update while posX is over 120. They then burst into 12
        // shots 30 apart, with slot 1 offset by 15, and the slot is cleared.
        if (bullets != null) {
            for(int idx2 = 0; idx2 < bullets.length; ++idx2) {
                if (bullets[idx2] != null) {
                    if (bullets[idx2].posX > 120) {
                        bullets[idx2].posX -= 6;
                    }
                    else {
                        for(int idx3 = 0; idx3 < 12; ++idx3) {
                            switch (idx2) {
                            case 0:
                                GameEngine.screen.addSpriteLabel(35, 1, bullets[idx2].posX, bullets[idx2].posY, 30 * idx3, 4, 15);
                                break;
                            case 1:
                                GameEngine.screen.addSpriteLabel(35, 1, bullets[idx2].posX, bullets[idx2].posY, 15 + 30 * idx3, 4, 15);
                                break;
                            }
                        }
                        bullets[idx2] = null;
                    }
                }
            }
        }
        if (children != null && children.size() > 0) {
            Projectile shot = null;
            int size = children.size();
            for(int idx1 = 0; idx1 < size; ++idx1) {
                shot = (Projectile)children.elementAt(idx1);
                if (shot != null && shot.layer != 99) {
                    if (shot.collides(GameCanvas.hero, 0)) {
                        GameCanvas.hero.adjustEnergy(shot.lifetime, false);
                    }
                    // Shots outside the 0..250 by 0..260 area are marked for removal. Substates 5
                    // and 9 are exempt, because most formation shots start beyond x 250 and would
                    // be dropped before they enter.
                    if (shot.layer != 99 && subState != 5 && subState != 9 && !GameEngine.isPointInRect(shot.posX, shot.posY, 0, 0, 250, 260)) {
                        shot.layer = 99;
                    }
                    shot.loopIfFinished();
                }
                else {
                    children.removeElementAt(idx1);
                    shot = null;
                    --idx1;
                    size = children.size();
                }
            }
        }
    }

    /**
     * Level 26 moves in layer 1, then in layer 4 sweeps across (substate 1) and picks a cross
     * burst (3), an aimed sequence (4) or fans of homing shots (5). Below 5500 hit points, retreat
     * leads through layer 11 to a spiral (6), shots created at the hero's x (7 and 8) and movement
     * (9). takeDamage only counts hits while animIndex is not 0.
     */
    void updateBoss26() {
        if (finished && hitState == 1) {
            hitState = 2;
        }

        switch (layer) {
        case 0:
            // Layer 0 always starts a bounce in a random direction.
            movePhase = 2;
            verticalDir = GameEngine.randomBelow(2) + 1;
            setPhase(1, false, 0, true);
            break;
        case 1:
            switch (movePhase) {
            case 1:
                followPlayer(42, 204);
                if (timer >= 10) {
                    movePhase = 0;
                }
                break;
            case 2:
                bobVertically(42, 204);
                // Following ends after 10 updates; bouncing ends after 10, or after 20 when
                // fleeing.
                if ((!fleeing && timer >= 10) || (fleeing && timer >= 20)) {
                    movePhase = 0;
                }
                break;
            }
            ++timer;
            if (timer >= 10 && movePhase == 0) {
                if (!fleeing) {
                    setPhase(4, true, 0, true);
                }
                else {
                    // A fleeing boss gives a hero within 16 in posY the aimed sequence (4), and
                    // otherwise the spiral (6).
                    if (Math.abs(GameCanvas.hero.posY - this.posY) <= 16) {
                        setPhase(4, true, 4, true);
                    }
                    else {
                        setPhase(4, true, 6, true);
                    }
                }
            }
            break;
        case 2:
        case 4:
            switch (subState) {
            case 0:
                setPhase(4, true, 1, false);
                break;
            case 1:
                switch (timer) {
                case 0:
                    // Sweeps posX down by tempY + 1 (6) to 40, then back up to 204 before
                    // choosing; timer serves as the direction.
                    if (posX <= 40) {
                        timer = 1;
                    }
                    else {
                        posX -= tempY + 1;
                    }
                    break;
                case 1:
                    if (posX >= 204) {
                        setPhase(4, true, 2, true);
                    }
                    else {
                        posX += tempY + 1;
                    }
                    break;
                }
                break;
            case 2:
                // Values below 50 pick the cross burst, values below 85 the aimed sequence, and
                // the rest the homing fans.
                int randomNum = GameEngine.randomBelow(100);
                if (randomNum < 50) {
                    setPhase(4, true, 3, true);
                }
                else if (randomNum < 85) {
                    setPhase(4, true, 4, true);
                }
                else {
                    setPhase(4, true, 5, true);
                }
                break;
            case 3:
                // timer advances only when an animation loop ends in layer 4. Loops 1 to 3 play
                // animations 4 to 6, and loop 4 fires eight shots in pairs at 90 and 270, 0 and
                // 180, 45 and 135, 315 and 225. Loop 7 plays animation 7 and loop 8 ends the
                // attack.
                if (finished && layer == 4) {
                    ++timer;
                    switch (timer) {
                    case 1:
                    case 2:
                    case 3:
                        setAnimation(4 + timer - 1);
                        break;
                    case 4:
                        for(int idx1 = 0; idx1 < 2; ++idx1) {
                            GameEngine.screen.addSpriteLabel(36, 4, posX, this.posY - 47 + idx1 * 85, 90 + 180 * idx1, 6, 25);
                            GameEngine.screen.addSpriteLabel(36, 5, posX + 41 - 85 * idx1, this.posY - 4, 0 + 180 * idx1, 6, 25);
                            GameEngine.screen.addSpriteLabel(36, 6 + idx1, posX + 31 - idx1 * 62, this.posY - 38, 45 + 90 * idx1, 6, 25);
                            GameEngine.screen.addSpriteLabel(36, 7 - idx1, posX + 33 - idx1 * 66, this.posY + 26, 315 - 90 * idx1, 6, 25);
                        }
                        break;
                        case STATE_EIGHT:
                            setPhase(0, true, 0, true);
                            break;
                    default:
                        if (timer == 7) {
                        setAnimation(7);
                    }
                    }
                }
                break;
            case 4:
                // Timed shots from 21 above posY: timer 6 and 14 fire at 180, 8 and 12 at 150 and
                // 210, and 10 at 120 and 240. The step ends at 20.
                switch(timer) {
                case 0:
                    if (!fleeing) {
                        setAnimation(2);
                    }
                    else {
                        setAnimation(1);
                    }
                    break;
                case 6:
                case 14:
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, 180, 5, 20);
                    break;
                case 8:
                case 12:
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, 150, 5, 20);
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, 210, 5, 20);
                    break;
                case 10:
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, 120, 5, 20);
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, 240, 5, 20);
                    break;
                }
                // From timer 5, each finished loop switches to animation 3, or 8 when fleeing.
                if (timer >= 5 && finished) {
                    if (!fleeing) {
                        setAnimation(3);
                    }
                    else {
                        setAnimation(8);
                    }
                }
                ++timer;
                if (timer >= 20) {
                    if (!fleeing) {
                        setPhase(0, true, 0, true);
                    }
                    else {
                        setPhase(4, true, 6, true);
                    }
                }
                break;
            case 5:
                if (children == null) {
                    children = new Vector();
                }
                if (timer == 0) {
                    if (!fleeing) {
                        setAnimation(2);
                    }
                    else {
                        setAnimation(1);
                    }
                }
                if (timer >= 5 && finished) {
                    if (!fleeing) {
                        setAnimation(3);
                    }
                    else {
                        setAnimation(8);
                    }
                }
                // Each cycle adds one homing shot per update at timer 6 to 11, all at 120 + 30 *
                // cycleCount. timer then runs to 20 and restarts at 5, so five cycles give six
                // shots each at 120, 150, 180, 210 and 240.
                if (timer >= 6 && timer <= 11) {
                    children.addElement(new Projectile(36, 0, posX, this.posY - 21, 120 + 30 * cycleCount, 7, 30));
                }
                ++timer;
                if (timer >= 21) {
                    timer = 5;
                    ++cycleCount;
                }
                if (cycleCount >= 5) {
                    if (!fleeing) {
                        setPhase(0, true, 0, true);
                    }
                    else {
                        setPhase(4, true, 9, true);
                    }
                    cycleCount = 0;
                }
                break;
            case 6:
                if (timer == 5) {
                    setAnimation(8);
                }
                // From timer 5, every even timer fires three shots 120 apart, turned by 20 for
                // each pair of updates; timer 6 gives 60, 180 and 300. After timer 39, values
                // below 4 of 10 pick the homing fans, and otherwise substate 7.
                if (timer >= 5 && timer % 2 == 0) {
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, 20 * timer / 2 % 360, 6, 15);
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, (120 + 20 * timer / 2) % 360, 6, 15);
                    GameEngine.screen.addSpriteLabel(36, 0, posX, this.posY - 21, (240 + 20 * timer / 2) % 360, 6, 15);
                }
                ++timer;
                if (timer > 39) {
                    if (GameEngine.randomBelow(10) < 4) {
                        setPhase(4, true, 5, true);
                    }
                    else {
                        setPhase(4, true, 7, true);
                    }
                }
                break;
            case 7:
                if (timer == 0) {
                    setAnimation(8);
                }
                // Waits 16 updates while bobbing, then goes to substate 8 with cycleCount raised;
                // the three-slot array is made on the first pass.
                ++timer;
                if (timer > 15) {
                    setPhase(4, true, 8, true);
                    ++cycleCount;
                    if (this.bullets == null) {
                        this.bullets = new Projectile[3];
                    }
                }
                bobVertically(42, 204);
                break;
            case 8:
                if (finished && layer == 4) {
                    // cycleCount, 1 to 3 here, picks the slot. The new shot starts at the hero's x
                    // and y 6, and a slot that is still occupied is left alone. After the third
                    // the boss goes to substate 9; otherwise it returns to 7.
                    if (this.bullets[cycleCount - 1] == null) {
                        this.bullets[cycleCount - 1] = new Projectile(36, 1, GameEngine.screen.hero.posX, 6, 90, 0, 10);
                    }
                    if (cycleCount == 3) {
                        setPhase(4, true, 9, true);
                        cycleCount = 0;
                    }
                    else {
                        setPhase(4, true, 7, true);
                    }
                }
                break;
            case 9:
                if (GameEngine.randomBelow(10) < 6) {
                    movePhase = 1;
                }
                else {
                    movePhase = 2;
                }
                setPhase(1, true, 6, true);
                break;
            }
            // Layer 2 lasts one update, then restores layer 4 with the attack animation saved in
            // queuedAttack. In layer 4 a pending hit saves animIndex and shows the reaction
            // onSelect chooses.
            if (layer == 2) {
                onSelect(4);
                setAnimation(queuedAttack);
            }
            else if (hitState == 2) {
                queuedAttack = animIndex;
                onSelect(2);
                hitState = 0;
            }
            break;
        case 10:
            if (posX <= 204) {
                onSelect(0);
                break;
            }
            posX -= tempY;
            break;
        // spawnWave(4) keeps four subunits alternating around the boss, with animation 1 from
        // timer 25. At 30 the spiral starts with cycleCount reset, because spawnWave(4) used it as
        // its toggle.
        case 11:
            spawnWave(4);
            if (timer >= 25) {
                setAnimation(1);
            }
            if (timer >= 30) {
                if (subUnits != null) {
                    for(int idx1 = 0; idx1 < subUnits.length; ++idx1) {
                        subUnits[idx1] = null;
                    }
                    subUnits = null;
                }
                setPhase(4, true, 6, true);
                cycleCount = 0;
            }
            break;
        }
        // Retreat is followed by animation 2 in place of the one onSelect(11) chose.
        if (hitPoints < 5500 && !fleeing) {
            retreat();
            setAnimation(2);
        }
        // Each shot steps through tempGoto: it stays 0 until its first loop ends (then animation 2
        // and tempGoto 1), and counts from 1 to 10 one per update. At 10 or more it waits for a
        // loop end to play animation 3 and jump to 100, and it is cleared when that loop ends.
        if (this.bullets != null) {
            for(int idx2 = 0; idx2 < this.bullets.length; ++idx2) {
                if (this.bullets[idx2] != null) {
                    if (this.bullets[idx2].tempGoto == 0 && this.bullets[idx2].finished) {
                        this.bullets[idx2].setAnimation(2);
                        this.bullets[idx2].tempGoto = 1;
                    }
                    else if (this.bullets[idx2].tempGoto >= 10 && this.bullets[idx2].tempGoto < 100 && this.bullets[idx2].finished) {
                        this.bullets[idx2].setAnimation(3);
                        this.bullets[idx2].tempGoto = 100;
                    }
                    else if (this.bullets[idx2].tempGoto >= 100 && this.bullets[idx2].finished) {
                        this.bullets[idx2] = null;
                    }
                    else if (this.bullets[idx2].tempGoto >= 1 && this.bullets[idx2].tempGoto < 10) {
                        ++this.bullets[idx2].tempGoto;
                    }
                }
            }
        }
        // Homing shots are aimed at the hero at speed 7 on their tenth update. Dead entries are
        // removed with the index stepped back.
        if (children != null && children.size() > 0) {
            Projectile shot = null;
            int size = children.size();
            for(int idx1 = 0; idx1 < size; ++idx1) {
                shot = (Projectile)children.elementAt(idx1);
                if (shot != null && shot.layer != 99) {
                    ++shot.tempGoto;
                    if (shot.tempGoto == 10) {
                        shot.aimAt(shot.posX, shot.posY, GameEngine.screen.hero.posX, GameEngine.screen.hero.posY, 7);
                    }
                    else {
                        shot.onUpdate();
                    }
                }
                else {
                    children.removeElementAt(idx1);
                    shot = null;
                    --idx1;
                    size = children.size();
                }
            }
        }
    }

    /**
     * Steps posY by |tempY| toward the hero's posY, but only when the hero is more than one step
     * away and the step stays within minY..maxY. With tempY 3, posY 100 and the hero at 102, it
     * does not move.
     */
    void followPlayer(int minY, int maxY) {
        if (GameCanvas.hero.posY > this.posY + Math.abs(tempY) && this.posY + Math.abs(tempY) <= maxY) {
            this.posY += Math.abs(tempY);
        }
        else {
            if (GameCanvas.hero.posY < this.posY - Math.abs(tempY) && this.posY - Math.abs(tempY) >= minY) {
                this.posY -= Math.abs(tempY);
            }
        }
    }

    /**
     * Moves posY by tempY in verticalDir's direction and reverses once it reaches low or high, so
     * a bound can be passed by up to one step. Any other verticalDir leaves posY unchanged.
     */
    void bobVertically(int low, int high) {
        switch (verticalDir) {
        case 1:
            this.posY -= tempY;
            if (this.posY <= low) {
                verticalDir = 2;
            }
            break;
        case 2:
            this.posY += tempY;
            if (this.posY >= high) {
                verticalDir = 1;
            }
            break;
        }
    }

    /* Picks a random slot that has been used fewer than two times and counts the use. With GAME 0 the
     * picked slot is remembered in row 5; with GAME 1 the remembered slot is skipped unless it is
     * the only one left.
     */
    int pickSlot(int game) {
        int count = 0;
        for(int idx = 0; idx < 5; ++idx) {
            if (slotTable[idx][0] < 2) {
                ++count;
            }
        }
        // Once all five slots have been used twice (ten shots since slotTable was built), the
        // result is slot 0 and no count changes.
        if (count == 0) {
            return 0;
        }
        int[] slots = new int[count];
        int idx1 = 0;
        for(int idx = 0; idx < 5; ++idx) {
            // With game 1, the slot remembered in row 5 by the previous game 0 call is left out
            // while another slot is open. This keeps the two shots of one volley on different
            // rows. Each slot may be picked at most twice, tracked in column 0.
            if (slotTable[idx][0] < 2 && (game == 0 || count == 1 || slotTable[5][0] != idx)) {
                slots[idx1++] = idx;
            }
        }
        // The pick is among the slots filled in, which can be one fewer than count.
        int pick = GameEngine.randomBelow(idx1);
        // Example: after game 0 picks slot 2, a game 1 call with slots 0, 1, 3 and 4 open chooses
        // among those four.
        if (game == 0) {
            slotTable[5][0] = slots[pick];
        }
        slotTable[slots[pick]][0]++;
        return slots[pick];
    }

    /**
     * Fires shots for level 23. Type 12 fires two shots 16 apart at 180 from posY - 40 and posY -
     * 24. Type 13 fires one shot at 270 from y 0, with x following timer. Type 14 fires at the
     * rows picked by pickSlot(0) then pickSlot(1), from x 240 at 180 or, when mirrored, from x 0
     * at 0. Type 14 needs slotTable, built in substate 3.
     */
    void spawnEffect(int type) {
        int slot = 0;
        switch (type) {
        case 12:
            for(int idx = 0; idx < 2; ++idx) {
                GameEngine.screen.addSpriteLabel(33, 0, posX - 27, this.posY - 24 - 16 + idx * 16, 180, 6, 20);
            }
            break;
        case 13:
            GameEngine.screen.addSpriteLabel(33, 7, 10 + 16 * timer / 4, 0, 270, 6, 25);
            break;
        case 14:
            if (mirrored) {
                for(int idx = 0; idx < 2; ++idx) {
                    slot = pickSlot(idx);
                    GameEngine.screen.addFlaggedSprite(33, 0, 0, slotTable[slot][1], 0, 6, 25, true);
                }
            }
            else {
                for(int idx = 0; idx < 2; ++idx) {
                    slot = pickSlot(idx);
                    GameEngine.screen.addSpriteLabel(33, 0, 240, slotTable[slot][1], 180, 6, 25);
                }
            }
            break;
        }
    }

    /**
     * Stores a new Projectile at bullets[slot] and moves it to (x, y); bullets must already exist
     * with room for slot.
     */
    void spawnBullet(int slot, int type, int variant, int x, int y) {
        bullets[slot] = new Projectile(type, variant);
        bullets[slot].setPosition(x, y);
    }

    /** Level 24: fires a fan of shots once the charge-up bullet has finished its animation. */
    void fireVolley(int count, int startAngle) {
        // Runs only while timer is 1, after the charge shot exists. The shots step 20 apart from
        // startAngle, and clearing bullets ends the charge before layer 0 resumes.
        if (timer == 1 && bullets != null && bullets[0].finished) {
            for(int idx = 0; idx < count; ++idx) {
                GameEngine.screen.addSpriteLabel(34, 1, posX - 30, this.posY - 26, startAngle + 20 * idx, 5, 15);
            }
            setPhase(0, false, 0, true);
            bullets = null;
        }
    }

    /** Level 25 formation attack. Runs one of three patterns chosen by PATT; returns true when it is done. */
    private boolean runPattern(int patt) {
        Projectile cShot = null;
        switch (patt) {
        // Pattern 1, timer 0, builds the formation from rows of x, y and a tag. Substate 5 uses
        // fifteen shots tagged 0 to 3; otherwise thirteen shots are tagged 0 to 8, with 8 near the
        // middle. Every x is pushed 240 right, and the tag goes in tempGoto for patterns 2 and 3.
        case 1:
            switch (timer) {
            case 0:
                int[][] position;
                if (subState == 5) {
                    position = new int[][] { { 5, 6, 0 }, { 71, 6, 0 }, { 137, 6, 0 }, { 5, 88, 1 }, { 71, 88, 1 },
                                             { 137, 88, 1 }, { 5, 170, 2 }, { 71, 170, 2 }, { 137, 170, 2 },
                                             { 38, 47, 3 }, { 104, 47, 3 }, { 170, 47, 3 }, { 38, 129, 3 }, { 104, 129, 3 },
                                             { 170, 129, 3 } };
                    }
                else {
                    position = new int[][] { { 5, 6, 3 }, { 88, 6, 2 }, { 170, 6, 1 }, { 5, 88, 4 }, { 88, 88, 8 },
                                             { 170, 88, 0 }, { 5, 170, 5 }, { 88, 170, 6 }, { 170, 170, 7 },
                                             { 41, 47, 8 }, { 139, 47, 8 }, { 41, 129, 8 }, { 139, 129, 8 } };
                }
                for(int idx = 0; idx < position.length; ++idx) {
                    position[idx][0] += 240;
                    cShot = new Projectile(35, 3, position[idx][0], position[idx][1], 180, 8, 10);
                    cShot.tempGoto = position[idx][2];
                    children.addElement(cShot);
                }
                timer = 1;
                break;
            // Timer 1 moves every shot in x by tempZ >> 16 until the first shot is at x 5 or less;
            // that shot starts at 245, so it travels 240.
            case 1:
                if (children != null && children.size() > 0) {
                    for(int idx = 0; idx < children.size(); ++idx) {
                        cShot = (Projectile)children.elementAt(idx);
                        cShot.posX += cShot.tempZ >> 16;
                    }
                    if (((Projectile)children.elementAt(0)).posX <= 5) {
                        return true;
                    }
                }
            }
            break;
        // Pattern 2 moves each shot 6 per update by its tag: 0 raises posY, 1 raises posX, 2
        // lowers posY and 3 lowers posX. It ends when children is empty, which relies on
        // updateBoss25 dropping shots that leave the 250 by 260 area.
        case 2:
            if (children != null && children.size() > 0) {
                for(int idx = 0; idx < children.size(); ++idx) {
                    cShot = (Projectile)children.elementAt(idx);
                    switch (cShot.tempGoto) {
                        case 0:
                            cShot.posY += 6;
                            break;
                        case 1:
                            cShot.posX += 6;
                            break;
                        case 2:
                            cShot.posY -= 6;
                            break;
                        case 3:
                            cShot.posX -= 6;
                            break;
                    }
                }
            }
            if (children.size() == 0) {
                return true;
            }
            break;
        // Pattern 3, timer 0, re-aims each shot on every update at a point chosen by its tag,
        // eight around (120, 120) and tag 8 at the centre, and moves it by tempZ and tempX shifted
        // right 16. When the first shot reaches x 111, the entry at index 4 gets animation 5.
        case 3:
            switch (timer) {
                case 0:
                    if (children != null && children.size() > 0) {
                        for (int idx = 0; idx < children.size(); ++idx) {
                            cShot = (Projectile) children.elementAt(idx);
                            switch (cShot.tempGoto) {
                                case 0:
                                    cShot.aimAt(cShot.posX, cShot.posY, 132, 120, 6);
                                    break;

                                case 1:
                                    cShot.aimAt(cShot.posX, cShot.posY, 129, 112, 6);
                                    break;

                                case 2:
                                    cShot.aimAt(cShot.posX, cShot.posY, 120, 108, 6);
                                    break;

                                case 3:
                                    cShot.aimAt(cShot.posX, cShot.posY, 111, 112, 6);
                                    break;

                                case 4:
                                    cShot.aimAt(cShot.posX, cShot.posY, 108, 120, 6);
                                    break;

                                case 5:
                                    cShot.aimAt(cShot.posX, cShot.posY, 111, 128, 6);
                                    break;

                                case 6:
                                    cShot.aimAt(cShot.posX, cShot.posY, 120, 132, 6);
                                    break;

                                case 7:
                                    cShot.aimAt(cShot.posX, cShot.posY, 129, 128, 6);
                                    break;

                                case 8:
                                    cShot.aimAt(cShot.posX, cShot.posY, 120, 120, 6);
                                    break;
                            }
                            cShot.posX += cShot.tempZ >> 16;
                            cShot.posY += cShot.tempX >> 16;
                        }
                        if (((Projectile) children.elementAt(0)).posX >= 111) {
                            ((Projectile) children.elementAt(4)).setAnimation(5);
                            timer = 1;
                        }
                    }
                    break;
                // Timer 1 hides every entry except index 4 for at least ten updates and until
                // entry 4's animation ends. It then shows them again and gives entry 4 animation
                // 3.
                case 1:
                    ++cycleCount;
                    if (children != null && children.size() > 0) {
                        for (int i = 0; i < children.size(); ++i) {
                            if (i != 4) {
                                ((Projectile) children.elementAt(i)).visible = false;
                            }
                        }
                        if (cycleCount >= 10 && ((Projectile) children.elementAt(4)).finished) {
                            for (int j = 0; j < children.size(); ++j) {
                                if (j != 4) {
                                    ((Projectile) children.elementAt(j)).visible = true;
                                }
                                else {
                                    ((Projectile) children.elementAt(j)).setAnimation(3);
                                }
                            }
                            timer = 2;
                            cycleCount = 0;
                        }
                    }
                    break;
                // Timer 2 sends each tagged shot outward at tag * 45, so tag 2 gets 90, and places
                // the tag 8 shots at (120, 120).
                case 2:
                    if (children != null && children.size() > 0) {
                        for (int k = 0; k < children.size(); ++k) {
                            cShot = (Projectile) children.elementAt(k);
                            if (cShot.tempGoto != 8) {
                                cShot.setVelocity(cShot.posX, cShot.posY, cShot.tempGoto * 45, 6);
                            }
                            else {
                                cShot.posX = 120;
                                cShot.posY = 120;
                            }
                        }
                    }
                    timer = 3;
                    break;
                // Timer 3 lets the outward shots fly for 11 updates while the centre shots wait.
                case 3:
                    ++cycleCount;
                    if (cycleCount > 10) {
                        timer = 4;
                        cycleCount = 0;
                    }
                    if (children != null && children.size() > 0) {
                        for (int l = 0; l < children.size(); ++l) {
                            cShot = (Projectile) children.elementAt(l);
                            if (cShot.tempGoto != 8) {
                                cShot.posX += cShot.tempZ >> 16;
                                cShot.posY += cShot.tempX >> 16;
                            }
                        }
                    }
                    break;
                // Timer 4 gives each centre shot its own direction, from 120 upward in steps of
                // 30. With the five tag 8 shots of the fleeing formation, that is 120, 150, 180,
                // 210 and 240.
                case 4:
                    if (children != null && children.size() > 0) {
                        for (int i1 = 0; i1 < children.size(); ++i1) {
                            cShot = (Projectile) children.elementAt(i1);
                            if (cShot.tempGoto == 8) {
                                cShot.setVelocity(cShot.posX, cShot.posY, 120 + cycleCount * 30, 6);
                                ++cycleCount;
                            }
                            else {
                                cShot.posX += cShot.tempZ >> 16;
                                cShot.posY += cShot.tempX >> 16;
                            }
                        }
                    }
                    timer = 5;
                    break;
                // All shots then fly until updateBoss25 has removed every one.
                default:
                    if (children != null && children.size() > 0) {
                        for (int j1 = 0; j1 < children.size(); ++j1) {
                            cShot = (Projectile) children.elementAt(j1);
                            cShot.posX += cShot.tempZ >> 16;
                            cShot.posY += cShot.tempX >> 16;
                        }
                    }
                    if (children.size() == 0) {
                        cycleCount = 0;
                        return true;
                    }
                    break;
            }
            break;
        }
        return false;
    }

    /**
     * Damage is ignored while level 25 has not fled and regen is true, while level 26 plays
     * animation 0, while level 22 is in substate 9 or later, and in layers 10, 11, 3 and 99.
     * Otherwise hitPoints drop by damageAmt but not below 0. Reaching 0 enters layer 3 with timer
     * 0, which onUpdate turns into the defeat sequence.
     */
    public void takeDamage(int damageAmt, boolean regen) {
        if ((startIndex != 25 || fleeing || !regen) && (startIndex != 26 || animIndex != 0) && (startIndex != 22 || subState < 9) && layer != 10 && layer != 11 && layer != 3 && layer != 99) {
            // Outside the layer 2 reaction, the first hit raises hitState to 1.
            if (layer != 2 && hitState == 0) {
                hitState = 1;
            }
            hitPoints = Math.max(0, hitPoints - damageAmt);
            if (hitPoints == 0) {
                onSelect(3);
                timer = 0;
            }
        }
    }

    /** Checks for any hero attacks that hit the boss. */
    void checkHits(int damageAmt) {
        // setCollidable(1) is called before any collides test.
        setCollidable(1);
        // Hero layer 21 with variant 1: a hit by the hero's first bullet adds a spark near the
        // boss and deals 20. Body contact still hurts the hero by damageAmt.
        if (GameCanvas.hero.layer == 21) {
            switch (GameCanvas.hero.variant) {
            case 1:
                if (collides(GameCanvas.hero.bullets[0], 0)) {
                    int posX = this.posX + GameEngine.randomInt(6);
                    Projectile cShot = new Projectile(37, 0, posX, GameCanvas.hero.bullets[0].posY + GameEngine.randomInt(6), 0, 0, 0);
                    cShot.onSelect(3);
                    GameEngine.screen.projectiles.addElement(cShot);
                    takeDamage(20, true);
                }
                break;
            }
            if (collides(GameCanvas.hero, 0)) {
                GameCanvas.hero.adjustEnergy(damageAmt, false);
                if (layer != 2 && hitState == 0) {
                    hitState = 1;
                }
            }
            return;
        }
        else {
            // Hero layer 22, variant 0: a burst within burstRadius of the boss (by approxHypot)
            // deals 300 once, guarded by spawned. Variant 2 deals 20 on every update while
            // attackTimer exceeds 5. Other variants do nothing, and in layer 22 the hero takes no
            // contact damage.
            if (GameCanvas.hero.layer == 22) {
                switch (GameCanvas.hero.variant) {
                    case 0: {
                        if (!spawned) {
                            int dx = GameCanvas.hero.posX - this.posX;
                            int dy = GameCanvas.hero.posY - this.posY;
                            int distance = GameEngine.approxHypot(dx, dy);
                            if (distance < GameCanvas.hero.burstRadius) {
                                takeDamage(300, true);
                                spawned = true;
                                Projectile spark = new Projectile(37, 1, this.posX + GameEngine.randomInt(6),
                                        this.posY + GameEngine.randomInt(6), 0, 0, 0);
                                spark.onSelect(3);
                                GameEngine.screen.projectiles.addElement(spark);
                            }
                        }
                        return;
                    }
                    case 2: {
                        if (GameCanvas.hero.attackTimer > 5) {
                            takeDamage(20, true);
                            Projectile spark = new Projectile(37, 0, this.posX + GameEngine.randomInt(6),
                                    this.posY + GameEngine.randomInt(15), 0, 0, 0);
                            spark.onSelect(3);
                            GameEngine.screen.projectiles.addElement(spark);
                            return;
                        }
                    }
                }
            } else {
                // Any other hero layer: body contact hurts the hero, and no contact clears spawned
                // so the next burst can land.
                if (collides(GameCanvas.hero, 0)) {
                    GameCanvas.hero.adjustEnergy(damageAmt, false);
                    if (layer != 2 && hitState == 0) {
                        hitState = 1;
                    }
                    return;
                }
                else {
                    spawned = false;
                }
            }
            return;
        }
    }

    /** Spawns subunits defeating or emerging from the boss. */
    void spawnWave(int type) {
        // Type 1 is the defeat: three subunits within the hit box and one within 5. Each is placed
        // again when its animation ends; the boss hides at timer 40, and at 50 it goes to layer 99
        // and awards scoreValue.
        switch (type) {
        case 1:
            switch(timer) {
            case 0:
                subUnits = new SpriteAnimator[4];
                for(int idx1 = 0; idx1 < 3; ++idx1) {
                    subUnits[idx1] = new SpriteAnimator(37, 2);
                    scatterSubUnit(idx1, this.hitW, this.hitW, this.hitH, this.hitH);
                }
                subUnits[3] = new SpriteAnimator(37, 3);
                scatterSubUnit(3, 5, 5, 5, 5);
                timer = 1;
                break;
            default:
                for(int idx1 = 0; idx1 < 4; ++idx1) {
                    if (subUnits[idx1].finished) {
                        if (idx1 < 3) {
                            scatterSubUnit(idx1, this.hitW, this.hitW, this.hitH, this.hitH);
                        }
                        else {
                            scatterSubUnit(3, 5, 5, 5, 5);
                        }
                    }
                }
                ++timer;
                if (timer >= 40) {
                    this.visible = false;
                }
                if (timer >= 50) {
                    for(int idx1 = 0; idx1 < 4; ++idx1) {
                        subUnits[idx1] = null;
                    }
                    subUnits = null;
                    this.onSelect(99);
                    GameCanvas.hero.addScore(scoreValue, true);
                }
                break;
            }
            break;
        case 2:
            switch(timer) {
            case 0:
                subUnits = new SpriteAnimator[4];
                for(int idx1 = 0; idx1 < 4; ++idx1) {
                    subUnits[idx1] = new SpriteAnimator(37,2);
                    // Type 2 spreads four subunits within hitW of posX and from posY to posY + 40.
                    scatterSubUnit(idx1, this.hitW, this.hitW, 0, 40);
                }
                timer = 1;
                break;
            default:
                for(int idx1 = 0; idx1 < 4; ++idx1) {
                    if (subUnits[idx1].finished) {
                        scatterSubUnit(idx1, this.hitW, this.hitW, 0, 40);
                    }
                }
                ++timer;
                break;
            }
            break;
        case 3:
            switch(timer) {
            case 0:
                subUnits = new SpriteAnimator[6];
                for(int idx1 = 0; idx1 < 6; ++idx1) {
                    if (idx1 < 4) {
                        subUnits[idx1] = new SpriteAnimator(37,2);
                        // Type 3 puts four subunits within 30 of posX and 30 to 100 past posY, and
                        // two more within 10 of posX and 50 to 70 past posY.
                        scatterSubUnit(idx1, 30, 30, -30, 100);
                    }
                    else {
                        subUnits[idx1] = new SpriteAnimator(37,3);
                        scatterSubUnit(idx1, 10, 10, -50, 70);
                    }
                }
                timer = 1;
                break;
            default:
                for(int idx1 = 0; idx1 < subUnits.length; ++idx1) {
                    if (subUnits[idx1].finished) {
                        if (idx1 < 4) {
                            scatterSubUnit(idx1, 30, 30, -30, 100);
                        }
                        else {
                            scatterSubUnit(idx1, 10, 10, -50, 70);
                        }
                    }
                }
                ++timer;
                break;
            }
            break;
        case 4:
            int[][] offsets = { {23, -5}, {15, -20}, {0, -26}, {-17, -18}, {-24, -4},
                                {-16, 12}, {0, 18}, {16, 10} };
            // cycleCount drives type 4. At 0 it creates the subunits and places subunit k at
            // offset 2k + 1; each time subunit 0 finishes a loop, they switch between offsets 2k
            // and 2k + 1. Subunit 1, for example, alternates between (0, -26) and (-17, -18).
            switch(cycleCount) {
            case 0:
                subUnits = new SpriteAnimator[4];
                for(int idx1 = 0; idx1 < subUnits.length; ++idx1) {
                    subUnits[idx1] = new SpriteAnimator(37, 2);
                }
                cycleCount = 1;
                for(int idx1 = 0; idx1 < offsets.length; ++idx1) {
                    if (idx1 % 2 != 0) {
                        subUnits[idx1 / 2].posX = this.posX + offsets[idx1][0];
                        subUnits[idx1 / 2].posY = this.posY + offsets[idx1][1];
                    }
                }
                break;
            case 1:
                if (subUnits[0].finished) {
                    cycleCount = 2;
                    for(int idx1 = 0; idx1 < offsets.length; ++idx1) {
                        if (idx1 % 2 == 0) {
                            subUnits[idx1 / 2].posX = this.posX + offsets[idx1][0];
                            subUnits[idx1 / 2].posY = this.posY + offsets[idx1][1];
                        }
                    }
                }
                break;
            case 2:
                if (subUnits[0].finished) {
                    cycleCount = 1;
                    for(int idx1 = 0; idx1 < offsets.length; ++idx1) {
                        if (idx1 % 2 != 0) {
                            subUnits[idx1 / 2].posX = this.posX + offsets[idx1][0];
                            subUnits[idx1 / 2].posY = this.posY + offsets[idx1][1];
                        }
                    }
                }
                break;
            }
            ++timer;
            break;
        }
    }

    /**
     * Places subUnits[index] at a random point from posX - minX to posX + maxX and from posY -
     * minY to posY + maxY; a negative minY moves the low end past posY.
     */
    void scatterSubUnit(int index, int minX, int maxX, int minY, int maxY) {
        subUnits[index].posX = GameEngine.randomRange(this.posX - minX, this.posX + maxX);
        subUnits[index].posY = GameEngine.randomRange(this.posY - minY, this.posY + maxY);
    }

    /** Assists in switching phases. */
    private void setPhase(int newLayer, boolean advance, int newSubstate, boolean resetTimer) {
        // advance false keeps subState, so layer 0 code can still tell which attack just ended.
        // onSelect runs after subState is written so it picks that substate's animation, and
        // resetTimer clears timer last.
        if (advance) {
            subState = newSubstate;
        }
        onSelect(newLayer);
        if (resetTimer) {
            timer = 0; }
        }


    /**
     * Moves toward four points in turn by tempY per update: (150, 40), (130, 60), (150, 80) and
     * (170, 60). verticalDir names the current target, and each leg ends when the tested
     * coordinate reaches its target, tracing a diamond around (150, 60).
     */
    void patrolRectangle() {
        switch (verticalDir) {
            case 0: {
                moveTowards(this.posX, this.posY, 150, 40, tempY);
                if (this.posY <= 40) {
                    verticalDir = 1;
                    return;
                } else {
                    return;
                }
            }
            case 1: {
                moveTowards(this.posX, this.posY, 130, 60, tempY);
                if (this.posX <= 130) {
                    verticalDir = 2;
                    return;
                } else {
                    return;
                }
            }
            case 2: {
                moveTowards(this.posX, this.posY, 150, 80, tempY);
                if (this.posY >= 80) {
                    verticalDir = 3;
                    return;
                } else {
                    return;
                }
            }
            case 3: {
                moveTowards(this.posX, this.posY, 170, 60, tempY);
                if (this.posX >= 170) {
                    verticalDir = 0;
                    return;
                } else {
                    return;
                }
            }
            default: {
                return;
            }
        }
    }

    /**
     * Steps posX and posY toward (targetX, targetY) by about speed, scaling dx and dy by speed
     * over the approxHypot distance with 16 fraction bits and dropping the fraction. If
     * approxHypot gives 50 for dx 30 and dy 40, speed 5 moves 3 and 4. A zero distance leaves the
     * position unchanged, and |dx| * speed must stay below 32768 to fit an int.
     */
    public void moveTowards(int x, int y, int targetX, int targetY, int speed) {
        int distance = 0;
        int spd_x = 0;
        int spd_y = 0;
        int dx = targetX - x;
        int dy = targetY - y;
        if ((distance = GameEngine.approxHypot(dx, dy)) != 0) {
            spd_x = (dx << 16) * speed / distance;
            spd_y = (dy << 16) * speed / distance;
        }
        this.posX += spd_x >> 16;
        this.posY += spd_y >> 16;
    }

    /**
     * Sets every child in children to animation minionAnim; a null or empty vector is left alone.
     */
    void commandMinions(int minionAnim) {
        if (children != null && children.size() > 0) {
            for (int z = 0; z < children.size(); ++z) {
                ((Projectile) children.elementAt(z)).setAnimation(minionAnim);
            }
        }
    }

    /**
     * Switches to layer 11 and sets fleeing, clearing hitState, timer and cycleCount so that the
     * layer 11 sequence and spawnWave start from zero. The shots in bullets and all children are
     * dropped. Callers test fleeing first, so it runs once.
     */
    void retreat() {
        onSelect(11);
        this.hitState = 0;
        this.fleeing = true;
        this.timer = 0;
        this.cycleCount = 0;
        if (this.bullets != null) {
            this.bullets = null;
        }
        if (this.children != null && this.children.size() > 0) {
            this.children.removeAllElements();
        }
    }
}
