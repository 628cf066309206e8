package com.ralreza.server.security;

import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.security.replay.WsSecurityHeader;

import java.util.List;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fragment resolver that substitutes a missing URI attribute with one created in the funnel's document,
 * registers the Id attribute of resolved elements and collects every resolved node.
 */
final class FunnelFragmentResolver extends ResolverFragment {

    private final List<Attr> attributes;

    private final WsSecurityHeader context;

    private final List<Node> nodes;

    private final DataFunnel funnel;

    FunnelFragmentResolver (final List<Attr> attributes,
             final WsSecurityHeader context,
             final List<Node> nodes,
             DataFunnel funnel) {
        this.attributes = attributes;
        this.context = context;
        this.nodes = nodes;
        this.funnel = funnel;
    }

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext resolverContext) {
        Attr uri = resolverContext.attr;
        // When the reference has no URI attribute, a new valueless "URI" attribute from the
        // funnel's document stands in for it. If export fails, the exception is ignored and null
        // is passed on.
        Attr attr = uri;
        if (attr == null && funnel != null) {
            try {
                attr = funnel.getDocument().createAttribute("URI");
            } catch (DataFunnelExportException e1) {}
        }
        return super.engineCanResolveURI(new ResourceResolverContext(attr, resolverContext.baseUri, resolverContext.secureValidation));
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext resolverContext) throws ResourceResolverException {
        Attr uri = resolverContext.attr;
        Attr attr = uri;
        if (attr == null && funnel != null) {
            try {
                Document doc = funnel.getDocument();
                Element dummyElement = doc.createElement("dummy");
                attr = doc.createAttribute("URI");
                dummyElement.setAttributeNode(attr);
            } catch (DataFunnelExportException e1) {}
        }
        // The element the fragment names has its Id registered before the lookup: a document
        // parsed fresh has no Id attribute registered as an ID.
        String fragment = attr == null ? "" : attr.getNodeValue();
        NodeList elements = fragment.startsWith("#") ? attr.getOwnerDocument().getElementsByTagName("*") : null;
        for (int i = 0; elements != null && i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // Looks for an Id attribute in any namespace first, then falls back to xml:id, then
            // to the wsu:Id of the message's security header.
            Attr id = element.getAttributeNodeNS(SecurityChecker.ANY_NAMESPACE, "Id");

            if (id == null)
                id = element.getAttributeNodeNS("http://www.w3.org/XML/1998/namespace", "id");
            if (id == null && context != null)
                id = context.getIdAttributeNode(element, "Id");

            if (id != null && id.getValue().equals(fragment.substring(1)))
                SignatureResourceResolver.registerIdAttribute(element, id, context, attributes);
        }
        XMLSignatureInput input = super.engineResolveURI(new ResourceResolverContext(attr, resolverContext.baseUri, resolverContext.secureValidation));

        final Node subNode = input.getSubNode();

        // Every resolved sub-node is appended to the shared list, including non-element nodes.
        // Duplicates are not filtered.
        if (subNode != null) {
            nodes.add(subNode);
        }
        return input;
    }
}
