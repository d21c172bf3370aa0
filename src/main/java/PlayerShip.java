/**
 * The player's ship sprite. Each frame, onUpdate counts its timers down, reads input and moves the
 * ship inside fixed bounds. Then, by the current layer, it fires normal shots, runs a shield or
 * special action through updateAction, or drops the exploding ship; onFinish draws the ship, its
 * parts and any effects. Up to three part sprites follow the ship, using offset and angle triplets
 * from the PATTERN_TABLE row for the variant. setLevel decides how many parts are active and the
 * part reload delay. level, fireRate, reloadDelay, spriteIndex and spriteId are static, so every
 * instance shares them.
 */
public class PlayerShip  extends SpriteAnimator implements Listener{
    
    /**
     * Upper bound for energy: adjustEnergy clamps to it, and onStart and resetState refill to it.
     */
    final static int ENERGY_MAX = 120;
    /**
     * Ceiling for distance, which fills while the shield is active. Subtracting this amount
     * through addDistance always clamps distance back to 0, which is how the shield charge is
     * cleared.
     */
    final static int DISTANCE_MAX = 600;
    /**
     * Cap applied by addScore.
     */
    final static int SCORE_MAX = 999999;
    /**
     * nextLevel stops here, and the level switches in setLevel and fireShots handle values 1 to 5.
     */
    final static int LEVEL_MAX = 5;
    final static int SLOT_MAX = 4;
    final static int PART_MAX = 6;
    
    /**
     * Per-frame shield fill, indexed by variant. At 25 a frame, distance goes from 0 to 600 in 24
     * active frames.
     */
    static final int[] DRAIN_RATES = new int[]{25, 25, 25};
    /**
     * Indexed by animFrame, which cycles 0,1,2. Doubled with << 1, this gives the main shot
     * vertical offsets -2, 0 and +2.
     */
    static final int[] DIRECTIONS = new int[]{ -1, 0, 1 };    
    static final int[][] PART_LAYOUTS = new int[][]{new int[]{150, 100, 500, 300}, new int[]{250, 40, 500, 100}, new int[]{150, 50, 600, 90}};
    
    /**
     * One row per variant. loadPartFrame reads the x, y, angle triplet at frameNo * 6 + partNo *
     * 3. Row 0 holds five frames (slots 0..4) for two parts. Row 1 holds one frame for two parts.
     * Row 2 holds one frame for three parts. Example: variant 0, frame 2, part 1 is index 15,
     * which gives (0, 28, 320).
     */
    static final int[][] PATTERN_TABLE = new int[][]{
        // x, y, angle for each part, per frame
        new int[]{21, -15, 30, 21, 15, 330, 13, -24, 35, 13, 24, 325, 0, -28, 40, 0, 28, 320, -13, -24, 45, -13, 24, 315, -21, -15, 50, -21, 15, 310},
        new int[]{16, -20, 0, 16, -3, 0},
        new int[]{-18, -20, 0, -26, 0, 0, -18, 20, 0}
    };
    
    /**
     * Three x, y pairs per row for the variant 2 special. Row 0 labels are drawn at angle 225 and
     * row 1 labels at angle 45.
     */
    static final int[][] BULLET_SPAWNS = new int[][]{
        new int[]{80, 0, 176, 20, 176, 136},
        new int[]{0, 40, 0, 156, 60, 176}
    };

    /**
     * Facing set by setFacing: handleInput uses 0 for up, 1 for right, 2 for down and 3 for left.
     * onSelect picks fly frame 0 for 0 or 1 and frame 2 otherwise.
     */
    int state;
    int energy;
    /**
     * Shield charge from 0 to DISTANCE_MAX. It grows only while active and is zeroed on damage, on
     * special use and on shield release.
     */
    int distance;
    /**
     * Special uses left. Set to 1 by onStart, then replaced by the value hud.removeStep returns.
     */
    int charges;
    int score;
    
    /**
     * Shared by all instances; setLevel and nextLevel write it.
     */
    static int level;
    /**
     * Static sprite selectors chosen in fireShots for the main shot and the part shots.
     */
    static int spriteIndex;
    static int spriteId;    
    
