package com.ralreza.server.management.resources;

import com.ralreza.util.resources.EnumKey;

/**
 * The key type of the management bundle ({@link ManagementRB}). Its keys are made at run time from
 * MBean class and attribute names ("class.attribute.desc"), which are no valid constant names, and
 * looked up by name in ManagementRB.properties; so the type declares none and the bundle's enum
 * key set stays empty.
 */
public interface ManagementResourceKey extends EnumKey
{
}
