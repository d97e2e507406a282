/*
 * Parses map-structure XML into a collection of Karta maps with their layers and points. The XML
 * can come from a file path, from a base64 "data" parameter of a Msg, or from a raw stream. The
 * file and Msg overloads open a stream and pass it to parseMap(InputStream), which runs a SAX
 * handler. The handler collects leaf text into one parameter map per map, layer or object element,
 * and at each closing tag turns it into a Karta, Layer or Point via getKarta, getLayer or
 * getPoint. Points attach to the open layer and layers to the open map, so objects must nest
 * inside layers inside maps.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.common.Msg;
import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.map.Karta;
import com.pelrafen.itvclient.model.map.Layer;
import com.pelrafen.itvclient.model.map.Point;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ItvUtils {
	private static Logger log = LoggerFactory.getLogger(ItvUtils.class);

	private ItvUtils() {}

	public static void main(String[] params) {
		try {
			Collection<Karta> maps = parseMap("C:\\MapsStruct.xml");
			log.debug("Completed " + maps);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Uses the MIME decoder, which skips line breaks and other characters outside the base64
	 * alphabet. Returns null for null, empty or malformed input, so callers must check before use.
	 */
	public static byte[] decodeBase64(String base64) {
		byte[] buf = null;
		if (base64 != null && !base64.isEmpty()) {
			try {
				buf = Base64.getMimeDecoder().decode(base64);
			} catch (IllegalArgumentException ioex) {
				log.error("Couldn't parse base64 string");
			}
		}
		return buf;
	}

	/**
	 * Returns an empty collection, never null, when the name is null, the path is missing or is a
	 * directory, or opening fails; errors are only logged.
	 */
	public static Collection<Karta> parseMap(String fileName) {
		Collection<Karta> result = new ArrayList<>();
		if (fileName == null) {
			log.error("XML map filename is empty.");
		} else {
			File file = new File(fileName);
			if (!file.exists() || !file.isFile()) {
				log.error("XML map file " + fileName + " doesn't exists or not a file.");
			} else {
				try {
					InputStream is = new FileInputStream(fileName);
					result = parseMap(is);
					is.close();
				} catch (IOException e) {
					log.error("", e);
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the file overload, returns null rather than an empty collection when the data
	 * parameter is absent, empty or not valid base64.
	 */
	public static Collection<Karta> parseMap(Msg msg) {
		String base64 = msg.getParam("data");
		Collection<Karta> result = null;
		byte[] buf = decodeBase64(base64);
		if (buf == null || buf.length == 0) {
			log.error("Encoded base64 map buffer is empty or invalid: " + base64);
		} else {
			try {
				// The parser reads the encoding from the XML itself
				InputStream is = new ByteArrayInputStream(buf);
				result = parseMap(is);
				is.close();
			} catch (IOException e) {
				log.error("", e);
			}
		}
		return result;
	}

	/**
	 * Any exception, such as a number-format error in a layer or point, stops the parse and is
	 * only logged. The result then holds just the maps closed before the failure. The stream is
	 * closed here only after a successful parse.
	 */
	public static Collection<Karta> parseMap(InputStream is) {
		Collection<Karta> result = new ArrayList<>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			DefaultHandler handler = new DefaultHandler() {
				// karta and layer are the open map and layer. params saves the parameter maps of
				// enclosing container elements. currParams collects leaf values of the innermost
				// one, and currParamValue accumulates the current text.
				private Karta karta = null;
				private Layer layer = null;
				private Stack<Map<String, String>> params = new Stack<Map<String, String>>();
				private Map<String, String> currParams = new HashMap<String, String>();
				private String currParamValue = null;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
					qName = qName.toLowerCase(Locale.ENGLISH);
					// Each container starts a fresh parameter map and saves the enclosing one, so
					// a layer's leaf values never mix with its map's; the matching endElement pops
					// it back.
					if (qName.equals("map") || qName.equals("layer") || qName.equals("object")) {
						params.push(currParams);
						log.debug("PUSH params " + currParams);
						currParams = new HashMap<>();
					}
					if (qName.equals("map")) {
						karta = new Karta();
					}
					if (qName.equals("layer")) {
						layer = new Layer();
					}
					if (currParamValue != null) { log.debug("Skip text: " + currParamValue); }
					// Text seen before a child opens, such as indentation, is dropped so it cannot
					// prefix the child's value.
					currParamValue = null;
				}

				@Override
				public void endElement(String uri, String localName, String qName)
					throws SAXException {
					qName = qName.toLowerCase(Locale.ENGLISH);
					if (qName.equals("map")) {
						karta = getKarta(karta, currParams);
						result.add(karta);
						log.debug("{}", karta);
						karta = null;
						layer = null;
						currParams = params.pop();
					} else if (qName.equals("layer")) {
						// A layer with empty params or an unreadable background comes back null
						// and is left out of the map.
						layer = getLayer(layer, currParams);
						if (layer != null) {
							karta.addLayer(layer);
						}
						log.debug("{}", layer);
						currParams = params.pop();
						layer = null;
					} else if (qName.equals("object")) {
						Point point = getPoint(currParams);
						if (point != null) {
							layer.addPoint(point);
						}
						currParams = params.pop();
					} else if (currParamValue != null && !currParamValue.isEmpty() && currParams != null) {
						currParams.put(qName, currParamValue);
						currParamValue = null;
					}
				}

				public void characters(char ch[], int start, int length) throws SAXException {
					// The parser may deliver one text in several chunks
					currParamValue = StringUtils.defaultString(currParamValue) + new String(ch, start, length);
				}
			};
			saxParser.parse(is, handler);
			is.close();
			log.debug("Parsing completed");
		} catch (Exception e) {
			log.error("Xml parsing error.", e);
		}
		return result;
	}

	public static Karta getKarta(Karta karta, Map<String, String> params) {
		Karta result = null;
		if (params != null && !params.isEmpty()) {
			karta.setId(params.get("objid"));
			karta.setName(params.get("name"));
			result = karta;
		} else { log.warn("Params is null or empty"); }
		return result;
	}

	/**
	 * Width and height are parsed as integers. Every returned layer gets the same zoom range: 0.25
	 * to 4.0 in 0.25 steps (16 levels), starting at 1.0. The background is read as bytes from the
	 * absolute_path file; an IOException there makes the method return null.
	 */
	public static Layer getLayer(Layer layer, Map<String, String> params) {
		Layer result = null;
		if (params != null && !params.isEmpty()) {
			layer.setName(params.get("name"));
			layer.setId(params.get("objid"));
			layer.setWidth(new Integer(params.get("width")));
			layer.setHeight(new Integer(params.get("height")));
			layer.setZoomMin(0.25);
			layer.setZoomMax(4.0);
			layer.setZoomDef(1.0);
			layer.setZoomStep(0.25);
			result = layer;
			try {
				layer.setBackground(FileUtils.readFileToByteArray(new File(params.get("absolute_path"))));
			} catch (IOException ioex) {
				log.error("Couldn't read background image file. Path: " + params.get("absolute_path"), ioex);
				result = null;
			}
		} else { log.warn("Params is null or empty"); }
		return result;
	}

	/**
	 * Only objects with view_type exactly "1" and a type known to the Factory become points;
	 * others give null. The id joins type and id with a colon, so type T and id 7 give "T:7".
	 * center_x and center_y are the coordinates, and the angle starts at 0.
	 */
	public static Point getPoint(Map<String, String> params) {
		Point point = null;
		if (params != null && !params.isEmpty() && "1".equals(params.get("view_type"))) {
			if (Factory.getInstance().getObjectClass(params.get("type")) != null) {
				point = new Point();
				point.setId(params.get("type") + ":" + params.get("id"));
				point.setAngle(0.0);
				point.setX(new Double(params.get("center_x")));
				point.setY(new Double(params.get("center_y")));
			} else { log.debug("ObjectClass " + params.get("type") + " has not been found. Skip."); }
		}
		return point;
	}
}
