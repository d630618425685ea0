package unnamed;

/**
 * A party member (GameCanvas.party[i] is hero i): level, experience, HP and MP, and the five
 * equipment slots. The stats follow from the hero's growth table, his level and his equipment.
 */
public class Hero {
  public static final int EQUIPMENT_SLOTS = 5;
  // Per hero: HP, MP, attack and defence at level 1, then what each level adds, then the hit and
  // dodge rates in percent.
  private static final int[][] GROWTH = {
    {80, 20, 12, 6, 22, 6, 4, 2, 90, 5},
    {60, 40, 9, 4, 16, 10, 3, 2, 85, 8},
    {70, 30, 10, 5, 19, 8, 4, 2, 95, 12}};

  public int roleType;
  public int level;
  public int exp;
  /** The total experience the next level needs. */
  public int nextLevelExp;
  public int hp;
  public int maxHp;
  public int mp;
  public int maxMp;
  public int attack;
  public int defense;
  public int attackRate;
  public int defenseRate;
  public boolean inParty;
  public ItemList equipment;

  /**
   * Sets the hero and his level and works out his stats with the equipment he wears. A hero set
   * up for the first time starts with full HP and MP; later calls keep HP, MP, experience and
   * party membership, HP and MP within the new maxima.
   */
  public void initialize(int roleType, int level) {
    this.roleType = roleType;
    this.level = level;
    if (equipment == null) {
      equipment = new ItemList();
      // Only the first setup fills HP and MP: the clamps at the end bring these down to the
      // maxima.
      hp = mp = Integer.MAX_VALUE;
    }
    for (int slot = 0; slot < EQUIPMENT_SLOTS; slot++) {
      // Taking an item off leaves its slot null; an empty slot holds an item with id -1.
      if (slot >= equipment.count || equipment.items[slot] == null) {
        Item empty = new Item();
        empty.id = -1;
        equipment.setSlot(empty, slot);
      }
    }
    int[] growth = GROWTH[roleType];
    // Example: hero 0 at level 3 has HP 124, MP 32, attack 20 and defence 10, before equipment.
    maxHp = growth[0] + growth[4] * (level - 1);
    maxMp = growth[1] + growth[5] * (level - 1);
    attack = growth[2] + growth[6] * (level - 1);
    defense = growth[3] + growth[7] * (level - 1);
    attackRate = growth[8];
    defenseRate = growth[9];
    for (int slot = 0; slot < equipment.count; slot++) {
      Item item = equipment.items[slot];
      // Only HP, MP, attack and defence from worn items are added here.
      if (item.id != -1) {
        maxHp += item.hpBonus;
        maxMp += item.mpBonus;
        attack += item.attack;
        defense += item.defense;
      }
    }
    // Level 1 needs 30 in total, and level 3 needs 180.
    nextLevelExp = 15 * level * (level + 1);
    // Current HP and MP are kept, only brought down to a lower maximum.
    hp = Math.min(hp, maxHp);
    mp = Math.min(mp, maxMp);
  }

  public void recalculateStats() {
    initialize(roleType, level);
  }

  public void restoreStatus() {
    hp = maxHp;
    mp = maxMp;
  }

  /** Changes HP within 0 and the maximum; it also raises a member from 0. */
  public void addHp(int amount) {
    // The result stays between 0 and maxHp, whatever the amount.
    hp = Math.max(0, Math.min(maxHp, hp + amount));
  }

  public void changeMp(int amount) {
    mp = Math.max(0, Math.min(maxMp, mp + amount));
  }
}
