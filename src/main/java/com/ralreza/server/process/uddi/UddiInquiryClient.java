/*
 * Builds and sends UDDI version 3 publication requests for a WSDL policy over plain HTTP. publish
 * first gets the policy's WSDL, filtered by ACL policy names if requested, and merges the services
 * of all its files with inquire. It then fetches an authentication token and writes one
 * save_business XML request by hand, escaping every value. Every request goes through call, which
 * wraps the body in a SOAP 1.1 envelope, posts it, parses the reply and turns faults or HTTP
 * errors into IOExceptions. All methods are static and keep no state between calls.
 */
package com.ralreza.server.process.uddi;

import com.ralreza.server.process.AclChecker;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.wsdl.SchemaElementHelper;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the services of a WSDL policy and publishes them to a UDDI version 3 registry: the
 * publisher is authenticated with get_authToken, and the business with its services is written
 * with save_business.
 */
public final class UddiInquiryClient
{
    /** The namespace of the UDDI version 3 API. */
    public static final String UDDI_NAMESPACE = "urn:uddi-org:api_v3";

    /**
     * The SOAP 1.1 envelope namespace; call uses it both to build requests and to find Fault
     * elements in replies.
     */
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Applied separately to the connect and the read, so a slow registry can take up to about 60
     * seconds per request.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private UddiInquiryClient()
    {
    }

    /**
     * Collects the services of the WSDL files of a WSDL policy.
     *
     * @param info
     *            the WSDL of the policy.
     * @return a definition holding every service of the files, by qualified name.
     * @throws WSDLException
     *             if a file cannot be read.
     */
    public static Definition inquire(WsdlInfo info) throws WSDLException
    {
        // An empty definition used only as a lookup table of services by qualified name.
        Definition services = WSDLFactory.newInstance().newDefinition();

        // Services from every file of the policy end up in the one definition, so publish can find
        // a service whatever file declares it.
        for (WsdlFile wsdlFile : info.getFiles().values())
        {
            Definition definition = SchemaElementHelper.readDefinition(wsdlFile);

            for (Object service : definition.getServices().values())
            {
                services.addService((Service) service);
            }
        }

        return services;
    }

