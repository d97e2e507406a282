/*
 * Loads `.bmp` icons from a directory into a map keyed by file name without its extension, and
 * writes such maps out as PNG files. `loadImages` lists the `.bmp` entries and calls `getImage`
 * for each. `getImage` decodes the file with ImageIO, makes teal pixels transparent through an
 * `RGBImageFilter`, and redraws the result into an ARGB buffer via `ImageToBufferedImage`. Images
 * 150 pixels or more wide or high are left out of the map. `saveImages` prepares the target
 * directory with `getDir` and writes each entry through `saveImage` as `<key>.png`.
 */
package com.pelrafen.metadata.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads state icons from a directory and saves them as PNG files
 * 
 */
public class ImgConverter {

  private static Logger log = LoggerFactory.getLogger(ImgConverter.class);

  /**
   * Private so that this class, whose other members are all static, cannot be instantiated.
   */
  private ImgConverter(String path) {
    // utility class
  }

  /**
   * @param path
   *          with state icons
   * @return map with ID->Image. null when the given path is not a directory.
   *         Can be empty in case of any other error
   */
  public static Map<String, BufferedImage> loadImages(String path) {
    // Converts the string with the default file system; a string that is not a valid path there
    // makes `getPath` throw `InvalidPathException`.
    return loadImages(FileSystems.getDefault().getPath(path));
  }
  
