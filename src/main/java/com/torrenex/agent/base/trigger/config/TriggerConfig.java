/*
 * Represents one XML element of the trigger configuration: parse builds a DOM and fromElement
 * copies the root's attributes, text and child elements recursively into TriggerConfig nodes.
 * Attribute order is kept by the LinkedHashMap and children keep document order; getChildren,
 * getChildElements, getItems and children return the same live vector. Typed getters fall back to
 * a default on a missing or unreadable value.
 */
package com.torrenex.agent.base.trigger.config;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One element of the agent's trigger/probe configuration: a tag name, attributes, text and child
 * elements.
 */
public class TriggerConfig {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Vector<TriggerConfig> children = new Vector<>();
    private String text = "";

    public TriggerConfig(String name) {
        this.name = name;
    }

    /**
     * Reads an XML document; the root element becomes the returned config.
     */
    public static TriggerConfig parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay as their own DOM nodes, and fromElement copies only text and
        // CDATA nodes, so text inside such references is not copied.
        factory.setExpandEntityReferences(false);
        return fromElement(factory.newDocumentBuilder().parse(in).getDocumentElement());
    }

    public static TriggerConfig fromElement(Element element) {
        TriggerConfig config = new TriggerConfig(element.getTagName());
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node a = element.getAttributes().item(i);
            config.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Child elements recurse into full configs; text and CDATA pieces between them are
            // joined in order, so mixed content like "a<x/>b" gives text "ab".
            if (n instanceof Element) {
                config.addChild(fromElement((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        // Trimming drops indentation whitespace, so an element with only child elements ends with
        // empty text.
        config.setText(text.toString().trim());
        return config;
    }

    public String getName() {
        return name;
    }

    public String getElementName() {
        return name;
    }

    public String getTagName() {
        return name;
    }

    /**
     * The "type" attribute, or the tag name if there is none.
     */
    public String getType() {
        String type = attributes.get("type");
        return type == null ? name : type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null is stored as an empty string, so getText never returns null.
        this.text = text == null ? "" : text;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getAttributeValue(String key) {
        return attributes.get(key);
    }

    public String getString(String key) {
        return attributes.get(key);
    }

    public String getString(String key, String defaultValue) {
        String v = attributes.get(key);
        return v == null ? defaultValue : v;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String v = attributes.get(key);
        if (v == null) {
            return defaultValue;
        }
        // Surrounding spaces are trimmed; a value such as "5s" or one outside int range falls back
        // to the default, as a missing key does.
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = attributes.get(key);
        // Any value other than "true" in any case, after trimming, reads as false; the default
        // applies only when the key is missing.
        return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public void addChild(TriggerConfig child) {
        children.add(child);
    }

    public Vector<TriggerConfig> getChildren() {
        return children;
    }

    public Vector<TriggerConfig> getChildElements() {
        return children;
    }

    public Vector<TriggerConfig> getItems() {
        return children;
    }

    public Iterable<TriggerConfig> children() {
        return children;
    }

    /**
     * The first child with the given tag name (any case), or null.
     */
    public TriggerConfig getChild(String childName) {
        for (TriggerConfig c : children) {
            // Matching ignores case, so with children "Action" and "action" the first one in
            // document order is returned.
            if (c.getName().equalsIgnoreCase(childName)) {
                return c;
            }
        }
        return null;
    }
}