    /**
     * Hurt timer set to 10 by adjustEnergy. While hurt, onFinish draws only on even values, so the
     * ship blinks.
     */
    int cooldown;
    /**
     * Frames until the next main shot; fireShots reloads it from fireRate.
     */
    int fireDelay;
    int animFrame;
    /**
     * Frames until the next part volley; fireShots reloads it from reloadDelay.
     */
    int reloadTimer;
    int tapCount; // consecutive horizontal moves before the slot changes
    boolean hurt;
    /**
     * 0, 1 or 2. Selects the PATTERN_TABLE row, the DRAIN_RATES entry, the speeds in onStart, and
     * the first addRect argument (27 + variant) used in fireShots.
     */
    int variant;
    /**
     * Three part sprites are always allocated. Only the first partCount are positioned, drawn and
     * fired from.
     */
    SpriteAnimator[] parts;
    /**
     * Drawn at the attack point while active is true.
     */
    SpriteAnimator shield;
    int partCount;
    /**
     * Per-part offsets and angles filled by loadPartFrame. offsetX already has mirroring applied.
     */
    int[] offsetX = new int[3];
    int[] offsetY = new int[3];
    int[] angles = new int[3];
    /**
     * Current PATTERN_TABLE frame. Only variant 0 moves it (0..4); variants 1 and 2 keep it at 0.
     */
    int slot;    
    int bulletCount; // # of bullets or particles that the current animation needs
    int cycle;
    int attackTimer;  // if greater than 0, player is shooting
    int attackStep; // increments for animation
    boolean active; // used by shield
    SpriteAnimator[] bullets;
    int originX; // where we first shot from
    int originY;
    /**
     * Radius of the variant 0 special ring. It starts at 15 and grows by 11 on each updateAction
     * call.
     */
    int burstRadius;
    /**
     * drawEffects draws nothing until performAction sets this; clearBullets clears it.
     */
    boolean started;
    
    static int fireRate;
    static int reloadDelay;

    
    public PlayerShip(int char1, int screenId){
        // The parts must exist before onStart runs, because onStart calls setLevel, which calls
        // setPart on them.
        super(char1, screenId);
        this.parts = new SpriteAnimator[3];
        this.parts[0] = new SpriteAnimator();
        this.parts[1] = new SpriteAnimator();
        this.parts[2] = new SpriteAnimator(); 
        this.shield = new SpriteAnimator(38, 0);
        this.onStart();
    }
    
    public PlayerShip(int char1, int screenId, int aX, int aY){
        this(char1, screenId);
        // Position first, so that updatePartPositions places the active parts relative to the new
        // ship position.
        this.setPosition(aX, aY);
        this.updatePartPositions();
    }
    
    public void startLevel(int aLevel, int aLevelSeed, int aX, int aY){
        // Sprite 5 + aLevel matches onStart, which derives variant as startIndex - 5.
        this.load(5 + aLevel, 0);
        // variant and position must be set before setLevel: it switches on variant and places
        // parts relative to posX and posY.
        this.variant = aLevel;
        this.setPosition(aX, aY);
        this.setLevel(aLevelSeed);
        this.updatePartPositions();
    }

    public int elapsedTime(){
        // Ticks since the screen started, narrowed to int.
        return (int)(GameEngine.timeBase - GameEngine.screen.startTick);
    }

    // changes direction, playing the turn animation when reversing
    public void setFacing(int aState){
        // Only a change between the {0,1} and {2,3} groups counts as a reversal and plays the turn
        // layer 20; any other change uses fly layer 1. Example: state 1 to 3 selects layer 20,
        // state 0 to 1 selects layer 1.
        if(this.state != aState){
            switch(this.state){
                case 0:
                case 1:
                    if(aState == 3 || aState == 2){
                        this.setMode(aState, 20);
                    }else{
                        this.setMode(aState, 1);
                    }
                    break;
                case 2:
                case 3:
                    if(aState == 1 || aState == 0){
                        this.setMode(aState, 20);
                    }else{
                        this.setMode(aState, 1);
                    }
            }
        }
    }
    
    public void setMode(int mode, int aLayer){
        // state must be stored before onSelect, because the fly frame it picks depends on state.
        this.state = mode;
        this.onSelect(aLayer);
    }

    public void onStart(){
        // Reverses the 5 + level sprite index used by startLevel.
        this.variant = this.startIndex - 5;
        this.mirrored = false;
        this.setLevel(1);
        this.energy = ENERGY_MAX;
        this.distance = 0;
        this.active = false;
        // clearBullets ends on onSelect(1), and onSelect(0) below then moves the ship to idle.
        this.clearBullets();
        switch(this.variant){
            case 0:
                // tempZ is the up/left step and tempX the down/right step in handleInput and
                // handleMoveInput; tempX also sets the explosion fall speed.
                this.tempX = 5;
                this.tempZ = 5;
                break;
            case 1:
                this.tempX = 4;
                this.tempZ = 4;
                break;
            case 2:
                this.tempX = 6;
                this.tempZ = 6;
        }
        this.setPosition(30, 120);        
        this.onSelect(0);
        this.charges = 1;
    }

    public void resetState(){
        // Refills energy and clears the shield, but keeps level, position, score and any running
        // action.
        this.mirrored = false;
        this.energy = ENERGY_MAX;
        this.distance = 0;
        this.active = false;
        this.updatePartPositions();
    }

    public void onSelect(int anim){
        // Layers not listed in the switch keep the current animation index.
        int newFrame = this.animIndex;
        // Re-selecting the current layer is ignored, so the animation does not restart each frame.
        if(anim == this.layer){
            return;
        }
        switch(anim){                
            case 0: //idle
            case 21: //shield
                newFrame = 0;
                break;
            case 1: //fly
                if(this.state == 1 || this.state == 0){
                    newFrame = 0;
                }else{
                    newFrame = 2;
                }
                break;
            case 20: //turn
                newFrame = 1;
                break;
            case 3: //explosion
                newFrame = 4;
                break;
            case 22: // special
                newFrame = 3;
        }
        this.setLayer(anim);
        // Layer 99 is set without changing the animation.
        if(anim != 99){
            this.setAnimation(newFrame);
        }
    }
    
