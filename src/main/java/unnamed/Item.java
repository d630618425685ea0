package unnamed;

/**
 * One kind of goods from /goods.bin, or a stack of it in a list. Types 0 to 5 are equipment (the
 * weapons of heroes 0, 1 and 2, two kinds of armour, accessories), 6 heals, 7 revives, the others
 * are plain goods.
 */
public class Item {
  public short id;
  public String name;
  public String description;
  public short price;
  public byte requiredLevel;
  public short hp;
  public short mp;
  public short attack;
  public short defense;
  /** Percent added to the wearer's attack rate. */
  public byte attackBonus;
  public byte hpBonus;
  public byte mpBonus;
  /** Percent added to the wearer's defence rate. */
  public byte defenseBonus;
  public byte speedBonus;
  public byte type;
  /** Frame of the 16x16 icon sheet (image 18). */
  public byte iconIndex;
  public byte effect;
  public byte target;
  public byte shopFlag;
  public short bonusId;
  public byte bonusRate;
  public short extraId;
  public byte extraRate;
  public short comboId;
  public byte comboRate;
  public byte quality;
  public byte poolFlag;
  public boolean unlocked;
  /** The stack size. */
  public int quantity = 1;

  public Item() {
  }

  /** One unit of the goods table's entry id. */
  public Item(int id) {
    // The goods table entry is copied field by field into a stack of one.
    copyFrom(GameCanvas.allItems[id]);
  }

  public Item copy() {
    // The name and description strings are shared with the source, not copied.
    Item item = new Item();
    item.copyFrom(this);
    return item;
  }

  public boolean isEquipment() {
    // Types 0 to 5 are equipment; heal, revive and plain goods are not.
    return type >= 0 && type <= 5;
  }

  private void copyFrom(Item source) {
    id = source.id;
    name = source.name;
    description = source.description;
    price = source.price;
    requiredLevel = source.requiredLevel;
    hp = source.hp;
    mp = source.mp;
    attack = source.attack;
    defense = source.defense;
    attackBonus = source.attackBonus;
    hpBonus = source.hpBonus;
    mpBonus = source.mpBonus;
    defenseBonus = source.defenseBonus;
    speedBonus = source.speedBonus;
    type = source.type;
    iconIndex = source.iconIndex;
    effect = source.effect;
    target = source.target;
    shopFlag = source.shopFlag;
    bonusId = source.bonusId;
    bonusRate = source.bonusRate;
    extraId = source.extraId;
    extraRate = source.extraRate;
    comboId = source.comboId;
    comboRate = source.comboRate;
    quality = source.quality;
    poolFlag = source.poolFlag;
    unlocked = source.unlocked;
    // A copy always holds one unit, never the source's stack size.
    quantity = 1;
  }
}
