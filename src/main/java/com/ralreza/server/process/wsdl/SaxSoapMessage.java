/*
 * Parses a SOAP envelope in one SAX pass, keeping only names, flags and the fault reason text.
 * startElement tracks element depth to tell Header, Body, body entries, fault children and detail
 * entries apart, and throws StopParsingException at the first element after the Body, so the rest
 * of the message is not read. extractOperation then derives the runtime operation from what was
 * gathered and switches the request state between response and error. The full DOM is built from
 * the funnel only when a getter asks for elements, and is built at most once after it succeeds.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.StopParsingException;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.schema.Namespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SOAP message read with SAX: one pass over the envelope, stopped at the first element after the Body,
 * collects the header entry names, the Body (or fault detail) element and the names of its children, and the
 * fault reason. The DOM elements are read from the funnel only when asked for.
 */
public class SaxSoapMessage extends DefaultHandler implements SoapMessageView
{
    private final ProcessState _state;
    private final List<QName> _headerEntryNames = new ArrayList<>();
    private final List<String> _bodyChildren = new ArrayList<>();
    private final List<String> _detailChildren = new ArrayList<>();
    private final StringBuilder _reason = new StringBuilder();
    /**
     * Depth 1 is the Envelope, 2 the Header or Body, 3 their entries, 4 the children of a body
     * entry (such as faultstring or detail), 5 detail entries and 6 their children. endElement
     * decrements after its checks, so both handlers see the depth of the element itself.
     */
    private int _depth;
    private boolean _inHeader;
    private boolean _inBody;
    private boolean _inDetail;
    private boolean _inReason;
    private QName _bodyElement;
    private boolean _bodyMultiple;
    private boolean _fault;
    private boolean _hasDetail;
    private QName _detailElement;
    private boolean _detailMultiple;
    private boolean _hasReason;
    private boolean _bodyEnded;
    private boolean _trailer;
    private SoapMessage _domMessage;

    /**
     * @param state the state of the request the message belongs to
     */
    public SaxSoapMessage(ProcessState state)
    {
        _state = state;
    }

    private static String localName(String localName, String qName)
    {
        // When the parser gives no local name, the prefix is cut from the qualified name, e.g.
        // "soap:Body" gives "Body".
        if (localName != null && !localName.isEmpty())
        {
            return localName;
        }
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }

