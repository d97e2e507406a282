/*
 * Reads a product configuration XML through the inherited SAX callbacks and records the culture
 * named by an add element whose key attribute is culture. It then maps that culture to a Java
 * charset name. The code page is rederived from the current culture on every element start, so
 * after parsing both values reflect the last culture entry seen. getLocale and getCodePage are
 * meant to be read once parseDocument has returned; if no culture entry is found they stay en and
 * windows-1252.
 */
package com.pelrafen.metadata.utils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse product.config to detect the current product locale
 */
public class ProductConfigParser extends XmlParser {
    private static Logger log = LoggerFactory.getLogger(ProductConfigParser.class);

    /**
     * These are the defaults used when no culture entry is found; codePage keeps pace with locale
     * because it is rederived on each element.
     */
    private String locale = "en";
    private String codePage = "windows-1252";

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
        // Element names are lowercased with a fixed English locale so matching does not depend on
        // the JVM default locale. The key attribute is also compared case-insensitively, so
        // Culture and CULTURE both count.
        switch (elementName.toLowerCase(Locale.ENGLISH)) {
            case "add":
                if ("culture".equalsIgnoreCase(attributes.getValue("key"))) {
                    locale = attributes.getValue("value");
                }
                break;
            default:
                log.trace("SKIP <: " + elementName);
        }

        // This is the fallback for any culture not listed below, and only exact codes match. For
        // example, ja or de-DE yields windows-1251, zh-TW lowercases to zh-tw and selects
        // Big5_HKSCS, and de selects windows-1252.
        codePage = "windows-1251"; // Cyrillic
        switch (locale.toLowerCase(Locale.ENGLISH)) {
            case "ar":
                codePage = "windows-1256"; // Arabic
                break;
            case "bg":
                codePage = "windows-1251"; // Cyrillic
                break;
            case "cs":
                codePage = "windows-1250"; // Central European
                break;
            case "de":
                codePage = "windows-1252"; // Western
                break;
            case "el":
                codePage = "windows-1253"; // Greek
                break;
            case "en":
                codePage = "windows-1252"; // Western
                break;
            case "es":
                codePage = "windows-1252"; // Western
                break;
            case "et":
                codePage = "windows-1257"; // Baltic
                break;
            case "fr":
                codePage = "windows-1252"; // Western
                break;
            case "it":
                codePage = "windows-1252"; // Western 
                break;
            case "kk":
                codePage = "windows-1251"; // Cyrillic
                break;
            case "lv":
                codePage = "windows-1257"; // Baltic
                break;
            case "lt":
                codePage = "windows-1257"; // Baltic
                break;
            case "pl":
                codePage = "windows-1250"; // Central European
                break;
            case "ru":
                codePage = "windows-1251"; // Cyrillic
                break;
            case "tr":
                codePage = "windows-1254"; // Turkish
                break;
            case "uk":
                codePage = "windows-1251"; // Cyrillic
                break;
            case "zh-tw":
            case "zh-hk":
                codePage = "Big5_HKSCS"; // Big5
                break;
            case "zh-cn":
            case "zh-sg":
                codePage = "GBK"; // Simplified Chinese
                break;
            default:
                break;
        }
        
        tmpValue = null;
    }

    @Override
    public void endElement(String uri, String localName, String elementName) throws SAXException {
        // End tags carry nothing used here and are only logged.
        log.debug("SKIP >: " + elementName);
    }

    public String getLocale() {
        return locale;
    }

    public String getCodePage() {
        return codePage;
    }

    /**
     * Manual check that parses a configuration file at a fixed Windows installation path, read as
     * windows-1252, and logs the detected culture at debug level.
     */
    public static void main(String[] args) {
        ProductConfigParser parser = new ProductConfigParser();
        parser.parseDocument("C:\\Program Files (x86)\\Intellect\\Product.config", "windows-1252");
        log.debug(parser.getLocale());
    }
}
