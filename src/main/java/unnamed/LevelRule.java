package unnamed;

/**
 * One record of /NpcSkill.bin. Records 0 to 2 hold the three heroes' skill slots; the others are
 * the monsters, with the levels they appear at.
 */
public class LevelRule {
  /** Skill slots per record; the file holds this many bytes for them. */
  public static final int SKILL_SLOTS = 8;

  public String name;
  /** The monster's group: its look in battle (the animation id drawn for it). */
  public short group;
  /**
   * Together with maxLevel, the levels this monster appears at, as the file gives them.
   */
  public byte minLevel;
  public byte maxLevel;
  /** Indexes into the skill table; 0 is an empty slot. */
  public byte[] skillIds = new byte[SKILL_SLOTS];
  public byte monsterId;
}