    public void onUpdate(){
        // Each timer counts down by one per frame and stops at 0.
        if(this.cooldown != 0){
            this.cooldown = Math.max(0, this.cooldown - 1);
        }
        
        if(this.fireDelay != 0){
            this.fireDelay = Math.max(0, this.fireDelay - 1);
        }
        
        if(this.reloadTimer != 0){
            this.reloadTimer = Math.max(0, this.reloadTimer - 1);
        }
        if(this.attackTimer != 0){
            this.attackTimer = Math.max(0, this.attackTimer - 1);
        }
        // While the shield is up, distance fills by the variant's rate until it reaches
        // DISTANCE_MAX.
        if(this.distance < DISTANCE_MAX && this.active){
            this.addDistance(DRAIN_RATES[this.variant], true);
        }
        // Once the hurt cooldown from adjustEnergy expires, the HUD is set back to state 0.
        if(this.hurt && this.cooldown == 0){
            this.hurt = false;            
            GameEngine.screen.hud.select(this.variant, 0); // revert state to 0
        }
        switch(this.layer){
            case 0:
            case 1: // fly
            case 20: // turn
                this.handleInput();
                // hit the end of this turn, so progress to next phase
                if(this.layer == 20 && this.finished){
                    onSelect(1);
                }
                // One of two inputs toggles the shield through action 21, and another starts the
                // special through action 22.
                if(GameEngine.screen.isJustPressed(0x40000) || GameEngine.screen.isJustPressed(32)){
                    this.performAction(21);
                }else if(GameEngine.screen.isJustPressed(2048)){
                    this.performAction(22);
                }
                // While the shield is up it tracks the attack point and normal shots stop.
                if(this.active){
                    this.shield.setPosition(this.attackX, this.attackY);
                    this.shield.loopIfFinished();
                }else{
                    if(this.layer < 21){
                        this.fireShots(true, true);
                    }
                }
                break;
            case 3: // explode
                // The exploding ship falls tempX pixels per frame. Once it passes y 250, the
                // screen moves to the result sub-state.
                this.posY += this.tempX;
                if(this.posY > 250){
                    GameEngine.screen.changeSubState(GameCanvas.SUB_RESULT, -1);
                }
                break;
            case 21: // shield
            case 22: // special
                this.handleMoveInput();// player can only move during shield or special
                this.updateAction(this.layer);
                break;
        }
        this.updatePartPositions();
        // The ship animation loops in every case except variant 0 in the shield layer.
        if(this.variant != 0 || this.layer != 21){
            this.loopIfFinished();
        }
    }
    
    public void handleInput(){
        // With layout[0] at 0, taps reset and the ship faces right without moving.
        if(GameEngine.layout[0] != 0){
            // Only one direction applies per frame, in priority up, down, left, right. The ship is
            // clamped to y 10..230 and x 5..235.
            if(GameEngine.screen.isHeld(0x1004)){ //up
                setFacing(0);
                posY = Math.max(10, posY - tempZ);
            }else{
                if(GameEngine.screen.isHeld(0x4100)){ //down
                    setFacing(2);
                    posY = Math.min(230, posY + tempX);
                }else{
                    if(GameEngine.screen.isHeld(0x8010)){ //left
                        setFacing(3);
                        posX = Math.max(5, posX - tempZ);
                        tapCount++;
                        // Each held horizontal frame counts a tap, and pickAttackIndex may shift
                        // the slot. With partCount 0 the loop never calls it, so tapCount keeps
                        // growing and the slot stays put.
                        for (int i = 0; i < partCount; i++) {
                            loadPartFrame(i, pickAttackIndex(3));
                        }
                    }else if(GameEngine.screen.isHeld(0x2040)){ //right
                        setFacing(1);
                        posX = Math.min(235, posX + tempX);
                        tapCount++;
                        for (int i = 0; i < partCount; i++) {
                            loadPartFrame(i, pickAttackIndex(1));
                        }
                    }
                }
            }
        }else{
            tapCount = 0;
            setFacing(1);
        }
    }

    public void handleMoveInput(){ // use this instead of handleInput if shield is on
        // The decimal masks equal the hex masks in handleInput (4100 = 0x1004, 16640 = 0x4100,
        // 32784 = 0x8010, 8256 = 0x2040). Here the ship moves without turning or counting taps.
        if(GameEngine.layout[0] != 0){
            if(GameEngine.screen.isHeld(4100)){
                posY = Math.max(10, posY - tempZ);
            }else if(GameEngine.screen.isHeld(16640)){
                posY = Math.min(230, posY + tempX);
            }else if(GameEngine.screen.isHeld(32784)){
                posX = Math.max(5, posX - tempZ);
            }else if(GameEngine.screen.isHeld(8256)){
                posX = Math.min(235, posX + tempX);
            }
        }
    }

