package unnamed;

/**
 * The resource path of every image id that GameCanvas loads through getCachedImage. The art is
 * missing: each file is a blank placeholder, sized for every frame the code cuts from it.
 */
public class ImagePaths {
  public static final String[] paths = new String[78];

  static {
    for (int i = 0; i < paths.length; i++) {
      // Image id i is the file /img/i.png: for example, id 24 is /img/24.png.
      paths[i] = "/img/" + i + ".png";
    }
  }
}
