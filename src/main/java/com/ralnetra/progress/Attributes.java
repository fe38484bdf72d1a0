package com.ralnetra.progress;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for setting span/trace attributes in a simple way
 * It is just a wrapper over a hashmap.
 */
public class Attributes {

    /**
     * Each name holds one value; setting a name again replaces its value.
     */
    private HashMap<String, String> attrMap = new HashMap<String, String>();

    /**
     * Default constructor
     */
    public Attributes() {
    }

    /**
     * One attribute name and value.
     * See ProgressNotification class, getAttributes() for details.
     *
     * @param name  name
     *
     * @param value value
     */
    public Attributes(String name, String value) {
        attrMap.put(name, value);
    }

    /**
     * Set an attribute / value to the attribute list
     *
     * @param name  name
     *
     * @param value value
     */
    public void set(String name, String value) {
        attrMap.put(name, value);
    }

    /**
     * Get a value for an attribute name
     *
     * @param name  name
     *
     */
    public String getValue(String name) {
        return attrMap.get(name);
    }

     /**
     * Check if attribute is present in the attribute list
     *
     * @param name  name
     *
     */
    public boolean contains(String name) {
        return attrMap.containsKey(name);
    }

    /**
     * Get a hashmap from the current attribute collection
     *
     */
    public HashMap<String, String> toMap() {
        // Returns the live map, not a copy, so changes made through it also change this object.
        return attrMap;
    }

    /**
     * Create an Attributes object from a HashMap
     *
     * @param attributes hashmap
     *
     */
    public static Attributes fromMap(HashMap<String, String> attributes) {
        Attributes attr = new Attributes();
        // Copies the entries one by one, so later changes to the given map do not reach the
        // result. A null map throws.
        for (Map.Entry<String,String> entry : attributes.entrySet()) {
            attr.set(entry.getKey(), entry.getValue());
        }
        return attr;
    }

    /**
     * Return current attributes merged with other attributes
     *
     * @param otherAttrs  other attributes
     *
     */
    public Attributes merge(Attributes otherAttrs) {
        // Works on a copy, so neither this object nor otherAttrs is changed.
        HashMap<String, String> newMap = new HashMap<String, String>(attrMap);
        // Runs after the copy, so otherAttrs wins on equal names. Example: {device=a} merged with
        // {device=b, x=1} gives {device=b, x=1}. A null otherAttrs yields a plain copy.
        if (otherAttrs != null) newMap.putAll(otherAttrs.toMap());
        return fromMap(newMap);
    }


    /**
     * clear the attribute list
     */
    public void clear() {
        attrMap.clear();
    }
}
