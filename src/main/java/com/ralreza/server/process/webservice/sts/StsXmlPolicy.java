/*
 * An StsPolicy variant that differs only in its web service type, STS_XML, which the constructor
 * passes to the superclass, along with its display key and icon.
 */
package com.ralreza.server.process.webservice.sts;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.server.process.webservice.WebServiceType;

/**
 * An STS policy whose project takes plain XML requests (web service type STS_XML); its settings
 * are those of {@link StsPolicy}.
 */
@ObjectType(displayKey = "STS_XML_POLICY_TYPE")
@TaskIcon(file = "stsPolicy.png")
public class StsXmlPolicy extends StsPolicy {

    public StsXmlPolicy() {
        // Binds the policy to STS_XML; since the type is final in the base class, it cannot be
        // changed later.
        super(WebServiceType.STS_XML);
    }

    @Override
    public StsXmlPolicy clone() {
        return (StsXmlPolicy) super.clone();
    }
}
