package com.ralreza.server.listener.http.filter;

import com.ralreza.util.IdentifiableEnum;

/**
 * This enum identifies each type of message that can be matched for request handling.
 */
public enum MatchableType implements IdentifiableEnum<MatchableType> {
    HTTP_REQUEST(0),
    HTTP_RESPONSE(1),
    SMTP_REQUEST(2),
    SFTP_REQUEST(3),
    FTP_REQUEST(4),
    JMS(5), 
    SFTP_RESPONSE(6);

    /**
     * Ids are explicit, so moving constants does not change them. A new constant needs an unused
     * id.
     */
    private final int _id;

    private MatchableType(int id) {
        _id = id;
    }

    @Override
    public final int getId() {
        return _id;
    }
}
