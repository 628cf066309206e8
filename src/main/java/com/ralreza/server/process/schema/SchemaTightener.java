/*
 * Gathers the schema copies of every WSDL information object and builds one element tree for the
 * message body and headers over all of them. For each posted element whose path matches a tree
 * node, it writes the changed facet values through the builder. Only after every element is
 * applied are the schemas flushed, then each WSDL's copies are set as its overrides and the whole
 * array is serialized. Values that fail validation go into the given errors and flag their posted
 * element, while the element's other values still apply.
 */
package com.ralreza.server.process.schema;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.server.process.wsdl.WsdlInfoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Applies the facets an administrator set on the elements of a message to the schemas of a WSDL
 * policy, and returns the policy's WSDL information with the tightened schemas as overrides.
 */
public final class SchemaTightener
{
    private SchemaTightener()
    {
    }

    /**
     * @param wsdlInfos the WSDL information of the policy; its schema copies are changed
     * @param bodyElement the body element of the message
     * @param headers the header elements of the message
     * @param facetedElements the facet values posted for the elements of the message
     * @param errors collects one error per facet value that fails validation
     * @return the WSDL information written as XML
     * @throws FSXSDException if the schemas cannot be read
     * @throws IOException if the schemas cannot be written
     * @throws WsdlInfoException if the WSDL information cannot be written
     */
    public static byte[] tighten(WsdlInfo[] wsdlInfos, QName bodyElement, QName[] headers,
                                 List<FacetedElement> facetedElements, ActionErrors errors)
        throws FSXSDException, IOException, WsdlInfoException
    {
        // One list across all WSDLs, so the builder sees every schema of the policy at once.
        LinkedList<Schema> schemas = new LinkedList<>();
        for (WsdlInfo wsdlInfo : wsdlInfos)
        {
            schemas.addAll(wsdlInfo.getSchemaCopies().values());
        }
        XsdElementTreeBuilder builder = new XsdElementTreeBuilder(bodyElement, headers, schemas);
        // A null list applies nothing, but the schemas are still flushed and set as overrides.
        if (facetedElements != null)
        {
            for (FacetedElement facetedElement : facetedElements)
            {
                // Each lookup walks the tree from the root again; a posted path with no matching
                // node is skipped with no error.
                FSXSDBaseElement element = find(builder.getRootElement(), facetedElement.getFullyQualifiedXpath());
                if (element != null)
                {
                    apply(builder, element, facetedElement, errors);
                }
            }
        }
        // Called once, after every element is applied and before the copies become overrides.
        builder.flushSchemas();
        for (WsdlInfo wsdlInfo : wsdlInfos)
        {
            // A fresh list per WSDL from that WSDL's own copies.
            wsdlInfo.setSchemaOverrides(new ArrayList<>(wsdlInfo.getSchemaCopies().values()));
        }
        return WsdlInfo.toXml(wsdlInfos);
    }

    private static void apply(XsdElementTreeBuilder builder, FSXSDBaseElement element, FacetedElement facetedElement,
                              ActionErrors errors)
    {
        // Reset first, so a flag from an earlier post does not stay when every value now passes.
        facetedElement.setValidationError(false);
        Map<String, String> current = element.getFacets();
        for (Map.Entry<String, String> facet : facetedElement.getFacets().entrySet())
        {
            // The posted value is trimmed and null counts as empty; the current value is compared
            // untrimmed. Example: posted " 5 " against current "5" is equal and skipped.
            String value = facet.getValue() == null ? "" : facet.getValue().trim();
            String old = current == null ? null : current.get(facet.getKey());
            // Disabled facets are never written, even if the post carries a new value for them.
            if (facetedElement.isDisabledFacet(facet.getKey()) || value.equals(old == null ? "" : old))
            {
                continue;
            }
            try
            {
                // An empty value skips validation but is still passed to setFacetValue.
                if (!value.isEmpty())
                {
                    FSXSDUtils.validateFacet(element, facet.getKey(), value);
                }
                builder.setFacetValue(element, facet.getKey(), value);
            }
            catch (ValidationException e)
            {
                // One error per failing value; the loop goes on, so the element's other facets
                // still apply.
                facetedElement.setValidationError(true);
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }

    /**
     * Depth-first search, parent before children, comparing each node's full path with the posted
     * one; the first match wins, and a null node or path gives null.
     */
    private static FSXSDBaseElement find(FSXSDBaseElement element, String path)
    {
        if (element == null || path == null)
        {
            return null;
        }
        if (path.equals(FSXSDUtils.getFullPath(element)))
        {
            return element;
        }
        for (FSXSDBaseElement child : element.getChildren())
        {
            FSXSDBaseElement found = find(child, path);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
