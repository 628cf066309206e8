/*
 * Maps each kind of system id to the fixed name that stands for it in license files; the name is
 * set per constant and read through getSchemaName.
 */
package com.ralreza.license;

/**
 * The kind of system id a license is bound to, with its name in the license file. NONE stands for
 * a name that matches no kind; such a license fits no machine.
 */
public enum IdType
{
    MAC("mac"),
    IP("ip"),
    UUID("uuid"),
    HOST_NAME("host-name"),
    HD("hd"),
    SERIAL_NUMBER("serial-number"),
    ANY("any"),
    NONE("");

    private final String _schemaName;

    IdType(final String schemaName)
    {
        _schemaName = schemaName;
    }

    /**
     * Returns the name used for this kind in the license file and its schema.
     */
    public final String getSchemaName()
    {
        return _schemaName;
    }
}
