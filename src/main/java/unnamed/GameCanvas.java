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

public final class GameCanvas extends Canvas implements Runnable {
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Font font;
  public static final int charWidth;
  /**
   * 字体行高.
   */
  public static final int lineHeight;
  public Actor scene;
  public static Actor activeScene;
  public Main game;
  public boolean active;
  public boolean paused;
  public boolean busy;
  public boolean locked;
  public boolean dirty;
  public boolean done;
  public static int exitCode;
  public static int animTick;
  public static Board battle;
  public static int[] levelRange;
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
  public static int bannerX;
  public static int bannerWidth;
  public static int animFrame;
  public int menuIndex;
  public int cursorIndex;
  public int cursorCol;
  public static String[] labels;
  public int menuCursor;
  /**
   * labels is filled in the static block, which always runs before instance fields, so this is 7.
   */
  public int menuCount = labels.length;
  public static int[][] itemLists;
  public static int focusIdx;
  public static int levelId;
  public static int[] levelIds;
  public boolean isWaiting = false;
  public int currentPage;
  public Image image;
  public static boolean isActionWaiting;
  public static boolean isRunning;
  public static String[] helpTexts;
  public static String[] labels2;
  public static int cursorRow2;
  public static int panelX;
  public static int panelY;
  public static int fontHeight;
  public static boolean introDone;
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
  public static int battleTurn;
  public static int battleRound;
  public static int[][] battleStats;
  public static final int[][] battleLayouts;
  public static int battleState;
  public static int listCursor;
  public static int cursorTicks;
  public static int battleTurn2;
  public static int[] listIds;
  public Skill dialogBox;
  public static int dialogTimer;
  public boolean confirming = false;
  public static String messageText;
  public static int cellCount;
  public static int[][] itemGroups;
  public static int itemCursor;
  public Item dialog;
  public boolean inDialog = false;
  public static String[] helpLines;
  public static int fontLineGap;
  public static boolean autoPlay;
  public static boolean dialogOpen;
  public static final short[] colorTable;
  public static int eventCounter;
  public static int scriptIndex;
  public static int bankIndex;
  public static short[][][] animFrames;
  public static short[] layerIds;
  public static boolean isBattleActive;
  public static boolean isVictory;
  public static boolean isDefeat;
  public int screenId;
  private int lastScreen;
  private int lastTouchY;
  public static int fadeFrame;
  public int loadFlags;
  public static final String[] introImageNames;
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
  public static int dialogPortraitY;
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
  public static int portraitIndex;
  public static boolean showPortrait;
  public static int bannerTimer;
  public static boolean showBanner;
  public static int bannerY;
  public static String bannerText;
  public static String[] bannerLines;
  public static int bannerLine;
  public static boolean hasEvent;
  public static int cursorBlink;
  public static int cursorPhase;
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
  public static boolean hasRest;
  public static int shopCategory;
  public static int minLevel;
  public static int maxLevel;
  public ItemList inventory2;
  public static final int[][] categoryGoods;
  public static byte goodsCursor;
  public Item hero;
  public static int heroX;
  public static int heroY;
  public static int heroDirection;
  public static int heroSpeed;
  public static ItemList inventory;
  public static ItemList itemPage;
  public static Item[] allItems;
  public static Location[] allQuests;
  public static Skill[] skillTable;
  public static LevelRule[] allMonsters;
  public static ItemList goodsPool;
  public static boolean cameraBounded;
  public static short[] cameraBounds;
  public static int cameraX;
  public static int cameraY;
  public static int targetScreenX;
  public static int collisionRaisedMask;
  public static int shakeFrames;
  public static Actor cameraTarget;
  public static boolean cameraMoved;
  public static int sceneTick;
  public static int sceneStep;
  public static boolean bufferedRender;
  public static short[][][] areaMap;
  public static Image[] imageCache;
  public static byte[] mapCells;
  public static boolean cameraFollow;
  public static boolean isDataReady;
  public static int dataOffset;
  public static short[] layerWidths;
  public static short[] layerHeights;
  public static byte[] layerOffsetX;
  public static byte[] tileHeights;
  public static byte[] flags;
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  public static int bufferWidth;
  public static int bufferHeight;
  public static int mapRows;
  public static int mapCols;
  public static int shakeTime;
  public static int flashAlpha;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int bufferRowTiles;
  public static int bufferColTiles;
  public static int drawnLeft;
  public static int drawnRight;
  public static int cameraX2;
  public static int cameraY2;
  public static int cameraZoom;
  public static int isoLayerHeight;
  public static int isoTileW;
  public static int isoTileH;
  public static int isoTileArea;
  public static Random random;
  public static String[] dialogLines;
  public static byte[] saveBuffer;
  public static int byteTableLength;
  public static byte[] byteTable;
  public static int actorCount;
  public static int loadLength;
  public static short[] actorIds2;
  public static int[] actorTargets;
  public static int[] actorDelays;
  public static int[] npcTargets;
  public static short[] projectiles;
  public static int layerCount;
  public static short[] enemyAi;
  public static short[] enemyHp;
  public static short[][] enemyGroups;
  public static byte[][][] enemyTileLayers;
  public static int enemyCount;
  public static int playerIndex;
  public static boolean isPlayerDead;
  public static boolean isEnemyAlert;
  public static boolean isBossSpawned;
  public static Image[] animImages;
  public static AnimData[] animData;
  public static int animTotal;
  public static int[] animDurations;
  public static final Object[] cacheObjects;
  public static Actor[] actorStates;
  public static Actor[] effects;
  public static int effectCount;
  public static int actorTotal;
  public static int screenHeight;
  public static int freeSpriteIndex;
  public static int pendingSpawns;
  public static byte[] indexBuffer;
  public static int soundCount;
  public static Player[] audioPlayers;
  public static boolean isAudioPlaying;
  public static int currentSound;
  public static int currentLoops;
  public static long lastSoundTime;
  public static int fps;
  public static int frameDuration;
  public static int keysReleasedNow;
  public static int deltaTime;
  public static int lastTapKeys;
  public static int elapsedSeconds;
  public static int keyState;
  public static int[] colorPalette;
  public static short[] colorTable2;

