/*
 * Orders managed objects by the string ManagedObjectUtil.getNameOrReference gives for each,
 * compared with NaturalOrderComparator.NATURAL; INSTANCE serves the base ManagedObject type.
 */
package com.ralreza.util;

import com.ralreza.server.ManagedObject;

import java.util.Comparator;

/**
 * Compares {@link ManagedObject} names.
 */
public class ManagedObjectComparator <T extends ManagedObject> implements Comparator<T> {
    
    public static final ManagedObjectComparator<ManagedObject> INSTANCE =
            new ManagedObjectComparator<ManagedObject>();
    
    @Override
    public final int compare(final T mo1, final T mo2) {
        final String name1 = ManagedObjectUtil.getNameOrReference(mo1);
        final String name2 = ManagedObjectUtil.getNameOrReference(mo2);
        
        return NaturalOrderComparator.NATURAL.compare(name1, name2);
    }
}