    public void onFinish(){
        // Any exception thrown by the drawing calls is caught here and dropped.
        try{
            if(this.hurt){
                // With cooldown at 10 counting down, the hurt ship is drawn only on even frames.
                // The shield is not drawn while hurt.
                if((this.cooldown & 1) == 0){
                    this.update();
                    this.paintParts();
                }
            }else{
                this.update();
                this.paintParts();
                if(this.active){
                    this.shield.update();
                }
            }
            this.drawEffects();
        }catch(Exception e){
        }
    }

    public int aimAt(SpriteAnimator anim, int aX, int aY){
        // Sets anim's velocity toward (aX, aY) at speed anim.tempY: tempZ is the x step and tempX
        // the y step, as updateAction uses them. Example: a diff of (30, 40) with approxHypot
        // giving 50 and a speed of 10 yields tempZ 6 and tempX 8. A zero distance leaves both
        // steps at 0. The return value is the approximate distance.
        anim.tempX = 0;
        anim.tempZ = 0;
        int diffX = aX - anim.posX;
        int diffY = aY - anim.posY;
        int hyp = GameEngine.approxHypot(diffX, diffY);
        if(hyp != 0){
            anim.tempZ = (diffX * anim.tempY) / hyp;
            anim.tempX = (diffY * anim.tempY) / hyp; 
        }
        return hyp;
    }

    public void setPart(int partNo, int bonusLevel, int attackIndex, int slotNo){
        this.parts[partNo].load(bonusLevel, attackIndex);
        // slot is a single field, so every setPart call overwrites it for all parts.
        this.slot = slotNo;
        this.loadPartFrame(partNo, slotNo); // pick one set of coordinates from the array
        this.parts[partNo].setPosition(this.posX + this.offsetX[partNo], this.posY + this.offsetY[partNo]);
    }
    
    public void loadPartFrame(int partNo, int frameNo){
        // Mirroring negates only x. The y offset and the angle are stored as they are.
        if(this.mirrored){
            this.offsetX[partNo] = -PATTERN_TABLE[this.variant][frameNo * 6 + partNo * 3];
        }else{
            this.offsetX[partNo] = PATTERN_TABLE[this.variant][frameNo * 6 + partNo * 3];
        }
        this.offsetY[partNo] = PATTERN_TABLE[this.variant][frameNo * 6 + partNo * 3 + 1];
        this.angles[partNo] = PATTERN_TABLE[this.variant][frameNo * 6 + partNo * 3 + 2];
    }

    public void updatePartPositions(){
        // position the parts around the ship
        if(this.variant != 2 || this.layer != 21){
            for(int index = 0; index < this.partCount; index++){
                parts[index].mirrored = this.mirrored;
                parts[index].setPosition(this.posX + this.offsetX[index], this.posY + this.offsetY[index]);
                parts[index].loopIfFinished();
            }
        }
    }

    public void paintParts() throws Exception{
        // draw the parts
        for (int i = 0; i < this.partCount; i++) {
            this.parts[i].update();
        }
    }

    public int pickAttackIndex(int anIndex){
        // Only variant 0 has more than one frame per part. Variants 1 and 2 force slot 0, because
        // their rows hold one frame.
        switch(this.variant){
            case 0:
                if(anIndex == 1){ // right
                    
                    // The slot changes once tapCount passes 1, that is, on every second counted
                    // tap, and then the count restarts. It stays within 0..4.
                    if(this.tapCount > 1){
                        this.slot = Math.min(4, this.slot + 1);
                        this.tapCount = 0;
                    }
                }else{
                    if(anIndex == 3){ // left
                        if(this.tapCount > 1){
                            this.slot = Math.max(0, this.slot - 1);
                            this.tapCount = 0;
                        }
                    }
                }
                if(this.mirrored){
                    // When mirrored, the slot is reflected within 0..4, so slot 1 is returned as
                    // 3. The slot itself is kept.
                    return 4 - this.slot;
                }
                return this.slot;
            case 1:
                this.slot = 0;
                return this.slot;
            case 2:
                this.slot = 0;
                return this.slot;
        }
        return this.slot;
    }

    public void mirror(boolean flip){
        // Offsets must be reloaded because loadPartFrame bakes the mirror into offsetX. This uses
        // the stored slot without the 4 - slot reflection that pickAttackIndex applies.
        this.mirrored = flip;
        for (int i = 0; i < this.partCount; i++) {
            this.loadPartFrame(i, this.slot);
        }        
    }

    public void addScore(int points, boolean add){
        // Adds or subtracts, clamped to 0..SCORE_MAX. Example: 999990 + 50 stays at 999999.
        this.score = add ? Math.min(SCORE_MAX, this.score + points) : Math.max(0, this.score - points);
    }

