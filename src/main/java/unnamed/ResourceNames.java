package unnamed;

/** Names of the packed art: the /ai.bin images and the areas' tilesets. */
public class ResourceNames {
  /** One name per /ai.bin image id (the files they would have if unpacked). */
  public static final String[] names = {"hero.png", "person.png", "panel.png", "shop.png", "dialog.png",
      "portrait.png", "monster.png", "beast.png"};
  /** Tileset files, by tileset id. */
  public static final String[] imageFiles = {"tiles/0.png", "tiles/1.png"};
  /** Per area, the tileset of map layers 0, 1 and 2. */
  public static final int[][] levelImageIds = {{0, 0, 0}, {1, 1, 1}};
}
