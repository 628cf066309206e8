/*
 * Collects failed assertions in the order they are added, and a report passes exactly when nothing
 * has been added. getFailures exposes a read-only view of that same list, and getFailuresString
 * renders it as text.
 */
package com.ralreza.server.wsi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of a WS-I validation: the failed assertions, each with its id and message. A
 * report without failures passed.
 */
public class WSIReport {

    /**
     * One failed assertion.
     */
    public static final class Failure {
        private final String assertionId;
        private final String message;

        Failure(String assertionId, String message) {
            this.assertionId = assertionId;
            this.message = message;
        }

        public String getAssertionId() {
            return assertionId;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The only state; it only grows, since nothing here removes failures.
     */
    private final List<Failure> failures = new ArrayList<Failure>();

    /**
     * Records a failure that belongs to no assertion of the profile, such as a document that
     * could not be read.
     *
     * @param id      the id of the failure
     * @param message what failed
     */
    public void addGenericFailureResult(String id, String message) {
        failures.add(new Failure(id, message));
    }

    public List<Failure> getFailures() {
        // The view is not a copy, so failures added later show up in it, and callers cannot add or
        // remove through it.
        return Collections.unmodifiableList(failures);
    }

    /**
     * Tells whether no assertion failed.
     *
     * @return true without failures
     */
    public boolean passed() {
        return failures.isEmpty();
    }

    /**
     * Describes the failures, one "id: message" line each.
     *
     * @return the failures, empty when the report passed
     */
    public String getFailuresString() {
        StringBuilder sb = new StringBuilder();
        for (Failure failure : failures) {
            // For example, one failure with id A1 and message bad gives the single line "A1: bad"
            // ending in a newline.
            sb.append(failure.getAssertionId()).append(": ").append(failure.getMessage()).append('\n');
        }
        return sb.toString();
    }
}