  /**
   * Returns null when `path` is not a directory, otherwise a map that may be empty; each key is
   * the file name minus its four-character extension.
   */
  public static Map<String, BufferedImage> loadImages(
      Path path) {
    Map<String, BufferedImage> state2ImgMap =
        new HashMap<String, BufferedImage>();

    File dir = path.toFile();
    if (!dir.isDirectory()) {
      log.error("Error loading images. Path should be a valid directory. "
          + dir.toString());
      return null;
    }
    // The extension test ignores case, so "Alarm.BMP" is accepted; a subdirectory with such a name
    // also passes, which is why the loop checks `isFile`.
    File[] files = dir.listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".bmp");
      }
    });
    // `listFiles` returns null on an I/O error; the method then returns the empty map rather than
    // null.
    if (files == null) {
      // I/O error while listing
      log.error("Some error occured while listing image files from the directory. "
          + dir.toString());
    } else {
      // The size test below is strict, so a 149x149 icon is kept while one 150 pixels wide is
      // rejected.
      final int MAX_IMG_SIZE = 150;
      for (File file : files) {
        if (!file.isFile()) {
          log.debug("Skip " + file.getName() + ". Not a file.");
          continue;
        }
        // Drops the last four characters, i.e. ".bmp" in any case, so "Alarm.BMP" gives key
        // "Alarm"; two files differing only in extension case map to the same key and the later
        // one replaces the earlier.
        String key =
            file.getName().substring(0, file.getName().length() - 4);
        BufferedImage bi = getImage(file);
        if (bi == null) {
          // error logged in getImage
          continue;
        }
        // validate image size.
        if (bi.getWidth() < MAX_IMG_SIZE && bi.getHeight() < MAX_IMG_SIZE) {
          state2ImgMap.put(key, getImage(file));
        } else {
          log.warn("Image " + file.getName()
              + " is too big to serve as icon. Skip it. Width and height should be < "
              + MAX_IMG_SIZE);
        }
      }
    }
    return state2ImgMap;
  }

  /**
   * Returns null for a missing path, a non-file, an unsupported format or a read error, each
   * logged here so callers only need to check for null.
   */
  private static BufferedImage getImage(File file) {
    if (!file.exists()) {
      log.error("File " + file.toString() + " doesn't exists");
      return null;
    }
    if (!file.isFile()) {
      log.error("File " + file.toString() + " is not a file");
      return null;
    }
    BufferedImage imageResult = null;
    try {
      // ImageIO returns null rather than throwing when no registered reader understands the file.
      BufferedImage imageSrc = ImageIO.read(file);
      if (imageSrc == null) {
        log.error("Unsupported image format " + file.toString());
        return null;
      }
      log.debug("Succeed reading " + file.getName());
      // teal (0x008080) pixels become fully transparent
      ImageFilter filter = new RGBImageFilter() {
        @Override
        public final int filterRGB(final int x, final int y, final int rgb) {
          // Keeps the colour bits but clears the alpha byte, so 0xFF008080 becomes 0x00008080;
          // every other pixel passes through unchanged.
          if ((rgb & 0xFFFFFF) == 0x008080)
            return (rgb & 0xFFFFFF);
          else
            return rgb;
        }
      };

      // The filter runs lazily on the pixels of the source as the Toolkit image is produced.
      ImageProducer ip =
          new FilteredImageSource(imageSrc.getSource(), filter);
      Image image = Toolkit.getDefaultToolkit().createImage(ip);
      // Drawing the filtered image into a new buffer turns it back into a `BufferedImage` whose
      // alpha channel holds the transparency.
      imageResult =
          ImageToBufferedImage(image, image.getWidth(null),
              image.getHeight(null));
      log.debug("Succeed adding transparency " + file.getName());
    } catch (IOException e) {
      log.error("Error while trying to read file " + file.toString());
    }
    return imageResult;
  }

  private static BufferedImage ImageToBufferedImage(Image image, int width,
      int height) {
    // `TYPE_INT_ARGB` stores per-pixel alpha, so pixels cleared by the filter stay transparent.
    BufferedImage dest =
        new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = dest.createGraphics();
    g2.drawImage(image, 0, 0, null);
    g2.dispose();
    return dest;
  }

  /**
   * Saves images on file system creating needed directories
   * 
   * @param path
   *          to be used to store images
   * @param state2ImgMap
   */
  public static void saveImages(String path,
      Map<String, BufferedImage> state2ImgMap) {
    log.debug("Start saving all images into " + path);

    // Creates missing directories; null means the path still isn't a directory afterwards.
    File dir = getDir(path);
    if (dir == null) {
      log.error("Wrong directory. Check previous log entries.");
    }

    // loadImages returns null for a non-directory path: nothing to save
    if (state2ImgMap == null) {
      return;
    }
    for (String state : state2ImgMap.keySet()) {
      BufferedImage bi = state2ImgMap.get(state);
      String imgPath = path + File.separator + state + ".png";
      saveImage(bi, imgPath);
    }
    log.debug("Saving all images into " + path + " succeeded");
  }

  private static File getDir(String path) {
    File dir = new File(path);
    if (!dir.exists()) {
      // Creates parents as well; the result is only logged because the check below catches both a
      // failed creation and a path that exists as a plain file.
      boolean result = dir.mkdirs();
      log.debug("Dirs creation " + (result ? "suceeded" : "failed") + ". "
          + dir.toString());
    }
    if (!dir.exists() || !dir.isDirectory()) {
      log.error("Error saving images. Path should be a valid directory. "
          + dir.toString());
      return null;
    }
    return dir;
  }

  /**
   * @param bi
   * @param path
   *          including filename with extension
   * @return true if succeed
   */
  public static boolean saveImage(BufferedImage bi, String path) {
    // A null image is reported as not saved instead of reaching ImageIO.
    if (bi == null) {
      log.debug("Skip saving NULL image into " + path);
      return false;
    }
    try {
      ImageIO.write(bi, "png", new File(path));
      return true;
    } catch (IOException ioex) {
      // The stack trace is logged and the failure is reported through the return value, so one bad
      // image does not stop a batch.
      log.error("Error while saving image into " + path, ioex);
      return false;
    }
  }

  /**
   * Converts a fixed source directory and writes the PNGs into its "all" subdirectory of the fixed
   * target.
   */
  public static void main(String[] args) {
    String pathSrc = "C:\\Program Files (x86)\\Intellect\\Bmp";
    final String pathDst = "C:\\_pngs";
    Map<String, BufferedImage> images = loadImages(pathSrc);
    saveImages(pathDst + File.separator + "all", images);
  }

}
