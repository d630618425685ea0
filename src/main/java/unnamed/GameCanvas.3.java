package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
    public Scene scene;
    public boolean running;
    public boolean dirty;
    public boolean dirty2;

    public static int exitCode;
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
    public int currentTab;
    public int cursorRow;
    public int cursorCol;
    public static String[] labels;
    public int menuIndex;
    public static int[][] itemLists;
    public boolean confirmExit = false;
    public int confirmPage;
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
    public static PartyMember[] party;
    public static int actingIndex;
    public static Item[] equipSlots;
    public static int battleTurn;
    public static int battleRound;
    public static int[][] battleStats;
    public static final int[][] battleLayouts;
    public static int currentHeroIndex;
    public static String dialogText;
    public static int cellCount;
    public static int[][] itemGroups;
    public static String[] helpLines;
    public static int fontLineGap;
    public static int moneyAmount;
    public static int heroDirection;
    public static int heroSpeed;
    public static ItemList inventory;
    public static ItemList itemPage;
    public static Quest[] allQuests;
    public static int currentSound;
    public static int currentLoops;

    private void returnToStart() {
        // free the menu images before going back to the title screen
        releaseImage(7);
        releaseImage(64);
        releaseImage(51);
        releaseImage(52);
        releaseImage(19);
        releaseImage(63);
        releaseImage(2);
        releaseImage(46);
        releaseImage(56);
        releaseImage(77);
        releaseImage(9);
        releaseImage(57);
        releaseImage(58);
        releaseImage(4);
        releaseImage(53);
        releaseImage(71);
        releaseImage(69);
        releaseImage(1);
        // While introDone is false, paintPages draws nothing.
        introDone = false;
        // Restarts whatever sound and loop count were last recorded.
        playSound(currentSound, currentLoops);
        start2(10, 2, null);
    }

    private void handleInput2() {
        if (isKeyPressed(513)) {
            // fontHeight selects the menu page 0-5. Moving back from 0 wraps to the last entry of
            // labels2; moving forward wraps to 0 once cursorRow2 - 1 is reached.
            fontHeight = fontHeight > 0 ? fontHeight - 1 : labels2.length - 1;
            return;
        }

        if (isKeyPressed(1026)) {
            fontHeight = fontHeight < cursorRow2 - 1 ? fontHeight + 1 : 0;
            return;
        }

        if (isKeyPressed(260)) {
            switch (fontHeight) {
                case 0:
                    // actorIndex cycles over the messageLog entries. If messageLog is empty,
                    // stepping back from 0 gives -1.
                    actorIndex = actorIndex > 0 ? actorIndex - 1 : messageLog.size() - 1;
                    return;
                case 1:
                    // updateSelectedName runs only when the page has items and handleKeys returns
                    // true.
                    if (!itemPage.isEmpty() && itemPage.handleKeys()) {
                        updateSelectedName();
                        return;
                    }
                    return;
                case 2:
                    actionDelay = actionDelay > 0 ? actionDelay - 1 : messageLog.size() - 1;
                    return;
                case 3:
                    return;
                case 4:
                    // On page 4, selectedIndex steps back only once helpPage is already 0. All
                    // three values stop at 0 instead of wrapping.
                    if (helpPage == 0) {
                        selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : 0;
                    }

                    helpPage = helpPage > 0 ? helpPage - 1 : 0;
                    pageCount = pageCount > 0 ? pageCount - 1 : 0;
                    return;
                case 5:
                    actionMode = actionMode > 0 ? actionMode - 1 : menuLabels.length - 1;
                    return;
            }
        } else if (isKeyPressed(2056)) {
            switch (fontHeight) {
                case 0:
                    // Mirrors the 260 branch in the other direction. Pages 3 and 4 ignore this
                    // key.
                    actorIndex = actorIndex < messageLog.size() - 1 ? actorIndex + 1 : 0;
                    return;
                case 1:
                    if (!itemPage.isEmpty() && itemPage.handleKeys()) {
                        updateSelectedName();
                        return;
                    }
                    return;
                case 2:
                    actionDelay = actionDelay < messageLog.size() - 1 ? actionDelay + 1 : 0;
                    return;
                case 3:
                case 4:
                    return;
                case 5:
                    actionMode = actionMode < menuLabels.length - 1 ? actionMode + 1 : 0;
                    return;
            }
        } else {
            if (isKeyPressed(176)) {
                switch (fontHeight) {
                    case 0:
                        openSkills();
                        break;
                    case 1:
                        if (!itemPage.isEmpty() && isKeyPressed(176)) {
                            // Only items of type 6 or 7 can be started from this page; any other
                            // type shows a subtitle instead.
                            if (itemPage.getSelected().type == 6 || itemPage.getSelected().type == 7) {
                                beginItem(itemPage.getSelected());
                            } else {
                                showSubtitle("无法使用");
                            }
                        }
                        break;
                    case 2:
                        showInventory();
                        break;
                    case 4:
                        openShop(1, 1, 20);
                        break;
                    case 5:
                        // actionMode indexes menuLabels. Entry 0 returns to the title, and entry 3
                        // only raises confirmExit with confirmPage 3.
                        switch (actionMode) {
                            case 0:
                                returnToStart();
                                break;
                            case 1:
                                start2(35, 4, null);
                                break;
                            case 2:
                                start2(6, 4, null);
                                break;
                            case 3:
                                confirmExit = true;
                                confirmPage = 3;
                                break;
                        }
                        break;
                }

                // Runs after every 176 press, including page 3, which has no action of its own.
                endInputFrame();
                return;
            }

            if (isKeyPressed(64)) {
                // Key 64 leaves to the title from any page.
                returnToStart();
                endInputFrame();
            }
        }
    }

    private void refreshItemList() {
        // cellCount is reset first because it is also the index into itemGroups, so the first
        // group is always the one shown.
        cellCount = 0;
        showItemList(inventory.filterByTypes(itemGroups[cellCount]), 4, 25);
        // The quest chosen by moneyAmount has its description wrapped to width 120 with '^' passed
        // to wrapText.
        helpLines = wrapText(allQuests[moneyAmount].description, font, 120, '^');
    }

    private void paintPages(Graphics graphics) {
        // Paints the menu page selected by fontHeight, and only after introDone is set.
        if (introDone) {
            drawGameplay(graphics);
            scene.menuPanel.paint(graphics, scene.menuPanelImage, 120, 160, fontHeight, false, false);
            int itemCountPerLine;
            switch (fontHeight) {
                case 0:
                    for (int i = 0; i < messageLog.size(); ++i) {
                        graphics.setColor(13280340);
                        // Member rows are 48 px apart with 43 px boxes, leaving a 5 px gap. The
                        // selected row is repainted in the highlight colour over the plain boxes.
                        graphics.fillRoundRect(originX + 15, i * 48 + originY + 38, 130, 43, 10, 10);
                        drawFrame(graphics, i, getCachedImage(51), originX + 80, i * 48 + originY + 50, 0, 20, 49, 20);
                        drawFrame(graphics, 0, getCachedImage(52), originX + 63, i * 48 + originY + 46, 0, 20, 82, 27);
                    }

                    graphics.setColor(10975288);
                    graphics.fillRoundRect(originX + 15, actorIndex * 48 + originY + 38, 130, 43, 10, 10);
                    graphics.drawImage(getCachedImage(25), originX + 70, actorIndex * 48 + originY + 45, 20);
                    // Stats are drawn only for the first three rows, at y = originY + 47 + 48 *
                    // actorIndex; for example, row 2 gives originY + 143.
                    switch (actorIndex) {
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

                    // Portrait frames are drawn last so they sit on top of the boxes and
                    // highlight.
                    for (int i = 0; i < messageLog.size(); ++i) {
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
                        for (itemCountPerLine = 0; itemCountPerLine < visibleCount; ++itemCountPerLine) {
                            int itemIndex = firstIndex + itemCountPerLine;
                            if (itemIndex >= total) {
                                break;
                            }

                            int rowY = py + 45 + itemCountPerLine * 22;
                            // Rows are 22 px apart and text is nudged down by a quarter of the
                            // spare height, using integer division; with lineHeight 15 that is (22
                            // - 15 + 3) / 4 = 2, so text starts at rowY + 2.
                            int textY = rowY + (22 - lineHeight + 3) / 4;
                            if (selectedSlot == itemIndex) {
                                graphics.setColor(10975288);
                                graphics.fillRect(px + 15, rowY, 128, 20);
                                drawFrame(graphics, 0, getCachedImage(24), px + 14, rowY, 3, 20, 12, 15);
                                graphics.setColor(3484169);
                                graphics.setClip(px + 10, 0, 140, 320);
                                // Scrolling text: the clip narrows drawing to the panel strip and
                                // is then reset to the full 240x320 screen. Each paint moves the
                                // text 3 px left, and once its right edge passes px + 6 it
                                // restarts at heroSpeed.
                                graphics.drawString(dialogText, heroDirection, py + 148, 20);
                                graphics.setClip(0, 0, 240, 320);
                                heroDirection -= 3;
                                if (heroDirection + font.stringWidth(dialogText) < px + 6) {
                                    heroDirection = heroSpeed;
                                }
                            }

                            drawOutlinedText(graphics, items[itemIndex].name, px + 65, textY);
                            drawTextRight(graphics, getCachedImage(58), "" + items[itemIndex].quantity, px + 125, rowY + 5, 7, 0);
                        }

                        // Scroll arrows appear only when the list is longer than the window: the
                        // upper one when rows are hidden above, the lower one when rows remain
                        // past the window.
                        if (total > visibleCount) {
                            if (itemPage.firstVisible > 0) {
                                drawFrame(graphics, 0, getCachedImage(9), px + 130, py + 46, 0, 20, 9, 12);
                            }

                            if (itemPage.firstVisible + itemPage.visibleCount < itemPage.count) {
                                drawFrame(graphics, 0, getCachedImage(9), px + 130, py + 118, 3, 20, 9, 12);
                            }
                        }
                    }

                    drawText(graphics, getCachedImage(57), zeroPad(coinCount), originX + 109, originY + 170, 5, 0);
                    break;
                case 2:
                    for (int i = 0; i < messageLog.size(); ++i) {
                        graphics.setColor(13280340);
                        graphics.fillRoundRect(originX + 15, i * 48 + originY + 38, 130, 43, 10, 10);
                    }

                    graphics.setColor(10975288);
                    graphics.fillRoundRect(originX + 15, actionDelay * 48 + originY + 38, 130, 43, 10, 10);

                    for (int i = 0; i < messageLog.size(); ++i) {
                        drawFrame(graphics, i, getCachedImage(51), originX + 32, i * 48 + originY + 50, 0, 20, 49, 20);
                        drawFrame(graphics, 0, getCachedImage(52), originX + 15, i * 48 + originY + 46, 0, 20, 82, 27);
                    }

                    for (int i = 0; i < messageLog.size(); ++i) {
                        drawFrame(graphics, i, getCachedImage(7), originX + 105, i * 48 + originY + 33, 0, 20, 39, 48);
                    }

                    break;
                case 3:
                    graphics.setColor(13280340);
                    graphics.fillRoundRect(originX + 15, originY + 39, 128, 130, 10, 10);
                    paintFrame(graphics, 13, 32, 171, true, true);
                    if (helpLines != null) {
                        graphics.setColor(3484169);
                        for (int i = 0; i < helpLines.length; ++i) {
                            drawOutlinedText(graphics, helpLines[i], originX + 80, originY + 40 + i * fontLineGap);
                        }
                    }

                    break;
                case 4:
                    graphics.setColor(13280340);
                    graphics.fillRoundRect(originX + 15, originY + 52, 128, 101, 10, 10);
                    graphics.setColor(3484169);
                    graphics.setClip(originX + 18, 0, 124, 320);
                    drawOutlinedText(graphics, "“确定键”进入药店", heroDirection, originY + 100);
                    graphics.setClip(0, 0, 240, 320);
                    heroDirection -= 3;
                    if (heroDirection + font.stringWidth("“确定键”进入药店") < originX + 6) {
                        heroDirection = heroSpeed;
                    }

                    paintFrame(graphics, 13, 45, 155, true, true);
                    break;
                case 5:
                    graphics.setColor(10975288);
                    graphics.fillRoundRect(originX + 15, originY + 55, 130, 108, 10, 10);
                    for (int i = 0; i < menuLabels.length; ++i) {
                        // The menu entries share 68 px of height: each frame is 68 / n tall and
                        // rows step by 68 / n + 10. With 4 labels that is 17 px frames 27 px
                        // apart. The cursor below uses the same step, one pixel higher.
                        drawFrame(graphics, i, getCachedImage(64), originX + 50, i * (68 / menuLabels.length + 10) + originY + 60, 0, 20, 56, 68 / menuLabels.length);
                    }

                    graphics.drawImage(getCachedImage(65), originX + 35, actionMode * (68 / menuLabels.length + 10) + originY + 59, 20);
                    paintFrame(graphics, 15, 45, 168, true, true);
                    break;
            }

            // These two images at y 294 close every page.
            graphics.drawImage(getCachedImage(63), 0, 294, 20);
            graphics.drawImage(getCachedImage(2), 180, 294, 20);
        }
    }

    private void paintRoleStats(Graphics graphics, int memberIndex, int x, int y) {
        // Three lines 10 px apart: hp/maxHp, mp/maxMp, then experience still needed for the next
        // level.
        drawTextRight(graphics, getCachedImage(57), party[memberIndex].hp + "/" + party[memberIndex].maxHp, x, y, 5, 0);
        drawTextRight(graphics, getCachedImage(57), party[memberIndex].mp + "/" + party[memberIndex].maxMp, x, y + 10, 5, 0);
        drawTextRight(graphics, getCachedImage(57), party[actingIndex].nextLevelExp - party[actingIndex].exp + "", x, y + 20, 5, 0);
    }

    /**
     * Each edge is two 66 px halves, 132 px wide in total from originX + x. Top and bottom use
     * different fifth arguments per half, so one image serves all four pieces.
     */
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

    // Lists the member in messageLog if not yet there, then sets its active flag
    private static void setActive(int index, boolean active) {
        boolean contains = false;
        // Member 0 is never added to messageLog. Entries are compared as decimal strings, so
        // duplicates are skipped.
        if (index != 0) {
            for (int i = 0; i < messageLog.size(); ++i) {
                if (messageLog.elementAt(i).equals(String.valueOf(index))) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                messageLog.addElement(String.valueOf(index));
            }
        }

        // The flag, stat recalculation and status restore run on every call, even when the member
        // was already listed.
        party[index].active = active;
        party[index].recalculateStats();
        party[index].restoreStatus();
    }

    private static int[] getActiveMembers() {
        // Counts first, then fills, so the array is exactly the number of active members. Indices
        // come out in ascending order, and the array is empty when no member is active.
        int count = 0;

        int i;
        for (i = 0; i < party.length; ++i) {
            if (party[i].active) {
                ++count;
            }
        }

        int[] result = new int[count];
        int k = 0;

        for (i = 0; i < party.length; ++i) {
            if (party[i].active) {
                result[k] = i;
                ++k;
            }
        }

        return result;
    }

    private void openSkills() {
        currentHeroIndex = 0;
        start2(16, 4, null);
    }

    private void openOptions() {
        start2(12, 4, null);
    }

    private void paintEquip(Graphics graphics) {
        drawGameplay(graphics);
        scene.menuPanel.paint(graphics, scene.menuPanelImage, 120, 160, fontHeight, false, false);
        int px = panelX;
        int py = panelY;
        graphics.setColor(10975288);
        // The box grows with animationFrame and cellGap: its width is 7 per frame plus 8 gaps, and
        // its height is animationSpeed plus 2 gaps.
        graphics.fillRoundRect(originX + 16, originY + 159, animationFrame * 7 + cellGap * 8, animationSpeed + cellGap * 2, 10, 10);
        graphics.drawRoundRect(originX + 16, originY + 159, animationFrame * 7 + cellGap * 8, animationSpeed + cellGap * 2 - 1, 10, 10);
        paintFrame(graphics, 13, 92, 144, true, true);
        // Slot icons are 18 px with a 2 px gap, so the left column sits at y offsets 33, 53 and
        // 73.
        drawFrame(graphics, 0, getCachedImage(77), originX + 13, originY + 33, 0, 20, 18, 18);
        drawFrame(graphics, 1, getCachedImage(77), originX + 13, originY + 33 + 18 + 2, 0, 20, 18, 18);
        drawFrame(graphics, 2, getCachedImage(77), originX + 13, originY + 33 + 36 + 4, 0, 20, 18, 18);
        drawFrame(graphics, 3, getCachedImage(77), originX + 63, originY + 44, 0, 20, 18, 18);
        drawFrame(graphics, 3, getCachedImage(77), originX + 63, originY + 44 + 18 + 2, 0, 20, 18, 18);
        drawFrame(graphics, actorIndex, getCachedImage(1), originX + 34, originY + 40, 0, 20, 28, 43);
        int count = party[actorIndex].equipment.count;

        int i;
        for (i = 0; i < count; ++i) {
            Item item;
            if ((item = party[actorIndex].equipment.items[i]) != null && item.id != -1) {
                // Types 0-2 share the first slot and types 3 and 4 the next two. Type 5 is shown
                // only when it sits at equipment index 3 or 4.
                if (item.type == 0 || item.type == 1 || item.type == 2) {
                    equipSlots[actorIndex] = item;
                    drawFrame(graphics, item.iconIndex, getCachedImage(18), originX + 14, originY + 34, 0, 20, 16, 16);
                } else if (item.type == 3) {
                    drawFrame(graphics, item.iconIndex, getCachedImage(18), originX + 14, originY + 34 + 18 + 2, 0, 20, 16, 16);
                } else if (item.type == 4) {
                    drawFrame(graphics, item.iconIndex, getCachedImage(18), originX + 14, originY + 34 + 36 + 4, 0, 20, 16, 16);
                } else if (item.type == 5) {
                    if (i == 3) {
                        drawFrame(graphics, party[actorIndex].equipment.items[i].iconIndex, getCachedImage(18), originX + 64, originY + 45, 0, 20, 16, 16);
                    } else if (i == 4) {
                        drawFrame(graphics, party[actorIndex].equipment.items[i].iconIndex, getCachedImage(18), originX + 64, originY + 45 + 18 + 2, 0, 20, 16, 16);
                    }
                }
            }
        }

        Item item = party[actorIndex].equipment.items[currentHeroIndex];
        graphics.setColor(3484169);
        if (item != null && item.id != -1) {
            heroDirection -= 3;
            graphics.setClip(px + 18, 0, 124, 320);
            graphics.drawString(item.name + "：" + item.description, heroDirection, py + 160, 20);
            graphics.setClip(0, 0, 240, 320);
            if (heroDirection + font.stringWidth(item.description) < px + 6) {
                heroDirection = heroSpeed;
            }
        }

        // The cursor position is read from row currentHeroIndex of battleStats.
        graphics.drawImage(getCachedImage(4), battleStats[currentHeroIndex][0], battleStats[currentHeroIndex][1], 20);
        graphics.drawImage(getCachedImage(46), originX + 88, originY + 31, 20);
        drawText(graphics, getCachedImage(58), "" + party[actorIndex].level, originX + 130, originY + 39, 7, 0);
        graphics.drawImage(getCachedImage(25), originX + 83, originY + 52, 20);
        paintRoleStats(graphics, actorIndex, originX + 150, originY + 54);

        for (i = 0; i < 4; ++i) {
            // Labels form a 2x2 grid. From i = 2 onward they shift right 64 and up 34, so i = 2
            // sits at y 108 and i = 3 at y 125 in the second column.
            battleTurn = i > 1 ? 64 : 0;
            battleRound = i > 1 ? 34 : 0;
            drawFrame(graphics, i, getCachedImage(56), originX + 16 + battleTurn, originY + 108 + i * 17 - battleRound, 0, 20, 21, 11);
        }

        drawText(graphics, getCachedImage(59), "" + party[actorIndex].attack, originX + 44, originY + 110, 6, 1);
        drawText(graphics, getCachedImage(59), "" + party[actorIndex].defense, originX + 44, originY + 128, 6, 1);
        // Both percentages add the equipment bonus summed over all slots to the member's own rate.
        drawText(graphics, getCachedImage(59), "" + (party[actorIndex].attackRate + getTotalAttack()) + "%", originX + 114, originY + 128, 6, 1);
        drawText(graphics, getCachedImage(59), "" + (party[actorIndex].defenseRate + getTotalDefense()) + "%", originX + 114, originY + 110, 6, 1);
        graphics.drawImage(getCachedImage(63), 0, 294, 20);
        graphics.drawImage(getCachedImage(2), 180, 294, 20);
    }

    private void handleSkillInput() {
        if (isKeyPressed(513)) {
            // currentHeroIndex covers slots 0-4, where 0-2 form one column and 3-4 another. Up
            // from 3 or 4 moves to 1 or 2; anything else stays put.
            currentHeroIndex = currentHeroIndex != 3 && currentHeroIndex != 4 ? currentHeroIndex : currentHeroIndex - 2;
        } else if (isKeyPressed(1026)) {
            // Down from any of slots 0-2 always lands on slot 3.
            if (currentHeroIndex >= 0 && currentHeroIndex < 3) {
                currentHeroIndex = 3;
            }
        } else if (isKeyPressed(260)) {
            // Left and right step through all five slots and stop at 0 and 4 instead of wrapping.
            currentHeroIndex = currentHeroIndex > 0 ? currentHeroIndex - 1 : 0;
        } else if (isKeyPressed(2056)) {
            currentHeroIndex = currentHeroIndex < 4 ? currentHeroIndex + 1 : 4;
        } else if (isKeyPressed(176)) {
            openSkillDetail();
        } else if (isKeyPressed(64)) {
            openOptions();
            endInputFrame();
        }
    }

    private static int getTotalAttack() {
        int value = 0;
        int count = party[actorIndex].equipment.count;

        // Null slots add nothing, and an empty equipment list gives 0.
        for (int i = 0; i < count; ++i) {
            if (party[actorIndex].equipment.items[i] != null) {
                value += party[actorIndex].equipment.items[i].attackBonus;
            }
        }

        return value;
    }

    private static int getTotalDefense() {
        int value = 0;
        int count = party[actorIndex].equipment.count;

        for (int i = 0; i < count; ++i) {
            if (party[actorIndex].equipment.items[i] != null) {
                value += party[actorIndex].equipment.items[i].defenseBonus;
            }
        }

        return value;
    }

    // Steps forward (direction 0) or backward through the party to the next active member
    private static int findNextActive(int direction, int index) {
        boolean found = false;

        // At least one member must be active, or this loop never ends. If the starting member is
        // the only active one, it is returned after one full lap.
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

            if (party[index].active) {
                found = true;
            }
        }

        return index;
    }

    private void openParty() {
        start2(16, 4, null);
    }

    private void paintSkillList(Graphics graphics) {
        drawGameplay(graphics);
        scene.menuPanel.paint(graphics, scene.menuPanelImage, 120, 160, fontHeight, false, false);
        int px = panelX;
        int py = panelY;
        int count = party[actingIndex].equipment.count;
        graphics.setColor(16777215);

        int i;
        // Names are listed 22 px apart from py + 76; the cursor below uses the same step from py +
        // 75.
        for (i = 0; i < count; ++i) {
            graphics.setColor(3355443);
            Item item;
            if ((item = party[actingIndex].equipment.items[i]) != null && item.id != -1) {
                graphics.drawString(item.name, px + 47, py + 76 + i * 22, 20);
            }
        }

        Item item;
        if ((item = party[actingIndex].equipment.items[currentHeroIndex]) != null && item.id != -1) {
            heroDirection -= 3;
            graphics.setClip(px + 6, 0, 164, 320);
            graphics.drawString(item.description, heroDirection, py + 163, 20);
            graphics.setClip(0, 0, 240, 320);
            if (heroDirection + font.stringWidth(item.description) < px + 6) {
                heroDirection = heroSpeed;
            }
        }

        drawFrame(graphics, 0, getCachedImage(60), px + 5, py + 75 + currentHeroIndex * 22, 0, 20, 10, 20);
    }

    private void handleViewInput() {
        if (isKeyPressed(64)) {
            openParty();
            endInputFrame();
        } else {
            if (isKeyPressed(260)) {
                // Left and right wrap currentHeroIndex within 0-3.
                --currentHeroIndex;
                if (currentHeroIndex < 0) {
                    currentHeroIndex = 3;
                    return;
                }
            } else if (isKeyPressed(2056)) {
                ++currentHeroIndex;
                if (currentHeroIndex > 3) {
                    currentHeroIndex = 0;
                    return;
                }
            } else if (isKeyPressed(513)) {
                // Up moves backward and down moves forward through active members only, so some
                // member must be active.
                actingIndex = findNextActive(1, actingIndex);
            } else if (isKeyPressed(1026)) {
                actingIndex = findNextActive(0, actingIndex);
            } else if (isKeyPressed(176)) {
                openSkillDetail();
            }
        }
    }

    private void openSkillDetail() {
        // Filters the inventory to the single item type stored in battleLayouts for this member
        // and slot.
        showItemList(inventory.filterByTypes(new int[]{battleLayouts[actorIndex][currentHeroIndex]}), 3, 25);
        start2(18, 4, null);
    }

    private void applyPartyChange() {
        // Re-initialises the member with its current role and level.
        party[actorIndex].initialize(party[actorIndex].roleType, party[actorIndex].level);
        start2(16, 4, null);
    }

    private void paintUnequip(Graphics graphics) {
        drawGameplay(graphics);
        scene.menuPanel.paint(graphics, scene.menuPanelImage, 120, 160, fontHeight, false, false);
        graphics.setColor(13280340);
        graphics.fillRoundRect(originX + 15, originY + 52, 128, 101, 10, 10);
        graphics.setColor(3484169);
        String title = "0键卸除装备";
        // The title is centred on the 240 px screen; a 100 px wide title starts at x 70.
        graphics.drawString(title, (240 - graphics.getFont().stringWidth(title)) / 2, originY + 32, 20);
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

                // Same list layout as menu page 1, but 25 px lower to leave room for the title.
                int rowY = py + 70 + i * 22;
                int textY = rowY + (22 - lineHeight + 3) / 4;
                if (selectedSlot == itemIndex) {
                    graphics.setColor(10975288);
                    graphics.fillRect(px + 15, rowY, 128, 20);
                    drawFrame(graphics, 0, getCachedImage(24), px + 14, rowY, 2, 20, 12, 15);
                    graphics.setColor(3484169);
                    graphics.setClip(px + 10, 0, 140, 320);
                    graphics.drawString(dialogText, heroDirection, py + 163, 20);
                    graphics.setClip(0, 0, 240, 320);
                    heroDirection -= 3;
                    if (heroDirection + font.stringWidth(dialogText) < px + 6) {
                        heroDirection = heroSpeed;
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
}
