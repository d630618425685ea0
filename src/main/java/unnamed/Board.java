package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The battle screen (screen 29): the party against the monsters, turn by turn. Each living member
 * attacks, uses a skill or uses a potion; then every living monster strikes a member. Winning gives
 * experience, gold and kill-quest progress and goes back to the map; losing ends on screen 13.
 */
public class Board {
  /** Battles won in this game; kept in the save. */
  public static int battlesWon;

  private static final String[] COMMANDS = {"攻击", "技能", "物品"};
  private static final int CHOOSE_COMMAND = 0;
  private static final int CHOOSE_SKILL = 1;
  private static final int CHOOSE_ITEM = 2;
  private static final int CHOOSE_MONSTER = 3;
  private static final int CHOOSE_MEMBER = 4;
  private static final int WON = 5;
  private static final int LOST = 6;

  private GameCanvas canvas;
  private int[] members;
  int[] monsterIds;
  int[] monsterLevels;
  int[] monsterHp;
  private int[] monsterMaxHp;
  private int[] monsterAttack;
  private int[] monsterDefense;
  private Actor[] monsterLooks;
  /** The place in members of the member whose turn it is. */
  private int acting;
  private int state;
  private int cursor;
  /** What the acting member does: a command index. */
  private int command;
  private int[] skillIds;
  private Skill skill;
  private ItemList potions;
  private Item item;
  private String message;

  /**
   * Starts a battle of the active members against one monster per spawn row {id, level, group};
   * group is the animation the monster is drawn with. levelId and battleKind (0 for an encounter)
   * change nothing in the fight.
   */
  public void init(GameCanvas canvas, int levelId, int[] members, int[][] spawns, int battleKind) {
    this.canvas = canvas;
    this.members = members;
    int count = spawns.length;
    monsterIds = new int[count];
    monsterLevels = new int[count];
    monsterHp = new int[count];
    monsterMaxHp = new int[count];
    monsterAttack = new int[count];
    monsterDefense = new int[count];
    monsterLooks = new Actor[count];
    for (int i = 0; i < count; i++) {
      int level = spawns[i][1];
      monsterIds[i] = spawns[i][0];
      monsterLevels[i] = level;
      // A level-3 monster has 65 HP, attack 18 and defence 8.
      monsterMaxHp[i] = 20 + 15 * level;
      monsterHp[i] = monsterMaxHp[i];
      monsterAttack[i] = 6 + 4 * level;
      monsterDefense[i] = 2 + 2 * level;
      monsterLooks[i] = GameCanvas.createSprite(spawns[i][2], 0, false);
    }
    acting = nextLivingMember(-1);
    state = CHOOSE_COMMAND;
    message = monsterName(0) + "出现了";
  }

