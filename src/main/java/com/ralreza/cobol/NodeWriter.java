package com.ralreza.cobol;

/**
 * Builds a document (JSON, XML) from a record while the record's items are walked.
 *
 * @param <T> The type of the document's nodes.
 * @param <E> The exception the writer may throw.
 */
public interface NodeWriter<T, E extends Exception>
{
    /**
     * Starts a document for the record.
     *
     * @return The document's root node.
     */
    T begin(CobolConverter converter, ByteInput input) throws E;

    /**
     * @return The node of a group item (one occurrence of a repeated group) below <code>parent</code>.
     */
    T openChild(T parent, CobolItem node, int line) throws E;

    /**
     * Adds an elementary item, with the value read from the input, below <code>parent</code>.
     */
    void addLeaf(T parent, CobolItem node, int line) throws E;

    /**
     * Ends the node of a group item.
     */
    void close(T node, int line) throws E;

    /**
     * Called once before the occurrences of a repeated group, so that a repeated group with no
     * occurrences still shows in the document.
     */
    void onSkip(T parent, CobolItem node) throws E;

    /**
     * Ends the document and gives back what the writer held.
     */
    void end();
}
