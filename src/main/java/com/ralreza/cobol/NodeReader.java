package com.ralreza.cobol;

/**
 * Reads the values of a record's items from a document (JSON, XML).
 *
 * @param <T> The type of the document's nodes.
 * @param <E> The exception the reader may throw.
 */
public interface NodeReader<T, E extends Exception>
{
    /**
     * @return The node of the group item <code>child</code> in <code>element</code>.
     */
    T getChildObject(T element, CobolItem child) throws E;

    /**
     * @return The node in which the item <code>child</code> of the group <code>element</code> is looked up.
     */
    T selectObject(T element, CobolItem child) throws E;

    /**
     * @return The node of occurrence <code>index</code> of the repeated group <code>node</code>.
     */
    T getArrayItem(T root, T parent, CobolItem node, int index) throws E;

    /**
     * @return The value of the elementary item <code>node</code> in <code>source</code>.
     */
    String getValue(T source, CobolItem node) throws E;

    /**
     * @return The number in the field <code>name</code>, looked up in <code>element</code> and then
     * in the whole document.
     */
    int getIntValue(String name, T element) throws E;

    /**
     * Sets the document's root node, for look-ups in the whole document.
     */
    void setRoot(T root);
}