  public void paint(Graphics g) {
    GameCanvas.fillScreen(g, 0x202030);
    g.setFont(GameCanvas.font);
    for (int i = 0; i < monsterIds.length; i++) {
      // The monsters are spread evenly across the width: with three of them, at one quarter, one
      // half and three quarters.
      int x = (i + 1) * GameCanvas.GAME_WIDTH / (monsterIds.length + 1);
      if (monsterHp[i] > 0) {
        monsterLooks[i].animation.draw(g, monsterLooks[i].frames, x, 110, 0, false, false);
        GameCanvas.drawOutlinedText(g, monsterName(i), x, 114);
        GameCanvas.drawOutlinedText(g, monsterHp[i] + "/" + monsterMaxHp[i], x, 114 + GameCanvas.lineHeight);
        if (state == CHOOSE_MONSTER && cursor == i) {
          GameCanvas.drawFrame(g, 0, GameCanvas.getCachedImage(24), x - 6, 50, 0, 20, 12, 15);
        }
      }
    }
    g.setColor(0xFFFFFF);
    g.drawString(message, 120, 150, Graphics.TOP | Graphics.HCENTER);
    for (int j = 0; j < members.length; j++) {
      Hero hero = GameCanvas.party[members[j]];
      int y = 180 + j * 24;
      // The acting member is highlighted only while a choice is open, never after the fight has
      // ended.
      g.setColor(j == acting && state < WON ? 0xFFD060 : 0xFFFFFF);
      g.drawString(GameCanvas.allMonsters[members[j]].name, 14, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(hero.hp + "/" + hero.maxHp + " " + hero.mp + "/" + hero.maxMp, 60, y, Graphics.TOP | Graphics.LEFT);
      if (state == CHOOSE_MEMBER && cursor == j) {
        GameCanvas.drawFrame(g, 0, GameCanvas.getCachedImage(24), 0, y, 3, 20, 12, 15);
      }
    }
    String[] rows = menuRows();
    for (int k = 0; k < rows.length; k++) {
      g.setColor(k == cursor && state <= CHOOSE_ITEM ? 0xFFD060 : 0xA0A0A0);
      g.drawString(rows[k], 160, 180 + k * 20, Graphics.TOP | Graphics.LEFT);
    }
    g.drawImage(GameCanvas.getCachedImage(63), 0, 294, 20);
    g.drawImage(GameCanvas.getCachedImage(2), 180, 294, 20);
  }

  public void handleInput() {
    boolean confirm = GameCanvas.isKeyPressed(176);
    boolean back = GameCanvas.isKeyPressed(64);
    // Up and left step back through a list, down and right step forward.
    int step = GameCanvas.isKeyPressed(260) || GameCanvas.isKeyPressed(513) ? -1
        : GameCanvas.isKeyPressed(2056) || GameCanvas.isKeyPressed(1026) ? 1 : 0;
    if (state == WON) {
      if (confirm) {
        canvas.switchScreen(10, 7, null);
      }
      return;
    }
    if (state == LOST) {
      return;
    }
    // Back from any list returns to the commands and drops what was chosen so far.
    if (back && state != CHOOSE_COMMAND) {
      choose(CHOOSE_COMMAND);
      return;
    }
    if (state == CHOOSE_MONSTER) {
      // Only living monsters can be chosen.
      if (step != 0) {
        // This needs at least one living monster, or the loop never ends.
        do {
          cursor = (cursor + step + monsterIds.length) % monsterIds.length;
        } while (monsterHp[cursor] <= 0);
      }
    } else if (step != 0) {
      int rows = state == CHOOSE_MEMBER ? members.length : menuRows().length;
      cursor = (cursor + step + rows) % rows;
    }
    if (confirm) {
      confirm();
    }
  }

  public void dispose() {
    monsterLooks = null;
    GameCanvas.releaseAnimations();
  }

  private void confirm() {
    Hero hero = GameCanvas.party[members[acting]];
    switch (state) {
      case CHOOSE_COMMAND:
        // The command is the commands row: 0 attack, 1 skill, 2 item.
        command = cursor;
        if (command == 0) {
          choose(CHOOSE_MONSTER);
        } else if (command == 1) {
          skillIds = GameCanvas.getUsableSkillIds(hero, members[acting]);
          choose(CHOOSE_SKILL);
        } else {
          // The potion list is rebuilt each time it opens. It shares its stacks with the
          // inventory.
          potions = GameCanvas.inventory.filterByTypes(new int[] {6, 7});
          choose(CHOOSE_ITEM);
        }
        break;
      case CHOOSE_SKILL:
        skill = GameCanvas.skillTable[skillIds[cursor]];
        // Too little MP keeps the skill list open, and the turn is not used.
        if (hero.mp < skill.mpCost) {
          message = "内力不足";
        } else if (skill.targetAll != 0) {
          act(-1);
        } else {
          // A damaging skill is aimed at a monster; any other skill is aimed at a member.
          choose(skill.damage > 0 ? CHOOSE_MONSTER : CHOOSE_MEMBER);
        }
        break;
      case CHOOSE_ITEM:
        item = potions.items[cursor];
        // A type-6 item with a target value other than 0 acts on the whole party.
        if (item.type == 6 && item.target != 0) {
          act(-1);
        } else {
          choose(CHOOSE_MEMBER);
        }
        break;
      default:
        act(cursor);
    }
  }

  /** Opens a choice; a list with nothing in it keeps the commands open. */
  private void choose(int choice) {
    state = choice;
    cursor = 0;
    if (choice == CHOOSE_MONSTER) {
      // The cursor starts on the first living monster.
      while (monsterHp[cursor] <= 0) {
        cursor++;
      }
    } else if (choice == CHOOSE_SKILL && skillIds.length == 0 || choice == CHOOSE_ITEM && potions.isEmpty()) {
      message = "无法使用";
      state = CHOOSE_COMMAND;
    }
  }

  /** The acting member's command on a target (-1: on every one), then the next turn. */
  private void act(int target) {
    Hero hero = GameCanvas.party[members[acting]];
    String name = GameCanvas.allMonsters[members[acting]].name;
    if (command == 0) {
      // Example: attack 20 against defence 9 gives 20 - 4 = 16, plus the random part.
      int damage = damage(hero.attack, monsterDefense[target], hero.level);
      monsterHp[target] = Math.max(0, monsterHp[target] - damage);
      message = name + "攻击" + monsterName(target) + "，造成" + damage + "点伤害";
    } else if (command == 1) {
      // Healing works as in the game menu: a member at 0 HP only with a reviving skill; power for
      // the whole party, power and 11 a level for one.
      if (skill.damage == 0 && target != -1 && GameCanvas.party[members[target]].hp <= 0 && skill.reviveMode != 1) {
        // Returning here leaves the turn unused and the MP unspent.
        message = "无法使用";
        return;
      }
      hero.changeMp(-skill.mpCost);
      for (int i = 0; i < (skill.damage > 0 ? monsterIds.length : members.length); i++) {
        if (target == -1 || target == i) {
          if (skill.damage > 0) {
            // A damaging skill hits with its damage plus half the caster's attack.
            monsterHp[i] = Math.max(0, monsterHp[i] - damage(skill.damage + hero.attack / 2, monsterDefense[i], hero.level));
          } else {
            Hero member = GameCanvas.party[members[i]];
            // Example: power 30 heals the whole party by 30 each, or one level-4 member by 30 + 44
            // = 74.
            member.addHp(target == -1 ? skill.power : skill.power + member.level * 11);
          }
        }
      }
      message = name + "使用" + skill.name;
    } else {
      // Potions work as in the game menu: type 6 on the living, type 7 only on the fallen.
      for (int i = 0; i < members.length; i++) {
        Hero member = GameCanvas.party[members[i]];
        // A type-7 item fits only the fallen, and other items only the living. On the whole party,
        // members it does not fit are skipped. On one member it does not fit, nothing is used.
        if ((target == -1 || target == i) && (item.type == 7) == (member.hp <= 0)) {
          member.addHp(item.hp);
          member.changeMp(item.mp);
        } else if (target == i) {
          message = "无法使用";
          return;
        }
      }
      // One unit is used, however many members it reached.
      GameCanvas.inventory.remove(item);
      message = name + "使用" + item.name;
    }
    endTurn();
  }

  /** The next living member chooses; after the last, the monsters strike. */
  private void endTurn() {
    // A battle is won as soon as the last monster falls, before any monster strikes.
    if (livingMonsters() == 0) {
      win();
      return;
    }
    acting = nextLivingMember(acting);
    if (acting == -1) {
      for (int i = 0; i < monsterIds.length; i++) {
        int target = randomLivingMember();
        if (monsterHp[i] > 0 && target != -1) {
          Hero hero = GameCanvas.party[members[target]];
          int damage = damage(monsterAttack[i], hero.defense, monsterLevels[i]);
          // A member brought to 0 HP is not picked by later monsters this round.
          hero.addHp(-damage);
          message = monsterName(i) + "攻击" + GameCanvas.allMonsters[members[target]].name + "，造成" + damage + "点伤害";
        }
      }
      // A new round starts with the first living member; with none left, the battle is lost.
      acting = nextLivingMember(-1);
      if (acting == -1) {
        state = LOST;
        canvas.switchScreen(13, 6, null);
        return;
      }
    }
    choose(CHOOSE_COMMAND);
  }

  /** Experience and gold for every monster, new levels, kill quests, then OK goes back. */
  private void win() {
    int exp = 0;
    int gold = 0;
    for (int i = 0; i < monsterIds.length; i++) {
      // Every monster counts, since all have fallen. Levels 2 and 3 give 50 experience and 40
      // gold.
      exp += 10 * monsterLevels[i];
      gold += 8 * monsterLevels[i];
      GameCanvas.advanceTasks(monsterIds[i]);
    }
    for (int j = 0; j < members.length; j++) {
      Hero hero = GameCanvas.party[members[j]];
      // Fallen members gain no experience and keep their level.
      if (hero.hp > 0) {
        hero.exp += exp;
        // Experience is a running total, so a large gain can raise several levels. Level 1 needs
        // 30, level 2 needs 90.
        while (hero.exp >= hero.nextLevelExp) {
          hero.initialize(hero.roleType, hero.level + 1);
        }
        // loadGame sets each hero up at the level heroLevels holds.
        GameCanvas.heroLevels[members[j]] = hero.level;
      }
    }
    GameCanvas.addGold(gold);
    battlesWon++;
    state = WON;
    message = "胜利！经验" + exp + "，金钱" + gold;
  }

  private int damage(int attack, int defense, int level) {
    // Every hit does at least 1 damage.
    return Math.max(1, attack - defense / 2 + GameCanvas.randomInRange(0, 0, level + 3));
  }

  private int nextLivingMember(int after) {
    for (int j = after + 1; j < members.length; j++) {
      if (GameCanvas.party[members[j]].hp > 0) {
        return j;
      }
    }
    return -1;
  }

  private int randomLivingMember() {
    int living = 0;
    for (int j = 0; j < members.length; j++) {
      if (GameCanvas.party[members[j]].hp > 0) {
        living++;
      }
    }
    // The pick counts from 0 among the living members only; -1 when none are alive.
    int pick = living == 0 ? -1 : GameCanvas.randomInRange(0, 0, living);
    for (int j = 0; j < members.length; j++) {
      if (GameCanvas.party[members[j]].hp > 0 && pick-- == 0) {
        return j;
      }
    }
    return -1;
  }

  private int livingMonsters() {
    int living = 0;
    for (int i = 0; i < monsterIds.length; i++) {
      if (monsterHp[i] > 0) {
        living++;
      }
    }
    return living;
  }

  private String monsterName(int i) {
    return GameCanvas.allMonsters[monsterIds[i]].name;
  }

  /** The rows of the open list: the commands, the skills or the potions. */
  private String[] menuRows() {
    if (state == CHOOSE_SKILL) {
      String[] rows = new String[skillIds.length];
      for (int k = 0; k < rows.length; k++) {
        rows[k] = GameCanvas.skillTable[skillIds[k]].name;
      }
      return rows;
    }
    if (state == CHOOSE_ITEM) {
      String[] rows = new String[potions.count];
      for (int k = 0; k < rows.length; k++) {
        rows[k] = potions.items[k].name + " " + potions.items[k].quantity;
      }
      return rows;
    }
    return COMMANDS;
  }
}
