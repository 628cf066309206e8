/*
 * SAX handler that turns an idpResponses document into an IdpResponseMap holding one
 * IdpResponseCriteria per idpResponse element. The root's start creates the map, each idpResponse
 * start opens a current criteria object, its child elements fill that object through setValue, and
 * its end adds the object to the map. Child text is trimmed before parsing, and a malformed number
 * or enum name becomes a SAXException naming the element.
 */
package com.ralreza.server.idp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an IDP responses document ("idpResponses" with one "idpResponse" per breached criterion)
 * as {@link IdpEngine#responsesToXml} writes it.
 */
public class IdpResponseHandler extends DefaultHandler {
    /**
     * Stays null until the root element starts; getResponses returns whatever it holds at the time
     * of the call.
     */
    private IdpResponseMap responses;
    /**
     * The criteria object being read. It is null between idpResponse elements, which makes
     * elements outside them be ignored.
     */
    private IdpResponseCriteria current;
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A second idpResponses element would start a new map, and the responses read before it
        // would no longer be returned.
        if ("idpResponses".equals(qName)) {
            responses = new IdpResponseMap();
        } else if ("idpResponse".equals(qName)) {
            current = new IdpResponseCriteria();
        }
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString().trim();
        // The buffer is cleared here as well as at each start, so text never carries over from one
        // element to the next.
        text.setLength(0);
        if ("idpResponse".equals(qName)) {
            // An idpResponse outside an idpResponses root is dropped, because there is no map to
            // add it to.
            if (responses != null && current != null) {
                responses.add(current);
            }
            current = null;
            return;
        }
        // Elements outside any idpResponse, including the root's own end tag, are skipped.
        if (current == null) {
            return;
        }
        try {
            setValue(qName, value);
        } catch (IllegalArgumentException e) {
            throw new SAXException("Invalid value of " + qName + ": " + value, e);
        }
    }

    private void setValue(String name, String value) {
        switch (name) {
            case "type":
                // Unknown enum names and unparsable numbers throw IllegalArgumentException or its
                // subclass NumberFormatException, which endElement turns into a SAXException.
                current.setType(IdpRequest.IdpType.valueOf(value));
                break;
            case "criterion":
                current.setCriterionId(Integer.valueOf(value));
                break;
            case "name":
                current.setName(value);
                break;
            case "lowMemory":
                // Boolean.parseBoolean does not throw, so a malformed flag reads as false without
                // any error.
                current.setLowMemory(Boolean.parseBoolean(value));
                break;
            case "everyoneTrigger":
                current.setEveryoneTrigger(Boolean.parseBoolean(value));
                break;
            case "everyoneTriggerValue":
                // The trigger values are parsed as long and the blocked and throttled values as
                // int. For example, 3000000000 is accepted for a trigger value but makes a blocked
                // value fail.
                current.setEveryoneTriggerValue(Long.parseLong(value));
                break;
            case "ipTrigger":
                current.setIpTrigger(Boolean.parseBoolean(value));
                break;
            case "ipTriggerValue":
                current.setIpTriggerValue(Long.parseLong(value));
                break;
            case "userTrigger":
                current.setUserTrigger(Boolean.parseBoolean(value));
                break;
            case "userTriggerValue":
                current.setUserTriggerValue(Long.parseLong(value));
                break;
            case "everyoneBlocked":
                current.setEveryoneBlocked(Boolean.parseBoolean(value));
                break;
            case "everyoneBlockedValue":
                current.setEveryoneBlockedValue(Integer.parseInt(value));
                break;
            case "ipBlocked":
                current.setIpBlocked(Boolean.parseBoolean(value));
                break;
            case "ipBlockedValue":
                current.setIpBlockedValue(Integer.parseInt(value));
                break;
            case "userBlocked":
                current.setUserBlocked(Boolean.parseBoolean(value));
                break;
            case "userBlockedValue":
                current.setUserBlockedValue(Integer.parseInt(value));
                break;
            case "everyoneThrottled":
                current.setEveryoneThrottled(Boolean.parseBoolean(value));
                break;
            case "everyoneThrottledValue":
                current.setEveryoneThrottledValue(Integer.parseInt(value));
                break;
            case "ipThrottled":
                current.setIpThrottled(Boolean.parseBoolean(value));
                break;
            case "ipThrottledValue":
                current.setIpThrottledValue(Integer.parseInt(value));
                break;
            case "userThrottled":
                current.setUserThrottled(Boolean.parseBoolean(value));
                break;
            case "userThrottledValue":
                current.setUserThrottledValue(Integer.parseInt(value));
                break;
            default:
                // Unknown child elements are ignored rather than rejected.
                break;
        }
    }

    /**
     * @return the responses read, or null when the document held no "idpResponses" element
     */
    public IdpResponses getResponses() {
        return responses;
    }
}
