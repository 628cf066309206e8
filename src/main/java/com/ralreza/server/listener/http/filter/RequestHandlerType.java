/*
 * Lists the request handler kinds, each with a numeric id, a message key and a flag saying whether
 * users may see it. getById turns a stored id back into a constant through EnumUtils.findById,
 * using the id the constant reports.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.MessageKeyedEnum;

public enum RequestHandlerType implements MessageKeyedEnum<RequestHandlerType> {

    // keep these entries sorted by the id
    SIMPLE      (0, "REQUEST_HANDLER_TYPE_SIMPLE", true),
    FORM        (1, "REQUEST_HANDLER_TYPE_FORM", true),
    SWA         (2, "REQUEST_HANDLER_TYPE_SWA", true),
    DIME        (3, "REQUEST_HANDLER_TYPE_DIME", true),
    FORM_DATA   (4, "REQUEST_HANDLER_TYPE_FORM_DATA", true),
    STREAMING   (5, "REQUEST_HANDLER_TYPE_STREAMING", true),
    REST        (6, "REQUEST_HANDLER_TYPE_REST", true),
    MTOM        (7, "REQUEST_HANDLER_TYPE_MTOM", true),
    RAW         (8, "REQUEST_HANDLER_TYPE_RAW", true),
    /**
     * This is the only constant with userVisible set to false.
     */
    FORM_DATA_REST_API (9, "REQUEST_HANDLER_TYPE_FORM_DATA_REST_API", false),
        ;

        /**
         * The ids run from 0 to 9 with no gaps and no repeats, so each id identifies one constant.
         */
        private final int _id;
        private final String _messageKey;
        private final boolean _userVisible;



        private RequestHandlerType(int id, String messageKey, boolean userVisible) {
            _id = id;
            _messageKey = messageKey;
            _userVisible = userVisible;
        }

    @Override
    public final int getId() {
        return _id;
    }

    @Override
    public final String getMessageKey() {
        return _messageKey;
    }

    public final static RequestHandlerType getById(int id) {
        return EnumUtils.findById(RequestHandlerType.class, id);
    }

    /**
     * Returns false only for FORM_DATA_REST_API, and true for every other constant.
     */
    public final boolean isUserVisible() {
        return _userVisible;
    }
}