    private static boolean isSoapEnvelope(String uri)
    {
        return Namespace.SOAP.getUri().equals(uri) || Namespace.SOAP12.getUri().equals(uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        _depth++;
        String name = localName(localName, qName);
        // _bodyEnded is set when the Body closes, so the next element at envelope level ends
        // parsing; _inBody is not reset here, so it stays true for extractOperation.
        if (_depth == 2 && _bodyEnded)
        {
            // an element follows the Body: everything needed has been read
            _trailer = true;
            throw new StopParsingException();
        }
        else if (_depth == 2)
        {
            // Each element at depth 2 resets both flags, so an element that is neither Header nor
            // Body turns both off.
            _inHeader = "Header".equals(name);
            _inBody = "Body".equals(name);
        }
        else if (_depth == 3 && _inHeader)
        {
            _headerEntryNames.add(new QName(uri, name));
        }
        else if (_depth == 3 && _inBody)
        {
            if (_bodyElement == null)
            {
                _bodyElement = new QName(uri, name);
                // A Fault counts only as the first body entry and only in a SOAP 1.1 or 1.2
                // envelope namespace; a Fault in another namespace is an ordinary body entry.
                _fault = "Fault".equals(name) && isSoapEnvelope(uri);
            }
            else
            {
                _bodyMultiple = true;
            }
        }
        else if (_depth == 4 && _inBody)
        {
            _bodyChildren.add(name);
            if (_fault)
            {
                // Reassigned at each child of the fault, so only the detail child itself switches
                // detail collection on; _hasDetail keeps the fact once seen.
                _inDetail = "detail".equals(name) || "Detail".equals(name);
                _hasDetail |= _inDetail;
                if ("faultstring".equals(name) || "Reason".equals(name))
                {
                    _inReason = true;
                    _hasReason = true;
                }
            }
        }
        else if (_depth == 5 && _inDetail)
        {
            if (_detailElement == null)
            {
                _detailElement = new QName(uri, name);
            }
            else
            {
                _detailMultiple = true;
            }
        }
        else if (_depth == 6 && _inDetail && _detailElement != null && !_detailMultiple)
        {
            _detailChildren.add(name);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // All text inside faultstring or Reason is appended, including the text of nested elements
        // and the whitespace between them, which is why getFaultReason trims.
        if (_inReason)
        {
            _reason.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Leaving any child of a body entry ends detail and reason collection, so text after a
        // faultstring closes is not added.
        if (_depth == 4)
        {
            _inDetail = false;
            _inReason = false;
        }
        else if (_depth == 2 && _inBody)
        {
            _bodyEnded = true;
        }
        _depth--;
    }

    private SoapMessage domMessage(DataFunnel funnel)
    {
        if (_domMessage == null)
        {
            try
            {
                _domMessage = new SoapMessage(funnel, _state);
            }
            catch (SOAPException e)
            {
                // On failure _domMessage stays null, so a later getter tries to build the message
                // again rather than keeping the failure.
                return null;
            }
        }
        return _domMessage;
    }

    @Override
    public Element getBody(DataFunnel funnel)
    {
        SoapMessage message = domMessage(funnel);
        return message == null ? null : message.getBody();
    }

    @Override
    public Element getHeader(DataFunnel funnel)
    {
        SoapMessage message = domMessage(funnel);
        return message == null ? null : message.getHeader();
    }

    @Override
    public List<QName> getHeaderEntryNames()
    {
        return Collections.unmodifiableList(_headerEntryNames);
    }

    @Override
    public boolean hasFault()
    {
        return _fault;
    }

    @Override
    public Element getFaultDetail(DataFunnel funnel)
    {
        SoapMessage message = _fault ? domMessage(funnel) : null;
        return message == null ? null : message.getFaultDetail();
    }

    @Override
    public String getFaultReason(DataFunnel funnel)
    {
        // Taken from the SAX pass only, so the funnel is not read; null means the fault had no
        // faultstring or Reason, while an empty reason gives "".
        return _hasReason ? _reason.toString().trim() : null;
    }

    @Override
    public RuntimeOperation extractOperation(ProcessState state)
    {
        QName operation = null;
        List<String> elements = new ArrayList<>();
        // A fault read as a request is treated as an ordinary body, with the Fault element as its
        // operation; in any other mode a response becomes an error, e.g. RESPONSE with a fault
        // switches to ERROR.
        if (_fault && state.getProcessAs() != ProcessState.ProcessAs.REQUEST)
        {
            if (state.getProcessAs() == ProcessState.ProcessAs.RESPONSE)
            {
                state.setProcessAs(ProcessState.ProcessAs.ERROR);
            }
            if (_hasDetail)
            {
                // A detail with no entry gives EMPTY_OPERATION, while a fault without detail
                // leaves the operation null.
                operation = _detailElement == null ? EMPTY_OPERATION : _detailElement;
                elements.addAll(_detailChildren);
            }
        }
        else
        {
            // A message without a fault that was expected as an error is moved back to the
            // response mode, so the mode always follows what the message holds.
            if (state.getProcessAs() == ProcessState.ProcessAs.ERROR)
            {
                state.setProcessAs(ProcessState.ProcessAs.RESPONSE);
            }
            // An empty Body gives EMPTY_OPERATION; a message that had no Body at all gives a null
            // operation.
            if (_inBody || _bodyElement != null)
            {
                operation = _bodyElement == null ? EMPTY_OPERATION : _bodyElement;
                elements.addAll(_bodyChildren);
            }
        }
        return new RuntimeOperation(operation, elements);
    }

    @Override
    public boolean hasBodyContent()
    {
        return _trailer;
    }

    @Override
    public boolean hasMultipleDetailEntries()
    {
        // For a fault with detail this reports whether the detail had more than one entry,
        // otherwise whether the Body had more than one entry.
        return (_fault && _hasDetail) ? _detailMultiple : _bodyMultiple;
    }
}
