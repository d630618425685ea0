package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private void handleItemInput() {
        if (isKeyPressed(64)) {
            // 返回
            applyPartyChange();
            endInputFrame();
            return;
        }
        if (isKeyPressed(65536)) {
            // 卸下装备
            Item weapon = party[actorIndex].equipment.slots[currentHeroIndex];
            // Items with id -1 are not returned to the inventory, but the slot is cleared either
            // way.
            if (weapon != null && weapon.id != -1) {
                inventory.add(weapon);
            }
            party[actorIndex].equipment.slots[currentHeroIndex] = null;
            applyPartyChange();
            endInputFrame();
        } else if (!itemPage.isEmpty()) {
            // A frame that moves the cursor only refreshes the name, so confirm is not handled on
            // the same frame.
            if (itemPage.selectionChanged()) {
                updateSelectedName();
                return;
            }
            if (isKeyPressed(176) && useItem(itemPage.getSelected(), actorIndex)) {
                // Calling init again with the same hero and level recomputes stats after the item
                // takes effect.
                party[actorIndex].init(party[actorIndex].heroId, party[actorIndex].level);
                applyPartyChange();
                endInputFrame();
            }
        }
    }
    private void showInventory() {
        start2(19, 4, null);
    }

    private void showSkillMenu() {
        start2(12, 4, null);
    }

    private void drawSkillList(Graphics graphics) {
        drawGameplay(graphics);
        scene.sprite.draw(graphics, scene.frame, GAME_WIDTH / 2, GAME_HEIGHT / 2, sceneFrame, false, false);
        // The list is rebuilt every frame from the acting member's current level.
        listIds = getUsableSkillIds(party[actionDelay], actionDelay);
        graphics.setColor(13280340);
        graphics.fillRoundRect(originX + 15, originY + 52, 128, 101, 10, 10);
        paintFrame(graphics, 13, 44, 155, true, true);
        graphics.setColor(3484169);
        // Only the window from battleTurn2 to battleTurn2 + cursorTicks is drawn, with rows 22 px
        // apart.
        for (int i = battleTurn2; i < battleTurn2 + cursorTicks && i < listIds.length; i++) {
            Skill s = skillTable[listIds[i]];
            if (i == listCursor) {
                graphics.setColor(10975288);
                graphics.fillRect(originX + 15, originY + 60 + (i - battleTurn2) * 22, 128, 20);
                drawFrame(graphics, 0, getCachedImage(24), originX + 14, originY + 60 + (i - battleTurn2) * 22, 3, 20, 12, 15);
            }
            paintRoleStats(graphics, s.name, originX + 77, originY + 60 + (i - battleTurn2) * 22);
        }
        // This indexes listIds, so listCursor must stay within the list.
        Skill s = skillTable[listIds[listCursor]];
        if (s != null && s.descMode > 0) {
            // The marquee moves 3 px per frame, clipped to a 140 px strip. It restarts at
            // heroSpeed once the text's right end passes originX + 6.
            heroDirection -= 3;
            graphics.setColor(3484169);
            graphics.setClip(originX + 10, 0, 140, GAME_HEIGHT);
            graphics.drawString(s.description, heroDirection, originY + 163, 20);
            graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            if (heroDirection + font.stringWidth(s.description) < originX + 6) {
                heroDirection = heroSpeed;
            }
        }
        // The arrows show only when rows are hidden above or below the window.
        if (battleTurn2 > 0) {
            drawFrame(graphics, 0, getCachedImage(9), originX + 130, originY + 58, 0, 20, 9, 12);
        }
        if (battleTurn2 + cursorTicks < listIds.length) {
            drawFrame(graphics, 0, getCachedImage(9), originX + 130, originY + 128, 3, 20, 9, 12);
        }
        graphics.drawImage(getCachedImage(63), 0, GAME_HEIGHT - 26, 20);
        graphics.drawImage(getCachedImage(2), GAME_WIDTH - 60, GAME_HEIGHT - 26, 20);
    }

    private void updateSkillMenu() {
        if (isKeyPressed(64)) {
            // 返回
            showSkillMenu();
            endInputFrame();
            return;
        }
        if (isKeyPressed(260)) {
            // 向上
            if (listCursor > 0) {
                listCursor--;
                if (listCursor < battleTurn2) {
                    battleTurn2--;
                }
            } else {
                // Wrapping up jumps to the last skill and scrolls so it sits on the bottom row.
                // With 7 skills and cursorTicks 4, the cursor goes to 6 and the top to 3. The top
                // is clamped to 0 when the list is shorter than the window.
                listCursor = listIds.length - 1;
                battleTurn2 = listIds.length - cursorTicks;
                if (battleTurn2 < 0) {
                    battleTurn2 = 0;
                }
            }
            // Restarts the description marquee for the new selection.
            heroDirection = heroSpeed;
        } else if (isKeyPressed(2056)) {
            // 向下
            if (listCursor < listIds.length - 1) {
                listCursor++;
                if (listCursor > battleTurn2 + cursorTicks - 1) {
                    battleTurn2++;
                }
            } else {
                // Wrapping down returns to the first skill with the window scrolled to the top.
                listCursor = 0;
                battleTurn2 = 0;
            }
            heroDirection = heroSpeed;
        } else if (isKeyPressed(176)) {
            // 使用
            Skill s = getSkill(actionDelay, listCursor);
            if (s.usable == 1 && party[actionDelay].hp > 0) {
                beginSkill(s);
            } else {
                showSubtitle("无法使用");
            }
        }
    }

    public static int countUsableSkills(int actorIndex) {
        int count = 0;
        LevelRule lr;
        for (int i = 0, len = (lr = allMonsters[actorIndex]).skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && party[actorIndex].level >= skillTable[lr.skillIds[i]].requiredLevel) {
                count++;
            }
        }
        return count;
    }

    /**
     * Makes two passes, the first to count and the second to fill, so the result has exactly as
     * many entries as usable skills. The level check uses hero.level, while the skill slots come
     * from allMonsters[actorIndex].
     */
    public static int[] getUsableSkillIds(Hero hero, int actorIndex) {
        int count = 0;
        LevelRule lr;
        for (int i = 0, len = (lr = allMonsters[actorIndex]).skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && hero.level >= skillTable[lr.skillIds[i]].requiredLevel) {
                count++;
            }
        }
        int[] result;
        int j;
        int i;
        int len;
        for (result = new int[count], j = 0, i = 0, len = (lr = allMonsters[actorIndex]).skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && hero.level >= skillTable[lr.skillIds[i]].requiredLevel) {
                result[j] = lr.skillIds[i];
                j++;
            }
        }
        return result;
    }

    /**
     * Returns the skillIndex-th skill whose id is positive and whose level requirement the hero
     * meets. If no such skill exists, index stays 0 and the skill in the first slot is returned.
     */
    public static Skill getSkill(int actorIndex, int skillIndex) {
        LevelRule lr = allMonsters[actorIndex];
        int count = 0;
        int index = 0;
        for (int i = 0, len = lr.skillIds.length; i < len; i++) {
            if (lr.skillIds[i] > 0 && party[actorIndex].level >= skillTable[lr.skillIds[i]].requiredLevel) {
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
        dialogBox = skill;
        dialogTimer = 0;
        confirming = false;
        start2(23, 4, null);
    }

    private void closeSkillTarget() {
        start2(19, 4, null);
    }

    private void drawCharSelect(Graphics graphics) {
        drawSkillList(graphics);
        graphics.drawImage(getCachedImage(71), 55, 125, 20);
        graphics.setColor(3484169);
        // The shift binds more loosely than the minus, so this is (240 - width) / 2. A 48 px
        // string starts at x = 96.
        graphics.drawString("选择人物", GAME_WIDTH - graphics.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(graphics, dialogTimer, getCachedImage(53), 102, 160, 0, 20, 36, 11);
        drawFrame(graphics, 0, getCachedImage(24), 75, 160, 0, 20, 12, 15);
        drawFrame(graphics, 0, getCachedImage(24), 153, 160, 3, 20, 12, 15);
        graphics.drawImage(getCachedImage(63), 0, GAME_HEIGHT - 26, 20);
        graphics.drawImage(getCachedImage(2), GAME_WIDTH - 60, GAME_HEIGHT - 26, 20);
    }

    private void updateSkillTarget() {
        if (confirming) {
            closeSkillTarget();
        } else {
            boolean valid = false;
            if (isKeyPressed(513)) {
                // Steps past members not in the party, wrapping at either end. The loop ends only
                // if at least one member has inParty set.
                while (!valid) {
                    if (--dialogTimer < 0) {
                        dialogTimer = party.length - 1;
                    }
                    if (party[dialogTimer].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(1026)) {
                while (!valid) {
                    if (++dialogTimer > party.length - 1) {
                        dialogTimer = 0;
                    }
                    if (party[dialogTimer].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(176)) {
                if (canUseSkill(dialogBox, dialogTimer)) {
                    // MP comes from actingIndex, the same member whose MP canUseSkill checked.
                    party[actingIndex].changeMp(-dialogBox.mpCost);
                    // The next frame sees confirming set and closes the screen.
                    confirming = true;
                    showSubtitle(new StringBuffer().append("使用技能").append(dialogBox.name).toString());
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
     * when this returns true. The parameter skillIndex is used as the party index of the target.
     */
    private static boolean canUseSkill(Skill skill, int skillIndex) {
        if (party[actingIndex].mp >= skill.mpCost) {
            if (skill.targetAll != 0) {
                // A party-wide skill heals each member by power only, with no level bonus.
                for (int i = 0; i < party.length; i++) {
                    if (party[i].inParty) {
                        party[i].heal(skill.power);
                    }
                }
            } else if (skill.reviveMode == 1) {
                // With reviveMode 1 a target at 0 hp is still healed. For power 50 at level 3 the
                // heal is 50 + 33 = 83.
                party[skillIndex].heal(skill.power + party[skillIndex].level * 11);
            } else {
                if (party[skillIndex].hp > 0) {
                    party[skillIndex].heal(skill.power + party[skillIndex].level * 11);
                } else {
                    // A target at 0 hp is refused, so no MP is spent.
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void openMainMenu() {
        start2(12, 4, null);
    }

    private void drawGrid(Graphics graphics) {
        drawGameplay(graphics);
        scene.sprite.draw(graphics, scene.frame, GAME_WIDTH / 2, GAME_HEIGHT / 2, sceneFrame, false, false);
        graphics.setColor(10975288);
        for (int i = 0; i < 3; i++) {
            graphics.drawRoundRect(originX + 28 + i * (animationFrame + 25), originY + 66, animationFrame, animationSpeed, 10, 10);
            graphics.fillRoundRect(originX + 28 + i * (animationFrame + 25), originY + 66, animationFrame, animationSpeed, 10, 10);
        }
        graphics.setColor(10975288);
        // The backing panel covers 7 cells and 8 gaps across, and 3 cells and 4 gaps down.
        graphics.fillRoundRect(originX + 15, originY + 99, animationFrame * 7 + cellGap * 8, animationFrame * 3 + cellGap * 4, 10, 10);
        graphics.setColor(13280340);
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 3; j++) {
                graphics.fillRoundRect(originX + 17 + i * (animationFrame + cellGap), originY + 101 + j * (animationSpeed + cellGap), animationFrame, animationSpeed, 10, 10);
                graphics.drawRoundRect(originX + 17 + i * (animationFrame + cellGap), originY + 101 + j * (animationSpeed + cellGap), animationFrame - 1, animationSpeed - 1, 10, 10);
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
            openMainMenu();
            endInputFrame();
        } else if (isKeyPressed(1026)) {
            // 此界面不处理该按键
        } else if (isKeyPressed(513)) {
            // 此界面不处理该按键
        } else if (!itemPage.isEmpty()) {
            if (itemPage.selectionChanged()) {
                updateSelectedName();
            }
        }
    }

    private void openItemGrid() {
        start2(12, 4, null);
    }

    private void drawItemInfo(Graphics graphics) {
        drawGameplay(graphics);
        scene.sprite.draw(graphics, scene.frame, GAME_WIDTH / 2, GAME_HEIGHT / 2, sceneFrame, false, false);
        graphics.setColor(13280340);
        graphics.fillRoundRect(originX + 15, originY + 39, 128, 94, 10, 10);
        paintFrame(graphics, 13, 32, 135, true, true);
        int startX = panelX;
        int startY = panelY;
        int extraY = 0;
        Item[] localItems = itemPage.items;
        int offset = itemPage.top;
        int count = itemPage.count;
        int rows = itemPage.visibleRows;
        int selected = itemPage.cursor;
        graphics.setColor(3355443);
        if (rows > 0) {
            for (int i = 0; i < rows && offset + i < count; i++) {
                int rowY = startY + 45 + (i * 22) + extraY;
                // Centres text in a 22 px row. With fontHeight 15, the text sits 2 px down.
                graphics.drawString(localItems[offset + i].name, startX + 65, rowY + (22 - fontHeight + 3) / 4, 20);
                if (selected == offset + i) {
                    drawFrame(graphics, 0, getCachedImage(24), startX + 40, rowY, 3, 20, 12, 15);
                    graphics.setClip(startX + 10, 0, 140, GAME_HEIGHT);
                    graphics.drawString(dialogText, heroDirection, startY + 143, 20);
                    graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    // This uses the same marquee rule as the skill list, driven by dialogText.
                    heroDirection -= 3;
                    if (heroDirection + font.stringWidth(dialogText) < startX + 6) {
                        heroDirection = heroSpeed;
                    }
                }
            }
            if (count > rows) {
                if (itemPage.top > 0) {
                    drawFrame(graphics, 0, getCachedImage(9), startX + 122, startY + 46, 0, 20, 9, 12);
                }
                if (itemPage.top + itemPage.visibleRows < itemPage.count) {
                    drawFrame(graphics, 0, getCachedImage(9), startX + 122, startY + 118, 3, 20, 9, 12);
                }
            }
        }
        drawText(graphics, getCachedImage(57), zeroPad(coinCount), originX + 109, originY + 170, 5, 0);
    }

    private void updateItemList() {
        if (isKeyPressed(64)) {
            // 返回
            openItemGrid();
            endInputFrame();
        } else {
            if (isKeyPressed(1026)) {
                // Category tabs stop at either end and do not wrap. Each change rebuilds the page
                // from the inventory filter.
                if (cellCount < itemGroups.length - 1) {
                    cellCount++;
                    showItemList(inventory.filter(itemGroups[cellCount]), 4, 25);
                }
            } else if (isKeyPressed(513)) {
                if (cellCount > 0) {
                    cellCount--;
                    showItemList(inventory.filter(itemGroups[cellCount]), 4, 25);
                }
            } else if (!itemPage.isEmpty()) {
                if (itemPage.selectionChanged()) {
                    updateSelectedName();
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
        dialog = item;
        itemCursor = 0;
        inDialog2 = false;
        start2(22, 4, null);
    }

    private void openItemList() {
        start2(12, 4, null);
    }

    private static void drawTargetSelect(Graphics graphics) {
        graphics.drawImage(getCachedImage(71), 55, 125, 20);
        graphics.setColor(3484169);
        graphics.drawString("选择人物", GAME_WIDTH - graphics.getFont().stringWidth("选择人物") >> 1, 135, 20);
        drawFrame(graphics, itemCursor, getCachedImage(53), 102, 160, 0, 20, 36, 11);
        drawFrame(graphics, 0, getCachedImage(24), 75, 160, 0, 20, 12, 15);
        drawFrame(graphics, 0, getCachedImage(24), 153, 160, 3, 20, 12, 15);
        graphics.drawImage(getCachedImage(63), 0, GAME_HEIGHT - 26, 20);
        graphics.drawImage(getCachedImage(2), GAME_WIDTH - 60, GAME_HEIGHT - 26, 20);
    }

    private void updateItemTarget() {
        // Set after a successful use, so the screen closes on the following frame.
        if (inDialog2) {
            openItemList();
        } else {
            boolean valid = false;
            if (isKeyPressed(513)) {
                while (!valid) {
                    if (--itemCursor < 0) {
                        itemCursor = party.length - 1;
                    }
                    if (party[itemCursor].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(1026)) {
                while (!valid) {
                    if (++itemCursor > party.length - 1) {
                        itemCursor = 0;
                    }
                    if (party[itemCursor].inParty) {
                        valid = true;
                    }
                }
            } else if (isKeyPressed(176)) {
                if (useItem(dialog, itemCursor)) {
                    inDialog2 = true;
                    showSubtitle(new StringBuffer().append("使用").append(dialog.name).toString());
                }
            } else if (isKeyPressed(64)) {
                openItemList();
                endInputFrame();
            }
        }
    }

    private void closeDialog() {
        dialogOpen = false;
        start2(10, 2, null);
    }

    private void drawBackground(Graphics graphics) {
        drawGameplay(graphics);
        graphics.setColor(3355443);
    }

    private void updateDialog() {
        // Only the back key closes this screen.
        if (isKeyPressed(64)) {
            closeDialog();
            endInputFrame();
        }
    }

    private void drawFadeIn(Graphics graphics) {
        // At one frame per tick, image 50 shows for frames 1 to 44 and image 61 for frames 45 to
        // 64. Frame 65 is plain white, and the state changes after that.
        fadeFrame++;
        if (fadeFrame > 65) {
            start2(2, 6, null);
        } else {
            fillScreen(graphics, 16777215);
            if (fadeFrame < 45) {
                // Anchor 3 centres the image on the given point.
                graphics.drawImage(getCachedImage(50), GAME_WIDTH / 2, GAME_HEIGHT / 2, 3);
            } else if (fadeFrame < 65) {
                graphics.drawImage(getCachedImage(61), GAME_WIDTH / 2, GAME_HEIGHT / 2, 3);
            }
        }
    }
    public static final int GAME_WIDTH = 240;
    public static final int GAME_HEIGHT = 320;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static final int fontHeight;
    public Actor scene;
    public Main game;
    public boolean running;
    public boolean loaded;
    public boolean dirty2;
    public static int exitCode;
    public static int animTick;
    public static Board battle;
    public static int[] levelRange;
    public static int mapIndex;
    public static int savedY;
    public static int[] baseXs;
    public static int[] baseYs;
    public static int coinCount;
    public static String[] labels;
    public int menuIndex;
    /**
     * Read when the instance is created, so labels must be set before the canvas is constructed.
     */
    public int menuCount = labels.length;
    public static int[][] itemLists;
    public static int currentPage;
    public static int levelId;
    public static int[] levelIds;
    public boolean confirmExit = false;
    public int confirmPage;
    public Image image;
    public static boolean inBattle;
    public static boolean inDialog;
    public static String[] helpTexts;
    public static String[] labels2;
    public static int borderColor;
    public static int panelX;
    public static int panelY;
    public static int sceneFrame;
    public static int originX;
    public static int originY;
    public static int actorIndex;
    public static int actionDelay;
    public static int actionMode;
    public static int cellGap;
    public static int animationFrame;
    public static int animationSpeed;
    public static int selectedIndex;
    public static Hero[] party;
    public static int[] actorIds;
    public static int actingIndex;
    public static int battleRound;
    public static int[][] battleStats;
    public static int currentHeroIndex;
    public static int listCursor;
    public static int cursorTicks;
    public static int battleTurn2;
    public static int[] listIds;
    public Skill dialogBox;
    public static int dialogTimer;
    public boolean confirming = false;
    public static String dialogText;
    public static int cellCount;
    public static int[][] itemGroups;
    public static int itemCursor;
    public Item dialog;
    public boolean inDialog2 = false;
    public static boolean dialogOpen;
    public static int eventCounter;
    public static int scriptIndex;
    public static int bankIndex;
    public static short[][][] animFrames;
    public static short[] layerIds;
    public static boolean scriptRunning;
    public static boolean commandPending;
    public static boolean isDefeat;
    public static int fadeFrame;
    public boolean introActive;
    public static boolean dialogDone;
    public static boolean scriptPaused;
    public static boolean hasEvent;
    public static boolean hasMenu;
    public static boolean flashDone;
    public static boolean hasSave;
    public static boolean hasLoad;
    public static boolean hasRest;
    public static int heroDirection;
    public static int heroSpeed;
    public static ItemList inventory;
    public static ItemList itemPage;
    public static Skill[] skillTable;
    public static LevelRule[] allMonsters;
    public static boolean cameraMoved;
    public static byte[] saveBuffer;
    public static int actorCount;
    public static Actor[] actorStates;
    public static int currentSound;

    public final void run() {
        // running is the stop flag, and the loop ends when it becomes true.
        while (!this.running) {
            try {
                updateKeyState();
                System.currentTimeMillis();
                if (this.introActive) {
                    updateIntro();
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
        // The sound is stopped before the app exits.
        stopSound(currentSound, true);
        this.game.exitApp();
    }

    /**
     * This busy-waits with yields. Time is measured from its own call, so one frame lasts the work
     * time plus 50 ms.
     */
    private static void sleepFrame(int delay) {
        long startTime = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - startTime < delay);
    }

    // commandPending 为真时执行指令的起始动作，否则检查指令是否完成并推进脚本
    private static void pollScriptCommand(short[] command) {
        if (scriptPaused) {
            return;
        }
        switch (command[0]) {
            // Mode 0 opens a dialog, mode 1 a subtitle and mode 2 a message. Each mode waits on
            // its own done flag: dialogDone, hasEvent or hasMenu.
            case 9: {
                short mode = command[4];
                if (commandPending) {
                    switch (mode) {
                        case 0:
                            openDialog(scriptString(command[1]), scriptString(command[2]), command[3], command[5]);
                            break;
                        case 1:
                            showSubtitle(scriptString(command[2]));
                            break;
                        case 2:
                            showMessage(scriptString(command[2]));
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
                            finishDialog();
                            nextCommand();
                            return;
                        }
                        break;
                    case 1:
                        if (hasEvent) {
                            nextCommand();
                            return;
                        }
                        break;
                    case 2:
                        if (hasMenu) {
                            finishMessage();
                            nextCommand();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 10:
                // command[1] is a bit position, so 3 waits for key mask 8.
                if (isKeyPressed(1 << command[1])) {
                    nextCommand();
                    return;
                }
                break;
            case 11:
                if (commandPending) {
                    startEffect(command[1]);
                    commandPending = false;
                    return;
                }
                if (flashDone) {
                    nextCommand();
                    return;
                }
                break;
            case 12:
                if (commandPending) {
                    focusCamera(getActor(command[1]), command[2] == 1);
                    commandPending = false;
                    return;
                }
                if (cameraMoved) {
                    nextCommand();
                    return;
                }
                break;
            case 13: {
                short mode = command[1];
                if (commandPending) {
                    switch (mode) {
                        case 0:
                            beginSave(command[2]);
                            break;
                        case 1:
                            beginLoad(command[2]);
                            break;
                        default:
                            break;
                    }
                    commandPending = false;
                    return;
                }
                switch (mode) {
                    case 0:
                        if (hasSave) {
                            endSave();
                            nextCommand();
                            return;
                        }
                        break;
                    case 1:
                        if (hasLoad) {
                            endLoad();
                            nextCommand();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
                if (testCondition(command[1], command[2], command[3])) {
                    nextCommand();
                    return;
                }
                break;
            case 15:
                if (testFlag(command[1])) {
                    nextCommand();
                    return;
                }
                break;
            case 16:
                if (checkItem(command[1], true)) {
                    refreshItems();
                    nextCommand();
                    return;
                }
                break;
            case 17:
                if (testState(command[1])) {
                    nextCommand();
                    return;
                }
                break;
            case 18:
                if (commandPending) {
                    beginRest(command[1], command[2], command[3]);
                    commandPending = false;
                    return;
                }
                if (hasRest) {
                    nextCommand();
                    return;
                }
                break;
            case 19:
                // This command never calls nextCommand, so the script stays on it.
                return;
            case 20:
                // nextCommand runs before the fields are read. The command array is still held
                // locally, so its values stay usable.
                nextCommand();
                setFlagValue(command[1], command[2], command[3]);
                return;
            case 21: {
                short actorId = command[1];
                if (command[2] == 0) {
                    // resetScene runs in both branches. The actor state becomes -1 only when
                    // command[2] is 0.
                    resetScene();
                    setActorState(actorId, -1);
                } else {
                    resetScene();
                }
                nextCommand();
                return;
            }
            case 22:
                nextCommand();
                // Both are set to -1 here, which lets command 25 place the player.
                mapIndex = -1;
                savedY = -1;
                // Takes a snapshot of every actor's position, sized by actorCount.
                baseXs = new int[actorCount];
                baseYs = new int[actorCount];
                for (int i = 0; i < actorCount; i++) {
                    baseXs[i] = actorStates[i].posX;
                    baseYs[i] = actorStates[i].posY;
                }
                levelId = command[1];
                currentPage = command[2];
                if (currentPage != 0) {
                    // command[3] gives the number of level ids, which follow from command[4]. For
                    // example, 2 ids come from command[4] and command[5].
                    levelIds = new int[command[3]];
                    for (int i = 0; i < levelIds.length; i++) {
                        levelIds[i] = command[4 + i];
                    }
                } else {
                    // A currentPage of 0 reads no level ids and sets flag 16 on the player's
                    // partner instead.
                    Actor.player.partner.setFlag(16, true);
                }
                Main.canvas.start2(29, 7, null);
                return;
            case 23:
                levelRange = new int[2];
                levelRange[0] = command[1];
                levelRange[1] = command[2];
                nextCommand();
                return;
            case 24: {
                Actor actor;
                (actor = getActor(command[1])).setFlag(8, command[2] != 0);
                actor.setFlag(128, command[2] != 0);
                actor.setFlag(16, command[3] == 0);
                nextCommand();
                return;
            }
            case 25:
                // The position is applied only while both markers are -1, as command 22 leaves
                // them.
                if (Actor.player != null && mapIndex == -1 && savedY == -1) {
                    Actor.player.posX = command[1];
                    Actor.player.posY = command[2];
                    Actor.player.groundY = Actor.player.posY;
                }
                nextCommand();
                return;
            case 26:
                setActorVisible(command[1], command[2] == 0);
                nextCommand();
                return;
            case 27: {
                short heroIndex = command[1];
                // actorIds is updated before init, which reads it. After that, stats are
                // recomputed and then fully restored.
                actorIds[heroIndex] = command[2];
                party[heroIndex].init(heroIndex, actorIds[heroIndex]);
                party[heroIndex].updateStats();
                party[heroIndex].restoreFull();
                nextCommand();
                return;
            }
            case 28:
                if (commandPending) {
                    beginDialog();
                    commandPending = false;
                    return;
                }
                if (!inDialog) {
                    nextCommand();
                    return;
                }
                break;
            case 29:
                nextCommand();
                Main.canvas.start2(14, 7, null);
                break;
            default:
                break;
        }
    }

    // 解析脚本数据，返回读取结束后的位置
    private static int loadScriptData(int dataIndex) {
        // Index 0 reads nothing and reports position 1.
        if (dataIndex == 0) {
            return dataIndex + 1;
        }

        int currentPos = dataIndex;
        // Counts are read as signed bytes, so they are in range only for 0 to 127.
        eventCounter = readByte(saveBuffer, currentPos);
        currentPos++;
        animFrames = new short[eventCounter][][];
        layerIds = new short[eventCounter];

        for (int i = 0; i < animFrames.length; i++) {
            layerIds[i] = readShort(saveBuffer, currentPos);
            currentPos += 2;

            short frameCount = readShort(saveBuffer, currentPos);
            currentPos += 2;
            animFrames[i] = new short[frameCount][];

            for (int j = 0; j < frameCount; j++) {
                byte frameId = readByte(saveBuffer, currentPos);
                currentPos++;
                int dataLength = readByte(saveBuffer, currentPos) + 1;
                currentPos++;
                animFrames[i][j] = new short[dataLength];
                animFrames[i][j][0] = (short) frameId;

                for (int k = 1; k < dataLength; k++) {
                    animFrames[i][j][k] = readShort(saveBuffer, currentPos);
                    currentPos += 2;
                }
            }
        }

        return currentPos;
    }

    public static void startScript(int scriptId) {
        scriptRunning = true;
        scriptIndex = scriptId;
        bankIndex = 0;
        commandPending = true;
    }

    private static void stopScript() {
        scriptRunning = false;
        bankIndex = -1;
        scriptIndex = -1;
        commandPending = false;
    }

    public static void runCurrentScript() {
        if (!scriptRunning) {
            return;
        }

        // scriptIndex selects the event and bankIndex the command within it. startScript resets
        // bankIndex to 0.
        runScript(animFrames[scriptIndex][bankIndex]);
    }

}
