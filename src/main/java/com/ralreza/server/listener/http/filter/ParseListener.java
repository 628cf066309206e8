package com.ralreza.server.listener.http.filter;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a structured body (a MIME or DIME message, a form) into its parts for a content handler,
 * and writes the processed body back into the parts.
 */
public interface ParseListener
{
    /**
     * Reads a body.
     * @param input the body
     * @param name the content encoding of the body, or the name it is known by
     * @param contentType the content type of the body
     * @param location the content location, or null
     * @param funnel the funnel the main part goes to
     * @param state the state of the message
     * @throws IOException if the body cannot be read
     * @throws RequestManagerException if the body is not a message of the expected form
     * @throws ConstraintException if a limit of the identity policies is passed
     */
    void parse(InputStream input, String name, String contentType, String location, DataFunnel funnel,
               ProcessState state) throws IOException, RequestManagerException, ConstraintException;

    /**
     * Puts the processed main part back into the message.
     * @param state the state of the message
     * @param funnel the funnel that holds the processed main part
     * @throws RequestManagerException if the part cannot be written
     */
    void decodeBody(ProcessState state, DataFunnel funnel) throws RequestManagerException;

    /**
     * @param args the settings of the request filter, e.g. the field that holds the document
     */
    void configure(String args);

    /**
     * Forgets the message read, so that the next one can be read.
     */
    void reset();
}
