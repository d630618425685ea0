package unnamed;

import game.Main;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: intro and menu drawing, input handling, level and sprite setup, and the per-frame update.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Face 0 is SYSTEM, style 0 is PLAIN, size 8 is SMALL.
     */
    public static Font defaultFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static int CANVAS_MODE;
    public Actor scene;
    public Main game;
    public boolean hidden;
    public boolean running;
    public boolean dirty;
    public boolean loaded;
    public boolean needsReload;
    public boolean enabled;
    public static int exitCode;
    public static int animTick;
    public static Board battle;
    public static int[] levelRange;
    public static int mapIndex;
    public static int savedY;
    public static int[] baseXs;
    public static int[] baseYs;
    public static int frameCount;
    public static Vector mapHistory;
    public static int[][] tileGrid;
    public static int animIndex;
    public static int animState;
    public static int offsetX;
    public static int offsetY;
    public static int bannerX;
    public static int bannerWidth;
    public static int animFrame;
    public int menuTimer;
    public int cursorRow;
    public int cursorCol;
    public int menuIndex;
    public int menuCount = ((GameCanvas) null).labels.length;
    public static int[][] itemLists;
    public static int currentPage;
    public static int levelId;
    public static int[] levelIds;
    public boolean promptActive = false;
    public int confirmPage;
    public Image promptImage;
    public static boolean inBattle;
    public static boolean inDialog;
    public static String[] menuTexts;
    public static int panelX;
    public static int panelY;
    public static int fontHeight;
    public static boolean introDone;
    public static int actorIndex;
    public static int actionMode;
    public static int cellGap;
    public static String[] menuLabels;
    public static int helpPage;
    public static Hero[] party;
    public static int[] actorIds;
    public static int actingIndex;
    public static int battleTurn;
    public static int cursorTicks;
    public Skill dialogBox;
    public boolean confirming = false;
    public static int cellCount;
    public static int[][] itemGroups;
    public Item dialog;
    public boolean dialogShown = false;
    public static String[] helpLines;
    public static int fontLineGap;
    public static boolean autoPlay;
    public static boolean dialogOpen;
    public static short[] colorTable;
    public static int eventCounter;
    public static int scriptIndex;
    public static int bankIndex;
    public static short[][][] animLayers;
    public static short[] layerIds;
    public static boolean isBattleActive;
    public int currentScreen;
    private int lastScreen;
    public boolean introActive;
    public static boolean dialogActive;
    public static boolean showBanner;
    public static boolean isCursorVisible;
    public static boolean isKeyLocked;
    public static boolean fadeActive;
    public static boolean flashActive;
    public static int fadeLevel;
    public static boolean clearScreen;
    public static boolean isRecordDirty;
    public static boolean isFightStarted;
    public static int moneyAmount;
    public static LevelRule[] allMonsters;
    public static int cameraX;
    public static int cameraY;
    public static int actorCount;
    public static short[] spriteAnimIds;
    public static int[] actorTargets;
    public static int[] actorDelays;
    public static boolean isPlayerDead;
    public static Actor[] actorStates;
    public static Actor[] effects;
    public static int effectCount;
    public static int actorTotal;
    public static int freeSpriteIndex;
    public static int pendingSpawns;
    public static boolean isAudioPlaying;
    public static int currentSound;
    public static int currentLoops;
    public static short[] animImageIds;

    /**
     * The intro runs in steps. States 0, 1 and 2 move a sprite through tileGrid, advancing every
     * second frame, to index 9, then 17, then the last row. So tileGrid needs at least 18 rows.
     * State 3 slides offsetX in. That unlocks the bannerX and offsetY slides, then the clipped
     * reveal, then the jump to the main menu.
     */
    private void playIntro(Graphics graphics) {
        graphics.drawImage(getCachedImage(5), 0, 0, 20);
        animFrame++;
        switch (animState) {
            case 0:
                graphics.drawImage(getCachedImage(22), tileGrid[animIndex][0], tileGrid[animIndex][1], 20);
                if (animIndex >= 9) {
                    animState = 1;
                } else if (animFrame % 2 == 0) {
                    animIndex++;
                }
                break;
            case 1:
                graphics.drawImage(getCachedImage(21), tileGrid[animIndex][0], tileGrid[animIndex][1], 20);
                if (animIndex >= 17) {
                    animState = 2;
                } else if (animFrame % 2 == 0) {
                    animIndex++;
                }
                break;
            case 2:
                graphics.drawImage(getCachedImage(68), tileGrid[animIndex][0], tileGrid[animIndex][1], 20);
                if (animIndex >= tileGrid.length - 1) {
                    animState = 3;
                } else if (animFrame % 2 == 0) {
                    animIndex++;
                }
                break;
        }
        // These checks come before the offsetX update below. They start drawing on the frame after
        // offsetX first reaches 59.
        if (offsetX == 59) {
            graphics.drawImage(getCachedImage(68), bannerX, 147, 20);
            // Steps left by 22 and is pinned at 115. For example, 181 gives 159, 137, then 115.
            bannerX = bannerX > 115 ? bannerX - 22 : 115;
        }
        if (offsetX == 59) {
            graphics.drawImage(getCachedImage(21), offsetY, 149, 20);
            // Steps right by 20 and is pinned at 7. For example, -53 gives -33, -13, then 7.
            offsetY = (offsetY < 7) ? offsetY + 20 : 7;
        }
        if (animState == 3) {
            graphics.drawImage(getCachedImage(22), offsetX, 133, 20);
            // Steps right by 20 and is pinned at 59. For example, -1 gives 19, 39, then 59.
            offsetX = offsetX < 59 ? offsetX + 20 : 59;
        }
        if (bannerX == 115) {
            // Grows by 10 until it is 1 or more, then is pinned at 1. For example, -19 gives -9,
            // then 1.
            bannerWidth = bannerWidth < 1 ? bannerWidth + 10 : 1;
            graphics.setClip(15, 19, bannerWidth, 1);
            graphics.drawImage(getCachedImage(67), 15, 19, 20);
            // The clip is restored to the full 240x320 screen so later drawing is not cut to the
            // reveal strip.
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(getCachedImage(66), 22, 62, 20);
        }
        // Checked after bannerWidth is updated above, so the white flash and the screen change
        // happen on the frame it reaches 1.
        if (bannerWidth == 1) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            changeScreen(4, 6, null);
        }
    }

    private void drawSoundMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(getCachedImage(54), 0, 0, 20);
        graphics.setColor(0xffffff);
        drawOutlinedText(graphics, "\u58f0\u97f3", (240 - graphics.getFont().stringWidth("\u58f0\u97f3")) / 2 - 15, (320 - graphics.getFont().getHeight()) / 2);
        // Both labels are positioned from the width of the first string, so the on/off label keeps
        // a fixed place whatever its own width.
        drawOutlinedText(graphics, isAudioPlaying ? "\u5f00" : "\u5173", (240 - graphics.getFont().stringWidth("\u58f0\u97f3")) / 2 + 25, (320 - graphics.getFont().getHeight()) / 2);
        drawRightIcon(graphics, 240, 320);
        drawLeftIcon(graphics, 0, 320);
    }

    /**
     * Preloads the menu images so the first menu frame does not load them. unloadMenuResources
     * frees the same three images.
     */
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
        drawFrame(graphics, menuIndex, getCachedImage(47), 92, 280, 0, 20, 56, 119 / menuCount);
        // cursorRow counts down from 4 and wraps back to 4. Taking it modulo 3 shifts the arrow by
        // 0 to 2 pixels.
        cursorRow = cursorRow > 0 ? cursorRow - 1 : 4;
        cursorCol = cursorCol > 0 ? cursorCol + 1 : 4;
        drawFrame(graphics, 0, getCachedImage(23), 44 - cursorRow % 3, 277, 0, 20, 17, 22);
        drawFrame(graphics, 0, getCachedImage(23), 179 - cursorCol % 3, 277, 2, 20, 17, 22);
        // Capped at 11, the value handleMainMenuInput waits for.
        if (menuTimer < 11) {
            menuTimer = menuTimer + 1;
        }
    }

    /**
     * Keys are ignored until drawMainMenu has counted 11 frames, so a key held from the previous
     * screen cannot pick an entry.
     */
    private void handleMainMenuInput() {
        if (menuTimer < 11) {
            return;
        }
        if (isKeyPressed(513)) {
            // Up and down wrap. For example, up from 0 gives menuCount - 1, and down from the last
            // entry gives 0.
            menuIndex = menuIndex > 0 ? menuIndex - 1 : menuCount - 1;
        } else if (isKeyPressed(1026)) {
            menuIndex = menuIndex < menuCount - 1 ? menuIndex + 1 : 0;
        } else if (isKeyPressed(176)) {
            switch (menuIndex) {
                case 0:
                    loaded = true;
                    needsReload = true;
                    changeScreen(10, 7, null);
                    break;
                case 1:
                    // Continue loads the save if a record exists, and otherwise falls back to a
                    // new game. Both paths set needsReload so updateGame reloads the data tables.
                    if (hasSaveRecord()) {
                        dirty = true;
                    } else {
                        loaded = true;
                    }
                    needsReload = true;
                    changeScreen(10, 7, null);
                    break;
                case 2:
                    Main.quitRequested = true;
                    game.quit();
                    break;
                case 3:
                    changeScreen(35, 4, null);
                    break;
                case 4:
                    changeScreen(6, 4, null);
                    break;
                case 5:
                    changeScreen(5, 4, null);
                    break;
                case 6:
                    // Opens the quit confirmation at its first page. handleInput then routes keys
                    // to confirmPage instead of the screen.
                    promptActive = true;
                    confirmPage = 0;
                    break;
            }
        }
    }

    private void handleSoundInput() {
        if (isKeyPressed(32)) {
            isAudioPlaying = !isAudioPlaying;
            if (isAudioPlaying) {
                // With no track recorded yet, this falls back to track 0 so playSound gets an
                // index.
                if (currentSound == -1) {
                    currentSound = 0;
                }
                playSound(currentSound, currentLoops);
            } else {
                stopCurrentSound();
            }
        } else if (isKeyPressed(64)) {
            // Back returns to the page screen (12) once play has started, and to the main menu (4)
            // before that.
            if (introDone) {
                changeScreen(12, 2, null);
            } else {
                changeScreen(4, 2, null);
            }
        }
    }

    private void updateGame() {
        try {
            // Exit codes 6–16, 24–25, 29–33, 39–42 and 57–63 use level set A. Every other code
            // uses set B.
            if ((exitCode >= 6 && exitCode <= 16)
                    || exitCode == 24 || exitCode == 25
                    || (exitCode >= 29 && exitCode <= 33)
                    || (exitCode >= 39 && exitCode <= 42)
                    || (exitCode >= 57 && exitCode <= 63)) {
                loadLevelSetA();
            } else {
                loadLevelSetB();
            }

            // needsReload reloads the goods, task and skill tables. dirty loads the save. loaded
            // starts a new game. The main menu sets needsReload together with one of the other
            // two.
            if (needsReload) {
                loadGoods();
                loadTasks();
                addGoodsToPool();
                loadSkills();
                loadNpcSkills();
            }

            if (dirty) {
                if (mapHistory != null) {
                    mapHistory.removeAllElements();
                }
                loadGame();
            }

            if (loaded) {
                if (mapHistory != null) {
                    mapHistory.removeAllElements();
                }

                // A new game restarts the history with map 0. mapIndex and savedY are set to -1 so
                // the stored-position block below is skipped.
                mapHistory.addElement(String.valueOf(0));
                exitCode = 0;
                mapIndex = -1;
                savedY = -1;
                actorIds = new int[]{1, 1, 1};
                initFlagTable();

                // Every party slot is rebuilt from actorIds, which is all 1 for a new game.
                for (int idx = 0; idx < party.length; idx++) {
                    party[idx] = new Hero();
                    party[idx].init(idx, actorIds[idx]);
                }
                setActive(0, true);
            }

            // Each step consumes the previous step's result: scene, then layers, then script data.
            // Animations must be fetched for every sprite before buildFrameIndices runs.
            sleepFrame(100);
            prepareLevel();
            loadScene(exitCode);
            int sceneResult = parseScene();
            int layerResult = parseLayers(sceneResult);
            loadScriptData(layerResult);

            for (int idx = 0; idx < spriteAnimIds.length; idx++) {
                short actorId = spriteAnimIds[idx];
                getAnimation(actorId);
            }

            sleepFrame(50);
            buildFrameIndices(spriteAnimIds);
            loadAnimImages(animImageIds);
            sleepFrame(50);
            loadMap(0, exitCode);
            setupLayout();
            effectCount = 0;
            actorTotal = 0;

            // After a battle (screen 29) the saved targets and delays are kept, so actors return
            // to where they were. Any other entry starts every actor with target -1 and delay 0.
            if (lastScreen != 29) {
                actorTargets = new int[actorCount];
                actorDelays = new int[actorCount];

                for (int idx = 0; idx < actorCount; idx++) {
                    actorTargets[idx] = -1;
                    actorDelays[idx] = 0;
                }
            }

            // A saved target restores the actor's target and base position, except for type 2
            // actors. Otherwise, type 3 actors listed in itemLists for this exit get flag 16 back.
            // This mirrors collectWaitingIndices.
            for (int idx = 0; idx < actorCount; idx++) {
                actorStates[idx].load(idx);
                actorStates[idx].reset();

                if (actorTargets[idx] != -1 && actorStates[idx].type != 2) {
                    actorStates[idx].target = actorTargets[idx];
                    actorStates[idx].x = baseXs[idx];
                    actorStates[idx].y = baseYs[idx];
                    actorStates[idx].lastY = actorStates[idx].y;
                } else if (actorStates[idx].type == 3 && itemLists[exitCode] != null) {
                    for (int slot = 0; slot < itemLists[exitCode].length; slot++) {
                        if (idx == itemLists[exitCode][slot]) {
                            actorStates[idx].setFlag(16, true);
                        }
                    }
                }

                addIfVisible(idx);
                actorTotal++;
            }

            scene = createSprite(42, 0, false);

            // -1 in either field means no stored position, so the player keeps the spot set by the
            // map load.
            if (mapIndex != -1 && savedY != -1) {
                Actor.player.x = mapIndex;
                Actor.player.y = savedY;
                Actor.player.lastY = Actor.player.y;
            }

            // The flags are cleared only after a full load. A later call with them still set would
            // reload tables or restart the game.
            setCameraTarget(Actor.player, true);
            clearScreen = true;
            loaded = false;
            dirty = false;
            needsReload = false;
            inBattle = true;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clears the player and dialog, then releases scene, layers, animations, sprites, map, tiles
     * and script. System.gc runs last, after all references are dropped.
     */
    private static void releaseResources() {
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
     * Stores, for the current exitCode, the indices of type 3 actors that carry flag 16, so
     * updateGame can restore that flag on the next visit. The first pass counts and the second
     * fills, so the array length equals the match count. With no matches it is an empty array, not
     * null.
     */
    private static void collectWaitingIndices() {
        int count = 0;

        for (int idx = 0; idx < actorCount; idx++) {
            if (actorStates[idx].type == 3
                    && actorStates[idx].hasFlag(16)) {
                count++;
            }
        }

        itemLists[exitCode] = new int[count];
        int slot = 0;

        for (int k = 0; k < actorCount; k++) {
            if (actorStates[k].type == 3
                    && actorStates[k].hasFlag(16)) {
                itemLists[exitCode][slot] = k;
                slot++;
            }
        }
    }

    /**
     * Page 0 builds a random encounter from allMonsters. Any other page builds a fixed one from
     * levelIds, at each rule's minLevel. Each spawn row holds monster id, level and group.
     */
    private void createBoard() {
        Object placeholder = null;
        int[][] spawns;
        if (currentPage == 0) {
            int count = randomInRange(0, 2, 4);
            spawns = new int[count][3];
            int filled = 0;
            int slot = 0;
            boolean looping = true;
            // A pick counts only if its rule lies inside levelRange. At least one such rule must
            // exist, or this loop keeps drawing.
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
            spawns = new int[levelIds.length][3];
            for (int idx = 0; idx < spawns.length; idx++) {
                LevelRule rule = allMonsters[levelIds[idx]];
                spawns[idx][0] = rule.monsterId;
                spawns[idx][1] = rule.minLevel;
                spawns[idx][2] = rule.group;
            }
        }
        cameraX = 0;
        cameraY = 0;
        battle = new Board();
        battle.init(this, levelId, getActiveMembers(), spawns, currentPage);
    }

    /**
     * Overlays take input in priority order: pause, banner, save prompt, popup, intro. The first
     * active one consumes the key, so the screen handlers below never see it.
     */
    private void handleInput() {
        if (hidden) {
            if (GameCanvas.isKeyPressed(64)) {
                // Resuming restarts the track and loop count that were playing before the pause.
                hidden = false;
                playSound(currentSound, currentLoops);
            }
            return;
        }

        if (showBanner) {
            updateSubtitle();
            return;
        }

        if (inDialog) {
            handleSavePrompt();
            return;
        }

        if (isKeyLocked) {
            updatePopup();
            return;
        }

        if (introActive) {
            return;
        }

        if (!promptActive) {
            switch (currentScreen) {
                case 1:
                    return;
                case 2:
                    // Both keys lead to screen 3. They differ only in the audio setting they leave
                    // behind.
                    if (GameCanvas.isKeyPressed(32)) {
                        changeScreen(3, 6, null);
                        isAudioPlaying = true;
                    } else if (GameCanvas.isKeyPressed(64)) {
                        changeScreen(3, 6, null);
                        isAudioPlaying = false;
                    }
                    return;
                case 3:
                    if (GameCanvas.isKeyPressed(176)) {
                        changeScreen(4, 6, null);
                    }
                    return;
                case 4:
                    handleMainMenuInput();
                    return;
                case 5:
                case 6:
                    if (GameCanvas.isKeyPressed(64)) {
                        if (introDone) {
                            changeScreen(12, 2, null);
                        } else {
                            changeScreen(4, 2, null);
                        }
                    }
                    return;
                case 10:
                    handleGameInput();
                    return;
                case 12:
                    handlePageInput();
                    return;
                case 13:
                case 14:
                    if (GameCanvas.isKeyPressed(176)) {
                        changeScreen(4, 6, null);
                    }
                    return;
                case 16:
                    handleSkillInput();
                    return;
                case 17:
                    handleViewInput();
                    return;
                case 18:
                    handleItemInput();
                    return;
                case 19:
                    updateSkillMenu();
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
                    updateDialog();
                    return;
                case 28:
                    handleShopMenuInput();
                    return;
                case 29:
                    battle.handleInput();
                    return;
                case 32:
                    handleSellInput();
                    return;
                case 33:
                    handleQuantityInput();
                    return;
                case 34:
                    returnToMenu();
                    return;
                case 35:
                    handleSoundInput();
                    return;
            }
        } else {
            // Quit and return prompts. Page 0 confirms quitting, pages 1 and 2 follow it, and page
            // 3 asks to return to the main menu.
            switch (confirmPage) {
                case 0:
                    if (GameCanvas.isKeyPressed(32)) {
                        confirmPage = 1;
                        try {
                            // The image is loaded only when page 1 is reached. If loading fails,
                            // promptImage keeps its previous value.
                            promptImage = Image.createImage("/logo/last.png");
                        } catch (IOException ex) {
                            IOException copy = ex;
                            ex.printStackTrace();
                        }
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        promptActive = false;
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
                        promptActive = false;
                        promptImage = null;
                    }
                    return;
                case 3:
                    if (GameCanvas.isKeyPressed(32)) {
                        // The order is: reset to start, switch to the main menu, then free the
                        // level resources.
                        returnToStart();
                        changeScreen(4, 7, null);
                        releaseResources();
                        promptActive = false;
                    }
                    if (GameCanvas.isKeyPressed(64)) {
                        promptActive = false;
                    }
                break;
            }
        }
    }

    public final void paint(Graphics graphics) {
        drawScreen(graphics);
    }

    /**
     * Pause and intro replace the whole frame. Otherwise the save prompt, the quit prompt or the
     * current screen is drawn. Overlays then draw on top.
     */
    private void drawScreen(Graphics graphics) {
        graphics.setFont(font);
        if (introActive) {
            drawIntro(graphics);
        } else if (hidden) {
            fillScreen(graphics, 0);
            graphics.drawImage(getCachedImage(54), 0, 0, 20);
            drawOutlinedText(graphics, "\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160);
            graphics.drawImage(getCachedImage(2), 180, 294, 20);
        } else {
            if (inDialog) {
                drawSavePrompt(graphics);
            } else if (!promptActive) {
                switch (currentScreen) {
                    case 1:
                        drawFadeIn(graphics);
                        break;
                    case 2:
                        fillScreen(graphics, 0);
                        drawCenterIcon(graphics);
                        drawRightIcon(graphics, 240, 320);
                        drawLeftIcon(graphics, 0, 320);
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
                        fadeActive = false;
                        paintPages(graphics);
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
                        paintSkillList(graphics);
                        break;
                    case 18:
                        paintUnequip(graphics);
                        break;
                    case 19:
                        drawSkillList(graphics);
                        break;
                    case 21:
                        drawItemInfo(graphics);
                        break;
                    case 22:
                        drawTargetSelect(graphics);
                        break;
                    case 23:
                        drawCharSelect(graphics);
                        break;
                    case 25:
                        drawBackground(graphics);
                        break;
                    case 28:
                        fadeActive = false;
                        paintShopMenu(graphics);
                        break;
                    case 29:
                        if (battle != null) {
                            fadeActive = false;
                            battle.paint(graphics);
                        }
                        break;
                    case 31:
                        drawPlaying(graphics);
                        break;
                    case 32:
                        paintSellPanel(graphics);
                        break;
                    case 33:
                        paintTotalPanel(graphics);
                        break;
                    case 34:
                        drawGrid(graphics);
                        break;
                    case 35:
                        drawSoundMenu(graphics);
                        break;
                }

                if (fadeActive) {
                    drawScrollingImage(graphics);
                }

                // These overlays are drawn only before startGame sets introDone.
                if (!introDone) {
                    if (flashActive) {
                        updateFlash();
                        drawFlash(graphics);
                    }

                    // The black fill covers the screen once fadeLevel reaches 10. Dialog, menu,
                    // popup and wipe are drawn after it, so they stay visible.
                    if (clearScreen || fadeLevel >= 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                    }

                    if (dialogActive) {
                        advanceDialog();
                        drawDialog(graphics);
                    }

                    if (isCursorVisible) {
                        updateMenu();
                        drawMenu(graphics);
                    }

                    if (isKeyLocked) {
                        drawPopup(graphics);
                    }

                    if (isRecordDirty) {
                        drawWipe(graphics);
                    }
                }

                // The banner is drawn last so it sits above every overlay.
                if (showBanner) {
                    drawSubtitle(graphics);
                }
            } else {
                switch (confirmPage) {
                    case 0:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(255, 255, 255);
                        // Anchor 17 is TOP|HCENTER, so x = 120 centres the text on the 240-pixel
                        // screen.
                        graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, 17);
                        graphics.drawString("\u662f", 0, 295, 0);
                        graphics.drawString("\u5426", 240 - graphics.getFont().stringWidth("\u5426"), 295, 0);
                        break;
                    case 1:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // Anchor 3 is HCENTER|VCENTER, so the image is centred on (120, 160).
                        graphics.drawImage(promptImage, 120, 160, 3);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 106, 17);
                        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 126, 17);
                        graphics.drawString("wap.portal.example", 120, 146, 17);
                        graphics.drawString("\u786e\u5b9a", 0, 295, 0);
                        graphics.drawString("\u9000\u51fa", 240 - graphics.getFont().stringWidth("\u9000\u51fa"), 295, 0);
                        break;
                    case 2:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(promptImage, 120, 160, 3);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053", 120, 106, 17);
                        graphics.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 126, 17);
                        graphics.drawString("\u786e\u5b9a", 0, 295, 0);
                        graphics.drawString("\u8fd4\u56de", 240 - graphics.getFont().stringWidth("\u8fd4\u56de"), 295, 0);
                        break;
                    case 3:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, 17);
                        graphics.drawString("\u662f", 0, 295, 0);
                        graphics.drawString("\u5426", 240 - graphics.getFont().stringWidth("\u5426"), 295, 0);
                        break;
                }
            }
        }
    }

    /**
     * Left-pads to eight digits. For example, 42 gives "00000042". Values of 10000000 and up are
     * returned unchanged. Negative values take the first branch, so -5 gives "0000000-5".
     */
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

        if (isFightStarted) {
            drawShake(graphics);
        }

        // Spawns are parked past actorTotal. Each one is swapped into slot idx + actorTotal, and
        // its index field is rewritten to match. actorTotal only grows after the loop, so every
        // swap lands in the next free live slot.
        if (pendingSpawns > 0) {
            for (int idx = 0; idx < pendingSpawns; idx++) {
                swapIdx = idx + actorTotal;
                swapSprites(actorStates, swapIdx, freeSpriteIndex);
                actorStates[swapIdx].index = swapIdx;
                actorStates[freeSpriteIndex].activate();
                addIfVisible(swapIdx);
                freeSpriteIndex++;
            }

            actorTotal += pendingSpawns;
            pendingSpawns = 0;
        }

        for (int idx = 0; idx < actorTotal; idx++) {
            // Actors of type 2 in state 2 are updated here and again in the next loop, so they
            // advance twice per frame.
            if (actorStates[idx].type == 2 && actorStates[idx].getState() == 2) {
                actorStates[idx].update();
            }
        }

        for (int idx = 0; idx < actorTotal; idx++) {
            actorStates[idx].update();
        }

        // Removal runs only after every actor has updated this frame, so no actor is dropped while
        // others are still iterating.
        for (int idx = 0; idx < actorTotal; idx++) {
            Actor actor = actorStates[idx];

            if (actor.hasFlag(64)) {
                removeSprite(actor.index);
            }
        }

        // Effects are sorted before painting, so painting follows the sorted order. The camera
        // moves before the map is drawn, so map and sprites share one offset.
        sortSprites(effects, effectCount);
        updateCamera(false);
        drawMap(graphics);

        for (int idx = 0; idx < effectCount; idx++) {
            effects[idx].paint(graphics);
        }

        drawOverlay(graphics);
    }

    /**
     * Ignored while the player is dead or a battle runs. Back pauses and stops the current sound.
     * endInputFrame runs after pause or startGame.
     */
    private void handleGameInput() {
        if (isPlayerDead || isBattleActive) {
            return;
        }

        if (isKeyPressed(64)) {
            hidden = true;
            stopSound(currentSound, false);
            endInputFrame();
            return;
        }

        if (isBattleActive) {
            return;
        }

        if (isKeyPressed(32)) {
            startGame();
            endInputFrame();
            return;
        }

        if (autoPlay && isKeyPressed(1048576) && moneyAmount != -1) {
            return;
        }

        // Toggles inBattle.
        if (isKeyPressed(65536)) {
            inBattle = !inBattle;
        }
    }

    private static void showSavePrompt() {
        inDialog = true;
    }

    private static void hideSavePrompt() {
        inDialog = false;
    }

    private static void drawSavePrompt(Graphics graphics) {
        graphics.drawImage(getCachedImage(62), 0, 139, 20);
        graphics.setColor(16777215);
        graphics.drawString("\u662f\u5426\u4fdd\u5b58?", 240 - graphics.getFont().stringWidth("\u662f\u5426\u4fdd\u5b58?") >> 1, 151, 0);
        graphics.drawImage(getCachedImage(63), 0, 294, 20);
        graphics.drawImage(getCachedImage(2), 180, 294, 20);
    }

    /**
     * The save runs before the prompt is hidden, and the confirmation banner shows after both.
     */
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
     * Preloads the images used on the game screens. Setting introDone stops drawScreen from
     * drawing the intro-time overlays.
     */
    private void startGame() {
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
        introDone = true;
        fadeActive = false;
        fontHeight = 0;
        changeScreen(12, 4, null);
    }
}
