package com.ralreza.server.process.wsdl;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;

import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * What WSDL message validation needs to know of a SOAP message: the operation it is for, its
 * header entries, its body, and its fault if it is one.
 */
public interface SoapMessageView
{
    /** The operation name of a message whose Body (or fault detail) has no element. */
    QName EMPTY_OPERATION = new QName("", "");

    /** The operation name of a fault that names no operation in its detail. */
    QName FAULT_NAME = new QName("", "Fault");

    /**
     * @param funnel the funnel holding the message
     * @return the SOAP Body element, or null if there is none
     */
    Element getBody(DataFunnel funnel);

    /**
     * @param funnel the funnel holding the message
     * @return the SOAP Header element, or null if there is none
     */
    Element getHeader(DataFunnel funnel);

    /**
     * @return the names of the header entries, in document order
     */
    List<QName> getHeaderEntryNames();

    /**
     * @return true if the Body holds a SOAP Fault
     */
    boolean hasFault();

    /**
     * @param funnel the funnel holding the message
     * @return the detail element of the fault, or null if there is none
     */
    Element getFaultDetail(DataFunnel funnel);

    /**
     * @param funnel the funnel holding the message
     * @return the text of the fault reason, or null if there is no fault
     */
    String getFaultReason(DataFunnel funnel);

    /**
     * Determines the operation of the message from the element in its Body (or, for a fault that
     * is not a request, in its detail), switching the state between RESPONSE and ERROR processing.
     *
     * @param state the process state
     * @return the operation; its name is null if there is nothing to inspect
     */
    RuntimeOperation extractOperation(ProcessState state);

    /**
     * @return true if an element follows the Body
     */
    boolean hasBodyContent();

    /**
     * @return true if the Body or detail holds more than one element
     */
    boolean hasMultipleDetailEntries();
}
