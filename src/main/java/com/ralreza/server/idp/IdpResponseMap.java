package com.ralreza.server.idp;

import com.ralreza.util.DeepObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of IdpResponseCriteria, grouped by request type.
 *
 */
public class IdpResponseMap implements IdpResponses {

    /**
     * Stores sets of response criteria by response type. Each key in the
     * map contains a {@code List} of response criteria.
     */
    private final Map<String, List<IdpResponseCriteria>> responsesByType;

    public IdpResponseMap() {
        // Keyed by the type's string form, and both add and getByType use that same key.
        responsesByType = new HashMap<String, List<IdpResponseCriteria>>();
    }

    /**
     * Gets all response criteria for the specified type.
     *
     * @param type  The response type to get
     * @return The criteria for the specified type. {@code null}, if none found.
     */
    @Override
    public final List<IdpResponseCriteria> getByType(IdpRequest.IdpType type) {
        // Returns the live list held by the map, not a copy, and add relies on that to append. A
        // type with no responses gives null.
        return responsesByType.get(type.toString());
    }

    @Override
    public final List<IdpResponseCriteria> getAll() {

        // Builds a new flat list on every call. Within a type, entries keep insertion order; the
        // order across types follows HashMap iteration.
        List<IdpResponseCriteria> allResponses = new ArrayList<IdpResponseCriteria>();

        for (List<IdpResponseCriteria> typedResponses : responsesByType.values()) {
            allResponses.addAll(typedResponses);
        }

        return allResponses;
    }

    /**
     * Add a response to a map of all the breached criterion.
     *
     * @param response Criterion response that exceeds the specified limits
     */
    @Override
    public final void add(IdpResponseCriteria response) {

        IdpRequest.IdpType type = response.getType();

        List<IdpResponseCriteria> typedResponses = getByType(type);
        if (typedResponses == null) {
            // first of its type
            typedResponses = new ArrayList<IdpResponseCriteria>();
            responsesByType.put(type.toString(), typedResponses);
        }

        // add the response
        typedResponses.add(response);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean val = false;

        if (obj instanceof IdpResponseMap) {
            IdpResponseMap otherResponses = (IdpResponseMap) obj;
            // Compares the flattened lists element by element, so order within each type matters.
            val = otherResponses.getAll().equals(getAll());
        }

        return val;
    }

    @Override
    public int hashCode() {
        // Hashes the same flattened list that equals compares, keeping the two consistent.
        return DeepObjects.hashObject(getAll());
    }

}
