/*
 * Keys one top-level schema item by namespace and key so that two schemas of one namespace can be
 * compared item by item. The exclude flag takes part in equals and hashCode, so an excluded item
 * never matches an included one with the same namespace and key. toString leaves the flag out, so
 * for namespace "urn:a" and key "Order" both print "{urn:a}Order".
 */
package com.ralreza.server.process.wsdl;

import java.util.Objects;

/**
 * Identifies one top-level item of a schema (a declaration, import, include or annotation) by the
 * schema namespace and a key built from the item, so that two schemas of one namespace can be
 * compared item by item. Imports, includes and annotations are marked to be excluded from the
 * conflict check.
 */
public final class SchemaQName
{
    private final String _namespace;
    private final String _key;
    private final boolean _exclude;

    public SchemaQName(String namespace, String key)
    {
        this(namespace, key, false);
    }

    public SchemaQName(String namespace, String key, boolean exclude)
    {
        _namespace = namespace;
        _key = key;
        _exclude = exclude;
    }

    public boolean isExclude()
    {
        return _exclude;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SchemaQName))
        {
            return false;
        }
        SchemaQName other = (SchemaQName) o;
        return _exclude == other._exclude && Objects.equals(_namespace, other._namespace) && Objects.equals(_key, other._key);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_namespace, _key, _exclude);
    }

    /**
     * @return "{namespace}key"
     */
    @Override
    public String toString()
    {
        return "{" + _namespace + "}" + _key;
    }
}
