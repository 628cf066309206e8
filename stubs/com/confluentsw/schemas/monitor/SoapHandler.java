// Stand-in for the SOAP client of the monitoring console (not served): sends only to the URL it is configured with.
package com.confluentsw.schemas.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the console's measurement service: each call is a SOAP 1.1 request posted to the
 * configured URL. A SOAP fault or an HTTP or network failure is a {@link RemoteException}.
 */
public class SoapHandler {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MONITOR_NS = "http://schemas.confluentsw.com/monitor";
    private static final int TIMEOUT_MILLIS = 30000;

    private final URL endpoint;

    SoapHandler(final URL endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Sends a measurement.
     *
     * @return the console's answer; status 0 when it sends none
     */
    public SoapStatus sendAtomicMeasurement(final SoapToken token, final SoapAtomicMeasurement measurement) throws RemoteException {
        final Document request = newRequest();
        final Element call = operation(request, "sendAtomicMeasurement", token);
        final Element m = child(call, "measurement", null);
        child(m, "defId", measurement.getDefId());
        child(m, "timeStamp", Long.toString(measurement.getTimeStamp()));
        final Element variables = child(m, "variables", null);
        for (final SoapAtomicVariable variable : measurement.getVariables()) {
            final Element v = child(variables, "variable", null);
            child(v, "id", variable.getId());
            child(v, "defId", variable.getDefId());
            child(v, "value", variable.getValue());
        }
        final String status = firstText(call(request), "status");
        try {
            return new SoapStatus(status == null ? 0 : Integer.parseInt(status));
        } catch (final NumberFormatException e) {
            throw new RemoteException("Measurement service answered status '" + status + "'", e);
        }
    }

    /**
     * @return the console's clock, in milliseconds since 1970, or -1 when it sends none
     */
    public long getCoremanTime(final SoapToken token) throws RemoteException {
        final Document request = newRequest();
        operation(request, "getCoremanTime", token);
        final String time = firstText(call(request), "time");
        try {
            return time == null ? -1L : Long.parseLong(time);
        } catch (final NumberFormatException e) {
            throw new RemoteException("Measurement service answered time '" + time + "'", e);
        }
    }

    private static DocumentBuilderFactory builderFactory() throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory;
    }

    private static Document newRequest() throws RemoteException {
        try {
            final Document document = builderFactory().newDocumentBuilder().newDocument();
            final Element envelope = document.createElementNS(SOAP_NS, "soapenv:Envelope");
            document.appendChild(envelope);
            envelope.appendChild(document.createElementNS(SOAP_NS, "soapenv:Body"));
            return document;
        } catch (final Exception e) {
            throw new RemoteException("Cannot build the SOAP request", e);
        }
    }

    private static Element operation(final Document request, final String name, final SoapToken token) {
        final Element body = (Element) request.getDocumentElement().getFirstChild();
        final Element call = request.createElementNS(MONITOR_NS, "mon:" + name);
        body.appendChild(call);
        final Element t = child(call, "token", null);
        child(t, "value", token.getValue());
        return call;
    }

    private static Element child(final Element parent, final String name, final String text) {
        final Element element = parent.getOwnerDocument().createElementNS(MONITOR_NS, "mon:" + name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private Document call(final Document request) throws RemoteException {
        try {
            final ByteArrayOutputStream xml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(xml));

            final HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(xml.toByteArray());
            }
            final int code = connection.getResponseCode();
            final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new RemoteException("Measurement service at " + endpoint + " answered HTTP " + code);
            }
            final Document response;
            try (InputStream body = in) {
                response = builderFactory().newDocumentBuilder().parse(body);
            }
            final String fault = firstText(response, "faultstring");
            if (fault != null || code >= 400) {
                throw new RemoteException("Measurement service at " + endpoint + " answered HTTP " + code
                        + (fault == null ? "" : ": " + fault));
            }
            return response;
        } catch (final RemoteException e) {
            throw e;
        } catch (final IOException e) {
            throw new RemoteException("Measurement service at " + endpoint + " cannot be reached", e);
        } catch (final Exception e) {
            throw new RemoteException("Measurement service at " + endpoint + " sent no valid SOAP answer", e);
        }
    }

    private static String firstText(final Document document, final String localName) {
        final NodeList nodes = document.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return node.getTextContent().trim();
            }
        }
        return null;
    }
}
