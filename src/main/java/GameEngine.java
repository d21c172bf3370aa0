/*
 * Static engine for a J2ME game. It loads packed resources from /res/date into static tables: a
 * sine table, frame records, row and tile arrays, string pools, PNG images and animations. It also
 * draws to screen.graphics: sprite digits, labels, paged word-wrapped text boxes, strip transition
 * effects and rotated or flipped image regions. Every loader reads through the shared reader field
 * and nulls it afterwards. Before the matching accessors or drawing helpers run, the loaders must
 * have been called and screen, font and the SpriteAnimator fields must be set. Drawing code treats
 * layout[4] by layout[5] as the clip area, layout[7] as the text line height and layout[6] as the
 * width of the '_' gap.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine {
   static GameCanvas screen;
   /**
    * Shared layout metrics. Entries 4 and 5 are the width and height used for every setClip and
    * visibility test. Entry 6 is the advance for '_', 7 is the line height, 8 is the centre x for
    * particle style 3, and 11 is the reference y for drawGradientText. resetText and clearTextBox
    * zero entries 0 to 3.
    */
   static int[] layout = new int[14];
   static boolean busy;
   static boolean dirty;
   static boolean active;
   static boolean exitRequested;
   static boolean musicOn;
   static boolean spawning;
   static Font font;
   static Font smallFont;
   static Random random;
   /**
    * Stream shared by the load methods. Each loader reassigns it, closes it and sets it back to
    * null, so two loads must not overlap.
    */
   static DataInputStream reader;
   static ByteArrayInputStream inBuffer;
   static DataOutputStream writer;
   static ByteArrayOutputStream outBuffer;
   /**
    * Quarter-wave table for 0 to 90 degrees. Entries 0 to 89 are read as unsigned shorts
    * (0..65535), and entry 90 is fixed at 65536, so 65536 stands for 1.0 in sinFixed and cosFixed.
    */
   static int[] sinTable = new int[91];
   static int recordCount;
   static FrameData[] records;
   static short[][] rows;
   static int rowCount;
   static short[][] tileRows;
   static int tileCount;
   static int tileIndex;
   static int tileStep;
   static int fadeStep;
   static boolean running;
   static SpriteAnimator digitSprite;
   static SpriteAnimator pointSprite;
   static SpriteAnimator labelSprite0;
   static SpriteAnimator labelSprite1;
   static SpriteAnimator labelSprite2;
   static SpriteAnimator cursorSprite;
   static SpriteAnimator iconSprite;
   static SpriteAnimator hintSprite;
   public static long timeBase;
   public static long tickTimer;
   public static int seconds;
   public static int ticks;
   public static int frameCount;
   public static boolean ready = true;
   public static boolean timerActive;
   public static int triggerId;
   public static int scrollOffset;
   public static int pageIndex;
   public static int menuIndex;
   public static int keyState;
   public static int offsetX;
   public static int offsetY;
   public static boolean clipEnabled;
   public static int backgroundColor = 14540226;
   public static int borderColor = 5790308;
   /**
    * Per-box text state, indexed by box number 0 to 2. [0] is the total length, [1] the index of
    * the first character on the current page, [2] the characters consumed on this page, [3]/[4]
    * the inner origin, [5]/[6] the pen position, [7] the page number and [8] the width of the
    * current character.
    */
   static int[][] textBoxes = new int[3][10];
   /**
    * Characters consumed by each page of a box, indexed by page number. drawWrappedText writes it,
    * and advanceTextPage and retreatTextPage use it to step the page start forward or back.
    */
   static int[][] lineWidths = new int[3][10];
   static boolean autoScroll;
   static boolean wrapPending;
   static boolean textDone;
   public static boolean effectActive;
   public static boolean loop;
   public static int tick;
   public static int speed;
   /**
    * One width per transition strip, each clamped to 0..maxSize. It is allocated by startParticles
    * and released by stopParticles.
    */
   public static byte[] particleSizes;
   public static int startX;
   public static int endX;
   public static int sizeStep;
   public static int stepX;
   public static int progress;
   public static int maxSize = 10;
   public static int particleColor;
   static char[] hintChars = new char[]{'请', '按', '左', '软', '键', '继', '续'};
   static StringBuffer textBuffer = new StringBuffer();
   static StringBuffer helpText = new StringBuffer();
   static StringBuffer aboutText = new StringBuffer();
   /**
    * Scratch buffer that getString and getWideString clear and refill on every call, so each call
    * returns a fresh String built from it.
    */
   static StringBuffer tempBuffer = new StringBuffer();
   static char[] wideChars;
   static char[] chars;
   static short[] wideOffsets;
   static short[] charOffsets;
   static int stringCount;
   static int wideStringCount;
   static Image[] images;
   static int imageCount;
   /**
    * Byte offset of each image record, counted from the end of the offset table in p.dat. Like
    * images, it is filled only on the first loadImages call.
    */
   static int[] imageOffsets;
   static Image cachedImage;
   static int rowIndex;
   static int waitTicks;
   static int hitCount;
   static int missCount;
   static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   static byte[] scratchBytes;
   static FrameData2[] animations;
   static int animationCount;

   static DataInputStream openResource(String path) {
      return new DataInputStream("a".getClass().getResourceAsStream(path));
   }

   static int randomBelow(int limit) {
      // Shifting left then logically right clears the sign bit, so the result lies in 0..limit-1.
      // A limit of zero throws ArithmeticException.
      return (random.nextInt() << 1 >>> 1) % limit;
   }

   static int randomInt(int limit) {
      // The sign is kept, so the result lies strictly between -limit and limit.
      return random.nextInt() % limit;
   }

   static int randomRange(int min, int max) {
      // When min >= max it returns min; otherwise the result lies in min..max-1.
      return min >= max ? min : min + randomBelow(max - min);
   }

   static boolean isInsideCenteredRect(int px, int py, int centerX, int centerY, int width, int height) {
      return isPointInRect(px, py, centerX - width / 2, centerY - height / 2, width, height);
   }

   static boolean isPointInRect(int px, int py, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         // The comparisons are strict, so points on the border count as outside. A zero or
         // negative size never contains a point.
         return px > x && px < x + width && py > y && py < y + height;
      } else {
         return false;
      }
   }

   static boolean isRectOverlapCentered(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return isRectOverlap(x1 - w1 / 2, y1 - h1 / 2, w1, h1, x2 - w2 / 2, y2 - h2 / 2, w2, h2);
   }

   static boolean isRectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Inclusive bounds: rectangles whose edges only touch count as overlapping. This test
      // decides whether text characters and image blits are drawn at all.
      return x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1;
   }

   static void loadDateTables() throws Exception {
      // The four tables are read back to back from one stream, so the read order must match the
      // file layout.
      reader = openResource("/res/date/dt.dat");
      readSinTable(reader);
      readRecords(reader);
      readRows(reader);
      readTileRows(reader);
      reader.close();
      reader = null;
   }

   static void readSinTable(DataInputStream stream) throws Exception {
      for(int i = 0; i < 90; ++i) {
         // The mask keeps the short unsigned, so stored values above 32767 become 32768..65535
         // rather than negative.
         sinTable[i] = '\uffff' & stream.readShort();
      }

      sinTable[90] = 65536;
   }

   static void readRecords(DataInputStream stream) throws Exception {
      // Each section starts with a signed short count, so a negative count makes the array
      // allocation throw.
      recordCount = stream.readShort();
      records = new FrameData[recordCount];

      for(int i = 0; i < recordCount; ++i) {
         records[i] = new FrameData();
         records[i].read(stream);
      }

   }

   static void readRows(DataInputStream stream) throws Exception {
      rowCount = stream.readShort();
      rows = new short[rowCount][];

      for(int row = 0; row < rowCount; ++row) {
         // Every row is prefixed by its own length, so rows may differ in size.
         short length = stream.readShort();
         rows[row] = new short[length];

         for(int col = 0; col < length; ++col) {
            rows[row][col] = stream.readShort();
         }
      }

   }

   static void readTileRows(DataInputStream stream) throws Exception {
      tileCount = stream.readShort();
      tileRows = new short[tileCount][];

      for(int row = 0; row < tileCount; ++row) {
         short length = stream.readShort();
         tileRows[row] = new short[length];

         for(int col = 0; col < length; ++col) {
            tileRows[row][col] = stream.readShort();
         }
      }

   }

   static int getTile(int tile, int step, int field) {
      // Each step occupies four consecutive shorts in the tile row, so field 0..3 of step 2 is
      // read from index 8 + field.
      return tileRows[tile][(step << 2) + field];
   }

   static int getCurrentTile(int field) {
      return getTile(tileIndex, tileStep, field);
   }

   static boolean tilesExhausted() {
      // True once tileStep has passed the last step of the stage's tile row.
      return tileStep >= tileRows[tileIndex].length >> 2;
   }

   public static final int sinFixed(int angle) {
      // The result is negated for 0 to 180 and positive for 180 to 360. For example, sinFixed(30)
      // returns -sinTable[30] and sinFixed(210) returns +sinTable[30]. Angles outside 0..360
      // return 0.
      if (angle >= 0 && angle <= 90) {
         return -sinTable[angle];
      } else if (angle > 90 && angle < 180) {
         return -sinTable[180 - angle];
      } else if (angle >= 180 && angle < 270) {
         return sinTable[angle - 180];
      } else {
         return angle >= 270 && angle <= 360 ? sinTable[360 - angle] : 0;
      }
   }

   public static final int cosFixed(int angle) {
      // Uses the identity cos(a) = sin(90 - a) on each quadrant, so cosFixed(0) is sinTable[90] =
      // 65536. Angles outside 0..360 return 0.
      if (angle >= 0 && angle <= 90) {
         return sinTable[90 - angle];
      } else if (angle > 90 && angle < 180) {
         return -sinTable[90 - (180 - angle)];
      } else if (angle >= 180 && angle < 270) {
         return -sinTable[90 - (angle - 180)];
      } else {
         return angle >= 270 && angle <= 360 ? sinTable[90 - (360 - angle)] : 0;
      }
   }

   public static final int absValue(int v) {
      return v >= 0 ? v : -v;
   }

   public static final int minValue(int a, int b) {
      return a > b ? b : a;
   }

   // Approximates the length of the vector (a, b) using shifts only.
   public static final int approxHypot(int a, int b) {
      int absA = absValue(a);
      int absB = absValue(b);
      int smaller = minValue(absA, absB);
      // Computes a + b - 11/16·min, roughly max + 0.31·min, so the error depends on the ratio of
      // the sides. For (30, 40): 70 - 15 - 7 + 1 = 49, against a true length of 50. For (3, 4),
      // the shifts truncate to 7 - 1 = 6.
      return absA + absB - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
   }

   static void fillColorRect(int x, int y, int width, int height, int color) {
      screen.graphics.setColor(color);
      screen.graphics.fillRect(x, y, width, height);
   }

   static void drawColorRect(int x, int y, int width, int height, int color) {
      screen.graphics.setColor(color);
      screen.graphics.drawRect(x, y, width, height);
   }

   static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
      graphics.setColor(color);
      graphics.setFont(font);
      graphics.drawString(text, x, y, anchor);
   }

   static void drawTextStyled(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor, int style) {
      // Draws through drawOutlinedText; the style argument does not affect the output.
      drawOutlinedText(graphics, text, x, y, anchor, color, outlineColor);
   }

   static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
      // The outline comes from eight copies of the text, one at each one-pixel neighbour offset.
      // The fill colour is drawn last, on top.
      graphics.setColor(outlineColor);
      graphics.setFont(font);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   static void positionLabel(int labelIndex, int align) {
      switch(labelIndex) {
      case 0:
         switch(align) {
         case 2:
            // Align 2 puts the label 3 pixels from the left edge, with its bottom 2 pixels above
            // the layout[5] edge. Align 3 does the same against the right edge. Any other align
            // leaves the position unchanged.
            labelSprite0.setPosition(3, layout[5] - labelSprite0.hitH - 2);
            break;
         case 3:
            labelSprite0.setPosition(layout[4] - 3 - labelSprite0.hitW, layout[5] - labelSprite0.hitH - 2);
         }
         break;
      case 1:
         switch(align) {
         case 2:
            labelSprite1.setPosition(3, layout[5] - labelSprite1.hitH - 2);
            break;
         case 3:
            labelSprite1.setPosition(layout[4] - 3 - labelSprite1.hitW, layout[5] - labelSprite1.hitH - 2);
         }
         break;
      case 2:
         switch(align) {
         case 2:
            labelSprite2.setPosition(3, layout[5] - labelSprite2.hitH - 2);
            break;
         case 3:
            labelSprite2.setPosition(layout[4] - 3 - labelSprite2.hitW, layout[5] - labelSprite2.hitH - 2);
         }
      }

   }

   static void drawLabel(int labelIndex, int align) {
      // The sprite is repositioned on every call, so label size changes are picked up before
      // update draws it.
      positionLabel(labelIndex, align);
      switch(labelIndex) {
      case 0:
         labelSprite0.update();
         break;
      case 1:
         labelSprite1.update();
         break;
      case 2:
         labelSprite2.update();
      }

   }

   static void drawLabelAt(int labelIndex, int x, int y) {
      switch(labelIndex) {
      case 0:
         labelSprite0.setPosition(x, y);
         labelSprite0.update();
         break;
      case 1:
         labelSprite1.setPosition(x, y);
         labelSprite1.update();
         break;
      case 2:
         labelSprite2.setPosition(x, y);
         labelSprite2.update();
      }

   }

   static void drawIconAt(int id, int x, int y, int align) {
      // The animation is chosen first because the anchor offsets below use the hit box of the new
      // animation. Align 0 anchors the top-left corner at (x, y), 1 the top-right, 2 the
      // bottom-left and 3 the bottom-right.
      cursorSprite.setAnimation(id);
      switch(align) {
      case 0:
         cursorSprite.setPosition(x, y);
         break;
      case 1:
         cursorSprite.setPosition(x - cursorSprite.hitW, y);
         break;
      case 2:
         cursorSprite.setPosition(x, y - cursorSprite.hitH);
         break;
      case 3:
         cursorSprite.setPosition(x - cursorSprite.hitW, y - cursorSprite.hitH);
      }

      cursorSprite.update();
   }

   static void resetTimer() {
      ticks = 0;
      seconds = 0;
      tickTimer = 0L;
   }

   static void setTime(int secs, int tcks) {
      seconds = secs;
      ticks = tcks;
      tickTimer = 0L;
   }

   /**
    * One second is 60 ticks. Counting down from seconds=2, ticks=0 borrows a second, giving
    * seconds=1, ticks=59; at 0:00 it stays at zero. Counting up, tick 59 becomes 60, which wraps
    * to 0 and adds a second.
    */
   static void tickTimer(boolean countDown) {
      if (countDown) {
         if (ticks == 0 && seconds > 0) {
            ticks = 60;
            seconds = Math.max(0, seconds - 1);
         }

         ticks = Math.max(0, ticks - 1);
      } else {
         ticks = Math.min(60, ticks + 1);
         if (ticks == 60) {
            ticks = 0;
            ++seconds;
         }
      }

      ++frameCount;
   }

   static int drawClock(int x, int y, int mode, int digitGap) throws Exception {
      return drawTimeString(seconds, ticks, x, y, mode, digitGap);
   }
   static int drawNumberAligned(int value, int digits, int x, int y, int align, int spacing) throws Exception {
      int drawX = x;
      // Symbol 10 always ends up to the right of the number. When right-anchored it is drawn first
      // at x and the digits continue leftwards from its left edge. When left-anchored it is drawn
      // after the digits.
      if (align != 0 && align != 2) {
         int nextX = drawDigitAt(10, drawX, y, align, spacing);
         return drawDigits(value, digits, nextX, y, align, spacing);
      }
      return drawDigitAt(10, drawDigits(value, digits, drawX, y, align, spacing), y, align, spacing);
   }
   static int drawTimeString(int secs, int tcks, int x, int y, int align, int spacing) throws Exception {
      int drawX = x;
      if (align != 0 && align != 2) {
         // Both branches produce the same order: two-digit seconds, symbol 11, two-digit ticks.
         // Right-anchored drawing starts from the rightmost part, so ticks are drawn first.
         int current = drawDigitAt(11, drawDigits(tcks, 2, drawX, y, align, spacing), y, align, spacing);
         return drawDigits(secs, 2, current, y, align, spacing);
      } else {
         int current = drawDigitAt(11, drawDigits(secs, 2, drawX, y, align, spacing), y, align, spacing);
         return drawDigits(tcks, 2, current, y, align, spacing);
      }
   }
   static int drawDigits(int value, int digits, int x, int y, int align, int spacing) throws Exception {
      int drawY = y;
      int drawX = x;
      // Animation 0 supplies the anchor offsets, so every digit frame is assumed to share its hit
      // box size.
      digitSprite.setAnimation(0);
      if (align == 2 || align == 3) {
         drawY = y - digitSprite.hitH;
      }
      if (align == 1 || align == 3) {
         drawX = drawX - digitSprite.hitW;
      }
      int[] digitArr = null;
      int length;
      // A negative digit count uses the natural decimal length. A fixed count pads with leading
      // zeros (7 with 3 digits draws 007) or keeps only the lowest digits (1234 with 2 digits
      // draws 34).
      if (digits < 0) {
         length = String.valueOf(value).length();
         digitArr = new int[length];
      } else {
         length = digits;
         digitArr = new int[digits];
      }

      int index = 0;
      while (index < length) {
         digitArr[index] = value % 10;
         value /= 10;
         index++;
      }

      int i;
      switch(align) {
      // Left-anchored drawing goes most significant digit first and returns the x just past the
      // last digit. Right-anchored drawing goes least significant first from the right edge, and
      // the final adjustment returns the left edge of the leftmost digit.
      case 0:
      case 2:
         i = length - 1;
         while (i >= 0) {
            digitSprite.setAnimation(digitArr[i]);
            digitSprite.draw(drawX, drawY);
            drawX += digitSprite.hitW;
            --i;
         }
         break;
      case 1:
      case 3:
         i = 0;
         while (i < length) {
            digitSprite.setAnimation(digitArr[i]);
            digitSprite.draw(drawX, drawY);
            drawX -= digitSprite.hitW;
            ++i;
         }
         drawX += digitSprite.hitW;
      }

      digitArr = null;
      return drawX;
   }

   static int drawDigitAt(int symbol, int x, int y, int align, int extra0) throws Exception {
      int drawX = x;
      // Only symbols above 9 are drawn, and only if the digit sprite has an animation with that
      // index. Otherwise x comes back unchanged.
      if (symbol > 9) {
         if (symbol >= digitSprite.animSet.listCount) {
            return drawX;
         }

         digitSprite.setAnimation(symbol);
         if (align == 2 || align == 3) {
            y -= digitSprite.hitH;
         }

         if (align == 1 || align == 3) {
            drawX -= digitSprite.hitW;
         }

         // Left anchors return x advanced past the symbol. Right anchors return the symbol's left
         // edge, so the next right-anchored element can continue from there.
         switch(align) {
         case 0:
         case 2:
            digitSprite.setAnimation(symbol);
            digitSprite.draw(drawX, y);
            drawX += digitSprite.hitW;
            break;
         case 1:
         case 3:
            digitSprite.setAnimation(symbol);
            digitSprite.draw(drawX, y);
         }
      }

      return drawX;
   }

   public static void activateTimer(int duration) {
      timerActive = true;
   }

   public static void onTrigger(int id) {
      if (timerActive) {
         if (id == triggerId) {
            deactivate();
         }

      }
   }

   public static void drawHint() {
      if (timerActive) {
         hintSprite.update();
      }
   }

   public static void deactivate() {
      timerActive = false;
   }

   public static void setText(String text) {
      setBuffer(textBuffer, text);
   }

   public static void setTextKeep(String text, boolean keep) {
      setBuffer(textBuffer, text);
   }

   public static void touchKeyState() {
      if (keyState != 0) {
         ;
      }

   }

   public static void resetText() {
      keyState = 0;
      screen.justPressedMask = 0;
      // Chained assignment zeroes layout entries 0 to 3 together.
      layout[3] = layout[2] = layout[1] = layout[0] = 0;
      dirty = true;
      busy = false;
      screen.nextState = -1;
   }

   static void initTextBox(String text, int x, int y, int width, int height, int boxIndex, boolean scroll) {
      // Starts a box at page 0 with an empty page count. The pen origin is inset 2 pixels from the
      // box corner, and the shared flags are reset, so only one box can be paging at a time.
      textBoxes[boxIndex][0] = text.length();
      textBoxes[boxIndex][1] = 0;
      textBoxes[boxIndex][2] = 0;
      textBoxes[boxIndex][3] = x + 2;
      textBoxes[boxIndex][4] = y + 2;
      textBoxes[boxIndex][5] = textBoxes[boxIndex][3];
      textBoxes[boxIndex][6] = textBoxes[boxIndex][4];
      textBoxes[boxIndex][7] = 0;
      textDone = false;
      wrapPending = false;
      autoScroll = scroll;
   }

   static boolean textBoxFull(int boxIndex) {
      // True when the current page's start plus its consumed characters reaches the text length,
      // meaning the last page has been drawn.
      return textBoxes[boxIndex][1] + lineWidths[boxIndex][textBoxes[boxIndex][7]] >= textBoxes[boxIndex][0];
   }

   static boolean advanceTextPage(int boxIndex) {
      // Only a page that stopped on overflow, and not the last page, can advance. The next page
      // then starts right after the characters counted for this one.
      if (!textDone && wrapPending) {
          textBoxes[boxIndex][1] = textBoxes[boxIndex][1] + lineWidths[boxIndex][textBoxes[boxIndex][7]];
          textBoxes[boxIndex][7]++;
          textBoxes[boxIndex][2] = 0;
          textBoxes[boxIndex][5] = textBoxes[boxIndex][3];
          textBoxes[boxIndex][6] = textBoxes[boxIndex][4];
          wrapPending = false;
          return true;
      } else {
         return false;
      }
   }

   static boolean retreatTextPage(int boxIndex) {
      // Stepping back subtracts the previous page's stored count from the start. Like advancing,
      // it needs wrapPending, so it works only after the current page has been fully laid out.
      if (textBoxes[boxIndex][7] == 0) {
         return false;
      } else if (wrapPending) {
         textBoxes[boxIndex][7] = Math.max(textBoxes[boxIndex][7] - 1, 0);
         textBoxes[boxIndex][1] = Math.max(textBoxes[boxIndex][1] - lineWidths[boxIndex][textBoxes[boxIndex][7]], 0);
         textBoxes[boxIndex][2] = 0;
         textBoxes[boxIndex][5] = textBoxes[boxIndex][3];
         textBoxes[boxIndex][6] = textBoxes[boxIndex][4];
         wrapPending = false;
         return true;
      } else {
         return false;
      }
   }

   static void clearTextBox(int boxIndex) {
      if (boxIndex == 2) {
         textBuffer.delete(0, textBuffer.length());
      }

      textBoxes[boxIndex][0] = 0;
      screen.justPressedMask = 0;
      layout[3] = layout[2] = layout[1] = layout[0] = 0;
      dirty = true;
      busy = false;
   }

   // Draws the current page of a text box; returns the number of characters consumed.
   static int drawWrappedText(Graphics graphics, StringBuffer text, int x, int y, int width, int height, int color, int boxIndex, boolean typewriter) {
      graphics.setFont(font);
      graphics.setColor(color);
      if (wrapPending) {
         // Once a page has overflowed it is redrawn whole on every call instead of growing one
         // character at a time.
         typewriter = false;
      }

      textBoxes[boxIndex][5] = textBoxes[boxIndex][3];
      textBoxes[boxIndex][6] = textBoxes[boxIndex][4];
        int endIdx;
      int ci;
      // In typewriter mode the page reveals one more character per call. With start 0 and 3
      // characters shown last time, endIdx becomes 4, capped at the text length.
      if (!typewriter) {
         endIdx = textBoxes[boxIndex][0];
      } else if (wrapPending) {
         endIdx = textBoxes[boxIndex][1] + textBoxes[boxIndex][2];
      } else {
         endIdx = Math.min(textBoxes[boxIndex][1] + textBoxes[boxIndex][2] + 1, textBoxes[boxIndex][0]);
      }

      // The count is rebuilt on every call, so the page's consumed-character total is always
      // recomputed from its start.
      textBoxes[boxIndex][2] = 0;
      for(ci = textBoxes[boxIndex][1]; ci < endIdx; ++ci) {
         char charAt = text.charAt(ci);
         ++textBoxes[boxIndex][2];
         textBoxes[boxIndex][8] = font.charWidth(charAt);
         // A character that fits stays on the current line. '^' always takes the else branch,
         // which makes it a forced line break that is never drawn.
         if (textBoxes[boxIndex][5] <= x + width - 4 - textBoxes[boxIndex][8] && charAt != '^') {
            if (charAt == '_') {
               textBoxes[boxIndex][5] += layout[6];
            } else if (textBoxes[boxIndex][5] != textBoxes[boxIndex][3] || charAt != ',' && charAt != 12290 && charAt != '!' && charAt != 65281 && charAt != 65292) {
               // Punctuation at the start of a line is skipped.
               if (isRectOverlap(textBoxes[boxIndex][5], textBoxes[boxIndex][6], textBoxes[boxIndex][8], layout[7], 0, 0, layout[4], layout[5])) {
                  graphics.drawChar(charAt, textBoxes[boxIndex][5], textBoxes[boxIndex][6], 20);
               }

               textBoxes[boxIndex][5] += textBoxes[boxIndex][8];
            }
         } else if (charAt != ',' && charAt != 65292 && charAt != '!' && charAt != 65281 && charAt != '.' && charAt != 12290 && charAt != ')') {
            // The test checks whether a further line would pass the box bottom, inset 4 pixels. If
            // it would, the page stops here. The character is left uncounted so it starts the next
            // page, except for a '^', which is consumed.
            if (textBoxes[boxIndex][6] + layout[7] * 2 > y + height - 4) {
               wrapPending = true;
               if (charAt != '^') {
                  --textBoxes[boxIndex][2];
               }
               break;
            }

            textBoxes[boxIndex][5] = textBoxes[boxIndex][3];
            textBoxes[boxIndex][6] += layout[7];
            if (charAt == '_') {
               textBoxes[boxIndex][5] += layout[6];
            } else if (charAt != '^') {
               if (isRectOverlap(textBoxes[boxIndex][5], textBoxes[boxIndex][6], textBoxes[boxIndex][8], layout[7], 0, 0, layout[4], layout[5])) {
                  graphics.drawChar(charAt, textBoxes[boxIndex][5], textBoxes[boxIndex][6], 20);
               }

               textBoxes[boxIndex][5] += textBoxes[boxIndex][8];
            }
         } else {
            textBoxes[boxIndex][5] += textBoxes[boxIndex][8];
         }
      }

      // Storing the count under the current page number is what lets advanceTextPage and
      // retreatTextPage move between pages later.
      lineWidths[boxIndex][textBoxes[boxIndex][7]] = textBoxes[boxIndex][2];
      textDone = textBoxFull(boxIndex);
      if (textDone) {
         wrapPending = true;
      }

      return textBoxes[boxIndex][2];
   }

   static void drawPanel(Graphics graphics, StringBuffer text, int x, int y, int width, int height, int color, int fillColor, int boxIndex, boolean drawFrame, boolean typewriter) {
      // The clip is reset before and after drawing so that an earlier clipRect cannot hide the
      // panel, and the panel cannot restrict later drawing.
      graphics.setClip(0, 0, layout[4], layout[5]);
      if (drawFrame) {
         graphics.setColor(fillColor);
         graphics.fillRoundRect(x, y, width, height, 10, 10);
         graphics.setColor(color);
         graphics.drawRoundRect(x, y, width, height, 10, 10);
      }

      drawWrappedText(graphics, text, x, y, width, height, color, boxIndex, typewriter);
      graphics.setClip(0, 0, layout[4], layout[5]);
   }

   // Draws wrapped text whose grey level fades with distance from layout[11].
   static void drawGradientText(Graphics graphics, String text, int x, int y, int width) {
      int length = text.length();
      graphics.setFont(font);
      int lineStartX = x + 2;
      int drawX = lineStartX;
      int drawY = y + 2;
      int shade = Math.max(0, 255 - Math.abs(layout[11] - drawY) * 3);
      graphics.setColor(shade, shade, shade);

      for(int index = 0; index < length; ++index) {
         char charAt = text.charAt(index);
         int charWidth = font.charWidth(charAt);
         // Uses the same wrapping rules as drawWrappedText, but without paging, so text below the
         // visible area is measured and skipped rather than cut off.
         if (drawX <= x + width - 4 - charWidth && charAt != '^') {
            if (charAt == '_') {
               drawX += layout[6];
            } else if (drawX != lineStartX || charAt != ',' && charAt != 12290 && charAt != '!' && charAt != 65281 && charAt != 65292) {
               if (isRectOverlap(drawX, drawY, charWidth, layout[7], 0, 0, layout[4], layout[5])) {
                  graphics.drawChar(charAt, drawX, drawY, 20);
               }

               drawX += charWidth;
            }
         } else if (charAt != ',' && charAt != 65292 && charAt != '!' && charAt != 65281 && charAt != '.' && charAt != 12290 && charAt != ')') {
            drawX = lineStartX;
            drawY += layout[7];
            int lineShade = Math.max(0, 255 - Math.abs(layout[11] - drawY) * 3);
            graphics.setColor(lineShade, lineShade, lineShade);
            if (charAt == '_') {
               drawX += layout[6];
            } else if (charAt != '^') {
               if (isRectOverlap(drawX, drawY, charWidth, layout[7], 0, 0, layout[4], layout[5])) {
                  graphics.drawChar(charAt, drawX, drawY, 20);
               }

               drawX += charWidth;
            }
         } else {
            drawX += charWidth;
         }
      }

      // Ending with the last line above y = 50 sets the canvas waitingInput flag.
      if (drawY < 50) {
         screen.waitingInput = true;
      }
   }

   public static final void startParticles(int style, boolean reverse, int particleSpeed, int color) {
      effectActive = true;
      tick = 0;
      speed = particleSpeed;
      progress = 0;
      loop = reverse;
      particleColor = color;
      // Style 0 spreads 24 strips rightwards from x=5 and style 1 leftwards from the right edge.
      // Style 2 moves 12 strip pairs inwards from both edges, and style 3 moves 12 pairs outwards
      // from layout[8]. A positive endX is what marks the paired styles.
      switch(style) {
      case 0:
         particleSizes = new byte[24];
         startX = 5;
         endX = -1;
         stepX = maxSize;
         break;
      case 1:
         particleSizes = new byte[24];
         startX = layout[4] - 5;
         endX = -1;
         stepX = -maxSize;
         break;
      case 2:
         particleSizes = new byte[12];
         startX = 5;
         endX = layout[4] - 5;
         stepX = -maxSize;
         break;
      case 3:
         particleSizes = new byte[12];
         startX = layout[8] - 5;
         endX = layout[8] + 5;
         stepX = maxSize;
      }

      int i;
      // Reverse starts every strip at full width and shrinks it by 2 per update. Otherwise strips
      // start at zero and grow by 2.
      if (reverse) {
         for(i = 0; i < particleSizes.length; ++i) {
            particleSizes[i] = (byte)maxSize;
         }

         sizeStep = -2;
         return;
      } else {
         for(i = 0; i < particleSizes.length; ++i) {
            particleSizes[i] = 0;
         }

         sizeStep = 2;
      }
   }

   public static final void updateParticles() {
      if (effectActive) {
         if (!particlesDone()) {
            // Strips 0 to tick change on this call, so each strip starts one tick after its
            // neighbour, making a wave. With speed 1 a strip is fully grown 5 updates after it
            // starts, and strip 23 of style 0 first grows on the 24th update.
            for(int i = tick; i >= 0; --i) {
               if (i <= particleSizes.length - 1) {
                  particleSizes[i] = (byte)Math.max(0, Math.min(maxSize, particleSizes[i] + sizeStep));
               }
            }

            for(int i = 0; i < particleSizes.length; ++i) {
               if (endX > 0) {
                  // Each strip fills the full layout[5] height and is centred on its position, so
                  // its width grows symmetrically about that position.
                  fillColorRect(startX - stepX * i - (particleSizes[i] >> 1), 0, particleSizes[i], layout[5], particleColor);
                  fillColorRect(endX + stepX * i - (particleSizes[i] >> 1), 0, particleSizes[i], layout[5], particleColor);
               } else {
                  fillColorRect(startX + stepX * i - (particleSizes[i] >> 1), 0, particleSizes[i], layout[5], particleColor);
               }
            }

            tick += speed;
            screen.graphics.setClip(0, 0, layout[4], layout[5]);
         }

      }
   }

   public static final boolean particlesDone() {
      if (effectActive) {
         // Only the last strip is checked, since it is the last to start changing. An inactive
         // effect counts as finished.
         return sizeStep < 0 && particleSizes[particleSizes.length - 1] <= 0 || sizeStep > 0 && particleSizes[particleSizes.length - 1] >= maxSize;
      } else {
         return true;
      }
   }

   public static final void stopParticles() {
      effectActive = false;
      particleSizes = null;
   }

   static void loadStrings() {
      try {
         reader = openResource("/res/date/t.dat");
         // t.dat layout: the help text and about text, each as a short length followed by chars,
         // then two string pools. Each pool is a string count, a total char count, and per string
         // an unsigned short length followed by its chars.
         short helpLength = reader.readShort();
         helpText.delete(0, helpText.length());

         for(int i = 0; i < helpLength; ++i) {
            helpText.append(reader.readChar());
         }

         short aboutLength = reader.readShort();
         aboutText.delete(0, aboutText.length());

         for(int i = 0; i < aboutLength; ++i) {
            aboutText.append(reader.readChar());
         }

         stringCount = reader.readInt();
         int charTotal = reader.readInt();
         charOffsets = new short[stringCount + 1];
         charOffsets[0] = 0;
         chars = new char[charTotal];

         int ci;
         for(int index = 0; index < stringCount; ++index) {
            int len = '\uffff' & reader.readShort();
            for(ci = 0; ci < len; ++ci) {
               chars[charOffsets[index] + ci] = reader.readChar();
            }

            // Offsets are cumulative, so string i occupies offsets[i] up to offsets[i+1]. That is
            // why each offset array has count + 1 entries.
            charOffsets[index + 1] = (short)(charOffsets[index] + len);
         }

         wideStringCount = reader.readInt();
         int wideTotal = reader.readInt();
         wideOffsets = new short[wideStringCount + 1];
         wideOffsets[0] = 0;
         wideChars = new char[wideTotal];

         for(int index = 0; index < wideStringCount; ++index) {
            int len = '\uffff' & reader.readShort();
            for(ci = 0; ci < len; ++ci) {
               wideChars[wideOffsets[index] + ci] = reader.readChar();
            }

            wideOffsets[index + 1] = (short)(wideOffsets[index] + len);
         }

         reader.close();
         reader = null;
      } catch (Exception ex) {}
   }

   static String getString(int index) {
      tempBuffer.delete(0, tempBuffer.length());
      if (index < 0) {
         return tempBuffer.toString();
      } else {
         // A negative index returns an empty string. An index at or beyond the string count runs
         // past the offset table and throws.
         for(int i = charOffsets[index]; i < charOffsets[index + 1]; ++i) {
            tempBuffer.append(chars[i]);
         }

         return tempBuffer.toString();
      }
   }

   static String getWideString(int index) {
      tempBuffer.delete(0, tempBuffer.length());
      if (index < 0) {
         return tempBuffer.toString();
      } else {
         for(int i = wideOffsets[index]; i < wideOffsets[index + 1]; ++i) {
            tempBuffer.append(wideChars[i]);
         }

         return tempBuffer.toString();
      }
   }

   static void setBuffer(StringBuffer buffer, String text) {
      buffer.delete(0, buffer.length());
      buffer.append(text);
   }

   static void loadImages(int index) throws Exception {
      try {
         reader = openResource("/res/date/p.dat");
         imageCount = reader.readInt();
         // The arrays are allocated only on the first call. Later calls keep them, so images
         // already loaded stay cached between calls.
         if (images == null) {
            images = new Image[imageCount];
         }

         if (imageOffsets == null) {
            imageOffsets = new int[imageCount];
            imageOffsets[0] = 0;

            for(int slot = 0; slot < imageCount; ++slot) {
               imageOffsets[slot] = reader.readInt();
            }
         } else {
            // Skipping the offset table on later calls leaves the stream at the same position as a
            // first call would.
            reader.skipBytes(imageCount * 4);
         }

         // A negative index decodes every image in file order. Otherwise the stored offset is
         // skipped and only that image is decoded. An index at or past the count loads nothing.
         if (index < 0) {
            for(int slot = 0; slot < imageCount; ++slot) {
               images[slot] = readPngImage(reader);
            }
         } else if (index < imageCount) {
            int offset = imageOffsets[index];
            reader.skipBytes(offset);
            images[index] = readPngImage(reader);
         }

         reader.close();
         reader = null;
      } catch (Exception ex) {}
   }

   // Rebuilds a PNG from stored chunk data by adding the signature and the IEND chunk.
   static Image readPngImage(DataInputStream stream) throws Exception {
      int readInt = stream.readInt();
      // The buffer holds the 8-byte header, then the stored chunk bytes, then the 12-byte trailer,
      // so its length is the stored length plus 20.
      byte[] bytes = new byte[readInt + 20];
      System.arraycopy(pngSignature, 0, bytes, 0, 8);
      stream.readFully(bytes, 8, readInt);
      System.arraycopy(pngTrailer, 0, bytes, readInt + 8, 12);
      return Image.createImage(bytes, 0, bytes.length);
   }

   static Image readSpriteSheet(DataInputStream stream, int frame) throws Exception {
      // Record layout: a length covering the 6 header bytes plus everything after them, then the
      // row count, the bytes per row and the patch offset, followed by a row-count × rows table
      // and the image bytes.
      int dataLength = stream.readInt();
      short height = stream.readShort();
      short rowBytes = stream.readShort();
      short padX = stream.readShort();
      int area = rowBytes * height;
      // Only the requested frame's row is kept. The rows before and after it are skipped, so the
      // stream ends exactly at the image bytes. With 4 rows of 3 bytes and frame 1, it skips 3,
      // reads 3 and skips 6.
      stream.skipBytes(frame * rowBytes);
      byte[] rowData = new byte[rowBytes];
      stream.readFully(rowData);
      int remaining = height - frame - 1;
      stream.skipBytes(remaining * rowBytes);
      byte[] sheetData = new byte[dataLength - 6 - area];
      stream.readFully(sheetData);
      // Copying the chosen row into the image bytes at the patch offset is what makes each frame
      // decode to a different image.
      System.arraycopy(rowData, 0, sheetData, padX, rowBytes);
      return Image.createImage(sheetData, 0, sheetData.length);
   }

   static Image cropSpriteFrame(byte[] data, int frame) throws Exception {
      int pos = 0;
      int cols = readUint16(data, pos);
      pos += 2;
      int rowBytes = readUint16(data, pos);
      pos += 2;
      int padX = readUint16(data, pos);
      int area = cols * rowBytes;
      // Same layout as readSpriteSheet, but read from a byte array. The frame's row is copied into
      // the image bytes inside the caller's array, so the array stays modified after the call.
      System.arraycopy(data, 6 + frame * rowBytes, data, 6 + area + padX, rowBytes);
      return Image.createImage(data, 6 + area, data.length - (6 + area));
   }

   static int readInt32(byte[] data, int pos) {
      // Big-endian, with each byte masked to 0..255 before shifting.
      return ((data[pos++] & 255) << 24) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 8) + (data[pos++] & 255);
   }

   static int readUint16(byte[] data, int pos) {
      return ((data[pos++] & 255) << 8) + (data[pos++] & 255);
   }

   public static void loadAnimations() {
      try {
         reader = openResource("/res/date/ani.dat");
         animationCount = reader.readShort();
         animations = new FrameData2[animationCount];

         for(int slot = 0; slot < animationCount; ++slot) {
            animations[slot] = new FrameData2();
            animations[slot].load(reader);
         }

         reader.close();
         reader = null;
      } catch (Exception ex) {
         // Unlike the other loaders, failures here are printed. Animations read before the failure
         // stay in the array, and the rest remain null.
         ex.printStackTrace();
      }
   }

   static boolean hasFlipBit(int flags) {
      return (flags & 1) != 0;
   }

   static int transformAngle(int transform) {
      boolean flipped = hasFlipBit(transform);
      // Bit 4 takes priority over bit 8, and bit 8 over bit 16. Bits 4 and 16 give opposite
      // rotations, and each swaps between 90 and 270 when the flip bit is set.
      if ((transform & 4) != 0) {
         return flipped ? 90 : 270;
      } else if ((transform & 8) != 0) {
         return 180;
      } else {
         return (transform & 16) != 0 ? (flipped ? 270 : 90) : 0;
      }
   }

   static void drawImageTransformed(int x, int y, int offX, int offY, int srcX, int srcY, int w, int h, int transform, int imageIndex, boolean mirrored) {
      int flags = 0;
      int angle = transformAngle(transform);
      boolean flipped = hasFlipBit(transform);
      int rx = srcX;
      int ry = srcY;
      int rw = w;
      int rh = h;
      int imgWidth = images[imageIndex].getWidth();
      int imgHeight = images[imageIndex].getHeight();
      if (mirrored) {
         flipped = !flipped;
      }

      // The source rectangle is mapped into the coordinates of the rotated image, and its width
      // and height swap for quarter turns. For a 100×50 image with source (10,5,20,8) at 90
      // degrees, it becomes (5,70,8,20) in a 50×100 image.
      if (angle != 0) {
         int tmpWidth;
         switch(angle) {
         case 90:
            ry = imgWidth - (srcX + w);
            rx = srcY;
            rw = h;
            rh = w;
            tmpWidth = imgWidth;
            imgWidth = imgHeight;
            imgHeight = tmpWidth;
            // The flags follow the Nokia DirectGraphics encoding: the rotation in degrees, plus
            // 8192 for a horizontal flip.
            flags |= 90;
            break;
         case 180:
            rx = imgWidth - (srcX + w);
            ry = imgHeight - (srcY + h);
            flags |= 180;
            break;
         case 270:
            rx = imgHeight - (srcY + h);
            ry = srcX;
            rw = h;
            rh = w;
            tmpWidth = imgWidth;
            imgWidth = imgHeight;
            imgHeight = tmpWidth;
            flags |= 270;
         }

         srcX = rx;
         srcY = ry;
         w = rw;
         h = rh;
      }

      if (flipped) {
         flags |= 8192;
         // A flip mirrors the source x inside the already-rotated image width.
         srcX = imgWidth - (srcX + w);
      }

      int drawX;
      if (mirrored) {
         // Mirrored drawing reflects the offset around x, so the region ends at x - offX instead
         // of starting at x + offX.
         drawX = x - (offX + w);
      } else {
         drawX = x + offX;
      }

      int drawY = y + offY;
      screen.graphics.setClip(0, 0, layout[4], layout[5]);
      // Regions entirely outside the layout[4] × layout[5] area are skipped before any clipping or
      // drawing.
      if (!isRectOverlap(0, 0, layout[4], layout[5], drawX, drawY, w, h)) {
         return;
      }

      // The whole image is drawn offset by the source position, and the clip to the destination
      // rectangle keeps only the wanted region visible. The clip is reset afterwards so later
      // drawing is not restricted.
      screen.graphics.clipRect(drawX, drawY, w, h);
      if (flags == 0) {
         screen.graphics.drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 20);
      } else {
         DirectUtils.getDirectGraphics(screen.graphics).drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 20, flags);
      }

      screen.graphics.setClip(0, 0, layout[4], layout[5]);
   }
}
