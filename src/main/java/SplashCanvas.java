/*
 * Shows the splash sequence on a full-screen canvas. A thread of its own repaints roughly every 83
 * ms, and each paint steps a phase state machine. Phases 0 and 1 each show fixed images for 9
 * frames. Phase 2 loads and measures the logo. Phase 3 draws a gradient, stars, the logo with a
 * sliding glint and a progress bar for 34 frames. Phase 4 shows a loading text, and phase 5 frees
 * everything, stops the loop and creates GameCanvas. The constructor also fills the GameEngine
 * fonts, random source and layout table that later screens read.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable{
	private Image[] splashImages;
	/**
	 * logoHalfHeight is half of splash image 3's height; drawFrame shows that image's two halves
	 * in the same clip box.
	 */
	private int logoWidth, logoHalfHeight, logoX, logoSlideLimit;
	private int[] starX;
	private int[] starY;
	/**
	 * Horizontal position of the glint relative to logoX; it grows 7 pixels per frame up to
	 * logoSlideLimit.
	 */
	private int slideOffset = 0;
	/**
	 * Number of frames phases 0 and 1 each last, about 0.75 s at 83 ms per frame.
	 */
	private final int splashDelay = 9;
	private int phaseTimer = 0;
	private int phase;
	private boolean running = true;
	private int progress = 0;
	public SplashCanvas(){
		splashImages = new Image[4];
		starX = new int[16];
		starY = new int[16];
		this.initGlobals();
		phaseTimer = splashDelay;
		loadImage(0);
		phase = 0;
		GameEngine.random = new Random(System.currentTimeMillis());
		// The first twelve stars land in the top third; on a 320-pixel screen y is below 106.
		for (int i=0;i<12;i++) {
			starX[i] = GameEngine.randomBelow(GameEngine.layout[4]);
			starY[i] = GameEngine.randomBelow(GameEngine.layout[5] / 3);
		}
		// the last four stars are redrawn until they fall into the lower half
		for (int i=12;i<16;i++) {
			starX[i] = GameEngine.randomBelow(GameEngine.layout[4]);
			starY[i] = GameEngine.randomBelow(GameEngine.layout[5] * 2 / 3);
			// Decrementing i redraws the same star until y reaches layout[11], so y ends between
			// 160 and 212 on a 320-pixel screen.
			if (starY[i]<GameEngine.layout[11]) i--;
		}
		// The canvas is made current before the thread starts, so the first repaint goes to a
		// visible screen.
		Display.getDisplay(GMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}
	/**
	 * Loads /res/sp<index>.png; any failure is swallowed and leaves that slot null.
	 */
	void loadImage(int index) {
		try {
			splashImages[index] = Image.createImage("/res/sp"+index+".png");
		} catch (Exception e) {
			
		}
	}
	void releaseImages() {
		for (int i=0;i<4;i++) {
			if (splashImages[i]!=null) splashImages[i] = null;
		}
	}
	private int barOffset = 15;
	/**
	 * Phase 3 starts with progress 0, so it lasts 34 frames: calls with progress 0 through 32
	 * count up, and the call at 33 resets it and moves to phase 4.
	 */
	private void advanceProgress() {
		if (progress>32) {
			progress = 0;
			phase = phase + 1;
			phaseTimer = 0;
		} else progress++;
	}
	/**
	 * The gradient starts at mid-height, each colour step two rows tall, with blue rising five
	 * times faster than red and green and capped at 255. The logo's upper half is drawn in a clip
	 * box at one third of the height, then the glint lines, then the image shifted up by half its
	 * height, so its lower half is drawn over both in the same box.
	 */
	private void drawFrame(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameEngine.layout[4], GameEngine.layout[5]);
		for (int i=0;i<GameEngine.layout[11];i++) {
			g.setColor(i,i,Math.min(255,i*5));
			g.drawLine(0, i*2+GameEngine.layout[11], GameEngine.layout[4], i*2+GameEngine.layout[11]);
			g.drawLine(0, i*2+GameEngine.layout[11]+1, GameEngine.layout[4], i*2+GameEngine.layout[11]+1);
		}
		g.setClip(this.logoX,GameEngine.layout[5] / 3,this.logoWidth,this.logoHalfHeight);
		g.drawImage(splashImages[3], this.logoX, GameEngine.layout[5] / 3, Graphics.TOP | Graphics.LEFT);
		for (int i=0;i<3;i++) {
			g.setColor(255-i*20,255-i*20,140-i*30);
			g.drawLine(slideOffset+i+this.logoX, GameEngine.layout[5] / 3, slideOffset+i+this.logoX, GameEngine.layout[5] / 3 + this.logoHalfHeight-5);
			g.drawLine(slideOffset-i+this.logoX, GameEngine.layout[5] / 3, slideOffset-i+this.logoX, GameEngine.layout[5] / 3 + this.logoHalfHeight-5);
		}
		g.drawImage(splashImages[3], this.logoX, GameEngine.layout[5] / 3 - this.logoHalfHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0,0,GameEngine.layout[4],GameEngine.layout[5]);
		slideOffset = Math.min(slideOffset+7, logoSlideLimit);
		g.setColor(0xffffff);
		for (int i=0;i<16;i++) {
			this.drawStar(g, starX[i], starY[i], 1);
		}
		// One randomly chosen star is redrawn larger each frame as a twinkle.
		int keyIndex = GameEngine.randomBelow(16);
		this.drawStar(g, starX[keyIndex], starY[keyIndex], 2);
		g.setColor(0xe4dc04);
		// The bar frame is 101 pixels wide, centred, with its top 15 pixels above the bottom edge.
		// At the largest count of 33, segments 3 pixels apart reach x offset 2 + 32*3 = 98, inside
		// the frame.
		g.drawRoundRect((GameEngine.layout[4] - 101) / 2, GameEngine.layout[5] - barOffset, 101, 6, 2, 2);
		for (int i=0;i<progress;i++) {
			// Per segment, red falls by 7 while green and blue rise by 3; segment 32 is (26, 246,
			// 96).
			g.setColor(250-7*i,150+3*i,3*i);
			g.fillRect((GameEngine.layout[4] - 101) / 2 + 3*i + 2, GameEngine.layout[5] - barOffset + 2, 2, 3);
		}
		g.setClip(0,0,GameEngine.layout[4],GameEngine.layout[5]);
	}
	/**
	 * Type 1 is a single pixel. Type 2 is a plus sign 5 pixels across plus a 2-by-2 outline at its
	 * centre.
	 */
	private void drawStar(Graphics g, int x, int y, int type) {
		if (type==1) g.drawLine(x, y, x, y);
		else if (type==2) {
			g.drawLine(x-type, y, x+type, y);
			g.drawLine(x, y-type, x, y+type);
			g.drawRect(x-1, y-1, type, type);
		}
	}
	/**
	 * Because run repaints once per loop and waits for the paint to finish, every phase counter
	 * here counts frames.
	 */
	protected void paint(Graphics g) {
		switch (phase) {
		case 0:
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameEngine.layout[4], GameEngine.layout[5]);
			g.drawImage(splashImages[0], GameEngine.layout[8], GameEngine.layout[11], Graphics.VCENTER | Graphics.HCENTER);
			// Clamping at 0 means the switch happens on exactly the frame the counter reaches 0.
			phaseTimer = Math.max(0, phaseTimer - 1);
			if (phaseTimer==0) {
				releaseImages();
				loadImage(1);
				loadImage(2);
				phaseTimer = splashDelay;
				phase = 1;
			}
			break;
		case 1:
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameEngine.layout[4], GameEngine.layout[5]);
			g.drawImage(splashImages[1], GameEngine.layout[8], GameEngine.layout[11] - 60, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(splashImages[2], GameEngine.layout[8], GameEngine.layout[11] + 10, Graphics.TOP | Graphics.HCENTER);
			phaseTimer = Math.max(0, phaseTimer - 1);
			if (phaseTimer==0) {
				releaseImages();
				phase = 2;
			}
			break;
		// Phase 2 only loads and measures the logo and draws nothing. logoSlideLimit stops the
		// glint 4 pixels short of the logo's right edge.
		case 2:
			loadImage(3);
			logoWidth = splashImages[3].getWidth();
			logoHalfHeight = splashImages[3].getHeight() / 2;
			logoX = (GameEngine.layout[4]-logoWidth)/2;
			logoSlideLimit = logoWidth-4;
			phaseTimer = splashDelay;
			phase++;
			progress = 0;
			break;
		case 3:
			this.drawFrame(g);
			advanceProgress();
			break;
		case 4:
			g.setColor(0);
			g.fillRect(0, 0, GameEngine.layout[4], GameEngine.layout[5]);
			g.setColor(0x00ff00);
			g.setFont(GameEngine.font);
			// The text starts two character widths left of the horizontal centre.
			g.drawString("数据载入中", GameEngine.layout[8] - GameEngine.layout[6] * 2, GameEngine.layout[5] - 20, Graphics.TOP | Graphics.LEFT);
			phase++;
			break;
		// Clearing running makes run exit after this frame, so no further paint reaches this
		// canvas's phases.
		case 5:
			phase++;
			releaseImages(); splashImages = null;
			starX = null; starY = null;
			running = false;
			new GameCanvas();
			break;
		}
	}
	/**
	 * Busy-waits with yields until 83 ms have passed since the frame began, about 12 frames a
	 * second. The time >= 0 test ends the wait if the clock steps backwards.
	 */
	public void run()
    {
        long time0;
        while(running)
        {
        	Thread.yield();
            time0 = System.currentTimeMillis();
            refresh();
            long time;
            do
            {
                Thread.yield();
                time = System.currentTimeMillis() - time0;
            } while(time < 83L && time >= 0L);
        }
    }
	/**
	 * serviceRepaints blocks until paint has run, so each loop advances the phase machine exactly
	 * once.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}
	/**
	 * Face 32 is the proportional font face. Layout entries 0 to 13 are zeroed first, then rebuilt
	 * for a fixed 240 by 320 screen: 8 = 120, 9 = 80, 10 = 160, 11 = 160, 12 = 106 and 13 = 213.
	 */
	protected void initGlobals() {
	    GameEngine.font = Font.getFont(32,0,Font.SIZE_SMALL);
	    GameEngine.smallFont = Font.getFont(32,0,Font.SIZE_LARGE);
	    GameEngine.random = new Random(System.currentTimeMillis());
	    for (int i=0;i<14;i++) GameEngine.layout[i] = 0;
	    // 4/5: screen size, 6/7: character size, 8-10: width splits, 11-13: height splits
	    GameEngine.layout[4] = 240;
	    GameEngine.layout[5] = 320;
	    // The width of GameEngine.hintChars[0] in the main font serves as the character width used
	    // to place text.
	    GameEngine.layout[6] = GameEngine.font.charWidth(GameEngine.hintChars[0]);
	    GameEngine.layout[7] = GameEngine.font.getHeight();
	    GameEngine.layout[8] = GameEngine.layout[4]/2;
	    GameEngine.layout[9] = GameEngine.layout[4]/3;
	    GameEngine.layout[10] = GameEngine.layout[4]*2/3;
	    GameEngine.layout[11] = GameEngine.layout[5]/2;
	    GameEngine.layout[12] = GameEngine.layout[5]/3;
	    GameEngine.layout[13] = GameEngine.layout[5]*2/3;
	}
}
