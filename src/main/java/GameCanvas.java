/*
 * Runs the whole game on one full-screen canvas. A background thread loops with a minimum frame
 * time of frameDelayMs, and each pass reads key edges, updates the current state and repaints
 * synchronously. The top-level state number chooses both the update branch in updateGame and the
 * draw branch in paint. Inside the play state, phase chooses a sub-state: live play, scripted
 * scenes, result, credits or a setup screen. Moves between states go through changeState and
 * enterState, which push the previous state on a small byte stack so back actions can pop it,
 * while handleTransition finishes stage moves once a GameEngine particle fade is done. Progress
 * and a six-entry score table are kept in one record store record, and three MIDI players give
 * looping music with a volume setting.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas
  implements Runnable, PlayerListener
{
  /**
   * Top-level values of state. paint and updateGame switch on them, and enterState runs each one's
   * setup.
   */
  public static final int STATE_GAME_MENU = 20;
  public static final int MODE_L = 25;
  public static final int STATE_START = 1;
  public static final int STATE_SOUND_PROMPT = 2;
  public static final int STATE_LOADING = 3;
  public static final int STATE_HIGH_SCORES = 4;
  public static final int STATE_MAIN_MENU = 5;
  public static final int STATE_PLAY = 6;
  public static final int STATE_SOUND = 7;
  public static final int STATE_HELP = 8;
  public static final int STATE_ABOUT = 9;
  public static final int STATE_EXIT = 100;
  /**
   * Values of phase while state is STATE_PLAY, read by updatePlay and drawPlay.
   */
  public static final int SUB_PLAY = 0;           
  public static final int SUB_RESULT = 1;
  public static final int SUB_CREDITS = 2;
  public static final int OPTION_3 = 3;
  public static final int OPTION_5 = 5;
  public static final int OPTION_6 = 6;
  public static final int SUB_SCRIPT = 7;
  public static final int OPTION_8 = 8;
  public static final int OPTION_9 = 9;
  public static final int SUB_STORY_SETUP = 10;
  public static final int SUB_ARCADE_SETUP = 11;
  
  public static final int MODE_0 = 0;
  public static final int MODE_1 = 1;           
  public static final int MODE_2 = 2;            
  public static final int FLAG_0 = 0;           
  public static final int FLAG_1 = 1;           
  public static final int FLAG_7 = 7;           
  public static final int DIR_0 = 0;
  /**
   * Compared against pickup.animIndex + 1 in updatePickup to choose the pickup's effect.
   */
  public static final int PICKUP_POWER_UP = 1;            
  public static final int PICKUP_ENERGY = 2;            
  public static final int PICKUP_CHARGE = 3;            
  public static final int DIR_4 = 4;            
  public static final int DIR_5 = 5; 
  public static final int DIR_6 = 6;           
  public static final int DIR_5B = 5;          
  public static final int KEY_0 = 0;            
  public static final int KEY_1 = 1;            
  public static final int KEY_2 = 2;            
  public static final int KEY_3 = 3;            
  public static final int KEY_4 = 4;            
  public static final int KEY_8 = 8; 
  
  int titleStep;
  /**
   * Scratch result of mapKey: the one bit for the last mapped key code, or 0.
   */
  int keyBits;
  long pressTime;
  long releaseTime;
  /**
   * Input slots: [0] bits held now, [1] the previous frame's bits, [2] length of the last hold and
   * [3] gap before the last press, both in timeBase ticks.
   */
  private int[] padState;
  boolean redraw;
  boolean active;
  boolean suspended;
  /**
   * Minimum frame length in milliseconds; 83 ms gives about 12 frames per second.
   */
  long frameDelayMs;
  static final int MAX_SLOTS = 12; 
  static Graphics graphics;
  /**
   * Backing array of the state stack used by pushState and popState: 8 byte entries, with stackTop
   * at -1 when empty.
   */
  byte[] keyBuf;
  int stackTop = -1;
  public static PlayerShip hero;
  public static SpriteAnimator pickup;
  Boss boss;
  int transitionTimer;
  public static SpriteAnimator spareSprite5;
  public static SpriteAnimator spareSprite1;
  public static SpriteAnimator spareSprite2;
  public static SpriteAnimator spareSprite3;
  public static SpriteAnimator spareSprite4;

  public static SpriteAnimator bgLayer1;
  public static SpriteAnimator bgLayer2;
  public static SpriteAnimator bgLayer3;
  public static SpriteAnimator bgLayer4;
  public static SpriteAnimator bgLayer5;

  
  /**
   * Horizontal offset of the two cloud images in stage 4, moved 1 px per frame and wrapped by 240.
   */
  int cloudOffset;
  /**
   * Ground tiles of stage 0, moved and recycled by scrollLayers and drawn by drawLayers.
   */
  Vector sprites;
  int spriteCount;
  int spareCounter;
  static Hud hud;
  /**
   * bgOffset scrolls the clipped menu background image 1 px per frame, and farOffset scrolls the
   * sky strip 3 px per frame.
   */
  int bgOffset;
  int farOffset;
  SpriteAnimator skyStrip;
  SpriteAnimator titleSprite;
  SpriteAnimator selector;
  SpriteAnimator selectorHead;
  SpriteAnimator pointer;
  /**
   * The main menu selector bobs between offsets -4 and 4, one pixel per frame, and bobUp gives the
   * direction.
   */
  int bobOffset;
  boolean bobUp;
  boolean confirmed;
  /**
   * True for the setup reached from the first main menu entry, which keeps one saved progress;
   * false for the slot setup, which keeps three slots.
   */
  boolean levelMode;
  /**
   * Which row of a setup screen has focus. When true, confirmSelection continues from saved data;
   * when false it starts fresh.
   */
  boolean focusOnList;
  /**
   * Turns on the guide dialogs that checkGuide shows in stage 0. It is saved with the record.
   */
  boolean guideOn;
  SpriteAnimator menuItem2;
  SpriteAnimator menuItem1;
  SpriteAnimator menuItem3;
  SpriteAnimator optionLeft;
  SpriteAnimator optionRight;
  boolean inBoard;
  SpriteAnimator trackHead;
  SpriteAnimator trackTail;
  SpriteAnimator trackMid;
  SpriteAnimator trackRow;
  SpriteAnimator trackBadge;
  /**
   * Chosen slot in the slot setup, always 0 to 2, and the index into the slot arrays.
   */
  int slotIndex;
  /**
   * Scroll of the preview rows, moving from 0 to -96 and then wrapping back to 0.
   */
  int rowScroll;
  /**
   * Step counter of the current scripted scene. In the result and credits phases it counts frames
   * instead.
   */
  int subStep;
  /**
   * Stage or script number set by startStage. Values 0 to 5 are stages, and 7 is the closing
   * scene.
   */
  int pendingAction;
  /**
   * True when the stage was started with confirm, which selects the intro script instead of the
   * exit script.
   */
  boolean confirmPending;
  SpriteAnimator dialogSprite;
  SpriteAnimator dialogSprite2;
  SpriteAnimator highlight;
  SpriteAnimator titleLabel;
  boolean gameFinished;
  boolean heroCentering;
  /**
   * High score table in descending order, six entries.
   */
  int[] scores;
  /**
   * Always holds scores[5], the lowest entry, which a new score must beat to get in.
   */
  int topScore;
  SpriteAnimator digitSprite;
  /**
   * Set on entering sub-states 8 and 9 for GameEngine-side drawing.
   */
  public static int fadeLevel;
  public static int fadeTop;
  /**
   * Ends the credits phase when it becomes true; the credits setup clears it.
   */
  public static boolean waitingInput;
  SpriteAnimator panel;
  SpriteAnimator marker;

  /**
   * Progress for levelMode play: stage, level, charges and score, saved and loaded by syncSave.
   */
  int savedStage;
  int savedLevel;
  byte savedCharge;
  int savedScore;
  /**
   * Per-slot progress for slot play, three entries each, indexed by slotIndex.
   */
  int[] slotStage;
  int[] slotLevel; 
  byte[] slotCharges;
  int[] slotScore;
  int[] slotVariant;
  SpriteAnimator statusLabel;
  /**
   * Current top-level state. enterState writes it through a byte cast, and popState returns
   * earlier values.
   */
  int state;              
  /**
   * Current sub-state while in STATE_PLAY. enterSubState sets it for every value it is given.
   */
  int phase = 0;              
  int spareI = 0;
  int spareAv = 2;
  int spareP = 0;
  /**
   * ringIndex picks one of the 7 main menu entries, and menuIndex one of the 5 in-game menu
   * entries.
   */
  int ringIndex;
  int menuIndex;
  SpriteAnimator headerSprite;
  SpriteAnimator[] menuItems;
  /**
   * Enables the second main menu entry. It is saved, and it is set when the last stage's boss
   * falls in level mode or when a finished game is saved.
   */
  boolean slotModeUnlocked;   
  /**
   * When set, the next write leaves the stored progress fields as they are. It is cleared after
   * that one write.
   */
  boolean keepProgress;    
  Vector projectiles; 
  Vector itemGroups;      
  int groupCount;
  int frameCounter;      
  int projectileCount;     
  long spawnTicks;
  long startTick;
  /**
   * Bits pressed this frame that were not held the frame before; updateKeyState recomputes it
   * every frame.
   */
  static int justPressedMask;
  /**
   * Set by enterStage with a fade. handleTransition then loads pendingLevel once the fade is done.
   */
  boolean pendingReturn;
  int pendingLevel;
  boolean spareN;
  RecordStore saveStore; 
  boolean saved = false;
  /**
   * Target of a changeState or changeSubState that started a particle effect; -1 once an immediate
   * change has been applied.
   */
  int nextState;
  boolean transitioning;
  int pendingSub;
  boolean subTransitioning;
  /**
   * Frames counted in guided stage 0. checkGuide opens a hint when it reaches exactly 20.
   */
  int idleTicks; 
  public static int prevState = -1;
  public static int spareAi = 0;
  /**
   * Index of the string shown in the dialog box. handleDialogInput advances it through chained
   * strings.
   */
  int textId;
  /**
   * Countdown from 6 to 0 that sizes the pulsing outlines in guide dialogs.
   */
  int blinkTicks;
  int cursorX;
  int cursorY;
  public static StringBuffer titleText = new StringBuffer();
  public String loadingText = "\u6570\u636e\u8f7d\u5165\u4e2d";
  public int loadProgress = 0;
  int spareAf;
  Image background;
  boolean stageEnding;
  int count;
  /**
   * currentTrack and lastTrack index players, with -1 meaning none played yet.
   */
  int currentTrack = -1;
  int lastTrack = -1;
  /**
   * Remaining replays: -1 loops forever, a positive value counts the restarts left, and 0 plays no
   * more.
   */
  int repeatCount = 0;
  int trackCount = 3;
  /**
   * musicBroken is set by player errors or failed starts and causes a retry from the main menu on.
   * audioAvailable is false until loadMusic succeeds or while the device is unavailable.
   */
  boolean musicBroken;
  boolean audioAvailable;
  /**
   * One player per track, created by loadMusic and released by releaseMusic.
   */
  static Player[] players;

  /**
   * Registers the canvas as GameEngine.screen, shows it and starts the game thread. The thread
   * idles until showNotify sets active, and its first update, in STATE_START, moves straight to
   * the sound prompt, which loads the resources.
   */
  public GameCanvas()
  {
    this.frameDelayMs = 83L;
    this.spareAf = 0;
    GameEngine.screen = this;
    // Must run before the thread starts, because every update reads padState.
    initInput();
    this.state = STATE_START;
    GameEngine.tickTimer = 0L;
    GameEngine.timeBase = 0L;
    this.spawnTicks = 0L;
    Display.getDisplay(GMIDlet.instance).setCurrent(this);
    // Started last, so all fields above are set before run() reads them.
    new Thread(this).start();
  }
  
  protected void initInput() {
    // This is the same array as GameEngine.layout. Input code writes only indices 0 to 3, so the
    // layout values read at 4, 5, 6, 8 and 11 stay intact.
    this.padState = GameEngine.layout;
    this.keyBuf = new byte[8];
    this.redraw = true;
  }
  
  protected void hideNotify() {
    // Only from the sound prompt onward. Music stops and the pause screen stays up until
    // updateGame sees key bit 131072.
    if (this.state >= STATE_SOUND_PROMPT) {
      stopPlayback();
      this.active = false;
      this.suspended = true;
    }
  }
  
  /**
   * Does not clear suspended, so after a hide the pause screen is still shown until the resume
   * key.
   */
  protected void showNotify() {
    this.redraw = true;
    this.active = true;
  }

  protected void keyPressed(int keyCode) {
    if (GameEngine.dirty) {
      // While GameEngine.dirty is false, key codes are not added to padState[0]. Only keyReleased sets
      // it back to true, so a second key pressed during a hold is ignored.
      this.padState[0] |= mapKey(keyCode);
      GameEngine.busy = true;
      GameEngine.dirty = false;
    }
    // Times are in timeBase ticks, which count frames, not milliseconds.
    this.pressTime = GameEngine.timeBase;
    // padState[3] holds the gap between this press and the last release, in run-loop ticks of
    // GameEngine.timeBase.
    this.padState[3] = (int)(this.pressTime - this.releaseTime);
  }

  protected void keyReleased(int keyCode) {
    // Clears every held bit at once, even if another key is still down.
    this.padState[0] = 0;
    GameEngine.dirty = true;
    GameEngine.busy = false;
    this.releaseTime = GameEngine.timeBase;
    this.padState[2] = (int)(this.releaseTime - this.pressTime);
  }

  /**
   * Maps a key code to one bit, using its absolute value, so -6 and 6 both give 65536. Menus test
   * masks that join a code bit with a digit bit, for example 32784 = 32768 (code 3) + 16 (digit 4)
   * and 8256 = 8192 (code 4) + 64 (digit 6).
   */
  private int mapKey(int keyCode) {
    int absCode = Math.abs(keyCode);
    this.keyBits = 0;
    if (absCode < 35) {
      switch (absCode) {
      case 1:
        this.keyBits = 4096;
        break;
      case 2:
        this.keyBits = 16384;
        break;
      case 3:
        this.keyBits = 32768;
        break;
      case 4:
        this.keyBits = 8192;
        break;
      case 5:
        this.keyBits = 262144;
        break;
      case 6:
        this.keyBits = 65536;
        break;
      case 7:
        this.keyBits = 131072;
        break;
      case 11:
        this.keyBits = 524288;
        break;
      }
    } else if (absCode < 48) {
      switch (absCode) {
      case 35:
        this.keyBits = 2048;
        break;
      case 42:
        this.keyBits = 1024;
        break;
      }
    } else if (absCode <= 57) {
      // Digits 0 to 9 (codes 48 to 57) map to bits 0 to 9; for example '5' (53) gives 1 << 5 = 32.
      this.keyBits = 1 << absCode - 48;
    }
    // Codes that match no case return 0.
    return this.keyBits;
  }
  
  /**
   * Rising-edge detection: with previous 0 and current 32 the mask is 32, and on the next frame
   * with both at 32 it is 0. It must run once per frame, before any isJustPressed test.
   */
  private void updateKeyState() {
    justPressedMask = (padState[1] ^ padState[0]) & padState[0];
    padState[1] = padState[0];
  }
  
  public static final boolean isJustPressed(int mask) {
    return (justPressedMask & mask) != 0;
  }
  
  /**
   * Reads padState[1], which after updateKeyState equals the bits held this frame.
   */
  public final boolean isHeld(int mask) {
    return (padState[1] & mask) != 0;
  }

  public final void clearKeys() {
    padState[0] = 0;
    padState[1] = 0;
    justPressedMask = 0;
  }


  void pushState(int value) {
    // Values are cast to byte; every state constant here, up to 100, fits.
    this.keyBuf[++this.stackTop] = (byte)value;
  }


  int popState() {
    // An empty stack returns the current state, so a back action from the bottom of the stack
    // stays put.
    if (isStackEmpty()) {
      return this.state;
    }
    return this.keyBuf[(this.stackTop--)];
  }


  boolean isStackEmpty() {
    return this.stackTop == -1;
  }


  void clearStack() {
    this.stackTop = -1;
  }
  
  protected void paint(Graphics g1) {
    // Stored in the static field only for the length of this call, so the draw helpers can reach
    // it without a parameter.
    graphics = g1;
    try {
      if (suspended) {
        drawPaused();
      } else {
        switch (state) {
        case STATE_SOUND_PROMPT:
          drawSoundPrompt();
          break;
        case STATE_LOADING:
          drawLoading();
          break;
        case STATE_HIGH_SCORES:
          drawHighScores();
          break;
        case STATE_MAIN_MENU:
          drawMainMenu();
          break;
        case STATE_PLAY:
          drawPlay(phase);
          break;
        case STATE_SOUND:
          drawSoundScreen();
          break;
        case STATE_HELP:
          drawHelp();
          break;
        case STATE_ABOUT:
          drawAbout();
          break;
        case STATE_GAME_MENU:
          drawGameMenu();
          break;
        }
        // The dialog box, the hint and the particle effect are drawn over every state's screen, in
        // that order, so fades cover everything.
        drawDialog();
        GameEngine.drawHint();
        GameEngine.updateParticles();
      }
    } catch (Exception ex) {
        // Any drawing failure abandons the rest of this frame, and the next repaint starts fresh.
        System.out.println(ex);
        graphics = null;
        return;
    }
    graphics = null;
  }
  
  public void run() {
    // The game loop runs until GameEngine.exitRequested is set, which happens only when the exit
    // state is reached. Music is then released and the MIDlet shut down.
    while (!GameEngine.exitRequested) {
      Thread.yield();
      // active is false until showNotify, so updates and repaints stop while the canvas is hidden.
      if (active) {
        long startMillis = System.currentTimeMillis();
        try {
          updateGame();
          // serviceRepaints makes paint finish before the frame timer below is checked.
          repaintNow();
          if (GameEngine.running) {
            GameEngine.timeBase += 1L;
            // GameEngine.tickTimer advances only in state 6 while no text box is active. After more
            // than 12 such ticks, GameEngine.tickTimer(false) is called and the count restarts.
            if (state == STATE_PLAY && GameEngine.keyState == 0) { 
              GameEngine.tickTimer += 1L;
            }
            if (GameEngine.tickTimer > 12L) {
              GameEngine.tickTimer(false);
              GameEngine.tickTimer = 0L;
            }
          }
          // Spins with yields until frameDelayMs has passed since the frame began; for example, 30
          // ms of work is followed by about 53 ms of waiting. A negative elapsed time, from the
          // clock going back, ends the wait at once.
          while (true) {
            Thread.yield();
            long elapsed = System.currentTimeMillis() - startMillis;
            if ((!(elapsed >= frameDelayMs)) && (!(elapsed < 0L))) continue;
            break;
          }
          
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    releaseMusic();
    GMIDlet.shutdown();
  }
  
  /**
   * Blocks until paint has run, so the screen matches the state that was just updated.
   */
  public void repaintNow() {
    repaint();
    serviceRepaints();
  }

  public void repaintAndPause() {
    repaint();
    serviceRepaints();
    pause(60);
  }
  
  public void pause(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Runs one frame of logic in a fixed order: key edges, pause handling, music recovery, then
   * dialog input or the current state, and finally handleTransition. While suspended it returns
   * before handleTransition, so fades also wait.
   */
  void updateGame() throws Exception {
    updateKeyState();
    if (suspended) {
      if (isJustPressed(131072)) {
        replayMusic();
        redraw = true;
        suspended = false;
      }
      return;
    }
    // Retried every frame from the main menu on, for as long as audio is available and playback
    // keeps failing.
    if (this.musicBroken && audioAvailable && this.state >= STATE_MAIN_MENU) {
      this.musicBroken = false;
      replayMusic();
    }
    // While a particle effect runs, no state or dialog input is handled and only handleTransition
    // advances.
    if (!GameEngine.effectActive) {
      // keyState values other than 0 and 3 mean a dialog owns the input; under 0 or 3 the state
      // logic runs.
      if ((GameEngine.keyState != 0) && (GameEngine.keyState != 3)) {
        handleDialogInput();
      } else {
        switch (state) {
        case STATE_START:
          // An immediate change, so enterState runs initGame within this frame.
          changeState(STATE_SOUND_PROMPT, -1);
          break;
        case STATE_SOUND_PROMPT:
          if (isJustPressed(65536)) {
            GameEngine.musicOn = true;
            // Starting volume step 4 of 8, which is player level 48.
            this.count = 4;
            changeState(STATE_MAIN_MENU, -1);
            this.titleSprite = null;
          } else if (isJustPressed(131072)) {
            GameEngine.musicOn = false;
            this.count = 4;
            changeState(STATE_MAIN_MENU, -1);
            this.titleSprite = null;
          }
          break;
        case STATE_HIGH_SCORES:
          // The first back press starts the panel's closing animation 1. The state is popped only
          // after that animation finishes.
          if (!this.confirmed) {
            if (isJustPressed(131072)) {
              this.confirmed = true;
              this.panel.setAnimation(1);
            }
          } else if (this.panel.finished) {
            this.state = popState();
            redraw = true;
          }
          break;
        case STATE_MAIN_MENU:
          int moved = 0;
          if (padState[0] != 0) {
            if (isJustPressed(32784)) {
              // Adding 6 modulo 7 steps back one: from 0 it goes to 6, and from 3 to 2.
              this.ringIndex = (this.ringIndex + 6) % 7;
              moved = 1;
            } else if (isJustPressed(8256)) {
              this.ringIndex = (this.ringIndex + 1) % 7;
              moved = 1;
            } else if ((isJustPressed(65536)) || (isJustPressed(262144))) {
              switch (this.ringIndex) {
              case 0:
                changeState(STATE_PLAY, -1);
                enterSubState(SUB_STORY_SETUP);
                break;
              case 1:
                // The second entry does nothing until slotModeUnlocked is set, either from the save
                // or when the last stage is finished in level mode.
                if (!slotModeUnlocked) {
                  break;
                }
                enterSubState(SUB_ARCADE_SETUP);
                changeState(STATE_PLAY, -1);
                break;
              case 2:
                changeState(STATE_SOUND, -1);
                break;
              case 3:
                changeState(STATE_HIGH_SCORES, -1);
                break;
              case 4:
                changeState(STATE_HELP, -1);
                break;
              case 5:
                changeState(STATE_ABOUT, -1);
                break;
              case 6:
                changeState(STATE_EXIT, -1);
                break;

              }
            }
          }
          // Checked again because the selection above may have left the menu.
          if (this.state == STATE_MAIN_MENU) {
            if (moved != 0) {
              // Animation 8 plays on every move; once it finishes, the head switches to 9 +
              // ringIndex, or to 40 for the locked second entry.
              selectorHead.setAnimation(8);
              this.selector.setAnimation(this.ringIndex);
            }
            if ((this.selectorHead.animIndex == 8) && 
                (this.selectorHead.finished)) {
              if ((this.ringIndex == 1) && (!this.slotModeUnlocked)) {
                this.selectorHead.setAnimation(40);
              } else {
                this.selectorHead.setAnimation(9 + this.ringIndex);
              }
            }
            if (this.bobUp) {
              this.bobOffset -= 1;
              this.selector.posY -= 1;
              if (this.bobOffset == -4) {
                this.bobUp = false;
              }
            } else {
              this.bobOffset += 1;
              this.selector.posY += 1;
              if (this.bobOffset == 4) {
                this.bobUp = true;
              }
            }
            this.selectorHead.posY = this.selector.posY;
            // These are (x, y) pairs, one per ringIndex, giving the pointer offset from the
            // selector. Index 2*i is x and 2*i+1 is y.
            int[] offsets = { 
              0, -54, 39, -35, 57, 0, 39, 36, -37, 36, -54, 0, -36, -35 };
            this.pointer.setPosition(this.selector.posX + offsets[(this.ringIndex << 1)], 
              this.selector.posY + offsets[((this.ringIndex << 1) + 1)]);
          }
          break;
          case STATE_PLAY:
              updatePlay(this.phase);
              break;
          case STATE_SOUND:
              // Volume runs from 0 to 8. Raising it while music is off turns music on at step 1
              // and starts track 0.
              if (this.padState[0] == 0) {
                 ;
              } else if (isJustPressed(32784)) {
                if (this.count > 0) {
                  changeVolume(false);
                }
              } else if (isJustPressed(8256)) {
                if (this.count < 8) {
                  if (!GameEngine.musicOn) {
                    GameEngine.musicOn = true;
                    this.count = 1;
                    playMusic(0, -1);
                  } else {
                    changeVolume(true);
                  }
                }
              } else if ((isJustPressed(65536)) || (isJustPressed(262144))) {
                this.state = popState();
                redraw = true;
                this.marker = null;
                // Leaving with the volume at 0 stops the player and turns music off.
                if (this.count == 0) {
                  stopPlayback();
                  GameEngine.musicOn = false;
                }
              }
              break;
          case STATE_HELP:
              // 4100 (code 1 or digit 2) pages back and 16640 (code 2 or digit 8) pages forward.
              // The page helpers return true only when the page changed.
              if (isJustPressed(4100)) {
                if (GameEngine.retreatTextPage(0)) {
                  redraw = true;
                }
              } else if (isJustPressed(16640)) {
                if (GameEngine.advanceTextPage(0)) {
                  redraw = true;
                }
              } else if (isJustPressed(131072)) {
                this.state = popState();
                GameEngine.clearTextBox(0);
                redraw = true;
              }
              break;
          case STATE_ABOUT:
              if (isJustPressed(4100)) {
                if (GameEngine.retreatTextPage(1)) {
                  redraw = true;
                }
              } else if (isJustPressed(16640)) {
                if (GameEngine.advanceTextPage(1)) {
                  redraw = true;
                }
              } else if (isJustPressed(131072)) {
                this.state = popState();
                GameEngine.clearTextBox(1);
                redraw = true;
              }
              break;
          case STATE_GAME_MENU:
              if (padState[0] == 0) {
                  ;
              } else if (isJustPressed(4100)) {
                  // Five entries with wraparound: (index + 4) % 5 steps back one.
                  this.menuIndex = (this.menuIndex + 4) % 5;
              } else if (isJustPressed(16640)) {
                  this.menuIndex = (this.menuIndex + 1) % 5;
              } else if ((isJustPressed(65536)) || (isJustPressed(262144))) {
                  redraw = true;
                  switch (this.menuIndex) {
                  case 0:
                      this.state = popState();
                      break;
                  case 1:
                      // Clears the world and returns to stage 0 art for the next game.
                      resetGame();
                      changeState(STATE_MAIN_MENU, -1);
                      GameEngine.tileIndex = 0;
                      break;
                  case 2:
                      changeState(STATE_SOUND, -1);
                      break;
                  case 3:
                      changeState(STATE_HELP, -1);
                      break;
                  case 4:
                      changeState(STATE_EXIT, -1);
                  }
              }else if (isJustPressed(131072)) {
                this.state = popState();
              }
              break;
        case STATE_EXIT:
          // Read by run(), which then leaves its loop and shuts down.
          GameEngine.exitRequested = true;
          break;
        }
      }
    }
    handleTransition();
  }
    
  /**
   * Builds all shared resources on the way into the sound prompt. It pushes the current state and
   * repaints the loading screen first, then pops back at the end; the caller, enterState, then
   * sets the prompt state. Strings, animations and images load before any SpriteAnimator is built
   * here.
   */
  void initGame() throws Exception {
    redraw = true;
    pushState(state);
    state = STATE_LOADING;
    repaintNow();
    this.projectiles = new Vector();
    this.itemGroups = new Vector();
    this.sprites = new Vector();
    GameEngine.loadStrings();
    GameEngine.loadAnimations();
    GameEngine.loadImages(-1);
    // The HUD is created before the save is read, because applyLevel and the setup screens depend
    // on it.
    hud = new Hud();
    skyStrip = new SpriteAnimator(0, 0);
    skyStrip.setPosition(0, 180);

    titleSprite =  new SpriteAnimator(0, 1);
    titleSprite.setPosition(GameEngine.layout[8], GameEngine.layout[11]);

    panel = new SpriteAnimator(2, 0);
    panel.setPosition(GameEngine.layout[8], 40);
    panel.refreshRects();

    digitSprite = new SpriteAnimator(3, 3);

    headerSprite = new SpriteAnimator(1, 37);
    headerSprite.setPosition(GameEngine.layout[8], GameEngine.layout[12]);
    headerSprite.refreshRects();

    menuItems = new SpriteAnimator[5];
    for (int idx = 0; idx < 5; idx++) {
      menuItems[idx] = new SpriteAnimator(1, 17 + idx);
      menuItems[idx].setPosition(GameEngine.layout[8], headerSprite.hitY + 10 + idx * 20);
    }
    statusLabel = new SpriteAnimator(3, 19);

    // Starts with six zero entries, so any positive score enters the table when no save exists.
    scores = new int[6];

    hero = new PlayerShip(5, 0, 30, GameEngine.layout[11]);
        
    GameEngine.loadDateTables();

    slotStage = new int[3];
    slotLevel = new int[3];
    slotCharges = new byte[3];
    slotScore = new int[3];
    slotVariant = new int[3];
    titleLabel = new SpriteAnimator(3, 16);
    titleLabel.setPosition(40, 100);
    // With no saved record, defaults are used: level 1, one charge, and each slot at level 1 and
    // one charge.
    if (hasSaveData())
      loadGame();
    else {
        for (int idx = 0; idx < 3; idx++) {
          slotLevel[idx] = 1;
          slotCharges[idx] = 1;
        }
        savedStage = 0;
        savedLevel = 1;
        savedScore = 0;
        savedCharge = 1;
        guideOn = true;
        levelMode = true;
    }
    // audioAvailable is set only once all three players have been realized; until then playMusic
    // does nothing.
    loadMusic();
    pause(100);
    
    this.state = popState();
  }
    
  /**
   * Clears the world objects of the current stage: background, ground sprites, boss, item groups,
   * shots and scene sprites. The hero and progress are left alone.
   */
  void resetGame() {
    this.background = null;

    this.sprites.removeAllElements();
    this.spriteCount = 0;
    this.boss = null;

    int size = this.itemGroups.size();
    // Each group is cleared before the vector is emptied.
    for (int idx = 0; idx < size; idx++) {
        ((ItemGroup)this.itemGroups.elementAt(idx)).clear();
    }
    this.itemGroups.removeAllElements();

    this.projectiles.removeAllElements();
    this.projectileCount = 0;

    resetDialogs();
  }

  /**
   * With a fade, only the target is recorded and the effect started; handleTransition calls back
   * here with fade false once the effect ends. Without a fade, the stage is built now: hero reset
   * at (30, 120), world cleared, stage art loaded and the spawn script restarted.
   */
  void enterStage(int level, boolean fade) {
    this.pendingLevel = level;
    if (fade) {
      GameEngine.startParticles(2, false, 2, 0);
      this.pendingReturn = true;
    } else {
      GameEngine.tileIndex = this.pendingLevel;
      // Stage 0 is never saved as progress here.
      if (GameEngine.tileIndex != 0) {
        saveGame(false);
      }
      hero.setPosition(30, 120);
      hero.resetState();
      resetGame();
      loadStageArt();
      clearLevel();
    }
  }

  void loadGame() {
    syncSave(false);
  }

  // optionally reloads the stored record first, then writes the current progress back
  void saveGame(boolean reloadFirst) {
    if (reloadFirst) {
      loadGame();
    }
    syncSave(true);
  }

  /**
   * Opens the "csj" store, creating it if it is absent, and reports whether it holds any record.
   * Any exception counts as no save.
   */
  boolean hasSaveData() {
    boolean found = false;
    try {
      RecordStore store;
      RecordEnumeration records = (store = RecordStore.openRecordStore("csj", true))
          .enumerateRecords(null, null, false);
      found = records.hasNextElement();
      records.destroy();
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {
    }
    return found;
  }

  /**
   * Reads or writes the single save record in a fixed layout: two booleans, six score ints, then
   * stage, level, charge byte and score, then three slots of stage, level, charge byte, score and
   * variant. That totals 2 + 24 + 13 + 3 × 17 = 90 bytes, and reads and writes must keep the same
   * field order.
   */
  void syncSave(boolean write) {
    RecordStore store = null;
    try {
      RecordEnumeration records = (store = RecordStore.openRecordStore("csj", true))
          .enumerateRecords(null, null, false);
      if (write) {
        GameEngine.outBuffer = new ByteArrayOutputStream();
        GameEngine.writer = new DataOutputStream(GameEngine.outBuffer);
        // gameFinished makes the write unlock slot mode and keep the stored progress fields
        // unchanged. Both gameFinished and keepProgress are reset after one write.
        if (gameFinished) {
          slotModeUnlocked = true;
        }
        GameEngine.writer.writeBoolean(slotModeUnlocked);
        GameEngine.writer.writeBoolean(guideOn);
        for (int idx = 0; idx < 6; idx++) {
          GameEngine.writer.writeInt(scores[idx]);
        }
        // Before writing, the live hero progress is copied into the level fields or into the
        // chosen slot, depending on levelMode.
        if (!gameFinished && !keepProgress) {
          if (levelMode) {
            savedStage = GameEngine.tileIndex;
            savedLevel = PlayerShip.level;
            savedCharge = (byte) hero.charges;
            savedScore = hero.score;
          } else {
            slotStage[slotIndex] = GameEngine.tileIndex;
            slotLevel[slotIndex] = PlayerShip.level;
            slotCharges[slotIndex] = (byte) hero.charges;
            slotScore[slotIndex] = hero.score;
            slotVariant[slotIndex] = hero.variant;
          }
        } else {
          gameFinished = false;
          keepProgress = false;
        }
        GameEngine.writer.writeInt(savedStage);
        GameEngine.writer.writeInt(savedLevel);
        GameEngine.writer.writeByte(savedCharge);
        GameEngine.writer.writeInt(savedScore);
        for (int idx = 0; idx < 3; idx++) {
          GameEngine.writer.writeInt(slotStage[idx]);
          GameEngine.writer.writeInt(slotLevel[idx]);
          GameEngine.writer.writeByte(slotCharges[idx]);
          GameEngine.writer.writeInt(slotScore[idx]);
          GameEngine.writer.writeInt(slotVariant[idx]);
        }
        GameEngine.writer.flush();
        byte[] data = GameEngine.outBuffer.toByteArray();
        // Overwrites record id 1 when a record exists; otherwise adds the first one.
        if (store.getNumRecords() > 0) {
          store.setRecord(1, data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
        saved = true;
        GameEngine.outBuffer.close();
        GameEngine.writer.close();
        GameEngine.outBuffer = null;
        GameEngine.writer = null;
      } else if (records.hasNextElement()) {
        // Reads whichever record the enumeration gives first.
        byte[] record = store.getRecord(records.nextRecordId());
        GameEngine.inBuffer = new ByteArrayInputStream(record);
        GameEngine.reader = new DataInputStream(GameEngine.inBuffer);
        slotModeUnlocked = GameEngine.reader.readBoolean();
        guideOn = GameEngine.reader.readBoolean();
        // With gameFinished set, the 6 stored scores (6 ints = 24 bytes) are skipped so the
        // in-memory table is kept. The remaining fields still line up.
        if (!gameFinished) {
          for (int idx = 0; idx < 6; idx++) {
            scores[idx] = GameEngine.reader.readInt();
          }
          topScore = scores[5];
        } else {
          GameEngine.reader.skip(24L);
        }
        savedStage = GameEngine.reader.readInt();
        savedLevel = GameEngine.reader.readInt();
        savedCharge = GameEngine.reader.readByte();
        savedScore = GameEngine.reader.readInt();
        for (int idx = 0; idx < 3; idx++) {
          slotStage[idx] = GameEngine.reader.readInt();
          slotLevel[idx] = GameEngine.reader.readInt();
          slotCharges[idx] = GameEngine.reader.readByte();
          slotScore[idx] = GameEngine.reader.readInt();
          slotVariant[idx] = GameEngine.reader.readInt();
        }
        saved = true;
        GameEngine.reader.close();
        GameEngine.inBuffer.close();
        GameEngine.reader = null;
        GameEngine.inBuffer = null;
      }
      records.destroy();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Closed in its own try, so the store is closed even after a read or write failure.
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // inserts the score into the descending high score table
  boolean recordScore(int score) {
    // Scores not above the lowest entry are rejected. Otherwise the first entry below the score is
    // found and the rest shift down, dropping the last. Example: {900,500,300,200,100,50} with 400
    // stops at index 2 and gives {900,500,400,300,200,100}. A score equal to an entry stops the
    // walk, leaving the table unchanged while still returning true.
    if (score <= topScore) {
      return false;
    }
    int idx = 0;
    while (idx < 6 && score != scores[idx]) {
      if (score <= scores[idx]) {
        idx++;
        continue;
      }
      if (idx != 5) {
        System.arraycopy(scores, idx, scores, idx + 1, 5 - idx);
      }
      scores[idx] = score;
      break;
    }
    topScore = scores[5];
    return true;
  }

  /**
   * With a negative effect the state changes now. Otherwise only the particle effect starts, and
   * transitioning and nextState stay set; this method does not change state itself in that case.
   */
  void changeState(int next, int effect) {
    transitioning = true;
    this.nextState = next;
    if (effect < 0) {
      enterState(next);
      this.nextState = -1;
      transitioning = false;
    } else {
      GameEngine.startParticles(effect, false, 2, 0);
    }
  }

  /**
   * Pushes the old state, unless it is the same, so back actions can return to it. Then it runs
   * the target's setup and clears all input. Any exception skips the remaining steps, including
   * the final state assignment.
   */
  void enterState(int next) {
    try {
      if (state != next) {
        pushState(state);
      }
      redraw = true;
      switch (next) {
      case STATE_SOUND_PROMPT:
        initGame();
        break;
      case STATE_LOADING:
        titleStep = 0;
        break;
      case STATE_HIGH_SCORES:
        confirmed = false;
        panel.setAnimation(0);
        break;
      case STATE_MAIN_MENU:
        // The main menu is the root, so the stack is emptied and back presses have nothing to pop.
        clearStack();
        if (skyStrip == null) {
          skyStrip = new SpriteAnimator(0, 0);
          skyStrip.setPosition(0, 180);
          farOffset = 0;
        }
        selector = new SpriteAnimator(1, 0);
        selector.setPosition(GameEngine.layout[8], GameEngine.layout[11]);
        selectorHead = new SpriteAnimator(1, 9);
        selectorHead.setPosition(GameEngine.layout[8], GameEngine.layout[11]);
        pointer = new SpriteAnimator(1, 7);
        pointer.setPosition(GameEngine.layout[8], (GameEngine.layout[5] - 136 >> 1) + 15);
        ringIndex = 0;
        bobOffset = 0;
        bobUp = false;
        hero.onStart();
        // Track 0 with a repeat value of -1 loops until another track replaces it.
        playMusic(0, -1);
        break;
      case STATE_SOUND:
        // The sound screen centres on the menu selector when one exists, so its ring lines up with
        // the menu.
        marker = new SpriteAnimator(1, 16);
        if (selector != null) {
          marker.setPosition(selector.posX, selector.posY);
        } else {
          marker.setPosition(GameEngine.layout[8], GameEngine.layout[11]);
        }
        if (pointer == null) {
          pointer = new SpriteAnimator(1, 7);
        }
        break;
      case STATE_HELP:
        confirmed = false;
        panel.setAnimation(0);
        panel.setFrame(12);
        // The panel is put on frame 12 (its last) only while its rect is read for the text box,
        // then returned to frame 0.
        GameEngine.initTextBox(GameEngine.helpText.toString(), panel.hitX + 15, panel.hitY + 10,
            panel.hitW - 30, panel.hitH - 20, 0, false);
        panel.setFrame(0);
        break;
      case STATE_ABOUT:
        confirmed = false;
        panel.setAnimation(0);
        panel.setFrame(12);
        GameEngine.initTextBox(GameEngine.aboutText.toString(), panel.hitX + 15, panel.hitY + 10,
            panel.hitW - 30, panel.hitH - 20, 1, false);
        panel.setFrame(0);
        break;
      case STATE_GAME_MENU:
        menuIndex = 0;
        break;
      }
      // All pad bits, timing values and the edge mask are cleared, so a key held into the new
      // state does not trigger it. GameEngine.dirty is set so the next press registers.
      justPressedMask = 0;
      padState[3] = 0;
      padState[2] = 0;
      padState[1] = 0;
      padState[0] = 0;
      GameEngine.dirty = true;
      GameEngine.busy = false;
      state = (byte) next;
      transitioning = false;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Same pattern as changeState, but for phase, with the pending value kept in pendingSub.
   */
  void changeSubState(int next, int effect) {
    subTransitioning = true;
    this.pendingSub = next;
    if (effect < 0) {
      enterSubState(next);
      this.pendingSub = -1;
      subTransitioning = false;
    } else {
      GameEngine.startParticles(effect, false, 2, 0);
    }
  }

  /**
   * Runs the setup for a sub-state and then always stores the value in phase, even for values with
   * no case.
   */
  void enterSubState(int value) {
    switch (value) {
    case SUB_RESULT:
      subStep = 0;
      int textIdx = 0;
      // Start indexes 5, 6 and 7 choose the result label and text. Any other value leaves text
      // index 0 and the label unchanged.
      switch (hero.startIndex) {
      case 5:
        titleLabel.setAnimation(16);
        textIdx = 39;
        break;
      case 6:
        titleLabel.setAnimation(17);
        textIdx = 40;
        break;
      case 7:
        titleLabel.setAnimation(18);
        textIdx = 41;
        break;
      }
      // Ending a run records the score and saves with keepProgress set, so stored progress is left
      // unchanged for this write.
      recordScore(hero.score);
      keepProgress = true;
      saveGame(false);
      openTextBox(textIdx, 20, 120, 200, 160);
      break;
    case SUB_CREDITS:
      openTextBox(38, 40, 280, 160, 120);
      waitingInput = false;
      break;
    case 8:
    case 9:
      fadeLevel = 3;
      // padState aliases GameEngine.layout, so index 5 is the same value drawn elsewhere as the screen
      // height.
      fadeTop = padState[5] - 25;
      waitingInput = false;
      break;
    case SUB_STORY_SETUP:
      selector = null;
      selectorHead = null;
      pointer = null;
      focusOnList = false;
      levelMode = true;
      menuItem1 = new SpriteAnimator(1, 22);
      menuItem1.setPosition(GameEngine.layout[8], 40);
      menuItem2 = new SpriteAnimator(1, 33);
      menuItem2.setPosition(GameEngine.layout[8], 70);
      menuItem3 = new SpriteAnimator(1, 24);
      menuItem3.setPosition(GameEngine.layout[8], 100);
      // The two option sprites swap between animation pairs so the current guideOn choice is
      // shown.
      if (guideOn) {
        optionLeft = new SpriteAnimator(1, 25);
        optionRight = new SpriteAnimator(1, 36);
      } else {
        optionLeft = new SpriteAnimator(1, 35);
        optionRight = new SpriteAnimator(1, 26);
      }
      optionLeft.setPosition(GameEngine.layout[9], 120);
      optionRight.setPosition(GameEngine.layout[10], 120);
      break;
    case SUB_ARCADE_SETUP:
      focusOnList = false;
      inBoard = false;
      levelMode = false;
      selector = null;
      selectorHead = null;
      pointer = null;
      guideOn = false;
      menuItem1 = new SpriteAnimator(1, 22);
      menuItem1.setPosition(GameEngine.layout[8], GameEngine.layout[11] - 20);
      menuItem2 = new SpriteAnimator(1, 33);
      menuItem2.setPosition(GameEngine.layout[8], GameEngine.layout[11] + 20);
      // The preview always starts on slot 0, with the hero at level 5 entering from x 0.
      slotIndex = 0;
      hero.variant = 0;
      rowScroll = 0;
      hero.setLevel(5);
      hero.startLevel(0 + slotIndex, 5, 0, 130);
      trackHead = new SpriteAnimator(4, 2);
      trackHead.setPosition(GameEngine.layout[4] + 4, GameEngine.layout[11]);
      trackTail = new SpriteAnimator(4, 5);
      trackTail.setPosition(GameEngine.layout[8], GameEngine.layout[11]);
      trackMid = new SpriteAnimator(4, 1);
      trackMid.setPosition(GameEngine.layout[8], GameEngine.layout[11]);
      trackRow = new SpriteAnimator(4, 0);
      trackRow.setPosition(0, GameEngine.layout[11]);
      trackBadge = new SpriteAnimator(4, 8);
      trackBadge.setPosition(GameEngine.layout[8], GameEngine.layout[11]);
      break;
    }
    this.phase = value;
  }
    
    
  void updatePlay(int command) throws Exception {
      switch (command) {
      case SUB_PLAY:
          // Key bit 65536 opens the in-game menu, and 131072 pauses and stops the music.
          if (isJustPressed(65536)) {
            changeState(STATE_GAME_MENU, -1);
          } else if (isJustPressed(131072)) {
            stopPlayback();
            suspended = true;
          } else {
        	updateWorld();
            // Guide hints only run in stage 0 of level mode.
            if ((this.levelMode) && (GameEngine.tileIndex == 0) && (this.guideOn)) {
              idleTicks += 1;
              checkGuide();
            }
          }
          break;
      case SUB_RESULT:
          // The result screen lasts 50 frames, about 4.2 s at 83 ms, before returning to the main
          // menu.
          if (this.subStep >= 50) {
            enterState(STATE_MAIN_MENU);
            GameEngine.resetText();
          } else {
            this.subStep += 1;
          }
          break;
      case SUB_CREDITS:
          if (waitingInput) {
            waitingInput = false;
            enterState(STATE_MAIN_MENU);
            GameEngine.resetText();
          } else {
            // drawPlay draws the credits at y 280 - subStep, so the text rises one pixel per
            // frame.
            subStep += 1;
          }
          break;
      case SUB_SCRIPT:
          if (isJustPressed(65536)) {
            changeState(STATE_GAME_MENU, -1);
          } else if (isJustPressed(131072)) {
            stopPlayback();
            suspended = true;
          } else {
            updateStageScript(this.pendingAction);
          }
          // Hero frames advance even on the frame a menu or pause key was handled.
          if (hero != null) {
            hero.advanceFrame();
            hero.updatePartPositions();
          }
          break;
      case SUB_STORY_SETUP:
          if (isJustPressed(65536)) {
            confirmSelection();
            // confirmSelection has already set savedStage, either loaded or 0, so the chosen game
            // starts from it with a fade.
            startStage(savedStage, true);
          } else if (isJustPressed(131072)) {
            this.menuItem1 = null;
            this.menuItem2 = null;
            this.menuItem3 = null;
            changeState(STATE_MAIN_MENU, -1);
          } else {
            if ((isJustPressed(32784)) || (isJustPressed(8256))) {
              // Left and right change the guide option only while focus is on that row.
              if (!focusOnList) {
                guideOn = !guideOn;
                if (guideOn) {
                  optionLeft.setAnimation(25);
                  optionRight.setAnimation(36);
                } else {
                  optionLeft.setAnimation(35);
                  optionRight.setAnimation(26);
                }
              }
            } else if ((isJustPressed(4100)) || (isJustPressed(16640))) {
              focusOnList = !focusOnList;
              if (focusOnList) {
                menuItem1.setAnimation(32);
                menuItem2.setAnimation(23);
                menuItem3.setAnimation(34);
                optionLeft.setAnimation(35);
                optionRight.setAnimation(36);
              } else {
                menuItem1.setAnimation(22);
                menuItem2.setAnimation(33);
                menuItem3.setAnimation(24);
                if (guideOn) {
                  optionLeft.setAnimation(25);
                  optionRight.setAnimation(36);
                } else {
                  optionLeft.setAnimation(35);
                  optionRight.setAnimation(26);
                }
              }
            }
          }
          break;
      case SUB_ARCADE_SETUP:
          if (isJustPressed(131072)) {
            this.menuItem1 = null;
            this.menuItem2 = null;
            this.rowScroll = 0;
            this.trackHead = null;
            this.trackTail = null;
            this.trackMid = null;
            this.trackRow = null;
            this.trackBadge = null;
            resetGame();
            changeState(STATE_MAIN_MENU, -1);
          } else if (this.inBoard) {
            if (isJustPressed(65536)) {
              if (this.focusOnList) {
                confirmSelection();
              } else {
                // Chained assignments reset the chosen slot and the hero together to a fresh game
                // at stage 0.
                slotLevel[slotIndex] = PlayerShip.level = 1;
                slotVariant[slotIndex] = hero.variant = slotIndex;
                slotScore[slotIndex] = hero.score = 0;
                slotStage[slotIndex] = GameEngine.tileIndex = 0;
                slotCharges[slotIndex] = 1;
                hero.charges = 1;
                hud.show();
              }
              // Starts a fade; handleTransition loads the slot's stage once it finishes.
              enterStage(slotStage[slotIndex], true);
            } else if ((isJustPressed(4100)) || (isJustPressed(16640))) {
              this.focusOnList = !this.focusOnList;
              if (this.focusOnList) {
                this.menuItem1.setAnimation(32);
                this.menuItem2.setAnimation(23);
              } else {
                this.menuItem1.setAnimation(22);
                this.menuItem2.setAnimation(33);
              }
            }
          } else {
            boolean moved = false;
            // Selecting enters the board, but movement keys are still handled in the same frame.
            if (isJustPressed(65536)) {
              this.inBoard = true;
            }
            if (isJustPressed(32784)) {
              // Three slots with wraparound: (index + 2) % 3 steps back one.
              this.slotIndex = ((this.slotIndex + 2) % 3);
              moved = true;
              this.trackBadge.setAnimation(9);
            } else if (isJustPressed(8256)) {
              this.slotIndex = ((this.slotIndex + 1) % 3);
              moved = true;
              this.trackBadge.setAnimation(10);
            }
            updateArcadePreview(moved);
          }
          break;
      }
  }


  /**
   * Sets the hero up for the selected start. Level mode either reloads the record and continues
   * from the saved stage, or resets to stage 0. Slot mode, when continuing, reloads and applies a
   * slot that has progress, and otherwise clears the slot to a fresh start whose variant is its
   * slot index.
   */
  void confirmSelection() {
    if (levelMode) {
      if (this.focusOnList) {
        loadGame();
        // Stages pair up to a hero variant: 0 and 1 give 0, 2 and 3 give 1, and 4 and 5 give 2.
        switch (savedStage) {
        case 0:
        case 1:
          hero.variant = 0;
          break;
        case 2:
        case 3:
          hero.variant = 1;
          break;
        case 4:
        case 5:
          hero.variant = 2;
          break;
        }
        applyLevel(savedScore, hero.variant, savedLevel, savedCharge);
      } else {
          GameEngine.tileIndex = savedStage = 0;
          PlayerShip.level = savedLevel = 1;
          hero.variant = 0;
          savedScore = hero.score = 0;
          hero.charges = savedCharge = 1;
          hud.show();
          if (guideOn) {
            idleTicks = 0;
          }
        }
    } else if (focusOnList) {
        loadGame();
        if (slotStage[slotIndex] != 0) {
          applyLevel(slotScore[slotIndex], hero.variant, slotLevel[slotIndex], slotCharges[slotIndex]);
          return;
        }
        slotLevel[slotIndex] = PlayerShip.level = 1;
        slotVariant[slotIndex] = hero.variant = slotIndex;
        slotScore[slotIndex] = hero.score = 0;
        slotStage[slotIndex] = GameEngine.tileIndex = 0;
        slotCharges[slotIndex] = 1;
        hero.charges = 1;
        hud.show();
    } else {
        slotLevel[slotIndex] = PlayerShip.level = 1;
        slotVariant[slotIndex] = hero.variant = slotIndex;
        slotScore[slotIndex] = hero.score = 0;
        slotStage[slotIndex] = GameEngine.tileIndex = 0;
        slotCharges[slotIndex] = 1;
        hero.charges = 1;
        hud.show();
    }
  }
  
  /**
   * Reapplies the stored values in memory without reading the record again, for the current mode.
   */
  void refreshSelection() {
    if (levelMode)
        applyLevel(savedScore, hero.variant, savedLevel, savedCharge);
    else
        applyLevel(slotScore[slotIndex], hero.variant, slotLevel[slotIndex], slotCharges[slotIndex]);
  }
  
  /**
   * Copies score, variant and charges onto the hero and HUD, then restarts the hero at the given
   * level in its current position.
   */
  void applyLevel(int score, int variant, int level, byte charges) {
    hero.score = score;
    hero.variant = variant;
    // hud.setSteps returns the charge count it accepted, so that value is used as the
    // hero's charges.
    hero.charges = hud.setSteps(charges);
    hud.select(hero.variant, 0);
    hero.startLevel(hero.variant, level, hero.posX, hero.posY);
  }

  
  void checkGuide() {
    // idleTicks passes 20 only once, so this hint opens a single time, about 1.7 s into guided
    // play.
    if (this.idleTicks == 20) {
      showDialog(30, 2);
    }
    // Opens dialog 36 on each frame the highlight sprite exists left of layout[4] - 20. Closing
    // dialog 36 clears guideOn and the highlight.
    if ((this.highlight != null) && (this.highlight.posX < GameEngine.layout[4] - 20)) {
      showDialog(36, 2);
    }
  }

  
  /**
   * Animates the slot preview each frame. A slot change clears shots, restarts the track head and
   * hero and sets the slot's animations. The head slides left 30 px per frame to 0. The hero
   * slides right 12 px per frame until x reaches 96, which takes 8 frames from 0, then fires.
   */
  void updateArcadePreview(boolean up) {
    if (up) {
      projectiles.removeAllElements();
      trackHead.setAnimation(2 + slotIndex);
      trackHead.posX = (GameEngine.layout[4] + 4);
      trackTail.setAnimation(5 + slotIndex);
      hero.startLevel(0 + slotIndex, 5, 0, 130);
    }
    // The badge returns to idle animation 8 once the move animation 9 or 10 finishes.
    if ((trackBadge.animIndex != 8) && 
      (trackBadge.finished)) {
      trackBadge.setAnimation(8);
    }
    if (trackHead.posX > 0)
        trackHead.posX -= 30;
    else {
        this.trackHead.posX = 0;
    }
    if (hero.posX < 96) {
        hero.posX += 12;
    } else {
        if (hero.fireDelay != 0)
            hero.fireDelay = Math.max(0, hero.fireDelay - 1);
        if (hero.reloadTimer != 0)
            hero.reloadTimer = Math.max(0, hero.reloadTimer - 1);
        hero.fireShots(true, true);
        updateShots();
    }
    hero.updatePartPositions();
    hero.advanceFrame();

    // Rows sit 96 px apart, so wrapping from -96 to 0 after 48 steps of 2 px looks like continuous
    // scrolling.
    if (rowScroll > -96)
        rowScroll -= 2;
    else {
        rowScroll = 0;
    }
  }

  
  /**
   * Draws the current phase of the play state; each branch draws its phase's whole picture.
   */
  void drawPlay(int mode) throws Exception {
    switch (mode) {
    case SUB_PLAY:
        drawLevelObjects();
        break;
    case SUB_RESULT:
      GameEngine.fillColorRect(0, 0, GameEngine.layout[4], GameEngine.layout[5], 0);
      titleLabel.update();
      GameEngine.drawPanel(graphics, GameEngine.textBuffer, 20, 120, 200, 160, 16777215, -1, 2, false, false);
      break;
    case SUB_CREDITS:
        GameEngine.fillColorRect(0, 0, GameEngine.layout[4], GameEngine.layout[5], 0);
        GameEngine.drawGradientText(graphics, GameEngine.textBuffer.toString(), 40, 280 - subStep * 1, 120);
        break;
    case SUB_SCRIPT:
        // Scripts 0 and 1, while their intro sprite exists, show only that sprite on black. All
        // other cases draw the full scene.
        if ((dialogSprite == null) || (mode != SUB_SCRIPT) || (pendingAction >= 2)) {
          drawLayers(GameEngine.tileIndex);
          hero.onFinish();
          if (boss != null) {
            boss.onFinish();
          }
          if (dialogSprite != null) {
            dialogSprite.update();
          }
          if (dialogSprite2 != null) {
            dialogSprite2.update();
          }
          drawHud();
        } else {
          drawDialogFrame();
        }
        break;
    case SUB_STORY_SETUP:
        drawStorySetup();
        break;
    case SUB_ARCADE_SETUP:
        drawArcadeSetup();
        break;
    }
  }

  
  public void addTextStr(int unused, String text, boolean flag) {
    GameEngine.setTextKeep(text, flag);
  }
  
  
  /**
   * Mode 1 chains conversation strings, and mode 2 shows a guide hint with a pulsing outline. Any
   * non-zero keyState sends input to handleDialogInput.
   */
  public void showDialog(int textIdx, int mode) {
    this.textId = textIdx;
    openDialogText(this.textId);
    GameEngine.keyState = mode;
  }
  
  
  public void handleDialogInput() {
    // Any of several keys advances. 262656 joins code 5 (262144) with digit 9 (512).
    if ((isJustPressed(32)) || (isJustPressed(65536)) || (isJustPressed(16640)) || 
      (isJustPressed(262656)) || (isJustPressed(262144))) {
      // An unfinished text pages forward; a finished one closes and then either opens the next
      // string or ends.
      if (GameEngine.textDone) {
        GameEngine.clearTextBox(2);
        if (GameEngine.keyState == 1) {
          // In mode 1, the listed ids lead on to the next id, and any other id ends the talk. For
          // example, 0 shows 1 then ends, 18 shows 19 and 20, and 26 shows 27, 28 and 29.
          switch (this.textId) {
              case 0:
              case 3:
              case 5:
              case 6:
              case 8:
              case 11:
              case 13:
              case 14:
              case 16:
              case 18:
              case 19:
              case 22:
              case 23:
              case 26:
              case 27:
              case 28:
                  break;
              default:
                  GameEngine.resetText();
                  if (this.phase == SUB_SCRIPT) {
                      // openDialogText may have switched the HUD to the speaker with
                      // hud.select(parsed, 1), so the hero's entry is restored.
                      hud.select(hero.variant, 0);
                  }
                  return;
          }
          this.textId += 1;
          openDialogText(this.textId);
        } else {
            // In mode 2, hints chain until 35 or 36. For example, 30 runs on through 35. Ending on
            // 36 also turns the guide off.
            switch (this.textId) {
            case 35:
                break;
            case 36:
                this.guideOn = false;
                this.highlight = null;
                break;
            default:
                this.textId += 1;
                openDialogText(this.textId);
                return;
            }
            GameEngine.resetText();
        }
      } else {
        GameEngine.advanceTextPage(2);
      }
    }
  }

  
  /**
   * The first character of each dialog string must be a digit, or Integer.parseInt throws a
   * NumberFormatException. Values 0 to 2 place the box at y 240 and, in script scenes, select that
   * HUD entry; 3 and above place it near the top. The rest of the string is the text shown.
   */
  void openDialogText(int idx) {
    int parsed = Integer.parseInt(GameEngine.getWideString(idx).substring(0, 1));
    if (parsed < 3) {
        this.statusLabel.setPosition(5, 240);
        if (this.phase == SUB_SCRIPT) {
            hud.select(parsed, 1);
        }
    } else {

        this.statusLabel.setPosition(5, this.statusLabel.hitH + 2);
    }

    // The text box below is laid out from these refreshed bounds.
    this.statusLabel.refreshRects();

    GameEngine.initTextBox(GameEngine.getWideString(idx).substring(1), this.statusLabel.hitX + 10,
        this.statusLabel.hitY + 5, this.statusLabel.hitW - 20, this.statusLabel.hitH - 10, 2, GameEngine.keyState == 1);
    GameEngine.setBuffer(GameEngine.textBuffer, GameEngine.getWideString(idx).substring(1));
  }

  
  /**
   * Draws the open dialog over the scene: a black fill under the box, the frame sprite and the
   * text. In guide mode (2) it also outlines the HUD part or sprite that the current hint is
   * about.
   */
  public void drawDialog() {
    if (GameEngine.keyState == 0) {
      return;
    }
    GameEngine.fillColorRect(this.statusLabel.hitX, this.statusLabel.hitY, this.statusLabel.hitW, this.statusLabel.hitH, 0);

    this.statusLabel.update();

    GameEngine.drawPanel(graphics, GameEngine.textBuffer, this.statusLabel.hitX + 10, 
      this.statusLabel.hitY + 5, this.statusLabel.hitW - 20, 
      this.statusLabel.hitH - 10, 16777215, -1, 2, false, false);

    if (GameEngine.keyState == 2) {
      // Cycles 6, 5, … 0, then back to 6, so the pulse repeats every 7 frames.
      if (this.blinkTicks > 0) {
        this.blinkTicks -= 1;
      }else {
          this.blinkTicks = 6;
      }
          
      int width = 0;
      int height = 0;
      switch (this.textId) {
      case 32:
        this.cursorX = hud.barX;
        this.cursorY = hud.barY1;
        width = hud.barWidth;
        height = hud.barH1;
        break;
      case 33:
        this.cursorX = hud.barX;
        this.cursorY = hud.barY2;
        width = hud.barWidth;
        height = hud.barH2;
        break;
      case 34:
          this.cursorX = hud.stepX;
          this.cursorY = hud.stepY;
          width = hud.stepW;
          height = hud.stepH;
          break;
      case 35:
        this.cursorX = hud.scoreX;
        this.cursorY = hud.scoreY;
        width = hud.scoreW;
        height = hud.scoreH;
        break;
      case 36:
        this.cursorX = (this.highlight.posX - 12);
        this.cursorY = (this.highlight.posY - 12);
        width = 24;
        height = 24;
        break;
      }
      // Three nested outlines with margins of 3, 2 and 1 × blinkTicks around the target. At 6 the
      // outer one sits 18 px out, and at 0 all three lie on the target. Hint ids without a case
      // leave width at 0, so nothing is outlined.
      if (width > 0) {
        graphics.setColor(38400);
        graphics.drawRect(this.cursorX - this.blinkTicks * 3, this.cursorY - this.blinkTicks * 3, 
          this.blinkTicks * 2 * 3 + width, this.blinkTicks * 2 * 3 + height);
        graphics.setColor(51200);
        graphics.drawRect(this.cursorX - this.blinkTicks * 2, this.cursorY - this.blinkTicks * 2, 
          this.blinkTicks * 2 * 2 + width, this.blinkTicks * 2 * 2 + height);
        graphics.setColor(65280);
        graphics.drawRect(this.cursorX - this.blinkTicks * 1, this.cursorY - this.blinkTicks * 1, 
          this.blinkTicks * 2 * 1 + width, this.blinkTicks * 2 * 1 + height);
      }
    }
  }

  
  /**
   * Fills the shared text box and buffer with a whole string, with no speaker digit, for the
   * result and credits screens.
   */
  public void openTextBox(int idx, int x, int y, int w, int h) {
    GameEngine.initTextBox(GameEngine.getWideString(idx), x, y, w, h, 2, false);
    GameEngine.setBuffer(GameEngine.textBuffer, GameEngine.getWideString(idx));
  }

  
  /**
   * Steps the hero toward (120, 120), tempZ px in x and tempX px in y, clamped so it never passes
   * the point. For example, x 100 with tempZ 8 goes 108, 116, 120. Returns true once both axes
   * arrive.
   */
  boolean moveHeroToCenter() {
      int cx = 120;
      int cy = 120;
      if (hero.posX < cx) {
          hero.setPosition(Math.min(cx, hero.posX + hero.tempZ), hero.posY);
      } else {
          hero.setPosition(Math.max(cx, hero.posX - hero.tempZ), hero.posY);
      }

      if (hero.posY < cy) {
          hero.setPosition(hero.posX, Math.min(cy, hero.posY + hero.tempX));
      } else {
          hero.setPosition(hero.posX, Math.max(cy, hero.posY - hero.tempX));
      }
      hero.updatePartPositions();
      if ((hero.posX == cx) && (hero.posY == cy)) {
          return true;
      }
      return false;
  }

   
  public void handleTransition() {
      // Does nothing until a particle effect is running, and then waits for it to finish.
      if (!GameEngine.effectActive)
          return;
      if (GameEngine.particlesDone()) {
          // At the end of a fade, the branches are tried in order: game end (script 7 with
          // gameFinished), stage change (stageEnding), return to a level (pendingReturn), or else
          // the effect just stops.
          if ((pendingAction == 7) && (!stageEnding) && (gameFinished)) {
              recordScore(hero.score);
              saveGame(true);
              enterSubState(SUB_CREDITS);
              gameFinished = false;
          } else if (stageEnding) {
              menuItem1 = null;
              menuItem2 = null;
              menuItem3 = null;
              optionLeft = null;
              optionLeft = null;
              resetGame();
              // Only stage numbers 0 to 5 become tileIndex; the closing scene, 7, keeps the
              // current stage art.
              if (pendingAction <= 5) {
                GameEngine.tileIndex = pendingAction;
              }
              // The stage's boss is created only for stage values 0..5 confirmed
              // through startStage.
              if ((boss == null) && (pendingAction >= 0) && (pendingAction <= 5) && (confirmPending)) {
                startBoss(21 + pendingAction);
              }
              loadStageArt();
              // Effect 3 plays over the new scene as it opens.
              GameEngine.startParticles(3, true, 2, 0);
              enterSubState(SUB_SCRIPT);
              stageEnding = false;
              // Stage 0 is not saved, as in enterStage.
              if ((GameEngine.tileIndex != 0) && (pendingAction <= 5)) {
                saveGame(false);
              }
              // Stages 2 and 3 use track 2, and every other stage track 1, looping.
              if ((GameEngine.tileIndex == 2) || (GameEngine.tileIndex == 3)) {
                playMusic(2, -1);
              } else {
                playMusic(1, -1);
              }
          } else if (pendingReturn) {
              GameEngine.tileIndex = pendingLevel;
              // Builds the stage now that the screen is covered, then restores score, level and
              // charges with refreshSelection.
              enterStage(GameEngine.tileIndex, false);
              refreshSelection();
              phase = SUB_PLAY;
              GameEngine.startParticles(3, true, 2, 0);
              pendingReturn = false;
              if ((GameEngine.tileIndex == 2) || (GameEngine.tileIndex == 3)) {
                playMusic(2, -1);
              } else {
                playMusic(1, -1);
              }
          } else {
              GameEngine.stopParticles();
          }
      }
  }

  
  void drawLoading() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, padState[4], padState[5]);
    // The loading string is copied into the shared titleText buffer, which drawText reads.
    GameEngine.setBuffer(titleText, this.loadingText);
    GameEngine.drawText(graphics, titleText.toString(), padState[8] - padState[6] * 2, padState[5] - 20, 20, 65280);
  }
  
  /**
   * Animated menu backdrop. Image 33 is tiled six times, 42 px apart. Image 35 is drawn twice
   * under complementary clips so it wraps as bgOffset falls 1 px per frame, resetting at
   * -layout[4]. The sky strip, 381 px wide, moves 3 px per frame and is repeated when it no longer
   * covers the width.
   */
  void drawBackground() {
    int speed = 169;
    if ((bgOffset <= -GameEngine.layout[4])) {
        bgOffset = 0;
    }
    
    if (farOffset <= -381) {
      farOffset = 0;
    }
    
    for (int idx = 0; idx < 6; idx++) {
      graphics.drawImage(GameEngine.images[33], idx * 42, 0, 20);
    }

    graphics.setClip(0, 0, speed + bgOffset, GameEngine.layout[5]);
    graphics.drawImage(GameEngine.images[35], bgOffset, 25, 20);
    
    graphics.setClip(GameEngine.layout[4] + bgOffset, 0, GameEngine.layout[4] - bgOffset - speed, GameEngine.layout[5]);
    graphics.drawImage(GameEngine.images[35], GameEngine.layout[4] + bgOffset, 25, 20);

    
    skyStrip.setPosition(farOffset, this.skyStrip.posY);
    skyStrip.update();

    // For example, farOffset -200 leaves the strip ending at 181, which is below a 240 width, so a
    // second copy starts at 181.
    if (farOffset + 381 < GameEngine.layout[4]) {
        skyStrip.setPosition(farOffset + 381, this.skyStrip.posY);
        skyStrip.update();
    }

    farOffset -= 3;
    bgOffset--;
  }
  
  void drawSoundPrompt() {
    GameEngine.fillColorRect(0, 0, GameEngine.layout[4], GameEngine.layout[5], 0);
    drawBackground();
    titleSprite.update();
    // Anchors follow the Graphics constants: 17 is top with horizontal centre, 36 bottom-left and
    // 40 bottom-right, so labels 13 and 14 sit in the lower corners.
    GameEngine.drawText(graphics, GameEngine.getString(12), GameEngine.layout[8], GameEngine.layout[5] - 24, 17, 16777215);
    GameEngine.drawText(graphics, GameEngine.getString(13), 0, GameEngine.layout[5], 36, 16777215);
    GameEngine.drawText(graphics, GameEngine.getString(14), GameEngine.layout[4], GameEngine.layout[5], 40, 16777215);
  }
  
  void drawMainMenu() {
    GameEngine.fillColorRect(0, 0, GameEngine.layout[4], GameEngine.layout[5], 0);
    drawBackground();
    selector.update();
    selectorHead.update();
    pointer.update();
    pointer.advanceFrame();
  }
  
  void drawPaused() {
    GameEngine.fillColorRect(0, 0, GameEngine.layout[4], GameEngine.layout[5], 0);
    GameEngine.drawText(graphics, GameEngine.getString(11), GameEngine.layout[8], GameEngine.layout[11], 17, 16777215);
    GameEngine.drawText(graphics, GameEngine.getString(7), GameEngine.layout[4], GameEngine.layout[5], 40, 16777215);
  }

  
  /**
   * Draws the volume ring: one pointer per volume step at fixed (x, y) offsets around the marker,
   * so count 8 uses all 16 numbers. The pointer is shared with the main menu, so its position is
   * saved and restored.
   */
  void drawSoundScreen() throws Exception {
    drawBackground();
    marker.update();
    graphics.drawImage(GameEngine.images[58], marker.posX - 35, marker.posY - 35, 20);
    int savedX = pointer.posX;
    int savedY = pointer.posY;
    int[] offsets = { 
      1, -53, 40, -35, 58, -1, 41, 35, 1, 53, -36, 36, -53, -1, -35, -36 };
    for (int idx = 0; idx < count; idx++) {
      pointer.setPosition(marker.posX + offsets[(idx << 1)], marker.posY + offsets[((idx << 1) + 1)]);
      pointer.update();
      pointer.advanceFrame();
      pointer.paused = true;
    }
    pointer.paused = false;
    pointer.setPosition(savedX, savedY);
    pointer.paused = false;
    pointer.setPosition(savedX, savedY);

    GameEngine.drawText(graphics, GameEngine.getString(6), 0, GameEngine.layout[5], 36, 16777215);
  }
  

  void drawAbout() {
    drawBackground();
    // The panel fill and text are drawn only while the panel has a non-empty rect.
    if ((panel.hitW > 0) && (panel.hitH > 0)) {
      graphics.setColor(8618833);
      graphics.fillRect(panel.hitX, panel.hitY, panel.hitW, panel.hitH);
    }
    if ((panel.hitW > 0) && (panel.hitH > 0)) {
        // Text page 1, the same text box index that updateGame pages with for the about screen.
        GameEngine.drawWrappedText(graphics, GameEngine.aboutText, panel.hitX + 15, panel.hitY + 10, 
            panel.hitW - 30, panel.hitH - 20, 16777215, 1, false);
    }
    panel.update();
    GameEngine.drawText(graphics, GameEngine.getString(7), GameEngine.layout[4], GameEngine.layout[5], 40, 16777215);
  }

  
  void drawHelp() {
    drawBackground();
    if ((panel.hitW > 0) && (panel.hitH > 0)) {
      graphics.setColor(8618833);
      graphics.fillRect(panel.hitX, panel.hitY, panel.hitW, panel.hitH);
    }
    if ((panel.hitW > 0) && (panel.hitH > 0)) {
        // Text page 0, matching the help state's text box index.
        GameEngine.drawWrappedText(graphics, GameEngine.helpText, panel.hitX + 15, panel.hitY + 10, 
            panel.hitW - 30, panel.hitH - 20, 16777215, 0, false);
    }
    panel.update();
    GameEngine.drawText(graphics, GameEngine.getString(7), GameEngine.layout[4], GameEngine.layout[5], 40, 16777215);
  }

  void drawPanelBase() {
      drawBackground();
      if ((panel.hitW > 0) && (panel.hitH > 0)) {
          graphics.setColor(8618833);
          graphics.fillRect(panel.hitX, panel.hitY, panel.hitW, panel.hitH);
      }
      panel.update();
  }
  
  /**
   * Builds a 6 × 6 digit grid, one row per score, right-aligned with leading zeros. For example,
   * 4071 fills positions 5 to 2 with 1, 7, 0 and 4, so the row reads 004071. Rows are drawn only
   * once the panel's opening animation 0 has finished.
   */
  void drawHighScores() {
    drawPanelBase();

    int[] digits = new int[36];
    for (int col = 0; col < 6; col++) {
      int length = String.valueOf(scores[col]).length();
      int value = scores[col];
      for (int pos = 5; pos >= 6 - length; pos--) {
        digits[(col * 6 + pos)] = (value % 10);
        value /= 10;
      }
    }
    if ((panel.finished) && (panel.animIndex == 0)) {
        for (int row = 0; row < 6; row++) {
            int rowY = panel.hitY + 20 + row * 20;
            // Rank labels use animations 4 to 9, and digits d use animation 3 + d.
            digitSprite.setAnimation(3 + row + 1);
            digitSprite.setPosition(panel.hitX + 10, rowY);
            digitSprite.update();
            for (int col = 0; col < 6; col++) {
                digitSprite.setAnimation(3 + digits[(row * 6 + col)]);
                digitSprite.setPosition(panel.hitX + 45 + col * 8, rowY);
                digitSprite.update();
            }
        }
    }
    GameEngine.drawText(graphics, GameEngine.getString(7), GameEngine.layout[4], GameEngine.layout[5], 40, 16777215);
  }

  
  /**
   * The in-game menu over the frozen stage: the selected item uses animation 17 + index, and the
   * others 27 + index.
   */
  void drawGameMenu() throws Exception {
    drawLayers(GameEngine.tileIndex);
    drawHud();

    headerSprite.update();
    for (int idx = 0; idx < 5; idx++) {
      if (idx == menuIndex)
          menuItems[idx].setAnimation(17 + idx);
      else
          menuItems[idx].setAnimation(27 + idx);

      menuItems[idx].update();
    }
  }
  
  /**
   * Before the board opens it shows the scrolling slot preview with the hero firing; after that it
   * shows the two board entries. Rows at x of rowScroll + 96 × row that would start past the right
   * edge are skipped.
   */
  void drawArcadeSetup() {
    drawBackground();
    if (!inBoard) {
      this.trackMid.update();
      for (byte row = 0; row < 3; row++) {
        this.trackRow.posX = (rowScroll + 96 * row);
        if (this.trackRow.posX >= GameEngine.layout[4]) {
            continue;
        }
        this.trackRow.update();
      }
      this.trackBadge.update();
      this.trackTail.update();
      hero.onFinish();

      projectileCount = this.projectiles.size();
      int idx = 0;
      while (idx < this.projectileCount) {
        Projectile shot = (Projectile)this.projectiles.elementAt(idx);
          try {
              shot.onFinish();
          } catch (Exception ex) {
              // A failing shot ends this draw early, so the track head and labels below are
              // skipped for the frame.
              return;
          }
          idx++;
      }
      this.trackHead.update();
    } else {
      this.menuItem1.update();
      this.menuItem2.update();
    }
    GameEngine.drawText(graphics, GameEngine.getString(6), 0, GameEngine.layout[5], 36, 16777215);
    GameEngine.drawText(graphics, GameEngine.getString(7), GameEngine.layout[4], GameEngine.layout[5], 40, 16777215);
  }


  void drawStorySetup() {
    drawBackground();
    this.menuItem1.update();
    this.menuItem2.update();
    this.menuItem3.update();
    this.optionLeft.update();
    this.optionRight.update();
    GameEngine.drawText(graphics, GameEngine.getString(6), 0, GameEngine.layout[5], 36, 16777215);
    GameEngine.drawText(graphics, GameEngine.getString(7), GameEngine.layout[4], GameEngine.layout[5], 40, 16777215);
  }
  
  void noop() {
  }

  
  /**
   * Full-screen fill (kind 1), or a gradient mirrored around row padState[11] (kind 2) or column
   * padState[8] (kind 3). Color 255 picks shift 0, 65280 shift 8, and anything else shift 16.
   * Brightness is (distance to edge) × 2 placed at that shift, so it is highest at the centre
   * line.
   */
  void drawPattern(int color, int kind) {
    switch (kind) {
    case 1:
      graphics.setColor(color);
      graphics.setClip(0, 0, padState[4], padState[5]);
      graphics.fillRect(0, 0, padState[4], padState[5]);
      break;
    case 2:
        int shade = color == 255 ? 0 : color == 65280 ? 1 : 2;
        for (int step = 0; step < padState[11]; step++) {
            graphics.setColor(padState[11] - step << 1 << (shade << 3));
            graphics.drawLine(0, padState[11] - step, padState[4], padState[11] - step);
            graphics.drawLine(0, padState[11] + step, padState[4], padState[11] + step);
        }
        break;
    case 3:
        int shade1 = color == 255 ? 0 : color == 65280 ? 1 : 2;
        for (int step = 0; step < padState[8]; step++) {
            graphics.setColor(padState[8] - step << 1 << (shade1 << 3));
            graphics.drawLine(padState[8] - step, 0, padState[8] - step, padState[5]);
            graphics.drawLine(padState[8] + step, 0, padState[8] + step, padState[5]);
        }
        break;
    }
  }

  
  /**
   * One frame of live play, in this order: spawn, scroll, hero, boss and level flow, item groups,
   * shots, pickup. While the hero is being centred after a boss, only its animation advances.
   */
  void updateWorld() throws Exception {
    spawnEnemy();
    scrollLayers(GameEngine.tileIndex);
    if (!heroCentering) {
     hero.onUpdate();
    } else {
      hero.advanceFrame();
    }
    updateLevelFlow();
    frameCounter = 0;
    updateGroups();
    updateShots();
    updatePickup();
  }
  
  public void spawnEnemy() {
    if (GameEngine.spawning) {
    	// Spawning stops when GameEngine.tilesExhausted() reports true, and waits while a boss is
    	// active.
    	if (GameEngine.tilesExhausted()) {
        GameEngine.spawning = false;
      } else if (boss == null) {
        spawnTicks += 1;
        // spawnTicks counts frames since clearLevel, and fadeStep is field 0 of the next entry, so
        // that field is the frame on which the entry fires.
        if (spawnTicks >= GameEngine.fadeStep) {
          int kind = GameEngine.getCurrentTile(1);
          int row = GameEngine.getCurrentTile(2);
          int route = GameEngine.getCurrentTile(3);
          // A negative first field marks a boss rather than an item group. The second field
          // chooses the boss, with ids starting at 21.
          if (kind < 0) {
            // A boss entry does not advance tileStep. updateLevelFlow turns spawning off when the
            // boss is removed, so the entry does not fire again.
            startBoss(21 + row);
          } else {
        	// Fields 2 and 3 index GameEngine.rows and GameEngine.records for the new group's path
        	// and frames.
        	this.addGroup(11 + kind, GameEngine.rows[row], GameEngine.records[route]);
            GameEngine.tileStep += 1;
            GameEngine.fadeStep = GameEngine.getCurrentTile(0);
          }
        }
      }
    }
  }
  
  /**
   * Parallax scrolling per stage. Each layer moves left at its own speed and jumps right by one
   * width once it is a full width off screen; stage 0 wraps by screen width, and the others by
   * layer width. Stage 0 also recycles its ground tiles.
   */
  public void scrollLayers(int mode) {
    switch (mode) {
    case 0:
        this.spriteCount = this.sprites.size();
        boolean removed = false;
        for (int idx = 0; idx < this.spriteCount; idx++) {
            SpriteAnimator sprite = (SpriteAnimator)this.sprites.elementAt(idx);
            sprite.posX -= 1;
            // Tiles are 44 px wide. A tile 44 px off the left is removed, and a new one is added
            // after the last tile with the next animation index modulo 8. For example, with 7
            // tiles started 44 apart, after 44 frames tile 0 leaves and the last tile, animation 6
            // at x 220, gets a neighbour with animation 7 at 264.
            if (sprite.posX <= -44) {
                this.sprites.removeElementAt(idx);
                removed = true;
                idx--;
                this.spriteCount = this.sprites.size();
            }
  
        if ((idx == this.spriteCount - 1) && (removed)) {
          addSprite(40, (sprite.animIndex + 1) % 8, sprite.posX + 44, 174);
        }
      }
      bgLayer1.posX -= 2;
      if (bgLayer1.posX < -GameEngine.layout[4]) {
        bgLayer1.posX += GameEngine.layout[4];
      }
      bgLayer2.posX -= 4;
      if (bgLayer2.posX < -GameEngine.layout[4]) {
        bgLayer2.posX += GameEngine.layout[4];
      }
      bgLayer3.posX -= 8;
      if (bgLayer3.posX < -GameEngine.layout[4]) {
        bgLayer3.posX += GameEngine.layout[4];
      }
      break;
    case 1:
      bgLayer1.posX -= 2;
      if (bgLayer1.posX < -bgLayer1.hitW) {
        bgLayer1.posX += bgLayer1.hitW;
      }
      bgLayer2.posX -= 4;
      if (bgLayer2.posX < -bgLayer2.hitW) {
        bgLayer2.posX += bgLayer2.hitW;
      }
      break;
    case 2:
      bgLayer1.posX -= 1;
      if (bgLayer1.posX < -bgLayer1.hitW) {
        bgLayer1.posX += bgLayer1.hitW;
      }
      bgLayer2.posX -= 2;
      if (bgLayer2.posX < -bgLayer2.hitW) {
        bgLayer2.posX += bgLayer2.hitW;
      }
      break;
    case 3:
      bgLayer1.posX -= 1;
      if (bgLayer1.posX < -bgLayer1.hitW) {
        bgLayer1.posX += bgLayer1.hitW;
      }
      bgLayer2.posX -= 8;
      if (bgLayer2.posX < -bgLayer2.hitW) {
        bgLayer2.posX += bgLayer2.hitW;
      }
      break;
    case 4:
      cloudOffset -= 1;
      if (cloudOffset < -240) {
        cloudOffset += 240;
      }
      bgLayer1.posX -= 2;
      if (bgLayer1.posX < -bgLayer1.hitW) {
        bgLayer1.posX += bgLayer1.hitW;
      }
      bgLayer2.posX -= 4;
      if (bgLayer2.posX < -bgLayer2.hitW) {
        bgLayer2.posX += bgLayer2.hitW;
      }
      bgLayer3.posX -= 8;
      if (bgLayer3.posX < -bgLayer3.hitW) {
        bgLayer3.posX += bgLayer3.hitW;
      }
      break;
    case 5:
      bgLayer1.posX -= 1;
      if (bgLayer1.posX < -bgLayer1.hitW) {
        bgLayer1.posX += bgLayer1.hitW;
      }
      bgLayer2.posX -= 2;
      if (bgLayer2.posX < -bgLayer2.hitW) {
        bgLayer2.posX += bgLayer2.hitW;
      }
      bgLayer3.posX -= 3;
      if (bgLayer3.posX < -bgLayer3.hitW) {
        bgLayer3.posX += bgLayer3.hitW;
      }
      bgLayer4.posX -= 4;
      if (bgLayer4.posX < -bgLayer4.hitW) {
        bgLayer4.posX += bgLayer4.hitW;
      }
      bgLayer5.posX -= 5;
      if (bgLayer5.posX < -bgLayer5.hitW) {
        bgLayer5.posX += bgLayer5.hitW;
      }
      break;
    }
  }

  
  /**
   * Handles the end of a boss fight. A boss at layer 99 is removed, spawning stops and
   * transitionTimer starts at 1. Ten frames later, level mode waits for the hero to reach the
   * centre and then runs the exit script of the same stage. Slot mode either moves on to the next
   * stage with a fade or, after stage 5, ends the run.
   */
  public void updateLevelFlow() {
      if (transitionTimer >= 1) {
          transitionTimer++;
          // The timer is set to 1 and counts up each frame, passing 10 on the tenth frame after
          // the boss falls. The boss is not updated while it counts.
          if (transitionTimer > 10) {
              if (levelMode) {
                  if (heroCentering && moveHeroToCenter()) {
                      transitionTimer = 0;
                      // Without confirm, startStage switches straight to the script phase, and
                      // pendingAction still holds this stage's number.
                      startStage(pendingAction, false);
                      enterSubState(SUB_SCRIPT);
                      heroCentering = false;
                  }
              } else {
                  transitionTimer = 0;
                  // In slot mode, the last stage (5) ends the run and saves with gameFinished.
                  // Otherwise, play moves to the next stage, wrapping modulo GameEngine.tileCount.
                  if (GameEngine.tileIndex == 5) {
                      gameFinished = true;
                      recordScore(hero.score);
                      saveGame(true);
                      enterState(STATE_MAIN_MENU);
                  } else {
                      enterStage((GameEngine.tileIndex + 1) % GameEngine.tileCount, true);
                  }
              }
              return;
          }
      }

      if (boss == null) {
        return;
      }
      if (boss.layer == 99) {
          endBoss();
          if ((levelMode) && (GameEngine.tileIndex == 5)) {
              slotModeUnlocked = true;
          }
          transitionTimer = 1;
          GameEngine.spawning = false;
          if (levelMode) {
            heroCentering = true;
          }
          hero.resetDistance();
          hero.clearBullets();
      } else {
          boss.onUpdate();
      }
  }
  
  
  public void updateGroups() {
    groupCount = this.itemGroups.size();
    // Groups in state 99 are removed, and the index steps back so the next group is not skipped.
    for (int idx = 0; idx < groupCount; idx++) {
      ItemGroup group = (ItemGroup)this.itemGroups.elementAt(idx);
      if (group.state == 99) {
        itemGroups.removeElementAt(idx);
        idx--;
        groupCount = itemGroups.size();
        System.out.println("Remove Gp");
      } else {
        group.update();
      }
    }
  }


  public void updateShots() {
    projectileCount = projectiles.size();
    // Shots with layer 99 are removed the same way, stepping back so no shot is skipped.
    for (int idx = 0; idx < projectileCount; idx++) {
        Projectile shot = (Projectile)projectiles.elementAt(idx);
      if (shot.layer == 99) {
        projectiles.removeElementAt(idx);
        idx--;
        projectileCount = this.projectiles.size();
      } else {
        shot.onUpdate();
      }
    }
  }
  
  /**
   * Moves the pickup left by tempY px per frame. On contact with the hero it applies the effect
   * chosen by its animation index and disappears. It is also dropped once it leaves the area
   * tested with (-20, -20, 280, 280).
   */
  public void updatePickup() {
    if (pickup == null) {
      return;
    }
    pickup.setPosition(pickup.posX - pickup.tempY, pickup.posY);
    pickup.advanceFrame();
    if (pickup.collides(hero,0)) {
      switch (pickup.animIndex + 1) {
      case PICKUP_POWER_UP:
        hero.nextLevel();
        break;
      case PICKUP_ENERGY:
    	  hero.energy = PlayerShip.ENERGY_MAX;
        break;
      case PICKUP_CHARGE:
          hero.charges = hud.addStep();
        break;
      }
      pickup = null;
    } else if (!GameEngine.isPointInRect(pickup.posX, pickup.posY, -20, -20, 280, 280)) {
      pickup = null;
    }
  }
  
  /**
   * Draws live play back to front: stage layers, hero, boss, groups, shots, pickup, HUD. A failing
   * group or shot ends the frame's drawing early, so the HUD is skipped that frame.
   */
  void drawLevelObjects() throws Exception {
    drawLayers(GameEngine.tileIndex);
    hero.onFinish();
    if (boss != null) {
      boss.onFinish();
    }
    groupCount = itemGroups.size();
    for (int idx = 0; idx < groupCount; idx++) {
      ItemGroup group = (ItemGroup)itemGroups.elementAt(idx);
      try {
        group.draw();
      } catch (Exception ex) {
        return;
      }
    }
    projectileCount = projectiles.size();
    for (int idx = 0; idx < projectileCount; idx++) {
        Projectile shot = (Projectile)projectiles.elementAt(idx);
        try {
            shot.onFinish();
        } catch (Exception ex) {
            return;
        }
    }
    if (pickup != null) {
        pickup.update();
    }

    drawHud();
  }
  
  public void drawLayers(int mode) throws Exception {
    // Anchor 17 centres the stage background horizontally at the top.
    graphics.drawImage(background, GameEngine.layout[8], 0, 17);
    switch (mode) {
    case 0:
        spriteCount = sprites.size();
        for (int idx = 0; idx < spriteCount; idx++) {
            SpriteAnimator sprite = (SpriteAnimator)sprites.elementAt(idx);
            sprite.update();
            // Ground tile animations restart when they finish, so they loop.
            if (sprite.finished) {
                sprite.restartLoop();
            }
        }
        for (int idx = 0; idx < 2; idx++) {
            bgLayer1.draw(bgLayer1.posX + idx * GameEngine.layout[4], bgLayer1.posY);
            bgLayer2.draw(bgLayer2.posX + idx * GameEngine.layout[4], bgLayer2.posY);
            bgLayer3.draw(bgLayer3.posX + idx * GameEngine.layout[4], bgLayer3.posY);
        }
        break;
    case 1:
        GameEngine.fillColorRect(0, 160, 240, 80, 336953);
        // Copies of width hitW are drawn from posX until they cover 240 px, even with posX down to
        // -hitW. For example, hitW 100 gives 240 / 100 + 2 = 4 copies.
        int count1 = (240 / bgLayer1.hitW + 2);
        for (int idx = 0; idx < count1; idx++) {
            bgLayer1.draw(bgLayer1.posX + idx * bgLayer1.hitW, bgLayer1.posY);
        }
        int count2 = (240 / bgLayer2.hitW + 2);
        for (int idx = 0; idx < count2; idx++) {
            bgLayer2.draw(bgLayer2.posX + idx * bgLayer2.hitW, bgLayer2.posY);
        }
        break;
    case 2:
        // After filling its ground band, stage 2 falls through and draws its two layers with the
        // stage 3 code.
        GameEngine.fillColorRect(0, 176, 240, 64, 1775916);
    case 3:
        int count3 = (240 / bgLayer1.hitW + 2);
        for (int idx = 0; idx < count3; idx++) {
            bgLayer1.draw(bgLayer1.posX + idx * bgLayer1.hitW, bgLayer1.posY);
        }
        int count4 = (240 / bgLayer2.hitW + 2);
        for (int idx = 0; idx < count4; idx++) {
            bgLayer2.draw(bgLayer2.posX + idx * bgLayer2.hitW, bgLayer2.posY);
        }
        break;
    case 4:
        // Two cloud images 240 px apart, anchored bottom-left at the top of layer 1, so the
        // cloudOffset wrap is seamless.
        graphics.drawImage(GameEngine.images[51], cloudOffset, bgLayer1.hitY, 36);
        graphics.drawImage(GameEngine.images[51], cloudOffset + 240, bgLayer1.hitY, 36);
        GameEngine.fillColorRect(0, bgLayer1.hitY, 240, bgLayer1.hitH, 6123611);
        int count5 = (240 / bgLayer1.hitW + 2);
        for (int idx = 0; idx < count5; idx++) {
            bgLayer1.draw(bgLayer1.posX + idx * bgLayer1.hitW, bgLayer1.posY);
        }
        int count6 = (240 / bgLayer2.hitW + 2);
        for (int idx = 0; idx < count6; idx++) {
            bgLayer2.draw(bgLayer2.posX + idx * bgLayer2.hitW, bgLayer2.posY);
        }
        int count7 = (240 / bgLayer3.hitW + 2);
        for (int idx = 0; idx < count7; idx++) {
            bgLayer3.draw(bgLayer3.posX + idx * bgLayer3.hitW, bgLayer3.posY);
        }
        break;
    case 5:
        int count8 = (240 / bgLayer1.hitW + 2);
        for (int idx = 0; idx < count8; idx++) {
            bgLayer1.draw(bgLayer1.posX + idx * bgLayer1.hitW, bgLayer1.posY);
        }
        int count9 = (240 / bgLayer2.hitW + 2);
        for (int idx = 0; idx < count9; idx++) {
            bgLayer2.draw(bgLayer2.posX + idx * bgLayer2.hitW, bgLayer2.posY);
        }
        int count10 = (240 / bgLayer3.hitW + 2);
        for (int idx = 0; idx < count10; idx++) {
            bgLayer3.draw(bgLayer3.posX + idx * bgLayer3.hitW, bgLayer3.posY);
        }
        int count11 = (240 / bgLayer4.hitW + 2);
        for (int idx = 0; idx < count11; idx++) {
            bgLayer4.draw(bgLayer4.posX + idx * bgLayer4.hitW, bgLayer4.posY);
        }
        int count12 = (240 / bgLayer5.hitW + 2);
        for (int idx = 0; idx < count12; idx++) {
            bgLayer5.draw(bgLayer5.posX + idx * bgLayer5.hitW, bgLayer5.posY);
        }
        break;
    }
  }
  
  void drawHud() throws Exception {

    hud.draw();
  }
  
  void drawDialogFrame() {
    GameEngine.fillColorRect(0, 0, GameEngine.layout[4], GameEngine.layout[5], 0);
    dialogSprite.update();
  }

  
  /**
   * Builds the art for GameEngine.tileIndex: a background image and two to five parallax layers.
   * Stage 0 adds 7 ground tiles, 44 px apart, at y 174. Stage 5 stacks its layers upward from y
   * 240, each placed hitH above the one below.
   */
  private void loadStageArt() {
    int y;
    switch (GameEngine.tileIndex) {
    case 0:   
        background = GameEngine.images[42];
        for (int idx = 0; idx < 7; idx++) {
            addSprite(40, idx, idx * 44, 174);
        }   
        spriteCount = sprites.size();

        bgLayer1 = new SpriteAnimator(40, 8);
        bgLayer1.setPosition(0, 196);
        bgLayer2 = new SpriteAnimator(40, 9);
        bgLayer2.setPosition(0, 218);
        bgLayer3 = new SpriteAnimator(40, 10);
        bgLayer3.setPosition(0, 240);
        break;
    case 1:
    	background = GameEngine.images[46];
        bgLayer1 = new SpriteAnimator(41, 0);
        bgLayer1.setPosition(0, 240);
        bgLayer2 = new SpriteAnimator(41, 1);
        bgLayer2.setPosition(0, 240);
        break;
    case 2:
    	background = GameEngine.images[47];
        bgLayer1 = new SpriteAnimator(42, 0);
        bgLayer1.setPosition(0, 240);
        bgLayer2 = new SpriteAnimator(42, 1);
        bgLayer2.setPosition(0, 240);
        break;
    case 3:
    	background = GameEngine.images[47];
        bgLayer1 = new SpriteAnimator(43, 0);
        bgLayer1.setPosition(0, 240);
        bgLayer2 = new SpriteAnimator(43, 1);
        bgLayer2.setPosition(0, 240);
        break;
    case 4:
    	background = GameEngine.images[50];
        bgLayer1 = new SpriteAnimator(44, 0);
        bgLayer1.setPosition(0, 240);
        bgLayer2 = new SpriteAnimator(44, 1);
        bgLayer2.setPosition(0, 240);
        bgLayer3 = new SpriteAnimator(44, 2);
        bgLayer3.setPosition(0, 240);
        break;
    case 5:
    	background = GameEngine.images[55];
        y = 240;
        bgLayer5 = new SpriteAnimator(45, 4);
        bgLayer5.setPosition(0, y);
        y -= bgLayer5.hitH;
        bgLayer4 = new SpriteAnimator(45, 3);
        bgLayer4.setPosition(0, y);
        y -= bgLayer4.hitH;
        bgLayer3 = new SpriteAnimator(45, 2);
        bgLayer3.setPosition(0, y);
        y -= bgLayer3.hitH;
        bgLayer2 = new SpriteAnimator(45, 1);
        bgLayer2.setPosition(0, y);
        y -= bgLayer2.hitH;
        bgLayer1 = new SpriteAnimator(45, 0);
        bgLayer1.setPosition(0, y);
        y -= bgLayer1.hitH;
      break;
    }
  }


  /**
   * Only kind 40, the ground tiles, builds a sprite: animation a at (b, c).
   */
  void addSprite(int kind, int a, int b, int c) {
    SpriteAnimator sprite = null;
    switch (kind) {
    case 40:
        sprite = new SpriteAnimator(kind, a);
      sprite.setPosition(b,c);
      break;
    }
    sprites.addElement(sprite);
  }

  
  /**
   * Restarts the spawn script at entry 0 and arms spawnEnemy, with the first entry's time read
   * from field 0.
   */
  private void clearLevel() {
    spawnTicks = 0L;
    GameEngine.tileStep = 0;
    GameEngine.fadeStep = GameEngine.getCurrentTile(0);
    GameEngine.spawning = true;
  }
  
  /**
   * Each of these adders builds a Projectile through the matching constructor and queues it in
   * projectiles, where updateShots moves it and the draw passes show it.
   */
  void addRect(int x, int y, int w, int h, int color) {
    Projectile shot = new Projectile(x, y, w, h, color);
    this.projectiles.addElement(shot);
  }
  
  void addSpriteLabel(int a, int b, int c, int d, int e2, int f, int g2) {
    Projectile shot = new Projectile(a, b, c, d, e2, f, g2);
    this.projectiles.addElement(shot);
  }
  
  void addFlaggedSprite(int a, int b, int c, int d, int e2, int f, int g2, boolean flag) {
    SpriteAnimator sprite = new Projectile(a, b, c, d, e2, f, g2);
    sprite.mirrored = flag;
    this.projectiles.addElement(sprite);
  }

  void addTextLabel(int a, int b, int c, int d, int e2, int f) {
    Projectile shot = new Projectile(a, b, c, d, e2, f);
    this.projectiles.addElement(shot);
  }
  
  void addBoxLabel(int a, int b, int c, int d, int e2, int f, int g2, int h) {
    Projectile shot = new Projectile(a, b, c, d, e2, f, g2, h);
    this.projectiles.addElement(shot);
  }
  
  /**
   * Queues a new item group. updateGroups runs it until its state becomes 99.
   */
  void addGroup(int kind, short[] steps, FrameData frames) {
    ItemGroup group = new ItemGroup(kind, steps, frames);
    itemGroups.addElement(group);
  }
  
  /**
   * Returns one component of a step of length speed from (x, y) toward (tx, ty), using the
   * GameEngine.approxHypot distance. For example, for (30, 40) at speed 5 and a distance of 50, it
   * gives 3 for x and 4 for y. Integer division truncates, and a zero distance gives 0.
   */
  int stepToward(int x, int y, int tx, int ty, int speed, boolean horizontal) {
    int dx = 0;
    int dy = 0;
    int diffX;
    int diffY;
    int dist;
    if ((dist = GameEngine.approxHypot(diffX = tx - x, diffY = ty - y)) != 0) {
      dx = diffX * speed / dist;
      dy = diffY * speed / dist;
    }
    return horizontal ? dx : dy;
  }
  
  /**
   * Replaces any existing boss; spawnEnemy and updateLevelFlow only use a single boss.
   */
  void startBoss(int bossId) {
    boss = new Boss(bossId, 0);
  }
  

  void endBoss() {
    boss = null;
  }
  
  /**
   * Starts the intro of a stage or scene. With confirm, the hero is reset, given the stage's
   * variant in level mode, placed off screen at (-40, 100), and a fade begins; handleTransition
   * then loads the stage when stageEnding is seen. Without confirm, the script phase begins at
   * once. This is used for the exit script after a boss.
   */
  void startStage(int stage, boolean confirm) {
    subStep = 0;
    pendingAction = stage;
    confirmPending = confirm;
    if ((confirm) && (stage <= 5)) {
      hero.resetState();
      if (levelMode) {
        switch (stage) {
        case 0:
        case 1:
          hero.variant = 0;
          break;
        case 2:
        case 3:
          hero.variant = 1;
          break;
        case 4:
        case 5:
          hero.variant = 2;
          break;
        }
      }
      hud.select(hero.variant, 0);
      hero.startLevel(hero.variant, PlayerShip.level, -40, 100);
    }
    if (confirm) {
        stageEnding = true;
        GameEngine.startParticles(2, false, 2, 0);
    } else {
        enterSubState(SUB_SCRIPT);
    }
  }
  
  /**
   * Runs one frame of the scripted scene for a stage. With confirmPending it plays the intro: the
   * boss and hero move in, a dialog plays, the boss leaves and live play starts. Without it, it
   * plays the exit, which ends by starting the next stage with confirm. The closing scene 7 ends
   * the game. Each call advances the actors' animations at the end.
   */
  void updateStageScript(int script) {
    switch (script) {
    case 0:
    case 1:
    case 4:
    case 5:
      if (confirmPending) {
        switch (subStep) {
        case 0:
          // Script 4 pins the boss to y 120 as it slides left to x 144.
          if (script == 4)
            boss.posY = 120;
          if (moveSpriteToward(boss, 1, boss.tempY, 144)) {
            subStep = 1;
          }
          break;
        case 1:
          if (moveSpriteToward(hero, 2, hero.tempZ, 30)) {
        	if (script == 0) {
                showDialog(0, 1);
            }
            else if (script == 1) {
                showDialog(3, 1);
            }
            else if (script == 4) {
                showDialog(18, 1);
            }
            else if (script == 5) {
                showDialog(22, 1);
            }
            subStep = 2;
          }
          break;
        case 2:
            // The boss faces the other way and leaves to x 270; then spawning starts and live play
            // begins.
            boss.mirrored = true;
          if (moveSpriteToward(boss, 2, boss.tempY, 270)) {
            boss = null;
            clearLevel();
            phase = SUB_PLAY;
          }
          break;
        }
        break;
      }
      switch (subStep) {
      case 0:
          // In the exits of scripts 0 and 1, a scene sprite plays first. Script 0 goes to the
          // shake steps (5 and up), and script 1 waits for the sprite at step 1.
          if ((script == 0) || (script == 1)) {
              dialogSprite = new SpriteAnimator(46, script);
              if (script == 0) {
                dialogSprite.setPosition(GameEngine.layout[8], 160);
                subStep = 5;
            } else {
                dialogSprite.setPosition(GameEngine.layout[8], 200);
                subStep = 1;
            }
        } else {
            if (script == 4) {
              showDialog(21, 1);
          }
          else if (script == 5) {
              showDialog(25, 1);
          }
            subStep = 2;
        }
        break;
      case 1:
        if (dialogSprite.finished) {
          showDialog(5, 1);
          dialogSprite = null;
          subStep = 2;
        }
        break;
      case 2:
        if (script == 0) {
          // Script 0's hero moves down to y 270, stepping its animation up to 2 as each one
          // finishes; scripts 1 and 5 exit right, and script 4 exits upward.
          if (moveSpriteToward(hero, 4, hero.tempX, 270)) {
            startStage(script + 1, true);
          }
          if (hero.finished && hero.animIndex < 2) {
            hero.setAnimation(++hero.animIndex);
          }
        } else if ((script == 1) || (script == 5)) {
          if (moveSpriteToward(hero, 2, hero.tempZ, 270)) {
              // Stage 5's exit leads to the closing scene, 7, instead of stage 6.
              if (script == 5)
                  startStage(7, true);
              else
                  startStage(script + 1, true);
          }
        } else if (script == 4) {
          if (moveSpriteToward(hero, 3, hero.tempX, -30)) {
            startStage(script + 1, true);
          }
        }
        break;
      case 5:
      case 6:
      case 7:
        // Steps 5 to 7 each wait for frame 3 and restart the animation, so the sprite plays up to
        // frame 3 three times before the shake.
        if (dialogSprite.frameNo == 3) {
          dialogSprite.setAnimation(0);
          subStep += 1;
        }
        break;
      default:
        // The sprite shakes 1 px left and right on alternate frames until its animation ends; then
        // dialog 2 opens and the exit moves on to step 2.
        if (subStep % 2 == 0) {
          dialogSprite.posX -= 1;
        } else {
          dialogSprite.posX += 1;
        }
        subStep += 1;
        if (dialogSprite.finished) {
          showDialog(2, 1);
          dialogSprite = null;
          subStep = 2;
        }
      }
      break;
    case 2:
        if (confirmPending) {
            switch (subStep) {
            case 0:
                if (moveSpriteToward(boss, 1, boss.tempY, 144)) {
                    subStep = 1;
                }
                break;
            case 1:
                if (moveSpriteToward(hero, 2, hero.tempZ, 30)) {
                 showDialog(8, 1);
                 subStep = 2;
                }
                break;
            case 2:
                boss.setAnimation(1);
                subStep = 3;
                break;
            case 3:
                if (boss.finished) {
                    boss.setAnimation(0);
                    // A projectile-based scene sprite appears just up and left of the boss as the
                    // boss turns to leave.
                    dialogSprite = new Projectile(33, 0, boss.posX - 27, boss.posY - 26, 180);
                    boss.mirrored = true;
                    subStep = 4;
                }
                break;
            case 4:
                if ((boss != null) 
                        && (moveSpriteToward(boss, 2, boss.tempY, 270))) {
                    boss = null;
                }
                if ((dialogSprite != null)
                && (dialogSprite.posX <= 120)) {
                    moveSpriteToward(hero, 3, hero.tempX, 40);
                }
                if (moveSpriteToward(dialogSprite, 1, 6, -30)) {
                    showDialog(10, 1);
                    dialogSprite = null;
                    subStep = 5;
                }
                break;
            case 5:
                clearLevel();
                phase = SUB_PLAY;
                break;
            }
            
        } else {
            switch (subStep) {
            case 0:
                // Waits one frame before the hero climbs off the top.
                subStep = 1;
                break;
            case 1:
                if (moveSpriteToward(hero, 3, hero.tempX, -30)) {
                    startStage(script + 1, true);
                }
                break;
            }
        }
        break;
    case 3:
        if (confirmPending) {
            switch (subStep) {
            case 0:
                boss.posY = 98;
                if (moveSpriteToward(boss, 1, boss.tempY, 144)) {
                    subStep = 1;
                    // A second actor enters from x -30, facing the other way, and crosses to x
                    // 290. Passing x 50 switches it to animation 2, and the end of that animation
                    // starts the boss's animations 5 and then 6.
                    dialogSprite = new SpriteAnimator(20, 0);
                    dialogSprite.setPosition(-30, 80);
                    dialogSprite.mirrored = true;
                }
                break;
            case 1:
                if ((dialogSprite.posX >= 50) && (dialogSprite.animIndex == 0)) {
                    dialogSprite.setAnimation(2);
                } else if ((dialogSprite.animIndex == 2) && (dialogSprite.finished)) {
                    dialogSprite.setAnimation(1);
                    boss.setAnimation(5);
                }
                if ((boss.animIndex == 5) && (boss.finished)) {
                    boss.setAnimation(6);
                }
                if (moveSpriteToward(dialogSprite, 2, 4, 290)) {
                    dialogSprite = null;
                    subStep = 2;
                }
                break;
            case 2:
                boss.setAnimation(7);
                subStep = 3;
                break;
            case 3:
                if (boss.finished) {
                    boss.setAnimation(0);
                    subStep = 4;
                }
                break;
            case 4:
                if (moveSpriteToward(hero, 2, hero.tempZ, 30)) {
                    showDialog(13, 1);
                    subStep = 5;
                }
                break;
            case 5:
                boss.mirrored = true;
                if (moveSpriteToward(boss, 2, boss.tempY, 270)) {
                    boss = null;
                    clearLevel();
                    phase = SUB_PLAY;
                }
                break;
            }
        }
        else {
            
            switch (subStep) {
            case 0:
                showDialog(16, 1);
                subStep = 1;
                break;
            case 1:
                if (moveSpriteToward(hero, 2, hero.tempZ, 270)) {
                    startStage(script + 1, true);
                }
                break;
            }
        }
        break;

    case 7:
          switch (subStep) {
          case 0:
              // Two extra ships appear at x 270 and move left to x 128; then the hero enters from
              // x -20 to x 48 and dialog 26 plays.
              dialogSprite = new PlayerShip(5, 0, 270, 48);
              dialogSprite.mirrored = true;
              dialogSprite2 = new PlayerShip(6, 0, 270, 128);
              dialogSprite2.mirrored = true;
              subStep = 1;
              break;
          case 1:
              moveSpriteToward(dialogSprite2, 1, dialogSprite2.tempZ, 128);
              if (moveSpriteToward(dialogSprite, 1, dialogSprite.tempZ, 128)) {
                  subStep = 2;
                  hero.setPosition(-20, 120);
              }
              break;
          case 2:
              if (moveSpriteToward(hero, 2, hero.tempZ, 48)) {
                  showDialog(26, 1);
                  subStep = 3;
              }
              break;
          case 3:
                    dialogSprite.mirrored = false;
                    dialogSprite2.mirrored = false;

              // All three leave to the right; once the hero reaches x 270 the final fade starts.
              moveSpriteToward(dialogSprite, 2, dialogSprite.tempZ, 270);
              moveSpriteToward(dialogSprite2, 2, dialogSprite2.tempZ, 270);
              if (moveSpriteToward(hero, 2, hero.tempZ, 270)) {
                  dialogSprite = null;
                  dialogSprite2 = null;
                  // gameFinished set here makes handleTransition take the end-of-game branch once
                  // the fade is done.
                  gameFinished = true;
                  subStep = 0;

                  GameEngine.startParticles(2, false, 1, 0);
              }
              break;
          }
          break;
    }
    if (boss != null)
        boss.advanceFrame();
    if (hero != null)
        hero.advanceFrame();
    if (dialogSprite != null)
        dialogSprite.advanceFrame();
    if (dialogSprite2 != null)
        dialogSprite2.advanceFrame();
  }

  void resetDialogs() {
	  boss = null;
	  dialogSprite = null;
      dialogSprite2 = null;
  }
  
  /**
   * Moves a sprite by speed px per call: left (mode 1), right (2), up (3) or down (4). It returns
   * true, without moving, once the sprite is at or past target. Steps are not clamped, so the
   * sprite can overshoot. For example, moving right from 130 at speed 8 toward 144 goes 138, 146,
   * and the next call returns true.
   */
  boolean moveSpriteToward(SpriteAnimator sprite, int mode, int speed, int target) {
    switch (mode) {
    case 1:
      if (sprite.posX <= target) {
          return true;
      }
      sprite.posX -= speed;
      break;
    case 2:
      if (sprite.posX >= target) {
          return true;
      }
      sprite.posX += speed;
      break;
    case 3:
      if (sprite.posY <= target) {
          return true;
      }
      sprite.posY -= speed;
      break;
    case 4:
      if (sprite.posY >= target) {
          return true;
      }
      sprite.posY += speed;
      break;
    }
    return false;
  }
  
  void changeVolume(boolean up) {
    // Steps 0 to 8 map to player levels 0 to 96, in steps of 12.
    if (up) 
      this.count = Math.min(8, this.count + 1);
    else 
      this.count = Math.max(0, this.count - 1);
    if ((this.currentTrack >= 0) && (this.currentTrack < this.trackCount)) {
      ((VolumeControl)players[this.currentTrack].getControl("VolumeControl")).setLevel(this.count * 12);
    }
  }

  /**
   * Creates and realizes one MIDI player per track from /res/date/<n>.mid and registers this
   * canvas to get their events. Any failure throws before audioAvailable is set.
   */
  void loadMusic() throws Exception {
    players = new Player[this.trackCount];
    for (int idx = 0; idx < this.trackCount; idx++) {
      players[idx] = Manager.createPlayer(getClass().getResourceAsStream("/res/date/" + idx + ".mid"), "audio/midi");
      players[idx].realize();
      players[idx].addPlayerListener(this);
    }
    this.audioAvailable = true;
  }
  
  /**
   * Starts a track only when players exist, audio works and music is on. A different earlier track
   * is stopped and rewound first, and a missing player is rebuilt. repeats < 0 loops forever;
   * repeats of 3 starts once and leaves 2 restarts for playerUpdate, giving 3 plays. Any exception
   * sets musicBroken, which updateGame retries.
   */
  void playMusic(int track, int repeats) {
    if (players != null) 
      if ((!this.musicBroken) && (this.audioAvailable))
        try {
          if ((track < 0) || (track >= this.trackCount)) {
            return;
          }
          if ((track != this.lastTrack) && (this.lastTrack >= 0)) {
            stopMusic();
          }
          if (players[track] == null) {
            players[track] = Manager.createPlayer(getClass().getResourceAsStream("/res/date/" + track + ".mid"), "audio/midi");
            players[track].realize();
            players[track].addPlayerListener(this);
          }
          this.repeatCount = (repeats < 0 ? -1 : repeats);
          // With music off or no plays left, the track is stopped and rewound, but it is still
          // recorded as current.
          if ((GameEngine.musicOn) && (this.repeatCount != 0)) {
            ((VolumeControl)players[track].getControl("VolumeControl")).setLevel(this.count * 12);
            
            players[track].start();
            if (repeats > 0)
              this.repeatCount = (repeats - 1);
          }
          else {
            stopMusic();
          }
          this.currentTrack = track;
          this.lastTrack = track;
        } catch (Exception ex) {
            this.musicBroken = true;
            this.currentTrack = track;
            this.lastTrack = track;
        }
  }
  
  /**
   * Stops and rewinds, so the next start plays from the beginning.
   */
  public void stopMusic() {
    if ((players == null) || (this.currentTrack < 0) || (players[this.currentTrack] == null)) {
      return;
    }
    try {

      players[this.currentTrack].stop();

      players[this.currentTrack].setMediaTime(0L);
    } catch (Exception ex) {
    }
  }
  
  /**
   * Stops without rewinding, so replayMusic resumes the same track where it paused.
   */
  void stopPlayback() {
    try {

      if ((players != null) && (this.currentTrack >= 0) && (players[this.currentTrack] != null))
        players[this.currentTrack].stop();
    } catch (Exception ex) {
    }
  }

  
  /**
   * Same track as lastTrack, so playMusic skips stopMusic and the paused player resumes. A
   * lastTrack of -1 makes playMusic return without playing.
   */
  void replayMusic() throws Exception {
    playMusic(this.lastTrack, this.repeatCount);
  }
  
  /**
   * Stops and drops every player at shutdown; afterwards playMusic does nothing because players is
   * null.
   */
  void releaseMusic() {
    
    try{
	  if (players != null) {
      for (int idx = 0; idx < trackCount; idx++) {
        if (players[idx] != null) {
            players[idx].stop();
        }
        players[idx] = null;
      }
      repeatCount = 0;
      players = null;
    } 
    }catch (Exception ex) {
    }
  }

  
  /**
   * Player events drive looping and failure flags. End of media restarts while replays remain or
   * the loop is endless. Errors and device loss set musicBroken so the next main-menu frame
   * retries, and device loss also clears audioAvailable until the device returns.
   */
  public void playerUpdate(Player player, String event, Object data) {
    try {
      if (event.equals("endOfMedia")) {
        if (this.repeatCount > 0) {
          player.setMediaTime(0L);
          player.start();
          this.repeatCount -= 1;
        } else if (this.repeatCount < 0) {
          player.start();
        }

      }
      else if (event.equals("error")) {
        this.musicBroken = true;
      }
      else if (event.equals("deviceUnavailable")) {
        this.audioAvailable = false;
        this.musicBroken = true;
      }
      else if (event.equals("deviceAvailable")) {
        this.audioAvailable = true;
      }
    } catch (Exception ex) {
        stopPlayback();
        this.musicBroken = true;
    }
  }
  
}
