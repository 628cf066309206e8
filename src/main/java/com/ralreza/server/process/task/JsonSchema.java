/*
 * Pairs a schema's file name with its raw bytes; cloning gives the copy its own byte array.
 */
package com.ralreza.server.process.task;

/**
 * A JSON schema used by a {@link ValidateJson} task: its file name and its bytes.
 */
public final class JsonSchema implements Cloneable {
    private String _name;
    private byte[] _contents;

    public JsonSchema() {
        this("", new byte[0]);
    }

    public JsonSchema(String name, byte[] contents) {
        _name = name;
        // The array is kept as passed, not copied, and getContents returns that same array, so
        // changes made through either reference reach this schema.
        _contents = contents;
    }

    /**
     * @return the file name of the schema, which also serves as its id when resolving references
     */
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public byte[] getContents() {
        return _contents;
    }

    public void setContents(byte[] contents) {
        _contents = contents;
    }

    @Override
    public JsonSchema clone() {
        try {
            JsonSchema clone = (JsonSchema) super.clone();
            // Copies the bytes so that a clone's contents can change without touching the
            // original; a null array stays null.
            clone._contents = _contents == null ? null : _contents.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}
