package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font font;
   public static final int charWidth;
   public static final int lineHeight;
   public Actor promptActor;
   public static Actor stage;
   public Main game;
   public boolean hidden;
   public boolean running;
   public boolean active;
   public static int exitCode;
   public static Board battle;
   public static int mapIndex;
   public static int savedY;
   public static int[] baseXs;
   public static int[] baseYs;
   public static int coinCount;
   public static Vector messageLog;
   public static int[][] tileGrid;
   public static int animIndex;
   public static int animState;
   public static int offsetX;
   public static int offsetY;
   public static int panelY;
   public static int fontHeight;
   public static boolean introdone;
   public static int originX;
   public static int originY;
   public static int actorIndex;
   public static int actionDelay;
   public static int actionMode;
   public static int cellGap;
   public static int animationFrame;
   public static int animationSpeed;
   public static String[] menuLabels;
   public static int selectedIndex;
   public static int helpPage;
   public static int pageCount;
   public static Hero[] party;
   public static int[] actorIds;
   public static int actingIndex;
   public static Item[] equipSlots;
   public static int equipCursorX;
   public static int equipCursorY;
   public static int[][] equipGrid;
   public static int lootIndex;
   public static boolean autoPlay;
   public static final short[] scriptVars;
   public static int scriptIndex;
   public static int bankIndex;
   public static short[][][] animFrames;
   public static boolean isBattleActive;
   public static boolean isVictory;
   public static boolean isDefeat;
   public int currentScreen;
   private int lastScreen;
   private int lastTouchY;
   public static int fadeFrame;
   public int loadFlags;
   public static final String[] loadingTips;
   public boolean loadStarted;
   public boolean introActive;
   public boolean hasIntro;
   public int introProgress = 0;
   public int introStep = 1;
   public static String[] creditLines;
   public static int creditScroll;
   public static boolean creditsBackground;
   public static Image creditsImage;
   public static boolean dialogActive;
   public static String dialogTitle;
   public static int dialogPortrait;
   public static int portraitDirection;
   public static boolean dialogDone;
   public static String[] chatLines;
   public static char[][] dialogChars;
   public static final int dialogCharsPerLine;
   public static int dialogStart;
   public static int dialogEnd;
   public static int dialogShown;
   public static int dialogPauseLimit;
   public static int dialogPauseTimer;
   public static boolean dialogLastPage;
   public static int dialogX;
   public static Image dialogBackground;
   public static int textColor;
   public static boolean advanceRequested;
   public static int bannerTimer;
   public static boolean showBanner;
   public static int bannerY;
   public static String bannerText;
   public static String[] bannerLines;
   public static int bannerTicks;
   public static boolean hasEvent;
   public static int bannerTextChars;
   public static int bannerTextX;
   public static Image cursorImage;
   public static boolean isCursorVisible;
   public static boolean hasMenu;
   public static int focusIndex;
   public static String[] focusLabels;
   public static int keyRepeat;
   public static int keyDelay;
   public static int keyHeld;
   public static boolean isKeyLocked;
   public static String[] commandLabels;
   public static int commandIndex;
   public static boolean isCommandOpen;
   public static Image iconImage;
   public static int iconX;
   public static int iconY;
   public static int iconFrame;
   public static boolean fadeActive;
   public static int hudX;
   public static int hudY;
   public static int hudOffsetX;
   public static int hudWidth;
   public static boolean flashActive;
   public static boolean flashDone;
   public static int flashType;
   public static int fadeLevel;
   public static boolean clearScreen;
   public static boolean isRecordDirty;
   public static boolean hasSave;
   public static int recordSlots;
   public static int recordIndex;
   public static boolean isFightStarted;
   public static boolean hasLoad;
   public static int fightRound;
   public static int fightSpeed;
   public static final int[] dirDx;
   public static final int[] dirDy;
   public static int moneyAmount;
   public static ItemList inventory;
   public static Location[] allQuests;
   public static int cameraX;
   public static int cameraY;
   public static int mapPixelWidth;
   public static int currentSound;
   public static int currentLoops;

   // Executes one script command; the first element is the opcode
   private static void executeScriptCommand(short[] script) {
      short operand;
      short index;

      // The opcode is script[0]. Arithmetic (0) and condition (1) commands read the variable index
      // from [1], the operation or comparison code from [2], and the source kind from [3]. Kind 0
      // takes the literal in [4], and kind 1 takes the variable numbered by [5].
      switch(script[0]) {
         case -1:
            advanceScript();
            return;
         case 0:
            index = script[1];
            operand = script[2];
            // Any source kind other than 0 or 1 leaves the variable unchanged, but the script
            // still advances.
            switch(script[3]) {
               case 0:
                  scriptVars[index] = computeValue(scriptVars[index], operand, script[4]);
                  break;
               case 1:
                  scriptVars[index] = computeValue(scriptVars[index], operand, scriptVars[script[5]]);
                  break;
               default:
                  break;
            }
            advanceScript();
            return;
         case 1:
            boolean result = false;
            index = script[1];
            operand = script[2];
            // Any source kind other than 0 or 1 leaves result false, so the command always takes
            // the jump.
            switch(script[3]) {
               case 0:
                  result = compareValues(scriptVars[index], operand, script[4]);
                  break;
               case 1:
                  result = compareValues(scriptVars[index], operand, scriptVars[script[5]]);
                  break;
               default:
                  break;
            }
            // a failed condition jumps to the target stored in the last element
            if (!result) {
               // Jump targets are stored one position early: advanceScript increments bankIndex
               // before running, so a target of 4 resumes at command 5. Cases 2, 5 and 6 follow
               // the same rule.
               bankIndex = script[script.length - 1];
            }

            advanceScript();
            return;
         case 2:
            bankIndex = script[1];
            advanceScript();
            return;
         case 3:
            advanceScript();
            return;
         case 4:
            advanceScript();
            return;
         case 5:
            bankIndex = script[1];
            advanceScript();
            return;
         case 6:
            bankIndex = script[1];
            advanceScript();
            return;
         case 7:
            stopScript();
            return;
         case 8:
            Actor actor;
            (actor = getSprite(scriptIndex)).setAction(script[1]);
            break;
         default:
            runScript(script);
            return;
      }

   }

   private static void advanceScript() {
      isVictory = true;
      ++bankIndex;
      // The last element of a script is never executed as a command. With 5 elements, commands 0
      // to 3 run, and stopScript follows command 3.
      if (bankIndex < animFrames[scriptIndex].length - 1) {
         // Each command runs inside the previous one's call. A long run of commands that do not
         // pause therefore nests that many calls deep on the stack.
         executeScriptCommand(animFrames[scriptIndex][bankIndex]);
      } else {
         stopScript();
      }

   }

   // Comparison codes: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=
   private static boolean compareValues(int left, int comparison, int right) {
      switch(comparison) {
         case 0:
            if (left < right) {
               return true;
            }

            return false;
         case 1:
            if (left <= right) {
               return true;
            }

            return false;
         case 2:
            if (left > right) {
               return true;
            }

            return false;
         case 3:
            if (left >= right) {
               return true;
            }

            return false;
         case 4:
            if (left == right) {
               return true;
            }

            return false;
         case 5:
            if (left != right) {
               return true;
            }

            return false;
         default:
            // Unknown comparison codes count as false, which makes a condition command jump.
            return false;
      }
   }

   // Applies an arithmetic or bitwise operation; the result must fit into a short
   private static short computeValue(int value, int operation, int operand) {
      int result = value;
      switch(operation) {
         case 0:
            result = operand;
            break;
         case 1:
            result = value + operand;
            break;
         case 2:
            result = value - operand;
            break;
         case 3:
            result = value * operand;
            break;
         case 4:
            result = value / operand;
            break;
         case 5:
            result = value % operand;
            break;
         case 6:
            int sum;
            result = sum = value + operand;
            break;
         case 7:
            result = Math.abs(operand);
            break;
         case 8:
            result = value & operand;
            break;
         case 9:
            result = value | operand;
            break;
         case 10:
            result = value ^ operand;
            break;
         case 11:
            result = ~operand;
            break;
         case 12:
            result = value << operand;
            break;
         case 13:
            result = value >> operand;
      }

      // Only the upper bound is checked: results above 32767 throw NumberFormatException and
      // everything else is narrowed by the cast. Division and remainder with a zero operand throw
      // ArithmeticException before this point.
      if (result > 32767) {
         throw new NumberFormatException("数据溢出");
      } else {
         return (short)result;
      }
   }

   public final void hideNotify() {
      isDefeat = true;
      this.hidden = true;
      stopSound(currentSound, false);
   }

   public final void showNotify() {
      isDefeat = false;
   }

   /**
    * The flag bits mean: 1 shows the intro, 2 leaves the menu state of the previous screen, 4
    * enters the state for touchY, 8 stops the sound now, and 16 replays currentSound when done.
    * touchY becomes currentScreen once the intro finishes.
    */
   public final void switchScreen(int touchY, int flags, Object[] args) {
      endInputFrame();
      this.loadFlags = flags;
      if ((flags & 8) != 0) {
         stopCurrentSound();
      }

      fadeFrame = 0;
      this.lastTouchY = touchY;
      this.lastScreen = this.currentScreen;
      this.hasIntro = (flags & 1) != 0;
      this.startIntro();
   }

   private void startIntro() {
      this.loadStarted = false;
      this.introActive = true;
      this.introProgress = 0;
      this.introStep = 1;
      if (this.hasIntro) {
         // The intro images are fetched before the thread starts, so painting does not have to
         // load them.
         getCachedImage(54);
         getCachedImage(26);
         getCachedImage(27);
         getCachedImage(28);
         getCachedImage(29);
         getCachedImage(32);
         wrapText(loadingTips[randomInRange(0, 0, loadingTips.length)], font, 220, '\u005e');
         (new Thread() {
            private final GameCanvas canvas;

            {
               this.canvas = GameCanvas.this;
            }

            public final void run() {
               // The loop ends only when introProgress equals 255 exactly, so the clamp below is
               // what stops it. updateIntro sets 253, and the next step of at least 1 overshoots
               // and is clamped to 255.
               while(this.canvas.introProgress != 255) {
                  this.canvas.introProgress += this.canvas.introStep;
                  if (this.canvas.loadStarted) {
                     if (this.canvas.hasIntro) {
                        // Once loading has started, the step goes from 1 to 9 and then stays at
                        // the cap of 10.
                        this.canvas.introStep += 8;
                        if (this.canvas.introStep > 10) {
                           this.canvas.introStep = 10;
                        }
                     } else {
                        this.canvas.introProgress = 255;
                     }
                  }

                  // hold at 80% until loading has started
                  while(this.canvas.introProgress * 100 / 255 > 80 && !this.canvas.loadStarted) {
                     // With integer division the hold starts at introProgress 207, since
                     // 207*100/255 = 81. The thread spins here until updateIntro sets loadStarted.
                     Thread.yield();
                  }

                  if (this.canvas.introProgress > 255) {
                     this.canvas.introProgress = 255;
                  }

                  try {
                     this.canvas.repaint();
                     this.canvas.serviceRepaints();
                     Thread.sleep(30L);
                     System.gc();
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }

            }
         }).start();
         Thread.yield();
      }

   }

   private void unloadIntroImages() {
      clearCachedImage(26);
      clearCachedImage(27);
      clearCachedImage(28);
      clearCachedImage(29);
      clearCachedImage(32);
   }

   private void updateIntro() {
      // The menu state changes run once per switch, guarded by loadStarted, while the intro keeps
      // animating.
      if (!this.loadStarted) {
         if ((this.loadFlags & 2) != 0) {
            this.leaveMenuState(this.lastScreen);
         }

         if ((this.loadFlags & 4) != 0) {
            this.enterMenuState(this.lastTouchY);
         }

         this.introProgress = 253;
         this.loadStarted = true;
      }

      // This reads as (loadStarted && introProgress >= 255) || !hasIntro, so without an intro the
      // switch completes on the first update.
      if (this.loadStarted && this.introProgress >= 255 || !this.hasIntro) {
         this.introActive = false;
         endInputFrame();
         this.currentScreen = this.lastTouchY;
         resetFlash();
         this.unloadIntroImages();
         if ((this.loadFlags & 16) != 0) {
            playSound(currentSound, currentLoops);
         }
      }

   }

   private void drawIntro(Graphics graphics) {
      if (this.hasIntro) {
         fillScreen(graphics, 0);
         graphics.drawImage(getCachedImage(54), 0, 0, 20);
         // introProgress*176/255 maps 0..255 onto 0..176, so the pieces appear at progress 1, 6,
         // 12, 18, 27 and 74.
         if (this.introProgress * 176 / 255 > 0) {
            graphics.drawImage(getCachedImage(26), 114, 122, 20);
         }

         if (this.introProgress * 176 / 255 > 3) {
            graphics.drawImage(getCachedImage(27), 93, 69, 20);
            graphics.setColor(8936994);
            graphics.fillArc(155, 252, 8, 8, 0, 360);
         }

         if (this.introProgress * 176 / 255 > 8) {
            graphics.drawImage(getCachedImage(28), 127, 88, 20);
         }

         if (this.introProgress * 176 / 255 > 12) {
            graphics.drawImage(getCachedImage(29), 122, 133, 20);
            graphics.setColor(8936994);
            graphics.fillArc(170, 252, 8, 8, 0, 360);
         }

         if (this.introProgress * 176 / 255 > 18) {
            drawFrame(graphics, 0, getCachedImage(29), 70, 133, 2, 20, 48, 52);
         }

         if (this.introProgress * 176 / 255 > 50) {
            drawFrame(graphics, 0, getCachedImage(28), 61, 88, 2, 20, 52, 52);
            graphics.setColor(8936994);
            graphics.fillArc(185, 252, 8, 8, 0, 360);
         }

         graphics.drawImage(getCachedImage(32), 89, 245, 20);
      }
   }

   private static void setCredits(String text, boolean background, boolean flag, Image image) {
      creditLines = wrapText(text, font, 240, '\u005e');
      creditScroll = 320;
      creditsBackground = background;
      creditsImage = image;
   }

   private static void scrollCredits() {
      creditScroll -= 2;
      // The block restarts at the bottom edge once it has scrolled entirely above the top. With 10
      // lines of height 16, that happens below -160.
      if (creditScroll < -(creditLines.length * font.getHeight())) {
         creditScroll = 320;
      }

   }

   private static void clearCredits() {
      creditLines = null;
      uncacheImage(creditsImage);
      creditsImage = null;
   }

   private static void drawCredits(Graphics graphics) {
      if (creditsBackground) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (creditsImage != null) {
         graphics.drawImage(creditsImage, 120, 160, 3);
      }

      for(int line = 0; line < creditLines.length; ++line) {
         drawOutlinedText(graphics, creditLines[line], 120, line * lineHeight + creditScroll);
      }

   }

   private static void showDialog(String text, String text2, int id, int direction) {
      bannerTimer = 0;
      advanceRequested = false;
      dialogBackground = getCachedImage(8);
      dialogActive = true;
      dialogDone = false;
      dialogTitle = text;
      dialogPortrait = id;
      portraitDirection = direction;
      if (id != 0) {
         // A portrait id of 0 means no portrait. Otherwise the sprite index is id + 43.
         stage = createSprite(id + 44 - 1, 0, false);
      }

      chatLines = new String[2];
      dialogChars = new char[2][];
      dialogStart = 0;
      dialogEnd = 0;
      dialogLastPage = false;
      splitDialogText(text2);
      nextDialogPage();
      endInputFrame();
   }

   private static void hideDialog() {
      dialogActive = false;
      dialogDone = true;
      dialogTitle = null;
      dialogBackground = null;
      chatLines = null;
      dialogChars = (char[][])null;
   }

   private void drawDialog(Graphics graphics) {
      if (dialogActive) {
         graphics.drawImage(dialogBackground, 0, 241, 20);
         this.promptActor.animation.draw(graphics, this.promptActor.frame, 120, 295, 8, false, false);
         if (dialogPortrait != 0) {
            stage.animation.draw(graphics, stage.frame, dialogX + 23, 310, portraitDirection, false, false);
         }

         graphics.setColor(16777215);
         graphics.drawString(dialogTitle, 12, 246, 0);
         if (advanceRequested) {
            ++bannerTimer;
            // The text dims three frames after a press is registered.
            if (bannerTimer > 3) {
               textColor = 5591365;
            }
         } else {
            textColor = 16777215;
         }

         int index = 0;

         while(true) {
            if (index >= dialogShown) {
               // Characters are not revealed one by one. After the pause limit, the whole page
               // appears at once.
               if (dialogPauseTimer++ > dialogPauseLimit && dialogShown < dialogChars[0].length) {
                  dialogShown = dialogChars[0].length;
                  dialogPauseTimer = 0;
               }

               // The first press reveals the rest of the page, and the next press turns the page
               // or, on the last page, marks the dialog done. Acting only after bannerTimer passes
               // 4 frames gives a short delay after each press.
               if (advanceRequested && bannerTimer > 4) {
                  if (dialogShown < dialogChars[0].length) {
                     dialogShown = dialogChars[0].length;
                  } else if (dialogLastPage) {
                     dialogDone = true;
                  } else {
                     advanceRequested = false;
                     bannerTimer = 0;
                     nextDialogPage();
                  }
               }
               break;
            }

            // '&' marks a highlighted character stored in the second row
            char ch = dialogChars[0][index];
            if (dialogPortrait == 0) {
               if (ch == '&') {
                  // Without a portrait the text starts at x 35 and wraps every 170/charWidth
                  // characters. With a portrait it starts at x 60 and wraps every
                  // dialogCharsPerLine characters.
                  drawChar(graphics, dialogChars[1][index], 35 + index % (170 / charWidth) * charWidth, 273 + index / (170 / charWidth) * lineHeight + 2, 16711680);
               } else {
                  drawChar(graphics, dialogChars[0][index], 35 + index % (170 / charWidth) * charWidth, 273 + index / (170 / charWidth) * lineHeight + 2, textColor);
               }
            } else if (ch == '&') {
               drawChar(graphics, dialogChars[1][index], 60 + index % dialogCharsPerLine * charWidth, 273 + index / dialogCharsPerLine * lineHeight + 2, 16711680);
            } else {
               drawChar(graphics, dialogChars[0][index], 60 + index % dialogCharsPerLine * charWidth, 273 + index / dialogCharsPerLine * lineHeight + 2, textColor);
            }

            ++index;
         }
      }

   }

   private static void advanceDialog() {
      if (isKeyPressed(144)) {
         endInputFrame();
         advanceRequested = true;
      }

   }

   // Text between '\u2227' and '\u2228' is highlighted
   private static void splitDialogText(String text) {
      StringBuffer source = new StringBuffer(text);
      StringBuffer plain = new StringBuffer();
      StringBuffer highlighted = new StringBuffer();
      byte mode = 1;

      for(int i = 0; i < source.length(); ++i) {
         char ch;
         if ((ch = source.charAt(i)) == '\u2227') {
            mode = 0;
         } else if (ch == '\u2228') {
            mode = 1;
         } else {
            switch(mode) {
               case 0:
                  plain.append('&');
                  highlighted.append(ch);
                  break;
               case 1:
                  plain.append(ch);
                  highlighted.append(' ');
            }
         }
      }

      chatLines[0] = plain.toString();
      chatLines[1] = highlighted.toString();
   }

   /**
    * A page holds two lines of dialogCharsPerLine characters. With 12 per line and 30 characters
    * of text, pages span 0 to 24 and 24 to 30, and the second one is marked last.
    */
   private static void nextDialogPage() {
      dialogShown = 0;
      dialogChars[0] = new char[dialogCharsPerLine * 2];
      dialogStart = dialogEnd;
      dialogEnd += dialogChars[0].length;
      if (dialogEnd >= chatLines[0].length()) {
         dialogEnd = chatLines[0].length();
         dialogLastPage = true;
      }

      // Both rows are cut with the same bounds, which works because splitDialogText keeps them at
      // equal length.
      dialogChars[0] = chatLines[0].substring(dialogStart, dialogEnd).toCharArray();
      dialogChars[1] = chatLines[1].substring(dialogStart, dialogEnd).toCharArray();
   }

   private static void drawChar(Graphics graphics, char ch, int x, int y, int color) {
      graphics.setColor(color);
      graphics.drawChar(ch, x, y, 20);
   }

   private static void showSubtitle(String text) {
      cursorImage = getCachedImage(62);
      bannerY = 0;
      bannerText = text;
      bannerLines = wrapText(text, font, 216, '\u005e');
      showBanner = true;
      hasEvent = false;
      bannerTicks = 0;
      // This centers the text assuming fixed-width characters. The shift applies to the whole
      // difference, so it computes (240 - width) / 2.
      bannerTextX = 240 - charWidth * text.length() >> 1;
      bannerTextChars = font.stringWidth(text) / charWidth;
      endInputFrame();
   }

   private static void hideSubtitle() {
      showBanner = false;
      bannerText = null;
      bannerLines = null;
      hasEvent = true;
      bannerTicks = 0;
      cursorImage = null;
   }

   private static void drawSubtitle(Graphics graphics) {
      // The clip opens from the centre by 32 pixels per frame. After 8 frames bannerY is -128, and
      // the 256-wide clip covers the screen. Text is drawn only once it is fully open.
      if (120 + bannerY > 0) {
         bannerY -= 16;
      }

      graphics.setClip(120 + bannerY, 139, -bannerY * 2, 42);
      graphics.drawImage(cursorImage, 0, 139, 20);
      graphics.setColor(16777215);
      if (120 + bannerY <= 0) {
         // Text wider than 216 pixels in character cells is drawn as the first two wrapped lines
         // only.
         if (bannerTextChars > 216 / charWidth) {
            for(int line = 0; line < 2; ++line) {
               graphics.drawString(bannerLines[line], 12, 141 + line * font.getHeight() + 2, 0);
            }
         } else {
            graphics.drawString(bannerText, bannerTextX, 141 + font.getHeight() / 2, 0);
         }
      }

      graphics.setClip(0, 0, 240, 320);
   }

   private static void updateSubtitle() {
      if (isKeyPressed(144)) {
         endInputFrame();
         hideSubtitle();
      } else {
         // Without a key press the subtitle hides on the 37th update.
         if (bannerTicks++ > 35) {
            hideSubtitle();
         }

      }
   }

   private static void showMenu(String text) {
      focusLabels = wrapText(text, font, 214, '\u005e');
      // The text block is centered vertically. Four lines at lineHeight 14 take 64 pixels and
      // start at y 128.
      keyHeld = 320 - focusLabels.length * (lineHeight + 2) >> 1;
      keyDelay = focusLabels.length * (lineHeight + 2);
      keyRepeat = focusLabels.length;
      focusIndex = 0;
      isCursorVisible = true;
      hasMenu = false;
      endInputFrame();
   }

   private static void hideMenu() {
      isCursorVisible = false;
      hasMenu = true;
      focusIndex = 0;
      focusLabels = null;
      keyHeld = 0;
   }

   private static void drawMenu(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.setClip(0, keyHeld, 240, focusIndex);

      for(int line = 0; line < keyRepeat; ++line) {
         graphics.drawString(focusLabels[line], 12, keyHeld + (lineHeight + 2) * line, 0);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   private static void updateMenu() {
      if (isKeyPressed(144)) {
         // focusIndex serves as the revealed height, growing one pixel per frame. The first press
         // reveals everything, and the second press sets hasMenu.
         if (focusIndex < keyDelay) {
            focusIndex = keyDelay;
         } else {
            hasMenu = true;
         }

         endInputFrame();
      } else {
         if (focusIndex < keyDelay) {
            ++focusIndex;
         }

      }
   }

   private static void hidePopup() {
      // A completed fade-out leaves fadeLevel at 10, so it is cleared here.
      if (fadeLevel >= 10) {
         fadeLevel = 0;
      }

      iconImage = null;
      iconX = 0;
      iconY = 0;
      iconFrame = 0;
      commandLabels = null;
      isKeyLocked = false;
   }

   private static void drawPopup(Graphics graphics) {
      fillScreen(graphics, 0);
      if (iconImage != null) {
         graphics.drawImage(iconImage, iconY, iconFrame, 20);
      }

      if (isCommandOpen) {
         graphics.setColor(16777215);

         for(int line = 0; line < commandLabels.length; ++line) {
            graphics.drawString(commandLabels[line], 10, iconX + (lineHeight + 2) * line, 20);
         }
      }

      ++commandIndex;
      // The popup closes on its own after 61 drawn frames, and the key closes it only after 20
      // frames.
      if (commandIndex > 60) {
         hidePopup();
      }

   }

   private static void updatePopup() {
      if (commandIndex > 20 && isKeyPressed(144)) {
         hidePopup();
      }

   }

   private static void startFade() {
      fadeActive = true;
   }

   private static void stopFade() {
      fadeActive = false;
      clearCachedImage(76);
   }

   private static void drawScrollingImage(Graphics graphics) {
      // The first layer moves left 2 pixels per frame and the second moves right 1 pixel, each
      // wrapping around the map width with a 146-pixel margin.
      hudX = hudX > -146 ? (hudX -= 2) : mapPixelWidth + 146;
      hudOffsetX = hudOffsetX < mapPixelWidth ? ++hudOffsetX : -146;
      graphics.drawImage(getCachedImage(76), hudX - cameraX, hudY - cameraY, 20);
      drawFrame(graphics, 0, getCachedImage(76), hudOffsetX - cameraX, hudWidth - cameraY, 0, 20, 86, 40);
   }

   private static void resetFlash() {
      flashType = -1;
      fadeLevel = 0;
      flashActive = true;
      flashDone = false;
   }

   // Odd types fade out, even types fade in
   private static void startFlash(int type) {
      clearScreen = false;
      flashType = type;
      fadeLevel = 10;
      if (type % 2 == 1) {
         fadeLevel = 0;
      }

      flashActive = true;
      flashDone = false;
   }

   private static void updateFlash() {
      if (flashActive) {
         // In Java, -1 % 2 is -1, so type -1 from resetFlash takes the fade-in branch and finishes
         // on the next update with fadeLevel 0.
         if (flashType % 2 == 1) {
            ++fadeLevel;
            if (fadeLevel >= 10) {
               flashDone = true;
               flashActive = false;
               fadeLevel = 10;
            }
         } else {
            --fadeLevel;
            if (fadeLevel < 0) {
               flashDone = true;
               flashActive = false;
               fadeLevel = 0;
            }
         }

      }
   }

   private static void drawFlash(Graphics graphics) {
      if (flashType != -1) {
         graphics.setColor(0);
         // The scale is 16.16 fixed point, from 0 to 65536.
         int scale = Math.min(fadeLevel * 65536 / 10, 65536);
         if (!flashDone) {
            for(int row = 0; row < 15; ++row) {
               for(int col = 0; col < 20; ++col) {
                  int cellX = col * 240 / 20;
                  int cellY = row * 320 / 15;
                  int cellWidth = (col + 1) * 240 / 20 - cellX;
                  int cellHeight = (row + 1) * 320 / 15 - cellY;
                  // Cells further right and down fill sooner. At fadeLevel 5 the scale is 32768,
                  // and cell (8,8) gives 32768 + 2*32768*64/64 = 98304, clamped to a full cell.
                  // The largest product, 2*65536*266, still fits in an int.
                  int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                  graphics.fillRect(cellX + 0, cellY + 0, cellWidth * cellScale / 65536, cellHeight * cellScale / 65536);
               }
            }
         } else if (flashType % 2 == 1) {
            graphics.fillRect(0, 0, 240, 320);
         }

      }
   }

   private static void startWipe(int frames) {
      isRecordDirty = true;
      hasSave = false;
      recordSlots = 0;
      recordIndex = frames;
   }

   private static void stopWipe() {
      isRecordDirty = false;
      hasSave = true;
      recordSlots = -1;
      recordIndex = -1;
   }

   private static void drawWipe(Graphics graphics) {
      if (recordSlots % 2 == 0) {
         graphics.setColor(0);
      } else {
         graphics.setColor(16777215);
      }

      graphics.fillRect(0, 0, 240, 320);
      // Colors alternate starting with black. With frames 3, the fifth draw sets hasSave.
      if (recordSlots++ > recordIndex) {
         hasSave = true;
      }

   }

   private static void startShake(int frames) {
      isFightStarted = true;
      hasLoad = false;
      fightRound = 0;
      fightSpeed = frames;
   }

   private static void stopShake() {
      isFightStarted = false;
      hasLoad = true;
      fightRound = -1;
      fightSpeed = -1;
   }

   private static void drawShake(Graphics graphics) {
      // dirDx and dirDy need at least four entries. Translation adds to the Graphics origin, so
      // the offset affects everything drawn after it in this frame.
      graphics.translate(dirDx[fightRound % 4], dirDy[fightRound % 4]);
      if (fightRound++ > fightSpeed) {
         hasLoad = true;
         graphics.translate(0, 0);
      }

   }

   private static boolean selectSlot(int questIndex, int type, int target) {
      // Only a quest that is neither started nor finished can be started. The method returns true
      // either way.
      if (!allQuests[questIndex].started && !allQuests[questIndex].finished) {
         allQuests[questIndex].started = true;
         allQuests[questIndex].type = (byte)type;
         allQuests[questIndex].target = (short)target;
         moneyAmount = questIndex;
         autoPlay = true;
         // A counted quest gets its progress recomputed immediately on start.
         if (type == Location.countedType) {
            updateTaskProgress();
         }
      }

      return true;
   }

   private static boolean finishSlot(int questIndex) {
      if (allQuests[questIndex].started && !allQuests[questIndex].finished) {
         autoPlay = false;
         moneyAmount = -1;
         allQuests[questIndex].finished = true;
      }

      return true;
   }

   private static void enterArea(int areaCode, int mapNumber, int posY) {
      collectWaitingIndices();
      exitCode = areaCode;
      mapIndex = mapNumber;
      savedY = posY;
      // Flags 7 request the intro plus leaving and entering the menu state, and keep the current
      // sound playing.
      Main.canvas.switchScreen(10, 7, null);
   }

   private static boolean equipItem(Item item, int slot) {
      if (party[actorIndex].level < item.requiredLevel) {
         showSubtitle(new StringBuffer().append("需要等级").append(item.requiredLevel).toString());
         return false;
      } else {
         Item previous;
         // An empty slot is either null or an item with id -1. Only a real item is returned to the
         // inventory.
         if ((previous = party[actorIndex].equipment.slots[slot]) != null && previous.id != -1) {
            inventory.add(previous);
         }

         party[actorIndex].equipment.setSlot(item, slot);
         // Stats are recomputed with the new item in place before it leaves the inventory.
         party[actorIndex].updateStats(party[actorIndex].jobId, party[actorIndex].level);
         inventory.remove(item);
         return true;
      }
   }
}