    public void addDistance(int someDistance, boolean add){
        // Subtracting DISTANCE_MAX or more always lands on 0.
        this.distance = add ? Math.min(DISTANCE_MAX, this.distance + someDistance) : Math.max(0, this.distance - someDistance);
    }

    /**
     * Returns false only when damage is ignored: while hurt, exploding, or in the special layer.
     * Healing is always applied and returns true.
     */
    public boolean adjustEnergy(int someEnergy, boolean add){
        if(add){
            this.energy = Math.min(ENERGY_MAX, this.energy + someEnergy);            
        }else if(this.hurt || this.layer == 3 || this.layer == 22){
            return false; // still recovering, dying, or using special
        }else{ // subtract energy
            this.energy = Math.max(0, this.energy - someEnergy);
            // Damage that empties energy starts the explosion (layer 3). Example: energy 30 hit
            // for 50 clamps to 0 and explodes. Otherwise the HUD shows state 2, and 10 hurt frames
            // begin with the shield charge lost.
            if(this.energy == 0){
                this.onSelect(3);
            }else{
                GameEngine.screen.hud.select(this.variant, 2);
                this.cooldown = 10;
                this.hurt = true;
                this.distance = 0;
            }
            // The shield drops on every applied hit, fatal or not.
            this.active = false;
        }
        return true;
    }

    public void nextLevel(){
        // level is static, so the cap and the new value are shared by all instances.
        level = Math.min(LEVEL_MAX, level + 1);
        this.setLevel(level);
    }

    public void setLevel(int val){
        // A value outside 1..5 leaves partCount and reloadDelay unchanged. Level 1 sets no
        // reloadDelay.
        level = val;
        switch(this.variant){
            case 0:
                fireRate = 2;
                // Parts are loaded even when partCount is 0, so they are ready once a later level
                // or the variant 2 shield enables them.
                this.setPart(0, 8, 0, 0);
                this.setPart(1, 8, 1, 0);
                switch(level){
                    case 1:
                        this.partCount = 0;
                        break;
                    case 2:
                    case 3:
                        this.partCount = 2;
                        reloadDelay = 4;
                        break;
                    case 4:
                    case 5:
                        this.partCount = 2;
                        reloadDelay = 2;
                        break;
                }
                break;
            case 1:
                fireRate = 2;
                this.setPart(0, 9, 0, 0);
                this.setPart(1, 9, 0, 0);
                switch(level){
                    case 1:
                        this.partCount = 0;
                        break;
                    case 2:
                    case 3:
                        this.partCount = 1;
                        reloadDelay = 3;
                        break;
                    case 4:
                    case 5:
                        this.partCount = 2;
                        reloadDelay = 3;
                        break;
                }
                break;
            case 2:
                // Variant 2 loads different part attack indexes (3..5) from level 4 on.
                fireRate = 4;
                switch(level){
                    case 1:
                        this.partCount = 0;
                        this.setPart(0, 10, 0, 0);
                        this.setPart(1, 10, 1, 0);
                        this.setPart(2, 10, 2, 0);
                        break;
                    case 2:
                    case 3:
                        this.partCount = 3;
                        this.setPart(0, 10, 0, 0);
                        this.setPart(1, 10, 1, 0);
                        this.setPart(2, 10, 2, 0);
                        reloadDelay = 6;
                        break;
                    case 4:
                    case 5:
                        this.partCount = 3;
                        this.setPart(0, 10, 3, 0);
                        this.setPart(1, 10, 4, 0);
                        this.setPart(2, 10, 5, 0);
                        reloadDelay = 6;
                        break;
                }
        }

    }

