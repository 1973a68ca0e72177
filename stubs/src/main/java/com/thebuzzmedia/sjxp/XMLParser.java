/*
 * Stand-in for the sjxp rule-based streaming XML parser, which no package registry serves.
 * Written for this project from its own callers (the two OSMXMLParser classes), on the JDK's StAX
 * reader.
 */
package com.thebuzzmedia.sjxp;

import com.thebuzzmedia.sjxp.rule.IRule;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Streams a document and calls each rule whose location path equals the path of the current
 * element. Rules on one path are called in the order given to the constructor.
 */
public class XMLParser<T> {
    private final Map<String, List<IRule<T>>> rulesByPath = new HashMap<>();

    @SafeVarargs
    public XMLParser(IRule<T>... rules) {
        for (IRule<T> rule : rules) {
            rulesByPath.computeIfAbsent(rule.getLocationPath(), path -> new ArrayList<>()).add(rule);
        }
    }

    /**
     * Parses the whole stream and closes it. Malformed input throws an unchecked
     * XMLParserException.
     */
    public void parse(InputStream in) {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // JDK 24 and later stop at 100,000 characters of entity-expanded text by default, which
        // a map tile passes; with DTDs off only the predefined entities can occur.
        for (String limit : new String[]{"jdk.xml.entityExpansionLimit", "jdk.xml.totalEntitySizeLimit", "jdk.xml.maxGeneralEntitySizeLimit"}) {
            try {
                factory.setProperty(limit, 0);
            } catch (IllegalArgumentException e) {
                // Not known to this JDK, so it sets no limit either.
            }
        }
        Deque<String> paths = new ArrayDeque<>();
        try (InputStream input = in) {
            XMLStreamReader reader = factory.createXMLStreamReader(input);
            try {
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        // Paths are built from local names only. sjxp writes a namespaced element
                        // as [uri]localName, and this stub never matches a path in that form.
                        String path = (paths.isEmpty() ? "" : paths.peek()) + "/" + reader.getLocalName();
                        paths.push(path);
                        for (IRule<T> rule : rulesByPath.getOrDefault(path, List.of())) {
                            if (rule.getType() == IRule.Type.TAG) {
                                rule.handleTag(this, true, null);
                            } else {
                                String[] names = rule.getAttributeNames();
                                for (int index = 0; index < names.length; index++) {
                                    String value = reader.getAttributeValue(null, names[index]);
                                    if (value != null) {
                                        rule.handleParsedAttribute(this, index, value, null);
                                    }
                                }
                            }
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        for (IRule<T> rule : rulesByPath.getOrDefault(paths.pop(), List.of())) {
                            if (rule.getType() == IRule.Type.TAG) {
                                rule.handleTag(this, false, null);
                            }
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (XMLStreamException | IOException e) {
            throw new XMLParserException(e);
        }
    }
}
