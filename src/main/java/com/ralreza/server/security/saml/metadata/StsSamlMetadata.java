/*
 * Builds the identity provider metadata for one token service policy. It copies the policy's
 * signature, encryption, verification and SAML 2.0 token settings into a SamlMetadataConfig. It
 * finds the endpoint URL through the namespace node bound to the policy, and hands the config to
 * SamlMetadataSupport.generate.
 */
package com.ralreza.server.security.saml.metadata;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.process.webservice.sts.StsXmlPolicy;
import com.ralreza.server.process.wsdl.PortInfo;
import com.ralreza.server.security.SecurityException;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Generates the SAML 2.0 identity provider metadata of a token service policy.
 */
public final class StsSamlMetadata {

    private StsSamlMetadata() {
    }

    /**
     * Generates the metadata from the policy's SAML 2.0 token settings, its signature, encryption
     * and verification settings, and the URL of its first port on the given host.
     *
     * @param policy the token service policy
     * @param host the host name the metadata was requested on
     * @return the signed metadata document
     */
    public static byte[] generateMetadata(final StsXmlPolicy policy, final String host)
            throws SecurityException, ParserConfigurationException, IOException, UnboundNodeException,
            PolicyNotFoundException {
        final SamlMetadataConfig config = new SamlMetadataConfig();
        // Signing is always requested, but the document is signed only if the policy's signature
        // policy resolves to a key pair alias.
        config.setSignMetadata(true);
        config.setSignaturePolicy(policy.getSignaturePolicy());
        config.setEncrypt(policy.isEncrypt());
        if (config.isEncrypt()) {
            // The encryption policy name is copied only when encryption is on; otherwise it stays
            // null.
            config.setEncryptionPolicy(policy.getEncryptionPolicy());
        }
        // The verify flag becomes "true" or "false", never null, so WantAuthnRequestsSigned is
        // always written.
        config.setVerifyRequests(Boolean.toString(policy.isVerify()));

        final StsPolicy.SamlTokenConfig saml = policy.getSaml20TokenConfig();
        // Without SAML 2.0 token settings, the issuer, format and attributes stay null, giving an
        // empty entityID and no NameIDFormat.
        if (saml != null) {
            config.setIssuer(saml.getIssuer());
            config.setNameIdFormat(saml.getFormat());
            config.setIncludeAttributes(saml.isAttribute());
            if (config.isIncludeAttributes() && saml.getAttributeNamesArray() != null) {
                // Arrays.asList gives a fixed-size list backed by the policy's array.
                config.setAttributeNames(Arrays.asList(saml.getAttributeNamesArray()));
                config.setAttributeValue(saml.getAttributeValue());
            }
        }

        final NamespaceManager nm = NamespaceManager.getInstance();
        final Integer nodeId = nm.findNodeIdByPolicy(ManagedObjectDescriptor.create(policy));
        // If the policy is bound to no node or has no ports, the endpoint stays null and the
        // Location is written empty.
        if (nodeId != null) {
            final PortInfo[] ports = nm.getWsdlArray(nodeId);
            if (ports != null && ports.length > 0) {
                // Only the first port is used, and its node must be an FSVirtualDirectoryNode or
                // the cast throws ClassCastException.
                final String url = NamespaceManager.getVirtualDirectoryUrl(
                        (FSVirtualDirectoryNode) nm.getNodeById(ports[0].getNodeId()), host);
                // Variables in the URL are resolved after it is built for the requesting host.
                config.setEndpointUrl(GlobalVariables.resolveVariables(url));
            }
        }
        return SamlMetadataSupport.generate(config);
    }
}
