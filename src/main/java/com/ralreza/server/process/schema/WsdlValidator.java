/*
 * Provides two checks on WSDLs. Namespace prefixes are stored in a caller's map keyed by URI. For
 * a WS-I report, the WSDL library node's buffer is parsed into WSDL information objects. The first
 * object whose name matches has its WSDL files and schemas gathered by name into one document map,
 * which goes to the WS-I validator with the first file's name as the starting location.
 */
package com.ralreza.server.process.schema;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.BufferHolder;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.wsdl.WsdlFile;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.server.wsi.WSIReport;
import com.ralreza.server.wsi.WsiValidator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.belronor.WSIException;

/**
 * Checks of WSDL documents: the namespace prefixes a processed WSDL reserves, and the WS-I Basic
 * Profile report of a WSDL kept in a WSDL library.
 */
public final class WsdlValidator
{
    private WsdlValidator()
    {
    }

    /**
     * Reserves the usual prefix of a namespace.
     *
     * @param targetPrefixes prefixes by namespace URI, updated in place
     * @param namespace the namespace
     */
    public static void registerNamespace(Map<String, String> targetPrefixes, Namespace namespace)
    {
        // Replaces any prefix already stored for the URI; different URIs can still end up under
        // the same prefix.
        targetPrefixes.put(namespace.getUri(), namespace.getPrefix());
    }

    /**
     * Validates a WSDL of a WSDL library against the WS-I Basic Profile.
     *
     * @param libraryId the node id of the WSDL library
     * @param rootName the name of the WSDL in the library
     * @return the report
     * @throws WsdlInfoException if the library or the WSDL cannot be found or read
     * @throws WSIException if the WSDL cannot be validated
     */
    public static WSIReport getWsiReport(Integer libraryId, String rootName) throws WsdlInfoException, WSIException
    {
        Node library = NamespaceManager.getInstance().getNodeById(libraryId);
        // A null node also fails instanceof, so a missing id and a node of another kind both throw
        // here.
        if (!(library instanceof BufferHolder))
        {
            throw new WsdlInfoException("No WSDL library with id " + libraryId);
        }
        for (WsdlInfo info : WsdlInfo.parse(NodeTypes.getPlainBuffer((BufferHolder) library)))
        {
            // A null rootName takes the first WSDL in the library.
            if (rootName == null || rootName.equals(info.getName()))
            {
                // Linked, so files come before schemas in iteration order; a schema named like a
                // file replaces that file's bytes but keeps its place.
                Map<String, byte[]> documents = new LinkedHashMap<>();
                String location = null;
                for (WsdlFile file : info.getFiles().values())
                {
                    documents.put(file.getFileName(), file.getBytes());
                    // The first file becomes the starting location; with no files the location
                    // stays null.
                    if (location == null)
                    {
                        location = file.getFileName();
                    }
                }
                for (Schema schema : info.getSchemas().values())
                {
                    documents.put(schema.getName(), schema.getBytes());
                }
                return new WsiValidator().validateWsdl(location, documents);
            }
        }
        // Reached when the library holds no WSDL or none has the given name.
        throw new WsdlInfoException("No WSDL " + rootName + " in library " + libraryId);
    }
}
