/*
 * Wraps a RequestFilterPolicy in a view that carries only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.http.filter.RequestFilterPolicy;

/**
 * UI view of a request filter policy.
 */
public class UiRequestFilterPolicy extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiRequestFilterPolicy(RequestFilterPolicy policy) {
        super(policy);
    }
}
