package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animation of /a.bin: the /ai.bin images it uses and its frames, each frame one of those
 * images at an offset from the sprite's anchor.
 */
public class AnimData {
  /** Bit 1: the animation has no images and is never drawn. */
  public int flags;
  /** Frames each picture is shown for. */
  public int duration;
  /** The /ai.bin image ids; an actor's frames[k] is image imageIds[k]. */
  public int[] imageIds;
  private byte[] frameImages;
  private short[] frameX;
  private short[] frameY;

  /**
   * Reads the entry: flags (byte), duration (short), the image ids (a byte count, then shorts),
   * the frames (a byte count, then per frame the image index byte and the x and y offsets).
   */
  public void load(DataInputStream in) throws IOException {
    flags = in.readUnsignedByte();
    // duration is read as a signed short.
    duration = in.readShort();
    imageIds = new int[in.readUnsignedByte()];
    for (int i = 0; i < imageIds.length; i++) {
      imageIds[i] = in.readUnsignedShort();
    }
    int frameCount = in.readUnsignedByte();
    frameImages = new byte[frameCount];
    frameX = new short[frameCount];
    frameY = new short[frameCount];
    for (int i = 0; i < frameCount; i++) {
      frameImages[i] = in.readByte();
      frameX[i] = in.readShort();
      frameY[i] = in.readShort();
    }
  }

  /**
   * Draws frame (taken modulo the frame count) with the given images at screen point (x, y),
   * mirrored when mirrorX or mirrorY is set.
   */
  public void draw(Graphics g, Image[] images, int x, int y, int frame, boolean mirrorX, boolean mirrorY) {
    // An animation with no frames, such as one with flag bit 1, draws nothing.
    if (images == null || frameImages.length == 0) {
      return;
    }
    // The frame wraps: frame 10 of a 4-frame animation draws frame 2, and frame -3 draws frame 3.
    int f = Math.abs(frame) % frameImages.length;
    // frameImages indexes the given images array (an actor's frames), not /ai.bin ids.
    Image image = images[frameImages[f]];
    if (image == null) {
      return;
    }
    // Mirroring both ways is the same as turning the image by 180 degrees.
    int transform = mirrorX ? (mirrorY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
        : (mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + frameX[f], y + frameY[f],
        Graphics.TOP | Graphics.LEFT);
  }
}
