// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.test.profile;

import org.belronor.test.util.EntryType;

/**
 * A test assertion of a profile: its id, the entry type it applies to and whether it is enabled.
 */
public class TestAssertion {

    private final String id;
    private final EntryType entryType;
    private final boolean enabled;

    public TestAssertion(final String id, final EntryType entryType, final boolean enabled) {
        this.id = id;
        this.entryType = entryType;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
