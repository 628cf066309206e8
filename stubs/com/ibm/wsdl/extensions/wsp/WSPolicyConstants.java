/*
 * Stand-in for com.ibm.wsdl.extensions.wsp.WSPolicyConstants, a class of a patched wsdl4j that is
 * not on Maven Central (the served wsdl4j 1.6.3 lacks it): names of the WS-Policy elements.
 */
package com.ibm.wsdl.extensions.wsp;

import javax.xml.namespace.QName;

public final class WSPolicyConstants
{
    public static final String NS_URI_WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    public static final QName Q_ELEM_POLICY = new QName(NS_URI_WSP, "Policy");
    public static final QName Q_ELEM_POLICY_REFERENCE = new QName(NS_URI_WSP, "PolicyReference");

    private WSPolicyConstants()
    {
    }
}