    /**
     * Publishes the selected services of a WSDL policy.
     *
     * @param policyId
     *            the id of the WSDL policy.
     * @param publishUri
     *            the URL of the registry.
     * @param user
     *            the publisher's user name.
     * @param password
     *            the publisher's password.
     * @param info
     *            the business and the services to publish.
     * @param useAcls
     *            true to publish only the operations that the given ACL policies guard (and those
     *            with no ACL policy).
     * @param acls
     *            the names of the ACL policies, separated by commas or white space.
     * @param serverName
     *            the host name the WSDL addresses are written with.
     * @return the key of the business in the registry.
     * @throws Exception
     *             if the WSDL cannot be built, or the registry fails or refuses the request.
     */
    public static String publish(Integer policyId, String publishUri, String user, String password,
            UDDIPublishInfo info, boolean useAcls, String acls, String serverName) throws Exception
    {
        NamespaceManager manager = NamespaceManager.getInstance();
        WsdlInfo wsdlInfo;

        if (useAcls)
        {
            // With ACLs, the WSDL is built through a ListedAclChecker, so only operations guarded
            // by a listed policy or by none are kept.
            wsdlInfo = manager.getWsdlInfo(policyId, new ListedAclChecker(acls), serverName, null, true);
        }
        else
        {
            // Without ACLs, the overload that takes no checker is used.
            wsdlInfo = manager.getWsdlInfo(policyId, false, false, null, serverName, null, true);
        }

        // The WSDL is read before the registry is contacted, so an unreadable file fails the
        // publish without any network call.
        Definition services = inquire(wsdlInfo);
        // A fresh token is requested on every publish; none is cached.
        String authInfo = getAuthToken(publishUri, user, password);
        StringBuilder body = new StringBuilder();
        body.append("<save_business xmlns=\"").append(UDDI_NAMESPACE).append("\">");
        body.append("<authInfo>").append(XmlUtils.escapeMarkup(authInfo)).append("</authInfo>");
        body.append("<businessEntity");

        // With a key, the request names an existing business; without one, the entity has no key
        // and the registry assigns it, and that key comes back at the end.
        if (!StringUtils.isEmpty(info.getBusinessKey()))
        {
            body.append(" businessKey=\"").append(XmlUtils.escapeAttributeValue(info.getBusinessKey())).append('"');
        }

        body.append('>');
        // The name element is always written, empty when no name is set.
        body.append("<name>").append(XmlUtils.escapeMarkup(StringUtils.nullToEmpty(info.getBusinessName()))).append("</name>");

        if (!StringUtils.isEmpty(info.getBusinessDescription()))
        {
            body.append("<description>").append(XmlUtils.escapeMarkup(info.getBusinessDescription())).append("</description>");
        }

        // With no services the businessServices element is left out entirely rather than sent
        // empty.
        if (!info.getServices().isEmpty())
        {
            body.append("<businessServices>");

            for (UDDIPublishInfo.UDDIServiceInfo serviceInfo : info.getServices())
            {
                // For example "{urn:x}Orders" gives namespace "urn:x" and local part "Orders",
                // which must match a service merged by inquire.
                QName serviceName = QName.valueOf(serviceInfo.getWsdlServiceName());
                Service service = services.getService(serviceName);

                // An unknown name stops the publish before save_business is sent, though the token
                // has already been obtained.
                if (service == null)
                {
                    throw new IllegalArgumentException("No WSDL service named " + serviceInfo.getWsdlServiceName());
                }

                appendService(body, service, info.isUseWsdlPortUrl());
            }

            body.append("</businessServices>");
        }

        body.append("</businessEntity></save_business>");
        // Faults and HTTP errors have already become exceptions inside call, so reaching the next
        // line means the registry accepted the request.
        Document response = call(publishUri, body.toString());
        NodeList entities = response.getElementsByTagNameNS(UDDI_NAMESPACE, "businessEntity");

        // A reply without a businessEntity is treated as a failure rather than returning an empty
        // key.
        if (entities.getLength() == 0)
        {
            throw new IOException("The registry returned no business");
        }

        // Only the first entity is read; if it has no businessKey attribute, the DOM returns an
        // empty string.
        return ((Element) entities.item(0)).getAttribute("businessKey");
    }

    /**
     * Writes one businessService with one bindingTemplate per port that has a SOAP address; a
     * service whose ports have none still gets an empty bindingTemplates element.
     */
    private static void appendService(StringBuilder body, Service service, boolean useWsdlPortUrl)
    {
        body.append("<businessService>");
        body.append("<name>").append(XmlUtils.escapeMarkup(service.getQName().getLocalPart())).append("</name>");
        body.append("<bindingTemplates>");

        for (Object portObject : service.getPorts().values())
        {
            String address = getAddress((Port) portObject);

            // Ports without a SOAP 1.1 or 1.2 address are skipped, not reported.
            if (address == null)
            {
                continue;
            }

            body.append("<bindingTemplate>");

            if (useWsdlPortUrl)
            {
                body.append("<accessPoint useType=\"endPoint\">").append(XmlUtils.escapeMarkup(address)).append("</accessPoint>");
            }
            else
            {
                body.append("<accessPoint useType=\"wsdlDeployment\">").append(XmlUtils.escapeMarkup(address + "?WSDL")).append("</accessPoint>");
            }

            body.append("</bindingTemplate>");
        }

        body.append("</bindingTemplates>");
        body.append("</businessService>");
    }

    /**
     * Returns the first SOAP 1.1 or SOAP 1.2 address in the port's extensibility elements, in
     * their order, or null if the port has neither.
     */
    private static String getAddress(Port port)
    {
        for (Object element : port.getExtensibilityElements())
        {
            if (element instanceof SOAPAddress)
            {
                return ((SOAPAddress) element).getLocationURI();
            }

            if (element instanceof SOAP12Address)
            {
                return ((SOAP12Address) element).getLocationURI();
            }
        }

        return null;
    }

