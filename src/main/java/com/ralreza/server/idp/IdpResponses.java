package com.ralreza.server.idp;

import java.util.List;

/**
 * The criteria an IDP enforcer reported as breached for one request, by request type.
 */
public interface IdpResponses {
    /**
     * @return the responses of the type, or null when there are none
     */
    List<IdpResponseCriteria> getByType(IdpRequest.IdpType type);

    /**
     * @return all responses
     */
    List<IdpResponseCriteria> getAll();

    void add(IdpResponseCriteria response);
}
