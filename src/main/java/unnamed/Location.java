package unnamed;

/**
 * One quest of /task.bin. Only the description comes from the file; the rest is the quest's state,
 * set by the scripts, by kills and by the inventory, and kept in the save.
 */
public class Location {
  /** A quest to kill monsters of the targetId kind; progress counts the kills. */
  public static final byte TYPE_KILL = 1;
  /** A quest to gather the item targetId; progress is the count held. */
  public static final byte TYPE_COLLECT = 2;

  public String description;
  /**
   * A quest can be accepted and not yet finished; the two flags are kept apart.
   */
  public boolean accepted;
  public boolean finished;
  public byte type;
  public int progress;
  /**
   * A monster kind or an item id, depending on type.
   */
  public short targetId;
}
