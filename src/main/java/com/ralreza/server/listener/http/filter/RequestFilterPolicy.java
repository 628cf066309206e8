/*
 * Stores its filters as an array that is never null. clone gives the copy its own array of cloned
 * filters, so editing one policy's filters leaves the other's alone.
 */
package com.ralreza.server.listener.http.filter;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;

/**
 * An ordered list of request filters: each filter matches requests by an expression and names
 * the handler that reads their body. Virtual directories name the policy they use.
 */
@ObjectType( displayKey = "REQUEST_FILTER_POLICY_TYPE" )
public class RequestFilterPolicy extends AbstractManagedObject
{
    private static final RequestFilter[] NO_FILTERS = new RequestFilter[0];

    /**
     * The filters, in the order they are tried.
     */
    private RequestFilter[] _requestFilters = NO_FILTERS;

    public RequestFilter[] getRequestFilters()
    {
        // Returns the stored array itself, so writing into it changes this policy.
        return _requestFilters;
    }

    public void setRequestFilters(RequestFilter[] requestFilters)
    {
        // null is stored as the shared empty array, so callers of getRequestFilters can loop
        // without a null check.
        _requestFilters = (requestFilters == null) ? NO_FILTERS : requestFilters;
    }

    @Override
    public RequestFilterPolicy clone()
    {
        RequestFilterPolicy copy = (RequestFilterPolicy) super.clone();
        copy._requestFilters = new RequestFilter[_requestFilters.length];
        for (int i = 0; i < _requestFilters.length; i++)
        {
            copy._requestFilters[i] = _requestFilters[i].clone();
        }
        return copy;
    }
}