  static {
    Font.getDefaultFont();
    font=smallFont;
    charWidth=font.charWidth('中');
    font.charWidth('A');
    if (charWidth==font.getHeight()){
      // When the CJK glyph is exactly as wide as the font is tall, two pixels of spacing are
      // added. For example, 12 wide and 12 tall gives a line height of 14.
      lineHeight=charWidth+2;
    }else {
      lineHeight=font.getHeight();
    }
    animTick=100;
    new Vector();
    mapIndex=-1;
    savedY=-1;
    coinCount=0;
    tileGrid = new int[][]{{240, 28}, {142, 34}, {80, 47}, {43, 68}, {59, 76}, {77, 92}, {89, 114},
            {20, 114}, {-140, 114}, {1, 39}, {35, 51}, {64, 64}, {93, 82}, {51, 99}, {25, 121},
            {44, 135}, {150, 135}, {260, 135}, {240, 185}, {151, 157}, {87, 148}, {43, 118},
            {78, 96}, {121, 66}, {88, 50}, {20, 50}, {-140, 50}};
    offsetX = -118;
    offsetY = -103;
    bannerX = 361;
    labels = new String[]{"加入江湖", "再战天下", "更多游戏", "声音", "帮助", "关于", "隐归山林"};
    // One slot per itemLists entry, 100 in all. saveGame and loadGame walk exactly this many.
    itemLists = new int[animTick][];
    isActionWaiting=true;
    helpTexts = new String[]{"返回游戏", "声音", "返回主菜单"};
    labels2 = new String[]{"状态", "物品", "技能", "任务", "炼器", "系统"};
    // The count of entries in labels2, which is 6.
    cursorRow2=labels2.length;
    panelX=40;
    panelY=64;
    fontHeight=0;
    introDone=false;
    originX=40;
    originY=64;
    actorIndex=0;
    actionDelay=0;
    actionMode=0;
    cellGap=2;
    animationFrame=16;
    animationSpeed=16;
    menuLabels = new String[]{"返回游戏", "游戏设置", "游戏帮助", "关闭游戏"};
    selectedIndex=0;
    helpPage=0;
    pageCount=0;
    party=new Hero[3];
    actorIds = new int[]{1, 1, 1};
    actingIndex=0;
    equipSlots=new Item[3];
    battleTurn=0;
    battleRound=0;
    battleStats = new int[][]{{52, 96}, {52, 116}, {52, 136}, {102, 107}, {102, 127}};
    battleLayouts = new int[][]{{0, 3, 4, 5, 5}, {1, 3, 4, 5, 5}, {2, 3, 4, 5, 5}};
    listCursor=0;
    cursorTicks=4;
    itemGroups = new int[][]{{0,2,1,3,5,4,6,7,11}};
    fontLineGap=25;
    colorTable = new short[400];
    scriptIndex=-1;
    bankIndex=-1;
    isBattleActive=false;
    introImageNames = new String[]{"按7键可快速查看任务", "*键和#键能在您查看物品和任务菜单时上下翻页", "所有的付费功能都能获得赠送的金币", "商城药水不会耗费回合数", "死亡后选择付费，可继续进行战斗", "发送两次复活短信后，以后无限复活，再强的敌人也不怕!", "发送两次获得金钱短信后，以后无限金钱任你花!", "请随时保存游戏进度", "战斗前多准备药水", "为了更好的享受战斗，注意是否有更强大的装备可供更换", "不知道下一步怎么办时，记得查看任务"};
    dialogDone=true;
    chatLines=new String[2];
    dialogChars=new char[2][];
    // Whole characters that fit in 175 pixels. With 12-pixel glyphs that is 14 per line, and the
    // remainder is dropped.
    dialogCharsPerLine=175/charWidth;
    dialogPauseLimit=1;
    font.getHeight();
    dialogX=8;
    hudX=0;
    hudY=0;
    hudOffsetX=0;
    hudWidth=0;
    flashDone=true;
    flashType=-1;
    // The four diagonal steps of 2 pixels are: 0 up-left (-2,-2), 1 up-right (2,-2), 2 down-right
    // (2,2), and 3 down-left (-2,2). dirDy must keep the same index order.
    dirDx = new int[]{-2, 2, 2, -2};
    dirDy = new int[]{-2, -2, 2, 2};
    categoryGoods = new int[][]{{5, 0, 1, 2, 3, 4}, {6, 7}, {8, 10, 11}};
    heroSpeed=210;
    inventory=new ItemList();
    itemPage=new ItemList();
    goodsPool=new ItemList();
    cameraBounded=false;
    cameraBounds=new short[4];
    bufferedRender=true;
    // Seeding from the clock gives a different sequence each run.
    random=new Random(System.currentTimeMillis());
    // One cache slot for each entry in ImagePaths.paths.
    cacheObjects=new Object[ImagePaths.paths.length];
    screenHeight=240;
    currentSound=0;
    currentLoops=-1;
    colorPalette=new int[32];
    // 0 到 90 度的正弦表（定点 4096）
    int[] sineTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990,
            1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859,
            1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632,
            2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
            3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741,
            3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
            4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
  }

