/*
 * Two choices for a wizard step: create a new policy or reuse one.
 */
package com.ralreza.web.tapestry.data;

/**
 * Whether a wizard step uses an existing policy or creates a new one.
 */
public enum PolicyType {
    NEW,
    EXISTING
}
