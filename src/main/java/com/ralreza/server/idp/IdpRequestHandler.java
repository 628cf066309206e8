/*
 * SAX handler that fills one IdpRequest from the text content of known elements, ignoring
 * attributes and skipping unknown elements. Text is buffered between the start and end tags, so
 * character callbacks that arrive in pieces are joined before a value is parsed. A value that
 * fails to parse is reported as a SAXException naming the element and its value.
 */
package com.ralreza.server.idp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an IDP request document ("idp" with type, projectType, name, opName, user, group, ip,
 * length and request elements) as {@link IdpEngine#requestToXml} writes it.
 */
public class IdpRequestHandler extends DefaultHandler {
    private final IdpRequest request = new IdpRequest();
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing the buffer at every start means a parent's buffer holds only the text after its
        // last child, and the switch ignores parent elements anyway.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString();
        try {
            switch (qName) {
                case "type":
                    // The enum name must match exactly after trimming. An unknown name throws
                    // IllegalArgumentException, which is caught below.
                    request.setType(IdpRequest.IdpType.valueOf(value.trim()));
                    break;
                case "projectType":
                    // String fields keep their surrounding whitespace; only the typed values are
                    // trimmed before parsing.
                    request.setNodeTypeName(value);
                    break;
                case "name":
                    request.setNamespace(value);
                    break;
                case "opName":
                    request.setObjectName(value);
                    break;
                case "user":
                    request.setLabel(value);
                    break;
                case "group":
                    request.setDescription(value);
                    break;
                case "ip":
                    request.setTitle(value);
                    break;
                case "length":
                    // NumberFormatException is a subclass of IllegalArgumentException, so a bad
                    // length reaches the same catch.
                    request.setTimestamp(Long.parseLong(value.trim()));
                    break;
                case "request":
                    // Boolean.parseBoolean never throws: anything other than "true" (ignoring
                    // case) gives false.
                    request.setActive(Boolean.parseBoolean(value.trim()));
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            throw new SAXException("Invalid value of " + qName + ": " + value, e);
        }
        text.setLength(0);
    }

    public IdpRequest getRequest() {
        return request;
    }
}
