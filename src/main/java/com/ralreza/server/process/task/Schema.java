/*
 * Holds one XML schema or DTD as raw bytes, together with its target namespace, file name, import
 * id and the base location it was resolved against. It is a plain mutable bean whose only logic is
 * in clone. The two flags, imported and duplicate, are set by callers, and duplicate and base are
 * never set by a constructor, so they start as false and null. clone copies the byte array, so two
 * copies never share content.
 */
package com.ralreza.server.process.task;

/**
 * An XML schema (or DTD) with the namespace it defines, the file name it came under and the id
 * that other schemas import it by.
 */
public class Schema implements Cloneable {
    private String _namespace;
    private byte[] _bytes;
    private String _name;
    private String _id;
    private boolean _imported;
    private boolean _duplicate;
    /**
     * Base location the schema was resolved against.
     */
    private String _base;

    /**
     * Leaves every field at its default: null strings, null bytes and false flags.
     */
    public Schema() {
    }

    /**
     * @param namespace target namespace of the schema
     * @param bytes schema content
     * @param name file name of the schema
     * @param id id the schema is imported by
     */
    public Schema(String namespace, byte[] bytes, String name, String id) {
        // Delegates with imported set to false, so a schema built this way counts as one loaded
        // directly.
        this(namespace, bytes, name, id, false);
    }

    /**
     * @param imported true if the schema was brought in by an import of another one
     */
    public Schema(String namespace, byte[] bytes, String name, String id, boolean imported) {
        _namespace = namespace;
        _bytes = bytes;
        _name = name;
        _id = id;
        _imported = imported;
    }

    public String getNamespace() {
        return _namespace;
    }

    public void setNamespace(String namespace) {
        _namespace = namespace;
    }

    public byte[] getBytes() {
        // Returns the stored array itself, not a copy, so writing into it changes this schema's
        // content.
        return _bytes;
    }

    public void setBytes(byte[] bytes) {
        // Stores the array reference as given; later changes by the caller show through.
        _bytes = bytes;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public boolean isImported() {
        return _imported;
    }

    public void setImported(boolean imported) {
        _imported = imported;
    }

    public boolean isDuplicate() {
        return _duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        _duplicate = duplicate;
    }

    public String getBase() {
        return _base;
    }

    public void setBase(String base) {
        _base = base;
    }

    /**
     * A copy with its own content bytes.
     */
    @Override
    public Schema clone() {
        try {
            // The shallow copy shares every field; only the bytes need their own copy, since the
            // strings are immutable and the flags are primitives.
            Schema clone = (Schema) super.clone();
            if (_bytes != null) {
                // With null content, the clone keeps null instead of failing on the array copy.
                clone._bytes = _bytes.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable; the checked exception is
            // turned into an unchecked one so clone needs no throws clause.
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}
