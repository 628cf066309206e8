/*
 * Two interface kinds, WAN and LAN, each with a fixed numeric id (0 and 1) that getById maps back
 * to its constant.
 */
package com.ralreza.server.listener;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;

public enum ListenerInterfaceType implements IdentifiableEnum<ListenerInterfaceType> {
    WAN(0),
    LAN(1);

    private final int _id;

    ListenerInterfaceType(int id) {
        _id = id;
    }

    @Override
    public final int getId() {
        return _id;
    }

    public static final ListenerInterfaceType getById(int id) {
        return EnumUtils.findById(ListenerInterfaceType.class, id);
    }
}
