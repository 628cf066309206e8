/*
 * Describes what a WebServiceManager needs to create a web service policy's project. It supplies
 * the WSDL bytes and file name, and the bytes of the schemas the WSDL imports, keyed by file name.
 * For each imported operation, configureOperation is then called with the processing task list
 * group and the policy.
 */
package com.ralreza.server.process.webservice;

import com.ralreza.server.process.wsdl.WsdlOperation;

import java.util.Map;

/**
 * The service a web service policy implements: the WSDL and schemas its project is imported from,
 * and how each operation of that WSDL is set up for a policy.
 *
 * @param <T> the policy type
 */
public interface WebServiceDefinition<T extends AbstractWebServicePolicy<T>>
{
    /**
     * @return the file name the WSDL is imported under
     */
    String getWsdlFileName();

    /**
     * The content of the WSDL, imported under the name from getWsdlFileName.
     */
    byte[] getWsdlBytes();

    /**
     * @return the bytes of the schemas the WSDL imports, by file name
     */
    Map<String, byte[]> getSchemaBytesMap();

    /**
     * Sets up the processing of one operation of the imported WSDL for the policy.
     *
     * @param taskListGroupReferenceName the task list group that processes the operation
     * @param operation the operation
     * @param policy the policy
     */
    void configureOperation(String taskListGroupReferenceName, WsdlOperation operation, T policy);
}
