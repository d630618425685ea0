/*
 * Runs the whole game on one full-screen canvas. A background thread samples keys once per frame,
 * hands them to the handler for the current screenId, repaints and waits about 50 ms. Every screen
 * change goes through switchScreen. updateLoading then runs leaveScreen and enterScreen once and
 * commits nextScreen, while an optional loader thread animates a progress bar. Almost all state is
 * static and shared across screens: party, inventory, quests, script variables, map, sprite pool,
 * camera and sound. Area data is read from packed resource files through an offset table and
 * parsed into scene, layer, script, animation and tile structures. Scripts run as command arrays
 * whose opcodes drive dialogs, fades, battles, shops and area changes. saveGame and loadGame write
 * and read the state in one fixed field order.
 */
package unnamed;

import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.EOFException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Font.getFont(0, 0, 8) asks for the system face, plain style, small size. font points at this
   * font, so every text measurement below uses it.
   */
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font font;
  /**
   * Width of one wide ideograph in font. Dialog and banner layout treat every character as this
   * wide, so text sits on a fixed grid of charWidth columns.
   */
  public static final int charWidth;
  /**
   * 字体行高.
   */
  public static final int lineHeight;
  /**
   * Menu panel actor that loadArea builds from animation 42. Its animation draws the frame for
   * menuPage behind the game menu pages, frame 6 or 7 behind the trade list and frame 8 behind
   * dialogs, so it must exist before any of those screens paint.
   */
  public Actor panelSprite;
  /**
   * Portrait actor that showDialog rebuilds whenever a dialog has a nonzero portrait. drawDialog
   * draws it only while dialogPortrait is nonzero.
   */
  public static Actor portraitSprite;
  public Main game;
  /**
   * Set by the back key on the map or by hideNotify. While it is set, handleInput only waits for
   * key 64 and drawScreen shows the pause picture.
   */
  public boolean paused;
  /**
   * run leaves its loop once this is true, then stops the current sound for good and calls
   * exitApp.
   */
  public boolean stopped;
  /**
   * Requests read by loadArea: pendingLoad restores the save, pendingNewGame builds a fresh party
   * and needsReload reloads the data tables. loadArea clears all three at its end.
   */
  public boolean pendingLoad;
  public boolean pendingNewGame;
  public boolean needsReload;
  public boolean done;
  /**
   * Index of the area being played. It selects the scene entry in c.bin, the map entry in p0.bin,
   * the tile list in ResourceNames.levelImageIds and the slot in hiddenActors, so it must stay
   * below areaCount.
   */
  public static int currentArea;
  public static int areaCount;
  /**
   * The running battle. createBoard creates it for screen 29, and leaveScreen(29) disposes it and
   * sets it to null, which drawScreen checks before painting.
   */
  public static Board battle;
  /**
   * Two-element level window set by script command 23. createBoard keeps a random monster rule
   * only if its whole minLevel..maxLevel span lies inside this window.
   */
  public static int[] levelRange;
  /**
   * Position the player is moved to after loadArea builds the scene. A value of -1 in either
   * coordinate keeps the position from the scene or from script command 25.
   */
  public static int entryX;
  public static int entryY;
  /**
   * Every actor's world position, saved by script command 22 just before a battle. loadArea copies
   * it back to actors with a saved direction, so the map looks unchanged once the battle ends.
   */
  public static int[] baseXs;
  public static int[] baseYs;
  /**
   * Money held. addGold clamps it to 0..99999999, which is exactly eight digits and so fits the
   * width zeroPad pads to.
   */
  public static int gold;
  /**
   * Party members in display order, stored as decimal strings of their party index. Its size sets
   * how many rows the status and skill pages draw, and saveGame and loadGame write and read it
   * whole.
   */
  public static Vector partyList;
  /**
   * Waypoints of the intro sprites as {x, y} rows. playIntro moves one row every second frame, so
   * each row is held for two frames.
   */
  public static int[][] introPath;
  /**
   * Current row in introPath and current intro stage. Both start at 0 and nothing resets them, so
   * the intro plays once per launch.
   */
  public static int introPathIndex;
  public static int introPhase;
  /**
   * X positions of the three sliding intro images. Each moves toward its resting place (59, 7 and
   * 115), and playIntro compares against those exact values to start the next step.
   */
  public static int firstSlideX;
  public static int secondSlideX;
  public static int thirdSlideX;
  /**
   * Width of the clip window that reveals image 67. When it reaches 1 the intro ends.
   */
  public static int revealWidth;
  /**
   * Intro frame counter. Only its parity is used, so waypoints advance on even frames.
   */
  public static int introFrame;
  /**
   * Counts drawn main menu frames up to 11. handleMainMenuInput ignores keys until it reaches 11,
   * so a key held over from the previous screen cannot pick an entry.
   */
  public int menuTimer;
  /**
   * Bobbing counters for the two arrows beside the main menu.
   */
  public int leftArrowPhase;
  public int rightArrowPhase;
  /**
   * Main menu entries. handleMainMenuInput gives each cursor value 0 to 6 an action, and
   * drawMainMenu divides the menu image height by the entry count.
   */
  public static String[] mainMenuLabels;
  /**
   * Selected main menu entry. It wraps in both directions between 0 and menuCount - 1.
   */
  public int menuCursor;
  /**
   * mainMenuLabels is filled in the static block, which always runs before instance fields, so
   * this is 7.
   */
  public int menuCount = mainMenuLabels.length;
  /**
   * For each area, the indices of type 3 actors that carried flag 16 when the area was last left
   * or saved, or null if the area was never recorded. The static block sizes it by areaCount.
   */
  public static int[][] hiddenActors;
  /**
   * 0 asks createBoard for a random encounter and puts flag 16 on the actor met last. Any other
   * value builds the fixed list in battleMonsterIds.
   */
  public static int battleKind;
  /**
   * Battle layout id from script command 22, passed on to Board.init.
   */
  public static int levelId;
  /**
   * Indices into allMonsters for a fixed battle, copied from script command 22.
   */
  public static int[] battleMonsterIds;
  /**
   * While true, handleInput and drawScreen route everything to the quit prompt page in
   * exitPromptPage and skip the current screen.
   */
  public boolean exitPromptShown = false;
  /**
   * Quit prompt page. 0 asks to confirm, 1 and 2 show promptImage, and 3 asks about going back to
   * the main menu from the game menu.
   */
  public int exitPromptPage;
  /**
   * Picture for prompt pages 1 and 2. It is loaded when page 1 opens, and page 2 draws it too.
   */
  public Image promptImage;
  /**
   * Flipped by key 0 on the map and set back to true by loadArea.
   */
  public static boolean isActionWaiting;
  /**
   * While set, the save question takes all input and replaces the screen drawing. Script command
   * 28 waits for it to clear.
   */
  public static boolean savePromptShown;
  public static String[] helpTexts;
  public static String[] pageLabels;
  /**
   * Copy of pageLabels.length, used when the right key wraps menuPage.
   */
  public static int pageLabelCount;
  /**
   * Top-left origin of the list rows on the item, equipment, skill and trade pages. It has the
   * same values as originX and originY.
   */
  public static int panelX;
  public static int panelY;
  /**
   * Game menu page, 0 to 5. It picks the panel frame and which branch of handleGameMenuInput and
   * paintGameMenu runs.
   */
  public static int menuPage;
  /**
   * True while the game menu is open. It stops drawScreen from drawing the map overlays (flash,
   * dialog, message, popup, wipe). The sound and help screens also read it to decide whether back
   * returns to the game menu or the main menu.
   */
  public static boolean inGameMenu;
  /**
   * Origin that all game menu drawing offsets are added to.
   */
  public static int originX;
  public static int originY;
  /**
   * Party row selected on page 0. The equipment screens also use it as the hero whose slots are
   * shown and changed, and the rate bonus helpers read it in place of a parameter.
   */
  public static int memberCursor;
  /**
   * Hero whose skills are listed. updateSkillTarget also takes the MP for a cast from this hero.
   */
  public static int skillMember;
  /**
   * Selected entry of systemLabels on page 5.
   */
  public static int systemCursor;
  /**
   * Grid cell size and gap in pixels. With 16-pixel cells and a 2-pixel gap, a row of seven cells
   * and eight gaps is 7*16 + 8*2 = 128 pixels wide.
   */
  public static int cellGap;
  public static int gridCellWidth;
  public static int gridCellHeight;
  public static String[] systemLabels;
  /**
   * Counters changed only by the up key on page 4, where each drops by one and stops at 0.
   */
  public static int selectedIndex;
  public static int helpPage;
  public static int pageCount;
  /**
   * The three heroes, by party index. The slots are replaced on a new game and on load, and
   * inParty marks which heroes are active.
   */
  public static Hero[] party;
  /**
   * Level passed to Hero.initialize for each slot. It is saved and loaded, reset to 1 on a new
   * game and set by script command 27.
   */
  public static int[] heroLevels;
  /**
   * Hero shown on the equipment list screen. The up and down keys step it through findNextActive.
   */
  public static int listMember;
  /**
   * Filled while paintEquip runs, with the weapon-type item (types 0 to 2) found in the shown
   * hero's slots.
   */
  public static Item[] equippedWeapons;
  public static int labelOffsetX;
  public static int labelOffsetY;
  /**
   * Screen position of the equipment cursor image for each of the five slots. slotCursor indexes
   * the rows.
   */
  public static int[][] slotCursorPositions;
  /**
   * Item type each of the five slots accepts, one row per hero. Slot 0 takes type 0, 1 or 2
   * depending on the hero, slot 1 takes type 3, slot 2 takes type 4, and slots 3 and 4 both take
   * type 5.
   */
  public static final int[][] slotItemTypes;
  /**
   * Equipment slot under the cursor: 0 to 4 on the equipment screen and 0 to 3 on the equipment
   * list screen.
   */
  public static int slotCursor;
  /**
   * Skill list cursor and first visible row. drawSkillList shows rows skillTop to skillTop +
   * skillRows - 1.
   */
  public static int skillCursor;
  public static int skillRows;
  public static int skillTop;
  /**
   * Skill table ids the hero may use. It is rebuilt on entering screen 19 and on every skill list
   * paint.
   */
  public static int[] usableSkillIds;
  /**
   * Skill picked on the skill list, held while screen 23 chooses a target.
   */
  public Skill chosenSkill;
  public static int skillTarget;
  /**
   * Set after a skill is applied. On the next input frame, screen 23 sees it and closes the target
   * picker.
   */
  public boolean skillUsed = false;
  /**
   * Text in the scrolling strip under item lists. updateSelectedDescription refreshes it from the
   * selected entry.
   */
  public static String selectedDescription;
  /**
   * Index into itemGroups of the category shown on the item page.
   */
  public static int itemGroup;
  /**
   * Item types for each item page category. There is only one group, so the category keys in
   * updateItemList have nothing to switch to.
   */
  public static int[][] itemGroups;
  public static int itemTarget;
  public Item chosenItem;
  public boolean itemUsed = false;
  /**
   * Description of the current quest, wrapped into lines for the quest page and screen 25.
   */
  public static String[] questLines;
  public static int questLineGap;
  /**
   * True while a quest is accepted and not finished. Key 7 on the map opens the quest screen only
   * while it is true.
   */
  public static boolean questTaken;
  public static boolean dialogOpen;
  /**
   * Variable store for scripts. Opcodes 0 and 1 read and write it by index, and saveGame writes
   * all of it. Its length is fixed at 400.
   */
  public static final short[] scriptVars;
  /**
   * Number of scripts in the current scene, read by parseScripts.
   */
  public static int scriptCount;
  /**
   * Running script and its command index, both -1 when no script runs. scriptIndex picks a row of
   * scripts, and opcode 8 also uses it as the index of the actor that performs the action.
   */
  public static int scriptIndex;
  public static int scriptStep;
  /**
   * Commands of each script. Each command is a short array with the opcode at element 0 and the
   * arguments after it.
   */
  public static short[][][] scripts;
  /**
   * Id that parseScripts reads for each script. startScript indexes scripts by position, not by
   * this id.
   */
  public static short[] scriptIds;
  /**
   * True from startScript until stopScript. runCurrentScript does nothing while it is false, and
   * handleMapInput ignores input while it is true.
   */
  public static boolean scriptRunning;
  /**
   * True while the current command has not run its start action. A waiting command uses it to
   * start once, clears it and then polls for completion; advanceScript sets it again for the next
   * command.
   */
  public static boolean commandPending;
  /**
   * True while the platform has hidden the canvas. playSound will not start a sound during that
   * time.
   */
  public static boolean hidden;
  /**
   * Screen on show, the value handleInput and drawScreen switch on. switchScreen leaves it alone;
   * updateLoading copies nextScreen into it when the switch completes.
   */
  public int screenId;
  /**
   * Screen before the current switch. It is passed to leaveScreen and checked by loadArea, where
   * 29 means the player is coming back from a battle.
   */
  private int lastScreen;
  /**
   * Screen the pending switch will show.
   */
  private int nextScreen;
  /**
   * Splash frame counter, reset by every switchScreen.
   */
  public static int splashFrame;
  /**
   * Flag bits of the current switch, read by updateLoading.
   */
  public int switchFlags;
  /**
   * Hints for the loading screen; each load picks one at random.
   */
  public static final String[] loadingTips;
  public static String[] loadingTip;
  /**
   * Volatile because the loader thread reads it. updateLoading sets it once it has left and
   * entered the screens, and the loader thread holds its bar until then.
   */
  public volatile boolean loadStarted;
  /**
   * True from switchScreen until updateLoading finishes the switch. While it is true the run loop
   * only calls updateLoading, and drawScreen draws the loading screen.
   */
  public boolean loading;
  public boolean showLoading;
  /**
   * Loading bar progress from 0 to 255. Both the loader thread and updateLoading write it.
   */
  public volatile int loadingProgress = 0;
  /**
   * Amount added to loadingProgress on each loader tick. It starts at 1 and grows to 10 once
   * loading has started.
   */
  public int loadingStep = 1;
  /**
   * Wrapped lines of the help or about text and their vertical position. The lines scroll up 2
   * pixels per frame.
   */
  public static String[] creditLines;
  public static int creditScroll;
  public static boolean creditsBackground;
  public static Image creditsImage;
  /**
   * True while a dialog box is up. drawScreen advances and draws it every frame.
   */
  public static boolean dialogActive;
  /**
   * Speaker name drawn at the top of the dialog box.
   */
  public static String dialogTitle;
  /**
   * Portrait number, 0 for none. It also chooses between the two text layouts in drawDialog.
   */
  public static int dialogPortrait;
  /**
   * Frame of the portrait animation to draw.
   */
  public static int portraitDirection;
  /**
   * Set when the reader advances past the last page. Script opcode 9 mode 0 waits on it.
   */
  public static boolean dialogDone;
  /**
   * Dialog text split by splitDialogText. Index 0 holds the plain characters with '&' where text
   * is highlighted; index 1 holds the highlighted characters with spaces elsewhere. Both strings
   * have the same length.
   */
  public static String[] chatLines;
  /**
   * Characters of the current page taken from chatLines: row 0 plain, row 1 highlighted.
   */
  public static char[][] dialogChars;
  /**
   * Characters per text row when a portrait is shown. A page holds two rows.
   */
  public static final int dialogCharsPerLine;
  /**
   * Range of chatLines shown on the current page, used as substring start and end.
   */
  public static int dialogStart;
  public static int dialogEnd;
  /**
   * Number of page characters drawn so far.
   */
  public static int dialogShown;
  /**
   * Frames drawDialog waits with part of a page shown before it shows the rest.
   */
  public static int dialogPauseLimit;
  public static int dialogPauseTimer;
  /**
   * True once the current page reaches the end of the text.
   */
  public static boolean dialogLastPage;
  /**
   * Left position of the portrait. drawDialog adds 23 to it.
   */
  public static int dialogX;
  public static Image dialogBackground;
  /**
   * Colour of plain dialog text: white, or a dim grey from a few frames after the reader presses
   * advance.
   */
  public static int textColor;
  /**
   * Set by advanceDialog when the advance key is pressed. drawDialog counts frames in advanceTicks
   * before it acts on the press.
   */
  public static boolean advanceRequested;
  public static int advanceTicks;
  /**
   * While set, handleInput only feeds updateSubtitle and drawScreen draws the banner on top.
   */
  public static boolean showBanner;
  /**
   * Negative half-width of the banner's clip window. The window opens from the centre, 16 pixels
   * per side per frame.
   */
  public static int bannerY;
  public static String bannerText;
  public static String[] bannerLines;
  /**
   * Input frames the banner has been up. updateSubtitle closes it after about 36.
   */
  public static int bannerTicks;
  /**
   * Set when the banner closes. Script opcode 9 mode 1 waits on it.
   */
  public static boolean bannerDone;
  /**
   * Rough length of the banner text in character widths. Above 216 / charWidth the banner uses two
   * wrapped lines.
   */
  public static int bannerTextChars;
  /**
   * Left edge that centres single-line banner text.
   */
  public static int bannerTextX;
  public static Image bannerImage;
  /**
   * Full-screen message state. messageRevealed grows toward messageHeight to show the lines from
   * the top down, and the second advance key press sets messageDone.
   */
  public static boolean messageShown;
  public static boolean messageDone;
  public static int messageRevealed;
  public static String[] messageLines;
  public static int messageLineCount;
  public static int messageHeight;
  public static int messageY;
  /**
   * Full-screen picture popup drawn over the map. popupTicks counts drawn frames and closes it
   * after 60.
   */
  public static boolean popupShown;
  public static String[] popupLines;
  public static int popupTicks;
  public static boolean popupTextShown;
  public static Image popupImage;
  public static int popupTextY;
  public static int popupImageX;
  public static int popupImageY;
  /**
   * While true, the scrolling image 76 passes over the map. loadArea sets it for each area, and
   * several menu screens switch it off.
   */
  public static boolean scrollingImageShown;
  /**
   * World positions of the two scrolling images. setupLayout places them off opposite edges of the
   * map.
   */
  public static int firstScrollX;
  public static int firstScrollY;
  public static int secondScrollX;
  public static int secondScrollY;
  /**
   * Fade state. fadeLevel runs from 0 (clear) to 10 (black), and the parity of flashType sets the
   * direction.
   */
  public static boolean flashActive;
  public static boolean flashDone;
  public static int flashType;
  public static int fadeLevel;
  /**
   * Keeps a black screen over the map until startFlash clears it. loadArea sets it so a new area
   * stays hidden until a script fades it in.
   */
  public static boolean clearScreen;
  /**
   * Full-screen black and white alternation started by script opcode 13 mode 0. wipeLength sets
   * how many frames it runs.
   */
  public static boolean wipeActive;
  public static boolean wipeDone;
  public static int wipeFrame;
  public static int wipeLength;
  /**
   * Screen shake started by opcode 13 mode 1. drawShake offsets the drawing each frame.
   */
  public static boolean shaking;
  public static boolean shakeDone;
  public static int shakeStep;
  public static int shakeLength;
  public static final int[] shakeDx;
  public static final int[] shakeDy;
  /**
   * Index into allQuests of the quest in progress. finishQuest sets it to -1.
   */
  public static int currentQuest;
  /**
   * Set by closeShop. Script opcode 18 waits for it.
   */
  public static boolean shopClosed;
  /**
   * Row of categoryGoods and the inclusive requiredLevel range that buildShopList uses. closeShop
   * resets all three to -1.
   */
  public static int shopCategory;
  public static int shopMinLevel;
  public static int shopMaxLevel;
  /**
   * Copies of the items on sale, built when screen 28 opens.
   */
  public ItemList shopStock;
  /**
   * Item types each shop category sells. Category 0 sells types 0 to 5, category 1 sells 6 and 7,
   * and category 2 sells 8, 10 and 11.
   */
  public static final int[][] categoryGoods;
  /**
   * Shop choice: 0 buys from shopStock, 1 sells from the inventory. It also picks the price rule
   * on the trade screens.
   */
  public static byte shopCursor;
  /**
   * Item, unit count and unit price on the quantity screen. The total is tradeCount * tradePrice.
   */
  public Item tradeItem;
  public static int tradeCount;
  public static int tradePrice;
  /**
   * Current x of the scrolling description text. Each screen moves it 3 pixels left per frame and
   * sends it back to marqueeStartX.
   */
  public static int marqueeX;
  public static int marqueeStartX;
  public static ItemList inventory;
  /**
   * List the current list screen shows. showItemList points it at the inventory, at shopStock or
   * at a filtered list, so selling works on the inventory's own view.
   */
  public static ItemList itemPage;
  /**
   * Every item from goods.bin, indexed by item id.
   */
  public static Item[] allItems;
  /**
   * Quest records from task.bin. The save stores their state in this order.
   */
  public static Location[] allQuests;
  /**
   * Skills from Skill.bin, indexed by skill id.
   */
  public static Skill[] skillTable;
  /**
   * Records from NpcSkill.bin. Battles draw monsters from them, and the skill helpers index rows 0
   * to 2 by hero to get the heroes' skill slots.
   */
  public static LevelRule[] allMonsters;
  /**
   * Items whose poolFlag is 0. Only their unlocked flags are saved.
   */
  public static ItemList goodsPool;
  /**
   * When set, updateCamera clamps to cameraBounds (min x, min y, max x, max y) instead of the map
   * size.
   */
  public static boolean cameraBounded;
  public static short[] cameraBounds;
  /**
   * World position of the screen's top-left corner.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * World point the camera centres on. Each update copies it from cameraTarget when a target is
   * set.
   */
  public static int cameraTargetX;
  public static int cameraTargetY;
  /**
   * Frames of vertical camera jolt still to run. The jolt alternates 4 pixels down and 4 up.
   */
  public static int shakeFrames;
  /**
   * Actor the camera follows. While it is null the camera keeps the last target point.
   */
  public static Actor cameraTarget;
  /**
   * True when the camera has reached its target in x, within the same 4-pixel step. Script opcode
   * 12 waits on it.
   */
  public static boolean cameraArrived;
  /**
   * Log2 of the tile width and height, set by setupLayout.
   */
  public static int tileWidthShift;
  public static int tileHeightShift;
  /**
   * When true, the lower map layers go through the wrapping offscreen buffer; otherwise their
   * tiles are drawn straight to the screen each frame.
   */
  public static boolean bufferedRender;
  /**
   * Tile grids indexed [layer][row][col]. Layers 0 to 2 are drawn, and layer 3 has its own size.
   * Each cell holds tile number + 1 in the low 12 bits (0 is empty) and a drawRegion transform in
   * the top 4 bits.
   */
  public static short[][][] areaMap;
  /**
   * One tileset image per map layer, and how many tiles fit in one row of each.
   */
  public static Image[] tilesets;
  public static byte[] tilesPerRow;
  /**
   * Makes the next drawMap repaint the whole visible area into the buffer, not just the new
   * strips.
   */
  public static boolean redrawBuffer;
  /**
   * True when the last map layer's flag is 1. It changes the tile row shift and how sprites are
   * sorted.
   */
  public static boolean isometric;
  public static int mapLayerCount;
  public static short[] layerRows;
  public static short[] layerCols;
  public static byte[] tileWidths;
  public static byte[] tileHeights;
  public static byte[] layerFlags;
  /**
   * Offscreen tile buffer. Tiles go to (col mod bufferColTiles, row mod bufferRowTiles), so the
   * buffer wraps in both directions and scrolling only needs the new strips drawn.
   */
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  public static int bufferWidth;
  public static int bufferHeight;
  public static int mapRows;
  public static int mapCols;
  public static int tileWidth;
  public static int tileHeight;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  /**
   * Buffer size in tiles, used for the modulo placement.
   */
  public static int bufferRowTiles;
  public static int bufferColTiles;
  /**
   * Tile columns and rows the buffer currently holds.
   */
  public static int drawnLeft;
  public static int drawnRight;
  public static int drawnTop;
  public static int drawnBottom;
  /**
   * Grid size and tile size of layer 3, used by the tile lookup helpers.
   */
  public static int isoLayerRows;
  public static int isoLayerCols;
  public static int isoTileW;
  public static int isoTileH;
  public static int isoTileArea;
  /**
   * Shared random source for randomInRange, seeded from the clock.
   */
  public static Random random;
  /**
   * When not null, readString takes strings from here instead of reading s.bin.
   */
  public static String[] dialogLines;
  /**
   * Raw scene bytes of the current area. parseScene, parseLayers and parseScripts walk it in that
   * order, each starting where the one before stopped.
   */
  public static byte[] sceneData;
  /**
   * Length and contents of the table at the start of the scene data.
   */
  public static int byteTableLength;
  public static byte[] byteTable;
  /**
   * Number of actors the scene defines. Pool slots below this number belong to those actors.
   */
  public static int actorCount;
  /**
   * Animation ids used in the scene. loadArea loads each one before it builds the sprites.
   */
  public static int spriteAnimCount;
  public static short[] spriteAnimIds;
  /**
   * Direction (-1 when unset) and delay for each actor. They are kept across a battle so the
   * actors can be restored.
   */
  public static int[] actorDirections;
  public static int[] actorDelays;
  /**
   * Offset in sceneData where each actor's record starts.
   */
  public static int[] actorOffsets;
  /**
   * Four values per actor, read from fixed offsets inside its record.
   */
  public static short[] actorBounds;
  /**
   * Layer data from parseLayers: one short per layer, group ids per layer, and 10 raw bytes per
   * entry in each group.
   */
  public static int layerCount;
  public static short[] enemyAi;
  public static short[] layerGroupCounts;
  public static short[][] enemyGroups;
  public static byte[][][] enemyTileLayers;
  public static int enemyCount;
  public static int playerIndex;
  /**
   * handleMapInput ignores input while this is true, and releaseArea clears it.
   */
  public static boolean isPlayerDead;
  public static boolean isEnemyAlert;
  public static boolean isBossSpawned;
  /**
   * Decoded animation images, indexed by image id in ResourceNames.names.
   */
  public static Image[] animImages;
  /**
   * Animation records from a.bin by index, loaded on first use. animTotal is how many there are.
   */
  public static AnimData[] animData;
  public static int animTotal;
  public static int[] animDurations;
  /**
   * Images by index into ImagePaths.paths. getCachedImage loads them on first use and
   * clearCachedImage drops them.
   */
  public static final Image[] cachedImages;
  /**
   * Fixed pool of spritePoolSize actors. Slots 0 to spriteCount - 1 are live, and the first
   * actorCount of those are scene actors. Delayed spawns take slots from the top down at
   * freeSpriteIndex.
   */
  public static Actor[] sprites;
  /**
   * Live sprites that pass addIfVisible. They are sorted by depth each frame and painted in this
   * order.
   */
  public static Actor[] visibleSprites;
  public static int visibleSpriteCount;
  public static int spriteCount;
  public static int spritePoolSize;
  /**
   * Lowest pool slot given to a delayed spawn. createSprite lowers it, and drawGameplay raises it
   * again as the spawns move into the live range.
   */
  public static int freeSpriteIndex;
  /**
   * Delayed spawns waiting to move into the live range on the next drawGameplay.
   */
  public static int pendingSpawns;
  /**
   * Offset table of the last packed file opened, 6 bytes per entry: a 4-byte end offset and a
   * 2-byte index of the entry whose data is shared (0xFFFF when there is none).
   */
  public static byte[] frameIndex;
  public static int frameCount;
  /**
   * One player per sound entry in sd.bin, created the first time the sound plays.
   */
  public static Player[] audioPlayers;
  public static boolean soundOn;
  public static int currentSound;
  /**
   * Loop count passed to setLoopCount; -1 loops without end.
   */
  public static int currentLoops;
  /**
   * Time of the last sound load or stop. playSound waits 100 ms if less time than that has passed.
   */
  public static long lastSoundTime;
  /**
   * Key bits from mapKeyCode: held now, newly pressed this frame, just released, and pressed twice
   * in quick succession.
   */
  public static int keysHeld;
  public static int keysPressed;
  public static int keysReleased;
  public static int keysDoubleTapped;
  /**
   * Keys of the last single press and the frames since then, used to spot a double press.
   */
  public static int lastTapKeys;
  public static int framesSincePress;
  /**
   * Raw key bits that the key event callbacks set and clear. updateKeyState samples it once per
   * frame.
   */
  public static int keyState;
  /**
   * Zeroed by every endInputFrame.
   */
  public static int[] colorPalette;
  /**
   * Image ids needed by the scene's animations, built by collectImageIds. loadAnimImages sorts it
   * in place.
   */
  public static short[] animImageIds;
  /**
   * Logical screen size. All layout uses these values rather than the canvas size.
   */
  public static final int GAME_WIDTH = 240;
  public static final int GAME_HEIGHT = 320;

  static {
    // Every text measurement and layout value below depends on this font, so it is set first.
    font=smallFont;
    charWidth=font.charWidth('中');
    // When a glyph is as tall as it is wide, 2 pixels of spacing are added. For example, a
    // 12-pixel font gives a line height of 14.
    if (charWidth==font.getHeight()){
      lineHeight=charWidth+2;
    }else {
      lineHeight=font.getHeight();
    }
    // Highest number of areas. hiddenActors and the save format both have one entry per area.
    areaCount=100;
    entryX=-1;
    entryY=-1;
    gold=0;
    // Rows 0 to 9 carry the first sprite, rows 9 to 17 the second and rows 17 to the last (26) the
    // third. The phase limits in playIntro match these indices.
    introPath = new int[][]{{240, 28}, {142, 34}, {80, 47}, {43, 68}, {59, 76}, {77, 92}, {89, 114},
            {20, 114}, {-140, 114}, {1, 39}, {35, 51}, {64, 64}, {93, 82}, {51, 99}, {25, 121},
            {44, 135}, {150, 135}, {260, 135}, {240, 185}, {151, 157}, {87, 148}, {43, 118},
            {78, 96}, {121, 66}, {88, 50}, {20, 50}, {-140, 50}};
    // Start positions off screen. firstSlideX climbs 20 per frame (-118, -98 … 42, then 62) and
    // settles at 59. thirdSlideX drops 22 per frame from 361 to 119, then 97, and settles at 115.
    firstSlideX = -118;
    secondSlideX = -103;
    thirdSlideX = 361;
    mainMenuLabels = new String[]{"加入江湖", "再战天下", "更多游戏", "声音", "帮助", "关于", "隐归山林"};
    // One slot per hiddenActors entry, 100 in all. saveGame and loadGame walk exactly this many.
    hiddenActors = new int[areaCount][];
    isActionWaiting=true;
    helpTexts = new String[]{"返回游戏", "声音", "返回主菜单"};
    // Six game menu pages, one for each menuPage value 0 to 5.
    pageLabels = new String[]{"状态", "物品", "技能", "任务", "炼器", "系统"};
    // The count of entries in pageLabels, which is 6.
    pageLabelCount=pageLabels.length;
    // The panel origin and the menu origin are the same point, so list rows line up with the panel
    // frames.
    panelX=40;
    panelY=64;
    menuPage=0;
    inGameMenu=false;
    originX=40;
    originY=64;
    memberCursor=0;
    skillMember=0;
    systemCursor=0;
    // drawGrid and paintEquip build their boxes from these sizes.
    cellGap=2;
    gridCellWidth=16;
    gridCellHeight=16;
    systemLabels = new String[]{"返回游戏", "游戏设置", "游戏帮助", "关闭游戏"};
    selectedIndex=0;
    helpPage=0;
    pageCount=0;
    // The slots stay empty until loadArea fills them for a new or loaded game.
    party=new Hero[3];
    heroLevels = new int[]{1, 1, 1};
    listMember=0;
    equippedWeapons=new Item[3];
    labelOffsetX=0;
    labelOffsetY=0;
    // One row per equipment slot. Rows 0 to 2 form the left column and rows 3 and 4 the right.
    slotCursorPositions = new int[][]{{52, 96}, {52, 116}, {52, 136}, {102, 107}, {102, 127}};
    slotItemTypes = new int[][]{{0, 3, 4, 5, 5}, {1, 3, 4, 5, 5}, {2, 3, 4, 5, 5}};
    skillCursor=0;
    // Four skill rows fit in the skill list box.
    skillRows=4;
    itemGroups = new int[][]{{0,2,1,3,5,4,6,7,11}};
    questLineGap=25;
    // 400 short variables. resetScriptVars gives them their starting values.
    scriptVars = new short[400];
    // No script runs until startScript.
    scriptIndex=-1;
    scriptStep=-1;
    scriptRunning=false;
    loadingTips = new String[]{"按7键可快速查看任务", "*键和#键能在您查看物品和任务菜单时上下翻页", "所有的付费功能都能获得赠送的金币", "商城药水不会耗费回合数", "死亡后选择付费，可继续进行战斗", "发送两次复活短信后，以后无限复活，再强的敌人也不怕!", "发送两次获得金钱短信后，以后无限金钱任你花!", "请随时保存游戏进度", "战斗前多准备药水", "为了更好的享受战斗，注意是否有更强大的装备可供更换", "不知道下一步怎么办时，记得查看任务"};
    // Starts as done, so nothing waits on a dialog that was never opened.
    dialogDone=true;
    chatLines=new String[2];
    dialogChars=new char[2][];
    // Characters per dialog row with a portrait: 175 / charWidth, so 14 for a 12-pixel glyph.
    dialogCharsPerLine=175/charWidth;
    dialogPauseLimit=1;
    dialogX=8;
    firstScrollX=0;
    firstScrollY=0;
    secondScrollX=0;
    secondScrollY=0;
    // No flash is running at start.
    flashDone=true;
    flashType=-1;
    // The four diagonal steps of 2 pixels are: 0 up-left (-2,-2), 1 up-right (2,-2), 2 down-right
    // (2,2), and 3 down-left (-2,2). shakeDy must keep the same index order.
    shakeDx = new int[]{-2, 2, 2, -2};
    shakeDy = new int[]{-2, -2, 2, 2};
    // The row index matches shopCategory.
    categoryGoods = new int[][]{{5, 0, 1, 2, 3, 4}, {6, 7}, {8, 10, 11}};
    // Scrolling text restarts at x = 210, near the right side of the panel.
    marqueeStartX=210;
    inventory=new ItemList();
    itemPage=new ItemList();
    goodsPool=new ItemList();
    cameraBounded=false;
    cameraBounds=new short[4];
    // Map layers use the offscreen buffer by default.
    bufferedRender=true;
    random=new Random(System.currentTimeMillis());
    // One cache slot for each known image path.
    cachedImages=new Image[ImagePaths.paths.length];
    // 240 sprite slots, shared by scene actors and spawns.
    spritePoolSize=240;
    currentSound=0;
    // -1 makes the first sound played loop.
    currentLoops=-1;
    // 32 entries, matching the loop in endInputFrame.
    colorPalette=new int[32];
  }

  /**
   * Static helpers reach the instance through Main.canvas.
   */
  public static GameCanvas getInstance() {
    return Main.canvas;
  }

  /**
   * The thread starts last, so the run loop never sees partyList unset or the flag table
   * uninitialized.
   */
  public GameCanvas(Main game) {
    this.game = game;
    // Created before switchScreen and before the thread starts, because loadArea and saveGame read
    // it.
    partyList = new Vector();
    // Flags 2 only: the starting screen 0 is left, nothing is entered and no loading screen is
    // shown, so the switch to the intro completes on the first pass of the run loop.
    switchScreen(3, 2, null);
    setFullScreenMode(true);
    // Script variables get their starting values before any script can run.
    resetScriptVars();
    new Thread(this).start();
  }

  /**
   * Returns true when record store "HWQ" exists and holds at least one record. Opening without the
   * create flag fails when the store is missing, which reaches the catch and returns false.
   */
  private static boolean hasSaveRecord() {
    try {
      RecordStore store = RecordStore.openRecordStore("HWQ", false);
      boolean found = store.getNumRecords() > 0;
      store.closeRecordStore();
      return found;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Writes the whole game into one byte array and stores it as record 1 of store "HWQ". Any
   * exception ends the save silently and leaves the previous record as it was. The store is closed
   * in every case.
   */
  private void saveGame() {
    RecordStore store = null;
    try {
      // Runs first so the current area's hidden actors are saved too, not only those recorded when
      // earlier areas were left.
      collectHiddenActors();
      // With create set to true, the first save makes a new, empty store.
      store = RecordStore.openRecordStore("HWQ", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(byteStream)).writeInt(currentArea);
      // The save layout is positional, and loadGame reads fields back in exactly this order and
      // width. Any field added, removed or resized here must change there too. This slot and the
      // next are read back into entryX and entryY, not into player coordinates.
      out.writeInt(Actor.player.worldX);
      out.writeInt(Actor.player.worldY);
      out.writeInt(Board.battlesWon);
      // The count goes first so loadGame knows how many strings to read.
      out.writeInt(partyList.size());
      int i;
      for(i = 0; i < partyList.size(); ++i) {
        out.writeUTF((String)partyList.elementAt(i));
      }

      out.writeInt(gold);

      int heroIndex;
      Hero member;
      // For each hero: saved level, inParty, level, exp, hp, slot count, then one item id per
      // slot. heroLevels and party must have the same length.
      for(heroIndex = 0; heroIndex < heroLevels.length; ++heroIndex) {
        out.writeInt(heroLevels[heroIndex]);
        member = party[heroIndex];
        out.writeBoolean(member.inParty);
        out.writeInt(member.level);
        out.writeInt(member.exp);
        out.writeInt(member.hp);
        out.writeShort(member.equipment.count);

        for(int slot = 0; slot < member.equipment.count; ++slot) {
          // loadGame reads an id of -1 as an empty slot.
          out.writeShort(member.equipment.items[slot].id);
        }
      }

      // Each entry stores the item id and its quantity in one byte. loadGame adds the id back once
      // per unit.
      out.writeShort(inventory.count);

      Item entry;
      for(i = 0; i < inventory.count; ++i) {
        entry = inventory.items[i];
        out.writeShort(entry.id);
        out.writeByte(entry.quantity);
      }

      // Quests are written in allQuests order with five fields each, and loadGame restores them by
      // position.
      out.writeShort(allQuests.length);

      Location quest;
      for(i = 0; i < allQuests.length; ++i) {
        quest = allQuests[i];
        out.writeBoolean(quest.accepted);
        out.writeBoolean(quest.finished);
        out.writeByte(quest.type);
        out.writeInt(quest.progress);
        out.writeShort(quest.targetId);
      }

      out.writeInt(currentQuest);
      out.writeBoolean(questTaken);
      // Only the unlocked flag of each pooled item is kept, in goodsPool order.
      out.writeShort(goodsPool.count);

      for(i = 0; i < goodsPool.count; ++i) {
        entry = goodsPool.items[i];
        out.writeBoolean(entry.unlocked);
      }

      // The length goes first so loadGame can read the 400 values back.
      out.writeShort(scriptVars.length);

      for(i = 0; i < scriptVars.length; ++i) {
        out.writeShort(scriptVars[i]);
      }

      // 10000 表示该槽位为空
      short emptyMarker = 10000;

      // One entry is written per hiddenActors slot. hiddenActors was sized from areaCount, so the
      // two stay equal only while areaCount is 100.
      for(i = 0; i < areaCount; ++i) {
        // A null slot writes the marker where a length would go, so loadGame can tell an area that
        // was never recorded from one with no hidden actors.
        if (hiddenActors[i] == null) {
          out.writeInt(emptyMarker);
        } else {
          out.writeInt(hiddenActors[i].length);

          for(int j = 0; j < hiddenActors[i].length; ++j) {
            out.writeInt(hiddenActors[i][j]);
          }
        }
      }

      // If the store already has records, record 1 is replaced. A new store gets its first record,
      // which the record store numbers 1.
      byte[] data = byteStream.toByteArray();
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }

      out.close();
    } catch (Exception e) {
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }

  }

  private static void loadGame() {
    DataInputStream stream = null;
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("HWQ", false);
      byte[] record = store.getRecord(1);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
      stream = new DataInputStream(byteStream);
      currentArea = stream.readInt();
      entryX = stream.readInt();
      entryY = stream.readInt();
      Board.battlesWon = stream.readInt();
      int logCount = stream.readInt();

      for(int i = 0; i < logCount; ++i) {
        partyList.addElement(stream.readUTF());
      }

      gold = stream.readInt();

      int i;
      for(i = 0; i < heroLevels.length; ++i) {
        heroLevels[i] = stream.readInt();
        party[i] = new Hero();
        party[i].initialize(i, heroLevels[i]);
        party[i].inParty = stream.readBoolean();
        party[i].level = stream.readInt();
        party[i].exp = stream.readInt();
        party[i].hp = stream.readInt();
        short slotCount = stream.readShort();

        for(int slot = 0; slot < slotCount; ++slot) {
          short itemId;
          if ((itemId = stream.readShort()) != -1) {
            party[i].equipment.setSlot(allItems[itemId], slot);
          }
        }

        // initialize runs a second time after the equipment slots are filled, so this call sees the
        // loaded equipment. The inParty, level, exp and hp values read above are not read again.
        party[i].initialize(i, heroLevels[i]);
      }

      inventory.clear();
      inventory = new ItemList();

      short count = stream.readShort();
      for(i = 0; i < count; ++i) {
        short itemId = stream.readShort();
        byte amount = stream.readByte();
        for(int j = 0; j < amount; ++j) {
          inventory.add(itemId);
        }
      }

      count = stream.readShort();

      for(i = 0; i < count; ++i) {
        Location quest;
        (quest = allQuests[i]).accepted = stream.readBoolean();
        quest.finished = stream.readBoolean();
        quest.type = stream.readByte();
        quest.progress = stream.readInt();
        quest.targetId = stream.readShort();
      }

      currentQuest = stream.readInt();
      questTaken = stream.readBoolean();
      count = stream.readShort();

      for(i = 0; i < count; ++i) {
        Item goods;
        (goods = goodsPool.items[i]).unlocked = stream.readBoolean();
      }

      count = stream.readShort();

      for(i = 0; i < count; ++i) {
        // scriptVars is fixed at 400 entries. A saved length above that throws part way through
        // the load.
        scriptVars[i] = stream.readShort();
      }

      for(i = 0; i < areaCount; ++i) {
        int length;
        if ((length = stream.readInt()) != 10000) {
          hiddenActors[i] = new int[length];

          for(int j = 0; j < hiddenActors[i].length; ++j) {
            hiddenActors[i][j] = stream.readInt();
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e) {
        }
      }

    }

  }

  private static void resetScriptVars() {
    scriptVars[0] = 1;
    scriptVars[1] = 1;
    scriptVars[2] = 0;

    for(int i = 3; i < scriptVars.length; ++i) {
      scriptVars[i] = 0;
    }

  }

  /**
   * Every image fetched here for a screen is released by the matching case in leaveScreen. Keep
   * the two lists in step, or images stay cached.
   */
  private void enterScreen(int screen) {
    switch(screen) {
      case 1:
        getCachedImage(50);
        getCachedImage(61);
        return;
      case 3:
        getCachedImage(22);
        getCachedImage(21);
        getCachedImage(68);
        getCachedImage(5);
        getCachedImage(66);
        getCachedImage(67);
        return;
      case 4:
        loadMenuResources();
        return;
      case 5:
        // Screen 5 shows line 1 of help.txt, and screen 6 shows line 0.
        setCredits(readLines("/help.txt")[1], false, false, null);
        return;
      case 6:
        setCredits(readLines("/help.txt")[0], false, false, null);
        return;
      case 10:
        loadArea();
        return;
      case 12:
        refreshItemList();
        return;
      case 13:
        getCachedImage(10);
        return;
      case 14:
        getCachedImage(10);
        return;
      case 16:
        listMember = 0;
        return;
      case 17:
      case 18:
      default:
        return;
      case 19:
        listMember = 0;
        skillCursor = 0;
        // listMember is reset first because the skill list is built for party[listMember].
        usableSkillIds=getUsableSkillIds(party[listMember],listMember);
        return;
      case 21:
        itemGroup = 0;
        // itemGroup 0 selects the first and only group in itemGroups.
        showItemList(inventory.filterByTypes(itemGroups[itemGroup]),4,25);
        return;
      case 25:
        // currentQuest must be within allQuests when screen 25 opens. Text is wrapped to 130
        // pixels.
        questLines = wrapText(allQuests[currentQuest].description,font,130,'^');
        return;
      case 28:
        buildShopList();
        return;
      case 29:
        createBoard();
    }
  }

  private void leaveScreen(int screen) {
    switch(screen) {
      case 1:
        clearCachedImage(50);
        clearCachedImage(61);
        break;
      case 3:
        clearCachedImage(22);
        clearCachedImage(21);
        clearCachedImage(68);
        clearCachedImage(5);
        clearCachedImage(66);
        clearCachedImage(67);
        break;
      case 4:
        unloadMenuResources();
        break;
      case 5:
      case 6:
        clearCredits();
        break;
      case 10:
        releaseArea();
        break;
      case 13:
        clearCachedImage(10);
        break;
      case 14:
        clearCachedImage(10);
        break;
      case 29:
        battle.dispose();
        battle=null;
        setCameraTarget(Actor.player,true);
    }
    // Collection is requested after every screen exit, after the released images are unreferenced.
    System.gc();
  }




    /**
     * The intro runs in steps. States 0, 1 and 2 move a sprite through introPath, advancing every
     * second frame, to index 9, then 17, then the last row. So introPath needs at least 18 rows.
     * State 3 slides firstSlideX in. That unlocks the thirdSlideX and secondSlideX slides, then the
     * clipped reveal, then the jump to the main menu.
     */
    private void playIntro(Graphics graphics) {
        graphics.drawImage(getCachedImage(5), 0, 0, 20);
        introFrame++;
        switch (introPhase) {
            case 0:
                graphics.drawImage(getCachedImage(22), introPath[introPathIndex][0], introPath[introPathIndex][1], 20);
                if (introPathIndex >= 9) {
                    introPhase = 1;
                } else if (introFrame % 2 == 0) {
                    introPathIndex++;
                }
                break;
            case 1:
                graphics.drawImage(getCachedImage(21), introPath[introPathIndex][0], introPath[introPathIndex][1], 20);
                if (introPathIndex >= 17) {
                    introPhase = 2;
                } else if (introFrame % 2 == 0) {
                    introPathIndex++;
                }
                break;
            case 2:
                graphics.drawImage(getCachedImage(68), introPath[introPathIndex][0], introPath[introPathIndex][1], 20);
                if (introPathIndex >= introPath.length - 1) {
                    introPhase = 3;
                } else if (introFrame % 2 == 0) {
                    introPathIndex++;
                }
                break;
        }
        // These checks come before the firstSlideX update below. They start drawing on the frame
        // after firstSlideX first reaches 59.
        if (firstSlideX == 59) {
            graphics.drawImage(getCachedImage(68), thirdSlideX, 147, 20);
            thirdSlideX = thirdSlideX > 115 ? thirdSlideX - 22 : 115;
        }
        if (firstSlideX == 59) {
            graphics.drawImage(getCachedImage(21), secondSlideX, 149, 20);
            secondSlideX = (secondSlideX < 7) ? secondSlideX + 20 : 7;
        }
        if (introPhase == 3) {
            graphics.drawImage(getCachedImage(22), firstSlideX, 133, 20);
            firstSlideX = firstSlideX < 59 ? firstSlideX + 20 : 59;
        }
        if (thirdSlideX == 115) {
            revealWidth = revealWidth < 1 ? revealWidth + 10 : 1;
            graphics.setClip(15, 19, revealWidth, 1);
            graphics.drawImage(getCachedImage(67), 15, 19, 20);
            graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            graphics.drawImage(getCachedImage(66), 22, 62, 20);
        }
        // Checked after revealWidth is updated above, so the white flash and the screen change
        // happen on the frame it reaches 1.
        if (revealWidth == 1) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
            switchScreen(4, 6, null);
        }
    }

    private void drawSoundMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(getCachedImage(54), 0, 0, 20);
        graphics.setColor(0xffffff);
        drawOutlinedText(graphics, "\u58f0\u97f3", (GAME_WIDTH - graphics.getFont().stringWidth("\u58f0\u97f3")) / 2 - 15, (GAME_HEIGHT - graphics.getFont().getHeight()) / 2);
        drawOutlinedText(graphics, soundOn ? "\u5f00" : "\u5173", (GAME_WIDTH - graphics.getFont().stringWidth("\u58f0\u97f3")) / 2 + 25, (GAME_HEIGHT - graphics.getFont().getHeight()) / 2);
        drawRightIcon(graphics, GAME_WIDTH, GAME_HEIGHT);
        drawLeftIcon(graphics, 0, GAME_HEIGHT);
    }

    private void loadMenuResources() {
        menuTimer = 0;
        getCachedImage(10);
        getCachedImage(47);
        getCachedImage(3);
        playSound(0, -1);
    }

    private void unloadMenuResources() {
        clearCachedImage(10);
        clearCachedImage(47);
        clearCachedImage(3);
        releaseAnimations();
    }

    private void drawMainMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(getCachedImage(10), 0, 0, 20);
        graphics.drawImage(getCachedImage(3), 72, 273, 20);
        drawFrame(graphics, menuCursor, getCachedImage(47), 92, 280, 0, 20, 56, 119 / menuCount);
        // leftArrowPhase and rightArrowPhase count down from 4 and wrap back to 4. Taking them
        // modulo 3 shifts the arrows by 0 to 2 pixels.
        leftArrowPhase = leftArrowPhase > 0 ? leftArrowPhase - 1 : 4;
        rightArrowPhase = rightArrowPhase > 0 ? rightArrowPhase - 1 : 4;
        drawFrame(graphics, 0, getCachedImage(23), 44 - leftArrowPhase % 3, 277, 0, 20, 17, 22);
        drawFrame(graphics, 0, getCachedImage(23), 179 - rightArrowPhase % 3, 277, 2, 20, 17, 22);
        if (menuTimer < 11) {
            menuTimer = menuTimer + 1;
        }
    }

    private void handleMainMenuInput() {
        if (menuTimer < 11) {
            return;
        }
        if (isKeyPressed(513)) {
            menuCursor = menuCursor > 0 ? menuCursor - 1 : menuCount - 1;
        } else if (isKeyPressed(1026)) {
            menuCursor = menuCursor < menuCount - 1 ? menuCursor + 1 : 0;
        } else if (isKeyPressed(176)) {
            switch (menuCursor) {
                case 0:
                    pendingNewGame = true;
                    needsReload = true;
                    switchScreen(10, 7, null);
                    break;
                case 1:
                    // Continue loads the save if a record exists, and otherwise falls back to a
                    // new game. Both paths set needsReload so loadArea reloads the data tables.
                    if (hasSaveRecord()) {
                        pendingLoad = true;
                    } else {
                        pendingNewGame = true;
                    }
                    needsReload = true;
                    switchScreen(10, 7, null);
                    break;
                case 2:
                    Main.quitRequested = true;
                    game.quit();
                    break;
                case 3:
                    switchScreen(35, 4, null);
                    break;
                case 4:
                    switchScreen(6, 4, null);
                    break;
                case 5:
                    switchScreen(5, 4, null);
                    break;
                case 6:
                    // Opens the quit confirmation at its first page. handleInput then routes keys
                    // to exitPromptPage instead of the screen.
                    exitPromptShown = true;
                    exitPromptPage = 0;
                    break;
            }
        }
    }

    private void handleSoundInput() {
        if (isKeyPressed(32)) {
            soundOn = !soundOn;
            if (soundOn) {
                if (currentSound == -1) {
                    currentSound = 0;
                }
                playSound(currentSound, currentLoops);
            } else {
                stopCurrentSound();
            }
        } else if (isKeyPressed(64)) {
            if (inGameMenu) {
                switchScreen(12, 2, null);
            } else {
                switchScreen(4, 2, null);
            }
        }
    }

    private void loadArea() {
        try {
            // Areas 6–16, 24–25, 29–33, 39–42 and 57–63 hide the scrolling image. Every other area
            // shows it.
            if ((currentArea >= 6 && currentArea <= 16)
                    || currentArea == 24 || currentArea == 25
                    || (currentArea >= 29 && currentArea <= 33)
                    || (currentArea >= 39 && currentArea <= 42)
                    || (currentArea >= 57 && currentArea <= 63)) {
                hideScrollingImage();
            } else {
                showScrollingImage();
            }

            // needsReload reloads the goods, task and skill tables. pendingLoad loads the save.
            // pendingNewGame starts a new game. The main menu sets needsReload together with one
            // of the other two.
            if (needsReload) {
                loadGoods();
                loadTasks();
                addGoodsToPool();
                loadSkills();
                loadNpcSkills();
            }

            if (pendingLoad) {
                if (partyList != null) {
                    partyList.removeAllElements();
                }
                loadGame();
            }

            if (pendingNewGame) {
                if (partyList != null) {
                    partyList.removeAllElements();
                }

                // A new game restarts the party list with member 0. entryX and entryY are set to -1
                // so the stored-position block below is skipped.
                // Like the first game after the start, it has no items, no gold and no quest taken.
                partyList.addElement(String.valueOf(0));
                inventory = new ItemList();
                gold = 0;
                questTaken = false;
                currentQuest = 0;
                currentArea = 0;
                entryX = -1;
                entryY = -1;
                heroLevels = new int[]{1, 1, 1};
                resetScriptVars();

                // Every party slot is rebuilt from heroLevels, which is all 1 for a new game.
                for (int idx = 0; idx < party.length; idx++) {
                    party[idx] = new Hero();
                    party[idx].initialize(idx, heroLevels[idx]);
                }
                setInParty(0, true);
            }

            // Each step consumes the previous step's result: scene, then layers, then script data.
            // Animations must be fetched for every sprite before collectImageIds runs.
            sleepFrame(100);
            initSprites();
            loadScene(currentArea);
            int sceneResult = parseScene();
            int layerResult = parseLayers(sceneResult);
            parseScripts(layerResult);

            for (int idx = 0; idx < spriteAnimIds.length; idx++) {
                short actorId = spriteAnimIds[idx];
                getAnimation(actorId);
            }

            sleepFrame(50);
            collectImageIds(spriteAnimIds);
            loadAnimImages(animImageIds);
            sleepFrame(50);
            loadMap(0, currentArea);
            setupLayout();
            visibleSpriteCount = 0;
            spriteCount = 0;

            // After a battle (screen 29) the saved directions and delays are kept, so actors return
            // to where they were. Any other entry starts every actor with direction -1 and delay 0.
            if (lastScreen != 29) {
                actorDirections = new int[actorCount];
                actorDelays = new int[actorCount];

                for (int idx = 0; idx < actorCount; idx++) {
                    actorDirections[idx] = -1;
                    actorDelays[idx] = 0;
                }
            }

            // A saved direction restores the actor's direction and base position, except for type
            // 2 actors. Otherwise, type 3 actors listed in hiddenActors for this area get flag 16
            // back. This mirrors collectHiddenActors.
            for (int idx = 0; idx < actorCount; idx++) {
                sprites[idx].load(idx);
                sprites[idx].reset();

                if (actorDirections[idx] != -1 && sprites[idx].type != 2) {
                    sprites[idx].direction = actorDirections[idx];
                    sprites[idx].worldX = baseXs[idx];
                    sprites[idx].worldY = baseYs[idx];
                    sprites[idx].groundY = sprites[idx].worldY;
                } else if (sprites[idx].type == Actor.TYPE_ONCE && hiddenActors[currentArea] != null) {
                    for (int slot = 0; slot < hiddenActors[currentArea].length; slot++) {
                        if (idx == hiddenActors[currentArea][slot]) {
                            sprites[idx].setFlag(16, true);
                        }
                    }
                }

                addIfVisible(idx);
                spriteCount++;
            }

            panelSprite = createSprite(42, 0, false);

            if (entryX != -1 && entryY != -1) {
                Actor.player.worldX = entryX;
                Actor.player.worldY = entryY;
                Actor.player.groundY = Actor.player.worldY;
            }

            setCameraTarget(Actor.player, true);
            clearScreen = true;
            pendingNewGame = false;
            pendingLoad = false;
            needsReload = false;
            isActionWaiting = true;
        } catch (Exception ex) {
            return;
        }
    }

    private static void releaseArea() {
        isPlayerDead = false;
        Actor.player = null;
        hideDialog();
        resetCameraState();
        releaseScene();
        releaseLayers();
        releaseAnimations();
        releaseAllSprites();
        releaseMapData();
        releaseTileMap();
        stopScript();
        System.gc();
    }

    /**
     * Stores, for the current area, the indices of type 3 actors that carry flag 16, so
     * loadArea can restore that flag on the next visit. The first pass counts and the second
     * fills, so the array length equals the match count. With no matches it is an empty array, not
     * null.
     */
    private static void collectHiddenActors() {
        int count = 0;

        for (int idx = 0; idx < actorCount; idx++) {
            if (sprites[idx].type == Actor.TYPE_ONCE
                    && sprites[idx].hasFlag(16)) {
                count++;
            }
        }

        hiddenActors[currentArea] = new int[count];
        int slot = 0;

        for (int k = 0; k < actorCount; k++) {
            if (sprites[k].type == Actor.TYPE_ONCE
                    && sprites[k].hasFlag(16)) {
                hiddenActors[currentArea][slot] = k;
                slot++;
            }
        }
    }

    /**
     * Page 0 builds a random encounter from allMonsters. Any other page builds a fixed one from
     * battleMonsterIds, at each rule's minLevel. Each spawn row holds monster id, level and group.
     */
    private void createBoard() {
        int[][] spawns;
        if (battleKind == 0) {
            int count = randomInRange(0, 2, 4);
            spawns = new int[count][3];
            int filled = 0;
            boolean looping = true;
            while (looping) {
                int pick = randomInRange(0, 3, allMonsters.length);
                LevelRule rule = allMonsters[pick];
                if (rule.minLevel >= levelRange[0] && rule.maxLevel <= levelRange[1]) {
                    spawns[filled][0] = rule.monsterId;
                    spawns[filled][1] = randomInRange(0, rule.minLevel, rule.maxLevel + 1);
                    spawns[filled][2] = rule.group;
                    filled++;
                }
                if (filled >= count) {
                    looping = false;
                }
            }
        } else {
            spawns = new int[battleMonsterIds.length][3];
            for (int idx = 0; idx < spawns.length; idx++) {
                LevelRule rule = allMonsters[battleMonsterIds[idx]];
                spawns[idx][0] = rule.monsterId;
                spawns[idx][1] = rule.minLevel;
                spawns[idx][2] = rule.group;
            }
        }
        cameraX = 0;
        cameraY = 0;
        battle = new Board();
        battle.init(this, levelId, getActiveMembers(), spawns, battleKind);
    }

    /**
     * Overlays take input in priority order: pause, banner, save prompt, popup, loading. The first
     * active one consumes the key, so the screen handlers below never see it.
     */
    private void handleInput() {
        if (paused) {
            if (GameCanvas.isKeyPressed(64)) {
                paused = false;
                playSound(currentSound, currentLoops);
            }
            return;
        }

        if (showBanner) {
            updateSubtitle();
            return;
        }

        if (savePromptShown) {
            handleSavePrompt();
            return;
        }

        if (popupShown) {
            updatePopup();
            return;
        }

        if (loading) {
            return;
        }

        if (!exitPromptShown) {
            switch (screenId) {
                case 1:
                    return;
                case 2:
                    if (GameCanvas.isKeyPressed(32)) {
                        switchScreen(3, 6, null);
                        soundOn = true;
                    } else if (GameCanvas.isKeyPressed(64)) {
                        switchScreen(3, 6, null);
                        soundOn = false;
                    }
                    return;
                case 3:
                    if (GameCanvas.isKeyPressed(176)) {
                        switchScreen(4, 6, null);
                    }
                    return;
                case 4:
                    handleMainMenuInput();
                    return;
                case 5:
                case 6:
                    if (GameCanvas.isKeyPressed(64)) {
                        if (inGameMenu) {
                            switchScreen(12, 2, null);
                        } else {
                            switchScreen(4, 2, null);
                        }
                    }
                    return;
                case 10:
                    handleMapInput();
                    return;
                case 12:
                    handleGameMenuInput();
                    return;
                case 13:
                case 14:
                    if (GameCanvas.isKeyPressed(176)) {
                        switchScreen(4, 6, null);
                    }
                    return;
                case 16:
                    handleEquipmentInput();
                    return;
                case 17:
                    handleEquipmentListInput();
                    return;
                case 18:
                    handleEquipChoiceInput();
                    return;
                case 19:
                    updateSkillList();
                    return;
                case 21:
                    updateItemList();
                    return;
                case 22:
                    updateItemTarget();
                    return;
                case 23:
                    updateSkillTarget();
                    return;
                case 25:
                    updateQuest();
                    return;
                case 28:
                    handleShopMenuInput();
                    return;
                case 29:
                    battle.handleInput();
                    return;
                case 32:
                    handleTradeListInput();
                    return;
                case 33:
                    handleQuantityInput();
                    return;
                case 34:
                    handleGridInput();
                    return;
                case 35:
                    handleSoundInput();
                    return;
            }
        } else {
            switch (exitPromptPage) {
                case 0:
                    if (GameCanvas.isKeyPressed(32)) {
                        exitPromptPage = 1;
                        try {
                            promptImage = Image.createImage("/logo/last.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        exitPromptShown = false;
                    }
                    return;
                case 1:
                    if (GameCanvas.isKeyPressed(32)) {
                        Main.quitRequested = true;
                        game.quit();
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        game.quit();
                    }
                    return;
                case 2:
                    if (GameCanvas.isKeyPressed(32)) {
                        Main.quitRequested = true;
                        game.quit();
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        exitPromptShown = false;
                        promptImage = null;
                    }
                    return;
                case 3:
                    if (GameCanvas.isKeyPressed(32)) {
                        closeGameMenu();
                        switchScreen(4, 7, null);
                        releaseArea();
                        exitPromptShown = false;
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        exitPromptShown = false;
                    }
                break;
            }
        }
    }

    public final void paint(Graphics graphics) {
        drawScreen(graphics);
    }

    /**
     * Pause and loading replace the whole frame. Otherwise the save prompt, the quit prompt or the
     * current screen is drawn. Overlays then draw on top.
     */
    private void drawScreen(Graphics graphics) {
        graphics.setFont(font);
        if (loading) {
            drawLoading(graphics);
        } else if (paused) {
            fillScreen(graphics, 0);
            graphics.drawImage(getCachedImage(54), 0, 0, 20);
            drawOutlinedText(graphics, "\u6682\u505c", GAME_WIDTH - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160);
            graphics.drawImage(getCachedImage(2), 180, 294, 20);
        } else {
            if (savePromptShown) {
                drawSavePrompt(graphics);
            } else if (!exitPromptShown) {
                switch (screenId) {
                    case 1:
                        drawSplash(graphics);
                        break;
                    case 2:
                        fillScreen(graphics, 0);
                        drawCenterIcon(graphics);
                        drawRightIcon(graphics, GAME_WIDTH, GAME_HEIGHT);
                        drawLeftIcon(graphics, 0, GAME_HEIGHT);
                        break;
                    case 3:
                        playIntro(graphics);
                        break;
                    case 4:
                        drawMainMenu(graphics);
                        break;
                    case 5:
                    case 6:
                        fillScreen(graphics, 0);
                        graphics.drawImage(getCachedImage(54), 0, 0, 20);
                        graphics.setColor(3484169);
                        scrollCredits();
                        drawCredits(graphics);
                        graphics.drawImage(getCachedImage(2), 180, 294, 20);
                        break;
                    case 10:
                        drawGameplay(graphics);
                        break;
                    case 12:
                        scrollingImageShown = false;
                        paintGameMenu(graphics);
                        break;
                    case 13:
                        graphics.drawImage(getCachedImage(10), 0, 0, 20);
                        break;
                    case 14:
                        graphics.drawImage(getCachedImage(10), 0, 0, 20);
                        break;
                    case 16:
                        paintEquip(graphics);
                        break;
                    case 17:
                        paintEquipmentList(graphics);
                        break;
                    case 18:
                        paintEquipChoice(graphics);
                        break;
                    case 19:
                        drawSkillList(graphics);
                        break;
                    case 21:
                        drawItemList(graphics);
                        break;
                    case 22:
                        drawItemTarget(graphics);
                        break;
                    case 23:
                        drawSkillTarget(graphics);
                        break;
                    case 25:
                        drawQuest(graphics);
                        break;
                    case 28:
                        scrollingImageShown = false;
                        paintShopMenu(graphics);
                        break;
                    case 29:
                        if (battle != null) {
                            scrollingImageShown = false;
                            battle.paint(graphics);
                        }
                        break;
                    case 31:
                        drawPlaying(graphics);
                        break;
                    case 32:
                        paintTradeList(graphics);
                        break;
                    case 33:
                        paintTradeTotal(graphics);
                        break;
                    case 34:
                        drawGrid(graphics);
                        break;
                    case 35:
                        drawSoundMenu(graphics);
                        break;
                }

                if (scrollingImageShown) {
                    drawScrollingImage(graphics);
                }

                // These overlays are drawn only while the game menu is closed.
                if (!inGameMenu) {
                    if (flashActive) {
                        updateFlash();
                        drawFlash(graphics);
                    }

                    if (clearScreen || fadeLevel >= 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    }

                    if (dialogActive) {
                        advanceDialog();
                        drawDialog(graphics);
                    }

                    if (messageShown) {
                        updateMessage();
                        drawMessage(graphics);
                    }

                    if (popupShown) {
                        drawPopup(graphics);
                    }

                    if (wipeActive) {
                        drawWipe(graphics);
                    }
                }

                if (showBanner) {
                    drawSubtitle(graphics);
                }
            } else {
                switch (exitPromptPage) {
                    case 0:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, 17);
                        graphics.drawString("\u662f", 0, 295, 0);
                        graphics.drawString("\u5426", GAME_WIDTH - graphics.getFont().stringWidth("\u5426"), 295, 0);
                        break;
                    case 1:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                        graphics.drawImage(promptImage, 120, 160, 3);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 106, 17);
                        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 126, 17);
                        graphics.drawString("wap.portal.example", 120, 146, 17);
                        graphics.drawString("\u786e\u5b9a", 0, 295, 0);
                        graphics.drawString("\u9000\u51fa", GAME_WIDTH - graphics.getFont().stringWidth("\u9000\u51fa"), 295, 0);
                        break;
                    case 2:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                        graphics.drawImage(promptImage, 120, 160, 3);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053", 120, 106, 17);
                        graphics.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 126, 17);
                        graphics.drawString("\u786e\u5b9a", 0, 295, 0);
                        graphics.drawString("\u8fd4\u56de", GAME_WIDTH - graphics.getFont().stringWidth("\u8fd4\u56de"), 295, 0);
                        break;
                    case 3:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, 17);
                        graphics.drawString("\u662f", 0, 295, 0);
                        graphics.drawString("\u5426", GAME_WIDTH - graphics.getFont().stringWidth("\u5426"), 295, 0);
                        break;
                }
            }
        }
    }

    private static String zeroPad(int value) {
        String result = String.valueOf(value);

        if (value < 10) {
            result = new StringBuffer().append("0000000").append(result).toString();
        } else if (value < 100) {
            result = new StringBuffer().append("000000").append(result).toString();
        } else if (value < 1000) {
            result = new StringBuffer().append("00000").append(result).toString();
        } else if (value < 10000) {
            result = new StringBuffer().append("0000").append(result).toString();
        } else if (value < 100000) {
            result = new StringBuffer().append("000").append(result).toString();
        } else if (value < 1000000) {
            result = new StringBuffer().append("00").append(result).toString();
        } else if (value < 10000000) {
            result = new StringBuffer().append("0").append(result).toString();
        }

        return result;
    }

    private void drawGameplay(Graphics graphics) {
        int swapIdx;

        if (shaking) {
            drawShake(graphics);
        }

        // Spawns are parked past spriteCount. Each one is swapped into slot idx + spriteCount, and
        // its index field is rewritten to match. spriteCount only grows after the loop, so every
        // swap lands in the next free live slot.
        if (pendingSpawns > 0) {
            for (int idx = 0; idx < pendingSpawns; idx++) {
                swapIdx = idx + spriteCount;
                swapSprites(sprites, swapIdx, freeSpriteIndex);
                sprites[swapIdx].index = swapIdx;
                sprites[swapIdx].activate();
                addIfVisible(swapIdx);
                freeSpriteIndex++;
            }

            spriteCount += pendingSpawns;
            pendingSpawns = 0;
        }

        for (int idx = 0; idx < spriteCount; idx++) {
            if (sprites[idx].type == 2 && sprites[idx].getState() == 2) {
                sprites[idx].update();
            }
        }

        for (int idx = 0; idx < spriteCount; idx++) {
            sprites[idx].update();
        }

        for (int idx = 0; idx < spriteCount; idx++) {
            Actor actor = sprites[idx];

            if (actor.hasFlag(64)) {
                removeSprite(actor.index);
            }
        }

        sortSprites(visibleSprites, visibleSpriteCount);
        updateCamera(false);
        drawMap(graphics);

        for (int idx = 0; idx < visibleSpriteCount; idx++) {
            visibleSprites[idx].paint(graphics);
        }

        drawLayer2(graphics);
    }

    /**
     * Ignored while the player is dead or a battle runs. Back pauses and stops the current sound.
     * endInputFrame runs after pause or openGameMenu.
     */
    private void handleMapInput() {
        if (isPlayerDead || scriptRunning) {
            return;
        }

        if (isKeyPressed(64)) {
            paused = true;
            stopSound(currentSound, false);
            endInputFrame();
            return;
        }

        if (scriptRunning) {
            return;
        }

        if (isKeyPressed(32)) {
            openGameMenu();
            endInputFrame();
            return;
        }

        // Key 7 shows the quest taken, as the loading tips say.
        if (questTaken && isKeyPressed(16384) && currentQuest != -1) {
            switchScreen(25, 4, null);
            return;
        }

        // Toggles isActionWaiting.
        if (isKeyPressed(65536)) {
            isActionWaiting = !isActionWaiting;
        }
    }

    private static void showSavePrompt() {
        savePromptShown = true;
    }

    private static void hideSavePrompt() {
        savePromptShown = false;
    }

    private static void drawSavePrompt(Graphics graphics) {
        graphics.drawImage(getCachedImage(62), 0, 139, 20);
        graphics.setColor(16777215);
        graphics.drawString("\u662f\u5426\u4fdd\u5b58?", GAME_WIDTH - graphics.getFont().stringWidth("\u662f\u5426\u4fdd\u5b58?") >> 1, 151, 0);
        graphics.drawImage(getCachedImage(63), 0, 294, 20);
        graphics.drawImage(getCachedImage(2), 180, 294, 20);
    }

    private void handleSavePrompt() {
        if (isKeyPressed(176)) {
            saveGame();
            hideSavePrompt();
            showSubtitle("\u4fdd\u5b58\u6210\u529f");
        } else if (isKeyPressed(64)) {
            hideSavePrompt();
        }
    }

    private void drawPlaying(Graphics graphics) {
        drawGameplay(graphics);
    }

    /**
     * Preloads the images used on the game menu's screens. Setting inGameMenu stops drawScreen
     * from drawing the map's overlays.
     */
    private void openGameMenu() {
        getCachedImage(7);
        getCachedImage(64);
        getCachedImage(51);
        getCachedImage(52);
        getCachedImage(19);
        getCachedImage(63);
        getCachedImage(2);
        getCachedImage(46);
        getCachedImage(56);
        getCachedImage(77);
        getCachedImage(9);
        getCachedImage(57);
        getCachedImage(58);
        getCachedImage(4);
        getCachedImage(53);
        getCachedImage(71);
        getCachedImage(69);
        getCachedImage(1);
        inGameMenu = true;
        scrollingImageShown = false;
        menuPage = 0;
        switchScreen(12, 4, null);
    }




    private void closeGameMenu() {
        // free the menu images before going back to the map
        clearCachedImage(7);
        clearCachedImage(64);
        clearCachedImage(51);
        clearCachedImage(52);
        clearCachedImage(19);
        clearCachedImage(63);
        clearCachedImage(2);
        clearCachedImage(46);
        clearCachedImage(56);
        clearCachedImage(77);
        clearCachedImage(9);
        clearCachedImage(57);
        clearCachedImage(58);
        clearCachedImage(4);
        clearCachedImage(53);
        clearCachedImage(71);
        clearCachedImage(69);
        clearCachedImage(1);
        // While inGameMenu is false, paintGameMenu draws nothing.
        inGameMenu = false;
        playSound(currentSound, currentLoops);
        switchScreen(10, 2, null);
    }

    private void handleGameMenuInput() {
        if (isKeyPressed(513)) {
            // menuPage selects the menu page 0-5. Moving back from 0 wraps to the last entry of
            // pageLabels; moving forward wraps to 0 once pageLabelCount - 1 is reached.
            menuPage = menuPage > 0 ? menuPage - 1 : pageLabels.length - 1;
            return;
        }

        if (isKeyPressed(1026)) {
            menuPage = menuPage < pageLabelCount - 1 ? menuPage + 1 : 0;
            return;
        }

        if (isKeyPressed(260)) {
            switch (menuPage) {
                case 0:
                    // memberCursor cycles over the partyList entries. If partyList is empty,
                    // stepping back from 0 gives -1.
                    memberCursor = memberCursor > 0 ? memberCursor - 1 : partyList.size() - 1;
                    return;
                case 1:
                    // updateSelectedDescription runs only when the page has items and
                    // selectionChanged returns true.
                    if (!itemPage.isEmpty() && itemPage.selectionChanged()) {
                        updateSelectedDescription();
                        return;
                    }
                    return;
                case 2:
                    skillMember = skillMember > 0 ? skillMember - 1 : partyList.size() - 1;
                    return;
                case 3:
                    return;
                case 4:
                    if (helpPage == 0) {
                        selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : 0;
                    }

                    helpPage = helpPage > 0 ? helpPage - 1 : 0;
                    pageCount = pageCount > 0 ? pageCount - 1 : 0;
                    return;
                case 5:
                    systemCursor = systemCursor > 0 ? systemCursor - 1 : systemLabels.length - 1;
                    return;
            }
        } else if (isKeyPressed(2056)) {
            switch (menuPage) {
                case 0:
                    memberCursor = memberCursor < partyList.size() - 1 ? memberCursor + 1 : 0;
                    return;
                case 1:
                    if (!itemPage.isEmpty() && itemPage.selectionChanged()) {
                        updateSelectedDescription();
                        return;
                    }
                    return;
                case 2:
                    skillMember = skillMember < partyList.size() - 1 ? skillMember + 1 : 0;
                    return;
                case 3:
                case 4:
                    return;
                case 5:
                    systemCursor = systemCursor < systemLabels.length - 1 ? systemCursor + 1 : 0;
                    return;
            }
        } else {
            if (isKeyPressed(176)) {
                switch (menuPage) {
                    case 0:
                        openEquipment();
                        break;
                    case 1:
                        if (!itemPage.isEmpty() && isKeyPressed(176)) {
                            if (itemPage.getSelected().type == 6 || itemPage.getSelected().type == 7) {
                                beginItem(itemPage.getSelected());
                            } else {
                                showSubtitle("无法使用");
                            }
                        }
                        break;
                    case 2:
                        openSkillList();
                        break;
                    case 4:
                        openShop(1, 1, 20);
                        break;
                    case 5:
                        // systemCursor indexes systemLabels. Entry 0 returns to the game, and entry
                        // 3 only raises exitPromptShown with exitPromptPage 3.
                        switch (systemCursor) {
                            case 0:
                                closeGameMenu();
                                break;
                            case 1:
                                switchScreen(35, 4, null);
                                break;
                            case 2:
                                switchScreen(6, 4, null);
                                break;
                            case 3:
                                exitPromptShown = true;
                                exitPromptPage = 3;
                                break;
                        }
                        break;
                }

                endInputFrame();
                return;
            }

            if (isKeyPressed(64)) {
                // Key 64 goes back to the map from any page.
                closeGameMenu();
                endInputFrame();
            }
        }
    }

    private void refreshItemList() {
        // itemGroup is reset first because it is also the index into itemGroups, so the first
        // group is always the one shown.
        itemGroup = 0;
        showItemList(inventory.filterByTypes(itemGroups[itemGroup]), 4, 25);
        // The quest chosen by currentQuest has its description wrapped to width 120 with '^' passed
        // to wrapText.
        questLines = wrapText(allQuests[currentQuest].description, font, 120, '^');
    }

    private void paintGameMenu(Graphics graphics) {
        // Paints the menu page selected by menuPage, and only after inGameMenu is set.
        if (inGameMenu) {
            drawGameplay(graphics);
            panelSprite.animation.draw(graphics, panelSprite.frames, 120, 160, menuPage, false, false);
            int row;
            switch (menuPage) {
                case 0:
                    for (int i = 0; i < partyList.size(); ++i) {
                        graphics.setColor(13280340);
                        graphics.fillRoundRect(originX + 15, i * 48 + originY + 38, 130, 43, 10, 10);
                        drawFrame(graphics, i, getCachedImage(51), originX + 80, i * 48 + originY + 50, 0, 20, 49, 20);
                        drawFrame(graphics, 0, getCachedImage(52), originX + 63, i * 48 + originY + 46, 0, 20, 82, 27);
                    }

                    graphics.setColor(10975288);
                    graphics.fillRoundRect(originX + 15, memberCursor * 48 + originY + 38, 130, 43, 10, 10);
                    graphics.drawImage(getCachedImage(25), originX + 70, memberCursor * 48 + originY + 45, 20);
                    // Stats are drawn only for the first three rows, at y = originY + 47 + 48 *
                    // memberCursor; for example, row 2 gives originY + 143.
                    switch (memberCursor) {
                        case 0:
                            paintRoleStats(graphics, 0, originX + 140, originY + 47);
                            break;
                        case 1:
                            paintRoleStats(graphics, 1, originX + 140, originY + 95);
                            break;
                        case 2:
                            paintRoleStats(graphics, 2, originX + 140, originY + 143);
                            break;
                    }

                    for (int i = 0; i < partyList.size(); ++i) {
                        drawFrame(graphics, i, getCachedImage(7), originX + 15, i * 48 + originY + 33, 0, 20, 39, 48);
                    }

                    break;
                case 1:
                    graphics.setColor(13280340);
                    graphics.fillRoundRect(originX + 15, originY + 39, 128, 100, 10, 10);
                    paintFrame(graphics, 13, 32, 141, true, true);
                    int px = panelX;
                    int py = panelY;
                    Item[] items = itemPage.items;
                    int firstIndex = itemPage.firstVisible;
                    int total = itemPage.count;
                    int visibleCount = itemPage.visibleCount;
                    int selectedSlot = itemPage.selectedIndex;
                    graphics.setColor(3484169);
                    if (visibleCount > 0) {
                        for (row = 0; row < visibleCount; ++row) {
                            int itemIndex = firstIndex + row;
                            if (itemIndex >= total) {
                                break;
                            }

                            int rowY = py + 45 + row * 22;
                            int textY = rowY + (22 - lineHeight + 3) / 4;
                            if (selectedSlot == itemIndex) {
                                graphics.setColor(10975288);
                                graphics.fillRect(px + 15, rowY, 128, 20);
                                drawFrame(graphics, 0, getCachedImage(24), px + 14, rowY, 3, 20, 12, 15);
                                graphics.setColor(3484169);
                                graphics.setClip(px + 10, 0, 140, GAME_HEIGHT);
                                // Scrolling text: the clip narrows drawing to the panel strip and
                                // is then reset to the full 240x320 screen. Each paint moves the
                                // text 3 px left, and once its right edge passes px + 6 it
                                // restarts at marqueeStartX.
                                graphics.drawString(selectedDescription, marqueeX, py + 148, 20);
                                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                                marqueeX -= 3;
                                if (marqueeX + font.stringWidth(selectedDescription) < px + 6) {
                                    marqueeX = marqueeStartX;
                                }
                            }

                            drawOutlinedText(graphics, items[itemIndex].name, px + 65, textY);
                            drawTextRight(graphics, getCachedImage(58), "" + items[itemIndex].quantity, px + 125, rowY + 5, 7, 0);
                        }

                        if (total > visibleCount) {
                            if (itemPage.firstVisible > 0) {
                                drawFrame(graphics, 0, getCachedImage(9), px + 130, py + 46, 0, 20, 9, 12);
                            }

                            if (itemPage.firstVisible + itemPage.visibleCount < itemPage.count) {
                                drawFrame(graphics, 0, getCachedImage(9), px + 130, py + 118, 3, 20, 9, 12);
                            }
                        }
                    }

                    drawText(graphics, getCachedImage(57), zeroPad(gold), originX + 109, originY + 170, 5, 0);
                    break;
                case 2:
                    for (int i = 0; i < partyList.size(); ++i) {
                        graphics.setColor(13280340);
                        graphics.fillRoundRect(originX + 15, i * 48 + originY + 38, 130, 43, 10, 10);
                    }

                    graphics.setColor(10975288);
                    graphics.fillRoundRect(originX + 15, skillMember * 48 + originY + 38, 130, 43, 10, 10);

                    for (int i = 0; i < partyList.size(); ++i) {
                        drawFrame(graphics, i, getCachedImage(51), originX + 32, i * 48 + originY + 50, 0, 20, 49, 20);
                        drawFrame(graphics, 0, getCachedImage(52), originX + 15, i * 48 + originY + 46, 0, 20, 82, 27);
                    }

                    for (int i = 0; i < partyList.size(); ++i) {
                        drawFrame(graphics, i, getCachedImage(7), originX + 105, i * 48 + originY + 33, 0, 20, 39, 48);
                    }

                    break;
                case 3:
                    graphics.setColor(13280340);
                    graphics.fillRoundRect(originX + 15, originY + 39, 128, 130, 10, 10);
                    paintFrame(graphics, 13, 32, 171, true, true);
                    if (questLines != null) {
                        graphics.setColor(3484169);
                        for (int i = 0; i < questLines.length; ++i) {
                            drawOutlinedText(graphics, questLines[i], originX + 80, originY + 40 + i * questLineGap);
                        }
                    }

                    break;
                case 4:
                    graphics.setColor(13280340);
                    graphics.fillRoundRect(originX + 15, originY + 52, 128, 101, 10, 10);
                    graphics.setColor(3484169);
                    graphics.setClip(originX + 18, 0, 124, GAME_HEIGHT);
                    drawOutlinedText(graphics, "“确定键”进入药店", marqueeX, originY + 100);
                    graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    marqueeX -= 3;
                    if (marqueeX + font.stringWidth("“确定键”进入药店") < originX + 6) {
                        marqueeX = marqueeStartX;
                    }

                    paintFrame(graphics, 13, 45, 155, true, true);
                    break;
                case 5:
                    graphics.setColor(10975288);
                    graphics.fillRoundRect(originX + 15, originY + 55, 130, 108, 10, 10);
                    for (int i = 0; i < systemLabels.length; ++i) {
                        drawFrame(graphics, i, getCachedImage(64), originX + 50, i * (68 / systemLabels.length + 10) + originY + 60, 0, 20, 56, 68 / systemLabels.length);
                    }

                    graphics.drawImage(getCachedImage(65), originX + 35, systemCursor * (68 / systemLabels.length + 10) + originY + 59, 20);
                    paintFrame(graphics, 15, 45, 168, true, true);
                    break;
            }

            graphics.drawImage(getCachedImage(63), 0, 294, 20);
            graphics.drawImage(getCachedImage(2), 180, 294, 20);
        }
    }

    private void paintRoleStats(Graphics graphics, int memberIndex, int x, int y) {
        drawTextRight(graphics, getCachedImage(57), party[memberIndex].hp + "/" + party[memberIndex].maxHp, x, y, 5, 0);
        drawTextRight(graphics, getCachedImage(57), party[memberIndex].mp + "/" + party[memberIndex].maxMp, x, y + 10, 5, 0);
        drawTextRight(graphics, getCachedImage(57), party[memberIndex].nextLevelExp - party[memberIndex].exp + "", x, y + 20, 5, 0);
    }

    private static void paintFrame(Graphics graphics, int x, int y, int y2, boolean top, boolean bottom) {
        if (top) {
            drawFrame(graphics, 0, getCachedImage(0), originX + x, originY + y, 1, 20, 66, 5);
            drawFrame(graphics, 0, getCachedImage(0), originX + x + 66, originY + y, 3, 20, 66, 5);
        }

        if (bottom) {
            drawFrame(graphics, 0, getCachedImage(0), originX + x, originY + y2, 0, 20, 66, 5);
            drawFrame(graphics, 0, getCachedImage(0), originX + x + 66, originY + y2, 2, 20, 66, 5);
        }
    }

    // Lists the member in partyList if not yet there, then sets its inParty flag
    private static void setInParty(int index, boolean inParty) {
        boolean contains = false;
        // Member 0 is never added to partyList. Entries are compared as decimal strings, so
        // duplicates are skipped.
        if (index != 0) {
            for (int i = 0; i < partyList.size(); ++i) {
                if (partyList.elementAt(i).equals(String.valueOf(index))) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                partyList.addElement(String.valueOf(index));
            }
        }

        party[index].inParty = inParty;
        party[index].recalculateStats();
        party[index].restoreStatus();
    }

    private static int[] getActiveMembers() {
        int count = 0;

        int i;
        for (i = 0; i < party.length; ++i) {
            if (party[i].inParty) {
                ++count;
            }
        }

        int[] result = new int[count];
        int k = 0;

        for (i = 0; i < party.length; ++i) {
            if (party[i].inParty) {
                result[k] = i;
                ++k;
            }
        }

        return result;
    }

    private void openEquipment() {
        slotCursor = 0;
        switchScreen(16, 4, null);
    }

    private void closeEquipment() {
        switchScreen(12, 4, null);
    }

    private void paintEquip(Graphics graphics) {
        drawGameplay(graphics);
        panelSprite.animation.draw(graphics, panelSprite.frames, 120, 160, menuPage, false, false);
        int px = panelX;
        int py = panelY;
        graphics.setColor(10975288);
        // The box grows with gridCellWidth and cellGap: its width is 7 cells plus 8 gaps, and
        // its height is gridCellHeight plus 2 gaps.
        graphics.fillRoundRect(originX + 16, originY + 159, gridCellWidth * 7 + cellGap * 8, gridCellHeight + cellGap * 2, 10, 10);
        graphics.drawRoundRect(originX + 16, originY + 159, gridCellWidth * 7 + cellGap * 8, gridCellHeight + cellGap * 2 - 1, 10, 10);
        paintFrame(graphics, 13, 92, 144, true, true);
        drawFrame(graphics, 0, getCachedImage(77), originX + 13, originY + 33, 0, 20, 18, 18);
        drawFrame(graphics, 1, getCachedImage(77), originX + 13, originY + 33 + 18 + 2, 0, 20, 18, 18);
        drawFrame(graphics, 2, getCachedImage(77), originX + 13, originY + 33 + 36 + 4, 0, 20, 18, 18);
        drawFrame(graphics, 3, getCachedImage(77), originX + 63, originY + 44, 0, 20, 18, 18);
        drawFrame(graphics, 3, getCachedImage(77), originX + 63, originY + 44 + 18 + 2, 0, 20, 18, 18);
        drawFrame(graphics, memberCursor, getCachedImage(1), originX + 34, originY + 40, 0, 20, 28, 43);
        int count = party[memberCursor].equipment.count;

        int i;
        for (i = 0; i < count; ++i) {
            Item item;
            if ((item = party[memberCursor].equipment.items[i]) != null && item.id != -1) {
                if (item.type == 0 || item.type == 1 || item.type == 2) {
                    equippedWeapons[memberCursor] = item;
                    drawFrame(graphics, item.iconIndex, getCachedImage(18), originX + 14, originY + 34, 0, 20, 16, 16);
                } else if (item.type == 3) {
                    drawFrame(graphics, item.iconIndex, getCachedImage(18), originX + 14, originY + 34 + 18 + 2, 0, 20, 16, 16);
                } else if (item.type == 4) {
                    drawFrame(graphics, item.iconIndex, getCachedImage(18), originX + 14, originY + 34 + 36 + 4, 0, 20, 16, 16);
                } else if (item.type == 5) {
                    if (i == 3) {
                        drawFrame(graphics, party[memberCursor].equipment.items[i].iconIndex, getCachedImage(18), originX + 64, originY + 45, 0, 20, 16, 16);
                    } else if (i == 4) {
                        drawFrame(graphics, party[memberCursor].equipment.items[i].iconIndex, getCachedImage(18), originX + 64, originY + 45 + 18 + 2, 0, 20, 16, 16);
                    }
                }
            }
        }

        Item item = party[memberCursor].equipment.items[slotCursor];
        graphics.setColor(3484169);
        if (item != null && item.id != -1) {
            marqueeX -= 3;
            graphics.setClip(px + 18, 0, 124, GAME_HEIGHT);
            graphics.drawString(item.name + "：" + item.description, marqueeX, py + 160, 20);
            graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            if (marqueeX + font.stringWidth(item.name + "：" + item.description) < px + 6) {
                marqueeX = marqueeStartX;
            }
        }

        // The cursor position is read from row slotCursor of slotCursorPositions.
        graphics.drawImage(getCachedImage(4), slotCursorPositions[slotCursor][0], slotCursorPositions[slotCursor][1], 20);
        graphics.drawImage(getCachedImage(46), originX + 88, originY + 31, 20);
        drawText(graphics, getCachedImage(58), "" + party[memberCursor].level, originX + 130, originY + 39, 7, 0);
        graphics.drawImage(getCachedImage(25), originX + 83, originY + 52, 20);
        paintRoleStats(graphics, memberCursor, originX + 150, originY + 54);

        for (i = 0; i < 4; ++i) {
            labelOffsetX = i > 1 ? 64 : 0;
            labelOffsetY = i > 1 ? 34 : 0;
            drawFrame(graphics, i, getCachedImage(56), originX + 16 + labelOffsetX, originY + 108 + i * 17 - labelOffsetY, 0, 20, 21, 11);
        }

        drawText(graphics, getCachedImage(59), "" + party[memberCursor].attack, originX + 44, originY + 110, 6, 1);
        drawText(graphics, getCachedImage(59), "" + party[memberCursor].defense, originX + 44, originY + 128, 6, 1);
        drawText(graphics, getCachedImage(59), "" + (party[memberCursor].attackRate + getAttackRateBonus()) + "%", originX + 114, originY + 110, 6, 1);
        drawText(graphics, getCachedImage(59), "" + (party[memberCursor].defenseRate + getDefenseRateBonus()) + "%", originX + 114, originY + 128, 6, 1);
        graphics.drawImage(getCachedImage(63), 0, 294, 20);
        graphics.drawImage(getCachedImage(2), 180, 294, 20);
    }

    private void handleEquipmentInput() {
        if (isKeyPressed(513)) {
            // slotCursor covers slots 0-4, where 0-2 form one column and 3-4 another. Up
            // from 3 or 4 moves to 1 or 2; anything else stays put.
            slotCursor = slotCursor != 3 && slotCursor != 4 ? slotCursor : slotCursor - 2;
        } else if (isKeyPressed(1026)) {
            if (slotCursor >= 0 && slotCursor < 3) {
                slotCursor = 3;
            }
        } else if (isKeyPressed(260)) {
            slotCursor = slotCursor > 0 ? slotCursor - 1 : 0;
        } else if (isKeyPressed(2056)) {
            slotCursor = slotCursor < 4 ? slotCursor + 1 : 4;
        } else if (isKeyPressed(176)) {
            openEquipChoice();
        } else if (isKeyPressed(64)) {
            closeEquipment();
            endInputFrame();
        }
    }

    private static int getAttackRateBonus() {
        int value = 0;
        int count = party[memberCursor].equipment.count;

        for (int i = 0; i < count; ++i) {
            if (party[memberCursor].equipment.items[i] != null) {
                value += party[memberCursor].equipment.items[i].attackBonus;
            }
        }

        return value;
    }

    private static int getDefenseRateBonus() {
        int value = 0;
        int count = party[memberCursor].equipment.count;

        for (int i = 0; i < count; ++i) {
            if (party[memberCursor].equipment.items[i] != null) {
                value += party[memberCursor].equipment.items[i].defenseBonus;
            }
        }

        return value;
    }

    // Steps forward (direction 0) or backward through the party to the next active member
    private static int findNextActive(int direction, int index) {
        boolean found = false;

        while (!found) {
            if (direction == 0) {
                ++index;
                if (index >= party.length) {
                    index = 0;
                }
            } else {
                --index;
                if (index < 0) {
                    index = party.length - 1;
                }
            }

            if (party[index].inParty) {
                found = true;
            }
        }

        return index;
    }

    private void closeEquipmentList() {
        switchScreen(16, 4, null);
    }

    private void paintEquipmentList(Graphics graphics) {
        drawGameplay(graphics);
        panelSprite.animation.draw(graphics, panelSprite.frames, 120, 160, menuPage, false, false);
        int px = panelX;
        int py = panelY;
        int count = party[listMember].equipment.count;
        graphics.setColor(16777215);

        int i;
        for (i = 0; i < count; ++i) {
            graphics.setColor(3355443);
            Item item;
            if ((item = party[listMember].equipment.items[i]) != null && item.id != -1) {
                graphics.drawString(item.name, px + 47, py + 76 + i * 22, 20);
            }
        }

        Item item;
        if ((item = party[listMember].equipment.items[slotCursor]) != null && item.id != -1) {
            marqueeX -= 3;
            graphics.setClip(px + 6, 0, 164, GAME_HEIGHT);
            graphics.drawString(item.description, marqueeX, py + 163, 20);
            graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            if (marqueeX + font.stringWidth(item.description) < px + 6) {
                marqueeX = marqueeStartX;
            }
        }

        drawFrame(graphics, 0, getCachedImage(60), px + 5, py + 75 + slotCursor * 22, 0, 20, 10, 20);
    }

    private void handleEquipmentListInput() {
        if (isKeyPressed(64)) {
            closeEquipmentList();
            endInputFrame();
        } else {
            if (isKeyPressed(260)) {
                // Left and right wrap slotCursor within 0-3.
                --slotCursor;
                if (slotCursor < 0) {
                    slotCursor = 3;
                    return;
                }
            } else if (isKeyPressed(2056)) {
                ++slotCursor;
                if (slotCursor > 3) {
                    slotCursor = 0;
                    return;
                }
            } else if (isKeyPressed(513)) {
                listMember = findNextActive(1, listMember);
            } else if (isKeyPressed(1026)) {
                listMember = findNextActive(0, listMember);
            } else if (isKeyPressed(176)) {
                openEquipChoice();
            }
        }
    }

    private void openEquipChoice() {
        // Filters the inventory to the single item type stored in slotItemTypes for this member
        // and slot.
        showItemList(inventory.filterByTypes(new int[]{slotItemTypes[memberCursor][slotCursor]}), 3, 25);
        switchScreen(18, 4, null);
    }

    private void closeEquipChoice() {
        party[memberCursor].initialize(party[memberCursor].roleType, party[memberCursor].level);
        switchScreen(16, 4, null);
    }

    private void paintEquipChoice(Graphics graphics) {
        drawGameplay(graphics);
        panelSprite.animation.draw(graphics, panelSprite.frames, 120, 160, menuPage, false, false);
        graphics.setColor(13280340);
        graphics.fillRoundRect(originX + 15, originY + 52, 128, 101, 10, 10);
        graphics.setColor(3484169);
        String title = "0键卸除装备";
        graphics.drawString(title, (GAME_WIDTH - graphics.getFont().stringWidth(title)) / 2, originY + 32, 20);
        int px = panelX;
        int py = panelY;
        Item[] items = itemPage.items;
        int firstIndex = itemPage.firstVisible;
        int total = itemPage.count;
        int visibleCount = itemPage.visibleCount;
        int selectedSlot = itemPage.selectedIndex;
        graphics.setColor(3484169);
        if (visibleCount > 0) {
            for (int i = 0; i < visibleCount; ++i) {
                int itemIndex = firstIndex + i;
                if (itemIndex >= total) {
                    break;
                }

                int rowY = py + 70 + i * 22;
                int textY = rowY + (22 - lineHeight + 3) / 4;
                if (selectedSlot == itemIndex) {
                    graphics.setColor(10975288);
                    graphics.fillRect(px + 15, rowY, 128, 20);
                    drawFrame(graphics, 0, getCachedImage(24), px + 14, rowY, 2, 20, 12, 15);
                    graphics.setColor(3484169);
                    graphics.setClip(px + 10, 0, 140, GAME_HEIGHT);
                    graphics.drawString(selectedDescription, marqueeX, py + 163, 20);
                    graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    marqueeX -= 3;
                    if (marqueeX + font.stringWidth(selectedDescription) < px + 6) {
                        marqueeX = marqueeStartX;
                    }
                }

                drawOutlinedText(graphics, items[itemIndex].name, px + 65, textY);
                drawTextRight(graphics, getCachedImage(58), "" + items[itemIndex].quantity, px + 125, rowY + 5, 7, 0);
            }

            if (total > visibleCount) {
                if (itemPage.firstVisible > 0) {
                    drawFrame(graphics, 0, getCachedImage(9), px + 130, py + 66, 0, 20, 9, 12);
                }

                if (itemPage.firstVisible + itemPage.visibleCount < itemPage.count) {
                    drawFrame(graphics, 0, getCachedImage(9), px + 130, py + 124, 3, 20, 9, 12);
                }
            }
        }

        paintFrame(graphics, 13, 45, 155, true, true);
        graphics.drawImage(getCachedImage(63), 0, 294, 20);
        graphics.drawImage(getCachedImage(2), 180, 294, 20);
    }



    private void handleEquipChoiceInput() {
        if (isKeyPressed(64)) {
            // 返回
            closeEquipChoice();
            endInputFrame();
            return;
        }
        if (isKeyPressed(65536)) {
            // 卸下装备
            Item weapon = party[memberCursor].equipment.items[slotCursor];
            if (weapon != null && weapon.id != -1) {
                inventory.add(weapon);
            }
            party[memberCursor].equipment.items[slotCursor] = null;
            closeEquipChoice();
            endInputFrame();
        } else if (!itemPage.isEmpty()) {
            if (itemPage.selectionChanged()) {
                updateSelectedDescription();
                return;
            }
            if (isKeyPressed(176) && useItem(itemPage.getSelected(), memberCursor)) {
                // Calling initialize again with the same hero and level recomputes stats after the item
                // takes effect.
                party[memberCursor].initialize(party[memberCursor].roleType, party[memberCursor].level);
                closeEquipChoice();
                endInputFrame();
            }
        }
    }
    private void openSkillList() {
        switchScreen(19, 4, null);
    }

    private void closeSkillList() {
        switchScreen(12, 4, null);
    }

    private void drawSkillList(Graphics graphics) {
        drawGameplay(graphics);
        panelSprite.animation.draw(graphics, panelSprite.frames, GAME_WIDTH / 2, GAME_HEIGHT / 2, menuPage, false, false);
        usableSkillIds = getUsableSkillIds(party[skillMember], skillMember);
        graphics.setColor(13280340);
        graphics.fillRoundRect(originX + 15, originY + 52, 128, 101, 10, 10);
        paintFrame(graphics, 13, 44, 155, true, true);
        graphics.setColor(3484169);
        // Only the window from skillTop to skillTop + skillRows is drawn, with rows 22 px
        // apart.
        for (int i = skillTop; i < skillTop + skillRows && i < usableSkillIds.length; i++) {
            Skill s = skillTable[usableSkillIds[i]];
            if (i == skillCursor) {
                graphics.setColor(10975288);
                graphics.fillRect(originX + 15, originY + 60 + (i - skillTop) * 22, 128, 20);
                drawFrame(graphics, 0, getCachedImage(24), originX + 14, originY + 60 + (i - skillTop) * 22, 3, 20, 12, 15);
            }
            drawOutlinedText(graphics, s.name, originX + 77, originY + 60 + (i - skillTop) * 22);
        }
        // This indexes usableSkillIds, so skillCursor must stay within the list.
        Skill s = skillTable[usableSkillIds[skillCursor]];
        if (s != null && s.descMode > 0) {
            // The marquee moves 3 px per frame, clipped to a 140 px strip. It restarts at
            // marqueeStartX once the text's right end passes originX + 6.
            marqueeX -= 3;
            graphics.setColor(3484169);
            graphics.setClip(originX + 10, 0, 140, GAME_HEIGHT);
            graphics.drawString(s.description, marqueeX, originY + 163, 20);
            graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            if (marqueeX + font.stringWidth(s.description) < originX + 6) {
                marqueeX = marqueeStartX;
            }
        }
        if (skillTop > 0) {
            drawFrame(graphics, 0, getCachedImage(9), originX + 130, originY + 58, 0, 20, 9, 12);
        }
        if (skillTop + skillRows < usableSkillIds.length) {
            drawFrame(graphics, 0, getCachedImage(9), originX + 130, originY + 128, 3, 20, 9, 12);
        }
        graphics.drawImage(getCachedImage(63), 0, GAME_HEIGHT - 26, 20);
        graphics.drawImage(getCachedImage(2), GAME_WIDTH - 60, GAME_HEIGHT - 26, 20);
    }

    private void updateSkillList() {
        if (isKeyPressed(64)) {
            // 返回
            closeSkillList();
            endInputFrame();
            return;
        }
        if (isKeyPressed(260)) {
            // 向上
            if (skillCursor > 0) {
                skillCursor--;
                if (skillCursor < skillTop) {
                    skillTop--;
                }
            } else {
                // Wrapping up jumps to the last skill and scrolls so it sits on the bottom row.
                // With 7 skills and skillRows 4, the cursor goes to 6 and the top to 3. The top
                // is clamped to 0 when the list is shorter than the window.
                skillCursor = usableSkillIds.length - 1;
                skillTop = usableSkillIds.length - skillRows;
                if (skillTop < 0) {
                    skillTop = 0;
                }
            }
            marqueeX = marqueeStartX;
        } else if (isKeyPressed(2056)) {
            // 向下
            if (skillCursor < usableSkillIds.length - 1) {
                skillCursor++;
                if (skillCursor > skillTop + skillRows - 1) {
                    skillTop++;
                }
            } else {
                skillCursor = 0;
                skillTop = 0;
            }
            marqueeX = marqueeStartX;
        } else if (isKeyPressed(176)) {
            // 使用
            Skill s = getSkill(skillMember, skillCursor);
            if (s.usable == 1 && party[skillMember].hp > 0) {
                beginSkill(s);
            } else {
                showSubtitle("无法使用");
            }
        }
    }

    public static int countUsableSkills(int heroIndex) {
        int count = 0;
        LevelRule lr;
        for (int i = 0, len = (lr = allMonsters[heroIndex]).skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && party[heroIndex].level >= skillTable[lr.skillIds[i]].requiredLevel) {
                count++;
            }
        }
        return count;
    }

    /**
     * Makes two passes, the first to count and the second to fill, so the result has exactly as
     * many entries as usable skills. The level check uses hero.level, while the skill slots come
     * from allMonsters[heroIndex].
     */
    public static int[] getUsableSkillIds(Hero hero, int heroIndex) {
        int count = 0;
        LevelRule lr;
        for (int i = 0, len = (lr = allMonsters[heroIndex]).skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && hero.level >= skillTable[lr.skillIds[i]].requiredLevel) {
                count++;
            }
        }
        int[] result;
        int j;
        int i;
        int len;
        for (result = new int[count], j = 0, i = 0, len = (lr = allMonsters[heroIndex]).skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && hero.level >= skillTable[lr.skillIds[i]].requiredLevel) {
                result[j] = lr.skillIds[i];
                j++;
            }
        }
        return result;
    }

    public static Skill getSkill(int heroIndex, int skillIndex) {
        LevelRule lr = allMonsters[heroIndex];
        int count = 0;
        int index = 0;
        for (int i = 0, len = lr.skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && party[heroIndex].level >= skillTable[lr.skillIds[i]].requiredLevel) {
                if (count == skillIndex) {
                    index = i;
                    break;
                }
                count++;
            }
        }
        return skillTable[lr.skillIds[index]];
    }

    private void beginSkill(Skill skill) {
        chosenSkill = skill;
        skillTarget = 0;
        skillUsed = false;
        switchScreen(23, 4, null);
    }

    private void closeSkillTarget() {
        switchScreen(19, 4, null);
    }

    private void drawSkillTarget(Graphics graphics) {
        drawSkillList(graphics);
        graphics.drawImage(getCachedImage(71), 55, 125, 20);
        graphics.setColor(3484169);
        graphics.drawString("选择人物", GAME_WIDTH - graphics.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(graphics, skillTarget, getCachedImage(53), 102, 160, 0, 20, 36, 11);
        drawFrame(graphics, 0, getCachedImage(24), 75, 160, 0, 20, 12, 15);
        drawFrame(graphics, 0, getCachedImage(24), 153, 160, 3, 20, 12, 15);
        graphics.drawImage(getCachedImage(63), 0, GAME_HEIGHT - 26, 20);
        graphics.drawImage(getCachedImage(2), GAME_WIDTH - 60, GAME_HEIGHT - 26, 20);
    }

    private void updateSkillTarget() {
        if (skillUsed) {
            closeSkillTarget();
        } else {
            boolean valid = false;
            if (isKeyPressed(513)) {
                while (!valid) {
                    if (--skillTarget < 0) {
                        skillTarget = party.length - 1;
                    }
                    if (party[skillTarget].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(1026)) {
                while (!valid) {
                    if (++skillTarget > party.length - 1) {
                        skillTarget = 0;
                    }
                    if (party[skillTarget].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(176)) {
                if (applySkill(chosenSkill, skillTarget)) {
                    // MP comes from skillMember, the member casting, whose MP applySkill checked.
                    party[skillMember].changeMp(-chosenSkill.mpCost);
                    // The next frame sees skillUsed set and closes the screen.
                    skillUsed = true;
                    showSubtitle(new StringBuffer().append("使用技能").append(chosenSkill.name).toString());
                } else {
                    showSubtitle("无法使用");
                }
            } else if (isKeyPressed(64)) {
                closeSkillTarget();
                endInputFrame();
            }
        }
    }

    /**
     * Checking and applying happen together. The heal is done here, and the caller deducts MP only
     * when this returns true. target is the party index of the member healed.
     */
    private static boolean applySkill(Skill skill, int target) {
        if (party[skillMember].mp >= skill.mpCost) {
            if (skill.targetAll != 0) {
                for (int i = 0; i < party.length; i++) {
                    if (party[i].inParty) {
                        party[i].addHp(skill.power);
                    }
                }
            } else if (skill.reviveMode == 1) {
                party[target].addHp(skill.power + party[target].level * 11);
            } else {
                if (party[target].hp > 0) {
                    party[target].addHp(skill.power + party[target].level * 11);
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void closeGrid() {
        switchScreen(12, 4, null);
    }

    private void drawGrid(Graphics graphics) {
        drawGameplay(graphics);
        panelSprite.animation.draw(graphics, panelSprite.frames, GAME_WIDTH / 2, GAME_HEIGHT / 2, menuPage, false, false);
        graphics.setColor(10975288);
        for (int i = 0; i < 3; i++) {
            graphics.drawRoundRect(originX + 28 + i * (gridCellWidth + 25), originY + 66, gridCellWidth, gridCellHeight, 10, 10);
            graphics.fillRoundRect(originX + 28 + i * (gridCellWidth + 25), originY + 66, gridCellWidth, gridCellHeight, 10, 10);
        }
        graphics.setColor(10975288);
        graphics.fillRoundRect(originX + 15, originY + 99, gridCellWidth * 7 + cellGap * 8, gridCellHeight * 3 + cellGap * 4, 10, 10);
        graphics.setColor(13280340);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 3; j++) {
                graphics.fillRoundRect(originX + 17 + i * (gridCellWidth + cellGap), originY + 101 + j * (gridCellHeight + cellGap), gridCellWidth, gridCellHeight, 10, 10);
                graphics.drawRoundRect(originX + 17 + i * (gridCellWidth + cellGap), originY + 101 + j * (gridCellHeight + cellGap), gridCellWidth - 1, gridCellHeight - 1, 10, 10);
            }
        }
        paintFrame(graphics, 13, 0, 53, false, true);
        paintFrame(graphics, 13, 91, 157, true, true);
        graphics.drawImage(getCachedImage(63), 0, GAME_HEIGHT - 26, 20);
        graphics.drawImage(getCachedImage(2), GAME_WIDTH - 60, GAME_HEIGHT - 26, 20);
    }

    private void handleGridInput() {
        if (isKeyPressed(64)) {
            // 返回
            closeGrid();
            endInputFrame();
        } else if (isKeyPressed(1026)) {
            // 此界面不处理该按键
        } else if (isKeyPressed(513)) {
            // 此界面不处理该按键
        } else if (!itemPage.isEmpty()) {
            if (itemPage.selectionChanged()) {
                updateSelectedDescription();
            }
        }
    }

    private void closeItemList() {
        switchScreen(12, 4, null);
    }

    private void drawItemList(Graphics graphics) {
        drawGameplay(graphics);
        panelSprite.animation.draw(graphics, panelSprite.frames, GAME_WIDTH / 2, GAME_HEIGHT / 2, menuPage, false, false);
        graphics.setColor(13280340);
        graphics.fillRoundRect(originX + 15, originY + 39, 128, 94, 10, 10);
        paintFrame(graphics, 13, 32, 135, true, true);
        int startX = panelX;
        int startY = panelY;
        int extraY = 0;
        Item[] localItems = itemPage.items;
        int offset = itemPage.firstVisible;
        int count = itemPage.count;
        int rows = itemPage.visibleCount;
        int selected = itemPage.selectedIndex;
        graphics.setColor(3355443);
        if (rows > 0) {
            for (int i = 0; i < rows && offset + i < count; i++) {
                int rowY = startY + 45 + (i * 22) + extraY;
                // Centres text in a 22 px row. With lineHeight 15, the text sits 2 px down.
                graphics.drawString(localItems[offset + i].name, startX + 65, rowY + (22 - lineHeight + 3) / 4, 20);
                if (selected == offset + i) {
                    drawFrame(graphics, 0, getCachedImage(24), startX + 40, rowY, 3, 20, 12, 15);
                    graphics.setClip(startX + 10, 0, 140, GAME_HEIGHT);
                    graphics.drawString(selectedDescription, marqueeX, startY + 143, 20);
                    graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    // The same marquee rule as the skill list, driven by selectedDescription.
                    marqueeX -= 3;
                    if (marqueeX + font.stringWidth(selectedDescription) < startX + 6) {
                        marqueeX = marqueeStartX;
                    }
                }
            }
            if (count > rows) {
                if (itemPage.firstVisible > 0) {
                    drawFrame(graphics, 0, getCachedImage(9), startX + 122, startY + 46, 0, 20, 9, 12);
                }
                if (itemPage.firstVisible + itemPage.visibleCount < itemPage.count) {
                    drawFrame(graphics, 0, getCachedImage(9), startX + 122, startY + 118, 3, 20, 9, 12);
                }
            }
        }
        drawText(graphics, getCachedImage(57), zeroPad(gold), originX + 109, originY + 170, 5, 0);
    }

    private void updateItemList() {
        if (isKeyPressed(64)) {
            // 返回
            closeItemList();
            endInputFrame();
        } else {
            if (isKeyPressed(1026)) {
                if (itemGroup < itemGroups.length - 1) {
                    itemGroup++;
                    showItemList(inventory.filterByTypes(itemGroups[itemGroup]), 4, 25);
                }
            } else if (isKeyPressed(513)) {
                if (itemGroup > 0) {
                    itemGroup--;
                    showItemList(inventory.filterByTypes(itemGroups[itemGroup]), 4, 25);
                }
            } else if (!itemPage.isEmpty()) {
                if (itemPage.selectionChanged()) {
                    updateSelectedDescription();
                    return;
                }
                if (isKeyPressed(176)) {
                    // 使用
                    if (itemPage.getSelected().type != 6 && itemPage.getSelected().type != 7) {
                        showSubtitle("无法使用");
                    } else {
                        beginItem(itemPage.getSelected());
                    }
                }
            }
        }
    }

    private void beginItem(Item item) {
        chosenItem = item;
        itemTarget = 0;
        itemUsed = false;
        switchScreen(22, 4, null);
    }

    private void closeItemTarget() {
        switchScreen(12, 4, null);
    }

    private static void drawItemTarget(Graphics graphics) {
        graphics.drawImage(getCachedImage(71), 55, 125, 20);
        graphics.setColor(3484169);
        graphics.drawString("选择人物", GAME_WIDTH - graphics.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(graphics, itemTarget, getCachedImage(53), 102, 160, 0, 20, 36, 11);
        drawFrame(graphics, 0, getCachedImage(24), 75, 160, 0, 20, 12, 15);
        drawFrame(graphics, 0, getCachedImage(24), 153, 160, 3, 20, 12, 15);
        graphics.drawImage(getCachedImage(63), 0, GAME_HEIGHT - 26, 20);
        graphics.drawImage(getCachedImage(2), GAME_WIDTH - 60, GAME_HEIGHT - 26, 20);
    }

    private void updateItemTarget() {
        if (itemUsed) {
            closeItemTarget();
        } else {
            boolean valid = false;
            if (isKeyPressed(513)) {
                while (!valid) {
                    if (--itemTarget < 0) {
                        itemTarget = party.length - 1;
                    }
                    if (party[itemTarget].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(1026)) {
                while (!valid) {
                    if (++itemTarget > party.length - 1) {
                        itemTarget = 0;
                    }
                    if (party[itemTarget].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(176)) {
                if (useItem(chosenItem, itemTarget)) {
                    itemUsed = true;
                    showSubtitle(new StringBuffer().append("使用").append(chosenItem.name).toString());
                }
            } else if (isKeyPressed(64)) {
                closeItemTarget();
                endInputFrame();
            }
        }
    }

    private void closeQuest() {
        dialogOpen = false;
        switchScreen(10, 2, null);
    }

    private void drawQuest(Graphics graphics) {
        drawGameplay(graphics);
        graphics.setColor(3355443);
        // The quest text, wrapped to 130 pixels when the screen opened.
        for (int i = 0; i < questLines.length; ++i) {
            graphics.drawString(questLines[i], 55, 120 + i * questLineGap, 20);
        }
    }

    private void updateQuest() {
        if (isKeyPressed(64)) {
            closeQuest();
            endInputFrame();
        }
    }

    private void drawSplash(Graphics graphics) {
        splashFrame++;
        if (splashFrame > 65) {
            switchScreen(2, 6, null);
        } else {
            fillScreen(graphics, 16777215);
            if (splashFrame < 45) {
                graphics.drawImage(getCachedImage(50), GAME_WIDTH / 2, GAME_HEIGHT / 2, 3);
            } else if (splashFrame < 65) {
                graphics.drawImage(getCachedImage(61), GAME_WIDTH / 2, GAME_HEIGHT / 2, 3);
            }
        }
    }

    public final void run() {
        // The loop ends when stopped becomes true.
        while (!this.stopped) {
            try {
                updateKeyState();
                if (this.loading) {
                    updateLoading();
                } else {
                    handleInput();
                    repaint();
                    serviceRepaints();
                    sleepFrame(50);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        stopSound(currentSound, true);
        this.game.exitApp();
    }

    private static void sleepFrame(int delay) {
        long startTime = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - startTime < delay);
    }

    // commandPending 为真时执行指令的起始动作，否则检查指令是否完成并推进脚本
    private static void pollScriptCommand(short[] command) {
        if (showBanner) {
            return;
        }
        switch (command[0]) {
            // Mode 0 opens a dialog, mode 1 a subtitle and mode 2 a message. Each mode waits on
            // its own done flag: dialogDone, bannerDone or messageDone.
            case 9: {
                short mode = command[4];
                if (commandPending) {
                    switch (mode) {
                        case 0:
                            showDialog(readString(command[1]), readString(command[2]), command[3], command[5]);
                            break;
                        case 1:
                            showSubtitle(readString(command[2]));
                            break;
                        case 2:
                            showMessage(readString(command[2]));
                            break;
                        default:
                            break;
                    }
                    commandPending = false;
                    return;
                }
                switch (mode) {
                    case 0:
                        if (dialogDone) {
                            hideDialog();
                            advanceScript();
                            return;
                        }
                        break;
                    case 1:
                        if (bannerDone) {
                            advanceScript();
                            return;
                        }
                        break;
                    case 2:
                        if (messageDone) {
                            hideMessage();
                            advanceScript();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 10:
                if (isKeyPressed(1 << command[1])) {
                    advanceScript();
                    return;
                }
                break;
            case 11:
                if (commandPending) {
                    startFlash(command[1]);
                    commandPending = false;
                    return;
                }
                if (flashDone) {
                    advanceScript();
                    return;
                }
                break;
            case 12:
                if (commandPending) {
                    setCameraTarget(getSprite(command[1]), command[2] == 1);
                    commandPending = false;
                    return;
                }
                if (cameraArrived) {
                    advanceScript();
                    return;
                }
                break;
            case 13: {
                short mode = command[1];
                if (commandPending) {
                    switch (mode) {
                        case 0:
                            startWipe(command[2]);
                            break;
                        case 1:
                            startShake(command[2]);
                            break;
                        default:
                            break;
                    }
                    commandPending = false;
                    return;
                }
                switch (mode) {
                    case 0:
                        if (wipeDone) {
                            stopWipe();
                            advanceScript();
                            return;
                        }
                        break;
                    case 1:
                        if (shakeDone) {
                            stopShake();
                            advanceScript();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
                if (acceptQuest(command[1], command[2], command[3])) {
                    advanceScript();
                    return;
                }
                break;
            case 15:
                if (finishQuest(command[1])) {
                    advanceScript();
                    return;
                }
                break;
            case 16:
                if (addItemWithNotice(command[1], true)) {
                    updateTaskProgress();
                    advanceScript();
                    return;
                }
                break;
            case 17:
                if (takeItem(command[1])) {
                    advanceScript();
                    return;
                }
                break;
            case 18:
                if (commandPending) {
                    openShop(command[1], command[2], command[3]);
                    commandPending = false;
                    return;
                }
                if (shopClosed) {
                    advanceScript();
                    return;
                }
                break;
            case 19:
                // This command never calls advanceScript, so the script stays on it.
                return;
            case 20:
                // advanceScript runs before the fields are read. The command array is still held
                // locally, so its values stay usable.
                advanceScript();
                enterArea(command[1], command[2], command[3]);
                return;
            case 21: {
                short actorId = command[1];
                if (command[2] == 0) {
                    // stopCurrentSound runs in both branches. The actor state becomes -1 only when
                    // command[2] is 0.
                    stopCurrentSound();
                    playSound(actorId, -1);
                } else {
                    stopCurrentSound();
                }
                advanceScript();
                return;
            }
            case 22:
                advanceScript();
                entryX = -1;
                entryY = -1;
                baseXs = new int[actorCount];
                baseYs = new int[actorCount];
                for (int i = 0; i < actorCount; i++) {
                    baseXs[i] = sprites[i].worldX;
                    baseYs[i] = sprites[i].worldY;
                }
                levelId = command[1];
                battleKind = command[2];
                if (battleKind != 0) {
                    // command[3] gives the number of monster ids, which follow from command[4]. For
                    // example, 2 ids come from command[4] and command[5].
                    battleMonsterIds = new int[command[3]];
                    for (int i = 0; i < battleMonsterIds.length; i++) {
                        battleMonsterIds[i] = command[4 + i];
                    }
                } else {
                    // A battleKind of 0 reads no monster ids and sets flag 16 on the actor the
                    // player met last instead.
                    Actor.player.lastMet.setFlag(16, true);
                }
                Main.canvas.switchScreen(29, 7, null);
                return;
            case 23:
                levelRange = new int[2];
                levelRange[0] = command[1];
                levelRange[1] = command[2];
                advanceScript();
                return;
            case 24: {
                Actor actor;
                (actor = getSprite(command[1])).setFlag(8, command[2] != 0);
                actor.setFlag(128, command[2] != 0);
                actor.setFlag(16, command[3] == 0);
                advanceScript();
                return;
            }
            case 25:
                if (Actor.player != null && entryX == -1 && entryY == -1) {
                    Actor.player.worldX = command[1];
                    Actor.player.worldY = command[2];
                    Actor.player.groundY = Actor.player.worldY;
                }
                advanceScript();
                return;
            case 26:
                setInParty(command[1], command[2] == 0);
                advanceScript();
                return;
            case 27: {
                short heroIndex = command[1];
                // heroLevels is updated before initialize, which reads it. After that, stats are
                // recomputed and then fully restored.
                heroLevels[heroIndex] = command[2];
                party[heroIndex].initialize(heroIndex, heroLevels[heroIndex]);
                party[heroIndex].recalculateStats();
                party[heroIndex].restoreStatus();
                advanceScript();
                return;
            }
            case 28:
                if (commandPending) {
                    showSavePrompt();
                    commandPending = false;
                    return;
                }
                if (!savePromptShown) {
                    advanceScript();
                    return;
                }
                break;
            case 29:
                advanceScript();
                Main.canvas.switchScreen(14, 7, null);
                break;
            default:
                break;
        }
    }

    // 解析脚本数据，返回读取结束后的位置
    private static int parseScripts(int start) {
        if (start == 0) {
            return start + 1;
        }

        int currentPos = start;
        scriptCount = readByte(sceneData, currentPos);
        currentPos++;
        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];

        for (int i = 0; i < scripts.length; i++) {
            scriptIds[i] = readShort(sceneData, currentPos);
            currentPos += 2;

            short commandCount = readShort(sceneData, currentPos);
            currentPos += 2;
            scripts[i] = new short[commandCount][];

            for (int j = 0; j < commandCount; j++) {
                byte opcode = readByte(sceneData, currentPos);
                currentPos++;
                int commandLength = readByte(sceneData, currentPos) + 1;
                currentPos++;
                scripts[i][j] = new short[commandLength];
                scripts[i][j][0] = opcode;

                for (int k = 1; k < commandLength; k++) {
                    scripts[i][j][k] = readShort(sceneData, currentPos);
                    currentPos += 2;
                }
            }
        }

        return currentPos;
    }

    public static void startScript(int scriptId) {
        scriptRunning = true;
        scriptIndex = scriptId;
        scriptStep = 0;
        commandPending = true;
    }

    private static void stopScript() {
        scriptRunning = false;
        scriptStep = -1;
        scriptIndex = -1;
        commandPending = false;
    }

    public static void runCurrentScript() {
        if (!scriptRunning) {
            return;
        }

        // scriptIndex selects the event and scriptStep the command within it. startScript resets
        // scriptStep to 0.
        executeScriptCommand(scripts[scriptIndex][scriptStep]);
    }





   // Executes one script command; the first element is the opcode
   private static void executeScriptCommand(short[] command) {
      short operand;
      short index;

      switch(command[0]) {
         case -1:
            advanceScript();
            return;
         case 0:
            index = command[1];
            operand = command[2];
            switch(command[3]) {
               case 0:
                  scriptVars[index] = computeValue(scriptVars[index], operand, command[4]);
                  break;
               case 1:
                  scriptVars[index] = computeValue(scriptVars[index], operand, scriptVars[command[5]]);
                  break;
               default:
                  break;
            }
            advanceScript();
            return;
         case 1:
            boolean result = false;
            index = command[1];
            operand = command[2];
            switch(command[3]) {
               case 0:
                  result = compareValues(scriptVars[index], operand, command[4]);
                  break;
               case 1:
                  result = compareValues(scriptVars[index], operand, scriptVars[command[5]]);
                  break;
               default:
                  break;
            }
            // a failed condition jumps to the target stored in the last element
            if (!result) {
               // Jump targets are stored one position early: advanceScript increments scriptStep
               // before running, so a target of 4 resumes at command 5. Cases 2, 5 and 6 follow
               // the same rule.
               scriptStep = command[command.length - 1];
            }

            advanceScript();
            return;
         case 2:
            scriptStep = command[1];
            advanceScript();
            return;
         case 3:
            advanceScript();
            return;
         case 4:
            advanceScript();
            return;
         case 5:
            scriptStep = command[1];
            advanceScript();
            return;
         case 6:
            scriptStep = command[1];
            advanceScript();
            return;
         case 7:
            stopScript();
            return;
         case 8:
            Actor actor;
            (actor = getSprite(scriptIndex)).setAction(command[1]);
            break;
         default:
            pollScriptCommand(command);
            return;
      }

   }

   private static void advanceScript() {
      commandPending = true;
      ++scriptStep;
      if (scriptStep < scripts[scriptIndex].length - 1) {
         executeScriptCommand(scripts[scriptIndex][scriptStep]);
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
            result = value + operand;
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

      if (result > 32767) {
         throw new NumberFormatException("数据溢出");
      } else {
         return (short)result;
      }
   }

   public final void hideNotify() {
      hidden = true;
      this.paused = true;
      stopSound(currentSound, false);
   }

   public final void showNotify() {
      hidden = false;
   }

   /**
    * The flag bits mean: 1 shows the loading screen, 2 leaves the state of the previous screen, 4
    * enters the state for screen, 8 stops the sound now, and 16 replays currentSound when done.
    * screen becomes screenId once the loading finishes.
    */
   public final void switchScreen(int screen, int flags, Object[] args) {
      endInputFrame();
      this.switchFlags = flags;
      if ((flags & 8) != 0) {
         stopCurrentSound();
      }

      splashFrame = 0;
      this.nextScreen = screen;
      this.lastScreen = this.screenId;
      this.showLoading = (flags & 1) != 0;
      this.startLoading();
   }

   private void startLoading() {
      this.loadStarted = false;
      this.loading = true;
      this.loadingProgress = 0;
      this.loadingStep = 1;
      if (this.showLoading) {
         // The loading images are fetched before the thread starts, so painting does not have to
         // load them.
         getCachedImage(54);
         getCachedImage(26);
         getCachedImage(27);
         getCachedImage(28);
         getCachedImage(29);
         getCachedImage(32);
         loadingTip = wrapText(loadingTips[randomInRange(0, 0, loadingTips.length)], font, 220, '\u005e');
         (new Thread() {
            private final GameCanvas canvas;

            {
               this.canvas = GameCanvas.this;
            }

            public final void run() {
               // The loop ends only when loadingProgress equals 255 exactly, so the clamp below is
               // what stops it. updateLoading sets 253, and the next step of at least 1 overshoots
               // and is clamped to 255.
               while(this.canvas.loadingProgress != 255) {
                  this.canvas.loadingProgress += this.canvas.loadingStep;
                  if (this.canvas.loadStarted) {
                     if (this.canvas.showLoading) {
                        this.canvas.loadingStep += 8;
                        if (this.canvas.loadingStep > 10) {
                           this.canvas.loadingStep = 10;
                        }
                     } else {
                        this.canvas.loadingProgress = 255;
                     }
                  }

                  // hold at 80% until loading has started
                  while(this.canvas.loadingProgress * 100 / 255 > 80 && !this.canvas.loadStarted) {
                     // With integer division the hold starts at loadingProgress 207, since
                     // 207*100/255 = 81. The thread spins here until updateLoading sets
                     // loadStarted.
                     Thread.yield();
                  }

                  if (this.canvas.loadingProgress > 255) {
                     this.canvas.loadingProgress = 255;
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

   private void unloadLoadingImages() {
      clearCachedImage(26);
      clearCachedImage(27);
      clearCachedImage(28);
      clearCachedImage(29);
      clearCachedImage(32);
   }

   private void updateLoading() {
      // The screen state changes run once per switch, guarded by loadStarted, while the loading
      // screen keeps animating.
      if (!this.loadStarted) {
         if ((this.switchFlags & 2) != 0) {
            this.leaveScreen(this.lastScreen);
         }

         if ((this.switchFlags & 4) != 0) {
            this.enterScreen(this.nextScreen);
         }

         this.loadingProgress = 253;
         this.loadStarted = true;
      }

      // This reads as (loadStarted && loadingProgress >= 255) || !showLoading, so without a loading
      // screen the switch completes on the first update.
      if (this.loadStarted && this.loadingProgress >= 255 || !this.showLoading) {
         this.loading = false;
         endInputFrame();
         this.screenId = this.nextScreen;
         resetFlash();
         this.unloadLoadingImages();
         if ((this.switchFlags & 16) != 0) {
            playSound(currentSound, currentLoops);
         }
      }

   }

   private void drawLoading(Graphics graphics) {
      if (this.showLoading) {
         fillScreen(graphics, 0);
         graphics.drawImage(getCachedImage(54), 0, 0, 20);
         // loadingProgress*176/255 maps 0..255 onto 0..176, so the pieces appear at progress 1, 6,
         // 12, 18, 27 and 74.
         if (this.loadingProgress * 176 / 255 > 0) {
            graphics.drawImage(getCachedImage(26), 114, 122, 20);
         }

         if (this.loadingProgress * 176 / 255 > 3) {
            graphics.drawImage(getCachedImage(27), 93, 69, 20);
            graphics.setColor(8936994);
            graphics.fillArc(155, 252, 8, 8, 0, 360);
         }

         if (this.loadingProgress * 176 / 255 > 8) {
            graphics.drawImage(getCachedImage(28), 127, 88, 20);
         }

         if (this.loadingProgress * 176 / 255 > 12) {
            graphics.drawImage(getCachedImage(29), 122, 133, 20);
            graphics.setColor(8936994);
            graphics.fillArc(170, 252, 8, 8, 0, 360);
         }

         if (this.loadingProgress * 176 / 255 > 18) {
            drawFrame(graphics, 0, getCachedImage(29), 70, 133, 2, 20, 48, 52);
         }

         if (this.loadingProgress * 176 / 255 > 50) {
            drawFrame(graphics, 0, getCachedImage(28), 61, 88, 2, 20, 52, 52);
            graphics.setColor(8936994);
            graphics.fillArc(185, 252, 8, 8, 0, 360);
         }

         graphics.drawImage(getCachedImage(32), 89, 245, 20);
         // The tip picked when the loading began.
         for (int line = 0; line < loadingTip.length; ++line) {
            drawOutlinedText(graphics, loadingTip[line], 120, 270 + line * lineHeight);
         }
      }
   }

   private static void setCredits(String text, boolean background, boolean flag, Image image) {
      creditLines = wrapText(text, font, GAME_WIDTH, '\u005e');
      creditScroll = GAME_HEIGHT;
      creditsBackground = background;
      creditsImage = image;
   }

   private static void scrollCredits() {
      creditScroll -= 2;
      if (creditScroll < -(creditLines.length * font.getHeight())) {
         creditScroll = GAME_HEIGHT;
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
         graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
      }

      if (creditsImage != null) {
         graphics.drawImage(creditsImage, 120, 160, 3);
      }

      for(int line = 0; line < creditLines.length; ++line) {
         drawOutlinedText(graphics, creditLines[line], 120, line * lineHeight + creditScroll);
      }

   }

   private static void showDialog(String name, String text, int portrait, int direction) {
      advanceTicks = 0;
      advanceRequested = false;
      dialogBackground = getCachedImage(8);
      dialogActive = true;
      dialogDone = false;
      dialogTitle = name;
      dialogPortrait = portrait;
      portraitDirection = direction;
      if (portrait != 0) {
         portraitSprite = createSprite(portrait + 44 - 1, 0, false);
      }

      chatLines = new String[2];
      dialogChars = new char[2][];
      dialogStart = 0;
      dialogEnd = 0;
      dialogLastPage = false;
      splitDialogText(text);
      nextDialogPage();
      endInputFrame();
   }

   private static void hideDialog() {
      dialogActive = false;
      dialogDone = true;
      dialogTitle = null;
      dialogBackground = null;
      chatLines = null;
      dialogChars = null;
   }

   private void drawDialog(Graphics graphics) {
      if (dialogActive) {
         graphics.drawImage(dialogBackground, 0, 241, 20);
         this.panelSprite.animation.draw(graphics, this.panelSprite.frames, 120, 295, 8, false, false);
         if (dialogPortrait != 0) {
            portraitSprite.animation.draw(graphics, portraitSprite.frames, dialogX + 23, 310, portraitDirection, false, false);
         }

         graphics.setColor(16777215);
         graphics.drawString(dialogTitle, 12, 246, 0);
         if (advanceRequested) {
            ++advanceTicks;
            if (advanceTicks > 3) {
               textColor = 5591365;
            }
         } else {
            textColor = 16777215;
         }

         int index = 0;

         while(true) {
            if (index >= dialogShown) {
               if (dialogPauseTimer++ > dialogPauseLimit && dialogShown < dialogChars[0].length) {
                  dialogShown = dialogChars[0].length;
                  dialogPauseTimer = 0;
               }

               // The first press reveals the rest of the page, and the next press turns the page
               // or, on the last page, marks the dialog done. Acting only after advanceTicks passes
               // 4 frames gives a short delay after each press.
               if (advanceRequested && advanceTicks > 4) {
                  if (dialogShown < dialogChars[0].length) {
                     dialogShown = dialogChars[0].length;
                  } else if (dialogLastPage) {
                     dialogDone = true;
                  } else {
                     advanceRequested = false;
                     advanceTicks = 0;
                     nextDialogPage();
                  }
               }
               break;
            }

            // '&' marks a highlighted character stored in the second row
            char ch = dialogChars[0][index];
            if (dialogPortrait == 0) {
               if (ch == '&') {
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

   private static void nextDialogPage() {
      dialogShown = 0;
      dialogChars[0] = new char[dialogCharsPerLine * 2];
      dialogStart = dialogEnd;
      dialogEnd += dialogChars[0].length;
      if (dialogEnd >= chatLines[0].length()) {
         dialogEnd = chatLines[0].length();
         dialogLastPage = true;
      }

      dialogChars[0] = chatLines[0].substring(dialogStart, dialogEnd).toCharArray();
      dialogChars[1] = chatLines[1].substring(dialogStart, dialogEnd).toCharArray();
   }

   private static void drawChar(Graphics graphics, char ch, int x, int y, int color) {
      graphics.setColor(color);
      graphics.drawChar(ch, x, y, 20);
   }

   private static void showSubtitle(String text) {
      bannerImage = getCachedImage(62);
      bannerY = 0;
      bannerText = text;
      bannerLines = wrapText(text, font, 216, '\u005e');
      showBanner = true;
      bannerDone = false;
      bannerTicks = 0;
      bannerTextX = GAME_WIDTH - charWidth * text.length() >> 1;
      bannerTextChars = font.stringWidth(text) / charWidth;
      endInputFrame();
   }

   private static void hideSubtitle() {
      showBanner = false;
      bannerText = null;
      bannerLines = null;
      bannerDone = true;
      bannerTicks = 0;
      bannerImage = null;
   }

   private static void drawSubtitle(Graphics graphics) {
      if (120 + bannerY > 0) {
         bannerY -= 16;
      }

      graphics.setClip(120 + bannerY, 139, -bannerY * 2, 42);
      graphics.drawImage(bannerImage, 0, 139, 20);
      graphics.setColor(16777215);
      if (120 + bannerY <= 0) {
         if (bannerTextChars > 216 / charWidth) {
            for(int line = 0; line < 2; ++line) {
               graphics.drawString(bannerLines[line], 12, 141 + line * font.getHeight() + 2, 0);
            }
         } else {
            graphics.drawString(bannerText, bannerTextX, 141 + font.getHeight() / 2, 0);
         }
      }

      graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
   }

   private static void updateSubtitle() {
      if (isKeyPressed(144)) {
         endInputFrame();
         hideSubtitle();
      } else {
         if (bannerTicks++ > 35) {
            hideSubtitle();
         }

      }
   }

   private static void showMessage(String text) {
      messageLines = wrapText(text, font, 214, '\u005e');
      messageY = GAME_HEIGHT - messageLines.length * (lineHeight + 2) >> 1;
      messageHeight = messageLines.length * (lineHeight + 2);
      messageLineCount = messageLines.length;
      messageRevealed = 0;
      messageShown = true;
      messageDone = false;
      endInputFrame();
   }

   private static void hideMessage() {
      messageShown = false;
      messageDone = true;
      messageRevealed = 0;
      messageLines = null;
      messageY = 0;
   }

   private static void drawMessage(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
      graphics.setColor(16777215);
      graphics.setClip(0, messageY, GAME_WIDTH, messageRevealed);

      for(int line = 0; line < messageLineCount; ++line) {
         graphics.drawString(messageLines[line], 12, messageY + (lineHeight + 2) * line, 0);
      }

      graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
   }

   private static void updateMessage() {
      if (isKeyPressed(144)) {
         // messageRevealed is the revealed height, growing one pixel per frame. The first press
         // reveals everything, and the second press sets messageDone.
         if (messageRevealed < messageHeight) {
            messageRevealed = messageHeight;
         } else {
            messageDone = true;
         }

         endInputFrame();
      } else {
         if (messageRevealed < messageHeight) {
            ++messageRevealed;
         }

      }
   }

   private static void hidePopup() {
      if (fadeLevel >= 10) {
         fadeLevel = 0;
      }

      popupImage = null;
      popupTextY = 0;
      popupImageX = 0;
      popupImageY = 0;
      popupLines = null;
      popupShown = false;
   }

   private static void drawPopup(Graphics graphics) {
      fillScreen(graphics, 0);
      if (popupImage != null) {
         graphics.drawImage(popupImage, popupImageX, popupImageY, 20);
      }

      if (popupTextShown) {
         graphics.setColor(16777215);

         for(int line = 0; line < popupLines.length; ++line) {
            graphics.drawString(popupLines[line], 10, popupTextY + (lineHeight + 2) * line, 20);
         }
      }

      ++popupTicks;
      if (popupTicks > 60) {
         hidePopup();
      }

   }

   private static void updatePopup() {
      if (popupTicks > 20 && isKeyPressed(144)) {
         hidePopup();
      }

   }

   private static void showScrollingImage() {
      scrollingImageShown = true;
   }

   private static void hideScrollingImage() {
      scrollingImageShown = false;
      clearCachedImage(76);
   }

   private static void drawScrollingImage(Graphics graphics) {
      firstScrollX = firstScrollX > -146 ? (firstScrollX -= 2) : mapPixelWidth + 146;
      secondScrollX = secondScrollX < mapPixelWidth ? ++secondScrollX : -146;
      graphics.drawImage(getCachedImage(76), firstScrollX - cameraX, firstScrollY - cameraY, 20);
      drawFrame(graphics, 0, getCachedImage(76), secondScrollX - cameraX, secondScrollY - cameraY, 0, 20, 86, 40);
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
         int scale = Math.min(fadeLevel * 65536 / 10, 65536);
         if (!flashDone) {
            for(int row = 0; row < 15; ++row) {
               for(int col = 0; col < 20; ++col) {
                  int cellX = col * GAME_WIDTH / 20;
                  int cellY = row * GAME_HEIGHT / 15;
                  int cellWidth = (col + 1) * GAME_WIDTH / 20 - cellX;
                  int cellHeight = (row + 1) * GAME_HEIGHT / 15 - cellY;
                  int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
                  graphics.fillRect(cellX, cellY, cellWidth * cellScale / 65536, cellHeight * cellScale / 65536);
               }
            }
         } else if (flashType % 2 == 1) {
            graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
         }

      }
   }

   private static void startWipe(int frames) {
      wipeActive = true;
      wipeDone = false;
      wipeFrame = 0;
      wipeLength = frames;
   }

   private static void stopWipe() {
      wipeActive = false;
      wipeDone = true;
      wipeFrame = -1;
      wipeLength = -1;
   }

   private static void drawWipe(Graphics graphics) {
      if (wipeFrame % 2 == 0) {
         graphics.setColor(0);
      } else {
         graphics.setColor(16777215);
      }

      graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
      // Colors alternate starting with black. With frames 3, the fifth draw sets wipeDone.
      if (wipeFrame++ > wipeLength) {
         wipeDone = true;
      }

   }

   private static void startShake(int frames) {
      shaking = true;
      shakeDone = false;
      shakeStep = 0;
      shakeLength = frames;
   }

   private static void stopShake() {
      shaking = false;
      shakeDone = true;
      shakeStep = -1;
      shakeLength = -1;
   }

   private static void drawShake(Graphics graphics) {
      // shakeDx and shakeDy need at least four entries. Translation adds to the Graphics origin, so
      // the offset affects everything drawn after it in this frame.
      graphics.translate(shakeDx[shakeStep % 4], shakeDy[shakeStep % 4]);
      if (shakeStep++ > shakeLength) {
         shakeDone = true;
         graphics.translate(0, 0);
      }

   }

   private static boolean acceptQuest(int questIndex, int type, int target) {
      if (!allQuests[questIndex].accepted && !allQuests[questIndex].finished) {
         allQuests[questIndex].accepted = true;
         allQuests[questIndex].type = (byte)type;
         allQuests[questIndex].targetId = (short)target;
         currentQuest = questIndex;
         questTaken = true;
         if (type == Location.TYPE_COLLECT) {
            updateTaskProgress();
         }
      }

      return true;
   }

   private static boolean finishQuest(int questIndex) {
      if (allQuests[questIndex].accepted && !allQuests[questIndex].finished) {
         questTaken = false;
         currentQuest = -1;
         allQuests[questIndex].finished = true;
      }

      return true;
   }

   private static void enterArea(int area, int x, int y) {
      collectHiddenActors();
      currentArea = area;
      entryX = x;
      entryY = y;
      // Flags 7 request the loading screen plus leaving and entering the screen states, and keep
      // the current sound playing.
      Main.canvas.switchScreen(10, 7, null);
   }

   private static boolean equipItem(Item item, int slot) {
      if (party[memberCursor].level < item.requiredLevel) {
         showSubtitle(new StringBuffer().append("需要等级").append(item.requiredLevel).toString());
         return false;
      } else {
         Item previous;
         if ((previous = party[memberCursor].equipment.items[slot]) != null && previous.id != -1) {
            inventory.add(previous);
         }

         party[memberCursor].equipment.setSlot(item, slot);
         party[memberCursor].initialize(party[memberCursor].roleType, party[memberCursor].level);
         inventory.remove(item);
         return true;
      }
   }




	// ================================================================
	// Party / items
	// ================================================================

	private static boolean useItem(Item item, int member) {
		if (item.isEquipment()) {
			return equipItem(item, slotCursor);
		} else if (item.type == 6) {
			if (party[0].level < item.requiredLevel) {
				showSubtitle("需要等级" + item.requiredLevel);
				return false;
			}
			if (item.target == 0) {
				if (party[member].hp <= 0) {
					showSubtitle("无法使用");
					return false;
				}
				party[member].addHp(item.hp);
				party[member].changeMp(item.mp);
				inventory.remove(item);
			} else {
				for (int j = 0; j < party.length; j++) {
					if (party[j].inParty && party[j].hp > 0) {
						party[j].addHp(item.hp);
						party[j].changeMp(item.mp);
					}
				}
				inventory.remove(item);
			}
		} else if (item.type == 7) {
			if (party[member].hp > 0) {
				showSubtitle("无法使用");
				return false;
			}
			party[member].addHp(item.hp);
			party[member].changeMp(item.mp);
			inventory.remove(item);
		}
		getInstance().showItemList(inventory.filterByTypes(new int[]{ 6, 7, 8, 9, 10, 11 }), 5, 25);
		return true;
	}

	private static boolean addItemWithNotice(int id, boolean notify) {
		if (notify) {
			showSubtitle( "获得" + new Item(id).name);
		}
		return inventory.add(id);
	}

	// Removes one of the goods with this id from the inventory
	private static boolean takeItem(int id) {
		return inventory.remove(inventory.find(id));
	}

	public static void addGold(int amount) {
		gold += amount;
		if (gold > 99999999) {
			gold = 99999999;
		}
		if (gold < 0) {
			gold = 0;
		}
	}

	// ================================================================
	// Shop system
	// ================================================================

	private void buildShopList() {
		shopClosed = false;
		shopStock = new ItemList();
		for (int i = 0; i < allItems.length; i++) {
			for (int j = 0; j < categoryGoods[shopCategory].length; j++) {
				if (categoryGoods[shopCategory][j] == allItems[i].type && allItems[i].shopFlag == 0 && allItems[i].requiredLevel >= shopMinLevel && allItems[i].requiredLevel <= shopMaxLevel) {
					shopStock.add(allItems[i].copy());
				}
			}
		}
		shopCursor = 0;
	}

	private static void markShopClosed() {
		shopClosed = true;
	}

	private static void openShop(int category, int lowLevel, int highLevel) {
		shopCategory = category;
		shopMinLevel = lowLevel;
		shopMaxLevel = highLevel;
		Main.canvas.switchScreen(28, 4, null);
	}

	private void closeShop() {
		markShopClosed();
		updateTaskProgress();
		shopCategory = -1;
		shopMinLevel = -1;
		shopMaxLevel = -1;
		switchScreen(10, 2, null);
	}

	private void paintShopMenu(Graphics g) {
		drawGameplay(g);
		g.drawImage(getCachedImage(71), 55, 125, 20);
		for (int i = 0; i < 2; i++) {
			if (i == shopCursor) {
				drawFrame(g, 0, getCachedImage(24), 69, 137 + i * 22, 2, 20, 12, 15);
			}
		}
		g.setColor(3484169);
		g.setFont(smallFont);
		drawOutlinedText(g, shopCategory == 0 ? "购买装备" : "购买药品", 125, 138);
		drawOutlinedText(g, "出售物品", 125, 160);
		g.drawImage(getCachedImage(63), 0, 294, Graphics.LEFT | Graphics.TOP);
		g.drawImage(getCachedImage(2), 180, 294, Graphics.LEFT | Graphics.TOP);
	}

	private void handleShopMenuInput() {
		if (isKeyPressed(2316)) {
			if (shopCursor == 0) {
				shopCursor = 1;
				return;
			}
			shopCursor = 0;
			return;
		}
		if (isKeyPressed(64)) {
			closeGameMenu();
			closeShop();
			endInputFrame();
			return;
		}
		if (isKeyPressed(176)) {
			confirmShopChoice();
		}
	}

	private void confirmShopChoice() {
		switch (shopCursor) {
		case 0:
			showItemList(shopStock, 4, 25);
			break;
		case 1:
			showItemList(inventory, 4, 25);
			break;
		default:
			break;
		}
		switchScreen(32, 4, null);
	}

	private void closeTradeList() {
		switchScreen(28, 4, null);
	}

	private void paintTradeList(Graphics g) {
		drawGameplay(g);
		panelSprite.animation.draw(g, panelSprite.frames, 120, 160, 6 + shopCursor, false, false);
		g.setColor(13280340);
		g.fillRoundRect(originX + 15, originY + 45, 128, 101, 10, 10);
		g.setColor(3484169);
		paintFrame(g, 13, 38, 0x94, true, true);
		int px = panelX;
		int py = panelY;
		Item[] items = itemPage.items;
		int first = itemPage.firstVisible;
		int total = itemPage.count;
		int visible = itemPage.visibleCount;
		int selected = itemPage.selectedIndex;
		g.setColor(3355443);
		if (visible > 0) {
			for (int row = 0; row < visible; row++) {
				int idx = first + row;
				if (idx >= total) {
					break;
				}
				int rowY = py + 55 + row * 22;
				int textY = rowY + (22 - lineHeight + 3) / 4;
				if (selected == idx) {
					g.setColor(10975288);
					g.fillRect(px + 15, rowY, 128, 20);
					drawFrame(g, 0, getCachedImage(24), px + 14, rowY, 2, 20, 12, 15);
					g.setColor(3484169);
					g.setClip(px + 10, 0, 140, GAME_HEIGHT);
					g.drawString( selectedDescription, marqueeX, py + 153, Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
					// The description scrolls left 3 pixels per frame. Once it has fully passed px
					// + 6 it restarts at marqueeStartX.
					marqueeX -= 3;
					if (marqueeX + font.stringWidth(selectedDescription) < px + 6) {
						marqueeX = marqueeStartX;
					}
				}
				drawOutlinedText(g, items[idx].name, px + 65, textY);
				short price = items[idx].price;
				// Goods sell for a tenth of their price
				int shown = shopCursor == 0 ? price : price * 10 / 100;
				drawTextRight(g, getCachedImage(58), shown + "", px + 125, rowY + 5, 7, 0);
			}
			if (total > visible) {
				if (itemPage.firstVisible > 0) {
					drawFrame(g, 0, getCachedImage(9), px + 130, py + 54, 0, 20, 9, 12);
				}
				if (itemPage.firstVisible + itemPage.visibleCount < itemPage.count) {
					drawFrame(g, 0, getCachedImage(9), px + 130, py + 134, 3, 20, 9, 12);
				}
			}
		}
		drawText(g, getCachedImage(57), zeroPad(gold), originX + 109, originY + 170, 5, 0);
		g.drawImage(getCachedImage(63), 0, 294, Graphics.LEFT | Graphics.TOP);
		g.drawImage(getCachedImage(2), 180, 294, Graphics.LEFT | Graphics.TOP);
	}

	private void handleTradeListInput() {
		if (isKeyPressed(64)) {
			closeTradeList();
			endInputFrame();
			return;
		}
		if (!itemPage.isEmpty()) {
			if (itemPage.selectionChanged()) {
				updateSelectedDescription();
				return;
			}
			if (isKeyPressed(176)) {
				selectTradeItem(itemPage.getSelected());
			}
		}
	}

	private void selectTradeItem(Item item) {
		tradeCount = 1;
		// The sell price is a tenth, rounded down, so 250 sells for 25 and anything under 10 sells
		// for 0.
		tradePrice = shopCursor == 0 ? item.price : item.price * 10 / 100;
		tradeItem = item;
		switchScreen(33, 4, null);
	}

	private void clearTradeItem() {
		tradeCount = 0;
		tradeItem = null;
		switchScreen(32, 4, null);
	}

	private void paintTradeTotal(Graphics g) {
		paintTradeList(g);
		g.drawImage(getCachedImage(71), 55, 125, 20);
		g.setColor(3484169);
		g.setFont(smallFont);
		g.drawString( shopCursor == 0 ? "购买总价" : "贩卖总价", 103, 135, Graphics.LEFT | Graphics.TOP);
		drawFrame(g, 0, getCachedImage(69), 77, 143, 0, 20, 7, 6);
		drawFrame(g, 1, getCachedImage(69), 77, 169, 0, 20, 7, 6);
		drawTextRight(g, getCachedImage(58), String.valueOf(tradeCount), 85, 154, 7, 0);
		drawTextRight(g, getCachedImage(58), String.valueOf(tradeCount * tradePrice), 0xA5, 0x9A, 7, 0);
		g.drawImage(getCachedImage(63), 0, 294, Graphics.LEFT | Graphics.TOP);
		g.drawImage(getCachedImage(2), 180, 294, Graphics.LEFT | Graphics.TOP);
	}

	private void handleQuantityInput() {
		if (isKeyPressed(2056)) {
			tradeCount--;
			if (tradeCount < 1) {
				tradeCount = 1;
				return;
			}
		} else if (isKeyPressed(260)) {
			switch (shopCursor) {
			case 0:
				if (inventory.find(tradeItem.id) == null) {
					// Buying is capped so that owned plus bought stays at 99. With 95 held, tradeCount
					// can reach 4.
					if (tradeCount < ItemList.MAX_QUANTITY) {
						tradeCount++;
					}
				} else if (tradeCount + inventory.find(tradeItem.id).quantity < ItemList.MAX_QUANTITY) {
					tradeCount++;
				}
				break;
			case 1:
				if (tradeCount < inventory.find(tradeItem.id).quantity) {
					tradeCount++;
				}
				break;
			default:
				break;
			}
		} else if (isKeyPressed(176)) {
			int total = tradeCount * tradePrice;
			switch (shopCursor) {
			case 0:
				if (inventory.find(tradeItem.id) != null && inventory.find(itemPage.getSelected().id).quantity >= ItemList.MAX_QUANTITY) {
					showSubtitle("已经持有最大数量");
					return;
				}
				if (gold >= total) {
					for (int j = 0; j < tradeCount; j++) {
						inventory.add(tradeItem);
					}
					showSubtitle( "获得 " + tradeItem.name);
					addGold(-total);
					clearTradeItem();
					return;
				}
				showSubtitle("金钱不足");
				return;
			case 1:
				// Each takeItem call removes one unit, so this runs once per unit sold.
				for (int j = 0; j < tradeCount; j++) {
					takeItem(tradeItem.id);
				}
				addGold(total);
				clearTradeItem();
				break;
			default:
				break;
			}
			return;
		} else if (isKeyPressed(64)) {
			clearTradeItem();
		}
	}

	// ---- Item list drawing (shop / pause) ----
	public final void showItemList(ItemList list, int start, int count) {
		itemPage = list;
		if (!itemPage.isEmpty()) {
			itemPage.setView(0, start, count);
			itemPage.selectedIndex = 0;
			updateSelectedDescription();
		}
	}

	private static void updateSelectedDescription() {
		selectedDescription =  itemPage.items[itemPage.selectedIndex].description;
	}

	// ================================================================
	// Item data loading (/goods.bin)
	// ================================================================

	private static void loadGoods() {
		DataInputStream dis = openResource("/goods.bin");
		try {
			// Skip the header bytes
			int headerLength = dis.readUnsignedByte();
			for (int i = 0; i < headerLength; i++) {
				dis.readByte();
			}
			int nItems = dis.readUnsignedShort();
			allItems = new Item[nItems];
			for (int i = 0; i < nItems; i++) {
				Item item = new Item();
				item.id = (short)i;
				item.name = dis.readUTF();
				item.description = dis.readUTF();
				item.price = dis.readShort();
				item.requiredLevel = dis.readByte();
				item.hp = dis.readShort();
				item.mp = dis.readShort();
				item.attack = dis.readShort();
				item.defense = dis.readShort();
				item.attackBonus = dis.readByte();
				item.hpBonus = dis.readByte();
				item.mpBonus = dis.readByte();
				item.defenseBonus = dis.readByte();
				item.speedBonus = dis.readByte();
				item.type = dis.readByte();
				item.iconIndex = dis.readByte();
				item.effect = dis.readByte();
				item.target = dis.readByte();
				item.shopFlag = dis.readByte();
				item.bonusId = dis.readShort();
				item.bonusRate = dis.readByte();
				item.extraId = dis.readShort();
				item.extraRate = dis.readByte();
				item.comboId = dis.readShort();
				item.comboRate = dis.readByte();
				item.quality = dis.readByte();
				item.poolFlag = dis.readByte();
				item.unlocked = false;
				allItems[i] = item;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ================================================================
	// Task data loading (/task.bin)
	// ================================================================

	private static void loadTasks() {
		DataInputStream dis = openResource("/task.bin");
		try {
			// Skip the header bytes
			int headerLength = dis.readUnsignedByte();
			for (int i = 0; i < headerLength; i++) {
				dis.readByte();
			}
			int nQuests = dis.readUnsignedShort();
			allQuests = new Location[nQuests];
			for (int i = 0; i < nQuests; i++) {
				Location q = new Location();
				dis.readUTF();
				q.description = dis.readUTF();
				dis.readUTF();
				dis.readByte();
				allQuests[i] = q;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void updateTaskProgress() {
		// Rebuild task progress from current inventory
		if (inventory.count <= 0) {
			return;
		}
		int length = allQuests.length;
		for (int i = 0; i < length; i++) {
			Location quest;
			if ((quest = allQuests[i]).type == Location.TYPE_COLLECT && inventory.find( quest.targetId) != null) {
				quest.progress = inventory.find( quest.targetId).quantity;
			}
		}
	}

	public static void advanceTasks(int id) {
		int length = allQuests.length;
		for (int i = 0; i < length; i++) {
			Location quest;
			if ((quest = allQuests[i]).type == Location.TYPE_KILL && quest.accepted && !quest.finished && quest.targetId == id) {
				quest.progress++;
			}
		}
	}

	// ================================================================
	// Skill data loading (/Skill.bin)
	// ================================================================

	private static void loadSkills() {
		DataInputStream dis = openResource("/Skill.bin");
		try {
			// Skip the header bytes
			int headerLength = dis.readUnsignedByte();
			for (int i = 0; i < headerLength; i++) {
				dis.readByte();
			}
			int nSkills = dis.readUnsignedShort();
			skillTable = new Skill[nSkills];
			for (int i = 0; i < nSkills; i++) {
				Skill s = new Skill();
				s.id = (byte) i;
				s.name = dis.readUTF();
				s.description = dis.readUTF();
				s.usable = dis.readByte();
				s.descMode = dis.readByte();
				s.requiredLevel = dis.readByte();
				s.power = dis.readShort(); s.range = dis.readShort(); dis.readByte();
				s.targetAll = dis.readByte(); s.hitCount = dis.readByte();
				s.damage = dis.readShort(); s.mpCost = dis.readShort(); s.cooldown = dis.readShort();
				s.reviveMode = dis.readByte(); dis.readByte();
				s.animationId = dis.readByte();
				s.soundId = dis.readByte(); s.iconId = dis.readByte();
				dis.readByte();
				skillTable[i] = s;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ================================================================
	// Monster data loading (/NpcSkill.bin)
	// ================================================================

	private static void loadNpcSkills() {
		DataInputStream dis = openResource("/NpcSkill.bin");
		try {
			// Skip the header bytes
			int headerLength = dis.readUnsignedByte();
			for (int i = 0; i < headerLength; i++) {
				dis.readByte();
			}
			int nMonsters = dis.readUnsignedShort();
			allMonsters = new LevelRule[nMonsters];
			for (int i = 0; i < nMonsters; i++) {
				LevelRule m = new LevelRule();
				m.name = dis.readUTF();
				m.group = dis.readShort();
				m.minLevel = dis.readByte();
				m.maxLevel = dis.readByte();
				for (int j = 0; j < m.skillIds.length; j++) {
					m.skillIds[j] = dis.readByte();
				}
				m.monsterId = (byte) i;
				allMonsters[i] = m;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void addGoodsToPool() {
		// Collect the goods whose pool flag is 0
		for (int i = 0; i < allItems.length; i++) {
			if (allItems[i].poolFlag == 0) {
				goodsPool.add(allItems[i]);
			}
		}
	}

	// ================================================================
	// Camera system
	// ================================================================

	private static void resetCameraState() {
		cameraX = 0;
		cameraY = 0;
		cameraTarget = null;
	}

	public static void setCameraTarget(Actor target, boolean isCharacter) {
		cameraTarget = target;
		redrawBuffer = isCharacter;
		cameraArrived = isCharacter;
		updateCamera( isCharacter);
	}

	private static void updateCamera(boolean snap) {
		if (cameraTarget != null) {
			cameraTargetX = cameraTarget.worldX;
			cameraTargetY = cameraTarget.worldY;
		}
		int tx = cameraTargetX - 120;
		short minX = cameraBounded ? cameraBounds[0] : 0;
		int maxX = cameraBounded ? cameraBounds[2] : mapPixelWidth - GAME_WIDTH;
		if (tx < minX) {
			tx = minX;
		} else if (tx >= maxX) {
			tx = maxX - 1;
		}
		int ty = cameraTargetY - 160;
		short minY = cameraBounded ? cameraBounds[1] : 0;
		int maxY = cameraBounded ? cameraBounds[3] : mapPixelHeight - GAME_HEIGHT;
		if (ty < minY) {
			ty = minY;
		} else if (ty >= maxY) {
			ty = maxY - 1;
		}
		// Screen shake
		if (shakeFrames > 0) {
			cameraY += shakeFrames % 2 == 1 ? 4 : -4;
			shakeFrames--;
		}
		if (snap) {
			cameraX = tx;
			cameraY = ty;
			cameraTargetX = tx + 120;
			cameraTargetY = ty + 160;
		} else {
			// Smooth camera scroll
			int dx = tx - cameraX;
			int dy = ty - cameraY;
			int absDx = Math.abs(dx);
			int absDy = Math.abs(dy);
			if (absDx > absDy) {
				if (absDx > 30) {
					int slope = (dy << 8) / dx;
					dx = dx > 0 ? 30 : -30;
					dy = slope * dx >> 8;
				}
			} else if (absDx < absDy && absDy > 30) {
				int slope = (dx << 8) / dy;
				dy = dy > 0 ? 30 : -30;
				dx = slope * dy >> 8;
			}
			cameraX += dx / 2;
			cameraY += dy / 2;
		}
		cameraArrived = tx >> 2 == cameraX >> 2;
	}

	// ================================================================
	// Map loading
	// ================================================================

	private static void releaseMapData() {
		// layerFlags and mapLayerCount are kept.
		tilesPerRow = null;
		layerRows = null;
		layerCols = null;
		tileWidths = null;
		tileHeights = null;
		areaMap = null;
	}

	private static void loadMap(int mapId, int area) {
		DataInputStream dis = null;
		try {
			dis = openFrameStream( "/p" + mapId + ".bin", area);
			mapLayerCount = dis.readUnsignedByte();
			layerFlags = new byte[mapLayerCount];
			layerRows = new short[mapLayerCount];
			layerCols = new short[mapLayerCount];
			tileWidths = new byte[mapLayerCount];
			tileHeights = new byte[mapLayerCount];
			areaMap = new short[mapLayerCount][][];
			// Field order must match the file. The column count is read before the row count, and
			// the grid is indexed [row][col].
			for (int layer = 0; layer < mapLayerCount; layer++) {
				layerFlags[layer] = dis.readByte();
				layerCols[layer] = dis.readShort();
				layerRows[layer] = dis.readShort();
				tileWidths[layer] = dis.readByte();
				tileHeights[layer] = dis.readByte();
				areaMap[layer] = new short[layerRows[layer]][layerCols[layer]];
				// The last layer stores one byte per cell, the others a short
				if (layer + 1 == mapLayerCount) {
					for (int row = 0; row < layerRows[layer]; row++) {
						for (int col = 0; col < layerCols[layer]; col++) {
							areaMap[layer][row][col] = dis.readByte();
						}
					}
				} else {
					for (int row = 0; row < layerRows[layer]; row++) {
						for (int col = 0; col < layerCols[layer]; col++) {
							areaMap[layer][row][col] = dis.readShort();
						}
					}
				}
			}
		} catch (Exception e) {
			logMessage("plfd");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
	}





    // ── Tile drawing ─────────────────────────────────────────────

    private static void loadTileImages(final boolean packed) {
        // Runs only when no tiles are cached; releaseTileMap clears tilesets so the next level
        // loads its own set.
        if (GameCanvas.tilesets == null) {
            GameCanvas.tilesets = new Image[ResourceNames.levelImageIds[GameCanvas.currentArea].length];
            GameCanvas.tilesPerRow = new byte[GameCanvas.tilesets.length];
            for (int i = 0; i < GameCanvas.tilesets.length; ++i) {
                try {
                    final int value = ResourceNames.levelImageIds[GameCanvas.currentArea][i];
                    if (i > 0 && ResourceNames.levelImageIds[GameCanvas.currentArea][i - 1] == value) {
                        GameCanvas.tilesets[i] = GameCanvas.tilesets[i - 1];
                    } else if (packed) {
                        DataInputStream dis = null;
                        try {
                            final byte[] buffer = new byte[(dis = openFrameStream("/bi.bin", value)).readUnsignedShort()];
                            dis.read(buffer);
                            GameCanvas.tilesets[i] = Image.createImage(buffer, 0, buffer.length);
                        } catch (Exception ex) {
                        } finally {
                            if (dis != null) {
                                try {
                                    dis.close();
                                } catch (IOException ex2) {
                                }
                            }
                        }
                    } else {
                        GameCanvas.tilesets[i] = Image.createImage("/" + ResourceNames.imageFiles[value]);
                    }
                } catch (IOException e) {
                    logMessage("!!! /" + ResourceNames.imageFiles[ResourceNames.levelImageIds[GameCanvas.currentArea][i]]);
                }
                // Tiles per row in tileset i; a 128-pixel wide image with 16-pixel tiles gives 8.
                // tileWidths must already be loaded and nonzero.
                GameCanvas.tilesPerRow[i] = (byte) (GameCanvas.tilesets[i].getWidth() / GameCanvas.tileWidths[i]);
            }
        }
    }

    private static void setupLayout() {
        // When the last layer's flag is 1, the map is isometric and the row shift becomes 3
        // instead of 4.
        GameCanvas.isometric = (GameCanvas.layerFlags[GameCanvas.mapLayerCount - 1] == 1);
        // Layer 0 sets the grid and tile size used by layers 0 to 2; mapRows comes from
        // layerRows and mapCols from layerCols. Layer 3 has its own grid below.
        GameCanvas.mapRows = GameCanvas.layerRows[0];
        GameCanvas.mapCols = GameCanvas.layerCols[0];
        GameCanvas.tileWidth = GameCanvas.tileWidths[0];
        GameCanvas.tileHeight = GameCanvas.tileHeights[0];
        GameCanvas.mapPixelWidth = GameCanvas.mapCols * GameCanvas.tileWidth;
        GameCanvas.mapPixelHeight = GameCanvas.mapRows * GameCanvas.tileHeight;
        GameCanvas.firstScrollX = GameCanvas.mapPixelWidth + 146;
        GameCanvas.firstScrollY = 100;
        GameCanvas.secondScrollX = -146;
        GameCanvas.secondScrollY = 200;
        GameCanvas.isoLayerRows = GameCanvas.layerRows[3];
        GameCanvas.isoLayerCols = GameCanvas.layerCols[3];
        GameCanvas.isoTileW = GameCanvas.tileWidths[3];
        GameCanvas.isoTileH = GameCanvas.tileHeights[3];
        GameCanvas.isoTileArea = GameCanvas.isoLayerRows * GameCanvas.isoTileW;
        GameCanvas.bufferWidth = (GAME_WIDTH + GAME_WIDTH % GameCanvas.tileWidth) / GameCanvas.tileWidth * GameCanvas.tileWidth + GameCanvas.tileWidth;
        GameCanvas.bufferHeight = (GAME_HEIGHT + GAME_HEIGHT % GameCanvas.tileHeight) / GameCanvas.tileHeight * GameCanvas.tileHeight + GameCanvas.tileHeight;
        GameCanvas.bufferRowTiles = GameCanvas.bufferHeight / GameCanvas.tileHeight;
        GameCanvas.bufferColTiles = GameCanvas.bufferWidth / GameCanvas.tileWidth;
        if (GameCanvas.bufferedRender) {
            GameCanvas.bufferImage = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight);
            GameCanvas.bufferGraphics = GameCanvas.bufferImage.getGraphics();
        }
        loadTileImages(false);
        // The drawing code mixes shifts by tileWidthShift and tileHeightShift with multiplication
        // and division by tileWidth and tileHeight, so the shifts must be the log2 of those sizes:
        // tiles 16 pixels wide and 8 or 16 pixels tall.
        if (GameCanvas.isometric) {
            tileWidthShift = 4;
            tileHeightShift = 3;
        } else {
            tileWidthShift = 4;
            tileHeightShift = 4;
        }
        GameCanvas.redrawBuffer = true;
    }

    private static void releaseTileMap() {
        GameCanvas.areaMap = null;
        GameCanvas.tilesets = null;
        GameCanvas.layerRows = null;
        GameCanvas.layerCols = null;
        GameCanvas.tileWidths = null;
        GameCanvas.tileHeights = null;
        GameCanvas.bufferImage = null;
        GameCanvas.bufferGraphics = null;
        System.gc();
    }

    /**
     * Draw the two lower map layers
     *
     * @param graphics Graphics object to use
     */
    private void drawMap(final Graphics graphics) {
        if (GameCanvas.tilesets == null) {
            return;
        }
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int cameraX = GameCanvas.cameraX;
        final int cameraY = GameCanvas.cameraY;
        int gCol0 = cameraX >> tileWidthShift;
        int gCol1 = cameraX + GAME_WIDTH >> tileWidthShift;
        int gRow0 = cameraY / GameCanvas.tileHeight;
        int gRow = cameraY + GAME_HEIGHT >> tileHeightShift;
        if (gRow0 < 0) {
            gRow0 = 0;
        }
        if (gRow >= GameCanvas.mapRows) {
            gRow = GameCanvas.mapRows - 1;
        }
        if (gCol0 < 0) {
            gCol0 = 0;
        }
        if (gCol1 >= GameCanvas.mapCols) {
            gCol1 = GameCanvas.mapCols - 1;
        }
        if (GameCanvas.bufferedRender) {
            // With redrawBuffer set, the whole visible range is drawn into the buffer and
            // remembered: drawnLeft and drawnRight hold the drawn columns, drawnTop and drawnBottom
            // the drawn rows. After that, only strips that scroll into view are drawn.
            if (GameCanvas.redrawBuffer) {
                GameCanvas.drawnLeft = gCol0;
                GameCanvas.drawnRight = gCol1;
                GameCanvas.drawnTop = gRow0;
                GameCanvas.drawnBottom = gRow;
                drawTiles(GameCanvas.bufferGraphics, GameCanvas.drawnLeft, GameCanvas.drawnTop, GameCanvas.drawnRight, GameCanvas.drawnBottom, true, 0, 0);
                GameCanvas.redrawBuffer = false;
            } else {
                if (gCol0 != GameCanvas.drawnLeft || gCol1 != GameCanvas.drawnRight) {
                    if (gCol1 > GameCanvas.drawnRight) {
                        drawTiles(GameCanvas.bufferGraphics, GameCanvas.drawnRight + 1, gRow0, gCol1, gRow, true, 0, 0);
                    } else {
                        drawTiles(GameCanvas.bufferGraphics, gCol0, gRow0, GameCanvas.drawnLeft - 1, gRow, true, 0, 0);
                    }
                    GameCanvas.drawnLeft = gCol0;
                    GameCanvas.drawnRight = gCol1;
                }
                if (gRow0 != GameCanvas.drawnTop || gRow != GameCanvas.drawnBottom) {
                    if (gRow > GameCanvas.drawnBottom) {
                        drawTiles(GameCanvas.bufferGraphics, gCol0, GameCanvas.drawnBottom + 1, gCol1, gRow, true, 0, 0);
                    } else {
                        drawTiles(GameCanvas.bufferGraphics, gCol0, gRow0, gCol1, GameCanvas.drawnTop - 1, true, 0, 0);
                    }
                    GameCanvas.drawnTop = gRow0;
                    GameCanvas.drawnBottom = gRow;
                }
            }
            // The buffer wraps around, so the visible area may be split into up to four pieces
            final int bufLeft = cameraX % GameCanvas.bufferWidth;
            final int bufTop = cameraY % GameCanvas.bufferHeight;
            final int bufRight = (cameraX + GAME_WIDTH) % GameCanvas.bufferWidth;
            final int bufBottom = (cameraY + GAME_HEIGHT) % GameCanvas.bufferHeight;
            if (bufRight > bufLeft) {
                if (bufBottom > bufTop) {
                    graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, GAME_WIDTH, GAME_HEIGHT, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, GAME_WIDTH, GAME_HEIGHT - bufBottom, 0, 0, 0, 0);
                    graphics.drawRegion(GameCanvas.bufferImage, bufLeft, 0, GAME_WIDTH, bufBottom, 0, 0, GAME_HEIGHT - bufBottom, 0);
                }
            } else if (bufBottom > bufTop) {
                graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, GAME_WIDTH - bufRight, GAME_HEIGHT, 0, 0, 0, 0);
                graphics.drawRegion(GameCanvas.bufferImage, 0, bufTop, bufRight, GAME_HEIGHT, 0, GAME_WIDTH - bufRight, 0, 0);
            } else {
                graphics.drawRegion(GameCanvas.bufferImage, bufLeft, bufTop, GAME_WIDTH - bufRight, GAME_HEIGHT - bufBottom, 0, 0, 0, 0);
                graphics.drawRegion(GameCanvas.bufferImage, bufLeft, 0, GAME_WIDTH - bufRight, bufBottom, 0, 0, GAME_HEIGHT - bufBottom, 0);
                graphics.drawRegion(GameCanvas.bufferImage, 0, bufTop, bufRight, GAME_HEIGHT - bufBottom, 0, GAME_WIDTH - bufRight, 0, 0);
                graphics.drawRegion(GameCanvas.bufferImage, 0, 0, bufRight, bufBottom, 0, GAME_WIDTH - bufRight, GAME_HEIGHT - bufBottom, 0);
            }
        } else {
            drawTiles(graphics, gCol0, gRow0, gCol1, gRow, false, cameraX, cameraY);
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    private static void drawTiles(final Graphics graphics, final int startCol, final int startRow, final int endCol, final int endRow, final boolean modulo, final int offsetX, final int offsetY) {
        graphics.setColor(0);
        if (modulo) {
            for (int row = startRow; row <= endRow; ++row) {
                for (int col = startCol; col <= endCol; ++col) {
                    int cell;
                    final int tile = (cell = GameCanvas.areaMap[0][row][col]) & 0xFFF;
                    final int transform = (cell & 0xF000) >> 12;
                    final int destX = col % GameCanvas.bufferColTiles << tileWidthShift;
                    final int destY = row % GameCanvas.bufferRowTiles << tileHeightShift;
                    // Tiles sit row by row in the tileset, tilesPerRow[0] to a row. With 8 per row,
                    // cell value 10 is tile index 9, at column 1, row 1.
                    final int srcX = (tile - 1) % GameCanvas.tilesPerRow[0] << tileWidthShift;
                    final int srcY = (tile - 1) / GameCanvas.tilesPerRow[0] << tileHeightShift;
                    // The slot is cleared first, so no tile scrolled out of view shows through.
                    graphics.fillRect(destX, destY, GameCanvas.tileWidth, GameCanvas.tileHeight);
                    if (tile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.tilesets[0], srcX, srcY, GameCanvas.tileWidth, GameCanvas.tileHeight, transform, destX, destY, 0);
                    }
                    int upperCell;
                    final int upperTile = (upperCell = GameCanvas.areaMap[1][row][col]) & 0xFFF;
                    final int upperTransform = (upperCell & 0xF000) >> 12;
                    final int upperDestX = col % GameCanvas.bufferColTiles << tileWidthShift;
                    final int upperDestY = row % GameCanvas.bufferRowTiles << tileHeightShift;
                    final int upperSrcX = (upperTile - 1) % GameCanvas.tilesPerRow[1] << tileWidthShift;
                    final int upperSrcY = (upperTile - 1) / GameCanvas.tilesPerRow[1] << tileHeightShift;
                    if (upperTile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.tilesets[1], upperSrcX, upperSrcY, GameCanvas.tileWidth, GameCanvas.tileHeight, upperTransform, upperDestX, upperDestY, 0);
                    }
                }
            }
        } else {
            for (int row = startRow; row <= endRow; ++row) {
                for (int col = startCol; col <= endCol; ++col) {
                    int cell;
                    final int tile = (cell = GameCanvas.areaMap[0][row][col]) & 0xFFF;
                    final int transform = (cell & 0xF000) >> 12;
                    final int destX = col * GameCanvas.tileWidth - offsetX;
                    final int destY = row * GameCanvas.tileHeight - offsetY;
                    final int srcX = (tile - 1) % GameCanvas.tilesPerRow[0] << tileWidthShift;
                    final int srcY = (tile - 1) / GameCanvas.tilesPerRow[0] << tileHeightShift;
                    if (tile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.tilesets[0], srcX, srcY, GameCanvas.tileWidth, GameCanvas.tileHeight, transform, destX, destY, 0);
                    }
                    int upperCell;
                    final int upperTile = (upperCell = GameCanvas.areaMap[1][row][col]) & 0xFFF;
                    final int upperTransform = (upperCell & 0xF000) >> 12;
                    final int upperDestX = (col << tileWidthShift) - offsetX;
                    final int upperDestY = (row << tileHeightShift) - offsetY;
                    final int upperSrcX = (upperTile - 1) % GameCanvas.tilesPerRow[1] << tileWidthShift;
                    final int upperSrcY = (upperTile - 1) / GameCanvas.tilesPerRow[1] << tileHeightShift;
                    if (upperTile - 1 >= 0) {
                        graphics.drawRegion(GameCanvas.tilesets[1], upperSrcX, upperSrcY, GameCanvas.tileWidth, GameCanvas.tileHeight, upperTransform, upperDestX, upperDestY, 0);
                    }
                }
            }
        }
    }

    /**
     * Draw layer 2
     *
     * @param graphics Graphics object to use
     */
    private static void drawLayer2(final Graphics graphics) {
        if (GameCanvas.tilesets == null) {
            return;
        }
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int cameraX = GameCanvas.cameraX;
        final int cameraY = GameCanvas.cameraY;
        final int firstCol = cameraX >> tileWidthShift;
        final int lastCol = cameraX + GAME_WIDTH >> tileWidthShift;
        final int firstRow = cameraY / GameCanvas.tileHeight;
        final int lastRow = cameraY + GAME_HEIGHT >> tileHeightShift;
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                int cell;
                final int tile = ((cell = GameCanvas.areaMap[2][row][col]) & 0xFFF) - 1;
                final int transform = (cell & 0xF000) >> 12;
                final int destX = (col << tileWidthShift) - cameraX;
                final int destY = (row << tileHeightShift) - cameraY;
                final int srcX = tile % GameCanvas.tilesPerRow[2] << tileWidthShift;
                final int srcY = tile / GameCanvas.tilesPerRow[2] << tileHeightShift;
                if (tile >= 0) {
                    drawImageRegion(graphics, GameCanvas.tilesets[2], srcX, srcY, GameCanvas.tileWidth, GameCanvas.tileHeight, transform, destX, destY, 0);
                }
            }
        }
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    // ── Map coord helpers ─────────────────────────────────────────

    /**
     * Screen coord to tile coord
     *
     * @return Tile
     */
    private static int screenToTile(final int x, final int y) {
        final int centerX = x / GameCanvas.isoTileW * GameCanvas.isoTileW + GameCanvas.isoTileW / 2;
        final int centerY = y / GameCanvas.isoTileH * GameCanvas.isoTileH + GameCanvas.isoTileH / 2;
        final int dx = (x - centerX) * GameCanvas.isoTileH / 2;
        final int dy = (y - centerY) * GameCanvas.isoTileW / 2;
        int col;
        int row;
        if (Math.abs(dx) + Math.abs(dy) <= GameCanvas.isoTileW * GameCanvas.isoTileH / 4) {
            col = x / GameCanvas.isoTileW;
            row = y / GameCanvas.isoTileH * 2;
        } else {
            final int shiftedX = x - GameCanvas.isoTileW / 2;
            final int shiftedY = y - GameCanvas.isoTileH / 2;
            col = shiftedX / GameCanvas.isoTileW;
            row = shiftedY / GameCanvas.isoTileH * 2 + 1;
        }
        return col << 16 | row;
    }

    /**
     * Pixel coord to isometric cell coord, packed into the high and low 16 bits
     *
     * @return Cell
     */
    private static int pixelToIsoCell(final int x, final int y) {
        final int shiftedX = x + GameCanvas.mapPixelWidth;
        final int shiftedY = y + (GameCanvas.mapPixelHeight + (GameCanvas.isoTileH >> 1));
        final int halfTileW = GameCanvas.isoTileW >> 1;
        final int halfX = shiftedX >> 1;
        return ((shiftedY + halfX) / halfTileW << 16) + (shiftedY - halfX) / halfTileW;
    }

    /**
     * Pixel coord to cell coord
     *
     * @return Cell
     */
    private static int pixelToCell(final int x, final int y) {
        return x / GameCanvas.tileWidth << 16 | y / GameCanvas.tileHeight;
    }

    /**
     * Get the tile number from a pixel or map coordinate
     *
     * @param x          X or map column to check
     * @param y          Y or map row to check
     * @param layer      Layer to check
     * @param isometric  Whether or not to use isometric tiles on layer 3
     * @param mapCoords  Whether x and y already are the map column and row
     * @return ID of tile at x or y, or -1 outside the map
     */
    public static int getTileId(final int x, final int y, final int layer, final boolean isometric, final boolean mapCoords) {
        if (mapCoords) {
            if (x >= 0 && y >= 0 && x < GameCanvas.mapCols && y < GameCanvas.mapRows) {
                return GameCanvas.areaMap[layer][y][x] - 1;
            }
        } else if (layer == 3) {
            int cell = pixelToCell(x, y);
            if (isometric) {
                cell = screenToTile(x, y);
            }
            final int col = (cell & 0xFFFF0000) >> 16;
            final int row = cell & 0xFFFF;
            if (col >= 0 && row >= 0 && col < GameCanvas.isoLayerCols && row < GameCanvas.isoLayerRows) {
                return GameCanvas.areaMap[layer][row][col] - 1;
            }
        } else {
            final int cell = pixelToCell(x, y);
            final int col = (cell & 0xFFFF0000) >> 16;
            final int row = cell & 0xFFFF;
            if (col >= 0 && row >= 0 && col < GameCanvas.mapCols && row < GameCanvas.mapRows) {
                return GameCanvas.areaMap[layer][row][col] - 1;
            }
        }
        return -1;
    }

    // ── Text drawing ──────────────────────────────────────────────

    /**
     * Draw digit numbers on screen
     *
     * @param graphics  Grapics object to draw with
     * @param image     Image of digits
     * @param text      Text to draw
     * @param x         X coordinate to draw at
     * @param y         Y coordinate to draw at
     * @param charWidth Width of each digit in image
     * @param spacing   Gap between drawn digits
     */
    public static void drawText(final Graphics graphics, final Image image, final String text, final int x, final int y, final int charWidth, final int spacing) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); ++i) {
            final int code = text.charAt(i);
            final int charX = i * (charWidth + spacing) + x;
            int glyph = code;
            // '/', '+', '-' and '%' follow the digits in the image
            if (code == 47) {
                glyph = 58;
            } else if (code == 43) {
                glyph = 59;
            } else if (code == 45) {
                glyph = 60;
            } else if (code == 37) {
                glyph = 61;
            }
            final int glyphIndex = glyph - 48;
            graphics.setClip(charX, y, charWidth, image.getHeight());
            graphics.drawImage(image, charX - glyphIndex * charWidth, y, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draw digit numbers on screen ending at the given x
     *
     * @param graphics  Grapics object to draw with
     * @param image     Image of digits
     * @param s         Text to draw
     * @param x         X coordinate to end at
     * @param y         Y coordinate to draw at
     * @param charWidth Width of each digit in image
     * @param spacing   Gap between drawn digits
     */
    public final void drawTextRight(final Graphics graphics, final Image image, final String s, final int x, final int y, final int charWidth, final int spacing) {
        drawText(graphics, image, s, x - s.length() * (charWidth + spacing), y, charWidth, spacing);
    }

    public static int randomInRange(final int mode, final int min, final int max) {
        if (((min <= 0 ? 1 : 0) & (max <= 0 ? 1 : 0)) != 0) {
            return 0;
        }
        int result = 0;
        final int positive = random.nextInt() >>> 1;
        switch (mode) {
            case 0: {
                result = positive % (max - min) + min;
                break;
            }
            case 1: {
                result = -positive % (max - min) - min;
                break;
            }
            case 2: {
                final int nextInt = random.nextInt();
                if (nextInt < 0) {
                    result = nextInt % (max - min) - min;
                    break;
                }
                result = nextInt % (max - min) + min;
                break;
            }
            case 3: {
                if (random.nextInt() < 0) {
                    result = random.nextInt() % (max - min) - min;
                    break;
                }
                result = random.nextInt() % (max - min) + min;
                break;
            }
        }
        return result;
    }

    // ── Strings ───────────────────────────────────────────────────

    private static String readString(final int index) {
        if (dialogLines != null) {
            return dialogLines[index];
        }
        String utf = "";
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            dataInputStream.readUnsignedShort();
            int i = 0;
            while (i < index) {
                dataInputStream.readUTF();
                ++i;
            }
            utf = dataInputStream.readUTF();
        } catch (Exception ex) {
            logMessage("s");
        } finally {
            try {
                dataInputStream.close();
                GameCanvas.frameIndex = null;
                System.gc();
            } catch (IOException ex2) {
            }
        }
        return utf;
    }

    // ── Scene ─────────────────────────────────────────────────────

    private static void loadScene(final int index) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = openFrameStream("/c.bin", index);
            sceneData = new byte[frameDataSize(index)];
            dataInputStream.readFully(sceneData, 0, sceneData.length);
        } catch (Exception ex) {
            logMessage("scene");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    GameCanvas.frameIndex = null;
                    System.gc();
                } catch (IOException ex3) {
                }
            }
        }
    }

    private static int parseScene() {
        int pos = 0;
        byteTableLength = readByte(sceneData, pos);
        ++pos;
        byteTable = new byte[byteTableLength];
        for (int i = 0; i < byteTableLength; ++i) {
            byteTable[i] = readByte(sceneData, pos);
            ++pos;
        }
        spriteAnimCount = readUnsigned(sceneData, pos, 2);
        pos += 2;
        spriteAnimIds = new short[spriteAnimCount];
        int k = 0;
        while (k < spriteAnimCount) {
            spriteAnimIds[k] = (short) readUnsigned(sceneData, pos, 2);
            ++k;
            pos += 2;
        }
        actorCount = readUnsigned(sceneData, pos, 2);
        pos += 2;
        actorOffsets = new int[actorCount];
        actorBounds = new short[actorCount * 4];
        for (int j = 0; j < actorCount; ++j) {
            // Each record's start offset is kept so the raw record can be read later; sceneData
            // must not be replaced while these offsets are used.
            actorOffsets[j] = pos;
            actorBounds[j * 4] = (short) readUnsigned(sceneData, pos + 10 + 3 + 1, 2);
            actorBounds[j * 4 + 1] = (short) readUnsigned(sceneData, pos + 12 + 3 + 1, 2);
            actorBounds[j * 4 + 2] = (short) readUnsigned(sceneData, pos + 14 + 3 + 1, 2);
            actorBounds[j * 4 + 3] = (short) readUnsigned(sceneData, pos + 16 + 3 + 1, 2);
            pos += 6 + readUnsigned(sceneData, pos, 2);
        }
        spriteCount = actorCount;
        return pos;
    }

    private static void releaseScene() {
        byteTableLength = 0;
        byteTable = null;
        actorCount = 0;
        spriteAnimCount = 0;
        spriteAnimIds = null;
        actorOffsets = null;
        actorBounds = null;
    }

    private static void releaseLayers() {
        layerCount = 0;
        enemyAi = null;
        layerGroupCounts = null;
        enemyGroups = null;
        enemyTileLayers = null;
    }

    private static int parseLayers(int pos) {
        layerCount = readByte(sceneData, pos);
        if (layerCount == 0) {
            return pos + 1;
        }
        ++pos;
        enemyAi = new short[layerCount];
        layerGroupCounts = new short[layerCount];
        enemyGroups = new short[layerCount][];
        enemyTileLayers = new byte[layerCount][][];
        for (int i = 0; i < layerCount; ++i) {
            enemyAi[i] = readShort(sceneData, pos);
            pos += 2;
            final byte groupCount = readByte(sceneData, pos);
            ++pos;
            layerGroupCounts[i] = groupCount;
            enemyGroups[i] = new short[groupCount];
            enemyTileLayers[i] = new byte[groupCount][];
            for (int j = 0; j < groupCount; ++j) {
                enemyGroups[i][j] = readShort(sceneData, pos);
                pos += 2;
                final byte entryCount = readByte(sceneData, pos);
                ++pos;
                enemyTileLayers[i][j] = new byte[entryCount * 10];
                copyBytes(sceneData, pos, enemyTileLayers[i][j]);
                pos += enemyTileLayers[i][j].length;
            }
        }
        return pos;
    }

    // ── Animations ────────────────────────────────────────────────

    public static void releaseAnimations() {
        GameCanvas.animImages = null;
        GameCanvas.animData = null;
        GameCanvas.animTotal = 0;
        GameCanvas.animDurations = null;
    }

    private static AnimData getAnimation(final int index) {
        DataInputStream dataInputStream = null;
        if (GameCanvas.animData == null) {
            try {
                dataInputStream = openResource("/a.bin");
                GameCanvas.animTotal = dataInputStream.readShort();
                GameCanvas.animData = new AnimData[GameCanvas.animTotal];
                GameCanvas.animDurations = new int[GameCanvas.animTotal];
            } catch (Exception ex2) {
            } finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                        dataInputStream = null;
                        GameCanvas.frameIndex = null;
                        System.gc();
                    } catch (IOException ex3) {
                    }
                }
            }
        }
        try {
            if (GameCanvas.animData[index] == null) {
                dataInputStream = openFrameStream("/a.bin", index);
                dataInputStream.readUnsignedShort();
                final AnimData animData = new AnimData();
                animData.load(dataInputStream);
                GameCanvas.animData[index] = animData;
                GameCanvas.animDurations[index] = animData.duration;
            }
        } catch (Exception ex) {
            logMessage("anim");
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                    GameCanvas.frameIndex = null;
                    System.gc();
                } catch (IOException ex4) {
                }
            }
        }
        return GameCanvas.animData[index];
    }




    private static void loadAnimImages(short[] imageIds) {
    	if(animImages == null) { animImages = new Image[ResourceNames.names.length]; }
    	// Sort ascending
    	for(int a = 0; a < imageIds.length - 1; a++) {
    		for(int b = 0; b < imageIds.length - 1 - a; b++) {
    			if(imageIds[b] > imageIds[b + 1]) {
    				// Swap elements
    				int temp = imageIds[b];
    				imageIds[b] = imageIds[b + 1];
    				imageIds[b + 1] = (short)temp;
    			}
    		}
    	}

    	// Note: find the number of images we need to skip
    	int diff[] = new int[imageIds.length];
    	diff[0] = imageIds[0];
    	for(int a = 0; a < diff.length - 1; a++) {
    		diff[a + 1] = imageIds[a + 1] - imageIds[a] - 1;
    	}

    	DataInputStream in = null;
    	try {
    		in = openResource("/ai.bin");
    		frameCount = in.readUnsignedShort();
    		frameIndex = new byte[frameCount * 6];
    		// Load buffer containing frame positions
    		in.readFully(frameIndex, 0, frameCount * 6);

    		for(int e = 0; e < diff.length; e++) {
    			if(diff[e] == 0) {
    				if(animImages[imageIds[e]] == null) {
    					// Load image
    					byte[] dest = new byte[in.readUnsignedShort()];
    					in.read(dest);
    					animImages[imageIds[e]] = Image.createImage(dest, 0, dest.length);
    				} else {
    					// A cached image's bytes are still skipped, so the next one starts right.
    					in.skip(in.readUnsignedShort());
    				}
    			} else if(diff[e] > 0) {
    				for(int i = 0; i < diff[e]; i++) {
    					in.skip(in.readUnsignedShort());
    				}
    				// Load image
    				byte[] dest = new byte[in.readUnsignedShort()];
    				in.read(dest);
    				animImages[imageIds[e]] = Image.createImage(dest, 0, dest.length);
    			}
    		}
    	} catch(Exception e) {
    		logMessage("   error animation image");
    	} finally {
    		if(in != null) {
    			try {
    				in.close();
    			} catch(IOException e) {
    			}
    		}
    	}
	}

    private static void loadAnimFrameImages(int index, boolean packed) {
    	if(animImages == null) { animImages = new Image[ResourceNames.names.length]; }
    	AnimData ad = animData[index];

    	if((ad.flags & 1) != 0) return; // animations flagged with bit 1 load nothing

    	for(int a = 0; a < ad.imageIds.length; a++) {
    		// Check if the image is already loaded
    		if(animImages[ad.imageIds[a]] == null) {
    			if(packed) {
    				DataInputStream in = null;
        			try {
        				// Open buffer that contains a bunch of images used by the animations
        				in = openFrameStream("/ai.bin", ad.imageIds[a]);
        				// Load image
        				byte[] dest = new byte[in.readUnsignedShort()];
        				in.read(dest);
        				animImages[ad.imageIds[a]] = Image.createImage(dest, 0, dest.length);
        			} catch(Exception e) {
        			} finally {
        				if(in != null) {
        					try {
        						in.close();
        						frameIndex = null;
        						System.gc();
        					} catch(IOException e) {
        					}
        				}
        			}
    			} else {
    				try {
    					animImages[ad.imageIds[a]] = Image.createImage("/" + ResourceNames.names[ad.imageIds[a]]);
        			} catch(Exception e) {
        				logMessage("   error animation image");
        			}
    			}
    		}
    	}

    	// Point every actor using this animation at the loaded images
    	for(int a = 0; a < spriteCount; a++) {
    		if(sprites[a] == null || sprites[a].animation == null) { continue; }
    		if(sprites[a].animIndex != index) { continue; }

    		sprites[a].frames = new Image[ad.imageIds.length];
    		for(int b = 0; b < ad.imageIds.length; b++) {
    			sprites[a].frames[b] = animImages[ad.imageIds[b]];
    		}
    	}
    }

    /** Loads an image on first use and keeps it cached */
    public static Image getCachedImage(int index) {
    	if(cachedImages[index] == null) {
    		try {
    			cachedImages[index] = Image.createImage(ImagePaths.paths[index]);
			} catch(IOException e) {
				logMessage("!!! " + ImagePaths.paths[index]);
			}
    	}
    	return cachedImages[index];
    }

    private static void uncacheImage(Image img) {
    	if(img != null) {
	    	for(int a = 0; a < cachedImages.length; a++) {
	    		if(img.equals(cachedImages[a])) {
	    			cachedImages[a] = null;
	    			break;
	    		}
	    	}
    	}
    }

    /** Release cached image */
    public static void clearCachedImage(int index) {
    	cachedImages[index] = null;
    }

    /** Resets every sprite slot */
    private static void releaseAllSprites() {
		visibleSpriteCount = 0;
		spriteCount = 0;

		for(int i = 0; i < spritePoolSize; i++) {
			sprites[i].reset();
			sprites[i].frames = null;
			sprites[i].index = -1;
		}
    }

    private static void initSprites() {
		visibleSpriteCount = 0;
		spriteCount = 0;

		sprites = new Actor[spritePoolSize];
		visibleSprites = new Actor[spritePoolSize];
		for(int i = 0; i < spritePoolSize; i++) {
			sprites[i] = new Actor();
			// By default all sprites are available
			sprites[i].index = -1;
		}
		// Pooled sprites are taken from the end
		freeSpriteIndex = spritePoolSize;
		pendingSpawns = 0;
	}

    public static Actor createSprite(int animId, int y, boolean delaySpawn) {
		getAnimation(animId);
		loadAnimFrameImages(animId, true);

		Actor actor;
		if(delaySpawn) {
			freeSpriteIndex--;
			actor = sprites[freeSpriteIndex].init(freeSpriteIndex, animId, y);
			sprites[freeSpriteIndex].activate();
			pendingSpawns++;
		} else {
			actor = new Actor();
			actor.init(freeSpriteIndex, animId, y);
			actor.activate();
		}
		return actor;
	}

	// Swap 2 elements within a list
    private static void swapSprites(Actor[] s, int a, int b) {
		Actor tmp = s[b];
		s[b] = s[a];
		s[a] = tmp;
	}

	public static Actor getSprite(int find) {
		return sprites[find];
	}

	/** Removes a sprite and rebuilds the visible list */
	private static void removeSprite(int find) {
		if(find < actorCount) {
			sprites[find].reset();
			sprites[find].index = find;
			sprites[find].setFlag(28, true);
		} else {
			for(int a = find; a < spriteCount; a++) {
				if(find < spriteCount) {
					// Shift list: slot a holds the removed sprite, which is reset and moves up
					// past the sprite after it, which takes slot a
					sprites[a].index = -1;
					sprites[a].reset();
					if(a + 1 < spriteCount) {
						sprites[a + 1].index--;

						// Swap order
						swapSprites(sprites, a + 1, a);
					}
				}
			}
			spriteCount--;
		}
		collectVisible();
	}

	private static void addIfVisible(int a) {
		Actor spritePtr = sprites[a];
		if(spritePtr.index > -1) {
			if(!spritePtr.hasFlag(80)) {
				if(spritePtr.animation != null) {
					if((spritePtr.animation.flags & 1) == 0) {
						visibleSprites[visibleSpriteCount] = spritePtr;
						visibleSpriteCount++;
					}
				}
			}
		}
	}

	public static void collectVisible() {
		visibleSpriteCount = 0;
		for(int a = 0; a < spriteCount; a++) {
			addIfVisible(a);
		}
	}

	private static void logMessage(String msg) {
    	System.out.println(msg);
    }

    private static DataInputStream openResource(String res) {
    	return new DataInputStream(res.getClass().getResourceAsStream(res));
    }
    private static DataInputStream openFrameStream(String res, int frame) throws Exception {
    	DataInputStream in = new DataInputStream(res.getClass().getResourceAsStream(res));
		frameCount = in.readUnsignedShort();
		frameIndex = new byte[frameCount * 6];
		// Load buffer containing frame positions
		in.readFully(frameIndex, 0, frameCount * 6);
		// Locate frame we want, there are duplicates!
		int skipBytes = 0;
		short index = (short) readUnsigned(frameIndex, frame * 6 + 4, 2);
		if(index == -1) {
			// Find first valid offset before it
			skipBytes = frame > 0 ? readUnsigned(frameIndex, (frame - 1) * 6 , 4) : 0;
			frame--;
			while(skipBytes == -1) {
				skipBytes = readUnsigned(frameIndex, frame-- * 6, 4);
			}
		} else {
			// Find first valid offset before it
			skipBytes = index > 0 ? readUnsigned(frameIndex, (index - 1) * 6, 4) : 0;
			index--;
			while(skipBytes == -1) {
				skipBytes = readUnsigned(frameIndex, index-- * 6, 4);
			}
		}
		// The header and table were already read, so the skip is relative to the end of the table.
		// This call also replaces frameCount and frameIndex, which frameDataSize relies on.
		in.skip(skipBytes);
		return in;
    }
    private static int frameDataSize(int index) {
		int backOffset = 0, offset = 0;
		// An entry that shares another's data has that entry's size, and the previous end offset
		// is the nearest one before it that is not -1, as in openFrameStream.
		short shared = (short) readUnsigned(frameIndex, index * 6 + 4, 2);
		if(shared != -1) {
			index = shared;
		}
		if(index > 0) {
			backOffset = readUnsigned(frameIndex, (index - 1) * 6, 4);
		}
		for(int back = index - 2; backOffset == -1; back--) {
			backOffset = back >= 0 ? readUnsigned(frameIndex, back * 6, 4) : 0;
		}
		offset = readUnsigned(frameIndex, index * 6, 4);
		return offset - backOffset;
    }

    public static final int readUnsigned(byte data[], int offset, int size) {
		int number = 0;
		for (int i = 0; i < size; ++i) {
			number = (number << 8) | (data[offset + i] & 0xff);
		}
		return number;
	}

    public static short readShort(byte data[], int offset) {
    	return (short)((data[offset] << 8) + (data[offset+1] & 0xff));
    }

	public static byte readByte(byte data[], int offset) {
		return data[offset];
	}

	private static byte[] copyBytes(byte src[], int offset, byte dest[]) {
        System.arraycopy(src, offset, dest, 0, dest.length);
        return dest;
    }

    // Loads one sound into its player
    private static void loadSound(int id) {
    	if(audioPlayers[id] == null) {
    		DataInputStream in = null;
			try {
				in = openFrameStream("/sd.bin", id);
				byte[] data = new byte[frameDataSize(id)];
				in.readFully(data);
				InputStream inst = new ByteArrayInputStream(data);
				audioPlayers[id] = Manager.createPlayer(inst, "audio/midi");
				audioPlayers[id].realize();
				VolumeControl vol = (VolumeControl)audioPlayers[id].getControl("VolumeControl");
				vol.setLevel(80);
				inst.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(in != null) {
					try {
						in.close();
						frameIndex = null;
						System.gc();
					} catch(IOException e) {
					}
				}
			}
			lastSoundTime = System.currentTimeMillis();
    	}
    }

    // Play a sound with the given loop count
    public static void playSound(int id, int repeat) {
    	if(id < 0) return;

    	// These are recorded before the early returns, so they hold the requested sound even when
    	// nothing plays. previous keeps the sound played before this call.
    	int previous = currentSound;
    	currentLoops = repeat;
    	currentSound = id;
    	if(!soundOn) return;
    	if(hidden) return;

		if(audioPlayers == null) {
			try {
				DataInputStream in = openFrameStream("/sd.bin", 0);
				in.close();
				audioPlayers = new Player[frameCount];
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		loadSound(id);
		// The previously played sound is the one being stopped.
		if(audioPlayers[id] == null || previous >= 0 && audioPlayers[previous] != null && audioPlayers[previous].getState() == Player.STARTED) {
			stopSound(previous, false);
		}

		try {
			if(System.currentTimeMillis() - lastSoundTime < 100) {
				Thread.sleep(100);
			}
			currentLoops = repeat;
			currentSound = id;
    		audioPlayers[id].setLoopCount(repeat);
    		audioPlayers[id].start();
    	} catch(Exception e) {
    		logMessage("pSd");
    	}
    }

    // Stop audio i
    private static void stopSound(int id, boolean remove) {
    	if(id < 0 || audioPlayers == null || audioPlayers[id] == null) return;

    	try {
    		audioPlayers[id].stop();
    		audioPlayers[id].setMediaTime(0);
    		if(remove) {
    			audioPlayers[id].close();
    			currentSound = -1;
    			currentLoops = -1;
    			System.gc();
    		}
	    	lastSoundTime = System.currentTimeMillis();
    	} catch(Exception e) {
    		logMessage("sSd");
    	}
    }

    // Stop sound currently playing/leave cache
    private static void stopCurrentSound() {
    	stopSound(currentSound, false);
    }

    /** Reset all keys pressed (prepare to get new input). */
    public static void endInputFrame() {
    	keysReleased |= keysPressed;
    	lastTapKeys = 0;
    	keysPressed = keysDoubleTapped = 0;
    	framesSincePress = keysHeld = keyState = 0;
    	for(int a = 0; a < 32; a++) {
    		colorPalette[a] = 0;
    	}
    }

    /**
     * Get the current key state.
     * 
     * @return Key bitmask.
     */
    private static int readKeyState() {
    	return keyState;
    }

    // Adjust key states
    private static void updateKeyState() {
    	int now = readKeyState();
    	// keysPressed holds keys newly pressed since the last update. keysReleased holds keys
    	// just let go. keysHeld holds keys currently held.
    	keysPressed = now & ~keysHeld;
    	keysReleased = ~now & keysHeld;
    	keysHeld = now;

    	// Frames since the last press
    	framesSincePress++;
    	if(keysPressed != 0) {
    		// Check for a quick repeated press
    		if(lastTapKeys != 0 && framesSincePress < 4 && lastTapKeys == keysPressed) {
    			keysDoubleTapped = keysPressed;
    			lastTapKeys = 0;
    		} else {
    			framesSincePress = 0;
    			keysDoubleTapped = 0;
    			lastTapKeys = keysPressed;
    		}
    	} else {
    		if(keysDoubleTapped != 0) {
    			keysDoubleTapped = 0;
    		}
    	}
    }

    //Get key being held
    public static boolean isKeyDown(int key) {
        return (keysHeld & key) != 0;
    }

    //Get key being pressed
    public static boolean isKeyPressed(int key) {
        return (keysPressed & key) != 0;
    }

    //Get key being released
    public static boolean isKeyReleased(int key) {
        return (keysReleased & key) != 0;
    }

    /**
     * Set key held state.
     * 
     * @param key
     *            Key code.
     */
    public final void keyPressed(int key) {
        int ik = mapKeyCode(key);
        pressKey(ik);
    }

    /**
     * Set key released state.
     * 
     * @param key
     *            Key code.
     */
    public final void keyReleased(int key) {
        int ik = mapKeyCode(key);
        releaseKey(ik);
    }

    // Event handler for press a key
    private static void pressKey(int keyValue) {
        keyState |= keyValue;
    }

    // Event handler for release a key
    private static void releaseKey(int keyValue) {
    	keyState &= ~keyValue;
    	endInputFrame();
    }

    /**
     * Translates a key code into the game's key bitmask.
     * 
     * @param key
     *            Is the key.
     * @return The key translated.
     */
    private int mapKeyCode(int key) {
    	// Number keys, '*' and '#'
		switch(key) {
			case 48:
				return 65536;
			case 49:
				return 4096;
			case 50:
				return 256;
			case 51:
				return 8192;
			case 52:
				return 512;
			case 53:
				return 128;
			case 54:
				return 1024;
			case 55:
				return 16384;
			case 56:
				return 2048;
			case 57:
				return 32768;
			case 42:
				return 524288;
			case 35:
				return 1048576;
		}

		try {
			switch(getGameAction(key)) {
				case UP:
					return 4;
				case DOWN:
					return 8;
				case LEFT:
					return 1;
				case RIGHT:
					return 2;
			}
		} catch(Exception e) {
		}

		// Soft keys by raw key code
		switch(Math.abs(key)) {
			case 5:
			case 20:
				return 16;
			case 6:
			case 22:
				return 32;
			case 7:
			case 21:
				return 64;
			default:
				return 0;
		}
    }

    // Draw one image frame
    public static void drawImageRegion(Graphics g, Image img, int region_x, int region_y, int region_width, int region_height, int transform, int x_dest, int y_dest, int anchor) {
    	int offset = anchorOffset(anchor, transform, region_width, region_height);
		g.drawRegion(img, region_x, region_y, region_width, region_height,
			transform, x_dest - ((short) (offset >> 16) & 0xffff), y_dest - (short) (offset & 0xffff),
			Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrame(Graphics g, int frame, Image img, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
		if(frame == -1) return;
		int posx = (img.getWidth() / frameWidth);
		drawImageRegion(g, img,
			(frame % posx) * frameWidth, (frame / posx) * frameHeight,
			frameWidth, frameHeight, transform, x, y, anchor);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
	}

	// Packs the anchor offset as x << 16 | y
	private static int anchorOffset(int a, int t, int w, int h) {
		int x = 0;
		int y = 0;
		int n = 0;

		// Transforms with bit 4 set swap width and height
		if((t & 4) != 0) {
			n = w;
			w = h;
			h = n;
		}

		if((a & Graphics.BASELINE) != 0) {
			throw new IllegalArgumentException();
		}

		if((a & Graphics.HCENTER) != 0) {
			x = w >> 1;
		} else if((a & Graphics.RIGHT) != 0) {
			x = w;
		}
		if((a & Graphics.VCENTER) != 0) {
			y = h >> 1;
		} else if((a & Graphics.BOTTOM) != 0) {
			y = h;
		}
		return (x << 16) | y;
	}

	// Splits text into lines that fit the given width
	public static String[] wrapText(String text, Font f, int width, char separator) {
		Vector slices = new Vector();
		try {
			text += separator;

			int breakAt = 0;
			int lineStart = 0;
			for(int index = 0; index < text.length(); index++) {
				char ch = text.charAt(index);
				boolean atSeparator = (ch == separator);
				// Remember the last position where the line may be broken
				if((ch == ' ' || ch == ',') && isLatin1(ch) || atSeparator || !isLatin1(ch)) {
					breakAt = index;
				}

				// Find out if this slice will still fit
				boolean tooWide = f.stringWidth(text.substring(lineStart, index + 1)) > width;
				if(tooWide || atSeparator) {
					// Cut mid-word only when the slice holds no place to break
					if(tooWide && breakAt <= lineStart) {
						breakAt = index;
					}

					slices.addElement(text.substring(lineStart, breakAt));
					if(atSeparator) {
						// Make sure the separator is skipped
						lineStart = breakAt + 1;
					} else {
						lineStart = breakAt;
					}
				}
			}
		} catch(Exception e) {
			logMessage("subS");
		}
		String[] result = new String[slices.size()];
		slices.copyInto(result);
		return result;
	}

	private static boolean isLatin1(char a) {
		final int max = 255;
		return (short)a < max;
	}

	// Load an array of strings
	private static String[] readLines(String path) {
		StringBuffer buffer = new StringBuffer();
		Vector vstring = new Vector();
		DataInputStream in = null;
		try {
			in = new DataInputStream(path.getClass().getResourceAsStream(path));
			// Skip the two-byte header
			in.skip(2);
			char b;
			while((b = in.readChar()) != -1) {
				if(b == '\n') {
					buffer.deleteCharAt(buffer.length()-1);
					vstring.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
					continue;
				}
				buffer.append(b);
			}
			in.close();
		} catch(EOFException eofe) {
			// End of file
		} catch(IOException ioe) {
			logMessage(path);
		} finally {
			// The loop always ends at the end of the file, so the stream is closed here.
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
				}
			}
		}

		if(buffer.length() != 0) {
			vstring.addElement(buffer.toString());
		}

		String[] a = new String[vstring.size()];
		vstring.copyInto(a);
		return a;
	}

	// Draws the left corner icon
	public static void drawLeftIcon(Graphics g, int x, int y) {
		drawFrame(g, 0, getCachedImage(60), x, y - 20, 0, Graphics.TOP | Graphics.LEFT, 20, 20);
	}

	// Draws the right corner icon
	public static void drawRightIcon(Graphics g, int x, int y) {
		drawFrame(g, 1, getCachedImage(60), x - 20, y - 20, 0, Graphics.TOP | Graphics.LEFT, 20, 20);
	}

	private static void drawCenterIcon(Graphics g) {
		drawFrame(g, 2, getCachedImage(60), 120, 160, 0, Graphics.VCENTER | Graphics.HCENTER, 20, 20);
	}

	// Sort sprites by drawing order
	public final void sortSprites(Actor[] s, int len) {
		if(len > 1) {
			int half = (len >> 1);
			int rest = len - (len >> 1);
			Actor[] a = new Actor[half];
			Actor[] b = new Actor[rest];
			int x = 0;
			int y = 0;

			// Split data across 2 children
			for(x = 0; x < (len >> 1); x++) {
				a[x] = s[x];
			}
			for(x = (len >> 1); x < len; x++) {
				b[x - (len >> 1)] = s[x];
			}

			// Further divide the list
			sortSprites(a, (len >> 1));
			sortSprites(b, len - (len >> 1));

			if(isometric) {
				// Order overlapping sprites pairwise
				for(x = 0; x < len; x++) {
					for(y = x + 1; y < len; y++) {
						int posA = pixelToIsoCell(s[x].worldX, (s[x].worldY * s[x].scale));
						short ax = (short) (posA & 0xffff);
						short ay = (short) (posA >> 16 & 0xffff);
						int ah = ay + s[x].bounds[2];
						int aw = ax + s[x].bounds[3];

						int posC = pixelToIsoCell(s[y].worldX, (s[y].worldY * s[y].scale));
						short cx = (short) (posC & 0xffff);
						short cy = (short) (posC >> 16 & 0xffff);
						int ch = cy + s[y].bounds[2];
						int cw = cx + s[y].bounds[3];

						boolean outOfOrder = (aw > cx && ah > cy && (ax >= cw || ay >= ch));
						if(outOfOrder) {
							// Swap objects in list
							Actor swap = s[y];
							s[y] = s[x];
							s[x] = swap;
						}
					}
				}
			} else {
				mergeSprites(s, a, b, (len >> 1), len - (len >> 1));
			}
		}
	}

	private void mergeSprites(Actor[] s, Actor[] a, Actor[] b, int na, int nb) {
		int x = 0;
		int y = 0;

		// Merge ascending by depth
		for(int id = 0; id < na + nb; id++) {
			if(x < na && y < nb && isBefore(a[x], b[y])) {
				// Less than
				s[id] = a[x];
				x++;
			} else if(x < na && y < nb && !isBefore(a[x], b[y])) {
				// Greater than
				s[id] = b[y];
				y++;
			} else if(x >= na) {	// Easy case
				s[id] = b[y];
				y++;
			} else if(y >= nb) {
				s[id] = a[x];
				x++;
			}
		}
	}

	// Orders sprites by depth
	private static boolean isBefore(Actor a, Actor b) {
		if((a.groundY * a.scale) <= (b.groundY * b.scale)) {
			return true;
		}
		return false;
	}

	// Text with outline
	public static void drawOutlinedText(Graphics g, String t, int x, int y) {
		g.setColor(0x000000);

		g.drawString(t, x + 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(t, x - 1, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString(t, x, y + 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString(t, x, y - 1, Graphics.TOP | Graphics.HCENTER);

		// Face
		g.setColor(0xFFFFFF);
		g.drawString(t, x, y, Graphics.TOP | Graphics.HCENTER);
    }

	// Collects the image ids used by the given animations
	private static void collectImageIds(short[] anims) {
		int total = 0;
		for(int a = 0; a < anims.length; a++) {
			AnimData ad = animData[anims[a]];
			if((ad.flags & 1) != 0) continue;
			total += ad.imageIds.length;
		}

		animImageIds = new short[total];
		int pos = -1;
		for(int idx = 0; idx < anims.length; idx++) {
			AnimData ad = animData[anims[idx]];
			if((ad.flags & 1) != 0) continue;
			for(int a = 0; a < ad.imageIds.length; a++) {
				animImageIds[++pos] = (short)ad.imageIds[a];
			}
		}
	}

}
