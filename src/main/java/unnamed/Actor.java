package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: the hero, the people and the event points of an area's scene (c.bin), and the sprites
 * the screens draw (the menu panel, portraits). Scene actor i runs script i.
 */
public class Actor {
  public static final int TYPE_HERO = 0;
  /** A person: OK next to him runs his script, and the hero cannot walk through him. */
  public static final int TYPE_PERSON = 1;
  /** Kept hidden (flag 16) where the save says so: an encounter, a thing used once. */
  public static final int TYPE_ONCE = 3;
  /** An event point: stepping onto it runs its script. */
  public static final int TYPE_EVENT = 4;
  /** Runs its script once the area has loaded. */
  public static final int TYPE_AUTO = 5;
  /** Pixels the hero walks per frame. */
  public static final int SPEED = 4;

  /** The hero's sprite on the map. */
  public static Actor player;

  public int worldX;
  public int worldY;
  /** Where the feet stand; sprites are drawn in its order. */
  public int groundY;
  public int type;
  /** The place in GameCanvas.sprites, and the script id; -1 when free. */
  public int index = -1;
  /** The direction faced: 0 down, 1 up, 2 left, 3 right. */
  public int direction = -1;
  public int animIndex;
  public int scale = 1;
  /** The hit box: x and y offsets from the position, width and height. */
  public short[] bounds = new short[4];
  /** The actor the hero met last, whose script runs. */
  public Actor lastMet;
  public AnimData animation;
  public Image[] frames;
  private int flags;
  private int action;
  private boolean started;
  private boolean placed;

  public Actor init(int index, int animId, int y) {
    this.index = index;
    setAnimation(animId);
    worldY = y;
    groundY = y;
    return this;
  }

  /** Starts the sprite's animation from its first action. */
  public void activate() {
    action = 0;
  }

  /**
   * Builds scene actor sceneIndex from its record in the scene: type (byte 2), direction (byte 3),
   * animation id (bytes 4-5), x and y (bytes 6-9), flags (bytes 10-11); bytes 14-21 hold the box.
   */
  public void load(int sceneIndex) {
    byte[] data = GameCanvas.sceneData;
    int at = GameCanvas.actorOffsets[sceneIndex];
    index = sceneIndex;
    type = GameCanvas.readByte(data, at + 2);
    direction = GameCanvas.readByte(data, at + 3);
    setAnimation(GameCanvas.readUnsigned(data, at + 4, 2));
    worldX = GameCanvas.readShort(data, at + 6);
    worldY = GameCanvas.readShort(data, at + 8);
    groundY = worldY;
    flags = GameCanvas.readShort(data, at + 10);
    for (int i = 0; i < 4; i++) {
      // actorBounds holds four values per scene actor, so actor 3's box is at entries 12 to 15.
      bounds[i] = GameCanvas.actorBounds[sceneIndex * 4 + i];
    }
    if (type == TYPE_HERO) {
      player = this;
    }
  }

  /** Clears what the actor does (removal mark, action, meetings), keeping what it is and where. */
  public void reset() {
    // Only the removal mark (flag 64) is cleared; other flags, such as 16 (hidden), stay set.
    flags &= ~64;
    action = 0;
    started = false;
    // With placed false, the next updatePlayer runs no event point the hero already stands on.
    placed = false;
    lastMet = null;
  }

  public void update() {
    if (index < 0 || animation == null) {
      return;
    }
    if (this == player) {
      updatePlayer();
    } else if (type == TYPE_AUTO && !started && !hasFlag(16) && !GameCanvas.scriptRunning && hasScript()) {
      started = true;
      GameCanvas.startScript(index);
    }
    // The direction is kept for the area's next load after a battle.
    if (GameCanvas.actorDirections != null && index < GameCanvas.actorDirections.length) {
      GameCanvas.actorDirections[index] = direction;
    }
  }

  public void paint(Graphics g) {
    animation.draw(g, frames, worldX - GameCanvas.cameraX, worldY - GameCanvas.cameraY,
        Math.max(direction, 0) + action * 4, false, false);
  }

  public int getState() {
    return action;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public void setFlag(int mask, boolean on) {
    if (on) {
      flags |= mask;
    } else {
      flags &= ~mask;
    }
  }

  public boolean hasFlag(int mask) {
    return (flags & mask) != 0;
  }

  private void setAnimation(int animId) {
    animIndex = animId;
    animation = GameCanvas.animData[animId];
    frames = new Image[animation.imageIds.length];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = GameCanvas.animImages[animation.imageIds[i]];
    }
  }

