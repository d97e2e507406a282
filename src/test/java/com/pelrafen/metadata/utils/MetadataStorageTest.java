/*
 * Builds a temporary metadata root holding product.config, a .ddi file under Languages/<culture>
 * and a bitmap under Bmp, loads it with MetadataStorage, and checks the code page, an event's
 * description and level, and the packed image. It then rewrites product.config with a lower-case
 * culture key and the zh-CN culture, and parses that with ProductConfigParser alone.
 */
package com.pelrafen.metadata.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrafen.metadata.model.Event;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The core's metadata: the culture and code page of product.config, the .ddi files of that
 * culture, and the state icons.
 */
public class MetadataStorageTest {

    @Test
    public void loadReadsTheCultureTheOldDdiFormatAndTheIcons() throws Exception {
        File root = Files.createTempDirectory("metadata").toFile();
        // The first add has no key, so only the second sets the culture to ru.
        FileUtils.writeStringToFile(new File(root, "product.config"), "<configuration><appSettings><add value=\"1\"/>"
                + "<add key=\"Culture\" value=\"ru\"/></appSettings></configuration>", StandardCharsets.US_ASCII);
        // The old format has [OBJTYPE] and [EVENT] sections with pipe-separated fields; the file
        // sits in the folder of culture ru.
        FileUtils.writeStringToFile(new File(root, "Languages/ru/old.ddi"),
                "[OBJTYPE]\nCAM|Camera\n[EVENT]\nCAM|MD_START||Motion|A\n", StandardCharsets.US_ASCII);
        new File(root, "Bmp").mkdir();
        // A 16 by 16 bitmap named after a camera state, so there is an icon to pack.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "bmp", new File(root, "Bmp/cam_armed.bmp"));

        MetadataStorage storage = new MetadataStorage(root.getPath());
        storage.load();
        // Culture ru gives windows-1251.
        assertEquals("windows-1251", storage.getCodePage());
        Event event = storage.getObjectClass("CAM").getEvent("MD_START");
        assertEquals("Motion", event.getDescription());
        // The last field A comes back as level 2.
        assertEquals(2, event.getLevel());
        assertNotNull(storage.getPackedImage());

        FileUtils.writeStringToFile(new File(root, "product.config"),
                "<configuration><add key=\"culture\" value=\"zh-CN\"/></configuration>", StandardCharsets.US_ASCII);
        ProductConfigParser parser = new ProductConfigParser();
        parser.parseDocument(new File(root, "product.config"), "windows-1252");
        // The culture decides the result, giving GBK rather than the windows-1252 passed in.
        assertEquals("GBK", parser.getCodePage());
        FileUtils.deleteDirectory(root);
    }
}
