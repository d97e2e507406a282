/*
 * Builds ObjectClass metadata from .ddi files and collects it in one map keyed by object type.
 * Each file is first read as XML through the inherited SAX callbacks; if that read reports
 * failure, the same file is read again in a line format with bracketed section headers. In the XML
 * path, startElement opens a fresh Event, Action, Icon, State or Transition and marks its section,
 * endElement fills it from element text and adds it to the current class when the section closes,
 * and the class enters the map when its objects element closes. Both paths share the scratch
 * fields and the map.
 */
package com.pelrafen.metadata.utils;

import com.pelrafen.metadata.model.Action;
import com.pelrafen.metadata.model.Event;
import com.pelrafen.metadata.model.Icon;
import com.pelrafen.metadata.model.ObjectClass;
import com.pelrafen.metadata.model.State;
import com.pelrafen.metadata.model.Transition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DdiParser extends XmlParser
{

    private static Logger log = LoggerFactory.getLogger(DdiParser.class);
    /**
     * Every class read so far, across all files this instance parses; a later class with the same
     * type replaces the earlier one after a warning.
     */
    private Map<String, ObjectClass> objectClasses;
    /**
     * Class being built; it is null between objects elements, which makes endElement ignore tags
     * lying outside one.
     */
    private ObjectClass objTmp;
    /**
     * Name of the open section (reacts, events, icons, states or rules); null or empty means field
     * tags belong to the class itself.
     */
    private String curentElement;
    private Event eventTmp;
    private Action reactTmp;
    private State stateTmp;
    private Transition transitionTmp;
    private Icon iconTmp;
    /**
     * Depth counter: startElement reads it before raising it and endElement lowers it before
     * reading, so both callbacks of one element see the same value, 0 for the root and 1 for its
     * children.
     */
    private int tagLevel = 0;

    public DdiParser()
    {
        objectClasses = new HashMap<String, ObjectClass>();
    }

    @Override
    public void parseDocument(String fileName, String codePage)
    {
        log.info("Parse document : " + fileName);
        // Reset because an earlier read that stopped partway can leave the counter above zero.
        tagLevel = 0;
        // The inherited XML read runs first; only when it returns false is the file read again
        // line by line.
        if (!parseDocument(new File(fileName), codePage))
        {
            // try to parse as plain text file (outdated)
            log.debug("Trying to parse as plain text file (old format)");
            parseDocumentAsPlain(new File(fileName), codePage);
        }

    }

    /**
     * Section kinds of the line format; the current one decides how processPlainLine reads a data
     * row.
     */
    enum Transformer
    {

        OBJTYPE,
        EVENT, REACT, STATE, MARKER, STATE_RULE
    };

    public boolean parseDocumentAsPlain(File file, String codePage)
    {
        try
        {
            // Rows before any header are read as object types.
            Transformer transformer = Transformer.OBJTYPE;
            FileInputStream fstream = new FileInputStream(file);
            String line;

            BufferedReader br = new BufferedReader(new InputStreamReader(fstream, codePage));
            // Read file line by line; section headers switch the current transformer
            while ((line = br.readLine()) != null)
            {
                line = StringUtils.trimToNull(line);
                if (line == null)
                {
                    continue;
                }
                // Header lines must match exactly after trimming, case included; any other line is
                // a data row for the current section.
                switch (line)
                {
                    case "[OBJTYPE]":
                    {
                        transformer = Transformer.OBJTYPE;
                        break;
                    }
                    case "[EVENT]":
                    {
                        transformer = Transformer.EVENT;
                        break;
                    }
                    case "[REACT]":
                    {
                        transformer = Transformer.REACT;
                        break;
                    }
                    case "[STATE]":
                    {
                        transformer = Transformer.STATE;
                        break;
                    }
                    case "[MARKER]":
                    {
                        transformer = Transformer.MARKER;
                        break;
                    }
                    case "[STATE_RULE]":
                    {
                        transformer = Transformer.STATE_RULE;
                        break;
                    }
                    default:
                    {
                        processPlainLine(line, transformer);
                    }
                }
            }
            br.close();
        } catch (Exception e)
        {
            log.error("IO error", e);
            // Any failure, including a row with too few fields, ends the whole read and returns
            // false; classes stored before it stay in the map.
            return false;
        }
        return true;
    }

    private void processPlainLine(String line, Transformer transformer)
    {
        if (line == null)
        {
            return;
        }

        // Empty fields keep their place
        String[] attr = StringUtils.splitPreserveAllTokens(line, "|");
        // Fields are split on '|' with empty fields kept, so indexes stay fixed:
        // 'LAMP|ON|lamp_on.bmp|B|Lit' in the STATE section gives attr[1] = ON, attr[2] =
        // lamp_on.bmp, attr[3] = B and attr[4] = Lit.
        String objId = StringUtils.trim(attr[0]);
        // A data row attaches to a class already registered under its first field, so the OBJTYPE
        // section has to come before the sections that refer to it.
        objTmp = objectClasses.get(objId);
        if (transformer == Transformer.OBJTYPE)
        {
            // An OBJTYPE row 'type|name' always starts a new class, replacing any class of the
            // same type after the warning.
            objTmp = new ObjectClass();
            objTmp.setType(objId);
            objTmp.setName(StringUtils.trim(attr[1]));
            if (objectClasses.containsKey(objTmp.getType()))
            {
                log.warn("Meta info duplication. " + objTmp);
            }
            objectClasses.put(objTmp.getType(), objTmp);
        } else
        {
            if (objTmp == null)
            {
                // Rows for an unregistered type are dropped, not kept for later.
                log.debug("Obj " + objId + " is not registered. Skip " + attr[1]);
                return;
            }
            switch (transformer)
            {
                case EVENT:
                {
                    eventTmp = new Event();
                    eventTmp.setId(StringUtils.trim(attr[1]));
                    eventTmp.setDescription(StringUtils.trim(attr[3]));
                    String et = StringUtils.trim(attr[4]);
                    // The fifth field sets the level: M gives 1, A gives 2, anything else 0; the
                    // third field is not read.
                    eventTmp.setLevel("M".equals(et) ? 1 : "A".equals(et) ? 2 : 0);
                    objTmp.add(eventTmp);
                    break;
                }
                case REACT:
                {
                    reactTmp = new Action();
                    reactTmp.setId(StringUtils.trim(attr[1]));
                    // The description comes from the fifth field; the third and fourth are not
                    // read.
                    reactTmp.setDescription(StringUtils.trim(attr[4]));
                    objTmp.add(reactTmp);
                    break;
                }
                case STATE:
                {
                    stateTmp = new State();
                    stateTmp.setId(StringUtils.trim(attr[1]));
                    stateTmp.setImg(StringUtils.trim(attr[2]));
                    // Flicker is on only for the exact code B.
                    stateTmp.setFlicker("B".equals(StringUtils.trim(attr[3])));
                    stateTmp.setDescription(StringUtils.trim(attr[4]));
                    objTmp.add(stateTmp);
                    break;
                }
                case MARKER:
                {
                    iconTmp = new Icon();
                    // MARKER rows carry only type, id and description.
                    iconTmp.setId(StringUtils.trim(attr[1]));
                    iconTmp.setDescription(StringUtils.trim(attr[2]));
                    objTmp.add(iconTmp);
                    break;
                }
                // STATE_RULE rows land here and are only logged, so no transitions come from the
                // line format.
                default:
                {
                    log.debug("Skip: " + transformer + " : " + line);
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String elementName_, Attributes attributes)
            throws SAXException
    {
        // Lowercasing with a fixed English locale makes tag matching case-insensitive and
        // independent of the default locale's casing rules.
        String elementName = elementName_.toLowerCase(Locale.forLanguageTag("en"));
        switch (elementName)
        {
            case "objects":
            {
                // A class opens only for an objects tag directly under the root; deeper objects
                // tags are ignored.
                if (tagLevel == 1)
                {
                    objTmp = new ObjectClass();
                }
                break;
            }
            case "reacts":
            {
                // Each section tag at level 2, a direct child of objects, opens a fresh item and
                // names the section so endElement routes the following field tags to it.
                if (tagLevel == 2)
                {
                    reactTmp = new Action();
                    curentElement = elementName;
                }
                break;
            }
            case "events":
            {
                if (tagLevel == 2)
                {
                    eventTmp = new Event();
                    curentElement = elementName;
                }
                break;
            }
            case "icons":
            {
                if (tagLevel == 2)
                {
                    iconTmp = new Icon();
                    curentElement = elementName;
                }
                break;
            }
            case "states":
            {
                if (tagLevel == 2)
                {
                    stateTmp = new State();
                    curentElement = elementName;
                }
                break;
            }
            case "rules":
            {
                if (tagLevel == 2)
                {
                    transitionTmp = new Transition();
                    curentElement = elementName;
                }
                break;
            }
        }
        // The inherited text buffer is cleared at every start tag so that text from an earlier
        // element is not taken as this element's value.
        tmpValue = null;
        tagLevel++;
    }

    @Override
    public void endElement(String uri, String localName, String elementName_)
            throws SAXException
    {
        // Lowering first matches the level this element's start saw: with root, objects, reacts,
        // reactname nested, reactname ends at 3, reacts at 2 and objects at 1.
        tagLevel--;
        if (tmpValue == null)
        {
            tmpValue = "";
        }
        // Lowercased copy for the boolean and event-type checks, so TRUE and True both count as
        // true.
        String tmpValueLo = tmpValue.toLowerCase(Locale.forLanguageTag("en"));
        String elementName = elementName_.toLowerCase(Locale.forLanguageTag("en"));

        // Without an open class nothing is recorded.
        if (objTmp == null)
        {
            return;
        }
        boolean isProcessed = false;
        if ((curentElement == null) || curentElement.isEmpty())
        {
            // The class is stored when its objects element closes, and all scratch items are
            // cleared so none carries over to the next class.
            if ((tagLevel == 1) && ("objects".equals(elementName)))
            {
                if (objectClasses.containsKey(objTmp.getType()))
                {
                    log.warn("Meta info duplication. " + objTmp);
                }
                objectClasses.put(objTmp.getType(), objTmp);
                objTmp = null;
                reactTmp = null;
                eventTmp = null;
                iconTmp = null;
                stateTmp = null;
                transitionTmp = null;

                isProcessed = true;
            } else if (tagLevel == 2)
            {
                switch (elementName)
                {
                    case "objectname":
                    {
                        objTmp.setType(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "visiblename":
                    {
                        objTmp.setName(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "groupname":
                    {
                        objTmp.setGroupName(tmpValue);
                        isProcessed = true;
                        break;
                    }
                }

            }
        } else if ("reacts".equals(curentElement) && (reactTmp != null))
        {
            // Each section closes by adding its item to the class and clearing the section name;
            // its field tags sit one level deeper, at 3.
            if ((tagLevel == 2) && "reacts".equals(elementName))
            {
                objTmp.add(reactTmp);
                reactTmp = null;
                curentElement = "";
                isProcessed = true;
            } else if (tagLevel == 3)
            {
                switch (elementName)
                {
                    case "reactname":
                    {
                        reactTmp.setId(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "reactdescription":
                    {
                        reactTmp.setDescription(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "isreactarm":
                    {
                        reactTmp.setArming("true".equals(tmpValueLo));
                        isProcessed = true;
                        break;
                    }
                }
            }
        } else if ("events".equals(curentElement) && (eventTmp != null))
        {
            if ((tagLevel == 2) && "events".equals(elementName))
            {
                objTmp.add(eventTmp);
                eventTmp = null;
                curentElement = "";
                isProcessed = true;
            } else if (tagLevel == 3)
            {
                switch (elementName)
                {
                    case "eventname":
                    {
                        eventTmp.setId(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "eventdescription":
                    {
                        eventTmp.setDescription(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "eventtype":
                    {
                        // Only alarm (level 2) and information (level 1) are recognised; other
                        // text leaves the level untouched and the tag is logged as skipped.
                        if ("alarm".equals(tmpValueLo))
                        {
                            eventTmp.setLevel(2);
                            isProcessed = true;
                        } else if ("information".equals(tmpValueLo))
                        {
                            eventTmp.setLevel(1);
                            isProcessed = true;
                        }
                        break;
                    }
                    case "issoundenabled":
                    {
                        eventTmp.setSound("true".equals(tmpValueLo));
                        isProcessed = true;
                        break;
                    }
                    case "isnetworkdisabled":
                    {
                        // These two flags are inverted: network and protocol become true only when
                        // the disabled tag reads false.
                        eventTmp.setNetwork("false".equals(tmpValueLo));
                        isProcessed = true;
                        break;
                    }
                    case "isprotocoldisabled":
                    {
                        eventTmp.setProtocol("false".equals(tmpValueLo));
                        isProcessed = true;
                        break;
                    }
                    case "iswindowslogenabled":
                    {
                        eventTmp.setWindowsLog("true".equals(tmpValueLo));
                        isProcessed = true;
                        break;
                    }
                    case "isapnslogenabled":
                    {
                        eventTmp.setApns("true".equals(tmpValueLo));
                        isProcessed = true;
                        break;
                    }
                }
            }
        } else if ("icons".equals(curentElement) && (iconTmp != null))
        {
            if ((tagLevel == 2) && "icons".equals(elementName))
            {
                objTmp.add(iconTmp);
                iconTmp = null;
                curentElement = "";
                isProcessed = true;
            } else if (tagLevel == 3)
            {
                switch (elementName)
                {
                    // The icon id comes from the file name and its description from the icon name.
                    case "filename":
                    {
                        iconTmp.setId(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "iconname":
                    {
                        iconTmp.setDescription(tmpValue);
                        isProcessed = true;
                        break;
                    }
                }

            }
        } else if ("states".equals(curentElement) && (stateTmp != null))
        {
            if ((tagLevel == 2) && "states".equals(elementName))
            {
                objTmp.add(stateTmp);
                stateTmp = null;
                curentElement = "";
                isProcessed = true;
            } else if (tagLevel == 3)
            {
                switch (elementName)
                {
                    case "statename":
                    {
                        stateTmp.setId(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "imgname":
                    {
                        stateTmp.setImg(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "statedescription":
                    {
                        stateTmp.setDescription(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "isstateflashing":
                    {
                        stateTmp.setFlicker("true".equals(tmpValueLo));
                        isProcessed = true;
                        break;
                    }
                }
            }
        } else if ("rules".equals(curentElement) && (transitionTmp != null))
        {
            // Rules become transitions linking an event to a from-state and a to-state by id, kept
            // in file order.
            if ((tagLevel == 2) && "rules".equals(elementName))
            {
                objTmp.add(transitionTmp);
                transitionTmp = null;
                curentElement = "";
                isProcessed = true;
            } else if (tagLevel == 3)
            {
                switch (elementName)
                {
                    case "eventname":
                    {
                        transitionTmp.setEventId(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "fromstatename":
                    {
                        transitionTmp.setFromStateId(tmpValue);
                        isProcessed = true;
                        break;
                    }
                    case "tostatename":
                    {
                        transitionTmp.setToStateId(tmpValue);
                        isProcessed = true;
                        break;
                    }
                }
            }
        }
        // Tags matched by no branch, such as unknown names, are logged at debug level only.
        if (!isProcessed)
        {
            log.debug("SKIP >: " + curentElement + "[" + tagLevel + "]:" + elementName);
        }
    }

    /**
     * Returns the map itself, so classes from later parses also appear in it.
     */
    public Map<String, ObjectClass> getObjectClasses()
    {
        return objectClasses;
    }

    /**
     * Reads one fixed .ddi file with a fixed code page and logs one class as JSON.
     */
    public static void main(String[] args)
    {
        DdiParser parser = new DdiParser();
        parser.parseDocument("C:\\Program Files (x86)\\Intellect\\Languages\\ru\\intellect.acfa.orion.ddi", "windows-1251");
        log.debug(parser.objectClasses.get("ORION_PRO_RELAY_SIGNAL_20").toString());
    }
}
