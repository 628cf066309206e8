/*
 * Wraps a JMS message so HTTP-style matching code can read it. Name lookups read the message's
 * string properties under names reformatted by the JMS formatter. The payload is the raw message,
 * and the body is extracted with the configured field and allowed-type mask.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.http.filter.MatchableType;
import com.ralreza.server.listener.jms.JmsMessageTypeFormatter;
import com.ralreza.server.listener.jms.JmsProxyException;
import com.ralreza.util.StringUtils;

import javax.jms.JMSException;
import javax.jms.Message;

public class JmsRequestSource extends AbstractHttpMessage {
    private final String field;
    private final int allowedTypes;
    private final Message message;

    public JmsRequestSource(String field, int allowedTypes, Message message) {
        this.field = field;
        this.allowedTypes = allowedTypes;
        this.message = message;
    }

    @Override
    public String resolveValue(String name) {
        if (name == null || message == null) {
            return null;
        } else {
            try {
                // trimToNull turns a blank property into null, and a JMSException falls through to
                // the null below, so either case reads as a missing value.
                return StringUtils.trimToNull(message.getStringProperty(JmsMessageTypeFormatter.formatPropertyName(name)));
            }
            catch (JMSException e) {}

            return null;
        }
    }

    @Override
    public MatchableType getMatchableType() {
        return MatchableType.JMS;
    }

    @Override
    public Object getPayload() {
        return message;
    }

    public byte[] getBody() throws JMSException, JmsProxyException {
        // Without a message, the body is an empty array. Otherwise the field and the allowed
        // message types go to the reader.
        return message == null ? "".getBytes() : JmsMessageTypeFormatter.extractPayload(message, field, allowedTypes);
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
