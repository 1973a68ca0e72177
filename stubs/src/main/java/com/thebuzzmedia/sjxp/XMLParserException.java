/*
 * Stand-in for the error type of the sjxp streaming XML parser, which no package registry serves.
 */
package com.thebuzzmedia.sjxp;

/**
 * Thrown when the document cannot be read or is not well-formed XML.
 */
public class XMLParserException extends RuntimeException {
    public XMLParserException(Throwable cause) {
        super(cause);
    }
}
