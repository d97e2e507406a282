/*
 * Holds metadata read from a root directory: locale and code page from `product.config`, object
 * classes parsed from the locale's `.ddi` files, and state icons from the `Bmp` folder packed into
 * one square ARGB image with an index of where each icon lies. The constructor only resolves the
 * root. `load()` fills everything else and runs `initLocale` before `initDdi`, because the latter
 * needs the locale for its directory and the code page for parsing. Before `load()`, every getter
 * except `getRoot` and `getObjectClasses` returns null.
 */
package com.pelrafen.metadata.utils;

import com.pelrafen.metadata.model.ObjectClass;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataStorage {
  private static Logger log = LoggerFactory.getLogger(MetadataStorage.class);
  private Path root;
  private String locale;
  private String codePage;
  private Map<String, ObjectClass> objectClasses;
  private Map<String, BufferedImage> state2ImgMap;
  private BufferedImage packedImage;
  /**
   * One rectangle per successfully packed icon, its id set to the state key; stays null when no
   * icons were loaded.
   */
  private List<RectanglePacker.Rectangle> packedImageIndex;

  /**
   * @param rootDir
   *          specify the path where metadata is located; if empty, the
   *          AXXON_JAVA_ROOT environment variable or system property is used
   */
  public MetadataStorage(String rootDir) {
    // The environment variable wins; the system property is read only when the variable is unset,
    // and an empty variable falls through to the default below.
    if (StringUtils.isEmpty(rootDir)) {
      rootDir = System.getenv("AXXON_JAVA_ROOT");
      if (rootDir == null) {
        // fall back to the system property
        rootDir = System.getProperty("AXXON_JAVA_ROOT");
      }
    }
    if (StringUtils.isEmpty(rootDir)) {
      // The default is two levels above the working directory with no trailing separator, so a
      // working directory /a/b/c gives root /a.
      rootDir =
          FilenameUtils.normalizeNoEndSeparator(System.getProperty("user.dir")
              + File.separator + ".." + File.separator + "..");
    }
    root = FileSystems.getDefault().getPath(rootDir);
    log.debug("Root directory: " + root.toString());
    // Created here so `getObjectClasses` never returns null, even before `load()` or when no ddi
    // files exist.
    objectClasses = new HashMap<String, ObjectClass>();
  }

  public void load() {
    initLocale();
    initDdi();
    initImages();
  }

  public Path getRoot() {
    return root;
  }

  public String getLocale() {
    return locale;
  }

  public String getCodePage() {
    return codePage;
  }

  public Map<String, ObjectClass> getObjectClasses() {
    return objectClasses;
  }

  public ObjectClass getObjectClass(String id) {
    return objectClasses.get(id);
  }

  public Map<String, BufferedImage> getState2ImgMap() {
    return state2ImgMap;
  }
  
  public BufferedImage getPackedImage() {
    return packedImage;
  }
  
  public List<RectanglePacker.Rectangle> getPackedImageIndex() {
    return packedImageIndex;
  }

  /**
   * Parses product.config on filesystem to find out current language
   */
  private void initLocale() {
    ProductConfigParser pcp = new ProductConfigParser();
    // `product.config` itself is always read as windows-1252; the code page found inside it is
    // used later for the ddi files.
    pcp.parseDocument(root.resolve("product.config").toFile(), "windows-1252");
    locale = pcp.getLocale();
    codePage = pcp.getCodePage();
    log.info("Locale parsed: " + locale + " Code page: " + codePage);
  }

  /**
   * Parses all ddi files in directory with language resources
   */
  private void initDdi() {
    Path languages = root.resolve("Languages" + File.separator + locale);
    log.info("Languages directory: " + languages.toString());
    File ldir = languages.toFile();
    File[] ddiFiles = null;
    // A missing directory and an empty listing both end in the warning below, leaving
    // `objectClasses` empty.
    if (ldir.exists() && ldir.isDirectory()) {
      ddiFiles = ldir.listFiles(new FilenameFilter() {

        @Override
        public boolean accept(File file, String name) {
          return name.toLowerCase().endsWith(".ddi");
        }
      });
    }
    if (ddiFiles == null || ddiFiles.length == 0) {
      log.warn("Ddi files was not found in languages directory.");
    } else {
      log.info("Found " + ddiFiles.length + " ddi files. Start parsing");
      // One parser is used for every file, and its result is copied into `objectClasses` once
      // after the loop.
      DdiParser dp = new DdiParser();
      for (File f : ddiFiles) {
        try {
          dp.parseDocument(f.getAbsolutePath(), codePage);
        } catch (Exception ex) {
          // A failing file is logged and skipped so the remaining files are still parsed.
          log.error("Error parse file: " + f.getAbsolutePath());
        }
      }
      objectClasses.putAll(dp.getObjectClasses());
    }
  }

  private void initImages() {
    // Null means the `Bmp` folder is not a directory; that case returns below and leaves
    // `packedImage` and `packedImageIndex` null.
    state2ImgMap = ImgConverter.loadImages(root.resolve("Bmp"));
    // Without a Bmp folder or icons in it there is nothing to pack
    if (state2ImgMap == null || state2ImgMap.isEmpty()) {
      return;
    }
    int totalArea = 0;
    for (BufferedImage bi : state2ImgMap.values()) {
      totalArea += bi.getWidth() * bi.getHeight();
    }
    // The side is the square root of the total icon area plus ten percent slack; 100 icons of
    // 32x32 give area 102400, root 320, side 352.
    int side = (int) (Math.sqrt(totalArea) * 1.1);
    RectanglePacker<String> packer =
        new RectanglePacker<String>(side, side, 0);
    packedImageIndex = new ArrayList<RectanglePacker.Rectangle>();
    for (String key : state2ImgMap.keySet()) {
      BufferedImage bi = state2ImgMap.get(key);
      RectanglePacker.Rectangle rect = packer.insert(bi.getWidth(), bi.getHeight(), key);
      // An icon that does not fit is left out of both the index and the packed image, while the
      // others are still packed.
      if (rect == null) {
        log.error("Icons packaging failed! Unable to pack due to not enough area.");
        continue;
      }
      rect.id = key;
      packedImageIndex.add(rect);
    }
    // A new ARGB image starts fully transparent, so the space not covered by icons stays
    // transparent.
    packedImage = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = packedImage.createGraphics();
    for (RectanglePacker.Rectangle rect : packedImageIndex) {
      BufferedImage bi = state2ImgMap.get(rect.id);
      g2d.drawImage(bi, rect.x, rect.y, null);
    }
    g2d.dispose();
    log.debug("Reading images succeeded");

  }

  /**
   * Loads metadata from a fixed root and logs the parsed object classes.
   */
  public static void main(String[] args) {
    MetadataStorage ic =
        new MetadataStorage("C:\\Program Files (x86)\\Intellect\\");
    ic.load();
    log.debug("" + ic.getObjectClasses());
  }

}
