// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.log.impl;

import org.belronor.test.log.MessageEntry;

/**
 * A logged HTTP message: its text, headers, encoding, parties and place in the log.
 */
public class MessageEntryImpl implements MessageEntry {

    private int bom;
    private String conversationId;
    private Object elementLocation;
    private String httpHeaders;
    private String id;
    private String message = "";
    private String encoding;
    private String receiverHostAndPort;
    private String senderHostAndPort;
    private String timestamp;
    private String type;

    public void setBOM(final int bom) {
        this.bom = bom;
    }

    public void setConversationId(final String conversationId) {
        this.conversationId = conversationId;
    }

    public void setElementLocation(final Object elementLocation) {
        this.elementLocation = elementLocation;
    }

    public void setHTTPHeaders(final String httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    public void setReceiverHostAndPort(final String receiverHostAndPort) {
        this.receiverHostAndPort = receiverHostAndPort;
    }

    public void setSenderHostAndPort(final String senderHostAndPort) {
        this.senderHostAndPort = senderHostAndPort;
    }

    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(final String type) {
        this.type = type;
    }
}