    public void fireShots(boolean mainShot, boolean partShots){            
        // Advances on each call, so successive main shots shift by -2, 0, +2 pixels.
        this.animFrame = (this.animFrame + 1) % 3;
        switch(this.variant){
            case 0:
                switch(level){
                    case 1:
                    case 2:
                        spriteIndex = 0;
                        break;
                    case 3:
                    case 4:
                        spriteIndex = 1;
                        break;
                    case 5:
                        spriteIndex = 2;
                        break;
                }
                // Main shots are limited by fireDelay and part volleys by reloadTimer; each
                // reloads from the shared static. Mirrored main shots use angle 180.
                if(this.fireDelay == 0 && mainShot){
                    GameEngine.screen.addRect(27, spriteIndex, this.attackX, this.attackY + (DIRECTIONS[this.animFrame] << 1), this.mirrored ? 180 : 0);
                    this.fireDelay = fireRate;
                }
                if(this.reloadTimer == 0 && partShots){
                    for(int idx = 0; idx < this.partCount; idx++){
                        spriteId = 3 + idx;
                        // Variant 0 mirrors part angles across the vertical axis and keeps the
                        // result in 0..359. For example, 30 becomes 150 and 330 becomes 540 - 330
                        // = 210. Its part sprite is 3 + idx.
                        GameEngine.screen.addRect(27, spriteId, this.parts[idx].posX, this.parts[idx].posY, this.mirrored ? (this.angles[idx] < 180 ? 180 - this.angles[idx] : 540 - this.angles[idx]) : this.angles[idx]);
                    }
                    this.reloadTimer = reloadDelay;
                }
                break;
            case 1:
                switch(level){
                    case 1:
                        spriteIndex = 0;
                        break;
                    case 2:
                        spriteIndex = 0;
                        spriteId = 0;
                        break;
                    case 3:
                        spriteIndex = 1;
                        spriteId = 0;
                        break;
                    case 4:
                        spriteIndex = 1;
                        spriteId = 1;
                        break;
                    case 5:
                        spriteIndex = 2;
                        spriteId = 1;
                        break;
                }
                if(this.fireDelay == 0 && mainShot){
                    GameEngine.screen.addRect(28, spriteIndex, this.attackX, this.attackY + (DIRECTIONS[this.animFrame] << 1), this.mirrored ? 180 : 0);
                    this.fireDelay = fireRate;
                }                
                if(this.reloadTimer == 0 && partShots){
                    for(int idx = 0; idx < this.partCount; idx++){
                        // Variants 1 and 2 mirror with 180 - angle only. spriteId is not set at
                        // level 1 in these branches.
                        GameEngine.screen.addRect(28, spriteId, this.parts[idx].posX, this.parts[idx].posY, this.mirrored ? 180 - this.angles[idx] : this.angles[idx]);
                    }
                    this.reloadTimer = reloadDelay;
                }
                break;
            case 2:
                switch(level){
                    case 1:
                        spriteIndex = 0;
                        break;
                    case 2:
                        spriteIndex = 0;
                        spriteId = 3;
                        break;
                    case 3:
                        spriteIndex = 1;
                        spriteId = 3;
                        break;
                    case 4:
                        spriteIndex = 1;
                        spriteId = 4;
                        break;
                    case 5:
                        spriteIndex = 2;
                        spriteId = 4;
                        break;
                }
                if(this.fireDelay == 0 && mainShot){
                    GameEngine.screen.addRect(29, spriteIndex, this.attackX, this.attackY + (DIRECTIONS[this.animFrame] << 1), this.mirrored ? 180 : 0);
                    this.fireDelay = fireRate;
                }                
                if(this.reloadTimer == 0 && partShots){
                    for(int idx = 0; idx < this.partCount; idx++){
                        GameEngine.screen.addRect(29, spriteId, this.parts[idx].posX, this.parts[idx].posY, this.mirrored ? 180 - this.angles[idx] : this.angles[idx]);
                    }
                    this.reloadTimer = reloadDelay;
                }
                break;
        }
    }

    public void resetDistance(){  // turn off shield
        // Drops the shield and zeroes the shield charge.
        this.active = false;
        this.addDistance(DISTANCE_MAX, false);
    }

