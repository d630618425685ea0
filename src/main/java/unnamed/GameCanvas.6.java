package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Class version: J2ME/MIDP
public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static Font font;
	
	public static final int lineHeight;
	
	public Actor scene;

	public Main game;
	
	public boolean running, loaded, adjustY;

	public static int exitCode, mapIndex;

	public static int[] baseXs;
	public static int coinCount;
	
	public static int[][] tileGrid;
	
	public static int bannerX, bannerWidth, animFrame, panelX, panelY, originX, originY;
	
	// Party members (active battle characters)
	public static Hero[] party;
	
	public static final int[][] battleLayouts;
	
	public static int currentHeroIndex, listCursor, cursorTicks, battleTurn2;
	
	public static int[] listIds;
	
	public Skill dialogBox;
	
	public static int dialogTimer;
	
	public boolean confirming = false;
	
	// Description of the selected list entry, scrolled below the list
	public static String dialogText;
	
	public static int listLen;
	
	public static int[][] layoutGrid;
	
	public static int itemCursor;
	
	public Item dialog;

	public boolean inDialog2 = false;
	
	public static String[] prompts;
	
	public static int itemWidth;
	
	public static boolean itemSelected;
	
	// ================================================================
	// Shop data
	// ================================================================

	public static boolean hasRest;

	public static int shopCategory, minLevel, maxLevel;

	public ItemList inventory2;
	
	public static final int[][] categoryGoods;
	
	public static byte cursorIndex;
	
	// Goods chosen in the shop dialog
	public Item hero;
	
	// Quantity, unit price, and the x position / reset x of the scrolling description
	public static int heroX, heroY, heroDirection, heroSpeed;
	
	public static ItemList inventory, itemPage;
	
	public static Item[] allItems;
	
	public static Location[] allQuests;
	
	/** All skill definitions loaded from Skill.bin */
	public static Skill[] skillTable;
	
	public static LevelRule[] allMonsters;
	
	public static ItemList goodsPool;
	
	// ================================================================
	// Camera
	// ================================================================

	public static boolean cameraBounded;
	public static short[] cameraBounds;
	public static int cameraX, cameraY;
	public static int targetScreenX, selectedCharacter, shakeFrames;
	public static Actor cameraTarget;
	public static boolean cameraMoved;

	// ================================================================
	// Map data
	// ================================================================

	public static short[][][] areaMap;
	public static byte[] mapCells;
	public static boolean cameraFollow;
	public static int dataOffset;
	public static short[] layerWidths, layerHeights;
	public static byte[] layerOffsetX, tileHeights, flags;
	public static int mapPixelWidth, mapPixelHeight;

	// ================================================================
	// Party / items
	// ================================================================

	private static boolean useItem(Item item, int i) {
		// Equipment returns straight away without refreshing the list.
		if (item.isEquipment()) {
			return equipItem(item, currentHeroIndex);
		} else if (item.type == 6) {
			if (party[0].level < item.level) {
				showSubtitle("需要等级" + item.level);
				return false;
			}
			if (item.target == 0) {
				if (party[i].hp <= 0) {
					showSubtitle("无法使用");
					return false;
				}
				party[i].addHp(item.hp);
				party[i].addMp(item.mp);
				inventory.remove(item);
			} else {
				for (int j = 0; j < party.length; j++) {
					if (party[j].inParty && party[j].hp > 0) {
						party[j].addHp(item.hp);
						party[j].addMp(item.mp);
					}
				}
				inventory.remove(item);
			}
		} else if (item.type == 7) {
			if (party[i].hp > 0) {
				showSubtitle("无法使用");
				return false;
			}
			party[i].addHp(item.hp);
			party[i].addMp(item.mp);
			inventory.remove(item);
		}
		// Other item types reach here too, consuming nothing but still returning true. The refresh
		// resets the cursor to the first entry.
		getInstance().showItemList(inventory.filter(new int[]{ 6, 7, 8, 9, 10, 11 }), 5, 25);
		return true;
	}

	private static boolean addItemWithNotice(int id, boolean notify) {
		if (notify) {
			// The notice is shown before the add, even if the add fails.
			showSubtitle( "获得" + new Item(id).name);
		}
		return inventory.add(id);
	}

	// Removes one of the goods with this id from the inventory
	private static boolean hasItem(int id) {
		return inventory.remove(inventory.find(id));
	}

	public static void addGold(int amount) {
		coinCount += amount;
		// Gold is kept between 0 and 99999999.
		if (coinCount > 99999999) {
			coinCount = 99999999;
		}
		if (coinCount < 0) {
			coinCount = 0;
		}
	}

	// ================================================================
	// Shop system
	// ================================================================

	private void buildShopList() {
		hasRest = false;
		inventory2 = new ItemList();
		for (int i = 0; i < allItems.length; i++) {
			for (int j = 0; j < categoryGoods[shopCategory].length; j++) {
				// An item is listed once for every matching entry in the category's type list. The
				// level range is inclusive.
				if (categoryGoods[shopCategory][j] == allItems[i].type && allItems[i].shopFlag == 0 && allItems[i].level >= minLevel && allItems[i].level <= maxLevel) {
					inventory2.add(allItems[i].copy());
				}
			}
		}
		cursorIndex = 0;
	}

	private static void markShopDirty() {
		hasRest = true;
	}

	private static void openShop(int category, int lowLevel, int highLevel) {
		shopCategory = category;
		minLevel = lowLevel;
		maxLevel = highLevel;
		Main.canvas.start2(28, 4, null);
	}

	private void resetShop() {
		markShopDirty();
		updateTaskProgress();
		// Resetting to -1 after closing means no shop category stays selected.
		shopCategory = -1;
		minLevel = -1;
		maxLevel = -1;
		start2(10, 2, null);
	}

	private void paintShopMenu(Graphics g) {
		drawGameplay(g);
		g.drawImage(getCachedImage(71), 55, 125, 20);
		for (int i = 0; i < 2; i++) {
			if (i == cursorIndex) {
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
		// With two entries, this key toggles between them.
		if (isKeyPressed(2316)) {
			if (cursorIndex == 0) {
				cursorIndex = 1;
				return;
			}
			cursorIndex = 0;
			return;
		}
		if (isKeyPressed(64)) {
			returnToStart();
			resetShop();
			endInputFrame();
			return;
		}
		if (isKeyPressed(176)) {
			confirmShopChoice();
		}
	}

	private void confirmShopChoice() {
		// Buying lists the shop stock, selling lists the player's own inventory. Both then go to
		// state 32.
		switch (cursorIndex) {
		case 0:
			showItemList(inventory2, 4, 25);
			break;
		case 1:
			showItemList(inventory, 4, 25);
			break;
		default:
			break;
		}
		start2(32, 4, null);
	}

	private void closeShopPanel() {
		start2(28, 4, null);
	}

	private void paintSellPanel(Graphics g) {
		drawGameplay(g);
		scene.animation.draw(g, scene.animationData, 120, 160, 6 + cursorIndex, false, false);
		g.setColor(13280340);
		g.fillRoundRect(originX + 15, originY + 45, 128, 101, 10, 10);
		g.setColor(3484169);
		paintFrame(g, 13, 38, 0x94, true, true);
		int px = panelX;
		int py = panelY;
		Item[] items = itemPage.items;
		int first = itemPage.top;
		int total = itemPage.size;
		int visible = itemPage.rows;
		int selected = itemPage.selected;
		int unused = 0;
		g.setColor(3355443);
		if (visible > 0) {
			for (int row = 0; row < visible; row++) {
				int idx = first + row;
				if (idx >= total) {
					break;
				}
				int rowY = py + 55 + row * 22;
				// Vertically places the text inside the 22-pixel row using the font's line height.
				int textY = rowY + (22 - lineHeight + 3) / 4;
				if (selected == idx) {
					g.setColor(10975288);
					g.fillRect(px + 15, rowY, 128, 20);
					drawFrame(g, 0, getCachedImage(24), px + 14, rowY, 2, 20, 12, 15);
					g.setColor(3484169);
					g.setClip(px + 10, 0, 140, 320);
					g.drawString( dialogText, heroDirection, py + 153, Graphics.LEFT | Graphics.TOP);
					// Restores the full 240x320 clip after the clipped description.
					g.setClip(0, 0, 240, 320);
					// The description scrolls left 3 pixels per frame. Once it has fully passed px
					// + 6 it restarts at heroSpeed.
					heroDirection -= 3;
					if (heroDirection + font.stringWidth(dialogText) < px + 6) {
						heroDirection = heroSpeed;
					}
				}
				drawOutlinedText(g, items[idx].name, px + 65, textY);
				short price = items[idx].price;
				// Goods sell for a tenth of their price
				int shown = cursorIndex == 0 ? price : price * 10 / 100;
				drawTextRight(g, getCachedImage(58), shown + "", px + 125, rowY + 5, 7, 0);
			}
			// Page arrows appear only when the list is longer than the visible rows.
			if (total > visible) {
				if (itemPage.top > 0) {
					drawFrame(g, 0, getCachedImage(9), px + 130, py + 54, 0, 20, 9, 12);
				}
				if (itemPage.top + itemPage.rows < itemPage.size) {
					drawFrame(g, 0, getCachedImage(9), px + 130, py + 134, 3, 20, 9, 12);
				}
			}
		}
		drawText(g, getCachedImage(57), zeroPad(coinCount), originX + 109, originY + 170, 5, 0);
		g.drawImage(getCachedImage(63), 0, 294, Graphics.LEFT | Graphics.TOP);
		g.drawImage(getCachedImage(2), 180, 294, Graphics.LEFT | Graphics.TOP);
	}

	private void handleSellInput() {
		if (isKeyPressed(64)) {
			closeShopPanel();
			endInputFrame();
			return;
		}
		if (!itemPage.isEmpty()) {
			// A cursor move ends the frame's handling, so confirm is not read in the same frame.
			if (itemPage.moveCursor()) {
				updateSelectedName();
				return;
			}
			if (isKeyPressed(176)) {
				selectSellItem(itemPage.getSelected());
			}
		}
	}

	private void selectSellItem(Item item) {
		heroX = 1;
		// Unit price is stored in heroY. Sell price is a tenth, rounded down, so 250 sells for 25
		// and anything under 10 sells for 0.
		heroY = cursorIndex == 0 ? item.price : item.price * 10 / 100;
		hero = item;
		start2(33, 4, null);
	}

	private void clearSellSelection() {
		heroX = 0;
		hero = null;
		start2(32, 4, null);
	}

	private void paintTotalPanel(Graphics g) {
		paintSellPanel(g);
		g.drawImage(getCachedImage(71), 55, 125, 20);
		g.setColor(3484169);
		g.setFont(smallFont);
		g.drawString( cursorIndex == 0 ? "购买总价" : "贩卖总价", 103, 135, Graphics.LEFT | Graphics.TOP);
		drawFrame(g, 0, getCachedImage(69), 77, 143, 0, 20, 7, 6);
		drawFrame(g, 1, getCachedImage(69), 77, 169, 0, 20, 7, 6);
		drawTextRight(g, getCachedImage(58), String.valueOf(heroX), 85, 154, 7, 0);
		drawTextRight(g, getCachedImage(58), String.valueOf(heroX * heroY), 0xA5, 0x9A, 7, 0);
		g.drawImage(getCachedImage(63), 0, 294, Graphics.LEFT | Graphics.TOP);
		g.drawImage(getCachedImage(2), 180, 294, Graphics.LEFT | Graphics.TOP);
	}

	private void handleQuantityInput() {
		if (isKeyPressed(2056)) {
			heroX--;
			if (heroX < 1) {
				heroX = 1;
				return;
			}
		} else if (isKeyPressed(260)) {
			switch (cursorIndex) {
			case 0:
				if (inventory.find(hero.id) == null) {
					// Buying is capped so that owned plus bought stays at 99. With 95 held, heroX
					// can reach 4.
					if (heroX < 99) {
						heroX++;
					}
				} else if (heroX + inventory.find(hero.id).count < 99) {
					heroX++;
				}
				break;
			case 1:
				// Selling cannot exceed the number of this item held.
				if (heroX < inventory.find(hero.id).count) {
					heroX++;
				}
				break;
			default:
				break;
			}
		} else if (isKeyPressed(176)) {
			int total = heroX * heroY;
			switch (cursorIndex) {
			case 0:
				if (inventory.find(hero.id) != null && inventory.find(itemPage.getSelected().id).count >= 99) {
					showSubtitle("已经持有最大数量");
					return;
				}
				if (coinCount >= total) {
					// Adds one unit per loop. Gold is only deducted after every unit is added.
					for (int j = 0; j < heroX; j++) {
						inventory.add(hero);
					}
					showSubtitle( "获得 " + hero.name);
					addGold(-total);
					clearSellSelection();
					return;
				}
				showSubtitle("金钱不足");
				return;
			case 1:
				// Each hasItem call removes one unit, so this runs once per unit sold.
				for (int j = 0; j < heroX; j++) {
					hasItem(hero.id);
				}
				addGold(total);
				clearSellSelection();
				break;
			default:
				break;
			}
			return;
		} else if (isKeyPressed(64)) {
			clearSellSelection();
		}
	}

	// ---- Item list drawing (shop / pause) ----
	public final void showItemList(ItemList list, int start, int count) {
		itemPage = list;
		// For an empty list the old view, selection and description text are left as they were.
		if (!itemPage.isEmpty()) {
			itemPage.setView(0, start, count);
			itemPage.selected = 0;
			updateSelectedName();
		}
	}

	private static void updateSelectedName() {
		// Requires a non-empty itemPage with a valid selected index.
		dialogText =  itemPage.items[itemPage.selected].description;
	}

	// ================================================================
	// Item data loading (/goods.bin)
	// ================================================================

	private static void loadGoods() {
		DataInputStream dis = openResource("/goods.bin");
		try {
			// Skip the header bytes
			int nAxes = dis.readUnsignedByte();
			// The first byte counts header bytes that are skipped. Every field below must be read
			// in file order, or all later records shift.
			for (int i = 0; i < nAxes; i++) {
				dis.readByte();
			}
			int nItems = dis.readUnsignedShort();
			allItems = new Item[nItems];
			for (int i = 0; i < nItems; i++) {
				Item item = new Item();
				// The id is the record index, so allItems[id] is the item with that id.
				item.id = (short)i;
				item.name = dis.readUTF();
				item.description = dis.readUTF();
				item.price = (short) dis.readShort();
				item.level = (byte) dis.readByte();
				item.hp = (short) dis.readShort();
				item.mp = (short) dis.readShort();
				item.attack = (short) dis.readShort();
				item.defense = (short) dis.readShort();
				item.accuracy = (byte) dis.readByte();
				item.hpBonus = (byte) dis.readByte();
				item.mpBonus = (byte) dis.readByte();
				item.evasion = (byte) dis.readByte();
				item.speedBonus = (byte) dis.readByte();
				item.type = (byte) dis.readByte();
				item.slot = (byte) dis.readByte();
				item.effect = (byte) dis.readByte();
				item.target = (byte) dis.readByte();
				item.shopFlag = (byte) dis.readByte();
				item.bonusId = (short) dis.readShort();
				item.bonusRate = (byte) dis.readByte();
				item.extraId = (short) dis.readShort();
				item.extraRate = (byte) dis.readByte();
				item.comboId = (short) dis.readShort();
				item.comboRate = (byte) dis.readByte();
				item.quality = (byte) dis.readByte();
				item.poolFlag = (byte) dis.readByte();
				item.marked = false;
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
			int nAxes = dis.readUnsignedByte();
			for (int i = 0; i < nAxes; i++) {
				dis.readByte();
			}
			int nQuests = dis.readUnsignedShort();
			allQuests = new Location[nQuests];
			for (int i = 0; i < nQuests; i++) {
				Location q = new Location();
				// Only the description is kept. The other strings and the byte are read to stay
				// aligned.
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
		if (inventory.size <= 0) {
			return;
		}
		int length = allQuests.length;
		for (int i = 0; i < length; i++) {
			Location quest;
			if ((quest = allQuests[i]).type == Location.TYPE_COLLECT && inventory.find( quest.targetId) != null) {
				quest.progress = inventory.find( quest.targetId).count;
			}
		}
	}

	public static void advanceTasks(int id) {
		int length = allQuests.length;
		for (int i = 0; i < length; i++) {
			Location quest;
			// Each kill of the target adds 1, but only for accepted, unfinished kill quests.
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
			int nAxes = dis.readUnsignedByte();
			for (int i = 0; i < nAxes; i++) {
				dis.readByte();
			}
			int nSkills = dis.readUnsignedShort();
			skillTable = new Skill[nSkills];
			for (int i = 0; i < nSkills; i++) {
				Skill s = new Skill();
				// The id is a byte, so indices above 127 wrap to negative values.
				s.id = (byte) i;
				s.name = dis.readUTF();
				s.description = dis.readUTF();
				s.careerId = (byte) dis.readByte();
				s.energyCost = (byte) dis.readByte();
				s.level = (byte) dis.readByte();
				// The unnamed bytes here and below are skipped to keep the record layout aligned.
				s.power = (short) dis.readShort(); s.range = (short) dis.readShort(); dis.readByte();
				s.targetType = (byte) dis.readByte(); s.hitCount = (byte) dis.readByte();
				s.damage = (short) dis.readShort(); s.mpCost = (short) dis.readShort(); s.cooldown = (short) dis.readShort();
				s.effect = (byte) dis.readByte(); dis.readByte();
				s.animationId = (byte) dis.readByte();
				s.soundId = (byte) dis.readByte(); s.iconId = (byte) dis.readByte();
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
			int nAxes = dis.readUnsignedByte();
			for (int i = 0; i < nAxes; i++) {
				dis.readByte();
			}
			int nMonsters = dis.readUnsignedShort();
			allMonsters = new LevelRule[nMonsters];
			for (int i = 0; i < nMonsters; i++) {
				LevelRule m = new LevelRule();
				m.name = dis.readUTF();
				m.power = (short) dis.readShort();
				m.chance = (byte) dis.readByte();
				m.targetType = (byte) dis.readByte();
				// The number of param bytes per record is fixed by the length of LevelRule.params.
				for (int j = 0; j < m.params.length; j++) {
					m.params[j] = (byte) dis.readByte();
				}
				m.id = (byte) i;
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
			// goodsPool must already exist. The table entries themselves are added.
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

	/**
	 * A character target snaps the camera at once. Any other target scrolls smoothly on later
	 * updates.
	 */
	public static void setCameraTarget(Actor target, boolean isCharacter) {
		cameraTarget = target;
		cameraFollow = isCharacter;
		cameraMoved = isCharacter;
		updateCamera( isCharacter);
	}

	private static void updateCamera(boolean snap) {
		if (cameraTarget != null) {
			targetScreenX = cameraTarget.x;
			selectedCharacter = cameraTarget.y;
		}
		// Offsets centre the target on a 240x320 screen. The upper bound is exclusive, so the
		// camera stops at maxX - 1.
		int tx = targetScreenX - 120;
		short minX = cameraBounded ? cameraBounds[0] : (short)0;
		int maxX = cameraBounded ? cameraBounds[2] : mapPixelWidth - 240;
		if (tx < minX) {
			tx = minX;
		} else if (tx >= maxX) {
			tx = maxX - 1;
		}
		int ty = selectedCharacter - 160;
		short minY = cameraBounded ? cameraBounds[1] : (short)0;
		int maxY = cameraBounded ? cameraBounds[3] : mapPixelHeight - 320;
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
		// Snapping also rewrites the target point to the clamped camera centre.
		if (snap) {
			cameraX = tx;
			cameraY = ty;
			targetScreenX = tx + 120;
			selectedCharacter = ty + 160;
		} else {
			// Smooth camera scroll
			int dx = tx - cameraX;
			int dy = ty - cameraY;
			int absDx = Math.abs(dx);
			int absDy = Math.abs(dy);
			if (absDx > absDy) {
				if (absDx > 30) {
					// Steps are clamped to 30 pixels along the dominant axis, and the other axis
					// is scaled by an 8.8 fixed-point slope to keep the direction. For dx=100,
					// dy=50: slope=(50<<8)/100=128, dx becomes 30, dy=128*30>>8=15.
					int slope = (dy << 8) / dx;
					dx = dx > 0 ? 30 : -30;
					dy = slope * dx >> 8;
				}
			} else if (absDx < absDy && absDy > 30) {
				int slope = (dx << 8) / dy;
				dy = dy > 0 ? 30 : -30;
				dx = slope * dy >> 8;
			}
			// Only half the clamped step is applied each frame. In the example above the camera
			// moves by 15 and 7.
			cameraX += dx / 2;
			cameraY += dy / 2;
		}
		// True when the target and the camera fall in the same 4-pixel column (tx>>2 ==
		// cameraX>>2). This overrides the value setCameraTarget stored.
		cameraMoved = tx >> 2 == cameraX >> 2;
	}

	// ================================================================
	// Map loading
	// ================================================================

	private static void releaseMapData() {
		// flags and dataOffset are kept.
		mapCells = null;
		layerWidths = null;
		layerHeights = null;
		layerOffsetX = null;
		tileHeights = null;
		areaMap = (short[][][]) null;
	}

	private static void loadMap(int mapId, int bank) {
		DataInputStream dis = null;
		try {
			dis = openFrameStream( "/p" + mapId + ".bin", bank);
			int totalTiles = 0;
			dataOffset = dis.readUnsignedByte();
			flags = new byte[dataOffset];
			layerWidths = new short[dataOffset];
			layerHeights = new short[dataOffset];
			layerOffsetX = new byte[dataOffset];
			tileHeights = new byte[dataOffset];
			areaMap = new short[dataOffset][][];
			// Field order must match the file. Height is read before width, yet the grid is
			// indexed [x][y].
			for (int layer = 0; layer < dataOffset; layer++) {
				flags[layer] = (byte) dis.readByte();
				layerHeights[layer] = (short) dis.readShort();
				layerWidths[layer] = (short) dis.readShort();
				layerOffsetX[layer] = (byte) dis.readByte();
				tileHeights[layer] = (byte) dis.readByte();
				areaMap[layer] = new short[layerWidths[layer]][layerHeights[layer]];
				// The last layer stores one byte per cell, the others a short
				if (layer + 1 == dataOffset) {
					for (int x = 0; x < layerWidths[layer]; x++) {
						for (int y = 0; y < layerHeights[layer]; y++) {
							// Cells of the last layer are signed bytes, so they range from -128 to
							// 127.
							areaMap[layer][x][y] = (short) dis.readByte();
						}
					}
				} else {
					for (int x = 0; x < layerWidths[layer]; x++) {
						for (int y = 0; y < layerHeights[layer]; y++) {
							areaMap[layer][x][y] = (short) dis.readShort();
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
	
}