    /**
     * Sends get_authToken with the user and password as attributes, null turning into an empty
     * string, and returns the text of the first authInfo in the reply.
     */
    private static String getAuthToken(String uri, String user, String password) throws Exception
    {
        String body = "<get_authToken xmlns=\"" + UDDI_NAMESPACE + "\" userID=\""
                + XmlUtils.escapeAttributeValue(StringUtils.nullToEmpty(user)) + "\" cred=\""
                + XmlUtils.escapeAttributeValue(StringUtils.nullToEmpty(password)) + "\"/>";
        Document response = call(uri, body);
        NodeList authInfo = response.getElementsByTagNameNS(UDDI_NAMESPACE, "authInfo");

        // A reply with no authInfo element is a failure even though no SOAP fault came back.
        if (authInfo.getLength() == 0)
        {
            throw new IOException("The registry returned no authentication token");
        }

        return authInfo.item(0).getTextContent();
    }

    /**
     * Sends one UDDI request in a SOAP 1.1 envelope and returns the response. A SOAP fault becomes
     * an exception carrying the registry's error text.
     */
    private static Document call(String uri, String body) throws Exception
    {
        // The whole envelope is encoded as UTF-8 to match the charset in the Content-Type header,
        // with the envelope namespace as the default namespace.
        byte[] request = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"" + SOAP_NAMESPACE
                + "\"><Body>" + body + "</Body></Envelope>").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // The SOAPAction header is sent as an empty quoted string; the body alone identifies the
        // UDDI call.
        connection.setRequestProperty("SOAPAction", "\"\"");

        try
        {
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(request);
            }

            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so for 400 and above
            // the error stream is read instead, and it may be null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            if (in == null)
            {
                throw new IOException("HTTP " + status + " from " + uri);
            }

            byte[] bytes;

            // The reply is read fully into memory first, so the pooled parser is held only while
            // parsing.
            try (InputStream stream = in)
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;

                while ((n = stream.read(chunk)) != -1)
                {
                    buffer.write(chunk, 0, n);
                }

                bytes = buffer.toByteArray();
            }

            DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
            DocumentBuilder builder = pool.acquire();
            Document document;

            try
            {
                // A reply that is not XML makes the parse throw here, and that exception leaves
                // call unchanged.
                document = builder.parse(new java.io.ByteArrayInputStream(bytes));
            }
            finally
            {
                // The builder goes back to the pool even when parsing fails.
                pool.release(builder);
            }

            NodeList faults = document.getElementsByTagNameNS(SOAP_NAMESPACE, "Fault");

            // The message is taken from UDDI errInfo text if any, then from the SOAP Fault text,
            // then from "HTTP " plus the status. An HTTP 500 carrying a fault with errInfo
            // therefore reports the errInfo text.
            if (faults.getLength() > 0 || status >= 400)
            {
                NodeList errInfo = document.getElementsByTagNameNS(UDDI_NAMESPACE, "errInfo");
                String message = errInfo.getLength() > 0 ? errInfo.item(0).getTextContent()
                        : faults.getLength() > 0 ? faults.item(0).getTextContent() : "HTTP " + status;
                throw new IOException(message.trim());
            }

            return document;
        }
        finally
        {
            // Runs on every path, including failures while writing or reading.
            connection.disconnect();
        }
    }

    /**
     * Lets through the operations guarded by one of the listed ACL policies, and those with no ACL
     * policy.
     */
    private static final class ListedAclChecker extends AclChecker
    {
        /**
         * The ACL policy names parsed from the publish argument; an empty set lets only operations
         * without an ACL policy through.
         */
        private final Set<String> names;

        ListedAclChecker(String acls)
        {
            super(false, false, null);
            names = new HashSet<>();

            if (acls != null)
            {
                // Commas and any white space both separate names, so "a, b  c" gives a, b and c. A
                // leading separator yields an empty first element, which is skipped.
                for (String name : acls.split("[,\\s]+"))
                {
                    if (!name.isEmpty())
                    {
                        names.add(name);
                    }
                }
            }
        }

        @Override
        public boolean isAllowed(String aclPolicyName)
        {
            // A missing or empty policy name means the operation is unguarded, so it is always
            // published.
            return StringUtils.isEmpty(aclPolicyName) || names.contains(aclPolicyName);
        }
    }
}