    public boolean performAction(int action){
        int idx;
        // Returns false when the shield is only toggled on, when it is released before it is full,
        // or when a special has no charges. Releasing a full shield falls through and starts the
        // variant's action 21.
        if(action == 21){ // toggle shield
            this.active = !this.active;
            if(this.active){
                return false;
            }else{ // it got toggled off
                if(this.distance < DISTANCE_MAX){
                    this.addDistance(DISTANCE_MAX, false);
                    return false;
                }else{
                    this.addDistance(DISTANCE_MAX, false);                    
                }
            }
        }else if(action == 22 && this.charges > 0){
            this.active = false;
            this.addDistance(DISTANCE_MAX, false);
        }

        switch(this.variant){
            case 0:
                switch(action){
                    case 21:
                        this.attackTimer = 50;
                        this.attackStep = 0;
                        break;
                    case 22: // special
                        if(this.charges <= 0){
                            return false;
                        }
                        // The charge count comes back from the HUD, not from a local
                        // decrement, so the value stored here is whatever removeStep reports.
                        this.charges = GameEngine.screen.hud.removeStep();                        
                        this.bulletCount = 8;
                        this.bullets = new SpriteAnimator[this.bulletCount];
                        this.originX = this.posX;
                        this.originY = this.posY;
                        this.burstRadius = 15; // grow this on each frame
                        // place the balls around me at increment of 45 degrees.
                        for(idx = 0; idx < this.bulletCount; idx++){
                            // Velocity is speed times the fixed-point cosine or sine, shifted down
                            // 16 bits. Eight bullets at idx * 45 degrees make a full ring.
                            this.bullets[idx] = new SpriteAnimator(27, 5 + idx);
                            this.bullets[idx].setPosition(this.posX, this.posY);
                            this.bullets[idx].tempY = 10; // speed
                            this.bullets[idx].tempV = idx * 45; // angle
                            this.bullets[idx].tempZ = (this.bullets[idx].tempY * GameEngine.cosFixed(this.bullets[idx].tempV)) >> 16;
                            this.bullets[idx].tempX = (this.bullets[idx].tempY * GameEngine.sinFixed(this.bullets[idx].tempV)) >> 16;
                        }
                        break;
                }
                break;
            case 1:
                switch(action){
                    case 21:
                        this.bulletCount = 1;
                        this.bullets = new SpriteAnimator[this.bulletCount];
                        // One stationary sprite at the attack point, held for 50 frames.
                        this.originX = this.attackX;
                        this.originY = this.attackY;
                        this.bullets[0] = new SpriteAnimator(28, 3);
                        this.bullets[0].setPosition(this.originX, this.originY);
                        // stationary, so set everything to 0
                        this.bullets[0].tempY = this.bullets[0].tempX = this.bullets[0].tempZ = this.bullets[0].tempV = 0;
                        this.bullets[0].mirrored = this.mirrored;
                        this.attackTimer = 50;
                        this.attackStep = 0;
                        break;
                    case 22:
                        if(this.charges <= 0){
                            return false;
                        }
                        this.charges = GameEngine.screen.hud.removeStep();
                        this.bulletCount = 3;
                        this.bullets = new SpriteAnimator[this.bulletCount];
                        this.attackTimer = 10;
                        this.attackStep = 80;
                        for(idx = 0; idx < this.bulletCount; idx++){
                            this.bullets[idx] = new SpriteAnimator(28, 4);
                            // Three sprites spread across the screen at x = (idx + 1) * 80 - 40,
                            // that is 40, 120 and 200, at y 120. Each moves horizontally at a
                            // random speed from randomInt(4).
                            this.bullets[idx].setPosition((idx + 1) * this.attackStep - (this.attackStep >> 1), 120);
                            this.bullets[idx].tempY = this.bullets[idx].tempZ = GameEngine.randomInt(4);
                            this.bullets[idx].tempX = 0;
                            this.bullets[idx].tempV = 0;
                            this.bullets[idx].setFrame(-1);
                        }
                        break;
                }
                break;
            case 2:
                switch(action){
                    case 21:
                        // At level 1 the three parts are attached at frame 0 only for this attack.
                        // updateAction sets partCount back to 0 when the attack ends.
                        if(level == 1){
                            this.partCount = 3;
                            this.loadPartFrame(0, 0);
                            this.loadPartFrame(1, 0);
                            this.loadPartFrame(2, 0);
                            this.parts[0].setPosition(this.posX + this.offsetX[0], this.posY + this.offsetY[0]);
                            this.parts[1].setPosition(this.posX + this.offsetX[1], this.posY + this.offsetY[1]);
                            this.parts[2].setPosition(this.posX + this.offsetX[2], this.posY + this.offsetY[2]);
                        }
                        this.attackTimer = 40;
                        // attackStep here counts frames down to the next fist label.
                        this.attackStep = 2;
                        break;
                    case 22:
                        if(this.charges <= 0){
                            return false;
                        }
                        this.charges = GameEngine.screen.hud.removeStep();
                        // 30 frames of timing; attackStep again counts down to the next spawn.
                        this.attackTimer = 30; // for animation timing
                        this.attackStep = 0;
                        break;
                }
                break;
        }
        // Lets drawEffects run, and then switches to the action's layer.
        this.started = true;
        this.onSelect(action);
        return true;
    }
    
    public void clearBullets(){        
        // The loop runs bulletCount times, so with a null array and a count of 0 nothing is
        // dereferenced.
        for(int i = 0; i < this.bulletCount; i++){
            this.bullets[i] = null;
        }
        this.bullets = null;
        this.bulletCount = 0;
        this.burstRadius = 0;
        this.originY = 0;
        this.originX = 0;
        this.started = false;        
        this.attackTimer = 0;
        this.attackStep = 0;
        // Ends any action by returning to the fly layer and resetting all timers and effect state.
        this.onSelect(1);
    }    

