/*
 * Stand-in for the base rule class of the sjxp streaming XML parser, which no package registry
 * serves. Written for this project from its own callers (the two OSMXMLParser classes).
 */
package com.thebuzzmedia.sjxp.rule;

import com.thebuzzmedia.sjxp.XMLParser;

/**
 * A rule whose handlers do nothing; callers override the one they need.
 */
public class DefaultRule<T> implements IRule<T> {
    private final Type type;
    private final String locationPath;
    private final String[] attributeNames;

    public DefaultRule(Type type, String locationPath, String... attributeNames) {
        this.type = type;
        this.locationPath = locationPath;
        this.attributeNames = attributeNames;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getLocationPath() {
        return locationPath;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    @Override
    public void handleTag(XMLParser<T> parser, boolean isStartTag, T userObject) {
    }

    @Override
    public void handleParsedAttribute(XMLParser<T> parser, int index, String value, T userObject) {
    }
}