  private boolean hasScript() {
    // A script of one entry or fewer counts as none.
    return index < GameCanvas.scriptCount && GameCanvas.scripts[index].length > 1;
  }

  /**
   * Runs the running script; otherwise, on the map, walks with the held direction keys, talks to a
   * person next to him on OK, and runs the script of an event point he steps onto. Where he stands
   * when the area loads runs nothing.
   */
  private void updatePlayer() {
    if (GameCanvas.scriptRunning) {
      GameCanvas.runCurrentScript();
      return;
    }
    if (GameCanvas.getInstance().screenId != 10 || GameCanvas.dialogActive || GameCanvas.isPlayerDead) {
      return;
    }
    int dx = 0;
    int dy = 0;
    // The else-if order lets only one direction move per frame, with up checked first, so the hero
    // never walks diagonally.
    if (GameCanvas.isKeyDown(260)) {
      dy = -SPEED;
      direction = 1;
    } else if (GameCanvas.isKeyDown(2056)) {
      dy = SPEED;
      direction = 0;
    } else if (GameCanvas.isKeyDown(513)) {
      dx = -SPEED;
      direction = 2;
    } else if (GameCanvas.isKeyDown(1026)) {
      dx = SPEED;
      direction = 3;
    }
    // A blocked step still turns the hero to face the key held.
    if ((dx != 0 || dy != 0) && canStand(worldX + dx, worldY + dy)) {
      worldX += dx;
      worldY += dy;
      groundY = worldY;
    }
    Actor touched = null;
    for (int i = 0; i < GameCanvas.spriteCount; i++) {
      Actor other = GameCanvas.sprites[i];
      if (other == this || other.index < 0 || other.hasFlag(16) || !other.hasScript()) {
        continue;
      }
      // A person is reached with an 8-pixel margin. Starting his script returns at once, so no
      // event point is checked that frame.
      if (other.type == TYPE_PERSON && GameCanvas.isKeyPressed(144) && meets(worldX, worldY, other, 8)) {
        lastMet = other;
        GameCanvas.startScript(other.index);
        return;
      }
      if ((other.type == TYPE_EVENT || other.type == TYPE_ONCE) && meets(worldX, worldY, other, 0)) {
        touched = other;
      }
    }
    // An event point runs only on the frame it is first touched: lastMet holds it afterwards, so
    // standing on it runs nothing more. When several overlap, the last one in sprite order is
    // taken.
    if (placed && touched != null && touched != lastMet) {
      GameCanvas.startScript(touched.index);
    }
    lastMet = touched;
    placed = true;
  }

  /** Whether the hero's box at (x, y), grown by margin on each side, overlaps the other's box. */
  private boolean meets(int x, int y, Actor other, int margin) {
    int left = x + bounds[0] - margin;
    int top = y + bounds[1] - margin;
    int otherLeft = other.worldX + other.bounds[0];
    int otherTop = other.worldY + other.bounds[1];
    // The comparisons are strict, so boxes that only share an edge do not meet. The margin widens
    // both sides: a 16-pixel-wide box with margin 8 spans 32.
    return left < otherLeft + other.bounds[2] && otherLeft < left + bounds[2] + 2 * margin
        && top < otherTop + other.bounds[3] && otherTop < top + bounds[3] + 2 * margin;
  }

  /** Whether the hero's box fits at (x, y): inside the map, on no blocking cell, in no person. */
  private boolean canStand(int x, int y) {
    int left = x + bounds[0];
    int top = y + bounds[1];
    // Right and bottom are the last pixels inside the box: a box at x 10 and 16 wide ends at 25.
    int right = left + bounds[2] - 1;
    int bottom = top + bounds[3] - 1;
    if (left < 0 || top < 0 || right >= GameCanvas.mapPixelWidth || bottom >= GameCanvas.mapPixelHeight) {
      return false;
    }
    // Layer 3 marks the blocking cells.
    if (GameCanvas.getTileId(left, top, 3, GameCanvas.isometric, false) != -1
        || GameCanvas.getTileId(right, top, 3, GameCanvas.isometric, false) != -1
        || GameCanvas.getTileId(left, bottom, 3, GameCanvas.isometric, false) != -1
        || GameCanvas.getTileId(right, bottom, 3, GameCanvas.isometric, false) != -1) {
      return false;
    }
    for (int i = 0; i < GameCanvas.spriteCount; i++) {
      Actor other = GameCanvas.sprites[i];
      // Only persons block; a hidden person (flag 16) does not.
      if (other != this && other.type == TYPE_PERSON && !other.hasFlag(16) && meets(x, y, other, 0)) {
        return false;
      }
    }
    return true;
  }
}
