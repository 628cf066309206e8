/*
 * Carries what one UDDI publication needs: the business name, description and optional existing
 * key, the choice of access-point style, and the WSDL services to publish.
 * UddiInquiryClient.publish reads this object and turns each field into part of a save_business
 * request. The service list can only grow through addService and is handed out read-only.
 */
package com.ralreza.server.process.uddi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What is published to a UDDI registry for a WSDL policy: the business the services are published
 * under and the WSDL services to publish.
 */
public class UDDIPublishInfo
{
    /**
     * May stay null; publish then writes an empty name element.
     */
    private String businessName;
    /**
     * When null or empty, publish leaves out the description element entirely.
     */
    private String businessDescription;
    private String businessKey;
    private boolean useWsdlPortUrl;
    /**
     * Final and private; only addService changes it, so the publish order is the order of the
     * calls.
     */
    private final List<UDDIServiceInfo> services = new ArrayList<>();

    public String getBusinessName()
    {
        return businessName;
    }

    public void setBusinessName(String businessName)
    {
        this.businessName = businessName;
    }

    public String getBusinessDescription()
    {
        return businessDescription;
    }

    public void setBusinessDescription(String businessDescription)
    {
        this.businessDescription = businessDescription;
    }

    /**
     * @return the key of an existing business to publish under, or null or empty to create a new
     *         business.
     */
    public String getBusinessKey()
    {
        return businessKey;
    }

    public void setBusinessKey(String businessKey)
    {
        this.businessKey = businessKey;
    }

    /**
     * @return true to publish the address of each WSDL port as its access point, false to publish
     *         the location of the WSDL itself.
     */
    public boolean isUseWsdlPortUrl()
    {
        return useWsdlPortUrl;
    }

    public void setUseWsdlPortUrl(boolean useWsdlPortUrl)
    {
        this.useWsdlPortUrl = useWsdlPortUrl;
    }

    /**
     * Adds a service to publish. Services keep the order they were added in.
     */
    public void addService(UDDIServiceInfo service)
    {
        // No null check or duplicate check is done here; the same service added twice is published
        // twice.
        services.add(service);
    }

    /**
     * @return the services to publish, in the order they were added.
     */
    public List<UDDIServiceInfo> getServices()
    {
        // This is a read-only view, not a copy, so services added later also show up in a list
        // obtained earlier.
        return Collections.unmodifiableList(services);
    }

    /**
     * One WSDL service to publish.
     */
    public static class UDDIServiceInfo
    {
        /**
         * publish parses this with QName.valueOf; a name without braces is treated as a local name
         * in no namespace.
         */
        private String wsdlServiceName;

        /**
         * @return the qualified name of the WSDL service, in the "{namespace}local" form of
         *         QName.toString().
         */
        public String getWsdlServiceName()
        {
            return wsdlServiceName;
        }

        public void setWsdlServiceName(String wsdlServiceName)
        {
            this.wsdlServiceName = wsdlServiceName;
        }
    }
}