    /**
     * Runs each frame in layers 21 and 22, after onUpdate has already decremented attackTimer.
     */
    public void updateAction(int action){
        int idx;
        switch(this.variant){
            case 0:
                switch(action){
                    case 21:// shield
                        if(this.attackTimer == 0){
                            clearBullets();
                            break;
                        }
                        // every other frame, spawn the next of 8 wave sprites
                        if((this.attackTimer & 1) != 0){
                            this.attackStep = (this.attackStep + 1 ) & 7;
                            GameEngine.screen.addRect(27, 13 + this.attackStep, this.attackX, this.attackY, this.mirrored ? 180 : 0);
                        }                        
                        break;
                    case 22:
                        int isFinished = 1;
                        // A live bullet moves by its velocity. Once it leaves the rectangle given
                        // by -20, -20, 280, 280 it is marked with layer 99. When no live bullets
                        // remain, the special ends.
                        for(idx = 0; idx < this.bulletCount; idx++){
                            if(this.bullets[idx].layer != 99){
                                this.bullets[idx].setPosition(this.bullets[idx].posX + this.bullets[idx].tempZ, this.bullets[idx].posY + this.bullets[idx].tempX);
                                isFinished = 0;
                                if(!GameEngine.isPointInRect(this.bullets[idx].posX, this.bullets[idx].posY, -20, -20, 280, 280)){
                                    this.bullets[idx].layer = 99; // disable it so we don't check it again
                                }
                            }
                        }
                        this.burstRadius += 11;
                        if(isFinished != 0){
                            clearBullets();
                        }
                        break;
                }
                break;
            case 1:
                switch(action){
                    case 21:
                        if(this.attackTimer > 0){                            
                            this.bullets[0].setPosition(this.attackX, this.attackY);
                            
                            // While the timer runs, the animation is held by jumping back to frame
                            // 2 when it reaches 4. Afterwards it plays out and clears once
                            // finished.
                            if(this.bullets[0].frameNo >= 4){ // hold the frame
                                this.bullets[0].setFrame(2);
                            }                            
                        }else{
                            this.bullets[0].setPosition(this.attackX, this.attackY);
                            if(this.bullets[0].finished){
                                clearBullets();
                            }
                        }
                        break;
                    case 22:
                        // Bullets slide horizontally only, for the 10 frames set in performAction.
                        if(this.attackTimer > 0){
                            for(idx = 0; idx < this.bulletCount; idx++){
                                this.bullets[idx].setPosition(this.bullets[idx].posX + this.bullets[idx].tempZ, this.bullets[idx].posY);
                                this.bullets[idx].loopIfFinished();
                            }
                        }else{
                            clearBullets();
                        }
                        break;
                }                
                break;
            case 2:
                // attackStep counts down here every frame for both variant 2 actions.
                this.attackStep = Math.max(0,this.attackStep - 1);
                switch(action){
                    case 21:
                        // Main shots keep firing during the shield, limited by fireDelay, but part
                        // volleys do not.
                        this.fireShots(true, false);
                        if(this.attackTimer > 0){
                            // animate fist here
                            if(this.attackStep == 0){
                                GameEngine.screen.addSpriteLabel(29, 5, this.parts[0].posX, this.parts[0].posY, this.mirrored ? 180 : 0, 16, 30);
                                GameEngine.screen.addSpriteLabel(29, 6, this.parts[1].posX, this.parts[1].posY, this.mirrored ? 180 : 0, 16, 30);
                                GameEngine.screen.addSpriteLabel(29, 7, this.parts[2].posX, this.parts[2].posY, this.mirrored ? 180 : 0, 16, 30);
                                this.attackStep = 2;
                            }
                            // This break leaves the action switch, so the reset below runs only
                            // after attackTimer reaches 0.
                            break;
                        }
                        // if we're not attacking, then slide fist back to arm.
                        this.parts[0].setPosition(this.posX + this.offsetX[0], this.posY + this.offsetY[0]);
                        this.parts[1].setPosition(this.posX + this.offsetX[1], this.posY + this.offsetY[1]);
                        this.parts[2].setPosition(this.posX + this.offsetX[2], this.posY + this.offsetY[2]);
                        // we aren't attacking, so remove arms if that upgrade was activated
                        if(this.level == 1){
                            this.partCount = 0;
                        }
                        this.clearBullets();
                        break;
                    case 22: // two sets scrolling in from opposite directions
                        if(this.attackTimer > 0){
                            // Reset to 3 after a spawn, so each third frame adds one label from a
                            // random pair in each BULLET_SPAWNS row, with a random sprite choice.
                            if(this.attackStep == 0){
                                idx = GameEngine.randomBelow(3);
                                GameEngine.screen.addSpriteLabel(29, 10 + GameEngine.randomBelow(2), BULLET_SPAWNS[0][idx * 2], BULLET_SPAWNS[0][idx * 2 + 1], 225, 16, 30);
                                idx = GameEngine.randomBelow(3);
                                GameEngine.screen.addSpriteLabel(29, 8 + GameEngine.randomBelow(2), BULLET_SPAWNS[1][idx * 2], BULLET_SPAWNS[1][idx * 2 + 1], 45, 16, 30);
                                this.attackStep = 3;
                            }
                        }else{
                            this.clearBullets();
                        }
                        break;
                }
                break;
        }
    }
    
    public void drawEffects() throws Exception{
        // Nothing is drawn until an action has started. The bullets are drawn before any ring.
        if(!this.started){
            return;
        }
        for(int idx = 0; idx < this.bulletCount; idx++){
            this.bullets[idx].update();
        }
        switch(this.variant){
            case 0:
                switch(this.layer){
                    case 22:                        
                        // draw firework circle here
                        int outer = this.burstRadius;
                        int inner = this.burstRadius - 2;
                        GameCanvas.graphics.setColor(10747895);
                        GameCanvas.graphics.drawArc(this.originX - inner, this.originY - inner, inner << 1, inner << 1, 0, 360);
                        GameCanvas.graphics.setColor(173065215);
                        GameCanvas.graphics.drawArc(this.originX - outer, this.originY - outer, outer << 1, outer << 1, 0, 360);                    
                }
                break;
            case 1:
                switch(this.layer){
                    case 21:

                        break;
                    case 22:

                        break;
                }
                break;
            case 2:
                switch(this.layer){
                    case 21:
                    case 22:

                        break;
                }
                break;
        }
    }

}