  /**
   * This returns the canvas held by Main, not necessarily this instance's creator.
   */
  public static GameCanvas getInstance() {
    return Main.canvas;
  }

  /**
   * The thread starts last, so the run loop never sees messageLog unset or the flag table
   * uninitialized.
   */
  public GameCanvas(Main game) {
    this.game = game;
    messageLog = new Vector();
    start2(3, 2, null);
    ((Canvas) this).setFullScreenMode(true);
    // This must run before loadGame, which overwrites the defaults with saved values.
    initFlagTable();
    new Thread(this).start();
  }

  /**
   * Opening with create=false throws when the store does not exist, and that throw is reported as
   * no save.
   */
  private static boolean hasSaveRecord() {
    try {
      // A save exists only if the store holds at least one record.
      return RecordStore.openRecordStore("HWQ", false).getNumRecords() > 0;
    } catch (Exception e) {
      return false;
    }
  }

  private void saveGame() {
    try {
      // This runs before any record is opened, so the state it gathers is what gets serialized.
      collectWaitingIndices();
      RecordStore store = RecordStore.openRecordStore("HWQ", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(byteStream)).writeInt(exitCode);
      // The save layout is positional, and loadGame reads fields back in exactly this order and
      // width. Any field added, removed or resized here must change there too. This slot and the
      // next are read back into mapIndex and savedY, not into player coordinates.
      out.writeInt(Actor.player.posX);
      out.writeInt(Actor.player.posY);
      out.writeInt(Board.stage);
      out.writeInt(messageLog.size());
      int i;
      for(i = 0; i < messageLog.size(); ++i) {
        out.writeUTF((String)messageLog.elementAt(i));
      }

      out.writeInt(coinCount);

      int heroIndex;
      Hero member;
      for(heroIndex = 0; heroIndex < actorIds.length; ++heroIndex) {
        out.writeInt(actorIds[heroIndex]);
        member = party[heroIndex];
        out.writeBoolean(member.joined);
        out.writeInt(member.level);
        out.writeInt(member.exp);
        out.writeInt(member.hp);
        out.writeShort(member.equipment.count);

        for(int slot = 0; slot < member.equipment.count; ++slot) {
          out.writeShort(member.equipment.items[slot].id);
        }
      }

      out.writeShort(inventory.count);

      Item entry;
      for(i = 0; i < inventory.count; ++i) {
        entry = inventory.items[i];
        out.writeShort(entry.id);
        // The count is written as one byte, so only -128..127 survives the round trip. loadGame
        // re-adds each id that many times, so a stack of 3 becomes three add(id) calls.
        out.writeByte(entry.count);
      }

      out.writeShort(allQuests.length);

      Location quest;
      for(i = 0; i < allQuests.length; ++i) {
        quest = allQuests[i];
        out.writeBoolean(quest.accepted);
        out.writeBoolean(quest.finished);
        out.writeByte(quest.stage);
        out.writeInt(quest.progress);
        out.writeShort(quest.counter);
      }

      out.writeInt(moneyAmount);
      out.writeBoolean(autoPlay);
      out.writeShort(goodsPool.count);

      for(i = 0; i < goodsPool.count; ++i) {
        entry = goodsPool.items[i];
        out.writeBoolean(entry.unlocked);
      }

      out.writeShort(colorTable.length);

      for(i = 0; i < colorTable.length; ++i) {
        out.writeShort(colorTable[i]);
      }

      // 10000 表示该槽位为空
      short emptyMarker = 10000;

      // One entry is written per itemLists slot. itemLists was sized from animTick, so the two
      // stay equal only while animTick is 100.
      for(i = 0; i < animTick; ++i) {
        if (itemLists[i] == null) {
          // The marker is a short but is written with writeInt, taking 4 bytes like a real length.
          out.writeInt(emptyMarker);
        } else {
          out.writeInt(itemLists[i].length);

          for(int j = 0; j < itemLists[i].length; ++j) {
            out.writeInt(itemLists[i][j]);
          }
        }
      }

      byte[] data = byteStream.toByteArray();
      // Only record 1 is ever used. The first save adds it, and later saves overwrite it in place.
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }

      store.closeRecordStore();
      out.close();
    } catch (Exception e) {
    }

  }

  private static void loadGame() {
    DataInputStream stream = null;

    try {
      RecordStore store = RecordStore.openRecordStore("HWQ", false);
      byte[] record = store.getRecord(1);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
      stream = new DataInputStream(byteStream);
      exitCode = stream.readInt();
      mapIndex = stream.readInt();
      savedY = stream.readInt();
      Board.stage = stream.readInt();
      int logCount = stream.readInt();

      for(int i = 0; i < logCount; ++i) {
        // Entries are appended to the existing log without clearing it first, so loading twice
        // duplicates entries.
        messageLog.addElement(stream.readUTF());
      }

      coinCount = stream.readInt();

      int i;
      for(i = 0; i < actorIds.length; ++i) {
        actorIds[i] = stream.readInt();
        party[i] = new Hero();
        party[i].init(i, actorIds[i]);
        party[i].joined = stream.readBoolean();
        party[i].level = stream.readInt();
        party[i].exp = stream.readInt();
        party[i].hp = stream.readInt();
        short slotCount = stream.readShort();

        // Each slot holds one id, and -1 leaves that slot unset. A non-negative id must be a valid
        // index into allItems.
        for(int slot = 0; slot < slotCount; ++slot) {
          short itemId;
          if ((itemId = stream.readShort()) != -1) {
            party[i].equipment.set(allItems[itemId], slot);
          }
        }

        // init runs a second time after the equipment slots are filled, so this call sees the
        // loaded equipment. The joined, level, exp and hp values read above are not read again.
        party[i].init(i, actorIds[i]);
      }

      // The list is cleared and then replaced, so any other holder of the old list sees it empty.
      inventory.clear();
      inventory = new ItemList();

      short count = stream.readShort();
      for(i = 0; i < count; ++i) {
        short itemId = stream.readShort();
        byte amount = stream.readByte();
        for(int j = 0; j < amount; ++j) {
          // Entries are rebuilt one unit at a time through add. A negative amount adds nothing.
          inventory.add(itemId);
        }
      }

      count = stream.readShort();

      // The saved quest count indexes straight into allQuests. A save holding more quests than the
      // current table throws, and the rest of the load is skipped.
      for(i = 0; i < count; ++i) {
        Location quest;
        (quest = allQuests[i]).accepted = stream.readBoolean();
        quest.finished = stream.readBoolean();
        quest.stage = stream.readByte();
        quest.progress = stream.readInt();
        quest.counter = stream.readShort();
      }

      moneyAmount = stream.readInt();
      autoPlay = stream.readBoolean();
      count = stream.readShort();

      for(i = 0; i < count; ++i) {
        Item goods;
        (goods = goodsPool.items[i]).unlocked = stream.readBoolean();
      }

      count = stream.readShort();

      for(i = 0; i < count; ++i) {
        // colorTable is fixed at 400 entries. A saved length above that throws part way through
        // the load.
        colorTable[i] = stream.readShort();
      }

      for(i = 0; i < animTick; ++i) {
        int length;
        // This literal has to match the emptyMarker written by saveGame. A slot with that value
        // stays null.
        if ((length = stream.readInt()) != 10000) {
          itemLists[i] = new int[length];

          for(int j = 0; j < itemLists[i].length; ++j) {
            itemLists[i][j] = stream.readInt();
          }
        }
      }

      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }

    }

  }

  /**
   * Entries 0 and 1 start at 1 and all others at 0.
   */
  private static void initFlagTable() {
    colorTable[0] = 1;
    colorTable[1] = 1;
    colorTable[2] = 0;

    for(int i = 3; i < colorTable.length; ++i) {
      colorTable[i] = 0;
    }

  }

  /**
   * Every image fetched here for a menu is released by the matching case in leaveMenuState. Keep
   * the two lists in step, or images stay cached.
   */
  private void enterMenuState(int menu) {
    switch(menu) {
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
        // Menu 5 shows line 1 of help.txt, and menu 6 shows line 0.
        setCredits(readLines("/help.txt")[1], false, false, null);
        return;
      case 6:
        setCredits(readLines("/help.txt")[0], false, false, null);
        return;
      case 10:
        updateGame();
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
        actingIndex = 0;
        return;
      case 17:
      case 18:
      default:
        return;
      case 19:
        actingIndex = 0;
        listCursor = 0;
        // actingIndex is reset first because the skill list is built for party[actingIndex].
        listIds=getUsableSkillIds(party[actingIndex],actingIndex);
        return;
      case 21:
        cellCount = 0;
        // cellCount 0 selects the first and only group in itemGroups.
        showItemList(inventory.select(itemGroups[cellCount]),4,25);
        return;
      case 25:
        // moneyAmount is used as the quest index here, so it must be within allQuests when menu 25
        // opens. Text is wrapped to 130 pixels.
        helpLines = wrapText(allQuests[moneyAmount].description,font,130,'^');
        return;
      case 28:
        buildShopList();
        return;
      case 29:
        createBoard();
    }
  }

  private void leaveMenuState(int menu) {
    switch(menu) {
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
        releaseResources();
        break;
      case 13:
        clearCachedImage(10);
        break;
      case 14:
        clearCachedImage(10);
        break;
      case 29:
        // The board is dropped and the camera returns to the player, so no later frame follows the
        // disposed battle.
        battle.dispose();
        battle=null;
        setCameraTarget(Actor.player,true);
    }
    // Collection is requested after every menu exit, after the released images are unreferenced.
    System.gc();
  }

}
