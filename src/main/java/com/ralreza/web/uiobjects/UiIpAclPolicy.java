/*
 * Wraps an IpAclPolicy in a view holding only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.IpAclPolicy;

/**
 * UI view of an IP ACL policy.
 */
public class UiIpAclPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiIpAclPolicy(IpAclPolicy policy) {
        super(policy);
    }
}
