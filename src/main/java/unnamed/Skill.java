package unnamed;

/** One skill of /Skill.bin. */
public class Skill {
  /**
   * Byte-sized, like the entries of LevelRule.skillIds, which index the skill table and use 0 for
   * an empty slot.
   */
  public byte id;
  public String name;
  public String description;
  /** 1: the skill can be used from the game menu (healing). */
  public byte usable;
  /** Above 0: the skill list shows the description. */
  public byte descMode;
  public byte requiredLevel;
  /** Healing power; in battle, the base of the damage. */
  public short power;
  public short range;
  /** Not 0: the skill works on the whole party, or on every monster. */
  public byte targetAll;
  public byte hitCount;
  public short damage;
  public short mpCost;
  public short cooldown;
  /** 1: the skill may also heal a member at 0 HP. */
  public byte reviveMode;
  public byte animationId;
  public byte soundId;
  public byte iconId;
}
