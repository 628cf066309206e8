/*
 * Records the outcome of an LDAP authentication for one name, where any non-empty message means
 * failure. equals and hashCode use only the name, so two results for the same name are equal.
 */
package com.ralreza.auth.ldap;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

public class LdapAuthResult {

    private String name;
    private final boolean failed;
    private String message;

    public LdapAuthResult(String name, String message) {
        this.name = name;
        // Failure is fixed here: a later setMessage changes the text but not isFailed, and a null
        // or empty message means success.
        this.failed = !StringUtils.isEmpty(message);
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object instanceof LdapAuthResult && StringUtils.equalsNullSafe(((LdapAuthResult) object).name, name);
    }

    @Override
    public int hashCode() {
        return DeepObjects.hashObject(name);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        if (failed) {
            // Example: name "bob" with message "timeout" prints "bob-> Failed: timeout" followed
            // by a newline.
            builder.append("-> Failed: " + message);
        }
        builder.append("\n");
        return builder.toString();
    }
}
