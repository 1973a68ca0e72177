/*
 * Stand-in for the rule interface of the sjxp streaming XML parser, which no package registry
 * serves. Written for this project from its own callers (the two OSMXMLParser classes).
 */
package com.thebuzzmedia.sjxp.rule;

import com.thebuzzmedia.sjxp.XMLParser;

/**
 * A callback bound to one exact element path from the document root, such as "/osm/way/tag".
 */
public interface IRule<T> {
    /**
     * Unlike sjxp, this stub has no CHARACTER type.
     */
    enum Type {
        /** Fires at the element's start and again at its end. */
        TAG,
        /** Fires once per named attribute present on the element, in the order of the names. */
        ATTRIBUTE
    }

    Type getType();

    String getLocationPath();

    String[] getAttributeNames();

    void handleTag(XMLParser<T> parser, boolean isStartTag, T userObject);

    void handleParsedAttribute(XMLParser<T> parser, int index, String value, T userObject);
}
